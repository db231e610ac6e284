// Stand-in for Espressif's Wi-Fi provisioning library (com.espressif.provisioning, not served by
// Maven Central): what ESPDevice.scanNetworks reports.
package com.espressif.provisioning.listeners;

import com.espressif.provisioning.WiFiAccessPoint;

import java.util.ArrayList;

public interface WiFiScanListener {

    void onWifiListReceived(ArrayList<WiFiAccessPoint> wifiList);

    void onWiFiScanFailed(Exception e);
}
