package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * GameView.loadingScene, shown during every switchScene: it releases the previous scene once, then
 * advances the pending one a step each frame and makes it the current scene when it is ready.
 */
public final class LoadingScene extends Scene {
	private boolean released = false;

	public LoadingScene(final GameView manager) {
		this.manager = manager;
	}

	public final void update() {
		if (!released) {
			released = true;
			if (GameView.previousScene != null && GameView.previousScene != this) {
				GameView.previousScene.release();
			}
			GameView.previousScene = null;
		}
		// Unknown ids make this scene the pending one; the main menu takes their place.
		if (GameView.pendingScene == this) {
			manager.switchScene(3);
			return;
		}
		step++;
		if (GameView.pendingScene.advance()) {
			GameView.scene = GameView.pendingScene;
		}
	}

	public final void onKey(final int key) {
	}

	public final void release() {
	}

	/**
	 * Called by switchScene before every switch: starts a new load.
	 */
	public final boolean advance() {
		step = 0;
		released = false;
		return true;
	}

	public final void render(final Graphics g) {
		g.setClip(0, 0, Screen2.width, Screen2.height);
		g.setColor(16774789);
		g.drawString("载入中...", Screen2.centerX, Screen2.centerY - 30, 17);
		GraphicsUtil.drawFilledFrame(g, 3612693, 7222802, 16774789, 10047029, Screen2.centerX - 80, Screen2.centerY, 160, 14);
		g.setClip(0, 0, Screen2.width, Screen2.height);
		g.setColor(16774789);
		// Eight pixels a frame, full after 20 steps (IntroScene's count).
		g.fillRect(Screen2.centerX - 77, Screen2.centerY + 3, step * 8 > 154 ? 154 : step * 8, 8);
	}

	public final void onKeyReleased(final int key) {
	}
}
