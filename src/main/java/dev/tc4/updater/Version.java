/*
 * Validates a version string once, then derives from it whether it is a testing version, its major
 * number, and its place in Maven order.
 */
package dev.tc4.updater;

import java.math.BigInteger;

import org.apache.maven.artifact.versioning.ComparableVersion;

/** A mod version: numbers separated by dots, with an optional '-' and qualifier that marks a testing version. */
public record Version(String text) implements Comparable<Version> {
    /** Throws IllegalArgumentException, so an unparsable version aborts the caller's whole update. */
    public static Version parse(String text) {
        // For example, 1.3-beta.1 passes, while 1..2 and 1.2- fail, because every dot needs digits
        // and a qualifier needs a first character.
        if (text == null || !text.matches("\\d+(\\.\\d+)*(-[0-9A-Za-z][0-9A-Za-z.]*)?")) throw new IllegalArgumentException("Invalid version: " + text);
        return new Version(text);
    }
    public boolean testing() { return text.contains("-"); }
    public BigInteger major() { return new BigInteger(text.split("[.-]")[0]); }
    /** Maven's order, so 1.4-beta sorts below 1.4. */
    @Override public int compareTo(Version other) { return new ComparableVersion(text).compareTo(new ComparableVersion(other.text)); }
}
