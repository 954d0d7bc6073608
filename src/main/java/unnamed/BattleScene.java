package unnamed;

import controller.GameMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so only one battle exists at a time; an instance is made only so the
 * constructor can pass it to BattleController.
 */
public final class BattleScene {
    /**
     * Set true by action 26 when a lost battle opens ShopScreen screen 6 instead of the game-over
     * display; declineRevive sets it back to false before showing game over.
     */
    public static boolean over = false;
    /**
     * Effect row (Player2.itemTable[skill][0]) of the effect about to be shown, -1 for none.
     */
    public static int pendingItemId = -1;
    /**
     * A [round, side] pair tested at the top of update; handleInput's -6 branch and both defeat
     * paths of action 26 also compare its first element with 999.
     */
    public static int[] scriptStop = null;
    /**
     * Shared image table filled by reset. Slot 0 holds the chapter background only while reset
     * draws it, slot 1 is filled by showGameOver, slots 2, 3, 16 and 17 are not loaded in this
     * class, and slots 4 to 10 serve both as portraits (4 + classId) and as the hp, mp and energy
     * bar fills (7, 8, 9) in drawStatusBars.
     */
    public static Image[] images = null;
    /**
     * How the current action is aimed. In this class -1 marks an unusable item or a monster's
     * plain attack, 0 a single downed hero, 1 every standing hero, 2 one hero, 8 a kill check over
     * every monster in action 10, and 100 an item that ends the battle when confirmed.
     */
    public static int attackMode = 0;
    /**
     * Frame counter for action 30. It counts up to 9 and is then cleared, so it can index the nine
     * entries of offsetTable row 1; nextTurn also sets it to 0.
     */
    public static int animTick = 0;
    /**
     * Paths for floating numbers. Rows 0 and 2 are x offsets and rows 1 and 3 the matching y
     * offsets, so path p uses rows p * 2 and p * 2 + 1. Path 0 drifts left and path 1 drifts right
     * while both rise from 50 px upward. A popup expires when its frame index reaches the x row
     * length, 8.
     */
    public static int[][] offsetTable = {{0, -1, -2, -3, -4, -5, -6, -7}, {-50, -70, -80, -85, -88, -90, -91, -92, -93},
            {0, 1, 2, 3, 4, 5, 6, 7}, {-50, -70, -80, -85, -88, -90, -91, -92, -93}};
    /**
     * Set back to 0 by nextTurn at the start of each round.
     */
    public static int effectIndex = 0;
    /**
     * Index into heroes of the hero choosing a command on the hero side; on the monster side
     * update sets it to the hero the active monster attacks.
     */
    public static int heroIndex = 0;
    /**
     * Index into monsters: the monster taking its turn on the monster side, and the monster under
     * the target cursor on the hero side.
     */
    public static int activeMonster = 0;
    /**
     * heroIndex at the moment an item is confirmed in list 3. Action 7 copies it back before
     * applying the item, because the target cursor there moves targetIndex instead.
     */
    public static int savedHeroIndex = 0;
    /**
     * Set to 1 by action 26 once every hero is down.
     */
    public static int battleLost = 0;
    /**
     * Pixel offset of the description text in the list panel. At 0 the first line sits at the
     * panel top; update lowers it for long text, and every cursor move sets it back to 0.
     */
    public static int textScroll = 0;
    public static int reservedCounter = 0;
    /**
     * Level of the skill chosen in list 0 or 4; Player2.itemStats column 5 + skillLevel is that
     * skill's cost.
     */
    public static int skillLevel = 0;
    /**
     * One sprite per GameData.players entry, in the same order, which is why hero code uses
     * GameData.players[i] and GameData.players[heroes[i].playerIndex] for the same player.
     */
    public static Fighter[] heroes = null;
    public static Enemy[] monsters = null;
    /**
     * Effect sprite of the current action: skill01 for hero attacks and skills, useDurg for items,
     * shunyi after kills. Several paths release the old sprite before assigning a new one.
     */
    public static AnimSprite skillEffect = null;
    /**
     * Cursor marker; paint advances it one frame per call and draws it over the commanding hero or
     * the hero target.
     */
    public static AnimSprite pointEffect = null;
    /**
     * Rotating command wheel. Sequence (menuState << 1) + 1 is the idle loop of a command,
     * (menuState << 1) + 2 the turn to the next command, and menuState + 11 the turn back; endTurn
     * sets sequence 0 before action 5.
     */
    public static AnimSprite menuEffect = null;
    /**
     * Highlight played over each stat column while rewardState is 7; it is created when experience
     * is granted.
     */
    public static AnimSprite statGainEffect = null;
    /**
     * Skill effect sprites indexed by skill id, 23 slots built in reset.
     */
    public static AnimSprite[] animations = null;
    /**
     * heroes followed by monsters, reordered by sortFighters every frame so paint draws back to
     * front. The entries are the same objects held in heroes and monsters.
     */
    public static Fighter2[] fighters = null;
    /**
     * Action code to go back to after a message (action 4), a cancelled monster choice or a
     * PlayerProfile command; handleInput sets it from the code of the slot it is handling.
     */
    public static int currentAction = 0;
    /**
     * Used twice by the reward sequence: in rewardState 3 it walks the heroes checking level-ups,
     * and from rewardState 7 it walks the six stat columns 0 to 5.
     */
    public static int statIndex = 0;
    /**
     * Bit 1 is set when the dash of action 20 ends and bit 2 when an item is confirmed; action 8
     * draws the item effect only after update has cleared it to 0.
     */
    public static byte skillFlags = 0;
    /**
     * Round counter and side flag packed into one int; update compares it with scriptStop.
     */
    public static int stateKey = 0;
    /**
     * Shared frame counter. Phases set it to 0 or -1 on entry and read it as elapsed frames;
     * update adds 1 at the end of every frame and wraps it to 0 past 100000.
     */
    public static int tick = 0;
    public static int menuCursor = 0;
    public static int menuScroll = 0;
    /**
     * Text shown by the action 4 box and by the reward panel of rewardState 4 and 6.
     */
    public static String message = "";
    /**
     * Row of GameData.itemTable and GameData.itemTexts for the highlighted item or shop entry.
     */
    public static int selectedItemId = 0;
    /**
     * GameData.itemTable[selectedItemId][0] >> 8, taken when an item is confirmed. Bit 0x10 marks
     * the kinds held in its low three bits, 0x20 a revive of a downed hero, and 0x40 an item for
     * every standing hero; with none of these bits the item goes to one chosen hero.
     */
    public static int itemFlags = 0;
    /**
     * Rows of the open list: skill ids for lists 0 and 4, positions in GameMenu.items for list 3,
     * and item ids 80 to 92 for list 5.
     */
    public static int[] menuIndices = null;
    /**
     * Step inside actions 8 and 26. Action 8 uses 0, 2 and 3; action 26 waits before the return
     * home when it is 2 and sets it to -1 when done.
     */
    public static int subState = 0;
    /**
     * Hero under the target cursor in actions 7 and 42, and the receiver of single-target item
     * effects.
     */
    public static int targetIndex = 0;
    /**
     * menuState before the shop list opened; leaving list 5 with -7 restores it.
     */
    public static int savedMenuState = 0;
    /**
     * Description lines for the right panel, filled by GraphicsUtil.wrapText at 110 px for skills
     * or 75 px for items.
     */
    public static Vector menuItems = new Vector();
    /**
     * 1 or 2. The monster-side roll on stats[3] sets 2; each hero damage formula sets it back to
     * 1.
     */
    public static byte damageMultiplier = 1;
    /**
     * Inside action 8: false while the user's animation plays, true while the effect sprite plays.
     */
    public static boolean actionActive = false;
    /**
     * True while monsters act. handleInput returns at once, and paint keeps all monster bars shown
     * even when a code 2 slot is open.
     */
    public static boolean monstersTurn = false;
    /**
     * Filter for the hero target cursor: false stops it on standing heroes, true on downed ones.
     */
    public static boolean targetDowned = false;
    /**
     * Camera offset added by paint's first translate to everything drawn before the HUD; reset
     * sets both to 0.
     */
    public static int offsetY = 0;
    public static int offsetX = 0;
    /**
     * Heights in px that heal and energy numbers rise over successive values of tick, one entry
     * per frame; from tick 7 on they are no longer drawn.
     */
    public static byte[] dropOffsets = {8, 16, 24, 32, 28, 30, 27};
    /**
     * Per hero, set when tryLevelUp succeeded in this reward sequence; rewardState 7 animates
     * stats only for these heroes.
     */
    public static boolean[] levelUpFlags = null;
    /**
     * True when monster selection (action 2) is for a skill from list 0 or 4 and false for a plain
     * attack; it picks the confirm branch in handleInput case 2.
     */
    public static boolean isSkillAction = false;
    public static ActionNode actionQueue = null;
    /**
     * Step of the reward sequence in action 14: 0 waits, 3 checks level-ups, 4 and 6 wait for a
     * key, 7 animates stats, 8 opens the drop panel, 9 and 11 wait, 12 shows experience, 13 shows
     * gold and leaves on a key.
     */
    public static int rewardState = 0;
    /**
     * True means reset rolls a random encounter. False means enemyTypes, monsters, dropIds and
     * scriptStop were prepared before reset; the end-of-battle paths then request scene 6 or 7 and
     * set this back to true.
     */
    public static boolean randomEncounter = true;
    /**
     * Must be true for an item with bit 0x10 and kind 0 to be usable; such an item then gets
     * attackMode 100.
     */
    public static boolean canRevive = false;
    /**
     * Per-frame guards cleared at the top of update, so actions 38 to 40 and action 32 do their
     * hero checks once per frame however many of their slots are queued.
     */
    public static boolean deadHandled = false;
    public static boolean healChecked = false;
    /**
     * Top-bar hint shown when sentTotals[7] is set: tutorialState 0 slides hintX in, 1 holds the
     * text for 10 frames, 2 blinks it for 35 frames, and then showTutorial turns off.
     */
    public static boolean showTutorial = false;
    public static int tutorialState = 0;
    public static int tutorialTimer = 0;
    public static int hintX = 0;
    /**
     * Height of the black bar painted over the top of the screen; reset sets 20 and update shrinks
     * it by 4 per frame once the hint is over.
     */
    public static int topBarHeight = 30;
    /**
     * Pairs of (sprite type, monsterStats row), one pair per monster, so its length is twice the
     * monster count.
     */
    public static byte[] enemyTypes = null;
    /**
     * Per hero, the six stats printed on the reward cards. They are taken in reset, before any
     * experience, so the cards show old values until rewardState 7 copies in new ones column by
     * column.
     */
    public static int[][] heroStats = null;
    /**
     * Manager for timed status effects on both sides; action 37 ticks it and clearHeroEffects
     * empties the heroes' lists through it.
     */
    public static FightEffects skillEffects = new FightEffects();
    /**
     * Monster home positions by group size: row n - 1 holds n (x, y) pairs, so three monsters
     * stand at (57, 180), (67, 222) and (57, 260).
     */
    public static int[][][] formationPos = {{{57, 217}}, {{57, 190}, {67, 245}}, {{57, 180}, {67, 222}, {57, 260}},
            {{35, 190}, {72, 210}, {40, 230}, {77, 250}}, {{35, 190}, {72, 205}, {40, 220}, {77, 235}, {45, 250}}};
    /**
     * Sum of monsterStats column 9 over the monsters; every hero receives the full amount through
     * addExperience.
     */
    public static int totalExp = 0;
    /**
     * Gold from monsterStats column 10, divided by hero count and scaled in reset; the reward step
     * adds it once per hero.
     */
    public static short goldReward = 0;
    /**
     * Item ids rolled in reset or prepared ahead; they go into the inventory when the last monster
     * falls.
     */
    public static short[] dropIds = null;
    /**
     * Hero position before it dashes to a monster, used by action 23 to bring it back; update also
     * stores the active monster's position here when it rolls its skills.
     */
    public static int savedX;
    public static int savedY;
    /**
     * Selected command: 0 first skill list, 1 attack, 2 defend, 3 item list, 4 second skill list
     * (passiveIds); 5 is the shop list, opened only through -7.
     */
    public static int menuState;
    /**
     * Half height of the drop panel while it eases open in rewardState 8.
     */
    public static int dropPanelHeight;
    /**
     * One alpha-blended red strip for the game-over fade; null until showGameOver and again after
     * release.
     */
    public static int[] overlayPixels;

    static {
        savedX = 0;
        savedY = 0;
        menuState = 0;
        dropPanelHeight = 0;
        overlayPixels = null;
    }

    /**
     * Hands itself to a new BattleController; no reference to either object is kept in this class.
     */
    public BattleScene() {
        new BattleController(this);
    }

    /**
     * Builds a new battle. Skill sprites and images come first, then heroes, then monsters with
     * experience and gold, music, hero stats, and last fighters and a new root ActionNode built
     * with action code 5, so the first frames run menuEffect until its sequence ends. Everything
     * else in this class indexes the arrays made here.
     */
    public static void reset() {
        offsetX = 0;
        offsetY = 0;
        // sentTotals[7] also gates the -6 menu and the revive offer; here it only turns the hint
        // on, and a zero leaves showTutorial as it was.
        if (ShopScreen.sentTotals[7] != 0) {
            showTutorial = true;
        }
        tutorialState = 0;
        tutorialTimer = 0;
        statIndex = 0;
        // Whatever height the bar had, including the field's initial 30, is replaced by 20.
        topBarHeight = 20;
        menuState = 0;
        isSkillAction = false;
        // The hint starts at the right edge and slides in by halving: on a 240-px wide screen
        // hintX goes 120, 60, 30, 15, 7, 3, 1, 0 over eight frames.
        hintX = Screen2.width;
        // Slot 5 is never loaded, so selectEffectSprite(5) leaves BattleController.effectSprite
        // null.
        animations = new AnimSprite[23];
        for (int i = 0; i < animations.length; i++) {
            if (i != 5) {
                animations[i] = new AnimSprite("/animationFile/skill_" + i, 0);
            }
        }
        images = new Image[34];
        // The chapter background is drawn once onto PlayerStats.screenGraphics and the image
        // reference dropped at once, so only the drawn pixels remain.
        images[0] = GraphicsUtil.loadImage("/animationFile/fight/fight" + PlayerProfile.chapter + ".png");
        PlayerStats.screenGraphics.setClip(0, 0, Screen2.width, Screen2.height);
        PlayerStats.screenGraphics.drawImage(images[0], 0, 0, 20);
        images[0] = null;
        // fightmenu files 1 to 7 go to slots 4 to 10.
        for (int i = 0; i < 7; i++) {
            images[4 + i] = GraphicsUtil.loadImage("/fightmenu/" + (i + 1) + ".png");
        }
        images[11] = GraphicsUtil.loadImage("/animationFile/fight/bloodLine.png");
        images[12] = GraphicsUtil.loadImage("/animationFile/fight/fightHP.png");
        images[13] = GraphicsUtil.loadImage("/fightmenu/13.png");
        images[14] = GraphicsUtil.loadImage("/animationFile/fight/dodge.png");
        images[15] = GraphicsUtil.loadImage("/fightmenu/11.png");
        images[18] = GraphicsUtil.loadImage("/fightmenu/8.png");
        images[19] = GraphicsUtil.loadImage("/gamemenu/0.png");
        images[20] = GraphicsUtil.loadImage("/gamemenu/9.png");
        images[21] = GraphicsUtil.loadImage("/gamemenu/12.png");
        images[22] = GraphicsUtil.loadImage("/gamemenu/15.png");
        images[23] = GraphicsUtil.loadImage("/gamemenu/6.png");
        images[24] = GraphicsUtil.loadImage("/gamemenu/18.png");
        images[25] = GraphicsUtil.loadImage("/gamemenu/19.png");
        images[26] = GraphicsUtil.loadImage("/fightmenu/9.png");
        images[27] = GraphicsUtil.loadImage("/fightmenu/10.png");
        images[28] = GraphicsUtil.loadImage("/fightmenu/12.png");
        images[29] = GraphicsUtil.loadImage("/fightmenu/14.png");
        images[30] = GraphicsUtil.loadImage("/fightmenu/15.png");
        images[31] = GraphicsUtil.loadImage("/animationFile/fight/immune.png");
        images[32] = GraphicsUtil.loadImage("/fightmenu/16.png");
        images[33] = GraphicsUtil.loadImage("/gamemenu/8.png");
        // Each hero's sprite file is chosen by its player's class id.
        heroes = new Fighter[GameData.players.length];
        int dropCount = 0;
        for (int i = 0; i < GameData.players.length; i++) {
            heroes[i] = new Fighter("/animationFile/hero10" + GameData.players[i].classId, 0);
            heroes[i].setSequence(0);
            heroes[i].playerIndex = i;
        }

        // Fixed hero spots for one, two or three heroes; no spot is set here for any other count.
        switch (heroes.length) {
            case 1:
                heroes[0].posX = 202;
                heroes[0].posY = 217;
                break;
            case 2:
                heroes[0].posX = 205;
                heroes[0].posY = 245;
                heroes[1].posX = 205;
                heroes[1].posY = 205;
                break;
            case 3:
                heroes[1].posX = 215;
                heroes[1].posY = 195;
                heroes[0].posX = 190;
                heroes[0].posY = 222;
                heroes[2].posX = 215;
                heroes[2].posY = 250;
                break;
            default:
                break;
        }

        int count;
        if (randomEncounter) {
            // random encounter: roll the group size and pick enemies from the chapter plan
            int roll = GraphicsUtil.randomInt(100);
            // Chances from one roll of 0 to 99: 5% one monster, 5% two, 10% three, 20% four, 60%
            // five; a roll of 25 gives four.
            int groups = roll < 5 ? 1 : roll < 10 ? 2 : roll < 20 ? 3 : roll < 40 ? 4 : 5;
            // enemyPlan is read as triples (sprite type, stat row, drop percent); with 12 entries
            // there are 4 plans, and each monster picks one at random, repeats allowed.
            int planCount = PlayerProfile.enemyPlan.length / 3;
            enemyTypes = new byte[count = groups * 2];
            for (int i = 0; i < count; i += 2) {
                int pick = GraphicsUtil.randomInt(planCount);
                enemyTypes[i] = PlayerProfile.enemyPlan[pick * 3];
                enemyTypes[i + 1] = PlayerProfile.enemyPlan[pick * 3 + 1];
                // Each monster rolls its plan's drop percent once. The successes only count drops;
                // initDrops then draws the actual items from dropPool.
                if (GraphicsUtil.randomInt(100) < PlayerProfile.enemyPlan[pick * 3 + 2]) {
                    dropCount++;
                }
            }
            initDrops(dropCount);
            // Only the random path allocates monsters; a prepared battle must have sized the array
            // to enemyTypes beforehand.
            monsters = new Enemy[count / 2];
        } else {
            count = enemyTypes.length;
        }

        totalExp = 0;
        goldReward = 0;
        int entry = 0;
        int slot = 0;
        // entry walks enemyTypes two at a time while slot counts monsters, so entry stays equal to
        // 2 * slot.
        while (entry < count) {
            byte type = enemyTypes[entry];
            monsters[slot] = new Enemy("/animationFile/bugbear" + type, 0, type);
            monsters[slot].setSequence(0);
            byte statId = enemyTypes[entry + 1];
            // Example: two monsters with experience 12 and 20 and gold 30 and 31 give totalExp 32
            // and goldReward 61 before the division below.
            totalExp += GameData.monsterStats[statId][9];
            goldReward += GameData.monsterStats[statId][10];
            // stats[0..8] take monsterStats columns 0 to 8; [0] is current hp, with the
            // maximum kept in [10] and the bar height in [9].
            System.arraycopy(GameData.monsterStats[statId], 0, monsters[slot].stats, 0, 9);
            monsters[slot].stats[10] = GameData.monsterStats[statId][0];
            monsters[slot].stats[9] = GameData.monsterStats[statId][11];
            monsters[slot].skills = GameData.monsterSkills[statId];
            entry += 2;
            slot++;
        }

        // Integer division, then scaling: 61 gold with 2 heroes gives 30, and sentTotals[3] = 1
        // doubles it to 60, while 0 keeps the scale at 1. The reward step adds goldReward once per
        // hero, so the party gets 60 without the bonus and 120 with it.
        goldReward /= heroes.length;
        int goldScale;
        if ((goldScale = ShopScreen.sentTotals[3] * 2) == 0) {
            goldScale = 1;
        }
        goldReward *= goldScale;

        // Positions come from the formation row for this group size, so the group must have 1 to 5
        // monsters; the random path always does, and a prepared group needs the same range.
        for (int i = 0; i < count / 2; i++) {
            monsters[i].posX = formationPos[count / 2 - 1][i][0];
            monsters[i].posY = formationPos[count / 2 - 1][i][1];
            // homeX and homeY keep the home position that monsters jump back to after acting.
            monsters[i].homeX = formationPos[count / 2 - 1][i][0];
            monsters[i].homeY = formationPos[count / 2 - 1][i][1];
        }

        // The battle track name is set even with sound off; playback is restarted only when sound
        // is enabled.
        Screen2.music.soundName = "6.mid";
        PlayerProfile.stopCount = 0;
        if (Screen2.soundEnabled) {
            Screen2.music.stop();
            Screen2.music.load(-1);
            Screen2.music.start();
        }

        // healAmount is cleared first so the rising heal numbers in paint do not show an amount
        // left from earlier.
        for (int i = 0; i < heroes.length; i++) {
            heroes[i].healAmount = 0;
            heroes[i].heal();
        }

        // Fresh cursor and wheel sprites for this battle; release frees them.
        pointEffect = new AnimSprite("/animationFile/point", 0);
        menuEffect = new AnimSprite("/animationFile/menu", 0);
        heroIndex = 0;
        attackMode = 0;
        // Round 1, hero side (bit 16 clear); a scriptStop of {1, 0} would stop at the very first
        // update.
        stateKey = 1;
        levelUpFlags = new boolean[heroes.length];
        // The column order here is the one rewardState 7 refreshes after a level-up.
        heroStats = new int[heroes.length][6];

        for (int i = 0; i < heroes.length; i++) {
            heroStats[i][0] = GameData.players[i].strength;
            heroStats[i][1] = GameData.players[i].defense;
            heroStats[i][2] = GameData.players[i].getDodgePercent();
            heroStats[i][3] = GameData.players[i].wisdom;
            heroStats[i][4] = GameData.players[i].resistance;
            heroStats[i][5] = GameData.players[i].getCritPercent();
        }

        for (int i = 0; i < heroes.length; i++) {
            levelUpFlags[i] = false;
        }

        // Starts unsorted with heroes first; sortFighters reorders it each frame.
        fighters = new Fighter2[heroes.length + monsters.length];

        for (int i = 0; i < heroes.length; i++) {
            fighters[i] = heroes[i];
        }

        for (int i = 0; i < monsters.length; i++) {
            fighters[i + heroes.length] = monsters[i];
        }

        // A new root node replaces whatever tree the last battle left behind.
        actionQueue = new ActionNode(5);
    }

