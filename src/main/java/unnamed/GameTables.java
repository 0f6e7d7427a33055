package unnamed;

/**
 * Constant tables of the game. GameScreen implements this interface, so the constants are also
 * used unqualified there.
 */
public interface GameTables {
	/**
	 * Image slots per unit type 0..18. Columns 0..3 walk (facing left, right, up, down), 4..7 act
	 * (facing 4..7), 8 corpse, 9 portrait (20x20), 10 encounter picture. Type t uses the four
	 * slots from 73 + 4t: walk, act, corpse, portrait.
	 */
	int[][] unitImageIds = {
		{73, 73, 73, 73, 74, 74, 74, 74, 75, 76, 76},
		{77, 77, 77, 77, 78, 78, 78, 78, 79, 80, 80},
		{81, 81, 81, 81, 82, 82, 82, 82, 83, 84, 84},
		{85, 85, 85, 85, 86, 86, 86, 86, 87, 88, 88},
		{89, 89, 89, 89, 90, 90, 90, 90, 91, 92, 92},
		{93, 93, 93, 93, 94, 94, 94, 94, 95, 96, 96},
		{97, 97, 97, 97, 98, 98, 98, 98, 99, 100, 100},
		{101, 101, 101, 101, 102, 102, 102, 102, 103, 104, 104},
		{105, 105, 105, 105, 106, 106, 106, 106, 107, 108, 108},
		{109, 109, 109, 109, 110, 110, 110, 110, 111, 112, 112},
		{113, 113, 113, 113, 114, 114, 114, 114, 115, 116, 116},
		{117, 117, 117, 117, 118, 118, 118, 118, 119, 120, 120},
		{121, 121, 121, 121, 122, 122, 122, 122, 123, 124, 124},
		{125, 125, 125, 125, 126, 126, 126, 126, 127, 128, 128},
		{129, 129, 129, 129, 130, 130, 130, 130, 131, 132, 132},
		{133, 133, 133, 133, 134, 134, 134, 134, 135, 136, 136},
		{137, 137, 137, 137, 138, 138, 138, 138, 139, 140, 140},
		{141, 141, 141, 141, 142, 142, 142, 142, 143, 144, 144},
		{145, 145, 145, 145, 146, 146, 146, 146, 147, 148, 148}};

	/**
	 * One row per battle action: 0 move, 1 melee, 2..16 skills (menu entry row + 5, order type
	 * row + 1), 17 defend, 18 shoot. Columns: [0] icon sheet slot, [1] frame in it (21x24),
	 * [2] base MP cost, [3] stat that gates and scales the skill, [4] step of that stat (at least
	 * 1), [5] unused, [6] flags (2 = targets the own side). The magic stats are 47, 48, 50, 51
	 * and 54, three skills each, shown once the stat is above the step.
	 */
	int[][] SKILL_DATA = {
		{166, 0, 0, 0, 1, 0, 0},
		{166, 1, 0, 0, 1, 0, 0},
		{166, 2, 4, 47, 1, 0, 0},
		{166, 3, 5, 48, 1, 0, 2},
		{166, 4, 8, 50, 1, 0, 0},
		{166, 5, 8, 47, 3, 0, 0},
		{166, 6, 6, 51, 1, 0, 0},
		{166, 7, 12, 47, 5, 0, 0},
		{166, 8, 10, 54, 1, 0, 2},
		{166, 9, 15, 48, 5, 0, 2},
		{166, 10, 6, 50, 3, 0, 0},
		{166, 11, 6, 51, 3, 0, 2},
		{166, 12, 8, 48, 3, 0, 0},
		{166, 13, 12, 54, 3, 0, 0},
		{166, 14, 8, 51, 5, 0, 2},
		{166, 15, 10, 50, 5, 0, 2},
		{166, 16, 10, 54, 5, 0, 2},
		{166, 17, 0, 0, 1, 0, 0},
		{166, 18, 0, 0, 1, 0, 0}};

	/** Per item id 0..40: the item drops only when this is at most the progress of itemTiers. */
	int[] itemLevels = {0, 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 6, 6, 6, 7, 7, 7, 8, 8, 8, 9, 9, 9, 10, 10, 10, 11, 11, 12, 12, 12, 12, 12};

	/** Sides in pixels of the battle overlay buffers: [0] ring, [1] discs, [4] second ring, [5] crosses. */
	int[] effectSizes = {32, 24, 0, 0, 48, 16};

	/** Ints per script command, opcode included, for opcodes 0..22. */
	int[] COMMAND_LENGTHS = {3, 3, 8, 2, 2, 2, 4, 2, 1, 1, 1, 3, 3, 3, 3, 2, 3, 1, 3, 4, 3, 2, 1};
}
