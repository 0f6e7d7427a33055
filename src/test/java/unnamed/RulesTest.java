/*
 * Checks three helpers on a game idling at the title menu: the cached reward table reader against
 * its resource file, isqrt against rounded Math.sqrt, and the colour filter by reading back pixels
 * of the offscreen frame.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The reward table reader, the integer square root and the colour filter, on the game idling on the title menu. */
public class RulesTest extends GameHarness {
	@BeforeClass
	public static void idleOnTheTitle() throws Exception {
		toTitle();
	}

	@Test
	public void rewardRowsAreTheTableFilesUncommentedLines() throws Exception {
		InputStream in = GameScreen.class.getResourceAsStream("/res/rewards.txt");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b = in.read(); b >= 0; b = in.read()) {
			out.write(b);
		}
		Vector rows = new Vector();
		// Rows are separated by CRLF; empty lines and lines starting with // are skipped, and in
		// each tab-split row the first cell is left out, leaving 44 numbers.
		for (String line : out.toString("UTF-8").split("\r\n")) {
			if (line.length() > 0 && !line.startsWith("//")) {
				rows.addElement(line.split("\t"));
			}
		}
		assertEquals("a row for each monster type 0..17", 18, rows.size());
		// Emptied first so that each getRewards call parses its row instead of returning a cached
		// copy.
		game.clearRewardCache();
		for (int n = 0; n < rows.size(); n++) {
			String[] cells = (String[]) rows.elementAt(n);
			int[] want = new int[44];
			for (int k = 0; k < want.length; k++) {
				want[k] = Integer.parseInt(cells[k + 1].trim());
			}
			assertArrayEquals("row " + n, want, game.getRewards(n));
		}
		assertSame("a row is read once", game.getRewards(2), game.getRewards(2));
		game.clearRewardCache();
		assertNull(game.rewardRows[2]);
	}

	@Test
	public void isqrtRoundsTheSquareRootToTheNearestInteger() {
		for (int i = 0; i <= 70000; i++) {
			assertEquals("isqrt(" + i + ")", Math.round(Math.sqrt(i)), game.isqrt(i));
		}
		for (long i = 70000; i <= Integer.MAX_VALUE; i += 999983) {
			assertEquals("isqrt(" + i + ")", Math.round(Math.sqrt(i)), game.isqrt((int) i));
		}
		// 46340.95 rounds up to 46341, whose square is past Integer.MAX_VALUE.
		assertEquals(46341, game.isqrt(Integer.MAX_VALUE));
		assertEquals(0, game.isqrt(-5));
	}

	/** Fills the offscreen frame with one colour, filters it and reads pixel (x, y) back. */
	static int filtered(int x, int y, int r, int g, int b, int percent) {
		// The colour is drawn through game.graphics and read back from game.offscreen; other is
		// only passed as the target argument.
		game.graphics.setClip(0, 0, 176, 208);
		game.graphics.setColor(0xC86432);
		game.graphics.fillRect(0, 0, 176, 208);
		Graphics other = Image.createImage(176, 208).getGraphics();
		game.applyChannelFilter(other, r, g, b, percent);
		int[] rgb = new int[1];
		game.offscreen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void theColourFilterRebuildsThePlayAreaFromTheChosenChannels() {
		// the colour is red 200, green 100, blue 50
		assertEquals(0xC86432, filtered(88, 100, 1, 2, 3, 100));
		// Mode 6 gives the average in every channel at 60%: 350 * 0.6 / 3 = 70 = 0x46. Modes 3, 1,
		// 2 take blue, red and green: 30, 120, 60.
		assertEquals("the average at 60%", 0x464646, filtered(9, 9, 6, 6, 6, 60));
		assertEquals("blue, red and green moved, at 60%", 0x1E783C, filtered(166, 198, 3, 1, 2, 60));
		// Mode 4 takes the largest channel (200), mode 5 the smallest (50), and mode 0 gives 0.
		assertEquals("brightest, darkest, none", 0xC83200, filtered(88, 100, 4, 5, 0, 100));
		// The filtered area runs from x 9 to x 166 and ends at row 198.
		assertEquals("outside the play area nothing changes", 0xC86432, filtered(8, 100, 0, 0, 0, 0));
		assertEquals(0xC86432, filtered(167, 100, 0, 0, 0, 0));
		assertEquals(0xC86432, filtered(88, 199, 0, 0, 0, 0));
		game.secretFlags[0] = 1;
		try {
			// With flag 0 set, every channel is the plain average, 116 = 0x74, whatever the modes
			// and the 60%.
			assertEquals("the grey mode of sequence 1 overrides the modes", 0x747474, filtered(88, 100, 1, 2, 3, 60));
		} finally {
			game.secretFlags[0] = 0;
		}
	}
}
