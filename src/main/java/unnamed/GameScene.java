package unnamed;

import Container.GameMIDlet;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScene extends GameCanvas implements Runnable, GameTables {
    public int status;
    public boolean active;
    public GameMIDlet midlet = null;
    public int[][] rowData = new int[15][];
    public int value;
    public int screen = 1;
    public Panel infoPanel;
    public Panel menuPanel;
    public Panel statusPanel;
    public Panel dialogPanel;
    public Panel rewardPanel;
    public Image[] images = new Image[239];
    public Graphics offscreenGraphics = offscreen.getGraphics();
    public byte[] eventFlags;
    public byte[] chestOpened;
    public Vector units;
    public Vector triggers;
    public Vector effects;
    public Vector chests;
    public Battle battle;
    public Unit player;
    public int mapRows;
    public int cameraX;
    public int cameraY;
    public byte[][] tileMap;
    public byte[][] blockMap;
    public boolean selecting;
    public Vector altUnits;
    public Unit selectedUnit;
    public int[][] rangeGrid;
    public int rangeOriginX;
    public int rangeOriginY;
    public int viewStartCol;
    public int viewStartRow;
    public int viewEndCol;
    public int viewEndRow;
    public byte pathStep;
    public int pathImage;
    public int rangeTarget;
    public int rangeRadius;
    public int arcAngle;
    public int chestEvent;
    public boolean showPath;
    public int turnSide;
    public Vector members;
    public Vector items;
    public Vector specialItems;
    public Vector keyItems;
    public int gold;
    public int terrainSet;
    public Vector actionQueue;
    public byte[] sideControl;
    public Vector targetTiles;
    public Vector visibleUnits;

    // Ground layer: tiled background plus low map tiles, depending on the terrain set
    public final void drawGround(Graphics graphics) {
        int offsetX = 0;
        int offsetY = 0;
        if (terrainSet >= 0) {
            // All drawing is offset by 9 pixels to match the 158x190 viewport at (9,9). Map tiles
            // are 16 pixels square.
            graphics.setClip(9, 9, 158, 190);
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 3; col++) {
                    // Background tiles are 100x116 pixels. Three per axis cover the 158x190
                    // viewport for any offset. For example, cameraX 250 places columns at -41, 59
                    // and 159.
                    graphics.drawImage(images[27], -(cameraX % 100) + 9 + col * 100, -(cameraY % 116) + 9 + row * 116, 0);
                }
            }
            for (int row = viewStartRow; row < viewEndRow; row++) {
                for (int col = viewStartCol; col < viewEndCol; col++) {
                    int shiftX = 0;
                    int shiftY = 0;
                    byte tile;
                    if ((tile = tileMap[row][col]) >= 28 && tile <= 37) {
                        if (tileMap[row][col] >= 37) {
                            tileMap[row][col]++;
                            if (tileMap[row][col] >= 38) {
                                tileMap[row][col] = 37;
                            }
                        }
                        if (tile == 36) {
                            shiftX = -45;
                            shiftY = -35;
                        }
                        // The value of tile read before the increment above is what gets drawn.
                        graphics.drawImage(images[tile], col * 16 - cameraX + 9 + shiftX, row * 16 - cameraY + 9 + shiftY, 0);
                    }
                    switch (tile) {
                        case 43:
                        case 44:
                            graphics.drawImage(images[55], col * 16 - cameraX - 15 + 9, row * 16 - cameraY - 22 + 9, 0);
                            break;
                        default:
                            break;
                    }
                }
            }
        } else {
            graphics.setClip(9, 9, 158, 190);
            for (int y = -(cameraY % 48); y < 190; y += 48) {
                for (int x = -(cameraX % 48); x < 158; x += 48) {
                    graphics.drawImage(images[57], x + 9, y + 9, 0);
                }
            }
            // The widening by five persists: drawObjects and drawCanopy later use these same
            // bounds. Images here are anchored up to five tiles left of or above their source tile
            // (cases 16 and 23), so tiles just past the view edge must still be visited for their
            // overhang to appear.
            viewEndCol += 5;
            viewEndRow += 5;
            clampViewBounds();
            for (int row = viewStartRow; row < viewEndRow; row++) {
                for (int col = viewStartCol; col < viewEndCol; col++) {
                    byte tile;
                    switch (tile = tileMap[row][col]) {
                        case 3:
                            graphics.drawImage(images[62], (col - 1) * 16 - cameraX + 9, (row - 1) * 16 - cameraY + 9, 0);
                            break;
                        case 4:
                            graphics.drawImage(images[62], (col - 1) * 16 - cameraX + 9, (row - 1) * 16 - cameraY + 9, 0);
                            break;
                        case 5:
                            graphics.drawImage(images[62], (col - 1) * 16 - cameraX + 9, (row - 1) * 16 - cameraY + 9, 0);
                            break;
                        case 6:
                            graphics.drawImage(images[62], (col - 1) * 16 - cameraX + 9, (row - 1) * 16 - cameraY + 9, 0);
                            break;
                        case 9:
                            graphics.drawImage(images[64], (col - 1) * 16 - cameraX + 9, (row - 1) * 16 - cameraY + 9, 0);
                            break;
                        case 10:
                            graphics.drawImage(images[58], (col - 1) * 16 - cameraX + 9, (row - 1) * 16 - cameraY + 9, 0);
                            break;
                        case 15:
                            graphics.drawImage(images[65], (col - 1) * 16 - cameraX + 9, (row - 1) * 16 - cameraY + 9, 0);
                            break;
                        case 16:
                            graphics.drawImage(images[70], (col - 5) * 16 + 8 - cameraX + 9, (row - 5) * 16 - cameraY + 9, 0);
                            break;
                        case 17:
                            graphics.drawImage(images[68], (col - 3) * 16 + 4 - cameraX + 9, (row - 4) * 16 - cameraY + 9, 0);
                            break;
                        case 18:
                            graphics.drawImage(images[71], (col - 1) * 16 - cameraX + 9, (row - 1) * 16 - cameraY + 9, 0);
                            break;
                        case 19:
                            graphics.drawImage(images[69], (col - 1) * 16 - cameraX + 9, (row - 3) * 16 - cameraY + 9, 0);
                            break;
                        case 20:
                            graphics.drawImage(images[72], (col - 2) * 16 - cameraX + 9, (row - 3) * 16 + 8 + 4 - cameraY + 9, 0);
                            break;
                        case 21:
                            graphics.drawImage(images[66], (col - 3) * 16 + 8 - cameraX + 9, (row - 3) * 16 + 8 - cameraY + 9, 0);
                            break;
                        case 22:
                            graphics.drawImage(images[67], (col - 2) * 16 + 8 + 2 - cameraX + 9,
                                    (row - 2) * 16 + 8 - 4 - cameraY + 9, 0);
                            break;
                        case 23:
                            graphics.drawImage(images[36], (col - 5) * 16 - cameraX + 9, (row - 4) * 16 + 8 - cameraY + 9, 0);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public final void drawUnderlay(Graphics graphics) {
        int size = units.size();
        graphics.setClip(9, 9, 158, 190);
        for (int index = 0; index < size; index++) {
            ((Unit) units.elementAt(index)).drawShadow(graphics);
        }
        graphics.setClip(9, 9, 158, 190);
        int visibleCount = visibleUnits.size();
        for (int index = 0; index < visibleCount; index++) {
            ((Unit) visibleUnits.elementAt(index)).drawMarker(graphics);
        }
        // Chest entries are int arrays: [0] chestOpened index, [1] and [2] pixel position, [3]
        // event id, then contents from [4].
        for (int index = 0; index < chests.size(); index++) {
            int[] chest = (int[]) chests.elementAt(index);
            graphics.drawImage(images[238], chest[1] - cameraX + 9 + 2, chest[2] - cameraY + 9 + 3, 0);
        }
    }

    public final void drawOverlays(Graphics graphics) {
        graphics.setClip(9, 9, 158, 190);
        drawEffects(graphics, 0);
        drawMoveRange(graphics);
        drawTargetMarkers(graphics);
        drawPath(graphics);
    }

    // Object layer: tall map tiles, units and effects sorted by tile
    public final void drawObjects(Graphics graphics) {
        int offsetX = 0;
        int offsetY = 0;
        // Tall sprites are drawn up to 110 pixels above their own tile (case 52), so four extra
        // rows below the view are visited. Only rows are clamped here; columns rely on the earlier
        // clamp.
        viewEndRow += 4;
        if (viewEndRow > mapRows) {
            viewEndRow = mapRows;
        }
        if (terrainSet >= 0) {
            graphics.setClip(9, 9, 158, 190);
            // Row-major order is the painter's order: tiles, units and effects in lower rows are
            // drawn later and overlap those above. Each cell draws its map object first, then its
            // units, then its effects.
            for (int row = viewStartRow; row < viewEndRow; row++) {
                for (int col = viewStartCol; col < viewEndCol; col++) {
                    byte tile;
                    if ((tile = tileMap[row][col]) >= 38 && tile <= 53) {
                        switch (tile) {
                            case 38:
                                graphics.drawImage(images[tile], col * 16 - cameraX + 9 + 8 - 11, row * 16 - cameraY + 9 - 8, 0);
                                break;
                            case 40:
                                graphics.drawImage(images[tile], col * 16 - cameraX + 9 + 8 - 17, row * 16 - cameraY + 9 - 15, 0);
                                break;
                            case 41:
                            case 42:
                                if (tile != 41 && tile != 42) {
                                    break;
                                }
                                graphics.drawImage(images[tile], col * 16 - cameraX + 9, row * 16 - cameraY - 64 + 9, 0);
                                break;
                            case 43:
                            case 44:
                                graphics.drawImage(images[tile], col * 16 - cameraX - 12 + 9, row * 16 - cameraY - 15 + 9, 0);
                                break;
                            case 45:
                                graphics.drawImage(images[tile], col * 16 - cameraX + 9, row * 16 - 5 - cameraY + 9, 0);
                                break;
                            case 48:
                                graphics.drawImage(images[tile], col * 16 - cameraX + 9 + 8 - 27, row * 16 - cameraY + 9 - 23, 0);
                                break;
                            case 49:
                                graphics.drawImage(images[tile], col * 16 - cameraX + 9 + 8 - 50, row * 16 - cameraY + 9 - 50, 0);
                                break;
                            case 50:
                                graphics.drawImage(images[tile], col * 16 - cameraX + 9 + 8 - 20, row * 16 - cameraY + 9 - 25, 0);
                                break;
                            case 51:
                                graphics.drawImage(images[tile], col * 16 - cameraX + 9 + 8 - 32, row * 16 - cameraY + 9 - 46, 0);
                                break;
                            case 52:
                                graphics.drawImage(images[tile], col * 16 - cameraX + 9 + 8 - 37, row * 16 - cameraY + 9 - 110, 0);
                                break;
                            case 53:
                                graphics.drawImage(images[tile], col * 16 - cameraX + 9 + 8 - 62, row * 16 - cameraY + 9 - 52, 0);
                                break;
                            default:
                                graphics.drawImage(images[tile], col * 16 - cameraX + 9, row * 16 - cameraY + 9, 0);
                                break;
                        }
                    }
                    // Units are scanned from last to first, so for units on the same tile the
                    // earlier list entry is drawn on top.
                    for (int index = visibleUnits.size() - 1; index >= 0; index--) {
                        Unit unit;
                        if ((unit = (Unit) visibleUnits.elementAt(index)).tileX == col && unit.tileY == row) {
                            unit.draw(graphics);
                            // The clip is restored after every unit or effect draw, because each
                            // of them may change it.
                            graphics.setClip(9, 9, 158, 190);
                        }
                    }
                    for (int index = 0; index < effects.size(); index++) {
                        Effect effect;
                        if ((effect = (Effect) effects.elementAt(index)).tileX == col && effect.tileY == row) {
                            try {
                                // An exception from one effect is caught so the remaining units
                                // and effects of the frame still draw.
                                effect.draw(graphics, 1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            graphics.setClip(9, 9, 158, 190);
                        }
                    }
                }
            }
        } else {
            for (int row = viewStartRow; row < viewEndRow; row++) {
                for (int col = viewStartCol; col < viewEndCol; col++) {
                    for (int index = visibleUnits.size() - 1; index >= 0; index--) {
                        Unit unit;
                        if ((unit = (Unit) visibleUnits.elementAt(index)).tileX == col && unit.tileY == row) {
                            unit.draw(graphics);
                            graphics.setClip(9, 9, 158, 190);
                        }
                    }
                    for (int index = 0; index < effects.size(); index++) {
                        Effect effect;
                        if ((effect = (Effect) effects.elementAt(index)).tileX == col && effect.tileY == row) {
                            try {
                                effect.draw(graphics, 1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            graphics.setClip(9, 9, 158, 190);
                        }
                    }
                }
            }
        }
    }

    // Upper layer drawn over units: tree tops and overhanging tiles
    public final void drawCanopy(Graphics graphics) {
        int offsetX = 0;
        int offsetY = 0;
        // This branch sets no clip; it draws within the viewport clip left by drawObjects.
        if (terrainSet >= 0) {
            for (int row = viewStartRow; row < viewEndRow; row++) {
                for (int col = viewStartCol; col < viewEndCol; col++) {
                    byte tile;
                    switch (tile = tileMap[row][col]) {
                        case 43:
                        case 44:
                            graphics.drawImage(images[54], col * 16 - cameraX - 35 + 9, row * 16 - cameraY - 79 + 9, 0);
                            break;
                        case 54:
                            graphics.drawImage(images[54], col * 16 - cameraX - 35 + 9, row * 16 - cameraY - 47 + 9, 0);
                            break;
                        default:
                            break;
                    }
                }
            }
        } else {
            graphics.setClip(9, 9, 158, 190);
            for (int row = viewStartRow; row < viewEndRow; row++) {
                for (int col = viewStartCol; col < viewEndCol; col++) {
                    byte tile;
                    switch (tile = tileMap[row][col]) {
                        case 1:
                            // Anchor 24 is RIGHT|TOP, so the image's right edge sits at column
                            // col+1.
                            graphics.drawImage(images[59], (col + 1) * 16 - cameraX + 9, (row - 1) * 16 - cameraY + 9, 24);
                            break;
                        case 2:
                            graphics.drawImage(images[60], col * 16 - cameraX + 9, (row - 1) * 16 - cameraY + 9, 0);
                            break;
                        case 7:
                            // Anchor 36 is LEFT|BOTTOM, so the image ends at the top of row row+1.
                            graphics.drawImage(images[63], (col - 1) * 16 - cameraX + 9, (row + 1) * 16 - cameraY + 9, 36);
                            break;
                        case 8:
                            graphics.drawImage(images[61], (col - 1) * 16 - cameraX + 9, row * 16 - cameraY + 9, 0);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public final void drawTopEffects(Graphics graphics) {
        graphics.setClip(9, 9, 158, 190);
        drawEffects(graphics, 2);
    }

    /**
     * The layer order is ground, shadows and markers, overlays, objects, canopy, then top effects.
     * View bounds are recomputed here each frame because the layers widen them in place.
     */
    public final void drawScene(Graphics graphics) {
        if (screen == 104) {
            // Screen 104 draws altUnits instead of units, and every layer of this frame uses that
            // list.
            visibleUnits = altUnits;
        } else {
            visibleUnits = units;
        }
        updateViewBounds();
        clampViewBounds();
        drawGround(graphics);
        drawUnderlay(graphics);
        drawOverlays(graphics);
        drawObjects(graphics);
        drawCanopy(graphics);
        drawTopEffects(graphics);
    }

    // Draws every effect on the given layer and drops the finished ones
    public final void drawEffects(Graphics graphics, int layer) {
        // Iterating backwards keeps removeElementAt from skipping the next effect. Finished
        // effects are removed only here (layers 0 and 2), not in the per-tile pass of drawObjects.
        for (int index = effects.size() - 1; index >= 0; index--) {
            Effect effect = (Effect) effects.elementAt(index);
            graphics.setClip(9, 9, 158, 190);
            try {
                effect.draw(graphics, layer);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (effect.finished) {
                effects.removeElementAt(index);
            }
        }
    }

    // Rotating arcs around the target tiles and the selected unit
    public final void drawTargetMarkers(Graphics graphics) {
        if (selectedUnit != null && selecting && actionQueue.size() <= 0) {
            graphics.setColor(0, 80, 255);
            for (int index = 0; index < targetTiles.size(); index++) {
                int inset;
                // Pulse inset: the raw value runs 0..10 and is folded above 6, giving 0..6 then
                // 5,4,3,2. For example, arcAngle 64 with index 1 gives (2 + 4) % 11 = 6, and index
                // 2 gives 8, folded to 4. Each target is offset by index*2, so neighbouring
                // markers pulse out of step.
                if ((inset = (index * 2 + arcAngle / 16) % 11) > 6) {
                    inset = 12 - inset;
                }
                int[] tile = (int[]) targetTiles.elementAt(index);
                // Every entry of targetTiles must have a unit on it. A null here would throw when
                // its size is read.
                Unit target = unitAt(tile[0], tile[1]);
                for (int arc = 0; arc < 3; arc++) {
                    int arcWidth = target.tileWidth * 16;
                    int arcHeight = target.tileHeight * 16 / 2;
                    // Target arcs are offset 30 degrees from the selected unit's arcs. Each target
                    // gets three 60-degree arcs spaced 120 degrees apart.
                    graphics.drawArc(target.pixelX - arcWidth / 2 - cameraX + 9 + inset, target.pixelY - arcHeight / 2 - cameraY + 9 + inset, arcWidth - inset * 2,
                            arcHeight - inset * 2, arcAngle + 30 + arc * 120, 60);
                }
            }
            graphics.setColor(0, 255, 0);
            for (int arc = 0; arc < 3; arc++) {
                int arcWidth;
                int arcHeight;
                // Single-tile units get a fixed 32x16 ellipse; larger units get one sized to their
                // footprint.
                if (selectedUnit.tileWidth > 1) {
                    arcWidth = selectedUnit.tileWidth * 16;
                    arcHeight = selectedUnit.tileHeight * 16 / 2;
                } else {
                    arcWidth = 32;
                    arcHeight = 16;
                }
                graphics.drawArc(selectedUnit.pixelX - arcWidth / 2 - cameraX + 9, selectedUnit.pixelY - arcHeight / 2 - cameraY + 9, arcWidth, arcHeight, arcAngle + arc * 120, 60);
            }
            // The reset compares with exactly 360, so arcAngle must stay a multiple of 8.
            // Otherwise it would step past 360 and keep growing.
            arcAngle += 8;
            if (arcAngle == 360) {
                arcAngle = 0;
            }
        }
    }

    // Highlights reachable tiles; the radius grows or shrinks towards its target each frame
    public final void drawMoveRange(Graphics graphics) {
        // Range is shown only while the current side's sideControl entry is 0, a unit is being
        // chosen, the action queue is empty and the battle is not locked.
        if (sideControl[turnSide] == 0 && selecting && actionQueue.size() <= 0 && !battle.locked) {
            switch (battle.command.rangeType) {
                case 0:
                case 1:
                    for (int row = 0; row < rangeGrid.length; row++) {
                        for (int col = 0; col < rangeGrid[0].length; col++) {
                            // For range types 0 and 1, rangeGrid holds distances. Cells inside the
                            // current radius get the fill image, and cells exactly on it get the
                            // edge image.
                            if (rangeGrid[row][col] < rangeRadius) {
                                graphics.drawImage(images[178], (col + rangeOriginX) * 16 - cameraX + 9, (row + rangeOriginY) * 16 - cameraY + 9, 0);
                            } else if (rangeGrid[row][col] == rangeRadius) {
                                graphics.drawImage(images[179], (col + rangeOriginX) * 16 - cameraX + 9, (row + rangeOriginY) * 16 - cameraY + 9, 0);
                            }
                        }
                    }
                    break;
                default:
                    for (int row = 0; row < rangeGrid.length; row++) {
                        for (int col = 0; col < rangeGrid[0].length; col++) {
                            // Other range types use Manhattan distance from the selected unit's
                            // tile and skip cells whose blockMap value is 1. The rangeGrid cell
                            // plus the origin must lie inside blockMap.
                            if (blockMap[row + rangeOriginY][col + rangeOriginX] != 1
                                    && Math.abs(selectedUnit.pixelX / 16 - rangeOriginX - col) + Math.abs(selectedUnit.pixelY / 16 - rangeOriginY - row) <= rangeRadius) {
                                Unit occupant;
                                if ((occupant = unitAt(col + rangeOriginX, row + rangeOriginY)) == null) {
                                    // The clip is narrowed to the 16x16 cell so the highlight
                                    // image cannot spill onto neighbouring tiles.
                                    graphics.setClip((col + rangeOriginX) * 16 - cameraX + 9, (row + rangeOriginY) * 16 - cameraY + 9, 16, 16);
                                    graphics.drawImage(images[178], (col + rangeOriginX) * 16 - cameraX + 9, (row + rangeOriginY) * 16 - cameraY + 9, 0);
                                } else {
                                    graphics.setClip((col + rangeOriginX) * 16 - cameraX + 9, (row + rangeOriginY) * 16 - cameraY + 9, 16, 16);
                                    graphics.drawImage(images[178], (col + rangeOriginX) * 16 - cameraX + 9, (row + rangeOriginY) * 16 - cameraY + 9, 0);
                                }
                            }
                        }
                    }
                    break;
            }
            graphics.setClip(9, 9, 158, 190);
            // The radius moves one step per frame towards rangeTarget, so the highlight grows or
            // shrinks gradually.
            if (rangeRadius < rangeTarget) {
                rangeRadius++;
            }
            if (rangeRadius > rangeTarget) {
                rangeRadius--;
            }
        }
    }

    // Draws the selected unit's path step by step, highlighting the current step
    public final void drawPath(Graphics graphics) {
        if (showPath && selectedUnit != null && selectedUnit.path != null && battle != null && !battle.locked) {
            int tileX = selectedUnit.pixelX / 16;
            int tileY = selectedUnit.pixelY / 16;
            // The path is a flat array of (dx, dy) pairs, each step relative to the previous tile.
            // For example, {1,0, 0,1} from tile (3,4) visits (4,4), then (4,5). The array length
            // must be even.
            for (int step = 0; step < selectedUnit.path.length; step += 2) {
                tileX += selectedUnit.path[step];
                tileY += selectedUnit.path[step + 1];
                // Steps whose grid distance is within stat(2) use image 220; farther steps use
                // 221. Adding 2 below marks the current step with 222 or 223.
                if (rangeGrid[tileY - rangeOriginY][tileX - rangeOriginX] <= selectedUnit.stat(2)) {
                    pathImage = 220;
                } else {
                    pathImage = 221;
                }
                if (pathStep == step / 2) {
                    pathImage += 2;
                }
                graphics.drawImage(images[pathImage], tileX * 16 + 8 + 9 - cameraX, tileY * 16 + 8 + 9 - cameraY, 3);
            }
            // One step is highlighted per frame, cycling through path.length / 2 steps. An empty
            // path just keeps pathStep at 0.
            pathStep++;
            if (pathStep >= selectedUnit.path.length / 2) {
                pathStep = 0;
            }
        }
    }

    // Builds a translucent black mask from the image, keyed on the colour of its first pixel
    public final int[] createShadowMask(Image image, boolean invert) {
        int width = image.getWidth();
        int height = image.getHeight();
        int pixelCount = width * height;
        int[] pixels = new int[width * height];
        Image copy;
        (copy = Image.createImage(width, height)).getGraphics().drawImage(image, 0, 0, 0);
        copy.getRGB(pixels, 0, width, 0, 0, width, height);
        // The top-left pixel is taken as the background colour. Without invert, background becomes
        // fully transparent and everything else becomes the mask colour; invert swaps the two.
        int keyColor = pixels[0];
        if (invert) {
            for (int index = 0; index < pixelCount; index++) {
                if (pixels[index] != keyColor) {
                    pixels[index] = 0;
                } else {
                    pixels[index] = 1761607680;
                }
            }
        } else {
            for (int index = 0; index < pixelCount; index++) {
                if (pixels[index] == keyColor) {
                    pixels[index] = 0;
                } else {
                    pixels[index] = 1761607680;
                }
            }
        }
        // The result is width*height pixels in row-major order with a row stride of width.
        return pixels;
    }

    /**
     * Returns the first member with the given id, or null if none matches.
     */
    public final Unit findMember(int id) {
        Unit found = null;
        for (int index = 0; index < members.size(); index++) {
            if (((Unit) members.elementAt(index)).id == id) {
                found = (Unit) members.elementAt(index);
                break;
            }
        }
        return found;
    }

    // Fires an event area under the player, or opens a chest the player stands on
    public final boolean checkTriggers() {
        int[] itemCounts = new int[41];
        int money = 0;
        for (int index = 0; index < triggers.size(); index++) {
            int[] area;
            // Area ids of 300 or more fire regardless of flags. The short-circuit also keeps those
            // ids from indexing eventFlags. Bounds are inclusive: x from area[1] to area[3], y
            // from area[2] to area[4].
            if (((area = (int[]) triggers.elementAt(index))[0] >= 300 || eventFlags[area[0]] == 1) && player.pixelX >= area[1]
                    && player.pixelX <= area[3] && player.pixelY >= area[2] && player.pixelY <= area[4]) {
                runEvent(area[0]);
                return true;
            }
        }
        // Triggers are checked first, so an event area takes precedence over a chest under the
        // player. Walking backwards lets removeElementAt happen safely, and only the first chest
        // hit is opened.
        for (int index = chests.size() - 1; index >= 0; index--) {
            int[] chest = (int[]) chests.elementAt(index);
            if (player.pixelX >= chest[1] && player.pixelX <= chest[1] + 32 && player.pixelY >= chest[2] && player.pixelY <= chest[2] + 32) {
                chestOpened[chest[0]] = 1;
                // The chest is removed before drawScene below, so the redrawn frame behind the
                // transition no longer shows it.
                chests.removeElementAt(index);
                // Non-negative entries are item ids, negative entries are money
                for (int entry = 4; entry < chest.length; entry++) {
                    if (chest[entry] >= 0) {
                        addItem(chest[entry]);
                        itemCounts[chest[entry]]++;
                    } else {
                        money -= chest[entry];
                    }
                }
                gold += money;
                // A negative chest[3] means the chest starts no event.
                if (chest[3] >= 0) {
                    chestEvent = chest[3];
                }
                drawScene(offscreenGraphics);
                playTransition(offscreenGraphics, 6, 6, 6, 60);
                active = false;
                rewardPanel.setContent(money, 0, itemCounts, null);
                rewardPanel.show();
                // Opening a chest reports false even though it hides the scene and shows the
                // reward panel. Only a fired event returns true.
                return false;
            }
        }
        return false;
    }

    public final void addItem(int itemId) {
        // Ids below 36 are ordinary items, 36 to 40 are key items, and 41 or more are special
        // items.
        if (itemId < 36) {
            items.addElement(new InventoryItem(itemId));
            return;
        }
        if (itemId < 41) {
            keyItems.addElement(new InventoryItem(itemId));
            return;
        }
        specialItems.addElement(new InventoryItem(itemId));
    }
}
