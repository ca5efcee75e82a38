/*
 * Stand-in for the M3G (JSR 184) renderer, which no registry serves: only the members the game
 * calls, holding what the game reads back. It draws no geometry; see Graphics3D.
 */
package javax.microedition.m3g;

public class Image2D extends Object3D
{
	public static final int RGBA = 100;

	public Image2D(int format, Object image)
	{
	}

	public Image2D(int format, int width, int height)
	{
	}

	public void set(int x, int y, int width, int height, byte[] image)
	{
	}
}
