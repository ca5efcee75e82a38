package LandaVan;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Owns the 2D back buffer, key state, sound players, the M3G scene, the cosine table and the
 * record store.
 */
public final class GameCanvas extends Canvas{

	int[] cosTable;
	public boolean[] keyStates;
	public Graphics graphics;

	public int clipLeft;
	public int clipRight;
	public int clipTop;
	public int clipBottom;
	public int width;
	public int height;
	public int halfWidth;
	public int halfHeight;
	public boolean paused;
	public long pausedTime;
	public long pauseStart;
	public boolean suppressMenu;
	public boolean showPauseOverlay;
	public Group frontLayer;
	public Group backLayer;

	private boolean[] keyCodeStates;
	private boolean[] extraKeyStates;
	Player players[];
	int playingSound;
	InputStream streams[];
	MainPRG mainProgram;
	Font font;

	boolean overlayEnabled; //True when we want to draw the 3D front scene layer
	//m3g stuff
	public World world;
	public Camera camera;
	public Camera parallelCamera;
	public Background colorBackground; //colored background layer (also clears depth buffer)
	public Background noClearBackground; //non-colored background layer (used for overlay)
	public Graphics3D graphics3D;
	RecordStore recordStore;

	Mesh[] meshes;						//array of all meshes (slightly wasteful, but avoids having separate lists
	Image2D[] textures;							//array of all textures

	static boolean soundLoaded = false;

	public Image buffer;
	Sprite sprite;

	public Image[] images;
	
	Class classRef;
	
	static boolean lowResScreen = false;
	static boolean landscape = false; //flipping screen 90degrees for platforms that don't support it
	public static short[] transformTable = new short[] { 0, 0, 0, 1, 1, 0, 1, 1 };

	static
	{
		new Transform();
	}
	
	VolumeControl[] volumeControls;

	
	public GameCanvas(MainPRG mainPRG)
	{
		players = new Player[10];
		streams = new InputStream[10];
		playingSound = 0;
		// 361 entries so index 360 can hold the end point used by interpolation.
		cosTable =  new int[361];
		// Sized 300 to match the magnitude limit checked in setKeyState and isKeyDown.
		keyCodeStates = new boolean[300];
		extraKeyStates = new boolean[300];
		keyStates = new boolean[20];
		images = new Image[100];
		classRef = getClass();
		volumeControls	= new VolumeControl[10];

		meshes = new Mesh[400];
		textures = new Image2D[50];
		colorBackground = null;
		noClearBackground = null;
		overlayEnabled = false;
		
		paused = false;
		suppressMenu = true;
		pausedTime = 0;
		buffer = null;
		graphics = null;

				
	}
	
    protected final void showNotify()
    {
        System.out.println("showNotify");
    }

	
	protected final void hideNotify()
	{
		System.out.println("hideNotify");
		
		//the canvas has gone out of focus, so pause the game
		pause();
	}

	public final void pause()
	{
		// Only the first pause records pauseStart, so a later hideNotify keeps the original start.
		if(paused != true)
		{
			paused = true;
			pauseStart = getElapsedTime();
		}
	}

	//leave the paused state, discounting the time spent paused from the elapsed time
	public final void resume()
	{
		if(paused)
		{
			paused = false;
			// Adds the paused span so getElapsedTime skips it. Pausing for 3000 ms adds 3000 to
			// pausedTime.
			pausedTime += getElapsedTime() - pauseStart;
		}
	}

	protected final void keyPressed(int keyCode)
	{
	    try
	    {
			// getGameAction throws IllegalArgumentException for an invalid key code; the catch
			// then also skips setKeyState.
			keyStates[getGameAction(keyCode)]	= true;
			setKeyState(keyCode,true);
	    }
	    catch	(Exception ignored)
	    {
	  	}
	}
	
	protected final void keyReleased(int keyCode)
	{
	    try
	    {
			// Guarded as in keyPressed.
			keyStates[getGameAction(keyCode)] = false;
			setKeyState(keyCode,false);
	    }
	    catch	(Exception ignored)
	    {
	  	}
	}
	
