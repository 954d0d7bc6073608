package unnamed;

import java.lang.reflect.Field;
import java.util.Vector;

import controller.GameMIDlet;
import controller.Payment;

/**
 * The mall and the paid items in battle, played through the world scene.
 */
public final class ShopJobs {

	/**
	 * A new game from the main menu, through the intro and the prologue battle (OK on every
	 * prompt), until the party stands on the map; a game already on the map is kept.
	 */
	public static void toWorld() throws Exception {
		if (!(GameView.scene instanceof StageScene)) {
			Play.toMainMenu();
			Play.press(-5);
		}
		for (int i = 0; i < 1500 && !onMap(); i++) {
			if (GameView.scene instanceof StageScene) {
				Play.press(-5);
			} else {
				Play.frames(1);
			}
		}
		Play.check(onMap(), "no way onto the map: " + GameView.scene + " mode " + GameData.mode);
	}

	private static boolean onMap() {
		return GameView.scene instanceof StageScene && GameData.mode == 0 && !PlayerProfile.isBusy() && !Screen2.shopOpen;
	}

	/**
	 * In the open mall: the cursor to the item, then OK.
	 */
	private static void pick(final int item) throws Exception {
		for (int i = 0; i < 6; i++) {
			Play.press(-1);
		}
		for (int i = 0; i < item; i++) {
			Play.press(-2);
		}
		Play.press(-5);
	}

	/**
	 * From the mall: item, send, back to the list.
	 */
	private static void buy(final int item) throws Exception {
		pick(item);
		Play.check(Screen2.shopOpen && ShopScreen.selectedItem == item, "item " + item + " opened no purchase screen");
		Play.press(-6);
		Play.check(Screen2.sendSucceeded, "item " + item + " was not sent");
		Play.press(-7);
		Play.check(!Screen2.shopOpen && GameData.mode == 3, "back from item " + item + " did not show the mall");
	}

	/**
	 * The item is refused with the popup text, no purchase screen; any key clears the popup.
	 */
	private static void refused(final int item, final String text) throws Exception {
		pick(item);
		Play.check(!Screen2.shopOpen && text.equals(ShopMenu.message), "item " + item + ": expected popup " + text + " but " + ShopMenu.message + ", shop " + Screen2.shopOpen);
		Play.press(-5);
	}

	/**
	 * The right soft key opens the mall, 20000金钱 is sent for, the gold lands, the purchase
	 * record 3 is written and the start of the game reads it back; the right soft key closes it.
	 */
	public static void buyGold() throws Exception {
		toWorld();
		final int gold = GameMenu.gold;
		Play.press(-7);
		Play.check(GameData.mode == 3 && ShopMenu.images != null, "the right soft key opened no mall");
		pick(0);
		Play.check(Screen2.shopOpen && ShopScreen.selectedItem == 0, "20000金钱 opened no purchase screen");
		final String[] target = DeviceInfo.getSmsTarget(1);
		Play.check(GameView.shopScreen.address.equals(target[1]) && GameView.shopScreen.message.startsWith(target[0] + " "), "pay mode 0 SMS not built from DeviceInfo: " + GameView.shopScreen.message + " to " + GameView.shopScreen.address);
		Play.press(-6);
		Play.check(Screen2.sendSucceeded && GameMenu.gold == gold + 20000, "gold " + gold + " -> " + GameMenu.gold);
		final byte[] record = SaveStore.read(3);
		Play.check(record != null && record.length == 18 && record[0] == ShopScreen.sentTotals[0], "record 3 not written");
		Play.press(-7);
		Play.press(-7);
		Play.check(GameData.mode == 0 && ShopMenu.images == null, "the right soft key did not close the mall");
		final int bought = ShopScreen.sentTotals[0];
		ShopScreen.sentTotals[0] = 0;
		Play.check(new TitleScene(GameMIDlet.instance).advance() && ShopScreen.sentTotals[0] == bought, "record 3 not read back at start");
	}

	/**
	 * Buy limits: 双倍经验 and 双倍金钱 once, 霸王酒 three times (rage cap 400, 700, 1000), gold and
	 * 连升5级 without limit, but 连升5级 not once a member is at level 95.
	 */
	public static void limits() throws Exception {
		toWorld();
		for (int i = 1; i < 4; i++) {
			ShopScreen.sentTotals[i] = 0;
		}
		Play.press(-7);
		final int gold = GameMenu.gold;
		buy(0);
		buy(0);
		Play.check(GameMenu.gold == gold + 40000, "a second 20000金钱 was not granted");
		buy(1);
		refused(1, "已购买");
		buy(3);
		refused(3, "已购买");
		final int[] caps = {400, 700, 1000};
		for (int n = 0; n < 3; n++) {
			buy(2);
			for (int p = 0; p < GameData.players.length; p++) {
				Play.check(GameData.players[p].maxEnergy == caps[n], "霸王酒 " + (n + 1) + ": rage cap " + GameData.players[p].maxEnergy);
			}
		}
		refused(2, "已购买");
		final int[] levels = new int[GameData.players.length];
		for (int p = 0; p < levels.length; p++) {
			levels[p] = GameData.players[p].level;
		}
		buy(4);
		for (int p = 0; p < levels.length; p++) {
			Play.check(GameData.players[p].level == levels[p] + 5, "连升5级: level " + levels[p] + " -> " + GameData.players[p].level);
		}
		final int level = GameData.players[levels.length - 1].level;
		GameData.players[levels.length - 1].level = 95;
		refused(4, "已达上限无法购买");
		GameData.players[levels.length - 1].level = level;
		Play.press(-7);
		Play.check(GameData.mode == 0, "the mall did not close");
	}

