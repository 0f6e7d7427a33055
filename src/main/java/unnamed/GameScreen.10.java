package unnamed;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable, GameTables {
    public int mode;
    public boolean freq;
    public int[][] dataTables = new int[15][];
    public int cursor;
    public int offset;
    public int step;
    public int state = 1;
    public Animator loadPanel;
    public Animator menuPanel;
    public Animator hudPanel;
    public Animator infoPanel;
    public Animator battlePanel;
    public Animator craftPanel;
    public Animator cursorPanel;
    public Animator dialogPanel2;
    public Animator equipPanel;
    public LevelData texts = null;
    public long baseTime = 0L;
    public int gameState = 0;
    public Image offscreen = Image.createImage(176, 208);
    public Graphics graphics = offscreen.getGraphics();
    public Vector entitiesList;
    public Vector activeUnits;
    public Vector allies;
    public Actor player;
    public int cameraX2;
    public int cameraY2;
    public final int[][] animFrames;
    public byte[] flagCache;
    public int[] keyIndex;
    public int shakeTimer;
    public Player[] musicPlayers;
    public byte[] menuMusic;
    public final int levelCount;
    public int lives;
    public int bonus;
    public int bonus2;
    public int extraBonus;
    public int soundIndex;
    public int difficulty;
    public int[][] chunkRows;
    public int[] hpArray;
    public int[] particleY;
    public int[] particleVx;
    public int[] particleVy;
    public boolean[] activeFlags;
    public int[] particleColor;
    public int[] particleLife;
    public int[] angleArray;
    public int cameraX;
    public int frameRate;
    public int cameraY;
    public int gravityY;
    public int maxEntities;

    // Rebuilds each pixel of the play area from the chosen channel sources, scaled by percent.
    public final void applyChannelFilter(Graphics g, int modeR, int modeG, int modeB, int percent) {
        // A set flagCache[0] forces grayscale (mode 6) at full brightness whatever the caller
        // asked for.
        if (this.flagCache[0] != 0) {
            modeR = 6;
            modeG = 0;
            modeB = 0;
            percent = 100;
        }
        // The clip and the loop cover the same 158x190 play area that starts 9 pixels in on each
        // side.
        g.setClip(9, 9, 158, 190);
        this.bonus = 0;
        int[] rgbBuffer = new int[158];
        for (int row = 0; row <= 189; row++) {
            this.offscreen.getRGB(rgbBuffer, 0, 158, 9, row + 9, 158, 1);
            this.preprocessRow(rgbBuffer);
            for (int x = 0; x < rgbBuffer.length; x++) {
                int red = rgbBuffer[x] >> 16 & 0xff;
                int green = rgbBuffer[x] >> 8 & 0xff;
                int blue = rgbBuffer[x] & 0xff;
                // Red 200 at 60% gives 120; with green 100 and blue 50 mode 6 then averages (120 +
                // 60 + 30) / 3 = 70.
                int scaledRed = red * percent / 100;
                int scaledGreen = green * percent / 100;
                int scaledBlue = blue * percent / 100;
                int newRed;
                // Modes: 1 red, 2 green, 3 blue, 4 brightest, 5 darkest, 6 average; any other
                // value gives 0.
                switch (modeR) {
                    case 1:
                        newRed = scaledRed;
                        break;
                    case 2:
                        newRed = scaledGreen;
                        break;
                    case 3:
                        newRed = scaledBlue;
                        break;
                    case 4:
                        newRed = Math.max(Math.max(scaledRed, scaledGreen), scaledBlue);
                        break;
                    case 5:
                        newRed = Math.min(Math.min(scaledRed, scaledGreen), scaledBlue);
                        break;
                    case 6:
                        newRed = (scaledRed + scaledGreen + scaledBlue) / 3;
                        break;
                    default:
                        newRed = 0;
                        break;
                }
                int newGreen;
                switch (modeG) {
                    case 1:
                        newGreen = scaledRed;
                        break;
                    case 2:
                        newGreen = scaledGreen;
                        break;
                    case 3:
                        newGreen = scaledBlue;
                        break;
                    case 4:
                        newGreen = Math.max(Math.max(scaledRed, scaledGreen), scaledBlue);
                        break;
                    case 5:
                        newGreen = Math.min(Math.min(scaledRed, scaledGreen), scaledBlue);
                        break;
                    case 6:
                        newGreen = (scaledRed + scaledGreen + scaledBlue) / 3;
                        break;
                    default:
                        newGreen = 0;
                        break;
                }
                int newBlue;
                switch (modeB) {
                    case 1:
                        newBlue = scaledRed;
                        break;
                    case 2:
                        newBlue = scaledGreen;
                        break;
                    case 3:
                        newBlue = scaledBlue;
                        break;
                    case 4:
                        newBlue = Math.max(Math.max(scaledRed, scaledGreen), scaledBlue);
                        break;
                    case 5:
                        newBlue = Math.min(Math.min(scaledRed, scaledGreen), scaledBlue);
                        break;
                    case 6:
                        newBlue = (scaledRed + scaledGreen + scaledBlue) / 3;
                        break;
                    default:
                        newBlue = 0;
                        break;
                }
                // The alpha byte is forced to 0xFF so every rebuilt pixel is opaque; each channel
                // must stay within 0..255 or it spills into the next.
                rgbBuffer[x] = -16777216 + (newRed << 16) + (newGreen << 8) + newBlue;
            }
            this.graphics.drawRGB(rgbBuffer, 0, 158, 9, row + 9, 158, 1, false);
        }
        this.presentFrame(g);
    }

    public final void setMusicTrack(int track) {
        // Captured first because setVolume(0) overwrites difficulty with 0; without it the new
        // track would start silent.
        final int savedVolume = this.difficulty;
        // Choosing the current track does nothing; a negative track silences the old one and
        // starts nothing.
        if (this.soundIndex != track) {
            if (this.soundIndex >= 0) {
                try {
                    this.setVolume(0);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            this.soundIndex = track;
            if (this.soundIndex >= 0) {
                try {
                    this.setVolume(savedVolume);
                }
                catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
        }
    }

    public final void setVolume(int difficulty) {
        try {
            final VolumeControl volumeControl = (VolumeControl)((Controllable)this.musicPlayers[this.soundIndex]).getControl("VolumeControl");
            // Each player call has its own try so a failing start does not skip setLevel or
            // unmute; an invalid soundIndex ends in the outer catch.
            if (difficulty > 0) {
                this.difficulty = difficulty;
                try {
                    this.musicPlayers[this.soundIndex].start();
                    volumeControl.setLevel(this.difficulty);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    volumeControl.setMute(false);
                }
                catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
            else {
                // Zero or negative both mean silence: level 0 is stored and the player is stopped.
                this.difficulty = 0;
                try {
                    volumeControl.setLevel(0);
                }
                catch (Exception ex3) {
                    ex3.printStackTrace();
                }
                try {
                    this.musicPlayers[this.soundIndex].stop();
                }
                catch (Exception ex4) {
                    ex4.printStackTrace();
                }
            }
        }
        catch (Exception ex5) {
            ex5.printStackTrace();
        }
    }

    public final void updateParticles() {
        for (int i = 0; i < 100; ++i) {
            if (this.activeFlags[i]) {
                // Velocity is scaled by frameRate / maxEntities after multiplying so small values
                // survive the integer division: 10 * 50 / 100 = 5.
                this.hpArray[i] += this.particleVx[i] * this.frameRate / this.maxEntities;
                this.particleY[i] += this.particleVy[i] * this.frameRate / this.maxEntities;
                this.hpArray[i] += this.cameraY;
                // Gravity is added after the move, so it first shows on the next update.
                this.particleVy[i] += this.gravityY;
                this.particleLife[i]--;
                // An expired slot keeps its data; only the flag stops it being moved and drawn
                // until spawnParticles reuses it.
                if (this.particleLife[i] <= 0) {
                    this.activeFlags[i] = false;
                }
            }
        }
    }

    public final void drawParticles(Graphics graphics) {
        for (int i = 0; i < 100; ++i) {
            if (this.activeFlags[i]) {
                // The 9 matches the play-area border used by applyChannelFilter.
                final int n = this.hpArray[i] - this.cameraX2 + 9;
                final int n2 = this.particleY[i] - this.cameraY2 + 9;
                switch (this.particleColor[i]) {
                    case 0: {
                        graphics.setColor(255, 255, 255);
                        break;
                    }
                    case 1: {
                        graphics.setColor(255, 0, 0);
                        break;
                    }
                    case 2: {
                        graphics.setColor(158, 224, 15);
                        break;
                    }
                    case 3: {
                        graphics.setColor(242, 201, 115);
                        break;
                    }
                    case 4: {
                        graphics.setColor(96, 152, 224);
                        break;
                    }
                    case 5: {
                        graphics.setColor(50, 50, 50);
                        break;
                    }
                    // An unknown color keeps whatever color the Graphics already had.
                    default: {
                        break;
                    }
                }
                // Each particle is a square whose side is angleArray[i].
                graphics.fillRect(n, n2, this.angleArray[i], this.angleArray[i]);
            }
        }
    }

    // Particles go into a ring buffer of 100 slots; kind 1 makes a wider, longer burst.
    public final void spawnParticles(int n, int n2, int n3, int particleColor, int n4, int n5) {
        if (n3 == 1) {
            for (int i = 0; i < n5; ++i) {
                // cameraX is the next slot to write; more than 100 spawns overwrite the oldest
                // particles first.
                this.hpArray[this.cameraX] = n + this.randomInt(40) - 20;
                this.particleY[this.cameraX] = n2 + this.randomInt(40) - 20;
                this.angleArray[this.cameraX] = this.randomInt(n4) + 1;
                this.particleVx[this.cameraX] = this.randomInt(40) - 20;
                this.particleVy[this.cameraX] = this.randomInt(40) - 20;
                this.particleLife[this.cameraX] = this.randomInt(10) + 5;
                this.activeFlags[this.cameraX] = true;
                this.particleColor[this.cameraX] = particleColor;
                ++this.cameraX;
                if (this.cameraX >= 100) {
                    this.cameraX = 0;
                }
            }
        } else {
            for (int j = 0; j < n5; ++j) {
                this.hpArray[this.cameraX] = n + this.randomInt(20) - 10;
                this.particleY[this.cameraX] = n2 + this.randomInt(20) - 10;
                this.angleArray[this.cameraX] = this.randomInt(n4) + 1;
                this.particleVx[this.cameraX] = this.randomInt(30) - 15;
                this.particleVy[this.cameraX] = this.randomInt(30) - 15;
                this.particleLife[this.cameraX] = this.randomInt(7) + 3;
                this.activeFlags[this.cameraX] = true;
                this.particleColor[this.cameraX] = particleColor;
                ++this.cameraX;
                if (this.cameraX >= 100) {
                    this.cameraX = 0;
                }
            }
        }
    }

    // Integer square root by Newton iteration, starting from a guess based on the magnitude.
    public final int isqrt(final int i) {
        int i2 = i;
        if (i <= 0) {
            return 0;
        }
        int i3;
        if ((i & ~0xFFFF) > 0) {
            if ((i & ~0xFFFFFF) > 0) {
                i3 = 16383;
            }
            else {
                i3 = 1023;
            }
        }
        else if ((i & 0xFF00) > 0) {
            i3 = 63;
        }
        else {
            // For 16..255 the guess starts at 7, and below that at i itself; 0xFF00 catches
            // 256..65535 and the masks above catch values of 65536 and more.
            i3 = i > 4 ? 7 : i;
        }
        while (true) {
            int sum = i / i3 + i3;
            // Halving rounds up, so the guess shrinks until it stops falling and the loop ends
            // when it no longer drops below the previous one.
            i3 = sum / 2 + (sum & 1);
            if (i2 <= i3) {
                break;
            }
            i2 = i3;
        }
        // Rounding up can settle one too high when i is exactly r*(r-1): for 12 the guesses go 7,
        // 4, 4, and since 12 / 4 == 3 with no remainder the result becomes 3.
        if (i / i2 == i2 - 1 && i % i2 == 0) {
            --i2;
        }
        return i2;
    }

    // Follows key sequence i; a completed sequence toggles its flag and applies its effect.
    public final void handleKeyAction(final int i) {
        if (this.gameState != 0 && (i == 0 || this.flagCache[0] != 0)) {
            int n;
            if ((n = this.animFrames[i][this.keyIndex[i]]) != this.gameState && n != this.getGameAction(this.gameState)) {
                this.keyIndex[i] = 0;
                return;
            }
            // The current key is kept across resetInputFlags so other sequences checked for the
            // same key still see it.
            final int gameState = this.gameState;
            this.resetInputFlags();
            this.gameState = gameState;
            this.keyIndex[i]++;
            if (this.keyIndex[i] >= this.animFrames[i].length) {
                this.keyIndex[i] = 0;
                // Turning sequence 0 on sets flagCache[0] before the filter runs, so
                // applyChannelFilter then ignores the modes given below and draws grayscale at
                // 100%; the requested modes apply only when it is turned off.
                if (this.flagCache[i] != 0) {
                    this.flagCache[i] = 0;
                }
                else {
                    this.flagCache[i] = 1;
                }
                this.saveSystemRecord();
                this.shakeTimer = 8;
                switch (i) {
                    case 0: {
                        if (this.entitiesList.contains(this.loadPanel)) {
                            // Shake is held at 0 while the filtered frame is drawn so it is not
                            // offset, and restored to 8 afterwards.
                            this.shakeTimer = 0;
                            this.loadPanel.draw(this.graphics);
                            this.loadPanel.visible = false;
                            // Green goes into red, blue into green and red into blue, each at 60%.
                            this.applyChannelFilter(this.graphics, 2, 3, 1, 60);
                            this.shakeTimer = 8;
                            break;
                        }
                        this.shakeTimer = 0;
                        this.prepareState();
                        this.render(this.graphics);
                        this.applyChannelFilter(this.graphics, 6, 6, 6, 60);
                        this.shakeTimer = 8;
                        this.freq = false;
                        break;
                    }
                    case 1: {
                        this.battlePanel.character.y += 100;
                        break;
                    }
                    case 2: {
                        this.battlePanel.character.x += 20;
                        break;
                    }
                    case 3: {
                        this.equipPanel.unlockAll();
                        break;
                    }
                    case 4: {
                        int count = 0;
                        if (this.battlePanel.character.stats.values[40] <= 0) {
                            this.battlePanel.character.stats.values[40] = 1;
                        }
                        if (this.battlePanel.character.stats.values[41] <= 0) {
                            this.battlePanel.character.stats.values[41] = 1;
                        }
                        if (this.battlePanel.character.stats.values[42] <= 0) {
                            this.battlePanel.character.stats.values[42] = 1;
                        }
                        if (this.battlePanel.character.stats.values[45] <= 0) {
                            this.battlePanel.character.stats.values[45] = 1;
                        }
                        if (this.battlePanel.character.stats.values[44] <= 0) {
                            this.battlePanel.character.stats.values[44] = 1;
                        }
                        if (this.battlePanel.character.stats.values[43] <= 0) {
                            this.battlePanel.character.stats.values[43] = 1;
                        }
                        if (this.battlePanel.character.stats.values[50] <= 0) {
                            this.battlePanel.character.stats.values[50] = 1;
                        }
                        if (this.battlePanel.character.stats.values[47] <= 0) {
                            this.battlePanel.character.stats.values[47] = 1;
                        }
                        if (this.battlePanel.character.stats.values[48] <= 0) {
                            this.battlePanel.character.stats.values[48] = 1;
                        }
                        if (this.battlePanel.character.stats.values[54] <= 0) {
                            this.battlePanel.character.stats.values[54] = 1;
                        }
                        if (this.battlePanel.character.stats.values[51] <= 0) {
                            this.battlePanel.character.stats.values[51] = 1;
                        }
                        this.battlePanel.refresh();
                        break;
                    }
                    case 6: {
                        this.craftPanel.details.count = 10;
                        break;
                    }
                    case 7: {
                        for (int k = 0; k < 36; ++k) {
                            this.addEntryByType(k);
                        }
                        break;
                    }
                    case 9: {
                        for (int j = 36; j < 41; ++j) {
                            this.addEntryByType(j);
                            this.addEntryByType(j);
                            this.addEntryByType(j);
                        }
                        this.craftPanel.rebuild();
                        break;
                    }
                    case 10: {
                        if (this.state == 5) {
                            final int randomInt = this.randomInt(18);
                            for (int n3 = 0; n3 <= 8; ++n3) {
                                this.menuMusic[GameTables.CLASS_UNLOCKS[randomInt][n3]] = 1;
                            }
                            final Actor actor = new Actor(0, 0, randomInt, 8, (byte)0, true, 10000, 10000, 10000);
                            this.placeSpriteAt(actor, this.player.tileX, this.player.tileY);
                            actor.faction = 1;
                            actor.summoned = true;
                            this.activeUnits.addElement(actor);
                            this.allies.addElement(actor);
                        }
                        break;
                    }
                    case 11: {
                        this.battlePanel.character.classIndex++;
                        // Class indexes run 0..18 and wrap, so CLASS_UNLOCKS needs 19 rows of at
                        // least 9 entries.
                        if (this.battlePanel.character.classIndex > 18) {
                            this.battlePanel.character.classIndex = 0;
                        }
                        for (int l = 0; l <= 8; ++l) {
                            this.menuMusic[GameTables.CLASS_UNLOCKS[this.battlePanel.character.classIndex][l]] = 1;
                        }
                        this.battlePanel.refresh();
                        break;
                    }
                    case 12: {
                        this.lives += 10000;
                        break;
                    }
                    case 13: {
                        // Adds exactly the gap between the goal and stat 7, then recomputes what
                        // is still needed.
                        this.battlePanel.character.addExperience(this.battlePanel.experienceGoal - this.battlePanel.character.stats.values[7]);
                        this.battlePanel.experienceNeeded = this.battlePanel.computeExperienceNeeded();
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    public final void applyShake(final Graphics graphics) {
        if (this.shakeTimer > 0) {
            --this.shakeTimer;
            graphics.translate(this.randomInt(5) - 2, this.randomInt(5) - 2);
        }
    }

    public final void clearRewardCache() {
        // Nulled rows are read again from the file on the next getRewards.
        for (int i = 0; i < this.chunkRows.length; ++i) {
            this.chunkRows[i] = null;
        }
    }

    public final int[] getRewards(final int n) {
        // Each reward row holds 44 values and is cached in chunkRows.
        return this.loadTable(this.chunkRows, n, "/res/rewards.txt", 44);
    }

    // Reads row n of a text table once and caches it; lines starting with "//" are not counted
    // as rows, and the values follow the first tab of the row.
    public final int[] loadTable(final int[][] array, final int n, final String s, final int n2) {
        int remaining = n;
        if (array[remaining] == null) {
            final int[] values = new int[n2];
            try {
                final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(s));
                try {
                    boolean inComment = false;
                    while (remaining > 0) {
                        char ch = (char)dataInputStream.readByte();
                        // A "//" anywhere outside a comment makes the line not count as a row;
                        // reading the second byte consumes it, so a lone '/' followed by '\r'
                        // still ends the line below.
                        if (!inComment && ch == '/' && (ch = (char)dataInputStream.readByte()) == '/') {
                            remaining++;
                            inComment = true;
                        }
                        // Lines must end in "\r\n"; the byte after '\r' is skipped unread.
                        if (ch == '\r') {
                            inComment = false;
                            remaining--;
                            dataInputStream.readByte();
                        }
                    }
                    char next;
                    // Any further lines whose first byte is '/' are skipped, so the row read is
                    // the first uncommented line after n counted ones.
                    for (next = (char)dataInputStream.readByte(); next == '/'; next = (char)dataInputStream.readByte()) {
                        while (next != '\r') {
                            next = (char)dataInputStream.readByte();
                        }
                        dataInputStream.readByte();
                    }
                    // Values start after the first tab; anything before it on the row is ignored.
                    while (next != '\t') {
                        next = (char)dataInputStream.readByte();
                    }
                    int n3 = 0;
                    int n4 = 0;
                    do {
                        final char c;
                        // Each '-' flips the sign of the value being read, and any byte that is
                        // not a digit or '-' ends it, so two separators in a row store a 0.
                        if ((c = (char)dataInputStream.readByte()) == '-') {
                            n4 = ((n4 == 0) ? 1 : 0);
                        }
                        else if (c >= '0' && c <= '9') {
                            values[n3] = 10 * values[n3] + (c - '0');
                        }
                        else {
                            if (n4 != 0) {
                                values[n3] = -values[n3];
                                n4 = 0;
                            }
                            ++n3;
                        }
                    } while (n3 < values.length);
                }
                catch (Exception ex) {
                    // On a read error the partly filled row is still cached below and returned, so
                    // later calls never retry it.
                    ex.printStackTrace();
                }
                dataInputStream.close();
            }
            catch (Exception ex2) {
                ex2.printStackTrace();
            }
            // Indexed by n, not remaining, which was used up while counting lines.
            array[n] = values;
        }
        return array[n];
    }

    public final int scaleByLevel(int n, final Actor actor, final int n2) {
        // The bonus grows by n/2 every SKILL_SCALING[n2][4] points above 1 of the chosen stat: n
        // 10, stat 7, step 3 gives 10 + 5 * 2 = 20; a stat of 1 leaves n unchanged.
        return n + n / 2 * ((actor.stats.values[GameTables.SKILL_SCALING[n2][3]] - 1) / GameTables.SKILL_SCALING[n2][4]);
    }

    public final int getGrowthCost(final int n) {
        int n2 = 100;
        for (int i = 0; i < n; ++i) {
            // Grows by 10% per level, truncating each step: 100, 110, 121, 133, 146.
            n2 = n2 * 11 / 10;
        }
        return n2;
    }
}
