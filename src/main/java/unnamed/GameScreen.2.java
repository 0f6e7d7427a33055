package unnamed;

import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// Main game canvas: frame rendering, the state machine, input flag resets and the
// movement and attack checks for units.
public final class GameScreen extends GameCanvas implements Runnable, GameData {
    public int level;
    public boolean needsRedraw;
    public String payCode = "8";
    public String payTarget = "YOUR_SERVICE_NUMBER";
    public Random random = new Random(System.currentTimeMillis());
    public final Background background = new Background();
    public Config config = new Config();
    public int[][] tables = new int[15][];
    public int curHp;
    public int counter;
    public int cost;
    public int bonus2;
    public int barHeight;
    public int state = 1;
    public Panel loadPanel;
    public Panel hud;
    public Panel unitPanel;
    public Panel hudPanel;
    public Panel progressPanel;
    public Panel infoPanel;
    public Panel extPanel;
    public Panel dialogPanel;
    public Panel menuPanel;
    public byte direction;
    public boolean pendingIntro;
    public Panel bannerPanel;
    public Panel hudPanel2;
    public TextTable texts = null;
    public long baseTime = 0L;
    public boolean cancelHeld = false;
    public boolean leftHeld = false;
    public boolean rightHeld = false;
    public boolean attackPressed = false;
    public boolean keyHeld = false;
    public boolean upPressed = false;
    public boolean downPressed = false;
    public boolean actionPressed = false;
    public boolean actionPressed2 = false;
    public boolean keyFire = false;
    public boolean backPressed = false;
    public boolean anyKeyPressed = false;
    public boolean hashPressed = false;
    public int gameState = 0;
    public Image[] images = new Image[239];
    public Image cachedImage;
    public Image splashImage;
    public Image offscreen = Image.createImage(176, 208);
    public Graphics graphics = offscreen.getGraphics();
    public Image mapCache;
    public byte[] counters;
    public int[] countCache;
    public int[] indexCache;
    public int cursorX;
    public int cursorY;
    public int menuCursor;
    public boolean dirty;
    public Vector entitiesList;
    public Vector activeUnits;
    public Vector allies;
    public ActionMenu actionMenu;
    public int cameraX2;
    public int cameraY2;
    public byte[] flagCache;
    public byte[][] blocked;
    public int[][] frameData2;
    public boolean alertShown;
    public int cursorCol;
    public int cursorRow;
    public Vector altObjects;
    public Sprite selectedUnit;
    public int startX;
    public int startY;
    public int lastX;
    public int originX;
    public int originY;
    public Graphics screenGraphics;
    public int frameCounter;
    public byte[] menuMusic;
    public byte[] gameMusic;
    public int animTick;
    public final int levelCount;
    public long elapsedTime;
    public int cursorSprite;
    public boolean busy;
    public int spriteFrame;
    public int gold;
    public Sprite hoverUnit;
    public int clipRight;
    public byte inputKey;
    public int abilityIndex;
    public boolean busy2;
    public int fadeLevel;
    public Vector heroes;
    public boolean hasSave;
    public byte[] messageData;
    public int battleMode;
    public int checkpointIndex;
    public int stat;
    public Vector activeEnemies;
    public boolean bossAlive;
    public boolean firstRun;
    public byte[] levelLocked;

