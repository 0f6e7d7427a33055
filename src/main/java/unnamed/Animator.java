/*
 * Runs every full-screen panel through one class. refresh pushes the panel onto screen.panelStack
 * and builds its content, update handles the keys each frame, draw paints the whole screen, and
 * dispose pops it. The id decides which menu, page, status, items, rewards or '#' branch runs; the
 * loader (id 8) instead loads the images it needs into screen.images whenever refresh is called.
 * The menus read key flags such as firePressed and backPressed from the GameScreen, and change
 * shared settings in screen.messageData (0 save slot, 2 volume, 3 a toggle, 4 the pay-to-save
 * lock). Most backdrops come from screen.offscreen, which some panels first fill with a dimmed or
 * filtered copy of the scene.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One full-screen panel of the game; the id given to the constructor selects which: 0 title menu,
 * 1 between levels, 3 ending backdrop, 5 system menu, 6 story text, 7 help, 8 image loader,
 * 12 status, 13 items, 21 rewards, 23 the '#' menu. Panels are stacked on game.panelStack, the
 * last one is on top and draws the whole screen. The loader never stays on the stack.
 */
public class Animator {
	public static GameScreen game;
	public GameScreen screen;
	public int id;
	/**
	 * refresh always sets ownBackdrop; draw then paints its own fill only for panels 0 and 1, and
	 * shows offscreen for every other panel.
	 */
	public boolean ownBackdrop, ready;
	/**
	 * page selects the help or story text; nextLevel is where NEXT goes; experienceGoal and
	 * experienceNeeded are the figures the status panel shows.
	 */
	public int page, nextLevel, previewLevel, experienceGoal, experienceNeeded;
	public Actor character;
	public SaveRecord selectedItem;
	/** Loader: one "needed" flag per image slot. */
	public byte[] needed = new byte[0xEF];
	/**
	 * The percentage where the next loadImages bar starts; it goes back to 0 after each load.
	 */
	public int progress;

	/** Sub-screens of the menu panels 0, 1 and 5. */
	private static final int MAIN = 0, LOAD = 1, SAVE = 2, OPTIONS = 3, CONFIRM = 4;
	/** Menu actions. */
	private static final int NEW = 0, CONTINUE = 1, SETTINGS = 2, QUIT = 3, RESUME = 4, STATUS = 5, ITEMS = 6, SAVING = 7,
			TITLE = 8, NEXT = 9;
	/**
	 * Each ACTIONS array lines up index by index with its ENTRIES array, and one cursor picks from
	 * both.
	 */
	private static final int[] TITLE_ACTIONS = {NEW, CONTINUE, SETTINGS, QUIT};
	/** Entries of each menu, as indexes into texts.menuTexts. */
	private static final int[] TITLE_ENTRIES = {0, 1, 2, 3};
	private static final int[] SYSTEM_ACTIONS = {RESUME, STATUS, ITEMS, SETTINGS, SAVING, TITLE};
	private static final int[] SYSTEM_ENTRIES = {1, 4, 5, 2, 6, 7};
	private static final int[] BETWEEN_ACTIONS = {NEXT, SAVING, TITLE};
	private static final int[] BETWEEN_ENTRIES = {12, 6, 7};
	/** Soft-key labels, by the index drawSoftKeys takes. */
	private static final String[] SOFT = {"确定", "返回", "选择", "继续", "关闭", "清除"};

	private static final String[] ITEM_TABS = {"物品", "宝物", "特殊"};
	/** What each '#' key sequence of GameScreen.checkKeySequence does, by sequence. */
	private static final String[] SECRET_NAMES = {"秘技模式（灰色画面）", "生命上限+100", "攻击力+20", "高级宝物也会掉落", "学会全部技能",
			"按*键消灭敌人", "所选物品镶孔全开", "获得全部物品", "神秘开关（一）", "获得全部宝物", "召唤魔物", "变换职业", "金钱+10000",
			"立即升级", "神秘开关（二）"};

	/**
	 * One title per HELP_PAGES entry, at the same index.
	 */
	private static final String[] HELP_TITLES = {"行走", "遇敌", "战斗", "移动", "攻击", "防御", "魔法", "升级", "宝箱", "同伴",
			"系统菜单", "存档", "迷宫", "物品", "状态", "状态变化", "金钱", "特别功能"};
	private static final String[] HELP_PAGES = {
		"用方向键在地图上行走，镜头会跟着主角移动。\n走进特别的地点会发生剧情。\n踩到宝箱就能打开它。",
		"地图上的魔物发现队伍后会追过来。\n被魔物追上就会进入战斗。",
		"战斗按回合进行，我方全部行动完后轮到敌方。\n选中己方人物后，用左右键在下方的菜单里挑选命令，按确定键执行。\n消灭所有敌人就能获胜。",
		"用方向键把光标移到目的地，按确定键出发。\n每走一格要消耗一点行动力，行动力用完就不能再走了。",
		"把光标移到旁边的敌人身上，按确定键攻击。\n会射击的人物可以攻击远处的敌人。",
		"选择防御会结束这个人物的回合。\n剩下的行动力越多，防御效果越好。",
		"施展魔法要消耗魔法值。\n有的魔法伤害敌人，有的魔法帮助同伴。\n魔法等级越高，效果越强。",
		"战斗胜利后可以得到经验值。\n经验值够了就会升级，生命和魔法也会全部恢复。",
		"宝箱里装着物品和金钱。\n打开过的宝箱不会再出现。",
		"旅途中会有同伴加入队伍。\n同伴在地图上跟着主角走，在战斗中一起作战。",
		"按右软键打开系统菜单。\n在这里可以查看状态和物品，调整选项，或者存档。",
		"在系统菜单里选择存档，进度可以存在五个位置中的任意一个。\n下次在标题画面选择继续游戏就能接着玩。",
		"迷宫的样子每次进去都不一样。\n迷宫里魔物很多，宝物也不少。\n找到出口就能离开迷宫。",
		"得到的物品可以在系统菜单的物品栏里查看。\n宝物是推动剧情的重要道具。",
		"在系统菜单的状态栏里可以查看同伴的能力。\n用左右键切换同伴，按确定键翻页。",
		"有的魔法会让人物变强或者变弱，\n过了几个回合效果就会消失。",
		"打倒魔物和打开宝箱都能得到金钱。",
		"在地图上按#键可以打开特别功能菜单。\n输入正确的数字组合，会有意想不到的效果。"};
	/** Story pages 0..12 (page L for level L, 12 the dungeon entrance), then 43, 80, 81 and 82 (the swordsman joins). */
	private static final String[] STORY = {
		"村外的森林里传来了野兽的嚎叫。\n村长说：“最近魔物越来越多，听说北方的封印正在松动。”\n你握紧了手中的短剑，决定出发去查明真相。",
		"穿过村外的小路，前方的树林阴森幽暗。\n剑士握紧了长剑：“小心，魔物就藏在树林里。”",
		"古老的遗迹里到处是倒塌的石柱。\n墙上的壁画记载着一段往事：百年前，勇者用封印石镇住了魔王。\n如今，封印石上已经布满了裂痕。",
		"地下的洞窟潮湿而寒冷，脚步声在岩壁间回荡。\n黑暗深处，似乎有什么东西正注视着你们。",
		"荒原上狂风呼啸，寸草不生。\n一支被魔物袭击的商队正在向你们求救。\n拔出武器吧，不能让他们白白牺牲！",
		"终年积雪的山路崎岖难行。\n山谷里传来冰狼的嚎叫，寒气几乎冻住了呼吸。\n翻过这座山，就能望见王城了。",
		"王城的城门紧闭，城墙上站满了魔物。\n守城的士兵早已不见踪影。\n想要进城，只能从正面杀出一条路。",
		"城里一片死寂。\n国王被困在王宫深处，宫殿里弥漫着不祥的黑雾。\n必须尽快找到他。",
		"国王告诉你们：魔王的力量来自南方沼泽中的魔泉。\n只要毁掉魔泉，魔王就会失去一半的力量。",
		"沼泽里的毒气让人头晕目眩。\n魔泉就在前方，守护它的魔物正在聚集。",
		"火山口的岩浆翻滚着，热浪扑面而来。\n传说中的王者之剑，就沉睡在火山的最深处。",
		"高耸入云的魔塔出现在眼前。\n塔顶就是魔王的宫殿，最后的决战就要来临。\n同伴们，准备好了吗？",
		"眼前是一条通往地下的幽深阶梯。\n迷宫里的道路每次都不一样，小心不要迷路。\n找到出口，就能继续前进。",
		"宝箱里放着一封发黄的信：\n“魔物的首领就藏在附近，小心埋伏！”\n话音未落，四周响起了杂乱的脚步声……",
		"魔王发出最后一声怒吼，化作一缕黑烟消散了。\n笼罩大地的黑雾渐渐散去，久违的阳光洒了下来。\n你们做到了！",
		"回到村子时，村民们早已等在村口。\n欢呼声中，你想起了旅途中的每一场战斗、每一位同伴。\n新的封印已经完成，和平再次降临这片大地。",
		"一位路过的剑士拦住了你：“前面魔物横行，一个人太危险了。若不嫌弃，就让我与你同行吧。”\n剑士加入了队伍！"};

