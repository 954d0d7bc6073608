package unnamed;

import controller.GameMIDlet;

/**
 * The world scene and what it hosts (random battles, the menu, the mall), played
 * with keys on the map.
 */
public final class WorldJobs {
	private static final int UP = -1, DOWN = -2, RIGHT = -4, OK = -5, SOFT_L = -6, SOFT_R = -7;

	/**
	 * The leader walks with the arrows (a press steps one tile, a held key keeps stepping in
	 * 6-px moves), the followers trail through the leader's earlier tiles, the camera keeps the
	 * leader in the middle where the map allows, a wall and an entry stop the party, and OK on
	 * the entry ahead (the master at tile 7,2) opens its dialog.
	 */
	public static void walk() throws Exception {
		toWorld();
		final int[] trail = new int[16];
		int n = 0;
		n = mark(trail, n);
		Play.check(step(UP), "up from the start tile was blocked");
		n = mark(trail, n);
		trails(trail, n);

		// right held from tile 3,1 and let go during the step to 6,1
		final int x0 = GameData.players[0].worldX;
		while (GameView.keyPending) {
			Thread.sleep(10);
		}
		GameMIDlet.instance.keyPressed(RIGHT);
		for (int i = 0; i < 200 && GameData.players[0].worldX <= 5 * 24 + 12; i++) {
			final int x = GameData.players[0].worldX;
			Play.check((x - x0) % 6 == 0 && GameData.players[0].worldY == tile(1), "not a 6-px move along the row: " + x);
			if (x % 24 == 12 && x != trail[n - 1] >> 16) {
				n = mark(trail, n);
			}
			Thread.sleep(10);
		}
		GameMIDlet.instance.keyReleased(RIGHT);
		Play.frames(6);
		Play.check(GameData.players[0].worldX == tile(6) && GameData.players[0].worldY == tile(1), "holding right from 3,1 until past 5,1 should stop on 6,1, not " + at(0));
		n = mark(trail, n);
		Play.check(n == 5, "the held key's steps were not all seen: " + n);
		trails(trail, n);

		// the camera: 156 px is past half the screen, so the leader is drawn in its middle
		// column; at the map's top edge the camera stays at row 0
		Play.frames(1);
		Play.check(PlayerStats.scrollCol * 24 - PlayerStats.originX == tile(6) - Screen2.centerX, "camera not centred on the leader: col " + PlayerStats.scrollCol + " origin " + PlayerStats.originX);
		Play.check(PlayerStats.scrollRow == 0 && PlayerStats.originY == 0, "camera left the top edge of the map");
		for (int i = 0; i < GameData.players.length; i++) {
			final Player2 p = GameData.players[i];
			Play.check(p.posX == p.worldX - tile(6) + Screen2.centerX && p.posY == p.worldY, "member " + i + " drawn at " + p.posX + "," + p.posY + " for " + at(i));
		}

		// the wall above row 1 stops the whole party
		final String before = at(0) + at(1) + at(2);
		Play.check(!step(UP), "walked into the wall above 6,1");
		Play.check(before.equals(at(0) + at(1) + at(2)), "the party moved at the wall: " + before + " -> " + at(0) + at(1) + at(2));
		Play.check(step(DOWN), "down to 6,2 was blocked");
		n = mark(trail, n);
		trails(trail, n);

		// the master stands right of 6,2: he blocks, and OK facing him opens his dialog
		Play.check(!step(RIGHT), "walked through the master");
		Play.check(!PlayerProfile.isBusy(), "a dialog opened without OK");
		Play.press(OK);
		Play.check(PlayerProfile.isBusy(), "OK facing the master opened no dialog");
		Play.press(UP);
		Play.check(GameData.players[0].worldY == tile(2), "an arrow walked the party during the dialog");
		for (int i = 0; i < 20 && PlayerProfile.isBusy(); i++) {
			Play.press(OK);
		}
		Play.check(!PlayerProfile.isBusy() && GameData.mode == 0, "the dialog did not close");
	}

