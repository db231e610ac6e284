/*
 * Carries a Bluetooth notice: an int type that matches one of the codes below, the product it
 * concerns, and a Bundle of extra values.
 */
package fr.welmevio.connectedpool.com.events;

import android.os.Bundle;

import fr.welmevio.connectedpool.data_model.products.Product;

public class BluetoothEvent {
    public static final int BLUETOOTH_SCAN = 1;
    public static final int BLUETOOTH_ON = 2;
    public static final int BLUETOOTH_OFF = 3;

    public int type;
    public Product product;
    public Bundle body = new Bundle();

    public BluetoothEvent(Product product, int type, Bundle body) {
        this.product = product;
        this.type = type;
        this.body = body;
    }

    /**
     * Passes a new empty Bundle, so events built this way never have a null body.
     */
    public BluetoothEvent(Product product, int type) {
        this(product, type, new Bundle());
    }
}
