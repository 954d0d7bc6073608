/*
 * Holds one party member's stats, world position and skill data on top of AnimSprite. The
 * constructor stores classId, and both initialize and load then build skill ids from it, so
 * classId must be set before either runs. Exp gains go through modifyStat, which calls levelUp
 * until the remaining exp falls below the threshold that expForLevel gives. updateScreenPosition
 * turns world coordinates into screen coordinates using the PlayerStats scroll fields and the
 * Screen2 size. save and load move the same fields in the same order, and the static tables give
 * skill texts, upgrade level requirements and per-level values.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Player2 extends AnimSprite {

	/**
	 * Resets to a fresh level-1 character of the current classId. levelExp becomes expForLevel(1)
	 * = 10 + 10*2 = 30.
	 */
	public final void initialize() {
		int i;
		this.level = 1;
		this.exp = 0;
		this.levelExp = expForLevel(this.level);
		// Class classId (0-2) gives active ids 4*classId..4*classId+3 and passive ids
		// 12+3*classId..14+3*classId.
		this.skillIds = new int[4];
		for (i=0; i<4; i++) {
			this.skillIds[i] = i + 4*this.classId;
		} 
		this.passiveIds = new int[3];
		for (i=0; i<3; i++) {
			this.passiveIds[i] = i+12+3*this.classId;
		} 
		// A classId outside 0-2 leaves the base stats as they were.
		switch (this.classId) {
			case 0 :
				this.maxHp = 170;
				this.maxMp = 150;
				this.maxEnergy = 100;
				this.strength = 30;
				this.defense = 20;
				this.dodgeChance = 500;
				this.critChance = 2500;
				this.wisdom = 45;
				this.resistance = 40;
				break;
			case 1 :
				this.maxHp = 120;
				this.maxMp = 190;
				this.maxEnergy = 100;
				this.strength = 45;
				this.defense = 40;
				this.dodgeChance = 2000;
				this.critChance = 1500;
				this.wisdom = 40;
				this.resistance = 15;
				break;
			case 2 :
				this.maxHp = 150;
				this.maxMp = 150;
				this.maxEnergy = 100;
				this.strength = 50;
				this.defense = 60;
				this.dodgeChance = 500;
				this.critChance = 500;
				this.wisdom = 60;
				this.resistance = 60;
				break;
			default :
				break;
		}
		// Health and mana start full at the new class maxima.
		this.hp = this.maxHp;
		this.mp = this.maxMp;
		// Only slots 0-3 of the seven-slot skillLevels are cleared here. The passive slots 4-6
		// keep their values.
		for (i = 0; i < 4; i++) {
			this.skillLevels[i] = 0;
		} 
	} 

	/**
	 * Applies one stat change selected by a negative code. Any code not listed, such as -6, does
	 * nothing. Code -7 changes level without recomputing levelExp. Code -1 writes to partner, so
	 * partner must be non-null.
	 */
	public final void modifyStat(int code, int amount) {
		switch (code) {
			case -9 :
				this.maxMp += amount;
				return;
			case -8 :
				this.maxHp += amount;
				return;
			case -7 :
				this.level += amount;
				break;
			case -5 :
				this.resistance += amount;
				return;
			case -4 :
				this.critChance += amount;
				return;
			case -3 :
				this.wisdom += amount;
				return;
			case -2 :
				this.exp += amount;
				// Spends exp on as many level-ups as it covers. From level 1 with levelExp 30,
				// adding 100 exp levels to 2 (70 left, next needs 40), then to 3 (30 left, next
				// needs 50), then stops.
				while (levelUp()) {}
				return;
			case -1 :
				partner.maxMp += amount;
				return;
			default :
				break;
		} 
	} 

	/**
	 * Performs at most one level-up and returns whether it happened, so callers loop on it.
	 */
	public final boolean levelUp() {
		
		if (this.exp < this.levelExp) {
			return false;
		} 
		switch (this.classId) {
			case 0 :
				this.maxHp += 15;
				this.maxMp += 20;
				this.strength++;
				this.defense+=2;
				this.dodgeChance += 10;
				this.critChance += 10;
				this.wisdom += 3;
				this.resistance += 3;
				break;
			case 1 :
				this.maxHp += 20;
				this.maxMp += 8;
				this.strength+=2;
				this.defense+=3;
				this.dodgeChance += 15;
				this.critChance += 10;
				this.wisdom += 2;
				this.resistance += 1;
				break;
			case 2 :
				this.maxHp += 10;
				this.maxMp += 30;
				this.strength++;
				this.defense+=3;
				this.dodgeChance += 5;
				this.critChance += 10;
				this.wisdom += 2;
				this.resistance += 3;
				break;
			default :
				break;
		} 
		this.level++;
		hp = maxHp;
		mp = maxMp;
		// The cap is applied after the class gains above, so a level-up at 99 still raises stats
		// and stays at 99.
		if (this.level > 99) {
			this.level = 99;
		} 
		// Leftover exp carries into the next level. The threshold is then taken for the new level.
		this.exp -= this.levelExp;
		this.levelExp = expForLevel(this.level);
		hp = maxHp;
		mp = maxMp;
		return true;
	} 
	
	/**
	 * Returns the exp needed to leave the given level, computed on level+1. Level 9 gives 10 +
	 * 10*10 = 110, level 10 gives 200 + 15*11 = 365, and level 79 gives 600*80 = 48000. Every
	 * level from 80 up needs 59400.
	 */
	private static int expForLevel(int level) {
		level++;
		if (level <= 10) {
			return 10 + 10 * level;
		} else if (level <= 20) {
			return 200 + 15 * level;
		} else if (level <= 30) {
			return 300 + 25 * level;
		} else if (level <= 40) {
			return 500 + 50 * level;
		} else if (level <= 50) {
			return 1000 + 100 * level;
		} else if (level <= 60) {
			return 500 * level;
		} else if (level <= 70) {
			return 500 * level;
		} else if (level <= 80) {
			return 600 * level;
		} else {
			return 59400;
		}
	}

	public final void setPosition(int x, int y) {
		this.worldX = x;
		this.worldY = y;
	}

	// Recomputes the on-screen position and marks the sprite enabled while it lies inside the screen.
	public final boolean updateScreenPosition() {
		// Only a sprite with removed set is placed on screen. Any other sprite is disabled.
		if (removed) {
			// World to screen: 24 pixels per scrolled tile. worldX 48 with originX 0 and scrollCol
			// 1 gives posX 24.
			this.posX = (this.worldX + PlayerStats.originX) - (PlayerStats.scrollCol * 24);
			this.posY = (this.worldY + PlayerStats.originY) - (PlayerStats.scrollRow * 24);
			// Keeps a two-pixel margin past each screen edge before the sprite counts as off
			// screen.
			if (this.posX > -2 && this.posX < Screen2.width + 2 && this.posY > -2 && this.posY < Screen2.height + 2) {
				this.enabled = true;
				return true;
			} 
		}  
			this.enabled = false;
		
		return false;
	} 

	/**
	 * Direction 0 decreases worldY, 1 increases it, 2 decreases worldX and 3 increases it. Other
	 * values leave the position unchanged.
	 */
	public final void move(int direction, int distance) {
		switch (direction) {
			case 0 :
				this.worldY -= distance;
				return;
			case 1 :
				this.worldY += distance;
				return;
			case 2 :
				this.worldX -= distance;
				return;
			case 3 :
				this.worldX += distance;
				return;
			default :
				return;
		} 
	} 

	/**
	 * Moves the sprite and logs the step in a four-entry ring buffer of (dx, dy, sequence)
	 * triples. The fourth call fills history[9..11], wraps historyIndex back to 0 and sets
	 * historyFull.
	 */
	public final void recordMove(int dx, int dy, int sequence) {
		if (removed) {
			this.worldX += dx;
			this.worldY += dy;
			this.history[this.historyIndex*3] = dx;
			this.history[this.historyIndex*3 + 1] = dy;
			this.history[this.historyIndex*3 +2] = sequence;
			this.historyIndex =historyIndex+1;
			if (this.historyIndex >= 4) {
				this.historyIndex = 0;
				this.historyFull = true;
			} 
		} 
	} 
	/**
	 * Chances are kept at 100 units per percent, so 2500 returns 25.
	 */
	public final int getCritPercent() {
		return this.critChance / 100;
	}
	public final int getDodgePercent() {
		return this.dodgeChance / 100;
	}
	
	/**
	 * Ids below 12 map to slots 0-3 by id % 4, and higher ids map to slots 4-6. For example, id 9
	 * reads slot 1 and id 17 reads slot (5 % 3) + 4 = 6.
	 */
	public final int getSkillLevel( int skillId) {
		return skillId<12? skillLevels[skillId%4]: skillLevels[(skillId-12)%3+4];
	}
	
	/**
	 * Returns 0 when the player level meets the requirement for the skill's next level, 1 when it
	 * does not, and 2 when the skill is already at level 4. A skill at level 1 with player level
	 * 21 checks upgradeCosts[id][2], which is 42 for skill 0, and returns 1.
	 */
	public final int getUpgradeStatus(int skillId) {
		int nextLevel = getSkillLevel(skillId) + 1;
		if (nextLevel < 5) {
			if (level >= upgradeCosts[skillId][nextLevel]) {
				return 0;
			}
		} else {
			return 2;
		}
		return 1;
	}
	
	/**
	 * Reads the layout written by save. The caller must have set classId before this runs.
	 */
	public final void load(DataInputStream dataInputStream) throws Exception {
		int i;
		// Skill ids are not stored in the save, so they are rebuilt from classId; classId must
		// already be set.
		this.skillIds = new int[4];
		for (i=0; i<4; i++) {
			this.skillIds[i] = i + 4*this.classId;
		} 
		this.passiveIds = new int[3];
		for (i=0; i<3; i++) {
			this.passiveIds[i] = i+12+3*this.classId;
		} 
		this.worldX = dataInputStream.readInt();
		this.worldY = dataInputStream.readInt();
		setSequence(dataInputStream.readInt());
		setFrame(dataInputStream.readInt());
		
		this.hp = dataInputStream.readInt();
		this.mp = dataInputStream.readInt();
		this.level = dataInputStream.readInt();
		this.exp = dataInputStream.readInt();
		// levelExp is not stored, so it is recomputed from the loaded level.
		this.levelExp = expForLevel(this.level);
		this.maxHp = dataInputStream.readInt();
		this.maxMp = dataInputStream.readInt();
		this.strength = dataInputStream.readInt();
		this.defense = dataInputStream.readInt();
		this.dodgeChance= dataInputStream.readInt();
		this.critChance= dataInputStream.readInt();
		this.wisdom= dataInputStream.readInt();
		this.resistance= dataInputStream.readInt();
		this.energy= dataInputStream.readInt();
		this.maxEnergy= dataInputStream.readInt();
		for (i = 0; i < 6; i++) {
			this.itemIds[i] = dataInputStream.readShort();
		} 
		// Reads one byte per slot, seven in all, matching save.
		for (i = 0; i < this.skillLevels.length; i++) {
			this.skillLevels[i] = dataInputStream.readByte();
		} 
		
		// Puts a loaded sprite into the active state with an empty move history, then places it on
		// screen.
		this.collidable = true;
		this.removed = true;
		this.historyFull = false;
		this.historyIndex = 0;
		updateScreenPosition();
	} 

	/**
	 * Writes 18 ints, 6 shorts and 7 bytes: 72 + 12 + 7 = 91 bytes for the current array sizes.
	 * load must read in exactly this order.
	 */
	public final void save(DataOutputStream dataOutputStream) throws Exception {
		dataOutputStream.writeInt(this.worldX);
		dataOutputStream.writeInt(this.worldY);
		dataOutputStream.writeInt(this.sequenceIndex);
		dataOutputStream.writeInt(this.frameIndex);
		dataOutputStream.writeInt(this.hp);
		dataOutputStream.writeInt(this.mp);
		dataOutputStream.writeInt(level);
		dataOutputStream.writeInt(exp);
		dataOutputStream.writeInt(maxHp);
		dataOutputStream.writeInt(maxMp);
		dataOutputStream.writeInt(strength);
		dataOutputStream.writeInt(defense);
		dataOutputStream.writeInt(dodgeChance);
		dataOutputStream.writeInt(critChance);
		dataOutputStream.writeInt(wisdom);
		dataOutputStream.writeInt(resistance);
		dataOutputStream.writeInt(energy);
		dataOutputStream.writeInt(maxEnergy);
		for (int i = 0; i < 6; i++) {
			dataOutputStream.writeShort(this.itemIds[i]);
		} 
		for (int i = 0; i < this.skillLevels.length; i++) {
			dataOutputStream.writeByte(this.skillLevels[i]);
		} 
	} 

	/**
	 * classId is only stored here. Stats and skill ids are set later by initialize or load.
	 */
	public Player2(String resourceName, int spriteType, int classId) {
		super(resourceName, spriteType);
		
		this.height = 0;
		this.classId = classId;
		
		this.collidable = true;
	} 

	// Replaces each "v" placeholder with the values of the given level.
	public static String getSkillDescription(int skillId, int level) {
		String description = skillDescriptions[skillId][1];
		int i = 0;
		while (description.indexOf("v") != -1) {
			description = new StringBuffer().append(description.substring(0, description.indexOf("v"))).append(skillLevelValues[skillId][level][i]).append(description.substring(description.indexOf("v") + 1, description.length())).toString();
			i++;
		}
		if (level != 4) {
			description = new StringBuffer().append(description).append("，升级需要").append(upgradeCosts[skillId][level + 1]).append("级。").toString();
		}
		return description;
	}
	public int maxHp;
	public int maxEnergy = 100;
	public int maxMp;
	public int hp;
	public int mp;
	public int energy = 100;
	public int level;
	public int levelExp;
	/**
	 * Stored at 100 units per percent, as read through getDodgePercent.
	 */
	public int dodgeChance;
	public int critChance;
	public int resistance;
	public int strength;
	public int wisdom;
	public int defense;
	public int exp;
	
