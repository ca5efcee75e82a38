/*
 * Stand-in for the M3G (JSR 184) renderer, which no registry serves: only the members the game
 * calls, holding what the game reads back. It draws no geometry; see Graphics3D.
 */
package javax.microedition.m3g;

public class Appearance extends Object3D
{
	private final Texture2D[] textures = new Texture2D[1];
	private Fog fog;

	public void setPolygonMode(PolygonMode polygonMode)
	{
	}

	public void setCompositingMode(CompositingMode compositingMode)
	{
	}

	public void setMaterial(Material material)
	{
	}

	public void setTexture(int index, Texture2D texture)
	{
		textures[index] = texture;
	}

	public Texture2D getTexture(int index)
	{
		return textures[index];
	}

	public void setFog(Fog fog)
	{
		this.fog = fog;
	}

	public Fog getFog()
	{
		return fog;
	}
}
