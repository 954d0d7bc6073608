package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The first screen. Its one advance() call (from the GameView constructor) loads the global
 * records; it then shows a plain title for a few frames, or until a key, and goes to the main menu.
 */
public final class TitleScene extends Scene {
	private int frames = 0;
	private boolean leaving = false;

	public TitleScene(final GameView manager) {
		this.manager = manager;
	}

	public final void update() {
		frames++;
		if (frames >= 25) {
			leave();
		}
	}

	/**
	 * The first loop pass delivers key 0, which is no key.
	 */
	public final void onKey(final int key) {
		if (key != 0) {
			leave();
		}
	}

	private void leave() {
		if (!leaving) {
			leaving = true;
			manager.switchScene(3);
		}
	}

	/**
	 * Holds no images or players, so there is nothing to free.
	 */
	public final void release() {
	}

	public final boolean advance() {
		SaveStore.loadAtStart();
		return true;
	}

	public final void render(final Graphics g) {
		g.setClip(0, 0, Screen2.width, Screen2.height);
		GraphicsUtil.drawFilledFrame(g, 3612693, 7222802, 16774789, 10047029, Screen2.centerX - 90, Screen2.centerY - 40, 180, 60);
		g.setClip(0, 0, Screen2.width, Screen2.height);
		g.setColor(16774789);
		// Anchor 17 is Graphics.TOP | Graphics.HCENTER.
		g.drawString("单机角色扮演游戏", Screen2.centerX, Screen2.centerY - 20, 17);
		g.setColor(16777215);
		g.drawString("按任意键继续", Screen2.centerX, Screen2.height - 40, 17);
	}

	public final void onKeyReleased(final int key) {
	}
}
