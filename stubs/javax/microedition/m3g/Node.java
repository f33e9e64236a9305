// Stand-in for JSR-184 (javax.microedition.m3g), which no registry serves: keeps the values it is given and draws nothing.
package javax.microedition.m3g;

public abstract class Node extends Transformable
{
    Node()
    {
    }
}
