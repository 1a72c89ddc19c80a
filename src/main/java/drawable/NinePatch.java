/*
 * Builds and caches vertex buffers for stretchable nine-cell panels and for text or number labels
 * drawn from a font image's glyph frames. drawPanel and drawLabel key the cache with a pair of
 * hashes set on sharedInstance, create and register a NinePatch on a miss, then hand it to Scene.
 * The render methods build the GL buffer lazily on first use: builders write through the static
 * scratchBuffer, then init uploads it and records the handles in glHandles. renderBuffer draws
 * immediately or submits a RenderItem, depending on Engine.isImmediate.
 */
package drawable;

import adapter.GlRenderer;

import common.DrawState;
import common.MemoryG;
import common.RenderItem;
import common.Toolkit;

import engine.Engine;
import engine.GsManager;
import engine.Image;
import engine.MemoryCache;
import engine.Scene;

import shader.Program;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class NinePatch implements MemoryG // nine-patch panel and text label vertex buffers
{
    /**
     * Together with sumHash forms the cache key from the font key and the text or number; equals
     * needs both to match.
     */
    public int xorHash;
    public int sumHash;
    /**
     * Estimated vertex bytes reported to MemoryCache, set by the constructors and zeroed by
     * dispose().
     */
    public int memorySize;
    /**
     * After init: [0] vertex buffer, [1] vertex count (six per quad), [2] width, [3] height, [4]
     * vertex array or 0; null until the first render and after dispose.
     */
    public int[] glHandles;
    public int lastFrame;

    public static DrawState drawState = new DrawState();
    /**
     * Probe whose keys are overwritten before each cache lookup, so lookups allocate nothing.
     */
    public static NinePatch sharedInstance = new NinePatch();
    public static int[] bufferIds = new int[2];
    /**
     * Shared staging area for every build; at six 16-byte vertices per quad it holds at most 170
     * quads.
     */
    public static ByteBuffer scratchBuffer = common.Toolkit.getNativeBuffer(16384);
    public static int[] patchIndices;

    static // index pairs for building 9patch
    {
        // Each of the nine cells gets two triangles as six (x index, y index) pairs, filling the
        // first 108 entries; x indices 0 to 3 and y indices 4 to 7 address the coords and delta
        // arrays of buildPatches.
        patchIndices = new int[216];
        drawState.shader = "ninepanel";

        int bufferIndex = 0;

        for (int r = 0; r < 3; r++)
        {
            for (int c = 0; c < 3; c++)
            {
                patchIndices[bufferIndex++] = c;
                patchIndices[bufferIndex++] = r + 4;
                patchIndices[bufferIndex++] = c;
                patchIndices[bufferIndex++] = r + 5;
                patchIndices[bufferIndex++] = c + 1;
                patchIndices[bufferIndex++] = r + 4;

                patchIndices[bufferIndex++] = c + 1;
                patchIndices[bufferIndex++] = r + 4;
                patchIndices[bufferIndex++] = c;
                patchIndices[bufferIndex++] = r + 5;
                patchIndices[bufferIndex++] = c + 1;
                patchIndices[bufferIndex++] = r + 5;
            }
        }
    }

    public NinePatch()
    {
    }

    /**
     * Label entry. Example: msg "12:30" gives (5 * 2 + 2) * 16 = 192 estimated bytes; without msg
     * the digit count of width sizes it, and width is the number being keyed.
     */
    public NinePatch(Image font, String msg, int width, boolean leadZero)
    {
        int digits;

        if (msg != null)
        {
            digits = msg.length() * 2;
        } else
        {
            digits = Toolkit.intLength(width) * 2;
        }

        digits += 2;
        memorySize = digits * (4 * 4);

        // Keys are set exactly as drawLabel sets them on the probe, so this instance equals the
        // probe that missed.
        if (msg == null)
        {
            this.setKey(font.getKey(), width, leadZero);
        } else
        {
            this.setKeys(font.getKey(), msg);
        }
    }

    public NinePatch(Image font)
    {
        // Nine cells of six vertices at 16 bytes each: 9 * 96 = 864 bytes.
        memorySize = 9 * (24 * 4);

        this.setKeys(font.getKey(), "nine");
    }

    /**
     * Skips when not rendering or when the font is missing. The cache entry's lastFrame is stamped
     * so it survives this frame, and the matrix is pushed only when an offset must be applied.
     */
    public static void drawPanel(Image font, float x, float y, float w, float h, int theta)
    {
        if (!Scene.isRendering() || font.isMissing())
        {
            return;
        }

        NinePatch d = (NinePatch) MemoryCache.find(sharedInstance.setKeys(font.getKey(), "nine"));

        if (d == null)
        {
            d = new NinePatch(font);
            MemoryCache.add(d);
        }

        d.lastFrame = engine.GsManager.getFrameTick();

        boolean adjusting = x != 0.0f || y != 0.0f;

        if (adjusting)
        {
            Scene.pushMatrix();
            Scene.translate(x, y, 0.0f);
        }

        Scene.drawPanel(d, font, w, h, theta);

        if (adjusting)
        {
            Scene.popMatrix();
        }
    }

    /**
     * Label counterpart of drawPanel: msg selects string keying, otherwise number and leadZero; a
     * scale other than 1 also triggers the matrix push.
     */
    public static void drawLabel(Image font, String msg, int number, boolean leadZero, float scale, int align, float x, float y, int theta)
    {
        if (!Scene.isRendering() || font.isMissing())
        {
            return;
        }

        NinePatch d = (NinePatch) MemoryCache.find(msg != null ? sharedInstance.setKeys(font.getKey(), msg) : sharedInstance.setKey(font.getKey(), number, leadZero));

        if (d == null)
        {
            d = new NinePatch(font, msg, number, leadZero);
            MemoryCache.add(d);
        }

        d.lastFrame = engine.GsManager.getFrameTick();

        boolean adjusting = x != 0.0f || y != 0.0f || scale != 1.0f;

        if (adjusting)
        {
            Scene.pushMatrix();
            Scene.translate(x, y, 0.0f);
            Scene.scale(scale, scale, 1.0f);
        }

        Scene.drawLabel(d, font, msg, number, leadZero, align, theta);

        if (adjusting)
        {
            Scene.popMatrix();
        }
    }

    @Override
    public void dispose(GlRenderer gl) // release the vertex array and vertex buffer
    {
        // Null when never built or already disposed, so a repeated call returns here.
        if (glHandles == null)
        {
            return;
        }

        // Index 4 holds the vertex array and index 0 the vertex buffer.
        gl.reserved_delete(1, glHandles, 4);
        gl.deleteBuffers(1, glHandles, 0);
        glHandles = null;
    }

    @Override
    public void dispose()
    {
        memorySize = 0;
    }

    /**
     * matrix holds u0, v0, u1, v1, width and height of a glyph frame. Writes two triangles, (a,0)
     * (a,h) (a+w,h) and (a+w,h) (a+w,0) (a,0), with a the advance, and returns width for the
     * caller's running offset.
     */
    public final float writeQuad(float[] matrix, float advance) // write quad coordinates to buffer for drawing
    {
        float u0 = matrix[0];
        float v0 = matrix[1];
        float u1 = matrix[2];
        float v1 = matrix[3];
        float width = matrix[4];
        float height = matrix[5];

        scratchBuffer.putFloat(advance);
        scratchBuffer.putFloat(0.0f);
        scratchBuffer.putFloat(u0);
        scratchBuffer.putFloat(v0);
        scratchBuffer.putFloat(advance);
        scratchBuffer.putFloat(height);
        scratchBuffer.putFloat(u0);
        scratchBuffer.putFloat(v1);
        scratchBuffer.putFloat(advance + width);
        scratchBuffer.putFloat(height);
        scratchBuffer.putFloat(u1);
        scratchBuffer.putFloat(v1);
        scratchBuffer.putFloat(advance + width);
        scratchBuffer.putFloat(height);
        scratchBuffer.putFloat(u1);
        scratchBuffer.putFloat(v1);
        scratchBuffer.putFloat(advance + width);
        scratchBuffer.putFloat(0.0f);
        scratchBuffer.putFloat(u1);
        scratchBuffer.putFloat(v0);
        scratchBuffer.putFloat(advance);
        scratchBuffer.putFloat(0.0f);
        scratchBuffer.putFloat(u0);
        scratchBuffer.putFloat(v0);

        return width;
    }

    /**
     * scratchBuffer must already be flipped, since buildBuffer uploads its current contents. count
     * is the number of six-vertex quads; w and h are the sizes renderPanel and renderLabel read
     * later.
     */
    public final void init(GlRenderer gl, int count, int w, int h)
    {
        int[] handles = new int[5];
        handles[0] = Toolkit.buildBuffer(gl, 34962, scratchBuffer);
        handles[1] = count * 6;
        handles[2] = w;
        handles[3] = h;

        if (GlRenderer.vaoSupported)
        {
            handles[4] = createVertexBuffer(gl, handles[0]);
        } else
        {
            handles[4] = 0;
        }

        glHandles = handles;

        Engine.getProgram().reset();
    }

    /**
     * Records attribute 0 as four floats per vertex, tightly packed, read from bufferId, matching
     * the x, y, u, v layout that writeQuad and buildPatches write.
     */
    public final int createVertexBuffer(GlRenderer gl, final int bufferId)
    {
        gl.reserved_gen(1, bufferIds, 0);
        gl.reserved9d(bufferIds[0]);
        gl.bindBuffer(34962, bufferId);
        gl.enableVertexAttribArray(0);
        gl.vertexAttribPointer(0, 4, 5126, false, 0, 0);
        gl.reserved9d(0);

        return bufferIds[0];
    }

    public final void renderBuffer(GlRenderer gl, Image font) // draw the built vertex buffer
    {
        // Immediate mode draws now; otherwise a RenderItem carries the buffer, vertex array, count
        // and font texture to the program's submit.
        if (Engine.isImmediate())
        {
            Program program = Engine.getProgram();
            program.drawArrays(gl, glHandles[4], glHandles[0], glHandles[1]);
        } else
        {
            RenderItem item = RenderItem.obtain();
            Program program = Engine.getProgram();
            item.vertexBuffer = glHandles[0];
            item.vertexArray = glHandles[4];
            item.textures[0] = font.getTextureId(gl);
            item.vertexCount = glHandles[1];

            program.submit(gl, item);
        }
    }

    /**
     * y is an alignment code, not a coordinate. The stretch stored in drawState vector 0 is the
     * requested size minus the stored border sums, e.g. w 100 with 16 stored gives dw 84.
     */
    public void renderPanel(GlRenderer gl, Image font, float w, float h, int y, boolean flip)
    {
        if (glHandles == null)
        {
            buildPatches(gl, font);
        }

        float xAlign = Image.alignX(y, w);
        // flip reverses the sign of the vertical alignment.
        float yAlign = flip ? Image.alignY(y, h) : -Image.alignY(y, h);

        if (xAlign != 0.0f || yAlign != 0.0f)
        {
            gl.translateModel(xAlign, yAlign, 0.0f);
        }

        float dw = w - glHandles[2];
        float dh = h - glHandles[3];

        drawState.setVector(0, dw, dh, 0.0f, 0.0f);

        if (Engine.isImmediate())
        {
            gl.setArgValues(0, drawState.uniforms[0]);
            renderBuffer(gl, font);
        } else
        {
            Engine.setDrawState(drawState);
            renderBuffer(gl, font);
            // Cleared after the draw so later items do not pick up the panel stretch.
            Engine.setDrawState((DrawState) null);
        }
    }

    /**
     * Builds the label on first use from msg, or from num when msg is null; gap is the extra
     * spacing between glyphs, and alignment uses the built width and height.
     */
    public void renderLabel(GlRenderer gl, Image font, String msg, int num, boolean leadZero, int gap, int align)
    {
        if (glHandles == null)
        {
            if (msg == null)
            {
                renderNumber(gl, font, num, leadZero, gap);
            } else
            {
                renderString(gl, font, msg, gap);
            }
        }

        float xAlign = Image.alignX(align, glHandles[2]);
        float yAlign = Image.alignY(align, glHandles[3]);

        if (xAlign != 0.0f || yAlign != 0.0f)
        {
            gl.translateModel(xAlign, yAlign, 0.0f);
        }

        renderBuffer(gl, font);
    }

    public final NinePatch setKeys(String fontKey, String text)
    {
        int h1 = fontKey.hashCode();
        int h2 = text.hashCode();
        this.setHashes(h1, h2, 97);

        return this;
    }

    /**
     * leadZero changes the flag (79 or 7), so the same number with and without a leading zero gets
     * distinct keys.
     */
    public final NinePatch setKey(String fontKey, int number, boolean leadZero)
    {
        int h1 = fontKey.hashCode();
        int h2 = number;
        int flag = leadZero ? 79 : 7;
        this.setHashes(h1, h2, flag);

        return this;
    }

    /**
     * Example: h1 100, number 5, flag 7 gives xorHash 107 ^ 5 = 110 and sumHash 112; with flag 79
     * they become 179 ^ 5 = 182 and 184.
     */
    public final void setHashes(int h1, int h2, int flag)
    {
        xorHash = (h1 + flag) ^ h2;
        sumHash = h1 + h2 + flag;
    }

    @Override
    public boolean equals(Object o)
    {
        boolean result = false;

        if (o instanceof NinePatch)
        {
            NinePatch d = (NinePatch) o;

            result = this.sumHash == d.sumHash && this.xorHash == d.xorHash;
        }

        return result;
    }

    public final void renderString(GlRenderer gl, Image font, String str, int xSpacing)
    {
        int length = str.length();
        float[] matrix = new float[6];
        float height = font.getFrameHeight(0);
        int offset = 0;
        ((Buffer) scratchBuffer).clear();

        for (int i = 0; i < length; i++)
        {
            // Each character becomes glyph index char - '0'.
            int index = (str.charAt(i) - '0');

            // Example: 'a' gives 97 - 48 = 49, above 11, so it becomes glyph 10; digits and the
            // two characters after '9' keep their offsets.
            if (index > 0xB)
            {
                index -= 39; // shift letters down into the glyph table
            }

            font.getFrame(index, matrix);
            // The offset adds each glyph width plus xSpacing, truncated to int: widths 8 and 8
            // with spacing 1 give 9, then 18, so the total passed to init includes the spacing
            // after the last glyph.
            offset = (int) (offset + writeQuad(matrix, offset)) + xSpacing;
        }

        ((Buffer) scratchBuffer).flip();
        init(gl, length, offset, (int) height);
    }

    public final void renderNumber(GlRenderer gl, Image font, int num, boolean leadZero, int xSpacing)
    {
        // list[0] holds the digit count; list[1] takes the sign glyph, digits follow from list[2]
        char[] list = Toolkit.parseNumber(num);
        // limit is where reading starts in list: 2 skips the sign slot, 1 includes it.
        int limit = 1;
        int end = list[0];

        // Non-negative numbers without leading zero draw only the digits; otherwise glyph 11 goes
        // before them for negatives and glyph 10 for the rest, and end grows by one. Example: -42
        // with list[0] 2 draws glyphs 11, 4, 2.
        if (!leadZero && num >= 0)
        {
            limit = 2;
        } else
        {
            if (num < 0)
            {
                list[1] = (char) ('0' + 0xB);
            } else
            {
                list[1] = (char) ('0' + 0xA);
            }

            end++;
        }

        float[] matrix = new float[6];
        float height = font.getFrameHeight(0);
        int offset = 0;
        ((Buffer) scratchBuffer).clear();

        for (int i = 0; i < end; i++)
        {
            int n = list[i + limit];
            font.getFrame(n - '0', matrix);
            offset = (int) (offset + writeQuad(matrix, offset)) + xSpacing;
        }

        ((Buffer) scratchBuffer).flip();
        init(gl, end, offset, (int) height);
    }

    /**
     * Uses frame 0 of the font, whose u and v bounds set the border sizes in pixels. Example: a
     * 64-pixel-wide font with u0 0.25 and u1 0.75 gives left and right borders of 16.
     */
    public final void buildPatches(GlRenderer gl, Image font)
    {
        float[] matrix0 = new float[6];
        font.getFrame(0, matrix0);

        float u0 = matrix0[0];
        float v0 = matrix0[1];
        float u1 = matrix0[2];
        float v1 = matrix0[3];
        float scaleX = font.getWidth();
        float scaleY = font.getHeight();
        float[] coords = new float[8]; // pixel offsets of the patch edges along x and y
        float[] delta = new float[8]; // texture coordinates along x and y axis
        coords[0] = 0.0f;
        coords[1] = u0 * scaleX;
        coords[2] = 0.0f;
        coords[3] = (1.0f - u1) * scaleX;
        coords[4] = 0.0f;
        coords[5] = v0 * scaleY;
        coords[6] = 0.0f;
        coords[7] = (1.0f - v1) * scaleY;

        delta[0] = 0.0f;
        delta[1] = u0;
        delta[2] = u1;
        delta[3] = 1.0f;
        delta[4] = 0.0f;
        delta[5] = v0;
        delta[6] = v1;
        delta[7] = 1.0f;

        ByteBuffer buf = scratchBuffer;
        int[] indices = patchIndices;
        ((Buffer) buf).clear();

        // Each vertex packs x plus y in thousandths into one float, e.g. 16 and 16 become 16.016.
        // Then come u and v from delta, then a cell code xPatch + yPatch / 10, where index / 2 and
        // index / 6 give 1 for the second pair of edges on each axis.
        for (int i = 0; i < indices.length; i += 2) // format is x index, y index
        {
            int xIndex = indices[i + 0];
            int yIndex = indices[i + 1];
            int xPatch = xIndex / 2;
            int yPatch = yIndex / 6;
            buf.putFloat((int) coords[xIndex] + (int) coords[yIndex] * .001f);
            buf.putFloat(delta[xIndex]);
            buf.putFloat(delta[yIndex]);
            buf.putFloat(xPatch + yPatch * .1f);
        }

        ((Buffer) buf).flip();
        // Nine quads; the stored size is the right and bottom border widths, which renderPanel
        // subtracts from the requested size.
        init(gl, 9, (int) coords[3], (int) coords[7]);
    }

    @Override
    public boolean isDiscardable()
    {
        return lastFrame < GsManager.getFrameTick();
    }

    @Override
    public int getMemory()
    {
        return memorySize;
    }

    @Override
    public int hashCode()
    {
        return this.sumHash;
    }
}
