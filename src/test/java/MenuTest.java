import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game menu and save and load, played through the world scene's left soft key.
 * In name order the first test plays a new game and saves a slot, so the later ones can start
 * from that slot instead of the intro.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameHarness {

	@Test(timeout = 300000)
	public void j12EveryTabDoesItsWork() throws Throwable {
		run("unnamed.MenuJobs", "tabs");
	}

	@Test(timeout = 300000)
	public void j13SavedSlotSurvivesARestartAndLoadsBack() throws Throwable {
		run("unnamed.MenuJobs", "saveRestartLoad");
	}

	@Test(timeout = 300000)
	public void menuRulesLevelSellPriceUpgradeAndQuestList() throws Throwable {
		run("unnamed.MenuJobs", "rules");
	}
}
