package unnamed;

/**
 * Buff (type 3); FightEffects.applyPlayerEffectStats sets the stat change of each kind. Kind 6
 * makes its holder immune to hits.
 */
public final class BuffEffect extends BattleEffect {
	public BuffEffect(final int type, final int power, final int duration, final int kind, final int skillId, final int level) {
		super(type, power, duration, kind, skillId, level);
	}

	public final boolean grantsImmunity() {
		return this.kind == 6;
	}
}
