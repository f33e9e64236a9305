// Stand-in for JSR-184 (javax.microedition.m3g), which no registry serves: keeps the values it is given and draws nothing.
// Present only as the parameter type of Appearance.setFog.
package javax.microedition.m3g;

public class Fog extends Object3D
{
}
