/*
 * Declares an empty public class with no members.
 */
package fr.welmevio.connectedpool.com.tcp;

public class Utils {
}
