/*
 * Stand-in for the M3G (JSR 184) renderer, which no registry serves: only the members the game
 * calls, holding what the game reads back. It draws no geometry; see Graphics3D.
 */
package javax.microedition.m3g;

public class Background extends Object3D
{
	public static final int BORDER = 32;
	public static final int REPEAT = 33;

	private boolean colorClear = true;
	private int color;

	public void setColorClearEnable(boolean enable)
	{
		colorClear = enable;
	}

	public boolean isColorClearEnabled()
	{
		return colorClear;
	}

	public void setDepthClearEnable(boolean enable)
	{
	}

	public void setColor(int argb)
	{
		color = argb;
	}

	public int getColor()
	{
		return color;
	}

	public void setImage(Image2D image)
	{
	}

	public void setImageMode(int modeX, int modeY)
	{
	}

	public void setCrop(int cropX, int cropY, int width, int height)
	{
	}
}
