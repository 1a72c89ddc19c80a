// Stand-in for the engine's core.Vector4 (the maker's engine is not in this repository).
package core;

public class Vector4 {
    public float x, y, z, w;
}
