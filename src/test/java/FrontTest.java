import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The front scenes, pause, music, touch and debug keys as a player meets them, and the key and
 * music rules they rest on.
 */
public class FrontTest extends GameHarness {

	@Test
	public void firstScreenLoadsTheSavedRecords() throws Throwable {
		run("unnamed.FrontJobs", "firstScreen");
	}

	@Test
	public void mainMenuContinuesOnlyASavedSlotAndShowsHelp() throws Throwable {
		run("unnamed.FrontJobs", "mainMenu");
	}

	@Test
	public void loadingReleasesTheOldSceneAndStepsTheNew() throws Throwable {
		run("unnamed.FrontJobs", "loading");
	}

	@Test
	public void introPlaysItsTrackAndStagesThenTheWorld() throws Throwable {
		run("unnamed.FrontJobs", "intro");
	}

	/**
	 * The emulator pauses and resumes the MIDlet when its window is minimised and restored.
	 */
	@Test
	public void hiddenGameWaitsForUpAndResumesTheMusic() throws Throwable {
		run("unnamed.FrontJobs", "beforeHide");
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		run("unnamed.FrontJobs", "hidden");
		MIDletBridge.getMIDletAccess(midlet).startApp();
		run("unnamed.FrontJobs", "shownAgain");
	}

	@Test
	public void menuMusicItemSilencesAndRestarts() throws Throwable {
		run("unnamed.FrontJobs", "musicToggle");
	}

	@Test
	public void cornerTapsAreSoftKeysAndKeyOne() throws Throwable {
		run("unnamed.FrontJobs", "touch");
	}

	@Test
	public void debugKeysSetTheLeaderAndGold() throws Throwable {
		run("unnamed.FrontJobs", "debugKeys");
	}

	@Test
	public void keyCodesStayStable() throws Throwable {
		run("unnamed.FrontJobs", "keys");
	}

	@Test
	public void musicPlayerFollowsStartAndStop() throws Throwable {
		run("unnamed.FrontJobs", "soundPlayer");
	}
}
