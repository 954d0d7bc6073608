package unnamed;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import controller.GameMIDlet;

/**
 * Checks for the event scripts (PlayerProfile): the prologue of a new game, the map entries'
 * scripts, the story battle, the mini-game and the 关卡 gate. Keys go in with Play.press; where a
 * check sets game state itself it says so.
 */
public final class ScriptJobs {

	/**
	 * New game from the main menu after a played game (its last battle command a skill); the
	 * party, bag, gold and flags are fresh, the tutorial battle (action 27 with PlayerProfile's steps
	 * 1-7 and 14) runs to its end and the world follows in start mode 1 with the same party, without
	 * the battle's effects, and stays there.
	 */
	public static void newGame() throws Exception {
		if (!(GameView.scene instanceof MonsterTable)) {
			GameMIDlet.instance.switchScene(3);
			Play.await(MonsterTable.class, 100);
		}
		GameMenu.gold = 1234;
		GameData.flags[5] = 1;
		BattleScene.isSkillAction = true;
		key(-5);
		Play.await(IntroScene.class, 100);
		Play.await(StageScene.class, 1500);
		final Scene prologue = GameView.scene;
		final Player2[] party = GameData.players;
		Play.check(party != null && party.length == 3, "party of three");
		for (int i = 0; i < 3; i++) {
			Play.check(party[i].classId == i && party[i].level == 1 && party[i].exp == 0 && party[i].skillIds != null
					&& party[i].maxHp > 0 && party[i].hp == party[i].maxHp, "member " + i + " initialized");
		}
		Play.check(GameMenu.itemCount == 0 && GameMenu.quests.length == 0, "empty bag and quest list");
		Play.check(GameMenu.gold == 0, "gold " + GameMenu.gold);
		for (int i = 0; i < GameData.flags.length; i++) {
			Play.check(GameData.flags[i] == 0, "flag " + i + " cleared");
		}
		Play.check(GameData.mode == 1 && !BattleScene.randomEncounter, "the tutorial battle runs");
		final int[] stats = {party[1].strength, party[1].defense, party[1].wisdom, party[1].resistance};
		final boolean[] seen = tutorial();
		Play.check(GameView.scene != prologue, "the tutorial battle ended in a switch to the world");
		Play.check(seen[0], "action 27 ran");
		for (int s = 1; s <= 14; s++) {
			Play.check(seen[s] == (s <= 7 || s == 14), "tutorial prompt " + s + (seen[s] ? " shown" : " not shown"));
		}
		Play.frames(40);
		Play.check(GameView.scene instanceof StageScene && GameData.mode == 0 && BattleScene.randomEncounter, "in the world, no battle");
		Play.check(Screen2.startMode == 1 && GameData.players == party, "start mode 1 keeps the party");
		Play.check(party[0].hp == party[0].maxHp, "leader's HP refilled");
		Play.check(seen[15] && party[1].strength == stats[0] && party[1].defense == stats[1] && party[1].wisdom == stats[2]
				&& party[1].resistance == stats[3], "暴怒 cast in the tutorial left on member 1: " + party[1].strength + "/" + party[1].defense);
		Play.check(!PlayerProfile.isBusy(), "no script or dialog left");
	}

	/**
	 * Plays the tutorial battle with attacks, member 1 casting 暴怒 once the turns are the
	 * player's own, until the world is shown. Returns the steps whose prompt was seen, [0] whether
	 * action 27 was, [15] whether member 1 had an effect on.
	 */
	private static boolean[] tutorial() throws Exception {
		final Scene prologue = GameView.scene;
		final boolean[] seen = new boolean[16];
		for (int i = 0; i < 400 && GameView.scene == prologue; i++) {
			if (GameData.mode == 1 && BattleScene.actionQueue != null) {
				seen[0] |= action() == 27;
				final Fighter[] heroes = BattleScene.heroes;
				seen[15] |= heroes != null && heroes[1] != null && heroes[1].effects != null;
				if (dialog() != null) {
					seen[PlayerProfile.commandState] = true;
				}
			}
			command(seen[7] && BattleScene.heroIndex == 1 ? 0 : 1);
		}
		Play.await(StageScene.class, 100);
		return seen;
	}

