/*
 * Holds one integer constant, borderResId, for code to reference.
 */
package app.resources;

public abstract class EditorIds {
    public static final int borderResId = 2131363222;
}
