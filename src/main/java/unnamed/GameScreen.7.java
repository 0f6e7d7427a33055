package unnamed;
import java.io.DataInputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Game core class
 */
public final class GameScreen extends GameCanvas implements Runnable, GameData {

  public int level;

  public byte mode = 0;

  public String infoCode = "501277";

  public boolean loaded = false;

  public Random random = new Random(System. currentTimeMillis());

  public final Background background = new Background();

  public Config config = new Config();

  public int[][] cacheRows = new int[15][];

  public int curHp;

  public int counter;

  public int bonus2;

  public int barHeight;

  public int state = 1;

  public Panel menuPanel;

  public Panel hudPanel;

  public TextTable texts = null;

  public long baseTime = 0;

  public byte[] flags;

  public byte[] tileFlags;

  public long[] levelSeeds;

  public byte[] itemFlags;

  public byte[] blocked2;

  public byte[] inventory;

  public byte[] counters;

  public boolean dirty;

  public Vector activeUnits;

  public Vector allies;

  public Vector effectList;

  public Vector eventList;

  public Vector effects2;

  public Vector pickups;

  public Sprite player;

  public int mapWidth;

  public int mapHeight;

  public int cameraX2;

  public int cameraY2;

  public byte[][] mapData;

  public byte[][] mapFlags;

  public final int[][] animFrames;

  public byte[] flagCache;

  public byte[][] blocked;

  public boolean alertShown;

  public int clipX;

  public int clipY;

  public int clipRight;

  public int clipBottom;

  public int dragX;

  public int dragY;

  public int phaseLimit;

  public int phase;

  public int pulseAngle;

  public byte[] menuMusic;

  public int pendingRoute;

  public final int levelCount;

  public final int spawnLimit;

  public int cursorSprite;

  public int lastTick;

  public int lastX;

  public int gold;

  public int lastMoveX;

  public int abilityIndex;

  public int fadeLevel;

  public int currentIdx;

  public int damage;

  public Vector heroes;

  public Vector hudItems;

  public Vector midTypeList;

  public int lives;

  public boolean hasSave;

  public int[] scoreTable;

  public byte[] optionBytes;

  public String[] messages;

  public byte[] messageData;

  public int bonus;

  public byte[] colorBuffer;

  public byte[] savedState;

  public byte[] layoutChoices;

  public int battleMode;

  public int checkpointIndex;

  public final byte[] keyMapping;

  public int animTick;

  public int animFrame;

  public int difficulty;

  public Vector activeEnemies;

  public Random random2;

  public byte[] levelLocked;

  public boolean debugMode;

  public long playTime;

  public long endTime;

  public int countdown;

  public final int[][][] itemSpawns;

  /**
   * The save is a fixed layout with no length fields: each array is filled in order, sized by its
   * current length, then a 4-byte battleMode, a 1-byte hasSave and an 8-byte playTime. Resizing
   * any of these arrays shifts every later field, so the writer of record 2 must change with it.
   */
  public final void restoreState(byte[] save) {
    int readPointer = 0;
    for (int i = 0; i < flags.length; i++) {
      flags[i] = save[readPointer++];
    } // for

    for (int i = 0; i < tileFlags.length; i++) {
      tileFlags[i] = save[readPointer++];
    } // for

    for (int i = 0; i < levelSeeds.length; i++) {
      levelSeeds[i] = readLong(save, readPointer);
      readPointer = readPointer + 8;
    } // for

    for (int i = 0; i < itemFlags.length; i++) {
      itemFlags[i] = save[readPointer++];
    } // for

    for (int i = 0; i < blocked2.length; i++) {
      blocked2[i] = save[readPointer++];
    } // for

    for (int i = 0; i < inventory.length; i++) {
      inventory[i] = save[readPointer++];
    } // for

    for (int i = 0; i < counters.length; i++) {
      counters[i] = save[readPointer++];
    } // for

    battleMode = readInt(save, readPointer);
    readPointer = readPointer + 4;

    hasSave = (save[readPointer++] != 0);

    playTime = readLong(save, readPointer);
    // Play time restarts counting from baseTime rather than from the moment of loading.
    endTime = baseTime;
  }

