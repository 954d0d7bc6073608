package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite drawn from a shared animation bank. Banks are cached by resource name and counted in
 * ResourceBank.index. Each sprite that loads a bank must call release once, or the bank is never
 * freed.
 */
public class AnimSprite {
	public int classId = 0;
	public int sequenceIndex = 0;
	public int frameIndex = 0;
	public boolean active = false;
	public ResourceBank animData;
	public ResourceBank newData;
	public int spareV = 0;
	public int posX;
	public int posY;
	public int spareY;
	public int spareZ;
	public boolean enabled;
	public boolean collidable;
	public boolean removed;
	public boolean visible;
	public boolean alive;
	public int width;
	public int height;
	public String resourceName;
	public int spriteType;
	public static Hashtable dataCache;

	static {
		dataCache = null;
		dataCache = new Hashtable();
	}

	public AnimSprite(final String resourceName, final int spriteType) {
		this.animData = null;
		this.newData = null;
		this.posX = 0;
		this.posY = 0;
		this.spareY = 0;
		this.spareZ = 0;
		this.enabled = true;
		this.collidable = true;
		this.removed = false;
		this.visible = true;
		this.alive = true;
		this.width = 0;
		this.height = 0;
		this.resourceName = "";
		this.spriteType = 0;
		this.resourceName = resourceName;
		this.spriteType = spriteType;
		this.reloadAnimation();
	}

	public final void reloadAnimation() {
		loadAnimation(this.resourceName, this);
	}

	/**
	 * The hit box is 23 by 17 pixels centred on the position, edges inclusive. At posX 100 it
	 * accepts x from 89 to 111.
	 */
	public final boolean containsPoint(final int n, final int n2) {
		return n >= this.posX - 11 && n <= this.posX + 11 && n2 >= this.posY - 8 && n2 <= this.posY + 8;
	}

	public boolean isFinished() {
		return false;
	}

	public void onTouch(final int n, final int n2) {
	}

	public void setPosition(final int posX, final int posY) {
		this.posX = posX;
		this.posY = posY;
	}

	public void draw(final Graphics graphics) {
		this.drawAt(graphics, this.posX, this.posY);
	}

