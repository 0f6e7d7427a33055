/*
 * Builds a floating label whose colour depends only on its first character. It eases upward from
 * its pixel position, drawn only on layer 2, and finishes after 1000 ms.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A short text rising from a world pixel position for about a second: red for a loss, green for
 * a gain ("+..."), yellow for any other mark.
 */
public class DamageText extends AppRegistry {
	private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	private int pixelX, pixelY;
	private String text;

	public DamageText(int pixelX, int pixelY, String text) {
		this.pixelX = pixelX;
		this.pixelY = pixelY;
		this.text = text;
		// The tile is derived from the pixel position for the painter pass.
		this.tileX = pixelX / 16;
		this.tileY = pixelY / 16;
	}

	public void draw(Graphics g, int layer) {
		int t = this.age();
		if (t >= 1000) {
			this.finished = true;
			return;
		}
		if (layer != 2) {
			return;
		}
		int x = sx(this.pixelX);
		// rises 24 px, fast at first
		int y = sy(this.pixelY) - 24 + (1000 - t) * (1000 - t) * 24 / 1000000 - FONT.getHeight();
		g.setFont(FONT);
		g.setColor(0);
		// A black copy 1 px down and right is drawn first as a shadow.
		g.drawString(this.text, x + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
		char c = this.text.charAt(0);
		if (c == '+') {
			g.setColor(80, 255, 80);
		} else if (c == '-' || c >= '0' && c <= '9') {
			g.setColor(255, 64, 48);
		} else {
			g.setColor(255, 230, 60);
		}
		g.drawString(this.text, x, y, Graphics.TOP | Graphics.HCENTER);
		// Restores the shared text font so later drawing is not left with this bold small font.
		g.setFont(TextRenderer.font);
	}
}
