package fr.welmevio.connectedpool.data_model.models;

import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Identity of a device: manufacturer type, serial number, input and output counts, software and
 * hardware versions, addresses and the identifiers given by the web platform.
 * The serial number starts with the manufacturer type (2 hex digits) followed by the client code
 * (4 hex digits): "740001ABCDEF0000" is type 0x74 for client "0001".
 */
public class ManufacturerData {

    /**
     * The keys of the product's own file, those of the device's "information" answer where it has
     * them: DataManager.initFromJSON picks the product class from "mtype".
     */
    private static final String JSON_CTES_TYPE = "mtype";
    private static final String JSON_CTES_SN = "msn";
    private static final String JSON_CTES_NBIN = "NbIn";
    private static final String JSON_CTES_NBOUT = "NbOut";
    private static final String JSON_CTES_VSOFT = "vsoft";
    private static final String JSON_CTES_IHARD = "hard";
    private static final String JSON_CTES_BLE_ADDRESS = "BleAddress";
    private static final String JSON_CTES_WIFI_ADDRESS = "WifiAddress";
    private static final String JSON_CTES_IDWEB = "IDWeb";
    private static final String JSON_CTES_IDIJC = "IdIJC";
    private static final String JSON_CTES_OWNER = "Owner";

    //IJC
    public static final String JSON_CTES_WEB_ID = "id";
    public static final String JSON_CTES_WEB_MANUFACTURER_TYPE = "manufacturerType";
    public static final String JSON_CTES_WEB_SERIAL_NUMBER = "serialNumber";
    public static final String JSON_CTES_WEB_MAC_ADDRESS = "macAddress";
    public static final String JSON_CTES_WEB_SOFTWARE_VERSION = "softwareVersion";
    public static final String JSON_CTES_WEB_OWNER = "owner";

    /**
     * Prefix of the Bluetooth addresses, completed by the 6 unique hex digits of the serial number.
     */
    private static final String BLE_ADDRESS_PREFIX = "C8B961";

    public int mType = 0;
    public String SN = "";
    public String VSoft = "";
    public String IHard = "";
    private int mNbIn = 0;
    private int mNbOut = 0;
    private String mBleAddress = "";
    private String mWifiAddress = "";
    private String mIDWeb = "";
    private String mIdIJC = "";
    private String mOwner = "";

    public ManufacturerData() {
    }

    /////////////////////////////////////////////////////////////////////////////////

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public String getSN() {
        return SN;
    }

    public void setSN(String sn) {
        SN = sn == null ? "" : sn;
    }

    public int getNbIn() {
        return mNbIn;
    }

    public void setNbIn(int nbIn) {
        mNbIn = nbIn;
    }

    public int getNbOut() {
        return mNbOut;
    }

    public void setNbOut(int nbOut) {
        mNbOut = nbOut;
    }

    public String getIHard() {
        return IHard;
    }

    public void setIHard(String iHard) {
        IHard = iHard == null ? "" : iHard;
    }

    public String getVSoft() {
        return VSoft;
    }

    public String getVSoftString() {
        return VSoft;
    }

    public void setVSoft(String vSoft) {
        VSoft = vSoft == null ? "" : vSoft;
    }

