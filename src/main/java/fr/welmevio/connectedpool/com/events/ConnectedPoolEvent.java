/*
 * Reports a change to connected pools, with a type code that says whether the list or one pool
 * changed, plus the pool and a Bundle of extras.
 */
package fr.welmevio.connectedpool.com.events;

import android.os.Bundle;

import fr.welmevio.connectedpool.data_model.models.ConnectedPool;

public class ConnectedPoolEvent {
    public static final int CONNECTED_POOL_LIST_DID_UPDATE = 1;
    public static final int CONNECTED_POOL_DID_UPDATE = 2;

    public int type;
    public ConnectedPool pool;
    public Bundle body = new Bundle();

    /**
     * Takes the body as given, even when it is null.
     */
    public ConnectedPoolEvent(ConnectedPool pool, int type, Bundle body) {
        this.pool = pool;
        this.type = type;
        this.body = body;
    }

    public ConnectedPoolEvent(ConnectedPool pool, int type) {
        this(pool, type, new Bundle());
    }
}
