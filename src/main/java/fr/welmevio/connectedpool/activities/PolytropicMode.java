/*
 * Lists the polytropic modes, each with an integer code and a display label. The static map is
 * filled once when the enum loads, so a mode can be found again from its code.
 */
package fr.welmevio.connectedpool.activities;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.App;

import java.util.HashMap;
import java.util.Map;

public enum PolytropicMode {
    OFF(0,"OFF"),
    AUTO(1, "AUTO"),
    /**
     * These two labels are read from string resources through App.getInstance() while the enum
     * initializes, so that instance must exist before this enum is first used.
     */
    HEATING(2, App.getInstance().getString(R.string.heating)),
    COOLING(3, App.getInstance().getString(R.string.cooling));

    private int value;
    private String stringRepresentation;
    private static Map<Integer, PolytropicMode> map = new HashMap<>();
    static {
        for (PolytropicMode pageType : PolytropicMode.values()) {
            map.put(pageType.value, pageType);
        }
    }

    private PolytropicMode(int value, String stringRepresentation) {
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
     * A code with no mode, such as 4, gives null.
     */
    public static PolytropicMode fromValue(int value) {
        return map.get(value);
    }
}
