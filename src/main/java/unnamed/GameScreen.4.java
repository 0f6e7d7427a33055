package unnamed;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/* GameScreen — battle screen of the game.
   This part holds cursor input, the battle event queue,
   the turn order between sides and the computer-controlled turns. */
public final class GameScreen extends GameCanvas implements Runnable, GameTables
{
  public int level;
  public boolean needsRedraw;
  public String code = "501277";
  private boolean paused = false;
  public Animator hud;
  public Animator hudPanel;
  public Animator dialogPanel;
  public Animator dialog;
  public LevelData texts = null;
  // Key state flags.
  public boolean attackPressed = false;
  public boolean downHeld2 = false;
  public boolean actionHeld = false;
  public boolean actionPressed = false;
  public boolean actionPressed2 = false;
  public boolean keyFire = false;
  public boolean backPressed = false;
  // The drawing canvas we paint on.
  public Graphics graphics = offscreen.getGraphics();
  public Vector effects;
  public Vector effects2;
  public Vector pickups;
  public ActionMenu actionMenu;
  public byte[][] blocked;
  public int cursorCol;
  public int cursorRow;
  // Units currently in the battle, allies and enemies.
  public Vector altObjects;
  public Actor selectedUnit;
  public int viewLeft;
  public int minY;
  public int elapsed;
  public int maxHealth;
  public int maxEnergy;
  public int clipX;
  public int clipY;
  public int clipBottom;
  public int originX;
  public int originY;
  public int viewTop;
  public int viewRight;
  public int viewBottom;
  public int scrollX;
  public int scrollY;
  public int phaseLimit;
  public int phase;
  public boolean busy;
  public int gold;
  public boolean followHero;
  public Actor hoverUnit;
  public int abilityIndex;
  public boolean busy2;
  public int fadeLevel;
  // Index of the side whose turn it is.
  public int currentIdx;
  public int damage;
  public int battleMode;
  // Queue of pending battle events.
  public Vector activeEnemies;
  public Random random2;
  public int[] candidates;
  public int[] candidateTypes;
  public byte[] levelLocked;
  public boolean debugMode;
  public byte difficulty2;
  public BattleEvent activeAction;
  public Vector cachedSprites;
  public int actionTimer;
  public Actor enemySprite;

