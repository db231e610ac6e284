/*
 * Carries the result of an HTTP exchange for a product: an int type and a Bundle body with extra
 * values, with no codes defined here.
 */
package fr.welmevio.connectedpool.com.events;

import android.os.Bundle;

import fr.welmevio.connectedpool.data_model.products.Product;

public class HTTPEvent {

    public int type;
    public Bundle body = new Bundle();
    public Product product;

    public HTTPEvent(Product product, int type, Bundle body) {
        this.type = type;
        this.body = body;
        this.product = product;
    }

    /**
     * Uses a new empty Bundle for the body.
     */
    public HTTPEvent(Product product, int type) {
        this(product, type, new Bundle());
    }
}
