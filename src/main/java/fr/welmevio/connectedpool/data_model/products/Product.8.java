package fr.welmevio.connectedpool.data_model.products;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.requesters.CommunicationProtocol;
import fr.welmevio.connectedpool.com.web.WebConstants;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.AgriculturalData;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputsData;
import fr.welmevio.connectedpool.data_model.models.IrrigationData;
import fr.welmevio.connectedpool.data_model.models.LightingData;
import fr.welmevio.connectedpool.data_model.models.ManufacturerData;
import fr.welmevio.connectedpool.data_model.models.MetaData;
import fr.welmevio.connectedpool.data_model.models.Output;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * One connected device and its data sections. manufacturerData is read without a null check
 * everywhere, so it must always be set. The other sections may be null, and
 * copyRemoteIdentifiersTo skips any that are.
 */
public class Product implements CommunicationProtocol {
    public MetaData metadata;
    public ManufacturerData manufacturerData;
    public AgriculturalData agriculturalData;

    public InputsData inputsData;

    public IrrigationData irrigationData;

    public ArrayList<Output> outputs;
    public LightingData lightingData;

    public PoolProgramming poolProgramming;

    public void initDataForDemo(String product_type) {}

    public boolean needsToWriteDefaultConfigurationWhenPairing() {
        switch (manufacturerData.getType()) {
            default:
                return false;
        }
    }

    /**
     * Copies server-side identifiers from this product onto the given one, pairing elements by
     * array position. Both products must list inputs, programs and lines in the same order. When
     * the lengths differ, only the shorter prefix is copied and the remaining target elements keep
     * their own ids. Example: 4 local programs and 3 target programs copy ids 0 to 2 only.
     */
    public void copyRemoteIdentifiersTo(Product product) {
        // Both products need manufacturerData, since it is dereferenced on each side without a
        // check.
        product.manufacturerData.setIdIJC(manufacturerData.getIdIJC());
        if (inputsData != null && product.inputsData != null) {
            for (int i = 0; i < inputsData.mInputs.length && i < product.inputsData.mInputs.length; i++) {
                product.inputsData.mInputs[i].setId(inputsData.mInputs[i].getId());
                // The bus-sensor test uses the target product's type, not this one's.
                if (product.usesBusConnectedSensor() && inputsData.mInputs[i].getSensors() != null && product.inputsData.mInputs[i].getSensors() != null) {
                    // Runs over this product's sensor count, so the target input must hold at
                    // least as many sensors at the same positions.
                    for (int j = 0; j < inputsData.mInputs[i].getSensors().size(); j++) {
                        product.inputsData.mInputs[i].getSensors().get(j).setId(inputsData.mInputs[i].getSensors().get(j).getId());
                    }
                }
            }
        }

        if (poolProgramming != null && product.poolProgramming != null) {
            for (int i = 0; i < poolProgramming.mPrograms.length && i < product.poolProgramming.mPrograms.length; i++) {
                product.poolProgramming.mPrograms[i].mId = poolProgramming.mPrograms[i].mId;
            }
        }
        if (irrigationData != null && product.irrigationData != null) {
            for (int i = 0; i < irrigationData.mPrograms.length && i < product.irrigationData.mPrograms.length; i++) {
                product.irrigationData.mPrograms[i].setId(irrigationData.mPrograms[i].getId());
            }
        }

        if (lightingData != null && product.lightingData != null) {
            for (int i = 0; i < lightingData.mLines.length && i < product.lightingData.mLines.length; i++) {
                product.lightingData.mLines[i].setId(lightingData.mLines[i].getId());
            }
        }

        if (agriculturalData != null && product.agriculturalData != null) {
            for (int i = 0; i < agriculturalData.mPrograms.length && i < product.agriculturalData.mPrograms.length; i++) {
                product.agriculturalData.mPrograms[i].setId(agriculturalData.mPrograms[i].getId());
            }
        }

    }

    /**
     * Returns a new list in the original order, holding the same Output objects, not copies.
     * outputs must be non-null.
     */
    public ArrayList<Output> outputsWithIpxDataSetted() {
        ArrayList<Output> outputsWithIpxData = new ArrayList<>();
        for (Output o : outputs) {
            if (o.isIpxDataTypeSetted()) {
                outputsWithIpxData.add(o);
            }
        }

        return outputsWithIpxData;
    }

