/*
 * Keeps timed battle effects on heroes (Fighter) and monsters (Enemy) and plays the animation
 * steps that deal their per-round damage. An effect object is built from the skill tables, stored
 * in the unit's effects array, and turned into stat deltas that are written into GameData.players
 * for heroes or into Enemy.stats for monsters. Every add or remove copies the array and then calls
 * the matching apply method, which first takes back all stored deltas and then recomputes them
 * from the current stats. tickEffects counts down turns once per round. advanceEnemyTurn and
 * advancePlayerTurn walk a cursor kept in BattleScene and queue the damage animations, which the
 * update and draw pairs then run frame by frame through BattleController.effectSprite.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The static update methods reach the instance-only addEffect and remove methods through the
 * instance held in BattleScene.skillEffects.
 */
public final class FightEffects {
	/**
	 * One image per effect type 0..4, used as a strip of 15-pixel icons whose column is picked by
	 * the effect kind. The array is static, so the draw methods need a FightEffects to have been
	 * constructed first.
	 */
	public static Image[] fightImages = new Image[5];

	/**
	 * Loads buffer0 to buffer4 into the shared static array, so each new instance reloads the same
	 * five slots.
	 */
	public FightEffects() {
		for (int i = 0; i < 5; i++) {
			fightImages[i] = GraphicsUtil
					.loadImage("/animationFile/fight/buffer" + i + ".png");
		}
	}

	/**
	 * Builds an effect for an Enemy. The first value is the current hero's wisdom times skill
	 * column 6 as a percentage, for example wisdom 40 and column 6 equal to 150 give 40*150/100 =
	 * 60. The second value is skill column 2, where the skill row is itemTable[skillId][0]. The
	 * effectType picks the subclass, and any type outside 0..4 returns null.
	 */
	private static BattleEffect createEnemyEffect(final int effectType, final int effectKind,
			final int skillId, final int level) {
		BattleEffect effect = null;
		switch (effectType) {
		case 0: {
			effect = new DamageEffect(
					effectType,
					GameData.players[BattleScene.heroes[BattleScene.heroIndex].playerIndex].wisdom
							* Player2.skillTable[Player2.itemTable[skillId][0]][6]
							/ 100,
							Player2.skillTable[Player2.itemTable[skillId][0]][2], effectKind,
							skillId, level);
			break;
		}
		case 1: {
			// For skill 14 a heal takes the caster's skill level plus one as its third argument,
			// instead of skill column 2.
			if (BattleController.skillId == 14) {
				effect = new HealEffect(
						effectType,
						GameData.players[BattleScene.heroes[BattleScene.heroIndex].playerIndex].wisdom
								* Player2.skillTable[Player2.itemTable[skillId][0]][6]
								/ 100,
								GameData.players[BattleScene.heroes[BattleScene.heroIndex].playerIndex]
										.getSkillLevel(BattleController.skillId) + 1, effectKind, skillId,
										level);
				break;
			}
			// For every skill other than 14 the heal uses skill column 2, like the other types.
			effect = new HealEffect(
					effectType,
					GameData.players[BattleScene.heroes[BattleScene.heroIndex].playerIndex].wisdom
							* Player2.skillTable[Player2.itemTable[skillId][0]][6]
							/ 100,
							Player2.skillTable[Player2.itemTable[skillId][0]][2], effectKind,
							skillId, level);
			break;
		}
		case 2: {
			effect = new ShieldEffect(
					effectType,
					GameData.players[BattleScene.heroes[BattleScene.heroIndex].playerIndex].wisdom
					* Player2.skillTable[Player2.itemTable[skillId][0]][6]
							/ 100,
							Player2.skillTable[Player2.itemTable[skillId][0]][2], effectKind,
							skillId, level);
			break;
		}
		case 3: {
			effect = new BuffEffect(
					effectType,
					GameData.players[BattleScene.heroes[BattleScene.heroIndex].playerIndex].wisdom
							* Player2.skillTable[Player2.itemTable[skillId][0]][6]
							/ 100,
							Player2.skillTable[Player2.itemTable[skillId][0]][2], effectKind,
							skillId, level);
			break;
		}
		case 4: {
			effect = new StatusEffect(
					effectType,
					GameData.players[BattleScene.heroes[BattleScene.heroIndex].playerIndex].wisdom
							* Player2.skillTable[Player2.itemTable[skillId][0]][6]
							/ 100,
							Player2.skillTable[Player2.itemTable[skillId][0]][2], effectKind,
							skillId, level);
			break;
		}
		}
		return effect;
	}