	/**
	 * Pay mode 1: opening an item asks the billing SDK once for the SMS, and one send grants it.
	 */
	public static void payMode1() throws Exception {
		toWorld();
		final int[] asked = new int[3];
		System.setProperty("paymode", "1");
		final Payment plain = GameMIDlet.payment;
		GameMIDlet.payment = new Payment() {
			public String[] createSms(final int serviceId, final int channelId) {
				asked[0]++;
				asked[1] = serviceId;
				asked[2] = channelId;
				return super.createSms(serviceId, channelId);
			}
		};
		try {
			final int gold = GameMenu.gold;
			final int counted = ShopScreen.sentCounts[0];
			Play.press(-7);
			pick(0);
			final String[] sms = plain.createSms(5, 157);
			Play.check(asked[0] == 1 && asked[1] == 5 && asked[2] == 157, "billing asked " + asked[0] + " times for " + asked[1] + "/" + asked[2]);
			Play.check(GameView.shopScreen.message.equals(sms[0]) && GameView.shopScreen.address.equals(sms[1]), "SMS not the billing SDK's: " + GameView.shopScreen.message);
			Play.press(-6);
			Play.check(GameMenu.gold == gold + 20000 && asked[0] == 1 && ShopScreen.sentCounts[0] == counted, "one send in pay mode 1: gold " + gold + " -> " + GameMenu.gold + ", asked " + asked[0]);
			Play.press(-7);
			Play.press(-7);
		} finally {
			GameMIDlet.payment = plain;
			System.getProperties().remove("paymode");
		}
	}

	/**
	 * Steps left and right on the map until a random battle starts, then waits for the first
	 * command wheel.
	 */
	private static void toRandomBattle() throws Exception {
		final int[] dirs = {-3, -4, -4, -3};
		for (int i = 0; i < 60 && GameData.mode == 0; i++) {
			Play.press(dirs[i % 4]);
			Play.frames(4);
		}
		Play.check(GameData.mode == 1 && BattleScene.randomEncounter, "no random battle while walking");
		for (int i = 0; i < 300 && !commandWheel(); i++) {
			Play.frames(1);
		}
		Play.check(commandWheel(), "no command wheel in the battle");
	}

	private static boolean commandWheel() {
		return GameData.mode == 1 && BattleScene.actionQueue.actionTypes[0] == 1 && !BattleScene.actionQueue.actionDone[0];
	}

	/**
	 * After an instant kill: every monster down, each hero's victory gold added, back on the map.
	 */
	private static void slainAndRewarded(final String what) throws Exception {
		final int gold = GameMenu.gold;
		final int reward = BattleScene.goldReward * BattleScene.heroes.length;
		final Enemy[] monsters = BattleScene.monsters;
		for (int i = 0; i < 400 && BattleScene.actionQueue.actionTypes[0] != 14; i++) {
			Play.frames(1);
		}
		Play.check(BattleScene.actionQueue.actionTypes[0] == 14, what + ": no victory, action " + BattleScene.actionQueue.actionTypes[0]);
		for (int i = 0; i < monsters.length; i++) {
			Play.check(!monsters[i].collidable, what + ": monster " + i + " still stands");
		}
		for (int i = 0; i < 100 && GameData.mode == 1; i++) {
			Play.press(-5);
		}
		Play.check(GameData.mode == 0, what + ": the battle did not end");
		Play.check(reward > 0 && GameMenu.gold == gold + reward, what + ": gold " + gold + " -> " + GameMenu.gold + ", reward " + reward);
	}

	/**
	 * 御剑飞行 bought in the mall ("按1号键开启"), then key 1 in a random battle slays every
	 * monster with the rewards; once 关卡 is bought, 千钧破 on the left soft key does the same.
	 */
	public static void instantKills() throws Exception {
		toWorld();
		ShopScreen.sentTotals[5] = 0;
		Play.press(-7);
		buy(5);
		Play.check(ShopScreen.sentTotals[5] == 1 && dialogText().indexOf("按1号键开启") >= 0, "御剑飞行 not bought or no hint: " + dialogText());
		Play.press(-5);
		refused(5, "已购买");
		Play.press(-7);
		toRandomBattle();
		Play.press(49);
		slainAndRewarded("御剑飞行");
		ShopScreen.sentTotals[7] = 1;
		try {
			toRandomBattle();
			Play.press(-6);
			Play.check(Screen2.shopOpen && ShopScreen.selectedItem == 8, "the left soft key did not offer 千钧破");
			Play.press(-6);
			Play.check(!Screen2.shopOpen, "千钧破 did not close the purchase screen");
			slainAndRewarded("千钧破");
		} finally {
			ShopScreen.sentTotals[7] = 0;
		}
	}

	/**
	 * What PlayerProfile's dialog box shows.
	 */
	private static String dialogText() throws Exception {
		final Field field = PlayerProfile.class.getDeclaredField("lines");
		field.setAccessible(true);
		final Vector lines = (Vector) field.get(null);
		final StringBuffer text = new StringBuffer();
		for (int i = 0; lines != null && i < lines.size(); i++) {
			text.append(lines.elementAt(i));
		}
		return text.toString();
	}

	/**
	 * Ends the game as the main menu's exit does.
	 */
	public static void quit() {
		GameMIDlet.instance.stop();
	}
}
