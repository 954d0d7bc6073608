package unnamed;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import controller.GameMIDlet;

/**
 * Start-up, main menu, loading, intro, music, pause, touch and debug keys, played through the
 * game's own classes.
 */
public final class FrontJobs {

	private static final String EMPTY = "\u65e0\u8bb0\u5f55";

	/**
	 * The first screen reads back what SaveStore wrote: each slot's own header and record 3.
	 */
	public static void firstScreen() throws Exception {
		Screen2.saveRecords[1] = new String[] {"A", "2026/1/2", "3:4:5"};
		SaveStore.write(1, new byte[] {7, 8, 9});
		Screen2.saveRecords[1] = new String[] {"changed", "", ""};
		Screen2.saveRecords[2] = new String[] {"B", "2026/6/7", "8:9:10"};
		SaveStore.write(2, new byte[] {1});
		final byte[] bought = new byte[18];
		bought[0] = 5;
		bought[1] = 1;
		SaveStore.write(3, bought);
		// what a restart starts from
		for (int i = 0; i < 3; i++) {
			Screen2.saveRecords[i] = new String[] {EMPTY, "", ""};
		}
		ShopScreen.sentTotals[0] = 0;
		ShopScreen.sentCounts[0] = 0;
		GameMIDlet.instance.switchScene(1);
		Play.await(TitleScene.class, 50);
		Play.check(Screen2.saveRecords[0][0].equals(EMPTY), "slot 0 was never written but has a header");
		Play.check(Screen2.saveRecords[1][0].equals("A") && Screen2.saveRecords[1][2].equals("3:4:5"), "slot 1 header not kept as saved with it");
		Play.check(Screen2.saveRecords[2][0].equals("B") && Screen2.saveRecords[2][1].equals("2026/6/7"), "slot 2 header lost");
		Play.check(SaveStore.read(1).length == 3 && SaveStore.read(1)[2] == 9, "slot 1 record not read back");
		Play.check(ShopScreen.sentTotals[0] == 5 && ShopScreen.sentCounts[0] == 1, "record 3 not loaded into the shop counters");
		Play.await(MonsterTable.class, 60);
		SaveStore.write(3, new byte[18]);
		ShopScreen.sentTotals[0] = 0;
		ShopScreen.sentCounts[0] = 0;
	}

	/**
	 * Continue lists the slots and loads only one that holds a record; help pages turn and
	 * return; more games leaves the menu usable.
	 */
	public static void mainMenu() throws Exception {
		newWorld();
		GameMenu.gold = 1234;
		// the game's own save, through the system tab of the in-game menu
		GameMenu.resetMenu();
		final int[] save = {-3, -5, -2, -5, -2, -5, -5};
		for (int i = 0; i < save.length; i++) {
			GameMenu.handleKey(save[i]);
		}
		Play.check(!Screen2.saveRecords[1][0].equals(EMPTY), "the save gave slot 1 no header");
		Screen2.saveRecords[0] = new String[] {EMPTY, "", ""};
		menu();
		GameMenu.gold = 0;
		Play.press(-2);
		Play.press(-5);
		Play.press(-5);
		Play.check(GameView.scene instanceof MonsterTable, "continue opened an empty slot");
		Play.press(-2);
		Play.press(-5);
		Play.await(StageScene.class, 50);
		Play.check(GameMenu.gold == 1234 && GameData.mode == 0, "slot 1 did not load into the world");
		GameMenu.gold = 0;
		menu();
		Play.press(-2);
		Play.press(-2);
		Play.press(-5);
		Play.await(ExtraScene.class, 20);
		Play.check(((Integer) field(GameView.scene, "page")).intValue() == 0, "help starts on page 1");
		Play.press(-4);
		Play.check(((Integer) field(GameView.scene, "page")).intValue() == 1, "right did not turn the page");
		Play.press(-7);
		Play.await(MonsterTable.class, 20);
		Play.press(-2);
		Play.press(-2);
		Play.press(-2);
		Play.press(-5);
		Play.press(-2);
		Play.check(GameView.scene instanceof MonsterTable && selected() == 4, "more games left the menu unusable");
		menu();
	}

