/*
 * Reports a fixed name and version string for the XML link library.
 */
package fr.welmevio.connectedpool.com.tcp;

/**
 * Information sur la librairie
 */
public class LibraryInfo {
    public static String getVersion() { return "1.0"; }
    public static String getName() { return "XMLLink"; }
}
