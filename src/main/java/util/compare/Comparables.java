/*
 * Compares two Comparables, ordering null before any non-null value.
 */
package util.compare;

public abstract class Comparables extends CompareBase {
    public static int compare(Comparable x, Comparable y) {
        return NullsFirstComparison.compare(x, y);
    }
}
