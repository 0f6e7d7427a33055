package unnamed;

public class ActionMenuItem {
	public int kind, transitionId, subtype;
	public ActionMenu submenu;
	public boolean enabled;
}
