package unnamed;

public class SlashSkill extends AppRegistry {
	public SlashSkill(BattleEvent ev) {}
}
