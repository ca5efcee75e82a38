/*
 * Stand-in for the M3G (JSR 184) renderer, which no registry serves: only the members the game
 * calls, holding what the game reads back. It draws no geometry; see Graphics3D.
 */
package javax.microedition.m3g;

public class Mesh extends Node
{
	private final Appearance[] appearances = new Appearance[1];

	public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance)
	{
		appearances[0] = appearance;
	}

	public void setAppearance(int index, Appearance appearance)
	{
		appearances[index] = appearance;
	}

	public Appearance getAppearance(int index)
	{
		return appearances[index];
	}
}
