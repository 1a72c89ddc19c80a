// Stand-in for the engine's core.ObjQueue (the maker's engine is not in this repository):
// a first-in first-out queue of objects. Callers lock and wait on the queue itself.
package core;

import java.util.ArrayDeque;

public class ObjQueue {
    private final ArrayDeque<Object> items = new ArrayDeque<Object>();

    public int size() {
        return items.size();
    }

    public Object removeFirst() {
        return items.pollFirst();
    }

    public void appendLast(Object item) {
        items.addLast(item);
    }

    public void clear() {
        items.clear();
    }
}
