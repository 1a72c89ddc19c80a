/*
 * Base for shader types, each identified by getType. A subclass applies material state in render
 * and may make a pass-2 copy of an item with prepareItem. It draws with drawItem, which hands the
 * item to the engine's current program.
 */
package shader;

import adapter.GlRenderer;

import common.Material;
import common.RenderItem;

import engine.Engine;

/**
 * A shader type: render applies an item's material state, drawItem draws its vertices.
 */
public abstract class BaseShader {
    public abstract int getType();

    /** Binds the item's textures to their units. */
    public void render(GlRenderer gl, RenderItem item) {
        // Texture slot i goes to unit i; a zero slot is skipped, leaving that unit's earlier
        // binding in place.
        for (int i = 0; i < item.textures.length; i++) {
            if (item.textures[i] != 0) {
                gl.activeTexture(33984 + i); // GL_TEXTURE0 + i
                gl.bindTexture(3553, item.textures[i]);
            }
        }
    }

    /**
     * A copy of the item under the named material, in pass 2: a prepared item is rendered as it
     * is, so a subclass that renders extra passes does not come back to it.
     */
    public RenderItem prepareItem(GlRenderer gl, String name, RenderItem item) {
        RenderItem prepared = RenderItem.obtain();
        Material material = new Material();
        material.name = name;
        // args and textures are cloned so the copy can change them without touching the source;
        // buffers and vertex arrays are shared.
        material.args = item.material.args.clone();
        material.kind = item.material.kind;
        material.pass = 2;
        prepared.material = material;
        prepared.textures = item.textures.clone();
        prepared.mode = item.mode;
        prepared.buffer = item.buffer;
        prepared.first = item.first;
        prepared.vertexCount = item.vertexCount;
        prepared.size = item.size;
        prepared.vertexBuffer = item.vertexBuffer;
        prepared.vertexArray = item.vertexArray;
        return prepared;
    }

    public void drawItem(GlRenderer gl, RenderItem item) {
        Engine.getProgram().drawItem(gl, item);
    }
}