    public final void renderFrame() {
        if (Background.targetGraphics != null) {
            Background.targetGraphics.setFont(Background.font);
        }

        this.screenGraphics.setClip(0, 0, 176, 208);
        // Subtracting the current translation first makes this absolute: the net origin is (0, 6),
        // whatever earlier frames left behind. The 176x208 game area is drawn 6 px lower.
        this.screenGraphics.translate(-this.screenGraphics.getTranslateX(), 6 - this.screenGraphics.getTranslateY());
        Background.setDefaultFont(this.screenGraphics);
        this.applyShake(this.screenGraphics);
        // The top panel is drawn instead of the scene, never on top of it.
        int top = this.entitiesList.size() - 1;
        if (this.direction == 1) {
            this.screenGraphics.setClip(0, 0, 176, 208);
            this.screenGraphics.setColor(0);
            this.screenGraphics.fillRect(0, 0, 176, 208);
            this.screenGraphics.setColor(16777215);
            this.screenGraphics.drawString("游戏中按＃键可以获得", 88, 89, 17);
            this.screenGraphics.drawString("特别的功能，试试哦！", 88, 119, 17);
            this.hud.drawPanel(this.screenGraphics, -1, 1, false);
        } else if (this.direction == 2) {
            this.screenGraphics.setClip(0, 0, 176, 208);
            this.screenGraphics.setColor(0);
            this.screenGraphics.fillRect(0, 0, 176, 208);
            this.screenGraphics.setColor(16777215);
            if (this.menuCursor == 0) {
                this.screenGraphics.drawString("想要储存进度吗？", 88, 74, 17);
                this.screenGraphics.drawString("下次来玩直接选读取进度，", 88, 104, 17);
                this.screenGraphics.drawString("就可以接着玩下去.", 88, 134, 17);
            } else {
                this.screenGraphics.drawString("试试吧！", 88, 74, 17);
                this.screenGraphics.drawString("开启储存进度功能2元!", 88, 104, 17);
            }

            this.progressPanel.drawPanel(this.screenGraphics, 0, 1, false);
        } else if (top >= 0) {
            ((Panel)this.entitiesList.elementAt(top)).draw(this.screenGraphics);
        } else {
            this.drawScene(this.screenGraphics);
        }

        // The clip is widened to y -6..224 so that the 6 px strips above and below the game area
        // can be blacked out. Without this they would show whatever was drawn last.
        this.screenGraphics.setClip(0, -6, 176, 230);
        this.screenGraphics.setColor(0);
        this.screenGraphics.fillRect(0, -6, 176, 6);
        this.screenGraphics.fillRect(0, 208, 176, 6);
    }

    public final void updateFrame() {
        int top = this.entitiesList.size() - 1;
        // While an overlay (direction 1 or 2) is up, panels and the state machine are not updated.
        // Back always closes it and resets the cursor.
        if (this.direction > 0) {
            if (this.backPressed) {
                this.direction = 0;
                this.menuCursor = 0;
            }

            if (this.direction == 2) {
                if (this.upPressed || this.downPressed) {
                    // There are only two entries, so 1 - x toggles between 0 and 1.
                    this.menuCursor = 1 - this.menuCursor;
                    return;
                }

                // Only a successful validate closes the save prompt and stores the record.
                // Otherwise the prompt stays until back is pressed.
                if (this.keyFire && Validator.validate(this.payCode, this.payTarget, 0)) {
                    this.messageData[4] = 0;
                    this.direction = 0;
                    this.saveSystemRecord();
                    this.menuCursor = 0;
                    return;
                }
            }

        } else {
            // The topmost panel takes all input, and the state machine pauses until the list is
            // empty.
            if (top >= 0) {
                ((Panel)this.entitiesList.elementAt(top)).update();
                return;
            }
            this.runStateMachine();
        }
    }

