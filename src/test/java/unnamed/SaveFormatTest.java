/*
 * Checks the byte layouts of a save slot's records by round trips through the game's own writers
 * and readers, then writes a whole slot and reads back its preview. The game only idles on the
 * title, so the methods are called directly. The tests overwrite shared fields such as money,
 * items, heroes and player, and leave them changed.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The byte layouts of a save slot, called on the game while it idles on the title menu. */
public class SaveFormatTest extends GameHarness {
	@BeforeClass
	public static void idleOnTheTitle() throws Exception {
		toTitle();
	}

	/**
	 * Each int is cut to its low byte, so 0xFF stands for -1 in the expected arrays.
	 */
	static byte[] bytes(int... v) {
		byte[] b = new byte[v.length];
		for (int k = 0; k < v.length; k++) {
			b[k] = (byte) v[k];
		}
		return b;
	}

	@Test
	public void intsAndLongsAreLittleEndianWithTheTopBitFlipped() {
		byte[] b = new byte[8];
		// The value with its top bit flipped is written low byte first: 1 becomes 0x80000001,
		// bytes 01 00 00 80; -1 becomes 0x7FFFFFFF; MIN_VALUE becomes all zeros.
		game.writeInt(1, b, 0);
		assertArrayEquals(bytes(1, 0, 0, 0x80), Arrays.copyOf(b, 4));
		game.writeInt(-1, b, 0);
		assertArrayEquals(bytes(0xFF, 0xFF, 0xFF, 0x7F), Arrays.copyOf(b, 4));
		game.writeInt(Integer.MIN_VALUE, b, 0);
		assertArrayEquals(new byte[4], Arrays.copyOf(b, 4));
		for (int v : new int[] {Integer.MIN_VALUE, -123456789, -1, 0, 200, 0x7F80FF01, Integer.MAX_VALUE}) {
			game.writeInt(v, b, 3);
			assertEquals(v, game.readInt(b, 3));
		}
		game.writeLong(1L, b, 0);
		assertArrayEquals(bytes(1, 0, 0, 0, 0, 0, 0, 0x80), b);
		game.writeLong(Long.MIN_VALUE, b, 0);
		assertArrayEquals(new byte[8], b);
		b = new byte[10];
		for (long v : new long[] {Long.MIN_VALUE, -1L, 0L, 3725000L, 1754006400123L, Long.MAX_VALUE}) {
			game.writeLong(v, b, 2);
			assertEquals(v, game.readLong(b, 2));
		}
	}

