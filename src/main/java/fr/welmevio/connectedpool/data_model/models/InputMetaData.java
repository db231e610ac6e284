/*
 * Describes what is wired to an input: an equipment kind, stored as a string code, and a user-role
 * visibility level, stored as an integer code. Each enum translates its codes back with a lookup
 * that falls back to its undefined member. EquipmentType also supplies the label, display text,
 * pulse flag and icon used to present the input. The JSON methods write into or read from an
 * object the caller supplies, and decoding always overwrites both fields, setting them to
 * undefined when a key is absent.
 */
package fr.welmevio.connectedpool.data_model.models;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.App;

import org.json.JSONException;
import org.json.JSONObject;

public class InputMetaData {

    //------------------------------------------------------------------------
    //region EquipmentType
    //------------------------------------------------------------------------
    public enum EquipmentType {
        undefined("undefined"),
        motionSensor("motionSensor"),
        pHCan("pHCan"),
        chlorineCan("chlorineCan"),
        electricalSwitch("electricalSwitch"),
        phaseDetection("phaseDetection"),
        doorSensor("doorSensor"),
        skydomeSensor("skydomeSensor"),
        waterTemperatureSensor("waterTemperatureSensor"),
        airTemperatureSensor("airTemperatureSensor");

        /**
         * This string, not the constant's name or ordinal, is what goes into JSON, so renaming a
         * constant keeps stored data readable as long as the string stays the same.
         */
        private final String stringValue;

        EquipmentType(String s) {
            stringValue = s;
        }

        public String getStringValue() {
            return stringValue;
        }

        /**
         * A null or unknown string matches no constant, because equals on a non-null code returns
         * false, and the method then yields undefined.
         */
        public static EquipmentType fromStringValue(String pStringValue) {
            EquipmentType result = EquipmentType.undefined;
            for(EquipmentType equipmentType : EquipmentType.values()) {
                if (equipmentType.stringValue.equals(pStringValue)) {
                    return equipmentType;
                }
            }
            return result;
        }

        /**
         * phaseDetection and both temperature sensors have no case and share the undefined label.
         */
        public int getLabel() {
            switch (this) {
                case motionSensor:
                    return R.string.motionSensor;
                case pHCan:
                    return R.string.pHCan;
                case chlorineCan:
                    return R.string.chlorineCan;
                case electricalSwitch:
                    return R.string.electricalSwitch;
                case doorSensor:
                    return R.string.door;
                case skydomeSensor:
                    return R.string.skydome;
                default:
                    return R.string.undefined;
            }
        }

