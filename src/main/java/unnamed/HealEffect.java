package unnamed;

/**
 * Freeze (type 1): FightEffects.isPlayerStunned/isEnemyStunned make the holder skip its turns
 * while it lasts.
 */
public final class HealEffect extends BattleEffect {
	public HealEffect(final int type, final int power, final int duration, final int kind, final int skillId, final int level) {
		super(type, power, duration, kind, skillId, level);
	}
}
