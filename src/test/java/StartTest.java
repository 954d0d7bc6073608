/*
 * Asks the inherited run to play unnamed.StartJobs' start job, then checks the harness's MIDlet
 * has stopped being current.
 */
import org.junit.Assert;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest extends GameHarness {

	@Test
	public void startRunsTheLoopAndExitEndsTheMidlet() throws Throwable {
		run("unnamed.StartJobs", "start");
		// Polls at most 50 times, 100 ms apart (about five seconds), and stops as soon as the
		// current MIDlet differs.
		for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
			Thread.sleep(100);
		}
		Assert.assertNotSame("exit did not end the MIDlet", midlet, MIDletBridge.getCurrentMIDlet());
	}
}
