/*
 * Checks that ImageSpace sizes follow the configured screen and that its static cache works. Also
 * checks NinePatch equality keys, memory estimates and the quad floats it writes into the shared
 * scratchBuffer.
 */
package drawable;

import static org.junit.Assert.*;

import engine.Config;
import engine.EngineException;
import engine.Image;
import org.junit.Test;

public class DrawableTest {
    @Test
    public void imageSpacesAreSizedFromTheScreenAndCached() {
        // The odd width shows the rounding: widths come out rounded up to an even number. So 1921
        // gives 1922, 1921 / 4 = 480.25 gives 482, and 1921 / 2 gives 962.
        Config.set("RealScreenW", 1921);
        Config.set("RealScreenH", 1080);
        ImageSpace.registerDefaults();
        ImageSpace post4 = ImageSpace.getSpace("post4");
        assertEquals(482, post4.getWidth());
        assertEquals(270, post4.getHeight());
        // The scale is the exact quarter width over the rounded width, 480.25 / 482.
        assertEquals(1921 / 4f / 482, post4.getScaleX(), 1e-6);
        // Memory is width times height times bytes per pixel: 3 for post4, 4 for screen, and 3 + 4
        // for postE.
        assertEquals(482 * 270 * 3, post4.getMemory());
        assertEquals(1921 + 1, ImageSpace.getSpace("screen").getWidth());
        assertEquals(1922 * 1080 * 4, ImageSpace.getSpace("screen").getMemory());
        assertEquals(962 * 540 * (3 + 4), ImageSpace.getSpace("postE").getMemory());
        assertSame(post4, ImageSpace.getSpace("post4"));

        // The constructor registers the space under its name, so getSpace finds it.
        new ImageSpace("fixed", 64, 32, 2, 1, 1);
        assertEquals(0, ImageSpace.getSpace("fixed").getMemory());
        assertEquals(64, ImageSpace.getSpace("fixed").getWidth());

        // After removeAll the next lookup builds a new post4, the old post4 reports 0 memory, and
        // unknown names throw EngineException.
        ImageSpace.removeAll();
        assertNotSame(post4, ImageSpace.getSpace("post4"));
        assertEquals(0, post4.getMemory());
        try {
            ImageSpace.getSpace("nothing");
            fail();
        } catch (EngineException expected) {
        }
    }

    @Test
    public void ninePatchKeysAndQuads() {
        Image font = Image.get("font");
        NinePatch label = new NinePatch(font, "12", 0, false);
        // 96 bytes is one quad: six vertices of four 4-byte floats. Nine quads give 9 * 24 * 4.
        assertEquals(96, label.getMemory());
        // Equality compares image name and key, not object identity.
        assertEquals(label, new NinePatch().setKeys("font", "12"));
        assertNotEquals(label, new NinePatch().setKeys("font", "13"));
        // The boolean argument takes part in equality too.
        assertNotEquals(new NinePatch(font, null, 7, true), new NinePatch(font, null, 7, false));
        assertEquals(9 * 24 * 4, new NinePatch(font).getMemory());

        NinePatch.scratchBuffer.clear();
        // writeQuad returns 5 and writes one 96-byte quad. Byte 32 is the first float of the third
        // vertex, at 16 bytes per vertex.
        assertEquals(5f, label.writeQuad(new float[] {0, 0, 1, 1, 5, 8}, 2f), 0f);
        assertEquals(96, NinePatch.scratchBuffer.position());
        assertEquals(7f, NinePatch.scratchBuffer.getFloat(32), 0f);
    }

    @Test
    public void numberLabelsDrawTheirDigitsAndSign() {
        for (int num : new int[] {12, -5}) {
            try {
                new NinePatch().renderLabel(null, Image.get("font"), null, num, false, 0, 0);
                fail();
            } catch (NullPointerException noGl) { // the quads are written; building the GL buffer needs GL
            }
            // Both numbers give two quads: two digits for 12, and a sign and a digit for -5.
            assertEquals(2 * 96, NinePatch.scratchBuffer.limit());
        }
    }
}
