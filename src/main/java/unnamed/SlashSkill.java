/*
 * Decides at construction whether the spell heals or cuts, by comparing the teams of caster and
 * target. A heal is applied at once in the constructor. A cut waits until age() reaches 150 inside
 * draw and then lands once. Both forms end after 700, only the layer-2 call draws, and the
 * target's pixel position is read afresh each frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Healing (skill row 3) on the unit at the tile: green crosses rise around a unit of the caster's
 * side while its HP goes up. On a unit of the other side (types 10 and 13 may be chosen there)
 * the spell cuts instead: a white slash and damage.
 */
public class SlashSkill extends AppRegistry {
	private Actor caster, target;
	private boolean harm, hit;

	public SlashSkill(BattleEvent ev) {
		this.caster = ev.actor;
		this.target = game.findActorAt(ev.x, ev.y);
		this.tileX = ev.x;
		this.tileY = ev.y;
		this.harm = this.target.team != this.caster.team;
		if (!this.harm) {
			heal(this.target, magicHit(this.caster, 3, 150));
			game.spawnParticles(this.target.pixelX, this.target.pixelY, 0, 2, 3, 14);
		}
	}

	public void draw(Graphics g, int layer) {
		int t = this.age();
		// The hit flag makes the cut land once. It comes before the layer test so that any layer's
		// call can trigger it.
		if (this.harm && t >= 150 && !this.hit) {
			this.hit = true;
			this.target.stats.receive(magicHit(this.caster, 3, 120));
			game.spawnParticles(this.target.pixelX, this.target.pixelY, 0, 1, 3, 10);
		}
		if (t >= 700) {
			this.finished = true;
			return;
		}
		if (layer != 2) {
			return;
		}
		int x = sx(this.target.pixelX);
		int y = sy(this.target.pixelY);
		if (this.harm) {
			if (t < 300) {
				// the cut sweeps from top right to bottom left
				int d = Math.min(t, 200) * 24 / 200;
				g.setColor(255, 255, 255);
				g.drawLine(x + 12, y - 12, x + 12 - d, y - 12 + d);
				g.drawLine(x + 13, y - 12, x + 13 - d, y - 12 + d);
				g.setColor(255, 80, 80);
				g.drawLine(x + 11, y - 12, x + 11 - d, y - 12 + d);
			}
			return;
		}
		// three crosses rising at staggered heights, shimmering through the three buffers
		for (int k = 0; k < 3; k++) {
			// Each cross repeats its 20-pixel rise every 700, offset by 230 per cross. At t 0,
			// cross 1 has already risen 230 * 20 / 700 = 6.
			int rise = (t + k * 230) % 700 * 20 / 700;
			drawBuffer(g, 5 + (t / 100 + k) % 3, x - 9 + k * 9, y + 4 - rise - (k & 1) * 6);
		}
	}
}
