/*
 * Holds a general-information record in memory and converts it to and from JSON. Plain getters and
 * setters hold the fields. copyFieldsTo clones most of them onto another instance. jsonEncode and
 * jsonDecode use one full key set, while jsonIJCEncode and jsonIJCDecode use a smaller set with
 * some keys renamed. Several fields use sentinels that the codec methods carry through a round
 * trip: Double.MAX_VALUE for an unset location, and null for an unknown battery voltage, wintering
 * type or log level. A static helper and the nested enums map stored codes to constants, turn raw
 * RSSI and battery voltages into levels, and supply display labels.
 */
package fr.welmevio.connectedpool.data_model.models;

import android.location.Address;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.App;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Informations générales
 *
 */
public class GeneralData {

    /**
     * Integer codes of the notCharging, charging and charged PowerState constants below, so
     * PowerState.getIntValue and fromIntValue use these same numbers.
     */
    public static final int NOT_CHARGING = 0;
    public static final int CHARGING = 1;
    public static final int CHARGED = 2;

    /**
     * Ascending raw RSSI thresholds read by RssiRawToLevel. That method stops at the first
     * threshold not reached, so the order must stay ascending. The four entries give levels 0 to
     * 4.
     */
    private static final int[] RSSILEVELS = new int[] {-100, -90, -80, -60};

    // Informations recues
    private String mName = "";
    private String mSsidInstall = "";
    private String mParentSN = "";
    private int mParentMajorVSoft = 0;
    /**
     * Null means the voltage is unknown. jsonEncode writes it as JSONObject.NULL, and both
     * decoders turn a null or missing key back into null.
     */
    private Integer mBatteryVoltage = null;
    private String mDateHeureCourante = "";
    private int mWebSrv = 0;    // Activation du service web
    private String mWebURL = "";
    private String mWebGID = "";
    private String mWebSite = "";
    private boolean mAlarmeHeure = false;
    private int mBluetoothKey = 0;
    /**
     * Holds a level from 0 to 4 when set through setRssi. The decoders assign the JSON value
     * directly, without that check.
     */
    private int mRssi = 0;
    private String updatedAt = "";
    private String sentAt = "";
    private String seenAt = "";
    private String programmingUpdatedAt = "";
    private String programmingSentAt = "";
    private String locationLabel = "";
    /**
     * Double.MAX_VALUE in either coordinate means no location. isLocationSet tests for it, and
     * both decoders fall back to it when the key is missing or not a number.
     */
    private double latitude = Double.MAX_VALUE;
    private double longitude = Double.MAX_VALUE;
    private boolean justCreated = false;
    private boolean automaticWaterBudget = false;
    /**
     * powerMode and secondaryPowerSourceMode are copied by copyFieldsTo, but no JSON method writes
     * or reads them.
     */
    private PowerMode powerMode = PowerMode.undefined;
    private PowerState powerState = PowerState.notCharging;
    private int secondaryBatteryVoltage;
    private PowerSourceType powerSourceType = PowerSourceType.undefined;
    /**
     * Not initialised, so it stays null until a setter assigns it.
     */
    private PowerMode secondaryPowerSourceMode;
    private boolean wintered = false;
    /**
     * Null means no wintering type. An unknown string in the JSON also decodes to null, because
     * WinteringType.fromStringValue returns null for it.
     */
    private WinteringType winteringType = null;
    private boolean isFrostFreeEnabled = false;
    private boolean waitingForStatusUpdate = false;
    private boolean isAgriculturalModuleGroupMasterValve = false;
    /**
     * Public and accessed directly, both by copyFieldsTo and by all four JSON methods under the
     * backwashDuration key.
     */
    public int backwashDuration = 0;
    private PowerSourceType secondaryPowerSourceType = PowerSourceType.undefined;
    private PowerState secondaryPowerState = PowerState.notCharging;
    private double electricityGeneration = 0.0;;
    /**
     * Null means no level, and the encoders then leave out journalLevel. The decoders map a
     * missing key (default -1) back to null, since no LogLevel has code -1.
     */
    private LogLevel logLevel = null;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public Integer getBatteryVoltage() {
        return mBatteryVoltage;
    }

    public void setBatteryVoltage(Integer batteryVoltage) {
        mBatteryVoltage = batteryVoltage;
    }

    public int getSecondaryBatteryVoltage() {
        return secondaryBatteryVoltage;
    }

    public void setSecondaryBatteryVoltage(int secondaryBatteryVoltage) {
        this.secondaryBatteryVoltage = secondaryBatteryVoltage;
    }

    public PowerMode getSecondaryPowerSourceMode() {
        return secondaryPowerSourceMode;
    }

    public void setSecondaryPowerSourceMode(PowerMode secondaryPowerSourceMode) {
        this.secondaryPowerSourceMode = secondaryPowerSourceMode;
    }

    public void setElectricityGeneration(double electricityGeneration) {
        this.electricityGeneration = electricityGeneration;
    }

    public double getElectricityGeneration() {
        return electricityGeneration;
    }

    public String getSsidInstall() {
        return mSsidInstall;
    }

    public void setSsidInstall(String ssidInstall) {
        mSsidInstall = ssidInstall;
    }

    public String getParentSN() {
        return mParentSN;
    }

