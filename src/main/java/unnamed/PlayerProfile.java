package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Event scripts, the dialog box, the tutorial prompts and the session data.
 *
 * A script is a byte[][], one command per row: [0] the opcode, then its arguments. Commands run in
 * order; a message, a battle, the mini-game and the 关卡 gate make the script wait.
 * -1  end of the script.
 * -7  message: [1] speaker (index into speakers, 0 none), [2..] the text as UTF-16BE byte pairs, the
 *     form ShopScreen builds with GraphicsUtil.encodeUtf16. Waits until OK closes the dialog box.
 * -42 set flag: GameData.flags[[1]] = [2]. This is how the notes read ShopScreen's {-42, 15, 0}, run
 *     when the 关卡 purchase is declined (flag 15, the gate, back to 0); the code says no more.
 * -43 if GameData.flags[[1]] == [2] the script goes on at command [3].
 * -50 new quest [1] (GameMenu.addQuest).
 * -51 quest [1] completed (GameMenu.completeQuest).
 * -52 give item [1], [2] of it (GameMenu.addItem).
 * -53 give gold, [1] [2] a big-endian short.
 * -60 story battle: [1] the message command shown at the scripted stop, [2] the command the script
 *     goes on at when the battle is lost, [3] round and [4] side of the stop, then pairs (sprite
 *     type, monsterStats row). A won battle goes on with the next command.
 * -61 the mini-game; goes on when it is left.
 * -62 the 关卡 gate: SMS item 7, unless bought before. Bought or declined, the script goes on (a
 *     decline has run {-42, 15, 0} first).
 */
public final class PlayerProfile {
	public static byte[] enemyPlan = new byte[] {0, 0, 0};
	public static short[] dropPool = new short[0];
	public static int chapter = 0;
	public static String name = "鹿吴山";
	public static byte avatar = 0;
	public static int soundFormat = 0;
	/**
	 * The step BattleScene's action 27 runs is done; the battle acts on commandState.
	 */
	public static boolean pending = false;
	/**
	 * Step of action 27: 1 and 2 the first prompts (2 attacks), 3 to 7 prompts after which the
	 * interrupted action goes on, 14 the end of the tutorial battle.
	 */
	public static int commandState = 0;
	/**
	 * Scripted stops handled in this battle (BattleScene.reset sets 0).
	 */
	public static int stopCount = 0;

	public static byte[][][] scripts;
	private static final String[] speakers = {null, "瑾瑜", "无尘仙人", "狼妖王", "守关人", "石碑"};
	private static final String[] tutorialTexts = new String[15];
	/**
	 * The prologue's one monster: sprite type, monsterStats row.
	 */
	private static final byte[] tutorialEnemies = {2, 2};

	private static byte[][] script = null;
	private static int pc = 0;
	/**
	 * What the script waits for: 0 nothing, 1 the dialog box, 2 a battle, 3 the mini-game, 4 the gate.
	 */
	private static int wait = 0;
	private static int lossTarget = 0;
	private static byte[] stopLine = null;
	private static boolean prologue = false;
	private static boolean stepActive = false;
	private static Vector lines = null;
	private static String speaker = null;
	private static int page = 0;
	private static final int ROWS = 3;

	public static final boolean isBusy() {
		return GameData.eventRunning || lines != null;
	}

	public static final void runCommands(final byte[][] cmds) {
		if (GameData.eventRunning) {
			// handed in while an event runs (ShopScreen, 关卡 declined): run now, the event goes on
			for (int i = 0; i < cmds.length; i++) {
				execute(cmds[i]);
			}
			return;
		}
		script = cmds;
		pc = 0;
		wait = 0;
		GameData.eventRunning = true;
		run();
	}

	private static void run() {
		while (wait == 0) {
			if (pc >= script.length) {
				script = null;
				GameData.eventRunning = false;
				return;
			}
			execute(script[pc++]);
		}
	}