	/**
	 * The master gives quest 1 (notice, quest tab marked) and two potions; the wolf
	 * kings' battle stops at round 2 with its line and goes on (after it 千钧破 can be offered); won,
	 * the script completes the quest.
	 */
	public static void questAndStoryWin() throws Exception {
		world();
		GameData.flags[1] = 0;
		GameData.flags[2] = 0;
		GameMenu.quests = new byte[0];
		GameMenu.questCount = 0;
		GameData.unreadQuest = false;
		final int potions = count(80);
		talkTo(0);
		Play.check(dialog() != null && GameMenu.quests.length == 0, "the master speaks first, no quest yet");
		key(-5);
		Play.check(GameMenu.quests.length == 0, "no quest before the second line is closed");
		key(-5);
		Play.check(GameMenu.quests.length == 1 && GameMenu.quests[0] == 1, "quest 1 added");
		Play.check(GameData.unreadQuest && stageInt("noticeTimer") > 0, "new-quest notice and quest tab mark");
		Play.check(questMarkDrawn(), "the world shows no unread-quest mark");
		Play.check(count(80) == potions + 2 && GameData.flags[1] == 1, "two potions given, flag 1 set");
		closeDialogs();
		final String[] lines = storyBattle(true);
		Play.check(lines[0] != null && lines[0].indexOf("有两下子") >= 0, "scripted stop line: " + lines[0]);
		Play.check(GameData.nextScene == 7, "won: nextScene " + GameData.nextScene);
		Play.check(lines[1] != null && lines[1].indexOf("狼妖王已除") >= 0, "won line: " + lines[1]);
		Play.check(GameMenu.quests.length == 0 && GameData.flags[2] == 1, "quest completed");
		closeDialogs();
		talkTo(1);
		Play.check(dialog().indexOf("恢复了平静") >= 0, "after the win the cave is quiet: " + dialog());
		closeDialogs();
	}

	/**
	 * The same battle lost (the party set to 1 HP here after the scripted stop) goes on at
	 * the loss line, and the quest stays open.
	 */
	public static void storyLoss() throws Exception {
		world();
		GameData.flags[1] = 1;
		GameData.flags[2] = 0;
		GameMenu.quests = new byte[] {1};
		GameMenu.questCount = 1;
		final String[] lines = storyBattle(false);
		Play.check(lines[0] != null && lines[0].indexOf("有两下子") >= 0, "scripted stop line: " + lines[0]);
		Play.check(GameData.nextScene == 6, "lost: nextScene " + GameData.nextScene);
		Play.check(lines[1] != null && lines[1].indexOf("好厉害") >= 0, "loss line: " + lines[1]);
		Play.check(GameMenu.quests.length == 1 && GameData.flags[2] == 0, "quest still open");
		closeDialogs();
		Play.check(!GameData.eventRunning, "script ended after the loss line");
		heal();
	}

	/**
	 * The stone tablet starts the mini-game; a move is played by key; the hero is put on the
	 * top step here (solving the puzzle by keys takes some 40 moves), and Up leaves it for the
	 * world, where the script goes on.
	 */
	public static void miniGame() throws Exception {
		world();
		talkTo(2);
		key(-5);
		Play.frames(2);
		Play.check(GameData.mode == 4, "mini-game shown, mode " + GameData.mode);
		final MiniGame game = (MiniGame) stageField("miniGame");
		Play.check(game != null && game.y == 12, "hero on the start tile");
		key(-1);
		Play.frames(8);
		Play.check(game.y == 11 && game.nextTile == 1 && game.status == 0, "Up stepped onto the first tile");
		game.y = 1;
		key(-1);
		Play.frames(2);
		Play.check(GameData.mode == 0 && GameData.nextScene == 1, "left to the world (nextScene 1)");
		Play.check(stageField("miniGame") == null, "mini-game dropped");
		Play.check(dialog() != null && dialog().indexOf("石碑静静") >= 0, "script goes on after the mini-game: " + dialog());
		closeDialogs();
		Play.check(!GameData.eventRunning, "script ended");
	}

