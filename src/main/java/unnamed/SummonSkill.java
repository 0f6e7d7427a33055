/*
 * Each light waits a random delay, a multiple of 50, before its own time counts from zero. It then
 * rises 24 pixels over LIFE from a randomly offset point. On finishing it spawns particles where
 * it ends, 24 pixels above its start.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One of five golden lights of the blessing (skill row 8): it rises from a random spot near the
 * tile and fades. runOrder applies the blessing itself.
 */
public class SummonSkill extends AppRegistry {
	private static final int LIFE = 600;
	private int delay, dx, dy;

	public SummonSkill(int col, int row) {
		this.tileX = col;
		this.tileY = row;
		this.delay = game.randomInt(6) * 50;
		this.dx = game.randomInt(21) - 10;
		this.dy = game.randomInt(9) - 2;
	}

	public void draw(Graphics g, int layer) {
		int t = this.age() - this.delay;
		if (t < 0) {
			return;
		}
		int px = this.tileX * 16 + 8 + this.dx;
		int py = this.tileY * 16 + 8 + this.dy;
		if (t >= LIFE) {
			this.finished = true;
			game.spawnParticles(px, py - 24, 0, 3, 2, 3);
			return;
		}
		if (layer != 2) {
			return;
		}
		int x = sx(px);
		int y = sy(py) - t * 24 / LIFE;
		// a golden glow with a shrinking white spark at its heart
		drawBuffer(g, 1 + t * 3 / LIFE, x, y);
		// The spark shrinks from 3 to 1. At s 3 the two bars are 4 by 9 and 9 by 4 pixels.
		int s = 3 - t * 3 / LIFE;
		g.setColor(255, 255, 230);
		g.fillRect(x - s / 2, y - s - 1, s + 1, 2 * s + 3);
		g.fillRect(x - s - 1, y - s / 2, 2 * s + 3, s + 1);
	}
}
