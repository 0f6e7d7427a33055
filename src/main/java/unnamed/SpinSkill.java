/*
 * Moves one orb on a shrinking elliptical orbit around the target's position, which is read afresh
 * each frame so the orb follows the unit. On finishing after LIFE it spawns particles with an
 * argument of 5 or 3 by variant. Only the layer-2 call draws.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One of eight orbs that circle the target and spiral into it: variant 2 (weakening, skill row
 * 6) dark violet turning one way, variant 3 (strength, row 14) golden turning the other way.
 * runOrder applies the status change itself.
 */
public class SpinSkill extends AppRegistry {
	private static final int LIFE = 800;
	private Actor target;
	private int angle, variant;

	public SpinSkill(Actor caster, Actor target, int angleDeg, int variant) {
		this.target = target;
		this.angle = angleDeg;
		this.variant = variant;
		this.tileX = target.tileX;
		this.tileY = target.tileY;
	}

	public void draw(Graphics g, int layer) {
		int t = this.age();
		if (t >= LIFE) {
			this.finished = true;
			game.spawnParticles(this.target.pixelX, this.target.pixelY, 0, this.variant == 2 ? 5 : 3, 2, 2);
			return;
		}
		if (layer != 2) {
			return;
		}
		// one and a half turns while the radius shrinks from 26 to 4
		int turn = t * 540 / LIFE;
		double a = Math.toRadians(this.variant == 2 ? this.angle + turn : this.angle - turn);
		int r = 26 - t * 22 / LIFE;
		int x = sx(this.target.pixelX) + (int)(Math.cos(a) * r);
		// The vertical offset is halved, which flattens the circle into an ellipse, and the centre
		// sits 4 pixels above the unit's point.
		int y = sy(this.target.pixelY) - 4 + (int)(Math.sin(a) * r / 2);
		if (this.variant == 2) {
			g.setColor(90, 20, 120);
			g.fillArc(x - 4, y - 4, 9, 9, 0, 360);
			g.setColor(200, 120, 255);
		} else {
			g.setColor(200, 140, 0);
			g.fillArc(x - 4, y - 4, 9, 9, 0, 360);
			g.setColor(255, 250, 170);
		}
		g.fillArc(x - 2, y - 2, 5, 5, 0, 360);
	}
}