    /**
     * Fills dropIds with count ids drawn from PlayerProfile.dropPool, repeats allowed; count 0
     * gives an empty array, which the reward steps test through dropIds.length.
     */
    private static void initDrops(int count) {
        dropIds = new short[count];
        for (int i = 0; i < count; i++) {
            dropIds[i] = PlayerProfile.dropPool[GraphicsUtil.randomInt(PlayerProfile.dropPool.length)];
        }
    }

    /**
     * Tears the battle down: clears turn state, drops images and sprites, and releases every
     * fighter. It walks fighters directly, so reset must have run first.
     */
    public static final void release() {
        heroIndex = 0;
        activeMonster = 0;
        currentAction = 0;
        stateKey = 0;
        tick = 0;
        menuCursor = 0;
        menuScroll = 0;
        message = "";
        selectedItemId = 0;
        itemFlags = 0;
        menuIndices = null;
        subState = 0;
        targetIndex = 0;
        damageMultiplier = 1;
        actionActive = false;
        monstersTurn = false;
        totalExp = 0;
        goldReward = 0;
        dropIds = null;

        // images may already be null, hence the test inside the loop condition.
        for (int i = 0; images != null && i < images.length; i++) {
            images[i] = null;
        }

        images = null;

        for (int i = 0; i < fighters.length; i++) {
            fighters[i] = null;
        }

        // Heroes with collidable false are the downed ones; each gets heal() with healAmount 1
        // while its sprite still exists, before the release below.
        for (int i = 0; heroes != null && i < heroes.length; i++) {
            if (heroes[i] != null && !heroes[i].collidable) {
                heroes[i].healAmount = 1;
                heroes[i].heal();
            }
        }

        for (int i = 0; heroes != null && i < heroes.length; i++) {
            heroes[i].release();
            heroes[i] = null;
        }

        heroes = null;

        for (int i = 0; monsters != null && i < monsters.length; i++) {
            monsters[i].release();
            monsters[i] = null;
        }

        monsters = null;
        if (skillEffect != null) {
            skillEffect.release();
            skillEffect = null;
        }

        if (pointEffect != null) {
            pointEffect.release();
            pointEffect = null;
        }

        menuItems.removeAllElements();
        overlayPixels = null;
        if (menuEffect != null) {
            menuEffect.release();
        }

        if (statGainEffect != null) {
            statGainEffect.release();
        }

        Screen2.music.stop();
    }