	private static void execute(final byte[] cmd) {
		switch (cmd[0]) {
			case -1:
				pc = script.length;
				break;
			case -7:
				showMessage(cmd);
				wait = 1;
				break;
			case -42:
				GameData.flags[cmd[1]] = cmd[2];
				break;
			case -43:
				if (GameData.flags[cmd[1]] == cmd[2]) {
					pc = cmd[3];
				}
				break;
			case -50:
				GameMenu.addQuest(cmd[1]);
				break;
			case -51:
				GameMenu.completeQuest(cmd[1]);
				break;
			case -52:
				GameMenu.addItem(cmd[1] & 255, cmd[2]);
				break;
			case -53:
				GameMenu.gold += GraphicsUtil.bytesToShort(cmd[1], cmd[2]);
				break;
			case -60: {
				stopLine = script[cmd[1]];
				lossTarget = cmd[2];
				final byte[] types = new byte[cmd.length - 5];
				System.arraycopy(cmd, 5, types, 0, types.length);
				startBattle(types, cmd[3], cmd[4]);
				wait = 2;
				break;
			}
			case -61:
				GameData.nextScene = 0;
				StageScene.startMiniGame();
				wait = 3;
				break;
			case -62:
				if (ShopScreen.sentTotals[7] == 0) {
					GameData.eventWaiting = true;
					GameView.shopScreen.open(7);
					wait = 4;
				}
				break;
			default:
				break;
		}
	}

	private static void startBattle(final byte[] types, final int round, final int side) {
		BattleScene.randomEncounter = false;
		BattleScene.enemyTypes = types;
		BattleScene.monsters = new Enemy[types.length / 2];
		BattleScene.dropIds = new short[0];
		BattleScene.scriptStop = new int[] {round, side};
		GameData.nextScene = 0;
		StageScene.startBattle();
	}

	/**
	 * Runs action 27 in place of the battle's current action; the battle re-queues that action
	 * (BattleScene.currentAction) when the step ends with commandState 3 to 7.
	 */
	private static void queueStep() {
		BattleScene.currentAction = BattleScene.actionQueue.actionTypes[0];
		BattleScene.prependAction(27, BattleScene.actionQueue);
		BattleScene.finishAction(0);
	}

	/**
	 * A new game's prologue: the tutorial battle, whose step 14 switches to the world in start mode 1.
	 */
	public static final void startPrologue() {
		Screen2.startMode = 1;
		prologue = true;
		startBattle(tutorialEnemies, 2, 0);
		queueStep();
		setCommand(1);
	}

	/**
	 * A prepared battle reached its stop (GameData.resumeFlag): the tutorial's next prompts, or the
	 * story battle's line; then the battle goes on.
	 */
	public static final void onBattleStop() {
		GameData.resumeFlag = 0;
		stopCount++;
		if (prologue) {
			if (stopCount == 1) {
				BattleScene.scriptStop = new int[] {3, 0};
				setCommand(3);
			} else {
				setCommand(14);
			}
		} else {
			commandState = 3;
			pending = false;
			stepActive = true;
			showMessage(stopLine);
		}
		queueStep();
	}

	public static final void tick() {
		if (stepActive) {
			// action 27: the step is done once its prompt is closed
			if (lines == null) {
				if (prologue && commandState >= 3 && commandState < 7) {
					setCommand(commandState + 1);
					return;
				}
				if (commandState == 14) {
					prologue = false;
				}
				stepActive = false;
				pending = true;
			}
			return;
		}
		// back on the map: a tutorial battle that ended otherwise is over
		prologue = false;
		if (script == null) {
			return;
		}
		switch (wait) {
			case 1:
				if (lines != null) {
					return;
				}
				break;
			case 2:
				if (GameData.mode != 0) {
					return;
				}
				BattleScene.scriptStop = null;
				if (GameData.nextScene == 6) {
					pc = lossTarget;
				}
				break;
			case 3:
				if (GameData.mode != 0 || GameData.nextScene != 1) {
					return;
				}
				break;
			case 4:
				if (Screen2.shopOpen || ShopScreen.sentTotals[7] == 0 && GameData.eventWaiting) {
					return;
				}
				GameData.eventWaiting = false;
				break;
			default:
				break;
		}
		wait = 0;
		run();
	}

	/**
	 * Shows the prompt of step n (0: the step already in commandState) and clears pending.
	 */
	public static final void setCommand(final int n) {
		if (n != 0) {
			commandState = n;
		}
		pending = false;
		stepActive = true;
		openDialog(2, tutorialTexts[commandState]);
	}

	private static void showMessage(final byte[] cmd) {
		final StringBuffer text = new StringBuffer();
		for (int i = 2; i + 1 < cmd.length; i += 2) {
			text.append((char) ((cmd[i] & 255) << 8 | cmd[i + 1] & 255));
		}
		openDialog(cmd[1], text.toString());
	}

	private static void openDialog(final int who, final String text) {
		speaker = speakers[who];
		lines = new Vector();
		GraphicsUtil.wrapText(lines, text, Screen2.width - 24, 0);
		page = 0;
	}

