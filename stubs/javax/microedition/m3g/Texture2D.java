/*
 * Stand-in for the M3G (JSR 184) renderer, which no registry serves: only the members the game
 * calls, holding what the game reads back. It draws no geometry; see Graphics3D.
 */
package javax.microedition.m3g;

public class Texture2D extends Transformable
{
	public static final int FILTER_LINEAR = 209;
	public static final int FILTER_NEAREST = 210;
	public static final int FUNC_MODULATE = 227;
	public static final int FUNC_REPLACE = 228;
	public static final int WRAP_CLAMP = 240;
	public static final int WRAP_REPEAT = 241;

	private Image2D image;

	public Texture2D(Image2D image)
	{
		setImage(image);
	}

	public void setImage(Image2D image)
	{
		this.image = image;
	}

	public Image2D getImage()
	{
		return image;
	}

	public void setWrapping(int wrapS, int wrapT)
	{
	}

	public void setBlending(int func)
	{
	}

	public void setFiltering(int levelFilter, int imageFilter)
	{
	}
}