	/**
	 * In the world: after 8 to 19 steps a random battle starts from the map's enemy plan, with
	 * a stale story-battle stop cleared; its end (sceneChanged) releases it, and the party walks the
	 * map again to the map's music.
	 */
	public static void encounter() throws Exception {
		toWorld();
		// what a story battle leaves behind: BattleScene.release keeps scriptStop
		BattleScene.scriptStop = new int[] {1, 0};
		int steps = 0;
		// BattleScene.reset, loading the battle's art, can outlast the frame that ends the step:
		// its images tell a battle under way from the map
		while (BattleScene.images == null && steps < 20) {
			Play.check(step(steps % 2 == 0 ? UP : DOWN), "the way between 3,2 and 3,1 was blocked at step " + steps + " " + at(0) + " mode " + GameData.mode);
			steps++;
		}
		for (int i = 0; i < 50 && GameData.mode != 1; i++) {
			Play.frames(1);
		}
		Play.check(GameData.mode == 1, "no battle after " + steps + " steps");
		Play.check(steps >= 8, "a battle after only " + steps + " steps");
		Play.check(BattleScene.randomEncounter && BattleScene.scriptStop == null, "the random battle kept the story battle's stop");
		Play.check("6.mid".equals(Screen2.music.soundName), "no battle music: " + Screen2.music.soundName);
		for (int i = 0; i < BattleScene.monsters.length; i++) {
			final int type = BattleScene.enemyTypes[i * 2];
			final int row = BattleScene.enemyTypes[i * 2 + 1];
			boolean planned = false;
			for (int k = 0; k < PlayerProfile.enemyPlan.length; k += 3) {
				planned |= PlayerProfile.enemyPlan[k] == type && PlayerProfile.enemyPlan[k + 1] == row;
			}
			Play.check(planned && BattleScene.monsters[i].stats[10] == GameData.monsterStats[row][0], "monster " + i + " (" + type + "," + row + ") not from the map's plan");
		}
		// the end the battle's last reward step signals (playing it out is the battle's own job)
		GameData.nextScene = 0;
		GameData.sceneChanged = true;
		for (int i = 0; i < 20 && GameData.mode == 1; i++) {
			Play.frames(1);
		}
		Play.check(GameData.mode == 0 && !GameData.sceneChanged, "the battle's end did not return to the map: mode " + GameData.mode + " changed " + GameData.sceneChanged + " steps " + steps);
		Play.check(BattleScene.heroes == null && BattleScene.monsters == null && BattleScene.images == null, "the finished battle was not released");
		Play.check("2.mid".equals(Screen2.music.soundName), "the map music did not come back: " + Screen2.music.soundName);
		Play.check(step(steps % 2 == 0 ? UP : DOWN), "the party does not walk after the battle");
	}

	/**
	 * Hosted: the left soft key opens GameMenu (mode 2, the world paused) and its back
	 * key closes it; the right soft key opens the mall (mode 3) and closes it again. Arrows pressed
	 * in either go to it, not to the party, and the party walks again once it is closed.
	 */
	public static void overlays() throws Exception {
		toWorld();
		final String place = at(0) + at(1) + at(2);
		Play.press(SOFT_L);
		Play.check(GameData.mode == 2 && GameData.paused, "the left soft key opened no menu: mode " + GameData.mode);
		Play.press(RIGHT);
		Play.check(menuTab() == 1, "the menu did not take the arrow: tab " + menuTab());
		Play.press(SOFT_R);
		Play.frames(2);
		Play.check(GameData.mode == 0 && !GameData.paused, "the menu did not close: mode " + GameData.mode);

		Play.press(SOFT_R);
		Play.check(GameData.mode == 3 && ShopMenu.images != null, "the right soft key opened no mall: mode " + GameData.mode);
		final int row = ShopMenu.cursor + ShopMenu.scrollOffset;
		Play.press(DOWN);
		Play.check(ShopMenu.cursor + ShopMenu.scrollOffset == row + 1, "the mall did not take the arrow");
		Play.press(SOFT_R);
		Play.frames(2);
		Play.check(GameData.mode == 0 && ShopMenu.images == null, "the right soft key did not close the mall: mode " + GameData.mode);
		Play.frames(4);
		Play.check(place.equals(at(0) + at(1) + at(2)), "arrows in the menu or the mall walked the party");
		Play.check(step(UP), "the party does not walk after the menu and the mall");
	}

