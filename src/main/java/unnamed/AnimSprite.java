/*
 * Loads animation banks from binary resources, shares them between sprites, and draws one frame of
 * a chosen sequence at a screen point. loadAnimation looks the resource name up in the static
 * dataCache. On a miss it builds a ResourceBank, reads the header (images and regions) and then
 * the body (parts, frames, sequences) from one stream, and caches the bank. Image files named in
 * headers are shared again through ResourceBank's static cached arrays, so two banks naming the
 * same image hold one Image. setSequence, setFrame and advanceFrame move the cursor that drawAt
 * reads, and release lowers the bank's count and removes it from dataCache at zero.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite drawn from a shared animation bank. Banks are cached by resource name and counted in
 * ResourceBank.refCount. Each sprite that loads a bank must call release once, or the bank is never
 * freed.
 */
public class AnimSprite {
	public int classId = 0;
	/**
	 * Index into animData.sequences. setSequence keeps it below the number of sequences for
	 * non-negative input.
	 */
	public int sequenceIndex = 0;
	/**
	 * Position inside the current sequence, not an index into frames. drawAt maps it through
	 * sequences to a frames entry.
	 */
	public int frameIndex = 0;
	public boolean active = false;
	/**
	 * Bank shared by every sprite loaded from the same resource name. loadAnimation sets it, and
	 * release clears it only when the count reaches zero. drawAt, setSequence, setFrame and
	 * advanceFrame all dereference it.
	 */
	public ResourceBank animData;
	/**
	 * Scratch slot that loadAnimation fills on a cache miss before copying it to animData. It
	 * keeps pointing at that bank afterwards.
	 */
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
	/**
	 * Maps resource names to ResourceBank objects and is shared by all sprites. release removes an
	 * entry by the bank's label, which loadAnimation sets to the same name used as the key.
	 */
	public static Hashtable dataCache;

	static {
		dataCache = null;
		dataCache = new Hashtable();
	}

	/**
	 * Every field gets its default before the two arguments are stored, and reloadAnimation runs
	 * last, so the bank loads under the real resourceName. resourceName is given without the ".x"
	 * suffix that loadAnimation appends.
	 */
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

	/**
	 * Each call goes through loadAnimation and adds one to the bank's refCount, even when animData
	 * already holds that bank, so each call needs its own release.
	 */
	public final void reloadAnimation() {
		loadAnimation(this.resourceName, this);
	}

	/**
	 * Hit test against a fixed box 23 wide and 17 high centred on posX, posY, edges included;
	 * width and height play no part. With pos (100, 50), x from 89 to 111 and y from 42 to 58
	 * count as hits.
	 */
	public final boolean containsPoint(final int x, final int y) {
		return x >= this.posX - 11 && x <= this.posX + 11 && y >= this.posY - 8 && y <= this.posY + 8;
	}

	/**
	 * The base version always returns false. It is not final, so subclasses can replace it.
	 */
	public boolean updateScreenPosition() {
		return false;
	}

	/**
	 * Does nothing here. Subclasses may override it.
	 */
	public void move(final int direction, final int distance) {
	}

	public void setPosition(final int posX, final int posY) {
		this.posX = posX;
		this.posY = posY;
	}

	/**
	 * Draws at the stored position. Unlike drawAt, it can be overridden.
	 */
	public void draw(final Graphics graphics) {
		this.drawAt(graphics, this.posX, this.posY);
	}

