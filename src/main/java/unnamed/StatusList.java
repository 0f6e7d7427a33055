package unnamed;

import java.util.Vector;

public class StatusList {
	public Vector entries = new Vector();
	public int[] values = new int[55];
	public void apply(int stat, int amount, int turns, int icon) {}
	public void step() {}
}
