package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public class ActionMenu {
	public int mode;
	public ActionMenu parent;
	public boolean active;
	public ActionMenuItem selected;
	public Vector items = new Vector();
	public ActionMenu(GameScreen g, int mode) { parent = this; }
	public void setBounds(int x, int y, int w, int h) {}
	public void addItem(int image, int frame, String label, int kind, int transitionId, int subtype, ActionMenu submenu, boolean enabled) {}
	public void selectNext() {}
	public void selectPrevious() {}
	public void draw(Graphics g) {}
}