  public final void saveRecords() {
    RecordStore rs;
    try {
      // The slot store is deleted and rebuilt so the record ids start again at 1; a missing store
      // makes the delete throw, and that is ignored.
      RecordStore.deleteRecordStore("" + messageData[0]);
    } catch (Exception e) {
    } // catch

    try {
      rs = RecordStore.openRecordStore("" + messageData[0], true);

      // A freshly created store numbers records from 1, so these seven empty adds make ids 1 to 7
      // exist before setRecord fills them.
      rs.addRecord(null, 0, 0);
      rs.addRecord(null, 0, 0);
      rs.addRecord(null, 0, 0);
      rs.addRecord(null, 0, 0);
      rs.addRecord(null, 0, 0);
      rs.addRecord(null, 0, 0);
      rs.addRecord(null, 0, 0);

      byte[] data = encodePlayer();
      rs.setRecord(1, data, 0, data.length);

      data = encodeInventory();
      rs.setRecord(2, data, 0, data.length);

      data = encodeEnemies();
      rs.setRecord(3, data, 0, data.length);

      data = encodeMap();
      rs.setRecord(4, data, 0, data.length);

      rs.setRecord(5, optionBytes, 0, optionBytes.length);

      int offset = 0;
      // 25 bytes = battleMode 4 + lives 4 + one stat byte 1 + playTime 8 + save clock 8, which is
      // the order loadSlotPreview reads them in.
      byte[] ibuff = new byte[25];
      // 200 is the value loadSlotPreview checks to show menuTexts[13] instead of a stage name, so
      // real battleMode values must never be 200.
      writeInt((hasSave ? battleMode : 200), ibuff, offset);
      offset = offset + 4;

      writeInt(lives, ibuff, offset);
      offset = offset + 4;

      ibuff[offset++] = (byte)(player.stats.values[8] + 1);

      writeLong(playTime, ibuff, offset);
      offset = offset + 8;

      writeLong(System. currentTimeMillis(), ibuff, offset);

      rs.setRecord(6, ibuff, 0, ibuff.length);

      rs.setRecord(7, layoutChoices, 0, layoutChoices.length);

      rs.closeRecordStore();
    } catch (Exception ex) {
      ex.printStackTrace();
    } // catch

    saveSystemRecord();
  }

  public final void loadRecords() {
    RecordStore rs;
    try {
      rs = RecordStore.openRecordStore("" + messageData[0], false);

      restoreSettings(rs.getRecord(1));

      restoreState(rs.getRecord(2));

      colorBuffer = rs.getRecord(3);

      savedState = rs.getRecord(4);

      layoutChoices = rs.getRecord(7);

      rs.closeRecordStore();
    } catch (Exception ex) {
      ex.printStackTrace();
    } // catch

    if (hasSave) {
      state = 5;
      restartGame();
    } else {
      restoreColors(colorBuffer);
      menuPanel.show();
    } // if..else

    // The buffers are cleared only after the branch above has had a chance to use them. While
    // savedState is non-null, loadScenes skips the ally list and enterLevel calls
    // restoreSavedState; while colorBuffer is non-null, heroes are not moved to the level start.
    savedState = null;
    colorBuffer = null;

    saveSystemRecord();
  }

