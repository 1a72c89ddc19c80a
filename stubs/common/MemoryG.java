// Stand-in for the engine's common.MemoryG (the maker's engine is not in this repository):
// a cached object that holds memory and GL objects until the cache discards it.
package common;

import adapter.GlRenderer;

public interface MemoryG {
    void dispose(GlRenderer gl);

    void dispose();

    boolean isDiscardable();

    int getMemory();
}
