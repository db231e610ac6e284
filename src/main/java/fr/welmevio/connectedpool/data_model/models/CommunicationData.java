/*
 * Holds one product's communication state and settings: which channels (Bluetooth, network, web
 * server) currently reach it, plus LoRa, modem, APN, cellular and IP/DNS configuration. The online
 * flag becomes true only through setOnline or copyFieldsTo, and is dropped by setOffLine or when a
 * setter clears the last remaining channel flag. Settings can be compared with
 * isConfigurationDifferent and copied to another instance with copyFieldsTo or
 * copyNetworkConfigurationTo, while only a small subset round-trips through JSON. Radio action
 * strings and the last radio communication stamp drive isCommunicating and
 * getDialogTimeIntervalInMin.
 */
package fr.welmevio.connectedpool.data_model.models;

import android.bluetooth.BluetoothDevice;

import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class CommunicationData {

	private static final String JSON_CTES_ISBYSRVWEB = "isbysrvweb";
	private static final String JSON_CTES_ISBYNET = "isbynet";
	private static final String JSON_CTES_WEB_ADDRESS = "macAddress";
	public static final String JSON_CTES_WEB_CELLULAR_SIGNAL_QUALITY = "cellularSignalQuality";
	private static final String JSON_CTES_IPADRESS = "ipadress";
	public static final String JSON_CTES_LASTVERSIONASKEDFORUPDATE = "lastVersionAskedForUpdate";
	public static final String JSON_CTES_LAST_RADIO_COMMUNICATION = "lastRadioCommunication";

	/**
	 * Ascending thresholds used by CSQRawToLevel; the loop there stops at the first threshold not
	 * reached, so the order must stay ascending for the level to count correctly.
	 */
	private static final int[] CSQLEVELS = new int[]{2,10,15,20} ;
	/**
	 * Pending radio action keywords checked by isCommunicating; setRadioActions replaces this list
	 * with the caller's own list object, so later addRadioAction calls also change that caller's
	 * list.
	 */
	private ArrayList<String> mRadioActions = new ArrayList<String>();

	public String getAddress() {
		return mAddress;
	}

	public void setAddress(String address) {
		this.mAddress = address;
	}

	private String mAddress = "";
	/**
	 * Online flag kept separately from the channel flags below: setting a channel flag to true
	 * never sets it, so callers must call setOnline themselves.
	 */
	private boolean mbIsOnline;
	private boolean mbByNet;
	private boolean mbByWebSrv;
	private boolean mbByBluetooth;
	private boolean mbByParent;
	/**
	 * Milliseconds value, since setStatusDate substitutes System.currentTimeMillis() for 0.
	 */
	private long mStatusDate;
	private String mLastVersionAskedForUpdate = "";
	private BluetoothDevice mBluetoothDevice;

	public BluetoothDevice getBluetoothDevice() {
		return mBluetoothDevice; 
	}

	public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
		mBluetoothDevice = bluetoothDevice;
		// Bluetooth reachability counts the parent device too, so clearing the own device with a
		// parent still set leaves the Bluetooth flag true.
		setByBluetooth(bluetoothDevice != null || getParentBluetoothDevice() != null);
	}

	private String bleUuid;
	public String getBleUuid() {
		return bleUuid;
	}

	public void setBleUuid(String bleUuid) {
		this.bleUuid = bleUuid;
	}

	public enum CommunicationMode {
		N, I, DFU, P
	};

	/**
	 * Only mode N lets the Bluetooth flag count toward isAccessible.
	 */
	public CommunicationMode communicationMode = CommunicationMode.N;	// Usual mode is BLE
	public boolean isAccessible() {
		// Network or web server access counts in any mode; for example Bluetooth alone in mode DFU
		// gives false, while Bluetooth plus network gives true.
		return (mbByBluetooth && communicationMode == CommunicationMode.N) || mbByNet || mbByWebSrv;
	}

	public boolean isOnline() {
		return mbIsOnline;
	}
	
	/**
	 * Clears every channel flag and the online flag, but leaves the parent flag and both Bluetooth
	 * device references untouched.
	 */
	public void setOffLine() {
		mbByNet = false;
		mbByWebSrv = false;
		mbByBluetooth = false;
		mbIsOnline = false;
	}

	public void setOnline() {
		mbIsOnline = true;
	}

	public boolean isByParent() {
		return mbByParent;
	}

	public void setByParent(boolean bByParent) {
		mbByParent = bByParent;
	}

	public boolean isByNet() {
		return mbByNet;
	}

	public void setByNet(boolean bByNet) {
		// Same rule as the other two channel setters: once network, web server and Bluetooth are
		// all false the online flag is forced false; turning a channel on does not restore it.
		mbByNet = bByNet;
		if (!mbByNet && !mbByWebSrv && !mbByBluetooth)
			mbIsOnline = false;
	}

	public boolean isByWebSrv() {
		return mbByWebSrv;
	}

	public void setByWebSrv(boolean bByWebSrv) {
		mbByWebSrv = bByWebSrv;
		if (!mbByNet && !mbByWebSrv && !mbByBluetooth)
			mbIsOnline = false;
	}

	public void setByBluetooth(boolean bByBluetooth) {
		mbByBluetooth = bByBluetooth;
		if (!mbByNet && !mbByWebSrv && !mbByBluetooth)
			mbIsOnline = false;
	}

	public boolean isByBluetooth() {
		return mbByBluetooth;
	}

	public String getLastVersionAskedForUpdate() {
		return mLastVersionAskedForUpdate;
	}

	public void setLastVersionAskedForUpdate(String sLastVersionAskedForUpdate) {
		mLastVersionAskedForUpdate = sLastVersionAskedForUpdate;
	}

	public long getStatusDate() {
		return mStatusDate;
	}

	/**
	 * 0 acts as "now", so a status date of exactly 0 can never be stored; copyFieldsTo therefore
	 * gives the target the current time when the source date is 0.
	 */
	public void setStatusDate(long statusDate) {
		if (statusDate == 0)
			mStatusDate = System.currentTimeMillis();
		else
			mStatusDate = statusDate;
	}

	private BluetoothDevice mParentBluetoothDevice;

	public BluetoothDevice getParentBluetoothDevice() {
		return mParentBluetoothDevice;
	}

	public void setParentBluetoothDevice(BluetoothDevice parentBluetoothDevice) {
		mParentBluetoothDevice = parentBluetoothDevice;
		// Mirror of setBluetoothDevice: the Bluetooth flag stays true while either device is
		// non-null.
		setByBluetooth(parentBluetoothDevice != null || getBluetoothDevice() != null);
	}

	private boolean mOngoingCommunication;

    /* LORA part */
    private String lastRadioCommunication = "";		// Last communication in bd engine format....
    private Boolean loraPairingMode = false;
    private Boolean loraScanningMode = false;
    private int loraScanningModeRemainingTime = 0;
    private int loraWakeUpDuration = 0;
    private int loraWakeUpInterval = 0;
    private boolean activeModem = false;
    /**
     * Sorted ascending by TreeSet, which isConfigurationDifferent relies on to compare two sets
     * position by position.
     */
    private TreeSet<Integer> wakeUpTimes = new TreeSet<Integer>();

    public Boolean getLoraPairingMode() {
        return loraPairingMode;
    }

    public void setLoraPairingMode(Boolean loraPairingMode) {
        this.loraPairingMode = loraPairingMode;
    }

    public Boolean getLoraScanningMode() {
        return loraScanningMode;
    }

    public void setLoraScanningMode(Boolean loraScanningMode) {
        this.loraScanningMode = loraScanningMode;
    }

    public int getLoraScanningModeRemainingTime() {
        return loraScanningModeRemainingTime;
    }

    public void setLoraScanningModeRemainingTime(int loraScanningModeRemainingTime) {
        this.loraScanningModeRemainingTime = loraScanningModeRemainingTime;
    }

    public int getLoraWakeUpDuration() {
        return loraWakeUpDuration;
    }

    public void setLoraWakeUpDuration(int loraWakeUpDuration) {
        this.loraWakeUpDuration = loraWakeUpDuration;
    }

    public int getLoraWakeUpInterval() {
        return loraWakeUpInterval;
    }

    public void setLoraWakeUpInterval(int loraWakeUpInterval) {
        this.loraWakeUpInterval = loraWakeUpInterval;
    }

    public boolean isActiveModem() {
        return activeModem;
    }

    public void setActiveModem(boolean activeModem) {
        this.activeModem = activeModem;
    }

    /**
     * Returns the live set, so changes made through it alter this object's configuration directly.
     */
    public TreeSet<Integer> getWakeUpTimes() {
        return wakeUpTimes;
    }

    public void setWakeUpTimes(TreeSet<Integer> wakeUpTimes) {
        this.wakeUpTimes = wakeUpTimes;
    }

    //APN part
    private boolean automaticAPN = false;
    private String apn = "";
    private String apnUsername = "";
    private String apnPassword = "";

    public boolean isAutomaticAPN() {
        return automaticAPN;
    }

    public void setAutomaticAPN(boolean automaticAPN) {
        this.automaticAPN = automaticAPN;
    }

    public String getApn() {
        return apn;
    }

    public void setApn(String apn) {
        this.apn = apn;
    }

    public String getApnUsername() {
        return apnUsername;
    }

    public void setApnUsername(String apnUsername) {
        this.apnUsername = apnUsername;
    }

    public String getApnPassword() {
        return apnPassword;
    }

    public void setApnPassword(String apnPassword) {
        this.apnPassword = apnPassword;
    }

    //Phone Number
    private String phoneNumber = "";

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    // Compares the LORA, modem, APN and wake up times settings
    public boolean isConfigurationDifferent(CommunicationData otherComData) {
        if (otherComData.getLoraPairingMode() == getLoraPairingMode()
                && otherComData.getLoraWakeUpDuration() == getLoraWakeUpDuration()
                && otherComData.getLoraWakeUpInterval() == getLoraWakeUpInterval()
                && otherComData.isActiveModem() == isActiveModem()
                && otherComData.isAutomaticAPN() == isAutomaticAPN()
                && otherComData.getApn().equals(getApn())
                && otherComData.getApnUsername().equals(getApnUsername())
                && otherComData.getApnPassword().equals(getApnPassword())) {
            // Both sets are copied into lists in ascending order, so equal sets give equal lists;
            // for example {10,20} against {10,30} first differs at index 1 and returns true, while
            // {10,20} against {10} returns true on size alone.
            ArrayList<Integer> times = new ArrayList<Integer>(getWakeUpTimes());
            ArrayList<Integer> otherTimes = new ArrayList<Integer>(otherComData.getWakeUpTimes());
            if (times.size() != otherTimes.size())
                return true;
            for (int i = 0; i < times.size(); i++)
                if (!times.get(i).equals(otherTimes.get(i)))
                    return true;
            return false;
        }
        return true;
    }

    public enum NetworkType {
        /**
         * Each constant carries an integer code read by fromIntValue; code 1 has no constant.
         */
        Unknown (-1),
        GSM		(0),
        ULTRAN 	(2),
        EDGE 	(3),
        HSDPA 	(4),
        ;
        int intvalue = 0;

        NetworkType(int i) {
            this.intvalue = i;
        }

        @Override
        public String toString() {
            switch (this) {
                case GSM: return "GSM";
                case ULTRAN: return "UTRAN (3G)";
                case EDGE: return "GSM w/ EGPRS (Edge)";
                case HSDPA: return "UTRAN w/ HSDPA (3G+)";
                default: return "Unknown";
            }
        }

        /**
         * Linear search over the codes; any unmatched value, such as 1 or 7, yields Unknown.
         */
        public static NetworkType fromIntValue (int value) {
            for (NetworkType e : values())
                if (e.intvalue == value)
                    return e;
            return Unknown;
        }
    };

    public enum WifiState {
        unknown (-1),
        connectionAttempt (0),
        connectionSuccessful (1),
        invalidPassphrase (2),
        invalidSSID (3),
        timeout (4),
        connectionFail (5),
        ;
        int intvalue = 0;

        WifiState(int i) {
            this.intvalue = i;
        }

        /**
         * Unlike NetworkType, an unmatched value such as 9 falls back to connectionAttempt, not
         * unknown; only -1 maps to unknown.
         */
        public static WifiState fromIntValue (int value) {
            for (WifiState e : values())
                if (e.intvalue == value)
                    return e;
            return connectionAttempt;
        }
    };

    // APN telephony
    private int mccmnc = -1;
    /**
     * Raw value fed to CSQRawToLevel and written to JSON by jsonIJCEncode; jsonIJCDecode resets it
     * to 0 when the key is absent.
     */
    private int cellularSignalQuality = 0;

    public int getMCCMNC() {
        return mccmnc;
    }

    public void setMCCMNC(int mccmnc) {
        this.mccmnc = mccmnc;
    }

    public int getCellularSignalQuality() {
        return cellularSignalQuality;
    }

    public void setCellularSignalQuality(int cellularSignalQuality) {
        this.cellularSignalQuality = cellularSignalQuality;
    }

    // Level is the number of CSQLEVELS thresholds reached by the raw value
    public static int CSQRawToLevel (int csq) {
        int i = 0;
        while( i < CSQLEVELS.length && csq >= CSQLEVELS[i]) i++;
        return i;
    }

    private NetworkType networkType = NetworkType.Unknown;
    public NetworkType getNetworkType() {
        return networkType;
    }

    public void setNetworkType(NetworkType networkType) {
        this.networkType = networkType;
    }

    /**
     * Set by jsonIJCDecode when either pending-send object is present in the decoded JSON.
     */
    private boolean isWaitingForSynchronisation = false;

	// Ethernet & Wifi
	private boolean isIpAutomatic = true;
	private String ipAddress = "";
	private String subnetMask = "";
	private String routerIpAddress = ""; // Gateway
	private boolean isDNSAutomatic = true;
	private String dnsServer1 = ""; // Primary DNS server
	private String dnsServer2 = ""; // Secondary DNS server
	/**
	 * Not copied by either copy method, so a target keeps its own Wi-Fi state.
	 */
	private WifiState wifiStatus = WifiState.unknown;

	public boolean isIpAutomatic() {
		return isIpAutomatic;
	}

	public void setIpAutomatic(boolean automatic) {
		this.isIpAutomatic = automatic;
	}

	public String getIPAddress() {		// Ethernet & Wifi
		return ipAddress;
	}

	public void setIPAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getSubnetMask() {
		return subnetMask;
	}

	public void setSubnetMask(String subnetMask) {
		this.subnetMask = subnetMask;
	}

	public String getRouterIpAddress() {
		return routerIpAddress;
	}

	public void setRouterIpAddress(String routerIpAddress) {
		this.routerIpAddress = routerIpAddress;
	}

	public boolean isDNSAutomatic() {
		return isDNSAutomatic;
	}

	public void setDNSAutomatic(boolean DNSAutomatic) {
		this.isDNSAutomatic = DNSAutomatic;
	}

	public String getDnsServer1() {
		return dnsServer1;
	}

	public void setDnsServer1(String dnsServer1) {
		this.dnsServer1 = dnsServer1;
	}

	public String getDnsServer2() {
		return dnsServer2;
	}

	public void setDnsServer2(String dnsServer2) {
		this.dnsServer2 = dnsServer2;
	}

	public WifiState getWifiStatus() {
		return wifiStatus;
	}

	public void setWifiStatus(WifiState wifiStatus) {
		this.wifiStatus = wifiStatus;
	}

	/**
	 * Copies only the seven IP and DNS fields; channel flags, Wi-Fi state and every other setting
	 * of the target stay as they were.
	 */
	public void copyNetworkConfigurationTo(CommunicationData toComData) {
		toComData.setIpAutomatic(this.isIpAutomatic); // Copy also dhcp setting
		toComData.setIPAddress(this.ipAddress);
		toComData.setSubnetMask(this.subnetMask);
		toComData.setRouterIpAddress(this.routerIpAddress);
		toComData.setDNSAutomatic(this.isDNSAutomatic);
		toComData.setDnsServer1(this.dnsServer1);
		toComData.setDnsServer2(this.dnsServer2);
	}

    public void copyFieldsTo(CommunicationData toComData){
		toComData.setAddress(new String(this.mAddress));
    	// The two Bluetooth setters run first and each recomputes the target's Bluetooth flag from
    	// both device references; after the second one the flag matches the source's devices.
    	toComData.setBluetoothDevice(mBluetoothDevice);
    	toComData.setParentBluetoothDevice(mParentBluetoothDevice);
    	// These setters may force the target offline when all its channel flags end up false,
    	// which is why the online flag is assigned directly afterwards, overriding that side
    	// effect with the source's value.
    	toComData.setByNet(mbByNet);
    	toComData.setByWebSrv(mbByWebSrv);
    	toComData.mbIsOnline = mbIsOnline;
    	toComData.setLastVersionAskedForUpdate(mLastVersionAskedForUpdate);
    	// Goes through setStatusDate, so a source date of 0 becomes the current time in the
    	// target.
    	toComData.setStatusDate(mStatusDate);
    	toComData.setLoraPairingMode(loraPairingMode);
        toComData.setLoraWakeUpDuration(loraWakeUpDuration);
        toComData.setLoraWakeUpInterval(loraWakeUpInterval);
        toComData.setActiveModem(activeModem);
        // The set is cloned so later changes to either object's wake-up times do not affect the
        // other; the Integer elements themselves are immutable.
        toComData.setWakeUpTimes((TreeSet<Integer>) getWakeUpTimes().clone());

        toComData.setAutomaticAPN(automaticAPN);
        toComData.setApn(apn);
        toComData.setApnUsername(apnUsername);
        toComData.setApnPassword(apnPassword);

        toComData.setPhoneNumber(phoneNumber);

        toComData.setMCCMNC(mccmnc);
        toComData.setCellularSignalQuality(cellularSignalQuality);
		toComData.setNetworkType(networkType);

        // Not copied here: parent flag, communication mode, BLE UUID, Wi-Fi state, radio actions,
        // last radio communication and the synchronisation flag.
        toComData.setLoraScanningMode(loraScanningMode);
        toComData.setLoraScanningModeRemainingTime(loraScanningModeRemainingTime);

		toComData.setIpAutomatic(isIpAutomatic);
		toComData.setIPAddress(ipAddress);
		toComData.setSubnetMask(subnetMask);
		toComData.setRouterIpAddress(routerIpAddress);
		toComData.setDNSAutomatic(isDNSAutomatic);
		toComData.setDnsServer1(dnsServer1);
		toComData.setDnsServer2(dnsServer2);
    }
	
	/**
	 * Writes the last requested version and mAddress, the latter under the "ipadress" key rather
	 * than the address key; a JSONException is swallowed, leaving whatever was already put.
	 */
	public void jsonEncode(JSONObject elem) {
		try {
			elem.put(CommunicationData.JSON_CTES_LASTVERSIONASKEDFORUPDATE, mLastVersionAskedForUpdate);
			elem.put(CommunicationData.JSON_CTES_IPADRESS, mAddress);
		} catch (JSONException e) {
		}
	}

	public void jsonIJCEncode(JSONObject elem) {
		try {
			// Only the raw cellular quality is written; decoding reads more keys than this method
			// writes.
			elem.put(CommunicationData.JSON_CTES_WEB_CELLULAR_SIGNAL_QUALITY, cellularSignalQuality);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void jsonDecode(JSONObject elem) {
		try {
			// getString throws when a key is missing, so a missing version key leaves both fields
			// unchanged, while a present version with a missing address updates only the version
			// before the exception is swallowed.
			mLastVersionAskedForUpdate = elem.getString(CommunicationData.JSON_CTES_LASTVERSIONASKEDFORUPDATE);
			mAddress = elem.getString(CommunicationData.JSON_CTES_IPADRESS);
		} catch (JSONException e) {
		}
	}

	public void jsonIJCDecode(JSONObject elem) {
		// Uses opt lookups so missing keys reset fields to defaults (0 and empty string) instead
		// of throwing.
		cellularSignalQuality = elem.optInt(JSON_CTES_WEB_CELLULAR_SIGNAL_QUALITY, 0);
		lastRadioCommunication = elem.optString(JSON_CTES_LAST_RADIO_COMMUNICATION, "");
		// True when either nested object is present, regardless of its contents.
		isWaitingForSynchronisation = elem.optJSONObject("statusToSend") != null || elem.optJSONObject("manualCommandToSend") != null;
	}
	
	public void setRadioActions(ArrayList<String> addresses) {
		mRadioActions = addresses;
	}

	public ArrayList<String> getRadioActions() {
		return mRadioActions;
	}

	public void addRadioAction(String action) {
		mRadioActions.add(action);
	}

	public static boolean isCommunicating(Product product) {
		// Watering products ignore "stat"; for example actions ["stat"] give false for a watering
		// product and true for any other product, while "pgm", "sstat", "cmd" or "cfg" give true
		// for both.
		if (product.isWateringProduct())
			return (   product.communicationData.getRadioActions().contains("pgm") 
					 || product.communicationData.getRadioActions().contains("sstat")
					 || product.communicationData.getRadioActions().contains("cmd")
					 || product.communicationData.getRadioActions().contains("cfg"));
		else
			return (   product.communicationData.getRadioActions().contains("pgm") 
					|| product.communicationData.getRadioActions().contains("sstat")
					|| product.communicationData.getRadioActions().contains("stat")
					|| product.communicationData.getRadioActions().contains("cmd")
					|| product.communicationData.getRadioActions().contains("cfg"));
	}

	public void setIsWaitingForSynchronisation(boolean isWaitingForSynchronisation) {
		this.isWaitingForSynchronisation = isWaitingForSynchronisation;
	}

	public boolean isWaitingForSynchronisation() {
		return isWaitingForSynchronisation;
	}

	public String getLastRadioCommunication() {
		return lastRadioCommunication;
	}

	public void setLastRadioCommunication(String lastRadioCommunication) {
		this.lastRadioCommunication = lastRadioCommunication;
	}

	/**
	 * Minutes elapsed since the last radio communication, using whatever millisecond value
	 * WFBLUtils.getDateMillis returns for the stored string.
	 */
	public long getDialogTimeIntervalInMin() {
		Calendar calendar = new GregorianCalendar();
		long longDateMillis = WFBLUtils.getDateMillis(getLastRadioCommunication());
		long nowMillis = calendar.getTimeInMillis();
		// A stamp later than the current time is reported as 0 instead of a negative interval.
		if (nowMillis < longDateMillis)
			return 0;
		// Integer division truncates, so 150000 ms elapsed gives 2 minutes.
		return (nowMillis - longDateMillis) / 60000;
	}
}
