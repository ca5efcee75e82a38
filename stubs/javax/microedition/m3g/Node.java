/*
 * Stand-in for the M3G (JSR 184) renderer, which no registry serves: only the members the game
 * calls, holding what the game reads back. It draws no geometry; see Graphics3D.
 */
package javax.microedition.m3g;

public abstract class Node extends Transformable
{
	public static final int Y_AXIS = 147;
	public static final int Z_AXIS = 148;

	public void setRenderingEnable(boolean enable)
	{
	}

	public void setPickingEnable(boolean enable)
	{
	}

	public void setAlphaFactor(float alphaFactor)
	{
	}

	public void setAlignment(Node zRef, int zTarget, Node yRef, int yTarget)
	{
	}

	public void align(Node reference)
	{
	}
}
