package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the game's texts with the phone's system font on the current target graphics.
 */
public class TextRenderer {
	public Image image;
	/** -1 draws in the target's current colour, any other value in that RGB colour. */
	public int fontColor = -1;
	public static Graphics targetGraphics;
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	public static void setDefaultFont(Graphics g) {
		targetGraphics = g;
		g.setFont(font);
	}

	public void drawText(String s, int x, int y, int anchor) {
		if (this.fontColor != -1) {
			targetGraphics.setColor(this.fontColor);
		}
		targetGraphics.drawString(s, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}
}
