/*
 * Declares a no-argument callback that returns nothing.
 */
package app.api.mapper;

public interface Callback2 {
    void call();
}
