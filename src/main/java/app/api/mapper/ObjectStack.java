/*
 * A raw ArrayList used as a stack, with its top at the last element. Pushing an item that is
 * already present moves it to the top instead of duplicating it.
 */
package app.api.mapper;

import java.util.ArrayList;

public class ObjectStack extends ArrayList {
    public Object peek() {
        if (size() > 0) {
            return get(size() - 1);
        }
        return null;
    }

    public void push(Object item) {
        if (contains(item)) {
            remove(item);
        }
        add(item);
    }

    /**
     * Throws IndexOutOfBoundsException on an empty stack, unlike peek, which returns null.
     */
    public void pop() {
        remove(get(size() - 1));
    }
}
