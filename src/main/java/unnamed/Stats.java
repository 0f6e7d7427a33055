/*
 * Slot 0 of values is the current HP: receive lowers it and StatusList.step raises it. Bonuses and
 * chances are read through the owner's stat(), not from values directly.
 */
package unnamed;

/**
 * The raw stat table of a unit (see Actor for the indices) and its blows: attack() makes a hit,
 * receive() takes one and floats the damage over the unit.
 */
public class Stats {
	public int[] values = new int[55];
	private Actor owner;

	public Stats(Actor owner) {
		this.owner = owner;
	}

	/** A raw hit: form 0 melee (attack 11 + 41, critical chance 42 %), 1 ranged (11 + 44, 45 %). */
	public int attack(int form) {
		int base = this.owner.stat(11) + this.owner.stat(form == 0 ? 41 : 44);
		// Example: base 28 adds randomInt(28 / 4 + 1) = randomInt(8). A roll of 3 gives 31, and a
		// critical doubles it to 62.
		int hit = base + Actor.game.randomInt(base / 4 + 1);
		if (Actor.game.randomInt(100) < this.owner.stat(form == 0 ? 42 : 45)) {
			hit *= 2;
		}
		return hit;
	}

	/** Lowers HP by the hit less the defence (stat 21), at least 1. */
	public void receive(int hit) {
		// A hit of 31 against defence 40 still costs 1 HP.
		int damage = Math.max(1, hit - this.owner.stat(21));
		this.values[0] -= damage;
		Actor.game.addEffect(new DamageText(this.owner.pixelX, this.owner.labelY, "-" + damage));
		this.owner.textShown();
	}
}
