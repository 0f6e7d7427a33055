/*
 * Plays two spells on one tile, plus a victory variant. Revival's healing happens at once in the
 * constructor, and its draw calls only show the beam. The curse's damage and stat changes wait
 * until 300 ms in `draw`. When the event is not `game.activeAction` (the boss case), the effect
 * runs longer. On finishing, it empties the action queue and enqueues the end-of-battle order, so
 * the battle resumes only through that order.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Order 10 (skill row 9, revival) or 13 (row 12, curse) on the unit at (ev.x, ev.y).
 * Revival: a beam of light falls on the unit; a fallen one gets up with part of its HP, a living
 * one is healed. Curse: a dark cloud hurts the unit and lowers its defence and spirit (stats 21
 * and 22) for some turns. Built by checkTurnEnd when the battle -12 boss dies (not as the running
 * order): the boss goes up in smoke while the light falls, then the frozen queue is replaced by
 * order 20, side 0 won.
 */
public class ItemUse extends AppRegistry {
	private Actor caster, target;
	private boolean curse, ending, hit;
	private int life;

	public ItemUse(BattleEvent ev) {
		this.caster = ev.actor;
		this.target = game.findActorAt(ev.x, ev.y);
		this.tileX = ev.x;
		this.tileY = ev.y;
		this.curse = ev.type == 13;
		// True when the event is not the running action, which marks the boss-death variant.
		this.ending = ev != game.activeAction;
		// Lifetimes: 1500 ms for the ending, 800 ms for the curse, 900 ms for revival.
		this.life = this.ending ? 1500 : this.curse ? 800 : 900;
		// The curse is applied later in `draw`. With no unit on the tile, only the visuals run.
		if (this.curse || this.target == null) {
			return;
		}
		int power = power(this.caster, 9);
		if (this.target.dead) {
			this.target.dead = false;
			this.target.hidden = false;
			// HP is zeroed first so `heal` adds the whole amount. Example: max HP 100 at level 2
			// revives with 50. The floor of 1 means a revived unit always has HP.
			this.target.stats.values[0] = 0;
			heal(this.target, Math.max(1, this.target.stats.values[14] * (30 + 10 * power) / 100));
		} else {
			heal(this.target, magicHit(this.caster, 9, 200));
		}
	}

	public void draw(Graphics g, int layer) {
		int t = this.age();
		// Happens once at 300 ms, on the unit found at construction.
		if (this.curse && t >= 300 && !this.hit && this.target != null) {
			this.hit = true;
			int power = power(this.caster, 12);
			this.target.stats.receive(magicHit(this.caster, 12, 80));
			// Each cut is (20 + 10 × level)% of the current value, at least 1. Example: defence 30
			// at level 1 loses 9.
			this.target.effects.apply(21, -Math.max(1, this.target.stats.values[21] * (20 + 10 * power) / 100), 1 + power, 12);
			this.target.effects.apply(22, -Math.max(1, this.target.stats.values[22] * (20 + 10 * power) / 100), 1 + power, -1);
			game.spawnParticles(this.target.pixelX, this.target.pixelY, 0, 5, 3, 12);
		}
		if (t >= this.life) {
			this.finished = true;
			if (this.ending) {
				// The queue, the active action and the hold are cleared first, so the victory
				// order 20 is the only pending action.
				game.actionQueue.removeAllElements();
				game.activeAction = null;
				game.battleHeld = false;
				game.enqueueAction(new BattleEvent(null, 20, 0, 0));
			}
			return;
		}
		if (layer != 2) {
			return;
		}
		int x = sx(this.tileX * 16 + 8);
		int y = sy(this.tileY * 16 + 8);
		if (this.curse) {
			this.cloud(g, x, y, t);
			return;
		}
		if (this.ending) {
			// the boss goes up in black smoke
			this.cloud(g, sx(this.caster.pixelX), sy(this.caster.pixelY) - this.caster.tileHeight * 4, t);
		}
		// a beam of light that narrows as it fades, crosses rising inside it
		int w = 14 - t * 10 / this.life;
		g.setColor(255, 250, 190);
		g.drawLine(x - w / 2, 9, x - w / 2, y + 6);
		g.drawLine(x + w / 2, 9, x + w / 2, y + 6);
		g.setColor(255, 255, 255);
		// The bright core runs from the view's top edge (y 9) to just below the unit.
		g.fillRect(x - w / 4, 9, w / 2 + 1, y + 6 - 9);
		// Switches among three buffers starting at 5 every 100 ms, rising 16 px over the life.
		drawBuffer(g, 5 + t / 100 % 3, x, y + 2 - t * 16 / this.life);
		int r = 10 - t * 6 / this.life;
		g.setColor(255, 230, 120);
		g.drawArc(x - r, y + 4 - r / 2, 2 * r, r, 0, 360);
	}

	/** A dark cloud circling above a head at (x, y), dripping into it. */
	private void cloud(Graphics g, int x, int y, int t) {
		for (int k = 0; k < 5; k++) {
			// Five puffs 72° apart, making one full turn every 800 ms.
			double a = Math.toRadians(k * 72 + t * 360 / 800);
			int cx = x + (int)(Math.cos(a) * 8);
			int cy = y - 18 + (int)(Math.sin(a) * 3);
			g.setColor(60, 20, 70);
			g.fillArc(cx - 5, cy - 4, 11, 9, 0, 360);
		}
		g.setColor(150, 60, 200);
		for (int k = 0; k < 3; k++) {
			// Each drip falls 20 px and repeats every 80 ms. The three drips are offset by 7 px.
			int d = (t / 4 + k * 7) % 20;
			g.fillRect(x - 6 + k * 6, y - 14 + d, 1, 3);
		}
	}
}
