package unnamed;

import Container.GameMIDlet;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// Event scripting, binary save and load of game state, and small grid and number-packing helpers.
public final class GameScreen extends GameCanvas implements Runnable, GameTables {

    public int mode;
    public byte subState = 0;
    public String infoCode = "501277";
    public GameMIDlet midlet = null;
    public Thread thread = null;
    public boolean running = false;
    public Random random = new Random(System.currentTimeMillis());
    public final TextRenderer textRenderer = new TextRenderer();
    public int[][] tables = new int[15][];
    public int offsetX;
    public int offsetY;
    public int extentX;
    public int extentY;
    public int state = 1;
    public Animator loadPanel;
    public Animator menuSystem;
    public Animator menuPanel;
    public Animator widgetPanel;
    public Animator clock;
    public Animator hud;
    public Animator hudPanel;
    public Animator unitPanel;
    public Animator infoPanel;
    public Animator panelB;
    public Animator battlePanel;
    public Animator cursorPanel;
    public Animator dialogPanel2;
    public byte currentLayer;
    public Animator hudPanel2;
    public Animator equipPanel;
    public Animator dialog;
    public TextBank texts = null;
    public long gameTime = 0L;
    public Graphics graphics = offscreen.getGraphics();
    public byte[] tileFlags;
    public byte[] flags2;
    public long[] timers;
    public byte[] counters;
    public byte[] blocked2;
    public byte[] inventory;
    public byte[] extraFlags;
    public int currentEventId;
    /**
     * 当前事件中，各命令的数组下标
     */
    public int[] currentEventCommandIndex;
    /**
     * 当前使用到的事件链
     */
    public int[] currentEventChain;
    /**
     * 当前事件中，正在执行的命令的序号
     */
    public int currentCommand;
    public int shakeX;
    public int shakeY;
    public long shakeStartTime;
    public Actor eventSprite;
    public boolean endRequested;
    public int itemCount;
    public Vector actors;
    public Vector allies;
    public Vector effectList;
    public Vector storyChains;
    public Vector effects2;
    public Vector pickups;
    public Actor player;
    public int mapWidth;
    public int mapHeight;
    public int cameraX2;
    public int cameraY2;
    public byte[][] mapFlags;
    public boolean playing;
    public Vector activeEnemies;
    public int stepCount;
    public int moveCount;
    public int selection;
    public int scrollOffset;
    public Vector heroes;
    public Vector equipList;
    public Vector highTypeList;
    public Vector midTypeList;
    public int lives;
    public boolean hasSave;
    public int[] scoreTable;
    public byte[] optionBytes;
    public int bonus;
    public int level;
    public int streamIndex;
    public Vector dynamicList;
    public boolean scriptMoving;
    public long playTime;
    public long lastSaveTime;

    /**
     * 根据序号开始新事件
     *
     * @param eventId 事件序号
     */
    public final void startEvent(int eventId) {
        // A non-matching entry resets the field to null, so after a full scan with no match
        // nothing below runs and state is unchanged.
        for (int i = 0; i < storyChains.size(); i++) {
            currentEventChain = (int[]) storyChains.elementAt(i);
            if (currentEventChain[0] == eventId) {
                break;
            }
            currentEventChain = null;
        }
        if (currentEventChain != null) {
            for (int i = 0; i < actors.size(); i++) {
                ((Actor) actors.elementAt(i)).eventMarked = false;
            }
            this.currentEventId = eventId;
            currentCommand = 0;

            // Commands start at index 1, because element 0 is the event id. The first pass counts
            // commands and the second records where each starts. With lengths 3 for opcode 0 and 1
            // for opcode 22, chain {id, 0, a, b, 22} yields indices {1, 4}.
            int j = 1;
            int tmp = 0;
            while (j < currentEventChain.length) {
                j += COMMAND_LENGTHS[currentEventChain[j]];
                tmp++;
            }
            currentEventCommandIndex = new int[tmp];
            j = 1;
            for (int i = 0; i < currentEventCommandIndex.length; i++) {
                currentEventCommandIndex[i] = j;
                j += COMMAND_LENGTHS[currentEventChain[j]];
            }
            state = 9;
        }
    }

