/*
 * Stand-in for the M3G (JSR 184) renderer, which no registry serves: only the members the game
 * calls, holding what the game reads back. It draws no geometry; see Graphics3D.
 */
package javax.microedition.m3g;

public abstract class Transformable extends Object3D
{
	private final float[] translation = new float[3];

	public void setTranslation(float tx, float ty, float tz)
	{
		translation[0] = tx;
		translation[1] = ty;
		translation[2] = tz;
	}

	public void getTranslation(float[] xyz)
	{
		System.arraycopy(translation, 0, xyz, 0, 3);
	}

	public void setOrientation(float angle, float ax, float ay, float az)
	{
	}

	public void postRotate(float angle, float ax, float ay, float az)
	{
	}

	public void setScale(float sx, float sy, float sz)
	{
	}
}
