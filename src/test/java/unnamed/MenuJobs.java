package unnamed;

import java.lang.reflect.Field;

/**
 * Checks for GameMenu and the save slots, played with keys in the world scene.
 */
public final class MenuJobs {
	private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, SOFT_L = -6, SOFT_R = -7;
	private static final String EMPTY = "无记录";
	/**
	 * The slot the checks save to, and whether it was written in this run (only then is it ours to load).
	 */
	private static final int SLOT = 2;
	private static boolean slotWritten = false;

	/**
	 * After a new game and a talk with the master (quest 1, two 止血草), every tab of the menu
	 * does its work: equip with preview, a potion used and one sold, a skill level bought, the
	 * quest list, and the system tab's save, load, music, help, back and exit.
	 */
	public static void tabs() throws Exception {
		newGame();
		talkToMaster();
		Player2 p = GameData.players[0];
		GameMenu.addItem(3, 1);
		// fourteen levels the way the mall's 连升5级 gives them: skill 1 of class 0 needs level 15
		for (int i = 0; i < 14; i++) {
			p.exp += p.levelExp;
			p.levelUp();
		}
		GameMenu.gold = 5000;
		p.hp = p.maxHp / 4;

		openMenu();
		// tab 0, the party cards: no sub-state
		Play.press(OK);
		Play.check(GameData.mode == 2 && GameMenu.state == 0, "the party tab should only show the cards");

		// tab 1: the leader's weapon slot offers 桃木剑 with its preview; OK equips it
		Play.press(RIGHT);
		Play.press(OK);
		Play.press(OK);
		Play.check(GameMenu.state == 2, "the weapon list did not open");
		final int[] preview = (int[]) field("statDelta");
		Play.check(preview[0] == 5 && preview[3] == 5, "preview of 桃木剑 should be 攻+5 术+5, was " + preview[0] + "/" + preview[3]);
		final int strength = p.strength;
		final int wisdom = p.wisdom;
		Play.press(OK);
		Play.check(p.itemIds[0] == 3, "桃木剑 not equipped");
		Play.check(p.strength == strength + 5 && p.wisdom == wisdom + 5, "equipping did not add the previewed stats");
		Play.check(count(3) == 0, "the equipped sword is still in the bag");
		Play.press(UP);
		Play.press(SOFT_R);

		// tab 2: a potion sold for half price; the other, the bag's last unit, used on the leader
		// raises HP by 20% + 30, shows its message and takes the menu back to the tabs
		Play.press(RIGHT);
		Play.press(OK);
		moveTo(indexOf(80));
		int gold = GameMenu.gold;
		Play.press(OK);
		Play.press(DOWN);
		Play.press(OK);
		Play.press(SOFT_L);
		Play.check(GameMenu.gold == gold + GameData.itemTable[80][1] / 2, "selling 止血草 should give half its price, gold " + gold + " -> " + GameMenu.gold);
		Play.check(count(80) == 1, "the sold potion is still in the bag");
		final int hp = p.hp;
		Play.press(OK);
		Play.press(OK);
		Play.check(p.hp >= hp + p.maxHp * 20 / 100 + 30 - 1 && p.hp <= p.maxHp, "止血草 should heal 20%+30: HP " + hp + " -> " + p.hp + " of " + p.maxHp);
		Play.check(GameMenu.itemCount == 0, "the used potion was not taken from the bag");
		Play.check("使用成功".equals(field("message")) && ((Boolean) field("topLevel")).booleanValue(), "the last item used: message " + field("message"));
		Play.press(OK);

		// tab 3: the second skill's next level bought for 2000
		Play.press(RIGHT);
		Play.press(OK);
		Play.press(DOWN);
		gold = GameMenu.gold;
		final int skillLevel = p.getSkillLevel(p.skillIds[1]);
		Play.press(OK);
		Play.check(GameMenu.state == 2, "the upgrade was not offered");
		Play.press(OK);
		Play.check(p.getSkillLevel(p.skillIds[1]) == skillLevel + 1 && GameMenu.gold == gold - 2000, "skill level not bought for 2000 gold");
		Play.press(OK);
		Play.press(SOFT_R);

		// tab 4: the quest from the master, marked unread until the tab is opened
		Play.press(RIGHT);
		Play.check(GameData.unreadQuest, "the new quest was not marked");
		Play.press(OK);
		Play.check(GameMenu.state == 1 && !GameData.unreadQuest, "the quest list did not open");
		Play.press(SOFT_R);

		// tab 5: music off and on
		Play.press(RIGHT);
		Play.press(OK);
		press(DOWN, 3);
		Play.press(OK);
		Play.check(!Screen2.soundEnabled, "music not switched off");
		Play.press(OK);
		Play.check(Screen2.soundEnabled, "music not switched on again");
		// the help pages: 操作说明, 游戏说明, 关于
		Play.press(DOWN);
		Play.press(OK);
		Play.check(GameMenu.state == 4 && firstLine().startsWith("方向键"), "help page 1 not shown");
		Play.press(RIGHT);
		Play.check(firstLine().startsWith("鹿吴山"), "help page 2 not shown");
		Play.press(RIGHT);
		Play.check(firstLine().startsWith("本游戏"), "the about page not shown");
		Play.press(SOFT_R);
		// save to slot 2
		press(UP, 3);
		Play.press(OK);
		press(DOWN, SLOT);
		Play.press(OK);
		Play.press(OK);
		Play.check(GameMenu.state == 2 && SaveStore.read(SLOT) != null, "nothing saved");
		slotWritten = true;
		final String[] head = Screen2.saveRecords[SLOT];
		Play.check(head[0].equals(PlayerProfile.name) && head[1].matches("\\d+/\\d+/\\d+") && head[2].matches("\\d+:\\d+:\\d+"), "bad slot header " + head[0] + " " + head[1] + " " + head[2]);
		// load it back after spending the gold
		final int savedGold = GameMenu.gold;
		final int savedStrength = p.strength;
		GameMenu.gold = 1;
		Play.press(SOFT_R);
		Play.press(DOWN);
		Play.press(OK);
		press(DOWN, SLOT);
		Play.press(OK);
		final Scene world = GameView.scene;
		Play.press(OK);
		awaitWorld(world);
		p = GameData.players[0];
		Play.check(GameMenu.gold == savedGold && p.strength == savedStrength && p.itemIds[0] == 3, "loading the slot did not bring back the saved game");
		// back closes the menu
		openMenu();
		Play.press(LEFT);
		Play.press(OK);
		Play.press(OK);
		awaitClosed();
		Play.check(GameData.mode == 0 && !GameData.paused, "back did not close the menu: " + where());
		exitToMainMenu();
		Play.check(GameMenu.gold == 0, "exit kept the gold");
	}

