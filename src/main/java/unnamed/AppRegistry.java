/*
 * Base of every timed battle effect. Each instance stamps `born` from `game.currentTime` when it
 * is built. The game calls `draw` once per layer each frame, and a subclass turns `age()` into its
 * animation and sets `finished` when done. `update` counts battle rounds. The static helpers are
 * shared by all subclasses: they turn world pixels into screen points, blit cached overlay images,
 * find a foe on the effect's tile, work out skill level and spell damage, and apply healing.
 * `game` must be assigned before the first effect is constructed, because the `born` initializer
 * reads it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A timed effect kept in game.effects. It is drawn every frame on layers 0 (under the units) and
 * 2 (on top), and on layer 1 in the painter's pass of its tile; its timing follows
 * game.currentTime from the moment it was built. update() runs once per battle round.
 */
public abstract class AppRegistry {
	/**
	 * Shared by all effects. The `born` field initializer dereferences it, so it must be set
	 * before any subclass constructor runs.
	 */
	public static GameScreen game;
	/** Images made from the overlay buffers game.overlayBuffers, and the buffers they were made from. */
	private static Image[] buffers = new Image[11];
	/**
	 * Remembers which `int[]` each cached image was built from. The check below compares
	 * references, so editing an existing buffer's contents in place does not rebuild its image.
	 */
	private static int[][] sources = new int[11][];
	/**
	 * Tile the effect belongs to, which the layer 1 painter pass uses. Subclasses set it in their
	 * constructors, and some keep it following a moving unit.
	 */
	public int tileX, tileY;
	public boolean finished, immediate;
	/** game.currentTime when the effect was built. */
	protected long born = game.currentTime;
	/** Battle rounds that began while the effect was kept. */
	protected int rounds;

	public abstract void draw(Graphics g, int layer);

	public void update() {
		this.rounds++;
	}

	/** Milliseconds since the effect was built. */
	protected int age() {
		return (int)(game.currentTime - this.born);
	}

	/** Screen x of a world pixel x (the view starts at 9,9). */
	protected static int sx(int x) {
		// Example: with `cameraX` 100, world x 120 lands at screen x 29.
		return x - game.cameraX + 9;
	}

	protected static int sy(int y) {
		return y - game.cameraY + 9;
	}

	/**
	 * Draws the square ARGB overlay buffer game.overlayBuffers[k] centred on screen point (x, y), through
	 * an image made once per buffer (buildOverlayBuffers makes new buffers for every battle).
	 */
	protected static void drawBuffer(Graphics g, int k, int x, int y) {
		int[] pixels = game.overlayBuffers[k];
		// A new array (one per battle) forces a rebuild. The side is the square root of the
		// length, so a 1024-int buffer becomes a 32x32 image.
		if (sources[k] != pixels) {
			int side = game.isqrt(pixels.length);
			buffers[k] = Image.createRGBImage(pixels, side, side, true);
			sources[k] = pixels;
		}
		g.drawImage(buffers[k], x, y, Graphics.HCENTER | Graphics.VCENTER);
	}

	/** The living unit on the effect's tile that is not of the given side, or null. */
	protected Actor enemyOn(int team) {
		Actor unit = game.findActorAt(this.tileX, this.tileY);
		// Units that are dead or on the given team give null, so a meteor never hurts its own
		// side.
		return unit != null && !unit.dead && unit.team != team ? unit : null;
	}

	/** The skill level runOrder uses: (school stat - 1) / step of the SKILL_DATA row. */
	protected static int power(Actor caster, int row) {
		// Integer division. Example: school stat 7 with step 3 gives (7-1)/3 = 2, and a stat of 1
		// gives level 0.
		return (caster.stats.values[GameTables.SKILL_DATA[row][3]] - 1) / GameTables.SKILL_DATA[row][4];
	}

	/** A spell's raw hit: percent of the caster's better attack, raised a twelfth per skill level. */
	protected static int magicHit(Actor caster, int row, int percent) {
		int base = Math.max(caster.stats.attack(0), caster.stats.attack(1));
		// At level 0 this is exactly percent of base. Example: base 40, percent 150, level 2 gives
		// 40*150*14/1200 = 70.
		return base * percent * (12 + power(caster, row)) / 1200;
	}

	/** Raises HP by amount up to the maximum and floats the gain over the unit. */
	protected static void heal(Actor unit, int amount) {
		// Clamped to the maximum. A unit already at full HP gets no text and no change.
		int hp = Math.min(unit.stats.values[0] + amount, unit.stats.values[14]);
		if (hp > unit.stats.values[0]) {
			game.addEffect(new DamageText(unit.pixelX, unit.labelY, "+" + (hp - unit.stats.values[0])));
			unit.stats.values[0] = hp;
			// Moves the label point up so the next text over the same unit stacks above this one
			// instead of overlapping it.
			unit.labelY -= 10;
		}
	}
}
