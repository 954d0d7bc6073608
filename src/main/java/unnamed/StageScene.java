/*
 * Runs the world scene. Each frame, update and onKey dispatch on GameData.mode, so walking and map
 * entries work only in mode 0, while the battle, the menu, the shop and the mini game take the
 * frame or key while their mode is set. A step moves the leader one 24-px tile in four 6-px moves,
 * and the followers replay recorded moves. The camera follows the leader, and the tiles are
 * redrawn into PlayerStats' off-screen buffer, which render copies under the sprites. advance is
 * called until it returns true; it builds a new game, reloads sprites or reads a save slot.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scene 4, the world: the map with the party walking on it, and the host of what GameData.mode
 * names (1 battle, 2 GameMenu, 3 ShopMenu, 4 MiniGame). Also the HUD behind GameData.hud.
 */
public final class StageScene extends Scene {
	/**
	 * Map 0, 24-px tiles: '#' blocks, '.' is walkable ground.
	 */
	private static final String[] MAP = {
			"####################",
			"#..................#",
			"#..................#",
			"#...####....####...#",
			"#......#....#......#",
			"#......#....#......#",
			"#..................#",
			"#..###........###..#",
			"#..#............#..#",
			"#..#....####....#..#",
			"#.......#..#.......#",
			"#.......#..#.......#",
			"#..#....####....#..#",
			"#..#............#..#",
			"#..###........###..#",
			"#..................#",
			"#..................#",
			"#..................#",
			"#..................#",
			"####################"
	};
	/**
	 * Map 0's entries: {kind (PlayerProfile.scripts index), column, row}. 0 talk, 1 story battle,
	 * 2 mini game, 3 the 关卡 gate.
	 */
	private static final int[][] ENTRIES = {{0, 7, 2}, {1, 16, 4}, {2, 4, 15}, {3, 15, 17}};
	/**
	 * The party's start tile; newGame puts every member at its centre, pixel (84, 60).
	 */
	private static final int START_COL = 3;
	private static final int START_ROW = 2;
	/**
	 * Per direction (0 up, 1 down, 2 left, 3 right): the step in tiles.
	 */
	private static final int[] DX = {0, 0, -1, 1};
	/**
	 * Indexed like DX; onKey turns keys -1..-4 into directions 0..3 as -key - 1, so -3 is left.
	 */
	private static final int[] DY = {-1, 1, 0, 0};

	private static Image tiles = null;
	private static MiniGame miniGame = null;
	/**
	 * The start mode read from Screen2.startMode.
	 */
	private static int startMode = 0;
	/**
	 * Direction 0..3 the leader faces; it also picks the tile whose entry key -5 talks to.
	 */
	private static int facing = 1;
	/**
	 * Frames left of the current one-tile step (4 moves of 6 px).
	 */
	private static int stepFrames = 0;
	/**
	 * A direction pressed during a step, used once when the leader next stands still, then reset
	 * to -1.
	 */
	private static int pendingDir = -1;
	private static int stepCount = 0;
	/**
	 * Finished steps needed before the next random battle; the first comes after 12, later ones
	 * after a newly drawn count.
	 */
	private static int encounterSteps = 12;
	/**
	 * Frames left for the banner, counted down only in modes 0 and 3.
	 */
	private static int noticeTimer = 0;
	private static int[] fadeStrip = null;

	/**
	 * kind 0: the "new quest" banner.
	 */
	public final void showNotice(final int kind) {
		// kind is not read; each call shows the same banner for 30 frames.
		noticeTimer = 30;
	}

	public StageScene(final GameView manager) {
		this.manager = manager;
	}

	/**
	 * A battle set up by the caller (BattleScene.randomEncounter, enemyTypes, monsters, dropIds,
	 * scriptStop); the escape item only works in random battles.
	 */
	public static void startBattle() {
		BattleScene.canRevive = BattleScene.randomEncounter;
		// Cleared so update runs the battle each frame until the battle sets it again.
		GameData.sceneChanged = false;
		BattleScene.reset();
		GameData.mode = 1;
	}

	public static void startMiniGame() {
		miniGame = new MiniGame();
		miniGame.show();
		GameData.mode = 4;
	}

