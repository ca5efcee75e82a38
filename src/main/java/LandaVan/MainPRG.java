/*
 * A 3D rolling-ball game on MIDP and M3G: the constructor starts a thread whose run calls runApp,
 * which loads the saved record, shows the logo and intro, then loops in the title menu until Exit.
 * Menus are drawn as text into a 128×128 image that becomes the texture of a rotating signpost
 * cylinder, and a choice takes effect 1500 ms after confirmation while the signpost animates.
 * Playing goes through playLevel, which calls playFrames once per level; each call builds the
 * floor meshes from a tile map, flies the camera around it, then steps timer, fall, stop check,
 * HUD, physics, camera and tile visibility every frame. Nearly all game state lives in static
 * fields, and view.meshes slots have fixed roles: 1 shadow, 2 ball, 5 start, 6 goal, 9 signpost,
 * 10–19 acorns, 20 up to levelNodeEnd floor tiles. Leaving a level from the pause menu is done by
 * throwing MapLoadException, which playLevel catches.
 */
package LandaVan;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Fog;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import unnamed.iMidlet;

/**
 * The game thread is created in a field initializer and started from the constructor, so run may
 * begin before the platform calls startApp.
 */
public abstract class MainPRG extends MIDlet implements Runnable {
    // Player state flags
    private static final int FINISHED_FLAG = 0x80;
    /**
     * playerState is always assigned one flag at a time, never or-ed, so setting one flag clears
     * the others; tests use masks only.
     */
    private static final int FALLING_FLAG = 0x100;
    private static final int TURN_LEFT_FLAG = 0x400;
    private static final int TURN_RIGHT_FLAG = 0x800;
    // Size of one map tile in world units
    private static final float TILE_WIDTH = 70.0F;

    /**
     * Turn rate in radians per second, set by resetBall: π/4 for stage 3, π/3 for the others.
     */
    static float turnSpeed;
    public GameCanvas view;
    static boolean bonusUnlocked;
    /**
     * Milliseconds drawMessage spends opening the message box from its centre; keys cannot end a
     * message before this has passed.
     */
    int messageDuration;
    int messageX;
    int messageY;
    /**
     * Age in milliseconds of the current message, which drives the open animation and the
     * small-screen blink.
     */
    int messageElapsed;
    String messageText;
    /**
     * Signpost rotation in degrees, eased towards menuCursor × 45 so that each of the eight menu
     * rows faces the camera in turn.
     */
    float displayHeading;
    /**
     * Holds the acorn appearance only while placeItems runs; every acorn mesh spawned then shares
     * it.
     */
    Appearance acornAppearance;
    /**
     * When true the plain floor tiles (ids 1–4) are merged into one mesh in slot 20; loadSaveData
     * always sets it to true.
     */
    static boolean simpleLevel;
    Graphics offscreenGraphics;
    Image menuImage;
    Image2D menuSprite;
    /**
     * RGBA copy of the menu image: 128 × 128 pixels × 4 bytes = 65536.
     */
    byte[] menuPixelBytes;
    int[] menuPixels;
    /**
     * Time of the previous physics frame; updatePhysics uses the gap to ease the tilt.
     */
    static long lastFrameTime;
    /**
     * Time the ball entered its current tile; a disappearing tile fades out over the second after
     * this.
     */
    long lastTrapTime;
    /**
     * Top speed in units per second for the stage: 70, or 120 on stage 4.
     */
    static float ballMaxSpeed;
    static boolean hintsOn;
    /**
     * Time of the previous camera placement, for the 200 ms ease in placeCamera.
     */
    static long lastCameraTime;
    static float prevCameraX;
    static float prevCameraY;
    static float prevCameraZ;
    /**
     * Time of the previous ball step, giving the dt of updateBallPhysics.
     */
    long lastPhysicsTime;
    long messageStart;
    static boolean soundOn = true;
    static int totalCollectibles;
    static int collectedCount;
    /**
     * Save slot (0–2) chosen in runLevelSelect; saveRecord writes progress into it.
     */
    static byte savedSlot;
    boolean showTiming;
    /**
     * Camera position on the floor plane, used by showVisibleTiles as the apex of the view
     * triangle.
     */
    static float cameraX;
    static float cameraZ;
    /**
     * Tilt angles in radians; a positive pitch accelerates the ball forwards, a roll only tilts
     * the camera.
     */
    static float tiltPitch;
    static float tiltRoll;
    /**
     * Direction of travel in radians in the x-z plane: x grows with its cosine and z with its
     * sine.
     */
    static float heading;
    static VertexArray ballUv;
    /**
     * Bit set of the *_FLAG constants, or 0 when the ball rolls freely.
     */
    static int playerState;
    /**
     * Distance rolled, which selects the ball's animation frame; updateCamera also sets it from
     * the signpost angle.
     */
    static float rollDistance;
    /**
     * Reset to timeLimit; checkStopped ends the run when it is zero or below.
     */
    static int remainingTime;
    /**
     * Vertical offset of the ball and its shadow; 0 on the floor and negative while falling.
     */
    static float jumpHeight;
    static float fallVelocity;
    /**
     * Texture coordinate array that updateShadowQuad rewrites every frame while slot 7 holds a
     * mesh.
     */
    static VertexArray shadowUv;
    static int timeLimit;
    /**
     * Ball position at the end of the previous frame; updateBallPhysics moves from here, and
     * updateTileState compares it with the new position to spot a tile change.
     */
    static float prevBallX;
    static float prevBallZ;
    /**
     * Tile indices of the last plain floor tile (ids 1–4) the ball entered; handleFall puts the
     * ball back on its centre.
     */
    static int safeTileX;
    static int safeTileZ;
    static float ballX;
    static float ballZ;
    static VertexArray sideShadowUv;
    /**
     * A turn is computed from the heading and time at the moment the key went down, so the angle
     * depends on elapsed time, not on the number of frames.
     */
    static float turnStartHeading;
    static long turnStartTime;
    /**
     * Time the run stopped; playFrames waits 2000 ms after it before asking about a retry.
     */
    static long stopStartTime;
    static long fallStartTime;
    /**
     * Signed speed in units per second along heading; negative means rolling backwards, limited to
     * −maxSpeed/5.
     */
    static float speed;
    /**
     * Current cap on speed: ballMaxSpeed, or a quarter of it after a slow tile.
     */
    static float maxSpeed;
    static int retries;
    /**
     * Current level, 1 to 20; map file names and the parTimes and goalScores tables are indexed
     * from it.
     */
    static int levelNumber;
    /**
     * One flag per stage, stored as digits 3–6 of saveData.
     */
    static boolean[] medalsEarned;
    private Display display;
    private long frameStart;
    static SpriteState[] sprites;
    /**
     * Five flags cleared at each level start and on retry.
     */
    static boolean[] collectedFlags;
    /**
     * Written by renderHud and printed on screen whenever it is not zero.
     */
    public volatile float fps;
    /**
     * Distance that reaches every tile from any camera point: the grid diagonal times 70 divided
     * by cos 30°.
     */
    static float levelRadius;
    /**
     * Difficulty stage 1–4: it scales the time bonus, and stage 3 turns slower while stage 4 rolls
     * faster.
     */
    static int stageIndex;
    /**
     * Source of all menu and message text, looked up by line number.
     */
    static LanguageStrings texts;
    /**
     * Seconds shown on the clock: counting down in normal play, counting up in endless mode, and
     * kept as the level score.
     */
    static int secondsLeft;
    /**
     * Seconds of time bonus for each level, indexed by levelNumber; it has 21 entries so that
     * level 20 is a valid index.
     */
    static final byte[] parTimes;
    /**
     * The countdown is timerBase − (now − timerStamp)/1000, so moving timerStamp by 1000 ms shifts
     * the clock by one second.
     */
    static long timerBase;
    static long timerStamp;
    /**
     * Target time per level for endless mode, indexed by levelNumber − 1; drawLevelBox gives medal
     * 0 at or under it, 1 within 5 seconds over, 2 beyond.
     */
    static final byte[] goalScores;
    /**
     * Set only while setProgress draws; −1 otherwise.
     */
    static int progressPercent;
    TileMap level;
    /**
     * Half-size of the texture window updateShadowQuad rotates around the ball's map position.
     */
    static float steerLength;
    Group floorGroup;
    /**
     * Maps a tile [x][z] to its own mesh slot, or −1 when the tile has none (empty, or merged into
     * slot 20).
     */
    static int[][] tileNodeIndex;
    /**
     * One past the last floor tile slot filled by buildLevel.
     */
    static int levelNodeEnd;
    /**
     * Up to eight menu labels, one per 16-pixel row of the signpost texture.
     */
    String[] menuItems;
    int menuCursor;
    int menuCount;
    /**
     * −1 while no choice is pending; otherwise the time of confirmation, and the menu acts 1500 ms
     * later.
     */
    static long selectStartTime;
    /**
     * Texture coordinates of the signpost cylinder, two per vertex.
     */
    static short[] signpostStrip;
    static VertexArray signpostUv;
    static int levelCollectibles;
    /**
     * Each entry is {x, y, width, height} in the numbers image; drawNumber advances by the width,
     * so digits are spaced by their own size.
     */
    static final short[][] digitSprites;
    /**
     * Tilt values of the previous frame, the starting point of the next eased step.
     */
    static float prevPitch;
    static float prevRoll;
    static int menuScroll;
    /**
     * Digits, one per byte: 0 volume, 1 simple level, 2 hints, 3–6 stage medals, 7 control layout,
     * 8–31 three 8-byte slots (two level digits, stage, three score digits, two spare), 32–71
     * twenty best times of two digits each.
     */
    static byte[] saveData;
    /**
     * Lines for drawSummary; the first is the title.
     */
    static String[] summaryLines;
    static int summaryCount;
    /**
     * Volume 0–5, where 0 also turns sound off; playCue scales it to 0–100.
     */
    static int volumeLevel = 5;
    public Thread gameThread = new Thread(this);
    /**
     * Count of tile meshes enabled by the latest showVisibleTiles call.
     */
    static int visibleNodes;
    /**
     * Time-trial mode on one chosen level: the clock counts up, no acorns are placed, and lower
     * times are better.
     */
    static boolean endlessMode;

    static {
        bonusUnlocked = false;
        hintsOn = false;
        simpleLevel = true;
        endlessMode = false;
        summaryLines = new String[8];
        summaryCount = 0;
        selectStartTime = -1L;
        menuScroll = 0;
        // 21 entries, read as parTimes[levelNumber], which reaches index 20 on the last level.
        parTimes = new byte[]{40, 50, 45, 55, 45, 60, 50, 45, 60, 75, 55, 50, 60, 60, 65, 65, 90, 50, 60, 70, 70};
        // 20 entries, read as goalScores[levelNumber − 1].
        goalScores = new byte[]{48, 40, 46, 41, 57, 46, 43, 59, 68, 54, 49, 58, 56, 60, 60, 86, 50, 57, 67, 66};
        // Source rectangles of the digits in the numbers image
        digitSprites = new short[][]{{0, 0, 15, 20}, {15, 0, 9, 20}, {24, 0, 14, 20}, {38, 0, 12, 20}, {50, 0, 12, 20},
                {62, 0, 12, 20}, {74, 0, 13, 20}, {87, 0, 15, 20}, {102, 0, 15, 20}, {117, 0, 13, 20}};
        short[][] frameRects = {{0, 0, 172, 313}, {180, 0, 141, 313}, {328, 0, 153, 313}, {492, 0, 203, 313},
                {703, 0, 164, 313}, {0, 313, 156, 313}, {164, 313, 219, 313}, {391, 313, 145, 313},
                {594, 313, 172, 313}};
        short[][] smallFrameRects = {{0, 0, 23, 16}, {23, 0, 24, 16}, {47, 0, 24, 16}};
        short[] frameOffsets = {0, 5, 11, 14, 20, 26};
        collectedFlags = new boolean[5];
        ballMaxSpeed = 70.0F;
        maxSpeed = ballMaxSpeed;
        progressPercent = -1;
        // One flag per stage, matching the four entries of the stage menu.
        medalsEarned = new boolean[4];
        // Fixed pool of 50 sprite slots; a slot whose kind is 0 is free. initGame fills the pool
        // before any level runs.
        sprites = new SpriteState[50];
    }

    /**
     * Creates the canvas, display and texts before starting the game thread, since runApp uses all
     * three.
     */
    public MainPRG() {
        menuItems = new String[8];
        menuCursor = 0;
        menuCount = 0;
        showTiming = false;
        fps = 0.0F;
        frameStart = 0L;
        messageText = "";
        messageDuration = 300;
        menuImage = null;
        offscreenGraphics = null;
        menuSprite = null;
        menuPixels = null;
        menuPixelBytes = null;
        System.out.println("abc");
        if (view == null) {
            view = new GameCanvas(this);
            display = Display.getDisplay(this);
            texts = new LanguageStrings(view);
            gameThread.start();
        }
    }

    /**
     * Auto-scrolling credits with the MIDlet version appended to their eighth line.
     */
    final void showAbout() throws MapLoadException {
        showCredits("/game_about.txt", false, true);
    }

    /**
     * Plays levels until playFrames returns false, or until the pause menu's exit throws
     * MapLoadException. It then frees the level and rebuilds the main menu scene.
     */
    private final void playLevel() throws MapLoadException {
        // Stop the menu music
        view.stopPlayer(1);
        // The world is cleared and set up again before the ball is rebuilt, so no menu node
        // survives into the level.
        view.unloadWorld();
        view.initScene();
        // Free the menu resources
        unloadAll();
        // The ball goes in first so that slots 1 and 2 are filled before the level loads.
        buildBall();
        loadSounds();
        // Reset the counters and the time limit
        retries = 0;
        timeLimit = 40;
        remainingTime = timeLimit;
        view.suppressMenu = false;
        resetBall(view.getElapsedTime());
        try {
            // The body is empty on purpose: each call plays a whole level, and true means go on
            // with the next one (or the same one after a retry).
            while (playFrames()) {
            }
        } catch (MapLoadException ex) {
        }
        // Shutdown
        unloadLevel();
        // The screen is set back to menu mode and menu keys are suppressed again before the scene
        // is torn down.
        view.initScreen(false, this);
        view.suppressMenu = true;
        unloadLevel();
        // Stores the medals and settings gained during the run before the menu scene is rebuilt.
        writeSaveData();
        view.unloadWorld();
        view.initScene();
        buildMenuScene();
    }

    /**
     * Loads the level given by levelNumber and runs it to its end. Returns true to play again
     * (next level after a success, same level after an accepted retry) and false to go back to the
     * menu.
     */
    private final boolean playFrames() throws MapLoadException {
        long now = view.getElapsedTime();
        // Init the actors
        for (int i = 0; i < 50; i++) {
            // Every pool slot is reset before the level spawns its markers and acorns into it.
            sprites[i].reset(now);
        }
        for (int i = 0; i < collectedFlags.length; i++) {
            collectedFlags[i] = false;
        }
        // The previous level's nodes go first, since loadLevelMap hands out mesh slots from 20
        // again.
        clearLevelNodes();
        loadLevelMap();
        // Read the clock
        timerBase = secondsLeft;
        timerStamp = view.getElapsedTime();
        view.repaintRegion(0, 0, view.width, view.height);
        lastFrameTime = now = view.getElapsedTime();
        // Set up the ball
        view.suppressMenu = false;
        view.clearStates();
        resetBall(now);
        // Endless mode counts up from zero, so whatever was carried over is dropped.
        if (endlessMode) {
            secondsLeft = 0;
        }
        flyInCamera();
        playCue(2, 1);
        now = view.getElapsedTime();
        // The bonus shrinks 13 % per stage above the first: parTimes[1] = 50 gives 50 on stage 1,
        // 50 × 0.74 = 37 on stage 3 and 50 × 0.61 = 30 on stage 4.
        int bonus = (int) (parTimes[levelNumber] * (1.0F - (stageIndex - 1.0F) * 0.13F));
        if (!endlessMode) {
            showHint("+" + bonus + " " + texts.getLine(50), now);
        }
        // Time left from the previous level carries over and the bonus is added; a new game starts
        // from parTimes[0] = 40. Endless mode ignores timerBase.
        timerBase = secondsLeft + bonus;
        timerStamp = now;
        // Main loop
        lastCameraTime = now;
        boolean blocked;
        do {
            // Read the clock
            now = view.getElapsedTime();
            // Update the clock
            updateTimer(now);
            // Check for a fall
            handleFall();
            // Check whether the run is over
            checkStopped();
            // The scene is drawn with the HUD and shown before physics runs, so each frame shows
            // the state computed in the frame before.
            renderHud(0, now);
            renderFrame();
            Thread.yield();
            // Update the physics of the ball
            updatePhysics(now);
            // Update the camera
            placeCamera(now, false);
            // Update the scene
            renderScene(now, true);
            // Action 8 leaves the level at once and returns to the menu.
            if (isActionPressed(8, true)) {
                return false;
            }
            // Check the time limit
            if ((playerState & FINISHED_FLAG) != 0 && now - stopStartTime > 2000L) {
                view.suppressMenu = true;
                return handleOutOfTime(now);
            }
            blocked = isBlocked();
        } while (!isAtExit() && !blocked);
        System.out.println("PORCA MIGNOTTA " + isAtExit() + " " + blocked);
        view.suppressMenu = true;
        // Success!
        if (levelNumber == 20 && !endlessMode) {
            showLevelComplete();
            return false;
        }
        // Endless mode plays a single level and then records the best time.
        if (endlessMode) {
            saveHighScore();
            return false;
        }
        // levelNumber is raised first, so a saved slot resumes at the next level.
        levelNumber++;
        saveRecord();
        // With bonusUnlocked set, play stops after every cleared level with a message.
        if (bonusUnlocked) {
            showMessageWait(texts.getLine(58), 3000, false);
            return false;
        }
        System.out.println("last_time_printed=" + secondsLeft);
        // true makes playLevel call playFrames again for the new levelNumber, keeping secondsLeft
        // as carried time.
        return true;
    }

    final String soundLabel(boolean on) {
        if (on) {
            return texts.getLine(9);
        }
        return texts.getLine(10);
    }

