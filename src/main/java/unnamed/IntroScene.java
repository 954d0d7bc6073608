/*
 * Plays an intro in three stages: scrolling story text, then panels sliding open to show a title
 * image, then a panning backdrop with a second image, with fades through black between them and a
 * hand-over to scene 4 at the end. advance is called repeatedly to load the assets, and it returns
 * true at step 20. update then moves stage, fade and the scroll values on each frame, and render
 * draws from that state alone. A negative fade sets how dark the black overlay is, and a positive
 * fade sets how much of the decoded image shows.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IntroScene extends Scene {

	private Image[] opImages = null;
	/**
	 * fade runs from -20 (fully black overlay) up to 21, and fadeDir is its change of +1 or -1 per
	 * frame. textY is the text scroll in stage 0 and the slide offset of the first image in stage
	 * 1.
	 */
	private int stage = 0, fade = 0, fadeDir = 0, scrollX = 0, textY = 0, leftPanelOffset = 0, rightPanelOffset = 0, frameCounter = 0;
	private boolean panningRight = true; 
	/**
	 * pixels holds the ARGB of the image being faded in, and pixelAlpha holds its original alpha
	 * times 1000. overlay is one black band 18 rows high, which render repeats ten times to cover
	 * the 180-pixel view.
	 */
	private int[] pixels = null, pixelAlpha = null, overlay = null;
	
	private Vector lines = new Vector();

	public IntroScene(GameView manager) { this.manager = manager; }


	public final void onKey(int key) {}

	public final void onKeyReleased(int key) {}

	public final void update() {
		int k;
		switch (stage) {
		case 0: 
			textY += 2;
			// Both sides are always even, so the 2-pixel steps hit the target exactly. At that
			// point the last line is at y 132, because 250 + (n-1)*18 - (n*18 + 100) = 132.
			if (textY == lines.size() * 18 + 100) {
				fade = -1; fadeDir = -1;
			}
			if (fade < 0) {
				fade += fadeDir;
				for (k = 0; k < overlay.length; k++) {
					// The alpha is 127500 * -fade / 10000, so fade -20 gives 255 (opaque black)
					// and fade -1 gives 12. The colour bits stay zero.
					overlay[k] = ((127500 * (- fade)) / 10000) << 24;
				}
				if (fade <= -20) {
					textY = 0;
					fadeDir = 1;
					stage = 1;
				}
			}
			break;
		case 1: 
			if (fade >= 0) {
				// The panels open in order: the left one slides off by 18 per frame, then the
				// right one moves along with the first image, and the title fade starts only once
				// textY reaches 300.
				if (leftPanelOffset < opImages[3].getWidth()) {
					leftPanelOffset += 18;
				} else {
					if (rightPanelOffset < opImages[4].getWidth()) {
						rightPanelOffset += 18;
					}
					if (textY < 300) {
						textY += 5;
					} else {
						// fade climbs to 21 and then falls. The alpha is rewritten only below 10,
						// where pixelAlpha * fade / 10000 works out to alpha * fade / 10; for
						// example, alpha 255 at fade 5 becomes 127.
						fade += fadeDir;
						if (fade > 20) {
							fadeDir = -1;
						}
						if (fade < 10) {
							for (k = 0; k < pixels.length; k++) {
								if (pixelAlpha[k] != 0) {
									pixels[k] = (pixels[k] & 0xFFFFFF) | ((pixelAlpha[k] * fade / 10000) << 24);
								}
							}
						}
					}
				}
			}
			// Once the title fade passes zero, fade is negative and this branch darkens the view.
			// At -20 the stage-2 image is decoded the same way as in advance, and stage 2 begins
			// fading in.
			if (fade < 0) {
				fade += fadeDir;
				for (k = 0; k < overlay.length; k++) {
					overlay[k] = ((127500 * (- fade) / 10000) << 24);
				}
				if (fade <= -20) {
					pixels = null;
					pixels = new int[opImages[7].getWidth() * opImages[7].getHeight()];
					pixelAlpha = null;
					pixelAlpha = new int[pixels.length];
					(opImages[7]).getRGB(pixels, 0, opImages[7].getWidth(), 0, 0, opImages[7].getWidth(), opImages[7].getHeight());
					opImages[7] = null;

					// keep the original alpha of visible pixels so they can be faded in later
					for (k = 0; k < pixels.length; k ++) {
						if ((pixels[k] & 0xFF000000) != 0) {
							pixelAlpha[k] = (((pixels[k] >> 24) & 255) * 10000) / 10;
							pixels[k] &= 0x1FFFFFF;
						}
					}
					fadeDir = 1;
					stage = 2;
				}
			}
			break;
		case 2: 
			if (fade < 0) {
				fade += fadeDir;
				for (k = 0; k < overlay.length; k++) {
					overlay[k] = ((127500 * (- fade)) / 10000) << 24;
				}
				// During a fade-in, fade jumps from -1 to 1 and skips 0, so the next frame goes
				// straight into the image fade and not into the panning.
				if (fadeDir > 0 && fade == -1) {
					fade = 1;
					return;
				}
				// Only the closing fade can reach -20 here, because it runs with fadeDir -1. Stage
				// 5 has no branch in update or render, so only the black bars remain.
				if (fade <= -20) {
					fadeDir = 1;
					stage = 5;
					manager.switchScene(4);
				}
				return;
			} else if (fade > 0) {
				fade += fadeDir;
				if (fade > 20) {
					fadeDir = -1;
				}
				if (fade < 10) {
					for (k = 0; k < pixels.length; k++) {
						if (pixelAlpha[k] != 0) {
							pixels[k] = (pixels[k] & 0xFFFFFF) | ((pixelAlpha[k] * fade / 10000) << 24);
						}
					}
				}
				return;
			}
			// The backdrop pans right 5 pixels per frame from 0 to 240, then left 10 per frame to
			// 170. Both targets are multiples of their step, so the equality tests are met.
			// Reaching 170 starts the closing fade while fadeDir is still -1.
			if (panningRight) {
				if (scrollX == 240) {
					panningRight = false;
				}
				if (scrollX < 240) {
					scrollX+=5;
				}
			} else {
				if (scrollX == 170) {
					fade = -1;
					break;
				}
				if (scrollX > 170) {
					scrollX-=10;
				}
			}
			break;
		}
		frameCounter++;
		if (frameCounter > 100000) {
			frameCounter = 0;
		}
	}
	

	/**
	 * Each call does the work for the current step and then increments it. Only steps 0, 4 and 7
	 * do any work, and the call at step 20 returns true without incrementing.
	 */
	public final boolean advance() {
		switch (this.step) {
		case 0:
			opImages = new Image[8];
			opImages[0] = GraphicsUtil.loadImage("/opimage/op0.png");
			opImages[1] = GraphicsUtil.loadImage("/opimage/op1.png");
			opImages[2] = GraphicsUtil.loadImage("/opimage/op2.png");
			opImages[3] = GraphicsUtil.loadImage("/opimage/op3.png");
			opImages[4] = GraphicsUtil.loadImage("/opimage/op4.png");
			opImages[5] = GraphicsUtil.loadImage("/opimage/op5.png");
			opImages[6] = GraphicsUtil.loadImage("/opimage/op6.png");
			opImages[7] = GraphicsUtil.loadImage("/opimage/op7.png");
			break;
		case 4:
			pixels = null;
			pixels = new int[opImages[5].getWidth() * opImages[5].getHeight()];
			pixelAlpha = null;
			pixelAlpha = new int[pixels.length];
			(opImages[5]).getRGB(pixels, 0, opImages[5].getWidth(), 0, 0, opImages[5].getWidth(), opImages[5].getHeight());
			opImages[5] = null;

			for (int i = 0; i < pixels.length; i ++) {
				if ((pixels[i] & 0xFF000000) != 0) {
					pixelAlpha[i] = (((pixels[i] >> 24) & 255) * 10000) / 10;
					// This keeps the colour and only the lowest alpha bit, so the image starts
					// almost invisible until update restores alpha from pixelAlpha.
					pixels[i] &= 0x1FFFFFF;
				}
			}

			// The band starts fully transparent. It is 18 rows high so that render can tile it
			// down the 180-pixel view.
			overlay = new int[Screen2.width * 18];
			for (int i = 0; i < overlay.length; i++) {
				overlay[i] = 0;
			}
			GraphicsUtil.wrapTextByWidth(lines, "所谓修仙之道，讲究人神合一。凡修仙者均需历尽磨难，九九归一，终能仙术大成。修仙有修道，修真，修魔之区别，而成仙亦有散仙，地仙，鬼仙，真仙，天仙，上仙之分类。"
					+ "凡修仙之人，无不希望自己能修成正果，得天下之道，成上乘之仙。"
					+ "在秀美的鹿吴山之上，住着一位得道的无尘仙人，他只身一人带着徒儿瑾瑜在山上修行。"
					+ "时光转瞬即逝，不觉间十余载过去，瑾瑜已然成长为了一个英伟的美少年。", 230);
			break;
		case 7:
			Screen2.music.soundName = "1.mid";
			Screen2.startMode = 0;
			if (Screen2.soundEnabled) {
				Screen2.music.stop();
				Screen2.music.load(-1);
				Screen2.music.start();
			}
			fadeDir = 1;
			// starts in stage 0 with the overlay black, lightening one step per update
			fade = -20;
			stage = 0;
			break;
		case 20: return true;
		}
		step++;
		return false;
	}

	public final void render(Graphics g) {
		// Stage content is drawn first. The black bars over rows 0 to 70 and 250 to 320 come last,
		// so they hide anything outside the band, such as the first image as it slides down.
		g.setClip(0, 0, Screen2.width, Screen2.height);
		switch(stage) {
		case 0: 
			g.setColor(0xFFFFFF);
			g.setClip(0, 70, Screen2.width, 180);
			for(int i = 0; i < lines.size(); i++) {
				// Lines start at y 250, just below the band, and rise with textY at 18 pixels per
				// line, the same spacing update uses for its end test.
				g.drawString((String)lines.elementAt(i), 5, 250 + i * 18 - textY, Graphics.LEFT | Graphics.TOP);
			}
			if (fade < 0) {
				for (int i = 0; i < 10; i++) {
					g.drawRGB(overlay, 0, Screen2.width, 0, 70 + i * 18, Screen2.width, 18, true);
				}
			}
			break;
		case 1: 
			g.drawImage(opImages[0], 0, 250 + textY, Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(opImages[3], -leftPanelOffset, 250, Graphics.BOTTOM | Graphics.LEFT);
			// The right panel is anchored by its right edge, so a growing rightPanelOffset pushes
			// it off the right side while the left panel leaves to the left.
			g.drawImage(opImages[4], Screen2.width + rightPanelOffset, 250, Graphics.BOTTOM | Graphics.RIGHT);
			if (fade > 0) {
				// drawRGB reads rows of 142 values from pixels, so the decoded image must be 142
				// pixels wide. The same rule applies to the 212-wide draw in stage 2.
				g.drawRGB(pixels, 0, 142, 50, 130, 142, 42, true);
			}
			if (fade < 0) {
				for (int i = 0; i < 10; i++) {
					g.drawRGB(overlay, 0, Screen2.width, 0, 70 + i * 18, Screen2.width, 18, true);
				}
			}
			break;
		case 2: 
			g.drawImage(opImages[6], -scrollX, 70, Graphics.TOP | Graphics.LEFT);
			if (fade > 0) {
				g.drawRGB(pixels, 0, 212, 14, 114, 212, 87, true);
			}
			if (fade < 0) {
				for (int i = 0; i < 10; i++) {
					g.drawRGB(overlay, 0, Screen2.width, 0, 70 + i * 18, Screen2.width, 18, true);
				}
			}
			break;
		}
		g.setClip(0, 0, Screen2.width, Screen2.height);
		g.setColor(0);
		g.fillRect(0, 0, Screen2.width, 70);
		g.fillRect(0, 250, Screen2.width, 70);
	}

	/**
	 * Drops every image and pixel buffer and then requests garbage collection.
	 */
	public final void release() {
		for (int i = 0; i < opImages.length; i ++) {
			opImages[i] = null;
		}
		opImages = null;
		pixels = null;
		pixelAlpha = null;
		overlay = null;
		System.gc();
	}

}
