/*
 * Reports a change to connected gardens: whether the whole list or a single garden changed, the
 * garden object, and a Bundle for extra details.
 */
package fr.welmevio.connectedpool.com.events;

import android.os.Bundle;

import fr.welmevio.connectedpool.data_model.models.ConnectedGarden;

public class ConnectedGardenEvent {
    public static final int CONNECTED_GARDEN_LIST_DID_UPDATE = 1;
    public static final int CONNECTED_GARDEN_DID_UPDATE = 2;

    public int type;
    public ConnectedGarden garden;
    public Bundle body = new Bundle();

    /**
     * Stores the given body as it is, so passing null replaces the default empty Bundle with null.
     */
    public ConnectedGardenEvent(ConnectedGarden garden, int type, Bundle body) {
        this.garden = garden;
        this.type = type;
        this.body = body;
    }

    public ConnectedGardenEvent(ConnectedGarden garden, int type) {
        this(garden, type, new Bundle());
    }
}
