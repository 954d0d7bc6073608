import org.junit.Test;

/**
 * The prologue, the map entries' scripts, the story battle, the mini-game, the 关卡 gate and
 * the script runner's rules (checks in unnamed.ScriptJobs).
 */
public class ScriptTest extends GameHarness {

	@Test
	public void newGameBuildsThePartyAndPlaysTheTutorialIntoTheWorld() throws Throwable {
		run("unnamed.ScriptJobs", "newGame");
	}

	@Test
	public void masterGivesTheQuestAndWinningTheStoryBattleCompletesIt() throws Throwable {
		run("unnamed.ScriptJobs", "questAndStoryWin");
	}

	@Test
	public void losingTheStoryBattleGoesOnAtTheLossLine() throws Throwable {
		run("unnamed.ScriptJobs", "storyLoss");
	}

	@Test
	public void stoneTabletStartsTheMiniGameAndLeavingItReturnsToTheWorld() throws Throwable {
		run("unnamed.ScriptJobs", "miniGame");
	}

	@Test
	public void gateDeclinedReleasesTheEventAndBoughtLetsTheStoryGoOn() throws Throwable {
		run("unnamed.ScriptJobs", "gate");
	}

	@Test
	public void scriptsRunInOrderJumpOnFlagsAndWaitForTheDialog() throws Throwable {
		run("unnamed.ScriptJobs", "runnerRules");
	}
}
