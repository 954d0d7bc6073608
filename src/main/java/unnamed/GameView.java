/*
 * Hosts the game on a full-screen canvas driven by its own thread. Every 80 ms that thread
 * delivers at most one pending key, updates the current scene and paints synchronously. Keys
 * arrive on the UI thread through keyPressed and wait in a one-slot mailbox (keyPending, lastKey)
 * until the loop hands them to the shop screen or the scene. switchScene makes the shared loading
 * scene current at once and builds the target into pendingScene. hideNotify pauses the loop and
 * drops focus; key code -1 later restores focus and restarts music, and until then paint covers
 * the scene with a prompt box.
 */
package unnamed;

import controller.GameMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameView extends Canvas implements Runnable {
	public static Scene scene = null;
	public static Scene pendingScene = null;
	public static Scene previousScene = null;
	public Scene loadingScene = null;
	public static ShopScreen shopScreen = new ShopScreen();
	private Thread gameThread = null;
	private GameMIDlet midlet = null;
	/**
	 * Cleared at the start of paint and set again at its end, including on the shop early return.
	 */
	private boolean paintDone = true;
	/**
	 * A one-key mailbox: keyPressed sets it and stores lastKey, and the loop delivers
	 * that key and clears it. It starts true, so the first loop pass hands lastKey 0 to the scene.
	 */
	public static boolean keyPending = true;
	public static int lastKey = 0;
	private boolean paused = false;
	private boolean focused = true;
	/**
	 * Target length of one loop pass in milliseconds. The loop sleeps for whatever part of it the
	 * pass left unused.
	 */
	private int frameTimeMs = 80;
	private boolean running = false;
	public long lastFrameMs = 0L;

	/**
	 * The loop thread starts inside the constructor, so it can run before the caller continues.
	 * scene is already the advanced title scene by then.
	 */
	public GameView(final GameMIDlet midlet) {
		this.setFullScreenMode(true);
		this.midlet = midlet;
		this.loadingScene = new LoadingScene(this);
		scene = new TitleScene(this);
		scene.advance();
		(this.gameThread = new Thread(this)).start();
	}

	private static void renderScene(final Graphics graphics) {
		graphics.setFont(GraphicsUtil.font);
		scene.render(graphics);
	}

	private static void updateScene() {
		scene.update();
	}

	public final void keyPressed(final int keyCode) {
		// debug keys: '*', '#' and '0' change the lead hero's stats once there is a party, '1' sets the money
		if (keyCode == 42 && GameData.players != null) {
			GameData.players[0].maxEnergy = 10000;
			GameData.players[0].dodgeChance = 1000;
			GameData.players[0].energy = 10000;
			GameData.players[0].maxHp = 10000;
			GameData.players[0].maxMp = 10000;
			GameData.players[0].defense = 10000;
			GameData.players[0].resistance = 10000;
			GameData.players[0].critChance = 1000;
			GameData.players[0].strength = 10000;
			GameData.players[0].wisdom = 10000;
		}
		if (keyCode == 35 && GameData.players != null) {
			GameData.players[0].maxEnergy = 100;
			GameData.players[0].dodgeChance = 400;
			GameData.players[0].energy = 100;
			GameData.players[0].maxHp = 10;
			GameData.players[0].maxMp = 10;
			GameData.players[0].defense = 100;
			GameData.players[0].resistance = 100;
			GameData.players[0].critChance = 400;
			GameData.players[0].strength = 10;
			GameData.players[0].wisdom = 10;
		}
		if (keyCode == 48 && GameData.players != null) {
			GameData.players[0].maxEnergy += 200;
			GameData.players[0].dodgeChance = 1000;
			GameData.players[0].energy += 200;
			GameData.players[0].maxHp += 200;
			GameData.players[0].maxMp += 200;
			GameData.players[0].defense += 200;
			GameData.players[0].resistance += 200;
			GameData.players[0].critChance = 1000;
			GameData.players[0].strength += 200;
			GameData.players[0].wisdom += 200;
		}
		if (keyCode == 49) {
			GameMenu.gold = 10000000;
		}
		// While unfocused, only code -1 brings focus back, and that key itself is then dropped
		// unless the shop is open. With the shop open, other keys still pass when the slot is
		// empty. While focused, a key that arrives before the loop has taken the last one is
		// dropped, pressKey included, so two presses in one pass keep only the first.
		if (!this.focused) {
			if (keyCode == -1) {
				this.focused = true;
				if (Screen2.soundEnabled) {
					Screen2.music.load(-1);
					Screen2.music.start();
				}
			}
			if (!Screen2.shopOpen || GameView.keyPending) {
				return;
			}
		} else if (GameView.keyPending) {
			return;
		}
		KeyInput.pressKey(keyCode);
		GameView.lastKey = keyCode;
		GameView.keyPending = true;
	}

	/**
	 * Releases bypass the mailbox and reach KeyInput and the scene at once on the calling thread,
	 * except while paused.
	 */
	public final void keyReleased(final int keyCode) {
		if (this.paused) {
			return;
		}
		KeyInput.releaseKey(keyCode);
		scene.onKeyReleased(keyCode);
	}

	/**
	 * The loading scene becomes current before the target is constructed, so the target's
	 * constructor runs while loading shows. Ids other than 1, 3, 4, 7, 9 and 10 make pendingScene
	 * the loading scene itself.
	 */
	public final void switchScene(final int id) {
		this.loadingScene.advance();
		previousScene = scene;
		scene = this.loadingScene;
		pendingScene = this.createScene(id);
	}

	private Scene createScene(final int id) {
		switch (id) {
			case 7: {
				return new IntroScene(this);
			}
			case 1: {
				return new TitleScene(this);
			}
			case 9:
			case 3: {
				return new MonsterTable(this);
			}
			case 4: {
				return new StageScene(this);
			}
			case 10: {
				return new ExtraScene(this);
			}
			default: {
				return this.loadingScene;
			}
		}
	}

	public final void showNotify() {
		this.paused = false;
	}

	/**
	 * The paused check keeps repeated calls from stopping the music twice, and zeroing keyState
	 * drops keys held when the canvas was hidden. showNotify later clears paused but leaves
	 * focused false.
	 */
	public final void hideNotify() {
		if (this.paused) {
			return;
		}
		this.paused = true;
		this.focused = false;
		KeyInput.keyState = 0;
		if (Screen2.soundEnabled) {
			Screen2.music.stop();
		}
	}

	public final void run() {
		this.running = true;
		long currentTimeMillis = 0L;
		while (this.running) {
			currentTimeMillis = System.currentTimeMillis();
			if (!this.paused) {
				// paintDone is false only while paint runs, so input and update never overlap a
				// paint.
				if (this.paintDone) {
					if (GameView.keyPending) {
						if (Screen2.shopOpen) {
							GameView.shopScreen.handleKey(KeyInput.toGameKey(GameView.lastKey));
						} else {
							scene.onKey(KeyInput.toGameKey(GameView.lastKey));
						}
						GameView.keyPending = false;
					}
					// Scene updates stop while unfocused or while the shop is open, but frames are
					// still painted.
					if (this.focused && !Screen2.shopOpen) {
						updateScene();
					}
					this.flushFrame();
				}
				this.lastFrameMs = System.currentTimeMillis() - currentTimeMillis;
			}
			// Sleeps for the rest of the 80 ms budget: a 30 ms pass sleeps 50 ms, and a pass of 80
			// ms or more does not sleep. While paused, lastFrameMs keeps its last value, so the
			// same sleep length repeats.
			if (this.frameTimeMs - this.lastFrameMs > 0L) {
				try {
					Thread.sleep(this.frameTimeMs - this.lastFrameMs);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		// Reached only after stop clears running. The pass in progress finishes first.
		this.midlet.notifyDestroyed();
	}

	public final void stop() {
		this.running = false;
	}

	/**
	 * serviceRepaints blocks until paint has run, so each pass paints before it measures its time.
	 */
	private void flushFrame() {
		this.repaint(0, 0, Screen2.width, Screen2.height);
		this.serviceRepaints();
	}

	public final void paint(final Graphics graphics) {
		this.paintDone = false;
		graphics.setClip(0, 0, Screen2.width, Screen2.height);
		graphics.setColor(0);
		graphics.fillRect(0, 0, Screen2.width, Screen2.height);
		// With the shop open, only the shop is painted over the black fill.
		if (Screen2.shopOpen) {
			GameView.shopScreen.paint(graphics);
			this.paintDone = true;
			return;
		}
		renderScene(graphics);
		// While unfocused, the scene just drawn is blacked out again and a framed box with a
		// prompt is drawn at screen centre. Anchor 17 is HCENTER | TOP.
		if (!this.focused) {
			graphics.setClip(0, 0, Screen2.width, Screen2.height);
			graphics.setColor(0);
			graphics.fillRect(0, 0, Screen2.width, Screen2.height);
			GraphicsUtil.drawFilledFrame(graphics, 3612693, 7222802, 16774789, 10047029, Screen2.centerX - 80, Screen2.centerY - 15, 160, 30);
			graphics.setFont(GraphicsUtil.font);
			graphics.setColor(16774789);
			graphics.drawString("\u6309\u65b9\u5411\u952e\u4e0a\u7ee7\u7eed", Screen2.centerX, Screen2.centerY - 10, 17);
		}
		this.paintDone = true;
	}

	private void openUrl(final String s) {
		try {
			this.midlet.platformRequest("http://portal.example" + DeviceInfo.urlSuffix());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void openWebsite() {
		this.openUrl("http://portal.example");
	}

	/**
	 * Touch corners stand in for keys and go through keyPressed, mailbox included. The bottom-left
	 * 50 by 60 area sends -6, the bottom-right sends -7, and the top-right 50 by 50 area sends 49.
	 * On a 240 by 320 screen, a touch at (20, 300) sends -6 because 300 > 260.
	 */
	public final void pointerPressed(final int x, final int y) {
		if (x < 50 && y > Screen2.height - 60) {
			this.keyPressed(-6);
		} else if (x > Screen2.width - 50 && y > Screen2.height - 60) {
			this.keyPressed(-7);
		} else if (x > Screen2.width - 50 && y < 50) {
			this.keyPressed(49);
		}
	}
}