    /**
     * "6.2.31" gives 6, 2 and 31. A missing or non-numeric part reads as 0, so "6.00" is 6.0.0.
     */
    private int getVSoftPart(int index) {
        String[] parts = VSoft.trim().split("\\.");
        if (index >= parts.length)
            return 0;
        try {
            return Integer.parseInt(parts[index].trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getMajorVSoft() {
        return getVSoftPart(0);
    }

    public int getMinorVSoft() {
        return getVSoftPart(1);
    }

    public int getBuildVSoft() {
        return getVSoftPart(2);
    }

    public String getBleAddress() {
        return mBleAddress;
    }

    public void setBleAddress(String bleAddress) {
        mBleAddress = bleAddress == null ? "" : bleAddress;
    }

    public String getWifiAddress() {
        return mWifiAddress;
    }

    public void setWifiAddress(String wifiAddress) {
        mWifiAddress = wifiAddress == null ? "" : wifiAddress;
    }

    public String getIDWeb() {
        return mIDWeb;
    }

    public void setIDWeb(String idWeb) {
        mIDWeb = idWeb == null ? "" : idWeb;
    }

    public String getIdIJC() {
        return mIdIJC;
    }

    public void setIdIJC(String idIJC) {
        mIdIJC = idIJC == null ? "" : idIJC;
    }

    public String getOwner() {
        return mOwner;
    }

    public void setOwner(String owner) {
        mOwner = owner == null ? "" : owner;
    }

    /**
     * The 4 hex digits that follow the type in the serial number ("0007" for "1A0007ABCDEF0000"),
     * or "" when the serial number is too short.
     */
    public String getClientCode() {
        if (SN.length() < 6)
            return "";
        return SN.substring(2, 6).toUpperCase(Locale.ROOT);
    }

    /**
     * The Bluetooth address of a device known only by its serial number: the fixed prefix and the
     * 6 hex digits after the client code ("740001ABCDEF0000" gives "C8B961ABCDEF").
     */
    public String getBleAddressFromSN() {
        if (SN.length() < 12)
            return mBleAddress;
        return BLE_ADDRESS_PREFIX + SN.substring(6, 12).toUpperCase(Locale.ROOT);
    }

    /////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////// JSON
    /////////////////////////////////////////////////////////////////////////////////

    public void jsonEncode(JSONObject json) {
        try {
            json.put(JSON_CTES_TYPE, mType);
            json.put(JSON_CTES_SN, SN);
            json.put(JSON_CTES_NBIN, mNbIn);
            json.put(JSON_CTES_NBOUT, mNbOut);
            json.put(JSON_CTES_VSOFT, VSoft);
            json.put(JSON_CTES_IHARD, IHard);
            json.put(JSON_CTES_BLE_ADDRESS, mBleAddress);
            json.put(JSON_CTES_WIFI_ADDRESS, mWifiAddress);
            json.put(JSON_CTES_IDWEB, mIDWeb);
            json.put(JSON_CTES_IDIJC, mIdIJC);
            json.put(JSON_CTES_OWNER, mOwner);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Absent keys keep the current values, so the counts set by the product's constructor stay.
     */
    public void jsonDecode(JSONObject json) {
        mType = json.optInt(JSON_CTES_TYPE, mType);
        SN = json.optString(JSON_CTES_SN, SN);
        mNbIn = json.optInt(JSON_CTES_NBIN, mNbIn);
        mNbOut = json.optInt(JSON_CTES_NBOUT, mNbOut);
        VSoft = json.optString(JSON_CTES_VSOFT, VSoft);
        IHard = json.optString(JSON_CTES_IHARD, IHard);
        mBleAddress = json.optString(JSON_CTES_BLE_ADDRESS, mBleAddress);
        mWifiAddress = json.optString(JSON_CTES_WIFI_ADDRESS, mWifiAddress);
        mIDWeb = json.optString(JSON_CTES_IDWEB, mIDWeb);
        mIdIJC = json.optString(JSON_CTES_IDIJC, mIdIJC);
        mOwner = json.optString(JSON_CTES_OWNER, mOwner);
    }

    /**
     * The platform takes the manufacturer type as a hexadecimal string (253 is sent as "FD").
     * The id is written only once the platform has given one.
     */
    public void jsonIJCEncode(JSONObject json) {
        try {
            if (!mIdIJC.isEmpty())
                json.put(JSON_CTES_WEB_ID, mIdIJC);
            json.put(JSON_CTES_WEB_MANUFACTURER_TYPE, Integer.toHexString(mType).toUpperCase(Locale.ROOT));
            json.put(JSON_CTES_WEB_SERIAL_NUMBER, SN);
            // the Bluetooth address when there is one, the Wi-Fi one otherwise
            json.put(JSON_CTES_WEB_MAC_ADDRESS, !mBleAddress.isEmpty() ? mBleAddress : mWifiAddress);
            json.put(JSON_CTES_WEB_SOFTWARE_VERSION, VSoft);
        } catch (JSONException e) {
        }
    }

    /**
     * Reads the module sent by the platform. "manufacturerType" is hexadecimal ("75" is 117); a
     * value that is not hexadecimal keeps the current type. "owner" is either an id or an object
     * holding one. The MAC address goes to the Bluetooth address when the product already has
     * one, to the Wi-Fi address otherwise.
     */
    public void jsonIJCDecode(JSONObject json) {
        mIdIJC = json.optString(JSON_CTES_WEB_ID, mIdIJC);

        String manufacturerType = json.optString(JSON_CTES_WEB_MANUFACTURER_TYPE, "");
        if (!manufacturerType.isEmpty()) {
            try {
                mType = Integer.parseInt(manufacturerType, 16);
            } catch (NumberFormatException e) {
            }
        }

        if (json.has(JSON_CTES_WEB_SERIAL_NUMBER) && !json.isNull(JSON_CTES_WEB_SERIAL_NUMBER))
            SN = json.optString(JSON_CTES_WEB_SERIAL_NUMBER, SN);

        if (json.has(JSON_CTES_WEB_SOFTWARE_VERSION) && !json.isNull(JSON_CTES_WEB_SOFTWARE_VERSION))
            VSoft = json.optString(JSON_CTES_WEB_SOFTWARE_VERSION, VSoft);

        if (json.has(JSON_CTES_WEB_MAC_ADDRESS) && !json.isNull(JSON_CTES_WEB_MAC_ADDRESS)) {
            String macAddress = json.optString(JSON_CTES_WEB_MAC_ADDRESS, "");
            if (!mBleAddress.isEmpty() || mWifiAddress.isEmpty() && Product.isBluetooth(mType))
                mBleAddress = macAddress;
            else
                mWifiAddress = macAddress;
        }

        JSONObject owner = json.optJSONObject(JSON_CTES_WEB_OWNER);
        if (owner != null)
            mOwner = owner.optString("id", mOwner);
        else if (json.has(JSON_CTES_WEB_OWNER) && !json.isNull(JSON_CTES_WEB_OWNER))
            mOwner = json.optString(JSON_CTES_WEB_OWNER, mOwner);
    }
}