    /**
     * Maps the key code to a game action and applies it to every open slot of the current node;
     * during the monster side keys are ignored entirely. Most branches queue the follow-up phase
     * with prependAction and close their own slot with finishAction, so the next phase is current
     * at once. Several paths call this method again with -5 to confirm a choice on the player's
     * behalf.
     */
    public static final void handleInput(int keyCode) {
        int action = KeyInput.toGameKey(keyCode);
        if (monstersTurn) {
            return;
        }

        // When finishAction moves to another node, the remaining iterations read that node's
        // slots.
        for (int slot = 0; slot < actionQueue.actionTypes.length; slot++) {
            if (actionQueue.actionDone[slot]) {
                continue;
            }
            switch (actionQueue.actionTypes[slot]) {
                // Action 1: the command wheel is idle and menuState names the highlighted command.
                case 1:
                    switch (action) {
                        case -7: {
                            // open the shop list
                            savedMenuState = menuState;
                            menuState = 5;
                            menuIndices = null;
                            menuIndices = new int[13];
                            selectedItemId = 80;
                            int itemId = 80;
                            for (int i = 0; i < 13; i++, itemId++) {
                                menuIndices[i] = itemId;
                            }
                            selectedItemId = menuIndices[0];
                            menuItems.removeAllElements();
                            GraphicsUtil.wrapText(menuItems, GameData.itemTexts[selectedItemId][1], 75, 0);
                            menuCursor = 0;
                            menuScroll = 0;
                            prependAction(6, actionQueue);
                            finishAction(slot);
                            continue;
                        }
                        case -6:
                            // Opens menu screen 8 only when sentTotals[7] is set and no scripted
                            // stop is pending (scriptStop null or scriptStop[0] 999).
                            if (ShopScreen.sentTotals[7] != 0 && (scriptStop == null || scriptStop[0] == 999)) {
                                GameView.shopScreen.open(8);
                            }
                            continue;
                        case 49:
                            // 御剑飞行 (SMS item 5), random battles only: the instant kill that
                            // 千钧破 starts in ShopScreen case 8.
                            if (ShopScreen.sentTotals[5] != 0 && randomEncounter) {
                                // Action 43 is run by BattleController.updateUnits and paintUnits;
                                // before it starts, every hero except index 1 gets phase 6 and
                                // hero 1 gets phase 0.
                                prependAction(43, actionQueue);
                                finishAction(slot);
                                tick = 0;
                                for (int i = 0; i < heroes.length; i++) {
                                    heroes[i].setPhase(i != 1 ? 6 : 0);
                                }
                            }
                            continue;
                        // Confirm: attack (1) and defend (2) act at once, the skill lists (0, 4)
                        // and the item list (3) open action 6, and any other state does nothing.
                        case -5: {
                            if (menuState == 1) {
                                // The default target is the standing monster with the highest
                                // index; the scan needs at least one standing monster.
                                int target = monsters.length - 1;
                                while (!monsters[target].collidable) {
                                    target--;
                                }
                                activeMonster = target;
                                currentAction = actionQueue.actionTypes[slot];
                                isSkillAction = false;
                                // checkAllMonstersDone confirms the attack itself when one monster
                                // is left; otherwise action 2 lets the player move the target.
                                if (!checkAllMonstersDone(slot)) {
                                    prependAction(2, actionQueue);
                                    finishAction(slot);
                                }
                                continue;
                            }
                            if (menuState == 2) {
                                // Defend: targeted marks the hero as having acted this round,
                                // sequence 8 is the guard pose, shielded halves damage in
                                // heroAttack and heroItemAttack, and state 8 makes later
                                // setSequence(state) calls return to the guard pose. endTurn then
                                // passes the menu on.
                                heroes[heroIndex].targeted = true;
                                heroes[heroIndex].setSequence(8);
                                heroes[heroIndex].shielded = true;
                                heroes[heroIndex].state = 8;
                                endTurn(slot);
                                continue;
                            }
                            if (menuState != 0 && menuState != 3 && menuState != 4) {
                                continue;
                            }
                            switch (menuState) {
                                case 0:
                                    // menuIndices refers to the player's own skillIds array, and
                                    // the first entry's description is wrapped at 110 px.
                                    menuIndices = GameData.players[heroes[heroIndex].playerIndex].skillIds;
                                    menuItems.removeAllElements();
                                    GraphicsUtil.wrapText(menuItems,
                                            Player2.getSkillDescription(
                                                    GameData.players[heroes[heroIndex].playerIndex].skillIds[0],
                                                    GameData.players[heroes[heroIndex].playerIndex].skillLevels[0]),
                                            110, 0);
                                    break;
                                case 3:
                                    GameMenu.battleItemCount = 0;
                                    for (int i = 0; i < GameMenu.itemCount; i++) {
                                        // Bit 3 of the high part of itemTable column 0 marks items
                                        // usable in battle. menuIndices then holds positions in
                                        // GameMenu.items, not item ids.
                                        if ((GameData.itemTable[GameMenu.items[i][0]][0] >> 8 & 8) != 0) {
                                            GameMenu.battleItemCount++;
                                        }
                                    }
                                    // The first pass sized menuIndices exactly and the second
                                    // fills it with the matching positions; selectedItemId becomes
                                    // the item id found at the first position.
                                    if (GameMenu.battleItemCount != 0) {
                                        menuIndices = null;
                                        menuIndices = new int[GameMenu.battleItemCount];
                                        int filled = 0;
                                        for (int i = 0; i < GameMenu.itemCount; i++) {
                                            if ((GameData.itemTable[GameMenu.items[i][0]][0] >> 8 & 8) != 0) {
                                                menuIndices[filled] = i;
                                                filled++;
                                            }
                                        }
                                        selectedItemId = GameMenu.items[menuIndices[0]][0];
                                        menuItems.removeAllElements();
                                        GraphicsUtil.wrapText(menuItems, GameData.itemTexts[selectedItemId][1], 75, 0);
                                        break;
                                    }
                                    // The text says there is no medicine. Action 4 shows it and
                                    // then reopens currentAction, which is 1, the command wheel,
                                    // here.
                                    message = "无任何药品";
                                    currentAction = actionQueue.actionTypes[slot];
                                    prependAction(4, actionQueue);
                                    finishAction(slot);
                                    return;
                                case 4:
                                    // Second skill list: its levels start at skillLevels[4], so
                                    // entry n uses skillLevels[4 + n].
                                    menuIndices = GameData.players[heroes[heroIndex].playerIndex].passiveIds;
                                    menuItems.removeAllElements();
                                    GraphicsUtil.wrapText(menuItems,
                                            Player2.getSkillDescription(
                                                    GameData.players[heroes[heroIndex].playerIndex].passiveIds[0],
                                                    GameData.players[heroes[heroIndex].playerIndex].skillLevels[4]),
                                            110, 0);
                                    break;
                                default:
                                    break;
                            }
                            // Every list opens at its first row.
                            menuCursor = 0;
                            menuScroll = 0;
                            prependAction(6, actionQueue);
                            finishAction(slot);
                            continue;
                        }
                        // Turning forward computes the sequence from the old state: from 4 it
                        // plays sequence 10 and wraps to 0. Action 18 plays the turn and then
                        // returns to action 1.
                        case -4:
                        case -2:
                            menuEffect.setSequence((menuState << 1) + 2);
                            menuState = (menuState + 1) % 5;
                            prependAction(18, actionQueue);
                            finishAction(slot);
                            continue;
                        case -3:
                        case -1:
                            // Turning back plays menuState + 11 for the new state: from 0 it wraps
                            // to 4 and plays sequence 15.
                            menuState--;
                            if (menuState < 0) {
                                menuState = 4;
                            }
                            menuEffect.setSequence(menuState + 11);
                            prependAction(18, actionQueue);
                            finishAction(slot);
                            continue;
                        default:
                            continue;
                    }
                // Action 2 on the hero side: choosing which monster to hit.
                case 2:
                    switch (action) {
                        case -7:
                            // -7 reopens currentAction, the command wheel or the skill list the
                            // choice came from.
                            prependAction(currentAction, actionQueue);
                            break;
                        case -5:
                            // Confirm: targeted marks the hero as having acted. A skill starts
                            // action 21 directly with its cost paid here; a plain attack plays
                            // sequence 2, dashes first through action 20, and adds 10 energy.
                            heroes[heroIndex].targeted = true;
                            if (isSkillAction) {
                                prependAction(21, actionQueue);
                                heroes[heroIndex].setSequence(4);
                                BattleController.targetX = -1000;
                                BattleController.targetY = -1000;
                                if (menuState != 0) {
                                    // Cost is itemStats column 5 + skill level. A skill from list
                                    // 0 spends mp (floored at 0) and gains 10 energy; one
                                    // from list 4 spends energy.
                                    GameData.players[heroes[heroIndex].playerIndex].energy -= Player2.itemStats[menuIndices[menuScroll + menuCursor]][GameData.players[heroes[heroIndex].playerIndex].getSkillLevel(menuIndices[menuScroll + menuCursor]) + 5];
                                } else {
                                    GameData.players[heroes[heroIndex].playerIndex].mp -= Player2.itemStats[BattleController.skillId][5 + skillLevel];
                                    if (GameData.players[heroes[heroIndex].playerIndex].mp < 0) {
                                        GameData.players[heroes[heroIndex].playerIndex].mp = 0;
                                    }
                                    // Energy gain is capped at maxEnergy, the maximum of the energy
                                    // bar in drawStatusBars.
                                    GameData.players[heroes[heroIndex].playerIndex].energy += 10;
                                    if (GameData.players[heroes[heroIndex].playerIndex].energy >= GameData.players[heroes[heroIndex].playerIndex].maxEnergy) {
                                        GameData.players[heroes[heroIndex].playerIndex].energy = GameData.players[heroes[heroIndex].playerIndex].maxEnergy;
                                    }
                                }
                            } else {
                                heroes[heroIndex].setSequence(2);
                                prependAction(20, actionQueue);
                                GameData.players[heroes[heroIndex].playerIndex].energy += 10;
                                if (GameData.players[heroes[heroIndex].playerIndex].energy >= GameData.players[heroes[heroIndex].playerIndex].maxEnergy) {
                                    GameData.players[heroes[heroIndex].playerIndex].energy = GameData.players[heroes[heroIndex].playerIndex].maxEnergy;
                                }
                            }
                            // The start position is saved so action 23 can put the hero back after
                            // the hit.
                            savedX = heroes[heroIndex].posX;
                            savedY = heroes[heroIndex].posY;
                            tick = 0;
                            skillEffect = new AnimSprite("/animationFile/skill01", 0);
                            break;
                        case -4:
                        case -1:
                            // Cursor moves wrap round and skip monsters with collidable false; at
                            // least one must be standing or the loop never ends.
                            do {
                                activeMonster--;
                                if (activeMonster < 0) {
                                    activeMonster = monsters.length - 1;
                                }
                            } while (!monsters[activeMonster].collidable);
                            continue;
                        case -3:
                        case -2:
                            do {
                                activeMonster++;
                                if (activeMonster >= monsters.length) {
                                    activeMonster = 0;
                                }
                            } while (!monsters[activeMonster].collidable);
                            continue;
                        default:
                            continue;
                    }
                    // Only confirm and cancel get here; the cursor cases continue without closing
                    // the slot.
                    finishAction(slot);
                    break;
                // Action 4: any key closes the message and reopens currentAction.
                case 4:
                    prependAction(currentAction, actionQueue);
                    finishAction(slot);
                    break;
                // Action 5: any key skips the intro, sets the idle loop of the current command and
                // opens action 1.
                case 5:
                    menuEffect.setSequence((menuState << 1) + 1);
                    prependAction(1, actionQueue);
                    finishAction(slot);
                    break;
                case 6:
                    // -7 leaves any list for the command wheel with the description scroll reset;
                    // leaving the shop also restores the command highlighted before it.
                    if (action == -7) {
                        textScroll = 0;
                        prependAction(1, actionQueue);
                        finishAction(slot);
                        if (menuState == 5) {
                            menuState = savedMenuState;
                        }
                        return;
                    }

                    switch (menuState) {
                        case 0:
                        case 4:
                            // Confirm in a skill list. Nothing happens unless the skill is
                            // affordable: list 0 compares mp and list 4 compares energy against
                            // the same itemStats cost column.
                            if (action == -5) {
                                boolean affordable;
                                if (menuState == 0) {
                                    // List 0 checks mp and list 4 checks energy, against the
                                    // same itemStats cost column.
                                    affordable = GameData.players[heroes[heroIndex].playerIndex].mp >= Player2.itemStats[menuIndices[menuScroll + menuCursor]][GameData.players[heroes[heroIndex].playerIndex].getSkillLevel(menuIndices[menuScroll + menuCursor]) + 5];
                                } else {
                                    affordable = GameData.players[heroes[heroIndex].playerIndex].energy >= Player2.itemStats[menuIndices[menuScroll + menuCursor]][GameData.players[heroes[heroIndex].playerIndex].getSkillLevel(menuIndices[menuScroll + menuCursor]) + 5];
                                }

                                if (affordable) {
                                    int target = monsters.length - 1;
                                    while (!monsters[target].collidable) {
                                        target--;
                                    }
                                    activeMonster = target;
                                    currentAction = 6;
                                    // currentAction ends as the slot's code, 6, so cancelling a
                                    // later monster choice returns to this list.
                                    currentAction = actionQueue.actionTypes[slot];
                                    isSkillAction = true;
                                    // skillId is read from the array that matches menuState;
                                    // menuIndices refers to that same array, so both give the same
                                    // id.
                                    BattleController.skillId = (menuState == 0
                                            ? GameData.players[heroes[heroIndex].playerIndex].skillIds
                                            : GameData.players[heroes[heroIndex].playerIndex].passiveIds)[menuScroll + menuCursor];
                                    skillLevel = GameData.players[heroes[heroIndex].playerIndex].getSkillLevel(BattleController.skillId);
                                    // The effect sprite is taken from animations[skillId], and it
                                    // can be null, hence the check.
                                    selectEffectSprite(BattleController.skillId);
                                    if (BattleController.effectSprite != null) {
                                        BattleController.effectSprite.setSequence(0);
                                    }

                                    // column 4 of the item table is the target kind
                                    if (Player2.itemTable[menuIndices[menuScroll + menuCursor]][4] == 3) {
                                        // Kind 3 needs a downed hero. Setting targetDowned true
                                        // makes nextAliveHero stop only on downed heroes.
                                        boolean anyDown = false;
                                        for (int i = 0; i < heroes.length; i++) {
                                            if (!heroes[i].collidable) {
                                                anyDown = true;
                                            }
                                        }
                                        if (!anyDown) {
                                            // With no downed hero the list stays open and the slot
                                            // stays unfinished.
                                            return;
                                        }
                                        targetDowned = true;
                                        targetIndex = heroIndex;
                                        targetIndex = nextAliveHero(targetIndex);
                                        prependAction(42, actionQueue);
                                        finishAction(slot);
                                    } else if (Player2.itemTable[menuIndices[menuScroll + menuCursor]][4] == 2) {
                                        // Kind 2 targets the user: it opens action 42 on the user
                                        // and confirms it at once through handleInput(-5), whose
                                        // action 42 branch starts the skill and pays the cost.
                                        targetIndex = heroIndex;
                                        prependAction(42, actionQueue);
                                        finishAction(slot);
                                        handleInput(-5);
                                    } else if (Player2.itemTable[menuIndices[menuScroll + menuCursor]][4] == 1) {
                                        // Kind 1 with itemTable column 1 equal to 1 opens hero
                                        // selection on the user with subState 2 and attackMode 2;
                                        // any other kind 1 skill starts action 21 at once, with
                                        // the cost paid here.
                                        targetDowned = false;
                                        if (Player2.itemTable[menuIndices[menuScroll + menuCursor]][1] == 1) {
                                            targetIndex = heroIndex;
                                            prependAction(42, actionQueue);
                                            finishAction(slot);
                                            subState = 2;
                                            attackMode = 2;
                                        } else {
                                            savedX = heroes[heroIndex].posX;
                                            savedY = heroes[heroIndex].posY;
                                            heroes[heroIndex].targeted = true;
                                            prependAction(21, actionQueue);
                                            finishAction(slot);
                                            heroes[heroIndex].setSequence(4);
                                            if (menuState == 0) {
                                                GameData.players[heroes[heroIndex].playerIndex].mp -= Player2.itemStats[BattleController.skillId][5 + skillLevel];
                                                if (GameData.players[heroes[heroIndex].playerIndex].mp < 0) {
                                                    GameData.players[heroes[heroIndex].playerIndex].mp = 0;
                                                }
                                                GameData.players[heroes[heroIndex].playerIndex].energy += 10;
                                                if (GameData.players[heroes[heroIndex].playerIndex].energy >= GameData.players[heroes[heroIndex].playerIndex].maxEnergy) {
                                                    GameData.players[heroes[heroIndex].playerIndex].energy = GameData.players[heroes[heroIndex].playerIndex].maxEnergy;
                                                }
                                            } else {
                                                GameData.players[heroes[heroIndex].playerIndex].energy -= Player2.itemStats[menuIndices[menuScroll + menuCursor]][GameData.players[heroes[heroIndex].playerIndex].getSkillLevel(menuIndices[menuScroll + menuCursor]) + 5];
                                            }
                                        }
                                    } else if (Player2.itemTable[menuIndices[menuScroll + menuCursor]][1] == 1) {
                                        // Any other kind: column 1 equal to 1 goes to monster
                                        // selection, where the cost is paid on confirm; otherwise
                                        // the skill starts at once.
                                        if (!checkAllMonstersDone(slot)) {
                                            prependAction(2, actionQueue);
                                            finishAction(slot);
                                        }
                                    } else {
                                        heroes[heroIndex].targeted = true;
                                        prependAction(21, actionQueue);
                                        finishAction(slot);
                                        heroes[heroIndex].setSequence(4);
                                        BattleController.targetX = -1000;
                                        BattleController.targetY = -1000;
                                        savedX = heroes[heroIndex].posX;
                                        savedY = heroes[heroIndex].posY;
                                        tick = 0;
                                        skillEffect = new AnimSprite("/animationFile/skill01", 0);
                                        if (menuState == 0) {
                                            GameData.players[heroes[heroIndex].playerIndex].mp -= Player2.itemStats[BattleController.skillId][5 + skillLevel];
                                            if (GameData.players[heroes[heroIndex].playerIndex].mp < 0) {
                                                GameData.players[heroes[heroIndex].playerIndex].mp = 0;
                                            }
                                            GameData.players[heroes[heroIndex].playerIndex].energy += 10;
                                            if (GameData.players[heroes[heroIndex].playerIndex].energy >= GameData.players[heroes[heroIndex].playerIndex].maxEnergy) {
                                                GameData.players[heroes[heroIndex].playerIndex].energy = GameData.players[heroes[heroIndex].playerIndex].maxEnergy;
                                            }
                                        } else {
                                            GameData.players[heroes[heroIndex].playerIndex].energy -= Player2.itemStats[menuIndices[menuScroll + menuCursor]][GameData.players[heroes[heroIndex].playerIndex].getSkillLevel(menuIndices[menuScroll + menuCursor]) + 5];
                                        }
                                    }
                                    // Reached only after an affordable confirm; the description
                                    // scroll restarts.
                                    textScroll = 0;
                                }
                            } else if (action == -1) {
                                // menuCursor is the highlighted row of the four visible rows (0 to
                                // 3), menuScroll is the scroll offset, and the entry is
                                // menuIndices[menuScroll + menuCursor].
                                menuCursor--;
                                if (menuCursor < 0) {
                                    menuCursor = 0;
                                    if (menuScroll > 0) {
                                        menuScroll--;
                                    }
                                }
                                textScroll = 0;
                            } else if (action == -2) {
                                // Lists shorter than four stop the cursor on their last entry. At
                                // the bottom row the list scrolls instead: with 6 entries it goes
                                // to menuScroll 1 (entry 4), then 2 (entry 5), then stops
                                // because 2 + 4 is not below 6.
                                menuCursor += menuCursor + 1 >= menuIndices.length ? 0 : 1;
                                if (menuCursor > 3) {
                                    menuCursor = 3;
                                    if (menuScroll + 4 < menuIndices.length) {
                                        menuScroll++;
                                    }
                                }
                                textScroll = 0;
                            }

                            // Unless a branch above returned, the description of the highlighted
                            // entry is wrapped again, even after a confirm.
                            menuItems.removeAllElements();
                            if (menuState == 4) {
                                GraphicsUtil.wrapText(menuItems,
                                        Player2.getSkillDescription(GameData.players[heroes[heroIndex].playerIndex].passiveIds[menuScroll + menuCursor],
                                                GameData.players[heroes[heroIndex].playerIndex].skillLevels[4 + menuScroll + menuCursor]),
                                        110, 0);
                            } else {
                                GraphicsUtil.wrapText(menuItems,
                                        Player2.getSkillDescription(GameData.players[heroes[heroIndex].playerIndex].skillIds[menuScroll + menuCursor],
                                                GameData.players[heroes[heroIndex].playerIndex].skillLevels[menuScroll + menuCursor]),
                                        110, 0);
                            }
                            break;
                        case 3:
                            if (action == -5) {
                                // Confirm in the item list. The user is remembered because the
                                // target cursor in action 7 moves targetIndex while heroIndex must
                                // come back afterwards.
                                textScroll = 0;
                                savedHeroIndex = heroIndex;
                                itemFlags = GameData.itemTable[selectedItemId][0] >> 8;
                                if ((itemFlags & 0x10) != 0) {
                                    attackMode = -1;
                                    // The low three bits choose the kind: 0 needs canRevive and
                                    // becomes attackMode 100; 1 needs a hero with critCount above
                                    // 0, 2 one with critCount 1, and 4 one with critCount 2; null
                                    // hero slots are skipped.
                                    switch (itemFlags & 7) {
                                        case 0:
                                            if (canRevive) {
                                                attackMode = 100;
                                            }
                                            break;
                                        case 1:
                                        case 2:
                                        case 3:
                                        case 4: {
                                            attackMode = 1;
                                            boolean usable = false;
                                            for (int i = 0; i < heroes.length; i++) {
                                                if (heroes[i] != null && ((itemFlags & 7) == 1 && heroes[i].critCount > 0
                                                        || (itemFlags & 7) == 2 && heroes[i].critCount == 1
                                                        || (itemFlags & 7) == 4 && heroes[i].critCount == 2)) {
                                                    usable = true;
                                                    break;
                                                }
                                            }
                                            if (!usable) {
                                                attackMode = -1;
                                            }
                                            break;
                                        }
                                        default:
                                            break;
                                    }

                                    if (attackMode == -1) {
                                        // The text says the item cannot be used; action 4 shows it
                                        // and returns to the item list, since currentAction
                                        // becomes 6.
                                        message = "无法使用";
                                        currentAction = actionQueue.actionTypes[slot];
                                        prependAction(4, actionQueue);
                                        finishAction(slot);
                                        return;
                                    }

                                    // A usable item opens hero selection starting on the user.
                                    targetIndex = heroIndex;
                                    prependAction(7, actionQueue);
                                    finishAction(slot);
                                    return;
                                }

                                if ((itemFlags & 0x20) != 0) {
                                    // Revive targets the first downed hero, and targetDowned true
                                    // keeps the cursor on downed heroes.
                                    for (int i = 0; i < heroes.length; i++) {
                                        if (heroes[i] != null && !heroes[i].collidable) {
                                            attackMode = 0;
                                            targetIndex = i;
                                            targetDowned = true;
                                            prependAction(7, actionQueue);
                                            finishAction(slot);
                                            return;
                                        }
                                    }
                                    message = "无法使用";
                                    currentAction = actionQueue.actionTypes[slot];
                                    prependAction(4, actionQueue);
                                    finishAction(slot);
                                    return;
                                }

                                int mode;
                                // Bit 0x40 gives attackMode 1, every standing hero; without it
                                // attackMode 2 aims at one standing hero chosen with the cursor.
                                if ((itemFlags & 0x40) != 0) {
                                    targetDowned = false;
                                    mode = 1;
                                } else {
                                    targetDowned = false;
                                    mode = 2;
                                }
                                attackMode = mode;
                                targetIndex = heroIndex;
                                prependAction(7, actionQueue);
                                finishAction(slot);
                                return;
                            }

                            if (action == -1) {
                                menuCursor--;
                                if (menuCursor < 0) {
                                    menuCursor = 0;
                                    if (menuScroll > 0) {
                                        menuScroll--;
                                    }
                                }
                                textScroll = 0;
                            } else if (action == -2) {
                                menuCursor += menuCursor + 1 >= menuIndices.length ? 0 : 1;
                                if (menuCursor > 3) {
                                    menuCursor = 3;
                                    if (menuScroll + 4 < menuIndices.length) {
                                        menuScroll++;
                                    }
                                }
                                textScroll = 0;
                            }

                            menuItems.removeAllElements();
                            // menuIndices holds GameMenu.items positions here, so the item id is
                            // looked up through that table.
                            selectedItemId = GameMenu.items[menuIndices[menuScroll + menuCursor]][0];
                            GraphicsUtil.wrapText(menuItems, GameData.itemTexts[selectedItemId][1], 75, 0);
                            break;
                        case 5:
                            if (action == -5) {
                                // itemTable column 1 is the price. Both outcomes show their message
                                // through action 4.
                                if (GameData.itemTable[selectedItemId][1] <= GameMenu.gold) {
                                    message = "购买成功";
                                    // The item is added before the gold is taken; both the test
                                    // and the payment use itemTable column 1 as the price.
                                    GameMenu.addItem(selectedItemId, 1);
                                    GameMenu.gold -= GameData.itemTable[selectedItemId][1];
                                } else {
                                    message = "金钱不足";
                                }
                                currentAction = actionQueue.actionTypes[slot];
                                prependAction(4, actionQueue);
                                finishAction(slot);
                                return;
                            }

                            if (action == -1) {
                                menuCursor--;
                                if (menuCursor < 0) {
                                    menuCursor = 0;
                                    if (menuScroll > 0) {
                                        menuScroll--;
                                    }
                                }
                                textScroll = 0;
                            } else if (action == -2) {
                                menuCursor += menuCursor + 1 >= menuIndices.length ? 0 : 1;
                                if (menuCursor > 3) {
                                    menuCursor = 3;
                                    if (menuScroll + 4 < menuIndices.length) {
                                        menuScroll++;
                                    }
                                }
                                textScroll = 0;
                            }

                            menuItems.removeAllElements();
                            // Shop rows are item ids themselves, unlike list 3.
                            selectedItemId = menuIndices[menuScroll + menuCursor];
                            GraphicsUtil.wrapText(menuItems, GameData.itemTexts[selectedItemId][1], 75, 0);
                            break;
                        default:
                            continue;
                    }
                    break;
                // Action 7: choosing the hero an item goes to.
                case 7:
                    // -7 goes back to the item list through action 6.
                    if (action == -7) {
                        prependAction(6, actionQueue);
                        finishAction(slot);
                        break;
                    }
                    if (action == -5) {
                        // attackMode 100 uses up the item and changes scene at once. A prepared
                        // battle (randomEncounter false) goes to scene 7 instead of 0 and sets
                        // randomEncounter back to true.
                        if (attackMode == 100) {
                            GameData.nextScene = 0;
                            if (!randomEncounter) {
                                randomEncounter = true;
                                GameData.nextScene = 7;
                            }
                            GameMenu.removeItemAt(menuIndices[menuScroll + menuCursor]);
                            GameData.sceneChanged = true;
                            return;
                        }

                        // The amounts are computed for the heroes the cursor chose, but the
                        // animation below plays on the user restored here.
                        heroIndex = savedHeroIndex;
                        // Party-wide items apply to every standing hero; each one's amounts are
                        // cleared first.
                        if ((itemFlags & 0x40) != 0) {
                            for (int i = 0; i < heroes.length; i++) {
                                heroes[i].healAmount = 0;
                                heroes[i].energyGain = 0;
                                if (heroes[i].collidable) {
                                    int effect = GameData.itemTable[selectedItemId][0] >> 8 & 7;
                                    if (effect == 0) {
                                        // Heal = the hero's maxHp (the cap of hp) x itemTable
                                        // column 2 percent + column 3. Example: maxHp 200, 30, 50
                                        // gives 110. Effect 1 applies the same formula to maxMp
                                        // (the cap of mp) for energyGain. Effect 2 uses both
                                        // percentages without the flat part. heroes[i] and
                                        // GameData.players[i] match because reset sets playerIndex
                                        // to i.
                                        heroes[i].healAmount = GameData.players[i].maxHp * GameData.itemTable[selectedItemId][2] / 100 + GameData.itemTable[selectedItemId][3];
                                        heroes[i].heal();
                                    } else {
                                        if (effect == 1) {
                                            heroes[i].energyGain = GameData.players[i].maxMp * GameData.itemTable[selectedItemId][2] / 100 + GameData.itemTable[selectedItemId][3];
                                        } else {
                                            // Kinds other than 0, 1 and 2 change nothing for this
                                            // hero.
                                            if (effect != 2) {
                                                continue;
                                            }
                                            heroes[i].healAmount = GameData.players[i].maxHp * GameData.itemTable[selectedItemId][2] / 100;
                                            heroes[i].energyGain = GameData.players[i].maxMp * GameData.itemTable[selectedItemId][2] / 100;
                                            heroes[i].heal();
                                        }
                                        // restoreEnergy is reached for kinds 1 and 2 only.
                                        heroes[i].restoreEnergy();
                                    }
                                }
                            }
                        } else {
                            // Single target: only kinds 0 and 1 do anything, with the same
                            // formulas as the party branch; GameData.players[targetIndex] is the
                            // target's player because reset sets playerIndex to the array index.
                            heroes[targetIndex].healAmount = 0;
                            heroes[targetIndex].energyGain = 0;
                            int effect = GameData.itemTable[selectedItemId][0] >> 8 & 7;
                            if (effect == 0) {
                                heroes[targetIndex].healAmount = GameData.players[targetIndex].maxHp * GameData.itemTable[selectedItemId][2] / 100 + GameData.itemTable[selectedItemId][3];
                                heroes[targetIndex].heal();
                            } else if (effect == 1) {
                                heroes[targetIndex].energyGain = GameData.players[targetIndex].maxMp * GameData.itemTable[selectedItemId][2] / 100 + GameData.itemTable[selectedItemId][3];
                                heroes[targetIndex].restoreEnergy();
                            }
                        }

                        // The used item is removed by its position in GameMenu.items.
                        GameMenu.removeItemAt(menuIndices[menuScroll + menuCursor]);
                        // The user has now acted. skillFlags bit 2 holds back the effect drawing
                        // until action 8 clears it, and subState 0 starts action 8 with the user's
                        // animation.
                        heroes[heroIndex].targeted = true;
                        skillFlags |= 2;
                        heroes[heroIndex].setSequence(5);
                        tick = 0;
                        subState = 0;
                        prependAction(8, actionQueue);
                        finishAction(slot);
                        break;
                    }

                    // Cursor moves: -4 and -1 step back, -3 and -2 step forward, skipping heroes
                    // that do not match targetDowned.
                    switch (action) {
                        case -4:
                        case -1:
                            targetIndex = prevAliveHero(targetIndex);
                            break;
                        case -3:
                        case -2:
                            targetIndex = nextAliveHero(targetIndex);
                            break;
                        default:
                            continue;
                    }
                    break;
                // Action 14 rewards: state 4 moves on to the next hero's level-up check only on
                // confirm, state 6 on any key, state 12 moves to the gold panel, and state 13
                // requests the next scene.
                case 14:
                    switch (rewardState) {
                        case 4:
                            if (action == -5) {
                                rewardState = 3;
                                statIndex++;
                            }
                            continue;
                        case 6:
                            rewardState = 3;
                            statIndex++;
                            continue;
                        case 12:
                            tick = 0;
                            rewardState = 13;
                            continue;
                        case 13:
                            // Scene 0 after a random battle, scene 7 after a prepared one, which
                            // also switches random encounters back on.
                            GameData.nextScene = 0;
                            if (!randomEncounter) {
                                randomEncounter = true;
                                GameData.nextScene = 7;
                            }
                            GameData.sceneChanged = true;
                            continue;
                        default:
                            continue;
                    }
                // Action 16, the game-over display: confirm switches the midlet to scene 3.
                case 16:
                    if (action == -5) {
                        GameMIDlet.instance.switchScene(3);
                    }
                    break;
                case 27:
                    // Action 27 passes every key to PlayerProfile; update reads its result.
                    PlayerProfile.handleKey(action);
                    break;
                // Action 42: choosing the hero a skill goes to.
                case 42:
                    switch (action) {
                        case -7:
                            prependAction(6, actionQueue);
                            finishAction(slot);
                            continue;
                        case -6:
                        // -6 and -5 both confirm. The user plays sequence 4 for list 0 and 5 for
                        // list 4, action 21 runs the skill, and the cost is paid: list 0 takes mp,
                        // floored at 0, and adds 10 energy up to maxEnergy, while list 4 takes
                        // energy.
                        case -5:
                            heroes[heroIndex].targeted = true;
                            prependAction(21, actionQueue);
                            finishAction(slot);
                            heroes[heroIndex].setSequence(menuState == 0 ? 4 : 5);
                            BattleController.targetX = -1000;
                            BattleController.targetY = -1000;
                            savedX = heroes[heroIndex].posX;
                            savedY = heroes[heroIndex].posY;
                            tick = 0;
                            skillEffect = new AnimSprite("/animationFile/skill01", 0);
                            if (menuState == 0) {
                                GameData.players[heroes[heroIndex].playerIndex].mp -= Player2.itemStats[BattleController.skillId][5 + skillLevel];
                                if (GameData.players[heroes[heroIndex].playerIndex].mp < 0) {
                                    GameData.players[heroes[heroIndex].playerIndex].mp = 0;
                                }
                                GameData.players[heroes[heroIndex].playerIndex].energy += 10;
                                if (GameData.players[heroes[heroIndex].playerIndex].energy >= GameData.players[heroes[heroIndex].playerIndex].maxEnergy) {
                                    GameData.players[heroes[heroIndex].playerIndex].energy = GameData.players[heroes[heroIndex].playerIndex].maxEnergy;
                                }
                                continue;
                            }
                            GameData.players[heroes[heroIndex].playerIndex].energy -= Player2.itemStats[menuIndices[menuScroll + menuCursor]][GameData.players[heroes[heroIndex].playerIndex].getSkillLevel(menuIndices[menuScroll + menuCursor]) + 5];
                            continue;
                        // Here -4 and -2 step forward and -3 and -1 step back.
                        case -4:
                        case -2:
                            targetIndex = nextAliveHero(targetIndex);
                            continue;
                        case -3:
                        case -1:
                            targetIndex = prevAliveHero(targetIndex);
                            continue;
                        default:
                            continue;
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Everything up to the final translate is drawn in camera space, offset by offsetX/offsetY;
     * the HUD after it is not. Fighters are drawn in sortFighters order, so lower ones overlap
     * higher ones.
     */
    public static final void paint(Graphics graphics) {
        // Full-screen clip first, since earlier drawing may have left a smaller one.
        graphics.setClip(0, 0, Screen2.width, Screen2.height);
        graphics.translate(offsetX, offsetY);
        graphics.drawImage(PlayerStats.backgroundImage, 0, 0, 20);
        // The cursor sprite advances once per paint call, so its speed follows the paint rate.
        pointEffect.advanceFrame();

        // First pass over the open slots: target markers, drawn under the fighters.
        for (int i = 0; i < actionQueue.actionTypes.length; i++) {
            if (actionQueue.actionDone[i]) {
                continue;
            }
            switch (actionQueue.actionTypes[i]) {
                case 1:
                case 5:
                case 18:
                    pointEffect.drawAt(graphics, heroes[heroIndex].posX, heroes[heroIndex].posY);
                    break;
                case 7:
                case 42:
                    // Target modes 1 and 100 mark every standing hero; any other mode marks
                    // targetIndex only.
                    if (attackMode != 1 && attackMode != 100) {
                        pointEffect.drawAt(graphics, heroes[targetIndex].posX, heroes[targetIndex].posY);
                        break;
                    }
                    for (int h = 0; h < heroes.length; h++) {
                        if (heroes[h].collidable) {
                            pointEffect.drawAt(graphics, heroes[h].posX, heroes[h].posY);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        // Removed fighters are skipped; downed ones not yet removed are still drawn.
        for (int i = 0; i < fighters.length; i++) {
            if (!fighters[i].removed) {
                fighters[i].draw(graphics);
                fighters[i].drawOverlay(graphics);
            }
        }

        // While a hero chooses a monster (code 2 on the hero side), every monster bar is hidden
        // here and the second pass draws only the chosen monster's bar, so the bar itself marks
        // the target.
        boolean selectingMonster = false;
        int index;
        for (index = 0; index < actionQueue.actionTypes.length; index++) {
            if (actionQueue.actionTypes[index] == 2 && !monstersTurn) {
                selectingMonster = true;
                break;
            }
        }

        if (!selectingMonster) {
            for (index = 0; index < monsters.length; index++) {
                if (!monsters[index].removed) {
                    // Negative hp is clamped here, which changes stats[0] itself, not only the
                    // drawing.
                    if (monsters[index].stats[0] < 0) {
                        monsters[index].stats[0] = 0;
                    }
                    // 32-px HP bar in 10-bit fixed point. hp 30 of 120 gives (30 << 10) / 120 =
                    // 256, times 32 = 8192, >> 10 = 8 px. stats[10] (set from monsterStats
                    // column 0 in reset) must not be 0.
                    int barWidth = (monsters[index].stats[0] << 10) / monsters[index].stats[10] * 32 >> 10;
                    // stats[9] comes from monsterStats column 11 and is how far above posY the
                    // bar sits.
                    GraphicsUtil.drawImageSliceTop(graphics, images[11], 1, monsters[index].posX - 17, monsters[index].posY - monsters[index].stats[9], 32, 6);
                    GraphicsUtil.drawImageSliceTop(graphics, images[11], 0, monsters[index].posX - 17, monsters[index].posY - monsters[index].stats[9], barWidth, 6);
                    FightEffects.drawEnemyEffectIcons(monsters[index], graphics);
                    // The 5 by 7 clip with images[30] drawn 53 px to the left shows the cell 50 px
                    // into that strip, between the current hp drawn by drawDigitsRightAligned at
                    // posX - 3 and the maximum drawn from posX + 2.
                    graphics.setClip(monsters[index].posX - 3, monsters[index].posY - monsters[index].stats[9] - 8, 5, 7);
                    graphics.drawImage(images[30], monsters[index].posX - 53, monsters[index].posY - monsters[index].stats[9] - 8, 0);
                    GraphicsUtil.drawDigitsRightAligned(graphics, images[30], monsters[index].posX - 3, monsters[index].posY - monsters[index].stats[9] - 8, 5, 7,
                            GraphicsUtil.countDigits(monsters[index].stats[0]), monsters[index].stats[0], 4);
                    GraphicsUtil.drawDigitsSpaced(graphics, images[30], monsters[index].posX + 2, monsters[index].posY - monsters[index].stats[9] - 8, 5, 7,
                            GraphicsUtil.countDigits(monsters[index].stats[10]), monsters[index].stats[10], 4);
                }
            }
        }

        // Status bars go over the fighters and under the second-pass overlays.
        drawStatusBars(graphics);

        // Second pass over the open slots: menus, messages, effects and reward screens on top.
        for (int i = 0; i < actionQueue.actionTypes.length; i++) {
            if (actionQueue.actionDone[i]) {
                continue;
            }
            switch (actionQueue.actionTypes[i]) {
                case 1:
                case 5:
                case 18:
                    // The command wheel is centred on the screen.
                    menuEffect.drawAt(graphics, Screen2.centerX, Screen2.centerY);
                    break;
                case 2:
                case 12: {
                    // Same bar as in the loop above, for the monster under the cursor; slots of
                    // code 12 draw it too.
                    int barWidth = (monsters[activeMonster].stats[0] << 10) / monsters[activeMonster].stats[10] * 32 >> 10;
                    GraphicsUtil.drawImageSliceTop(graphics, images[11], 1, monsters[activeMonster].posX - 17, monsters[activeMonster].posY - monsters[activeMonster].stats[9], 32, 6);
                    GraphicsUtil.drawImageSliceTop(graphics, images[11], 0, monsters[activeMonster].posX - 17, monsters[activeMonster].posY - monsters[activeMonster].stats[9], barWidth, 6);
                    FightEffects.drawEnemyEffectIcons(monsters[activeMonster], graphics);
                    graphics.setClip(monsters[activeMonster].posX - 3, monsters[activeMonster].posY - monsters[activeMonster].stats[9] - 8, 5, 7);
                    graphics.drawImage(images[30], monsters[activeMonster].posX - 53, monsters[activeMonster].posY - monsters[activeMonster].stats[9] - 8, 0);
                    GraphicsUtil.drawDigitsRightAligned(graphics, images[30], monsters[activeMonster].posX - 3, monsters[activeMonster].posY - monsters[activeMonster].stats[9] - 8, 5, 7,
                            GraphicsUtil.countDigits(monsters[activeMonster].stats[0]), monsters[activeMonster].stats[0], 4);
                    GraphicsUtil.drawDigitsSpaced(graphics, images[30], monsters[activeMonster].posX + 2, monsters[activeMonster].posY - monsters[activeMonster].stats[9] - 8, 5, 7,
                            GraphicsUtil.countDigits(monsters[activeMonster].stats[10]), monsters[activeMonster].stats[10], 4);
                    break;
                }
                case 4:
                    // Message box 140 by 30 px, with the text centred from the top (anchor 17).
                    GraphicsUtil.drawFilledFrame(graphics, 3612693, 7222802, 16774789, 10047029, Screen2.centerX - 70, Screen2.centerY - 5, 140, 30);
                    graphics.setColor(16774789);
                    graphics.drawString(message, Screen2.centerX, Screen2.centerY, 17);
                    break;
                case 6:
                    drawItemPanel(graphics);
                    break;
                case 8:
                    // The item effect is drawn only at subState 0 once skillFlags is 0, that is
                    // after update has started the useDurg sprite.
                    if (subState == 0 && skillFlags == 0) {
                        if (skillEffect != null) {
                            skillEffect.advanceFrame();
                        }
                        if (attackMode != 1 && attackMode != 100) {
                            if (skillEffect != null) {
                                skillEffect.drawAt(graphics, heroes[targetIndex].posX, heroes[targetIndex].posY);
                            }
                        } else {
                            for (index = 0; index < heroes.length; index++) {
                                if (heroes[index].collidable && skillEffect != null) {
                                    skillEffect.drawAt(graphics, heroes[index].posX, heroes[index].posY);
                                }
                            }
                        }
                    }
                    break;
                case 14:
                    // Reward screens: every state redraws all hero cards and then adds its own
                    // panel on top.
                    index = 0;
                    graphics.setClip(0, 0, Screen2.width, Screen2.height);
                    switch (rewardState) {
                        case 0:
                        case 11:
                            for (; index < heroes.length; index++) {
                                graphics.setClip(0, 0, Screen2.width, Screen2.height);
                                drawHeroCard(index, graphics);
                                drawHeroStats(index, graphics);
                                // Each hero has an 80-px column; rows 207 and 222 show
                                // hp and exp.
                                GraphicsUtil.drawDigitsSpaced(graphics, images[30], 50 + index * 80, 207, 5, 7, GraphicsUtil.countDigits(GameData.players[index].hp), GameData.players[index].hp, 4);
                                GraphicsUtil.drawDigitsSpaced(graphics, images[30], 50 + index * 80, 222, 5, 7, GraphicsUtil.countDigits(GameData.players[index].exp), GameData.players[index].exp, 4);
                            }
                            break;
                        case 1:
                            for (; index < heroes.length; index++) {
                                graphics.setClip(0, 0, Screen2.width, Screen2.height);
                                drawHeroCard(index, graphics);
                                drawHeroStats(index, graphics);
                                GraphicsUtil.drawDigitsSpaced(graphics, images[30], 50 + index * 80, 207, 5, 7, GraphicsUtil.countDigits(GameData.players[index].hp), GameData.players[index].hp, 4);
                                GraphicsUtil.drawDigitsSpaced(graphics, images[30], 50 + index * 80, 222, 5, 7, GraphicsUtil.countDigits(GameData.players[index].exp), GameData.players[index].exp, 4);
                            }
                            break;
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            for (; index < heroes.length; index++) {
                                graphics.setClip(0, 0, Screen2.width, Screen2.height);
                                drawHeroCard(index, graphics);
                                drawHeroStats(index, graphics);
                                GraphicsUtil.drawDigitsSpaced(graphics, images[30], 50 + index * 80, 207, 5, 7, GraphicsUtil.countDigits(GameData.players[index].hp), GameData.players[index].hp, 4);
                                GraphicsUtil.drawDigitsSpaced(graphics, images[30], 50 + index * 80, 222, 5, 7, GraphicsUtil.countDigits(GameData.players[index].exp), GameData.players[index].exp, 4);
                            }

                            // States 4 and 6 add the message panel over the cards.
                            if (rewardState == 4 || rewardState == 6) {
                                graphics.setClip(0, 0, Screen2.width, Screen2.height);
                                GraphicsUtil.drawSidedPanel(graphics, Screen2.centerX - 75, Screen2.centerY - 14, 150, 28, 16747520);
                                graphics.setColor(16766312);
                                graphics.fillRect(Screen2.centerX - 74, Screen2.centerY - 13, 148, 26);
                                graphics.setColor(16577962);
                                graphics.fillRect(Screen2.centerX - 72, Screen2.centerY - 11, 144, 22);
                                graphics.setColor(6629920);
                                graphics.drawString(message, Screen2.centerX, Screen2.centerY - 10, 17);
                            }
                            break;
                        case 7:
                            for (; index < heroes.length; index++) {
                                graphics.setClip(0, 0, Screen2.width, Screen2.height);
                                drawHeroCard(index, graphics);

                                for (int stat = 0; stat < 6; stat++) {
                                    // For a leveled hero the stat being animated is skipped here
                                    // and redrawn enlarged below.
                                    if (stat != statIndex || !levelUpFlags[index]) {
                                        GraphicsUtil.drawDigitsSpaced(graphics, images[30], stat / 3 * 30 + index * 80 + 25,
                                                147 + stat % 3 * 15, 5, 7, GraphicsUtil.countDigits(heroStats[index][stat]), heroStats[index][stat], 4);
                                    }
                                }

                                if (levelUpFlags[index]) {
                                    statGainEffect.drawAt(graphics, statIndex / 3 * 30 + index * 80 + 25, 145 + statIndex % 3 * 15);
                                    // The enlarged digits from images[12] move down 1 px on odd
                                    // frames of statGainEffect, which makes them bounce.
                                    GraphicsUtil.drawDigitsSpaced(graphics, images[12], statIndex / 3 * 20 + index * 80 + 25,
                                            140 + statIndex % 3 * 15 + statGainEffect.frameIndex % 2, 15, 23,
                                            GraphicsUtil.countDigits(heroStats[index][statIndex]), heroStats[index][statIndex], 10);
                                }

                                GraphicsUtil.drawDigitsSpaced(graphics, images[30], 50 + index * 80, 207, 5, 7, GraphicsUtil.countDigits(GameData.players[index].hp), GameData.players[index].hp, 4);
                                GraphicsUtil.drawDigitsSpaced(graphics, images[30], 50 + index * 80, 222, 5, 7, GraphicsUtil.countDigits(GameData.players[index].exp), GameData.players[index].exp, 4);
                            }
                            break;
                        case 8: {
                            for (; index < heroes.length; index++) {
                                graphics.setClip(0, 0, Screen2.width, Screen2.height);
                                drawHeroCard(index, graphics);
                                drawHeroStats(index, graphics);
                                GraphicsUtil.drawDigitsSpaced(graphics, images[30], 50 + index * 80, 207, 5, 7, GraphicsUtil.countDigits(GameData.players[index].hp), GameData.players[index].hp, 4);
                                GraphicsUtil.drawDigitsSpaced(graphics, images[30], 50 + index * 80, 222, 5, 7, GraphicsUtil.countDigits(GameData.players[index].exp), GameData.players[index].exp, 4);
                            }

                            // height - 2 << 1 is (height - 2) * 2, so dropPanelHeight 10 draws a
                            // 16-px box from centerY - 8.
                            int height = dropPanelHeight;
                            GraphicsUtil.drawBevelBox(graphics, Screen2.centerX - 78, Screen2.centerY - height + 2, 156, height - 2 << 1, 10975288, 16767884);
                            break;
                        }
                        case 9: {
                            for (; index < heroes.length; index++) {
                                graphics.setClip(0, 0, Screen2.width, Screen2.height);
                                drawHeroCard(index, graphics);
                                drawHeroStats(index, graphics);
                                GraphicsUtil.drawDigitsSpaced(graphics, images[30], 50 + index * 80, 207, 5, 7, GraphicsUtil.countDigits(GameData.players[index].hp), GameData.players[index].hp, 4);
                                GraphicsUtil.drawDigitsSpaced(graphics, images[30], 50 + index * 80, 222, 5, 7, GraphicsUtil.countDigits(GameData.players[index].exp), GameData.players[index].exp, 4);
                            }

                            // Final drop panel: 2 drops give halfHeight 25, a 50-px box, and lines
                            // at centerY - 20 and centerY; this is the size rewardState 8 eases
                            // to.
                            int halfHeight = 5 + dropIds.length * 10;
                            graphics.setClip(0, 0, Screen2.width, Screen2.height);
                            GraphicsUtil.drawBevelBox(graphics, Screen2.centerX - 78, Screen2.centerY - halfHeight, 156, halfHeight << 1, 10975288, 16767884);
                            int offsetY = -halfHeight + 5;
                            index = 0;
                            while (index < dropIds.length) {
                                graphics.setColor(6629920);
                                // dropIds are shorts; the low byte is used as the row of
                                // itemTexts.
                                graphics.drawString("获得" + GameData.itemTexts[dropIds[index] & 0xff][0], Screen2.centerX, Screen2.centerY + offsetY, 17);
                                index++;
                                offsetY += 20;
                            }
                            break;
                        }
                        case 12: {
                            for (; index < heroes.length; index++) {
                                graphics.setClip(0, 0, Screen2.width, Screen2.height);
                                drawHeroCard(index, graphics);
                                drawHeroStats(index, graphics);
                                GraphicsUtil.drawDigitsSpaced(graphics, images[30], 50 + index * 80, 207, 5, 7, GraphicsUtil.countDigits(GameData.players[index].hp), GameData.players[index].hp, 4);
                                GraphicsUtil.drawDigitsSpaced(graphics, images[30], 50 + index * 80, 222, 5, 7, GraphicsUtil.countDigits(GameData.players[index].exp), GameData.players[index].exp, 4);
                            }

                            GraphicsUtil.drawBevelBox(graphics, 0, Screen2.centerY - 12, Screen2.width, 28, 10975288, 16767884);
                            graphics.setColor(6629920);
                            int expScale;
                            // In this class the sentTotals[1] doubling is applied only to the
                            // number shown.
                            if ((expScale = ShopScreen.sentTotals[1] * 2) == 0) {
                                expScale = 1;
                            }
                            // Shown as the party total: totalExp 32, scale 1 and 2 heroes show 64.
                            graphics.drawString("全队获得经验" + totalExp * expScale * heroes.length, Screen2.centerX, Screen2.centerY - 8, 17);
                            break;
                        }
                        case 13:
                            for (; index < heroes.length; index++) {
                                graphics.setClip(0, 0, Screen2.width, Screen2.height);
                                drawHeroCard(index, graphics);
                                drawHeroStats(index, graphics);
                                GraphicsUtil.drawDigitsSpaced(graphics, images[30], 50 + index * 80, 207, 5, 7, GraphicsUtil.countDigits(GameData.players[index].hp), GameData.players[index].hp, 4);
                                GraphicsUtil.drawDigitsSpaced(graphics, images[30], 50 + index * 80, 222, 5, 7, GraphicsUtil.countDigits(GameData.players[index].exp), GameData.players[index].exp, 4);
                            }

                            GraphicsUtil.drawBevelBox(graphics, Screen2.centerX - 78, Screen2.centerY - 12, 156, 28, 10975288, 16767884);
                            graphics.setColor(6629920);
                            // Shows goldReward, the share added once per hero.
                            graphics.drawString("获得金钱" + goldReward, Screen2.centerX, Screen2.centerY - 8, 17);
                            break;
                        default:
                            break;
                    }
                    break;
                case 16:
                    // game over: fade in a red overlay
                    graphics.setClip(0, 0, Screen2.width, Screen2.height);
                    // Each frame adds 8 to the alpha byte of every pixel while it is below 130;
                    // from the initial alpha 0 that takes 17 frames and stops at 136. All pixels
                    // share one value, so testing one stands for all.
                    if ((overlayPixels[index] >> 24 & 0xff) < 130) {
                        for (int p = 0; p < overlayPixels.length; p++) {
                            overlayPixels[p] += 134217728;
                        }
                    }
                    // overlayPixels is a single strip 16 rows high and one screen wide, drawn
                    // height >> 4 times: 20 strips fill a 320-px screen. drawRGB does not clip on
                    // the host, so no strip may start below the screen.
                    for (index = 0; index < Screen2.height >> 4; index++) {
                        graphics.drawRGB(overlayPixels, 0, Screen2.width, 0, index << 4, Screen2.width, 16, true);
                    }
                    // Game-over picture centred on the screen (anchor 3).
                    graphics.drawImage(images[1], Screen2.centerX, Screen2.centerY, 3);
                    break;
                case 21: {
                    // The skill01 sprite is drawn 40 px above every standing monster in sequence 2
                    // and advanced once, only if one was drawn.
                    boolean drawn = false;
                    for (index = 0; index < monsters.length; index++) {
                        if (monsters[index].collidable && monsters[index].sequenceIndex == 2) {
                            drawn = true;
                            skillEffect.drawAt(graphics, monsters[index].posX, monsters[index].posY - 40);
                        }
                    }
                    if (drawn) {
                        skillEffect.advanceFrame();
                    }
                    // BattleController draws the rest of the hero's action.
                    BattleController.paintPlayerTurn(graphics);
                    break;
                }
                case 24:
                case 25:
                    BattleController.paintEnemyTurn(graphics);
                    break;
                case 28:
                    FightEffects.drawEnemyTarget(graphics);
                    break;
                case 29:
                    FightEffects.drawPlayerTarget(graphics);
                    break;
                case 30:
                    // Regen numbers are centred by digit count at 14 px per digit and rise along
                    // offsetTable row 1 as animTick counts; from animTick 5 they switch from
                    // images[15] to images[28].
                    for (int m = 0; m < monsters.length; m++) {
                        if (monsters[m].hpRegen != 0 && monsters[m].collidable) {
                            GraphicsUtil.drawDigitsSpaced(graphics, images[animTick >= offsetTable[0].length - 3 ? 28 : 15],
                                    monsters[m].posX - GraphicsUtil.countDigits(monsters[m].hpRegen) * 14 / 2, monsters[m].posY + offsetTable[1][animTick],
                                    14, 18, GraphicsUtil.countDigits(monsters[m].hpRegen), monsters[m].hpRegen, 14);
                        }
                    }
                    for (index = 0; index < heroes.length; index++) {
                        if (heroes[index].regen != 0 && heroes[index].collidable) {
                            GraphicsUtil.drawDigitsSpaced(graphics, images[animTick >= offsetTable[0].length - 3 ? 28 : 15],
                                    heroes[index].posX - GraphicsUtil.countDigits(heroes[index].regen) * 14 / 2, heroes[index].posY + offsetTable[1][animTick],
                                    14, 18, GraphicsUtil.countDigits(heroes[index].regen), heroes[index].regen, 14);
                        }
                    }
                    break;
                case 33:
                    FightEffects.drawAttackTargets(graphics);
                    break;
                case 41:
                    FightEffects.drawSkillTargets(graphics);
                    break;
                case 43:
                    BattleController.paintUnits(graphics);
                    break;
                default:
                    break;
            }
        }

        // floating damage / dodge / immune numbers over the heroes
        for (int h = 0; h < heroes.length; h++) {
            // history[k] is [value, path, frame]: value 0 draws the dodge picture, a negative
            // value the immune picture, and any other value the number, centred by digit count;
            // images[27] replaces images[26] from frame 5.
            for (int k = 0; k < heroes[h].historyValid.length; k++) {
                if (heroes[h].historyValid[k]) {
                    if (heroes[h].history[k][0] == 0) {
                        graphics.setClip(0, 0, Screen2.width, Screen2.height);
                        // Anchor 33 puts the dodge picture's bottom centre on the path point.
                        graphics.drawImage(images[14], heroes[h].posX + offsetTable[heroes[h].history[k][1] << 1][heroes[h].history[k][2]],
                                heroes[h].posY + offsetTable[(heroes[h].history[k][1] << 1) + 1][heroes[h].history[k][2]], 33);
                    } else if (heroes[h].history[k][0] < 0) {
                        graphics.setClip(0, 0, Screen2.width, Screen2.height);
                        graphics.drawImage(images[31], heroes[h].posX,
                                heroes[h].posY + offsetTable[(heroes[h].history[k][1] << 1) + 1][heroes[h].history[k][2]], 17);
                    } else {
                        GraphicsUtil.drawDigitsSpaced(graphics, images[heroes[h].history[k][2] >= offsetTable[0].length - 3 ? 27 : 26],
                                heroes[h].posX - GraphicsUtil.countDigits(heroes[h].history[k][0]) * 14 / 2
                                        + offsetTable[heroes[h].history[k][1] << 1][heroes[h].history[k][2]],
                                heroes[h].posY + offsetTable[(heroes[h].history[k][1] << 1) + 1][heroes[h].history[k][2]], 14, 18,
                                GraphicsUtil.countDigits(heroes[h].history[k][0]), heroes[h].history[k][0], 14);
                    }
                }
            }
        }

        // Monster popups have no immune picture: a negative value is flipped in place and drawn as
        // a number.
        for (int m = 0; m < monsters.length; m++) {
            if (!monsters[m].removed) {
                for (int k = 0; k < monsters[m].historyValid.length; k++) {
                    if (monsters[m].historyValid[k]) {
                        if (monsters[m].history[k][0] == 0) {
                            graphics.setClip(0, 0, Screen2.width, Screen2.height);
                            // With anchor 0 the dodge picture is centred by hand using half its
                            // width.
                            graphics.drawImage(images[14],
                                    monsters[m].posX - images[14].getWidth() / 2
                                            + offsetTable[monsters[m].history[k][1] << 1][monsters[m].history[k][2]],
                                    monsters[m].posY + offsetTable[(monsters[m].history[k][1] << 1) + 1][monsters[m].history[k][2]], 0);
                        } else {
                            if (monsters[m].history[k][0] < 0) {
                                monsters[m].history[k][0] = -monsters[m].history[k][0];
                            }
                            GraphicsUtil.drawDigitsSpaced(graphics, images[monsters[m].history[k][2] >= offsetTable[0].length - 3 ? 27 : 26],
                                    monsters[m].posX - GraphicsUtil.countDigits(monsters[m].history[k][0]) * 14 / 2
                                            + offsetTable[monsters[m].history[k][1] << 1][monsters[m].history[k][2]],
                                    monsters[m].posY + offsetTable[(monsters[m].history[k][1] << 1) + 1][monsters[m].history[k][2]], 14, 18,
                                    GraphicsUtil.countDigits(monsters[m].history[k][0]), monsters[m].history[k][0], 14);
                        }
                    }
                }
            }
        }

        // Heal and energy numbers rise while tick is below 7. Example: tick 2 draws the heal
        // number 46 + 24 = 70 px above posY in images[15]; ticks 4 and 5 use images[28] and
        // images[29]; at tick 6 the amounts are cleared before drawing, so tick 5 is the last
        // frame shown.
        int step;
        if ((step = tick) < dropOffsets.length) {
            for (int h = 0; h < heroes.length; h++) {
                if (heroes[h].collidable) {
                    if (step == dropOffsets.length - 1) {
                        heroes[h].healAmount = 0;
                        heroes[h].energyGain = 0;
                    }

                    if (step >= dropOffsets.length - 3) {
                        if (heroes[h].healAmount != 0) {
                            GraphicsUtil.drawNumber(graphics, images[28], heroes[h].healAmount, heroes[h].posX, heroes[h].posY - 46 - dropOffsets[step], 14, 18, false);
                        }
                        if (heroes[h].energyGain != 0) {
                            GraphicsUtil.drawNumber(graphics, images[29], heroes[h].energyGain, heroes[h].posX, heroes[h].posY - 30 - dropOffsets[step], 14, 18, false);
                        }
                    } else {
                        if (heroes[h].healAmount != 0) {
                            GraphicsUtil.drawNumber(graphics, images[15], heroes[h].healAmount, heroes[h].posX, heroes[h].posY - 46 - dropOffsets[step], 14, 18, false);
                        }
                        if (heroes[h].energyGain != 0) {
                            GraphicsUtil.drawNumber(graphics, images[13], heroes[h].energyGain, heroes[h].posX, heroes[h].posY - 30 - dropOffsets[step], 14, 18, false);
                        }
                    }
                }
            }
        }

        // The camera offset is taken off, so the HUD below stays still during shakes.
        graphics.translate(-offsetX, -offsetY);
        graphics.setClip(0, 0, Screen2.width, Screen2.height);
        // Anchor 40 pins images[32] to the bottom-right corner.
        graphics.drawImage(images[32], Screen2.width, Screen2.height, 40);
        PlayerProfile.paint(graphics);
        graphics.setColor(0);
        // Black bar over the top strip, topBarHeight px tall.
        graphics.fillRect(0, 0, Screen2.width, topBarHeight);
        if (showTutorial) {
            // -1 gives white, since only the low 24 bits set the color. The text says the left
            // soft key kills monsters instantly.
            graphics.setColor(-1);
            switch (tutorialState) {
                case 0:
                case 1:
                    graphics.drawString("左软键可秒杀怪物", hintX, 0, 0);
                    break;
                case 2:
                    // Blinking: shown while tutorialTimer / 5 is even, so 5 frames on and 5 off.
                    if (tutorialTimer / 5 % 2 == 0) {
                        graphics.drawString("左软键可秒杀怪物", hintX, 0, 0);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Side 0 asks about monsters and any other value about heroes; the result is true when no
     * fighter of that side is collidable, which also holds for an empty array.
     */
    public static final boolean allDefeated(int side) {
        if (side == 0) {
            for (int i = 0; i < monsters.length; i++) {
                if (monsters[i].collidable) {
                    return false;
                }
            }
        } else {
            for (int i = 0; i < heroes.length; i++) {
                if (heroes[i].collidable) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Advances one frame in this order: the scripted-stop check, idle animations, the open slots
     * of the current node, aging of popups, tick, sorting, and last the hint and top bar. When a
     * slot closes its whole node, ActionNode.allDone stops the slot loop, so the new node starts
     * on the next frame.
     */
    public static final void update() {
        deadHandled = false;
        healChecked = false;
        // scriptStop holds a [round, side] pair. When stateKey's low 16 bits equal scriptStop[0]
        // and its bit 16 equals scriptStop[1], the battle sets GameData.resumeFlag and skips the
        // rest of the frame. scriptStop is cleared first, so this fires only once.
        if (scriptStop != null && (stateKey & 0xffff) == scriptStop[0] && stateKey >> 16 == scriptStop[1]) {
            scriptStop = null;
            GameData.resumeFlag = 1;
            return;
        }

        for (int i = 0; i < heroes.length; i++) {
            // advance is called for its effect on these idle-type sequences; the result is unused
            // here.
            if (heroes[i].sequenceIndex == 0 || heroes[i].sequenceIndex == 8 || heroes[i].sequenceIndex == 11) {
                heroes[i].advance();
            }
        }

        // Monsters idle in sequences 0 and 2.
        for (int i = 0; i < monsters.length; i++) {
            if (monsters[i].sequenceIndex == 0 || monsters[i].sequenceIndex == 2) {
                monsters[i].advance();
            }
        }

        // Cleared every frame; finishAction sets it when the whole node is done.
        ActionNode.allDone = false;

        for (int slot = 0; slot < actionQueue.actionTypes.length; slot++) {
            if (actionQueue.actionDone[slot]) {
                continue;
            }
            if (ActionNode.allDone) {
                break;
            }

            switch (actionQueue.actionTypes[slot]) {
                case 0:
                case 2:
                    // On the monster side codes 0 and 2 wait on tick. Starting from -1 set by
                    // nextTurn, this test and the end-of-frame increment both raise it, so it
                    // reads 1, 3, 5 and passes with 7 on the fourth frame.
                    if (monstersTurn && ++tick > 5) {
                        if (actionQueue.actionTypes[slot] == 0) {
                            int next;
                            // Code 0 acts: with attackMode -1 the monster first rolls its skills
                            // and otherwise makes a plain attack on heroIndex through action 24.
                            if (attackMode == -1) {
                                savedX = monsters[activeMonster].posX;
                                savedY = monsters[activeMonster].posY;
                                // skills holds pairs of (skill id, chance)
                                for (int c = 0; c < monsters[activeMonster].skills.length; c += 2) {
                                    // Pairs are rolled in order and the first success wins. A
                                    // negative skill id still goes to action 24, just without
                                    // setting BattleController.effectSprite.
                                    if (GraphicsUtil.randomInt(100) < monsters[activeMonster].skills[c + 1]) {
                                        BattleController.skillId = monsters[activeMonster].skills[c];
                                        if (BattleController.skillId >= 0) {
                                            selectEffectSprite(BattleController.skillId);
                                        }
                                        prependAction(24, actionQueue);
                                        finishAction(slot);
                                        return;
                                    }
                                }
                                // The target's getDodgePercent is the percent chance to set dodged.
                                // heroItemAttack turns that into a zero-damage hit, and nextTurn
                                // clears it for standing heroes.
                                if (GraphicsUtil.randomInt(100) < GameData.players[heroes[heroIndex].playerIndex].getDodgePercent()) {
                                    heroes[heroIndex].dodged = true;
                                }
                                next = 24;
                            } else {
                                subState = 2;
                                next = 8;
                            }
                            prependAction(next, actionQueue);
                            finishAction(slot);
                            break;
                        }

                        // Code 2 on the monster side prepares the attack: it rolls the
                        // double-damage chance, picks a random standing hero and queues code 0,
                        // which acts after the next wait.
                        tick = -1;
                        damageMultiplier = 1;
                        attackMode = -1;
                        // stats[3] is the monster's percent chance to double this attack. The
                        // hero hit functions multiply damageMultiplier in.
                        if (GraphicsUtil.randomInt(100) < monsters[activeMonster].stats[3]) {
                            damageMultiplier = 2;
                        }
                        // A random start and then a forward walk with wrap; at least one hero must
                        // be standing.
                        heroIndex = GraphicsUtil.randomInt(heroes.length);
                        while (!heroes[heroIndex].collidable) {
                            heroIndex++;
                            if (heroIndex >= heroes.length) {
                                heroIndex = 0;
                            }
                        }
                        prependAction(0, actionQueue);
                        finishAction(slot);
                    }
                    break;
                case 1:
                    // Action 1 only animates the idle command wheel.
                    menuEffect.advanceFrame();
                    break;
                case 5:
                case 18:
                    menuEffect.advanceFrame();
                    // At the end of a turn or the intro the wheel settles on the idle loop of the
                    // current command.
                    if (menuEffect.isSequenceEnd()) {
                        prependAction(1, actionQueue);
                        finishAction(slot);
                        menuEffect.setSequence((menuState << 1) + 1);
                    }
                    break;
                case 6:
                    switch (menuState) {
                        case 0:
                        case 3:
                        case 4:
                        case 5:
                            // Text taller than 130 px, more than 6 lines, scrolls up 1 px per
                            // frame; once it has moved its own height (8 lines: at -160) it
                            // restarts 80 px below the top.
                            if (menuItems.size() * 20 > 130) {
                                textScroll--;
                                if (-textScroll == menuItems.size() * 20) {
                                    textScroll = 80;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 8:
                    // Second half of an item use, after the user's animation.
                    if (actionActive) {
                        switch (subState) {
                            case 0:
                                if (skillEffect != null && skillEffect.isSequenceEnd()) {
                                    actionActive = false;
                                    // itemFlags is itemTable column 0 shifted right by 8, and is
                                    // negative only when that value is. In that case the menu
                                    // reopens instead of the turn ending.
                                    if (itemFlags < 0) {
                                        prependAction(5, actionQueue);
                                        finishAction(slot);
                                        break;
                                    }
                                    // Otherwise the turn passes to the next hero.
                                    endTurn(slot);
                                }
                                break;
                            case 2:
                                // subState 2 goes straight on to the return step, action 23.
                                tick = -1;
                                prependAction(23, actionQueue);
                                finishAction(slot);
                                actionActive = false;
                                break;
                            case 3:
                                // subState 3 waits for skillEffect to end, then frees it and ends
                                // the turn.
                                skillEffect.advanceFrame();
                                if (skillEffect.isSequenceEnd()) {
                                    actionActive = false;
                                    skillEffect.release();
                                    skillEffect = null;
                                    endTurn(slot);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }

                    // First half: play the user's animation.
                    switch (subState) {
                        case 0:
                            // Once advance() returns true the effect starts: the user returns to
                            // its stance and useDurg becomes the effect sprite.
                            if (heroes[heroIndex].advance()) {
                                tick = 0;
                                actionActive = true;
                                heroes[heroIndex].setSequence(heroes[heroIndex].state);
                                skillFlags = 0;
                                if (skillEffect != null) {
                                    skillEffect.release();
                                }
                                skillEffect = null;
                                skillEffect = new AnimSprite("/animationFile/useDurg", 0);
                                if (attackMode != 100) {
                                    // For a 0x10 item, kind 0 goes to action 15 and other kinds
                                    // apply nothing here; other items apply the amounts set at
                                    // confirmation again.
                                    if ((itemFlags & 0x10) != 0) {
                                        if ((itemFlags & 7) == 0) {
                                            prependAction(15, actionQueue);
                                            finishAction(slot);
                                            return;
                                        }
                                        break;
                                    }
                                    int effect = GameData.itemTable[selectedItemId][0] >> 8 & 7;
                                    // attackMode 0 calls heal() on targetIndex, 1 goes over every
                                    // standing hero by kind, and 2 heals or restores the single
                                    // target.
                                    switch (attackMode) {
                                        case 0:
                                            heroes[targetIndex].heal();
                                            break;
                                        case 1:
                                            for (int h = 0; h < heroes.length; h++) {
                                                if (heroes[h].collidable) {
                                                    if (effect == 0) {
                                                        heroes[h].heal();
                                                    } else {
                                                        if (effect != 1) {
                                                            if (effect != 2) {
                                                                continue;
                                                            }
                                                            heroes[h].heal();
                                                        }
                                                        heroes[h].restoreEnergy();
                                                    }
                                                }
                                            }
                                            break;
                                        case 2:
                                            if (effect == 0) {
                                                heroes[targetIndex].heal();
                                                break;
                                            }
                                            heroes[targetIndex].restoreEnergy();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            break;
                        case 3:
                            // subState 3 replays the effect, then starts useDurg with the user
                            // back at sequence 0.
                            skillEffect.advanceFrame();
                            if (skillEffect.isSequenceEnd()) {
                                skillEffect.release();
                                skillEffect = null;
                                skillEffect = new AnimSprite("/animationFile/useDurg", 0);
                                heroes[heroIndex].setSequence(0);
                                actionActive = true;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 10:
                    // Checks kills 12 frames after the hit. attackMode 8 checks every monster;
                    // otherwise only activeMonster is checked. A dead monster loses collidable at
                    // once, action 13 waits for its death animation, and action 0 is appended to
                    // run afterwards.
                    if (tick > 11) {
                        if (attackMode == 8) {
                            boolean killed = false;
                            for (int m = 0; m < monsters.length; m++) {
                                if (monsters[m].collidable && monsters[m].stats[0] <= 0) {
                                    killed = true;
                                    monsters[m].collidable = false;
                                }
                            }
                            if (killed) {
                                if (skillEffect != null) {
                                    skillEffect.release();
                                    skillEffect = null;
                                }
                                skillEffect = new AnimSprite("/animationFile/shunyi", 0);
                                skillEffect.setSequence(0);
                                prependAction(13, actionQueue);
                                appendAction(0, actionQueue);
                                finishAction(slot);
                                return;
                            }
                        } else if (monsters[activeMonster].stats[0] <= 0) {
                            if (skillEffect != null) {
                                skillEffect.release();
                                skillEffect = null;
                            }
                            monsters[activeMonster].collidable = false;
                            skillEffect = new AnimSprite("/animationFile/shunyi", 0);
                            skillEffect.setSequence(0);
                            prependAction(13, actionQueue);
                            appendAction(0, actionQueue);
                            finishAction(slot);
                            return;
                        }
                        endTurn(slot);
                    }
                    break;
                case 13: {
                    // Waits until every downed monster not yet removed reports through advance()
                    // that its animation ended, then marks them all removed.
                    boolean settled = true;
                    for (int m = 0; m < monsters.length; m++) {
                        if (!monsters[m].collidable && !monsters[m].removed && !monsters[m].advance()) {
                            settled = false;
                        }
                    }
                    if (settled) {
                        for (int m = 0; m < monsters.length; m++) {
                            if (!monsters[m].collidable) {
                                monsters[m].removed = true;
                            }
                        }
                        // With monsters left the turn moves on; otherwise the drops go into the
                        // inventory and the reward sequence starts at state 0.
                        if (!allDefeated(0)) {
                            endTurn(slot);
                            break;
                        }
                        for (int d = 0; d < dropIds.length; d++) {
                            GameMenu.addItem(dropIds[d], 1);
                        }
                        tick = 0;
                        rewardState = 0;
                        clearHeroEffects();
                        prependAction(14, actionQueue);
                        finishAction(slot);
                    }
                    break;
                }
                case 14:
                    switch (rewardState) {
                        case 0:
                            // tick was 0 when the rewards began and rises once per frame, so
                            // experience is granted on the tenth frame.
                            if (tick == 10) {
                                rewardState = 2;
                                tick = 0;
                                statGainEffect = new AnimSprite("/animationFile/shuxingzengjia", 0);
                                for (int h = 0; h < heroes.length; h++) {
                                    heroes[h].addExperience(totalExp);
                                    // Gold is added inside the hero loop: a share of 30 with 2
                                    // heroes adds 60. rewardState ends at 3 whenever there is at
                                    // least one hero.
                                    GameMenu.gold += goldReward;
                                    rewardState = 3;
                                }
                            }
                            continue;
                        case 3: {
                            // Heroes are checked in order; tryLevelUp repeats so several levels at
                            // once all count, then state 4 returns to wait for confirm, which
                            // moves statIndex to the next hero.
                            while (statIndex < heroes.length) {
                                while (heroes[statIndex].tryLevelUp()) {
                                    rewardState = 4;
                                    tick = 0;
                                    statGainEffect.setSequence(0);
                                    levelUpFlags[statIndex] = true;
                                }
                                if (rewardState == 4) {
                                    return;
                                }
                                statIndex++;
                            }
                            boolean leveled = false;
                            // After all heroes, leveled heroes get their strength column refreshed
                            // at once; rewardState 7 refreshes the other columns one by one.
                            for (int h = 0; h < heroes.length; h++) {
                                if (levelUpFlags[h]) {
                                    leveled = true;
                                    heroStats[h][0] = GameData.players[h].strength;
                                }
                            }
                            if (leveled) {
                                statIndex = 0;
                                rewardState = 7;
                                continue;
                            }
                            // Without level-ups, no drops lead to state 11, a plain wait, and
                            // drops open the panel from height 10.
                            if (dropIds.length == 0) {
                                rewardState = 11;
                                break;
                            }
                            rewardState = 8;
                            dropPanelHeight = 10;
                            break;
                        }
                        case 7:
                            // Each end of the highlight moves to the next column and copies its
                            // new values for every hero; after column 5 it opens the drop panel or
                            // waits.
                            statGainEffect.advanceFrame();
                            if (statGainEffect.isSequenceEnd()) {
                                statIndex++;
                                // Stats 0 to 5 match the heroStats columns filled in reset:
                                // strength, defense, getDodgePercent, wisdom, resistance,
                                // getCritPercent.
                                if (statIndex < 6) {
                                    statGainEffect.setSequence(0);
                                    for (int h = 0; h < heroes.length; h++) {
                                        switch (statIndex) {
                                            case 1:
                                                heroStats[h][statIndex] = GameData.players[h].defense;
                                                break;
                                            case 2:
                                                heroStats[h][statIndex] = GameData.players[h].getDodgePercent();
                                                break;
                                            case 3:
                                                heroStats[h][statIndex] = GameData.players[h].wisdom;
                                                break;
                                            case 4:
                                                heroStats[h][statIndex] = GameData.players[h].resistance;
                                                break;
                                            case 5:
                                                heroStats[h][statIndex] = GameData.players[h].getCritPercent();
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    continue;
                                }
                                if (dropIds.length == 0) {
                                    rewardState = 11;
                                    break;
                                }
                                rewardState = 8;
                                dropPanelHeight = 5;
                                break;
                            }
                            continue;
                        case 8:
                            // ease the drop panel open
                            dropPanelHeight += 5 + dropIds.length * 10 - dropPanelHeight >> 1;
                            // Example with 2 drops (target 25) starting from 10: 17, 21, 23, 24;
                            // the gap is then 1, so it snaps to 25 and shows the list.
                            if (dropPanelHeight < 5 + dropIds.length * 10 && 5 + dropIds.length * 10 - dropPanelHeight != 1) {
                                continue;
                            }
                            dropPanelHeight = 5 + dropIds.length * 10;
                            rewardState = 9;
                            break;
                        case 9:
                        case 11:
                            // tick is 0 here because each state change runs the reset below, so
                            // the wait lasts 15 frames.
                            if (tick == 15) {
                                rewardState = 12;
                                break;
                            }
                            continue;
                        default:
                            continue;
                    }
                    // Reached only by break, that is on a state change.
                    tick = 0;
                    break;
                case 20:
                    // Action 20 dashes to the target in two frames. With the hero at x 202 and the
                    // monster at 57, frame 0 moves it half way toward 87, to 145; frame 1 puts it
                    // at 87 and 1 px below the monster; frame 2 sets skillFlags bit 1 and opens
                    // action 21 for the hit.
                    switch (tick) {
                        case 0:
                            heroes[heroIndex].posX -= heroes[heroIndex].posX - (monsters[activeMonster].posX + 30) >> 1;
                            heroes[heroIndex].posY -= (heroes[heroIndex].posY - monsters[activeMonster].posY) / 2;
                            heroes[heroIndex].setSequence(2);
                            break;
                        case 1:
                            heroes[heroIndex].posX = monsters[activeMonster].posX + 30;
                            heroes[heroIndex].posY = monsters[activeMonster].posY + 1;
                            break;
                        case 2:
                            skillFlags |= 1;
                            prependAction(21, actionQueue);
                            finishAction(slot);
                            break;
                        default:
                            break;
                    }
                    break;
                case 21:
                    BattleController.updatePlayerTurn(slot);
                    break;
                case 22: {
                    // Action 22 after the hero is back: monsters at hp 0 or below lose collidable
                    // and play sequence 3, then action 13 waits for them and action 5 is appended
                    // after it. With no kill the turn passes on.
                    heroes[heroIndex].setSequence(heroes[heroIndex].state);
                    tick = -1;
                    boolean killed = false;
                    for (int m = 0; m < monsters.length; m++) {
                        if (monsters[m].stats[0] <= 0 && monsters[m].collidable) {
                            monsters[m].collidable = false;
                            monsters[m].setSequence(3);
                            killed = true;
                        }
                    }
                    if (killed) {
                        if (skillEffect != null) {
                            skillEffect.release();
                            skillEffect = null;
                        }
                        prependAction(13, actionQueue);
                        appendAction(5, actionQueue);
                        finishAction(slot);
                        return;
                    }
                    endTurn(slot);
                    break;
                }
                case 23:
                    // Action 23 clears skipTurn for everyone; then the monster side goes to action
                    // 26 and the hero side brings the hero home.
                    tick = -1;
                    for (int h = 0; h < heroes.length; h++) {
                        heroes[h].skipTurn = false;
                    }
                    for (int m = 0; m < monsters.length; m++) {
                        monsters[m].skipTurn = false;
                    }
                    if (monstersTurn) {
                        monsters[activeMonster].setSequence(0);
                        prependAction(26, actionQueue);
                        finishAction(slot);
                        break;
                    }
                    // With positions from reset, savedX 202 and a monster at 57, posX goes from 87
                    // to 87 + (87 - 202 >> 1) = 29, which is not above savedX, so the hero is put
                    // back at savedX and savedY in that frame and the next frame opens action 22.
                    if (heroes[heroIndex].posX != savedX) {
                        heroes[heroIndex].posX += monsters[activeMonster].posX + 30 - savedX >> 1;
                        heroes[heroIndex].posY += (monsters[activeMonster].posY + savedY) / 2;
                        if (heroes[heroIndex].posX <= savedX) {
                            heroes[heroIndex].posX = savedX;
                            heroes[heroIndex].posY = savedY;
                        }
                        break;
                    }
                    heroes[heroIndex].setSequence(heroes[heroIndex].state);
                    prependAction(22, actionQueue);
                    finishAction(slot);
                    break;
                case 24:
                    BattleController.updateEnemyTurn(slot);
                    break;
                case 25:
                    BattleController.updateEnemyTurn(slot);
                    break;
                case 26:
                    // subState 2: the monster holds for more than 10 frames and then jumps back
                    // home (homeX/homeY, set in reset). If any hero still stands, the turn passes
                    // on; otherwise the battle ends.
                    if (subState == 2) {
                        if (tick > 10) {
                            tick = -1;
                            subState = -1;
                            monsters[activeMonster].posX = monsters[activeMonster].homeX;
                            monsters[activeMonster].posY = monsters[activeMonster].homeY;
                            if (attackMode == 1) {
                                for (int h = 0; h < heroes.length; h++) {
                                    if (heroes[h].collidable) {
                                        heroes[h].setSequence(heroes[h].state);
                                    }
                                }
                            } else if (heroes[heroIndex].shielded) {
                                heroes[heroIndex].setSequence(heroes[heroIndex].state);
                            }
                            if (!allDefeated(1)) {
                                nextTurn(slot);
                                break;
                            }
                            battleLost = 1;
                            // In a prepared battle with scriptStop[0] other than 999, defeat
                            // requests another scene instead of the game-over display, as it does
                            // once the scripted stop has fired (scriptStop null).
                            if (!randomEncounter && (scriptStop == null || scriptStop[0] != 999)) {
                                clearHeroEffects();
                                tick = 0;
                                randomEncounter = true;
                                prependAction(-1, actionQueue);
                                finishAction(slot);
                                GameData.nextScene = 6;
                                GameData.sceneChanged = true;
                                break;
                            }
                            // With sentTotals[7] set the revive offer opens and over becomes true;
                            // otherwise the game-over display follows.
                            if (ShopScreen.sentTotals[7] != 0) {
                                GameView.shopScreen.open(6);
                                over = true;
                                return;
                            }
                            showGameOver();
                            return;
                        }
                        break;
                    }
                    // Any other subState puts the monster home at once, so the test below always
                    // passes and the same outcome checks run without the wait.
                    monsters[activeMonster].posX = monsters[activeMonster].homeX;
                    monsters[activeMonster].posY = monsters[activeMonster].homeY;
                    if (monsters[activeMonster].posX <= monsters[activeMonster].homeX) {
                        subState = -1;
                        monsters[activeMonster].posX = monsters[activeMonster].homeX;
                        monsters[activeMonster].posY = monsters[activeMonster].homeY;
                        tick = -1;
                        if (!allDefeated(1)) {
                            nextTurn(slot);
                            break;
                        }
                        if (!randomEncounter && (scriptStop == null || scriptStop[0] != 999)) {
                            clearHeroEffects();
                            tick = 0;
                            randomEncounter = true;
                            prependAction(-1, actionQueue);
                            finishAction(slot);
                            GameData.nextScene = 6;
                            GameData.sceneChanged = true;
                            break;
                        }
                        if (ShopScreen.sentTotals[7] != 0) {
                            GameView.shopScreen.open(6);
                            over = true;
                            return;
                        }
                        showGameOver();
                        return;
                    }
                    break;
                case 27:
                    // Action 27: PlayerProfile runs its own tick, and once it reports pending,
                    // commandState decides how the battle goes on.
                    PlayerProfile.tick();
                    if (PlayerProfile.pending) {
                        switch (PlayerProfile.commandState) {
                            case 1:
                                // State 1 moves to state 2 and sets command 0.
                                PlayerProfile.commandState = 2;
                                PlayerProfile.setCommand(0);
                                break;
                            case 2:
                                // States 2 and 8 open monster selection and confirm it at once.
                                prependAction(2, actionQueue);
                                finishAction(slot);
                                handleInput(-5);
                                break;
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                                // These states reopen currentAction.
                                prependAction(currentAction, actionQueue);
                                finishAction(slot);
                                break;
                            case 8:
                                prependAction(2, actionQueue);
                                finishAction(slot);
                                handleInput(-5);
                                break;
                            case 14:
                                // State 14 leaves for scene 4 with a fade set up and the first
                                // player's hp refilled.
                                Screen2.fadeStart = 98;
                                Screen2.fadeStep = 0;
                                clearHeroEffects();
                                GameMIDlet.instance.switchScene(4);
                                GameData.players[0].hp = GameData.players[0].maxHp;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 28:
                    FightEffects.updateEnemyTarget(slot);
                    break;
                case 29:
                    FightEffects.updatePlayerTarget(slot);
                    break;
                case 30:
                    // animTick drives the regen popups for 9 frames. On the ninth frame the gains
                    // are applied: monsters add hpRegen up to stats[10], and standing heroes
                    // add regen to hp up to maxHp.
                    animTick++;
                    if (animTick == 9) {
                        animTick = 0;
                        for (int m = 0; m < monsters.length; m++) {
                            if (monsters[m].collidable) {
                                monsters[m].stats[0] += monsters[m].hpRegen;
                                if (monsters[m].stats[0] > monsters[m].stats[10]) {
                                    monsters[m].stats[0] = monsters[m].stats[10];
                                }
                            }
                        }
                        for (int h = 0; h < heroes.length; h++) {
                            if (heroes[h].collidable) {
                                GameData.players[h].hp += heroes[h].regen;
                                if (GameData.players[h].hp > GameData.players[h].maxHp) {
                                    GameData.players[h].hp = GameData.players[h].maxHp;
                                    heroes[h].takeDamage(0);
                                    heroes[h].setSequence(heroes[h].state);
                                }
                            }
                        }
                        finishAction(slot);
                    }
                    break;
                case 31:
                    // Action 31: one monster's death. When its animation ends it is removed, and
                    // if it was the last one the drops and rewards follow as in action 13.
                    if (monsters[activeMonster].advance()) {
                        monsters[activeMonster].removed = true;
                        if (!allDefeated(0)) {
                            finishAction(slot);
                            break;
                        }
                        for (int d = 0; d < dropIds.length; d++) {
                            GameMenu.addItem(dropIds[d], 1);
                        }
                        tick = 0;
                        rewardState = 0;
                        clearHeroEffects();
                        prependAction(14, actionQueue);
                        finishAction(slot);
                    }
                    break;
                case 32: {
                    boolean pending = false;
                    // healChecked lets only the first action 32 slot of a frame advance the
                    // heroes; heroes in sequence 12 move to 13 when it ends, and each 32 slot
                    // closes once no hero is left in 12.
                    if (!healChecked) {
                        for (int h = 0; h < heroes.length; h++) {
                            if (heroes[h].sequenceIndex == 12 && heroes[h].advance()) {
                                heroes[h].setSequence(13);
                            }
                        }
                    }
                    for (int h = 0; h < heroes.length; h++) {
                        if (heroes[h].sequenceIndex == 12) {
                            pending = true;
                        }
                    }
                    if (!pending) {
                        finishAction(slot);
                    }
                    healChecked = true;
                    break;
                }
                case 33:
                    FightEffects.updateAttackTargets(slot);
                    break;
                case 34:
                    FightEffects.advanceEnemyTurn(monsters, slot);
                    break;
                case 35:
                    FightEffects.advancePlayerTurn(heroes, slot);
                    break;
                case 36:
                    // Action 36 closes at once; in the round-start chain it sits between 35 and
                    // 37.
                    finishAction(slot);
                    break;
                case 37:
                    // Action 37 ticks every timed effect and then starts the hero side through
                    // endTurn.
                    skillEffects.tickEffects(monsters, heroes);
                    endTurn(slot);
                    break;
                case 38:
                case 39:
                case 40: {
                    // Hit reactions end here, once per frame even when several 38 to 40 slots are
                    // queued. A hero at hp 0 or below goes to sequence 12 and gets an action 32
                    // slot that waits on it; any other hero returns to its stance.
                    if (!deadHandled) {
                        for (int h = 0; h < heroes.length; h++) {
                            if ((heroes[h].sequenceIndex == 7 || heroes[h].sequenceIndex == 9 || heroes[h].sequenceIndex == 10) && heroes[h].advance()) {
                                if (GameData.players[heroes[h].playerIndex].hp <= 0) {
                                    heroes[h].setSequence(12);
                                    addActionToQueue(32, actionQueue);
                                } else {
                                    heroes[h].setSequence(heroes[h].state);
                                }
                            }
                        }
                    }
                    boolean pending = false;
                    for (int h = 0; h < heroes.length; h++) {
                        if (heroes[h].sequenceIndex == 7 || heroes[h].sequenceIndex == 9 || heroes[h].sequenceIndex == 10) {
                            pending = true;
                            break;
                        }
                    }
                    if (!pending) {
                        finishAction(slot);
                    }
                    deadHandled = true;
                    break;
                }
                case 41:
                    FightEffects.updateSkillTargets(slot);
                    break;
                case 43:
                    BattleController.updateUnits(slot);
                    break;
                default:
                    break;
            }
        }

        // Popup aging: each live entry moves one frame on and expires when its frame reaches the x
        // row length, 8.
        for (int m = 0; m < monsters.length; m++) {
            if (!monsters[m].removed) {
                for (int k = 0; k < monsters[m].historyValid.length; k++) {
                    if (monsters[m].historyValid[k]) {
                        monsters[m].history[k][2]++;
                        if (monsters[m].history[k][2] == offsetTable[monsters[m].history[k][1] << 1].length) {
                            monsters[m].historyValid[k] = false;
                        }
                    }
                }
            }
        }

        for (int h = 0; h < heroes.length; h++) {
            for (int k = 0; k < heroes[h].historyValid.length; k++) {
                if (heroes[h].historyValid[k]) {
                    heroes[h].history[k][2]++;
                    if (heroes[h].history[k][2] == offsetTable[heroes[h].history[k][1] << 1].length) {
                        heroes[h].historyValid[k] = false;
                    }
                }
            }
        }

        if (++tick > 100000) {
            tick = 0;
        }

        sortFighters();
        // While the hint runs update returns here, so the top bar keeps its height until the hint
        // is gone.
        if (showTutorial) {
            switch (tutorialState) {
                case 0:
                    if (hintX >= 1) {
                        hintX >>= 1;
                        return;
                    }
                    hintX = 0;
                    tutorialState = 1;
                    return;
                case 1:
                    if (++tutorialTimer == 10) {
                        tutorialState = 2;
                        tutorialTimer = 0;
                        return;
                    }
                    break;
                case 2:
                    if (++tutorialTimer == 35) {
                        showTutorial = false;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        if (topBarHeight > 0) {
            // From 20 in steps of 4 the bar is gone after 5 frames.
            topBarHeight -= 4;
        }
    }

    /**
     * Empties each hero's effect list by removing the entry at index 0 once for every entry
     * counted at the start; heroes whose effects is null are skipped.
     */
    public static final void clearHeroEffects() {
        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i].effects != null) {
                int length = heroes[i].effects.length;
                for (int k = 0; k < length; k++) {
                    skillEffects.removePlayerEffect(heroes[i], 0);
                }
            }
        }
    }

    /**
     * Gives the monster side to the next monster or starts a new round. A monster acts if it is
     * standing, has not acted this round (targeted false) and is not stunned; it gets a code 2
     * slot after a short wait. When none is left, per-round flags clear and the chain 34, 35, 36,
     * 37 is appended, ending in endTurn, which opens the command wheel.
     */
    private static void nextTurn(int slot) {
        // Dodges rolled for one monster's attack are cleared before the next monster acts.
        for (int i = heroes.length - 1; i >= 0; i--) {
            if (heroes[i].collidable) {
                heroes[i].dodged = false;
            }
        }
        // let the next monster that has not acted take its turn
        for (int i = 0; i < monsters.length; i++) {
            // activeMonster is left on the last monster checked; the new-round branch below sets it
            // back to 0.
            activeMonster = i;
            if (monsters[activeMonster] != null && monsters[activeMonster].collidable && !monsters[activeMonster].targeted
                    && !FightEffects.isEnemyStunned(monsters[i])) {
                monsters[activeMonster].targeted = true;
                tick = -1;
                prependAction(2, actionQueue);
                finishAction(slot);
                return;
            }
        }
        // Every monster has acted: targeted is cleared for the new round.
        for (int i = 0; i < monsters.length; i++) {
            if (monsters[i] != null && monsters[i].collidable) {
                monsters[i].targeted = false;
            }
        }
        // Standing heroes drop their guard, get takeDamage(0) and return to their stance.
        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i].collidable) {
                heroes[i].shielded = false;
                heroes[i].takeDamage(0);
                heroes[i].setSequence(heroes[i].state);
            }
        }
        heroIndex = 0;
        // Next round on the hero side: stateKey 0x10003 becomes 4 after the increment and the
        // 16-bit mask.
        stateKey++;
        stateKey &= 0xffff;
        tick = 0;
        monstersTurn = false;
        effectIndex = 0;
        heroIndex = 0;
        activeMonster = 0;
        // Appended after the current chain, so they run in order once this branch is done.
        appendAction(34, actionQueue);
        appendAction(35, actionQueue);
        appendAction(36, actionQueue);
        appendAction(37, actionQueue);
        animTick = 0;
        finishAction(slot);
    }

    /**
     * Ends the current hero's action. Starting at heroIndex and wrapping round, it looks for a
     * hero that is standing, has not acted this round (targeted false) and is not stunned, and
     * reopens the command menu for that hero through action 5. If there is none, the hero side is
     * over: bit 16 of stateKey is set, monstersTurn becomes true, and nextTurn hands the round to
     * the monsters.
     */
    private static void endTurn(int slot) {
        for (int i = 0; i < heroes.length; i++) {
            // skipTurn is cleared for every fighter at each hand-over.
            heroes[i].skipTurn = false;
        }

        for (int i = 0; i < monsters.length; i++) {
            monsters[i].skipTurn = false;
        }

        // Targeting state left by the last action is cleared.
        targetDowned = false;
        BattleController.skillId = -1;

        // give the command menu to the next hero that has not acted yet
        for (int i = 0; i < heroes.length; i++) {
            if (heroes[heroIndex] != null && heroes[heroIndex].collidable && !heroes[heroIndex].targeted
                    && !FightEffects.isPlayerStunned(heroes[heroIndex])) {
                menuEffect.setSequence(0);
                menuState = 0;
                prependAction(5, actionQueue);
                finishAction(slot);
                return;
            }
            // The search wraps from the current hero: with 3 heroes and heroIndex 2 it checks 2,
            // 0, 1.
            heroIndex = (heroIndex + 1) % heroes.length;
        }

        // Standing heroes lose targeted so they can act in the next round.
        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i].collidable) {
                heroes[i].targeted = false;
            }
        }

        tick = 0;
        stateKey |= 0x10000;
        monstersTurn = true;
        nextTurn(slot);
    }

    /**
     * One 80-px status block per hero along the bottom: portrait, level, and three 45-px bars with
     * value and maximum (hp of maxHp, mp of maxMp, energy of maxEnergy).
     */
    private static void drawStatusBars(Graphics graphics) {
        for (int i = 0; i < heroes.length; i++) {
            // Portrait frame and image at the top left of the hero's 80-px column, with the level
            // box under it.
            GraphicsUtil.drawBevelBox(graphics, i * 80 + 5, Screen2.height - 51, 30, 36, 0, 13784162);
            graphics.drawImage(images[4 + GameData.players[i].classId], i * 80 + 8, Screen2.height - 48, 0);
            GraphicsUtil.drawBevelBox(graphics, i * 80 + 3, Screen2.height - 18, 34, 19, 0, 16238600);
            graphics.drawImage(images[10], i * 80 + 20, Screen2.height - 15, 0);
            GraphicsUtil.drawDigitsRightAligned(graphics, images[18], i * 80 + 20, Screen2.height - 12, 7, 10, GraphicsUtil.countDigits(GameData.players[i].level), GameData.players[i].level, 6);
            GraphicsUtil.drawBevelBox(graphics, i * 80 + 30, Screen2.height - 56, 51, 12, 0, 16316568);
            GraphicsUtil.drawBevelBox(graphics, i * 80 + 30, Screen2.height - 41, 51, 10, 0, 16316568);
            GraphicsUtil.drawBevelBox(graphics, i * 80 + 30, Screen2.height - 26, 51, 10, 0, 16316568);
            // Each fill image is drawn whole but clipped to the width scaleValue returns for the
            // value against its maximum out of 45 px.
            graphics.setClip(i * 80 + 30 + 3, Screen2.height - 56 + 3, GraphicsUtil.scaleValue(45, GameData.players[i].hp, GameData.players[i].maxHp), 6);
            graphics.drawImage(images[7], i * 80 + 30 + 3, Screen2.height - 56 + 3, 0);
            graphics.setClip(i * 80 + 30 + 3, Screen2.height - 41 + 3, GraphicsUtil.scaleValue(45, GameData.players[i].mp, GameData.players[i].maxMp), 4);
            graphics.drawImage(images[8], i * 80 + 30 + 3, Screen2.height - 41 + 3, 0);
            graphics.setClip(i * 80 + 30 + 3, Screen2.height - 26 + 3, GraphicsUtil.scaleValue(45, GameData.players[i].energy, GameData.players[i].maxEnergy), 4);
            graphics.drawImage(images[9], i * 80 + 30 + 3, Screen2.height - 26 + 3, 0);
            // Each row shows the value right-aligned at x 50, a one-cell clip at 50 to 55, then
            // the maximum from 55; the rows sit at height - 58, - 43 and - 28.
            GraphicsUtil.drawDigitsRightAligned(graphics, images[30], 50 + i * 80, Screen2.height - 58, 5, 8, GraphicsUtil.countDigits(GameData.players[i].hp), GameData.players[i].hp, 4);
            graphics.setClip(50 + i * 80, Screen2.height - 58, 5, 8);
            graphics.drawImage(images[30], 50 + i * 80 - 50, Screen2.height - 58, 0);
            GraphicsUtil.drawDigitsSpaced(graphics, images[30], 55 + i * 80, Screen2.height - 58, 5, 8, GraphicsUtil.countDigits(GameData.players[i].maxHp), GameData.players[i].maxHp, 4);
            GraphicsUtil.drawDigitsRightAligned(graphics, images[30], 50 + i * 80, Screen2.height - 43, 5, 8, GraphicsUtil.countDigits(GameData.players[i].mp), GameData.players[i].mp, 4);
            graphics.setClip(50 + i * 80, Screen2.height - 43, 5, 8);
            graphics.drawImage(images[30], 50 + i * 80 - 50, Screen2.height - 43, 0);
            GraphicsUtil.drawDigitsSpaced(graphics, images[30], 55 + i * 80, Screen2.height - 43, 5, 8, GraphicsUtil.countDigits(GameData.players[i].maxMp), GameData.players[i].maxMp, 4);
            GraphicsUtil.drawDigitsRightAligned(graphics, images[30], 50 + i * 80, Screen2.height - 28, 5, 8, GraphicsUtil.countDigits(GameData.players[i].energy), GameData.players[i].energy, 4);
            graphics.setClip(50 + i * 80, Screen2.height - 28, 5, 8);
            graphics.drawImage(images[30], 50 + i * 80 - 50, Screen2.height - 28, 0);
            GraphicsUtil.drawDigitsSpaced(graphics, images[30], 55 + i * 80, Screen2.height - 28, 5, 8, GraphicsUtil.countDigits(GameData.players[i].maxEnergy), GameData.players[i].maxEnergy, 4);
        }
    }

    /**
     * Three nested fills give a 1-px outer edge and a 1-px border, with the inner area inset 2 px
     * at top and left and 3 px at right and bottom: a 120 by 145 box has a 115 by 140 inner area
     * at x + 2, y + 2.
     */
    private static void drawInfoBox(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(0, 0, Screen2.width, Screen2.height);
        graphics.setColor(4995119);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(10975288);
        graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(16767884);
        graphics.fillRect(x + 2, y + 2, width - 5, height - 5);
    }

    /**
     * Four visible rows 24 px apart, with the cursor image at 135 + 24 x menuCursor. Lists 0/4
     * show skills and lists 3/5 show items with quantity or price.
     */
    private static void drawItemPanel(Graphics graphics) {
        switch (menuState) {
            case 0:
            case 4: {
                int count = menuIndices.length;
                drawInfoBox(graphics, 0, 100, 120, 145);
                graphics.setColor(10975283);
                graphics.drawRect(5, 107, 110, 130);
                graphics.setColor(7484421);
                graphics.drawString("名称", 15, 108, 0);
                // Scrollbar for the whole list, 75 px long at x 105 from y 140, placed by
                // menuScroll.
                GraphicsUtil.drawScrollbar(graphics, 105, 140, menuIndices.length, 75, menuScroll, 3);
                graphics.setColor(0);
                // Five lines separate the four visible rows, 24 px apart.
                for (int i = 0; i < 5; i++) {
                    graphics.drawLine(10, 129 + i * 24, 85, 129 + i * 24);
                }
                for (int i = 0; i < 4 && i < count; i++) {
                    // Rows that cannot be paid for are greyed with the same cost test as the
                    // confirm in handleInput.
                    boolean unaffordable = menuState == 0
                            ? GameData.players[heroes[heroIndex].playerIndex].mp < Player2.itemStats[menuIndices[menuScroll + i]][GameData.players[heroes[heroIndex].playerIndex].getSkillLevel(menuIndices[menuScroll + i]) + 5]
                            : GameData.players[heroes[heroIndex].playerIndex].energy < Player2.itemStats[menuIndices[menuScroll + i]][GameData.players[heroes[heroIndex].playerIndex].getSkillLevel(menuIndices[menuScroll + i]) + 5];
                    graphics.setColor(unaffordable ? 11842740 : 0);
                    graphics.drawString(Player2.skillDescriptions[menuIndices[menuScroll + i]][0], 15, 130 + i * 24, 0);
                }
                drawInfoBox(graphics, 120, 100, 120, 145);
                graphics.setColor(0);
                // Description text is clipped to the right box and shifted by textScroll.
                graphics.setClip(123, 102, 110, 140);
                int size = menuItems.size();
                for (int i = 0; i < size; i++) {
                    graphics.drawString((String) menuItems.elementAt(i), 123, 103 + i * 20 + textScroll, 20);
                }
                break;
            }
            case 3:
            case 5: {
                int count = menuIndices.length;
                drawInfoBox(graphics, 0, 100, 155, 145);
                graphics.setColor(10975283);
                graphics.drawRect(5, 107, 145, 130);
                graphics.setColor(7484421);
                graphics.drawString("名称", 15, 108, 0);
                graphics.drawString(menuState == 3 ? "数量" : "价钱", 100, 108, 0);
                GraphicsUtil.drawScrollbar(graphics, 140, 140, menuIndices.length, 75, menuScroll, 3);
                graphics.setColor(0);
                for (int i = 0; i < 5; i++) {
                    graphics.drawLine(10, 129 + i * 24, 130, 129 + i * 24);
                }
                for (int i = 0; i < 4 && i < count; i++) {
                    // Shop rows show name and price from itemTable column 1; item rows show name
                    // and count from GameMenu.items.
                    if (menuState == 5) {
                        graphics.drawString(GameData.itemTexts[menuIndices[menuScroll + i]][0], 15, 130 + i * 24, 0);
                        graphics.drawString("" + GameData.itemTable[menuIndices[menuScroll + i]][1], 110, 130 + i * 24, 17);
                    } else {
                        graphics.drawString(GameData.itemTexts[GameMenu.items[menuIndices[menuScroll + i]][0]][0], 15, 130 + i * 24, 0);
                        graphics.drawString(Integer.toString(GameMenu.items[menuIndices[menuScroll + i]][1]), 110, 130 + i * 24, 17);
                    }
                }
                // Current gold under the list.
                graphics.drawImage(images[33], 50, Screen2.height - 94, 0);
                GraphicsUtil.drawNumberRight(graphics, images[30], GameMenu.gold, 70, Screen2.height - 91, 5, 7, 4, true);
                drawInfoBox(graphics, 155, 100, 85, 145);
                graphics.setColor(0);
                graphics.setClip(157, 102, 80, 140);
                int size = menuItems.size();
                for (int i = 0; i < size; i++) {
                    graphics.drawString((String) menuItems.elementAt(i), 158, 103 + i * 20 + textScroll, 20);
                }
                break;
            }
            default:
                // Any other menuState draws nothing, not even the cursor.
                return;
        }

        graphics.setClip(0, 0, Screen2.width, Screen2.height);
        // Cursor beside row menuCursor: row 0 at y 135, row 3 at y 207.
        graphics.drawImage(images[19], 5, 135 + menuCursor * 24, 0);
    }

    /**
     * A monster hit of one kind on a hero. stats[5] minus the target's resistance is divided by
     * divisor, floored at 0, multiplied by damageMultiplier and halved when the target is
     * shielded. Example: 80 - 30 = 50, divisor 2 gives 25, times 2 gives 50, shielded gives 25.
     * Downed targets are skipped.
     */
    public static void heroAttack(int divisor, int target) {
        if (!heroes[target].collidable) {
            return;
        }
        // A guarding hero (sequence 8) plays reaction 9 and queues action 38; others play 7 and
        // queue action 40. The queued slot runs beside the current one and returns the hero to its
        // stance or sends it to sequence 12.
        if (heroes[target].sequenceIndex == 8) {
            addActionToQueue(38, actionQueue);
            heroes[target].setSequence(9);
        } else {
            addActionToQueue(40, actionQueue);
            heroes[target].setSequence(7);
        }

        int damage = (monsters[activeMonster].stats[5] - GameData.players[heroes[target].playerIndex].resistance) / divisor;
        if (damage < 0) {
            damage = 0;
        }
        damage *= damageMultiplier;
        if (heroes[target].shielded) {
            damage >>= 1;
        }
        // Small results are replaced by 10 to 19: a computed 4 becomes a random value in that
        // range.
        if (damage < 10) {
            heroes[target].recordDamage(GraphicsUtil.randomInt(10) + 10);
        } else {
            heroes[target].recordDamage(damage);
        }
    }

    /**
     * A monster hit of the other kind on a hero: stats[1] against defense, with the same
     * floor, multiplier, shield halving and 10 to 19 minimum. A stunned target takes 0, which the
     * popup code draws with the dodge image.
     */
    public static void heroItemAttack(int divisor, int target) {
        // The reaction reads the dodge flag of heroes[heroIndex], which update set to the attacked
        // hero; a dodge plays reaction 10 with action 39.
        if (heroes[heroIndex].dodged) {
            addActionToQueue(39, actionQueue);
            heroes[target].setSequence(10);
        } else if (heroes[target].sequenceIndex == 8) {
            addActionToQueue(38, actionQueue);
            heroes[target].setSequence(9);
        } else {
            addActionToQueue(40, actionQueue);
            heroes[target].setSequence(7);
        }

        int damage;
        if (!heroes[target].dodged) {
            damage = (monsters[activeMonster].stats[1] - GameData.players[heroes[target].playerIndex].defense) / divisor;
            if (damage < 0) {
                damage = 0;
            }
            damage *= damageMultiplier;
            if (heroes[target].shielded) {
                damage >>= 1;
            }
            if (damage < 10) {
                damage = GraphicsUtil.randomInt(10) + 10;
            }
        } else {
            damage = 0;
        }

        heroes[target].recordDamage(damage);
    }

    /**
     * Physical damage from heroes[heroIndex] to the given monster. With canDodge, the monster's
     * stats[4] is its percent chance to make the result 0. Any other result is at least 1, so
     * 0 means a dodge. damageMultiplier is reset to 1 as a side effect.
     */
    public static int calcDamage(int divisor, int monster, boolean canDodge) {
        damageMultiplier = 1;
        if (GraphicsUtil.randomInt(100) < monsters[monster].stats[4] && canDodge) {
            return 0;
        }

        // strength / 10 divides the spread, so strength must be at least 10. Random.nextInt() can
        // be negative, so the spread runs from -(strength / 10 - 1) to strength / 10 - 1. Example:
        // strength 85, stats[2] 25, divisor 2 gives 30 plus -7 to 7.
        int damage = (GameData.players[heroes[heroIndex].playerIndex].strength - monsters[monster].stats[2]) / divisor
                + GraphicsUtil.random.nextInt() % (GameData.players[heroes[heroIndex].playerIndex].strength / 10);
        if (damage <= 0) {
            damage = 1;
        }

        // getCritPercent is the percent chance to double the hit.
        if (GraphicsUtil.randomInt(100) < GameData.players[heroes[heroIndex].playerIndex].getCritPercent()) {
            damage *= 2;
        }

        return damage;
    }

    /**
     * Same base as the physical formula but with no spread and no dodge. base = strength -
     * stats[2], at least 1, possibly doubled, then scaled by percent and floored at 1.
     * Example: base 40 at 150 gives 60; base 1 at 50 gives 0, which is raised to 1.
     */
    private static int calcFixedDamage(int percent, int monster) {
        damageMultiplier = 1;
        int base;
        if ((base = GameData.players[heroes[heroIndex].playerIndex].strength - monsters[monster].stats[2]) <= 0) {
            base = 1;
        }

        // The crit doubles the base before the percent, so base 40 with a crit at 150 percent
        // gives 120.
        if (GraphicsUtil.randomInt(100) < GameData.players[heroes[heroIndex].playerIndex].getCritPercent()) {
            base *= 2;
        }

        int damage;
        if ((damage = base * percent / 100) <= 0) {
            damage = 1;
        }

        return damage;
    }

    /**
     * Skill damage. Skill ids 4 to 7 in BattleController.skillId use the strength-based formula.
     * All others use wisdom against stats[6], with the same shape: base at least 1, possible
     * doubling, percent scaling, result at least 1.
     */
    public static int calcMagicDamage(int percent, int monster) {
        if (BattleController.skillId >= 4 && BattleController.skillId <= 7) {
            return calcFixedDamage(percent, monster);
        }
        damageMultiplier = 1;
        int base;
        // Example: wisdom 70 against stats[6] 30 gives base 40; at 80 percent that is 32, or 64
        // with a crit.
        if ((base = GameData.players[heroes[heroIndex].playerIndex].wisdom - monsters[monster].stats[6]) <= 0) {
            base = 1;
        }

        if (GraphicsUtil.randomInt(100) < GameData.players[heroes[heroIndex].playerIndex].getCritPercent()) {
            base *= 2;
        }

        int damage;
        if ((damage = base * percent / 100) <= 0) {
            damage = 1;
        }

        return damage;
    }

    /**
     * Draws one 80-px reward card: frame, class banner (images[23 + classId]), level, a portrait
     * window with the idle pose, six stat icons, and labels for the hp and exp rows paint fills
     * in.
     */
    private static void drawHeroCard(int index, Graphics graphics) {
        GraphicsUtil.drawBevelBox(graphics, index * 80, 20, 80, 220, 10975288, 16767884);
        GraphicsUtil.drawPanel(graphics, index * 80 + 5, 25, 70, 25, images[20]);
        graphics.drawImage(images[23 + GameData.players[index].classId], index * 80 + 40, 33, 17);
        GraphicsUtil.drawRoundedBorder(graphics, index * 80 + 5, 55, 70, 180, 10975283);
        graphics.setColor(15974755);
        graphics.fillRect(index * 80 + 6, 56, 68, 15);
        GraphicsUtil.drawImageSliceTop(graphics, images[21], 6, index * 80 + 20, 57, images[21].getWidth(), 11);
        GraphicsUtil.drawDigits(graphics, images[30], 45 + index * 80, 60, 5, 8, GraphicsUtil.countDigits(GameData.players[index].level), GameData.players[index].level);
        GraphicsUtil.drawRoundedBorder(graphics, index * 80 + 10, 85, 60, 55, 13784162);
        graphics.setColor(13784162);
        graphics.fillRect(index * 80 + 11, 86, 58, 53);
        // draw the idle pose, then restore the running animation
        int sequence = heroes[index].sequenceIndex;
        int frame = heroes[index].frameIndex;
        heroes[index].setSequence(0);
        heroes[index].drawAt(graphics, index * 80 + 40, 140);
        heroes[index].setSequence(sequence);
        // The sequence and frame are restored so the battle animation goes on where it was.
        heroes[index].setFrame(frame);

        // Icon col * 3 + row matches stat i = col * 3 + row in drawHeroStats, whose numbers sit 15
        // px to the right and 2 px lower.
        for (int col = 0; col < 2; col++) {
            for (int row = 0; row < 3; row++) {
                GraphicsUtil.drawImageSlice(graphics, images[22], col * 3 + row, 80 * index + 10 + col * 30, 145 + row * 15, 11, 11);
            }
        }

        graphics.setClip(0, 0, Screen2.width, Screen2.height);
        graphics.setColor(10975283);
        graphics.drawLine(index * 80 + 10, 195, index * 80 + 60, 195);
        GraphicsUtil.drawImageSliceTop(graphics, images[21], 7, index * 80 + 10, 205, images[21].getWidth(), 11);
        GraphicsUtil.drawImageSliceTop(graphics, images[21], 8, index * 80 + 10, 220, images[21].getWidth(), 11);
    }

    /**
     * Counts monsters not yet removed, leaving activeMonster on the last one counted. With two or
     * more it returns false. With one left it queues action 2 and confirms it at once through
     * handleInput(-5).
     */
    private static boolean checkAllMonstersDone(int slot) {
        int visible = 0;

        for (int i = 0; i < monsters.length; i++) {
            if (!monsters[i].removed) {
                visible++;
                activeMonster = i;
                // Two monsters found is enough to need a choice.
                if (visible == 2) {
                    return false;
                }
            }
        }

        // only one monster left: attack it without asking for a target
        prependAction(2, actionQueue);
        finishAction(slot);
        handleInput(-5);
        return true;
    }

    /**
     * Six stat numbers: i / 3 picks the column and i % 3 the row, so i = 4 lands at x 55 + index *
     * 80, y 162.
     */
    private static void drawHeroStats(int index, Graphics graphics) {
        for (int i = 0; i < 6; i++) {
            GraphicsUtil.drawDigitsSpaced(graphics, images[30], i / 3 * 30 + index * 80 + 25, 147 + i % 3 * 15, 5, 7,
                    GraphicsUtil.countDigits(heroStats[index][i]), heroStats[index][i], 4);
        }
    }

    /**
     * Adds a sibling at the end of root's next chain. finishAction reaches siblings only after the
     * branch before them is done, so appended actions run later, as the round-start chain 34 to 37
     * does.
     */
    public static void appendAction(int type, ActionNode root) {
        ActionNode last = root;
        while (last.next != null) {
            last = last.next;
        }

        last.next = new ActionNode(type);
        last.next.prev = last;
    }

    /**
     * Adds a child under the deepest child of root. finishAction descends into children first, so
     * the new action becomes current once every slot of the node above it is done; every call
     * passes actionQueue, the current node.
     */
    public static void prependAction(int type, ActionNode root) {
        ActionNode last = root;
        while (last.child != null) {
            last = last.child;
        }

        last.child = new ActionNode(type);
        last.child.parent = last;
    }

    /**
     * Adds a slot to node itself so the new action runs beside the others; the node finishes only
     * when this slot does too. Lengths are read from actionQueue, so node must be actionQueue, as
     * in every call here.
     */
    private static void addActionToQueue(int type, ActionNode node) {
        int[] types = new int[node.actionTypes.length + 1];
        int[] data = new int[node.actionData.length + 1];
        boolean[] done = new boolean[node.actionDone.length + 1];
        System.arraycopy(node.actionTypes, 0, types, 0, actionQueue.actionTypes.length);
        System.arraycopy(node.actionData, 0, data, 0, actionQueue.actionTypes.length);
        System.arraycopy(node.actionDone, 0, done, 0, actionQueue.actionTypes.length);
        types[types.length - 1] = type;
        data[data.length - 1] = 0;
        done[done.length - 1] = false;
        node.actionTypes = types;
        node.actionData = data;
        node.actionDone = done;
    }

    /**
     * Closes a slot. While any slot of the node is open nothing else changes. Otherwise allDone is
     * set, the node is marked visited, and the search goes down children and along next links to
     * the first unvisited node. A visited node with neither is detached and the search resumes
     * from its parent or previous sibling; a lone root is rewritten in place as one open slot of
     * code 0.
     */
    public static void finishAction(int slot) {
        actionQueue.actionDone[slot] = true;

        for (int i = 0; i < actionQueue.actionDone.length; i++) {
            if (!actionQueue.actionDone[i]) {
                return;
            }
        }

        ActionNode.allDone = true;

        // every action of this node is done: move on to the next unvisited node
        actionQueue.visited = true;
        while (actionQueue != null) {
            while (actionQueue != null) {
                if (!actionQueue.visited) {
                    return;
                }

                if (actionQueue.child != null) {
                    actionQueue = actionQueue.child;
                } else {
                    if (actionQueue.next == null) {
                        break;
                    }

                    actionQueue = actionQueue.next;
                }
            }

            if (actionQueue.next != null && actionQueue.next.visited) {
                actionQueue = actionQueue.next;
                return;
            }

            if (actionQueue.parent == null) {
                if (actionQueue.prev == null) {
                    actionQueue.actionTypes = null;
                    actionQueue.actionData = null;
                    actionQueue.actionDone = null;
                    actionQueue.actionTypes = new int[1];
                    actionQueue.actionTypes[0] = 0;
                    actionQueue.actionData = new int[1];
                    actionQueue.actionData[0] = 0;
                    actionQueue.actionDone = new boolean[1];
                    actionQueue.actionDone[0] = false;
                    actionQueue.visited = false;
                    continue;
                }

                actionQueue = actionQueue.prev;
                actionQueue.next.prev = null;
                actionQueue.next = null;
            } else {
                actionQueue = actionQueue.parent;
                actionQueue.child.parent = null;
                actionQueue.child = null;
            }
        }
    }

    private static void sortFighters() {
        // insertion sort by vertical position so nearer fighters are drawn last
        for (int i = 1; i < fighters.length; i++) {
            int current = i;
            int previous = i - 1;
            // Ties on posY put the fighter with the larger sortKey first, so it is drawn under the
            // other.
            while (fighters[current].posY < fighters[previous].posY
                    || fighters[current].posY == fighters[previous].posY && fighters[current].sortKey > fighters[previous].sortKey) {
                Fighter2 swap = fighters[current];
                fighters[current] = fighters[previous];
                fighters[previous] = swap;
                // Stops at the front of the array.
                if (--previous < 0 || --current < 0) {
                    break;
                }
            }
        }
    }

    /**
     * Steps forward, wrapping, to the next hero whose collidable differs from targetDowned:
     * standing heroes when it is false, downed heroes when it is true. At least one such hero must
     * exist, or the loop never ends.
     */
    private static int nextAliveHero(int index) {
        do {
            index++;
            index %= heroes.length;
        } while (heroes[index].collidable == targetDowned);
        return index;
    }

    /**
     * Mirror of nextAliveHero stepping backward with wrap; the same targetDowned rule and the same
     * need for a matching hero apply.
     */
    private static int prevAliveHero(int index) {
        do {
            if (--index < 0) {
                index = heroes.length - 1;
            }
        } while (heroes[index].collidable == targetDowned);
        return index;
    }

    /**
     * index must be within the 23 slots of animations.
     */
    public static void selectEffectSprite(int index) {
        BattleController.effectSprite = animations[index];
    }

    /**
     * The revive offer (SMS item 6) was declined: the game-over display follows.
     */
    public static void declineRevive() {
        over = false;
        showGameOver();
    }

    /**
     * Switches to the game-over display. It builds the red overlay, loads the gameOver image into
     * images[1], and rewrites the current node's first slot to action 16. paint fades that in, and
     * key -5 then switches to scene 3. monstersTurn is cleared so handleInput accepts keys again.
     */
    public static void showGameOver() {
        GameData.nextScene = 0;
        overlayPixels = new int[Screen2.width << 4];

        for (int i = 0; i < overlayPixels.length; i++) {
            // 16711680 is 0x00FF0000, red with alpha 0, so the fade in paint starts invisible.
            overlayPixels[i] = 16711680;
        }

        images[1] = GraphicsUtil.loadImage("/animationFile/fight/gameOver.png");
        monstersTurn = false;
        // Only slot 0 of the current node is rewritten; any other slots keep their state.
        actionQueue.actionTypes[0] = 16;
        actionQueue.actionDone[0] = false;
    }
}
