/*
 * Reads the shipped map and language files through TileMap and LanguageStrings on the canvas of a
 * launched game. It checks layer counts, grid size, tile lookups by world position and the range
 * of text lines. The MIDlet is launched once for the class, and all tests share its canvas.
 */
package LandaVan;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The shipped data files, read by the game's own classes. */
public class DataFilesTest
{
	static GameCanvas view;

	@BeforeClass
	public static void canvas()
	{
		Phone.launch();
		view = Phone.view;
	}

	@Test
	public void mapLayersComeFromTheFileSize()
	{
		TileMap map = new TileMap(view, 0, 0, 176, 195);
		// 4 + 2 layers of 3 columns by 11 rows
		assertEquals(2, map.load("/pics/map02.MAP", 2, 2));
		assertEquals(3, map.cols);
		assertEquals(11, map.rows);
		// [layer][column][row]: the start tile in column 1 of row 1, a speed-up row at row 3
		assertEquals(3, map.tiles[0][1][1]);
		assertEquals(8, map.tiles[0][0][3]);
		// getTile maps world units to cells of 70: x 10 is column 0, and z 215 is row 3, the
		// speed-up row.
		assertEquals(8, map.getTile(10.0F, 3 * 70.0F + 5.0F, 0));
		// 209 and 769 are the last units inside a grid of 3 by 11 (3·70 = 210, 11·70 = 770),
		// giving column 2, row 10.
		assertEquals(4, map.getTile(209.0F, 769.0F, 0));
		// outside the grid
		assertEquals(-1, map.getTile(210.0F, 100.0F, 0));
		assertEquals(-1, map.getTile(100.0F, 770.0F, 0));
		// A position a whole cell left of the grid also reads -1.
		assertEquals(-1, map.getTile(-70.0F, 100.0F, 0));
	}

	@Test
	public void itemsAreTheSecondLayer()
	{
		TileMap map = new TileMap(view, 0, 0, 176, 195);
		assertEquals(2, map.load("/pics/map01.MAP", 1, 2));
		// Layer 1 holds items: 105 is the middle of cell 1, which holds 18, while cell 0 of the
		// same row holds 0.
		assertEquals(18, map.getTile(105.0F, 105.0F, 1));
		assertEquals(0, map.getTile(35.0F, 105.0F, 1));
	}

	@Test
	public void missingMap()
	{
		// A missing map file gives -1 instead of a layer count.
		assertEquals(-1, new TileMap(view, 0, 0, 176, 195).load("/pics/map21.MAP", 21, 2));
	}

	@Test
	public void languageLines()
	{
		LanguageStrings texts = new LanguageStrings(view);
		assertEquals("Play", texts.getLine(2));
		assertEquals("", texts.getLine(0));
		assertFalse(texts.getLine(59).equals("NULL"));
		assertEquals("NULL", texts.getLine(60));
		assertEquals("NULL", texts.getLine(-1));
	}
}
