// Stand-in for the engine's engine.Scene (the maker's engine is not in this repository).
// The stand-in engine renders nothing of its own, so no scene is ever being rendered and the
// draw calls have no renderer to go to.
package engine;

import adapter.GlRenderer;
import drawable.NinePatch;

public class Scene {
    private static GlRenderer renderer;

    public static boolean isRendering() {
        return renderer != null;
    }

    public static void pushMatrix() {
        renderer.pushModelMatrix();
    }

    public static void popMatrix() {
        renderer.popModelMatrix();
    }

    public static void translate(float x, float y, float z) {
        renderer.translateModel(x, y, z);
    }

    public static void scale(float x, float y, float z) {
        renderer.scaleModel(x, y, z);
    }

    public static void drawPanel(NinePatch patch, Image font, float w, float h, int theta) {
        patch.renderPanel(renderer, font, w, h, theta, false);
    }

    public static void drawLabel(NinePatch patch, Image font, String msg, int number, boolean leadZero, int align, int theta) {
        patch.renderLabel(renderer, font, msg, number, leadZero, 0, align);
    }
}
