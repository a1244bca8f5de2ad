package app.api.mapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ObjectStore {
    private List items = new ArrayList();

    /**
     * Returns the first item that is an instance of type or a subclass; null when none matches.
     */
    public Object get(Class type) {
        for (Object item : this.items) {
            if (type.isInstance(item)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Replaces only the first item of item's class or a subclass of it, keeping its position;
     * otherwise appends.
     */
    public void replaceOrAdd(Object item) {
        for (Object existing : this.items) {
            if (item.getClass().isInstance(existing)) {
                this.items.set(this.items.indexOf(existing), item);
                return;
            }
        }
        add(item);
    }

    public void setAll(Object... newItems) {
        this.items = new ArrayList();
        this.items.addAll(Arrays.asList(newItems));
    }

    public void add(Object... newItems) {
        this.items.addAll(Arrays.asList(newItems));
    }

    public List getItems() {
        return this.items;
    }

    /**
     * Keeps the given list itself, and getItems returns that same list.
     */
    public void setItems(List list) {
        this.items = list;
    }
}
