/*
 * Manages named offscreen render targets. Definitions registered by name become cached instances
 * through getSpace, which sizes them from the screen configuration and quality level. GL objects
 * are created lazily on the first bind, draw or texture query. bind redirects rendering into the
 * framebuffer, saving the prior binding, viewport and matrices, and enter restores them, so the
 * two must run as a pair in that order. draw blits the result as a textured quad. The static
 * scratch arrays tempIds and quadSize and the buffer quadBuffer are shared by every instance.
 */
package drawable;

import adapter.GlRenderer;

import common.MemoryG;
import common.RenderItem;
import common.TextureSource;
import common.Toolkit;

import core.HashMap;
import core.Matrix4;

import engine.Config;
import engine.Engine;
import engine.EngineException;
import engine.GsManager;
import engine.MemoryCache;

import shader.Program;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class ImageSpace implements MemoryG, TextureSource // offscreen framebuffer render target, sized from the screen or from its definition
{
    /**
     * Definitions keyed by name, filled by the registering constructor; getSpace builds live
     * instances from these, and removeAll walks its keys.
     */
    public static HashMap spaces = new HashMap();
    /**
     * Room for exactly four vertices of four floats (x, y, u, v), 64 bytes, rewritten on every
     * draw call.
     */
    public static ByteBuffer quadBuffer = Toolkit.getNativeBuffer(16 * 4);
    public static final int[] internalFormats = new int[] {6408, 6407, 0}; // GL_RGBA, GL_RGB
    /**
     * Bytes per pixel for each formatIndex, used for memorySize. A 640x360 target with index 1
     * costs 640 * 360 * 3 = 691200 bytes, and index 2 counts nothing.
     */
    public static final int[] bytesPerPixel = new int[] {4, 3, 0};
    /**
     * Scratch for GL id generation and deletion; each create method reads tempIds[0] before the
     * next generation call overwrites it.
     */
    public static int[] tempIds = new int[2];
    public static float[] quadSize = new float[2];

    /**
     * Estimated bytes reported through getMemory; dispose() zeroes it, after which draw returns
     * without drawing.
     */
    public int memorySize;
    /**
     * Decides whether colorTexture is a texture or a renderbuffer, which dispose, attach and
     * detach rely on.
     */
    public boolean useRenderbuffer;
    /**
     * Snapshots of the renderer matrices taken in bind and put back in enter.
     */
    public Matrix4 projectionMatrix = new Matrix4();
    public Matrix4 viewMatrix = new Matrix4();
    public String name;
    public int framebuffer = 0;
    public int depthBuffer = 0;
    public int colorTexture = 0;
    /**
     * Texture the framebuffer renders its color into; returned by getTextureId and preferred by
     * draw.
     */
    public int colorTarget = 0;
    public int width;
    public int height;
    public int formatIndex;
    public int bufferType;
    public int previousFramebuffer = 0;
    /**
     * Frame tick of the last getSpace call, compared with the current tick by isDiscardable.
     */
    public int lastFrame;
    /**
     * Only mode 2 changes these, to the ratio between the exact screen fraction and the rounded
     * even size.
     */
    public float scaleX = 1.0f;
    public float scaleY = 1.0f;
    public int sizeMode;
    /**
     * Whether colorTexture is currently attached; attach and detach check it to skip redundant
     * rebinding.
     */
    public boolean attached;

    /**
     * Set once enter has run in main mode; from then on bind reports a missing framebuffer instead
     * of creating one.
     */
    public boolean invalidWarned = false;

    /**
     * Registers under name. The mode decides how the instance constructor reads width and height:
     * 0 scales them by the render scale, 1 uses them as they are, 2 treats them as divisors of the
     * screen size.
     */
    public ImageSpace(String name, int width, int height, int format, int buffer, int mode) // registers a definition under its name
    {
        this.width = width;
        this.height = height;
        formatIndex = format;
        bufferType = buffer;
        sizeMode = mode;
        this.name = name;

        spaces.put(name, this);
    }

    /**
     * Builds a live instance from definition r, which keeps its own fields, while this one gets
     * the computed size, scale and memory estimate.
     */
    public ImageSpace(ImageSpace r) // instance sized from a registered definition
    {
        String n = r.name;
        int w = r.width;
        int h = r.height;
        int f = r.formatIndex;
        int t = r.bufferType;
        // Quality 0 clamps the real screen size to the logical screen size and ignores the render
        // scale.
        boolean notLow = GsManager.getQuality() >= 1;
        int dw = Config.getInt("RealScreenW");
        int dh = Config.getInt("RealScreenH");
        int lw = Config.getInt("ScreenW");
        int lh = Config.getInt("ScreenH");

        if (!notLow)
        {
            dw = Math.min(dw, lw);
        }

        if (!notLow)
        {
            dh = Math.min(dh, lh);
        }

        int sw = dw;
        int sh = dh;

        switch (r.sizeMode)
        {
            case 0:

                // Example: width 1000 at render scale 0.75 gives 750, already even; width 101 at
                // scale 1 gives ceil(50.5) * 2 = 102.
                sw = roundUpEven(w * (notLow ? GsManager.getRenderScale() : 1f));
                sh = roundUpEven(h * (notLow ? GsManager.getRenderScale() : 1f));
                break;

            case 1:
                sw = w;
                sh = h;
                break;

            // Width and height act as divisors of the screen. Example: a 1281-pixel screen divided
            // by 2 gives 640.5, rounded up to 642, leaving scaleX = 640.5 / 642, about 0.998; a
            // 1280 screen gives exactly 640 and scale 1.
            case 2:
                scaleX = dw / (float) r.width;
                sw = roundUpEven(scaleX);
                scaleX /= sw;
                scaleY = dh / (float) r.height;
                sh = roundUpEven(scaleY);
                scaleY /= sh;
                break;

        }

        width = sw;
        height = sh;
        formatIndex = f;
        bufferType = t;
        sizeMode = r.sizeMode;
        name = n;

        memorySize = (width * height) * bytesPerPixel[f];

        // Only non-screen targets with bufferType 0 add four bytes per pixel; for postE on
        // 1280x720 that is 640 * 360 * 3 + 640 * 360 * 4 = 1612800 bytes.
        if (!(name.equals("screen") || bufferType != 0))
        {
            memorySize += (width * height) * (32 / 8);
        }
    }

    /**
     * Returns the cached instance for name, or builds one from its definition and adds it to
     * MemoryCache, throwing EngineException when the name was never registered. Each call stamps
     * lastFrame, so the instance is not discardable this frame.
     */
    public static ImageSpace getSpace(String name)
    {
        ImageSpace image = (ImageSpace) MemoryCache.find(name);

        if (image == null)
        {
            ImageSpace r = (ImageSpace) spaces.get(name);

            if (r == null)
            {
                throw new EngineException("Space undefined " + name);
            }

            image = new ImageSpace(r);

            MemoryCache.add(image);
        }

        image.lastFrame = GsManager.getFrameTick();

        return image;
    }

    /**
     * Drops the cached instance of every defined name; the definitions stay in spaces, so getSpace
     * can rebuild them later.
     */
    public static void removeAll()
    {
        for (HashMap.Iterator iterator = spaces.keys(); iterator.hasNext();)
        {
            String name = (String) iterator.next();
            MemoryCache.remove(name);
        }
    }

    /**
     * Every default uses mode 2, so sizes are fractions of the screen: screen at full size in
     * format 0, the post targets at half, quarter and eighth size in format 1. Only screen and
     * postE have bufferType 0, which adds colorTexture.
     */
    public static void registerDefaults()
    {
        new ImageSpace("screen", 1, 1, 0, 0, 2);
        new ImageSpace("postE", 2, 2, 1, 0, 2);
        new ImageSpace("post2", 2, 2, 1, 1, 2);
        new ImageSpace("posta", 2, 2, 1, 1, 2);
        new ImageSpace("post4", 4, 4, 1, 1, 2);
        new ImageSpace("postb", 4, 4, 1, 1, 2);
        new ImageSpace("post8", 8, 8, 1, 1, 2);
        new ImageSpace("postc", 8, 8, 1, 1, 2);
    }

    /**
     * Rounds up to the next even integer: 7.1 gives ceil(3.55) * 2 = 8, and 8 stays 8.
     */
    public final int roundUpEven(float value)
    {
        return (int) Math.ceil(value / 2) * 2;
    }

    @Override
    public int getTextureId(GlRenderer gl)
    {
        if (framebuffer == 0)
        {
            createFramebuffer(gl);
        }

        return colorTarget;
    }

    @Override
    public boolean isStatic()
    {
        return false;
    }

    @Override
    public void onReset(GlRenderer gl)
    {
    }

    public int getFormatIndex()
    {
        return formatIndex;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public float getScaleX()
    {
        return scaleX;
    }

    public float getScaleY()
    {
        return scaleY;
    }

    /**
     * Creates a texture of the target size with clamped edges and linear filtering and attaches it
     * to the currently bound framebuffer. packed picks between two format and attachment pairs,
     * the same attachment pair attach and detach use.
     */
    public final int createTexture(GlRenderer gl, boolean packed)
    {
        gl.genTextures(1, tempIds, 0);
        int prev = gl.bindTexture(3553, tempIds[0]); // GL_TEXTURE_2D
        gl.texParameterf(3553, 10242, 33071.0f); // wrap s: clamp to edge
        gl.texParameterf(3553, 10243, 33071.0f); // wrap t: clamp to edge
        gl.texParameterf(3553, 10241, 9729.0f); // min filter: linear
        gl.texParameterf(3553, 10240, 9729.0f); // mag filter: linear

        if (packed)
        {
            gl.texImage2D(3553, 0, 34041, width, height, 0, 34041, 34042, null);
            gl.framebufferTexture2D(36160, 33306, 3553, tempIds[0], 0);
        } else
        {
            gl.texImage2D(3553, 0, 6402, width, height, 0, 6402, 5123, null);
            gl.framebufferTexture2D(36160, 36096, 3553, tempIds[0], 0);
        }

        // Restores whichever texture was bound before, leaving the caller's texture binding as it
        // was.
        gl.bindTexture(3553, prev);

        attached = true;

        return tempIds[0];
    }

    /**
     * Renderbuffer counterpart of createTexture with the same packed choice; it expects the
     * framebuffer to be bound already.
     */
    public final int createRenderbuffer(GlRenderer gl, boolean packed)
    {
        gl.genRenderbuffers(1, tempIds, 0);
        gl.bindRenderbuffer(36161, tempIds[0]); // GL_RENDERBUFFER

        if (packed)
        {
            gl.renderbufferStorage(36161, 35056, width, height);
            gl.framebufferRenderbuffer(36160, 33306, 36161, tempIds[0]);
        } else
        {
            gl.renderbufferStorage(36161, 33190, width, height);
            gl.framebufferRenderbuffer(36160, 36096, 36161, tempIds[0]);
        }

        return tempIds[0];
    }

    /**
     * Allocates a texture in internalFormats[formatIndex] with no initial pixel data and attaches
     * it to the bound framebuffer; createFramebuffer stores its id as colorTarget.
     */
    public final int createDepthTexture(GlRenderer gl)
    {
        gl.genTextures(1, tempIds, 0);

        int prev = gl.bindTexture(3553, tempIds[0]);
        gl.texParameterf(3553, 10242, 33071.0f);
        gl.texParameterf(3553, 10243, 33071.0f);
        gl.texParameterf(3553, 10241, 9729.0f);
        gl.texParameterf(3553, 10240, 9729.0f);

        int format = internalFormats[formatIndex];
        gl.texImage2D(3553, 0, format, width, height, 0, format, 5121, null);
        gl.framebufferTexture2D(36160, 36064, 3553, tempIds[0], 0); // color attachment 0

        gl.bindTexture(3553, prev);

        return tempIds[0];
    }

    /**
     * Adds a separate renderbuffer attachment; createFramebuffer uses it only for the screen
     * target when packed storage is unavailable, keeping the id in depthBuffer.
     */
    public final int createStencilBuffer(GlRenderer gl)
    {
        gl.genRenderbuffers(1, tempIds, 0);
        gl.bindRenderbuffer(36161, tempIds[0]);
        gl.renderbufferStorage(36161, 36168, width, height);
        gl.framebufferRenderbuffer(36160, 36128, 36161, tempIds[0]);

        return tempIds[0];
    }

    /**
     * Binds a new framebuffer for the attachment calls and rebinds the previous one at the end.
     * formatIndex 2 skips the color texture; bufferType 0 adds colorTexture as a texture when
     * useRenderbuffer is true, otherwise as a renderbuffer.
     */
    public final void createFramebuffer(GlRenderer gl)
    {
        gl.genFramebuffers(1, tempIds, 0);
        framebuffer = tempIds[0];

        // A local that shadows the field; only bind sets the field.
        int previousFramebuffer = gl.bindFramebuffer(36160, framebuffer); // GL_FRAMEBUFFER

        if (formatIndex != 2)
        {
            colorTarget = createDepthTexture(gl);
        }

        boolean packed = GsManager.hasPackedDepthStencil();

        // Must be fixed before the branch below and kept, since dispose, attach and detach assume
        // the same kind of object.
        useRenderbuffer = GsManager.hasDepthTextures() && GsManager.getDepthTextureSupport() > 0;

        if (bufferType == 0)
        {
            colorTexture = useRenderbuffer ? createTexture(gl, packed) : createRenderbuffer(gl, packed);

            if (!packed && name.equals("screen"))
            {
                depthBuffer = createStencilBuffer(gl);
            }
        }

        gl.bindFramebuffer(36160, previousFramebuffer);
    }

    /**
     * Deletes each object as the kind it was created: with useRenderbuffer false, depthBuffer and
     * colorTexture are renderbuffers; otherwise colorTexture is a texture beside colorTarget.
     * Zeroing the ids makes a second call return early and lets the next use rebuild.
     */
    @Override
    public void dispose(GlRenderer gl)
    {
        if (framebuffer == 0)
        {
            return;
        }

        tempIds[0] = framebuffer;
        gl.deleteFramebuffers(1, tempIds, 0);

        if (!useRenderbuffer)
        {
            tempIds[0] = depthBuffer;
            tempIds[1] = colorTexture;
            gl.deleteRenderbuffers(2, tempIds, 0);

            tempIds[0] = colorTarget;
            gl.deleteTextures(1, tempIds, 0);
        } else
        {
            tempIds[0] = colorTarget;
            tempIds[1] = colorTexture;
            gl.deleteTextures(2, tempIds, 0);

            tempIds[0] = depthBuffer;
            gl.deleteRenderbuffers(1, tempIds, 0);
        }

        framebuffer = 0;
        depthBuffer = 0;
        colorTexture = 0;
        colorTarget = 0;
    }

    @Override
    public void dispose()
    {
        // Only clears the memory estimate; GL objects are released by the renderer overload.
        if (memorySize == 0)
        {
            return;
        }

        memorySize = 0;
    }

    /**
     * Saves the renderer matrices, binds the framebuffer while remembering the previous one,
     * reattaches colorTexture and pushes a viewport of the target size. For screen at effect level
     * 0 or below, no framebuffer is bound and only the viewport and matrices change.
     */
    public void bind(GlRenderer gl)
    {
        boolean main = Engine.getEffectLevel() > 0 || !name.equals("screen");

        if (framebuffer == 0 && main)
        {
            if (invalidWarned)
            {
                System.out.println("Invalid image space " + name);
            } else
            {
                createFramebuffer(gl);
            }
        }

        projectionMatrix.fromMatrix(gl.getProjectionMatrix());
        viewMatrix.fromMatrix(gl.getViewMatrix());

        if (main)
        {
            previousFramebuffer = gl.bindFramebuffer(36160, framebuffer);
            attach(gl);
        }

        gl.pushViewport(0, 0, width, height);
    }

    /**
     * Undoes bind: rebinds the saved framebuffer, pops the viewport and restores the saved
     * matrices.
     */
    public void enter(GlRenderer gl)
    {
        boolean main = Engine.getEffectLevel() > 0 || !name.equals("screen");

        if (main)
        {
            gl.bindFramebuffer(36160, previousFramebuffer);
            invalidWarned = true;
        }

        gl.popViewport();
        gl.setProjectionMatrix(projectionMatrix);
        gl.setViewMatrix(viewMatrix);
    }

    public String getName()
    {
        return name;
    }

    /**
     * Detaches colorTexture before returning it; bind reattaches it on the next render into this
     * target. Returns 0 when useRenderbuffer is false, since colorTexture is then a renderbuffer.
     */
    public int getColorTexture(GlRenderer gl)
    {
        if (framebuffer == 0)
        {
            createFramebuffer(gl);
        }

        if (useRenderbuffer)
        {
            detach(gl);
            return colorTexture;
        }

        return 0;
    }

    public void draw(GlRenderer gl, int x, int y, int w, int h) // draws the color target as a quad; a positive w and h select a sub-rectangle
    {
        if (memorySize == 0)
        {
            return;
        }

        Program program = Engine.getProgram();

        if (framebuffer == 0)
        {
            createFramebuffer(gl);
        }

        // The full-target quad spans width by -height, with v running from 1 at the top to 0 at
        // the bottom.
        float x0 = 0.0f;
        float y0 = 0.0f;
        float u0 = 0.0f;
        float v0 = 1.0f;
        float x1 = width;
        float y1 = -height;
        float u1 = 1.0f;
        float v1 = 0.0f;

        // A sub-rectangle maps pixels to texture space with y measured from the top. Example: on
        // 640x360 with x 0, y 0, w 320, h 180, u runs 0 to 0.5 and v from 1 to (360 - 180) / 360 =
        // 0.5, drawn as a 320 by -180 quad.
        if (w > 0 && h > 0)
        {
            u0 = x * (1.0f / width);
            v0 = (height - y) * (1.0f / height);
            u1 = (x + w) * (1.0f / width);
            v1 = (height - y - h) * (1.0f / height);

            x1 = w;
            y1 = -h;
        }

        ByteBuffer buffer = quadBuffer;
        ((Buffer) buffer).clear();
        // Vertex order is top-left, bottom-left, bottom-right, top-right, each as x, y, u, v.
        buffer.putFloat(x0);
        buffer.putFloat(y0);
        buffer.putFloat(u0);
        buffer.putFloat(v0);
        buffer.putFloat(x0);
        buffer.putFloat(y1);
        buffer.putFloat(u0);
        buffer.putFloat(v1);
        buffer.putFloat(x1);
        buffer.putFloat(y1);
        buffer.putFloat(u1);
        buffer.putFloat(v1);
        buffer.putFloat(x1);
        buffer.putFloat(y0);
        buffer.putFloat(u1);
        buffer.putFloat(v0);
        ((Buffer) buffer).flip();

        RenderItem item = RenderItem.obtain();

        // Falls back to colorTexture when there is no colorTarget, as with formatIndex 2.
        if (colorTarget != 0)
        {
            item.textures[0] = colorTarget;
        } else
        {
            item.textures[0] = colorTexture;
        }
        item.mode = 6;
        item.buffer = quadBuffer;
        item.first = 0;
        item.vertexCount = 4;
        // quadSize is shared, so its values hold only until the next draw fills it again.
        item.size = quadSize;
        quadSize[0] = width;
        quadSize[1] = height;

        program.drawItem(gl, item);
    }

    public boolean isScaled()
    {
        return sizeMode == 2;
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
    public boolean equals(Object o)
    {
        // Matches either a name string or another instance by name hash code, so a String can
        // serve as the lookup key; hashCode returns the same value.
        boolean result = false;

        if (o instanceof String)
        {
            String name = (String) o;
            result = (this.name.hashCode() == name.hashCode());
        } else if (o instanceof ImageSpace)
        {
            ImageSpace other = (ImageSpace) o;
            String name = other.name;
            result = (this.name.hashCode() == name.hashCode());
        }

        return result;
    }

    @Override
    public int hashCode()
    {
        return name.hashCode();
    }

    @Override
    public String toString()
    {
        return "ImageSpace " + name;
    }

    public void attach(GlRenderer gl)
    {
        // Reattaches colorTexture at the attachment chosen by packed support and restores the
        // previously bound framebuffer; skipped when colorTexture is a renderbuffer, absent or
        // already attached.
        if (useRenderbuffer && colorTexture != 0)
        {
            if (!attached)
            {
                int framebuffer = gl.bindFramebuffer(36160, this.framebuffer);
                gl.framebufferTexture2D(36160, GsManager.hasPackedDepthStencil() ? 33306 : 36096, 3553, colorTexture, 0);
                gl.bindFramebuffer(36160, framebuffer);

                attached = true;
            }
        }
    }

    public void detach(GlRenderer gl)
    {
        // Inverse of attach: binds texture 0 at the same attachment point so colorTexture leaves
        // the framebuffer.
        if (useRenderbuffer && colorTexture != 0)
        {
            if (attached)
            {
                int framebuffer = gl.bindFramebuffer(36160, this.framebuffer);
                gl.framebufferTexture2D(36160, GsManager.hasPackedDepthStencil() ? 33306 : 36096, 3553, 0, 0);
                gl.bindFramebuffer(36160, framebuffer);

                attached = false;
            }
        }
    }
}
