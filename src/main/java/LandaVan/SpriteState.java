/*
 * Holds one sprite's kind, x and z position, node index and bounds; setState and reset overwrite
 * the first four, and setBounds sets the bounds.
 */
package LandaVan;

public final class SpriteState
{
	public float posX, posY;
	public float sizeX, sizeY;
	public int kind;
	public float x, z;
	public int node;

	SpriteState(long now)
	{
		kind = 0;
		x = 0;
		z = 0;
		node = -1;
	}

	public final void setState(int newKind, float newX,float newZ,float bx,float by,int newNode,int width,int height,long now)
	{
		kind = newKind;
		x = newX;
		z = newZ;
		node = newNode;
	}
	
	public final void setBounds(int x1,int x2,int y1,int y2)
	{
		// The second arguments go into the size fields unchanged.
		posX = x1;
		sizeX = x2;
		posY = y1;
		sizeY = y2;
	}

	public final void reset(long now)
	{
		kind = 0;
		x = 0;
		z = 0;
		node = 0;
	}
}