    public final void runStateMachine() {
        switch(this.state) {
        case 1: {
            long waited;
            // waited is baseTime minus elapsedTime. prepareState copies baseTime into elapsedTime
            // for state 1, so the splash holds until 3000 ms pass or a key is pressed.
            if ((waited = this.baseTime - this.elapsedTime) < 3000L && !this.anyKeyPressed) {
                break;
            }
            this.screenGraphics.setClip(0, 0, 176, 208);
            this.screenGraphics.setColor(0);
            this.screenGraphics.fillRect(0, 0, 176, 208);
            this.screenGraphics.setColor(16777215);
            this.screenGraphics.drawString("资源载入中", 88, 104, 17);
            this.initLevelZero();
            this.clear();
            this.hudPanel.hideSprites(55, 56);
            this.hudPanel.hideSprites(157, 158);
            this.hudPanel.ready = true;
            this.hudPanel.refresh();
            // The masks are built from images 157 and 158 while those sprites are hidden.
            // Afterwards both ranges are shown again and only 55..55 is hidden, so that one ends
            // up hidden.
            this.frameData2[0] = this.makeMask(this.images[157], false);
            this.frameData2[2] = this.makeMask(this.images[158], false);
            this.hudPanel.showSprites(55, 56);
            this.hudPanel.showSprites(157, 158);
            this.hudPanel.hideSprites(55, 55);
            this.hudPanel.ready = false;
            this.loadPanel.refresh();
            return;
        }
        case 5:
            // Set by resetRender on level entry, so the hint overlay appears once for each level
            // start.
            if (this.pendingIntro) {
                this.direction = 1;
                this.pendingIntro = false;
            }

            this.updateTurn();

            for(int index = 0; index < this.activeUnits.size(); ++index) {
                Sprite unit = (Sprite)this.activeUnits.elementAt(index);
                unit.step();
            }
            break;
        case 9: {
            this.updateSprites();
            Sprite previous = null;

            for(int index = 0; index < this.heroes.size(); ++index) {
                Sprite hero = (Sprite)this.heroes.elementAt(index);
                // Each hero is linked to the one before it; the first is linked to null.
                hero.linkTo(previous);
                previous = hero;
            }

            Enumeration allyEnum = this.allies.elements();

            while(allyEnum.hasMoreElements()) {
                Sprite ally = (Sprite)allyEnum.nextElement();
                ally.tick();
            }

            for(int index = 0; index < this.activeUnits.size(); ++index) {
                Sprite unit = (Sprite)this.activeUnits.elementAt(index);
                unit.prepare();
                unit.step();
            }

            // Level state is reset only after this frame's units have stepped. This clears both
            // caches and switches to state 5.
            if (this.cursorX == this.countCache.length) {
                this.resetLevelState();
                return;
            }
            break;
        }
        case 101:
            if (this.anyKeyPressed) {
                this.state = 104;
                return;
            }
            break;
        case 102:
            if (this.anyKeyPressed) {
                this.exitBattle();
            }
            break;
        case 104:
            this.activateSlot(2);
            this.checkTurnEnd();
            // Non-hero alternate objects are parked at (0,0) and marked dead before drawFrame. The
            // loop below still steps them.
            if (this.flagCache[5] != 0 && this.gameState == 42) {
                for(int index = 0; index < this.altObjects.size(); ++index) {
                    Sprite other = (Sprite)this.altObjects.elementAt(index);
                    if (!this.heroes.contains(other)) {
                        other.setPosition(0, 0);
                        other.dead = true;
                    }
                }

                this.drawFrame();
            }

            for(int index = 0; index < this.altObjects.size(); ++index) {
                Sprite other = (Sprite)this.altObjects.elementAt(index);
                other.step();
            }
            break;
        default:
            break;
        }

    }

    public final void resetLevelState() {
        this.indexCache = null;
        this.countCache = null;
        this.state = 5;
    }

    public final void drawScene(Graphics g) {
        // After clear() the first call only prepares the state. prepareState sets needsRedraw, so
        // real drawing starts on the next frame.
        if (!this.needsRedraw) {
            this.prepareState();
            return;
        }
        this.drawState(g);
    }

