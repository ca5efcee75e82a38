/*
 * Stand-in for the M3G (JSR 184) renderer, which no registry serves: only the members the game
 * calls, holding what the game reads back. It draws no geometry; see Graphics3D.
 */
package javax.microedition.m3g;

public class Camera extends Node
{
	public void setPerspective(float fovy, float aspectRatio, float near, float far)
	{
	}

	public void setParallel(float fovy, float aspectRatio, float near, float far)
	{
	}
}
