package unnamed;

public class FireballSkill extends AppRegistry {
	public FireballSkill(BattleEvent ev) {}
}
