/*
 * Fills every text array in the constructor. `encounterTexts` is generated from two parallel
 * per-type lists. `strings` is assembled from three lists into fixed index ranges that other code
 * addresses by number. Editing a list's length shifts those ranges.
 */
package unnamed;

/**
 * All text arrays of the game. strings holds the item names (0..40), the unit type names
 * (41..59), general words (60..73) and at 74 the one-character battle marks.
 */
public class LevelData {
	public String[] messages, notices, encounterTexts, commandNames, labels, strings, failureMessages, menuTexts, stageNames, statusTexts;

	public LevelData(GameScreen g) {
		this.messages = new String[] {"资源载入中", "请稍候……", "确定", "返回", "是否存档？", "按任意键继续", "回合 "};
		this.notices = new String[] {"移动", "攻击", "射击", "魔法", "防御", "取消", "无法行动", "战斗结束", "任务已更新", "我方回合",
				"敌方回合"};
		String[] types = {"勇者", "剑士", "野狼", "骷髅兵", "哥布林", "巨蜘蛛", "蝙蝠", "魔王", "石像鬼", "毒蛇", "树精", "幽灵", "兽人",
				"傀儡", "火蜥蜴", "冰狼", "黑骑士", "巫妖", "巨龙"};
		String[] cries = {"拦路抢劫！", "拔剑相向！", "嚎叫着扑来！", "从地下爬出！", "成群结队！", "从网中落下！", "遮天蔽日！", "降临了！",
				"苏醒了！", "悄然逼近！", "挡住了去路！", "飘然而至！", "怒吼着冲来！", "缓缓走来！", "喷着火焰！", "寒气逼人！", "策马而来！",
				"念起咒语！", "展开双翼！"};
		// Two entries per unit type. Index 2k is the encounter announcement, and 2k+1 is the type
		// name joined to its cry. The `cries` list must be at least as long as `types`; both hold
		// 19 entries.
		this.encounterTexts = new String[types.length * 2];
		for (int k = 0; k < types.length; k++) {
			this.encounterTexts[2 * k] = "遭遇" + types[k] + "！";
			this.encounterTexts[2 * k + 1] = types[k] + cries[k];
		}
		this.commandNames = new String[] {"攻击", "移动", "防御", "返回", "魔法", "射击"};
		this.labels = new String[] {"魔法箭 ", "治疗术 ", "雷击 ", "火球术 ", "虚弱术 ", "流星雨 ", "祝福术 ", "复活术 ", "陷阱 ",
				"瞬移 ", "诅咒 ", "魅惑术 ", "力量术 ", "护盾术 ", "石肤术 ", "点魔法"};
		// labels: fifteen skill names, then the text after the cost number
		String[] items = {"红药水", "蓝药水", "大红药水", "大蓝药水", "解毒草", "面包", "短剑", "长剑", "战斧", "长矛", "短弓", "长弓",
				"木杖", "法杖", "皮甲", "锁子甲", "板甲", "布袍", "法袍", "木盾", "铁盾", "皮帽", "铁盔", "皮靴", "战靴", "力量戒指",
				"智慧戒指", "护身符", "魔法书", "卷轴", "复活羽毛", "万能药", "宝石", "银币袋", "金币袋", "神秘钥匙", "古老地图",
				"村长的信", "水晶球", "封印石", "王者之剑"};
		// 75 slots: 41 item names at 0..40, 19 type names at 41..59, 14 words at 60..73, and the
		// marks string at 74.
		this.strings = new String[75];
		for (int i = 0; i < items.length; i++) {
			this.strings[i] = items[i];
		}
		for (int i = 0; i < types.length; i++) {
			this.strings[41 + i] = types[i];
		}
		String[] words = {"等级", "经验", "生命", "魔法", "力量", "敏捷", "智力", "防御", "金钱", "物品", "装备", "状态", "技能", "获得"};
		for (int i = 0; i < words.length; i++) {
			this.strings[60 + i] = words[i];
		}
		// Each character is one battle mark, picked by its position in the string.
		this.strings[74] = "闪暴格免";
		this.failureMessages = new String[] {"队伍全灭了……", "我方全军覆没……"};
		this.menuTexts = new String[] {"新游戏", "继续游戏", "选项", "退出游戏", "状态", "物品", "存档", "返回标题", "音乐音量", "帮助提示",
				"开", "关", "继续前进", "旅途之中"};
		this.stageNames = new String[] {"序章", "第一关 宁静村庄", "第二关 北方森林", "第三关 古老废墟", "第四关 地下洞窟", "第五关 荒原",
				"第六关 雪山", "第七关 城门", "第八关 王城", "第九关 沼泽", "第十关 火山", "第十一关 魔塔", "第十二关 魔王殿"};
		this.statusTexts = new String[] {"迷宫探索中"};
	}
}
