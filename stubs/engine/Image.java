// Stand-in for the engine's engine.Image (the maker's engine is not in this repository).
// The stand-in loads no image files: every image it hands out is a missing one of size 0,
// one frame covering the whole texture, and no GL texture.
package engine;

import adapter.GlRenderer;
import java.util.concurrent.ConcurrentHashMap;

public class Image {
    private static final ConcurrentHashMap<String, Image> images = new ConcurrentHashMap<String, Image>();

    private final String name;

    private Image(String name) {
        this.name = name;
    }

    public static Image get(String name) {
        Image image = images.get(name);
        if (image == null) {
            image = new Image(name);
            images.put(name, image);
        }
        return image;
    }

    /** Offset for an alignment: bit 1 centres, bit 2 right-aligns. */
    public static float alignX(int align, float w) {
        return (align & 1) != 0 ? -w / 2 : (align & 2) != 0 ? -w : 0;
    }

    /** Offset for an alignment: bit 4 centres, bit 8 bottom-aligns. */
    public static float alignY(int align, float h) {
        return (align & 4) != 0 ? -h / 2 : (align & 8) != 0 ? -h : 0;
    }

    public String getKey() {
        return name;
    }

    public boolean isMissing() {
        return true;
    }

    public int getWidth() {
        return 0;
    }

    public int getHeight() {
        return 0;
    }

    public float getFrameHeight(int frame) {
        return getHeight();
    }

    /** u0, v0, u1, v1, width, height of a frame. */
    public void getFrame(int frame, float[] out) {
        out[0] = 0;
        out[1] = 0;
        out[2] = 1;
        out[3] = 1;
        out[4] = getWidth();
        out[5] = getHeight();
    }

    public int getTextureId(GlRenderer gl) {
        return 0;
    }
}
