// Stand-in for the engine's common.DrawState (the maker's engine is not in this repository):
// the shader name and uniform vectors that go with a queued draw.
package common;

public class DrawState {
    public String shader;
    public float[][] uniforms = new float[4][4];

    public void setVector(int i, float x, float y, float z, float w) {
        uniforms[i][0] = x;
        uniforms[i][1] = y;
        uniforms[i][2] = z;
        uniforms[i][3] = w;
    }
}
