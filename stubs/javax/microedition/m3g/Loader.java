/*
 * Stand-in for the M3G (JSR 184) renderer, which no registry serves: only the members the game
 * calls, holding what the game reads back. It draws no geometry; see Graphics3D.
 */
package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads no M3G scene data: a PNG resource gives one Image2D made from it, any other resource a
 * World holding one Mesh.
 */
public class Loader
{
	public static Object3D[] load(String name) throws IOException
	{
		InputStream in = Loader.class.getResourceAsStream(name);
		if (in == null)
			throw new IOException("no resource " + name);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		for (int n; (n = in.read(chunk)) > 0;)
			bytes.write(chunk, 0, n);
		in.close();
		byte[] data = bytes.toByteArray();
		if (data.length > 4 && data[0] == (byte) 0x89 && data[1] == 0x50 && data[2] == 0x4E && data[3] == 0x47)
		{
			// 100 is Image2D.RGBA
			return new Object3D[] { new Image2D(100, Image.createImage(data, 0, data.length)) };
		}
		World world = new World();
		world.addChild(new Mesh(new VertexBuffer(), new TriangleStripArray(0, new int[] { 3 }), null));
		return new Object3D[] { world };
	}
}
