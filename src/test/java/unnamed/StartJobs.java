package unnamed;

import controller.GameMIDlet;

public final class StartJobs {

	/**
	 * The loop delivers keys to the scene shown; the menu's exit item stops it.
	 */
	public static void start() throws Exception {
		Play.check(GameMIDlet.instance != null, "the MIDlet made no GameView");
		for (int i = 0; i < 4; i++) {
			Play.press(-2);
		}
		Play.press(-5);
	}
}
