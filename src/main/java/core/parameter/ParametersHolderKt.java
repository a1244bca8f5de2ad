/*
 * Creates a ParametersHolder over a new empty list; mask 1 replaces the null list.
 */
package core.parameter;

public abstract class ParametersHolderKt {
    public static final ParametersHolder empty() {
        return new ParametersHolder(null, 1, null);
    }
}
