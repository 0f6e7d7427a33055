package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, GameTables {

   public int level;
   public boolean needsRedraw;
   public byte screenState = 0;
   public String versionCode = "8";
   public String productCode = "501277";
   public int[][] frameTables = new int[15][];
   public int selectedIndex;
   public int scrollOffset;
   public int state = 1;
   public TextBox board;
   public TextBox loadPanel;
   public TextBox clock;
   public TextBox textBox;
   public TextBox messageBox;
   public TextBox menuBox;
   public TextBox statusBox;
   public TextBox hintBox;
   public TextBox confirmBox;
   public TextBox dialogBox;
   public TextBox resultBox;
   public LevelData texts = null;
   public long baseTime = 0L;
   public Graphics graphics = offscreen.getGraphics();
   public int cursorY;
   public int offsetY;
   public ActionMenu actionMenu;
   public Actor player;
   public int mapWidth;
   public int mapHeight;
   public int cameraX2;
   public int cameraY2;
   public byte[][] blocked;
   public boolean alertShown;
   public int cursorCol;
   public int cursorRow;
   public Actor selectedUnit;
   public int damage;
   public int clipX;
   public int clipY;
   public int clipRight;
   public int clipBottom;
   public int[][] mapTable;
   public byte[][] frameData;
   public int originX;
   public int originY;
   public int dragX;
   public int dragY;
   public int viewLeft;
   public int viewTop;
   public int viewRight;
   public int viewBottom;
   public Actor hoverUnit;
   public boolean busy2;
   public int currentIdx;
   public int lives;
   public int elapsed;
   public int mode;
   public int targetX;
   public int targetY;
   public Vector activeEnemies;
   public byte[] levelLocked;
   public boolean defaultAlertShown;
   public byte difficulty2;
   public BattleEvent activeAction;
   public int actionTimer;
   public long deadlineMs;
   public final byte[] neighborOffsets;
   public Actor enemySprite;

   public final void runOrder() {
      BattleEvent ev = this.activeAction;
      this.selectedUnit = ev.actor;
      final int actionId = ev.type;
      // Actions 19 and 20 still run for a disabled, dead or effect-4 actor. Any other action from
      // such an actor is dropped.
      if(actionId != 19 && actionId != 20 && (ev.actor != null) && (ev.actor.disabled || ev.actor.dead || ev.actor.effectLevel(4) != 0)) {
         this.actionTimer = 0;
         // 100 matches no phase, so the order does nothing from here on and actionTimer reports it
         // as finished.
         this.difficulty2 = 100;
      } else {
         // difficulty2 is the order's phase. 0 sets the actor up, 1 starts the animation or waits,
         // and 2 applies the result.
         switch(this.difficulty2) {
         case 0: {
            Actor target = this.findActorAt(ev.x, ev.y);
            this.busy2 = false;
            switch(actionId) {
            case 0: {
               // The path holds one (dx, dy) byte pair per step, so 6 bytes is 3 steps. Each step
               // costs one point of stats.values[2].
               int steps = ev.actor.path.length / 2;
               if(steps > 0) {
                  ev.actor.moveSteps = steps;
                  ev.actor.stats.values[2] -= steps;
               }

               ev.actor.followPath(ev.actor.path);
               ev.actor.path = null;
               return;
            }
            case 2:
               // With values[21] = 10, values[2] = 3 and values[16] = 6 this applies 10 * 4 * 3 /
               // 6 = 20. Integer division truncates, and values[16] must not be zero.
               ev.actor.effects.apply(21, ev.actor.stats.values[21] * 4 * ev.actor.stats.values[2] / ev.actor.stats.values[16], 1, 17);
               ev.actor.effects.apply(22, ev.actor.stats.values[22] * 4 * ev.actor.stats.values[2] / ev.actor.stats.values[16], 1, -1);
               ev.actor.waiting = false;
               // Phase 1 keeps the order running until baseTime reaches this deadline.
               this.deadlineMs = this.baseTime + 500L;
               this.startTransition(17);
               return;
            case 19:
               // For action 19, ev.x is read as a delay in milliseconds, not as a tile column.
               this.deadlineMs = this.baseTime + ev.x;
               ev.actor.waiting = false;
               return;
            case 20:
               this.deadlineMs = this.baseTime + 1000L;
               return;
            default: {
               ev.actor.acting = true;
               ev.actor.direction = 0;
               ev.actor.waiting = false;
               if(ev.actor.kind == 12 && ev.type == 1) {
                  ev.actor.anim = 8;
               }

               // face the target: 4 left, 5 right, 6 up, 7 down
               int dx;
               int dy;
               if(target == null) {
                  dx = ev.x * 16 - ev.actor.px;
                  dy = ev.y * 16 - ev.actor.py;
                  if(Math.abs(dx) > Math.abs(dy)) {
                     if(dx < 0) {
                        ev.actor.direction = 4;
                     } else {
                        ev.actor.direction = 5;
                     }
                  } else if(dy < 0) {
                     ev.actor.direction = 6;
                  } else {
                     ev.actor.direction = 7;
                  }
                  return;
               }

               dx = target.px - ev.actor.px;
               dy = target.py - ev.actor.py;
               if(Math.abs(dx) > Math.abs(dy)) {
                  if(dx < 0) {
                     ev.actor.direction = 4;
                  } else {
                     ev.actor.direction = 5;
                  }
               } else if(dy < 0) {
                  ev.actor.direction = 6;
               } else {
                  ev.actor.direction = 7;
               }
               return;
            }
            }
         }
         case 1: {
            // actionTimer stays 1 while the order is busy. It drops to 0 only once a timed
            // action's deadline has passed.
            this.actionTimer = 1;
            Actor target = this.findActorAt(ev.x, ev.y);
            switch(actionId) {
            case 0:
               ev.actor.setAction(1, 0, 0);
               return;
            case 2:
            case 19:
            case 20:
               if(this.baseTime >= this.deadlineMs) {
                  this.actionTimer = 0;
                  return;
               }

               return;
            case 3:
            default:
               if(target != null) {
                  this.hoverUnit = target;
               }

               this.enemySprite = null;
               // Tile to pixels is 16 per tile. Subtracting 79 and 95, half of the 158 by 190
               // view, centres the tile. For example, ev.x = 10 gives 160 - 79 = 81 before the
               // offset.
               this.targetX = ev.x * 16 - 79 + this.cursorY;
               this.targetY = ev.y * 16 - 95 + this.offsetY;
               ev.actor.setAction(2, ev.x, ev.y);
               return;
            }
         }
         case 2: {
            Actor target = this.findActorAt(ev.x, ev.y);
            switch(actionId) {
            case 1:
               if(target != null) {
                  target.stats.receive(ev.actor.stats.attack(0));
               }
               break;
            case 3:
               // Every skill first pays its level-scaled cost from stats.values[1].
               ev.actor.stats.values[1] -= this.scaleByLevel(GameTables.SKILL_DATA[2][2], ev.actor, 2);
               this.enqueueAction(new ShootSkill(ev));
               break;
            case 4:
               ev.actor.stats.values[1] -= this.scaleByLevel(GameTables.SKILL_DATA[3][2], ev.actor, 3);
               this.enqueueAction(new SlashSkill(ev));
               break;
            case 5: {
               ev.actor.stats.values[1] -= this.scaleByLevel(GameTables.SKILL_DATA[4][2], ev.actor, 4);
               // power = (stat - 1) / divisor. A stat of 11 with a divisor of 5 gives 2. A stat of
               // 0 or 1 gives 0.
               int power = (ev.actor.stats.values[GameTables.SKILL_DATA[7][3]] - 1) / GameTables.SKILL_DATA[7][4];

               // The centre strike fires at once. With power 3 the loop adds rings at 1 and 2
               // tiles, 9 strikes in all, with the outer ring 400 ms after the centre.
               try {
                  this.enqueueAction(new StrikeSkill(ev.actor, ev.x, ev.y, this.baseTime));
               } catch (Exception e) {
                  e.printStackTrace();
               }

               // spread outward in four directions, each ring 200 ms later
               for(int step = 1; step < power; ++step) {
                  try {
                     this.enqueueAction(new StrikeSkill(ev.actor, ev.x + step, ev.y, this.baseTime + step * 200));
                  } catch (Exception e) {
                     e.printStackTrace();
                  }

                  try {
                     this.enqueueAction(new StrikeSkill(ev.actor, ev.x - step, ev.y, this.baseTime + step * 200));
                  } catch (Exception e) {
                     e.printStackTrace();
                  }

                  try {
                     this.enqueueAction(new StrikeSkill(ev.actor, ev.x, ev.y + step, this.baseTime + step * 200));
                  } catch (Exception e) {
                     e.printStackTrace();
                  }

                  try {
                     this.enqueueAction(new StrikeSkill(ev.actor, ev.x, ev.y - step, this.baseTime + step * 200));
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }
               break;
            }
            case 6:
               ev.actor.stats.values[1] -= this.scaleByLevel(GameTables.SKILL_DATA[5][2], ev.actor, 5);
               this.enqueueAction(new FireballSkill(ev));
               break;
            case 7: {
               ev.actor.stats.values[1] -= this.scaleByLevel(GameTables.SKILL_DATA[6][2], ev.actor, 6);
               int power = (ev.actor.stats.values[GameTables.SKILL_DATA[6][3]] - 1) / GameTables.SKILL_DATA[6][4];
               // Eight spins 45 degrees apart cover every direction around the target.
               this.enqueueAction(new SpinSkill(ev.actor, target, 0, 2));
               this.enqueueAction(new SpinSkill(ev.actor, target, 90, 2));
               this.enqueueAction(new SpinSkill(ev.actor, target, 180, 2));
               this.enqueueAction(new SpinSkill(ev.actor, target, 270, 2));
               this.enqueueAction(new SpinSkill(ev.actor, target, 45, 2));
               this.enqueueAction(new SpinSkill(ev.actor, target, 135, 2));
               this.enqueueAction(new SpinSkill(ev.actor, target, 225, 2));
               this.enqueueAction(new SpinSkill(ev.actor, target, 315, 2));
               target.effects.apply(16, -power, power, 6);
               break;
            }
            case 8: {
               ev.actor.stats.values[1] -= this.scaleByLevel(GameTables.SKILL_DATA[7][2], ev.actor, 7);
               int count = (ev.actor.stats.values[GameTables.SKILL_DATA[7][3]] - 1) / GameTables.SKILL_DATA[7][4];
               // count is computed like power. It sizes the target list, and the first entry is
               // always the chosen tile.
               int[][] targets = new int[count][2];
               targets[0][0] = ev.x;
               targets[0][1] = ev.y;

               // extra hits land at random offsets around the target
               for(int n = 1; n < count; ++n) {
                  // If randomIndex(3) yields 0 to 2, each offset is -2, 0 or +2 tiles on each
                  // axis.
                  targets[n][0] = ev.x + (this.randomIndex(3) - 1) * 2;
                  targets[n][1] = ev.y + (this.randomIndex(3) - 1) * 2;
               }

               for(int n = 0; n < count; ++n) {
                  try {
                     this.enqueueAction(new ArcSkill(ev.actor, targets[n][0], targets[n][1]));
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }
               break;
            }
            case 9: {
               ev.actor.stats.values[1] -= this.scaleByLevel(GameTables.SKILL_DATA[8][2], ev.actor, 8);
               int power = (ev.actor.stats.values[GameTables.SKILL_DATA[8][3]] - 1) / GameTables.SKILL_DATA[8][4];

               for(int n = 0; n < 5; ++n) {
                  try {
                     this.enqueueAction(new SummonSkill(ev.x, ev.y));
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }

               target.effects.apply(38, 10 * power, -1, 8);
               break;
            }
            case 10: {
               ev.actor.stats.values[1] -= this.scaleByLevel(GameTables.SKILL_DATA[9][2], ev.actor, 9);
               int power = 0;
               this.enqueueAction(new ItemUse(ev));
               break;
            }
            case 11:
               ev.actor.stats.values[1] -= this.scaleByLevel(GameTables.SKILL_DATA[10][2], ev.actor, 10);
               this.enqueueAction(new TrapSkill(ev.actor, ev.x, ev.y));
               break;
            case 12:
               ev.actor.stats.values[1] -= this.scaleByLevel(GameTables.SKILL_DATA[11][2], ev.actor, 11);
               ev.actor.warpTo(ev.x, ev.y);
               break;
            case 13:
               ev.actor.stats.values[1] -= this.scaleByLevel(GameTables.SKILL_DATA[12][2], ev.actor, 12);
               this.enqueueAction(new ItemUse(ev));
               break;
            case 14: {
               ev.actor.stats.values[1] -= this.scaleByLevel(GameTables.SKILL_DATA[13][2], ev.actor, 13);
               int power = (ev.actor.stats.values[GameTables.SKILL_DATA[13][3]] - 1) / GameTables.SKILL_DATA[13][4];
               // The capture chance is 2000 * power / values[22] percent. With power 2 and
               // values[22] = 80 that is 50, so a roll of 0 to 49 succeeds.
               if(2000 * power / target.stats.values[22] > this.randomIndex(100)) {
                  target.effects.apply(21, target.effects.values[21], power, 13);
                  this.enqueueAction(new CaptureSkill(target, ev.actor, (byte)1, power));
                  break;
               }

               this.enqueueAction(new DamageText(target.px, target.labelY, "" + this.texts.strings[74].charAt(3)));
               // Raising the label position stacks the next floating text above this one instead
               // of on top of it.
               target.labelY -= 10;
               break;
            }
            case 15: {
               ev.actor.stats.values[1] -= this.scaleByLevel(GameTables.SKILL_DATA[14][2], ev.actor, 14);
               int power = (ev.actor.stats.values[GameTables.SKILL_DATA[14][3]] - 1) / GameTables.SKILL_DATA[14][4];
               this.enqueueAction(new SpinSkill(ev.actor, target, 0, 3));
               this.enqueueAction(new SpinSkill(ev.actor, target, 90, 3));
               this.enqueueAction(new SpinSkill(ev.actor, target, 180, 3));
               this.enqueueAction(new SpinSkill(ev.actor, target, 270, 3));
               this.enqueueAction(new SpinSkill(ev.actor, target, 45, 3));
               this.enqueueAction(new SpinSkill(ev.actor, target, 135, 3));
               this.enqueueAction(new SpinSkill(ev.actor, target, 225, 3));
               this.enqueueAction(new SpinSkill(ev.actor, target, 315, 3));
               target.effects.apply(16, power, power, 14);
               break;
            }
            case 16: {
               ev.actor.stats.values[1] -= this.scaleByLevel(GameTables.SKILL_DATA[15][2], ev.actor, 15);
               int power = (ev.actor.stats.values[GameTables.SKILL_DATA[15][3]] - 1) / GameTables.SKILL_DATA[15][4];
               target.effects.apply(13, 10 * power, 5, 15);
               target.effects.apply(11, 5 * power, 5, -1);
               this.enqueueAction(new ShockwaveSkill(ev));
               break;
            }
            case 17: {
               ev.actor.stats.values[1] -= this.scaleByLevel(GameTables.SKILL_DATA[16][2], ev.actor, 16);
               int power = (ev.actor.stats.values[GameTables.SKILL_DATA[15][3]] - 1) / GameTables.SKILL_DATA[15][4];
               target.effects.apply(21, power * 10, power, 16);
               target.effects.apply(22, power * 10, power, -1);
               this.enqueueAction(new CaptureSkill(target, ev.actor, (byte)0, 0));
               break;
            }
            case 18:
               if(target != null) {
                  target.stats.receive(ev.actor.stats.attack(1));
               }
               break;
            case 19:
               this.cycleUnits();
               break;
            case 20:
               // ev.x = -1 means no level was chosen.
               if(ev.x == -1) {
                  break;
               }

               if(this.levelLocked[ev.x] == 0) {
                  if(this.mode == -12) {
                     // This frame is drawn and dimmed directly, and the redraw flag is cleared so
                     // the dimmed frame stays behind the panels opened below.
                     this.render(this.graphics);
                     this.applyChannelFilter(this.graphics, 6, 6, 6, 60);
                     this.needsRedraw = false;
                     this.loadPanel.open();
                     this.defaultAlertShown = true;
                     this.board.open();
                     this.board.active = false;
                     this.clock.timer = 80;
                     this.clock.open();
                  } else {
                     this.selectMoveTarget();
                  }
               } else {
                  this.signalBlocked(1);
               }
               break;
            default:
               break;
            }

            // Phase 2 runs once. It moves on to phase 3, which this method leaves untouched.
            ++this.difficulty2;
            break;
         }
         default:
            break;
         }
      }

   }

   /**
    * The grids are indexed [row][col]: param4 rows by param3 columns. param1 and param2 give the
    * world tile at grid cell (0, 0).
    */
   public final void initGrid(int param1, int param2, int param3, int param4) {
      this.originX = param1;
      this.originY = param2;
      this.mapTable = new int[param4][param3];
      this.frameData = new byte[param4][param3];
   }

   /**
    * The unit's own cells are released during the search so they do not block its own path, then
    * taken back.
    */
   public final void planPath(Actor param) {
      param.clearOccupancy();
      this.runDijkstra(param.tileX, param.tileY, param.tileWidth, param.tileHeight);
      param.markOccupancy();
   }

   /**
    * This fills mapTable with step costs from the start cell, where mapTable is the cost and
    * frameData flags open cells. Each pass takes the cheapest open cell by a full scan. The start
    * must lie inside the grid.
    */
   public final void runDijkstra(int startX, int startY, int width, int height) {
      int startCol = startX - this.originX;
      int startRow = startY - this.originY;
      int visitedCount = 0;

      // 30000 marks a cell that has not been reached yet
      for(int row = 0; row < this.mapTable.length; ++row) {
         for(int col = 0; col < this.mapTable[0].length; ++col) {
            this.mapTable[row][col] = 30000;
            this.frameData[row][col] = 0;
         }
      }

      // The start is the only open cell at first, at cost 0.
      this.mapTable[startRow][startCol] = 0;
      this.frameData[startRow][startCol] = 1;
      int rows = this.mapTable.length;
      int cols = this.mapTable[0].length;

      while(true) {
         int bestCol = -1;
         int bestRow = -1;
         int best = 30000;

         for(int row = 0; row < this.frameData.length; ++row) {
            for(int col = 0; col < this.frameData[0].length; ++col) {
               if(this.frameData[row][col] != 0 && this.mapTable[row][col] < best) {
                  best = this.mapTable[row][col];
                  bestRow = row;
                  bestCol = col;
               }
            }
         }

         // No open cell is left, so every reachable cost is final.
         if(best == 30000) {
            return;
         }

         this.frameData[bestRow][bestCol] = 0;
         // stepping onto a cell where the unit does not fit costs 1000 extra
         int freeCost = this.mapTable[bestRow][bestCol] + 1;
         int blockedCost = freeCost + 1000;

         // neighborOffsets is read as four (dx, dy) pairs, so moves are in four directions only.
         for(int k = 0; k < 8; k += 2) {
            int col = bestCol + this.neighborOffsets[k];
            int row = bestRow + this.neighborOffsets[k + 1];

            try {
               // canPlace runs before the bounds test, but the result is only stored for cells
               // inside the grid. A cost of 30000 or more is never stored, so a cell that needs
               // about 30 blocked steps stays unreached.
               int cost = this.canPlace(col + this.originX, row + this.originY, width, height) ? freeCost : blockedCost;
               if(row >= 0 && row < rows && col >= 0 && col < cols && this.mapTable[row][col] > cost) {
                  this.mapTable[row][col] = cost;
                  this.frameData[row][col] = 1;
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }
   }

   /**
    * This returns (dx, dy) byte pairs leading from the search start to the given world tile, or
    * null when no way down from it is found. runDijkstra must have run first.
    */
   public final byte[] tracePath(int param1, int param2) {
      int col = param1 - this.originX;
      int row = param2 - this.originY;
      int firstRow = row;
      int nextRow = row;
      int curRow = row;
      int nextCol = col;
      int curCol = col;

      // from a cell only reachable through blocked cells, move to the cheapest neighbour until a free cost is found
      for(int cost = this.mapTable[nextRow][nextCol]; cost >= 1000; cost = this.mapTable[nextRow][nextCol]) {
         for(int k = 0; k < 8; k += 2) {
            int c = curCol + this.neighborOffsets[k];
            int r = curRow + this.neighborOffsets[k + 1];

            try {
               int neighbour = this.mapTable[r][c];
               if(cost > neighbour) {
                  cost = neighbour;
                  nextCol = c;
                  nextRow = r;
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

         // No neighbour is cheaper than the current cell, so there is no way back towards a free
         // cost.
         if(cost == this.mapTable[curRow][curCol]) {
            return null;
         }

         curRow = nextRow;
         curCol = nextCol;
      }

      // Two bytes per step. A free cost of 3 gives 6 bytes.
      int pos = this.mapTable[nextRow][nextCol] * 2;
      byte[] steps = new byte[pos];
      int rows = this.mapTable.length;
      int cols = this.mapTable[0].length;

      // walk back towards the start, storing each step's (dx, dy) from the end of the array
      for(; pos > 0; pos -= 2) {
         int prevRow = curRow;
         int prevCol = curCol;
         int wanted = this.mapTable[curRow][curCol] - 1;

         for(int k = 0; k < 8; k += 2) {
            int c = curCol + this.neighborOffsets[k];
            int r = curRow + this.neighborOffsets[k + 1];

            try {
               if(r >= 0 && r < rows && c >= 0 && c < cols && this.mapTable[r][c] == wanted) {
                  curCol = c;
                  curRow = r;
                  break;
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

         // Each pair is the move from the neighbour into the previous cell, written backwards so
         // the array reads from start to end.
         steps[pos - 1] = (byte)(prevRow - curRow);
         steps[pos - 2] = (byte)(prevCol - curCol);
      }

      return steps;
   }

   /**
    * True when the width-by-height block whose top-left is (x, y) in world tiles lies inside the
    * grid and none of its cells is set in blocked. A size of 0 passes whenever the corner is in
    * range.
    */
   public final boolean canPlace(int x, int y, int width, int height) {
	  int right = x + width;
	  int bottom = y + height;
	  if (x >= originX && y >= originY
			  &&  (right - originX) <= mapTable[0].length && (bottom - originY) <= mapTable.length) {
		  label35:{
	          int left = y;
	          while (left < bottom) {
	              for (int i2 = x; i2 < right; i2++) {
	                  // blocked is indexed by absolute world tiles, not relative to the grid
	                  // origin.
	                  if (blocked[left][i2] != 0) {
	                      break label35;
	                  }
	              }
	              left++;
	          }
	          return true;
	      }

	  }
	  return false;
   }

   /**
    * This picks a camera target, moves the camera at most 10 px towards it per call, clamps it to
    * the clip rectangle, and then derives the visible tile range.
    */
   public final void updateCamera() {
      if(this.alertShown) {
         if(this.levelLocked[this.currentIdx] == 0 && this.alertShown && this.activeEnemies.size() <= 0 && this.actionMenu != null && !this.actionMenu.closed) {
            this.targetX = this.cursorCol * 16 - 79 + this.cursorY;
            this.targetY = this.cursorRow * 16 - 95 + this.offsetY;
         } else if(this.enemySprite != null) {
            this.targetX = this.enemySprite.px - 79 + this.cursorY;
            this.targetY = this.enemySprite.py - 95 + this.offsetY;
         }
      } else {
         // While walking, the lead offset grows 2 per call towards 16 in the facing direction, up
         // to a limit of 16. The perpendicular offset decays by 1 per call back to 0.
         if(this.state == 5) {
            switch(this.player.direction) {
            case 0:
               if(this.dragX > -16) {
                  this.dragX -= 2;
               }

               if(this.dragY != 0) {
                  if(this.dragY < 0) {
                     ++this.dragY;
                  } else {
                     --this.dragY;
                  }
               }
               break;
            case 1:
               if(this.dragX < 16) {
                  this.dragX += 2;
               }

               if(this.dragY != 0) {
                  if(this.dragY < 0) {
                     ++this.dragY;
                  } else {
                     --this.dragY;
                  }
               }
               break;
            case 2:
               if(this.dragY > -16) {
                  this.dragY -= 2;
               }

               if(this.dragX != 0) {
                  if(this.dragX < 0) {
                     ++this.dragX;
                  } else {
                     --this.dragX;
                  }
               }
               break;
            case 3:
               if(this.dragY < 16) {
                  this.dragY += 2;
               }

               if(this.dragX != 0) {
                  if(this.dragX < 0) {
                     ++this.dragX;
                  } else {
                     --this.dragX;
                  }
               }
            }
         }

         // A full lead of 16 shifts the view by 39 px horizontally or 47 px vertically, about a
         // quarter of the 158 by 190 view.
         this.targetX = this.player.px - 79 + 39 * this.dragX / 16 + this.cursorY;
         this.targetY = this.player.py - 95 + 47 * this.dragY / 16 + this.offsetY;
      }

      // A step of 10 px per call makes the camera glide instead of jumping to the target.
      if(this.cameraX2 > this.targetX) {
         this.cameraX2 = Math.max(this.targetX, this.cameraX2 - 10);
      } else if(this.cameraX2 < this.targetX) {
         this.cameraX2 = Math.min(this.targetX, this.cameraX2 + 10);
      }

      if(this.cameraY2 > this.targetY) {
         this.cameraY2 = Math.max(this.targetY, this.cameraY2 - 10);
      } else if(this.cameraY2 < this.targetY) {
         this.cameraY2 = Math.min(this.targetY, this.cameraY2 + 10);
      }

      // The camera stays inside the clip tiles. With clipRight = 20 the largest cameraX2 is 320 -
      // 158 = 162.
      if(this.cameraX2 < this.clipX * 16) {
         this.cameraX2 = this.clipX * 16;
      } else if(this.cameraX2 > this.clipRight * 16 - 158) {
         this.cameraX2 = this.clipRight * 16 - 158;
      }

      if(this.cameraY2 < this.clipY * 16) {
         this.cameraY2 = this.clipY * 16;
      } else if(this.cameraY2 > this.clipBottom * 16 - 190) {
         this.cameraY2 = this.clipBottom * 16 - 190;
      }

      // The tile range is padded by 3 on each side. cameraX2 = 162 gives 10 - 3 = 7 to 20 + 3 =
      // 23.
      this.viewLeft = this.cameraX2 / 16;
      this.viewRight = (this.cameraX2 + 158) / 16;
      this.viewTop = this.cameraY2 / 16;
      this.viewBottom = (this.cameraY2 + 190) / 16;
      this.viewLeft -= 3;
      this.viewRight += 3;
      this.viewTop -= 3;
      this.viewBottom += 3;
   }

   /**
    * This clips the padded range from updateCamera to the map's tile bounds.
    */
   public final void clampView() {
      if(this.viewLeft < 0) {
         this.viewLeft = 0;
      }

      if(this.viewRight > this.mapWidth) {
         this.viewRight = this.mapWidth;
      }

      if(this.viewTop < 0) {
         this.viewTop = 0;
      }

      if(this.viewBottom > this.mapHeight) {
         this.viewBottom = this.mapHeight;
      }

   }
}
