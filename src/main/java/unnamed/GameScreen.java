/*
 * Runs the whole game on one full-screen canvas. A game thread started by startLoop ticks about
 * every 62 ms: updateFrame handles input and logic, then renderFrame draws, and a panel on
 * panelStack takes over both while present. The integer state selects the mode: 1 splash and
 * loading, 5 field walking, 9 a scripted event, 101 and 102 dimmed message screens, and 104 the
 * turn-based battle. In the field, trigger areas and chests start event scripts; a pending battle
 * builds a battle area and runs a queue of BattleEvent orders in phases. Maps come from resource
 * files or a seeded room generator, progress is packed into fixed byte layouts in RecordStore
 * slots, and key presses are one-frame flags cleared after each update.
 */
package unnamed;

import Container.GameMIDlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Game core class
 */
public final class GameScreen extends GameCanvas implements Runnable, GameTables 
{
	public int level;
	public boolean scenePrepared;
	public byte arrivalDirection = 0;
	/**
	 * Defaults that the constructor replaces with the two '&'-separated parts of /res/info. Both
	 * values are later passed to Validator.validate when the stage 2 prompt is confirmed with the
	 * soft key.
	 */
	public String infoExtra = "8"; 
	public String infoCode = "501277"; 
	public GameMIDlet midlet = null;
	public Thread gameThread = null;
	public boolean paused = false; // set while the game is suspended; the pause screen is shown instead
	private boolean stopped = false; // ends the game loop
	/**
	 * Shared source for randomInt, used by field logic, particles, shakes and the key-sequence
	 * effects. Battles and generated levels use their own Random objects (battleRandom,
	 * layoutRandom), so calls made here do not change the order of rolls a seeded layout depends
	 * on.
	 */
	public Random random = new Random(System.currentTimeMillis());
	public final TextRenderer textRenderer = new TextRenderer();
	public Config config = new Config();
	public DataStore settings = new DataStore();
	/**
	 * Pixel arrays filled by buildOverlayBuffers: slots 0 and 4 hold radial fades, 1 to 3 three
	 * discs and 5 to 7 three cross shapes with falling alpha, and 8 to 10 recoloured copies of
	 * images 174, 170 and 177. Slots 11 to 14 are not written here.
	 */
	public int[][] overlayBuffers = new int[15][];
	/**
	 * Scratch values for whichever bar is being drawn; drawState overwrites them for each hero row
	 * and drawUnitPanel for the hovered unit, so they only hold the last bar drawn.
	 */
	public int barHp;
	public int barMaxHp;
	public int barMp;
	public int barMaxMp;
	public int barHeight;
	/**
	 * Mode read by runStateMachine, drawState and prepareState: 1 splash and loading, 5 field, 9
	 * running event script, 101 battle intro, 102 game over, 104 battle. returnToTitle sets -1 and
	 * stopLoop sets 100, which match no case in those switches.
	 */
	public int state = 1;
	/**
	 * Panels are Animator objects built in the constructor with a kind number and opened in this
	 * class by calling refresh; while any panel is on panelStack, updateFrame updates and
	 * renderFrame draws only the top one.
	 */
	public Animator endingPanel;
	public Animator titleMenu;
	public Animator betweenMenu;
	public Animator panel2;
	public Animator panel4;
	public Animator systemMenu;
	public Animator storyPanel;
	public Animator helpPanel;
	public Animator imageLoader;
	public Animator promptPanel;
	public Animator panel10;
	public Animator panel11;
	public Animator statusPanel;
	public Animator itemsPanel;
	public Animator panel14;
	public Animator panel15;
	public Animator panel16;
	public Animator secretPanel;
	/**
	 * Overlay selector checked before panels and states: 0 none, 1 the hint screen raised once per
	 * level entry, 2 a two-page prompt. While it is nonzero the panel stack and the state machine
	 * are not updated.
	 */
	public byte stage;
	public boolean hintPending;
	public byte stage2;
	public Animator panel18;
	public Animator panel19;
	public Animator rewardsPanel;
	public Animator panel22;
	public LevelData texts = null;
	/**
	 * Time of the current loop pass, set at the top of run's loop; timers such as the splash wait,
	 * order deadlines and play time read this copy.
	 */
	public long currentTime = 0L;
	public long nextFrameTime = 0L;
	public long sleepMillis = 0L;
	/**
	 * Runs 0 to 9 and wraps: at 9 it is set to -1 and then incremented to 0, and frameCycleStart
	 * records the time whenever a pass starts at 0.
	 */
	public long frameNumber = 0L;
	public long frameCycleStart = 0L;
	/**
	 * The four Held flags track key down and key up for the directions; the Pressed flags below
	 * are set only on key down and last one update, since run calls resetInputFlags right after
	 * updateFrame.
	 */
	public boolean leftHeld = false;
	public boolean upHeld = false;
	public boolean downHeld = false;
	public boolean rightHeld = false;
	public boolean leftPressed = false;
	public boolean upPressed = false;
	public boolean downPressed = false;
	public boolean rightPressed = false;
	public boolean firePressed = false;
	/**
	 * Set by key code -6; it is separate from firePressed, which comes from the FIRE game action,
	 * and drives the battle unit cycle and the stage 2 confirm.
	 */
	public boolean keyFire = false;
	/**
	 * Set by key code -7; it closes overlays, steps back in battle menus and opens the system menu
	 * in the field and in battle.
	 */
	public boolean backPressed = false;
	public boolean anyKeyPressed = false;
	public boolean hashPressed = false;
	/**
	 * Raw code of the last key pressed other than the soft keys, '#' and -11; checkKeySequence
	 * compares it, and state 104 tests it against KEY_STAR for the sequence 5 effect.
	 */
	public int lastKeyCode = 0;
	/**
	 * One slot per image id 0 to 238; fieldImageFlags and battleImageFlags use the same indexing,
	 * and buildOverlayBuffers sets slots 170, 174 and 177 to null after converting them.
	 */
	public Image[] images = new Image[0xEF];
	public Image titleImage;
	public Image splashImage;
	/**
	 * 176x208 buffer drawn through graphics. Dimmed snapshots of the scene are made here for
	 * menus, the battle intro and game over, and states 101 and 102 draw it as their backdrop;
	 * applyChannelFilter reads its pixels back row by row.
	 */
	public Image offscreen = Image.createImage(176, 208);
	public Graphics graphics = offscreen.getGraphics();
	public Image mapCache;
	/**
	 * These seven arrays, followed by currentLevel, inLevel and playTime, make up the state record
	 * that packState writes and restoreState reads in exactly this order, with no lengths stored.
	 */
	public byte[] questStates = new byte[24];
	public byte[] eventStates = new byte[169];
	/**
	 * One seed per generated level, indexed by -currentLevel - 1. A 0 entry means the level has
	 * not been generated yet; loadLevel then stores the clock time so later visits rebuild the
	 * same layout.
	 */
	public long[] levelSeeds = new long[12];
	public byte[] itemFlags = new byte[27];
	public byte[] groupStates = new byte[50];
	public byte[] itemTiers = new byte[13];
	public byte[] helpShown = new byte[18];
	public int currentEventId;
	/**
	 * Offset into eventScript of each command, built by startEvent from COMMAND_LENGTHS; eventStep
	 * indexes this array and state 9 ends the event once eventStep equals its length.
	 */
	public int[] commandStarts;
	public int[] eventScript;
	/**
	 * Index into commandStarts of the command runCurrentEvent runs next; command 6 and 17 may jump
	 * it forward over several commands.
	 */
	public int eventStep;
	/**
	 * Random offsets of -8 to 7 px set each frame by event command 4 and added to every camera
	 * target, in battle and in the field; they are reset to 0 when the shake ends.
	 */
	public int cameraShakeX;
	public int cameraShakeY;
	public long screenshakeStart = 0L;
	/**
	 * Actor moved by event command 2; it stays set while that move runs and is cleared once its
	 * path has become null.
	 */
	public Actor scriptActor;
	/**
	 * Cursor of the stage 2 prompt: up or down toggles it between 0 and 1, which also picks which
	 * of the two text pages renderFrame shows.
	 */
	public int menuCursor = 0;
	/**
	 * Set by event command 22; updateField then calls setupBattleMap in place of the trigger
	 * check, and finishBattle and enterLevel clear it.
	 */
	public boolean battlePending;
	/**
	 * Type of the unit selected by event command 21; startBattle reads encounter texts 2*type and
	 * 2*type + 1 and the unit's image slot 10 from it.
	 */
	public int encounterType;
	/**
	 * Open panels; only the last element is updated and drawn each frame, so the field or battle
	 * below it is neither updated nor redrawn.
	 */
	public Vector panelStack = new Vector();
	/**
	 * Every unit of the current level, heroes first and then npcs, rebuilt by enterLevel; field
	 * logic steps this list and render draws it outside state 104.
	 */
	public Vector activeUnits = new Vector();
	/**
	 * Units not in the party. setupBattleMap adds the living alerted ones to battleUnits, and
	 * winBattle checks them against defeatEvents.
	 */
	public Vector npcs = new Vector();
	/**
	 * Entries are int arrays {event id, left, top, right, bottom} in pixels; checkTriggers starts
	 * the event of the first area containing the player.
	 */
	public Vector triggerAreas = new Vector();
	/**
	 * Event scripts: each int array begins with its event id, followed by commands whose value
	 * counts come from COMMAND_LENGTHS.
	 */
	public Vector eventList = new Vector();
	/**
	 * Menus built for the selected battle unit by buildActionMenu, the root first and then its
	 * optional submenu; cleared at each rebuild and at battle setup.
	 */
	public Vector actionMenus = new Vector();
	/**
	 * Running visual and skill effects. advanceSide calls update on each once per round,
	 * drawObjects draws them at their tile, and drawEffects removes those marked finished.
	 */
	public Vector effects = new Vector();
	/**
	 * Chest entries taken from itemSpawns whose itemFlags entry is still 0; checkTriggers opens
	 * and removes them, and fillMarkedCells blocks their cells during battles.
	 */
	public Vector pickups = new Vector();
	public ActionMenu actionMenu = null;
	/**
	 * First hero; field camera, trigger areas and chest checks all follow its pixel position.
	 */
	public Actor player;
	public int mapWidth;
	public int mapHeight;
	public int cameraX;
	public int cameraY;
	/**
	 * Tile per [row][col]: image ids from tileIds for numbered levels, or the decoration codes of
	 * layer 3 for generated levels.
	 */
	public byte[][] mapData;
	/**
	 * Written by fillSquare for tiles 28 and 37 when a map file is loaded; no reads of it appear
	 * in this class.
	 */
	public byte[][] mapFlags;
	/**
	 * Each row is a key sequence; checkKeySequence advances through it when the key's raw code or
	 * its game action equals the next value.
	 */
	public final int[][] secretSequences = new int[][]{{52, 52, 52, 54, 54, 54, 55, 55, 55, 55, 56},{55, 55, 55, 55, 56, 50, 56},{55, 55, 55, 55, 53, 53, 52, 52, 52, 53, 53, 53, 53, 53, 53},{55, 55, 55, 55, 53, 53, 52, 52, 52, 56, 56, 56},{51, 51, 51, 54, 54, 54, 55, 55, 55, 50, 50, 50, 51, 51},{52, 52, 52, 51, 51, 55, 55, 51},{51, 51, 51, 51, 51, 51, 52, 51, 51, 56, 56, 56, 51, 51, 55, 55, 55},{52, 52, 52, 51, 53, 53, 51, 51, 51, 50},{52, 54, 54, 54, 55, 55, 55, 51, 51},{51, 51, 51, 51, 51, 51, 55},{51, 51, 51, 52, 52, 52, 52, 52, 52, 56},{35, 54, 54, 54},{52, 55, 51, 51, 51},{55, 56, 50, 55, 54, 52},{51, 49, 51, 51, 55, 51, 49, 51, 51, 55, 51, 49, 51, 51, 55}};
	/**
	 * One entry per secret sequence, 15 in all.
	 */
	public byte[] secretFlags = new byte[secretSequences.length];
	/**
	 * How many keys of each sequence have matched so far; a wrong key resets that sequence to 0.
	 */
	public int[] secretProgress = new int[secretSequences.length];
	/**
	 * Frames left for applyShake; each frame translates the canvas by -2 to 2 px on both axes, and
	 * checkKeySequence sets it to 8 after a sequence completes.
	 */
	public int shakeFrames = 0;
	/**
	 * Collision grid in world tiles, indexed [row][col]; nonzero cells block placement and path
	 * search. markOccupied fills it for map files, generated levels take layer 2, and
	 * fillMarkedCells writes chest cells into it.
	 */
	public byte[][] blockedTiles;
	/**
	 * Two looping MIDI players; musicTrack picks which one setVolume starts, stops and adjusts.
	 */
	public Player[] musicPlayers = new Player[2];
	/**
	 * Only slots 0 and 2 are filled, from images 157 and 158 during the splash load.
	 */
	public int[][] shadowMaskData = new int[5][];
	/**
	 * True from startBattle until finishBattle or showGameOver; it switches updateCamera to battle
	 * rules, changes the border clip and enables the cursor and target markers.
	 */
	public boolean battleActive = false;
	/**
	 * Battle cursor cell in world tiles, kept inside the battle area by handleCursorInput.
	 */
	public int cursorCol = 0;
	public int cursorRow = 0;
	public Vector battleUnits = new Vector();
	/**
	 * Unit whose turn is being played; runOrder also sets it to the actor of each order it runs.
	 */
	public Actor selectedUnit = null;
	/**
	 * Inclusive tile bounds of the battle area set by setupBattleMap; cursor movement and the
	 * camera clip both use them.
	 */
	public int battleLeft = 0;
	public int battleTop = 0;
	public int battleRight = 0;
	public int battleBottom = 0;
	/**
	 * Battle area size in tiles, recomputed as right - left + 1 and bottom - top + 1 when a battle
	 * is set up.
	 */
	public int battleWidth = 15;
	public int battleHeight = 15;
	/**
	 * Tile bounds the camera may show, with clipRight and clipBottom exclusive: the whole map in
	 * the field, the battle area in battle.
	 */
	public int clipX = 0;
	public int clipY = 0;
	public int clipRight = 0;
	public int clipBottom = 0;
	/**
	 * Path cost per cell of the grid made by initGrid, relative to viewOffsetX and viewOffsetY;
	 * 30000 means unreached and 1000 or more means reached only through a cell where the unit does
	 * not fit.
	 */
	public int[][] tileValues;
	/**
	 * Open-set marks for runDijkstra: 1 for a cell whose cost changed and still needs expanding, 0
	 * otherwise.
	 */
	public byte[][] tileMarks;
	/**
	 * World tile of grid cell (0, 0) for tileValues and tileMarks; subtract it to go from map
	 * tiles to grid cells.
	 */
	public int viewOffsetX;
	public int viewOffsetY;
	/**
	 * Graphics of the canvas back buffer; renderFrame draws on it and flushGraphics shows it.
	 */
	public Graphics screenGraphics;
	/**
	 * Look-ahead offset from -16 to 16 toward the player's facing; updateCamera scales it to at
	 * most 39 px horizontally and 47 px vertically.
	 */
	public int leadX = 0;
	public int leadY = 0;
	/**
	 * Tile range that drawing scans, recomputed by updateCamera with 3 tiles of padding each way
	 * and clamped to the map by clampView; right and bottom are exclusive.
	 */
	public int viewLeft;
	public int viewTop;
	public int viewRight;
	public int viewBottom;
	/**
	 * Index of the path step drawn highlighted; drawPath advances it by one per frame and wraps at
	 * the step count.
	 */
	public byte pathStep = 0;
	public int pathImage = 0;
	/**
	 * Radius the range highlight should reach; drawMoveRange moves rangeShown one step toward it
	 * per frame, so the highlight grows outward from 0.
	 */
	public int rangeTarget;
	public int rangeShown;
	/**
	 * Start angle in degrees of the rotating target arcs; drawTargetMarkers adds 8 per frame and
	 * resets it at 360.
	 */
	public int pulseAngle = 0;
	/**
	 * One byte per image id; a 1 marks an image needed in field or battle, and prepareState passes
	 * the matching array to imageLoader.setNeeded before refresh.
	 */
	public byte[] fieldImageFlags = new byte[0xEF];
	public byte[] battleImageFlags = new byte[0xEF];
	public int blinkTick = 0;
	/**
	 * Read from the title image in the constructor, before clear() drops that image.
	 */
	public final int titleWidth;
	public final int titleHeight;
	/**
	 * Start time of the splash, copied from currentTime by prepareState for state 1.
	 */
	public long lastTickTime = 0L;
	/**
	 * Image id of the battle cursor set by updateCursorSpot: 159 move, 160 attack a unit, 163 kind
	 * 4 and 162 kinds 7 and up; image 161 is drawn over it when the target is invalid.
	 */
	public int cursorSprite = 159;
	public boolean invalidTarget = false;
	/**
	 * Created with alpha in the constructor, black on the left fading to clear on the right.
	 */
	public Image fadeImage;
	public int lastTick = 10;
	/**
	 * Per level row, pairs {npc id, event id}; winBattle starts the event once no living npc with
	 * that id remains and the event's state is 1. Rows 0 to 12 are numbered levels, later rows
	 * negative levels.
	 */
	public final int[][] defeatEvents = new int[][]{new int[0], {10, 26}, new int[0], new int[0], {10, 56}, new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], {8, 27}, new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],new int[0], new int[0], new int[0], new int[0], new int[0]};
	/**
	 * Event id that updateField starts on its next run and then resets to -1; set by chests and
	 * won battles.
	 */
	public int pendingEvent = -1;
	/**
	 * Round counter shown in battle; advanceSide adds one each time the last side has finished,
	 * and resetTurn sets it to 1.
	 */
	public int battleRound;
	/**
	 * True while the cursor picks a move destination; updateCursor then replans the route to every
	 * cell the cursor enters.
	 */
	public boolean planningMove;
	/**
	 * Unit under the battle cursor or the target of the running order; drawUnitPanel shows its
	 * portrait, bars and status icons.
	 */
	public Actor hoverUnit = null;
	/**
	 * Frames left for the notice text; showNotice sets 20 and drawUnitPanel counts it down as it
	 * draws.
	 */
	public int noticeTimer;
	public byte noticeId;
	/**
	 * SKILL_DATA row of the icon slid in at the top right during battle, or -1 for none.
	 */
	public int abilityIndex = -1;
	/**
	 * While true the skill icon slides in; false lets it slide back out toward offset 24.
	 */
	public boolean skillIconShown = false;
	public int skillIconOffset = 0;
	/**
	 * Side whose turn it is, an index into aiControlled; advanceSide moves it forward and wraps at
	 * sideCount.
	 */
	public int currentSide;
	public int sideCount;
	/**
	 * Party in order; the first is the player, the order sets portrait rows in battle and the
	 * follow chain from linkTo.
	 */
	public Vector heroes = new Vector();
	/**
	 * Ordinary items as SaveRecord objects; addItem sends ids below 36 here.
	 */
	public Vector items = new Vector();
	public Vector specialItems = new Vector();
	public Vector keyItems = new Vector();
	/**
	 * Money, saved as the first value of record 1 and shown in the save preview.
	 */
	public int money;
	/**
	 * True once enterState has loaded a level; saved so loadRecords can resume in the field
	 * instead of opening the between-levels menu.
	 */
	public boolean inLevel;
	/**
	 * Save preview image: storeThumbnailRow packs every third pixel of every third play-area row
	 * into thumbnailBytes, saved as record 5, and loadThumbnail decodes it into thumbnail.
	 */
	public int[] thumbnail = null;
	public byte[] thumbnailBytes = null;
	/**
	 * Five preview lines of a save slot, filled by loadSlotPreview: place name, money, one stat
	 * value, play time and save date.
	 */
	public String[] slotTexts = new String[5];
	/**
	 * Five-byte system record. Beyond the bytes listed in resetSystemRecords, byte 3 enables help
	 * pages in showHelpOnce and byte 4 is cleared when the stage 2 prompt is accepted.
	 */
	public byte[] messageData;
	public int scannedRows;
	/**
	 * Raw record bytes held only during loadRecords; while they are set, loadScenes, loadLevel and
	 * enterLevel restore saved units instead of the level defaults.
	 */
	public byte[] savedHeroes;
	public byte[] savedNpcs;
	/**
	 * Random picks for level 6 trigger groups, kept and saved as record 7 so a reload builds the
	 * same layout; an empty array means not chosen yet.
	 */
	public byte[] layoutChoices;
	/**
	 * Level being played: 0 to 11 load map files, -1 to -12 are generated levels read through
	 * index -currentLevel - 1.
	 */
	public int currentLevel;
	/**
	 * Arrival point passed to enterLevel as pos; each level setup maps it to a start tile and
	 * facing.
	 */
	public int checkpointIndex;
	/**
	 * Maps a map-file tile byte to an image id; markOccupied chooses a footprint from the mapped
	 * id.
	 */
	public final byte[] tileIds = new byte[]{27, 38, 40, 34, 41, 42, 28, 29, 30, 31, 32, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 43, 44, 45, 54, 54, 46, 47, 49, 33, 50, 39, 37, 52, 48, 53, 27, 51, 36, 35};
	/**
	 * Start tile and facing chosen by the level setup; enterLevel moves the heroes there unless
	 * saved heroes are restored.
	 */
	public int arrivalX;
	public int arrivalY;
	/**
	 * Per generated level: grid rows, grid columns, the minimum room count for generateLayout, and
	 * a fourth value passed on to it.
	 */
	public final int[][] levelSizes = new int[][]{{3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5}};
	/**
	 * Per generated level, the exits for loadLevel: each exit is a code, an edge flag and the
	 * code's arguments, and a code of 0 ends the list (see loadLevel).
	 */
	public final int[][] levelScript = new int[][]{{1, 1, 0, 1, 1, 0, 1, 2, 0}, {1, 1, 1, 1, 0}, {1, 1, 2, 1, 0}, {1, 1, 3, 1, 0}, {1, 1, 4, 1, 0}, {1, 1, 5, 1, 0}, {1, 1, 6, 1, 0}, {1, 1, 7, 1, 0}, {1, 1, 8, 1, 1, 0, 8, 2, 0}, {1, 1, 9, 1, 1, 0, 9, 2, 0}, {1, 1, 10, 1, 0}, {1, 1, 11, 1, 0}, {1, 1, 12, 1, 0}};
	/**
	 * Per generated level, pairs {chance percent, unit type} tried in order for each room cell;
	 * the first pair whose roll lands under its chance spawns one npc there.
	 */
	public final int[][] levelTable = new int[][]{{20, 12}, {30, 12}, {30, 12, 10, 13}, {30, 12, 20, 13}, {30, 12, 30, 9, 30, 6}, {10, 12, 40, 13, 5, 10}, {10, 12, 40, 13, 15, 10}, {5, 12, 45, 13, 40, 10}, {5, 12, 50, 13, 25, 10}, {5, 12, 45, 13, 30, 10}, {5, 12, 45, 13, 40, 10}, {5, 12, 45, 13, 45, 10}, {5, 12, 50, 13, 50, 10}};
	/**
	 * Index into musicPlayers of the playing track, -1 before any is set.
	 */
	public int musicTrack = -1;
	/**
	 * Music level last applied by setVolume with a positive value; 0 while muted.
	 */
	public int volume = 40;
	/**
	 * Camera target in pixels; updateCamera moves cameraX and cameraY toward it by up to 10 px per
	 * frame.
	 */
	public int targetX;
	public int targetY;
	/**
	 * Pending battle orders; processQueue runs the first one in phases and removes it when done,
	 * and enqueueAction appends under a lock on this object.
	 */
	public Vector actionQueue = new Vector();
	/**
	 * Separate generator for AI choices and random hit offsets, recreated from the clock on each
	 * level entry.
	 */
	public Random battleRandom;
	public int[] candidates; 
	/**
	 * Scratch list of SKILL_DATA rows the AI may cast this turn, filled by tryCastSkill.
	 */
	public int[] candidateSkills = new int[14]; 
	public boolean scriptMoving;
	/**
	 * Cache for getRewards, one row per unit type, emptied after each battle's rewards have been
	 * computed.
	 */
	public int[][] rewardRows = new int[18][];
	/**
	 * Either flag lets drawSideButtons draw the battle buttons.
	 */
	public boolean bossAlive = false;
	public boolean firstRun = true;
	/**
	 * Per side: 0 takes player input, 1 runs performAiTurn, 2 only waits for the back key;
	 * enterLevel sets {0, 1}.
	 */
	public byte[] aiControlled = null;
	/**
	 * Stops processQueue from running orders and checkTurnEnd from declaring a winner; set on
	 * level -12 during the revive and the ending, and cleared by enterLevel.
	 */
	public boolean battleHeld = false;
	/**
	 * Phase of the running order, 0 to 3, or 100 when runOrder skips an actor that cannot act.
	 */
	public byte actionPhase;
	public BattleEvent activeAction;
	/**
	 * Tiles {col, row} already picked for a multi-target action of kind 4; back removes the last
	 * one.
	 */
	public Vector pendingTargets = new Vector();
	/**
	 * processQueue moves to the next phase only when this is 0 or less; phase 1 sets it to 1, and
	 * orders 2, 19 and 20 set it back to 0 once deadlineMs has passed.
	 */
	public int actionTimer = 0;
	/**
	 * Time at which a waiting order (2, 19 or 20) leaves phase 1.
	 */
	public long deadlineMs;
	/**
	 * (dx, dy) pairs for the four orthogonal neighbours: up, down, left, right, used by
	 * runDijkstra and tracePath.
	 */
	public final byte[] neighborOffsets = new byte[]{0, -1, 0, 1, -1, 0, 1, 0};
	/**
	 * Unit the battle camera follows when it is not following the cursor; cleared when an attack
	 * starts so the camera targets the attacked cell.
	 */
	public Actor cameraFocus;
	/**
	 * List render draws from: battleUnits in state 104, activeUnits otherwise.
	 */
	public Vector activeObjects;
	/**
	 * Milliseconds played; packState adds the time since endTime and moves endTime up, so each
	 * interval counts once.
	 */
	public long playTime; 
	public long endTime;  
	/**
	 * pos given to enterLevel; level setups and loadLevel read it to choose the arrival tile.
	 */
	public int arrivalPoint;
	/**
	 * Per generated level, extra event scripts that loadLevel appends to eventList.
	 */
	public final int[][][] dungeonEvents = new int[][][]{{new int[0]},{{27, 1, 5, 2, 0, 22, 1, 8}},{new int[0]},{new int[0]},{{60, 3, 43, 1, 16, 2, 0, 162, 1, 8}},{new int[0]},{new int[0]},{{116, 0, 165, 1, 1, 13, 2, 8}},{new int[0]},{new int[0]},{new int[0]},{{153, 11, 11, 1}, {154, 3, 80, 3, 81, 8}}};
	/**
	 * Chest definitions: rows 0 to 11 for numbered levels, rows from 12 for generated ones (index
	 * -level - 1 + 12). Each entry is {flag index, x, y, event id, contents...}; for generated
	 * levels loadLevel overwrites x and y in place.
	 */
	public final int[][][] itemSpawns = new int[][][]{{{0, 528, 64, -1, 21, 39, -200}},{{3, 32, 336, -1, -500}},{{1, 16, 16, 40, 33}, {2, 32, 416, -1, 15}},new int[0][],{{6, 16, 816, 6, -1, 27}, {7, 32, 32, -1, 4}, {8, 624, 32, -1, -700}},{{9, 288, 208, -1, 7, -4000}, {10, 384, 288, -1, 10, -2000}, {11, 560, 416, -1, -3000}, {12, 304, 416, -1, 19, -1000}}, new int[0][], new int[0][], new int[0][], {{13, 288, 208, -1, 5, -10}, {14, 384, 288, -1, -5000}}, new int[0][], new int[0][], {{15, 0, 0, -1, -300, 15}}, {{16, 0, 0, -1, 6}}, new int[0][], new int[0][], {{26, 0, 0, 60, 10, 7, 40}}, new int[0][], {{20, 0, 0, -1, 1, -1000}}, {{17, 0, 0, 116, 22}, {17, 0, 0, 116, 16}, {17, 0, 0, 116, 34}}, {{21, 0, 0, -1, 25, 28}, {22, 0, 0, -1, 10}}, {{23, 0, 0, -1, 14, 20}, {24, 0, 0, -1, 5}}, {{25, 0, 0, -1, 11}}, new int[0][]};
	/**
	 * generateLayout data per [row][col][field]: 0 room present, 1 and 2 column span, 3 and 4 row
	 * span, 5 to 8 left, top, right and bottom door or -1, 9 reached, 10 expanded, 11 exit placed,
	 * 12 decorated, 13 chest placed.
	 */
	public int[][][] cellGrid;
	/**
	 * Seeded from levelSeeds in loadLevel; every room, exit, decoration, chest and npc roll of a
	 * generated level comes from it in a fixed order.
	 */
	public Random layoutRandom;
	/**
	 * Working arrays of loadLevel: 0 room mask, 1 wall-edge flags, 2 blocked cells at 3x scale, 3
	 * decoration codes at 3x scale; layers 2 and 3 become blockedTiles and mapData.
	 */
	public byte[][][] layers;
	/**
	 * Parallel arrays for up to 100 particles, written in ring order by spawnParticles and moved
	 * by updateParticles.
	 */
	public int[] particleX = new int[100];
	public int[] particleY = new int[100];
	public int[] particleVx = new int[100];
	public int[] particleVy = new int[100];
	public boolean[] particleActive = new boolean[100];
	public int[] particleColor = new int[100];
	public int[] particleLife = new int[100];
	public int[] particleSize = new int[100];
	public int nextParticle = 0;
	/**
	 * Velocity multiplier in hundredths, applied as velocity * particleSpeed / maxEntities: 20
	 * moves a velocity of 15 by 3 px per frame.
	 */
	public int particleSpeed = 20;
	public int particleDriftX = 0;
	/**
	 * Added to each particle's vertical velocity every frame, so particles curve downward.
	 */
	public int gravityY = 2;
	public int maxEntities = 100;

	public GameScreen() {
		// Passing false keeps keyPressed and keyReleased being called, which all input here
		// depends on.
		super(false);
		this.setFullScreenMode(true);
		// Back buffer of the canvas; renderFrame draws on it and flushGraphics copies it to the
		// screen.
		this.screenGraphics = this.getGraphics();
		// 16x20 black strip whose alpha fades from opaque to transparent across each row
		// Each pixel is alpha << 24 with RGB 0. Across a row, alpha drops by 16 per column: column
		// 0 is 255 and column 15 is 255 - 15*16 = 15. Every one of the 20 rows is the same.
		int[] fadePixels = new int[320];
		for (int row = 0; row < 20; row++) {
			int alpha = 255;
			for (int col = 0; col < 16; col++) {
				fadePixels[(row * 16) + col] = alpha << 24;
				alpha -= 16;
			}
		}
		// Created with alpha, so when drawn it darkens what is beneath on its left and fades to
		// clear on its right.
		this.fadeImage = Image.createRGBImage(fadePixels, 16, 20, true);
		this.texts = new LevelData(this);
		this.random.setSeed(System.currentTimeMillis());
		// After load, readBlock returns the pack's blocks in file order: title, one image created
		// and dropped, splash and the font sheet, so the reads below must keep this order.
		this.config.load("/res/res0.pak", (byte) 83, getClass());

		byte[] bgData = this.config.readBlock();
		this.titleImage = Image.createImage(bgData, 0, bgData.length);

		bgData = this.config.readBlock();
		// The image is built and not kept; the read still moves the pack past this block.
		Image.createImage(bgData, 0, bgData.length);

		bgData = this.config.readBlock();
		this.splashImage = Image.createImage(bgData, 0, bgData.length);

		bgData = this.config.readBlock();
		this.textRenderer.image = Image.createImage(bgData, 0, bgData.length);

		System.gc();

		try {
			// Each MIDI file is read whole into memory and played from a byte stream; a failure in
			// any step skips the rest of the block and leaves later players unset.
			byte[] midi = Config.readResource("/res/bgsound0.mid", getClass());
			this.musicPlayers[0] = Manager.createPlayer(new ByteArrayInputStream(midi), "audio/midi");
			midi = Config.readResource("/res/bgsound1.mid", getClass());
			this.musicPlayers[1] = Manager.createPlayer(new ByteArrayInputStream(midi), "audio/midi");

			for (int i = 0; i < this.musicPlayers.length; i++) {
				this.musicPlayers[i].realize();
				this.musicPlayers[i].prefetch();
				// A loop count of -1 makes each track repeat until stopped.
				this.musicPlayers[i].setLoopCount(-1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.textRenderer.fontColor = -1;

		// Frees the pack once all four blocks have been read.
		this.config.release();

		this.titleMenu = new Animator(this, 0);
		this.endingPanel = new Animator(this, 3);
		this.betweenMenu = new Animator(this, 1);
		this.panel2 = new Animator(this, 2);
		this.panel4 = new Animator(this, 4);
		this.systemMenu = new Animator(this, 5);
		this.storyPanel = new Animator(this, 6);
		this.helpPanel = new Animator(this, 7);
		this.imageLoader = new Animator(this, 8);
		this.promptPanel = new Animator(this, 9);
		this.panel10 = new Animator(this, 10);
		this.panel11 = new Animator(this, 11);
		this.statusPanel = new Animator(this, 12);
		this.itemsPanel = new Animator(this, 13);
		this.panel14 = new Animator(this, 14);
		this.panel15 = new Animator(this, 15);
		this.panel16 = new Animator(this, 16);

		this.secretPanel = new Animator(this, 23);

		this.panel18 = new Animator(this, 18);
		this.panel19 = new Animator(this, 19);
		this.rewardsPanel = new Animator(this, 21);
		this.panel22 = new Animator(this, 22);

		this.titleWidth = this.titleImage.getWidth();
		this.titleHeight = this.titleImage.getHeight();

		// Each part of /res/info must be shorter than 256 characters; String.valueOf keeps the
		// unused NUL padding, which trim removes because it only strips characters up to space.
		char[] chArr = new char[0x100];
		char[] chArr2 = new char[0x100];

		// /res/info holds two values separated by '&', ending at a carriage return
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(getClass().getResourceAsStream("/res/info"));
			byte b = 0;
			int size = 0;
			boolean b2 = false;

			// DataInputStream.readByte throws EOFException at end of stream rather than returning
			// -1, so a file without a carriage return ends through the catch below, keeping what
			// was read.
			while ((b = dis.readByte()) != -1 && b != 13) {
				// Text after '&' goes to the second buffer and size starts again at 0; a second
				// '&' restarts that buffer.
				if (b == '&') {
					b2 = true;
					size = 0;
				} else {
					if (b2) {
						chArr2[size] = (char) b;
					} else {
						chArr[size] = (char) b;
					}
					size++;
				}
			}
		} catch (Exception e) {
		}
		// Closing in its own try means a missing resource, which leaves dis null, is absorbed here
		// as well.
		try {
			dis.close();
		} catch (Exception e) {
		}
		// The part before '&' becomes infoCode and the part after infoExtra, both trimmed.
		this.infoCode = String.valueOf(chArr);
		this.infoCode = this.infoCode.trim();
		this.infoExtra = String.valueOf(chArr2).trim();
	}

	/**
	 * stopped is cleared before start so the new loop runs. Call this only after an earlier loop
	 * has ended, or two threads run it.
	 */
	public final void startLoop() {
		this.gameThread = new Thread(this);
		this.stopped = false;
		this.gameThread.start();
	}

	public final void stopLoop() {
		this.stopped = true;
		this.gameThread = null;
		// state 100 matches no case in the switches, so an update that still runs before the loop
		// ends does nothing.
		this.state = 100;
	}

	public final void run() {
		// Static back-references are set on the game thread before enterState, so code reaching
		// the game through them sees this instance.
		AppRegistry.game = this;
		Actor.game = this;
		Animator.game = this;
		GameContext.game = this;

		// currentTime must be set before enterState, because prepareState copies it into
		// lastTickTime to time the splash.
		this.currentTime = System.currentTimeMillis();
		this.state = 1;
		this.enterState();

		// The loop polls: a frame runs only once currentTime reaches nextFrameTime, and then the
		// thread sleeps for what remains of the 62 ms.
		while (!this.stopped) {
			this.currentTime = System.currentTimeMillis();
			if (this.currentTime >= this.nextFrameTime) {
				// While paused no update runs and nextFrameTime is not moved, so the pause screen
				// is drawn on every pass and the sleep below is skipped.
				if (!this.paused) {
					if (this.frameNumber == 0) {
						this.frameCycleStart = this.currentTime;

					} else if (this.frameNumber == 9) {
						this.frameNumber = -1;
					}
					this.frameNumber++;

					// one frame every 62 ms
					this.nextFrameTime = this.currentTime + 62;
					this.updateFrame();
					// Cleared right after the update so each press is seen by one update only; a
					// key pressed while the frame is drawn survives to the next update.
					this.resetInputFlags();

					// stopped can be set by stopLoop from another thread while updateFrame runs. The
					// frame is then not drawn and the loop ends.
					if (!this.stopped) {
						this.renderFrame();
						flushGraphics();
					}
				} else {
					this.drawPauseScreen();
					flushGraphics();
				}
			}
			this.currentTime = System.currentTimeMillis();
			this.sleepMillis = this.nextFrameTime - this.currentTime;

			if (this.sleepMillis > 0) {
				try {
					Thread.sleep(this.sleepMillis);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Drawn straight to the canvas graphics centred at x 88 with anchor 17, which is HCENTER |
	 * TOP.
	 */
	public final void drawPauseScreen() {
		this.screenGraphics.setClip(0, 0, 176, 208);
		this.screenGraphics.setColor(0);
		this.screenGraphics.fillRect(0, 0, 176, 208);
		this.screenGraphics.setColor(255, 255, 255);
		this.screenGraphics.drawString("游戏暂停！", 88, 94, 17);
		this.screenGraphics.drawString("按任意键继续！", 88, 114, 17);

	}

	/**
	 * Held-key flags are dropped because release events may be missed while hidden. paused is not
	 * cleared here, so the pause screen stays up after returning.
	 */
	public final void showNotify() {
		this.resetInputFlags();
		this.resetHeldFlags();
	}

	/**
	 * Also pauses the loop and silences the music; keyPressed restores the volume from
	 * messageData[2] when a key ends the pause.
	 */
	public final void hideNotify() {
		this.resetInputFlags();
		this.resetHeldFlags();
		this.paused = true;
		setVolume(0);
	}

// Main game canvas: frame rendering, the state machine, input flag resets and the
// movement and attack checks for units.
    public final void renderFrame() {
        if (TextRenderer.targetGraphics != null) {
            TextRenderer.targetGraphics.setFont(TextRenderer.font);
        }

        this.screenGraphics.setClip(0, 0, 176, 208);
        // The translate first undoes the current translation, including any shake from the last
        // frame, then shifts the scene down 6 px; the black bars at the end fill 6 px above and
        // below it.
        this.screenGraphics.translate(-this.screenGraphics.getTranslateX(), 6 - this.screenGraphics.getTranslateY());
        TextRenderer.setDefaultFont(this.screenGraphics);
        this.applyShake(this.screenGraphics);
        int top = this.panelStack.size() - 1;
        // Stage overlays win over panels and the scene: stage 1 is a hint page, stage 2 a two-page
        // prompt picked by menuCursor.
        if (this.stage == 1) {
            this.screenGraphics.setClip(0, 0, 176, 208);
            this.screenGraphics.setColor(0);
            this.screenGraphics.fillRect(0, 0, 176, 208);
            this.screenGraphics.setColor(16777215);
            this.screenGraphics.drawString("游戏中按＃键可以获得", 88, 89, 17);
            this.screenGraphics.drawString("特别的功能，试试哦！", 88, 119, 17);
            this.systemMenu.drawSoftKeys(this.screenGraphics, -1, 1, false);
        } else if (this.stage == 2) {
            this.screenGraphics.setClip(0, 0, 176, 208);
            this.screenGraphics.setColor(0);
            this.screenGraphics.fillRect(0, 0, 176, 208);
            this.screenGraphics.setColor(16777215);
            if (this.menuCursor == 0) {
                this.screenGraphics.drawString("想要储存进度吗？", 88, 74, 17);
                this.screenGraphics.drawString("下次来玩直接选读取进度，", 88, 104, 17);
                this.screenGraphics.drawString("就可以接着玩下去.", 88, 134, 17);
            } else {
                this.screenGraphics.drawString("试试吧！", 88, 74, 17);
                this.screenGraphics.drawString("开启储存进度功能2元!", 88, 104, 17);
            }

            this.promptPanel.drawSoftKeys(this.screenGraphics, 0, 1, false);
        } else if (top >= 0) {
            ((Animator)this.panelStack.elementAt(top)).draw(this.screenGraphics);
        } else {
            this.drawScene(this.screenGraphics);
        }

        // The clip is widened to cover the bars above and below the 208-px scene, which are
        // cleared to black every frame.
        this.screenGraphics.setClip(0, -6, 176, 230);
        this.screenGraphics.setColor(0);
        this.screenGraphics.fillRect(0, -6, 176, 6);
        this.screenGraphics.fillRect(0, 208, 176, 6);
    }

    public final void updateFrame() {
        // Sequences are checked first; a key that advances a sequence is consumed, because
        // checkKeySequence clears the input flags, so the panel or state below sees no press.
        for (int i = 0; i < this.secretSequences.length; i++) {
            this.checkKeySequence(i);
        }
        int top = this.panelStack.size() - 1;
        // While an overlay (stage 1 or 2) is up, panels and the state machine are not updated.
        // Back always closes it and resets the cursor.
        if (this.stage > 0) {
            if (this.backPressed) {
                this.stage = 0;
                this.menuCursor = 0;
            }

            // Up or down flips the page; the soft key is accepted only if Validator.validate
            // returns true for the two /res/info values, and then messageData[4] is cleared and
            // saved.
            if (this.stage == 2) {
                if (this.upPressed || this.downPressed) {
                    this.menuCursor = 1 - this.menuCursor;
                    return;
                }

                if (this.keyFire && Validator.validate(this.infoExtra, this.infoCode, 0)) {
                    this.messageData[4] = 0;
                    this.stage = 0;
                    this.saveSystemRecord();
                    this.menuCursor = 0;
                    return;
                }
            }

        } else {
            // Only the top panel is updated; the state machine does not run while any panel is
            // open.
            if (top >= 0) {
                ((Animator)this.panelStack.elementAt(top)).update();
                return;
            }
            this.runStateMachine();
        }
    }

    public final void runStateMachine() {
        switch(this.state) {
        case 1: {
            // prepareState copies currentTime into lastTickTime for state 1, so the splash holds
            // until 3000 ms pass or a key is pressed.
            if (this.currentTime - this.lastTickTime < 3000L && !this.anyKeyPressed) {
                break;
            }
            this.screenGraphics.setClip(0, 0, 176, 208);
            this.screenGraphics.setColor(0);
            this.screenGraphics.fillRect(0, 0, 176, 208);
            this.screenGraphics.setColor(16777215);
            this.screenGraphics.drawString("资源载入中", 88, 104, 17);
            // The system record is loaded before the title menu appears, setting messageData and
            // volume; an invalid record wipes every save.
            this.loadSystemRecord();
            this.clear();
            this.imageLoader.addRange(55, 56);
            this.imageLoader.addRange(157, 158);
            this.imageLoader.ready = true;
            this.imageLoader.refresh();
            // The masks are built from images 157 and 158 right after the loader has loaded
            // them. Afterwards both ranges are unmarked and only 55..55 is marked again, so that
            // one stays needed.
            this.shadowMaskData[0] = this.createShadowMask(this.images[157], false);
            this.shadowMaskData[2] = this.createShadowMask(this.images[158], false);
            this.imageLoader.removeRange(55, 56);
            this.imageLoader.removeRange(157, 158);
            this.imageLoader.addRange(55, 55);
            this.imageLoader.ready = false;
            // Ends without break; the splash wait does not come back because the title panel is
            // now on panelStack and updateFrame only reaches the state machine when the stack is
            // empty.
            this.titleMenu.refresh();
            return;
        }
        case 5:
            // Set by enterState on level entry, so the hint overlay appears once for each level
            // start.
            if (this.hintPending) {
                this.stage = 1;
                this.hintPending = false;
            }

            this.updateField();

            // Units step after updateField, so trigger checks and battle setup see the positions
            // from before this frame's movement.
            for(int index = 0; index < this.activeUnits.size(); ++index) {
                Actor unit = (Actor)this.activeUnits.elementAt(index);
                unit.step();
            }
            break;
        case 9: {
            // The event command runs before units move, so a move command's path is set before the
            // actors step this frame.
            this.runCurrentEvent();
            Actor previous = null;

            for(int index = 0; index < this.heroes.size(); ++index) {
                Actor hero = (Actor)this.heroes.elementAt(index);
                hero.linkTo(previous);
                previous = hero;
            }

            Enumeration npcEnum = this.npcs.elements();

            while(npcEnum.hasMoreElements()) {
                Actor npc = (Actor)npcEnum.nextElement();
                npc.tick();
            }

            for(int index = 0; index < this.activeUnits.size(); ++index) {
                Actor unit = (Actor)this.activeUnits.elementAt(index);
                unit.prepare();
                unit.step();
            }

            // eventStep equals the command count only after the last command has finished.
            if (this.eventStep == this.commandStarts.length) {
                this.endEvent();
                return;
            }
            break;
        }
        case 101:
            // Any key on the battle intro switches to the battle; prepareState for state 104
            // already ran in startBattle.
            if (this.anyKeyPressed) {
                this.state = 104;
                return;
            }
            break;
        case 102:
            if (this.anyKeyPressed) {
                this.returnToTitle();
            }
            break;
        case 104:
            // Battle help page 2 appears on the first battle only; processQueue then runs one
            // order phase or the current side's input.
            this.showHelpOnce(2);
            this.processQueue();
            // Non-hero battle units are parked at (0,0) and marked dead before the win check. The
            // loop below still steps them.
            if (this.secretFlags[5] != 0 && this.lastKeyCode == KEY_STAR) {
                for(int index = 0; index < this.battleUnits.size(); ++index) {
                    Actor other = (Actor)this.battleUnits.elementAt(index);
                    if (!this.heroes.contains(other)) {
                        other.setPosition(0, 0);
                        other.dead = true;
                    }
                }

                this.checkTurnEnd();
            }

            for(int index = 0; index < this.battleUnits.size(); ++index) {
                Actor other = (Actor)this.battleUnits.elementAt(index);
                other.step();
            }
            break;
        default:
            break;
        }

    }

    /**
     * Drops the script and returns to the field; the event's state entry stays as its commands
     * left it.
     */
    public final void endEvent() {
        this.eventScript = null;
        this.commandStarts = null;
        this.state = 5;
    }

    public final void drawScene(Graphics g) {
        // After clear() the first call only prepares the state. prepareState sets scenePrepared, so
        // real drawing starts on the next frame.
        if (!this.scenePrepared) {
            this.prepareState();
            return;
        }
        this.drawState(g);
    }

    public final void drawState(Graphics g) {
        // blinkTick cycles through 0..5. Checks of < 3 make text blink with half the cycle on and
        // half off.
        ++this.blinkTick;
        if (this.blinkTick == 6) {
            this.blinkTick = 0;
        }

        switch(this.state) {
        case 1:
            this.drawSplash(g);
            return;
        // Field drawing: the scene, the frame border, the notice line, a fixed text at the top
        // right and the soft key button.
        case 5:
        case 9:
            this.render(g);
            this.drawBorder(g);
            this.drawUnitPanel(g);
            g.setClip(0, 0, 176, 208);
            g.setColor(0);
            this.textRenderer.drawText("按#键", 166, 9, 24);
            this.drawSideButtons(g);
            return;
        case 101:
            // The intro shows the snapshot that startBattle wrote to offscreen, with messages[5]
            // blinking only while battleActive is set.
            g.drawImage(this.offscreen, 0, 0, 20);
            if (this.battleActive && this.blinkTick < 3) {
                TextRenderer.setDefaultFont(g);
                this.textRenderer.drawText(this.texts.messages[5], 88, 185, 17);
                return;
            }
            break;
        case 102:
            g.drawImage(this.offscreen, 0, 0, 20);
            if (this.blinkTick < 3) {
                TextRenderer.setDefaultFont(g);
                this.textRenderer.drawText(this.texts.messages[5], 88, 185, 17);
            }
            break;
        case 104:
            this.render(g);
            g.setClip(0, 0, 176, 208);
            if (this.selectedUnit != null && this.aiControlled[this.selectedUnit.team] == 0 && this.actionMenu != null && !this.actionMenu.active && this.actionQueue.size() <= 0) {
                // The cursor is placed by 16 px tiles plus a fixed 17 px offset minus the camera.
                // blinkTick/3 bobs it by 0 or 1 px. Example: col 3, cameraX 0, blinkTick 4 gives
                // 48+9+8+1 = 66.
                g.drawImage(this.images[this.cursorSprite], this.cursorCol * 16 + 9 - this.cameraX + 8 + this.blinkTick / 3, this.cursorRow * 16 + 9 - this.cameraY + 8 + this.blinkTick / 3, 0);
                // invalidTarget means the spot under the cursor is not a valid target, so image 161 is laid
                // over the cursor.
                if (this.invalidTarget) {
                    g.drawImage(this.images[161], this.cursorCol * 16 + 9 - this.cameraX + 8 + this.blinkTick / 3, this.cursorRow * 16 + 9 - this.cameraY + 8 + this.blinkTick / 3, 0);
                }
            }

            this.updateParticles();
            this.drawParticles(g);
            // messages[6] followed by the round number at the top left of the play area.
            this.textRenderer.drawText(this.texts.messages[6] + this.battleRound, 10, 9, 0);

            // Each hero gets a 23-px row at y 24 + 23 * index: a 20x20 portrait box, black, green
            // for the selected hero or red when dead, then an HP bar at x 32 and for types other
            // than 0 and 1 an MP bar at x 35.
            for(int index = 0; index < this.heroes.size(); ++index) {
                Actor hero = (Actor)this.heroes.elementAt(index);
                g.drawImage(this.images[GameTables.unitImageIds[hero.type][9]], 10, 24 + index * 23, 0);
                g.setColor(0, 0, 0);
                if (hero == this.selectedUnit) {
                    g.setColor(0, 170, 0);
                }

                if (hero.dead) {
                    g.setColor(255, 0, 0);
                }

                g.drawRect(10, 24 + index * 23, 20, 20);
                this.barHp = hero.stat(0);
                this.barMaxHp = hero.stat(14);
                // Bars are 21 px tall and fill from the bottom: 30 of 40 HP gives 30 * 21 / 40 =
                // 15 px. Stat 14 must be nonzero here.
                this.barHeight = this.barHp * 21 / this.barMaxHp;
                g.setColor(0, 50, 0);
                g.fillRect(32, 24 + index * 23, 2, 21);
                g.setColor(0, 255, 0);
                g.fillRect(32, 24 + index * 23 + 21 - this.barHeight, 2, this.barHeight);
                if (hero.type != 1 && hero.type != 0) {
                    this.barMp = hero.stat(1);
                    this.barMaxMp = hero.stat(15);
                    this.barHeight = this.barMp * 21 / this.barMaxMp;
                    g.setColor(0, 0, 50);
                    g.fillRect(35, 24 + index * 23, 2, 21);
                    g.setColor(0, 0, 255);
                    g.fillRect(35, 24 + index * 23 + 21 - this.barHeight, 2, this.barHeight);
                }
            }

            // skillIconOffset moves in steps of 4 between 0 and 24. While skillIconShown is set the icon slides
            // fully in; otherwise it slides right until only 8 of its 22 clipped pixels stay on
            // screen (144+24 = 168).
            if (this.skillIconShown) {
                if (this.skillIconOffset > 0) {
                    this.skillIconOffset -= 4;
                }
            } else if (this.skillIconOffset < 24) {
                this.skillIconOffset += 4;
            }

            if (this.abilityIndex >= 0) {
                g.setClip(144 + this.skillIconOffset, 10, 22, 24);
                // SKILL_DATA[i][1] picks a 21 px frame from a sheet: shifting the image left by
                // that many frames lines the chosen one up with the clip.
                g.drawImage(this.images[GameTables.SKILL_DATA[this.abilityIndex][0]], 144 - GameTables.SKILL_DATA[this.abilityIndex][1] * 21 + this.skillIconOffset, 11, 0);
                g.setColor(0, 0, 0);
                g.drawRect(144 + this.skillIconOffset, 10, 21, 21);
                g.setClip(0, 0, 176, 208);
            }

            this.drawBorder(g);
            this.drawUnitPanel(g);
            this.drawSideButtons(g);
            return;
        default:
            break;
        }

    }

    public final void enterState() {
        // Runs the one-time setup of the state just set, so callers set state first; only state 5
        // needs extra work, and prepareState runs for every state.
        switch(this.state) {
        case 5:
            // This loop only ends if dispose removes the panel from panelStack. It always reads
            // index 0, so a panel that stays would be disposed forever.
            while(this.panelStack.size() > 0) {
                ((Animator)this.panelStack.elementAt(0)).dispose();
            }

            // clear() marks the scene unprepared, so drawScene runs prepareState again once the
            // level is loaded.
            this.clear();
            this.enterLevel(this.currentLevel, this.checkpointIndex);
            this.inLevel = true;
            // hintPending makes runStateMachine raise the stage 1 hint on the first field frame.
            this.hintPending = true;
            break;
        default:
            break;
        }
        this.prepareState();
    }

    public final void clear() {
        // Drops the title image and marks the scene unprepared, so the next drawScene call
        // prepares the current state instead of drawing.
        this.titleImage = null;
        this.inLevel = false;
        this.scenePrepared = false;
    }

    public final void prepareState() {
        this.scenePrepared = true;
        switch(this.state) {
        case 1:
            this.lastTickTime = this.currentTime;
            break;
        case 5:
        case 8:
        case 9:
            // Field states reload images: the loader is cleared, given fieldImageFlags and
            // refreshed, then music track 1 is selected.
            this.imageLoader.clear();
            this.imageLoader.setNeeded(this.fieldImageFlags);
            this.imageLoader.refresh();
            this.setMusicTrack(1);
            if (this.mapCache == null) {
                this.mapCache = Image.createImage(176, 208);
                this.mapCache.getGraphics();
                return;
            }
            break;
        case 104:
            // Battle loads images from battleImageFlags, which startBattle fills before setting
            // state 104.
            this.imageLoader.clear();
            this.imageLoader.setNeeded(this.battleImageFlags);
            this.imageLoader.refresh();
            if (this.mapCache == null) {
                this.mapCache = Image.createImage(176, 208);
                this.mapCache.getGraphics();
                return;
            }
            break;
        default:
            break;
        }

    }

    public final int randomInt(int bound) {
        // The remainder of nextInt is between -(bound - 1) and bound - 1, so abs yields 0 to bound
        // - 1; bound must be positive. For bound 5 a draw of -7 gives -2 and then 2.
        return Math.abs(this.random.nextInt() % bound);
    }

    /**
     * Held-key flags are left untouched here. Both reset methods clear lastKeyCode.
     */
    public final void resetInputFlags() {
        this.leftPressed = false;
        this.upPressed = false;
        this.downPressed = false;
        this.rightPressed = false;
        this.firePressed = false;
        this.keyFire = false;
        this.hashPressed = false;
        this.backPressed = false;
        this.anyKeyPressed = false;
        this.lastKeyCode = 0;
    }

    public final void resetHeldFlags() {
        // Clears only the direction held flags; showNotify and hideNotify call it because release
        // events can be lost while the canvas is hidden.
        this.leftHeld = false;
        this.upHeld = false;
        this.downHeld = false;
        this.rightHeld = false;
        this.lastKeyCode = 0;
    }

    public final boolean showHelpOnce(int page) {
        // Each page shows once, because helpShown[page] stays 1, and only while messageData[3] is
        // nonzero. The dimmed render goes into offscreen, which states 101 and 102 then draw as
        // their backdrop.
        if (this.helpShown[page] == 0 && this.messageData[3] != 0) {
            this.helpShown[page] = 1;
            this.hoverUnit = null;
            this.render(this.graphics);
            this.applyChannelFilter(this.graphics, 6, 6, 6, 60);
            // Clearing scenePrepared makes the next scene draw run prepareState again, which
            // reloads that state's images once the help panel closes.
            this.scenePrepared = false;
            this.helpPanel.page = page;
            this.helpPanel.refresh();
            return true;
        } else {
            return false;
        }
    }

    public final void drawSplash(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, 176, 208);
        g.drawImage(this.splashImage, 88, 104, 3);
    }

    public final void updateCursorSpot() {
        // hoverUnit is the battle unit covering the cursor cell, or null.
        this.hoverUnit = this.findActorAt(this.cursorCol, this.cursorRow);
        this.cursorSprite = 159;
        // The default is a valid move cursor (159). Each case below may raise invalidTarget.
        this.invalidTarget = false;
        int kind = this.actionMenu.selected.kind;
        switch(kind) {
        // Kind 0 is move or attack: an empty cell is checked like a move with cursor 159, an
        // occupied one with cannotAttack and cursor 160.
        case 0:
            if (this.selectedUnit.path.length / 2 > this.selectedUnit.stat(2)) {
                this.invalidTarget = true;
            }

            if (this.hoverUnit == null) {
                this.cursorSprite = 159;
                this.invalidTarget = this.cannotReach(this.selectedUnit, this.hoverUnit, this.cursorCol, this.cursorRow);
                break;
            }
            this.cursorSprite = 160;
            this.invalidTarget = this.cannotAttack(this.selectedUnit, this.hoverUnit, this.cursorCol, this.cursorRow);
            break;
        case 1:
            this.cursorSprite = 159;
            this.invalidTarget = this.cannotReach(this.selectedUnit, this.hoverUnit, this.cursorCol, this.cursorRow);
            break;
        // Kind 4 needs an enemy within stat 18 Manhattan range of the actor; any other spot is
        // invalid.
        case 4:
            this.cursorSprite = 163;
            if (this.hoverUnit != null && this.hoverUnit.team != this.selectedUnit.team && !this.isOutOfRange(this.selectedUnit, this.hoverUnit, this.cursorCol, this.cursorRow)) {
                break;
            }

            this.invalidTarget = true;
            break;
        case 7:
        case 10:
            if (this.hoverUnit != null && this.hoverUnit.team != this.selectedUnit.team && !this.isOutOfRange(this.selectedUnit, this.hoverUnit, this.cursorCol, this.cursorRow)) {
                break;
            }

            this.invalidTarget = true;
            break;
        // Kind 8 accepts any unit in range that is on the actor's team or of type 13 or 10.
        case 8:
            this.invalidTarget = true;
            if (this.hoverUnit != null && !this.isOutOfRange(this.selectedUnit, this.hoverUnit, this.cursorCol, this.cursorRow) && (this.hoverUnit.team == this.selectedUnit.team || this.hoverUnit.type == 13 || this.hoverUnit.type == 10)) {
                this.invalidTarget = false;
            }
            break;
        // Kinds 11 and 18 need a living enemy in range, while kinds 13, 19, 20 and 21 below need a
        // living ally in range.
        case 11:
        case 18:
            if (this.hoverUnit != null && !this.hoverUnit.dead && this.hoverUnit.team != this.selectedUnit.team && !this.isOutOfRange(this.selectedUnit, this.hoverUnit, this.cursorCol, this.cursorRow)) {
                break;
            }

            this.invalidTarget = true;
            break;
        case 13:
        case 19:
        case 20:
        case 21:
            if (this.hoverUnit == null || this.hoverUnit.dead || this.hoverUnit.team != this.selectedUnit.team || this.isOutOfRange(this.selectedUnit, this.hoverUnit, this.cursorCol, this.cursorRow)) {
                this.invalidTarget = true;
            }
            break;
        default:
            // In this case blockedTiles is indexed by absolute cursor position; a value of 1 without a
            // unit is not a valid spot.
            if (this.hoverUnit == null && this.blockedTiles[this.cursorRow][this.cursorCol] == 1 || this.isOutOfRange(this.selectedUnit, this.hoverUnit, this.cursorCol, this.cursorRow) || this.isFreeButBlocked(this.selectedUnit, this.hoverUnit, this.cursorCol, this.cursorRow)) {
                this.invalidTarget = true;
            }
            break;
        }

        // Kinds 7 and up always use cursor 162, after the case above has chosen validity.
        if (kind >= 7) {
            this.cursorSprite = 162;
        }

        // A unit that is not playable can never be targeted, whatever the kind allowed.
        if (this.hoverUnit != null && !this.hoverUnit.playable) {
            this.invalidTarget = true;
        }

    }

    public final boolean isFreeButBlocked(Actor actor, Actor target, int col, int row) {
        // true (= invalid) when no unit stands there and the cell is reachable only through blocked cells
        return target == null && this.tileValues[row - this.viewOffsetY][col - this.viewOffsetX] >= 1000;
    }

    public final boolean isOutOfRange(Actor actor, Actor target, int col, int row) {
        // Manhattan distance from the actor's tile to (col, row) against stat 18; target is not
        // used. Actor at (2, 3), cell (5, 4) and stat 18 of 4 gives distance 4, which is in range.
        return Math.abs(col - actor.tileX) + Math.abs(row - actor.tileY) > actor.stat(18);
    }

    public final boolean cannotReach(Actor actor, Actor target, int col, int row) {
        // Target and cell are not used. Only pathCost of 1000 or more, or half the length of path
        // above stat 2, decides the result.
        return actor.pathCost >= 1000 || actor.path.length / 2 > actor.stat(2);
    }

    public final boolean cannotAttack(Actor actor, Actor target, int col, int row) {
        // This is looser than cannotReach: it passes for no target or a same-team target, for
        // pathCost of 2000 or more, and it uses >= instead of >.
        return target == null || actor.team == target.team || actor.pathCost >= 2000 || actor.path.length / 2 >= actor.stat(2);
    }

    public final void drawUnitPanel(Graphics g) {
        // In battle the bottom line shows the open action menu, else a pending notice, else the
        // hovered unit's portrait, bars and status icons; outside battle only the notice is drawn.
        if (this.state == 104) {
            if (this.actionMenu != null && this.actionMenu.active && this.actionQueue.size() <= 0) {
                this.actionMenu.draw(g);
                return;
            }
            if (this.noticeTimer > 0) {
                g.setClip(0, 0, 176, 208);
                --this.noticeTimer;
                this.textRenderer.drawText(this.texts.notices[this.noticeId], 88, 182, 17);
                return;
            }
            if (this.hoverUnit != null) {
                g.drawImage(this.images[GameTables.unitImageIds[this.hoverUnit.type][9]], 8, 180, 0);
                TextRenderer.setDefaultFont(g);
                g.setColor(47, 222, 0);
                this.barHp = this.hoverUnit.stat(0);
                this.barMaxHp = this.hoverUnit.stat(14);
                this.barMp = this.hoverUnit.stat(1);
                this.barMaxMp = this.hoverUnit.stat(15);
                if (this.hoverUnit.hasMp()) {
                    // Bars are 40 px wide. Example: 45 of 60 HP gives 30 px. Units with MP show HP
                    // and an MP bar at y 182/191; others show one bar at y 187.
                    g.fillRect(121, 182, this.barHp * 40 / this.barMaxHp, 6);
                    g.setColor(23, 109, 0);
                    g.drawRect(121, 181, 40, 7);
                    g.setColor(0, 53, 252);
                    g.fillRect(121, 191, this.barMp * 40 / this.barMaxMp, 6);
                    g.setColor(0, 29, 137);
                    g.drawRect(121, 190, 40, 7);
                } else {
                    g.fillRect(121, 187, this.barHp * 40 / this.barMaxHp, 6);
                    g.setColor(23, 109, 0);
                    g.drawRect(121, 186, 40, 7);
                }

                // Each status entry whose fifth value is a SKILL_DATA row gets an icon clipped
                // from its sheet, stacked upward 21 px apart from y 135; negative values have no
                // icon.
                int iconRow = 0;
                Enumeration statusEnum = this.hoverUnit.effects.entries.elements();

                while(statusEnum.hasMoreElements()) {
                    int icon;
                    if ((icon = ((int[])statusEnum.nextElement())[4]) >= 0) {
                        g.setClip(146, 135 - iconRow * 21, 21, 24);
                        g.drawImage(this.images[GameTables.SKILL_DATA[icon][0]], 146 - GameTables.SKILL_DATA[icon][1] * 21, 135 - iconRow * 21, 0);
                        ++iconRow;
                    }
                }
            }
        } else if (this.noticeTimer > 0) {
            g.setClip(0, 0, 176, 208);
            --this.noticeTimer;
            this.textRenderer.drawText(this.texts.notices[this.noticeId], 88, 182, 17);
        }
    }

    public final void drawBorder(Graphics g) {
        g.setClip(0, 0, 176, 208);
        // Frame pieces 12, 10 and 11 are drawn at the top; anchor 24 places image 11's right edge
        // at x 176.
        g.drawImage(this.images[12], 9, 0, 20);
        g.drawImage(this.images[10], 0, 0, 20);
        g.drawImage(this.images[11], 176, 0, 24);
        // The bottom strip, image 9 anchored BOTTOM | LEFT (36) at y 208, is clipped to its lowest
        // 10 px unless the battle info line needs it in full on the canvas.
        if (!this.battleActive || g == this.graphics || this.battleActive && this.hoverUnit == null && (this.actionMenu == null || !this.actionMenu.active)) {
            g.setClip(0, 199, 176, 10);
        }

        g.drawImage(this.images[9], 0, 208, 36);
    }

    public final void drawSideButtons(Graphics g) {
        if (this.state != 104) {
            if (this.state != 9) {
                // Buttons are slices of sheet 8 seen through a 12x10 clip; shifting the draw x
                // picks the slice, for example x 129 against clip x 153 shows the sheet from
                // column 24.
                g.setClip(153, 187, 12, 10);
                g.drawImage(this.images[8], 129, 187, 0);
                return;
            }
        } else if (this.bossAlive || this.firstRun) {
            int buttonY = 187;
            // The buttons move up to y 160 while the info line or the action menu is shown, so
            // they stay above it.
            if (this.hoverUnit != null || this.actionMenu != null && this.actionMenu.active) {
                buttonY = 160;
            }

            g.setClip(153, buttonY, 12, 10);
            // The right button uses the 129 slice while the AI acts, the root menu is open or
            // orders are queued, and the 141 slice otherwise; the left button appears only for
            // player-controlled units.
            if (this.selectedUnit != null && this.aiControlled[this.selectedUnit.team] != 0 || this.actionMenu != null && this.actionMenu.active && this.actionMenu.parent == this.actionMenu || this.actionQueue.size() > 0) {
                g.drawImage(this.images[8], 129, buttonY, 0);
            } else {
                g.drawImage(this.images[8], 141, buttonY, 0);
            }

            if (this.selectedUnit != null && this.aiControlled[this.selectedUnit.team] == 0) {
                g.setClip(11, buttonY, 12, 10);
                g.drawImage(this.images[8], -25, buttonY, 0);
            }
        }

    }

    public final void updateField() {
        if (this.backPressed) {
            this.openSystemMenu();
            return;
        }
        if (this.hashPressed) {
            this.scenePrepared = false;
            this.secretPanel.refresh();
            return;
        }
        // The event starts here rather than at once, so it begins only after any panel opened by
        // the chest or the battle has closed.
        if (this.pendingEvent != -1) {
            this.startEvent(this.pendingEvent);
            this.pendingEvent = -1;
        }

        Actor previous = null;

        // Each hero is linked to the hero before it in heroes, and the first to null.
        for(int index = 0; index < this.heroes.size(); ++index) {
            Actor hero = (Actor)this.heroes.elementAt(index);
            hero.linkTo(previous);
            previous = hero;
        }

        for(int index = 0; index < this.npcs.size(); ++index) {
            Actor npc = (Actor)this.npcs.elementAt(index);
            npc.tick();
        }

        for(int index = 0; index < this.activeUnits.size(); ++index) {
            Actor unit = (Actor)this.activeUnits.elementAt(index);
            unit.prepare();
        }

        // While battlePending is set, the map setup replaces trigger handling for this frame.
        if (this.battlePending) {
            this.setupBattleMap();
            return;
        }
        this.checkTriggers();
    }

  public final void startBattle() {
    // The intro is drawn in state 101: battle images are loaded, a dimmed snapshot with the
    // encounter texts goes into offscreen, and one frame is flushed at once before the image flags
    // below are built.
    this.state = 101;
    this.imageLoader.addRange(GameTables.unitImageIds[this.encounterType][10], GameTables.unitImageIds[this.encounterType][10]);
    this.imageLoader.addRange(220, 223);
    this.imageLoader.addRange(4, 12);
    this.imageLoader.setProgress(20);
    this.imageLoader.refresh();
    this.imageLoader.setProgress(100);
    this.render(this.graphics);
    applyChannelFilter(this.graphics, 6, 6, 6, 60);
    this.graphics.setClip(9, 9, 158, 190);
    TextRenderer.setDefaultFont(this.graphics);
    this.textRenderer.drawText("开始战斗！", 88, 29, 17);
    // Encounter texts come in pairs per unit type: type 3 uses texts 6 and 7.
    this.textRenderer.drawText(this.texts.encounterTexts[this.encounterType * 2], 88, 99, 17);
    this.textRenderer.drawText(this.texts.encounterTexts[this.encounterType * 2 + 1], 88, 129, 17);
    this.renderFrame();
    this.flushGraphics();
    this.state = 5;
    this.scenePrepared = false;
    this.battleActive = true;

    // battleImageFlags works here as one flag per image index, matching the 239 slots of images. It is
    // cleared first so that only ids this battle uses stay set.
    for(int idx = 0; idx < this.battleImageFlags.length; ++idx) {
      this.battleImageFlags[idx] = 0;
    }

    for(int idx = 4; idx <= 12; ++idx) {
      this.battleImageFlags[idx] = 1;
    }

    for(int idx = 220; idx <= 223; ++idx) {
      this.battleImageFlags[idx] = 1;
    }

    for(int idx = 159; idx <= 180; ++idx) {
      this.battleImageFlags[idx] = 1;
    }

    Enumeration enumeration = this.battleUnits.elements();

    Actor unit;
    while(enumeration.hasMoreElements()) {
      unit = (Actor)enumeration.nextElement();
      // Slots 0 to 9 of each battle unit's unitImageIds row are marked; dead units on the field
      // below also need slot 8.
      this.battleImageFlags[GameTables.unitImageIds[unit.type][0]] = 1;
      this.battleImageFlags[GameTables.unitImageIds[unit.type][1]] = 1;
      this.battleImageFlags[GameTables.unitImageIds[unit.type][2]] = 1;
      this.battleImageFlags[GameTables.unitImageIds[unit.type][3]] = 1;
      this.battleImageFlags[GameTables.unitImageIds[unit.type][4]] = 1;
      this.battleImageFlags[GameTables.unitImageIds[unit.type][5]] = 1;
      this.battleImageFlags[GameTables.unitImageIds[unit.type][6]] = 1;
      this.battleImageFlags[GameTables.unitImageIds[unit.type][7]] = 1;
      this.battleImageFlags[GameTables.unitImageIds[unit.type][8]] = 1;
      this.battleImageFlags[GameTables.unitImageIds[unit.type][9]] = 1;
    }

    enumeration = this.activeUnits.elements();

    while(enumeration.hasMoreElements()) {
      unit = (Actor)enumeration.nextElement();
      if (unit.dead) {
        this.battleImageFlags[GameTables.unitImageIds[unit.type][8]] = 1;
      }
    }

    if (this.currentLevel >= 0) {
      // Map tiles within 7 cells of the battle area are scanned; negative map bytes are folded
      // with -tile - 1 before use as image ids.
      int minX = Math.max(0, this.battleLeft - 7);
      int minY = Math.max(0, this.battleTop - 7);
      int maxX = Math.min(this.mapWidth, this.battleRight + 7);
      int maxY = Math.min(this.mapHeight, this.battleBottom + 7);

      for(int y = minY; y < maxY; ++y) {
        for(int x = minX; x < maxX; ++x) {
          byte tile;
          if ((tile = this.mapData[y][x]) < 0) {
            tile = (byte)(-tile - 1);
          }

          this.battleImageFlags[tile] = 1;
        }
      }

      // Tiles 43 and 44 also draw images 55 and 54 in drawGround and drawCanopy, so those are
      // flagged with them.
      if (this.battleImageFlags[43] != 0) {
        this.battleImageFlags[54] = 1;
        this.battleImageFlags[55] = 1;
      }

      if (this.battleImageFlags[44] != 0) {
        this.battleImageFlags[54] = 1;
        this.battleImageFlags[55] = 1;
      }

      if (this.battleImageFlags[37] != 0) {
        this.battleImageFlags[37] = 1;
      }
    } else {
      // Negative levels skip the map scan and flag the fixed range 57 to 72 instead.
      for(int idx = 57; idx <= 72; ++idx) {
        this.battleImageFlags[idx] = 1;
      }
    }

    this.battleImageFlags[238] = 1;
    this.battleImageFlags[56] = 1;
    // prepareState runs under state 104 so it loads the battle images and sets scenePrepared;
    // state then returns to 101 and the intro holds until a key is pressed.
    this.state = 104;
    this.prepareState();
    this.state = 101;
  }

  public final void removeFinishedEffects() {
    // The index steps back after a removal so the element that moved into its place is still
    // checked.
    for(int idx = 0; idx < this.effects.size(); ++idx) {
      if (((AppRegistry)this.effects.elementAt(idx)).finished) {
        this.effects.removeElementAt(idx);
        --idx;
      }
    }

  }

  public final void winBattle() {
    // A dimmed snapshot goes into offscreen as the rewards backdrop before the battle state is
    // torn down.
    this.render(this.graphics);
    applyChannelFilter(this.graphics, 6, 6, 6, 70);
    this.removeFinishedEffects();
    // Clears the chest cells that setupBattleMap blocked with 1.
    this.fillMarkedCells(0);
    this.state = 5;
    this.scenePrepared = false;
    int idx = 0;
    int levelIdx;
    // Defeat events for negative levels sit after the 13 rows of numbered levels.
    if (this.currentLevel < 0) {
      // Negative levels use rows after the first 13, so -1 reads row 13 and -12 reads row 24.
      levelIdx = -this.currentLevel - 1 + 13;
    } else {
      levelIdx = this.currentLevel;
    }

    // The nested loops run once: the first pair whose npc is gone and whose event is still 1 sets
    // pendingEvent and ends the scan, and the battle-unit pass below may replace it.
    while(true) {
      int cell;
      while(true) {
        while(idx < this.defeatEvents[levelIdx].length) {
          byte defeated = 1;
          int id = this.defeatEvents[levelIdx][idx];
          Enumeration enumeration = this.npcs.elements();

          Actor unit;
          while(enumeration.hasMoreElements()) {
            if ((unit = (Actor)enumeration.nextElement()).id == id && !unit.dead) {
              defeated = 0;
              break;
            }
          }

          // defeated stays 1 only if no living npc has this id; event 10000 means no event, and
          // only events whose state is 1 are taken.
          if (defeated == 0 || (cell = this.defeatEvents[levelIdx][idx + 1]) == 10000 || this.eventStates[cell] != 1) {
            idx += 2;
            continue;
          }

          this.pendingEvent = cell;
          break;
        }

        // Dead units from the battle with a usable triggerId override pendingEvent, and the last one in
        // the list wins.
        for(idx = 0; idx < this.battleUnits.size(); ++idx) {
          Actor unit;
          int cellId = (unit = (Actor)this.battleUnits.elementAt(idx)).triggerId;
          if (unit.dead && unit.inBattle && cellId != 10000 && cellId != 10000 && this.eventStates[cellId] == 1) {
            this.pendingEvent = cellId;
          }
        }

        for(idx = 0; idx < this.heroes.size(); ++idx) {
          ((Actor)this.heroes.elementAt(idx)).inBattle = false;
        }

        this.finishBattle();
        return;
      }
    }
  }

  public final void finishBattle() {
    this.clipX = 0;
    this.clipY = 0;
    this.clipRight = this.mapWidth;
    this.clipBottom = this.mapHeight;
    this.candidates = null;
    this.battleActive = false;
    this.battlePending = false;
    this.hoverUnit = null;
    this.selectedUnit = null;
    // Notice 7 is shown as the battle ends.
    this.showNotice((byte)7);
    this.state = 5;
    this.tileValues = null;
    this.tileMarks = null;
    this.removeFinishedEffects();
    this.actionQueue.removeAllElements();
    int xpGain = 0;
    int moneyGain = 0;
    int[] dropCounts = new int[GameTables.itemLevels.length];
    int lastNonZero = 0;

    int cost;
    // lastNonZero ends as the highest nonzero itemTiers index minus one. It caps which itemLevels
    // can drop. If slots from 1 up are all zero it stays at -1, so only negative rates drop.
    for(cost = 1; cost < this.itemTiers.length; ++cost) {
      if (this.itemTiers[cost] != 0) {
        lastNonZero = cost;
      }
    }

    --lastNonZero;
    // Percent that scales xp, money and drop chance: 100 grown 10% per level index with integer
    // rounding, so index 2 gives 121.
    cost = this.getRewardPercent(this.currentLevel >= 0 ? this.currentLevel : -this.currentLevel - 1);
    int lootBonus = 0;
    Enumeration enumeration = this.heroes.elements();

    Actor unit;
    while(enumeration.hasMoreElements()) {
      (unit = (Actor)enumeration.nextElement()).effects.entries.removeAllElements();
      unit.clearTurnState();
      // Sum of stat 13 over all heroes, added to 100 as a percent bonus on drop chances.
      lootBonus += unit.stats.values[13];
    }

    for(int idx = 0; idx < this.battleUnits.size(); ++idx) {
      if (!(unit = (Actor)this.battleUnits.elementAt(idx)).dead) {
        unit.stopAction();
        unit.resetFrame();
        // Surviving units are restored; their rewards do not count since only dead units give any.
        unit.restoreHealth();
        unit.updateBounds();
      } else {
        // Dead units that never joined the battle are revived, except type 1 on level -12.
        if (!unit.inBattle && (this.currentLevel != -12 || unit.type != 1)) {
          unit.dead = false;
          unit.hidden = false;
        }

        unit.stopAction();
        // Only dead non-hero units that took part give rewards: xp from rewards[0] and money drawn
        // uniformly between rewards[1] and rewards[2], both scaled by the percent.
        if (!this.heroes.contains(unit) && unit.inBattle) {
          int[] rewards = this.getRewards(unit.type);
          xpGain += rewards[0] * cost / 100;
          int minMoney = rewards[1];
          // Example: money 10 to 20 at 121%: randomInt(11) gives 0 to 10, say 5, so 15 * 121 / 100
          // = 18.
          moneyGain += (minMoney + this.randomInt(rewards[2] - minMoney + 1)) * cost / 100;

          for(int slot = 3; slot < rewards.length; ++slot) {
            int dropIdx = slot - 3;
            // Columns from 3 are drop rates out of 10000: a negative rate always drops, otherwise
            // the item's level must not exceed lastNonZero and the roll must be under rate *
            // percent * (100 + bonus) / 10000. Rate 500 at 121% with no bonus gives 605, about 6%.
            if (rewards[slot] < 0 || GameTables.itemLevels[dropIdx] <= lastNonZero && this.randomInt(10000) < rewards[slot] * cost * (100 + lootBonus) / 10000) {
              this.addItem(dropIdx);
              ++dropCounts[dropIdx];
            }
          }
        }
      }
    }

    // Rows are read from the resource again at the next battle.
    this.clearRewardCache();
    boolean[] changed = new boolean[this.heroes.size()];

    int heroIdx = 0;
    Enumeration enumeration1 = this.heroes.elements();

    while(enumeration1.hasMoreElements()) {
      (unit = (Actor)enumeration1.nextElement()).effects.entries.removeAllElements();
      int prevLevel = unit.level;
      // Each hero gets the full xpGain; the rewards panel is given xpGain times the hero count as
      // the total shown.
      unit.addExperience(xpGain);
      if (unit.level != prevLevel) {
        changed[heroIdx] = true;
      } else {
        changed[heroIdx] = false;
      }

      ++heroIdx;
      if (this.currentLevel != -12 || unit.type != 1) {
        unit.recalculate();
      }

      // Heroes are gathered back at the player's tile, each in the nearest free spot.
      this.placeSpriteAt(unit, this.player.tileX, this.player.tileY);
      unit.updatePosition();
    }

    this.money += moneyGain;
    this.scenePrepared = false;
    this.rewardsPanel.setRewards(moneyGain, xpGain * this.heroes.size(), dropCounts, changed);
    // The rewards panel takes over through panelStack; the field resumes when it closes.
    this.rewardsPanel.refresh();
  }

  public final void returnToTitle() {
    // state -1 matches no case in runStateMachine or drawState, so nothing runs beneath the title
    // panel.
    this.menuCursor = 0;
    this.clear();
    this.titleMenu.refresh();
    this.state = -1;
  }

  public final void setupBattleMap() {
    this.noticeTimer = 0;
    this.battleRound = 0;
    this.skillIconOffset = 24;
    this.selectedUnit = null;
    this.actionMenu = null;
    this.hoverUnit = null;
    this.actionMenus.removeAllElements();
    this.battleUnits.removeAllElements();
    this.fillMarkedCells(1);
    // The area starts as the visible screen: the camera's pixel position divided by 16.
    this.battleLeft = this.cameraX / 16;
    this.battleTop = this.cameraY / 16;
    // The starting area is one screen from the camera: 10 columns right of battleLeft and 12 rows
    // below battleTop.
    this.battleRight = this.battleLeft + 9 + 1;
    this.battleBottom = this.battleTop + 11 + 1;

    int changed;
    Actor unit;
    for(changed = 0; changed < this.heroes.size(); ++changed) {
      unit = (Actor)this.heroes.elementAt(changed);
      // Then it widens to each hero plus 2 tiles, measured from pixelX / 16 less half the hero's
      // width.
      this.battleLeft = Math.min(unit.pixelX / 16 - unit.tileWidth / 2 - 2, this.battleLeft);
      this.battleTop = Math.min(unit.pixelY / 16 - unit.tileHeight / 2 - 2, this.battleTop);
      this.battleRight = Math.max(unit.pixelX / 16 + unit.tileWidth / 2 + 2, this.battleRight);
      this.battleBottom = Math.max(unit.pixelY / 16 + unit.tileHeight / 2 + 2, this.battleBottom);
    }

    // Grow the battle area until no further idle unit falls inside it.
    for(changed = 1; changed != 0; ) {
      changed = 0;

      for(int index = 0; index < this.npcs.size(); ++index) {
        // Only alerted, living npcs whose group state is 0 widen the area; units of a group with a
        // nonzero state take no part.
        if ((unit = (Actor)this.npcs.elementAt(index)).alerted && !unit.dead && this.groupStates[unit.group] == 0) {
          this.battleLeft = Math.min(unit.tileX - 2, this.battleLeft);
          this.battleTop = Math.min(unit.tileY - 2, this.battleTop);
          this.battleRight = Math.max(unit.tileX + unit.tileWidth + 2, this.battleRight);
          this.battleBottom = Math.max(unit.tileY + unit.tileHeight + 2, this.battleBottom);
        }
      }

      for(int unitIdx = 0; unitIdx < this.activeUnits.size(); ++unitIdx) {
        if (!(unit = (Actor)this.activeUnits.elementAt(unitIdx)).dead && !unit.alerted && unit.tileX + unit.tileWidth >= this.battleLeft && unit.tileX <= this.battleRight && unit.tileY + unit.tileHeight >= this.battleTop && unit.tileY <= this.battleBottom && this.groupStates[unit.group] == 0) {
          unit.alerted = true;
          changed = 1;
        }
      }
    }

    // After clamping to stay one tile inside the map, the area keeps at least 12 columns and 14
    // rows. For example, battleLeft 1 forces battleRight to at least 12.
    if (this.battleLeft < 1) {
      this.battleLeft = 1;
      this.battleRight = Math.max(this.battleLeft + 11, this.battleRight);
    }

    if (this.battleTop < 1) {
      this.battleTop = 1;
      this.battleBottom = Math.max(this.battleTop + 13, this.battleBottom);
    }

    if (this.battleRight >= this.mapWidth) {
      this.battleRight = this.mapWidth - 1;
      this.battleLeft = Math.min(this.battleRight - 11, this.battleLeft);
    }

    if (this.battleBottom >= this.mapHeight) {
      this.battleBottom = this.mapHeight - 1;
      this.battleTop = Math.min(this.battleBottom - 13, this.battleTop);
    }

    // Inclusive bounds add one: left 3 and right 14 give 12 columns.
    this.battleWidth = this.battleRight - this.battleLeft + 1;
    this.battleHeight = this.battleBottom - this.battleTop + 1;
    this.clipX = this.battleLeft;
    this.clipY = this.battleTop;
    this.clipRight = this.battleRight + 1;
    this.clipBottom = this.battleBottom + 1;
    this.cursorCol = this.player.pixelX / 16;
    this.cursorRow = this.player.pixelY / 16;
    // The path grid covers exactly the battle area, so path search never leaves it.
    this.initGrid(this.battleLeft, this.battleTop, this.battleWidth, this.battleHeight);

    // Heroes go into battleUnits first, so findActorAt and the cycle order prefer them.
    int index;
    for(index = 0; index < this.heroes.size(); ++index) {
      (unit = (Actor)this.heroes.elementAt(index)).inBattle = true;
      this.battleUnits.addElement(unit);
    }

    for(index = 0; index < this.npcs.size(); ++index) {
      if ((unit = (Actor)this.npcs.elementAt(index)).alerted && !unit.dead) {
        this.battleUnits.addElement(unit);
      }
    }

    // startBattle flags image ids 159 to 180. buildOverlayBuffers reads and then releases 170, 174 and
    // 177 from that range, so startBattle has to run first.
    this.startBattle();
    this.buildOverlayBuffers();

    for(index = 0; index < this.battleUnits.size(); ++index) {
      (unit = (Actor)this.battleUnits.elementAt(index)).stopAction();
      unit.resetFrame();
    }

    for(index = 0; index < this.battleUnits.size(); ++index) {
      (unit = (Actor)this.battleUnits.elementAt(index)).moved = false;
      this.placeSprite(unit);
      unit.recalculate();
      unit.enterBattle();
      unit.updateBounds();
      // Every unit starts the battle at full HP and MP, stats 14 and 15.
      unit.stats.values[0] = unit.stats.values[14];
      unit.stats.values[1] = unit.stats.values[15];
      // Effects 21 and 22 are sized from stats 21 and 22 scaled by 4 * stat 2 / stat 16; stat 16
      // must be nonzero. Order type 2 applies the same pair.
      unit.effects.apply(21, unit.stats.values[21] * 4 * unit.stats.values[2] / unit.stats.values[16], 1, 17);
      unit.effects.apply(22, unit.stats.values[22] * 4 * unit.stats.values[2] / unit.stats.values[16], 1, -1);
    }

    // Clears the queue, sizes candidates to the final battleUnits and gives side 0 the first turn.
    this.resetTurn();
  }

  // Turns the background colour transparent and applies the given alpha to all other pixels.
  public final int[] recolorImage(Image image, long alpha) {
    int width = image.getWidth();
    int height = image.getHeight();
    Image scratch;
    Graphics scratchGraphics = (scratch = Image.createImage(width, height)).getGraphics();
    // The scratch image is first filled with colour 255, so transparent parts of the source read
    // back as one known colour; the bottom-right pixel is then taken as the background.
    scratchGraphics.setColor(255);
    scratchGraphics.fillRect(0, 0, width, height);
    scratchGraphics.drawImage(image, 0, 0, 0);
    int[] pixels = new int[width * height];
    scratch.getRGB(pixels, 0, width, 0, 0, width, height);
    int bgColor = pixels[pixels.length - 1];

    for(int idx = 0; idx < pixels.length; ++idx) {
      long pixel;
      if ((pixel = pixels[idx]) == bgColor) {
        pixels[idx] = 0;
      } else {
        // Forces every kept pixel opaque, then replaces its alpha with the given one. 127 gives
        // alpha 0x7F, so alpha must fit in 0 to 255.
        pixels[idx] = (int)((pixel | 4278190080L) & (alpha << 24 | 16777215L));
      }
    }

    return pixels;
  }

  // Precomputes the translucent overlay pixel buffers.
  public final void buildOverlayBuffers() {
    // Radial fade: inside the radius, alpha falls from 255 at the middle to 0 at the edge, (255 -
    // 255 * dist / center) << 24; with center 10 a cell at distance 5 gets alpha 128.
    int ringColor = (235 << 16) + 29440 + 35;
    int rows;
    int cols = rows = GameTables.effectSizes[0];
    int[] ring = new int[cols * rows];
    int center = cols / 2;

    int col;
    int pad;
    int dist;
    int idx;
    for(int row = 0; row < rows; ++row) {
      for(col = 0; col < cols; ++col) {
        pad = 0;
        // isqrt gives the rounded distance of the cell from the middle.
        if ((dist = isqrt((col - center) * (col - center) + (row - center) * (row - center))) < center) {
          idx = ringColor + (255 - 255 * dist / center << 24);
        } else {
          idx = 0;
        }

        ring[row * cols + col] = idx;
      }
    }

    this.overlayBuffers[0] = ring;
    // Same fade for effect size 4 with a different colour.
    int color2 = (214 << 16) + (234 << 8) + 250;
    int rows2 = rows = GameTables.effectSizes[4];
    int[] ring2 = new int[rows2 * rows];
    int center2 = rows2 / 2;

    int row;
    for(col = 0; col < rows; ++col) {
      for(row = 0; row < rows2; ++row) {
        if ((dist = isqrt((row - center2) * (row - center2) + (col - center2) * (col - center2))) < center2) {
          dist = color2 + (255 - 255 * dist / center2 << 24);
        } else {
          dist = 0;
        }

        ring2[col * rows2 + row] = dist;
      }
    }

    this.overlayBuffers[4] = ring2;
    int color3 = (235 << 16) + 29440 + 2;
    rows2 = rows = GameTables.effectSizes[1];
    center = rows / 2;

    int alpha;
    int layer;
    // Three discs of constant alpha 153, 150 and 147 for overlay slots 1 to 3.
    for(pad = 0; pad < 3; ++pad) {
      int[] layerPixels = new int[rows * rows2];
      alpha = 153 - pad * 3;

      for(row = 0; row < rows; ++row) {
        for(layer = 0; layer < rows2; ++layer) {
          if ((dist = isqrt((layer - center) * (layer - center) + (row - center) * (row - center))) < center) {
            idx = color3 + (alpha << 24);
          } else {
            idx = 0;
          }

          layerPixels[row * rows2 + layer] = idx;
        }
      }

      this.overlayBuffers[1 + pad] = layerPixels;
    }

    int color4 = 0 + 65280 + 0;
    rows2 = rows = GameTables.effectSizes[5];

    // Three cross shapes: a pixel with column 4 to 11 or row 4 to 11 gets alpha 153 - 3 * layer,
    // so effect size 5 must be at least 12 for the whole cross to show.
    for(layer = 0; layer < 3; ++layer) {
      int[] bars = new int[rows * rows2];
      alpha = 153 - layer * 3;

      for(int y = 0; y < rows; ++y) {
        for(pad = 0; pad < rows2; ++pad) {
          if (pad > 3 && pad < 12 || y > 3 && y < 12) {
            dist = color4 + (alpha << 24);
          } else {
            dist = 0;
          }

          bars[y * rows2 + pad] = dist;
        }
      }

      this.overlayBuffers[5 + layer] = bars;
    }

    // Images 174, 170 and 177 become pixel buffers at half or about two-thirds alpha and are then
    // dropped from images.
    this.overlayBuffers[9] = this.recolorImage(this.images[174], 127L);
    this.images[174] = null;
    this.overlayBuffers[8] = this.recolorImage(this.images[170], 127L);
    this.images[170] = null;
    this.overlayBuffers[10] = this.recolorImage(this.images[177], 175L);
    this.images[177] = null;
  }

  public final void showNotice(byte notice) {
    // 20 frames, counted down by drawUnitPanel.
    this.noticeTimer = 20;
    this.noticeId = notice;
  }

  public final void updateCursor() {
    // While picking a move, the route to the new cell is planned first, since the checks below
    // read the planned path and its cost.
    if (this.planningMove) {
      this.selectedUnit.planRoute(this.cursorCol, this.cursorRow);
    }

    this.updateCursorSpot();
  }

  public final Actor findActorAt(int x, int y) {
    // The first unhidden battle unit whose footprint covers the cell wins, so the order of
    // battleUnits settles overlaps with heroes first.
    for(int idx = 0; idx < this.battleUnits.size(); ++idx) {
      Actor unit = (Actor)this.battleUnits.elementAt(idx);
      if (x >= unit.tileX && x < unit.tileX + unit.tileWidth && y >= unit.tileY && y < unit.tileY + unit.tileHeight && !unit.hidden) {
        return unit;
      }
    }

    return null;
  }

  public final void addEffect(AppRegistry effect) {
    // Immediate effects are never queued.
    if (!effect.immediate) {
      this.effects.addElement(effect);
    }
  }

  public final boolean showActionHelp(int kind) {
    // Kinds 0 to 2 first try help pages 3 to 5. A true result means the key was consumed.
    switch(kind) {
    case 0:
      return this.showHelpOnce(3);
    case 1:
      return this.showHelpOnce(4);
    case 2:
      return this.showHelpOnce(5);
    default:
      return false;
    }
  }

  public final void handleMenuInput() {
    if (this.backPressed) {
      // The root menu is its own parent, so back at the root opens the system menu instead.
      if (this.actionMenu.parent != this.actionMenu) {
        this.actionMenu.active = false;
        this.actionMenu = this.actionMenu.parent;
        this.actionMenu.active = true;
      } else {
        this.openSystemMenu();
      }

    } else {
      // Right moves to the previous item and left to the next; fire is handled only in a frame
      // without a left press.
      if (this.rightPressed) {
        this.actionMenu.selectPrevious();
      }

      if (this.leftPressed) {
        this.actionMenu.selectNext();
      } else {
        if (this.firePressed && this.actionMenu.selected.enabled) {
          if (this.showActionHelp(this.actionMenu.selected.kind)) {
            return;
          }

          this.actionMenu.active = false;
          // Item kinds choose what follows: 0 and 1 pick a destination, 2 acts at once, 5 opens a
          // submenu, and every other kind picks a target.
          switch(this.actionMenu.selected.kind) {
          // Reached only when showActionHelp returned false for this kind.
          case 0:
          case 1:
            this.startMoveSelection();
            this.showSkillIcon(this.actionMenu.selected.skillRow);
            return;
          case 2:
            this.showNotice((byte)4);
            // Kind 2 queues its order at the cursor and then order 19, which waits 200 ms and
            // moves to the next unit.
            this.enqueueAction(new BattleEvent(this.selectedUnit, this.actionMenu.selected.orderType, this.cursorCol, this.cursorRow));
            this.enqueueAction(new BattleEvent(this.selectedUnit, 19, 200, 0));
            this.showSkillIcon(this.actionMenu.selected.skillRow);
            return;
          case 5:
            this.actionMenu = this.actionMenu.selected.submenu;
            this.actionMenu.active = true;
            // A mode 1 submenu shows help page 6 straight away.
            if (this.actionMenu.mode == 1) {
              this.showHelpOnce(6);
              return;
            }
            break;
          default:
            this.startAttackSelection();
            this.showSkillIcon(this.actionMenu.selected.skillRow);
          }
        }

      }
    }
  }

/* GameScreen — battle screen of the game.
   This part holds cursor input, the battle event queue,
   the turn order between sides and the computer-controlled turns. */
  public final void handleCursorInput()
  {
    int kind = actionMenu.selected.kind;

    // Back key: drop the last remembered target tile,
    // otherwise reopen the action menu.
    if (backPressed) {
      if (pendingTargets.size() > 0) {
        pendingTargets.removeElementAt(pendingTargets.size() - 1);
        return;
      }
      actionMenu.active = true;
      planningMove = false;
      skillIconShown = false;
      return;
    }

    // Arrow keys: move the tile cursor within the view bounds.
    if (rightPressed) {
      // The cursor stays within battleLeft to battleLeft + battleWidth - 1 columns and battleTop to battleTop +
      // battleHeight - 1 rows.
      if (cursorCol < battleLeft + battleWidth - 1) {
        cursorCol++;
        updateCursor();
      }
      return;
    }

    if (leftPressed) {
      if (cursorCol > battleLeft) {
        cursorCol--;
        updateCursor();
      }
      return;
    }

    if (downPressed) {
      if (cursorRow < battleTop + battleHeight - 1) {
        cursorRow++;
        updateCursor();
      }
      return;
    }

    if (upPressed) {
      if (cursorRow > battleTop) {
        cursorRow--;
        updateCursor();
      }
      return;
    }

    // OK key
    if (firePressed) {
      // An invalid spot ignores the press entirely.
      if (invalidTarget) return;

      // The first OK press while rangeShown is below rangeTarget only jumps it to the limit. The
      // action is queued on a later press.
      if (rangeShown != rangeTarget) {
        rangeShown = rangeTarget;
        return;
      }

      planningMove = false;
      skillIconShown = false;

      // Queue the chosen action
      switch (kind) {
        case 0: {
          enqueueAction(new BattleEvent(selectedUnit, 0, cursorCol, cursorRow));
          if (hoverUnit != null) {
            // Number of follow-up events: (stat 40 - 1) / 3 + 1.
            int count = (selectedUnit.stats.values[40] - 1) / 3 + 1;
            for (int k = 0; k < count; k++) {
              enqueueAction(new BattleEvent(selectedUnit, actionMenu.selected.orderType, cursorCol, cursorRow));
            }
            // Order 19 with 500 waits half a second and then moves to the next ready unit.
            enqueueAction(new BattleEvent(selectedUnit, 19, 500, 0));
            return;
          }
          // path holds two bytes per step, so path.length / 2 is the step count. Event 19 is
          // queued right away only when stat 2 is no more than that count.
          if (selectedUnit.stat(2) <= selectedUnit.path.length / 2) {
            enqueueAction(new BattleEvent(selectedUnit, 19, 0, 0));
            return;
          }
          // A move shorter than stat 2 queues no order 19, so no unit change follows it.
          break;
        }

        case 1:
          enqueueAction(new BattleEvent(selectedUnit, actionMenu.selected.orderType, cursorCol, cursorRow));
          if (selectedUnit.stat(2) <= selectedUnit.path.length / 2) {
            enqueueAction(new BattleEvent(selectedUnit, 19, 0, 0));
            return;
          }
          break;

        case 4: {
          // Multi-target action: the number of tiles depends on stat 43.
          int count = (selectedUnit.stats.values[43] - 1) / 3 + 1;

          // Example: stat 43 of 7 gives (7 - 1) / 3 + 1 = 3 tiles, so two tiles are stored first
          // and the third press queues all three.
          if (pendingTargets.size() >= count - 1) {
            // All tiles chosen: queue one event per remembered tile.
            for (int i = 0; i < pendingTargets.size(); i++) {
              int[] tile = (int[]) pendingTargets.elementAt(i);
              enqueueAction(new BattleEvent(selectedUnit, actionMenu.selected.orderType, tile[0], tile[1]));
            }
            pendingTargets.removeAllElements();
            enqueueAction(new BattleEvent(selectedUnit, actionMenu.selected.orderType, cursorCol, cursorRow));
            enqueueAction(new BattleEvent(selectedUnit, 19, 500, 0));
            cameraFocus = null;
            return;
          }

          // Tiles remaining: remember this tile and stay in target mode.
          skillIconShown = true;
          int[] tile = new int[2];
          tile[0] = cursorCol;
          tile[1] = cursorRow;
          pendingTargets.addElement(tile);
          return;
        }
        default:
          enqueueAction(new BattleEvent(selectedUnit, actionMenu.selected.orderType, cursorCol, cursorRow));
          enqueueAction(new BattleEvent(selectedUnit, 19, 500, 0));
          cameraFocus = null;
          break;
      }
    }
  }

  public final void openActionMenu()
  {
    // The menu is rebuilt for every selection, so it reflects the unit's current stats and MP.
    actionMenu = buildActionMenu();
    actionMenu.active = true;
    skillIconShown = false;
    planningMove = false;
    // Every item is enabled only while the unit's stat 2 is positive.
    boolean enabled = selectedUnit.stat(2) > 0;
    Enumeration enumeration = actionMenu.items.elements();

    while (enumeration.hasMoreElements()) {
      ((ActionMenuItem) enumeration.nextElement()).enabled = enabled;
    }
  }

  public final void showSkillIcon(int row)
  {
    // Offset 24 starts the icon slid out, so drawState slides it in by 4 px per frame.
    abilityIndex = row;
    skillIconShown      = true;
    skillIconOffset  = 24;
  }

  public final ActionMenu buildActionMenu()
  {
    // Root entry 0 appears if stat 40, 41 or 42 is nonzero and entry 5 if stat 43, 44 or 45 is;
    // the submenu is added when any of stats 47, 48, 50, 51 or 54 exceeds 1.
    actionMenus.removeAllElements();
    ActionMenu menu = new ActionMenu(this, 0);
    actionMenus.addElement(menu);
    menu.setBounds(33, 180, 88, 160);
    int actionPoints = selectedUnit.stat(2);

    if (selectedUnit.stat(40) != 0
            || selectedUnit.stat(41) != 0
            || selectedUnit.stat(42) != 0)
    {
      menu.addItem(164, 0, texts.commandNames[0], 0, 1, 1, null, actionPoints > 0);
    }

    if (selectedUnit.stat(45) != 0
            || selectedUnit.stat(44) != 0
            || selectedUnit.stat(43) != 0)
    {
      menu.addItem(164, 5, texts.commandNames[5], 4, 18, 18, null, actionPoints > 0);
    }

    // Submenu with the table entries 2..16.
    if (selectedUnit.stat(51) > 1
            || selectedUnit.stat(54) > 1
            || selectedUnit.stat(50) > 1
            || selectedUnit.stat(47) > 1
            || selectedUnit.stat(48) > 1)
    {
      ActionMenu submenu = new ActionMenu(this, 1);
      menu.addItem(164, 4, texts.commandNames[4], 5, -1, -1, submenu, true);
      submenu.parent = menu;
      actionMenus.addElement(submenu);
      submenu.setBounds(33, 180, 88, 160);
      int mp = selectedUnit.stat(1);

      // Submenu entry e uses SKILL_DATA row e - 5 (rows 2 to 16); it appears when its level stat
      // exceeds the row's threshold and is enabled when MP covers the scaled cost.
      for (int entry = 7; entry <= 21; entry++) {
        int row = entry - 7 + 2;
        if (selectedUnit.stat(GameTables.SKILL_DATA[row][3]) > GameTables.SKILL_DATA[row][4]) {
          int cost = scaleByLevel(GameTables.SKILL_DATA[row][2], selectedUnit, row);
          // The label is labels[e - 7], the cost and labels[15]; the last two numbers passed are
          // the SKILL_DATA row and the row plus one, the runOrder case that spends that row's
          // cost.
          submenu.addItem(165, entry - 7, new StringBuffer().append(texts.labels[entry - 7]).append(cost).append(texts.labels[15]).toString(), entry,
            2 + entry - 7, 3 + entry - 7, null, mp >= cost);
        }
      }

      // The last submenu entry leads back to the root menu.
      submenu.addItem(164, 3, texts.commandNames[3], 5, -1, -1, submenu.parent, true);
    }

    // Entries 1 and 2 are added to every menu, last, and are enabled only while stat 2 is
    // positive.
    menu.addItem(164, 1, texts.commandNames[1], 1, 0, 0, null, actionPoints > 0);
    menu.addItem(164, 2, texts.commandNames[2], 2, 17, 2, null, actionPoints > 0);
    return menu;
  }

  public final void startMoveSelection()
  {
    // planPath fills tileValues from the unit first; drawMoveRange and isFreeButBlocked read it
    // for the chosen cells.
    rangeShown = 0;
    rangeTarget = selectedUnit.stat(2);
    planPath(selectedUnit);
    planningMove = true;
    updateCursor();
  }

  public final void startAttackSelection()
  {
    rangeShown = 0;
    // The highlight radius is stat 18, the same range isOutOfRange tests.
    rangeTarget = selectedUnit.stats.values[18];
    planningMove = false;
    updateCursorSpot();
  }

  // Decide who won, or hand the turn on.
  public final void checkTurnEnd()
  {
    int side = -1;
    boolean found = false;

    // Level -12: once a type-7 unit is dead, it is revived
    // once at the position of the type-1 unit.
    if (currentLevel == -12 && !battleHeld)
    {
      for (int i = 0; i < battleUnits.size(); i++)
      {
        Actor u = (Actor)battleUnits.elementAt(i);
        if (u.type == 7 && u.dead)
        {
          battleHeld  = true;
          Actor boss = null;
          Actor hero = null;
          for (int j = 0; j < battleUnits.size(); j++)
          {
            Actor other = (Actor)battleUnits.elementAt(j);
            if (other.type == 7) boss = other;
            if (other.type == 1) hero = other;
          }
          boss.dead = false;
          // Pixel position divided by 16 gives the tile, so pixelX 48 is column 3.
          BattleEvent revive = new BattleEvent(boss, 10, hero.pixelX / 16, hero.pixelY / 16);
          addEffect(new ItemUse(revive));
          return;
        }
      }
    }

    // A side wins when no playable living unit of another side remains.
    for (int i = 0; i < battleUnits.size(); i++)
    {
      Actor u = (Actor)battleUnits.elementAt(i);
      if (!u.dead)
      {
        // side is the team of the first living unit; a later living, playable unit of another team
        // cancels the win. Living units that are not playable do not stop a win.
        if (found)
        {
          if (u.team != side && u.playable)
          {
            found = false;
            break;
          }
        }
        else
        {
          side = u.team;
          found = true;
        }
      }
    }

    if (found && !battleHeld)
    {
      // Event 20 carries the winning side.
      enqueueAction(new BattleEvent(null, 20, side, 0));
    }
  }

  public final void openSystemMenu()
  {
    render(graphics);
    applyChannelFilter(graphics, 6, 6, 6, 60);
    scenePrepared = false;
    systemMenu.refresh();
  }

  // Process the queue of pending battle events, or the input of the current side.
  public final void processQueue()
  {
    if (actionQueue.size() > 0)
    {
      if (backPressed)
      {
        openSystemMenu();
        return;
      }

      if (battleHeld)
      {
        return;
      }

      // A new order starts at phase 0, and runOrder performs its set-up in the same frame.
      if (activeAction == null)
      {
        actionPhase   = 0;
        actionTimer = 0;
        activeAction = (BattleEvent)actionQueue.elementAt(0);
        runOrder();
        return;
      }

      // With actionTimer at 0 or less the phase advances. At 4 or more the order is removed, every
      // unit refreshes, units at 0 HP are marked dead and the winner check runs; a skipped actor's
      // phase of 100 ends the order on the next pass.
      if (actionTimer <= 0)
      {
        actionPhase++;
        // After four steps the event is finished.
        if (actionPhase >= 4) {
          activeAction = null;
          actionQueue.removeElementAt(0);
          for (int k = 0; k < battleUnits.size(); k++)
          {
            Actor unit = (Actor)battleUnits.elementAt(k);
            unit.refresh();
            if (unit.stats.values[0] <= 0)
              unit.dead = true;
          }
          checkTurnEnd();
          return;
        }

        runOrder();
      } else {
        runOrder();
      }

      return;
    }

    // 0 = player side, 1 = computer side.
    switch (aiControlled[currentSide])
    {
      case 0:
      {
        // The soft key moves to the next ready unit of this side.
        if (keyFire) {
          cycleUnits();
          break;
        }

        if (actionMenu == null || !actionMenu.active)
        {
          handleCursorInput();
        }
        else
        {
          handleMenuInput();
        }

        break;
      }

      case 1:
      {
        if (backPressed)
        {
          openSystemMenu();
          break;
        }
        performAiTurn();
        break;
      }

      // Side type 2 only waits; it takes no action here.
      case 2:
      {
        if (backPressed)
        {
          openSystemMenu();
          break;
        }
        break;
      }

      default:
        break;
    }
  }

  // Add an event to the tail of the queue.
  public final void enqueueAction(BattleEvent event)
  {
    // Appends under a lock on this object; removals in processQueue take no lock.
    synchronized (this)
    {
      actionQueue.addElement(event);
    }
  }

  public final void resetTurn()
  {
    actionQueue.removeAllElements();
    activeAction = null;
    removeFinishedEffects();
    pendingTargets.removeAllElements();
    // candidates must hold one slot per unit. It is sized only here, so battleUnits must not grow
    // between resets.
    candidates = new int[battleUnits.size()];

    for (int k = 0; k < battleUnits.size(); k++)
    {
      Actor unit = (Actor)battleUnits.elementAt(k);
      unit.startTurn();
      unit.refresh();
    }

    // 255 wraps to side 0 in advanceSide().
    currentSide = 255;
    advanceSide();
    // This must stay after advanceSide(). The wrap from 255 already ran battleRound++, the effects
    // updates and fillMarkedCells, and this line resets the round counter to 1.
    battleRound = 1;
  }

  // Writes the value into the 2x2 cells under every entry of pickups.
  public final void fillMarkedCells(int value)
  {
    byte mark = (byte) value;
    Enumeration enumeration = pickups.elements();
    while (enumeration.hasMoreElements()) {
      int[] cell = (int[])enumeration.nextElement();
      // Pixels to tiles as elsewhere. An index outside blockedTiles is printed and skipped, and the
      // other cells are still written.
      int cellX = cell[1] / 16;
      int cellY = cell[2] / 16;
      for (int dy = 0; dy < 2; dy++) {
        for (int dx = 0; dx < 2; dx++) {
          try {
            blockedTiles[dy + cellY][dx + cellX] = mark;
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    }
  }

  // Select the next ready unit of this side after the selected one.
  public final void cycleUnits()
  {
    // Units after the selected one in list order are tried first; if none is ready,
    // selectReadyUnit starts from the front and may hand the turn to the next side.
    checkTurnEnd();
    boolean seen = false;

    for (int i = 0; i < battleUnits.size(); i++) {
      Actor u = (Actor) battleUnits.elementAt(i);
      if (!seen) {
        if (u == selectedUnit) seen = true;
      } else if (u.team == currentSide && u.isReady() && u.playable) {
        selectUnit(u);
        return;
      }
    }

    selectReadyUnit();
  }

  public final void selectReadyUnit()
  {
    checkTurnEnd();

    for (int i = 0; i < battleUnits.size(); i++) {
      Actor actor = (Actor) battleUnits.elementAt(i);
      if (actor.team == currentSide && actor.isReady() && actor.playable) {
        selectUnit(actor);
        return;
      }
    }

    // No ready units left on this side: advance.
    advanceSide();
  }

  // Make the next side active; after the last side a new round begins.
  public final void advanceSide()
  {
    fillMarkedCells(1);
    currentSide++;

    // sideCount is the number of sides. Reaching it wraps to side 0 and starts a new round.
    if (currentSide >= sideCount)
    {
      currentSide = 0;
      battleRound++;

      for (int i = 0; i < effects.size(); i++)
      {
        AppRegistry effect = (AppRegistry)effects.elementAt(i);
        try
        {
          effect.update();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }

    // Units of the new side are marked moved, step their effects and start their turn; effects can
    // bring HP to 0, which marks the unit dead here.
    for (int k = 0; k < battleUnits.size(); k++)
    {
      Actor unit = (Actor)battleUnits.elementAt(k);
      if (!unit.dead && unit.team == currentSide)
      {
        unit.moved = true;
        unit.effects.step();
        unit.startTurn();
        if (unit.stats.values[0] <= 0)
          unit.dead = true;
      }
    }

    // Any side other than 0 in aiControlled shows notice 10 before a unit is picked.
    if (aiControlled[currentSide] != 0)
    {
      showNotice((byte)10);
    }

    selectReadyUnit();
  }

  public final void selectUnit(Actor actor)
  {
    selectedUnit = actor;
    hoverUnit = actor;
    cameraFocus = actor;
    cursorCol = selectedUnit.pixelX / 16;
    cursorRow = selectedUnit.pixelY / 16;

    // The action menu opens only for units of a side marked 0 in aiControlled.
    if (aiControlled[actor.team] == 0)
      openActionMenu();
  }

  // Random integer in [0, limit).
  public final int randomIndex(int limit) {
    return Math.abs(battleRandom.nextInt() % limit);
  }

  // Computer turn: a random usable table entry against a random valid target.
  public final boolean tryCastSkill()
  {
    int skillCount = 0;

    int actionPoints = selectedUnit.stat(2);
    if (actionPoints <= 0)
      return false;
    int mp = selectedUnit.stat(1);
    for (int i = 7; i <= 21; i++) {
      int row = i - 7 + 2;
      int cost = SKILL_DATA[row][2];
      cost = scaleByLevel(cost, selectedUnit, row);
      // candidateSkills holds 14, not 15; it suffices only because rows with flag 2 in column 6
      // (own side) are skipped, so the targets filtered below are always on other sides.
      if (selectedUnit.stat(SKILL_DATA[row][3]) >= SKILL_DATA[row][4] && mp >= cost) {
        if ((SKILL_DATA[row][6] & 2) == 0) {
          candidateSkills[skillCount] = i - 7 + 2;
          skillCount++;
        }
      }
    }

    if (skillCount <= 0) {
      return false;
    }

    // A row is picked first and then a random living target on the side column 6 requires and
    // within stat 18; if that row has no target in range the attempt fails even when another row
    // had one.
    int spell = this.candidateSkills[randomIndex(skillCount)];
    int targetCount = 0;

    for (int i = 0; i < battleUnits.size(); i++) {
      Actor target = (Actor) battleUnits.elementAt(i);
      if (!target.dead) {
        // Flag 2 in column 6 selects own-side targets.
        boolean isFriend = target.team == selectedUnit.team;
        if (isFriend == ((SKILL_DATA[spell][6] & 2) != 0)) {
          if (!isOutOfRange(selectedUnit, target, target.tileX, target.tileY)) {
            candidates[targetCount] = i;
            targetCount++;
          }
        }
      }
    }

    if (targetCount <= 0) {
      return false;
    }

    Actor target = (Actor) battleUnits.elementAt(candidates[randomIndex(targetCount)]);
    // The order type is the row plus one, the runOrder case that spends that row's cost.
    enqueueAction(new BattleEvent(selectedUnit, 3 + spell - 2, target.tileX, target.tileY));
    enqueueAction(new BattleEvent(selectedUnit, 19, 500, 0));
    return true;
  }

  public final boolean tryMelee()
  {
    int n = 0;

    int actionPoints = selectedUnit.stats.values[2];
    if (actionPoints <= 0)
      return false;
    for (int k = 0; k < battleUnits.size(); k++) {
      Actor target = (Actor) battleUnits.elementAt(k);
      // Each check plans a path to the candidate's cell; the unit does not move. The loop ends
      // on the last unit, so the path is planned again to the chosen target below.
      selectedUnit.planRoute(target.tileX, target.tileY);
      if (!target.dead) {
        // cannotAttack is given cells 0, 0 but reads only teams, the planned path and its cost.
        if (!cannotAttack(selectedUnit, target, 0, 0)) {
          candidates[n] = k;
          n++;
        }
      }
    }

    if (n <= 0) {
      return false;
    }

    hoverUnit = (Actor) battleUnits.elementAt(candidates[randomIndex(n)]);
    selectedUnit.planRoute(hoverUnit.tileX, hoverUnit.tileY);
    enqueueAction(new BattleEvent(selectedUnit, 0, hoverUnit.tileX, hoverUnit.tileY));
    // Number of follow-up events: (stat 40 - 1) / 3 + 1.
    int strikes = (selectedUnit.stats.values[40] - 1) / 3 + 1;
    for (int i = 0; i < strikes; i++) {
      enqueueAction(new BattleEvent(selectedUnit, 1, hoverUnit.tileX, hoverUnit.tileY));
    }
    enqueueAction(new BattleEvent(selectedUnit, 19, 500, 0));
    return true;
  }

  public final boolean tryApproach()
  {
    int n = 0;

    int limit = selectedUnit.stats.values[2];
    if (limit <= 0)
      return false;

    // Living units of other sides that leave a non-empty path.
    for (int k = 0; k < battleUnits.size(); k++) {
      Actor u = (Actor) battleUnits.elementAt(k);
      selectedUnit.planRoute(u.tileX, u.tileY);
      boolean skip = true;
      if (u.team != currentSide)
        if (!u.dead)
          skip = false;

      if (!skip) {
        if (selectedUnit.path != null && selectedUnit.path.length > 0) {
          candidates[n] = k;
          n++;
        }
      }
    }

    if (n <= 0) {
      return false;
    }

    Actor target = (Actor) this.battleUnits.elementAt(candidates[randomIndex(n)]);
    selectedUnit.planRoute(target.tileX, target.tileY);

    byte[] path = selectedUnit.path;
    // Example: stat 2 of 3 keeps the first 6 bytes, the first three (dx, dy) steps.
    if (path.length / 2 > limit) {
      // Cut the path to the allowed length.
      byte[] smaller = new byte[limit * 2];
      System.arraycopy(path, 0, smaller, 0, smaller.length);
      selectedUnit.path = smaller;
    }

    enqueueAction(new BattleEvent(selectedUnit, 0, target.tileX, target.tileY));
    enqueueAction(new BattleEvent(selectedUnit, 19, 500, 0));
    return true;
  }

  public final boolean tryRevive()
  {
    int n = 0;

    int limit = selectedUnit.stat(2);
    if (limit <= 0)
      return false;

    // Dead, non-revivable units within reach.
    for (int k = 0; k < battleUnits.size(); k++) {
      Actor u = (Actor) battleUnits.elementAt(k);
      selectedUnit.planRoute(u.tileX, u.tileY);
      // Beyond the target's state, the acting unit's path cost must be under 2000. Its path to
      // the target must also be shorter than stat 2 steps.
      if (u.dead && !u.revivable && selectedUnit.pathCost < 2000 && selectedUnit.path.length / 2 < limit) {
        candidates[n] = k;
        n++;
      }
    }

    if (n <= 0) {
      return false;
    }

    Actor unit = (Actor) this.battleUnits.elementAt(candidates[randomIndex(n)]);
    selectedUnit.planRoute(unit.tileX, unit.tileY);

    enqueueAction(new BattleEvent(selectedUnit, 0, unit.tileX, unit.tileY));
    // Order 1 applies a melee attack to whatever stands on the cell when its result phase runs.
    enqueueAction(new BattleEvent(selectedUnit, 1, unit.tileX, unit.tileY));
    enqueueAction(new BattleEvent(selectedUnit, 19, 500, 0));
    return true;
  }

  public final void finishWithDelay()
  {
    // Order 2 is queued only while stat 2 is positive; order 19 with 200 ms follows in every case,
    // ending the unit's turn.
    int n = selectedUnit.stat(2);
    if (n > 0) {
      enqueueAction(new BattleEvent(selectedUnit, 2, 0, 0));
    }
    enqueueAction(new BattleEvent(selectedUnit, 19, 200, 0));
  }

  // Computer turn: the first strategy that succeeds is used.
  public final void performAiTurn()
  {
    planPath(selectedUnit);

    // Units with any of stats 40 to 42 try melee, then approach, then revive; others try a skill,
    // then approach, and a unit that finds nothing waits.
    boolean hasMelee = selectedUnit.stat(40) > 0;
    if (hasMelee || selectedUnit.stat(41) > 0) {
      hasMelee = true;
    }
    if (hasMelee || selectedUnit.stat(42) > 0) {
      hasMelee = true;
    }

    if (hasMelee)
    {
      if (!tryMelee() && !tryApproach() && !tryRevive()) {
        finishWithDelay();
        return;
      }
    } else if (!tryCastSkill() && !tryApproach()) {
      finishWithDelay();
    }
  }

   public final void runOrder() {
      BattleEvent ev = this.activeAction;
      this.selectedUnit = ev.actor;
      final int actionId = ev.type;
      // Orders of a disabled or dead actor, or one with effect 4 active, are skipped by jumping to
      // phase 100; orders 19 and 20 run in every case, and order 20 has no actor.
      if(actionId != 19 && actionId != 20 && (ev.actor != null) && (ev.actor.disabled || ev.actor.dead || ev.actor.effectLevel(4) != 0)) {
         this.actionTimer = 0;
         this.actionPhase = 100;
      } else {
         // actionPhase is the order's phase. 0 sets the actor up, 1 starts the animation or waits,
         // and 2 applies the result.
         switch(this.actionPhase) {
         case 0: {
            // The target is looked up anew in each phase from the order's cell.
            Actor target = this.findActorAt(ev.x, ev.y);
            this.skillIconShown = false;
            switch(actionId) {
            case 0: {
               // A move spends one stat 2 point per step; the path becomes the actor's route and
               // is cleared for the next plan.
               int steps = ev.actor.path.length / 2;
               if(steps > 0) {
                  ev.actor.moveSteps = steps;
                  ev.actor.stats.values[2] -= steps;
               }

               ev.actor.setPath(ev.actor.path);
               ev.actor.path = null;
               return;
            }
            case 2:
               ev.actor.effects.apply(21, ev.actor.stats.values[21] * 4 * ev.actor.stats.values[2] / ev.actor.stats.values[16], 1, 17);
               ev.actor.effects.apply(22, ev.actor.stats.values[22] * 4 * ev.actor.stats.values[2] / ev.actor.stats.values[16], 1, -1);
               ev.actor.waiting = false;
               // Phase 1 keeps the order running until currentTime reaches this deadline.
               this.deadlineMs = this.currentTime + 500L;
               this.showSkillIcon(17);
               return;
            case 19:
               this.deadlineMs = this.currentTime + ev.x;
               ev.actor.waiting = false;
               return;
            case 20:
               this.deadlineMs = this.currentTime + 1000L;
               return;
            default: {
               ev.actor.acting = true;
               ev.actor.direction = 0;
               ev.actor.waiting = false;
               if(ev.actor.type == 12 && ev.type == 1) {
                  ev.actor.anim = 8;
               }

               // face the target: 4 left, 5 right, 6 up, 7 down
               int dx;
               int dy;
               if(target == null) {
                  // Without a unit on the cell, facing comes from the cell's pixel offset: dx -32
                  // and dy 16 give left (4) because the larger axis wins.
                  dx = ev.x * 16 - ev.actor.pixelX;
                  dy = ev.y * 16 - ev.actor.pixelY;
                  if(Math.abs(dx) > Math.abs(dy)) {
                     if(dx < 0) {
                        ev.actor.direction = 4;
                     } else {
                        ev.actor.direction = 5;
                     }
                  } else if(dy < 0) {
                     ev.actor.direction = 6;
                  } else {
                     ev.actor.direction = 7;
                  }
                  return;
               }

               dx = target.pixelX - ev.actor.pixelX;
               dy = target.pixelY - ev.actor.pixelY;
               if(Math.abs(dx) > Math.abs(dy)) {
                  if(dx < 0) {
                     ev.actor.direction = 4;
                  } else {
                     ev.actor.direction = 5;
                  }
               } else if(dy < 0) {
                  ev.actor.direction = 6;
               } else {
                  ev.actor.direction = 7;
               }
               return;
            }
            }
         }
         case 1: {
            this.actionTimer = 1;
            Actor target = this.findActorAt(ev.x, ev.y);
            switch(actionId) {
            case 0:
               // Movement animation; phase 1 returns with the timer at 1 until the animation ends.
               ev.actor.playAction(1, 0, 0);
               return;
            case 2:
            case 19:
            case 20:
               if(this.currentTime >= this.deadlineMs) {
                  this.actionTimer = 0;
                  return;
               }

               return;
            case 3:
            default:
               if(target != null) {
                  this.hoverUnit = target;
               }

               this.cameraFocus = null;
               // The camera target centres the target cell: 79 and 95 are half of the 158x190 play
               // area.
               this.targetX = ev.x * 16 - 79 + this.cameraShakeX;
               this.targetY = ev.y * 16 - 95 + this.cameraShakeY;
               ev.actor.playAction(2, ev.x, ev.y);
               return;
            }
         }
         case 2: {
            Actor target = this.findActorAt(ev.x, ev.y);
            switch(actionId) {
            case 1:
               if(target != null) {
                  // Melee order: the actor's attack(0) result is given to the unit on the cell, if
                  // any.
                  target.stats.receive(ev.actor.stats.attack(0));
               }
               break;
            case 3:
               // Each skill order first pays its row's cost scaled by scaleByLevel.
               ev.actor.stats.values[1] -= this.scaleByLevel(GameTables.SKILL_DATA[2][2], ev.actor, 2);
               this.addEffect(new ShootSkill(ev));
               break;
            case 4:
               ev.actor.stats.values[1] -= this.scaleByLevel(GameTables.SKILL_DATA[3][2], ev.actor, 3);
               this.addEffect(new SlashSkill(ev));
               break;
            case 5: {
               ev.actor.stats.values[1] -= this.scaleByLevel(GameTables.SKILL_DATA[4][2], ev.actor, 4);
               // power counts full steps of SKILL_DATA[4][4] above 1 in the chosen stat: stat 7
               // with step 3 gives 2.
               int power = (ev.actor.stats.values[GameTables.SKILL_DATA[4][3]] - 1) / GameTables.SKILL_DATA[4][4];

               try {
                  this.addEffect(new StrikeSkill(ev.actor, ev.x, ev.y, this.currentTime));
               } catch (Exception e) {
                  e.printStackTrace();
               }

               // spread outward in four directions, each ring 200 ms later
               for(int step = 1; step < power; ++step) {
                  try {
                     // With power 2 one ring at distance 1 is added 200 ms later, five strikes in
                     // all; power 1 or less adds none.
                     this.addEffect(new StrikeSkill(ev.actor, ev.x + step, ev.y, this.currentTime + step * 200));
                  } catch (Exception e) {
                     e.printStackTrace();
                  }

                  try {
                     this.addEffect(new StrikeSkill(ev.actor, ev.x - step, ev.y, this.currentTime + step * 200));
                  } catch (Exception e) {
                     e.printStackTrace();
                  }

                  try {
                     this.addEffect(new StrikeSkill(ev.actor, ev.x, ev.y + step, this.currentTime + step * 200));
                  } catch (Exception e) {
                     e.printStackTrace();
                  }

                  try {
                     this.addEffect(new StrikeSkill(ev.actor, ev.x, ev.y - step, this.currentTime + step * 200));
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }
               break;
            }
            case 6:
               ev.actor.stats.values[1] -= this.scaleByLevel(GameTables.SKILL_DATA[5][2], ev.actor, 5);
               this.addEffect(new FireballSkill(ev));
               break;
            case 7: {
               ev.actor.stats.values[1] -= this.scaleByLevel(GameTables.SKILL_DATA[6][2], ev.actor, 6);
               int power = (ev.actor.stats.values[GameTables.SKILL_DATA[6][3]] - 1) / GameTables.SKILL_DATA[6][4];
               this.addEffect(new SpinSkill(ev.actor, target, 0, 2));
               this.addEffect(new SpinSkill(ev.actor, target, 90, 2));
               this.addEffect(new SpinSkill(ev.actor, target, 180, 2));
               this.addEffect(new SpinSkill(ev.actor, target, 270, 2));
               this.addEffect(new SpinSkill(ev.actor, target, 45, 2));
               this.addEffect(new SpinSkill(ev.actor, target, 135, 2));
               this.addEffect(new SpinSkill(ev.actor, target, 225, 2));
               this.addEffect(new SpinSkill(ev.actor, target, 315, 2));
               // This order needs a unit on its cell, since target is used directly.
               target.effects.apply(16, -power, power, 6);
               break;
            }
            case 8: {
               ev.actor.stats.values[1] -= this.scaleByLevel(GameTables.SKILL_DATA[7][2], ev.actor, 7);
               // count must be at least 1 for the first target slot; extra hits land at offsets of
               // -2, 0 or 2 tiles on each axis.
               int count = (ev.actor.stats.values[GameTables.SKILL_DATA[7][3]] - 1) / GameTables.SKILL_DATA[7][4];
               int[][] targets = new int[count][2];
               targets[0][0] = ev.x;
               targets[0][1] = ev.y;

               // extra hits land at random offsets around the target
               for(int n = 1; n < count; ++n) {
                  targets[n][0] = ev.x + (this.randomIndex(3) - 1) * 2;
                  targets[n][1] = ev.y + (this.randomIndex(3) - 1) * 2;
               }

               for(int n = 0; n < count; ++n) {
                  try {
                     this.addEffect(new ArcSkill(ev.actor, targets[n][0], targets[n][1]));
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }
               break;
            }
            case 9: {
               ev.actor.stats.values[1] -= this.scaleByLevel(GameTables.SKILL_DATA[8][2], ev.actor, 8);
               int power = (ev.actor.stats.values[GameTables.SKILL_DATA[8][3]] - 1) / GameTables.SKILL_DATA[8][4];

               for(int n = 0; n < 5; ++n) {
                  try {
                     this.addEffect(new SummonSkill(ev.x, ev.y));
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }

               // Five SummonSkill effects play on the cell and the target unit gets effect 38 of
               // size 10 * power.
               target.effects.apply(38, 10 * power, -1, 8);
               break;
            }
            case 10: {
               ev.actor.stats.values[1] -= this.scaleByLevel(GameTables.SKILL_DATA[9][2], ev.actor, 9);
               this.addEffect(new ItemUse(ev));
               break;
            }
            case 11:
               ev.actor.stats.values[1] -= this.scaleByLevel(GameTables.SKILL_DATA[10][2], ev.actor, 10);
               this.addEffect(new TrapSkill(ev.actor, ev.x, ev.y));
               break;
            case 12:
               ev.actor.stats.values[1] -= this.scaleByLevel(GameTables.SKILL_DATA[11][2], ev.actor, 11);
               ev.actor.warpTo(ev.x, ev.y);
               break;
            case 13:
               ev.actor.stats.values[1] -= this.scaleByLevel(GameTables.SKILL_DATA[12][2], ev.actor, 12);
               this.addEffect(new ItemUse(ev));
               break;
            case 14: {
               ev.actor.stats.values[1] -= this.scaleByLevel(GameTables.SKILL_DATA[13][2], ev.actor, 13);
               int power = (ev.actor.stats.values[GameTables.SKILL_DATA[13][3]] - 1) / GameTables.SKILL_DATA[13][4];
               // Chance test: 2000 * power / target stat 22 against a roll of 0 to 99; power 1 and
               // stat 22 of 40 gives 50, about half. On failure a floating text shows one
               // character of strings[74].
               if(2000 * power / target.stats.values[22] > this.randomIndex(100)) {
                  target.effects.apply(21, target.effects.values[21], power, 13);
                  this.addEffect(new CaptureSkill(target, ev.actor, (byte)1, power));
                  break;
               }

               this.addEffect(new DamageText(target.pixelX, target.labelY, "" + this.texts.strings[74].charAt(3)));
               target.labelY -= 10;
               break;
            }
            case 15: {
               ev.actor.stats.values[1] -= this.scaleByLevel(GameTables.SKILL_DATA[14][2], ev.actor, 14);
               int power = (ev.actor.stats.values[GameTables.SKILL_DATA[14][3]] - 1) / GameTables.SKILL_DATA[14][4];
               this.addEffect(new SpinSkill(ev.actor, target, 0, 3));
               this.addEffect(new SpinSkill(ev.actor, target, 90, 3));
               this.addEffect(new SpinSkill(ev.actor, target, 180, 3));
               this.addEffect(new SpinSkill(ev.actor, target, 270, 3));
               this.addEffect(new SpinSkill(ev.actor, target, 45, 3));
               this.addEffect(new SpinSkill(ev.actor, target, 135, 3));
               this.addEffect(new SpinSkill(ev.actor, target, 225, 3));
               this.addEffect(new SpinSkill(ev.actor, target, 315, 3));
               target.effects.apply(16, power, power, 14);
               break;
            }
            case 16: {
               ev.actor.stats.values[1] -= this.scaleByLevel(GameTables.SKILL_DATA[15][2], ev.actor, 15);
               int power = (ev.actor.stats.values[GameTables.SKILL_DATA[15][3]] - 1) / GameTables.SKILL_DATA[15][4];
               // Effects 13 and 11 are applied at 10 and 5 times power, each for 5 rounds.
               target.effects.apply(13, 10 * power, 5, 15);
               target.effects.apply(11, 5 * power, 5, -1);
               this.addEffect(new ShockwaveSkill(ev));
               break;
            }
            case 17: {
               ev.actor.stats.values[1] -= this.scaleByLevel(GameTables.SKILL_DATA[16][2], ev.actor, 16);
               int power = (ev.actor.stats.values[GameTables.SKILL_DATA[16][3]] - 1) / GameTables.SKILL_DATA[16][4];
               target.effects.apply(21, power * 10, power, 16);
               target.effects.apply(22, power * 10, power, -1);
               this.addEffect(new CaptureSkill(target, ev.actor, (byte)0, 0));
               break;
            }
            case 18:
               if(target != null) {
                  target.stats.receive(ev.actor.stats.attack(1));
               }
               break;
            case 19:
               // Order 19's result moves to the next ready unit of the side.
               this.cycleUnits();
               break;
            case 20:
               // ev.x is the winning side; -1 means none.
               if(ev.x == -1) {
                  break;
               }

               // A win by a player side ends the battle; on level -12 it plays the ending panels
               // instead, with battleHeld set. A win by any other side is a game over.
               if(this.aiControlled[ev.x] == 0) {
                  if(this.currentLevel == -12) {
                     this.render(this.graphics);
                     this.applyChannelFilter(this.graphics, 6, 6, 6, 60);
                     this.scenePrepared = false;
                     this.titleMenu.refresh();
                     this.battleHeld = true;
                     this.endingPanel.refresh();
                     this.endingPanel.ownBackdrop = false;
                     this.storyPanel.page = 80;
                     this.storyPanel.refresh();
                  } else {
                     this.winBattle();
                  }
               } else {
                  this.showGameOver(1);
               }
               break;
            default:
               break;
            }

            // Phase 2 moves to 3 here; processQueue then raises it to 4 when the timer expires and
            // ends the order, so phase 3 never runs.
            ++this.actionPhase;
            break;
         }
         default:
            break;
         }
      }

   }

   /**
    * The grids are indexed [row][col]: rows by cols. originX and originY give the world tile at
    * grid cell (0, 0).
    */
   public final void initGrid(int originX, int originY, int cols, int rows) {
      this.viewOffsetX = originX;
      this.viewOffsetY = originY;
      this.tileValues = new int[rows][cols];
      this.tileMarks = new byte[rows][cols];
   }

   public final void planPath(Actor unit) {
      unit.clearOccupancy();
      this.runDijkstra(unit.tileX, unit.tileY, unit.tileWidth, unit.tileHeight);
      unit.markOccupancy();
   }

   /**
    * This fills tileValues with step costs from the start cell, where tileValues is the cost and
    * tileMarks flags open cells. Each pass takes the cheapest open cell by a full scan. The start
    * must lie inside the grid.
    */
   public final void runDijkstra(int startX, int startY, int width, int height) {
      int startCol = startX - this.viewOffsetX;
      int startRow = startY - this.viewOffsetY;

      // 30000 marks a cell that has not been reached yet
      for(int row = 0; row < this.tileValues.length; ++row) {
         for(int col = 0; col < this.tileValues[0].length; ++col) {
            this.tileValues[row][col] = 30000;
            this.tileMarks[row][col] = 0;
         }
      }

      this.tileValues[startRow][startCol] = 0;
      this.tileMarks[startRow][startCol] = 1;
      int rows = this.tileValues.length;
      int cols = this.tileValues[0].length;

      while(true) {
         int bestCol = -1;
         int bestRow = -1;
         int best = 30000;

         for(int row = 0; row < this.tileMarks.length; ++row) {
            for(int col = 0; col < this.tileMarks[0].length; ++col) {
               if(this.tileMarks[row][col] != 0 && this.tileValues[row][col] < best) {
                  best = this.tileValues[row][col];
                  bestRow = row;
                  bestCol = col;
               }
            }
         }

         if(best == 30000) {
            return;
         }

         this.tileMarks[bestRow][bestCol] = 0;
         // stepping onto a cell where the unit does not fit costs 1000 extra
         int freeCost = this.tileValues[bestRow][bestCol] + 1;
         int blockedCost = freeCost + 1000;

         for(int k = 0; k < this.neighborOffsets.length; k += 2) {
            int col = bestCol + this.neighborOffsets[k];
            int row = bestRow + this.neighborOffsets[k + 1];

            try {
               // Example: from the start at cost 0, a free neighbour gets 1 and one where the unit
               // does not fit 1001; a cell past that one reaches 1002.
               int cost = this.canPlace(col + this.viewOffsetX, row + this.viewOffsetY, width, height) ? freeCost : blockedCost;
               if(row >= 0 && row < rows && col >= 0 && col < cols && this.tileValues[row][col] > cost) {
                  this.tileValues[row][col] = cost;
                  this.tileMarks[row][col] = 1;
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }
   }

   public final byte[] tracePath(int x, int y) {
      // Walks back from (x, y) along falling costs and returns (dx, dy) pairs from the start to
      // the target, or null when no cheaper neighbour exists, as for an unreached cell.
      int col = x - this.viewOffsetX;
      int row = y - this.viewOffsetY;
      int nextRow = row;
      int curRow = row;
      int nextCol = col;
      int curCol = col;

      // from a cell only reachable through blocked cells, move to the cheapest neighbour until a free cost is found
      for(int cost = this.tileValues[nextRow][nextCol]; cost >= 1000; cost = this.tileValues[nextRow][nextCol]) {
         for(int k = 0; k < this.neighborOffsets.length; k += 2) {
            int c = curCol + this.neighborOffsets[k];
            int r = curRow + this.neighborOffsets[k + 1];

            try {
               int neighbour = this.tileValues[r][c];
               if(cost > neighbour) {
                  cost = neighbour;
                  nextCol = c;
                  nextRow = r;
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

         if(cost == this.tileValues[curRow][curCol]) {
            return null;
         }

         curRow = nextRow;
         curCol = nextCol;
      }

      // Two bytes per step: a target at cost 3 yields 6 bytes.
      int pos = this.tileValues[nextRow][nextCol] * 2;
      byte[] steps = new byte[pos];
      int rows = this.tileValues.length;
      int cols = this.tileValues[0].length;

      // walk back towards the start, storing each step's (dx, dy) from the end of the array
      for(; pos > 0; pos -= 2) {
         int prevRow = curRow;
         int prevCol = curCol;
         int wanted = this.tileValues[curRow][curCol] - 1;

         for(int k = 0; k < this.neighborOffsets.length; k += 2) {
            int c = curCol + this.neighborOffsets[k];
            int r = curRow + this.neighborOffsets[k + 1];

            try {
               if(r >= 0 && r < rows && c >= 0 && c < cols && this.tileValues[r][c] == wanted) {
                  curCol = c;
                  curRow = r;
                  break;
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

         // prev is the cell nearer the target, so each pair is the step from cur toward the
         // target, stored from the end backward so the array runs start first.
         steps[pos - 1] = (byte)(prevRow - curRow);
         steps[pos - 2] = (byte)(prevCol - curCol);
      }

      return steps;
   }

   /**
    * True when the width-by-height block whose top-left is (x, y) in world tiles lies inside the
    * grid and none of its cells is set in blockedTiles. A size of 0 passes whenever the corner is in
    * range.
    */
   public final boolean canPlace(int x, int y, int width, int height) {
	  int right = x + width;
	  int bottom = y + height;
	  if (x >= viewOffsetX && y >= viewOffsetY
			  &&  (right - viewOffsetX) <= tileValues[0].length && (bottom - viewOffsetY) <= tileValues.length) {
		  scan:{
	          int row = y;
	          while (row < bottom) {
	              for (int col = x; col < right; col++) {
	                  // blockedTiles is indexed by absolute world tiles, not relative to the grid
	                  // origin.
	                  if (blockedTiles[row][col] != 0) {
	                      break scan;
	                  }
	              }
	              row++;
	          }
	          return true;
	      }

	  }
	  return false;
   }

   public final void updateCamera() {
      if(this.battleActive) {
         // In battle the camera follows the cursor while a player side picks a target, otherwise
         // the focused unit.
         if(this.aiControlled[this.currentSide] == 0 && this.battleActive && this.actionQueue.size() <= 0 && this.actionMenu != null && !this.actionMenu.active) {
            this.targetX = this.cursorCol * 16 - 79 + this.cameraShakeX;
            this.targetY = this.cursorRow * 16 - 95 + this.cameraShakeY;
         } else if(this.cameraFocus != null) {
            this.targetX = this.cameraFocus.pixelX - 79 + this.cameraShakeX;
            this.targetY = this.cameraFocus.pixelY - 95 + this.cameraShakeY;
         }
      } else {
         if(this.state == 5) {
            // In the field the lead grows by 2 px per frame toward the facing, up to 16, while the
            // other axis decays by 1 toward 0; directions 0 to 3 are left, right, up and down.
            switch(this.player.direction) {
            case 0:
               if(this.leadX > -16) {
                  this.leadX -= 2;
               }

               if(this.leadY != 0) {
                  if(this.leadY < 0) {
                     ++this.leadY;
                  } else {
                     --this.leadY;
                  }
               }
               break;
            case 1:
               if(this.leadX < 16) {
                  this.leadX += 2;
               }

               if(this.leadY != 0) {
                  if(this.leadY < 0) {
                     ++this.leadY;
                  } else {
                     --this.leadY;
                  }
               }
               break;
            case 2:
               if(this.leadY > -16) {
                  this.leadY -= 2;
               }

               if(this.leadX != 0) {
                  if(this.leadX < 0) {
                     ++this.leadX;
                  } else {
                     --this.leadX;
                  }
               }
               break;
            case 3:
               if(this.leadY < 16) {
                  this.leadY += 2;
               }

               if(this.leadX != 0) {
                  if(this.leadX < 0) {
                     ++this.leadX;
                  } else {
                     --this.leadX;
                  }
               }
            }
         }

         // A lead of 16 puts the camera target 39 px ahead horizontally or 47 px vertically.
         this.targetX = this.player.pixelX - 79 + 39 * this.leadX / 16 + this.cameraShakeX;
         this.targetY = this.player.pixelY - 95 + 47 * this.leadY / 16 + this.cameraShakeY;
      }

      // The camera moves at most 10 px per frame on each axis toward its target.
      if(this.cameraX > this.targetX) {
         this.cameraX = Math.max(this.targetX, this.cameraX - 10);
      } else if(this.cameraX < this.targetX) {
         this.cameraX = Math.min(this.targetX, this.cameraX + 10);
      }

      if(this.cameraY > this.targetY) {
         this.cameraY = Math.max(this.targetY, this.cameraY - 10);
      } else if(this.cameraY < this.targetY) {
         this.cameraY = Math.min(this.targetY, this.cameraY + 10);
      }

      // The camera stays inside the clip tiles. With clipRight = 20 the largest cameraX is 320 -
      // 158 = 162.
      if(this.cameraX < this.clipX * 16) {
         this.cameraX = this.clipX * 16;
      } else if(this.cameraX > this.clipRight * 16 - 158) {
         this.cameraX = this.clipRight * 16 - 158;
      }

      if(this.cameraY < this.clipY * 16) {
         this.cameraY = this.clipY * 16;
      } else if(this.cameraY > this.clipBottom * 16 - 190) {
         this.cameraY = this.clipBottom * 16 - 190;
      }

      // The tile range is padded by 3 on each side. cameraX = 162 gives 10 - 3 = 7 to 20 + 3 =
      // 23.
      this.viewLeft = this.cameraX / 16;
      this.viewRight = (this.cameraX + 158) / 16;
      this.viewTop = this.cameraY / 16;
      this.viewBottom = (this.cameraY + 190) / 16;
      this.viewLeft -= 3;
      this.viewRight += 3;
      this.viewTop -= 3;
      this.viewBottom += 3;
   }

   public final void clampView() {
      // Keeps the padded tile range inside the map; viewRight and viewBottom are exclusive.
      if(this.viewLeft < 0) {
         this.viewLeft = 0;
      }

      if(this.viewRight > this.mapWidth) {
         this.viewRight = this.mapWidth;
      }

      if(this.viewTop < 0) {
         this.viewTop = 0;
      }

      if(this.viewBottom > this.mapHeight) {
         this.viewBottom = this.mapHeight;
      }

   }

// Event scripting, binary save and load of game state, and small grid and number-packing helpers.
    /**
     * 根据序号开始新事件
     *
     * @param eventId 事件序号
     */
    public final void startEvent(int eventId) {
        // The script is found by its first value; eventScript ends null if none matches, and then
        // nothing else changes.
        for (int i = 0; i < eventList.size(); i++) {
            eventScript = (int[]) eventList.elementAt(i);
            if (eventScript[0] == eventId) {
                break;
            }
            eventScript = null;
        }
        if (eventScript != null) {
            for (int i = 0; i < activeUnits.size(); i++) {
                ((Actor) activeUnits.elementAt(i)).eventMarked = false;
            }
            this.currentEventId = eventId;
            eventStep = 0;

            // Two passes: count the commands, then record where each starts. If command 0 takes 3
            // values and command 8 takes 1, script {id, 0, 4, 1, 8} has commands at 1 and 4.
            int j = 1;
            int count = 0;
            while (j < eventScript.length) {
                j += COMMAND_LENGTHS[eventScript[j]];
                count++;
            }
            commandStarts = new int[count];
            j = 1;
            for (int i = 0; i < commandStarts.length; i++) {
                commandStarts[i] = j;
                j += COMMAND_LENGTHS[eventScript[j]];
            }
            // State 9 makes runStateMachine run one command per frame.
            state = 9;
        }
    }

    /**
     * Runs one command of the current event per call, then advances eventStep at the end.
     * Cases that return early repeat on the next call: 2 while the path is non-null, 4 while
     * shaking, 10 and 11 always. Cases 5 and 7 step past themselves when no actor matches.
     */
    public final void runCurrentEvent() {
        int commandStart = commandStarts[eventStep];
        switch (eventScript[commandStart]) {
            case 0:
                // Command 0 sets eventStates[arg 1] to arg 2.
                eventStates[eventScript[commandStart + 1]] = (byte) eventScript[commandStart + 2];
                break;
            case 1:
                // Quest states already at 2 or 3 are left alone, and showNotice runs only when
                // a value is written.
                if (this.questStates[eventScript[commandStart + 1]] != 3 && this.questStates[eventScript[commandStart + 1]] != 2) {
                    this.questStates[eventScript[commandStart + 1]] = (byte) eventScript[commandStart + 2];
                    showNotice((byte) 8);
                }
                break;

            case 2: {
                // A non-null scriptActor means the move is already planned; later calls only wait
                // for the path to become null.
                if (scriptActor == null) {
                    // Args: actor id, anchor id, axis lock, dx, dy in tiles, speed and flags. The
                    // destination is the tile offset plus the anchor's pixel position when the
                    // anchor exists; lock 1 keeps the actor's row and 2 its column.
                    scriptActor = findActorById(eventScript[commandStart + 1]);
                    int left = 0;
                    int top = 0;
                    int right = 0;
                    int bottom = 0;
                    int destX = eventScript[commandStart + 4] * 16;
                    int destY = eventScript[commandStart + 5] * 16;
                    Actor anchor;
                    if ((anchor = findActorById(eventScript[commandStart + 2])) != null) {
                        destX += anchor.pixelX;
                        destY += anchor.pixelY;
                    }
                    if (eventScript[commandStart + 3] == 1) {
                        destY = scriptActor.pixelY;
                    }
                    if (eventScript[commandStart + 3] == 2) {
                        destX = scriptActor.pixelX;
                    }
                    // The search grid spans both points plus 5 tiles each way, clamped to the map:
                    // actor at column 10 going to 30 gives columns 5 to 35.
                    left = Math.max(Math.min(scriptActor.pixelX / 16, destX / 16) - 5, 0);
                    top = Math.max(Math.min(scriptActor.pixelY / 16, destY / 16) - 5, 0);
                    right = Math.min(Math.max(scriptActor.pixelX / 16, destX / 16) + 5, mapWidth);
                    bottom = Math.min(Math.max(scriptActor.pixelY / 16, destY / 16) + 5, mapHeight);
                    int cols = right - left;
                    int rows = bottom - top;
                    scriptActor.halt();
                    initGrid(left, top, cols, rows);
                    scriptActor.tileX = scriptActor.pixelX / 16;
                    scriptActor.tileY = scriptActor.pixelY / 16;
                    planPath(scriptActor);
                    scriptActor.scriptedMove = (eventScript[commandStart + 7] & 2) != 0;
                    scriptActor.path = tracePath(destX / 16, destY / 16);
                    if ((eventScript[commandStart + 7] & 1) != 0) {
                        // Skip the part of the path that lies outside the visible area
                        int stepX = scriptActor.tileX;
                        int stepY = scriptActor.tileY;
                        int visibleLeft = cameraX / 16 - scriptActor.tileWidth - 2;
                        int visibleRight = (cameraX + 158) / 16 + scriptActor.tileWidth + 2;
                        int visibleTop = cameraY / 16 - scriptActor.tileHeight - 2;
                        int visibleBottom = (cameraY + 190) / 16 + scriptActor.tileHeight + 2;
                        for (int i = 0; i < scriptActor.path.length; i += 2) {

                            stepX += scriptActor.path[i];
                            stepY += scriptActor.path[i + 1];
                            if (stepX >= visibleLeft && stepX <= visibleRight && stepY >= visibleTop && stepY <= visibleBottom) {
                                // Steps already off screen are dropped: the actor jumps to the
                                // first visible step and its path keeps the pairs from there.
                                if (i > 0) {
                                    scriptActor.tileX = stepX;
                                    scriptActor.tileY = stepY;
                                    scriptActor.refresh();
                                    byte trimmed[] = new byte[scriptActor.path.length - i];
                                    System.arraycopy(scriptActor.path, i, trimmed, 0, trimmed.length);
                                    scriptActor.path = trimmed;
                                }
                                break;
                            }
                        }

                    }
                    scriptActor.setPath(scriptActor.path);
                    scriptActor.startMoving();
                    scriptActor.moveSpeed = eventScript[commandStart + 6];
                }
                scriptMoving = true;
                // The command repeats each frame until the actor has used up its path.
                if (scriptActor.path != null) {
                    return;
                }
                scriptMoving = false;
                scriptActor.halt();
                scriptActor.scriptedMove = false;
                scriptActor = null;
            }
            break;

            case 3:
                // Opens the story panel at page arg 1; the event waits beneath it since
                // updateFrame only updates the top panel.
                storyPanel.page = eventScript[commandStart + 1];
                storyPanel.refresh();

                break;

            case 4:
                // A screenshakeStart of 0 means no shake is running. Arg 1 is the duration in tenths
                // of a second, so 5 shakes for 500 ms, and then the scene changes and the offsets
                // reset.
                if (screenshakeStart != 0L) {
                    if (System.currentTimeMillis() - screenshakeStart > 100 * eventScript[commandStart + 1]) {
                        addEffect(new SceneChange(180));
                        screenshakeStart = 0L;
                        cameraShakeX = 0;
                        cameraShakeY = 0;
                        break;
                    }
                } else {
                    screenshakeStart = System.currentTimeMillis();
                }

                // Offsets are -8 to 7 px and change every frame while the shake lasts.
                cameraShakeX = randomInt(16) - 8;
                cameraShakeY = randomInt(16) - 8;
                return;

            // Moves the actor with id arg 1 from npcs into the party. Id 3 is inserted at slot
            // 2, which needs at least two heroes already present. Equipment joins items, and
            // the actor's groupStates entry becomes 2.
            case 5:
                Enumeration enumeration = activeUnits.elements();
                Actor actor;
                do {
                    if (!enumeration.hasMoreElements()) {
                        eventStep++;
                        return;
                    }
                } while ((actor = (Actor) enumeration.nextElement()).id != eventScript[commandStart + 1]);
                actor.halt();
                actor.team = 0;
                npcs.removeElement(actor);
                if (actor.id == 3) {
                    heroes.insertElementAt(actor, 2);
                } else {
                    heroes.addElement(actor);
                }
                if (actor.weapon != null) {
                    items.addElement(actor.weapon);
                }
                if (actor.armour != null) {
                    items.addElement(actor.armour);
                }
                groupStates[actor.group] = 2;

                break;

            case 6: {
                byte states[];
                // Arg 1 of 1 tests questStates, any other value eventStates; arg 2 is the index
                // and arg 3 the expected value.
                switch (eventScript[commandStart + 1]) {
                    default:
                        states = eventStates;
                        break;

                    case 1:
                        states = questStates;
                        break;
                }
                // Commands 6, 17 and 9 form if/else/end. When the test fails, the loop stops on
                // the next 17 or 9 and the increment at the end steps past it. There is no nesting
                // count, so the first 17 or 9 closes the block. A 17 or 9 must follow, or the scan
                // runs off the end of commandStarts.
                if (states[eventScript[commandStart + 2]] != (byte) eventScript[commandStart + 3]) {
                    int op;
                    do {
                        eventStep++;
                    } while ((op = eventScript[commandStarts[eventStep]]) != 17 && op != 9);
                }
            }
            break;

            // Reverse of case 5: the hero goes to npcs, loses its equipment from items, and
            // its groupStates entry returns to 0.
            case 7:
                Enumeration enumeration1 = heroes.elements();
                Actor unit;
                do {
                    if (!enumeration1.hasMoreElements()) {
                        eventStep++;
                        return;
                    }
                } while ((unit = (Actor) enumeration1.nextElement()).id != eventScript[commandStart + 1]);
                unit.team = 1;
                heroes.removeElement(unit);

                npcs.addElement(unit);
                items.removeElement(unit.weapon);
                items.removeElement(unit.armour);
                groupStates[unit.group] = 0;
                break;

            case 8:
                // eventStates is also indexed by event id, so this clears the flag of the running
                // event.
                this.eventStates[this.currentEventId] = 0;
                break;

            case 10:
                // Opens the between-levels menu for the next level number; the command stays
                // current.
                clear();
                betweenMenu.previewLevel = betweenMenu.nextLevel = currentLevel + 1;
                betweenMenu.refresh();
                return;

            case 11:
                // state 5 is set before enterState so its level set-up runs, loading level arg 1
                // at arrival point arg 2.
                state = 5;
                clear();
                currentLevel = eventScript[commandStart + 1];
                checkpointIndex = eventScript[commandStart + 2];
                enterState();
                return;

            case 12: {
                byte value = (byte) eventScript[commandStart + 2];
                byte group = (byte) eventScript[commandStart + 1];
                // A value of 2 is never overwritten here; only case 7 clears it. Setting 2 also
                // drops every NPC with that group.
                if (groupStates[group] != 2) {
                    groupStates[group] = value;
                    if (value == 2) {
                        actor = null;
                        for (int k = npcs.size() - 1; k >= 0; k--) {
                            if ((actor = (Actor) npcs.elementAt(k)).group == group) {
                                npcs.removeElementAt(k);
                                actor.halt();
                            }
                        }
                    }
                }
            }
            break;

            case 13:
                // Commands 13 and 14 set itemFlags and itemTiers entries, which chests and battle
                // drops read.
                itemFlags[eventScript[commandStart + 1]] = (byte) eventScript[commandStart + 2];
                break;

            case 14:
                itemTiers[eventScript[commandStart + 1]] = (byte) eventScript[commandStart + 2];
                break;

            case 15: {
                showHelpOnce(eventScript[commandStart + 1]);

                break;
            }
            case 16: {
                Actor target;
                // Sets the behavior value of the first active unit with the id, if one exists.
                if ((target = findActorById(eventScript[commandStart + 1])) != null) {
                    target.behavior = (byte) eventScript[commandStart + 2];
                }
                break;
            }
            case 17: {

                while ((eventScript[commandStarts[++eventStep]]) != 9) ;

                break;
            }
            case 18: {
                // All heroes are placed near the given tile; setting the camera to 0 lets
                // updateCamera slide it to them at 10 px per frame.
                int col = eventScript[commandStart + 1];
                int row = eventScript[commandStart + 2];

                Enumeration enumeration2 = heroes.elements();
                while (enumeration2.hasMoreElements()) {
                    (unit = (Actor) enumeration2.nextElement()).halt();
                    placeSpriteAt(unit, col, row);

                    cameraX = 0;
                    cameraY = 0;
                    unit.updatePosition();
                }

                break;
            }
            case 19: {
                int id = eventScript[commandStart + 1];
                int action = eventScript[commandStart + 2];
                // Arg 3 of 1 includes engaged units, otherwise only those not engaged; action 1
                // activates them and any other value halts them.
                int engagedToo = eventScript[commandStart + 3];

                Enumeration enumeration3 = activeUnits.elements();
                while (enumeration3.hasMoreElements()) {
                    if ((unit = (Actor) enumeration3.nextElement()).id == id
                            && (engagedToo == 1 || !unit.engaged)) {
                        switch (action) {

                            case 1:
                                unit.activate();
                                break;

                            default:
                                unit.halt();
                                break;
                        }

                    }
                }
                break;
            }

            case 20: {
                // Clears engaged and acting on matching units; arg 2 works as in command 19.
                int id = eventScript[commandStart + 1];
                int engagedToo = eventScript[commandStart + 2];

                Enumeration enumeration4 = activeUnits.elements();
                while (enumeration4.hasMoreElements()) {
                    if ((unit = (Actor) enumeration4.nextElement()).id == id
                            && (engagedToo == 1 || !unit.engaged)) {
                        unit.engaged = false;

                        unit.acting = false;
                    }
                }
                break;
            }
            case 21:
                int id = eventScript[commandStart + 1];
                Enumeration enumeration5 = activeUnits.elements();
                while (enumeration5.hasMoreElements()) {
                    // When several actors share the id, all are selected and encounterType comes from
                    // the last.
                    if ((unit = (Actor) enumeration5.nextElement()).id == id) {
                        unit.selected = true;
                        unit.highlighted = true;
                        encounterType = unit.type;
                    }
                }

                break;

            case 22:

                // updateField sets up the battle on its next run instead of checking triggers.
                battlePending = true;

                break;

            default:
                break;
        }
        eventStep++;
    }

    public final Actor findActorById(int id) {
        Actor found = null;
        // Returns the first active unit with the id, or null.
        for (int k = 0; k < activeUnits.size(); k++) {
            if (((Actor) activeUnits.elementAt(k)).id == id) {
                found = (Actor) activeUnits.elementAt(k);
                break;
            }
        }
        return found;
    }

    /**
     * Draws the failure screen before clearing the lists, so the final frame still shows the
     * actors. reason indexes texts.failureMessages.
     */
    public final void showGameOver(int reason) {
        battleActive = false;
        imageLoader.refresh();
        render(graphics);
        // Mode 4 on red and 0 on green and blue keeps only the brightest channel, as red at full
        // strength.
        applyChannelFilter(graphics, 4, 0, 0, 100);

        TextRenderer.setDefaultFont(graphics);
        textRenderer.drawText("游戏失败！", 88, 59, 17);
        textRenderer.drawText(texts.failureMessages[reason], 88, 169, 17);
        state = 102;
        renderFrame();
        this.flushGraphics();
        noticeTimer = 0;
        effects.removeAllElements();
        actionQueue.removeAllElements();
        battleActive = false;
        battlePending = false;
        triggerAreas.removeAllElements();
        eventList.removeAllElements();
        activeUnits.removeAllElements();
        battleUnits.removeAllElements();
        npcs.removeAllElements();
        pickups.removeAllElements();
    }

    /**
     * Fills a size x size block of mapFlags from (x, y) with value.
     */
    public final void fillSquare(int x, int y, byte value, int size) {

        // Cells past the right or bottom edge are skipped; an out-of-range negative start throws
        // inside the try and is printed.
        for (int dy = 0; dy < size; dy++) {
            for (int dx = 0; dx < size; dx++) {
                try {
                    if ((dy + y) < mapHeight
                            && (dx + x) < mapWidth) {
                        mapFlags[dy + y][dx + x] = value;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

    }

    public final int readShort(byte[] buffer, int pos) {
        // The low byte is added as a signed value: bytes 60, 1 give 60 + 256 = 316, and bytes -16,
        // 0 give -16.
        return 0 + buffer[pos] + (buffer[pos + 1] << 8);
    }

    public final int elementSize() {
        // Bytes per int in the save layouts.
        return 4;
    }

    public final void writeInt(int value, byte[] buffer, int pos) {
        encodeInt(value, buffer, pos);
    }

    public final int readInt(byte[] buffer, int pos) {
        return decodeInt(buffer, pos);
    }

    // Little-endian, stored with an offset of Integer.MIN_VALUE
    public final int decodeInt(byte[] buffer, int pos) {
        int ret = 0;
        int b;
        for (int i = 0; i < elementSize(); i++) {
            if ((b = buffer[pos + i]) < 0) {
                b += 256;
            }
            ret += (b << (i * 8));

        }
        // Example: 0 is stored as 00 00 00 80, because adding MIN_VALUE only sets the top bit;
        // decoding sums to MIN_VALUE and subtracting it gives 0.
        ret -= Integer.MIN_VALUE;
        return ret;
    }

    public final void encodeInt(int value, byte[] buffer, int pos) {
        // The shift is arithmetic, but only the low byte of each step is stored, so the sign bits
        // do not matter.
        value += Integer.MIN_VALUE;
        for (int j = 0; j < elementSize(); j++) {
            buffer[pos + j] = (byte) (value & 0xFF);
            value >>= 8;
        }
    }

    // Little-endian, stored with an offset of Long.MIN_VALUE
    public final long readLong(byte[] buffer, int pos) {
        long ret = 0;
        for (int i = 0; i < 8; i++) {
            long b;
            if ((b = buffer[pos + i]) < 0) {
                b += 256;
            }
            // b is a long, so shifts up to 56 keep all eight bytes.
            ret += (b << (i * 8));
        }
        ret -= Long.MIN_VALUE;

        return ret;
    }

    public final void writeLong(long l, byte[] bytes, int pos) {
        l += Long.MIN_VALUE;
        for (int i = 0; i < 8; i++) {
            bytes[pos + i] = (byte) (l & 0xFF);
            l >>= 8;
        }
    }

    // Stores every third row of 52 values (taking every third entry of rgbRow)
    public final void storeThumbnailRow(int[] rgbRow) {
        // scannedRows counts calls. The first call allocates 3328 ints, which is 64 rows of 52, or 13312
        // bytes.
        if (scannedRows == 0) {
            thumbnailBytes = new byte[3328 * elementSize()];
        }
        for (int i = 0; i < 1; i++) {
            if (scannedRows++ % 3 == 0) {
                int size = elementSize();
                // The fourth call has scannedRows 4, which gives row 1 at byte offset 208. Beyond 192
                // calls the row falls outside thumbnailBytes.
                int offset = (scannedRows - 1) / 3 * 52 * size;
                for (int j = 0; j < 52; j++) {
                    // Reads rgbRow[0] through rgbRow[153], so rgbRow needs at least 154 entries.
                    writeInt(rgbRow[j * 3],
                            thumbnailBytes, offset);
                    offset += size;
                }
            }
        }
    }

    public final void loadThumbnail(byte[] bytes) {
        if (thumbnail == null) {
            thumbnail = new int[3328];
        }

        int pos = 0;
        // Reads the full 64 x 52 layout that storeThumbnailRow writes, so bytes must hold at least 13312
        // bytes. thumbnail is allocated once and then reused.
        for (int i = 0; i < 64; i++) {
            for (int j = 0; j < 52; j++) {
                thumbnail[i * 52 + j] = readInt(bytes, pos);
                pos += elementSize();
            }

        }

    }

    public final byte[] toSaveBytes() {
        // Layout is money, then a count followed by records for keyItems, items and
        // specialItems. Counts of 2, 0 and 1 give 16 + 3 record sizes.
        byte[] bytes = new byte[4 + 4 + keyItems.size() * SaveRecord.byteSize()
                + 4 + items.size() * SaveRecord.byteSize() + 4 + specialItems.size() * SaveRecord.byteSize()];
        int pos = 0;
        encodeInt(money, bytes, 0);
        pos += 4;
        encodeInt(keyItems.size(), bytes, 4);
        pos += 4;
        for (int j = 0; j < keyItems.size(); j++) {
            ((SaveRecord) keyItems.elementAt(j)).write(bytes, pos, this);
            pos += SaveRecord.byteSize();
        }
        encodeInt(items.size(), bytes, pos);
        pos += 4;
        for (int j = 0; j < items.size(); j++) {
            ((SaveRecord) items.elementAt(j)).write(bytes, pos, this);
            pos += SaveRecord.byteSize();
        }
        encodeInt(specialItems.size(), bytes, pos);
        pos += 4;
        for (int j = 0; j < specialItems.size(); j++) {
            ((SaveRecord) specialItems.elementAt(j)).write(bytes, pos, this);
            pos += SaveRecord.byteSize();
        }
        return bytes;
    }

    public final byte[] packState() {
        // The layout is raw bytes per flag array, 8 bytes per timer, then currentLevel (4), inLevel (1)
        // and playTime (8). No lengths are stored, so a reader needs the same array sizes.
        byte[] bytes = new byte[1 * questStates.length + 1 * eventStates.length + 8 * levelSeeds.length + 1 * itemFlags.length + 1 * groupStates.length
                + 1 * itemTiers.length + 1 * helpShown.length + 4 + 1 + 8];
        int pos = 0;
        int j;
        for (j = 0; j < questStates.length; j++) {
            bytes[pos] = questStates[j];
            pos++;
        }
        for (j = 0; j < eventStates.length; j++) {
            bytes[pos] = eventStates[j];
            pos++;
        }
        for (j = 0; j < levelSeeds.length; j++) {
            writeLong(levelSeeds[j], bytes, pos);
            pos += 8;
        }
        for (j = 0; j < itemFlags.length; j++) {
            bytes[pos] = itemFlags[j];
            pos++;
        }
        for (j = 0; j < groupStates.length; j++) {
            bytes[pos] = groupStates[j];
            pos++;
        }
        for (j = 0; j < itemTiers.length; j++) {
            bytes[pos] = itemTiers[j];
            pos++;
        }
        for (j = 0; j < helpShown.length; j++) {
            bytes[pos] = helpShown[j];
            pos++;
        }
        encodeInt(currentLevel, bytes, pos);
        pos += 4;
        bytes[pos] = (byte) (inLevel ? 1 : 0);
        pos++;
        // playTime gains the time since the last pack or load, then endTime moves up so the same
        // stretch is not counted twice.
        playTime += currentTime - endTime;
        endTime = currentTime;
        writeLong(playTime, bytes, pos);
        return bytes;
    }

    public final void loadSaveRecords(byte[] bytes) {
        int pos = 0;
        // Reverses toSaveBytes: money, then three counted lists of SaveRecord; each list is
        // replaced, not merged.
        money = decodeInt(bytes, 0);
        pos += 4;
        int keyItemCount = decodeInt(bytes, 4);
        pos += 4;
        keyItems.removeAllElements();
        for (int i = 0; i < keyItemCount; i++) {
            SaveRecord record;
            (record = new SaveRecord()).read(bytes, pos, this);
            pos += record.byteSize();
            keyItems.addElement(record);
        }
        int size = decodeInt(bytes, pos);
        pos += 4;
        items.removeAllElements();
        for (int i = 0; i < size; i++) {
            SaveRecord record;
            (record = new SaveRecord()).read(bytes, pos, this);
            pos += record.byteSize();
            items.addElement(record);
        }
        size = decodeInt(bytes, pos);
        pos += 4;
        specialItems.removeAllElements();
        for (int i = 0; i < size; i++) {
            SaveRecord record;
            (record = new SaveRecord()).read(bytes, pos, this);
            pos += record.byteSize();
            specialItems.addElement(record);
        }

    }

    public final byte[] packHeroes() {
        // A 4-byte count then each hero's bytes; sizes come from byteSize per hero, so records may
        // differ in length.
        int len = 4;
        Enumeration enumeration = heroes.elements();
        while (enumeration.hasMoreElements()) {
            Actor hero = (Actor) enumeration.nextElement();
            len += hero.byteSize();
        }
        byte[] bytes = new byte[len];
        int pos = 0;
        encodeInt(heroes.size(), bytes, 0);
        pos += 4;
        enumeration = heroes.elements();
        while (enumeration.hasMoreElements()) {
            Actor hero = (Actor) enumeration.nextElement();
            hero.write(bytes, pos);
            pos += hero.byteSize();
            System.out.println(hero.name);
        }
        return bytes;
    }

    public final void unpackHeroes(byte[] data) {
        int pos = 0;
        int size = decodeInt(data, 0);
        pos += 4;
        heroes.removeAllElements();
        for (int i = 0; i < size; i++) {
            Actor hero;
            (hero = new Actor()).read(data, pos);
            pos += hero.byteSize();
            System.out.println(hero.name);
            heroes.addElement(hero);
        }
        // player becomes the first hero read; an empty list leaves player as it was.
        if (heroes.size() > 0) {
            player = (Actor) heroes.elementAt(0);
        }
    }

    /**
     * Same layout as packHeroes. Unlike unpackHeroes, unpackNpcs leaves player untouched.
     */
    public final byte[] packNpcs() {
        int len = 4;
        Enumeration enumeration = npcs.elements();
        while (enumeration.hasMoreElements()) {
            Actor npc = (Actor) enumeration.nextElement();
            len += npc.byteSize();
        }
        byte[] bytes = new byte[len];
        int pos = 0;
        encodeInt(npcs.size(), bytes, 0);
        pos += 4;
        enumeration = npcs.elements();
        while (enumeration.hasMoreElements()) {
            Actor npc = (Actor) enumeration.nextElement();
            npc.write(bytes, pos);
            pos += npc.byteSize();
        }
        return bytes;
    }

    public final void unpackNpcs(byte[] data) {
        // The npc list is replaced with the units read; activeUnits is rebuilt separately by
        // enterLevel.
        int pos = 0;
        int size = decodeInt(data, 0);
        pos += 4;
        npcs.removeAllElements();
        for (int i = 0; i < size; i++) {
            Actor npc;
            (npc = new Actor()).read(data, pos);
            pos += npc.byteSize();
            npcs.addElement(npc);
        }

    }

  /**
   * The save is a fixed layout with no length fields: each array is filled in order, sized by its
   * current length, then a 4-byte currentLevel, a 1-byte inLevel and an 8-byte playTime. Resizing
   * any of these arrays shifts every later field, so the writer of record 2 must change with it.
   */
  public final void restoreState(byte[] save) {
    int readPointer = 0;
    for (int i = 0; i < questStates.length; i++) {
      questStates[i] = save[readPointer++];
    } // for

    for (int i = 0; i < eventStates.length; i++) {
      eventStates[i] = save[readPointer++];
    } // for

    for (int i = 0; i < levelSeeds.length; i++) {
      levelSeeds[i] = readLong(save, readPointer);
      readPointer = readPointer + 8;
    } // for

    for (int i = 0; i < itemFlags.length; i++) {
      itemFlags[i] = save[readPointer++];
    } // for

    for (int i = 0; i < groupStates.length; i++) {
      groupStates[i] = save[readPointer++];
    } // for

    for (int i = 0; i < itemTiers.length; i++) {
      itemTiers[i] = save[readPointer++];
    } // for

    for (int i = 0; i < helpShown.length; i++) {
      helpShown[i] = save[readPointer++];
    } // for

    currentLevel = readInt(save, readPointer);
    readPointer = readPointer + 4;

    inLevel = (save[readPointer++] != 0);

    playTime = readLong(save, readPointer);
    // Play time restarts counting from currentTime rather than from the moment of loading.
    endTime = currentTime;
  }

  public final void saveRecords() {
    RecordStore rs = null;
    try {
      // The slot store named by messageData[0] is deleted and made again with seven empty records,
      // then records 1 to 7 get items, state, heroes, npcs, thumbnail, preview and layout choices.
      RecordStore.deleteRecordStore("" + messageData[0]);
    } catch (Exception e) {
    } // catch

    try {
      rs = RecordStore.openRecordStore("" + messageData[0], true);

      rs.addRecord(null, 0, 0);
      rs.addRecord(null, 0, 0);
      rs.addRecord(null, 0, 0);
      rs.addRecord(null, 0, 0);
      rs.addRecord(null, 0, 0);
      rs.addRecord(null, 0, 0);
      rs.addRecord(null, 0, 0);

      byte[] data = toSaveBytes();
      rs.setRecord(1, data, 0, data.length);

      data = packState();
      rs.setRecord(2, data, 0, data.length);

      data = packHeroes();
      rs.setRecord(3, data, 0, data.length);

      data = packNpcs();
      rs.setRecord(4, data, 0, data.length);

      // thumbnailBytes must already exist; applyChannelFilter fills it whenever a dimmed snapshot
      // is made.
      rs.setRecord(5, thumbnailBytes, 0, thumbnailBytes.length);

      int offset = 0;
      // 25 bytes = currentLevel 4 + money 4 + one stat byte 1 + playTime 8 + save clock 8, which is
      // the order loadSlotPreview reads them in.
      byte[] preview = new byte[25];
      // 200 is the value loadSlotPreview checks to show menuTexts[13] instead of a stage name, so
      // real currentLevel values must never be 200.
      writeInt((inLevel ? currentLevel : 200), preview, offset);
      offset = offset + 4;

      writeInt(money, preview, offset);
      offset = offset + 4;

      // Stat 8 plus one is stored as the preview's third value.
      preview[offset++] = (byte)(player.stats.values[8] + 1);

      writeLong(playTime, preview, offset);
      offset = offset + 8;

      writeLong(System. currentTimeMillis(), preview, offset);

      rs.setRecord(6, preview, 0, preview.length);

      rs.setRecord(7, layoutChoices, 0, layoutChoices.length);

      rs.closeRecordStore();
    } catch (Exception ex) {
      ex.printStackTrace();
      try {
        rs.closeRecordStore();
      } catch (Exception e) {
      } // catch
    } // catch

    // The system record is rewritten after every save, including one that failed.
    saveSystemRecord();
  }

  public final void loadRecords() {
    RecordStore rs;
    try {
      rs = RecordStore.openRecordStore("" + messageData[0], false);

      // Records are read in slot order; an exception stops the reads and leaves earlier values
      // applied.
      loadSaveRecords(rs.getRecord(1));

      restoreState(rs.getRecord(2));

      savedHeroes = rs.getRecord(3);

      savedNpcs = rs.getRecord(4);

      layoutChoices = rs.getRecord(7);
      if (layoutChoices == null) layoutChoices = new byte[0];

      rs.closeRecordStore();
    } catch (Exception ex) {
      ex.printStackTrace();
    } // catch

    // A save made inside a level enters it again through state 5, which reads savedHeroes and
    // savedNpcs; otherwise the heroes are unpacked here and the between-levels menu opens.
    if (inLevel) {
      state = 5;
      enterState();
    } else {
      unpackHeroes(savedHeroes);
      betweenMenu.refresh();
    } // if..else

    // The buffers are cleared only after the branch above has had a chance to use them. While
    // savedNpcs is non-null, loadScenes skips the NPC list and enterLevel calls
    // unpackNpcs; while savedHeroes is non-null, heroes are not moved to the level start.
    savedNpcs = null;
    savedHeroes = null;

    saveSystemRecord();
  }

  public final void resetGame() {
    // Sets up a new game: one new hero as player, quest 0 open, events at 1 with listed ones at 2,
    // groups at 1 with listed ones at 0, item tiers 0 to 2 on, level 0 at entry 0, and state 5 for
    // the caller to enter.
    playTime = 0;
    endTime = currentTime;

    keyItems.removeAllElements();
    items.removeAllElements();
    heroes.removeAllElements();

    heroes.addElement(player = new Actor(0, 0, 0, 0, (byte)1, false, 10000, 10000, 10000));
    player.turns = 0;
    // The new hero's equipment goes into items with its slots emptied.
    if (player.weapon != null) {
      items.addElement(player.weapon);
      for (int j = 0; j < player.weapon.count; j++) {
        if (player.weapon.slots[j] != null) {
          player.weapon.slots[j] = null;
        } // if
      } // for
    } // if
    if (player.armour != null) {
      items.addElement(player.armour);
      for (int j = 0; j < player.armour.count; j++) {
        if (player.armour.slots[j] != null) {
          player.armour.slots[j] = null;
        } // if
      } // for
    } // if

    // The indexing below needs eventStates of at least 169 entries and groupStates at least 50.
    int i;
    for (i = 0; i < questStates.length; i++) {
      questStates[i] = 0;
    } // for
    questStates[0] = 1;

    for (i = 0; i < eventStates.length; i++) {
      eventStates[i] = 1;
    } // for

    eventStates[10] = 2;
    eventStates[7] = 2;
    eventStates[9] = 2;
    eventStates[3] = 2;
    eventStates[4] = 2;
    eventStates[11] = 2;
    eventStates[15] = 2;
    eventStates[12] = 2;
    eventStates[23] = 2;
    eventStates[19] = 2;
    eventStates[18] = 2;
    eventStates[22] = 2;
    eventStates[21] = 2;
    eventStates[37] = 2;
    eventStates[39] = 2;
    eventStates[43] = 2;
    eventStates[59] = 2;
    eventStates[57] = 2;
    for (i = 73; i <= 99; i++) {
      eventStates[i] = 2;
    } // for
    eventStates[137] = 2;
    for (i = 160; i <= 168; i++) {
      eventStates[i] = 2;
    } // for

    for (i = 0; i < levelSeeds.length; i++) {
      levelSeeds[i] = 0L;
    } // for

    for (i = 0; i < itemFlags.length; i++) {
      itemFlags[i] = 0;
    } // for

    for (i = 0; i < groupStates.length; i++) {
      groupStates[i] = 1;
    } // for

    groupStates[0] = 0;

    groupStates[1] = 0;

    groupStates[5] = 0;

    groupStates[3] = 0;
    groupStates[4] = 0;

    groupStates[7] = 0;
    groupStates[9] = 0;
    groupStates[10] = 0;

    groupStates[17] = 0;
    groupStates[19] = 0;
    groupStates[49] = 0;
    groupStates[20] = 0;
    groupStates[48] = 0;
    groupStates[34] = 0;
    groupStates[21] = 0;
    groupStates[22] = 0;
    groupStates[25] = 0;
    groupStates[23] = 0;
    groupStates[24] = 0;
    groupStates[29] = 0;
    groupStates[27] = 0;
    groupStates[28] = 0;
    groupStates[30] = 0;
    groupStates[31] = 0;
    groupStates[32] = 0;
    groupStates[33] = 0;

    for (i = 0; i < itemTiers.length; i++) {
      itemTiers[i] = 0;
    } // for
    itemTiers[0] = 1;
    itemTiers[1] = 1;
    itemTiers[2] = 1;

    for (i = 0; i < helpShown.length; i++) {
      helpShown[i] = 0;
    } // for

    currentLevel = 0;
    checkpointIndex = 0;

    layoutChoices = new byte[0];

    state = 5;
  }

  public final void loadSlotPreview(int slot) {
    RecordStore rs;
    try {
      rs = RecordStore.openRecordStore("" + slot, false);

      loadThumbnail(rs.getRecord(5));

      byte[] preview = rs.getRecord(6);

      int offset = 0;
      int chapter;
      // A stored level of 200 means the save was made outside a level.
      if ((chapter = readInt(preview, offset)) == 200) {
        slotTexts[0] = texts.menuTexts[13];
      } else if (chapter >= 0) {
        // A level l shows stageNames[l + 1]; negative values, the generated levels, show
        // statusTexts[0].
        slotTexts[0] = texts.stageNames[chapter + 1];
      } else {
        slotTexts[0] = texts.statusTexts[0];
      } // if..else

      offset = offset + 4;
      slotTexts[1] = "" + readInt(preview, offset);

      offset = offset + 4;
      slotTexts[2] = "" + preview[offset++];

      long savedPlayTime = readLong(preview, offset);
      offset = offset + 8;
      // Play time becomes hh:mm:ss: 3725000 ms gives 01:02:05.
      long elapsed = savedPlayTime / 1000;
      int seconds = (int) elapsed % 60;
      elapsed = elapsed / 60;
      int minutes = (int) elapsed % 60;
      int hours = (int) elapsed / 60;
      slotTexts[3] = (hours < 10 ? "0" : "") + hours + ((minutes < 10) ? ":0" : ":") + minutes + ((seconds < 10) ? ":0" : ":") + seconds;

      Calendar cal = Calendar. getInstance();
      cal.setTime(new Date(readLong(preview, offset)));
      // Shown as day/month/year hour:minute, with no zero padding.
      slotTexts[4] = "" + cal.get(Calendar.DAY_OF_MONTH) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.YEAR) + " " + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE);

      rs.closeRecordStore();
    } catch (Exception e) {
      // Any failure, including a missing slot, clears thumbnail; slotTexts keep their earlier
      // contents.
      thumbnail = null;
    } // catch
  }

  public final void loadSystemRecord() {
    RecordStore rs;

    try {
      rs = RecordStore.openRecordStore("system", false);

      messageData = rs.getRecord(1);
      secretFlags = rs.getRecord(2);

      rs.closeRecordStore();

      // The record is accepted only if it has 5 bytes, carries the tag 10 in byte 1, and has a
      // secretFlags sized to secretSequences; otherwise every save is wiped.
      if ((messageData.length != 5) || (messageData[1] != 10) || (secretFlags.length != secretSequences.length)) {
        resetSystemRecords();
      } // if
    } catch (Exception e) {
      resetSystemRecords();
    } // catch

    // Volume comes from byte 2, which is 100 after a reset.
    volume = messageData[2];
  }

  public final void saveSystemRecord() {
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore("system", false);

      // The tag loadSystemRecord checks is written back on every save.
      messageData[1] = 10;
      rs.setRecord(1, messageData, 0, messageData.length);

      rs.setRecord(2, secretFlags, 0, secretFlags.length);

      rs.closeRecordStore();
    } catch (Exception ex) {
      ex.printStackTrace();
      try {
        rs.closeRecordStore();
      } catch (Exception e) {
      } // catch
    } // catch
  }

  public final void resetSystemRecords() {
    try {
      // Deletes the system store, slot stores 0 to 4 and the store named net, ignoring any that
      // are missing, then writes fresh defaults.
      RecordStore.deleteRecordStore("system");
    } catch (Exception e) {
    } // catch

    int i;
    for (i = 0; i < 5; i++) {
      try {
        RecordStore.deleteRecordStore("" + i);
      } catch (Exception e) {
      } // catch
    } // for

    try {
      RecordStore.deleteRecordStore("net");
    } catch (Exception e) {
    } // catch

    // Byte 0 names the slot store used by saveRecords and loadRecords, byte 1 is the tag checked
    // on load, and byte 2 is read into volume.
    messageData = new byte[] {
      (byte)-1, 10, 100, 1, 1
    };
    secretFlags = new byte[secretSequences.length];

    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore("system", true);

      rs.addRecord(null, 0, 0);
      rs.addRecord(null, 0, 0);

      rs.setRecord(1, messageData, 0, messageData.length);

      rs.setRecord(2, secretFlags, 0, secretFlags.length);

      rs.closeRecordStore();
    } catch (Exception ex) {
      try {
        rs.closeRecordStore();
      } catch (Exception e) {
      } // catch
    } // catch
  }

  public final void enterLevel(int entry, int pos) {
    int i;

    // Entering a level clears the battle hold, unloads images 4 to 238 and empties every level
    // list before the new level fills them.
    battleHeld = false;

    imageLoader.removeRange(4, 238);

    this.arrivalPoint = pos;

    noticeTimer = 0;

    effects.removeAllElements();
    actionQueue.removeAllElements();

    battleActive = false;

    battlePending = false;
    triggerAreas.removeAllElements();
    eventList.removeAllElements();

    activeUnits.removeAllElements();
    npcs.removeAllElements();
    pickups.removeAllElements();

    for (i = 0; i < fieldImageFlags.length; i++) {
      fieldImageFlags[i] = 0;
    } // for

    // Negative entries use the room generator; the others read a map file.
    if (entry < 0) {
      // loadLevel must fill blockedTiles, since the map size is taken from it.
      loadLevel(entry , this.arrivalPoint );

      mapWidth = blockedTiles[0].length;
      mapHeight = blockedTiles.length;

      for (i = 57; i <= 72; i++) {
        fieldImageFlags[i] = 1;
      } // for
      for (i = 17; i <= 26; i++) {
        fieldImageFlags[i] = 1;
      } // for
      for (i = 4; i <= 12; i++) {
        fieldImageFlags[i] = 1;
      } // for
    } else {
      // Map files are named by level + 1 and hold width and height as 16-bit values, then one byte
      // per cell, row by row.
      DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/res/" + (entry + 1) + ".map"));
      byte[] header = new byte[4];
      try {
        for (i = 0; i < 4; i++) {
          header[i] = dis.readByte();
        } // for
      } catch (Exception e) {
        e.printStackTrace();
      } // catch
      mapWidth = readShort(header, 0);
      mapHeight = readShort(header, 2);

      // mapData, mapFlags and blockedTiles are sized from the header, so a header value above 127
      // in its low byte changes the size read.
      mapData = new byte[mapHeight][mapWidth];
      mapFlags = new byte[mapHeight][mapWidth];

      blockedTiles = new byte[mapHeight][mapWidth];

      for (int k = 0; k < mapHeight; k++) {
        for (int j = 0; j < mapWidth; j++) {
          try {
            // Map bytes are stored offset by 128, so raw 0x85 reads as -123, becomes -251, and the
            // byte cast gives tile 5; raw bytes below 0x80 give negative values that cannot index
            // tileIds.
            mapData[k][j] = (byte)(dis.readByte() - 128);
          } catch (Exception e) {
            e.printStackTrace();
          } // catch

          // markOccupied sees the raw tile value, so it must run before the tileIds lookup
          // replaces it.
          markOccupied(k, j);

          mapData[k][j] = tileIds[mapData[k][j]];
          fieldImageFlags[mapData[k][j]] = 1;
        } // for
      } // for k

      try {
        dis.close();
      } catch (Exception e) {
        e.printStackTrace();
      } // catch

      if (fieldImageFlags[43] != 0) {
        fieldImageFlags[54] = 1;
        fieldImageFlags[55] = 1;
      } // if
      if (fieldImageFlags[44] != 0) {
        fieldImageFlags[54] = 1;
        fieldImageFlags[55] = 1;
      } // if
      if (fieldImageFlags[37] != 0) {
        fieldImageFlags[37] = 1;
      } // if

      for (i = 17; i <= 26; i++) {
        fieldImageFlags[i] = 1;
      } // for
      for (i = 4; i <= 12; i++) {
        fieldImageFlags[i] = 1;
      } // for

      // Tiles 28 and 37 also mark a 3x3 or 2x2 block of mapFlags with their id.
      for (int k = 0; k < mapHeight; k++) {
        for (int j = 0; j < mapWidth; j++) {
          if (mapData[k][j] == 28) {
            fillSquare(j, k, (byte) 28, 3);
          } // if

          if (mapData[k][j] == 37) {
            fillSquare(j, k, (byte) 37, 2);
          } // if
        } // for
      } // for k

      // Events, trigger areas and npcs are read after the map, so the level setups below see them.
      loadScenes(entry);

      // The per-level setup runs after loadScenes, so it sees that level's npcs and lists.
      switch (entry) {
      case 0:
        setupLevel0();
        break;
      case 1:
        setupLevel1();
        break;
      case 2:
        setupLevel2();
        break;
      case 3:
        setupLevel3();
        break;
      case 4:
        setupLevel4();
        break;
      case 5:
        setupLevel5();
        break;
      case 6:
        setupLevel6();
        break;
      case 7:
        setupLevel7();
        break;
      case 8:
        setupLevel8();
        break;
      case 9:
        setupLevel9();
        break;
      case 10:
        setupLevel10();
        break;
      case 11:
        setupLevel11();
        break;
      default:
        break;
      } // switch entry

      // Only chests whose flag is still 0 are placed, so opened chests stay gone.
      int[][] spawn = itemSpawns[entry];
      for (i = 0; i < spawn.length; i++) {
        if (itemFlags[spawn[i][0]] == 0) {
          pickups.addElement(spawn[i]);
        } // if
      } // for i
    } // if

    // Battle rolls get a fresh clock seed on each level entry, unlike generated layouts.
    battleRandom = new Random(System. currentTimeMillis());

    // Every level has two sides: 0 controlled by input, 1 by the AI.
    sideCount = 2;

    aiControlled = new byte[] {
      0 , 1	
    };

    // Saved npcs replace those just loaded from the level data.
    if (savedNpcs != null) {
      unpackNpcs(savedNpcs);
    } // if

    Actor sprite;
    int gx, gy;
    // Level 8 moves the first kind-10 NPC to tile x 5..34, y 2..56, then adds effect 119 covering
    // 10 tiles left and right and 12 tiles up and down of the last NPC, in 16-pixel units. For
    // example, gx 20 spans x 160 to 480.
    if (entry == 8) {
      gx = randomInt(30) + 5;
      gy = randomInt(55) + 2;
      for (Enumeration e = npcs.elements(); e.hasMoreElements();) {
        sprite = (Actor) e.nextElement();
        if (sprite.type == 10) {
          placeSpriteAt(sprite, gx, gy);
          break;
        } // if
      } // for

      sprite = (Actor) npcs.lastElement();
      gx = sprite.pixelX / 16;
      gy = sprite.pixelY / 16;

      triggerAreas.addElement(new int[] {
        119, (gx - 10) * 16, (gy - 12) * 16, (gx + 10) * 16, (gy + 12) * 16
      });
    } // if

    // Without a saved color buffer, heroes start at the tile and facing that the level setup put
    // in arrivalX, arrivalY and arrivalDirection.
    if (savedHeroes == null) {
      for (Enumeration e = heroes.elements(); e.hasMoreElements();) {
        sprite = (Actor) e.nextElement();
        sprite.pixelX = arrivalX * 16;
        sprite.pixelY = arrivalY * 16;
        sprite.direction = arrivalDirection;
      } // for
    } else {
      unpackHeroes(savedHeroes);
    } // if..else

    // The camera starts centred on the player: 79 and 95 are half of the play area.
    cameraX = player.pixelX - 79;
    cameraY = player.pixelY - 95;
    // Heroes are added before npcs, so heroes come first in activeUnits.
    for (Enumeration e = heroes.elements(); e.hasMoreElements();) {
      activeUnits.addElement(e.nextElement());
    } // for
    for (Enumeration e = npcs.elements(); e.hasMoreElements();) {
      activeUnits.addElement(e.nextElement());
    } // for

    for (Enumeration e = heroes.elements(); e.hasMoreElements();) {
      ((Actor) e.nextElement()).prepare();
    } // for
    // Units not yet active are activated and their first four image ids flagged; image slot 8 is
    // flagged for every unit.
    for (Enumeration e = activeUnits.elements(); e.hasMoreElements();) {
      sprite = (Actor) e.nextElement();
      if (!sprite.active) {
        sprite.activate();

        fieldImageFlags[GameTables.unitImageIds[sprite.type][0]] = 1;
        fieldImageFlags[GameTables.unitImageIds[sprite.type][1]] = 1;
        fieldImageFlags[GameTables.unitImageIds[sprite.type][2]] = 1;
        fieldImageFlags[GameTables.unitImageIds[sprite.type][3]] = 1;
      } // if

      fieldImageFlags[GameTables.unitImageIds[sprite.type][8]] = 1;
    } // for

    // Image 238 draws chests, so it is loaded only when the level has one.
    if (pickups.size() > 0) {
      fieldImageFlags[238] = 1;
    } // if

    fieldImageFlags[56] = 1;

    // In the field the camera may show the whole map.
    clipX = 0;
    clipY = 0;
    clipRight = mapWidth;
    clipBottom = mapHeight;

    // The look-ahead starts fully toward the player's facing.
    leadX = 16 * player.dirX(player.direction);
    leadY = 16 * player.dirY(player.direction);
  }

  public final void loadScenes(int offset) {
    DataInputStream dis;
    try {
      // scenes.pak holds, per numbered level, three lists: events, trigger areas and npcs. Each
      // list is a record count, each record an int count followed by that many ints; earlier
      // levels are skipped by reading through their lists.
      dis = new DataInputStream(getClass().getResourceAsStream("/res/scenes.pak"));

      while (offset > 0) {
        offset--;

        for (int i = 0; i < 3; i++) {
          int rCnt = dis.readInt();
          while (rCnt > 0) {
            rCnt--;

            int nRows = dis.readInt();
            while (nRows > 0) {
              nRows--;

              dis.readInt();
            } // while
          } // while
        } // for
      } // while

      // l3 el bada2
      int nPlans = dis.readInt();
      eventList.removeAllElements();
      while (nPlans > 0) {
        nPlans--;

        int elemCnt = dis.readInt();
        int[] data = new int[elemCnt];

        for (int i = 0; i < elemCnt; i++) {
          data[i] = dis.readInt();
        } // for

        eventList.addElement(data);
      } // for nPlans
      // l3 el nehayh

      // l3 el bada2
      nPlans = dis.readInt();
      triggerAreas.removeAllElements();
      while (nPlans > 0) {
        nPlans--;

        int elemCnt = dis.readInt();
        int[] data = new int[elemCnt];

        for (int i = 0; i < elemCnt; i++) {
          data[i] = dis.readInt();
        } // for

        triggerAreas.addElement(data);
      } // for nPlans
      // l3 el nehayh

      if (savedNpcs == null) {
        // l3 el bada2
        nPlans = dis.readInt();
        npcs.removeAllElements();
        while (nPlans > 0) {
          nPlans--;

          int elemCnt = dis.readInt();
          int[] data = new int[elemCnt];

          for (int i = 0; i < elemCnt; i++) {
            data[i] = dis.readInt();
          } // for

          // NPC types whose groupStates entry is 2 are not spawned; resetGame only writes 0 and 1,
          // so a new game spawns every NPC in the file.
          if (groupStates[data[0]] != 2) {
            // Record values 1 to 4 and 6 to 8 are passed to the Actor constructor in order, value
            // 0 as its group and value 5 as a boolean.
            Actor sprite = new Actor(data[1], data[2], data[3], data[4], (byte)data[0], data[5] != 0, data[6], data[7], data[8]);

            // Each NPC entry needs at least 9 ints; a tenth one, when present, sets the facing.
            if (data.length > 9) {
              sprite.direction = data[9];
            } // if

            npcs.addElement(sprite);
          } // if
        } // for nPlans

        // l3 el nehayh
      } // if

      dis.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    } // cathc
  }

  public final void setupLevel0() {
    // arrivalPoint holds the pos passed to enterLevel and picks the start tile and facing; any other
    // value keeps the previous ones.
    switch (arrivalPoint) {
    case 0:
      arrivalX = 34;
      arrivalY = 24;
      arrivalDirection = 0;
      break;
    case 1:
      arrivalX = 22;
      arrivalY = 5;
      arrivalDirection = 3;
      break;
    case 2:
      arrivalX = 3;
      arrivalY = 24;
      arrivalDirection = 1;
      break;
    } // switch
  }

    /**
     * Sets the start cell and track for arrivalPoint; any other value leaves the previous values in
     * place.
     */
    public final void setupLevel1() {
        switch (arrivalPoint) {
            case 0:
                arrivalX = 28;
                arrivalY = 37;
                arrivalDirection = 2;
                return;
            case 1:
                arrivalX = 32;
                arrivalY = 7;
                arrivalDirection = 0;
                return;
            case 2:
                arrivalX = 33;
                arrivalY = 28;
                arrivalDirection = 0;
                break;
            default:
                break;
        }
    }

    public final void setupLevel2() {
        switch (arrivalPoint) {
            case 0:
                arrivalX = 5;
                arrivalY = 35;
                arrivalDirection = 1;
                break;
            case 1:
                arrivalX = 40;
                arrivalY = 28;
                arrivalDirection = 0;
                break;
            default:
                break;
        }
        // Both scene changes are pushed whatever arrivalPoint is, including unhandled values.
        addEffect(new SceneChange(180000));
        addEffect(new SceneChange(180000));
    }

    public final void setupLevel3() {
        switch (arrivalPoint) {
            case 0:
                arrivalX = 10;
                arrivalY = 47;
                arrivalDirection = 2;
                break;
            case 1:
                arrivalX = 40;
                arrivalY = 40;
                arrivalDirection = 1;
                break;
            default:
                break;
        }
        addEffect(new SceneChange(180000));
        addEffect(new SceneChange(180000));
    }

    public final void setupLevel4() {
        switch (arrivalPoint) {
            case 0:
                arrivalX = 4;
                arrivalY = 29;
                arrivalDirection = 1;
                return;
            case 1:
                arrivalX = 43;
                arrivalY = 31;
                arrivalDirection = 0;
                break;
            default:
                break;
        }
    }

    public final void setupLevel5() {
        switch (arrivalPoint) {
            case 0:
                arrivalX = 3;
                arrivalY = 40;
                arrivalDirection = 1;
                return;
            case 1:
                arrivalX = 2;
                arrivalY = 15;
                arrivalDirection = 0;
                break;
            default:
                break;
        }
    }

    public final void setupLevel6() {
        switch (arrivalPoint) {
            case 0:
                arrivalX = 2;
                arrivalY = 19;
                arrivalDirection = 1;
                break;
            case 1:
                arrivalX = 25;
                arrivalY = 20;
                arrivalDirection = 0;
                break;
            default:
                break;
        }
        // pick once which entry of each group is left out
        if (layoutChoices.length == 0) {
            layoutChoices = new byte[5];
            layoutChoices[0] = (byte) randomInt(3);
            layoutChoices[1] = (byte) randomInt(2);
            layoutChoices[2] = (byte) randomInt(4);
            layoutChoices[3] = (byte) randomInt(3);
            layoutChoices[4] = (byte) randomInt(4);
        }
        // Each set is a group of trigger areas sharing one event id; the entry chosen in
        // layoutChoices is left out of each group.
        int[][] firstSet = {{68, 128, 384, 144, 432}, {68, 128, 512, 144, 576}, {68, 128, 640, 144, 704}};
        for (int k = 0; k < firstSet.length; k++) {
            if (layoutChoices[0] != k) {
                // The row array itself goes into triggerAreas; each call builds new arrays.
                triggerAreas.addElement(firstSet[k]);
            }
        }
        int[][] secondSet = {{69, 288, 112, 304, 192}, {69, 272, 528, 304, 592}};
        for (int k = 0; k < secondSet.length; k++) {
            if (layoutChoices[1] != k) {
                triggerAreas.addElement(secondSet[k]);
            }
        }
        int[][] thirdSet = {{70, 448, 32, 464, 96}, {70, 448, 192, 464, 256}, {70, 448, 336, 464, 400},
                {70, 448, 560, 464, 624}};
        for (int k = 0; k < thirdSet.length; k++) {
            if (layoutChoices[2] != k) {
                triggerAreas.addElement(thirdSet[k]);
            }
        }
        int[][] fourthSet = {{71, 608, 224, 624, 288}, {71, 608, 368, 624, 432}, {71, 608, 624, 624, 688}};
        for (int k = 0; k < fourthSet.length; k++) {
            if (layoutChoices[3] != k) {
                triggerAreas.addElement(fourthSet[k]);
            }
        }
        addEffect(new SceneChange(180000));
    }

    public final void setupLevel7() {
        switch (arrivalPoint) {
            case 0:
                arrivalX = 25;
                arrivalY = 10;
                arrivalDirection = 1;
                break;
            case 1:
                arrivalX = 4;
                arrivalY = 18;
                arrivalDirection = 0;
                break;
            default:
                break;
        }
        addEffect(new SceneChange(180000));
        addEffect(new SceneChange(180000));
    }

    public final void setupLevel8() {
        switch (arrivalPoint) {
            case 0:
                arrivalX = 55;
                arrivalY = 15;
                arrivalDirection = 1;
                break;
            case 1:
                arrivalX = 8;
                arrivalY = 5;
                arrivalDirection = 0;
                break;
            case 2:
                arrivalX = 36;
                arrivalY = 29;
                arrivalDirection = 0;
                break;
            default:
                break;
        }
        addEffect(new SceneChange(180000));
    }

    public final void setupLevel9() {
        switch (arrivalPoint) {
            case 0:
                arrivalX = 52;
                arrivalY = 6;
                arrivalDirection = 1;
                return;
            case 1:
                arrivalX = 4;
                arrivalY = 6;
                arrivalDirection = 0;
                return;
            case 2:
                arrivalX = 48;
                arrivalY = 52;
                arrivalDirection = 0;
                break;
            default:
                break;
        }
    }

    public final void setupLevel10() {
        switch (arrivalPoint) {
            case 0:
                arrivalX = 52;
                arrivalY = 52;
                arrivalDirection = 1;
                return;
            case 1:
                arrivalX = 40;
                arrivalY = 13;
                arrivalDirection = 0;
                break;
            default:
                break;
        }
    }

    public final void setupLevel11() {
        switch (arrivalPoint) {
            case 0:
                arrivalX = 2;
                arrivalY = 57;
                arrivalDirection = 1;
                break;
            case 1:
                arrivalX = 53;
                arrivalY = 56;
                arrivalDirection = 0;
                break;
            default:
                break;
        }
        addEffect(new SceneChange(180000));
    }

    /**
     * Marks in blockedTiles the footprint of the object at map cell (r, c), chosen by tileIds of its
     * map byte, so the byte must be a valid non-negative index. Only some shapes clip to the grid;
     * the others need the object far enough from the edge.
     */
    public final void markOccupied(int r, int c) {
        // mark the cells covered by the tile's shape as blocked
        switch (tileIds[mapData[r][c]]) {
            // Case 33 marks the cells just left of the object and four to its right.
            case 33:
                blockedTiles[r][c - 1] = 1;
                blockedTiles[r][c + 4] = 1;
                break;

            case 34:
            case 35:
                blockedTiles[r][c] = 1;

                if ((c + 1) < mapWidth) {
                    blockedTiles[r][c + 1] = 1;
                }

                break;

            case 36:
                try {
                    blockedTiles[r - 1][c - 2] = 1;
                    blockedTiles[r - 1][c - 1] = 1;
                    blockedTiles[r - 1][c] = 1;
                    blockedTiles[r - 1][c + 1] = 1;

                    blockedTiles[r][c - 2] = 1;
                    blockedTiles[r][c - 1] = 1;
                    blockedTiles[r][c] = 1;
                    blockedTiles[r][c + 1] = 1;
                } catch (Exception err) {
                    err.printStackTrace();
                }

                break;

            // Each neighbour is bounds-checked, so this 2x2 footprint clips at the map edge.
            case 37:
                blockedTiles[r][c] = 1;

                if ((c + 1) < blockedTiles[0].length) {
                    blockedTiles[r][c + 1] = 1;
                }

                if ((r + 1) < blockedTiles.length) {
                    blockedTiles[r + 1][c] = 1;

                    if ((c + 1) < blockedTiles[0].length) {
                        blockedTiles[r + 1][c + 1] = 1;
                    }
                }
                break;

            case 38:
                blockedTiles[r][c] = 1;
                blockedTiles[r][c + 1] = 1;
                blockedTiles[r][c + 2] = 1;
                break;

            case 40:
                blockedTiles[r][c] = 1;
                break;

            case 41:
                blockedTiles[r][c] = 1;

                if ((c + 1) < mapWidth) {
                    blockedTiles[r][c + 1] = 1;
                }

                if ((c + 2) < mapWidth) {
                    blockedTiles[r][c + 2] = 1;
                }
                break;

            case 42:
                if (r > 0) {
                    blockedTiles[r][c] = 1;
                    blockedTiles[r][c + 3] = 1;
                }

                if ((r - 1) > 0) {
                    blockedTiles[r - 1][c] = 1;
                    blockedTiles[r - 1][c + 1] = 1;
                    blockedTiles[r - 1][c + 2] = 1;
                    blockedTiles[r - 1][c + 3] = 1;
                }

                break;

            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
                blockedTiles[r][c] = 1;
                break;

            case 48:
                blockedTiles[r][c - 1] = 1;
                blockedTiles[r][c] = 1;
                blockedTiles[r][c + 1] = 1;
                blockedTiles[r][c + 2] = 1;

                blockedTiles[r + 1][c - 1] = 1;
                blockedTiles[r + 1][c] = 1;
                blockedTiles[r + 1][c + 1] = 1;
                blockedTiles[r + 1][c + 2] = 1;

                blockedTiles[r + 2][c - 1] = 1;
                blockedTiles[r + 2][c] = 1;
                blockedTiles[r + 2][c + 1] = 1;
                blockedTiles[r + 2][c + 2] = 1;
                break;

            case 49:
                blockedTiles[r - 2][c] = 1;
                blockedTiles[r - 2][c + 1] = 1;

                blockedTiles[r - 1][c - 2] = 1;
                blockedTiles[r - 1][c - 1] = 1;
                blockedTiles[r - 1][c] = 1;
                blockedTiles[r - 1][c + 1] = 1;
                blockedTiles[r - 1][c + 2] = 1;

                blockedTiles[r][c - 3] = 1;
                blockedTiles[r][c - 2] = 1;
                blockedTiles[r][c - 1] = 1;
                blockedTiles[r][c] = 1;
                blockedTiles[r][c + 1] = 1;
                blockedTiles[r][c + 2] = 1;

                blockedTiles[r + 1][c - 2] = 1;
                blockedTiles[r + 1][c - 1] = 1;
                blockedTiles[r + 1][c] = 1;
                break;

            case 50:
                blockedTiles[r][c] = 1;
                blockedTiles[r][c + 1] = 1;
                blockedTiles[r][c + 2] = 1;

                blockedTiles[r + 1][c - 1] = 1;
                blockedTiles[r + 1][c] = 1;
                blockedTiles[r + 1][c + 1] = 1;
                blockedTiles[r + 1][c + 2] = 1;
                break;

            case 51:
                blockedTiles[r - 1][c - 1] = 1;
                blockedTiles[r - 1][c] = 1;
                blockedTiles[r - 1][c + 1] = 1;

                blockedTiles[r][c - 1] = 1;
                blockedTiles[r][c] = 1;
                blockedTiles[r][c + 1] = 1;
                blockedTiles[r][c + 2] = 1;

                blockedTiles[r + 1][c - 1] = 1;
                blockedTiles[r + 1][c] = 1;
                blockedTiles[r + 1][c + 1] = 1;
                blockedTiles[r + 1][c + 2] = 1;
                break;

            case 52:
                blockedTiles[r - 1][c - 1] = 1;
                blockedTiles[r - 1][c] = 1;
                blockedTiles[r - 1][c + 1] = 1;

                blockedTiles[r][c - 1] = 1;
                blockedTiles[r][c] = 1;
                blockedTiles[r][c + 1] = 1;
                break;

            case 53:
                blockedTiles[r - 1][c] = 1;
                blockedTiles[r][c] = 1;
                blockedTiles[r + 1][c] = 1;

                blockedTiles[r - 2][c - 1] = 1;
                blockedTiles[r - 1][c - 1] = 1;
                blockedTiles[r][c - 1] = 1;

                blockedTiles[r - 2][c - 2] = 1;
                blockedTiles[r - 1][c - 2] = 1;
                blockedTiles[r][c - 2] = 1;

                blockedTiles[r - 2][c - 3] = 1;
                blockedTiles[r - 1][c - 3] = 1;
                blockedTiles[r][c - 3] = 1;

                blockedTiles[r - 1][c + 1] = 1;
                blockedTiles[r][c + 1] = 1;
                blockedTiles[r + 1][c + 1] = 1;

                blockedTiles[r - 1][c + 2] = 1;
                blockedTiles[r][c + 2] = 1;
                blockedTiles[r + 1][c + 2] = 1;

                blockedTiles[r][c + 3] = 1;
                break;

            default:
                break;
        }

        // A raw map byte of 42 blocks its own cell whatever tileIds maps it to.
        if (mapData[r][c] == 42) {
            blockedTiles[r][c] = 1;
        }
    }

    public final void placeSprite(Actor aSprite) {
        // Moves the sprite to the nearest free spot around its current tile.
        placeSpriteAt(aSprite, aSprite.tileX, aSprite.tileY);
    }

    public final void placeSpriteAt(Actor aSprite, int c, int r) {
        // The sprite moves to the nearest free spot and refreshes from its new tile.
        byte[] spot = findFreeSpot(aSprite, c, r);

        aSprite.tileX = spot[0];
        aSprite.tileY = spot[1];
        aSprite.refresh();
    }

    public final byte[] findFreeSpot(Actor aSprite, int aCol, int aRow) {
        byte[] spot = {0, 0};
        int maxX = aCol;
        int minX = aCol;
        int maxY = aRow;
        int minY = aRow;

        int currentDist;
        int dy;
        boolean fits;

        // search outward by manhattan distance for a spot where the sprite fits
        for (int dist = 0; dist < 100; dist++) {
            for (int row = minY; row <= maxY; row++) {
                for (int col = minX; col <= maxX; col++) {
                    currentDist = Math.abs(row - aRow) + Math.abs(col - aCol);

                    if (currentDist == dist) {
                        fits = true;

                        for (dy = 0; (dy < aSprite.tileHeight) && fits; dy++) {
                            for (int dx = 0; (dx < aSprite.tileWidth) && fits; dx++) {
                                if (this.blockedTiles[row + dy][col + dx] != 0) {
                                    fits = false;
                                }
                            }
                        }

                        if (fits) {
                            // Spots are stored as bytes, so coordinates must stay below 128.
                            spot[0] = (byte) col;
                            spot[1] = (byte) row;

                            return spot;
                        }
                    }
                }
            }

            minX = Math.max((minX - 1), 0);
            minY = Math.max((minY - 1), 0);
            maxX = Math.min((maxX + 1), blockedTiles[0].length - 1);
            maxY = Math.min((maxY + 1), blockedTiles.length - 1);
        }

        return spot;
    }

    public final void stampShapes(byte[][] m, byte[][] stamp) {
        // Marks blocked rectangles in m for decoration codes in stamp: 17 a 4x5 block ending at
        // the cell, 19 2x4, 20 3x3, and 22 3x3 without its top-left cell.
        int width = stamp[0].length;
        int height = stamp.length;

        for (int r = 0; r < height; r++) {
            for (int c = 0; c < width; c++) {
                switch (stamp[r][c]) {
                    case 17:
                        fillRect(m, c - 3, r - 4, 4, 5);
                        break;

                    case 19:
                        fillRect(m, c - 1, r - 3, 2, 4);
                        break;

                    case 20:
                        fillRect(m, c - 2, r - 2, 3, 3);
                        break;

                    case 22:
                        fillRect(m, c - 2, r - 2, 3, 3);

                        m[r - 2][c - 2] = 0;
                        break;

                    default:
                        break;
                }
            }
        }
    }

    public final void fillRect(byte[][] m, int rx, int ry, int rw, int rh) {
        // Cells outside m throw inside the try and are skipped one by one.
        int maxX = rx + rw;
        int maxY = ry + rh;

        for (int y = ry; y < maxY; y++) {
            for (int x = rx; x < maxX; x++) {
                try {
                    m[y][x] = 1;
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        }
    }

    public final int generateLayout(int rows, int cols, int minRooms, int flag_isTest) {
        // Builds rooms in 6x6-tile cells, links each to its nearest left and upper neighbours
        // through doors, prunes, floods reachability from the first room and repeats until at
        // least minRooms rooms remain.
        int roomCount;
        int r;
        do {
            this.cellGrid = new int[rows][cols][14];

            for (int ry = 0; ry < rows; ry++) {
                for (int cx = 0; cx < cols; cx++) {
                    // Each cell holds a room with 60% chance.
                    if (Math.abs(layoutRandom.nextInt() % 100) < 60) {
                        this.cellGrid[ry][cx][0] = 1;

                        // column span
                        int left = Math.abs(layoutRandom.nextInt() % 3);
                        this.cellGrid[ry][cx][1] = left + 0;
                        int extraWidth = Math.abs(layoutRandom.nextInt() % (3 - this.cellGrid[ry][cx][1]));
                        this.cellGrid[ry][cx][2] = this.cellGrid[ry][cx][1] + 2 + extraWidth + cx * 6;
                        this.cellGrid[ry][cx][1] += cx * 6;

                        // row span
                        int top = Math.abs(layoutRandom.nextInt() % 1);
                        this.cellGrid[ry][cx][3] = top + 1;
                        int extraHeight = Math.abs(layoutRandom.nextInt() % (2 - this.cellGrid[ry][cx][3]));
                        this.cellGrid[ry][cx][4] = this.cellGrid[ry][cx][3] + 3 + extraHeight + ry * 6;
                        this.cellGrid[ry][cx][3] += ry * 6;

                        // link to the nearest filled cell on the left
                        int c = 0;
                        this.cellGrid[ry][cx][5] = -1;

                        while ((cx + c) > 0) {
                            c--;

                            if (this.cellGrid[ry][cx + c][0] == 0) {
                                continue;
                            }

                            // The door row lies between the room's top and two rows above its
                            // bottom; the neighbour's right door gets the same row and its row
                            // span stretches to include it and the row below.
                            int door = Math.abs(layoutRandom.nextInt() %
                                    (this.cellGrid[ry][cx][4] - this.cellGrid[ry][cx][3] - 2 + 1));
                            this.cellGrid[ry][cx][5] = this.cellGrid[ry][cx][3] + door;
                            this.cellGrid[ry][cx + c][7] = this.cellGrid[ry][cx][5];

                            if (this.cellGrid[ry][cx + c][3] > this.cellGrid[ry][cx + c][7]) {
                                this.cellGrid[ry][cx + c][3] = this.cellGrid[ry][cx + c][7];
                            }

                            if (this.cellGrid[ry][cx + c][4] < this.cellGrid[ry][cx + c][7] + 2) {
                                this.cellGrid[ry][cx + c][4] = this.cellGrid[ry][cx + c][7] + 2;
                            }

                            break;
                        }

                        // link to the nearest filled cell above
                        r = 0;
                        this.cellGrid[ry][cx][6] = -1;

                        while ((ry + r) > 0) {
                            r--;

                            if (this.cellGrid[ry + r][cx][0] == 0) {
                                continue;
                            }

                            // The door column lies within the room's columns; the upper
                            // neighbour's bottom door matches and its column span stretches to
                            // include it.
                            int door = Math.abs(layoutRandom.nextInt() %
                                    (this.cellGrid[ry][cx][2] - this.cellGrid[ry][cx][1] - 1 + 1));
                            this.cellGrid[ry][cx][6] = this.cellGrid[ry][cx][1] + door;
                            this.cellGrid[ry + r][cx][8] = this.cellGrid[ry][cx][6];

                            if (this.cellGrid[ry + r][cx][1] > this.cellGrid[ry + r][cx][8]) {
                                this.cellGrid[ry + r][cx][1] = this.cellGrid[ry + r][cx][8];
                            }

                            if (this.cellGrid[ry + r][cx][2] < this.cellGrid[ry + r][cx][8] + 1) {
                                this.cellGrid[ry + r][cx][2] = this.cellGrid[ry + r][cx][8] + 1;
                            }

                            break;
                        }

                        // Right and bottom doors start unset; rooms further right or below fill
                        // them when they link back.
                        this.cellGrid[ry][cx][7] = -1;
                        this.cellGrid[ry][cx][8] = -1;
                    }
                }
            }

            // drop rooms without any exit
            for (int ry = 0; ry < (rows - 1); ry++) {
                for (int cx = 0; cx < (cols - 1); cx++) {
                    // Only cells before the last row and column are checked here.
                    if ((this.cellGrid[ry][cx][0] != 0) &&
                            (this.cellGrid[ry][cx][5] < 0) &&
                            (this.cellGrid[ry][cx][7] < 0) &&
                            (this.cellGrid[ry][cx][8] < 0) &&
                            (this.cellGrid[ry][cx][6] < 0)) {
                        this.cellGrid[ry][cx][0] = 0;
                    }
                }
            }

            // randomly close either the right or the bottom exit of rooms that have both
            for (int ry = 0; ry < (rows - 1); ry++) {
                for (int cx = 0; cx < (cols - 1); cx++) {
                    if ((this.cellGrid[ry][cx][0] != 0) &&
                            (this.cellGrid[ry][cx][7] >= 0) &&
                            (this.cellGrid[ry][cx][8] >= 0) &&
                            (Math.abs(layoutRandom.nextInt() % 100) < 40)) {
                        if (Math.abs(layoutRandom.nextInt() % 2) != 0) {
                            r = 1;

                            // The matching door on the neighbour is cleared as well, so both sides
                            // agree.
                            while (this.cellGrid[ry][cx + r][0] == 0) {
                                r++;
                            }

                            this.cellGrid[ry][cx][7] = -1;
                            this.cellGrid[ry][cx + r][5] = -1;
                        } else {
                            r = 1;

                            while (this.cellGrid[ry + r][cx][0] == 0) {
                                r++;
                            }

                            this.cellGrid[ry][cx][8] = -1;
                            this.cellGrid[ry + r][cx][6] = -1;
                        }
                    }
                }
            }

            // seed the reachability fill with the first filled room
            boolean searching = true;

            for (int ry = 0; (ry < rows) && searching; ry++) {
                for (int cx = 0; cx < cols; cx++) {
                    if (this.cellGrid[ry][cx][0] != 0) {
                        this.cellGrid[ry][cx][9] = 1;
                        searching = false;
                        break;
                    }
                }
            }

            boolean changed;

            // Flood fill: each reached room not yet expanded marks the rooms behind its doors as
            // reached, until a pass changes nothing.
            do {
                changed = false;

                for (int ry = 0; ry < rows; ry++) {
                    for (int cx = 0; cx < cols; cx++) {
                        if ((this.cellGrid[ry][cx][0] != 0) && (this.cellGrid[ry][cx][9] != 0) && (this.cellGrid[ry][cx][10] == 0)) {
                            changed = true;
                            this.cellGrid[ry][cx][10] = 1;

                            // left exit
                            if (this.cellGrid[ry][cx][5] >= 0) {
                                r = -1;

                                while (this.cellGrid[ry][cx + r][0] == 0) {
                                    r--;
                                }

                                this.cellGrid[ry][cx + r][9] = 1;
                            }

                            // right exit
                            if (this.cellGrid[ry][cx][7] >= 0) {
                                r = 1;

                                while (this.cellGrid[ry][cx + r][0] == 0) {
                                    r++;
                                }

                                this.cellGrid[ry][cx + r][9] = 1;
                            }

                            // top exit
                            if (this.cellGrid[ry][cx][6] >= 0) {
                                r = -1;

                                while (this.cellGrid[ry + r][cx][0] == 0) {
                                    r--;
                                }

                                this.cellGrid[ry + r][cx][9] = 1;
                            }

                            // bottom exit
                            if (this.cellGrid[ry][cx][8] >= 0) {
                                r = 1;

                                while (this.cellGrid[ry + r][cx][0] == 0) {
                                    r++;
                                }

                                this.cellGrid[ry + r][cx][9] = 1;
                            }
                        }
                    }
                }
            } while (changed);

            // remove unreachable rooms
            for (int ry = 0; ry < rows; ry++) {
                for (int cx = 0; cx < cols; cx++) {
                    if (this.cellGrid[ry][cx][9] == 0) {
                        this.cellGrid[ry][cx][0] = 0;
                    }
                }
            }

            // count active rooms
            roomCount = 0;
            // Only rooms outside the last row and column count toward minRooms.
            for (int y = 0; y < (rows - 1); y++) {
                for (int x = 0; x < (cols - 1); x++) {
                    if (this.cellGrid[y][x][0] != 0) {
                        roomCount++;
                    }
                }
            }
        } while (roomCount < minRooms);

        return roomCount;
    }

    public final byte[][] buildBlockMask(int rows, int cols, int minX, int minY,
                                         int maxX, int maxY) {
        // The mask starts blocked and each room's inclusive rectangle is opened, then corridors:
        // left and right doors open two rows, top and bottom doors one column.
        byte[][] mask = new byte[maxY - minY][maxX - minX];
        for (int r = 0; r < mask.length; r++) {
            for (int c = 0; c < mask[0].length; c++) {
                mask[r][c] = 1;
            }
        }
        for (int gx = 0; gx < rows; gx++) {
            for (int gy = 0; gy < cols; gy++) {
                if (cellGrid[gx][gy][0] != 0) {
                    for (int y = cellGrid[gx][gy][3]; y <= cellGrid[gx][gy][4]; y++) {
                        for (int x = cellGrid[gx][gy][1]; x <= cellGrid[gx][gy][2]; x++) {
                            mask[y - minY][x - minX] = 0;
                        }
                    }
                    if (cellGrid[gx][gy][5] >= 0) {
                        int dy;
                        // dy walks left to the nearest room; the corridor starts at the cell after
                        // it, where that room's right-door corridor ends, so the two meet.
                        for (dy = 0; cellGrid[gx][gy + dy - 1][0] == 0; dy--) {
                            ;
                        }
                        for (int k = 0; k < 2; k++) {
                            for (int x = ( gy + dy ) * 6; x < cellGrid[gx][gy][1]; x++) {
                                mask[cellGrid[gx][gy][5] + k - minY][x - minX] = 0;
                            }
                        }
                    }
                    if (cellGrid[gx][gy][6] >= 0) {
                        int dx;
                        for (dx = 0; cellGrid[gx + dx - 1][gy][0] == 0; dx--) {
                            ;
                        }
                        for (int k = 0; k < 1; k++) {
                            for (int y = ( gx + dx ) * 6; y < cellGrid[gx][gy][3]; y++) {
                                mask[y - minY][cellGrid[gx][gy][6] + k - minX] = 0;
                            }
                        }
                    }
                    // The right-door corridor runs from the room's right edge to the end of its
                    // own cell.
                    if (cellGrid[gx][gy][7] >= 0) {
                        for (int k = 0; k < 2; k++) {
                            for (int x = cellGrid[gx][gy][2]; x < ( gy + 1 ) * 6; x++) {
                                mask[cellGrid[gx][gy][7] + k - minY][x - minX] = 0;
                            }
                        }
                    }
                    if (cellGrid[gx][gy][8] >= 0) {
                        for (int k = 0; k < 1; k++) {
                            for (int y = cellGrid[gx][gy][4]; y < ( gx + 1 ) * 6; y++) {
                                mask[y - minY][cellGrid[gx][gy][8] + k - minX] = 0;
                            }
                        }
                    }
                }
            }
        }

        return mask;
    }

    public final void buildWallLayers() {

        // Layer 1 flags each mask cell: an open cell above an open one gets 32; a blocked cell
        // gets 8, 1, 4 or 0x10 for open floor below, right, left or above.
        int lastCol = layers[0][0].length - 1;
        int lastRow = layers[0].length - 1;

        layers[1] = new byte[lastRow + 1][lastCol + 1];
        for (int y = 1; y <= lastRow - 1; y++) {
            for (int x = 1; x <= lastCol - 1; x++) {
                if (layers[0][y][x] == 0) {
                    if (layers[0][y + 1][x] == 0)
                        layers[1][y][x] = 32;
                } else {
                    if (layers[0][y + 1][x] == 0)
                        layers[1][y][x] |= 8;
                    if (layers[0][y][x + 1] == 0)
                        layers[1][y][x] |= 1;
                    if (layers[0][y][x - 1] == 0)
                        layers[1][y][x] |= 4;
                    if (layers[0][y - 1][x] == 0)
                        layers[1][y][x] |= 0x10;
                }
            }
        }

        // Layers 2 and 3 are three times finer: layer 2 copies the mask into 3x3 blocks, and layer
        // 3 gets one decoration code per flagged cell.
        layers[2] = new byte[( lastRow + 1 ) * 3][( lastCol + 1 ) * 3];
        layers[3] = new byte[( lastRow + 1 ) * 3][( lastCol + 1 ) * 3];
        for (int y = 0; y <= lastRow; y++) {
            for (int x = 0; x <= lastCol; x++) {
                for (int dy = 0; dy < 3; dy++) {
                    for (int dx = 0; dx < 3; dx++) {
                        layers[2][y * 3 + dy][x * 3 + dx] = layers[0][y][x];
                    }
                }

                switch (layers[1][y][x]) {
                case 32:
                    layers[3][y * 3 + 1][x * 3 + 1] = 10;
                    break;
                default:
                    if ((layers[1][y][x] & 8) != 0) {
                        if (Math.abs(layoutRandom.nextInt() % 100) < 20) {
                            if (layoutRandom.nextInt() > 0) {
                                layers[3][y * 3 + 1][x * 3 + 1] = 5;
                            } else {
                                layers[3][y * 3 + 1][x * 3 + 1] = 6;
                            }
                        } else {
                            // Wall faces use code 5 or 6 with 20% chance, otherwise 3 or 4, with 3
                            // twice as likely; code 7 goes in the sub-cell above.
                            layers[3][y * 3 + 1][x * 3 + 1] = (byte) ( Math.max(0, Math.abs(layoutRandom.nextInt() % 3) - 1) + 3 );
                        }

                        layers[3][( y - 1 ) * 3 + 2][x * 3 + 1] = 7;
                    }
                    if ((layers[1][y][x] & 1) != 0) {
                        layers[3][( y - 1 ) * 3 + 1][x * 3 + 2] = 1;
                    }
                    if ((layers[1][y][x] & 4) != 0) {
                        layers[3][( y - 1 ) * 3 + 1][x * 3] = 2;
                    }
                    if ((layers[1][y][x] & 0x10) != 0) {
                        layers[3][( y - 1 ) * 3][x * 3 + 1] = 8;
                    }
                    break;
                }
            }
        }

        int endY = lastRow * 3;
        int endX = lastCol * 3;
        // Each blocked sub-cell also blocks the three above it; the scan runs downward, so a cell
        // copied upward is not copied again.
        for (int py = 3; py <= endY; py++) {
            for (int px = 0; px <= endX; px++) {
                if (layers[2][py][px] != 0) {
                    layers[2][py - 1][px] = layers[2][py][px];
                    layers[2][py - 2][px] = layers[2][py][px];
                    layers[2][py - 3][px] = layers[2][py][px];
                }
            }
        }
    }

    public final void loadLevel(int levelNo, int arrivalEntry) {
        layers = new byte[5][][];
        // Generated levels are indexed -level - 1, so -1 uses row 0 of each table.
        int idx = -levelNo - 1;
        int w = levelSizes[idx][0];
        int h = levelSizes[idx][1];

        // A seed of 0 means the level has not been generated yet. Keeping the first seed makes
        // every later visit rebuild the same layout, but only while all layoutRandom calls below keep
        // their number and order.
        if (levelSeeds[idx] == 0L) {
            levelSeeds[idx] = System.currentTimeMillis();
        }
        layoutRandom = new Random(levelSeeds[idx]);

        // level index 11 uses a fixed hand-built map instead of a generated one
        if (idx != 11) {
            generateLayout(w, h, levelSizes[idx][2], levelSizes[idx][3]);

            // Room bounds in tiles across all rooms, then a margin of 2 before and 3 after.
            int minX = h * 6;
            int maxX = 0;
            int minY = w * 6;
            int maxY = 0;
            for (int gx = 0; gx < w; gx++) {
                for (int gy = 0; gy < h; gy++) {
                    if (cellGrid[gx][gy][0] != 0) {
                        minX = Math.min(minX, cellGrid[gx][gy][1]);
                        maxX = Math.max(maxX, cellGrid[gx][gy][2]);
                        minY = Math.min(minY, cellGrid[gx][gy][3]);
                        maxY = Math.max(maxY, cellGrid[gx][gy][4]);
                    }
                }
            }

            minX -= 2;
            minY -= 2;
            maxX += 3;
            maxY += 3;

            layers[0] = buildBlockMask(w, h, minX, minY, maxX, maxY);
            buildWallLayers();

            // colCounts counts rooms per first grid index, which the exit and chest picks use.
            int[] colCounts = new int[w];
            int[] rowCounts = new int[h];
            for (int gx = 0; gx < w; gx++) {
                for (int gy = 0; gy < h; gy++) {
                    if (cellGrid[gx][gy][0] != 0) {
                        colCounts[gx]++;
                        rowCounts[gy]++;
                    }
                }
            }

            int pick = 0;
            int pickY = 0;
            int pickX = 0;
            int entryId = 300;
            int pos = 0;
            int entryCount = 0;

            // Each exit is a code, an edge flag and the code's arguments: code 1 takes level and
            // arrival point, -1 skips one value, 0 ends. Row 0 gives a bottom-edge exit to level 0
            // point 1 and a top-edge exit to level 1 point 2.
            int code = levelScript[idx][0];
            pos++;
            while (code != 0) {
                boolean searching = true;
                int areaX;
                int areaY;

                if (levelScript[idx][pos++] != 0) {

                    for (int cx = w - 1; cx >= 0 && searching; cx--) {

                        int cnt;
                        if ((cnt = colCounts[cx]) > 0) {

                            // pick chooses the n-th room without an exit in a grid line, searching
                            // from the last line down here and from the first line up for top-edge
                            // exits.
                            pick = Math.abs(layoutRandom.nextInt() % cnt) + 1;

                            for (int cy = 0; cy < h && searching; cy++) {

                                if (cellGrid[cx][cy][0] != 0 && cellGrid[cx][cy][11] == 0)
                                    pick--;

                                if (pick == 0) {
                                    cellGrid[cx][cy][11] = 1;
                                    colCounts[cx]--;
                                    pickY = cy;
                                    pickX = cx;
                                    searching = false;
                                }
                            }
                        }
                    }

                    // The exit sits at the room's middle column on its bottom row in 3x sub-cells,
                    // which are the final map's tiles; its trigger area is 3 tiles wide and one
                    // tall.
                    int markX = 3 * ( cellGrid[pickX][pickY][1] + ( cellGrid[pickX][pickY][2] - cellGrid[pickX][pickY][1] ) / 2 - minX );
                    int markY = 3 * ( cellGrid[pickX][pickY][4] - minY );
                    areaX = markX;
                    areaY = markY - 1;
                    markX++;
                    markY -= 2;
                    layers[3][markY][markX] = 15;
                    // The entry whose position in the script equals arrivalEntry becomes the arrival
                    // point. arrivalX and arrivalY get its sub-tile, and arrivalDirection is set to 2 here or
                    // 3 for top entries.
                    if (entryCount == arrivalEntry) {
                        arrivalX = areaX + 1;
                        arrivalY = areaY - 1;
                        arrivalDirection = 2;
                    }
                } else {

                    for (int cx = 0; cx < w && searching; cx++) {

                        int cnt;
                        if ((cnt = colCounts[cx]) > 0) {

                            pick = Math.abs(layoutRandom.nextInt() % cnt) + 1;

                            for (int cy = 0; cy < h && searching; cy++) {

                                if (cellGrid[cx][cy][0] != 0 && cellGrid[cx][cy][11] == 0)
                                    pick--;

                                if (pick == 0) {
                                    cellGrid[cx][cy][11] = 1;
                                    colCounts[cx]--;
                                    pickY = cy;
                                    pickX = cx;
                                    searching = false;
                                }
                            }
                        }
                    }

                    int markX = 3 * ( cellGrid[pickX][pickY][1] + ( cellGrid[pickX][pickY][2] - cellGrid[pickX][pickY][1] ) / 2 - minX );
                    // Top-edge exits sit on the room's top row, and arrivals there face down (3).
                    int markY = 3 * ( cellGrid[pickX][pickY][3] - minY );
                    areaX = markX;
                    areaY = markY;
                    markX++;
                    markY -= 2;
                    layers[3][markY][markX] = 9;
                    if (entryCount == arrivalEntry) {
                        arrivalX = areaX + 1;
                        arrivalY = areaY + 2 + 1;
                        arrivalDirection = 3;
                    }
                }

                switch (code) {
                case -1: {
                    int exitEntry[] = {
                        entryId, 10
                    };
                    pos++;
                    eventList.addElement(exitEntry);
                    break;
                }
                case 1: {
                    // Exit events: code 1 adds {id, 11, level, point}, a script whose command 11
                    // loads that level; code -1 adds {id, 10}, which opens the between-levels
                    // menu.
                    int levEntry[] = {
                        entryId, 11, levelScript[idx][pos], levelScript[idx][pos + 1]
                    };
                    pos += 2;
                    eventList.addElement(levEntry);
                    break;
                }
                default:
                    break;
                }

                // Ids start at 300, which checkTriggers fires without reading eventStates.
                int entry[] = {
                    entryId, areaX * 16, areaY * 16, ( areaX + 3 ) * 16, ( areaY + 1 ) * 16
                };

                triggerAreas.addElement(entry);
                entryId++;
                code = levelScript[idx][pos];
                pos++;
                entryCount++;
            }

            // Rooms without an exit get at most one decoration: 20% code 18 at a random spot, else
            // 20% code 16 at the centre; colCounts is restored after each line.
            for (int gx = w - 1; gx >= 0; gx--) {
                int saved = colCounts[gx];
                for (int gy = 0; gy < h; gy++) {
                    if (cellGrid[gx][gy][0] != 0 && cellGrid[gx][gy][11] == 0) {
                        if (cellGrid[gx][gy][12] == 0) {
                            if (20 > Math.abs(layoutRandom.nextInt() % 100)) {
                                cellGrid[gx][gy][12] = 1;
                                colCounts[gx]--;
                                int px = 3 * ( cellGrid[gx][gy][1] - minX ) + 3 * Math.abs(layoutRandom.nextInt() % ( cellGrid[gx][gy][2] - cellGrid[gx][gy][1] - 1 )) + 2;
                                int py = 3 * ( cellGrid[gx][gy][3] - minY ) + 3 * Math.abs(layoutRandom.nextInt() % ( cellGrid[gx][gy][4] - cellGrid[gx][gy][3] - 1 )) + 2;
                                layers[3][py][px] = 18;
                            } else {
                                if (20 > Math.abs(layoutRandom.nextInt() % 100)) {
                                    cellGrid[gx][gy][12] = 1;
                                    colCounts[gx]--;
                                    int px = 3 * ( cellGrid[gx][gy][1] - minX ) + 3 * ( cellGrid[gx][gy][2] - cellGrid[gx][gy][1] + 1 ) / 2 + 2;
                                    int py = 3 * ( cellGrid[gx][gy][3] - minY ) + 3 * ( cellGrid[gx][gy][4] - cellGrid[gx][gy][3] ) / 2 + 3;
                                    layers[3][py][px] = 16;
                                }
                            }
                        }
                    }
                }
                colCounts[gx] = saved;
            }

            for (int gx = 0; gx < w; gx++) {
                colCounts[gx] = 0;
            }

            for (int gy = 0; gy < h; gy++) {
                rowCounts[gy] = 0;
            }

            // The counts now cover rooms without an exit, for chest placement.
            for (int gx = 0; gx < w; gx++) {
                for (int gy = 0; gy < h; gy++) {
                    if (cellGrid[gx][gy][0] != 0 && cellGrid[gx][gy][11] == 0) {
                        colCounts[gx]++;
                        rowCounts[gy]++;
                    }
                }
            }

            // Chests from itemSpawns row idx + 12 go to the middle of random exit-free rooms, one
            // per room; a chest whose flag is set still uses a room but is not added.
            for (int s = 0; s < itemSpawns[idx + 12].length; s++) {

                boolean anyFree = false;

                for (int col = 0; col < colCounts.length && !anyFree; col++) {
                    if (colCounts[col] > 0) {
                        anyFree = true;
                    }
                }

                if (!anyFree) {
                    break;
                }

                while (true)
                    if (colCounts[pickX = Math.abs(layoutRandom.nextInt() % colCounts.length)] > 0) {
                        pick = Math.abs(layoutRandom.nextInt() % colCounts[pickX]) + 1;

                        for (int cy = 0; cy < h; cy++) {
                            if (cellGrid[pickX][cy][0] != 0 && cellGrid[pickX][cy][11] == 0 && cellGrid[pickX][cy][13] == 0) {
                                pick--;
                            }
                            if (pick == 0) {
                                cellGrid[pickX][cy][13] = 1;
                                colCounts[pickX]--;
                                pickY = cy;

                                int sx = 3 * ( cellGrid[pickX][pickY][1] + ( cellGrid[pickX][pickY][2] - cellGrid[pickX][pickY][1] ) / 2 - minX );
                                int sy = 3 * ( cellGrid[pickX][pickY][3] + ( cellGrid[pickX][pickY][4] - cellGrid[pickX][pickY][3] ) / 2 - minY );

                                int spawn[] = itemSpawns[idx + 12][s];
                                if (itemFlags[spawn[0]] == 0) {
                                    // The spawn array itself is changed, so its x and y hold the
                                    // last generated position.
                                    spawn[1] = sx * 16;
                                    spawn[2] = sy * 16;
                                    pickups.addElement(spawn);
                                }

                                cy = h;
                            }
                        }
                        break;
                    }
            }

            // blockedTiles and mapData are set now so placeSpriteAt works on this map; chest cells
            // are blocked while npcs are placed and cleared afterwards.
            blockedTiles = layers[2];
            mapData = layers[3];

            fillMarkedCells(1);

            if (savedNpcs == null) {

                for (int gx = 0; gx < w; gx++) {

                    int remaining = colCounts[gx];
                    for (int gy = 0; gy < h && remaining > 0; gy++) {

                        if (cellGrid[gx][gy][0] != 0 && cellGrid[gx][gy][11] == 0) {

                            remaining--;
                            for (int y = cellGrid[gx][gy][3]; y < cellGrid[gx][gy][4]; y++) {
                                for (int x = cellGrid[gx][gy][1]; x <= cellGrid[gx][gy][2]; x++) {
                                    int px = 3 * ( x - minX ) + 1;
                                    int py = 3 * ( y - minY ) + 1;

                                    int k = 0;
                                    while (k + 0 < levelTable[idx].length) {
                                        // Each room cell except the last row rolls the levelTable
                                        // pairs: level 0's {20, 12} spawns a type 12 unit in about
                                        // one cell in five.
                                        if (Math.abs(layoutRandom.nextInt() % 100) >= levelTable[idx][k]) {
                                            k += 2;
                                            continue;
                                        }
                                        Actor actor = new Actor(0, 0, levelTable[idx][k + 1], 8, (byte) 0, true, 10000, 10000, 10000);
                                        placeSpriteAt(actor, px, py);
                                        actor.initialize();
                                        npcs.addElement(actor);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            fillMarkedCells(0);
        } else {

            // The hand-built level is an 11x18 mask with three open rectangles joined top to
            // bottom.
            byte[][] mask = new byte[18][11];
            for (int r = 0; r < mask.length; r++) {
                for (int c = 0; c < mask[0].length; c++) {
                    mask[r][c] = 1;
                }
            }
            for (int r = 2; r < 5; r++) {
                for (int c = 4; c < 7; c++) {
                    mask[r][c] = 0;
                }
            }
            for (int r = 5; r < 12; r++) {
                for (int c = 2; c < 9; c++) {
                    mask[r][c] = 0;
                }
            }
            for (int r = 12; r < 16; r++) {
                for (int c = 4; c < 7; c++) {
                    mask[r][c] = 0;
                }
            }

            layers[0] = mask;
            buildWallLayers();

            if (savedNpcs == null) {
                int actorDefs[][] = {
                    {
                        0, 0x108, 0xb0, 7, 8, 1, 10000, 10000, 10000
                    }
                };

                for (int i = 0; i < actorDefs.length; i++) {
                    // Added only when groupStates at the def's first value is not 2. The remaining
                    // values are passed to the Actor constructor in order, the sixth as a boolean.
                    if (groupStates[actorDefs[i][0]] != 2) {
                        npcs.addElement(new Actor(actorDefs[i][1], actorDefs[i][2], actorDefs[i][3], actorDefs[i][4], (byte) actorDefs[i][0], actorDefs[i][5] != 0, actorDefs[i][6], actorDefs[i][7], actorDefs[i][8]));
                    }
                }
            }

            // Arrival and its exit trigger sit at tile (16, 43) of the 3x map.
            int exitX = 16;
            int exitY = 43;

            arrivalX = exitX;
            arrivalY = exitY;
            arrivalDirection = 2;

            int[][] exitDefs = {
                {
                    153, (arrivalX - 1) * 16, (arrivalY + 1) * 16, (arrivalX + 2) * 16, (arrivalY + 2) * 16
                }
            };

            for (int i = 0; i < exitDefs.length; i++) {
                // Added only while eventStates[153] is nonzero.
                if (eventStates[exitDefs[i][0]] != 0) {
                    triggerAreas.addElement(exitDefs[i]);
                }
            }

            layers[3][exitY][exitX] = 0xf;

            layers[3][30][18] = 16;

            layers[3][44][13] = 0x13;
            layers[3][41][13] = 0x13;
            layers[3][38][13] = 0x13;
            layers[3][35][13] = 0x13;

            layers[3][44][20] = 0x13;
            layers[3][41][20] = 0x13;
            layers[3][38][20] = 0x13;
            layers[3][35][20] = 0x13;

            layers[3][10][20] = 18;
            layers[3][14][16] = 18;
            layers[3][22][20] = 18;
            layers[3][28][17] = 18;
            layers[3][32][16] = 18;
            layers[3][26][10] = 17;
            layers[3][26][25] = 17;
            layers[3][20][10] = 17;
            layers[3][20][25] = 17;
            layers[3][11][14] = 17;
            layers[3][11][21] = 17;

            // Rows 0 to 11 of the blocked layer are closed between columns 4 and 24.
            for (int y = 0; y < 12; y++) {
                for (int x = 4; x < 25; x++) {
                    layers[2][y][x] = 1;
                }
            }

            layers[3][23][16] = 22;
            layers[3][30][11] = 21;
            layers[3][31][23] = 22;
            layers[3][28][18] = 21;

        }

        // stampShapes then blocks the footprints of decoration codes 17, 19, 20 and 22.
        blockedTiles = layers[2];
        mapData = layers[3];
        stampShapes(blockedTiles, mapData);

        // The level's extra event scripts are added after the exits built above.
        for (int i = 0; i < dungeonEvents[idx].length; i++) {
            eventList.addElement(dungeonEvents[idx][i]);
        }
        // blockedTiles and mapData still hold layers 2 and 3 after the working array is dropped.
        layers = null;

    }

    /**
     * While paused is true, a press only clears it and reapplies messageData[2] when present. No
     * input flag is set, so that key is swallowed.
     */
    public final void keyPressed(int keyCode) {

        if (!paused) {
            anyKeyPressed = true;
            // -6 and -7 are taken as soft keys and KEY_POUND as '#'. -11 sets only anyKeyPressed.
            if (keyCode == -6) {
                keyFire = true;
                return;
            } else if (keyCode == -7) {
                backPressed = true;
                return;
            } else if (keyCode == KEY_POUND) {
                hashPressed = true;
                return;
            } else if (keyCode != -11) {

                // Any other key sets lastKeyCode, which checkKeySequence compares as a raw code
                // and as a game action.
                lastKeyCode = keyCode;

                switch (getGameAction(keyCode)) {
                case UP:
                    upHeld = true;
                    upPressed = true;
                    break;
                case LEFT:
                    leftHeld = true;
                    leftPressed = true;
                    break;
                case DOWN:
                    downHeld = true;
                    downPressed = true;
                    break;
                case RIGHT:
                    rightHeld = true;
                    rightPressed = true;
                    break;
                case FIRE:
                    firePressed = true;
                    break;
                }

                return;
            }
        } else {
            // The key that ends a pause only resumes play and restores the saved volume.
            paused = false;
            if (messageData != null) {
                setVolume(messageData[2]);
                setVolume(messageData[2]);
                return;
            }
        }
    }

    /**
     * Soft-key flags are left as set. Only upHeld, leftHeld, downHeld and rightHeld are
     * cleared here.
     */
    public final void keyReleased(int keyCode) {

        if (keyCode == -6) {
            return;
        } else if (keyCode == -7) {
            return;
        } else {

            switch (getGameAction(keyCode)) {
            case UP:
                upHeld = false;
                break;
            case LEFT:
                leftHeld = false;
                break;
            case DOWN:
                downHeld = false;
                break;
            case RIGHT:
                rightHeld = false;
                break;
            }

            return;
        }
    }

    // Rebuilds each pixel of the play area from the chosen channel sources, scaled by percent.
    public final void applyChannelFilter(Graphics g, int modeR, int modeG, int modeB, int percent) {
        // A set secretFlags[0] forces grayscale (mode 6) at full brightness whatever the caller
        // asked for.
        if (this.secretFlags[0] != 0) {
            modeR = 6;
            modeG = 6;
            modeB = 6;
            percent = 100;
        }
        g.setClip(9, 9, 158, 190);
        // Each call also records the thumbnail: rows 0 to 189 go to storeThumbnailRow, which keeps
        // every third one, 64 rows in all.
        this.scannedRows = 0;
        int[] rgbBuffer = new int[158];
        // Pixels are read from offscreen and written back through graphics; g only receives the
        // clip and the border.
        for (int row = 0; row <= 189; row++) {
            this.offscreen.getRGB(rgbBuffer, 0, 158, 9, row + 9, 158, 1);
            this.storeThumbnailRow(rgbBuffer);
            for (int x = 0; x < rgbBuffer.length; x++) {
                int red = rgbBuffer[x] >> 16 & 0xff;
                int green = rgbBuffer[x] >> 8 & 0xff;
                int blue = rgbBuffer[x] & 0xff;
                // Channels are scaled first: at 60% red 200 becomes 120. Mode 1 to 3 copies red,
                // green or blue, 4 the largest, 5 the smallest, 6 the average, and any other value
                // gives 0.
                int scaledRed = red * percent / 100;
                int scaledGreen = green * percent / 100;
                int scaledBlue = blue * percent / 100;
                int newRed;
                switch (modeR) {
                    case 1:
                        newRed = scaledRed;
                        break;
                    case 2:
                        newRed = scaledGreen;
                        break;
                    case 3:
                        newRed = scaledBlue;
                        break;
                    case 4:
                        newRed = Math.max(Math.max(scaledRed, scaledGreen), scaledBlue);
                        break;
                    case 5:
                        newRed = Math.min(Math.min(scaledRed, scaledGreen), scaledBlue);
                        break;
                    case 6:
                        newRed = (scaledRed + scaledGreen + scaledBlue) / 3;
                        break;
                    default:
                        newRed = 0;
                        break;
                }
                int newGreen;
                switch (modeG) {
                    case 1:
                        newGreen = scaledRed;
                        break;
                    case 2:
                        newGreen = scaledGreen;
                        break;
                    case 3:
                        newGreen = scaledBlue;
                        break;
                    case 4:
                        newGreen = Math.max(Math.max(scaledRed, scaledGreen), scaledBlue);
                        break;
                    case 5:
                        newGreen = Math.min(Math.min(scaledRed, scaledGreen), scaledBlue);
                        break;
                    case 6:
                        newGreen = (scaledRed + scaledGreen + scaledBlue) / 3;
                        break;
                    default:
                        newGreen = 0;
                        break;
                }
                int newBlue;
                switch (modeB) {
                    case 1:
                        newBlue = scaledRed;
                        break;
                    case 2:
                        newBlue = scaledGreen;
                        break;
                    case 3:
                        newBlue = scaledBlue;
                        break;
                    case 4:
                        newBlue = Math.max(Math.max(scaledRed, scaledGreen), scaledBlue);
                        break;
                    case 5:
                        newBlue = Math.min(Math.min(scaledRed, scaledGreen), scaledBlue);
                        break;
                    case 6:
                        newBlue = (scaledRed + scaledGreen + scaledBlue) / 3;
                        break;
                    default:
                        newBlue = 0;
                        break;
                }
                // The rebuilt pixel is opaque.
                rgbBuffer[x] = -16777216 + (newRed << 16) + (newGreen << 8) + newBlue;
            }
            this.graphics.drawRGB(rgbBuffer, 0, 158, 9, row + 9, 158, 1, false);
        }
        this.drawBorder(g);
    }

    public final void setMusicTrack(int track) {
        // Captured first because setVolume(0) overwrites volume with 0; without it the new
        // track would start silent.
        final int savedVolume = this.volume;
        if (this.musicTrack != track) {
            if (this.musicTrack >= 0) {
                try {
                    this.setVolume(0);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            this.musicTrack = track;
            if (this.musicTrack >= 0) {
                try {
                    this.setVolume(savedVolume);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public final void setVolume(int volume) {
        try {
            final VolumeControl volumeControl = (VolumeControl)this.musicPlayers[this.musicTrack].getControl("VolumeControl");
            // start() and setLevel() share one try; setMute has its own, so a failing start
            // does not skip the unmute; an invalid musicTrack ends in the outer catch.
            if (volume > 0) {
                this.volume = volume;
                try {
                    this.musicPlayers[this.musicTrack].start();
                    volumeControl.setLevel(this.volume);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    volumeControl.setMute(false);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            else {
                this.volume = 0;
                try {
                    volumeControl.setLevel(0);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    this.musicPlayers[this.musicTrack].stop();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void updateParticles() {
        for (int i = 0; i < this.maxEntities; ++i) {
            if (this.particleActive[i]) {
                // Velocity is scaled by particleSpeed / maxEntities after multiplying so small values
                // survive the integer division: 10 * 50 / 100 = 5.
                this.particleX[i] += this.particleVx[i] * this.particleSpeed / this.maxEntities;
                this.particleY[i] += this.particleVy[i] * this.particleSpeed / this.maxEntities;
                this.particleX[i] += this.particleDriftX;
                this.particleVy[i] += this.gravityY;
                this.particleLife[i]--;
                if (this.particleLife[i] <= 0) {
                    this.particleActive[i] = false;
                }
            }
        }
    }

    public final void drawParticles(Graphics graphics) {
        for (int i = 0; i < this.maxEntities; ++i) {
            if (this.particleActive[i]) {
                // Particles are stored in map pixels; 9 is the play area's left and top edge on
                // screen.
                final int screenX = this.particleX[i] - this.cameraX + 9;
                final int screenY = this.particleY[i] - this.cameraY + 9;
                switch (this.particleColor[i]) {
                    case 0: {
                        graphics.setColor(255, 255, 255);
                        break;
                    }
                    case 1: {
                        graphics.setColor(255, 0, 0);
                        break;
                    }
                    case 2: {
                        graphics.setColor(158, 224, 15);
                        break;
                    }
                    case 3: {
                        graphics.setColor(242, 201, 115);
                        break;
                    }
                    case 4: {
                        graphics.setColor(96, 152, 224);
                        break;
                    }
                    case 5: {
                        graphics.setColor(50, 50, 50);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Each particle is a square whose side is particleSize[i].
                graphics.fillRect(screenX, screenY, this.particleSize[i], this.particleSize[i]);
            }
        }
    }

    // Particles go into a ring buffer of 100 slots; kind 1 makes a wider, longer burst.
    public final void spawnParticles(int x, int y, int kind, int color, int maxSize, int count) {
        if (kind == 1) {
            for (int i = 0; i < count; ++i) {
                // nextParticle is the next slot to write; more than 100 spawns overwrite the oldest
                // particles first.
                this.particleX[this.nextParticle] = x + this.randomInt(40) - 20;
                this.particleY[this.nextParticle] = y + this.randomInt(40) - 20;
                this.particleSize[this.nextParticle] = this.randomInt(maxSize) + 1;
                this.particleVx[this.nextParticle] = this.randomInt(40) - 20;
                this.particleVy[this.nextParticle] = this.randomInt(40) - 20;
                this.particleLife[this.nextParticle] = this.randomInt(10) + 5;
                this.particleActive[this.nextParticle] = true;
                this.particleColor[this.nextParticle] = color;
                ++this.nextParticle;
                if (this.nextParticle >= this.maxEntities) {
                    this.nextParticle = 0;
                }
            }
        } else {
            for (int j = 0; j < count; ++j) {
                this.particleX[this.nextParticle] = x + this.randomInt(20) - 10;
                this.particleY[this.nextParticle] = y + this.randomInt(20) - 10;
                this.particleSize[this.nextParticle] = this.randomInt(maxSize) + 1;
                this.particleVx[this.nextParticle] = this.randomInt(30) - 15;
                this.particleVy[this.nextParticle] = this.randomInt(30) - 15;
                this.particleLife[this.nextParticle] = this.randomInt(7) + 3;
                this.particleActive[this.nextParticle] = true;
                this.particleColor[this.nextParticle] = color;
                ++this.nextParticle;
                if (this.nextParticle >= this.maxEntities) {
                    this.nextParticle = 0;
                }
            }
        }
    }

    // Integer square root by Newton iteration, starting from a guess based on the magnitude.
    public final int isqrt(final int value) {
        int root = value;
        if (value <= 0) {
            return 0;
        }
        int guess;
        if ((value & ~0xFFFF) > 0) {
            if ((value & ~0xFFFFFF) > 0) {
                guess = 16383;
            }
            else {
                guess = 1023;
            }
        }
        else if ((value & 0xFF00) > 0) {
            guess = 63;
        }
        else {
            // For 16..255 the guess starts at 7, and below that at value itself; 0xFF00 catches
            // 256..65535 and the masks above catch values of 65536 and more.
            guess = value > 4 ? 7 : value;
        }
        while (true) {
            int sum = value / guess + guess;
            // Each step averages guess and value / guess, rounding up, until the guess stops
            // falling: 100 goes 7, 11, 10, 10 and returns 10.
            guess = sum / 2 + (sum & 1);
            if (root <= guess) {
                break;
            }
            root = guess;
        }
        // Rounding up can settle one too high when value is exactly r*(r-1): for 12 the guesses go 7,
        // 4, 4, and since 12 / 4 == 3 with no remainder the result becomes 3.
        if (value / root == root - 1 && value % root == 0) {
            --root;
        }
        return root;
    }

    // Follows key sequence i; a completed sequence toggles its flag and applies its effect.
    public final void checkKeySequence(final int i) {
        // Sequence 0 is always watched; the others only once secretFlags[0] is set.
        if (this.lastKeyCode != 0 && (i == 0 || this.secretFlags[0] != 0)) {
            int expected;
            // A key matches if its raw code or its game action equals the expected value; a
            // mismatch resets only this sequence, and the key is not tried as its first value.
            if ((expected = this.secretSequences[i][this.secretProgress[i]]) != this.lastKeyCode && expected != this.getGameAction(this.lastKeyCode)) {
                this.secretProgress[i] = 0;
                return;
            }
            final int keyCode = this.lastKeyCode;
            // The matched key is consumed, so panels and states do not see it this frame.
            this.resetInputFlags();
            this.lastKeyCode = keyCode;
            this.secretProgress[i]++;
            if (this.secretProgress[i] >= this.secretSequences[i].length) {
                this.secretProgress[i] = 0;
                // Turning sequence 0 on sets secretFlags[0] before the filter runs, so
                // applyChannelFilter then ignores the modes given below and draws grayscale at
                // 100%; the requested modes apply only when it is turned off.
                if (this.secretFlags[i] != 0) {
                    this.secretFlags[i] = 0;
                }
                else {
                    this.secretFlags[i] = 1;
                }
                // The new flag is saved at once; shakeFrames gives 8 frames of screen shake as
                // feedback.
                this.saveSystemRecord();
                this.shakeFrames = 8;
                switch (i) {
                    case 0: {
                        if (this.panelStack.contains(this.titleMenu)) {
                            this.shakeFrames = 0;
                            this.titleMenu.draw(this.graphics);
                            this.titleMenu.ownBackdrop = false;
                            this.applyChannelFilter(this.graphics, 2, 3, 1, 60);
                            this.shakeFrames = 8;
                            break;
                        }
                        this.shakeFrames = 0;
                        this.prepareState();
                        this.render(this.graphics);
                        this.applyChannelFilter(this.graphics, 6, 6, 6, 60);
                        this.shakeFrames = 8;
                        this.scenePrepared = false;
                        break;
                    }
                    case 1: {
                        this.statusPanel.character.bonusHp += 100;
                        break;
                    }
                    case 2: {
                        this.statusPanel.character.bonusAttack += 20;
                        break;
                    }
                    case 3: {
                        this.rewardsPanel.unlockAll();
                        break;
                    }
                    case 4: {
                        if (this.statusPanel.character.stats.values[40] <= 0) {
                            this.statusPanel.character.stats.values[40] = 1;
                        }
                        if (this.statusPanel.character.stats.values[41] <= 0) {
                            this.statusPanel.character.stats.values[41] = 1;
                        }
                        if (this.statusPanel.character.stats.values[42] <= 0) {
                            this.statusPanel.character.stats.values[42] = 1;
                        }
                        if (this.statusPanel.character.stats.values[45] <= 0) {
                            this.statusPanel.character.stats.values[45] = 1;
                        }
                        if (this.statusPanel.character.stats.values[44] <= 0) {
                            this.statusPanel.character.stats.values[44] = 1;
                        }
                        if (this.statusPanel.character.stats.values[43] <= 0) {
                            this.statusPanel.character.stats.values[43] = 1;
                        }
                        if (this.statusPanel.character.stats.values[50] <= 0) {
                            this.statusPanel.character.stats.values[50] = 1;
                        }
                        if (this.statusPanel.character.stats.values[47] <= 0) {
                            this.statusPanel.character.stats.values[47] = 1;
                        }
                        if (this.statusPanel.character.stats.values[48] <= 0) {
                            this.statusPanel.character.stats.values[48] = 1;
                        }
                        if (this.statusPanel.character.stats.values[54] <= 0) {
                            this.statusPanel.character.stats.values[54] = 1;
                        }
                        if (this.statusPanel.character.stats.values[51] <= 0) {
                            this.statusPanel.character.stats.values[51] = 1;
                        }
                        this.statusPanel.refresh();
                        break;
                    }
                    case 6: {
                        this.itemsPanel.selectedItem.count = 10;
                        break;
                    }
                    case 7: {
                        for (int k = 0; k < 36; ++k) {
                            this.addItem(k);
                        }
                        break;
                    }
                    case 9: {
                        for (int j = 36; j < 41; ++j) {
                            this.addItem(j);
                            this.addItem(j);
                            this.addItem(j);
                        }
                        this.itemsPanel.rebuild();
                        break;
                    }
                    case 10: {
                        if (this.state == 5) {
                            // Spawns a random unit type 0 to 17 next to the player on team 1 and
                            // flags its images.
                            final int unitType = this.randomInt(18);
                            for (int col = 0; col <= 8; ++col) {
                                this.fieldImageFlags[GameTables.unitImageIds[unitType][col]] = 1;
                            }
                            final Actor actor = new Actor(0, 0, unitType, 8, (byte)0, true, 10000, 10000, 10000);
                            this.placeSpriteAt(actor, this.player.tileX, this.player.tileY);
                            actor.team = 1;
                            actor.summoned = true;
                            this.activeUnits.addElement(actor);
                            this.npcs.addElement(actor);
                        }
                        break;
                    }
                    case 11: {
                        this.statusPanel.character.type++;
                        // Class indexes run 0..18 and wrap, so unitImageIds needs 19 rows of at
                        // least 9 entries.
                        if (this.statusPanel.character.type > 18) {
                            this.statusPanel.character.type = 0;
                        }
                        for (int l = 0; l <= 8; ++l) {
                            this.fieldImageFlags[GameTables.unitImageIds[this.statusPanel.character.type][l]] = 1;
                        }
                        this.statusPanel.refresh();
                        break;
                    }
                    case 12: {
                        this.money += 10000;
                        break;
                    }
                    case 13: {
                        this.statusPanel.character.addExperience(this.statusPanel.experienceGoal - this.statusPanel.character.stats.values[7]);
                        this.statusPanel.experienceNeeded = this.statusPanel.computeExperienceNeeded();
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    public final void applyShake(final Graphics graphics) {
        if (this.shakeFrames > 0) {
            --this.shakeFrames;
            graphics.translate(this.randomInt(5) - 2, this.randomInt(5) - 2);
        }
    }

    public final void clearRewardCache() {
        for (int i = 0; i < this.rewardRows.length; ++i) {
            this.rewardRows[i] = null;
        }
    }

    public final int[] getRewards(final int row) {
        // Each reward row holds 44 values and is cached in rewardRows.
        return this.loadTable(this.rewardRows, row, "/res/rewards.txt", 44);
    }

    // Reads the given row of a text table once and caches it; lines starting with "//" are not counted
    // as rows, and the values follow the first tab of the row.
    public final int[] loadTable(final int[][] cache, final int row, final String path, final int width) {
        int remaining = row;
        if (cache[remaining] == null) {
            final int[] values = new int[width];
            try {
                final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(path));
                try {
                    boolean inComment = false;
                    // remaining counts lines to skip; a "//" line adds one back, so comment lines
                    // are not counted. Lines end in CR LF, and the byte after '\r' is dropped.
                    while (remaining > 0) {
                        char ch = (char)dataInputStream.readByte();
                        if (!inComment && ch == '/' && (ch = (char)dataInputStream.readByte()) == '/') {
                            remaining++;
                            inComment = true;
                        }
                        if (ch == '\r') {
                            inComment = false;
                            remaining--;
                            dataInputStream.readByte();
                        }
                    }
                    char next;
                    // Any further lines whose first byte is '/' are skipped, so the row read is
                    // the first uncommented line after row counted ones.
                    for (next = (char)dataInputStream.readByte(); next == '/'; next = (char)dataInputStream.readByte()) {
                        while (next != '\r') {
                            next = (char)dataInputStream.readByte();
                        }
                        dataInputStream.readByte();
                    }
                    while (next != '\t') {
                        next = (char)dataInputStream.readByte();
                    }
                    int col = 0;
                    int negative = 0;
                    // Digits build values[col]; '-' toggles the sign and any other byte ends the
                    // number. After the tab, "12\t-3\t5" gives 12, -3 and 5, and two separators in
                    // a row also advance col.
                    do {
                        final char c;
                        if ((c = (char)dataInputStream.readByte()) == '-') {
                            negative = ((negative == 0) ? 1 : 0);
                        }
                        else if (c >= '0' && c <= '9') {
                            values[col] = 10 * values[col] + (c - '0');
                        }
                        else {
                            if (negative != 0) {
                                values[col] = -values[col];
                                negative = 0;
                            }
                            ++col;
                        }
                    } while (col < values.length);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                dataInputStream.close();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            // Indexed by row, not remaining, which was used up while counting lines.
            cache[row] = values;
        }
        return cache[row];
    }

    public final int scaleByLevel(int base, final Actor actor, final int skill) {
        // The bonus grows by base/2 every SKILL_DATA[skill][4] points above 1 of the chosen stat: base
        // 10, stat 7, step 3 gives 10 + 5 * 2 = 20; a stat of 1 leaves base unchanged.
        return base + base / 2 * ((actor.stats.values[GameTables.SKILL_DATA[skill][3]] - 1) / GameTables.SKILL_DATA[skill][4]);
    }

    public final int getRewardPercent(final int level) {
        // Compounds 10% per level with integer rounding: level 3 gives 100, 110, 121, 133.
        int percent = 100;
        for (int i = 0; i < level; ++i) {
            percent = percent * 11 / 10;
        }
        return percent;
    }

    // Ground layer: tiled background plus low map tiles, depending on the terrain set
    public final void drawGround(Graphics graphics) {
        if (currentLevel >= 0) {
            graphics.setClip(9, 9, 158, 190);
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 3; col++) {
                    // A 100x116 background tile repeats in a 3x3 grid, scrolled by the camera
                    // position modulo its size.
                    graphics.drawImage(images[27], -(cameraX % 100) + 9 + col * 100, -(cameraY % 116) + 9 + row * 116, 0);
                }
            }
            for (int row = viewTop; row < viewBottom; row++) {
                for (int col = viewLeft; col < viewRight; col++) {
                    int shiftX = 0;
                    int shiftY = 0;
                    byte tile;
                    // Tiles 28 to 37 draw in this low layer; tile 36 is shifted 45 px left and 35
                    // px up.
                    if ((tile = mapData[row][col]) >= 28 && tile <= 37) {
                        if (mapData[row][col] >= 37) {
                            mapData[row][col]++;
                            if (mapData[row][col] >= 38) {
                                mapData[row][col] = 37;
                            }
                        }
                        if (tile == 36) {
                            shiftX = -45;
                            shiftY = -35;
                        }
                        graphics.drawImage(images[tile], col * 16 - cameraX + 9 + shiftX, row * 16 - cameraY + 9 + shiftY, 0);
                    }
                    switch (tile) {
                        case 43:
                        case 44:
                            graphics.drawImage(images[55], col * 16 - cameraX - 15 + 9, row * 16 - cameraY - 22 + 9, 0);
                            break;
                        default:
                            break;
                    }
                }
            }
        } else {
            graphics.setClip(9, 9, 158, 190);
            for (int y = -(cameraY % 48); y < 190; y += 48) {
                for (int x = -(cameraX % 48); x < 158; x += 48) {
                    graphics.drawImage(images[57], x + 9, y + 9, 0);
                }
            }
            // The range grows by 5 tiles right and down, since decorations draw up to 5 tiles left
            // of and above their anchor cell.
            viewRight += 5;
            viewBottom += 5;
            clampView();
            for (int row = viewTop; row < viewBottom; row++) {
                for (int col = viewLeft; col < viewRight; col++) {
                    // Decoration codes draw at an offset from their anchor cell, most one tile up
                    // and to the left.
                    switch (mapData[row][col]) {
                        case 3:
                            graphics.drawImage(images[62], (col - 1) * 16 - cameraX + 9, (row - 1) * 16 - cameraY + 9, 0);
                            break;
                        case 4:
                            graphics.drawImage(images[62], (col - 1) * 16 - cameraX + 9, (row - 1) * 16 - cameraY + 9, 0);
                            break;
                        case 5:
                            graphics.drawImage(images[62], (col - 1) * 16 - cameraX + 9, (row - 1) * 16 - cameraY + 9, 0);
                            break;
                        case 6:
                            graphics.drawImage(images[62], (col - 1) * 16 - cameraX + 9, (row - 1) * 16 - cameraY + 9, 0);
                            break;
                        case 9:
                            graphics.drawImage(images[64], (col - 1) * 16 - cameraX + 9, (row - 1) * 16 - cameraY + 9, 0);
                            break;
                        case 10:
                            graphics.drawImage(images[58], (col - 1) * 16 - cameraX + 9, (row - 1) * 16 - cameraY + 9, 0);
                            break;
                        case 15:
                            graphics.drawImage(images[65], (col - 1) * 16 - cameraX + 9, (row - 1) * 16 - cameraY + 9, 0);
                            break;
                        case 16:
                            graphics.drawImage(images[70], (col - 5) * 16 + 8 - cameraX + 9, (row - 5) * 16 - cameraY + 9, 0);
                            break;
                        case 17:
                            graphics.drawImage(images[68], (col - 3) * 16 + 4 - cameraX + 9, (row - 4) * 16 - cameraY + 9, 0);
                            break;
                        case 18:
                            graphics.drawImage(images[71], (col - 1) * 16 - cameraX + 9, (row - 1) * 16 - cameraY + 9, 0);
                            break;
                        case 19:
                            graphics.drawImage(images[69], (col - 1) * 16 - cameraX + 9, (row - 3) * 16 - cameraY + 9, 0);
                            break;
                        case 20:
                            graphics.drawImage(images[72], (col - 2) * 16 - cameraX + 9, (row - 3) * 16 + 8 + 4 - cameraY + 9, 0);
                            break;
                        case 21:
                            graphics.drawImage(images[66], (col - 3) * 16 + 8 - cameraX + 9, (row - 3) * 16 + 8 - cameraY + 9, 0);
                            break;
                        case 22:
                            graphics.drawImage(images[67], (col - 2) * 16 + 8 + 2 - cameraX + 9,
                                    (row - 2) * 16 + 8 - 4 - cameraY + 9, 0);
                            break;
                        case 23:
                            graphics.drawImage(images[36], (col - 5) * 16 - cameraX + 9, (row - 4) * 16 + 8 - cameraY + 9, 0);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public final void drawUnderlay(Graphics graphics) {
        int size = activeUnits.size();
        graphics.setClip(9, 9, 158, 190);
        // Shadows first, then unit markers and chests, all beneath the objects layer.
        for (int index = 0; index < size; index++) {
            ((Actor) activeUnits.elementAt(index)).drawShadow(graphics);
        }
        graphics.setClip(9, 9, 158, 190);
        int visibleCount = activeObjects.size();
        for (int index = 0; index < visibleCount; index++) {
            ((Actor) activeObjects.elementAt(index)).drawMarker(graphics);
        }
        // Chest entries are int arrays: [0] itemFlags index, [1] and [2] pixel position, [3]
        // event id, then contents from [4].
        for (int index = 0; index < pickups.size(); index++) {
            int[] chest = (int[]) pickups.elementAt(index);
            graphics.drawImage(images[238], chest[1] - cameraX + 9 + 2, chest[2] - cameraY + 9 + 3, 0);
        }
    }

    public final void drawOverlays(Graphics graphics) {
        // Layer-0 effects, the move range, target arcs and the planned path, in that order.
        graphics.setClip(9, 9, 158, 190);
        drawEffects(graphics, 0);
        drawMoveRange(graphics);
        drawTargetMarkers(graphics);
        drawPath(graphics);
    }

    // Object layer: tall map tiles, units and effects sorted by tile
    public final void drawObjects(Graphics graphics) {
        // Four more rows at the bottom so tall objects anchored below the view still draw.
        viewBottom += 4;
        if (viewBottom > mapHeight) {
            viewBottom = mapHeight;
        }
        if (currentLevel >= 0) {
            graphics.setClip(9, 9, 158, 190);
            for (int row = viewTop; row < viewBottom; row++) {
                for (int col = viewLeft; col < viewRight; col++) {
                    byte tile;
                    if ((tile = mapData[row][col]) >= 38 && tile <= 53) {
                        switch (tile) {
                            case 38:
                                graphics.drawImage(images[tile], col * 16 - cameraX + 9 + 8 - 11, row * 16 - cameraY + 9 - 8, 0);
                                break;
                            case 40:
                                graphics.drawImage(images[tile], col * 16 - cameraX + 9 + 8 - 17, row * 16 - cameraY + 9 - 15, 0);
                                break;
                            case 41:
                            case 42:
                                if (tile != 41 && tile != 42) {
                                    break;
                                }
                                graphics.drawImage(images[tile], col * 16 - cameraX + 9, row * 16 - cameraY - 64 + 9, 0);
                                break;
                            case 43:
                            case 44:
                                graphics.drawImage(images[tile], col * 16 - cameraX - 12 + 9, row * 16 - cameraY - 15 + 9, 0);
                                break;
                            case 45:
                                graphics.drawImage(images[tile], col * 16 - cameraX + 9, row * 16 - 5 - cameraY + 9, 0);
                                break;
                            case 48:
                                graphics.drawImage(images[tile], col * 16 - cameraX + 9 + 8 - 27, row * 16 - cameraY + 9 - 23, 0);
                                break;
                            case 49:
                                graphics.drawImage(images[tile], col * 16 - cameraX + 9 + 8 - 50, row * 16 - cameraY + 9 - 50, 0);
                                break;
                            case 50:
                                graphics.drawImage(images[tile], col * 16 - cameraX + 9 + 8 - 20, row * 16 - cameraY + 9 - 25, 0);
                                break;
                            case 51:
                                graphics.drawImage(images[tile], col * 16 - cameraX + 9 + 8 - 32, row * 16 - cameraY + 9 - 46, 0);
                                break;
                            case 52:
                                graphics.drawImage(images[tile], col * 16 - cameraX + 9 + 8 - 37, row * 16 - cameraY + 9 - 110, 0);
                                break;
                            case 53:
                                graphics.drawImage(images[tile], col * 16 - cameraX + 9 + 8 - 62, row * 16 - cameraY + 9 - 52, 0);
                                break;
                            default:
                                graphics.drawImage(images[tile], col * 16 - cameraX + 9, row * 16 - cameraY + 9, 0);
                                break;
                        }
                    }
                    // Units and effects draw at their own tile while rows are scanned top to
                    // bottom, so lower ones overlap those above; units go in reverse list order.
                    for (int index = activeObjects.size() - 1; index >= 0; index--) {
                        Actor unit;
                        if ((unit = (Actor) activeObjects.elementAt(index)).tileX == col && unit.tileY == row) {
                            unit.draw(graphics);
                            graphics.setClip(9, 9, 158, 190);
                        }
                    }
                    for (int index = 0; index < effects.size(); index++) {
                        AppRegistry effect;
                        if ((effect = (AppRegistry) effects.elementAt(index)).tileX == col && effect.tileY == row) {
                            try {
                                effect.draw(graphics, 1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            graphics.setClip(9, 9, 158, 190);
                        }
                    }
                }
            }
        } else {
            for (int row = viewTop; row < viewBottom; row++) {
                for (int col = viewLeft; col < viewRight; col++) {
                    for (int index = activeObjects.size() - 1; index >= 0; index--) {
                        Actor unit;
                        if ((unit = (Actor) activeObjects.elementAt(index)).tileX == col && unit.tileY == row) {
                            unit.draw(graphics);
                            graphics.setClip(9, 9, 158, 190);
                        }
                    }
                    for (int index = 0; index < effects.size(); index++) {
                        AppRegistry effect;
                        if ((effect = (AppRegistry) effects.elementAt(index)).tileX == col && effect.tileY == row) {
                            try {
                                effect.draw(graphics, 1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            graphics.setClip(9, 9, 158, 190);
                        }
                    }
                }
            }
        }
    }

    // Upper layer drawn over units: tree tops and overhanging tiles
    public final void drawCanopy(Graphics graphics) {
        if (currentLevel >= 0) {
            for (int row = viewTop; row < viewBottom; row++) {
                for (int col = viewLeft; col < viewRight; col++) {
                    // Canopy images draw over the units: tiles 43, 44 and 54 add image 54 above
                    // their cell.
                    switch (mapData[row][col]) {
                        case 43:
                        case 44:
                            graphics.drawImage(images[54], col * 16 - cameraX - 35 + 9, row * 16 - cameraY - 79 + 9, 0);
                            break;
                        case 54:
                            graphics.drawImage(images[54], col * 16 - cameraX - 35 + 9, row * 16 - cameraY - 47 + 9, 0);
                            break;
                        default:
                            break;
                    }
                }
            }
        } else {
            graphics.setClip(9, 9, 158, 190);
            for (int row = viewTop; row < viewBottom; row++) {
                for (int col = viewLeft; col < viewRight; col++) {
                    switch (mapData[row][col]) {
                        case 1:
                            graphics.drawImage(images[59], (col + 1) * 16 - cameraX + 9, (row - 1) * 16 - cameraY + 9, 24);
                            break;
                        case 2:
                            graphics.drawImage(images[60], col * 16 - cameraX + 9, (row - 1) * 16 - cameraY + 9, 0);
                            break;
                        case 7:
                            graphics.drawImage(images[63], (col - 1) * 16 - cameraX + 9, (row + 1) * 16 - cameraY + 9, 36);
                            break;
                        case 8:
                            graphics.drawImage(images[61], (col - 1) * 16 - cameraX + 9, row * 16 - cameraY + 9, 0);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public final void drawTopEffects(Graphics graphics) {
        graphics.setClip(9, 9, 158, 190);
        drawEffects(graphics, 2);
    }

    public final void render(Graphics graphics) {
        if (state == 104) {
            // State 104 draws battleUnits instead of activeUnits, and every layer of this frame uses that
            // list.
            activeObjects = battleUnits;
        } else {
            activeObjects = activeUnits;
        }
        // The camera is updated first, then ground, shadows, overlays, row-sorted objects, canopy
        // and top effects.
        updateCamera();
        clampView();
        drawGround(graphics);
        drawUnderlay(graphics);
        drawOverlays(graphics);
        drawObjects(graphics);
        drawCanopy(graphics);
        drawTopEffects(graphics);
    }

    // Draws every effect on the given layer and drops the finished ones
    public final void drawEffects(Graphics graphics, int layer) {
        // Iterates backwards so removing a finished effect does not skip the next one.
        for (int index = effects.size() - 1; index >= 0; index--) {
            AppRegistry effect = (AppRegistry) effects.elementAt(index);
            graphics.setClip(9, 9, 158, 190);
            try {
                effect.draw(graphics, layer);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (effect.finished) {
                effects.removeElementAt(index);
            }
        }
    }

    // Rotating arcs around the target tiles and the selected unit
    public final void drawTargetMarkers(Graphics graphics) {
        if (selectedUnit != null && battleActive && actionQueue.size() <= 0) {
            graphics.setColor(0, 80, 255);
            for (int index = 0; index < pendingTargets.size(); index++) {
                int inset;
                // Pulse inset: the raw value runs 0..10 and is folded above 6, giving 0..6 then
                // 5,4,3,2. For example, pulseAngle 64 with index 1 gives (2 + 4) % 11 = 6, and index
                // 2 gives 8, folded to 4. Each target is offset by index*2, so neighbouring
                // markers pulse out of step.
                if ((inset = (index * 2 + pulseAngle / 16) % 11) > 6) {
                    inset = 12 - inset;
                }
                int[] tile = (int[]) pendingTargets.elementAt(index);
                // Every entry of pendingTargets must have a unit on it. A null here would throw when
                // its size is read.
                Actor target = findActorAt(tile[0], tile[1]);
                for (int arc = 0; arc < 3; arc++) {
                    int arcWidth = target.tileWidth * 16;
                    int arcHeight = target.tileHeight * 16 / 2;
                    graphics.drawArc(target.pixelX - arcWidth / 2 - cameraX + 9 + inset, target.pixelY - arcHeight / 2 - cameraY + 9 + inset, arcWidth - inset * 2,
                            arcHeight - inset * 2, pulseAngle + 30 + arc * 120, 60);
                }
            }
            graphics.setColor(0, 255, 0);
            for (int arc = 0; arc < 3; arc++) {
                int arcWidth;
                int arcHeight;
                if (selectedUnit.tileWidth > 1) {
                    arcWidth = selectedUnit.tileWidth * 16;
                    arcHeight = selectedUnit.tileHeight * 16 / 2;
                } else {
                    arcWidth = 32;
                    arcHeight = 16;
                }
                graphics.drawArc(selectedUnit.pixelX - arcWidth / 2 - cameraX + 9, selectedUnit.pixelY - arcHeight / 2 - cameraY + 9, arcWidth, arcHeight, pulseAngle + arc * 120, 60);
            }
            // The reset compares with exactly 360, so pulseAngle must stay a multiple of 8.
            // Otherwise it would step past 360 and keep growing.
            pulseAngle += 8;
            if (pulseAngle == 360) {
                pulseAngle = 0;
            }
        }
    }

    // Highlights reachable tiles; the radius grows or shrinks towards its target each frame
    public final void drawMoveRange(Graphics graphics) {
        // Range is shown only while the current side's aiControlled entry is 0, a unit is being
        // chosen, the action queue is empty and the battle is not locked.
        if (aiControlled[currentSide] == 0 && battleActive && actionQueue.size() <= 0 && !actionMenu.active) {
            switch (actionMenu.selected.kind) {
                case 0:
                case 1:
                    for (int row = 0; row < tileValues.length; row++) {
                        for (int col = 0; col < tileValues[0].length; col++) {
                            // For range types 0 and 1, tileValues holds distances. Cells inside the
                            // current radius get the fill image, and cells exactly on it get the
                            // edge image.
                            if (tileValues[row][col] < rangeShown) {
                                graphics.drawImage(images[178], (col + viewOffsetX) * 16 - cameraX + 9, (row + viewOffsetY) * 16 - cameraY + 9, 0);
                            } else if (tileValues[row][col] == rangeShown) {
                                graphics.drawImage(images[179], (col + viewOffsetX) * 16 - cameraX + 9, (row + viewOffsetY) * 16 - cameraY + 9, 0);
                            }
                        }
                    }
                    break;
                default:
                    for (int row = 0; row < tileValues.length; row++) {
                        for (int col = 0; col < tileValues[0].length; col++) {
                            // Other range types use Manhattan distance from the selected unit's
                            // tile and skip cells whose blockedTiles value is 1. The tileValues cell
                            // plus the origin must lie inside blockedTiles.
                            if (blockedTiles[row + viewOffsetY][col + viewOffsetX] != 1
                                    && Math.abs(selectedUnit.pixelX / 16 - viewOffsetX - col) + Math.abs(selectedUnit.pixelY / 16 - viewOffsetY - row) <= rangeShown) {
                                if (findActorAt(col + viewOffsetX, row + viewOffsetY) == null) {
                                    graphics.setClip((col + viewOffsetX) * 16 - cameraX + 9, (row + viewOffsetY) * 16 - cameraY + 9, 16, 16);
                                    graphics.drawImage(images[178], (col + viewOffsetX) * 16 - cameraX + 9, (row + viewOffsetY) * 16 - cameraY + 9, 0);
                                } else {
                                    graphics.setClip((col + viewOffsetX) * 16 - cameraX + 9, (row + viewOffsetY) * 16 - cameraY + 9, 16, 16);
                                    graphics.drawImage(images[178], (col + viewOffsetX) * 16 - cameraX + 9, (row + viewOffsetY) * 16 - cameraY + 9, 0);
                                }
                            }
                        }
                    }
                    break;
            }
            graphics.setClip(9, 9, 158, 190);
            // The highlight grows or shrinks by one step per frame toward rangeTarget.
            if (rangeShown < rangeTarget) {
                rangeShown++;
            }
            if (rangeShown > rangeTarget) {
                rangeShown--;
            }
        }
    }

    // Draws the selected unit's path step by step, highlighting the current step
    public final void drawPath(Graphics graphics) {
        if (planningMove && selectedUnit != null && selectedUnit.path != null && actionMenu != null && !actionMenu.active) {
            int tileX = selectedUnit.pixelX / 16;
            int tileY = selectedUnit.pixelY / 16;
            for (int step = 0; step < selectedUnit.path.length; step += 2) {
                tileX += selectedUnit.path[step];
                tileY += selectedUnit.path[step + 1];
                // Steps within stat 2 cost use image 220 and farther ones 221; the current
                // animated step uses the next id, 222 or 223.
                if (tileValues[tileY - viewOffsetY][tileX - viewOffsetX] <= selectedUnit.stat(2)) {
                    pathImage = 220;
                } else {
                    pathImage = 221;
                }
                if (pathStep == step / 2) {
                    pathImage += 2;
                }
                graphics.drawImage(images[pathImage], tileX * 16 + 8 + 9 - cameraX, tileY * 16 + 8 + 9 - cameraY, 3);
            }
            pathStep++;
            if (pathStep >= selectedUnit.path.length / 2) {
                pathStep = 0;
            }
        }
    }

    // Builds a translucent black mask from the image, keyed on the colour of its first pixel
    public final int[] createShadowMask(Image image, boolean invert) {
        int width = image.getWidth();
        int height = image.getHeight();
        int pixelCount = width * height;
        int[] pixels = new int[width * height];
        Image copy;
        (copy = Image.createImage(width, height)).getGraphics().drawImage(image, 0, 0, 0);
        copy.getRGB(pixels, 0, width, 0, 0, width, height);
        // Pixel 0 sets the key colour: with invert false, matching pixels become transparent and
        // the rest the shadow colour; invert true swaps the two.
        int keyColor = pixels[0];
        if (invert) {
            for (int index = 0; index < pixelCount; index++) {
                if (pixels[index] != keyColor) {
                    pixels[index] = 0;
                } else {
                    pixels[index] = 1761607680;
                }
            }
        } else {
            for (int index = 0; index < pixelCount; index++) {
                if (pixels[index] == keyColor) {
                    pixels[index] = 0;
                } else {
                    pixels[index] = 1761607680;
                }
            }
        }
        return pixels;
    }

    public final Actor findMember(int id) {
        // Returns the first hero with the id, or null.
        Actor found = null;
        for (int index = 0; index < heroes.size(); index++) {
            if (((Actor) heroes.elementAt(index)).id == id) {
                found = (Actor) heroes.elementAt(index);
                break;
            }
        }
        return found;
    }

    // Fires an event area under the player, or opens a chest the player stands on
    public final boolean checkTriggers() {
        int[] itemCounts = new int[GameTables.itemLevels.length];
        int chestMoney = 0;
        for (int index = 0; index < triggerAreas.size(); index++) {
            int[] area;
            // Area ids of 300 or more fire regardless of eventStates. The short-circuit also keeps those
            // ids from indexing eventStates. Bounds are inclusive: x from area[1] to area[3], y
            // from area[2] to area[4].
            if (((area = (int[]) triggerAreas.elementAt(index))[0] >= 300 || eventStates[area[0]] == 1) && player.pixelX >= area[1]
                    && player.pixelX <= area[3] && player.pixelY >= area[2] && player.pixelY <= area[4]) {
                startEvent(area[0]);
                return true;
            }
        }
        for (int index = pickups.size() - 1; index >= 0; index--) {
            int[] chest = (int[]) pickups.elementAt(index);
            // The player's pixel position must lie within a 33x33 px square from the chest's
            // corner, both edges included.
            if (player.pixelX >= chest[1] && player.pixelX <= chest[1] + 32 && player.pixelY >= chest[2] && player.pixelY <= chest[2] + 32) {
                itemFlags[chest[0]] = 1;
                // The chest is removed before render below, so the redrawn frame behind the
                // transition no longer shows it.
                pickups.removeElementAt(index);
                // Non-negative entries are item ids, negative entries are money
                for (int entry = 4; entry < chest.length; entry++) {
                    if (chest[entry] >= 0) {
                        addItem(chest[entry]);
                        itemCounts[chest[entry]]++;
                    } else {
                        // Negative contents are money: -200 adds 200.
                        chestMoney -= chest[entry];
                    }
                }
                money += chestMoney;
                // A chest event of 0 or more becomes pendingEvent, which starts after the rewards
                // panel closes.
                if (chest[3] >= 0) {
                    pendingEvent = chest[3];
                }
                render(graphics);
                applyChannelFilter(graphics, 6, 6, 6, 60);
                scenePrepared = false;
                rewardsPanel.setRewards(chestMoney, 0, itemCounts, null);
                rewardsPanel.refresh();
                return false;
            }
        }
        return false;
    }

    public final void addItem(int itemId) {
        // Ids below 36 go to items, 36 to 40 to keyItems, the rest to specialItems; toSaveBytes
        // stores them as keyItems, items, specialItems.
        if (itemId < 36) {
            items.addElement(new SaveRecord(itemId));
            return;
        }
        if (itemId < 41) {
            keyItems.addElement(new SaveRecord(itemId));
            return;
        }
        specialItems.addElement(new SaveRecord(itemId));
    }

}
