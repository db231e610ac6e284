/*
 * Manages one Bluetooth LE link at a time to a product and exchanges request and answer frames
 * with it through the Android GATT callback chain. connect() opens the link, and each setup
 * callback starts the next step: service discovery, notification descriptors, an MTU request, an
 * RSSI read and, when an auth characteristic exists, a nonce-based handshake. The link then
 * switches to CONNECTED and the product's requester is told. execRequests() then sends the queued
 * frames one at a time, encrypted once a nonce is known, and gathers the notified answers until
 * the frame manager marks a command complete. Results, alerts, timeouts and disconnections all
 * reach the requester as BluetoothEvent codes. GATT calls and reconnect attempts are posted on a
 * main-looper handler, and state plus the flags below carry progress between callbacks.
 */
package fr.welmevio.connectedpool.com.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.requesters.BluetoothIPXRequester;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Log;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class BleIPXManager {

    /**
     * Standard Client Characteristic Configuration descriptor UUID; writing
     * ENABLE_NOTIFICATION_VALUE to it makes the peripheral push value changes.
     */
    private static final UUID UUID_CCC = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    /**
     * Base delay in milliseconds; both connection timeouts use three times this value, that is
     * 30000 ms.
     */
    private static final int TIMEOUT_VALUE = 10 * 1000;
    /**
     * Delay in milliseconds allowed for a full answer after each written request before the link
     * is ended and BLE_MANAGER_REQUEST_TIMEOUT is reported.
     */
    private static final int TIMEOUT_VALUE_REQUEST = 20 * 1000;

    /**
     * Event codes sent to the product's BluetoothIPXRequester inside BluetoothEvent; an alert code
     * from the frame manager can be sent in their place.
     */
    public static final int BLE_MANAGER_SUCCESS = 4902;
    public static final int BLE_MANAGER_CONNECT_TIMEOUT = 4904;
    public static final int BLE_MANAGER_CONNECT_TIMEOUT_2 = 4905;
    public static final int BLE_MANAGER_REQUEST_TIMEOUT = 4906;
    public static final int BLE_MANAGER_CONNECTED_AGAIN = 4907;
    public static final int BLE_MANAGER_DISCONNECTED = 4908;
    public static final int BLE_IPX_MANAGER_CONNECTED = 4911;

    /**
     * Format key with one integer placeholder, so String.format(RESULT, 3) gives
     * "BleIPXManager_result_3".
     */
    public static final String RESULT = "BleIPXManager_result_%d";
    /**
     * Bundle key under which the RSSI bucket from onReadRemoteRssi is passed with the connected
     * events.
     */
    public static final String RSSI = "BleIPXManager_rssi";

    /**
     * Ascending thresholds in dBm that map a raw RSSI to a bucket from 0 to 4; each threshold the
     * reading reaches adds one.
     */
    private static final int[] RSSILEVELS = new int[] { -100, -90, -80, -60 };

    /**
     * Lazily created single instance, shared by every caller of getInstance().
     */
    private static BleIPXManager instance = null;

    //Gestion MTU
    private boolean MTUHasBeenRequested = false;
    /**
     * MTUHasBeenRequested marks an MTU change asked for by this class, so only that change
     * continues to the RSSI read; MTUHasBeenUpdated skips the MTU request once a size has been
     * agreed.
     */
    private boolean MTUHasBeenUpdated = false;

    // Context
    private Context mContext = App.getInstance();
    // UUID
    private BleUUID mBleUUID = new BleUUID(App.getInstance().getClientID());
    // Product
    private Product mProduct = null;
    // Bluetooth
    private BluetoothDevice mBluetoothDevice = null;
    /**
     * Replaced by each connectGatt() call, including the retries inside the callbacks, so posted
     * close() calls act on whichever connection is current when they run.
     */
    private BluetoothGatt mBluetoothGatt = null;

    /**
     * Holds "DISCONNECTED", "CONNECTING" or "CONNECTED"; the setup callbacks act only while it is
     * "CONNECTING", so late events from a dropped attempt are ignored.
     */
    private String state = "DISCONNECTED";

    /**
     * Created without a looper argument, so it runs its timeout runnables on the looper of the
     * thread that built the singleton.
     */
    private Handler mTimeoutHandler = new Handler();
    /**
     * Posted by connect() with a 30000 ms delay and removed once the first connected event is
     * sent, so it fires only if setup never finishes.
     */
    private Runnable mConnectTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            connectTimeoutOccurred();
        }
    };
    /**
     * Posted right away when connect() cannot start (no product, device or read/write UUID) and
     * after a delay by startSecondTimeout().
     */
    private Runnable mConnectSecondTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            connectSecondTimeoutOccurred();
        }
    };
    /**
     * Re-posted by every successful doWriteCharacteristic() and removed when the last answer of a
     * command arrives.
     */
    private Runnable mRequestTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            requestTimeoutOccurred();
        }
    };
    /**
     * Found by UUID in onServicesDiscovered and cleared at the start of each discovery; requests
     * are written to mBgcRead, answers are notified on mBgcWrite, and mBgcAuth carries the nonce
     * handshake.
     */
    private BluetoothGattCharacteristic mBgcWrite = null;
    private BluetoothGattCharacteristic mBgcAuth;
    private BluetoothGattCharacteristic mBgcRead = null;

    /**
     * Filled by initUUIDS() for the current product; uuidAuth may stay null, in which case the
     * handshake is skipped.
     */
    private UUID uuidRead = null;
    private UUID uuidWrite = null;
    private UUID uuidAuth = null;
    /**
     * Value read from the auth characteristic; while non-null, outgoing requests are AES/CTR
     * encrypted and incoming answers decrypted with it, and it also gates acceptance of the
     * handshake reply.
     */
    private byte[] nounce = null;

    private UpdateProgressionListener progressionListener;

    /**
     * RSSI bucket from 0 to 4 computed against RSSILEVELS at the last successful RSSI read.
     */
    private int mRssi = 0;
    /**
     * False until the first connected event of a connect() call is sent; when true, finishing
     * setup again sends BLE_MANAGER_CONNECTED_AGAIN and resumes a pending request instead.
     */
    private boolean mDidSendBleIPXManagerConnected = false;

    /**
     * Queue of frames still to send; the head is removed only after its write has started, and its
     * size is passed to the progression listener.
     */
    private ArrayList<byte[]> mRequestArray = new ArrayList<>();
    /**
     * mAnswerArray gathers the answers of every finished command in the current execRequests()
     * phase, while mTempAnswerArray holds the frames of the command still arriving; both are
     * created by execRequests().
     */
    private ArrayList<byte[]> mAnswerArray;
    private ArrayList<byte[]> mTempAnswerArray;
    /**
     * Hex string key for the AES steps; converted to bytes with hexStringToByteArray before each
     * use and chosen by connect() from the product's IPX type.
     */
    private String privateKey;

    // Mémorisation des temps de connexion, de phase et de requête
    private Date connectionStartTime;
    /**
     * Start times used only to log connection, phase and request durations in milliseconds.
     */
    private Date phaseStartTime;
    private Date requestStartTime;
    /**
     * Two-flag handshake so the next request is sent only after both the write acknowledgement and
     * the complete answer to the previous one have arrived, in either order; whichever arrives
     * second triggers doWriteCharacteristic(), which resets both flags.
     */
    private boolean characteristicWriteIsAcknowledged;
    private boolean characteristicWriteResponseHasAlreadyBeenReceived;

    /**
     * Built after mContext in declaration order, which it needs; GATT calls and reconnections are
     * posted here so they run in order on the main thread.
     */
    private Handler mRunningHandler = new Handler(mContext.getMainLooper());

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized BleIPXManager getInstance() {
        if (instance == null) {

            instance = new BleIPXManager();
        }
        return instance;
    }

    //Pour ble IPX Manager
    private BluetoothGattCallback mGattCallback;
    /**
     * Every CCC descriptor has the same UUID, so this flag is what tells the auth descriptor write
     * apart from the later write-characteristic one in onDescriptorWrite.
     */
    private boolean authDescriptorHasBeenWritten = false;

    /**
     * Without the BLE feature the constructor returns early, leaving mGattCallback null, so no
     * GATT callbacks are handled.
     */
    private BleIPXManager() {
        if(!App.getInstance().hasBleFeature())
            return;

        // GATT Callback
        mGattCallback = new BluetoothGattCallback() {
            // A successful connect during setup schedules discovery; a disconnect or failed status
            // during setup closes and reconnects; otherwise a disconnect is reported to the
            // requester.
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // Status and newState are checked separately, because a failed status can arrive
                // together with any newState.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {

                        // Cancels the product's pending device removal so it is not dropped while
                        // connected, and resets the auth flag for this attempt.
                        if ((state.equals("CONNECTING")) == true) {
                            // Removal BT
                            DataManager.getInstance().cancelBluetoothDeviceRemovalHandler(mProduct);

                            authDescriptorHasBeenWritten = false;

                            // Discover services
                            try {
                                // Service discovery is delayed by 600 ms and posted on the
                                // main-looper handler instead of being called from the binder
                                // callback.
                                mRunningHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mBluetoothGatt.discoverServices();
                                    }
                                }, 600);
                            } catch (NullPointerException e) {
                            }
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                        // A drop during setup is retried: close() and connectGatt() are posted on
                        // the same handler, so the old connection is closed before the new attempt
                        // starts.
                        if ((state.equals("CONNECTING")) == true) {
                            // Close previous connection
                            try {
                                mRunningHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mBluetoothGatt.close();
                                    }
                                });
                            } catch (NullPointerException e) {
                            }

                            // Retry connection
                            mRunningHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
                                }
                            });
                        } else {
                            // Disconnected
                            state = "DISCONNECTED";
                            ((BluetoothIPXRequester) mProduct.getRequester()).onBluetoothEvent(new BluetoothEvent(mProduct, BLE_MANAGER_DISCONNECTED));
                        }
                    }
                } else {

                    // Failed status during setup is handled like a drop: close and reconnect, with
                    // no event to the requester; the connect timeout keeps running.
                    if ((state.equals("CONNECTING")) == true) {
                        // Close previous connection
                        try {
                            mRunningHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mBluetoothGatt.close();
                                }
                            });
                        } catch (NullPointerException e) {
                        }

                        // Retry connection
                        mRunningHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
                            }
                        });
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED && (state.equals("CONNECTED")) == true) {
                        // Disconnected
                        state = "DISCONNECTED";
                        // Only a failed status while CONNECTED closes the GATT here; the
                        // success-status disconnect branch above reports without closing.
                        mRunningHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mBluetoothGatt.close();
                            }
                        });
                        ((BluetoothIPXRequester) mProduct.getRequester()).onBluetoothEvent(new BluetoothEvent(mProduct, BLE_MANAGER_DISCONNECTED));
                    }
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // Results of an earlier discovery are cleared first so a characteristic missing
                // this time cannot linger from a previous attempt.
                if ((state.equals("CONNECTING")) == true) {
                    mBgcRead = null;
                    mBgcWrite = null;
                    mBgcAuth = null;
                    if (status == BluetoothGatt.GATT_SUCCESS) {

                        // On récupère les caractéristiques et leurs uuid
                        for (BluetoothGattService gattService : gatt.getServices()) {
                            //noinspection Convert2streamapi
                            for (BluetoothGattCharacteristic bgc : gattService.getCharacteristics()) {
                                // Each characteristic of each service is matched against the three
                                // UUIDs; the last match of a UUID wins if several services expose
                                // it.
                                UUID characteristicUuid = bgc.getUuid();
                                if (characteristicUuid.equals(uuidRead)) {
                                    mBgcRead = bgc;
                                    Log.e("characteristics found", "Read : " + mBgcRead.getUuid().toString());
                                } else if (characteristicUuid.equals(uuidWrite)) {
                                    mBgcWrite = bgc;
                                    Log.e("characteristics found", "Write : " + mBgcWrite.getUuid().toString());
                                } else if (characteristicUuid.equals(uuidAuth)) {
                                    mBgcAuth = bgc;
                                    Log.e("characteristics found", "Auth : " + mBgcAuth.getUuid().toString());
                                }
                            }
                        }

                        // The auth descriptor is written first when present and onDescriptorWrite
                        // then chains to the write characteristic; without auth both read and
                        // write characteristics are needed, and anything else triggers a
                        // reconnect.
                        if(mBgcAuth !=null) {
                            // On se connecte si les caractéristiques ont été trouvées
                            doWriteDescriptor(mBgcAuth);
                        } else if ((mBgcWrite != null) && (mBgcRead != null)) {
                            // On se connecte si les caractéristiques ont été trouvées
                            doWriteDescriptor(mBgcWrite);
                        } else {
                            // Neither characteristic set is usable, so the connection is closed
                            // and retried from scratch.
                            try {
                                mRunningHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mBluetoothGatt.close();
                                    }
                                });
                            } catch (NullPointerException e) {
                            }
                            // Retry connection
                            mRunningHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
                                }
                            });
                        }
                    } else {

                        // Discovery failed: same close-then-reconnect retry as above.
                        try {
                            mRunningHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mBluetoothGatt.close();
                                }
                            });
                        } catch (NullPointerException e) {
                        }

                        // Retry connection
                        mRunningHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
                            }
                        });
                    }
                }
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                // Enables notifications in two steps: first on mBgcAuth, then on mBgcWrite, whose
                // success leads to the MTU request or directly to the RSSI read.
                if ((state.equals("CONNECTING")) == true) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // Taken only the first time with an auth characteristic; later CCC writes,
                        // which share the same UUID, go to the next branch.
                        if ((mBgcAuth != null) && (!authDescriptorHasBeenWritten) && (descriptor.getUuid().compareTo(mBgcAuth.getDescriptor(UUID_CCC).getUuid()) == 0)) {

                            try {
                                mRunningHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Local notification on the auth characteristic is enabled
                                        // before the flag is set and the write characteristic's
                                        // descriptor is written; if it fails the link is retried.
                                        if (mBluetoothGatt.setCharacteristicNotification(mBgcAuth, true)) {
                                            authDescriptorHasBeenWritten = true;
                                            doWriteDescriptor(mBgcWrite);
                                        } else {
                                            try {
                                                mRunningHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mBluetoothGatt.close();
                                                    }
                                                });
                                            } catch (NullPointerException e) {
                                            }
                                            // Retry connection
                                            mRunningHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
                                                }
                                            });
                                        }
                                    }
                                });
                            } catch (NullPointerException e) {
                            }

                        } else if (descriptor.getUuid().compareTo(mBgcWrite.getDescriptor(UUID_CCC).getUuid()) == 0) {
                            // Write characteristic notifications are now on; the MTU is asked for
                            // only until one update has succeeded, later attempts go straight to
                            // the RSSI read.
                            try {
                            mRunningHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mBluetoothGatt.setCharacteristicNotification(mBgcWrite, true)) {

                                        // Gestion MTU
                                        if (!MTUHasBeenUpdated) {
                                            MTUHasBeenRequested = true;
                                            // 247 bytes is asked for; the agreed size is only
                                            // logged in onMtuChanged and not used to split frames.
                                            mBluetoothGatt.requestMtu(247);
                                        } else {
                                            mBluetoothGatt.readRemoteRssi();
                                        }
                                    } else {
                                        try {
                                            mRunningHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mBluetoothGatt.close();
                                                }
                                            });
                                        } catch (NullPointerException e) {
                                        }
                                        // Retry connection
                                        mRunningHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
                                            }
                                        });
                                    }
                                }
                            });
                            } catch (NullPointerException e) {
                            }

                        } else {
                            // A descriptor without the CCC UUID during setup is unexpected, so the
                            // link is retried.
                            try {
                                mRunningHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mBluetoothGatt.close();
                                    }
                                });
                            } catch (NullPointerException e) {
                            }
                            // Retry connection
                            mRunningHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
                                }
                            });
                        }
                    } else {

                        // A failed descriptor write restarts the connection from scratch.
                        try {
                            mRunningHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mBluetoothGatt.close();
                                }
                            });
                        } catch (NullPointerException e) {
                        }
                        // Retry connection
                        mRunningHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
                            }
                        });
                    }
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // Not gated by state: each write acknowledgement on the request characteristic
                // either sends the next frame, if its answer is already complete, or records the
                // acknowledgement for onCharacteristicChanged.
                if (characteristic.getUuid().compareTo(uuidRead) == 0) {
                    Log.e("BLE", "BleIPXManager out (onCharacteristicWrite): " + toHexa(characteristic.getValue()));

                    if(characteristicWriteResponseHasAlreadyBeenReceived){
                        doWriteCharacteristic();
                    } else {
                        characteristicWriteIsAcknowledged = true;
                    }
                }
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                // Continues to the RSSI read only when this class asked for the change, since
                // MTUHasBeenRequested is set just before requestMtu().
                if ((state.equals("CONNECTING")) == true) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Log.e("BLE", "Negociated MTU : " + mtu);
                        MTUHasBeenUpdated = true;
                        if (MTUHasBeenRequested) {

                            MTUHasBeenRequested = false;

                            // Lecture RSSI
                            mBluetoothGatt.readRemoteRssi();
                        }
                    } else {
                        // On MTU failure the reconnect is delayed by 2000 ms rather than posted at
                        // once like the other retries.
                        try {
                            mRunningHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mBluetoothGatt.close();
                                }
                            });
                        } catch (NullPointerException e) {
                        }
                        // Retry connection
                        mRunningHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
                            }
                        }, 2000);
                    }
                }
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                if ((state.equals("CONNECTING")) == true) {
                    // Last setup step: buckets the RSSI, then either starts the nonce handshake or
                    // completes the connection when there is no auth characteristic.
                    if (status == BluetoothGatt.GATT_SUCCESS) {

                        // Counts thresholds reached: for rssi -85, -85 >= -100 gives 1, -85 >= -90
                        // gives 2, -85 < -80 stops, so mRssi is 2; -50 gives 4 and -105 gives 0.
                        mRssi = 0;
                        while (mRssi < RSSILEVELS.length && rssi >= RSSILEVELS[mRssi]) {
                            mRssi++;
                        }

                        // With an auth characteristic the connection is not announced here; the
                        // nonce read leads to onCharacteristicRead and the acknowledgement to
                        // onCharacteristicChanged, which announces it.
                        if(mBgcAuth !=null){
                            // Lecture du nounce
                            nounce = null;
                            // nounce is cleared before the read so onCharacteristicRead accepts
                            // the fresh value.
                            mRunningHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mBluetoothGatt.readCharacteristic(mBgcAuth);
                                }
                            });
                        } else {
                            // A repeat completion resends the pending head request, if any, and
                            // reports BLE_MANAGER_CONNECTED_AGAIN; the first completion cancels
                            // the connect timeout and reports BLE_IPX_MANAGER_CONNECTED.
                            if(mDidSendBleIPXManagerConnected) {
                                if (mRequestArray.size() > 0) {
                                    doWriteCharacteristic();
                                }

                                // Begin request process
                                state = "CONNECTED";

                                Bundle bundleConnectionResult = new Bundle(1);
                                bundleConnectionResult.putInt(RSSI, mRssi);

                                ((BluetoothIPXRequester) mProduct.getRequester()).onBluetoothEvent(new BluetoothEvent(mProduct, BLE_MANAGER_CONNECTED_AGAIN, bundleConnectionResult));
                            } else {
                                // Cancelling here stops the 30000 ms connect timeout from
                                // reporting failure after success.
                                mTimeoutHandler.removeCallbacks(mConnectTimeoutRunnable);

                                // Begin request process
                                state = "CONNECTED";

                                Bundle bundleConnectionResult = new Bundle(1);
                                bundleConnectionResult.putInt(RSSI, mRssi);

                                ((BluetoothIPXRequester) mProduct.getRequester()).onBluetoothEvent(new BluetoothEvent(mProduct, BLE_IPX_MANAGER_CONNECTED, bundleConnectionResult));

                                if (connectionStartTime != null) {
                                    Date now = Calendar.getInstance().getTime();
                                    long connectionTime = now.getTime() - connectionStartTime.getTime();
                                    Log.v("Connection time", connectionTime + " ms");
                                }

                                mDidSendBleIPXManagerConnected = true;
                            }
                        }
                    } else {

                        try {
                            mRunningHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mBluetoothGatt.close();
                                }
                            });
                        } catch (NullPointerException e) {
                        }
                        // Retry connection
                        mRunningHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
                            }
                        });
                    }
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                // Notifications arrive on two characteristics: the auth one carries the handshake
                // result and the write one carries answers to requests.
                if (characteristic.getUuid().compareTo(uuidAuth) == 0) {

                    byte[] incomingValue = characteristic.getValue();
                    Log.e("BLE", "BleIPXManager in (Auth value)  : " + toHexa(incomingValue));

                    // toHexa output is lowercased with spaces removed so it can be compared with
                    // the fixed hex strings below.
                    String receivedString = toHexa(incomingValue).toLowerCase().replace(" ", "");

                    // The reply must match one of two fixed hex strings and follow a nonce read;
                    // anything else on the auth characteristic closes and reconnects.
                    if((nounce != null) && (receivedString.equals("41555448454e5449434154454400") || receivedString.equals("415554484f52495a4544"))) {
                        // Wait for 1 sec and then init connection
                        try {
                            // Completes the connection after a 1000 ms delay, with the same
                            // first-time and repeat branches as onReadRemoteRssi.
                            mRunningHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    if (mDidSendBleIPXManagerConnected) {
                                        if (mRequestArray.size() > 0) {
                                            doWriteCharacteristic();
                                        }

                                        // Begin request process
                                        state = "CONNECTED";

                                        Bundle bundleConnectionResult = new Bundle(1);
                                        bundleConnectionResult.putInt(RSSI, mRssi);

                                        ((BluetoothIPXRequester) mProduct.getRequester()).onBluetoothEvent(new BluetoothEvent(mProduct, BLE_MANAGER_CONNECTED_AGAIN, bundleConnectionResult));
                                    } else {
                                        mTimeoutHandler.removeCallbacks(mConnectTimeoutRunnable);

                                        // Begin request process
                                        state = "CONNECTED";

                                        Bundle bundleConnectionResult = new Bundle(1);
                                        bundleConnectionResult.putInt(RSSI, mRssi);

                                        ((BluetoothIPXRequester) mProduct.getRequester()).onBluetoothEvent(new BluetoothEvent(mProduct, BLE_IPX_MANAGER_CONNECTED, bundleConnectionResult));
                                        mDidSendBleIPXManagerConnected = true;
                                    }
                                }
                            }, 1000);
                        } catch (NullPointerException e) {
                        }
                    } else {

                        // Rejected handshake reply: the link is closed and connectGatt() retried.
                        try {
                            mRunningHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mBluetoothGatt.close();
                                }
                            });
                        } catch (NullPointerException e) {
                        }

                        // Retry connection
                        mRunningHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
                            }
                        });
                    }
                }
                else if (characteristic.getUuid().compareTo(uuidWrite) == 0) {
                    // Answer frame for the current request; decrypted with the stored nonce when
                    // one exists so the frame manager sees clear data.
                    byte[] incomingValue = characteristic.getValue();

                    //DECRYPTION DES DONNEES RECUES
                    if(nounce != null) {
                        // AES_decrypt returns a hex string, turned back into bytes for the frame
                        // checks.
                        incomingValue = Utilitaires.hexStringToByteArray(Utilitaires.AES_decrypt(incomingValue, Utilitaires.hexStringToByteArray(privateKey), "AES/CTR/NoPadding", nounce));
                        Log.e("BLE", "BleIPXManager in (after decryption) : " + toHexa(incomingValue));
                    } else {
                        Log.e("BLE", "BleIPXManager in  : " + toHexa(incomingValue));
                    }

                    // Frames pile up in the temporary list until the frame manager marks the last
                    // one of the command.
                    mTempAnswerArray.add(incomingValue);

                    // Logs time since the latest request write for each received frame, not only
                    // the last.
                    if (requestStartTime != null) {
                        Date now = Calendar.getInstance().getTime();
                        long requestTime = now.getTime() - requestStartTime.getTime();
                        Log.v("Request time", requestTime + " ms");
                    }

                    //Verif si c'est une f_EndCrypt ou f_EndRequest
                    if (mProduct.getIPXFrameManager().isLastAnswerForCommand(incomingValue)) {

                        // La commande totale a réussi
                        mTimeoutHandler.removeCallbacks(mRequestTimeoutRunnable);

                        // Completed command: its frames join the phase answers, and the alert
                        // check sees only this command's frames before the temporary list is
                        // cleared for the next one.
                        mAnswerArray.addAll(mTempAnswerArray);

                        // Check si alert
                        int resultCode = mProduct.getIPXFrameManager().checkAlert(mTempAnswerArray);

                        // Cleared after addAll copies the references, so mAnswerArray keeps the
                        // frames.
                        mTempAnswerArray.clear();

                        // Any code other than 5001 from checkAlert is sent as the event code with
                        // the parsed answers, and the remaining queued requests are not sent.
                        if (resultCode != 5001) {
                            // Alerte
                            Bundle results = mProduct.getIPXFrameManager().parse(mAnswerArray);

                            ((BluetoothIPXRequester) mProduct.getRequester()).onBluetoothEvent(new BluetoothEvent(mProduct, resultCode, results));

                        } else {
                            // Pas d'alerte
                            if (mRequestArray.size() > 0) {
                                // Change request and write
                                if(characteristicWriteIsAcknowledged) {
                                    doWriteCharacteristic();
                                } else {
                                    characteristicWriteResponseHasAlreadyBeenReceived = true;
                                }
                            } else {
                                // C'est fini et ça a marché
                                if (phaseStartTime != null) {
                                    Date now = Calendar.getInstance().getTime();
                                    long phaseTime = now.getTime() - phaseStartTime.getTime();
                                    Log.v("Phase time", phaseTime + " ms");
                                }

                                // Queue empty with no alert: everything gathered in this phase is
                                // parsed and reported with BLE_MANAGER_SUCCESS.
                                Bundle results = mProduct.getIPXFrameManager().parse(mAnswerArray);

                                ((BluetoothIPXRequester) mProduct.getRequester()).onBluetoothEvent(new BluetoothEvent(mProduct, BLE_MANAGER_SUCCESS, results));
                            }
                        }
                    }
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // Only the first read of the auth characteristic after nounce is cleared is used;
                // later reads leave the stored nonce unchanged.
                if (characteristic.getUuid().compareTo(uuidAuth) == 0) {
                    if(nounce == null){
                        byte[] incomingValue = characteristic.getValue();

                        //On garde le nounce en mémoire
                        Log.e("BLE", "BleIPXManager in (Auth value)  : " + toHexa(incomingValue));

                        // Kept for the whole session: it is the CTR nonce for request encryption
                        // and answer decryption.
                        nounce = incomingValue;

                        //On ecrit le nouce encrypte
                        String writeCharacteristicValue = Utilitaires.AES_encrypt(nounce, Utilitaires.hexStringToByteArray(privateKey), "AES/ECB/NoPadding");

                        // The nonce is AES/ECB encrypted with the private key and written back;
                        // the peripheral answers through a notification handled in
                        // onCharacteristicChanged.
                        if(mBgcAuth.setValue(Utilitaires.hexStringToByteArray(writeCharacteristicValue))) {
                            mBluetoothGatt.writeCharacteristic(mBgcAuth);
                        }
                    }
                }
            }
        };
    }

    // Methods
    public void connect(Product product) {

        // Taken before any early return, so the logged connection time includes setup of this
        // call.
        connectionStartTime = Calendar.getInstance().getTime();

        // An existing CONNECTED link is ended first, which also starts the removal handler for the
        // previous product.
        if(isConnected() && (mBluetoothGatt != null)){
            endConnection();
        }

        // Assigned even when null, so a later timeout sees the null and returns without reporting.
        mProduct = product;

        // Pas de bluetooth device
        if (product == null) {
            mTimeoutHandler.post(mConnectSecondTimeoutRunnable);
            return;
        }

        // UUIDs depend on the product, so they are refreshed before the device check below uses
        // them.
        initUUIDS(product);

        // The AES key depends only on the product's IPX type.
        if (product.ipxData.getmIpxType() != CtesWFBL.MIPXTYPE_A2E_VOLTAGE_REGULATOR) {
            privateKey = "00000000000000000000000000000000";
        }
        else {
            privateKey = "PRIVATE_KEY_PLACEHOLDER";
        }

        // A product reached through a parent device connects to that parent's Bluetooth device
        // instead of its own.
        if ((product.communicationData.getParentBluetoothDevice() != null)) {
            // Connection bluetooth sur le device parent
            mBluetoothDevice = product.communicationData.getParentBluetoothDevice();
        } else {
            // Connection bluetooth simple
            mBluetoothDevice = product.communicationData.getBluetoothDevice();
        }

        // Read and write UUIDs and a device are required; the auth UUID may be null. If any is
        // missing no link is attempted and BLE_MANAGER_CONNECT_TIMEOUT_2 is reported through the
        // handler.
        if ((uuidRead == null) || (uuidWrite == null) || (mBluetoothDevice == null)) {
            mTimeoutHandler.post(mConnectSecondTimeoutRunnable);
        } else {

            // Start a timeout in case of a failed connection
            mTimeoutHandler.postDelayed(mConnectTimeoutRunnable, TIMEOUT_VALUE * 3);

            // State
            state = "CONNECTING";

            // Per-attempt flags are reset so the nonce handshake, MTU request and first connected
            // event run again for this connection.
            mDidSendBleIPXManagerConnected = false;

            // Pour le nounce
            nounce = null;

            authDescriptorHasBeenWritten = false;

            MTUHasBeenRequested = false;
            MTUHasBeenUpdated = false;

            // Start GATT transaction
            mRunningHandler.post(new Runnable() {
                @Override
                public void run() {
                    mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
                }
            });
        }
    }

    /**
     * The UUID source type is read from manufacturer data for a direct device, or derived from the
     * parent's serial number when connecting through a parent.
     */
    private void initUUIDS(Product product){
        uuidRead = null;
        uuidWrite = null;
        uuidAuth = null;

        int type;
        // Same parent test as connect() uses to pick the device, so the UUIDs match the device
        // actually connected.
        if (product.communicationData.getParentBluetoothDevice() == null)
            type = product.manufacturerData.getType();
        else
            type = WFBLUtils.getTypeFromSerialNumber(product.generalData.getParentSN());

        int ipxType = product.ipxData.getmIpxType();

        uuidRead = mBleUUID.getReadCharacteristicUUID(type, ipxType);
        uuidWrite = mBleUUID.getWriteCharacteristicUUID(type, ipxType);
        uuidAuth = mBleUUID.getAuthentificationCharacteristicUUID(type, ipxType);
    }

    /**
     * Same as the two-argument form with no progression listener.
     */
    public void execRequests(ArrayList<byte[]> requests){
        execRequests(requests, null);
    }

    /**
     * Starts a request phase: the queue is replaced by a shallow clone of the caller's list and
     * both answer lists are recreated. Nothing is sent or reported if no GATT connection has been
     * opened yet.
     */
    public void execRequests(ArrayList<byte[]> requests, UpdateProgressionListener listener) {
        progressionListener = listener;
        phaseStartTime = Calendar.getInstance().getTime();
        if (mBluetoothGatt != null) {
            // The clone keeps later changes to the caller's list out of the queue, while the byte
            // arrays themselves stay shared.
            mRequestArray = (ArrayList<byte[]>) requests.clone();
            mAnswerArray = new ArrayList<>();
            mTempAnswerArray = new ArrayList<>();

            // An empty request list reports BLE_MANAGER_SUCCESS at once with the parse of an empty
            // answer list.
            if (mRequestArray.size() > 0) {
                doWriteCharacteristic();
            } else {
                if (phaseStartTime != null) {
                    Date now = Calendar.getInstance().getTime();
                    long phaseTime = now.getTime() - phaseStartTime.getTime();
                    Log.v("Phase time", phaseTime + " ms");
                }
                Bundle results = mProduct.getIPXFrameManager().parse(mAnswerArray);

                ((BluetoothIPXRequester) mProduct.getRequester()).onBluetoothEvent(new BluetoothEvent(mProduct, BLE_MANAGER_SUCCESS, results));
            }
        }
    }

    /**
     * Cancels all three timeouts, marks the state DISCONNECTED and posts close(); the GATT
     * reference itself is kept.
     */
    public void endConnection() {
        if (mTimeoutHandler != null) {
            mTimeoutHandler.removeCallbacks(mConnectTimeoutRunnable);
            mTimeoutHandler.removeCallbacks(mConnectSecondTimeoutRunnable);
            mTimeoutHandler.removeCallbacks(mRequestTimeoutRunnable);
        }

        // State
        state = "DISCONNECTED";

        // Closing is posted on the main-looper handler, so it runs after any GATT call already
        // queued there.
        if (mBluetoothGatt != null) {
            mRunningHandler.post(new Runnable() {
                @Override
                public void run() {
                    mBluetoothGatt.close();
                }
            });
        }

        // Starts the removal handler for the product, the counterpart of the cancel in
        // onConnectionStateChange.
        if (mProduct != null)  DataManager.getInstance().startBluetoothDeviceRemovalHandler(mProduct);
    }

    /**
     * Reports BLE_MANAGER_CONNECT_TIMEOUT; the link attempt itself is not stopped here.
     */
    private void connectTimeoutOccurred() {
        ((BluetoothIPXRequester) mProduct.getRequester()).onBluetoothEvent(new BluetoothEvent(mProduct, BLE_MANAGER_CONNECT_TIMEOUT));
    }

    /**
     * Reports BLE_MANAGER_CONNECT_TIMEOUT_2, used when connect() could not start and by
     * startSecondTimeout().
     */
    private void connectSecondTimeoutOccurred() {
        // Without a product there is no requester to tell
        if (mProduct == null) {
            return;
        }
        ((BluetoothIPXRequester) mProduct.getRequester()).onBluetoothEvent(new BluetoothEvent(mProduct, BLE_MANAGER_CONNECT_TIMEOUT_2));
    }

    /**
     * The link is ended before the event, so the requester receives the timeout with the
     * connection already torn down.
     */
    private void requestTimeoutOccurred() {
        endConnection();
        ((BluetoothIPXRequester) mProduct.getRequester()).onBluetoothEvent(new BluetoothEvent(mProduct, BLE_MANAGER_REQUEST_TIMEOUT));
    }

    /**
     * Enables notifications on the given characteristic by writing its CCC descriptor; the outcome
     * arrives in onDescriptorWrite. Without that descriptor the link is closed and retried.
     */
    private void doWriteDescriptor(final BluetoothGattCharacteristic bgc) {
        BluetoothGattDescriptor descriptor = bgc.getDescriptor(UUID_CCC);

        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        } else {
            try {
                mRunningHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mBluetoothGatt.close();
                    }
                });
            } catch (NullPointerException e) {
            }
            // Retry connection
            mRunningHandler.post(new Runnable() {
                @Override
                public void run() {
                    mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
                }
            });
        }
    }

    /**
     * Sends the head of mRequestArray to mBgcRead and returns true if the write started. The
     * caller must ensure the queue is not empty, because get(0) is read first.
     */
    private boolean doWriteCharacteristic(){
        boolean result = false;

        requestStartTime = Calendar.getInstance().getTime();

        // Read but not removed yet, so a failed write leaves the request queued for a later call.
        byte[] requestToSend = mRequestArray.get(0);

        //On chiffre si nécessaire
        if(nounce != null){

            Log.e("BLE", "BleIPXManager out (before encryption) : " + toHexa(mRequestArray.get(0)));

            // The encrypted result is cut back to the clear length, so a 5-byte request is still
            // written as 5 bytes.
            int clearLength = requestToSend.length;
            requestToSend = Utilitaires.hexStringToByteArray(Utilitaires.AES_encrypt(requestToSend, Utilitaires.hexStringToByteArray(privateKey), "AES/CTR/NoPadding", nounce));
            // Keeps bytes 0 up to clearLength of the encrypted output.
            requestToSend = Arrays.copyOfRange(requestToSend, 0, clearLength);
        }

        // Both flags reset before the write so the acknowledgement and the answer for this request
        // are tracked from scratch.
        characteristicWriteIsAcknowledged = false;
        characteristicWriteResponseHasAlreadyBeenReceived = false;

        // Each condition is checked in order, so no write is attempted without the characteristic
        // or when setValue fails.
        if (mBgcRead != null && mBgcRead.setValue(requestToSend) && mBluetoothGatt.writeCharacteristic(mBgcRead)) {
            Log.e("BLE", "BleIPXManager out : " + toHexa(requestToSend));

            // Removed only after the write started, so the listener's count is the number of
            // requests still waiting.
            mRequestArray.remove(0);

            result = true;

            // Each write re-posts the request timeout; it is removed only when the last answer of
            // a command arrives.
            mTimeoutHandler.postDelayed(mRequestTimeoutRunnable, TIMEOUT_VALUE_REQUEST);

            if (progressionListener != null) {
                progressionListener.onProgressionReceived(mRequestArray.size());
            }
        } else {
            result = false;
        }

        return result;
    }

    // Getters
    public boolean isConnected(){ return (state.equals("CONNECTED")) != false;}
    /**
     * Exact string comparison against the state field, for example isState("CONNECTING").
     */
    public boolean isState(String theState) { return (state.equals(theState)) != false; }

    // Debug
    private static String toHexa(byte[] bytes) {
        // Two hex digits and a space per byte, so {0x0A, -1} gives "0A FF " with a trailing space;
        // capacity is reserved for three characters per byte.
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (byte b : bytes)
            sb.append(String.format("%02X ", b));
        return sb.toString();
    }

    /**
     * Calls BluetoothGatt's "refresh" method through reflection because it is not public API; any
     * exception, including a missing method, leads to false.
     */
    private static boolean refreshDeviceCache(BluetoothGatt gatt){
        try {
            // getMethod throws when no such method exists, so that case ends in the catch.
            Method localMethod = gatt.getClass().getMethod("refresh");
            if (localMethod != null) {
                return ((Boolean) localMethod.invoke(gatt)).booleanValue();
            }
        }
        catch (Exception localException) {
        }
        return false;
    }

    /**
     * Posts the second timeout with a 30000 ms delay; endConnection() cancels it.
     */
    public void startSecondTimeout() {
        mTimeoutHandler.postDelayed(mConnectSecondTimeoutRunnable, TIMEOUT_VALUE * 3);
    }
}
