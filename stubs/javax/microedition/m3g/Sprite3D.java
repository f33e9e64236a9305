// Stand-in for JSR-184 (javax.microedition.m3g), which no registry serves: keeps the values it is given and draws nothing.
package javax.microedition.m3g;

public class Sprite3D extends Node
{
    private final boolean scaled;
    private Image2D image;
    private Appearance appearance;
    private int cropX;
    private int cropY;
    private int cropWidth;
    private int cropHeight;

    public Sprite3D(boolean scaled, Image2D image, Appearance appearance)
    {
        if (image == null)
            throw new NullPointerException();
        this.scaled = scaled;
        this.image = image;
        this.appearance = appearance;
        setCrop(0, 0, image.getWidth(), image.getHeight());
    }

    public void setAppearance(Appearance appearance)
    {
        this.appearance = appearance;
    }

    public void setCrop(int cropX, int cropY, int width, int height)
    {
        this.cropX = cropX;
        this.cropY = cropY;
        cropWidth = width;
        cropHeight = height;
    }
}
