package unnamed;

public class ShockwaveSkill extends AppRegistry {
	public ShockwaveSkill(BattleEvent ev) {}
}
