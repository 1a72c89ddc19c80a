// Stand-in for the engine's common.Material (the maker's engine is not in this repository):
// a named shader with its arguments, pass and kind.
package common;

public class Material {
    public String name;
    public String[] args = new String[8];
    public int pass;
    public int kind;
}
