/*
 * Keeps the app's local copy of customers, sites, devices, connected pools and connected gardens,
 * both as in-memory lists and as JSON text files in the app's private files directory. Those file
 * names begin with a prefix such as Customer, Site, Device, Current, Backups or ConnectedPool. A
 * single shared instance loads the lists from those files when first created. Most add, update and
 * remove methods then change a list and write or delete the matching file in the same call. The
 * nearby Bluetooth and ignore lists live only in memory and lose entries through timed messages on
 * the main thread, while scan results are announced to the rest of the app through EventBus. Long
 * switch and if chains map a numeric manufacturer type to the matching Product subclass for new
 * products, demo products, products read back from files and products received from the platform,
 * and presets come from a writable file when present or else from a bundled raw resource.
 */
package fr.welmevio.connectedpool.data_model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.WiFiEvent;
import fr.welmevio.connectedpool.data_model.models.Agency;
import fr.welmevio.connectedpool.data_model.models.ConnectedGarden;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.Site;
import fr.welmevio.connectedpool.data_model.models.User;
import fr.welmevio.connectedpool.data_model.products.BLAG;
import fr.welmevio.connectedpool.data_model.products.BLIP;
import fr.welmevio.connectedpool.data_model.products.BLIS;
import fr.welmevio.connectedpool.data_model.products.BLNR;
import fr.welmevio.connectedpool.data_model.products.BLOL;
import fr.welmevio.connectedpool.data_model.products.BLPC;
import fr.welmevio.connectedpool.data_model.products.IPX;
import fr.welmevio.connectedpool.data_model.products.JORO;
import fr.welmevio.connectedpool.data_model.products.LRAG_EU;
import fr.welmevio.connectedpool.data_model.products.LRAG_US;
import fr.welmevio.connectedpool.data_model.products.LRBSTCOMPACT_EU;
import fr.welmevio.connectedpool.data_model.products.LRCAN_EU;
import fr.welmevio.connectedpool.data_model.products.LRCAN_US;
import fr.welmevio.connectedpool.data_model.products.LRFL_EU;
import fr.welmevio.connectedpool.data_model.products.LRFL_US;
import fr.welmevio.connectedpool.data_model.products.LRIP_EU;
import fr.welmevio.connectedpool.data_model.products.LRIP_FL_EU;
import fr.welmevio.connectedpool.data_model.products.LRIP_FL_US;
import fr.welmevio.connectedpool.data_model.products.LRIP_US;
import fr.welmevio.connectedpool.data_model.products.LRIP_WAN;
import fr.welmevio.connectedpool.data_model.products.LRIS_EU;
import fr.welmevio.connectedpool.data_model.products.LRIS_US;
import fr.welmevio.connectedpool.data_model.products.LRLIGHT_EU;
import fr.welmevio.connectedpool.data_model.products.LRLIGHT_US;
import fr.welmevio.connectedpool.data_model.products.LRMAS_EU;
import fr.welmevio.connectedpool.data_model.products.LRMB_10_EU;
import fr.welmevio.connectedpool.data_model.products.LRMB_10_US;
import fr.welmevio.connectedpool.data_model.products.LRMB_30_EU;
import fr.welmevio.connectedpool.data_model.products.LRMB_30_US;
import fr.welmevio.connectedpool.data_model.products.LRMB_EU;
import fr.welmevio.connectedpool.data_model.products.LRMB_US;
import fr.welmevio.connectedpool.data_model.products.LRMPC_EU;
import fr.welmevio.connectedpool.data_model.products.LRMS_EU;
import fr.welmevio.connectedpool.data_model.products.LRMS_RS485DIN_EU;
import fr.welmevio.connectedpool.data_model.products.LRMS_RS485DIN_US;
import fr.welmevio.connectedpool.data_model.products.LRMS_RS485_EU;
import fr.welmevio.connectedpool.data_model.products.LRMS_RS485_US;
import fr.welmevio.connectedpool.data_model.products.LRMS_US;
import fr.welmevio.connectedpool.data_model.products.LRNIV_DIN;
import fr.welmevio.connectedpool.data_model.products.LRNIV_DIN_US;
import fr.welmevio.connectedpool.data_model.products.LRNIV_EU;
import fr.welmevio.connectedpool.data_model.products.LRNIV_US;
import fr.welmevio.connectedpool.data_model.products.LROL_EU;
import fr.welmevio.connectedpool.data_model.products.LROL_US;
import fr.welmevio.connectedpool.data_model.products.LRPB_LT_EU;
import fr.welmevio.connectedpool.data_model.products.LRPB_VS_EU;
import fr.welmevio.connectedpool.data_model.products.LRPC_EU;
import fr.welmevio.connectedpool.data_model.products.LRPC_VS2_EU;
import fr.welmevio.connectedpool.data_model.products.LRPC_VS_EU;
import fr.welmevio.connectedpool.data_model.products.LRPG2_EU;
import fr.welmevio.connectedpool.data_model.products.LRPG_EU;
import fr.welmevio.connectedpool.data_model.products.LRPH;
import fr.welmevio.connectedpool.data_model.products.LRPR_EU;
import fr.welmevio.connectedpool.data_model.products.LRPR_US;
import fr.welmevio.connectedpool.data_model.products.LRPS_WAN;
import fr.welmevio.connectedpool.data_model.products.LR_BST_25_EU;
import fr.welmevio.connectedpool.data_model.products.LR_BST_25_US;
import fr.welmevio.connectedpool.data_model.products.LR_BST_4G_EU;
import fr.welmevio.connectedpool.data_model.products.LR_BST_4G_US;
import fr.welmevio.connectedpool.data_model.products.LR_BST_AUTONOMOUS_EU;
import fr.welmevio.connectedpool.data_model.products.LR_BST_AUTONOMOUS_US;
import fr.welmevio.connectedpool.data_model.products.LR_BST_REACT_4G_AU;
import fr.welmevio.connectedpool.data_model.products.LR_BST_REACT_4G_EU;
import fr.welmevio.connectedpool.data_model.products.LR_BST_REACT_4G_US;
import fr.welmevio.connectedpool.data_model.products.LR_BST_REACT_EU;
import fr.welmevio.connectedpool.data_model.products.LR_BST_REACT_US;
import fr.welmevio.connectedpool.data_model.products.LR_POOL_EXTENDER;
import fr.welmevio.connectedpool.data_model.products.LR_POOL_EXTENDER_US;
import fr.welmevio.connectedpool.data_model.products.NXAIR_EU;
import fr.welmevio.connectedpool.data_model.products.NXAIR_US;
import fr.welmevio.connectedpool.data_model.products.NXDOOR_EU;
import fr.welmevio.connectedpool.data_model.products.NXDOOR_US;
import fr.welmevio.connectedpool.data_model.products.NXELEV_EU;
import fr.welmevio.connectedpool.data_model.products.NXELEV_US;
import fr.welmevio.connectedpool.data_model.products.NXFAN_EU;
import fr.welmevio.connectedpool.data_model.products.NXFAN_US;
import fr.welmevio.connectedpool.data_model.products.NXIN_EU;
import fr.welmevio.connectedpool.data_model.products.NXIN_US;
import fr.welmevio.connectedpool.data_model.products.NXLEAK_EU;
import fr.welmevio.connectedpool.data_model.products.NXLEAK_US;
import fr.welmevio.connectedpool.data_model.products.NXLIFTPUMP_EU;
import fr.welmevio.connectedpool.data_model.products.NXLIFTPUMP_US;
import fr.welmevio.connectedpool.data_model.products.NXMOIST_EU;
import fr.welmevio.connectedpool.data_model.products.NXMOIST_US;
import fr.welmevio.connectedpool.data_model.products.NXMOIST_WAN;
import fr.welmevio.connectedpool.data_model.products.NXOUT_EU;
import fr.welmevio.connectedpool.data_model.products.NXOUT_US;
import fr.welmevio.connectedpool.data_model.products.NXPOW_EU;
import fr.welmevio.connectedpool.data_model.products.NXPOW_US;
import fr.welmevio.connectedpool.data_model.products.NXPULSE_EU;
import fr.welmevio.connectedpool.data_model.products.NXPULSE_US;
import fr.welmevio.connectedpool.data_model.products.NXSKY_EU;
import fr.welmevio.connectedpool.data_model.products.NXSKY_US;
import fr.welmevio.connectedpool.data_model.products.NXVIB_EU;
import fr.welmevio.connectedpool.data_model.products.NXVIB_US;
import fr.welmevio.connectedpool.data_model.products.Product;
import fr.welmevio.connectedpool.data_model.products.SMART_IS;
import fr.welmevio.connectedpool.data_model.products.TAGGY;
import fr.welmevio.connectedpool.data_model.products.WFIP_EU;
import fr.welmevio.connectedpool.data_model.products.WFIP_US;
import fr.welmevio.connectedpool.data_model.products.WFIS;
import fr.welmevio.connectedpool.data_model.products.WFMB_EU;
import fr.welmevio.connectedpool.data_model.products.WFMB_US;
import fr.welmevio.connectedpool.data_model.products.WFOL;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is normally reached through getInstance, and its lists are handed out live, so code
 * holding a list sees later additions and removals made here. Most methods lock the list object
 * they read or change, and the timed Bluetooth removals run on the main thread through the
 * handlers declared below.
 */
public class DataManager {
    /**
     * Fixed names of single-document files in the app's private files directory; the preset,
     * agency, data usage and power alert readers and writers open them by these names, and each
     * writer replaces the whole file with new JSON text.
     */
    private static String AGENCIES_FILENAME = "agencies.txt";
    private static String BLACKLIST_FILENAME = "blacklist.txt";
    private static String DATA_USAGE_CONDITION_FILENAME = "dataUsageCondition.txt";
    private static String DEVICE_VERSION_FILENAME = "devices_version.json";
    private static String FILE_LETTER_START_V4 = "J";
    private static String KNOWN_IP_FILENAME = "snssidip.txt";
    private static String KNOWN_SITE_FILENAME = "sitegid.txt";
    private static String MCCMNC_FILENAME = "mccmnc.txt";
    private static String POWER_HUNGRY_ALERT_FILENAME = "powerHungryAlert.txt";
    private static String SENSORS_CONFIGURATION_PRESETS_FILENAME = "sensors_configuration_presets.txt";
    private static String TEMPERATURE_SCHEDULE_PRESETS_FILENAME = "temperature_schedule_presets.txt";
    private static String VARIABLE_SPEED_PUMP_PRESETS_FILENAME = "variable_speed_pump_presets.txt";

    // Customers in plateform
	private ArrayList<User> customerList;
    /**
     * Filled with the customer id by saveCustomer and dropCustomer, so id 42 is stored as
     * Customer_42.txt; initCustomerFromFiles loads every file whose name starts with Customer, so
     * this format and that prefix have to stay in step.
     */
    private String customerFileNameFormat = "Customer_%s.txt";
    // Sites in plateform
	private ArrayList<Site> siteList;
    /**
     * Same scheme for sites: id 7 gives Site_7.txt, and initSiteFromFiles loads every file whose
     * name starts with Site.
     */
    private String siteFileNameFormat = "Site_%s.txt";
	// Devices (with all modules data)
	private ArrayList<Product> devicesList;
	// Devices in cache (with all modules data)
	private ArrayList<Product> devicesCacheList;
    // Devices nearby (only with manufacturer data)
	private ArrayList<Product> nearbyBluetoothDevices;
    // Devices to ignore !
    private ArrayList<Product> devicesToIgnore;
    /**
     * Main-looper handler for the delayed removals of nearby Bluetooth devices; each message is
     * posted with the listed Product as its token, so cancelBluetoothDeviceRemovalHandler can
     * withdraw only that device's pending removal.
     */
    public Handler nearbyBluetoothDevicesHandler;
    /**
     * Main-looper handler for the 30 second expiry of ignore-list entries, also posted with the
     * listed Product as token.
     */
    public Handler devicesToIgnoreHandler;
    //Devices nearby (only with manufacturer data)
    private ArrayList<Product> nearbyWiFiDevices;
    public Handler nearbyWiFiDevicesHandler;
    /**
     * Held as given by setUsersModuleRequests and returned as is by the getter; this class never
     * reads its content.
     */
    private JSONObject usersModuleRequests;
    /**
     * Connected pools loaded from ConnectedPool files at start; addConnectedPoolToList replaces
     * entries one for one by remote identifier and writes their file.
     */
    private ArrayList<ConnectedPool> connectedpoolsList;
    /**
     * Connected gardens loaded from ConnectedGarden files at start; addConnectedGardenToList
     * changes only this list, and files are written only through saveConnectedGarden.
     */
    private ArrayList<ConnectedGarden> connectedgardensList;

    /**
     * Created lazily by getInstance and then kept for the life of the process.
     */
    private static DataManager instance = null;

    /**
     * synchronized makes concurrent first calls build only one instance; that first call runs the
     * constructor, which reads and parses every stored file on the calling thread.
     */
    public static synchronized DataManager getInstance() {
        if(instance == null) {
            instance = new DataManager();
        }
        return instance;
    }

    /**
     * Loads everything from files in a fixed order: customers, sites, saved devices (sorted),
     * current device copies, then pools and gardens. The load helpers delete files that cannot be
     * parsed, so a start after a corrupted write loses those records instead of failing.
     */
    public DataManager() {
        // Initializing products list from file.
        // List are ordered by serial number
        customerList = initCustomerFromFiles();
        // Each loader walks the whole file list again and keeps only its own prefix, so start-up
        // reads the directory listing once per kind of record.
        siteList = initSiteFromFiles();
        devicesList = getAllProductsInOrder();
        devicesCacheList = getAllProductsCache();

        // Every device restored from disk is set offline, whatever its file held, before any scan
        // result arrives.
        for (Product device: devicesList) {
            device.communicationData.setOffLine();
        }
        // Initializing nearby devices list
        nearbyBluetoothDevices = new ArrayList<>();
        nearbyWiFiDevices = new ArrayList<>();
        devicesToIgnore = new ArrayList<>();
        // All three handlers use the main looper, so the removal Runnables run on the UI thread
        // and the EventBus posts they make come from that thread.
        nearbyBluetoothDevicesHandler = new Handler(Looper.getMainLooper());
        nearbyWiFiDevicesHandler = new Handler(Looper.getMainLooper());
        devicesToIgnoreHandler = new Handler(Looper.getMainLooper());
        // Initializing connected pools list from file.
        connectedpoolsList = getAllConnectedPools();
        connectedgardensList = getAllConnectedGardens();
    }

    /**
     * Brings the in-memory device and cache lists down to what is still on disk: it rereads the
     * Device and Current files and removes any listed product whose serial number no file holds.
     * It never adds products found only in files, and products that stay keep their existing
     * object, so references held elsewhere remain valid. Example: memory holds A, B and C while
     * the files hold A and C, so B is removed.
     */
    public void updateDevicesLists() {
        synchronized (devicesList) {
            // Rereading also deletes any Device file that no longer parses, so such a product
            // vanishes from the list here as well.
            ArrayList<Product> devicesListInFiles = getAllProductsInOrder();
            ArrayList<Product> devicesListToRemove = new ArrayList<>();

            for (Product firstDevice: devicesList) {
                boolean shouldBeRemoved = true;
                for (Product secondDevice: devicesListInFiles) {
                    // Matching is by serial number only; the inner loop keeps scanning after a
                    // match, so the cost is list size times file count.
                    if (secondDevice.manufacturerData.getSN().equals(firstDevice.manufacturerData.getSN())) {
                        shouldBeRemoved = false;
                    }
                }
                if (shouldBeRemoved) {
                    devicesListToRemove.add(firstDevice);
                }
            }

            // Removals are collected first and applied after the loop, because removing from
            // devicesList while the for-each walks it would throw ConcurrentModificationException.
            devicesList.removeAll(devicesListToRemove);
        }


        // Same reconciliation for the cache list against the Current files, under the cache list's
        // own lock, taken only after the devices lock was released.
        synchronized (devicesCacheList) {
            ArrayList<Product> devicesListInFiles = getAllProductsCache();
            ArrayList<Product> devicesListToRemove = new ArrayList<>();

            for (Product firstDevice: devicesCacheList) {
                boolean shouldBeRemoved = true;
                for (Product secondDevice: devicesListInFiles) {
                    if (secondDevice.manufacturerData.getSN().equals(firstDevice.manufacturerData.getSN())) {
                        shouldBeRemoved = false;
                    }
                }
                if (shouldBeRemoved) {
                    devicesListToRemove.add(firstDevice);
                }
            }

            devicesCacheList.removeAll(devicesListToRemove);
        }

    }

    /**
     * Empties every in-memory list but deletes no file; clearDatas deletes device files before
     * calling this, and a new DataManager built afterwards would read whatever files remain.
     */
    public void clearAllLists() {
        customerList.clear();
        siteList.clear();
        devicesList.clear();
        devicesCacheList.clear();
        connectedpoolsList.clear();
        connectedgardensList.clear();
        nearbyBluetoothDevices.clear();
        nearbyWiFiDevices.clear();
        devicesToIgnore.clear();
    }

    /**
     * Returns the live list, not a copy; edits made through it are not written to any Customer
     * file.
     */
    public ArrayList<User> getCustomerList() {
        return customerList;
    }

    /**
     * Live list as well; only the site methods below write or delete Site files.
     */
    public ArrayList<Site> getSiteList() {
        return siteList;
    }

