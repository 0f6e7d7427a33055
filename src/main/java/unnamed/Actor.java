/*
 * Models a unit's position, movement, stats and save form. Each field frame, prepare picks a step
 * (from the keys, by following a leader, or by hunting or wandering) and step advances it, while
 * tick checks whether an enemy is close enough to start a battle. Battle orders use setPath or
 * planRoute together with playAction. Position is kept both in pixels and in tiles, and the unit's
 * cells in the shared game.blockedTiles overlay are marked and cleared as it moves. checkMap drops
 * that bookkeeping whenever the overlay array is replaced. Stats come from BASE and GROWTH through
 * recalculate, and write and read store a unit as fixed ints plus optional equipment records.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One unit: hero, other unit of a level, monster or the dungeon boss, on the field and in battle.
 * Stats: 0 HP, 1 MP, 2 action points left, 7 experience, 8 level - 1, 11 attack, 13 loot bonus %,
 * 14 max HP, 15 max MP, 16 speed (action points per turn), 18 range, 21 defence, 22 spirit, 38
 * regeneration per turn, 40-42 melee (strikes, power, critical %), 43-45 ranged (targets, power,
 * critical %), 47/48/50/51/54 the magic schools.
 * pixelX/pixelY is the centre of the footprint (tileX * 16 + tileWidth * 8 once placed), and
 * tileX = (pixelX + 8 - tileWidth * 8) / 16 always. Units walk tile by tile; every unit except the
 * heroes on the field marks its footprint with 2 in game.blockedTiles.
 */
public class Actor {
	/**
	 * Shared by every unit; it must be set before any unit is built, since the constructor reads
	 * game.currentLevel.
	 */
	public static GameScreen game;
	public int id, type, group, team, pixelX, pixelY, tileX, tileY, tileWidth = 1, tileHeight = 1, direction;
	public boolean active, scriptedMove, eventMarked, engaged, selected, highlighted, summoned;
	public int moveSpeed, turns;
	public byte behavior;
	public String name;
	public Stats stats;
	public StatusList effects;
	public boolean dead, hidden, revivable, disabled, playable, alerted, inBattle, moved, waiting, acting;
	public int triggerId, anim, moveSteps, labelY, pathCost, level, bonusAttack, bonusHp;
	public byte[] path;
	public SaveRecord weapon, armour;

