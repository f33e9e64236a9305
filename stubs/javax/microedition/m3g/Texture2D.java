// Stand-in for JSR-184 (javax.microedition.m3g), which no registry serves: keeps the values it is given and draws nothing.
package javax.microedition.m3g;

public class Texture2D extends Transformable
{
    public static final int FILTER_BASE_LEVEL = 208;
    public static final int FILTER_LINEAR = 209;
    public static final int FILTER_NEAREST = 210;
    public static final int FUNC_MODULATE = 227;
    public static final int FUNC_REPLACE = 228;
    public static final int WRAP_CLAMP = 240;
    public static final int WRAP_REPEAT = 241;

    private Image2D image;
    private int levelFilter = FILTER_BASE_LEVEL;
    private int imageFilter = FILTER_NEAREST;
    private int wrappingS = WRAP_REPEAT;
    private int wrappingT = WRAP_REPEAT;
    private int blending = FUNC_MODULATE;

    public Texture2D(Image2D image)
    {
        setImage(image);
    }

    /**
     * Takes an image of any size; JSR-184 throws IllegalArgumentException unless its width and
     * height are powers of two within the implementation maximum.
     */
    public void setImage(Image2D image)
    {
        if (image == null)
            throw new NullPointerException();
        this.image = image;
    }

    public void setFiltering(int levelFilter, int imageFilter)
    {
        this.levelFilter = levelFilter;
        this.imageFilter = imageFilter;
    }

    public void setWrapping(int wrapS, int wrapT)
    {
        wrappingS = wrapS;
        wrappingT = wrapT;
    }

    public void setBlending(int func)
    {
        blending = func;
    }
}