    /**
     * Runs one command of the current event per call, then advances currentCommand at the end.
     * Cases that return early repeat on the next call: 2 while the path is non-null, 4 while
     * shaking, 10 and 11 always. Cases 5 and 7 step past themselves when no actor matches.
     */
    public final void runCurrentEvent() {
        int commandindex = currentEventCommandIndex[currentCommand];
        switch (currentEventChain[commandindex]) {
            case 0:
                flags2[currentEventChain[commandindex + 1]] = (byte) currentEventChain[commandindex + 2];
                break;
            case 1:
                // Tile flags already at 2 or 3 are left alone, and setPendingState runs only when
                // a value is written.
                if (this.tileFlags[currentEventChain[commandindex + 1]] != 3 && this.tileFlags[currentEventChain[commandindex + 1]] != 2) {
                    this.tileFlags[currentEventChain[commandindex + 1]] = (byte) currentEventChain[commandindex + 2];
                    setPendingState((byte) 8);
                }
                break;

            case 2: {
                // A non-null eventSprite means the move is already planned; later calls only wait
                // for the path to become null.
                if (eventSprite == null) {
                    eventSprite = findActorById(currentEventChain[commandindex + 1]);
                    int l5 = 0;
                    int i6 = 0;
                    int j6 = 0;
                    int k6 = 0;
                    // The target is given in tiles from args 4 and 5, offset by the pixel position
                    // of actor arg 2 when that actor exists. Arg 3 = 1 keeps the sprite's own y,
                    // and 2 keeps its x.
                    int l6 = currentEventChain[commandindex + 4] * 16;
                    int i7 = currentEventChain[commandindex + 5] * 16;
                    Actor Character2;
                    if ((Character2 = findActorById(currentEventChain[commandindex + 2])) != null) {
                        l6 += Character2.x;
                        i7 += Character2.y;
                    }
                    if (currentEventChain[commandindex + 3] == 1) {
                        i7 = eventSprite.y;
                    }
                    if (currentEventChain[commandindex + 3] == 2) {
                        l6 = eventSprite.x;
                    }
                    // The search grid is the box around the start and target tiles, widened by 5
                    // tiles per side and clamped to the map. Start tile (10,3) and target (14,8)
                    // give origin (5,0) and size 14 x 13.
                    l5 = Math.max(Math.min(eventSprite.x / 16, l6 / 16) - 5, 0);
                    i6 = Math.max(Math.min(eventSprite.y / 16, i7 / 16) - 5, 0);
                    j6 = Math.min(Math.max(eventSprite.x / 16, l6 / 16) + 5, mapWidth);
                    k6 = Math.min(Math.max(eventSprite.y / 16, i7 / 16) + 5, mapHeight);
                    int i8 = j6 - l5;
                    int j7 = k6 - i6;
                    eventSprite.halt();
                    initGrid(l5, i6, i8, j7);
                    eventSprite.tileX = eventSprite.x / 16;
                    eventSprite.tileY = eventSprite.y / 16;
                    planPath(eventSprite);
                    // Bit 2 of arg 7 marks the move as scripted and bit 1 skips the part of the
                    // path that is off screen. Arg 6 sets the speed after movement has started.
                    eventSprite.scriptedMove = (currentEventChain[commandindex + 7] & 2) != 0;
                    eventSprite.path = tracePath(l6 / 16, i7 / 16);
                    if ((currentEventChain[commandindex + 7] & 1) != 0) {
                        // Skip the part of the path that lies outside the visible area
                        int k8 = eventSprite.tileX;
                        int k7 = eventSprite.tileY;
                        // The view is 158 x 190 pixels from the camera, widened by the sprite's
                        // tile size plus 2 tiles, so steps just off screen still count as visible.
                        int i1 = cameraX2 / 16 - eventSprite.tileWidth - 2;
                        int j2 = (cameraX2 + 158) / 16 + eventSprite.tileWidth + 2;
                        int l2 = cameraY2 / 16 - eventSprite.tileHeight - 2;
                        int i3 = (cameraY2 + 190) / 16 + eventSprite.tileHeight + 2;
                        // The path holds (dx, dy) pairs. If the first visible tile comes after
                        // step 0, the sprite is snapped there and the earlier steps are dropped.
                        // If no step becomes visible, the path is kept whole.
                        for (int i = 0; i < eventSprite.path.length; i += 2) {

                            k8 += eventSprite.path[i];
                            k7 += eventSprite.path[i + 1];
                            if (k8 >= i1 && k8 <= j2 && k7 >= l2 && k7 <= i3) {
                                if (i > 0) {
                                    eventSprite.tileX = k8;
                                    eventSprite.tileY = k7;
                                    eventSprite.snapToTile();
                                    byte abyte1[] = new byte[eventSprite.path.length - i];
                                    System.arraycopy(eventSprite.path, i, abyte1, 0, abyte1.length);
                                    eventSprite.path = abyte1;
                                }
                                break;
                            }
                        }

                    }
                    eventSprite.setPath(eventSprite.path);
                    eventSprite.startMoving();
                    eventSprite.moveSpeed = currentEventChain[commandindex + 6];
                }
                scriptMoving = true;
                if (eventSprite.path != null) {
                    return;
                }
                scriptMoving = false;
                eventSprite.halt();
                eventSprite.scriptedMove = false;
                eventSprite = null;
            }
            break;

            case 3:
                clock.frame = currentEventChain[commandindex + 1];
                clock.play();

                break;

            case 4:
                // A shakeStartTime of 0 means no shake is running. Arg 1 is the duration in tenths
                // of a second, so 5 shakes for 500 ms, and then the scene changes and the offsets
                // reset.
                if (shakeStartTime != 0L) {
                    if (System.currentTimeMillis() - shakeStartTime > 100 * currentEventChain[commandindex + 1]) {
                        changeScene(new SceneChange(180));
                        shakeStartTime = 0L;
                        shakeX = 0;
                        shakeY = 0;
                        break;
                    }
                } else {
                    shakeStartTime = System.currentTimeMillis();
                }

                shakeX = randomInt(16) - 8;
                shakeY = randomInt(16) - 8;
                return;

            // Moves the actor with id arg 1 from allies into the party. Id 3 is inserted at slot
            // 2, which needs at least two heroes already present. Equipment joins equipList, and
            // the actor's blocked2 entry becomes 2.
            case 5:
                Enumeration enumeration = actors.elements();
                Actor Character;
                do {
                    if (!enumeration.hasMoreElements()) {
                        currentCommand++;
                        return;
                    }
                } while ((Character = (Actor) enumeration.nextElement()).id != currentEventChain[commandindex + 1]);
                Character.halt();
                Character.side = 0;
                allies.removeElement(Character);
                if (Character.id == 3) {
                    heroes.insertElementAt(Character, 2);
                } else {
                    heroes.addElement(Character);
                }
                if (Character.mainEquip != null) {
                    equipList.addElement(Character.mainEquip);
                }
                if (Character.subEquip != null) {
                    equipList.addElement(Character.subEquip);
                }
                blocked2[Character.statusIndex] = 2;

                break;

            case 6: {
                byte abyte0[];
                switch (currentEventChain[commandindex + 1]) {
                    default:
                        abyte0 = flags2;
                        break;

                    case 1:
                        abyte0 = tileFlags;
                        break;
                }
                // Commands 6, 17 and 9 form if/else/end. When the test fails, the loop stops on
                // the next 17 or 9 and the increment at the end steps past it. There is no nesting
                // count, so the first 17 or 9 closes the block. A 17 or 9 must follow, or the scan
                // runs off the end of currentEventCommandIndex.
                if (abyte0[currentEventChain[commandindex + 2]] != (byte) currentEventChain[commandindex + 3]) {
                    int j;
                    do {
                        currentCommand++;
                    } while ((j = currentEventChain[currentEventCommandIndex[currentCommand]]) != 17 && j != 9);
                }
            }
            break;

            // Reverse of case 5: the hero goes to allies, loses its equipment from equipList, and
            // its blocked2 entry returns to 0.
            case 7:
                Enumeration enumeration1 = heroes.elements();
                Actor Character1;
                do {
                    if (!enumeration1.hasMoreElements()) {
                        currentCommand++;
                        return;
                    }
                } while ((Character1 = (Actor) enumeration1.nextElement()).id != currentEventChain[commandindex + 1]);
                Character1.side = 1;
                heroes.removeElement(Character1);

                allies.addElement(Character1);
                equipList.removeElement(Character1.mainEquip);
                equipList.removeElement(Character1.subEquip);
                blocked2[Character1.statusIndex] = 0;
                break;

            case 8:
                // flags2 is also indexed by event id, so this clears the flag of the running
                // event.
                this.flags2[this.currentEventId] = 0;
                break;

            case 10:
                resetRender();
                menuSystem.lastFrame = menuSystem.firstFrame = level + 1;
                menuSystem.play();
                return;

            case 11:
                state = 5;
                resetRender();
                level = currentEventChain[commandindex + 1];
                streamIndex = currentEventChain[commandindex + 2];
                restartGame();
                return;

            case 12: {
                byte byte1 = (byte) currentEventChain[commandindex + 2];
                byte byte3 = (byte) currentEventChain[commandindex + 1];
                // A value of 2 is never overwritten here; only case 7 clears it. Setting 2 also
                // drops every ally with that statusIndex.
                if (blocked2[byte3] != 2) {
                    blocked2[byte3] = byte1;
                    if (byte1 == 2) {
                        Character = null;
                        // Walks backwards so removing an element does not skip the next one.
                        for (int j4 = allies.size() - 1; j4 >= 0; j4--) {
                            if ((Character = (Actor) allies.elementAt(j4)).statusIndex == byte3) {
                                allies.removeElementAt(j4);
                                Character.halt();
                            }
                        }
                    }
                }
            }
            break;

            case 13:
                counters[currentEventChain[commandindex + 1]] = (byte) currentEventChain[commandindex + 2];
                break;

            case 14:
                inventory[currentEventChain[commandindex + 1]] = (byte) currentEventChain[commandindex + 2];
                break;

            case 15: {
                activateSlot(currentEventChain[commandindex + 1]);

                break;
            }
            case 16: {
                Actor Character3;
                if ((Character3 = findActorById(currentEventChain[commandindex + 1])) != null) {
                    Character3.behavior = (byte) currentEventChain[commandindex + 2];
                }
                break;
            }
            // Only reached when the preceding 6 test passed. It skips the else part up to the next
            // 9, and the increment at the end steps past that 9.
            case 17: {

                while ((currentEventChain[currentEventCommandIndex[++currentCommand]]) != 9) ;

                break;
            }
            case 18: {
                int i5 = currentEventChain[commandindex + 1];
                int j5 = currentEventChain[commandindex + 2];

                Enumeration enumeration2 = heroes.elements();
                while (enumeration2.hasMoreElements()) {
                    (Character1 = (Actor) enumeration2.nextElement()).halt();
                    placeSpriteAt(Character1, i5, j5);

                    // The camera is reset before each updatePosition.
                    cameraX2 = 0;
                    cameraY2 = 0;
                    Character1.updatePosition();
                }

                break;
            }
            case 19: {
                int k5 = currentEventChain[commandindex + 1];
                int l5 = currentEventChain[commandindex + 2];
                int i4 = currentEventChain[commandindex + 3];

                Enumeration enumeration3 = actors.elements();
                while (enumeration3.hasMoreElements()) {
                    // Arg 2 = 1 activates and anything else halts. Engaged actors are affected
                    // only when arg 3 is 1.
                    if ((Character1 = (Actor) enumeration3.nextElement()).id == k5
                            && (i4 == 1 || !Character1.engaged)) {
                        switch (l5) {

                            case 1:
                                Character1.activate();
                                break;

                            default:
                                Character1.halt();
                                break;
                        }

                    }
                }
                break;
            }

            case 20: {
                int j5 = currentEventChain[commandindex + 1];
                int j4 = currentEventChain[commandindex + 2];

                Enumeration enumeration4 = actors.elements();
                while (enumeration4.hasMoreElements()) {
                    if ((Character1 = (Actor) enumeration4.nextElement()).id == j5
                            && (j4 == 1 || !Character1.engaged)) {
                        Character1.engaged = false;

                        Character1.acting = false;
                    }
                }
                break;
            }
            case 21:
                int k5 = currentEventChain[commandindex + 1];
                Enumeration enumeration5 = actors.elements();
                while (enumeration5.hasMoreElements()) {
                    // When several actors share the id, all are selected and itemCount comes from
                    // the last.
                    if ((Character1 = (Actor) enumeration5.nextElement()).id == k5) {
                        Character1.selected = true;
                        Character1.highlighted = true;
                        itemCount = Character1.itemCount;
                    }
                }

                break;

            case 22:

                endRequested = true;

                break;

            default:
                break;
        }
        currentCommand++;
    }