    public final void drawState(Graphics g) {
        // animTick cycles through 0..5. Checks of < 3 make text blink with half the cycle on and
        // half off.
        ++this.animTick;
        if (this.animTick == 6) {
            this.animTick = 0;
        }

        switch(this.state) {
        case 1:
            this.drawSplash(g);
            return;
        case 5:
        case 9:
            this.render(g);
            this.drawBottomBar(g);
            this.drawUnitPanel(g);
            g.setClip(0, 0, 176, 208);
            g.setColor(0);
            this.background.drawText("按#键", 166, 9, 24);
            this.drawSideButtons(g);
            return;
        case 101:
            g.drawImage(this.offscreen, 0, 0, 20);
            if (this.alertShown && this.animTick < 3) {
                Background.setDefaultFont(g);
                this.background.drawText(this.texts.messages[5], 88, 185, 17);
                return;
            }
            break;
        case 102:
            g.drawImage(this.offscreen, 0, 0, 20);
            this.background.drawText("游戏失败！", 88, 50, 17);
            if (this.animTick < 3) {
                Background.setDefaultFont(g);
                this.background.drawText(this.texts.messages[5], 88, 185, 17);
            }
            break;
        case 104:
            this.render(g);
            g.setClip(0, 0, 176, 208);
            if (this.selectedUnit != null && this.levelLocked[this.selectedUnit.team] == 0 && this.actionMenu != null && !this.actionMenu.active && this.activeEnemies.size() <= 0) {
                // The cursor is placed by 16 px tiles plus a fixed 17 px offset minus the camera.
                // animTick/3 bobs it by 0 or 1 px. Example: col 3, cameraX2 0, animTick 4 gives
                // 48+9+8+1 = 66.
                g.drawImage(this.images[this.cursorSprite], this.cursorCol * 16 + 9 - this.cameraX2 + 8 + this.animTick / 3, this.cursorRow * 16 + 9 - this.cameraY2 + 8 + this.animTick / 3, 0);
                // busy means the spot under the cursor is not a valid target, so image 161 is laid
                // over the cursor.
                if (this.busy) {
                    g.drawImage(this.images[161], this.cursorCol * 16 + 9 - this.cameraX2 + 8 + this.animTick / 3, this.cursorRow * 16 + 9 - this.cameraY2 + 8 + this.animTick / 3, 0);
                }
            }

            this.updateParticles();
            this.drawParticles(g);
            this.background.drawText(this.texts.messages[6] + this.gold, 10, 9, 0);

            for(int index = 0; index < this.heroes.size(); ++index) {
                Sprite hero = (Sprite)this.heroes.elementAt(index);
                g.drawImage(this.images[GameData.unitTable[hero.kind][9]], 10, 24 + index * 23, 0);
                g.setColor(0, 0, 0);
                if (hero == this.selectedUnit) {
                    g.setColor(0, 170, 0);
                }

                if (hero.dead) {
                    g.setColor(255, 0, 0);
                }

                g.drawRect(10, 24 + index * 23, 20, 20);
                this.curHp = hero.getStat(0);
                this.counter = hero.getStat(14);
                // The bar is 21 px tall and fills from the bottom, using integer division.
                // Example: 30 of 60 HP gives 10 px, drawn from y+11. A maximum (stat 14) of 0
                // would divide by zero.
                this.barHeight = this.curHp * 21 / this.counter;
                g.setColor(0, 50, 0);
                g.fillRect(32, 24 + index * 23, 2, 21);
                g.setColor(0, 255, 0);
                g.fillRect(32, 24 + index * 23 + 21 - this.barHeight, 2, this.barHeight);
                // Kinds 0 and 1 get no second bar; the others show stat 1 against stat 15.
                if (hero.kind != 1 && hero.kind != 0) {
                    this.cost = hero.getStat(1);
                    this.bonus2 = hero.getStat(15);
                    this.barHeight = this.cost * 21 / this.bonus2;
                    g.setColor(0, 0, 50);
                    g.fillRect(35, 24 + index * 23, 2, 21);
                    g.setColor(0, 0, 255);
                    g.fillRect(35, 24 + index * 23 + 21 - this.barHeight, 2, this.barHeight);
                }
            }

            // fadeLevel moves in steps of 4 between 0 and 24. While busy2 is set the icon slides
            // fully in; otherwise it slides right until only 8 of its 22 clipped pixels stay on
            // screen (144+24 = 168).
            if (this.busy2) {
                if (this.fadeLevel > 0) {
                    this.fadeLevel -= 4;
                }
            } else if (this.fadeLevel < 24) {
                this.fadeLevel += 4;
            }

            if (this.abilityIndex >= 0) {
                g.setClip(144 + this.fadeLevel, 10, 22, 24);
                // iconTable[i][1] picks a 21 px frame from a sheet: shifting the image left by
                // that many frames lines the chosen one up with the clip.
                g.drawImage(this.images[GameData.iconTable[this.abilityIndex][0]], 144 - GameData.iconTable[this.abilityIndex][1] * 21 + this.fadeLevel, 11, 0);
                g.setColor(0, 0, 0);
                g.drawRect(144 + this.fadeLevel, 10, 21, 21);
                g.setClip(0, 0, 176, 208);
            }

            this.drawBottomBar(g);
            this.drawUnitPanel(g);
            this.drawSideButtons(g);
            return;
        default:
            break;
        }

    }