/**
 * World coordinates in pixels. updateScreenPosition derives posX and posY from these.
 */
public int worldX;
public int worldY;
/**
 * Six item slots, each starting at -1 and saved as a short.
 */
public short[] itemIds = {-1, -1, -1, -1, -1, -1};
public boolean historyFull;
public int historyIndex;
/**
 * Four moves of three ints each, written by recordMove.
 */
public int[] history = new int[12];

/**
 * Active skill ids 4*classId to 4*classId+3, rebuilt by initialize and load.
 */
public int[] skillIds;
public int[] passiveIds;
/**
 * The only use in this class is modifyStat code -1.
 */
public Player2 partner;

public static int[][] skillTable = {
		{0,100,3,-1,0,0,150}, {1,20,3,3,0,0,0}, {0,100,5,1,1,0,600}, {3,100,3,-1,0,0,50}, 
		{3,100,5,-1,1,0,50}, {3,100,3,-1,2,0,0}, {1,100,3,-1,0,0,0}, {3,100,3,-1,3,0,0}, 
		{4,100,3,-1,0,0,50}, {3,100,5,-1,4,0,0},{3,100,3,-1,5,0,0},{3,100,3,-1,6,0,0},{0,100,100,-1,0,0,60},};

/**
 * Indexed by skill id 0-20: ids 0-11 are active skills, four per class, and ids 12-20 are passive
 * skills, three per class. Entry 0 is the name and entry 1 is the text with "v" placeholders.
 */
