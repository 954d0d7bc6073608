package unnamed;

/**
 * An object standing on the map: its kind (the PlayerProfile.scripts entry that talking to it
 * runs), world position in pixels and layer. Like Player2 it keeps a world position and works
 * out its screen position from the camera.
 */
public final class MapEntry extends AnimSprite {
	public int kind = 0;
	public int x = 0;
	public int y = 0;
	public int depth = 0;

	public MapEntry(final String name, final int type) {
		super(name, type);
	}

	public final void setPosition(final int x, final int y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Recomputes the screen position and marks the sprite enabled while it lies on the screen.
	 */
	public final boolean updateScreenPosition() {
		this.posX = this.x + PlayerStats.originX - PlayerStats.scrollCol * 24;
		this.posY = this.y + PlayerStats.originY - PlayerStats.scrollRow * 24;
		this.enabled = this.posX > -24 && this.posX < Screen2.width + 24 && this.posY > -24 && this.posY < Screen2.height + 48;
		return this.enabled;
	}
}
