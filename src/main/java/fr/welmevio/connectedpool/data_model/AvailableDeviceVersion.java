package fr.welmevio.connectedpool.data_model;

import org.json.JSONObject;

/**
 * One entry of R.raw.devices_version: the firmware resource name of a kind of device and the
 * version that firmware brings, e.g. "blis": {"availableUpdateVersion": "6.2.31"}.
 */
public class AvailableDeviceVersion {

    public static final String JSON_CTES_AVAILABLE_UPDATE_VERSION = "availableUpdateVersion";

    private final String name;
    private final DeviceVersion availableUpdateVersion;

    public AvailableDeviceVersion(String name, JSONObject json) {
        this.name = name;
        String version = json.optString(JSON_CTES_AVAILABLE_UPDATE_VERSION, "");
        this.availableUpdateVersion = version.isEmpty() ? null : DeviceVersion.fromString(version);
    }

    public String getName() {
        return name;
    }

    /**
     * null when the entry gives no version.
     */
    public DeviceVersion getAvailableUpdateVersion() {
        return availableUpdateVersion;
    }
}
