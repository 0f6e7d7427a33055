package unnamed;

public class ArcSkill extends AppRegistry {
	public ArcSkill(Actor caster, int col, int row) {}
}
