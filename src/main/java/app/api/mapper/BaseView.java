/*
 * Declares an empty abstract base type with no members or behavior.
 */
package app.api.mapper;

public abstract class BaseView {
}
