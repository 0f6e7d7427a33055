package unnamed;

/**
 * A queued battle order: acting unit, order type and target tile.
 */
public class BattleEvent {
	public Actor actor;
	public int type, x, y;
	public BattleEvent(Actor actor, int type, int x, int y) { this.actor = actor; this.type = type; this.x = x; this.y = y; }
}
