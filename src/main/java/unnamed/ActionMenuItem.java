/*
 * Plain data for one menu command: the icon and label that ActionMenu draws, whether the command
 * is enabled, and the kind, skillRow, orderType and submenu values that the command carries for
 * its handler.
 */
package unnamed;

/** One command of an ActionMenu; built by ActionMenu.addItem. */
public class ActionMenuItem {
	public int kind, skillRow, orderType;
	public ActionMenu submenu;
	public boolean enabled;
	/** Icon sheet slot and 16 px frame in it, and the text shown while the item is highlighted. */
	public int image, frame;
	public String label;

	public ActionMenuItem(int image, int frame, String label, int kind, int skillRow, int orderType, ActionMenu submenu, boolean enabled) {
		this.image = image;
		this.frame = frame;
		this.label = label;
		this.kind = kind;
		this.skillRow = skillRow;
		this.orderType = orderType;
		this.submenu = submenu;
		this.enabled = enabled;
	}
}
