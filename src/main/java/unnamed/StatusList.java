/*
 * apply adds an entry and step counts the entries down. Both rebuild values through recompute, so
 * values matches the entries after either call. step then adds regeneration to the owner's HP.
 */
package unnamed;

import java.util.Vector;

/**
 * Timed status effects of a unit. Each entry is {stat, amount, turns left (-1 = until the battle
 * ends), turns given, icon row of SKILL_DATA (negative = none)}; values holds the per-stat sums.
 */
public class StatusList {
	public Vector entries = new Vector();
	public int[] values = new int[55];
	private Actor owner;

	public StatusList(Actor owner) {
		this.owner = owner;
	}

	public void apply(int stat, int amount, int turns, int icon) {
		this.entries.addElement(new int[] {stat, amount, turns, turns, icon});
		this.recompute();
	}

	/** Start of the owner's side-turn: count down, drop what ran out, then regenerate (stat 38). */
	public void step() {
		// Walking backwards lets removeElementAt drop an entry without skipping the next one.
		// Entries with -1 turns are never counted down.
		for (int k = this.entries.size() - 1; k >= 0; k--) {
			int[] entry = (int[])this.entries.elementAt(k);
			if (entry[2] > 0 && --entry[2] == 0) {
				this.entries.removeElementAt(k);
			}
		}
		this.recompute();
		int[] own = this.owner.stats.values;
		// Regeneration needs a living owner below the cap read from stat 14. HP 45, cap 50 and
		// regeneration 8 give +5.
		if (this.values[38] > 0 && own[0] > 0 && own[0] < this.owner.stat(14)) {
			int gain = Math.min(this.values[38], this.owner.stat(14) - own[0]);
			own[0] += gain;
			Actor.game.addEffect(new DamageText(this.owner.pixelX, this.owner.labelY, "+" + gain));
			this.owner.textShown();
		}
	}

	/** Sums the entries again; entries may be cleared from outside. */
	public void recompute() {
		for (int k = 0; k < this.values.length; k++) {
			this.values[k] = 0;
		}
		for (int k = 0; k < this.entries.size(); k++) {
			int[] entry = (int[])this.entries.elementAt(k);
			// Entries on the same stat add up: +5 and -3 on stat 21 leave values[21] at 2.
			this.values[entry[0]] += entry[1];
		}
	}
}
