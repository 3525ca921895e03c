/*
 * Runs a side-scrolling platform game on a 128 × 110 pixel MIDP Canvas: boot splash with staged
 * loading, list menus, options, a scrolling help text, a hall of fame with name entry, and the
 * play loop. The constructor starts a thread that repaints forever, so each paint call is one
 * frame. Handlers do not switch screens directly; they set nextScreen, which paint applies on its
 * next call. Codes of 1000 or more instead become pendingAction: a loading message is painted
 * first, and the action runs on the following paint. All state is static; levels, text, fonts and
 * sprites come from resources, and progress goes to RecordStore records.
 */
import com.samsung.util.AudioClip;
import com.samsung.util.Vibration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The class is both the Canvas that receives key and command events and the Runnable that its own
 * render thread executes; as every field is static, the constructor stores the newest instance in
 * instance for startTask to hand to the thread.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
    /**
     * Set by the constructor; startTask passes it to new Thread, so run executes on this canvas.
     */
    public static GameCanvas instance;
    /**
     * Kept so commandAction can tell the "<" command from ">"; they become the pseudo key codes
     * -1000 and -1001.
     */
    private static Command backCommand;
    /**
     * Set when the canvas is shown or hidden on a screen above 109. While set, keyPressed discards
     * keys except -1000, which clears it; updatePlaying skips its tick and paint overlays a pause
     * message.
     */
    public static boolean paused;
    /**
     * Maps digit keys '0' to '9' (index = key code − 48) to action codes, which keyPressed turns
     * into keysHeld bits. The codes follow the MIDP Canvas game actions (1 UP, 2 LEFT, 5 RIGHT, 6
     * DOWN, 8 FIRE, 10 to 12 GAME_B to GAME_D) plus 22, which mapKey also gives the "<" command.
     * Example: '4' gives 2, so keysHeld becomes 0x4.
     */
    private static final byte[] keyMap = new byte[] {8, 10, 11, 12, 2, 8, 5, 22, 6, 0};
    /**
     * Counts paint calls spent in state 104; loadPhase receives it, so phases 1 through 12 load on
     * consecutive frames.
     */
    public static int introFrames = 0;
    /**
     * Deadline in ms for the intro: 300 ms of white in state 102, then 2500 ms for the logo; 0
     * until state 101 sets it.
     */
    private static long timerEnd;
    /**
     * False until the logo timer first expires; then logoImage is replaced by /menu.png and the
     * intro states draw a progress bar.
     */
    private static boolean menuLoaded = false;
    /**
     * Holds /logo.png at start and /menu.png after the swap; drawMainMenu uses it as the menu
     * backdrop.
     */
    public static Image logoImage;
    /**
     * introFrames at the moment of the swap, so the progress bar in state 104 fills from that
     * point to frame 12 rather than from 0.
     */
    public static int menuSkipFrame;
    /**
     * Handoff value for the next thread: startTask writes it and spins until run has copied it and
     * written 0.
     */
    private static int pendingTask = 0;
    /**
     * Right-shift amounts for anchor fields 0, 1 and 2. negShift turns a size into an offset:
     * shifting a non-negative size by 31 gives 0, by 1 half of it, by 0 all of it. Example: width
     * 40 gives offsets 0, -20 and -40.
     */
    private static final int[] shiftTable = new int[] {31, 1, 0};
    /**
     * Glyph tables indexed [font][glyph]: glyphX and glyphY locate each glyph in the font image
     * and glyphWidths give its width. The arrays have room for font 0 only.
     */
    private static final byte[][] glyphX;
    private static final byte[][] glyphY;
    private static final byte[][] glyphWidths;
    /**
     * One value per font, read by loadFont from the .def file: cell height, the advance of
     * negative (blank) codes, and a spacing that glyphAdvance subtracts.
     */
    private static final byte[] fontHeights;
    private static final byte[] blankAdvances;
    private static final byte[] fontSpacings;
    /**
     * Filled lazily by loadFont; a non-null entry marks the font as loaded.
     */
    public static final Image[] fontImages;
    /**
     * Offsets into textBytes: text i occupies textStarts[i] up to but not including textStarts[i +
     * 1], so the table has one more entry than there are texts.
     */
    public static short[] textStarts;
    /**
     * Glyph codes, not characters. A code d from 0 to 9 draws digit d, which drawNumber relies on;
     * negative codes draw nothing, and buildTextLines treats -1 as a break point, -2 as a line
     * break and -5 as a break followed by a picture.
     */
    public static byte[] textBytes;
    /**
     * Sprite parts, one entry per rectangle: which of partImages holds it, its top-left in that
     * image, and its width and height. Drawing cuts a part out by clipping and drawing the whole
     * sheet shifted.
     */
    public static byte[] partImageIndex;
    public static byte[] partOffsetX;
    public static byte[] partOffsetY;
    public static byte[] partWidths;
    public static byte[] partHeights;
    /**
     * Part lists: list i starts at index partStarts[i] of partIndices and runs until a negative
     * index; partDx and partDy give each entry's offset from the drawing point.
     */
    public static short[] partStarts;
    public static byte[] partDx;
    public static byte[] partDy;
    public static short[] partIndices;
    /**
     * Sheets /m0.png to /m7.png loaded by loadGraphics and selected by partImageIndex.
     */
    public static Image[] partImages;
    /**
     * Holds the store last opened; each helper closes it before returning.
     */
    private static RecordStore recordStore;
    /**
     * Time stamp written by waitSinceLastFrame and used as the start of the next wait;
     * updatePlaying waits 60 ms from it, loadLevel 1500 ms and drawScrollText 200 ms after a move.
     */
    public static long lastFrameMillis;
    public static final Random random = new Random();
    /**
     * Length of animFrames as read from /ani.
     */
    public static int animFrameCount;
    // Number of animation sequences in the .ani data file
    public static int animCount;
    // Flat array of sprite sheet indices grouped by animation
    public static short[] animFrames;
    // Start index in animFrames[] for each animation counted above.
    public static short[] animStarts;
    // Frame count of each animation above.
    public static short[] animDurations;
    /**
     * Current screen. 101 to 105 are intro steps handled inline in paint; 112 is play, 113 the
     * main menu, 114 shows aboutMenu, 115 options, 116 the hall of fame, 117 name entry, 118 the
     * scrolling text, 119 and 120 the chapter choice, 121 endingMenu and 122 retryMenu.
     */
    public static int screenState = 101;
    /**
     * Screen requested for the next paint, 0 for none. Values of 1000 or more are actions for
     * handlePending: 1001 quit, 1003 load a level, 1004 store a hall entry, 1005 save options,
     * 1006 end the game, 1007 load the save.
     */
    public static int nextScreen;
    /**
     * Bit 1 << action for the most recent key; a new press replaces it and a release clears it, so
     * one key at a time counts as held. Action 0 sets bit 0x1, which no test reads.
     */
    public static int keysHeld;
    /**
     * Makes the first entry into the main menu after start, and after each play session, play
     * sound 0.
     */
    public static boolean firstLevelPending = true;
    /**
     * Whether the ss_save record existed at load time; it lets the main menu offer entry 0.
     * Cleared when play starts.
     */
    private static boolean saveExists;
    /**
     * Action code for handlePending. Set by paint while it draws the loading message, so the
     * action runs on the next paint; keyPressed discards keys while it is set.
     */
    public static int pendingAction;
    /**
     * Highest chapter reached per difficulty 0 to 2, saved in ss_opt and used to offer the chapter
     * choice.
     */
    public static final byte[] chaptersReached = new byte[3];
    /**
     * The Graphics of the paint call in progress, stored by renderScreen for the drawing helpers.
     */
    public static Graphics frameGraphics;
    /**
     * Cap per item slot used by pickUpItem and the fill cheat. Slot 0 stays at 1 because
     * tryUseItem does not spend it.
     */
    public static final short[] itemMaxima = new short[] {1, 30, 30, 15, 400};
    /**
     * Evaluates to 2560, which is 10 pixels per tick in the 1/256-pixel units of velocityY;
     * falling faster than this scales velocityX down.
     */
    public static final int maxFallSpeed = Math.max(2560, -2816);
    /**
     * Per-item tables for items 0 to 3 used when an attack fires: shotFrames is the attackTicks
     * value at which the shot leaves (−1 means after the last frame), shotOffsets its start
     * distance ahead, shotHeights its height above the feet, shotKinds its projectile kind, and
     * weaponCooldowns the itemCooldown ticks set on use.
     */
    public static final byte[] shotFrames = new byte[] {1, -1, 0, 0};
    public static final byte[] shotOffsets = new byte[] {21, 15, 16, 17};
    public static final byte[] shotHeights = new byte[] {23, 18, 22, 32};
    /**
     * Distance of the thrust tip from playerX for thrustStep 0 to 4; step 2 reaches 45 pixels.
     */
    public static final byte[] thrustReach = new byte[] {0, 37, 45, 63, 71};
    public static final byte[] shotKinds = new byte[] {1, 1, 2, 3};
    public static final byte[] weaponCooldowns = new byte[] {7, 3, 15, 15};

    static {
        glyphX = new byte[1][];
        glyphY = new byte[1][];
        glyphWidths = new byte[1][];
        fontHeights = new byte[1];
        blankAdvances = new byte[1];
        fontSpacings = new byte[1];
        fontImages = new Image[1];
    }

    /**
     * First animation id of each enemy row; an enemy of row r in state s uses animation
     * enemyFrameBases[r] + s. Example: row 0 in state 3 uses animation 4.
     */
    public static final short[] enemyFrameBases = new short[] {1, 23, 23, 30, 37, 42, 48, 66, 54, 54, 66, 61};
    private static int tileCount;
    /**
     * One tile id per cell, row-major with mapCols per row, followed by mapCols + 1 extra bytes
     * left at 0.
     */
    private static byte[] tileMap;
    private static int mapCols;
    /**
     * Two rows of tiles in bytes, used to look two rows above the feet.
     */
    private static int mapStride;
    private static int mapRows;
    private static int mapPixelW;
    private static int mapPixelH;
    private static int maxPlayerX;
    /**
     * Per-cell flags built by loadLevel. Beside the low five bits, 0x80 marks inner type-4 cells
     * and edge cells of type 4 or more; 0x20 marks cells of type 4 or more; 0x40 is set with 0x80,
     * on every edge cell and on open cells of rows below the first that sit beside a type-4 cell.
     */
    private static byte[] tileFlags;
    /**
     * Type of each tile id in the current set: 0 empty, 1 harmful, 2 and 3 can be stood on but are
     * not walls, 4 solid wall, 5 to 8 solids whose surface comes from slopeTables.
     */
    private static byte[] tileTypes;
    /**
     * Surface height at the left and right edge of each tile type in pixels from the tile top;
     * loadAnimations interpolates between them into slopeTables. Type 5 runs from 16 down to 0,
     * type 6 from 0 up to 16.
     */
    private static final byte[] slopeStart = new byte[] {0, 0, 4, 0, 0, 16, 0, 4, 4};
    private static final byte[] slopeEnd = new byte[] {0, 0, 4, 0, 0, 0, 16, 4, 4};
    /**
     * Ceiling depth per tile type used by movePlayerY: a rising player whose feet are less than
     * this far into their row beneath such a tile is set to this depth. Example: feet at 70 under
     * type 4 move to 64 + 16 = 80.
     */
    private static byte[] slopeOffsets = new byte[] {0, 0, 0, 0, 16, 16, 16, 16, 12};
    /**
     * Surface y offset within a tile for each type and pixel column 0 to 15; row 0 stays all zero.
     * Example: type 5 at column 3 gives 12.
     */
    private static final byte[][] slopeTables = new byte[9][16];
    /**
     * Number of placed objects in the level; the type, x and y arrays have this length. Types: 0
     * removed, 1 to 7 pick-ups, 8 and 9 moving platforms, 11 boss trigger, 12 exit, 19 key, 22 and
     * 23 explosives, 50 and above enemies.
     */
    private static int entityCount;
    private static byte[] entityTypes;
    /**
     * Stored in the level file as bytes in 8-pixel steps, so loaded x values range from 0 to 2040;
     * movement may later change them.
     */
    private static short[] entityX;
    private static short[] entityY;
    /**
     * The first actorCount entities have the behaviour arrays below; code that reads them for an
     * entity relies on its index being below actorCount.
     */
    private static int actorCount;
    /**
     * entityLeft and entityRight bound an actor's movement (x for type 8, y for type 9, the chase
     * range for enemies); entityPatrolMin and entityPatrolMax bound idle patrol and the bounds of
     * types 54, 58 and 59.
     */
    private static short[] entityLeft;
    private static short[] entityRight;
    private static short[] entityPatrolMin;
    private static short[] entityPatrolMax;
    /**
     * One short per actor with several uses: types 58 and 59 keep their home y in it, flag-89
     * enemies and type 54 the index of the entity they turn into type 53, and drawWorld compares
     * types 52, 53 and 55 against it as an x.
     */
    private static short[] entityHomeX;
    /**
     * True means facing left; hitEntity sets it to playerX < entityX to face the player.
     */
    private static boolean[] entityFacing;
    private static short[] entityHealth;
    /**
     * State per enemy; setEntityState pairs it with entityTimer, the frame countdown of its
     * animation. Types 8 and 9 use entityTimer as a signed speed instead.
     */
    private static byte[] entityState;
    private static byte[] entityTimer;
    /**
     * Ticks before an enemy may attack again; after death hitEntity sets it to 40 as the delay
     * before the body is removed.
     */
    private static byte[] entityCooldown;
    /**
     * Ticks of alertness left; 40 is set on hits, sightings and contact, and updateWalker chases
     * while it is non-zero and the enemy can see the player.
     */
    private static byte[] entityAlert;
    /**
     * Fixed pool of 140 projectile and effect slots. Kind 0 is free, positive kinds move and hit,
     * negative kinds are effects (−1 explosion, −2 hit, −3 key pick-up) that only count frames
     * down.
     */
    private static final byte[] projectileKinds = new byte[140];
    private static final short[] projectileX = new short[140];
    private static final short[] projectileY = new short[140];
    private static final boolean[] projectileFlipped = new boolean[140];
    /**
     * For moving kinds either the x where a ranged shot ends or a value set by the shooter that
     * the arc formula divides by; for effects the frames left.
     */
    private static final short[] projectileLife = new short[140];
    /**
     * Launch point; arcing kinds compute y from the distance travelled from it.
     */
    private static final short[] projectileStartX = new short[140];
    private static final short[] projectileStartY = new short[140];
    /**
     * Slots below projectileCount are live or free holes; new projectiles go at projectileCount.
     */
    private static int projectileCount;
    /**
     * Spatial index: the map is split into cells 128 pixels square, and cellStarts[c] to
     * cellStarts[c + 1] bounds cell c's entity indices in cellEntities. Only entities listed for
     * the camera's cell are updated, hit and drawn.
     */
    private static int cellWidthCount;
    private static int cellMaxCol;
    private static int cellHeightCount;
    private static int cellMaxRow;
    private static short[] cellStarts;
    private static short[] cellEntities;
    /**
     * Cell holding the camera's top-left this tick; cellFirst and cellLast are its range in
     * cellEntities.
     */
    private static int cellIndex;
    private static int cellFirst;
    private static int cellLast;
    /**
     * Player's feet in map pixels; playerTileX, playerTileY and playerTileIndex cache the tile
     * holding that point and are kept in step by setPlayerX and setPlayerY.
     */
    private static int playerX;
    private static int playerY;
    /**
     * Once a falling player passes this y, movePlayerY checks for a long drop and then sets it to
     * mapPixelH, so the check runs once per fall.
     */
    private static int jumpLimitY;
    private static int playerTileX;
    private static int playerTileY;
    private static int playerTileIndex;
    private static boolean facingLeft;
    /**
     * 0 on the ground, 1 crouched, 2 rising with a jump key held, 3 airborne, 4 long fall with
     * four empty tiles from the feet down.
     */
    public static int playerState;
    /**
     * Index of the type 8 or 9 platform carrying the player, or −1; while set, movePlayerX
     * measures against the platform instead of tiles.
     */
    public static int platformEntity = -1;
    /**
     * Frame index into the walk animation; reset when the player stops or uses an item.
     */
    private static int walkTicks;
    /**
     * velocityX is in pixels per tick; velocityY is in 1/256 pixels per tick, so −2816 is 11
     * pixels up.
     */
    private static int velocityX;
    private static int velocityY;
    /**
     * Set by DOWN while standing and acted on in the next tick, whose end replaces it with
     * blockRequested.
     */
    public static boolean duckRequested;
    public static boolean blockRequested;
    /**
     * Ticks since the player last walked; 999 marks a long pause. An UP jump carries forward
     * motion only while it is 5 or less.
     */
    public static int idleTicks;
    /**
     * Action code of the jump key pressed since the last tick (1 UP, 10 to 12 GAME_B to GAME_D), 0
     * for none.
     */
    public static int jumpKey;
    public static int score;
    /**
     * 0 to 100; reaching 0 through drainEnergy starts the death animation.
     */
    public static int energy;
    /**
     * Animation id of the current action: 12 for death, 13 + item for item attacks, 17 + item for
     * close stabs. attackTicks counts its frames down and is −1 when idle.
     */
    private static int attackKind;
    public static int attackTicks;
    /**
     * Stock per item slot 0 to 4; itemReady marks slots that have been unlocked and can be
     * selected.
     */
    public static short[] itemCounts = new short[5];
    public static boolean[] itemReady = new boolean[5];
    public static int selectedItem;
    /**
     * Item whose projectile the running attack fires, or −1.
     */
    private static int activeItem;
    /**
     * Ticks until the next use; it keeps counting below 0 while idle.
     */
    private static int itemCooldown;
    /**
     * 0 when no thrust is active, otherwise 1 to 4 and an index into thrustReach.
     */
    private static int thrustStep;
    public static boolean godMode;
    /**
     * Set by any cheat; a game with it set cannot enter the hall of fame.
     */
    public static boolean cheatEntered;
    /**
     * Set by DOWN while crouched and cleared by the next key; with DOWN held it lowers cameraLagY
     * so the view looks down.
     */
    public static boolean slideRequested;
    /**
     * Keys (type 19) still to collect; the exit opens at 0.
     */
    public static int keysLeft;
    /**
     * Spent only for a retry of level 14.
     */
    public static int lives;
    /**
     * 0 to 14; the chapter is levelIndex / 5, and the level file is the resource named by this
     * number.
     */
    public static int levelIndex;
    /**
     * Id of the loaded tile set, −1 before any; loadTileImage skips reloading an equal id.
     */
    public static int tileSetIndex = -1;
    /**
     * True while a game is in progress; quitting saves it and the main menu's entry 0 resumes it.
     */
    public static boolean levelActive;
    /**
     * Difficulty fixed at game start from difficultyOption; it scales score, filters placed
     * entities, scales boss health and softens hits at 0.
     */
    public static int difficulty;
    /**
     * Boss route: waypoint i spans x from waypointMin[i] to waypointMax[i] at height waypointY[i];
     * waypointIndex selects the current one.
     */
    public static int waypointCount;
    public static short[] waypointMin;
    public static short[] waypointMax;
    public static short[] waypointY;
    private static int bossArenaX;
    public static int waypointIndex;
    /**
     * Distance at which a chasing walker stops approaching, by attack mode 0, 1 or 2; a mode-1
     * shooter halts 48 pixels away.
     */
    private static final int[] hitRanges = new int[] {0, 48, 19};
    /**
     * Boss volley: shotTimer counts ticks to the next shot and shotCount the shots fired;
     * shotCount also times the pause after the boss dies.
     */
    private static int shotTimer;
    private static int shotCount;
    /**
     * Direction of the boss's next vertical move between waypoints.
     */
    private static boolean bossGoingUp;
    /**
     * Ticks of play; drives blinking and looping frames.
     */
    private static int frameCounter;
    /**
     * Start of animation 75 in animFrames; updatePlaying rewrites some of its entries each tick.
     */
    private static int animBase;
    /**
     * Map pixel at the top-left of the 128 × 86 play view, which is drawn 15 pixels down below the
     * top status bar.
     */
    private static int cameraX;
    private static int cameraY;
    /**
     * Map tile at the top-left of the tile ring in backBuffer.
     */
    private static int tileCol;
    private static int tileRow;
    private static int maxCameraX;
    private static int maxCameraY;
    /**
     * Forces redrawTiles on the next frame instead of incremental scrolling.
     */
    public static boolean needsRedraw;
    /**
     * Tile ring: backBuffer holds 9 × 7 tiles, and slot i holds map column visibleCols[i] and row
     * visibleRows[i]. colHead and rowHead are the slots of the leftmost column and top row, and
     * scrollX and scrollY their pixel offsets.
     */
    private static final int[] visibleCols = new int[9];
    private static final int[] visibleRows = new int[7];
    private static int scrollX;
    private static int scrollY;
    private static int colHead;
    private static int rowHead;
    /**
     * 144 × 112 image used as the tile ring during play and as the panel canvas for menus.
     */
    public static Image backBuffer;
    public static Graphics backGraphics;
    /**
     * Player's distance below cameraY in pixels: 73 normally, down to 36 when looking down.
     */
    public static int cameraLagY;
    /**
     * Position of each tile id inside tileImage.
     */
    private static byte[] tileOffsetX;
    private static byte[] tileOffsetY;
    private static Image tileImage;
    /**
     * /secret.png, drawn for key pick-up effects (kind −3).
     */
    private static Image secretImage;
    /**
     * playerX at the start of the tick, so drawWorld can move the camera by the player's step.
     */
    private static int lastPlayerX;
    /**
     * Vertical bob per frame for keys; the entity index shifts the phase so keys do not bob
     * together.
     */
    private static final byte[] keyBobOffsets = new byte[] {0, 1, 2, 1};
    /**
     * True this tick if the player stands at the exit with keys left; drawWorld then shows text
     * 53.
     */
    private static boolean showExitLocked;
    /**
     * Mutable copy of /stbar.png holding both status bars; its top 15 and bottom 9 pixel strips
     * are shown. HUD numbers are painted into it when hudDirty is set.
     */
    private static Image statusBar;
    private static Graphics statusGraphics;
    public static boolean hudDirty;
    /**
     * Digit codes tested in handleCommand: entry i matches when cheatCode masked by
     * cheatCodeMasks[i] equals cheatCodes[i].
     */
    private static final int[] cheatCodes = new int[] {17968, 161392, 275024, 5473104};
    private static final int[] cheatCodeMasks = new int[] {1048575, 16777215, 16777215, 268435455};
    /**
     * Recent digit keys, four bits each with the newest lowest; −1 after any other key.
     */
    public static int cheatCode = -1;
    /**
     * Menu text x and anchor: style 1 centres at 64, otherwise text starts at 12.
     */
    private static int menuX;
    private static int menuStyle;
    /**
     * The array of the current list menu; setupMenu describes its layout.
     */
    private static int[] menuItems;
    /**
     * Main-menu entry skipped by LEFT and RIGHT, −1 for none. Set to 0 when no game can be
     * continued, which hides entry 0.
     */
    public static int lastMenuSel;
    /**
     * y of the first menu row; rows are 10 pixels apart.
     */
    private static int menuTop;
    public static int menuCount;
    public static int menuSel;
    /**
     * In options, set once a value changed so leaving saves; in the scrolling text, set after a
     * move to slow the next one.
     */
    public static boolean menuMoved;
    /**
     * /t_menu.png, a strip of seven entry images; loaded when the main menu opens and dropped when
     * it closes.
     */
    public static Image menuArt;
    /**
     * Difficulty chosen in options, 0 to 2, saved in ss_opt.
     */
    public static int difficultyOption = 1;
    private static int menuRowHeight;
    /**
     * Panel top y by layout index, the last field of a menu array.
     */
    private static final int[] menuLayouts = new int[] {5, 13, 25};
    /**
     * Main menu: seven entry ids, then title, labels, style and layout. mainMenuScreens gives each
     * entry's target; entry 1 is handled apart as new game.
     */
    public static final int[] mainMenu = new int[] {1, 2, 3, 4, 5, 6, 7, 8, 16, 8, 1, 2};
    public static final int[] mainMenuScreens = new int[] {112, 0, 116, 115, 118, 114, 1001};
    public static final int[] aboutMenu = new int[] {9, 10, 11, 12, 13, 14, 15, 6, 8, 17, 1, 1};
    /**
     * Chapter choice, retry and ending menus in the same layout; twoChapterMenu has two items,
     * threeChapterMenu three, and retryMenu and endingMenu one each.
     */
    public static final int[] twoChapterMenu = new int[] {48, 49, 47, 16, 17, 1, 1};
    public static final int[] threeChapterMenu = new int[] {48, 49, 50, 47, 16, 17, 1, 1};
    public static final int[] retryMenu = new int[] {55, 56, 57, 58, 1, 1};
    public static final int[] endingMenu = new int[] {52, 8, 8, 51, 1, 1};
    /**
     * Start of each wrapped line of text 28 in textBytes, with one more entry than lines; built by
     * buildTextLines.
     */
    private static short[] textLineStarts;
    public static int textLineCount;
    /**
     * Number of pictures placed in the text; lineRows gives each picture's text row and lineXs its
     * x shift.
     */
    private static int lineIndex;
    private static final int[] lineRows = new int[10];
    private static final int[] lineXs = new int[10];
    /**
     * Name-entry letter grid: gridCols × gridRows cells of cellWidth × cellHeight holding gridSize
     * letters, with the first cell centred at gridX, gridY.
     */
    private static int gridCols;
    private static int gridRows;
    private static int gridSize;
    private static int cellWidth;
    private static int cellHeight;
    private static int gridX;
    private static int gridY;
    /**
     * The name being typed; only the first nameLength bytes are valid.
     */
    public static final byte[] nameBuffer = new byte[64];
    public static byte nameLength;
    /**
     * Grid cell under the cursor; the last cell deletes.
     */
    private static int cursorPos;
    /**
     * Multi-tap state: the digit last pressed (−1 none), which of its letters is shown, and until
     * when a repeat keeps cycling.
     */
    private static int lastDigitKey;
    private static int digitOffset;
    private static long digitDeadline;
    /**
     * Evaluates to 7 rows; lastHallRow is the lowest, and hallTopY centres the rows: (110 − 70) >>
     * 1 = 20.
     */
    public static final int hallSize = Math.min(7, 10);
    public static final int lastHallRow = hallSize - 1;
    private static final int hallTopY = 110 - hallSize * 10 >> 1;
    /**
     * Row to highlight on the next hall-of-fame draw, −1 for none.
     */
    public static int highlightRow = -1;
    /**
     * Each row holds up to 30 name bytes; hallNameLengths gives the length.
     */
    public static final byte[][] hallNames = new byte[hallSize][30];
    public static final byte[] hallNameLengths = new byte[hallSize];
    public static final int[] hallScores = new int[hallSize];
    /**
     * x that centres menuArt on screen.
     */
    private static int menuArtX;
    /**
     * Arrow last pressed (2 LEFT, 5 RIGHT) and until when it is drawn lit.
     */
    private static int lastButton;
    private static long buttonFlashEnd;
    /**
     * Options menu: three rows, for difficulty, sound and vibration at menuSel 0, 1 and 2, plus
     * the panel fields.
     */
    public static final int[] optionsMenu = new int[] {19, 23, 26, 4, 16, 17, 0, 1};
    public static boolean soundOn = true;
    public static boolean vibrationOn = true;
    /**
     * Vibration length in ms per sound id; ids 9 and 10 vibrate for 500 ms.
     */
    private static final short[] vibrationMs = new short[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 500, 500, 0};
    /**
     * Clips 0 to 11 from /0.mmf to /11.mmf; a clip that fails to load stays null.
     */
    private static final AudioClip[] audioClips = new AudioClip[12];
    /**
     * Clip that stopSound stops, −1 before the first play.
     */
    private static int playingClipId = -1;
    /**
     * No new sound starts before nextSoundAt, and no vibration is queued before nextVibrationAt;
     * pendingVibration is a queued length in ms, 0 for none.
     */
    private static long nextSoundAt;
    private static long nextVibrationAt;
    private static int pendingVibration;

    /**
     * Loads the splash image, adds the "<" and ">" commands that commandAction turns into key
     * presses, and starts the render thread; startTask returns once the thread has taken its task.
     */
    public GameCanvas() {
        GameCanvas.instance = this;
        GameCanvas.logoImage = loadImage("/logo.png");
        this.addCommand(GameCanvas.backCommand = new Command("<", 4, 1));
        this.addCommand(new Command(">", 4, 2));
        this.setCommandListener(this);
        startTask(-1);
    }

    /**
     * Feeds commands through keyPressed as pseudo key codes: −1000 for "<", −1001 for ">".
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        this.keyPressed((command == GameCanvas.backCommand) ? -1000 : -1001);
    }

    /**
     * Pauses play and menus (states above 109) when the canvas is shown; intro states are not
     * paused.
     */
    public final void showNotify() {
        if (GameCanvas.screenState > 109) {
            GameCanvas.paused = true;
        }
    }

    /**
     * Hiding pauses the same way as showing.
     */
    public final void hideNotify() {
        this.showNotify();
    }

    /**
     * Turns a key code into an action code whose bit keyPressed sets. −1000 gives 22; −1001, '*'
     * and '#' give 0, which selects no action although handlers may still test the raw code;
     * digits go through keyMap; other keys use getGameAction, and a code it rejects gives 0.
     */
    private int mapKey(final int n) {
        if (n == -1000) {
            return 22;
        }
        if (n == -1001 || n == 42 || n == 35) {
            return 0;
        }
        if (n >= 48 && n <= 57) {
            return GameCanvas.keyMap[n - 48];
        }
        try {
            return this.getGameAction(n);
        }
        catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * While paused, any key releases held keys and only −1000 ends the pause; keys arriving during
     * a pending action are dropped.
     */
    public final void keyPressed(final int n) {
        if (GameCanvas.paused) {
            GameCanvas.keysHeld = 0;
            if (n == -1000) {
                GameCanvas.paused = false;
            }
            return;
        }
        if (GameCanvas.pendingAction != 0) {
            return;
        }
        final int mapKey = this.mapKey(n);
        // Replaces rather than adds, so keysHeld has one bit set at a time.
        GameCanvas.keysHeld = 1 << mapKey;
        // The raw code goes along so handlers can read digits and commands directly.
        handleKey(n, mapKey);
    }

    public final void keyReleased(final int n) {
        GameCanvas.keysHeld = 0;
    }

    /**
     * One frame. A pending action runs first; otherwise a requested screen is applied, except that
     * a request of 1000 or more paints a black loading screen and becomes pendingAction for the
     * next frame. Intro states 101 to 105 are handled inline; later states go to renderScreen.
     */
    public final void paint(final Graphics graphics) {
        if (GameCanvas.pendingAction != 0) {
            handlePending();
            // Cleared only after the action, so keys stay blocked while it runs, including
            // loadLevel's 1500 ms pause.
            GameCanvas.pendingAction = 0;
            return;
        }
        if (GameCanvas.nextScreen != 0) {
            if (GameCanvas.nextScreen >= 1000) {
                GameCanvas.pendingAction = GameCanvas.nextScreen;
                GameCanvas.nextScreen = 0;
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 110);
                if (GameCanvas.pendingAction == 1003) {
                    // Level loading shows the chapter title (text 48 + chapter) and text 54, whose
                    // last byte is first set to the glyph of the level's number within the
                    // chapter. Example: levelIndex 7 shows text 49 and digit 3.
                    drawText(graphics, 0, 48 + GameCanvas.levelIndex / 5, 64, 55, 9);
                    GameCanvas.textBytes[GameCanvas.textStarts[55] - 1] = (byte) (1 + GameCanvas.levelIndex % 5);
                    drawText(graphics, 0, 54, 64, 55, 1);
                    return;
                }
                // Other actions show text 0.
                drawText(graphics, 0, 0, 64, 55, 5);
                return;
            }
            applyScreen();
        }
        if (GameCanvas.screenState <= 109) {
            switch (GameCanvas.screenState) {
                // 101 starts a 300 ms white screen, shown by 102.
                case 101: {
                    GameCanvas.timerEnd = System.currentTimeMillis() + 300L;
                    GameCanvas.nextScreen = 102;
                    return;
                }
                case 102: {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 128, 110);
                    if (System.currentTimeMillis() > GameCanvas.timerEnd) {
                        GameCanvas.nextScreen = 103;
                    }
                    return;
                }
                case 103: {
                    // 103 draws the splash once. On the first visit it starts the 2500 ms logo
                    // timer; after the menu image swap it adds the black bar that 104 fills.
                    graphics.drawImage(GameCanvas.logoImage, 0, 0, 20);
                    GameCanvas.nextScreen = 104;
                    if (!GameCanvas.menuLoaded) {
                        GameCanvas.timerEnd = System.currentTimeMillis() + 2500L;
                        return;
                    }
                    graphics.setColor(0);
                    graphics.fillRect(0, 93, 128, 17);
                    return;
                }
                case 104: {
                    // 104 runs one loading phase per frame for frames 1 to 12, then moves to 105,
                    // which waits for the timer.
                    if (++GameCanvas.introFrames > 12) {
                        GameCanvas.nextScreen = 105;
                        break;
                    }
                    if (GameCanvas.menuLoaded && GameCanvas.menuSkipFrame < 12) {
                        graphics.setColor(14483456);
                        // Progress since the swap. Example: swap at frame 4 and now frame 8 gives
                        // 128 × 4 / 8 = 64 pixels.
                        graphics.fillRect(0, 93, 128 * (GameCanvas.introFrames - GameCanvas.menuSkipFrame) / (12 - GameCanvas.menuSkipFrame), 17);
                    }
                    loadPhase(GameCanvas.introFrames);
                    break;
                }
            }
            // When the timer expires: the first time, swap to /menu.png and go back to 103 to draw
            // it, or straight to the menu if loading is done; later, leave 105 for the menu.
            if (GameCanvas.timerEnd != 0L && System.currentTimeMillis() > GameCanvas.timerEnd) {
                if (GameCanvas.menuLoaded) {
                    if (GameCanvas.screenState == 105) {
                        GameCanvas.nextScreen = 113;
                    }
                }
                else {
                    GameCanvas.menuLoaded = true;
                    GameCanvas.logoImage = loadImage("/menu.png");
                    GameCanvas.nextScreen = ((GameCanvas.introFrames >= 12) ? 113 : 103);
                    GameCanvas.menuSkipFrame = GameCanvas.introFrames;
                }
            }
            return;
        }
        // Exceptions from a frame's update or drawing are swallowed, ending that frame early.
        try {
            updateVibration();
            renderScreen(graphics);
            // Pause overlay over the bottom of the frame: text 27 centred and text 45 as a
            // bottom-left label.
            if (GameCanvas.paused) {
                graphics.setClip(0, 0, 128, 110);
                graphics.setColor(0);
                graphics.fillRect(0, 78, 128, 110);
                drawText(graphics, 0, 27, 64, 80, 1);
                drawText(graphics, 0, 45, 8, 108, 8);
            }
        }
        catch (Exception ignored) {}
    }

    /**
     * Runs run() on a new thread with the given task and waits, yielding, until the thread has
     * taken it, so pendingTask is free again on return.
     */
    private static void startTask(final int pendingTask) {
        GameCanvas.pendingTask = pendingTask;
        new Thread(GameCanvas.instance).start();
        while (GameCanvas.pendingTask != 0) {
            Thread.yield();
        }
    }

    /**
     * Task −1 is the render loop: repaint, then serviceRepaints, which waits for paint, so frames
     * run back to back and pacing comes from waitSinceLastFrame inside paint. Other tasks do
     * nothing.
     */
    public final void run() {
        final int pendingTask = GameCanvas.pendingTask;
        GameCanvas.pendingTask = 0;
        switch (pendingTask) {
            case -1: {
                while (true) {
                    synchronized (this) {
                        this.repaint();
                        this.serviceRepaints();
                    }
                }
            }
            default: {
            }
        }
    }

    /**
     * Resources are read from the MIDlet's JAR through its class.
     */
    private static DataInputStream openResource(final String s) {
        return new DataInputStream(App.midlet.getClass().getResourceAsStream(s));
    }

    /**
     * Offset that aligns a box of the given size to anchor field 0, 1 or 2; shiftTable gives the
     * shift.
     */
    private static int negShift(final int anchor, final int size) {
        return -(size >>> GameCanvas.shiftTable[anchor]);
    }

    /**
     * Reads /f<n>.def: a glyph count, then glyphX, glyphY and widths for that many glyphs, then
     * height, blank advance and spacing bytes; the image is /f<n>.png. A loaded font is kept.
     */
    private static void loadFont(final int n) throws Exception {
        if (GameCanvas.fontImages[n] != null) {
            return;
        }
        final DataInputStream openResource = openResource(new StringBuffer().append("/f").append(n).append(".def").toString());
        final int unsignedByte = openResource.readUnsignedByte();
        GameCanvas.glyphX[n] = readBytes(openResource, unsignedByte);
        GameCanvas.glyphY[n] = readBytes(openResource, unsignedByte);
        GameCanvas.glyphWidths[n] = readBytes(openResource, unsignedByte);
        GameCanvas.fontHeights[n] = openResource.readByte();
        GameCanvas.blankAdvances[n] = openResource.readByte();
        GameCanvas.fontSpacings[n] = openResource.readByte();
        GameCanvas.fontImages[n] = loadImage(new StringBuffer().append("/f").append(n).append(".png").toString());
    }

    /**
     * Negative glyph codes draw nothing but still advance by the font's shared width. Every
     * advance adds 1 minus fontSpacings.
     */
    private static int glyphAdvance(final int font, final int glyph) {
        final int width = (glyph < 0) ? GameCanvas.blankAdvances[font] : GameCanvas.glyphWidths[font][glyph];
        return width + 1 - GameCanvas.fontSpacings[font];
    }

    /**
     * Draws one glyph by clipping to its cell and drawing the whole font image shifted so the
     * glyph lands at x, y; returns the advance to the next glyph.
     */
    private static final int drawGlyph(final Graphics graphics, final int font, final int glyph, final int x, final int y) {
        if (glyph >= 0) {
            graphics.setClip(x, y, GameCanvas.glyphWidths[font][glyph], fontHeight(font));
            graphics.drawImage(GameCanvas.fontImages[font], x - GameCanvas.glyphX[font][glyph], y - GameCanvas.glyphY[font][glyph], 20);
        }
        return glyphAdvance(font, glyph);
    }

    /**
     * /t0 holds a count of text offsets, the offsets as shorts, a byte count and the glyph bytes.
     */
    private static void loadTextData() throws Exception {
        final DataInputStream openResource = openResource("/t0");
        GameCanvas.textStarts = readShorts(openResource, openResource.readUnsignedShort());
        GameCanvas.textBytes = readBytes(openResource, openResource.readUnsignedShort());
    }

    /**
     * Glyph count of a text, from consecutive offsets.
     */
    private static int textLength(final int text) {
        return GameCanvas.textStarts[text + 1] - GameCanvas.textStarts[text];
    }

    private static int measureText(final int font, final int text) {
        return measureBytes(font, GameCanvas.textBytes, GameCanvas.textStarts[text], GameCanvas.textStarts[text + 1]);
    }

    /**
     * Width of a byte range as drawn, summing advances including blanks.
     */
    private static int measureBytes(final int font, final byte[] bytes, final int start, final int end) {
        int width = 0;
        for (int i = start; i < end; ++i) {
            width += glyphAdvance(font, bytes[i]);
        }
        return width;
    }

    private static int fontHeight(final int font) {
        return GameCanvas.fontHeights[font];
    }

    private static void drawText(final Graphics graphics, final int font, final int text, final int x, final int y, final int anchor) {
        drawBytes(graphics, font, GameCanvas.textBytes, GameCanvas.textStarts[text], GameCanvas.textStarts[text + 1], x, y, anchor);
    }

    /**
     * anchor packs two fields: the low 2 bits are horizontal, the bits above are vertical, with 0
     * left/top, 1 centre, 2 right/bottom. Example: 10 is right-bottom, 5 is centered.
     */
    private static void drawBytes(final Graphics graphics, final int font, final byte[] bytes, final int start, final int end, int x, int y, final int anchor) {
        if ((anchor & 0x3) != 0x0) {
            // Horizontal field: for example anchor 1 with width 40 moves x left by 20.
            x += negShift(anchor & 0x3, measureBytes(font, bytes, start, end));
        }
        // A value above 3 means the vertical field is non-zero.
        if (anchor > 3) {
            y += negShift(anchor >>> 2, fontHeight(font));
        }
        for (int i = start; i < end; ++i) {
            x += drawGlyph(graphics, font, bytes[i], x, y);
        }
    }

    /**
     * Draws a non-negative number using glyph codes 0 to 9 as digits. The first loop counts digits
     * (0 counts as one), the second writes them from the right. Example: 407 gives 3 digits, bytes
     * 4, 0, 7.
     */
    private static void drawNumber(final Graphics graphics, final int font, final int value, final int x, final int y, final int anchor) {
        final byte[] array = new byte[10];
        int n5 = 0;
        int n6 = value;
        do {
            ++n5;
        } while ((n6 /= 10) != 0);
        int n7 = n5;
        int n8 = value;
        do {
            --n7;
            array[n7] = (byte)(n8 % 10);
            n8 /= 10;
        } while (n7 > 0);
        drawBytes(graphics, font, array, 0, n5, x, y, anchor);
    }

    /**
     * Copies a text's glyphs into dest from index 0 and returns the count, which dest must have
     * room for.
     */
    private static byte copyText(final int text, final byte[] dest) {
        final int textLength = textLength(text);
        System.arraycopy(GameCanvas.textBytes, GameCanvas.textStarts[text], dest, 0, textLength);
        return (byte)textLength;
    }

    /**
     * Returns null when the image cannot be created.
     */
    private static Image loadImage(final String s) {
        try {
            return Image.createImage(s);
        }
        catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns a mutable copy, since only a mutable Image gives a Graphics; the status bar is drawn
     * into this way.
     */
    private static Image loadImageCopy(final String s) {
        final Image loadImage = loadImage(s);
        final Image image = Image.createImage(loadImage.getWidth(), loadImage.getHeight());
        image.getGraphics().drawImage(loadImage, 0, 0, 0);
        return image;
    }

    /**
     * /ch layout: part count; image index, x, y, width and height bytes per part; list count and
     * list starts; entry count; part index shorts, then dx and dy bytes. A read failure leaves
     * later tables unset.
     */
    private static void loadParts() {
        try {
            final DataInputStream openResource = openResource("/ch");
            final short short1 = openResource.readShort();
            GameCanvas.partImageIndex = readBytes(openResource, short1);
            GameCanvas.partOffsetX = readBytes(openResource, short1);
            GameCanvas.partOffsetY = readBytes(openResource, short1);
            GameCanvas.partWidths = readBytes(openResource, short1);
            GameCanvas.partHeights = readBytes(openResource, short1);
            GameCanvas.partStarts = readShorts(openResource, openResource.readShort());
            final short short2 = openResource.readShort();
            GameCanvas.partIndices = readShorts(openResource, short2);
            GameCanvas.partDx = readBytes(openResource, short2);
            GameCanvas.partDy = readBytes(openResource, short2);
        }
        catch (Exception ignored) {}
    }

    /**
     * Draws one part's rectangle at x, y and leaves the clip set to it.
     */
    private static void drawPart(final Graphics graphics, final int part, final int x, final int y) {
        graphics.setClip(x, y, GameCanvas.partWidths[part], GameCanvas.partHeights[part]);
        graphics.drawImage(GameCanvas.partImages[GameCanvas.partImageIndex[part]], x - GameCanvas.partOffsetX[part], y - GameCanvas.partOffsetY[part], 20);
    }

    /**
     * A part list runs from partStarts[list] until a negative part index; each entry gives a part
     * and its offset.
     */
    private static void drawPartList(final Graphics graphics, final int list, final int x, final int y) {
        // Resets the clip first so the clip clipVisible sets per part is the only limit.
        graphics.setClip(0, 0, 128, 110);
        short part;
        for (int i = GameCanvas.partStarts[list]; (part = GameCanvas.partIndices[i]) >= 0; ++i) {
            final int n5;
            final int n6;
            if (clipVisible(graphics, n5 = x + GameCanvas.partDx[i], n6 = y + GameCanvas.partDy[i], GameCanvas.partWidths[part], GameCanvas.partHeights[part])) {
                graphics.drawImage(GameCanvas.partImages[GameCanvas.partImageIndex[part]], n5 - GameCanvas.partOffsetX[part], n6 - GameCanvas.partOffsetY[part], 20);
            }
        }
    }

    /**
     * When mirrored, offsets are negated, and each part comes from the image paired
     * with it (index ^ 1). So m0..m7 must be pairs of mirror copies.
     */
    private static void drawParts(final Graphics graphics, final int list, final int x, final int y, final boolean mirrored) {
        if (!mirrored) {
            drawPartList(graphics, list, x, y);
            return;
        }
        short part;
        for (int i = GameCanvas.partStarts[list]; (part = GameCanvas.partIndices[i]) >= 0; ++i) {
            final byte b2 = GameCanvas.partWidths[part];
            final int n5 = y + GameCanvas.partDy[i];
            final int n6 = x - GameCanvas.partDx[i];
            final Image image = GameCanvas.partImages[GameCanvas.partImageIndex[part] ^ 0x1];
            // Mirrored, the part spans n6 − width to n6. In the flipped sheet the rectangle lies
            // at imageWidth − offsetX − width, so drawing the sheet at n6 − imageWidth + offsetX
            // puts it there. Example: sheet 100 wide, offsetX 10, width 20, n6 50: the sheet goes
            // at −40 and the part covers 30 to 50.
            if (clipVisible(graphics, n6 - b2, n5, b2, GameCanvas.partHeights[part])) {
                graphics.drawImage(image, n6 - image.getWidth() + GameCanvas.partOffsetX[part], n5 - GameCanvas.partOffsetY[part], 20);
            }
        }
    }

    /**
     * Skips boxes lying wholly left of or above the screen, or starting right of or below it, and
     * otherwise clips to the box.
     */
    private static final boolean clipVisible(final Graphics graphics, final int x, final int y, final int width, final int height) {
        if (width + x < 0) {
            return false;
        }
        if (height + y < 0) {
            return false;
        }
        if (x > 128) {
            return false;
        }
        if (y > 110) {
            return false;
        }
        graphics.setClip(x, y, width, height);
        return true;
    }

    /**
     * Reads record 1 of the named store into memory and closes the store; a missing store throws,
     * which callers catch.
     */
    private static DataInputStream openSaveRecord(final String s) throws Exception {
        GameCanvas.recordStore = RecordStore.openRecordStore(s, false);
        final byte[] record = GameCanvas.recordStore.getRecord(1);
        GameCanvas.recordStore.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(record));
    }

    /**
     * Deletes the whole store and creates it again, so the data becomes record 1 of a fresh store.
     * Failures are ignored.
     */
    private static void writeRecord(final String s, final ByteArrayOutputStream byteArrayOutputStream) {
        try {
            deleteRecord(s);
            GameCanvas.recordStore = RecordStore.openRecordStore(s, true);
            GameCanvas.recordStore.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
            GameCanvas.recordStore.closeRecordStore();
        }
        catch (Exception ignored) {}
    }

    /**
     * Ignores a missing store.
     */
    private static void deleteRecord(final String s) {
        try {
            RecordStore.deleteRecordStore(s);
        }
        catch (Exception ignored) {}
    }

    /**
     * Tests existence by opening without create.
     */
    private static boolean recordExists(final String s) {
        try {
            RecordStore.openRecordStore(s, false).closeRecordStore();
            return true;
        }
        catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Busy-yields until millis ms have passed since the last call, then stamps the time; 0 only
     * stamps.
     */
    private static void waitSinceLastFrame(final int millis) {
        long currentTimeMillis;
        while ((currentTimeMillis = System.currentTimeMillis()) - GameCanvas.lastFrameMillis < millis) {
            Thread.yield();
        }
        GameCanvas.lastFrameMillis = currentTimeMillis;
    }

    /**
     * Random bits under the mask; mask 1 gives 0 or 1.
     */
    private static int randomMask(final int n) {
        return GameCanvas.random.nextInt() & n;
    }

    /**
     * Returns a value in the inclusive range min..max.
     */
    private static int randomRange(final int min, final int max) {
        return Math.abs(GameCanvas.random.nextInt()) % (max - min + 1) + min;
    }

    /**
     * Reads up to n bytes with a single read call.
     */
    private static byte[] readBytes(final DataInputStream dataInputStream, final int n) throws Exception {
        final byte[] array = new byte[n];
        dataInputStream.read(array);
        return array;
    }

    private static short[] readShorts(final DataInputStream dataInputStream, final int n) throws Exception {
        final short[] array = new short[n];
        for (int i = 0; i < n; ++i) {
            array[i] = dataInputStream.readShort();
        }
        return array;
    }

    private static boolean[] readBools(final DataInputStream dataInputStream, final int n) throws Exception {
        final boolean[] array = new boolean[n];
        for (int i = 0; i < n; ++i) {
            array[i] = dataInputStream.readBoolean();
        }
        return array;
    }

    /**
     * Reads n unsigned bytes, each shifted left: shift 3 turns 8-pixel map units into pixels (byte
     * 25 gives 200), shift 0 gives values 0 to 255.
     */
    private static short[] readShiftedShorts(final DataInputStream dataInputStream, final int n, final int n2) throws Exception {
        final short[] array = new short[n];
        for (int i = 0; i < n; ++i) {
            array[i] = (short)(dataInputStream.readUnsignedByte() << n2);
        }
        return array;
    }

    /**
     * Writes every element, so the loader reads back arrays of the same lengths.
     */
    private static void writeShorts(final DataOutputStream dataOutputStream, final short[] array) throws Exception {
        for (int i = 0; i < array.length; ++i) {
            dataOutputStream.writeShort(array[i]);
        }
    }

    private static void writeBools(final DataOutputStream dataOutputStream, final boolean[] array) throws Exception {
        for (int i = 0; i < array.length; ++i) {
            dataOutputStream.writeBoolean(array[i]);
        }
    }

    /**
     * Value index of animation anim. Besides frame lists, several animations act as per-kind
     * tables, such as 83 enemy health, 90 score and 92 projectile kind, indexed by enemy row.
     */
    private static int animFrame(final int anim, final int index) {
        return GameCanvas.animFrames[GameCanvas.animStarts[anim] + index];
    }

    /**
     * Loading step n of the intro, 1 to 12. An exception ends only that step, so a missing ss_opt
     * keeps the default options.
     */
    private static void loadPhase(final int n) {
        try {
            switch (n) {
                case 1: {
                    loadParts();
                    break;
                }
                case 2: {
                    loadTextData();
                    break;
                }
                case 3: {
                    loadGraphics();
                    break;
                }
                case 4: {
                    loadAnimations();
                    break;
                }
                case 5: {
                    loadFont(0);
                    break;
                }
                case 6: {
                    loadStatusBar();
                    break;
                }
                case 7: {
                    buildTextLines();
                    break;
                }
                case 8: {
                    loadHallOfFame();
                    break;
                }
                case 9: {
                    GameCanvas.saveExists = recordExists("ss_save");
                    break;
                }
                case 10: {
                    // ss_opt layout as written by saveOptions: sound, vibration, difficulty byte,
                    // then one chapter byte per difficulty.
                    final DataInputStream openSaveRecord = openSaveRecord("ss_opt");
                    GameCanvas.soundOn = openSaveRecord.readBoolean();
                    GameCanvas.vibrationOn = openSaveRecord.readBoolean();
                    GameCanvas.difficultyOption = openSaveRecord.readByte();
                    openSaveRecord.read(GameCanvas.chaptersReached);
                    break;
                }
                case 11: {
                    loadSoundClips();
                    break;
                }
                case 12: {
                    aliasSound();
                    break;
                }
            }
        }
        catch (Exception ignored) {}
    }

    /**
     * Switches to nextScreen, running the setup of the new screen when it differs from the current
     * one, then clears the request either way.
     */
    private static void applyScreen() {
        GameCanvas.lastMenuSel = -1;
        if (GameCanvas.nextScreen != GameCanvas.screenState) {
            switch (GameCanvas.screenState) {
                case 113: {
                    // Leaving the main menu drops its art image.
                    releaseMenuArt();
                    break;
                }
            }
            switch (GameCanvas.nextScreen) {
                case 112: {
                    // Starting play stops menu sound and resets input, cheat digits and camera
                    // lag; saveExists is cleared.
                    stopSound();
                    GameCanvas.saveExists = false;
                    GameCanvas.needsRedraw = true;
                    GameCanvas.levelActive = true;
                    GameCanvas.duckRequested = false;
                    GameCanvas.jumpKey = 0;
                    GameCanvas.cheatCode = -1;
                    GameCanvas.cameraLagY = 73;
                    GameCanvas.slideRequested = false;
                    GameCanvas.idleTicks = 999;
                    GameCanvas.firstLevelPending = true;
                    break;
                }
                case 113: {
                    loadMenuArt();
                    // With no game running and no save, entry 0 is hidden through lastMenuSel and
                    // the cursor starts on entry 1.
                    final int hasContinue = (!GameCanvas.levelActive && !GameCanvas.saveExists) ? 0 : 1;
                    if (hasContinue != 0) {
                        GameCanvas.menuSel = 0;
                    }
                    else {
                        GameCanvas.lastMenuSel = 0;
                        GameCanvas.menuSel = 1;
                    }
                    if (GameCanvas.firstLevelPending && GameCanvas.soundOn) {
                        GameCanvas.firstLevelPending = false;
                        playSound(0);
                        break;
                    }
                    break;
                }
                case 114: {
                    setupMenu(GameCanvas.aboutMenu);
                    break;
                }
                case 115: {
                    GameCanvas.menuMoved = false;
                    setupMenu(GameCanvas.optionsMenu);
                    break;
                }
                case 116: {
                    drawHallOfFame();
                    break;
                }
                case 117: {
                    drawGrid();
                    break;
                }
                case 118: {
                    // Help text: panel with title 5 and the first nine wrapped lines; menuCount
                    // becomes the number of lines that can scroll in, so 25 lines allow 16.
                    drawPanel(5, 8, 17, 13, 117);
                    for (int i = 0; i < 9; ++i) {
                        drawTextLine(i);
                    }
                    GameCanvas.menuSel = 0;
                    GameCanvas.menuCount = Math.max(0, GameCanvas.textLineCount - 9);
                    GameCanvas.menuMoved = false;
                    break;
                }
                case 119: {
                    setupMenu(GameCanvas.twoChapterMenu);
                    break;
                }
                case 120: {
                    setupMenu(GameCanvas.threeChapterMenu);
                    break;
                }
                case 121: {
                    GameCanvas.levelActive = false;
                    setupMenu(GameCanvas.endingMenu);
                    break;
                }
                case 122: {
                    setupMenu(GameCanvas.retryMenu);
                    break;
                }
            }
            // lastFrameMillis 0 makes the first waitSinceLastFrame on the new screen return at
            // once.
            GameCanvas.keysHeld = 0;
            GameCanvas.screenState = GameCanvas.nextScreen;
            GameCanvas.lastFrameMillis = 0L;
        }
        GameCanvas.nextScreen = 0;
    }

    /**
     * Runs the action queued in pendingAction; each action except quit sets the next screen.
     */
    private static void handlePending() {
        switch (GameCanvas.pendingAction) {
            case 1001: {
                if (GameCanvas.levelActive) {
                    // Quitting mid-game stores the full state so the game can continue later.
                    saveGame(false);
                }
                App.quit();
                return;
            }
            case 1003: {
                loadLevel();
                GameCanvas.nextScreen = 112;
                return;
            }
            case 1004: {
                // Overwrites the lowest row with the new entry, then swaps it upward while its
                // score is strictly higher than the row above, so a tie ranks below the older
                // entry. Example: a new 70 joining rows 90, 70, 50 stops below the old 70.
                GameCanvas.hallNameLengths[GameCanvas.lastHallRow] = GameCanvas.nameLength;
                System.arraycopy(GameCanvas.nameBuffer, 0, GameCanvas.hallNames[GameCanvas.lastHallRow], 0, GameCanvas.nameLength);
                GameCanvas.hallScores[GameCanvas.lastHallRow] = GameCanvas.score;
                GameCanvas.highlightRow = GameCanvas.lastHallRow;
                while (GameCanvas.highlightRow > 0 && GameCanvas.hallScores[GameCanvas.highlightRow] > GameCanvas.hallScores[GameCanvas.highlightRow - 1]) {
                    final byte[] name = GameCanvas.hallNames[GameCanvas.highlightRow];
                    final int value = GameCanvas.hallScores[GameCanvas.highlightRow];
                    final byte length = GameCanvas.hallNameLengths[GameCanvas.highlightRow];
                    GameCanvas.hallNames[GameCanvas.highlightRow] = GameCanvas.hallNames[GameCanvas.highlightRow - 1];
                    GameCanvas.hallScores[GameCanvas.highlightRow] = GameCanvas.hallScores[GameCanvas.highlightRow - 1];
                    GameCanvas.hallNameLengths[GameCanvas.highlightRow] = GameCanvas.hallNameLengths[GameCanvas.highlightRow - 1];
                    --GameCanvas.highlightRow;
                    GameCanvas.hallNames[GameCanvas.highlightRow] = name;
                    GameCanvas.hallScores[GameCanvas.highlightRow] = value;
                    GameCanvas.hallNameLengths[GameCanvas.highlightRow] = length;
                }
                // ss_hof layout: seven length bytes, then per row a 30-byte name field and an int
                // score; loadHallOfFame reads the same order.
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                try {
                    dataOutputStream.write(GameCanvas.hallNameLengths);
                    for (int i = 0; i < GameCanvas.hallSize; ++i) {
                        dataOutputStream.write(GameCanvas.hallNames[i]);
                        dataOutputStream.writeInt(GameCanvas.hallScores[i]);
                    }
                    writeRecord("ss_hof", byteArrayOutputStream);
                }
                catch (Exception ignored) {}
                GameCanvas.nextScreen = 116;
                return;
            }
            case 1005: {
                saveOptions();
                GameCanvas.nextScreen = 113;
                break;
            }
            case 1006: {
                deleteRecord("ss_save");
                // Game over: the save is removed, and a score above the lowest row leads to name
                // entry unless a cheat was used.
                GameCanvas.levelActive = false;
                GameCanvas.nextScreen = (!GameCanvas.cheatEntered && GameCanvas.score > GameCanvas.hallScores[GameCanvas.lastHallRow]) ? 117 : 116;
                return;
            }
            case 1007: {
                loadGame();
                GameCanvas.nextScreen = 112;
                return;
            }
        }
    }

    /**
     * Writes ss_opt in the order phase 10 of loadPhase reads it.
     */
    private static void saveOptions() {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeBoolean(GameCanvas.soundOn);
            dataOutputStream.writeBoolean(GameCanvas.vibrationOn);
            dataOutputStream.write(GameCanvas.difficultyOption);
            dataOutputStream.write(GameCanvas.chaptersReached);
            writeRecord("ss_opt", byteArrayOutputStream);
        }
        catch (Exception ignored) {}
    }

    /**
     * Menu key handling; during play keys go to handleCommand instead. In menus "<" (−1000) acts
     * as FIRE (8), ">" (−1001) as action 22, and GAME_C (11) as UP (1).
     */
    private static void handleKey(final int n, int n2) {
        if (GameCanvas.screenState == 112) {
            handleCommand(n, n2);
            return;
        }
        if (n == -1000) {
            n2 = 8;
        }
        if (n == -1001) {
            n2 = 22;
        }
        if (n2 == 11) {
            n2 = 1;
        }
        switch (GameCanvas.screenState) {
            case 113: {
                // Main menu: entry 1 starts a new game, offering a chapter choice when a later
                // chapter was reached; entry 0 resumes the running game or, with none, loads the
                // save through 1007; other entries open mainMenuScreens.
                if (menuSelect(n2)) {
                    if (GameCanvas.menuSel == 1) {
                        // chaptersReached for the chosen difficulty holds the highest chapter
                        // reached. 0 starts at once, 1 offers two chapters (119), and more offers
                        // three (120).
                        final byte b = GameCanvas.chaptersReached[GameCanvas.difficultyOption];
                        if (b == 0) {
                            startLevel(0);
                            break;
                        }
                        GameCanvas.nextScreen = ((b == 1) ? 119 : 120);
                    }
                    else {
                        GameCanvas.nextScreen = ((GameCanvas.menuSel == 0 && !GameCanvas.levelActive) ? 1007 : GameCanvas.mainMenuScreens[GameCanvas.menuSel]);
                    }
                    break;
                }
                break;
            }
            case 114:
            case 116:
            case 118: {
                if (n2 == 22) {
                    GameCanvas.nextScreen = 113;
                    break;
                }
                break;
            }
            case 115: {
                // Action 22 leaves through 1005, saving options, only if something changed;
                // otherwise menuNav's action 22 returns straight to the menu.
                if (n2 == 22 && GameCanvas.menuMoved) {
                    GameCanvas.nextScreen = 1005;
                    break;
                }
                // FIRE changes the selected option: difficulty cycles 0, 1, 2; sound and vibration
                // toggle.
                if (menuNav(n2)) {
                    GameCanvas.menuMoved = true;
                    switch (GameCanvas.menuSel) {
                        case 0: {
                            if (++GameCanvas.difficultyOption >= 3) {
                                GameCanvas.difficultyOption = 0;
                                break;
                            }
                            break;
                        }
                        case 1: {
                            toggleSound();
                            break;
                        }
                        case 2: {
                            GameCanvas.vibrationOn = !GameCanvas.vibrationOn;
                            break;
                        }
                    }
                    break;
                }
                break;
            }
            case 117: {
                handleNameEntry(n, n2);
                break;
            }
            case 119:
            case 120: {
                // FIRE starts the chosen chapter; the row index is the chapter number.
                if (menuNav(n2)) {
                    startLevel(GameCanvas.menuSel);
                    break;
                }
                break;
            }
            case 121: {
                if (n2 == 22) {
                    GameCanvas.nextScreen = 1006;
                    break;
                }
                break;
            }
            case 122: {
                if (n2 == 22) {
                    GameCanvas.nextScreen = 1006;
                }
                // Retry restarts level 14 with the starting inventory and full energy.
                if (n2 == 8) {
                    GameCanvas.levelIndex = 14;
                    GameCanvas.nextScreen = 1003;
                    GameCanvas.itemCounts[0] = 1;
                    GameCanvas.itemCounts[1] = 0;
                    GameCanvas.itemCounts[2] = 0;
                    GameCanvas.itemCounts[3] = 0;
                    GameCanvas.itemCounts[4] = 0;
                    GameCanvas.itemReady[0] = true;
                    GameCanvas.itemReady[1] = false;
                    GameCanvas.itemReady[2] = false;
                    GameCanvas.itemReady[3] = false;
                    GameCanvas.itemReady[4] = false;
                    GameCanvas.selectedItem = 0;
                    GameCanvas.energy = 100;
                    break;
                }
                break;
            }
        }
    }

    /**
     * Updates and draws the current screen. List menus copy their panel from backBuffer, filled
     * when the screen was set up, and draw the cursor and values on top.
     */
    private static void renderScreen(final Graphics frameGraphics) {
        GameCanvas.frameGraphics = frameGraphics;
        switch (GameCanvas.screenState) {
            case 112: {
                updatePlaying();
                drawWorld();
                break;
            }
            case 113: {
                drawMainMenu();
                break;
            }
            case 114:
            case 116:
            case 121:
            case 122: {
                drawBackground();
                break;
            }
            case 115: {
                drawBackground();
                drawMenuCursor();
                // Option values: sound in row 1, vibration in row 2, difficulty in row 0 as texts
                // 20 to 22.
                drawMenuToggle(1, GameCanvas.soundOn);
                drawMenuToggle(2, GameCanvas.vibrationOn);
                drawMenuValue(0, GameCanvas.difficultyOption, 20);
                break;
            }
            case 117: {
                drawNameEntry();
                break;
            }
            case 118: {
                drawScrollText();
                break;
            }
            case 119:
            case 120: {
                drawBackground();
                drawMenuCursor();
                break;
            }
        }
    }

    /**
     * Builds slopeTables, then reads /ani: counts of animations and frames, a start and a duration
     * per animation, then the frames.
     */
    private static void loadAnimations() {
        for (int i = 1; i < 9; ++i) {
            final byte b = GameCanvas.slopeStart[i];
            final byte b2 = GameCanvas.slopeEnd[i];
            int n = 0;
            byte b3 = b;
            // Descending slopes are filled mirrored: the rise is computed from the lower end and
            // stored at column j ^ 15. Example: type 5 (16 to 0) puts 15 at column 0 and 0 at
            // column 15.
            final int abs = Math.abs(b2 - b);
            if (b > b2) {
                n = 1;
                b3 = b2;
            }
            for (int j = 0; j < 16; ++j) {
                GameCanvas.slopeTables[i][(n != 0) ? (j ^ 0xF) : j] = (byte)(b3 + (abs * j >> 4));
            }
        }
        final DataInputStream openResource = openResource("/ani");
        try {
            GameCanvas.animCount = openResource.readShort();
            GameCanvas.animFrameCount = openResource.readShort();
            // animStarts and animDurations are read with animCount entries, and animFrames
            // with animFrameCount entries.
            GameCanvas.animStarts = readShorts(openResource, GameCanvas.animCount);
            GameCanvas.animDurations = readShorts(openResource, GameCanvas.animCount);
            GameCanvas.animFrames = readShorts(openResource, GameCanvas.animFrameCount);
            // animBase points at animation 75, whose entries updatePlaying animates.
            GameCanvas.animBase = GameCanvas.animStarts[75];
        }
        catch (Exception ignored) {}
    }

    /**
     * New game at the first level of a chapter with score 0 and 3 lives; loading happens through
     * action 1003.
     */
    private static void startLevel(final int chapter) {
        GameCanvas.levelIndex = chapter * 5;
        GameCanvas.score = 0;
        GameCanvas.lives = 3;
        GameCanvas.godMode = false;
        GameCanvas.cheatEntered = false;
        GameCanvas.difficulty = GameCanvas.difficultyOption;
        GameCanvas.nextScreen = 1003;
    }

    /**
     * Loads level levelIndex from resource "/<levelIndex>", rebuilds the per-level state, and
     * unless restoring a save writes a level-start save and holds the loading screen until 1.5 s
     * have passed since entry.
     */
    private static void loadLevel() {
        // Stamps the start time for the 1500 ms wait at the end.
        waitSinceLastFrame(0);
        int n = 0;
        final byte b = (byte)(GameCanvas.levelIndex / 5);
        // chaptersReached[d] keeps the highest chapter (levelIndex / 5) reached. Reaching a
        // chapter raises it for difficulty d and every lower one.
        for (int i = 0; i <= GameCanvas.difficulty; ++i) {
            if (GameCanvas.chaptersReached[i] < b) {
                GameCanvas.chaptersReached[i] = b;
                n = 1;
            }
        }
        if (n != 0) {
            saveOptions();
        }
        // The inventory resets at the first level of each chapter and at level 14.
        if (GameCanvas.levelIndex % 5 == 0 || GameCanvas.levelIndex == 14) {
            GameCanvas.itemCounts[0] = 1;
            GameCanvas.itemCounts[1] = 0;
            GameCanvas.itemCounts[2] = 0;
            GameCanvas.itemCounts[3] = 0;
            GameCanvas.itemCounts[4] = 0;
            GameCanvas.itemReady[0] = true;
            GameCanvas.itemReady[1] = false;
            GameCanvas.itemReady[2] = false;
            GameCanvas.itemReady[3] = false;
            GameCanvas.itemReady[4] = false;
            GameCanvas.selectedItem = 0;
            GameCanvas.energy = 100;
        }
        // Releases the old map and flags before the tile image loads.
        GameCanvas.tileMap = null;
        GameCanvas.tileFlags = null;
        System.gc();
        int read = 0;
        // The first byte is the tile set id; the file is opened again below because tileTypes from
        // that set is needed while the map is read.
        final DataInputStream openResource = openResource(new StringBuffer().append("/").append(GameCanvas.levelIndex).toString());
        try {
            read = openResource.read();
            openResource.close();
        }
        catch (Exception ignored) {}
        System.gc();
        loadTileImage(read);
        try {
            final DataInputStream openResource2 = openResource(new StringBuffer().append("/").append(GameCanvas.levelIndex).toString());
            openResource2.read();
            System.gc();
            // Level layout after that byte: column and row counts, tiles, player start, entities,
            // actors, spatial cells, then boss waypoints.
            GameCanvas.mapCols = openResource2.readShort();
            GameCanvas.mapStride = GameCanvas.mapCols << 1;
            GameCanvas.mapRows = openResource2.readShort();
            final int n2 = GameCanvas.mapCols * GameCanvas.mapRows;
            GameCanvas.tileMap = new byte[n2 + GameCanvas.mapCols + 1];
            for (int j = 0; j < n2; ++j) {
                GameCanvas.tileMap[j] = openResource2.readByte();
            }
            GameCanvas.mapPixelW = GameCanvas.mapCols << 4;
            // maxPlayerX is the last x the player may reach, 17 px short of the right edge.
            // maxCameraX and maxCameraY keep a 128 × 86 px view inside the map.
            GameCanvas.maxPlayerX = GameCanvas.mapPixelW - 16 - 1;
            GameCanvas.mapPixelH = GameCanvas.mapRows << 4;
            GameCanvas.maxCameraX = GameCanvas.mapPixelW - 128 - 1;
            GameCanvas.maxCameraY = GameCanvas.mapPixelH - 86 - 1;
            // x before y: setPlayerY recomputes the tile index with the playerTileX that
            // setPlayerX has just set.
            setPlayerX(GameCanvas.lastPlayerX = openResource2.readShort());
            setPlayerY(openResource2.readShort());
            GameCanvas.jumpLimitY = GameCanvas.playerY + 24;
            GameCanvas.velocityX = 0;
            GameCanvas.velocityY = 0;
            // Start facing left when in the right half of the map.
            GameCanvas.facingLeft = GameCanvas.playerX << 1 > GameCanvas.mapPixelW;
            // A start inside an empty tile begins as a long fall.
            GameCanvas.playerState = ((GameCanvas.tileTypes[GameCanvas.tileMap[GameCanvas.playerTileIndex]] == 0) ? 4 : 0);
            GameCanvas.walkTicks = 0;
            GameCanvas.cameraX = GameCanvas.playerX - 64;
            GameCanvas.attackTicks = -1;
            GameCanvas.itemCooldown = 0;
            GameCanvas.thrustStep = 0;
            GameCanvas.platformEntity = -1;
            GameCanvas.entityCount = openResource2.readUnsignedByte();
            GameCanvas.entityTypes = readBytes(openResource2, GameCanvas.entityCount);
            GameCanvas.entityX = readShiftedShorts(openResource2, GameCanvas.entityCount, 3);
            GameCanvas.entityY = readShorts(openResource2, GameCanvas.entityCount);
            // Each entity has a byte of difficulty bits; an entity whose bit is clear for the
            // current difficulty is removed. Example: difficulty 2 tests bit 4.
            final int n3 = 1 << GameCanvas.difficulty;
            GameCanvas.keysLeft = 0;
            for (int k = 0; k < GameCanvas.entityCount; ++k) {
                if ((openResource2.readUnsignedByte() & n3) == 0x0) {
                    GameCanvas.entityTypes[k] = 0;
                }
                else {
                    switch (GameCanvas.entityTypes[k]) {
                        // Type 11 marks where the boss wakes: updateBoss runs only once playerX
                        // reaches this x.
                        case 11: {
                            GameCanvas.bossArenaX = GameCanvas.entityX[k];
                            break;
                        }
                        case 19: {
                            ++GameCanvas.keysLeft;
                            break;
                        }
                    }
                }
            }
            GameCanvas.actorCount = openResource2.readUnsignedByte();
            GameCanvas.entityLeft = readShiftedShorts(openResource2, GameCanvas.actorCount, 3);
            GameCanvas.entityRight = readShiftedShorts(openResource2, GameCanvas.actorCount, 3);
            GameCanvas.entityPatrolMin = readShiftedShorts(openResource2, GameCanvas.actorCount, 3);
            GameCanvas.entityPatrolMax = readShiftedShorts(openResource2, GameCanvas.actorCount, 3);
            GameCanvas.entityHomeX = readShorts(openResource2, GameCanvas.actorCount);
            GameCanvas.entityFacing = new boolean[GameCanvas.actorCount];
            GameCanvas.entityState = new byte[GameCanvas.actorCount];
            GameCanvas.entityTimer = new byte[GameCanvas.actorCount];
            GameCanvas.entityHealth = new short[GameCanvas.actorCount];
            GameCanvas.entityCooldown = new byte[GameCanvas.actorCount];
            GameCanvas.entityAlert = new byte[GameCanvas.actorCount];
            for (int l = 0; l < GameCanvas.actorCount; ++l) {
                final int type;
                // Enemies (type 50 and above) get health from animation 83 by row and a random
                // facing.
                if ((type = GameCanvas.entityTypes[l] - 50) >= 0) {
                    GameCanvas.entityHealth[l] = (short)animFrame(83, type);
                    GameCanvas.entityFacing[l] = (randomMask(1) == 0);
                }
                switch (GameCanvas.entityTypes[l]) {
                    case 8:
                    case 9: {
                        // Platforms use entityTimer as a speed of 2 pixels per tick, reversed at
                        // their bounds by updatePlaying.
                        GameCanvas.entityTimer[l] = 2;
                        break;
                    }
                    case 54: {
                        GameCanvas.entityFacing[l] = false;
                        break;
                    }
                    case 58: {
                        // Types 58 and 59 keep their placed y as home y in entityHomeX; type 59
                        // then starts at y 0.
                        GameCanvas.entityHomeX[l] = GameCanvas.entityY[l];
                        break;
                    }
                    case 59: {
                        GameCanvas.entityHomeX[l] = GameCanvas.entityY[l];
                        GameCanvas.entityY[l] = 0;
                        break;
                    }
                    case 61: {
                        // Boss health scales with difficulty: ×1, ×2 or ×3.
                        GameCanvas.entityHealth[l] *= GameCanvas.difficulty + 1;
                        break;
                    }
                }
            }
            GameCanvas.cellWidthCount = openResource2.readShort();
            GameCanvas.cellMaxCol = GameCanvas.cellWidthCount - 1;
            GameCanvas.cellHeightCount = openResource2.readShort();
            GameCanvas.cellMaxRow = GameCanvas.cellHeightCount - 1;
            GameCanvas.cellStarts = readShorts(openResource2, GameCanvas.cellWidthCount * GameCanvas.cellHeightCount + 1);
            // Cell entity lists are unsigned bytes, so entity indices up to 255.
            GameCanvas.cellEntities = readShiftedShorts(openResource2, openResource2.readShort(), 0);
            GameCanvas.waypointCount = openResource2.read();
            GameCanvas.waypointMin = readShorts(openResource2, GameCanvas.waypointCount);
            GameCanvas.waypointMax = readShorts(openResource2, GameCanvas.waypointCount);
            GameCanvas.waypointY = readShorts(openResource2, GameCanvas.waypointCount);
            openResource2.close();
            // The boss starts at the last waypoint.
            GameCanvas.waypointIndex = GameCanvas.waypointCount - 1;
            GameCanvas.shotTimer = 0;
            GameCanvas.shotCount = 0;
            GameCanvas.bossGoingUp = false;
            System.gc();
            GameCanvas.tileFlags = new byte[n2];
            // Low 5 bits: run of open tiles to the left, capped at 31.
            int n5 = 0;
            for (int n6 = 0; n6 < GameCanvas.mapRows; ++n6) {
                int run = 0;
                ++n5;
                for (int n7 = 1; n7 < GameCanvas.mapCols; ++n7) {
                    if (GameCanvas.tileTypes[GameCanvas.tileMap[n5]] != 4) {
                        GameCanvas.tileFlags[n5] = (byte)(run = Math.min(run + 1, 31));
                    }
                    else {
                        run = -1;
                    }
                    ++n5;
                }
            }
            // Second pass ORs the high bits over the run counts: edge columns get 0xE0 if type 4
            // or more, else 0x40; inner type-4 cells get 0xE0, higher types 0x20, and open cells
            // beside a type-4 cell in rows below the first get 0x40.
            int n8 = 0;
            for (int n9 = 0; n9 < GameCanvas.mapRows; ++n9) {
                GameCanvas.tileFlags[n8] |= (byte)((GameCanvas.tileTypes[GameCanvas.tileMap[n8]] >= 4) ? -32 : 64);
                ++n8;
                for (int n10 = 1; n10 < GameCanvas.mapCols - 1; ++n10) {
                    int n11 = 0;
                    final byte b2;
                    if ((b2 = GameCanvas.tileTypes[GameCanvas.tileMap[n8]]) >= 4) {
                        n11 = ((b2 == 4) ? -32 : 32);
                    }
                    else if (n9 > 0 && b2 < 5 && (GameCanvas.tileTypes[GameCanvas.tileMap[n8 - 1]] == 4 || GameCanvas.tileTypes[GameCanvas.tileMap[n8 + 1]] == 4)) {
                        n11 = 64;
                    }
                    GameCanvas.tileFlags[n8++] |= (byte)n11;
                }
                GameCanvas.tileFlags[n8] |= (byte)((GameCanvas.tileTypes[GameCanvas.tileMap[n8]] >= 4) ? -32 : 64);
                ++n8;
            }
            GameCanvas.projectileCount = 0;
            GameCanvas.hudDirty = true;
            GameCanvas.needsRedraw = true;
        }
        catch (Exception ignored2) {}
        // A save being restored (action 1007) is not overwritten and skips the pause.
        if (GameCanvas.pendingAction != 1007) {
            saveGame(true);
            waitSinceLastFrame(1500);
        }
        GameCanvas.keysHeld = 0;
    }

    /**
     * Loads tile set n: the image /t<n>.png and, from /w, the offsets and types of set n, reached
     * by reading sets 0 to n in order.
     */
    private static final void loadTileImage(final int n) {
        if (GameCanvas.tileSetIndex == n) {
            return;
        }
        GameCanvas.tileSetIndex = n;
        GameCanvas.tileImage = null;
        System.gc();
        GameCanvas.tileImage = loadImage(new StringBuffer().append("/t").append(n).append(".png").toString());
        final DataInputStream openResource = openResource("/w");
        for (int i = 0; i <= GameCanvas.tileSetIndex; ++i) {
            try {
                GameCanvas.tileCount = openResource.readByte();
                GameCanvas.tileOffsetX = readBytes(openResource, GameCanvas.tileCount);
                GameCanvas.tileOffsetY = readBytes(openResource, GameCanvas.tileCount);
                GameCanvas.tileTypes = readBytes(openResource, GameCanvas.tileCount);
            }
            catch (Exception ignored) {}
        }
        try {
            openResource.close();
        }
        catch (Exception ignored) {}
        // Entries 8 and 9 of animFrames are the draw lists of platform types 8 and 9; tile set 2
        // uses part list 175, the others 174.
        GameCanvas.animFrames[8] = GameCanvas.animFrames[9] = (short)((GameCanvas.tileSetIndex != 2) ? 174 : 175);
    }

    /**
     * Adds a projectile at slot projectileCount. A kind above 0 is a shot starting offset pixels
     * ahead in its direction (flipped means left) whose life is the x 110 pixels on; a kind of 0
     * or less is an effect at x, y whose life is its frame count.
     */
    private static final void spawnProjectile(int n, final int n2, final int n3, final int n4, boolean b) {
        GameCanvas.projectileY[GameCanvas.projectileCount] = (GameCanvas.projectileStartY[GameCanvas.projectileCount] = (short)n3);
        if (n > 0) {
            GameCanvas.projectileX[GameCanvas.projectileCount] = (GameCanvas.projectileStartX[GameCanvas.projectileCount] = (short)(b ? (n2 - n4) : (n2 + n4)));
            GameCanvas.projectileLife[GameCanvas.projectileCount] = (short)(b ? (n2 - 110) : (n2 + 110));
            // For an arcing kind (animation 78 non-zero) a left shot is stored as kind + 1
            // unflipped.
            if (animFrame(78, n) != 0 && b) {
                ++n;
                b = false;
            }
            GameCanvas.projectileFlipped[GameCanvas.projectileCount] = b;
        }
        else {
            GameCanvas.projectileX[GameCanvas.projectileCount] = (short)n2;
            GameCanvas.projectileFlipped[GameCanvas.projectileCount] = false;
            // Effect length: 15 frames for −3, else animation 70 − kind, so −1 uses animation 71.
            GameCanvas.projectileLife[GameCanvas.projectileCount] = (n == -3) ? 15 : (short)(GameCanvas.animDurations[70 - n] - 1);
        }
        GameCanvas.projectileKinds[GameCanvas.projectileCount++] = (byte)n;
    }

    /**
     * An explosion: shows effect -1 and hits everything within 22 px horizontally for |damage|,
     * the player included.
     */
    private static final void spawnEffect(final int x, final int y, final int damage) {
        spawnProjectile(-1, x, y, 0, false);
        hitEntitiesInRect(x - 22, x + 22, y, Math.abs(damage), false);
        playSound(5);
    }

    /**
     * Whether pixel x, y is inside ground. thin also makes type 3's top half and type 2 from 4
     * pixels down block. Types 4 to 8 block at or below the slopeTables surface, so type 5 at x &
     * 15 = 3 blocks from y & 15 = 12 down; positions off the map count as open.
     */
    private static final boolean tileBlocks(final int n, final int n2, final boolean b) {
        try {
            final byte b2 = GameCanvas.tileTypes[GameCanvas.tileMap[(n2 >> 4) * GameCanvas.mapCols + (n >> 4)]];
            if (b) {
                final int n3 = n2 & 0xF;
                if (b2 == 3 && n3 < 8) {
                    return true;
                }
                if (b2 == 2 && n3 >= 4) {
                    return true;
                }
            }
            if (b2 < 4) {
                return false;
            }
            if (GameCanvas.slopeTables[b2][n & 0xF] <= (n2 & 0xF)) {
                return true;
            }
            return false;
        }
        catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns the first surface y in the player's column between y0 and y1 inclusive, counting
     * only tiles of type minType or more, or -1 if none. It uses playerX and playerTileX, not a
     * passed x.
     */
    private static final int findGroundY(final int minType, final int y0, final int y1) {
        // Scans tile rows from y0's row down to y1's; each surface is the row top plus the slope
        // at playerX's pixel column.
        final int n4 = GameCanvas.playerX & 0xF;
        int n5 = y0 >> 4;
        int n6 = n5 * GameCanvas.mapCols + GameCanvas.playerTileX;
        final int n7 = y1 >> 4;
        while (n5 <= n7) {
            final byte b;
            int groundY;
            if ((b = GameCanvas.tileTypes[GameCanvas.tileMap[n6]]) >= minType && (groundY = (n5 << 4) + GameCanvas.slopeTables[b][n4]) >= y0 && groundY <= y1) {
                return groundY;
            }
            n6 += GameCanvas.mapCols;
            ++n5;
        }
        return -1;
    }

    /**
     * Moves the player horizontally, keeping the cached tile index in step with the current row.
     */
    private static final void setPlayerX(final int n) {
        final int n2 = GameCanvas.playerTileY * GameCanvas.mapCols;
        GameCanvas.playerX = n;
        GameCanvas.playerTileX = n >> 4;
        GameCanvas.playerTileIndex = n2 + GameCanvas.playerTileX;
    }

    /**
     * Moves the player vertically and recomputes the cached tile row and index.
     */
    private static final void setPlayerY(final int n) {
        GameCanvas.playerY = n;
        GameCanvas.playerTileIndex = (GameCanvas.playerTileY = n >> 4) * GameCanvas.mapCols + GameCanvas.playerTileX;
    }

    /**
     * True when the column of x has bit 0x80 in the feet row or the one above; standing, the feet
     * row is the floor tile, so both rows move up one.
     */
    private static final boolean isWallAhead(final int n) {
        int n2 = GameCanvas.playerTileY * GameCanvas.mapCols + (n >> 4);
        if (GameCanvas.playerState == 0) {
            n2 -= GameCanvas.mapCols;
        }
        return (GameCanvas.tileFlags[n2] & 0xFFFFFF80) != 0x0 || (GameCanvas.tileFlags[n2 - GameCanvas.mapCols] & 0xFFFFFF80) != 0x0;
    }

    /**
     * Moves the player by n pixels and returns 1 if the player is left without ground or platform,
     * so the caller starts a fall, else 0. Enemy bodies are checked first, then walls, then
     * ground.
     */
    private static final int movePlayerX(final int n) {
        int n2 = GameCanvas.playerX + n;
        for (int i = GameCanvas.cellFirst; i < GameCanvas.cellLast; ++i) {
            final short n3 = GameCanvas.cellEntities[i];
            final int type;
            if ((type = GameCanvas.entityTypes[n3] - 50) >= 0) {
                if (GameCanvas.entityHealth[n3] > 0) {
                    if (Math.abs(GameCanvas.playerY - GameCanvas.entityY[n3]) < 30) {
                        final int abs;
                        // An enemy blocks only when the player starts clear of it: if the new x
                        // comes within 8 plus its animation-86 value, the player stops at that
                        // distance.
                        if (Math.abs(GameCanvas.playerX - GameCanvas.entityX[n3]) >= (abs = 8 + animFrame(86, type))) {
                            if (Math.abs(GameCanvas.entityX[n3] - n2) < abs) {
                                // Setting entityAlert to 40 makes updateWalker keep this enemy
                                // chasing.
                                GameCanvas.entityAlert[n3] = 40;
                                n2 = GameCanvas.entityX[n3] + ((n < 0) ? abs : (-abs));
                            }
                        }
                    }
                }
            }
        }
        setPlayerX(n2);
        if (GameCanvas.playerState != 1) {
            if (n < 0) {
                n2 -= 8;
                // Walls are tested at the leading edge 8 pixels out. Example moving left: edge 165
                // in a wall spanning 160 to 175 puts the player at 176 + 8 = 184.
                if (isWallAhead(n2)) {
                    setPlayerX((n2 + 16 & 0xFFFFFFF0) + 8);
                }
                else if (GameCanvas.playerX < 16) {
                    setPlayerX(16);
                }
            }
            else {
                n2 += 8;
                // Example moving right: edge 170 in a wall spanning 160 to 175 gives (154 | 15) −
                // 8 = 151, so the edge sits at 159.
                if (isWallAhead(n2)) {
                    setPlayerX((n2 - 16 | 0xF) - 8);
                }
                // Without a wall, playerX is kept at 16 or more on the left; on the right it never
                // passes maxPlayerX.
                if (GameCanvas.playerX > GameCanvas.maxPlayerX) {
                    setPlayerX(GameCanvas.maxPlayerX);
                }
            }
        }
        else if ((GameCanvas.tileFlags[GameCanvas.playerTileIndex - GameCanvas.mapCols] & 0x40) != 0x0) {
            if (n < 0) {
                setPlayerX(GameCanvas.playerX + 16 & 0xFFFFFFF0);
            }
            else {
                setPlayerX(GameCanvas.playerX - 16 | 0xF);
            }
        }
        if (GameCanvas.platformEntity < 0) {
            final int groundY;
            // Follows the ground from 4 pixels above the feet to |n| below, so slopes can be
            // walked; standing or crouched, types 2 and 3 count as ground, otherwise only types 4
            // and up.
            if ((groundY = findGroundY((GameCanvas.playerState <= 1) ? 2 : 4, GameCanvas.playerY - 4, GameCanvas.playerY + Math.abs(n))) < 0) {
                GameCanvas.thrustStep = 0;
                return 1;
            }
            setPlayerY(groundY);
        }
        else if (Math.abs(GameCanvas.playerX - GameCanvas.entityX[GameCanvas.platformEntity]) > 13) {
            GameCanvas.thrustStep = 0;
            return 1;
        }
        return 0;
    }

    /**
     * Moves the player vertically by n pixels and resolves ceilings, landing on platforms and
     * landing on ground.
     */
    private static final void movePlayerY(final int n) {
        byte b = 16;
        final int n2 = GameCanvas.playerY;
        setPlayerY(GameCanvas.playerY + n);
        if (n <= 0) {
            // Moving upward: stop at the ceiling.
            if (GameCanvas.playerY < 32 || (tileTypes[tileMap[playerTileIndex - mapStride]] >= 4 && (playerY & 0xF) < (b = GameCanvas.slopeOffsets[GameCanvas.tileTypes[GameCanvas.tileMap[GameCanvas.playerTileIndex - GameCanvas.mapStride]]]))) {
                // Example: feet at 70 under a type-4 tile give (86 & ~15) − 16 + 16 = 80.
                setPlayerY((GameCanvas.playerY + 16 & 0xFFFFFFF0) - 16 + b);
                GameCanvas.velocityY = 0;
                return;
            }
        }
        else {
            Label_0071: {
                // Feet in a harmful tile force state 3.
                if (GameCanvas.tileTypes[GameCanvas.tileMap[GameCanvas.playerTileIndex]] == 1) {
                    GameCanvas.playerState = 3;
                }
                else if (GameCanvas.playerY >= GameCanvas.jumpLimitY) {
                    GameCanvas.jumpLimitY = GameCanvas.mapPixelH;
                    int i = GameCanvas.playerTileIndex;
                    int n3 = 0;
                    do {
                        if (GameCanvas.tileTypes[GameCanvas.tileMap[i]] != 0) {
                            break Label_0071;
                        }
                        ++n3;
                        i += GameCanvas.mapCols;
                    } while (n3 != 4);
                    GameCanvas.playerState = 4;
                }
            }
            // Lands on a type 8 or 9 platform within 13 pixels whose top was crossed by this move.
            for (int j = GameCanvas.cellFirst; j < GameCanvas.cellLast; ++j) {
                final short n4 = GameCanvas.cellEntities[j];
                final byte b2;
                if (Math.abs(GameCanvas.playerX - GameCanvas.entityX[n4]) <= 13 && ((b2 = GameCanvas.entityTypes[n4]) == 8 || b2 == 9) && GameCanvas.entityY[n4] >= n2 && GameCanvas.entityY[n4] <= GameCanvas.playerY) {
                    GameCanvas.platformEntity = n4;
                    setPlayerY(GameCanvas.entityY[GameCanvas.platformEntity]);
                    GameCanvas.playerState = 0;
                    return;
                }
            }
            final int groundY;
            if ((groundY = findGroundY(2, n2, GameCanvas.playerY)) >= 0) {
                setPlayerY(groundY);
                GameCanvas.playerState = 0;
            }
        }
    }

    /**
     * Starts action animation attackKind; attackTicks counts its duration − 1 down to −1.
     */
    private static final void startAttack(final int attackKind) {
        GameCanvas.attackKind = attackKind;
        GameCanvas.attackTicks = GameCanvas.animDurations[attackKind] - 1;
        GameCanvas.activeItem = -1;
    }

    /**
     * Touch test used for pick-ups and the exit: within 12 pixels across and feet from 8 above to
     * 16 below the entity's.
     */
    private static final boolean nearPlayer(final int n) {
        int n2;
        return Math.abs(GameCanvas.playerX - GameCanvas.entityX[n]) < 12 && (n2 = GameCanvas.playerY - GameCanvas.entityY[n]) >= -8 && n2 <= 16;
    }

    /**
     * Counts the entity's timer down. At -1 it restarts the given state, or the current state
     * when state is negative.
     */
    private static final void tickEntityTimer(final int row, final int entity, final int state) {
        if (--GameCanvas.entityTimer[entity] < 0) {
            setEntityState(row, entity, (state < 0) ? GameCanvas.entityState[entity] : state);
        }
    }

    /**
     * Rows passed in: enemy type − 50 for walkers, 4 for type 54, 8 for types 58 and 59, 11 for
     * the boss.
     */
    private static final void setEntityState(final int row, final int entity, final int state) {
        GameCanvas.entityState[entity] = (byte)state;
        GameCanvas.entityTimer[entity] = (byte)(GameCanvas.animDurations[GameCanvas.enemyFrameBases[row] + state] - 1);
    }

    /**
     * entityAlert 40 marks the enemy as alerted. On death it enters state 3, and entityCooldown 40
     * keeps the body for 40 more ticks.
     */
    private static final void hitEntity(final int n, final int n2) {
        GameCanvas.entityAlert[n] = 40;
        if ((GameCanvas.entityHealth[n] -= n2) <= 0) {
            final int type = GameCanvas.entityTypes[n] - 50;
            // Enemies with flag 89 explode on death; a 0-damage blast only alerts and turns the
            // other enemies it reaches.
            if (animFrame(89, type) == 1) {
                spawnEffect(GameCanvas.entityX[n], GameCanvas.entityY[n], 0);
            }
            setEntityState(type, n, 3);
            // Score from animation 90, scaled by addScore.
            addScore(animFrame(90, type));
            GameCanvas.entityCooldown[n] = 40;
        }
        else if (GameCanvas.entityTypes[n] != 54) {
            GameCanvas.entityFacing[n] = (GameCanvas.playerX < GameCanvas.entityX[n]);
        }
    }

    /**
     * Takes energy from the player. On difficulty 0, hits of 15 or more shrink to two thirds, so
     * 30 becomes 20.
     */
    private static final void drainEnergy(int energy) {
        if (GameCanvas.godMode) {
            return;
        }
        if (GameCanvas.energy <= 0) {
            return;
        }
        if (GameCanvas.difficulty == 0 && energy >= 15) {
            energy = (energy << 1) / 3;
        }
        if ((GameCanvas.energy -= energy) <= 0) {
            GameCanvas.energy = 0;
            startAttack(12);
        }
        GameCanvas.hudDirty = true;
    }

    /**
     * Score scaled by difficulty: ×1, ×2 or ×4.
     */
    private static final void addScore(final int n) {
        GameCanvas.score += n << GameCanvas.difficulty;
        GameCanvas.hudDirty = true;
    }

    /**
     * Whether entity n notices the player; with checkFacing a player behind it is not seen. The
     * player's feet must be from 16 above to 19 below the entity's.
     */
    private static final boolean entityCanSee(final int n, final boolean b) {
        // The comparison binds before ^, so this is true when the player is on the side the entity
        // faces away from.
        if (b && GameCanvas.playerX < GameCanvas.entityX[n] ^ GameCanvas.entityFacing[n]) {
            return false;
        }
        final int n2;
        if ((n2 = GameCanvas.playerY + 16 - GameCanvas.entityY[n]) < 0 || n2 > 35) {
            return false;
        }
        final short n3 = GameCanvas.entityX[n];
        if (GameCanvas.entityTypes[n] == 54 && GameCanvas.playerX >= GameCanvas.entityPatrolMin[n] && GameCanvas.playerX <= GameCanvas.entityPatrolMax[n]) {
            return true;
        }
        if (animFrame(89, GameCanvas.entityTypes[n] - 50) == 1) {
            if (GameCanvas.playerX >= GameCanvas.entityLeft[n] && GameCanvas.playerX <= GameCanvas.entityRight[n]) {
                return true;
            }
        }
        else if (Math.abs(n3 - GameCanvas.playerX) > 96 && (n3 < GameCanvas.cameraX || n3 > GameCanvas.cameraX + 128)) {
            return false;
        }
        // Line of sight along the row above the entity's feet, using the open-run counts in
        // tileFlags. Example: entity in column 5 and player in column 9 need a run of 4 or more at
        // column 9.
        final int n4 = n3 >> 4;
        final int n5 = (GameCanvas.entityY[n] >> 4) - 1;
        if (n4 < GameCanvas.playerTileX) {
            if ((GameCanvas.tileFlags[n5 * GameCanvas.mapCols + GameCanvas.playerTileX] & 0x1F) >= GameCanvas.playerTileX - n4) {
                return true;
            }
        }
        else {
            if ((GameCanvas.tileFlags[n5 * GameCanvas.mapCols + n4] & 0x1F) >= n4 - GameCanvas.playerTileX) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Per-tick logic for ordinary enemies: decides whether to chase, may start an attack, plays
     * out attack states, then walks 2 pixels toward a target.
     */
    private static final void updateWalker(final int n) {
        final byte b;
        // After the death animation the body stays until entityCooldown, set to 40 by hitEntity,
        // runs out.
        if ((b = GameCanvas.entityState[n]) == 3 && GameCanvas.entityTimer[n] == 0) {
            if (--GameCanvas.entityCooldown[n] == 0) {
                GameCanvas.entityTypes[n] = 0;
            }
            return;
        }
        final int n2 = GameCanvas.entityTypes[n] - 50;
        int n3 = 0;
        int ex;
        final int n4 = Math.abs((ex = GameCanvas.entityX[n]) - GameCanvas.playerX);
        // Flag-89 enemies stay alert and face the player each tick; they never walk.
        if (animFrame(89, n2) == 1) {
            GameCanvas.entityAlert[n] = 10;
            GameCanvas.entityFacing[n] = (GameCanvas.playerX < ex);
        }
        // Inside its home range (bounds excluded) an enemy checks sight in either direction;
        // outside it, only ahead.
        final boolean b3 = ex > GameCanvas.entityLeft[n] && ex < GameCanvas.entityRight[n];
        if (GameCanvas.entityAlert[n] != 0 && GameCanvas.entityHealth[n] > 0) {
            --GameCanvas.entityAlert[n];
            if (entityCanSee(n, !b3)) {
                if (b3) {
                    GameCanvas.entityAlert[n] = 40;
                    if (n4 > 12) {
                        GameCanvas.entityFacing[n] = (GameCanvas.playerX < ex);
                    }
                }
                n3 = 1;
            }
        }
        else if (b3 && entityCanSee(n, true)) {
            GameCanvas.entityAlert[n] = 40;
        }
        final boolean facing = GameCanvas.entityFacing[n];
        final short n5 = (n3 != 0) ? GameCanvas.entityLeft[n] : GameCanvas.entityPatrolMin[n];
        final short n6 = (n3 != 0) ? GameCanvas.entityRight[n] : GameCanvas.entityPatrolMax[n];
        int n7 = 0;
        // Attack mode from animation 84: 1 shoots, 2 strikes; mode 3 chooses 2 against a crouched
        // player near the range with no cooldown, else 1.
        if (n3 != 0 && (n7 = animFrame(84, n2)) == 3) {
            n7 = (GameCanvas.playerState == 1 && GameCanvas.playerX > n5 - 16 && GameCanvas.playerX < n6 + 16 && GameCanvas.entityCooldown[n] == 0) ? 2 : 1;
        }
        if (GameCanvas.entityCooldown[n] > 0) {
            --GameCanvas.entityCooldown[n];
        }
        else if (n3 != 0 && (n7 == 1 || Math.abs(ex - GameCanvas.playerX) <= 22)) {
            setEntityState(n2, n, n7);
            if (n7 == 1) {
                playSound(animFrame(94, n2));
            }
            GameCanvas.entityCooldown[n] = (byte)animFrame(80, n2);
            return;
        }
        if (b != 0) {
            // State 1 fires on the frame given by animation 79; row 5's shot gets life equal to
            // the distance, at least 48.
            if (b == 1 && GameCanvas.entityTimer[n] == (byte)animFrame(79, n2)) {
                spawnProjectile(animFrame(92, n2), ex, GameCanvas.entityY[n] - animFrame(82, n2), animFrame(81, n2), facing);
                if (n2 == 5) {
                    GameCanvas.projectileLife[GameCanvas.projectileCount - 1] = (short)Math.max(n4, 48);
                }
            }
            else if (b == 2 && GameCanvas.entityTimer[n] == 1) {
                if (facing ^ GameCanvas.playerX > ex && n4 <= 22) {
                    drainEnergy(animFrame(85, n2));
                    playSound(9);
                }
            }
            else if (b == 3 && animFrame(89, n2) == 1 && GameCanvas.entityTimer[n] == 1) {
                final short n8 = GameCanvas.entityHomeX[n];
                GameCanvas.entityTypes[n8] = 53;
                GameCanvas.entityHealth[n8] = (short)animFrame(83, 3);
                final short n9 = GameCanvas.entityX[n8];
                GameCanvas.entityFacing[n8] = facing;
                GameCanvas.entityX[n8] = (short)(n9 + (facing ? 18 : -18));
                GameCanvas.entityAlert[n8] = 40;
                GameCanvas.entityCooldown[n8] = 9;
            }
            tickEntityTimer(n2, n, 0);
            return;
        }
        if (animFrame(89, n2) == 1) {
            return;
        }
        final int n10 = GameCanvas.hitRanges[n7];
        // Chasing within attack range but over 12 pixels away: stand still with the animation held
        // at frame 0.
        if (n3 != 0 && n4 <= n10 && n4 > 12) {
            GameCanvas.entityTimer[n] = 0;
            return;
        }
        // Target: the player when chasing and over 12 away, else the far patrol bound or the one
        // ahead. If the target is behind, the enemy turns and spends the tick.
        if (facing ^ ex > ((n3 != 0 && n4 > 12) ? GameCanvas.playerX : (ex <= n5) ? n6 : ((ex >= n6) ? n5 : (facing ? n5 : n6)))) {
            GameCanvas.entityFacing[n] = !facing;
            return;
        }
        if (facing) {
            ex -= 2;
            if (ex <= GameCanvas.entityLeft[n]) {
                ex = GameCanvas.entityLeft[n];
                GameCanvas.entityTimer[n] = 0;
            }
        }
        else {
            ex += 2;
            if (ex >= GameCanvas.entityRight[n]) {
                ex = GameCanvas.entityRight[n];
                GameCanvas.entityTimer[n] = 0;
            }
        }
        GameCanvas.entityX[n] = (short)ex;
        tickEntityTimer(n2, n, 0);
    }

    /**
     * Boss states: 0 walk, 1 change level, 2 fire a volley, 3 die, 4 strike. Death begins only
     * from state 0.
     */
    private static final void updateBoss(final int n) {
        if (GameCanvas.entityHealth[n] <= 0 && GameCanvas.entityState[n] == 0) {
            setEntityState(11, n, 3);
        }
        final boolean entityCanSee = entityCanSee(n, false);
        final int n2 = Math.abs(GameCanvas.entityX[n] - GameCanvas.playerX);
        switch (GameCanvas.entityState[n]) {
            case 0: {
                if (entityCanSee && n2 >= 12) {
                    // Seeing the player: walk 3 pixels toward it and strike within 22.
                    if (GameCanvas.entityFacing[n] = (GameCanvas.entityX[n] > GameCanvas.playerX)) {
                        GameCanvas.entityX[n] -= 3;
                    }
                    else {
                        GameCanvas.entityX[n] += 3;
                    }
                    if (n2 <= 22) {
                        setEntityState(11, n, 4);
                    }
                }
                else {
                    if (GameCanvas.entityX[n] <= GameCanvas.waypointMin[GameCanvas.waypointIndex]) {
                        GameCanvas.entityFacing[n] = false;
                    }
                    if (GameCanvas.entityX[n] >= GameCanvas.waypointMax[GameCanvas.waypointIndex]) {
                        GameCanvas.entityFacing[n] = true;
                    }
                    if (GameCanvas.entityFacing[n]) {
                        GameCanvas.entityX[n] -= 3;
                    }
                    else {
                        GameCanvas.entityX[n] += 3;
                    }
                }
                // When entityCooldown runs out, start a volley.
                if (--GameCanvas.entityCooldown[n] <= 0) {
                    setEntityState(11, n, 2);
                }
                // At the ends of the waypoint span the boss may, on a coin toss, move to the
                // waypoint below (left end) or above (right end, up to index 2).
                if (GameCanvas.entityX[n] <= GameCanvas.waypointMin[GameCanvas.waypointIndex]) {
                    GameCanvas.bossGoingUp = false;
                    if (randomMask(1) == 0 && GameCanvas.waypointIndex > 0) {
                        --GameCanvas.waypointIndex;
                        setEntityState(11, n, 1);
                    }
                }
                if (GameCanvas.entityX[n] >= GameCanvas.waypointMax[GameCanvas.waypointIndex]) {
                    GameCanvas.bossGoingUp = true;
                    if (randomMask(1) == 0 && GameCanvas.waypointIndex < 2) {
                        ++GameCanvas.waypointIndex;
                        setEntityState(11, n, 1);
                    }
                }
                tickEntityTimer(11, n, -1);
                return;
            }
            case 1: {
                // Moves 4 pixels per tick until reaching the waypoint's y.
                if (GameCanvas.bossGoingUp) {
                    GameCanvas.entityY[n] -= 4;
                }
                else {
                    GameCanvas.entityY[n] += 4;
                }
                // waypointY holds the target y for each waypoint.
                if ((GameCanvas.bossGoingUp && GameCanvas.entityY[n] <= GameCanvas.waypointY[GameCanvas.waypointIndex]) || (!GameCanvas.bossGoingUp && GameCanvas.entityY[n] >= GameCanvas.waypointY[GameCanvas.waypointIndex])) {
                    setEntityState(11, n, 0);
                    return;
                }
                break;
            }
            case 2: {
                // Seeing the player cancels the volley.
                if (entityCanSee) {
                    GameCanvas.shotCount = 0;
                    GameCanvas.shotTimer = 0;
                    GameCanvas.entityCooldown[n] = (byte)animFrame(80, 11);
                    setEntityState(11, n, 0);
                }
                if (GameCanvas.entityTimer[n] != 0) {
                    tickEntityTimer(11, n, -1);
                    return;
                }
                // Fires when shotTimer runs out, rearming it to 10; after three shots the boss
                // walks again.
                if (--GameCanvas.shotTimer <= 0) {
                    GameCanvas.shotTimer = 10;
                    spawnProjectile(animFrame(92, 11), GameCanvas.entityX[n], GameCanvas.entityY[n] - animFrame(82, 11), animFrame(81, 11), GameCanvas.entityFacing[n]);
                    ++GameCanvas.shotCount;
                    setEntityState(11, n, 2);
                }
                if (GameCanvas.shotCount == 3) {
                    GameCanvas.shotCount = 0;
                    GameCanvas.entityCooldown[n] = (byte)animFrame(80, 11);
                    setEntityState(11, n, 0);
                    return;
                }
                break;
            }
            case 3: {
                // Holds shotCount at 50 during the death animation, then counts it down and shows
                // screen 121 once it reaches 0.
                if (GameCanvas.entityTimer[n] != 0) {
                    tickEntityTimer(11, n, -1);
                    GameCanvas.shotCount = 50;
                    return;
                }
                if (GameCanvas.shotCount <= 0) {
                    GameCanvas.nextScreen = 121;
                }
                --GameCanvas.shotCount;
                return;
            }
            case 4: {
                final boolean entityFacing = GameCanvas.entityFacing[n];
                final short n9 = GameCanvas.entityX[n];
                // Strike: if the player is in front, within 22 pixels and alive, knock back 16
                // pixels, drain energy and send the player airborne.
                if (entityFacing ^ GameCanvas.playerX > n9 && n2 <= 22 && GameCanvas.energy > 0) {
                    tickEntityTimer(11, n, 4);
                    movePlayerX(GameCanvas.entityFacing[n] ? -16 : 16);
                    drainEnergy(animFrame(85, 11));
                    playSound(9);
                    GameCanvas.playerState = 3;
                }
                setEntityState(11, n, 0);
                break;
            }
        }
    }

    /**
     * Type 54: waits until it sees the player, flies left 3 pixels a tick until within 48 pixels
     * or at patrolMin, turns the entity in entityHomeX into type 53, then fires shots with flipped
     * set on its cooldown. Once dead it becomes type 10, which updatePlaying does not update.
     */
    private static final void updateBat(final int n) {
        if (GameCanvas.entityHealth[n] <= 0) {
            setEntityState(4, n, 3);
        }
        final boolean entityCanSee = entityCanSee(n, false);
        if (GameCanvas.entityCooldown[n] > 0) {
            --GameCanvas.entityCooldown[n];
        }
        switch (GameCanvas.entityState[n]) {
            case 0: {
                if (entityCanSee) {
                    setEntityState(4, n, 1);
                    return;
                }
                break;
            }
            case 1: {
                if (GameCanvas.entityX[n] > GameCanvas.entityPatrolMin[n] && Math.abs(GameCanvas.playerX - GameCanvas.entityX[n]) > 48) {
                    GameCanvas.entityX[n] -= 3;
                }
                else {
                    setEntityState(4, n, 2);
                }
                tickEntityTimer(4, n, -1);
                return;
            }
            case 2: {
                final short n3 = GameCanvas.entityHomeX[n];
                GameCanvas.entityTypes[n3] = 53;
                GameCanvas.entityHealth[n3] = (short)animFrame(83, 3);
                GameCanvas.entityX[n3] = GameCanvas.entityX[n];
                GameCanvas.entityAlert[n3] = 40;
                GameCanvas.entityCooldown[n3] = 9;
                setEntityState(4, n, 4);
                return;
            }
            case 3: {
                tickEntityTimer(4, n, -1);
                GameCanvas.entityTypes[n] = 10;
                return;
            }
            case 4: {
                if (GameCanvas.entityCooldown[n] == 0) {
                    spawnProjectile(animFrame(92, 4), GameCanvas.entityX[n], GameCanvas.entityY[n] - animFrame(82, 4), animFrame(81, 4), true);
                    setEntityState(4, n, 4);
                    GameCanvas.entityCooldown[n] = (byte)animFrame(80, 4);
                }
                if (GameCanvas.entityTimer[n] != 0) {
                    tickEntityTimer(4, n, 4);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Types 58 and 59 hover 32 pixels above their home y (entityHomeX), patrol, and when they see
     * the player take a spot 32 pixels beside it and shoot; one that dies above home falls to it
     * first.
     */
    private static final void updateShooter(final int n) {
        if (GameCanvas.entityHealth[n] <= 0 && GameCanvas.entityY[n] < GameCanvas.entityHomeX[n]) {
            GameCanvas.entityState[n] = 5;
        }
        // Sight is tested as if the entity stood at its home y, then y is restored.
        final short savedY = GameCanvas.entityY[n];
        GameCanvas.entityY[n] = GameCanvas.entityHomeX[n];
        final boolean entityCanSee = entityCanSee(n, false);
        GameCanvas.entityY[n] = savedY;
        int n3 = 0;
        if (GameCanvas.entityCooldown[n] > 0) {
            --GameCanvas.entityCooldown[n];
        }
        switch (GameCanvas.entityState[n]) {
            case 0: {
                if (entityCanSee) {
                    playSound(4);
                    GameCanvas.entityFacing[n] = (GameCanvas.playerX < GameCanvas.entityX[n]);
                    // Type 58 plays state 2 before hovering; type 59 hovers at once.
                    setEntityState(8, n, (GameCanvas.entityTypes[n] == 58) ? 2 : 4);
                    return;
                }
                break;
            }
            case 1: {
                if (GameCanvas.entityTimer[n] == 0) {
                    spawnProjectile(animFrame(92, 8), GameCanvas.entityX[n], GameCanvas.entityY[n] - animFrame(82, 8), animFrame(81, 8), GameCanvas.entityFacing[n]);
                    // The shot's life is set from a quarter of the x distance to the player.
                    GameCanvas.projectileLife[GameCanvas.projectileCount - 1] = (short)(GameCanvas.entityX[n] - GameCanvas.playerX >> 2);
                    GameCanvas.entityCooldown[n] = (byte)animFrame(80, 8);
                }
                tickEntityTimer(8, n, 4);
                return;
            }
            case 2: {
                tickEntityTimer(8, n, 4);
                return;
            }
            case 3: {
                if (GameCanvas.entityCooldown[n] == 0) {
                    GameCanvas.entityTypes[n] = 0;
                }
                tickEntityTimer(8, n, -1);
                return;
            }
            case 4: {
                // Rises or sinks 2 pixels a tick to the hover height. Example: home 200 and y 0
                // reach 168 after 84 ticks.
                int n5 = GameCanvas.entityHomeX[n] - 32;
                if (GameCanvas.entityY[n] > n5) {
                    GameCanvas.entityY[n] = (short)Math.max(GameCanvas.entityY[n] - 2, n5);
                }
                else if (GameCanvas.entityY[n] < n5) {
                    GameCanvas.entityY[n] = (short)Math.min(GameCanvas.entityY[n] + 2, n5);
                }
                else if (!entityCanSee) {
                    if (GameCanvas.entityX[n] <= GameCanvas.entityPatrolMin[n]) {
                        GameCanvas.entityFacing[n] = false;
                    }
                    if (GameCanvas.entityX[n] >= GameCanvas.entityPatrolMax[n]) {
                        GameCanvas.entityFacing[n] = true;
                    }
                    if (GameCanvas.entityFacing[n]) {
                        GameCanvas.entityX[n] -= 2;
                    }
                    else {
                        GameCanvas.entityX[n] += 2;
                    }
                    // Unseen but close: grab attack, state 6.
                    if (Math.abs(GameCanvas.playerX - GameCanvas.entityX[n]) < 22 && Math.abs(GameCanvas.playerY - GameCanvas.entityY[n]) < 8) {
                        setEntityState(8, n, 6);
                    }
                }
                else {
                    // Spot 32 pixels from the player on the entity's side, kept within patrol
                    // bounds. Example: player 300, entity 340, patrolMax 400 give 332.
                    if (GameCanvas.playerX < GameCanvas.entityX[n]) {
                        n5 = ((GameCanvas.playerX + 32 < GameCanvas.entityPatrolMax[n]) ? (GameCanvas.playerX + 32) : (GameCanvas.playerX - 32));
                        if (n5 < GameCanvas.entityPatrolMin[n]) {
                            n5 = GameCanvas.entityPatrolMin[n];
                        }
                        GameCanvas.entityFacing[n] = true;
                    }
                    else {
                        n5 = ((GameCanvas.playerX - 32 > GameCanvas.entityPatrolMin[n]) ? (GameCanvas.playerX - 32) : (GameCanvas.playerX + 32));
                        if (n5 > GameCanvas.entityPatrolMax[n]) {
                            n5 = GameCanvas.entityPatrolMax[n];
                        }
                        GameCanvas.entityFacing[n] = false;
                    }
                    if (GameCanvas.entityX[n] < n5) {
                        if (GameCanvas.entityX[n] + 2 > n5) {
                            GameCanvas.entityX[n] = (short)n5;
                        }
                        else {
                            GameCanvas.entityX[n] += 2;
                        }
                    }
                    if (GameCanvas.entityX[n] > n5) {
                        if (GameCanvas.entityX[n] - 2 < n5) {
                            GameCanvas.entityX[n] = (short)n5;
                        }
                        else {
                            GameCanvas.entityX[n] -= 2;
                        }
                    }
                    // Shoots once at the spot with the cooldown done.
                    if (GameCanvas.entityX[n] == n5 && GameCanvas.entityCooldown[n] == 0 && entityCanSee) {
                        setEntityState(8, n, 1);
                    }
                }
                tickEntityTimer(8, n, -1);
                return;
            }
            case 5: {
                // Dead and above home: fall 3 pixels a tick, then state 3, which removes it once
                // the cooldown is done.
                if ((GameCanvas.entityY[n] += 3) >= GameCanvas.entityHomeX[n]) {
                    GameCanvas.entityY[n] = GameCanvas.entityHomeX[n];
                    setEntityState(8, n, 3);
                    return;
                }
                tickEntityTimer(8, n, -1);
                return;
            }
            case 6: {
                if (GameCanvas.entityTimer[n] == 1) {
                    movePlayerX(GameCanvas.entityFacing[n] ? -16 : 16);
                    drainEnergy(animFrame(85, 8));
                    playSound(9);
                }
                tickEntityTimer(8, n, 4);
                break;
            }
        }
    }

    /**
     * Hits enemies in the camera cell whose x is within x0 to x1 and whose body, 33 pixels up from
     * the feet, contains y, then the player if inside and damage is non-zero. hold also freezes
     * enemies whose animation-91 entry is 0.
     */
    private static final void hitEntitiesInRect(final int x0, final int x1, final int y, final int damage, final boolean hold) {
        for (int i = GameCanvas.cellFirst; i < GameCanvas.cellLast; ++i) {
            final short n5 = GameCanvas.cellEntities[i];
            try {
                final byte b2;
                if ((b2 = GameCanvas.entityTypes[n5]) != 0 && GameCanvas.entityX[n5] >= x0 && GameCanvas.entityX[n5] <= x1 && y <= GameCanvas.entityY[n5] && y >= GameCanvas.entityY[n5] - 33 && b2 >= 50) {
                    if (GameCanvas.entityHealth[n5] > 0) {
                        if (hold) {
                            if (animFrame(91, GameCanvas.entityTypes[n5] - 50) == 0) {
                                // With hold set, enemies with 0 in animation 91 are also held
                                // for at least 8 ticks.
                                GameCanvas.entityCooldown[n5] = (byte)Math.max(8, GameCanvas.entityCooldown[n5]);
                            }
                        }
                        hitEntity(n5, damage);
                    }
                }
            }
            catch (Exception ignored) {}
        }
        // Player body: y from 38 above to 8 below the feet.
        if (GameCanvas.playerX >= x0 && GameCanvas.playerX <= x1 && y <= GameCanvas.playerY + 8 && y >= GameCanvas.playerY - 30 - 8 && damage != 0) {
            drainEnergy(damage);
            playSound(10);
        }
    }

    /**
     * Collects an item when touching: adds amount up to the cap and unlocks the slot when unlocks
     * is set. A full slot leaves the item on the ground unless picking it up would unlock.
     * Example: 20 of 30 plus 30 gives 30.
     */
    private static final void pickUpItem(final int entity, final int slot, final int amount, final boolean unlocks) {
        if (!nearPlayer(entity)) {
            return;
        }
        final short n4;
        if ((n4 = GameCanvas.itemCounts[slot]) >= GameCanvas.itemMaxima[slot] && (GameCanvas.itemReady[slot] || !unlocks)) {
            return;
        }
        GameCanvas.itemCounts[slot] = (short)Math.min(GameCanvas.itemMaxima[slot], n4 + amount);
        if (unlocks && !GameCanvas.itemReady[slot]) {
            if (GameCanvas.attackTicks < 0) {
                GameCanvas.selectedItem = slot;
            }
            GameCanvas.itemReady[slot] = true;
        }
        GameCanvas.entityTypes[entity] = 0;
        GameCanvas.hudDirty = true;
        playSound(6);
    }

    /**
     * Heals up to 100; at full energy the pick-up stays.
     */
    private static final void pickUpEnergy(final int entity, final int amount) {
        if (GameCanvas.energy >= 100) {
            return;
        }
        if (!nearPlayer(entity)) {
            return;
        }
        GameCanvas.energy = Math.min(GameCanvas.energy + amount, 100);
        GameCanvas.entityTypes[entity] = 0;
        GameCanvas.hudDirty = true;
        playSound(6);
    }

    /**
     * Height of the player's body for enemy shots: 30, or 15 crouched.
     */
    private static final int playerHitHeight() {
        if (GameCanvas.playerState != 1) {
            return 30;
        }
        return 15;
    }

    /**
     * Uses the selected item when FIRE is held, stock is left, the cooldown is done and the player
     * is alive. Returns true when an attack or block started, false for a close stab or nothing,
     * so the caller may still walk.
     */
    private static final boolean tryUseItem() {
        if ((GameCanvas.keysHeld & 0x100) != 0x0 && GameCanvas.itemCounts[GameCanvas.selectedItem] != 0 && GameCanvas.itemCooldown <= 0 && GameCanvas.energy > 0) {
            // Crouched, FIRE blocks instead.
            if (GameCanvas.playerState == 1) {
                GameCanvas.blockRequested = true;
                return true;
            }
            playSound(animFrame(93, GameCanvas.selectedItem));
            GameCanvas.walkTicks = 0;
            GameCanvas.hudDirty = true;
            // Item 4 starts a thrust and pays its first unit.
            if (GameCanvas.selectedItem == 4) {
                GameCanvas.thrustStep = 1;
                --GameCanvas.itemCounts[GameCanvas.selectedItem];
            }
            else {
                for (int i = GameCanvas.cellFirst; i < GameCanvas.cellLast; ++i) {
                    final short n3 = GameCanvas.cellEntities[i];
                    final int n4 = GameCanvas.entityTypes[n3] - 50;
                    final int n5 = GameCanvas.playerX - GameCanvas.entityX[n3];
                    // Close stab on the first stabbable enemy (animation 87) in the cell ahead
                    // within 18 pixels and on the same level, while standing: 5 damage, the enemy
                    // faces the player and enters state 5 if it survives.
                    if (n4 >= 0 && GameCanvas.facingLeft ^ n5 < 0 && GameCanvas.entityHealth[n3] > 0 && GameCanvas.playerState == 0 && Math.abs(n5) < 18 && Math.abs(GameCanvas.playerY - GameCanvas.entityY[n3]) < 8 && animFrame(87, n4) != 0) {
                        hitEntity(n3, 5);
                        GameCanvas.entityFacing[n3] = !GameCanvas.facingLeft;
                        if (GameCanvas.entityHealth[n3] > 0) {
                            setEntityState(n4, n3, 5);
                        }
                        startAttack(17 + GameCanvas.selectedItem);
                        GameCanvas.itemCooldown = 7;
                        return false;
                    }
                }
                // Slot 0 is not spent.
                if (GameCanvas.selectedItem != 0) {
                    --GameCanvas.itemCounts[GameCanvas.selectedItem];
                }
                startAttack(13 + GameCanvas.selectedItem);
                GameCanvas.activeItem = GameCanvas.selectedItem;
                GameCanvas.itemCooldown = GameCanvas.weaponCooldowns[GameCanvas.selectedItem];
            }
            return true;
        }
        return false;
    }

    /**
     * Advances the level or, past 14, ends the game. Unless quiet, plays sound 7 and sleeps 700
     * ms, blocking the frame.
     */
    private static void nextLevel(final boolean quiet) {
        ++GameCanvas.levelIndex;
        // After level 14 the game ends with screen 121. When quiet there is no fanfare and no
        // pause.
        if (GameCanvas.levelIndex > 14) {
            GameCanvas.nextScreen = 121;
            return;
        }
        GameCanvas.nextScreen = 1003;
        if (!quiet) {
            playSound(7);
            try {
                Thread.sleep(700L);
            }
            catch (Exception ignored) {}
        }
    }

    /**
     * One play tick at 60 ms pacing: animates shared frames, sets the camera cell, updates
     * entities in it, moves projectiles, then handles attacks, thrust, jumping, falling and
     * walking.
     */
    private static void updatePlaying() {
        if (GameCanvas.paused) {
            return;
        }
        waitSinceLastFrame(60);
        ++GameCanvas.frameCounter;
        // Blinking entries of animation 75 switch every 2 ticks; entries 3, 6 and 8 step 73 to 80
        // and entries 4, 7 and 9 step 80 to 73 over 8 ticks. Example: frameCounter 13 gives n 5,
        // so 78 and 75.
        GameCanvas.animFrames[GameCanvas.animBase + 13] = (short)(((GameCanvas.frameCounter & 0x2) == 0x0) ? 186 : 187);
        GameCanvas.animFrames[GameCanvas.animBase + 14] = (short)(((GameCanvas.frameCounter & 0x2) == 0x0) ? 188 : 189);
        GameCanvas.animFrames[GameCanvas.animBase + 10] = (GameCanvas.animFrames[GameCanvas.animBase + 2] = (short)(((GameCanvas.frameCounter & 0x2) == 0x0) ? 157 : 158));
        final int n;
        GameCanvas.animFrames[GameCanvas.animBase + 6] = (GameCanvas.animFrames[GameCanvas.animBase + 8] = (GameCanvas.animFrames[GameCanvas.animBase + 3] = (short)(73 + (n = (GameCanvas.frameCounter & 0x7)))));
        GameCanvas.animFrames[GameCanvas.animBase + 7] = (GameCanvas.animFrames[GameCanvas.animBase + 9] = (GameCanvas.animFrames[GameCanvas.animBase + 4] = (short)(80 - n)));
        // Look-down: with DOWN held after a slide request the lag shrinks 4 pixels a tick to 36;
        // otherwise it grows back to 73.
        GameCanvas.cameraLagY = (GameCanvas.slideRequested && (GameCanvas.keysHeld & 0x40) != 0x0) ? Math.max(GameCanvas.cameraLagY - 4, 36) : Math.min(GameCanvas.cameraLagY + 4, 73);
        // Camera cell, clamped to the grid. Example: cameraX 300 and cameraY 100 give column 2,
        // row 0.
        final int n2 = Math.max(0, Math.min(GameCanvas.cameraX >> 7, GameCanvas.cellMaxCol));
        final int n3 = Math.max(0, Math.min(GameCanvas.cameraY >> 7, GameCanvas.cellMaxRow));
        GameCanvas.cellIndex = n3 * GameCanvas.cellWidthCount + n2;
        GameCanvas.cellFirst = GameCanvas.cellStarts[GameCanvas.cellIndex];
        GameCanvas.cellLast = GameCanvas.cellStarts[GameCanvas.cellIndex + 1];
        GameCanvas.showExitLocked = false;
        for (int i = GameCanvas.cellFirst; i < GameCanvas.cellLast; ++i) {
            final short n4 = GameCanvas.cellEntities[i];
            final byte b;
            switch (b = GameCanvas.entityTypes[n4]) {
                case 1: {
                    pickUpItem(n4, 1, 30, true);
                    break;
                }
                case 2: {
                    pickUpItem(n4, 2, 5, false);
                    break;
                }
                case 3: {
                    pickUpItem(n4, 3, 5, true);
                    break;
                }
                case 4: {
                    pickUpItem(n4, 4, 100, true);
                    break;
                }
                case 5: {
                    pickUpEnergy(n4, 25);
                    break;
                }
                case 6: {
                    pickUpEnergy(n4, 100);
                    break;
                }
                case 7: {
                    pickUpItem(n4, 2, 5, true);
                    break;
                }
                case 8: {
                    // Type 8 moves by entityTimer and reverses at entityLeft or entityRight,
                    // carrying its rider; a rider carried off its ground falls.
                    if (GameCanvas.entityX[n4] <= GameCanvas.entityLeft[n4] || GameCanvas.entityX[n4] >= GameCanvas.entityRight[n4]) {
                        GameCanvas.entityTimer[n4] = (byte)(-GameCanvas.entityTimer[n4]);
                    }
                    GameCanvas.entityX[n4] += GameCanvas.entityTimer[n4];
                    if (GameCanvas.platformEntity == n4 && movePlayerX(GameCanvas.entityTimer[n4]) != 0) {
                        GameCanvas.playerState = 3;
                        GameCanvas.platformEntity = -1;
                    }
                    break;
                }
                case 9: {
                    // Type 9 moves vertically between entityLeft and entityRight and moves its
                    // rider with it.
                    if (GameCanvas.entityY[n4] <= GameCanvas.entityLeft[n4] || GameCanvas.entityY[n4] >= GameCanvas.entityRight[n4]) {
                        GameCanvas.entityTimer[n4] = (byte)(-GameCanvas.entityTimer[n4]);
                    }
                    GameCanvas.entityY[n4] += GameCanvas.entityTimer[n4];
                    if (GameCanvas.platformEntity == n4) {
                        setPlayerY(GameCanvas.playerY + GameCanvas.entityTimer[n4]);
                    }
                    break;
                }
                case 12: {
                    if (nearPlayer(n4) && GameCanvas.nextScreen == 0) {
                        // The exit works once every key is collected; nextLevel ends this tick.
                        if (GameCanvas.keysLeft == 0) {
                            nextLevel(false);
                            return;
                        }
                        GameCanvas.showExitLocked = true;
                    }
                    break;
                }
                case 19: {
                    if (nearPlayer(n4)) {
                        addScore(1);
                        GameCanvas.entityTypes[n4] = 0;
                        --GameCanvas.keysLeft;
                        playSound(6);
                        spawnProjectile(-3, GameCanvas.entityX[n4], GameCanvas.entityY[n4] - 4, 0, false);
                        break;
                    }
                    break;
                }
                case 22:
                case 23: {
                    // Explosives go off for 30 when the player or an enemy stands on their y
                    // within 5 pixels.
                    if (Math.abs(GameCanvas.playerX - GameCanvas.entityX[n4]) < 5 && GameCanvas.playerY == GameCanvas.entityY[n4]) {
                        GameCanvas.entityTypes[n4] = 0;
                        spawnEffect(GameCanvas.entityX[n4], GameCanvas.entityY[n4], 30);
                        break;
                    }
                    for (int j = GameCanvas.cellFirst; j < GameCanvas.cellLast; ++j) {
                        final short n7 = GameCanvas.cellEntities[j];
                        if (GameCanvas.entityTypes[n7] >= 50 && GameCanvas.entityY[n7] == GameCanvas.entityY[n4] && Math.abs(GameCanvas.entityX[n7] - GameCanvas.entityX[n4]) < 5) {
                            GameCanvas.entityTypes[n4] = 0;
                            spawnEffect(GameCanvas.entityX[n4], GameCanvas.entityY[n4], 30);
                            break;
                        }
                    }
                    break;
                }
                case 54: {
                    updateBat(n4);
                    break;
                }
                case 58:
                case 59: {
                    updateShooter(n4);
                    break;
                }
                case 61: {
                    if (GameCanvas.playerX >= GameCanvas.bossArenaX) {
                        updateBoss(n4);
                    }
                    break;
                }
                default: {
                    if (b > 50) {
                        updateWalker(n4);
                    }
                    break;
                }
            }
        }
        // Projectile pass. n8 is a free slot seen since the previous live projectile, into which
        // the current live projectile is moved; n9 is the index of the last projectile that was
        // live at its turn.
        int n8 = -1;
        int n9 = -1;
        // Projectiles spawned during the pass lie past this saved count and wait for the next
        // tick.
        final int projectileCount = GameCanvas.projectileCount;
        projectileLoop:
        for (int k = 0; k < projectileCount; ++k) {
            final byte b2;
            if ((b2 = GameCanvas.projectileKinds[k]) == 0) {
                if (n8 < 0) {
                    n8 = k;
                }
            }
            else {
                if (b2 > 0) {
                    if (animFrame(78, b2) != 0) {
                        final int abs = Math.abs(GameCanvas.projectileStartX[k] - GameCanvas.projectileX[k]);
                        final short n10 = GameCanvas.projectileLife[k];
                        // Arc: y drops by distance² × 30 / life², and player shots (kinds up to 4)
                        // also rise by the distance. Example: distance 20 and life 48 give startY
                        // + 5 − 20.
                        GameCanvas.projectileY[k] = (short)(GameCanvas.projectileStartY[k] + abs * abs * 30 / (n10 * n10));
                        if (b2 <= 4) {
                            GameCanvas.projectileY[k] -= abs;
                        }
                    }
                    final int damage = animFrame(74, b2);
                    // Kind 2 destroys kinds 10 and 12 within 8 pixels, exploding both.
                    if (b2 == 2) {
                        int l = 0;
                        while (l < GameCanvas.projectileCount) {
                            final byte b3;
                            if ((b3 = GameCanvas.projectileKinds[l]) != 10 && b3 != 12 || Math.abs(GameCanvas.projectileX[k] - GameCanvas.projectileX[l]) >= 8 || Math.abs(GameCanvas.projectileY[k] - GameCanvas.projectileY[l]) >= 8) {
                                ++l;
                                continue;
                            }
                            GameCanvas.projectileKinds[k] = 0;
                            GameCanvas.projectileKinds[l] = 0;
                            spawnEffect(GameCanvas.projectileX[k], GameCanvas.projectileY[k], damage);
                            spawnEffect(GameCanvas.projectileX[l], GameCanvas.projectileY[l], animFrame(74, b3));
                            continue projectileLoop;
                        }
                    }
                    if (GameCanvas.projectileX[k] > 0 && GameCanvas.projectileX[k] < GameCanvas.mapPixelW) {
                        // Ranged kinds (animation 77) end past x life in their direction; a damage
                        // of 0 or less makes them explode for its magnitude.
                        if (animFrame(77, b2) != 0 && GameCanvas.projectileX[k] > GameCanvas.projectileLife[k] ^ GameCanvas.projectileFlipped[k]) {
                            if (damage <= 0) {
                                spawnEffect(GameCanvas.projectileX[k], GameCanvas.projectileY[k], damage);
                            }
                            GameCanvas.projectileKinds[k] = 0;
                        }
                        else if (tileBlocks(GameCanvas.projectileX[k], GameCanvas.projectileY[k], b2 == 6 || b2 == 7)) {
                            if (damage <= 0) {
                                spawnEffect(GameCanvas.projectileX[k], GameCanvas.projectileY[k], damage);
                            }
                            GameCanvas.projectileKinds[k] = 0;
                        }
                        else {
                            final short n12 = GameCanvas.projectileX[k];
                            final short n13 = GameCanvas.projectileY[k];
                            // Kinds above 4 hit the player; kinds up to 4 hit enemies in the cell.
                            if (b2 > 4) {
                                int n14;
                                if (Math.abs(GameCanvas.playerX - n12) < 8 && (n14 = GameCanvas.playerY - n13) > 0 && n14 < playerHitHeight()) {
                                    if (damage <= 0) {
                                        spawnEffect(n12, n13, damage);
                                    }
                                    else {
                                        drainEnergy(damage);
                                        spawnProjectile(-2, GameCanvas.playerX, n13, 0, false);
                                        playSound(9);
                                    }
                                    GameCanvas.projectileKinds[k] = 0;
                                }
                            }
                            else {
                                for (int m = GameCanvas.cellFirst; m < GameCanvas.cellLast; ++m) {
                                    final short n15 = GameCanvas.cellEntities[m];
                                    int n16;
                                    if (GameCanvas.entityTypes[n15] >= 50 && GameCanvas.entityHealth[n15] > 0 && Math.abs(GameCanvas.entityX[n15] - n12) < 8 && (n16 = GameCanvas.entityY[n15] - n13) > 0 && n16 < 30) {
                                        GameCanvas.projectileKinds[k] = 0;
                                        if (damage > 0) {
                                            hitEntity(n15, damage);
                                            spawnProjectile(-2, GameCanvas.entityX[n15], n13, 0, false);
                                            break;
                                        }
                                        spawnEffect(n12, n13, damage);
                                    }
                                }
                            }
                            // Kind 13 climbs 12 pixels a tick; above the map it comes back as kind
                            // 14 at a random x within 48 of the player, falling 4 pixels a tick.
                            if (b2 == 13) {
                                if (GameCanvas.projectileY[k] < 0) {
                                    GameCanvas.projectileX[k] = (short)randomRange(GameCanvas.playerX - 48, GameCanvas.playerX + 48);
                                    GameCanvas.projectileKinds[k] = 14;
                                }
                                else {
                                    GameCanvas.projectileY[k] -= 12;
                                }
                            }
                            else if (b2 == 14) {
                                GameCanvas.projectileY[k] += 4;
                            }
                            else if (GameCanvas.projectileFlipped[k]) {
                                GameCanvas.projectileX[k] -= animFrame(76, b2);
                            }
                            else {
                                GameCanvas.projectileX[k] += animFrame(76, b2);
                            }
                        }
                    }
                    else {
                        GameCanvas.projectileKinds[k] = 0;
                    }
                }
                else {
                    // Effects count their frames down; −3 also drifts up.
                    if (--GameCanvas.projectileLife[k] < 0) {
                        GameCanvas.projectileKinds[k] = 0;
                    }
                    if (b2 == -3) {
                        --GameCanvas.projectileY[k];
                    }
                }
                if (n8 >= 0) {
                    GameCanvas.projectileKinds[n8] = GameCanvas.projectileKinds[k];
                    GameCanvas.projectileKinds[k] = 0;
                    GameCanvas.projectileX[n8] = GameCanvas.projectileX[k];
                    GameCanvas.projectileStartX[n8] = GameCanvas.projectileStartX[k];
                    GameCanvas.projectileStartY[n8] = GameCanvas.projectileStartY[k];
                    GameCanvas.projectileY[n8] = GameCanvas.projectileY[k];
                    GameCanvas.projectileLife[n8] = GameCanvas.projectileLife[k];
                    GameCanvas.projectileFlipped[n8] = GameCanvas.projectileFlipped[k];
                }
                n9 = k;
                n8 = -1;
            }
        }
        // Trims the count only when no projectile was added during the pass.
        if (GameCanvas.projectileCount == projectileCount) {
            GameCanvas.projectileCount = n9 + 1;
        }
        GameCanvas.blockRequested = false;
        // Every 8th tick inside a harmful tile at body height costs 1 energy and a 150 ms
        // vibration.
        if ((GameCanvas.frameCounter & 0x7) == 0x0 && GameCanvas.tileTypes[GameCanvas.tileMap[GameCanvas.playerTileIndex - GameCanvas.mapCols]] == 1) {
            drainEnergy(1);
            vibrate(150);
        }
        --GameCanvas.itemCooldown;
        GameCanvas.lastPlayerX = GameCanvas.playerX;
        boolean b4 = true;
        boolean b5 = false;
        // An attack advances on the ground or crouched, or in the air for kinds 13 and 16; on the
        // ground it holds off other movement.
        if (GameCanvas.attackTicks >= 0 && (GameCanvas.playerState <= 1 || GameCanvas.attackKind == 13 || GameCanvas.attackKind == 16)) {
            b5 = true;
            --GameCanvas.attackTicks;
            GameCanvas.idleTicks = 999;
            // At the end of the death animation: pause 500 ms, then the retry screen at level 14
            // while lives remain, else game over.
            if (GameCanvas.attackKind == 12) {
                if (GameCanvas.attackTicks == 0) {
                    playSound(8);
                    try {
                        Thread.sleep(500L);
                    }
                    catch (Exception ignored2) {}
                    if (GameCanvas.lives > 0 && GameCanvas.levelIndex == 14) {
                        GameCanvas.nextScreen = 122;
                        --GameCanvas.lives;
                        return;
                    }
                    GameCanvas.nextScreen = 1006;
                    return;
                }
            }
            else if (GameCanvas.activeItem >= 0 && GameCanvas.activeItem != 4) {
                // The projectile leaves on the attack frame that shotFrames gives for the item;
                // attackTicks counts down.
                if (GameCanvas.attackTicks == GameCanvas.shotFrames[GameCanvas.activeItem]) {
                    spawnProjectile(GameCanvas.shotKinds[GameCanvas.activeItem], GameCanvas.playerX, GameCanvas.playerY - GameCanvas.shotHeights[GameCanvas.activeItem], GameCanvas.shotOffsets[GameCanvas.activeItem], GameCanvas.facingLeft);
                    if (GameCanvas.activeItem == 3) {
                        GameCanvas.projectileLife[GameCanvas.projectileCount - 1] = 48;
                    }
                }
                // An emptied item reverts to item 0 when the attack ends.
                if (GameCanvas.attackTicks < 0 && GameCanvas.itemCounts[GameCanvas.activeItem] == 0) {
                    GameCanvas.selectedItem = 0;
                }
            }
            b4 = (GameCanvas.playerState > 1);
        }
        if (b4) {
            // Thrust with item 4 reaches further each tick (thrustReach by step) and costs one
            // unit per tick. It extends while FIRE is held, units remain, step is below 4 and both
            // tips are clear of walls. Otherwise it steps back toward 0.
            if (GameCanvas.thrustStep > 0) {
                final int yy = GameCanvas.playerY - 16;
                int n23 = -1;
                final int xa;
                final int xb;
                final int xc;
                final int xd;
                // xa is the tip, xb to xc the hit span from 12 pixels out to the tip, and xd the
                // near point also tested for walls.
                if (GameCanvas.facingLeft) {
                    xb = (xa = GameCanvas.playerX - GameCanvas.thrustReach[GameCanvas.thrustStep]);
                    xd = (xc = GameCanvas.playerX - 12);
                }
                else {
                    xc = (xa = GameCanvas.playerX + GameCanvas.thrustReach[GameCanvas.thrustStep]);
                    xd = (xb = GameCanvas.playerX + 12);
                }
                hitEntitiesInRect(xb, xc, yy, 3, true);
                // A tip past the map edge counts as clear of walls.
                if ((GameCanvas.keysHeld & 0x100) != 0x0 && GameCanvas.thrustStep < 4 && GameCanvas.itemCounts[4] > 0 && (xa <= 0 || xa >= GameCanvas.mapPixelW || (!tileBlocks(xa, yy, false) && !tileBlocks(xd, yy, false)))) {
                    n23 = 1;
                }
                if (GameCanvas.itemCounts[4] > 0) {
                    --GameCanvas.itemCounts[4];
                    GameCanvas.hudDirty = true;
                }
                GameCanvas.thrustStep += n23;
                if (GameCanvas.itemCounts[4] == 0 && GameCanvas.thrustStep == 0) {
                    GameCanvas.selectedItem = 0;
                    GameCanvas.hudDirty = true;
                }
                GameCanvas.idleTicks = 999;
            }
            else if (GameCanvas.playerState != 1 && (GameCanvas.playerState != 0 || GameCanvas.jumpKey != 0)) {
                if (GameCanvas.playerState <= 1) {
                    GameCanvas.velocityY = 0;
                    // A jump needs a jump key held (UP or GAME_B to GAME_D), feet below y 32 and
                    // headroom: either y & 4 set or the cell three rows up lacking 0x20.
                    if ((GameCanvas.keysHeld & 0x1C02) != 0x0 && GameCanvas.playerY > 32 && ((GameCanvas.playerY & 0x4) != 0x0 || (GameCanvas.tileFlags[GameCanvas.playerTileIndex - GameCanvas.mapCols * 3] & 0x20) == 0x0)) {
                        // UP jumps forward only right after walking; GAME_B jumps left, GAME_C
                        // straight up, GAME_D right.
                        switch (GameCanvas.jumpKey) {
                            case 1: {
                                GameCanvas.velocityX = ((GameCanvas.idleTicks <= 5) ? (GameCanvas.facingLeft ? -3 : 3) : 0);
                                break;
                            }
                            case 10: {
                                GameCanvas.velocityX = -3;
                                GameCanvas.facingLeft = true;
                                break;
                            }
                            case 11: {
                                GameCanvas.velocityX = 0;
                                break;
                            }
                            case 12: {
                                GameCanvas.velocityX = 3;
                                GameCanvas.facingLeft = false;
                                break;
                            }
                        }
                        // −2816 is 11 pixels per tick upward.
                        GameCanvas.velocityY = -2816;
                        GameCanvas.playerState = 2;
                        GameCanvas.platformEntity = -1;
                        GameCanvas.jumpLimitY = GameCanvas.playerY + 8;
                    }
                }
                // Releasing the jump key cuts the rise: state 3 adds 1024 per tick while rising
                // instead of 256. Example: held throughout, the player rises 10 ticks; released
                // after the first, 3.
                if ((GameCanvas.keysHeld & 0x1C02) == 0x0 && GameCanvas.playerState == 2) {
                    GameCanvas.playerState = 3;
                }
                if ((GameCanvas.keysHeld & 0x4) != 0x0) {
                    GameCanvas.facingLeft = true;
                }
                if ((GameCanvas.keysHeld & 0x20) != 0x0) {
                    GameCanvas.facingLeft = false;
                }
                if (GameCanvas.playerState == 4) {
                    // Long fall: at least 1024 before gravity, so at least 5 pixels a tick,
                    // straight down.
                    GameCanvas.velocityY = Math.max(GameCanvas.velocityY - 512, 1024);
                    GameCanvas.velocityX = 0;
                }
                int n25 = (GameCanvas.velocityY += ((GameCanvas.playerState == 3 && GameCanvas.velocityY < 0) ? 1024 : 256)) >> 8;
                int n26 = GameCanvas.velocityX;
                if (n25 < -10) {
                    n25 = -10;
                }
                if (n25 > 10) {
                    n25 = 10;
                    // Falling past 10 pixels a tick scales sideways speed: velocityY 3072 turns 3
                    // into 2.
                    if (GameCanvas.velocityY > GameCanvas.maxFallSpeed) {
                        n26 = GameCanvas.velocityX * GameCanvas.maxFallSpeed / GameCanvas.velocityY;
                    }
                }
                // In the air only items 0 and 3 can be used.
                if (GameCanvas.selectedItem == 0 || GameCanvas.selectedItem == 3) {
                    tryUseItem();
                }
                // Vertical moves before horizontal; movePlayerX then follows ground from the new
                // y.
                movePlayerY(n25);
                movePlayerX(n26);
            }
            else {
                // Standing, a duck request crouches when the cell above the feet lacks 0x40;
                // otherwise, at an exact tile top, the player shifts into a neighbouring column
                // that allows it. Crouched, a request or jump key stands up when the cell two rows
                // above lacks 0x20.
                if (GameCanvas.duckRequested || GameCanvas.jumpKey != 0) {
                    if (GameCanvas.playerState == 0) {
                        final int n29 = GameCanvas.playerTileIndex - GameCanvas.mapCols;
                        if ((GameCanvas.tileFlags[n29] & 0x40) == 0x0) {
                            GameCanvas.playerState = 1;
                        }
                        else if (GameCanvas.playerY % 16 == 0) {
                            if ((GameCanvas.tileFlags[n29 - 1] & 0x40) == 0x0 && GameCanvas.tileTypes[GameCanvas.tileMap[GameCanvas.playerTileIndex - 1]] >= 3) {
                                setPlayerX(GameCanvas.playerX - GameCanvas.playerX % 16 - 1);
                                GameCanvas.playerState = 1;
                            }
                            else if ((GameCanvas.tileFlags[n29 + 1] & 0x40) == 0x0 && GameCanvas.tileTypes[GameCanvas.tileMap[GameCanvas.playerTileIndex + 1]] >= 3) {
                                setPlayerX(GameCanvas.playerX - GameCanvas.playerX % 16 + 16);
                                GameCanvas.playerState = 1;
                            }
                        }
                    }
                    else if ((GameCanvas.tileFlags[GameCanvas.playerTileIndex - GameCanvas.mapStride] & 0x20) == 0x0) {
                        GameCanvas.playerState = 0;
                    }
                }
                // Walks 3 pixels (2 crouched) when no item was used; walking off ground starts a
                // fall drifting 1 pixel a tick.
                if (!tryUseItem()) {
                    if ((GameCanvas.keysHeld & 0x24) != 0x0) {
                        boolean left = false;
                        GameCanvas.velocityX = ((GameCanvas.playerState == 1) ? 2 : 3);
                        if ((GameCanvas.keysHeld & 0x4) != 0x0) {
                            left = true;
                            GameCanvas.velocityX = ((GameCanvas.playerState == 1) ? -2 : -3);
                        }
                        ++GameCanvas.walkTicks;
                        GameCanvas.facingLeft = left;
                        if (movePlayerX(GameCanvas.velocityX) > 0) {
                            GameCanvas.velocityX = (GameCanvas.facingLeft ? -1 : 1);
                            GameCanvas.playerState = 3;
                            GameCanvas.platformEntity = -1;
                            GameCanvas.jumpLimitY = GameCanvas.playerY + 24;
                        }
                        GameCanvas.idleTicks = 0;
                    }
                    else {
                        GameCanvas.walkTicks = 0;
                        GameCanvas.velocityX = 0;
                        ++GameCanvas.idleTicks;
                    }
                }
                GameCanvas.velocityY = 0;
            }
        }
        // Outside attacks, a block this tick keeps the crouch request for the next.
        if (!b5) {
            GameCanvas.duckRequested = GameCanvas.blockRequested;
        }
        GameCanvas.jumpKey = 0;
    }

    /**
     * The record layout must match loadGame field for field. For levelStart, only the part up to
     * lives is written. loadGame then reaches the end of data after lives and keeps the level as
     * loadLevel built it.
     */
    private static void saveGame(final boolean levelStart) {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.write(GameCanvas.levelIndex);
            dataOutputStream.write(GameCanvas.difficulty);
            dataOutputStream.writeBoolean(GameCanvas.godMode);
            dataOutputStream.writeBoolean(GameCanvas.cheatEntered);
            dataOutputStream.write(GameCanvas.energy);
            writeShorts(dataOutputStream, GameCanvas.itemCounts);
            writeBools(dataOutputStream, GameCanvas.itemReady);
            dataOutputStream.writeInt(GameCanvas.score);
            dataOutputStream.write(GameCanvas.keysLeft);
            dataOutputStream.write(GameCanvas.lives);
            if (!levelStart) {
                dataOutputStream.writeBoolean(GameCanvas.facingLeft);
                dataOutputStream.writeShort(GameCanvas.playerX);
                dataOutputStream.writeShort(GameCanvas.playerY);
                dataOutputStream.writeShort(GameCanvas.platformEntity);
                dataOutputStream.write(GameCanvas.playerState);
                dataOutputStream.writeShort(GameCanvas.velocityX);
                dataOutputStream.writeShort(GameCanvas.velocityY);
                dataOutputStream.write(GameCanvas.attackKind);
                dataOutputStream.writeByte(GameCanvas.attackTicks);
                dataOutputStream.write(GameCanvas.itemCooldown);
                dataOutputStream.write(GameCanvas.thrustStep);
                dataOutputStream.write(GameCanvas.activeItem);
                dataOutputStream.write(GameCanvas.entityTypes);
                writeShorts(dataOutputStream, GameCanvas.entityX);
                writeShorts(dataOutputStream, GameCanvas.entityY);
                dataOutputStream.write(GameCanvas.entityState);
                dataOutputStream.write(GameCanvas.entityTimer);
                dataOutputStream.write(GameCanvas.entityAlert);
                dataOutputStream.write(GameCanvas.entityCooldown);
                writeBools(dataOutputStream, GameCanvas.entityFacing);
                writeShorts(dataOutputStream, GameCanvas.entityHealth);
                dataOutputStream.write(GameCanvas.waypointIndex);
            }
            writeRecord("ss_save", byteArrayOutputStream);
        }
        catch (Exception ignored) {}
    }

    /**
     * Restores ss_save: reads level and difficulty, rebuilds the level with loadLevel, which skips
     * its save and pause because pendingAction is 1007, then overwrites player, entity and boss
     * state field by field.
     */
    private static void loadGame() {
        try {
            final DataInputStream openSaveRecord = openSaveRecord("ss_save");
            GameCanvas.levelIndex = openSaveRecord.read();
            GameCanvas.difficulty = openSaveRecord.read();
            loadLevel();
            GameCanvas.godMode = openSaveRecord.readBoolean();
            GameCanvas.cheatEntered = openSaveRecord.readBoolean();
            GameCanvas.energy = openSaveRecord.read();
            GameCanvas.itemCounts = readShorts(openSaveRecord, 5);
            GameCanvas.itemReady = readBools(openSaveRecord, 5);
            GameCanvas.score = openSaveRecord.readInt();
            GameCanvas.keysLeft = openSaveRecord.read();
            GameCanvas.lives = openSaveRecord.read();
            GameCanvas.facingLeft = openSaveRecord.readBoolean();
            setPlayerX(openSaveRecord.readShort());
            setPlayerY(openSaveRecord.readShort());
            GameCanvas.platformEntity = openSaveRecord.readShort();
            // The camera restarts on the player with the normal 73-pixel lag.
            GameCanvas.cameraX = GameCanvas.playerX - 64;
            GameCanvas.cameraY = GameCanvas.playerY - 73;
            GameCanvas.playerState = openSaveRecord.read();
            GameCanvas.velocityX = openSaveRecord.readShort();
            GameCanvas.velocityY = openSaveRecord.readShort();
            GameCanvas.attackKind = openSaveRecord.read();
            GameCanvas.attackTicks = openSaveRecord.readByte();
            GameCanvas.itemCooldown = openSaveRecord.readByte();
            GameCanvas.thrustStep = openSaveRecord.read();
            GameCanvas.activeItem = openSaveRecord.read();
            // Entity arrays are read at the lengths loadLevel has just set, which match what
            // saveGame wrote for the same level.
            GameCanvas.entityTypes = readBytes(openSaveRecord, GameCanvas.entityCount);
            GameCanvas.entityX = readShorts(openSaveRecord, GameCanvas.entityCount);
            GameCanvas.entityY = readShorts(openSaveRecord, GameCanvas.entityCount);
            GameCanvas.entityState = readBytes(openSaveRecord, GameCanvas.actorCount);
            GameCanvas.entityTimer = readBytes(openSaveRecord, GameCanvas.actorCount);
            GameCanvas.entityAlert = readBytes(openSaveRecord, GameCanvas.actorCount);
            GameCanvas.entityCooldown = readBytes(openSaveRecord, GameCanvas.actorCount);
            GameCanvas.entityFacing = readBools(openSaveRecord, GameCanvas.actorCount);
            GameCanvas.entityHealth = readShorts(openSaveRecord, GameCanvas.actorCount);
            GameCanvas.waypointIndex = openSaveRecord.read();
        }
        catch (Exception ignored) {}
    }

    /**
     * Creates the 144 × 112 backBuffer, 9 × 7 tiles, and loads the part sheets and the secret
     * image; /head.png is loaded and discarded.
     */
    private static void loadGraphics() {
        GameCanvas.backBuffer = Image.createImage(144, Math.max(110, 112));
        GameCanvas.backGraphics = GameCanvas.backBuffer.getGraphics();
        loadImage("/head.png");
        GameCanvas.partImages = new Image[8];
        for (int i = 0; i < 8; ++i) {
            GameCanvas.partImages[i] = loadImage(new StringBuffer().append("/m").append(i).append(".png").toString());
        }
        GameCanvas.secretImage = loadImage("/secret.png");
    }

    /**
     * Redraws the whole tile ring for the camera's tile and resets the ring heads to slot 0.
     */
    private static final void redrawTiles() {
        System.gc();
        final int tileCol = GameCanvas.cameraX >> 4;
        GameCanvas.tileCol = tileCol;
        final int tileRow = GameCanvas.cameraY >> 4;
        GameCanvas.tileRow = tileRow;
        GameCanvas.scrollY = 0;
        GameCanvas.scrollX = 0;
        GameCanvas.rowHead = 0;
        GameCanvas.colHead = 0;
        for (int i = 0; i < 9; ++i) {
            GameCanvas.visibleCols[i] = tileCol + i;
        }
        for (int i = 0; i < 7; ++i) {
            GameCanvas.visibleRows[i] = tileRow + i;
        }
        for (int i = 0; i < 9; ++i) {
            final int n = i << 4;
            int n2 = 0;
            for (int j = 0; j < 7; ++j) {
                GameCanvas.backGraphics.setClip(n, n2, 16, 16);
                final byte b = GameCanvas.tileMap[GameCanvas.visibleRows[j] * GameCanvas.mapCols + GameCanvas.visibleCols[i]];
                GameCanvas.backGraphics.drawImage(GameCanvas.tileImage, n - GameCanvas.tileOffsetX[b], n2 - GameCanvas.tileOffsetY[b], 0);
                n2 += 16;
            }
        }
        GameCanvas.needsRedraw = false;
    }

    /**
     * Places the camera, scrolls the tile ring, then draws tiles, pick-ups, the player, enemies,
     * projectiles and the status bars.
     */
    private static void drawWorld() {
        final int n = GameCanvas.cameraX + (GameCanvas.playerX - GameCanvas.lastPlayerX);
        GameCanvas.cameraX = Math.min(Math.max(GameCanvas.playerX - (GameCanvas.facingLeft ? 96 : 32), n - 4), n + 4);
        GameCanvas.cameraY = GameCanvas.playerY - GameCanvas.cameraLagY;
        GameCanvas.cameraX = Math.max(Math.min(GameCanvas.cameraX, GameCanvas.maxCameraX), 0);
        GameCanvas.cameraY = Math.max(Math.min(GameCanvas.cameraY, GameCanvas.maxCameraY), 0);
        GameCanvas.cameraLagY = GameCanvas.playerY - GameCanvas.cameraY;
        final int coord = GameCanvas.cameraY - 15 - 3;
        final int tileCol = GameCanvas.tileCol;
        final int tileRow = GameCanvas.tileRow;
        GameCanvas.tileCol = GameCanvas.cameraX >> 4;
        GameCanvas.tileRow = GameCanvas.cameraY >> 4;
        final int n2 = GameCanvas.tileCol - tileCol;
        final int n3 = GameCanvas.tileRow - tileRow;
        if (Math.abs(n2) < 2 && Math.abs(n3) < 2 && !GameCanvas.needsRedraw) {
            if (n2 != 0) {
                final int tileCol2;
                int c2;
                if (n2 < 0) {
                    --GameCanvas.colHead;
                    if (GameCanvas.colHead < 0) {
                        GameCanvas.colHead = 8;
                    }
                    tileCol2 = GameCanvas.tileCol;
                    c2 = GameCanvas.colHead;
                }
                else {
                    c2 = GameCanvas.colHead;
                    ++GameCanvas.colHead;
                    if (GameCanvas.colHead == 9) {
                        GameCanvas.colHead = 0;
                    }
                    tileCol2 = GameCanvas.tileCol + 9 - 1;
                }
                GameCanvas.visibleCols[c2] = tileCol2;
                GameCanvas.scrollX = GameCanvas.colHead << 4;
                final int n4 = c2 << 4;
                for (int i = 0; i < 7; ++i) {
                    final int n5 = i << 4;
                    final byte b = GameCanvas.tileMap[GameCanvas.visibleRows[i] * GameCanvas.mapCols + tileCol2];
                    GameCanvas.backGraphics.setClip(n4, n5, 16, 16);
                    GameCanvas.backGraphics.drawImage(GameCanvas.tileImage, n4 - GameCanvas.tileOffsetX[b], n5 - GameCanvas.tileOffsetY[b], 0);
                }
            }
            if (n3 != 0) {
                final int tileRow2;
                int r2;
                if (n3 < 0) {
                    --GameCanvas.rowHead;
                    if (GameCanvas.rowHead < 0) {
                        GameCanvas.rowHead = 6;
                    }
                    tileRow2 = GameCanvas.tileRow;
                    r2 = GameCanvas.rowHead;
                }
                else {
                    r2 = GameCanvas.rowHead;
                    ++GameCanvas.rowHead;
                    if (GameCanvas.rowHead == 7) {
                        GameCanvas.rowHead = 0;
                    }
                    tileRow2 = GameCanvas.tileRow + 7 - 1;
                }
                GameCanvas.visibleRows[r2] = tileRow2;
                GameCanvas.scrollY = GameCanvas.rowHead << 4;
                final int n6 = r2 << 4;
                for (int j = 0; j < 9; ++j) {
                    final int n7 = j << 4;
                    final byte b2 = GameCanvas.tileMap[tileRow2 * GameCanvas.mapCols + GameCanvas.visibleCols[j]];
                    GameCanvas.backGraphics.setClip(n7, n6, 16, 16);
                    GameCanvas.backGraphics.drawImage(GameCanvas.tileImage, n7 - GameCanvas.tileOffsetX[b2], n6 - GameCanvas.tileOffsetY[b2], 0);
                }
            }
        }
        else {
            redrawTiles();
        }
        final int n8 = -(GameCanvas.cameraX & 0xF) - GameCanvas.scrollX;
        final int n9 = -(GameCanvas.cameraY & 0xF) - GameCanvas.scrollY + 15;
        GameCanvas.frameGraphics.setClip(0, 0, 128, 110);
        GameCanvas.frameGraphics.drawImage(GameCanvas.backBuffer, n8, n9, 0);
        GameCanvas.frameGraphics.drawImage(GameCanvas.backBuffer, 144 + n8, n9, 0);
        GameCanvas.frameGraphics.drawImage(GameCanvas.backBuffer, n8, 112 + n9, 0);
        GameCanvas.frameGraphics.drawImage(GameCanvas.backBuffer, 144 + n8, 112 + n9, 0);
        for (int i = GameCanvas.cellFirst; i < GameCanvas.cellLast; ++i) {
            final short n10 = GameCanvas.cellEntities[i];
            final byte b3;
            if ((b3 = GameCanvas.entityTypes[n10]) < 50) {
                int n11 = GameCanvas.entityY[n10] - coord;
                if (b3 == 19) {
                    n11 -= GameCanvas.keyBobOffsets[((GameCanvas.frameCounter >> 1) + n10) % 4];
                }
                drawPartList(GameCanvas.frameGraphics, GameCanvas.animFrames[b3], GameCanvas.entityX[n10] - GameCanvas.cameraX, n11);
            }
        }
        int n13;
        if (GameCanvas.attackTicks >= 0 && (GameCanvas.playerState != 4 || GameCanvas.activeItem >= 0)) {
            n13 = animFrame((GameCanvas.playerState == 4) ? 22 : GameCanvas.attackKind, GameCanvas.attackTicks);
        }
        else if (GameCanvas.thrustStep > 0) {
            n13 = 56 + GameCanvas.thrustStep;
        }
        else if (GameCanvas.playerState > 1) {
            n13 = ((GameCanvas.playerState == 4) ? (41 + GameCanvas.selectedItem) : (35 + GameCanvas.selectedItem));
        }
        else {
            final int n14;
            n13 = animFrame(n14 = ((GameCanvas.playerState == 1) ? 7 : 2) + GameCanvas.selectedItem, GameCanvas.walkTicks % GameCanvas.animDurations[n14]);
        }
        if (GameCanvas.selectedItem == 4 && GameCanvas.thrustStep == 0 && GameCanvas.energy != 0 && (GameCanvas.frameCounter & 0x2) != 0x0) {
            ++n13;
        }
        drawParts(GameCanvas.frameGraphics, n13, GameCanvas.playerX - GameCanvas.cameraX, GameCanvas.playerY - coord, GameCanvas.facingLeft);
        for (int i = GameCanvas.cellFirst; i < GameCanvas.cellLast; ++i) {
            final short n15 = GameCanvas.cellEntities[i];
            final int type;
            if ((type = GameCanvas.entityTypes[n15] - 50) >= 0) {
                byte b4;
                if ((b4 = GameCanvas.entityState[n15]) == 0 && GameCanvas.entityAlert[n15] == 0) {
                    if (animFrame(88, type) != 0) {
                        b4 = 6;
                    }
                    if ((type == 2 || type == 3 || type == 5) && GameCanvas.entityHomeX[n15] != 0 && Math.abs(GameCanvas.entityX[n15] - GameCanvas.entityHomeX[n15]) <= 20) {
                        b4 = 4;
                    }
                }
                drawParts(GameCanvas.frameGraphics, animFrame(GameCanvas.enemyFrameBases[type] + b4, GameCanvas.entityTimer[n15]), GameCanvas.entityX[n15] - GameCanvas.cameraX, GameCanvas.entityY[n15] - coord, GameCanvas.entityFacing[n15]);
            }
        }
        for (int i = 0; i < GameCanvas.projectileCount; ++i) {
            final byte b5;
            if ((b5 = GameCanvas.projectileKinds[i]) != 0) {
                if (b5 > 0) {
                    drawParts(GameCanvas.frameGraphics, animFrame(75, b5), GameCanvas.projectileX[i] - GameCanvas.cameraX, GameCanvas.projectileY[i] - coord, GameCanvas.projectileFlipped[i]);
                }
                else if (b5 == -3) {
                    GameCanvas.frameGraphics.setClip(0, 0, 128, 110);
                    GameCanvas.frameGraphics.drawImage(GameCanvas.secretImage, GameCanvas.projectileX[i] - GameCanvas.cameraX, GameCanvas.projectileY[i] - GameCanvas.cameraY + 15, 33);
                }
                else {
                    drawPartList(GameCanvas.frameGraphics, animFrame(70 - b5, GameCanvas.projectileLife[i]), GameCanvas.projectileX[i] - GameCanvas.cameraX, GameCanvas.projectileY[i] - coord);
                }
            }
        }
        if (GameCanvas.hudDirty) {
            drawHudNumber(GameCanvas.energy, 0, 4012602);
            drawHudNumber((GameCanvas.selectedItem == 0) ? -1 : GameCanvas.itemCounts[GameCanvas.selectedItem], 2, 4012602);
            drawHudNumber(GameCanvas.score, 3, 5591634);
            drawHudNumber(GameCanvas.keysLeft, 4, 4012602);
            final byte b6 = GameCanvas.partOffsetX[1];
            final byte b7 = GameCanvas.partOffsetY[1];
            final byte b8 = GameCanvas.partWidths[1];
            final byte b9 = GameCanvas.partHeights[1];
            GameCanvas.statusGraphics.setClip(0, 0, 128, 110);
            GameCanvas.statusGraphics.fillRect(b6, b7, b8, b9);
            final int itemIcon = 5 + GameCanvas.selectedItem;
            final int n16 = b6 + (b8 - GameCanvas.partWidths[itemIcon] >> 1);
            final int n17 = b7 + (b9 - GameCanvas.partHeights[itemIcon] >> 1);
            drawPart(GameCanvas.statusGraphics, itemIcon, n16, n17);
            GameCanvas.hudDirty = false;
        }
        GameCanvas.frameGraphics.setClip(0, 0, 128, 15);
        GameCanvas.frameGraphics.drawImage(GameCanvas.statusBar, 0, 0, 20);
        GameCanvas.frameGraphics.setClip(0, 101, 128, 9);
        GameCanvas.frameGraphics.drawImage(GameCanvas.statusBar, 0, 110, 36);
        if (GameCanvas.showExitLocked) {
            final int n18 = measureText(0, 53) + 10;
            final int n19 = 128 - n18 >> 1;
            GameCanvas.frameGraphics.setClip(0, 0, 128, 110);
            GameCanvas.frameGraphics.setColor(4012602);
            GameCanvas.frameGraphics.fillRect(n19, 17, n18, 8);
            drawText(GameCanvas.frameGraphics, 0, 53, 64, 17, 1);
        }
    }

    private static void loadStatusBar() {
        GameCanvas.statusBar = loadImageCopy("/stbar.png");
        GameCanvas.statusGraphics = GameCanvas.statusBar.getGraphics();
        final int n = GameCanvas.statusBar.getHeight() - 1;
        drawText(GameCanvas.statusGraphics, 0, 44, 3, n, 8);
        drawText(GameCanvas.statusGraphics, 0, 17, 125, n, 10);
    }

    private static final void drawHudNumber(final int n, final int n2, final int n3) {
        final int n4 = GameCanvas.partOffsetX[n2];
        final int n5 = GameCanvas.partOffsetY[n2];
        final int n6 = GameCanvas.partWidths[n2];
        final int n7 = GameCanvas.partHeights[n2];
        GameCanvas.statusGraphics.setColor(n3);
        GameCanvas.statusGraphics.setClip(0, 0, 128, 110);
        GameCanvas.statusGraphics.fillRect(n4, n5, n6, n7);
        if (n < 0) {
            return;
        }
        drawNumber(GameCanvas.statusGraphics, 0, n, n4 + (n6 >> 1), n5 + (n7 >> 1), 5);
    }

    private static void handleCommand(final int n, final int action) {
        GameCanvas.slideRequested = false;
        // Digit keys are collected into a cheat code.
        if (n >> 4 == 3) {
            GameCanvas.cheatCode = (GameCanvas.cheatCode << 4) + (n & 0xF);
            for (int i = 0; i < 4; ++i) {
                if ((GameCanvas.cheatCode & GameCanvas.cheatCodeMasks[i]) == GameCanvas.cheatCodes[i]) {
                    switch (i) {
                        case 0: {
                            GameCanvas.godMode = !GameCanvas.godMode;
                            break;
                        }
                        case 1: {
                            for (int j = 0; j < 5; ++j) {
                                GameCanvas.itemReady[j] = true;
                                GameCanvas.itemCounts[j] = GameCanvas.itemMaxima[j];
                            }
                            break;
                        }
                        case 2: {
                            GameCanvas.energy = 100;
                            break;
                        }
                        case 3: {
                            if (GameCanvas.levelIndex < 14) {
                                nextLevel(true);
                                break;
                            }
                            break;
                        }
                    }
                    GameCanvas.cheatEntered = true;
                    GameCanvas.hudDirty = true;
                }
            }
        }
        else {
            GameCanvas.cheatCode = -1;
        }
        switch (action) {
            case 1:
            case 10:
            case 11:
            case 12: {
                // Jump keys are stored and applied on the next tick, which clears jumpKey
                // at its end.
                GameCanvas.jumpKey = action;
                return;
            }
            case 6: {
                switch (GameCanvas.playerState) {
                    case 0: {
                        GameCanvas.duckRequested = true;
                        break;
                    }
                    case 1: {
                        GameCanvas.slideRequested = true;
                        break;
                    }
                }
                return;
            }
            case 22: {
                if (GameCanvas.attackTicks < 0) {
                    final int selectedItem = GameCanvas.selectedItem;
                    do {
                        GameCanvas.selectedItem = (GameCanvas.selectedItem + 1) % 5;
                    } while (GameCanvas.selectedItem != selectedItem && (!GameCanvas.itemReady[GameCanvas.selectedItem] || GameCanvas.itemCounts[GameCanvas.selectedItem] == 0));
                    GameCanvas.hudDirty = true;
                    return;
                }
                break;
            }
            default: {
                if (n == -1001) {
                    GameCanvas.nextScreen = 113;
                }
                return;
            }
        }
    }

    /**
     * Draws the panel into backBuffer. The title goes centered at the top, leftLabel bottom-left,
     * rightLabel bottom-right, and the box runs from menuTop down to y 97.
     */
    private static void drawPanel(final int title, final int leftLabel, final int rightLabel, final int menuTop, final int width) {
        GameCanvas.backGraphics.setColor(986895);
        GameCanvas.backGraphics.setClip(0, 0, 128, 110);
        GameCanvas.backGraphics.fillRect(0, 0, 128, 110);
        GameCanvas.backGraphics.setColor(4473924);
        GameCanvas.backGraphics.fillRoundRect(3, menuTop + 1, width, 97 - menuTop + 1, 6, 6);
        GameCanvas.backGraphics.setColor(11184810);
        GameCanvas.backGraphics.drawRoundRect(3, menuTop, width, 97 - menuTop, 6, 6);
        drawText(GameCanvas.backGraphics, 0, title, 64, 2, 1);
        drawText(GameCanvas.backGraphics, 0, leftLabel, 8, 108, 8);
        drawText(GameCanvas.backGraphics, 0, rightLabel, 120, 108, 10);
    }

    /**
     * The array lists item text ids followed by five fields: title, left label, right label,
     * anchor style and layout index. Example: aboutMenu has 12 entries, so 7 items.
     */
    private static void setupMenu(final int[] menuItems) {
        final int length = menuItems.length;
        GameCanvas.menuCount = length - 5;
        GameCanvas.menuStyle = menuItems[length - 2];
        GameCanvas.menuX = ((GameCanvas.menuStyle == 1) ? 64 : 12);
        GameCanvas.menuItems = menuItems;
        final int menuTop = GameCanvas.menuLayouts[menuItems[length - 1]];
        GameCanvas.menuTop = menuTop + 97 - 10 * GameCanvas.menuCount >> 1;
        drawPanel(menuItems[length - 5], menuItems[length - 4], menuItems[length - 3], menuTop, 122);
        if (GameCanvas.menuItems != null) {
            GameCanvas.menuSel = 0;
            int n = GameCanvas.menuTop + 1;
            for (int i = 0; i < GameCanvas.menuCount; ++i) {
                drawText(GameCanvas.backGraphics, 0, GameCanvas.menuItems[i], GameCanvas.menuX, n, GameCanvas.menuStyle);
                n += 10;
            }
        }
    }

    private static void drawBackground() {
        GameCanvas.frameGraphics.drawImage(GameCanvas.backBuffer, 0, 0, 20);
    }

    private static boolean menuNav(final int n) {
        switch (n) {
            case 1: {
                if (--GameCanvas.menuSel < 0) {
                    GameCanvas.menuSel = GameCanvas.menuCount - 1;
                    break;
                }
                break;
            }
            case 6: {
                if (++GameCanvas.menuSel >= GameCanvas.menuCount) {
                    GameCanvas.menuSel = 0;
                    break;
                }
                break;
            }
            case 8: {
                return true;
            }
            case 22: {
                GameCanvas.nextScreen = 113;
                break;
            }
        }
        return false;
    }

    private static void drawMenuCursor() {
        GameCanvas.frameGraphics.setColor(14483456);
        final int n = GameCanvas.menuTop + 10 * GameCanvas.menuSel;
        GameCanvas.frameGraphics.fillRect(8, n, 112, 10);
        drawText(GameCanvas.frameGraphics, 0, GameCanvas.menuItems[GameCanvas.menuSel], GameCanvas.menuX, n + 1, GameCanvas.menuStyle);
    }

    private static void drawMenuValue(final int row, final int value, final int text) {
        if (row < 0) {
            return;
        }
        drawText(GameCanvas.frameGraphics, 0, value + text, 116, GameCanvas.menuTop + 10 * row + 1, 2);
    }

    private static void drawMenuToggle(final int row, final boolean on) {
        drawMenuValue(row, on ? 1 : 0, 24);
    }

    private static void buildTextLines() {
        for (int i = 0; i < GameCanvas.animDurations[73]; ++i) {
            int n = 0;
            for (int j = GameCanvas.partStarts[animFrame(73, i)]; GameCanvas.partIndices[j] >= 0; ++j) {
                n = Math.min(n, GameCanvas.partDx[j]);
            }
            GameCanvas.lineXs[i] = -n;
        }
        final int[] array = new int[100];
        array[0] = 0;
        int n2 = 0;
        int n3 = 0;
        int n4 = -1;
        final short n5 = GameCanvas.textStarts[29];
        for (int k = array[0] = GameCanvas.textStarts[28]; k < n5; ++k) {
            final byte b;
            switch (b = GameCanvas.textBytes[k]) {
                case -5: {
                    GameCanvas.lineRows[GameCanvas.lineIndex++] = GameCanvas.textLineCount + 1;
                    // falls through
                }
                case -2: {
                    array[++GameCanvas.textLineCount] = k + 1;
                    n4 = -1;
                    n2 = 0;
                    n3 = 0;
                    break;
                }
                case -1: {
                    n4 = k;
                    n3 = (n2 += glyphAdvance(0, b));
                    break;
                }
                default: {
                    if ((n2 += glyphAdvance(0, b)) > 107 && n4 >= 0) {
                        array[++GameCanvas.textLineCount] = n4 + 1;
                        n4 = -1;
                        n2 -= n3;
                    }
                    break;
                }
            }
        }
        GameCanvas.textLineStarts = new short[GameCanvas.textLineCount + 1];
        for (int k = 0; k <= GameCanvas.textLineCount; ++k) {
            GameCanvas.textLineStarts[k] = (short)array[k];
        }
    }

    private static void drawTextLine(final int n) {
        final int n2 = 19 + n % 9 * 8;
        GameCanvas.backGraphics.setColor(4473924);
        GameCanvas.backGraphics.setClip(0, 0, 128, 110);
        GameCanvas.backGraphics.fillRect(6, n2, 111, 8);
        if (n < GameCanvas.textLineCount) {
            drawBytes(GameCanvas.backGraphics, 0, GameCanvas.textBytes, GameCanvas.textLineStarts[n], GameCanvas.textLineStarts[n + 1] - 1, 8, n2, 0);
        }
    }

    private static void drawScrollText() {
        waitSinceLastFrame(GameCanvas.menuMoved ? 200 : 0);
        GameCanvas.menuMoved = false;
        if ((GameCanvas.keysHeld & 0x802) != 0x0 && GameCanvas.menuSel > 0) {
            --GameCanvas.menuSel;
            drawTextLine(GameCanvas.menuSel);
            GameCanvas.menuMoved = true;
        }
        else if ((GameCanvas.keysHeld & 0x40) != 0x0 && GameCanvas.menuSel < GameCanvas.menuCount) {
            drawTextLine(GameCanvas.menuSel + 9);
            ++GameCanvas.menuSel;
            GameCanvas.menuMoved = true;
        }
        final int n = 72 - GameCanvas.menuSel % 9 * 8;
        final int n2 = 19 + n;
        GameCanvas.frameGraphics.setClip(0, 0, 128, n2);
        GameCanvas.frameGraphics.drawImage(GameCanvas.backBuffer, 0, -72 + n, 20);
        GameCanvas.frameGraphics.setClip(0, n2, 128, 110);
        GameCanvas.frameGraphics.drawImage(GameCanvas.backBuffer, 0, n, 20);
        for (int i = 0; i < GameCanvas.lineIndex; ++i) {
            drawPartList(GameCanvas.frameGraphics, animFrame(73, i), 8 + GameCanvas.lineXs[i], 19 + (GameCanvas.lineRows[i] - GameCanvas.menuSel) * 8);
        }
        GameCanvas.frameGraphics.setClip(0, 0, 128, 19);
        GameCanvas.frameGraphics.drawImage(GameCanvas.backBuffer, 0, 0, 20);
        GameCanvas.frameGraphics.setClip(0, 91, 128, 110);
        GameCanvas.frameGraphics.drawImage(GameCanvas.backBuffer, 0, 0, 20);
        GameCanvas.frameGraphics.setClip(0, 0, 6, 110);
        GameCanvas.frameGraphics.drawImage(GameCanvas.backBuffer, 0, 0, 20);
        GameCanvas.frameGraphics.setClip(119, 0, 128, 110);
        GameCanvas.frameGraphics.drawImage(GameCanvas.backBuffer, 0, 0, 20);
        GameCanvas.frameGraphics.setClip(0, 0, 128, 110);
        GameCanvas.frameGraphics.setColor(7829367);
        GameCanvas.frameGraphics.fillRect(123, 19, 5, 72);
        GameCanvas.frameGraphics.setColor(16777215);
        GameCanvas.frameGraphics.fillRect(123, 19 + GameCanvas.menuSel * 56 / GameCanvas.menuCount, 5, 16);
        if (GameCanvas.menuSel != 0) {
            drawPartList(GameCanvas.frameGraphics, 190, 128, 19);
        }
        if (GameCanvas.menuSel < GameCanvas.menuCount) {
            drawPartList(GameCanvas.frameGraphics, 191, 128, 91);
        }
    }

    private static void drawGrid() {
        final int n = GameCanvas.textStarts[30];
        GameCanvas.gridCols = GameCanvas.textBytes[n];
        GameCanvas.gridRows = GameCanvas.textBytes[n + 1];
        GameCanvas.gridSize = textLength(31);
        GameCanvas.cellWidth = 112 / GameCanvas.gridCols;
        GameCanvas.cellHeight = 66 / (GameCanvas.gridRows + 1);
        GameCanvas.gridX = 128 - (GameCanvas.gridCols - 1) * GameCanvas.cellWidth >> 1;
        GameCanvas.gridY = 118 - (GameCanvas.gridRows - 1) * GameCanvas.cellHeight >> 1;
        drawPanel(29, 46, 42, 31, 122);
        GameCanvas.backGraphics.setClip(0, 0, 128, 110);
        GameCanvas.backGraphics.setColor(4473924);
        GameCanvas.backGraphics.fillRoundRect(3, 13, 123, 15, 6, 6);
        GameCanvas.backGraphics.setColor(11184810);
        GameCanvas.backGraphics.drawRoundRect(3, 13, 122, 14, 6, 6);
        final short n2 = GameCanvas.textStarts[31];
        for (int i = 0; i < GameCanvas.gridSize; ++i) {
            final int n3 = i / GameCanvas.gridCols;
            final int n4 = i % GameCanvas.gridCols;
            final int n5 = GameCanvas.gridX + n4 * GameCanvas.cellWidth;
            final int n6 = GameCanvas.gridY + n3 * GameCanvas.cellHeight + 1;
            drawBytes(GameCanvas.backGraphics, 0, GameCanvas.textBytes, n2 + i, n2 + i + 1, n5, n6, 1);
        }
        GameCanvas.cursorPos = 0;
        GameCanvas.lastDigitKey = -1;
    }

    private static void loadHallOfFame() {
        try {
            final DataInputStream openSaveRecord = openSaveRecord("ss_hof");
            openSaveRecord.read(GameCanvas.hallNameLengths);
            for (int i = 0; i < GameCanvas.hallSize; ++i) {
                openSaveRecord.read(GameCanvas.hallNames[i]);
                GameCanvas.hallScores[i] = openSaveRecord.readInt();
            }
        }
        catch (Exception ex) {
            for (int j = 0; j < GameCanvas.hallSize; ++j) {
                // Without a readable record, every row gets text 43 and score 0. hallNameLengths
                // holds each name's byte length.
                GameCanvas.hallNameLengths[j] = copyText(43, GameCanvas.hallNames[j]);
                GameCanvas.hallScores[j] = 0;
            }
        }
    }

    private static void drawHallOfFame() {
        drawPanel(3, 8, 17, 13, 122);
        if (GameCanvas.highlightRow >= 0) {
            GameCanvas.backGraphics.setColor(14483456);
            GameCanvas.backGraphics.setClip(0, 0, 128, 110);
            GameCanvas.backGraphics.fillRect(8, GameCanvas.hallTopY + GameCanvas.highlightRow * 10, 112, 10);
        }
        int n = GameCanvas.hallTopY + 1;
        for (int i = 0; i < GameCanvas.hallSize; ++i) {
            drawBytes(GameCanvas.backGraphics, 0, GameCanvas.hallNames[i], 0, GameCanvas.hallNameLengths[i], 12, n, 0);
            drawNumber(GameCanvas.backGraphics, 0, GameCanvas.hallScores[i], 116, n, 2);
            n += 10;
        }
        GameCanvas.highlightRow = -1;
    }

    private static void handleNameEntry(final int n, final int n2) {
        // Digit keys cycle through the letters of their key, phone style.
        if (n >= 48 && n <= 57) {
            final int n3 = n - 48;
            final int n4 = 32 + n3;
            final int textLength = textLength(n4);
            final long currentTimeMillis = System.currentTimeMillis();
            if (n3 == GameCanvas.lastDigitKey && GameCanvas.nameLength > 0 && currentTimeMillis < GameCanvas.digitDeadline && textLength > 1) {
                GameCanvas.digitOffset = (GameCanvas.digitOffset + 1) % textLength;
                GameCanvas.nameBuffer[GameCanvas.nameLength - 1] = GameCanvas.textBytes[GameCanvas.textStarts[n4] + GameCanvas.digitOffset];
            }
            else {
                GameCanvas.lastDigitKey = n3;
                GameCanvas.digitOffset = 0;
                GameCanvas.nameBuffer[GameCanvas.nameLength++] = GameCanvas.textBytes[GameCanvas.textStarts[n4] + GameCanvas.digitOffset];
                if (GameCanvas.nameLength > 30 || measureBytes(0, GameCanvas.nameBuffer, 0, GameCanvas.nameLength) > 64) {
                    --GameCanvas.nameLength;
                    GameCanvas.lastDigitKey = -1;
                }
            }
            GameCanvas.digitDeadline = currentTimeMillis + 1000L;
            return;
        }
        GameCanvas.lastDigitKey = -1;
        if (n == -1000) {
            if (GameCanvas.nameLength > 0) {
                --GameCanvas.nameLength;
            }
            return;
        }
        switch (n2) {
            case 1: {
                GameCanvas.cursorPos = Math.max(GameCanvas.cursorPos - GameCanvas.gridCols, 0);
                break;
            }
            case 2: {
                GameCanvas.cursorPos = Math.max(GameCanvas.cursorPos - 1, 0);
                break;
            }
            case 5: {
                GameCanvas.cursorPos = Math.min(GameCanvas.cursorPos + 1, GameCanvas.gridSize - 1);
                break;
            }
            case 6: {
                GameCanvas.cursorPos = Math.min(GameCanvas.cursorPos + GameCanvas.gridCols, GameCanvas.gridSize - 1);
                break;
            }
            case 8: {
                if (GameCanvas.cursorPos == GameCanvas.gridSize - 1) {
                    if (GameCanvas.nameLength > 0) {
                        --GameCanvas.nameLength;
                    }
                    break;
                }
                GameCanvas.nameBuffer[GameCanvas.nameLength++] = GameCanvas.textBytes[GameCanvas.textStarts[31] + GameCanvas.cursorPos];
                if (measureBytes(0, GameCanvas.nameBuffer, 0, GameCanvas.nameLength) > 64) {
                    --GameCanvas.nameLength;
                }
                break;
            }
            case 22: {
                GameCanvas.nextScreen = 1004;
                break;
            }
        }
    }

    private static void drawNameEntry() {
        drawBackground();
        final int n = GameCanvas.cursorPos % GameCanvas.gridCols;
        final int n2 = GameCanvas.cursorPos / GameCanvas.gridCols;
        final int n3 = GameCanvas.gridX + n * GameCanvas.cellWidth;
        final int n4 = GameCanvas.gridY + n2 * GameCanvas.cellHeight;
        GameCanvas.frameGraphics.setColor(14483456);
        GameCanvas.frameGraphics.fillRect(n3 - (GameCanvas.cellWidth >> 1), n4, GameCanvas.cellWidth, 10);
        final int textStartIndex;
        drawBytes(GameCanvas.frameGraphics, 0, GameCanvas.textBytes, textStartIndex = GameCanvas.textStarts[31] + GameCanvas.cursorPos, textStartIndex + 1, n3, n4 + 1, 1);
        drawBytes(GameCanvas.frameGraphics, 0, GameCanvas.nameBuffer, 0, GameCanvas.nameLength, 64, 16, 1);
    }

    private static void flashButton(final int n) {
        GameCanvas.lastButton = n;
        GameCanvas.buttonFlashEnd = System.currentTimeMillis() + 300L;
    }

    private static void drawMainMenu() {
        if (null == GameCanvas.menuArt) {
            return;
        }
        GameCanvas.frameGraphics.drawImage(GameCanvas.logoImage, 0, 0, 20);
        GameCanvas.frameGraphics.setClip(20, 102 - GameCanvas.menuRowHeight / 2, 216, GameCanvas.menuRowHeight);
        GameCanvas.frameGraphics.drawImage(GameCanvas.menuArt, GameCanvas.menuArtX, 102 - GameCanvas.menuRowHeight / 2 - GameCanvas.menuSel * GameCanvas.menuRowHeight, 0);
        final long currentTimeMillis = System.currentTimeMillis();
        drawPartList(GameCanvas.frameGraphics, (currentTimeMillis < GameCanvas.buttonFlashEnd && GameCanvas.lastButton == 2) ? 192 : 193, 20, 102);
        drawPartList(GameCanvas.frameGraphics, (currentTimeMillis < GameCanvas.buttonFlashEnd && GameCanvas.lastButton == 5) ? 194 : 195, 108, 102);
    }

    /**
     * LEFT and RIGHT cycle the 7 main-menu entries (mainMenu.length - 5), skipping lastMenuSel.
     * Each press also lights its arrow for 300 ms.
     */
    private static boolean menuSelect(final int n) {
        switch (n) {
            case 2: {
                flashButton(2);
                do {
                    if (--GameCanvas.menuSel < 0) {
                        GameCanvas.menuSel = GameCanvas.mainMenu.length - 5 - 1;
                    }
                } while (GameCanvas.menuSel == GameCanvas.lastMenuSel);
                break;
            }
            case 5: {
                flashButton(5);
                do {
                    if (++GameCanvas.menuSel >= GameCanvas.mainMenu.length - 5) {
                        GameCanvas.menuSel = 0;
                    }
                } while (GameCanvas.menuSel == GameCanvas.lastMenuSel);
                break;
            }
            case 8: {
                return true;
            }
        }
        return false;
    }

    private static void loadMenuArt() {
        GameCanvas.menuArt = loadImage("/t_menu.png");
        GameCanvas.menuRowHeight = GameCanvas.menuArt.getHeight() / 7;
        GameCanvas.menuArtX = (128 - GameCanvas.menuArt.getWidth()) / 2;
    }

    private static void releaseMenuArt() {
        GameCanvas.menuArt = null;
    }

    private static void loadSoundClips() {
        for (int i = 0; i < 12; ++i) {
            try {
                GameCanvas.audioClips[i] = new AudioClip(1, new StringBuffer().append("/").append(i).append(".mmf").toString());
            }
            catch (Exception ignored) {}
        }
    }

    private static void aliasSound() {
        GameCanvas.audioClips[11] = GameCanvas.audioClips[2];
    }

    private static void toggleSound() {
        GameCanvas.soundOn = !GameCanvas.soundOn;
        stopSound();
    }

    private static void updateVibration() {
        if (GameCanvas.pendingVibration != 0 && System.currentTimeMillis() > GameCanvas.nextSoundAt) {
            try {
                Vibration.start(GameCanvas.pendingVibration, 100);
                // nextSoundAt is shared, so a vibration also holds off sounds for its length
                // plus 50 ms.
                GameCanvas.nextSoundAt = (GameCanvas.nextVibrationAt = System.currentTimeMillis() + GameCanvas.pendingVibration + 50L);
            }
            catch (Exception ignored) {}
            GameCanvas.pendingVibration = 0;
        }
    }

    private static void vibrate(final int n) {
        if (!GameCanvas.vibrationOn) {
            return;
        }
        try {
            if (n > 0) {
                Vibration.start(n, 100);
            }
        }
        catch (Exception ignored) {}
    }

    private static void playSound(final int id) {
        if (GameCanvas.vibrationOn && id >= 0 && GameCanvas.vibrationMs[id] != 0 && System.currentTimeMillis() > GameCanvas.nextVibrationAt) {
            GameCanvas.pendingVibration = GameCanvas.vibrationMs[id];
        }
        if (!GameCanvas.soundOn) {
            return;
        }
        if (System.currentTimeMillis() > GameCanvas.nextSoundAt) {
            stopSound();
            try {
                GameCanvas.audioClips[id].play(1, 5);
                GameCanvas.nextSoundAt = System.currentTimeMillis() + 200L;
                GameCanvas.playingClipId = id;
            }
            catch (Exception ignored) {}
        }
    }

    private static void stopSound() {
        try {
            GameCanvas.audioClips[GameCanvas.playingClipId].stop();
        }
        catch (Exception ignored) {}
    }
}