	/**
	 * A slot saved from the menu keeps its header over a restart (TitleScene's
	 * SaveStore.loadAtStart) and, loaded from the main menu, gives back the party, bag, gold, flags,
	 * quests and place.
	 */
	public static void saveRestartLoad() throws Exception {
		toWorld();
		if (!step(LEFT)) {
			Play.check(step(RIGHT), "the party cannot step aside");
		}
		GameMenu.gold = 4321;
		GameMenu.addItem(4, 1);
		GameData.flags[5] = 3;
		final byte[] party = partyState();
		final byte[] bag = bagState();
		final byte[] flags = (byte[]) GameData.flags.clone();
		final byte[] quests = (byte[]) GameMenu.quests.clone();
		final int x = GameData.players[0].worldX;
		final int y = GameData.players[0].worldY;

		openMenu();
		Play.press(LEFT);
		Play.press(OK);
		Play.press(DOWN);
		Play.press(OK);
		press(DOWN, SLOT);
		Play.press(OK);
		Play.press(OK);
		slotWritten = true;
		final String[] head = new String[] {Screen2.saveRecords[SLOT][0], Screen2.saveRecords[SLOT][1], Screen2.saveRecords[SLOT][2]};
		Play.check(!head[0].equals(EMPTY), "the slot was not saved");
		Play.press(SOFT_R);
		exitFromSystemTab(1);

		// a restart: nothing of the game in memory, then the first screen's loading
		for (int i = 0; i < 3; i++) {
			Screen2.saveRecords[i] = new String[] {EMPTY, "", ""};
		}
		GameMenu.clearInventory();
		GameData.flags = new byte[16];
		GameData.players = null;
		SaveStore.loadAtStart();
		for (int i = 0; i < 3; i++) {
			Play.check(Screen2.saveRecords[SLOT][i].equals(head[i]), "header " + i + " lost: " + Screen2.saveRecords[SLOT][i]);
		}

		continueSlot(SLOT);
		Play.check(java.util.Arrays.equals(party, partyState()), "the party is not the saved one: " + new String(party) + " / " + new String(partyState()));
		Play.check(java.util.Arrays.equals(bag, bagState()), "the bag is not the saved one");
		Play.check(GameMenu.gold == 4321, "gold " + GameMenu.gold);
		Play.check(java.util.Arrays.equals(flags, GameData.flags), "flags differ");
		Play.check(java.util.Arrays.equals(quests, GameMenu.quests) && GameMenu.questCount == quests.length, "quests differ");
		Play.check(GameData.players[0].worldX == x && GameData.players[0].worldY == y, "not at the saved place");
	}

