package unnamed;

/** One command of an ActionMenu; built by ActionMenu.addItem. */
public class ActionMenuItem {
	public int kind, transitionId, subtype;
	public ActionMenu submenu;
	public boolean enabled;
	/** Icon sheet slot and 16 px frame in it, and the text shown while the item is highlighted. */
	public int image, frame;
	public String label;

	public ActionMenuItem(int image, int frame, String label, int kind, int transitionId, int subtype, ActionMenu submenu, boolean enabled) {
		this.image = image;
		this.frame = frame;
		this.label = label;
		this.kind = kind;
		this.transitionId = transitionId;
		this.subtype = subtype;
		this.submenu = submenu;
		this.enabled = enabled;
	}
}
