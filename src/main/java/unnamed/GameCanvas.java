/*
 * Draws the game into an offscreen image and shows it on a MIDP Canvas, and also handles keys, 3D
 * rendering, sound, packed resources and a record store. The game draws bobs, frame strips,
 * rectangles and text into backBuffer; repaintArea then sets frameReady and forces a repaint, and
 * paint copies the image to the screen, through a rotating Sprite when rotated is set. Key events
 * go into flag arrays that the game polls and clears with consumeKey or clearKeys. initWorld
 * builds an M3G world with a main group and an overlay group, loadMesh fills it, and render draws
 * it in two passes. Sounds live in ten numbered player slots, and starting one stops the current
 * one first. init must run before any drawing, initWorld before loadMesh or render, and
 * loadResourceTable before loadBob can fall back to the packed file.
 */
package unnamed;

import LandaVan.MainPRG;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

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

public final class GameCanvas extends Canvas {

    /**
     * Sizes the fixed pools: 361 angle entries (indices 0 to 360), 100 slots each for positive and
     * negative key codes, 20 game-action flags, 100 bobs, 400 meshes and 50 Image2D objects.
     */
    public GameCanvas() {
        new Random();
        angleTable = new int[361];
        keyFlags = new boolean[100];
        negKeyFlags = new boolean[100];
        gameActionKeys = new boolean[20];
        bobs = new Image[100];
        ownerClass = getClass();
        meshes = new Mesh[400];
        images2D = new Image2D[50];
        clearBackground = null;
        overlayBackground = null;
        paused = false;
        hintsDisabled = true;
        startTime = 0L;
        bufferImage = null;
        backBuffer = null;
    }

    /**
     * volumeControls, players and streams are parallel arrays indexed by the same sound slot
     * number, 0 to 9.
     */
    public VolumeControl volumeControls[] = new VolumeControl[10];
    public Player players[] = new Player[10];
    public InputStream streams[] = new InputStream[10];
    /**
     * Slot of the player started last; it falls back to 0 when that player is stopped or fails to
     * start.
     */
    public int currentPlayer = 0;
    /**
     * Set once any sound prefetches successfully, and never cleared here; drawMenu shows the sound
     * option only when it is true.
     */
    public static boolean soundAvailable = false;
    public int angleTable[];
    public RecordStore recordStore;
    public Graphics backBuffer;
    public Image bufferImage;
    public Sprite bufferSprite;
    public int width;
    public int height;
    public int halfWidth;
    public int halfHeight;
    public int clipLeft;
    public int clipTop;
    public int clipRight;
    public int clipBottom;
    private boolean keyFlags[];
    private boolean negKeyFlags[];
    public boolean gameActionKeys[];
    public Image bobs[];
    public static boolean altScreenSize = false;
    /**
     * Set by repaintArea and cleared by paint, so paint copies the back buffer only once per
     * requested frame.
     */
    public static boolean frameReady;
    public static boolean rotated = false;
    public boolean paused;
    public boolean showDialog;
    public boolean hintsDisabled;
    /**
     * Value of elapsedMillis at the moment of pausing, used by resume to shift startTime past the
     * pause.
     */
    public long pauseStart;
    public long startTime;
    public Class ownerClass;
    public MainPRG game;
    public Font font;
    public Graphics3D graphics3D;
    public Mesh meshes[];
    public Image2D images2D[];
    public static short tmppts[];

    static {
        tmppts = (new short[] {0, 0, 0, 1, 1, 0, 1, 1});
        new Transform();
    }

    public Camera perspectiveCamera;
    public Camera parallelCamera;
    public World world;
    public Group worldGroup;
    public Group overlayGroup;
    public Background clearBackground;
    public Background overlayBackground;
    public String resourcePath;
    /**
     * Parallel arrays filled by loadResourceTable, one entry per file in the packed resource at
     * resourcePath.
     */
    public String resourceNames[];
    public int resourceSizes[];
    public int resourceOffsets[];

    /**
     * Reads the canvas size, swapping width and height when rotated so that all drawing uses the
     * logical orientation. The back buffer image is created only on the first call and reused
     * afterwards, and the reset flag decides whether the game clip rectangle is set back to the
     * whole screen.
     */
    public final void init(boolean reset, MainPRG m) {
        game = m;
        width = getWidth();
        height = getHeight();
        // A reported height of 146 is treated as 160, and altScreenSize records that this
        // happened.
        if(height == 146) {
          height = 160;
          altScreenSize = true;
        }

        if (rotated) {
            int i = width;
            width = height;
            height = i;
        }
        halfWidth = width / 2;
        halfHeight = height / 2;
        System.out.println((new StringBuffer()).append(width).append(", ").append(height).toString());
        if (bufferImage == null)
        {
            bufferImage = Image.createImage(width, height);
        }
        if (rotated)
        {
            // The sprite frame is the whole buffer; transform 6 is Sprite.TRANS_ROT270, and
            // together with the reference pixel at (0, width - 1) it places the turned image on
            // the physical screen.
            bufferSprite = new Sprite(bufferImage, width, height);
            bufferSprite.setRefPixelPosition(0, width - 1);
            bufferSprite.setTransform(6);
        }
        backBuffer = null;
        backBuffer = bufferImage.getGraphics();
        fillRectColor(0, 0, width, height, 0, 0, 0);
        Font.getFont(64, 3, 16);
        // Face 64 is proportional, style 0 is plain and size 8 is small in the MIDP Font
        // constants.
        font = Font.getFont(64, 0, 8);
        backBuffer.setFont(font);
        if (!reset)
        {
            return;
        } else
        {
            clipLeft = 0;
            clipTop = 0;
            clipRight = width;
            clipBottom = height;
            return;
        }
    }