	public final void update() {
		if (Screen2.fadeStart > 0) {
			// With fadeStart 100, the fade ends on the 15th frame, when fadeStep reaches 105, and
			// the strip is freed.
			Screen2.fadeStep += 7;
			if (Screen2.fadeStep >= Screen2.fadeStart) {
				Screen2.fadeStart = 0;
				Screen2.fadeStep = 0;
				fadeStrip = null;
			}
		}
		// Drops the mini game once another mode has taken over, so startMiniGame always begins a
		// new one.
		if (miniGame != null && GameData.mode != 4) {
			miniGame = null;
		}
		switch (GameData.mode) {
			case 0:
			case 3:
				if (noticeTimer > 0) {
					noticeTimer--;
				}
				// In mode 3 (shop), scripts and the banner keep running but the party does not
				// walk.
				PlayerProfile.tick();
				if (GameData.mode == 0) {
					walk();
				}
				break;
			case 1:
				if (!GameData.sceneChanged) {
					BattleScene.update();
					if (GameData.resumeFlag == 1) {
						PlayerProfile.onBattleStop();
					}
				}
				if (GameData.sceneChanged) {
					GameData.sceneChanged = false;
					BattleScene.release();
					GameData.mode = 0;
					// The battle drew its backdrop into the shared buffer, so the map is drawn
					// back there before mode 0 shows it again, and the map track restarts.
					drawMap();
					playMusic();
				}
				break;
			case 2:
				GameMenu.update();
				break;
			case 4:
				miniGame.update();
				break;
			default:
				break;
		}
	}

	/**
	 * Starts a one-tile step in the held (or last pressed) direction when the leader stands still,
	 * and moves the party one 6-px move a frame while stepping.
	 */
	private static void walk() {
		if (stepFrames == 0) {
			// A held key wins over a pending press; when several are held, the highest direction
			// bit wins, so right beats left.
			int dir = pendingDir;
			pendingDir = -1;
			for (int i = 0; i < 4; i++) {
				if ((KeyInput.keyState & (1 << i)) != 0) {
					dir = i;
				}
			}
			// The leader turns even when the tile ahead is blocked, so pressing against a wall
			// still changes the facing.
			if (dir >= 0 && !PlayerProfile.isBusy()) {
				facing = dir;
				if (!blocked(GameData.players[0].worldX / 24 + DX[dir], GameData.players[0].worldY / 24 + DY[dir])) {
					stepFrames = 4;
				}
			}
			// Standing still, the leader takes sequence 4 + facing (5 when facing down), and a
			// follower in a walking sequence (8 or more) drops four to its standing one.
			if (stepFrames == 0) {
				for (int i = 0; i < GameData.players.length; i++) {
					pose(GameData.players[i], i == 0 ? 4 + facing : GameData.players[i].sequenceIndex >= 8 ? GameData.players[i].sequenceIndex - 4 : GameData.players[i].sequenceIndex);
				}
				return;
			}
		}
		// Each follower replays its predecessor's oldest move before the predecessor records a
		// new one, so it trails four moves (one tile) behind.
		for (int i = GameData.players.length - 1; i > 0; i--) {
			final Player2 ahead = GameData.players[i - 1];
			if (ahead.historyFull) {
				GameData.players[i].recordMove(ahead.history[ahead.historyIndex * 3], ahead.history[ahead.historyIndex * 3 + 1], ahead.history[ahead.historyIndex * 3 + 2]);
				pose(GameData.players[i], ahead.history[ahead.historyIndex * 3 + 2]);
			}
		}
		// Four 6-px moves make one 24-px tile; the camera and the map buffer are updated after
		// every move.
		GameData.players[0].recordMove(DX[facing] * 6, DY[facing] * 6, 8 + facing);
		pose(GameData.players[0], 8 + facing);
		PlayerStats.follow(GameData.players[0].worldX, GameData.players[0].worldY, MAP[0].length(), MAP.length);
		drawMap();
		// The count rises only when the fourth move ends, so a step still in progress never starts
		// a battle.
		if (--stepFrames == 0 && ++stepCount >= encounterSteps) {
			stepCount = 0;
			encounterSteps = 8 + GraphicsUtil.randomInt(12);
			BattleScene.randomEncounter = true;
			BattleScene.scriptStop = null;
			startBattle();
		}
	}

	private static void pose(final Player2 p, final int sequence) {
		// Repeating a walking sequence (8 or more) advances its animation, while a repeated
		// standing one is left as it is.
		if (p.sequenceIndex != sequence) {
			p.setSequence(sequence);
		} else if (sequence >= 8) {
			p.advanceFrame();
		}
	}

	private static boolean blocked(final int col, final int row) {
		// A tile outside the map counts as a wall, and so does any tile holding an entry, so the
		// party never walks onto a character.
		if (row < 0 || row >= MAP.length || col < 0 || col >= MAP[row].length() || MAP[row].charAt(col) == '#') {
			return true;
		}
		return entryAt(col, row) != null;
	}