  public final void processInput()
  {
    int action = actionMenu.info.kind;

    // Back key: drop the last remembered target tile,
    // otherwise reopen the action menu.
    if (backPressed) {
      // Back first undoes remembered multi-target tiles one at a time. The menu reopens only when
      // none are left.
      if (cachedSprites.size() > 0) {
        cachedSprites.removeElementAt(cachedSprites.size() - 1);
        return;
      }
      actionMenu.ready = true;
      followHero = false;
      busy2 = false;
      return;
    }

    // Arrow keys: move the tile cursor within the view bounds.
    if (actionPressed) {
      // The cursor stays within viewLeft to viewLeft + maxHealth - 1 columns and minY to minY +
      // maxEnergy - 1 rows.
      if (cursorCol < viewLeft + maxHealth - 1) {
        cursorCol++;
        updateCamera2();
      }
      return;
    }

    if (attackPressed) {
      if (cursorCol > viewLeft) {
        cursorCol--;
        updateCamera2();
      }
      return;
    }

    if (actionHeld) {
      if (cursorRow < minY + maxEnergy - 1) {
        cursorRow++;
        updateCamera2();
      }
      return;
    }

    if (downHeld2) {
      if (cursorRow > minY) {
        cursorRow--;
        updateCamera2();
      }
      return;
    }

    // OK key
    if (actionPressed2) {
      if (busy) return;

      // The first OK press while phase is below phaseLimit only jumps phase to the limit. The
      // action is queued on a later press.
      if (phase != phaseLimit) {
        phase = phaseLimit;
        return;
      }

      followHero = false;
      busy2 = false;

      // Queue the chosen action
      switch (action) {
        case 0: {
          enqueueAction(new BattleEvent(selectedUnit, 0, cursorCol, cursorRow));
          if (hoverUnit != null) {
            // Number of follow-up events: (stat 40 - 1) / 3 + 1.
            int count = (selectedUnit.stats.values[40] - 1) / 3 + 1;
            for (int k = 0; k < count; k++) {
              enqueueAction(new BattleEvent(selectedUnit, actionMenu.info.subtype, cursorCol, cursorRow));
            }
            enqueueAction(new BattleEvent(selectedUnit, 19, 500, 0));
            return;
          }
          // slots holds two bytes per step, so slots.length / 2 is the step count. Event 19 is
          // queued right away only when stat 2 is no more than that count.
          if (selectedUnit.countOf(2) <= selectedUnit.slots.length / 2) {
            enqueueAction(new BattleEvent(selectedUnit, 19, 0, 0));
            return;
          }
          break;
        }

        case 1:
          enqueueAction(new BattleEvent(selectedUnit, actionMenu.info.subtype, cursorCol, cursorRow));
          if (selectedUnit.countOf(2) <= selectedUnit.slots.length / 2) {
            enqueueAction(new BattleEvent(selectedUnit, 19, 0, 0));
            return;
          }
          break;

        case 4: {
          // Multi-target action: the number of tiles depends on stat 43.
          int count = (selectedUnit.stats.values[43] - 1) / 3 + 1;

          // The last tile is the cursor itself, so only count - 1 are remembered. With stat 43 =
          // 7, count is 3: two presses store tiles and the third queues all three.
          if (cachedSprites.size() >= count - 1) {
            // All tiles chosen: queue one event per remembered tile.
            for (int i = 0; i < cachedSprites.size(); i++) {
              int[] slot = (int[]) cachedSprites.elementAt(i);
              enqueueAction(new BattleEvent(selectedUnit, actionMenu.info.subtype, slot[0], slot[1]));
            }
            cachedSprites.removeAllElements();
            enqueueAction(new BattleEvent(selectedUnit, actionMenu.info.subtype, cursorCol, cursorRow));
            enqueueAction(new BattleEvent(selectedUnit, 19, 500, 0));
            enemySprite = null;
            return;
          }

          // Tiles remaining: remember this tile and stay in target mode.
          busy2 = true;
          int[] rec = new int[2];
          rec[0] = cursorCol;
          rec[1] = cursorRow;
          cachedSprites.addElement(rec);
          return;
        }
        default:
          enqueueAction(new BattleEvent(selectedUnit, actionMenu.info.subtype, cursorCol, cursorRow));
          enqueueAction(new BattleEvent(selectedUnit, 19, 500, 0));
          enemySprite = null;
          break;
      }
    }
  }

  public final void openActionMenu()
  {
    actionMenu = buildActionMenu();
    actionMenu.ready = true;
    busy2 = false;
    followHero = false;
    // Every item is enabled only while the unit's stat 2 is positive.
    boolean enabled = selectedUnit.countOf(2) > 0;
    Enumeration enumeration = actionMenu.items.elements();

    while (enumeration.hasMoreElements()) {
      ((ActionMenuItem) enumeration.nextElement()).enabled = enabled;
    }
  }

  public final void startTransition(int destination)
  {
    abilityIndex = destination;
    busy2      = true;
    fadeLevel  = 24;
  }

  public final ActionMenu buildActionMenu()
  {
    effects.removeAllElements();
    ActionMenu menu = new ActionMenu(this, 0);
    effects.addElement(menu);
    menu.setBounds(33, 180, 88, 160);
    int armySpace = selectedUnit.countOf(2);

    if (selectedUnit.countOf(40) != 0
            || selectedUnit.countOf(41) != 0
            || selectedUnit.countOf(42) != 0)
    {
      menu.addItem(164, 0, texts.icons[0], 0, 1, 1, null, armySpace > 0);
    }

    if (selectedUnit.countOf(45) != 0
            || selectedUnit.countOf(44) != 0
            || selectedUnit.countOf(43) != 0)
    {
      menu.addItem(164, 5, texts.icons[5], 4, 18, 18, null, armySpace > 0);
    }

    // Submenu with the table entries 2..16.
    if (selectedUnit.countOf(51) > 1
            || selectedUnit.countOf(54) > 1
            || selectedUnit.countOf(50) > 1
            || selectedUnit.countOf(47) > 1
            || selectedUnit.countOf(48) > 1)
    {
      ActionMenu submenu = new ActionMenu(this, 1);
      menu.addItem(164, 4, texts.icons[4], 5, -1, -1, submenu, true);
      submenu.parent = menu;
      effects.addElement(submenu);
      submenu.setBounds(33, 180, 88, 160);
      int funds = selectedUnit.countOf(1);

      // Entries 7..21 map to table rows 2..16 and labels 0..14, and labels[15] is appended after
      // the cost. An item is enabled only when stat 1 covers the level-scaled cost.
      for (int entry = 7; entry <= 21; entry++) {
        int item = entry - 7 + 2;
        if (selectedUnit.countOf(GameTables.table[item][3]) > GameTables.table[item][4]) {
          int cost = scaleByLevel(GameTables.table[item][2], selectedUnit, item);
          submenu.addItem(165, entry - 7, new StringBuffer().append(texts.labels[entry - 7]).append(cost).append(texts.labels[15]).toString(), entry,
            2 + entry - 7, 3 + entry - 7, null, funds >= cost);
        }
      }

      // This item points back to the parent menu instead of a new submenu.
      submenu.addItem(164, 3, texts.icons[3], 5, -1, -1, submenu.parent, true);
    }

    menu.addItem(164, 1, texts.icons[1], 1, 0, 0, null, armySpace > 0);
    menu.addItem(164, 2, texts.icons[2], 2, 17, 2, null, armySpace > 0);
    return menu;
  }