    /**
     * Anchor 20 is TOP|LEFT, and MainPRG.textOffsetY shifts every string vertically by the same
     * amount.
     */
    public final void drawTextTop(int x, int y, String s)
    {
        backBuffer.drawString(s, x, y + MainPRG.textOffsetY, 20);
    }

    /**
     * Anchor 17 is TOP|HCENTER, so x is the horizontal centre of the string.
     */
    public final void drawTextBottom(int x, int y, String s)
    {
        backBuffer.drawString(s, x, y + MainPRG.textOffsetY, 17);
    }

    /**
     * Loads bob slot i by trying the path as a standalone image first and then the packed resource
     * file by its base name. A failure only prints a message and leaves the slot unchanged; the
     * fallback needs resourceNames from loadResourceTable.
     */
    public final void loadBob(int i, String s)
    {
        byte data[];
        try
        {
            bobs[i] = Image.createImage(s);
            System.out.println((new StringBuffer()).append("LoadBob Successful: ").append(s).toString());
            return;
        }
        catch(IOException ioexception) { }
        // fall back to the packed resource file
        if((data = readResource(s)) != null) {
            try {
			    bobs[i] = Image.createImage(data, 0, data.length);
			    System.out.println((new StringBuffer()).append("LoadBob Successful From Res: ").append(s).toString());
			  }
            catch(Exception exception) {
			  System.out.println((new StringBuffer()).append("LoadBob Failed From Res: ").append(s).toString());
			}
		} else {
		  System.out.println((new StringBuffer()).append("LoadBob Failed From Res: ").append(s).toString());
	   }
	    return;
    }

    public final void clearBob(int i)
    {
        bobs[i] = null;
    }

    /**
     * Checks for the resource by opening it through the class loader and closing it again at once.
     */
    public final boolean resourceExists(String s) {
        InputStream inputstream;
        Class ownClass;
        ownClass = getClass();
        if((inputstream = ownClass.getResourceAsStream(s)) == null) {
            return false;
        }
        try {
            inputstream.close();
        }
        catch(IOException ioexception) {

        }
        return true;
    }

    /**
     * Bit 1 of the flags narrows the current clip to the game clip rectangle. That clip is
     * intersected with whatever clip is already set, so a caller may need resetClip first. A null
     * slot is reported and skipped instead of being thrown.
     */
    public final void drawBob(int i, int j, int k, int l)
    {
        if ((l & 1) != 0)
        {
            applyClip();
        }
        try
        {
            backBuffer.drawImage(bobs[i], j, k, 20);
        }
        catch(NullPointerException nullpointerexception)
        {
            System.out.println((new StringBuffer()).append("Error putting bob ").append(i).toString());
        }
    }

    /**
     * The colour stays set on backBuffer for later draws.
     */
    public final void setGrey(int i)
    {
        backBuffer.setColor(i, i, i);
    }

    /**
     * Builds the pause dialog lines into the shared MainPRG.dialogLines array and lets
     * game.drawDialog draw them straight onto the screen graphics.
     */
    private void drawMenu(Graphics g) {
        StringTable stringTable = MainPRG.strings;
        String s[] = MainPRG.dialogLines;

        // String 43 decides which of three layouts is used; the literal "NULL" marks that no pause
        // text is given.
        String s2 = MainPRG.strings.getString(43);
        // Full menu: a title line, then one line each for *, 1, optionally 2 and #, so
        // dialogLineCount is 4 or 5.
        if(!s2.equals("NULL") && !hintsDisabled)
        {
            int i = 0;
            s[i++] = stringTable.getString(13);
            s[i++] = (new StringBuffer()).append("* - ").append(stringTable.getString(42)).toString();
            s[i++] = (new StringBuffer()).append("1 - ").append(stringTable.getString(5)).toString();
            // The sound toggle line appears only after some sound has loaded, and it shows string
            // 9 or 10 depending on MainPRG.soundEnabled.
            if(soundAvailable) {
                s[i++] = (new StringBuffer()).append("2 - ").append(stringTable.getString(8)).append(" ").append(stringTable.getString(MainPRG.soundEnabled ? 9 : 10)).toString();
            }
            s[i++] = (new StringBuffer()).append("# - ").append(stringTable.getString(7)).toString();
            MainPRG.dialogLineCount = i;
        } else if(s2.equals("NULL")) {
            s2 = "Pause - Press *";
            s[0] = s2;
            MainPRG.dialogLineCount = 1;
        } else {
            // Hints disabled but a pause text given: only that text is shown.
            MainPRG.dialogLineCount = 1;
            s[0] = s2;
        }
        game.drawDialog(g);
    }

    public final void clearBuffer()
    {
        backBuffer.setColor(0, 0, 0);
        backBuffer.fillRect(0, 0, width, height);
    }