    public void setParentSN(String parentSN) {
        mParentSN = parentSN;
    }

    public int getParentMajorVSoft() {
        return mParentMajorVSoft;
    }

    public void setParentMajorVSoft(int parentMajorVSoft) {
        mParentMajorVSoft = parentMajorVSoft;
    }

    public String getDateHeureCourante() {
        return mDateHeureCourante;
    }

    public void setDateHeureCourante(String dateHeureCourante) {
        mDateHeureCourante = dateHeureCourante;
    }

    /**
     * Returns the primitive field boxed, so the result is never null.
     */
    public Boolean getAlarmeHeure() {
        return mAlarmeHeure;
    }

    public void setAlarmeHeure(boolean alarmeHeure) {
        mAlarmeHeure = alarmeHeure;
    }

    public int getWebSrv() {
        return mWebSrv;
    }

    public void setWebSrv(int webSrv) {
        mWebSrv = webSrv;
    }

    public String getWebURL() {
        return mWebURL;
    }

    public void setWebURL(String webURL) {
        mWebURL = webURL;
    }

    public String getWebGID() {
        return mWebGID;
    }

    public void setWebGID(String webGID) {
        mWebGID = webGID;
    }

    public String getWebSite() {
        return mWebSite;
    }

    public void setWebSite(String webSite) {
        mWebSite = webSite;
    }

    public int getBluetoothKey() {
        return mBluetoothKey;
    }

    public void setBluetoothKey(int bluetoothKey) {
        mBluetoothKey = bluetoothKey;
    }

    public int getRssi() {
        return mRssi;
    }

