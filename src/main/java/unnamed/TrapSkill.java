/*
 * Lies armed from construction and checks its tile for a unit of the other side on every draw
 * call. The first one found springs it once: the unit takes damage and sprung is set, after which
 * a 400-long burst plays before the trap finishes. update ends an armed trap once rounds reaches
 * lastRound, and any draw outside state 104 ends it at once.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A trap (skill row 10) on the tile (col, row) for 2 + power battle rounds. The first unit of the
 * other side found on the tile sets it off and is hurt; the trap is gone when the battle ends.
 */
public class TrapSkill extends AppRegistry {
	private Actor caster;
	private int team, lastRound;
	/** game.currentTime when the trap went off, 0 while it lies armed. */
	private long sprung;

	public TrapSkill(Actor caster, int col, int row) {
		this.caster = caster;
		this.team = caster.team;
		this.tileX = col;
		this.tileY = row;
		// A power of 1 gives lastRound 3.
		this.lastRound = 2 + power(caster, 10);
	}

	public void update() {
		super.update();
		// A sprung trap is left to finish through its burst, even past its last round.
		if (this.rounds >= this.lastRound && this.sprung == 0) {
			this.finished = true;
		}
	}

	public void draw(Graphics g, int layer) {
		if (game.state != 104) {
			this.finished = true;
			return;
		}
		int px = this.tileX * 16 + 8;
		int py = this.tileY * 16 + 8;
		if (this.sprung == 0) {
			Actor unit = this.enemyOn(this.team);
			if (unit != null) {
				this.sprung = game.currentTime;
				unit.stats.receive(magicHit(this.caster, 10, 150));
				game.spawnParticles(px, py, 1, 1, 3, 10);
				game.spawnParticles(px, py, 0, 5, 3, 6);
			}
		}
		int x = sx(px);
		int y = sy(py);
		if (this.sprung == 0) {
			if (layer != 0) {
				return;
			}
			// an armed ring of spikes, dropping into place and then glinting
			int t = this.age();
			// The spikes drop from radius 14 to 8 during the first 200 and then stay at 7.
			int r = t < 200 ? 14 - t * 7 / 200 : 7;
			g.setColor(110, 20, 20);
			g.fillArc(x - r, y - r / 2, 2 * r, r, 0, 360);
			g.setColor(game.blinkTick < 3 ? 0xFF5030 : 0xC0C0C0);
			g.drawArc(x - r, y - r / 2, 2 * r, r, 0, 360);
			for (int k = -1; k <= 1; k++) {
				g.drawLine(x + k * 4, y - 1, x + k * 4 + (k == 0 ? 0 : k), y - 5);
			}
			return;
		}
		int s = (int)(game.currentTime - this.sprung);
		if (s >= 400) {
			this.finished = true;
			return;
		}
		if (layer != 2) {
			return;
		}
		// the jaws snap shut in a red burst
		drawBuffer(g, 0, x, y);
		// The burst ring grows from 4 to 17 while the two jaw lines close from 8 pixels out toward
		// the centre.
		int r = 4 + s * 14 / 400;
		g.setColor(255, 60, 30);
		g.drawArc(x - r, y - r, 2 * r, 2 * r, 0, 360);
		g.setColor(200, 200, 200);
		g.drawLine(x - 8 + s * 8 / 400, y - 6, x, y);
		g.drawLine(x + 8 - s * 8 / 400, y - 6, x, y);
	}
}
