/*
 * Runs a repeating Bluetooth LE scan on a dedicated handler thread and turns advertisements into
 * updates of the app's product model. A lazily created singleton starts scans that run for
 * SCAN_DURATION, then stop, pause for SCAN_PAUSE and start again through mRunnableRestart; a scan
 * failure triggers the same restart. Results received while isScanning is set are parsed into
 * names, service UUIDs and manufacturer data, classified into a product type and IPX sub-type,
 * wrapped in a BLEDiscoveredDevices record and handed to notifyScannedDevice. notifyScannedDevice
 * finds or creates the matching Product in DataManager, updates it, and may post a BluetoothEvent.
 * A broadcast receiver follows the adapter's on/off state, stopping the scan and clearing
 * Bluetooth state on off, and restarting on on while the app is in the foreground.
 */
package fr.welmevio.connectedpool.com.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

public class BLE_Scanner {

    private static BLE_Scanner instance = null;

    /**
     * Length of one scan in milliseconds: each start arms mRunnableRestart this long after it, so
     * a scan runs about 10 s before it is stopped.
     */
    private int SCAN_DURATION = 10000;
    /**
     * Gap in milliseconds between stopping a scan and starting the next; with SCAN_DURATION the
     * cycle is 10000 ms of scanning plus 1000 ms of pause, about 11 s.
     */
    private int SCAN_PAUSE = 1 * 1000;

    /**
     * Bound to the BluetoothScan thread's looper; scan starts, stops and the restart timer all run
     * on it, one at a time in posting order.
     */
    private Handler handler;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothAdapter.LeScanCallback BLEScanCallback;
    private ScanCallback lollipopBLEScanCallback;

    /**
     * Written by the scan-thread runnables and onScanFailed, and read by the scan callbacks and
     * the receiver; volatile so each reader sees the latest value. Results arriving while it is
     * false are dropped.
     */
    private volatile Boolean isScanning;

    /**
     * Creates the scanner on first call; that call also starts the scan thread and registers the
     * Bluetooth state receiver on the application context, and later calls reuse both.
     */
    public static BLE_Scanner getInstance() {
        if (instance == null) {
            instance = new BLE_Scanner();
        }
        return instance;
    }

