package unnamed;

public class StrikeSkill extends AppRegistry {
	public StrikeSkill(Actor caster, int col, int row, long startTime) {}
}
