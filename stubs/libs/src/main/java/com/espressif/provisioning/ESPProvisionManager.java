// Stand-in for Espressif's Wi-Fi provisioning library (com.espressif.provisioning, not served by
// Maven Central): finds devices with Android's own BLE scanner (those whose advertised name starts
// with the prefix given) and keeps the ESPDevice the code connects to. It makes up no device: a
// scan that sees none reports none.
package com.espressif.provisioning;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.espressif.provisioning.listeners.BleScanListener;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ESPProvisionManager {

    /** How long a BLE search lasts unless stopped. */
    private static final long SCAN_TIMEOUT_MS = 10_000L;

    private static ESPProvisionManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ESPDevice espDevice;

    private BluetoothLeScanner scanner;
    private ScanCallback scanCallback;
    private BleScanListener scanListener;
    private final Set<String> reportedAddresses = new HashSet<>();
    private final Runnable scanTimeout = this::stopBleScan;

    private ESPProvisionManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized ESPProvisionManager getInstance(Context context) {
        if (instance == null) {
            instance = new ESPProvisionManager(context);
        }
        return instance;
    }

    /** Makes the device the next connection, scan and provisioning go to. */
    public ESPDevice createESPDevice(ESPConstants.TransportType transportType, ESPConstants.SecurityType securityType) {
        if (espDevice != null) {
            espDevice.disconnectDevice();
        }
        // Both arguments are ignored here and every device is made the same way, while Espressif's
        // library uses the transport and security types to set up how the device connects and
        // secures its session.
        espDevice = new ESPDevice(context);
        return espDevice;
    }

    public ESPDevice getEspDevice() {
        return espDevice;
    }

    /**
     * Scans BLE for SCAN_TIMEOUT_MS and reports each device whose name starts with prefix (any
     * named device when prefix is null or empty) once, then scanCompleted.
     */
    public void searchBleEspDevices(String prefix, BleScanListener listener) {
        endScan();
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        BluetoothLeScanner leScanner = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (leScanner == null) {
            listener.scanStartFailed();
            return;
        }

        final String namePrefix = prefix != null ? prefix : "";
        reportedAddresses.clear();
        scanListener = listener;
        scanner = leScanner;
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                handleResult(namePrefix, result);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                for (ScanResult result : results) {
                    handleResult(namePrefix, result);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                BleScanListener failed = scanListener;
                endScan();
                if (failed != null) {
                    handler.post(() -> failed.onFailure(new RuntimeException("BLE scan failed, error " + errorCode)));
                }
            }
        };
        try {
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            scanner.startScan(null, settings, scanCallback);
        } catch (SecurityException | IllegalStateException e) {
            scanner = null;
            scanCallback = null;
            scanListener = null;
            listener.onFailure(e);
            return;
        }
        handler.postDelayed(scanTimeout, SCAN_TIMEOUT_MS);
    }

    private void handleResult(String prefix, ScanResult result) {
        BleScanListener listener = scanListener;
        if (listener == null || result == null || result.getDevice() == null) {
            return;
        }
        BluetoothDevice device = result.getDevice();
        String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
        if (name == null) {
            try {
                name = device.getName();
            } catch (SecurityException e) {
                name = null;
            }
        }
        if (name == null || !name.startsWith(prefix)) {
            return;
        }
        if (!reportedAddresses.add(device.getAddress())) {
            return;
        }
        handler.post(() -> listener.onPeripheralFound(device, result));
    }

    /** Ends the running search, if any, and reports scanCompleted. */
    public void stopBleScan() {
        BleScanListener listener = scanListener;
        boolean wasScanning = endScan();
        if (wasScanning && listener != null) {
            handler.post(listener::scanCompleted);
        }
    }

    private boolean endScan() {
        handler.removeCallbacks(scanTimeout);
        if (scanner == null || scanCallback == null) {
            return false;
        }
        try {
            scanner.stopScan(scanCallback);
        } catch (SecurityException | IllegalStateException e) {
            // Bluetooth went off: the scan has stopped anyway.
        }
        scanner = null;
        scanCallback = null;
        scanListener = null;
        return true;
    }
}
