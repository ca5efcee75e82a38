/*
 * Stand-in for the M3G (JSR 184) renderer, which no registry serves: only the members the game
 * calls, holding what the game reads back. It draws no geometry; see Graphics3D.
 */
package javax.microedition.m3g;

public class Fog extends Object3D
{
	public static final int LINEAR = 81;

	public void setMode(int mode)
	{
	}

	public void setColor(int rgb)
	{
	}

	public void setLinear(float near, float far)
	{
	}
}