	/**
	 * The rules under the menu: an accessory below its level is refused, then taken at that level;
	 * a quest item cannot be sold, a sale can be cancelled and pays half the price; a skill level
	 * is refused below its level and without the gold; quests added and completed (what the script
	 * commands -50/-51 call) fill and empty the quest list, whose text follows its cursor.
	 */
	public static void rules() throws Exception {
		toWorld();
		int m = -1;
		for (int i = GameData.players.length - 1; i >= 0; i--) {
			if (GameData.players[i].level < GameData.itemTable[7][5]) {
				m = i;
			}
		}
		Play.check(m >= 0, "no member below level 3 to try the 护身符 on");
		final Player2 p = GameData.players[m];
		GameMenu.addItem(7, 1);
		GameMenu.addItem(9, 1);
		GameMenu.addItem(4, 1);

		openMenu();
		Play.press(RIGHT);
		Play.press(OK);
		press(RIGHT, m);
		press(DOWN, 4);
		Play.press(OK);
		final int strength = p.strength;
		Play.press(OK);
		Play.check(p.itemIds[4] == -1 && count(7) == 1 && p.strength == strength, "护身符 equipped below level 3");
		Play.press(UP);
		while (p.level < GameData.itemTable[7][5]) {
			p.exp += p.levelExp;
			p.levelUp();
		}
		final int levelled = p.strength;
		Play.press(OK);
		Play.check(p.itemIds[4] == 7 && count(7) == 0 && p.strength == levelled + 3, "护身符 refused at level 3");
		Play.press(UP);
		Play.press(SOFT_R);

		// the bag: quest item kept, sale cancelled, then sold for half
		Play.press(RIGHT);
		Play.press(OK);
		moveTo(indexOf(9));
		Play.press(OK);
		Play.check(GameMenu.state == 1 && count(9) == 1, "a quest item went to sale");
		Play.press(UP);
		Play.press(SOFT_R);
		Play.press(OK);
		moveTo(indexOf(4));
		final int gold = GameMenu.gold;
		final int hats = count(4);
		Play.press(OK);
		Play.press(OK);
		Play.check(GameMenu.state == 3, "no sale prompt");
		Play.press(SOFT_R);
		Play.check(GameMenu.state == 2 && GameMenu.gold == gold && count(4) == hats, "cancelled sale changed the bag or gold");
		Play.press(OK);
		Play.press(SOFT_L);
		Play.check(GameMenu.gold == gold + 60 && count(4) == hats - 1, "道冠 (120) should sell for 60: gold " + gold + " -> " + GameMenu.gold);
		Play.press(SOFT_R);

		// skills: member m (level 3) cannot raise any; the leader at level 15+ cannot without gold
		Play.press(RIGHT);
		Play.press(OK);
		press(RIGHT, m);
		final int before = p.getSkillLevel(p.skillIds[0]);
		Play.press(OK);
		Play.check(GameMenu.state == 1 && p.getSkillLevel(p.skillIds[0]) == before, "skill raised below its level");
		// the leader levelled (as the mall does) until its first skill may rise, then tried with no gold;
		// once 关卡 is bought a shortage opens the gold offer instead, so that case is left out
		final Player2 leader = GameData.players[0];
		while (leader.getUpgradeStatus(leader.skillIds[0]) == 1) {
			leader.exp += leader.levelExp;
			leader.levelUp();
		}
		if (ShopScreen.sentTotals[7] == 0 && leader.getUpgradeStatus(leader.skillIds[0]) == 0) {
			press(LEFT, m);
			GameMenu.gold = 0;
			final int level = leader.getSkillLevel(leader.skillIds[0]);
			Play.press(OK);
			Play.check(GameMenu.state == 3 && leader.getSkillLevel(leader.skillIds[0]) == level && GameMenu.gold == 0, "skill raised without gold");
			Play.press(OK);
		}
		Play.press(SOFT_R);
		Play.press(SOFT_R);
		awaitClosed();
		Play.check(GameData.mode == 0, "the menu did not close: " + where());

		// quests: completing every held one empties the list; two added are listed in order, and
		// completing the first keeps the second
		final byte[] held = (byte[]) GameMenu.quests.clone();
		for (int i = 0; i < held.length; i++) {
			GameMenu.completeQuest(held[i]);
		}
		Play.check(GameMenu.questCount == 0 && GameMenu.quests.length == 0, "completing every quest left " + GameMenu.questCount);
		openMenu();
		press(RIGHT, 4);
		Play.press(OK);
		Play.check(GameMenu.state == 0, "an empty quest list opened");
		Play.press(UP);
		Play.press(SOFT_R);
		awaitClosed();
		GameMenu.addQuest(1);
		GameMenu.addQuest(0);
		Play.check(GameMenu.questCount == 2 && GameMenu.quests[0] == 1 && GameMenu.quests[1] == 0 && GameData.unreadQuest, "two quests not listed");
		openMenu();
		press(RIGHT, 4);
		Play.press(OK);
		Play.check(firstLine().startsWith("击败"), "the first quest's text not shown: " + firstLine());
		Play.press(DOWN);
		Play.check(firstLine().startsWith("将师父"), "the text did not follow the cursor down: " + firstLine());
		press(SOFT_R, 2);
		awaitClosed();
		GameMenu.completeQuest(1);
		Play.check(GameMenu.questCount == 1 && GameMenu.quests.length == 1 && GameMenu.quests[0] == 0, "the completed quest is still listed");
		Play.check(GameData.mode == 0, "the menu did not close: " + where());
	}

