/*
 * setDefaultFont stores the graphics in a static field that every drawText call uses. It must
 * therefore run before any text is drawn on a new target.
 */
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

	/** Makes g the target, with the font and the whole screen as clip. */
	public static void setDefaultFont(Graphics g) {
		targetGraphics = g;
		g.setFont(font);
		g.setClip(0, 0, 176, 208);
	}

	/** Draws s over a one-pixel shadow in a contrasting colour, so that it reads on any backdrop. */
	public void drawText(String s, int x, int y, int anchor) {
		Graphics g = targetGraphics;
		if (this.fontColor != -1) {
			g.setColor(this.fontColor);
		}
		int color = g.getColor();
		// Weights of 3, 6 and 1 tenths. Blue 0x0000FF gives 25 and a white shadow; yellow 0xFFFF00
		// gives 229 and a black one.
		int luma = ((color >> 16 & 0xFF) * 3 + (color >> 8 & 0xFF) * 6 + (color & 0xFF)) / 10;
		if (anchor == 0) {
			anchor = Graphics.TOP | Graphics.LEFT;
		}
		g.setColor(luma < 128 ? 0xFFFFFF : 0);
		g.drawString(s, x + 1, y + 1, anchor);
		// The text colour is restored after the shadow, so the target keeps it for later drawing.
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}
}
