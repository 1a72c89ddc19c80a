// Stand-in for the engine's common.TextureSource (the maker's engine is not in this repository):
// something that can be bound as a texture.
package common;

import adapter.GlRenderer;

public interface TextureSource {
    int getTextureId(GlRenderer gl);

    boolean isStatic();

    void onReset(GlRenderer gl);
}
