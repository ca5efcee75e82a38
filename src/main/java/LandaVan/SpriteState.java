package LandaVan;

public final class SpriteState
{
	public float posX, posY;
	public float sizeX, sizeY;
	public int frame;
	public float velX, velY;
	public int kind;

	SpriteState(long now)
	{
		frame = 0;
		velX = 0;
		velY = 0;
		kind = -1;
	}

	public final void setState(int fram, float vx,float vy,float bx,float by,int typex,int width,int height,long now)
	{
		frame = fram;
		velX = vx;
		velY = vy;
		kind = typex;
	}
	
	/**
	 * The second and fourth arguments are stored as sizes, not as end coordinates.
	 */
	public final void setBounds(int x1,int x2,int y1,int y2)
	{
		posX = x1;
		sizeX = x2;
		posY = y1;
		sizeY = y2;
	}

	public final void reset(long now)
	{
		frame = 0;
		velX = 0;
		velY = 0;
		kind = 0;
	}
}
