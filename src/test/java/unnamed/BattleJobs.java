package unnamed;

import controller.GameMIDlet;

/**
 * Battles played on the world scene that hosts them, with the keys a player presses.
 * Where a roll would decide the outcome, the battle's own state is set first (monster stats,
 * hero HP and dodge).
 */
public final class BattleJobs {
	private static final int DOWN = -2, OK = -5, SOFT_R = -7;
	/**
	 * Command wheel entries (BattleScene.menuState).
	 */
	private static final int ATTACK = 1, DEFEND = 2, RAGE = 4;

	/**
	 * A random encounter on the map, won with plain attacks; the rewards are paid and the
	 * party is back on the map with more gold and exp.
	 */
	public static void winRandomBattle() throws Exception {
		toWorld();
		toRandomBattle();
		final int gold = GameMenu.gold;
		final int[] levels = new int[GameData.players.length];
		final int[] exp = new int[levels.length];
		for (int i = 0; i < levels.length; i++) {
			levels[i] = GameData.players[i].level;
			exp[i] = GameData.players[i].exp;
		}
		final int reward = BattleScene.goldReward * BattleScene.heroes.length;
		winBattle();
		leaveRewards();
		Play.check(reward > 0 && GameMenu.gold == gold + reward, "gold " + gold + " -> " + GameMenu.gold + ", reward " + reward);
		for (int i = 0; i < levels.length; i++) {
			final Player2 p = GameData.players[i];
			Play.check(p.level > levels[i] || p.level == levels[i] && p.exp > exp[i], "hero " + i + " gained no exp: level " + levels[i] + " -> " + p.level + ", exp " + exp[i] + " -> " + p.exp);
		}
	}

	/**
	 * A random battle lost (关卡 not bought) ends on the game-over screen, and OK goes back to
	 * the main menu.
	 */
	public static void loseRandomBattle() throws Exception {
		final int bought = ShopScreen.sentTotals[7];
		ShopScreen.sentTotals[7] = 0;
		try {
			toWorld();
			toRandomBattle();
			weakenParty();
			for (int i = 0; i < 300 && !pending(16) && !Screen2.shopOpen; i++) {
				if (wheel()) {
					command(DEFEND);
				}
				Play.frames(1);
			}
			Play.check(pending(16) && !Screen2.shopOpen && BattleScene.overlayPixels != null, "no game-over screen: " + state());
			Play.check(BattleScene.allDefeated(1), "the party did not fall: " + state());
			Play.press(OK);
			Play.await(MonsterTable.class, 100);
		} finally {
			ShopScreen.sentTotals[7] = bought;
		}
	}

	/**
	 * With 关卡 bought: the party falls, the revive offer (SMS item 6) comes first; declined,
	 * it leads to the game-over screen and OK to the main menu.
	 */
	public static void declineRevive() throws Exception {
		final int bought = ShopScreen.sentTotals[7];
		ShopScreen.sentTotals[7] = 1;
		try {
			toWorld();
			toRandomBattle();
			weakenParty();
			for (int i = 0; i < 300 && !Screen2.shopOpen && !pending(16); i++) {
				if (wheel()) {
					command(DEFEND);
				}
				Play.frames(1);
			}
			Play.check(Screen2.shopOpen && ShopScreen.selectedItem == 6, "no revive offer: " + state());
			Play.press(SOFT_R);
			Play.check(!Screen2.shopOpen && pending(16) && BattleScene.overlayPixels != null, "declining the revive did not end the game: " + state());
			Play.press(OK);
			Play.await(MonsterTable.class, 100);
		} finally {
			ShopScreen.sentTotals[7] = bought;
		}
	}