	public static final void handleKey(final int key) {
		if (lines != null && key == -5) {
			page++;
			if (page * ROWS >= lines.size()) {
				lines = null;
			}
		}
	}

	public static final void paint(final Graphics g) {
		if (lines == null) {
			return;
		}
		final int lh = GraphicsUtil.lineHeight;
		final int h = (ROWS + 1) * lh + 10;
		final int y = GameData.mode == 1 ? BattleScene.topBarHeight + 2 : Screen2.height - h - 4;
		GraphicsUtil.drawFilledFrame(g, 0x102040, 0xffffff, 0x8080c0, 0x404080, 4, y, Screen2.width - 8, h);
		g.setClip(0, 0, Screen2.width, Screen2.height);
		g.setFont(GraphicsUtil.font);
		int ty = y + 5;
		if (speaker != null) {
			g.setColor(0xffff00);
			g.drawString(speaker, 12, ty, 20);
		}
		ty += lh;
		g.setColor(0xffffff);
		for (int i = page * ROWS; i < lines.size() && i < page * ROWS + ROWS; i++, ty += lh) {
			g.drawString((String) lines.elementAt(i), 12, ty, 20);
		}
		if (lines.size() > page * ROWS + ROWS) {
			g.drawString("▼", Screen2.width - 12, y + h - 5, 40);
		}
	}

	private static byte[] message(final int who, final String text) {
		final byte[] utf = GraphicsUtil.encodeUtf16(new String[] {text})[0];
		final byte[] cmd = new byte[utf.length + 2];
		cmd[0] = -7;
		cmd[1] = (byte) who;
		System.arraycopy(utf, 0, cmd, 2, utf.length);
		return cmd;
	}

	static {
		tutorialTexts[1] = "瑾瑜，下山之前，为师先教你如何战斗。";
		tutorialTexts[2] = "方向键转动指令，确定键执行。先看为师替你出手攻击！";
		tutorialTexts[3] = "仙术：消耗精，施展法术。";
		tutorialTexts[4] = "攻击：打中妖怪可积攒怒气。";
		tutorialTexts[5] = "防御：本回合受到的伤害减半。";
		tutorialTexts[6] = "物品：用药品恢复血和精。绝：消耗怒气，施展绝技。";
		tutorialTexts[7] = "右软键打开战斗商店。这一回合你自己来！";
		tutorialTexts[14] = "不错，可以下山历练去了。";
		scripts = new byte[][][] {
				// 0: the master gives quest 1 and two of item 80
				{
						{-43, 2, 1, 9},
						{-43, 1, 1, 7},
						message(2, "瑾瑜，狼妖王盘踞在鹿吴山洞口，你去把它降服。"),
						message(2, "这两瓶药你带上。"),
						{-50, 1},
						{-52, 80, 2},
						{-42, 1, 1},
						message(2, "洞口就在东边，快去吧。"),
						{-1},
						message(2, "做得好，为师没有看错你。")
				},
				// 1: the story battle against two wolf kings; won completes quest 1, lost shows another line
				{
						{-43, 2, 1, 10},
						{-43, 1, 0, 12},
						message(3, "哪里来的小道士，找死！"),
						{-60, 14, 8, 2, 0, 3, 2, 3, 2},
						{-51, 1},
						{-42, 2, 1},
						message(1, "狼妖王已除，回去禀报师父吧。"),
						{-1},
						message(1, "好厉害的狼妖王……先歇口气再来。"),
						{-1},
						message(0, "洞口已经恢复了平静。"),
						{-1},
						message(1, "一股妖气……还是先去问问师父吧。"),
						{-1},
						message(3, "有两下子，再吃我一招！")
				},
				// 2: the mini-game
				{
						message(5, "石碑上的图被打乱了，试着把它拼好吧。"),
						{-61},
						message(0, "石碑静静地立在那里。")
				},
				// 3: behind the 关卡 gate (flag 3: passed, flag 15: the gate)
				{
						{-43, 3, 1, 9},
						message(4, "前方关卡，开启后方可通行。"),
						{-42, 15, 1},
						{-62},
						{-43, 15, 0, 11},
						{-42, 3, 1},
						{-53, (byte) (500 >> 8), (byte) 500},
						message(4, "关卡开启！送你500金钱，一路保重。"),
						{-1},
						message(4, "关卡已开，请通行。"),
						{-1},
						message(4, "关卡未开，改日再来吧。")
				}
		};
	}
}
