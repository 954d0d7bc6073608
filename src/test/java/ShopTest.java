import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The mall and the paid items. They play on one new game of their own, which is ended afterwards,
 * so that no purchase reaches another class's game.
 */
public class ShopTest extends GameHarness {

	@BeforeClass
	@AfterClass
	public static void endGame() throws Throwable {
		if (midlet != null && MIDletBridge.getCurrentMIDlet() == midlet) {
			run("unnamed.ShopJobs", "quit");
			for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
				Thread.sleep(100);
			}
		}
	}

	@Test
	public void mallSellsGoldAndKeepsTheRecord() throws Throwable {
		run("unnamed.ShopJobs", "buyGold");
	}

	@Test
	public void buyLimitsAndTheLevelCap() throws Throwable {
		run("unnamed.ShopJobs", "limits");
	}

	@Test
	public void payMode1AsksTheBillingSdkOnce() throws Throwable {
		run("unnamed.ShopJobs", "payMode1");
	}

	@Test
	public void flyingSwordAndThunderEndARandomBattle() throws Throwable {
		run("unnamed.ShopJobs", "instantKills");
	}
}