    /**
     * Copies the back buffer only when a frame was requested, and then draws the pause dialog over
     * it on the screen graphics whenever the game is paused with showDialog set.
     */
    public final void paint(Graphics g)
    {
        if (frameReady)
        {
            if (backBuffer != null)
            {
                if (rotated)
                {
                    // The screen clip uses the physical size, which is the logical size swapped.
                    g.setClip(0, 0, height, width);
                    // Setting the image again makes the sprite pick up what was drawn into
                    // bufferImage since the last frame.
                    bufferSprite.setImage(bufferImage, width, height);
                    bufferSprite.paint(g);
                } else
                {
                    g.drawImage(bufferImage, 0, 0, 20);
                }
            }
            // Cleared even when backBuffer is null, so a missed frame is not retried.
            frameReady = false;
        }
        if (paused && showDialog)
        {
            drawMenu(g);
        }
    }

    /**
     * When the canvas becomes visible again after the intro, any held -36 or -37 key is released
     * and nothing else happens. Otherwise key code 42 (Canvas.KEY_STAR) is marked as pressed, as
     * if the user had pressed it.
     */
    public final void showNotify()
    {
        boolean flag = false;
        System.out.println("showNotify");
        if (game.introDone)
        {
            if (isKeySet(-36))
            {
                setKey(-36, false);
                flag = true;
            }
            if (isKeySet(-37))
            {
                setKey(-37, false);
                flag = true;
            }
            if (flag)
            {
                return;
            }
            if (!flag)
            {
                setKey(42, true);
            }
        }
    }

    public final void hideNotify()
    {
        // Only sound slot 1 is stopped when the canvas is hidden.
        stopSound(1);
        System.out.println("hideNotify");
    }

    /**
     * Reads a key's flag and clears it in one step, so a press is seen at most once. Code 0 always
     * returns false.
     */
    public final boolean consumeKey(int i)
    {
        boolean flag;
        if (i == 0)
        {
            return false;
        }
        flag = isKeySet(i);
        setKey(i, false);
        return flag;
    }

    /**
     * Positive codes go into keyFlags and zero or negative codes into negKeyFlags at their
     * absolute value. Codes with an absolute value of 100 or more are ignored, because both arrays
     * have 100 entries.
     */
    public final void setKey(int i, boolean flag)
    {
        if (abs(i) >= 100)
        {
            return;
        }
        if (i > 0)
        {
            keyFlags[i] = flag;
        } else
        {
            negKeyFlags[-i] = flag;
        }
    }

    /**
     * Uses the same split as setKey, and returns false for codes beyond the arrays.
     */
    public final boolean isKeySet(int i)
    {
        if (abs(i) >= 100)
        {
            return false;
        }
        if (i > 0)
        {
            return keyFlags[i];
        } else
        {
            return negKeyFlags[-i];
        }
    }

    /**
     * getGameAction can throw for a key code the device does not know. The catch then skips setKey
     * too, so such a key is not recorded at all.
     */
    public final void keyPressed(int i)
    {
        try {
            gameActionKeys[getGameAction(i)] = true;
            setKey(i, true);
        }
        catch(Exception ex){}
    }

    public final void keyReleased(int i)
    {
        try {
            // Guarded as in keyPressed.
            gameActionKeys[getGameAction(i)] = false;
            setKey(i, false);
        }
        catch(Exception ex){}
    }

    /**
     * Clears all three flag arrays, dropping any keys still held down.
     */
    public final void clearKeys()
    {
        int i = 0;
        for (i = 0; i < gameActionKeys.length; i++)
        {
            gameActionKeys[i] = false;
        }

        for (i = 0; i < keyFlags.length; i++)
        {
            keyFlags[i] = false;
        }

        for (i = 0; i < negKeyFlags.length; i++)
        {
            negKeyFlags[i] = false;
        }

    }

    /**
     * Game time in milliseconds since startTime; while startTime is still 0 this is the raw system
     * clock.
     */
    public final long elapsedMillis()
    {
        return System.currentTimeMillis() - startTime;
    }

    /**
     * Does nothing if the game is already paused or MainPRG.pauseDisabled is set.
     */
    public final void pause()
    {
        if (!paused && !game.pauseDisabled)
        {
            paused = true;
            pauseStart = elapsedMillis();
            stopSound(1);
        }
    }

    public final void resume()
    {
        if (paused)
        {
            paused = false;
            // Shifts startTime forward by the length of the pause, so elapsedMillis continues from
            // where it stopped. Example: startTime 1000, paused at clock 5000 (pauseStart 4000),
            // resumed at clock 8000 (elapsed 7000): startTime becomes 4000 and elapsed reads 4000
            // again.
            startTime += elapsedMillis() - pauseStart;
            // Unless the game says to skip it, slot 1 is reloaded from the start sound and
            // replayed through game.PlaySound.
            if(!game.skipResumeSound) {
                reloadSound(1, "/sound/start");
                game.PlaySound(1, -1);
            }
        }
    }

    /**
     * Arguments are the inclusive corners x1, y1, x2, y2. The back buffer clip is set to that
     * rectangle, then a repaint is requested and serviceRepaints waits until paint has run.
     * Example: (10, 20, 49, 59) gives a clip at 10, 20 of size 40 by 40.
     */
    public final void repaintArea(int i, int j, int k, int l)
    {
        frameReady = true;
        // When rotated, x and y are swapped for both the clip and the repaint request, and the
        // clip is reset afterwards; without rotation the clip stays set after the call.
        if (rotated)
        {
            if (backBuffer != null)
            {
                backBuffer.setClip(j, i, l - j + 1, k - i + 1);
            }
            repaint(j, i, l, k);
        } else
        if (backBuffer != null)
        {
            backBuffer.setClip(i, j, k - i + 1, l - j + 1);
            repaint(i, j, k, l);
        }
        serviceRepaints();
        if (rotated)
        {
            resetClip();
        }
    }

