/*
 * Lists the power modes, each with an integer code and a fixed label, and maps a code back to its
 * mode.
 */
package fr.welmevio.connectedpool.activities;

import java.util.HashMap;
import java.util.Map;

public enum PolytropicPowerMode {
    OFF(0, "Off"),
    ECO(1, "Eco"),
    SMART(2, "Smart"),
    BOOST(3, "Boost");

    private int value;
    private String stringRepresentation;
    private static Map<Integer, PolytropicPowerMode> map = new HashMap<>();
    static {
        // The codes 0 to 3 are distinct, so all four entries stay in the map.
        for (PolytropicPowerMode pageType : PolytropicPowerMode.values()) {
            map.put(pageType.value, pageType);
        }
    }

    private PolytropicPowerMode(int value, String stringRepresentation) {
        this.value = value;
        this.stringRepresentation = stringRepresentation;
    }

    public int getValue() {
        return value;
    }

    public String getStringRepresentation() {
        return stringRepresentation;
    }

    /**
     * An unknown code such as -1 returns null, so callers must check for it.
     */
    public static PolytropicPowerMode fromValue(int value) {
        return map.get(value);
    }
}
