package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The help/about pages of the main menu, from MonsterTable.menuTexts: page 0 is [0] with [1], page 1
 * [2] with [3], page 2 [4] with [5..end]. Left/right or up/down turn the page, the right soft key
 * returns to the main menu.
 */
public final class ExtraScene extends Scene {
	private Vector[] pages = null;
	private int page = 0;

	public ExtraScene(final GameView manager) {
		this.manager = manager;
	}

	public final void update() {
	}

	public final void onKey(final int key) {
		switch (key) {
			case -1:
			case -3:
				page = --page < 0 ? 2 : page;
				break;
			case -2:
			case -4:
				page = ++page > 2 ? 0 : page;
				break;
			case -7:
				manager.switchScene(3);
				break;
		}
	}

	public final void release() {
		pages = null;
	}

	/**
	 * Wraps the three pages to the 220-pixel text width.
	 */
	public final boolean advance() {
		pages = new Vector[3];
		for (int i = 0; i < 3; i++) {
			pages[i] = new Vector();
		}
		GraphicsUtil.wrapTextByWidth(pages[0], MonsterTable.menuTexts[1], 220);
		GraphicsUtil.wrapTextByWidth(pages[1], MonsterTable.menuTexts[3], 220);
		for (int i = 5; i < MonsterTable.menuTexts.length; i++) {
			GraphicsUtil.wrapTextByWidth(pages[2], MonsterTable.menuTexts[i], 220);
		}
		page = 0;
		return true;
	}

	public final void render(final Graphics g) {
		g.setClip(0, 0, Screen2.width, Screen2.height);
		GraphicsUtil.drawFilledFrame(g, 3612693, 7222802, 16774789, 10047029, 4, 10, 232, 30);
		g.setClip(0, 0, Screen2.width, Screen2.height);
		g.setColor(16774789);
		// Anchor 17 is Graphics.TOP | Graphics.HCENTER.
		g.drawString(MonsterTable.menuTexts[page * 2], Screen2.centerX, 17, 17);
		GraphicsUtil.drawFilledFrame(g, 3612693, 7222802, 16774789, 10047029, 4, 44, 232, 246);
		g.setClip(4, 44, 232, 246);
		g.setColor(16777215);
		for (int line = 0; line < pages[page].size(); line++) {
			g.drawString((String) pages[page].elementAt(line), 10, 52 + line * GraphicsUtil.lineHeight, Graphics.LEFT | Graphics.TOP);
		}
		g.setClip(0, 0, Screen2.width, Screen2.height);
		g.setColor(16774789);
		g.drawString((page + 1) + "/3", Screen2.centerX, Screen2.height - 5, Graphics.HCENTER | Graphics.BOTTOM);
		g.drawString("返回", Screen2.width - 5, Screen2.height - 5, Graphics.RIGHT | Graphics.BOTTOM);
	}

	public final void onKeyReleased(final int key) {
	}
}