	/**
	 * The effect scales with stats[5] of monsters[selectedUnit], except for type 3, which scales
	 * with the current fighter's wisdom. For kind 4 and above, type 3 passes level + 1 instead of
	 * skill column 2. An effectType outside 0..4 returns null.
	 */
	private static BattleEffect createPlayerEffect(final int effectType,
			final int effectKind, final int skillId, final int level) {
		BattleEffect effect = null;
		switch (effectType) {
		case 0: {
			effect = new DamageEffect(
					effectType,
					BattleScene.monsters[BattleController.selectedUnit].stats[5]
							* Player2.skillTable[Player2.itemTable[skillId][0]][6]
									/ 100,
									Player2.skillTable[Player2.itemTable[skillId][0]][2], effectKind,
									skillId, level);
			break;
		}
		case 1: {
			effect = new HealEffect(
					effectType,
					BattleScene.monsters[BattleController.selectedUnit].stats[5]
							* Player2.skillTable[Player2.itemTable[skillId][0]][6]
									/ 100,
									Player2.skillTable[Player2.itemTable[skillId][0]][2], effectKind,
									skillId, level);
			break;
		}
		case 2: {
			effect = new ShieldEffect(
					effectType,
					BattleScene.monsters[BattleController.selectedUnit].stats[5]
							* Player2.skillTable[Player2.itemTable[skillId][0]][6]
									/ 100,
									Player2.skillTable[Player2.itemTable[skillId][0]][2], effectKind,
									skillId, level);
			break;
		}
		case 3: {
			// For kinds 4 and above the third value is level + 1, so level 2 passes 3.
			if (effectKind >= 4) {
				effect = new BuffEffect(
						effectType,
						GameData.players[BattleScene.heroes[BattleScene.heroIndex].playerIndex].wisdom
						* Player2.skillTable[Player2.itemTable[skillId][0]][6]
								/ 100,
								level + 1, effectKind, skillId, level);
			} else {
				effect = new BuffEffect(
						effectType,
						GameData.players[BattleScene.heroes[BattleScene.heroIndex].playerIndex].wisdom
								* Player2.skillTable[Player2.itemTable[skillId][0]][6]
										/ 100,
										Player2.skillTable[Player2.itemTable[skillId][0]][2], effectKind,
										skillId, level);
			}
			break;
		}
		case 4: {
			effect = new StatusEffect(
					effectType,
					BattleScene.monsters[BattleController.selectedUnit].stats[5]
							* Player2.skillTable[Player2.itemTable[skillId][0]][6]
									/ 100,
									Player2.skillTable[Player2.itemTable[skillId][0]][2], effectKind,
									skillId, level);
			break;
		}
		}
		return effect;
	}

	/**
	 * Adds an effect to a hero. It builds the effect with createPlayerEffect and appends it to a
	 * copy of the array that is one entry longer. The one exception is a type 3 effect whose kind
	 * is already on the hero: then only that entry's turns are reset. It finishes by recomputing
	 * all stat deltas.
	 */
	private void addEffect(final Fighter fighter, final int effectType,
			final int effectKind, final int skillId, final int level) {
		final BattleEffect battleEffect = createPlayerEffect(effectType, effectKind,
				skillId, level);
		// A null array means the hero has no effects. removePlayerEffect sets it back to null when
		// the last effect goes.
		if (fighter.effects == null) {
			fighter.effects = new BattleEffect[1];
			fighter.effects[0] = battleEffect;
		} else {
			boolean refreshed = false;
			if (effectType == 3) {
				// an existing buff of the same kind is refreshed instead of stacked
				for (int i = 0; i < fighter.effects.length; ++i) {
					if (fighter.effects[i].type == effectType
							&& fighter.effects[i].kind == effectKind) {
						// The existing effect keeps its own level and strength. The newly built
						// effect is dropped, so a refresh only restores the duration.
						fighter.effects[i].turnsLeft = fighter.effects[i].duration;
						refreshed = true;
						break;
					}
				}
			}
			if (!refreshed) {
				// New effects always go at the end, so array order is the order in which effects
				// were added. The tick, turn and stat loops all walk that order.
				final BattleEffect[] effects = new BattleEffect[fighter.effects.length + 1];
				for (int j = 0; j < fighter.effects.length; ++j) {
					effects[j] = fighter.effects[j];
				}
				effects[effects.length - 1] = battleEffect;
				fighter.effects = null;
				fighter.effects = effects;
			}
		}
		// A type 3 kind 6 effect strips every type 0, 1 and 4 effect from the hero. The new type 3
		// entry itself is kept.
		if (effectType == 3 && effectKind == 6) {
			for (int k = 0; k < fighter.effects.length; ++k) {
				if (fighter.effects[k].type == 0
						|| fighter.effects[k].type == 1
						|| fighter.effects[k].type == 4) {
					// Each removal takes back that effect's deltas and re-runs
					// applyPlayerEffectStats on the shortened array.
					this.removePlayerEffect(fighter, k);
					// Removal shifts the later entries left by one. Stepping k back keeps the
					// entry that moved into slot k from being skipped.
					--k;
				}
			}
		}
		applyPlayerEffectStats(fighter);
	}

	/**
	 * Adds an effect to a monster. Unlike the hero overload it always appends, so repeats of the
	 * same type and kind stack. advanceEnemyTurn later fires the stacked copies together and sums
	 * their damage.
	 */
	private void addEffect(final Enemy enemy, final int effectType,
			final int effectKind, final int skillId, final int level) {
		final BattleEffect battleEffect = createEnemyEffect(effectType, effectKind,
				skillId, level);
		if (enemy.effects == null) {
			enemy.effects = new BattleEffect[1];
			enemy.effects[0] = battleEffect;
		} else {
			final BattleEffect[] effects = new BattleEffect[enemy.effects.length + 1];
			for (int i = 0; i < enemy.effects.length; ++i) {
				effects[i] = enemy.effects[i];
			}
			effects[effects.length - 1] = battleEffect;
			enemy.effects = null;
			enemy.effects = effects;
		}
		applyEnemyEffectStats(enemy);
	}

