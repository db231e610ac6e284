// Stand-in for Espressif's Wi-Fi provisioning library (com.espressif.provisioning, not served by
// Maven Central): the kinds of transport and security, the connection events and the reasons a
// device gives for a failed provisioning.
package com.espressif.provisioning;

public class ESPConstants {

    public enum TransportType {
        TRANSPORT_BLE
    }

    public enum SecurityType {
        SECURITY_0
    }

    /** Why the device could not join the network it was given. */
    public enum ProvisionFailureReason {
        AUTH_FAILED,
        NETWORK_NOT_FOUND,
        DEVICE_DISCONNECTED
    }

    public static final int EVENT_DEVICE_CONNECTED = 1;
    public static final int EVENT_DEVICE_CONNECTION_FAILED = 2;
    public static final int EVENT_DEVICE_DISCONNECTED = 3;
}