        /**
         * Only motionSensor reports pulse behaviour; every other kind, including undefined,
         * returns false.
         */
        public boolean isPulse() {
            switch (this) {
                case motionSensor:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Resolves text through the application instance, which must already exist when this is
         * called; kinds without a case get an empty string rather than the undefined label.
         */
        public String getStringRepresentation() {
            switch (this) {
                case motionSensor:
                    return App.getInstance().getString(R.string.motionSensor);
                case pHCan:
                    return App.getInstance().getString(R.string.pHCan);
                case chlorineCan:
                    return App.getInstance().getString(R.string.chlorineCan);
                case electricalSwitch:
                    return App.getInstance().getString(R.string.electricalSwitch);
                case doorSensor:
                    return App.getInstance().getString(R.string.door);
                case skydomeSensor:
                    return App.getInstance().getString(R.string.skydome);
            }
            return "";
        }

        /**
         * Only door and skydome sensors have their own icon, and every other kind falls back to
         * the all-or-nothing drawable.
         */
        public int getPicto() {
            switch (this) {
                case doorSensor:
                    return R.drawable.ic_door_right_hand_open;
                case skydomeSensor:
                    return R.drawable.ic_window_ceiling;
                default:
                    return R.drawable.all_or_nothing;
            }
        }
    }
    //endregion EquipmentType

    //------------------------------------------------------------------------
    //region UserRoleVisibility
    //------------------------------------------------------------------------
    public enum UserRoleVisibility {
        /**
         * The codes jump from 2 to 4, so a stored 3 decodes to undifined.
         */
        resident(0),
        staller(1),
        manager(2),
        undifined(4);

        private int intValue;

        UserRoleVisibility(int pIntValue) {
            intValue = pIntValue;
        }

        public int getIntValue() {
            return intValue;
        }

        /**
         * Any code that matches no constant, such as 3 or -1, returns undifined, so callers always
         * get a non-null value.
         */
        public static UserRoleVisibility fromIntValue(int pIntValue) {
            UserRoleVisibility result = UserRoleVisibility.undifined;
            for(UserRoleVisibility eqType : UserRoleVisibility.values()) {
                if (eqType.getIntValue() == pIntValue) {
                    return eqType;
                }
            }
            return result;
        }
    }
    //endregion UserRoleVisibility

    //------------------------------------------------------------------------
    //region Members
    //------------------------------------------------------------------------

    public EquipmentType equipmentType;
    public UserRoleVisibility userRoleVisibility;

    //endregion Members

    //------------------------------------------------------------------------
    //region Constructors
    //------------------------------------------------------------------------

    public InputMetaData()
    {
        equipmentType = EquipmentType.undefined;
        userRoleVisibility = UserRoleVisibility.undifined;
    }

    //endregion Constructors

    //------------------------------------------------------------------------
    //region Compare
    //------------------------------------------------------------------------
    public void copyFieldsTo(InputMetaData dest) {
        // Only the equipment type is copied; the destination keeps its own visibility.
        dest.equipmentType = equipmentType;
    }

    //endregion Compare

    //------------------------------------------------------------------------
    //region JSON
    //------------------------------------------------------------------------

    public static final String JSON_CTES_WEB_METADATA = "metadata";
    public static final String JSON_CTES_WEB_EQUIPMENT_TYPE = "equipmentType";
    /**
     * These keys are written directly into the caller's object, next to whatever keys it already
     * holds.
     */
    public static final String JSON_CTES_WEB_USER_ROLE_VISIBILITY = "UserVisibilty";

    /**
     * Always writes the visibility, so an undefined level goes out as code 4.
     */
    public void jsonEncode(JSONObject pJson) {
        try {
            pJson.put(JSON_CTES_WEB_EQUIPMENT_TYPE, equipmentType.getStringValue());
            pJson.put(JSON_CTES_WEB_USER_ROLE_VISIBILITY, userRoleVisibility.getIntValue());
        } catch(JSONException ignored) {
        }
    }

    public void jsonIJCEncode(JSONObject pJson) {
        try {
            pJson.put(JSON_CTES_WEB_EQUIPMENT_TYPE, equipmentType.getStringValue());
            // Visibility is only sent when it is defined
            if (userRoleVisibility != UserRoleVisibility.undifined) {
                pJson.put(JSON_CTES_WEB_USER_ROLE_VISIBILITY, userRoleVisibility.getIntValue());
            }
        } catch(JSONException ignored) {
        }
    }

    public void jsonDecode(JSONObject pJson) {
        // The optString default is the undefined code, so a missing key resets the field rather
        // than keeping its old value.
        equipmentType = EquipmentType.fromStringValue(
                pJson.optString(JSON_CTES_WEB_EQUIPMENT_TYPE, EquipmentType.undefined.getStringValue()));
        userRoleVisibility = UserRoleVisibility.fromIntValue(
                pJson.optInt(JSON_CTES_WEB_USER_ROLE_VISIBILITY, UserRoleVisibility.undifined.getIntValue()));
    }

    /**
     * Identical to jsonDecode; both payload forms use the same keys and defaults.
     */
    public void jsonIJCDecode(JSONObject pJson) {
        equipmentType = EquipmentType.fromStringValue(
                pJson.optString(JSON_CTES_WEB_EQUIPMENT_TYPE, EquipmentType.undefined.getStringValue()));
        userRoleVisibility = UserRoleVisibility.fromIntValue(
                pJson.optInt(JSON_CTES_WEB_USER_ROLE_VISIBILITY, UserRoleVisibility.undifined.getIntValue()));
    }
    //endregion JSON
}
