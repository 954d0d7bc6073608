package unnamed;

/**
 * The game's globals: screen size, the SMS shop state, music and the save-slot headers.
 */
public final class Screen2 {
	public static int width = 240;
	public static int height = 320;
	public static int centerX = 120;
	public static int centerY = 160;
	public static boolean shopOpen = false;
	public static boolean sending = false;
	public static boolean sendDone = false;
	public static boolean sendSucceeded = false;
	public static boolean soundEnabled = true;
	public static final SoundPlayer music = new SoundPlayer();
	/**
	 * Per slot {name, "Y/M/D", "H:M:S"}; "无记录" marks an empty slot.
	 */
	public static String saveRecords[][] = new String[][] {
			{"\u65e0\u8bb0\u5f55", "", ""}, {"\u65e0\u8bb0\u5f55", "", ""}, {"\u65e0\u8bb0\u5f55", "", ""}
	};
	public static int stage = 0;
	/**
	 * How scene 4 starts: 0 new game, 1 back to the world after the prologue, 2..4 load slot 0..2.
	 */
	public static int startMode = 0;
	public static int fadeStart = 0;
	public static int fadeStep = 0;
}
