import java.io.File;
import java.lang.reflect.InvocationTargetException;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Starts the real controller.GameMIDlet headless in MicroEmulator and runs the checks of
 * unnamed.Jobs inside the MIDlet's own class loader, where the game's classes live.
 */
public class GameTest {
	private static ClassLoader loader;

	@BeforeClass
	public static void startGame() throws Exception {
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] {"controller.GameMIDlet"});
		final MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		loader = midlet.getClass().getClassLoader();
		((MIDletClassLoader) loader).addURL(new File("target/test-classes").toURI().toURL());
	}

	static void job(final String name) throws Throwable {
		try {
			loader.loadClass("unnamed.Jobs").getMethod(name).invoke(null);
		} catch (InvocationTargetException ex) {
			throw ex.getCause();
		}
	}

	@Test
	public void startShowsTheFirstScreenThenTheMainMenu() throws Throwable {
		job("start");
	}
}