	/**
	 * On the world's side: a new game after a played one starts a level-1 party of the three
	 * classes on the start tile with an empty bag, no gold, flags or quests, and runs the prologue
	 * battle (a story battle, randomEncounter false). Leaving the world while that battle runs, as
	 * the prologue's last step does, releases the battle and the scene's sprites; the world it goes
	 * to (start mode 1) has the same party on the map and holds each bank once per sprite.
	 */
	public static void freshGame() throws Exception {
		toWorld();
		GameMenu.gold = 777;
		GameMenu.addItem(4, 2);
		GameData.flags[1] = 1;
		GameMenu.addQuest(1);
		final Player2 old = GameData.players[0];
		old.exp += old.levelExp;
		old.levelUp();
		// off the start tile, then to the main menu as the in-game menu's exit goes
		Play.check(step(UP), "the party cannot step up from the start tile");
		GameMIDlet.instance.switchScene(3);
		Play.await(MonsterTable.class, 100);

		startNewGame();
		Play.check(GameMenu.gold == 0 && GameMenu.itemCount == 0 && GameMenu.questCount == 0 && GameMenu.quests.length == 0, "the new game kept the old bag, gold or quests");
		for (int i = 0; i < GameData.flags.length; i++) {
			Play.check(GameData.flags[i] == 0, "flag " + i + " kept from the old game");
		}
		Play.check(GameData.players.length == 3, "a party of " + GameData.players.length);
		for (int i = 0; i < 3; i++) {
			final Player2 p = GameData.players[i];
			Play.check(p.classId == i && p.level == 1 && p.exp == 0 && p.hp == p.maxHp && p.skillIds[0] == 4 * i, "member " + i + " is not a new level-1 member of class " + i);
			Play.check(p.worldX == tile(3) && p.worldY == tile(2), "member " + i + " not on the start tile: " + at(i));
		}
		Play.check(!BattleScene.randomEncounter && BattleScene.monsters.length == 1, "the prologue is not the story battle");
		final Player2[] party = GameData.players;

		leavePrologue();
		Play.check(GameData.players == party && GameData.players[0].worldX == tile(3) && GameData.players[0].worldY == tile(2), "the world after the prologue has another party or place");
		Play.check(BattleScene.heroes == null && BattleScene.monsters == null && BattleScene.images == null, "the battle left running in the old world was not released");
		Play.check("2.mid".equals(Screen2.music.soundName), "the world plays no map music: " + Screen2.music.soundName);
		final AnimSprite[] sprites = new AnimSprite[GameData.players.length + GameData.entries.length];
		System.arraycopy(GameData.players, 0, sprites, 0, GameData.players.length);
		System.arraycopy(GameData.entries, 0, sprites, GameData.players.length, GameData.entries.length);
		for (int i = 0; i < sprites.length; i++) {
			int users = 0;
			for (int k = 0; k < sprites.length; k++) {
				if (sprites[k].resourceName.equals(sprites[i].resourceName)) {
					users++;
				}
			}
			Play.check(sprites[i].animData != null && sprites[i].animData.refCount == users, sprites[i].resourceName + " counted " + (sprites[i].animData == null ? 0 : sprites[i].animData.refCount) + " users for " + users + " sprites: the old world's were not released");
		}
	}

	// ---- helpers ----

	/**
	 * A new game as the intro leaves for it (start mode 0: party, map, then the prologue battle),
	 * left the way the prologue's last step leaves it (scene 4 in start mode 1), with the
	 * prologue's open prompt read away.
	 */
	static void toWorld() throws Exception {
		startNewGame();
		leavePrologue();
	}

	private static void startNewGame() throws Exception {
		Screen2.startMode = 0;
		GameMIDlet.instance.switchScene(4);
		Play.await(StageScene.class, 100);
		for (int i = 0; i < 20 && GameData.mode != 1; i++) {
			Play.frames(1);
		}
		Play.check(GameData.mode == 1 && BattleScene.heroes != null, "a new game did not start the prologue battle");
	}

	private static void leavePrologue() throws Exception {
		final Scene old = GameView.scene;
		Play.check(Screen2.startMode == 1, "the prologue did not ask for start mode 1");
		GameMIDlet.instance.switchScene(4);
		for (int i = 0; i < 100 && (GameView.scene == old || !(GameView.scene instanceof StageScene)); i++) {
			Play.frames(1);
		}
		Play.check(GameView.scene != old && GameView.scene instanceof StageScene, "no world after the prologue: " + GameView.scene);
		for (int i = 0; i < 10 && PlayerProfile.isBusy(); i++) {
			Play.press(OK);
		}
		Play.frames(2);
		Play.check(GameData.mode == 0 && !PlayerProfile.isBusy(), "not walking after the prologue: mode " + GameData.mode);
	}

	private static int menuTab() throws Exception {
		final java.lang.reflect.Field f = GameMenu.class.getDeclaredField("tab");
		f.setAccessible(true);
		return f.getInt(null);
	}

	private static int tile(final int t) {
		return t * 24 + 12;
	}

	private static String at(final int i) {
		return "(" + GameData.players[i].worldX + "," + GameData.players[i].worldY + ")";
	}

	/**
	 * Notes the leader's place (x << 16 | y) as the next of its tiles.
	 */
	private static int mark(final int[] trail, final int n) {
		trail[n] = GameData.players[0].worldX << 16 | GameData.players[0].worldY;
		return n + 1;
	}

	/**
	 * Member i stands on the leader's tile from i steps back (the start tile while the leader has
	 * made fewer).
	 */
	private static void trails(final int[] trail, final int n) {
		for (int i = 1; i < GameData.players.length; i++) {
			final int want = trail[Math.max(n - 1 - i, 0)];
			final Player2 p = GameData.players[i];
			Play.check((p.worldX << 16 | p.worldY) == want, "member " + i + " at " + at(i) + " should be on (" + (want >> 16) + "," + (want & 0xffff) + ") after " + (n - 1) + " steps");
		}
	}

	/**
	 * One press of an arrow, waited out: true if the leader went one tile.
	 */
	private static boolean step(final int key) throws InterruptedException {
		final int x = GameData.players[0].worldX;
		final int y = GameData.players[0].worldY;
		Play.press(key);
		for (int i = 0; i < 8 && Math.abs(GameData.players[0].worldX - x) + Math.abs(GameData.players[0].worldY - y) != 24; i++) {
			Play.frames(1);
		}
		Play.frames(1);
		return Math.abs(GameData.players[0].worldX - x) + Math.abs(GameData.players[0].worldY - y) == 24;
	}
}
