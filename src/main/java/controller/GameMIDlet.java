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

	protected void startApp() {
		if (instance == null) {
			instance = new GameView(this);
		}
		Display.getDisplay(this).setCurrent(instance);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(final boolean unconditional) {
		Screen2.music.stop();
		if (instance != null) {
			instance.stop();
		}
	}
}
