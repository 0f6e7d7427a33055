package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One full-screen panel of the game; the id given to the constructor selects which. Panels are
 * stacked on game.entitiesList, the last one is on top. Id 8 is the image loader, which never
 * stays on the stack.
 */
public class Animator {
	public static GameScreen game;
	public GameScreen screen;
	public int id;
	public boolean visible, ready;
	public int slot, firstFrame, lastFrame, experienceGoal, experienceNeeded;
	public Actor character;
	public SaveRecord details;
	/** Loader: one "needed" flag per image slot. */
	public byte[] needed = new byte[0xEF];
	public int progress;

	public Animator(GameScreen g, int id) {
		this.screen = g;
		this.id = id;
	}

	public void refresh() {
		if (this.id == 8) {
			for (int k = 0; k < this.needed.length; k++) {
				if (this.needed[k] != 0 && this.screen.images[k] == null) {
					try {
						this.screen.images[k] = Image.createImage("/res/img/" + k + ".png");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return;
		}
		if (!this.screen.entitiesList.contains(this)) {
			this.screen.entitiesList.addElement(this);
		}
		this.visible = true;
	}

	public void update() {
	}

	public void draw(Graphics g) {
	}

	public void dispose() {
		this.screen.entitiesList.removeElement(this);
	}

	public void drawPanel(Graphics g, int left, int right, boolean flag) {
	}

	public void setRewards(int money, int xp, int[] itemCounts, boolean[] levelUp) {
	}

	public int computeExperienceNeeded() {
		return 0;
	}

	public void rebuild() {
	}

	public void unlockAll() {
	}

	public void clear() {
		for (int k = 0; k < this.needed.length; k++) {
			this.needed[k] = 0;
		}
	}

	public void load(byte[] flags) {
		System.arraycopy(flags, 0, this.needed, 0, this.needed.length);
	}

	public void addRange(int from, int to) {
		for (int k = from; k <= to; k++) {
			this.needed[k] = 1;
		}
	}

	public void showSprites(int from, int to) {
		for (int k = from; k <= to; k++) {
			this.needed[k] = 0;
		}
	}

	public void setProgress(int p) {
		this.progress = p;
	}
}
