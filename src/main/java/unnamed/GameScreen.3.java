package unnamed;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, GameData {
  public int frameCount;
  public boolean needsRedraw;
  public String infoCode = "501277";
  private boolean paused = false;
  public final Background background = new Background();
  public int[][] cacheRows = new int[15][];
  public int selectedIndex;
  public int scrollOffset;
  public int state = 1;
  public Panel loadPanel;
  public Panel titlePanel;
  public Panel hudPanel;
  public Panel menuPanel;
  public Panel statusPanel;
  public Panel itemPanel;
  public Panel shopPanel;
  public Panel dialogPanel;
  public Panel equipPanel;
  public Panel optionPanel;
  public TextTable textTable = null;
  public long lastTick = 0L;
  public boolean attackPressed = false;
  public boolean actionPressed = false;
  public boolean actionPressed2 = false;
  public boolean backPressed = false;
  public Image[] images = new Image[239];
  public Graphics graphics = offscreenImage.getGraphics();
  public byte[] tileFlags;
  public byte[] blocked2;
  public byte[] inventory;
  public int menuCursor;
  public boolean dirty;
  public int itemCount;
  public Vector activeUnits;
  public Vector allies;
  public Vector effects;
  public Vector effects2;
  public ActionMenu actionMenu;
  public Sprite player;
  public int mapWidth;
  public int mapHeight;
  public int cameraX2;
  public int cameraY2;
  public byte[][] mapData;
  public boolean alertShown;
  public int cursorCol;
  public int cursorRow;
  public Vector altObjects;
  public Sprite selectedUnit;
  public int hitCount;
  public int minY;
  public int comboCount;
  public int elapsed;
  public int maxHealth;
  public int maxEnergy;
  public int clipX;
  public int clipY;
  public int clipRight;
  public int clipBottom;
  public int[][] mapTable;
  public byte[][] frameData;
  public byte[] gameMusic;
  public final int[][] levelBounds;
  public int lastX;
  public int gold;
  public boolean followHero;
  public Sprite hoverUnit;
  public int lastMoveX;
  public byte inputKey;
  public int fadeLevel;
  public Vector heroes;
  public int lives;
  public int battleMode;
  public int extraCount;
  public Vector activeEnemies;
  public int[] highlightCells;

  public final void startBattle() {
    this.state = 101;
    this.hudPanel.addRange(GameData.unitImageIds[this.itemCount][10], GameData.unitImageIds[this.itemCount][10]);
    this.hudPanel.addRange(220, 223);
    this.hudPanel.addRange(4, 12);
    this.hudPanel.setProgress(20);
    this.hudPanel.show();
    this.hudPanel.setProgress(100);
    this.render(this.graphics);
    applyChannelFilter(this.graphics, 6, 6, 6, 60);
    this.graphics.setClip(9, 9, 158, 190);
    Background.setTarget(this.graphics);
    this.background.drawText("开始战斗！", 88, 29, 17);
    this.background.drawText(this.textTable.texts[this.itemCount * 2], 88, 99, 17);
    this.background.drawText(this.textTable.texts[this.itemCount * 2 + 1], 88, 129, 17);
    this.renderFrame();
    this.flushGraphics();
    this.state = 5;
    this.needsRedraw = false;
    this.alertShown = true;

    // gameMusic works here as one flag per image index, matching the 239 slots of images. It is
    // cleared first so that only ids this battle uses stay set.
    for(int idx = 0; idx < this.gameMusic.length; ++idx) {
      this.gameMusic[idx] = 0;
    }

    for(int idx = 4; idx <= 12; ++idx) {
      this.gameMusic[idx] = 1;
    }

    for(int idx = 220; idx <= 223; ++idx) {
      this.gameMusic[idx] = 1;
    }

    for(int idx = 159; idx <= 180; ++idx) {
      this.gameMusic[idx] = 1;
    }

    Enumeration enumeration = this.altObjects.elements();

    Sprite spr;
    while(enumeration.hasMoreElements()) {
      spr = (Sprite)enumeration.nextElement();
      this.gameMusic[GameData.unitImageIds[spr.type][0]] = 1;
      this.gameMusic[GameData.unitImageIds[spr.type][1]] = 1;
      this.gameMusic[GameData.unitImageIds[spr.type][2]] = 1;
      this.gameMusic[GameData.unitImageIds[spr.type][3]] = 1;
      this.gameMusic[GameData.unitImageIds[spr.type][4]] = 1;
      this.gameMusic[GameData.unitImageIds[spr.type][5]] = 1;
      this.gameMusic[GameData.unitImageIds[spr.type][6]] = 1;
      this.gameMusic[GameData.unitImageIds[spr.type][7]] = 1;
      this.gameMusic[GameData.unitImageIds[spr.type][8]] = 1;
      this.gameMusic[GameData.unitImageIds[spr.type][9]] = 1;
    }

    enumeration = this.activeUnits.elements();

    while(enumeration.hasMoreElements()) {
      spr = (Sprite)enumeration.nextElement();
      if (spr.dead) {
        this.gameMusic[GameData.unitImageIds[spr.type][8]] = 1;
      }
    }

    if (this.battleMode >= 0) {
      // Flags cover the battle rectangle plus a 7-tile margin on every side, clamped to the map.
      // For example, a left edge of 3 gives a start column of 0.
      int min = Math.max(0, this.hitCount - 7);
      int minY = Math.max(0, this.minY - 7);
      int maxX = Math.min(this.mapWidth, this.comboCount + 7);
      int maxY = Math.min(this.mapHeight, this.elapsed + 7);

      for(int y = minY; y < maxY; ++y) {
        for(int x = min; x < maxX; ++x) {
          byte tile;
          // Negative map bytes encode tile -value - 1, so -1 becomes tile 0 and -5 becomes tile 4,
          // before flagging that index.
          if ((tile = this.mapData[y][x]) < 0) {
            tile = (byte)(-tile - 1);
          }

          this.gameMusic[tile] = 1;
        }
      }

      // Tiles 43 and 44 each also need images 54 and 55.
      if (this.gameMusic[43] != 0) {
        this.gameMusic[54] = 1;
        this.gameMusic[55] = 1;
      }

      if (this.gameMusic[44] != 0) {
        this.gameMusic[54] = 1;
        this.gameMusic[55] = 1;
      }

      if (this.gameMusic[37] != 0) {
        this.gameMusic[37] = 1;
      }
    } else {
      // Negative battle modes skip the map scan and flag the fixed range 57 to 72 instead.
      for(int idx = 57; idx <= 72; ++idx) {
        this.gameMusic[idx] = 1;
      }
    }

    // Every flag must be set before prepareState runs with state 104. State returns to 101
    // afterwards.
    this.gameMusic[238] = 1;
    this.gameMusic[56] = 1;
    this.state = 104;
    this.prepareState();
    this.state = 101;
  }

  public final void removeExpiredMessages() {
    for(int idx = 0; idx < this.effects2.size(); ++idx) {
      AppRegistry message;
      if ((message = (AppRegistry)this.effects2.elementAt(idx)).expired) {
        this.effects2.removeElementAt(idx);
        // Step back after a removal so the element that shifts into this slot is still checked.
        --idx;
      }
    }

  }

  public final void selectMoveTarget() {
    this.render(this.graphics);
    applyChannelFilter(this.graphics, 6, 6, 6, 70);
    this.removeExpiredMessages();
    this.fillMarkedCells(0);
    this.state = 5;
    this.needsRedraw = false;
    int idx = 0;
    int levelIdx;
    if (this.battleMode < 0) {
      // Negative modes use rows after the first 13, so -1 reads row 13 and -12 reads row 24.
      levelIdx = -this.battleMode - 1 + 13;
    } else {
      levelIdx = this.battleMode;
    }

    while(true) {
      int cell;
      while(true) {
        while(idx < this.levelBounds[levelIdx].length) {
          byte flag = 1;
          int id = this.levelBounds[levelIdx][idx];
          Enumeration enumeration = this.allies.elements();

          Sprite unit;
          while(enumeration.hasMoreElements()) {
            if ((unit = (Sprite)enumeration.nextElement()).id == id && !unit.dead) {
              flag = 0;
              break;
            }
          }

          if (flag == 0 || (cell = this.levelBounds[levelIdx][idx + 1]) == '\u2710' || this.tileFlags[cell] != 1) {
            idx += 2;
            continue;
          }

          this.lastX = cell;
          break;
        }

        // Dead units from the battle with a usable triggerId override lastX, and the last one in
        // the list wins.
        for(idx = 0; idx < this.altObjects.size(); ++idx) {
          Sprite unit;
          int cellId = (unit = (Sprite)this.altObjects.elementAt(idx)).triggerId;
          if (unit.dead && unit.inBattle && cellId != '\u2710' && cellId != '\u2710' && this.tileFlags[cellId] == 1) {
            this.lastX = cellId;
          }
        }

        for(idx = 0; idx < this.heroes.size(); ++idx) {
          Sprite unit;
          (unit = (Sprite)this.heroes.elementAt(idx)).inBattle = false;
        }

        this.resolveTurn();
        return;
      }
    }
  }

  public final void resolveTurn() {
    // The clip goes back to the whole map.
    this.clipX = 0;
    this.clipY = 0;
    this.clipRight = this.mapWidth;
    this.clipBottom = this.mapHeight;
    this.highlightCells = null;
    this.alertShown = false;
    this.dirty = false;
    this.hoverUnit = null;
    this.selectedUnit = null;
    this.setPendingState((byte)7);
    this.state = 5;
    this.mapTable = (int[][])null;
    this.frameData = (byte[][])null;
    this.removeExpiredMessages();
    this.activeEnemies.removeAllElements();
    int xpGain = 0;
    int livesGain = 0;
    Object placeholder = null;
    int[] dropCounts = new int[41];
    int lastNonZero = 0;

    int cost;
    // lastNonZero ends as the highest nonzero inventory index minus one. It caps which itemLevels
    // can drop. If slots from 1 up are all zero it stays at -1, so only negative rates drop.
    for(cost = 1; cost < this.inventory.length; ++cost) {
      if (this.inventory[cost] != 0) {
        lastNonZero = cost;
      }
    }

    --lastNonZero;
    // cost is a percentage. With a reward of 50 and a cost of 80, each hero gets 50 * 80 / 100 =
    // 40.
    cost = this.getGrowthCost(this.battleMode >= 0 ? this.battleMode : -this.battleMode - 1);
    int lootBonus = 0;
    Enumeration enumeration = this.heroes.elements();

    Sprite unit;
    while(enumeration.hasMoreElements()) {
      (unit = (Sprite)enumeration.nextElement()).status.entries.removeAllElements();
      unit.clearTurnState();
      lootBonus += unit.stats.values[13];
    }

    for(int idx = 0; idx < this.altObjects.size(); ++idx) {
      if (!(unit = (Sprite)this.altObjects.elementAt(idx)).dead) {
        unit.stopAction();
        unit.resetFrame();
        unit.restoreHealth();
        unit.updateBounds();
      } else {
        // Dead units that never joined the battle are revived, except type 1 in battle mode -12.
        if (!unit.inBattle && (this.battleMode != -12 || unit.type != 1)) {
          unit.dead = false;
          unit.hidden = false;
        }

        unit.stopAction();
        if (!this.heroes.contains(unit) && unit.inBattle) {
          int[] rewards = this.getRewards(unit.type);
          xpGain += rewards[0] * cost / 100;
          int minLoot = rewards[1];
          // Rolls between rewards[1] and rewards[2] inclusive, then scales by cost.
          livesGain += (minLoot + this.randomInt(rewards[2] - minLoot + 1)) * cost / 100;
          int length = rewards.length;

          for(int slot = 3; slot < length; ++slot) {
            int dropIdx = slot - 3;
            // A negative rate always drops. Otherwise the chance is out of 10000: a rate of 500
            // with cost 100 and a lootBonus of 20 gives 500 * 100 * 120 / 10000 = 600, which is
            // 6%. Drop indices must stay under 41 to fit dropCounts.
            if (rewards[slot] < 0 || GameData.itemLevels[dropIdx] <= lastNonZero && this.randomInt(10000) < rewards[slot] * cost * (100 + lootBonus) / 10000) {
              this.addEntryByType(dropIdx);
              ++dropCounts[dropIdx];
            }
          }
        }
      }
    }

    this.clearRewardCache();
    int heroIdx;
    boolean[] changed = new boolean[heroIdx = this.heroes.size()];

    heroIdx = 0;
    Enumeration enumeration1 = this.heroes.elements();

    int newY;
    while(enumeration1.hasMoreElements()) {
      (unit = (Sprite)enumeration1.nextElement()).status.entries.removeAllElements();
      int prevY = unit.level;
      // Every hero gets the full xpGain, so the panel reports xpGain times the hero count. changed
      // marks heroes whose level moved.
      unit.addExperience(xpGain);
      if ((newY = unit.level) != prevY) {
        changed[heroIdx] = true;
      } else {
        changed[heroIdx] = false;
      }

      ++heroIdx;
      if (this.battleMode != -12 || unit.type != 1) {
        unit.recalculate();
      }

      this.placeSpriteAt(unit, this.player.tileX, this.player.tileY);
      unit.refreshSprite();
    }

    this.lives += livesGain;
    this.needsRedraw = false;
    this.equipPanel.setRewards(livesGain, xpGain * this.heroes.size(), dropCounts, changed);
    this.equipPanel.show();
  }

  public final void exitBattle() {
    this.menuCursor = 0;
    this.resetRender();
    this.loadPanel.show();
    this.state = -1;
  }

  public final void setupBattleMap() {
    this.lastMoveX = 0;
    this.gold = 0;
    this.fadeLevel = 24;
    this.selectedUnit = null;
    this.actionMenu = null;
    this.hoverUnit = null;
    this.effects.removeAllElements();
    this.altObjects.removeAllElements();
    this.fillMarkedCells(1);
    this.hitCount = this.cameraX2 / 16;
    this.minY = this.cameraY2 / 16;
    // The starting area is one screen from the camera: 10 columns right of hitCount and 12 rows
    // below minY.
    this.comboCount = this.hitCount + 9 + 1;
    this.elapsed = this.minY + 11 + 1;

    int changed;
    Sprite unit;
    for(changed = 0; changed < this.heroes.size(); ++changed) {
      unit = (Sprite)this.heroes.elementAt(changed);
      this.hitCount = Math.min(unit.pixelX / 16 - unit.tileWidth / 2 - 2, this.hitCount);
      this.minY = Math.min(unit.pixelY / 16 - unit.tileHeight / 2 - 2, this.minY);
      this.comboCount = Math.max(unit.pixelX / 16 + unit.tileWidth / 2 + 2, this.comboCount);
      this.elapsed = Math.max(unit.pixelY / 16 + unit.tileHeight / 2 + 2, this.elapsed);
    }

    // Grow the battle area until no further idle unit falls inside it.
    for(changed = 1; changed != 0; ) {
      changed = 0;

      for(int ally = 0; ally < this.allies.size(); ++ally) {
        if ((unit = (Sprite)this.allies.elementAt(ally)).alerted && !unit.dead && this.blocked2[unit.groupId] == 0) {
          this.hitCount = Math.min(unit.tileX - 2, this.hitCount);
          this.minY = Math.min(unit.tileY - 2, this.minY);
          this.comboCount = Math.max(unit.tileX + unit.tileWidth + 2, this.comboCount);
          this.elapsed = Math.max(unit.tileY + unit.tileHeight + 2, this.elapsed);
        }
      }

      for(int unitIdx = 0; unitIdx < this.activeUnits.size(); ++unitIdx) {
        if (!(unit = (Sprite)this.activeUnits.elementAt(unitIdx)).dead && !unit.alerted && unit.tileX + unit.tileWidth >= this.hitCount && unit.tileX <= this.comboCount && unit.tileY + unit.tileHeight >= this.minY && unit.tileY <= this.elapsed && this.blocked2[unit.groupId] == 0) {
          unit.alerted = true;
          changed = 1;
        }
      }
    }

    // After clamping to stay one tile inside the map, the area keeps at least 12 columns and 14
    // rows. For example, hitCount 1 forces comboCount to at least 12.
    if (this.hitCount < 1) {
      this.hitCount = 1;
      this.comboCount = Math.max(this.hitCount + 11, this.comboCount);
    }

    if (this.minY < 1) {
      this.minY = 1;
      this.elapsed = Math.max(this.minY + 13, this.elapsed);
    }

    if (this.comboCount >= this.mapWidth) {
      this.comboCount = this.mapWidth - 1;
      this.hitCount = Math.min(this.comboCount - 11, this.hitCount);
    }

    if (this.elapsed >= this.mapHeight) {
      this.elapsed = this.mapHeight - 1;
      this.minY = Math.min(this.elapsed - 13, this.minY);
    }

    // Width and height count both edges, so columns 1 to 12 give 12. The clip right and bottom
    // edges are exclusive.
    this.maxHealth = this.comboCount - this.hitCount + 1;
    this.maxEnergy = this.elapsed - this.minY + 1;
    this.clipX = this.hitCount;
    this.clipY = this.minY;
    this.clipRight = this.comboCount + 1;
    this.clipBottom = this.elapsed + 1;
    this.cursorCol = this.player.pixelX / 16;
    this.cursorRow = this.player.pixelY / 16;
    this.initGrid(this.hitCount, this.minY, this.maxHealth, this.maxEnergy);

    int ally;
    for(ally = 0; ally < this.heroes.size(); ++ally) {
      (unit = (Sprite)this.heroes.elementAt(ally)).inBattle = true;
      this.altObjects.addElement(unit);
    }

    for(ally = 0; ally < this.allies.size(); ++ally) {
      if ((unit = (Sprite)this.allies.elementAt(ally)).alerted && !unit.dead) {
        this.altObjects.addElement(unit);
      }
    }

    // startBattle flags image ids 159 to 180. buildSprites reads and then releases 170, 174 and
    // 177 from that range, so startBattle has to run first.
    this.startBattle();
    this.buildSprites();

    for(ally = 0; ally < this.altObjects.size(); ++ally) {
      (unit = (Sprite)this.altObjects.elementAt(ally)).stopAction();
      unit.resetFrame();
    }

    for(ally = 0; ally < this.altObjects.size(); ++ally) {
      (unit = (Sprite)this.altObjects.elementAt(ally)).moved = false;
      this.placeSprite(unit);
      unit.recalculate();
      unit.resetCooldowns();
      unit.updateBounds();
      unit.stats.values[0] = unit.stats.values[14];
      unit.stats.values[1] = unit.stats.values[15];
      // stats.values[16] must be nonzero here. For example, 10 * 4 * 50 / 100 gives 20.
      unit.status.add(21, unit.stats.values[21] * 4 * unit.stats.values[2] / unit.stats.values[16], 1, 17);
      unit.status.add(22, unit.stats.values[22] * 4 * unit.stats.values[2] / unit.stats.values[16], 1, -1);
    }

    this.resetTurn();
  }

  // Turns the background colour transparent and applies the given alpha to all other pixels.
  public final int[] recolorImage(Image image, long tint) {
    int width = image.getWidth();
    int height = image.getHeight();
    Image scratch;
    Graphics scratchGraphics = (scratch = Image.createImage(width, height)).getGraphics();
    // Filling with blue first makes transparent source pixels take one known colour. The
    // bottom-right pixel is then taken as that background.
    scratchGraphics.setColor(255);
    scratchGraphics.fillRect(0, 0, width, height);
    scratchGraphics.drawImage(image, 0, 0, 0);
    int[] pixels = new int[width * height];
    scratch.getRGB(pixels, 0, width, 0, 0, width, height);
    int bgColor = pixels[pixels.length - 1];

    for(int idx = 0; idx < pixels.length; ++idx) {
      long pixel;
      if ((pixel = pixels[idx]) == bgColor) {
        pixels[idx] = 0;
      } else {
        // Forces every kept pixel opaque, then replaces its alpha with tint. 127 gives alpha 0x7F,
        // so tint must fit in 0 to 255.
        pixels[idx] = (int)((pixel | 4278190080L) & (tint << 24 | 16777215L));
      }
    }

    return pixels;
  }

  // Precomputes the translucent overlay pixel buffers.
  public final void buildSprites() {
    int reserved1 = 0;
    int reserved2 = 0;
    int reserved3 = 0;
    int reserved4 = 0;
    int reserved5 = 0;
    // Cache layout: 0 is this fading ring, 1 to 3 are discs, 4 is a second ring, 5 to 7 are
    // crosses, and 8 to 10 are recoloured images.
    int ringColor = (235 << 16) + 29440 + 35;
    int sz;
    int rows;
    int cols = sz = rows = GameData.effectSizes[0];
    int[] ring = new int[sz * rows];
    int center = cols / 2;

    int col;
    int pad;
    int dist;
    int idx;
    for(int row = 0; row < rows; ++row) {
      for(col = 0; col < cols; ++col) {
        pad = 0;
        if ((dist = isqrt((col - center) * (col - center) + (row - center) * (row - center))) < center) {
          // Shift binds looser than subtraction, so alpha is (255 - 255 * dist / center). It falls
          // from 255 at the middle to 0 at the radius. With center 8 and dist 4, alpha is 128.
          idx = ringColor + (255 - 255 * dist / center << 24);
        } else {
          idx = 0;
        }

        ring[row * cols + col] = idx;
      }
    }

    this.cacheRows[0] = ring;
    int color2 = (214 << 16) + (234 << 8) + 250;
    int size2;
    int rows2 = size2 = rows = GameData.effectSizes[4];
    int[] ring2 = new int[size2 * rows];
    int center2 = rows2 / 2;

    int row;
    for(col = 0; col < rows; ++col) {
      for(row = 0; row < rows2; ++row) {
        if ((dist = isqrt((row - center2) * (row - center2) + (col - center2) * (col - center2))) < center2) {
          dist = color2 + (255 - 255 * dist / center2 << 24);
        } else {
          dist = 0;
        }

        ring2[col * rows2 + row] = dist;
      }
    }

    this.cacheRows[4] = ring2;
    int color3 = (235 << 16) + 29440 + 2;
    rows2 = rows = size2 = GameData.effectSizes[1];
    center = rows / 2;

    int alpha;
    int layer;
    for(pad = 0; pad < 3; ++pad) {
      int[] layerPixels = new int[rows * size2];
      // Three copies differ only in alpha: 153, 150 and 147.
      alpha = 153 - pad * 3;

      for(row = 0; row < rows; ++row) {
        for(layer = 0; layer < rows2; ++layer) {
          if ((dist = isqrt((layer - center) * (layer - center) + (row - center) * (row - center))) < center) {
            idx = color3 + (alpha << 24);
          } else {
            idx = 0;
          }

          layerPixels[row * rows2 + layer] = idx;
        }
      }

      this.cacheRows[1 + pad] = layerPixels;
    }

    int color4 = 0 + 65280 + 0;
    rows2 = rows = size2 = GameData.effectSizes[5];

    for(layer = 0; layer < 3; ++layer) {
      int[] bars = new int[rows * size2];
      alpha = 153 - layer * 3;

      for(int y = 0; y < rows; ++y) {
        for(pad = 0; pad < rows2; ++pad) {
          // Opaque where the column or the row lies in 4 to 11, which forms a plus shape.
          if (pad > 3 && pad < 12 || y > 3 && y < 12) {
            dist = color4 + (alpha << 24);
          } else {
            dist = 0;
          }

          bars[y * rows2 + pad] = dist;
        }
      }

      this.cacheRows[5 + layer] = bars;
    }

    this.cacheRows[9] = this.recolorImage(this.images[174], 127L);
    // Each source image is released once its pixels are cached.
    this.images[174] = null;
    this.cacheRows[8] = this.recolorImage(this.images[170], 127L);
    this.images[170] = null;
    this.cacheRows[10] = this.recolorImage(this.images[177], 175L);
    this.images[177] = null;
  }

  public final void setPendingState(byte pending) {
    this.lastMoveX = 20;
    this.inputKey = pending;
  }

  public final void updateCamera2() {
    if (this.followHero) {
      this.selectedUnit.moveTo(this.cursorCol, this.cursorRow);
    }

    this.updateCursorSpot();
  }

  public final Sprite findActorAt(int x, int y) {
    for(int idx = 0; idx < this.altObjects.size(); ++idx) {
      Sprite unit = (Sprite)this.altObjects.elementAt(idx);
      int pad1 = 0;
      int pad2 = 0;
      // Returns the first visible unit whose tile rectangle holds the point, so list order settles
      // overlaps.
      if (x >= unit.tileX && x < unit.tileX + unit.tileWidth && y >= unit.tileY && y < unit.tileY + unit.tileHeight && !unit.hidden) {
        return unit;
      }
    }

    return null;
  }

  public final void addMessage(AppRegistry message) {
    // Immediate messages are never queued.
    if (!message.immediate) {
      this.effects2.addElement(message);
    }
  }

  public final boolean handleMenuKey(int key) {
    // Kinds 0 to 2 first try slots 3 to 5. A true result means the key was consumed.
    switch(key) {
    case 0:
      return this.activateSlot(3);
    case 1:
      return this.activateSlot(4);
    case 2:
      return this.activateSlot(5);
    default:
      return false;
    }
  }

  public final void updateInput() {
    if (this.backPressed) {
      // The root menu is its own parent, so back at the root ends the turn check instead.
      if (this.actionMenu.parent != this.actionMenu) {
        this.actionMenu.visible = false;
        this.actionMenu = this.actionMenu.parent;
        this.actionMenu.visible = true;
      } else {
        this.checkTurnEnd();
      }

    } else {
      if (this.actionPressed) {
        this.actionMenu.selectPrevious();
      }

      // Moving down skips the confirm check in the same tick.
      if (this.attackPressed) {
        this.actionMenu.selectNext();
      } else {
        if (this.actionPressed2 && this.actionMenu.selected.enabled) {
          if (this.handleMenuKey(this.actionMenu.selected.kind)) {
            return;
          }

          this.actionMenu.visible = false;
          switch(this.actionMenu.selected.kind) {
          // Reached only when handleMenuKey returned false for this kind.
          case 0:
          case 1:
            this.startMoveSelection();
            this.startTransition(this.actionMenu.selected.transitionId);
            return;
          case 2:
            this.setPendingState((byte)4);
            this.addMessage(new BattleEvent(this.selectedUnit, this.actionMenu.selected.actionId, this.cursorCol, this.cursorRow));
            this.addMessage(new BattleEvent(this.selectedUnit, 19, 200, 0));
            this.startTransition(this.actionMenu.selected.transitionId);
            return;
          case 5:
            this.actionMenu = this.actionMenu.selected.submenu;
            this.actionMenu.visible = true;
            // A mode 1 submenu activates slot 6 straight away.
            if (this.actionMenu.mode == 1) {
              this.activateSlot(6);
              return;
            }
            break;
          default:
            this.startAttackSelection();
            this.startTransition(this.actionMenu.selected.transitionId);
          }
        }

      }
    }
  }
}