	/**
	 * Monster hits: a plain hit deals the monster's attack less the hero's defense; defending
	 * halves it; a dodge deals nothing; an immune hero (夕阳箫鼓, buff kind 6) takes nothing; a
	 * type-14 monster's skill hits all and ends its turn.
	 */
	public static void hitRules() throws Exception {
		toWorld();
		toRandomBattle();
		final Player2[] party = GameData.players;
		final int[][] saved = steady(party);
		try {
			int defense = 0;
			for (int i = 0; i < party.length; i++) {
				defense = Math.max(defense, party[i].defense);
			}
			// no doubled hits, no on-hit effects, no skills; the heroes' blows do not kill
			final Enemy m = oneMonster();
			m.stats[0] = 100000;
			m.stats[1] = defense + 20;
			m.stats[3] = 0;
			m.stats[8] = 0;
			m.skills = new int[0];
			final int blows = 1;
			int[] lost = round(DEFEND);
			int hits = 0;
			for (int i = 0; i < party.length; i++) {
				final int hit = defense + 20 - party[i].defense >> 1;
				Play.check(lost[i] % hit == 0, "defending hero " + i + " lost " + lost[i] + ", not a multiple of " + hit);
				hits += lost[i] / hit;
			}
			Play.check(hits == blows, "defending: " + hits + " halved hits for " + blows + " monster turns");
			lost = round(ATTACK);
			hits = 0;
			for (int i = 0; i < party.length; i++) {
				final int hit = defense + 20 - party[i].defense;
				Play.check(lost[i] % hit == 0, "hero " + i + " lost " + lost[i] + ", not a multiple of " + hit);
				hits += lost[i] / hit;
			}
			Play.check(hits == blows, hits + " full hits for " + blows + " monster turns");
			for (int i = 0; i < party.length; i++) {
				party[i].dodgeChance = 10000;
			}
			lost = round(ATTACK);
			for (int i = 0; i < party.length; i++) {
				Play.check(lost[i] == 0, "hero " + i + " with 100% dodge lost " + lost[i]);
				party[i].dodgeChance = 0;
			}
			// 魔音 (hero 2) has the rage for 夕阳箫鼓, the last of his rage skills: all who acted
			// this round are immune until the next
			party[2].maxEnergy = 400;
			party[2].energy = 400;
			lost = round(new int[] {DEFEND, DEFEND, RAGE});
			for (int i = 0; i < party.length; i++) {
				Play.check(lost[i] == 0, "immune hero " + i + " lost " + lost[i]);
			}
			Play.check(party[2].energy < 400, "夕阳箫鼓 cost no rage");
			// a monster of type 14 on its skill (phase 4, then the shake of phase 5) hits every
			// hero and hands the round back
			m.actionType = 14;
			m.skills = new int[] {0, 100};
			lost = round(DEFEND);
			Play.check(wheel() && lost[0] > 0 && lost[1] > 0 && lost[2] > 0, "the type-14 skill: " + state());
			winBattle();
			leaveRewards();
		} finally {
			restore(party, saved);
		}
	}

	/**
	 * A burn (仙道炼火's effect row, set by the monster's hit) burns its holder for its power at the
	 * start of each following round until its 3 rounds are up, then it is gone. A hero who falls
	 * while burning goes down and the battle goes on. On victory a hero whose exp reaches the
	 * threshold gains one level, with his class's HP gain and full HP.
	 */
	public static void burnAndLevelUp() throws Exception {
		toWorld();
		toRandomBattle();
		final Player2[] party = GameData.players;
		final int[][] saved = steady(party);
		final int doubled = ShopScreen.sentTotals[1];
		ShopScreen.sentTotals[1] = 0;
		try {
			// the monster's hit sets a burn of power 40 x 150%
			final Enemy m = oneMonster();
			m.stats[0] = 100000;
			m.stats[3] = 0;
			m.stats[5] = 40;
			m.stats[7] = 0;
			m.stats[8] = 100;
			m.skills = new int[0];
			final int row = Player2.itemTable[0][0];
			final int power = 40 * Player2.skillTable[row][6] / 100;
			final int duration = Player2.skillTable[row][2];
			round(DEFEND);
			// the first tick came with this round's start; from now on every monster hit misses
			int burning = -1;
			for (int i = 0; i < party.length; i++) {
				party[i].dodgeChance = 10000;
				if (burns(i) > 0) {
					burning = i;
				}
			}
			Play.check(burning >= 0, "no burn was set");
			final int stacks = burns(burning);
			for (int r = 1; r < duration; r++) {
				final int[] lost = round(DEFEND);
				Play.check(lost[burning] == stacks * power, "burn tick " + r + ": hero lost " + lost[burning] + " for " + stacks + " burns of " + power);
			}
			Play.check(burns(burning) == 0, "the burn outlived its " + duration + " rounds");
			Play.check(round(DEFEND)[burning] == 0, "the burn went on hurting");

			// a hero falling while burning
			BattleScene.heroes[burning].effects = new BattleEffect[] {new DamageEffect(0, party[burning].hp, 3, 0, 0, 0)};
			round(DEFEND);
			Play.check(!BattleScene.heroes[burning].collidable && party[burning].hp == 0 && BattleScene.heroes[burning].effects == null, "the burnt hero did not go down cleanly");
			Play.check(wheel(), "the battle did not go on: " + state());

			final int hero = burning == 0 ? 1 : 0;
			final Player2 p = party[hero];
			final int level = p.level;
			final int maxHp = p.maxHp;
			p.exp = p.levelExp - BattleScene.totalExp * 100;
			winBattle();
			String message = null;
			for (int i = 0; i < 100 && GameData.mode == 1; i++) {
				if (BattleScene.rewardState == 4 && BattleScene.statIndex == hero) {
					message = BattleScene.message;
				}
				Play.press(OK);
			}
			Play.check(onMap(), "not back on the map after the rewards: " + state());
			Play.check(p.level == level + 1 && p.exp == 0, "level " + level + " -> " + p.level + ", exp left " + p.exp);
			Play.check(p.maxHp == maxHp + new int[] {15, 20, 10}[p.classId] && p.hp == p.maxHp, "level-up HP " + maxHp + " -> " + p.hp + "/" + p.maxHp);
			Play.check(message != null && message.endsWith("升到" + p.level + "级"), "level-up message: " + message);
		} finally {
			ShopScreen.sentTotals[1] = doubled;
			restore(party, saved);
		}
	}

