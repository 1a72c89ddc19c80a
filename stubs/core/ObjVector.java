// Stand-in for the engine's core.ObjVector (the maker's engine is not in this repository):
// a growable list of objects.
package core;

import java.util.ArrayList;

public class ObjVector {
    private final ArrayList<Object> items;

    public ObjVector() {
        items = new ArrayList<Object>();
    }

    public ObjVector(int capacity) {
        items = new ArrayList<Object>(capacity);
    }

    public int size() {
        return items.size();
    }

    public Object get(int index) {
        return items.get(index);
    }

    public void set(int index, Object item) {
        items.set(index, item);
    }

    public void append(Object item) {
        items.add(item);
    }

    public void clear() {
        items.clear();
    }
}
