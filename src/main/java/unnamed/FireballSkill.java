/*
 * Animates a projectile from the caster to a tile, then a burst. The flight time is fixed at
 * construction from the distance. Once age reaches it, damage and particles are applied once, on
 * whichever layer call comes first. The burst is drawn for a further 350 ms before the effect
 * finishes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** Fireball (skill row 5): a ball of fire flies to the target tile and bursts on the unit there. */
public class FireballSkill extends AppRegistry {
	private Actor caster, target;
	private int fromX, fromY, toX, toY, flight;
	private boolean hit;

	public FireballSkill(BattleEvent ev) {
		this.caster = ev.actor;
		// The target is fixed here. Damage later goes to this unit even if it has left the tile,
		// and nobody is hit if the tile was empty.
		this.target = game.findActorAt(ev.x, ev.y);
		this.tileX = ev.x;
		this.tileY = ev.y;
		this.fromX = this.caster.pixelX;
		this.fromY = this.caster.pixelY - 4;
		this.toX = ev.x * 16 + 8;
		this.toY = ev.y * 16 + 6;
		// 150 ms plus 3 ms per pixel of Manhattan distance. Example: 32 px across and 20 px down
		// gives 150 + 156 = 306 ms.
		this.flight = 150 + (Math.abs(this.toX - this.fromX) + Math.abs(this.toY - this.fromY)) * 3;
	}

	public void draw(Graphics g, int layer) {
		int t = this.age();
		if (t >= this.flight && !this.hit) {
			this.hit = true;
			if (this.target != null && !this.target.dead) {
				this.target.stats.receive(magicHit(this.caster, 5, 150));
			}
			game.spawnParticles(this.toX, this.toY, 1, 1, 4, 10);
			game.spawnParticles(this.toX, this.toY, 0, 3, 3, 10);
		}
		if (t >= this.flight + 350) {
			this.finished = true;
			return;
		}
		if (layer != 2) {
			return;
		}
		if (t < this.flight) {
			// the ball with three embers trailing behind
			for (int k = 3; k >= 0; k--) {
				int s = Math.max(0, t - k * 40);
				int x = sx(this.fromX + (this.toX - this.fromX) * s / this.flight);
				int y = sy(this.fromY + (this.toY - this.fromY) * s / this.flight);
				if (k == 0) {
					drawBuffer(g, 0, x, y);
					g.setColor(255, 250, 200);
					g.fillArc(x - 3, y - 3, 7, 7, 0, 360);
				} else {
					drawBuffer(g, k, x, y);
				}
			}
		} else {
			// the burst: a glow and a widening ring of fire
			int s = t - this.flight;
			int x = sx(this.toX);
			int y = sy(this.toY);
			drawBuffer(g, 0, x, y);
			// Cycles through buffers 1, 2 and 3, switching every 120 ms.
			drawBuffer(g, 1 + s / 120 % 3, x, y);
			// The ring widens from radius 6 to 23 over the burst.
			int r = 6 + s * 18 / 350;
			g.setColor(255, 120, 20);
			g.drawArc(x - r, y - r, 2 * r, 2 * r, 0, 360);
			g.setColor(255, 220, 80);
			g.drawArc(x - r + 2, y - r + 2, 2 * r - 4, 2 * r - 4, 0, 360);
		}
	}
}
