/*
 * Drives a single meteor entirely from its age. It waits out a random delay, draws a falling
 * streak and a growing shadow for `FALL` ms, and then applies damage and particles exactly once.
 * It draws a spreading burst for another 300 ms before marking itself finished.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One meteor of the meteor shower (skill row 7): after a short random delay it falls on a
 * curve onto (col, row), bursts and hurts a unit of the other side standing there.
 */
public class ArcSkill extends AppRegistry {
	private static final int FALL = 300;
	private Actor caster;
	private int delay;
	private boolean hit;

	public ArcSkill(Actor caster, int col, int row) {
		this.caster = caster;
		this.tileX = col;
		this.tileY = row;
		// A multiple of 50 ms, so meteors built together for one shower land at staggered times.
		this.delay = game.randomInt(5) * 50;
	}

	public void draw(Graphics g, int layer) {
		int t = this.age() - this.delay;
		// While the delay runs nothing is drawn and nothing is hit, on any layer.
		if (t < 0) {
			return;
		}
		int px = this.tileX * 16 + 8;
		int py = this.tileY * 16 + 8;
		// Runs before the layer filter, so the hit happens on the first `draw` call of any layer
		// once the fall time has passed. The `hit` flag keeps it to once.
		if (t >= FALL && !this.hit) {
			this.hit = true;
			Actor target = this.enemyOn(this.caster.team);
			if (target != null) {
				target.stats.receive(magicHit(this.caster, 7, 120));
			}
			game.spawnParticles(px, py, 1, 3, 4, 8);
			game.spawnParticles(px, py, 0, 5, 3, 4);
		}
		// Finishes 300 ms after impact, which is `delay` + 600 ms after construction.
		if (t >= FALL + 300) {
			this.finished = true;
			return;
		}
		if (layer != 2) {
			return;
		}
		int x = sx(px);
		int y = sy(py);
		if (t < FALL) {
			// from 64 px right and 120 px up, bending as it falls; a shadow grows on the tile
			int left = FALL - t;
			// The offset shrinks quadratically in x but linearly in y, so the path bends. Example:
			// at t=150, left=150, giving mx = x+16 and my = y-60.
			int mx = x + 64 * left * left / (FALL * FALL);
			int my = y - 120 * left / FALL;
			// The shadow grows from radius 2 to 5 while the meteor falls.
			int r = 2 + t * 4 / FALL;
			g.setColor(40, 40, 40);
			g.drawArc(x - r, y - r / 2, 2 * r, r, 0, 360);
			g.setColor(255, 110, 20);
			g.drawLine(mx, my, mx + 10, my - 14);
			g.setColor(255, 200, 60);
			g.drawLine(mx, my, mx + 6, my - 10);
			drawBuffer(g, 1, mx, my);
			g.setColor(255, 255, 220);
			g.fillArc(mx - 3, my - 3, 7, 7, 0, 360);
		} else {
			int s = t - FALL;
			drawBuffer(g, 0, x, y);
			// The burst ring widens from radius 5 to 20 over its 300 ms.
			int r = 5 + s * 16 / 300;
			g.setColor(230, 90, 30);
			g.drawArc(x - r, y - r / 2, 2 * r, r, 0, 360);
			g.setColor(120, 60, 40);
			g.drawArc(x - r - 2, y - r / 2 - 1, 2 * r + 4, r + 2, 0, 360);
		}
	}
}
