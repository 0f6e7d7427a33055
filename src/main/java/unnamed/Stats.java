package unnamed;

public class Stats {
	public int[] values = new int[55];
	public int attack(int form) { return 0; }
	public void receive(int hit) {}
}