public static String[][] skillDescriptions = {
	{"仙道炼火", "仙术类，单攻，耗精v，伤害v%，灼烧造成额外150%术伤害，持续3回"},
	{"剑道玄冰", "仙术类，群攻,耗精v，伤害v%，v%几率冰冻3回合"},
	{"狂雷术", "仙术类，群攻，耗精v，伤害v%，无极之雷"},
	{"五轮悬剑", "仙术类，单攻，耗精v，伤害v%，5回合后生效"},
	{"暴怒", "武玄类，自身，耗精v，增加自身攻击v%但防御降低v%，持续3回合"},
	{"武道影杀", "武玄类，单攻，耗精v，连续5次狂暴攻击，v%伤害"},
	{"鬼魄", "武玄类，自身，耗精v，增加躲避几率v%，持续3回合"},
	{"血轮回", "武玄类，群攻，耗精v，连续6次强烈气旋攻击，v%伤害"},
	{"魔音无心", "魔音类，单疗,耗精v，以平静之音抚平伤痛，v%术治疗量"},
	{"魔音杀破", "魔音类，单增益,耗精v，以激昂之音激发斗志，增加v术和攻，持续3回合"},
	{"往生咒", "魔音类 单复活,耗精v，以无邪之音挽救生命，复活并恢复v%生命"},
	{"魔音无戮", "魔音类，群疗,耗精v，以平和之音群体治疗队友，v%术治疗量"},
	{"五绝逆雷", "仙术类，群攻，需怒v，禁忌之雷术，伤害v%"},
	{"火魂", "仙术类，自身,需怒v，火魂附体，v倍攻击，持续3回合"},
	{"玄冰劫", "仙术类，单攻,需怒v，引玄冰强行冻结对手v回合并造成1000%伤害"},
	{"摧甲击", "武玄类，单减益，需怒v，摧毁敌人护甲v%，持续3回合"},
	{"破魂", "武玄类，单攻，需怒v，对敌造成当前生命v%伤害"},
	{"血怒", "武玄类，自身，需怒v，攻击必爆，持续v回合"},
	{"汉宫秋月", "魔音类，群疗,需怒v，所有队友血精全满"},
	{"蕉窗夜雨", "魔音类，群增益,需怒v，所有队友攻翻倍v回合"},
	{"夕阳箫鼓", "魔音类，群增益,需怒v，所有队友无敌金身v回合"},
	};