    /**
     * Sets the colour from 0–255 red, green and blue values before filling, and leaves that colour
     * set.
     */
    public final void fillRectColor(int i, int j, int k, int l, int i1, int j1, int k1)
    {
        backBuffer.setColor(i1, j1, k1);
        backBuffer.fillRect(i, j, k, l);
    }

    public final void fillRectGray(int i, int j, int k, int l, int i1)
    {
        fillRectColor(i, j, k, l, i1, i1, i1);
    }

    /**
     * Counts the bytes of a resource by reading it through in 4 KB chunks. A missing or unreadable
     * resource ends in the catch and returns -1.
     */
    public final int resourceSize(String s)
    {
        int i = 0;
        DataInputStream datainputstream = new DataInputStream(ownerClass.getResourceAsStream(s));
        byte buffer[] = new byte[4096];
        try
        {
            int i2;

            while((i2 = datainputstream.read(buffer)) > 0)
            {
                i += i2;
            }

            datainputstream.close();
            datainputstream = null;
            return i;
        }
        catch(Exception exception)
        {
            try
            {
                datainputstream.close();
            }
            catch(Exception exception1) { }
        }
        return -1;
    }

    /**
     * One pixel larger than the buffer on each axis, which covers the whole image.
     */
    public final void resetClip()
    {
        backBuffer.setClip(0, 0, width + 1, height + 1);
    }

    /**
     * clipRight and clipBottom are inclusive, hence the +1; after init with reset the rectangle
     * covers width + 1 by height + 1 pixels.
     */
    private void applyClip()
    {
        backBuffer.clipRect(clipLeft, clipTop, (clipRight - clipLeft) + 1, (clipBottom - clipTop) + 1);
    }

    /**
     * Draws frame l of a bob laid out as a horizontal strip of frames, each i1 pixels wide, at (j,
     * k). Bit 1 of the flags applies the game clip and bit 2 mirrors the frame horizontally.
     */
    public final void drawBobTiled(int i, int j, int k, int l, int i1, int j1)
    {
        // Shifts the whole strip left so that frame l starts at x = j. Example: width 16, frame 3,
        // x 50: the strip is drawn at 2, so the clip 50..65 shows strip columns 48..63.
        int k1 = j - i1 * l;
        if ((j1 & 2) == 0)
        {
            // The clip covers only the frame's width, at full buffer height, so the neighbouring
            // frames stay hidden.
            backBuffer.setClip(j, 0, i1, height + 1);
            if ((j1 & 1) != 0)
            {
                applyClip();
            }
            backBuffer.drawImage(bobs[i], k1, k, 20);
        } else
        {
            // mirrored: draw one-pixel columns from the opposite side
            for (int l1 = 0; l1 < i1; l1++)
            {
                backBuffer.setClip(j + l1, 0, 1, height + 1);
                if ((j1 & 1) != 0)
                {
                    applyClip();
                }
                // For screen column j + l1 this offset shows strip column l * i1 + (i1 - 1 - l1);
                // with width 16, screen column 0 of the frame shows frame column 15.
                backBuffer.drawImage(bobs[i], k1 + (l1 * 2 - (i1 - 1)), k, 20);
            }

        }
    }

    /**
     * Like drawBobTiled, but the source rectangle of frame l comes from frames[l] as x, y, width
     * and height inside the bob image, so frames may sit anywhere in the sheet.
     */
    public final void drawBobFrame(int i, int j, int k, int l, short frames[][], int i1)
    {
        short srcX = frames[l][0];
        short srcY = frames[l][1];
        short frameWidth = frames[l][2];
        short frameHeight = frames[l][3];
        if ((i1 & 2) == 0)
        {
            // The clip is the frame's size at (j, k), and the image is offset by the source
            // position so that only that frame shows.
            backBuffer.setClip(j, k, frameWidth, frameHeight);
            if ((i1 & 1) != 0)
            {
                applyClip();
            }
            backBuffer.drawImage(bobs[i], j - srcX, k - srcY, 20);
        } else
        {
            // mirrored: draw one-pixel columns from the opposite side
            for (int j1 = 0; j1 < frameWidth; j1++)
            {
                backBuffer.setClip(j + j1, k, 1, frameHeight);
                if ((i1 & 1) != 0)
                {
                    applyClip();
                }
                // For column j1 this shows source column srcX + frameWidth - 1 - j1, which mirrors
                // the frame.
                backBuffer.drawImage(bobs[i], (j - srcX) + (j1 * 2 - (frameWidth - 1)), k - srcY, 20);
            }

        }
    }