	protected final void paint(Graphics g)
	{
		// The buffer is copied only after repaintRegion sets the shared flag.
		if(needsRepaint)
		{
			if(graphics != null)
				if(landscape == true)
				{
					// After the swap in initScreen the buffer is width x height, the physical
					// screen is height x width, and the sprite rotates the buffer onto it.
					g.setClip(0,0, height, width);
					sprite.setImage(buffer,width,height);
					sprite.paint(g);
				}
				else
				{
					g.drawImage(buffer,0,0,Graphics.TOP | Graphics.LEFT);
				}
					
			needsRepaint = false;
		}

		if(paused && showPauseOverlay)
		{
				drawMenu(g);
		}
	}

	//initializes the backbuffer (i.e. the Image to draw into); when useClip is set the clip covers the whole screen.
	public final void initScreen(boolean useClip, MainPRG mainPRG)
	{
		mainProgram = mainPRG;
		int temp;
		width = getWidth();
		height = getHeight();

		//A height of 146 is treated as a 160 pixel high, low resolution screen.
		if(height == 146)
		{
			height = 160;
			lowResScreen = true;
		}
		
		//If we are in Landscape mode then flip width /height
		if(landscape)
		{
			temp = width; width = height; height = temp;
		}
		
		halfWidth = width/2;
		halfHeight = height/2;
		System.out.println(width + ", " + height);

		// Created once; later calls keep the first buffer and its size.
		if(buffer == null)
			buffer = Image.createImage(width, height);
			
		if(landscape == true)
		{
			sprite = new Sprite(buffer, width, height);
			sprite.setRefPixelPosition(0,width -1);
			sprite.setTransform(Sprite.TRANS_ROT270); //rotate screen by 90 degrees
		}

		
		graphics = null;
		graphics = buffer.getGraphics();
		fillRect(0, 0, width, height, 0, 0, 0);
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_LARGE);
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		graphics.setFont(font);

