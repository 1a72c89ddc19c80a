/*
 * Renders items through BaseShader, but renderOutline first tries to draw certain items itself in
 * extra passes and returns true when it did, so render skips the plain base render.
 */
package shader;

import adapter.GlRenderer;

import common.RenderItem;

import core.Vector4;

import engine.Engine;

public final class OutlineShader extends BaseShader {
    public OutlineShader() {
        Engine.enable(3);
        Engine.enable(1);
        Engine.enable(2);
    }

    @Override
    public int getType() {
        return 255;
    }

    @Override
    public void render(GlRenderer glRenderer, RenderItem item) {
        if(!this.renderOutline(glRenderer, item)) {
            super.render(glRenderer, item);
        }
    }

    public final boolean renderOutline(GlRenderer renderer, RenderItem item) {
        // Both special paths require a pass other than 2 and a fourth color component not below
        // 1.0.
        if(item.material.pass != 2 && !(renderer.getColor()[3] < 1.0F)) {
            Vector4 vec;
            int mode;
            if(Engine.getInstance().outlineParams.w > 0 && item.material.pass < 2 && item.material.kind == 1) {
                this.render(renderer, this.prepareItem(renderer, "geometry_outline", item));
                // The cull mode is saved and restored so the outline draw with cull mode 1 does
                // not change it for the item's own draw or for later items.
                mode = renderer.getCullMode();
                renderer.setCullMode(1);
                vec = Engine.getInstance().outlineParams;
                renderer.setArgValue(4, vec.x, vec.y, vec.z, vec.w);
                this.drawItem(renderer, item);
                renderer.setCullMode(mode);
                this.render(renderer, this.prepareItem(renderer, item.material.name, item));
                this.drawItem(renderer, item);
                return true;
            }

            if(item.material.pass == 1 && item.material.kind != 8) {
                this.render(renderer, this.prepareItem(renderer, item.material.name, item));
                this.drawItem(renderer, item);
                // Blend mode 1 and stage 1 are not reset before returning.
                renderer.setBlendMode(1);
                item.stage = 1;
                this.drawItem(renderer, item);
                return true;
            }
        }

        return false;
    }
}
