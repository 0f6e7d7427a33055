package unnamed;

public class SpinSkill extends AppRegistry {
	public SpinSkill(Actor caster, Actor target, int angleDeg, int variant) {}
}
