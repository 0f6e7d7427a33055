package unnamed;

public class CaptureSkill extends AppRegistry {
	public CaptureSkill(Actor target, Actor caster, byte mode, int power) {}
}
