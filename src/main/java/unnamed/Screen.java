/*
 * Abstract base for a screen that is shown, updated, painted and fed key codes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Screen {
    public abstract void paint(Graphics g);
    public abstract void update();
    public abstract void handleKey(int i);
    public abstract void show();
}
