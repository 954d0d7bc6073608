package unnamed;

/**
 * Armour break (type 4): FightEffects lowers defense and resistance (monsters: stats 2 and 6) by
 * the skill's value in percent while it lasts.
 */
public final class StatusEffect extends BattleEffect {
	public StatusEffect(final int type, final int power, final int duration, final int kind, final int skillId, final int level) {
		super(type, power, duration, kind, skillId, level);
	}
}
