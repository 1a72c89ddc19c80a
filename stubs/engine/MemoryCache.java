// Stand-in for the engine's engine.MemoryCache (the maker's engine is not in this repository):
// the cache of GL-backed objects, looked up by the cached element's equals.
package engine;

import common.MemoryG;
import java.util.ArrayList;

public class MemoryCache {
    private static final ArrayList<MemoryG> items = new ArrayList<MemoryG>();

    public static synchronized MemoryG find(Object key) {
        for (MemoryG item : items)
            if (item.equals(key))
                return item;
        return null;
    }

    public static synchronized void add(MemoryG item) {
        items.add(item);
    }

    /** Drops the element that equals key and frees its memory. */
    public static synchronized void remove(Object key) {
        MemoryG item = find(key);
        if (item != null) {
            items.remove(item);
            item.dispose();
        }
    }
}
