import java.io.File;
import java.lang.reflect.InvocationTargetException;

import javax.microedition.midlet.MIDlet;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Starts the real controller.GameMIDlet headless in MicroEmulator and runs the checks of
 * unnamed.Jobs inside the MIDlet's own class loader, where the game's classes live. A test that
 * ends the MIDlet gets it started anew for the next one.
 */
public class GameTest {
	private static MIDlet midlet;
	private static ClassLoader loader;

	@Before
	public void startGame() throws Throwable {
		if (midlet != null && MIDletBridge.getCurrentMIDlet() == midlet) {
			return;
		}
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] {"controller.GameMIDlet"});
		midlet = MIDletBridge.getCurrentMIDlet();
		loader = midlet.getClass().getClassLoader();
		((MIDletClassLoader) loader).addURL(new File("target/test-classes").toURI().toURL());
		job("toMainMenu");
	}

	static void job(final String name) throws Throwable {
		try {
			loader.loadClass("unnamed.Jobs").getMethod(name).invoke(null);
		} catch (InvocationTargetException ex) {
			throw ex.getCause();
		}
	}

	@Test
	public void startRunsTheLoopAndExitEndsTheMidlet() throws Throwable {
		job("start");
		for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
			Thread.sleep(100);
		}
		Assert.assertNotSame("exit did not end the MIDlet", midlet, MIDletBridge.getCurrentMIDlet());
	}
}
