package unnamed;

/**
 * Type 2; no skill row makes one, and it changes no stats.
 */
public final class ShieldEffect extends BattleEffect {
	public ShieldEffect(final int type, final int power, final int duration, final int kind, final int skillId, final int level) {
		super(type, power, duration, kind, skillId, level);
	}
}
