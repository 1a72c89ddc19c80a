// Stand-in for the engine's core.Program (the maker's engine is not in this repository):
// the GL ids of a linked program and its two shaders.
package core;

public class Program {
    public int pg, vs, fs;
}
