package unnamed;

/**
 * The party, the world state and the game's data tables.
 */
public final class GameData {
	/**
	 * The party; index == class (0 仙术, 1 武玄, 2 魔音).
	 */
	public static Player2[] players = null;
	/**
	 * What the world shows: 0 the map, 1 a battle, 2 GameMenu, 3 ShopMenu, 4 MiniGame. Each overlay
	 * sets it back to 0 when it closes.
	 */
	public static int mode = 0;
	public static boolean paused = false;
	/**
	 * How the last overlay ended: 0 random battle, 7 story battle won, 6 story battle lost, 1 mini
	 * game left.
	 */
	public static int nextScene = 0;
	public static boolean sceneChanged = false;
	public static int resumeFlag = 0;
	public static boolean eventRunning = false;
	public static boolean eventWaiting = false;
	public static int messageMode = 0;
	public static byte[] flags = new byte[16];
	public static int currentMap = 0;
	public static MapEntry[] entries = new MapEntry[0];
	public static boolean unreadQuest = false;
	public static StageScene hud = null;

	/**
	 * Per item id: {type | flags, price, a, b, c, level}. Type 0-2 weapon of that class, 3 weapon
	 * for all, 4-6 armour (slots 1-3), 7 and 8 accessories, 9 quest item, 100 consumable. Flags:
	 * 0x100/0x200 effect (0 HP, 1 精, 2 both), 0x800 listed in battle, 0x1000 special (low bits
	 * kind, 0 escape), 0x2000 revive, 0x4000 whole party. Consumables heal cap * a / 100 + b;
	 * weapons and type 7 add a 攻, b 术, c crit x100; armour a 防, b 抗, c dodge x100; type 8 a max
	 * HP, b max 精. Ids 80-92 are the battle shop.
	 */
	public static int[][] itemTable = new int[93][6];
	public static String[][] itemTexts = new String[93][2];

	static {
		item(0, 0, 300, 10, 6, 200, 1, "青锋剑", "仙术专用武器，攻+10，术+6，暴击+2%");
		item(1, 1, 300, 14, 0, 300, 1, "铁拳套", "武玄专用武器，攻+14，暴击+3%");
		item(2, 2, 300, 6, 12, 100, 1, "玉箫", "魔音专用武器，攻+6，术+12，暴击+1%");
		item(3, 3, 150, 5, 5, 0, 1, "桃木剑", "通用武器，攻+5，术+5");
		item(4, 4, 120, 3, 3, 0, 1, "道冠", "头饰，防+3，抗+3");
		item(5, 5, 200, 6, 4, 100, 1, "道袍", "衣服，防+6，抗+4，闪避+1%");
		item(6, 6, 150, 2, 2, 300, 1, "云履", "鞋子，防+2，抗+2，闪避+3%");
		item(7, 7, 250, 3, 3, 100, 3, "护身符", "饰品，攻+3，术+3，暴击+1%，3级可用");
		item(8, 8, 250, 40, 30, 0, 3, "玉佩", "饰品，生命上限+40，精上限+30，3级可用");
		item(9, 9, 0, 0, 0, 0, 0, "师父的书信", "任务物品，师父交给樵夫的书信");
		item(80, 100 | 0x800, 30, 20, 30, 0, 0, "止血草", "恢复20%生命+30");
		item(81, 100 | 0x800, 80, 40, 60, 0, 0, "金创药", "恢复40%生命+60");
		item(82, 100 | 0x800, 200, 80, 100, 0, 0, "大还丹", "恢复80%生命+100");
		item(83, 100 | 0x100 | 0x800, 40, 20, 20, 0, 0, "凝神散", "恢复20%精+20");
		item(84, 100 | 0x100 | 0x800, 100, 40, 40, 0, 0, "回神丹", "恢复40%精+40");
		item(85, 100 | 0x100 | 0x800, 250, 80, 80, 0, 0, "九转丹", "恢复80%精+80");
		item(86, 100 | 0x4000 | 0x800, 300, 30, 50, 0, 0, "群疗散", "全队恢复30%生命+50");
		item(87, 100 | 0x4000 | 0x100 | 0x800, 350, 30, 30, 0, 0, "群神散", "全队恢复30%精+30");
		item(88, 100 | 0x4000 | 0x200 | 0x800, 600, 50, 0, 0, 0, "八珍汤", "全队恢复50%生命和精");
		item(89, 100 | 0x2000 | 0x800, 500, 30, 0, 0, 0, "还魂香", "战斗中复活一名队友并恢复30%生命");
		item(90, 100 | 0x1000 | 0x800, 100, 0, 0, 0, 0, "土遁符", "从野外的战斗中逃脱");
		item(91, 100 | 0x800, 400, 100, 0, 0, 0, "玉露丸", "生命全满");
		item(92, 100 | 0x100 | 0x800, 450, 100, 0, 0, 0, "天香续命露", "精全满");
	}

	private static void item(final int id, final int type, final int price, final int a, final int b, final int c, final int level, final String name, final String text) {
		itemTable[id] = new int[] {type, price, a, b, c, level};
		itemTexts[id] = new String[] {name, text};
	}

	/**
	 * Per monster (statId): HP, attack, defence, % double attack, % dodge, magic attack, magic
	 * defence, effect row, % effect, exp, gold, HP bar height. Row 2 is the story boss.
	 */
	public static int[][] monsterStats = {
			{30, 30, 3, 5, 5, 25, 3, 0, 0, 1, 10, 40},
			{40, 35, 5, 5, 5, 30, 5, 0, 10, 1, 12, 40},
			{600, 60, 10, 10, 5, 55, 10, 0, 0, 10, 200, 60}
	};
	/**
	 * Per monster: (skill id, % chance) pairs rolled before a plain attack.
	 */
	public static int[][] monsterSkills = {{}, {0, 15}, {0, 20}};
	public static String[] playerNames = {"瑾瑜", "凌风", "素心"};
	/**
	 * Quest texts, six per quest: title at 6q, description at 6q+4.
	 */
	public static String[] questTexts = {
			"师父的书信", "", "", "", "将师父的书信交给山下的樵夫。", "",
			"山中妖兽", "", "", "", "击败盘踞在鹿吴山洞口的狼妖王。", ""
	};
}