  public final void startMoveSelection()
  {
    phase = 0;
    phaseLimit = selectedUnit.countOf(2);
    planPath(selectedUnit);
    followHero = true;
    updateCamera2();
  }

  public final void startAttackSelection()
  {
    phase = 0;
    phaseLimit = selectedUnit.stats.values[18];
    followHero = false;
    updateCursorSpot();
  }

  // Decide who won, or hand the turn on.
  public final void checkTurnEnd()
  {
    int side = -1;
    boolean found = false;

    // Battle mode -12: once a type-7 unit is dead, it is revived
    // once at the position of the type-1 unit.
    if (battleMode == -12 && !debugMode)
    {
      for (int i = 0; i < altObjects.size(); i++)
      {
        Actor u = (Actor)altObjects.elementAt(i);
        if (u.type == 7 && u.dead)
        {
          // This flag is set before reviving, so the revive happens at most once. While it is set,
          // the win event below is never queued and processQueue returns without running events.
          debugMode  = true;
          Actor boss = null;
          Actor hero = null;
          for (int j = 0; j < altObjects.size(); j++)
          {
            Actor uu = (Actor)altObjects.elementAt(j);
            if (uu.type == 7) boss = uu;
            if (uu.type == 1) hero = uu;
          }
          boss.dead = false;
          // Pixel position divided by 16 gives the tile, so posX 48 is column 3.
          BattleEvent a = new BattleEvent(boss, 10, hero.posX / 16, hero.posY / 16);
          enqueueAction(new ItemUse(a));
          return;
        }
      }
    }

    // A side wins when no playable living unit of another side remains.
    for (int i = 0; i < altObjects.size(); i++)
    {
      Actor u = (Actor)altObjects.elementAt(i);
      // The first living unit fixes the candidate side, whether or not it is playable. Any later
      // living playable unit of another side cancels the win. With no living units, nothing is
      // queued.
      if (!u.dead)
      {
        if (found)
        {
          if (u.side != side && u.playable)
          {
            found = false;
            break;
          }
        }
        else
        {
          side = u.side;
          found = true;
        }
      }
    }

    if (found && !debugMode)
    {
      // Event 20 carries the winning side.
      enqueueAction(new BattleEvent(null, 20, side, 0));
    }
  }

  public final void drawFrame()
  {
    render(graphics);
    applyChannelFilter(graphics, 6, 6, 6, 60);
    needsRedraw = false;
    hud.stop();
  }

