/*
 * Carries only an int type code and a Bundle payload, with no model object attached.
 */
package fr.welmevio.connectedpool.com.events;

import android.os.Bundle;

public class DefaultEvent {

    public Bundle body = new Bundle();
    public int type;

    public DefaultEvent(int type, Bundle body) {
        this.type = type;
        this.body = body;
    }

    public DefaultEvent(int type) {
        this(type, new Bundle());
    }
}