	/**
	 * Only the first monster stays in the fight, the others as if slain, to keep the rounds short.
	 */
	private static Enemy oneMonster() {
		for (int i = 1; i < BattleScene.monsters.length; i++) {
			BattleScene.monsters[i].collidable = false;
			BattleScene.monsters[i].removed = true;
		}
		return BattleScene.monsters[0];
	}

	/**
	 * Max HP 5000 and full, no dodge for every hero; returns what it changed (with the rage cap).
	 */
	private static int[][] steady(final Player2[] party) {
		final int[][] saved = new int[party.length][];
		for (int i = 0; i < party.length; i++) {
			saved[i] = new int[] {party[i].maxHp, party[i].dodgeChance, party[i].maxEnergy};
			party[i].maxHp = 5000;
			party[i].hp = 5000;
			party[i].dodgeChance = 0;
		}
		return saved;
	}

	private static void restore(final Player2[] party, final int[][] saved) {
		for (int i = 0; i < party.length; i++) {
			party[i].maxHp += saved[i][0] - 5000;
			party[i].hp = party[i].maxHp;
			party[i].dodgeChance = saved[i][1];
			party[i].maxEnergy = saved[i][2];
			party[i].energy = Math.min(party[i].energy, party[i].maxEnergy);
		}
	}

	/**
	 * Every monster falls to one blow and never dodges; attacks until the rewards.
	 */
	private static void winBattle() throws Exception {
		for (int i = 0; i < BattleScene.monsters.length; i++) {
			BattleScene.monsters[i].stats[0] = 1;
			BattleScene.monsters[i].stats[4] = 0;
		}
		for (int i = 0; i < 1500 && !pending(14); i++) {
			if (wheel()) {
				command(ATTACK);
			} else {
				Play.frames(1);
			}
		}
		Play.check(pending(14), "no victory: " + state());
	}

	private static void leaveRewards() throws Exception {
		for (int i = 0; i < 100 && GameData.mode == 1; i++) {
			Play.press(OK);
		}
		Play.check(onMap(), "not back on the map after the rewards: " + state());
	}

