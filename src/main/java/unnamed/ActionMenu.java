/*
 * Holds a list of ActionMenuItem commands and a selection that wraps around at both ends. draw
 * shows a window of the list as a centred row of 17-pixel cells that fills from the right, and
 * slides that window so the selection stays visible. It then prints the selected label above the
 * row. Icons come from the GameScreen's images, and its blinkTick drives the highlight colour. The
 * first item added with addItem becomes the selection.
 */
package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The battle command menu in the bottom bar: a row of 16x16 icons with the highlighted item's
 * label above it. LEFT selects the next item and RIGHT the previous one, so the row runs from
 * right to left. Mode 0 is the root menu, mode 1 the skill submenu.
 */
public class ActionMenu {
	private static final int CELL = 17;
	/** Dark veil laid over the icon of a disabled item. */
	private static Image veil;
	public int mode;
	public ActionMenu parent;
	public boolean active;
	public ActionMenuItem selected;
	public Vector items = new Vector();
	private GameScreen game;
	private int x, y, width, top;
	/** Index of the item in the rightmost visible cell. */
	private int first;

	public ActionMenu(GameScreen g, int mode) {
		this.game = g;
		this.mode = mode;
		// A root menu is its own parent.
		this.parent = this;
	}

	/** Icon row from (x, y), width pixels wide; the label goes between top and the row. */
	public void setBounds(int x, int y, int w, int top) {
		this.x = x;
		this.y = y;
		this.width = w;
		this.top = top;
	}

	public void addItem(int image, int frame, String label, int kind, int skillRow, int orderType, ActionMenu submenu, boolean enabled) {
		this.items.addElement(new ActionMenuItem(image, frame, label, kind, skillRow, orderType, submenu, enabled));
		if (this.selected == null) {
			this.selected = (ActionMenuItem)this.items.elementAt(0);
		}
	}

	public void selectNext() {
		this.select(this.items.indexOf(this.selected) + 1);
	}

	public void selectPrevious() {
		this.select(this.items.indexOf(this.selected) - 1);
	}

	/**
	 * Adding n before the modulo lets index -1 wrap to the last item: with 4 items, -1 becomes (-1
	 * + 4) % 4 = 3. The list must hold at least one item, because n is the divisor.
	 */
	private void select(int index) {
		int n = this.items.size();
		this.selected = (ActionMenuItem)this.items.elementAt((index + n) % n);
	}

	public void draw(Graphics g) {
		int n = this.items.size();
		// With width 100 this gives 100 / 17 = 5 cells, or fewer when the list is shorter.
		int cells = Math.min(n, this.width / CELL);
		int index = this.items.indexOf(this.selected);
		// The window moves only as far as it must to show the selection, and is then clamped so it
		// never runs past the end of the list. For example, with 8 items, 5 cells and selection 7,
		// first becomes 7 - 5 + 1 = 3.
		if (index < this.first) {
			this.first = index;
		} else if (index >= this.first + cells) {
			this.first = index - cells + 1;
		}
		this.first = Math.max(0, Math.min(this.first, n - cells));
		// the row is centred in the bounds; cell 0 is the rightmost
		int right = this.x + (this.width + cells * CELL) / 2;
		g.setClip(0, 0, 176, 208);
		g.setColor(24, 32, 72);
		// The backing panel reaches 3 px past the cells on the left, 2 px on the right and 2 px
		// above the icons. The frame colour tells the root menu from the submenu.
		g.fillRect(right - cells * CELL - 3, this.y - 2, cells * CELL + 5, CELL + 3);
		g.setColor(this.mode == 0 ? 0xC8B060 : 0x80B0F0);
		g.drawRect(right - cells * CELL - 3, this.y - 2, cells * CELL + 4, CELL + 2);
		// The veil is built on the first draw and then shared by every menu.
		if (veil == null) {
			int[] pixels = new int[256];
			for (int k = 0; k < 256; k++) {
				pixels[k] = 0xA0303030;
			}
			veil = Image.createRGBImage(pixels, 16, 16, true);
		}
		for (int c = 0; c < cells; c++) {
			ActionMenuItem item = (ActionMenuItem)this.items.elementAt(this.first + c);
			int ix = right - (c + 1) * CELL;
			g.setClip(ix, this.y, 16, 16);
			// The image is shifted left by frame * 16 under a 16x16 clip, so only that frame of
			// the icon strip shows.
			g.drawImage(this.game.images[item.image], ix - item.frame * 16, this.y, Graphics.TOP | Graphics.LEFT);
			if (!item.enabled) {
				g.drawImage(veil, ix, this.y, Graphics.TOP | Graphics.LEFT);
			}
			// The full clip comes back before the highlight, because its rectangles reach 2 px
			// past the icon.
			g.setClip(0, 0, 176, 208);
			if (item == this.selected) {
				// the highlight blinks between white and yellow
				g.setColor(this.game.blinkTick < 3 ? 0xFFFFFF : 0xFFE040);
				g.drawRect(ix - 2, this.y - 2, 19, 19);
				g.drawRect(ix - 1, this.y - 1, 17, 17);
			}
		}
		// arrows where more items lie outside the row
		g.setColor(0xFFFFFF);
		if (this.first > 0) {
			// Lower indexes sit further right, so the right arrow shows when items before first
			// are hidden.
			g.fillTriangle(right + 4, this.y + 3, right + 4, this.y + 13, right + 8, this.y + 8);
		}
		if (this.first + cells < n) {
			int left = right - cells * CELL - 5;
			g.fillTriangle(left, this.y + 3, left, this.y + 13, left - 4, this.y + 8);
		}
		TextRenderer.setDefaultFont(g);
		// Centres the label vertically in the gap between top and the panel's upper edge (y - 2).
		int ty = this.top + (this.y - 2 - this.top - TextRenderer.font.getHeight()) / 2;
		g.setColor(0);
		// The black copy, one pixel right and down, is a drop shadow; 88 is the middle of the
		// 176-pixel-wide area.
		g.drawString(this.selected.label, 89, ty + 1, Graphics.TOP | Graphics.HCENTER);
		g.setColor(this.selected.enabled ? 0xFFFFFF : 0x909090);
		g.drawString(this.selected.label, 88, ty, Graphics.TOP | Graphics.HCENTER);
	}
}
