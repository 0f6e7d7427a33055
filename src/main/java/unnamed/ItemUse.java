package unnamed;

public class ItemUse extends AppRegistry {
	public ItemUse(BattleEvent ev) {}
}