    /**
     * Returns the first actor with the id, or null.
     */
    public final Actor findActorById(int i) {
        Actor Character1 = null;
        for (int i1 = 0; i1 < actors.size(); i1++) {
            if (((Actor) actors.elementAt(i1)).id == i) {
                Character1 = (Actor) actors.elementAt(i1);
                break;
            }
        }
        return Character1;
    }

    /**
     * Draws the failure screen before clearing the lists, so the final frame still shows the
     * actors. i indexes texts.failureMessages.
     */
    public final void showGameOver(int i) {
        playing = false;
        hudPanel.play();
        render(graphics);
        applyChannelFilter(graphics, 4, 0, 0, 100);

        TextRenderer.begin(graphics);
        textRenderer.drawString("游戏失败！", 88, 59, 17);
        textRenderer.drawString(texts.failureMessages[i], 88, 169, 17);
        state = 102;
        renderFrame();
        ((GameCanvas) this).flushGraphics();
        selection = 0;
        effects2.removeAllElements();
        dynamicList.removeAllElements();
        playing = false;
        endRequested = false;
        effectList.removeAllElements();
        storyChains.removeAllElements();
        actors.removeAllElements();
        activeEnemies.removeAllElements();
        allies.removeAllElements();
        pickups.removeAllElements();
    }