	// Reverts all stat changes of the fighter's effects, then recomputes and reapplies them.
	private static void applyPlayerEffectStats(final Fighter fighter) {
		// Taking every old delta back first means a percentage is computed from stats free of this
		// effect's previous change. Within the second loop, each effect still sees the stats
		// already changed by earlier entries, so results depend on array order.
		if (fighter.effects != null) {
			for (int i = 0; i < fighter.effects.length; ++i) {
				GameData.players[fighter.playerIndex].strength -= fighter.effects[i].statDeltas[0];
				GameData.players[fighter.playerIndex].defense -= fighter.effects[i].statDeltas[1];
				GameData.players[fighter.playerIndex].dodgeChance -= fighter.effects[i].statDeltas[2];
				GameData.players[fighter.playerIndex].critChance -= fighter.effects[i].statDeltas[3];
				GameData.players[fighter.playerIndex].wisdom -= fighter.effects[i].statDeltas[4];
				GameData.players[fighter.playerIndex].resistance -= fighter.effects[i].statDeltas[5];
				// Deltas are zeroed because types 0, 1 and 2 and some kinds set none. Without the
				// reset a stale value would be taken off again on the next pass.
				for (int j = 0; j < 6; ++j) {
					fighter.effects[i].statDeltas[j] = 0;
				}
			}
			for (int k = 0; k < fighter.effects.length; ++k) {
				switch (fighter.effects[k].type) {
				case 3: {
					switch (fighter.effects[k].kind) {
					// Kind 5 stores the full strength and wisdom as deltas, and the shared add
					// below doubles them, for example strength 50 becomes 100.
					case 5: {
						fighter.effects[k].statDeltas[0] = GameData.players[fighter.playerIndex].strength;
						fighter.effects[k].statDeltas[4] = GameData.players[fighter.playerIndex].wisdom;
						break;
					}
					case 4: {
						// A flat 10000 is added to critChance and stored in the delta so the next
						// revert takes it off again.
						GameData.players[fighter.playerIndex].critChance += (fighter.effects[k].statDeltas[3] = 10000);
						// Here continue moves on to the next effect, so the shared strength and
						// wisdom add further down is skipped for this kind.
						continue;
					}
					case 0: {
						// Levels 0 to 4 raise strength and wisdom by 100, 125, 160, 180 or 200
						// percent and cut defense and resistance by 50, 40, 30, 20 or 10 percent.
						// For example, at level 2 with strength 50 the delta is 160*50/100 = 80,
						// giving 130. Any other level leaves all deltas at zero.
						switch (fighter.effects[k].level) {
						case 0: {
							fighter.effects[k].statDeltas[0] = 100
									* GameData.players[fighter.playerIndex].strength / 100;
							fighter.effects[k].statDeltas[1] = -50
									* GameData.players[fighter.playerIndex].defense / 100;
							fighter.effects[k].statDeltas[4] = 100
									* GameData.players[fighter.playerIndex].wisdom / 100;
							fighter.effects[k].statDeltas[5] = -50
									* GameData.players[fighter.playerIndex].resistance / 100;
							break;
						}
						case 1: {
							fighter.effects[k].statDeltas[0] = 125
									* GameData.players[fighter.playerIndex].strength / 100;
							fighter.effects[k].statDeltas[1] = -40
									* GameData.players[fighter.playerIndex].defense / 100;
							fighter.effects[k].statDeltas[4] = 125
									* GameData.players[fighter.playerIndex].wisdom / 100;
							fighter.effects[k].statDeltas[5] = -40
									* GameData.players[fighter.playerIndex].resistance / 100;
							break;
						}
						case 2: {
							fighter.effects[k].statDeltas[0] = 160
									* GameData.players[fighter.playerIndex].strength / 100;
							fighter.effects[k].statDeltas[1] = -30
									* GameData.players[fighter.playerIndex].defense / 100;
							fighter.effects[k].statDeltas[4] = 160
									* GameData.players[fighter.playerIndex].wisdom / 100;
							fighter.effects[k].statDeltas[5] = -30
									* GameData.players[fighter.playerIndex].resistance / 100;
							break;
						}
						case 3: {
							fighter.effects[k].statDeltas[0] = 180
									* GameData.players[fighter.playerIndex].strength / 100;
							fighter.effects[k].statDeltas[1] = -20
									* GameData.players[fighter.playerIndex].defense / 100;
							fighter.effects[k].statDeltas[4] = 180
									* GameData.players[fighter.playerIndex].wisdom / 100;
							fighter.effects[k].statDeltas[5] = -20
									* GameData.players[fighter.playerIndex].resistance / 100;
							break;
						}
						case 4: {
							fighter.effects[k].statDeltas[0] = 200
									* GameData.players[fighter.playerIndex].strength / 100;
							fighter.effects[k].statDeltas[1] = -10
									* GameData.players[fighter.playerIndex].defense / 100;
							fighter.effects[k].statDeltas[4] = 200
									* GameData.players[fighter.playerIndex].wisdom / 100;
							fighter.effects[k].statDeltas[5] = -10
									* GameData.players[fighter.playerIndex].resistance / 100;
							break;
						}
						}
						// All four deltas are applied in this branch. The continue that follows
						// keeps strength and wisdom from being added a second time by the shared
						// add.
						GameData.players[fighter.playerIndex].strength += fighter.effects[k].statDeltas[0];
						GameData.players[fighter.playerIndex].defense += fighter.effects[k].statDeltas[1];
						GameData.players[fighter.playerIndex].wisdom += fighter.effects[k].statDeltas[4];
						GameData.players[fighter.playerIndex].resistance += fighter.effects[k].statDeltas[5];
						continue;
					}
					// Kind 3 adds the flat item value itemStats[skillId][level] to both strength
					// and wisdom through the shared add below.
					case 3: {
						fighter.effects[k].statDeltas[0] = Player2.itemStats[fighter.effects[k].skillId][fighter.effects[k].level];
						fighter.effects[k].statDeltas[4] = Player2.itemStats[fighter.effects[k].skillId][fighter.effects[k].level];
						break;
					}
					case 1: {
						// Adds the item value times 100 to dodgeChance. For example, 3 gives +300.
						fighter.effects[k].statDeltas[2] = Player2.itemStats[fighter.effects[k].skillId][fighter.effects[k].level] * 100;
						System.out.println(fighter.effects[k].statDeltas[2]);
						GameData.players[fighter.playerIndex].dodgeChance += fighter.effects[k].statDeltas[2];
						continue;
					}
					// Kind 2 adds a percentage of the current stats, for example value 20 with
					// strength 50 gives 20*50/100 = 10.
					case 2: {
						fighter.effects[k].statDeltas[0] = Player2.itemStats[fighter.effects[k].skillId][fighter.effects[k].level]
								* GameData.players[fighter.playerIndex].strength / 100;
						fighter.effects[k].statDeltas[4] = Player2.itemStats[fighter.effects[k].skillId][fighter.effects[k].level]
								* GameData.players[fighter.playerIndex].wisdom / 100;
						break;
					}
					// Other kinds, such as 6, change no stats.
					default:
						continue;
					}
					// This shared add applies the strength and wisdom deltas for kinds 5, 3 and 2.
					GameData.players[fighter.playerIndex].strength += fighter.effects[k].statDeltas[0];
					GameData.players[fighter.playerIndex].wisdom += fighter.effects[k].statDeltas[4];
					continue;
				}
				case 4: {
					// Type 4 lowers defense and resistance by the item value as a percentage. For
					// example, defense 40 and value 25 give -10. Types 0, 1 and 2 keep all deltas
					// at zero here.
					fighter.effects[k].statDeltas[1] = -GameData.players[fighter.playerIndex].defense
							* Player2.itemStats[fighter.effects[k].skillId][fighter.effects[k].level]
									/ 100;
					fighter.effects[k].statDeltas[5] = -GameData.players[fighter.playerIndex].resistance
							* Player2.itemStats[fighter.effects[k].skillId][fighter.effects[k].level]
									/ 100;
					GameData.players[fighter.playerIndex].defense += fighter.effects[k].statDeltas[1];
					GameData.players[fighter.playerIndex].resistance += fighter.effects[k].statDeltas[5];
					continue;
				}
				}
			}
		}
	}

