// Stands in for the Bluetooth LE devices around the phone: each module of the cloud seed
// (stubs/cloud/seed.json, "modules") and each device of stubs/ble/nearby.json advertises with its
// serial number, type and MAC address, accepts the GATT connection of the app and answers its
// frames (BleDevice and the families it makes). This file is the radio: the phone's Bluetooth is
// switched on and allowed, the advertisements reach the app's scan, and each GATT connection is
// joined to its device, over Robolectric's Bluetooth shadows (ShadowBluetoothAdapter,
// ShadowBluetoothLeScanner, ShadowBluetoothDevice, ShadowBluetoothGatt). Started in-process by the
// start runner and by the tests that need it, after the app is created.
package blestub;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class BleStub {

    public static final Path DEFAULT_SEED = Paths.get("stubs", "cloud", "seed.json");
    public static final Path NEARBY = Paths.get("stubs", "ble", "nearby.json");

    /** Signal strength of every device, in dBm: near the phone (level 4 of the app's scale). */
    static final int RSSI = -50;
    /** Milliseconds between two advertisements of each device. */
    private static final long ADVERTISING_INTERVAL = 200;
    /** A connection attempt to a device out of range fails after this, with this status (GATT_ERROR). */
    private static final long CONNECTION_TIMEOUT = 30000;
    private static final int CONNECTION_FAILED = 133;

    private final List<BleDevice> devices = new ArrayList<>();
    /** The Wi-Fi networks in the relays' range, as a relay lists them (ssid, adressemac, canal, rssi, securite). */
    public final JSONArray hotspots = new JSONArray();
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean on = true;
    private Thread radio;

    private BleStub() {
    }

    /** The devices of the seed and of nearby.json, around a phone whose Bluetooth is on. */
    public static BleStub start() throws IOException {
        return start(Paths.get(System.getProperty("cloud.seed", DEFAULT_SEED.toString())), NEARBY);
    }

    public static BleStub start(Path seed, Path nearby) throws IOException {
        BleStub stub = new BleStub();
        try {
            stub.load(new JSONObject(Files.readString(seed, StandardCharsets.UTF_8)).optJSONArray("modules"));
            if (Files.exists(nearby)) {
                stub.load(new JSONObject(Files.readString(nearby, StandardCharsets.UTF_8)).optJSONArray("devices"));
            }
        } catch (JSONException e) {
            throw new IOException("BLE stand-in: unreadable device list", e);
        }
        // a device paired with a relay is in the relay's inventory
        for (BleDevice device : stub.devices) {
            if (!device.parentSN.isEmpty()) {
                device.pairWith(device.parentSN);
            }
        }
        stub.switchOn();
        return stub;
    }

    private void load(JSONArray modules) throws JSONException {
        for (int i = 0; modules != null && i < modules.length(); i++) {
            BleDevice device = BleDevice.from(this, modules.getJSONObject(i));
            if (device != null) {
                devices.add(device);
            }
        }
    }

    /** The phone: Bluetooth LE present, switched on and allowed; the devices answer their address. */
    private void switchOn() {
        Context context = ApplicationProvider.getApplicationContext();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf((Application) context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        for (BleDevice device : devices) {
            BluetoothDevice remote = adapter.getRemoteDevice(device.mac);
            shadowOf(remote).setName(device.advertisedName());
            shadowOf(remote).setGattConnectionInterceptor(gatt -> connect(device, gatt));
            device.remote = remote;
        }
        radio = new Thread(() -> {
            while (on) {
                main.post(this::advertise);
                try {
                    Thread.sleep(ADVERTISING_INTERVAL);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "BLE stand-in radio");
        radio.setDaemon(true);
        radio.start();
    }

    public void stop() {
        on = false;
        radio.interrupt();
        try {
            radio.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public List<BleDevice> devices() {
        return devices;
    }

    /** The device with this serial number (or the one the app reads from its advertisement), or null. */
    public BleDevice device(String serialNumber) {
        for (BleDevice device : devices) {
            if (device.serial.equals(serialNumber) || device.scannedSerial().equals(serialNumber)) {
                return device;
            }
        }
        return null;
    }

    /**
     * One more device around the phone, out of its box and in its install mode (a device to set up):
     * given as the seed lists a module (serialNumber, hexadecimal manufacturerType, macAddress).
     */
    public BleDevice add(JSONObject module) throws JSONException {
        BleDevice device = BleDevice.from(this, module);
        if (device == null) {
            throw new IllegalArgumentException("BLE stand-in: no Bluetooth service for " + module);
        }
        device.mode = "install";
        return add(device);
    }

    /** One more device around the phone, as it is given. */
    public BleDevice add(BleDevice device) {
        BluetoothDevice remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.mac);
        shadowOf(remote).setName(device.advertisedName());
        shadowOf(remote).setGattConnectionInterceptor(gatt -> connect(device, gatt));
        device.remote = remote;
        devices.add(device);
        return device;
    }

    /** Each device in range is seen once more by each scan running. */
    private void advertise() {
        if (!on) {
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        List<ScanCallback> scans;
        try {
            scans = new ArrayList<>(shadowOf(scanner).getScanCallbacks());
        } catch (RuntimeException e) {
            // the app's scan thread is starting or stopping a scan: next time
            return;
        }
        for (BleDevice device : devices) {
            if (device.inRange) {
                for (ScanCallback scan : scans) {
                    scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, device.scanResult());
                }
            }
        }
    }

    /** A GATT connection from the app: the device's services, then its answers as notifications. */
    private void connect(BleDevice device, BluetoothGatt gatt) {
        if (Boolean.getBoolean("blestub.log")) {
            System.err.println("blestub " + device.serial + " connection");
        }
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattCallback app = shadow.getGattCallback();
        // its application's service and its firmware update service; in its bootloader, the latter only
        List<BluetoothGattService> services = new ArrayList<>(device.mode.equals("dfu") ? List.of() : device.services());
        services.add(device.dfu.service());
        for (BluetoothGattService service : services) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    shadow.allowCharacteristicNotification(characteristic);
                }
            }
        }
        shadow.setRssi(RSSI);
        shadow.setGattCallback(new Link(device, app));
        device.connected();
        device.dfu.connected();
        boolean[] reached = {false};
        main.post(() -> {
            if (device.inRange) {
                reached[0] = true;
                gatt.connect();
            }
        });
        // out of range, the attempt fails after Android's 30 s connection timeout (status 133)
        main.postDelayed(() -> {
            if (!reached[0] && !shadow.isClosed()) {
                shadow.getGattCallback().onConnectionStateChange(gatt, CONNECTION_FAILED, BluetoothProfile.STATE_DISCONNECTED);
            }
        }, CONNECTION_TIMEOUT);
    }

    /** Passes the link's events to the app, and hands what the app writes to the device. */
    private static final class Link extends BluetoothGattCallback {
        private final BleDevice device;
        private final BluetoothGattCallback app;

        Link(BleDevice device, BluetoothGattCallback app) {
            this.device = device;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            app.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            app.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            app.onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] written = characteristic.getValue();
            if (DfuTarget.handles(characteristic.getUuid())) {
                // received before the write is confirmed: the library sends the next packet from the callback
                device.dfu.written(gatt, app, characteristic.getUuid(), written);
                app.onCharacteristicWrite(gatt, characteristic, status);
                return;
            }
            app.onCharacteristicWrite(gatt, characteristic, status);
            for (BleDevice.Notification answer : device.written(characteristic.getUuid(), written)) {
                BluetoothGattCharacteristic notified = find(gatt, answer.characteristic);
                if (notified != null) {
                    notified.setValue(answer.value);
                    app.onCharacteristicChanged(gatt, notified, answer.value);
                }
            }
        }

        private static BluetoothGattCharacteristic find(BluetoothGatt gatt, UUID uuid) {
            for (BluetoothGattService service : gatt.getServices()) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
                if (characteristic != null) {
                    return characteristic;
                }
            }
            return null;
        }
    }
}
