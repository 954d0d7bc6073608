/*
 * Abstract base for scenes, holding the owning GameView and a step counter that subclasses use for
 * staged work in advance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Scene {
	public GameView manager = null;
	public int step = 0;

	public abstract void update();
	public abstract void onKey(int key);
	public abstract void release();
	public abstract boolean advance();
	public abstract void render(Graphics g);
	public abstract void onKeyReleased(int key);

}
