/*
 * Draws one render item per call through GlRenderer, choosing the vertex source in a fixed order:
 * a nonzero vertexArray, then a nonzero vertexBuffer, else the item's client-side buffer.
 * boundBuffer remembers the last buffer bound here, so repeated draws from one buffer skip the
 * bind. Because of that cache, reset has to be called whenever buffers change outside this class.
 * drawArrays and submit both end in drawItem.
 */
package shader;

import adapter.GlRenderer;

import common.RenderItem;

/**
 * Draws render items: vertices of x, y, u, v floats from a vertex array, a vertex buffer or the
 * item's client-side buffer, with the item's first texture.
 */
public class Program {
    /** The vertex buffer bound by the last draw; reset forgets it after buffers change. */
    private int boundBuffer = -1;

    public void reset() {
        boundBuffer = -1;
    }

    public void drawItem(GlRenderer gl, RenderItem item) {
        if (item.vertexArray != 0) {
            gl.reserved9d(item.vertexArray);
        } else if (item.vertexBuffer != 0) {
            // The bind is skipped only when the previous draw bound this same buffer. If the cache
            // goes stale, the draw would use whatever buffer is really bound.
            if (boundBuffer != item.vertexBuffer)
                gl.bindBuffer(34962, item.vertexBuffer); // GL_ARRAY_BUFFER
            boundBuffer = item.vertexBuffer;
            gl.enableVertexAttribArray(0);
            // Four floats per vertex (x, y, u, v) on attribute 0, where 5126 is GL_FLOAT. Stride 0
            // means tightly packed, which is 16 bytes per vertex.
            gl.vertexAttribPointer(0, 4, 5126, false, 0, 0);
        } else {
            // Client-side pointers need no array buffer bound. Setting the cache to 0 makes the
            // next buffer draw rebind, because any nonzero vertexBuffer differs from 0.
            gl.bindBuffer(34962, 0);
            boundBuffer = 0;
            gl.enableVertexAttribArray(0);
            // Stride 16 is the four 4-byte floats of one vertex.
            gl.vertexAttribPointerBuffer(0, 4, 5126, false, 16, item.buffer);
        }

        // Texture id 0 means the item has none, so whatever texture was bound before stays bound.
        if (item.textures[0] != 0)
            gl.bindTexture(3553, item.textures[0]); // GL_TEXTURE_2D

        gl.drawArrays(item.mode, item.first, item.vertexCount);
    }

    /** Triangles from a vertex array, or from the vertex buffer when vertexArray is 0. */
    public void drawArrays(GlRenderer gl, int vertexArray, int vertexBuffer, int count) {
        // Only vertexArray, vertexBuffer and vertexCount are set here; mode, first and buffer keep
        // whatever values obtain hands out.
        RenderItem item = RenderItem.obtain();
        item.vertexArray = vertexArray;
        item.vertexBuffer = vertexBuffer;
        item.vertexCount = count;
        drawItem(gl, item);
    }

    /** Nothing queues draws in this engine, so a submitted item is drawn at once. */
    public void submit(GlRenderer gl, RenderItem item) {
        drawItem(gl, item);
    }
}
