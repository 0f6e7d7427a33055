/*
 * Drives the pathfinder and placement code on hand-built overlays written into game.blockedTiles,
 * and the dungeon generator through loadLevel with chosen seeds. Every call works on the game's
 * shared state, so each test sets blockedTiles and the grid before searching. JUnit runs
 * GameHarness's startMidlet before idleOnTheTitle, so the game is up when toTitle runs.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Path search, free-spot search and dungeon generation, called on the game idling on the title menu. */
public class MapRulesTest extends GameHarness {
	@BeforeClass
	public static void idleOnTheTitle() throws Exception {
		toTitle();
	}

	/** An overlay map: '#' blocked (1), anything else free (0). */
	static byte[][] map(String... rows) {
		// The width comes from the first row, so all rows must be as long.
		byte[][] m = new byte[rows.length][rows[0].length()];
		for (int r = 0; r < rows.length; r++) {
			for (int c = 0; c < rows[r].length(); c++) {
				m[r][c] = (byte) (rows[r].charAt(c) == '#' ? 1 : 0);
			}
		}
		return m;
	}

	static Actor unit(int size) {
		Actor a = new Actor();
		a.tileWidth = a.tileHeight = size;
		return a;
	}

	/** Follows a path from (col, row); every footprint on the way must be free. Returns the end tile. */
	static int[] walk(byte[] path, int col, int row, int size) {
		for (int k = 0; k < path.length; k += 2) {
			// A path is a byte array of (dx, dy) pairs, and each pair must move exactly one tile
			// along one axis.
			assertEquals("one tile a step", 1, Math.abs(path[k]) + Math.abs(path[k + 1]));
			col += path[k];
			row += path[k + 1];
			// The footprint is size by size tiles with (col, row) as its top-left tile.
			for (int r = row; r < row + size; r++) {
				for (int c = col; c < col + size; c++) {
					assertEquals("step " + k / 2 + " is free", 0, game.blockedTiles[r][c]);
				}
			}
		}
		return new int[] {col, row};
	}

	@Test
	public void pathsAreShortestAroundWallsAndFitTheUnit() {
		game.blockedTiles = map(
				"############",
				"#..........#",
				"#..........#",
				"##.#####..##",
				"#..........#",
				"#..........#",
				"############");
		// the search grid covers the inside only, so world and grid tiles differ by (1, 1)
		game.initGrid(1, 1, 10, 5);
		game.runDijkstra(2, 1, 1, 1);
		byte[] path = game.tracePath(2, 5);
		// From (2,1) the path goes straight down through the gap at column 2 of row 3 to (2,5):
		// four steps.
		assertEquals("through the narrow gap", 4, path.length / 2);
		assertArrayEquals(new int[] {2, 5}, walk(path, 2, 1, 1));
		path = game.tracePath(5, 3);
		// (5,3) is wall, so the path stops at (5,2): three steps right and one down from (2,1).
		assertArrayEquals("a target in a wall: the nearest free tile before it", new int[] {5, 2}, walk(path, 2, 1, 1));

		game.runDijkstra(1, 1, 2, 2);
		path = game.tracePath(1, 4);
		// The 2x2 footprint fits only through the gap at columns 8 and 9. Seven steps right, three
		// down and seven left back to column 1 make 17.
		assertEquals("a 2x2 unit goes round through the wide gap", 17, path.length / 2);
		assertArrayEquals(new int[] {1, 4}, walk(path, 1, 1, 2));

		// past about 30 blocked steps nothing is reached
		String rock = "#################################";
		// Only the first tile of the middle row is free, so reaching (31,1) means entering 31
		// blocked tiles, the target's own included.
		game.blockedTiles = map(rock, "." + rock.substring(1), rock);
		game.initGrid(0, 0, 33, 3);
		game.runDijkstra(0, 1, 1, 1);
		assertNull(game.tracePath(31, 1));
	}

	@Test
	public void aFreeSpotIsTheNearestWhereTheWholeFootprintFits() {
		game.blockedTiles = map(
				"##########",
				"#....##..#",
				"#.##.##..#",
				"##########");
		assertArrayEquals("a free tile is kept", new byte[] {4, 2}, game.findFreeSpot(unit(1), 4, 2));
		assertArrayEquals("a wall gives the nearest free tile", new byte[] {4, 1}, game.findFreeSpot(unit(1), 5, 1));
		// The only free 2x2 block is columns 7-8 in rows 1-2, whose top-left tile is (7,1).
		assertArrayEquals("a 2x2 unit needs a 2x2 room", new byte[] {7, 1}, game.findFreeSpot(unit(2), 1, 1));
		// No 3x3 block is free anywhere in this map.
		assertArrayEquals("no room at all gives 0,0", new byte[] {0, 0}, game.findFreeSpot(unit(3), 4, 1));
	}

	/** Generates dungeon level with its seed; returns the overlay with the monsters' marks cleared. */
	static byte[][] generate(int level, long seed) {
		game.triggerAreas.removeAllElements();
		game.eventList.removeAllElements();
		game.pickups.removeAllElements();
		game.npcs.removeAllElements();
		// Clearing these keeps objects of the previous generation, such as the exits counted in
		// triggerAreas, out of the new level's results.
		game.savedNpcs = null;
		// Dungeon -1 uses slot 0 and dungeon -4 uses slot 3.
		game.levelSeeds[-level - 1] = seed;
		game.loadLevel(level, 0);
		byte[][] m = new byte[game.blockedTiles.length][];
		for (int r = 0; r < m.length; r++) {
			// Each row is cloned, so the copy keeps its values when the next generation rewrites
			// blockedTiles.
			m[r] = game.blockedTiles[r].clone();
			for (int c = 0; c < m[r].length; c++) {
				m[r][c] = (byte) (m[r][c] == 1 ? 1 : 0);
			}
		}
		return m;
	}

	@Test
	public void aDungeonSeedAlwaysBuildsTheSameMapWhoseFloorIsAllReachable() {
		for (int level = -1; level >= -4; level--) {
			for (long seed = 1; seed <= 8; seed++) {
				byte[][] first = generate(level, seed * 1000003L);
				int exits = 0;
				for (int k = 0; k < game.triggerAreas.size(); k++) {
					int[] area = (int[]) game.triggerAreas.elementAt(k);
					// Trigger areas with ids from 300 up are counted as exits.
					if (area[0] >= 300) {
						exits++;
						assertEquals("exit " + area[0] + " of dungeon " + level + " lies on the floor", 0, first[area[2] / 16][area[1] / 16 + 1]);
					}
				}
				assertEquals("one exit per script entry", level == -1 ? 2 : 1, exits);
				game.blockedTiles = first;
				// The grid spans the whole map, and the search starts from the arrival tile that
				// the generator set.
				game.initGrid(0, 0, first[0].length, first.length);
				game.runDijkstra(game.arrivalX, game.arrivalY, 1, 1);
				for (int r = 0; r < first.length; r++) {
					for (int c = 0; c < first[r].length; c++) {
						assertTrue("dungeon " + level + ", seed " + seed + ": floor tile " + c + "," + r + " is reachable",
								first[r][c] != 0 || game.tileValues[r][c] < 1000);
					}
				}
				if (seed == 1) {
					assertArrayEquals("the same seed, the same dungeon", first, generate(level, seed * 1000003L));
					// Seed 7 differs from 1000003, the first seed, so it must give a different
					// map.
					assertFalse("another seed, another dungeon", java.util.Arrays.deepEquals(first, generate(level, 7)));
				}
			}
		}
	}
}
