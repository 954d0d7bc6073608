/*
 * Collects static MIDP drawing and data helpers for the menus and battle screens. Number drawers
 * treat an image as a strip of equal-width digit glyphs, clip to one cell and shift the image so
 * the wanted glyph lands in it. Text wrapping measures with the small system font that the static
 * block sets up, together with lineHeight and charWidth, before any helper runs. Box drawers stack
 * nested rectangles; some reset the clip to the full Screen2 area and others leave it on the box,
 * so callers must restore the clip after the latter.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {
    /**
     * One generator shared by every randomInt call.
     */
    public static final Random random;
    /**
     * wrapText and wrapTextByWidth measure with this font, so text drawn in another font may not
     * fit the widths they produce.
     */
    public static Font font;

    public static int lineHeight;

    public static int charWidth;

    /**
     * Returns null rather than throwing when the resource is missing or cannot be decoded, after
     * printing the path, so callers must handle a null image.
     */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("loading image error! ").append(path).toString());
            return null;
        }
    }

    public static void drawWhiteLine(Graphics g, int len, int x, int y) {
        g.setColor(16777215);
        // Draws a steep line down and to the left: len 3 from (10, 0) ends at (8, 5).
        g.drawLine(x, y, x - (len - 1), y + ((len * 2) - 1));
    }

    /**
     * Appends lines to dest; method 0 breaks between characters, method 1 between space-separated
     * words, and any other method appends nothing.
     */
    public static void wrapText(Vector dest, String text, int maxWidth, int method) {
        if (method == 0) {
            int start = 0;
            for (int i = 0; i < text.length(); i++) {
                // On the final character the pending segment is flushed; if that character makes
                // it too wide, the character is emitted as a line of its own.
                if (i == text.length() - 1) {
                    if (font.substringWidth(text, start, (i + 1) - start) >= maxWidth) {
                        dest.addElement(text.substring(start, i));
                        dest.addElement(text.substring(i, i + 1));
                    } else {
                        dest.addElement(text.substring(start, i + 1));
                    }
                } else if (font.substringWidth(text, start, (i + 1) - start) >= maxWidth) {
                    dest.addElement(text.substring(start, i));
                    start = i;
                }
            }
            return;
        }
        if (method == 1) {
            Vector words = new Vector();
            int start = 0;
            // Splits on single spaces; two spaces in a row give an empty word.
            int nextIndex = text.indexOf(' ', 0);
            while (true) {
                if (nextIndex != -1) {
                    words.addElement(text.substring(start, nextIndex));
                    start = nextIndex + 1;
                    nextIndex = text.indexOf(' ', start);
                } else {
                    if (start < text.length()) {
                        words.addElement(text.substring(start));
                    }
                    StringBuffer line = new StringBuffer();
                    for (int k = 0; k < words.size(); k++) {
                        // The test ignores the trailing space already in line, so a packed line
                        // can exceed maxWidth by about one space width.
                        if (font.stringWidth(line.toString()) + font.stringWidth((String) words.elementAt(k)) > maxWidth) {
                            dest.addElement(line.toString());
                            line.delete(0, line.length());
                        }
                        line.append((String) words.elementAt(k));
                        // Every word is followed by a space, so each emitted line ends with one.
                        line.append(' ');
                        if (k == words.size() - 1) {
                            dest.addElement(line.toString());
                            line.delete(0, line.length());
                        }
                    }
                    return;
                }
            }
        }
    }

    /**
     * Same character-level wrap as wrapText method 0, closing a line once it reaches width.
     */
    public static void wrapTextByWidth(Vector dest, String text, int width) {
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (i == text.length() - 1) {
                if (font.substringWidth(text, start, (i + 1) - start) >= width) {
                    dest.addElement(text.substring(start, i));
                    dest.addElement(text.substring(i, i + 1));
                } else {
                    dest.addElement(text.substring(start, i + 1));
                }
            } else if (font.substringWidth(text, start, (i + 1) - start) >= width) {
                dest.addElement(text.substring(start, i));
                start = i;
            }
        }
    }

    public static final int randomInt(int max) {
        // The unsigned shift clears the sign bit, so the result lies in 0..max-1; max must be
        // positive, and zero throws ArithmeticException.
        return (random.nextInt() >>> 1) % max;
    }

    public static final short bytesToShort(byte high, byte low) {
        // Masking with 255 stops sign extension of negative bytes; high 0x12 and low 0x34 give
        // 0x1234.
        int value = 0 | ((high & 255) << 8);
        return (short) (value | (low & 255));
    }

    public static final int bytesToInt(byte b1, byte b2, byte b3, byte b4) {
        // Big-endian: 0x01, 0x02, 0x03, 0x04 gives 0x01020304.
        int value1 = 0 | ((b1 & 255) << 24);
        int value2 = value1 | ((b2 & 255) << 16);
        int value3 = value2 | ((b3 & 255) << 8);
        return value3 | (b4 & 255);
    }

    /**
     * Draws from the least significant digit leftwards, one dxtam-wide cell per digit, with anchor
     * 20 (TOP|LEFT). With dir_numero the start moves right by the digit count: 305 with dxtam 8
     * and nx 0 puts 5 at 24, 0 at 16 and 3 at 8.
     */
    public static void drawNumber(Graphics graphics, Image image, int numero, int nx, int ny, int dxtam, int dytam, boolean dir_numero) {
        int dem = 1;
        if (dir_numero) {
            nx += Integer.toString(numero).length() * dxtam;
        }
        int qtd = 0;
        while (true) {
            // The qtd check makes 0 draw one zero glyph instead of nothing.
            if (numero / dem != 0 || qtd == 0) {
                graphics.setClip(nx - (qtd * dxtam), ny, dxtam, dytam);
                // Digit d sits d*dxtam pixels into the strip, so shifting the image left by that
                // much lines it up with the clip cell.
                graphics.drawImage(image, (nx - (qtd * dxtam)) - ((numero / dem) % 10 * dxtam), ny, 20);
                dem *= 10;
                qtd++;
            } else {
                return;
            }
        }
    }

    /**
     * Cells are dx apart while glyphs are dxtam wide, and align picks a row of a multi-row strip
     * by moving the image up align*dytam. Without dir_numero the number starts at nx: 42 with dx 6
     * and nx 100 puts 4 at 100 and 2 at 106; with it the number ends just left of nx.
     */
    public static void drawNumberCentered(Graphics graphics, Image image, int align, int numero, int nx, int ny, int dxtam, int dytam, int dx, boolean dir_numero) {
        int nx2 = 0;
        if (dir_numero) {
            nx2 = nx - dx;
        } else {
            nx2 = (nx + (Integer.toString(numero).length() * dx)) - dx;
        }
        int qtd = 0;
        int dem = 1;
        while (true) {
            if (numero / dem == 0 && qtd != 0) {
                return;
            } else {
                graphics.setClip(nx2 - (qtd * dx), ny, dxtam, dytam);
                graphics.drawImage(image, (nx2 - (qtd * dx)) - ((numero / dem) % 10 * dxtam), ny - (align * dytam), 20);
                dem *= 10;
                qtd++;
            }
        }
    }

    /**
     * Same layout as drawNumberCentered with align 0, but dir_numero has the opposite sense: true
     * starts the number at nx, false ends it just left of nx.
     */
    public static void drawNumberRight(Graphics graphics, Image image, int numero, int nx, int ny, int dxtam, int dytam, int dx, boolean dir_numero) {
        int nx2;
        if (dir_numero) {
            nx2 = nx + ((Integer.toString(numero).length() * dx) - dx);
        } else {
            nx2 = nx - dx;
        }
        int qtd = 0;
        int dem = 1;
        while (true) {
            if (numero / dem == 0 && qtd != 0) {
                return;
            }
            graphics.setClip(nx2 - (qtd * dx), ny, dxtam, dytam);
            graphics.drawImage(image, (nx2 - (qtd * dx)) - ((numero / dem) % 10 * dxtam), ny, 20);
            dem *= 10;
            qtd++;
        }
    }

    /**
     * Draws exactly maxLength digits with leading zeros, dropping higher ones; divider reaches
     * 10^maxLength, so maxLength must stay at 9 or below. Example: maxLength 3 and val 42 draw 0,
     * 4, 2 from (42%1000)/100, (42%100)/10 and 42%10.
     */
    public static void drawDigits(Graphics g, Image digits, int x, int y, int sprite_width, int sprite_height, int maxLength, int val) {
        int divider = 10;
        for (int i = 0; i < maxLength - 1; i++) {
            divider *= 10;
        }
        for (int j = 0; j < maxLength; j++) {
            g.setClip(x + (j * sprite_width), y, sprite_width, sprite_height);
            g.drawImage(digits, (x + (j * sprite_width)) - (sprite_width * ((val % divider) / (divider / 10))), y, 0);
            divider /= 10;
        }
    }

    /**
     * Same as drawDigits, but cells are spacing apart regardless of glyph width.
     */
    public static void drawDigitsSpaced(Graphics g, Image digits, int x, int y, int sprite_width, int sprite_height, int maxLength, int val, int spacing) {
        int divider = 10;
        for (int i = 0; i < maxLength - 1; i++) {
            divider *= 10;
        }
        for (int j = 0; j < maxLength; j++) {
            g.setClip(x + (j * spacing), y, sprite_width, sprite_height);
            g.drawImage(digits, (x + (j * spacing)) - (sprite_width * ((val % divider) / (divider / 10))), y, 0);
            divider /= 10;
        }
    }

    /**
     * Cells run from x-maxLength*spacing to x-spacing, so the number ends at x.
     */
    public static void drawDigitsRightAligned(Graphics g, Image digits, int x, int y, int sprite_width, int sprite_height, int maxLength, int val, int spacing) {
        int divider = 10;
        for (int i = 0; i < maxLength - 1; i++) {
            divider *= 10;
        }
        for (int j = 0; j < maxLength; j++) {
            g.setClip(x - ((maxLength - j) * spacing), y, sprite_width, sprite_height);
            g.drawImage(digits, (x - ((maxLength - j) * spacing)) - (sprite_width * ((val % divider) / (divider / 10))), y, 0);
            divider /= 10;
        }
    }

    /**
     * Shows frame cx of a horizontal strip of dxtam-wide frames.
     */
    public static void drawImageSlice(Graphics graphics, Image image, int cx, int nx, int ny, int dxtam, int dytam) {
        graphics.setClip(nx, ny, dxtam, dytam);
        graphics.drawImage(image, nx - (cx * dxtam), ny, 20);
    }

    /**
     * Shows frame cx of a vertical strip of dytam-tall frames.
     */
    public static void drawImageSliceTop(Graphics graphics, Image image, int cx, int nx, int ny, int dxtam, int dytam) {
        graphics.setClip(nx, ny, dxtam, dytam);
        graphics.drawImage(image, nx, ny - (cx * dytam), 20);
    }

    /**
     * Shows the cell at column cx_x and row cx of a grid.
     */
    public static void drawImageSliceRight(Graphics g, Image image, int cx, int cx_x, int nx, int ny, int sprite_width, int sprite_height) {
        g.setClip(nx, ny, sprite_width, sprite_height);
        g.drawImage(image, nx - (cx_x * sprite_width), ny - (cx * sprite_height), 20);
    }

    /**
     * Three nested one-pixel outlines, outermost in color1; the clip is then reset to the whole
     * screen.
     */
    public static void drawBorderBox(Graphics g, int color1, int color2, int color3, int nx, int ny, int dxtam, int dytam) {
        g.setClip(nx, ny, dxtam, dytam);
        g.setColor(color1);
        g.drawRect(nx, ny, dxtam - 1, dytam - 1);
        g.setColor(color2);
        g.drawRect(nx + 1, ny + 1, dxtam - 3, dytam - 3);
        g.setColor(color3);
        g.drawRect(nx + 2, ny + 2, dxtam - 5, dytam - 5);
        g.setClip(0, 0, Screen2.width, Screen2.height);
    }

    /**
     * Same outlines as drawBorderBox over a cor fill, but the clip is left on the box.
     */
    public static void drawFilledFrame(Graphics graphics, int cor, int color1, int color2, int color3, int nx, int ny, int dxtam, int dytam) {
        graphics.setClip(nx, ny, dxtam, dytam);
        graphics.setColor(cor);
        graphics.fillRect(nx, ny, dxtam, dytam);
        graphics.setColor(color1);
        graphics.drawRect(nx, ny, dxtam - 1, dytam - 1);
        graphics.setColor(color2);
        graphics.drawRect(nx + 1, ny + 1, dxtam - 3, dytam - 3);
        graphics.setColor(color3);
        graphics.drawRect(nx + 2, ny + 2, dxtam - 5, dytam - 5);
    }

    /**
     * The nested fills leave a one-pixel color2 edge, a one-pixel color3 edge inside it and a
     * color centre.
     */
    public static final void drawTripleBevel(Graphics g, int color, int color2, int color3, int x, int y, int sprite_width, int sprite_height) {
        g.setClip(x, y, sprite_width, sprite_height);
        g.setColor(color2);
        g.fillRect(x, y, sprite_width, sprite_height);
        g.setColor(color3);
        g.fillRect(x + 1, y + 1, sprite_width - 2, sprite_height - 2);
        g.setColor(color);
        g.fillRect(x + 2, y + 2, sprite_width - 4, sprite_height - 4);
    }

    public static void drawScrollbar(Graphics g, int x, int y, int maxAmount, int height, int currentIndex, int visibleRows) {
        g.setClip(0, 0, Screen2.width, Screen2.height);
        g.setColor(10975283);
        g.drawRect(x - 1, y - 3, 2, height + 6);
        int numberOfSteps = maxAmount - visibleRows;
        // Floored at 1 so the division below never divides by zero when every entry fits.
        if (numberOfSteps <= 0) {
            numberOfSteps = 1;
        }
        // stepSize is 16.16 fixed point. ShopMenu passes 6 items and 5 rows: one step of 120
        // pixels, so the thumb is 120 tall at offset 0, or 120 lower at scrollOffset 1.
        int stepSize = (height << 16) / numberOfSteps;
        g.setColor(16770220);
        // The thumb is at least 1 pixel tall and its outline at least 2.
        g.fillRect(x - 1, y + ((currentIndex * stepSize) >> 16), 3, (stepSize >> 16) < 1 ? 1 : stepSize >> 16);
        g.setColor(8806445);
        g.drawRect(x - 2, (y - 1) + ((currentIndex * stepSize) >> 16), 4, (stepSize >> 16) < 1 ? 2 : (stepSize >> 16) + 1);
    }

    public static void drawRegionImage(Graphics g, Image image, int x_src, int y_src, int width, int height, int nx, int ny, int trans) {
        g.drawRegion(image, x_src, y_src, width, height, trans, nx, ny, 0);
    }

    /**
     * Side lines stop one pixel short of top and bottom, so the four corner pixels stay unpainted.
     */
    public static void drawSidedPanel(Graphics graphics, int nx, int ny, int dxtam, int dytam, int color) {
        graphics.setClip(0, 0, Screen2.width, Screen2.height);
        graphics.setColor(color);
        graphics.drawLine(nx, ny + 1, nx, (ny + dytam) - 2);
        graphics.drawLine((nx + dxtam) - 1, ny + 1, (nx + dxtam) - 1, (ny + dytam) - 2);
        graphics.fillRect(nx + 1, ny, dxtam - 2, dytam);
    }

    public static int scaleValue(int qtd, int max, int total) {
        // The factors of 1000 cancel; long arithmetic keeps qtd*max from overflowing an int.
        // Example: qtd 30, max 50, total 100 give 15; total 0 throws ArithmeticException.
        int result = (int) (((qtd * 1000L) * max) / (total * 1000L));
        return result;
    }

    /**
     * Two overlapping fills per colour leave out the corner pixels, giving a box with clipped
     * corners and an inner panel inset by 2 to 3 pixels.
     */
    public static void drawBevelBox(Graphics graphics, int nx, int ny, int dxtam, int dytam, int cor, int cor2) {
        graphics.setClip(0, 0, Screen2.width, Screen2.height);
        graphics.setColor(cor);
        graphics.fillRect(nx + 1, ny, dxtam - 2, dytam);
        graphics.fillRect(nx, ny + 1, dxtam, dytam - 2);
        graphics.setColor(cor2);
        graphics.fillRect(nx + 3, ny + 2, dxtam - 6, dytam - 4);
        graphics.fillRect(nx + 2, ny + 3, dxtam - 4, dytam - 6);
    }

    /**
     * Outline without its four corner pixels; the clip stays on the box.
     */
    public static void drawRoundedBorder(Graphics graphics, int nx, int ny, int dxtam, int dytam, int cor) {
        graphics.setClip(nx, ny, dxtam, dytam);
        graphics.setColor(cor);
        graphics.drawLine(nx + 1, ny, (nx + dxtam) - 2, ny);
        graphics.drawLine(nx + 1, (ny + dytam) - 1, (nx + dxtam) - 2, (ny + dytam) - 1);
        graphics.drawLine(nx, ny + 1, nx, (ny + dytam) - 2);
        graphics.drawLine((nx + dxtam) - 1, ny + 1, (nx + dxtam) - 1, (ny + dytam) - 2);
    }

    public static void drawPanel(Graphics graphics, int nx, int ny, int dxtam, int dytam, Image image) {
        graphics.setClip(nx, ny, dxtam, dytam);
        graphics.setColor(5061169);
        graphics.fillRect(nx, ny, dxtam, dytam);
        graphics.setColor(256);
        graphics.drawRect(nx, ny, dxtam - 1, dytam - 1);
        graphics.drawRect(nx + 2, ny + 2, dxtam - 5, dytam - 5);
        graphics.setColor(16750983);
        graphics.drawRect(nx + 1, ny + 1, dxtam - 3, dytam - 3);
        // Corner art goes last so it covers the frame lines.
        drawPanelCorners(graphics, nx, ny, dxtam, dytam, image);
    }

    public static void drawPanelCorners(Graphics graphics, int nx, int ny, int dxtam, int dytam, Image image) {
        // One 11x14 piece serves all corners: transform 0 for top left, 2 mirrors it for top
        // right, 1 flips it vertically for bottom left, 3 rotates it 180 degrees for bottom right.
        drawRegionImage(graphics, image, 0, 0, 11, 14, nx, ny, 0);
        drawRegionImage(graphics, image, 0, 0, 11, 14, (nx + dxtam) - 11, ny, 2);
        drawRegionImage(graphics, image, 0, 0, 11, 14, nx, (ny + dytam) - 14, 1);
        drawRegionImage(graphics, image, 0, 0, 11, 14, (nx + dxtam) - 11, (ny + dytam) - 14, 3);
    }

    /**
     * Every value up to 9, including 0 and negatives, counts as one digit.
     */
    public static int countDigits(int n) {
        int count = 0;
        while (n > 9) {
            n /= 10;
            count++;
        }
        return count + 1;
    }

    /**
     * Each char becomes two bytes, high byte first: 'A' gives 0x00, 0x41.
     */
    public static byte[][] encodeUtf16(String[] unicodeString) {
        byte[][] results = new byte[unicodeString.length][];
        for (int ic = 0; ic < unicodeString.length; ic++) {
            char[] chars = unicodeString[ic].toCharArray();
            results[ic] = new byte[chars.length * 2];
            for (int j = 0; j < chars.length; j++) {
                char character = chars[j];
                results[ic][j * 2] = (byte) (character >> 8);
                results[ic][1 + (j * 2)] = (byte) (character & 255);
            }
        }
        return results;
    }

    /**
     * Returns whether GameMenu.gold covers amount; when it does not and ShopScreen.sentTotals[7]
     * is 1, the shop screen is first opened at entry 0.
     */
    public static boolean checkLevel(int amount) {
        boolean enough = GameMenu.gold >= amount;
        if (!enough && ShopScreen.sentTotals[7] == 1) {
            GameView.shopScreen.open(0);
        }
        return GameMenu.gold >= amount;
    }

    static {
        int[] sineTable = {0, 1745, 3490, 5234, 6976, 8716, 10453, 12187, 13917, 15643, 17365, 19081, 20791, 22495, 24192,
                25882, 27564, 29237, 30902, 32557, 34202, 35837, 37461, 39073, 40674, 42262, 43837, 45399, 46947, 48481,
                50000, 51504, 52992, 54464, 55919, 57358, 58779, 60182, 61566, 62932, 64279, 65606, 66913, 68200, 69466,
                70711, 71934, 73135, 74314, 75471, 76604, 77715, 78801, 79864, 80902, 81915, 82904, 83867, 84805, 85717,
                86603, 87462, 88295, 89101, 89879, 90631, 91355, 92050, 92718, 93358, 93969, 94552, 95106, 95630, 96126,
                96593, 97030, 97437, 97815, 98163, 98481, 98769, 99027, 99255, 99452, 99619, 99756, 99863, 99939, 99985,
                100000};
        random = new Random();
        int[] png = {137, 80, 78, 71};
        int[] iend = {73, 69, 78, 68, 174, 66, 96, 130};
        // Set here so wrapText and the width fields can rely on it from the first call.
        Font sysFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        font = sysFont;
        lineHeight = sysFont.getHeight() + 3;
        charWidth = font.charWidth('\u6211');
    }
}