	/**
	 * The loading screen frees the scene left, advances the next one a step a frame and shows
	 * it when it is done.
	 */
	public static void loading() throws Exception {
		menu();
		final Scene menu = GameView.scene;
		Play.press(-5);
		Play.check(GameView.scene instanceof LoadingScene && GameView.pendingScene instanceof IntroScene, "new game showed no loading screen");
		Play.check(GameView.previousScene == null, "the menu was not let go");
		int last = GameView.pendingScene.step;
		Play.frames(3);
		Play.check(GameView.pendingScene.step > last && GameView.pendingScene.step < 20, "the intro is not advanced a step a frame");
		Play.await(IntroScene.class, 30);
		final Scene intro = GameView.scene;
		Play.check(intro.step == 20 && intro != menu, "the intro was shown before its last step");
		menu();
		Play.check(field(intro, "opImages") == null, "the intro left was not released");
	}

	/**
	 * The intro replaces the music playing with 1.mid, crawls its story, plays its
	 * panels and panorama and ends in the world.
	 */
	public static void intro() throws Exception {
		menu();
		startMusic("2.mid");
		final Object before = field(Screen2.music, "player");
		Play.press(-5);
		Play.await(IntroScene.class, 30);
		final Scene intro = GameView.scene;
		Play.check(musicOn() && Screen2.music.soundName.equals("1.mid"), "the intro does not play 1.mid");
		Play.check(((Player) before).getState() == Player.CLOSED, "the earlier track was left open");
		String stages = "";
		for (int i = 0; i < 700 && GameView.scene == intro; i++) {
			final String stage = field(intro, "stage").toString();
			if (!stages.endsWith(stage)) {
				stages += stage;
			}
			Play.frames(1);
		}
		Play.check(stages.startsWith("012"), "intro stages ran " + stages);
		Play.await(StageScene.class, 30);
		Play.check(GameData.players != null, "the intro did not start a new game");
		menu();
	}

	/**
	 * Before the game is hidden: music plays in the main menu.
	 */
	public static void beforeHide() throws Exception {
		menu();
		startMusic("2.mid");
	}

	public static void hidden() throws Exception {
		Play.check(!musicOn() && field(Screen2.music, "player") == null, "hiding did not stop the music");
		Play.press(-2);
		Play.check(selected() == 0, "a hidden game took a key");
	}

	/**
	 * Back in front: the cover waits for Up, which restarts the music.
	 */
	public static void shownAgain() throws Exception {
		Play.frames(3);
		Play.press(-2);
		Play.check(selected() == 0 && !musicOn(), "the game went on before Up");
		Play.press(-1);
		Play.check(musicOn() && Screen2.music.soundName.equals("2.mid"), "Up did not restart the music");
		Play.press(-2);
		Play.check(selected() == 1, "the game did not go on after Up");
		menu();
	}

	/**
	 * A battle (the new game's prologue) plays 6.mid; the music item of the in-game menu's
	 * system tab silences and restarts it.
	 */
	public static void musicToggle() throws Exception {
		newWorld();
		Play.check(GameData.mode == 1 && musicOn() && Screen2.music.soundName.equals("6.mid"), "the battle does not play 6.mid");
		GameMenu.resetMenu();
		final int[] keys = {-3, -5, -2, -2, -2, -5};
		for (int i = 0; i < keys.length; i++) {
			GameMenu.handleKey(keys[i]);
		}
		Play.check(!Screen2.soundEnabled && !musicOn(), "music off did not silence it");
		GameMenu.handleKey(-5);
		Play.check(Screen2.soundEnabled && musicOn() && Screen2.music.soundName.equals("6.mid"), "music on did not restart it");
		menu();
	}

	/**
	 * Bottom-left is the left soft key, bottom-right the right one, top-right key 1.
	 */
	public static void touch() throws Exception {
		menu();
		Play.press(-2);
		Play.press(-2);
		tap(10, 300);
		Play.await(ExtraScene.class, 20);
		tap(120, 300);
		tap(230, 300);
		Play.await(MonsterTable.class, 20);
		GameMenu.gold = 0;
		tap(230, 10);
		Play.check(GameMenu.gold == 10000000, "top-right tap is not key 1");
		GameMenu.gold = 0;
	}