  public final void resetGame() {
    playTime = 0;
    endTime = baseTime;

    midTypeList.removeAllElements();
    hudItems.removeAllElements();
    heroes.removeAllElements();

    heroes.addElement(player = new Sprite(0, 0, 0, 0, (byte)1, false, 10000, 10000, 10000));
    player.turns = 0;
    if (player.bag != null) {
      hudItems.addElement(player.bag);
      for (int j = 0; j < player.bag.count; j++) {
        if (player.bag.slots[j] != null) {
          player.bag.slots[j] = null;
        } // if
      } // for
    } // if
    if (player.pack != null) {
      hudItems.addElement(player.pack);
      for (int j = 0; j < player.pack.count; j++) {
        if (player.pack.slots[j] != null) {
          player.pack.slots[j] = null;
        } // if
      } // for
    } // if

    // The indexing below needs tileFlags of at least 169 entries, blocked2 at least 50, inventory
    // at least 13 and counters at least 18.
    int i;
    for (i = 0; i < flags.length; i++) {
      flags[i] = 0;
    } // for
    flags[0] = 1;

    for (i = 0; i < tileFlags.length; i++) {
      tileFlags[i] = 1;
    } // for

    tileFlags[10] = 2;
    tileFlags[7] = 2;
    tileFlags[9] = 2;
    tileFlags[3] = 2;
    tileFlags[4] = 2;
    tileFlags[11] = 2;
    tileFlags[15] = 2;
    tileFlags[12] = 2;
    tileFlags[23] = 2;
    tileFlags[19] = 2;
    tileFlags[18] = 2;
    tileFlags[22] = 2;
    tileFlags[21] = 2;
    tileFlags[37] = 2;
    tileFlags[39] = 2;
    tileFlags[43] = 2;
    tileFlags[59] = 2;
    tileFlags[57] = 2;
    for (i = 73; i <= 99; i++) {
      tileFlags[i] = 2;
    } // for
    tileFlags[137] = 2;
    for (i = 160; i <= 168; i++) {
      tileFlags[i] = 2;
    } // for

    for (i = 0; i < levelSeeds.length; i++) {
      levelSeeds[i] = 0L;
    } // for

    for (i = 0; i < itemFlags.length; i++) {
      itemFlags[i] = 0;
    } // for

    for (i = 0; i < blocked2.length; i++) {
      blocked2[i] = 1;
    } // for

    blocked2[0] = 0;

    blocked2[1] = 0;

    blocked2[5] = 0;

    blocked2[3] = 0;
    blocked2[4] = 0;

    blocked2[7] = 0;
    blocked2[9] = 0;
    blocked2[10] = 0;

    blocked2[17] = 0;
    blocked2[19] = 0;
    blocked2[49] = 0;
    blocked2[20] = 0;
    blocked2[48] = 0;
    blocked2[34] = 0;
    blocked2[21] = 0;
    blocked2[22] = 0;
    blocked2[25] = 0;
    blocked2[23] = 0;
    blocked2[24] = 0;
    blocked2[29] = 0;
    blocked2[27] = 0;
    blocked2[28] = 0;
    blocked2[30] = 0;
    blocked2[31] = 0;
    blocked2[32] = 0;
    blocked2[33] = 0;

    for (i = 0; i < 13; i++) {
      inventory[i] = 0;
    } // for
    inventory[0] = 1;
    inventory[1] = 1;
    inventory[2] = 1;

    for (i = 0; i < 18; i++) {
      counters[i] = 0;
    } // for

    battleMode = 0;
    checkpointIndex = 0;

    // An empty array rather than null, so saveRecords can still write record 7.
    layoutChoices = new byte[0];

    state = 5;
  }

  public final void loadSlotPreview(int slot) {
    RecordStore rs;
    try {
      rs = RecordStore.openRecordStore("" + slot, false);

      restoreOptions(rs.getRecord(5));

      byte[] ibuff = rs.getRecord(6);

      int offset = 0;
      int chapter;
      if ((chapter = readInt(ibuff, offset)) == 200) {
        messages[0] = texts.menuTexts[13];
      } else if (chapter >= 0) {
        messages[0] = texts.stageNames[chapter + 1];
      } else {
        messages[0] = texts.statusTexts[0];
      } // if..else

      offset = offset + 4;
      messages[1] = "" + readInt(ibuff, offset);

      offset = offset + 4;
      messages[2] = "" + ibuff[offset++];

      long playTime = readLong(ibuff, offset);
      offset = offset + 8;
      // Play time is in milliseconds: 3,725,000 ms is 3725 s, shown as 01:02:05. Hours are not
      // capped, so long games show three or more digits.
      long curTime = playTime / 1000;
      int seconds = (int) curTime % 60;
      curTime = curTime / 60;
      int minutes = (int) curTime % 60;
      int hours = (int) curTime / 60;
      messages[3] = (hours < 10 ? "0" : "") + hours + ((minutes < 10) ? ":0" : ":") + minutes + ((seconds < 10) ? ":0" : ":") + seconds;

      Calendar cal = Calendar. getInstance();
      cal.setTime(new Date(readLong(ibuff, offset)));
      // Calendar.MONTH counts from 0, hence the +1; hour and minute are not zero-padded, so 9:07
      // shows as "9:7".
      messages[4] = "" + cal.get(Calendar.DAY_OF_MONTH) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.YEAR) + " " + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE);

