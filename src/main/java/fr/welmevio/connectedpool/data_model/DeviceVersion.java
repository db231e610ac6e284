/*
 * Holds three ints, built from ints, from the signed bytes of a device frame, or from dotted text.
 * compareTo, equals and hashCode all work from the same three fields, so versions that compare
 * equal are equal and share a hash.
 */
package fr.welmevio.connectedpool.data_model;

/**
 * A firmware version major.minor.build ("6.2.31"), ordered by major, then minor, then build.
 */
public class DeviceVersion implements Comparable<DeviceVersion> {

    private final int major;
    private final int minor;
    private final int build;

    public DeviceVersion(int major, int minor, int build) {
        this.major = major;
        this.minor = minor;
        this.build = build;
    }

    /**
     * From the three bytes of a device frame, read unsigned (0xFF is 255).
     */
    public DeviceVersion(byte major, byte minor, byte build) {
        // Java bytes are signed, and the mask maps a byte of -1 to 255 instead of leaving it
        // negative.
        this(major & 0xFF, minor & 0xFF, build & 0xFF);
    }

    /**
     * "6.2.31" gives 6.2.31; missing or non-numeric parts read as 0 ("6.00" is 6.0.0).
     */
    public static DeviceVersion fromString(String version) {
        int[] parts = new int[3];
        if (version != null) {
            String[] texts = version.trim().split("\\.");
            for (int i = 0; i < texts.length && i < parts.length; i++) {
                try {
                    parts[i] = Integer.parseInt(texts[i].trim());
                } catch (NumberFormatException e) {
                    // A part that is not a number reads as 0: "6.x.1" gives 6.0.1.
                    parts[i] = 0;
                }
            }
        }
        return new DeviceVersion(parts[0], parts[1], parts[2]);
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getBuild() {
        return build;
    }

    @Override
    public int compareTo(DeviceVersion other) {
        // The first field that differs decides the order, so 6.10.0 is after 6.9.99.
        if (major != other.major)
            return Integer.compare(major, other.major);
        if (minor != other.minor)
            return Integer.compare(minor, other.minor);
        return Integer.compare(build, other.build);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DeviceVersion && compareTo((DeviceVersion) other) == 0;
    }

    @Override
    public int hashCode() {
        // For example, 6.2.31 hashes to 6002031.
        return (major * 1000 + minor) * 1000 + build;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + build;
    }
}