	/** The stat each column of BASE and GROWTH sets. */
	private static final int[] COLUMNS = {14, 15, 16, 18, 11, 21, 22, 40, 41, 42, 43, 44, 45, 47, 48, 50, 51, 54};
	/** Level-1 stats per unit type 0..18. */
	private static final int[][] BASE = {
		// HP   MP spd rng atk def spi   40 41 42   43 44 45   47 48 50 51 54
		{60, 20, 4, 4, 12, 4, 5, 1, 2, 5, 1, 0, 0, 2, 1, 1, 1, 1}, // 0 the hero
		{70, 10, 4, 3, 13, 5, 3, 2, 3, 8, 0, 0, 0, 1, 1, 1, 1, 1}, // 1 swordsman
		{26, 5, 5, 1, 8, 1, 2, 1, 1, 5, 0, 0, 0, 0, 0, 0, 0, 0},
		{30, 5, 3, 1, 9, 3, 2, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{24, 5, 4, 3, 8, 2, 2, 1, 1, 5, 1, 1, 0, 0, 0, 0, 0, 0},
		{28, 20, 3, 3, 7, 2, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0}, // caster
		{18, 5, 6, 1, 6, 1, 2, 1, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0},
		{300, 80, 4, 4, 22, 8, 12, 4, 6, 10, 0, 0, 0, 4, 0, 4, 4, 0}, // 7 the boss, 2x2
		{45, 5, 3, 1, 11, 6, 3, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{22, 5, 4, 1, 9, 1, 2, 1, 1, 15, 0, 0, 0, 0, 0, 0, 0, 0},
		{60, 10, 2, 1, 10, 5, 4, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{30, 24, 4, 4, 8, 2, 6, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0}, // caster
		{34, 5, 4, 1, 10, 3, 2, 1, 2, 5, 0, 0, 0, 0, 0, 0, 0, 0},
		{70, 5, 2, 1, 12, 8, 4, 1, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{36, 40, 3, 4, 9, 3, 5, 0, 0, 0, 0, 0, 0, 4, 0, 2, 0, 0}, // caster
		{40, 5, 5, 1, 12, 3, 3, 1, 2, 10, 0, 0, 0, 0, 0, 0, 0, 0},
		{70, 10, 4, 1, 16, 7, 5, 4, 3, 10, 0, 0, 0, 0, 0, 0, 0, 0},
		{50, 60, 3, 4, 11, 4, 10, 0, 0, 0, 0, 0, 0, 4, 0, 3, 3, 4}, // caster
		{120, 30, 4, 2, 20, 8, 8, 4, 4, 10, 0, 0, 0, 0, 0, 0, 0, 0}};
	/** Growth per level in quarter points: a stat at level L is BASE + GROWTH * (L - 1) / 4. */
	private static final int[][] GROWTH = {
		{24, 8, 1, 0, 8, 4, 4, 1, 2, 2, 2, 2, 1, 2, 2, 1, 1, 1},
		{28, 4, 1, 0, 10, 5, 3, 2, 3, 2, 0, 0, 0, 1, 1, 1, 1, 1},
		{10, 2, 0, 0, 4, 2, 2, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{12, 2, 0, 0, 4, 2, 2, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{10, 2, 0, 0, 4, 2, 2, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0},
		{10, 8, 0, 0, 3, 2, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0},
		{8, 2, 0, 0, 3, 1, 2, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{40, 12, 0, 0, 8, 3, 4, 1, 2, 0, 0, 0, 0, 1, 0, 1, 1, 0},
		{16, 2, 0, 0, 4, 3, 2, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{10, 2, 0, 0, 4, 1, 2, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{20, 2, 0, 0, 4, 3, 2, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{10, 8, 0, 0, 3, 1, 3, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0},
		{12, 2, 0, 0, 4, 2, 2, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{24, 2, 0, 0, 4, 4, 2, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{12, 10, 0, 0, 3, 2, 3, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 0},
		{14, 2, 0, 0, 4, 2, 2, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{24, 4, 0, 0, 6, 3, 3, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{16, 16, 0, 0, 4, 2, 4, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1, 1},
		{40, 8, 0, 0, 8, 3, 3, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
	/** Walk speeds in pixels per frame: the party and battle moves, everyone else. */
	private static final int FAST = 4, SLOW = 2;
	/** Frames of an attack or skill animation. */
	private static final int ACT_FRAMES = 8;
	/** Bytes of the fixed part of a save block: 17 ints, then the 55 stats. */
	private static final int HEAD = 17 * 4 + 55 * 4;

	/** Shadow images made from game.shadowMaskData[0] and [2], and the masks they were made from. */
	private static Image[] shadows = new Image[2];
	/**
	 * drawShadow compares these by reference, so a shadow image is rebuilt only when its mask
	 * array is replaced.
	 */
	private static int[][] shadowMasks = new int[2][];

	private boolean enemy;
	/** The hero this one follows on the field (null for the player and non-heroes). */
	private Actor leader;
	/** Buffered walk of (dx, dy) steps, position in it, and whether it runs (for a script or an order). */
	private byte[] walk;
	private int walkPos;
	private boolean walking, scriptWalk;
	/** The one-tile step in progress, toward tile (destX, destY). */
	private boolean stepping;
	private int destX, destY, stepSpeed;
	/** Tile left by the last step (followers go there), wander centre, frames until the next wander. */
	private int trailX, trailY, homeX, homeY, idle;
	/** An order animation runs (playAction), and its frame. */
	private boolean busy;
	private int actFrame;
	/**
	 * labelY equals labelBase while no floating text is stacked; step compares the two.
	 */
	private int labelBase;
	/**
	 * 0 means no timer is running; otherwise this holds the time of the last text shown, or the
	 * time the stack was first noticed.
	 */
	long labelTime;
	/** The overlay the unit was last on, and the cells it marked there. */
	private byte[][] map;
	/**
	 * Records exactly which cells this unit set to 2, so clearOccupancy touches only those cells.
	 */
	private boolean marked;
	private int markX, markY, markW, markH;

	public Actor() {
		this.stats = new Stats(this);
		this.effects = new StatusList(this);
	}

	public Actor(int pixelX, int pixelY, int type, int id, byte group, boolean enemy, int triggerId, int arg8, int arg9) {
		this();
		this.pixelX = pixelX;
		this.pixelY = pixelY;
		this.type = type;
		this.id = id;
		this.group = group;
		this.enemy = enemy;
		this.team = enemy ? 1 : 0;
		this.triggerId = triggerId;
		// Only type 7 covers 2x2 tiles; every other type covers one tile.
		this.tileWidth = this.tileHeight = type == 7 ? 2 : 1;
		this.playable = true;
		this.moveSpeed = SLOW;
		// a monster is as strong as the level it lives on; everyone else starts at level 1
		this.level = enemy ? 1 + (game.currentLevel >= 0 ? game.currentLevel : -game.currentLevel - 1) : 1;
		// recalculate must run before restoreHealth, because restoreHealth copies the max HP and
		// MP that recalculate sets.
		this.recalculate();
		this.restoreHealth();
		if (!enemy) {
			// a short sword and leather armour
			this.weapon = new SaveRecord(6);
			this.armour = new SaveRecord(14);
		}
		this.settle();
	}

	/** Derived state shared by both ways of building a unit. */
	private void settle() {
		this.name = "unit " + this.type + "/" + this.id;
		// Home and trail start on the current tile, so a new unit neither wanders off somewhere
		// else nor sends followers elsewhere.
		this.syncTile();
		this.trailX = this.homeX = this.tileX;
		this.trailY = this.homeY = this.tileY;
		this.labelY = this.labelBase = this.top();
	}

	/** Total experience at which a unit of this level reaches the next one. */
	public static int experienceFor(int level) {
		// Level 1 needs 20 in total, level 2 needs 60 and level 3 needs 120.
		return 10 * level * (level + 1);
	}

	public int dirX(int dir) {
		// Only the low two bits count (0 left, 1 right, 2 up, 3 down), so the acting directions
		// 4..7 give the same offsets as 0..3.
		return (dir & 3) == 0 ? -1 : (dir & 3) == 1 ? 1 : 0;
	}

	public int dirY(int dir) {
		return (dir & 3) == 2 ? -1 : (dir & 3) == 3 ? 1 : 0;
	}

	/**
	 * Snaps the unit to the centre of its tile, cancels any step in progress, caps HP at max HP
	 * and marks its cells again.
	 */
	public void refresh() {
		this.checkMap();
		this.stepping = false;
		// A 1x1 unit on tile (3, 5) lands at pixel (56, 88); the 2x2 boss on the same tile lands
		// at (64, 96).
		this.pixelX = this.tileX * 16 + this.tileWidth * 8;
		this.pixelY = this.tileY * 16 + this.tileHeight * 8;
		if (this.stats.values[0] > this.stats.values[14]) {
			this.stats.values[0] = this.stats.values[14];
		}
		this.syncOccupancy();
	}

	/**
	 * The old cells are cleared here, but the new ones are not marked until step or refresh runs.
	 */
	public void setPosition(int x, int y) {
		this.clearOccupancy();
		this.stepping = this.walking = false;
		this.pixelX = x;
		this.pixelY = y;
		this.syncTile();
	}

	/**
	 * refresh snaps the unit to the new tile and marks it there.
	 */
	public void warpTo(int col, int row) {
		this.clearOccupancy();
		this.walking = false;
		this.tileX = col;
		this.tileY = row;
		this.refresh();
	}

	public void updatePosition() {
		this.checkMap();
		this.stepping = this.walking = false;
		this.trailX = this.tileX;
		this.trailY = this.tileY;
		if (this == game.player) {
			// This offset, plus the +9 that draw adds, puts the player's centre at x 88, the
			// middle of the 176-pixel view.
			game.cameraX = this.pixelX - 79;
			game.cameraY = this.pixelY - 95;
		}
	}

	public void activate() {
		this.active = true;
		// checkMap runs before syncTile so that a replaced overlay also cancels a stale step.
		// refresh runs only when no step is in progress, so a moving unit keeps moving.
		this.checkMap();
		this.syncTile();
		if (!this.stepping) {
			this.refresh();
		}
		this.homeX = this.tileX;
		this.homeY = this.tileY;
	}

	public void halt() {
		this.land();
		this.walking = false;
		this.walk = null;
		this.acting = this.busy = false;
		// Masking with 3 turns an acting direction 4..7 back into the matching walking direction.
		this.direction &= 3;
		this.path = null;
		this.active = false;
		this.moveSpeed = SLOW;
		this.syncOccupancy();
	}

	/** Dungeon monsters, once placed: wander around here and hold the spot before the next one is placed. */
	public void initialize() {
		this.homeX = this.tileX;
		this.homeY = this.tileY;
		this.syncOccupancy();
	}

	/** Field frame: decide the next step (keys for the player, following for heroes, the AI for others). */
	public void prepare() {
		// checkMap must come first: on a new overlay it reports fresh and drops the marks, the
		// step and the walk.
		boolean fresh = this.checkMap();
		this.syncTile();
		if (fresh) {
			// level entry put the unit somewhere on its tile: stand on the centre
			this.pixelX = this.tileX * 16 + this.tileWidth * 8;
			this.pixelY = this.tileY * 16 + this.tileHeight * 8;
			this.trailX = this.tileX;
			this.trailY = this.tileY;
		}
		// A unit in mid-step or on a buffered walk finishes that before it makes a new decision.
		if (this.dead || this.hidden || this.stepping || this.walking) {
			return;
		}
		if (game.heroes.contains(this)) {
			if (this.leader != null) {
				this.follow();
			} else if (this == game.player && game.state == 5) {
				this.steer();
			}
		} else if (this.active && this.behavior == 0 && game.state == 5) {
			this.roam();
		}
	}

	private void steer() {
		// When several keys are held, left wins over right, right over up, and up over down.
		int dir = game.leftHeld ? 0 : game.rightHeld ? 1 : game.upHeld ? 2 : game.downHeld ? 3 : -1;
		if (dir >= 0) {
			this.direction = dir;
			this.tryStep(this.dirX(dir), this.dirY(dir), FAST);
		}
	}

	/** Step onto the tile the leader left, while it walks on or is more than a tile away. */
	private void follow() {
		Actor lead = this.leader;
		// Nothing to do once on the trail tile, or when the leader stands still within one tile.
		if (this.tileX == lead.trailX && this.tileY == lead.trailY || !lead.stepping && this.distance(lead) <= 1) {
			return;
		}
		// Moves horizontally first, using dy only when dx is 0. Matching the leader's step speed
		// keeps the gap between them steady.
		int dx = sign(lead.trailX - this.tileX);
		this.startStep(dx, dx == 0 ? sign(lead.trailY - this.tileY) : 0, lead.stepping ? lead.stepSpeed : FAST);
	}

	/** An enemy whose group fights hunts the player within 5 tiles; otherwise wander near home. */
	private void roam() {
		int speed = this.moveSpeed > 0 ? this.moveSpeed : SLOW;
		Actor p = game.player;
		// This is the same group condition that tick requires before it starts a battle.
		if (this.team != 0 && game.groupStates[this.group] == 0 && this.distance(p) <= 5) {
			int dx = sign(p.tileX - this.tileX);
			int dy = sign(p.tileY - this.tileY);
			// Steps along the longer axis first and falls back to the other axis if that tile is
			// blocked. With the player 3 tiles right and 1 down, it tries right and then down.
			if (Math.abs(p.tileX - this.tileX) >= Math.abs(p.tileY - this.tileY)) {
				if (!this.tryStep(dx, 0, speed)) {
					this.tryStep(0, dy, speed);
				}
			} else if (!this.tryStep(0, dy, speed)) {
				this.tryStep(dx, 0, speed);
			}
			return;
		}
		// idle counts frames down; a wander step is tried only at 0, after which idle restarts at
		// 8 plus game.randomInt(24).
		if (--this.idle > 0) {
			return;
		}
		this.idle = 8 + game.randomInt(24);
		int dir = game.randomInt(4);
		// A step that would leave the 3-tile Manhattan radius around home is skipped, not
		// rerolled.
		if (Math.abs(this.tileX + this.dirX(dir) - this.homeX) + Math.abs(this.tileY + this.dirY(dir) - this.homeY) <= 3) {
			this.tryStep(this.dirX(dir), this.dirY(dir), speed);
		}
	}

	private boolean tryStep(int dx, int dy, int speed) {
		// A zero step is refused, so callers can pass sign() results without checking them.
		if (dx == 0 && dy == 0 || !this.canEnter(this.tileX + dx, this.tileY + dy)) {
			return false;
		}
		this.startStep(dx, dy, speed);
		return true;
	}

	/** The footprint fits at (col, row): inside the map, no wall, no other unit, and no hero for non-heroes. */
	private boolean canEnter(int col, int row) {
		byte[][] m = game.blockedTiles;
		for (int r = row; r < row + this.tileHeight; r++) {
			for (int c = col; c < col + this.tileWidth; c++) {
				// In the overlay, 1 is a wall and 2 is a cell held by a unit.
				if (r < 0 || c < 0 || r >= m.length || c >= m[0].length || m[r][c] == 1) {
					return false;
				}
				// A 2 inside this unit's own marked cells does not block it, so a 2x2 unit can
				// move one tile onto half of its old footprint.
				if (m[r][c] == 2 && !(this.marked && c >= this.markX && c < this.markX + this.markW && r >= this.markY && r < this.markY + this.markH)) {
					return false;
				}
			}
		}
		// Heroes leave no marks on the field, so other units test hero footprints directly. Heroes
		// skip this loop and can pass through each other.
		if (!game.heroes.contains(this)) {
			for (int k = 0; k < game.heroes.size(); k++) {
				Actor h = (Actor)game.heroes.elementAt(k);
				if (!h.dead && col < h.tileX + h.tileWidth && h.tileX < col + this.tileWidth && row < h.tileY + h.tileHeight && h.tileY < row + this.tileHeight) {
					return false;
				}
			}
		}
		return true;
	}

	/** Tiles between the footprints (0 = touching or overlapping). */
	private int distance(Actor o) {
		// This is the gap between the nearest edges on each axis. A 2x2 unit at (4, 4) and a unit
		// at (7, 5) are 7 - 5 = 2 apart in x and 0 in y, so the distance is 2.
		int dx = Math.max(0, Math.max(o.tileX - (this.tileX + this.tileWidth - 1), this.tileX - (o.tileX + o.tileWidth - 1)));
		int dy = Math.max(0, Math.max(o.tileY - (this.tileY + this.tileHeight - 1), this.tileY - (o.tileY + o.tileHeight - 1)));
		return dx + dy;
	}

	private static int sign(int v) {
		return v < 0 ? -1 : v > 0 ? 1 : 0;
	}

	/**
	 * Records the tile being left as the trail for followers and marks the destination at once
	 * (markOccupancy uses destX/destY while stepping), so no other unit can claim that tile during
	 * the step.
	 */
	private void startStep(int dx, int dy, int speed) {
		this.trailX = this.tileX;
		this.trailY = this.tileY;
		this.destX = this.tileX + dx;
		this.destY = this.tileY + dy;
		this.direction = dx < 0 ? 0 : dx > 0 ? 1 : dy < 0 ? 2 : 3;
		this.stepSpeed = speed;
		this.stepping = true;
		this.syncOccupancy();
	}

	/** Every frame: walk the buffer, move the step in progress, keep tile, cells and text label current. */
	public void step() {
		this.checkMap();
		if (this.walking && !this.stepping) {
			// walk holds (dx, dy) pairs; walkPos + 1 < length means at least one full pair
			// remains.
			if (this.walk != null && this.walkPos + 1 < this.walk.length) {
				this.walkPos += 2;
				// Script walks move at moveSpeed (or SLOW when it is 0); order walks move at FAST.
				this.startStep(this.walk[this.walkPos - 2], this.walk[this.walkPos - 1], this.scriptWalk ? (this.moveSpeed > 0 ? this.moveSpeed : SLOW) : FAST);
			} else {
				this.walking = false;
				this.walk = null;
				if (this.scriptWalk) {
					this.path = null;
				}
			}
		}
		if (this.stepping) {
			int tx = this.destX * 16 + this.tileWidth * 8;
			int ty = this.destY * 16 + this.tileHeight * 8;
			// Moves at most stepSpeed per axis per frame and never overshoots: a 16-pixel step
			// takes 4 frames at speed 4 and 8 frames at speed 2.
			this.pixelX += Math.max(-this.stepSpeed, Math.min(this.stepSpeed, tx - this.pixelX));
			this.pixelY += Math.max(-this.stepSpeed, Math.min(this.stepSpeed, ty - this.pixelY));
			if (this.pixelX == tx && this.pixelY == ty) {
				this.stepping = false;
			}
		}
		this.syncTile();
		this.syncOccupancy();
		// floating texts stack upward from the unit's top; a second after the last one it starts over
		if (this.labelY == this.labelBase) {
			this.labelY = this.labelBase = this.top();
		} else if (this.labelTime == 0) {
			this.labelTime = game.currentTime;
		} else if (game.currentTime - this.labelTime > 1000) {
			this.labelY = this.labelBase = this.top();
			this.labelTime = 0;
		}
	}

	/** A floating text was put at labelY: the next one goes above it. */
	void textShown() {
		// Each text takes 10 pixels, so texts shown close together stack upward instead of
		// overlapping.
		this.labelY -= 10;
		this.labelTime = game.currentTime;
	}

	/** Enemy check, every field frame for the units of the level. */
	public void tick() {
		if (this.selected) {
			// chosen by a script to join the next battle
			this.selected = false;
			this.alerted = this.engaged = true;
		}
		// No check outside state 5, while a battle is already pending, for team 0, or for groups
		// whose state is not 0.
		if (game.state != 5 || game.battlePending || this.alerted || this.dead || this.hidden || this.team == 0 || game.groupStates[this.group] != 0) {
			return;
		}
		for (int k = 0; k < game.heroes.size(); k++) {
			Actor h = (Actor)game.heroes.elementAt(k);
			// Coming within 2 tiles of any living hero starts a battle. Only the first unit to do
			// so sets encounterType, because battlePending then stops the others.
			if (!h.dead && this.distance(h) <= 2) {
				this.alerted = this.engaged = true;
				game.battlePending = true;
				game.encounterType = this.type;
				return;
			}
		}
	}

	public void linkTo(Actor leader) {
		this.leader = leader;
	}

	/**
	 * The steps are copied, so later changes to the caller's array leave the walk alone; null
	 * clears the walk.
	 */
	public void setPath(byte[] steps) {
		this.walk = null;
		if (steps != null) {
			this.walk = new byte[steps.length];
			System.arraycopy(steps, 0, this.walk, 0, steps.length);
		}
		this.walkPos = 0;
	}

	/**
	 * Runs the buffer from setPath at script speed; step consumes it one pair at a time.
	 */
	public void startMoving() {
		this.walking = this.scriptWalk = true;
	}

	public int stat(int i) {
		// The effective value is the base stat plus the effect modifier at the same index.
		return this.stats.values[i] + this.effects.values[i];
	}

	public int effectLevel(int i) {
		return this.effects.values[i];
	}

	public boolean isReady() {
		// Ready means waiting for a turn, alive, and with action points (stat 2) left.
		return this.waiting && !this.dead && this.stats.values[2] > 0;
	}

	public void startTurn() {
		// Action points refill to the effective speed, effects included.
		this.stats.values[2] = this.stat(16);
		this.waiting = true;
	}

	/**
	 * Order phase 1, every frame: mode 1 walks the buffered steps, mode 2 plays the action the order
	 * set up (acting, direction 4..7). Clears game.actionTimer when it is over.
	 */
	public void playAction(int mode, int col, int row) {
		// The first call of an order sets it up; later calls only check whether it has ended.
		if (!this.busy) {
			this.busy = true;
			this.actFrame = 0;
			if (mode == 1) {
				// With a missing or empty walk, mode 1 ends on its first call.
				this.walking = this.walk != null && this.walk.length > 0;
				this.scriptWalk = false;
			}
		}
		// Mode 1 lasts as long as the walk does. Mode 2 takes exactly ACT_FRAMES calls, because
		// actFrame first reaches 8 on the eighth call.
		if (mode == 1 ? this.walking || this.stepping : ++this.actFrame < ACT_FRAMES) {
			return;
		}
		if (mode == 2) {
			this.acting = false;
			this.direction &= 3;
			this.anim = 0;
		}
		this.busy = false;
		this.actFrame = 0;
		game.actionTimer = 0;
	}

	/** Plans a route to tile (col, row) on the search grid of the last runDijkstra; the unit stays. */
	public void planRoute(int col, int row) {
		this.path = game.tracePath(col, row);
		if (this.path == null) {
			this.path = new byte[0];
		}
		// pathCost is the search cost stored for the target tile; tileValues is indexed relative
		// to the view offset of the search grid.
		this.pathCost = game.tileValues[row - game.viewOffsetY][col - game.viewOffsetX];
	}

	/**
	 * Resets only cells that hold 2, leaving walls (1) as they are. The loops are bounded to the
	 * overlay, so a footprint partly outside the map is handled.
	 */
	public void clearOccupancy() {
		this.checkMap();
		if (this.marked) {
			byte[][] m = game.blockedTiles;
			for (int r = Math.max(0, this.markY); r < Math.min(m.length, this.markY + this.markH); r++) {
				for (int c = Math.max(0, this.markX); c < Math.min(m[r].length, this.markX + this.markW); c++) {
					if (m[r][c] == 2) {
						m[r][c] = 0;
					}
				}
			}
			this.marked = false;
		}
	}

	public void markOccupancy() {
		this.checkMap();
		// While a step is in progress, the destination is held, not the tile being left.
		int col = this.stepping ? this.destX : this.tileX;
		int row = this.stepping ? this.destY : this.tileY;
		// The old marks are cleared only when the footprint has moved or changed size.
		if (this.marked && (col != this.markX || row != this.markY || this.tileWidth != this.markW || this.tileHeight != this.markH)) {
			this.clearOccupancy();
		}
		byte[][] m = game.blockedTiles;
		for (int r = Math.max(0, row); r < Math.min(m.length, row + this.tileHeight); r++) {
			for (int c = Math.max(0, col); c < Math.min(m[r].length, col + this.tileWidth); c++) {
				// Only free cells become 2; walls stay 1.
				if (m[r][c] == 0) {
					m[r][c] = 2;
				}
			}
		}
		this.marked = true;
		this.markX = col;
		this.markY = row;
		this.markW = this.tileWidth;
		this.markH = this.tileHeight;
	}

	/** Units hold their cells, heroes only in battle; a fallen unit holds them until the battle ends. */
	private void syncOccupancy() {
		if ((!this.dead || game.battleActive) && !this.hidden && (game.battleActive || !game.heroes.contains(this))) {
			this.markOccupancy();
		} else {
			this.clearOccupancy();
		}
	}

	/** On a new map the old cells and any walk are gone; true when the map is new. */
	private boolean checkMap() {
		// Compares array identity: a new map replaces game.blockedTiles, and the old marks, step
		// and walk belong to the old map.
		if (this.map == game.blockedTiles) {
			return false;
		}
		this.map = game.blockedTiles;
		this.marked = this.stepping = this.walking = false;
		return true;
	}

	/** The tile from the pixel position (the nearest one while stepping). */
	private void syncTile() {
		// This inverts the centre formula: pixel 56 at width 1 gives (56 + 8 - 8) / 16 = 3, and
		// the boss at 64 gives (64 + 8 - 16) / 16 = 3.
		this.tileX = (this.pixelX + 8 - this.tileWidth * 8) / 16;
		this.tileY = (this.pixelY + 8 - this.tileHeight * 8) / 16;
	}

	/** World y of the footprint's top edge, where floating texts start. */
	private int top() {
		return this.pixelY - this.tileHeight * 8;
	}

	/** Ends a step in progress on the nearest tile. */
	private void land() {
		this.checkMap();
		if (this.stepping) {
			this.syncTile();
			this.stepping = false;
			this.pixelX = this.tileX * 16 + this.tileWidth * 8;
			this.pixelY = this.tileY * 16 + this.tileHeight * 8;
		}
	}

	public void stopAction() {
		this.land();
		this.walking = false;
		this.walk = null;
		this.acting = this.busy = false;
		this.direction &= 3;
		this.anim = 0;
		this.alerted = this.highlighted = false;
		this.clearOccupancy();
		// once a battle is over, the fallen monsters are gone from the field
		if (this.dead && !game.battleActive && !game.heroes.contains(this)) {
			this.hidden = true;
		}
	}

	public void resetFrame() {
		this.actFrame = 0;
		this.anim = 0;
	}

	public void enterBattle() {
		this.inBattle = true;
		this.busy = false;
		this.labelTime = 0;
		this.labelY = this.labelBase = this.top();
	}

	/** Stats from the tables for type and level, plus the bonus points bonusAttack and bonusHp (max HP). */
	public void recalculate() {
		int[] v = this.stats.values;
		for (int j = 0; j < COLUMNS.length; j++) {
			// For example, the hero (type 0) at level 5 gets HP 60 + 24 * 4 / 4 = 84 and speed 4 +
			// 1 * 4 / 4 = 5. The division comes last, so at level 2 speed stays 4 + 1 / 4 = 4.
			int value = BASE[this.type][j] + GROWTH[this.type][j] * (this.level - 1) / 4;
			// abilities once learned stay, also those the '#' menu teaches
			v[COLUMNS[j]] = COLUMNS[j] >= 40 ? Math.max(v[COLUMNS[j]], value) : value;
		}
		v[11] += this.bonusAttack;
		v[14] += this.bonusHp;
		// Stat 8 mirrors level - 1; the status and rewards panels read the level from it.
		v[8] = this.level - 1;
		// Current HP and MP are only capped here, never raised.
		v[0] = Math.min(v[0], v[14]);
		v[1] = Math.min(v[1], v[15]);
		this.effects.recompute();
	}

	public void updateBounds() {
		this.refresh();
	}

	public void restoreHealth() {
		this.stats.values[0] = this.stats.values[14];
		this.stats.values[1] = this.stats.values[15];
	}

	public void clearTurnState() {
		// Ends the unit's turn: it is no longer waiting, has no action points and no route.
		this.acting = this.waiting = this.moved = this.busy = false;
		this.stats.values[2] = 0;
		this.path = null;
		this.effects.recompute();
		this.syncOccupancy();
	}

	/** Each level reached refills HP and MP. */
	public void addExperience(int xp) {
		this.stats.values[7] += xp;
		int before = this.level;
		// One call can pass several levels: a level-1 unit at 0 XP given 70 passes 20 and 60 and
		// ends at level 3, since 120 is out of reach.
		while (this.stats.values[7] >= experienceFor(this.level)) {
			this.level++;
		}
		if (this.level != before) {
			this.recalculate();
			this.restoreHealth();
		}
	}

	public boolean hasMp() {
		// Tests max MP (stat 15), not current MP.
		return this.stat(15) > 0;
	}

	/**
	 * The unit's image, bottom-centred on its footprint: the walk image of its facing, the act image
	 * while acting (lunging toward the target), the corpse when dead. A walking unit bobs 1 px.
	 */
	public void draw(Graphics g) {
		if (this.hidden) {
			return;
		}
		// Each unit type has a row of image ids: 0..7 by direction, 8 for the corpse and 9 for the
		// portrait used by the panels.
		int[] ids = GameTables.unitImageIds[this.type];
		Image img = game.images[ids[this.dead ? 8 : this.direction]];
		if (img == null) {
			// Falls back to the walk image of the same facing when an act or corpse image is not
			// loaded.
			img = game.images[ids[this.direction & 3]];
		}
		if (img == null) {
			return;
		}
		int sx = this.pixelX - game.cameraX + 9;
		// Feet sit at the bottom of the footprint (pixelY + tileHeight * 8); drawShadow and
		// drawMarker use the same +9 offset.
		int sy = this.pixelY + this.tileHeight * 8 - game.cameraY + 9;
		if (this.acting && !this.dead) {
			// The lunge grows and then shrinks. With anim 0 (4 px), frames 0 to 7 give reaches of
			// 0, 1, 2, 3, 4, 3, 2, 1 px.
			int reach = (this.actFrame < ACT_FRAMES / 2 ? this.actFrame : ACT_FRAMES - this.actFrame) * (this.anim > 0 ? this.anim : 4) / (ACT_FRAMES / 2);
			sx += this.dirX(this.direction) * reach;
			sy += this.dirY(this.direction) * reach;
		} else if (this.stepping && (this.pixelX + this.pixelY & 8) != 0) {
			sy--;
		}
		g.drawImage(img, sx, sy, Graphics.HCENTER | Graphics.BOTTOM);
	}

	/**
	 * The shadow mask of image 157 (158 for big units) under the feet; in battle only for its units.
	 * The mask becomes an image once: the emulator's drawRGB ignores alpha, clip and translation.
	 */
	public void drawShadow(Graphics g) {
		// In state 104 only the units listed in battleUnits get a shadow.
		if (this.hidden || this.dead || game.state == 104 && !game.battleUnits.contains(this)) {
			return;
		}
		int k = this.tileWidth > 1 ? 1 : 0;
		Image src = game.images[157 + k];
		int[] mask = game.shadowMaskData[2 * k];
		if (src == null || mask == null) {
			return;
		}
		if (shadowMasks[k] != mask) {
			shadowMasks[k] = mask;
			shadows[k] = Image.createRGBImage(mask, src.getWidth(), src.getHeight(), true);
		}
		// The shadow is centred 2 px above the feet line.
		g.drawImage(shadows[k], this.pixelX - game.cameraX + 9, this.pixelY + this.tileHeight * 8 - game.cameraY + 9 - 2, Graphics.HCENTER | Graphics.VCENTER);
	}

	/** A ring at the feet: the side's colour in battle, yellow on the field for a unit a script highlighted. */
	public void drawMarker(Graphics g) {
		boolean battle = game.state == 104;
		if (this.hidden || this.dead || !battle && !this.highlighted) {
			return;
		}
		g.setColor(!battle ? 0xFFE040 : this.team == 0 ? 0x40D040 : 0xE04040);
		int w = this.tileWidth * 16;
		// An ellipse as wide as the footprint and 7 px tall, from 6 px above the feet line to 1 px
		// below it.
		g.drawArc(this.pixelX - w / 2 - game.cameraX + 9, this.pixelY + this.tileHeight * 8 - 6 - game.cameraY + 9, w - 1, 7, 0, 360);
	}

	public int byteSize() {
		// HEAD is 68 + 220 = 288 bytes, and each present equipment record adds
		// SaveRecord.byteSize().
		return HEAD + (this.weapon != null ? SaveRecord.byteSize() : 0) + (this.armour != null ? SaveRecord.byteSize() : 0);
	}

	/** 17 ints (identity, place, level, bonus points, flags), the 55 stats, then weapon and armour if present. */
	public void write(byte[] buf, int pos) {
		// Bits 64 and 128 tell read whether weapon and armour records follow the stats.
		int flags = (this.enemy ? 1 : 0) | (this.dead ? 2 : 0) | (this.hidden ? 4 : 0) | (this.playable ? 8 : 0) | (this.revivable ? 16 : 0)
				| (this.engaged ? 32 : 0) | (this.weapon != null ? 64 : 0) | (this.armour != null ? 128 : 0);
		// a unit stopped in mid-step (the game pauses under a panel) is saved where the step ends
		int col = this.stepping ? this.destX : this.tileX;
		int row = this.stepping ? this.destY : this.tileY;
		int[] head = {this.type, this.id, this.group, this.team, this.triggerId, this.stepping ? col * 16 + this.tileWidth * 8 : this.pixelX,
				this.stepping ? row * 16 + this.tileHeight * 8 : this.pixelY, col, row, this.tileWidth, this.tileHeight, this.direction & 3, this.level,
				this.behavior, this.bonusAttack, this.bonusHp, flags};
		// Each int takes 4 bytes, so the 17 head ints and 55 stats fill exactly HEAD.
		for (int k = 0; k < head.length; k++, pos += 4) {
			game.encodeInt(head[k], buf, pos);
		}
		for (int k = 0; k < 55; k++, pos += 4) {
			game.encodeInt(this.stats.values[k], buf, pos);
		}
		// The weapon comes before the armour, and read takes them in the same order.
		if (this.weapon != null) {
			this.weapon.write(buf, pos, game);
			pos += SaveRecord.byteSize();
		}
		if (this.armour != null) {
			this.armour.write(buf, pos, game);
		}
	}

	/**
	 * Reads the layout that write produces, in the same order. settle then rebuilds the name,
	 * home, trail and label position, and the unit is back at SLOW speed.
	 */
	public void read(byte[] buf, int pos) {
		int[] head = new int[17];
		for (int k = 0; k < head.length; k++, pos += 4) {
			head[k] = game.decodeInt(buf, pos);
		}
		for (int k = 0; k < 55; k++, pos += 4) {
			this.stats.values[k] = game.decodeInt(buf, pos);
		}
		this.type = head[0];
		this.id = head[1];
		this.group = head[2];
		this.team = head[3];
		this.triggerId = head[4];
		this.pixelX = head[5];
		this.pixelY = head[6];
		this.tileX = head[7];
		this.tileY = head[8];
		this.tileWidth = head[9];
		this.tileHeight = head[10];
		this.direction = head[11];
		this.level = head[12];
		this.behavior = (byte)head[13];
		this.bonusAttack = head[14];
		this.bonusHp = head[15];
		int flags = head[16];
		this.enemy = (flags & 1) != 0;
		this.dead = (flags & 2) != 0;
		this.hidden = (flags & 4) != 0;
		this.playable = (flags & 8) != 0;
		this.revivable = (flags & 16) != 0;
		this.engaged = (flags & 32) != 0;
		// Cleared first, so a unit saved without equipment does not keep what it had before.
		this.weapon = this.armour = null;
		if ((flags & 64) != 0) {
			this.weapon = new SaveRecord();
			this.weapon.read(buf, pos, game);
			pos += SaveRecord.byteSize();
		}
		if ((flags & 128) != 0) {
			this.armour = new SaveRecord();
			this.armour.read(buf, pos, game);
		}
		this.moveSpeed = SLOW;
		this.effects.recompute();
		this.settle();
	}
}
