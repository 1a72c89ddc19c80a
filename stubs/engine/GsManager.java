// Stand-in for the engine's engine.GsManager (the maker's engine is not in this repository).
// It runs no scripts and renders nothing of its own: it counts frames, hands restart, exit and
// destroy on to the Extend, and prints each input event it receives.
package engine;

import adapter.GlRenderer;
import adapter.NativeBridge;
import adapter.RuntimeInfo;
import common.Extend;

public class GsManager implements adapter.Engine {
    private static int frameTick;

    public final Extend extend;

    public GsManager(NativeBridge bridge, RuntimeInfo runtime, Extend extend) {
        this.extend = extend;
    }

    public static int getQuality() {
        return 1;
    }

    public static float getRenderScale() {
        return 1f;
    }

    public static int getFrameTick() {
        return frameTick;
    }

    public static boolean hasPackedDepthStencil() {
        return false;
    }

    public static boolean hasDepthTextures() {
        return false;
    }

    public static int getDepthTextureSupport() {
        return 0;
    }

    public void restartGame() {
        if (extend != null)
            extend.restart();
    }

    public void exitGame() {
        if (extend != null)
            extend.destroy();
    }

    public void onAccelerometerChanged(float x, float y, float z) {
        System.out.println("accelerometer " + x + " " + y + " " + z);
    }

    public void onKeyDown(int keyCode) {
        System.out.println("key down " + keyCode);
    }

    public void onKeyUp(int keyCode) {
        System.out.println("key up " + keyCode);
    }

    public void onTouchDown(int pointer, float x, float y) {
        System.out.println("touch down " + pointer + " " + x + " " + y);
    }

    public void onTouchUp(int pointer, float x, float y) {
        System.out.println("touch up " + pointer + " " + x + " " + y);
    }

    public void onTouchMove(int pointer, float x, float y) {
        System.out.println("touch move " + pointer + " " + x + " " + y);
    }

    public void update() {
        frameTick++;
    }

    public void render(GlRenderer renderer) {
    }

    public boolean isReadyToRender() {
        return true;
    }

    public int getFrameRate() {
        return 60;
    }

    public void releaseScene(GlRenderer renderer) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        if (extend != null)
            extend.destroy();
    }
}