    /**
     * Builds the world with two cameras and two groups that render uses alternately. The
     * perspective camera is the active one, and clearBackground wipes colour and depth to black
     * for the main pass.
     */
    public final void initWorld()
    {
        graphics3D = null;
        graphics3D = Graphics3D.getInstance();
        world = new World();
        perspectiveCamera = new Camera();
        parallelCamera = new Camera();
        world.addChild(perspectiveCamera);
        world.addChild(parallelCamera);
        // Both cameras use the logical width and height for the aspect ratio, a 60 degree field
        // and a depth range of 0.5 to 1000.
        perspectiveCamera.setPerspective(60F, (float)width / (float)height, 0.5F, 1000F);
        parallelCamera.setParallel(60F, (float)width / (float)height, 0.5F, 1000F);
        clearBackground = new Background();
        clearBackground.setColorClearEnable(true);
        clearBackground.setColor(0);
        // overlayBackground clears only depth, so the overlay pass keeps the first pass's pixels.
        overlayBackground = new Background();
        overlayBackground.setColorClearEnable(false);
        overlayBackground.setDepthClearEnable(true);
        world.setBackground(clearBackground);
        world.setActiveCamera(perspectiveCamera);
        world.setAlphaFactor(1.0F);
        world.setPickingEnable(false);
        world.setRenderingEnable(true);
        worldGroup = new Group();
        overlayGroup = new Group();
        world.addChild(worldGroup);
        world.addChild(overlayGroup);
        worldGroup.setRenderingEnable(true);
        overlayGroup.setRenderingEnable(true);
    }

    /**
     * Empties the world recursively, cameras included, so initWorld must run again before
     * rendering.
     */
    public final void releaseWorld()
    {
        clearGroup(world);
        graphics3D = null;
        System.gc();
    }

    /**
     * Depth-first search that detaches and returns the first Mesh found. Detaching is needed
     * because an M3G node can have only one parent, and loadMesh adds the mesh to another group.
     */
    private Mesh findMesh(Group group)
    {
        Object obj = null;
        Node node = null;
        int i = group.getChildCount();
        for (int j = 0; j < i; j++)
        {
            node = group.getChild(j);
            if (node instanceof Mesh)
            {
                obj = (Mesh)node;
                group.removeChild(((Node) (obj)));
                return ((Mesh) (obj));
            }
            if (node instanceof Group)
            {
                obj = findMesh((Group)node);
                if (obj != null)
                {
                    return ((Mesh) (obj));
                }
            }
        }

        return null;
    }

    /**
     * Loads an M3G file, takes a mesh from its World, stores it in slot i and attaches it to group
     * when one is given. It then replaces appearance 0 with a perspective-corrected one, textured
     * from the PNG at s1. flag chooses additive alpha blending; otherwise the blending is replace
     * with an alpha test at 0.5.
     */
    public final void loadMesh(int i, String s, String s1, Group group, boolean flag)
    {
        World loadedWorld = null;
        Object obj = null;
        Object3D objects[];
        try
        {
            objects = Loader.load(s);
        }
        catch(IOException ioexception)
        {
            System.out.println((new StringBuffer()).append("ERROR loading m3g file ").append(s).toString());
            return;
        }
        // If the file holds several World objects, the last one is used.
        for (int j = 0; j < objects.length; j++)
        {
            if (objects[j] instanceof World)
            {
                loadedWorld = (World)objects[j];
            }
        }

        if (loadedWorld == null)
        {
            System.out.println("ERROR!!!! We haven't found a valid World node!!!");
            return;
        }
        meshes[i] = findMesh(loadedWorld);
        if (meshes[i] == null)
        {
            System.out.println("ERROR!!!! We haven't found a valid Mesh node!!!");
            return;
        }
        // The mesh is placed at the origin, whatever translation it had in the file.
        meshes[i].setTranslation(0.0F, 0.0F, 0.0F);
        try
        {
            // The mesh is added before the appearance is built, so a failure below leaves it
            // attached with its original appearance.
            if (group != null)
            {
                group.addChild(meshes[i]);
            }
            meshes[i].setRenderingEnable(true);
            meshes[i].setPickingEnable(false);
            Appearance appearance = new Appearance();
            PolygonMode polygonmode;
            (polygonmode = new PolygonMode()).setPerspectiveCorrectionEnable(true);
            appearance.setPolygonMode(polygonmode);
            CompositingMode compositingmode = new CompositingMode();
            if(flag) {
                // 65 is CompositingMode.ALPHA_ADD; in the else branch 68 is REPLACE, where the 0.5
                // alpha threshold removes transparent texels.
                compositingmode.setBlending(65);
            } else {
                compositingmode.setAlphaThreshold(0.5F);
                compositingmode.setBlending(68);
            }
            appearance.setCompositingMode(compositingmode);
            Image image = null;
            Image textureImage;
            // Image.createImage throws for a missing texture rather than returning null, so that
            // case ends in the catch below.
            if((textureImage = Image.createImage(s1)) != null)
            {
                Texture2D texture2d;
                (texture2d = new Texture2D(new Image2D(100, textureImage))).setWrapping(240, 240);
                texture2d.setBlending(228);
                texture2d.setFiltering(210, 210);
                appearance.setTexture(0, texture2d);
            }
            meshes[i].setAppearance(0, appearance);
        }
        catch(Exception exception)
        {
            System.out.println("Add OBJ Failed");
            exception.printStackTrace();
        }
        System.out.println((new StringBuffer()).append("LoadM3G Successful: ").append(s).toString());
    }