	/**
	 * Burn stacks (type 0, kind 0) on a hero.
	 */
	private static int burns(final int hero) {
		final BattleEffect[] effects = BattleScene.heroes[hero].effects;
		int n = 0;
		for (int i = 0; effects != null && i < effects.length; i++) {
			if (effects[i].type == 0 && effects[i].kind == 0) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Every standing hero takes the command, then the monster side plays; returns the HP each
	 * hero lost from the command wheel to the next one.
	 */
	private static int[] round(final int entry) throws Exception {
		return round(new int[] {entry, entry, entry});
	}

	/**
	 * The same with a command per hero; RAGE plays the hero's last rage skill.
	 */
	private static int[] round(final int[] entries) throws Exception {
		awaitWheel();
		final int[] hp = new int[GameData.players.length];
		for (int i = 0; i < hp.length; i++) {
			hp[i] = GameData.players[i].hp;
		}
		final int key = BattleScene.stateKey & 0xffff;
		for (int i = 0; i < 600 && (BattleScene.stateKey & 0xffff) == key; i++) {
			if (wheel()) {
				command(entries[BattleScene.heroIndex]);
			} else if (pending(2)) {
				Play.press(OK);
			} else {
				Play.frames(1);
			}
		}
		awaitWheel();
		for (int i = 0; i < hp.length; i++) {
			hp[i] -= GameData.players[i].hp;
		}
		return hp;
	}

	/**
	 * HP 1 and no dodge for every hero.
	 */
	private static void weakenParty() {
		for (int i = 0; i < GameData.players.length; i++) {
			GameData.players[i].hp = 1;
			GameData.players[i].dodgeChance = 0;
		}
	}

	/**
	 * Turns the command wheel to the entry and confirms it (an attack on the monster the cursor
	 * starts on).
	 */
	private static void command(final int entry) throws Exception {
		for (int i = 0; i < 5 && BattleScene.menuState != entry; i++) {
			Play.press(DOWN);
			awaitWheel();
		}
		Play.press(OK);
		if (entry == ATTACK && pending(2)) {
			Play.press(OK);
		}
		if (entry == RAGE) {
			for (int i = 1; i < GameData.players[BattleScene.heroIndex].passiveIds.length; i++) {
				Play.press(DOWN);
			}
			Play.press(OK);
		}
	}

	private static void awaitWheel() throws Exception {
		for (int i = 0; i < 600 && !wheel() && GameData.mode == 1 && !pending(14) && !pending(16) && !Screen2.shopOpen; i++) {
			Play.frames(1);
		}
	}

	private static boolean pending(final int action) {
		return GameData.mode == 1 && BattleScene.actionQueue.actionTypes[0] == action && !BattleScene.actionQueue.actionDone[0];
	}

	private static boolean wheel() {
		return pending(1) && !BattleScene.monstersTurn;
	}

	private static String state() {
		final StringBuffer s = new StringBuffer("mode " + GameData.mode + " scene " + GameView.scene + " shop " + Screen2.shopOpen);
		if (BattleScene.actionQueue != null) {
			s.append(" action ").append(BattleScene.actionQueue.actionTypes[0]).append(" round ").append(Integer.toHexString(BattleScene.stateKey));
			for (int i = 0; BattleScene.heroes != null && i < BattleScene.heroes.length; i++) {
				s.append(" hero ").append(GameData.players[i].hp).append(BattleScene.heroes[i].collidable ? "" : " down");
			}
		}
		return s.toString();
	}

	private static boolean onMap() {
		return GameView.scene instanceof StageScene && GameData.mode == 0 && !PlayerProfile.isBusy() && !Screen2.shopOpen;
	}

	/**
	 * A new game from the main menu, through the intro and the prologue battle (OK on every
	 * prompt), until the party stands on the map; a game already on the map is kept.
	 */
	public static void toWorld() throws Exception {
		if (!(GameView.scene instanceof StageScene)) {
			Play.toMainMenu();
			Play.press(OK);
		}
		for (int i = 0; i < 1500 && !onMap(); i++) {
			if (GameView.scene instanceof StageScene) {
				Play.press(OK);
			} else {
				Play.frames(1);
			}
		}
		Play.check(onMap(), "no way onto the map: " + state());
	}

	/**
	 * Steps left and right on the map until a random battle starts, then waits for the first
	 * command wheel.
	 */
	private static void toRandomBattle() throws Exception {
		final int[] dirs = {-3, -4, -4, -3};
		for (int i = 0; i < 80 && GameData.mode == 0; i++) {
			Play.press(dirs[i % 4]);
			Play.frames(4);
		}
		Play.check(GameData.mode == 1 && BattleScene.randomEncounter, "no random battle while walking: " + state());
		awaitWheel();
		Play.check(wheel(), "no command wheel in the battle: " + state());
	}

	/**
	 * Ends the game as the main menu's exit does.
	 */
	public static void quit() {
		GameMIDlet.instance.stop();
	}
}