      rs.closeRecordStore();
    } catch (Exception e) {
      scoreTable = null;
    } // catch
  }

  public final void loadSystemRecord() {
    RecordStore rs;

    try {
      rs = RecordStore.openRecordStore("system", false);

      messageData = rs.getRecord(1);
      flagCache = rs.getRecord(2);

      rs.closeRecordStore();

      // The record is accepted only if it has 5 bytes, carries the tag 10 in byte 1, and has a
      // flag cache sized to animFrames; otherwise every save is wiped.
      if ((messageData.length != 5) || (messageData[1] != 10) || (flagCache.length != animFrames.length)) {
        resetSystemRecords();
      } // if
    } catch (Exception e) {
      resetSystemRecords();
    } // catch

    // After a reset this is 100, the default in byte 2.
    difficulty = messageData[2];
  }

  public final void saveSystemRecord() {
    RecordStore rs;
    try {
      // The store is opened without create, so if "system" is missing the write fails and is only
      // printed.
      rs = RecordStore.openRecordStore("system", false);

      messageData[1] = 10;
      rs.setRecord(1, messageData, 0, messageData.length);

      rs.setRecord(2, flagCache, 0, flagCache.length);

      rs.closeRecordStore();
    } catch (Exception ex) {
      ex.printStackTrace();
    } // catch
  }

  public final void resetSystemRecords() {
    try {
      RecordStore.deleteRecordStore("system");
    } catch (Exception e) {
    } // catch

    int i;
    // Slot stores are named "0" to "4"; all of them are cleared along with the system record.
    for (i = 0; i < 5; i++) {
      try {
        RecordStore.deleteRecordStore("" + i);
      } catch (Exception e) {
      } // catch
    } // for

    try {
      RecordStore.deleteRecordStore("net");
    } catch (Exception e) {
    } // catch

    // Byte 0 names the slot store used by saveRecords and loadRecords, byte 1 is the tag checked
    // on load, and byte 2 is read into difficulty.
    messageData = new byte[] {
      (byte)-1, 10, 100, 1, 1
    };
    flagCache = new byte[animFrames.length];

    RecordStore rs;
    try {
      rs = RecordStore.openRecordStore("system", true);

      rs.addRecord(null, 0, 0);
      rs.addRecord(null, 0, 0);

      rs.setRecord(1, messageData, 0, messageData.length);

      rs.setRecord(2, flagCache, 0, flagCache.length);

      rs.closeRecordStore();
    } catch (Exception ex) {
    } // catch
  }

  public final void enterLevel(int entry, int pos) {
    int i;

    debugMode = false;

    hudPanel.setSlot(4, 238);

    this.countdown = pos;

    lastMoveX = 0;

    effects2.removeAllElements();
    activeEnemies.removeAllElements();

    alertShown = false;

    dirty = false;
    effectList.removeAllElements();
    eventList.removeAllElements();

    activeUnits.removeAllElements();
    allies.removeAllElements();
    pickups.removeAllElements();

    for (i = 0; i < menuMusic.length; i++) {
      menuMusic[i] = 0;
    } // for

    if (entry < 0) {
      // loadLevel must fill blocked, since the map size is taken from it.
      loadLevel(entry , this.countdown );

      mapWidth = blocked[0].length;
      mapHeight = blocked.length;

      for (i = 57; i <= 72; i++) {
        menuMusic[i] = 1;
      } // for
      for (i = 17; i <= 26; i++) {
        menuMusic[i] = 1;
      } // for
      for (i = 4; i <= 12; i++) {
        menuMusic[i] = 1;
      } // for
    } else {
      DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/res/" + (entry + 1) + ".map"));
      byte[] buff = new byte[4];
      try {
        for (i = 0; i < 4; i++) {
          buff[i] = dis.readByte();
        } // for
      } catch (Exception e) {
        e.printStackTrace();
      } // catch
      // If the header cannot be read, the buffer stays zero and the map is 0 by 0.
      mapWidth = readShort(buff, 0);
      mapHeight = readShort(buff, 2);

      mapData = new byte[mapHeight][mapWidth];
      mapFlags = new byte[mapHeight][mapWidth];

      blocked = new byte[mapHeight][mapWidth];

      for (int k = 0; k < mapHeight; k++) {
        for (int j = 0; j < mapWidth; j++) {
          try {
            // Map bytes are stored offset by 128, so raw 0x85 reads as -123, becomes -251, and the
            // byte cast gives tile 5; raw bytes below 0x80 give negative values that cannot index
            // keyMapping.
            mapData[k][j] = (byte)(dis.readByte() - 128);
          } catch (Exception e) {
            e.printStackTrace();
          } // catch

          // markOccupied sees the raw tile value, so it must run before the keyMapping lookup
          // replaces it.
          markOccupied(k, j);

          mapData[k][j] = keyMapping[mapData[k][j]];
          menuMusic[mapData[k][j]] = 1;
        } // for
      } // for k

      try {
        dis.close();
      } catch (Exception e) {
        e.printStackTrace();
      } // catch

      if (menuMusic[43] != 0) {
        menuMusic[54] = 1;
        menuMusic[55] = 1;
      } // if
      if (menuMusic[44] != 0) {
        menuMusic[54] = 1;
        menuMusic[55] = 1;
      } // if
      if (menuMusic[37] != 0) {
        menuMusic[37] = 1;
      } // if

      for (i = 17; i <= 26; i++) {
        menuMusic[i] = 1;
      } // for
      for (i = 4; i <= 12; i++) {
        menuMusic[i] = 1;
      } // for

      for (int k = 0; k < mapHeight; k++) {
        for (int j = 0; j < mapWidth; j++) {
          if (mapData[k][j] == 28) {
            setTile(j, k, (byte) 28, 3);
          } // if

          if (mapData[k][j] == 37) {
            setTile(j, k, (byte) 37, 2);
          } // if
        } // for
      } // for k

      loadScenes(entry);

      // The per-level setup runs after loadScenes, so it sees that level's allies and lists.
      switch (entry) {
      case 0:
        initLevelZero();
        break;
      case 1:
        configureSpawnA();
        break;
      case 2:
        configureSpawnB();
        break;
      case 3:
        configureSpawnC();
        break;
      case 4:
        configureSpawnD();
        break;
      case 5:
        configureSpawnE();
        break;
      case 6:
        buildObstacles();
        break;
      case 7:
        configureSpawnF();
        break;
      case 8:
        configureSpawnG();
        break;
      case 9:
        configureSpawnH();
        break;
      case 10:
        configureSpawnI();
        break;
      case 11:
        configureSpawnJ();
        break;
      default:
        break;
      } // switch entry

      // An item spawn is skipped once its itemFlags entry, indexed by spawn[i][0], is non-zero.
      int[][] spawn = itemSpawns[entry];
      for (i = 0; i < spawn.length; i++) {
        if (itemFlags[spawn[i][0]] == 0) {
          pickups.addElement(spawn[i]);
        } // if
      } // for i
    } // if

    random2 = new Random(System. currentTimeMillis());

    damage = 2;

    levelLocked = new byte[] {
      0 , 1	
    };

    if (savedState != null) {
      restoreSavedState(savedState);
    } // if

    Sprite sprite;
    int gx, gy;
    // Level 8 moves the first kind-10 ally to tile x 5..34, y 2..56, then adds effect 119 covering
    // 10 tiles left and right and 12 tiles up and down of the last ally, in 16-pixel units. For
    // example, gx 20 spans x 160 to 480.
    if (entry == 8) {
      gx = randomInt(30) + 5;
      gy = randomInt(55) + 2;
      for (Enumeration e = allies.elements(); e.hasMoreElements();) {
        sprite = (Sprite) e.nextElement();
        if (sprite.kind == 10) {
          placeSpriteAt(sprite, gx, gy);
          break;
        } // if
      } // for

      sprite = (Sprite) allies.lastElement();
      gx = sprite.posX / 16;
      gy = sprite.posY / 16;

      effectList.addElement(new int[] {
        119, (gx - 10) * 16, (gy - 12) * 16, (gx + 10) * 16, (gy + 12) * 16
      });
    } // if

    // Without a saved color buffer, heroes start at the tile and facing that the level setup put
    // in animTick, animFrame and mode.
    if (colorBuffer == null) {
      for (Enumeration e = heroes.elements(); e.hasMoreElements();) {
        sprite = (Sprite) e.nextElement();
        sprite.posX = animTick * 16;
        sprite.posY = animFrame * 16;
        sprite.dir = mode;
      } // for
    } else {
      restoreColors(colorBuffer);
    } // if..else

    // Places the camera so the player sits 79 pixels right of and 95 pixels below its top-left
    // corner.
    cameraX2 = player.posX - 79;
    cameraY2 = player.posY - 95;
    // Heroes are added before allies, so heroes come first in activeUnits.
    for (Enumeration e = heroes.elements(); e.hasMoreElements();) {
      activeUnits.addElement(e.nextElement());
    } // for
    for (Enumeration e = allies.elements(); e.hasMoreElements();) {
      activeUnits.addElement(e.nextElement());
    } // for

    for (Enumeration e = heroes.elements(); e.hasMoreElements();) {
      ((Sprite) e.nextElement()).prepare();
    } // for
    for (Enumeration e = activeUnits.elements(); e.hasMoreElements();) {
      sprite = (Sprite) e.nextElement();
      if (!sprite.active) {
        sprite.activate();

        // Tile columns 0 to 3 are marked only for units activated here; column 8 is marked for
        // every unit.
        menuMusic[GameData.SPRITE_TILES[sprite.typeIndex][0]] = 1;
        menuMusic[GameData.SPRITE_TILES[sprite.typeIndex][1]] = 1;
        menuMusic[GameData.SPRITE_TILES[sprite.typeIndex][2]] = 1;
        menuMusic[GameData.SPRITE_TILES[sprite.typeIndex][3]] = 1;
      } // if

      menuMusic[GameData.SPRITE_TILES[sprite.typeIndex][8]] = 1;
    } // for

    if (pickups.size() > 0) {
      menuMusic[238] = 1;
    } // if

    menuMusic[56] = 1;

    clipX = 0;
    clipY = 0;
    clipRight = mapWidth;
    clipBottom = mapHeight;

    // This is the pixel offset of the tile the player faces.
    dragX = 16 * player.tileX(player.dir);
    dragY = 16 * player.tileY(player.dir);
  }

  public final void loadScenes(int offset) {
    DataInputStream dis;
    try {
      dis = new DataInputStream(getClass().getResourceAsStream("/res/scenes.pak"));

      // scenes.pak holds, for each level in turn, three lists of count-prefixed int arrays; this
      // loop reads past the first `offset` levels.
      while (offset > 0) {
        offset--;

        for (int i = 0; i < 3; i++) {
          int rCnt = dis.readInt();
          while (rCnt > 0) {
            rCnt--;

            int nRows = dis.readInt();
            while (nRows > 0) {
              nRows--;

              dis.readInt();
            } // while
          } // while
        } // for
      } // while

      // l3 el bada2
      int nPlans = dis.readInt();
      eventList.removeAllElements();
      while (nPlans > 0) {
        nPlans--;

        int elemCnt = dis.readInt();
        int[] data = new int[elemCnt];

        for (int i = 0; i < elemCnt; i++) {
          data[i] = dis.readInt();
        } // for

        eventList.addElement(data);
      } // for nPlans
      // l3 el nehayh

      // l3 el bada2
      nPlans = dis.readInt();
      effectList.removeAllElements();
      while (nPlans > 0) {
        nPlans--;

        int elemCnt = dis.readInt();
        int[] data = new int[elemCnt];

        for (int i = 0; i < elemCnt; i++) {
          data[i] = dis.readInt();
        } // for

        effectList.addElement(data);
      } // for nPlans
      // l3 el nehayh

      if (savedState == null) {
        // l3 el bada2
        nPlans = dis.readInt();
        allies.removeAllElements();
        while (nPlans > 0) {
          nPlans--;

          int elemCnt = dis.readInt();
          int[] data = new int[elemCnt];

          for (int i = 0; i < elemCnt; i++) {
            data[i] = dis.readInt();
          } // for

          // Ally types whose blocked2 entry is 2 are not spawned; resetGame only writes 0 and 1,
          // so a new game spawns every ally in the file.
          if (blocked2[data[0]] != 2) {
            Sprite sprite = new Sprite(data[1], data[2], data[3], data[4], (byte)data[0], data[5] != 0, data[6], data[7], data[8]);

            // Each ally entry needs at least 9 ints; a tenth one, when present, sets the facing.
            if (data.length > 9) {
              sprite.dir = data[9];
            } // if

            allies.addElement(sprite);
          } // if
        } // for nPlans

        // l3 el nehayh
      } // if

      dis.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    } // cathc
  }

  public final void initLevelZero() {
    // countdown holds the pos passed to enterLevel and picks the start tile and facing; any other
    // value keeps the previous ones.
    switch (countdown) {
    case 0:
      animTick = 34;
      animFrame = 24;
      mode = 0;
      break;
    case 1:
      animTick = 22;
      animFrame = 5;
      mode = 3;
      break;
    case 2:
      animTick = 3;
      animFrame = 24;
      mode = 1;
      break;
    } // switch
  }


}
