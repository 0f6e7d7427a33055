package unnamed;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, GameTables {
    public int status;
    public byte track = 0;
    public String infoCode = "501277";
    public DataStore dataStore = new DataStore();
    public int counter;
    public GameObject firstObject;
    public GameObject secondObject;
    public Vector objectList;
    public int mapWidth;
    byte[][] mapData;
    /**
     * Any nonzero entry counts as occupied for findFreeSpot.
     */
    byte[][] blocked;
    public int bonusCount;
    public int lifeCount;
    public int itemCount;
    public int keyCount;
    public int moveCount;
    public int stepCount;
    public int hitCount;
    public int killCount;
    public int comboCount;
    public int waveCount;
    public byte[] excludedSlots;
    public int roundCount;
    public final byte[] keyMapping;
    public int startCol;
    public int startRow;
    int battleMode;
    // [row][col][field]: 0 filled, 1-2 column span, 3-4 row span,
    // 5 left exit row, 6 top exit column, 7 right exit row, 8 bottom exit column,
    // 9 reachable, 10 visited
    int[][][] cellGrid;
    Random random3;

    /**
     * Sets the start cell and track for battleMode; any other mode leaves the previous values in
     * place.
     */
    public final void configureSpawnA() {
        switch (battleMode) {
            case 0:
                startCol = 28;
                startRow = 37;
                track = 2;
                return;
            case 1:
                startCol = 32;
                startRow = 7;
                track = 0;
                return;
            case 2:
                startCol = 33;
                startRow = 28;
                track = 0;
                break;
            default:
                break;
        }
    }

    public final void configureSpawnB() {
        switch (battleMode) {
            case 0:
                startCol = 5;
                startRow = 35;
                track = 1;
                break;
            case 1:
                startCol = 40;
                startRow = 28;
                track = 0;
                break;
            default:
                break;
        }
        // Both scene changes are pushed whatever battleMode is, including unhandled modes.
        pushScene(new SceneChange(180000));
        pushScene(new SceneChange(180000));
    }

    public final void configureSpawnC() {
        switch (battleMode) {
            case 0:
                startCol = 10;
                startRow = 47;
                track = 2;
                break;
            case 1:
                startCol = 40;
                startRow = 40;
                track = 1;
                break;
            default:
                break;
        }
        pushScene(new SceneChange(180000));
        pushScene(new SceneChange(180000));
    }

    public final void configureSpawnD() {
        switch (battleMode) {
            case 0:
                startCol = 4;
                startRow = 29;
                track = 1;
                return;
            case 1:
                startCol = 43;
                startRow = 31;
                track = 0;
                break;
            default:
                break;
        }
    }

    public final void configureSpawnE() {
        switch (battleMode) {
            case 0:
                startCol = 3;
                startRow = 40;
                track = 1;
                return;
            case 1:
                startCol = 2;
                startRow = 15;
                track = 0;
                break;
            default:
                break;
        }
    }

    public final void configureSpawnF() {
        switch (battleMode) {
            case 0:
                startCol = 2;
                startRow = 19;
                track = 1;
                break;
            case 1:
                startCol = 25;
                startRow = 20;
                track = 0;
                break;
            default:
                break;
        }
        int genTries = 0;
        // pick once which entry of each group is left out
        if (excludedSlots.length == 0) {
            excludedSlots = new byte[5];
            excludedSlots[0] = (byte) randomInt(3);
            excludedSlots[1] = (byte) randomInt(2);
            excludedSlots[2] = (byte) randomInt(4);
            excludedSlots[3] = (byte) randomInt(3);
            excludedSlots[4] = (byte) randomInt(4);
        }
        int[][] firstSet = {{68, 128, 384, 144, 432}, {68, 128, 512, 144, 576}, {68, 128, 640, 144, 704}};
        for (int dx = 0; dx < firstSet.length; dx++) {
            if (excludedSlots[0] != dx) {
                // The row array itself goes into objectList; each call builds new arrays.
                objectList.addElement(firstSet[dx]);
            }
        }
        int[][] secondSet = {{69, 288, 112, 304, 192}, {69, 272, 528, 304, 592}};
        for (int dx = 0; dx < secondSet.length; dx++) {
            if (excludedSlots[1] != dx) {
                objectList.addElement(secondSet[dx]);
            }
        }
        int[][] thirdSet = {{70, 448, 32, 464, 96}, {70, 448, 192, 464, 256}, {70, 448, 336, 464, 400},
                {70, 448, 560, 464, 624}};
        for (int dx = 0; dx < thirdSet.length; dx++) {
            if (excludedSlots[2] != dx) {
                objectList.addElement(thirdSet[dx]);
            }
        }
        int[][] fourthSet = {{71, 608, 224, 624, 288}, {71, 608, 368, 624, 432}, {71, 608, 624, 624, 688}};
        for (int dx = 0; dx < fourthSet.length; dx++) {
            if (excludedSlots[3] != dx) {
                objectList.addElement(fourthSet[dx]);
            }
        }
        pushScene(new SceneChange(180000));
    }

    public final void configureSpawnG() {
        switch (battleMode) {
            case 0:
                startCol = 25;
                startRow = 10;
                track = 1;
                break;
            case 1:
                startCol = 4;
                startRow = 18;
                track = 0;
                break;
            default:
                break;
        }
        pushScene(new SceneChange(180000));
        pushScene(new SceneChange(180000));
    }

    public final void configureSpawnH() {
        switch (battleMode) {
            case 0:
                startCol = 55;
                startRow = 15;
                track = 1;
                break;
            case 1:
                startCol = 8;
                startRow = 5;
                track = 0;
                break;
            case 2:
                startCol = 36;
                startRow = 29;
                track = 0;
                break;
            default:
                break;
        }
        pushScene(new SceneChange(180000));
    }

    public final void configureSpawnI() {
        switch (battleMode) {
            case 0:
                startCol = 52;
                startRow = 6;
                track = 1;
                return;
            case 1:
                startCol = 4;
                startRow = 6;
                track = 0;
                return;
            case 2:
                startCol = 48;
                startRow = 52;
                track = 0;
                break;
            default:
                break;
        }
    }

    public final void configureSpawnJ() {
        switch (battleMode) {
            case 0:
                startCol = 52;
                startRow = 52;
                track = 1;
                return;
            case 1:
                startCol = 40;
                startRow = 13;
                track = 0;
                break;
            default:
                break;
        }
    }

    public final void configureSpawnK() {
        switch (battleMode) {
            case 0:
                startCol = 2;
                startRow = 57;
                track = 1;
                break;
            case 1:
                startCol = 53;
                startRow = 56;
                track = 0;
                break;
            default:
                break;
        }
        pushScene(new SceneChange(180000));
    }

    /**
     * Marks in blocked the footprint of the object at map cell (r, c), chosen by keyMapping of its
     * map byte, so the byte must be a valid non-negative index. Only some shapes clip to the grid;
     * the others need the object far enough from the edge.
     */
    public final void markOccupied(int r, int c) {
        // mark the cells covered by the tile's shape as blocked
        switch (keyMapping[mapData[r][c]]) {
            // The anchor cell itself is not blocked by this shape.
            case 33:
                blocked[r][c - 1] = 1;
                blocked[r][c + 4] = 1;
                break;

            case 34:
            case 35:
                blocked[r][c] = 1;

                if ((c + 1) < mapWidth) {
                    blocked[r][c + 1] = 1;
                }

                break;

            case 36:
                // Near the edge this throws partway; cells written before the failing one stay
                // blocked and the rest of the shape is skipped.
                try {
                    blocked[r - 1][c - 2] = 1;
                    blocked[r - 1][c - 1] = 1;
                    blocked[r - 1][c] = 1;
                    blocked[r - 1][c + 1] = 1;

                    blocked[r][c - 2] = 1;
                    blocked[r][c - 1] = 1;
                    blocked[r][c] = 1;
                    blocked[r][c + 1] = 1;
                } catch (Exception err) {
                    err.printStackTrace();
                }

                break;

            case 37:
                blocked[r][c] = 1;

                if ((c + 1) < blocked[0].length) {
                    blocked[r][c + 1] = 1;
                }

                if ((r + 1) < blocked.length) {
                    blocked[r + 1][c] = 1;

                    if ((c + 1) < blocked[0].length) {
                        blocked[r + 1][c + 1] = 1;
                    }
                }
                break;

            case 38:
                blocked[r][c] = 1;
                blocked[r][c + 1] = 1;
                blocked[r][c + 2] = 1;
                break;

            case 40:
                blocked[r][c] = 1;
                break;

            case 41:
                blocked[r][c] = 1;

                if ((c + 1) < mapWidth) {
                    blocked[r][c + 1] = 1;
                }

                if ((c + 2) < mapWidth) {
                    blocked[r][c + 2] = 1;
                }
                break;

            case 42:
                // Row r is marked only when r > 0 and row r - 1 only when r >= 2, so row 0 is
                // never written.
                if (r > 0) {
                    blocked[r][c] = 1;
                    blocked[r][c + 3] = 1;
                }

                if ((r - 1) > 0) {
                    blocked[r - 1][c] = 1;
                    blocked[r - 1][c + 1] = 1;
                    blocked[r - 1][c + 2] = 1;
                    blocked[r - 1][c + 3] = 1;
                }

                break;

            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
                blocked[r][c] = 1;
                break;

            case 48:
                blocked[r][c - 1] = 1;
                blocked[r][c] = 1;
                blocked[r][c + 1] = 1;
                blocked[r][c + 2] = 1;

                blocked[r + 1][c - 1] = 1;
                blocked[r + 1][c] = 1;
                blocked[r + 1][c + 1] = 1;
                blocked[r + 1][c + 2] = 1;

                blocked[r + 2][c - 1] = 1;
                blocked[r + 2][c] = 1;
                blocked[r + 2][c + 1] = 1;
                blocked[r + 2][c + 2] = 1;
                break;

            case 49:
                blocked[r - 2][c] = 1;
                blocked[r - 2][c + 1] = 1;

                blocked[r - 1][c - 2] = 1;
                blocked[r - 1][c - 1] = 1;
                blocked[r - 1][c] = 1;
                blocked[r - 1][c + 1] = 1;
                blocked[r - 1][c + 2] = 1;

                blocked[r][c - 3] = 1;
                blocked[r][c - 2] = 1;
                blocked[r][c - 1] = 1;
                blocked[r][c] = 1;
                blocked[r][c + 1] = 1;
                blocked[r][c + 2] = 1;

                blocked[r + 1][c - 2] = 1;
                blocked[r + 1][c - 1] = 1;
                blocked[r + 1][c] = 1;
                break;

            case 50:
                blocked[r][c] = 1;
                blocked[r][c + 1] = 1;
                blocked[r][c + 2] = 1;

                blocked[r + 1][c - 1] = 1;
                blocked[r + 1][c] = 1;
                blocked[r + 1][c + 1] = 1;
                blocked[r + 1][c + 2] = 1;
                break;

            case 51:
                blocked[r - 1][c - 1] = 1;
                blocked[r - 1][c] = 1;
                blocked[r - 1][c + 1] = 1;

                blocked[r][c - 1] = 1;
                blocked[r][c] = 1;
                blocked[r][c + 1] = 1;
                blocked[r][c + 2] = 1;

                blocked[r + 1][c - 1] = 1;
                blocked[r + 1][c] = 1;
                blocked[r + 1][c + 1] = 1;
                blocked[r + 1][c + 2] = 1;
                break;

            case 52:
                blocked[r - 1][c - 1] = 1;
                blocked[r - 1][c] = 1;
                blocked[r - 1][c + 1] = 1;

                blocked[r][c - 1] = 1;
                blocked[r][c] = 1;
                blocked[r][c + 1] = 1;
                break;

            case 53:
                blocked[r - 1][c] = 1;
                blocked[r][c] = 1;
                blocked[r + 1][c] = 1;

                blocked[r - 2][c - 1] = 1;
                blocked[r - 1][c - 1] = 1;
                blocked[r][c - 1] = 1;

                blocked[r - 2][c - 2] = 1;
                blocked[r - 1][c - 2] = 1;
                blocked[r][c - 2] = 1;

                blocked[r - 2][c - 3] = 1;
                blocked[r - 1][c - 3] = 1;
                blocked[r][c - 3] = 1;

                blocked[r - 1][c + 1] = 1;
                blocked[r][c + 1] = 1;
                blocked[r + 1][c + 1] = 1;

                blocked[r - 1][c + 2] = 1;
                blocked[r][c + 2] = 1;
                blocked[r + 1][c + 2] = 1;

                blocked[r][c + 3] = 1;
                break;

            default:
                break;
        }

        // A raw map byte of 42 blocks its own cell whatever keyMapping maps it to.
        if (mapData[r][c] == 42) {
            blocked[r][c] = 1;
        }
    }

    public final void placeSprite(Sprite aSprite) {
        placeSpriteAt(aSprite, aSprite.col, aSprite.row);
    }

    /**
     * The sprite is moved even when no free spot exists, in which case it goes to (0, 0).
     */
    public final void placeSpriteAt(Sprite aSprite, int c, int r) {
        byte[] blockedPos = findFreeSpot(aSprite, c, r);

        aSprite.col = blockedPos[0];
        aSprite.row = blockedPos[1];
        aSprite.refresh();
    }

    /**
     * Returns col, row of the cell nearest (aCol, aRow) by Manhattan distance where the sprite's
     * width x height footprint, with that cell as top-left, holds no blocked cell. Returns {0, 0}
     * when nothing fits within distance 99, the same as a real hit at the origin. The byte casts
     * wrap coordinates above 127.
     */
    public final byte[] findFreeSpot(Sprite aSprite, int aCol, int aRow) {
        byte[] blockedPos = {0, 0};
        int maxX = aCol;
        int minX = aCol;
        int maxY = aRow;
        int minY = aRow;

        int currentDist;
        int ds;
        boolean filled;

        // search outward by manhattan distance for a spot where the sprite fits
        for (int r = 0; r < 100; r++) {
            for (int a = minY; a <= maxY; a++) {
                for (int b = minX; b <= maxX; b++) {
                    currentDist = Math.abs(a - aRow) + Math.abs(b - aCol);

                    if (currentDist == r) {
                        filled = true;

                        for (ds = 0; (ds < aSprite.height) && filled; ds++) {
                            for (int c = 0; (c < aSprite.width) && filled; c++) {
                                if (this.blocked[a + ds][b + c] != 0) {
                                    filled = false;
                                }
                            }
                        }

                        if (filled) {
                            blockedPos[0] = (byte) b;
                            blockedPos[1] = (byte) a;

                            return blockedPos;
                        }
                    }
                }
            }

            minX = Math.max((minX - 1), 0);
            minY = Math.max((minY - 1), 0);
            maxX = Math.min((maxX + 1), blocked[0].length - 1);
            maxY = Math.min((maxY + 1), blocked.length - 1);
        }

        return blockedPos;
    }

    /**
     * Each code marks the bottom-right corner of a filled block in m: 17 is 4 wide by 5 tall, 19
     * is 2 by 4, 20 is 3 by 3, 22 is 3 by 3 with its top-left cell cleared. E.g. code 20 at row 5,
     * col 5 fills rows 3-5, cols 3-5.
     */
    public final void stampShapes(byte[][] m, byte[][] stamp) {
        int width = stamp[0].length;
        int height = stamp.length;

        for (int r = 0; r < height; r++) {
            for (int c = 0; c < width; c++) {
                switch (stamp[r][c]) {
                    case 17:
                        fillRect(m, c - 3, r - 4, 4, 5);
                        break;

                    case 19:
                        fillRect(m, c - 1, r - 3, 2, 4);
                        break;

                    case 20:
                        fillRect(m, c - 2, r - 2, 3, 3);
                        break;

                    case 22:
                        fillRect(m, c - 2, r - 2, 3, 3);

                        // Unlike fillRect, this write is not guarded, so a code 22 in the first
                        // two rows or columns throws.
                        m[r - 2][c - 2] = 0;
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sets m[y][x] = 1 for x from rx to rx + rw - 1 and y from ry to ry + rh - 1. Out-of-range
     * cells are skipped one by one, so a block hanging off the grid still fills its in-range part;
     * e.g. rx = -1, rw = 3 fills columns 0 and 1. A width or height of 0 or less fills nothing.
     */
    public final void fillRect(byte[][] m, int rx, int ry, int rw, int rh) {
        int maxX = rx + rw;
        int maxY = ry + rh;

        for (int y = ry; y < maxY; y++) {
            for (int x = rx; x < maxX; x++) {
                try {
                    m[y][x] = 1;
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds a rows x cols grid of rooms in cellGrid, each cell owning a 6x6 tile block, joins
     * neighbouring rooms with paired doors, removes rooms not connected to the first one and
     * retries until enough remain. Returns the rooms counted.
     */
    public final int generateLayout(int rows, int cols, int minRooms, int flag_isTest) {
        int genTries = 0;
        int roomCount;
        int r;
        do {
            this.cellGrid = new int[rows][cols][14];

            for (int ry = 0; ry < rows; ry++) {
                for (int cx = 0; cx < cols; cx++) {
                    // Math.abs(x % n) is in 0..n-1 for any int x, as the remainder's magnitude is
                    // below n; here a room appears 60% of the time.
                    if (Math.abs(random3.nextInt() % 100) < 60) {
                        this.cellGrid[ry][cx][0] = 1;

                        // column span
                        int left = Math.abs(random3.nextInt() % 3);
                        this.cellGrid[ry][cx][1] = left + 0;
                        int extraWidth = Math.abs(random3.nextInt() % (3 - this.cellGrid[ry][cx][1]));
                        // left is 0..2 and extraWidth is 0..(2 - left), so a room is 2 to 4
                        // columns wide and stays within cx*6 .. cx*6+4; e.g. cx = 1, left = 1,
                        // extraWidth = 1 gives columns 7 to 10.
                        this.cellGrid[ry][cx][2] = this.cellGrid[ry][cx][1] + 2 + extraWidth + cx * 6;
                        this.cellGrid[ry][cx][1] += cx * 6;

                        // row span
                        int top = Math.abs(random3.nextInt() % 1);
                        this.cellGrid[ry][cx][3] = top + 1;
                        int extraHeight = Math.abs(random3.nextInt() % (2 - this.cellGrid[ry][cx][3]));
                        // top is always 0 and extraHeight is always 0 (any int % 1 is 0), so every
                        // room spans rows ry*6+1 to ry*6+4; e.g. ry = 2 gives 13 and 16.
                        this.cellGrid[ry][cx][4] = this.cellGrid[ry][cx][3] + 3 + extraHeight + ry * 6;
                        this.cellGrid[ry][cx][3] += ry * 6;

                        // link to the nearest filled cell on the left
                        int c = 0;
                        this.cellGrid[ry][cx][5] = -1;

                        // Cells to the left were already built in this pass, so the link always
                        // goes to the nearest filled room, and both rooms store the same door row.
                        // Exits are thus always paired, which the later steps rely on when they
                        // walk to a partner.
                        while ((cx + c) > 0) {
                            c--;

                            if (this.cellGrid[ry][cx + c][0] == 0) {
                                continue;
                            }

                            // The door row lies between [3] and [4] - 2 of this room; with the
                            // fixed 3-row span it is [3] or [3] + 1, so the widening of the
                            // neighbour below never moves it out of its row block.
                            int door = Math.abs(random3.nextInt() %
                                    (this.cellGrid[ry][cx][4] - this.cellGrid[ry][cx][3] - 2 + 1));
                            this.cellGrid[ry][cx][5] = this.cellGrid[ry][cx][3] + door;
                            this.cellGrid[ry][cx + c][7] = this.cellGrid[ry][cx][5];

                            if (this.cellGrid[ry][cx + c][3] > this.cellGrid[ry][cx + c][7]) {
                                this.cellGrid[ry][cx + c][3] = this.cellGrid[ry][cx + c][7];
                            }

                            if (this.cellGrid[ry][cx + c][4] < this.cellGrid[ry][cx + c][7] + 2) {
                                this.cellGrid[ry][cx + c][4] = this.cellGrid[ry][cx + c][7] + 2;
                            }

                            break;
                        }

                        // link to the nearest filled cell above
                        r = 0;
                        this.cellGrid[ry][cx][6] = -1;

                        while ((ry + r) > 0) {
                            r--;

                            if (this.cellGrid[ry + r][cx][0] == 0) {
                                continue;
                            }

                            // The door column lies between [1] and [2] - 1. Widening the room
                            // above therefore keeps its span within cx*6 .. cx*6+4, so column
                            // cx*6+5 stays free between blocks.
                            int door = Math.abs(random3.nextInt() %
                                    (this.cellGrid[ry][cx][2] - this.cellGrid[ry][cx][1] - 1 + 1));
                            this.cellGrid[ry][cx][6] = this.cellGrid[ry][cx][1] + door;
                            this.cellGrid[ry + r][cx][8] = this.cellGrid[ry][cx][6];

                            if (this.cellGrid[ry + r][cx][1] > this.cellGrid[ry + r][cx][8]) {
                                this.cellGrid[ry + r][cx][1] = this.cellGrid[ry + r][cx][8];
                            }

                            if (this.cellGrid[ry + r][cx][2] < this.cellGrid[ry + r][cx][8] + 1) {
                                this.cellGrid[ry + r][cx][2] = this.cellGrid[ry + r][cx][8] + 1;
                            }

                            break;
                        }

                        // A fresh cell holds 0 in every field, and 0 would read as an open exit.
                        // Right and bottom exits start closed here and are opened only when a room
                        // further right or below links back.
                        this.cellGrid[ry][cx][7] = -1;
                        this.cellGrid[ry][cx][8] = -1;
                    }
                }
            }

            // drop rooms without any exit
            for (int ry = 0; ry < (rows - 1); ry++) {
                for (int cx = 0; cx < (cols - 1); cx++) {
                    if ((this.cellGrid[ry][cx][0] != 0) &&
                            (this.cellGrid[ry][cx][5] < 0) &&
                            (this.cellGrid[ry][cx][7] < 0) &&
                            (this.cellGrid[ry][cx][8] < 0) &&
                            (this.cellGrid[ry][cx][6] < 0)) {
                        this.cellGrid[ry][cx][0] = 0;
                    }
                }
            }

            // randomly close either the right or the bottom exit of rooms that have both
            for (int ry = 0; ry < (rows - 1); ry++) {
                for (int cx = 0; cx < (cols - 1); cx++) {
                    if ((this.cellGrid[ry][cx][0] != 0) &&
                            (this.cellGrid[ry][cx][7] >= 0) &&
                            (this.cellGrid[ry][cx][8] >= 0) &&
                            (Math.abs(random3.nextInt() % 100) < 40)) {
                        if (Math.abs(random3.nextInt() % 2) != 0) {
                            r = 1;

                            // The partner is the nearest filled cell to the right, as at linking
                            // time; the walk ends because an open right exit always has one. Both
                            // sides are closed so the pair stays consistent.
                            while (this.cellGrid[ry][cx + r][0] == 0) {
                                r++;
                            }

                            this.cellGrid[ry][cx][7] = -1;
                            this.cellGrid[ry][cx + r][5] = -1;
                        } else {
                            r = 1;

                            while (this.cellGrid[ry + r][cx][0] == 0) {
                                r++;
                            }

                            this.cellGrid[ry][cx][8] = -1;
                            this.cellGrid[ry + r][cx][6] = -1;
                        }
                    }
                }
            }

            // seed the reachability fill with the first filled room
            boolean searching = true;

            // The inner break only leaves the column loop; searching ends the row loop. With no
            // filled room nothing is seeded, and every room is removed below.
            for (int ry = 0; (ry < rows) && searching; ry++) {
                for (int cx = 0; cx < cols; cx++) {
                    if (this.cellGrid[ry][cx][0] != 0) {
                        this.cellGrid[ry][cx][9] = 1;
                        searching = false;
                        break;
                    }
                }
            }

            boolean changed;

            // Each pass visits rooms marked reachable but not yet visited ([10]) and marks their
            // exit partners reachable. Partners earlier in scan order are picked up on the next
            // pass; the loop stops after a pass that visits nothing.
            do {
                changed = false;

                for (int ry = 0; ry < rows; ry++) {
                    for (int cx = 0; cx < cols; cx++) {
                        if ((this.cellGrid[ry][cx][0] != 0) && (this.cellGrid[ry][cx][9] != 0) && (this.cellGrid[ry][cx][10] == 0)) {
                            changed = true;
                            this.cellGrid[ry][cx][10] = 1;

                            // left exit
                            if (this.cellGrid[ry][cx][5] >= 0) {
                                r = -1;

                                while (this.cellGrid[ry][cx + r][0] == 0) {
                                    r--;
                                }

                                this.cellGrid[ry][cx + r][9] = 1;
                            }

                            // right exit
                            if (this.cellGrid[ry][cx][7] >= 0) {
                                r = 1;

                                while (this.cellGrid[ry][cx + r][0] == 0) {
                                    r++;
                                }

                                this.cellGrid[ry][cx + r][9] = 1;
                            }

                            // top exit
                            if (this.cellGrid[ry][cx][6] >= 0) {
                                r = -1;

                                while (this.cellGrid[ry + r][cx][0] == 0) {
                                    r--;
                                }

                                this.cellGrid[ry + r][cx][9] = 1;
                            }

                            // bottom exit
                            if (this.cellGrid[ry][cx][8] >= 0) {
                                r = 1;

                                while (this.cellGrid[ry + r][cx][0] == 0) {
                                    r++;
                                }

                                this.cellGrid[ry + r][cx][9] = 1;
                            }
                        }
                    }
                }
            } while (changed);

            // remove unreachable rooms
            for (int ry = 0; ry < rows; ry++) {
                for (int cx = 0; cx < cols; cx++) {
                    if (this.cellGrid[ry][cx][9] == 0) {
                        this.cellGrid[ry][cx][0] = 0;
                    }
                }
            }

            // count active rooms
            roomCount = 0;
            // Like the drop step, this skips the last row and column. The whole generation repeats
            // until the count reaches minRooms, so a minRooms above (rows - 1) * (cols - 1) never
            // returns; minRooms <= 0 returns after one try.
            for (int y = 0; y < (rows - 1); y++) {
                for (int x = 0; x < (cols - 1); x++) {
                    if (this.cellGrid[y][x][0] != 0) {
                        roomCount++;
                    }
                }
            }
        } while (roomCount < minRooms);

        return roomCount;
    }
}
