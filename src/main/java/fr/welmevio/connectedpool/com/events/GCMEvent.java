/*
 * Immutable pair of strings; both fields are final and set once.
 */
package fr.welmevio.connectedpool.com.events;

public class GCMEvent {

    public final String type;
    public final String message;

    public GCMEvent(String type, String message) {
        this.type = type;
        this.message = message;
    }
}