	@Test
	public void itemsStateAndHeroesComeBackFromTheirRecords() {
		// record 1: money and the three item lists, a socketed item among them
		SaveRecord sword = new SaveRecord(7);
		// Sockets 0 and 2 are filled and socket 1 is left empty, so the null must survive the
		// round trip.
		sword.count = 3;
		sword.slots[0] = new SaveRecord(32);
		sword.slots[2] = new SaveRecord(25);
		game.money = 98765;
		game.keyItems.removeAllElements();
		game.keyItems.addElement(new SaveRecord(37));
		game.keyItems.addElement(new SaveRecord(38));
		game.items.removeAllElements();
		game.items.addElement(sword);
		game.specialItems.removeAllElements();
		game.specialItems.addElement(new SaveRecord(45));
		byte[] items = game.toSaveBytes();
		// Four bytes of money, then for each list a four-byte count and 48 bytes per entry:
		// 4+4+96+4+48+4+48 = 208.
		assertEquals(4 + 4 + 2 * 48 + 4 + 48 + 4 + 48, items.length);
		game.money = 0;
		game.items.removeAllElements();
		game.loadSaveRecords(items);
		assertEquals(98765, game.money);
		assertEquals(38, ((SaveRecord) game.keyItems.elementAt(1)).id);
		assertEquals(45, ((SaveRecord) game.specialItems.elementAt(0)).id);
		SaveRecord back = (SaveRecord) game.items.elementAt(0);
		assertEquals(7, back.id);
		assertEquals(3, back.count);
		assertEquals(32, back.slots[0].id);
		assertNull(back.slots[1]);
		assertEquals(25, back.slots[2].id);

		// record 2: the flag arrays, level seeds, level, inLevel and play time, in that order
		byte[][] arrays = {game.questStates, game.eventStates, game.itemFlags, game.groupStates, game.itemTiers, game.helpShown};
		for (int a = 0; a < arrays.length; a++) {
			for (int k = 0; k < arrays[a].length; k++) {
				// Each array gets a different byte pattern, so an array restored into another's
				// place would show.
				arrays[a][k] = (byte) (a * 31 + k * 7);
			}
		}
		// -5000000000 needs more than 32 bits, so this checks all eight bytes of the last of the
		// 12 seeds.
		game.levelSeeds[11] = -5000000000L;
		game.currentLevel = -3;
		game.inLevel = true;
		byte[] state = game.packState();
		// Read after packState, so the expected time is whatever packing left in playTime.
		long played = game.playTime;
		// 410 bytes in all: the six arrays take 24, 169, 27, 50, 13 and 18 bytes, the 12 seeds
		// take 8 each, then 4 for the level, 1 for inLevel and 8 for play time.
		assertEquals(24 + 169 + 12 * 8 + 27 + 50 + 13 + 18 + 4 + 1 + 8, state.length);
		byte[][] copies = new byte[arrays.length][];
		for (int a = 0; a < arrays.length; a++) {
			copies[a] = arrays[a].clone();
			Arrays.fill(arrays[a], (byte) 0);
		}
		game.levelSeeds[11] = 0;
		game.currentLevel = 0;
		game.inLevel = false;
		game.playTime = 0;
		game.restoreState(state);
		for (int a = 0; a < arrays.length; a++) {
			assertArrayEquals(copies[a], arrays[a]);
		}
		assertEquals(-5000000000L, game.levelSeeds[11]);
		assertEquals(-3, game.currentLevel);
		assertTrue(game.inLevel);
		assertEquals(played, game.playTime);

		// record 3: the heroes with their stats and equipment; the first becomes the player
		Actor hero = new Actor(12 * 16 + 8, 9 * 16 + 8, 0, 0, (byte) 1, false, 10000, 10000, 10000);
		hero.stats.values[7] = 4321;
		hero.weapon.slots[1] = new SaveRecord(33);
		Actor ally = new Actor(0, 0, 1, 2, (byte) 3, false, 10000, 10000, 10000);
		ally.weapon = ally.armour = null;
		game.heroes.removeAllElements();
		game.heroes.addElement(hero);
		game.heroes.addElement(ally);
		byte[] heroes = game.packHeroes();
		// A four-byte count, then 288 bytes per hero plus 48 per piece of equipment it has:
		// 4+384+288 = 676.
		assertEquals(4 + (288 + 2 * 48) + 288, heroes.length);
		game.unpackHeroes(heroes);
		Actor h = (Actor) game.heroes.elementAt(0), a = (Actor) game.heroes.elementAt(1);
		assertSame(h, game.player);
		assertNotSame(hero, h);
		assertEquals(12, h.tileX);
		assertEquals(9, h.tileY);
		assertArrayEquals(hero.stats.values, h.stats.values);
		assertEquals(hero.armour.id, h.armour.id);
		assertEquals(33, h.weapon.slots[1].id);
		// The third to fifth constructor arguments come back as type, id and group.
		assertEquals(1, a.type);
		assertEquals(2, a.id);
		assertEquals(3, a.group);
		assertNull(a.weapon);
	}

	@Test
	public void aSavedSlotShowsItsThumbnailAndPreviewTexts() {
		// the thumbnail keeps every third pixel of every third row of the filtered play area
		game.scannedRows = 0;
		for (int row = 0; row < 190; row++) {
			int[] line = new int[158];
			for (int x = 0; x < line.length; x++) {
				line[x] = row * 1000 + x;
			}
			game.storeThumbnailRow(line);
		}
		game.player = new Actor(0, 0, 0, 0, (byte) 1, false, 10000, 10000, 10000);
		game.player.stats.values[8] = 4;
		game.money = 4321;
		game.currentLevel = 2;
		game.inLevel = true;
		game.layoutChoices = new byte[0];
		game.messageData[0] = 3;
		game.playTime = 3725000;
		game.endTime = game.currentTime;
		game.saveRecords();
		game.thumbnail = null;
		game.loadSlotPreview(3);
		for (int i = 0; i < 64; i++) {
			for (int j = 0; j < 52; j++) {
				// Thumbnail pixel (i, j) is source pixel (3i, 3j): row 63 reads row 189, and
				// column 51 reads x 153, in 64 rows of 52 columns.
				assertEquals(3 * i * 1000 + 3 * j, game.thumbnail[i * 52 + j]);
			}
		}
		// Stat 8 at 4 shows as 5, and 3725000 ms of play is 3725 s, or 1 h 2 min 5 s.
		assertArrayEquals(new String[] {game.texts.stageNames[3], "4321", "5", "01:02:05"}, Arrays.copyOf(game.slotTexts, 4));
		game.currentLevel = -1;
		game.saveRecords();
		game.loadSlotPreview(3);
		// currentLevel -1 shows the first status text instead of a stage name.
		assertEquals("a save in a dungeon", game.texts.statusTexts[0], game.slotTexts[0]);
		game.inLevel = false;
		game.saveRecords();
		game.loadSlotPreview(3);
		assertEquals("a save between levels", game.texts.menuTexts[13], game.slotTexts[0]);
		// Slot 4 was never written, so its preview leaves the thumbnail null.
		game.loadSlotPreview(4);
		assertNull("an empty slot has no preview", game.thumbnail);
	}
}
