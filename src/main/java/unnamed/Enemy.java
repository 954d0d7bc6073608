package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Keeps a ring of the last 10 points, each stored as {value, parity, 0}.
 */
public final class Enemy extends Fighter2 {
	public boolean looping = false;
	public int[][] points = new int[10][3];
	public int head = 0;
	public boolean[] spareF2 = new boolean[10];
	public int parity = 0;
	public int spareC = 0;
	public int count = 0;
	public int[] lifetimes = new int[11];
	public int[] colors;
	public int attackCount = 0;
	public int spareF = 0;
	public int actionType = 0;

	public Enemy(final String s, final int n, final int size) {
		super(s, n);
		this.actionType = size;
	}

	/**
	 * head wraps at 10 and parity alternates 0 and 1. After 12 calls, slots 0 and 1 have been
	 * overwritten and head is 2.
	 */
	public final void takeDamage(final int n) {
		this.points[this.head][0] = n;
		this.points[this.head][1] = this.parity;
		this.points[this.head][2] = 0;
		this.spareF2[this.head] = true;
		++this.head;
		this.head %= 10;
		++this.parity;
		this.parity %= 2;
	}

	public final void drawOverlay(final Graphics graphics) {
		FightEffects.drawEnemyEffectIcons(this, graphics);
	}
}