    /**
     * Returns the manufacturer type unchanged, except that a LoRaWAN product of type 55 maps to
     * 148. Examples: 55 gives 148, 26 gives 26, and a non-LoRaWAN type is returned as is.
     */
    public int getLoRaType() {
        int result = manufacturerData.getType();
        if (isLoRaWANProduct()) {
            // LoRaWAN type 55 is reported as type 148
            if (result != 55) {
                result = manufacturerData.getType();
            } else {
                result = 148;
            }
        }
        return result;
    }

    public boolean usesBusConnectedSensor() {
        if (manufacturerData.getType() == 76
                || manufacturerData.getType() == 77
                || manufacturerData.getType() == 103
                || manufacturerData.getType() == 105) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Finds the input whose sensor list holds a sensor with the same id as aSensor, or null if
     * none does. The first match in array order wins. aSensor's id must be non-null, and every
     * input must have a non-null sensor list here, because both are dereferenced without a check.
     */
    public Input getInputFromSensor(Input aSensor) {
        Input IS = null;
        for (Input busConnectedSensor : inputsData.mInputs) {
            // Leaves the outer loop once an owner is found, because the inner break only ends the
            // sensor scan.
            if (IS != null) {
                break;
            }
            for (Input aSensor_ : busConnectedSensor.getSensors()) {
                if (IS == null && aSensor.getId().equals(aSensor_.getId())) {
                    IS = busConnectedSensor;
                    break;
                }
            }
        }
        return IS;
    }

    /**
     * Lists the auxiliary types that can be picked for this product. Only the pool extender offers
     * poolRobot, and only lighting products offer poolPump. Any other product gets an empty list.
     * The extender test runs first, so a product matching both tests gets the extender list.
     */
    public ArrayList<PoolProgramming.PoolProgram.PoolProgramType> getAvailablePoolAuxiliaryTypes() {
        ArrayList<PoolProgramming.PoolProgram.PoolProgramType> availablePoolAuxiliaryTypes = new ArrayList<>();
        if (isLRPoolExtender()) {
            availablePoolAuxiliaryTypes.add(PoolProgramming.PoolProgram.PoolProgramType.lighting);
            availablePoolAuxiliaryTypes.add(PoolProgramming.PoolProgram.PoolProgramType.poolTreatment);
            availablePoolAuxiliaryTypes.add(PoolProgramming.PoolProgram.PoolProgramType.poolRobot);
            availablePoolAuxiliaryTypes.add(PoolProgramming.PoolProgram.PoolProgramType.heatPump);
            availablePoolAuxiliaryTypes.add(PoolProgramming.PoolProgram.PoolProgramType.genericPoolAuxiliary);
            availablePoolAuxiliaryTypes.add(PoolProgramming.PoolProgram.PoolProgramType.undefined);
        } else if(isLightingProduct()) {
            availablePoolAuxiliaryTypes.add(PoolProgramming.PoolProgram.PoolProgramType.poolPump);
            availablePoolAuxiliaryTypes.add(PoolProgramming.PoolProgram.PoolProgramType.lighting);
            availablePoolAuxiliaryTypes.add(PoolProgramming.PoolProgram.PoolProgramType.poolTreatment);
            availablePoolAuxiliaryTypes.add(PoolProgramming.PoolProgram.PoolProgramType.heatPump);
            availablePoolAuxiliaryTypes.add(PoolProgramming.PoolProgram.PoolProgramType.genericPoolAuxiliary);
            availablePoolAuxiliaryTypes.add(PoolProgramming.PoolProgram.PoolProgramType.undefined);
        }
        return availablePoolAuxiliaryTypes;
    }

    /**
     * True only for type 101 when it reports zero inputs.
     */
    public boolean needsToBeFixedBeforeHandlingDeviceInstall() {
        if (manufacturerData.getType() == 101 && manufacturerData.getNbIn() == 0) {
            return true;
        }
        return false;
    }

    /**
     * All four conditions must hold. They are the device locale's country, the serial number being
     * in the forced list, no stored server IP, and one of three domains. The locale is the
     * device's default, not an account setting. Thanks to short-circuit evaluation, the forced
     * list and metadata are only read when the country matches.
     */
    public boolean networkConfigurationShouldBeUpdated() {
        String url = WebConstants.getDomain(App.getInstance());
        // A non-null server IP in metadata means no update is requested, whatever the other
        // conditions.
        return Arrays.asList("FR", "PT").contains(Locale.getDefault().getCountry()) && DataManager.getInstance().getForcedOpenDNSSerialNumbers().contains(manufacturerData.getSN()) && metadata.getServerIPAddress() == null && (url.equals("portal-one.example") || url.equals("garden.portal-one.example") || url.equals("portal-two.example"));
    }

    public boolean isMultiPointCalibrationCapable() {
        return true;
    }

    /**
     * The static predicates below test raw manufacturer types and overlap on purpose. A type can
     * be in several sets, such as 33 and 42 in both pool programming and pool sensor. When adding
     * a type, check every list that should contain it.
     */
    static public boolean isCanLevelIndicator(int product_type) {
        return product_type == 99 || product_type == 4095;
    }

    /**
     * Every cellular type is also a relay type. typeCanReceiveSMS is this set without 14 and 15.
     */
    static public boolean isCellular(int product_type) {
        switch (product_type) {
            case 8:
            case 12:
            case 14:
            case 15:
            case 35:
            case 36:
            case 37:
            case 39:
            case 40:
            case 41:
            case 84:
                return true;
            default:
                return false;
        }
    }

    /**
     * Holds the same types as isNXProduct except 103 and 105, so the two lists must be edited
     * together.
     */
    static public boolean isCookieProduct(int product_type) {
        return product_type == 131 || product_type == 157 || product_type == 127 || product_type == 129
                || product_type == 141 || product_type == 143 || product_type == 159 || product_type == 135
                || product_type == 163 || product_type == 165 || product_type == 107 || product_type == 109
                || product_type == 145 || product_type == 4082 || product_type == 111 || product_type == 113
                || product_type == 153 || product_type == 115 || product_type == 155 || product_type == 4080
                || product_type == 4081 || product_type == 119 || product_type == 121 || product_type == 147
                || product_type == 161 || product_type == 158 || product_type == 166;
    }

    /**
     * Type 153 is also in the cookie and NX sets, and type 55 is remapped to 148 by getLoRaType.
     */
    static public boolean isLoRaWANProduct(int product_type) {
        return product_type == 26 || product_type == 55 || product_type == 153;
    }

    /**
     * Equals the isCookieProduct set plus 103 and 105, which also count as bus-connected sensor
     * types in usesBusConnectedSensor.
     */
    static public boolean isNXProduct(int product_type) {
        return product_type == 131 || product_type == 157 || product_type == 127 || product_type == 129
                || product_type == 141 || product_type == 143 || product_type == 159 || product_type == 135
                || product_type == 163 || product_type == 165 || product_type == 107 || product_type == 109
                || product_type == 145 || product_type == 4082 || product_type == 111 || product_type == 113
                || product_type == 153 || product_type == 115 || product_type == 155 || product_type == 4080
                || product_type == 4081 || product_type == 119 || product_type == 121 || product_type == 147
                || product_type == 161 || product_type == 158 || product_type == 166 || product_type == 103
                || product_type == 105;
    }

    static public boolean isPoolProgrammingProduct(int product_type) {
        return product_type == 151 || product_type == 21 || product_type == 48 || product_type == 73
                || product_type == 33 || product_type == 42 || product_type == 23 || product_type == 101;
    }

    /**
     * Includes both 55 and 148, so a type-55 product counts as a pool sensor under its raw type
     * and under the value from getLoRaType.
     */
    static public boolean isPoolSensorProduct(int product_type) {
        return product_type == 148 || product_type == 25 || product_type == 33 || product_type == 55
                || product_type == 42 || product_type == 76 || product_type == 77;
    }

    static public boolean isPressureAnalyzer(int product_type) {
        return product_type == 29 || product_type == 30;
    }

    static public boolean isRelayProduct(int product_type) {
        return product_type == 1 || product_type == 9 || product_type == 5 || product_type == 13 || product_type == 8
                || product_type == 36 || product_type == 15 || product_type == 14 || product_type == 6
                || product_type == 16 || product_type == 17 || product_type == 19 || product_type == 20
                || product_type == 37 || product_type == 39 || product_type == 40 || product_type == 41
                || product_type == 84 || product_type == 35 || product_type == 12;
    }

    /**
     * 4095 is also a can level indicator type, and 4081 and 4082 are also NX types.
     */
    static public boolean isUSProductType(int product_type) {
        switch (product_type) {
            case 9:
            case 12:
            case 13:
            case 14:
            case 17:
            case 20:
            case 30:
            case 36:
            case 39:
            case 41:
            case 46:
            case 59:
            case 77:
            case 79:
            case 89:
            case 104:
            case 109:
            case 110:
            case 113:
            case 121:
            case 124:
            case 126:
            case 129:
            case 135:
            case 143:
            case 155:
            case 157:
            case 161:
            case 165:
            case 166:
            case 222:
            case 238:
            case 250:
            case 4081:
            case 4082:
            case 4095:
                return true;
            default:
                return false;
        }
    }

    static public boolean isWaterLevelRegulator(int product_type) {
        return product_type == 58 || product_type == 59 || product_type == 100 || product_type == 104;
    }

    /**
     * Private, so Wi-Fi membership is only decided inside this class.
     */
    static private boolean isWifi(int product_type) {
        switch (product_type) {
            case 1:
            case 5:
            case 6:
            case 8:
            case 9:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 25:
            case 29:
            case 30:
            case 33:
            case 36:
            case 38:
            case 42:
            case 46:
            case 47:
            case 48:
            case 58:
            case 59:
            case 67:
            case 71:
            case 73:
            case 74:
            case 75:
            case 79:
            case 87:
            case 89:
            case 100:
            case 101:
            case 102:
            case 104:
            case 110:
            case 116:
            case 117:
            case 124:
            case 126:
            case 148:
            case 151:
            case 162:
            case 214:
            case 222:
            case 230:
            case 238:
            case 242:
            case 250:
                return true;
            default:
                return false;
        }
    }

    /**
     * Subset of isCellular, without types 14 and 15.
     */
    static public boolean typeCanReceiveSMS(int product_type) {
        switch (product_type) {
            case 8:
            case 12:
            case 35:
            case 36:
            case 37:
            case 39:
            case 40:
            case 41:
            case 84:
                return true;
            default:
                return false;
        }
    }

    /**
     * Product families shown in the UI. getDisplayName maps each one to a label.
     */
    public enum ProductCategory {
        wfmb,
        lrmb,
        lrmb10,
        bst,
        bstAutonomous,
        wfis,
        lrmb30,
        lripwan,
        blis,
        lris,
        blol,
        lrol,
        blnr,
        blag,
        lrag,
        lrms,
        lrfl,
        smartis,
        joro,
        lripfl,
        blip,
        blipV2,
        lrip,
        wfip,
        wfol,
        taggy,
        lrmas,
        lrpc,
        lrpr,
        lrpg,
        lrpblt,
        lrpswan,
        sweelerRobot,
        lrpb,
        bstCompact,
        lrniv,
        distributionBoard,
        poolTechnoTreatementDevice,
        lrlight,
        lrpoolextender,
        poolEdge,
        emecBoard,
        lrcan,
        a2eVoltageRegulator,
        twoWirePowerMonitoringController,
        lrph,
        nxin,
        nxout,
        nxpow,
        nxpulse,
        nxmoist,
        nxmoistlorawan,
        nxfan,
        nxdoor,
        nxsky,
        nxair,
        nxelev,
        nxvib,
        nxleak,
        nxliftpump,
        lrmsrs485din,
        bstReact,
        bst4g,
        bst4gReact,
        polytropicHeatPump,
        vistaPool,
        poolPower,
        LRPower;

        /**
         * Categories with no case here return the empty string. Several categories share a label,
         * such as the LR-BST variants, both NX-MOIST variants and the three power-analyzer
         * categories. A label alone therefore cannot be mapped back to a category.
         */
        public String getDisplayName() {
            String toReturn = "";
            switch (this) {
                case wfmb:
                    toReturn = "WF-MB";
                    break;
                case lrmb:
                    toReturn = "LR-MB";
                    break;
                case lrmb10:
                    toReturn = "LR-MB-10";
                    break;
                case bst:
                    toReturn = "LR-BST";
                    break;
                case bstAutonomous:
                    toReturn = "LR-BST-Autonome";
                    break;
                case wfis:
                    toReturn = "WF-IS";
                    break;
                case lrmb30:
                    toReturn = "LR-MB-30";
                    break;
                case lripwan:
                    toReturn = "LR-IP-WAN";
                    break;
                case blis:
                    toReturn = "BL-IS";
                    break;
                case lris:
                    toReturn = "LR-IS";
                    break;
                case blol:
                    toReturn = "BL-OL";
                    break;
                case lrol:
                    // Resource-based labels go through App.getInstance(), so they follow the app's
                    // current language and need the application instance to exist.
                    toReturn = App.getInstance().getString(R.string.oPilot);
                    break;
                case blnr:
                    toReturn = "BL-NR";
                    break;
                case blag:
                    toReturn = "BL-AG";
                    break;
                case lrag:
                    toReturn = "LR-AG";
                    break;
                case lrms:
                    toReturn = "LR-MS";
                    break;
                case lrfl:
                    toReturn = "LR-FL";
                    break;
                case smartis:
                    toReturn = "Smart-IS";
                    break;
                case joro:
                    toReturn = "WooBee";
                    break;
                case lripfl:
                    toReturn = "LR-IP-FL";
                    break;
                case blip:
                    toReturn = "BL-IP";
                    break;
                case lrip:
                    toReturn = "LR-IP";
                    break;
                case wfip:
                    toReturn = "WF-IP";
                    break;
                case wfol:
                    toReturn = "WF-OL";
                    break;
                case taggy:
                    toReturn = "TAGGY";
                    break;
                case blipV2:
                    toReturn = "BL-KR V2.0";
                    break;
                case lrpc:
                    toReturn = App.getInstance().getString(R.string.connectedPoolTimer);
                    break;
                case lrmas:
                    toReturn = App.getInstance().getString(R.string.floatingAnalyzer);
                    break;
                case lrpr:
                    toReturn = App.getInstance().getString(R.string.pressureAnalyzer);
                    break;
                case lrpg:
                    toReturn = App.getInstance().getString(R.string.indoorAnalyzer);
                    break;
                case lrpb:
                    toReturn = App.getInstance().getString(R.string.poolBox);
                    break;
                case lrpswan:
                    // Only the localized prefix is translated, and the WAN suffix stays fixed in
                    // every language.
                    toReturn = App.getInstance().getString(R.string.poolSense) + " WAN";
                    break;
                case sweelerRobot:
                    toReturn = App.getInstance().getString(R.string.sweelerRobot);
                    break;
                case bstCompact:
                    toReturn = "LR-MB-ETH";
                    break;
                case lrniv:
                    toReturn = App.getInstance().getString(R.string.waterLevelRegulator);
                    break;
                case distributionBoard:
                    toReturn = App.getInstance().getString(R.string.connectedControlPanel);
                    break;
                case poolTechnoTreatementDevice:
                    toReturn = App.getInstance().getString(R.string.myIpxTreatmentDevice);
                    break;
                case lrlight:
                    toReturn = "LR-LIGHT";
                    break;
                case lrpoolextender:
                    toReturn = App.getInstance().getString(R.string.expansionModule);
                    break;
                case poolEdge:
                    toReturn = App.getInstance().getString(R.string.poolEdge);
                    break;
                case emecBoard:
                    toReturn = App.getInstance().getString(R.string.emecBoard);
                    break;
                case lrcan:
                    toReturn = App.getInstance().getString(R.string.canAnalyzer);
                    break;
                case twoWirePowerMonitoringController:
                    toReturn = "LoWi";
                    break;
                case a2eVoltageRegulator:
                    toReturn = "Plug-in Eco\u2022R";
                    break;
                case lrph:
                    toReturn = "LR-PH";
                    break;
                case nxin:
                    toReturn = "NX-IN";
                    break;
                case nxout:
                    toReturn = "NX-OUT";
                    break;
                case nxpow:
                    toReturn = "NX-POW";
                    break;
                case nxpulse:
                    toReturn = "NX-PULSE";
                    break;
                case nxmoist:
                case nxmoistlorawan:
                    toReturn = "NX-MOIST";
                    break;
                case nxfan:
                    toReturn = "NX-FAN";
                    break;
                case nxdoor:
                    toReturn = "NX-DOOR";
                    break;
                case nxsky:
                    toReturn = "NX-SLY";
                    break;
                case nxair:
                    toReturn = "NX-AIR";
                    break;
                case nxelev:
                    toReturn = "NX-ELEV";
                    break;
                case nxvib:
                    toReturn = "NX-VIB";
                    break;
                case nxleak:
                    toReturn = "NX-LEAK";
                    break;
                case nxliftpump:
                    toReturn = "NX-LIFT-PUMP";
                    break;
                case lrmsrs485din:
                case poolPower:
                case LRPower:
                    toReturn = App.getInstance().getString(R.string.powerAnalyzer);
                    break;
                case bstReact:
                    toReturn = "LR-BST";
                    break;
                case bst4g:
                    toReturn = "LR-BST";
                    break;
                case bst4gReact:
                    toReturn = "LR-BST";
                    break;
                case polytropicHeatPump:
                    toReturn = App.getInstance().getString(R.string.polytropicHeatPump);
                    break;
                case vistaPool:
                    toReturn = "Hayward";
                    break;
            }
            return toReturn;
        }
    }

}
