/*
 * The calls a render view makes on the game: input events, update and render for each frame, a
 * render-readiness check, a frame rate, and the lifecycle.
 */
package adapter;

/**
 * The game engine as RenderView drives it: input events, the update and render calls of the game
 * loop, and the lifecycle.
 */
public interface Engine {
    void onAccelerometerChanged(float x, float y, float z);

    void onKeyDown(int keyCode);

    void onKeyUp(int keyCode);

    /**
     * pointer tells apart simultaneous touches; x and y are in view coordinates.
     */
    void onTouchDown(int pointer, float x, float y);

    void onTouchUp(int pointer, float x, float y);

    void onTouchMove(int pointer, float x, float y);

    void update();

    void render(GlRenderer renderer);

    boolean isReadyToRender();

    int getFrameRate();

    void releaseScene(GlRenderer renderer);

    void pause();

    void resume();

    void destroy();
}
