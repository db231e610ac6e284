/*
 * Announces things that happen to a product. These include communication errors, key or mode
 * changes, identification, reads and writes, scans, resets and reboots, and batch results. The
 * type field holds one of the constants below, and the product field holds the device. The Bundle
 * carries any extra values for that event kind.
 */
package fr.welmevio.connectedpool.com.events;

import android.os.Bundle;

import fr.welmevio.connectedpool.data_model.products.Product;

public class ProductEvent {

    /**
     * Receivers compare type against these codes, so existing values must keep their numbers when
     * new ones are added.
     */
    public static final int ERROR_COM = 1;
    public static final int KEY_CHANGED = 2;
    public static final int DEVICE_IDENTIFIED = 3;
    public static final int DEVICE_UPDATED = 4;
    public static final int MODE_CHANGED = 5;
    public static final int DEVICE_WRITTEN = 6;
    public static final int DEVICE_BLACKLISTED = 8;
    public static final int DEVICE_DISCONNECTED = 9;
    public static final int DEVICE_SCANNING = 10;
    public static final int DEVICE_SCAN_STOPPED = 11;
    public static final int DEVICE_INTERNET_PARAMS_WRITTEN = 12;
    public static final int DEVICE_RESET = 13;
    public static final int DEVICE_MAINTENANCE = 14;
    public static final int DEVICE_BLUETOOTH_KEY_CHANGED = 15;
    public static final int DEVICE_LIST_DID_UPDATE = 16;
    /**
     * The BATCH_ codes describe operations on several devices, so the single product field may not
     * describe all of them.
     */
    public static final int BATCH_DEVICES_ERROR_COM = 17;
    public static final int BATCH_DEVICES_UPDATED = 18;
    public static final int BATCH_DEVICES_WRITTEN = 19;
    public static final int DEVICE_FIXED = 20;
    public static final int DEVICE_REBOOT = 21;
    public int type;
    public Product product;
    public Bundle body = new Bundle();

    public ProductEvent(Product product, int type, Bundle body) {
        this.product = product;
        this.type = type;
        this.body = body;
    }

    /**
     * Delegates with a new empty Bundle, so the body is not null on this path.
     */
    public ProductEvent(Product product, int type) {
        this(product, type, new Bundle());
    }
}
