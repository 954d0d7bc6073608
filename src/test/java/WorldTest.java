/*
 * Each test hands the inherited run the class name unnamed.WorldJobs and one of its job names;
 * whether the test passes depends only on what run does with that job.
 */
import org.junit.Test;

public class WorldTest extends GameHarness {

	@Test
	public void partyWalksTrailsStopsAndTalks() throws Throwable {
		run("unnamed.WorldJobs", "walk");
	}

	@Test
	public void encounterStartsABattleThatEndsOnTheMap() throws Throwable {
		run("unnamed.WorldJobs", "encounter");
	}

	@Test
	public void softKeysOpenAndCloseMenuAndMall() throws Throwable {
		run("unnamed.WorldJobs", "overlays");
	}

	@Test
	public void newGameStartsCleanAndItsPrologueIsReleased() throws Throwable {
		run("unnamed.WorldJobs", "freshGame");
	}
}