	// ---- helpers ----

	private static boolean inWorld() {
		return GameView.scene instanceof StageScene && GameData.mode == 0 && !PlayerProfile.isBusy();
	}

	/**
	 * The world, waiting for a few quiet frames in walking mode.
	 */
	private static boolean settled() throws InterruptedException {
		for (int i = 0; i < 3; i++) {
			if (!inWorld()) {
				return false;
			}
			Play.frames(1);
		}
		return true;
	}

	/**
	 * Waits for a new world scene (not old) to finish loading and settle.
	 */
	private static void awaitWorld(final Scene old) throws InterruptedException {
		for (int i = 0; i < 200 && (GameView.scene == old || !settled()); i++) {
			Play.frames(1);
		}
		Play.check(GameView.scene != old && inWorld(), "no world after loading: " + GameView.scene + " mode " + GameData.mode);
	}

	/**
	 * Main menu 新游戏: the intro, then OK through the prologue battle, until the party walks.
	 */
	private static void newGame() throws Exception {
		closeMenu();
		if (GameView.scene instanceof StageScene) {
			exitToMainMenu();
		}
		Play.await(MonsterTable.class, 100);
		Play.press(OK);
		Play.await(StageScene.class, 1500);
		for (int i = 0; i < 600 && !settled(); i++) {
			if (GameView.scene instanceof StageScene && (GameData.mode == 1 || PlayerProfile.isBusy())) {
				Play.press(OK);
			} else {
				Play.frames(1);
			}
		}
		Play.check(inWorld(), "the prologue did not end on the map");
	}

	/**
	 * The world: as it is, else the slot written in this run, else a new game.
	 */
	private static void toWorld() throws Exception {
		closeMenu();
		if (inWorld()) {
			return;
		}
		if (GameView.scene instanceof MonsterTable && slotWritten) {
			continueSlot(SLOT);
			return;
		}
		newGame();
	}

	/**
	 * Main menu 继续游戏, slot n.
	 */
	private static void continueSlot(final int n) throws Exception {
		Play.await(MonsterTable.class, 100);
		Play.press(DOWN);
		Play.press(OK);
		press(DOWN, n);
		final Scene menu = GameView.scene;
		Play.press(OK);
		awaitWorld(menu);
	}

	/**
	 * A menu left open (by a check that failed in it) is backed out of with the right soft key.
	 */
	private static void closeMenu() throws Exception {
		for (int i = 0; i < 8 && GameView.scene instanceof StageScene && GameData.mode == 2; i++) {
			Play.press(SOFT_R);
		}
	}

	private static void openMenu() throws Exception {
		Play.press(SOFT_L);
		Play.check(GameData.mode == 2, "the left soft key did not open the menu: " + where());
	}

	/**
	 * The menu closes itself in its next paint.
	 */
	private static void awaitClosed() throws InterruptedException {
		for (int i = 0; i < 10 && GameData.mode == 2; i++) {
			Play.frames(1);
		}
	}