    public final void resetRender() {
        switch(this.state) {
        case 5:
            // This loop only ends if dispose removes the panel from entitiesList. It always reads
            // index 0, so a panel that stays would be disposed forever.
            while(this.entitiesList.size() > 0) {
                ((Panel)this.entitiesList.elementAt(0)).dispose();
            }

            this.clear();
            this.enterLevel(this.battleMode, this.checkpointIndex);
            this.hasSave = true;
            this.pendingIntro = true;
            break;
        default:
            break;
        }
        this.prepareState();
    }

    public final void clear() {
        this.cachedImage = null;
        this.hasSave = false;
        this.needsRedraw = false;
    }

    public final void prepareState() {
        this.needsRedraw = true;
        switch(this.state) {
        case 1:
            this.elapsedTime = this.baseTime;
            break;
        case 5:
        case 8:
        case 9:
            this.hudPanel.clear();
            this.hudPanel.load(this.menuMusic);
            this.hudPanel.refresh();
            this.setMusicTrack(1);
            // The 176x208 map cache is created only once and then kept across states.
            if (this.mapCache == null) {
                this.mapCache = Image.createImage(176, 208);
                this.mapCache.getGraphics();
                return;
            }
            break;
        case 104:
            this.hudPanel.clear();
            this.hudPanel.load(this.gameMusic);
            this.hudPanel.refresh();
            if (this.mapCache == null) {
                this.mapCache = Image.createImage(176, 208);
                this.mapCache.getGraphics();
                return;
            }
            break;
        default:
            break;
        }

    }

    /**
     * The remainder lies in (-bound, bound), and abs folds it into 0..bound-1. bound must not be
     * 0.
     */
    public final int randomInt(int bound) {
        return Math.abs(this.random.nextInt() % bound);
    }

    /**
     * Touch flags are left untouched here. Both reset methods clear gameState.
     */
    public final void resetInputFlags() {
        this.keyHeld = false;
        this.upPressed = false;
        this.downPressed = false;
        this.actionPressed = false;
        this.actionPressed2 = false;
        this.keyFire = false;
        this.hashPressed = false;
        this.backPressed = false;
        this.anyKeyPressed = false;
        this.gameState = 0;
    }

    public final void resetTouchFlags() {
        this.cancelHeld = false;
        this.leftHeld = false;
        this.rightHeld = false;
        this.attackPressed = false;
        this.gameState = 0;
    }

