/*
 * Draws a timed screen effect on layer 2 only. Random seeds chosen at construction fix each mote's
 * column and starting height, and the age moves them. When the duration is under 1000 ms, a tiled
 * translucent veil fades from strong to faint over the whole duration.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A change of the air lasting n ms: motes of dust drift down through the view for the whole
 * time, and a short change (under a second, as after a quake) starts with a pale flash that fades.
 */
public class SceneChange extends AppRegistry {
	private static final int MOTES = 10;
	/** 16x16 tiles of the flash veil, from faint [0] to strong [3]. */
	private static Image[] veils;
	private int duration;
	private int[] seeds = new int[MOTES * 2];

	public SceneChange(int duration) {
		this.duration = duration;
		for (int k = 0; k < this.seeds.length; k++) {
			this.seeds[k] = game.randomInt(1000);
		}
	}

	public void draw(Graphics g, int layer) {
		int t = this.age();
		if (t >= this.duration) {
			this.finished = true;
			return;
		}
		if (layer != 2) {
			return;
		}
		if (this.duration < 1000) {
			// Built lazily once and shared by all instances, with alphas 40, 80, 120 and 160.
			if (veils == null) {
				veils = new Image[4];
				int[] pixels = new int[256];
				for (int v = 0; v < 4; v++) {
					for (int k = 0; k < 256; k++) {
						pixels[k] = (v + 1) * 40 << 24 | 0xE8E0D0;
					}
					veils[v] = Image.createRGBImage(pixels, 16, 16, true);
				}
			}
			// The index comes from the time left. Example: with duration 600, t=0 picks 3
			// (strongest) and t=450 picks 0.
			Image veil = veils[(this.duration - t - 1) * 4 / this.duration];
			// 16 px tiles cover the view area that starts at (9, 9).
			for (int y = 9; y < 199; y += 16) {
				for (int x = 9; x < 167; x += 16) {
					g.drawImage(veil, x, y, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		// each mote falls about 12 px a second and sways sideways
		g.setColor(225, 225, 240);
		for (int k = 0; k < MOTES; k++) {
			// Starts somewhere in the 190 px height and drops 1 px per 80 + 4k ms, so mote 0 falls
			// about 12 px a second.
			int fall = this.seeds[2 * k] * 190 / 1000 + t / (80 + k * 4);
			int sway = (int)(Math.sin((t / 40 + this.seeds[2 * k + 1]) / 20.0) * 4);
			// Adding 158 before the modulo keeps a negative sway from producing a negative
			// remainder.
			int x = 9 + (this.seeds[2 * k + 1] * 158 / 1000 + sway + 158) % 158;
			int y = 9 + fall % 190;
			g.fillRect(x, y, 1 + k % 2, 1 + k % 2);
		}
	}
}