	private static final int WHITE = 0xFFFFFF, GOLD = 0xE0C070, GREY = 0x8890A8, YELLOW = 0xFFE070, BAR = 0x3858B0,
			GREEN = 0x70E070;
	private static final Font SMALL = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static final Font BIG = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	/** A strip of the translucent box colour. */
	private static Image shade;

	/** Menus: sub-screen and cursor; lists and pages: first row shown; frames since opening. */
	private int mode, cursor, top, ticks;
	private String notice;
	/**
	 * Frames left to show notice; say sets this to 24 and draw shows the box while it is positive.
	 */
	private int noticeTicks;
	/** The pay-to-save prompt was opened from here; once it closes unlocked, the slots open. */
	private boolean saveAsked;
	/** Text pages: the wrapped lines. */
	private String[] lines;
	/** Save slots: thumbnail and the five preview texts of each slot, null = empty. */
	private Image[] thumbs;
	/**
	 * Index 0 is shown in the slot list; indexes 1, 2, 3 and 4 are shown in the detail box next to
	 * the thumbnail.
	 */
	private String[][] slotTexts;
	/** Rewards: which heroes levelled up (null after a chest). */
	private boolean[] levelUp;
	/** Rewards: the text rows; items: {id, count, index in the list} per item kind. */
	private Vector rows = new Vector();
	/** Items: the list shown (0 items, 1 key items, 2 special). */
	private int tab;
	/** '#' menu: the digits typed and the flags last seen. */
	private StringBuffer typed = new StringBuffer();
	/**
	 * A copy of secretFlags taken on opening; each frame, any difference is announced and copied
	 * over.
	 */
	private byte[] seenFlags;

	public Animator(GameScreen g, int id) {
		this.screen = g;
		this.id = id;
		if (id == 12) {
			// the cheats reach the status unit at any time, even before a game runs
			this.character = new Actor();
		} else if (id == 13) {
			this.selectedItem = new SaveRecord();
		}
	}

	/** Opens the panel (on top, never twice) and builds its content; the loader loads instead. */
	public void refresh() {
		GameScreen s = this.screen;
		if (this.id == 8) {
			this.loadImages();
			return;
		}
		// A panel already on the stack keeps its position; it is not moved to the top.
		if (!s.panelStack.contains(this)) {
			s.panelStack.addElement(this);
		}
		// Every refresh resets the scroll, the frame count and any notice.
		this.ownBackdrop = true;
		this.ticks = 0;
		this.top = 0;
		this.noticeTicks = 0;
		switch (this.id) {
		case 0:
			// the frame images: a filtered copy of this panel (the red-screen sequence) is drawn in the frame
			s.imageLoader.addRange(9, 12);
			// Refreshing the loader loads the added slots at once.
			s.imageLoader.refresh();
			this.mode = MAIN;
			this.cursor = 0;
			break;
		case 5:
			this.mode = MAIN;
			this.cursor = 0;
			break;
		case 1:
			this.mode = MAIN;
			this.cursor = 0;
			// A current level L of 0 or more leads to L + 1; a negative value -n leads to n, so -3
			// gives 3.
			this.nextLevel = this.previewLevel = s.currentLevel >= 0 ? s.currentLevel + 1 : -s.currentLevel;
			// the save thumbnail of a save made here is this panel
			this.draw(s.graphics);
			// The filtered copy stays in offscreen as the backdrop. The menu entries are not in
			// it, because drawMenu skips them when drawing into s.graphics.
			s.applyChannelFilter(s.graphics, 1, 2, 3, 100);
			break;
		case 6:
		case 7:
			if (this.id == 6 && s.scenePrepared) {
				// a script page over the live scene: dim it first
				this.dimScene();
			}
			// Story pages 0..12 map to themselves, 43 maps to 13, and 80..82 map to 14..16 by
			// subtracting 66. Help pages index HELP_PAGES directly. Lines are wrapped to 138 px.
			this.lines = this.wrap(this.id == 7 ? HELP_PAGES[this.page] : STORY[this.page < 13 ? this.page
					: this.page == 43 ? 13 : this.page - 66], TextRenderer.font, 138);
			break;
		case 12:
			// The shown unit is kept while it is still a hero; otherwise the first hero takes its
			// place. With no heroes, the unit from the constructor or the last watch call stays.
			if (s.heroes.size() > 0 && !s.heroes.contains(this.character)) {
				this.character = (Actor)s.heroes.elementAt(0);
			}
			this.experienceNeeded = this.computeExperienceNeeded();
			this.loadPortrait(this.character.type);
			break;
		case 13:
			this.cursor = 0;
			this.rebuild();
			break;
		case 21:
			if (this.levelUp != null) {
				// One portrait is loaded per hero slot that levelUp covers, whether that hero
				// levelled or not.
				for (int k = 0; k < this.levelUp.length && k < s.heroes.size(); k++) {
					this.loadPortrait(((Actor)s.heroes.elementAt(k)).type);
				}
			}
			break;
		case 23:
			this.dimScene();
			this.typed.setLength(0);
			// This snapshot lets updateSecrets report each flag that a typed sequence changes.
			this.seenFlags = new byte[s.secretFlags.length];
			System.arraycopy(s.secretFlags, 0, this.seenFlags, 0, this.seenFlags.length);
			break;
		}
	}

