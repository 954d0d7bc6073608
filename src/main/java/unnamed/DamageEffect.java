package unnamed;

/**
 * Damage over time. Kind 0 burns for power every round; kind 1 is a delayed hit for power in its
 * last round.
 */
public final class DamageEffect extends BattleEffect {
	public DamageEffect(final int type, final int power, final int duration, final int kind, final int skillId, final int level) {
		super(type, power, duration, kind, skillId, level);
	}

	public final int getTickDamage() {
		if (this.kind == 1 && this.turnsLeft != 1) {
			return 0;
		}
		return this.power;
	}
}