/**
 * For each skill, the player level required for each of its five levels, read by getUpgradeStatus
 * and getSkillDescription.
 */
public static int[][] upgradeCosts = {
	{1, 21, 42, 59, 77},
	{1, 15, 41, 57, 69},
	{1, 25, 50, 65, 85},
	{1, 20, 40, 60, 80},
	{1, 15, 30, 45, 65},
	{1, 20, 40, 60, 80},
	{1, 14, 28, 42, 60},
	{1, 22, 44, 66, 88},
	{1, 15, 30, 45, 60},
	{1, 25, 40, 55, 70},
	{1, 20, 40, 60, 80},
	{1, 17, 34, 55, 75},
	{1, 20, 40, 60, 80},
	{1, 20, 40, 60, 80},
	{1, 20, 40, 60, 80},
	{1, 20, 40, 60, 80},
	{1, 20, 40, 60, 80},
	{1, 20, 40, 60, 80},
	{1, 20, 40, 60, 80},
	{1, 20, 40, 60, 80},
	{1, 20, 40, 60, 80},
};
/**
 * Indexed by skill id and then level 0-4. Each entry holds one string per "v" in that skill's
 * description, in order.
 */
public static String[][][] skillLevelValues = {
{{"20","200"},{"25","250"},{"30","300"},{"40","400"},{"70","500"},},
{{"40","130","10"},{"45","160","15"},{"50","200","20"},{"60","300","25"},{"80","400","35"},},
{{"30","300"},{"35","375"},{"45","450"},{"55","550"},{"75","700"},},
{{"40","600"},{"50","700"},{"60","800"},{"70","900"},{"100","1000"},},
{{"30","100","50"},{"35","125","40"},{"40","160","30"},{"45","180","20"},{"50","200","10"},},
{{"15","300"},{"25","375"},{"30","450"},{"35","550"},{"45","700"},},
{{"10","15"},{"15","20"},{"20","25"},{"25","30"},{"40","40"},},
{{"35","240"},{"40","300"},{"45","360"},{"50","500"},{"60","600"},},
{{"30","250"},{"35","300"},{"40","350"},{"50","400"},{"70","500"},},
{{"30","300"},{"40","450"},{"50","600"},{"60","800"},{"80","1000"},},
{{"40","20"},{"45","40"},{"50","60"},{"60","80"},{"80","100"},},
{{"60","230"},{"80","270"},{"100","350"},{"120","400"},{"150","450"},},
{{"100","800"},{"100","1000"},{"100","1200"},{"100","1400"},{"100","1600"},},
{{"200","1.5"},{"200","2"},{"200","2.5"},{"200","3"},{"200","4"},},
{{"400","1"},{"400","2"},{"400","3"},{"400","4"},{"400","5"},},
{{"100","10"},{"100","20"},{"100","30"},{"100","40"},{"100","60"},},
{{"200","10"},{"200","13"},{"200","16"},{"200","20"},{"200","25"},},
{{"400","1"},{"400","2"},{"400","3"},{"400","4"},{"400","5"},},
{{"100"},{"90"},{"80"},{"70"},{"60"},},
{{"200","1"},{"200","2"},{"200","3"},{"200","4"},{"200","5"},},
{{"400","1"},{"400","2"},{"400","3"},{"400","4"},{"400","5"},},
};
public static int[][] itemStats={
						{100,125,150,200,250,20,25,30,40,70,1,1,1,1,1},
						{43,53,66,100,133,40,45,50,60,80,1,1,1,1,1},
						{300,375,450,550,700,30,35,45,55,70,1,1,1,1,1},
						{600,700,800,900,1000,40,50,60,70,100,1,1,1,1,1},
						{0,0,0,0,0,30,35,40,45,50,1,1,1,1,1},
						{60,75,90,110,140,15,25,30,35,45,1,1,1,1,1},
						{15,20,25,30,40,10,15,20,25,40,1,1,1,1,1},
						{40,50,60,83,100,35,40,45,50,60,1,1,1,1,1},
						{250,300,350,400,500,30,35,40,50,70,1,1,1,1,1},
						{300,450,600,800,1000,30,40,50,60,80,1,1,1,1,1},
						{20,40,60,80,100,40,45,50,60,80,1,1,1,1,1},
						{230,270,350,400,500,60,80,100,120,150,1,1,1,1,1},
						{160,200,240,280,320,100,100,100,100,100,1,1,1,1,1},
						{50,100,150,200,300,200,200,200,200,200,1,1,1,1,1},
						{333,333,333,333,333,400,400,400,400,400,1,1,1,1,1},
						{10,20,30,40,60,100,100,100,100,100,1,1,1,1,1},
						{10,13,16,20,25,200,200,200,200,200,1,1,1,1,1},
						{0,0,0,0,0,400,400,400,400,400,1,1,1,1,1},
						{0,0,0,0,0,100,90,80,70,60,1,1,1,1,1},
						{0,0,0,0,0,200,200,200,200,200,1,1,1,1,1},
						{0,0,0,0,0,400,400,400,400,400,1,1,1,1,1},
};
public static int[][] itemTable={
						{0,1,20,100,0},
						{1,0,40,43,0},
						{-1,0,30,300,0},
						{2,1,100,0,0},
						{3,1,30,0,2},
						{-1,1,15,60,0},
						{4,0,40,0,2},
						{-1,0,50,40,0},
						{-1,1,40,200,1},
						{7,1,30,30,1},
						{-1,0,60,20,3},
						{-1,0,100,230,1},
						{-1,0,100,300,0},
						{5,1,200,40,2},
						{6,0,400,333,0},
						{8,1,100,0,0},
						{-1,1,200,0,0},
						{9,1,400,0,2},
						{-1,0,100,300,1},
						{10,0,200,40,1},
						{11,0,400,50,0},
						{12,1,0,80,0},
						{12,0,0,80,0},};

/**
 * Slots 0-3 hold active skill levels and slots 4-6 hold passive ones, as mapped by getSkillLevel.
 * Each is saved as one byte.
 */
public int[] skillLevels = new int[]{0,0,0,0,0,0,0};

}