	// Reverts all stat changes of the enemy's effects, then recomputes and reapplies them.
	private static void applyEnemyEffectStats(final Enemy enemy) {
		// Enemy delta j is kept in stats[j + 1], so deltas 0..5 map to stats 1..6.
		if (enemy.effects != null) {
			for (int i = 0; i < enemy.effects.length; ++i) {
				for (int j = 0; j < 6; ++j) {
					enemy.stats[j + 1] -= enemy.effects[i].statDeltas[j];
				}
				for (int k = 0; k < 6; ++k) {
					enemy.effects[i].statDeltas[k] = 0;
				}
			}
			// Only type 4 changes monster stats here. It lowers stats[2] and stats[6] by the item
			// value as a percentage of their current values.
			for (int l = 0; l < enemy.effects.length; ++l) {
				switch (enemy.effects[l].type) {
				case 4: {
					enemy.effects[l].statDeltas[1] = -enemy.stats[2]
							* Player2.itemStats[enemy.effects[l].skillId][enemy.effects[l].level]
									/ 100;
					enemy.effects[l].statDeltas[5] = -enemy.stats[6]
							* Player2.itemStats[enemy.effects[l].skillId][enemy.effects[l].level]
									/ 100;
					enemy.stats[2] += enemy.effects[l].statDeltas[1];
					enemy.stats[6] += enemy.effects[l].statDeltas[5];
					break;
				}
				}
			}
		}
	}

	/**
	 * Takes back effect n's deltas, removes entry n from a copied array, and then recomputes the
	 * remaining effects so their percentages rest on the restored stats. n must be a valid index
	 * into the current array.
	 */
	public final void removePlayerEffect(final Fighter fighter, final int n) {
		GameData.players[fighter.playerIndex].strength -= fighter.effects[n].statDeltas[0];
		GameData.players[fighter.playerIndex].defense -= fighter.effects[n].statDeltas[1];
		GameData.players[fighter.playerIndex].dodgeChance -= fighter.effects[n].statDeltas[2];
		GameData.players[fighter.playerIndex].critChance -= fighter.effects[n].statDeltas[3];
		GameData.players[fighter.playerIndex].wisdom -= fighter.effects[n].statDeltas[4];
		GameData.players[fighter.playerIndex].resistance -= fighter.effects[n].statDeltas[5];
		// The array becomes null rather than empty, and every reader in this class tests for null
		// before using it.
		if (fighter.effects.length == 1) {
			fighter.effects = null;
		} else {
			int i = 0;
			final BattleEffect[] effects = new BattleEffect[fighter.effects.length - 1];
			for (int j = 0; j < fighter.effects.length; ++j) {
				if (j != n) {
					effects[i] = fighter.effects[j];
					++i;
				}
			}
			fighter.effects = effects;
		}
		applyPlayerEffectStats(fighter);
	}

	/**
	 * Same removal for a monster. Deltas 2 and 3 are taken off stats[4] and stats[3]. Only deltas
	 * 1 and 5 are ever set for monsters, and both methods map those to stats[2] and stats[6].
	 */
	private void removeEnemyEffect(final Enemy enemy, final int n) {
		enemy.stats[1] -= enemy.effects[n].statDeltas[0];
		enemy.stats[2] -= enemy.effects[n].statDeltas[1];
		enemy.stats[4] -= enemy.effects[n].statDeltas[2];
		enemy.stats[3] -= enemy.effects[n].statDeltas[3];
		enemy.stats[5] -= enemy.effects[n].statDeltas[4];
		enemy.stats[6] -= enemy.effects[n].statDeltas[5];
		if (enemy.effects.length == 1) {
			enemy.effects = null;
		} else {
			int i = 0;
			final BattleEffect[] effects = new BattleEffect[enemy.effects.length - 1];
			for (int j = 0; j < enemy.effects.length; ++j) {
				if (j != n) {
					effects[i] = enemy.effects[j];
					++i;
				}
			}
			enemy.effects = effects;
		}
		applyEnemyEffectStats(enemy);
	}