	/**
	 * The clip is first reset to the whole screen. Each part then sets the clip to its own box
	 * before drawing, so its image shows only inside its region. The clip stays at the last part's
	 * box on return, so a caller that draws afterwards must set its own. Every part offset is
	 * added to x and y.
	 */
	public final void drawAt(final Graphics graphics, final int x, final int y) {
		graphics.setClip(0, 0, Screen2.width, Screen2.height);
		// Data is reached by index. sequences[sequence][frame] picks a frames entry, and frames
		// lists that frame's parts. parts[part] is {regions index, x offset, y offset, mode}, and
		// regions[region] is {source x, source y, width, height, image index}. Parts draw in list
		// order, so later ones land on top.
		for (int i = 0; i < this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]].length; ++i) {
			// Each mode moves the region by a different amount from the part offset. Mode 3 moves
			// it left by width and up by height, 1 up by height, 2 left by width, and 0 and 4 not
			// at all. With offset (5, 10), a 20 by 30 region and mode 3, the top-left is at (x -
			// 15, y - 20).
			if (this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][3] == 3) {
				// Mode 3 clip box: the part offset minus the region's width and height, sized to
				// the region's own width and height.
				graphics.setClip(
						x + this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][1] - this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][2], y + this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][2] - this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][3], this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][2],
						this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][3]);
				// GraphicsUtil.drawRegionImage receives the bank image, the region's source x, y,
				// width and height, the same top-left as the clip, and the mode as its last
				// argument.
				GraphicsUtil.drawRegionImage(graphics, this.animData.images[this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][4]], this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][0], this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][1], this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][2], this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][3], x + this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][1] - this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][2], y + this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][2] - this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][3], this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][3]);
			} else if (this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][3] == 1) {
				// Mode 1 pulls only y up, by the region height; x stays at the offset.
				graphics.setClip(
						x + this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][1], y + this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][2] - this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][3], this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][2],
						this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][3]);
				GraphicsUtil.drawRegionImage(graphics, this.animData.images[this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][4]], this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][0], this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][1], this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][2], this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][3], x + this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][1], y + this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][2] - this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][3], this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][3]);
			} else if (this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][3] == 2) {
				// Mode 2 pulls only x left, by the region width; y stays at the offset.
				graphics.setClip(
						x + this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][1] - this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][2], y + this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][2], this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][2],
						this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][3]);
				GraphicsUtil.drawRegionImage(graphics, this.animData.images[this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][4]], this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][0], this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][1], this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][2], this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][3], x + this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][1] - this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][2], y + this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][2], this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][3]);
			} else if (this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][3] == 5) {
				// Modes 4 to 7 swap the clip size: the clip is as wide as the region is tall and
				// as tall as it is wide. Mode 5 pulls x left by the region height and leaves y.
				// With offset (5, 10), a 20 by 30 region gives a 30 by 20 clip at (x - 25, y +
				// 10).
				graphics.setClip(
						x + this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][1] - this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][3], y + this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][2], this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][3],
						this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][2]);
				// The source rectangle passed on stays width by height as stored. Only the clip
				// and the placement use the swapped sizes.
				GraphicsUtil.drawRegionImage(graphics, this.animData.images[this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][4]], this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][0], this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][1], this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][2], this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][3], x + this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][1] - this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][3], y + this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][2], this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][3]);
			} else if (this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][3] == 6) {
				// Mode 6 leaves x alone and pulls y up by the region width.
				graphics.setClip(
						x + this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][1], y + this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][2] - this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][2], this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][3],
						this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][2]);
				GraphicsUtil.drawRegionImage(graphics, this.animData.images[this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][4]], this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][0], this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][1], this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][2], this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][3], x + this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][1], y + this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][2] - this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][2], this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][3]);
			} else if (this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][3] == 7) {
				// Mode 7 pulls x left by the region height and y up by the region width.
				graphics.setClip(
						x + this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][1] - this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][3], y + this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][2] - this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][2], this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][3],
						this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][2]);
				GraphicsUtil.drawRegionImage(graphics, this.animData.images[this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][4]], this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][0], this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][1], this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][2], this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][3], x + this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][1] - this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][3], y + this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][2] - this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][2], this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][3]);
			} else if (this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][3] == 4) {
				// Mode 4 swaps the clip size like modes 5 to 7 but moves neither coordinate.
				graphics.setClip(
						x + this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][1], y + this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][2], this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][3],
						this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][2]);
				GraphicsUtil.drawRegionImage(graphics, this.animData.images[this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][4]], this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][0], this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][1], this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][2], this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][3], x + this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][1], y + this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][2], this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][3]);
			} else if (this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][3] == 0) {
				// Mode 0 is the only branch that calls Graphics.drawImage directly, with anchor 0,
				// which MIDP treats as top-left. A mode outside 0 to 7 matches no branch, and that
				// part is not drawn.
				graphics.setClip(
						x + this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][1], y + this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][2], this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][2],
						this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][3]);
				// The whole image is placed so that its point (source x, source y) falls on the
				// part offset, and the clip set just before hides everything outside the region.
				// With source (40, 8) and offset (5, 10), the image's top-left goes to (x - 35, y
				// + 2).
				graphics.drawImage(this.animData.images[this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][4]], x + this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][1] - this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][0], y + this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][2] - this.animData.regions[this.animData.parts[this.animData.frames[this.animData.sequences[this.sequenceIndex][this.frameIndex]][i]][0]][1], 0);
			}
		}
	}

	/**
	 * Java's % keeps the sign of n, so n must be non-negative. With 4 sequences, n = 6 picks
	 * sequence 2. The frame always restarts at 0, even when n names the current sequence.
	 */
	public final void setSequence(final int n) {
		this.sequenceIndex = n % this.animData.sequences.length;
		this.frameIndex = 0;
	}

	/**
	 * Wraps n into the current sequence's length, so with a 5-frame sequence n = 7 gives frame 2.
	 * Set the sequence first, because the length comes from sequenceIndex.
	 */
	public final void setFrame(final int n) {
		this.frameIndex = n % this.animData.sequences[this.sequenceIndex].length;
	}

	/**
	 * Steps one frame and wraps, returning true on the step that lands back on frame 0. For a
	 * 3-frame sequence the calls give frames 1, 2 and 0, and only the third returns true. A
	 * one-frame sequence returns true every time.
	 */
	public final boolean advanceFrame() {
		++this.frameIndex;
		this.frameIndex %= this.animData.sequences[this.sequenceIndex].length;
		return this.frameIndex == 0;
	}

	/**
	 * True whenever the cursor sits on frame 0, which includes right after setSequence and before
	 * any advance.
	 */
	public final boolean isSequenceEnd() {
		return this.frameIndex == 0;
	}

	/**
	 * Subtracts one from the shared count. Only at zero does it call releaseUnused, drop the cache
	 * entry and clear animData, so a later load of that name reads the file again. Above zero this
	 * sprite keeps its reference, and another call would subtract again.
	 */
	public void release() {
		if (this.animData != null) {
			if (--this.animData.refCount == 0) {
				this.animData.releaseUnused();
				dataCache.remove(this.animData.label);
				this.animData = null;
				System.gc();
			}
		}
	}

	/**
	 * On a hit the sprite shares the cached bank. On a miss the new bank enters dataCache before
	 * any reading, so the header and body are written into the cached object. Both readers catch
	 * their own exceptions, so a failed read still leaves the bank cached and counted with
	 * whatever fields were filled. Either path ends by adding one to refCount.
	 */
	public static final void loadAnimation(final String resourceName, final AnimSprite animSprite) {
		if (dataCache.containsKey(resourceName)) {
			animSprite.animData = (ResourceBank) dataCache.get(resourceName);
			++animSprite.animData.refCount;
		} else {
			animSprite.newData = new ResourceBank();
			animSprite.newData.label = resourceName;
			dataCache.put(resourceName, animSprite.newData);
			final DataInputStream dataInputStream = new DataInputStream(new Object().getClass().getResourceAsStream(resourceName + ".x"));
			// readHeader must run before readBodyData because they share one stream and the body
			// follows the header in the file.
			readHeader(resourceName, animSprite.newData, dataInputStream);
			readBodyData(resourceName, animSprite.newData, dataInputStream);
			try {
				dataInputStream.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			animSprite.animData = animSprite.newData;
			++animSprite.animData.refCount;
		}
	}

	/**
	 * Header layout: a byte with the image count, that many UTF image names, a short with the
	 * region count, then for each region a byte image index and four shorts. The count byte is
	 * signed, so at most 127 images. Any exception is caught and printed with the resource name,
	 * leaving the fields after the failure unset.
	 */
	private static final void readHeader(final String resourceName, final ResourceBank resourceBank, final DataInputStream dataInputStream) {
		try {
			resourceBank.images = new Image[dataInputStream.readByte()];
			resourceBank.keys = new String[resourceBank.images.length];
			// Each name is resolved through ResourceBank's static cachedKeys, cachedImages and
			// cachedRefCounts, three parallel arrays that share one index.
			for (int i = 0; i < resourceBank.images.length; ++i) {
				resourceBank.keys[i] = dataInputStream.readUTF();
				if (ResourceBank.cachedImages != null) {
					boolean found = false;
					// Linear search by string equality. On a match the bank shares the existing
					// Image, and that image's count goes up by one.
					for (int j = 0; j < ResourceBank.cachedKeys.length; ++j) {
						if (ResourceBank.cachedKeys[j].equals(resourceBank.keys[i])) {
							resourceBank.images[i] = ResourceBank.cachedImages[j];
							++ResourceBank.cachedRefCounts[j];
							found = true;
							break;
						}
					}
					if (!found) {
						// grow the shared image cache by one slot
						final Image[] oldImages = ResourceBank.cachedImages;
						// Each miss copies all three arrays into new ones one slot longer, and the
						// new name lands in the last slot, at index oldImages.length, with count
						// 1. With 3 cached names, the arrays become length 4 and the new image
						// sits at index 3.
						ResourceBank.cachedImages = new Image[ResourceBank.cachedImages.length + 1];
						final String[] oldKeys = ResourceBank.cachedKeys;
						ResourceBank.cachedKeys = new String[ResourceBank.cachedImages.length];
						final int[] oldRefCounts = ResourceBank.cachedRefCounts;
						ResourceBank.cachedRefCounts = new int[ResourceBank.cachedImages.length];
						for (int k = 0; k < oldKeys.length; ++k) {
							ResourceBank.cachedImages[k] = oldImages[k];
							ResourceBank.cachedKeys[k] = oldKeys[k];
							ResourceBank.cachedRefCounts[k] = oldRefCounts[k];
						}
						ResourceBank.cachedRefCounts[oldImages.length] = 1;
						ResourceBank.cachedKeys[oldImages.length] = resourceBank.keys[i];
						// Image files live under /animationFile/ as the name plus ".png". The
						// Image is stored in the shared slot first and then referenced from this
						// bank.
						ResourceBank.cachedImages[oldImages.length] = GraphicsUtil.loadImage("/animationFile/" + resourceBank.keys[i] + ".png");
						resourceBank.images[i] = ResourceBank.cachedImages[oldImages.length];
					}
				} else {
					// Used only while the shared arrays are still null: the three arrays are
					// created with one slot instead of being grown.
					ResourceBank.cachedImages = new Image[1];
					ResourceBank.cachedKeys = new String[1];
					ResourceBank.cachedRefCounts = new int[1];
					ResourceBank.cachedImages[0] = GraphicsUtil.loadImage("/animationFile/" + resourceBank.keys[i] + ".png");
					ResourceBank.cachedKeys[0] = resourceBank.keys[i];
					resourceBank.images[i] = ResourceBank.cachedImages[0];
					ResourceBank.cachedRefCounts[0] = 1;
				}
			}
			resourceBank.regions = null;
			// The image index is read first but stored last: index 4 holds the image, and 0 to 3
			// hold source x, source y, width and height. A negative count throws and is caught
			// below.
			resourceBank.regions = new short[dataInputStream.readShort()][5];
			for (int l = 0; l < resourceBank.regions.length; ++l) {
				resourceBank.regions[l][4] = dataInputStream.readByte();
				resourceBank.regions[l][0] = dataInputStream.readShort();
				resourceBank.regions[l][1] = dataInputStream.readShort();
				resourceBank.regions[l][2] = dataInputStream.readShort();
				resourceBank.regions[l][3] = dataInputStream.readShort();
			}
		} catch (Exception ex) {
			System.out.println(resourceName + "加载头文件错误");
		}
	}

	/**
	 * Body layout after the header: a short part count, then four shorts per part (region index, x
	 * offset, y offset, mode). Next comes a short frame count, then for each frame a short length
	 * and that many part indices. Last comes a short sequence count, then for each sequence a
	 * short length and that many frame indices. Counts are signed shorts, so no list holds more
	 * than 32767 entries.
	 */
	private static final void readBodyData(final String resourceName, final ResourceBank resourceBank, final DataInputStream dataInputStream) {
		try {
			resourceBank.parts = null;
			resourceBank.parts = new short[dataInputStream.readShort()][4];
			for (int i = 0; i < resourceBank.parts.length; ++i) {
				resourceBank.parts[i][0] = dataInputStream.readShort();
				resourceBank.parts[i][1] = dataInputStream.readShort();
				resourceBank.parts[i][2] = dataInputStream.readShort();
				resourceBank.parts[i][3] = dataInputStream.readShort();
			}
			// Frames and sequences are ragged arrays, so each frame can list a different number of
			// parts and each sequence a different number of frames.
			resourceBank.frames = new short[dataInputStream.readShort()][];
			for (int j = 0; j < resourceBank.frames.length; ++j) {
				resourceBank.frames[j] = new short[dataInputStream.readShort()];
				for (int k = 0; k < resourceBank.frames[j].length; ++k) {
					resourceBank.frames[j][k] = dataInputStream.readShort();
				}
			}
			resourceBank.sequences = new short[dataInputStream.readShort()][];
			for (int l = 0; l < resourceBank.sequences.length; ++l) {
				resourceBank.sequences[l] = new short[dataInputStream.readShort()];
				for (int m = 0; m < resourceBank.sequences[l].length; ++m) {
					resourceBank.sequences[l][m] = dataInputStream.readShort();
				}
			}
			System.gc();
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println(resourceName + "加载文件数据错误");
		}
	}
}