		if(useClip)
		{
			// applyClip treats clipRight and clipBottom as inclusive edges.
			clipLeft = clipTop = 0;
			clipRight = width; clipBottom = height;
		}
	}
	
	public final void setKeyState(int keyCode, boolean state)
	{
		// Codes of magnitude 300 or more are ignored. Positive codes index keyCodeStates; zero and
		// negative codes index extraKeyStates by their negation.
		if(getAbsValue(keyCode) >= 300)
			return;
		
		if(keyCode > 0)
			keyCodeStates[keyCode] = state;
		else
			extraKeyStates[-keyCode] = state;

	}
	public final boolean isKeyDown(int keyCode)
	{
		if(getAbsValue(keyCode) >= 300)
			return false;
		
		if(keyCode > 0)
			return keyCodeStates[keyCode];
		else
			return extraKeyStates[-keyCode];
		
	}

	//release all keys
	public final void clearStates()
	{
		for(int i = 0; i < keyStates.length; i++)
			keyStates[i] = false;
		for(int i = 0; i < keyCodeStates.length; i++)
			keyCodeStates[i] = false;
		for(int i = 0; i < extraKeyStates.length; i++)
			extraKeyStates[i] = false;
	}
	
	public final void loadBob(int index, String fileName)
	{
		try
		{
			// On IOException the slot keeps its previous image and the failure is logged.
			images[index] = Image.createImage(fileName);
			System.out.println("LoadBob Successful: " + fileName);
		}
		catch(IOException e)
		{
			System.out.println("LoadBob Failed: " + fileName);
		}
	}

	final void loadTexture(int index, String fileName)
	{
		Object3D[] d3Objs;
		d3Objs = null;
		
		try
		{
			d3Objs = Loader.load(fileName);
			// The first object in the file is taken as the Image2D.
			textures[index] = (Image2D) d3Objs[0];
			System.out.println("LoadImage2D Successful: " + fileName);

		}
		catch(IOException e)
		{
			System.out.println("LoadImage2D Failed: " + fileName);

		}
	}
	
	
	//TO DO: MUST AVOID LOADING TEXTURES EVERY TIME A MESH IS ADDED
	public final void loadModel(int index, String m3gFile, String textureFile, Group parent, boolean useBlending)
	{
		World	loaded_world;
		Object3D[] d3Objs = null;
		
		loaded_world = null;
		
		//Load every object3D into an array
		try
		{
			d3Objs = Loader.load(m3gFile);
		}	
		catch (IOException e)
		{
			System.out.println("ERROR loading m3g file " + m3gFile);
			return;
		}
		
		//Loop through array of loaded objects until we find a valid World node. Report an error if none can be found.
		for(int checkloop = 0; checkloop < d3Objs.length; checkloop++)
			if(d3Objs[checkloop] instanceof World)
				loaded_world = (World)d3Objs[checkloop];
				// This check is outside the loop and runs once; when several World nodes exist,
				// the last one wins. Without a World, or a Mesh in it, the model is not added.
				if(loaded_world == null)
				{
					System.out.println("ERROR!!!! We haven't found a valid World node!!!");
					return;
				}

		//Once we've found a world node, search for the first mesh object in the world. Again, let us know if we haven't found one.
		meshes[index] = findMesh((Group)loaded_world);
		if(meshes[index] == null)
		{
			System.out.println("ERROR!!!! We haven't found a valid Mesh node!!!");
			return;
		}
		//reset the translation of the mesh
			meshes[index].setTranslation(0,0,0);
		
		
		//add the mesh to the parent group
		try
		{
				if(parent != null)
		        	parent.addChild(meshes[index]);
		             
		        meshes[index].setRenderingEnable(true);
		        meshes[index].setPickingEnable(false);
		
			Appearance appearance = new Appearance();
			
			//we set some default appearance settings for the object
			PolygonMode pm = new PolygonMode();
			pm.setPerspectiveCorrectionEnable(true);
			appearance.setPolygonMode(pm);
			CompositingMode cm = new CompositingMode();
			
			if(useBlending)
				{cm.setBlending(CompositingMode.ALPHA_ADD);}
			else
			{
				// Without blending, texels with alpha below 0.5 are discarded, giving hard-edged
				// cutouts instead of additive blending.
				cm.setAlphaThreshold(0.5f);
				cm.setBlending(CompositingMode.REPLACE);
			}
			appearance.setCompositingMode(cm);

			
			Texture2D t = null;
			Image i = Image.createImage(textureFile);
			if(i != null)
			{
				// RGBA keeps the alpha channel needed by the threshold or blending.
				t = new Texture2D(new Image2D(Image2D.RGBA, i));
				t.setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);
				t.setBlending(Texture2D.FUNC_REPLACE);				
				// Clamped, unfiltered sampling keeps texel edges sharp and stops wrap-around bleed
				// at the borders.
				t.setFiltering( Texture2D.FILTER_NEAREST, Texture2D.FILTER_NEAREST );
		        appearance.setTexture(0, t);
			}
			
	        meshes[index].setAppearance(0, appearance);
	        
		}
		catch(Exception e)
		{
			System.out.println("Add OBJ Failed");
			e.printStackTrace();
		}

		System.out.println("LoadM3G Successful: " + m3gFile);
	}
	
	//searches the group and its subgroups for the first mesh
	private final Mesh findMesh(Group g)
	{
		Mesh mesh;
		Group subGroup;
		Node node;
		subGroup = null;
		mesh = null;
		
		int objectCount = g.getChildCount();
		int loop = 0;
			
		// Depth-first in child order; the first Mesh reached is returned.
		for(loop = 0; loop < objectCount; loop++)
		{
			node = g.getChild(loop);
			
			//check if the current node is a mesh, if so, remove it from its parent and return it.
			//if the current node is a group (i.e. not a mesh) then recursively call findMesh(). 
			
			if(node instanceof Mesh)
			{
				mesh = (Mesh)node;
				// Removed before returning so the caller can attach it to another group.
				g.removeChild(mesh);
				return(mesh);
			}
			if(node instanceof Group)
			{
				subGroup = (Group)node;
				mesh = findMesh(subGroup);					//RECURSIVE CALL
				if(mesh != null) return(mesh);
			}
			
		}
		return(null);
		
	}

	public final void changeSound(int soundNum, String soundFile)
	{
		// Releasing first frees the slot's player and stream before the new sound reuses the
		// index.
		releaseSound(soundNum);
		loadSound(soundNum, soundFile);
	}

	public final void releaseSound(int soundNum)
	{
		if(players[soundNum] != null)
		{
			try
			{
		   		stopPlayer(soundNum);
		   		players[soundNum].deallocate();
		   		players[soundNum].close();
		   		players[soundNum] = null;
		   		streams[soundNum].close();
		   		streams[soundNum] = null;
		   		System.gc();
			}
			catch(Exception exception1)
			{
			}
		}
	}

	final void playSound(int soundNum, int loops, int proportion)
	{
		startPlayer(soundNum, loops, proportion);
	}

	final void loadSound(int soundNum, String fileName)
	{
		String contentType = "audio/midi";
		try
		{
			InputStream probe = classRef.getResourceAsStream(fileName.toLowerCase());
			// Skips two bytes and compares the third to fifth with the letters of the AMR file
			// header; anything else is played as MIDI.
			probe.read();
			probe.read();
			if(probe.read() == 'A' && probe.read() == 'M' && probe.read() == 'R')
				contentType = "audio/amr";
			probe.close();
			// The probe stream was partly consumed and closed, so the player gets a fresh stream.
			streams[soundNum] = classRef.getResourceAsStream(fileName.toLowerCase());
		
			try
			{
				// If creation fails, the slot stays null and its stream is closed, the prefetch
				// below throws, and the outer catch logs "NoSound" without setting soundLoaded.
				players[soundNum] = Manager.createPlayer(streams[soundNum], contentType);
				players[soundNum].realize();
				
			}
			catch(Exception e)
			{
				// releaseSound only closes the stream of a slot that has a player.
				if(players[soundNum] == null)
					streams[soundNum].close();
			}
			
			//Initialize volume controls
			volumeControls[soundNum] = null;
			try
			{
				volumeControls[soundNum] = (VolumeControl)players[soundNum].getControl("VolumeControl");
			}
			catch(Exception e)
			{
			}
				

		
			players[soundNum].prefetch();
			// Static and never reset; once true, the pause menu shows the sound toggle.
			soundLoaded = true;
		}
		catch(Exception exception)
		{
			System.out.println("NoSound "+fileName+" "+exception.toString());
		}
	}

	private final boolean startPlayer(int soundNum, int loopCount, int volume)
	{
		if(players[soundNum] == null)
			return false;
		// Only one sound plays at a time; the current one is stopped first.
		stopPlayer(playingSound);
		
		try
		{
			if(volumeControls[soundNum] != null)
			{
				// VolumeControl levels run from 0 to 100.
				volumeControls[soundNum].setLevel(volume);
			}
			
			players[soundNum].setLoopCount(loopCount);
			players[soundNum].start();
			playingSound = soundNum;
			return true;
		}
		catch(Exception e)
		{
			playingSound = 0;
			return false;
		}
	}

	final void stopPlayer(int soundNum)
	{
			resetPlayer(soundNum);
	}

	private final void resetPlayer(int soundNum)
	{
		if(players[soundNum] != null)
		{
			if(playingSound == soundNum)
				playingSound = 0;
			try
			{
				if(players[soundNum].getState() == Player.STARTED)
				{
					players[soundNum].stop();
					players[soundNum].realize();
					// Rewound, so that the next start plays the sound from its beginning.
					players[soundNum].setMediaTime(0);
				}
			}
			catch(MediaException ignored)
			{
			}
		}
	}

	public final void drawBob(int bobNum, int x, int y, int flags)
	{
		// Bit 1 intersects the current clip with the game's clip rectangle.
		if(((flags & 1) != 0))
			applyClip();
		
		 try
		 {
			 graphics.drawImage(images[bobNum],x,y,Graphics.TOP | Graphics.LEFT);
		 }
		 catch(NullPointerException e)
		 {
		 	System.out.println("Error putting bob " + bobNum);
		 }
		 
	}
	/**
	 * Each frameCoords row is {x, y, width, height} in the source image. The image is offset so
	 * that frame lands at (cenX, cenY) inside a clip of the frame's size.
	 */
	public final void drawBobFrame(int bobNum, int cenX, int cenY, int frameNum, short[][] frameCoords, int flags)
	{

	
		short frameX = frameCoords[frameNum][0];
		short frameY = frameCoords[frameNum][1];
		short frameWidth = frameCoords[frameNum][2];
		short frameHeight = frameCoords[frameNum][3];
		
		//flag 2 draws the frame mirrored, one column at a time
		if((flags & 2) == 0)
		{
			graphics.setClip(cenX,cenY,frameWidth,frameHeight);

			if(((flags & 1) != 0))
				applyClip();
			graphics.drawImage(images[bobNum],cenX-frameX,cenY-frameY,Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			// Mirrored: screen column d shows source column frameX + frameWidth-1-d. With width 4,
			// column 0 shows frameX+3.
			for(int drawLine = 0;drawLine<frameWidth;drawLine++)
			{
				graphics.setClip(cenX+drawLine,cenY,1,frameHeight);

				if(((flags & 1) != 0))
					applyClip();
				graphics.drawImage(images[bobNum],cenX-frameX+(drawLine*2-(frameWidth-1)),cenY-frameY,Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public final void drawStrip(int bobNum, int x, int y, int strip, int stripWidth, int flags)
	{
		int imageX;
		// Puts image column strip*stripWidth at screen x, clipped to a strip stripWidth wide.
		imageX = x - strip * stripWidth;

		if((flags & 2)==0)
		{
			graphics.setClip(x, 0, stripWidth, height + 1);
			if(((flags & 1) != 0))
				applyClip();
			graphics.drawImage(images[bobNum],imageX,y,Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			// Same one-column mirroring as drawBobFrame: screen column d shows strip column
			// stripWidth-1-d.
			for(int drawLine = 0;drawLine<stripWidth;drawLine++)
			{
				graphics.setClip(x + drawLine, 0, 1, height + 1);

				if(((flags & 1) != 0))
					applyClip();
				graphics.drawImage(images[bobNum],imageX + (drawLine*2 - (stripWidth-1)),y,Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public final void fillRect(int x, int y,  int x_size,  int y_size, int red, int green, int blue)
	{
		graphics.setColor(red, green, blue);
		graphics.fillRect(x, y, x_size, y_size);
	}
	public final void fillGray(int x, int y, int width, int height, int shade)
	{
       	fillRect(x, y, width, height, shade, shade, shade);
	}
	public final void setGray(int shade)
	{
	  graphics.setColor(shade,shade,shade);
	}

	public final float sign(float f)
	{
		if (f > 0) return(1);
		if (f < 0) return(-1);
		return(0);
	}
			
	public final void drawText(int paintMode, int x, int y, String string)
	{
		// Text moves with MainPRG.menuScroll.
		graphics.drawString(string, x, y+MainPRG.menuScroll, Graphics.HCENTER|Graphics.TOP);
	}
	
	public final void drawTextRight(int color, int x, int y, String string)
	{
		graphics.drawString(string, x, y+MainPRG.menuScroll, Graphics.LEFT|Graphics.TOP);
	}
	
	public final void repaintRegion(int x, int y, int regionWidth, int regionHeight)
	{
		needsRepaint = true;
		
		if(landscape == true)
		{
			if(graphics != null)
				graphics.setClip(y, x, regionHeight-y+1, regionWidth-x+1);
			repaint(y,x,regionHeight,regionWidth);
		}
		else
		{
			if(graphics != null)
				graphics.setClip(x,y, regionWidth-x+1, regionHeight-y+1);
			repaint(x,y,regionWidth,regionHeight);
		}

		// Blocks until paint has run, so needsRepaint has been consumed before the clip is reset.
		serviceRepaints();
		
		//Make sure we reset clip
		if(landscape == true)
			resetClip();
	}

	public final void applyClip()
	{
		// Adding 1 makes the edges inclusive: left 0 and right 9 give a width of 10.
		graphics.clipRect(clipLeft, clipTop, (clipRight - clipLeft) + 1, (clipBottom - clipTop) + 1);
	}
	
	public final void resetClip()
	{
		graphics.setClip(0,0,width + 1, height + 1);
	}
	
	public final void clearScreen()
	{
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, width, height);
	}
	
	private final void drawMenu(Graphics g)
	{
		LanguageStrings langs = MainPRG.texts;
		String[] infoLine = MainPRG.summaryLines;
		
		String resumeFont = langs.getLine(43);
		int lineCount = 0;

		// "NULL" means the language file lacks line 43, so only a single resume line is shown.
		if(resumeFont.equals("NULL") || suppressMenu)
		{	//only display resume button
			if(resumeFont.equals("NULL"))
				resumeFont = "Pause - Press *";
			// The lines go into MainPRG.summaryLines, and summaryCount tells drawSummary how many
			// to draw.
			infoLine[lineCount++] = resumeFont;
		}
		else
		{	//Display menu
			infoLine[lineCount++] = langs.getLine(13);
			infoLine[lineCount++] = "* - " + langs.getLine(42);
			infoLine[lineCount++] = "1 - " + langs.getLine(5);
			
			if(soundLoaded)
			{
				infoLine[lineCount++] = "2 - " + langs.getLine(8) + " " + langs.getLine(MainPRG.soundOn ? 9 : 10);
			}

			infoLine[lineCount++] = "# - " + langs.getLine(7);	
		}
		MainPRG.summaryCount = lineCount;

		mainProgram.drawSummary(g);
	}


	final void clearGroup(Group g)
	{
		Node childNode;
		
		if(g == null)
			return;
		
		// Always removes child 0 until none remain; subgroups are emptied first by recursion.
		while(true)
		{
			childNode = null;
			
			if (g.getChildCount() == 0)
				return;
			
			childNode = g.getChild(0);
			
			if(childNode instanceof Group)
				clearGroup((Group)childNode);	//RECURSIVE CALL
				
			//Now we have cleared all children of this group, remove the child from the group.
			g.removeChild(childNode);
		}
	}
	
	public final long getElapsedTime()
	{
		// While paused this keeps advancing; the paused span is subtracted only at resume.
		return System.currentTimeMillis() - pausedTime;
	}

	public final void unloadWorld()
	{
		clearGroup(world);
		
		// initScene must run again before render can use graphics3D.
		graphics3D = null;
		System.gc();
	}
	
	public final void initScene()
	{
		graphics3D = null;
		graphics3D = Graphics3D.getInstance();

		world = new World();
		camera = new Camera();
		parallelCamera = new Camera();

		world.addChild(camera);
		world.addChild(parallelCamera);

		// The aspect ratio uses the dimensions after the landscape swap.
		camera.setPerspective(60.0f, (float)width/(float)height, 1.0f, 1000.0f);
		parallelCamera.setParallel(60.0f, (float)width/(float)height, 1.0f, 1000.0f);
		
		colorBackground = new Background();
		colorBackground.setColorClearEnable(true);
		colorBackground.setColor(0x00000000);
		
		noClearBackground = new Background();
		// Keeps the colour but clears the depth, so the front layer draws on top of the first pass.
		noClearBackground.setColorClearEnable(false);
		noClearBackground.setDepthClearEnable(true);

		world.setBackground(colorBackground);
		world.setActiveCamera( camera );

		world.setAlphaFactor(1.0f);
		world.setPickingEnable(false);
		world.setRenderingEnable(true);

		backLayer = new Group();
		frontLayer = new Group();
		
		world.addChild(backLayer);
		world.addChild(frontLayer);
		
		backLayer.setRenderingEnable(true);
		frontLayer.setRenderingEnable(true);
	}

	//renders the back layer, then the front layer on top of it when the overlay is enabled
	public final void render(Graphics g)
	{
		// Two passes share one bound target. The first clears and draws backLayer; the optional
		// second draws only frontLayer on top. Both passes set the layer enables themselves.
		graphics3D.bindTarget(g);
		world.setBackground(colorBackground);
		backLayer.setRenderingEnable(true);
		frontLayer.setRenderingEnable(false);
		graphics3D.render(world);

		if(overlayEnabled)
		{
			world.setBackground(noClearBackground);
			backLayer.setRenderingEnable(false);
			frontLayer.setRenderingEnable(true);
			graphics3D.render(world);
		}
		graphics3D.releaseTarget();
	}
	
	//Initialise cosine table.
	public final void initCanvas()
	{
		//fill coordinates
		cosTable[0] = 100;
		// Key points sit every 22.5 degrees, rounded, as 100 times the cosine: cos 45 is about
		// 0.707, giving 70.
		cosTable[22] = 92;
		cosTable[45] = 70;
		cosTable[68] = 37;
		cosTable[90] = 0;
		cosTable[112] = -37;
		cosTable[135] = -70;
		cosTable[158] = -92;
		cosTable[180] = -100;
		cosTable[202] = -92;
		cosTable[225] = -70;
		cosTable[248] = -37;
		cosTable[270] = 0;
		cosTable[292] = 37;
		cosTable[315] = 70;
		cosTable[338] = 92;
		cosTable[360] = 100;

		//interpolate cosine in the region above
		interpolateCosine(0,22);
		interpolateCosine(22,45);
		interpolateCosine(45,68);
		interpolateCosine(68,90);

		interpolateCosine(90,112);
		interpolateCosine(112,135);
		interpolateCosine(135,158);
		interpolateCosine(158,180);

		interpolateCosine(180,202);
		interpolateCosine(202,225);
		interpolateCosine(225,248);
		interpolateCosine(248,270);

		interpolateCosine(270,292);
		interpolateCosine(292,315);
		interpolateCosine(315,338);
		interpolateCosine(338,360);

	}
	
	//function is used to calculate cosine values for angle1 to angle2 using linear interpolation.
	private final void interpolateCosine(int angle1,int angle2)
	{
		int i_angle;
		int i_cos1 = 0, i_cos2 = 0;
		int range = 0;

		//read the two end points into local variables
		i_cos1 = cosTable[angle1];
		i_cos2 = cosTable[angle2];
		range = angle2 - angle1;
		
		//fill in all the intermediate values, linearly interpolated.(The fractional part of the table is therefore discarded.
		for(i_angle = angle1+1; i_angle < angle2; i_angle++)
		{
			// Integer division truncates. Between 0 (100) and 22 (92), angle 11 gives 100 +
			// (-8*11)/22 = 96.
			cosTable[i_angle] = i_cos1 + ((i_cos2 - i_cos1) * (i_angle - angle1))/range;
		}
	}

	//returns cosine table value of the tableValue passed, if value is out of range then function returns 0.
	//table must be in a 0 to 360 degree scope.
	public final int getCosine(int tableValue)
	{
		// Index 360 also counts as out of range here.
		if(tableValue < 360 && tableValue >= 0)
			return cosTable[tableValue];
		else
			return 0;
	}

	//returns the absolute value of the value passed
	public final int getAbsValue(int i)
	{
		if(i >= 0)
			return i;
		else
			return -i;
	}

	//This returns the size of the resource file requested, if the resource does not exist then the function returns -1.
	public final int getResourceSize(String filename)
	{
    	// The stream gives no length, so the whole resource is read and counted. A missing
    	// resource makes the read fail and yields -1.
    	DataInputStream datainputstream = new DataInputStream(classRef.getResourceAsStream(filename));
		int size = 0;
		byte chunk[] = new byte[4096];
		int bytes_read = 0;		

		try
		{
	    	while((bytes_read = datainputstream.read(chunk)) > 0) //file size unknown as this is using a virtual file/ InputStream
	    	{
	    		size = size + bytes_read;
	    	}	
	    	datainputstream.close();
	    	datainputstream = null;
		}
		catch(Exception e)
		{
			try{datainputstream.close();}catch(Exception g){};
			return (-1);
		}
		
		return(size);
		
	}
	
	public final boolean resourceExists(String filename)
	{
		InputStream is = getClass().getResourceAsStream(filename);
		
		if(is == null)
		{
			return false;	
		}
		
		try
		{
			is.close();
		}
		catch(IOException e)
		{
		}
		
		return true;
	}
	
	public final void unloadImage(int index)
	{
		images[index] = null;
	}
	
	public final boolean openStore(String filename)
	{	
		try
		{
			recordStore = RecordStore.openRecordStore(filename,true);
			return true;
		}
		catch(Exception e)
		{		
			return false;
		}
	}
	
	public final String readLastRecord(int space)
	{
		String retVal = "";
		byte[] buffer = null;
		
		try
		{
			// Takes the record with the highest ID ever issued; if it was deleted or the store is
			// empty, the exception returns "".
			buffer = recordStore.getRecord((recordStore.getNextRecordID() -1));
			for(int i=0;i<buffer.length;i++) 
				retVal = retVal + (char)(buffer[i] & 0xFF);
		}
		catch(Exception e)
		{
			return retVal;
		}
	
		return retVal;
	}
	
	public final void addRecord(String name, String record)
	{
		byte[] buffer = record.getBytes();
		
		try
		{
			recordStore.addRecord(buffer, 0, buffer.length);
		}
		catch(Exception e)
		{
		}
	
	}
	
	public final int getRecordCount()
	{
		// Stays -1 when no store is open or the query fails.
		int retVal = -1;
		
		try
		{
			retVal = recordStore.getNumRecords();
		}
		catch(Exception e)
		{
			
		}
		
		return retVal;
	}
	
	/**
	 * Result lies in 0 to pi. Eight halvings of a pi/2 interval leave an error of up to about
	 * pi/512, roughly 0.006 rad.
	 */
	public final float arcCos(float f)
	{
		float angle;
		angle = 1.5707964f;
		float upper = 1.5707964f;
		float lower = 0.0f;
		
		if(f == 0.0)
			return(angle);
		else if(f > 0.9999)
		{	//cosine was 0.9999 or more, so return 0 radians.
			return(0.0f);
		}
		else if(f < -0.9999)
		{
			return(3.1415927f);
		}
		else if(f < 0)
		{
			upper = 3.1415927f;
			lower = 1.5707964f;
		}
		else
		{
			upper = 1.5707964f;
			lower = 0.0f;
		}
		
		//use bisection method to narrow in on an estimate
		for(int count = 0; count < 8; count++)
		{
			angle = (upper + lower)/2;
			
			// Cosine falls over 0 to pi, so f above cos(angle) puts the answer below angle.
			if (f > Math.cos(angle))
				upper = angle;
			else
				lower = angle;
		}
		
		return(angle);
	}
	
	/**
	 * Negative x gives an angle between pi/2 and pi, not a negative angle.
	 */
	public final float arcTan(float x)
	{
		float y;
		y = 1.5707964f;
		float upper = 1.5707964f;
		float lower = 0.0f;

		if(Math.abs(x) >= 100000.0)
			return(y);
		else if(x > 0 && x < 0.001)
			return(0.0f);
		else if(x < 0.0 && x > -0.001)
			{return(3.1415927f);}
		else if(x < 0)
		{
			upper = 3.1415927f;
			lower = 1.5707964f;
		}
		else
		{
			upper = 1.5707964f;
			lower = 0.0f;
		}

		//use bisection method to narrow in on an estimate
		for(int count = 0; count < 8; count++)
		{
			y = (upper + lower) / 2;

			// Tan rises within each half-interval, so a smaller x moves the upper bound down.
			if(x < Math.tan(y)) //if x is less than the tan of y, then branch 
				upper = y;
			else
				lower = y;
		}
		return(y);
	}
	
	public final boolean consumeKey(int keyMap)
	{
		// 0 means no key is mapped.
		if(keyMap == 0)
			return false;
		
		boolean retVal = isKeyDown(keyMap);
		// Cleared on read, so a held key counts once until keyPressed sets it again.
		setKeyState(keyMap, false);
		return retVal;
	}
	
	/**
	 * Static flag set by repaintRegion and cleared by paint.
	 */
	static boolean needsRepaint;
}
