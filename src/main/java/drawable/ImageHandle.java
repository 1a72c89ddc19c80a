/*
 * Holds a named image reference, set up either by index or as a tiled, scaled entry with a count,
 * and fetches the image by name through Image.get each time loadImage is called.
 */
package drawable;

import engine.Image;

public final class ImageHandle
{
    public String name;
    public float scale;
    public int index;
    public int count;
    public boolean tiled;

    public ImageHandle(String name, int index)
    {
        this.name = name;
        this.index = index;
    }

    public ImageHandle(String name, boolean tiled, float scale, int count)
    {
        this.name = name;
        this.tiled = tiled;
        this.count = count;
        this.scale = scale;
    }

    public Image loadImage()
    {
        return Image.get(name);
    }

    @Override
    public String toString()
    {
        return "Image " + name + " : " + index;
    }
}
