/*
 * Stand-in for the M3G (JSR 184) renderer, which no registry serves: only the members the game
 * calls, holding what the game reads back. It draws no geometry; see Graphics3D.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node
{
	private final Vector children = new Vector();

	public void addChild(Node child)
	{
		if (child == null)
			throw new NullPointerException();
		children.addElement(child);
	}

	public void removeChild(Node child)
	{
		children.removeElement(child);
	}

	public int getChildCount()
	{
		return children.size();
	}

	public Node getChild(int index)
	{
		return (Node) children.elementAt(index);
	}
}