	/**
	 * '*', '#' and '0' set the leader's stats and '1' the gold; with no party yet they leave the
	 * main menu working.
	 */
	public static void debugKeys() throws Exception {
		menu();
		GameData.players = null;
		Play.press(42);
		Play.press(35);
		Play.press(48);
		Play.press(-2);
		Play.check(selected() == 1, "debug keys with no party broke the menu");
		newWorld();
		final Player2 leader = GameData.players[0];
		Play.press(42);
		Play.check(leader.maxHp == 10000 && leader.wisdom == 10000 && leader.dodgeChance == 1000, "'*' did not max the leader");
		Play.press(35);
		Play.check(leader.maxHp == 10 && leader.maxEnergy == 100 && leader.critChance == 400, "'#' did not reset the leader");
		Play.press(48);
		Play.check(leader.maxHp == 210 && leader.strength == 210 && leader.dodgeChance == 1000, "'0' did not raise the leader");
		Play.press(49);
		Play.check(GameMenu.gold == 10000000, "'1' did not set the gold");
		GameMenu.gold = 0;
		menu();
	}

	/**
	 * Every handler switches on toGameKey's codes: it must be idempotent, keep 0 and the codes
	 * handlers use, map the Motorola soft keys, and hold its bits in keyState.
	 */
	public static void keys() {
		for (int k = -40; k < 140; k++) {
			final int once = KeyInput.toGameKey(k);
			Play.check(KeyInput.toGameKey(once) == once, "toGameKey not idempotent at " + k);
		}
		final int[] kept = {0, -1, -2, -3, -4, -5, -6, -7, 42, 35, 48, 49, 57};
		for (int i = 0; i < kept.length; i++) {
			Play.check(KeyInput.toGameKey(kept[i]) == kept[i], "toGameKey changed " + kept[i]);
		}
		Play.check(KeyInput.toGameKey(-21) == -6 && KeyInput.toGameKey(-22) == -7, "Motorola soft keys not mapped");
		KeyInput.keyState = 0;
		KeyInput.pressKey(-1);
		KeyInput.pressKey(-21);
		Play.check(KeyInput.keyState == (1 | 1 << 5), "pressKey bits " + KeyInput.keyState);
		KeyInput.releaseKey(-1);
		KeyInput.releaseKey(-6);
		Play.check(KeyInput.keyState == 0, "releaseKey left bits " + KeyInput.keyState);
	}

	/**
	 * SoundPlayer: start after load plays, a second start makes no second player, stop
	 * closes it, and start after stop alone plays nothing.
	 */
	public static void soundPlayer() throws Exception {
		startMusic("6.mid");
		final Object player = field(Screen2.music, "player");
		Screen2.music.start();
		Play.check(musicOn() && field(Screen2.music, "player") == player, "start twice changed the player");
		Screen2.music.stop();
		Play.check(((Player) player).getState() == Player.CLOSED && field(Screen2.music, "player") == null, "stop left the player open");
		Screen2.music.start();
		Play.check(!musicOn(), "start after stop played");
	}

	private static void startMusic(final String name) {
		Screen2.soundEnabled = true;
		Screen2.music.soundName = name;
		Screen2.music.stop();
		Screen2.music.load(-1);
		Screen2.music.start();
	}

	private static boolean musicOn() throws Exception {
		final Player player = (Player) field(Screen2.music, "player");
		return ((Boolean) field(Screen2.music, "playing")).booleanValue() && player != null && player.getState() == Player.STARTED;
	}

	/**
	 * A new game's world, entered as the intro's end enters it.
	 */
	private static void newWorld() throws Exception {
		menu();
		Screen2.startMode = 0;
		GameMIDlet.instance.switchScene(4);
		Play.await(StageScene.class, 50);
	}

	/**
	 * Back to a fresh main menu, as the in-game menu's exit goes there.
	 */
	private static void menu() throws Exception {
		GameMIDlet.instance.switchScene(3);
		Play.await(MonsterTable.class, 50);
	}

	private static int selected() throws Exception {
		return ((Integer) field(GameView.scene, "selected")).intValue();
	}

	private static void tap(final int x, final int y) throws InterruptedException {
		while (GameView.keyPending) {
			Thread.sleep(10);
		}
		GameMIDlet.instance.pointerPressed(x, y);
		Play.frames(2);
	}

	private static Object field(final Object owner, final String name) throws Exception {
		final Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
