package app.api.mapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ObjectStore {
    private List items = new ArrayList();

    /**
     * Returns the first item that is an instance of cls or a subclass; null when none matches.
     */
    public Object get(Class cls) {
        for (Object obj : this.items) {
            if (cls.isInstance(obj)) {
                return obj;
            }
        }
        return null;
    }

    /**
     * Replaces only the first item of obj's class or a subclass of it, keeping its position;
     * otherwise appends.
     */
    public void replaceOrAdd(Object obj) {
        for (Object obj2 : this.items) {
            if (obj.getClass().isInstance(obj2)) {
                this.items.set(this.items.indexOf(obj2), obj);
                return;
            }
        }
        add(obj);
    }

    public void setAll(Object... objArr) {
        this.items = new ArrayList();
        this.items.addAll(Arrays.asList(objArr));
    }

    public void add(Object... objArr) {
        this.items.addAll(Arrays.asList(objArr));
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
