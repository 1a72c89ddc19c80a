// Stand-in for the engine's core.HashMap (the maker's engine is not in this repository):
// a map with key and value iterators.
package core;

public class HashMap {
    public interface Iterator {
        boolean hasNext();

        Object next();
    }

    private final java.util.LinkedHashMap<Object, Object> map;

    public HashMap() {
        map = new java.util.LinkedHashMap<Object, Object>();
    }

    public HashMap(int capacity) {
        map = new java.util.LinkedHashMap<Object, Object>(capacity);
    }

    public Object get(Object key) {
        return map.get(key);
    }

    public void put(Object key, Object value) {
        map.put(key, value);
    }

    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    public void clear() {
        map.clear();
    }

    public Iterator keys() {
        return iterator(map.keySet().iterator());
    }

    public Iterator values() {
        return iterator(map.values().iterator());
    }

    private static Iterator iterator(final java.util.Iterator<Object> it) {
        return new Iterator() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public Object next() {
                return it.next();
            }
        };
    }
}
