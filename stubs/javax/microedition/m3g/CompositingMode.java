/*
 * Stand-in for the M3G (JSR 184) renderer, which no registry serves: only the members the game
 * calls, holding what the game reads back. It draws no geometry; see Graphics3D.
 */
package javax.microedition.m3g;

public class CompositingMode extends Object3D
{
	public static final int ALPHA = 64;
	public static final int ALPHA_ADD = 65;
	public static final int REPLACE = 68;

	public void setBlending(int mode)
	{
	}

	public void setAlphaThreshold(float threshold)
	{
	}

	public void setDepthWriteEnable(boolean enable)
	{
	}
}
