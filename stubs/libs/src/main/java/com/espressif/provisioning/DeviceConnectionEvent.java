// Stand-in for Espressif's Wi-Fi provisioning library (com.espressif.provisioning, not served by
// Maven Central): the event posted on EventBus's default bus when the BLE link to the device is
// made, fails or is lost (one of ESPConstants.EVENT_*).
package com.espressif.provisioning;

public class DeviceConnectionEvent {

    private final int eventType;

    public DeviceConnectionEvent(int eventType) {
        this.eventType = eventType;
    }

    public int getEventType() {
        return eventType;
    }
}
