package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Keeps a ring of the last 10 hits, each stored as {damage, side, 0}.
 */
public final class Enemy extends Fighter2 {
	public boolean looping = false;
	public int[][] history = new int[10][3];
	public int historyIndex = 0;
	public boolean[] historyValid = new boolean[10];
	public int historySide = 0;
	public int homeX = 0;
	public int homeY = 0;
	public int[] stats = new int[11];
	public int[] skills;
	public int attackCount = 0;
	public int hpRegen = 0;
	public int actionType = 0;

	public Enemy(final String resourceName, final int spriteType, final int actionType) {
		super(resourceName, spriteType);
		this.actionType = actionType;
	}

	/**
	 * historyIndex wraps at 10 and historySide alternates 0 and 1. After 12 calls, slots 0 and 1
	 * have been overwritten and historyIndex is 2.
	 */
	public final void recordDamage(final int damage) {
		this.history[this.historyIndex][0] = damage;
		this.history[this.historyIndex][1] = this.historySide;
		this.history[this.historyIndex][2] = 0;
		this.historyValid[this.historyIndex] = true;
		++this.historyIndex;
		this.historyIndex %= 10;
		++this.historySide;
		this.historySide %= 2;
	}

	public final void drawOverlay(final Graphics graphics) {
		FightEffects.drawEnemyEffectIcons(this, graphics);
	}
}