    public final boolean activateSlot(int slot) {
        // Each slot fires once, because counters[slot] stays 1, and only while messageData[3] is
        // nonzero. The dimmed render goes into offscreen, which states 101 and 102 then draw as
        // their backdrop.
        if (this.counters[slot] == 0 && this.messageData[3] != 0) {
            this.counters[slot] = 1;
            this.hoverUnit = null;
            this.render(this.graphics);
            this.applyChannelFilter(this.graphics, 6, 6, 6, 60);
            // Cleared so the next drawScene goes through prepareState again.
            this.needsRedraw = false;
            this.unitPanel.slot = slot;
            this.unitPanel.refresh();
            return true;
        } else {
            return false;
        }
    }

    public final void drawSplash(Graphics g) {
        long startTime = 0L;
        g.setColor(16777215);
        g.fillRect(0, 0, 176, 208);
        g.drawImage(this.splashImage, 88, 104, 3);
    }

    public final void updateCursorSpot() {
        this.hoverUnit = this.findActorAt(this.cursorCol, this.cursorRow);
        this.cursorSprite = 159;
        // The default is a valid move cursor (159). Each case below may raise busy.
        this.busy = false;
        int kind;
        switch(kind = this.actionMenu.option.kind) {
        case 0:
            if (this.selectedUnit.points.length / 2 > this.selectedUnit.getStat(2)) {
                this.busy = true;
            }

            if (this.hoverUnit == null) {
                this.cursorSprite = 159;
                this.busy = this.canReachCell(this.selectedUnit, this.hoverUnit, this.cursorCol, this.cursorRow);
                break;
            }
            this.cursorSprite = 160;
            this.busy = this.canPassThrough(this.selectedUnit, this.hoverUnit, this.cursorCol, this.cursorRow);
            break;
        case 1:
            this.cursorSprite = 159;
            this.busy = this.canReachCell(this.selectedUnit, this.hoverUnit, this.cursorCol, this.cursorRow);
            break;
        case 4:
            this.cursorSprite = 163;
            if (this.hoverUnit != null && this.hoverUnit.team != this.selectedUnit.team && !this.isOutOfRange(this.selectedUnit, this.hoverUnit, this.cursorCol, this.cursorRow)) {
                break;
            }

            this.busy = true;
            break;
        case 7:
        case 10:
            if (this.hoverUnit != null && this.hoverUnit.team != this.selectedUnit.team && !this.isOutOfRange(this.selectedUnit, this.hoverUnit, this.cursorCol, this.cursorRow)) {
                break;
            }

            this.busy = true;
            break;
        case 8:
            this.busy = true;
            // Kind 8 is valid on an in-range unit of the same team, or on kinds 13 or 10 from any
            // team.
            if (this.hoverUnit != null && !this.isOutOfRange(this.selectedUnit, this.hoverUnit, this.cursorCol, this.cursorRow) && (this.hoverUnit.team == this.selectedUnit.team || this.hoverUnit.kind == 13 || this.hoverUnit.kind == 10)) {
                this.busy = false;
            }
            break;
        case 11:
        case 18:
            if (this.hoverUnit != null && !this.hoverUnit.dead && this.hoverUnit.team != this.selectedUnit.team && !this.isOutOfRange(this.selectedUnit, this.hoverUnit, this.cursorCol, this.cursorRow)) {
                break;
            }

            this.busy = true;
            break;
        case 13:
        case 19:
        case 20:
        case 21:
            if (this.hoverUnit == null || this.hoverUnit.dead || this.hoverUnit.team != this.selectedUnit.team || this.isOutOfRange(this.selectedUnit, this.hoverUnit, this.cursorCol, this.cursorRow)) {
                this.busy = true;
            }
            break;
        default:
            // In this case blocked is indexed by absolute cursor position; a value of 1 without a
            // unit is not a valid spot.
            if (this.hoverUnit == null && this.blocked[this.cursorRow][this.cursorCol] == 1 || this.isOutOfRange(this.selectedUnit, this.hoverUnit, this.cursorCol, this.cursorRow) || this.isFreeTile(this.selectedUnit, this.hoverUnit, this.cursorCol, this.cursorRow)) {
                this.busy = true;
            }
            break;
        }

        // This runs after the switch, so every option kind of 7 or more shows cursor 162, whatever
        // the case above picked.
        if (kind >= 7) {
            this.cursorSprite = 162;
        }

        // A unit that is not targetable makes the spot invalid for every option kind. This is
        // checked last so no case can clear it.
        if (this.hoverUnit != null && !this.hoverUnit.targetable) {
            this.busy = true;
        }

    }