    /**
     * Fills a width x width block from (curx, cury). The parameter state hides the field of the
     * same name.
     */
    public final void fillSquare(int curx, int cury, byte state, int width) {

        for (int j2 = 0; j2 < width; j2++) {
            for (int i3 = 0; i3 < width; i3++) {
                try {
                    // Cells past the right or bottom edge are skipped. A negative coordinate
                    // throws, and the exception is caught and printed.
                    if ((j2 + cury) < mapHeight
                            && (i3 + curx) < mapWidth) {
                        mapFlags[j2 + cury][i3 + curx] = state;
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

        }

    }

    public final int readShort(byte[] buffer, int pos) {
        return 0 + buffer[pos] + (buffer[pos + 1] << 8);
    }

    public final int elementSize() {
        return 4;
    }

    public final void writeInt(int i, byte[] buffer, int pos) {
        encodeInt(i, buffer, pos);
    }

    public final int readInt(byte[] buffer, int pos) {
        return decodeInt(buffer, pos);
    }

    // Little-endian, stored with an offset of Integer.MIN_VALUE
    public final int decodeInt(byte[] buffer, int pos) {
        int ret = 0;
        int b;
        for (int i = 0; i < elementSize(); i++) {
            // Bytes are signed in Java, so 256 is added to bring each one into 0..255 before
            // shifting.
            if ((b = buffer[pos + i]) < 0) {
                b += 256;
            }
            ret += (b << (i * 8));

        }
        // Overflow wraps here, which undoes the offset added by encodeInt.
        ret -= (int) Integer.MIN_VALUE;
        return ret;
    }

    public final void encodeInt(int i, byte[] buffer, int pos) {
        // Adding Integer.MIN_VALUE flips the top bit, so 1 is stored as 01 00 00 80 and -1 as FF
        // FF FF 7F.
        i += (int) Integer.MIN_VALUE;
        for (int j = 0; j < elementSize(); j++) {
            buffer[pos + j] = (byte) (i & 0xFF);
            i >>= 8;
        }
    }

    // Little-endian, stored with an offset of Long.MIN_VALUE
    public final long readLong(byte[] buffer, int pos) {
        long ret = 0;
        for (int i = 0; i < 8; i++) {
            long b;
            if ((b = buffer[pos + i]) < 0) {
                b += 256;
            }
            ret += (b << (i * 8));
        }
        ret -= (long) Long.MIN_VALUE;

        return ret;
    }

    public final void writeLong(long l, byte[] bytes, int pos) {
        // Same scheme as encodeInt with 8 bytes. The arithmetic shift does not matter, because
        // only the low 8 bits are kept each step.
        l += (long) Long.MIN_VALUE;
        for (int i = 0; i < 8; i++) {
            bytes[pos + i] = (byte) (l & 0xFF);
            l >>= 8;
        }
    }

    // Stores every third row of 52 values (taking every third entry of the array)
    public final void storeRow(int[] array) {
        // bonus counts calls. The first call allocates 3328 ints, which is 64 rows of 52, or 13312
        // bytes.
        if (bonus == 0) {
            optionBytes = new byte[3328 * elementSize()];
        }
        for (int i = 0; i < 1; i++) {
            // Only calls 0, 3, 6 and so on store a row, and the loop body runs once.
            if (bonus++ % 3 == 0) {
                int size = elementSize();
                // The fourth call has bonus 4, which gives row 1 at byte offset 208. Beyond 192
                // calls the row falls outside optionBytes.
                int ins = (bonus - 1) / 3 * 52 * size;
                for (int j = 0; j < 52; j++) {
                    // Reads array[0] through array[153], so the array needs at least 154 entries.
                    writeInt(array[j * 3],
                            optionBytes, ins);
                    ins += size;
                }
            }
        }
    }

    public final void loadRow(byte[] bytes) {
        if (scoreTable == null) {
            scoreTable = new int[3328];
        }

        int pos = 0;
        // Reads the full 64 x 52 layout that storeRow writes, so bytes must hold at least 13312
        // bytes. scoreTable is allocated once and then reused.
        for (int i = 0; i < 64; i++) {
            for (int j = 0; j < 52; j++) {
                scoreTable[i * 52 + j] = readInt(bytes, pos);
                pos += elementSize();
            }

        }

    }

    public final byte[] toSaveBytes() {
        // Layout is lives, then a count followed by records for midTypeList, equipList and
        // highTypeList. Counts of 2, 0 and 1 give 16 + 3 record sizes.
        byte[] bytes = new byte[4 + 4 + midTypeList.size() * SaveRecord.byteSize()
                + 4 + equipList.size() * SaveRecord.byteSize() + 4 + highTypeList.size() * SaveRecord.byteSize()];
        int pos = 0;
        encodeInt(lives, bytes, 0);
        pos += 4;
        encodeInt(midTypeList.size(), bytes, 4);
        pos += 4;
        for (int j = 0; j < midTypeList.size(); j++) {
            ((SaveRecord) midTypeList.elementAt(j)).write(bytes, pos, this);
            pos += SaveRecord.byteSize();
        }
        encodeInt(equipList.size(), bytes, pos);
        pos += 4;
        for (int j = 0; j < equipList.size(); j++) {
            ((SaveRecord) equipList.elementAt(j)).write(bytes, pos, this);
            pos += SaveRecord.byteSize();
        }
        encodeInt(highTypeList.size(), bytes, pos);
        pos += 4;
        for (int j = 0; j < highTypeList.size(); j++) {
            ((SaveRecord) highTypeList.elementAt(j)).write(bytes, pos, this);
            pos += SaveRecord.byteSize();
        }
        return bytes;
    }

    public final byte[] packState() {
        // The layout is raw bytes per flag array, 8 bytes per timer, then level (4), hasSave (1)
        // and playTime (8). No lengths are stored, so a reader needs the same array sizes.
        byte[] bytes = new byte[1 * tileFlags.length + 1 * flags2.length + 8 * timers.length + 1 * counters.length + 1 * blocked2.length
                + 1 * inventory.length + 1 * extraFlags.length + 4 + 1 + 8];
        int pos = 0;
        int j;
        for (j = 0; j < tileFlags.length; j++) {
            bytes[pos] = tileFlags[j];
            pos++;
        }
        for (j = 0; j < flags2.length; j++) {
            bytes[pos] = flags2[j];
            pos++;
        }
        for (j = 0; j < timers.length; j++) {
            writeLong(timers[j], bytes, pos);
            pos += 8;
        }
        for (j = 0; j < counters.length; j++) {
            bytes[pos] = counters[j];
            pos++;
        }
        for (j = 0; j < blocked2.length; j++) {
            bytes[pos] = blocked2[j];
            pos++;
        }
        for (j = 0; j < inventory.length; j++) {
            bytes[pos] = inventory[j];
            pos++;
        }
        for (j = 0; j < extraFlags.length; j++) {
            bytes[pos] = extraFlags[j];
            pos++;
        }
        encodeInt(level, bytes, pos);
        pos += 4;
        bytes[pos] = (byte) (hasSave ? 1 : 0);
        pos++;
        // Only the game time since the previous pack is added, so packing twice does not count
        // time twice.
        playTime += gameTime - lastSaveTime;
        lastSaveTime = gameTime;
        writeLong(playTime, bytes, pos);
        return bytes;
    }

    /**
     * Must read in the same order as toSaveBytes. Each list is cleared first, and the stored
     * counts decide how many records are read.
     */
    public final void loadSaveRecords(byte[] bytes) {
        int pos = 0;
        lives = decodeInt(bytes, 0);
        pos += 4;
        int midSize = decodeInt(bytes, 4);
        pos += 4;
        midTypeList.removeAllElements();
        for (int i = 0; i < midSize; i++) {
            SaveRecord LineItem;
            (LineItem = new SaveRecord()).read(bytes, pos, this);
            pos += SaveRecord.byteSize();
            midTypeList.addElement(LineItem);
        }
        int size = decodeInt(bytes, pos);
        pos += 4;
        equipList.removeAllElements();
        for (int i = 0; i < size; i++) {
            SaveRecord LineItem;
            (LineItem = new SaveRecord()).read(bytes, pos, this);
            pos += SaveRecord.byteSize();
            equipList.addElement(LineItem);
        }
        size = decodeInt(bytes, pos);
        pos += 4;
        highTypeList.removeAllElements();
        for (int i = 0; i < size; i++) {
            SaveRecord LineItem;
            (LineItem = new SaveRecord()).read(bytes, pos, this);
            pos += SaveRecord.byteSize();
            highTypeList.addElement(LineItem);
        }

    }

    public final byte[] packHeroes() {
        // The first pass sums each actor's size so the buffer fits exactly. The count goes first.
        int len = 4;
        Enumeration enumeration2 = heroes.elements();
        while (enumeration2.hasMoreElements()) {
            Actor Character = (Actor) enumeration2.nextElement();
            len += Character.byteSize();
        }
        byte[] bytes = new byte[len];
        int pos = 0;
        encodeInt(heroes.size(), bytes, 0);
        pos += 4;
        enumeration2 = heroes.elements();
        while (enumeration2.hasMoreElements()) {
            Actor Character = (Actor) enumeration2.nextElement();
            Character.write(bytes, pos);
            pos += Character.byteSize();
            System.out.println(Character.name);
        }
        return bytes;
    }

    public final void unpackHeroes(byte[] data) {
        int pos = 0;
        int size = decodeInt(data, 0);
        pos += 4;
        heroes.removeAllElements();
        for (int i = 0; i < size; i++) {
            Actor Character;
            (Character = new Actor()).read(data, pos);
            // byteSize is taken after read, so it reflects the data just loaded.
            pos += Character.byteSize();
            System.out.println(Character.name);
            heroes.addElement(Character);
        }
        // With no heroes, player keeps its previous value.
        if (heroes.size() > 0) {
            player = (Actor) heroes.elementAt(0);
        }
    }

    /**
     * Same layout as packHeroes. Unlike unpackHeroes, unpackAllies leaves player untouched.
     */
    public final byte[] packAllies() {
        int len = 4;
        Enumeration enumeration2 = allies.elements();
        while (enumeration2.hasMoreElements()) {
            Actor Character = (Actor) enumeration2.nextElement();
            len += Character.byteSize();
        }
        byte[] bytes = new byte[len];
        int pos = 0;
        encodeInt(allies.size(), bytes, 0);
        pos += 4;
        enumeration2 = allies.elements();
        while (enumeration2.hasMoreElements()) {
            Actor Character = (Actor) enumeration2.nextElement();
            Character.write(bytes, pos);
            pos += Character.byteSize();
        }
        return bytes;
    }

    public final void unpackAllies(byte[] data) {
        int pos = 0;
        int size = decodeInt(data, 0);
        pos += 4;
        allies.removeAllElements();
        for (int i = 0; i < size; i++) {
            Actor Character;
            (Character = new Actor()).read(data, pos);
            pos += Character.byteSize();
            allies.addElement(Character);
        }

    }
}