	public void update() {
		this.ticks++;
		if (this.noticeTicks > 0) {
			this.noticeTicks--;
		}
		switch (this.id) {
		case 0:
		case 1:
		case 5:
			this.updateMenu();
			break;
		case 3:
			// For its first 16 frames the ending ignores keys, which is the same delay before the
			// prompt starts blinking.
			if (this.ticks > 16 && (this.confirmed() || this.screen.backPressed)) {
				this.dispose();
			}
			break;
		case 6:
		case 7:
			this.updatePage();
			break;
		case 12:
			this.updateStatus();
			break;
		case 13:
			this.updateItems();
			break;
		case 21:
			// The scroll limit counts rows beyond the 7 visible ones: 5 text rows and 3 level-ups
			// give 8 - 7 = 1.
			this.top = this.scroll(this.top, this.rows.size() + this.levelUps() - 7);
			// A confirm counts only after the first 4 frames.
			if (this.ticks > 4 && this.confirmed()) {
				this.dispose();
			}
			break;
		case 23:
			this.updateSecrets();
			break;
		}
	}

	public void draw(Graphics g) {
		g.setClip(0, 0, 176, 208);
		g.setFont(TextRenderer.font);
		// Any panel other than 0 and 1, or one without its own backdrop, is laid over the last
		// frame held in offscreen.
		if (!this.ownBackdrop || this.id != 0 && this.id != 1) {
			g.drawImage(this.screen.offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
		} else {
			this.drawBackground(g);
		}
		switch (this.id) {
		case 0:
		case 1:
		case 5:
			this.drawMenu(g);
			break;
		case 3:
			this.drawEnding(g);
			break;
		case 6:
		case 7:
			this.drawPage(g);
			break;
		case 12:
			this.drawStatus(g);
			break;
		case 13:
			this.drawItems(g);
			break;
		case 21:
			this.drawRewards(g);
			break;
		case 23:
			this.drawSecrets(g);
			break;
		}
		// For 24 frames after say, the notice box sits centred over whatever the panel drew.
		if (this.noticeTicks > 0) {
			int w = TextRenderer.font.stringWidth(this.notice) + 16;
			this.box(g, 88 - w / 2, 92, w, TextRenderer.font.getHeight() + 10);
			g.setColor(YELLOW);
			g.drawString(this.notice, 88, 97, Graphics.TOP | Graphics.HCENTER);
		}
	}

	public void dispose() {
		// Removes only this panel, so the panel below it becomes the top again.
		this.screen.panelStack.removeElement(this);
	}

	/** Soft-key labels at the bottom corners: indexes into SOFT, -1 = none; flag lays a dark strip under them. */
	public void drawSoftKeys(Graphics g, int left, int right, boolean darkStrip) {
		g.setClip(0, 0, 176, 208);
		g.setFont(TextRenderer.font);
		int h = TextRenderer.font.getHeight();
		if (darkStrip) {
			g.setColor(0x101828);
			// The strip is as tall as the font plus 2 and ends at the bottom edge; the labels sit
			// on y 206.
			g.fillRect(0, 206 - h, 176, h + 2);
		}
		g.setColor(WHITE);
		if (left >= 0) {
			g.drawString(SOFT[left], 4, 206, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (right >= 0) {
			g.drawString(SOFT[right], 172, 206, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/** Rewards of a won battle or an opened chest (levelUp null): money, XP, count per item id, levelled heroes. */
	public void setRewards(int money, int xp, int[] itemCounts, boolean[] levelUp) {
		// Row 0 is money. After a battle (levelUp not null), row 1 is XP. Then comes one row per
		// item id with a positive count. drawRewards colours the first one or two rows yellow to
		// match.
		this.levelUp = levelUp;
		this.rows.removeAllElements();
		this.rows.addElement("金钱  +" + money);
		if (levelUp != null) {
			this.rows.addElement("经验  +" + xp);
		}
		for (int k = 0; k < itemCounts.length; k++) {
			if (itemCounts[k] > 0) {
				this.rows.addElement(itemName(k) + "  ×" + itemCounts[k]);
			}
		}
	}

	/** Experience still missing to the character's next level; also renews experienceGoal. */
	public int computeExperienceNeeded() {
		// Stat 8 holds level - 1, so the goal is experienceFor(level). A level-2 unit (v[8] = 1)
		// needs 60 in total, so with 45 XP there are 15 left.
		this.experienceGoal = Actor.experienceFor(this.character.stats.values[8] + 1);
		return this.experienceGoal - this.character.stats.values[7];
	}

	/** Items: regroups the list shown by item id and picks the record under the cursor as selectedItem. */
	public void rebuild() {
		// Groups the records by id in the order they first appear. Each row holds {id, count,
		// index of the first record}, so ids 5, 7, 5 give {5, 2, 0} and {7, 1, 1}. The first
		// record of the cursor's row becomes selectedItem.
		Vector list = this.itemList();
		this.rows.removeAllElements();
		for (int k = 0; k < list.size(); k++) {
			int itemId = ((SaveRecord)list.elementAt(k)).id;
			int r = 0;
			while (r < this.rows.size() && ((int[])this.rows.elementAt(r))[0] != itemId) {
				r++;
			}
			if (r < this.rows.size()) {
				((int[])this.rows.elementAt(r))[1]++;
			} else {
				this.rows.addElement(new int[] {itemId, 1, k});
			}
		}
		// If the list has shrunk, the cursor is pulled back to the last row. An empty list leaves
		// selectedItem unchanged.
		if (this.cursor >= this.rows.size()) {
			this.cursor = Math.max(0, this.rows.size() - 1);
		}
		if (this.rows.size() > 0) {
			this.selectedItem = (SaveRecord)list.elementAt(((int[])this.rows.elementAt(this.cursor))[2]);
		}
	}

	/** Every item tier becomes available, so every item can drop from now on. */
	public void unlockAll() {
		for (int k = 0; k < this.screen.itemTiers.length; k++) {
			this.screen.itemTiers[k] = 1;
		}
	}

	public void clear() {
		for (int k = 0; k < this.needed.length; k++) {
			this.needed[k] = 0;
		}
	}

	public void setNeeded(byte[] flags) {
		// Copies needed.length flags, so flags must hold at least that many.
		System.arraycopy(flags, 0, this.needed, 0, this.needed.length);
	}

	public void addRange(int from, int to) {
		// Both ends are inclusive: addRange(9, 12) flags four slots.
		for (int k = from; k <= to; k++) {
			this.needed[k] = 1;
		}
	}

	public void removeRange(int from, int to) {
		for (int k = from; k <= to; k++) {
			this.needed[k] = 0;
		}
	}

	/** Loader progress in percent; draws the bar at once. */
	public void setProgress(int p) {
		this.progress = p;
		this.drawBar(p);
	}

	/** Loads every needed slot that is still empty, the bar running from the last progress to 100. */
	private void loadImages() {
		GameScreen s = this.screen;
		// After a setProgress call the bar continues from that value; otherwise it runs from 0 to
		// 100. With progress 40 and 3 missing images, the bar shows 60, 80 and 100.
		int base = this.progress < 100 ? this.progress : 0;
		int missing = 0;
		for (int k = 0; k < this.needed.length; k++) {
			if (this.needed[k] != 0 && s.images[k] == null) {
				missing++;
			}
		}
		int done = 0;
		for (int k = 0; k < this.needed.length; k++) {
			if (this.needed[k] != 0 && s.images[k] == null) {
				try {
					// Slot k comes from the resource /res/img/k.png. A failed load leaves the slot
					// null but still moves the bar forward.
					s.images[k] = Image.createImage("/res/img/" + k + ".png");
				} catch (Exception e) {
					e.printStackTrace();
				}
				done++;
				// missing cannot be 0 here, because this branch runs only for a slot that was
				// counted.
				this.drawBar(base + (100 - base) * done / missing);
			}
		}
		// The reset makes the next load start from 0 unless setProgress is called first.
		this.progress = 0;
	}

	/** The loading bar across the bottom of the screen, shown at once. */
	private void drawBar(int p) {
		// Draws to screenGraphics and flushes at once, so the bar shows while loadImages is still
		// running.
		Graphics g = this.screen.screenGraphics;
		g.setClip(0, 0, 176, 208);
		g.setColor(0x202020);
		g.fillRect(36, 196, 104, 6);
		g.setColor(WHITE);
		g.drawRect(36, 196, 103, 5);
		g.setColor(GREEN);
		// The inner bar is 100 px wide at 100 %, so each percent is one pixel.
		g.fillRect(38, 198, 100 * p / 100, 2);
		this.screen.flushGraphics();
	}

	// ---- menus: title (0), between levels (1), system (5)

	private void updateMenu() {
		GameScreen s = this.screen;
		// On the first update after choose opened the pay-to-save prompt, messageData[4] at 0
		// opens the slots. If it is still nonzero, the menu just stays.
		if (this.saveAsked) {
			this.saveAsked = false;
			if (s.messageData[4] == 0) {
				this.openSlots(SAVE);
				return;
			}
		}
		switch (this.mode) {
		case MAIN: {
			// The action list and the entry list are both chosen by panel id, so they stay
			// aligned.
			int[] actions = this.id == 0 ? TITLE_ACTIONS : this.id == 5 ? SYSTEM_ACTIONS : BETWEEN_ACTIONS;
			this.cursor = this.move(this.cursor, actions.length);
			if (this.confirmed()) {
				this.choose(actions[this.cursor]);
			} else if (s.backPressed && this.id == 5) {
				this.dispose();
			}
			break;
		}
		case LOAD:
		case SAVE:
			this.cursor = this.move(this.cursor, 5);
			if (this.confirmed()) {
				this.pickSlot();
			} else if (s.backPressed) {
				this.backToMain(this.mode == LOAD ? CONTINUE : SAVING);
			}
			break;
		case OPTIONS: {
			this.cursor = this.move(this.cursor, 2);
			// LEFT and RIGHT change the volume by 10.
			int step = s.rightPressed ? 10 : s.leftPressed ? -10 : 0;
			if (this.cursor == 0 && (step != 0 || this.confirmed())) {
				// FIRE alone raises the volume by 10 and wraps past 100 to 0, so 110 becomes 0.
				// RIGHT at 100 stays at 100.
				int volume = s.messageData[2] + (step != 0 ? step : 10);
				volume = this.confirmed() && volume > 100 ? 0 : Math.max(0, Math.min(100, volume));
				s.messageData[2] = (byte)volume;
				s.volume = volume;
				// The playing music changes volume only while a track is set (musicTrack >= 0).
				if (s.musicTrack >= 0) {
					s.setVolume(volume);
				}
				s.saveSystemRecord();
			} else if (this.cursor == 1 && (step != 0 || this.confirmed())) {
				// Any change key flips messageData[3] between 0 and 1, and each change is saved at
				// once.
				s.messageData[3] = (byte)(s.messageData[3] != 0 ? 0 : 1);
				s.saveSystemRecord();
			} else if (s.backPressed) {
				this.backToMain(SETTINGS);
			}
			break;
		}
		case CONFIRM:
			if (this.confirmed()) {
				// Disposing element 0 on each pass empties the whole stack, this panel included,
				// before the title is shown.
				while (s.panelStack.size() > 0) {
					((Animator)s.panelStack.elementAt(0)).dispose();
				}
				s.returnToTitle();
			} else if (s.backPressed) {
				this.backToMain(TITLE);
			}
			break;
		}
	}

	private void choose(int action) {
		GameScreen s = this.screen;
		switch (action) {
		case NEW:
			s.resetGame();
			// The status panel is pointed at the new player before the game state is entered.
			this.watch(s.player);
			s.enterState();
			break;
		case CONTINUE:
			this.openSlots(LOAD);
			break;
		case SETTINGS:
			this.mode = OPTIONS;
			this.cursor = 0;
			break;
		case QUIT:
			s.stopLoop();
			// Ends the game loop, then tells the platform the MIDlet is finished.
			s.midlet.notifyDestroyed();
			break;
		case RESUME:
			this.dispose();
			break;
		case STATUS:
			s.statusPanel.refresh();
			break;
		case ITEMS:
			s.itemsPanel.refresh();
			break;
		case SAVING:
			// No saving while the state is 104, the battle state that Actor also checks.
			if (s.state == 104) {
				this.say("战斗中不能存档");
			} else if (s.messageData[4] != 0) {
				// the pay-to-save prompt, drawn and run by GameScreen while stage is 2
				s.menuCursor = 0;
				s.stage = 2;
				this.saveAsked = true;
			} else {
				this.openSlots(SAVE);
			}
			break;
		case TITLE:
			this.noticeTicks = 0;
			this.mode = CONFIRM;
			break;
		case NEXT:
			// Moves to the level picked when the panel opened and starts from its first
			// checkpoint.
			s.currentLevel = this.nextLevel;
			s.checkpointIndex = 0;
			s.state = 5;
			s.enterState();
			break;
		}
	}

	/** Makes a new player the unit of the status panel, which the cheats change. */
	private void watch(Actor player) {
		Animator status = this.screen.statusPanel;
		status.character = player;
		status.experienceNeeded = status.computeExperienceNeeded();
	}

	private void backToMain(int action) {
		this.noticeTicks = 0;
		int[] actions = this.id == 0 ? TITLE_ACTIONS : this.id == 5 ? SYSTEM_ACTIONS : BETWEEN_ACTIONS;
		this.mode = MAIN;
		// The cursor returns to the entry that opened the sub-screen: leaving the options of the
		// system menu puts it on SETTINGS, at index 3.
		for (int k = 0; k < actions.length; k++) {
			if (actions[k] == action) {
				this.cursor = k;
			}
		}
	}

	private void openSlots(int m) {
		this.noticeTicks = 0;
		this.mode = m;
		// The cursor starts on the last used slot, messageData[0]; a negative value becomes 0.
		this.cursor = Math.max(0, this.screen.messageData[0]);
		this.readSlots();
	}

	/** Reads the preview of each of the five save slots. */
	private void readSlots() {
		GameScreen s = this.screen;
		this.thumbs = new Image[5];
		this.slotTexts = new String[5][];
		for (int k = 0; k < 5; k++) {
			// loadSlotPreview fills screen.thumbnail and screen.slotTexts for one slot, and a null
			// thumbnail means the slot is empty. The texts are copied before the next slot is read
			// into the same fields.
			s.loadSlotPreview(k);
			if (s.thumbnail != null) {
				this.thumbs[k] = Image.createRGBImage(s.thumbnail, 52, 64, false);
				this.slotTexts[k] = new String[s.slotTexts.length];
				System.arraycopy(s.slotTexts, 0, this.slotTexts[k], 0, s.slotTexts.length);
			}
		}
	}

	private void pickSlot() {
		GameScreen s = this.screen;
		if (this.mode == LOAD) {
			// An empty slot is one without a thumbnail.
			if (this.thumbs[this.cursor] == null) {
				this.say("这是空的存档");
				return;
			}
			// The chosen slot is stored before the load or save call, and openSlots later starts
			// the cursor there.
			s.messageData[0] = (byte)this.cursor;
			s.loadRecords();
			this.watch(s.player);
		} else {
			s.messageData[0] = (byte)this.cursor;
			s.saveRecords();
			// Reading the slots again shows the new preview at once.
			this.readSlots();
			this.say("存档完成");
		}
	}

	private void drawMenu(Graphics g) {
		GameScreen s = this.screen;
		int h = TextRenderer.font.getHeight();
		switch (this.mode) {
		case MAIN: {
			int[] ids = this.id == 0 ? TITLE_ENTRIES : this.id == 5 ? SYSTEM_ENTRIES : BETWEEN_ENTRIES;
			String[] entries = new String[ids.length];
			for (int k = 0; k < ids.length; k++) {
				entries[k] = s.texts.menuTexts[ids[k]];
			}
			int y;
			if (this.id == 1) {
				this.box(g, 12, 24, 152, 70);
				g.setColor(GOLD);
				g.drawString("旅途告一段落", 88, 32, Graphics.TOP | Graphics.HCENTER);
				g.setColor(WHITE);
				g.drawString(s.texts.stageNames[this.nextLevel], 88, 32 + h + 4, Graphics.TOP | Graphics.HCENTER);
				// The next-stage line appears only when a name exists for that stage.
				if (this.previewLevel + 1 < s.texts.stageNames.length) {
					g.setColor(GREY);
					g.drawString("下一站：" + s.texts.stageNames[this.previewLevel + 1], 88, 32 + 2 * h + 8, Graphics.TOP | Graphics.HCENTER);
				}
				y = 112;
			} else if (this.id == 0) {
				g.setFont(BIG);
				g.setColor(0x101830);
				g.drawString("主  菜  单", 89, 41, Graphics.TOP | Graphics.HCENTER);
				g.setColor(GOLD);
				g.drawString("主  菜  单", 88, 40, Graphics.TOP | Graphics.HCENTER);
				g.setFont(TextRenderer.font);
				y = 90;
			} else {
				// The box height fits the entries at h + 5 each, plus the title.
				this.box(g, 34, 22, 108, entries.length * (h + 5) + h + 22);
				g.setColor(GOLD);
				g.drawString("系统菜单", 88, 30, Graphics.TOP | Graphics.HCENTER);
				y = 30 + h + 10;
			}
			// copies into offscreen (save thumbnail, red-screen sequence) leave the live menu out
			if (g != s.graphics) {
				this.drawEntries(g, entries, y, this.id == 5 ? h + 5 : h + 8);
				this.drawSoftKeys(g, 2, this.id == 5 ? 1 : -1, false);
			}
			break;
		}
		case LOAD:
		case SAVE:
			this.drawSlots(g);
			break;
		case OPTIONS: {
			this.box(g, 14, 40, 148, 110);
			g.setColor(GOLD);
			g.drawString(s.texts.menuTexts[2], 88, 48, Graphics.TOP | Graphics.HCENTER);
			int volume = s.messageData[2];
			this.drawRow(g, s.texts.menuTexts[8], "" + volume, 72, this.cursor == 0);
			for (int k = 0; k < 10; k++) {
				// Ten blocks, one per 10 % of volume, so volume 70 lights 7 of them.
				g.setColor(k < volume / 10 ? GREEN : 0x303848);
				g.fillRect(34 + k * 11, 72 + h + 4, 9, 6);
			}
			this.drawRow(g, s.texts.menuTexts[9], s.texts.menuTexts[s.messageData[3] != 0 ? 10 : 11], 112, this.cursor == 1);
			this.drawSoftKeys(g, 2, 1, false);
			break;
		}
		case CONFIRM:
			this.box(g, 14, 60, 148, 70);
			g.setColor(WHITE);
			g.drawString("返回标题画面吗？", 88, 72, Graphics.TOP | Graphics.HCENTER);
			g.setColor(GREY);
			g.drawString("没有存档的进度会丢失", 88, 72 + h + 8, Graphics.TOP | Graphics.HCENTER);
			this.drawSoftKeys(g, 0, 1, false);
			break;
		}
	}

	private void drawEntries(Graphics g, String[] entries, int y, int step) {
		for (int k = 0; k < entries.length; k++) {
			if (k == this.cursor) {
				g.setColor(BAR);
				g.fillRect(40, y + k * step - 3, 96, step - 2);
				g.setColor(GOLD);
				g.drawRect(40, y + k * step - 3, 95, step - 3);
				g.setColor(YELLOW);
			} else {
				g.setColor(WHITE);
			}
			g.drawString(entries[k], 88, y + k * step, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/** A label and its value on one line, highlighted when selected. */
	private void drawRow(Graphics g, String label, String value, int y, boolean selected) {
		if (selected) {
			g.setColor(BAR);
			g.fillRect(22, y - 2, 132, TextRenderer.font.getHeight() + 3);
		}
		g.setColor(selected ? YELLOW : WHITE);
		g.drawString(label, 28, y, Graphics.TOP | Graphics.LEFT);
		g.drawString((selected ? "< " : "") + value + (selected ? " >" : ""), 148, y, Graphics.TOP | Graphics.RIGHT);
	}

	private void drawSlots(Graphics g) {
		int h = TextRenderer.font.getHeight();
		this.box(g, 4, 4, 168, 186);
		g.setColor(GOLD);
		g.drawString(this.mode == LOAD ? "读取进度" : "保存进度", 88, 9, Graphics.TOP | Graphics.HCENTER);
		int rowH = h + 2;
		for (int k = 0; k < 5; k++) {
			int y = 12 + h + k * rowH;
			if (k == this.cursor) {
				g.setColor(BAR);
				g.fillRect(9, y - 1, 158, rowH);
			}
			// Empty slots are grey, filled slots white, and the slot under the cursor yellow.
			g.setColor(k == this.cursor ? YELLOW : this.slotTexts[k] != null ? WHITE : GREY);
			g.drawString("存档" + (k + 1), 14, y, Graphics.TOP | Graphics.LEFT);
			g.drawString(this.slotTexts[k] != null ? this.slotTexts[k][0] : "（空）", 162, y, Graphics.TOP | Graphics.RIGHT);
		}
		int y = 20 + h + 5 * rowH;
		g.setColor(0x6070A8);
		g.drawLine(9, y - 4, 166, y - 4);
		if (this.thumbs[this.cursor] != null) {
			g.drawImage(this.thumbs[this.cursor], 12, y, Graphics.TOP | Graphics.LEFT);
			g.setColor(GOLD);
			g.drawRect(11, y - 1, 53, 65);
			String[] t = this.slotTexts[this.cursor];
			g.setFont(SMALL);
			int sh = SMALL.getHeight() + 2;
			g.setColor(WHITE);
			g.drawString("等级  " + t[2], 70, y, Graphics.TOP | Graphics.LEFT);
			g.drawString("金钱  " + t[1], 70, y + sh, Graphics.TOP | Graphics.LEFT);
			g.drawString("时间  " + t[3], 70, y + 2 * sh, Graphics.TOP | Graphics.LEFT);
			g.setColor(GREY);
			g.drawString(t[4], 70, y + 3 * sh, Graphics.TOP | Graphics.LEFT);
			g.setFont(TextRenderer.font);
		} else {
			g.setColor(GREY);
			g.drawString(this.mode == LOAD ? "没有存档" : "可以存在这里", 88, y + 24, Graphics.TOP | Graphics.HCENTER);
		}
		this.drawSoftKeys(g, 2, 1, false);
	}

	// ---- ending backdrop (3)

	private void drawEnding(Graphics g) {
		int h = TextRenderer.font.getHeight();
		g.setFont(BIG);
		g.setColor(GOLD);
		g.drawString("全 剧 终", 88, 70, Graphics.TOP | Graphics.HCENTER);
		g.setFont(TextRenderer.font);
		g.setColor(WHITE);
		g.drawString("感谢您的游玩！", 88, 70 + 2 * h + 6, Graphics.TOP | Graphics.HCENTER);
		// After 16 frames the prompt blinks, showing on 6 of every 10 frames.
		if (this.ticks > 16 && this.ticks % 10 < 6) {
			g.setColor(GREY);
			g.drawString("按确定键返回标题", 88, 160, Graphics.TOP | Graphics.HCENTER);
		}
	}

	// ---- story text (6) and help (7) pages

	private int pageRows() {
		// With a 14 px font, a help box fits 128 / 16 = 8 rows and a story box 146 / 16 = 9.
		return (this.id == 7 ? 128 : 146) / (TextRenderer.font.getHeight() + 2);
	}

	private void updatePage() {
		if (this.ticks > 2 && this.confirmed()) {
			// Each confirm turns a full page and closes the panel after the last one; back closes
			// it at once.
			if (this.top + this.pageRows() < this.lines.length) {
				this.top += this.pageRows();
			} else {
				this.dispose();
			}
		} else if (this.screen.backPressed) {
			this.dispose();
		}
	}

	/** Story pages sit at the bottom like a dialogue box, help pages in the middle under their title. */
	private void drawPage(Graphics g) {
		int h = TextRenderer.font.getHeight() + 2;
		int rows = Math.min(this.pageRows(), this.lines.length);
		// Help boxes add a title row and spacing and are centred in 190 px; story boxes end at y
		// 188.
		int boxH = rows * h + (this.id == 7 ? h + 24 : 20);
		int boxY = this.id == 7 ? (190 - boxH) / 2 : 188 - boxH;
		int y = boxY + 10;
		this.box(g, 6, boxY, 164, boxH);
		if (this.id == 7) {
			g.setColor(GOLD);
			g.drawString("帮助：" + HELP_TITLES[this.page], 88, y, Graphics.TOP | Graphics.HCENTER);
			g.setColor(0x6070A8);
			g.drawLine(12, y + h, 163, y + h);
			y += h + 6;
		}
		g.setColor(WHITE);
		for (int k = 0; k < rows && this.top + k < this.lines.length; k++) {
			g.drawString(this.lines[this.top + k], 14, y + k * h, Graphics.TOP | Graphics.LEFT);
		}
		boolean more = this.top + this.pageRows() < this.lines.length;
		if (this.ticks % 10 < 6) {
			g.setColor(GOLD);
			// ▼ means more pages follow, and ■ marks the last page.
			g.drawString(more ? "▼" : "■", 162, boxY + boxH - 3, Graphics.BOTTOM | Graphics.RIGHT);
		}
		this.drawSoftKeys(g, more ? 3 : 0, this.id == 7 ? 4 : -1, false);
	}

	/** Breaks a text into lines at most width pixels wide; '\n' starts a new line. */
	private String[] wrap(String text, Font font, int width) {
		Vector out = new Vector();
		StringBuffer line = new StringBuffer();
		int w = 0;
		// With 12-pixel characters and width 138, a line takes 11 characters (132 px), and the
		// twelfth starts a new line, unless it is closing punctuation.
		for (int k = 0; k < text.length(); k++) {
			char c = text.charAt(k);
			// closing punctuation hangs past the width rather than start a line
			if (c == '\n' || w + font.charWidth(c) > width && "，。！？、；：”）…".indexOf(c) < 0) {
				out.addElement(line.toString());
				line.setLength(0);
				w = 0;
				if (c == '\n') {
					continue;
				}
			}
			line.append(c);
			w += font.charWidth(c);
		}
		// The last line is always added, so an empty text gives one empty line.
		out.addElement(line.toString());
		String[] result = new String[out.size()];
		out.copyInto(result);
		return result;
	}

	// ---- status (12)

	private void updateStatus() {
		GameScreen s = this.screen;
		int n = s.heroes.size();
		if (n > 1 && (s.leftPressed || s.rightPressed) && s.heroes.contains(this.character)) {
			// RIGHT moves forward and LEFT back, with wrap. Adding n - 1 instead of subtracting 1
			// keeps the index from going negative.
			int k = (s.heroes.indexOf(this.character) + (s.rightPressed ? 1 : n - 1)) % n;
			this.character = (Actor)s.heroes.elementAt(k);
			this.experienceNeeded = this.computeExperienceNeeded();
			this.loadPortrait(this.character.type);
		}
		if (s.upPressed || s.downPressed || this.confirmed()) {
			// top serves as the page here: 0 for abilities, 1 for skills.
			this.top = 1 - this.top;
		}
		if (s.backPressed) {
			this.dispose();
		}
	}

	private void drawStatus(Graphics g) {
		GameScreen s = this.screen;
		Actor a = this.character;
		int[] v = a.stats.values;
		int h = TextRenderer.font.getHeight() + 2;
		this.box(g, 4, 4, 168, 188);
		Image portrait = s.images[GameTables.unitImageIds[a.type][9]];
		if (portrait != null) {
			g.drawImage(portrait, 12, 12, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(GOLD);
		g.drawRect(11, 11, 21, 21);
		// Class names are texts.strings[41 + type].
		g.drawString(this.screen.texts.strings[41 + a.type], 40, 10, Graphics.TOP | Graphics.LEFT);
		g.setColor(WHITE);
		g.drawString("等级 " + (v[8] + 1), 40, 10 + h, Graphics.TOP | Graphics.LEFT);
		g.setColor(GREY);
		int n = s.heroes.size();
		if (n > 0 && s.heroes.contains(a)) {
			g.drawString((n > 1 ? "<队员" : "队员") + (s.heroes.indexOf(a) + 1) + "/" + n + (n > 1 ? ">" : ""), 164, 10,
					Graphics.TOP | Graphics.RIGHT);
		}
		g.drawString(this.top == 0 ? "能力" : "技能", 164, 10 + h, Graphics.TOP | Graphics.RIGHT);
		g.setColor(0x6070A8);
		g.drawLine(10, 14 + 2 * h, 165, 14 + 2 * h);
		int y = 18 + 2 * h;
		if (this.top == 0) {
			this.drawStat(g, "生命", v[0] + "/" + v[14], 14, y);
			this.drawStat(g, "魔法", v[1] + "/" + v[15], 14, y + h);
			this.drawStat(g, "经验", v[7] + "/" + this.experienceGoal, 14, y + 2 * h);
			this.drawStat(g, "升级还需", "" + Math.max(0, this.experienceNeeded), 14, y + 3 * h);
			this.drawStat(g, "攻击", "" + a.stat(11), 14, y + 4 * h);
			this.drawStat(g, "防御", "" + a.stat(21), 92, y + 4 * h);
			this.drawStat(g, "精神", "" + a.stat(22), 14, y + 5 * h);
			this.drawStat(g, "射程", "" + a.stat(18), 92, y + 5 * h);
			this.drawStat(g, "行动", "" + a.stat(16), 14, y + 6 * h);
			this.drawStat(g, "寻宝", a.stat(13) + "%", 92, y + 6 * h);
			if (a.bonusAttack != 0 || a.bonusHp != 0) {
				g.setColor(GREEN);
				g.drawString("秘技加成  攻击+" + a.bonusAttack + " 生命+" + a.bonusHp, 14, y + 7 * h, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			int row = 0;
			if (a.stat(40) > 0) {
				// The count shown is (stat - 1) / 3 + 1, so stat 1..3 shows 1 and stat 4..6 shows
				// 2; ranged targets follow the same rule.
				this.drawStat(g, "近战", "连击" + ((a.stat(40) - 1) / 3 + 1) + " 暴击" + a.stat(42) + "%", 14, y + row++ * h);
			}
			if (a.stat(43) > 0) {
				this.drawStat(g, "射击", "目标" + ((a.stat(43) - 1) / 3 + 1) + " 暴击" + a.stat(45) + "%", 14, y + row++ * h);
			}
			// For each SKILL_DATA row 2..16, column 3 names the stat that holds the skill's level,
			// and the skill is listed only when that level is above column 4. At most 8 rows are
			// shown.
			for (int r = 2; r <= 16; r++) {
				int[] skill = GameTables.SKILL_DATA[r];
				int level = a.stat(skill[3]);
				if (level > skill[4]) {
					this.drawStat(g, s.texts.labels[r - 2].trim(), "等级" + level + "  " + skill[2] + s.texts.labels[15], 14, y + row * h);
					row++;
				}
				if (row >= 8) {
					break;
				}
			}
			if (row == 0) {
				g.setColor(GREY);
				g.drawString("还没有学会技能", 88, y + h, Graphics.TOP | Graphics.HCENTER);
			}
		}
		this.drawSoftKeys(g, -1, 1, false);
	}

	private void drawStat(Graphics g, String label, String value, int x, int y) {
		g.setColor(GOLD);
		g.drawString(label, x, y, Graphics.TOP | Graphics.LEFT);
		g.setColor(WHITE);
		g.drawString(value, x + TextRenderer.font.stringWidth(label) + 6, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Loads a unit type's portrait through the loader. */
	private void loadPortrait(int type) {
		// Column 9 of a type's image ids is its portrait.
		int p = GameTables.unitImageIds[type][9];
		this.screen.imageLoader.addRange(p, p);
		this.screen.imageLoader.refresh();
	}

	// ---- items (13)

	private Vector itemList() {
		return this.tab == 0 ? this.screen.items : this.tab == 1 ? this.screen.keyItems : this.screen.specialItems;
	}

	private void updateItems() {
		GameScreen s = this.screen;
		if (s.leftPressed || s.rightPressed) {
			// RIGHT adds 1 and LEFT adds 2, modulo 3, so LEFT moves back one tab without a
			// negative index.
			this.tab = (this.tab + (s.rightPressed ? 1 : 2)) % 3;
			this.cursor = 0;
			this.top = 0;
			this.rebuild();
		} else if (this.rows.size() > 0 && (s.upPressed || s.downPressed)) {
			this.cursor = this.move(this.cursor, this.rows.size());
			this.rebuild();
		}
		// Keeps the cursor inside the 6 visible rows.
		if (this.cursor < this.top) {
			this.top = this.cursor;
		} else if (this.cursor >= this.top + 6) {
			this.top = this.cursor - 5;
		}
		if (s.backPressed) {
			this.dispose();
		}
	}

	private void drawItems(Graphics g) {
		int h = TextRenderer.font.getHeight() + 2;
		this.box(g, 4, 4, 168, 188);
		for (int k = 0; k < 3; k++) {
			int x = 10 + k * 52;
			if (k == this.tab) {
				g.setColor(BAR);
				g.fillRect(x, 8, 50, h + 2);
				g.setColor(GOLD);
				g.drawRect(x, 8, 49, h + 1);
			}
			g.setColor(k == this.tab ? YELLOW : GREY);
			g.drawString(ITEM_TABS[k], x + 25, 10, Graphics.TOP | Graphics.HCENTER);
		}
		int y = 14 + h;
		if (this.rows.size() == 0) {
			g.setColor(GREY);
			g.drawString("什么也没有", 88, y + 2 * h, Graphics.TOP | Graphics.HCENTER);
		}
		for (int k = 0; k < 6 && this.top + k < this.rows.size(); k++) {
			int[] row = (int[])this.rows.elementAt(this.top + k);
			if (this.top + k == this.cursor) {
				g.setColor(BAR);
				g.fillRect(9, y + k * h - 1, 158, h);
			}
			g.setColor(this.top + k == this.cursor ? YELLOW : WHITE);
			g.drawString(itemName(row[0]), 14, y + k * h, Graphics.TOP | Graphics.LEFT);
			g.drawString("×" + row[1], 162, y + k * h, Graphics.TOP | Graphics.RIGHT);
		}
		y += 6 * h + 4;
		g.setColor(0x6070A8);
		g.drawLine(9, y - 2, 166, y - 2);
		if (this.rows.size() > 0) {
			SaveRecord item = this.selectedItem;
			g.setColor(GOLD);
			g.drawString(itemName(item.id), 14, y, Graphics.TOP | Graphics.LEFT);
			g.setColor(GREY);
			// Ids below 36 are equipment, 36..40 are key items, and higher ids are special items.
			g.drawString(item.id < 36 ? this.equippedBy(item) : item.id < 41 ? "重要的宝物" : "特殊物品", 162, y,
					Graphics.TOP | Graphics.RIGHT);
			g.setFont(SMALL);
			g.setColor(WHITE);
			// count is the number of sockets; a filled socket shows its item's name and an empty
			// one shows ○.
			if (item.count > 0) {
				StringBuffer sockets = new StringBuffer("镶孔 " + item.count + "：");
				for (int k = 0; k < item.count && k < item.slots.length; k++) {
					sockets.append(item.slots[k] != null ? itemName(item.slots[k].id) + " " : "○");
				}
				this.drawLines(g, this.wrap(sockets.toString(), SMALL, 150), 14, y + h, 2);
			} else {
				g.drawString(item.id < 36 ? "没有镶孔" : "推动剧情的重要道具", 14, y + h, Graphics.TOP | Graphics.LEFT);
			}
			g.setFont(TextRenderer.font);
		}
		this.drawSoftKeys(g, -1, 1, false);
	}

	/** "装备中" with the wearer's class when a hero wears the item, else the item kind. */
	private String equippedBy(SaveRecord item) {
		for (int k = 0; k < this.screen.heroes.size(); k++) {
			Actor hero = (Actor)this.screen.heroes.elementAt(k);
			// Compared by reference, so the hero must hold this very record.
			if (hero.weapon == item || hero.armour == item) {
				return this.screen.texts.strings[41 + hero.type] + "装备中";
			}
		}
		return "物品";
	}

	private void drawLines(Graphics g, String[] text, int x, int y, int max) {
		for (int k = 0; k < text.length && k < max; k++) {
			g.drawString(text[k], x, y + k * (g.getFont().getHeight() + 1), Graphics.TOP | Graphics.LEFT);
		}
	}

	private String itemName(int itemId) {
		// Ids up to 40 have names in texts.strings; higher ids get a generic label plus a number.
		return itemId <= 40 ? this.screen.texts.strings[itemId] : "特殊物品" + (itemId - 40);
	}

	// ---- rewards (21)

	private int levelUps() {
		int n = 0;
		for (int k = 0; this.levelUp != null && k < this.levelUp.length; k++) {
			if (this.levelUp[k]) {
				n++;
			}
		}
		return n;
	}

	private void drawRewards(Graphics g) {
		GameScreen s = this.screen;
		int h = TextRenderer.font.getHeight() + 4;
		this.box(g, 12, 20, 152, 164);
		g.setColor(GOLD);
		g.drawString(this.levelUp != null ? "战斗胜利！" : "打开了宝箱！", 88, 27, Graphics.TOP | Graphics.HCENTER);
		g.setColor(0x6070A8);
		g.drawLine(18, 29 + h, 157, 29 + h);
		int y = 34 + h;
		int row = 0;
		for (int k = this.top; k < this.rows.size() && row < 7; k++, row++) {
			// The money row is yellow, and after a battle the XP row is too.
			g.setColor(k < (this.levelUp != null ? 2 : 1) ? YELLOW : WHITE);
			g.drawString((String)this.rows.elementAt(k), 24, y + row * h, Graphics.TOP | Graphics.LEFT);
		}
		int index = this.rows.size();
		// Level-up lines follow the text rows in the same scroll, and index counts them so that
		// lines scrolled past top are skipped.
		for (int k = 0; this.levelUp != null && k < this.levelUp.length && k < s.heroes.size(); k++) {
			if (this.levelUp[k]) {
				if (index >= this.top && row < 7) {
					Actor hero = (Actor)s.heroes.elementAt(k);
					Image portrait = s.images[GameTables.unitImageIds[hero.type][9]];
					int yy = y + row * h;
					if (portrait != null) {
						// The portrait is clipped to the height of the row.
						g.setClip(24, yy - 3, 20, h - 1);
						g.drawImage(portrait, 24, yy - 3, Graphics.TOP | Graphics.LEFT);
						g.setClip(0, 0, 176, 208);
					}
					g.setColor(GREEN);
					g.drawString(this.screen.texts.strings[41 + hero.type] + " 升到" + (hero.stats.values[8] + 1) + "级！", 48, yy, Graphics.TOP | Graphics.LEFT);
					row++;
				}
				index++;
			}
		}
		if (this.top + 7 < this.rows.size() + this.levelUps() && this.ticks % 10 < 6) {
			g.setColor(GOLD);
			g.drawString("▼", 156, 180, Graphics.BOTTOM | Graphics.RIGHT);
		}
		this.drawSoftKeys(g, 0, -1, false);
	}

	// ---- the '#' menu (23)

	private void updateSecrets() {
		GameScreen s = this.screen;
		int key = s.lastKeyCode;
		// Digit keys arrive as their character codes 48..57, and only the last 14 digits are kept.
		if (key >= 48 && key <= 57) {
			this.typed.append((char)key);
			if (this.typed.length() > 14) {
				this.typed.deleteCharAt(0);
			}
		} else {
			// Keys other than digits scroll the list instead.
			this.top = this.scroll(this.top, SECRET_NAMES.length - this.secretRows());
		}
		for (int k = 0; k < this.seenFlags.length; k++) {
			// A changed flag is announced by name and clears the digits typed so far.
			if (this.seenFlags[k] != s.secretFlags[k]) {
				this.seenFlags[k] = s.secretFlags[k];
				this.say(SECRET_NAMES[k] + (s.secretFlags[k] != 0 ? " 开启" : " 关闭"));
				this.typed.setLength(0);
			}
		}
		if (s.keyFire) {
			this.typed.setLength(0);
		}
		// the level-up sequence adds up to the goal the status panel last worked out
		s.statusPanel.experienceNeeded = s.statusPanel.computeExperienceNeeded();
		// Back or # closes the menu.
		if (s.backPressed || s.hashPressed) {
			this.dispose();
		}
	}

	private int secretRows() {
		// With a 14 px font, 118 / 15 = 7 rows fit.
		return 118 / (TextRenderer.font.getHeight() + 1);
	}

	private void drawSecrets(Graphics g) {
		GameScreen s = this.screen;
		int h = TextRenderer.font.getHeight();
		this.box(g, 4, 4, 168, 188);
		g.setColor(GOLD);
		g.drawString("特别功能", 88, 9, Graphics.TOP | Graphics.HCENTER);
		g.setColor(WHITE);
		g.drawString("输入：" + this.typed + (this.ticks % 8 < 4 ? "_" : ""), 12, 13 + h, Graphics.TOP | Graphics.LEFT);
		g.setColor(0x6070A8);
		g.drawLine(9, 17 + 2 * h, 166, 17 + 2 * h);
		int y = 21 + 2 * h;
		g.setFont(SMALL);
		int sh = Math.max(SMALL.getHeight(), 118 / this.secretRows());
		for (int k = 0; k < this.secretRows() && this.top + k < SECRET_NAMES.length; k++) {
			int i = this.top + k;
			boolean on = s.secretFlags[i] != 0;
			// Every entry except the first is grey until flag 0 is on.
			g.setColor(i == 0 || s.secretFlags[0] != 0 ? WHITE : GREY);
			g.drawString((i + 1) + ". " + SECRET_NAMES[i], 12, y + k * sh, Graphics.TOP | Graphics.LEFT);
			g.setColor(on ? GREEN : GREY);
			g.drawString(s.texts.menuTexts[on ? 10 : 11], 162, y + k * sh, Graphics.TOP | Graphics.RIGHT);
		}
		g.setColor(GREY);
		g.drawString(this.top > 0 ? "▲" : "", 88, y - SMALL.getHeight(), Graphics.TOP | Graphics.HCENTER);
		if (this.top + this.secretRows() < SECRET_NAMES.length) {
			g.drawString("▼", 88, y + this.secretRows() * sh - 2, Graphics.TOP | Graphics.HCENTER);
		}
		g.setFont(TextRenderer.font);
		this.drawSoftKeys(g, 5, 1, false);
	}

	// ---- shared helpers

	/** FIRE or the left soft key. */
	private boolean confirmed() {
		return this.screen.firePressed || this.screen.keyFire;
	}

	/** UP/DOWN move a cursor over count entries, wrapping. */
	private int move(int at, int count) {
		if (this.screen.upPressed) {
			// Adding count - 1 moves up with wrap: from 0 of 4 the cursor goes to 3.
			return (at + count - 1) % count;
		}
		if (this.screen.downPressed) {
			return (at + 1) % count;
		}
		return at;
	}

	/** UP/DOWN scroll a list start between 0 and max. */
	private int scroll(int at, int max) {
		if (this.screen.upPressed) {
			at--;
		} else if (this.screen.downPressed) {
			at++;
		}
		// A negative max clamps the result to 0.
		return Math.max(0, Math.min(at, max));
	}

	private void say(String text) {
		this.notice = text;
		this.noticeTicks = 24;
	}

	/** The live scene, dimmed, into game.offscreen as the backdrop. */
	private void dimScene() {
		GameScreen s = this.screen;
		s.render(s.graphics);
		s.applyChannelFilter(s.graphics, 6, 6, 6, 60);
	}

	/** The own backdrop of the title and between-levels panels: one plain fill. */
	private void drawBackground(Graphics g) {
		g.setColor(0x102038);
		g.fillRect(0, 0, 176, 208);
	}

	/** A translucent navy box with a gold frame. */
	private void box(Graphics g, int x, int y, int w, int h) {
		// A 176x16 translucent strip is built once and then tiled down under a clip, which fills
		// any box up to the full width.
		if (shade == null) {
			int[] rgb = new int[176 * 16];
			for (int k = 0; k < rgb.length; k++) {
				rgb[k] = 0xD8141C3C;
			}
			shade = Image.createRGBImage(rgb, 176, 16, true);
		}
		g.setClip(x, y, w, h);
		for (int r = 0; r < h; r += 16) {
			g.drawImage(shade, x, y + r, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(0, 0, 176, 208);
		g.setColor(GOLD);
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(0x6070A8);
		g.drawRect(x + 2, y + 2, w - 5, h - 5);
	}
}
