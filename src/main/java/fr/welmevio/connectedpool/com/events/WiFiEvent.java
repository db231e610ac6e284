/*
 * Reports a Wi-Fi scan or a change in Wi-Fi state as one of the three codes below, together with
 * the product it concerns and a Bundle of extras.
 */
package fr.welmevio.connectedpool.com.events;

import android.os.Bundle;

import fr.welmevio.connectedpool.data_model.products.Product;

public class WiFiEvent {
    public static final int WIFI_SCAN = 1;
    public static final int WIFI_ON = 2;
    public static final int WIFI_OFF = 3;

    public int type;
    public Product product;
    public Bundle body = new Bundle();


    public WiFiEvent(Product product, int type, Bundle body) {
        this.product = product;
        this.type = type;
        this.body = body;
    }

    /**
     * Gives the event an empty Bundle.
     */
    public WiFiEvent(Product product, int type) {
        this(product, type, new Bundle());
    }

}
