// Stand-in for JSR-184 (javax.microedition.m3g), which no registry serves: keeps the values it is given and draws nothing.
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D
{
    public static final int ALPHA = 96;
    public static final int LUMINANCE = 97;
    public static final int LUMINANCE_ALPHA = 98;
    public static final int RGB = 99;
    public static final int RGBA = 100;

    private final int format;
    private final int width;
    private final int height;
    private final boolean mutable;
    // width * height pixels, row by row, in the byte layout of the format.
    private final byte[] pixels;

    /** Immutable image converted from an lcdui Image. */
    public Image2D(int format, Object image)
    {
        // A non-Image object fails here with ClassCastException, where JSR-184 throws
        // IllegalArgumentException for an image object it does not recognize.
        this(format, ((Image) image).getWidth(), ((Image) image).getHeight(), false);
        int[] argb = new int[width * height];
        ((Image) image).getRGB(argb, 0, width, 0, 0, width, height);
        int bpp = bytesPerPixel(format);
        for (int i = 0; i < argb.length; i++)
        {
            int a = argb[i] >>> 24;
            int r = (argb[i] >> 16) & 0xFF;
            int g = (argb[i] >> 8) & 0xFF;
            int b = argb[i] & 0xFF;
            int l = (r * 77 + g * 150 + b * 29) >> 8;
            int o = i * bpp;
            switch (format)
            {
            case ALPHA:
                pixels[o] = (byte) a;
                break;
            case LUMINANCE:
                pixels[o] = (byte) l;
                break;
            case LUMINANCE_ALPHA:
                pixels[o] = (byte) l;
                pixels[o + 1] = (byte) a;
                break;
            default:
                pixels[o] = (byte) r;
                pixels[o + 1] = (byte) g;
                pixels[o + 2] = (byte) b;
                if (format == RGBA)
                    pixels[o + 3] = (byte) a;
                break;
            }
        }
    }

    /** Mutable image, all pixels opaque white. */
    public Image2D(int format, int width, int height)
    {
        this(format, width, height, true);
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = (byte) 0xFF;
    }

    private Image2D(int format, int width, int height, boolean mutable)
    {
        if (width <= 0 || height <= 0)
            throw new IllegalArgumentException();
        this.format = format;
        this.width = width;
        this.height = height;
        this.mutable = mutable;
        pixels = new byte[width * height * bytesPerPixel(format)];
    }

    /** Copies width * height pixels from image into the area at x, y. */
    public void set(int x, int y, int width, int height, byte[] image)
    {
        if (!mutable)
            throw new IllegalStateException();
        int bpp = bytesPerPixel(format);
        if (x < 0 || y < 0 || width <= 0 || height <= 0 || x + width > this.width || y + height > this.height
                || image.length < width * height * bpp)
            throw new IllegalArgumentException();
        for (int row = 0; row < height; row++)
            System.arraycopy(image, row * width * bpp, pixels, ((y + row) * this.width + x) * bpp, width * bpp);
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    private static int bytesPerPixel(int format)
    {
        switch (format)
        {
        case ALPHA:
        case LUMINANCE:
            return 1;
        case LUMINANCE_ALPHA:
            return 2;
        case RGB:
            return 3;
        case RGBA:
            return 4;
        default:
            throw new IllegalArgumentException();
        }
    }
}