    /**
     * All devices, sorted by Serial Number
     * @return devices list
     */
	public ArrayList<Product> getDevicesList() {
        // Sorts the shared list in place on every call, in descending case-insensitive serial
        // number order (see sortListBySerialNumber), so ZX1 comes before AB9. The lock is released
        // before returning, so a caller iterating the result does so without it.
        synchronized (devicesList) {
            sortListBySerialNumber(devicesList);
        }
		return devicesList;
	}

    /**
     * The lock covers only the read of the field; the caller receives the live list that scans
     * keep changing, and the methods here synchronize on that same list whenever they walk or
     * change it.
     */
    public ArrayList<Product> getNearbyBluetoothDevicesList() {
        synchronized (nearbyBluetoothDevices) {
            return nearbyBluetoothDevices;
        }
    }

    /**
     * Live ignore list, from which a timed message removes each entry 30 seconds after it was
     * added.
     */
    public ArrayList<Product> getDevicesToIgnoreList() {
        synchronized (devicesToIgnore) {
            return devicesToIgnore;
        }
    }

    /**
     * Live nearby Wi-Fi list; entries are added by addProductToWiFiNearbyDevicesList and leave
     * only through removeProductFromDevicesLists or clearAllLists.
     */
    public ArrayList<Product> getNearbyWiFiDevicesList() {
        synchronized (nearbyWiFiDevices) {
            return nearbyWiFiDevices;
        }
    }

