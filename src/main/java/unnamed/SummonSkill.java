package unnamed;

public class SummonSkill extends AppRegistry {
	public SummonSkill(int col, int row) {}
}
