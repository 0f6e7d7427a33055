package unnamed;

import javax.microedition.lcdui.Graphics;

public class Animator {
	public static GameScreen game;
	public boolean visible, ready;
	public int slot, firstFrame, lastFrame, experienceGoal, experienceNeeded;
	public Actor character;
	public SaveRecord details;
	public Animator(GameScreen g, int id) {}
	public void refresh() {}
	public void update() {}
	public void draw(Graphics g) {}
	public void dispose() {}
	public void drawPanel(Graphics g, int left, int right, boolean flag) {}
	public void setRewards(int money, int xp, int[] itemCounts, boolean[] levelUp) {}
	public int computeExperienceNeeded() { return 0; }
	public void rebuild() {}
	public void unlockAll() {}
	public void clear() {}
	public void load(byte[] flags) {}
	public void addRange(int from, int to) {}
	public void showSprites(int from, int to) {}
	public void setProgress(int p) {}
}
