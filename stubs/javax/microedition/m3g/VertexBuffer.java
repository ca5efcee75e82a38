/*
 * Stand-in for the M3G (JSR 184) renderer, which no registry serves: only the members the game
 * calls, holding what the game reads back. It draws no geometry; see Graphics3D.
 */
package javax.microedition.m3g;

public class VertexBuffer extends Object3D
{
	public void setPositions(VertexArray positions, float scale, float[] bias)
	{
	}

	public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias)
	{
	}
}
