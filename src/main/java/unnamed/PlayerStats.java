package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The camera over the map and the off-screen buffer the map (and a battle's backdrop) is drawn in.
 * A world position (x, y) shows on screen at x + originX - scrollCol * 24, y + originY -
 * scrollRow * 24. The save keeps the camera (getScrollCol, getScrollRow) and kills, deaths just
 * before the party; nothing in the game counts kills or deaths, they are only carried through the
 * save.
 */
public final class PlayerStats {
	public static int originX = 0;
	public static int originY = 0;
	public static int scrollCol = 0;
	public static int scrollRow = 0;
	public static int kills = 0;
	public static int deaths = 0;
	public static Image backgroundImage = null;
	public static Graphics screenGraphics = null;

	public static final int getScrollCol() {
		return scrollCol;
	}

	public static final int getScrollRow() {
		return scrollRow;
	}

	/**
	 * Centres the camera on a world position, kept inside a map of cols x rows 24-px tiles.
	 */
	public static final void follow(final int x, final int y, final int cols, final int rows) {
		int left = x - Screen2.width / 2;
		int top = y - Screen2.height / 2;
		if (left > cols * 24 - Screen2.width) {
			left = cols * 24 - Screen2.width;
		}
		if (top > rows * 24 - Screen2.height) {
			top = rows * 24 - Screen2.height;
		}
		if (left < 0) {
			left = 0;
		}
		if (top < 0) {
			top = 0;
		}
		scrollCol = left / 24;
		scrollRow = top / 24;
		originX = -(left % 24);
		originY = -(top % 24);
	}
}