  // Process the queue of pending battle events, or the input of the current side.
  public final void processQueue()
  {
    // While any event is queued, no side's input or computer turn runs.
    if (activeEnemies.size() > 0)
    {
      if (backPressed)
      {
        drawFrame();
        return;
      }

      if (debugMode)
      {
        return;
      }

      // The head event stays at index 0 while it runs. It is removed only after its fourth step.
      if (activeAction == null)
      {
        difficulty2   = 0;
        actionTimer = 0;
        activeAction = (BattleEvent)activeEnemies.elementAt(0);
        runOrder();
        return;
      }

      if (actionTimer <= 0)
      {
        difficulty2++;
        // After four steps the event is finished.
        if (difficulty2 >= 4) {
          activeAction = null;
          activeEnemies.removeElementAt(0);
          // Deaths are marked before checkTurnEnd() so the win check sees units that this event
          // killed.
          for (int k = 0; k < altObjects.size(); k++)
          {
            Actor unit = (Actor)altObjects.elementAt(k);
            unit.refresh();
            if (unit.stats.values[0] <= 0)
              unit.dead = true;
          }
          checkTurnEnd();
          return;
        }

        runOrder();
      } else {
        runOrder();
      }

      return;
    }

    // 0 = player side, 1 = computer side.
    switch (levelLocked[currentIdx])
    {
      case 0:
      {
        // The fire key passes the turn to the next ready unit instead of handling menu or cursor
        // input.
        if (keyFire) {
          cycleUnits();
          break;
        }

        if (actionMenu == null || !actionMenu.ready)
        {
          processInput();
        }
        else
        {
          updateInput();
        }

        break;
      }

      case 1:
      {
        if (backPressed)
        {
          drawFrame();
          break;
        }
        performAiTurn();
        break;
      }

      case 2:
      {
        if (backPressed)
        {
          drawFrame();
          break;
        }
        break;
      }

      default:
        break;
    }
  }

  // Add an event to the tail of the queue.
  public final void enqueueAction(BattleEvent a)
  {
    synchronized (this)
    {
      activeEnemies.addElement(a);
    }
  }

  public final void resetTurn()
  {
    activeEnemies.removeAllElements();
    activeAction = null;
    removeExpiredMessages();
    cachedSprites.removeAllElements();
    // candidates must hold one slot per unit. It is sized only here, so altObjects must not grow
    // between resets.
    candidates = new int[altObjects.size()];

    for (int k = 0; k < altObjects.size(); k++)
    {
      Actor unit = (Actor)altObjects.elementAt(k);
      unit.reset();
      unit.refresh();
    }

    // 255 wraps to side 0 in advanceSide().
    currentIdx = 255;
    advanceSide();
    // This must stay after advanceSide(). The wrap from 255 already ran gold++, the effects2
    // updates and fillMarkedCells, and this line resets the round counter to 1.
    gold = 1;
  }

