/*
 * Renders through BaseShader, but for materials whose name contains "flowlight" after its first
 * character it hides material.args[1] and args[2] during the base render and puts them back
 * afterwards.
 */
package shader;

import adapter.GlRenderer;

import common.Material;

import common.RenderItem;

import engine.Engine;

public final class FlowLightShader extends BaseShader {
    public FlowLightShader() {
        Engine.enable(3);
        Engine.enable(1);
    }

    @Override
    public int getType() {
        return 146;
    }

    @Override
    public void render(GlRenderer glRenderer, RenderItem item) {
        Material material = item.material;
        // indexOf > 0 needs a character before the match: "x_flowlight" matches, while "flowlight"
        // alone does not.
        if(material.name.indexOf("flowlight") > 0) {
            String nortex = material.args[1];
            String pweird = material.args[2];
            material.args[1] = null;
            material.args[2] = null;
            super.render(glRenderer, item);
            material.args[1] = nortex;
            material.args[2] = pweird;
        } else {
            super.render(glRenderer, item);
        }

    }
}
