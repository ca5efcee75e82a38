/*
 * Stand-in for the M3G (JSR 184) renderer, which no registry serves: only the members the game
 * calls, holding what the game reads back. It draws no geometry; see Graphics3D.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

/**
 * Draws no geometry: render fills the bound Graphics, within its clip, with the world background
 * colour when that background clears colour.
 */
public class Graphics3D
{
	private static Graphics3D instance;
	private Graphics target;

	public static Graphics3D getInstance()
	{
		if (instance == null)
			instance = new Graphics3D();
		return instance;
	}

	public void bindTarget(Object target)
	{
		this.target = (Graphics) target;
	}

	public void releaseTarget()
	{
		target = null;
	}

	public void render(World world)
	{
		Background background = world.getBackground();
		if (background != null && background.isColorClearEnabled())
		{
			target.setColor(background.getColor());
			target.fillRect(target.getClipX(), target.getClipY(), target.getClipWidth(), target.getClipHeight());
		}
	}
}
