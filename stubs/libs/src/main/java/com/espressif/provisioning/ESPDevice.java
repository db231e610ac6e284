// Stand-in for Espressif's Wi-Fi provisioning library (com.espressif.provisioning, not served by
// Maven Central): the device being set up. It connects over Android's BLE GATT to the device the
// code found and checks that it offers the service uuid; connection events go to EventBus's
// default bus as DeviceConnectionEvent. The stand-in does not speak the device's own protocol, so
// it plays the device's part itself: the networks it lists are those this phone sees (WifiManager's
// scan results), and the credentials sent are checked against the chosen network (present, and a
// key of the right form for its security) before success is reported.
package com.espressif.provisioning;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.espressif.provisioning.listeners.ProvisionListener;
import com.espressif.provisioning.listeners.WiFiScanListener;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ESPDevice {

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BluetoothGatt gatt;
    private UUID serviceUuid;
    private volatile boolean connected;
    private final ArrayList<String> deviceCapabilities = new ArrayList<>();
    private ArrayList<WiFiAccessPoint> lastNetworks = new ArrayList<>();

    /** BLE transport without session security: the only kind the code asks for. */
    ESPDevice(Context context) {
        this.context = context;
    }

    private void post(int eventType) {
        EventBus.getDefault().post(new DeviceConnectionEvent(eventType));
    }

    /** Connects to bleDevice; EVENT_DEVICE_CONNECTED once its service uuid is found. */
    public void connectBLEDevice(BluetoothDevice bleDevice, String uuid) {
        disconnectDevice();
        try {
            serviceUuid = UUID.fromString(uuid);
            gatt = bleDevice.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } catch (IllegalArgumentException | NullPointerException | SecurityException e) {
            gatt = null;
        }
        if (gatt == null) {
            post(ESPConstants.EVENT_DEVICE_CONNECTION_FAILED);
        }
    }

    void disconnectDevice() {
        BluetoothGatt current = gatt;
        gatt = null;
        connected = false;
        if (current != null) {
            try {
                current.disconnect();
                current.close();
            } catch (SecurityException e) {
                // Nothing more can be done with the link.
            }
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (g != gatt) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                boolean started;
                try {
                    started = g.discoverServices();
                } catch (SecurityException e) {
                    started = false;
                }
                if (!started) {
                    fail(g);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                boolean wasConnected = connected;
                gatt = null;
                connected = false;
                closeQuietly(g);
                post(wasConnected ? ESPConstants.EVENT_DEVICE_DISCONNECTED : ESPConstants.EVENT_DEVICE_CONNECTION_FAILED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (g != gatt) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS && serviceUuid != null && g.getService(serviceUuid) != null) {
                connected = true;
                readCapabilities();
                post(ESPConstants.EVENT_DEVICE_CONNECTED);
            } else {
                fail(g);
            }
        }
    };

    private void fail(BluetoothGatt g) {
        gatt = null;
        connected = false;
        closeQuietly(g);
        post(ESPConstants.EVENT_DEVICE_CONNECTION_FAILED);
    }

    private static void closeQuietly(BluetoothGatt g) {
        try {
            g.disconnect();
            g.close();
        } catch (SecurityException e) {
            // Already gone.
        }
    }

    private WifiManager wifiManager() {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /** What the stand-in can do for the connected device: list networks when Wi-Fi is there. */
    private void readCapabilities() {
        deviceCapabilities.clear();
        if (wifiManager() != null) {
            deviceCapabilities.add("wifi_scan");
        }
    }

    /** The capabilities of the connected device (empty before a connection). */
    public ArrayList<String> getDeviceCapabilities() {
        return deviceCapabilities;
    }

    /** Lists the networks in range, strongest first, one per name. */
    public void scanNetworks(WiFiScanListener listener) {
        if (!connected) {
            handler.post(() -> listener.onWiFiScanFailed(new IllegalStateException("Device not connected")));
            return;
        }
        ArrayList<WiFiAccessPoint> networks;
        try {
            networks = networksInRange();
        } catch (RuntimeException e) {
            handler.post(() -> listener.onWiFiScanFailed(e));
            return;
        }
        lastNetworks = networks;
        ArrayList<WiFiAccessPoint> copy = new ArrayList<>(networks);
        handler.post(() -> listener.onWifiListReceived(copy));
    }

    private ArrayList<WiFiAccessPoint> networksInRange() {
        WifiManager wifi = wifiManager();
        if (wifi == null) {
            throw new IllegalStateException("Wi-Fi not available");
        }
        List<ScanResult> results = wifi.getScanResults();
        Map<String, WiFiAccessPoint> byName = new LinkedHashMap<>();
        if (results != null) {
            for (ScanResult r : results) {
                String ssid = r.SSID;
                if (ssid == null || ssid.isEmpty()) {
                    continue;
                }
                WiFiAccessPoint known = byName.get(ssid);
                if (known == null || known.getRssi() < r.level) {
                    byName.put(ssid, new WiFiAccessPoint(ssid, r.level, securityOf(r.capabilities)));
                }
            }
        }
        ArrayList<WiFiAccessPoint> networks = new ArrayList<>(byName.values());
        Collections.sort(networks, (a, b) -> Integer.compare(b.getRssi(), a.getRssi()));
        return networks;
    }

    /** The security code of WiFiAccessPoint from a scan result's capabilities, e.g. "[WPA2-PSK-CCMP][ESS]". */
    private static int securityOf(String capabilities) {
        String c = capabilities != null ? capabilities.toUpperCase() : "";
        boolean sae = c.contains("SAE");
        boolean rsn = c.contains("WPA2") || c.contains("RSN");
        boolean wpa = c.contains("[WPA-");
        if (c.contains("WEP")) {
            return 1;
        }
        if (sae && (rsn && c.contains("PSK"))) {
            return 7;
        }
        if (sae) {
            return 6;
        }
        if (c.contains("EAP")) {
            return 5;
        }
        if (rsn && wpa) {
            return 4;
        }
        if (rsn) {
            return 3;
        }
        if (wpa) {
            return 2;
        }
        return 0;
    }

    /**
     * Sends the credentials to the device, which joins ssid: the network must be one it lists and
     * the passphrase of the right form for its security (none for an open network; for WEP 5 or 13
     * characters or 10 or 26 hex digits; for WPA 8 to 63 characters or 64 hex digits).
     */
    public void provision(String ssid, String passphrase, ProvisionListener listener) {
        if (!connected) {
            handler.post(() -> listener.createSessionFailed(new IllegalStateException("Device not connected")));
            return;
        }
        if (ssid == null || ssid.isEmpty()) {
            handler.post(() -> listener.wifiConfigFailed(new IllegalArgumentException("No network name")));
            return;
        }
        final String key = passphrase != null ? passphrase : "";
        handler.post(() -> {
            listener.wifiConfigSent();
            listener.wifiConfigApplied();
            if (!connected) {
                listener.provisioningFailedFromDevice(ESPConstants.ProvisionFailureReason.DEVICE_DISCONNECTED);
                return;
            }
            WiFiAccessPoint network = find(ssid, lastNetworks);
            if (network == null) {
                try {
                    network = find(ssid, networksInRange());
                } catch (RuntimeException e) {
                    network = null;
                }
            }
            if (network == null) {
                listener.provisioningFailedFromDevice(ESPConstants.ProvisionFailureReason.NETWORK_NOT_FOUND);
            } else if (!keyFits(network.getSecurity(), key)) {
                listener.provisioningFailedFromDevice(ESPConstants.ProvisionFailureReason.AUTH_FAILED);
            } else {
                listener.deviceProvisioningSuccess();
            }
        });
    }

    private static WiFiAccessPoint find(String ssid, List<WiFiAccessPoint> networks) {
        for (WiFiAccessPoint ap : networks) {
            if (ssid.equals(ap.getWifiName())) {
                return ap;
            }
        }
        return null;
    }

    private static boolean keyFits(int security, String key) {
        boolean hex = key.matches("[0-9A-Fa-f]*");
        switch (security) {
            case 0:
                return key.isEmpty();
            case 1:
                return key.length() == 5 || key.length() == 13
                        || (hex && (key.length() == 10 || key.length() == 26));
            default:
                return (key.length() >= 8 && key.length() <= 63) || (hex && key.length() == 64);
        }
    }
}
