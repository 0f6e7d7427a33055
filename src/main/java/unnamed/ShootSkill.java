/*
 * Animates one bolt and deals its damage once. The constructor fixes the start 4 pixels above the
 * caster and the end in the target tile, and derives the flight time from the distance between
 * them. draw handles every layer call: it applies the hit when age() passes the flight time, draws
 * the travelling bolt on layer 2 until then, draws a widening ring for 250 more, and then marks
 * the effect finished.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** Magic arrow (skill row 2): a bolt flies from the caster to the target tile and hurts the unit there. */
public class ShootSkill extends AppRegistry {
	private Actor caster, target;
	private int fromX, fromY, toX, toY, flight;
	private boolean hit;

	public ShootSkill(BattleEvent ev) {
		this.caster = ev.actor;
		this.target = game.findActorAt(ev.x, ev.y);
		this.tileX = ev.x;
		this.tileY = ev.y;
		this.fromX = this.caster.pixelX;
		this.fromY = this.caster.pixelY - 4;
		this.toX = ev.x * 16 + 8;
		this.toY = ev.y * 16 + 4;
		// Flight time grows with the Manhattan pixel distance. From (40,56) to tile (5,2) at
		// (88,36) it is 120 + (48 + 20) * 3 = 324.
		this.flight = 120 + (Math.abs(this.toX - this.fromX) + Math.abs(this.toY - this.fromY)) * 3;
	}

	public void draw(Graphics g, int layer) {
		int t = this.age();
		// The hit flag keeps the damage to one blow although draw runs for several layers. It sits
		// before the layer test so that whichever call comes first triggers it.
		if (t >= this.flight && !this.hit) {
			this.hit = true;
			if (this.target != null && !this.target.dead) {
				this.target.stats.receive(magicHit(this.caster, 2, 100));
			}
			game.spawnParticles(this.toX, this.toY, 0, 4, 3, 12);
		}
		if (t >= this.flight + 250) {
			this.finished = true;
			return;
		}
		if (layer != 2) {
			return;
		}
		if (t < this.flight) {
			// the head and a trail of three fading segments behind it
			int hx = sx(this.fromX + (this.toX - this.fromX) * t / this.flight);
			int hy = sy(this.fromY + (this.toY - this.fromY) * t / this.flight);
			// The tail lags 90 behind the head and stays at the start while t is below 90.
			int back = Math.max(0, t - 90);
			int bx = sx(this.fromX + (this.toX - this.fromX) * back / this.flight);
			int by = sy(this.fromY + (this.toY - this.fromY) * back / this.flight);
			g.setColor(40, 90, 255);
			g.drawLine(bx, by - 1, hx, hy - 1);
			g.drawLine(bx, by + 1, hx, hy + 1);
			g.setColor(160, 230, 255);
			g.drawLine(bx, by, hx, hy);
			drawBuffer(g, 8, hx, hy);
			g.setColor(255, 255, 255);
			g.fillRect(hx - 2, hy - 2, 5, 5);
		} else {
			// impact: a blue ring widening around the target
			int r = 4 + (t - this.flight) * 16 / 250;
			int x = sx(this.toX);
			int y = sy(this.toY);
			g.setColor(120, 200, 255);
			g.drawArc(x - r, y - r, 2 * r, 2 * r, 0, 360);
			g.setColor(255, 255, 255);
			g.drawArc(x - r + 2, y - r + 2, 2 * r - 4, 2 * r - 4, 0, 360);
		}
	}
}
