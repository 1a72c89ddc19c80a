package drawable;

import engine.Image;

public final class ImageHandle
{
    public String name;
    public float scale;
    public int index;
    public int count;
    public boolean tiled;

    /**
     * Index form; scale, count and tiled keep their defaults.
     */
    public ImageHandle(String n, int i)
    {
        name = n;
        index = i;
    }

    /**
     * Tiled form; index stays 0.
     */
    public ImageHandle(String n, boolean t, float s, int c)
    {
        name = n;
        tiled = t;
        count = c;
        scale = s;
    }

    /**
     * Looks the image up by name on every call.
     */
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
