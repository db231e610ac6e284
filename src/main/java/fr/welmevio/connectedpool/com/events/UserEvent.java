package fr.welmevio.connectedpool.com.events;

/**
 * Posted when the user's session changes: "login", "logout", "session_expired",
 * "deprecated_application_version".
 */
public class UserEvent {

    public final String type;

    public UserEvent(String type) {
        this.type = type;
    }
}
