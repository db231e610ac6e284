package fr.welmevio.connectedpool.activities;

/**
 * Declares an empty final class with no fields or methods.
 */
final public class PoolSettingsBackport {
}
