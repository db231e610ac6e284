/*
 * Holds a device's LoRaWAN identifiers and keys as strings that are never null, and can write them
 * to and read them from JSON under one of two wrapper keys. jsonEncode/jsonDecode use "LoRaWAN"
 * and the IJC methods use "loRaWAN", but both go through the same toJson and fromJson, so the
 * inner keys are the same in both formats. Decoding merges rather than replaces: a missing wrapper
 * or a missing inner key keeps the current value. copyFieldsTo overwrites all seven fields of
 * another instance.
 */
package fr.welmevio.connectedpool.data_model.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LoRaWAN identity and keys of a device, as hexadecimal strings ("" while unknown): DevEUI,
 * hardware EUI, AppEUI (JoinEUI), AppKey, the session keys and the device address.
 */
public class LoRaWANData {

    /**
     * The AppEUI given to a device configured by the app: the all-zero JoinEUI of the LoRaWAN
     * specification.
     */
    private static final String DEFAULT_APP_EUI = "0000000000000000";

    /**
     * JSONObject keys are case-sensitive, so JSON written by jsonEncode is not read by
     * jsonIJCDecode, and the reverse also holds.
     */
    private static final String JSON_CTES_LORAWAN = "LoRaWAN";
    private static final String JSON_CTES_WEB_LORAWAN = "loRaWAN";
    private static final String JSON_CTES_DEV_EUI = "devEUI";
    private static final String JSON_CTES_HW_EUI = "hwEUI";
    private static final String JSON_CTES_APP_EUI = "appEUI";
    private static final String JSON_CTES_APP_KEY = "appKey";
    private static final String JSON_CTES_APP_S_KEY = "appSKey";
    private static final String JSON_CTES_NWK_S_KEY = "nwkSKey";
    private static final String JSON_CTES_DEV_ADDRESS = "devAddress";

    /**
     * Each field starts as "" and each setter turns null into "", so the getters never return null
     * and isEmpty checks never throw.
     */
    private String mDevEUI = "";
    private String mHwEUI = "";
    private String mAppEUI = "";
    private String mAppKey = "";
    private String mAppSKey = "";
    private String mNwkSKey = "";
    private String mDevAddress = "";

    public static String getDefaultAppEUI() {
        return DEFAULT_APP_EUI;
    }

    /**
     * Configured once it has an AppEUI and an AppKey to join a network with.
     */
    public boolean isConfigured() {
        // Only checks that both strings are non-empty, not their length or hex content. An AppEUI
        // alone, with AppKey still "", gives false.
        return !mAppEUI.isEmpty() && !mAppKey.isEmpty();
    }

    public String getLoRaWAN_devEUI() {
        return mDevEUI;
    }

    public void setLoRaWAN_devEUI(String devEUI) {
        mDevEUI = devEUI == null ? "" : devEUI;
    }

    public String getLoRaWAN_hwEUI() {
        return mHwEUI;
    }

    public void setLoRaWAN_hwEUI(String hwEUI) {
        mHwEUI = hwEUI == null ? "" : hwEUI;
    }

    public String getLoRaWAN_appEUI() {
        return mAppEUI;
    }

    public void setLoRaWAN_appEUI(String appEUI) {
        mAppEUI = appEUI == null ? "" : appEUI;
    }

    public String getLoRaWAN_appKey() {
        return mAppKey;
    }

    public void setLoRaWAN_appKey(String appKey) {
        mAppKey = appKey == null ? "" : appKey;
    }

    public String getLoRaWAN_appSKey() {
        return mAppSKey;
    }

    public void setLoRaWAN_appSKey(String appSKey) {
        mAppSKey = appSKey == null ? "" : appSKey;
    }

    public String getLoRaWAN_nwkSKey() {
        return mNwkSKey;
    }

    public void setLoRaWAN_nwkSKey(String nwkSKey) {
        mNwkSKey = nwkSKey == null ? "" : nwkSKey;
    }

    public String getLoRaWAN_devAddress() {
        return mDevAddress;
    }

    public void setLoRaWAN_devAddress(String devAddress) {
        mDevAddress = devAddress == null ? "" : devAddress;
    }

    /**
     * dest must not be null. Strings are immutable, so sharing the references is enough and later
     * setters on either object do not affect the other.
     */
    public void copyFieldsTo(LoRaWANData dest) {
        dest.mDevEUI = mDevEUI;
        dest.mHwEUI = mHwEUI;
        dest.mAppEUI = mAppEUI;
        dest.mAppKey = mAppKey;
        dest.mAppSKey = mAppSKey;
        dest.mNwkSKey = mNwkSKey;
        dest.mDevAddress = mDevAddress;
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(JSON_CTES_DEV_EUI, mDevEUI);
        json.put(JSON_CTES_HW_EUI, mHwEUI);
        json.put(JSON_CTES_APP_EUI, mAppEUI);
        json.put(JSON_CTES_APP_KEY, mAppKey);
        json.put(JSON_CTES_APP_S_KEY, mAppSKey);
        json.put(JSON_CTES_NWK_S_KEY, mNwkSKey);
        json.put(JSON_CTES_DEV_ADDRESS, mDevAddress);
        return json;
    }

    /**
     * Absent keys keep the current values.
     */
    private void fromJson(JSONObject json) {
        // optString falls back to the current field, so {"appKey":"AB"} changes only mAppKey and
        // keeps the other six.
        mDevEUI = json.optString(JSON_CTES_DEV_EUI, mDevEUI);
        mHwEUI = json.optString(JSON_CTES_HW_EUI, mHwEUI);
        mAppEUI = json.optString(JSON_CTES_APP_EUI, mAppEUI);
        mAppKey = json.optString(JSON_CTES_APP_KEY, mAppKey);
        mAppSKey = json.optString(JSON_CTES_APP_S_KEY, mAppSKey);
        mNwkSKey = json.optString(JSON_CTES_NWK_S_KEY, mNwkSKey);
        mDevAddress = json.optString(JSON_CTES_DEV_ADDRESS, mDevAddress);
    }

    public void jsonEncode(JSONObject json) {
        // Any JSONException from put is dropped, and json is then left without the "LoRaWAN" key.
        try {
            json.put(JSON_CTES_LORAWAN, toJson());
        } catch (JSONException e) {
        }
    }

    public void jsonDecode(JSONObject json) {
        // optJSONObject gives null when the key is absent or does not hold an object, and then
        // nothing is changed.
        JSONObject loRaWAN = json.optJSONObject(JSON_CTES_LORAWAN);
        if (loRaWAN != null)
            fromJson(loRaWAN);
    }

    public void jsonIJCEncode(JSONObject json) {
        try {
            // Same as jsonEncode but under the "loRaWAN" key; a failure is also dropped silently.
            json.put(JSON_CTES_WEB_LORAWAN, toJson());
        } catch (JSONException e) {
        }
    }

    public void jsonIJCDecode(JSONObject json) {
        JSONObject loRaWAN = json.optJSONObject(JSON_CTES_WEB_LORAWAN);
        if (loRaWAN != null)
            fromJson(loRaWAN);
    }
}
