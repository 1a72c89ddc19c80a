// Stand-in for the engine's engine.Engine (the maker's engine is not in this repository):
// the render settings that the drawables and shaders read.
package engine;

import common.DrawState;
import core.Vector4;
import shader.Program;

public class Engine {
    private static final Engine instance = new Engine();
    private static final Program program = new Program();

    public Vector4 outlineParams = new Vector4();

    public static Engine getInstance() {
        return instance;
    }

    /** The stand-in has no render features to switch on. */
    public static void enable(int feature) {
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

    /** Nothing queues draws, so there is no queued draw for the state to go with. */
    public static void setDrawState(DrawState state) {
    }
}
