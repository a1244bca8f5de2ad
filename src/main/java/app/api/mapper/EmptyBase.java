/*
 * Declares an abstract class with no members and no behavior.
 */
package app.api.mapper;

public abstract class EmptyBase {
}
