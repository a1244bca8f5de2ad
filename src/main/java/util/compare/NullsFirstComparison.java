/*
 * Returns 0 for the same reference, -1 if only x is null, and 1 if only y is null; otherwise it
 * uses x.compareTo.
 */
package util.compare;

abstract class NullsFirstComparison {
    public static int compare(Comparable x, Comparable y) {
        return x == y ? 0 : (x == null ? -1 : (y == null ? 1 : x.compareTo(y)));
    }
}
