// Stand-in for the engine's engine.Engine (the maker's engine is not in this repository):
// the render settings that the drawables and shaders read.
package engine;

import common.DrawState;
import core.Vector4;
import shader.Program;

public class Engine {
    private static final Engine instance = new Engine();
    private static final Program program = new Program();
    private static int features;
    private static DrawState drawState;

    public Vector4 outlineParams = new Vector4();

    public static Engine getInstance() {
        return instance;
    }

    public static void enable(int feature) {
        features |= 1 << feature;
    }

    /** No post effects in the stand-in. */
    public static int getEffectLevel() {
        return 0;
    }

    public static Program getProgram() {
        return program;
    }

    /** Draws go straight to GL; nothing queues them. */
    public static boolean isImmediate() {
        return true;
    }

    public static void setDrawState(DrawState state) {
        drawState = state;
    }
}
