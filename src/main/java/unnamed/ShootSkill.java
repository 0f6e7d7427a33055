package unnamed;

public class ShootSkill extends AppRegistry {
	public ShootSkill(BattleEvent ev) {}
}