	/**
	 * Returns true as soon as any effect of type 1 is found. A hero with no effects array returns
	 * false.
	 */
	public static boolean isPlayerStunned(final Fighter fighter) {
		if (fighter.effects == null) {
			return false;
		}
		for (int i = 0; i < fighter.effects.length; ++i) {
			if (fighter.effects[i].type == 1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same test as isPlayerStunned, applied to a monster's effects.
	 */
	public static boolean isEnemyStunned(final Enemy enemy) {
		if (enemy.effects == null) {
			return false;
		}
		for (int i = 0; i < enemy.effects.length; ++i) {
			if (enemy.effects[i].type == 1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs once per round, monsters first and then heroes, and only for collidable units. Each
	 * effect loses one turn and has its triggered flag cleared so the turn walks can fire it
	 * again. An effect is removed only when turnsLeft reaches exactly zero.
	 */
	public final void tickEffects(final Enemy[] monsters, final Fighter[] heroes) {
		for (int i = 0; i < monsters.length; ++i) {
			if (monsters[i].collidable) {
				// The effects array is null-checked on every pass because removing the last entry
				// sets it to null mid-loop.
				for (int j = 0; monsters[i].effects != null && j < monsters[i].effects.length; ++j) {
					--monsters[i].effects[j].turnsLeft;
					monsters[i].effects[j].triggered = false;
					if (monsters[i].effects[j].turnsLeft == 0) {
						this.removeEnemyEffect(monsters[i], j);
						// Stepping back revisits slot j, which now holds the next effect after the
						// removal shifted the array.
						--j;
					}
				}
			}
		}
		for (int k = 0; k < heroes.length; ++k) {
			if (heroes[k].collidable) {
				for (int l = 0; heroes[k].effects != null && l < heroes[k].effects.length; ++l) {
					--heroes[k].effects[l].turnsLeft;
					heroes[k].effects[l].triggered = false;
					if (heroes[k].effects[l].turnsLeft == 0) {
						this.removePlayerEffect(heroes[k], l);
						--l;
					}
				}
			}
		}
	}

	/**
	 * Resumable cursor over enemy effects, kept in BattleScene.activeMonster and
	 * BattleScene.effectIndex across calls. It stops at the first effect with nonzero tick
	 * damage that has not fired this round, queues actions 28 and 34 around finishing step n, and
	 * returns without moving the cursor; the triggered flag keeps that effect from being picked
	 * again. When every enemy has been scanned, step n is finished and the cursor is reset.
	 */
	public static void advanceEnemyTurn(final Enemy[] monsters, final int slot) {
		// The cursor pair activeMonster and effectIndex lives in BattleScene, so each call resumes
		// where the last one returned. The same activeMonster also picks the target in
		// updateEnemyTarget and drawEnemyTarget.
		while (BattleScene.activeMonster < monsters.length) {
			if (monsters[BattleScene.activeMonster].collidable
					&& monsters[BattleScene.activeMonster].effects != null) {
				while (BattleScene.effectIndex < monsters[BattleScene.activeMonster].effects.length) {
					// Effects with zero tick damage never stop the walk.
					if (monsters[BattleScene.activeMonster].effects[BattleScene.effectIndex].getTickDamage() != 0
							&& !monsters[BattleScene.activeMonster].effects[BattleScene.effectIndex].triggered) {
						final int type = monsters[BattleScene.activeMonster].effects[BattleScene.effectIndex].type;
						final int kind = monsters[BattleScene.activeMonster].effects[BattleScene.effectIndex].kind;
						// attackCount is rebuilt from scratch here and later taken off stats[0] by
						// updateEnemyTarget.
						monsters[BattleScene.activeMonster].attackCount = 0;
						BattleScene.selectEffectSprite(
								monsters[BattleScene.activeMonster].effects[BattleScene.effectIndex].skillId);
						BattleScene.pendingItemId = Player2.itemTable[monsters[BattleScene.activeMonster].effects[BattleScene.effectIndex].skillId][0];
						// Every effect of the same type and kind fires together, so their tick
						// damage adds into one attackCount and all of them are marked triggered.
						for (int i = 0; i < monsters[BattleScene.activeMonster].effects.length; ++i) {
							if (monsters[BattleScene.activeMonster].effects[i].type == type
									&& monsters[BattleScene.activeMonster].effects[i].kind == kind) {
								monsters[BattleScene.activeMonster].effects[i].triggered = true;
								monsters[BattleScene.activeMonster].attackCount += monsters[BattleScene.activeMonster].effects[i].getTickDamage();
							}
						}
						// Item id 0 uses sequence 2 and id 2 uses sequence 1. Any other id leaves
						// the sprite's sequence unchanged.
						switch (BattleScene.pendingItemId) {
						case 0: {
							BattleController.effectSprite.setSequence(2);
							break;
						}
						case 2: {
							BattleController.effectSprite.setSequence(1);
							break;
						}
						}
						// Action 28 is put at the front of the queue and action 34 at the back,
						// with step slot finished between the two.
						BattleScene.prependAction(28,
								BattleScene.actionQueue);
						BattleScene.finishAction(slot);
						BattleScene.appendAction(34,
								BattleScene.actionQueue);
						// The method returns with effectIndex still on this effect. Because it is
						// now triggered, the next call steps past it.
						return;
					} else {
						++BattleScene.effectIndex;
					}
				}
			}
			// The effect cursor is reset so the next monster is scanned from its first effect.
			BattleScene.effectIndex = 0;
			++BattleScene.activeMonster;
		}
		// Every monster has been scanned. effectIndex is already 0 from the loop, and
		// activeMonster is reset here so the next round starts again at the first monster.
		BattleScene.finishAction(slot);
		BattleScene.activeMonster = 0;
	}

	/**
	 * Same cursor walk as advanceEnemyTurn, over the fighters, using BattleScene.heroIndex and
	 * collecting the summed damage into tickDamage.
	 */
	public static void advancePlayerTurn(final Fighter[] heroes, final int slot) {
		// heroIndex is both this cursor and the hero whose wisdom createEnemyEffect reads and
		// whose damage updatePlayerTarget records.
		while (BattleScene.heroIndex < heroes.length) {
			if (heroes[BattleScene.heroIndex].collidable
					&& heroes[BattleScene.heroIndex].effects != null) {
				while (BattleScene.effectIndex < heroes[BattleScene.heroIndex].effects.length) {
					if (heroes[BattleScene.heroIndex].effects[BattleScene.effectIndex].getTickDamage() != 0
							&& !heroes[BattleScene.heroIndex].effects[BattleScene.effectIndex].triggered) {
						final int type = heroes[BattleScene.heroIndex].effects[BattleScene.effectIndex].type;
						final int kind = heroes[BattleScene.heroIndex].effects[BattleScene.effectIndex].kind;
						// tickDamage is rebuilt from scratch for this firing and recorded on the
						// hit frame in updatePlayerTarget.
						heroes[BattleScene.heroIndex].tickDamage = 0;
						BattleScene.selectEffectSprite(
								heroes[BattleScene.heroIndex].effects[BattleScene.effectIndex].skillId);
						BattleScene.pendingItemId = Player2.itemTable[heroes[BattleScene.heroIndex].effects[BattleScene.effectIndex].skillId][0];
						for (int i = 0; i < heroes[BattleScene.heroIndex].effects.length; ++i) {
							if (heroes[BattleScene.heroIndex].effects[i].type == type
									&& heroes[BattleScene.heroIndex].effects[i].kind == kind) {
								heroes[BattleScene.heroIndex].effects[i].triggered = true;
								heroes[BattleScene.heroIndex].tickDamage += heroes[BattleScene.heroIndex].effects[i]
										.getTickDamage();
							}
						}
						// Item ids 0 and 12 use sequence 2 and id 2 uses sequence 1. Other ids
						// leave the sequence as it is.
						switch (BattleScene.pendingItemId) {
						case 0:
						case 12: {
							BattleController.effectSprite.setSequence(2);
							break;
						}
						case 2: {
							BattleController.effectSprite.setSequence(1);
							break;
						}
						}
						// Same queue pattern as for monsters, with actions 29 and 35.
						BattleScene.prependAction(29,
								BattleScene.actionQueue);
						BattleScene.finishAction(slot);
						BattleScene.appendAction(
								35,
								BattleScene.actionQueue);
						return;
					} else {
						++BattleScene.effectIndex;
					}
				}
			}
			BattleScene.effectIndex = 0;
			++BattleScene.heroIndex;
		}
		BattleScene.finishAction(slot);
		// Resetting heroIndex to 0 also resets which hero createEnemyEffect scales from until it
		// is set again.
		BattleScene.heroIndex = 0;
	}

	/**
	 * Marks each type and kind pair in a 5 by 7 grid, so duplicate effects draw one icon, and lays
	 * the icons out in type-then-kind order. Each icon takes a 15 by 15 clip 22 pixels left of
	 * posX and 80 above posY. A type above 4 or a kind above 6 indexes outside the grid.
	 */
	public static void drawPlayerEffectIcons(final Fighter fighter, final Graphics graphics) {
		if (fighter.effects == null) {
			return;
		}
		final boolean[][] array = new boolean[5][7];
		for (int i = 0; i < fighter.effects.length; ++i) {
			array[fighter.effects[i].type][fighter.effects[i].kind] = true;
		}
		int n = 0;
		for (int j = 0; j < array.length; ++j) {
			for (int k = 0; k < array[j].length; ++k) {
				if (array[j][k]) {
					graphics.setClip(fighter.posX - 22 + n * 15,
							fighter.posY - 80, 15, 15);
					// The strip is shifted left by k*15 so that only column k shows inside the
					// clip. For example, with n = 1 and k = 3 the clip starts at posX-7 and the
					// image at posX-52, which exposes image pixels 45 to 59.
					graphics.drawImage(FightEffects.fightImages[j], fighter.posX
							- 22 - k * 15 + n * 15, fighter.posY - 80, 0);
					++n;
				}
			}
		}
	}

	/**
	 * Same icon layout as for heroes. Icons are grouped by type and kind, and fightImages[type] is
	 * shifted by kind inside a 15-pixel clip.
	 */
	public static void drawEnemyEffectIcons(final Enemy enemy, final Graphics graphics) {
		if (enemy.effects == null) {
			return;
		}
		final boolean[][] array = new boolean[5][7];
		for (int i = 0; i < enemy.effects.length; ++i) {
			array[enemy.effects[i].type][enemy.effects[i].kind] = true;
		}
		int n = 0;
		for (int j = 0; j < array.length; ++j) {
			for (int k = 0; k < array[j].length; ++k) {
				if (array[j][k]) {
					// The enemy icon row is raised by stats[9] above posY.
					graphics.setClip(enemy.posX - 22 + n * 15, enemy.posY
							- enemy.stats[9] - 22, 15, 15);
					graphics.drawImage(FightEffects.fightImages[j], enemy.posX - 22
							- k * 15 + n * 15, enemy.posY - enemy.stats[9] - 22,
							0);
					++n;
				}
			}
		}
	}

	/**
	 * When the animation ends, action 23 is queued and step n finished. On frame 1 the hit effects
	 * spawn: actions 1 and 6 on every live, targetable monster, and 0, 2 and 8 on
	 * monsters[activeMonster]. drawAttackTargets uses the same grouping.
	 */
	public static void updateAttackTargets(final int slot) {
		if (BattleController.effectSprite.advanceFrame()) {
			BattleScene.prependAction(23, BattleScene.actionQueue);
			BattleScene.finishAction(slot);
		}
		// Effect type and kind come from skill columns 0 and 4 of the current skill. Ids 1 and 6
		// hit every live, targeted monster, and ids 0, 2 and 8 hit only the active one.
		if (BattleController.effectSprite.frameIndex == 1) {
			switch (BattleScene.pendingItemId) {
			case 1:
			case 6: {
				for (int i = 0; i < BattleScene.monsters.length; ++i) {
					if (BattleScene.monsters[i].collidable
							&& BattleScene.monsters[i].targeted) {
						// The Enemy overload builds its effect with createEnemyEffect, so the
						// strength scales with the current hero's wisdom.
						BattleScene.skillEffects
						.addEffect(
								BattleScene.monsters[i],
								Player2.skillTable[Player2.itemTable[BattleController.skillId][0]][0],
								Player2.skillTable[Player2.itemTable[BattleController.skillId][0]][4],
								BattleController.skillId, BattleScene.skillLevel);
					}
				}
				break;
			}
			case 0:
			case 2:
			case 8: {
				BattleScene.skillEffects
				.addEffect(
						BattleScene.monsters[BattleScene.activeMonster],
						Player2.skillTable[Player2.itemTable[BattleController.skillId][0]][0],
						Player2.skillTable[Player2.itemTable[BattleController.skillId][0]][4],
						BattleController.skillId, BattleScene.skillLevel);
				break;
			}
			}
		}
	}

	/**
	 * Draws the effect sprite on the same monsters that updateAttackTargets gives effects to.
	 * Other item ids draw nothing.
	 */
	public static void drawAttackTargets(final Graphics graphics) {
		switch (BattleScene.pendingItemId) {
		case 0:
		case 2:
		case 8: {
			BattleController.effectSprite.drawAt(graphics,
					BattleScene.monsters[BattleScene.activeMonster].posX,
					BattleScene.monsters[BattleScene.activeMonster].posY);
			break;
		}
		case 1:
		case 6: {
			for (int i = 0; i < BattleScene.monsters.length; ++i) {
				if (BattleScene.monsters[i].collidable && BattleScene.monsters[i].targeted) {
					BattleController.effectSprite.drawAt(graphics, BattleScene.monsters[i].posX,
							BattleScene.monsters[i].posY);
				}
			}
			break;
		}
		}
	}

	/**
	 * When the animation ends, over is cleared and step slot is finished. On frame 1, ids 3, 4, 5
	 * and 7 add the skill effect to heroes[targetIndex]. Ids 0 to 2, 6 and 8 to 12 add it to every
	 * collidable, targeted hero while over is false. Other ids add nothing.
	 */
	public static void updateSkillTargets(final int slot) {
		if (BattleController.effectSprite.advanceFrame()) {
			BattleScene.over = false;
			BattleScene.finishAction(slot);
		}
		if (BattleController.effectSprite.frameIndex == 1) {
			switch (BattleScene.pendingItemId) {
			case 3:
			case 4:
			case 5:
			case 7: {
				// The Fighter overload builds its effect with createPlayerEffect, which scales
				// most types with monsters[selectedUnit].stats[5].
				BattleScene.skillEffects
				.addEffect(
						BattleScene.heroes[BattleScene.targetIndex],
						Player2.skillTable[Player2.itemTable[BattleController.skillId][0]][0],
						Player2.skillTable[Player2.itemTable[BattleController.skillId][0]][4],
						BattleController.skillId, BattleScene.skillLevel);
				break;
			}
			case 0:
			case 1:
			case 2:
			case 6:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12: {
				for (int i = 0; i < BattleScene.heroes.length; ++i) {
					// over is tested for each hero, so once it is set no further hero in the loop
					// gets the effect.
					if (BattleScene.heroes[i].collidable && BattleScene.heroes[i].targeted
							&& !BattleScene.over) {
						BattleScene.skillEffects
						.addEffect(
								BattleScene.heroes[i],
								Player2.skillTable[Player2.itemTable[BattleController.skillId][0]][0],
								Player2.skillTable[Player2.itemTable[BattleController.skillId][0]][4],
								BattleController.skillId, BattleScene.skillLevel);
					}
				}
				break;
			}
			}
		}
	}

	/**
	 * Draws the sprite on exactly the heroes that updateSkillTargets targets for the same item id.
	 */
	public static void drawSkillTargets(final Graphics graphics) {
		switch (BattleScene.pendingItemId) {
		case 3:
		case 4:
		case 5:
		case 7: {
			BattleController.effectSprite.drawAt(graphics,
					BattleScene.heroes[BattleScene.targetIndex].posX,
					BattleScene.heroes[BattleScene.targetIndex].posY);
			break;
		}
		case 0:
		case 1:
		case 2:
		case 6:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12: {
			for (int i = 0; i < BattleScene.heroes.length; ++i) {
				if (BattleScene.heroes[i].collidable && BattleScene.heroes[i].targeted
						&& !BattleScene.over) {
					BattleController.effectSprite.drawAt(graphics, BattleScene.heroes[i].posX,
							BattleScene.heroes[i].posY);
				}
			}
			break;
		}
		}
	}

	/**
	 * attackCount comes off stats[0] only when the animation ends; at zero or below the enemy is
	 * marked dead, set to state 3, and action 31 is queued first. recordDamage gets the same count
	 * on the hit frame.
	 */
	public static void updateEnemyTarget(final int slot) {
		if (BattleController.effectSprite.advanceFrame()) {
			BattleScene.monsters[BattleScene.activeMonster].stats[0] -= BattleScene.monsters[BattleScene.activeMonster].attackCount;
			if (BattleScene.monsters[BattleScene.activeMonster].stats[0] <= 0) {
				BattleScene.monsters[BattleScene.activeMonster].collidable = false;
				BattleScene.monsters[BattleScene.activeMonster].setPhase(3);
				BattleScene.prependAction(31,
						BattleScene.actionQueue);
			}
			BattleScene.finishAction(slot);
		}
		// The hit frame depends on the item: id 0 records damage at frame 5 and returns to phase 0
		// at frame 7, while id 2 does so at frames 2 and 4. Other ids record nothing.
		switch (BattleScene.pendingItemId) {
		case 0: {
			if (BattleController.effectSprite.frameIndex == 5) {
				BattleScene.monsters[BattleScene.activeMonster].recordDamage(BattleScene.monsters[BattleScene.activeMonster].attackCount);
				BattleScene.monsters[BattleScene.activeMonster].setPhase(2);
			} else if (BattleController.effectSprite.frameIndex == 7) {
				BattleScene.monsters[BattleScene.activeMonster].setPhase(0);
			}
			break;
		}
		case 2: {
			if (BattleController.effectSprite.frameIndex == 2) {
				BattleScene.monsters[BattleScene.activeMonster].recordDamage(BattleScene.monsters[BattleScene.activeMonster].attackCount);
				BattleScene.monsters[BattleScene.activeMonster].setPhase(2);
			} else if (BattleController.effectSprite.frameIndex == 4) {
				BattleScene.monsters[BattleScene.activeMonster].setPhase(0);
			}
			break;
		}
		}
	}

	/**
	 * Draws at the monster chosen by the activeMonster cursor.
	 */
	public static void drawEnemyTarget(final Graphics graphics) {
		BattleController.effectSprite.drawAt(graphics,
				BattleScene.monsters[BattleScene.activeMonster].posX,
				BattleScene.monsters[BattleScene.activeMonster].posY);
	}

	/**
	 * When the animation ends, a non-final result just finishes step n. Otherwise battleLost
	 * becomes 1. If the stage is already over, or scriptStop[0] is 999, either menu screen 6 opens
	 * (when sentTotals[7] is nonzero) or showGameOver runs, and the frame hooks below are skipped.
	 * Any other case marks the stage over, queues action -1 and requests scene 6.
	 */
	public static void updatePlayerTarget(final int slot) {
		if (BattleController.effectSprite.advanceFrame()) {
			if (!BattleScene.allDefeated(1)) {
				BattleScene.finishAction(slot);
			} else {
				BattleScene.battleLost = 1;
				// && binds tighter than ||, so this is randomEncounter, or else a non-null
				// scriptStop whose first entry is 999.
				if (BattleScene.randomEncounter || BattleScene.scriptStop != null && BattleScene.scriptStop[0] == 999) {
					if (ShopScreen.sentTotals[7] != 0) {
						GameView.shopScreen.open(6);
						BattleScene.over = true;
						BattleScene.finishAction(slot);
						return;
					}
					// Returns without finishing step slot and skips the frame hooks below.
					BattleScene.showGameOver();
					return;
				} else {
					// This branch clears the heroes' effects, resets tick, sets randomEncounter,
					// puts action -1 at the front of the queue, and requests scene 6 through
					// GameData.
					BattleScene.clearHeroEffects();
					BattleScene.tick = 0;
					BattleScene.randomEncounter = true;
					BattleScene.prependAction(-1, BattleScene.actionQueue);
					BattleScene.finishAction(slot);
					GameData.nextScene = 6;
					GameData.sceneChanged = true;
				}
			}
		}
		// Frame timing matches updateEnemyTarget, except that ids 0 and 12 share timing and the
		// hero returns to its own state rather than phase 0.
		switch (BattleScene.pendingItemId) {
		case 0:
		case 12: {
			if (BattleController.effectSprite.frameIndex == 5) {
				BattleScene.heroes[BattleScene.heroIndex].recordDamage(BattleScene.heroes[BattleScene.heroIndex].tickDamage);
				BattleScene.heroes[BattleScene.heroIndex].setPhase(2);
			} else if (BattleController.effectSprite.frameIndex == 7) {
				BattleScene.heroes[BattleScene.heroIndex].setPhase(BattleScene.heroes[BattleScene.heroIndex].state);
			}
			break;
		}
		case 2: {
			if (BattleController.effectSprite.frameIndex == 2) {
				BattleScene.heroes[BattleScene.heroIndex].recordDamage(BattleScene.heroes[BattleScene.heroIndex].tickDamage);
				BattleScene.heroes[BattleScene.heroIndex].setPhase(2);
			} else if (BattleController.effectSprite.frameIndex == 4) {
				BattleScene.heroes[BattleScene.heroIndex].setPhase(BattleScene.heroes[BattleScene.heroIndex].state);
			}
			break;
		}
		}
	}

	/**
	 * Draws at the hero chosen by the heroIndex cursor.
	 */
	public static void drawPlayerTarget(final Graphics graphics) {
		BattleController.effectSprite.drawAt(graphics,
				BattleScene.heroes[BattleScene.heroIndex].posX,
				BattleScene.heroes[BattleScene.heroIndex].posY);
	}
}
