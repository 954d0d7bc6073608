package unnamed;

import controller.GameMIDlet;

/**
 * The checks, run inside the MIDlet's class loader against the running game: keys go in through
 * GameView.keyPressed and the 80 ms loop does the rest.
 */
public final class Jobs {

	static void check(final boolean ok, final String what) {
		if (!ok) {
			throw new AssertionError(what);
		}
	}

	static void frames(final int n) throws InterruptedException {
		Thread.sleep(n * 80L + 40L);
	}

	static void press(final int key) throws InterruptedException {
		while (GameView.needsReload) {
			Thread.sleep(10);
		}
		GameMIDlet.instance.keyPressed(key);
		GameMIDlet.instance.keyReleased(key);
		frames(2);
	}

	/**
	 * Waits until the scene shown is of the given class.
	 */
	static void await(final Class type, final int maxFrames) throws InterruptedException {
		for (int i = 0; i < maxFrames && !type.isInstance(GameView.scene); i++) {
			frames(1);
		}
		check(type.isInstance(GameView.scene), "expected " + type.getName() + " but " + GameView.scene);
	}

	public static void toMainMenu() throws Exception {
		await(MonsterTable.class, 100);
	}

	/**
	 * J1: the loop delivers keys to the scene shown; the menu's exit item stops it.
	 */
	public static void start() throws Exception {
		check(GameMIDlet.instance != null, "the MIDlet made no GameView");
		for (int i = 0; i < 4; i++) {
			press(-2);
		}
		press(-5);
	}
}
