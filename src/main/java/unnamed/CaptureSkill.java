/*
 * Builds a status effect that either switches a unit to the caster's side (mode 1) or plays a
 * short shell animation (mode 0). Mode 1 rewrites `target.team` in the constructor and puts it
 * back only through `release`. `update` releases it by round count, and `draw` releases it on
 * death or when the state leaves 104. Mode 0 ends purely by time after 700 ms.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Mode 1, charm (skill row 13): a pink ring closes on the target, which then fights on the
 * caster's side for power battle rounds, marked by a heart over its head; it goes back to its
 * own side after that, when it falls or when the battle ends. Mode 0, stone skin (row 16): a
 * grey shell closes around the target (runOrder raises its defence).
 */
public class CaptureSkill extends AppRegistry {
	private Actor target;
	private byte mode;
	/**
	 * The team saved before the switch, so that `release` can restore it.
	 */
	private int power, originalTeam;

	public CaptureSkill(Actor target, Actor caster, byte mode, int power) {
		this.target = target;
		this.mode = mode;
		this.power = power;
		this.tileX = target.tileX;
		this.tileY = target.tileY;
		this.originalTeam = target.team;
		if (mode == 1) {
			// The switch is immediate, so from here on all team checks treat the target as the
			// caster's unit.
			target.team = caster.team;
			game.spawnParticles(target.pixelX, target.pixelY, 0, 0, 2, 8);
		} else {
			game.spawnParticles(target.pixelX, target.pixelY, 0, 5, 3, 10);
		}
	}

	public void update() {
		super.update();
		// `super.update` has already counted this round. With power 2, release happens on the
		// third round's update, after two full rounds on the caster's side.
		if (this.mode == 1 && this.rounds > this.power) {
			this.release();
		}
	}

	private void release() {
		this.target.team = this.originalTeam;
		this.finished = true;
	}

	public void draw(Graphics g, int layer) {
		int t = this.age();
		// Checked on every layer call before the layer filter. A charmed unit that falls, or a
		// battle that ends, returns it to its side at once.
		if (this.mode == 1 && (this.target.dead || game.state != 104)) {
			this.release();
			return;
		}
		if (this.mode == 0 && t >= 700) {
			this.finished = true;
			return;
		}
		if (layer != 2) {
			return;
		}
		// The effect tracks the target's current tile, so the layer 1 pass follows the unit if it
		// moves.
		this.tileX = this.target.tileX;
		this.tileY = this.target.tileY;
		int x = sx(this.target.pixelX);
		int y = sy(this.target.pixelY);
		if (this.mode == 0) {
			// the shell closes in and flashes
			int r = Math.max(9, 30 - t * 30 / 400);
			// Alternates between the two greys every 100 ms.
			g.setColor(t / 100 % 2 == 0 ? 0x909090 : 0xE0E0E0);
			g.drawArc(x - r, y - 4 - r, 2 * r, 2 * r, 0, 360);
			g.drawArc(x - r + 1, y - 4 - r + 1, 2 * r - 2, 2 * r - 2, 0, 360);
			return;
		}
		if (t < 600) {
			// The ring shrinks from radius 30 to about 9 over 600 ms. After that only the heart
			// remains.
			int r = 30 - t * 22 / 600;
			g.setColor(255, 110, 190);
			g.drawArc(x - r, y - 4 - r / 2, 2 * r, r, 0, 360);
			g.drawArc(x - r + 1, y - 4 - r / 2 + 1, 2 * r - 2, r - 2, 0, 360);
		}
		// a small heart over the head, bobbing
		int hy = y - 22 - (game.blinkTick < 3 ? 1 : 0);
		g.setColor(255, 80, 160);
		g.fillArc(x - 5, hy, 6, 6, 0, 360);
		g.fillArc(x, hy, 6, 6, 0, 360);
		g.fillTriangle(x - 5, hy + 4, x + 6, hy + 4, x, hy + 9);
	}
}