  // Writes the value into the 2x2 cells under every entry of pickups.
  public final void fillMarkedCells(int value)
  {
    byte mark = (byte) value;
    Enumeration enumeration = pickups.elements();
    while (enumeration.hasMoreElements()) {
      int[] cell = (int[])enumeration.nextElement();
      // Pixels to tiles as elsewhere. An index outside blocked is printed and skipped, and the
      // other cells are still written.
      int cellX = cell[1] / 16;
      int cellY = cell[2] / 16;
      for (int dy = 0; dy < 2; dy++) {
        for (int dx = 0; dx < 2; dx++) {
          try {
            blocked[dy + cellY][dx + cellX] = mark;
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    }
  }

  // Select the next ready unit of this side after the selected one.
  public final void cycleUnits()
  {
    checkTurnEnd();
    boolean seen = false;

    for (int i = 0; i < altObjects.size(); i++) {
      Actor u = (Actor) altObjects.elementAt(i);
      if (!seen) {
        if (u == selectedUnit) seen = true;
      } else if (u.side == currentIdx && u.isReady() && u.playable) {
        selectUnit(u);
        return;
      }
    }

    selectReadyUnit();
  }

  public final void selectReadyUnit()
  {
    checkTurnEnd();

    for (int i = 0; i < altObjects.size(); i++) {
      Actor actor = (Actor) altObjects.elementAt(i);
      if (actor.side == currentIdx && actor.isReady() && actor.playable) {
        selectUnit(actor);
        return;
      }
    }

    // No ready units left on this side: advance.
    advanceSide();
  }

  // Make the next side active; after the last side a new round begins.
  public final void advanceSide()
  {
    fillMarkedCells(1);
    currentIdx++;

    // damage is the number of sides. Reaching it wraps to side 0 and starts a new round.
    if (currentIdx >= damage)
    {
      currentIdx = 0;
      gold++;

      for (int i = 0; i < effects2.size(); i++)
      {
        AppRegistry eff = (AppRegistry)effects2.elementAt(i);
        try
        {
          eff.update();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }

    for (int k = 0; k < altObjects.size(); k++)
    {
      Actor unit = (Actor)altObjects.elementAt(k);
      if (!unit.dead && unit.side == currentIdx)
      {
        unit.moved = true;
        unit.animator.step();
        unit.reset();
        if (unit.stats.values[0] <= 0)
          unit.dead = true;
      }
    }

    // Any side other than 0 in levelLocked sets pending state 10 before a unit is picked.
    if (levelLocked[currentIdx] != 0)
    {
      setPendingState((byte)10);
    }

    selectReadyUnit();
  }

  public final void selectUnit(Actor actor)
  {
    selectedUnit = actor;
    hoverUnit = actor;
    enemySprite = actor;
    cursorCol = selectedUnit.posX / 16;
    cursorRow = selectedUnit.posY / 16;

    // The action menu opens only for units of a side marked 0 in levelLocked.
    if (levelLocked[actor.side] == 0)
      openActionMenu();
  }

  // Random integer in [0, limit).
  public final int randomIndex(int limit) {
    // Gives a value in [0, limit): the remainder lies in (-limit, limit) and abs folds it up, so
    // nextInt -7 with limit 3 gives |-1| = 1. A limit of 0 throws ArithmeticException, which is
    // why every caller checks its count first.
    return Math.abs(random2.nextInt() % limit);
  }

  // Computer turn: a random usable table entry against a random valid target.
  public final boolean tryAttack()
  {
    Object doomed = null;
    Object spare = null;
    int n = 0;

    int spearmin = selectedUnit.countOf(2);
    if (spearmin <= 0)
      return false;
    int armySize = selectedUnit.countOf(1);
    for (int i = 7; i <= 21; i++) {
      int col = i - 7 + 2;
      int base = table[col][2];
      base = scaleByLevel(base, selectedUnit, col);
      // candidateTypes needs room for all 15 rows. Rows with flag 2 in column 6 are skipped, so
      // the targets filtered below are always on other sides.
      if (selectedUnit.countOf(table[col][3]) >= table[col][4] && armySize >= base) {
        if ((table[col][6] & 2) == 0) {
          candidateTypes[n] = i - 7 + 2;
          n++;
        }
      }
    }

    if (n <= 0) {
      return false;
    }

    int spell = this.candidateTypes[randomIndex(n)];
    int n2 = 0;

    for (int i = 0; i < altObjects.size(); i++) {
      Actor target = (Actor) altObjects.elementAt(i);
      if (!target.dead) {
        // Flag 2 in column 6 selects own-side targets.
        boolean isFriend = target.side == selectedUnit.side;
        if (isFriend == ((table[spell][6] & 2) != 0)) {
          if (!isOutOfRange(selectedUnit, target, target.cellX, target.cellY)) {
            candidates[n2] = i;
            n2++;
          }
        }
      }
    }

    if (n2 <= 0) {
      return false;
    }

    Actor target = (Actor) altObjects.elementAt(candidates[randomIndex(n2)]);
    // The event kind is row + 1, so row 2 gives kind 3 and row 16 gives kind 17.
    enqueueAction(new BattleEvent(selectedUnit, 3 + spell - 2, target.cellX, target.cellY));
    enqueueAction(new BattleEvent(selectedUnit, 19, 500, 0));
    return true;
  }

  public final boolean tryReinforce()
  {
    Object doomed = null;
    Object spare = null;
    int n = 0;

    int room = selectedUnit.stats.values[2];
    if (room <= 0)
      return false;
    for (int k = 0; k < altObjects.size(); k++) {
      Actor target = (Actor) altObjects.elementAt(k);
      // Each check moves the unit's cell to the candidate. The loop ends on the last unit, so the
      // cell is set again to the chosen target below.
      selectedUnit.setCell(target.cellX, target.cellY);
      if (!target.dead) {
        if (!canPassThrough(selectedUnit, target, 0, 0)) {
          candidates[n] = k;
          n++;
        }
      }
    }

    if (n <= 0) {
      return false;
    }

    hoverUnit = (Actor) altObjects.elementAt(candidates[randomIndex(n)]);
    selectedUnit.setCell(hoverUnit.cellX, hoverUnit.cellY);
    enqueueAction(new BattleEvent(selectedUnit, 0, hoverUnit.cellX, hoverUnit.cellY));
    // Number of follow-up events: (stat 40 - 1) / 3 + 1.
    int reinforce = (selectedUnit.stats.values[40] - 1) / 3 + 1;
    for (int i = 0; i < reinforce; i++) {
      enqueueAction(new BattleEvent(selectedUnit, 1, hoverUnit.cellX, hoverUnit.cellY));
    }
    enqueueAction(new BattleEvent(selectedUnit, 19, 500, 0));
    return true;
  }

  public final boolean tryExpand()
  {
    Object doomed = null;
    Object spare = null;
    int n = 0;

    int limit = selectedUnit.stats.values[2];
    if (limit <= 0)
      return false;

    // Living units of other sides that leave a non-empty path.
    for (int k = 0; k < altObjects.size(); k++) {
      Actor u = (Actor) altObjects.elementAt(k);
      selectedUnit.setCell(u.cellX, u.cellY);
      boolean monster = true;
      if (u.side != currentIdx)
        if (!u.dead)
          monster = false;

      if (!monster) {
        if (selectedUnit.slots != null && selectedUnit.slots.length > 0) {
          candidates[n] = k;
          n++;
        }
      }
    }

    if (n <= 0) {
      return false;
    }

    Actor target = (Actor) this.altObjects.elementAt(candidates[randomIndex(n)]);
    selectedUnit.setCell(target.cellX, target.cellY);

    byte[] used = selectedUnit.slots;
    // A path is cut to limit steps of two bytes each. With limit 3, a 10-byte path of five steps
    // becomes 6 bytes.
    if (used.length / 2 > limit) {
      // Cut the path to the allowed length.
      byte[] smaller = new byte[limit * 2];
      System.arraycopy(used, 0, smaller, 0, smaller.length);
      selectedUnit.slots = smaller;
    }

    enqueueAction(new BattleEvent(selectedUnit, 0, target.cellX, target.cellY));
    enqueueAction(new BattleEvent(selectedUnit, 19, 500, 0));
    return true;
  }

  public final boolean tryRevive()
  {
    Object doomed = null;
    Object spare = null;
    int n = 0;

    int limit = selectedUnit.countOf(2);
    if (limit <= 0)
      return false;

    // Dead, non-revivable units within reach.
    for (int k = 0; k < altObjects.size(); k++) {
      Actor u = (Actor) altObjects.elementAt(k);
      selectedUnit.setCell(u.cellX, u.cellY);
      // Beyond the target's state, the acting unit must have under 2000 experience. Its path to
      // the target must also be shorter than stat 2 steps.
      if (u.dead && !u.revivable && selectedUnit.experience < 2000 && selectedUnit.slots.length / 2 < limit) {
        candidates[n] = k;
        n++;
      }
    }

    if (n <= 0) {
      return false;
    }

    Actor unit = (Actor) this.altObjects.elementAt(candidates[randomIndex(n)]);
    selectedUnit.setCell(unit.cellX, unit.cellY);

    enqueueAction(new BattleEvent(selectedUnit, 0, unit.cellX, unit.cellY));
    enqueueAction(new BattleEvent(selectedUnit, 1, unit.cellX, unit.cellY));
    enqueueAction(new BattleEvent(selectedUnit, 19, 500, 0));
    return true;
  }

  public final void finishWithDelay()
  {
    int n = selectedUnit.countOf(2);
    if (n > 0) {
      // Event 2 is queued only while stat 2 is positive. Event 19 always closes the turn.
      enqueueAction(new BattleEvent(selectedUnit, 2, 0, 0));
    }
    enqueueAction(new BattleEvent(selectedUnit, 19, 200, 0));
  }

  // Computer turn: the first strategy that succeeds is used.
  public final void performAiTurn()
  {
    // The try methods read the unit's path, so it is planned before any of them runs.
    planPath(selectedUnit);

    boolean hasDiscover = selectedUnit.countOf(40) > 0;
    if (hasDiscover || selectedUnit.countOf(41) > 0) {
      hasDiscover = true;
    }
    if (hasDiscover || selectedUnit.countOf(42) > 0) {
      hasDiscover = true;
    }

    // Units with stat 40, 41 or 42 try reinforce, expand, then revive; others try attack, then
    // expand. A failed try queues nothing, so only the successful one adds events.
    if (hasDiscover)
    {
      if (!tryReinforce() && !tryExpand() && !tryRevive()) {
        finishWithDelay();
        return;
      }
    } else if (!tryAttack() && !tryExpand()) {
      finishWithDelay();
    }
  }

}