	/**
	 * Scene, world mode and the menu's tab, state and message, for a failure message.
	 */
	private static String where() throws Exception {
		return GameView.scene + " mode " + GameData.mode + " paused " + GameData.paused + " tab " + field("tab") + " state " + GameMenu.state + " top " + field("topLevel") + " message '" + field("message") + "'";
	}

	private static void exitToMainMenu() throws Exception {
		openMenu();
		Play.press(LEFT);
		Play.press(OK);
		exitFromSystemTab(0);
	}

	/**
	 * From the system tab's list with the cursor on row `row`: 退出, confirmed with the left soft key.
	 */
	private static void exitFromSystemTab(final int row) throws Exception {
		press(DOWN, 5 - row);
		Play.press(OK);
		Play.press(SOFT_L);
		Play.await(MonsterTable.class, 100);
	}

	/**
	 * From the start tile, three steps right and OK: the master's talk, read to its end.
	 */
	private static void talkToMaster() throws Exception {
		final int quests = GameMenu.questCount;
		for (int i = 0; i < 3; i++) {
			Play.check(step(RIGHT), "blocked on the way to the master");
		}
		Play.press(OK);
		for (int i = 0; i < 20 && PlayerProfile.isBusy(); i++) {
			Play.press(OK);
		}
		Play.check(GameMenu.questCount == quests + 1 && count(80) == 2, "the master gave no quest and potions");
	}

	/**
	 * One tile's walk; false if the way is blocked.
	 */
	private static boolean step(final int key) throws InterruptedException {
		final int x = GameData.players[0].worldX;
		final int y = GameData.players[0].worldY;
		Play.press(key);
		for (int i = 0; i < 10 && Math.abs(GameData.players[0].worldX - x) + Math.abs(GameData.players[0].worldY - y) < 24; i++) {
			Play.frames(1);
		}
		Play.frames(1);
		return Math.abs(GameData.players[0].worldX - x) + Math.abs(GameData.players[0].worldY - y) == 24;
	}

	private static void press(final int key, final int times) throws InterruptedException {
		for (int i = 0; i < times; i++) {
			Play.press(key);
		}
	}

	/**
	 * Moves a fresh list cursor (row 0) down to entry n.
	 */
	private static void moveTo(final int n) throws InterruptedException {
		Play.check(n >= 0, "the item is not in the bag");
		press(DOWN, n);
	}

	private static int indexOf(final int id) {
		for (int i = 0; i < GameMenu.itemCount; i++) {
			if (GameMenu.items[i][0] == id) {
				return i;
			}
		}
		return -1;
	}

	private static int count(final int id) {
		int n = 0;
		for (int i = 0; i < GameMenu.itemCount; i++) {
			if (GameMenu.items[i][0] == id) {
				n += GameMenu.items[i][1];
			}
		}
		return n;
	}

	private static byte[] bagState() {
		final byte[] b = new byte[GameMenu.itemCount * 2];
		for (int i = 0; i < GameMenu.itemCount; i++) {
			b[i * 2] = GameMenu.items[i][0];
			b[i * 2 + 1] = GameMenu.items[i][1];
		}
		return b;
	}

	/**
	 * Every member's class, stats, HP/MP/rage, equipment and skill levels, side by side (the place
	 * is the leader's: the loader regroups the followers on the leader's tile).
	 */
	private static byte[] partyState() {
		final StringBuffer s = new StringBuffer();
		for (int i = 0; i < GameData.players.length; i++) {
			final Player2 p = GameData.players[i];
			final int[] v = {p.classId, p.level, p.exp, p.hp, p.mp, p.maxHp, p.maxMp, p.strength, p.defense, p.dodgeChance, p.critChance,
					p.wisdom, p.resistance, p.energy, p.maxEnergy};
			for (int k = 0; k < v.length; k++) {
				s.append(v[k]).append(',');
			}
			for (int k = 0; k < 6; k++) {
				s.append(p.itemIds[k]).append(',');
			}
			for (int k = 0; k < p.skillLevels.length; k++) {
				s.append(p.skillLevels[k]).append(',');
			}
			s.append('|');
		}
		return s.toString().getBytes();
	}

	private static Object field(final String name) throws Exception {
		final Field f = GameMenu.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/**
	 * The first line of the text the menu shows in its text panel.
	 */
	private static String firstLine() throws Exception {
		final java.util.Vector lines = (java.util.Vector) field("lines");
		return lines.isEmpty() ? "" : (String) lines.elementAt(0);
	}
}
