/*
 * Carries a TCP-level event for a product: an int type, a Bundle of values, and an untyped obj
 * slot for any other payload.
 */
package fr.welmevio.connectedpool.com.events;

import android.os.Bundle;

import fr.welmevio.connectedpool.data_model.products.Product;

public class TCPEvent {

    public int type;
    public Product product;
    public Bundle body = new Bundle();
    public Object obj;

    public TCPEvent(Product product, int type, Bundle body, Object obj) {
        this.type = type;
        this.body = body;
        this.obj = obj;
        this.product = product;
    }

    /**
     * Chains through the three-argument form, so it gets both an empty Bundle and a placeholder
     * Object.
     */
    public TCPEvent(Product product, int type) {
        this(product, type, new Bundle());
    }

    public TCPEvent(Product product, int type, Bundle body) {
        // Fills obj with a new plain Object, so obj is never null unless the four-argument form is
        // called with null.
        this(product, type, body, new Object());
    }
}
