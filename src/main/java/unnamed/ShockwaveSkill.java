/*
 * Plays a purely visual effect that captures the target's pixel position once at construction. It
 * draws an overlay glow for the first 400 ms, three staggered expanding rings, and from 300 ms a
 * blinking hexagon, then finishes at 700 ms.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Shield (skill row 15): three rings of light spread from the unit at the tile and a shield of
 * six sides flashes around it. runOrder applies the shield itself.
 */
public class ShockwaveSkill extends AppRegistry {
	private static final int LIFE = 700;
	private int px, py;

	public ShockwaveSkill(BattleEvent ev) {
		this.tileX = ev.x;
		this.tileY = ev.y;
		// The position is read only here, so the effect stays put even if the unit later moves.
		Actor target = game.findActorAt(ev.x, ev.y);
		this.px = target.pixelX;
		this.py = target.pixelY;
		game.spawnParticles(this.px, this.py, 1, 4, 3, 12);
	}

	public void draw(Graphics g, int layer) {
		int t = this.age();
		if (t >= LIFE) {
			this.finished = true;
			return;
		}
		if (layer != 2) {
			return;
		}
		int x = sx(this.px);
		int y = sy(this.py) - 4;
		if (t < 400) {
			drawBuffer(g, 4, x, y);
		}
		for (int k = 0; k < 3; k++) {
			// The rings start 150 ms apart and each grows from radius 4 to 30 over 400 ms. The
			// middle ring is white.
			int s = t - k * 150;
			if (s > 0 && s < 400) {
				int r = 4 + s * 26 / 400;
				g.setColor(k == 1 ? 0xFFFFFF : 0x78C8FF);
				g.drawArc(x - r, y - r / 2, 2 * r, r, 0, 360);
			}
		}
		// The hexagon blinks on and off every 80 ms.
		if (t >= 300 && t / 80 % 2 == 0) {
			int[] hx = new int[7];
			int[] hy = new int[7];
			// Seven points, the last equal to the first (390° ≡ 30°), so six lines close the
			// outline.
			for (int k = 0; k <= 6; k++) {
				double a = Math.toRadians(k * 60 + 30);
				hx[k] = x + (int)(Math.cos(a) * 13);
				hy[k] = y + (int)(Math.sin(a) * 13);
			}
			g.setColor(150, 220, 255);
			for (int k = 0; k < 6; k++) {
				g.drawLine(hx[k], hy[k], hx[k + 1], hy[k + 1]);
			}
		}
	}
}