	private static MapEntry entryAt(final int col, final int row) {
		for (int i = 0; i < GameData.entries.length; i++) {
			// Entries stand at tile centres, so dividing by 24 gives their tile; the first match
			// in array order wins.
			if (GameData.entries[i].x / 24 == col && GameData.entries[i].y / 24 == row) {
				return GameData.entries[i];
			}
		}
		return null;
	}

	public final void onKey(final int key) {
		switch (GameData.mode) {
			case 0:
				if (PlayerProfile.isBusy()) {
					PlayerProfile.handleKey(key);
					return;
				}
				switch (key) {
					case -1:
					case -2:
					case -3:
					case -4:
						// The press is only remembered; walk uses it at the next tile boundary.
						pendingDir = -key - 1;
						return;
					case -5:
						// Talking works only between steps, on the tile the leader faces, and runs
						// the script numbered by the entry's kind.
						if (stepFrames == 0) {
							final MapEntry entry = entryAt(GameData.players[0].worldX / 24 + DX[facing], GameData.players[0].worldY / 24 + DY[facing]);
							if (entry != null) {
								PlayerProfile.runCommands(PlayerProfile.scripts[entry.kind]);
							}
						}
						return;
					case -6:
						GameMenu.resetMenu();
						GameData.paused = true;
						GameData.mode = 2;
						return;
					case -7:
						ShopMenu.loadImages();
						GameData.mode = 3;
						return;
					default:
						return;
				}
			case 1:
				BattleScene.handleInput(key);
				return;
			case 2:
				GameMenu.handleKey(key);
				return;
			case 3:
				if (PlayerProfile.isBusy()) {
					PlayerProfile.handleKey(key);
				} else {
					ShopMenu.keyDown(key);
				}
				return;
			case 4:
				miniGame.handleKey(key);
				return;
			default:
				return;
		}
	}

	/**
	 * Frees a battle that is still running (game over and the end of the prologue leave from
	 * inside it), the menu's images and the map's sprites. A scene started in mode 1 loads the
	 * party's and the entries' banks again.
	 */
	public final void release() {
		// Mode 1 here means the scene is left from inside a battle, which is freed first.
		if (GameData.mode == 1) {
			BattleScene.release();
		}
		GameMenu.releaseImages();
		for (int i = 0; i < GameData.players.length; i++) {
			GameData.players[i].release();
		}
		for (int i = 0; i < GameData.entries.length; i++) {
			GameData.entries[i].release();
		}
		tiles = null;
		miniGame = null;
	}

