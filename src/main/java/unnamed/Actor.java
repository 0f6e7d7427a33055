package unnamed;

import javax.microedition.lcdui.Graphics;

public class Actor {
	public static GameScreen game;
	public int id, type, statusIndex, team, pixelX, pixelY, tileX, tileY, tileWidth = 1, tileHeight = 1, direction;
	public boolean active, scriptedMove, eventMarked, engaged, selected, highlighted, summoned;
	public int moveSpeed, turns;
	public byte behavior;
	public String name;
	public Stats stats;
	public StatusList effects;
	public boolean dead, hidden, revivable, disabled, playable, alerted, inBattle, moved, waiting, acting;
	public int triggerId, anim, moveSteps, labelY, power, level, x, y;
	public byte[] path;
	public SaveRecord bag, pack;

	public Actor() {}
	public Actor(int pixelX, int pixelY, int type, int id, byte statusIndex, boolean enemy, int arg7, int arg8, int arg9) {}
	public int tileX(int dir) { return 0; }
	public int tileY(int dir) { return 0; }
	public void refresh() {}
	public void setPosition(int x, int y) {}
	public void warpTo(int col, int row) {}
	public void updatePosition() {}
	public void activate() {}
	public void halt() {}
	public void initialize() {}
	public void prepare() {}
	public void step() {}
	public void tick() {}
	public void linkTo(Actor leader) {}
	public void setPath(byte[] steps) {}
	public void startMoving() {}
	public int countOf(int i) { return 0; }
	public int effectLevel(int i) { return 0; }
	public boolean isReady() { return false; }
	public void reset() {}
	public void setAction(int mode, int col, int row) {}
	public void setCell(int col, int row) {}
	public void clearOccupancy() {}
	public void markOccupancy() {}
	public void stopAction() {}
	public void resetFrame() {}
	public void resetCooldowns() {}
	public void recalculate() {}
	public void updateBounds() {}
	public void restoreHealth() {}
	public void clearTurnState() {}
	public void addExperience(int xp) {}
	public boolean isFlying() { return false; }
	public void draw(Graphics g) {}
	public void drawShadow(Graphics g) {}
	public void drawMarker(Graphics g) {}
	public int byteSize() { return 0; }
	public void write(byte[] buf, int pos) {}
	public void read(byte[] buf, int pos) {}
}
