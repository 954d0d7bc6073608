import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Battles and the rules they rest on, played on a new game of their own. In name order
 * the tests that end on the map come first, then the two that end on the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends GameHarness {

	@BeforeClass
	@AfterClass
	public static void endGame() throws Throwable {
		if (midlet != null && MIDletBridge.getCurrentMIDlet() == midlet) {
			run("unnamed.BattleJobs", "quit");
			for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
				Thread.sleep(100);
			}
		}
	}

	@Test(timeout = 300000)
	public void burnTicksEachRoundThenExpiresAndLevelUpOnVictory() throws Throwable {
		run("unnamed.BattleJobs", "burnAndLevelUp");
	}

	@Test(timeout = 300000)
	public void hitsDefendHalvesDodgeAndImmunityBlock() throws Throwable {
		run("unnamed.BattleJobs", "hitRules");
	}

	@Test(timeout = 300000)
	public void j08RandomBattleWonToTheRewardsAndTheMap() throws Throwable {
		run("unnamed.BattleJobs", "winRandomBattle");
	}

	@Test(timeout = 300000)
	public void j10LostBattleShowsGameOverAndOkGoesToTheMainMenu() throws Throwable {
		run("unnamed.BattleJobs", "loseRandomBattle");
	}

	@Test(timeout = 300000)
	public void reviveDeclinedLeadsToGameOver() throws Throwable {
		run("unnamed.BattleJobs", "declineRevive");
	}
}
