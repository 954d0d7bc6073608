package unnamed;

/**
 * A status effect on a fighter. type 0 damage over time, 1 freeze, 2 shield, 3 buff, 4 armour
 * break; type and kind pick the icon. FightEffects applies and reverts statDeltas (strength,
 * defense, dodgeChance, critChance, wisdom, resistance) and removes the effect when turnsLeft
 * reaches 0.
 */
public class BattleEffect {
	public int type;
	public int power;
	public int duration;
	public int turnsLeft;
	public int kind;
	public int skillId;
	public int level;
	/** Has already fired this round. */
	public boolean triggered = false;
	public int[] statDeltas = new int[6];

	public BattleEffect(final int type, final int power, final int duration, final int kind, final int skillId, final int level) {
		this.type = type;
		this.power = power;
		this.duration = duration;
		this.turnsLeft = duration;
		this.kind = kind;
		this.skillId = skillId;
		this.level = level;
	}

	/** Damage dealt at the start of this round. */
	public int getTickDamage() {
		return 0;
	}

	/** True while the effect makes its holder immune to hits. */
	public boolean grantsImmunity() {
		return false;
	}
}
