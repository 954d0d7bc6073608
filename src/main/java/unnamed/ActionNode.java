package unnamed;

/**
 * A node of the battle's action tree (see BattleScene.finishAction). Its slots run side by side;
 * the child chain runs next, the next chain after the whole child subtree.
 */
public final class ActionNode {
	/** Set when the current node has finished and BattleScene.actionQueue has moved on. */
	public static boolean allDone = false;
	public int[] actionTypes;
	public int[] actionData;
	public boolean[] actionDone;
	public boolean visited = false;
	public ActionNode child = null;
	public ActionNode parent = null;
	public ActionNode next = null;
	public ActionNode prev = null;

	public ActionNode(final int type) {
		this.actionTypes = new int[] {type};
		this.actionData = new int[] {0};
		this.actionDone = new boolean[] {false};
	}
}
