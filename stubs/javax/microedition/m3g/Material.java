/*
 * Stand-in for the M3G (JSR 184) renderer, which no registry serves: only the members the game
 * calls, holding what the game reads back. It draws no geometry; see Graphics3D.
 */
package javax.microedition.m3g;

public class Material extends Object3D
{
	public static final int AMBIENT = 1024;

	public void setColor(int target, int argb)
	{
	}
}