    /**
     * Takes the first root object of the loaded file as an Image2D and stores it in slot i; an
     * IOException only prints a message.
     */
    public final void loadImage2D(int i, String s)
    {
        try
        {
            images2D[i] = (Image2D)Loader.load(s)[0];
            System.out.println((new StringBuffer()).append("LoadImage2D Successful: ").append(s).toString());
            return;
        }
        catch(IOException ioexception) { }
        System.out.println((new StringBuffer()).append("LoadImage2D Failed: ").append(s).toString());
    }

    /**
     * Removes children from the front until none are left, emptying nested groups first so their
     * subtrees are released too.
     */
    public final void clearGroup(Group group)
    {
        if (group == null)
        {
            return;
        }
        while (group.getChildCount() != 0)
        {
            Node obj = group.getChild(0);
            if (obj instanceof Group)
            {
                clearGroup((Group)obj);
            }
            group.removeChild(obj);
        }

    }

    /**
     * Draws the world twice into g: first the main group over the cleared background, then only
     * the overlay group after a depth-only clear. Overlay objects therefore always appear on top
     * of the main scene.
     */
    public final void render(Graphics g)
    {
        graphics3D.bindTarget(g);
        world.setBackground(clearBackground);
        worldGroup.setRenderingEnable(true);
        overlayGroup.setRenderingEnable(false);
        graphics3D.render(world);
        // The overlay background clears the depth but not the color, so the overlay group draws on
        // top of the first pass's pixels. Both passes use the same active camera.
        world.setBackground(overlayBackground);
        worldGroup.setRenderingEnable(false);
        overlayGroup.setRenderingEnable(true);
        graphics3D.render(world);
        graphics3D.releaseTarget();
    }

    /**
     * Reads the index of a packed resource file. Each entry is 40 bytes: a 32-byte space-padded
     * name, a 4-byte offset and a 4-byte size. The file's data must start right after the table.
     */
    public final void loadResourceTable(String s)
    {
        DataInputStream datainputstream;
        byte nameBuffer[] = new byte[32];
        int i = 0;
        int j = 0;
        resourcePath = s;
        datainputstream = new DataInputStream(ownerClass.getResourceAsStream(resourcePath));
        try
        {
            // each table entry is a 32-byte name followed by offset and size
            datainputstream.skip(32L);
            // Reads the first entry's offset. Since the data begins where the table ends, dividing
            // it by 40 gives the entry count; an offset of 400 means 10 entries.
            i = datainputstream.readInt() / 40;
            datainputstream.close();
            resourceNames = new String[i];
            resourceOffsets = new int[i];
            resourceSizes = new int[i];
            // The stream is opened again to go back to the start of the table, after the first
            // pass read past the first name.
            datainputstream = new DataInputStream(ownerClass.getResourceAsStream(resourcePath));
            for (int l = 0; l < i; l++)
            {
                int j1;
                int k1 = 32;
                int i1 = 0;
                // Repeats the read until all 32 name bytes have arrived, because read may return
                // fewer bytes than asked.
                while((j1 = datainputstream.read(nameBuffer, i1, k1)) != k1)
                {
                    k1 -= j1;
                    i1 += j1;
                }
                // strip the trailing space padding
                j = 32;
                // Scans from the end while the bytes are spaces, leaving j at the first trailing
                // space. "a.png" followed by 27 spaces gives j = 5, a name with no padding keeps j
                // = 32, and an all-space name gives j = 0.
                for (int l1 = nameBuffer.length - 1; l1 >= 0; l1--)
                {
                    if (nameBuffer[l1] == 32)
                    {
                        j = l1;
                    } else
                    {
                        l1 = -1;
                    }
                }

                resourceNames[l] = new String(nameBuffer, 0, j);
                resourceOffsets[l] = datainputstream.readInt();
                resourceSizes[l] = datainputstream.readInt();
            }

            datainputstream.close();
        }
        catch(Exception exception)
        {
            try
            {
                System.out.println("Error resource file!");
                datainputstream.close();
            }
            catch(Exception exception1) { }
        }
    }

    /**
     * Finds a resource in the packed file by its base name and returns its bytes, or null if the
     * name is not in the table. It needs loadResourceTable to have run.
     */
    private byte[] readResource(String s) {
        String s1 = null;
        int i = -1;
        byte data[] = null;
        DataInputStream datainputstream = null;
        int j = 0;
        int byteCount = 0;
        int k = 0;
        // Keeps only the part after the last '/', so "/gfx/a.png" is looked up as "a.png".
        for (k = 0; k < s.length(); k++)
        {
            if (s.charAt(k) == '/')
            {
                j = k + 1;
            }
        }

        s1 = s.substring(j);
        // The loop does not stop at the first match, so with duplicate names the last entry wins.
        for (k = 0; k < resourceNames.length; k++)
        {
            if (resourceNames[k].equals(s1))
            {
                i = k;
            }
        }

        if (i < 0)
        {
            return null;
        }
        data = new byte[resourceSizes[i]];
        datainputstream = new DataInputStream(ownerClass.getResourceAsStream(resourcePath));
        byteCount = data.length;

        try
        {
            // Skips to the entry's offset from the start of the packed file.
            datainputstream.skip(resourceOffsets[i]);
            int j2 = 0;
            int l1 = 0;
            // Keeps reading until the whole entry has arrived, each time moving on by the number
            // of bytes just read.
            while((l1 = datainputstream.read(data, j2, byteCount)) != byteCount)
            {
                byteCount -= l1;
                j2+=l1;
            }
            datainputstream.close();
        }
        catch(Exception exception1)
        {
            try
            {
                datainputstream.close();
            }
            catch(Exception exception2) { }
        }

        return data;
    }