	public final void drawAt(final Graphics graphics, final int n, final int n2) {
		// The clip is reset first because each part narrows it to its own rectangle.
		graphics.setClip(0, 0, Screen2.width, Screen2.height);
		// Data is reached by index. layerD[sequence][frame] picks a layerC entry, and layerC lists
		// that frame's parts. layerB[part] is {layerA index, x offset, y offset, mode}, and
		// layerA[region] is {source x, source y, width, height, image index}. Parts draw in list
		// order, so later ones land on top.
		for (int i = 0; i < this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]].length; ++i) {
			// Each mode moves the region by a different amount from the part offset. Mode 3 moves
			// it left by width and up by height, 1 up by height, 2 left by width, and 0 and 4 not
			// at all. With offset (5, 10), a 20 by 30 region and mode 3, the top-left is at (n -
			// 15, n2 - 20).
			if (this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][3] == 3) {
				graphics.setClip(
						n + this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][1] - this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][2], n2 + this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][2] - this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][3], this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][2],
						this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][3]);
				GraphicsUtil.drawRegionImage(graphics, this.animData.images[this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][4]], this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][0], this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][1], this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][2], this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][3], n + this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][1] - this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][2], n2 + this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][2] - this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][3], this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][3]);
			} else if (this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][3] == 1) {
				graphics.setClip(
						n + this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][1], n2 + this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][2] - this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][3], this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][2],
						this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][3]);
				GraphicsUtil.drawRegionImage(graphics, this.animData.images[this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][4]], this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][0], this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][1], this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][2], this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][3], n + this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][1], n2 + this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][2] - this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][3], this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][3]);
			} else if (this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][3] == 2) {
				graphics.setClip(
						n + this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][1] - this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][2], n2 + this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][2], this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][2],
						this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][3]);
				GraphicsUtil.drawRegionImage(graphics, this.animData.images[this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][4]], this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][0], this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][1], this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][2], this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][3], n + this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][1] - this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][2], n2 + this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][2], this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][3]);
			} else if (this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][3] == 5) {
				// Modes 4 to 7 swap width and height in the clip, making it height wide and width
				// tall. They shift x by height and y by width.
				graphics.setClip(
						n + this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][1] - this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][3], n2 + this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][2], this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][3],
						this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][2]);
				GraphicsUtil.drawRegionImage(graphics, this.animData.images[this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][4]], this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][0], this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][1], this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][2], this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][3], n + this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][1] - this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][3], n2 + this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][2], this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][3]);
			} else if (this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][3] == 6) {
				graphics.setClip(
						n + this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][1], n2 + this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][2] - this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][2], this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][3],
						this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][2]);
				GraphicsUtil.drawRegionImage(graphics, this.animData.images[this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][4]], this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][0], this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][1], this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][2], this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][3], n + this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][1], n2 + this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][2] - this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][2], this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][3]);
			} else if (this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][3] == 7) {
				graphics.setClip(
						n + this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][1] - this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][3], n2 + this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][2] - this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][2], this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][3],
						this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][2]);
				GraphicsUtil.drawRegionImage(graphics, this.animData.images[this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][4]], this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][0], this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][1], this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][2], this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][3], n + this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][1] - this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][3], n2 + this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][2] - this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][2], this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][3]);
			} else if (this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][3] == 4) {
				graphics.setClip(
						n + this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][1], n2 + this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][2], this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][3],
						this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][2]);
				GraphicsUtil.drawRegionImage(graphics, this.animData.images[this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][4]], this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][0], this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][1], this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][2], this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][3], n + this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][1], n2 + this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][2], this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][3]);
			} else if (this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][3] == 0) {
				graphics.setClip(
						n + this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][1], n2 + this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][2], this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][2],
						this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][3]);
				graphics.drawImage(this.animData.images[this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][4]], n + this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][1] - this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][0], n2 + this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][2] - this.animData.layerA[this.animData.layerB[this.animData.layerC[this.animData.layerD[this.sequenceIndex][this.frameIndex]][i]][0]][1], 0);
			}
		}
	}

	/**
	 * n must be non-negative. Larger values wrap, so 5 with 3 sequences selects 2. The frame
	 * always restarts at 0.
	 */
	public final void setSequence(final int n) {
		this.sequenceIndex = n % this.animData.layerD.length;
		this.frameIndex = 0;
	}

	/**
	 * This uses the same wrap rule within the current sequence, so call it after setSequence.
	 */
	public final void setFrame(final int n) {
		this.frameIndex = n % this.animData.layerD[this.sequenceIndex].length;
	}

	/**
	 * Returns true when the frame wraps to 0, after one full pass of the sequence. A one-frame
	 * sequence returns true on every call.
	 */
	public final boolean advanceFrame() {
		++this.frameIndex;
		this.frameIndex %= this.animData.layerD[this.sequenceIndex].length;
		return this.frameIndex == 0;
	}

	/**
	 * This is also true right after setSequence, before any frame has advanced.
	 */
	public final boolean isSequenceEnd() {
		return this.frameIndex == 0;
	}

	/**
	 * Only the last holder frees the bank and removes it from the cache. Otherwise animData stays
	 * set, so a second call on the same sprite counts again.
	 */
	public void release() {
		if (this.animData != null) {
			if (--this.animData.index == 0) {
				this.animData.releaseUnused();
				dataCache.remove(this.animData.label);
				this.animData = null;
				System.gc();
			}
		}
	}

	/**
	 * The bank is put in the cache before its file is read. The file is the resource name plus
	 * ".x", and the header must be read before the body because both come from one stream.
	 */
	public static final void loadAnimation(final String s, final AnimSprite animSprite) {
		if (dataCache.containsKey(s)) {
			animSprite.animData = (ResourceBank) dataCache.get(s);
			++animSprite.animData.index;
		} else {
			animSprite.newData = new ResourceBank();
			animSprite.newData.label = s;
			dataCache.put(s, animSprite.newData);
			final DataInputStream dataInputStream = new DataInputStream(new Object().getClass().getResourceAsStream(s + ".x"));
			readHeader(s, animSprite.newData, dataInputStream);
			readBodyData(s, animSprite.newData, dataInputStream);
			try {
				dataInputStream.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			animSprite.animData = animSprite.newData;
			++animSprite.animData.index;
		}
	}

	/**
	 * Header layout: a signed byte image count (so at most 127), then one UTF key per image. Next
	 * comes a short region count, and per region a byte image index and four shorts: source x,
	 * source y, width, height. A read error prints the resource name and stops, leaving arrays
	 * read so far in place.
	 */
	private static final void readHeader(final String s, final ResourceBank resourceBank, final DataInputStream dataInputStream) {
		try {
			resourceBank.images = new Image[dataInputStream.readByte()];
			resourceBank.keys = new String[resourceBank.images.length];
			for (int i = 0; i < resourceBank.images.length; ++i) {
				resourceBank.keys[i] = dataInputStream.readUTF();
				// Images are shared across banks through the parallel arrays cachedKeys,
				// cachedImages and cachedRefCounts. A key already present is found by linear
				// search, reused, and its count raised.
				if (ResourceBank.cachedImages != null) {
					boolean b = false;
					for (int j = 0; j < ResourceBank.cachedKeys.length; ++j) {
						if (ResourceBank.cachedKeys[j].equals(resourceBank.keys[i])) {
							resourceBank.images[i] = ResourceBank.cachedImages[j];
							final int[] cachedRefCounts = ResourceBank.cachedRefCounts;
							final int n = j;
							++cachedRefCounts[n];
							b = true;
							break;
						}
					}
					if (!b) {
						// grow the shared image cache by one slot
						final Image[] cachedImages = ResourceBank.cachedImages;
						ResourceBank.cachedImages = new Image[ResourceBank.cachedImages.length + 1];
						final String[] cachedKeys = ResourceBank.cachedKeys;
						final String[] cachedKeys2 = cachedKeys;
						ResourceBank.cachedKeys = new String[ResourceBank.cachedImages.length];
						final int[] cachedRefCounts2 = ResourceBank.cachedRefCounts;
						ResourceBank.cachedRefCounts = new int[ResourceBank.cachedImages.length];
						for (int k = 0; k < cachedKeys.length; ++k) {
							ResourceBank.cachedImages[k] = cachedImages[k];
							ResourceBank.cachedKeys[k] = cachedKeys2[k];
							ResourceBank.cachedRefCounts[k] = cachedRefCounts2[k];
						}
						// The new entry goes at the old length. With 3 cached images the arrays
						// grow to length 4, and the new image takes slot 3 with count 1.
						ResourceBank.cachedRefCounts[cachedImages.length] = 1;
						ResourceBank.cachedKeys[cachedImages.length] = resourceBank.keys[i];
						ResourceBank.cachedImages[cachedImages.length] = GraphicsUtil.loadImage("/animationFile/" + resourceBank.keys[i] + ".png");
						resourceBank.images[i] = ResourceBank.cachedImages[cachedImages.length];
					}
				} else {
					// The first image ever loaded starts all three arrays at length 1.
					ResourceBank.cachedImages = new Image[1];
					ResourceBank.cachedKeys = new String[1];
					ResourceBank.cachedRefCounts = new int[1];
					ResourceBank.cachedImages[0] = GraphicsUtil.loadImage("/animationFile/" + resourceBank.keys[i] + ".png");
					ResourceBank.cachedKeys[0] = resourceBank.keys[i];
					resourceBank.images[i] = ResourceBank.cachedImages[0];
					ResourceBank.cachedRefCounts[0] = 1;
				}
			}
			resourceBank.layerA = (short[][]) null;
			resourceBank.layerA = new short[dataInputStream.readShort()][5];
			for (int l = 0; l < resourceBank.layerA.length; ++l) {
				resourceBank.layerA[l][4] = (short) dataInputStream.readByte();
				resourceBank.layerA[l][0] = dataInputStream.readShort();
				resourceBank.layerA[l][1] = dataInputStream.readShort();
				resourceBank.layerA[l][2] = dataInputStream.readShort();
				resourceBank.layerA[l][3] = dataInputStream.readShort();
			}
		} catch (Exception ex) {
			System.out.println(s + "加载头文件错误");
		}
	}

	/**
	 * Body layout, all shorts: a part count, then four values per part. Then a frame count, and
	 * per frame a length followed by that many part indices. Then a sequence count, and per
	 * sequence a length followed by that many frame indices. Indices are stored as read, and an
	 * out-of-range one fails only when drawn.
	 */
	private static final void readBodyData(final String s, final ResourceBank resourceBank, final DataInputStream dataInputStream) {
		try {
			resourceBank.layerB = (short[][]) null;
			resourceBank.layerB = new short[dataInputStream.readShort()][4];
			for (int i = 0; i < resourceBank.layerB.length; ++i) {
				resourceBank.layerB[i][0] = dataInputStream.readShort();
				resourceBank.layerB[i][1] = dataInputStream.readShort();
				resourceBank.layerB[i][2] = dataInputStream.readShort();
				resourceBank.layerB[i][3] = dataInputStream.readShort();
			}
			resourceBank.layerC = new short[dataInputStream.readShort()][];
			for (int j = 0; j < resourceBank.layerC.length; ++j) {
				resourceBank.layerC[j] = new short[dataInputStream.readShort()];
				for (int k = 0; k < resourceBank.layerC[j].length; ++k) {
					resourceBank.layerC[j][k] = dataInputStream.readShort();
				}
			}
			resourceBank.layerD = new short[dataInputStream.readShort()][];
			for (int l = 0; l < resourceBank.layerD.length; ++l) {
				resourceBank.layerD[l] = new short[dataInputStream.readShort()];
				for (int n2 = 0; n2 < resourceBank.layerD[l].length; ++n2) {
					resourceBank.layerD[l][n2] = dataInputStream.readShort();
				}
			}
			System.gc();
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println(s + "加载文件数据错误");
		}
	}
}
