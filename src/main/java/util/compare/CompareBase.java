package util.compare;

/** Base of Comparables, which holds all of its members. */
public abstract class CompareBase {
}