	/**
	 * The gatekeeper opens SMS item 7. Declined (right soft key), ShopScreen's {-42, 15, 0}
	 * runs and releases the waiting script, which ends on its "not open" line. Bought (the state a
	 * finished purchase leaves is set here; nothing is billed or saved), the story goes on.
	 */
	public static void gate() throws Exception {
		world();
		final int bought = ShopScreen.sentTotals[7];
		try {
			ShopScreen.sentTotals[7] = 0;
			GameData.flags[3] = 0;
			final int gold = GameMenu.gold;
			talkTo(3);
			key(-5);
			Play.check(Screen2.shopOpen && GameData.eventWaiting && GameData.flags[15] == 1, "gate opened SMS item 7");
			key(-7);
			Play.frames(2);
			Play.check(!Screen2.shopOpen && !GameData.eventWaiting && GameData.flags[15] == 0, "declined: flag 15 cleared, event released");
			Play.check(dialog() != null && dialog().indexOf("关卡未开") >= 0, "declined line: " + dialog());
			closeDialogs();
			Play.check(!GameData.eventRunning && GameData.flags[3] == 0 && GameMenu.gold == gold, "declined: gate stays shut");
			talkTo(3);
			key(-5);
			Play.check(Screen2.shopOpen && GameData.eventWaiting, "gate offered again");
			ShopScreen.sentTotals[7] = 1;
			Screen2.sending = true;
			Screen2.sendDone = true;
			Screen2.sendSucceeded = true;
			key(-7);
			Play.frames(2);
			Play.check(!Screen2.shopOpen && !GameData.eventWaiting, "purchase screen closed");
			Play.check(GameData.flags[3] == 1 && GameMenu.gold == gold + 500, "bought: the story goes on");
			Play.check(dialog() != null && dialog().indexOf("关卡开启") >= 0, "bought line: " + dialog());
			closeDialogs();
			talkTo(3);
			Play.check(dialog().indexOf("关卡已开") >= 0 && !Screen2.shopOpen, "passed gate: " + dialog());
			closeDialogs();
		} finally {
			ShopScreen.sentTotals[7] = bought;
		}
	}

	/**
	 * The runner's rules, with a script put on the master for this check: commands run in order,
	 * a jump is taken only on the flag's value, a dialog of more than one page holds the next
	 * command until its last page is closed, -53 reads a big-endian short, and -1 ends the script.
	 */
	public static void runnerRules() throws Exception {
		world();
		final byte[][] master = PlayerProfile.scripts[0];
		// 4 x 46 characters: more than three 216-px lines even at 4 px a character (the width of a
		// CJK character in a font without its glyph), so more than one page with any font
		final StringBuffer text = new StringBuffer();
		for (int i = 0; i < 4; i++) {
			text.append("这段话要足够长，才能分成好几行显示在对话框里面，这样一来就需要翻到第二页才能看完全部的内容。");
		}
		final byte[][] longText = GraphicsUtil.encodeUtf16(new String[] {text.toString()});
		final byte[] message = new byte[longText[0].length + 2];
		message[0] = -7;
		message[1] = 2;
		System.arraycopy(longText[0], 0, message, 2, longText[0].length);
		for (int i = 4; i <= 9; i++) {
			GameData.flags[i] = 0;
		}
		final int gold = GameMenu.gold;
		try {
			PlayerProfile.scripts[0] = new byte[][] {
					{-42, 4, 1},
					{-43, 4, 1, 3},
					{-42, 5, 1},
					{-43, 4, 2, 7},
					{-42, 8, 1},
					{-42, 8, 2},
					message,
					{-42, 6, 1},
					{-53, 1, 44},
					{-1},
					{-42, 7, 1}
			};
			talkTo(0);
			Play.check(GameData.flags[4] == 1 && GameData.flags[5] == 0, "jump taken on flag 4 == 1");
			Play.check(GameData.flags[8] == 2, "commands ran in order, not-taken jump fell through: " + GameData.flags[8]);
			Play.check(dialog() != null && GameData.flags[6] == 0, "the script waits on the dialog");
			final Field lines = PlayerProfile.class.getDeclaredField("lines");
			final Field rows = PlayerProfile.class.getDeclaredField("ROWS");
			lines.setAccessible(true);
			rows.setAccessible(true);
			final int pages = (((Vector) lines.get(null)).size() + rows.getInt(null) - 1) / rows.getInt(null);
			Play.check(pages > 1, "the message takes " + pages + " pages");
			for (int page = 1; page < pages; page++) {
				key(-5);
				Play.check(dialog() != null && GameData.flags[6] == 0 && GameData.eventRunning, "still waiting after page " + page + " of " + pages);
			}
			key(-5);
			Play.check(dialog() == null && GameData.flags[6] == 1, "dialog closed, script went on");
			Play.check(GameMenu.gold == gold + 300, "gold +300: " + (GameMenu.gold - gold));
			Play.check(GameData.flags[7] == 0 && !GameData.eventRunning && !PlayerProfile.isBusy(), "-1 ended the script");
		} finally {
			PlayerProfile.scripts[0] = master;
		}
	}

