package fr.welmevio.connectedpool.data_model;

import android.content.Context;

import fr.welmevio.connectedpool.com.ble.BLDFU;
import fr.welmevio.connectedpool.data_model.products.Product;

/**
 * Whether a device's firmware is older than the firmware the app carries (R.raw.devices_version,
 * read through BLDFU for the device's type).
 */
public final class VersionManager {

    private static final String UNKNOWN_VERSION = "??.??.??";

    private VersionManager() {
    }

    /**
     * The version the app can install on the product, null when it carries none for its type.
     */
    private static DeviceVersion availableVersion(Product product) {
        String version = BLDFU.getFirmwareVersion(product.manufacturerData.getType());
        if (version == null || version.equals(UNKNOWN_VERSION))
            return null;
        return DeviceVersion.fromString(version);
    }

    private static DeviceVersion productVersion(Product product) {
        return new DeviceVersion(product.manufacturerData.getMajorVSoft(), product.manufacturerData.getMinorVSoft(), product.manufacturerData.getBuildVSoft());
    }

    /**
     * True when the app carries a newer firmware than the product's.
     */
    public static boolean isUpdateAvailable(Context context, Product product, String packageName) {
        DeviceVersion available = availableVersion(product);
        return available != null && available.compareTo(productVersion(product)) > 0;
    }

    /**
     * The same for a product updated over Bluetooth: it must be reached over Bluetooth.
     */
    public static boolean isBleUpdateAvailable(Context context, Product product, String packageName) {
        return product.isBluetooth() && isUpdateAvailable(context, product, packageName);
    }

    /**
     * False once the user was asked about this very version (CommunicationData's
     * lastVersionAskedForUpdate), so the same update is offered once.
     */
    public static boolean mustAskForUpdate(Context context, Product product, String packageName) {
        DeviceVersion available = availableVersion(product);
        if (available == null)
            return false;
        return !available.toString().equals(product.communicationData.getLastVersionAskedForUpdate());
    }
}