    /**
     * Looks the device up in two passes: first by exact serial number, then by Bluetooth address
     * with colons removed on both sides, so AA:BB:CC:DD:EE:FF matches AABBCCDDEEFF. An empty
     * serial number skips the first pass and an empty address skips the second; with both empty
     * the result is null. The first match in list order wins.
     */
    public Product getNearbyBluetoothDevice(Product device) {
        if (!device.manufacturerData.getSN().isEmpty()) {
            synchronized (nearbyBluetoothDevices) {
                for (Product nearbyDevice: nearbyBluetoothDevices) {
                    if (nearbyDevice.manufacturerData.getSN().equals(device.manufacturerData.getSN())) {
                        return nearbyDevice;
                    }
                }
            }
        }
        // The address pass runs only when the serial pass found nothing, which covers entries
        // whose serial number is empty or differs.
        if (!device.manufacturerData.getBleAddress().isEmpty()) {
            synchronized (nearbyBluetoothDevices) {
                for (Product nearbyDevice: nearbyBluetoothDevices) {
                    if (nearbyDevice.manufacturerData.getBleAddress().replace(":", "").equals(device.manufacturerData.getBleAddress().replace(":", ""))) {
                        return nearbyDevice;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same two-pass match as getNearbyBluetoothDevice, applied to the ignore list: serial number
     * first, then colon-free Bluetooth address, null when neither matches.
     */
    public Product getDeviceToIgnore(Product device) {
        if (!device.manufacturerData.getSN().isEmpty()) {
            synchronized (devicesToIgnore) {
                for (Product nearbyDevice: devicesToIgnore) {
                    if (nearbyDevice.manufacturerData.getSN().equals(device.manufacturerData.getSN())) {
                        return nearbyDevice;
                    }
                }
            }
        }
        if (!device.manufacturerData.getBleAddress().isEmpty()) {
            synchronized (devicesToIgnore) {
                for (Product nearbyDevice: devicesToIgnore) {
                    if (nearbyDevice.manufacturerData.getBleAddress().replace(":", "").equals(device.manufacturerData.getBleAddress().replace(":", ""))) {
                        return nearbyDevice;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Wi-Fi entries are matched by serial number alone, so a device with an empty serial number is
     * never reported as nearby.
     */
    public Product getNearbyWiFiDevice(Product device) {
        if (device.manufacturerData.getSN().isEmpty()) {
            return null;
        }
        synchronized (nearbyWiFiDevices) {
            for (Product nearbyDevice : nearbyWiFiDevices) {
                if (nearbyDevice.manufacturerData.getSN().equals(device.manufacturerData.getSN())) {
                    return nearbyDevice;
                }
            }
        }
        return null;
    }

    /**
     * Returns the object last passed to setUsersModuleRequests, or null before any call.
     */
    public JSONObject getUsersModuleRequests() {
        return usersModuleRequests;
    }

    public void setUsersModuleRequests(JSONObject usersModuleRequests) {
        this.usersModuleRequests = usersModuleRequests;
    }

    /**
     * True when either the serial number or the Bluetooth address matches a nearby entry.
     */
    public boolean isBluetoothDeviceNearby(Product device) {
        return getNearbyBluetoothDevice(device) != null;
    }

    /**
     * True only on a serial number match; an empty serial number always gives false.
     */
    public boolean isWiFiDeviceNearby(Product device) {
        return getNearbyWiFiDevice(device) != null;
    }

	/*
	 * Get device from the devices list with the given address
	 */
	public Product getDeviceWithAddress(String address) {
        // Saved devices are searched before nearby ones, so when both lists hold the same address
        // the saved object is returned. Addresses compare with colons removed on both sides, so
        // the argument may be given with or without separators.
        synchronized (devicesList) {
            for (Product device: devicesList) {
                if (device.manufacturerData.getBleAddress().replace(":", "").equals(address.replace(":", ""))) {
                    return device;
                }
            }
        }

        synchronized (nearbyBluetoothDevices) {
            for (Product nearbyDevice: nearbyBluetoothDevices) {
                if (nearbyDevice.manufacturerData.getBleAddress().replace(":", "").equals(address.replace(":", ""))) {
                    return nearbyDevice;
                }
            }
        }
		return null;
	}

    /*
	 * Get device from the devices list with the given name
	 */
    public Product getDeviceWithName(String name) {
        // Exact, case-sensitive name match; saved devices first, then nearby ones, first hit in
        // list order.
        synchronized (devicesList) {
            for (Product device : devicesList) {
                if (device.generalData.getName().equals(name)) {
                    return device;
                }
            }
        }

        synchronized (nearbyBluetoothDevices) {
            for (Product nearbyDevice : nearbyBluetoothDevices) {
                if (nearbyDevice.generalData.getName().equals(name)) {
                    return nearbyDevice;
                }
            }
        }
        return null;
    }

	/*
	 * Get device from devices list with the given serialNumber
	 */
	public Product getDevice(String serialNumber) {
        // Exact serial number match over saved devices only; the nearby and cache lists are not
        // consulted.
        synchronized (devicesList) {
            for (Product device : devicesList) {
                if (device.manufacturerData.getSN().equals(serialNumber)) {
                    return device;
                }
            }
        }
        return null;
	}

    /**
     * Matches the platform id returned by getIdIJC, over saved devices only; null when none
     * matches.
     */
    public Product getDeviceWithPlatformId(String platformId) {
        synchronized (devicesList) {
            for (Product device : devicesList) {
                if (device.manufacturerData.getIdIJC().equals(platformId)) {
                    return device;
                }
            }
        }
        return null;
    }

    /**
     * Live list returned; the lock covers only the read of the field.
     */
    public ArrayList<ConnectedGarden> getConnectedGardensList() {
        synchronized (connectedgardensList) {
            return connectedgardensList;
        }
    }
    /**
     * Matches by remote identifier, not by object identity, so a freshly decoded copy finds the
     * stored one.
     */
    public ConnectedGarden getConnectedGarden(ConnectedGarden connectedgarden) {
        return getConnectedGarden(connectedgarden.getRemoteIdentifier());
    }

    /**
     * Linear search by equals on the remote identifier, first match wins; null when absent.
     */
    public ConnectedGarden getConnectedGarden(String remoteIdentifier) {
        for (ConnectedGarden connectedgarden: connectedgardensList) {
            if (connectedgarden.getRemoteIdentifier().equals(remoteIdentifier)) {
                return connectedgarden;
            }
        }
        return null;
    }

    /**
     * Resolves by serial number, so any object carrying the same number returns the one held in
     * devicesList.
     */
    public Product getDevice(Product device) {
        return getDevice(device.manufacturerData.getSN());
    }

    /**
     * Live list returned; addConnectedPoolToList and removePoolNotIn change it under the same
     * lock.
     */
    public ArrayList<ConnectedPool> getConnectedPoolsList() {
        synchronized (connectedpoolsList) {
            return connectedpoolsList;
        }
    }
    public ConnectedPool getConnectedPool(ConnectedPool connectedpool) {
        return getConnectedPool(connectedpool.getRemoteIdentifier());
    }

    /**
     * Linear search on the remote identifier; null when no pool has it.
     */
    public ConnectedPool getConnectedPool(String remoteIdentifier) {
        for (ConnectedPool connectedpool: connectedpoolsList) {
            if (connectedpool.getRemoteIdentifier().equals(remoteIdentifier)) {
                return connectedpool;
            }
        }
        return null;
    }
    /**
     * Replaces any pool with the same remote identifier and persists the new one. The replacement
     * goes to the end of the list, so adding P1 again to [P1, P2] gives [P2, P1]. Saving happens
     * inside the lock, so the list and its file change together.
     */
    public void addConnectedPoolToList(ConnectedPool connectedpool) {

        synchronized (connectedpoolsList) {
            ConnectedPool existingPoolWithSameIdentifier = getConnectedPool(connectedpool);
            if (existingPoolWithSameIdentifier != null) {
                connectedpoolsList.remove(existingPoolWithSameIdentifier);
            }
            connectedpoolsList.add(connectedpool);
            saveConnectedPool(connectedpool);
        }
    }
    /**
     * Writes ConnectedPool<id>.txt, so id 12 gives ConnectedPool12.txt. The old file is deleted
     * first; if opening or writing then fails, the method returns quietly and no file is left for
     * that pool.
     */
    public void saveConnectedPool(ConnectedPool connectedPool) {
        String fileName = "ConnectedPool" + connectedPool.getRemoteIdentifier() + ".txt";
        // Remove before replacing with same name
        dropConnectedPool(connectedPool);

        JSONObject jsonPool = new JSONObject();
        connectedPool.jsonEncode(jsonPool);
        // Write connected pool in files directory
        try {
            FileOutputStream outputStream = App.getInstance().openFileOutput(fileName, Context.MODE_PRIVATE);
            outputStream.write(jsonPool.toString().getBytes());
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            return;
        }
    }

    /**
     * Removes the pool found by remote identifier and deletes its file. When none is listed,
     * getConnectedPool gives null, the list keeps its entries, and the file deletion still runs by
     * identifier.
     */
    public void removePoolFromList(ConnectedPool connectedpool) {
        synchronized (customerList) {
            connectedpoolsList.remove(getConnectedPool(connectedpool));
            dropConnectedPool(connectedpool);
        }
    }

    /**
     * Keeps only the pools whose remote identifier appears in newPoolList and deletes the files of
     * the others. Entries of the new list with an empty identifier keep nothing. Example: stored
     * a, b, c and new a, c removes b and deletes ConnectedPoolb.txt.
     */
    public void removePoolNotIn(List<ConnectedPool> newPoolList) {
        synchronized (connectedpoolsList) {
            for (Iterator<ConnectedPool> poolFromListIterator = connectedpoolsList.iterator(); poolFromListIterator.hasNext(); ) {
                boolean shouldBeRemoved = true;

                ConnectedPool poolFromList = poolFromListIterator.next();

                for (ConnectedPool poolFromNewList : newPoolList) {
                    if (!poolFromNewList.getRemoteIdentifier().isEmpty() && poolFromNewList.getRemoteIdentifier().equals(poolFromList.getRemoteIdentifier())) {
                        shouldBeRemoved = false;
                    }
                }

                if (shouldBeRemoved) {
                    // The iterator's own remove is used so the loop can go on after a structural
                    // change; the loop over the list just below only reads it.
                    poolFromListIterator.remove();

                    // Manage the case where current connectedpool is the one removed.
                    ConnectedPool currentConnectedPool = App.getInstance().getCurrentConnectedPool();
                    // If the removed pool was the current one, the current pool moves to the first
                    // remaining pool whose owner identifier equals the id field of the user JSON
                    // held by App.
                    if (currentConnectedPool != null && currentConnectedPool.getRemoteIdentifier().equals(poolFromList.getRemoteIdentifier())) {
                        boolean ownedPoolFound = false;
                        for (ConnectedPool connectedpool : connectedpoolsList) {
                            if (connectedpool.getOwnerIdentifier().equals(App.getInstance().getUserJSON().optString("id"))) {
                                App.getInstance().setCurrentConnectedPool(connectedpool);
                                ownedPoolFound = true;
                                break;
                            }
                        }
                        // No pool owned by the user: fall back to the first one
                        if (!ownedPoolFound) {
                            // Reached when no remaining pool has that owner: the first remaining
                            // pool becomes current.
                            App.getInstance().setCurrentConnectedPool(connectedpoolsList.get(0));
                        }
                    }

                    // The file goes after the current pool was switched, so by the end of this
                    // iteration the removed pool is gone from both list and disk.
                    dropConnectedPool(poolFromList);
                }
            }
        }
    }

	/**
	 * Deletes every file whose name starts with ConnectedPool<id>.txt. Because the prefix ends in
	 * .txt, id 1 does not match ConnectedPool12.txt, while longer names that begin with the exact
	 * file name are removed too.
	 */
	public void dropConnectedPool(ConnectedPool connectedpool) {
		// Get name of file associate with this connected pool
		String fileName = "ConnectedPool" + connectedpool.getRemoteIdentifier() + ".txt";

		// Remove all connected pool datas in files directory
		for (String fileNameTmp : App.getInstance().fileList()) {
            // Check if file is for this connected pool
            if (!fileNameTmp.startsWith(fileName))
                continue;

			// Check if file exists
			File file = App.getInstance().getFileStreamPath(fileNameTmp);
			// Existence is checked before delete, and delete's boolean result is not read.
			if (file.exists()) {
				file.delete();
			}
		}
	}

    /**
     * Entries with a null id are skipped, and a user whose id is null never matches because
     * equals(null) is false, so such a user is always reported absent with -1.
     */
    private int indexOfUserInCustomerList(User user) {
        synchronized (customerList) {
            for (int i = 0; i < customerList.size(); i++) {
                if (customerList.get(i).getId() != null && customerList.get(i).getId().equals(user.getId())) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * The update path wins when the id is already listed; otherwise the customer is appended. Both
     * paths write the Customer file.
     */
    public void addOrUpdateCustomer(User customer) {
        if (!updateCustomer(customer)) {
            addUserToCustomerList(customer);
        }
    }

    /**
     * Replaces in place, keeping the list position, and rewrites Customer_<id>.txt; returns false
     * without writing when the id is not listed.
     */
    public boolean updateCustomer(User customer) {
        synchronized (customerList) {
            int index = indexOfUserInCustomerList(customer);
            if (index != -1) {
                customerList.set(index, customer);
                saveCustomer(customer);
                return true;
            }
            return false;
        }
    }

	/**
	 * Appends and saves only when no entry has the same id, so a second add with that id leaves
	 * the list and file unchanged; replacing goes through updateCustomer. The nested lock on the
	 * same list is allowed because Java monitors are reentrant.
	 */
	public void addUserToCustomerList(User customer) {
        synchronized (customerList) {
            if (indexOfUserInCustomerList(customer) == -1) {
                customerList.add(customer);
                saveCustomer(customer);
            }
        }
	}

    /**
     * Drops each stored customer whose id is absent from newCustomerList, list entry and file
     * together. New-list entries with a null id keep nothing. Example: stored ids 1, 2, 3 and new
     * ids 1, 3 removes 2 and deletes Customer_2.txt.
     */
    public void removeCustomerNotIn(List<User> newCustomerList) {
        synchronized (customerList) {
            for (Iterator<User> customerFromListIterator = customerList.iterator(); customerFromListIterator.hasNext(); ) {
                boolean shouldBeRemoved = true;

                User customerFromList = customerFromListIterator.next();

                for (User customerFromNewList : newCustomerList) {
                    if (customerFromNewList.getId() != null && customerFromNewList.getId().equals(customerFromList.getId())) {
                        shouldBeRemoved = false;
                    }
                }

                if (shouldBeRemoved) {
                    customerFromListIterator.remove();
                    dropCustomer(customerFromList);
                }
            }
        }
    }

    /**
     * Removes by id, not by object, then deletes the file; nothing happens when the id is not
     * listed.
     */
    public void removeCustomerFromCustomerList(User customer) {
        synchronized (customerList) {
            int index = indexOfUserInCustomerList(customer);
            if (index != -1) {
                customerList.remove(index);
                dropCustomer(customer);
            }
        }
    }

	/**
	 * The file holds the JSON from getJsonRepresentation; writeFile replaces any earlier file with
	 * the same name.
	 */
	private void saveCustomer(User customer) {
        writeFile(String.format(customerFileNameFormat, customer.getId()), customer.getJsonRepresentation().toString());
    }

    /**
     * Deletes only the exact name Customer_<id>.txt.
     */
    private void dropCustomer(User customer) {
        dropFile(String.format(customerFileNameFormat, customer.getId()));
    }

    /**
     * Takes every file whose name starts with Customer, so any file with that prefix is parsed as
     * a customer, and one that fails to parse is deleted by the loader. The list follows fileList
     * order, not id order.
     */
    private ArrayList<User> initCustomerFromFiles() {
		// Read file name in directory file
        ArrayList<User> customerList = new ArrayList<User>();

        for (String fileName : App.getInstance().fileList()) {
            // Check if it is a File for customer
            if (!fileName.startsWith("Customer"))
                continue;

            // Load from file the customer
            User customer = loadCustomerFromFileName(fileName);
            if (customer != null) {
                // Add customer to the list
                customerList.add(customer);
            }
        }
        return customerList;
    }

    /**
     * Any IOException or JSONException while reading or building the User leaves user null, and
     * the file is then deleted, so a broken customer file is dropped for good rather than retried
     * at the next start.
     */
    private User loadCustomerFromFileName(String fileName) {
        // Read file
        User user = null;
        try {
            FileInputStream inputStream = App.getInstance().openFileInput(fileName);
            JSONObject customerInJSON = new JSONObject(readInputStream(inputStream));
            user = new User(customerInJSON);
        } catch (IOException | JSONException e) {
            // Error were encountered so file is probably corrupted, suppress it !
        }

        if (user == null) {
            File file = App.getInstance().getFileStreamPath(fileName);
            if (file.exists()) {
                file.delete();
            }
        }

        return user;
    }

    /**
     * Same lookup rule as for customers: entries with a null id are skipped and -1 means the id is
     * not listed.
     */
    private int indexOfSiteInSiteList(Site site) {
        synchronized (siteList) {
            for (int i = 0; i < siteList.size(); i++) {
                if (siteList.get(i).getId() != null && siteList.get(i).getId().equals(site.getId())) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * Updates a listed site in place or appends a new one; both paths write Site_<id>.txt.
     */
    public void addOrUpdateSite(Site site) {
        if (!updateSite(site)) {
            addSiteToSiteList(site);
        }
    }

    /**
     * Replaces at the same index and rewrites the file; false, without writing, when the id is not
     * listed.
     */
    public boolean updateSite(Site site) {
        synchronized (siteList) {
            int index = indexOfSiteInSiteList(site);
            if (index != -1) {
                siteList.set(index, site);
                saveSite(site);
                return true;
            }
            return false;
        }
    }

    /**
     * Appends and saves only when the id is new; a repeat add changes nothing.
     */
    public void addSiteToSiteList(Site site) {
        synchronized (siteList) {
            if (indexOfSiteInSiteList(site) == -1) {
                siteList.add(site);
                saveSite(site);
            }
        }
    }

    /**
     * Keeps only sites whose id appears in newSiteList and deletes the others' files. Example:
     * stored ids 4 and 5 with new id 5 removes site 4 and deletes Site_4.txt.
     */
    public void removeSiteNotIn(List<Site> newSiteList) {
        synchronized (siteList) {
            for (Iterator<Site> siteFromListIterator = siteList.iterator(); siteFromListIterator.hasNext(); ) {
                boolean shouldBeRemoved = true;

                Site siteFromList = siteFromListIterator.next();

                for (Site siteFromNewList : newSiteList) {
                    if (siteFromNewList.getId().equals(siteFromList.getId())) {
                        shouldBeRemoved = false;
                    }
                }

                if (shouldBeRemoved) {
                    siteFromListIterator.remove();
                    dropSite(siteFromList);
                }
            }
        }
    }

    /**
     * Removes by id and deletes the file; no effect when the id is not listed.
     */
    public void removeSiteFromSiteList(Site site) {
        synchronized (siteList) {
            int index = indexOfSiteInSiteList(site);
            if (index != -1) {
                siteList.remove(index);
                dropSite(site);
            }
        }
    }

    /**
     * The file holds the JSON from toJson, written through writeFile.
     */
    private void saveSite(Site site) {
		writeFile(String.format(siteFileNameFormat, site.getId()), site.toJson().toString());
	}

    /**
     * Deletes only the exact name Site_<id>.txt.
     */
    private void dropSite(Site site) {
        dropFile(String.format(siteFileNameFormat, site.getId()));
    }

    /**
     * Takes every file whose name starts with Site; a file that fails to parse is deleted by the
     * loader and left out.
     */
    private ArrayList<Site> initSiteFromFiles() {
		// Read file name in directory file
        ArrayList<Site> siteList = new ArrayList<Site>();

        for (String fileName : App.getInstance().fileList()) {
            // Check if it's a File for site
            if (!fileName.startsWith("Site"))
                continue;

            // Load from file the site
            Site site = loadSiteFromFileName(fileName);
            if (site != null) {
                // Add site to the list
                siteList.add(site);
            }
        }
        return siteList;
    }

    /**
     * Read or JSON errors leave site null and the file is deleted, so an unreadable site file is
     * never retried.
     */
    private Site loadSiteFromFileName(String fileName) {
		// Read file
        Site site = null;
		try {
            FileInputStream inputStream = App.getInstance().openFileInput(fileName);
            JSONObject siteInJSON = new JSONObject(readInputStream(inputStream));
			site = new Site(siteInJSON);
		} catch (IOException | JSONException e) {
            // Error were encountered so file is probably corrupted, suppress it !
        }

        if (site == null) {
            File file = App.getInstance().getFileStreamPath(fileName);
            if (file.exists()) {
                file.delete();
            }
        }

        return site;
    }

    /**
     * Appends only when no saved device has the same serial number; nothing is written to disk
     * here, saveProduct does that.
     */
    public void addProductToDevicesList(Product device) {
        synchronized (devicesList) {
            if (getDevice(device) == null) {
                devicesList.add(device);
            }
        }
    }

    /**
     * Takes the product out of every list, each matched its own way. The order matters:
     * devicesList is emptied first, because getDeviceCache clones a devicesList entry into the
     * cache when none is cached yet; with the saved entry already gone it finds nothing to clone
     * and adds no new copy.
     */
    public void removeProductFromDevicesLists(Product product) {
        synchronized (devicesList) {
            Product device = getDevice(product);
            if (device != null) {
                devicesList.remove(device);
            }
        }
        synchronized (devicesCacheList) {
            Product device = getDeviceCache(product);
            if (device != null) {
                devicesCacheList.remove(device);
            }
        }
        // Bluetooth and ignore entries match by serial number or address, Wi-Fi entries by serial
        // number only, through the same lookups used elsewhere.
        synchronized (nearbyBluetoothDevices) {
            Product device = getNearbyBluetoothDevice(product);
            if (device != null) {
                nearbyBluetoothDevices.remove(device);
            }
        }
        synchronized (nearbyWiFiDevices) {
            Product device = getNearbyWiFiDevice(product);
            if (device != null) {
                nearbyWiFiDevices.remove(device);
            }
        }
        synchronized (devicesToIgnore) {
            Product device = getDeviceToIgnore(product);
            if (device != null) {
                devicesToIgnore.remove(device);
            }
        }

    }

    public void addProductToBluetoothNearbyDevicesList(Product device) {
        synchronized (nearbyBluetoothDevices) {
            Product nearbyDevice = getNearbyBluetoothDevice(device);
            // A newly seen device is appended and announced with a BluetoothEvent. An already
            // listed device is replaced by the object passed in, the one the devices list holds
            // once the user's devices are loaded, so that a tap reads the device the screens show.
            if (nearbyDevice == null) {
                // First sighting: the device is appended and a BLUETOOTH_SCAN event announces it.
                nearbyBluetoothDevices.add(device);
                EventBus.getDefault().post(new BluetoothEvent(device, BluetoothEvent.BLUETOOTH_SCAN, null));
            } else {
                // Repeat sighting: the removal pending for the old entry is cancelled before the
                // entry is swapped, because that message's token is the old object and the lookup
                // in cancelBluetoothDeviceRemovalHandler could no longer find it once it left the
                // list.
                cancelBluetoothDeviceRemovalHandler(nearbyDevice);
                nearbyBluetoothDevices.set(nearbyBluetoothDevices.indexOf(nearbyDevice), device);
            }
            // A fresh 20 second removal is scheduled on every sighting, so a device seen at 0 s
            // and again at 15 s is removed at 35 s unless seen once more.
            startBluetoothDeviceRemovalHandler(device);
        }
    }

    /**
     * Adds a device once and starts its 30 second expiry; repeat calls while it is listed neither
     * add it again nor extend that time.
     */
    public void addProductToDevicesToIgnoreList(Product device) {
        synchronized (devicesToIgnore) {
            if (getDeviceToIgnore(device) == null) {
                devicesToIgnore.add(device);
                startBluetoothDeviceToIgnoreRemovalHandler(device);
            }
        }
    }

    /**
     * Adds a device once per serial number and announces it with a WIFI_SCAN event; later
     * sightings change nothing, and no timer removes it.
     */
    public void addProductToWiFiNearbyDevicesList(Product device) {
        synchronized (nearbyWiFiDevices) {
            if (getNearbyWiFiDevice(device) == null) {

                nearbyWiFiDevices.add(device);
                EventBus.getDefault().post(new WiFiEvent(device, WiFiEvent.WIFI_SCAN, null));
            }
        }
    }

    /**
     * Same replace-by-identifier as addConnectedPoolToList, moving the new garden to the end of
     * the list, but nothing is written to disk.
     */
    public void addConnectedGardenToList(ConnectedGarden connectedgarden) {

        synchronized (connectedgardensList) {
            ConnectedGarden existingGardenWithSameIdentifier = getConnectedGarden(connectedgarden);
            if (existingGardenWithSameIdentifier != null) {
                connectedgardensList.remove(existingGardenWithSameIdentifier);
            }
            connectedgardensList.add(connectedgarden);
        }
    }
    /**
	 * Send delayed message removing the device from the nearby list
	 * if it has not been seen again in the meantime
	 */
	public void startBluetoothDeviceRemovalHandler(Product device) {
        // alreadyFoundDevice is the matching list entry and serves as the message token. The time
        // is uptime plus 20000 ms, and uptimeMillis does not count deep sleep, so the wait is 20 s
        // of awake time. When it fires, the device's Bluetooth handle is cleared, the entry is
        // removed, and a BLUETOOTH_SCAN event tells listeners the list changed. With no matching
        // entry nothing is scheduled.
        final Product alreadyFoundDevice = getNearbyBluetoothDevice(device);
        if (alreadyFoundDevice != null) {
            nearbyBluetoothDevicesHandler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    synchronized (nearbyBluetoothDevices) {
                        device.communicationData.setBluetoothDevice(null);
                        if (alreadyFoundDevice != null) {
                            nearbyBluetoothDevices.remove(alreadyFoundDevice);
                        }
                        EventBus.getDefault().post(new BluetoothEvent(device, BluetoothEvent.BLUETOOTH_SCAN, null));
                    }
                }
            }, alreadyFoundDevice, SystemClock.uptimeMillis() + 20000L);
        }
	}

    /**
     * Ignore-list expiry: the entry is removed after 30 s of awake time; no event is posted and
     * the device's own fields are not touched.
     */
    public void startBluetoothDeviceToIgnoreRemovalHandler(Product device) {
        final Product alreadyFoundDevice = getDeviceToIgnore(device);
        if (alreadyFoundDevice != null) {
            devicesToIgnoreHandler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    synchronized (devicesToIgnore) {
                        if (alreadyFoundDevice != null) {
                            devicesToIgnore.remove(alreadyFoundDevice);
                        }
                    }
                }
            }, alreadyFoundDevice, SystemClock.uptimeMillis() + 30000L);
        }
    }

	/**
	 * Cancel delayed message planned to remove the device from the nearby list
	 * @param device
	 */
	public void cancelBluetoothDeviceRemovalHandler(Product device) {
        // removeCallbacksAndMessages with the entry as token withdraws every pending message
        // posted with that object, so only this device's timer is cancelled; a device not in the
        // list has nothing to cancel.
        synchronized (nearbyBluetoothDevices) {
            Product nearbyDevice = getNearbyBluetoothDevice(device);
            if (nearbyDevice != null) {
                nearbyBluetoothDevicesHandler.removeCallbacksAndMessages(nearbyDevice);
            }
        }
	}

    /*
	 * Get Cache device from the cache devices list with the given serialNumber
	 */
    public Product getDeviceCache(String serialNumber) {
        // Returns the working copy for a serial number, creating it on first request: when the
        // cache has none, the saved device is cloned and the clone is added to the cache and
        // returned. Later calls return that same clone even after the saved device changes. An
        // empty serial number, or one neither cached nor saved, gives null.
        if (serialNumber.isEmpty()) {
            return null;
        }

        synchronized (devicesCacheList) {
            for (Product device : devicesCacheList) {
                if (device.manufacturerData.getSN().equals(serialNumber)) {
                    return device;
                }
            }

            // getDevice takes the devices lock while the cache lock is held here, so locks are
            // taken in the order cache then devices.
            Product deviceFromList = getDevice(serialNumber);
            if (deviceFromList != null) {
                Product deviceCache = deviceFromList.clone();
                devicesCacheList.add(deviceCache);
                return deviceCache;
            }
        }
        return null;
    }

    public Product getDeviceCache(Product device) {
        return getDeviceCache(device.manufacturerData.getSN());
    }

	/*
	 * Get last version of the device with the serial number given
	 */
	public Product getLastDevice(String serialNumber) {
		// Reads Current<serial>.txt from disk on every call and returns a newly decoded product,
		// separate from the cache list; null when the serial is empty, the file is missing or it
		// does not parse.
		return loadCurrentProduct(serialNumber);
	}

    public Product getLastDevice(Product device) {
        return getLastDevice(device.manufacturerData.getSN());
    }

	/**
	 * Deletes the Current file for the product's serial number. Bluetooth products delete every
	 * file whose name starts with Current<serial>.txt; others delete only that exact name.
	 */
	public void dropCurrent(Product product) {
		if (product.isBluetooth()) {
			// Get name of file associate with this device
			String fileName = String.format("Current%s.txt", product.manufacturerData.getSN());

			// Remove all device datas in files directory
			for (String fileNameTmp : App.getInstance().fileList()) {

				// Check if file for this device exists
				if (fileNameTmp.startsWith(fileName)) {
					dropFile(fileNameTmp);
				}
			}
		} else {
			File file = App.getInstance().getFileStreamPath(String.format("Current%s.txt", product.manufacturerData.getSN()));
			if (file.exists()) {
				file.delete();
			}
		}
	}

	/**
	 * Name file depend of device type and address
	 * @return
	 */
	private static String dfuName(int kind, String bleAddress) {
		// Name built from kind and address, so kind 5 with address AA:BB:CC gives
		// DFU_Product_5_AA:BB:CC.txt, with the colons kept.
		return String.format("%s%s.txt", "DFU_Product_", kind + "_" + bleAddress);
	}
	
	/**
	 * Reads the whole stream into a string in 1000-byte chunks; read returns -1 at the end, which
	 * ends the loop, and each chunk is decoded with the platform default charset. The stream is
	 * closed after a complete read.
	 */
	private static String readInputStream(InputStream inputStream) throws IOException {
		// Read file
		byte[] buffer = new byte[1000];
		StringBuilder total = new StringBuilder();
		int read;
		while ((read = (inputStream.read(buffer))) >= 0) {
			total.append(new String(buffer, 0, read));
		}
		inputStream.close();

		return total.toString();
	}

	/**
	 * Save current device in appli
	 * @param product
	 */
	public void saveCurrent(Product product) {

        // Manage demo product (use for demo)
        if (product.isDemo())
            return;

		// Remove before replacing with same name
		dropCurrent(product);

		// Create file from product using name depend of serial Number
		String fileName = String.format("Current%s.txt", product.manufacturerData.getSN());

		// Demo products are never written. The old Current file is deleted first and
		// Current<serial>.txt is then written from jsonEncode; a failed write returns quietly and
		// leaves no Current file for that device.
		JSONObject jsonProduct = new JSONObject();
		product.jsonEncode(jsonProduct);

		// Write device in files directory
		try {
			FileOutputStream outputStream = App.getInstance().openFileOutput(fileName, Context.MODE_PRIVATE);
			outputStream.write(jsonProduct.toString().getBytes());
			outputStream.flush();
			outputStream.close();
		} catch (IOException e) {
			return;
		}
	}

	/**
	 * Save blacklist in appli
	 * @param jsonObject
	 */
	public void saveBlacklist(JSONObject jsonObject) {
		// Deletes blacklist.txt when present and writes the given JSON in its place; write errors
		// are ignored.
		File file = App.getInstance().getFileStreamPath(BLACKLIST_FILENAME);

		// Remove before replacing with same name
		if (file.exists()) {
			file.delete();
		}

		// Write blacklist in files directory
		try {
			FileOutputStream outputStream = App.getInstance().openFileOutput(file.getName(), Context.MODE_PRIVATE);
			outputStream.write(jsonObject.toString().getBytes());
			outputStream.flush();
			outputStream.close();
		} catch (IOException e) {

		}
	}

	/**
	 * Save sensors configuration presets in appli
	 * @param jsonObject
	 */
	public void saveSensorsConfigurationPresets(JSONObject jsonObject) {
		// Replaces the sensor presets file that getSensorsConfigurationPresets prefers over the
		// bundled resource.
		File file = App.getInstance().getFileStreamPath(SENSORS_CONFIGURATION_PRESETS_FILENAME);

		// Remove before replacing with same name
		if (file.exists()) {
			file.delete();
		}

		// Write in files directory
		try {
			FileOutputStream outputStream = App.getInstance().openFileOutput(file.getName(), Context.MODE_PRIVATE);
			outputStream.write(jsonObject.toString().getBytes());
			outputStream.flush();
			outputStream.close();
		} catch (IOException e) {

		}
	}

	/**
	 * Save variableSpeedPumpPresets in appli
	 * @param jsonObject
	 */
	public void saveVariableSpeedPumpPresets(JSONObject jsonObject) {
		// Replaces the pump presets file; once it exists, getVariableSpeedPumpPresets reads it
		// instead of the bundled resource.
		File file = App.getInstance().getFileStreamPath(VARIABLE_SPEED_PUMP_PRESETS_FILENAME);

		// Remove before replacing with same name
		if (file.exists()) {
			file.delete();
		}

		// Write in files directory
		try {
			FileOutputStream outputStream = App.getInstance().openFileOutput(file.getName(), Context.MODE_PRIVATE);
			outputStream.write(jsonObject.toString().getBytes());
			outputStream.flush();
			outputStream.close();
		} catch (IOException e) {

		}
	}

    /**
	 * Save agencies in appli
	 * @param jsonObject
	 */
	public void saveAgencies(JSONObject jsonObject) {
		// Replaces the agencies file read by getAgencies.
		File file = App.getInstance().getFileStreamPath(AGENCIES_FILENAME);

		// Remove before replacing with same name
		if (file.exists()) {
			file.delete();
		}

		// Write in files directory
		try {
			FileOutputStream outputStream = App.getInstance().openFileOutput(file.getName(), Context.MODE_PRIVATE);
			outputStream.write(jsonObject.toString().getBytes());
			outputStream.flush();
			outputStream.close();
		} catch (IOException e) {

		}
	}

    /**
	 * Save data usage condition in appli
	 * @param jsonObject
	 */
	public void saveDataUsageCondition(JSONObject jsonObject) {
		// Replaces the data usage condition file read by getDataUsageCondition.
		File file = App.getInstance().getFileStreamPath(DATA_USAGE_CONDITION_FILENAME);

		// Remove before replacing with same name
		if (file.exists()) {
			file.delete();
		}

		// Write in files directory
		try {
			FileOutputStream outputStream = App.getInstance().openFileOutput(file.getName(), Context.MODE_PRIVATE);
			outputStream.write(jsonObject.toString().getBytes());
			outputStream.flush();
			outputStream.close();
		} catch (IOException e) {

		}
	}

	/**
	 * Returns the entries of the values array, taken from the stored file when it exists and
	 * otherwise from the bundled raw resource, which is then copied to the file so later calls and
	 * edits use the file. Example: {"values":[{"type":1},{"type":2}]} gives two objects. A stored
	 * file that cannot be parsed gives an empty list, and the resource is not consulted then.
	 */
	public ArrayList<JSONObject> getSensorsConfigurationPresets() {
		File file = App.getInstance().getFileStreamPath(SENSORS_CONFIGURATION_PRESETS_FILENAME);
		JSONObject jsonSensorsConfigurationPresets = new JSONObject();
        // Read file due to modifications or not
		if (file.exists()) {
			// Read file
			try {
				FileInputStream inputStream = new FileInputStream(file);
				// One read into a buffer sized by available() takes the stored text, which is
				// decoded with the platform default charset.
				byte[] buffer = new byte[inputStream.available()];
				inputStream.read(buffer, 0, inputStream.available());
				inputStream.close();
				String json = new String(buffer);
				jsonSensorsConfigurationPresets = new JSONObject(json);
			} catch (IOException | JSONException e) {

			}
		} else {
			// Read raw
			try {
				// get sensors configuration presets
				InputStream inputStream = App.getInstance().getResources().openRawResource(R.raw.sensors_configuration_presets);
				byte[] buffer = new byte[inputStream.available()];
				inputStream.read(buffer, 0, inputStream.available());
				inputStream.close();
				String json = new String(buffer);
				jsonSensorsConfigurationPresets = new JSONObject(json);

                // Update file
                saveSensorsConfigurationPresets(jsonSensorsConfigurationPresets);

			} catch (IOException | JSONException e) {

			}
		}

        ArrayList<JSONObject> sensorsConfigurationPresets = new ArrayList<>();
        // A missing values key gives an empty list; an entry that is not an object is logged and
        // skipped while the rest are kept.
        JSONArray jsonSensorsConfigurationPresetsArray = jsonSensorsConfigurationPresets.optJSONArray("values");
		if (jsonSensorsConfigurationPresetsArray != null) {
            for (int i = 0; i < jsonSensorsConfigurationPresetsArray.length(); i++) {
				try {
					JSONObject jsonSensorsConfigurationPreset = jsonSensorsConfigurationPresetsArray.getJSONObject(i);
					sensorsConfigurationPresets.add(jsonSensorsConfigurationPreset);
				} catch (JSONException e) {
					// Suppress exception
					e.printStackTrace();
				}
			}
		}
		return sensorsConfigurationPresets;
	}

	/**
	 * Same file-then-resource scheme as the sensor presets, for the values array of pump presets,
	 * with the resource copied to the file on first use.
	 */
	public ArrayList<JSONObject> getVariableSpeedPumpPresets() {
		File file = App.getInstance().getFileStreamPath(VARIABLE_SPEED_PUMP_PRESETS_FILENAME);
		JSONObject jsonVariableSpeedPumpPresets = new JSONObject();
		// Read file due to modifications or not
		if (file.exists()) {
			// Read file
			try {
				FileInputStream inputStream = new FileInputStream(file);
				byte[] buffer = new byte[inputStream.available()];
				inputStream.read(buffer, 0, inputStream.available());
				inputStream.close();
				String json = new String(buffer);
				jsonVariableSpeedPumpPresets = new JSONObject(json);
			} catch (IOException | JSONException e) {

			}
		} else {
			// Read raw
			try {
				// get VariableSpeed pump presets
				InputStream inputStream = App.getInstance().getResources().openRawResource(R.raw.variable_speed_pump_presets);
				byte[] buffer = new byte[inputStream.available()];
				inputStream.read(buffer, 0, inputStream.available());
				inputStream.close();
				String json = new String(buffer);
				jsonVariableSpeedPumpPresets = new JSONObject(json);

				// Update file
				saveVariableSpeedPumpPresets(jsonVariableSpeedPumpPresets);

			} catch (IOException | JSONException e) {

			}
		}

		ArrayList<JSONObject> variableSpeedPumpPresets = new ArrayList<>();
		JSONArray jsonVariableSpeedPumpPresetsArray = jsonVariableSpeedPumpPresets.optJSONArray("values");
		if (jsonVariableSpeedPumpPresetsArray != null) {
			for (int i = 0; i < jsonVariableSpeedPumpPresetsArray.length(); i++) {
				try {
					JSONObject jsonVariableSpeedPumpPreset = jsonVariableSpeedPumpPresetsArray.getJSONObject(i);
					variableSpeedPumpPresets.add(jsonVariableSpeedPumpPreset);
				} catch (JSONException e) {
					// Suppress exception
					e.printStackTrace();
				}
			}
		}
		return variableSpeedPumpPresets;
	}

    /**
     * Same file-then-resource scheme, except each entry becomes an Agency; an entry that throws
     * JSONException is skipped and the rest are kept.
     */
    public ArrayList<Agency> getAgencies() {
		File file = App.getInstance().getFileStreamPath(AGENCIES_FILENAME);
		JSONObject jsonAgencies = new JSONObject();
		// Read file due to modifications or not
		if (file.exists()) {
			// Read file
			try {
				FileInputStream inputStream = new FileInputStream(file);
				byte[] buffer = new byte[inputStream.available()];
				inputStream.read(buffer, 0, inputStream.available());
				inputStream.close();
				String json = new String(buffer);
                jsonAgencies = new JSONObject(json);
			} catch (IOException | JSONException e) {

			}
		} else {
			// Read raw
			try {
				// get Agencies
				InputStream inputStream = App.getInstance().getResources().openRawResource(R.raw.agencies);
				byte[] buffer = new byte[inputStream.available()];
				inputStream.read(buffer, 0, inputStream.available());
				inputStream.close();
				String json = new String(buffer);
				jsonAgencies = new JSONObject(json);

				// Update file
				saveAgencies(jsonAgencies);

			} catch (IOException | JSONException e) {

			}
		}

		ArrayList<Agency> agencies = new ArrayList<>();
        JSONArray jsonAgenciesArray = jsonAgencies.optJSONArray("values");
        if (jsonAgenciesArray != null) {
            for (int i = 0; i < jsonAgenciesArray.length(); i++) {
				try {
					JSONObject jsonAgency = jsonAgenciesArray.getJSONObject(i);
					Agency agency = new Agency(jsonAgency);
					agencies.add(agency);
				} catch (JSONException e) {
					// Suppress exception
					e.printStackTrace();
				}
			}
		}
		return agencies;
	}

    /**
     * Returns the whole JSON object rather than an array, from the file or else from the resource,
     * which is then stored; any failure yields an empty object.
     */
    public JSONObject getDataUsageCondition() {
		File file = App.getInstance().getFileStreamPath(DATA_USAGE_CONDITION_FILENAME);
		JSONObject jsonDataUsageCondition = new JSONObject();
		// Read file due to modifications or not
		if (file.exists()) {
			// Read file
			try {
				FileInputStream inputStream = new FileInputStream(file);
				byte[] buffer = new byte[inputStream.available()];
				inputStream.read(buffer, 0, inputStream.available());
				inputStream.close();
				String json = new String(buffer);
                jsonDataUsageCondition = new JSONObject(json);
			} catch (IOException | JSONException e) {

			}
		} else {
			// Read raw
			try {
				// get data usage condition
				InputStream inputStream = App.getInstance().getResources().openRawResource(R.raw.data_usage_condition);
				byte[] buffer = new byte[inputStream.available()];
				inputStream.read(buffer, 0, inputStream.available());
				inputStream.close();
				String json = new String(buffer);
				jsonDataUsageCondition = new JSONObject(json);

				// Update file
				saveDataUsageCondition(jsonDataUsageCondition);

			} catch (IOException | JSONException e) {

			}
		}

		return jsonDataUsageCondition;
	}

    /**
     * Static: reads only the bundled devices_version resource, never a file. Each top-level key
     * whose value is an object becomes an AvailableDeviceVersion built from that key and object;
     * keys with other values are skipped, and a resource that fails to parse gives an empty list.
     */
    public static ArrayList<AvailableDeviceVersion> getDevicesVersion() {
        JSONObject jsonDevicesVersion = new JSONObject();
        try {
            InputStream inputStream = App.getInstance().getResources().openRawResource(R.raw.devices_version);
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer, 0, inputStream.available());
            inputStream.close();
            String json = new String(buffer);
            jsonDevicesVersion = new JSONObject(json);
        } catch (IOException | JSONException e) {

        }

        ArrayList<AvailableDeviceVersion> availableDeviceVersions = new ArrayList<>();
        Iterator<String> jsonDevicesVersionIterator = jsonDevicesVersion.keys();
        while (jsonDevicesVersionIterator.hasNext()) {
            String key = jsonDevicesVersionIterator.next();
            JSONObject jsonDeviceVersion = jsonDevicesVersion.optJSONObject(key);
            if (jsonDeviceVersion != null) {
                AvailableDeviceVersion availableDeviceVersion = new AvailableDeviceVersion(key, jsonDeviceVersion);
                availableDeviceVersions.add(availableDeviceVersion);
            }
        }
        return availableDeviceVersions;
    }

    /**
     * Keeps presets whose type field equals the int value of any given sensor type, in preset
     * order. A preset without a type reads as -1. A type listed twice in filteredTypes adds each
     * matching preset twice.
     */
    public ArrayList<JSONObject> getSensorsConfigurationPresetsFilteredByTypes(ArrayList<Input.SensorType> filteredTypes) {
        ArrayList<JSONObject> sensorsConfigurationPresets = DataManager.getInstance().getSensorsConfigurationPresets();
        ArrayList<JSONObject> sensorsConfigurationPresetsFiltered= new ArrayList<>();
        for (int i = 0; i < sensorsConfigurationPresets.size(); i++) {
            for (Input.SensorType type: filteredTypes) {
                if (sensorsConfigurationPresets.get(i).optInt("type", -1) == type.getIntValue()) {
                    sensorsConfigurationPresetsFiltered.add(sensorsConfigurationPresets.get(i));
                }
            }
        }

        return sensorsConfigurationPresetsFiltered;
    }

	/**
	 * Groups the result by probe id in argument order: ids 7 then 3 give every preset with probeId
	 * 7, then every one with probeId 3. Presets without a probeId read as -1, so passing -1
	 * selects them.
	 */
	public ArrayList<JSONObject> getSensorsConfigurationPresetsFilteredByProbeIds(int ... filteredIds) {
		ArrayList<JSONObject> sensorsConfigurationPresets = DataManager.getInstance().getSensorsConfigurationPresets();
		ArrayList<JSONObject> sensorsConfigurationPresetsFiltered= new ArrayList<>();

        for (int filteredId : filteredIds) {
            for (int j = 0; j < sensorsConfigurationPresets.size(); j++) {
                if (sensorsConfigurationPresets.get(j).optInt("probeId", -1) == filteredId) {
                    sensorsConfigurationPresetsFiltered.add(sensorsConfigurationPresets.get(j));
                }
            }
        }

		return sensorsConfigurationPresetsFiltered;
	}

    // Serial numbers read from the bundled forced_opendns resource
    public ArrayList<String> getForcedOpenDNSSerialNumbers() {
        // Read from the resource on every call; a missing or unparsable resource gives an empty
        // list, and optString turns non-string entries into their text form.
        JSONObject jsonForcedOpenDNSSerialNumbers = new JSONObject();
        try {
            // get forced Open DNS serial numbers
            InputStream inputStream = App.getInstance().getResources().openRawResource(R.raw.forced_opendns);
            jsonForcedOpenDNSSerialNumbers = new JSONObject(readInputStream(inputStream));
        } catch (IOException | JSONException e) {

        }

        ArrayList<String> forcedOpenDNSSerialNumbers = new ArrayList<>();
        JSONArray jsonForcedOpenDNSSerialNumbersValues = jsonForcedOpenDNSSerialNumbers.optJSONArray("values");
        if (jsonForcedOpenDNSSerialNumbersValues != null) {
            for (int i = 0; i < jsonForcedOpenDNSSerialNumbersValues.length(); i++) {
                forcedOpenDNSSerialNumbers.add(jsonForcedOpenDNSSerialNumbersValues.optString(i));
            }
        }
        return forcedOpenDNSSerialNumbers;
    }

    /**
     * The values array lists serial numbers for which the alert is switched off. There is no
     * resource fallback, so with no file the list is empty and every device has the alert on.
     */
    private ArrayList<String> getPowerHungryAlertPreference() {
        File file = App.getInstance().getFileStreamPath(POWER_HUNGRY_ALERT_FILENAME);
        JSONObject jsonPowerHungryAlertPreferences = new JSONObject();
        // Read file due to modifications or not
        if (file.exists()) {
            // Read file
            try {
                FileInputStream inputStream = new FileInputStream(file);
                jsonPowerHungryAlertPreferences = new JSONObject(readInputStream(inputStream));
            } catch (IOException | JSONException e) {

            }
        }

        ArrayList<String> powerHungryAlertPreferences = new ArrayList<>();
        JSONArray jsonPowerHungryAlertPreferencesArray = jsonPowerHungryAlertPreferences.optJSONArray("values");
        if (jsonPowerHungryAlertPreferencesArray != null) {
            for (int i = 0; i < jsonPowerHungryAlertPreferencesArray.length(); i++) {
                powerHungryAlertPreferences.add(jsonPowerHungryAlertPreferencesArray.optString(i));
            }
        }
        return powerHungryAlertPreferences;
    }

    /**
     * Demo devices always report true; others report true unless their serial number is in the
     * stored off list.
     */
    public boolean getPowerHungryAlertPreference(Product device) {

        // Manage demo product (use for demo)
        if (device.isDemo())
            return true;

        return !getPowerHungryAlertPreference().contains(device.manufacturerData.getSN());
    }

    /**
     * true takes the serial number out of the off list and false adds it once; the whole list is
     * then written back to powerHungryAlert.txt. Example: list [A], a call for B with false gives
     * [A, B], then a call for A with true gives [B]. Demo devices change nothing.
     */
    public void setPowerHungryAlertPreference(Product device, boolean value) {
        // Manage demo product (use for demo)
        if (device.isDemo())
            return;

        ArrayList<String> powerHungryAlertPreferences = getPowerHungryAlertPreference();
        if (value) {
            if (powerHungryAlertPreferences.contains(device.manufacturerData.getSN())) {
                powerHungryAlertPreferences.remove(device.manufacturerData.getSN());
            }
        } else {
            if (!powerHungryAlertPreferences.contains(device.manufacturerData.getSN())) {
                powerHungryAlertPreferences.add(device.manufacturerData.getSN());
            }
        }

        String fileName = POWER_HUNGRY_ALERT_FILENAME;
        JSONObject jsonPowerHungryAlertPreferences = new JSONObject();
        JSONArray jsonPowerHungryAlertPreferencesArray = new JSONArray();
        for (String powerHungryAlertPreference: powerHungryAlertPreferences) {
            jsonPowerHungryAlertPreferencesArray.put(powerHungryAlertPreference);
        }
        try {
            jsonPowerHungryAlertPreferences.put("values", jsonPowerHungryAlertPreferencesArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Write preferences in files directory
        try {
            // openFileOutput in MODE_PRIVATE replaces the file's earlier content, so no delete is
            // needed first; an IOException returns without retry.
            FileOutputStream outputStream = App.getInstance().openFileOutput(fileName, Context.MODE_PRIVATE);
            outputStream.write(jsonPowerHungryAlertPreferences.toString().getBytes());
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            return;
        }

    }

    /**
     * Same file scheme as saveConnectedPool: ConnectedGarden<id>.txt, old file removed first,
     * write errors ignored.
     */
    public void saveConnectedGarden(ConnectedGarden connectedGarden) {
        String fileName = "ConnectedGarden" + connectedGarden.getRemoteIdentifier() + ".txt";
        // Remove before replacing with same name
        dropConnectedGarden(connectedGarden);

        JSONObject jsonGarden = new JSONObject();
        connectedGarden.jsonEncode(jsonGarden);
        // Write connected garden in files directory
        try {
            FileOutputStream outputStream = App.getInstance().openFileOutput(fileName, Context.MODE_PRIVATE);
            outputStream.write(jsonGarden.toString().getBytes());
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            return;
        }
    }



    /**
	 * Save product and add it to the devices list
	 * 
	 * @param product
	 */
	public void saveProduct(Product product) {

        // Manage demo product (use for demo)
        if (product.isDemo()) {
            // Demo products are kept out of both the device list and the files.
            return;
        }

		// Create file from product using name depend of serial Number
		addProductToDevicesList(product);

		// The product was added to devicesList only if its serial number was new; when one is
		// already listed, that listed object stays while Device<serial>.txt is rewritten from the
		// product passed in. openFileOutput replaces any earlier content, so no delete precedes
		// the write.
		String fileName = deviceFileName(product.manufacturerData.getSN());
		JSONObject jsonProduct = new JSONObject();
		product.jsonEncode(jsonProduct);
		// Write device in files directory
		try {
			FileOutputStream outputStream = App.getInstance().openFileOutput(fileName, Context.MODE_PRIVATE);
			outputStream.write(jsonProduct.toString().getBytes());
			outputStream.flush();
			outputStream.close();
		} catch (IOException e) {
			return;
		}
	}

	/**
	 * Save product backups
	 * @param product
	 * @param jsonBackups
	 */
	public void saveProductBackups(Product product, JSONObject jsonBackups) {

        // Manage demo product (use for demo)
        if (product.isDemo()) {
            // Demo products get no backups on disk.
            return;
        }

		// Writes Backups<serial>.txt after dropProductBackups has removed old files by prefix;
		// loadProductBackups reads the same name back.
		String fileNameBackups = backupsFileName(product.manufacturerData.getSN());
		// Remove before replacing with same name
        dropProductBackups(product);

		// Write backups in files directory
        try {
            FileOutputStream outputStream = App.getInstance().openFileOutput(fileNameBackups, Context.MODE_PRIVATE);
            outputStream.write(jsonBackups.toString().getBytes());
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            return;
        }
	}

	/**
	 * Save DFU device detected in bluetooth
	 * @param product
	 */
	public void saveDfuProduct(Product product) {

        // Manage demo product (use for demo)
        if (product.isDemo()) {
            // Demo products are not written as DFU files.
            return;
        }

		// Remove before replacing with same name
		dropDfuProduct(product);

		// Create file from product using name depend of type and address
		String fileName = dfuName(product.manufacturerData.getType(), product.manufacturerData.getBleAddress());
		// The name comes from dfuName with type and Bluetooth address rather than serial number,
		// so the same device seen under another address gets another file.
		JSONObject jsonProduct = new JSONObject();
		product.jsonEncode(jsonProduct);
		// Write device in files directory
		try {
			FileOutputStream outputStream = App.getInstance().openFileOutput(fileName, Context.MODE_PRIVATE);
			outputStream.write(jsonProduct.toString().getBytes());
			outputStream.flush();
			outputStream.close();
		} catch (IOException e) {
			return;
		}
	}

    /**
     * Removes the product from every in-memory list, then deletes its Device files by prefix.
     * Current and Backups files are not touched here; clearDatas calls dropCurrent separately.
     */
    public void dropProduct(Product product) {
        removeProductFromDevicesLists(product);

        // Get name of file associate with this device
        String fileName = deviceFileName(product.manufacturerData.getSN());
        // Example: serial 12345678 gives Device12345678.txt, and cutting 8 characters leaves
        // Device1234, so every file name starting with Device1234 is deleted.
        if (product.isBluetooth()) {
            // For a bluetooth product, the last 8 characters are cut off so that
            // every file starting with the shortened prefix is removed
            fileName = fileName.substring(0, fileName.length() - 8);
        }

        // Remove all device datas in files directory
        for (String fileNameTmp : App.getInstance().fileList()) {
            // Check if file for this device exists
            if (fileNameTmp.startsWith(fileName)) {
                dropFile(fileNameTmp);
            }
        }
    }

    /**
     * Deletes by the prefix ConnectedGarden<id>.txt, the name saveConnectedGarden writes.
     */
    public void dropConnectedGarden(ConnectedGarden connectedgarden) {
        // Get name of file associate with this connected garden
        String fileName = "ConnectedGarden" + connectedgarden.getRemoteIdentifier() + ".txt";
        // Remove all connected garden datas in files directory
        for (String fileNameTmp : App.getInstance().fileList()) {
            // Check if file for this connected garden exists
            if (fileNameTmp.startsWith(fileName)) {
                dropFile(fileNameTmp);
            }
        }
    }
	
	/**
	 * Remove device backups in files directory
	 * @param product
	 */
	private void dropProductBackups(Product product) {
		// Get name of file associate with this device
		String fileName = backupsFileName(product.manufacturerData.getSN());
		// Example: serial 12345678 gives Backups12345678.txt, cut to Backups1234, and every file
		// starting with that is deleted.
		if (product.isBluetooth()) {
			// Same shortened prefix as in dropProduct
			fileName = fileName.substring(0, fileName.length() - 8);
		}

		// Remove all device datas in files directory
		for (String fileNameTmp : App.getInstance().fileList()) {
			// Check if file for this device exists
			if (fileNameTmp.startsWith(fileName)) {
				dropFile(fileNameTmp);
			}
		}
	}
	
	/**
	 * Remove device in dfu directory
	 * @param product
	 */
	public void dropDfuProduct(Product product) {
		// Get name of file associate with this device
		String fileName = dfuName(product.manufacturerData.getType(), product.manufacturerData.getBleAddress());

		// Check if file for this device exists
		dropFile(fileName);
	}

	/**
	 * Name file depend of device serial number
	 */
	private String deviceFileName(String serialNumber) {
		// Serial 12345678 gives Device12345678.txt, the name getAllProductsInOrder later finds by
		// its Device prefix.
		return String.format("Device%s.txt", serialNumber);
	}

	/**
	 * Name file backups depend of device serial number
	 */
	private String backupsFileName(String serialNumber) {
		// Serial 12345678 gives Backups12345678.txt.
		return String.format("Backups%s.txt", serialNumber);
	}

	/**
     * Creation of product class corresponding to the manufacturerType (ipxType 0)
     * @param manufacturerType type of product
     * @return product (can be null if not recognized)
     */
    public Product createProductWithManufacturerType(int manufacturerType) {
        // IPX products built through this overload get ipx type 0.
        return createProductWithManufacturerType(manufacturerType, 0);
    }

	/**
	 * Creation of product class corresponding to the manufacturerType
	 *
	 * @param manufacturerType type of product
	 * @param ipxType ipx type (only used for an ipx product)
	 * @return product (can be null if not recognized)
	 */
	public Product createProductWithManufacturerType(int manufacturerType, int ipxType) {
		// Builds an empty product of the class matching manufacturerType, passing false to each
		// constructor where the demo factory passes true. A type with no case returns null, so
		// callers have to handle null. Nothing is added to a list or written here.
		Product product = null;
		switch (manufacturerType) {
            case CtesWFBL.MTYPE_WFIS:
                product = new WFIS(false);
                break;
            case CtesWFBL.MTYPE_WFMB_EU:
                product = new WFMB_EU(false);
                break;
            case CtesWFBL.MTYPE_WFMB_US:
                product = new WFMB_US(false);
                break;
            case CtesWFBL.MTYPE_WFIP_EU:
                product = new WFIP_EU(false);
                break;
            case CtesWFBL.MTYPE_WFIP_US:
                product = new WFIP_US(false);
                break;
            case CtesWFBL.MTYPE_LRIP_EU:
                product = new LRIP_EU(false);
                break;
            case CtesWFBL.MTYPE_LRIP_US:
                product = new LRIP_US(false);
                break;
            case CtesWFBL.MTYPE_LRFL_EU:
                product = new LRFL_EU(false);
                break;
            case CtesWFBL.MTYPE_LRFL_US:
                product = new LRFL_US(false);
                break;
            case CtesWFBL.MTYPE_LRMS_EU:
                product = new LRMS_EU(false);
                break;
            case CtesWFBL.MTYPE_LRMS_US:
                product = new LRMS_US(false);
                break;
            case CtesWFBL.MTYPE_LRMB_EU:
                product = new LRMB_EU(false);
                break;
            case CtesWFBL.MTYPE_LRMB_US:
                product = new LRMB_US(false);
                break;
            case CtesWFBL.MTYPE_LR_BST_25_EU:
                product = new LR_BST_25_EU(false);
                break;
            case CtesWFBL.MTYPE_LR_BST_25_US:
                product = new LR_BST_25_US(false);
                break;
            case CtesWFBL.MTYPE_LR_BST_AUTONOMOUS_EU:
                product = new LR_BST_AUTONOMOUS_EU(false);
                break;
            case CtesWFBL.MTYPE_LR_BST_AUTONOMOUS_US:
                product = new LR_BST_AUTONOMOUS_US(false);
                break;
            case CtesWFBL.MTYPE_LR_BST_REACT_EU:
                product = new LR_BST_REACT_EU(false);
                break;
            case CtesWFBL.MTYPE_LR_BST_REACT_US:
                product = new LR_BST_REACT_US(false);
                break;
            case CtesWFBL.MTYPE_LR_BST_REACT_4G_EU:
                product = new LR_BST_REACT_4G_EU(false);
                break;
            case CtesWFBL.MTYPE_LR_BST_REACT_4G_US:
                product = new LR_BST_REACT_4G_US(false);
                break;
            case CtesWFBL.MTYPE_LR_BST_REACT_4G_AU:
                product = new LR_BST_REACT_4G_AU(false);
                break;
            case CtesWFBL.MTYPE_LR_BST_4G_EU:
                product = new LR_BST_4G_EU(false);
                break;
            case CtesWFBL.MTYPE_LR_BST_4G_US:
                product = new LR_BST_4G_US(false);
                break;
            case CtesWFBL.MTYPE_BLIS:
                product = new BLIS(false);
                break;
            case CtesWFBL.MTYPE_BLIP:
                product = new BLIP(false);
                break;
            case CtesWFBL.MTYPE_BLNR:
                product = new BLNR(false);
                break;
            case CtesWFBL.MTYPE_WFOL:
                product = new WFOL(false);
                break;
            case CtesWFBL.MTYPE_BLOL:
                product = new BLOL(false);
                break;
            case CtesWFBL.MTYPE_BLAG:
                product = new BLAG(false);
                break;
            case CtesWFBL.MTYPE_SMART_IS:
                product = new SMART_IS(false);
                break;
            case CtesWFBL.MTYPE_JORO:
                product = new JORO(false);
                break;
            case CtesWFBL.MTYPE_LRIP_FL_EU:
                product = new LRIP_FL_EU(false);
                break;
            case CtesWFBL.MTYPE_LRIP_FL_US:
                product = new LRIP_FL_US(false);
                break;
            case CtesWFBL.MTYPE_LRIS_EU:
                product = new LRIS_EU(false);
                break;
            case CtesWFBL.MTYPE_LRIS_US:
                product = new LRIS_US(false);
                break;
            case CtesWFBL.MTYPE_TAGGY:
                product = new TAGGY(false);
                break;
            case CtesWFBL.MTYPE_LRMB_10_EU:
                product = new LRMB_10_EU(false);
                break;
            case CtesWFBL.MTYPE_LRMB_10_US:
                product = new LRMB_10_US(false);
                break;
            case CtesWFBL.MTYPE_LRMB_30_EU:
                product = new LRMB_30_EU(false);
                break;
            case CtesWFBL.MTYPE_LRMB_30_US:
                product = new LRMB_30_US(false);
                break;
            case CtesWFBL.MTYPE_LRIP_WAN:
                product = new LRIP_WAN(false);
                break;
            case CtesWFBL.MTYPE_LRBSTCOMPACT_EU:
                product = new LRBSTCOMPACT_EU(false);
                break;
            case 148:
                product = new LRMAS_EU(false);
                break;
            case CtesWFBL.MTYPE_LRMPC_EU:
                product = new LRMPC_EU(false);
                break;
            case CtesWFBL.MTYPE_LRPC_EU:
                product = new LRPC_EU(false);
                break;
            case CtesWFBL.MTYPE_LRPG_EU:
                product = new LRPG_EU(false);
                break;
            case CtesWFBL.MTYPE_LRPR_EU:
                product = new LRPR_EU(false);
                break;
            case CtesWFBL.MTYPE_LRPR_US:
                product = new LRPR_US(false);
                break;
            case CtesWFBL.MTYPE_LRAG_EU:
                product = new LRAG_EU(false);
                break;
            case CtesWFBL.MTYPE_LRAG_US:
                product = new LRAG_US(false);
                break;
            case CtesWFBL.MTYPE_LROL_EU:
                product = new LROL_EU(false);
                break;
            case CtesWFBL.MTYPE_LROL_US:
                product = new LROL_US(false);
                break;
            case CtesWFBL.MTYPE_LR_POOL_EXTENDER:
                product = new LR_POOL_EXTENDER(false);
                break;
            case CtesWFBL.MTYPE_LR_POOL_EXTENDER_US:
                product = new LR_POOL_EXTENDER_US(false);
                break;
            case CtesWFBL.MTYPE_IPX:
                product = new IPX(false);
                // Only the IPX case uses the ipxType argument, set right after construction.
                product.ipxData.setmIpxType(ipxType);
                break;
            case CtesWFBL.MTYPE_LRPC_VS_EU:
                product = new LRPC_VS_EU(false);
                break;
            case CtesWFBL.MTYPE_LRPC_VS2_EU:
                product = new LRPC_VS2_EU(false);
                break;
            case CtesWFBL.MTYPE_LRPB_LT_EU:
                product = new LRPB_LT_EU(false);
                break;
            case CtesWFBL.MTYPE_LRPG2_EU:
                product = new LRPG2_EU(false);
                break;
            case CtesWFBL.MTYPE_LRPS_WAN:
                product = new LRPS_WAN(false);
                break;
            case CtesWFBL.MTYPE_LRPB_VS_EU:
                product = new LRPB_VS_EU(false);
                break;
            case CtesWFBL.MTYPE_LRNIV_EU:
                product = new LRNIV_EU(false);
                break;
            case CtesWFBL.MTYPE_LRNIV_US:
                product = new LRNIV_US(false);
                break;
            case CtesWFBL.MTYPE_LRLIGHT_EU:
                product = new LRLIGHT_EU(false);
                break;
            case CtesWFBL.MTYPE_LRLIGHT_US:
                product = new LRLIGHT_US(false);
                break;
            case CtesWFBL.MTYPE_LRNIV_DIN:
                product = new LRNIV_DIN(false);
                break;
            case CtesWFBL.MTYPE_LRNIV_DIN_US:
                product = new LRNIV_DIN_US(false);
                break;
            case CtesWFBL.MTYPE_LRMS_RS485_EU:
                product = new LRMS_RS485_EU(false);
                break;
            case CtesWFBL.MTYPE_LRMS_RS485_US:
                product = new LRMS_RS485_US(false);
                break;
            case CtesWFBL.MTYPE_BLPC:
                product = new BLPC(false);
                break;
            case CtesWFBL.MTYPE_LRCAN_EU:
                product = new LRCAN_EU(false);
                break;
            case CtesWFBL.MTYPE_LRCAN_US:
                product = new LRCAN_US(false);
                break;
            case CtesWFBL.MTYPE_LRPH:
                product = new LRPH(false);
                break;
            case CtesWFBL.MTYPE_LRMS_RS485DIN_EU:
                product = new LRMS_RS485DIN_EU(false);
                break;
            case CtesWFBL.MTYPE_LRMS_RS485DIN_US:
                product = new LRMS_RS485DIN_US(false);
                break;
            case CtesWFBL.MTYPE_NXIN_EU:
                product = new NXIN_EU(false);
                break;
            case CtesWFBL.MTYPE_NXIN_US:
                product = new NXIN_US(false);
                break;
            case CtesWFBL.MTYPE_NXMOIST_EU:
                product = new NXMOIST_EU(false);
                break;
            case CtesWFBL.MTYPE_NXMOIST_US:
                product = new NXMOIST_US(false);
                break;
            case CtesWFBL.MTYPE_NXOUT_EU:
                product = new NXOUT_EU(false);
                break;
            case CtesWFBL.MTYPE_NXPULSE_EU:
                product = new NXPULSE_EU(false);
                break;
            case CtesWFBL.MTYPE_NXPULSE_US:
                product = new NXPULSE_US(false);
                break;
            case CtesWFBL.MTYPE_NXDOOR_EU:
                product = new NXDOOR_EU(false);
                break;
            case CtesWFBL.MTYPE_NXDOOR_US:
                product = new NXDOOR_US(false);
                break;
            case CtesWFBL.MTYPE_NXAIR_EU:
                product = new NXAIR_EU(false);
                break;
            case CtesWFBL.MTYPE_NXELEV_US:
                product = new NXELEV_US(false);
                break;
            case CtesWFBL.MTYPE_NXLEAK_EU:
                product = new NXLEAK_EU(false);
                break;
            case CtesWFBL.MTYPE_NXLEAK_US:
                product = new NXLEAK_US(false);
                break;
            case CtesWFBL.MTYPE_NXLIFTPUMP_EU:
                product = new NXLIFTPUMP_EU(false);
                break;
            case CtesWFBL.MTYPE_NXSKY_EU:
                product = new NXSKY_EU(false);
                break;
            case CtesWFBL.MTYPE_NXMOIST_WAN:
                product = new NXMOIST_WAN(false);
                break;
            case CtesWFBL.MTYPE_NXOUT_US:
                product = new NXOUT_US(false);
                break;
            case CtesWFBL.MTYPE_NXAIR_US:
                product = new NXAIR_US(false);
                break;
            case CtesWFBL.MTYPE_NXVIB_EU:
                product = new NXVIB_EU(false);
                break;
            case CtesWFBL.MTYPE_NXELEV_EU:
                product = new NXELEV_EU(false);
                break;
            case CtesWFBL.MTYPE_NXSKY_US:
                product = new NXSKY_US(false);
                break;
            case CtesWFBL.MTYPE_NXFAN_EU:
                product = new NXFAN_EU(false);
                break;
            case CtesWFBL.MTYPE_NXFAN_US:
                product = new NXFAN_US(false);
                break;
            case CtesWFBL.MTYPE_NXVIB_US:
                product = new NXVIB_US(false);
                break;
            case CtesWFBL.MTYPE_NXPOW_EU:
                product = new NXPOW_EU(false);
                break;
            case CtesWFBL.MTYPE_NXPOW_US:
                product = new NXPOW_US(false);
                break;
            case CtesWFBL.MTYPE_NXLIFTPUMP_US:
                product = new NXLIFTPUMP_US(false);
                break;
            default:
                break;
		}
		return product;
	}

	/**
	 * Mirrors createProductWithManufacturerType with true passed to each constructor, then fills
	 * demo data from packageName. Start and end of each call are written to the error log under
	 * the demoCreation tag.
	 */
	public Product createDemoProductWithManufacturerType(int manufacturerType, String packageName, int ipxType) {
		Product product = null;
        Log.e("demoCreation", "Start");
        switch (manufacturerType) {
            case CtesWFBL.MTYPE_WFIS:
                product = new WFIS(true);
                break;
            case CtesWFBL.MTYPE_WFMB_EU:
                product = new WFMB_EU(true);
                break;
            case CtesWFBL.MTYPE_WFMB_US:
                product = new WFMB_US(true);
                break;
            case CtesWFBL.MTYPE_WFIP_EU:
                product = new WFIP_EU(true);
                break;
            case CtesWFBL.MTYPE_WFIP_US:
                product = new WFIP_US(true);
                break;
            case CtesWFBL.MTYPE_LRIP_EU:
                product = new LRIP_EU(true);
                break;
            case CtesWFBL.MTYPE_LRIP_US:
                product = new LRIP_US(true);
                break;
            case CtesWFBL.MTYPE_LRFL_EU:
                product = new LRFL_EU(true);
                break;
            case CtesWFBL.MTYPE_LRFL_US:
                product = new LRFL_US(true);
                break;
            case CtesWFBL.MTYPE_LRMS_EU:
                product = new LRMS_EU(true);
                break;
            case CtesWFBL.MTYPE_LRMS_US:
                product = new LRMS_US(true);
                break;
            case CtesWFBL.MTYPE_LRMB_EU:
                product = new LRMB_EU(true);
                break;
            case CtesWFBL.MTYPE_LRMB_US:
                product = new LRMB_US(true);
                break;
            case CtesWFBL.MTYPE_LR_BST_25_EU:
                product = new LR_BST_25_EU(true);
                break;
            case CtesWFBL.MTYPE_LR_BST_25_US:
                product = new LR_BST_25_US(true);
                break;
            case CtesWFBL.MTYPE_LR_BST_AUTONOMOUS_EU:
                product = new LR_BST_AUTONOMOUS_EU(true);
                break;
            case CtesWFBL.MTYPE_LR_BST_AUTONOMOUS_US:
                product = new LR_BST_AUTONOMOUS_US(true);
                break;
            case CtesWFBL.MTYPE_LR_BST_REACT_EU:
                product = new LR_BST_REACT_EU(true);
                break;
            case CtesWFBL.MTYPE_LR_BST_REACT_US:
                product = new LR_BST_REACT_US(true);
                break;
            case CtesWFBL.MTYPE_LR_BST_REACT_4G_EU:
                product = new LR_BST_REACT_4G_EU(true);
                break;
            case CtesWFBL.MTYPE_LR_BST_REACT_4G_US:
                product = new LR_BST_REACT_4G_US(true);
                break;
            case CtesWFBL.MTYPE_LR_BST_REACT_4G_AU:
                product = new LR_BST_REACT_4G_AU(true);
                break;
            case CtesWFBL.MTYPE_LR_BST_4G_EU:
                product = new LR_BST_4G_EU(true);
                break;
            case CtesWFBL.MTYPE_LR_BST_4G_US:
                product = new LR_BST_4G_US(true);
                break;
            case CtesWFBL.MTYPE_BLIS:
                product = new BLIS(true);
                break;
            case CtesWFBL.MTYPE_BLIP:
                product = new BLIP(true);
                break;
            case CtesWFBL.MTYPE_BLNR:
                product = new BLNR(true);
                break;
            case CtesWFBL.MTYPE_WFOL:
                product = new WFOL(true);
                break;
            case CtesWFBL.MTYPE_BLOL:
                product = new BLOL(true);
                break;
            case CtesWFBL.MTYPE_BLAG:
                product = new BLAG(true);
                break;
            case CtesWFBL.MTYPE_SMART_IS:
                product = new SMART_IS(true);
                break;
            case CtesWFBL.MTYPE_JORO:
                product = new JORO(true);
                break;
            case CtesWFBL.MTYPE_LRIP_FL_EU:
                product = new LRIP_FL_EU(true);
                break;
            case CtesWFBL.MTYPE_LRIP_FL_US:
                product = new LRIP_FL_US(true);
                break;
            case CtesWFBL.MTYPE_LRIS_EU:
                product = new LRIS_EU(true);
                break;
            case CtesWFBL.MTYPE_LRIS_US:
                product = new LRIS_US(true);
                break;
            case CtesWFBL.MTYPE_TAGGY:
                product = new TAGGY(true);
                break;
            case CtesWFBL.MTYPE_LRMB_10_EU:
                product = new LRMB_10_EU(true);
                break;
            case CtesWFBL.MTYPE_LRMB_10_US:
                product = new LRMB_10_US(true);
                break;
            case CtesWFBL.MTYPE_LRMB_30_EU:
                product = new LRMB_30_EU(true);
                break;
            case CtesWFBL.MTYPE_LRMB_30_US:
                product = new LRMB_30_US(true);
                break;
            case CtesWFBL.MTYPE_LRIP_WAN:
                product = new LRIP_WAN(true);
                break;
            case CtesWFBL.MTYPE_LRBSTCOMPACT_EU:
                product = new LRBSTCOMPACT_EU(true);
                break;
            case 148:
                product = new LRMAS_EU(true);
                break;
            case CtesWFBL.MTYPE_LRMPC_EU:
                product = new LRMPC_EU(true);
                break;
            case CtesWFBL.MTYPE_LRPC_EU:
                product = new LRPC_EU(true);
                break;
            case CtesWFBL.MTYPE_LRPG_EU:
                product = new LRPG_EU(true);
                break;
            case CtesWFBL.MTYPE_LRPR_EU:
                product = new LRPR_EU(true);
                break;
            case CtesWFBL.MTYPE_LRPR_US:
                product = new LRPR_US(true);
                break;
            case CtesWFBL.MTYPE_LROL_EU:
                product = new LROL_EU(true);
                break;
            case CtesWFBL.MTYPE_LROL_US:
                product = new LROL_US(true);
                break;
            case CtesWFBL.MTYPE_LR_POOL_EXTENDER:
                product = new LR_POOL_EXTENDER(true);
                break;
            case CtesWFBL.MTYPE_LR_POOL_EXTENDER_US:
                product = new LR_POOL_EXTENDER_US(true);
                break;
            case CtesWFBL.MTYPE_IPX:
                product = new IPX(true);
                product.ipxData.setmIpxType(CtesWFBL.MIPXTYPE_SWEELER_ROBOT);
                product.ipxData.setmIpxType(ipxType);
                break;
            case CtesWFBL.MTYPE_LRPC_VS_EU:
                product = new LRPC_VS_EU(true);
                break;
            case CtesWFBL.MTYPE_LRPC_VS2_EU:
                product = new LRPC_VS2_EU(true);
                break;
            case CtesWFBL.MTYPE_LRPB_LT_EU:
                product = new LRPB_LT_EU(true);
                break;
            case CtesWFBL.MTYPE_LRPG2_EU:
                product = new LRPG2_EU(true);
                break;
            case CtesWFBL.MTYPE_LRPS_WAN:
                product = new LRPS_WAN(true);
                break;
            case CtesWFBL.MTYPE_LRPB_VS_EU:
                product = new LRPB_VS_EU(true);
                break;
            case CtesWFBL.MTYPE_LRNIV_EU:
                product = new LRNIV_EU(true);
                break;
            case CtesWFBL.MTYPE_LRNIV_US:
                product = new LRNIV_US(true);
                break;
            case CtesWFBL.MTYPE_LRLIGHT_EU:
                product = new LRLIGHT_EU(true);
                break;
            case CtesWFBL.MTYPE_LRLIGHT_US:
                product = new LRLIGHT_US(true);
                break;
            case CtesWFBL.MTYPE_LRNIV_DIN:
                product = new LRNIV_DIN(true);
                break;
            case CtesWFBL.MTYPE_LRNIV_DIN_US:
                product = new LRNIV_DIN_US(true);
                break;
            case CtesWFBL.MTYPE_LRMS_RS485_EU:
                product = new LRMS_RS485_EU(true);
                break;
            case CtesWFBL.MTYPE_LRMS_RS485_US:
                product = new LRMS_RS485_US(true);
                break;
            case CtesWFBL.MTYPE_BLPC:
                product = new BLPC(true);
                break;
            case CtesWFBL.MTYPE_LRCAN_EU:
                product = new LRCAN_EU(true);
                break;
            case CtesWFBL.MTYPE_LRCAN_US:
                product = new LRCAN_US(true);
                break;
            case CtesWFBL.MTYPE_LRPH:
                product = new LRPH(true);
                break;
            case CtesWFBL.MTYPE_LRMS_RS485DIN_EU:
                product = new LRMS_RS485DIN_EU(true);
                break;
            case CtesWFBL.MTYPE_LRMS_RS485DIN_US:
                product = new LRMS_RS485DIN_US(true);
                break;
            case CtesWFBL.MTYPE_NXIN_EU:
                product = new NXIN_EU(true);
                break;
            case CtesWFBL.MTYPE_NXIN_US:
                product = new NXIN_US(true);
                break;
            case CtesWFBL.MTYPE_NXMOIST_EU:
                product = new NXMOIST_EU(true);
                break;
            case CtesWFBL.MTYPE_NXMOIST_US:
                product = new NXMOIST_US(true);
                break;
            case CtesWFBL.MTYPE_NXOUT_EU:
                product = new NXOUT_EU(true);
                break;
            case CtesWFBL.MTYPE_NXPULSE_EU:
                product = new NXPULSE_EU(true);
                break;
            case CtesWFBL.MTYPE_NXPULSE_US:
                product = new NXPULSE_US(true);
                break;
            case CtesWFBL.MTYPE_NXDOOR_EU:
                product = new NXDOOR_EU(true);
                break;
            case CtesWFBL.MTYPE_NXDOOR_US:
                product = new NXDOOR_US(true);
                break;
            case CtesWFBL.MTYPE_NXAIR_EU:
                product = new NXAIR_EU(true);
                break;
            case CtesWFBL.MTYPE_NXELEV_US:
                product = new NXELEV_US(true);
                break;
            case CtesWFBL.MTYPE_NXLEAK_EU:
                product = new NXLEAK_EU(true);
                break;
            case CtesWFBL.MTYPE_NXLEAK_US:
                product = new NXLEAK_US(true);
                break;
            case CtesWFBL.MTYPE_NXLIFTPUMP_EU:
                product = new NXLIFTPUMP_EU(true);
                break;
            case CtesWFBL.MTYPE_NXSKY_EU:
                product = new NXSKY_EU(true);
                break;
            case CtesWFBL.MTYPE_NXMOIST_WAN:
                product = new NXMOIST_WAN(true);
                break;
            case CtesWFBL.MTYPE_NXOUT_US:
                product = new NXOUT_US(true);
                break;
            case CtesWFBL.MTYPE_NXAIR_US:
                product = new NXAIR_US(true);
                break;
            case CtesWFBL.MTYPE_NXVIB_EU:
                product = new NXVIB_EU(true);
                break;
            case CtesWFBL.MTYPE_NXELEV_EU:
                product = new NXELEV_EU(true);
                break;
            case CtesWFBL.MTYPE_NXSKY_US:
                product = new NXSKY_US(true);
                break;
            case CtesWFBL.MTYPE_NXFAN_EU:
                product = new NXFAN_EU(true);
                break;
            case CtesWFBL.MTYPE_NXFAN_US:
                product = new NXFAN_US(true);
                break;
            case CtesWFBL.MTYPE_NXVIB_US:
                product = new NXVIB_US(true);
                break;
            case CtesWFBL.MTYPE_NXPOW_EU:
                product = new NXPOW_EU(true);
                break;
            case CtesWFBL.MTYPE_NXPOW_US:
                product = new NXPOW_US(true);
                break;
            case CtesWFBL.MTYPE_NXLIFTPUMP_US:
                product = new NXLIFTPUMP_US(true);
                break;
            default:
                break;
        }

		// Demo data is loaded only for a recognised type. An unknown type returns null without
		// reading packageName.
		if (product != null) {
			product.initDataForDemo(packageName);
		}

        Log.e("demoCreation", "End");

		return product;
	}

	/**
	 * Get list of all current devices read in files directory
	 * 
	 * @return
	 */
	public ArrayList<Product> getAllProductsCache() {
		// Read file name in directory file
		ArrayList<Product> productList = new ArrayList<Product>();

        // Loads every Current file, in fileList order and unsorted. A file that does not decode is
        // deleted by loadProductFromFileName and skipped; a product without manufacturer data or
        // serial number is skipped while its file stays.
        for (String fileName : App.getInstance().fileList()) {
            // Check if it is a File for Product
            if (!fileName.startsWith("Current"))
                continue;

            // Load from file the product
            Product product = loadProductFromFileName(fileName);
            if (product == null) {
                continue;
            }

            if (product.manufacturerData == null || product.manufacturerData.getSN() == null) {
                continue;
            }

            // Add product
            productList.add(product);
        }
		return productList;
	}

	/**
	 * Get list of all devices read in files directory
	 *
	 * @return
	 */
	private ArrayList<Product> getAllProductsInOrder() {
        // Read file name in directory file
        ArrayList<Product> productList = new ArrayList<>();

        // Loads every Device file with the same deletion and skipping rules as for Current files,
        // then sorts the result by serial number before returning it.
        for (String fileName : App.getInstance().fileList()) {
            // Check if it is a File for Product
            if (!fileName.startsWith("Device"))
                continue;

            // Load from file the product
            Product product = loadProductFromFileName(fileName);
            if (product == null) {
                continue;
            }

            if (product.manufacturerData == null || product.manufacturerData.getSN() == null) {
                continue;
            }

            // Add product
            productList.add(product);

        }
        // Order in serialNumber
        sortListBySerialNumber(productList);
        return productList;
	}

    /**
     * Each ConnectedPool file is decoded by initConnectedPoolFromJSON; one that fails is deleted
     * by the loader and skipped.
     */
    private ArrayList<ConnectedPool> getAllConnectedPools() {
        // Read file name in directory file
        ArrayList<ConnectedPool> connectedpoolList = new ArrayList<ConnectedPool>();

        for (String fileName : App.getInstance().fileList()) {
            // Check if it is a File for productPool
            if (!fileName.startsWith("ConnectedPool"))
                continue;

            // Load from file the connected pool
            ConnectedPool connectedpool = loadConnectedPoolFromFileName(fileName);
            if (connectedpool != null) {
                // Add to the list
                connectedpoolList.add(connectedpool);
            }
        }
        return connectedpoolList;
    }

    /**
     * Same for ConnectedGarden files: a failure deletes the file and leaves the garden out.
     */
    private ArrayList<ConnectedGarden> getAllConnectedGardens() {
        // Read file name in directory file
        ArrayList<ConnectedGarden> connectedgardenList = new ArrayList<ConnectedGarden>();

        for (String fileName : App.getInstance().fileList()) {
            // Check if it is a File for productGarden
            if (!fileName.startsWith("ConnectedGarden"))
                continue;
            // Load from file the connected garden
            ConnectedGarden connectedgarden = loadConnectedGardenFromFileName(fileName);
            if (connectedgarden != null) {
                // Add garden to the list
                connectedgardenList.add(connectedgarden);
            }
        }
        return connectedgardenList;
    }

	/**
	 * Sorts in descending order because product2 is compared to product1, ignoring case, so ab2
	 * comes before AB1. If either product's manufacturer data or serial number is null, the
	 * comparator returns 1.
	 */
	private void sortListBySerialNumber(ArrayList<Product> productList) {
		Collections.sort(productList, new Comparator<Product>() {
            public int compare(Product product1, Product product2) {
                try {
                    return product2.manufacturerData.getSN().compareToIgnoreCase(product1.manufacturerData.getSN());
                } catch (NullPointerException e) {
                    return 1;
                }
            }
        });
	}

	/*
	 * Load from file current version of the device with the given id
	 */
	private Product loadProduct(String sn) {
		// Reads Device<serial>.txt; a file that is unreadable or of an unhandled type is deleted
		// as a side effect.
		return loadProductFromFileName(deviceFileName(sn));
	}

    /**
     * Answers by reading and decoding the Device file rather than checking the list; a corrupt
     * file gives false and is deleted on the way.
     */
    public boolean isDevicePersisted(Product device) {
        Product product = loadProduct(device.manufacturerData.getSN());
        return product != null;
    }

    /**
     * Returns the stored backups object, or an empty one when the file is missing or unreadable.
     */
    public JSONObject loadProductBackups(Product product) {
        return loadProductBackupsFromFileName(backupsFileName(product.manufacturerData.getSN()));
    }

    /**
     * The delete below covers every case where product stays null: read errors, JSON errors, and a
     * JSON whose mtype none of the branches of initFromJSON handle, since that method returns null
     * there. Such a Device file is removed on load.
     */
    private Product loadProductFromFileName(String fileName) {
        // Read file
        Product product = null;
        try {
            FileInputStream inputStream = App.getInstance().openFileInput(fileName);
            JSONObject jsonProduct = new JSONObject(readInputStream(inputStream));
            product = initFromJSON(jsonProduct);
        } catch (IOException | JSONException e) {
            // Error were encountered so file is probably corrupted, suppress it !
        }

        if (product == null) {
            File file = App.getInstance().getFileStreamPath(fileName);
            if (file.exists()) {
                file.delete();
            }
        }

        return product;
    }

    /**
     * A pool file that fails to read or decode is deleted, so it is not retried at the next start.
     */
    private ConnectedPool loadConnectedPoolFromFileName(String fileName) {
        // Read file
        ConnectedPool connectedpool = null;
        try {
            FileInputStream inputStream = App.getInstance().openFileInput(fileName);
            JSONObject jsonPool = new JSONObject(readInputStream(inputStream));
            connectedpool = initConnectedPoolFromJSON(jsonPool);
        } catch (IOException | JSONException e) {
            // Error were encountered so file is probably corrupted, suppress it !
        }

        if (connectedpool == null) {
            File file = App.getInstance().getFileStreamPath(fileName);
            if (file.exists()) {
                file.delete();
            }
        }

        return connectedpool;
    }

    /**
     * A garden file that fails to read or decode is deleted, like pool files.
     */
    private ConnectedGarden loadConnectedGardenFromFileName(String fileName) {
        // Read file
        ConnectedGarden connectedgarden = null;
        try {
            FileInputStream inputStream = App.getInstance().openFileInput(fileName);
            JSONObject jsonGarden = new JSONObject(readInputStream(inputStream));
            connectedgarden = initConnectedGardenFromJSON(jsonGarden);
        } catch (IOException | JSONException e) {
            // Error were encountered so file is probably corrupted, suppress it !
        }

        if (connectedgarden == null) {
            File file = App.getInstance().getFileStreamPath(fileName);
            if (file.exists()) {
                file.delete();
            }
        }

        return connectedgarden;
    }

	/**
	 * Unlike the other loaders, a broken backups file is left on disk and an empty object is
	 * returned.
	 */
	private JSONObject loadProductBackupsFromFileName(String fileName) {
		// Read file
		JSONObject jsonBackups = new JSONObject();
		try {
			FileInputStream inputStream = App.getInstance().openFileInput(fileName);
			// Read file
			jsonBackups = new JSONObject(readInputStream(inputStream));
		} catch (IOException | JSONException e) {
            // File missing or corrupted: empty backups are returned
        }
		return jsonBackups;
	}

	/**
	 * Use to create product object
	 * @param jsonProduct
	 * @return
	 */
	public Product initFromJSON(JSONObject jsonProduct) {
		// Reads the required integer mtype; a missing or non-numeric value throws and the catch
		// returns null. The matching class decodes the rest of the JSON, and any exception from
		// that also gives null. A type matched by no branch leaves product null, which is
		// returned.
		Product product = null;
		try {
			int manufacturerType = jsonProduct.getInt("mtype");
            if (manufacturerType == CtesWFBL.MTYPE_WFIS) {
				product = new WFIS();
				product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_WFIP_EU) {
                product = new WFIP_EU();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_WFIP_US) {
                product = new WFIP_US();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_WFMB_EU) {
				product = new WFMB_EU();
				product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_WFMB_US) {
                product = new WFMB_US();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LRIP_EU) {
                product = new LRIP_EU();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LRIP_US) {
                product = new LRIP_US();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LRFL_EU) {
                product = new LRFL_EU();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LRFL_US) {
                product = new LRFL_US();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LRMS_EU) {
                product = new LRMS_EU();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LRMS_US) {
                product = new LRMS_US();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LRMB_EU) {
                product = new LRMB_EU();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LRMB_US) {
                product = new LRMB_US();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LR_BST_25_EU) {
                product = new LR_BST_25_EU();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LR_BST_25_US) {
                product = new LR_BST_25_US();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LR_BST_AUTONOMOUS_EU) {
                product = new LR_BST_AUTONOMOUS_EU();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LR_BST_AUTONOMOUS_US) {
                product = new LR_BST_AUTONOMOUS_US();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LR_BST_REACT_EU) {
                product = new LR_BST_REACT_EU();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LR_BST_REACT_US) {
                product = new LR_BST_REACT_US();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LR_BST_4G_EU) {
                product = new LR_BST_4G_EU();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LR_BST_4G_US) {
                product = new LR_BST_4G_US();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LR_BST_REACT_4G_EU) {
                product = new LR_BST_REACT_4G_EU();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LR_BST_REACT_4G_US) {
                product = new LR_BST_REACT_4G_US();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LR_BST_REACT_4G_AU) {
                product = new LR_BST_REACT_4G_AU();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_BLIS) {
                product = new BLIS();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_BLIP) {
                product = new BLIP();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_BLNR) {
                product = new BLNR();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_WFOL) {
                product = new WFOL();
				product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_BLOL) {
                product = new BLOL();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_BLAG) {
                product = new BLAG();
                product.jsonDecode(jsonProduct);
			} else if (manufacturerType == CtesWFBL.MTYPE_SMART_IS) {
				product = new SMART_IS();
				product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_JORO) {
				product = new JORO();
				product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LRIP_FL_EU) {
                product = new LRIP_FL_EU();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LRIP_FL_US) {
                product = new LRIP_FL_US();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LRIS_EU) {
                product = new LRIS_EU();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LRIS_US) {
                product = new LRIS_US();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_TAGGY) {
                product = new TAGGY();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LRMB_10_EU) {
                product = new LRMB_10_EU();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LRMB_10_US) {
                product = new LRMB_10_US();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LRMB_30_EU) {
                product = new LRMB_30_EU();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LRMB_30_US) {
                product = new LRMB_30_US();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LRIP_WAN) {
                product = new LRIP_WAN();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == 148) {
                product = new LRMAS_EU();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LRMPC_EU) {
                product = new LRMPC_EU();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LRBSTCOMPACT_EU) {
                product = new LRBSTCOMPACT_EU();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LRPC_EU) {
                product = new LRPC_EU();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LRPG_EU) {
                product = new LRPG_EU();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LRPR_EU) {
                product = new LRPR_EU();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LRPR_US) {
                product = new LRPR_US();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LRAG_EU) {
                product = new LRAG_EU();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LRAG_US) {
                product = new LRAG_US();
                product.jsonDecode(jsonProduct);
			} else if (manufacturerType == CtesWFBL.MTYPE_LROL_EU) {
				product = new LROL_EU();
				product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LROL_US) {
                product = new LROL_US();
                product.jsonDecode(jsonProduct);
			} else if (manufacturerType == CtesWFBL.MTYPE_LR_POOL_EXTENDER) {
				product = new LR_POOL_EXTENDER();
				product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LR_POOL_EXTENDER_US) {
                product = new LR_POOL_EXTENDER_US();
                product.jsonDecode(jsonProduct);
			} else if (manufacturerType == CtesWFBL.MTYPE_IPX) {
				product = new IPX();
				product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LRPC_VS_EU) {
                product = new LRPC_VS_EU();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LRPC_VS2_EU) {
                product = new LRPC_VS2_EU();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LRPB_LT_EU) {
                product = new LRPB_LT_EU();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LRPG2_EU) {
                product = new LRPG2_EU();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LRPS_WAN) {
                product = new LRPS_WAN();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LRPB_VS_EU) {
                product = new LRPB_VS_EU();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LRNIV_EU) {
                product = new LRNIV_EU();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LRNIV_US) {
                product = new LRNIV_US();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LRLIGHT_EU) {
                product = new LRLIGHT_EU();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LRLIGHT_US) {
                product = new LRLIGHT_US();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LRNIV_DIN) {
                product = new LRNIV_DIN();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LRNIV_DIN_US) {
                product = new LRNIV_DIN_US();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LRMS_RS485_EU) {
                product = new LRMS_RS485_EU();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LRMS_RS485_US) {
                product = new LRMS_RS485_US();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_BLPC) {
                product = new BLPC();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LRCAN_EU) {
                product = new LRCAN_EU();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LRCAN_US) {
                product = new LRCAN_US();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LRPH) {
                product = new LRPH();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LRMS_RS485DIN_EU) {
                product = new LRMS_RS485DIN_EU();
                product.jsonDecode(jsonProduct);
            } else if (manufacturerType == CtesWFBL.MTYPE_LRMS_RS485DIN_US) {
                product = new LRMS_RS485DIN_US();
                product.jsonDecode(jsonProduct);

            } else if (Product.isNXProduct(manufacturerType)) {
                switch (manufacturerType) {
                    case CtesWFBL.MTYPE_NXIN_EU:
                        product = new NXIN_EU();
                        break;
                    case CtesWFBL.MTYPE_NXIN_US:
                        product = new NXIN_US();
                        break;
                    case CtesWFBL.MTYPE_NXMOIST_EU:
                        product = new NXMOIST_EU();
                        break;
                    case CtesWFBL.MTYPE_NXMOIST_US:
                        product = new NXMOIST_US();
                        break;
                    case CtesWFBL.MTYPE_NXOUT_EU:
                        product = new NXOUT_EU();
                        break;
                    case CtesWFBL.MTYPE_NXPULSE_EU:
                        product = new NXPULSE_EU();
                        break;
                    case CtesWFBL.MTYPE_NXPULSE_US:
                        product = new NXPULSE_US();
                        break;
                    case CtesWFBL.MTYPE_NXDOOR_EU:
                        product = new NXDOOR_EU();
                        break;
                    case CtesWFBL.MTYPE_NXDOOR_US:
                        product = new NXDOOR_US();
                        break;
                    case CtesWFBL.MTYPE_NXAIR_EU:
                        product = new NXAIR_EU();
                        break;
                    case CtesWFBL.MTYPE_NXELEV_US:
                        product = new NXELEV_US();
                        break;
                    case CtesWFBL.MTYPE_NXLEAK_EU:
                        product = new NXLEAK_EU();
                        break;
                    case CtesWFBL.MTYPE_NXLEAK_US:
                        product = new NXLEAK_US();
                        break;
                    case CtesWFBL.MTYPE_NXLIFTPUMP_EU:
                        product = new NXLIFTPUMP_EU();
                        break;
                    case CtesWFBL.MTYPE_NXSKY_EU:
                        product = new NXSKY_EU();
                        break;
                    case CtesWFBL.MTYPE_NXMOIST_WAN:
                        product = new NXMOIST_WAN();
                        break;
                    case CtesWFBL.MTYPE_NXOUT_US:
                        product = new NXOUT_US();
                        break;
                    case CtesWFBL.MTYPE_NXAIR_US:
                        product = new NXAIR_US();
                        break;
                    case CtesWFBL.MTYPE_NXVIB_EU:
                        product = new NXVIB_EU();
                        break;
                    case CtesWFBL.MTYPE_NXELEV_EU:
                        product = new NXELEV_EU();
                        break;
                    case CtesWFBL.MTYPE_NXSKY_US:
                        product = new NXSKY_US();
                        break;
                    case CtesWFBL.MTYPE_NXFAN_EU:
                        product = new NXFAN_EU();
                        break;
                    case CtesWFBL.MTYPE_NXFAN_US:
                        product = new NXFAN_US();
                        break;
                    case CtesWFBL.MTYPE_NXVIB_US:
                        product = new NXVIB_US();
                        break;
                    case CtesWFBL.MTYPE_NXPOW_EU:
                        product = new NXPOW_EU();
                        break;
                    case CtesWFBL.MTYPE_NXPOW_US:
                        product = new NXPOW_US();
                        break;
                    case CtesWFBL.MTYPE_NXLIFTPUMP_US:
                        product = new NXLIFTPUMP_US();
                        break;
                    default:
                        return null;
                }
                // Reached only when the switch assigned a product, since its default already
                // returned.
                product.jsonDecode(jsonProduct);
			}

		} catch (Exception e) {
			return null;
		}
		return product;
	}

    /**
     * Use to create connected pool object
     * @param jsonPool
     * @return
     */
    public ConnectedPool initConnectedPoolFromJSON(JSONObject jsonPool) {
        // Any exception during decoding returns null, which makes loadConnectedPoolFromFileName
        // delete the file.
        ConnectedPool connectedpool = null;
        try {
            connectedpool = new ConnectedPool();
            connectedpool.jsonDecode(jsonPool);

        } catch (Exception e) {
            return null;
        }
        return connectedpool;
    }

    /**
     * Same as initConnectedPoolFromJSON for gardens: any exception gives null and the loader then
     * deletes the file.
     */
    public ConnectedGarden initConnectedGardenFromJSON(JSONObject jsonGarden) {

        ConnectedGarden connectedgarden = null;
        try {
            connectedgarden = new ConnectedGarden();
            connectedgarden.jsonDecode(jsonGarden);
        } catch (Exception e) {
            return null;
        }
        return connectedgarden;
    }


	/*
	 * Load from file current version of the device with the given id
	 */
	private Product loadCurrentProduct(String sn) {
			// Unlike loadProductFromFileName, a file that fails to read or parse is kept on disk
			// and only null is returned. An empty serial number returns null before any file
			// access.
			if (sn.isEmpty()) {
				return null;
			}
			String fileName = String.format("Current%s.txt", sn);

			// Check if current file for this device exists
			Product product = null;
			File file = App.getInstance().getFileStreamPath(fileName);
			if (file.exists()) {
				try {
					FileInputStream inputStream = App.getInstance().openFileInput(fileName);
					JSONObject jsonProduct = new JSONObject(readInputStream(inputStream));
					product = initFromJSON(jsonProduct);
				} catch (IOException | JSONException e) {
                    // Unreadable file: no current product
                }
			}
			return product;
	}

	/**
	 * Convert JSONObject to an usable product
	 *
	 * @param jsonIJCModule
	 * @return An available product or null if the manufacturerType is not yet supported.
	 */
	public Product convertIJCModuleToProduct(JSONObject jsonIJCModule) {
		// manufacturerType is read as hexadecimal text, so "1A" parses to 26, and a missing field
		// leaves 0. The matched class decodes the platform JSON with jsonIJCDecode, and a type
		// matched by no branch returns null.
		Product product = null;

		// Determine manufacturerType
		int manufacturerType = 0;
		try {
			manufacturerType = Integer.parseInt(jsonIJCModule.getString("manufacturerType"), 16);
		} catch (JSONException e) {

        }

		// Determine ipxType
		int ipxType = 0;
		try {
			ipxType = Integer.parseInt(jsonIJCModule.getString("ipxType"), 16);
		} catch (JSONException e) {

        }

        if (manufacturerType == CtesWFBL.MTYPE_WFIS) {
            product = new WFIS();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_WFIP_EU) {
            product = new WFIP_EU();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_WFIP_US) {
            product = new WFIP_US();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_WFMB_EU) {
            product = new WFMB_EU();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_WFMB_US) {
            product = new WFMB_US();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_BLIS) {
            product = new BLIS();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_BLIP) {
            product = new BLIP();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_BLNR) {
            product = new BLNR();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_WFOL) {
            product = new WFOL();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_BLOL) {
            product = new BLOL();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_BLAG) {
            product = new BLAG();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_LRMB_EU) {
            product = new LRMB_EU();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_LRMB_US) {
            product = new LRMB_US();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_LR_BST_25_EU) {
            product = new LR_BST_25_EU();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_LR_BST_25_US) {
            product = new LR_BST_25_US();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_LR_BST_AUTONOMOUS_EU) {
            product = new LR_BST_AUTONOMOUS_EU();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_LR_BST_AUTONOMOUS_US) {
            product = new LR_BST_AUTONOMOUS_US();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_LRIP_EU) {
            product = new LRIP_EU();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_LRIP_US) {
            product = new LRIP_US();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_LRFL_EU) {
            product = new LRFL_EU();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_LRFL_US) {
            product = new LRFL_US();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_LRMS_EU) {
            product = new LRMS_EU();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_LRMS_US) {
            product = new LRMS_US();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_SMART_IS) {
            product = new SMART_IS();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_JORO) {
            product = new JORO();
            product.jsonIJCDecode(jsonIJCModule);
       } else if (manufacturerType == CtesWFBL.MTYPE_LRIP_FL_EU) {
           product = new LRIP_FL_EU();
           product.jsonIJCDecode(jsonIJCModule);
       } else if (manufacturerType == CtesWFBL.MTYPE_LRIP_FL_US) {
           product = new LRIP_FL_US();
           product.jsonIJCDecode(jsonIJCModule);
       } else if (manufacturerType == CtesWFBL.MTYPE_LRIS_EU) {
           product = new LRIS_EU();
           product.jsonIJCDecode(jsonIJCModule);
       } else if (manufacturerType == CtesWFBL.MTYPE_LRIS_US) {
           product = new LRIS_US();
           product.jsonIJCDecode(jsonIJCModule);
       } else if (manufacturerType == CtesWFBL.MTYPE_TAGGY) {
           product = new TAGGY();
           product.jsonIJCDecode(jsonIJCModule);
       } else if (manufacturerType == CtesWFBL.MTYPE_LRMB_10_EU) {
            product = new LRMB_10_EU();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_LRMB_10_US) {
            product = new LRMB_10_US();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_LRMB_30_EU) {
            product = new LRMB_30_EU();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_LRMB_30_US) {
            product = new LRMB_30_US();
            product.jsonIJCDecode(jsonIJCModule);
		} else if (manufacturerType == CtesWFBL.MTYPE_LRIP_WAN) {
			product = new LRIP_WAN();
			product.jsonIJCDecode(jsonIJCModule);
		} else if (manufacturerType == CtesWFBL.MTYPE_LRBSTCOMPACT_EU) {
			product = new LRBSTCOMPACT_EU();
			product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_LR_BST_4G_EU) {
            product = new LR_BST_4G_EU();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_LR_BST_4G_US) {
            product = new LR_BST_4G_US();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_LR_BST_REACT_EU) {
			product = new LR_BST_REACT_EU();
			product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_LR_BST_REACT_US) {
            product = new LR_BST_REACT_US();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_LR_BST_REACT_4G_EU) {
            product = new LR_BST_REACT_4G_EU();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_LR_BST_REACT_4G_US) {
            product = new LR_BST_REACT_4G_US();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_LR_BST_REACT_4G_AU) {
            product = new LR_BST_REACT_4G_AU();
            product.jsonIJCDecode(jsonIJCModule);
		} else if (manufacturerType == 148) {
			product = new LRMAS_EU();
			product.jsonIJCDecode(jsonIJCModule);
		} else if (manufacturerType == CtesWFBL.MTYPE_LRMPC_EU) {
			product = new LRMPC_EU();
			product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_LRPC_EU) {
            product = new LRPC_EU();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_LRPG_EU) {
            product = new LRPG_EU();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_LRPR_EU) {
            product = new LRPR_EU();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_LRPR_US) {
            product = new LRPR_US();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_LRAG_EU) {
            product = new LRAG_EU();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_LRAG_US) {
            product = new LRAG_US();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_LROL_EU) {
            product = new LROL_EU();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_LROL_US) {
            product = new LROL_US();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_LR_POOL_EXTENDER) {
            product = new LR_POOL_EXTENDER();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_LR_POOL_EXTENDER_US) {
            product = new LR_POOL_EXTENDER_US();
            product.jsonIJCDecode(jsonIJCModule);
		} else if (manufacturerType == CtesWFBL.MTYPE_IPX) {
			product = new IPX();
			product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_LRPC_VS_EU) {
            product = new LRPC_VS_EU();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_LRPC_VS2_EU) {
            product = new LRPC_VS2_EU();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_LRPB_LT_EU) {
            product = new LRPB_LT_EU();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_LRPG2_EU) {
            product = new LRPG2_EU();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_LRPS_WAN) {
            product = new LRPS_WAN();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_LRPB_VS_EU) {
            product = new LRPB_VS_EU();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_LRNIV_EU) {
            product = new LRNIV_EU();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_LRNIV_US) {
            product = new LRNIV_US();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_LRLIGHT_EU) {
            product = new LRLIGHT_EU();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_LRLIGHT_US) {
            product = new LRLIGHT_US();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_LRNIV_DIN) {
            product = new LRNIV_DIN();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_LRNIV_DIN_US) {
            product = new LRNIV_DIN_US();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_LRMS_RS485_EU) {
            product = new LRMS_RS485_EU();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_LRMS_RS485_US) {
            product = new LRMS_RS485_US();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_BLPC) {
            product = new BLPC();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_LRCAN_EU) {
            product = new LRCAN_EU();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_LRCAN_US) {
                product = new LRCAN_US();
                product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_LRPH) {
            product = new LRPH();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_LRMS_RS485DIN_EU) {
            product = new LRMS_RS485DIN_EU();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (manufacturerType == CtesWFBL.MTYPE_LRMS_RS485DIN_US) {
            product = new LRMS_RS485DIN_US();
            product.jsonIJCDecode(jsonIJCModule);
        } else if (Product.isNXProduct(manufacturerType)) {
            switch (manufacturerType) {
                case CtesWFBL.MTYPE_NXIN_EU:
                    product = new NXIN_EU();
                    break;
                case CtesWFBL.MTYPE_NXIN_US:
                    product = new NXIN_US();
                    break;
                case CtesWFBL.MTYPE_NXMOIST_EU:
                    product = new NXMOIST_EU();
                    break;
                case CtesWFBL.MTYPE_NXMOIST_US:
                    product = new NXMOIST_US();
                    break;
                case CtesWFBL.MTYPE_NXOUT_EU:
                    product = new NXOUT_EU();
                    break;
                case CtesWFBL.MTYPE_NXPULSE_EU:
                    product = new NXPULSE_EU();
                    break;
                case CtesWFBL.MTYPE_NXPULSE_US:
                    product = new NXPULSE_US();
                    break;
                case CtesWFBL.MTYPE_NXDOOR_EU:
                    product = new NXDOOR_EU();
                    break;
                case CtesWFBL.MTYPE_NXDOOR_US:
                    product = new NXDOOR_US();
                    break;
                case CtesWFBL.MTYPE_NXAIR_EU:
                    product = new NXAIR_EU();
                    break;
                case CtesWFBL.MTYPE_NXELEV_US:
                    product = new NXELEV_US();
                    break;
                case CtesWFBL.MTYPE_NXLEAK_EU:
                    product = new NXLEAK_EU();
                    break;
                case CtesWFBL.MTYPE_NXLEAK_US:
                    product = new NXLEAK_US();
                    break;
                case CtesWFBL.MTYPE_NXLIFTPUMP_EU:
                    product = new NXLIFTPUMP_EU();
                    break;
                case CtesWFBL.MTYPE_NXSKY_EU:
                    product = new NXSKY_EU();
                    break;
                case CtesWFBL.MTYPE_NXMOIST_WAN:
                    product = new NXMOIST_WAN();
                    break;
                case CtesWFBL.MTYPE_NXOUT_US:
                    product = new NXOUT_US();
                    break;
                case CtesWFBL.MTYPE_NXAIR_US:
                    product = new NXAIR_US();
                    break;
                case CtesWFBL.MTYPE_NXVIB_EU:
                    product = new NXVIB_EU();
                    break;
                case CtesWFBL.MTYPE_NXELEV_EU:
                    product = new NXELEV_EU();
                    break;
                case CtesWFBL.MTYPE_NXSKY_US:
                    product = new NXSKY_US();
                    break;
                case CtesWFBL.MTYPE_NXFAN_EU:
                    product = new NXFAN_EU();
                    break;
                case CtesWFBL.MTYPE_NXFAN_US:
                    product = new NXFAN_US();
                    break;
                case CtesWFBL.MTYPE_NXVIB_US:
                    product = new NXVIB_US();
                    break;
                case CtesWFBL.MTYPE_NXPOW_EU:
                    product = new NXPOW_EU();
                    break;
                case CtesWFBL.MTYPE_NXPOW_US:
                    product = new NXPOW_US();
                    break;
                case CtesWFBL.MTYPE_NXLIFTPUMP_US:
                    product = new NXLIFTPUMP_US();
                    break;
                default:
                    return null;
            }
            product.jsonIJCDecode(jsonIJCModule);
        }

		return product;
	}

	/**
	 *
	 * @param product
	 * @return
	 */
	public JSONObject getDeviceJSONRepresentationForPlatformAddition(Product product) {
		// Builds the body for adding a device to the platform: the product's category encoder
		// writes first, then the manufacturer data encoder, and id and programs are removed
		// afterwards so neither encoder can leave them in.
		JSONObject jsonRepresentation = new JSONObject();
		// Encoder according to the category of the product
		product.jsonIJCEncode(jsonRepresentation);
		// Encoder for ManufacturerData
		product.manufacturerData.jsonIJCEncode(jsonRepresentation);

		jsonRepresentation.remove("id");
		jsonRepresentation.remove("programs");

		return jsonRepresentation;
	}

	/**
	 *
	 * @param product
	 * @return
	 */
	public JSONObject getDeviceJSONRepresentationForPlatformUpdate(Product product) {
		// Builds the body for updating a device: the category encoder output plus id set to the
		// platform id, with programs removed; put replaces any id the encoder wrote.
		JSONObject jsonRepresentation = new JSONObject();
		// Encoder according to the category of the product
		product.jsonIJCEncode(jsonRepresentation);

		try {
			jsonRepresentation.put("id", product.manufacturerData.getIdIJC());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		jsonRepresentation.remove("programs");

		return jsonRepresentation;
	}

    /**
     * Replaces the serial number by the client id from the platform when both
     * are 14 characters long, share the same prefix and only differ by their
     * last two character pairs being swapped (pair before the last one not "00").
     * @param product with serial number signal
     * @param clientId from platform
     */
    public void checkClientIdInSN(Product product, String clientId) {
        // Worked example: serial ABCDEFGHIJ1234 and client id ABCDEFGHIJ3412 are both 14
        // characters and share the first ten, the serial's pair 12 is not 00 and equals the client
        // id's last pair 12, and the serial's last pair 34 equals the client id's pair 34, so the
        // serial becomes ABCDEFGHIJ3412. Any failed check returns with the serial unchanged.
        String sn = product.manufacturerData.getSN();
        if (sn.equals(clientId)) {
            // Do nothing
            return;
        }
        if (sn.length() != 14 || clientId.length() != 14) {
            // Do nothing
            return;
        }

        if (!sn.substring(0, sn.length() - 4).equals(clientId.substring(0, clientId.length() - 4))) {
            // Do nothing
            return;
        }

        // A serial whose third- and fourth-to-last characters are 00 is never replaced;
        // ABCDEFGHIJ0012 stays as it is.
        if  (sn.substring(sn.length() - 4, sn.length() - 2).equals("00")) {
            // Do nothing
            return;
        }

        if (sn.substring(sn.length() - 4, sn.length() - 2).equals(clientId.substring(clientId.length() - 2))) {
            if (sn.substring(sn.length() - 2).equals(clientId.substring(clientId.length() - 4, clientId.length() - 2))) {
                product.manufacturerData.setSN(clientId);
            }
        }
    }

	/**
	 * Save CSV file
	 *
	 * @param csvFileName
	 * @param csvData
	 */
	public static void saveCSVFile(String csvFileName, String csvData) {
        // Writes csvData to <name>.csv in the app's private files, replacing earlier content;
        // write errors are swallowed.
        try {
            String fileName = csvFileName(csvFileName);
            // Write csv data in files directory
            FileOutputStream outputStream = App.getInstance().openFileOutput(fileName, Context.MODE_PRIVATE);
            outputStream.write(csvData.getBytes());
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            return;
        }
	}

	/**
	 * File name for file CSV
	 *
     * @param csvFileName
	 * @return
	 */
	private static String csvFileName(String csvFileName) {
		// The name report gives report.csv.
		return String.format("%s.csv", csvFileName);
	}

	/**
	 * 
	 * @param csvFileName
	 * @return
	 */
	public static File loadCSVFile(String csvFileName) {
		// Returns the File only when it exists, so callers get null rather than a path to nothing.
		String fileName = csvFileName(csvFileName);

		// Check is file exists
		File file = App.getInstance().getFileStreamPath(fileName);
		if (file.exists()) {
            return file;
        }
		return null;
	}

	/**
	 * Save temperature schedule presets
	 * @param jsonObject
	 */
	public void saveTemperatureSchedulePresets(JSONObject jsonObject) {
		// Replaces temperature_schedule_presets.txt; from then on getTemperatureSchedulePresets
		// reads the file instead of the resource.
		File file = App.getInstance().getFileStreamPath(TEMPERATURE_SCHEDULE_PRESETS_FILENAME);

		// Remove before replacing with same name
		if (file.exists()) {
			file.delete();
		}

		// Write in files directory
		try {
			FileOutputStream outputStream = App.getInstance().openFileOutput(file.getName(), Context.MODE_PRIVATE);
			outputStream.write(jsonObject.toString().getBytes());
			outputStream.flush();
			outputStream.close();
		} catch (IOException e) {

		}
	}

	/**
	 * Remove temperature schedule presets
	 */
	public void unpersistTemperatureSchedulePresets() {
		// Deleting the file sends getTemperatureSchedulePresets back to the bundled resource.
		File file = App.getInstance().getFileStreamPath(TEMPERATURE_SCHEDULE_PRESETS_FILENAME);

		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Get temperature schedule presets
	 * @return
	 */
	public ArrayList<JSONObject> getTemperatureSchedulePresets() {
		// Same file-then-resource reading as the other presets, except the resource is not copied
		// to a file, so the stored file exists only after saveTemperatureSchedulePresets.
		File file = App.getInstance().getFileStreamPath(TEMPERATURE_SCHEDULE_PRESETS_FILENAME);
		JSONObject jsonTemperatureSchedulePresets = new JSONObject();

		// Read file due to modifications or not
		if (file.exists()) {
			// Read file
			try {
				FileInputStream inputStream = new FileInputStream(file);
				byte[] buffer = new byte[inputStream.available()];
				inputStream.read(buffer, 0, inputStream.available());
				inputStream.close();
				String json = new String(buffer);
				jsonTemperatureSchedulePresets = new JSONObject(json);
			} catch (IOException | JSONException e) {

			}
		} else {
			// Read raw
			try {
				// get temperature schedule presets
				InputStream inputStream = App.getInstance().getResources().openRawResource(R.raw.temperature_schedule_presets);
				byte[] buffer = new byte[inputStream.available()];
				inputStream.read(buffer, 0, inputStream.available());
				inputStream.close();
				String json = new String(buffer);
				jsonTemperatureSchedulePresets = new JSONObject(json);

			} catch (IOException | JSONException e) {

			}
		}

		ArrayList<JSONObject> temperatureSchedulePresets = new ArrayList<>();
		JSONArray jsonTemperatureSchedulePresetsArray = jsonTemperatureSchedulePresets.optJSONArray("values");
		if (jsonTemperatureSchedulePresetsArray != null) {
			for (int i = 0; i < jsonTemperatureSchedulePresetsArray.length(); i++) {
				try {
					JSONObject jsonTemperatureSchedulePreset = jsonTemperatureSchedulePresetsArray.getJSONObject(i);
					temperatureSchedulePresets.add(jsonTemperatureSchedulePreset);
				} catch (JSONException e) {
					// Suppress exception
					e.printStackTrace();
				}
			}
		}
		return temperatureSchedulePresets;
	}

    public ArrayList<JSONObject> getAvailableTemperatureSchedulePresetsFor(PoolProgramming.PoolProgram poolProgram) {
        // Only pool pump programs can take presets; any other program type gets an empty list.
        if (poolProgram.programType != PoolProgramming.PoolProgram.PoolProgramType.poolPump) {
            return new ArrayList<>();
        } else {

            // Filter presets already used by the program schedules
            ArrayList<JSONObject> temperatureSchedulePresets = getTemperatureSchedulePresets();
            ArrayList<JSONObject> availableTemperatureSchedulePresets = new ArrayList<>();
            // A copy is filtered so the loop still walks the full list. Presets whose id equals
            // the id of a schedule already in the program are removed; remove finds them because
            // both lists hold the same JSONObject references. Example: presets p1, p2, p3 and a
            // schedule with id p2 leave p1 and p3.
            availableTemperatureSchedulePresets.addAll(temperatureSchedulePresets);

            for (PoolProgramming.PoolProgram.TemperatureSchedule schedule: poolProgram.temperatureSchedules) {
                for (JSONObject temperatureSchedulePreset: temperatureSchedulePresets) {
                    String temperatureSchedulePresetId = temperatureSchedulePreset.optString("id");
                    if (temperatureSchedulePresetId.equals(schedule.id)) {
                        availableTemperatureSchedulePresets.remove(temperatureSchedulePreset);
                    }
                }
            }
            return availableTemperatureSchedulePresets;
        }
    }

	/**
	 * Removing all product and current files
	 * in files directory
	 */
	public void clearDatas() {
        // Iterates over a clone because dropProduct removes each product from devicesList, which
        // would break iteration over the list itself. Device and Current files are deleted;
        // customers, sites, pools and gardens only lose their in-memory lists through
        // clearAllLists.
        for (Product tmp : (ArrayList<Product>)devicesList.clone()) {
            dropProduct(tmp);
            dropCurrent(tmp);
        }
        clearAllLists();
	}

	/**
	 * Writes content under name in the app's private files directory, replacing any earlier file;
	 * a failure is logged with the DataManager tag and otherwise ignored.
	 */
	private void writeFile(String name, String content) {
		if (new File(name).exists())
			dropFile(name);

		try {
			FileOutputStream outputStream = App.getInstance().openFileOutput(name, Context.MODE_PRIVATE);
			outputStream.write(content.getBytes());
			outputStream.flush();
			outputStream.close();
		} catch (IOException e) {
			Log.e("DataManager", "Fail to write file");
		}
	}

	/**
	 * Deletes name from the app's files directory when it exists; a missing file is not treated as
	 * an error.
	 */
	private void dropFile(String name) {
		File file = App.getInstance().getFileStreamPath(name);
		if (file.exists())
			file.delete();
	}
}