    public void setRssi(int rssi) {
        // Values outside 0 to 4 are ignored and the previous level is kept; for example,
        // setRssi(7) leaves mRssi unchanged. 0 to 4 is also the range RssiRawToLevel returns.
        if((rssi >= 0) && (rssi <= 4))
            mRssi = rssi;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getSeenAt() {
        return seenAt;
    }

    public void setSeenAt(String seenAt) {
        this.seenAt = seenAt;
    }

    public String getSentAt() {
        return sentAt;
    }

    public void setSentAt(String sentAt) {
        this.sentAt = sentAt;
    }

    public String getProgrammingUpdatedAt() {
        return programmingUpdatedAt;
    }

    public void setProgrammingUpdatedAt(String programmingUpdatedAt) {
        this.programmingUpdatedAt = programmingUpdatedAt;
    }

    public String getProgrammingSentAt() {
        return programmingSentAt;
    }

    public void setProgrammingSentAt(String programmingSentAt) {
        this.programmingSentAt = programmingSentAt;
    }

    public String getLocationLabel() {
        return locationLabel;
    }

    public void setLocationLabel(String locationLabel) {
        this.locationLabel = locationLabel;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        // The argument is unboxed into the primitive field, so passing null throws
        // NullPointerException.
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public static String getLocationString(Address address) {
        // Joins every address line from index 0 up to getMaxAddressLineIndex, with a comma and
        // space between lines but not after the last; lines A, B, C give "A, B, C". With no lines
        // the maximum index is -1, the loop does not run, and the result is empty.
        String location = "";
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            location += address.getAddressLine(i);
            if (i < address.getMaxAddressLineIndex()) {
                location += ", ";
            }
        }
        return location;
    }

    public static String getLocationStringWithoutFirst(Address address) {
        String locationStringWithoutFirst = "";
        // Same join as getLocationString but starting at index 1, so lines A, B, C give "B, C". An
        // address with one line or none gives an empty string.
        for (int i = 1; i <= address.getMaxAddressLineIndex(); i++) {
            locationStringWithoutFirst += address.getAddressLine(i);
            if (i < address.getMaxAddressLineIndex()) {
                locationStringWithoutFirst += ", ";
            }
        }
        return locationStringWithoutFirst;
    }

    public void setLocation(Address address) {
        // The label is set first. Address.getLatitude and getLongitude throw IllegalStateException
        // when the address has no coordinates, and in that case the new label stays while the old
        // coordinates remain.
        this.setLocationLabel(getLocationString(address));
        this.setLatitude(address.getLatitude());
        this.setLongitude(address.getLongitude());
    }

    public boolean isLocationSet() {
        // The location counts as set only when neither coordinate holds the Double.MAX_VALUE
        // sentinel, so a location of 0.0, 0.0 counts as set.
        return (getLatitude() != Double.MAX_VALUE && getLongitude() != Double.MAX_VALUE);
    }

    public void setAutomaticWaterBudget(boolean automaticWaterBudget) {
        this.automaticWaterBudget = automaticWaterBudget;
    }

    public boolean isUsingAutomaticWaterBudget() {
        return automaticWaterBudget;
    }

    public PowerSourceType getPowerSourceType() {
        return powerSourceType;
    }

    public void setPowerSourceType(PowerSourceType powerSourceType) {
        this.powerSourceType = powerSourceType;
    }

    public boolean isJustCreated() {
        return justCreated;
    }

    public void setJustCreated(boolean justCreated) {
        this.justCreated = justCreated;
    }

    public boolean isWintered() {
        return wintered;
    }

    public void setWintered(boolean wintered) {
        this.wintered = wintered;
    }

    public WinteringType getWinteringType() {
        return winteringType;
    }

    public void setWinteringType(WinteringType winteringType) {
        this.winteringType = winteringType;
    }

    public boolean isFrostFreeEnabled() {
        return isFrostFreeEnabled;
    }

    public void setFrostFreeEnabled(boolean frostFreeEnabled) {
        isFrostFreeEnabled = frostFreeEnabled;
    }

    public boolean isWaitingForStatusUpdate() {
        return waitingForStatusUpdate;
    }

    public void setWaitingForStatusUpdate(boolean waitingForStatusUpdate) {
        this.waitingForStatusUpdate = waitingForStatusUpdate;
    }

    public void setAgriculturalModuleGroupMasterValve(boolean masterValve) {
        isAgriculturalModuleGroupMasterValve = masterValve;
    }

    public boolean isAgriculturalModuleGroupMasterValve() {
        return isAgriculturalModuleGroupMasterValve;
    }

    public boolean hasBeenSent() {
        // Compares the two timestamps as milliseconds. Equal values count as sent, so the data is
        // unsent only when updatedAt is strictly later than sentAt.
        long updatedAtMillis = WFBLUtils.getDateMillis(updatedAt);
        long sentAtMillis = WFBLUtils.getDateMillis(sentAt);
        return sentAtMillis >= updatedAtMillis;
    }

    public void copyFieldsTo(GeneralData destinationGeneralData) {
        // Copies field by field onto an existing instance. mAlarmeHeure, justCreated and logLevel
        // are not copied, so the destination keeps its own values for them. The RSSI goes through
        // setRssi, so a source value outside 0 to 4 leaves the destination's level unchanged.
        destinationGeneralData.setName(mName);
        destinationGeneralData.setSsidInstall(mSsidInstall);
        destinationGeneralData.setParentSN(mParentSN);
        destinationGeneralData.setParentMajorVSoft(mParentMajorVSoft);
        destinationGeneralData.setBatteryVoltage(mBatteryVoltage);
        destinationGeneralData.setDateHeureCourante(mDateHeureCourante);
        destinationGeneralData.setWebSrv(mWebSrv);
        destinationGeneralData.setWebURL(mWebURL);
        destinationGeneralData.setWebGID(mWebGID);
        destinationGeneralData.setWebSite(mWebSite);
        destinationGeneralData.setBluetoothKey(mBluetoothKey);
        destinationGeneralData.setRssi(mRssi);
        destinationGeneralData.setLocationLabel(locationLabel);
        destinationGeneralData.setLatitude(latitude);
        destinationGeneralData.setLongitude(longitude);
        destinationGeneralData.setUpdatedAt(updatedAt);
        destinationGeneralData.setSentAt(sentAt);
        destinationGeneralData.setSeenAt(seenAt);
        destinationGeneralData.setAutomaticWaterBudget(automaticWaterBudget);
        destinationGeneralData.setPowerMode(powerMode);
        destinationGeneralData.setPowerState(powerState);
        destinationGeneralData.setProgrammingUpdatedAt(programmingUpdatedAt);
        destinationGeneralData.setProgrammingSentAt(programmingSentAt);
        destinationGeneralData.setWintered(wintered);
        destinationGeneralData.setWinteringType(winteringType);
        destinationGeneralData.setFrostFreeEnabled(isFrostFreeEnabled);
        destinationGeneralData.setPowerSourceType(powerSourceType);
        destinationGeneralData.setWaitingForStatusUpdate(waitingForStatusUpdate);
        destinationGeneralData.setAgriculturalModuleGroupMasterValve(isAgriculturalModuleGroupMasterValve);
        destinationGeneralData.backwashDuration = backwashDuration;
        destinationGeneralData.setSecondaryBatteryVoltage(secondaryBatteryVoltage);
        destinationGeneralData.setSecondaryPowerSourceMode(secondaryPowerSourceMode);
        destinationGeneralData.setSecondaryPowerSourceType(secondaryPowerSourceType);
        destinationGeneralData.setSecondaryPowerState(secondaryPowerState);
        destinationGeneralData.setElectricityGeneration(electricityGeneration);
    }

    public final static String JSON_CTES_UPDATED_AT = "realyUpdatedAt";
    public final static String JSON_CTES_SENT_AT = "sentAt";
    public final static String JSON_CTES_LOCATIONLABEL = "address";
    public final static String JSON_CTES_LATITUDE = "latitude";
    public final static String JSON_CTES_LONGITUDE = "longitude";
    public final static String JSON_CTES_G_NAME = "gname";
    public final static String JSON_CTES_SSIDINSTALL = "SsidInstall";
    public final static String JSON_CTES_PARENTSN = "ParentSN";
    public final static String JSON_CTES_PARENTMJORVSOFT = "ParentMajorVSoft";
    public final static String JSON_CTES_BATTERY_VOLTAGE = "batteryVoltage";
    public final static String JSON_CTES_POWER_STATE = "powerState";
    public final static String JSON_CTES_SEEN_AT = "seenAt";
    public final static String JSON_CTES_WEBSRV = "websrv";
    public final static String JSON_CTES_WEBURL = "weburl";
    public final static String JSON_CTES_WEBGID = "webgid";
    public final static String JSON_CTES_WEBSITE = "website";
    public final static String JSON_CTES_BLUETOOTHKEY = "bluetoothkey";
    public final static String JSON_CTES_RSSI = "rssi";
    public final static String JSON_CTES_PROGRAMMING_UPDATED_AT = "programmingUpdatedAt";
    public final static String JSON_CTES_PROGRAMMING_SENT_AT = "programmingSentAt";
    public final static String JSON_CTES_JUSTCREATED = "justCreated";
    public final static String JSON_CTES_AUTOMATIC_WATER_BUDGET = "automaticWaterBudget";
    public final static String JSON_CTES_WINTERING_STATE = "winteringState";
    public final static String JSON_CTES_WINTERING_TYPE = "winteringType";
    public final static String JSON_CTES_FROST_FREE_ENABLED = "isFrostFreeEnabled";
    public final static String JSON_CTES_POWER_SOURCE_TYPE = "powerSourceType";
    public final static String JSON_CTES_WAITING_FOR_STATUS_UPDATE = "waitingForStatusUpdate";
    public final static String JSON_CTES_MASTER_VALVE = "masterValve";
    public final static String JSON_CTES_BACKWASH_DURATION = "backwashDuration";
    public final static String JSON_CTES_SECONDARY_BATTERY_VOLTAGE = "secondaryBatteryVoltage";
    public final static String JSON_CTES_SECONDARY_POWER_SOURCE_TYPE = "secondaryPowerSourceType";
    public final static String JSON_CTES_SECONDARY_POWER_STATE = "secondaryPowerState";
    public final static String JSON_CTES_ELECTRICITY_GENERATION = "electricityGeneration";
    public final static String JSON_CTES_JOURNAL_LEVEL = "journalLevel";

    public void jsonEncode(JSONObject jsonObject) {
        try {
            // Writes every key that jsonDecode reads. mDateHeureCourante, mAlarmeHeure, powerMode
            // and secondaryPowerSourceMode are not written. If a put throws, the catch ends
            // encoding and the keys already put stay in the object.
            jsonObject.put(JSON_CTES_UPDATED_AT, updatedAt);
            jsonObject.put(JSON_CTES_SENT_AT, sentAt);
            jsonObject.put(JSON_CTES_PROGRAMMING_UPDATED_AT, programmingUpdatedAt);
            jsonObject.put(JSON_CTES_PROGRAMMING_SENT_AT, programmingSentAt);
            jsonObject.put(JSON_CTES_LOCATIONLABEL, locationLabel);
            jsonObject.put(JSON_CTES_LATITUDE, latitude);
            jsonObject.put(JSON_CTES_LONGITUDE, longitude);
            jsonObject.put(JSON_CTES_G_NAME, mName);
            jsonObject.put(JSON_CTES_SSIDINSTALL, mSsidInstall);
            jsonObject.put(JSON_CTES_PARENTSN, mParentSN);
            jsonObject.put(JSON_CTES_PARENTMJORVSOFT, mParentMajorVSoft);
            // An unknown voltage is stored as an explicit JSON null, which jsonDecode detects with
            // isNull.
            jsonObject.put(JSON_CTES_BATTERY_VOLTAGE, mBatteryVoltage != null ? mBatteryVoltage : JSONObject.NULL);
            // Enums are written as their integer codes, which the matching fromIntValue methods
            // turn back into constants.
            jsonObject.put(JSON_CTES_POWER_STATE, powerState.getIntValue());
            jsonObject.put(JSON_CTES_SEEN_AT, seenAt);
            jsonObject.put(JSON_CTES_WEBSRV, mWebSrv);
            jsonObject.put(JSON_CTES_WEBURL, mWebURL);
            jsonObject.put(JSON_CTES_WEBGID, mWebGID);
            jsonObject.put(JSON_CTES_WEBSITE, mWebSite);
            jsonObject.put(JSON_CTES_BLUETOOTHKEY, mBluetoothKey);
            jsonObject.put(JSON_CTES_RSSI, mRssi);
            jsonObject.put(JSON_CTES_JUSTCREATED, justCreated);
            jsonObject.put(JSON_CTES_AUTOMATIC_WATER_BUDGET, automaticWaterBudget);
            jsonObject.put(JSON_CTES_WINTERING_STATE, wintered);
            // With a null type the value passed is null, which org.json treats as removing the
            // key. The decoders read the absent key as null again.
            jsonObject.put(JSON_CTES_WINTERING_TYPE, winteringType != null ? winteringType.getStringValue() : null);
            jsonObject.put(JSON_CTES_FROST_FREE_ENABLED, isFrostFreeEnabled);
            jsonObject.put(JSON_CTES_POWER_SOURCE_TYPE, powerSourceType.getIntValue());
            jsonObject.put(JSON_CTES_WAITING_FOR_STATUS_UPDATE, waitingForStatusUpdate);
            jsonObject.put(JSON_CTES_MASTER_VALVE, isAgriculturalModuleGroupMasterValve);
            jsonObject.put(JSON_CTES_BACKWASH_DURATION, backwashDuration);
            jsonObject.put(JSON_CTES_SECONDARY_BATTERY_VOLTAGE, secondaryBatteryVoltage);
            jsonObject.put(JSON_CTES_SECONDARY_POWER_SOURCE_TYPE, secondaryPowerSourceType.getIntValue());
            jsonObject.put(JSON_CTES_SECONDARY_POWER_STATE, secondaryPowerState.getIntValue());
            jsonObject.put(JSON_CTES_ELECTRICITY_GENERATION, electricityGeneration);
            // On n'envoie pas le niveau de logs à la journalisation lorsqu'il est null
            if (logLevel != null) {
                jsonObject.put(JSON_CTES_JOURNAL_LEVEL, logLevel.intValue);
            }
        } catch (JSONException e) {
        }
    }

    public void jsonIJCEncode(JSONObject jsonObject) {
        try {
            // Writes a reduced key set. The name goes under "name" and mBluetoothKey under
            // "securityKey" instead of "gname" and "bluetoothkey". Battery, power state, RSSI,
            // frost-free flag, backwash and log level are also written.
            jsonObject.put(JSON_CTES_WEB_NAME, mName);
            jsonObject.put(JSON_CTES_WEB_BATTERY_VOLTAGE, mBatteryVoltage != null ? mBatteryVoltage : JSONObject.NULL);
            jsonObject.put(JSON_CTES_WEB_POWER_STATE, powerState.getIntValue());
            jsonObject.put(JSON_CTES_WEB_BLUETOOTHKEY, mBluetoothKey);
            jsonObject.put(JSON_CTES_WEB_RSSI, mRssi);
            jsonObject.put(JSON_CTES_FROST_FREE_ENABLED, isFrostFreeEnabled);
            // The source type is left out while it is undefined. jsonIJCDecode then reads the
            // missing key as 0, which also maps to undefined.
            if (powerSourceType != PowerSourceType.undefined) {
                jsonObject.put(JSON_CTES_POWER_SOURCE_TYPE, powerSourceType.getIntValue());
            }
            jsonObject.put(JSON_CTES_BACKWASH_DURATION, backwashDuration);
            if (logLevel != null) {
                jsonObject.put(JSON_CTES_JOURNAL_LEVEL, logLevel.intValue);
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Reads the full key set written by jsonEncode. optString, optInt, optDouble and optBoolean
     * fall back to defaults, but getString and getInt throw JSONException when their key is
     * missing or has the wrong type. The catch then ends decoding, so that field and every later
     * one keep their previous values.
     */
    public void jsonDecode(JSONObject jsonObject) {
        try {
            updatedAt = jsonObject.optString(JSON_CTES_UPDATED_AT);
            sentAt = jsonObject.optString(JSON_CTES_SENT_AT);
            programmingUpdatedAt = jsonObject.optString(JSON_CTES_PROGRAMMING_UPDATED_AT);
            programmingSentAt = jsonObject.optString(JSON_CTES_PROGRAMMING_SENT_AT);
            mName = jsonObject.getString(JSON_CTES_G_NAME);
            mSsidInstall = jsonObject.getString(JSON_CTES_SSIDINSTALL);
            mParentSN = jsonObject.getString(JSON_CTES_PARENTSN);
            mParentMajorVSoft = jsonObject.getInt(JSON_CTES_PARENTMJORVSOFT);
            // isNull is true for a missing key as well as an explicit null, so both give a null
            // voltage, where optInt alone would give 0.
            mBatteryVoltage = jsonObject.isNull(JSON_CTES_BATTERY_VOLTAGE) ? null : jsonObject.optInt(JSON_CTES_BATTERY_VOLTAGE);
            // A missing power state defaults to 0, which is notCharging; any code with no matching
            // constant also becomes notCharging.
            powerState = PowerState.fromIntValue(jsonObject.optInt(JSON_CTES_POWER_STATE, 0));
            seenAt = jsonObject.optString(JSON_CTES_SEEN_AT);
            mWebSrv = jsonObject.getInt(JSON_CTES_WEBSRV);
            mWebURL = jsonObject.getString(JSON_CTES_WEBURL);
            mWebGID = jsonObject.getString(JSON_CTES_WEBGID);
            mWebSite = jsonObject.getString(JSON_CTES_WEBSITE);
            mBluetoothKey = jsonObject.getInt(JSON_CTES_BLUETOOTHKEY);
            mRssi = jsonObject.getInt(JSON_CTES_RSSI);
            locationLabel = jsonObject.getString(JSON_CTES_LOCATIONLABEL);
            latitude = jsonObject.optDouble(JSON_CTES_LATITUDE, Double.MAX_VALUE);
            longitude = jsonObject.optDouble(JSON_CTES_LONGITUDE, Double.MAX_VALUE);
            automaticWaterBudget = jsonObject.optBoolean(JSON_CTES_AUTOMATIC_WATER_BUDGET, false);
            justCreated = jsonObject.optBoolean(JSON_CTES_JUSTCREATED);
            wintered = jsonObject.optBoolean(JSON_CTES_WINTERING_STATE);
            // An explicit JSON null or a missing key gives null. A string matching no stringValue,
            // such as "ignore", also gives null.
            winteringType = !jsonObject.isNull(JSON_CTES_WINTERING_TYPE) ? WinteringType.fromStringValue(jsonObject.optString(JSON_CTES_WINTERING_TYPE)) : null;
            isFrostFreeEnabled = jsonObject.optBoolean(JSON_CTES_FROST_FREE_ENABLED);
            // No default is given, so a missing key reads as 0. No PowerSourceType has code 0, so
            // it becomes undefined.
            powerSourceType = PowerSourceType.fromIntValue(jsonObject.optInt(JSON_CTES_POWER_SOURCE_TYPE));
            waitingForStatusUpdate = jsonObject.optBoolean(JSON_CTES_WAITING_FOR_STATUS_UPDATE);
            isAgriculturalModuleGroupMasterValve = jsonObject.optBoolean(JSON_CTES_MASTER_VALVE, false);
            backwashDuration = jsonObject.optInt(JSON_CTES_BACKWASH_DURATION, 0);
            secondaryBatteryVoltage = jsonObject.optInt(JSON_CTES_SECONDARY_BATTERY_VOLTAGE, 0);
            // The default 255 is the code of undefined, so a missing key gives undefined directly.
            secondaryPowerSourceType = PowerSourceType.fromIntValue(jsonObject.optInt(JSON_CTES_SECONDARY_POWER_SOURCE_TYPE, 255));
            secondaryPowerState = PowerState.fromIntValue(jsonObject.optInt(JSON_CTES_SECONDARY_POWER_STATE, 0));
            electricityGeneration = jsonObject.optDouble(JSON_CTES_ELECTRICITY_GENERATION, 0);
            // The default -1 matches no LogLevel, so a missing key decodes to null, and jsonEncode
            // will then omit journalLevel.
            logLevel = LogLevel.fromIntValue(jsonObject.optInt(JSON_CTES_JOURNAL_LEVEL, -1));
        } catch (JSONException e) {
        }
    }

    /**
     * Keys used by jsonIJCEncode and jsonIJCDecode. batteryVoltage, powerState, rssi and
     * masterValve are the same strings as in the full set; name and securityKey differ.
     */
    public final static String JSON_CTES_WEB_NAME = "name";
    public final static String JSON_CTES_WEB_BATTERY_VOLTAGE = "batteryVoltage";
    public final static String JSON_CTES_WEB_POWER_STATE = "powerState";
    public final static String JSON_CTES_WEB_BLUETOOTHKEY = "securityKey";
    public final static String JSON_CTES_WEB_RSSI = "rssi";
    public final static String JSON_CTES_WEB_MASTER_VALVE = "masterValve";

    public void jsonIJCDecode(JSONObject jsonObject) {
        // Every read here uses opt methods or isNull, so nothing throws: missing keys give empty
        // strings, 0, false or the stated fallback. Fields with no key in this set, such as the
        // SSID, parent serial, Web fields and justCreated, keep their current values. The battery
        // voltage is read through JSON_CTES_BATTERY_VOLTAGE, the same string as the web constant.
        mName = jsonObject.optString(JSON_CTES_WEB_NAME);
        mBatteryVoltage = jsonObject.isNull(JSON_CTES_BATTERY_VOLTAGE) ? null : jsonObject.optInt(JSON_CTES_BATTERY_VOLTAGE);
        powerState = PowerState.fromIntValue(jsonObject.optInt(JSON_CTES_WEB_POWER_STATE, 0));
        mBluetoothKey = jsonObject.optInt(JSON_CTES_WEB_BLUETOOTHKEY);
        updatedAt = jsonObject.optString(JSON_CTES_UPDATED_AT);
        sentAt = jsonObject.optString(JSON_CTES_SENT_AT);
        seenAt = jsonObject.optString(JSON_CTES_SEEN_AT);
        programmingUpdatedAt = jsonObject.optString(JSON_CTES_PROGRAMMING_UPDATED_AT);
        programmingSentAt = jsonObject.optString(JSON_CTES_PROGRAMMING_SENT_AT);
        mRssi = jsonObject.optInt(JSON_CTES_RSSI);
        locationLabel = jsonObject.optString(JSON_CTES_LOCATIONLABEL);
        latitude = jsonObject.optDouble(JSON_CTES_LATITUDE, Double.MAX_VALUE);
        longitude = jsonObject.optDouble(JSON_CTES_LONGITUDE, Double.MAX_VALUE);
        automaticWaterBudget = jsonObject.optBoolean(JSON_CTES_AUTOMATIC_WATER_BUDGET, false);
        wintered = jsonObject.optBoolean(JSON_CTES_WINTERING_STATE, false);
        winteringType = !jsonObject.isNull(JSON_CTES_WINTERING_TYPE) ? WinteringType.fromStringValue(jsonObject.optString(JSON_CTES_WINTERING_TYPE)) : null;
        isFrostFreeEnabled = jsonObject.optBoolean(JSON_CTES_FROST_FREE_ENABLED, false);
        powerSourceType = PowerSourceType.fromIntValue(jsonObject.optInt(JSON_CTES_POWER_SOURCE_TYPE));
        waitingForStatusUpdate = jsonObject.optBoolean(JSON_CTES_WAITING_FOR_STATUS_UPDATE);
        isAgriculturalModuleGroupMasterValve = jsonObject.optBoolean(JSON_CTES_WEB_MASTER_VALVE, false);
        backwashDuration = jsonObject.optInt(JSON_CTES_BACKWASH_DURATION, 0);
        secondaryBatteryVoltage = jsonObject.optInt(JSON_CTES_SECONDARY_BATTERY_VOLTAGE, 0);
        secondaryPowerSourceType = PowerSourceType.fromIntValue(jsonObject.optInt(JSON_CTES_SECONDARY_POWER_SOURCE_TYPE, 255));
        secondaryPowerState = PowerState.fromIntValue(jsonObject.optInt(JSON_CTES_SECONDARY_POWER_STATE, 0));
        electricityGeneration = jsonObject.optDouble(JSON_CTES_ELECTRICITY_GENERATION, 0);
        logLevel = LogLevel.fromIntValue(jsonObject.optInt(JSON_CTES_JOURNAL_LEVEL, -1));
    }

    // Indice de niveau RSSI <0..4> à partir de la valeur directe
    public static int RssiRawToLevel(int rssiRaw)
    {
        // Counts the thresholds reached in order and stops at the first one missed. For example,
        // -85 passes -100 and -90 but fails -80, giving 2. -50 passes all four, giving 4, and -101
        // gives 0. A higher raw value never gives a lower level.
        int level = 0;
        for(int i = 0; i < RSSILEVELS.length; i++) {
            if(rssiRaw >= RSSILEVELS[i])
                level++;
            else
                break;
        }
        return level;
    }

    public boolean isNameDifferent(String newName) {
        // The comparison is case-sensitive, and a null newName counts as different.
        return !getName().equals(newName);
    }

    public PowerMode getPowerMode() {
        return powerMode;
    }

    public void setPowerMode(PowerMode powerMode) {
        this.powerMode = powerMode;
    }

    public PowerState getPowerState() {
        return powerState;
    }

    public void setPowerState(PowerState powerState) {
        this.powerState = powerState;
    }

    public PowerSourceType getSecondaryPowerSourceType() {
        return secondaryPowerSourceType;
    }

    public void setSecondaryPowerSourceType(PowerSourceType secondaryPowerSourceType) {
        this.secondaryPowerSourceType = secondaryPowerSourceType;
    }

    public PowerState getSecondaryPowerState() {
        return secondaryPowerState;
    }

    public void setSecondaryPowerState(PowerState secondaryPowerState) {
        this.secondaryPowerState = secondaryPowerState;
    }

    public enum PowerMode {

        /**
         * Codes 0 to 3, plus 255 for undefined; fromIntValue maps any other code to undefined.
         */
        undefined(255),solarPanel(0), intermittent(1), continuous(2), turbine(3);

        private int intValue;
        PowerMode(int intValue) {
            this.intValue = intValue;
        }

        public int getIntValue() {
            return intValue;
        }

        public String toString() {
            // Labels come from the string resources of the instance returned by App.getInstance,
            // so that instance must exist when this runs. undefined uses R.string.undefined.
            switch(this) {
                case solarPanel:
                    return App.getInstance().getResources().getString(R.string.solarPanel);
                case intermittent:
                    return App.getInstance().getResources().getString(R.string.intermittent);
                case continuous:
                    return App.getInstance().getResources().getString(R.string.continuous);
                case turbine:
                    return App.getInstance().getResources().getString(R.string.turbine);
                default:
                    return App.getInstance().getResources().getString(R.string.undefined);
            }
        }

        public int getAnimationResource() {
            // Only turbine has an animation; every other mode returns 0, meaning no resource.
            switch(this) {
                case turbine:
                    return R.raw.turbine_on;
                default:
                    return 0;
            }
        }

        public static PowerMode fromIntValue(int intValue) {
            for(PowerMode value : PowerMode.values()) {
                if(value.getIntValue() == intValue)
                    return value;
            }
            return undefined;
        }
    }

    public enum PowerSourceType {

        /**
         * Codes 1 to 12, plus 255 for undefined. Code 0 belongs to no constant, so fromIntValue(0)
         * gives undefined.
         */
        undefined(255), nineVolts(1), tripleA(2), alternativeCurrent24V(3), directCurrent12V(4), directCurrent24V(5), solarPanel(6), lithium7V2(7), lead4V2(8), lithium3V6(9), alternativeCurrent220V(10), lithiumSaft3V65(11), NiMH(12);

        private int intValue;
        PowerSourceType(int intValue) {
            this.intValue = intValue;
        }

        public int getIntValue() {
            return intValue;
        }

        public String toString() {
            // Fixed labels, except for undefined, which uses the localized R.string.undefined
            // resource and so needs the App instance.
            switch (this) {
                case nineVolts:
                    return "9V";
                case tripleA:
                    return "AAA";
                case alternativeCurrent24V:
                    return "AC 24V";
                case directCurrent12V:
                    return "DC 12V";
                case directCurrent24V:
                    return "DC 24V";
                case solarPanel:
                    return "solarPanel";
                case lithium7V2:
                    return "Lithium 7.2V";
                case lead4V2:
                    return "Lead 4.2V";
                case lithium3V6:
                    return "Lithium 3.6V";
                case alternativeCurrent220V:
                    return "AC 220V";
                case lithiumSaft3V65:
                    return "Lithium 3.6V";
                case NiMH:
                    return "NiMH";
                default:
                    return App.getInstance().getResources().getString(R.string.undefined);
            }
        }

        public static PowerSourceType fromIntValue(int intValue) {
            for(PowerSourceType value : PowerSourceType.values()) {
                if(value.getIntValue() == intValue)
                    return value;
            }
            return undefined;
        }

        public static ArrayList<PowerSourceType> getAvailableSourceTypes(int uniqueIdentifier) {
            // Returns a new list on each call. Identifier 0xB2 gives nineVolts then tripleA; any
            // other identifier gives an empty list.
            ArrayList<PowerSourceType> sourceTypes = new ArrayList<PowerSourceType>();
            switch (uniqueIdentifier) {
                case 0xB2:
                    sourceTypes.add(nineVolts);
                    sourceTypes.add(tripleA);
                    break;
            }
            return sourceTypes;
        }

        private int[] getBatteryLevelsThresholds() {
            // Five ascending thresholds per type, in whatever units the caller's voltage uses for
            // that type, built as a new array on each call. Types not listed return null, which
            // getBatteryLevel and batteryLevelToBatteryVoltage treat as having no thresholds.
            switch (this) {
                case nineVolts:
                    return new int[]{60, 65, 70, 75, 80};
                case tripleA:
                    return new int[]{43, 47, 51, 53, 55};
                case lead4V2:
                    return new int[]{400, 405, 415, 420, 425};
                case lithiumSaft3V65:
                    return new int[]{346, 359, 366, 379, 395};
                case NiMH:
                    return new int[]{3200, 3400, 3500, 3700, 3900};
                default:
                    return null;
            }
        }

        public int getBatteryLevel(int batteryVoltage) {
            // The level is the index of the first threshold the voltage is below, or 5 if none.
            // For tripleA, 50 is not below 43 or 47 but is below 51, giving 2, while 55 or more
            // gives 5. Types without thresholds always give 5.
            int[] batteryLevelsThresholds = getBatteryLevelsThresholds();
            if (batteryLevelsThresholds != null)
                for (int i = 0; i < batteryLevelsThresholds.length; i++) {
                    if (batteryVoltage < batteryLevelsThresholds[i])
                        return i;
                }
            return 5;
        }

        public int batteryLevelToBatteryVoltage(int level, boolean isBatteryVoltageAlertThresholdPassed) {
            // Once the alert threshold has been passed, tripleA and nineVolts return a fixed
            // voltage one below getBatteryVoltageAlertThreshold (39 under 40, 49 under 50),
            // whatever the level. Other types ignore the flag.
            if (isBatteryVoltageAlertThresholdPassed) {
                if (this == tripleA) {
                    return 39;
                }
                if (this == nineVolts) {
                    return 49;
                }
            }
            // Otherwise returns a voltage that getBatteryLevel maps back to the given level: one
            // below that level's threshold, or the highest threshold for level 5. For example,
            // tripleA at level 0 gives 42. Types without thresholds give 0.
            int[] batteryLevelsThresholds = getBatteryLevelsThresholds();
            if (batteryLevelsThresholds != null) {
                if (level >= batteryLevelsThresholds.length) {
                    return batteryLevelsThresholds[batteryLevelsThresholds.length - 1];
                }
                // Math.max clamps a negative level to 0, so level -3 gives the same voltage as
                // level 0.
                return batteryLevelsThresholds[Math.max(level, 0)] - 1;
            }
            return 0;
        }

        public int getBatteryVoltageAlertThreshold() {
            // Only tripleA (40) and nineVolts (50) have an alert threshold; -1 means none.
            if (this == tripleA) {
                return 40;
            }
            if (this == nineVolts) {
                return 50;
            }
            return -1;
        }
    }

    public enum PowerState {

        /**
         * Codes 0 to 2 come from the class constants; disconnected is 3 and undefined is 255.
         */
        undefined(255), notCharging(NOT_CHARGING), charging(CHARGING), charged(CHARGED), disconnected(3);

        private int intValue;
        PowerState(int intValue) {
            this.intValue = intValue;
        }

        public int getIntValue() {
            return intValue;
        }

        public static PowerState fromIntValue(int intValue) {
            for(PowerState value : PowerState.values()) {
                if(value.getIntValue() == intValue)
                    return value;
            }
            // Unlike the other lookups, an unknown code falls back to notCharging rather than
            // undefined; 255 still finds undefined in the loop.
            return notCharging;
        }
    }

    public enum WinteringType {

        /**
         * The ignore constant is stored as "ignored". fromStringValue matches these stored strings
         * exactly, case included.
         */
        full("full"), pH_redox("pH_redox"), ignore("ignored");

        String stringValue;
        WinteringType(String stringValue) {
            this.stringValue = stringValue;
        }

        public String getStringValue() {
            return stringValue;
        }

        public static WinteringType fromStringValue(String stringValue) {
            for(WinteringType value : WinteringType.values()) {
                if(value.getStringValue().equals(stringValue))
                    return value;
            }
            // Null for an unknown or null string, and the decoders keep that null as no wintering
            // type.
            return null;
        }
    }

    public enum LogLevel {

        /**
         * Codes rise from None (0) to Error (5), and the encoders write intValue directly.
         */
        None(0), Trace(1), Debug(2), Info(3), Warning(4), Error(5);

        public final int intValue;
        LogLevel(int intValue) {
            this.intValue = intValue;
        }

        public static LogLevel fromIntValue(int intValue) {
            for(LogLevel value : LogLevel.values()) {
                if(value.intValue == intValue)
                    return value;
            }
            // Null for any other code, including the -1 default used by both decoders.
            return null;
        }
    }
}
