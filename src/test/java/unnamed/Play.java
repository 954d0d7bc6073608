package unnamed;

import controller.GameMIDlet;

/**
 * What the checks share: keys go in through GameView.keyPressed as a player's do, and the game's
 * own 80 ms loop does the rest.
 */
public final class Play {

	public static void check(final boolean ok, final String what) {
		if (!ok) {
			throw new AssertionError(what);
		}
	}

	public static void frames(final int n) throws InterruptedException {
		Thread.sleep(n * 80L + 40L);
	}

	public static void press(final int key) throws InterruptedException {
		while (GameView.keyPending) {
			Thread.sleep(10);
		}
		GameMIDlet.instance.keyPressed(key);
		GameMIDlet.instance.keyReleased(key);
		frames(2);
	}

	/**
	 * Waits until the scene shown is of the given class.
	 */
	public static void await(final Class type, final int maxFrames) throws InterruptedException {
		for (int i = 0; i < maxFrames && !type.isInstance(GameView.scene); i++) {
			frames(1);
		}
		check(type.isInstance(GameView.scene), "expected " + type.getName() + " but " + GameView.scene);
	}

	public static void toMainMenu() throws Exception {
		await(MonsterTable.class, 100);
	}
}