    public final boolean isFreeTile(Sprite actor, Sprite target, int col, int row) {
        // Unlike the default case in updateCursorSpot, blocked is indexed here relative to
        // originX/originY. Values of 1000 or more count as free only when no unit stands there.
        return target == null && this.blocked[row - this.originY][col - this.originX] >= 1000;
    }

    public final boolean isOutOfRange(Sprite actor, Sprite target, int col, int row) {
        // Range is Manhattan distance in tiles. Example: actor at (2,3), cell (5,1) gives 3+2 = 5,
        // which is out of range if stat 18 is below 5.
        return Math.abs(col - actor.tileX) + Math.abs(row - actor.tileY) > actor.getStat(18);
    }

    public final boolean canReachCell(Sprite actor, Sprite target, int col, int row) {
        // Target and cell are not used. Only power of 1000 or more, or half the length of points
        // above stat 2, decides the result.
        return actor.power >= 1000 || actor.points.length / 2 > actor.getStat(2);
    }

    public final boolean canPassThrough(Sprite actor, Sprite target, int col, int row) {
        // This is looser than canReachCell: it passes for no target or a same-team target, for
        // power of 2000 or more, and it uses >= instead of >.
        return target == null || actor.team == target.team || actor.power >= 2000 || actor.points.length / 2 >= actor.getStat(2);
    }

    public final void drawUnitPanel(Graphics g) {
        if (this.state == 104) {
            if (this.actionMenu != null && this.actionMenu.active && this.activeEnemies.size() <= 0) {
                this.actionMenu.draw(g);
                return;
            }
            if (this.clipRight > 0) {
                g.setClip(0, 0, 176, 208);
                --this.clipRight;
                this.background.drawText(this.texts.labels[this.inputKey], 88, 182, 17);
                return;
            }
            if (this.hoverUnit != null) {
                g.drawImage(this.images[GameData.unitTable[this.hoverUnit.kind][9]], 8, 180, 0);
                Background.setDefaultFont(g);
                g.setColor(47, 222, 0);
                this.curHp = this.hoverUnit.getStat(0);
                this.counter = this.hoverUnit.getStat(14);
                this.cost = this.hoverUnit.getStat(1);
                this.bonus2 = this.hoverUnit.getStat(15);
                if (this.hoverUnit.isFlying()) {
                    // Bars are 40 px wide. Example: 45 of 60 HP gives 30 px. Flying units show HP
                    // and a second bar at y 182/191; others show one bar at y 187.
                    g.fillRect(121, 182, this.curHp * 40 / this.counter, 6);
                    g.setColor(23, 109, 0);
                    g.drawRect(121, 181, 40, 7);
                    g.setColor(0, 53, 252);
                    g.fillRect(121, 191, this.cost * 40 / this.bonus2, 6);
                    g.setColor(0, 29, 137);
                    g.drawRect(121, 190, 40, 7);
                } else {
                    g.fillRect(121, 187, this.curHp * 40 / this.counter, 6);
                    g.setColor(23, 109, 0);
                    g.drawRect(121, 186, 40, 7);
                }

                int iconRow = 0;
                Enumeration skillEnum = this.hoverUnit.skills.entries.elements();

                while(skillEnum.hasMoreElements()) {
                    int[] entry;
                    int icon;
                    // Entries with a negative entry[4] have no icon and take no row. Icons stack
                    // upward in 21 px steps from y 135.
                    if ((icon = (entry = (int[])skillEnum.nextElement())[4]) >= 0) {
                        g.setClip(146, 135 - iconRow * 21, 21, 24);
                        g.drawImage(this.images[GameData.iconTable[icon][0]], 146 - GameData.iconTable[icon][1] * 21, 135 - iconRow * 21, 0);
                        ++iconRow;
                    }
                }
            }
        } else if (this.clipRight > 0) {
            g.setClip(0, 0, 176, 208);
            --this.clipRight;
            this.background.drawText(this.texts.labels[this.inputKey], 88, 182, 17);
        }
    }

