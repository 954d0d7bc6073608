/*
 * Drives battle actions update by update and draws their effects, through static state shared with
 * BattleScene, Player2 and GameData. Each update method switches on the acting unit's
 * sequenceIndex as an action phase, and then on skillId or the monster's actionType. It advances
 * animations, applies damage, heals or marks on fixed frame numbers, and moves the unit on with
 * setPhase. An action ends by prepending a numeric code to BattleScene.actionQueue and calling
 * BattleScene.finishAction with the caller's slot. The paint methods read the same phases, frames
 * and positions, so update and paint branches must change together.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BattleController {

    /**
     * Both start at 0 and are written only in phase 4 of updatePlayerTurn. paintPlayerTurn reads
     * them for skillId 0 alone, so every other skill draws at live positions.
     */
    public static int targetX = 0;
    public static int targetY = 0;
    /**
     * Starts at -1. This class writes it only in rollCounterAttack and never sets it back to -1,
     * so its value carries into later hero and monster turns.
     */
    public static int skillId = -1;
    /**
     * Starts null and is never assigned in this class. Every branch that calls setSequence,
     * advanceFrame or drawAt on it, or reads its frameIndex or sequenceIndex, needs it set before
     * that branch runs.
     */
    public static AnimSprite effectSprite = null;
    /**
     * Shared pass counter. updatePlayerTurn skillId 12 and hero 0's phase 6 in updateUnits both
     * count it up to 5 and reset it to 0. updateUnits lets hero 1 join only while it is 0, so a
     * pass counted by one use is seen by the other.
     */
    public static int hitCount = 0;
    /**
     * Set to activeMonster when a monster's item roll succeeds in finishAction or
     * rollCounterAttack. Nothing in this class reads it.
     */
    public static int selectedUnit = 0;
    /**
     * Counts updates of hero 0's phase-6 loop in updateUnits. Its remainder mod 3 picks hit, wait
     * or reset, and it returns to 0 when the loop's five passes finish.
     */
    public static int frameCounter = 0;
    /**
     * Incremented once per hit cycle in updateUnits, each time frameCounter is a multiple of 3.
     * This class never resets or reads it.
     */
    public static int roundCount = 0;

    /**
     * The owner argument is ignored. All state lives in static fields, so every instance and every
     * static call share the same values.
     */
    public BattleController(BattleScene owner) {
    }

    /**
     * Advances the active hero's turn by one update. The outer switch picks the hero's action
     * phase and the inner switches pick `skillId` or the hero's `playerIndex`. Each branch waits
     * for `advance()` or `effectSprite.advanceFrame()` to return true, which marks the end of an
     * animation, before it moves to the next phase and queues an action. Hits are tied to specific
     * frame numbers, so changing an animation's frame count moves or drops its hits.
     */
    public static void updatePlayerTurn(int slot) {
        // The hero at `heroIndex` must exist, and `activeMonster` must index `monsters` in every
        // branch that reads it.
        switch (BattleScene.heroes[BattleScene.heroIndex].sequenceIndex) {
            // Phase 1 only routes to the next phase and queues nothing. It reads skillId here and
            // does not change it.
            case 1:
                // `skillId` is a shared selector. -1 means a plain attack, and any other value is a
                // row of `Player2.itemTable`. The same field is read in `finishAction` and
                // `updateEnemyTurn`, and `rollCounterAttack` writes it.
                switch (skillId) {
                    case -1:
                        // With no skill chosen, the hero goes straight to the strike animation.
                        // Phase 5 goes to phase 14, and every other `skillId` leaves the hero
                        // waiting in phase 1.
                        BattleScene.heroes[BattleScene.heroIndex].setPhase(2);
                        break;

                    case 5:
                        BattleScene.heroes[BattleScene.heroIndex].setPhase(14);
                        break;
                }

                break;

            // Phase 2 is the plain strike. advance() runs before the frame checks, so the checks
            // see the frame reached in this update, including the last one. A hit check matches on
            // every update whose frameIndex equals that number.
            case 2:
                if (BattleScene.heroes[BattleScene.heroIndex].advance()) {
                    BattleScene.heroes[BattleScene.heroIndex].setPhase(3);
                }

                // Each hero lands its hit on its own animation frame and puts the monster back
                // on a later frame. For hero 0 that is frames 5 and 8, for hero 1 frames 3 and
                // 5, and for hero 2 frames 4 and 6. An index outside 0..2 animates without dealing
                // damage.
                switch (BattleScene.heroes[BattleScene.heroIndex].playerIndex) {
                    case 0:
                        if (BattleScene.heroes[BattleScene.heroIndex].frameIndex == 5) {
                            BattleScene.monsters[BattleScene.activeMonster].setPhase(2);
                            // recordDamage receives the raw value from calcDamage, while stat 0
                            // always drops by its absolute value. A result of -12 or 12 both take
                            // stat 0 from 50 to 38. The same pattern repeats at every hit below.
                            int hpRemove = BattleScene.calcDamage(1, BattleScene.activeMonster, false);
                            BattleScene.monsters[BattleScene.activeMonster].recordDamage(hpRemove);
                            BattleScene.monsters[BattleScene.activeMonster].stats[0] -= Math.abs(hpRemove);
                        }

                        if (BattleScene.heroes[BattleScene.heroIndex].frameIndex == 8) {
                            BattleScene.monsters[BattleScene.activeMonster].setPhase(0);
                        }

                        break;

                    case 1:
                        if (BattleScene.heroes[BattleScene.heroIndex].frameIndex == 3) {
                            BattleScene.monsters[BattleScene.activeMonster].setPhase(2);
                            int hpRemove = BattleScene.calcDamage(1, BattleScene.activeMonster, false);
                            BattleScene.monsters[BattleScene.activeMonster].recordDamage(hpRemove);
                            BattleScene.monsters[BattleScene.activeMonster].stats[0] -= Math.abs(hpRemove);
                        }

                        if (BattleScene.heroes[BattleScene.heroIndex].frameIndex == 5) {
                            BattleScene.monsters[BattleScene.activeMonster].setPhase(0);
                        }

                        break;

                    case 2:
                        if (BattleScene.heroes[BattleScene.heroIndex].frameIndex == 4) {
                            BattleScene.monsters[BattleScene.activeMonster].setPhase(2);
                            int hpRemove = BattleScene.calcDamage(1, BattleScene.activeMonster, false);
                            BattleScene.monsters[BattleScene.activeMonster].recordDamage(hpRemove);
                            BattleScene.monsters[BattleScene.activeMonster].stats[0] -= Math.abs(hpRemove);
                        }

                        if (BattleScene.heroes[BattleScene.heroIndex].frameIndex == 6) {
                            BattleScene.monsters[BattleScene.activeMonster].setPhase(0);
                        }

                        break;
                }

                break;

            // Phase 3 lasts a single update. Calls written BattleScene.finishAction go to the
            // scene's method. The unqualified finishAction used by updateEnemyTurn is this class's
            // private method, which itself calls the scene's one.
            case 3:
                BattleScene.prependAction(23, BattleScene.actionQueue);
                BattleScene.finishAction(slot);
                break;

            // Phase 4 is the wind-up: each group waits for the hero animation to end and then
            // picks the cast phase. A skillId with no case here, such as -1 or a value above 20,
            // leaves the hero in phase 4 and its animation is not advanced.
            case 4:
                switch (skillId) {
                    // Skill 5 goes back to phase 1 after its wind-up and queues code 20. With
                    // skillId still 5, phase 1 then moves the hero to phase 14, where the hits are
                    // dealt. tick is set to 0, as the heal skills also do.
                    case 5:
                        if (BattleScene.heroes[BattleScene.heroIndex].advance()) {
                            BattleScene.heroes[BattleScene.heroIndex].setPhase(1);
                            BattleScene.prependAction(20, BattleScene.actionQueue);
                            BattleScene.finishAction(slot);
                            BattleScene.tick = 0;
                        }

                        break;

                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 6:
                    case 7:
                        if (BattleScene.heroes[BattleScene.heroIndex].advance()) {
                            // The monster's position is copied at the moment the wind-up ends.
                            // `paintPlayerTurn` draws single-target effects at
                            // `targetX`/`targetY`, so a monster that moves later does not move the
                            // effect.
                            targetX = BattleScene.monsters[BattleScene.activeMonster].posX;
                            targetY = BattleScene.monsters[BattleScene.activeMonster].posY;
                            BattleScene.heroes[BattleScene.heroIndex].setPhase(5);
                        }

                        break;

                    case 0:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 18:
                    case 19:
                    case 20:
                        // For this group menuState decides the cast phase: 0 gives phase 5 and any
                        // other value gives phase 6. Phases 5 and 6 run the same code in this
                        // method, so the choice does not change which branch below runs.
                        if (BattleScene.heroes[BattleScene.heroIndex].advance()) {
                            targetX = BattleScene.monsters[BattleScene.activeMonster].posX;
                            targetY = BattleScene.monsters[BattleScene.activeMonster].posY;

                            if (BattleScene.menuState == 0) {
                                BattleScene.heroes[BattleScene.heroIndex].setPhase(5);
                            } else {
                                BattleScene.heroes[BattleScene.heroIndex].setPhase(6);
                            }

                            // Only this group of skills restarts the effect sprite at sequence 1
                            // before the cast. The other groups keep whatever sequence
                            // `effectSprite` already holds.
                            effectSprite.setSequence(1);
                        }

                        break;

                    // This group always uses phase 6, whatever menuState holds. The cast frame
                    // that phase 5/6 later waits for still depends on menuState.
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                        if (BattleScene.heroes[BattleScene.heroIndex].advance()) {
                            targetX = BattleScene.monsters[BattleScene.activeMonster].posX;
                            targetY = BattleScene.monsters[BattleScene.activeMonster].posY;
                            BattleScene.heroes[BattleScene.heroIndex].setPhase(6);
                        }

                        break;
                }

                break;

            // Phases 5 and 6 share one body. Several branches advance the hero until it reaches a
            // cast frame, then stop advancing it here and run effectSprite instead. The turn ends
            // on the update where advanceFrame() returns true, and frame-triggered hits after that
            // call still run in the same update, using the frame just reached.
            case 5:
            case 6:
                switch (skillId) {
                    case 0:
                        // The cast frame is 7 when menuState is 0 and 25 otherwise. The turn ends
                        // only when advanceFrame() returns true and column 0 of the row is not -1.
                        // That column also selects the skillTable row whose column 1 is the
                        // chance.
                        if (BattleScene.menuState == 0 ? BattleScene.heroes[BattleScene.heroIndex].frameIndex == 7 : BattleScene.heroes[BattleScene.heroIndex].frameIndex == 25) {
                            if (effectSprite.advanceFrame() && Player2.itemTable[skillId][0] != -1) {
                                BattleScene.heroes[BattleScene.heroIndex].setPhase(0);
                                // The roll succeeds when randomInt(100) comes out below the
                                // chance, so with a chance of 30, results 0 to 29 succeed. On
                                // success the sprite switches to sequence 2, the monster is marked
                                // and code 33 is queued with the item id. Otherwise code 23 is
                                // queued.
                                if (GraphicsUtil.randomInt(100) < Player2.skillTable[Player2.itemTable[skillId][0]][1]) {
                                    effectSprite.setSequence(2);
                                    BattleScene.monsters[BattleScene.activeMonster].targeted = true;
                                    BattleScene.prependAction(33, BattleScene.actionQueue);
                                    BattleScene.pendingItemId = Player2.itemTable[skillId][0];
                                } else {
                                    BattleScene.prependAction(23, BattleScene.actionQueue);
                                }

                                BattleScene.finishAction(slot);
                            }

                            // Each pass of the effect deals two hits, on effect frames 1 and 3.
                            // Each hit uses itemStats at row skillId and column skillLevel as the
                            // power for calcMagicDamage. Frame 4 puts the monster back to phase 0.
                            if (effectSprite.frameIndex == 1 || effectSprite.frameIndex == 3) {
                                BattleScene.monsters[BattleScene.activeMonster].setPhase(2);
                                int hpRemove = BattleScene.calcMagicDamage(Player2.itemStats[skillId][BattleScene.skillLevel], BattleScene.activeMonster);
                                BattleScene.monsters[BattleScene.activeMonster].recordDamage(hpRemove);
                                BattleScene.monsters[BattleScene.activeMonster].stats[0] -= Math.abs(hpRemove);
                            } else if (effectSprite.frameIndex == 4) {
                                BattleScene.monsters[BattleScene.activeMonster].setPhase(0);
                            }
                        } else {
                            BattleScene.heroes[BattleScene.heroIndex].advance();
                        }

                        break;

                    case 1:
                    case 14:
                        // The nested test reduces to the skill-0 test: frame 7 when menuState is
                        // 0, and frame 25 otherwise. The same form appears for skillIds 2, 7 and
                        // 12.
                        if (BattleScene.menuState == 0 ? BattleScene.menuState == 0 ? BattleScene.heroes[BattleScene.heroIndex].frameIndex == 7 : BattleScene.heroes[BattleScene.heroIndex].frameIndex == 25 : BattleScene.heroes[BattleScene.heroIndex].frameIndex == 25) {
                            if (effectSprite.advanceFrame()) {
                                BattleScene.heroes[BattleScene.heroIndex].setPhase(0);
                                boolean success = false;

                                // Each collidable monster rolls on its own, so any subset can be
                                // marked, and success becomes true if at least one roll succeeds.
                                // With no collidable monster, success stays false and code 23 is
                                // queued.
                                for (int i = 0; i < BattleScene.monsters.length; ++i) {
                                    if (BattleScene.monsters[i].collidable) {
                                        int rate = 0;
                                        if (skillId == 1) {
                                            // The chance for `skillId` 1 depends on skill level:
                                            // level 0 gives 10, 1 gives 15, 2 gives 20, 3 gives 25
                                            // and 4 gives 35. Any other level leaves `rate` at 0,
                                            // so no monster is ever targeted. For `skillId` 14 the
                                            // chance comes from the item table instead.
                                            switch (BattleScene.skillLevel) {
                                                case 0:
                                                    rate = 10;
                                                    break;

                                                case 1:
                                                    rate = 15;
                                                    break;

                                                case 2:
                                                    rate = 20;
                                                    break;

                                                case 3:
                                                    rate = 25;
                                                    break;

                                                case 4:
                                                    rate = 35;
                                            }
                                        } else {
                                            rate = Player2.skillTable[Player2.itemTable[skillId][0]][1];
                                        }

                                        if (GraphicsUtil.randomInt(100) < rate) {
                                            BattleScene.monsters[i].targeted = true;
                                            success = true;
                                        }
                                    }
                                }

                                if (success) {
                                    effectSprite.setSequence(1);
                                    BattleScene.prependAction(33, BattleScene.actionQueue);
                                    BattleScene.pendingItemId = Player2.itemTable[skillId][0];
                                } else {
                                    BattleScene.prependAction(23, BattleScene.actionQueue);
                                }

                                BattleScene.finishAction(slot);
                            }

                            int k;
                            // Effect frames 3, 4 and 5 each hit every collidable monster, so one
                            // pass deals three hits to each. The damage is computed per monster
                            // index k. Frame 7 returns them all to phase 0.
                            if (effectSprite.frameIndex == 3 || effectSprite.frameIndex == 4 || effectSprite.frameIndex == 5) {
                                for (k = 0; k < BattleScene.monsters.length; ++k) {
                                    if (BattleScene.monsters[k].collidable) {
                                        BattleScene.monsters[k].setPhase(2);
                                        int hpRemove = BattleScene.calcMagicDamage(Player2.itemStats[skillId][BattleScene.skillLevel], k);
                                        BattleScene.monsters[k].recordDamage(hpRemove);
                                        BattleScene.monsters[k].stats[0] -= Math.abs(hpRemove);
                                    }
                                }
                            } else if (effectSprite.frameIndex == 7) {
                                for (k = 0; k < BattleScene.monsters.length; ++k) {
                                    if (BattleScene.monsters[k].collidable) {
                                        BattleScene.monsters[k].setPhase(0);
                                    }
                                }
                            }
                        } else {
                            BattleScene.heroes[BattleScene.heroIndex].advance();
                        }

                        break;

                    case 2:
                        // Skill 2 is area damage with no status roll. It always ends with code 23,
                        // after one hit per collidable monster on effect frame 1.
                        if (BattleScene.menuState == 0 ? BattleScene.menuState == 0 ? BattleScene.heroes[BattleScene.heroIndex].frameIndex == 7 : BattleScene.heroes[BattleScene.heroIndex].frameIndex == 25 : BattleScene.heroes[BattleScene.heroIndex].frameIndex == 25) {
                            if (effectSprite.advanceFrame()) {
                                BattleScene.heroes[BattleScene.heroIndex].setPhase(0);
                                BattleScene.prependAction(23, BattleScene.actionQueue);
                                BattleScene.finishAction(slot);
                            }

                            int k;
                            if (effectSprite.frameIndex == 1) {
                                for (k = 0; k < BattleScene.monsters.length; ++k) {
                                    if (BattleScene.monsters[k].collidable) {
                                        BattleScene.monsters[k].setPhase(2);
                                        int hpRemove = BattleScene.calcMagicDamage(Player2.itemStats[skillId][BattleScene.skillLevel], k);
                                        BattleScene.monsters[k].recordDamage(hpRemove);
                                        BattleScene.monsters[k].stats[0] -= Math.abs(hpRemove);
                                    }
                                }
                            } else if (effectSprite.frameIndex == 2) {
                                for (k = 0; k < BattleScene.monsters.length; ++k) {
                                    if (BattleScene.monsters[k].collidable) {
                                        BattleScene.monsters[k].setPhase(0);
                                    }
                                }
                            }
                        } else {
                            BattleScene.heroes[BattleScene.heroIndex].advance();
                        }

                        break;

                    // No effect sprite here. Once the hero animation ends, the turn ends in the
                    // same update with a single status roll on the active monster, queuing 33 with
                    // the item id, or 23.
                    case 3:
                    case 15:
                        if (!BattleScene.heroes[BattleScene.heroIndex].advance()) {
                            break;
                        }

                        BattleScene.heroes[BattleScene.heroIndex].setPhase(0);
                        if (GraphicsUtil.randomInt(100) < Player2.skillTable[Player2.itemTable[skillId][0]][1]) {
                            BattleScene.monsters[BattleScene.activeMonster].targeted = true;
                            BattleScene.prependAction(33, BattleScene.actionQueue);
                            BattleScene.pendingItemId = Player2.itemTable[skillId][0];
                        } else {
                            BattleScene.prependAction(23, BattleScene.actionQueue);
                        }

                        BattleScene.finishAction(slot);
                        break;

                    // These skills act on the hero at targetIndex without a roll. The target is
                    // always marked, codes 41 and 23 are both queued, and pendingItemId is set
                    // from column 0 of the row.
                    case 4:
                    case 6:
                    case 17:
                        if (BattleScene.heroes[BattleScene.heroIndex].advance()) {
                            BattleScene.heroes[BattleScene.heroIndex].setPhase(0);
                            BattleScene.heroes[BattleScene.targetIndex].targeted = true;
                            BattleScene.prependAction(41, BattleScene.actionQueue);
                            BattleScene.prependAction(23, BattleScene.actionQueue);
                            BattleScene.pendingItemId = Player2.itemTable[skillId][0];
                            BattleScene.finishAction(slot);
                        }

                        break;

                    // Same result as skillIds 4, 6 and 17, except that effectSprite is switched to
                    // sequence 3 first.
                    case 13:
                        if (!BattleScene.heroes[BattleScene.heroIndex].advance()) {
                            break;
                        }

                        effectSprite.setSequence(3);
                        BattleScene.heroes[BattleScene.heroIndex].setPhase(0);
                        BattleScene.heroes[BattleScene.targetIndex].targeted = true;
                        BattleScene.prependAction(41, BattleScene.actionQueue);
                        BattleScene.prependAction(23, BattleScene.actionQueue);
                        BattleScene.pendingItemId = Player2.itemTable[skillId][0];
                        BattleScene.finishAction(slot);
                        break;

                    case 7:
                        if (BattleScene.menuState == 0 ? BattleScene.menuState == 0 ? BattleScene.heroes[BattleScene.heroIndex].frameIndex == 7 : BattleScene.heroes[BattleScene.heroIndex].frameIndex == 25 : BattleScene.heroes[BattleScene.heroIndex].frameIndex == 25) {
                            if (effectSprite.advanceFrame()) {
                                BattleScene.heroes[BattleScene.heroIndex].setPhase(0);
                                BattleScene.prependAction(23, BattleScene.actionQueue);
                                BattleScene.finishAction(slot);
                            }

                            int k;
                            // The odd frames 11 to 19 each hit every collidable monster, then fall
                            // through into the break of the even frames, which do nothing. Frame
                            // 21 resets the phase and hits once more. A pass that shows each of
                            // these frames once gives each monster six hits.
                            switch (effectSprite.frameIndex) {
                                case 11:
                                case 13:
                                case 15:
                                case 17:
                                case 19:
                                    for (k = 0; k < BattleScene.monsters.length; ++k) {
                                        if (BattleScene.monsters[k].collidable) {
                                            BattleScene.monsters[k].setPhase(2);
                                            int hpRemove = BattleScene.calcMagicDamage(Player2.itemStats[skillId][BattleScene.skillLevel], k);
                                            BattleScene.monsters[k].recordDamage(hpRemove);
                                            BattleScene.monsters[k].stats[0] -= Math.abs(hpRemove);
                                        }
                                    }
                                case 12:
                                case 14:
                                case 16:
                                case 18:
                                case 20:
                                default:
                                    break;
                                case 21:
                                    for (k = 0; k < BattleScene.monsters.length; ++k) {
                                        if (BattleScene.monsters[k].collidable) {
                                            BattleScene.monsters[k].setPhase(0);
                                            int hpRemove = BattleScene.calcMagicDamage(Player2.itemStats[skillId][BattleScene.skillLevel], k);
                                            BattleScene.monsters[k].recordDamage(hpRemove);
                                            BattleScene.monsters[k].stats[0] -= Math.abs(hpRemove);
                                        }
                                    }
                            }
                        } else {
                            BattleScene.heroes[BattleScene.heroIndex].advance();
                        }

                        break;

                    // The hero is advanced on every update here, with no cast frame. Phase 4 put
                    // effectSprite on sequence 1, which paintPlayerTurn draws on the caster. When
                    // it ends, sequence 0 is drawn on the target, and the heal and the end of the
                    // turn come when sequence 0 ends.
                    case 8:
                        BattleScene.heroes[BattleScene.heroIndex].advance();
                        if (effectSprite.sequenceIndex == 1) {
                            if (effectSprite.advanceFrame()) {
                                effectSprite.setSequence(0);
                            }
                        } else if (effectSprite.advanceFrame()) {
                            BattleScene.tick = 0;
                            // The heal is the caster's `wisdom` scaled by the item
                            // percentage for the current level, with integer division. For
                            // example, 40 × 150 / 100 = 60.
                            BattleScene.heroes[BattleScene.targetIndex].healAmount = GameData.players[BattleScene.heroes[BattleScene.heroIndex].playerIndex].wisdom * Player2.itemStats[skillId][BattleScene.skillLevel] / 100;
                            BattleScene.heroes[BattleScene.targetIndex].heal();
                            BattleScene.heroes[BattleScene.heroIndex].setPhase(0);
                            BattleScene.prependAction(23, BattleScene.actionQueue);
                            BattleScene.finishAction(slot);
                        }

                        break;

                    // Skill 9 plays once only the sequence left by phase 4, which is sequence 1.
                    // The switch to sequence 0 happens in the same update as the turn ends. The
                    // hero at targetIndex is always marked, with no roll.
                    case 9:
                        BattleScene.heroes[BattleScene.heroIndex].advance();
                        if (effectSprite.advanceFrame()) {
                            BattleScene.heroes[BattleScene.heroIndex].setPhase(0);
                            effectSprite.setSequence(0);
                            BattleScene.heroes[BattleScene.targetIndex].targeted = true;
                            BattleScene.prependAction(41, BattleScene.actionQueue);
                            BattleScene.prependAction(23, BattleScene.actionQueue);
                            BattleScene.pendingItemId = Player2.itemTable[skillId][0];
                            BattleScene.finishAction(slot);
                        }

                        break;

                    // The target is made collidable and healed when sequence 1 ends, before
                    // sequence 0 plays. The turn ends only when sequence 0 finishes, with no
                    // further heal.
                    case 10:
                        BattleScene.heroes[BattleScene.heroIndex].advance();
                        if (effectSprite.sequenceIndex == 1) {
                            if (effectSprite.advanceFrame()) {
                                effectSprite.setSequence(0);
                                BattleScene.tick = 0;
                                BattleScene.heroes[BattleScene.targetIndex].collidable = true;
                                // This branch uses the target's own `maxHp`, where phase
                                // 8 uses the caster's `wisdom`. For example, 80 × 50 /
                                // 100 = 40.
                                BattleScene.heroes[BattleScene.targetIndex].healAmount = GameData.players[BattleScene.heroes[BattleScene.targetIndex].playerIndex].maxHp * Player2.itemStats[skillId][BattleScene.skillLevel] / 100;
                                BattleScene.heroes[BattleScene.targetIndex].heal();
                            }
                        } else if (effectSprite.advanceFrame()) {
                            BattleScene.heroes[BattleScene.heroIndex].setPhase(0);
                            BattleScene.prependAction(23, BattleScene.actionQueue);
                            BattleScene.finishAction(slot);
                        }

                        break;

                    // Party heal after the two sequences: each collidable hero gets the caster's
                    // wisdom times the level's item percentage, over 100. With wisdom 40 and a
                    // value of 120, each gets 40 × 120 / 100 = 48. Heroes that are not collidable
                    // are skipped.
                    case 11:
                        BattleScene.heroes[BattleScene.heroIndex].advance();
                        if (effectSprite.sequenceIndex == 1) {
                            if (effectSprite.advanceFrame()) {
                                effectSprite.setSequence(0);
                            }
                        } else if (effectSprite.advanceFrame()) {
                            BattleScene.tick = 0;

                            for (int i = 0; i < BattleScene.heroes.length; ++i) {
                                if (BattleScene.heroes[i].collidable) {
                                    BattleScene.heroes[i].healAmount = GameData.players[BattleScene.heroes[BattleScene.heroIndex].playerIndex].wisdom * Player2.itemStats[skillId][BattleScene.skillLevel] / 100;
                                    BattleScene.heroes[i].heal();
                                }
                            }

                            BattleScene.heroes[BattleScene.heroIndex].setPhase(0);
                            BattleScene.prependAction(23, BattleScene.actionQueue);
                            BattleScene.finishAction(slot);
                        }

                        break;

                    case 12:
                        if (BattleScene.menuState == 0 ? BattleScene.menuState == 0 ? BattleScene.heroes[BattleScene.heroIndex].frameIndex == 7 : BattleScene.heroes[BattleScene.heroIndex].frameIndex == 25 : BattleScene.heroes[BattleScene.heroIndex].frameIndex == 25) {
                            // the effect animation plays five times before the turn ends
                            if (effectSprite.advanceFrame()) {
                                ++hitCount;
                                if (hitCount == 5) {
                                    BattleScene.heroes[BattleScene.heroIndex].setPhase(0);
                                    BattleScene.prependAction(23, BattleScene.actionQueue);
                                    BattleScene.finishAction(slot);
                                    // Resetting hitCount to 0 matters beyond this skill, because
                                    // updateUnits uses the same counter and lets hero 1 join only
                                    // while it is 0.
                                    hitCount = 0;
                                }
                            }

                            int k;
                            // Each pass deals one hit per collidable monster on effect frame 1, so
                            // the five passes deal five hits. Frame 2 returns the monsters to
                            // phase 0.
                            if (effectSprite.frameIndex == 1) {
                                for (k = 0; k < BattleScene.monsters.length; ++k) {
                                    if (BattleScene.monsters[k].collidable) {
                                        BattleScene.monsters[k].setPhase(2);
                                        int hpRemove = BattleScene.calcMagicDamage(Player2.itemStats[skillId][BattleScene.skillLevel], k);
                                        BattleScene.monsters[k].recordDamage(hpRemove);
                                        BattleScene.monsters[k].stats[0] -= Math.abs(hpRemove);
                                    }
                                }
                            } else if (effectSprite.frameIndex == 2) {
                                for (k = 0; k < BattleScene.monsters.length; ++k) {
                                    if (BattleScene.monsters[k].collidable) {
                                        BattleScene.monsters[k].setPhase(0);
                                    }
                                }
                            }
                        } else {
                            BattleScene.heroes[BattleScene.heroIndex].advance();
                        }

                        break;

                    // Skill 16 ignores menuState and waits for hero frame 11. paintPlayerTurn
                    // checks the same frame before drawing the effect on the active monster.
                    case 16:
                        if (BattleScene.heroes[BattleScene.heroIndex].frameIndex == 11) {
                            if (effectSprite.advanceFrame()) {
                                BattleScene.heroes[BattleScene.heroIndex].setPhase(0);
                                BattleScene.prependAction(23, BattleScene.actionQueue);
                                BattleScene.finishAction(slot);
                            }

                            if (effectSprite.frameIndex == 4) {
                                BattleScene.monsters[BattleScene.activeMonster].setPhase(2);
                                // Damage here is a share of the monster's current stat 0, not
                                // calcMagicDamage. The level index comes from the player's
                                // getSkillLevel rather than BattleScene.skillLevel. With stat 0 at
                                // 200 and a value of 25, hpRemove is 200 × 25 / 100 = 50, leaving
                                // 150.
                                int hpRemove = BattleScene.monsters[BattleScene.activeMonster].stats[0] * Player2.itemStats[skillId][GameData.players[BattleScene.heroes[BattleScene.heroIndex].playerIndex].getSkillLevel(skillId)] / 100;
                                BattleScene.monsters[BattleScene.activeMonster].recordDamage(hpRemove);
                                BattleScene.monsters[BattleScene.activeMonster].stats[0] -= Math.abs(hpRemove);
                            } else if (effectSprite.frameIndex == 6) {
                                BattleScene.monsters[BattleScene.activeMonster].setPhase(0);
                            }
                        } else {
                            BattleScene.heroes[BattleScene.heroIndex].advance();
                        }

                        break;

                    // Same two-sequence flow as skillIds 8 and 11. The restore reaches only
                    // collidable heroes.
                    case 18:
                        BattleScene.heroes[BattleScene.heroIndex].advance();
                        if (effectSprite.sequenceIndex == 1) {
                            if (effectSprite.advanceFrame()) {
                                effectSprite.setSequence(0);
                            }
                        } else if (effectSprite.advanceFrame()) {
                            BattleScene.tick = 0;

                            for (int i = 0; i < BattleScene.heroes.length; ++i) {
                                if (BattleScene.heroes[i].collidable) {
                                    // This heal is not scaled by item stats: each active hero
                                    // receives its own `maxHp` and `maxMp` in
                                    // full.
                                    BattleScene.heroes[i].healAmount = GameData.players[BattleScene.heroes[i].playerIndex].maxHp;
                                    BattleScene.heroes[i].energyGain = GameData.players[BattleScene.heroes[i].playerIndex].maxMp;
                                    BattleScene.heroes[i].heal();
                                    BattleScene.heroes[i].restoreEnergy();
                                }
                            }

                            BattleScene.heroes[BattleScene.heroIndex].setPhase(0);
                            BattleScene.prependAction(23, BattleScene.actionQueue);
                            BattleScene.finishAction(slot);
                        }
                        break;

                    // Both skillIds play the effect once while the hero keeps advancing. They then
                    // mark every hero, collidable or not, and queue 41 and 23 with no roll.
                    case 19:
                    case 20:
                        BattleScene.heroes[BattleScene.heroIndex].advance();
                        if (effectSprite.advanceFrame()) {
                            BattleScene.heroes[BattleScene.heroIndex].setPhase(0);
                            effectSprite.setSequence(0);

                            for (int i = 0; i < BattleScene.heroes.length; ++i) {
                                BattleScene.heroes[i].targeted = true;
                            }

                            BattleScene.prependAction(41, BattleScene.actionQueue);
                            BattleScene.prependAction(23, BattleScene.actionQueue);
                            BattleScene.pendingItemId = Player2.itemTable[skillId][0];
                            BattleScene.finishAction(slot);
                        }
                }

                break;

            // Phase 14 is skill 5's strike, entered from phase 1. The hero advances on every
            // update, and the turn ends in the update where its animation ends.
            case 14:
                if (BattleScene.heroes[BattleScene.heroIndex].advance()) {
                    BattleScene.prependAction(23, BattleScene.actionQueue);
                    BattleScene.finishAction(slot);
                }

                // Frame 3 sets the monster to phase 2 and falls through, so frames 3 to 7 each
                // deal a hit: five hits in all. Their power comes from column 3 of the itemTable
                // row rather than from itemStats. The return after a hit leaves the method. Frame
                // 9 puts the monster back to phase 0.
                switch (BattleScene.heroes[BattleScene.heroIndex].frameIndex) {
                    case 3:
                        BattleScene.monsters[BattleScene.activeMonster].setPhase(2);
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        int hpRemove = BattleScene.calcMagicDamage(Player2.itemTable[skillId][3], BattleScene.activeMonster);
                        BattleScene.monsters[BattleScene.activeMonster].recordDamage(hpRemove);
                        BattleScene.monsters[BattleScene.activeMonster].stats[0] -= Math.abs(hpRemove);
                        return;

                    case 8:
                    default:
                        break;

                    case 9:
                        BattleScene.monsters[BattleScene.activeMonster].setPhase(0);
                }

                break;
        }

    }

    /**
     * Draws effectSprite for the current hero phase and skillId, matching the positions and cast
     * frames used by updatePlayerTurn. The clip is widened to the whole screen first. Only phases
     * 5 and 6 draw. SkillIds with no case, such as 3, 4, 6, 13, 15, 17 and 20, draw nothing here.
     */
    public static void paintPlayerTurn(Graphics g) {
        g.setClip(0, 0, Screen2.width, Screen2.height);
        switch (BattleScene.heroes[BattleScene.heroIndex].sequenceIndex) {
            case 5:
            case 6:
                switch (skillId) {
                    case 0:
                        // Skill 0 draws only while the hero sits on the cast frame, at the
                        // position copied in phase 4.
                        if (BattleScene.menuState == 0 ? BattleScene.heroes[BattleScene.heroIndex].frameIndex == 7 : BattleScene.heroes[BattleScene.heroIndex].frameIndex == 25) {
                            effectSprite.drawAt(g, targetX, targetY);
                        }

                        return;

                    case 1:
                    case 2:
                    case 12:
                    case 14:
                        // Area skills draw one copy per collidable monster, at each monster's
                        // current position.
                        if (BattleScene.menuState == 0 ? BattleScene.heroes[BattleScene.heroIndex].frameIndex == 7 : BattleScene.heroes[BattleScene.heroIndex].frameIndex == 25) {
                            for (int i = 0; i < BattleScene.monsters.length; ++i) {
                                if (BattleScene.monsters[i].collidable) {
                                    effectSprite.drawAt(g, BattleScene.monsters[i].posX, BattleScene.monsters[i].posY);
                                }
                            }
                        }
                        break;

                    case 7:
                        if (BattleScene.menuState == 0 ? BattleScene.heroes[BattleScene.heroIndex].frameIndex == 7 : BattleScene.heroes[BattleScene.heroIndex].frameIndex == 25) {
                            effectSprite.drawAt(g, BattleScene.heroes[BattleScene.heroIndex].posX - 30, BattleScene.heroes[BattleScene.heroIndex].posY);
                        }

                        return;

                    // Sequence 1 is drawn on the caster and sequence 0 on the hero at targetIndex,
                    // matching the two-part flow in updatePlayerTurn.
                    case 8:
                    case 10:
                        if (effectSprite.sequenceIndex == 1) {
                            effectSprite.drawAt(g, BattleScene.heroes[BattleScene.heroIndex].posX, BattleScene.heroes[BattleScene.heroIndex].posY);
                        } else {
                            effectSprite.drawAt(g, BattleScene.heroes[BattleScene.targetIndex].posX, BattleScene.heroes[BattleScene.targetIndex].posY);
                        }
                        return;

                    case 9:
                        effectSprite.drawAt(g, BattleScene.heroes[BattleScene.heroIndex].posX, BattleScene.heroes[BattleScene.heroIndex].posY);
                        return;

                    // Sequence 1 is drawn on the caster. The second part draws on each collidable
                    // hero only, although skill 19's update marks every hero.
                    case 11:
                    case 18:
                    case 19:
                        if (effectSprite.sequenceIndex == 1) {
                            effectSprite.drawAt(g, BattleScene.heroes[BattleScene.heroIndex].posX, BattleScene.heroes[BattleScene.heroIndex].posY);
                        } else {
                            for (int i = 0; i < BattleScene.heroes.length; ++i) {
                                if (BattleScene.heroes[i].collidable) {
                                    effectSprite.drawAt(g, BattleScene.heroes[i].posX, BattleScene.heroes[i].posY);
                                }
                            }
                        }
                        break;

                    // Drawn on the active monster only while the hero is on frame 11, the frame
                    // that skill 16 waits for.
                    case 16:
                        if (BattleScene.heroes[BattleScene.heroIndex].frameIndex == 11) {
                            effectSprite.drawAt(g, BattleScene.monsters[BattleScene.activeMonster].posX, BattleScene.monsters[BattleScene.activeMonster].posY);
                        }
                }
        }

    }

    /**
     * Runs the active monster's action against the hero at heroIndex. Phase 0 places the monster
     * and chooses melee (phase 1) or an effect (phase 4). Phase 1 deals hits on set frames and
     * ends through rollCounterAttack. Phase 4 plays effects and ends through this class's
     * finishAction, except types 6 and 14, which pass through phase 5 and end there.
     */
    public static void updateEnemyTurn(int slot) {
        switch (BattleScene.monsters[BattleScene.activeMonster].sequenceIndex) {
            case 0:
                // Every case of this switch, default included, returns, so phase 0 never falls
                // into phase 1. Each melee type stands a fixed distance left of the hero. With the
                // hero at x 200, type 0 stands at 135, type 1 at 180, and types 2, 3, 5 and 8 to
                // 11 at 170.
                switch (BattleScene.monsters[BattleScene.activeMonster].actionType) {
                    case 0:
                        BattleScene.monsters[BattleScene.activeMonster].posX = BattleScene.heroes[BattleScene.heroIndex].posX - 65;
                        BattleScene.monsters[BattleScene.activeMonster].posY = BattleScene.heroes[BattleScene.heroIndex].posY - 1;
                        BattleScene.monsters[BattleScene.activeMonster].setPhase(1);
                        BattleScene.prependAction(25, BattleScene.actionQueue);
                        BattleScene.finishAction(slot);
                        return;

                    case 4:
                        BattleScene.monsters[BattleScene.activeMonster].posX = BattleScene.heroes[BattleScene.heroIndex].posX - 65;
                        BattleScene.monsters[BattleScene.activeMonster].posY = BattleScene.heroes[BattleScene.heroIndex].posY + 1;
                        BattleScene.monsters[BattleScene.activeMonster].setPhase(1);
                        BattleScene.prependAction(25, BattleScene.actionQueue);
                        BattleScene.finishAction(slot);
                        return;

                    case 1:
                        BattleScene.monsters[BattleScene.activeMonster].posX = BattleScene.heroes[BattleScene.heroIndex].posX - 20;
                        BattleScene.monsters[BattleScene.activeMonster].posY = BattleScene.heroes[BattleScene.heroIndex].posY + 1;
                        BattleScene.monsters[BattleScene.activeMonster].setPhase(1);
                        BattleScene.prependAction(25, BattleScene.actionQueue);
                        BattleScene.finishAction(slot);
                        return;

                    case 2:
                    case 3:
                    case 5:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        BattleScene.monsters[BattleScene.activeMonster].posX = BattleScene.heroes[BattleScene.heroIndex].posX - 30;
                        BattleScene.monsters[BattleScene.activeMonster].posY = BattleScene.heroes[BattleScene.heroIndex].posY + 1;
                        BattleScene.monsters[BattleScene.activeMonster].setPhase(1);
                        BattleScene.prependAction(25, BattleScene.actionQueue);
                        BattleScene.finishAction(slot);
                        return;

                    case 6:
                    case 14:
                        // Any `skillId` other than -1 sends these types to their effect at the
                        // screen centre instead of the melee approach. `rollCounterAttack` may
                        // have set `skillId` earlier.
                        if (skillId != -1) {
                            BattleScene.monsters[BattleScene.activeMonster].posX = Screen2.centerX;
                            BattleScene.monsters[BattleScene.activeMonster].posY = Screen2.centerY;
                            BattleScene.monsters[BattleScene.activeMonster].setPhase(4);
                        } else {
                            BattleScene.monsters[BattleScene.activeMonster].posX = BattleScene.heroes[BattleScene.heroIndex].posX - 40;
                            BattleScene.monsters[BattleScene.activeMonster].posY = BattleScene.heroes[BattleScene.heroIndex].posY + 1;
                            BattleScene.monsters[BattleScene.activeMonster].setPhase(1);
                            BattleScene.prependAction(25, BattleScene.actionQueue);
                            BattleScene.finishAction(slot);
                        }

                        return;

                    case 7:
                        BattleScene.monsters[BattleScene.activeMonster].setPhase(4);
                        // `selectEffectSprite(21)` is called before the sprite restarts, and phase
                        // 4 type 7 then plays `effectSprite` over the active hero.
                        BattleScene.selectEffectSprite(21);
                        effectSprite.setSequence(1);
                        return;

                    // Type 12 stands at width minus 100 and queues nothing here; its turn ends
                    // through rollCounterAttack in phase 1. posY is zeroed before summing, and the
                    // average uses integer division: heroes at 80, 120 and 161 give 361 / 3 = 120.
                    case 12:
                        BattleScene.monsters[BattleScene.activeMonster].posX = Screen2.width - 100;
                        BattleScene.monsters[BattleScene.activeMonster].posY = 0;

                        // vertically centred on the heroes
                        for (int i = 0; i < BattleScene.heroes.length; ++i) {
                            BattleScene.monsters[BattleScene.activeMonster].posY += BattleScene.heroes[i].posY;
                        }

                        BattleScene.monsters[BattleScene.activeMonster].posY /= BattleScene.heroes.length;
                        BattleScene.monsters[BattleScene.activeMonster].setPhase(1);
                        return;

                    // With a skillId set, these types go to phase 4 at their current position,
                    // unlike types 6 and 14, which move to the screen centre. Without one, they
                    // make the same melee approach as types 6 and 14.
                    case 13:
                    case 15:
                    case 16:
                        if (skillId != -1) {
                            BattleScene.monsters[BattleScene.activeMonster].setPhase(4);
                        } else {
                            BattleScene.monsters[BattleScene.activeMonster].posX = BattleScene.heroes[BattleScene.heroIndex].posX - 40;
                            BattleScene.monsters[BattleScene.activeMonster].posY = BattleScene.heroes[BattleScene.heroIndex].posY + 1;
                            BattleScene.monsters[BattleScene.activeMonster].setPhase(1);
                            BattleScene.prependAction(25, BattleScene.actionQueue);
                            BattleScene.finishAction(slot);
                        }
                    default:
                        return;
                }
            // For most types the hit frame is checked before advance(), so the test uses the frame
            // left by the previous update. Each type's turn ends through rollCounterAttack when
            // its animation ends.
            case 1:
                switch (BattleScene.monsters[BattleScene.activeMonster].actionType) {
                    case 0:
                    case 4:
                        if (BattleScene.monsters[BattleScene.activeMonster].frameIndex == 5) {
                            BattleScene.heroItemAttack(1, BattleScene.heroIndex);
                        }

                        if (BattleScene.monsters[BattleScene.activeMonster].advance()) {
                            rollCounterAttack(slot);
                        }
                        break;

                    case 1:
                    case 2:
                    case 3:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        if (BattleScene.monsters[BattleScene.activeMonster].frameIndex == 2) {
                            BattleScene.heroItemAttack(1, BattleScene.heroIndex);
                        }

                        if (BattleScene.monsters[BattleScene.activeMonster].advance()) {
                            rollCounterAttack(slot);
                        }
                        break;

                    case 5:
                        if (BattleScene.monsters[BattleScene.activeMonster].frameIndex == 3 || BattleScene.monsters[BattleScene.activeMonster].frameIndex == 6) {
                            BattleScene.heroItemAttack(1, BattleScene.heroIndex);
                        }

                        if (BattleScene.monsters[BattleScene.activeMonster].advance()) {
                            rollCounterAttack(slot);
                        }
                        break;

                    case 6:
                        if (BattleScene.monsters[BattleScene.activeMonster].frameIndex == 3) {
                            BattleScene.heroItemAttack(1, BattleScene.heroIndex);
                        }

                        if (BattleScene.monsters[BattleScene.activeMonster].advance()) {
                            rollCounterAttack(slot);
                        }
                        break;

                    // Type 12 advances first and then tests the new frame. Frame 9 hits every hero
                    // through heroAttack, unlike the heroItemAttack used elsewhere here. Frames 9
                    // to 12 set offsetY to 10, -7, 4 and then 0.
                    case 12:
                        if (BattleScene.monsters[BattleScene.activeMonster].advance()) {
                            rollCounterAttack(slot);
                        }

                        switch (BattleScene.monsters[BattleScene.activeMonster].frameIndex) {
                            case 9:
                                for (int i = 0; i < BattleScene.heroes.length; ++i) {
                                    BattleScene.heroAttack(1, i);
                                }

                                BattleScene.offsetY = 10;
                                break;

                            case 10:
                                BattleScene.offsetY = -7;
                                break;

                            case 11:
                                BattleScene.offsetY = 4;
                                break;

                            case 12:
                                BattleScene.offsetY = 0;
                        }
                        break;

                    case 13:
                        if (BattleScene.monsters[BattleScene.activeMonster].frameIndex == 2 || BattleScene.monsters[BattleScene.activeMonster].frameIndex == 7) {
                            BattleScene.heroItemAttack(1, BattleScene.heroIndex);
                        }

                        if (BattleScene.monsters[BattleScene.activeMonster].advance()) {
                            rollCounterAttack(slot);
                        }
                        break;

                    case 14:
                    case 16:
                        if (BattleScene.monsters[BattleScene.activeMonster].frameIndex == 4) {
                            BattleScene.heroItemAttack(1, BattleScene.heroIndex);
                        }

                        if (BattleScene.monsters[BattleScene.activeMonster].advance()) {
                            rollCounterAttack(slot);
                        }
                        break;

                    // Frame 3 hits the active hero and falls through into the empty cases. Frame 8
                    // hits every hero. The turn ends through rollCounterAttack, like the other
                    // melee types.
                    case 15:
                        switch (BattleScene.monsters[BattleScene.activeMonster].frameIndex) {
                            case 3:
                                BattleScene.heroItemAttack(1, BattleScene.heroIndex);
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            default:
                                break;

                            case 8:
                                for (int i = 0; i < BattleScene.heroes.length; ++i) {
                                    BattleScene.heroItemAttack(1, i);
                                }
                        }

                        if (BattleScene.monsters[BattleScene.activeMonster].advance()) {
                            rollCounterAttack(slot);
                        }
                }
                break;

            // Phase 4 holds the effect attacks. Types 7, 13, 15 and 16 end through this class's
            // finishAction, which can also roll an item effect on the heroes.
            case 4:
                switch (BattleScene.monsters[BattleScene.activeMonster].actionType) {
                    // Types 6 and 14 spend one update here. They jump to width minus 85 at the
                    // average hero y, hit every hero once, and start the shake with offsets -3 and
                    // 10. Phase 5 then runs the shake and ends the turn.
                    case 6:
                    case 14:
                        BattleScene.monsters[BattleScene.activeMonster].setPhase(5);
                        BattleScene.offsetX = -3;
                        BattleScene.offsetY = 10;
                        BattleScene.monsters[BattleScene.activeMonster].posX = Screen2.width - 85;
                        BattleScene.monsters[BattleScene.activeMonster].posY = 0;

                        for (int i = 0; i < BattleScene.heroes.length; ++i) {
                            BattleScene.monsters[BattleScene.activeMonster].posY += BattleScene.heroes[i].posY;
                        }

                        BattleScene.monsters[BattleScene.activeMonster].posY /= BattleScene.heroes.length;
                        for (int i = 0; i < BattleScene.heroes.length; ++i) {
                            BattleScene.heroAttack(1, i);
                        }
                        break;

                    // The monster's own advance() result is ignored, and only the end of the
                    // effect finishes the turn. Effect frames 1 and 3 hit the active hero.
                    case 7:
                        BattleScene.monsters[BattleScene.activeMonster].advance();
                        if (effectSprite.advanceFrame()) {
                            finishAction(slot);
                        }

                        if (effectSprite.frameIndex == 1 || effectSprite.frameIndex == 3) {
                            BattleScene.heroAttack(1, BattleScene.heroIndex);
                        }
                        break;

                    case 13:
                        // shake the screen back and forth on alternate frames
                        if (BattleScene.monsters[BattleScene.activeMonster].frameIndex % 2 == 0) {
                            BattleScene.offsetX = -3;
                            BattleScene.offsetY = 5;
                        } else {
                            BattleScene.offsetX = 3;
                            BattleScene.offsetY = -5;
                        }

                        // Both offsets are set back to 0 when the animation ends so the screen does
                        // not stay displaced. `effectSprite` keeps advancing in this update and may
                        // still hit on frame 1 or 5.
                        if (BattleScene.monsters[BattleScene.activeMonster].advance()) {
                            finishAction(slot);
                            BattleScene.offsetX = 0;
                            BattleScene.offsetY = 0;
                        }

                        // The effect advances on every update here, apart from the monster
                        // animation that decides when the turn ends.
                        effectSprite.advanceFrame();
                        if (effectSprite.frameIndex == 1 || effectSprite.frameIndex == 5) {
                            for (int i = 0; i < BattleScene.heroes.length; ++i) {
                                BattleScene.heroAttack(1, i);
                            }
                        }
                        break;

                    // Type 15 advances the monster until frame 23, then stops advancing it and
                    // runs the effect. Effect frame 1 hits every hero.
                    case 15:
                        if (BattleScene.monsters[BattleScene.activeMonster].frameIndex == 23) {
                            if (effectSprite.advanceFrame()) {
                                finishAction(slot);
                            }

                            if (effectSprite.frameIndex == 1) {
                                for (int i = 0; i < BattleScene.heroes.length; ++i) {
                                    BattleScene.heroAttack(1, i);
                                }
                            }
                        } else {
                            BattleScene.monsters[BattleScene.activeMonster].advance();
                        }
                        break;

                    case 16:
                        if (BattleScene.monsters[BattleScene.activeMonster].frameIndex == 7) {
                            if (effectSprite.advanceFrame()) {
                                finishAction(slot);
                            }

                            if (effectSprite.frameIndex == 1 || effectSprite.frameIndex == 3) {
                                for (int i = 0; i < BattleScene.heroes.length; ++i) {
                                    BattleScene.heroAttack(1, i);
                                }
                            }
                        } else {
                            // Until frame 7, setSequence(1) is called on each update, so the
                            // effect starts from sequence 1 when the monster reaches frame 7.
                            BattleScene.monsters[BattleScene.activeMonster].advance();
                            effectSprite.setSequence(1);
                        }
                }
                break;

            // A shake that dies out over the monster's frames: the offsets go (3, -8), (-2, 6),
            // (2, -4), (-1, 2), (1, -2), (-1, 1), and then (0, 0) at frame 7. Frames outside 1 to
            // 7 leave the offsets as they are. In this class only types 6 and 14 enter phase 5.
            case 5:
                if (BattleScene.monsters[BattleScene.activeMonster].advance()) {
                    finishAction(slot);
                }

                switch (BattleScene.monsters[BattleScene.activeMonster].frameIndex) {
                    case 1:
                        BattleScene.offsetX = 3;
                        BattleScene.offsetY = -8;
                        break;

                    case 2:
                        BattleScene.offsetX = -2;
                        BattleScene.offsetY = 6;
                        break;

                    case 3:
                        BattleScene.offsetX = 2;
                        BattleScene.offsetY = -4;
                        break;

                    case 4:
                        BattleScene.offsetX = -1;
                        BattleScene.offsetY = 2;
                        break;

                    case 5:
                        BattleScene.offsetX = 1;
                        BattleScene.offsetY = -2;
                        break;

                    case 6:
                        BattleScene.offsetX = -1;
                        BattleScene.offsetY = 1;
                        break;

                    case 7:
                        BattleScene.offsetX = 0;
                        BattleScene.offsetY = 0;
                }
        }

    }

    /**
     * Only monster phase 4 draws anything. Types 13, 15 and 16 draw on every hero, collidable or
     * not, and 15 and 16 draw only on the monster frames their update waits for. Types 6 and 14
     * draw no effect here.
     */
    public static void paintEnemyTurn(Graphics g) {
        switch (BattleScene.monsters[BattleScene.activeMonster].sequenceIndex) {
            case 4:
                switch (BattleScene.monsters[BattleScene.activeMonster].actionType) {
                    case 7:
                        effectSprite.drawAt(g, BattleScene.heroes[BattleScene.heroIndex].posX, BattleScene.heroes[BattleScene.heroIndex].posY);
                        return;

                    case 13:
                        for (int i = 0; i < BattleScene.heroes.length; ++i) {
                            effectSprite.drawAt(g, BattleScene.heroes[i].posX, BattleScene.heroes[i].posY);
                        }
                        return;

                    case 14:
                    default:
                        return;

                    case 15:
                        if (BattleScene.monsters[BattleScene.activeMonster].frameIndex == 23) {
                            for (int i = 0; i < BattleScene.heroes.length; ++i) {
                                effectSprite.drawAt(g, BattleScene.heroes[i].posX, BattleScene.heroes[i].posY);
                            }
                        }

                        return;

                    case 16:
                        if (BattleScene.monsters[BattleScene.activeMonster].frameIndex == 7) {
                            for (int i = 0; i < BattleScene.heroes.length; ++i) {
                                effectSprite.drawAt(g, BattleScene.heroes[i].posX, BattleScene.heroes[i].posY);
                            }
                        }
                }
        }

    }

    /**
     * Ends a monster turn and then rolls the item effect for the current `skillId` row.
     */
    private static void finishAction(int slot) {
        // All hero marks are cleared first, so after this method only heroes marked by this call's
        // roll remain targeted.
        for (int i = 0; i < BattleScene.heroes.length; ++i) {
            BattleScene.heroes[i].targeted = false;
        }

        boolean success = false;
        BattleScene.tick = -1;
        BattleScene.monsters[BattleScene.activeMonster].setPhase(0);
        // The turn is closed before the item roll: tick, monster phase, code 26 and the scene's
        // finishAction. Any code 41 from the roll is therefore prepended in a later call than 26.
        BattleScene.prependAction(26, BattleScene.actionQueue);
        BattleScene.finishAction(slot);
        // pendingItemId is cleared so that the switch at the end sees only an id chosen by this
        // call's roll.
        BattleScene.pendingItemId = -1;
        // A `skillId` below zero is a plain attack, and no item effect is rolled for it.
        if (skillId >= 0) {
            if (Player2.itemTable[skillId][0] != -1) {
                // Column 1 of the row picks the scope. A value of 0 lets every hero that is not
                // immune roll on its own, so with a chance of 25 and three heroes, anywhere from
                // none to three can be marked. Any other value rolls once for the active hero.
                if (Player2.itemTable[skillId][1] == 0) {
                    // any hero
                    for (int i = 0; i < BattleScene.heroes.length; ++i) {
                        // Heroes for which `isImmune()` is true are skipped and do not
                        // roll.
                        if (!BattleScene.heroes[i].isImmune() && GraphicsUtil.randomInt(100) < Player2.skillTable[Player2.itemTable[skillId][0]][1]) {
                            success = true;
                            BattleScene.heroes[i].targeted = true;
                        }
                    }

                    if (success) {
                        BattleScene.pendingItemId = Player2.itemTable[skillId][0];
                        BattleScene.prependAction(41, BattleScene.actionQueue);
                        selectedUnit = BattleScene.activeMonster;
                    }
                } else {
                    // single hero
                    if (BattleScene.heroes[BattleScene.heroIndex].isImmune()) {
                        // Returning here also skips the final switch. Nothing is lost, because
                        // pendingItemId is still -1.
                        return;
                    }

                    if (GraphicsUtil.randomInt(100) < Player2.skillTable[Player2.itemTable[skillId][0]][1]) {
                        BattleScene.heroes[BattleScene.heroIndex].targeted = true;
                        BattleScene.pendingItemId = Player2.itemTable[skillId][0];
                        BattleScene.prependAction(41, BattleScene.actionQueue);
                        selectedUnit = BattleScene.activeMonster;
                    }
                }
            }

            // Only item id 12 changes the effect sprite here. It is the same id that selects
            // sequence 2 in rollCounterAttack.
            switch (BattleScene.pendingItemId) {
                case 12:
                    effectSprite.setSequence(2);
                    return;

                default:
            }
        }

    }

    /**
     * Ends a monster's melee turn the same way finishAction does, then may apply the monster's own
     * item effect to the active hero. Unlike finishAction, it does not clear pendingItemId, so
     * when no roll succeeds the id is left as it was.
     */
    private static void rollCounterAttack(int slot) {
        for (int i = 0; i < BattleScene.heroes.length; ++i) {
            BattleScene.heroes[i].targeted = false;
        }

        BattleScene.tick = -1;
        BattleScene.monsters[BattleScene.activeMonster].setPhase(0);
        BattleScene.prependAction(26, BattleScene.actionQueue);
        BattleScene.finishAction(slot);
        // The turn is already closed at this point, so an immune hero only skips the effect roll.
        if (BattleScene.heroes[BattleScene.heroIndex].isImmune()) {
            return;
        }

        // The chance is monster stat 8 and the item row is monster stat 7. A hero whose dodged
        // flag is set never gets the effect. With stat 8 at 40, randomInt(100) results 0 to 39
        // succeed.
        if (GraphicsUtil.randomInt(100) < BattleScene.monsters[BattleScene.activeMonster].stats[8] && !BattleScene.heroes[BattleScene.heroIndex].dodged) {
            BattleScene.heroes[BattleScene.heroIndex].targeted = true;
            BattleScene.prependAction(41, BattleScene.actionQueue);
            BattleScene.pendingItemId = Player2.itemTable[BattleScene.monsters[BattleScene.activeMonster].stats[7]][0];
            // `skillId` is overwritten here and stays set after this call. It decides which
            // branches later turns take, including the melee-or-effect choice in `updateEnemyTurn`
            // phase 0.
            skillId = BattleScene.monsters[BattleScene.activeMonster].stats[7];
            selectedUnit = BattleScene.activeMonster;
            BattleScene.selectEffectSprite(skillId);
            // Each item id picks the effect sprite's starting sequence. Any other id leaves
            // `effectSprite` on its current sequence.
            switch (BattleScene.pendingItemId) {
                case 0:
                    effectSprite.setSequence(2);
                    return;

                case 1:
                    effectSprite.setSequence(1);
                    return;

                case 2:
                    effectSprite.setSequence(0);
                    return;

                case 12:
                    effectSprite.setSequence(2);
                    return;
            }
        }

    }

    /**
     * Draws overlays for heroes 0 and 1 during the combined sequence run by updateUnits. Hero 0 on
     * frame 25 puts animations 2 and 1 over every collidable monster. Hero 1 in phase 14 puts
     * animation 16 over them. Other heroes draw nothing.
     */
    public static void paintUnits(Graphics g) {
        for (int i = 0; i < BattleScene.heroes.length; ++i) {
            switch (i) {
                case 0:
                    if (BattleScene.heroes[i].frameIndex == 25) {
                        for (int m = 0; m < BattleScene.monsters.length; ++m) {
                            if (BattleScene.monsters[m].collidable) {
                                BattleScene.animations[2].drawAt(g, BattleScene.monsters[m].posX, BattleScene.monsters[m].posY);
                                int index = BattleScene.animations[1].frameIndex;
                                BattleScene.animations[1].drawAt(g, BattleScene.monsters[m].posX, BattleScene.monsters[m].posY);

                                // animations[1] is drawn at its current frame and then at that
                                // frame plus 0, 3 and 6. With index 1, the frames drawn are 1, 1,
                                // 4 and 7.
                                for (int j = 0; j < 3; ++j) {
                                    BattleScene.animations[1].setFrame(index + j * 3);
                                    BattleScene.animations[1].drawAt(g, BattleScene.monsters[m].posX, BattleScene.monsters[m].posY);
                                }

                                // Restoring the saved frame keeps drawing from changing the frame
                                // that updateUnits advances.
                                BattleScene.animations[1].setFrame(index);
                            }
                        }
                    }
                    break;

                case 1:
                    switch (BattleScene.heroes[i].sequenceIndex) {
                        case 14:
                            for (int j = 0; j < BattleScene.monsters.length; ++j) {
                                if (BattleScene.monsters[j].collidable) {
                                    BattleScene.animations[16].drawAt(g, BattleScene.monsters[j].posX, BattleScene.monsters[j].posY);
                                }
                            }
                    }
            }
        }

    }

    /**
     * Moves hero 1 next to one collidable monster chosen at random, 30 to the right and 1 down.
     * updateUnits calls it on every update of hero 1's phase 14, so the hero jumps between
     * monsters.
     */
    private static void placeHeroAtRandomMonster() {
        int counter = 0;

        for (int i = 0; i < BattleScene.monsters.length; ++i) {
            if (BattleScene.monsters[i].collidable) {
                ++counter;
            }
        }

        // 1-based position among the active monsters
        int pick = GraphicsUtil.randomInt(counter) + 1;
        // pick counts down on each collidable monster and matches once, when it reaches zero;
        // later monsters take it negative. With collidable monsters at indices 0, 2 and 3 and a
        // pick of 2, index 0 makes it 1 and index 2 makes it 0, so hero 1 goes to monster 2.
        for (int i = 0; i < BattleScene.monsters.length; ++i) {
            if (BattleScene.monsters[i].collidable && --pick == 0) {
                BattleScene.heroes[1].posX = BattleScene.monsters[i].posX + 30;
                BattleScene.heroes[1].posY = BattleScene.monsters[i].posY + 1;
            }
        }

    }

    /**
     * Advances heroes 0, 1 and 2 through a combined action. Hero 0, held on frame 25 in phase 6,
     * loops animations[2] five times while all collidable monsters take hits, and hero 1 joins by
     * jumping between monsters in phase 14. Heroes are processed in index order, so hero 1's
     * checks see hero 0's state from this same update.
     */
    public static void updateUnits(int slot) {
        for (int i = 0; i < BattleScene.heroes.length; ++i) {
            switch (i) {
                // Hero 1 joins only while hero 0 is on frame 25 and no pass has finished yet, that
                // is, while hitCount is 0.
                case 1:
                    switch (BattleScene.heroes[i].sequenceIndex) {
                        case 0:
                            if (BattleScene.heroes[0].frameIndex == 25 && hitCount == 0) {
                                BattleScene.heroes[i].setPhase(6);
                            }
                            break;

                        // When hero 1's lead-in ends, its position is saved, phase 14 starts
                        // animation 16 from sequence 0, and the hero is placed on a random
                        // monster.
                        case 6:
                            if (BattleScene.heroes[i].advance()) {
                                BattleScene.savedX = BattleScene.heroes[i].posX;
                                BattleScene.savedY = BattleScene.heroes[i].posY;
                                BattleScene.heroes[i].setPhase(14);
                                BattleScene.animations[16].setSequence(0);
                                placeHeroAtRandomMonster();
                            }
                            break;

                        // Each update in phase 14 moves hero 1 to a new random monster. When its
                        // animation ends, it goes back to the saved position.
                        case 14:
                            placeHeroAtRandomMonster();
                            BattleScene.animations[16].advanceFrame();
                            if (BattleScene.heroes[i].advance()) {
                                BattleScene.heroes[i].posX = BattleScene.savedX;
                                BattleScene.heroes[i].posY = BattleScene.savedY;
                                BattleScene.heroes[i].setPhase(0);
                            }
                    }
                    break;

                // Hero 2 only advances its current animation here, whatever its phase.
                case 2:
                    BattleScene.heroes[i].advance();
                    break;

                // Hero 0 reaches frame 25 by advancing, and once there it stays on that frame
                // while animations[2] loops.
                case 0:
                    switch (BattleScene.heroes[i].sequenceIndex) {
                        case 6:
                            if (BattleScene.heroes[i].frameIndex == 25) {
                                // After the fifth pass everything is reset and the method returns
                                // at once, so heroes 1 and 2 are not processed in that update.
                                if (BattleScene.animations[2].advanceFrame()) {
                                    ++hitCount;
                                    if (hitCount == 5) {
                                        hitCount = 0;
                                        frameCounter = 0;

                                        for (int j = 0; j < BattleScene.heroes.length; ++j) {
                                            BattleScene.heroes[j].setPhase(0);
                                        }

                                        for (int j = 0; j < BattleScene.monsters.length; ++j) {
                                            if (BattleScene.monsters[j].collidable) {
                                                BattleScene.monsters[j].setPhase(0);
                                            }
                                        }

                                        // savedX and savedY are taken from the active hero here.
                                        // Hero 1 writes the same pair in phase 6, and heroes 0 and
                                        // 1 both restore from it in phase 14.
                                        BattleScene.savedX = BattleScene.heroes[BattleScene.heroIndex].posX;
                                        BattleScene.savedY = BattleScene.heroes[BattleScene.heroIndex].posY;
                                        BattleScene.prependAction(23, BattleScene.actionQueue);
                                        BattleScene.finishAction(slot);
                                        return;
                                    }
                                }

                                BattleScene.animations[1].advanceFrame();
                                // A three-update cycle: frameCounter 0 hits, 1 waits, 2 puts the
                                // monsters back to phase 0, 3 hits again, and so on. roundCount
                                // counts the hits.
                                if (frameCounter % 3 == 0) {
                                    ++roundCount;

                                    for (int j = 0; j < BattleScene.monsters.length; ++j) {
                                        if (BattleScene.monsters[j].collidable) {
                                            BattleScene.monsters[j].setPhase(2);
                                            // A fixed 99999 is recorded and taken from stat 0,
                                            // unlike the calculated damage used elsewhere.
                                            BattleScene.monsters[j].recordDamage(99999);
                                            BattleScene.monsters[j].stats[0] -= Math.abs(99999);
                                        }
                                    }
                                } else if (frameCounter % 3 == 2) {
                                    for (int j = 0; j < BattleScene.monsters.length; ++j) {
                                        if (BattleScene.monsters[j].collidable) {
                                            BattleScene.monsters[j].setPhase(0);
                                        }
                                    }
                                }

                                ++frameCounter;
                            } else {
                                BattleScene.heroes[i].advance();
                            }
                            break;

                        // Hero 0's phase 14 restores savedX and savedY when its animation ends.
                        case 14:
                            if (BattleScene.heroes[i].advance()) {
                                BattleScene.heroes[i].posX = BattleScene.savedX;
                                BattleScene.heroes[i].posY = BattleScene.savedY;
                                BattleScene.heroes[i].setPhase(0);
                            }
                    }
            }
        }

    }
}
