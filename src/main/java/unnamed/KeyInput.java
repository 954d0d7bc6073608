package unnamed;

/**
 * Held keys and the one key-code mapping every handler switches on: -1 up, -2 down, -3 left,
 * -4 right, -5 fire, -6 left soft key, -7 right soft key; digits, '*' and '#' unchanged.
 */
public final class KeyInput {
	public static int keyState = 0;

	public static final void pressKey(final int n) {
		keyState |= bit(toGameKey(n));
	}

	public static final void releaseKey(final int n) {
		keyState &= ~bit(toGameKey(n));
	}

	private static int bit(final int key) {
		if (key < 0 && key >= -7) {
			return 1 << (-key - 1);
		}
		if (key >= 48 && key <= 57) {
			return 1 << (key - 41);
		}
		return 0;
	}

	/**
	 * Idempotent and never throws; 0 stays 0 (no key).
	 */
	public static final int toGameKey(final int n) {
		if (n == 0 || (n < 0 && n >= -7) || (n >= 48 && n <= 57) || n == 42 || n == 35) {
			return n;
		}
		if (n == -21 || n == 21) {
			return -6;
		}
		if (n == -22 || n == 22) {
			return -7;
		}
		try {
			switch (controller.GameMIDlet.instance.getGameAction(n)) {
				case javax.microedition.lcdui.Canvas.UP:
					return -1;
				case javax.microedition.lcdui.Canvas.DOWN:
					return -2;
				case javax.microedition.lcdui.Canvas.LEFT:
					return -3;
				case javax.microedition.lcdui.Canvas.RIGHT:
					return -4;
				case javax.microedition.lcdui.Canvas.FIRE:
					return -5;
				default:
					return n;
			}
		} catch (Exception ex) {
			return n;
		}
	}
}
