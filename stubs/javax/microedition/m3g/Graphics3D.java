// Stand-in for JSR-184 (javax.microedition.m3g), which no registry serves: keeps the values it is given and draws nothing.
package javax.microedition.m3g;

public class Graphics3D
{
    private static Graphics3D instance;

    private Object target;
    private boolean depthBufferEnabled;
    private int hints;
    private int viewportX;
    private int viewportY;
    private int viewportWidth;
    private int viewportHeight;
    private Camera camera;
    private final Transform cameraTransform = new Transform();

    private Graphics3D()
    {
    }

    public static Graphics3D getInstance()
    {
        if (instance == null)
            instance = new Graphics3D();
        return instance;
    }

    /**
     * Accepts any non-null object, even while bound; JSR-184 throws IllegalArgumentException
     * unless it is a Graphics or Image2D, and IllegalStateException when already bound.
     */
    public void bindTarget(Object target, boolean depthBuffer, int hints)
    {
        if (target == null)
            throw new NullPointerException();
        this.target = target;
        depthBufferEnabled = depthBuffer;
        this.hints = hints;
    }

    public void releaseTarget()
    {
        target = null;
    }

    public void setViewport(int x, int y, int width, int height)
    {
        viewportX = x;
        viewportY = y;
        viewportWidth = width;
        viewportHeight = height;
    }

    public void setCamera(Camera camera, Transform transform)
    {
        this.camera = camera;
        if (transform == null)
            cameraTransform.setIdentity();
        else
            cameraTransform.set(transform);
    }

    public void clear(Background background)
    {
    }

    public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform)
    {
    }

    public void render(Node node, Transform transform)
    {
    }
}
