import java.io.File;
import java.lang.reflect.InvocationTargetException;

import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Starts the real controller.GameMIDlet headless in MicroEmulator and runs checks written in
 * package unnamed inside the MIDlet's own class loader, where the game's classes live. A test that
 * ends the MIDlet gets it started anew for the next one.
 */
public abstract class GameHarness {
	static MIDlet midlet;
	private static ClassLoader loader;

	@Before
	public void startGame() throws Throwable {
		if (midlet != null && MIDletBridge.getCurrentMIDlet() == midlet) {
			return;
		}
		System.setProperty("java.awt.headless", "true");
		System.setProperty("user.home", new File("target/home").getAbsolutePath());
		Headless.main(new String[] {"--resizableDevice", "240", "320", "controller.GameMIDlet"});
		midlet = MIDletBridge.getCurrentMIDlet();
		loader = midlet.getClass().getClassLoader();
		((MIDletClassLoader) loader).addURL(new File("target/test-classes").toURI().toURL());
		run("unnamed.Play", "toMainMenu");
	}

	/**
	 * Calls the public static method of a class in package unnamed, loaded by the MIDlet's loader.
	 */
	static void run(final String type, final String name) throws Throwable {
		try {
			loader.loadClass(type).getMethod(name).invoke(null);
		} catch (InvocationTargetException ex) {
			throw ex.getCause();
		}
	}
}