    public final void drawBottomBar(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.drawImage(this.images[12], 9, 0, 20);
        g.drawImage(this.images[10], 0, 0, 20);
        g.drawImage(this.images[11], 176, 0, 24);
        // The bottom image is clipped to its last 10 rows, except while an alert is up with a unit
        // or an active menu on the screen. Anchor 36 is BOTTOM|LEFT.
        if (!this.alertShown || g == this.graphics || this.alertShown && this.hoverUnit == null && (this.actionMenu == null || !this.actionMenu.active)) {
            g.setClip(0, 199, 176, 10);
        }

        g.drawImage(this.images[9], 0, 208, 36);
    }

    public final void drawSideButtons(Graphics g) {
        if (this.state != 104) {
            if (this.state != 9) {
                // Image 8 is a strip of buttons. Drawing it at 129 behind a 12x10 clip at 153
                // shows the part 24 px in; 141 shows 12 px in, and -25 with a clip at 11 shows 36
                // px in.
                g.setClip(153, 187, 12, 10);
                g.drawImage(this.images[8], 129, 187, 0);
                return;
            }
        } else if (this.bossAlive || this.firstRun) {
            int buttonY = 187;
            if (this.hoverUnit != null || this.actionMenu != null && this.actionMenu.active) {
                // Raised to 160 so the buttons clear the unit info or menu drawn at the bottom.
                buttonY = 160;
            }

            g.setClip(153, buttonY, 12, 10);
            if (this.selectedUnit != null && this.levelLocked[this.selectedUnit.team] != 0 || this.actionMenu != null && this.actionMenu.active && this.actionMenu.parent == this.actionMenu || this.activeEnemies.size() > 0) {
                g.drawImage(this.images[8], 129, buttonY, 0);
            } else {
                g.drawImage(this.images[8], 141, buttonY, 0);
            }

            if (this.selectedUnit != null && this.levelLocked[this.selectedUnit.team] == 0) {
                g.setClip(11, buttonY, 12, 10);
                g.drawImage(this.images[8], -25, buttonY, 0);
            }
        }

    }

    public final void updateTurn() {
        // Back takes priority over # in the same frame. Either one skips the unit updates.
        if (this.backPressed) {
            this.handleBack();
            return;
        }
        if (this.hashPressed) {
            this.needsRedraw = false;
            this.menuPanel.refresh();
            return;
        }
        // -1 means nothing is pending; the entry is cleared once and then reset.
        if (this.spriteFrame != -1) {
            this.clearEntry(this.spriteFrame);
            this.spriteFrame = -1;
        }

        Sprite previous = null;

        for(int index = 0; index < this.heroes.size(); ++index) {
            Sprite hero = (Sprite)this.heroes.elementAt(index);
            hero.linkTo(previous);
            previous = hero;
        }

        for(int index = 0; index < this.allies.size(); ++index) {
            Sprite ally = (Sprite)this.allies.elementAt(index);
            ally.tick();
        }

        for(int index = 0; index < this.activeUnits.size(); ++index) {
            Sprite unit = (Sprite)this.activeUnits.elementAt(index);
            unit.prepare();
        }

        // While dirty is set, the map setup replaces trigger handling for this frame.
        if (this.dirty) {
            this.setupBattleMap();
            return;
        }
        this.handleTriggers();
    }
}
