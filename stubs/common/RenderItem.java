// Stand-in for the engine's common.RenderItem (the maker's engine is not in this repository):
// one draw: its material, textures and vertices.
package common;

import java.nio.ByteBuffer;

public class RenderItem {
    public Material material;
    public int stage;
    public int[] textures = new int[8];
    public int mode = 4;
    public ByteBuffer buffer;
    public int first;
    public int vertexCount;
    public float[] size;
    public int vertexBuffer;
    public int vertexArray;

    public static RenderItem obtain() {
        return new RenderItem();
    }
}
