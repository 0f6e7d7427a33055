package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
    extends GameCanvas
    implements Runnable, GameTables
{
    public int version;
    public byte mode = 0;
    public boolean loaded = false;
    public int counter;
    public Animator board;
    public Animator hudPanel;
    public boolean downHeld = false;
    public boolean cancelHeld = false;
    public boolean leftHeld = false;
    public boolean rightHeld = false;
    public boolean attackPressed = false;
    public boolean downHeld2 = false;
    public boolean actionHeld = false;
    public boolean actionPressed = false;
    public boolean actionPressed2 = false;
    public boolean keyFire = false;
    public boolean backPressed = false;
    public boolean anyKeyPressed = false;
    public boolean hashPressed = false;
    public int gameState = 0;
    public byte[] tileFlags;
    public long[] levelSeeds;
    public byte[] itemFlags;
    public byte[] blocked2;
    public Vector allies;
    public Vector effectList;
    public Vector eventList;
    public Vector pickups;
    public byte[][] mapData;
    public byte[][] blocked;
    public byte[] messageData;
    public byte[] savedState;
    public int checkpointIndex;
    public int animTick;
    public int animFrame;
    public final int[][] levelSizes;
    public final int[][] levelScript;
    public final int[][] levelTable;
    public final int[][][] animTable;
    public final int[][][] itemSpawns;
    /**
     * Per cell: [0] nonzero if occupied; [1]..[2] x range and [3]..[4] y range, both inclusive
     * tiles; [5]..[8] corridor row or column, negative for none; [11] entry placed; [12]
     * decoration placed; [13] item placed.
     */
    public int[][][] cellGrid;
    public Random random3;
    public byte[][][] layers;

    public final byte[][] buildBlockMask(int numCols, int numRows, int minX, int minY,
                                         int maxX, int maxY) {
        // mask[y][x] is 1 for rock and 0 for open. gy scales x and gx scales y, with each grid
        // cell 6 tiles wide.
        byte[][] mask = new byte[maxY - minY][maxX - minX];
        for (int r = 0; r < mask.length; r++) {
            for (int c = 0; c < mask[0].length; c++) {
                mask[r][c] = 1;
            }
        }
        for (int gx = 0; gx < numCols; gx++) {
            for (int gy = 0; gy < numRows; gy++) {
                if (cellGrid[gx][gy][0] != 0) {
                    for (int y = cellGrid[gx][gy][3]; y <= cellGrid[gx][gy][4]; y++) {
                        for (int x = cellGrid[gx][gy][1]; x <= cellGrid[gx][gy][2]; x++) {
                            mask[y - minY][x - minX] = 0;
                        }
                    }
                    if (cellGrid[gx][gy][5] >= 0) {
                        int dy;
                        // Walks back to the nearest occupied cell before this one in the same gx
                        // row. The corridor then starts at ((gy+dy)*6), the first tile of the cell
                        // after that one, which is exactly where that cell's rightward corridor
                        // ([7]) ends. At least one occupied cell must come before gy, or the index
                        // reaches -1 and throws.
                        for (dy = 0; cellGrid[gx][gy + dy - 1][0] == 0; dy--) {
                            ;
                        }
                        // Horizontal corridors are two rows tall ([5] and [5]+1). Vertical
                        // corridors below are one column wide.
                        for (int k = 0; k < 2; k++) {
                            for (int x = ( gy + dy ) * 6; x < cellGrid[gx][gy][1]; x++) {
                                mask[cellGrid[gx][gy][5] + k - minY][x - minX] = 0;
                            }
                        }
                    }
                    if (cellGrid[gx][gy][6] >= 0) {
                        int dx;
                        // Same walk along gx for the vertical corridor, which meets the earlier
                        // cell's downward corridor ([8]) at (gx+dx)*6.
                        for (dx = 0; cellGrid[gx + dx - 1][gy][0] == 0; dx--) {
                            ;
                        }
                        for (int k = 0; k < 1; k++) {
                            for (int y = ( gx + dx ) * 6; y < cellGrid[gx][gy][3]; y++) {
                                mask[y - minY][cellGrid[gx][gy][6] + k - minX] = 0;
                            }
                        }
                    }
                    if (cellGrid[gx][gy][7] >= 0) {
                        for (int k = 0; k < 2; k++) {
                            for (int x = cellGrid[gx][gy][2]; x < ( gy + 1 ) * 6; x++) {
                                mask[cellGrid[gx][gy][7] + k - minY][x - minX] = 0;
                            }
                        }
                    }
                    if (cellGrid[gx][gy][8] >= 0) {
                        for (int k = 0; k < 1; k++) {
                            for (int y = cellGrid[gx][gy][4]; y < ( gx + 1 ) * 6; y++) {
                                mask[y - minY][cellGrid[gx][gy][8] + k - minX] = 0;
                            }
                        }
                    }
                }
            }
        }

        return mask;
    }

    /**
     * Derives the other layers from layers[0] (1 rock, 0 floor). layers[1] holds neighbour flags
     * per tile, layers[2] is rock scaled 3x, and layers[3] holds marker codes on the 3x grid. The
     * outer ring of layers[1] stays 0.
     */
    public final void buildWallLayers() {

        int unused1 = 0;
        int unused2 = 0;
        int lastCol = layers[0][0].length - 1;
        int lastRow = layers[0].length - 1;

        layers[1] = new byte[lastRow + 1][lastCol + 1];
        for (int y = 1; y <= lastRow - 1; y++) {
            for (int x = 1; x <= lastCol - 1; x++) {
                // Floor with floor below gets 32. Rock gets 8, 1, 4 or 0x10 for open tile below,
                // right, left or above. Rock with no open neighbour stays 0.
                if (layers[0][y][x] == 0) {
                    if (layers[0][y + 1][x] == 0)
                        layers[1][y][x] = 32;
                } else {
                    if (layers[0][y + 1][x] == 0)
                        layers[1][y][x] |= 8;
                    if (layers[0][y][x + 1] == 0)
                        layers[1][y][x] |= 1;
                    if (layers[0][y][x - 1] == 0)
                        layers[1][y][x] |= 4;
                    if (layers[0][y - 1][x] == 0)
                        layers[1][y][x] |= 0x10;
                }
            }
        }

        layers[2] = new byte[( lastRow + 1 ) * 3][( lastCol + 1 ) * 3];
        layers[3] = new byte[( lastRow + 1 ) * 3][( lastCol + 1 ) * 3];
        for (int y = 0; y <= lastRow; y++) {
            for (int x = 0; x <= lastCol; x++) {
                for (int dy = 0; dy < 3; dy++) {
                    for (int dx = 0; dx < 3; dx++) {
                        layers[2][y * 3 + dy][x * 3 + dx] = layers[0][y][x];
                    }
                }

                switch (layers[1][y][x]) {
                case 32:
                    layers[3][y * 3 + 1][x * 3 + 1] = 10;
                    break;
                default:
                    if ((layers[1][y][x] & 8) != 0) {
                        // 20% chance of code 5 or 6, chosen by the sign of nextInt. Otherwise
                        // max(0, {0,1,2}-1)+3 gives 3 in two cases out of three and 4 in one.
                        if (Math.abs(random3.nextInt() % 100) < 20) {
                            if (random3.nextInt() > 0) {
                                layers[3][y * 3 + 1][x * 3 + 1] = 5;
                            } else {
                                layers[3][y * 3 + 1][x * 3 + 1] = 6;
                            }
                        } else {
                            layers[3][y * 3 + 1][x * 3 + 1] = (byte) ( Math.max(0, Math.abs(random3.nextInt() % 3) - 1) + 3 );
                        }

                        // These writes land in the tile row above. y is at least 1 here, because
                        // row 0 of layers[1] is never flagged.
                        layers[3][( y - 1 ) * 3 + 2][x * 3 + 1] = 7;
                    }
                    if ((layers[1][y][x] & 1) != 0) {
                        layers[3][( y - 1 ) * 3 + 1][x * 3 + 2] = 1;
                    }
                    if ((layers[1][y][x] & 4) != 0) {
                        layers[3][( y - 1 ) * 3 + 1][x * 3] = 2;
                    }
                    if ((layers[1][y][x] & 0x10) != 0) {
                        layers[3][( y - 1 ) * 3][x * 3 + 1] = 8;
                    }
                    break;
                }
            }
        }

        int endY = lastRow * 3;
        int endX = lastCol * 3;
        // Copies each rock sub-tile three sub-rows up, so every rock face rises one tile on
        // layers[2]. Rows are visited in ascending order, so each row is read before rows below it
        // write into it, and the growth stops at exactly three sub-rows.
        for (int py = 3; py <= endY; py++) {
            for (int px = 0; px <= endX; px++) {
                if (layers[2][py][px] != 0) {
                    layers[2][py - 1][px] = layers[2][py][px];
                    layers[2][py - 2][px] = layers[2][py][px];
                    layers[2][py - 3][px] = layers[2][py][px];
                }
            }
        }
    }

    public final void loadLevel(int levelNo, int variant) {
        layers = new byte[5][][];
        // levelNo is negative: -1 maps to index 0.
        int idx = -levelNo - 1;
        int w = levelSizes[idx][0];
        int h = levelSizes[idx][1];

        // A seed of 0 means the level has not been generated yet. Keeping the first seed makes
        // every later visit rebuild the same layout, but only while all random3 calls below keep
        // their number and order.
        if (levelSeeds[idx] == 0L) {
            levelSeeds[idx] = System.currentTimeMillis();
        }
        random3 = new Random(levelSeeds[idx]);

        // level index 11 uses a fixed hand-built map instead of a generated one
        if (idx != 11) {
            generateLayout(w, h, levelSizes[idx][2], levelSizes[idx][3]);

            // These start values are the largest coordinates rooms can reach, so the scan only
            // lowers them.
            int minX = h * 6;
            int maxX = 0;
            int minY = w * 6;
            int maxY = 0;
            for (int gx = 0; gx < w; gx++) {
                for (int gy = 0; gy < h; gy++) {
                    if (cellGrid[gx][gy][0] != 0) {
                        minX = Math.min(minX, cellGrid[gx][gy][1]);
                        maxX = Math.max(maxX, cellGrid[gx][gy][2]);
                        minY = Math.min(minY, cellGrid[gx][gy][3]);
                        maxY = Math.max(maxY, cellGrid[gx][gy][4]);
                    }
                }
            }

            // After padding, the mask covers minX-2..maxX+2, leaving two rock tiles on every side.
            // buildWallLayers reads neighbours and writes one row up, so this margin keeps those
            // accesses in range.
            minX -= 2;
            minY -= 2;
            maxX += 3;
            maxY += 3;

            layers[0] = buildBlockMask(w, h, minX, minY, maxX, maxY);
            buildWallLayers();

            int[] colCounts = new int[w];
            int[] rowCounts = new int[h];
            for (int gx = 0; gx < w; gx++) {
                for (int gy = 0; gy < h; gy++) {
                    if (cellGrid[gx][gy][0] != 0) {
                        colCounts[gx]++;
                        rowCounts[gy]++;
                    }
                }
            }

            int pick = 0;
            int pickY = 0;
            int pickX = 0;
            int unused3 = 0;
            int unused4 = 0;
            int entryId = 300;
            int pos = 0;
            int entryCount = 0;

            // levelScript[idx] is a flat list of entries, ending at code 0. Each entry is a code,
            // a side flag, then the code's arguments: one value for -1, two for 1, none for other
            // codes. A nonzero side flag puts the entry on a room's bottom edge ([4]), zero puts
            // it on the top edge ([3]).
            int code = levelScript[idx][0];
            pos++;
            while (code != 0) {
                boolean searching = true;
                int prevX;
                int prevY;

                if (levelScript[idx][pos++] != 0) {

                    for (int cx = w - 1; cx >= 0 && searching; cx--) {

                        int cnt;
                        if ((cnt = colCounts[cx]) > 0) {

                            // pick is in 1..cnt and counts down over cells with no entry yet
                            // ([11]==0), so it selects the pick-th free cell of this column.
                            // Bottom entries scan from the highest gx, top entries (at 301) from
                            // gx 0.
                            pick = Math.abs(random3.nextInt() % cnt) + 1;

                            for (int cy = 0; cy < h && searching; cy++) {

                                if (cellGrid[cx][cy][0] != 0 && cellGrid[cx][cy][11] == 0)
                                    pick--;

                                if (pick == 0) {
                                    cellGrid[cx][cy][11] = 1;
                                    colCounts[cx]--;
                                    pickY = cy;
                                    pickX = cx;
                                    searching = false;
                                }
                            }
                        }
                    }

                    // Takes the room's centre tile times 3 sub-tiles. Example: x1=10, x2=15,
                    // minX=8 gives 3*(10+2-8)=12, and the marker goes at sub-column 13.
                    int saveX = 3 * ( cellGrid[pickX][pickY][1] + ( cellGrid[pickX][pickY][2] - cellGrid[pickX][pickY][1] ) / 2 - minX );
                    int saveY = 3 * ( cellGrid[pickX][pickY][4] - minY );
                    prevX = saveX;
                    prevY = saveY - 1;
                    saveX++;
                    saveY -= 2;
                    layers[3][saveY][saveX] = 15;
                    // The entry whose position in the script equals variant becomes the arrival
                    // point. animTick and animFrame get its sub-tile, and mode is set to 2 here or
                    // 3 for top entries.
                    if (entryCount == variant) {
                        animTick = prevX + 1;
                        animFrame = prevY - 1;
                        mode = 2;
                    }
                } else {

                    for (int cx = 0; cx < w && searching; cx++) {

                        int cnt;
                        if ((cnt = colCounts[cx]) > 0) {

                            pick = Math.abs(random3.nextInt() % cnt) + 1;

                            for (int cy = 0; cy < h && searching; cy++) {

                                if (cellGrid[cx][cy][0] != 0 && cellGrid[cx][cy][11] == 0)
                                    pick--;

                                if (pick == 0) {
                                    cellGrid[cx][cy][11] = 1;
                                    colCounts[cx]--;
                                    pickY = cy;
                                    pickX = cx;
                                    searching = false;
                                }
                            }
                        }
                    }

                    int saveX = 3 * ( cellGrid[pickX][pickY][1] + ( cellGrid[pickX][pickY][2] - cellGrid[pickX][pickY][1] ) / 2 - minX );
                    int saveY = 3 * ( cellGrid[pickX][pickY][3] - minY );
                    prevX = saveX;
                    prevY = saveY;
                    saveX++;
                    saveY -= 2;
                    layers[3][saveY][saveX] = 9;
                    if (entryCount == variant) {
                        animTick = prevX + 1;
                        animFrame = prevY + 2 + 1;
                        mode = 3;
                    }
                }

                switch (code) {
                case -1: {
                    int exitEntry[] = {
                        entryId, 10
                    };
                    pos++;
                    eventList.addElement(exitEntry);
                    break;
                }
                case 1: {
                    int levEntry[] = {
                        entryId, 11, levelScript[idx][pos], levelScript[idx][pos + 1]
                    };
                    pos += 2;
                    eventList.addElement(levEntry);
                    break;
                }
                default:
                    break;
                }

                // Trigger rectangle in pixels, at 16 per sub-tile: 3 sub-tiles wide and 1 tall.
                // entryId counts up from 300 and links it to the event added above for the same
                // entry.
                int entry[] = {
                    entryId, prevX * 16, prevY * 16, ( prevX + 3 ) * 16, ( prevY + 1 ) * 16
                };

                effectList.addElement(entry);
                entryId++;
                code = levelScript[idx][pos];
                pos++;
                entryCount++;
            }

            for (int gx = w - 1; gx >= 0; gx--) {
                int saved = colCounts[gx];
                for (int gy = 0; gy < h; gy++) {
                    if (cellGrid[gx][gy][0] != 0 && cellGrid[gx][gy][11] == 0) {
                        if (cellGrid[gx][gy][12] == 0) {
                            if (20 > Math.abs(random3.nextInt() % 100)) {
                                cellGrid[gx][gy][12] = 1;
                                colCounts[gx]--;
                                // The room must span at least two tiles past x1 (x2 - x1 >= 2, and
                                // likewise y4 - y3 >= 2 on the next line), or the modulo by zero
                                // throws ArithmeticException. Example: x1=10, minX=8, roll 1 gives
                                // 3*2 + 3 + 2 = 11.
                                int px = 3 * ( cellGrid[gx][gy][1] - minX ) + 3 * Math.abs(random3.nextInt() % ( cellGrid[gx][gy][2] - cellGrid[gx][gy][1] - 1 )) + 2;
                                int py = 3 * ( cellGrid[gx][gy][3] - minY ) + 3 * Math.abs(random3.nextInt() % ( cellGrid[gx][gy][4] - cellGrid[gx][gy][3] - 1 )) + 2;
                                layers[3][py][px] = 18;
                            } else {
                                if (20 > Math.abs(random3.nextInt() % 100)) {
                                    cellGrid[gx][gy][12] = 1;
                                    colCounts[gx]--;
                                    int px = 3 * ( cellGrid[gx][gy][1] - minX ) + 3 * ( cellGrid[gx][gy][2] - cellGrid[gx][gy][1] + 1 ) / 2 + 2;
                                    int py = 3 * ( cellGrid[gx][gy][3] - minY ) + 3 * ( cellGrid[gx][gy][4] - cellGrid[gx][gy][3] ) / 2 + 3;
                                    layers[3][py][px] = 16;
                                }
                            }
                        }
                    }
                }
                // Restoring the count keeps decoration marks ([12]) out of colCounts. The counts
                // are rebuilt from scratch below in any case.
                colCounts[gx] = saved;
            }

            for (int gx = 0; gx < w; gx++) {
                colCounts[gx] = 0;
            }

            for (int gy = 0; gy < h; gy++) {
                rowCounts[gy] = 0;
            }

            for (int gx = 0; gx < w; gx++) {
                for (int gy = 0; gy < h; gy++) {
                    if (cellGrid[gx][gy][0] != 0 && cellGrid[gx][gy][11] == 0) {
                        colCounts[gx]++;
                        rowCounts[gy]++;
                    }
                }
            }

            for (int s = 0; s < itemSpawns[idx + 12].length; s++) {

                boolean searching = false;

                // Stops once no column has a cell free of both entries and items. Any remaining
                // spawn entries are dropped.
                for (int n = 0; n < colCounts.length && !searching; n++) {
                    if (colCounts[n] > 0) {
                        searching = true;
                    }
                }

                if (!searching) {
                    break;
                }

                // Retries random columns until one has a free cell. The check above guarantees
                // such a column exists.
                while (true)
                    if (colCounts[pickX = Math.abs(random3.nextInt() % colCounts.length)] > 0) {
                        pick = Math.abs(random3.nextInt() % colCounts[pickX]) + 1;

                        for (int cy = 0; cy < h; cy++) {
                            if (cellGrid[pickX][cy][0] != 0 && cellGrid[pickX][cy][11] == 0 && cellGrid[pickX][cy][13] == 0) {
                                pick--;
                            }
                            if (pick == 0) {
                                cellGrid[pickX][cy][13] = 1;
                                colCounts[pickX]--;
                                pickY = cy;

                                int sx = 3 * ( cellGrid[pickX][pickY][1] + ( cellGrid[pickX][pickY][2] - cellGrid[pickX][pickY][1] ) / 2 - minX );
                                int sy = 3 * ( cellGrid[pickX][pickY][3] + ( cellGrid[pickX][pickY][4] - cellGrid[pickX][pickY][3] ) / 2 - minY );

                                // spawn is the table's own array, so the writes below change
                                // itemSpawns itself. A spawn is skipped when its itemFlags entry
                                // is nonzero, but its cell still stays marked in [13].
                                int spawn[] = itemSpawns[idx + 12][s];
                                if (itemFlags[spawn[0]] == 0) {
                                    spawn[1] = sx * 16;
                                    spawn[2] = sy * 16;
                                    pickups.addElement(spawn);
                                }

                                cy = h;
                            }
                        }
                        break;
                    }
            }

            blocked = layers[2];
            mapData = layers[3];

            fillMarkedCells(1);

            if (savedState == null) {

                for (int gx = 0; gx < w; gx++) {

                    // remaining starts from colCounts after item placement lowered it. So the last
                    // cells of each column get no actors, one cell for each item placed in that
                    // column.
                    int remaining = colCounts[gx];
                    for (int gy = 0; gy < h && remaining > 0; gy++) {

                        if (cellGrid[gx][gy][0] != 0 && cellGrid[gx][gy][11] == 0) {

                            remaining--;
                            // y stops before [4], so a room's bottom tile row never gets actors.
                            // px/py is the centre sub-tile of each tile.
                            for (int y = cellGrid[gx][gy][3]; y < cellGrid[gx][gy][4]; y++) {
                                for (int x = cellGrid[gx][gy][1]; x <= cellGrid[gx][gy][2]; x++) {
                                    int px = 3 * ( x - minX ) + 1;
                                    int py = 3 * ( y - minY ) + 1;

                                    int k = 0;
                                    // levelTable[idx] holds (chance %, actor type) pairs, tried in
                                    // order. The first roll that passes spawns one actor here.
                                    // Example: {30,4,50,7} gives 30% type 4, 35% type 7 and 35%
                                    // nothing.
                                    while (k + 0 < levelTable[idx].length) {
                                        if (Math.abs(random3.nextInt() % 100) >= levelTable[idx][k]) {
                                            k += 2;
                                            continue;
                                        }
                                        Actor actor = new Actor(0, 0, levelTable[idx][k + 1], 8, (byte) 0, true, 10000, 10000, 10000);
                                        placeSpriteAt(actor, px, py);
                                        actor.initialize();
                                        allies.addElement(actor);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            fillMarkedCells(0);
        } else {

            // Fixed map of 18 by 11 tiles, which becomes 54 by 33 on the 3x layers. Every
            // hard-coded sub-tile position below depends on these sizes.
            byte[][] mask = new byte[18][11];
            for (int r = 0; r < mask.length; r++) {
                for (int c = 0; c < mask[0].length; c++) {
                    mask[r][c] = 1;
                }
            }
            for (int r = 2; r < 5; r++) {
                for (int c = 4; c < 7; c++) {
                    mask[r][c] = 0;
                }
            }
            for (int r = 5; r < 12; r++) {
                for (int c = 2; c < 9; c++) {
                    mask[r][c] = 0;
                }
            }
            for (int r = 12; r < 16; r++) {
                for (int c = 4; c < 7; c++) {
                    mask[r][c] = 0;
                }
            }

            layers[0] = mask;
            buildWallLayers();

            if (savedState == null) {
                int actorDefs[][] = {
                    {
                        0, 0x108, 0xb0, 7, 8, 1, 10000, 10000, 10000
                    }
                };

                for (int i = 0; i < actorDefs.length; i++) {
                    // Added only when blocked2 at the def's first value is not 2. The remaining
                    // values are passed to the Actor constructor in order, the sixth as a boolean.
                    if (blocked2[actorDefs[i][0]] != 2) {
                        allies.addElement(new Actor(actorDefs[i][1], actorDefs[i][2], actorDefs[i][3], actorDefs[i][4], (byte) actorDefs[i][0], actorDefs[i][5] != 0, actorDefs[i][6], actorDefs[i][7], actorDefs[i][8]));
                    }
                }
            }

            int exitX = 16;
            int exitY = 43;

            animTick = exitX;
            animFrame = exitY;
            mode = 2;

            int[][] exitDefs = {
                {
                    153, (animTick - 1) * 16, (animFrame + 1) * 16, (animTick + 2) * 16, (animFrame + 2) * 16
                }
            };

            for (int i = 0; i < exitDefs.length; i++) {
                // Added only while tileFlags[153] is nonzero.
                if (tileFlags[exitDefs[i][0]] != 0) {
                    effectList.addElement(exitDefs[i]);
                }
            }

            layers[3][exitY][exitX] = 0xf;

            layers[3][30][18] = 16;

            layers[3][44][13] = 0x13;
            layers[3][41][13] = 0x13;
            layers[3][38][13] = 0x13;
            layers[3][35][13] = 0x13;

            layers[3][44][20] = 0x13;
            layers[3][41][20] = 0x13;
            layers[3][38][20] = 0x13;
            layers[3][35][20] = 0x13;

            layers[3][10][20] = 18;
            layers[3][14][16] = 18;
            layers[3][22][20] = 18;
            layers[3][28][17] = 18;
            layers[3][32][16] = 18;
            layers[3][26][10] = 17;
            layers[3][26][25] = 17;
            layers[3][20][10] = 17;
            layers[3][20][25] = 17;
            layers[3][11][14] = 17;
            layers[3][11][21] = 17;

            // Marks the top 12 sub-rows of sub-columns 4..24 as rock in layers[2] only. layers[3]
            // is left unchanged.
            for (int y = 0; y < 12; y++) {
                for (int x = 4; x < 25; x++) {
                    layers[2][y][x] = 1;
                }
            }

            layers[3][23][16] = 22;
            layers[3][30][11] = 21;
            layers[3][31][23] = 22;
            layers[3][28][18] = 21;

        }

        // The generated branch set these already. The fixed map gets them here.
        blocked = layers[2];
        mapData = layers[3];
        stampShapes(blocked, mapData);

        for (int i = 0; i < animTable[idx].length; i++) {
            eventList.addElement(animTable[idx][i]);
        }
        // blocked and mapData still hold layers 2 and 3 after the working array is dropped.
        layers = null;

    }

    /**
     * While loaded is true, a press only clears it and reapplies messageData[2] when present. No
     * input flag is set, so that key is swallowed.
     */
    public final void keyPressed(int keyCode) {

        if (!loaded) {
            anyKeyPressed = true;
            // -6 and -7 are taken as soft keys and 35 as '#'. -11 sets only anyKeyPressed.
            if (keyCode == -6) {
                keyFire = true;
                return;
            } else if (keyCode == -7) {
                backPressed = true;
                return;
            } else if (keyCode == 35) {
                hashPressed = true;
                return;
            } else if (keyCode != -11) {

                // Holds the raw code of the last key that reached game-action mapping.
                gameState = keyCode;

                // MIDP game actions: UP=1, LEFT=2, RIGHT=5, DOWN=6, FIRE=8. Each sets one flag
                // that keyReleased clears and one that it never clears.
                switch (getGameAction(keyCode)) {
                case 1:
                    cancelHeld = true;
                    downHeld2 = true;
                    break;
                case 2:
                    downHeld = true;
                    attackPressed = true;
                    break;
                case 6:
                    leftHeld = true;
                    actionHeld = true;
                    break;
                case 5:
                    rightHeld = true;
                    actionPressed = true;
                    break;
                case 8:
                    actionPressed2 = true;
                    break;
                }

                return;
            }
        } else {
            loaded = false;
            if (messageData != null) {
                setVolume(messageData[2]);
                setVolume(messageData[2]);
                return;
            }
        }
    }

    /**
     * Soft-key flags are left as set. Only cancelHeld, downHeld, leftHeld and rightHeld are
     * cleared here.
     */
    public final void keyReleased(int keyCode) {

        if (keyCode == -6) {
            return;
        } else if (keyCode == -7) {
            return;
        } else {

            switch (getGameAction(keyCode)) {
            case 1:
                cancelHeld = false;
                break;
            case 2:
                downHeld = false;
                break;
            case 6:
                leftHeld = false;
                break;
            case 5:
                rightHeld = false;
                break;
            }

            return;
        }
    }

}