	/**
	 * Puts the leader on the free tile left of the entry of the given kind, faces it with Right
	 * (blocked, so no step) and talks with OK.
	 */
	private static void talkTo(final int kind) throws Exception {
		MapEntry entry = null;
		for (int i = 0; i < GameData.entries.length; i++) {
			if (GameData.entries[i].kind == kind) {
				entry = GameData.entries[i];
			}
		}
		Play.check(entry != null, "map entry " + kind);
		GameData.players[0].setPosition(entry.x - 24, entry.y);
		key(-4);
		Play.frames(2);
		Play.check(GameData.players[0].worldX == entry.x - 24 && GameData.mode == 0, "faces entry " + kind);
		key(-5);
	}

	/**
	 * Talks to the wolf king and plays its battle: defends up to the scripted stop, then attacks
	 * (won: the kings are set to 1 HP there) or defends (lost: the party is set to 1 HP there). Returns the stop's line and
	 * the line after the battle.
	 */
	private static String[] storyBattle(final boolean win) throws Exception {
		talkTo(1);
		Play.check(dialog() != null && dialog().indexOf("找死") >= 0, "wolf king speaks: " + dialog());
		key(-5);
		Play.frames(2);
		Play.check(GameData.mode == 1 && !BattleScene.randomEncounter && BattleScene.monsters.length == 2, "story battle started");
		final String[] lines = new String[2];
		boolean offered = false;
		for (int i = 0; i < 600 && GameData.mode == 1; i++) {
			if (win && lines[0] != null && !offered && action() == 1) {
				// once the stop has passed, the left soft key offers 千钧破 (SMS item 8) when 关卡 is
				// bought (set here, declined, nothing billed)
				final int bought = ShopScreen.sentTotals[7];
				ShopScreen.sentTotals[7] = 1;
				key(-6);
				ShopScreen.sentTotals[7] = bought;
				Play.check(Screen2.shopOpen && ShopScreen.selectedItem == 8, "千钧破 offered after the stop");
				key(-7);
				Play.check(!Screen2.shopOpen && GameData.mode == 1, "declined, the battle goes on");
				offered = true;
				continue;
			}
			if (dialog() != null && lines[0] == null) {
				lines[0] = dialog();
				Play.check(GameData.mode == 1 && (BattleScene.stateKey & 0xffff) == 2, "stop at round 2");
				key(-5);
				for (int m = 0; win && m < BattleScene.monsters.length; m++) {
					BattleScene.monsters[m].stats[0] = 1;
				}
				for (int h = 0; !win && h < GameData.players.length; h++) {
					GameData.players[h].hp = 1;
				}
				continue;
			}
			command(win && lines[0] != null ? 1 : 2);
		}
		Play.check(GameData.mode == 0, "battle over");
		Play.check(lines[0] != null, "the stop's line was shown and the battle went on");
		Play.frames(2);
		lines[1] = dialog();
		return lines;
	}

	/**
	 * One key for the battle: on the command wheel it turns to the wanted command (0 仙术 with its
	 * first skill, 1 attack, 2 defend) and takes it; a list opened by chance is left; any other
	 * step gets OK. The state is read once the last key has been taken, and no key goes in once
	 * the battle has asked to end, so none reaches the world's dialog after it.
	 */
	private static void command(final int wanted) throws Exception {
		keyTaken();
		if (GameData.mode != 1 || GameData.sceneChanged) {
			Play.frames(1);
			return;
		}
		final int type = BattleScene.actionQueue == null ? -1 : action();
		if (type == 1 && BattleScene.menuState != wanted) {
			key(-4);
		} else if (type == 6 && wanted != 0) {
			key(-7);
		} else {
			key(-5);
		}
	}