    /**
     * Sets exact values at 17 indices from 0 to 360, then fills each gap by linear interpolation
     * between its two ends.
     */
    public final void initAngleTable() {
        angleTable[0] = 100;
        angleTable[22] = 92;
        angleTable[45] = 70;
        angleTable[68] = 37;
        angleTable[90] = 0;
        angleTable[112] = -37;
        angleTable[135] = -70;
        angleTable[158] = -92;
        angleTable[180] = -100;
        angleTable[202] = -92;
        angleTable[225] = -70;
        angleTable[248] = -37;
        angleTable[270] = 0;
        angleTable[292] = 37;
        angleTable[315] = 70;
        angleTable[338] = 92;
        angleTable[360] = 100;
        fillAngles(0, 22);
        fillAngles(22, 45);
        fillAngles(45, 68);
        fillAngles(68, 90);
        fillAngles(90, 112);
        fillAngles(112, 135);
        fillAngles(135, 158);
        fillAngles(158, 180);
        fillAngles(180, 202);
        fillAngles(202, 225);
        fillAngles(225, 248);
        fillAngles(248, 270);
        fillAngles(270, 292);
        fillAngles(292, 315);
        fillAngles(315, 338);
        fillAngles(338, 360);
    }

    /**
     * Fills the indices strictly between from and to, using integer division that rounds towards
     * zero. Example for (0, 22) with ends 100 and 92: index 11 gets 100 + (-8 * 11) / 22 = 96.
     */
    private void fillAngles(int from, int to) {
        int i = 0;
        int l = angleTable[to] - angleTable[from];
        i = to - from;
        for (int j = from + 1; j < to; j++) {
            int k = angleTable[from] + (l * (j - from)) / i;
            angleTable[j] = k;
        }

    }

    /**
     * Only 0 to 359 are read; 360 and anything outside give 0, even though the table holds index
     * 360.
     */
    public final int angleAt(int index) {
        if(index < 360 && index >= 0) {
            return angleTable[index];
        }
        return 0;
    }

    /**
     * Bisection over 8 steps, so the result is within about pi/2 / 256 ≈ 0.006 radians. Inputs
     * beyond ±0.9999 return 0 or pi directly, and 0 returns pi/2.
     */
    public static float acos(float f) {
        float f2 = 3.1415927F / 2.0F;
        if(f == 0.0F)
        {
            return f2;
        }
        if(f > 0.9999F)
        {
            return 0.0F;
        }
        if(f < -0.9999F)
        {
            return 3.1415927F;
        }
        float f3;
        float f4;
        // Negative inputs are searched in [pi/2, pi] and others in [0, pi/2]; f3 is the upper
        // bound and f4 the lower one.
        if(f < 0.0F) {
            f3 = 3.1415927F;
            f4 = 3.1415927F / 2.0F;
        } else {
            f3 = 3.1415927F / 2.0F;
            f4 = 0.0F;
        }
        // bisection search for the angle
        for(int i = 0; i < 8; i++) {
            f2 = (f3 + f4) / 2.0F;
            // Cosine falls as the angle grows, so a value above cos(mid) means the angle lies
            // below mid. Example for 0.5: cos(0.785) ≈ 0.707, so the lower bound moves up to
            // 0.785; then cos(1.178) ≈ 0.383, so the upper bound moves down to 1.178, converging
            // near 1.047.
            if(f > Math.cos(f2)) {
                f3 = f2;
            } else {
                f4 = f2;
            }
        }
        return f2;
    }

    /**
     * Bisection over 8 steps like acos. Negative inputs return an angle in [pi/2, pi] whose
     * tangent equals the input, that is pi plus the usual arctangent.
     */
    public static float atan(float f) {
        float f2 = 3.1415927F / 2.0F;
        // Values with an absolute size of 100000 or more return pi/2 for either sign.
        if(Math.abs(f) >= 100000F)
        {
            return f2;
        }
        // Small positive inputs return 0 and small negative ones return pi. Exactly 0 passes both
        // checks and ends in the positive search at about 0.006.
        if(f > 0.0F && f < 0.001F)
        {
            return 0.0F;
        }
        if(f < 0.0F && f > -0.001F)
        {
            return 3.1415927F;
        }
        float f3;
        float f4;
        if(f < 0.0F) {
            f3 = 3.1415927F;
            f4 = 3.1415927F / 2.0F;
        } else {
            f3 = 3.1415927F / 2.0F;
            f4 = 0.0F;
        }
        // bisection search for the angle
        for(int i = 0; i < 8; i++) {
            f2 = (f3 + f4) / 2.0F;
            // Tangent rises across each half interval searched, so an input below tan(mid) moves
            // the upper bound down to mid.
            if(f < Math.tan(f2)) {
                f3 = f2;
            } else {
                f4 = f2;
            }
        }
        return f2;
    }

    /**
     * Returns 1, -1 or 0; NaN fails both comparisons and gives 0.
     */
    public static float sign(float x) {
        if (x > 0.0F)
          return 1;
        if (x < 0.0F) {
          return -1;
        }
        return 0;
    }

    /**
     * Integer.MIN_VALUE stays negative, because its negation overflows.
     */
    public static int abs(int x) {
        return x >=0 ?  x : -(x);
    }

