package controller;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameView;
import unnamed.Screen2;

/**
 * The MIDlet: creates the game canvas once and shows it.
 */
public class GameMIDlet extends MIDlet {
	public static GameView instance = null;
	public static Payment payment = new Payment();

	/**
	 * Shows the canvas once. A resume only ends the pause: setting the same canvas again would make
	 * MicroEmulator send its hideNotify after the showNotify and leave the game paused.
	 */
	protected void startApp() {
		if (instance == null) {
			instance = new GameView(this);
			Display.getDisplay(this).setCurrent(instance);
		} else {
			instance.showNotify();
		}
	}

	/**
	 * The game is hidden while paused (MicroEmulator pauses it when its window is minimised).
	 */
	protected void pauseApp() {
		instance.hideNotify();
	}

	protected void destroyApp(final boolean unconditional) {
		Screen2.music.stop();
		if (instance != null) {
			instance.stop();
		}
	}
}