	private static void key(final int k) throws Exception {
		keyTaken();
		Play.press(k);
	}

	/**
	 * Waits until the game loop has taken the last key: a loop stopped by a throw fails the check
	 * instead of hanging it.
	 */
	private static void keyTaken() throws Exception {
		for (int i = 0; i < 50 && GameView.keyPending; i++) {
			Play.frames(0);
		}
		Play.check(!GameView.keyPending, "the game loop stopped");
	}

	private static int action() {
		final ActionNode node = BattleScene.actionQueue;
		for (int i = 0; node != null && i < node.actionTypes.length; i++) {
			if (!node.actionDone[i]) {
				return node.actionTypes[i];
			}
		}
		return -1;
	}

	/**
	 * A world with a party and nothing running: the one left by an earlier check, or a new game
	 * (started as the intro ends it) played through its tutorial.
	 */
	private static void world() throws Exception {
		for (int i = 0; i < 4 && Screen2.shopOpen; i++) {
			key(-7);
		}
		for (int i = 0; i < 10 && GameView.scene instanceof StageScene && GameData.mode == 0 && PlayerProfile.isBusy() && !Screen2.shopOpen; i++) {
			key(-5);
		}
		if (!(GameView.scene instanceof StageScene) || GameData.mode != 0 || PlayerProfile.isBusy() || Screen2.shopOpen
				|| !BattleScene.randomEncounter) {
			// a new game the way the intro's end starts it; a script a failed check left waiting is
			// dropped, as no player can leave the world while one runs
			final Field script = PlayerProfile.class.getDeclaredField("script");
			script.setAccessible(true);
			script.set(null, null);
			Screen2.startMode = 0;
			GameMIDlet.instance.switchScene(4);
			Play.await(StageScene.class, 100);
			tutorial();
			Play.check(GameView.scene instanceof StageScene && GameData.mode == 0, "world after the tutorial");
		}
		heal();
	}

	private static void heal() {
		for (int i = 0; i < GameData.players.length; i++) {
			GameData.players[i].hp = GameData.players[i].maxHp;
		}
	}

	private static void closeDialogs() throws Exception {
		for (int i = 0; i < 10 && dialog() != null; i++) {
			key(-5);
		}
		Play.check(dialog() == null, "dialog closed");
	}

	private static int count(final int id) {
		for (int i = 0; i < GameMenu.itemCount; i++) {
			if (GameMenu.items[i][0] == id) {
				return GameMenu.items[i][1];
			}
		}
		return 0;
	}

	/**
	 * The text of the dialog box shown, or null.
	 */
	private static String dialog() throws Exception {
		final Field f = PlayerProfile.class.getDeclaredField("lines");
		f.setAccessible(true);
		final Vector lines = (Vector) f.get(null);
		if (lines == null) {
			return null;
		}
		final StringBuffer text = new StringBuffer();
		for (int i = 0; i < lines.size(); i++) {
			text.append(lines.elementAt(i));
		}
		return text.toString();
	}

	/**
	 * Whether the world drawn once its fade-in is over (the fade's strips cover the whole
	 * off-screen image) differs, in its top-left corner, from the same world drawn with
	 * GameData.unreadQuest cleared.
	 */
	private static boolean questMarkDrawn() throws Exception {
		for (int i = 0; i < 50 && Screen2.fadeStart > 0; i++) {
			Play.frames(1);
		}
		final boolean unread = GameData.unreadQuest;
		final int[][] corner = new int[2][24 * 24];
		for (int i = 0; i < 2; i++) {
			final Image view = Image.createImage(Screen2.width, Screen2.height);
			GameData.unreadQuest = unread && i == 0;
			GameView.scene.render(view.getGraphics());
			view.getRGB(corner[i], 0, 24, 0, 0, 24, 24);
		}
		GameData.unreadQuest = unread;
		return !Arrays.equals(corner[0], corner[1]);
	}

	private static Object stageField(final String name) throws Exception {
		final Field f = StageScene.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	private static int stageInt(final String name) throws Exception {
		return ((Integer) stageField(name)).intValue();
	}
}
