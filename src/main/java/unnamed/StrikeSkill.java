/*
 * Waits until game.currentTime reaches startTime, so several strikes can be queued with staggered
 * starts. The first draw after that applies the damage once and spawns particles, and the effect
 * ends 300 after the start. The zigzag offsets are rolled once in the constructor, so the bolt
 * keeps its shape while it flickers.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Thunder (skill row 4) on one tile: at startTime a bolt falls from the top of the view onto
 * (col, row) and hurts a unit of the other side standing there.
 */
public class StrikeSkill extends AppRegistry {
	private Actor caster;
	private long startTime;
	private int[] zigzag = new int[6];
	private boolean hit;

	public StrikeSkill(Actor caster, int col, int row, long startTime) {
		this.caster = caster;
		this.tileX = col;
		this.tileY = row;
		this.startTime = startTime;
		for (int k = 0; k < this.zigzag.length; k++) {
			this.zigzag[k] = game.randomInt(13) - 6;
		}
	}

	public void draw(Graphics g, int layer) {
		int t = (int)(game.currentTime - this.startTime);
		if (t < 0) {
			return;
		}
		int px = this.tileX * 16 + 8;
		int py = this.tileY * 16 + 8;
		if (!this.hit) {
			this.hit = true;
			Actor target = this.enemyOn(this.caster.team);
			if (target != null) {
				target.stats.receive(magicHit(this.caster, 4, 100));
			}
			game.spawnParticles(px, py, 1, 0, 3, 8);
		}
		if (t >= 300) {
			this.finished = true;
			return;
		}
		if (layer != 2) {
			return;
		}
		int x = sx(px);
		int y = sy(py);
		drawBuffer(g, 4, x, y);
		// The bolt shows during 0-49 and 100-149 and hides during 50-99 and 150-199.
		if (t < 200 && t / 50 % 2 == 0) {
			// the bolt flickers: zigzag from the top of the view down to the tile
			int top = 9;
			int lastX = x + this.zigzag[0] * 2;
			int lastY = top;
			for (int k = 1; k <= this.zigzag.length; k++) {
				int nx = k == this.zigzag.length ? x : x + this.zigzag[k];
				// Six segments split the height evenly, and the last one ends exactly at the
				// tile's centre column.
				int ny = top + (y - top) * k / this.zigzag.length;
				g.setColor(255, 255, 160);
				g.drawLine(lastX - 1, lastY, nx - 1, ny);
				g.drawLine(lastX + 1, lastY, nx + 1, ny);
				g.setColor(255, 255, 255);
				g.drawLine(lastX, lastY, nx, ny);
				lastX = nx;
				lastY = ny;
			}
		}
		g.setColor(255, 240, 120);
		// The ring widens from 3 to 14 and is drawn half as tall as it is wide.
		int r = 3 + t * 12 / 300;
		g.drawArc(x - r, y - r / 2, 2 * r, r, 0, 360);
	}
}
