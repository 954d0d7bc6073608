package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The main menu (scene ids 3 and 9): new game, continue (pick a save slot), help, more games, exit.
 * menuTexts holds the help/about pages that ExtraScene and GameMenu's system tab show: [0], [2],
 * [4] are page titles, [1] and [3] page texts, [5..] the about text.
 */
public final class MonsterTable extends Scene {
	public static String[] menuTexts = new String[] {
			"操作说明",
			"方向键：移动人物，选择菜单和指令。确定键：与面前的人物对话，确认选择。左软键：打开游戏菜单（队伍、装备、物品、技能、任务、系统）。右软键：在地图上打开游戏商城，在菜单中返回。战斗中用方向键和确定键选择指令，右软键打开战斗商店。",
			"游戏说明",
			"鹿吴山上的无尘仙人带着徒儿瑾瑜修行。在地图上行走会遇到怪物，战斗胜利可获得经验、金钱和物品，升级后能力提高。在菜单中可以更换装备、使用物品、升级技能、查看任务，在系统中保存和读取进度。",
			"关于",
			"本游戏为单机角色扮演游戏。",
			"版本：1.0"
	};
	private static final String[] items = new String[] {"新游戏", "继续游戏", "帮助", "更多游戏", "退出游戏"};
	/**
	 * 0 the main list, 1 the save-slot list of "continue".
	 */
	private int state = 0;
	private int selected = 0;
	private int slot = 0;

	public MonsterTable(final GameView manager) {
		this.manager = manager;
	}

	public final void update() {
	}

	public final void onKey(final int key) {
		if (state == 0) {
			switch (key) {
				case -1:
					selected = --selected < 0 ? items.length - 1 : selected;
					break;
				case -2:
					selected = ++selected >= items.length ? 0 : selected;
					break;
				case -5:
				case -6:
					switch (selected) {
						case 0:
							manager.switchScene(7);
							break;
						case 1:
							slot = 0;
							state = 1;
							break;
						case 2:
							manager.switchScene(10);
							break;
						case 3:
							manager.openWebsite();
							break;
						case 4:
							manager.stop();
							break;
					}
					break;
			}
			return;
		}
		switch (key) {
			case -1:
				slot = --slot < 0 ? 2 : slot;
				break;
			case -2:
				slot = ++slot > 2 ? 0 : slot;
				break;
			case -5:
			case -6:
				// only a slot that holds a record can be loaded
				if (!Screen2.saveRecords[slot][0].equals("无记录")) {
					Screen2.startMode = slot + 2;
					manager.switchScene(4);
				}
				break;
			case -7:
				state = 0;
				break;
		}
	}

	/**
	 * Holds no images or players, so there is nothing to free.
	 */
	public final void release() {
	}

	public final boolean advance() {
		state = 0;
		selected = 0;
		return true;
	}

	public final void render(final Graphics g) {
		g.setClip(0, 0, Screen2.width, Screen2.height);
		g.setColor(16774789);
		// Anchor 17 is Graphics.TOP | Graphics.HCENTER.
		g.drawString(state == 0 ? "主菜单" : "读取进度", Screen2.centerX, 30, 17);
		if (state == 0) {
			for (int i = 0; i < items.length; i++) {
				drawRow(g, 60 + i * 40, 30, i == selected);
				g.drawString(items[i], Screen2.centerX, 60 + i * 40 + 8, 17);
			}
			g.setColor(16777215);
			g.drawString("确定", 5, Screen2.height - 5, Graphics.LEFT | Graphics.BOTTOM);
			return;
		}
		for (int i = 0; i < 3; i++) {
			drawRow(g, 60 + i * 71, 60, i == slot);
			g.drawString(Screen2.saveRecords[i][0], Screen2.centerX, 60 + i * 71 + 10, 17);
			g.drawString(Screen2.saveRecords[i][1] + " " + Screen2.saveRecords[i][2], Screen2.centerX, 60 + i * 71 + 32, 17);
		}
		g.setColor(16777215);
		g.drawString("确定", 5, Screen2.height - 5, Graphics.LEFT | Graphics.BOTTOM);
		g.drawString("返回", Screen2.width - 5, Screen2.height - 5, Graphics.RIGHT | Graphics.BOTTOM);
	}

	/**
	 * A framed row across the screen, the selected one lighter; leaves the text colour set.
	 */
	private static void drawRow(final Graphics g, final int y, final int height, final boolean lit) {
		GraphicsUtil.drawFilledFrame(g, lit ? 10047029 : 3612693, 7222802, 16774789, 10047029, 30, y, 180, height);
		g.setClip(0, 0, Screen2.width, Screen2.height);
		g.setColor(lit ? 16777215 : 16774789);
	}

	public final void onKeyReleased(final int key) {
	}
}
