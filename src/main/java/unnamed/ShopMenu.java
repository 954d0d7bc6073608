/*
 * Runs a static shop list whose state is the cursor row, the scroll offset and a popup message.
 * keyDown lets any key clear a popup first, then handles leaving, moving and buying; a purchase
 * calls GameView.shopScreen.open with the absolute index, cursor plus scrollOffset. draw centres a
 * 176x208 panel, then overlays the popup in screen coordinates. loadImages must run before draw,
 * and key -7 releases the images and sets GameData.mode to 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopMenu {

    /**
     * Index of the first visible entry; stays 0 while items holds no more than six entries.
     */
    public static int scrollOffset = 0;

    /**
     * Visible row, 0 to 5, of the highlighted entry.
     */
    public static int cursor = 0;

    /**
     * Non-empty means a popup is showing, and the next key only dismisses it.
     */
    public static String message = "";

    public static Image[] images;

    public static String[] items = {"20000\u91d1\u94b1", "\u53cc\u500d\u7ecf\u9a8c", "\u9738\u738b\u9152",
            "\u53cc\u500d\u91d1\u94b1", "\u8fde\u53475\u7ea7", "\u5fa1\u5251\u98de\u884c"};

    public static void keyDown(int keyCode) {
        if (!message.equals("")) {
            message = "";
            return;
        }
        if (keyCode == -7) {
            unloadImages();
            GameData.mode = 0;
            return;
        }
        switch (keyCode) {
            case -6:
            case -5:
                switch (cursor + scrollOffset) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 5:
                    case 6:
                    case 7:
                        // An entry can be bought while its sentTotals is below its rewardDeltas,
                        // or without limit when rewardDeltas is -1; with a limit of 1 and one
                        // purchase recorded, the popup shows instead.
                        if (ShopScreen.sentTotals[cursor + scrollOffset] < ShopScreen.rewardDeltas[cursor + scrollOffset] || ShopScreen.rewardDeltas[cursor + scrollOffset] == -1) {
                            GameView.shopScreen.open(cursor + scrollOffset);
                            return;
                        } else {
                            message = "\u5df2\u8d2d\u4e70";
                            return;
                        }
                    case 4:
                        // Blocked as soon as any party member is at level 95 or higher.
                        boolean isOver = false;
                        for (int i = 0; i < GameData.players.length; i++) {
                            if (GameData.players[i].level >= 95) {
                                isOver = true;
                            }
                        }
                        if (isOver) {
                            message = "\u5df2\u8fbe\u4e0a\u9650\u65e0\u6cd5\u8d2d\u4e70";
                            return;
                        } else {
                            GameView.shopScreen.open(cursor + scrollOffset);
                            return;
                        }
                    default:
                        return;
                }
            default:
                return;
            case -1:
                // Moves up a row, scrolling only once the cursor is on row 0.
                if (cursor - 1 >= 0) {
                    cursor--;
                    return;
                } else if (scrollOffset > 0) {
                    scrollOffset--;
                    return;
                } else {
                    return;
                }
            case -2:
                // Moves down to row 5, then scrolls while entries remain below the last visible
                // row.
                if (cursor + 1 <= 5) {
                    cursor++;
                    return;
                } else if (scrollOffset + 6 < items.length) {
                    scrollOffset++;
                    return;
                } else {
                    return;
                }
        }
    }

    public static void draw(Graphics g) {
        // The matching translate at the end must stay so the popup and later drawing use screen
        // coordinates.
        g.translate((Screen2.width - 176) / 2, (Screen2.height - 208) / 2);
        GraphicsUtil.drawPanel(g, 0, 0, 176, 208, images[0]);
        g.setColor(10975288);
        g.drawLine(3, 26, 173, 26);
        g.setColor(16767884);
        g.drawLine(3, 27, 173, 27);
        g.drawString("\u6e38\u620f\u5546\u57ce", 88, 4, 17);
        GraphicsUtil.drawBevelBox(g, 4, 30, 168, 173, 10975288, 16767884);
        GraphicsUtil.drawPanelCorners(g, 0, 0, 176, 208, images[0]);
        GraphicsUtil.drawRoundedBorder(g, 8, 40, 160, 160, 10975288);
        for (int i = 0; i < 6; i++) {
            g.setColor(10975288);
            // Rows are 25 pixels apart; anchor 36 is BOTTOM|LEFT, so each label sits just above
            // its line.
            g.drawLine(17, 68 + (i * 25), 147, 68 + (i * 25));
            g.setColor(0);
            g.drawString(items[scrollOffset + i], 20, (68 + (i * 25)) - 2, 36);
        }
        // The cursor image is drawn 15 pixels above the highlighted row's line.
        g.drawImage(images[1], 10, (68 + (cursor * 25)) - 15, 0);
        GraphicsUtil.drawScrollbar(g, 155, 65, items.length, 120, scrollOffset, 5);
        g.translate(-((Screen2.width - 176) / 2), -((Screen2.height - 208) / 2));
        if (!message.equals("")) {
            GraphicsUtil.drawPanel(g, Screen2.centerX - 78, Screen2.centerY - 20, 156, 30, images[0]);
            g.setClip(Screen2.centerX - 78, Screen2.centerY - 20, 156, 30);
            g.setColor(15724270);
            g.drawString(message, Screen2.centerX, Screen2.centerY - 15, 17);
        }
    }

    public static void loadImages() {
        // Only slots 0 and 1 are filled: 0 is the corner art drawPanel needs, 1 the cursor.
        images = new Image[10];
        images[0] = GraphicsUtil.loadImage("/gamemenu/9.png");
        images[1] = GraphicsUtil.loadImage("/gamemenu/0.png");
    }

    private static void unloadImages() {
        // Clears each slot and then the array, so loadImages must run again before draw.
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
        images = null;
    }
}
