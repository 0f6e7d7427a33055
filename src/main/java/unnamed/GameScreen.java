package unnamed;

import Container.GameMIDlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable, GameTables 
{
	public int level;
	public boolean needsRedraw;
	public byte mode = 0;
	public String infoExtra = "8"; 
	public String infoCode = "501277"; 
	public GameMIDlet midlet = null;
	public Thread gameThread = null;
	public boolean loaded = false; // set while the game is suspended; the pause screen is shown instead
	private boolean paused = false; // ends the game loop
	public Random random = new Random(System.currentTimeMillis());
	public final TextRenderer background = new TextRenderer();
	public Config config = new Config();
	public DataStore settings = new DataStore();
	public int[][] partials = new int[15][];
	public int menuItem;
	public int hpThreshold;
	public int savedWidget;
	public int index_1;
	public int index_3;
	public int state = 1;
	public Animator board;
	public Animator loadPanel;
	public Animator menuPanel;
	public Animator widgetSlot2;
	public Animator widgetSlot4;
	public Animator hud;
	public Animator clock;
	public Animator unitPanel;
	public Animator hudPanel;
	public Animator progressPanel;
	public Animator infoPanel;
	public Animator panelB;
	public Animator battlePanel;
	public Animator craftPanel;
	public Animator widgetSlot14;
	public Animator dialogPanel;
	public Animator cursorPanel;
	public Animator dialogPanel2;
	public byte stage;
	public boolean isLoading;
	public byte stage2;
	public Animator bannerPanel;
	public Animator hudPanel2;
	public Animator equipPanel;
	public Animator dialog;
	public LevelData texts = null;
	public long currentTime = 0L;
	public long nextFrameTime = 0L;
	public long sleepMillis = 0L;
	public long frameNumber = 0L;
	public long frameCycleStart = 0L;
	public boolean downHeld = false;
	public boolean cancelHeld = false;
	public boolean leftHeld = false;
	public boolean rightHeld = false;
	public boolean attackPressed = false;
	public boolean downHeld2 = false;
	public boolean actionHeld = false;
	public boolean actionPressed = false;
	public boolean soundHeld = false;
	public boolean keyFire = false;
	public boolean backPressed = false;
	public boolean anyKeyPressed = false;
	public boolean hashPressed = false;
	public int gameState = 0;
	public Image[] images = new Image[0xEF];
	public Image titleImage;
	public Image splashImage;
	public Image offscreen = Image.createImage(176, 208);
	public Graphics graphics = offscreen.getGraphics();
	public Image mapCache;
	public byte[] flags = new byte[24];
	public byte[] tileStates = new byte[169];
	public long[] levelSeeds = new long[12];
	public byte[] itemFlags = new byte[27];
	public byte[] blocked2 = new byte[50];
	public byte[] inventory = new byte[13];
	public byte[] counters = new byte[18];
	public int lastIndex;
	public int[] slotIds;
	public int[] slotValues;
	public int cursorX;
	public int cursorY;
	public int screenshakeAmount;
	public long screenshakeStart = 0L;
	public Actor currentSprite;
	public int menuCursor = 0;
	public boolean dirty;
	public int itemCount;
	public Vector entitiesList = new Vector();
	public Vector activeUnits = new Vector();
	public Vector allies = new Vector();
	public Vector effectList = new Vector();
	public Vector eventList = new Vector();
	public Vector effects = new Vector();
	public Vector effects2 = new Vector();
	public Vector pickups = new Vector();
	public ActionMenu actionMenu = null;
	public Actor player;
	public int mapWidth;
	public int mapHeight;
	public int cameraX2;
	public int cameraY2;
	public byte[][] mapData;
	public byte[][] mapFlags;
	public final int[][] animFrames = new int[][]{{52, 52, 52, 54, 54, 54, 55, 55, 55, 55, 56},{55, 55, 55, 55, 56, 50, 56},{55, 55, 55, 55, 53, 53, 52, 52, 52, 53, 53, 53, 53, 53, 53},{55, 55, 55, 55, 53, 53, 52, 52, 52, 56, 56, 56},{51, 51, 51, 54, 54, 54, 55, 55, 55, 50, 50, 50, 51, 51},{52, 52, 52, 51, 51, 55, 55, 51},{51, 51, 51, 51, 51, 51, 52, 51, 51, 56, 56, 56, 51, 51, 55, 55, 55},{52, 52, 52, 51, 53, 53, 51, 51, 51, 50},{52, 54, 54, 54, 55, 55, 55, 51, 51},{51, 51, 51, 51, 51, 51, 55},{51, 51, 51, 52, 52, 52, 52, 52, 52, 56},{35, 54, 54, 54},{52, 55, 51, 51, 51},{55, 56, 50, 55, 54, 52},{51, 49, 51, 51, 55, 51, 49, 51, 51, 55, 51, 49, 51, 51, 55}};
	/**
	 * One entry per animFrames sequence, 15 in all.
	 */
	public byte[] flagCache = new byte[animFrames.length];
	public int[] keyIndex = new int[animFrames.length];
	public int loadStep = 0;
	public byte[][] overlayTiles;
	public Player[] musicPlayers = new Player[2];
	public int[][] frameData2 = new int[5][];
	public boolean alertShown = false;
	public int cursorCol = 0;
	public int cursorRow = 0;
	public Vector altObjects = new Vector();
	public Actor selectedUnit = null;
	public int hitCount = 0;
	public int minY = 0;
	public int comboCount = 0;
	public int elapsed = 0;
	public int maxHealth = 15;
	public int maxEnergy = 15;
	public int clipX = 0;
	public int clipY = 0;
	public int clipRight = 0;
	public int clipBottom = 0;
	public int[][] tileValues;
	public byte[][] tileMarks;
	public int viewOffsetX;
	public int viewOffsetY;
	public Graphics screenGraphics;
	public int dragX = 0;
	public int dragY = 0;
	public int markerX;
	public int markerY;
	public int markerWidth;
	public int markerHeight;
	public byte dragStep = 0;
	public int spriteFrame = 0;
	public int frameOffsetX;
	public int frameOffsetY;
	public int pulseAngle = 0;
	public byte[] menuMusic = new byte[0xEF];
	public byte[] gameMusic = new byte[0xEF];
	public int roundNumber = 0;
	public final int levelCount;
	public final int screenHeight;
	public long lastTickTime = 0L;
	public int cursorSprite = 159;
	public boolean busy = false;
	public Image fadeImage;
	public int lastTick = 10;
	public final int[][] levelBounds = new int[][]{new int[0], {10, 26}, new int[0], new int[0], {10, 56}, new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], {8, 27}, new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],new int[0], new int[0], new int[0], new int[0], new int[0]};
	public int lastX = -1;
	public int gold;
	public boolean followHero;
	public Actor hoverUnit = null;
	public int lastMoveX;
	public byte inputKey;
	public int abilityIndex = -1;
	public boolean busy2 = false;
	public int fadeLevel = 0;
	public int currentIdx;
	public int damage;
	public Vector heroes = new Vector();
	public Vector hudItems = new Vector();
	public Vector highTypeList = new Vector();
	public Vector midTypeList = new Vector();
	public int lives;
	public boolean hasSave;
	public int[] scoreTable = null;
	public byte[] optionBytes = null;
	public String[] messages = new String[5];
	public byte[] messageData;
	public int bonus;
	public byte[] colorBuffer;
	public byte[] savedState;
	public byte[] layoutChoices;
	public int battleMode;
	public int checkpointIndex;
	public final byte[] keyMapping = new byte[]{27, 38, 40, 34, 41, 42, 28, 29, 30, 31, 32, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 43, 44, 45, 54, 54, 46, 47, 49, 33, 50, 39, 37, 52, 48, 53, 27, 51, 36, 35};
	public int animTick;
	public int animFrame;
	public final int[][] levelSizes = new int[][]{{3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5}, {3, 3, 3, 5}};
	public final int[][] levelScript = new int[][]{{1, 1, 0, 1, 1, 0, 1, 2, 0}, {1, 1, 1, 1, 0}, {1, 1, 2, 1, 0}, {1, 1, 3, 1, 0}, {1, 1, 4, 1, 0}, {1, 1, 5, 1, 0}, {1, 1, 6, 1, 0}, {1, 1, 7, 1, 0}, {1, 1, 8, 1, 1, 0, 8, 2, 0}, {1, 1, 9, 1, 1, 0, 9, 2, 0}, {1, 1, 10, 1, 0}, {1, 1, 11, 1, 0}, {1, 1, 12, 1, 0}};
	public final int[][] levelTable = new int[][]{{20, 12}, {30, 12}, {30, 12, 10, 13}, {30, 12, 20, 13}, {30, 12, 30, 9, 30, 6}, {10, 12, 40, 13, 5, 10}, {10, 12, 40, 13, 15, 10}, {5, 12, 45, 13, 40, 10}, {5, 12, 50, 13, 25, 10}, {5, 12, 45, 13, 30, 10}, {5, 12, 45, 13, 40, 10}, {5, 12, 45, 13, 45, 10}, {5, 12, 50, 13, 50, 10}};
	public int soundIndex = -1;
	public int difficulty = 40;
	public int targetX;
	public int targetY;
	public Vector activeEnemies = new Vector();
	public Random random2;
	public int[] candidates; 
	public int[] candidateTypes = new int[14]; 
	public boolean hasBonus;
	public int[][] chunkRows = new int[18][];
	public boolean bossAlive = false;
	public boolean firstRun = true;
	public byte[] levelLocked = null;
	public boolean debugMode = false;
	public byte difficulty2;
	public BattleEvent activeAction;
	public Vector pendingEvents = new Vector();
	public int actionTimer = 0;
	public long deadlineMs;
	/**
	 * Four offset pairs, each one step along a single axis: (0,-1), (0,1), (-1,0), (1,0).
	 */
	public final byte[] neighborOffsets = new byte[]{0, -1, 0, 1, -1, 0, 1, 0};
	public Actor enemySprite;
	public Vector activeObjects;
	public long playTime; 
	public long endTime;  
	public int countdown;
	public final int[][][] animTable = new int[][][]{{new int[0]},{{27, 1, 5, 2, 0, 22, 1, 8}},{new int[0]},{new int[0]},{{60, 3, 43, 1, 16, 2, 0, 162, 1, 8}},{new int[0]},{new int[0]},{{116, 0, 165, 1, 1, 13, 2, 8}},{new int[0]},{new int[0]},{new int[0]},{{153, 11, 11, 1}, {154, 3, 80, 3, 81, 8}}};
	public final int[][][] itemSpawns = new int[][][]{{{0, 528, 64, -1, 21, 39, -200}},{{3, 32, 336, -1, -500}},{{1, 16, 16, 40, 33}, {2, 32, 416, -1, 15}},new int[0][],{{6, 16, 816, 6, -1, 27}, {7, 32, 32, -1, 4}, {8, 624, 32, -1, -700}},{{9, 288, 208, -1, 7, -4000}, {10, 384, 288, -1, 10, -2000}, {11, 560, 416, -1, -3000}, {12, 304, 416, -1, 19, -1000}}, new int[0][], new int[0][], new int[0][], {{13, 288, 208, -1, 5, -10}, {14, 384, 288, -1, -5000}}, new int[0][], new int[0][], {{15, 0, 0, -1, -300, 15}}, {{16, 0, 0, -1, 6}}, new int[0][], new int[0][], {{26, 0, 0, 60, 10, 7, 40}}, new int[0][], {{20, 0, 0, -1, 1, -1000}}, {{17, 0, 0, 116, 22}, {17, 0, 0, 116, 16}, {17, 0, 0, 116, 34}}, {{21, 0, 0, -1, 25, 28}, {22, 0, 0, -1, 10}}, {{23, 0, 0, -1, 14, 20}, {24, 0, 0, -1, 5}}, {{25, 0, 0, -1, 11}}, new int[0][]};
	public int[][][] cellGrid;
	public Random random3;
	public byte[][][] layers;
	/**
	 * Parallel per-slot arrays share one index, and all are sized 100, the same as maxEntities.
	 */
	public int[] hpArray = new int[100];
	public int[] particleY = new int[100];
	public int[] particleVx = new int[100];
	public int[] particleVy = new int[100];
	public boolean[] activeFlags = new boolean[100];
	public int[] particleColor = new int[100];
	public int[] particleLife = new int[100];
	public int[] angleArray = new int[100];
	public int cameraX = 0;
	public int frameRate = 20;
	public int cameraY = 0;
	public int gravityY = 2;
	public int maxEntities = 100;

	/**
	 * Passing false keeps key events delivered to the canvas's key callbacks as well as to
	 * getKeyStates.
	 */
	public GameScreen() {
		super(false);
		int[] zeros = {0, 0, 0};
		int[][] rankTable = {{5, 5, 5}, {4, 4, 4}, {3, 3, 3}, {2, 2, 2}, {1, 1, 1}};
		int[] steps = {10, 20, 30, 40, 50};
		new Vector();
		int[] trapChances = {4, 4, 3, 3, 1, 1, 1, 1, 1, 1};
		int[][] palette = {{255, 0, 0}, {124, 124, 124}, {0, 255, 0}, {0, 173, 239}, {0, 0, 255}, {75, 0, 73}, {236, 0, 140}, {242, 151, 34}};
		this.setFullScreenMode(true);
		this.screenGraphics = this.getGraphics();
		// 16x20 black strip whose alpha fades from opaque to transparent across each row
		int with1 = 320;
		// Each pixel is alpha << 24 with RGB 0. Across a row, alpha drops by 16 per column: column
		// 0 is 255 and column 15 is 255 - 15*16 = 15. Every one of the 20 rows is the same.
		int[] with3 = new int[with1];
		for (int i = 0; i < 20; i++) {
			int i2 = 255;
			for (int i3 = 0; i3 < 16; i3++) {
				with3[(i * 16) + i3] = i2 << 24;
				i2 -= 16;
			}
		}
		this.fadeImage = Image.createRGBImage(with3, 16, 20, true);
		this.texts = new LevelData(this);
		this.random.setSeed(System.currentTimeMillis());
		// Blocks come out of this pack in a fixed order: title, an unused image, splash,
		// background. Changing the number or order of readBlock calls shifts every later image.
		this.config.load("/res/res0.pak", (byte) 83, getClass());

		byte[] bgData = this.config.readBlock();
		this.titleImage = Image.createImage(bgData, 0, bgData.length);

		bgData = this.config.readBlock();
		// This block must still be read so the next call returns the splash block. The decoded
		// image is not kept.
		Image.createImage(bgData, 0, bgData.length);

		bgData = this.config.readBlock();
		this.splashImage = Image.createImage(bgData, 0, bgData.length);

		bgData = this.config.readBlock();
		this.background.image = Image.createImage(bgData, 0, bgData.length);

		System.gc();

		// Any failure here is only printed. One or both players can then stay null, and the loop
		// below stops at the first player that fails.
		try {
			byte[] b1 = Config.readResource("/res/bgsound0.mid", getClass());
			this.musicPlayers[0] = Manager.createPlayer(new ByteArrayInputStream(b1), "audio/midi");
			b1 = Config.readResource("/res/bgsound1.mid", getClass());
			this.musicPlayers[1] = Manager.createPlayer(new ByteArrayInputStream(b1), "audio/midi");

			for (int i = 0; i < 2; i++) {
				this.musicPlayers[i].realize();
				// Realizing and prefetching up front moves the loading cost out of the first
				// start(). A loop count of -1 repeats without end.
				this.musicPlayers[i].prefetch();
				this.musicPlayers[i].setLoopCount(-1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.background.fontColor = -1;

		// All four pack blocks are read before this point.
		this.config.release();

		this.loadPanel = new Animator(this, 0);
		this.board = new Animator(this, 3);
		this.menuPanel = new Animator(this, 1);
		this.widgetSlot2 = new Animator(this, 2);
		this.widgetSlot4 = new Animator(this, 4);
		this.hud = new Animator(this, 5);
		this.clock = new Animator(this, 6);
		this.unitPanel = new Animator(this, 7);
		this.hudPanel = new Animator(this, 8);
		this.progressPanel = new Animator(this, 9);
		this.infoPanel = new Animator(this, 10);
		this.panelB = new Animator(this, 11);
		this.battlePanel = new Animator(this, 12);
		this.craftPanel = new Animator(this, 13);
		this.widgetSlot14 = new Animator(this, 14);
		this.dialogPanel = new Animator(this, 15);
		this.cursorPanel = new Animator(this, 16);

		this.dialogPanel2 = new Animator(this, 23);

		this.bannerPanel = new Animator(this, 18);
		this.hudPanel2 = new Animator(this, 19);
		this.equipPanel = new Animator(this, 21);
		this.dialog = new Animator(this, 22);

		// Both final fields come from the title image's size, so titleImage must be decoded above.
		this.levelCount = this.titleImage.getWidth();
		this.screenHeight = this.titleImage.getHeight();

		char[] chArr = new char[0x100];
		char[] chArr2 = new char[0x100];

		// /res/info holds two values separated by '&', ending at a carriage return
		try {
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/res/info"));
			byte b = 0;
			int size = 0;
			boolean b2 = false;

			// readByte throws at end of stream instead of returning -1. A missing file, or a part
			// longer than 256 bytes, also throws. All three land in the silent catch below, and
			// whatever was read so far is still used. A 0xFF byte reads as -1 and stops the scan.
			while ((b = dis.readByte()) != -1 && b != 13) {
				if (b == '&') {
					b2 = true;
					// A second '&' restarts writing at the start of the second buffer.
					size = 0;
				} else {
					if (b2) {
						// Each byte becomes one char, so only single-byte text comes through
						// as-is.
						chArr2[size] = (char) b;
					} else {
						chArr[size] = (char) b;
					}
					size++;
				}
			}
		} catch (Exception e) {
		}
		// The field defaults are always replaced here. Unwritten slots hold char 0, which trim
		// removes, so a missing file leaves both values empty.
		this.infoCode = String.valueOf(chArr);
		this.infoCode = this.infoCode.trim();
		this.infoExtra = String.valueOf(chArr2).trim();
	}

	/**
	 * paused is cleared before start so the new loop runs. Call this only after an earlier loop
	 * has ended, or two threads run it.
	 */
	public final void start2() {
		this.gameThread = new Thread(this);
		this.paused = false;
		this.gameThread.start();
	}

	public final void stop2() {
		// The loop exits at its next check. The thread is not joined.
		this.paused = true;
		this.gameThread = null;
		this.state = 100;
	}

	public final void run() {
		// Static back-references are set on the game thread before restartGame, so code reaching
		// the game through them sees this instance.
		AppRegistry.game = this;
		Actor.game = this;
		Animator.game = this;
		GameContext.game = this;

		this.currentTime = System.currentTimeMillis();
		this.state = 1;
		this.restartGame();

		while (!this.paused) {
			this.currentTime = System.currentTimeMillis();
			if (this.currentTime >= this.nextFrameTime) {
				if (!this.loaded) {
					// frameNumber as seen by updateFrame runs 1..9, then 0. frameCycleStart is
					// taken at the start of each 10-frame cycle, about every 620 ms.
					if (this.frameNumber == 0) {
						this.frameCycleStart = this.currentTime;

					} else if (this.frameNumber == 9) {
						this.frameNumber = -1;
					}
					this.frameNumber++;

					// one frame every 62 ms
					this.nextFrameTime = this.currentTime + 62;
					this.updateFrame();
					this.resetInputFlags();

					// paused can be set by stop2 from another thread while updateFrame runs. The
					// frame is then not drawn and the loop ends.
					if (!this.paused) {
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

	public final void drawPauseScreen() {
		this.screenGraphics.setClip(0, 0, 176, 208);
		this.screenGraphics.setColor(0);
		this.screenGraphics.fillRect(0, 0, 176, 208);
		this.screenGraphics.setColor(255, 255, 255);
		// 88 is half of the 176-pixel width. Anchor 17 is TOP | HCENTER, so both lines are
		// centered on it.
		this.screenGraphics.drawString("游戏暂停！", 88, 94, 17);
		this.screenGraphics.drawString("按任意键继续！", 88, 114, 17);

	}

	/**
	 * Held-key flags are dropped because release events may be missed while hidden. loaded is not
	 * cleared here, so the pause screen stays up after returning.
	 */
	public final void showNotify() {
		this.resetInputFlags();
		this.resetTouchFlags();
	}

	public final void hideNotify() {
		this.resetInputFlags();
		this.resetTouchFlags();
		// From here run draws the pause screen instead of updating the game.
		this.loaded = true;
		setVolume(0);
	}

}