    /**
     * Opens the named store, creating it if it is missing, and keeps it in recordStore; any
     * failure returns false.
     */
    public final boolean openRecordStore(String s)
    {
        try
        {
            recordStore = RecordStore.openRecordStore(s, true);
            return true;
        }
        catch(Exception exception) { }
        return false;
    }

    /**
     * Returns -1 when the store is not open or cannot be read.
     */
    public final int recordCount()
    {
        int i = -1;
        try {
            i = recordStore.getNumRecords();

        } catch (Exception e) {
        }
        return i;
    }

    /**
     * Stores the string's bytes in the platform default encoding as a new record; failures are
     * ignored.
     */
    public final void addRecord(String s)
    {
        int i = s.length();
        byte bytes[] = null;
        bytes = s.getBytes();
        try
        {
            recordStore.addRecord(bytes, 0, bytes.length);
        }
        catch(Exception exception) { }
    }

    /**
     * Reads the record with the ID just below getNextRecordID, which is the most recently added
     * one unless it was deleted. Any failure returns an empty string.
     */
    public final String readLastRecord()
    {
        String s = "";
        byte record[] = null;
        try
        {
            record = recordStore.getRecord(recordStore.getNextRecordID() - 1);
            for(int i = 0; i < record.length; i++)
            {
                // Each byte becomes one char from 0 to 255, so only text that took one byte per
                // character in addRecord reads back unchanged.
                s = (new StringBuffer()).append(s).append((char)(record[i] & 0xFF)).toString();
            }

        }
        catch(Exception exception) { }
        return s;
    }

    /**
     * Stops a slot only while it is playing; state 400 is Player.STARTED. The player is kept for
     * reuse, and if it was the current one, currentPlayer falls back to 0.
     */
    private void stopPlayer(int i) {
        if(players[i] != null) {
            if(currentPlayer == i) {
                currentPlayer = 0;
            }
            try {
                if(players[i].getState() == 400) {
                    players[i].stop();
                    players[i].realize();
                    // Rewound, so that the next start plays the sound from its beginning.
                    players[i].setMediaTime(0);
                }
            }
            catch(MediaException ex) {

            }
        }
    }

    public final void stopSound(int i)
    {
        stopPlayer(i);
    }

    /**
     * Stops the current sound first, so only one slot plays at a time through this path. It then
     * sets the volume level k when the slot has a volume control and the loop count j, and starts
     * the player. A failure, such as a loop count of 0, clears currentPlayer and returns false.
     */
    private boolean startPlayer(int i, int j, int k)
    {
        if(players[i] == null) {
            return false;
        }
        stopSound(currentPlayer);

        try
        {

            if(volumeControls[i] != null) {
                volumeControls[i].setLevel(k);
            }

            players[i].setLoopCount(j);
            players[i].start();
            currentPlayer = i;
            return true;
        }
        catch(Exception exception)
        {
            currentPlayer = 0;
        }
        return false;
    }

    public final void playSound(int i, int j, int k)
    {
        startPlayer(i, j, k);
    }

    /**
     * Loads slot i from a resource path, always lowercased. It picks audio/amr or audio/midi from
     * the file header and then creates, realizes and prefetches the player. Any failure prints
     * "NoSound" and leaves soundAvailable as it was.
     */
    private void loadSound(int i, String s)
    {
        String s1 = "audio/midi";
        try {
            InputStream inputstream;
            // bytes 3 to 5 spelling "AMR" mark an AMR file
            (inputstream = ownerClass.getResourceAsStream(s.toLowerCase())).read();
            inputstream.read();
            if(inputstream.read() == 65 && inputstream.read() == 77 && inputstream.read() == 82) {
                s1 = "audio/amr";
            }
            inputstream.close();

            // A second stream is opened for the player, because the header check has already
            // consumed the first bytes of the first one.
            streams[i] = ownerClass.getResourceAsStream(s.toLowerCase());
            try
            {
                players[i] = Manager.createPlayer(streams[i], s1);
                players[i].realize();
            }
            catch(Exception exception1)
            {
                // releaseSound only closes the stream of a slot that has a player.
                if(players[i] == null)
                    streams[i].close();
            }
            // Cleared before the lookup, so a player without a volume control leaves null and
            // startPlayer skips the level.
            volumeControls[i] = null;
            try
            {
                volumeControls[i] = (VolumeControl)players[i].getControl("VolumeControl");
            }
            catch(Exception exception2)
            {
            }

            // When no player was created, this line throws and the outer catch reports the sound
            // as missing.
            players[i].prefetch();
            soundAvailable = true;
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("NoSound ").append(s).append(" ").append(exception.toString()).toString());
        }
    }

    /**
     * Frees whatever slot i held and then loads the new sound into it.
     */
    public final void reloadSound(int i, String s)
    {
        releaseSound(i);
        loadSound(i, s);
    }

    /**
     * Stops, deallocates and closes the player before closing its stream. Slots without a player
     * are skipped, and any exception part way stops the remaining steps silently.
     */
    public final void releaseSound(int i)
    {
        if(players[i] != null)
        {
            try
            {
                stopSound(i);
                players[i].deallocate();
                players[i].close();
                players[i] = null;
                streams[i].close();
                streams[i] = null;
                System.gc();
            }
            catch(Exception exception) { }
        }
    }

}
