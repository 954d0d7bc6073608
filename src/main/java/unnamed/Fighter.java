/*
 * Holds one combatant's battle flags and applies hits, heals, energy and experience to the shared
 * GameData.players record at playerIndex. recordDamage is the entry point for a hit: it logs the
 * value in a ten-slot ring, then passes positive damage to takeDamage, which sets state from the
 * hp that remains. heal and tryLevelUp push a phase through setPhase, and the inherited effects
 * array decides immunity and is emptied on death.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Battle-side state on top of Fighter2. Hit points live in the shared player record, as
 * hp against a cap of maxHp.
 */
public final class Fighter extends Fighter2 {
    public boolean selected;
    public boolean shielded;
    public boolean acted;
    public int actionIndex;
    public int expGained;
    public int healAmount;
    public int energyGain;
    /**
     * Set here to 0, 8, 11 or 13; heal passes it on to setPhase.
     */
    public int state;
    public int offsetX;
    public int offsetY;
    /**
     * Each slot holds the recorded damage, the historySide value at that moment, and a zero third
     * column.
     */
    public int[][] history;
    public int historyIndex;
    /**
     * A slot stays false until the ring first reaches it.
     */
    public boolean[] historyValid;
    public int historySide;

    /**
     * Every counter starts at zero. The hit history is a ring of 10 slots, and the slot count must
     * match historyValid.
     */
    public Fighter(String resourceName, int spriteType) {
        super(resourceName, spriteType);
        this.selected = false;
        this.shielded = false;
        this.acted = false;
        this.actionIndex = 0;
        this.expGained = 0;
        this.healAmount = 0;
        this.energyGain = 0;
        this.state = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.history = new int[10][3];
        this.historyIndex = 0;
        this.historyValid = new boolean[10];
        this.historySide = 0;
    }

    /**
     * Returns the record's levelUp result and resets the phase to 0 only when it is true; the
     * battle message is rebuilt in both cases from the level read after the call.
     */
    public final boolean tryLevelUp() {
        boolean levelUp = GameData.players[this.playerIndex].levelUp();
        if (levelUp) {
            setPhase(0);
        }
        BattleScene.message = new StringBuffer().append(GameData.playerNames[this.playerIndex]).append("\u5347\u5230").append(GameData.players[this.playerIndex].level).append("\u7ea7").toString();
        return levelUp;
    }

    /**
     * A nonzero hit adds 10 energy, capped at maxEnergy. Falling below 30% of maxHp gives state
     * 11, or 8 while guarding. Reaching 0 gives state 13 and marks the fighter dead.
     */
    public final void takeDamage(int value) {
        if (value != 0) {
            GameData.players[this.playerIndex].energy += 10;
            if (GameData.players[this.playerIndex].energy >= GameData.players[this.playerIndex].maxEnergy) {
                GameData.players[this.playerIndex].energy = GameData.players[this.playerIndex].maxEnergy;
            }
        }
        GameData.players[this.playerIndex].hp -= value;
        if (GameData.players[this.playerIndex].hp <= 0) {
            if (this.effects != null) {
                // length is read once, so index 0 is removed as many times as there were effects
                // at death.
                for (int i = 0, length = this.effects.length; i < length; i++) {
                    BattleScene.skillEffects.removePlayerEffect(this, 0);
                }
            }
            GameData.players[this.playerIndex].hp = 0;
            this.state = 13;
            this.collidable = false;
        } else if (GameData.players[this.playerIndex].hp < (30 * GameData.players[this.playerIndex].maxHp) / 100) {
            if (this.shielded) {
                this.state = 8;
            } else {
                this.state = 11;
            }
        } else if (this.shielded) {
            this.state = 8;
        } else {
            this.state = 0;
        }
    }

    /**
     * Always revives the fighter. Healing is capped at maxHp, and the state uses the same 30%
     * threshold as takeDamage.
     */
    public final void heal() {
        // healAmount must be set before the call and is not reset, so a second call heals by the
        // same amount.
        GameData.players[this.playerIndex].hp += this.healAmount;
        if (GameData.players[this.playerIndex].hp > GameData.players[this.playerIndex].maxHp) {
            GameData.players[this.playerIndex].hp = GameData.players[this.playerIndex].maxHp;
        }
        if (GameData.players[this.playerIndex].hp >= (30 * GameData.players[this.playerIndex].maxHp) / 100) {
            this.collidable = true;
            this.state = 0;
        } else {
            // Example: maxHp 100, hp 0 and healAmount 20 give hp 20, below the threshold of 30, so
            // the fighter revives in state 11.
            this.collidable = true;
            this.state = 11;
        }
        setPhase(this.state);
    }

    public final void restoreEnergy() {
        // Raises mp against maxMp, a separate pair from the energy that takeDamage adds to;
        // energyGain must be set first.
        GameData.players[this.playerIndex].mp += this.energyGain;
        if (GameData.players[this.playerIndex].mp > GameData.players[this.playerIndex].maxMp) {
            GameData.players[this.playerIndex].mp = GameData.players[this.playerIndex].maxMp;
        }
    }

    public final void addExperience(int value) {
        this.expGained = value;
        // value 3 with sentTotals[1] of 1 adds 3*2*100 = 600 exp; with sentTotals[1] of 0 it adds
        // 300.
        int multiplier = 1;
        int doubled = ShopScreen.sentTotals[1] * 2;
        if (doubled != 0) {
            multiplier = doubled;
        }
        GameData.players[this.playerIndex].exp += this.expGained * multiplier * 100;
    }

    public final void recordDamage(int damage) {
        // an active effect cancels the hit; it is recorded with a marker value
        if (isImmune()) {
            damage = -100000;
        }
        this.history[this.historyIndex][0] = damage;
        this.history[this.historyIndex][1] = this.historySide;
        this.history[this.historyIndex][2] = 0;
        this.historyValid[this.historyIndex] = true;
        // The index wraps from 9 back to 0, so the eleventh hit overwrites the first slot.
        this.historyIndex++;
        this.historyIndex %= 10;
        this.historySide++;
        this.historySide %= 2;
        // The immunity marker is negative, so it is logged but never reaches takeDamage; zero
        // damage is skipped as well.
        if (damage > 0) {
            takeDamage(damage);
        }
    }

    /**
     * One effect granting immunity is enough; a null effect array means no immunity.
     */
    public final boolean isImmune() {
        if (this.effects != null) {
            for (int i = 0; i < this.effects.length; i++) {
                if (this.effects[i].grantsImmunity()) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public final void drawOverlay(Graphics graphics) {
        FightEffects.drawPlayerEffectIcons(this, graphics);
    }
}
