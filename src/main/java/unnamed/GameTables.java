package unnamed;

public interface GameTables {
	int[][] unitImageIds = new int[19][11];
	int[][] SKILL_DATA = new int[19][7];
	int[] itemLevels = new int[41];
	int[] effectSizes = new int[6];
	int[] COMMAND_LENGTHS = {3, 3, 8, 2, 2, 2, 4, 2, 1, 1, 1, 3, 3, 3, 3, 2, 3, 1, 3, 4, 3, 2, 1};
}