	/**
	 * Step 0 prepares the buffer and the world state, step 1 builds or loads the party and the map,
	 * step 2 draws the map, starts its music and, for a new game, the prologue.
	 */
	public final boolean advance() {
		switch (step++) {
			case 0:
				// The buffer is made once and reused each time the scene starts again.
				if (PlayerStats.backgroundImage == null) {
					PlayerStats.backgroundImage = Image.createImage(Screen2.width, Screen2.height);
					PlayerStats.screenGraphics = PlayerStats.backgroundImage.getGraphics();
				}
				GameData.hud = this;
				startMode = Screen2.startMode;
				// Any later start of this scene without a new startMode reloads the existing party
				// (mode 1) instead of starting a new game.
				Screen2.startMode = 1;
				GameData.mode = 0;
				GameData.paused = false;
				GameData.sceneChanged = false;
				GameData.resumeFlag = 0;
				GameData.eventRunning = false;
				GameData.eventWaiting = false;
				GameData.messageMode = 0;
				GameData.unreadQuest = false;
				BattleScene.randomEncounter = true;
				BattleScene.scriptStop = null;
				GameMenu.releaseImages();
				tiles = GraphicsUtil.loadImage("/animationFile/map/tiles.png");
				stepFrames = 0;
				pendingDir = -1;
				stepCount = 0;
				return false;
			case 1:
				// Mode 1 keeps the GameData party and entries and reloads only the animations that
				// release freed.
				if (startMode == 0) {
					newGame();
				} else if (startMode == 1) {
					for (int i = 0; i < GameData.players.length; i++) {
						GameData.players[i].reloadAnimation();
					}
					for (int i = 0; i < GameData.entries.length; i++) {
						GameData.entries[i].reloadAnimation();
					}
				} else {
					try {
						// startMode 2..4 picks slot 0..2, so 3 reads slot 1; a failed read is
						// printed, and step 2 still runs on whatever was set.
						load(new DataInputStream(new ByteArrayInputStream(SaveStore.read(startMode - 2))));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				return false;
			default:
				// Standing sequences are 4 + facing and walking ones 8 + facing, so modulo 4
				// recovers the facing: 5 gives 1 (down).
				facing = GameData.players[0].sequenceIndex % 4;
				PlayerStats.follow(GameData.players[0].worldX, GameData.players[0].worldY, MAP[0].length(), MAP.length);
				drawMap();
				playMusic();
				if (startMode == 0) {
					// Only a new game starts the prologue.
					PlayerProfile.startPrologue();
				}
				return true;
		}
	}

	/**
	 * The entries and encounter tables of map GameData.currentMap (there is one map, 0).
	 */
	private static void loadMap() {
		GameData.entries = new MapEntry[ENTRIES.length];
		for (int i = 0; i < ENTRIES.length; i++) {
			GameData.entries[i] = new MapEntry("/animationFile/npc0", 0);
			GameData.entries[i].kind = ENTRIES[i][0];
			// Each entry stands at its tile's centre, so {1, 16, 4} is placed at (396, 108).
			GameData.entries[i].setPosition(ENTRIES[i][1] * 24 + 12, ENTRIES[i][2] * 24 + 12);
		}
		// (sprite type, monsterStats row, drop %) triples
		PlayerProfile.enemyPlan = new byte[] {0, 0, 20, 1, 1, 20};
		PlayerProfile.dropPool = new short[] {80, 83, 3, 4};
		PlayerProfile.chapter = 0;
	}

	private static void newGame() {
		GameData.currentMap = 0;
		loadMap();
		// All three members start on one tile and spread out as the followers replay the leader's
		// moves.
		GameData.players = new Player2[3];
		for (int c = 0; c < 3; c++) {
			GameData.players[c] = new Player2("/animationFile/hero0" + (c + 1), 0, c);
			GameData.players[c].initialize();
			GameData.players[c].removed = true;
			GameData.players[c].setPosition(START_COL * 24 + 12, START_ROW * 24 + 12);
			GameData.players[c].setSequence(5);
		}
		GameMenu.clearInventory();
		GameMenu.quests = new byte[0];
		GameMenu.gold = 0;
		GameData.flags = new byte[16];
		Screen2.stage = 0;
		PlayerProfile.avatar = 0;
		PlayerStats.kills = 0;
		PlayerStats.deaths = 0;
	}

	/**
	 * Reads a slot exactly as GameMenu.saveGame writes it.
	 */
	private static void load(final DataInputStream in) throws Exception {
		// Fields are read in the order they were saved, and changing either side breaks existing
		// slots; loadMap runs first because it creates the entry array that is filled below.
		Screen2.stage = in.readInt();
		PlayerStats.scrollCol = in.readInt();
		PlayerStats.scrollRow = in.readInt();
		PlayerStats.kills = in.readInt();
		PlayerStats.deaths = in.readInt();
		GameData.currentMap = in.readByte();
		loadMap();
		PlayerProfile.avatar = in.readByte();
		GameData.players = new Player2[in.readByte()];
		for (int i = 0; i < GameData.players.length; i++) {
			final int job = in.readByte();
			GameData.players[i] = new Player2("/animationFile/hero0" + (job + 1), 0, job);
		}
		for (int i = 0; i < GameData.players.length; i++) {
			GameData.players[i].load(in);
			// load() empties the follow history, so the followers regroup on the leader and trail
			// from there
			GameData.players[i].setPosition(GameData.players[0].worldX, GameData.players[0].worldY);
		}
		for (int i = 0; i < GameData.entries.length; i++) {
			GameData.entries[i].kind = in.readInt();
			GameData.entries[i].x = in.readInt();
			GameData.entries[i].y = in.readInt();
			GameData.entries[i].depth = in.readInt();
			GameData.entries[i].setSequence(in.readInt());
		}
		GameMenu.itemCount = in.readShort();
		GameMenu.select = in.readShort();
		// Ten spare rows leave room for items gained beyond the saved count.
		GameMenu.items = new byte[GameMenu.itemCount + 10][2];
		for (int i = 0; i < GameMenu.itemCount; i++) {
			GameMenu.items[i][0] = in.readByte();
			GameMenu.items[i][1] = in.readByte();
		}
		GameMenu.gold = in.readInt();
		// The flag and quest arrays take their saved lengths, stored as a short and as a byte.
		GameData.flags = new byte[in.readShort()];
		in.readFully(GameData.flags);
		GameMenu.questCount = in.readByte();
		GameMenu.quests = new byte[GameMenu.questCount];
		in.readFully(GameMenu.quests);
	}

	/**
	 * Draws the tiles under the camera into PlayerStats' buffer.
	 */
	private static void drawMap() {
		final Graphics g = PlayerStats.screenGraphics;
		// Rows run from the camera's tile through height / 24 + 1 more, 15 on a 320-px screen, and
		// columns likewise, 12 on 240 px; this covers the part tiles a negative origin leaves at
		// the edges, and the map's end can stop the loop sooner.
		for (int row = PlayerStats.scrollRow; row < MAP.length && row <= PlayerStats.scrollRow + Screen2.height / 24 + 1; row++) {
			for (int col = PlayerStats.scrollCol; col < MAP[row].length() && col <= PlayerStats.scrollCol + Screen2.width / 24 + 1; col++) {
				final int x = col * 24 + PlayerStats.originX - PlayerStats.scrollCol * 24;
				final int y = row * 24 + PlayerStats.originY - PlayerStats.scrollRow * 24;
				g.setClip(x, y, 24, 24);
				// Each tile is clipped to its square and filled with a wall or ground colour, then
				// covered by slice 1 (wall) or slice 0 (ground) of the tile image.
				g.setColor(MAP[row].charAt(col) == '#' ? 0x5a5040 : 0x4f7a3a);
				g.fillRect(x, y, 24, 24);
				GraphicsUtil.drawImageSlice(g, tiles, MAP[row].charAt(col) == '#' ? 1 : 0, x, y, 24, 24);
			}
		}
	}

	private static void playMusic() {
		// The track name is set even with sound off, but the track only plays when sound is
		// enabled.
		Screen2.music.soundName = "2.mid";
		if (Screen2.soundEnabled) {
			Screen2.music.stop();
			Screen2.music.load(-1);
			Screen2.music.start();
		}
	}

	public final void render(final Graphics g) {
		switch (GameData.mode) {
			case 1:
				// A battle paints the whole screen and returns, so neither the fade nor
				// PlayerProfile.paint is drawn during it.
				BattleScene.paint(g);
				return;
			case 2:
				GameMenu.paint(g);
				break;
			case 4:
				miniGame.paint(g);
				break;
			default:
				g.setClip(0, 0, Screen2.width, Screen2.height);
				// Anchor 20 is Graphics.TOP | Graphics.LEFT.
				g.drawImage(PlayerStats.backgroundImage, 0, 0, 20);
				for (int i = 0; i < GameData.entries.length; i++) {
					if (GameData.entries[i].updateScreenPosition()) {
						GameData.entries[i].draw(g);
					}
				}
				// Drawn from the back of the party, so the leader ends on top.
				for (int i = GameData.players.length - 1; i >= 0; i--) {
					if (GameData.players[i].updateScreenPosition()) {
						GameData.players[i].draw(g);
					}
				}
				if (GameData.mode == 3) {
					ShopMenu.draw(g);
				}
				if (noticeTimer > 0) {
					GraphicsUtil.drawFilledFrame(g, 3612693, 7222802, 16774789, 10047029, Screen2.centerX - 60, 20, 120, 24);
					g.setClip(0, 0, Screen2.width, Screen2.height);
					g.setColor(16774789);
					g.drawString("接到新任务", Screen2.centerX, 24, 17);
				}
				if (GameData.unreadQuest) {
					g.setClip(0, 0, Screen2.width, Screen2.height);
					g.setColor(16774789);
					g.drawString("!", 6, 4, 20);
				}
				break;
		}
		if (Screen2.fadeStart > 0) {
			if (fadeStrip == null) {
				fadeStrip = new int[Screen2.width * 16];
			}
			// Alpha falls from fadeStart toward 0: with fadeStart 100 and fadeStep 49 it is 51 *
			// 255 / 100 = 130, over black, since the colour bits stay 0.
			final int alpha = (Screen2.fadeStart - Screen2.fadeStep) * 255 / 100 << 24;
			for (int i = 0; i < fadeStrip.length; i++) {
				fadeStrip[i] = alpha;
			}
			g.setClip(0, 0, Screen2.width, Screen2.height);
			// One 16-row strip is drawn down the screen, 20 times on 320 px.
			for (int y = 0; y < Screen2.height; y += 16) {
				g.drawRGB(fadeStrip, 0, Screen2.width, 0, y, Screen2.width, 16, true);
			}
		}
		// Script dialogs are painted last, over the map, menu, mini game and fade.
		PlayerProfile.paint(g);
	}

	public final void onKeyReleased(final int key) {
	}
}
