package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * What heroes (Fighter) and monsters (Enemy) share in a battle. The animation state is the
 * AnimSprite's own: the pose ("action phase") is sequenceIndex and the frame ("anim id") is
 * frameIndex. setPhase picks a pose; advance steps the frame and returns true when the pose has
 * played through once.
 */
public abstract class Fighter2 extends AnimSprite {
	/** Status effects, null when there are none. */
	public BattleEffect[] effects = null;
	/** Row of GameData.players (heroes). */
	public int playerIndex = 0;
	/** Has acted this round, and chosen as the target of an effect. */
	public boolean targeted = false;
	/** The hero dodged the current monster attack. */
	public boolean dodged = false;
	public boolean skipTurn = false;
	/** Hit points restored each round (action 30). */
	public int regen = 0;
	/** Needed by the special items of kind 1, 2 and 4. */
	public int critCount = 0;
	/** Damage over time summed for this round. */
	public int tickDamage = 0;
	/** Draw order among fighters on the same row, higher first. */
	public int sortKey = 0;

	public Fighter2(final String resourceName, final int spriteType) {
		super(resourceName, spriteType);
	}

	/** Draws the status icons over the fighter's body. */
	public abstract void drawOverlay(Graphics graphics);

	public final void setPhase(final int n) {
		this.setSequence(n);
	}

	public final boolean advance() {
		return this.advanceFrame();
	}
}