    /**
     * Counts cells of the top map layer holding an id of 18 or more. loadLevelMap calls it before
     * placeItems, which zeroes item cells of layer 1 after spawning.
     */
    private final int countCollectibles() {
        int count = 0;
        for (int x = 0; x < level.cols; x++) {
            for (int z = 0; z < level.rows; z++) {
                if (level.tiles[level.getLayers() - 1][x][z] >= 18) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Adds the push vector (pushX, pushZ) to the ball's velocity vector and derives the new speed
     * and heading from the sum. Example: heading 0, speed 30 and push (0, 70) give velocity (30,
     * 70), so speed becomes √(900 + 4900) ≈ 76.2; the heading comes from the x part over the speed
     * with the sign of z. The result may exceed maxSpeed, and updateBallPhysics only lowers it
     * again through friction or braking.
     */
    private final void bounceOffWall(float pushX, float pushZ, float angle) {
        float diff;
        // Pushing against the direction of travel stops the ball
        if ((diff = Math.abs(heading - angle)) > 3.1415927F * 0.7F && diff < 3.1415927F * 1.3F) {
            speed = 0.0F;
            return;
        }
        float velX = speed * (float) Math.cos(heading);
        float velZ = speed * (float) Math.sin(heading);
        float newX = pushX + velX;
        float newZ = pushZ + velZ;
        speed = (float) Math.sqrt(newX * newX + newZ * newZ);
        float newHeading;
        if ((newHeading = view.arcCos(newX / speed) * view.sign(newZ)) < 0.0F) {
            // Negative headings are moved into 0 to 2π.
            newHeading += 3.1415927F * 2.0F;
        }
        heading = newHeading;
    }

    /**
     * Ends the run once: when remainingTime is used up, when the countdown reaches 0 in normal
     * play, or when the count-up reaches 99 in endless mode.
     */
    private final void checkStopped() {
        long now = view.getElapsedTime();
        if ((playerState & FINISHED_FLAG) != 0) {
            return;
        }
        // The clock cases also zero the speed, so the ball halts at once.
        if (remainingTime <= 0 || secondsLeft == 0 && !endlessMode || secondsLeft >= 99 && endlessMode) {
            if (!endlessMode) {
                if (secondsLeft == 0) {
                    speed = 0.0F;
                }
            } else if (secondsLeft >= 99) {
                speed = 0.0F;
            }
            // Assigning the flag alone also clears any falling or turning bit.
            playerState = FINISHED_FLAG;
            fallVelocity = 0.0F;
            stopStartTime = now;
        }
    }

    /**
     * Called every frame: starts a fall when no ground is under the ball, and after two seconds of
     * falling returns the ball to the last safe tile with a time penalty. Does nothing once the
     * run is finished.
     */
    private final void handleFall() {
        long now = view.getElapsedTime();
        if ((playerState & FINISHED_FLAG) != 0) {
            return;
        }
        if ((playerState & FALLING_FLAG) != 0) {
            // After two seconds of falling, put the ball back on the last safe tile
            if (now - fallStartTime > 2000L) {
                // The centre of the tile: safeTileX 3 gives (3 + 0.5) × 70 = 245.
                ballX = (safeTileX + 0.5F) * TILE_WIDTH;
                ballZ = (safeTileZ + 0.5F) * TILE_WIDTH;
                // prevBall is set too, so the next physics step moves from here and not from the
                // fall position.
                prevBallX = ballX;
                prevBallZ = ballZ;
                speed = 0.0F;
                fallVelocity = 0.0F;
                jumpHeight = 0.0F;
                view.clearStates();
                // Clear the falling flag
                playerState = 0;
                // Restore the vanished tiles
                restoreTiles();
                // Time penalty for falling
                int timeDecr = 5;
                showHint("-" + timeDecr + " " + texts.getLine(50), now);
                // Moving timerStamp back costs five seconds in both modes: the countdown drops by
                // 5, and the endless count-up grows by 5.
                timerStamp -= (long) timeDecr * 1000;
            }
            return;
        }
        // Nine points up to 7.5 units around the ball are tested; the fall starts only when none
        // is on solid ground.
        if (!nearSafeTile(ballX, ballZ, 7.5F)) {
            playerState = FALLING_FLAG;
            fallVelocity = 0.0F;
            fallStartTime = now;
            // Fall sound
            playCue(6, 1);
        }
    }

    /**
     * Tests every active pool slot against the ball and stops at the first one touched, so at most
     * one sprite is handled per frame.
     */
    private final boolean checkCollectibles(long now) {
        float minX = 0.0F;
        float minZ = 0.0F;
        float maxX = 0.0F;
        float maxZ = 0.0F;
        boolean firstTime = true;
        // Check each sprite to see if the ball has touched it
        for (int i = 0; i < 50; i++) {
            SpriteState sprite;
            if ((sprite = sprites[i]).kind == 0) {
                continue;
            }
            // The ball box is computed once, and only if at least one active slot exists.
            if (firstTime) {
                // Bounding box of the ball's movement since the last frame
                if (prevBallX < ballX) {
                    minX = prevBallX;
                    maxX = ballX;
                } else {
                    maxX = prevBallX;
                    minX = ballX;
                }
                if (prevBallZ < ballZ) {
                    minZ = prevBallZ;
                    maxZ = ballZ;
                } else {
                    maxZ = prevBallZ;
                    minZ = ballZ;
                }
                firstTime = false;
            }
            if (collectIfTouched(sprite, i, minX, minZ, maxX, maxZ, now)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The swept box is grown by 0.7 of the sprite's stored extents plus a 5-unit margin, then the
     * sprite's x, z point is tested against it. Nothing counts while the ball is falling or
     * finished. Returns true for any touched active sprite, but only one with bit 8 of kind set
     * is consumed.
     */
    private final boolean collectIfTouched(SpriteState sprite, int i, float minX, float minZ, float maxX, float maxZ,
            long now) {
        float scale = 0.7F;
        // Each edge moves outwards by 0.7 of one of the sprite's extents plus 5 units.
        float left = minX - sprite.posY * scale - 5.0F;
        float right = maxX - sprite.posX * scale + 5.0F;
        float top = minZ - sprite.sizeY * scale - 5.0F;
        float bottom = maxZ - sprite.sizeX * scale + 5.0F;
        if (sprite.x < right && sprite.x > left && sprite.z < bottom && sprite.z > top
                && (playerState & (FALLING_FLAG | FINISHED_FLAG)) == 0) {
            // Only acorns (kind 8) have this bit; start (2) and goal (4) markers are touched but
            // stay.
            if ((sprite.kind & 8) != 0) {
                // kind 0 frees the pool slot, and clearing the mesh entry lets spawnMarker reuse
                // it.
                sprite.kind = 0;
                floorGroup.removeChild(view.meshes[sprite.node]);
                view.meshes[sprite.node] = null;
                // collectedCount feeds the HUD acorn counter.
                collectedCount++;
                // Time added for every acorn collected
                int timeIncr = 10;
                showHint("+" + timeIncr + " " + texts.getLine(50), now);
                // Moving timerStamp forward adds ten seconds to the countdown.
                timerStamp += (long) timeIncr * 1000;
                playCue(7, 1);
            }
            return true;
        }
        return false;
    }

    /**
     * Handles the pause toggle and the pause menu keys; returns whether the game is still paused,
     * which renderAndPoll uses to keep looping.
     */
    private final boolean handleMenuKeys() throws MapLoadException {
        // Key 42 ('*') always toggles the pause; the soft keys do so only while view.suppressMenu
        // is false.
        if (view.isKeyDown(42) || !view.suppressMenu && (isCancelPressed() || isConfirmPressed())) {
            view.setKeyState(42, false);
            if (view.paused) {
                view.resume();
            } else {
                view.pause();
            }
        }
        if (view.paused && !view.suppressMenu) {
            // The numeric keys read here are '1' for help, '2' for sound and '#' for exit.
            if (view.isKeyDown(49)) {
                // Help, the pause time is not counted
                view.setKeyState(49, false);
                // The pause is lifted while help runs so that its own frames draw and take keys,
                // then the time spent is added to view.pausedTime.
                view.paused = false;
                view.suppressMenu = true;
                view.pauseStart = view.getElapsedTime();
                showHelp();
                view.pausedTime += view.getElapsedTime() - view.pauseStart;
                view.suppressMenu = false;
                view.fillRect(0, 0, view.width, view.height, 0, 0, 0);
                view.resume();
            }
            // Sound can only be toggled when GameCanvas.soundLoaded is set.
            if (view.isKeyDown(50) && GameCanvas.soundLoaded) {
                // Sound on/off
                view.setKeyState(50, false);
                soundOn = !soundOn;
                renderFrame();
            }
            if (view.isKeyDown(35)) {
                // Exit
                view.setKeyState(35, false);
                view.resume();
                // playLevel catches this exception to end play; anywhere else it reaches run,
                // which destroys the MIDlet.
                throw new MapLoadException();
            }
        }
        // True keeps renderAndPoll waiting in its pause loop.
        return view.paused;
    }

    /**
     * Builds a single four-vertex strip. Upright quads lie in the x-y plane at depth z; flat ones
     * lie at height z with y and height measured along the world z axis. Coordinates are cut to
     * whole units by the short casts. Example: the ball uses x −5, y 10, width 10, height −10,
     * giving corners from (−5, 10) to (5, 0) at z 1.
     */
    private final Mesh buildQuadMesh(float x, float y, float z, float width, float height, boolean upright,
            VertexArray texCoords) {
        short[] verts;
        if (upright) {
            verts = new short[]{(short) x, (short) y, (short) z,
                    (short) x, (short) (y + height), (short) z,
                    (short) (x + width), (short) y, (short) z,
                    (short) (x + width), (short) (y + height), (short) z};
        } else {
            verts = new short[]{(short) x, (short) z, (short) y,
                    (short) x, (short) z, (short) (y + height),
                    (short) (x + width), (short) z, (short) y,
                    (short) (x + width), (short) z, (short) (y + height)};
        }
        VertexArray vertArray = new VertexArray(verts.length / 3, 3, 2);
        vertArray.set(0, verts.length / 3, verts);
        // GameCanvas.transformTable is a shared scratch array: it is filled with full-texture
        // coordinates here and then copied into the vertex array.
        putQuad((short) 0, (short) 0, (short) 1000, (short) 1000, GameCanvas.transformTable, 0);
        if (texCoords == null) {
            // Callers may pass their own array so that they can rewrite the coordinates later, as
            // ballUv is rewritten each frame.
            texCoords = new VertexArray(GameCanvas.transformTable.length / 2, 2, 2);
        }
        texCoords.set(0, GameCanvas.transformTable.length / 2, GameCanvas.transformTable);
        int[] indices = {0, 1, 2, 3};
        int[] stripLengths = {4};
        TriangleStripArray stripArray = new TriangleStripArray(indices, stripLengths);
        VertexBuffer vertBuffer = new VertexBuffer();
        vertBuffer.setPositions(vertArray, 1.0F, null);
        // The 0.001 scale and 0.0005 bias map the 0–1000 integers onto 0–1 texture space, offset
        // by half a step.
        vertBuffer.setTexCoords(0, texCoords, 0.001F, new float[]{0.0005F, 0.0005F});
        return new Mesh(vertBuffer, stripArray, null);
    }

    /**
     * Creates floorGroup under view.backLayer and fills mesh slots from 20 on with the floor,
     * recording each tile's slot in tileNodeIndex. Requires level to be loaded; leaves
     * levelNodeEnd one past the last slot used.
     */
    private final void buildLevel() throws MapLoadException {
        // Textures are chosen per world: level 5 is world (4 % 3) + 1 = 2, so files end in
        // "_2.png".
        String fileSuffix = "_" + worldOfLevel(levelNumber) + ".png";
        String filePrefix = "/mesh/floor_";
        Appearance standardAppearance = loadAppearance(filePrefix + "standard" + fileSuffix, CompositingMode.REPLACE, -1);
        Appearance speedupAppearance = loadAppearance(filePrefix + "speedup" + fileSuffix, CompositingMode.REPLACE, -1);
        Appearance slowAppearance = loadAppearance(filePrefix + "slow" + fileSuffix, CompositingMode.REPLACE, -1);
        Appearance disappearAppearance = loadAppearance(filePrefix + "disappear" + fileSuffix, CompositingMode.ALPHA, -1);
        floorGroup = null;
        floorGroup = new Group();
        floorGroup.setRenderingEnable(true);
        view.backLayer.addChild(floorGroup);
        tileNodeIndex = new int[level.cols][level.rows];
        // Slots below 20 hold the fixed meshes (shadow, ball, markers, signpost, acorns).
        int nodeIndex = 20;
        // Radius needed to cover the grid at the maximum view angle
        levelRadius = (float) (Math.sqrt((float) (level.cols * level.cols + level.rows * level.rows)) * 70.0
                / Math.cos(0.5235988F));
        // The merged mesh has no entry in tileNodeIndex, so showVisibleTiles enables slot 20 by
        // name.
        if (simpleLevel) {
            // One mesh holds all the plain floor tiles
            view.meshes[20] = buildFloorMesh();
            Mesh mesh = view.meshes[20];
            mesh.setAppearance(0, standardAppearance);
            floorGroup.addChild(mesh);
            nodeIndex++;
        }
        for (short tileX = 0; tileX < level.cols; tileX++) {
            for (short tileZ = 0; tileZ < level.rows; tileZ++) {
                tileNodeIndex[tileX][tileZ] = -1;
                short tile = (short) level.tiles[0][tileX][tileZ];
                // Special tiles always get their own node, since their alpha may change
                if (!simpleLevel && isSafeTile(tile) || tile >= 5) {
                    tileNodeIndex[tileX][tileZ] = nodeIndex;
                    view.meshes[nodeIndex] = buildTileMesh(tileX, tileZ, tile);
                    Mesh mesh = view.meshes[nodeIndex];
                    // Ids 5–8 share the speed-up texture; buildTileMesh turns it to point along
                    // each tile's push direction.
                    if (tile >= 5 && tile <= 8) {
                        mesh.setAppearance(0, speedupAppearance);
                    } else if (tile == 9) {
                        mesh.setAppearance(0, slowAppearance);
                    } else if (tile == 10) {
                        mesh.setAppearance(0, disappearAppearance);
                    } else if (!simpleLevel) {
                        mesh.setAppearance(0, standardAppearance);
                    }
                    floorGroup.addChild(mesh);
                    nodeIndex++;
                } else {
                    tileNodeIndex[tileX][tileZ] = -1;
                }
            }
            // Display the progress
            setProgress(30 + tileX * 50 / level.cols);
        }
        levelNodeEnd = nodeIndex;
        // The start and goal models loaded by loadSounds are attached to the floor group on every
        // build.
        floorGroup.addChild(view.meshes[5]);
        floorGroup.addChild(view.meshes[6]);
    }

    /**
     * Builds one tile as a top quad plus, when not in simple mode, a 23-unit-deep side quad on
     * each edge whose neighbour is empty (0), disappearing (10) or beyond the map. The side checks
     * run twice in the same order, once to size the arrays and once to fill them, and both must
     * stay in step. Each quad takes 4 indices, 8 texture values and 12 vertex values.
     */
    private final Mesh buildTileMesh(short tileX, short tileZ, int tileType) {
        // The top face, plus one face for each open side
        int quadCount = 1;
        if (!simpleLevel) {
            byte neighbour = tileX == 0 ? 0 : level.tiles[0][tileX - 1][tileZ];
            if (neighbour == 0 || neighbour == 10) {
                quadCount++;
            }
            neighbour = tileX == level.cols - 1 ? 0 : level.tiles[0][tileX + 1][tileZ];
            if (neighbour == 0 || neighbour == 10) {
                quadCount++;
            }
            neighbour = tileZ == 0 ? 0 : level.tiles[0][tileX][tileZ - 1];
            if (neighbour == 0 || neighbour == 10) {
                quadCount++;
            }
            neighbour = tileZ == level.rows - 1 ? 0 : level.tiles[0][tileX][tileZ + 1];
            if (neighbour == 0 || neighbour == 10) {
                quadCount++;
            }
        }
        int[] indices = new int[quadCount * 4];
        int[] stripLengths = new int[quadCount];
        short[] texCoords = new short[quadCount * 8];
        short[] verts = new short[quadCount * 12];
        // Texture coordinates of the top face, oriented by the tile type
        if (tileType != 6 && tileType != 1) {
            if (tileType == 7) {
                putQuad((short) 1000, (short) 0, (short) 0, (short) 797, texCoords, 0);
            } else if (tileType == 8) {
                putQuadMirror((short) 1000, (short) 0, (short) 0, (short) 797, texCoords, 0);
            } else {
                // The top uses texture rows 0–797 of 1000; the remainder is the side strip.
                putQuad((short) 0, (short) 0, (short) 1000, (short) 797, texCoords, 0);
            }
        } else {
            putQuadMirror((short) 0, (short) 0, (short) 1000, (short) 797, texCoords, 0);
        }
        // The sides use the bottom strip of the texture
        for (int i = 1; i < quadCount; i++) {
            putQuad((short) 0, (short) 797, (short) 1000, (short) 1000, texCoords, i * 8);
        }
        VertexArray texArray = new VertexArray(texCoords.length / 2, 2, 2);
        texArray.set(0, texCoords.length / 2, texCoords);

        // Calculate the vertices
        short x0 = (short) (tileX * TILE_WIDTH);
        // Example: tile (2, 3) spans x 140–210 and z 210–280.
        short z0 = (short) (tileZ * TILE_WIDTH);
        short x1 = (short) (x0 + TILE_WIDTH);
        short z1 = (short) (z0 + TILE_WIDTH);
        setVertex(x0, (short) 0, z0, verts, 0);
        setVertex(x0, (short) 0, z1, verts, 1);
        setVertex(x1, (short) 0, z0, verts, 2);
        setVertex(x1, (short) 0, z1, verts, 3);
        if (!simpleLevel) {
            // Add the sides of the block where no neighbouring tile hides them
            int vno = 4;
            byte neighbour = tileX == 0 ? 0 : level.tiles[0][tileX - 1][tileZ];
            if (neighbour == 0 || neighbour == 10) {
                setVertex(x0, (short) 0, z0, verts, vno);
                setVertex(x0, (short) -23, z0, verts, vno + 1);
                setVertex(x0, (short) 0, z1, verts, vno + 2);
                setVertex(x0, (short) -23, z1, verts, vno + 3);
                vno += 4;
            }
            neighbour = tileX == level.cols - 1 ? 0 : level.tiles[0][tileX + 1][tileZ];
            if (neighbour == 0 || neighbour == 10) {
                setVertex(x1, (short) 0, z1, verts, vno);
                setVertex(x1, (short) -23, z1, verts, vno + 1);
                setVertex(x1, (short) 0, z0, verts, vno + 2);
                setVertex(x1, (short) -23, z0, verts, vno + 3);
                vno += 4;
            }
            neighbour = tileZ == 0 ? 0 : level.tiles[0][tileX][tileZ - 1];
            if (neighbour == 0 || neighbour == 10) {
                setVertex(x1, (short) 0, z0, verts, vno);
                setVertex(x1, (short) -23, z0, verts, vno + 1);
                setVertex(x0, (short) 0, z0, verts, vno + 2);
                setVertex(x0, (short) -23, z0, verts, vno + 3);
                vno += 4;
            }
            neighbour = tileZ == level.rows - 1 ? 0 : level.tiles[0][tileX][tileZ + 1];
            if (neighbour == 0 || neighbour == 10) {
                setVertex(x0, (short) 0, z1, verts, vno);
                setVertex(x0, (short) -23, z1, verts, vno + 1);
                setVertex(x1, (short) 0, z1, verts, vno + 2);
                setVertex(x1, (short) -23, z1, verts, vno + 3);
            }
        }
        VertexArray vertArray = new VertexArray(verts.length / 3, 3, 2);
        vertArray.set(0, verts.length / 3, verts);
        // Indices are just 0, 1, 2, … because each quad's four vertices are stored consecutively
        // and every strip is four long.
        for (int i = 0; i < indices.length; i++) {
            indices[i] = i;
        }
        for (int i = 0; i < quadCount; i++) {
            stripLengths[i] = 4;
        }
        TriangleStripArray stripArray = new TriangleStripArray(indices, stripLengths);
        VertexBuffer vertBuffer = new VertexBuffer();
        vertBuffer.setPositions(vertArray, 1.0F, null);
        vertBuffer.setTexCoords(0, texArray, 0.001F, new float[]{0.0005F, 0.0005F});
        return new Mesh(vertBuffer, stripArray, null);
    }

    /**
     * Writes vertex i as three consecutive shorts starting at i × 3.
     */
    private final void setVertex(short x, short y, short z, short[] verts, int i) {
        verts[i * 3] = x;
        verts[i * 3 + 1] = y;
        verts[i * 3 + 2] = z;
    }

    /**
     * Merges every plain tile (ids 1–4) into one mesh of separate four-vertex strips. The first
     * pass counts them to size the arrays and the second fills them, so both need the same
     * condition.
     */
    private final Mesh buildFloorMesh() {
        int quadCount = 0;
        for (int x = 0; x < level.cols; x++) {
            for (int z = 0; z < level.rows; z++) {
                byte tile;
                if ((tile = level.tiles[0][x][z]) > 0 && tile < 5) {
                    quadCount++;
                }
            }
        }
        int[] indices = new int[quadCount * 4];
        int[] stripLengths = new int[quadCount];
        short[] texCoords = new short[quadCount * 8];
        short[] verts = new short[quadCount * 12];
        int quadNo = 0;
        for (int x = 0; x < level.cols; x++) {
            for (int z = 0; z < level.rows; z++) {
                byte tile;
                if ((tile = level.tiles[0][x][z]) > 0 && tile < 5) {
                    // Type 1 gets the quarter-turned texture, the rest the plain one.
                    if (tile == 1) {
                        putQuadMirror((short) 0, (short) 0, (short) 1000, (short) 797, texCoords, quadNo * 8);
                    } else {
                        putQuad((short) 0, (short) 0, (short) 1000, (short) 797, texCoords, quadNo * 8);
                    }
                    // Vertex coordinates
                    short x0 = (short) (x * TILE_WIDTH);
                    short z0 = (short) (z * TILE_WIDTH);
                    short x1 = (short) (x0 + TILE_WIDTH);
                    short z1 = (short) (z0 + TILE_WIDTH);
                    setVertexMirror(x0, (short) 0, z0, verts, quadNo * 4 + 0);
                    setVertexMirror(x0, (short) 0, z1, verts, quadNo * 4 + 1);
                    setVertexMirror(x1, (short) 0, z0, verts, quadNo * 4 + 2);
                    setVertexMirror(x1, (short) 0, z1, verts, quadNo * 4 + 3);
                    quadNo++;
                }
            }
        }
        // Creates the two buffers (vertices and texture coordinates)
        VertexArray texArray = new VertexArray(texCoords.length / 2, 2, 2);
        texArray.set(0, texCoords.length / 2, texCoords);
        VertexArray vertArray = new VertexArray(verts.length / 3, 3, 2);
        vertArray.set(0, verts.length / 3, verts);
        for (int i = 0; i < indices.length; i++) {
            indices[i] = i;
        }
        for (int i = 0; i < quadCount; i++) {
            stripLengths[i] = 4;
        }
        TriangleStripArray stripArray = new TriangleStripArray(indices, stripLengths);
        VertexBuffer vertBuffer = new VertexBuffer();
        vertBuffer.setPositions(vertArray, 1.0F, null);
        vertBuffer.setTexCoords(0, texArray, 0.001F, new float[]{0.0005F, 0.0005F});
        return new Mesh(vertBuffer, stripArray, null);
    }

    /**
     * Stores the same layout as setVertex: vertex n at n × 3.
     */
    private final void setVertexMirror(short x, short y, short z, short[] verts, int n) {
        verts[n * 3] = x;
        verts[n * 3 + 1] = y;
        verts[n * 3 + 2] = z;
    }

    /**
     * Builds the menu signpost as a 30-sided cylinder of radius 28 running from x −33 to 33,
     * stored as one strip of 62 vertices in slot 9. Its texture wraps once around the curve, so
     * the eight 16-pixel rows of the 128-pixel menu image each take 45 degrees.
     */
    private final void buildSignposts() {
        // Build a cylinder of 30 segments as one triangle strip
        int[] stripLengths = new int[1];
        stripLengths[0] = 62;
        // A start index of 0 means implicit indices 0 to 61.
        TriangleStripArray stripArray = new TriangleStripArray(0, stripLengths);
        signpostStrip = new short[stripLengths[0] * 2];
        short[] verts = new short[stripLengths[0] * 3];
        // Calculate the positions at both ends
        for (int i = 0; i < 30; i++) {
            float angle = (float) i / 30 * 3.1415927F * 2.0F;
            short y = (short) ((float) Math.sin(angle) * 28.0F);
            short z = (short) ((float) Math.cos(angle) * 28.0F);
            // Even vertices sit on the +33 end and odd ones on the −33 end, so the strip zigzags
            // around the cylinder.
            setVertexMirror((short) 33, y, z, verts, i * 2);
            setVertexMirror((short) -33, y, z, verts, i * 2 + 1);
        }
        // Duplicate the first two vertices to close the cylinder
        for (int i = 0; i < 6; i++) {
            // Shorts 180–185 are vertices 60 and 61, copies of vertices 0 and 1.
            verts[180 + i] = verts[i];
        }
        // Texture
        for (int i = 0; i <= 30; i++) {
            signpostStrip[i * 4] = 0;
            // v falls from 1000 to 0 around the cylinder: step 15 gives 500. The +33 end takes u 0
            // and the other end u 998.
            signpostStrip[i * 4 + 1] = (short) ((30 - i) * 1000 / 30);
            signpostStrip[i * 4 + 2] = 998;
            signpostStrip[i * 4 + 3] = signpostStrip[i * 4 + 1];
        }
        VertexArray vertArray = new VertexArray(verts.length / 3, 3, 2);
        vertArray.set(0, verts.length / 3, verts);
        signpostUv = new VertexArray(signpostStrip.length / 2, 2, 2);
        signpostUv.set(0, signpostStrip.length / 2, signpostStrip);
        VertexBuffer vertBuffer = new VertexBuffer();
        vertBuffer.setPositions(vertArray, 1.0F, null);
        vertBuffer.setTexCoords(0, signpostUv, 0.001F, new float[]{0.0005F, 0.0005F});
        Mesh thisMesh = new Mesh(vertBuffer, stripArray, null);
        // Add the mesh to the scene
        view.backLayer.addChild(thisMesh);
        // Appearance with fog
        Appearance appearance = loadAppearance("/mesh/signposts.png", CompositingMode.REPLACE, -1);
        Fog fog = new Fog();
        fog.setMode(Fog.LINEAR);
        fog.setColor(0xFFBD31);
        // Linear fog from 50 to 70 units in an orange colour.
        fog.setLinear(50.0F, 70.0F);
        appearance.setFog(fog);
        thisMesh.setAppearance(0, appearance);
        view.meshes[9] = thisMesh;
        // Forces refreshMenu to create a new image and attach it to this new mesh's texture.
        menuImage = null;
    }

    /**
     * Creates the ball (slot 2) and its shadow (slot 1) as quads in frontLayer. Alignment Z_AXIS
     * and Y_AXIS with null references makes align(view.camera) in placeMesh turn them
     * towards the camera. Each keeps its own texture coordinate array (ballUv, sideShadowUv) for
     * later updates.
     */
    private final void buildBall() {
        Appearance appearance = loadAppearance("/mesh/ball.png", CompositingMode.ALPHA, -1);
        ballX = 0.0F;
        jumpHeight = 0.0F;
        ballZ = 0.0F;
        heading = 3.1415927F / 2.0F;
        float left = -5.0F;
        float bottom = 10.0F;
        // animateBall may have left the layer faded.
        view.frontLayer.setAlphaFactor(1.0F);
        ballUv = new VertexArray(GameCanvas.transformTable.length / 2, 2, 2);
        // Vertices span x −5 to 5 and y 10 down to 0, just in front of z 0.
        view.meshes[2] = buildQuadMesh(left, bottom, 1.0F, 10.0F, -10.0F, true, ballUv);
        Mesh mesh = view.meshes[2];
        mesh.setAppearance(0, appearance);
        // Use the node alignment feature to turn the ball to the camera
        mesh.setAlignment(null, Node.Z_AXIS, null, Node.Y_AXIS);
        view.frontLayer.addChild(mesh);
        // The ball is drawn partly transparent; animateBall fades the whole layer on top of this.
        mesh.setAlphaFactor(0.6F);
        Appearance shadowAppearance = loadAppearance("/mesh/shadow.png", CompositingMode.ALPHA, -1);
        sideShadowUv = new VertexArray(GameCanvas.transformTable.length / 2, 2, 2);
        // The shadow is a smaller quad: x −3 to 3, y 2 down to −1, at z 2.
        view.meshes[1] = buildQuadMesh(left * 0.6F, 2.0F, 2.0F, 6.0F, -3.0F, true, sideShadowUv);
        Mesh shadow = view.meshes[1];
        shadow.setAppearance(0, shadowAppearance);
        shadow.setAlignment(null, Node.Z_AXIS, null, Node.Y_AXIS);
        shadow.setAlphaFactor(0.5F);
        view.frontLayer.addChild(shadow);
    }

    /**
     * Makes an appearance with the given blending and an optional texture file and ambient colour;
     * color −1 means no material. A missing image leaves the appearance untextured without an
     * error.
     */
    private final Appearance loadAppearance(String filename, int compmode, int color) {
        // Alpha blended surfaces do not write depth
        boolean depthWrite = compmode != CompositingMode.ALPHA;
        Appearance appearance = new Appearance();
        CompositingMode cm = new CompositingMode();
        cm.setBlending(compmode);
        // Texels with alpha under 0.1 are not drawn at all.
        cm.setAlphaThreshold(0.1F);
        cm.setDepthWriteEnable(depthWrite);
        appearance.setCompositingMode(cm);
        // Add fog in the second world
        if (worldOfLevel(levelNumber) == 2 && !simpleLevel) {
            Fog fog = new Fog();
            fog.setMode(Fog.LINEAR);
            fog.setColor(0);
            fog.setLinear(1.0F, 500.0F);
            appearance.setFog(fog);
        }
        Image midpImage = null;
        if (filename != null) {
            try {
                midpImage = Image.createImage(filename);
            } catch (IOException ex) {
            }
            // Create the texture
            if (midpImage != null) {
                // RGBA keeps the PNG's alpha.
                Texture2D texture = new Texture2D(new Image2D(Image2D.RGBA, midpImage));
                // Repeats along s and clamps along t. FUNC_MODULATE lets a node's alpha factor fade
                // the texture.
                texture.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_CLAMP);
                texture.setBlending(Texture2D.FUNC_MODULATE);
                // Linear filtering between mipmap levels and nearest filtering within a level.
                texture.setFiltering(Texture2D.FILTER_LINEAR, Texture2D.FILTER_NEAREST);
                appearance.setTexture(0, texture);
            }
            // Perspective correction is requested whenever a file name was given, even if loading
            // failed.
            PolygonMode polyMode = new PolygonMode();
            polyMode.setPerspectiveCorrectionEnable(true);
            appearance.setPolygonMode(polyMode);
        }
        // Set the material
        if (color != -1) {
            Material material = new Material();
            material.setColor(Material.AMBIENT, color);
            appearance.setMaterial(material);
        }
        return appearance;
    }

    final float product(float a, float b) {
        return a * b;
    }

    /**
     * Both corners come from image 20; the right one draws it 64 pixels left so that the clip
     * shows the image's right half.
     */
    final void drawCorners() {
        // Bottom left corner
        view.graphics.setClip(0, view.height - 32, 32, 32);
        view.drawBob(20, 0, view.height - 32, 0);
        // Bottom right corner
        view.graphics.setClip(view.width - 32, view.height - 32, 32, 32);
        view.drawBob(20, view.width - 64, view.height - 32, 0);
        // Restore the full drawing area
        view.resetClip();
    }

    /**
     * Draws messageText in the image-5 box centred on messageX with its top at messageY. During
     * the first messageDuration ms the box opens from the centre: for a 120-pixel box, 150 ms into
     * 300 gives reveal 30, showing 30 pixels to each side.
     */
    final void drawMessage() {
        // On small screens the message blinks
        if (view.height <= 130 && messageElapsed / 200 % 2 == 0) {
            return;
        }
        view.graphics.setFont(view.font);
        int halfBox = view.images[5].getWidth() / 2;
        if (messageElapsed < messageDuration) {
            // The box opens from the centre
            int reveal;
            if ((reveal = halfBox * messageElapsed / messageDuration) > halfBox) {
                reveal = halfBox;
            }
            view.graphics.setClip(messageX - reveal, 0, reveal, view.height + 1);
            // The left half comes from the image's left side, ending at the centre.
            view.drawBob(5, messageX - reveal, messageY, 0);
            view.graphics.setClip(messageX, 0, reveal, view.height + 1);
            // The right half is taken from the image's right side, placed so that the image's
            // right edge lands at messageX + reveal.
            view.drawBob(5, messageX - halfBox * 2 + reveal, messageY, 0);
            view.graphics.setClip(messageX - reveal, 0, reveal * 2, view.height + 1);
            view.setGray(0);
            view.drawText(0, messageX, messageY + 6, messageText);
            view.resetClip();
            return;
        }
        view.drawBob(5, messageX - halfBox, messageY, 0);
        view.setGray(0);
        view.drawText(0, messageX, messageY + 6, messageText);
    }

    /**
     * With the title image loaded, reveals it from the top in proportion to progressPercent;
     * otherwise draws a 93-pixel bar whose fill is progress × 93 / 100 pixels, so 50 % fills 46.
     */
    final void drawProgressBar() {
        int progress = progressPercent;
        if (view.graphics == null) {
            return;
        }
        view.clearScreen();
        // Display the background
        view.fillRect(0, 0, view.width, view.height, 68, 17, 17);
        if (view.images[9] != null) {
            // Reveal the title image from the top
            int height = view.images[9].getHeight();
            int y = view.halfHeight - height / 2;
            view.graphics.setClip(0, y, view.width, height * progress / 100);
            drawTitle(view.halfHeight - height / 2);
            view.resetClip();
            return;
        }
        int x = view.halfWidth - 47;
        int y = view.halfHeight - 10;
        view.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // Draw the background
        view.setGray(255);
        view.graphics.fillRect(x, y, 93, 21);
        // Draw the progress indication
        view.graphics.setColor(255, 119, 102);
        view.graphics.fillRect(x, y, progress * 93 / 100, 21);
        // Draw the border after the progress so it appears on top
        view.setGray(0);
        view.graphics.drawRect(x + 1, y + 1, 90, 18);
        String progressText;
        // A line reading "NULL" falls back to English.
        if ((progressText = texts.getLine(14)).equals("NULL")) {
            progressText = "Please Wait";
        }
        view.graphics.drawString(progressText, view.halfWidth, y + 4, Graphics.HCENTER | Graphics.TOP);
    }

    private final void drawMedal(int x, int y, int medal) {
        view.drawStrip(10, x, y, medal, 18, 0);
    }

    /**
     * Renders one menu frame: eases the signpost towards the selected row, animates it during the
     * 1500 ms after a choice, places the camera, draws the scene and optionally the title and
     * arrows. With snap the signpost jumps straight to its target; otherwise it moves 40 % of the
     * way each frame.
     */
    final void updateCamera(boolean title, boolean arrows, boolean image, boolean shake, boolean greenArrows,
            boolean snap) {
        long now = view.getElapsedTime();
        float target = snap ? 1.0F : 0.4F;
        float blend;
        if (selectStartTime == -1L) {
            blend = 0.0F;
        } else if ((blend = (now - selectStartTime) / 1500.0F) > 1.0F) {
            blend = 1.0F;
        }
        // Turn the signpost towards the current menu item
        displayHeading = menuCursor * 45.0F * target + displayHeading * (1.0F - target);
        if (displayHeading - Math.ceil(displayHeading) < 0.001F) {
            displayHeading = (float) Math.ceil(displayHeading);
        }
        try {
            view.meshes[9].setOrientation(displayHeading - 20.0F, -1.0F, 0.0F, 0.0F);
        } catch (Exception ex) {
            System.out.println("___ EXCEPTION OCCURED");
        }
        if (shake) {
            view.meshes[9].setTranslation(0.0F, 28.0F, 0.0F);
            // Locked items shake: the heading swings ±45° around π/2 twice during the animation.
            heading = (float) Math.sin(blend * 3.1415927F * 4.0F) * 3.1415927F / 4.0F + 1.5707964F;
        } else {
            // A valid choice dips the signpost back by up to 14 units at mid-animation.
            view.meshes[9]
                    .setTranslation(0.0F, 28.0F, -(float) Math.abs(Math.sin(blend * 3.1415927F)) * 28.0F / 2.0F);
        }
        // Update the camera
        tiltPitch = 0.17453292F;
        placeCamera(now, true);
        // Turns the signpost angle into an arc on radius 28, so the ball's frames roll with it:
        // 45° gives 0.785 × 28 ≈ 22 units, four frames.
        rollDistance = displayHeading * 0.017453292F * 28.0F;
        animateBall(now);
        view.render(view.graphics);
        if (title) {
            if (view.height >= 160) {
                drawTitle(view.height / 16);
            } else {
                drawTitle(0);
            }
        }
        // The arrows are hidden while a choice is animating.
        if (arrows & blend == 0.0F) {
            drawArrows(greenArrows);
        }
    }

    /**
     * Draws two pulsing markers either side of the centre, red or green; the cosine moves them
     * outwards and changes their shade together.
     */
    final void drawArrows(boolean green) {
        long currtime = view.getElapsedTime();
        int offset = view.getCosine((int) (currtime / 4L % 360L));
        int shade = view.getAbsValue(offset) + 100;
        int color;
        if (green) {
            color = shade << 8;
        } else {
            color = shade << 16;
        }
        offset = offset / 20;
        drawDot(view.halfWidth / 2 - offset - 10, view.halfHeight + 24, color);
        drawDot(view.halfWidth * 3 / 2 + offset + 10, view.halfHeight + 24, color);
        view.setGray(0);
    }

    final void drawDot(int x, int y, int color) {
        view.graphics.setColor(color);
        view.graphics.fillRect(x - 3, y - 3, 6, 6);
        view.graphics.setColor(color);
        view.drawBob(3, x - 8, y - 8, 0);
    }

    /**
     * Draws exactly `digits` digits with leading zeros, each advanced by its own width. Example: 7
     * with 2 digits draws "0" then "7", 15 + 12 pixels; values too large lose their high digits,
     * so 123 with 2 shows "23".
     */
    final void drawNumber(int x, int y, int value, int digits) {
        for (int digit = digits; digit > 0; digit--) {
            int divisor = 1;
            for (int i = 0; i < digit - 1; i++) {
                divisor *= 10;
            }
            int number = value / divisor % 10;
            view.drawBobFrame(56, x, y, number, digitSprites, 0);
            x += digitSprites[number][2];
        }
        view.graphics.setColor(255, 255, 255);
    }

    /**
     * Draws summaryLines in a centred box 93 pixels wide and lineHeight × (count − 1) + 20 high;
     * with three lines of 12 pixels that is 44. A single line is centred without a title frame.
     */
    final void drawSummary(Graphics g) {
        if (!GameCanvas.lowResScreen) {
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        }
        int lineHeight;
        int windowHeight = (lineHeight = g.getFont().getHeight()) * (summaryCount - 1) + 20;
        int leftOfBox = view.halfWidth - 47;
        int topOfBox = view.halfHeight - windowHeight / 2;
        // Background
        g.setColor(255, 210, 132);
        g.fillRect(leftOfBox, topOfBox, 93, windowHeight);
        g.setColor(0, 0, 0);
        g.drawRect(leftOfBox + 1, topOfBox + 1, 90, windowHeight - 3);
        if (summaryCount == 1) {
            g.drawString(summaryLines[0], view.halfWidth, view.halfHeight - lineHeight / 2, Graphics.HCENTER | Graphics.TOP);
            return;
        }
        // Framed title line, then the other lines
        topOfBox++;
        g.drawRect(leftOfBox + 1, topOfBox, 90, lineHeight + 2);
        topOfBox += 2;
        g.drawString(summaryLines[0], view.halfWidth, topOfBox, Graphics.HCENTER | Graphics.TOP);
        int top = topOfBox + (lineHeight + 3);
        for (int i = 1; i < summaryCount; i++) {
            g.drawString(summaryLines[i], view.halfWidth, top + lineHeight * (i - 1), Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * The box is 48 pixels high, 10 narrower than the screen and 2 above its bottom.
     */
    private final void showCenteredText(String message) throws MapLoadException {
        int width = view.width - 10;
        showScrollingText(view.halfWidth - width / 2, view.height - 48 - 2, width, 48, message);
    }

    /**
     * Shows message two wrapped lines at a time in a bordered box, typing one character per frame,
     * and waits for action 5 after each pair. Menu keys are suppressed during it and
     * view.suppressMenu is set to false at the end, whatever it was before.
     */
    private final void showScrollingText(int x, int y, int width, int height, String message) throws MapLoadException {
        // Position of the "next" icon in the bottom right corner
        int controlsX = x + width - 24;
        int controlsY = y + height - 16;
        int wrapWidth = width - 10;
        int beginPos = 0;
        // endPos ends the first line and nextWrapPos the second.
        int endPos = findLineBreak(message, 0, wrapWidth);
        int nextWrapPos = findLineBreak(message, endPos, wrapWidth);
        view.suppressMenu = true;
        do {
            // Draw the window border
            drawStripe(x, y, width, height, 0, 0);
            drawStripe(x, y, width, height, 1, 1);
            for (int i = 0; i < width - 48; i += 24) {
                drawStripe(x, y, width, height, i, i + 24);
                drawStripe(x, y, width, height, i + 1, i + 25);
            }
            drawStripe(x, y, width, height, width - 100, width - 24);
            drawStripe(x, y, width, height, width - 101, width - 25);
            view.resetClip();
            view.setGray(0);
            // Type the first line one character at a time
            for (int i = beginPos + 1; i <= endPos; i++) {
                view.graphics.drawSubstring(message, beginPos, i - beginPos, x + 6, y + 6, Graphics.TOP | Graphics.LEFT);
                // renderFrame after each character gives the typing effect and keeps the pause key
                // live.
                renderFrame();
            }
            // Then the second line
            if (endPos + 1 < message.length()) {
                for (int i = endPos + 1; i <= nextWrapPos; i++) {
                    view.graphics.drawSubstring(message, endPos, i - endPos, x + 6, y + 18, Graphics.TOP | Graphics.LEFT);
                    renderFrame();
                }
            }
            // Blink the icon until the user continues
            do {
                // One second in three the icon is a plain orange block; otherwise it is black with
                // a red glyph.
                if (view.getElapsedTime() / 1000L % 3L == 0L) {
                    view.setGray(255);
                    view.graphics.setColor(255, 165, 8);
                    view.graphics.fillRect(controlsX, controlsY, 8, 8);
                } else {
                    view.setGray(0);
                    view.graphics.fillRect(controlsX, controlsY, 8, 8);
                    view.graphics.setColor(255, 0, 0);
                    view.graphics.drawLine(controlsX + 2, controlsY + 1, controlsX + 5, controlsY + 1);
                    view.graphics.drawLine(controlsX + 2, controlsY + 2, controlsX + 2, controlsY + 2);
                    view.graphics.drawLine(controlsX + 2, controlsY + 3, controlsX + 5, controlsY + 3);
                    view.graphics.drawLine(controlsX + 5, controlsY + 4, controlsX + 5, controlsY + 4);
                    view.graphics.drawLine(controlsX + 2, controlsY + 5, controlsX + 5, controlsY + 5);
                }
                view.setGray(0);
                renderFrame();
            } while (!isActionPressed(5, true));
            // Continue after the two lines shown
            beginPos = nextWrapPos;
            endPos = findLineBreak(message, beginPos, wrapWidth);
            nextWrapPos = findLineBreak(message, endPos, wrapWidth);
        } while (beginPos < message.length());
        view.resetClip();
        view.fillGray(0, 0, view.width, view.height, 0);
        view.suppressMenu = false;
    }

    /**
     * Returns the index where a line starting at start ends. The scan begins 15 characters in and
     * grows until the text reaches wrapWidth, remembering the last space; the index after that
     * space is returned so the next line skips it. The whole rest is returned when the message
     * ends first. Example: spaces at 15 and 19 and the width reached at 22 give 20, so the line is
     * "….. fox " and the next starts with the word after.
     */
    private final int findLineBreak(String message, int start, int wrapWidth) {
        Font font = view.graphics.getFont();
        int messageLength = message.length();
        // Skip the first characters before looking for a space
        int endOfChar = start + 15;
        int lastSpace = -1;
        do {
            if (endOfChar >= messageLength) {
                return messageLength;
            }
            if (message.charAt(endOfChar) == ' ' && endOfChar != start) {
                lastSpace = endOfChar;
                // Near the end of the message the space itself is kept as the break.
                if (endOfChar < message.length() - 2) {
                    lastSpace++;
                }
            }
            endOfChar++;
        } while (font.stringWidth(message.substring(start, endOfChar)) < wrapWidth);
        // Break at the last space, otherwise in the middle of the word
        if (lastSpace >= 0) {
            return lastSpace;
        }
        // With no space, the line ends before the first character that would reach wrapWidth.
        int pos = start;
        int retVal;
        do {
            retVal = pos;
            pos++;
        } while (font.stringWidth(message.substring(start, pos)) < wrapWidth);
        return retVal;
    }

    /**
     * Fills one 24-pixel column of a box from image 5 used as three 8-pixel bands: the top band
     * once, the middle band repeated, the bottom band once.
     */
    private final void drawStripe(int x, int y, int width, int height, int imageOffset, int clipOffset) {
        view.graphics.setClip(x + clipOffset, y, 24, 8);
        view.drawBob(5, x + imageOffset, y, 0);
        for (int i = 1; i < height / 8 - 1; i++) {
            view.graphics.setClip(x + clipOffset, y + i * 8, 24, 8);
            view.drawBob(5, x + imageOffset, y + (i - 1) * 8, 0);
        }
        view.graphics.setClip(x + clipOffset, y + height - 8, 24, 8);
        view.drawBob(5, x + imageOffset, y + height - 24, 0);
    }

    final void drawLevelResult(int x, int y, int score, int goal) {
        view.drawBob(5, x, y, 0);
        if (score > goal + 10) {
            view.drawText(0, view.halfWidth, y + 6,
                    texts.getLine(55) + " (" + (score != 99 ? score + "" : "--") + ")");
            return;
        }
        view.drawTextRight(0, x + 8, y + 6, texts.getLine(56) + ":");
        drawLevelBox(x + view.images[5].getWidth() - 50, y, score, goal);
    }

    final void drawTitle(int y) {
        view.drawBob(9, view.halfWidth - view.images[9].getWidth() / 2, y, 0);
    }

    /**
     * Zeroing both level digits makes hasRecord report the slot empty; the other bytes stay.
     */
    final void clearSaveSlot(int slot) {
        saveData[slot * 8 + 8] = 0;
        saveData[slot * 8 + 9] = 0;
    }

    /**
     * Frees the map, empties both scene layers, drops every mesh and texture slot and every image,
     * with a collection on each side of the image unloading.
     */
    private final void unloadLevel() {
        if (level != null) {
            level.unload();
            level = null;
        }
        // Clean up the scene
        view.clearGroup(view.backLayer);
        view.clearGroup(view.frontLayer);
        for (int i = 0; i < view.meshes.length; i++) {
            view.meshes[i] = null;
        }
        for (int i = 0; i < view.textures.length; i++) {
            view.textures[i] = null;
        }
        System.gc();
        // Clear the images
        for (int i = 0; i < view.images.length; i++) {
            view.unloadImage(i);
        }
        System.gc();
    }

    /**
     * Drops everything one level adds: the floor group with its tile slots, acorn slots 10–19,
     * slots 7 and 8, and the background texture. Slots 5 and 6 keep their models so the next
     * buildLevel can attach them again.
     */
    private final void clearLevelNodes() {
        view.clearGroup(floorGroup);
        floorGroup = null;
        for (int i = 20; i < levelNodeEnd; i++) {
            view.meshes[i] = null;
        }
        // Remove the acorn markers
        for (int i = 10; i < 20; i++) {
            view.meshes[i] = null;
        }
        tileNodeIndex = null;
        view.world.removeChild(view.meshes[7]);
        view.world.removeChild(view.meshes[8]);
        view.meshes[7] = null;
        view.meshes[8] = null;
        view.textures[1] = null;
    }

    /**
     * Frees the images, the menu music and the signpost in slot 9.
     */
    private final void unloadAll() {
        System.gc();
        for (int i = 0; i < view.images.length; i++) {
            view.unloadImage(i);
        }
        // Stop and remove the menu music
        view.releaseSound(1);
        System.gc();
        view.backLayer.removeChild(view.meshes[9]);
        view.meshes[9] = null;
    }

    /**
     * Gives a new camera-facing acorn quad in the first free slot from 10 to 19 and returns its
     * index, or 0 when all ten are taken.
     */
    private final int spawnMarker() {
        float x = -5.0F;
        float y = 10.0F;
        int index = -1;
        // Find a free marker slot
        for (int i = 10; i < 20 && index == -1; i++) {
            if (view.meshes[i] == null) {
                index = i;
            }
        }
        if (index == -1) {
            return 0;
        }
        view.meshes[index] = buildQuadMesh(x, y, 0.0F, 10.0F, -10.0F, true,
                new VertexArray(GameCanvas.transformTable.length / 2, 2, 2));
        view.meshes[index].setAppearance(0, acornAppearance);
        view.meshes[index].setAlignment(null, Node.Z_AXIS, null, Node.Y_AXIS);
        floorGroup.addChild(view.meshes[index]);
        return index;
    }

    /**
     * Scans layer 0 for the start (id 3) and goal (id 4). Tile (2, 3) puts the ball at (210, 280),
     * the tile's far corner, and the marker at (175, 245), its centre.
     */
    private final void findStartAndGoal() {
        // Place the start and goal markers
        for (int a = 0; a < level.cols; a++) {
            for (int b = 0; b < level.rows; b++) {
                byte tile = level.tiles[0][a][b];
                float x = a * TILE_WIDTH;
                float z = b * TILE_WIDTH;
                // Start
                if (tile == 3) {
                    // Ball start position
                    ballX = x + TILE_WIDTH;
                    ballZ = z + TILE_WIDTH;
                    // First safe place
                    safeTileX = a;
                    safeTileZ = b;
                    // Place the start marker
                    spawnEntity(2, x + TILE_WIDTH / 2.0F, z + TILE_WIDTH / 2.0F);
                }
                // Goal
                if (tile == 4) {
                    spawnEntity(4, x + TILE_WIDTH / 2.0F, z + TILE_WIDTH / 2.0F);
                }
            }
        }
    }

    /**
     * Spawns an acorn for each id 18 in layer 1 (outside endless mode) and clears every item cell
     * so that it is only spawned once.
     */
    private final void placeItems() {
        acornAppearance = loadAppearance("/mesh/acorn.png", CompositingMode.ALPHA, -1);
        for (int a = 0; a < level.cols; a++) {
            for (int b = 0; b < level.rows; b++) {
                byte item;
                if ((item = level.tiles[1][a][b]) > 0) {
                    float x = a * TILE_WIDTH;
                    float z = b * TILE_WIDTH;
                    // Acorns are not placed in endless mode
                    if (item == 18 && !endlessMode) {
                        spawnEntity(8, x + TILE_WIDTH / 2.0F, z + TILE_WIDTH / 2.0F);
                    }
                    // Remove the item from the map
                    level.tiles[1][a][b] = 0;
                }
            }
        }
        acornAppearance = null;
    }

    /**
     * Fills the first pool slot with kind 0. Start and goal reuse the models in slots 5 and 6 at
     * three times scale with bounds of ±35, a whole tile; acorns get their own mesh and bounds of
     * ±17. When the pool is full nothing is spawned.
     */
    private final void spawnEntity(int kind, float x, float z) {
        // Find the first free slot
        for (int i = 0; i < 50; i++) {
            SpriteState sprite;
            if ((sprite = sprites[i]).kind == 0) {
                if (kind == 2) {
                    // Start marker
                    sprite.setBounds(-35, -35, 35, 35);
                    sprite.setState(kind, x, z, 0.0F, 0.0F, 5, 1, 0, view.getElapsedTime());
                    view.meshes[5].setTranslation(x, 0.0F, z);
                    view.meshes[5].setScale(3.0F, 3.0F, 3.0F);
                }
                if (kind == 4) {
                    // Goal marker
                    sprite.setBounds(-35, -35, 35, 35);
                    sprite.setState(kind, x, z, 0.0F, 0.0F, 6, 1, 0, view.getElapsedTime());
                    view.meshes[6].setTranslation(x, 0.0F, z);
                    view.meshes[6].setScale(3.0F, 3.0F, 3.0F);
                }
                if (kind == 8) {
                    // Acorn
                    sprite.setBounds(-17, -17, 17, 17);
                    int node = spawnMarker();
                    sprite.setState(kind, x, z, 0.0F, 0.0F, node, 1, 0, view.getElapsedTime());
                    view.meshes[node].setTranslation(x, 0.0F, z);
                }
                return;
            }
        }
    }

    /**
     * Byte 2 of the slot, which saveRecord fills with stageIndex; runLevelSelect passes it back as
     * the stage.
     */
    final int getRecordMedal(int slot) {
        return saveData[slot * 8 + 8 + 2];
    }

    final int getRecordLevel(int slot) {
        int startRecordBlock = slot * 8 + 8;
        // Two digit bytes: 1 and 2 give level 12.
        return saveData[startRecordBlock] * 10 + saveData[startRecordBlock + 1];
    }

    final int getRecordScore(int slot) {
        int startRecordBlock = slot * 8 + 8;
        // Three digit bytes: 1, 2 and 5 give 125 seconds.
        return saveData[startRecordBlock + 3] * 100 + saveData[startRecordBlock + 4] * 10
                + saveData[startRecordBlock + 5];
    }

    /**
     * Help text with manual paging and no version line.
     */
    final void showHelp() throws MapLoadException {
        showCredits("/game_help.txt", true, false);
    }

    /**
     * The flag true makes the message run its full time; keys cannot end it.
     */
    final boolean showMessage(String message, int duration) throws MapLoadException {
        return showTimedMessage(message, view.halfWidth, view.halfHeight, duration, true);
    }

    final boolean showMessageWait(String message, int duration, boolean cancel) throws MapLoadException {
        return showTimedMessage(message, view.halfWidth, view.halfHeight, duration, cancel);
    }

    /**
     * A key may end this one early.
     */
    final boolean showMessageAt(String message, int x, int y, int duration) throws MapLoadException {
        return showTimedMessage(message, x, y, duration, false);
    }

    /**
     * Shows message centred on x with the box vertically centred on y, redrawing until duration +
     * messageDuration ms have passed. Unless cancel is set, action 5 or 6 after the box has opened
     * ends it early and returns true; confirmRetry treats that as accepting.
     */
    final boolean showTimedMessage(String message, int x, int y, int duration, boolean cancel)
            throws MapLoadException {
        boolean out = false;
        System.out.println(message);
        this.messageText = message;
        messageX = x;
        messageY = y - view.images[5].getHeight() / 2;
        long startTime = view.getElapsedTime();
        do {
            messageElapsed = (int) (view.getElapsedTime() - startTime);
            if (view.graphics != null) {
                drawMessage();
            }
            renderFrame();
            // Unless the message must be waited out, a key ends it once it is open
            if (!cancel && messageElapsed > messageDuration) {
                if (isActionPressed(5, true)) {
                    out = true;
                }
                if (isActionPressed(6, true)) {
                    out = true;
                }
            }
        } while (!out && messageElapsed < duration + messageDuration);
        this.messageText = "";
        return out;
    }

    /**
     * Fills the sprite pool; every pass over sprites assumes all 50 slots are set.
     */
    private final void initGame() throws MapLoadException {
        view.initCanvas();
        view.initScreen(true, this);
        view.initScene();
        view.clearScreen();
        // The map view area leaves 25 pixels at the bottom
        view.clipLeft = 0;
        view.clipTop = 0;
        view.clipRight = view.width;
        view.clipBottom = view.height - 25;
        long now = view.getElapsedTime();
        // Each slot gets its object once here; later levels only reset them.
        for (int i = 0; i < 50; i++) {
            sprites[i] = new SpriteState(now);
        }
    }

    /**
     * Builds the menu scene in the needed order: assets and ball, then the signpost (slot 9), then
     * the looping music, then the menu text, since refreshMenu puts its texture on slot 9's
     * appearance.
     */
    final void buildMenuScene() throws MapLoadException {
        loadMenuAssets();
        buildSignposts();
        playCue(1, -1);
        // Keeps animateBall from blinking the ball in the menu; it blinks below 30.
        secondsLeft = 100;
        tiltPitch = 0.0F;
        tiltRoll = 0.0F;
        buildMainMenu();
        // Menus use a 72° field of view, wider than the 60° of play.
        view.camera.setPerspective(60.0F * 1.2F, (float) view.width / view.height, 1.0F, 1000.0F);
    }

    /**
     * Worlds cycle 1, 2, 3: level 4 is world 1 and level 20 is (19 % 3) + 1 = 2.
     */
    final int worldOfLevel(int levelNo) {
        return (levelNo - 1) % 3 + 1;
    }

    /**
     * Loads the level sounds in cue slots 2–7, the HUD images and the start and goal models,
     * moving the progress bar from 10 to 25.
     */
    private final void loadSounds() throws MapLoadException {
        view.loadSound(2, "/sound/levelstart");
        view.loadSound(3, "/sound/levelend");
        view.loadSound(4, "/sound/endgame");
        view.loadSound(5, "/sound/enemy_death");
        view.loadSound(6, "/sound/chara_hit");
        view.loadSound(7, "/sound/secret");
        setProgress(10);
        view.loadBob(15, "/pics/status_screen.png");
        view.images[15].getWidth();
        view.loadBob(20, "/pics/corners.png");
        view.loadBob(56, "/pics/numbers.png");
        setProgress(20);
        view.loadBob(5, "/pics/info_message.png");
        view.loadBob(10, "/pics/medal.png");
        view.loadModel(5, "/mesh/start.m3g", "/mesh/signposts.png", null, false);
        setProgress(25);
        view.loadModel(6, "/mesh/goal.m3g", "/mesh/signposts.png", null, false);
    }

    /**
     * Loads map file map<NN>.MAP (level 7 gives map07.MAP) and prepares a level. Order matters:
     * collectibles are counted before placeItems clears them, and aimAtGoal needs the goal
     * position set by findStartAndGoal.
     */
    private final void loadLevelMap() throws MapLoadException {
        if (level != null) {
            level.unload();
        }
        level = null;
        level = new TileMap(view, view.clipLeft, view.clipTop, view.clipRight, view.clipBottom);
        level.load("/pics/map" + levelNumber / 10 + levelNumber % 10 + ".MAP", levelNumber, 2);
        setProgress(30);
        // collectedCount restarts at 0 for the new level.
        levelCollectibles = countCollectibles();
        totalCollectibles = levelCollectibles;
        collectedCount = 0;
        buildLevel();
        setProgress(80);
        setProgress(85);
        findStartAndGoal();
        setProgress(90);
        aimAtGoal();
        // Background image and colour of the world
        view.loadTexture(1, "/mesh/bkg_" + worldOfLevel(levelNumber) + ".png");
        view.colorBackground.setImage(view.textures[1]);
        // Repeated across and bordered down. The sky wraps as the heading turns, and the colour
        // set below fills the space above and below the image.
        view.colorBackground.setImageMode(Background.REPEAT, Background.BORDER);
        short world;
        // The base colour per world; updateSkyColor darkens worlds 1 and 3 further while falling.
        if ((world = (short) worldOfLevel(levelNumber)) == 1) {
            view.colorBackground.setColor(0x9C9C9C);
        }
        if (world == 2) {
            view.colorBackground.setColor(0);
        }
        if (world == 3) {
            view.colorBackground.setColor(0x5C8CC7);
        }
        setProgress(94);
        placeItems();
    }

    private final void loadMenuAssets() throws MapLoadException {
        buildBall();
        loadTitleImage();
        setProgress(20);
        view.loadSound(1, "/sound/start");
        setProgress(40);
        view.loadBob(5, "/pics/info_message.png");
        setProgress(60);
        setProgress(80);
        view.loadBob(1, "/pics/menu_center.png");
        view.loadBob(3, "/pics/menu_arrow.png");
        view.loadBob(10, "/pics/medal.png");
        setProgress(95);
    }

    private final void loadTitleImage() throws MapLoadException {
        view.loadBob(9, "/pics/title.png");
    }

    /**
     * Draws the bar at once when a graphics context exists and repaints, then sets progressPercent
     * back to −1.
     */
    final void setProgress(int percent) {
        progressPercent = percent;
        if (view.graphics != null) {
            drawProgressBar();
        }
        view.repaintRegion(0, 0, view.width, view.height);
        progressPercent = -1;
    }

    /**
     * Runs the whole application on the game thread: startup, logo, intro, title menu, then saving
     * and cleanup.
     */
    public final void runApp() throws MapLoadException {
        view.setFullScreenMode(true);
        // Wait one second
        for (int i = 0; i < 10; i++) {
            Thread.yield();
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ex) {
            }
        }
        // Save data goes first because it sets GameCanvas.landscape and the sound settings used by
        // everything after it.
        loadSaveData();
        initGame();
        // Display the logo
        showLoadingScreen("/microforum_logo.png", 8000);
        showIntro();
        // Main menu
        runTitleMenu();
        // Clean up all resources
        writeSaveData();
        closeRecords();
        unloadAll();
        iMidlet.fxEnd();
    }

    /**
     * Runs the save-slot menu. Returns true when a game should start, with levelNumber,
     * stageIndex, secondsLeft and savedSlot set; false on back or cancel. A clear entry switches
     * to clearing mode, in which choosing a used slot empties it.
     */
    final boolean runLevelSelect() throws MapLoadException {
        boolean clearing = false;
        // Build the menu
        buildMenu(true);
        this.menuCursor = 0;
        selectStartTime = -1L;
        messageX = view.halfWidth;
        messageY = view.height <= 160 ? 0 : 20;
        messageElapsed = messageDuration;
        while (true) {
            // The three slots are always rows 0–2, so the cursor index is the slot number.
            int slot = this.menuCursor;
            long currentTime = view.getElapsedTime();
            boolean savedGame = menuItems[this.menuCursor].startsWith(texts.getLine(25));
            // Choosing an empty slot while clearing shakes the signpost; the arrows turn red in
            // clearing mode.
            updateCamera(!savedGame, true, true, clearing & menuItems[this.menuCursor].equals(texts.getLine(26)),
                    !clearing, false);
            if (savedGame) {
                // Show the saved level, medal and time
                messageY = view.height <= 160 ? 0 : 20;
                messageText = texts.getLine(15) + " " + getRecordLevel(slot);
                drawMessage();
                messageY += 20;
                messageText = texts.getLine(41) + " " + texts.getLine(getRecordMedal(slot) + 35);
                drawMessage();
                messageY += 20;
                messageText = getRecordScore(slot) + " " + texts.getLine(50);
                drawMessage();
            }
            // The clear prompt blinks every 500 ms at the bottom.
            if (clearing && (int) (currentTime / 500L % 2L) == 0) {
                messageY = view.height - (view.height <= 160 ? 20 : 30);
                messageText = texts.getLine(31);
                drawMessage();
            }
            renderFrame();
            // Cancel leaves at once; during the 1500 ms animation input is not read.
            if (selectStartTime == -1L && !pollMenuInput(currentTime)) {
                return false;
            }
            if (selectStartTime != -1L && currentTime - selectStartTime > 1500L) {
                selectStartTime = -1L;
                String string;
                // Back in clearing mode returns to the normal menu instead of leaving.
                if ((string = menuItems[this.menuCursor]).equals(texts.getLine(12))) {
                    if (!clearing) {
                        return false;
                    }
                    clearing = false;
                    buildMenu(true);
                }
                if (string.startsWith(texts.getLine(25)) || string.equals(texts.getLine(26))) {
                    if (!clearing) {
                        if (savedGame) {
                            setLevelState(getRecordLevel(slot), getRecordMedal(slot), getRecordScore(slot));
                        } else {
                            // Select the stage
                            if (!runStageSelect()) {
                                return false;
                            }
                            // A new game starts at level 1 with parTimes[0] = 40 seconds, to which
                            // playFrames adds the level bonus.
                            setLevelState(1, stageIndex, parTimes[0]);
                        }
                        savedSlot = (byte) slot;
                        return true;
                    }
                    // Clear the save record
                    clearing = false;
                    clearSaveSlot(slot);
                    buildMenu(true);
                }
                if (string.equals(texts.getLine(31))) {
                    this.menuCursor = 0;
                    clearing = true;
                    buildMenu(false);
                }
            }
        }
    }

    /**
     * Lists the three slots, an optional clear entry and back. With no saves and clear set the
     * rows are empty, empty, empty, clear, back: five items.
     */
    final void buildMenu(boolean clear) {
        // Show the save slots in use
        int i;
        for (i = 0; i < 3; i++) {
            if (hasRecord(i)) {
                menuItems[i] = texts.getLine(25) + " " + (i + 1);
            } else {
                menuItems[i] = texts.getLine(26);
            }
        }
        if (clear) {
            menuItems[i] = texts.getLine(31);
            i++;
        }
        menuItems[i] = texts.getLine(12);
        i++;
        menuCount = i;
        refreshMenu();
    }

    /**
     * Loops until handleMenuChoice reports Exit; each choice runs 1500 ms after confirmation.
     */
    final void runTitleMenu() throws MapLoadException {
        boolean doMenuItem = false;
        buildMenuScene();
        selectStartTime = -1L;
        while (!doMenuItem) {
            long currtime = view.getElapsedTime();
            // The locked item shakes when chosen.
            updateCamera(true, true, true, menuItems[menuCursor].equals(texts.getLine(30)), true, false);
            renderFrame();
            // Check for key presses
            if (selectStartTime == -1L) {
                pollMenuInput(currtime);
            }
            if (selectStartTime != -1L && currtime - selectStartTime > 1500L) {
                doMenuItem = handleMenuChoice();
                selectStartTime = -1L;
            }
        }
    }

    /**
     * Matches the chosen row by its text and runs it; returns true only for Exit. Play, endless
     * mode and options rebuild the main menu on return.
     */
    final boolean handleMenuChoice() throws MapLoadException {
        boolean out = false;
        String string;
        if ((string = menuItems[menuCursor]).equals(texts.getLine(2))) {
            if (runLevelSelect()) {
                playLevel();
            }
            buildMainMenu();
            menuCursor = 0;
        }
        // This row exists only once a medal is earned; endless mode runs with stage 2 speed and
        // turning.
        if (string.equals(texts.getLine(16))) {
            if (runLevelList()) {
                endlessMode = true;
                stageIndex = 2;
                playLevel();
                endlessMode = false;
            }
            buildMainMenu();
            menuCursor = 0;
        }
        if (string.startsWith(texts.getLine(8))) {
            // Cycle the volume down, from off back to full
            volumeLevel--;
            if (volumeLevel < 0) {
                volumeLevel = 5;
            }
            soundOn = volumeLevel != 0;
            if (soundOn) {
                playCue(1, -1);
            } else {
                view.stopPlayer(1);
            }
            buildMainMenu();
        }
        if (string.equals(texts.getLine(3))) {
            runOptions();
            buildMainMenu();
            menuCursor = 0;
        }
        if (string.equals(texts.getLine(4))) {
            showAbout();
            menuCursor = 0;
        }
        if (string.equals(texts.getLine(5))) {
            showHelp();
            menuCursor = 0;
        }
        if (string.equals(texts.getLine(7))) {
            menuCursor = 0;
            out = true;
        }
        return out;
    }

    /**
     * Builds the main menu: play, endless or its locked row, the sound row if sound loaded,
     * options, about, help, an optional bonus row and exit; eight rows at most, which fits the
     * texture.
     */
    final void buildMainMenu() {
        int i = 0;
        menuItems[0] = texts.getLine(2);
        i++;
        menuItems[1] = texts.getLine(hasAnyMedal() ? 16 : 30);
        i++;
        if (GameCanvas.soundLoaded) {
            String string = soundLabel(soundOn) + (soundOn ? " (" + volumeLevel + ")" : "");
            menuItems[2] = texts.getLine(8) + " " + string;
            i++;
        }
        menuItems[i] = texts.getLine(3);
        i++;
        menuItems[i] = texts.getLine(4);
        i++;
        menuItems[i] = texts.getLine(5);
        i++;
        if (bonusUnlocked) {
            menuItems[i] = texts.getLine(6);
            i++;
        }
        menuItems[i] = texts.getLine(7);
        i++;
        menuCount = i;
        refreshMenu();
    }

    /**
     * Options menu loop; each choice rebuilds the rows so their labels show the new state.
     */
    final void runOptions() throws MapLoadException {
        buildOptionsMenu();
        menuCursor = 0;
        selectStartTime = -1L;
        while (true) {
            long now = view.getElapsedTime();
            updateCamera(true, true, true, false, true, false);
            renderFrame();
            if (selectStartTime == -1L && !pollMenuInput(now)) {
                return;
            }
            if (selectStartTime != -1L && now - selectStartTime > 1500L) {
                selectStartTime = -1L;
                String string;
                if ((string = menuItems[menuCursor]).equals(texts.getLine(12))) {
                    return;
                }
                // Toggle the stored control layout flag; it is read at the next start
                if (string.startsWith(texts.getLine(32))) {
                    saveData[7] = saveData[7] == 0 ? (byte) 1 : (byte) 0;
                    showCenteredText(texts.getLine(51));
                }
                // Toggle simple level design
                if (string.startsWith(texts.getLine(33))) {
                    simpleLevel = !simpleLevel;
                }
                // Toggle hints
                if (string.startsWith(texts.getLine(44))) {
                    hintsOn = !hintsOn;
                }
                // Rebuild menu items
                buildOptionsMenu();
            }
        }
    }

    final void buildOptionsMenu() {
        // The control-layout row reuses the on/off labels, showing on when digit 7 is 1.
        menuItems[0] = texts.getLine(32) + " " + soundLabel(saveData[7] == 1);
        menuItems[1] = texts.getLine(12);
        menuCount = 2;
        refreshMenu();
    }

    /**
     * Stage menu; returns true with stageIndex 1–4, false on back or cancel. The locked row only
     * shakes.
     */
    final boolean runStageSelect() throws MapLoadException {
        buildStageMenu();
        menuCursor = 0;
        selectStartTime = -1L;
        while (true) {
            long now = view.getElapsedTime();
            updateCamera(true, true, true, menuItems[menuCursor].equals(texts.getLine(30)), true, false);
            renderFrame();
            if (selectStartTime == -1L && !pollMenuInput(now)) {
                return false;
            }
            if (selectStartTime != -1L && now - selectStartTime > 1500L) {
                selectStartTime = -1L;
                String string;
                if ((string = menuItems[menuCursor]).equals(texts.getLine(12))) {
                    return false;
                }
                if (!string.equals(texts.getLine(30))) {
                    stageIndex = menuCursor + 1;
                    return true;
                }
            }
        }
    }

    final void buildStageMenu() {
        int i;
        for (i = 0; i < 4; i++) {
            // The last stage is locked until all goals are met
            if (!allGoalsMet() && i == 3) {
                menuItems[i] = texts.getLine(30);
            } else {
                menuItems[i] = texts.getLine(36 + i) + (medalsEarned[i] ? " " + texts.getLine(34) : "");
            }
        }
        menuItems[i] = texts.getLine(12);
        i++;
        menuCount = i;
        refreshMenu();
    }

    /**
     * Endless-mode level picker over a ring of 21 entries (20 levels and back) shown on the eight
     * signpost rows. Rows 0–3 run forward from position and rows 4–7 backward, so stepping onto
     * row 2 or row 6 rebuilds the list two places on with the same entry at row 0. Snap mode keeps
     * the signpost from visibly spinning back.
     */
    final boolean runLevelList() throws MapLoadException {
        int position = 0;
        buildLevelList(0);
        menuCursor = 0;
        selectStartTime = -1L;
        int halfBox = view.images[5].getWidth() / 2;
        messageY = view.height <= 160 ? 0 : 20;
        messageElapsed = messageDuration;
        while (true) {
            String string = menuItems[menuCursor];
            long currentTime = view.getElapsedTime();
            boolean isBack = string.equals(texts.getLine(12));
            updateCamera(isBack, true, true, false, true, true);
            if (!isBack) {
                // Draw the best time and the medal limits of this level
                int levelNo = Integer.parseInt(string.substring(texts.getLine(15).length() + 1));
                byte goal = goalScores[levelNo - 1];
                int score = saveData[32 + (levelNo - 1) * 2] * 10 + saveData[33 + (levelNo - 1) * 2];
                int xPos = view.halfWidth - halfBox;
                int yPos = view.height <= 160 ? 0 : 20;
                // First row: the best time and its medal; second row: the medal limits goal, goal
                // + 5 and goal + 10. With goal 48 those show medals 0, 1 and 2.
                drawLevelResult(xPos, yPos, score, goal);
                yPos += 30;
                view.drawBob(5, xPos, yPos, 0);
                drawLevelBox(xPos, yPos, goal, goal);
                xPos += 40;
                drawLevelBox(xPos, yPos, goal + 5, goal);
                xPos += 40;
                drawLevelBox(xPos, yPos, goal + 10, goal);
            }
            renderFrame();
            if (selectStartTime == -1L) {
                if (!pollMenuInput(currentTime)) {
                    return false;
                }
                // Moving past the visible items scrolls the list
                if (menuCursor == 2 || menuCursor == 6) {
                    if (menuCursor == 6) {
                        // Going back two from 0 wraps to 19.
                        position -= 2;
                        if (position < 0) {
                            position += 21;
                        }
                    } else {
                        position += 2;
                        if (position > 20) {
                            // Going forward past the end wraps: 20 + 2 = 22 becomes 1.
                            position -= 21;
                        }
                    }
                    menuCursor = 0;
                    buildLevelList(position);
                }
            }
            if (selectStartTime != -1L && currentTime - selectStartTime > 1500L) {
                selectStartTime = -1L;
                String selected;
                if ((selected = menuItems[menuCursor]).startsWith(texts.getLine(15))) {
                    levelNumber = Integer.parseInt(selected.substring(texts.getLine(15).length() + 1));
                    return true;
                }
                if (selected.equals(texts.getLine(12))) {
                    return false;
                }
            }
        }
    }

    /**
     * Picks medal 0 for a time at or under goal, 1 within 5 seconds over, 2 beyond: goal 48 and
     * time 51 give medal 1.
     */
    final void drawLevelBox(int x, int y, int score, int goal) {
        int medal = 2;
        if (score - goal <= 5) {
            medal = 1;
        }
        if (score - goal <= 0) {
            medal = 0;
        }
        drawMedal(x, y + 6, medal);
        view.resetClip();
        // Show the time
        view.drawTextRight(0, x + 18, y + 6, "(" + score + ")");
    }

    final void buildLevelList(int offset) {
        int i;
        for (i = 0; i < 8; i++) {
            // The list wraps around, with an entry for "back" after the last level
            int item;
            // Offset 0 lists levels 1–4, then 18, 19, 20 and back; item 20 of the ring is the back
            // entry.
            if ((item = (offset + (i < 4 ? i : i + 13)) % 21) != 20) {
                menuItems[i] = texts.getLine(15) + " " + (item + 1);
            } else {
                menuItems[i] = texts.getLine(12);
            }
        }
        menuCount = i;
        refreshMenu();
    }

    /**
     * Redraws the eight menu rows into the 128 × 128 image, each on the image-1 background with a
     * two-pixel orange shadow, then copies it into the signpost texture. The first call creates
     * the image and attaches it, so slot 9 must already hold the signpost.
     */
    final void refreshMenu() {
        // Create the menu bitmap and its texture on first use
        if (menuImage == null) {
            menuImage = Image.createImage(128, 128);
            offscreenGraphics = menuImage.getGraphics();
            offscreenGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            // The three-argument constructor makes a mutable Image2D, which set() below requires.
            menuSprite = new Image2D(Image2D.RGBA, 128, 128);
            menuPixels = new int[16384];
            menuPixelBytes = new byte[65536];
            view.meshes[9].getAppearance(0).getTexture(0).setImage(menuSprite);
        }
        for (int i = 0; i < 8; i++) {
            offscreenGraphics.drawImage(view.images[1], 0, i * 16, Graphics.TOP | Graphics.LEFT);
            String menuString;
            if (i < menuCount) {
                menuString = menuItems[i];
            } else {
                menuString = "";
            }
            // Draw a shadow, then the text
            int y = i * 16 + menuScroll;
            offscreenGraphics.setColor(204, 136, 0);
            offscreenGraphics.drawString(menuString, 63, y, Graphics.TOP | Graphics.HCENTER);
            offscreenGraphics.drawString(menuString, 65, y, Graphics.TOP | Graphics.HCENTER);
            offscreenGraphics.setColor(0, 0, 0);
            offscreenGraphics.drawString(menuString, 64, y, Graphics.TOP | Graphics.HCENTER);
        }
        // Convert the bitmap to RGBA bytes
        menuImage.getRGB(menuPixels, 0, 128, 0, 0, 128, 128);
        for (int i = 0; i < 16384; i++) {
            // ARGB ints become RGBA bytes: 0xFF336699 gives 0x33, 0x66, 0x99, 0xFF.
            menuPixelBytes[i * 4] = (byte) ((menuPixels[i] & 0xff0000) >> 16);
            menuPixelBytes[i * 4 + 1] = (byte) ((menuPixels[i] & 0xff00) >> 8);
            menuPixelBytes[i * 4 + 2] = (byte) (menuPixels[i] & 0xff);
            // The shift sign-extends, but the byte cast keeps the low eight bits, which are the
            // alpha.
            menuPixelBytes[i * 4 + 3] = (byte) ((menuPixels[i] & ~0xffffff) >> 24);
        }
        menuSprite.set(0, 0, 128, 128, menuPixelBytes);
    }

    public final void playCue(int cueNumber, int playCount) {
        if (soundOn) {
            // Volume 0–5 becomes 0–100: level 3 plays at 60.
            view.playSound(cueNumber, playCount, volumeLevel * 100 / 5);
        }
    }

    private final boolean confirmRetry() throws MapLoadException {
        // Display the number of retries
        showMessage(texts.getLine(19) + " (" + retries + ")", 1000);
        // Count down; returns true if the user takes the retry in time
        for (int i = 9; i >= 0; i--) {
            // Action 5 or 6 ends a count message early and takes the retry.
            if (showMessageWait(texts.getLine(20) + " " + i, 1000, false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the character image with a prompt until action 5 is pressed, then frees the intro
     * images.
     */
    final void showIntro() throws MapLoadException {
        int out = 0;
        int centerX = view.halfWidth;
        view.loadBob(21, "/pics/chara_full.png");
        view.loadBob(5, "/pics/info_message.png");
        loadTitleImage();
        int halfBox = view.images[5].getWidth() / 2;
        // The prompt sits at four fifths of the screen height
        int promptY;
        // The prompt sits at four fifths of the height but never lower than 20 pixels above the
        // bottom.
        if ((promptY = view.height / 5 * 4) > view.height - 20) {
            promptY = view.height - 20;
        }
        // Images smaller than the screen need the background cleared around them
        boolean fillBackground = !(view.images[21].getWidth() >= view.width
                && view.images[21].getHeight() >= view.height);
        long startTime = view.getElapsedTime();
        do {
            long elapsed = view.getElapsedTime() - startTime;
            if (fillBackground) {
                view.graphics.fillRect(0, 0, view.width, view.height);
            }
            view.drawBob(21, view.halfWidth - view.images[21].getWidth() / 2, 0, 0);
            // Blinking, bobbing prompt
            if (elapsed / 500L % 4L > 0L) {
                int offset = view.getCosine((int) (elapsed / 10L % 360L)) / 20;
                view.drawBob(5, centerX - halfBox, promptY + offset, 0);
                view.drawText(0, centerX, promptY + offset + 6, texts.getLine(11));
            }
            renderFrame();
            Thread.yield();
            if (isActionPressed(5, true)) {
                out = 1;
            }
        } while (out == 0);
        // Clean up the resources before going onto the main menu
        view.unloadImage(21);
        view.unloadImage(5);
        view.unloadImage(9);
        System.gc();
    }

    /**
     * Orbits the camera around the level for up to 18 seconds or until action 5, showing the level
     * name. Far distances and marker sizes are raised for the overview and restored afterwards,
     * and fog is taken off world-2 tile nodes during the orbit and put back.
     */
    private final void flyInCamera() throws MapLoadException {
        float normalScale = 3.0F;
        float flyScale = 20.0F;
        Fog fog = null;
        long startTime;
        long frameStartTime = startTime = view.getElapsedTime();
        // Near and far planes are 100 times the normal ones so the whole level fits.
        view.camera.setPerspective(60.0F, (float) view.width / view.height, 1.0F * 100.0F, 1000.0F * 100.0F);
        view.meshes[5].setScale(flyScale, flyScale, flyScale);
        view.meshes[6].setScale(flyScale, flyScale, flyScale);
        // Starts at 0, since frameStartTime equals startTime.
        messageElapsed = (int) (frameStartTime - startTime);
        messageX = view.halfWidth;
        // No fog while viewing the level from afar
        if (worldOfLevel(levelNumber) == 2 && !simpleLevel) {
            // All tile nodes share the fog from loadAppearance, so slot 20's fog is kept to
            // restore them.
            fog = view.meshes[20].getAppearance(0).getFog();
            for (int i = 20; i < levelNodeEnd; i++) {
                view.meshes[i].getAppearance(0).setFog(null);
            }
        }
        view.overlayEnabled = false;
        while (messageElapsed < 18000 && !isActionPressed(5, true)) {
            long now = view.getElapsedTime();
            // The angle advances elapsed/100 degrees, 10° per second, so 18 seconds cover half a
            // circle.
            placeCameraOrbit((float) messageElapsed);
            renderScene(now, false);
            renderHud(0, now);
            // Display the level name
            messageElapsed = (int) (view.getElapsedTime() - startTime);
            messageText = texts.getLine(15) + " " + levelNumber;
            messageY = view.height - 30;
            drawMessage();
            // On level 20 an extra message shows for alternate 2-second spans.
            if (levelNumber == 20 && messageElapsed / 2000 % 2 == 0 && !endlessMode) {
                messageText = texts.getLine(47);
                messageY = view.halfHeight;
                drawMessage();
            }
            messageText = "";
            renderFrame();
        }
        view.overlayEnabled = true;
        if (worldOfLevel(levelNumber) == 2 && !simpleLevel) {
            for (int i = 20; i < levelNodeEnd; i++) {
                view.meshes[i].getAppearance(0).setFog(fog);
            }
        }
        view.camera.setPerspective(60.0F, (float) view.width / view.height, 1.0F, 1000.0F);
        view.meshes[5].setScale(normalScale, normalScale, normalScale);
        view.meshes[6].setScale(normalScale, normalScale, normalScale);
        view.clearStates();
    }

    /**
     * Called after level 20: gives the stage medal, then shows the finish message, a first-medal
     * message and an all-medals message as they apply.
     */
    private final void showLevelComplete() throws MapLoadException {
        boolean complete = true;
        playerState = 0;
        boolean alreadyHadOne = hasAnyMedal();
        medalsEarned[stageIndex - 1] = true;
        for (int i = 0; i < 4; i++) {
            complete &= medalsEarned[i];
        }
        showCenteredText(texts.getLine(53) + " " + texts.getLine(35 + stageIndex) + " " + texts.getLine(49));
        if (!alreadyHadOne && hasAnyMedal()) {
            showCenteredText(texts.getLine(59));
        }
        if (complete) {
            showCenteredText(texts.getLine(54));
        }
    }

    /**
     * Outside play every tile node is enabled. During play all are disabled, then those inside a
     * triangle from the camera to two points levelRadius away at heading ±45° are enabled by
     * scanning it row by row, plus the 3 × 3 tiles around the camera.
     */
    private final void showVisibleTiles(boolean isStartSequence) {
        for (int node = 20; node < levelNodeEnd; node++) {
            Node mesh;
            if ((mesh = view.meshes[node]) != null) {
                mesh.setRenderingEnable(!isStartSequence);
            }
        }
        // Outside the game every tile is shown
        if (!isStartSequence) {
            return;
        }
        // The merged floor of simple mode is never culled.
        if (simpleLevel) {
            view.meshes[20].setRenderingEnable(true);
        }
        // The view triangle: the camera and two far corners 45 degrees to either side
        float fov = 0.7853982F;
        float orgX = cameraX;
        float minX = levelRadius * (float) Math.cos(heading + fov) + cameraX;
        float maxX = levelRadius * (float) Math.cos(heading - fov) + cameraX;
        float nearZ = cameraZ;
        float minZ = levelRadius * (float) Math.sin(heading + fov) + cameraZ;
        float maxZ = levelRadius * (float) Math.sin(heading - fov) + cameraZ;
        // Sort the three corners by z
        float iterX;
        float iterZ;
        float endX;
        float endZ;
        float pointX2;
        float pointZ2;
        // The three corners are ordered by z: iter lowest, end middle, point2 highest.
        if (nearZ <= minZ && nearZ <= maxZ) {
            iterX = orgX;
            iterZ = nearZ;
            if (minZ <= maxZ) {
                endX = minX;
                endZ = minZ;
                pointX2 = maxX;
                pointZ2 = maxZ;
            } else {
                endX = maxX;
                endZ = maxZ;
                pointX2 = minX;
                pointZ2 = minZ;
            }
        } else if (minZ <= nearZ && minZ <= maxZ) {
            iterX = minX;
            iterZ = minZ;
            if (nearZ <= maxZ) {
                endX = orgX;
                endZ = nearZ;
                pointX2 = maxX;
                pointZ2 = maxZ;
            } else {
                endX = maxX;
                endZ = maxZ;
                pointX2 = orgX;
                pointZ2 = nearZ;
            }
        } else {
            iterX = maxX;
            iterZ = maxZ;
            if (nearZ <= minZ) {
                endX = orgX;
                endZ = nearZ;
                pointX2 = minX;
                pointZ2 = minZ;
            } else {
                endX = minX;
                endZ = minZ;
                pointX2 = orgX;
                pointZ2 = nearZ;
            }
        }
        // Slopes of the triangle edges per row
        float orgDeltaX = (iterX - endX) * TILE_WIDTH / (iterZ - endZ);
        float deltaX = (iterX - pointX2) * TILE_WIDTH / (iterZ - pointZ2);
        float endDeltaX = (endX - pointX2) * TILE_WIDTH / (endZ - pointZ2);
        float iterLeft = iterX;
        float iterRight = iterX;
        boolean left = true;
        // The scan stops at the far corner or the map's last row, whichever is nearer.
        float lastRow = Math.min(level.rows * TILE_WIDTH, pointZ2);
        visibleNodes = 0;
        // Scan the triangle row by row
        for (float rowZ = iterZ; rowZ <= lastRow; rowZ += TILE_WIDTH) {
            if (rowZ >= 0.0F) {
                if (iterLeft < iterRight) {
                    showTileRow(iterLeft, iterRight, rowZ);
                } else {
                    showTileRow(iterRight, iterLeft, rowZ);
                }
            }
            iterRight += deltaX;
            // The left edge follows iter→end until it passes the middle corner, then end→point2;
            // the right edge follows iter→point2 all the way.
            if (left) {
                iterLeft += orgDeltaX;
                if (rowZ > endZ) {
                    // Once past the middle corner the left edge is recomputed from that corner, so
                    // it does not drift.
                    iterLeft = endX + (rowZ - endZ) * (endDeltaX / TILE_WIDTH);
                    left = false;
                }
            } else {
                iterLeft += endDeltaX;
            }
        }
        // Always show the tiles around the camera
        for (float xDelta = -1.0F; xDelta <= 1.0F; xDelta += 1.0F) {
            for (float zDelta = -1.0F; zDelta <= 1.0F; zDelta += 1.0F) {
                // Truncation gives the tile indices; out-of-map ones are filtered below.
                int x = (int) (cameraX / TILE_WIDTH + xDelta);
                int z = (int) (cameraZ / TILE_WIDTH + zDelta);
                int node;
                if (x >= 0 && z >= 0 && x < level.cols && z < level.rows && (node = tileNodeIndex[x][z]) >= 0) {
                    view.meshes[node].setRenderingEnable(true);
                    visibleNodes++;
                }
            }
        }
    }

    /**
     * Enables the tile meshes of row z/70 from begin to end, clamped to the map width, sampling
     * every 70 units from begin. An index error is printed rather than stopping the frame.
     */
    private final void showTileRow(float begin, float end, float z) {
        int row = (int) (z / TILE_WIDTH);
        float last = Math.min(level.cols * TILE_WIDTH, end);
        for (float i = Math.max(0.0F, begin); i < last; i += TILE_WIDTH) {
            try {
                int node;
                if ((node = tileNodeIndex[(int) (i / TILE_WIDTH)][row]) >= 0) {
                    view.meshes[node].setRenderingEnable(true);
                    visibleNodes++;
                }
            } catch (Exception ex) {
                System.out.println("Error!!! " + (int) (i / TILE_WIDTH) + ", " + row);
            }
        }
    }

    /**
     * Reports why the run stopped and offers a retry when retries are left. true replays the same
     * level, since levelNumber is unchanged; playFrames then starts the clock at secondsLeft (0
     * after a time-out) plus the bonus.
     */
    private final boolean handleOutOfTime(long now) throws MapLoadException {
        playCue(4, 1);
        if (remainingTime <= 0) {
            showMessage(texts.getLine(21), 3000);
        } else if (secondsLeft == 0 && !endlessMode || secondsLeft >= 99 && endlessMode) {
            showMessage(texts.getLine(22), 3000);
        }
        // Retry?
        if (retries > 0 && confirmRetry()) {
            view.stopPlayer(4);
            retries--;
            for (int i = 0; i < collectedFlags.length; i++) {
                collectedFlags[i] = false;
            }
            remainingTime = timeLimit;
            return true;
        }
        showMessage(texts.getLine(18), 3000);
        view.stopPlayer(4);
        return false;
    }

    /**
     * Reads the turn and tilt keys, eases the tilt, then collects, moves the ball and updates the
     * tile under it, and stores the new position as prevBall. Keys are ignored while falling or
     * finished.
     */
    private final void updatePhysics(long now) {
        float desiredRoll = 0.0F;
        float desiredPitch = 0.0F;
        // blend is the frame time over 500 ms: a 50 ms frame moves 10 % of the way to the target
        // tilt.
        float blend = (now - lastFrameTime) / 500.0F;
        boolean released = true;
        if (blend > 1.0F) {
            blend = 1.0F;
        }
        if ((playerState & (FALLING_FLAG | FINISHED_FLAG)) == 0) {
            if (isActionPressed(1, false)) {
                // Roll the camera and start turning left
                desiredRoll = -0.7853982F;
                // A new turn records its start heading and time only when the flag was not already
                // set.
                if ((playerState & TURN_LEFT_FLAG) == 0) {
                    turnStartTime = view.getElapsedTime();
                    turnStartHeading = heading;
                    playerState = TURN_LEFT_FLAG;
                }
                released = false;
            }
            if (isActionPressed(2, false)) {
                desiredRoll = 0.7853982F;
                if ((playerState & TURN_RIGHT_FLAG) == 0) {
                    turnStartTime = view.getElapsedTime();
                    turnStartHeading = heading;
                    playerState = TURN_RIGHT_FLAG;
                }
                released = false;
            }
            // Tilting the level accelerates or brakes the ball
            if (isActionPressed(3, false)) {
                // π/8 of pitch: forward accelerates, backward brakes and reverses.
                desiredPitch = 0.3926991F;
            }
            if (isActionPressed(4, false)) {
                desiredPitch = -0.3926991F;
            }
            // With no turn key held the turn flags are cleared; this branch never runs while
            // falling or finished, so those flags survive.
            if (released) {
                playerState = 0;
            }
        }
        if (blend > 0.99F) {
            tiltRoll = desiredRoll;
        } else {
            tiltRoll = desiredRoll * blend + prevRoll * (1.0F - blend);
        }
        // Small leftovers snap to zero: under π/80 for roll and π/160 for pitch.
        if (desiredRoll == 0.0F && Math.abs(tiltRoll) < 0.03926991F) {
            tiltRoll = 0.0F;
        }
        if (blend > 0.99F) {
            tiltPitch = desiredPitch;
        } else {
            tiltPitch = desiredPitch * blend + prevPitch * (1.0F - blend);
        }
        if (desiredPitch == 0.0F && Math.abs(tiltPitch) < 0.019634955F) {
            tiltPitch = 0.0F;
        }
        prevRoll = tiltRoll;
        prevPitch = tiltPitch;
        lastFrameTime = now;
        checkCollectibles(now);
        updateBallPhysics(now);
        updateTileState(now);
        // Save the previous position of the ball
        prevBallX = ballX;
        prevBallZ = ballZ;
    }

    /**
     * Moves the cursor with actions 3 and 4, wrapping at both ends, and marks a confirmation by
     * setting selectStartTime. Returns false when action 6 or cancel was pressed.
     */
    final boolean pollMenuInput(long startTime) {
        Thread.yield();
        if (isActionPressed(4, true)) {
            if (menuCursor + 1 < menuCount) {
                menuCursor++;
            } else {
                menuCursor = 0;
            }
        }
        if (isActionPressed(3, true)) {
            if (menuCursor > 0) {
                menuCursor--;
            } else {
                menuCursor = menuCount - 1;
            }
        }
        if (isActionPressed(5, true) || isConfirmPressed()) {
            selectStartTime = startTime;
        }
        if (!isActionPressed(6, true) && !isCancelPressed()) {
            return true;
        }
        return false;
    }

    /**
     * After a cleared level, asks on a static summary box whether to save; '1' writes the new
     * level, stage and time into the chosen slot and '2' skips. The keys are polled every 100 ms
     * without redrawing.
     */
    private final void saveRecord() throws MapLoadException {
        playCue(3, 1);
        view.setGray(0);
        showMessage(texts.getLine(23), 3000);
        // Ask whether to save the progress
        summaryLines[0] = texts.getLine(27);
        summaryLines[1] = "1- " + texts.getLine(28);
        summaryLines[2] = "2- " + texts.getLine(29);
        summaryCount = 3;
        drawSummary(view.graphics);
        renderFrame();
        boolean out = false;
        view.clearStates();
        while (!out) {
            if (view.isKeyDown(49)) {
                view.setKeyState(49, false);
                // Store level, stage and time in the slot in use
                int saveRec = savedSlot * 8 + 8;
                saveData[saveRec] = (byte) (levelNumber / 10);
                saveData[saveRec + 1] = (byte) (levelNumber % 10);
                saveData[saveRec + 2] = (byte) stageIndex;
                // secondsLeft 137 is stored as the digits 1, 3 and 7.
                saveData[saveRec + 3] = (byte) (secondsLeft / 100);
                saveData[saveRec + 4] = (byte) (secondsLeft % 100 / 10);
                saveData[saveRec + 5] = (byte) (secondsLeft % 10);
                writeSaveData();
                out = true;
            }
            if (view.isKeyDown(50)) {
                view.setKeyState(50, false);
                out = true;
            }
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * While the ball stays on one tile, fades a disappearing tile and marks it vanished after a
     * second. When it changes tile, restores the tile just left and applies the effect of the new
     * one: a push, a slowdown or the normal speed cap.
     */
    private final void updateTileState(long now) {
        if ((playerState & (FALLING_FLAG | FINISHED_FLAG)) == 0
                && (int) (ballX / TILE_WIDTH) == (int) (prevBallX / TILE_WIDTH)
                && (int) (ballZ / TILE_WIDTH) == (int) (prevBallZ / TILE_WIDTH)) {
            // Still on the same tile: a disappearing tile fades out within a second
            if (level.getTile(ballX, ballZ, 0) == 10) {
                // Example: 400 ms after entering, alpha is 0.6.
                float alpha = 1.0F - (now - this.lastTrapTime) / 1000.0F;
                int x = (int) (ballX / TILE_WIDTH);
                int z = (int) (ballZ / TILE_WIDTH);
                int node = tileNodeIndex[x][z];
                if (alpha > 0.0F) {
                    view.meshes[node].setAlphaFactor(alpha);
                    return;
                }
                view.meshes[node].setAlphaFactor(0.0F);
                // A negative id marks the tile as vanished
                level.tiles[0][x][z] *= -1;
            }
            return;
        }
        // Restore a disappearing tile that was just left
        if (Math.abs(level.getTile(prevBallX, prevBallZ, 0)) == 10) {
            int x = (int) (prevBallX / TILE_WIDTH);
            int z = (int) (prevBallZ / TILE_WIDTH);
            view.meshes[tileNodeIndex[x][z]].setAlphaFactor(1.0F);
            level.tiles[0][x][z] = 10;
        }
        if ((playerState & (FALLING_FLAG | FINISHED_FLAG)) != 0) {
            return;
        }
        // Deal with the tile just entered
        int curTile = level.getTile(ballX, ballZ, 0);
        // Entering any tile restarts the fade clock.
        this.lastTrapTime = now;
        switch (curTile) {
            case 5:
                // Speed-up tiles push the ball in their direction
                bounceOffWall(ballMaxSpeed, 0.0F, 0.0F);
                break;
            case 6:
                bounceOffWall(0.0F, -ballMaxSpeed, 3.1415927F * 1.5F);
                break;
            case 7:
                bounceOffWall(-ballMaxSpeed, 0.0F, 3.1415927F);
                break;
            case 8:
                bounceOffWall(0.0F, ballMaxSpeed, 3.1415927F * 0.5F);
                break;
            case 9:
                // A slow tile halves the speed and caps it at a quarter: 70 becomes 17.5.
                speed /= 2.0F;
                maxSpeed = ballMaxSpeed / 4.0F;
                break;
            default:
                maxSpeed = ballMaxSpeed;
                break;
        }
        // Only plain floor (ids 1–4) becomes the recovery point.
        if (curTile < 5 && curTile > 0) {
            safeTileX = (int) (ballX / TILE_WIDTH);
            safeTileZ = (int) (ballZ / TILE_WIDTH);
        }
    }

    /**
     * Endless-mode result: the time is capped at 99 and kept when strictly lower than the stored
     * best, which defaults to 99. Reaching every goal for the first time shows the stage-4 unlock
     * message.
     */
    final void saveHighScore() throws MapLoadException {
        playCue(3, 1);
        if (secondsLeft > 99) {
            secondsLeft = 99;
        }
        int score = saveData[32 + (levelNumber - 1) * 2] * 10 + saveData[33 + (levelNumber - 1) * 2];
        showMessage(texts.getLine(23), 3000);
        // See if a new best time needs to be saved
        if (score > secondsLeft) {
            boolean hadAllGoals = allGoalsMet();
            saveData[32 + (levelNumber - 1) * 2] = (byte) (secondsLeft / 10);
            saveData[33 + (levelNumber - 1) * 2] = (byte) (secondsLeft % 10);
            drawLevelResult(view.halfWidth - view.images[5].getWidth() / 2, view.height <= 160 ? 0 : 20,
                    secondsLeft, goalScores[levelNumber - 1]);
            showMessage(texts.getLine(57), 4000);
            if (!hadAllGoals && allGoalsMet()) {
                showCenteredText(texts.getLine(46));
            }
        }
    }

    final void closeRecords() {
        try {
            view.recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Opens the "LandaVanData" store, creating its record from the defaults when empty, reads the
     * record back and turns its characters into digit bytes. If the store cannot be opened or
     * read, the defaults are used. Applies volume, hints, control layout and medals from the
     * digits.
     */
    final void loadSaveData() {
        // Defaults: eight settings digits, three empty save slots, then 20 best times of 99
        String defaultRecords = "51000000" + "000000  ";
        defaultRecords = defaultRecords + "000000  ";
        String saveString = defaultRecords + "000000  ";
        for (int i = 0; i < 20; i++) {
            saveString = saveString + "99";
        }
        if (view.openStore("LandaVanData")) {
            int recordCount;
            if ((recordCount = view.getRecordCount()) == 0) {
                System.out.println("RMS data created");
                view.addRecord("", saveString);
            } else {
                System.out.println("RMS data opened (" + recordCount + " records)");
            }
            try {
                int id = view.recordStore.getNextRecordID();
                saveString = view.readLastRecord(id);
                System.out.println("Load saved data: " + saveString);
            } catch (Exception ex) {
            }
        }
        // The data is stored as digit characters
        // Each character minus '0' (48) gives its digit; the spaces in the slots become -16.
        saveData = saveString.getBytes();
        for (int i = 0; i < saveData.length; i++) {
            saveData[i] -= 48;
        }
        // The default first digit '5' gives full volume.
        volumeLevel = saveData[0];
        soundOn = volumeLevel != 0;
        // The stored digit 1 is not read back; simple levels are always on after loading.
        simpleLevel = true;
        hintsOn = saveData[2] != 0;
        GameCanvas.landscape = saveData[7] != 0;
        for (int i = 0; i < 4; i++) {
            medalsEarned[i] = saveData[i + 3] != 0;
        }
    }

    /**
     * Copies the settings into saveData, then writes it as digit characters over record 1. When
     * the store is not open it returns after the copy.
     */
    final void writeSaveData() {
        saveData[0] = (byte) volumeLevel;
        saveData[1] = simpleLevel ? (byte) 1 : (byte) 0;
        saveData[2] = hintsOn ? (byte) 1 : (byte) 0;
        for (int i = 0; i < 4; i++) {
            if (medalsEarned[i]) {
                saveData[i + 3] = 1;
            } else {
                saveData[i + 3] = 0;
            }
        }
        // Give up if the record store is not open
        try {
            // This call fails when the store is not open.
            view.recordStore.getNextRecordID();
        } catch (Exception ex) {
            return;
        }
        try {
            // Store as digit characters
            for (int i = 0; i < saveData.length; i++) {
                // Converted in place; the loop after the try turns the bytes back into digit
                // values, whether or not setRecord succeeded.
                saveData[i] += 48;
            }
            view.recordStore.setRecord(1, saveData, 0, saveData.length);
        } catch (RecordStoreNotOpenException ex) {
        } catch (InvalidRecordIDException ex) {
        } catch (RecordStoreException ex) {
        }
        for (int i = 0; i < saveData.length; i++) {
            saveData[i] -= 48;
        }
    }

    /**
     * Prepares the ball for a run: stops it, clears its state and sets the stage's speed (120 on
     * stage 4, 70 otherwise) and turn rate (45°/s on stage 3, 60°/s otherwise). maxSpeed is set by
     * updateTileState on the first tile entered.
     */
    final void resetBall(long startTime) {
        prevBallX = ballX;
        prevBallZ = ballZ;
        speed = 0.0F;
        rollDistance = 0.0F;
        playerState = 0;
        lastPhysicsTime = startTime;
        // Stage 4 has a faster ball
        if (stageIndex == 4) {
            ballMaxSpeed = 120.0F;
        } else {
            ballMaxSpeed = 70.0F;
        }
        // Stage 3 turns slower
        if (stageIndex == 3) {
            turnSpeed = 0.7853982F;
        } else {
            turnSpeed = 1.0471976F;
        }
        view.clearStates();
    }

    /**
     * Makes every vanished tile (−10) visible and solid again; called when the ball is returned
     * after a fall.
     */
    private final void restoreTiles() {
        for (int x = 0; x < level.cols; x++) {
            for (int z = 0; z < level.rows; z++) {
                // Restore vanished tiles
                if (level.tiles[0][x][z] == -10) {
                    view.meshes[tileNodeIndex[x][z]].setAlphaFactor(1.0F);
                    level.tiles[0][x][z] = 10;
                }
            }
        }
    }

    private final void setLevelState(int newLevel, int newStage, int newTime) {
        levelNumber = newLevel;
        stageIndex = newStage;
        secondsLeft = newTime;
    }

    /**
     * Shows a message without blocking: renderHud draws it for five seconds, and elapsed 0
     * restarts the opening animation.
     */
    final void showHint(String text, long startTime) {
        messageText = text;
        messageElapsed = 0;
        messageStart = startTime;
    }

    /**
     * Points the heading from the ball to the goal model, which findStartAndGoal has already
     * placed.
     */
    private final void aimAtGoal() {
        float[] translation = new float[3];
        // Turn the ball towards the goal marker
        view.meshes[6].getTranslation(translation);
        float diffX = translation[0] - ballX;
        float diffZ = translation[2] - ballZ;
        heading = view.arcTan(diffZ / diffX);
        if (view.sign(diffZ) < 0.0F) {
            heading -= 3.1415927F;
        }
    }

    /**
     * Writes four (u, v) pairs in strip order: (s1, s2), (s1, s4), (s3, s2), (s3, s4), matching
     * vertices stored as (x0, z0), (x0, z1), (x1, z0), (x1, z1), so u follows x and v follows z.
     */
    private final void putQuad(short s1, short s2, short s3, short s4, short[] vertice, int offset) {
        int i = offset;
        vertice[i++] = s1;
        vertice[i++] = s2;
        vertice[i++] = s1;
        vertice[i++] = s4;
        vertice[i++] = s3;
        vertice[i++] = s2;
        vertice[i++] = s3;
        vertice[i] = s4;
    }

    /**
     * Writes the pairs (s3, s2), (s1, s2), (s3, s4), (s1, s4): the texture turns a quarter, with v
     * following x and u running against z. With (0, 0, 1000, 797) the first vertex gets (1000, 0)
     * and the second (0, 0).
     */
    private final void putQuadMirror(short s1, short s2, short s3, short s4, short[] vertice, int offset) {
        int i = offset;
        vertice[i++] = s3;
        vertice[i++] = s2;
        vertice[i++] = s1;
        vertice[i++] = s2;
        vertice[i++] = s3;
        vertice[i++] = s4;
        vertice[i++] = s1;
        vertice[i] = s4;
    }

    /**
     * Shows a logo in 3-pixel columns that ripple on a cosine wave whose size drops to zero over
     * duration − 2000 ms; the image then holds still until duration has passed. A missing image
     * returns at once.
     */
    final void showLoadingScreen(String filename, int duration) throws MapLoadException {
        // The wave settles during all but the last two seconds
        int waveDuration = duration - 2000;
        Image image;
        try {
            image = Image.createImage(filename);
        } catch (IOException ex) {
            System.out.println("Error: " + filename);
            return;
        }
        long startTime = view.getElapsedTime();
        int imageHeight = image.getHeight();
        int imageWidth = image.getWidth();
        int imageX = view.halfWidth - imageWidth / 2;
        int imageY = view.halfHeight - imageHeight / 2;
        view.setGray(0);
        view.graphics.fillRect(0, 0, view.width, view.height);
        do {
            int progress;
            // Progress runs 0 to 1000: with duration 8000, 3000 ms in gives 500.
            if ((progress = (int) (view.getElapsedTime() - startTime) * 1000 / waveDuration) > 1000) {
                progress = 1000;
            }
            view.graphics.fillRect(imageX, 0, imageWidth, view.height);
            // Draw the logo in 3 pixel wide strips following a fading wave
            for (int x = 0; x < imageWidth; x += 3) {
                view.graphics.setClip(view.halfWidth - imageWidth / 2 + x, 0, 3, view.height);
                view.graphics.drawImage(image, imageX,
                        imageY + (1000 - progress) * view.getCosine((progress * 1440 / 1000 + x * 4) % 360) / 4000, Graphics.TOP | Graphics.LEFT);
            }
            view.resetClip();
            renderFrame();
        } while (view.getElapsedTime() - startTime < duration);
        System.gc();
    }

    /**
     * Loads a text file, wraps it to the screen and scrolls it until action 5 or a soft key.
     * Without scroll it moves one line every 800 ms; with scroll it stays still and actions 3 and
     * 4 page up and down.
     */
    final void showCredits(String filename, boolean scroll, boolean showVersion) throws MapLoadException {
        if (!view.resourceExists(filename)) {
            System.out.println("Error: " + filename);
            return;
        }
        // A duration of 0 shows the loading box only for its opening time.
        showMessageAt(texts.getLine(14), view.halfWidth, view.halfHeight, 0);
        String[] lines = texts.loadLines(filename);
        if (showVersion) {
            // The file needs at least eight lines for the version suffix.
            lines[7] = lines[7] + getAppProperty("MIDlet-Version");
        }
        // Wrap the lines to the screen: the first pass counts them, the second fills them in
        String[] newLines = new String[1];
        for (int pass = 0; pass < 2; pass++) {
            int numLines = 0;
            for (int i = 0; i < lines.length; i++) {
                int pos = 0;
                do {
                    int nextBreak = findLineBreak(lines[i], pos, view.width - 10);
                    if (pass > 0) {
                        newLines[numLines] = lines[i].substring(pos, nextBreak);
                    }
                    pos = nextBreak;
                    numLines++;
                } while (pos < lines[i].length());
            }
            if (pass == 0) {
                newLines = new String[numLines];
            }
        }
        int lineHeight = view.graphics.getFont().getHeight();
        // One page is a whole number of lines
        int pageHeight = view.height / lineHeight * lineHeight;
        long startTime = view.getElapsedTime();
        // The last offset leaves a 30-pixel margin: 40 lines of 12 pixels on a 208-pixel screen
        // give 480 − 208 + 30 = 302.
        int maxPos = newLines.length * lineHeight - view.height + 30;
        int basePos = 0;
        // Without manual scrolling the text scrolls by itself
        int direction = scroll ? 0 : 1;
        int currentPos = -1;
        do {
            long now = view.getElapsedTime();
            int lastPos = currentPos;
            if ((currentPos = (int) (direction * (now - startTime) * lineHeight / 800) + basePos) < 0
                    || currentPos > maxPos) {
                // Stop at either end
                if (currentPos > maxPos) {
                    currentPos = maxPos;
                }
                if (currentPos < 0) {
                    currentPos = 0;
                }
                // At an end the scroll stops and the clamped position becomes the new base.
                direction = 0;
                startTime = now;
                basePos = currentPos;
            }
            if (scroll) {
                // Page down
                if (isActionPressed(4, true)) {
                    startTime = now;
                    basePos = currentPos + pageHeight;
                }
                // Page up
                if (isActionPressed(3, true)) {
                    startTime = now;
                    basePos = currentPos - pageHeight;
                }
            }
            // The page is redrawn only when the offset changes.
            if (lastPos != currentPos) {
                view.fillRect(0, 0, view.width, view.height, 245, 189, 76);
                view.setGray(0);
                for (int i = 0; i < newLines.length; i++) {
                    int yPos;
                    // Partly visible lines are drawn only on larger screens
                    if ((yPos = i * lineHeight - currentPos) >= 0 && yPos < view.height - lineHeight
                            || !GameCanvas.lowResScreen && yPos > -lineHeight && yPos < view.height) {
                        view.graphics.drawString(newLines[i], 5, yPos, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            renderFrame();
            Thread.yield();
        } while (!(isActionPressed(5, true) || isCancelPressed() || isConfirmPressed()));
        System.gc();
    }

    /**
     * Scrolls the sky with the heading and the fall, and darkens worlds 1 and 3 as the ball drops
     * below −128.
     */
    private final void updateSkyColor() {
        // Scroll the background with the heading and the fall height
        view.colorBackground.setCrop((int) (heading * 128.0F / (60.0F * 0.017453292F)) % 128, (int) -jumpHeight, 128,
                128);
        float shade;
        // shade is the lower of jumpHeight and −128, so shade + 128 is never positive and only
        // darkens.
        if ((shade = jumpHeight) > -128.0F) {
            shade = -128.0F;
        }
        int world;
        if ((world = worldOfLevel(levelNumber)) == 2) {
            return;
        }
        int red;
        int green;
        int blue;
        if (world == 1) {
            red = 156;
            green = 156;
            blue = 156;
        } else {
            red = 92;
            green = 140;
            blue = 199;
        }
        // Example: jumpHeight −200 gives −72, so world 1's grey drops from 156 to 84.
        if ((red += (int) (shade + 128.0F)) < 0) {
            red = 0;
        }
        if ((green += (int) (shade + 128.0F)) < 0) {
            green = 0;
        }
        if ((blue += (int) (shade + 128.0F)) < 0) {
            blue = 0;
        }
        view.colorBackground.setColor(red << 16 | green << 8 | blue);
    }

    /**
     * Turns every acorn to the camera, then, while slot 7 holds a mesh, writes into shadowUv a
     * square of texture coordinates around the ball's relative map position, rotated by heading
     * ±45° and scaled to 0–1000.
     */
    private final void updateShadowQuad() {
        // Turn the acorns to the camera
        for (int i = 0; i < 50; i++) {
            SpriteState sprite;
            if ((sprite = sprites[i]).kind == 8) {
                view.meshes[sprite.node].align(view.camera);
            }
        }
        if (view.meshes[7] != null) {
            // Relative position of the ball on the map
            float x = ballX / (level.cols * TILE_WIDTH);
            float z = ballZ / (level.rows * TILE_WIDTH);
            float sx0 = (float) (Math.cos(heading + 0.7853982F) * steerLength);
            float sz0 = (float) (Math.sin(heading + 0.7853982F) * steerLength);
            float sx1 = (float) (Math.cos(heading - 0.7853982F) * steerLength);
            float sz1 = (float) (Math.sin(heading - 0.7853982F) * steerLength);
            short[] texCoords = GameCanvas.transformTable;
            texCoords[0] = (short) ((x + sx1) * 1000.0F);
            texCoords[1] = (short) ((z + sz1) * 1000.0F);
            texCoords[2] = (short) ((x - sx0) * 1000.0F);
            texCoords[3] = (short) ((z - sz0) * 1000.0F);
            texCoords[4] = (short) ((x + sx0) * 1000.0F);
            texCoords[5] = (short) ((z + sz0) * 1000.0F);
            texCoords[6] = (short) ((x - sx1) * 1000.0F);
            texCoords[7] = (short) ((z - sz1) * 1000.0F);
            shadowUv.set(0, texCoords.length / 2, texCoords);
        }
    }

    /**
     * Places the chase camera 30 units behind and 30 above the ball, lowered by forward pitch and
     * by half the fall, and eases it from its previous place over 200 ms. With longCam a slow sway
     * of up to π degrees over 3 seconds is added.
     */
    private final void placeCamera(long now, boolean longCam) {
        // The distance from the ball to the camera
        float distance = 30.0F;
        float height = 30.0F;
        float blend;
        if ((blend = (now - lastCameraTime) / 200.0F) > 1.0F) {
            blend = 1.0F;
        }
        float angle = heading;
        float offsetX = (float) Math.cos(angle) * distance;
        // Forward pitch π/8 lowers the height by 30 × 0.383 ≈ 11.5.
        float offsetY = height - (float) Math.sin(tiltPitch) * height + jumpHeight / 2.0F;
        float offsetZ = (float) Math.sin(angle) * distance;
        // Move smoothly towards the place behind the ball
        float camX = (ballX - offsetX) * blend + prevCameraX * (1.0F - blend);
        float camY = offsetY * blend + prevCameraY * (1.0F - blend);
        float camZ = (ballZ - offsetZ) * blend + prevCameraZ * (1.0F - blend);
        cameraX = camX;
        cameraZ = camZ;
        view.camera.setTranslation(camX, camY, camZ);
        prevCameraX = camX;
        prevCameraY = camY;
        prevCameraZ = camZ;
        lastCameraTime = now;
        // Heading 0 gives 270° about y; the pitch turn is lessened by 20° so the camera looks
        // down.
        view.camera.setOrientation(270.0F - angle * 57.295776F, 0.0F, 1.0F, 0.0F);
        view.camera.postRotate(tiltPitch * 57.295776F - 20.0F, 1.0F, 0.0F, 0.0F);
        view.camera.postRotate(tiltRoll * 57.295776F, 0.0F, 0.0F, 1.0F);
        if (longCam) {
            // Gentle sway
            float sway = (float) Math.sin(now % 3000L / 3000.0F * 3.1415927F * 2.0F) * 3.1415927F;
            view.camera.postRotate(sway, 0.0F, 0.0F, 1.0F);
        }
    }

    /**
     * Places the camera on a circle of radius 1.3 × the level's pixel width, 40° above the centre,
     * looking in. Example: width 700 gives radius 910, 697 across and 585 up.
     */
    private final void placeCameraOrbit(float time) {
        float pitch = 40.0F;
        float radius;
        float horzDis = (radius = level.getPixelWidth() * 1.3F) * (float) Math.cos(pitch * 0.017453292F);
        float vertDis = radius * (float) Math.sin(pitch * 0.017453292F);
        // Circle around the centre of the level
        float angle;
        float deltaX = (float) Math.cos((angle = time / 100.0F) * 0.017453292F) * horzDis;
        float deltaZ = (float) Math.sin(angle * 0.017453292F) * horzDis;
        // Written to prevCamera so that placeCamera eases from the orbit position when play starts.
        prevCameraX = level.getPixelWidth() / 2.0F - deltaX;
        prevCameraY = vertDis;
        prevCameraZ = level.getPixelHeight() / 2.0F + deltaZ;
        view.camera.setTranslation(prevCameraX, prevCameraY, prevCameraZ);
        view.camera.setOrientation(270.0F + angle, 0.0F, 1.0F, 0.0F);
        view.camera.postRotate(-pitch, 1.0F, 0.0F, 0.0F);
    }

    /**
     * Moves the ball one step from prevBall: tilt accelerates it by 196.2 × sin(pitch), friction
     * of 4 units/s² applies only while not turning, and a held turn sets the heading from its
     * start time. Falling adds the same gravity to fallVelocity and lowers jumpHeight.
     */
    private final void updateBallPhysics(long now) {
        float dt = (now - this.lastPhysicsTime) / 1000.0F;
        this.lastPhysicsTime = now;
        // Tilt accelerates the ball
        float acceleration = 196.20001F * (float) Math.sin(tiltPitch);
        // Above the cap, only braking changes the speed here, so a speed-up push is kept until
        // friction or braking brings it down.
        if (speed < maxSpeed || acceleration < 0.0F) {
            speed += acceleration * dt;
            if (speed > maxSpeed) {
                speed = maxSpeed;
            }
        }
        // Friction while not turning
        if ((playerState & (TURN_LEFT_FLAG | TURN_RIGHT_FLAG)) == 0) {
            if (speed > 0.0F) {
                speed -= 4.0F * dt;
                if (speed < 0.0F) {
                    speed = 0.0F;
                }
            }
            if (speed < 0.0F) {
                speed += 4.0F * dt;
                if (speed > 0.0F) {
                    speed = 0.0F;
                }
            }
        }
        // Limit the reverse speed
        if (speed < 0.0F && speed < -maxSpeed / 5.0F) {
            speed = -maxSpeed / 5.0F;
        }
        if ((playerState & (TURN_LEFT_FLAG | TURN_RIGHT_FLAG)) != 0) {
            float direction;
            if ((playerState & TURN_RIGHT_FLAG) != 0) {
                direction = 1.0F;
            } else {
                direction = -1.0F;
            }
            heading = turnStartHeading + direction * ((now - turnStartTime) * turnSpeed) / 1000.0F;
        }
        // Move the ball
        float distance = product(dt, speed);
        rollDistance += distance;
        ballX = prevBallX + (float) (Math.cos(heading) * distance);
        ballZ = prevBallZ + (float) (Math.sin(heading) * distance);
        if ((playerState & FALLING_FLAG) != 0) {
            fallVelocity += 196.20001F * dt;
            jumpHeight -= product(dt, fallVelocity);
            return;
        }
        jumpHeight = 0.0F;
    }

    /**
     * Turns the clock into whole seconds: normal play counts down from timerBase (base 90 after
     * 12.4 s gives 78), endless counts up from timerStamp. The value never goes below 0 and
     * freezes once the run is finished.
     */
    private final void updateTimer(long now) {
        if ((playerState & FINISHED_FLAG) != 0) {
            return;
        }
        int seconds;
        if (!endlessMode) {
            seconds = (int) (timerBase - (now - timerStamp) / 1000L);
        } else {
            seconds = (int) ((now - timerStamp) / 1000L);
        }
        if (seconds < 0) {
            seconds = 0;
        }
        if (seconds != secondsLeft) {
            secondsLeft = seconds;
            // The 30-second warning shows once, when the value changes to 30.
            if (secondsLeft == 30 && !endlessMode) {
                showHint(texts.getLine(48), now);
            }
        }
    }

    /**
     * Updates acorns and shadow coordinates, the ball, the sky and the visible tiles, in that
     * order.
     */
    private final void renderScene(long now, boolean isStart) {
        updateShadowQuad();
        animateBall(now);
        updateSkyColor();
        showVisibleTiles(isStart);
    }

    public final void renderFrame() throws MapLoadException {
        renderAndPoll(0, 0, view.width, view.height, true);
    }

    /**
     * With checkKeys the pause keys are handled before the repaint, and while paused it stays here
     * polling every 100 ms. Key states are cleared afterwards so that keys pressed during the
     * pause do nothing.
     */
    public final void renderAndPoll(int x, int y, int width, int height, boolean checkKeys) throws MapLoadException {
        view.showPauseOverlay = checkKeys;
        if (view.showPauseOverlay) {
            handleMenuKeys();
        }
        view.repaintRegion(x, y, width, height);
        // Stay here while the game is paused
        if (view.paused && view.showPauseOverlay) {
            while (handleMenuKeys()) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ex) {
                }
            }
            view.clearStates();
        }
    }

    /**
     * Keeps the hint's age for drawMessage during its five seconds, then clears it.
     */
    final void updateHint(long now) {
        if (now - messageStart < 5000L) {
            messageElapsed = (int) (now - messageStart);
            return;
        }
        messageText = "";
    }

    /**
     * Renders the 3D scene and then the HUD: corners, acorn counter, clock, speedometer needle and
     * any hint. With showTiming on, the pure render time is measured and shown as fps.
     */
    final void renderHud(int mode, long now) {
        if (showTiming) {
            frameStart = System.currentTimeMillis();
        }
        // Render the scene
        view.render(view.graphics);
        if (showTiming) {
            frameStart = System.currentTimeMillis() - frameStart;
        }
        if (frameStart > 0L) {
            fps = 1000.0F / frameStart;
        }
        if (fps != 0.0F) {
            view.setGray(0);
            view.drawTextRight(0, 0, view.halfHeight - 10, "pure render: " + String.valueOf(fps));
        }
        drawCorners();
        // Acorn counter
        if (!endlessMode) {
            view.graphics.setClip(0, 0, 43, 39);
            view.drawBob(15, 0, 0, 0);
            // Single digits each, so counts above 9 show only their last digit.
            drawNumber(7, 6, collectedCount, 1);
            drawNumber(26, 6, totalCollectibles, 1);
            view.resetClip();
        }
        // Time
        int x = view.width - 48;
        view.graphics.setClip(x, 0, 48, 39);
        view.drawBob(15, view.width - 127, 0, 0);
        // Two digits under 100, three from 100 on.
        if (secondsLeft < 100) {
            drawNumber(x + 12, 6, secondsLeft, 2);
        } else {
            drawNumber(x + 3, 6, secondsLeft, 3);
        }
        view.resetClip();
        // Speedometer
        x = view.halfWidth - 18;
        view.graphics.setClip(x, 0, 36, 39);
        view.drawBob(15, x - 43, 0, 0);
        view.resetClip();
        x += 18;
        float angle;
        if (speed < ballMaxSpeed) {
            // The needle goes from −0.5π at rest to 1.3π near the top speed; half speed gives
            // 0.4π.
            angle = (Math.abs(speed) / ballMaxSpeed * 1.8F - 0.5F) * 3.1415927F;
            view.setGray(0);
        } else {
            // At full speed the needle shakes and flashes red
            angle = (1.4F + 0.05F * (now / 50L % 2L)) * 3.1415927F;
            view.graphics.setColor(Math.abs((int) (now % 400L) - 200), 0, 0);
        }
        int dx = (int) (Math.cos(angle) * 15.0);
        int dy = (int) (Math.sin(angle) * 15.0);
        view.graphics.drawLine(x, 20, x - dx, 20 - dy);
        view.graphics.drawLine(x, 20, x - dx + 1, 20 - dy + 1);
        view.graphics.drawLine(x, 20, x - dx + 1, 20 - dy);
        // Status messages
        if (messageText != "") {
            messageX = view.halfWidth;
            messageY = view.halfHeight / 2;
            updateHint(now);
            drawMessage();
        }
    }

    /**
     * Blinks the front layer when time runs low, picks the ball frame from rollDistance, and
     * places the ball and its shadow at the ball position facing the camera.
     */
    private final void animateBall(long now) {
        // The ball blinks when time is running out
        if (secondsLeft < 30 && !endlessMode) {
            int timeInterval;
            if (secondsLeft < 10) {
                timeInterval = 5;
            } else {
                timeInterval = 10;
            }
            // Alpha between 0.3 and 1.0; under 10 seconds the blink runs twice as fast.
            view.frontLayer.setAlphaFactor(
                    Math.abs((float) Math.cos(now / timeInterval % 628L / 100.0F)) * 0.7F + 0.3F);
        } else {
            view.frontLayer.setAlphaFactor(1.0F);
        }
        // Rolling animation: 8 frames in a 3x3 grid of the ball texture
        int frame = 7 - (int) (Math.abs(rollDistance) / 5.0F) % 8;
        // Example: roll 0 gives frame 7, which is column 1, row 2, so u, v = 333, 666.
        int u = 333 * (frame % 3);
        int v = 333 * (frame / 3);
        putQuad((short) u, (short) v, (short) (u + 333), (short) (v + 333), GameCanvas.transformTable, 0);
        ballUv.set(0, GameCanvas.transformTable.length / 2, GameCanvas.transformTable);
        placeMesh(view.meshes[2]);
        if (level != null) {
            // The shadow is shown only above solid ground
            if (isSafeTile(level.getTile(ballX, ballZ, 0))) {
                view.meshes[1].setRenderingEnable(true);
            } else {
                view.meshes[1].setRenderingEnable(false);
            }
        }
        placeMesh(view.meshes[1]);
    }

    /**
     * Moves a mesh to the ball position and turns it to the camera.
     */
    private final void placeMesh(Mesh m) {
        m.setTranslation(ballX, jumpHeight, ballZ);
        m.align(view.camera);
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        iMidlet.fxEnd();
    }

    /**
     * Tells whether a logical action's key is down: 1 left, 2 right, 3 forward, 4 back, 5 select,
     * 6 the second action, 8 quit level. Landscape controls remap 1–4 first. With clear set, a hit
     * clears all key states, so held keys are polled with clear false.
     */
    private final boolean isActionPressed(int action, boolean clear) {
        // Rotated controls swap the four directions
        if (GameCanvas.landscape) {
            switch (action) {
                case 1:
                    action = 4;
                    break;
                case 2:
                    action = 3;
                    break;
                case 3:
                    action = 1;
                    break;
                case 4:
                    action = 2;
                    break;
                default:
                    break;
            }
        }
        boolean actionPressed = false;
        // Each action also answers to a numeric key: 4, 6, 2, 8, 5 and 7 in turn.
        if (action == 1 && (view.keyStates[2] || view.isKeyDown(52))) {
            actionPressed = true;
        }
        if (action == 2 && (view.keyStates[5] || view.isKeyDown(54))) {
            actionPressed = true;
        }
        if (action == 3 && (view.keyStates[1] || view.isKeyDown(50))) {
            actionPressed = true;
        }
        if (action == 4 && (view.keyStates[6] || view.isKeyDown(56))) {
            actionPressed = true;
        }
        if (action == 5 && (view.keyStates[8] || view.isKeyDown(53) || view.isKeyDown(-21) && GameCanvas.lowResScreen)) {
            actionPressed = true;
        }
        if (action == 6 && (view.keyStates[9] || view.isKeyDown(55) || view.isKeyDown(-20) && GameCanvas.lowResScreen)) {
            actionPressed = true;
        }
        if (action == 8 && view.isKeyDown(-12) && !GameCanvas.lowResScreen) {
            actionPressed = true;
        }
        if (actionPressed && clear) {
            view.clearStates();
        }
        return actionPressed;
    }

    /*
     * True when the ball is close to the goal tile.
     */
    private final boolean isAtExit() {
        // A falling or finished ball never counts as at the exit.
        if ((playerState & (FALLING_FLAG | FINISHED_FLAG)) != 0) {
            return false;
        }
        for (int z = -1; z <= 1; z++) {
            for (int x = -1; x <= 1; x++) {
                // Nine points 40 units apart are tested, so a goal tile within 40 units along each
                // axis counts.
                if (level.getTile(ballX + 40.0F * x, ballZ + 40.0F * z, 0) == 4) {
                    System.out.println("Exiting!");
                    return true;
                }
            }
        }
        return false;
    }

    private final boolean isBlocked() {
        return false;
    }

    final boolean isCancelPressed() {
        return view.consumeKey(0);
    }

    final boolean isConfirmPressed() {
        return view.consumeKey(0);
    }

    /**
     * A slot is in use when either level digit is not zero.
     */
    final boolean hasRecord(int slot) {
        if (saveData[slot * 8 + 8] == 0 && saveData[slot * 8 + 9] == 0) {
            return false;
        }
        return true;
    }

    final boolean hasAnyMedal() {
        for (int i = 0; i < 4; i++) {
            if (medalsEarned[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when every one of the 20 best times is at or under its goal; the default 99 fails.
     */
    final boolean allGoalsMet() {
        boolean result = true;
        for (int i = 0; i < 20; i++) {
            int time = saveData[i * 2 + 32] * 10 + saveData[i * 2 + 33];
            if (goalScores[i] < time) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Ids 1–10 are solid; 0, vanished tiles (negative) and higher ids are not.
     */
    private final boolean isSafeTile(int tile) {
        if (tile >= 1 && tile <= 10) {
            return true;
        }
        return false;
    }

    // True if any point around the position, at the given distance, is on solid ground
    private final boolean nearSafeTile(float scanX, float scanZ, float sensitivity) {
        for (int z = -1; z <= 1; z++) {
            for (int x = -1; x <= 1; x++) {
                if (isSafeTile(level.getTile(scanX + sensitivity * x, scanZ + sensitivity * z, 0))
                        && scanX + sensitivity * x > 0.0F && scanZ + sensitivity * z > 0.0F) {
                    return true;
                }
            }
        }
        return false;
    }

    public void pauseApp() {
        view.pause();
        notifyPaused();
    }

    /**
     * Any MapLoadException escaping runApp destroys the MIDlet.
     */
    public final void run() {
        try {
            runApp();
        } catch (MapLoadException ex) {
            try {
                destroyApp(true);
            } catch (MIDletStateChangeException ignored) {
            }
        }
    }

    public void showCanvas() {
        display.setCurrent(view);
    }
}
