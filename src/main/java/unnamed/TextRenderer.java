package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextRenderer {
	public Image image;
	public int fontColor;
	public static Graphics targetGraphics;
	public static Font font = Font.getDefaultFont();
	public static void setDefaultFont(Graphics g) {}
	public void drawText(String s, int x, int y, int anchor) {}
}
