package unnamed;

public class TrapSkill extends AppRegistry {
	public TrapSkill(Actor caster, int col, int row) {}
}