    private BLE_Scanner() {


        // The thread is started before its looper is fetched, because getLooper only returns a
        // looper for a running thread.
        HandlerThread handlerThread = new HandlerThread("BluetoothScan");
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        this.handler = new Handler(looper);

        this.mBluetoothAdapter = null;
        this.isScanning = false;

        // mBluetoothAdapter stays null when the system service is unavailable, and
        // startBLEScanDevices then does nothing.
        this.mBluetoothManager = (BluetoothManager) App.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
        if (this.mBluetoothManager != null) {
            this.mBluetoothAdapter = this.mBluetoothManager.getAdapter();

            // Legacy-style callback that forwards raw advertisement bytes to traiteAdvertisement
            // only while a scan is flagged active.
            this.BLEScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    if (isScanning) {
                        traiteAdvertisement(device, rssi, scanRecord);
                    }
                }
            };
        }

        // The same callback instance is passed to startScan, flushPendingScanResults and stopScan,
        // so the stop targets the scan that was started with it.
        this.lollipopBLEScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);

                // Results that arrive after stopBLEScan has cleared the flag are ignored here.
                if (isScanning) {
                    traiteScanResult(result);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                // The flag is cleared first, so the stop step of the restart skips stopScan;
                // pending timers are dropped and a restart is queued at once, which starts a new
                // scan after SCAN_PAUSE.
                isScanning = false;
                handler.removeCallbacksAndMessages(null);
                handler.post(mRunnableRestart);
            }
        };

        // Receiver for adapter state changes, registered at the end of the constructor, so it
        // stays registered for the life of the singleton.
        mBtaReceiver = new BroadcastReceiver() {

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // States other than STATE_OFF and STATE_ON, and the ERROR default, fall
                    // through the switch with no action.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            // new Handler() binds to the looper of the thread running onReceive,
                            // so this work runs after the broadcast returns, on that same thread.
                            new Handler().post(new Runnable() {
                                public void run() {
                                    if (isScanning) {
                                        stopBLEScan();
                                    }
                                    // Locks the shared device list while marking each product as
                                    // no longer reached by Bluetooth, so the loop is serialized
                                    // with other code that locks the same list.
                                    synchronized (DataManager.getInstance().getDevicesList()) {
                                        for (Product device : DataManager.getInstance().getDevicesList()) {
                                            device.communicationData.setByBluetooth(false);
                                        }
                                    }
                                    // The nearby list is emptied after the flags are cleared, and
                                    // only then are listeners told Bluetooth is off.
                                    DataManager.getInstance().getNearbyBluetoothDevicesList().clear();
                                    // 3: bluetooth turned off
                                    EventBus.getDefault().post(new BluetoothEvent(null, BluetoothEvent.BLUETOOTH_OFF, null));
                                }
                            });
                            break;
                        case BluetoothAdapter.STATE_ON:
                            new Handler().post(new Runnable() {
                                public void run() {
                                    // Scanning resumes automatically only while the app is in the
                                    // foreground; the ON event is posted either way.
                                    if (App.getInstance().isInForeground) {
                                        startBLEScanDevices();
                                    }
                                    // 2: bluetooth turned on
                                    EventBus.getDefault().post(new BluetoothEvent(null, BluetoothEvent.BLUETOOTH_ON, null));
                                }
                            });
                            break;
                    }
                }
            }
        };

        final IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        App.getInstance().registerReceiver(mBtaReceiver, filter);
    }




    private final BroadcastReceiver mBtaReceiver;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public boolean startBLEScanDevices() {
        if (BLEUtilitaires.isBluetoothLEStarted(App.getInstance())) {
            if (this.mBluetoothAdapter != null) {

                // Armed before the start is posted, so when the start is skipped for lack of
                // permission the cycle still retries after SCAN_DURATION plus SCAN_PAUSE, 11 s.
                handler.postDelayed(mRunnableRestart, SCAN_DURATION);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // An empty filter list delivers every advertisement; selection happens
                        // later in traiteScanResult by name, service UUIDs and manufacturer data.
                        List<ScanFilter> filters = new ArrayList<>();

                        ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();

                        // Low-latency mode scans with the highest duty cycle, trading battery for
                        // quicker discovery during each 10 s window.
                        settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

                        ScanSettings settings = settingsBuilder.build();
                        BluetoothLeScanner mLeScanner = mBluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
                        // From API 31 a scan needs the BLUETOOTH_SCAN runtime permission; without
                        // it the scan is not started and isScanning stays false.
                        if (Build.VERSION.SDK_INT >= 31) {
                            if (ContextCompat.checkSelfPermission(App.getInstance(), Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                                mLeScanner.startScan(filters, settings, lollipopBLEScanCallback);
                                isScanning = true;
                            }
                        } else {
                            mLeScanner.startScan(filters, settings, lollipopBLEScanCallback);
                            isScanning = true;
                        }
                    }
                });
            }
        }
        return this.isScanning;
    }

    /**
     * Cancels every pending runnable on the scan thread, including the restart timer and any
     * queued start, then queues the stop itself, which acts only if a scan is flagged active.
     */
    private void stopBLEScan() {
        handler.removeCallbacksAndMessages(null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isScanning) {
                    BluetoothLeScanner mLeScanner = mBluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
                    if (mLeScanner != null) {
                        // Pending batched results are flushed before the scan stops, and
                        // isScanning is cleared only after both calls.
                        mLeScanner.flushPendingScanResults(lollipopBLEScanCallback);
                        mLeScanner.stopScan(lollipopBLEScanCallback);
                    }
                    isScanning = false;
                }
            }
        });
    }


    /**
     * One restart cycle: stop the current scan, then start again after SCAN_PAUSE. The delayed
     * start is posted after stopBLEScan has emptied the queue, so it survives; startBLEScanDevices
     * then re-arms this runnable, keeping the loop running until stopBLEScanDevices empties the
     * queue.
     */
    private Runnable mRunnableRestart = new Runnable() {
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void run() {

            stopBLEScan();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startBLEScanDevices();
                }
            }, SCAN_PAUSE);

        }
    };

    /**
     * Ends the restart cycle and any queued start, then stops the running scan on the scan thread.
     */
    public void stopBLEScanDevices() {
        stopBLEScan();
    }






    /**
     * Maps a product type number to a DFU name; any type not listed yields an empty string.
     */
    private String nomDFU(int Type) {
        String nom = "";

        if (Type == 148) {
            nom = "DFU-LRMAS";
        }
        else if (Type == CtesWFBL.MTYPE_LRMPC_EU) {
            nom = "DFU-LRMPC";
        } else if (Type == CtesWFBL.MTYPE_LRPG_EU) {
            nom = "DFU-LRPG";
        }
        else if (Type == CtesWFBL.MTYPE_LRPR_EU) {
            nom = "DFU-LRPR";
        } else if (Type == CtesWFBL.MTYPE_LRPR_US) {
            nom = "DFU-LRPR-US";
        }
        else if (Type == CtesWFBL.MTYPE_LRPB_LT_EU) {
            nom = "DFU-LRPBLT";
        } else if (Type == CtesWFBL.MTYPE_LRPG2_EU) {
            nom = "DFU-LRPG2";
        } else if (Type == CtesWFBL.MTYPE_LRPS_WAN) {
            nom = "DFU-LRPSWAN";
        } else if (Type == CtesWFBL.MTYPE_LR_POOL_EXTENDER) {
            nom = "DFU-LREXT";
        } else if (Type == CtesWFBL.MTYPE_LR_POOL_EXTENDER_US) {
            nom = "DFU-LREXT-US";
        } else if (Type == CtesWFBL.MTYPE_LRLIGHT_EU) {
            nom = "DFU-LR-LIGHT";
        } else if (Type == CtesWFBL.MTYPE_LRLIGHT_US) {
            nom = "DFU-LR-LIGHT-US";
        }

        return nom;
    }




    /**
     * Maps the name a device advertises in DFU mode to a product type by exact, case-sensitive
     * comparison; an unknown name gives 0, which makes both traite methods drop the advertisement.
     */
    private int typeFromDFUName(String advertisedName, ArrayList<byte[]> arrayListBytes) {
        int mType = 0;
        if (advertisedName.equals("DFU-MAS")) {
            mType = 0x94;
        } else if (advertisedName.equals("DFU-MPC")) {
            mType = CtesWFBL.MTYPE_LRMPC_EU;
        } else if (advertisedName.equals("DFU-LRPC")) {
            mType = CtesWFBL.MTYPE_LRPC_EU;
        } else if (advertisedName.equals("DFU-LRPG")) {
            mType = CtesWFBL.MTYPE_LRPG_EU;
        } else if (advertisedName.equals("DFU-LRPR")) {
            mType = CtesWFBL.MTYPE_LRPR_EU;
        } else if (advertisedName.equals("DFU-LRPR-US")) {
            mType = CtesWFBL.MTYPE_LRPR_US;
        } else if (advertisedName.equals("DFU-LRPCVS")) {
            mType = CtesWFBL.MTYPE_LRPC_VS_EU;
        } else if (advertisedName.equals("DFU-LRPCVS2")) {
            mType = CtesWFBL.MTYPE_LRPC_VS2_EU;
        } else if (advertisedName.equals("DFU-LRPBLT")) {
            mType = CtesWFBL.MTYPE_LRPB_LT_EU;
        } else if (advertisedName.equals("DFU-LRPG2")) {
            mType = CtesWFBL.MTYPE_LRPG2_EU;
        } else if (advertisedName.equals("DFU-MASW")) {
            mType = CtesWFBL.MTYPE_LRPS_WAN;
        } else if (advertisedName.equals("DFU-BL")) {
            mType = CtesWFBL.MTYPE_BLNR;
        } else if (advertisedName.equals("DFU-BLIS")) {
            mType = CtesWFBL.MTYPE_BLIS;
        } else if (advertisedName.equals("DFU-BLIP")) {
            mType = CtesWFBL.MTYPE_BLIP;
        } else if (advertisedName.equals("DFU-BLOL")) {
            mType = CtesWFBL.MTYPE_BLOL;
        } else if (advertisedName.equals("DFU-LRIP")) {
            mType = CtesWFBL.MTYPE_LRIP_EU;
        } else if (advertisedName.equals("DFU-LRIP-US")) {
            mType = CtesWFBL.MTYPE_LRIP_US;
        } else if (advertisedName.equals("DFU-LRFL")) {
            mType = CtesWFBL.MTYPE_LRFL_EU;
        } else if (advertisedName.equals("DFU-LRFL-US")) {
            mType = CtesWFBL.MTYPE_LRFL_US;
        } else if (advertisedName.equals("DFU-LRMS")) {
            mType = CtesWFBL.MTYPE_LRMS_EU;
        } else if (advertisedName.equals("DFU-LRMS-US")) {
            mType = CtesWFBL.MTYPE_LRMS_US;
        } else if (advertisedName.equals("DFU-SMART-IS")) {
            mType = CtesWFBL.MTYPE_SMART_IS;
        } else if (advertisedName.equals("DFU-SJ")) {
            mType = CtesWFBL.MTYPE_JORO;
        } else if (advertisedName.equals("DFU-LRIPFL")) {
            mType = CtesWFBL.MTYPE_LRIP_FL_EU;
        } else if (advertisedName.equals("DFU-LRIPFL-US")) {
            mType = CtesWFBL.MTYPE_LRIP_FL_US;
        } else if (advertisedName.equals("DFU-LRIS")) {
            mType = CtesWFBL.MTYPE_LRIS_EU;
        } else if (advertisedName.equals("DFU-LRIS-US")) {
            mType = CtesWFBL.MTYPE_LRIS_US;
        } else if (advertisedName.equals("DFU-LRIPWAN")) {
            mType = CtesWFBL.MTYPE_LRIP_WAN;
        } else if (advertisedName.equals("DFU-LRAG")) {
            mType = CtesWFBL.MTYPE_LRAG_EU;
        } else if (advertisedName.equals("DFU-LRAG-US")) {
            mType = CtesWFBL.MTYPE_LRAG_US;
        } else if (advertisedName.equals("DFU-LROL")) {
            mType = CtesWFBL.MTYPE_LROL_EU;
        } else if (advertisedName.equals("DFU-LROL-US")) {
            mType = CtesWFBL.MTYPE_LROL_US;
        } else if (advertisedName.equals("DFU-LR-EXT")) {
            mType = CtesWFBL.MTYPE_LR_POOL_EXTENDER;
        } else if (advertisedName.equals("DFU-LR-EXT-US")) {
            mType = CtesWFBL.MTYPE_LR_POOL_EXTENDER_US;
        } else if (advertisedName.equals("DFU-LR-LIGHT")) {
            mType = CtesWFBL.MTYPE_LRLIGHT_EU;
        } else if (advertisedName.equals("DFU-LR-LIGHT-US")) {
            mType = CtesWFBL.MTYPE_LRLIGHT_US;
        } else if (advertisedName.equals("DFU-LRPR")) {
            mType = CtesWFBL.MTYPE_LRPR_EU;
        } else if (advertisedName.equals("DFU-LRPR-US")) {
            mType = CtesWFBL.MTYPE_LRPR_US;
        } else if (advertisedName.equals("DFU-LRNIV")) {
            mType = CtesWFBL.MTYPE_LRNIV_EU;
        } else if (advertisedName.equals("DFU-LRNIV-US")) {
            mType = CtesWFBL.MTYPE_LRNIV_US;
        } else if (advertisedName.equals("DFU-LRNIV-DIN")) {
            mType = CtesWFBL.MTYPE_LRNIV_DIN;
        } else if (advertisedName.equals("DFU-LRNIV-DIN-US")) {
            mType = CtesWFBL.MTYPE_LRNIV_DIN_US;
        } else if (advertisedName.equals("DFU-LRMS-RS485")) {
            mType = CtesWFBL.MTYPE_LRMS_RS485_EU;
        } else if (advertisedName.equals("DFU-LRMS-RS485-US")) {
            mType = CtesWFBL.MTYPE_LRMS_RS485_US;
        } else if (advertisedName.equals("DFU-LRCAN")) {
            mType = CtesWFBL.MTYPE_LRCAN_EU;
        } else if (advertisedName.equals("DFU-LRCAN-US")) {
            mType = CtesWFBL.MTYPE_LRCAN_US;
        } else if (advertisedName.equals("DFU-BLE")) {

            // The product index is carried in the manufacturer data
            for (byte[] data : arrayListBytes) {
                // Byte 10 is formatted as two hex digits and parsed back, which yields its
                // unsigned value: 0xC8 becomes "C8", then 200. Every entry of 11 bytes or more is
                // tried, and the last one for which DataManager builds a product decides the type.
                if (data.length >= 11) {
                    String pindexHexa = String.format("%02X", data[10]);
                    int pindex = Integer.parseInt(pindexHexa, 16);

                    Product product = DataManager.getInstance().createProductWithManufacturerType(pindex);
                    if (product != null) {
                        mType = product.manufacturerData.getType();
                    }
                }
            }
        } else if (advertisedName.equals("DFU-LRPBVS")) {
            mType = CtesWFBL.MTYPE_LRPB_VS_EU;
        } else if (advertisedName.equals("DFU-BLPC")) {
            mType = CtesWFBL.MTYPE_BLPC;
        } else if (advertisedName.equals("DFU-LRPH")) {
            mType = CtesWFBL.MTYPE_LRPH;
        }
        return mType;
    }


    /**
     * Checks every type of every available product category in order and returns the first match.
     * If none matches and a DFU service UUID is present, the type comes from the DFU name;
     * otherwise the result is 0.
     */
    private int productTypeFromAdvertise(final ArrayList<UUID> serviceUUIDs, final String advertisedName, final String advertisedShortName, final ArrayList<byte[]> arrayListBytes) {
        // The UUID sets compared below are looked up for the app's client ID.
        BleUUID bleUuid = new BleUUID(App.getInstance().getClientID());

        for (final Product.ProductCategory productCategory : WFBLUtils.getAvailableProductCategories()) {
            for (final int type : productCategory.getTypes()) {

                // 253: IPX product type
                if (type == CtesWFBL.MTYPE_IPX) {
                    // An IPX device can match on its short name alone, or on the first UUID of the
                    // robot set or of the generic IPX set; here one UUID is enough, unlike the
                    // rule below.
                    if (isPoolTechShortenedLocalName(advertisedShortName) || isSterilorEVOShortenedLocalName(advertisedShortName)) {
                        return type;
                    }

                    ArrayList<UUID> uuids = bleUuid.getServiceUUIDs(type, CtesWFBL.MIPXTYPE_SWEELER_ROBOT);
                    if (!uuids.isEmpty()) {
                        if (serviceUUIDs.contains(uuids.get(0))) {
                            return type;
                        }
                    }

                    uuids = bleUuid.getServiceUUIDs(CtesWFBL.MTYPE_IPX, -1);
                    if (!uuids.isEmpty()) {
                        if (serviceUUIDs.contains(uuids.get(0))) {
                            return type;
                        }
                    }
                }

                // General rule: every UUID listed for the type must be advertised, and extra
                // advertised UUIDs are allowed. A type with no listed UUIDs never matches here.
                ArrayList<UUID> uuids = bleUuid.getServiceUUIDs(type, -1);
                if (!uuids.isEmpty()) {
                    if (serviceUUIDs.containsAll(uuids)) {
                        return type;
                    }
                }
            }
        }

        // Reached only when no category type matched.
        if (serviceUUIDs.contains(BleUUID.UUID_WELMEVIO_DFU) || serviceUUIDs.contains(BleUUID.UUID_SECURED_DFU)) {
            return typeFromDFUName(advertisedName, arrayListBytes);
        }

        return 0;
    }



    /**
     * True when the whole short name is GEN_V, one digit, then any text, for example GEN_V2 or
     * GEN_V3X; matches() requires the pattern to cover the full string.
     */
    private boolean isPoolTechShortenedLocalName(String shortName) {
        String unknowntypetemp =  "GEN_V[0-9]{1}.*?";
        Pattern pt = Pattern.compile(unknowntypetemp);
        Matcher mt = pt.matcher(shortName);

        if (mt.matches()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True for names such as EVO_ABC_1234-567890-123, with optional trailing text: three capital
     * letters, then digit groups of 4, 6 and 3.
     */
    private boolean isSterilorEVOShortenedLocalName(String shortName) {
        String sterilorevo = "EVO_[A-Z]{3}_[0-9]{4}-[0-9]{6}-[0-9]{3}.*?";
        Pattern pt = Pattern.compile(sterilorevo);
        Matcher mt = pt.matcher(shortName);

        if (mt.matches()) {
            return true;
        } else {
            return false;
        }
    }



    /**
     * Picks the IPX sub-type in a fixed order: short-name patterns, then the robot UUID, the
     * voltage-regulator UUID, and finally the generic IPX UUID with the sub-type read from
     * manufacturer data. Returns 0 when none applies.
     */
    private int ipxTypeFromAdvertise(final ArrayList<UUID> serviceUUIDs, final String advertisedShortName, final ArrayList<byte[]> arrayListBytes) {
        int ipxtype = 0;
        BleUUID bleUuid = new BleUUID(App.getInstance().getClientID());


        if (isPoolTechShortenedLocalName(advertisedShortName)) {
            ipxtype = CtesWFBL.MIPXTYPE_POOLTECH;
            return ipxtype;
        } else if (isSterilorEVOShortenedLocalName(advertisedShortName)) {
            ipxtype = CtesWFBL.MIPXTYPE_STERILOR_EVO;
            return ipxtype;
        }
        ArrayList<UUID> uuids = bleUuid.getServiceUUIDs(CtesWFBL.MTYPE_IPX, CtesWFBL.MIPXTYPE_SWEELER_ROBOT);
        if (!uuids.isEmpty()) {
            if (serviceUUIDs.contains(uuids.get(0))) {
                ipxtype = CtesWFBL.MIPXTYPE_SWEELER_ROBOT;
                return ipxtype;
            }
        }

        uuids = bleUuid.getServiceUUIDs(CtesWFBL.MTYPE_IPX, CtesWFBL.MIPXTYPE_A2E_VOLTAGE_REGULATOR);
        if (!uuids.isEmpty()) {
            if (serviceUUIDs.contains(uuids.get(0))) {
                ipxtype = CtesWFBL.MIPXTYPE_A2E_VOLTAGE_REGULATOR;
                return ipxtype;
            }
        }

        uuids = bleUuid.getServiceUUIDs(CtesWFBL.MTYPE_IPX, -1);
        if (!uuids.isEmpty()) {
            if (serviceUUIDs.contains(uuids.get(0))) {
                // The IPX type is read from bytes 2 and 3 of the first long enough manufacturer data
                for (byte[] data : arrayListBytes) {
                    // An entry needs at least 4 bytes; if the generic UUID matches but no entry is
                    // long enough, 0 is returned.
                    if (data.length > 3) {
                        // Each byte is read as unsigned. For example, 0x01,0x02 gives 258 and
                        // 0x00,0x85 gives 133.
                        ipxtype = ((data[2] & 0xFF) << 8) + (data[3] & 0xFF);
                        return ipxtype;
                    }
                }
            }
        }
        return ipxtype;
    }



    /**
     * Returns byte 10 of the first manufacturer data entry longer than 10 bytes, or 0 when there
     * is none. The byte is sign-extended, so 0x02 gives 2 but 0xFE gives -2.
     */
    private int ipxDeviceState(ArrayList<byte[]> arrayListBytes) {
        int ipxDeviceState = 0;

        for (byte[] stateByteArray : arrayListBytes) {
            if (stateByteArray.length > 10) {
                ipxDeviceState = stateByteArray[10];
                return ipxDeviceState;
            }
        }

        return ipxDeviceState;
    }


    /**
     * Same classification and record building as traiteScanResult, fed with raw advertisement
     * bytes from the legacy callback.
     */
    private void traiteAdvertisement(BluetoothDevice mBLEDevice, int mRssi, byte[] scanRecord) {
        String mName;

        BLEDiscoveredDevices bleDevice = new BLEDiscoveredDevices();

        String shortName = BLEUtilitaires.getShortenedLocalName(scanRecord);
        String completeName = BLEUtilitaires.getCompleteLocalName(scanRecord);

        ArrayList<UUID> serviceUUIDs = BLEUtilitaires.extractUuids(scanRecord);
        ArrayList<byte[]> arrayListBytes = BLEUtilitaires.extractManufacturerDataBytes(scanRecord);

        // Advertisements without a complete local name are dropped before any classification.
        if (completeName.isEmpty()) {
            return;
        }

        int productType = productTypeFromAdvertise(serviceUUIDs, completeName, shortName, arrayListBytes);
        int ipxType = ipxTypeFromAdvertise(serviceUUIDs, shortName, arrayListBytes);

        int ipxDeviceState = ipxDeviceState(arrayListBytes);


        // Unrecognised devices stop here; the IPX type and state computed above are only used past
        // this point.
        if (productType == 0) {
            return;
        }

        mName = completeName.trim();

        bleDevice.mAdresse = mBLEDevice.getAddress();
        bleDevice.mRssi = mRssi;
        bleDevice.mBLEDevice = mBLEDevice;

        // A DFU service UUID takes precedence over the other rules: the name is kept whole and
        // install mode is off.
        if (serviceUUIDs.contains(BleUUID.UUID_WELMEVIO_DFU) || serviceUUIDs.contains(BleUUID.UUID_SECURED_DFU)) {
            bleDevice.mbIsInDFU = true;
            bleDevice.mbIsInInstall = false;
            bleDevice.mName = mName;
        } else {

            if (productType != CtesWFBL.MTYPE_IPX) {
                bleDevice.mbIsInDFU = false;
                // A trailing "I" in the name means install mode
                if (mName.length() >= 1) {
                    bleDevice.mName = mName.substring(0, mName.length() - 1);
                    if (mName.substring(mName.length() - 1).equalsIgnoreCase("I")) {
                        bleDevice.mbIsInInstall = true;
                    } else {
                        bleDevice.mbIsInInstall = false;
                    }
                } else {
                    bleDevice.mName = mName;
                }
            } else {
                // IPX V3 device state 2 means DFU mode
                bleDevice.mbIsInDFU = (ipxDeviceState == 2) && (ipxType == CtesWFBL.MIPXTYPE_A2E_VOLTAGE_REGULATOR);
                bleDevice.mbIsInInstall = false;
                bleDevice.mName = mName;
                bleDevice.dataBytes = arrayListBytes;
            }
        }

        // dataBytes is set on every record that reaches this point, so notifyScannedDevice can
        // iterate it.
        bleDevice.mType = productType;
        bleDevice.mIpxType = ipxType;
        bleDevice.dataBytes = arrayListBytes;

        notifyScannedDevice(bleDevice);
    }

    /**
     * Handles results from the ScanCallback: the record's raw bytes are parsed again with
     * BLEUtilitaires, so the outcome follows the same rules as traiteAdvertisement.
     */
    private void traiteScanResult(ScanResult result) {

        ScanRecord scanRecord = result.getScanRecord();

        byte[] scanRecordByte = scanRecord.getBytes();

        BluetoothDevice mBLEDevice = result.getDevice();
        int mRssi = result.getRssi();

        String mName;

        BLEDiscoveredDevices bleDevice = new BLEDiscoveredDevices();

        String shortName = BLEUtilitaires.getShortenedLocalName(scanRecordByte);
        String completeName = BLEUtilitaires.getCompleteLocalName(scanRecordByte);

        ArrayList<UUID> serviceUUIDs = BLEUtilitaires.extractUuids(scanRecordByte);
        ArrayList<byte[]> arrayListBytes = BLEUtilitaires.extractManufacturerDataBytes(scanRecordByte);


        if (completeName.isEmpty()) {
            return;
        }

        int productType = productTypeFromAdvertise(serviceUUIDs, completeName, shortName, arrayListBytes);
        int ipxType = ipxTypeFromAdvertise(serviceUUIDs, shortName, arrayListBytes);
        int ipxDeviceState = ipxDeviceState(arrayListBytes);

        if (productType == 0) {
            return;
        }

        mName = completeName.trim();

        bleDevice.mAdresse = mBLEDevice.getAddress();
        bleDevice.mRssi = mRssi;
        bleDevice.mBLEDevice = mBLEDevice;

        if (serviceUUIDs.contains(BleUUID.UUID_WELMEVIO_DFU) || serviceUUIDs.contains(BleUUID.UUID_SECURED_DFU)) {
            bleDevice.mbIsInDFU = true;
            bleDevice.mbIsInInstall = false;
            bleDevice.mName = mName;
        } else {

            if (productType != CtesWFBL.MTYPE_IPX) {
                bleDevice.mbIsInDFU = false;
                // A trailing "I" in the name means install mode
                if (mName.length() >= 1) {
                    bleDevice.mName = mName.substring(0, mName.length() - 1);

                    if (mName.substring(mName.length() - 1).equalsIgnoreCase("I")) {
                        bleDevice.mbIsInInstall = true;
                    } else {
                        bleDevice.mbIsInInstall = false;
                    }
                } else {
                    bleDevice.mName = mName;
                }
            } else {
                // IPX V3 device state 2 means DFU mode
                bleDevice.mbIsInDFU = (ipxDeviceState == 2) && (ipxType == CtesWFBL.MIPXTYPE_A2E_VOLTAGE_REGULATOR);
                bleDevice.mbIsInInstall = false;
                bleDevice.mName = mName;
                bleDevice.dataBytes = arrayListBytes;
            }
        }

        bleDevice.mType = productType;
        bleDevice.mIpxType = ipxType;
        bleDevice.dataBytes = arrayListBytes;

        notifyScannedDevice(bleDevice);
    }

    /**
     * Merges one discovered device into the product model. It derives a serial number, finds the
     * product by serial or BLE address or creates it, then refreshes firmware, mode, RSSI and the
     * Bluetooth link. It records the product as nearby and posts a scan event when the product was
     * created or its mode changed.
     */
    private void notifyScannedDevice(BLEDiscoveredDevices bleDevice) {


        String mSN = "";

        byte subFirmwareByte = 0;
        // Robots keep firmware 1.0.0 unless their manufacturer data carries the marker checked
        // below.
        String mSubFirmware = "1.0.0";

        if (!bleDevice.dataBytes.isEmpty()) {
            for (byte[] data : bleDevice.dataBytes) {
                if (data.length >= 11) {
                    // Bytes 2 to 8 are used (7 bytes; the end index 9 is exclusive), as hex text
                    // with spaces removed, after the type as two hex digits. Each entry of 11
                    // bytes or more overwrites mSN, so the last one wins.
                    byte[] utcBytes = Arrays.copyOfRange(data, 2, 9);
                    String utcHex = Utilitaires.toHexa(utcBytes);
                    utcHex = utcHex.replace(" ", "");
                    mSN = String.format("%02X", bleDevice.mType) + utcHex;
                }

                if (bleDevice.mIpxType == CtesWFBL.MIPXTYPE_SWEELER_ROBOT) {
                    // Marker for the newer robot firmware: byte 16 equals 0x31 or byte 17 equals
                    // 0x82. When it is present, byte 8 is kept and stored below as the battery
                    // voltage.
                    if ((data.length >= 18)
                            && ((data[16] == 0x31) || (data[17] == (byte) 0x82))) {
                        subFirmwareByte = data[8];
                        mSubFirmware = "2.0.0";
                    }
                }
            }
        }

        // IPX serial numbers are built from the type, IPX type and BLE address
        if (bleDevice.mIpxType == CtesWFBL.MIPXTYPE_SWEELER_ROBOT) {
            mSN = String.format("%02X%04X%02X%02X%s%04X", bleDevice.mType, bleDevice.mIpxType, 1, 0, bleDevice.mAdresse.replace(":", "").toUpperCase(), 1);
        } else if (bleDevice.mIpxType == CtesWFBL.MIPXTYPE_A2E_VOLTAGE_REGULATOR) {
            mSN = String.format("%02X%04X%02X%02X%s%04X", bleDevice.mType, bleDevice.mIpxType, 1, 1, bleDevice.mAdresse.replace(":", "").toUpperCase(), 1);
        } else if (bleDevice.mIpxType == CtesWFBL.MIPXTYPE_POOLTECH) {
            mSN = String.format("%02X%04X%02X%02X%s%04X", bleDevice.mType, bleDevice.mIpxType, 2, 2, bleDevice.mAdresse.replace(":", "").toUpperCase(), 1);
        } else if (bleDevice.mIpxType == CtesWFBL.MIPXTYPE_STERILOR_EVO) {
            mSN = String.format("%02X%04X%02X%02X%s%04X", bleDevice.mType, bleDevice.mIpxType, 2, 2, bleDevice.mAdresse.replace(":", "").toUpperCase(), 1);
        }

        Product product = null;

        // Lookup order is serial number first, then BLE address, so a product known by either one
        // is reused.
        if (!mSN.isEmpty()) {
            product = DataManager.getInstance().getDevice(mSN);
        }

        if (product == null) {
            if (bleDevice.mAdresse != null) {
                product = DataManager.getInstance().getDeviceWithAddress(bleDevice.mAdresse);
            }
        }

        boolean notify = false;
        if (product == null) {
            // A new product gets the address, the name and, when one was derived, the serial, and
            // it always requests an event.
            product = DataManager.getInstance().createProductWithManufacturerType(bleDevice.mType, bleDevice.mIpxType);
            product.manufacturerData.setBleAddress(bleDevice.mAdresse);
            product.generalData.setName(bleDevice.mName);
            if (!mSN.isEmpty()) product.manufacturerData.setSN(mSN);

            notify = true;
        }


        // Found products also take the address just seen, including one matched by serial.
        product.manufacturerData.setBleAddress(bleDevice.mAdresse);

        // Robot firmware is written on every advertisement; the battery value only when the
        // newer-firmware marker was seen.
        if (product.ipxData != null) {
            if (product.ipxData.getmIpxType() == CtesWFBL.MIPXTYPE_SWEELER_ROBOT) {
                product.manufacturerData.setVSoft(mSubFirmware);
                if (!mSubFirmware.equals("1.0.0"))
                {
                    // The byte is read as unsigned, so a byte of 0x90 stores 144.
                    product.generalData.setBatteryVoltage(subFirmwareByte & 0xFF);
                }
            }
        }

        // Mode priority is DFU, then install, then production, then normal; an event is requested
        // only when the stored mode actually changes.
        if (bleDevice.mbIsInDFU) {
            if (!product.communicationData.communicationMode.equals(CommunicationData.CommunicationMode.DFU)) {
                product.communicationData.communicationMode = CommunicationData.CommunicationMode.DFU;
                notify = true;
            }
        } else if (bleDevice.mbIsInInstall) {
            if (!product.communicationData.communicationMode.equals(CommunicationData.CommunicationMode.I)) {
                product.communicationData.communicationMode = CommunicationData.CommunicationMode.I;

                notify = true;
            }
        } else if (bleDevice.mbIsInProduction) {
            if (!product.communicationData.communicationMode.equals(CommunicationData.CommunicationMode.P)) {
                product.communicationData.communicationMode = CommunicationData.CommunicationMode.P;
                notify = true;
            }
        } else {
            if (!product.communicationData.communicationMode.equals(CommunicationData.CommunicationMode.N)) {
                product.communicationData.communicationMode = CommunicationData.CommunicationMode.N;
                notify = true;
            }
        }


        // The raw RSSI is turned into a level by GeneralData.RssiRawToLevel and stored only when
        // it differs, without requesting an event.
        if (product.generalData.getRssi() != GeneralData.RssiRawToLevel(bleDevice.mRssi)) {
            product.generalData.setRssi(GeneralData.RssiRawToLevel(bleDevice.mRssi));
        }



        // Stores the scanned BluetoothDevice when the product has none or is not marked as reached
        // by Bluetooth; otherwise it sets the by-Bluetooth flag to true.
        if (product.communicationData.getBluetoothDevice() == null || !product.communicationData.isByBluetooth()) {
            product.communicationData.setBluetoothDevice(bleDevice.mBLEDevice);
        } else {
            product.communicationData.setByBluetooth(true);
        }

        // A product in DFU mode is added to the nearby list only when absent, and that addition
        // cancels the event even for a new product or a mode change. Other products go to
        // addProductToBluetoothNearbyDevicesList on every advertisement.
        if (product.communicationData.communicationMode == CommunicationData.CommunicationMode.DFU) {

            Product nearbyProduct = DataManager.getInstance().getNearbyBluetoothDevice(product);
            if (nearbyProduct == null) {
                DataManager.getInstance().addProductToBluetoothNearbyDevicesList(product);
                notify = false;
            }
        } else {
            DataManager.getInstance().addProductToBluetoothNearbyDevicesList(product);
        }

        // The event carries the product; its BLUETOOTH_SCAN kind sets it apart from the on and off
        // events posted by the receiver.
        if (notify) {

            // 1: device found
            EventBus.getDefault().post(new BluetoothEvent(product, BluetoothEvent.BLUETOOTH_SCAN, null));
        }
    }
}
