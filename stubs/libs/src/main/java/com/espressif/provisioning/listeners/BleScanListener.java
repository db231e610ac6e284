// Stand-in for Espressif's Wi-Fi provisioning library (com.espressif.provisioning, not served by
// Maven Central): what ESPProvisionManager.searchBleEspDevices reports.
package com.espressif.provisioning.listeners;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

public interface BleScanListener {

    /** Bluetooth is off or missing, or the scan could not start. */
    void scanStartFailed();

    /** A device whose name starts with the prefix was seen (once per device and scan). */
    void onPeripheralFound(BluetoothDevice device, ScanResult scanResult);

    /** The scan ended, by its timeout or by stopBleScan. */
    void scanCompleted();

    void onFailure(Exception e);
}
