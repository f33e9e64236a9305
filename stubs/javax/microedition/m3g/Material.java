// Stand-in for JSR-184 (javax.microedition.m3g), which no registry serves: keeps the values it is given and draws nothing.
// Present only as the parameter type of Appearance.setMaterial.
package javax.microedition.m3g;

public class Material extends Object3D
{
}
