/*
 * Holds a layered grid of byte tile codes loaded from a bundled resource, and maps pixel positions
 * onto it using a fixed tile size of 70 pixels. load reads either the shared "/map" resource,
 * which stores several maps one after another (when it exists and a nonzero layer count is given),
 * or a single named resource whose layer count comes from its size. It then moves the row-major
 * bytes into tiles[layer][col][row]. getTile and the pixel-size getters need a successful load
 * first, and unload drops the grid.
 */
package LandaVan;

import java.io.DataInputStream;
import java.io.IOException;

public final class TileMap
{
  private GameCanvas owner;
  public byte tiles[][][];
  private int layers;
  public int cols;
  public int rows;
  
  /**
   * The x, y, w and h arguments are not stored, so the map stays empty until load runs.
   */
  public TileMap(GameCanvas canvas, int x, int y, int w, int h) 
  {
    this.owner = canvas;
    this.cols = 0;
    this.rows = 0;
    this.layers = 0;
    this.tiles = null;
  }
  
  public final int getTile(float pixel_x, float pixel_y, int layer) 
  {
	byte tile;
	try 
	{
		// Pixel coordinates are divided by 70 and truncated, so (150, 75) reads column 2, row 1.
		// An index past the grid or layer range returns -1.
		tile = this.tiles[layer][(int)(pixel_x / 70f)][(int)(pixel_y / 70f)];
	}
	catch(ArrayIndexOutOfBoundsException ex)
	{
		tile = -1;
	}	

    return tile;
  }
  
  public final void unload()
  {
    this.tiles = null;
    System.gc();
  }
  
  /**
   * Returns the layer count on success, -1 when the named resource has no known size, and -2 on a
   * read error.
   */
  public final int load(String mapName, int mapIndex, int layerCount)
  {
    int len = 0, i = 0, j = 0, k = 0;

    Class cls = getClass();
    byte[] tmp;

    if (this.owner.resourceExists("/map") && layerCount != 0) 
    {
		this.layers = layerCount;
		DataInputStream dataStream = new DataInputStream(cls.getResourceAsStream("/map"));
		
		try 
		{
			this.cols = dataStream.readShort();
			this.rows = dataStream.readShort();
			// skip the maps stored before the requested one
	        for (int l = 1; l != mapIndex; l++)
	        {
	            // mapIndex counts from 1, so index 1 skips nothing. The loop repeats because skip
	            // may pass over fewer bytes than asked.
	            for (long l2 = this.layers * this.cols * this.rows; l2 > 0L; l2 -= dataStream.skip(l2));
	            this.cols = dataStream.readShort();
	            this.rows = dataStream.readShort();
	        }
	        System.out.println("Loading stream map " + mapName + " (" + this.layers + "," + this.cols + "," + this.rows + ")");
	        System.gc();
	        tmp = new byte[this.layers * this.cols * this.rows];
			dataStream.readFully(tmp, 0, this.layers * this.cols * this.rows);
			dataStream.close();
		} 
		catch (IOException readError) 
		{
			try 
			{
				dataStream.close();
			}
			catch (Exception ignored) { }
			System.out.println("Unable to load " + mapName + " from map stream");
			return -2;
		}
    } 
    else 
    {
      if ((len = this.owner.getResourceSize(mapName)) == -1) { return -1;
      }
      DataInputStream fileStream = new DataInputStream(cls.getResourceAsStream(mapName));
      try 
      {
	        this.cols = fileStream.readShort();
	        this.rows = fileStream.readShort();
	        // layer count follows from the file size minus the 4-byte header
	        this.layers = ((len - 4) / (this.cols * this.rows));
	        System.out.println("Loading map " + mapName + " (" + this.layers + "," + this.cols + "," + this.rows + ")");
	        tmp = new byte[this.layers * this.cols * this.rows];
	        fileStream.readFully(tmp);
	        fileStream.close();
      } catch (Exception readError) {
	        try { fileStream.close(); }
	        catch (Exception ignored) { }
	        System.out.println("Unable to load map " + mapName);
	        return -2;
      }  	  
    }
    
    this.tiles = null;
    this.tiles = new byte[this.layers][this.cols][this.rows];
    int m = 0;
	for (j = 0; j < this.layers; j++)
	{
		for (i = 0; i < this.rows; i++) 
		{
			for (k = 0; k < this.cols; k++) 
			{
				// Bytes run row by row within each layer, so with 10 columns byte 13 of layer 0
				// lands in tiles[0][3][1].
				this.tiles[j][k][i] = tmp[m];
				m++;
			}
		}
	}
	
	System.gc();
    return this.layers;
  }
  public final int getLayers() { return this.layers; }
  
  public final float getPixelWidth() 
  {
	  return this.cols * 70.0F; 
  }
  
  public final float getPixelHeight()
  {
	  return this.rows * 70.0F; 
  }

}
