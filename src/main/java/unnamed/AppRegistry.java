package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class AppRegistry {
	public static GameScreen game;
	public int tileX, tileY;
	public boolean finished, immediate;
	public void draw(Graphics g, int layer) {}
	public void update() {}
}
