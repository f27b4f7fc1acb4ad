package app.roms.battle;

import app.roms.game.Game;
import app.roms.game.Skills;
import app.roms.game.GameScene;
import app.roms.scene.MatrixStack;
import app.roms.scene.Vector3;
import app.roms.trade.StorageScene;
import app.roms.game.GameState;
import app.roms.view.GameView;
import app.roms.io.BinaryBuffer;
import app.roms.scene.JarArchive;
import app.config.TowerScratchpad;
import app.config.Utils;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import app.roms.scene.MathUtils;

/**
 * Battle and item-use state for one unit. Many fields are short-lived results of the last action.
 * Item-effect progress is kept across calls so that multi-step effects can resume.
 *
 * Battlefield unit — equipment bonuses, attacks, upgrades, skills, AI.
 *
 * Per-frame battle unit. update() runs one tick: sync corrections, item use, pending attack flags,
 * cleanups, mode selection, animation, equipment visuals and, for the current slot record, timed
 * regeneration.
 *
 * Battle unit extending Unit. Many stat getters return computed values for the party player and
 * stored fields for every other unit; blockReason is written by canAct2 and canUpgrade and read
 * back through openMenuState.
 *
 * A unit whose combat figures are either computed live from equipment, effects and upgrades (when
 * it is the current slot record) or read back from stored fields (for any other unit).
 */
public final class Unit2 extends Unit {

    private static boolean ready;
    private static int tierA;
    private static int tierB;
    private static int tierC;
    private static int tierD;
    private static int tierE;
    private static long stamp;
    private static int sharedCount;
    private static Vector3 tmpVector = new Vector3();
    private static MatrixStack tmpMatrix = new MatrixStack();
    private static short[][] shortTable = new short[100][2];
    private static Vector3 tmpVectorB = new Vector3();
    private static MatrixStack tmpMatrixB = new MatrixStack();
    /** Rows of {effect id, chance out of 10000, bonus, ...}, read by sumEffectBonus. */
    private static int[][] moveTable = new int[50][4];
    private static int[] scratchInts = new int[50];

    public int armor;
    public int actionCount;
    public boolean hasTarget;
    public boolean isFrozen;
    private int baseSpeed;
    private int baseHit;
    private int baseEvade;
    private int baseCrit;
    private int baseMagic;
    private int baseResist;
    private int baseLuck;
    private float scale;
    private int pendingPower;
    private int pendingFireRate;
    private int pendingRange;
    private int pendingDamage;
    private int bonusHit;
    private int bonusEvade;
    private int bonusCrit;
    private int bonusMagic;
    private int bonusResist;
    private boolean alive;
    public int battleBonus;
    public int bonusPoints;
    /** The result of the last item hit (mode 2): damage, direction and mode. */
    private int itemDamage;
    private int itemDirection;
    private int itemMode;
    /** Inputs of the last hit, filled by applyHitDetailed and onHit and read by finishAttack/finishDefense. */
    private static int initiative;
    private static int damageBase;
    private static int hitRate;
    private static int secondaryBonus;
    private static int primaryBonus;
    private static int extraBonus;
    private static int armorFlat;
    private static int shieldBonus;
    private static int statusBonus;
    private boolean streakA;
    private boolean streakB;
    private boolean streakC;
    private int streakCountA;
    private int streakCountB;
    private int streakCountC;
    private boolean targetIsBoss;
    private boolean defendTargetIsBoss;
    private boolean nullified;
    private int missChancePct;
    private int baseArmor2;
    private int baseHealth;
    private int magicPower;
    private int attackScalePct;
    private int levelScalePct;
    private int defenseDamage;
    public int rank;
    protected int job;
    public int maxHealth;
    public int kills;
    public String name;
    public int classId;
    public String title;
    public String description;
    public long timestamp;
    public int score;
    protected boolean disabled;
    protected int animFrame;
    protected int animTimer;
    protected int animState;
    public boolean selected;
    private short attrA;
    private short attrB;
    private short attrC;
    private short attrD;
    private short attrE;
    private short attrF;
    private short attrG;
    private short attrH;
    private short attrI;
    private short attrJ;
    private short attrK;
    private short attrL;
    private short attrM;
    private short attrN;
    private short attrO;
    private short attrP;
    private short armorBonus2;
    private short shieldBonus2;
    private short baseDamage;
    private short baseMaxHealth;
    private short baseMaxMagic;
    private short amuletBonus;
    private short cloakBonus;
    private short beltBonus;
    private short bracerBonus;
    private short ringBonus;
    private int maxMagic;
    private int magic;
    private short speed;
    private long lastWaveTime;
    private int agilityAdjust;
    private int chargeLevel;
    private int stepCounter;
    private int comboCount2;
    private int turnCount;
    private int waitTurns;
    private int moveCount;
    private int hitCount;
    private int missCount;
    private int killCount;
    private long totalExperience;
    private boolean moved;
    private boolean attacked;
    private int lastX;
    private int lastY;
    private int homeX;
    private int homeY;
    private int destX;
    private int destY;
    private int pathIndex;
    private int pathLength;
    private int direction;
    private boolean following;
    private Unit leader;
    private boolean targetLocked;
    private Unit target;
    private int targetDistance;
    private int targetTimer;
    private boolean sleeping;
    private boolean confused;
    private boolean charmed;
    private int criticalBonus;
    private int effectBonus;
    private int guardBonus;
    private int evadeBonus;
    private short bonusModifier;
    private byte baseLevel;
    private short baseStat2;
    private short baseStat1;
    private short baseStat3;
    private short baseStat8;
    private short baseStat24;
    private short baseStat7;
    private short baseStat51;
    private short baseStat106;
    private short baseStat132;
    private int counterCount;
    private boolean blocking;
    private boolean stunned;
    private int stunTurns;
    private int sleepTurns;
    private int chargeTurns;
    private int aimX;
    private int aimY;
    private int aimRange;
    private int spriteIndex;
    private Walker mainSprite;
    private int spriteX;
    private int spriteY;
    private int spriteFrame;
    private int spriteTimer;
    private boolean spriteVisible;
    private boolean flipX;
    private boolean flipY;
    private boolean blinking;
    private int blinkTimer;
    private boolean shaking;
    private int shakeTimer;
    private boolean dying;
    private int deathTimer;
    private String joinedTags;
    private int effectEntryCount;
    private int effectTimer;
    private boolean needsRedraw;
    private boolean needsSave;
    private boolean needsUpdate;
    public int[] counters = new int[5];
    private boolean initialized = false;
    private int initCount = 0;
    private byte[] buffA = new byte[10];
    private byte[] attackBonuses = new byte[10];
    private byte[] buffC = new byte[10];
    private byte[] buffD = new byte[10];
    protected boolean summoned = false;
    private boolean removed = false;
    protected boolean persistent = false;
    private boolean[] buffActive = new boolean[3];
    private int[] buffTimers = new int[3];
    private Unit[] buffSourcesArr = new Unit[3];
    private int[] buffValuesArr = new int[3];
    private Item workItem = new Item();
    private int[] effectSlots = new int[10];
    private int[] effectIds = new int[10];
    private int[] effectAmounts = new int[10];
    private Walker[] summonsArr = new Walker[3];
    private Walker[] gridSprites = new Walker[81];

    private static boolean isPairSetOne(boolean bLeft) {
        Item machine = findItemByMask(64, bLeft);
        Item biomech = findItemByMask(32, bLeft);
        Item starBrooch1 = findItemByMask(256, bLeft);
        Item starBrooch2 = findItemByMask(512, bLeft);
        if (machine != null && biomech != null
            && (starBrooch1 != null || starBrooch2 != null)) {
            // The star brooch may sit in either mask 256 or mask 512.
            if (machine.getItemId() == 3307 && biomech.getItemId() == 3159) {
                if (starBrooch1 != null && starBrooch1.getItemId() == 3061) {
                    return true;
                }
                if (starBrooch2 != null && starBrooch2.getItemId() == 3061) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isPairSetTwo(boolean bLeft) {
        Item robe = findItemByMask(64, bLeft);
        Item hodo = findItemByMask(32, bLeft);
        Item starBrooch1 = findItemByMask(256, bLeft);
        Item starBrooch2 = findItemByMask(512, bLeft);
        if (robe != null && hodo != null
            && (starBrooch1 != null || starBrooch2 != null)) {
            if (robe.getItemId() == 3302 && hodo.getItemId() == 3160) {
                if (starBrooch1 != null && starBrooch1.getItemId() == 3062) {
                    return true;
                }
                if (starBrooch2 != null && starBrooch2.getItemId() == 3062) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isPairSetThree(boolean bLeft) {
        Item machine = findItemByMask(64, bLeft);
        Item rod = findItemByMask(32, bLeft);
        Item starBrooch1 = findItemByMask(256, bLeft);
        Item starBrooch2 = findItemByMask(512, bLeft);
        // Unlike the first set, no brooch is needed for the outer check; the brooch is still
        // checked inside.
        if (machine != null && rod != null) {
            if (machine.getItemId() == 3307 && rod.getItemId() == 3166) {
                if (starBrooch1 != null && starBrooch1.getItemId() == 3061) {
                    return true;
                }
                if (starBrooch2 != null && starBrooch2.getItemId() == 3061) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isPairSetFour(boolean bLeft) {
        Item robe = findItemByMask(64, bLeft);
        Item staff = findItemByMask(32, bLeft);
        Item starBrooch1 = findItemByMask(256, bLeft);
        Item starBrooch2 = findItemByMask(512, bLeft);
        if (robe != null && staff != null) {
            if (robe.getItemId() == 3302 && staff.getItemId() == 3167) {
                if (starBrooch1 != null && starBrooch1.getItemId() == 3062) {
                    return true;
                }
                if (starBrooch2 != null && starBrooch2.getItemId() == 3062) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasHelmSet(boolean bLeft) {
        Item helm1 = findItemByMask(128, bLeft);
        Item helm2 = findItemByMask(256, bLeft);
        Item helm3 = findItemByMask(512, bLeft);
        if (helm1 != null && helm1.getItemId() == 2907) {
            if (helm2 != null && helm2.getItemId() == 3074) return true;
            if (helm3 != null && helm3.getItemId() == 3074) return true;
        }
        return false;
    }

    private static boolean hasFullSet(boolean bLeft) {
        Item robe = findItemByMask(64, bLeft);
        Item hodo = findItemByMask(32, bLeft);
        Item starBrooch1 = findItemByMask(256, bLeft);
        Item starBrooch2 = findItemByMask(512, bLeft);
        if (robe != null && hodo != null && starBrooch1 != null && starBrooch2 != null) {
            if (robe.getItemId() == 3326 && hodo.getItemId() == 3164) {
                // Both brooches must be worn, in either order.
                if (starBrooch1.getItemId() == 3069 && starBrooch2.getItemId() == 3070) return true;
                if (starBrooch1.getItemId() == 3070 && starBrooch2.getItemId() == 3069) return true;
            }
        }
        return false;
    }

    private static boolean hasTwinRing(boolean bLeft) {
        Item solo = findItemByMask(64, bLeft);
        Item moon = findItemByMask(32, bLeft);
        return solo != null && moon != null
            && solo.getItemId() == 3327 && moon.getItemId() == 3174;
    }

    /** Adds amount to the entry for effType, or appends a new entry. */
    private void addEffect(int effType, int amount) {
        // Effect types stay unique in the list; only a new type takes a slot, and nothing checks
        // the count against the 10 slots of the arrays.
        for (int i = 0; i < effectEntryCount; i++) {
            if (effType == effectIds[i]) {
                effectAmounts[i] += amount;
                return;
            }
        }
        effectIds[effectEntryCount] = effType;
        effectAmounts[effectEntryCount] = amount;
        effectEntryCount++;
    }

    /** Accumulates count; at 10000 restores up to (max / 500 + 3) * multiplier. */
    private void tickCombo(int count, int multiplier) {
        comboCount2 += count;
        // Being at max, effects 8 or 106, or any ailment each reset the count, so progress builds
        // only over stretches where none of these holds.
        if (isMaxed()) {
            comboCount2 = 0;
        } else if (hasEffectFlag(8)) {
            comboCount2 = 0;
        } else if (hasEffectFlag(106)) {
            comboCount2 = 0;
        } else if (getAilment() != 0) {
            comboCount2 = 0;
        } else if (comboCount2 >= 10000) {
            int lvl = getMaxEnergy();
            // Restores (max / 500 + 3) times the multiplier; a max of 1200 with multiplier 2 gives
            // (2 + 3) * 2 = 10, then trims to the missing energy so the unit never goes past max.
            int cnt = (lvl / 500 + 3) * multiplier;
            int current = getEnergy();
            if (lvl - current < cnt) {
                cnt = lvl - current;
            }
            // Nothing is queued when the unit is already full, so no empty restore is shown.
            if (cnt > 0) {
                addEnergy(cnt);
                queueEvent(cnt, -65536);
            }
            comboCount2 = 0;
        }
    }

    private static int itemAttack(int locVar, int setDiscriminator) {
        return Item.getRecord(locVar).sumType10Values(setDiscriminator);
    }

    private static int itemMaxBonus(int locVar, int setDiscriminator) {
        return Item.getRecord(locVar).maxType10Value(setDiscriminator);
    }

    private static boolean itemHasTrait(int locVar, int setDiscriminator) {
        return Item.getRecord(locVar).hasType10Record(setDiscriminator);
    }

    private static int itemTier(int locVar, int maskBit) {
        return Item.getRecord(locVar).maxType11ValueForId63(maskBit);
    }

    private int calcHitRate(int move, int spoofClass) {
        // Move 270 and an active effect 39 both make a hit certain; otherwise kinds 1, 7 and 13
        // pass their own flag only while alive.
        if (spoofClass == 270) return 100;
        if (getEffectValue(39) > 0) return 100;
        return baseHitRate(
            getItemElement(false, 8),
            move,
            (job == 1 || job == 7 || job == 13) && alive);
    }

    private int sumEffectBonus(int fromSession, int effectId) {
        int rowCount = collectMoveHits(83);
        int baseBonus = 0;

        for (int i = 0; i < rowCount; i++) {
            int row = moveTable[i][0];
            int rate = moveTable[i][1];
            int power = moveTable[i][2];
            // Each matching row rolls on its own against a chance out of 10000, so a rate of 2500
            // adds its bonus about one time in four.
            if (effectId == row
                    && Game.random.nextInt(10000) < rate) {
                baseBonus += power;
            }
        }

        // The helm set adds a flat 50 only when fromSession is 0 and the item in mask 128 has
        // quality 9 or more.
        if (fromSession == 0 && hasHelmSet(false)) {
            Item u = findItemByMask(128, false);
            if (u != null && 9 <= u.getQuality()) baseBonus += 50;
        }

        // Effect 6 adds 3 on top of the rolled total when the fourth pair set is worn.
        return effectId == 6 && isPairSetFour(false) ? baseBonus + 3 : baseBonus;
    }

    private void updateBonus(int fromSession, int effectId) {
        effectBonus = sumEffectBonus(fromSession, effectId);
    }

    /** Creates the sprite for a slot when sprite is positive, otherwise releases it. */
    private void setSpriteSlot(int sprite, int slot) {
        // A sprite is created only for an empty slot, so a new positive id does not replace one
        // already there; 0 or less releases the slot.
        if (sprite > 0) {
            if (summonsArr[slot] == null) {
                summonsArr[slot] = GameScene.map.spawnEffect(2, sprite);
                if (summonsArr[slot] != null) {
                    summonsArr[slot].setLoop(true);
                    summonsArr[slot].freeze();
                    summonsArr[slot].setPosition(position);
                }
            }
        } else if (summonsArr[slot] != null) {
            GameScene.map.removeEffect(summonsArr[slot]);
            summonsArr[slot] = null;
        }
    }

    /** Smaller of the two counts, or 0 unless both are positive. */
    private static int minOfRanges(int locVarLo, int msgHi,
                                  int locVarLoB, int msgHiB,
                                  boolean useOverrides) {
        int r = countSockets(locVarLo, msgHi, useOverrides);
        int s = countSockets(locVarLoB, msgHiB, useOverrides);
        // Both counts must be positive, otherwise 0; counts 3 and 5 give 3.
        return (r > 0 && s > 0) ? (r < s ? r : s) : 0;
    }

    /** Rolls a value between the capped minimum and the weapon value, plus effect bonuses. */
    private int rollWeaponValue(int rootItemIdx, boolean ignoreOverrides, int moveId) {
        int itemFixed;
        if (this != SyncWorker.currentSlotRecord()) {
            itemFixed = 0;
        } else {
            Item itemHead = findItemInSlot(false, 8);
            Item itemNeck = findItemInSlot(false, 16);

            int subtypeHead = (itemHead != null) ? Item.getSubtype(itemHead.getItemId()) : 0;
            int strength = getStrength(false, false);

            if (subtypeHead != 11 && subtypeHead != 16 && subtypeHead != 17) {
                RecordTable rec;
                if (rootItemIdx != 0 && rootItemIdx != 1) {
                    if (rootItemIdx == 2 && itemNeck != null) {
                        rec = Item.getRecord(itemNeck.getItemId());
                    } else {
                        rec = null;
                    }
                } else if (itemHead != null) {
                    rec = Item.getRecord(itemHead.getItemId());
                } else {
                    rec = null;
                }
                if (rec == null) {
                    itemFixed = 0;
                } else {
                    // The cap grows with strength; with itemMask 3 and strength 50 it is (3 * 2 +
                    // 8) * 50 / 10 = 70, so an item value of 90 becomes 70.
                    int cap = ((rec.itemMask * 2) + 8) * strength / 10;
                    itemFixed = rec.itemValue;
                    if (cap < itemFixed) {
                        itemFixed = cap;
                    }
                }
            } else {
                // Subtypes 11, 16 and 17 reach this branch only with a non-null head item, because
                // a missing item gives subtype 0; the value is the item value scaled by the capped
                // percentage, so 80 capped to 60 gives 80 * 60 / 100 = 48.
                RecordTable recHead = Item.getRecord(itemHead.getItemId());
                int cap = ((recHead.itemMask * 2) + 8) * strength / 10;
                short value = recHead.itemValue;
                int capped = cap >= value ? (int) value : cap;
                itemFixed = recHead.itemValue * capped / 100;
            }
        }
        int raw = weaponValue(false, rootItemIdx);
        // Move 270 always yields 0 and skips the effect bonuses, matching calcHitRate's sure hit
        // and calcInitiative's 0 for the same move.
        if (moveId == 270) {
            raw = 0;
        } else {
            int bonusVal = getEffectValue(43);
            if (bonusVal > 0) {
                int add = bonusVal * 5;
                itemFixed += add;
                raw += add;
            }
            bonusVal = getEffectValue(122);
            if (bonusVal > 0) {
                // Rises by 25 per level from 50 at level 1, so level 3 adds 100; it goes into both
                // ends of the range, so the roll keeps its width.
                int add = (bonusVal - 1) * 25 + 50;
                itemFixed += add;
                raw += add;
            }
            if (!ignoreOverrides && getEffectValue(42) <= 0) {
                // The roll runs from itemFixed to raw inclusive, so raw 30 over itemFixed 20 gives
                // 20 + nextInt(11), that is 20 to 30; when raw is not above itemFixed, raw is kept
                // unrolled.
                int spread = raw - itemFixed;
                if (spread > 0) {
                    raw = itemFixed + Game.random.nextInt(spread + 1);
                }
            }
        }
        return raw;
    }

    public static int getItemKind(Item item) {
        int id = item.getItemId();
        boolean consumable = Item.isConsumable(id);
        boolean throwable = Item.isThrowingWeapon(id);
        // With a count of 0 or less, any of the 4 slots holding both an item and a level makes it
        // kind 6; otherwise consumable gives 3, throwable 4, the rest 1. A positive count always
        // gives 5.
        if (item.getCount() <= 0) {
            for (int i = 0; i < 4; i++) {
                if (item.getBoost(i) > 0 && item.getBoostValue(i) > 0) {
                    return 6;
                }
            }
            return consumable ? 3 : throwable ? 4 : 1;
        }
        return 5;
    }

    /** Weapon value of the player's equipped item for the given hand; 0 for other units. */
    private int weaponValue(boolean ignoreOverrides, int rootItemIdx) {
        int itemFixed;
        if (this != SyncWorker.currentSlotRecord()) {
            itemFixed = 0;
        } else {
            Item itemHead = findItemInSlot(ignoreOverrides, 8);
            Item itemNeck = findItemInSlot(ignoreOverrides, 16);

            int subtypeHead = (itemHead != null) ? Item.getSubtype(itemHead.getItemId()) : 0;
            int subtypeNeck = (itemNeck != null) ? Item.getSubtype(itemNeck.getItemId()) : 0;

            if (subtypeHead == 11 || subtypeHead == 16 || subtypeHead == 17) {
                RecordTable recHead = Item.getRecord(itemHead.getItemId());
                // Subtype 11 with a subtype 14 neck item adds that item's value minus 1; 5 gives
                // 4.
                int bonus = (subtypeHead == 11 && subtypeNeck == 14 && itemNeck != null)
                    ? Item.getRecord(itemNeck.getItemId()).itemValue - 1 : 0;
                itemFixed = recHead.itemValue + bonus;
            } else {
                RecordTable rec = null;
                if (rootItemIdx == 0 || rootItemIdx == 1) {
                    if (itemHead != null) rec = Item.getRecord(itemHead.getItemId());
                } else if (rootItemIdx == 2) {
                    if (itemNeck != null) rec = Item.getRecord(itemNeck.getItemId());
                }
                // Hand indexes 0 and 1 read the head item and 2 reads the neck item; any other
                // index gives 0.
                itemFixed = (rec == null) ? 0 : rec.itemValue;
            }
        }
        return itemFixed;
    }

    private int calcInitiative(boolean ignoreOverrides, boolean ignoreAuras, int rootItemIdx, int moveId) {
        int subtotal = computeCombatPower(ignoreOverrides, ignoreAuras);
        int bonus = sumItemBonus(24, ignoreAuras) + sumThresholdBonus(80, ignoreAuras) + sumElementBonus(133, ignoreAuras);
        Item itemHead = findItemByMask(8, ignoreAuras);
        if (itemHead != null && itemHead.getItemId() == 1249) {
            bonus += getStatD(ignoreOverrides) / 10 * 10;
        }
        if (hasHelmSet(ignoreAuras)) {
            Item itemLeg = findItemByMask(128, ignoreAuras);
            if (itemLeg != null) {
                byte quality = itemLeg.getQuality();
                // Adds 10 per quality level above 4, so quality 7 adds 30.
                if (4 < quality) bonus += (quality - 4) * 10;
            }
        }
        if (hasFullSet(ignoreAuras)) {
            bonus += 25;
        }
        Item itemTop17 = findItemByMask(8, ignoreAuras);
        // Each of the seven upgrades at level 3 adds 10, up to 70 in all.
        if (itemTop17 != null && itemTop17.getItemId() == 2033) {
            if (getUpgradeLevel(730) == 3) bonus += 10;
            if (getUpgradeLevel(731) == 3) bonus += 10;
            if (getUpgradeLevel(732) == 3) bonus += 10;
            if (getUpgradeLevel(733) == 3) bonus += 10;
            if (getUpgradeLevel(734) == 3) bonus += 10;
            if (getUpgradeLevel(735) == 3) bonus += 10;
            if (getUpgradeLevel(736) == 3) bonus += 10;
        }
        int upgradeBonus = 0;
        if (rootItemIdx == 4 || rootItemIdx == 2) {
            // Upgrade level L adds 4L, so level 1 adds 4 and level 3 adds 12.
            upgradeBonus = (getUpgradeLevel(441) - 1) * 4 + 4;
        }
        subtotal += bonus + upgradeBonus + getEffectValue(62);
        // The full subtotal is still computed before this check, so any calls above run even for
        // move 270.
        if (moveId == 270) return 0;
        return subtotal;
    }

    /** Adds amount to the row matching (key, subKey), or appends a row; returns the new row count. */
    private static int accumulateRow(int[][] rows, int count, int key, int subKey, int amount) {
        boolean found = false;
        for (int i = 0; i < count; i++) {
            // Every matching row gets the amount, not just the first; a new row is appended only
            // when none matched and there is room, otherwise the amount is dropped and count stays
            // the same.
            if (rows[i][0] == key && rows[i][1] == subKey) {
                rows[i][2] += amount;
                found = true;
            }
        }
        if (!found && count < rows.length) {
            rows[count][0] = key;
            rows[count][1] = subKey;
            rows[count][2] = amount;
            count++;
        }
        return count;
    }

    /** Ends the effects whose equipment requirement no longer holds. */
    private void onEquipmentChanged(Item oldItem, Item newItem) {
        if (getEffectValue(37) > 0 && getItemElement(false, 8) != 3) {
            queueAction(37, 0, 0);
        }
        // Because && binds tighter than ||, a null old item ends effect 45 by itself; otherwise
        // the old item must be class 1 and differ from the new one.
        if (getEffectValue(45) > 0 && (oldItem == null || Item.getCategory(oldItem.getItemId()) == 1 && oldItem != newItem)) {
            queueAction(45, 0, 0);
        }
        if (getEffectValue(38) > 0 && !isWeaponPairAllowed(job, getItemElement(false, 8), getItemElement(false, 16))) {
            queueAction(38, 0, 0);
        }
        if (getEffectValue(131) > 0) {
            boolean changed;
            // With no old item, only equipping a new class 1 item counts as a change for effect
            // 131.
            if (oldItem == null) {
                changed = newItem != null && Item.getCategory(newItem.getItemId()) == 1;
            } else {
                changed = Item.getCategory(oldItem.getItemId()) == 1 && oldItem != newItem;
            }
            if (changed) {
                queueAction(131, 0, 0);
            }
        }
        if (getEffectValue(73) > 0 && getItemElement(false, 8) != 5) {
            queueAction(73, 0, 0);
        }
        if (hasEffectFlag(71) || hasEffectFlag(74) || hasEffectFlag(70)) {
            Item offHand = findItemByMask(16, false);
            // Effects 71, 74 and 70 each need a class 2 item in mask 16; all three end together
            // once it is gone.
            if (offHand == null || Item.getCategory(offHand.getItemId()) != 2) {
                if (hasEffectFlag(71)) {
                    queueAction(71, 0, 0);
                }
                if (hasEffectFlag(74)) {
                    queueAction(74, 0, 0);
                }
                if (hasEffectFlag(70)) {
                    queueAction(70, 0, 0);
                }
            }
        }
        if (getItemElement(false, 8) != 16) {
            applyFlaggedSkills();
        }
        if (getItemElement(false, 8) != 17) {
            applyFlaggedSkillsR();
        }
        // The shared weapon state is cleared only when the item is neither element 16 nor 17,
        // after each specific state has been cleared.
        if (getItemElement(false, 8) != 16 && getItemElement(false, 8) != 17) {
            applyFlaggedSkillsS();
        }
        boolean swapped = oldItem != null && Item.getCategory(oldItem.getItemId()) == 1 && oldItem != newItem;
        if (getEffectValue(76) > 0 && swapped) {
            queueAction(76, 0, 0);
        }
        if (getEffectValue(77) > 0 && swapped) {
            queueAction(77, 0, 0);
        }
        if (getEffectValue(78) > 0 && swapped) {
            queueAction(78, 0, 0);
        }
        if (getEffectValue(79) > 0 && swapped) {
            queueAction(79, 0, 0);
        }
    }

    /** Appends a tag to the '|'-separated list. */
    private void appendTag(String tag) {
        // No separator goes before the first tag, so one tag gives "a" and two give "a|b";
        // joinedTags must not be null.
        if (joinedTags.length() > 0) {
            joinedTags = joinedTags + "|";
        }
        joinedTags = joinedTags + tag;
    }

    /**
     * Picks a random unblocked tile into out; after 100 tries falls back to the
     * player's position and returns false.
     */
    protected static boolean findRandomOpenTile(int[] out) {
        Unit2 player = SyncWorker.currentSlotRecord();
        if (player != null) {
            int width = GameScene.map.width;
            int height = GameScene.map.height;
            int attempts = 0;
            int x;
            int y;
            do {
                x = Game.random.nextInt(width);
                y = Game.random.nextInt(height);
                // The count goes up before the tile check, so at most 100 tiles are tested before
                // the fallback to the player's position.
                if (100 < ++attempts) {
                    out[0] = player.getTileX();
                    out[1] = player.getTileY();
                    return false;
                }
                // An ungenerated tile reads -1 and is generated first, so the blocked check sees
                // real terrain.
                if (GameScene.getTile(x, y) == -1) {
                    GameScene.generateTile(x, y);
                }
            } while (GameScene.map.isBlocked(x, y, 6));
            out[0] = x;
            out[1] = y;
            return true;
        }
        // With no player, out is left unchanged.
        return false;
    }

    /** Clears shortcuts on the page whose item or skill no longer exists. */
    public static void pruneShortcuts(int page) {
        // Only pages 0 to 4 are handled; other values do nothing.
        if (page >= 0 && 5 > page) {
            boolean changed = false;
            for (int row = 0; row < 6; row++) {
                for (int col = 0; col < 5; col++) {
                    // Only shortcuts in state 3 are checked; all others are left alone.
                    if (Game.shortcutStates[page][row][col] == 3) {
                        int type = Game.shortcutTypes[page][row][col];
                        boolean valid;
                        if (type == 0) {
                            int id = Game.shortcutIds[page][row][col];
                            Item item = Game.state.getItem(id);
                            valid = item != null && item.getItemId() != 0 && !Item.isInvalidId(item.getItemId());
                        } else {
                            // A type other than 0 or 1 always counts as invalid and is cleared.
                            valid = type == 1 && Skills.indexOf(Game.shortcutIds[page][row][col]) >= 0;
                        }
                        if (!valid) {
                            Game.shortcutStates[page][row][col] = 0;
                            Game.shortcutFlags[page][row][col] = 0;
                            Game.shortcutIds[page][row][col] = 0;
                            Game.shortcutTypes[page][row][col] = 0;
                            Game.shortcutCounts[page][row][col] = 0;
                            changed = true;
                        }
                    }
                }
            }
            // The save happens only when at least one shortcut was cleared.
            if (changed) {
                Game.saveShortcuts();
            }
        }
    }

    /**
     * Always returns false; the inventory is compacted and refreshed only when the id maps to an
     * index holding an item.
     */
    public static boolean refreshInventory(int id) {
        int index = GameState.findItemSlot(id);
        if (index != -1 && Game.state.getItem(index) != null) {
            Game.state.compact();
            Game.state.refreshAndMark();
        }
        return false;
    }

    public static boolean isAllowedHere(int id) {
        boolean allowed;
        // Id 511 is refused in limited mode; ids 512 and 105 are refused in special areas; all
        // other ids are allowed.
        if (Game.specialMode && id == 511) {
            allowed = false;
        } else {
            if (GameScene.map.suppressed) {
                if (id == 512) {
                    return false;
                }
                if (id == 105) {
                    return false;
                }
            }
            allowed = true;
        }
        return allowed;
    }

    protected static Item equippedItem(int mask) {
        return findItemByMask(mask, false);
    }

    /** Rolls the status effect of the given kind against the target; returns its power, or 0. */
    private int rollStatusEffect(Unit targetUnit, int effectKind, int chanceLevel, int powerLevel) {
        int power;
        // Chances are out of 10000; kinds 3 and 51 skip the power roll and return the fixed powers
        // 5000 and 30000 on success.
        if (effectKind == 2) {
            int chance = computeBonus(chanceLevel, targetUnit);
            power = reduceByDefense(powerLevel, targetUnit);
            if (power > 0 && Game.random.nextInt(10000) < chance) {
                return power;
            }
        } else if (effectKind == 1) {
            int chance = calcEvadeChance(chanceLevel, targetUnit);
            power = calcHitChance(powerLevel, targetUnit);
            if (power > 0 && Game.random.nextInt(10000) < chance) {
                return power;
            }
        } else if (effectKind == 3) {
            int chance = calcMagicDamage(chanceLevel, targetUnit);
            if (Game.random.nextInt(10000) < chance) {
                return 5000;
            }
        } else if (effectKind == 8) {
            int chance = scaleByDefense(chanceLevel, targetUnit);
            power = scaleByArmor(powerLevel, targetUnit);
            if (power > 0 && Game.random.nextInt(10000) < chance) {
                return power;
            }
        } else if (effectKind == 24) {
            int chance = calcAccuracy(chanceLevel, targetUnit);
            power = calcSpeedScore(targetUnit);
            if (power > 0 && Game.random.nextInt(10000) < chance) {
                return power;
            }
        } else if (effectKind == 7) {
            int chance = calcDodge(chanceLevel, targetUnit);
            power = scaleBySpeed(powerLevel, targetUnit);
            if (power > 0 && Game.random.nextInt(10000) < chance) {
                return power;
            }
        } else if (effectKind == 51) {
            int chance = calcCrit(chanceLevel, targetUnit);
            if (Game.random.nextInt(10000) < chance) {
                return 30000;
            }
        } else if (effectKind == 106) {
            int chance = computeHitChance(chanceLevel, this, targetUnit);
            power = calcCooldown(targetUnit);
            if (power > 0 && Game.random.nextInt(10000) < chance) {
                return power;
            }
        } else if (effectKind == 132) {
            int chance = computeReduction(chanceLevel, this, targetUnit);
            power = scaleByWeight(powerLevel, targetUnit);
            if (power > 0 && Game.random.nextInt(10000) < chance) {
                return power;
            }
        }
        // Unknown kinds, failed rolls and powers of 0 or less all return 0.
        return 0;
    }

    private static boolean boardReady;
    private static int bonusAttack;
    private static int bonusDefense;
    private static int bonusSpeed;
    private static int bonusRange;
    private static int bonusLuck;
    /**
     * Start time of the pending paired move stored in bonusDefense..bonusLuck. The board is reset
     * if it is older than 6000 ms.
     */
    private static long cachedTimestamp;
    private static int boxCount;
    private static short[][] boxTable;
    private int attackPower3;
    public int jobLevel;
    public int jobExp;
    public int partyId;
    public int guildId;
    /** The follow-up hit of the last attack: its damage, direction and effect. */
    private int extraDamage;
    private int extraHitDirection;
    private int extraHitEffect;
    /** The part of the last ranged hit carried over to the next one, and its direction. */
    private int effectIdSlot;
    private int effectSlotTwo = -1;
    /** The item the unit uses up on every respawn. */
    private int autoItemId;
    private boolean cancelPending;
    private boolean deathPending;
    /** The status the last attack puts on its target, with its turns. */
    private int statusId;
    private int statusTurns;
    /** The player whose effect is applied to this unit. */
    private int sourceUnitId;
    private boolean hasOrder2;
    private boolean cancelled;
    private boolean bonusActive;
    /** The status picked by the last item effect roll. */
    private int statusEffectId;
    private int statusEffectLevel;
    private int statusEffectPower;
    /** The last shout and when it was sent, shown above the unit. */
    public String shoutText;
    public long shoutTime;
    public int bonusGold;
    public long experience2;
    protected boolean critical;
    protected int attackStep;
    private int castCount;
    private int critBonus;
    private int dodgeBonus;
    private int maxHpBase;
    private int maxSpBase;
    private int bonusDamage;
    private int attackRange3;
    private boolean blinded;
    private boolean critical2;
    private boolean evaded;
    private int cooldown;
    private boolean hasFlagS;
    private boolean burning;
    private int actionMode;
    private int actionId;
    private int actionArg;
    private int countX;
    private int countY;
    private boolean canMove2;
    private int eventPhase;
    private int ammo2;
    private int eventSeed;
    protected boolean active2 = false;
    private boolean[] buffActive2 = new boolean[3];
    private int[] buffTimers3 = new int[3];
    private Unit[] buffSources = new Unit[3];
    private int[] buffValues = new int[3];
    private int[] inventoryCounts = new int[10];
    private int[] effectIds2 = new int[10];

    private int calcBaseValue(boolean flag, int i)
    {
        int j = 0;
        if(this == SyncWorker.currentSlotRecord())
        {
            Item item = findItemInSlot(flag, 8);
            if(item != null)
            {
                j = Item.getScaledStat(item.getItemId(), item.getQuality());
                if(this == SyncWorker.currentSlotRecord())
                {
                    int k = computeBaseStat(123);
                    if(k > 0)
                    {
                        Item item2 = findItemInSlot(flag, 8);
                        if(item2 != null && 4 <= Item.getRange(item2.getItemId()))
                        {
                            // Each weapon-skill level past the first adds 25 on top of a flat 75,
                            // e.g. level 3 gives 75 + 50 = 125 extra. The bonus needs a slot-8
                            // item whose range is at least 4.
                            j += 75 + 25 * (k - 1);
                        }
                    }
                }
            }
        }
        // these ids never get the bonus
        if(i == 566)
            j = 0;
        else
        if(i == 564)
            j = 0;
        else
        if(i == 270)
            j = 0;

        return j;
    }

    private int calcFinalValue(boolean flag, boolean flag1, int i)
    {
        int result;
        if(this == SyncWorker.currentSlotRecord())
        {
            int j = getTotalDefense(flag, flag1);
            // Integer math, e.g. j = 33 gives k = 16 and (33 * 3) / 10 = 9, so the base is 25
            // before the percentage multipliers.
            int k = (j * 5) / 10;
            // Both multipliers are percentages added to 100 and divided with truncation, so each
            // stage can drop a fraction. Units other than the current slot record get the stored
            // baseValue instead.
            result = (((j * 3) / 10 + k) * (getBonusHp() + 100) / 100 + getStatBonus(i)) * (sumBonusD(flag1) + 100) / 100;
        } else
        {
            result = baseValue;
        }
        return result;
    }

    /**
     * Merges into the first i rows of arr: a row whose column 0 equals j and column 2 equals l
     * gets k added to column 1. Otherwise a new row is appended if there is room. The returned
     * count is unchanged when the table is full, so the entry is silently lost.
     */
    private static int addTableEntry(int arr[][], int i, int j, int k, int l)
    {
        boolean flag = false;
        // The scan does not stop at the first match, so duplicate rows already in the table each
        // receive k.
        for(int n = 0; n < i; n++)
            if(arr[n][0] == j && arr[n][2] == l)
            {
                arr[n][1] += k;
                flag = true;
            }

        if(!flag && i < arr.length)
        {
            arr[i][0] = j;
            arr[i][1] = k;
            arr[i][2] = l;
            i++;
        }
        return i;
    }

    protected static void setStatics(int attack, int defense, int speed, int range, int luck)
    {
        bonusAttack = attack;
        bonusDefense = defense;
        bonusSpeed = speed;
        bonusRange = range;
        bonusLuck = luck;
        // Records when these bonuses were set; boardReady stays true from here on, because nothing
        // shown clears it.
        cachedTimestamp = System.currentTimeMillis();
        boardReady = true;
    }

    final boolean isInRange(int i)
    {
        // Effect flag 117 counts as in range without looking at the owned count of i.
        return hasEffectFlag(117) ? true : 1 <= GameState.countItems(i);
    }

    // Fires the pending hit once its delay has passed, then repeats or ends the attack.
    private void advanceTurn(int i)
    {
        // burning marks a fresh attack. The action is chosen again and the cooldown restarts from
        // zero instead of adding the elapsed time.
        if(burning)
        {
            validateMove();
            chooseAction();
            updateHpThresholds();
            cooldown = 0;
            hasFlagS = false;
            if(actionMode == 1)
                playEffect(SkillTable.getSkill(actionId).rangeMin, position);
            if(hasEffectFlag(56))
                queueAction(56, 0, 0);
        } else
        {
            cooldown += i;
        }
        // Each pass fires at most one hit, when the hit delay countY has passed. The loop repeats
        // only while the elapsed cooldown covers the full cycle length countX.
        while(true)
        {
            if(!hasFlagS && countY <= cooldown)
            {
                Unit target = (Unit) GameScene.findEntity(targetSide, targetId);
                if(actionMode == 1)
                    logAction(actionId);
                int color;
                if(actionMode == 1 && (actionId == 403 || actionId == 676))
                    color = 0xff00ffff;
                else
                    color = 0xffffffff;
                int skillId = 0;
                if(actionMode == 1)
                    skillId = actionId;

                applyHit(target, color, attackDirection, skillId);

                // This runs on every fired hit, before the damage below is applied.
                target.onDeath();
                // The log time is milliseconds since the game started, truncated to int.
                int j = (int)(System.currentTimeMillis() - GameScene.game.getStartTime());
                GameScene.game.recordAction(j, super.kind, id, target.kind, target.id, actionId, actionArg, getAttackSpeed(false, false), 0, 0);
                GameScene.game.recordHit(j, super.kind, id, target.kind, target.id, attackType, actionId, actionArg, getAttackSpeed(false, false), critical, attackDirection, attackRange2, hitEffect, true);
                if(actionMode == 1)
                {
                    useSkill(actionId, actionArg, false, false);

                    if(actionId == 706)
                    {
                        // Skill 706 costs 100 gold per level of actionArg, reduced by 10% with
                        // integer truncation when upgrade 752 is owned, e.g. level 3 costs 300 -
                        // 30 = 270. The party is locked so the spend and the gold change are
                        // applied together.
                        int lv = 100 * actionArg;
                        if(getUpgradeLevel(752) > 0)
                            lv -= (lv * 10) / 100;
                        Game.state.acquireBusyD();
                        Game.state.addMoney(lv);
                        Game.state.setGold(Game.state.stats.zeny - lv);
                        Game.state.releaseBusyD();
                    }
                }
                if(getEnergy() > 0)
                {
                    Item item = findItemByMask(8, false);
                    if(item != null && item.getItemId() == 1258)
                        addEnergy(-1);
                }
                if(attackRange2 > 0)
                {
                    if(target.kind == 2)
                    {
                        if(tryInteract(this, target, attackRange2, actionId, actionArg))
                        {
                            onHitLanded();
                            onStatChange();
                        }
                        markCounterTarget(this, target);
                        interruptIfHostile(this, target);
                        applyMutualEffect(this, target);
                        pairCombatants(this, target);
                    }
                    applyReflectDamage(target);
                }
                if(statusId > 0)
                {
                    target.queueAction(statusId, statusLevel, statusTurns);
                }
                if(castCount > 0)
                {
                    queueAction(castCount, critBonus, lastX);
                }
                int weaponClass = getWeaponClass();
                // Weapon classes 1 and 2 schedule a delayed extra hit in the first free of three
                // buff slots, which tickSlots fires after 300 time units. When all three slots are
                // taken, no delayed hit is queued, but the immediate extra damage below still
                // applies.
                if((weaponClass == 1 || weaponClass == 2) && extraDamage > 0 && (targetSide != 1 || this == target))
                {
                    if(target != null)
                    {
                        for(int k1 = 0; k1 < 3; k1++)
                        {
                            if(!buffActive2[k1])
                            {
                                buffTimers3[k1] = 300;
                                buffSources[k1] = target;
                                buffValues[k1] = color;
                                buffActive2[k1] = true;
                                break;
                            }
                        }
                    }
                    if(tryInteract(this, target, extraDamage, actionId, actionArg))
                    {
                        onHitLanded();
                        onStatChange();
                    }
                }
                if(blinded)
                {
                    // The blinded follow-up deals the target's health minus the damage already
                    // dealt plus one, floored at zero. A zero result is skipped entirely.
                    int l1 = target.getHealth() - (attackRange2 + extraDamage + 1);
                    if(l1 < 0)
                        l1 = 0;
                    if(l1 > 0)
                    {
                        GameScene.game.recordAction(j, super.kind, id, target.kind, target.id, 0, 0, getAttackSpeed(false, false), 0, 0);
                        GameScene.game.recordHit(j, super.kind, id, target.kind, target.id, 0, 0, 0, getAttackSpeed(false, false), false, 0, l1, 0, true);
                        if(target.kind == 2 && tryInteract(this, target, l1, 0, 0))
                        {
                            onHitLanded();
                            onStatChange();
                        }
                        Walker effect = GameScene.map.spawnEffect(1, 5128);
                        if(effect != null)
                            effect.setPosition(position);
                        GameScene.game.sendEffect(super.kind, id, 5128, 1);
                    }
                }
                if(critical2 && target.kind == 1)
                    GameScene.game.sendSkillNotice(actionCount, ((Unit2)target).id, 806, 1);
                if(evaded && super.kind == 1)
                    releaseMapEntry(8);
                endAttackStep();
                // The target is looked up again after endAttackStep, because the earlier hits may
                // have removed or changed it.
                Unit chainTarget = (Unit) GameScene.findEntity(targetSide, targetId);
                if(chainTarget != null && chargeLevel > 0)
                    applyAction(chainSkillId, chargeLevel, chainTarget, 0, 0, 0, false, true, false, true);
                Unit skillTarget = (Unit) GameScene.findEntity(targetSide, targetId);
                if(skillTarget != null && dodgeBonus > 0)
                {
                    if(SkillTable.getSkillType(dodgeBonus) == 5)
                        applyAction(dodgeBonus, maxHpBase, null, maxSpBase, skillTarget.getTileX(), skillTarget.getTileY(), false, false, false, false);
                    else
                        applyAction(dodgeBonus, maxHpBase, skillTarget, maxSpBase, 0, 0, false, false, false, false);
                }
                if(homeX > 0)
                    applyAction(homeX, homeY, this, 0, 0, 0, false, false, false, false);
                if(bonusDamage > 0)
                    applyHit(bonusDamage);
                if(attackRange3 > 0)
                    addEnergy(attackRange3);
                setActivated(false);
                hasFlagS = true;
            }
            // The loop leaves once the remaining cooldown no longer covers a full cycle, and the
            // next call adds more time.
            if(countX > cooldown)
                break;
            Unit current = (Unit) GameScene.findEntity(targetSide, targetId);
            if(!current.isAlive())
            {
                cancelAction();
                attackStep = 0;
                break;
            }
            if(current.getHealth() <= 0)
            {
                cancelAction();
                attackStep = 0;
                break;
            }
            if(rollCritical() && !GameScene.map.isPaused())
                active2 = true;
            if(cancelled)
            {
                cancelAction();
                break;
            }
            if(isCurrentPlayer())
            {
                cancelAction();
                break;
            }
            if(isFriendOf(current))
            {
                cancelAction();
                onStart();
                break;
            }
            if(current.hasEffectFlag(129))
            {
                cancelAction();
                onStart();
                break;
            }
            if(!GameScene.map.isPaused())
            {
                validateMove();
                chooseAction();
                updateHpThresholds();
                // The spent cycle is subtracted rather than reset, so time beyond the cycle
                // carries over into the next attack.
                cooldown -= countX;
                hasFlagS = false;
                if(actionMode == 1)
                    playEffect(SkillTable.getSkill(actionId).rangeMin, position);
                continue;
            }
            cancelAction();
            onStart();
            break;
        }
        // The flag is always cleared here, so a later call only accumulates time unless it is set
        // again.
        burning = false;
    }

    private void tickSlots(int i)
    {
        // Each active slot counts down by the elapsed time. At zero or below, the slot is freed
        // before the hit so that the hit can reuse it.
        for(int k = 0; k < 3; k++)
            if(buffActive2[k])
            {
                buffTimers3[k] -= i;
                if(buffTimers3[k] <= 0)
                {
                    buffTimers3[k] = 0;
                    buffActive2[k] = false;
                    performRangedAttack(buffSources[k], buffValues[k], extraHitDirection, 0, extraDamage, extraHitEffect, false, false, 1);
                }
            }

    }

    // Returns 1 when the item was used, otherwise an error code.
    private int useItem2(int itemSlot)
    {
        Item item = Game.state.getItem(itemSlot);
        RecordTable record = Item.getRecord(item.getItemId());
        if(record == null)
            return 5;
        byte count = record.recordCount;
        ammo2 = 0;
        // Clears the pending effect lists, which addEffect fills and checkCapacity then checks.
        for(int k = 0; k < 10; k++)
        {
            effectIds2[k] = 0;
            effectAmounts[k] = 0;
        }

        eventSeed = -1;
        for(int k = 0; k < count; k++)
        {
            short type = record.recordTypes[k];
            byte mode = record.recordKinds[k];
            int args[] = record.records[k];
            int result;
        effectSwitch:
            switch(type)
            {
            case 1:
                result = mode != 2 ? 5 : 1;
                break;
            case 2:
                result = mode != 2 ? 5 : 1;
                break;
            case 3:
                result = mode != 3 ? 5 : 1;
                break;
            case 4:
                result = mode != 1 ? 5 : 1;
                break;
            case 5:
                result = mode != 4 ? 5 : 1;
                break;
            case 6:
                result = mode != 1 ? 5 : 1;
                break;
            case 7:
                result = mode != 1 ? 5 : 1;
                break;

            case 8:
            {
                if(mode != 2)
                {
                    result = 5;
                    break;
                }
                // The party holds at most 100 items, matching the slot scan in findItemSlot.
                if(100 <= Game.state.countInventory())
                {
                    result = 6;
                    break;
                }
                if(90 <= getWeightPercent())
                {
                    result = 7;
                    break;
                }
                int boxId = args[0];
                int draws = args[1];
                if(boxId <= 0)
                {
                    result = 5;
                    break;
                }
                if(draws <= 0)
                {
                    result = 5;
                    break;
                }
                loadBoxTable(boxId);
                int total = 0;
                // A box whose weights sum to zero or less is rejected before drawing, because
                // Random.nextInt needs a positive bound.
                for(int n = 0; n < boxCount; n++)
                    total += boxTable[n][1];
                if(total <= 0)
                {
                    result = 5;
                    break;
                }
                for(int n = 0; n < draws; n++)
                {
                    short picked = 0;
                    // Weighted pick: with weights 3 and 1, rolls 0 to 2 choose the first entry and
                    // roll 3 chooses the second.
                    int roll = Game.random.nextInt(total);
                    int sum = 0;
                    for(int m = 0; m < boxCount; m++)
                    {
                        sum += boxTable[m][1];
                        if(roll < sum)
                        {
                            picked = boxTable[m][0];
                            break;
                        }
                    }

                    // Item id 0 or a negative id aborts the whole item with code 5, even when
                    // earlier draws already succeeded.
                    if(picked <= 0)
                    {
                        result = 5;
                        break effectSwitch;
                    }
                    addEffect(picked, 1);
                }
                result = 1;
                break;
            }

            case 9:
            {
                if(mode != 2)
                {
                    result = 5;
                    break;
                }
                if(90 <= getWeightPercent())
                {
                    result = 7;
                    break;
                }
                int effectId = args[0];
                int amount = args[1];
                if(effectId <= 0)
                {
                    result = 5;
                    break;
                }
                if(amount <= 0)
                {
                    result = 5;
                    break;
                }
                addEffect(effectId, amount);
                result = 1;
                break;
            }

            case 14:
                result = StorageScene.resetSelection(mode);
                break;

            case 16:
                result = mode != 0 ? 5 : 1;
                break;
            case 17:
                result = mode != 1 ? 5 : 1;
                break;

            case 18:
                if(mode != 2)
                {
                    result = 5;
                    break;
                }
                if(!GameScene.tryUseSkill(this, args[0], args[1], false, false))
                {
                    result = 5;
                    break;
                }
                result = 1;
                break;

            case 19:
                if(mode != 2)
                {
                    result = 5;
                    break;
                }
                if(bonusGold <= 0)
                {
                    result = 5;
                    break;
                }
                result = 1;
                break;

            case 21:
                result = mode != 4 ? 5 : 1;
                break;
            default:
                result = 5;
                break;
            }
            if(result != 1)
                return result;
        }
        // Capacity is checked only after every effect has been validated and staged.
        if(canBuyUnits(ammo2, effectIds2, effectAmounts, null) != 0)
            return 6;
        canMove2 = true;
        eventPhase = 0;
        // eventSeed stays -1 unless ammo2 is positive, and then it stores the slot that was used.
        if(ammo2 > 0)
            eventSeed = itemSlot;
        // Only the first count entries are cleared, one per effect of this record.
        for(int k = 0; k < count; k++)
            inventoryCounts[k] = 0;

        GameScene.player.showMessage(item.getDisplayNameInstance() + " \u3092\u4f7f\u3063\u305f");

        return 1;
    }

    // Reads the weighted table of box i from the packed archive into boxTable.
    private static boolean loadBoxTable(int i)
    {
        boolean flag = false;
        try
        {
            TowerScratchpad scratch = TowerScratchpad.getInstance();
            DataInputStream datainputstream = scratch.openPage(508758);
            if(datainputstream == null)
                flag = false;
            else
            {
                // available() is used as the full length of the page, and a single read fills the
                // buffer.
                byte[] file_bytes = new byte[datainputstream.available()];
                datainputstream.read(file_bytes);
                byte[] decrypted = GameView.decryptData(file_bytes);
                BinaryBuffer stream = BinaryBuffer.wrapBytes(decrypted, decrypted.length);
                JarArchive archive = JarArchive.parse(stream);
                stream.clear();
                scratch.closePage(datainputstream);
                // Entry names pad the box id to four digits, e.g. box 7 becomes boxtbl_0007.txt.
                BinaryBuffer entry = archive.findEntry("boxtbl_" + Scheduler.padLeft(i, 4, '0') + ".txt");
                ByteArrayInputStream rounded_string = new ByteArrayInputStream(entry.getData());
                entry.clear();
                archive.close();
                int length = rounded_string.available();
                byte[] textBytes = new byte[length];
                rounded_string.read(textBytes, 0, length);
                String text = new String(textBytes);
                rounded_string.close();
                rounded_string.close();

                // At most 100 lines are read. Empty lines and lines starting with // are skipped.
                String filedata[] = new String[100];
                int filedata_used = Utils.splitLines(text, filedata.length, filedata);
                boxCount = 0;
                for(int line = 0; line < filedata_used; line++)
                {
                    String data = filedata[line];
                    if(data != null && data.length() > 0 && data.indexOf("//") != 0)
                    {
                        String as1[] = new String[2];
                        // A row needs a tab-separated id and weight. Rows past 100 are dropped.
                        // Values outside the short range throw, and the exception ends the load
                        // with false.
                        if(Utils.splitOn(data, 2, as1, '\t') >= 2 && 100 > boxCount)
                        {
                            boxTable[boxCount][0] = Short.parseShort(as1[0]);
                            boxTable[boxCount][1] = Short.parseShort(as1[1]);
                            boxCount++;
                        }
                    }
                }
                flag = true;
            }
        }catch (Exception e){}
        return flag;
    }

    /**
     * Any id not listed maps to 0.
     */
    private static int mapItemId(int id)
    {
        int result = 0;
        switch(id)
        {
            case 1010:
                result = 8;
                break;

            case 1031:
                result = 10;
                break;

            case 1033:
                result = 13;
                break;

            case 1032:
                result = 12;
                break;

            case 1017:
                result = 2;
                break;

            case 1018:
                result = 1;
                break;

            case 1023:
                result = 9;
                break;

            case 1034:
                result = 32;
                break;

            case 1035:
                result = 33;
                break;

            case 1036:
                result = 34;
                break;

            case 1019:
                result = 51;
                break;

            case 1020:
                result = 22;
                break;

            case 1024:
                result = 15;
                break;

            case 1026:
                result = 27;
                break;

            case 1027:
                result = 28;
                break;

            case 1028:
                result = 29;
                break;

            case 1029:
                result = 30;
                break;

            case 1030:
                result = 31;
                break;

            case 1012:
                result = 7;
                break;

            case 1038:
                result = 62;
                break;

            case 1040:
                result = 64;
                break;

            case 1039:
                result = 63;
                break;

            case 1037:
                result = 36;
                break;

            case 1025:
                result = 14;
                break;

            case 1015:
                result = 132;
                break;

            case 1013:
                result = 24;
                break;

            case 1021:
                result = 106;
                break;
        }
        return result;
    }

    private static void clearMapFlags(int i)
    {
        // Only indices 0 to 4 are handled, over a 6 by 5 grid of tiles. Tiles are refreshed only
        // if at least one flag-1 tile was cleared.
        if(i < 0 || 5 <= i)
            return;
        int changed = 0;
        for(int row = 0; row < 6; row++)
        {
            for(int col = 0; col < 5; col++)
            {
                if(Game.shortcutTypes[i][row][col] != 1)
                    continue;
                Game.shortcutTypes[i][row][col] = 0;
                Game.shortcutStates[i][row][col] = 0;
                Game.shortcutIds[i][row][col] = 0;
                Game.shortcutCounts[i][row][col] = 0;
                Game.shortcutFlags[i][row][col] = 0;
                changed = 1;
            }

        }

        if(changed == 1)
            Game.saveShortcuts();
    }

    private static int findItemSlot(int i)
    {
        // Returns the first equipment slot whose defense value shares a bit with mask i, or -1 if
        // none does.
        for(int j = 0; j < 100; j++)
        {
            Item item = Game.state.getItem(j);
            if(item == null)
                continue;
            int k = item.getItemId();
            if(k == 0 || !Item.isEquipment(k))
                continue;
            short value = item.getDefenseValue();
            if(value == 0 || (value & i) <= 0)
                continue;
            return j;
        }

        return -1;
    }

    private static int itemState(int i)
    {
        // This assumes slot i holds an item.
        return Game.state.getItem(i).getDefenseValue() != 0 ? 1 : 2;
    }

    private void drawFrame(int cycle)
    {
        sprite.setPhase(1);

        float moveSpeed = computeMoveSpeed();
        // Kinds 1, 7 and 13 use a fixed speed of 4.4444447. For those, at a frame rate of 30 the
        // cycle is 35555.56 / 133.33, about 266 time units.
        int moveSpeedStp = (int)(35555.56F / ((job == 1 || job == 7 || job == 13 ? 4.4444447F : moveSpeed) * GameView.targetFps));
        // Progress is a fraction from 0 up to 1 within the current animation cycle.
        float progress = (float)((getTick() * GameView.frameDelayMs) % moveSpeedStp) / moveSpeedStp;
        ((SpriteObject)sprite).updateFrameScaled(getFacing(), cycle, progress);
    }

    private void applyGrowth(int i)
    {
        int health = getHealth();
        int maxHp = getMaxHp();
        int energy = getEnergy();
        // Each active skill's counter grows by i. When the counter reaches that skill's threshold,
        // the skill costs HP or energy once and the counter resets to zero. Skills in the final
        // group list pass with no cost and reset at once.
        for(int skill = 0; skill < 140; skill++)
        {
            int level = computeBaseStat(skill);
            if(level <= 0)
                continue;
            Game.state.values[skill] += i;
            int minHp;
            int hpLoss;
            int energyLoss;
            if(skill == 3)
            {
                if(Game.state.values[skill] < 5000)
                    continue;
                // Rounds up: 1% of max HP as loss, with a floor of 25% of max HP, e.g. 250 max HP
                // gives a loss of 3 and a floor of 63.
                hpLoss = (maxHp * 1 + 99) / 100;
                minHp = (maxHp * 25 + 99) / 100;
                energyLoss = 0;
            } else if(skill == 8)
            {
                if(Game.state.values[skill] < 1000)
                    continue;
                // Rounds up half a percent plus 3, e.g. 250 max HP gives 2 + 3 = 5.
                hpLoss = (maxHp * 5 + 999) / 1000 + 3;
                minHp = (maxHp * 25 + 99) / 100;
                energyLoss = 0;
            } else if(skill == 6)
            {
                if(Game.state.values[skill] < 1000 * (level - 1) + 5000)
                    continue;
                energyLoss = 1;
                minHp = 0;
                hpLoss = 0;
            } else if(skill == 42)
            {
                if(Game.state.values[skill] < 1000 * level)
                    continue;
                energyLoss = 1;
                minHp = 0;
                hpLoss = 0;
            } else if(skill == 56)
            {
                int threshold;

                if(level == 1)
                    threshold = 500;
                else
                    threshold = 1000 * (level - 2) + 1000;
                if(Game.state.values[skill] < threshold)
                    continue;
                energyLoss = 1;
                minHp = 0;
                hpLoss = 0;
            } else if(skill == 106)
            {
                if(Game.state.values[skill] < 10000)
                    continue;
                hpLoss = Game.random.nextInt(600) + 200;
                if(super.kind == 1)
                {
                    minHp = 0;
                    energyLoss = 0;
                } else
                {
                    minHp = 1;
                    energyLoss = 0;
                }
            } else if(skill == 86 || skill == 88 || skill == 91 || skill == 113
                    || skill == 114 || skill == 115 || skill == 116)
            {
                if(Game.state.values[skill] < 3000)
                    continue;
                energyLoss = 1;
                minHp = 0;
                hpLoss = 0;
            } else if(skill == 94 || skill == 96 || skill == 111 || skill == 112)
            {
                if(Game.state.values[skill] < 4000)
                    continue;
                energyLoss = 1;
                minHp = 0;
                hpLoss = 0;
            } else if(skill != 87 && skill != 90 && skill != 92 && skill != 93
                    && skill != 95 && skill != 101)
            {
                energyLoss = 0;
                minHp = 0;
                hpLoss = 0;
            } else
            {
                if(Game.state.values[skill] < 5000)
                    continue;
                energyLoss = 1;
                minHp = 0;
                hpLoss = 0;
            }
            // The loss is trimmed so health never falls below minHp, e.g. health 64, loss 3 and
            // floor 63 give a loss of 1. Health, max HP and energy are read once before the loop,
            // so several skills triggering in the same call each compare against those starting
            // values.
            if(minHp < health && hpLoss > 0)
            {
                int left = health - hpLoss;
                applyHit(-(left < minHp ? hpLoss - (minHp - left) : hpLoss));
            }
            if(energy > 0 && energyLoss > 0)
            {
                int left = energy - energyLoss;
                // Energy loss is capped at the current energy.
                if(left < 0)
                    energyLoss -= 0 - left;
                addEnergy(-energyLoss);
            }
            Game.state.values[skill] = 0;
        }

    }

    private static Vector3 $refVector = new Vector3();
    private static MatrixStack $refMatrix = new MatrixStack();
    // [ruleIndex][0] = target type id, [ruleIndex][1] = chance in 1/10000
    private static int[][] effectRules;
    private static int[] effectCounts;
    private float moveScale;
    private int bonusS;
    public int armorClass;
    public String displayName;
    public String displayName2;
    public int bonusBs;
    private int magicPoints;
    private int fatigue;
    private boolean dashing;
    private int bonusA;
    private int bonusB;

    private boolean hasMatchingItem(int trait) {
        if (this != SyncWorker.currentSlotRecord()) {
            return false;
        }
        int count = Game.state.getCapacity();
        for (int index = 0; index < count; ++index) {
            Item item = Game.state.getItem(index, false);
            if (item == null || item.getDefenseValue() <= 0) {
                continue;
            }
            int itemId = item.getItemId();
            if (itemId == 0) {
                continue;
            }
            if (Unit2.itemHasTrait(itemId, trait)) {
                return true;
            }
            for (int boostSlot = 0; boostSlot < 4; ++boostSlot) {
                short boost = item.getBoost(boostSlot);
                if (boost > 0 && Unit2.itemHasTrait(boost, trait)) {
                    return true;
                }
            }
        }
        return false;
    }

    private int collectMoves(int type) {
        if (this != SyncWorker.currentSlotRecord()) {
            return 0;
        }
        int count = 0;
        int total = Game.state.getCapacity();
        for (int index = 0; index < total; ++index) {
            Item item = Game.state.getItem(index, false);
            if (item == null || item.getDefenseValue() <= 0) {
                continue;
            }
            int itemId = item.getItemId();
            if (itemId == 0) {
                continue;
            }
            RecordTable record = Item.getRecord(itemId);
            int moveCount = record.collectType11(type);
            for (int k = 0; k < moveCount; ++k) {
                // The cap is checked before each write, so effectRules needs at least 50 rows.
                if (50 <= count) {
                    return count;
                }
                // RecordTable.scratch is shared scratch filled by collectType11, so it must be
                // copied right away, before the next collect call overwrites it.
                effectRules[count][0] = RecordTable.scratch[k][0];
                effectRules[count][1] = RecordTable.scratch[k][1];
                ++count;
            }
            for (int boostSlot = 0; boostSlot < 4; ++boostSlot) {
                short boost = item.getBoost(boostSlot);
                if (boost <= 0) continue;
                int boostCount = Item.getRecord(boost).collectType11(type);
                for (int k = 0; k < boostCount; ++k) {
                    if (50 <= count) {
                        return count;
                    }
                    effectRules[count][0] = RecordTable.scratch[k][0];
                    effectRules[count][1] = RecordTable.scratch[k][1];
                    ++count;
                }
            }
        }
        return count;
    }

    private int collectMoveHits(int type) {
        if (this != SyncWorker.currentSlotRecord()) {
            return 0;
        }
        int count = 0;
        int total = Game.state.getCapacity();
        for (int index = 0; index < total; ++index) {
            Item item = Game.state.getItem(index, false);
            if (item == null || item.getDefenseValue() <= 0) {
                continue;
            }
            int itemId = item.getItemId();
            if (itemId == 0) {
                continue;
            }
            RecordTable record = Item.getRecord(itemId);
            int hitCount = record.collectType12(type);
            for (int k = 0; k < hitCount; ++k) {
                if (50 <= count) {
                    return count;
                }
                effectRules[count][0] = RecordTable.scratch[k][0];
                effectRules[count][1] = RecordTable.scratch[k][1];
                effectRules[count][2] = RecordTable.scratch[k][2];
                ++count;
            }
            for (int boostSlot = 0; boostSlot < 4; ++boostSlot) {
                short boost = item.getBoost(boostSlot);
                if (boost <= 0) continue;
                int boostCount = Item.getRecord(boost).collectType12(type);
                for (int k = 0; k < boostCount; ++k) {
                    if (50 <= count) {
                        return count;
                    }
                    effectRules[count][0] = RecordTable.scratch[k][0];
                    effectRules[count][1] = RecordTable.scratch[k][1];
                    effectRules[count][2] = RecordTable.scratch[k][2];
                    ++count;
                }
            }
        }
        return count;
    }

    private int collectMoveEffects(int type) {
        if (this != SyncWorker.currentSlotRecord()) {
            return 0;
        }
        int count = 0;
        int total = Game.state.getCapacity();
        for (int index = 0; index < total; ++index) {
            Item item = Game.state.getItem(index, false);
            if (item == null || item.getDefenseValue() <= 0) {
                continue;
            }
            int itemId = item.getItemId();
            if (itemId == 0) {
                continue;
            }
            RecordTable record = Item.getRecord(itemId);
            if (record == null) {
                continue;
            }
            // Items with quality 0 or below contribute no effects at all, including from their
            // boosts.
            int quality = item.getQuality();
            if (quality <= 0) continue;
            int effectCount = record.collectType20(type);
            for (int k = 0; k < effectCount; ++k) {
                if (50 <= count) {
                    return count;
                }
                int value = RecordTable.scratch[k][0];
                int op = RecordTable.scratch[k][1];
                // 1060 scales down with quality, 1061 is capped by quality
                if (op == 1060) {
                    // Op 1060 decreases as the stored value grows. For example, quality 5 and
                    // value 2 give 4, and any value above the quality drops to 0.
                    value = quality - value + 1;
                    if (value <= 0) {
                        value = 0;
                    }
                } else if (op == 1061) {
                    // Op 1061 takes the smaller of the value and the quality. Any other op
                    // contributes 0 but still uses a slot.
                    if (value >= quality) {
                        value = quality;
                    }
                } else {
                    value = 0;
                }
                effectCounts[count] = value;
                effectRules[count][0] = RecordTable.scratch[k][2];
                effectRules[count][1] = RecordTable.scratch[k][3];
                effectRules[count][2] = RecordTable.scratch[k][4];
                ++count;
            }
            for (int boostSlot = 0; boostSlot < 4; ++boostSlot) {
                short boost = item.getBoost(boostSlot);
                if (boost <= 0) continue;
                RecordTable boostRecord = Item.getRecord(boost);
                if (boostRecord == null) continue;
                // Boosts are read through collectType12 here, while the base item uses
                // collectType20. The same scratch columns 0..4 are then read for both.
                int boostCount = boostRecord.collectType12(type);
                for (int k = 0; k < boostCount; ++k) {
                    if (50 <= count) {
                        return count;
                    }
                    int value = RecordTable.scratch[k][0];
                    int op = RecordTable.scratch[k][1];
                    if (op == 1060) {
                        // Boost effects are scaled by the parent item's quality, not by the
                        // boost's own.
                        value = quality - value + 1;
                        if (value <= 0) {
                            value = 0;
                        }
                    } else if (op == 1061) {
                        if (value >= quality) {
                            value = quality;
                        }
                    } else {
                        value = 0;
                    }
                    effectCounts[count] = value;
                    effectRules[count][0] = RecordTable.scratch[k][2];
                    effectRules[count][1] = RecordTable.scratch[k][3];
                    effectRules[count][2] = RecordTable.scratch[k][4];
                    ++count;
                }
            }
        }
        return count;
    }

    private int getPrimaryBonus(int type) {
        if (this != SyncWorker.currentSlotRecord()) {
            return 0;
        }
        int result = 0;
        Item item = this.findItemInSlot(false, 8);
        if (item == null) {
            return 0;
        }
        result = Item.rollDamage(item.getItemId(), item.getQuality());
        if (type == 270) {
            result = 0;
        }
        return result;
    }

    private int computeBaseStat(int type) {
        int result = 0;
        // The better of the two upgrade sources is used, and they are not added together.
        int upgrade = this.getUpgradeLevel(500);
        int altUpgrade = this.getUpgradeLevel(262);
        if (altUpgrade > upgrade) {
            upgrade = altUpgrade;
        }
        if (upgrade <= 0) {
            return result;
        }
        int lvl = this.level;
        if (type != 1 && type != 6) {
            return result;
        }
        // Only types 1 and 6 get this bonus. For example, upgrade 2 at level 50 gives 2*3 +
        // 2*50*4/100 = 10.
        return upgrade * 3 + upgrade * lvl * 4 / 100 + result;
    }

    private void applyCritBonus(int percent) {
        Item item = findItemByMask(8, false);
        if (item == null) {
            return;
        }
        if (item.getItemId() != 1259) {
            return;
        }
        int chance = 1000;
        // A 1000-in-10000 roll, so a 10% chance. It adds (quality/2 + 1)% of percent; quality 6
        // with percent 200 adds 8.
        if (Game.random.nextInt(10000) < chance) {
            this.bonusDamage += (item.getQuality() / 2 + 1) * percent / 100;
        }
    }

    private void applyRandomBonus(int trigger) {
        int hits = this.collectMoveHits(82);
        for (int index = 0; index < hits; ++index) {
            int kindOf = effectRules[index][0];
            int chance = effectRules[index][1];
            int amount = effectRules[index][2];
            if (trigger != kindOf) continue;
            // Chance is measured in hundredths of a percent, against nextInt(10000).
            if (Game.random.nextInt(10000) >= chance) continue;
            this.attackRange3 += amount;
        }
    }

    private static int computeShieldBonus(int value) {
        int result = 0;
        if (value != 0) {
            return result;
        }
        if (!Unit2.hasHelmSet(false)) {
            return result;
        }
        Item item = Unit2.findItemByMask(128, false);
        if (item == null) {
            return result;
        }
        int qualityThreshold = 7;
        // Needs quality 7 or higher, and only when value is 0 and the helm set is worn.
        if (qualityThreshold > item.getQuality()) {
            return result;
        }
        result += 100;
        return result;
    }

    private void updateShieldBonus(int value) {
        this.bonusA = Unit2.computeShieldBonus(value);
    }

    private int getItemElement(boolean flag, int mask) {
        int itemId = 0;
        if (this == SyncWorker.currentSlotRecord()) {
            int count = Game.state.getCapacity();
            for (int index = 0; index < count; ++index) {
                Item item = Game.state.getItem(index, flag);
                // Keeps only the first matching item with category 1. Any other match is reset to
                // 0 so that it can't leak out as the result.
                if (item == null || (item.getDefenseValue() & mask) <= 0 || (itemId = item.getItemId()) == 0) continue;
                if (Item.getCategory(itemId) == 1) break;
                itemId = 0;
            }
        } else {
            // Non-local units have no inventory here, so cached ids stand in for mask 8 and mask
            // 16. Any other mask gives 0.
            if (mask == 8) {
                itemId = this.magicPoints;
            }
            if (mask == 16) {
                itemId = this.fatigue;
            }
        }
        byte result = 0;
        if (itemId > 0) {
            RecordTable record = Item.getRecord(itemId);
            result = record == null ? (byte) 0 : record.itemSpeed;
        }
        return result;
    }

    private int computeDamage(boolean useA, boolean useB, int level) {
        int result;
        if (this == SyncWorker.currentSlotRecord()) {
            int total = this.getTotalDefense(useA, useB);
            // Rises with the square of the defence. For example, total 30 gives 6, so 15 + 6 - 1 =
            // 20 before the percentage scalings.
            int n = total * total / 150;
            result = (total * 5 / 10 + n - 1) * (this.getBonusHp() + 100) / 100;
            result = this.computeBaseStat(level) + result;
            // The percentages are applied one after another with integer division, so rounding
            // down happens at each stage.
            result = result * (this.sumBonusD(useB) + 100) / 100;
        } else {
            // Remote units use the synced baseDamage, and the level argument is ignored for them.
            result = this.baseDamage;
        }
        return result;
    }

    private int sumItemStat(int stat, int value, boolean flag) {
        if (this != SyncWorker.currentSlotRecord()) {
            return 0;
        }
        int total = 0;
        int count = Game.state.getCapacity();
        for (int index = 0; index < count; ++index) {
            Item item = Game.state.getItem(index, flag);
            if (item == null || item.getDefenseValue() <= 0) {
                continue;
            }
            int itemId = item.getItemId();
            if (itemId == 0) {
                continue;
            }
            total += Unit2.elementBonus(itemId, stat, value);
            for (int boostSlot = 0; boostSlot < 4; ++boostSlot) {
                short boost = item.getBoost(boostSlot);
                if (boost <= 0) continue;
                total += Unit2.elementBonus(boost, stat, value);
            }
        }
        return total;
    }

    private Item findItemInSlot(boolean flag, int mask) {
        if (this != SyncWorker.currentSlotRecord()) {
            return null;
        }
        int count = Game.state.getCapacity();
        for (int index = 0; index < count; ++index) {
            Item item = Game.state.getItem(index, flag);
            if (item == null || (item.getDefenseValue() & mask) <= 0) continue;
            int itemId = item.getItemId();
            if (itemId == 0) continue;
            if (Item.getCategory(itemId) == 1) {
                return item;
            }
        }
        return null;
    }

    private boolean tryNudgeAway() {
        int frame = GameScene.frameCount;
        if (frame < 0) {
            return false;
        }
        // Tries the current facing first, then one step to each side.
        int[] offsets = new int[]{0, -1, 1};
        for (int dir = 0; dir < offsets.length; ++dir) {
            int slot;
            // wrap the direction index into 0..7
            for (slot = offsets[dir] + frame; 8 <= slot; slot -= 8) {
            }
            while (slot < 0) {
                slot += 8;
            }
            int nextX = this.cellX + PathFinder.dirDx[slot];
            int nextY = this.cellY + PathFinder.dirDy[slot];
            if (GameScene.map.isBlocked(nextX, nextY, 6)) continue;
            this.moveTo(nextX, nextY);
            return true;
        }
        return false;
    }

    private boolean hasPathStep() {
        if (!this.canAttack(true)) {
            return false;
        }
        // No step is needed when the unit already stands on its map target.
        if (this.cellX == this.mapX) {
            if (this.cellY == this.mapY) {
                return false;
            }
        }
        if (this.stats.mapX <= 0) {
            return false;
        }
        // The path is done once the step index (mapY) reaches the step count (mapX).
        return this.stats.mapX > this.stats.mapY;
    }

    private float computeMoveSpeed() {
        if (this == SyncWorker.currentSlotRecord()) {
            // A positive armor value is dropped from the penalty side and only its negative part
            // counts here. The positive part is picked up again below as a bonus.
            int speed = this.getArmor2();
            if (speed >= 0) {
                speed = 0;
            }
            if (this.hasEffectFlag(4) && -25 < speed) {
                speed = -25;
            }
            int effect = this.getEffectValue(32);
            int effectA = effect > 0 ? -(effect * 5) : 0;
            if (effectA < speed) {
                speed = effectA;
            }
            effect = this.getEffectValue(34);
            int effectB = effect > 0 ? -(effect * 5) : 0;
            if (effectB < speed) {
                speed = effectB;
            }
            effect = this.getEffectValue(56);
            int effectC = effect > 0 && GameScene.map.isEffectTile(this.getTileX(), this.getTileY()) ? -(effect * 3) : 0;
            if (effectC < speed) {
                speed = effectC;
            }
            int upgrade = this.getUpgradeLevel(232);
            int altUpgrade = this.getUpgradeLevel(276);
            if (altUpgrade > upgrade) {
                upgrade = altUpgrade;
            }
            if (upgrade > 0) {
                int temp = -(upgrade * 5);
                if (temp < speed) {
                    speed = temp;
                }
            }
            if (2 <= Entity.getKindCategory(this.job)) {
                upgrade = this.getUpgradeLevel(601);
                if (upgrade > 0) {
                    int temp = -(upgrade * 1);
                    if (temp < speed) {
                        speed = temp;
                    }
                }
            }
            // Same source as the penalty, but only its positive part counts, so the one value
            // can't be both penalty and bonus.
            int scoreBonus = this.getArmor2();
            if (scoreBonus <= 0) {
                scoreBonus = 0;
            }
            if (this.hasEffectFlag(5) && scoreBonus < 25) {
                scoreBonus = 25;
            }
            if (this.hasEffectFlag(52) && scoreBonus < 50) {
                scoreBonus = 50;
            }
            if (this.hasEffectFlag(70) && scoreBonus < 35) {
                scoreBonus = 35;
            }
            effect = this.getEffectValue(56);
            // The wall test is the reverse of the penalty branch above: on a wall, effect 56
            // slows, off a wall, it speeds up by (10 - effect) * 2.
            int effectB2 = effect > 0 && !GameScene.map.isEffectTile(this.getTileX(), this.getTileY()) ? (10 - effect) * 2 : 0;
            if (scoreBonus < effectB2) {
                scoreBonus = effectB2;
            }
            if (this.hasFlaggedSkillsQ()) {
                int temp = 300 - this.getShortC() * 20;
                if (scoreBonus < temp) {
                    scoreBonus = temp;
                }
            }
            if (this.hasFlaggedSkillsR()) {
                int temp = 300 - this.getShortD() * 20;
                if (scoreBonus < temp) {
                    scoreBonus = temp;
                }
            }
            if (this.getEffectValue(6) > 0) {
                upgrade = this.getUpgradeLevel(660);
                if (upgrade > 0) {
                    int temp = 114 - (upgrade - 1) * 6;
                    if (scoreBonus < temp) {
                        scoreBonus = temp;
                    }
                }
            }
            if (this.sendRequestS()) {
                upgrade = this.getUpgradeLevel(703);
                if (upgrade > 0) {
                    int temp = 50 - upgrade * 5;
                    if (scoreBonus < temp) {
                        scoreBonus = temp;
                    }
                }
            }
            effect = this.getEffectValue(103);
            if (effect > 0) {
                int dexBoost = effect;
                if (10 < dexBoost) {
                    // Effect levels above 10 are lowered by 10, so levels 11 and 1 give the same
                    // dexterity boost.
                    dexBoost -= 10;
                }
                int dexActual = this.scoreOutB + this.bonusStatsB[1] / 10;
                int temp = dexBoost * 2 + dexActual;
                if (scoreBonus < temp) {
                    scoreBonus = temp;
                }
            }
            // Only the worst penalty and the best bonus are kept, never a sum of each kind. The
            // two are added here, so a -25 penalty and a +50 bonus give +25.
            speed += scoreBonus;
            if (this.hasEffectFlag(132) && speed < 300) {
                speed = 300;
            }
            upgrade = this.getUpgradeLevel(362);
            if (this.getRange() > 0 && upgrade > 0) {
                int temp = 75 - upgrade * 5;
                if (speed < temp) {
                    speed = temp;
                }
            }
            if (this.hasEffectFlag(65) && speed < 35) {
                speed = 35;
            }
            // The floor of -75 keeps (speed + 100) positive, so the zero check below only matters
            // if this floor is lowered.
            if (speed < -75) {
                speed = -75;
            }
            // Maps the clamped modifier onto a duration scale: speed 0 gives (0+100)*150/100 =
            // 150, so the result is 1000/(150*1.5) ≈ 4.44; the floor of -75 gives 37, about 18.0.
            // A larger modifier gives a smaller value.
            speed = (speed + 100) * 150 / 100;
            if (speed <= 0) {
                return 0.0f;
            }
            return 1000.0f / ((float) speed * 1.5f);
        }
        // Other units use the stored moveScale instead of recomputing from local inventory and
        // effects.
        return this.moveScale;
    }

    private boolean walkPath() {
        float moveSpeed = this.computeMoveSpeed();
        // The per-frame travel budget is spread across steps, so one frame can cross several
        // tiles. Whatever is left after a step carries on to the next tile.
        float stepBudget = 5.0f * moveSpeed / GameView.targetFps;
        if (this.isStopped()) {
            return false;
        }
        boolean moved = false;
        while (this.hasPathStep()) {
            int dir = this.stats.cells[this.stats.mapY];
            int nextTileX = this.cellX + PathFinder.dirDx[dir];
            int nextTileY = this.cellY + PathFinder.dirDy[dir];
            float targetX = 5.0f * (float) nextTileX + 2.5f;
            float targetY = 5.0f * (float) nextTileY + 2.5f;
            float dx = targetX - this.position.x;
            float dy = targetY - this.position.z;
            float distance = MathUtils.safeSqrt(dx * dx + dy * dy);
            float stepLength = stepBudget;
            // The step is clipped to the remaining distance so the unit never overshoots the tile
            // centre.
            if (distance < stepBudget) {
                stepLength = distance;
            }
            float heading = Utils.normalizeAngle(Utils.atan2Degrees(dx, dy));
            // A forward vector of stepLength is rotated by heading to get the x/z displacement.
            // This reuses the shared static scratch objects, so this is not reentrant across
            // threads.
            $refVector.set(0.0f, 0.0f, stepLength);
            $refMatrix.reset();
            $refMatrix.rotateY(heading);
            $refMatrix.rotateVector($refVector);
            this.position.x += $refVector.x;
            this.position.z += $refVector.z;
            stepBudget -= stepLength;
            dx = targetX - this.position.x;
            dy = targetY - this.position.z;
            // An arrival tolerance of 0.01 absorbs float error. The position is then snapped to
            // the exact centre so errors don't build up over many tiles.
            boolean reached = MathUtils.safeSqrt(dx * dx + dy * dy) < 0.01f;
            if (reached) {
                this.cellX = nextTileX;
                this.cellY = nextTileY;
                this.position.x = targetX;
                this.position.z = targetY;
                ++this.stats.mapY;
                // When the destination is reached, movement only goes on for the owning client
                // with no pending order, and only if a free neighbouring tile lets it nudge aside.
                if (this.cellX == this.mapX && this.cellY == this.mapY) {
                    if (this.ownerId != SyncWorker.clientId) {
                        moved = true;
                        break;
                    }
                    if (this.hasOrder2) {
                        this.markPending();
                        moved = true;
                        break;
                    }
                    if (!this.tryNudgeAway()) {
                        moved = true;
                        break;
                    }
                }
            }
            // Stops once the budget is used up. The 0.01 margin matches the arrival tolerance and
            // avoids looping on tiny remainders.
            if (stepBudget < 0.01f) {
                moved = true;
                break;
            }
            moved = true;
        }
        // The height is resampled from terrain after the x/z motion, even when no step was taken.
        float y = GameScene.map.getHeightAt(this.position.x, this.position.z);
        this.position.y = y;
        return moved;
    }

    private void validateMove() {
        if (this.dashing) {
            this.dashing = false;
            this.actionMode = 1;
            this.actionId = this.targetX;
            this.actionArg = this.targetY;
        } else {
            this.actionMode = 0;
            this.actionId = 0;
            this.actionArg = 0;
        }
        // The action is cleared if either check fails. Both checks then run on the cleared values,
        // and the affordability test still runs after a failed pickup.
        if (!this.spawnPickup(this.actionId, this.actionArg)) {
            this.actionMode = 0;
            this.actionId = 0;
            this.actionArg = 0;
        }
        if (!this.canAffordLevel(this.actionId, this.actionArg, false)) {
            this.actionMode = 0;
            this.actionId = 0;
            this.actionArg = 0;
        }
    }

    private int getWeaponClass() {
        if (this.job == 11) {
            int classType = this.getItemElement(false, 16);
            // Weapon speed 12 maps to class 2, any other nonzero speed to class 1. Only kind 11 is
            // classified at all.
            if (classType == 12) {
                return 2;
            }
            if (classType != 0) {
                return 1;
            }
        }
        return 0;
    }

    private int elapsedStateTime;
    private int counterSourceId;
    public int lootChance;
    public int navBlink;
    public int facingScale;
    public boolean disabled2;
    private boolean guarded;
    private Unit linkedUnit;
    private boolean hasOwner;
    private short statusCode;
    private int hpLimit;
    private int hpThresholdLow;
    private int hpThresholdHigh;
    private boolean inCombatSequence;
    private boolean hasPendingTarget;
    private Walker[] effects = null;
    private int equipCount = 0;
    public int[] statBonuses = new int[5];
    private int chainSkillId = 0;
    private Item inventory = new Item();
    private int[] effectIds2Arr = new int[10];
    private int[] effectAmountsArr = new int[10];


    /**
     * processes battle actions / targets
     */
    private void chooseAction() {
        statusId = 0;
        statusLevel = 0;
        statusTurns = 0;
        castCount = 0;
        critBonus = 0;
        lastX = 0;
        healthRegen = 0;
        dodgeBonus = 0;
        maxHpBase = 0;
        maxSpBase = 0;
        homeX = 0;
        homeY = 0;
        bonusDamage = 0;
        attackRange3 = 0;
        blinded = false;
        critical2 = false;
        evaded = false;
        countX = 0;
        chargeLevel = 0;

        // chooseAction resets every per-action result field above before it runs, so nothing from
        // the previous action carries into calcDamage.
        Unit target = (Unit) GameScene.findEntity(targetSide, targetId);
        if (actionMode == 0) {
            switch (getWeaponClass()) {
                case 0 -> {
                    applyHitDetailed(target, 0, 0, maxActions, 0);
                    healthRegen = this.getEffectValue(0);

                    // chance of a follow-up chain of hits with the chain skill
                    if (hasEffectFlag(81)) {
                        int chainLevel = getUpgradeLevel(363);
                        if (chainLevel > 0 && SkillTable.getSkill(chainSkillId) != null) {
                            int skillLevel = getUpgradeLevel(chainSkillId);
                            // Chance is out of 10000: chainLevel * 200 + 500. For example, chain
                            // level 3 gives 1100, an 11% chance.
                            if (skillLevel > 0 && Game.random.nextInt(10000) < chainLevel * 200 + 500) {

                                // most hits the chain level allows for this skill
                                int hitChainSkillId = chainSkillId;
                                // The chain level sets the hit cap for each chain skill. Skill IDs
                                // not listed never chain. Skill 310 allows 3 hits at any level.
                                int maxHits = switch (hitChainSkillId) {
                                    case 302, 305, 308 -> {
                                        if (chainLevel < 2) {
                                            yield 0;
                                        } else if (chainLevel == 2) {
                                            yield 1;
                                        } else if (chainLevel == 3) {
                                            yield 2;
                                        } else {
                                            yield 3;
                                        }
                                    }
                                    case 311 -> {
                                        if (chainLevel < 5) {
                                            yield 0;
                                        } else if (chainLevel == 5) {
                                            yield 1;
                                        } else if (chainLevel == 6) {
                                            yield 2;
                                        } else {
                                            yield 3;
                                        }
                                    }
                                    case 303 -> {
                                        if (chainLevel < 8) {
                                            yield 0;
                                        } else if (chainLevel == 8) {
                                            yield 1;
                                        } else {
                                            yield 2;
                                        }
                                    }
                                    case 307 -> {
                                        if (chainLevel < 10) {
                                            yield 0;
                                        } else {
                                            yield 1;
                                        }
                                    }
                                    case 310 -> 3;
                                    default -> 0;
                                };

                                // The unit's own level in the chain skill also caps the hits. A
                                // skill at level 1 never chains more than once.
                                if (skillLevel < maxHits) {
                                    maxHits = skillLevel;
                                }
                                if (maxHits > 0) {

                                    // 1 hit at 50%, 2 at 35%, 3 otherwise; rerolled while above the maximum
                                    int res = 1;
                                    // Each pass rolls again whenever the rolled hit count is above
                                    // maxHits. A roll below 5000 always ends the loop with 1 hit.
                                    // If all 100 passes fail, res keeps its starting value of 1.
                                    for (int attempt = 0; attempt < 100; attempt++) {
                                        int roll = Game.random.nextInt(10000);
                                        if (roll < 5000) {
                                            res = 1;
                                            break;
                                        } else if (roll < 5000 + 3500) {
                                            if (2 <= maxHits) {
                                                res = 2;
                                                break;
                                            }
                                        } else if (3 <= maxHits) {
                                            res = 3;
                                            break;
                                        }
                                    }

                                    // A chained cast costs two thirds of the normal SP, rounded
                                    // down. A cost of 9 becomes 6. A cost of 1 or less is not
                                    // reduced.
                                    int uLevel = getSkillCost(hitChainSkillId, res);
                                    if (1 < uLevel) {
                                        uLevel = uLevel * 2 / 3;
                                    }
                                    // The chain is recorded in countX/countY only if the SP was
                                    // actually paid. Without enough SP, no chain happens.
                                    if (tryConsumeSp(uLevel)) {
                                        chainSkillId = hitChainSkillId;
                                        chargeLevel = res;
                                    }
                                }
                            }
                        }
                    }

                    // The ranged follow-up steps run only when attackRange2 is positive.
                    // performAction runs in every case, ranged or not.
                    if (attackRange2 > 0) {
                        rollCritical2();
                        rollEvade();
                        rollSpecialEffect(target);
                        chooseRangedSpell();
                        applyCritBonus(attackRange2);
                        applyRandomBonus(target.getTypeId());
                        applyEffect308(target);
                        tryInflictStatus(target);
                        chooseSpell();
                        chooseIdleAction();
                    }
                    interact(target);
                }
                case 1 -> {
                    applyHitDetailed(target, 0, 0, maxActions, 1);
                    healthRegen = this.getEffectValue(0);

                    if (attackRange2 > 0) {
                        rollCritical2();
                        rollEvade();
                        rollSpecialEffect(target);
                        chooseRangedSpell();
                        applyCritBonus(attackRange2);
                        applyRandomBonus(target.getTypeId());
                        applyEffect308(target);
                        tryInflictStatus(target);
                        chooseSpell();
                        chooseIdleAction();
                    }
                    interact(target);

                    // Weapon class 1 makes a second applyHitDetailed call with mode 2 after
                    // performAction.
                    applyHitDetailed(target, 0, 0, maxActions, 2);
                }
                case 2 -> {
                    applyHitDetailed(target, 0, 0, maxActions, 0);
                    healthRegen = this.getEffectValue(0);

                    if (attackRange2 > 0) {
                        rollCritical2();
                        rollEvade();
                        rollSpecialEffect(target);
                        chooseRangedSpell();
                        applyCritBonus(attackRange2);
                        applyRandomBonus(target.getTypeId());
                        applyEffect308(target);
                        tryInflictStatus(target);
                        chooseSpell();
                        chooseIdleAction();

                        int transformationLevel = getUpgradeLevel(600);
                        if (transformationLevel > 0) {
                            // (level + 2) percent of attackRange2. Level 1 with attackRange2 = 200
                            // gives 3 * 200 / 100 = 6.
                            effectIdSlot      = ((transformationLevel - 1 + 3) * attackRange2 / 100);
                            effectSlotTwo  = attackDirection;
                            damageTaken  = attackMode;
                        } else {
                            // With no ranged part, or no upgrade 600, the slots fall back to 0, -1
                            // and 1.
                            effectIdSlot     = 0;
                            effectSlotTwo = -1;
                            damageTaken = 1;
                        }
                    } else {
                        effectIdSlot     = 0;
                        effectSlotTwo = -1;
                        damageTaken = 1;
                    }

                    interact(target);
                }
            }
        } else if (actionMode == 1) {
            if (actionId == 203) {
                applyHitDetailed(target, actionId, actionArg, maxActions, 0);
                int crackOfDawnUpgrade = getUpgradeLevel(207);
                // The extra effect needs upgrade 207 and an actionArg of at least 6.
                if (crackOfDawnUpgrade > 0 && 6 <= actionArg) {
                    int roll = Game.random.nextInt(10000);
                    // The base chance grows by 500 per actionArg above 6: arg 6 gives 500 and arg
                    // 8 gives 1500, before computeValue adjusts it for the target.
                    int chance = calcEvadeChance(((actionArg - 6) * 5 + 5) * 100, target);
                    int gameProgress = calcHitChance(5000, target);
                    // A zero duration from calcHitChance blocks the effect even when the roll
                    // succeeds.
                    if (gameProgress > 0 && roll < chance) {
                        statusId = 1;
                        statusLevel = 1;
                        statusTurns = gameProgress;
                    }
                }
            } else if (actionId == 706) {
                applyHitDetailed(target, actionId, actionArg, maxActions, 0);
            } else if (actionId == 403 || actionId == 676) {
                applyHitDetailed(target, actionId, actionArg, maxActions, 0);
                // These two actions double attackRange2 after the hit. The larger value is what
                // calcDamage sees.
                attackRange2 *= 2;
                healthRegen = this.getEffectValue(actionId);
            } else if (actionId == 606) {
                applyRetaliation(target, actionId, actionArg);

                int roll = Game.random.nextInt(10000);
                int chance = calcEvadeChance(300, target);
                int gameProgress = calcHitChance(3000, target);
                if (gameProgress > 0) {
                    if (roll < chance) {
                        statusId  = 1;
                        statusLevel  = 1;
                        statusTurns = gameProgress;
                    }
                }

                // The second status (type 24) is tried only when the first did not land, so action
                // 606 applies at most one of the two.
                if (statusId <= 0) {
                    int roll2 = Game.random.nextInt(10000);
                    int chance2 = calcAccuracy(300, target);
                    int duration = calcSpeedScore(target);
                    if (duration > 0) {
                        if (roll2 < chance2) {
                            statusId      = 24;
                            statusLevel     = 1;
                            statusTurns  = duration;
                        }
                    }
                }
                healthRegen = 766;
            }
        }

        // Runs for every action mode, including modes other than 0 and 1, which set no hit at all.
        calcAttackTiming(true);
    }

    // Limit and the 40% / 70% thresholds derived from it.
    private void updateHpThresholds() {
        hpLimit = calcHpLimit(getVitality(false, false));
        // Integer percentages: a limit of 250 gives 100 and 175.
        hpThresholdLow       = hpLimit * 40 / 100;
        hpThresholdHigh       = hpLimit * 70 / 100;
    }

    private boolean isCurrentPlayer() {
        if (this != SyncWorker.currentSlotRecord()) {
            return false;
        }
        int firstStat = getItemElement(false, 8);
        int secondStat = getItemElement(false, 16);
        // True only for the current slot's unit, and only when both stat counts match these
        // values.
        return firstStat == 11 && secondStat != 14;
    }

    /**
     * Runs the effects of the item in use, one step per call, until every effect is done.
     * Effect step states: 0 = not started, 1 = waiting for a reply, 2 = done.
     */
    private void runEventSteps() {

        if (!canMove2) {
            return;
        }

        // Step states live in inventoryCounts, which has 10 entries. An item with more than 10
        // effects would throw ArrayIndexOutOfBoundsException.
        int totalItems = inventory.getItemId();

        RecordTable isPlayer = Item.getRecord(totalItems);
        int elmCount = isPlayer.recordCount;

        for (int itemListIdx = 0; itemListIdx < elmCount; itemListIdx++) {
            int eventType = isPlayer.recordTypes[itemListIdx];
            int[] eventData = isPlayer.records[itemListIdx];

            int nStatus = inventoryCounts[itemListIdx];
            // Finished effects are skipped, so calling this again only advances the effects that
            // are still pending.
            if (nStatus != 2) {
                switch (eventType) {
                    case 1: {// restore a random amount of HP
                        int range = eventData[1] - eventData[0];
                        int baseAmount = eventData[0];
                        // nextInt needs range + 1 > 0, so eventData[1] must not be below
                        // eventData[0]. When the two are equal, the amount is fixed.
                        baseAmount = Game.random.nextInt(range + 1) + baseAmount;
                        int finalAmount;
                        if (Game.fastMode) {
                            int UnitIdx = this.getTotalDefense(false, false);
                            int valueOfArmoryUpgrade = this.getUpgradeLevel(202);
                            if (valueOfArmoryUpgrade < 0) {
                                valueOfArmoryUpgrade = 0;
                            }
                            int baseAmountDivisor = this.getUpgradeLevel(760);
                            if (baseAmountDivisor < 0) {
                                baseAmountDivisor = 0;
                            }
                            int equipSlot = Item.getEquipSlot(totalItems);
                            int byteValueOrTwoSlots = sumItemStat(70, equipSlot, false);
                            if (equipSlot == 10 && hasWeaponPair()) {
                                // The paired-weapon bonus adds 50 percentage points, but only for
                                // equip slot 10.
                                byteValueOrTwoSlots += 50;
                            }
                            // Percent multiplier of 100 + 2 per defense point + 10 per level of
                            // upgrade 202. Defense 10 and level 2 give 140.
                            int quotientOfGame = (UnitIdx * 100) / 50 + 100 + (valueOfArmoryUpgrade * 100) / 10;
                            // Second multiplier: 100 + 5 per level of upgrade 760 + the item stat.
                            // Level 4 and stat 0 give 120. A base of 50 then becomes 70 after the
                            // first multiplier and 84 after the second.
                            int quotientOfBs = ((baseAmountDivisor * 100) / 20 + 100 + byteValueOrTwoSlots);
                            int baseIncrement  = baseAmount * quotientOfGame / 100;
                            int baseIncrement2 = baseIncrement * quotientOfBs / 100;

                            finalAmount = baseIncrement2;
                        } else {
                            int valueOfArmoryUpgrade = this.getUpgradeLevel(202);
                            int baseIncrement = 0;
                            if (valueOfArmoryUpgrade > 0) {
                                // Each level of upgrade 202 adds 10% of the base: base 40 at level
                                // 3 gives 52. The item stat then adds its own percent of the base,
                                // not of the raised value.
                                baseIncrement = baseAmount + ((valueOfArmoryUpgrade * 10) * baseAmount) / 100;
                            } else {
                                baseIncrement = baseAmount;
                            }
                            int byteValueOrTwoSlots = sumItemStat(70, Item.getEquipSlot(totalItems), false);
                            int baseIncrement2 = baseIncrement + byteValueOrTwoSlots * baseAmount / 100;

                            finalAmount = baseIncrement2;
                        }
                        applyHit(finalAmount);
                        GameScene.player.showMessage("HPが " + finalAmount + " 回復。");
                        queueEvent(finalAmount, -16711936);

                        playEffect(5035, position);

                        GameScene.game.sendEffect(screenX, screenY, 5035, 1);

                        nStatus = 2;

                        break;
                    }
                    case 2: {// restore a random amount of SP
                        int range = eventData[1] - eventData[0];
                        int baseAmount = eventData[0];
                        baseAmount = Game.random.nextInt(range + 1) + baseAmount;
                        int baseIncrement = 0;
                        if (Game.fastMode) {
                            int baseIncrement3 = this.getDefense();
                            int valueOfChargeBaseUpgrade = this.getUpgradeLevel(300);

                            int baseAmountDivisor = this.getUpgradeLevel(547);
                            // In fast mode only the larger of upgrades 300 and 547 counts. In
                            // normal mode both add to the base.
                            int UnitIdx = Math.max(valueOfChargeBaseUpgrade, baseAmountDivisor);
                            if (UnitIdx < 0) {
                                UnitIdx = 0;
                            }

                            baseAmountDivisor = this.getUpgradeLevel(760);
                            if (baseAmountDivisor < 0) {
                                baseAmountDivisor = 0;
                            }

                            int byteValueOrTwoSlots = 0;
                            int quotientOfGame = (baseIncrement3 * 100) / 50 + 100 + (UnitIdx * 100) / 10;
                            int quotientOfBs = ((baseAmountDivisor * 100) / 20 + 100 + byteValueOrTwoSlots);
                            int baseIncrement2 = baseAmount * quotientOfGame / 100;
                            baseIncrement = baseIncrement2 * quotientOfBs / 100;
                        } else {
                            int valueOfChargeBaseUpgrade = this.getUpgradeLevel(300);
                            if (valueOfChargeBaseUpgrade > 0) {
                                baseIncrement = baseAmount + ((valueOfChargeBaseUpgrade * 10) * baseAmount) / 100;
                            } else {
                                baseIncrement = baseAmount;
                            }

                            int valueOfBoostUpgrade = this.getUpgradeLevel(547);
                            if (valueOfBoostUpgrade > 0) {
                                // Both bonuses are percentages of the unboosted base, so they add
                                // together rather than compound.
                                baseIncrement += baseAmount * (valueOfBoostUpgrade * 10) / 100;
                            }
                        }

                        addEnergy(baseIncrement);
                        GameScene.player.showMessage("SPが " + baseIncrement + " 回復。");
                        queueEvent(baseIncrement, -65536);

                        playEffect(5035, position);

                        GameScene.game.sendEffect(screenX, screenY, 5035, 1);

                        nStatus = 2;
                        break;
                    }
                    case 3: {
                        int mapId = mapItemId(eventData[0]);
                        int wonAtCoins = eventData[1];
                        queueAction(mapId, eventData[2], wonAtCoins);

                        nStatus = 2;
                        break;
                    }
                    case 4: {
                        int mapId = mapItemId(eventData[0]);
                        int wonAtCoins = 0;
                        queueAction(mapId, 0, wonAtCoins);

                        nStatus = 2;
                        break;
                    }
                    case 5: {
                        int someEventCode = eventData[0];
                        // Event codes other than 1000 and 1001 do nothing, yet the step is still
                        // marked done below.
                        switch (someEventCode) {
                            case 1000: {
                                if (!GameScene.map.suppressed) {

                                    int[] gameStrAdv = new int[2];
                                    findRandomOpenTile(gameStrAdv);

                                    GameScene.jumpX = gameStrAdv[0];
                                    GameScene.jumpY = gameStrAdv[1];
                                    GameScene.jumpRequested = true;
                                }
                                break;
                            }
                            case 1001: {
                                int currentSceneID = Game.state.stats.lastMapId;
                                short targetSubX = Game.state.stats.lastX;
                                short targetSubY = Game.state.stats.lastY;

                                // A save point on another map needs a map load first. If no entry
                                // URL exists, the unit stays put, but the message is still logged.
                                if (currentSceneID != GameScene.map.mapId) {
                                    int mapGroup = ServerClient.getInstance().getItemLevel(Game.currentMapIndex);
                                    String entryUrl = SyncWorker.buildEntryUrl(mapGroup, currentSceneID);
                                    if (entryUrl != null) {
                                        int[] entry = SyncWorker.findEntry(mapGroup, currentSceneID);
                                        int fileSize = entry[2];

                                        int yearLong = GameScene.game.serverVersion;
                                        GameScene.game.setRequest(entryUrl, fileSize, yearLong, currentSceneID);

                                        GameScene.pendingMapId = currentSceneID;
                                        GameScene.pendingMapX = targetSubX;
                                        GameScene.pendingMapY = targetSubY;
                                        // The move goes through the pending-map fields and is
                                        // applied once the requested map arrives.
                                        GameScene.pendingFacing = -1;
                                        GameScene.pendingMapMode = 0;
                                        GameScene.mapChangeRequested = true;
                                    }
                                } else {
                                    GameScene.jumpX = targetSubX;
                                    GameScene.jumpY = targetSubY;
                                    GameScene.jumpRequested = true;
                                }
                                GameScene.player.showMessage("最終セーブポイントへ移動します。");


                                break;
                            }
                        }

                        nStatus = 2;
                        break;
                    }
                    case 6: {// restore a share of max HP
                        int finalAmount = eventData[0] * this.getMaxHp() / 100;
                        if (!Game.fastMode) {
                            int baseAmountDivisor = this.getUpgradeLevel(202);
                            if (baseAmountDivisor > 0) {
                                // In normal mode each level of upgrade 202 adds 10%. Fast mode
                                // uses the plain share.
                                finalAmount = (finalAmount * (100 + baseAmountDivisor * 10)) / 100;
                            }
                        }
                        applyHit(finalAmount);
                        GameScene.player.showMessage("HPが " + finalAmount + " 回復。");
                        queueEvent(finalAmount, -16711936);

                        playEffect(5035, position);

                        GameScene.game.sendEffect(screenX, screenY, 5035, 1);

                        nStatus = 2;
                        break;
                    }
                    case 7: {// restore a share of max SP
                        int finalAmount = eventData[0] * this.getMaxEnergy() / 100;
                        if (!Game.fastMode) {
                            int valueOfChargeBaseUpgrade = this.getUpgradeLevel(300);
                            if (valueOfChargeBaseUpgrade > 0) {
                                // The two upgrades compound here. 100 SP with levels 1 and 1 gives
                                // 110, then 121.
                                finalAmount = (finalAmount * (100 + valueOfChargeBaseUpgrade * 10)) / 100;
                            }

                            int valueOfRecoverUpgrade = this.getUpgradeLevel(547);
                            if (valueOfRecoverUpgrade > 0) {
                                finalAmount = (finalAmount * (100 + valueOfRecoverUpgrade * 10)) / 100;
                            }
                        }
                        addEnergy(finalAmount);
                        GameScene.player.showMessage("SPが " + finalAmount + " 回復。");
                        queueEvent(finalAmount, -65536);

                        playEffect(5035, position);

                        GameScene.game.sendEffect(screenX, screenY, 5035, 1);

                        nStatus = 2;
                        break;
                    }
                    case 8: {
                        nStatus = 2;
                        break;
                    }

                    case 9: {
                        nStatus = 2;
                        break;
                    }
                    case 14: {
                        StorageScene.expandStorage(eventData, inventory.getItemId());
                        GameScene.player.showMessage("倉庫枠が拡張されました。");
                        nStatus = 2;
                        break;
                    }
                    case 16: {//全回復

                        GameScene.game.sendFlagA();

                        this.applyHit(getMaxHp());
                        this.addEnergy(getMaxEnergy());

                        if (this == SyncWorker.currentSlotRecord()) {
                            // only the current player's unit shows the full-heal effect

                            int effectId = 5037;

                            Walker effect = GameScene.map.spawnEffect(1, effectId);
                            if (effect != null) {
                                effect.setPosition(position);
                            }

                            GameScene.game.sendEffect(screenX, screenY, effectId, 1);
                        }

                        GameScene.player.showMessage("HPが全快。SPが全快。");

                        nStatus = 2;
                        break;
                    }
                    case 17: {
                        if (nStatus == 0) {
                            int gameStrAdv = eventData[0];

                            // Clear the reply flag before sending, so a reply left over from an
                            // earlier request cannot finish this step. The step stays at 1 until
                            // hasTarget is set again.
                            hasTarget = false;
                            if (gameStrAdv == 1005) {
                                GameScene.game.sendCommandA();
                            } else if (gameStrAdv == 1006) {
                                clearMapFlags(Game.currentMapIndex);
                                GameScene.game.sendCommandB();
                            }
                            nStatus = 1;
                        } else if (nStatus == 1) {
                            if (hasTarget) {
                                nStatus = 2;
                            }
                        }
                        break;
                    }
                    case 18: {
                        GameScene.requestSelect(eventData[0], eventData[1]);

                        nStatus = 2;
                        break;
                    }
                    case 19: {
                        if (nStatus == 0) {
                            int range = eventData[1] - eventData[0];
                            int baseAmount = eventData[0];
                            int gameStrAdv = Game.random.nextInt(range + 1) + baseAmount;

                            // Same two-phase wait as case 17: isFrozen is cleared, the counter is
                            // sent, and the step ends only after isFrozen becomes true.
                            isFrozen = false;
                            GameScene.game.sendCounter(gameStrAdv);

                            nStatus = 1;
                        } else if (nStatus == 1) {
                            if (isFrozen) {
                                nStatus = 2;
                            }
                        }
                        break;
                    }
                    case 21: {
                        int mapId = mapItemId(eventData[0]);
                        int wonAtCoins = eventData[1];
                        int tagOfSecret = eventData[2];
                        int hasFreeTradeSkill = eventData[3];
                        // A negative value is treated as 0.
                        if (hasFreeTradeSkill < 0) {
                            hasFreeTradeSkill = 0;
                        }
                        int gameProgress = calcStatusDuration(this, mapId, hasFreeTradeSkill, wonAtCoins);
                        // Nothing is queued when the computed amount is zero or less, but the step
                        // is still done.
                        if (gameProgress > 0) {
                            queueAction(mapId, tagOfSecret, gameProgress);
                        }
                        nStatus = 2;
                        break;
                    }
                }
                inventoryCounts[itemListIdx] = nStatus;
            }
        }

        // Rewards are sent once (phase 0 to 1). The sequence then waits in phase 1 until disabled2
        // is set, which moves it to phase 2.
        if (ammo2 > 0) {
            if (eventPhase == 0) {
                // Reset the reply fields before sending so that old values are not read as this
                // reply.
                armor = 0;
                disabled2 = false;
                battleBonus = 0;

                int[] ids = new int[1];
                int[] amounts = new int[1];

                ids[0] = eventSeed;
                amounts[0] = 1;

                GameScene.game.sendRewards(ammo2, effectIds2Arr, effectAmountsArr, ids, amounts);

                eventPhase = 1;
            } else if (eventPhase == 1) {
                if (disabled2) {
                    eventPhase = 2;
                }
            }
        }

        // Finishes only when every item effect is at state 2 and, if rewards exist, the reward
        // phase is 2.
        int allDone = 1;
        for (int itemListIdx = 0; itemListIdx < elmCount; itemListIdx++) {
            if (inventoryCounts[itemListIdx] != 2) {
                allDone = 0;
                break;
            }
        }

        if (ammo2 > 0 && eventPhase != 2) {
            allDone = 0;
        }

        if (allDone == 1) {
            int pendingEventTypeXMX = 1;

            // Phase 5 instead of 1 when rewards were pending and battleBonus is not 1.
            if (ammo2 > 0 && battleBonus != 1) {
                pendingEventTypeXMX = 5;
            }
            Game.state.setPhase(pendingEventTypeXMX);
            // Stops further calls from doing anything until canMove2 is set again.
            canMove2 = false;
        }
    }

    private void useItemFromBag() {
        if (Game.state.hasEvent()) {
            int itemSlot = Game.state.getEventKind();

            Item item = Game.state.getItem(itemSlot);

            int eventResult = checkEquipUse(item, false);

            if (eventResult == 1) {

                int nyuuDamage = Game.currentMapIndex;

                // Only map indexes 0 to 4 have tile tables.
                if (nyuuDamage >= 0 && 5 > nyuuDamage) {

                    boolean mapChanged = false;

                    // Clear the 6×5 map cells of type 3 that point at this slot
                    for (int y = 0; y < 6; y++) {
                        for (int x = 0; x < 5; x++) {

                            if (Game.shortcutStates[nyuuDamage][y][x] == 3 &&
                                    Game.shortcutIds[nyuuDamage][y][x] == itemSlot) {

                                Game.shortcutStates[nyuuDamage][y][x] = 0;
                                Game.shortcutTypes[nyuuDamage][y][x] = 0;
                                Game.shortcutIds[nyuuDamage][y][x] = 0;
                                Game.shortcutCounts[nyuuDamage][y][x] = 0;
                                Game.shortcutFlags[nyuuDamage][y][x] = 0;

                                mapChanged = true;
                            }
                        }
                    }

                    // The map is redrawn only when at least one cell actually changed.
                    if (mapChanged) {
                        Game.saveShortcuts();
                    }
                }

                Game.state.acquireBusyE();

                // An equipped item is taken off first
                if (itemState(itemSlot) == 1) {

                    item.setDefense(0);

                    onEquipmentChanged(item, null);

                    Game.state.logEvent(itemSlot, 0);
                }

                Game.state.consumeItem(itemSlot, item.getCount());

                // Record the change, at most 64 entries
                GameState bag = Game.state;
                short count = item.getCount();
                // Entries beyond 64 are dropped without an error, and the use still happens.
                if (64 > bag.eventCount) {
                    bag.logTypes[bag.eventCount] = 2;
                    bag.logA[bag.eventCount] = itemSlot;
                    bag.logB[bag.eventCount] = count;
                    bag.eventCount++;
                }

                Game.state.setTimerArg(eventResult);

                Game.state.releaseBusyE();
            } else {
                // A refused use only reports its result; nothing in the bag changes.
                Game.state.setTimerArg(eventResult);
            }

            Game.state.clearEvent();
        }
    }

    private void discardItem() {
        if (Game.state.hasAlarm()) {
            int itemSlot = Game.state.getAlarmKind();
            Item item = Game.state.getItem(itemSlot);

            int isEquipped = itemState(itemSlot);

            // Only an equipped item is changed here. The result tells the caller whether the item
            // was equipped (1).
            if (isEquipped == 1) {

                Game.state.acquireBusyE();

                item.setDefense(0);

                onEquipmentChanged(item, null);

                Game.state.logEvent(itemSlot, 0);

                Game.state.releaseBusyE();
            }

            // Set on every pending discard, including for items that are not equipped.
            Game.state.setAlarmTick(isEquipped);

            refreshItems();

            Game.state.clearAlarm();
        }
    }

    private void combineItems() {
        if (Game.state.isSpecialOpen()) {
            int srcSlot = Game.state.getSpecialKind();

            Item srcItem = Game.state.getItem(srcSlot);

            int opcode = Game.state.getSpecialA();

            int dstSlot = Game.state.getSpecialB();

            Item dstItem = Game.state.getItem(dstSlot);

            Item sourceItem = Game.state.getItem(srcSlot);
            Item targetItem = Game.state.getItem(dstSlot);

            int sourceItemId = sourceItem.getItemId();
            int targetItemId = targetItem.getItemId();

            // 1 = allowed, 2 = empty slot or target of the wrong category,
            // 3 = type mismatch, 4/5 = target/source already has an attachment, 6 = socket taken
            int combineResult = 0;
            // The checks run in order, so the first failing rule decides the code reported. A
            // taken socket (6) is reported before any attachment check (4/5).
            if (sourceItemId <= 0) {
                combineResult = 2;
            } else if (targetItemId <= 0) {
                combineResult = 2;
            } else {
                RecordTable sourceData = Item.getRecord(sourceItemId);
                RecordTable targetData = Item.getRecord(targetItemId);

                if (targetData.itemGrade != 3) {
                    combineResult = 2;
                }

                else if (sourceItem.getBoost(opcode) > 0) {
                    combineResult = 6;
                }

                else if (targetItem.getCount() > 0) {
                    combineResult = 4;
                } else if (sourceItem.getCount() > 0) {
                    combineResult = 5;
                } else {
                    int sourceFlags = sourceData.itemWeight;

                    int targetFlags = targetData.itemWeight;
                    boolean isRangedWeaponItem = Item.isRangedWeaponItem(sourceData);
                    if (isRangedWeaponItem) {
                        // These categories replace the source flags. When both apply, 256 wins
                        // because it is set last.
                        sourceFlags = 8;
                    }
                    boolean isSpecialConsumableItem = Item.isSpecialConsumableItem(sourceData);
                    if (isSpecialConsumableItem) {
                        sourceFlags = 256;
                    }

                    // Allowed when the source and target share at least one flag bit.
                    if ((sourceFlags & targetFlags) > 0) {
                        combineResult = 1;
                    } else {
                        combineResult = 3;
                    }
                }
            }

            int eventResult = combineResult;
            if (eventResult == 1) {

                Game.state.acquireBusyE();

                // The target's ID and attachment move into the source socket, and then one target
                // item is consumed.
                srcItem.setBoost(opcode, dstItem.getItemId(), dstItem.getCount());

                Game.state.consumeItem(dstSlot, 1);

                // Record the change, at most 64 entries
                GameState bag = Game.state;
                if (64 > bag.eventCount) {
                    bag.logTypes[bag.eventCount] = 4;
                    bag.logA[bag.eventCount] = srcSlot;
                    bag.logD[bag.eventCount] = opcode;
                    bag.logE[bag.eventCount] = dstSlot;
                    bag.eventCount++;
                }

                // The target slot is marked changed because its count dropped.
                Game.state.logEventB(dstSlot, 1);

                Game.state.releaseBusyE();
            }

            Game.state.setSpecialTick(eventResult);

            refreshItems();

            Game.state.clearSpecial();
        }
    }

    private void updateSummons() {

        // Only the current slot's unit syncs its summon count, and only when it differs from
        // equipCount.
        if (this == SyncWorker.currentSlotRecord()) {
            Game.state.expireTicks();
            int bonusMaxSummons = getEffectiveLevel();

            int i = equipCount;
            if (i != bonusMaxSummons) {
                GameScene.game.sendCounterB(bonusMaxSummons);
                setEquipCount(bonusMaxSummons);
            }
        }

        // Count the live effects. There are at most 5 slots.
        int index = 0;
        if (effects != null) {
            for (int i = 0; i < 5; i++) {
                if (effects[i] != null) {
                    index++;
                }
            }
        }

        int maxSummons = getEffectiveLevel();
        int difference = maxSummons - index;

        // Spawn effects
        if (difference > 0) {

            if (effects == null) {
                effects = new Walker[5];
            }

            int absAbilityCount = MathUtils.absInt(difference);
            int counter = 0;

            for (int i = 0; i < 5; i++) {
                if (counter == absAbilityCount) {
                    break;
                }

                if (effects[i] == null) {
                    // A failed creation is not counted, so fewer effects than needed may spawn.
                    // The next call will try again.
                    Walker effect = GameScene.map.spawnEffect(1, 10900);
                    if (effect != null) {
                        effect.setLoop(true);
                        effect.freeze();
                        effect.setPosition(position);
                        effects[i] = effect;
                        counter++;
                    }
                }
            }
        }

        // Remove effects
        else if (difference < 0) {

            // A negative difference means at least one effect exists, so effects is not null here.
            int absAbilityCount = MathUtils.absInt(difference);
            int counter = 0;

            for (int i = 0; i < 5; i++) {

                if (counter == absAbilityCount) {
                    break;
                }

                if (effects[i] != null) {
                    GameScene.map.removeEffect(effects[i]);
                    effects[i] = null;
                    counter++;
                }
            }
        }

        // Stagger the animations by 10 frames per slot (slot 3 starts at 30) whenever the set of
        // effects changed.
        if (difference != 0) {
            for (int i = 0; i < 5; i++) {
                if (effects[i] != null) {
                    int offset = i * 10;
                    effects[i].setFrame(offset);
                }
            }
        }
    }

    private int boardCount;
    private int activeSkill2;
    private int lastGridX, lastGridY;
    private boolean isEngaged, isBoosted;
    private int critRolled;
    private boolean evadeRolled;
    private int aiMode;

    private Vector3 lastPosition = new Vector3();

    // === Statics and item effect rules ===
    private static Vector3 scratchVector = new Vector3();

    private boolean cachedFlag = false;
    protected int lastShotTime;

    // === Flags ===
    protected boolean attacking = false;
    private boolean boosted = false;

    // === Stats ===
    private int energy3, ammo3, clip, pendingActions;

    // === Runtime state ===
    private Unit mount;





    // === Identity ===


    private Walker[] boardSlots = new Walker[81];

    private boolean hasTarget() {
        return findReadyIndex() != -1;
    }

    private void resetCombatState() {
        attacking = false;
        attackStep = 0;
        lastShotTime = 0;
        shotTimeLimit = 0;
        boosted = false;
    }

    private void updateRally() {
        Unit2 player;
        // Rally tracking runs only for the current slot's unit.
        if (this == SyncWorker.currentSlotRecord()) {
            if (hasEffectFlag(75)) {
                cachedFlag = hasEffectFlag(75);
                // Kind 13 tracks up to five linked units in counters; an entry is cleared when its
                // unit is missing or dead, and the slots are reset once none remain.
                if (job == 13) {
                    boolean anyActive = false;
                    for (int i = 0; i < 5; i++) {
                        if (counters[i] > 0) {
                            player = GameScene.findPlayer(counters[i]);
                            if (player == null || player.getHealth() <= 0)
                                counters[i] = 0;
                            if (counters[i] > 0)
                                anyActive = true;
                        }
                    }
                    // Effect 75 is checked again so slots are reset only while the effect is still
                    // present.
                    if (!anyActive && hasEffectFlag(75))
                        resetSlots();
                } else {
                    player = GameScene.findPlayer(bonusBs);
                    if (player != null) {
                        if (player.getHealth() <= 0)
                            resetSlots();
                    } else {
                        // A missing linked unit clears bonusBs before resetting, so the id is not
                        // looked up again.
                        bonusBs = 0;
                        if (hasEffectFlag(75))
                            resetSlots();
                    }
                }
            } else {
                if (job == 13)
                    resetSlots();
                else if (cachedFlag) {
                    cachedFlag = false;
                    if (bonusBs > 0)
                        GameScene.game.deselectUnit(bonusBs);
                }
            }
        }
    }

    /** True if a placed kind-18 unit stands next to this one and either of them has a positive move speed. */
    private boolean hasNearbyHealer() {
        if (!isAtPosition())
            return false;
        if (job == 18) {
            int myRange = getMoveSpeed();
            int myX = getTileX(), myY = getTileY();
            HashIndex index = GameScene.map.entityList;
            int iter = index.allocate();
            Unit2 other = (Unit2) index.findEntry(iter, 1);
            // Scan stops at the first qualifying neighbour, leaving other non-null; a full scan
            // without a match ends with other == null, which is what the return tests.
            while (other != null) {
                if (this == other || !other.isActive() || other.getHealth() <= 0) {
                    other = (Unit2) index.findEntry(iter, 1);
                    continue;
                }
                int dx = other.getTileX() - myX;
                int dy = other.getTileY() - myY;
                // Adjacency includes diagonals: both tile offsets must be within 1, so the eight
                // surrounding tiles qualify.
                if (1 >= MathUtils.absInt(dx) && 1 >= MathUtils.absInt(dy) && other.job == 18 && other.isAtPosition()) {
                    int otherRange = other.getMoveSpeed();
                    if (myRange > 0 || otherRange > 0)
                        break;
                }
                other = (Unit2) index.findEntry(iter, 1);
            }
            // The iterator must be released on every path out of the loop, including the early
            // break, or the index keeps the slot allocated.
            index.release(iter);
            return other != null;
        }
        return false;
    }

    private void faceTarget() {
        // scratchVector is a shared static; it must be assigned before this runs or the call
        // fails, and any other user of it sees the value overwritten.
        scratchVector.set(position.x - lastPosition.x, 0.0f, position.z - lastPosition.z);
        // Heading comes from the displacement between the current position and lastPosition on the
        // x/z plane only; the 90-degree offset and negated atan2 convert it into the angle
        // convention normalizeAngle expects. If the two positions are equal the vector is zero and
        // the result depends on atan2(0, 0).
        energy3 = (int) Utils.normalizeAngle(-Utils.atan2Degrees(scratchVector.x, scratchVector.z) + 90.0f);
    }

    /** Range bonus from effects 21 and 29. */
    private int getBonusRange() {
        int total = 0;
        int tier = getEffectValue(21);
        if (tier > 0)
            total += 1 + (tier - 1) * 1;
        int boost = getEffectValue(29);
        if (boost > 0)
            total += boost * 1;
        return total;
    }

    /** Move speed: upgrade 671 for the current slot's unit, else the stored value. */
    private int getMoveSpeed() {
        // For the current slot's unit speed comes from upgrade 671; others use armorBonus2,
        // widened from short.
        return this == SyncWorker.currentSlotRecord() ? getUpgradeLevel(671) : armorBonus2;
    }

    private int getArmor2() {
        int total = 0;
        total += sumItemBonus(16, false);
        total += sumThresholdBonus(112, false);
        return total;
    }

    private int getBonusHp() {
        int total = 0;
        int tier = getEffectValue(20);
        // Tier 1 gives 5 HP, each further tier 5 more: tier 4 gives 20.
        if (tier > 0)
            total += 5 + (tier - 1) * 5;
        return total;
    }

    private int getBonusSight() {
        int total = 0;
        int raw = getEffectValue(63);
        if (raw > 0)
            total += raw;
        return total;
    }

    /** Reset all static combat-system state. */
    public static void resetStaticState() {
        boardReady = false;
        bonusAttack = 0;
        bonusDefense = 0;
        bonusSpeed = 0;
        cachedTimestamp = 0;
    }

    /**
     * Only the current slot's unit draws on inventory stats; every other unit gets 0. Result is
     * the sum of amount * weight over matching keys from each item and its boosts.
     */
    private int sumItemStat2(int mode, int key, boolean cursed) {
        if (this != SyncWorker.currentSlotRecord())
            return 0;
        int total = 0;
        int count = Game.state.getCapacity();
        for (int i = 0; i < count; i++) {
            Item item = Game.state.getItem(i, cursed);
            if (item == null || item.getDefenseValue() <= 0)
                continue;
            int itemId = item.getItemId();
            if (itemId == 0)
                continue;
            RecordTable record = Item.getRecord(itemId);
            if (record == null)
                continue;
            byte quantity = item.getQuality();
            if (quantity <= 0)
                continue;
            int n = record.collectType13(mode);
            for (int j = 0; j < n; j++) {
                // RecordTable.scratch is shared and refilled by each collectType13 call, so its
                // rows must be read before the next record is collected.
                int amount = RecordTable.scratch[j][0];
                int code = RecordTable.scratch[j][1];
                int keyCheck = RecordTable.scratch[j][2];
                int weight = RecordTable.scratch[j][3];
                if (keyCheck == key) {
                    // Code 1060 scales down as quality rises: with quality 7 and amount 3 the
                    // result is 7 - 3 + 1 = 5, clamped at 0 when amount exceeds quality + 1. Code
                    // 1061 caps the amount at the item's quality. Any other code contributes
                    // nothing.
                    if (code == 1060) {
                        amount = quantity - amount + 1;
                        if (amount <= 0)
                            amount = 0;
                    } else if (code == 1061) {
                        if (amount >= quantity)
                            amount = quantity;
                    } else
                        amount = 0;
                    total += amount * weight;
                }
            }
            // Up to four boost slots per item are scanned; an empty or non-positive boost id is
            // skipped.
            for (int j = 0; j < 4; j++) {
                short boost = item.getBoost(j);
                if (boost <= 0)
                    continue;
                RecordTable srec = Item.getRecord(boost);
                if (srec == null)
                    continue;
                n = srec.collectType13(mode);
                for (int k = 0; k < n; k++) {
                    int amount = RecordTable.scratch[k][0];
                    int code = RecordTable.scratch[k][1];
                    int keyCheck = RecordTable.scratch[k][2];
                    int weight = RecordTable.scratch[k][3];
                    if (keyCheck != key)
                        continue;
                    // Boost records are scored against the parent item's quality, not a quality of
                    // their own, using the same 1060/1061 rules as the base record.
                    if (code == 1060) {
                        amount = quantity - amount + 1;
                        if (amount <= 0)
                            amount = 0;
                    } else if (code == 1061) {
                        if (amount >= quantity)
                            amount = quantity;
                    } else
                        amount = 0;
                    total += amount * weight;
                }
            }
        }
        return total;
    }

    /** True if player owns the specific paired-equipment set bonus. */
    private static boolean hasPairedSetBonus() {
        Item wep1 = findItemByMask(64, false);
        Item wep2 = findItemByMask(32, false);
        Item ring1 = findItemByMask(256, false);
        Item ring2 = findItemByMask(512, false);
        if (wep1 == null || wep2 == null)
            return false;
        if (wep1.getItemId() != 2897 || wep2.getItemId() != 3165)
            return false;
        if (ring1 != null && ring1.getItemId() == 3060)
            return true;
        if (ring2 != null && ring2.getItemId() == 3060)
            return true;
        return false;
    }

    private static boolean hasWeaponPair() {
        Item wep = findItemByMask(1, false);
        Item ring = findItemByMask(8, false);
        return wep != null && ring != null && wep.getItemId() == 2664 && ring.getItemId() == 1262;
    }

    private int getWeaponRange() {
        boolean player = this == SyncWorker.currentSlotRecord();
        // Non-player units always use range 1.
        if (!player)
            return 1;
        Item flagged = null;
        // Only the first 100 inventory positions are searched; the first category-1 item with bit
        // 8 set in its defense flags is used.
        for (int i = 0; i < 100; i++) {
            Item item = Game.state.getItem(i);
            if (item == null)
                continue;
            int itemId = item.getItemId();
            if (itemId == 0)
                continue;
            short flags = item.getDefenseValue();
            if (flags <= 0)
                continue;
            if (Item.getCategory(itemId) != 1 || (flags & 8) <= 0)
                continue;
            flagged = item;
            break;
        }
        if (flagged == null)
            return 1;
        RecordTable record = Item.getRecord(flagged.getItemId());
        // record is used without a null check, so the flagged item's id must resolve to a record.
        byte slot = record.itemSlot;
        // For item speed 11 the range becomes slot plus the higher of upgrades 401 and 675; with
        // slot 2 and tier 3 the result is 1 + 2 + 2 = 5.
        if (record.itemSpeed == 11) {
            int a = getUpgradeLevel(401);
            int b = getUpgradeLevel(675);
            int tier = a > b ? a : b;
            if (tier > 0)
                return 1 + (tier - 1) * 1 + slot;
        }
        return slot;
    }

    /** Roll for auto-cast spells (equip, crit, trigger, aura, ranged). */
    private void chooseSpell() {
        if (getEffectValue(118) != 0)
            return;
        int tier;
        // Chances are out of 10000, so tier 1 triggers 7% of the time and tier 10 triggers 20%.
        int[] autoHeal = new int[] { 700, 800, 1000, 1100, 1300, 1400, 1600, 1700, 1900, 2000 };
        tier = getUpgradeLevel(661);
        // Tiers outside 1..10 would index outside autoHeal, hence the range check.
        if (tier > 0 && tier <= 10) {
            int maxCount = 3;
            // The auto-heal roll applies only while maxActions is at most 3.
            if (maxActions <= maxCount && Game.random.nextInt(10000) < autoHeal[tier - 1]) {
                tier = getUpgradeLevel(602);
                dodgeBonus = 602;
                maxHpBase = tier;
                maxSpBase = 0;
            }
        }
        int found = 0;
        int[][] table = new int[10][3];
        int slotCount = collectMoveHits(21);
        for (int i = 0; i < slotCount; i++) {
            // Entries from effect 21 and the stacked effect 118 are merged through addTableEntry;
            // stacked values are multiplied by their stack count.
            found = addTableEntry(table, found, effectRules[i][0], effectRules[i][1], effectRules[i][2]);
        }
        int stackCount = collectMoveEffects(118);
        for (int i = 0; i < stackCount; i++) {
            found = addTableEntry(table, found, effectRules[i][0], effectRules[i][1] * effectCounts[i], effectRules[i][2]);
        }
        for (int i = 0; i < found; i++) {
            // Actions 302, 305 and 308 gain 30 per quality point of item 1249 in mask slot 8 to
            // their rate; quality 5 adds 150, which is 1.5%.
            if ((table[i][0] == 302) || (table[i][0] == 305) || (table[i][0] == 308)) {
                Item item = findItemByMask(8, false);
                if (item != null && item.getItemId() == 1249) {
                    byte quality = item.getQuality();
                    table[i][2] = 30 * quality + table[i][2];
                }
            }
        }
        int action;
        int action_value;
        int act_rate;
        for (int i = 0; i < found; i++) {
            action = table[i][0];
            action_value = table[i][1];
            act_rate = table[i][2];
            // The first entry that passes its roll wins and later entries are not tried.
            if (Game.random.nextInt(10000) < act_rate) {
                dodgeBonus = action;
                maxHpBase = action_value;
                maxSpBase = 0;
                break;
            }
        }
        int spd, hp;
        // The item-pair fallbacks are tried only when no earlier roll set dodgeBonus.
        if (dodgeBonus == 0) {
            Item item1 = findItemByMask(8, false);
            Item item2 = findItemByMask(16, false);
            if (item1 != null && item1.getItemId() == 2351 && item2 != null && item2.getItemId() == 2505) {
                spd = getTotalSpeed(false, false);
                // A speed of 40 or more doubles the chance from 5% to 10%.
                act_rate = 40 <= spd ? 1000 : 500;
                if (Game.random.nextInt(10000) < act_rate) {
                    dodgeBonus = 308;
                    maxHpBase = 3;
                    maxSpBase = 0;
                }
            } else if (item1 != null && item1.getItemId() == 1260 && Game.random.nextInt(10000) < 700) {
                action = 302;
                int rand = Game.random.nextInt(10000);
                // About 30% of triggers switch action 302 to 303.
                if (rand < 3000)
                    action = 303;
                byte quality = item1.getQuality();
                action_value = 1;
                if (10 <= quality)
                    action_value = 5;
                else if (7 <= quality)
                    action_value = 3;
                dodgeBonus = action;
                maxHpBase = action_value;
                maxSpBase = 0;
            }
        }
        Item firstItem = findItemByMask(8, false);
        Item secondItem = findItemByMask(16, false);
        // This pair is checked even after another spell was chosen, and a success overwrites that
        // choice.
        if (firstItem != null && secondItem != null && firstItem.getItemId() == 2356 && secondItem.getItemId() == 2501) {
            byte quality = firstItem.getQuality();
            // Chance is 100 + 100 * quality out of 10000; quality 9 gives 10%.
            int act_id = 100 + 100 * quality;
            if (Game.random.nextInt(10000) < act_id) {
                dodgeBonus = 514;
                maxHpBase = 1;
                maxSpBase = 0;
            }
        }
        tier = getUpgradeLevel(443);
        if (tier > 0) {
            spd = getItemElement(false, 8);
            hp = getItemElement(false, 16);
            if (spd == 11 && hp == 14) {
                int act_id;
                act_rate = 100;
                act_rate += 30 * getAttackRating(false, false);
                if (Game.random.nextInt(10000) < act_rate) {
                    // Level is baseHit rounded up to tens, divided by ten, capped at the tier:
                    // baseHit 25 with tier 5 gives 3.
                    act_id = (baseHit + 9) / 10;
                    if (tier < act_id)
                        act_id = tier;
                    dodgeBonus = 443;
                    maxHpBase = act_id;
                    maxSpBase = 1;
                }
            }
        }
    }

    /** Roll for a passive action from effect table 37. */
    private void chooseIdleAction() {
        if (getEffectValue(118) != 0)
            return;
        // collectMoveHits fills the shared static effectRules and returns how many rows are valid.
        int rand_end = collectMoveHits(37);
        int action;
        int action_value;
        int act_rate;
        for (int rand_ind = 0; rand_ind < rand_end; rand_ind++) {
            action = effectRules[rand_ind][0];
            action_value = effectRules[rand_ind][1];
            act_rate = effectRules[rand_ind][2];
            if (Game.random.nextInt(10000) < act_rate) {
                homeX = action;
                homeY = action_value;
                break;
            }
        }
    }

    private void castTriggeredSpells() {
        // guarded is consumed here, so triggered spells fire at most once per set of the flag.
        if (guarded) {
            guarded = false;
            int act_id, act_val, act_rate;
            int rand_ind, rand_end;
            boolean action_cast = false;
            if (mount != null && getEffectValue(118) == 0) {
                rand_end = collectMoveHits(69);
                for (rand_ind = 0; rand_ind < rand_end; rand_ind++) {
                    act_id = effectRules[rand_ind][0];
                    act_val = effectRules[rand_ind][1];
                    act_rate = effectRules[rand_ind][2];
                    if (Game.random.nextInt(10000) < act_rate) {
                        applyAction(act_id, act_val, mount, 0, 0, 0, false, false, false, false);
                        break;
                    }
                }
            }
            if (getEffectValue(118) == 0) {
                rand_end = collectMoveHits(22);
                for (rand_ind = 0; rand_ind < rand_end; rand_ind++) {
                    act_id = effectRules[rand_ind][0];
                    act_val = effectRules[rand_ind][1];
                    act_rate = effectRules[rand_ind][2];
                    if (Game.random.nextInt(10000) < act_rate) {
                        applyAction(act_id, act_val, this, 0, 0, 0, false, false, false, false);
                        action_cast = true;
                        break;
                    }
                }
                // The twin-ring fallback has a 1% chance and runs only if no rule from effect 22
                // fired.
                if (!action_cast && hasTwinRing(false) && Game.random.nextInt(10000) < 100) {
                    act_id = 504;
                    act_val = 5;
                    applyAction(act_id, act_val, this, 0, 0, 0, false, false, false, false);
                }
            }
        }
    }

    private void castAuraSpells() {
        // hasPendingTarget is cleared first so the aura runs once per pending target.
        if (hasPendingTarget) {
            hasPendingTarget = false;
            int rand_end;
            int act_id, act_val, act_rate;
            if (hasEffectFlag(51)) {
                queueAction(51, 0, 0);
            }
            if (target != null) {
                int[][] table = new int[10][3];
                int slotCount = collectMoveHits(31);
                int found = 0;
                for (int i = 0; i < slotCount; i++) {
                    found = addTableEntry(table, found, mapItemId(effectRules[i][0]), effectRules[i][1], effectRules[i][2]);
                }
                int stackCount = collectMoveEffects(126);
                for (int i = 0; i < stackCount; i++) {
                    found = addTableEntry(table, found, mapItemId(effectRules[i][0]), effectRules[i][1] * effectCounts[i], effectRules[i][2]);
                }
                for (int i = 0; i < found; i++) {
                    act_id = table[i][0];
                    act_val = table[i][1];
                    act_rate = table[i][2];
                    int amount = rollStatusEffect(target, act_id, act_val, act_rate);
                    if (amount > 0) {
                        int slotId = 0;
                        // Action id 3 is queued under slot 22; all other ids use their own slot.
                        if (act_id == 3) {
                            slotId = 22;
                        } else {
                            slotId = act_id;
                        }
                        target.queueAction(slotId, 1, amount);
                        // Only the first successful roll is queued on the target.
                        break;
                    }
                }
                if (this == SyncWorker.currentSlotRecord()) {
                    act_id = 2276;
                    rand_end = 9;
                    Item item = findItemByMask(8, false);
                    if (item != null && item.getItemId() == act_id) {
                        int quality = item.getQuality();
                        // Item 2276 needs quality 9 or higher, then has a 10% chance to affect
                        // allies.
                        if (rand_end <= quality) {
                            act_rate = 1000;
                            if (Game.random.nextInt(10000) < act_rate) {
                                int myX = getTileX();
                                int myY = getTileY();
                                int dx, dy, act_id2;
                                HashIndex index = GameScene.map.entityList;
                                int iter = index.allocate();
                                Unit player = (Unit) index.findEntry(iter, 3);
                                while (player != null) {
                                    if (!player.isAlive()) {
                                        player = (Unit) index.findEntry(iter, 3);
                                        continue;
                                    }
                                    if (player == this) {
                                        player = (Unit) index.findEntry(iter, 3);
                                        continue;
                                    }
                                    // Enemies are skipped; allies within 4 tiles on both axes are
                                    // candidates.
                                    if (isFriendOf(player)) {
                                        player = (Unit) index.findEntry(iter, 3);
                                        continue;
                                    }
                                    dx = myX - player.getTileX();
                                    dy = myY - player.getTileY();
                                    if (4 >= MathUtils.absInt(dx) && 4 >= MathUtils.absInt(dy)) {
                                        act_id2 = 24;
                                        act_rate = calcAccuracy(10000, player);
                                        int amount = calcSpeedScore(player);
                                        // Each ally rolls separately against its own accuracy and
                                        // needs a positive speed score.
                                        if (amount > 0 && Game.random.nextInt(10000) < act_rate) {
                                            player.queueAction(act_id2, 1, amount);
                                        }
                                    }
                                    player = (Unit) index.findEntry(iter, 3);
                                }
                                index.release(iter);
                            }
                        }
                    }
                }
            }
        }
    }

    private void chooseRangedSpell() {
        int slotCount = collectMoveHits(43);
        for (int i = 0; i < slotCount; i++) {
            int act_id = mapItemId(effectRules[i][0]);
            int amount = rollStatusEffect(this, act_id, effectRules[i][1], effectRules[i][2]);
            if (amount > 0) {
                // Same id remapping as the aura table: 3 becomes 22.
                castCount = (act_id == 3) ? 22 : act_id;
                critBonus = 1;
                lastX = amount;
                break;
            }
        }
    }

    // === Special abilities ===

    private void rollCritical2() {
        int rat_activation = 0;

        rat_activation += sumItemBonus(51, false);

        rat_activation += sumLevelBonus(85, false);
        // Crit chance is the sum of item and level bonuses out of 10000.
        if (Game.random.nextInt(10000) < rat_activation) {
            critical2 = true;
        }
    }

    private void rollEvade() {
        int rat_activation = 0;

        if (getEffectValue(40) > 0 || getEffectValue(41) > 0) {
            // Effects 40 or 41 give only 10/10000, a 0.1% evade chance.
            rat_activation += 10;
        }
        if (Game.random.nextInt(10000) < rat_activation) {
            evaded = true;
        }
    }

    private void updateSkillEffects() {
        int skill_id = 0, i, skill_level;
        // Skill lookup tries frameIds, then altIds, then animationFrames; ids 86 and 91 are
        // skipped, and for animationFrames only levels 1..10 count.
        for (i = 0; i < 5; i++) {
            int sid = frameIds[i];
            if (sid == 86)
                continue;
            skill_level = getEffectValue(sid);
            if (skill_level > 0) {
                skill_id = sid;
                break;
            }
        }
        if (skill_id == 0) {
            for (i = 0; i < 5; i++) {
                int sid = effectFrameIds[i];
                if (sid == 91)
                    continue;
                skill_level = getEffectValue(sid);
                if (skill_level > 0) {
                    skill_id = sid;
                    break;
                }
            }
        }
        if (skill_id == 0) {
            for (i = 0; i < 8; i++) {
                int sid = animationFrames[i];
                skill_level = getEffectValue(sid);
                if (skill_level > 0 && skill_level <= 10) {
                    skill_id = sid;
                    break;
                }
            }
        }
        if (skill_id != 0) {
            // Switching to a different skill releases the old board before a new one is built.
            if (skill_id != activeSkill2)
                releaseBoard();
            int j;
            int myX = getTileX(), myY = getTileY();
            // The board is built only when none is active; boardSlots holds 81 entries, so
            // category must be at most 9.
            if (activeSkill2 == 0) {
                int effectSkill = findItemForCode(skill_id);
                SkillData skill = SkillTable.getSkill(effectSkill);
                if (skill == null) {
                    return;
                }
                int cat = skill.category;
                for (i = 0; i < cat; i++) {
                    for (j = 0; j < cat; j++) {
                        // Slots are stored row-major: index = row * size + column.
                        int effIndex = i * cat + j;
                        int effectId = skill.rangeMax;
                        if (effectSkill == 472) {
                            int[] effects = new int[] { 15803, 15804, 15805 };
                            effectId = effects[Game.random.nextInt(effects.length)];
                        } else if (effectSkill == 468 || effectSkill == 488) {
                            int[] effects = new int[] { 15876, 15877, 15878 };
                            effectId = effects[Game.random.nextInt(effects.length)];
                        } else if (effectSkill == 476 || effectSkill == 496) {
                            int[] effects = new int[] { 15801, 15851 };
                            effectId = effects[Game.random.nextInt(effects.length)];
                        }
                        boardSlots[effIndex] = GameScene.map.spawnEffect(1, effectId);
                        if (boardSlots[effIndex] != null) {
                            boardSlots[effIndex].setLoop(true);
                            boardSlots[effIndex].freeze();
                            FrameSet spriteDef = Game.getFrameSet(effectId);
                            if (spriteDef != null) {
                                int frameCount = spriteDef.getFrameCount();
                                // A random starting frame keeps neighbouring effects out of step;
                                // frameCount must be positive.
                                boardSlots[effIndex].setFrame(Game.random.nextInt(frameCount));
                            }
                        }
                    }
                }
                boardCount = cat;
                activeSkill2 = skill_id;
                // -1 forces the first placement pass below.
                lastGridX = -1;
                lastGridY = -1;
            }
            // Effects are moved only when the unit changes tile; the grid is centred on the unit,
            // so size 3 spans offsets -1 to +1.
            if (myX != lastGridX || myY != lastGridY) {
                for (i = 0; i < boardCount; i++) {
                    for (j = 0; j < boardCount; j++) {
                        int effIndex = boardCount * i + j;
                        int skillX = myX - boardCount / 2 + j;
                        int skillY = myY - boardCount / 2 + i;
                        if (boardSlots[effIndex] != null) {
                            boardSlots[effIndex].setTile(skillX, skillY);
                        }
                    }
                }
                lastGridX = myX;
                lastGridY = myY;
            }
            if (isSpecialId(activeSkill2)) {
                for (i = 0; i < boardCount; i++) {
                    for (j = 0; j < boardCount; j++) {
                        int effIndex = boardCount * i + j;
                        int skillX = myX - boardCount / 2 + j;
                        int skillY = myY - boardCount / 2 + i;
                        final int BLOCKED = 0x10;
                        // For special skills, effects on tiles with the 0x10 flag are removed and
                        // their slot set to null, so later passes skip them.
                        if ((GameScene.map.getTileFlags(skillX, skillY) & BLOCKED) > 0) {
                            if (boardSlots[effIndex] != null) {
                                GameScene.map.removeEffect(boardSlots[effIndex]);
                                boardSlots[effIndex] = null;
                            }
                        }
                    }
                }
            }
        } else {
            releaseBoard();
        }
    }

    /** Reset move cooldown and queue stat 46. */
    private void resetMoveCooldown() {
        ammo3 = 0;
        clip = 0;
        queueAction(46, 0, 0);
    }

    private void resetSpecialCooldown() {
        pendingActions = 0;
        queueAction(59, 0, 0);
    }

    private boolean isSpecialActive() {
        return pendingActions > 0;
    }

    /** Leader syncs skill levels with source. */
    private void syncLeaderStats() {
        // Only the current slot's unit syncs.
        if (this != SyncWorker.currentSlotRecord())
            return;
        boolean hasGuardSkills = false;
        for (int i = 0; i < 8; i++) {
            int level = getEffectValue(animationFrames[i]);
            if (level > 0 && level <= 10) {
                hasGuardSkills = true;
                break;
            }
        }
        if (hasGuardSkills) {
            Unit2 gp = null;
            if (linkedUnitId > 0)
                gp = GameScene.findPlayer(linkedUnitId);
            // If the linked unit cannot be found, flagged skills are applied instead and no
            // comparison is made.
            if (gp == null) {
                applyFlaggedSkillsS();
                return;
            }
            for (int i = 0; i < 8; i++) {
                int sid = animationFrames[i];
                int val = getEffectValue(sid);
                if (val > 0) {
                    int pv = gp.getEffectValue(sid);
                    // A linked unit is expected to hold each skill at this unit's level plus 10;
                    // any mismatch queues that skill id.
                    if (pv != val + 10)
                        queueAction(sid, 0, 0);
                }
            }
        } else if (hasMidRangeSkills()) {
            Unit2 mp = null;
            if (sourceUnitId > 0)
                mp = GameScene.findPlayer(sourceUnitId);
            if (mp == null) {
                applyFlaggedSkillsS();
                return;
            }
            for (int i = 0; i < 8; i++) {
                int sid = animationFrames[i];
                int val = getEffectValue(sid);
                if (val > 0) {
                    int pv = mp.getEffectValue(sid);
                    // A source unit is expected at this unit's level minus 10.
                    if (pv != val - 10)
                        queueAction(sid, 0, 0);
                }
            }
        }
    }

    private int baseStatA;
    private int baseStatB;
    private int baseStatC;
    private int baseStatD;
    private int baseStatE;
    private int baseStatF;
    private int previewStatA;
    private int previewStatB;
    private int previewStatC;
    private int previewStatD;
    private int previewStatE;
    private int previewStatF;
    private int assistCount;
    private int dx;
    private int dy;
    private int bonusOffset = 0;

    /** Counts the sockets of the item in the given slot that hold the given type. */
    private static int countSockets(int slotMask, int socketType, boolean preview) {
        int count = 0;
        Item item = findItemByMask(slotMask, preview);
        if (item != null) {
            for (int socket = 0; socket < 4; socket++) {
                if (item.getBoost(socket) == socketType) {
                    count++;
                }
            }
        }
        return count;
    }

    private static int elementBonus(int itemId, int stat, int element) {
        return Item.getRecord(itemId).sumType11Values(stat, element);
    }

    private static Item findItemByMask(int slotMask, boolean preview) {
        int slotCount = Game.state.getCapacity();
        for (int slot = 0; slot < slotCount; slot++) {
            Item item = Game.state.getItem(slot, preview);
            if (item != null) {
                int itemId = item.getItemId();
                if (itemId != 0 && Item.isEquipment(itemId)) {
                    short mask = item.getDefenseValue();
                    // This returns the first equippable item whose slot mask shares a bit with
                    // slotMask. Slot order decides which item wins when several match.
                    if (mask != 0 && (mask & slotMask) > 0) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    /** Sums a stat over all equipped items and their boosts; only the player unit gets it. */
    private int sumItemBonus(int stat, boolean preview) {
        int total = 0;
        if (this == SyncWorker.currentSlotRecord()) {
            int slotCount = Game.state.getCapacity();
            for (int slot = 0; slot < slotCount; slot++) {
                Item item = Game.state.getItem(slot, preview);
                if (item != null && item.getDefenseValue() > 0) {
                    int itemId = item.getItemId();
                    if (itemId != 0) {
                        total += itemAttack(itemId, stat);
                        for (int b = 0; b < 4; b++) {
                            short boostId = item.getBoost(b);
                            if (boostId > 0) {
                                total += itemAttack(boostId, stat);
                            }
                        }
                    }
                }
            }
        }
        return total;
    }

    private int maxItemBonus(int stat, boolean preview) {
        if (this != SyncWorker.currentSlotRecord()) return 0;
        int max = Integer.MIN_VALUE;
        for (int i = 0, values = Game.state.getCapacity(); i < values; i++) {
            Item item = Game.state.getItem(i, preview);
            if (item == null || item.getDefenseValue() <= 0) continue;
            int typeId = item.getItemId();
            if (typeId == 0) continue;
            int v = itemMaxBonus(typeId, stat);
            if (max < v) max = v;
            for (int s = 0; s < 4; s++) {
                int boostTypeId = item.getBoost(s);
                if (boostTypeId > 0) {
                    v = itemMaxBonus(boostTypeId, stat);
                    if (max < v) max = v;
                }
            }
        }
        // With no equipped item, the value stays at MIN_VALUE and 0 is returned. Otherwise the
        // highest single value is returned, which may be negative.
        if (max == Integer.MIN_VALUE) return 0;
        return max;
    }

    private int sumElementBonus(int stat, boolean preview) {
        int total = 0;
        if (this == SyncWorker.currentSlotRecord()) {
            Item first = findItemInSlot(preview, 8);
            // Slot masks 8 and 16 choose the two items whose elements apply. Every equipped item
            // and every boost is then summed against those elements.
            int element1 = first != null ? Item.getAttributeValue(first.getItemId()) : 0;
            Item second = findItemInSlot(preview, 16);
            // 18 marks that there is no second element
            int element2 = second != null ? Item.getAttributeValue(second.getItemId()) : 18;
            // The same element on both items must be counted only once, so the second one is
            // dropped.
            if (element1 == element2) {
                element2 = 18;
            }
            int slotCount = Game.state.getCapacity();
            for (int slot = 0; slot < slotCount; slot++) {
                Item item = Game.state.getItem(slot, preview);
                if (item != null && item.getDefenseValue() > 0) {
                    int itemId = item.getItemId();
                    if (itemId != 0) {
                        total += elementBonus(itemId, stat, element1);
                        if (element2 != 18) {
                            total += elementBonus(itemId, stat, element2);
                        }
                        for (int b = 0; b < 4; b++) {
                            short boostId = item.getBoost(b);
                            if (boostId > 0) {
                                total += elementBonus(boostId, stat, element1);
                                if (element2 != 18) {
                                    total += elementBonus(boostId, stat, element2);
                                }
                            }
                        }
                    }
                }
            }
        }
        return total;
    }

    private int getStatA(boolean preview) {
        if (preview) return previewStatA;
        return baseStatA;
    }

    /** Sums effects that scale with the item quality above or up to a threshold. */
    private int sumThresholdBonus(int stat, boolean preview) {
        int total = 0;
        if (this == SyncWorker.currentSlotRecord()) {
            int slotCount = Game.state.getCapacity();
            for (int slot = 0; slot < slotCount; slot++) {
                Item item = Game.state.getItem(slot, preview);
                if (item != null && item.getDefenseValue() > 0) {
                    int itemId = item.getItemId();
                    if (itemId != 0) {
                        RecordTable record = Item.getRecord(itemId);
                        if (record != null) {
                            byte quality = item.getQuality();
                            // Items of quality zero or less skip both their own rows and their
                            // boost rows.
                            if (quality > 0) {
                                int count = record.collectType12(stat);
                                for (int e = 0; e < count; e++) {
                                    // collectType12 fills the shared RecordTable.scratch and
                                    // returns the row count. Rows must be read before the next
                                    // collect call, which overwrites them.
                                    int threshold = RecordTable.scratch[e][0];
                                    int type = RecordTable.scratch[e][1];
                                    int value = RecordTable.scratch[e][2];
                                    int steps;
                                    if (type == 1060) {
                                        // Type 1060 counts the quality steps at or above the
                                        // threshold. Example: quality 7 with threshold 5 gives 3
                                        // steps, and any quality below 5 gives 0.
                                        steps = quality - threshold + 1;
                                        if (steps <= 0) {
                                            steps = 0;
                                        }
                                    } else if (type == 1061) {
                                        // Type 1061 counts steps up to the threshold, capped at
                                        // the item quality. Example: threshold 4 with quality 7
                                        // gives 4, and quality 2 gives 2. Any other type adds
                                        // nothing.
                                        steps = threshold;
                                        if (steps >= quality) {
                                            steps = quality;
                                        }
                                    } else {
                                        steps = 0;
                                    }
                                    total += steps * value;
                                }
                                for (int b = 0; b < 4; b++) {
                                    short boostId = item.getBoost(b);
                                    if (boostId > 0) {
                                        RecordTable boostRecord = Item.getRecord(boostId);
                                        if (boostRecord != null) {
                                            int boostCount = boostRecord.collectType12(stat);
                                            for (int e = 0; e < boostCount; e++) {
                                                int threshold = RecordTable.scratch[e][0];
                                                int type = RecordTable.scratch[e][1];
                                                int value = RecordTable.scratch[e][2];
                                                int steps;
                                                if (type == 1060) {
                                                    // Boost rows use the quality of the item they sit
                                                    // in, not a quality of their own.
                                                    steps = quality - threshold + 1;
                                                    if (steps <= 0) {
                                                        steps = 0;
                                                    }
                                                } else if (type == 1061) {
                                                    steps = threshold;
                                                    if (steps >= quality) {
                                                        steps = quality;
                                                    }
                                                } else {
                                                    steps = 0;
                                                }
                                                total += steps * value;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return total;
    }

    private int getStatB(boolean preview) {
        if (preview) return previewStatB;
        return baseStatB;
    }

    /** Sums flat effects whose quality condition (at least / at most a threshold) holds. */
    private int sumLevelBonus(int stat, boolean preview) {
        int total = 0;
        if (this == SyncWorker.currentSlotRecord()) {
            int slotCount = Game.state.getCapacity();
            for (int slot = 0; slot < slotCount; slot++) {
                Item item = Game.state.getItem(slot, preview);
                if (item != null && item.getDefenseValue() > 0) {
                    int itemId = item.getItemId();
                    if (itemId != 0) {
                        RecordTable record = Item.getRecord(itemId);
                        if (record != null) {
                            byte quality = item.getQuality();
                            int count = record.collectType12(stat);
                            for (int e = 0; e < count; e++) {
                                int threshold = RecordTable.scratch[e][0];
                                int type = RecordTable.scratch[e][1];
                                int value = RecordTable.scratch[e][2];
                                if (type == 1060) {
                                    // Type 1060 adds a flat value once the quality reaches the
                                    // threshold. Type 1061 adds it while the quality is at most
                                    // the threshold. Other types add nothing.
                                    if (threshold <= quality) {
                                        total += value;
                                    }
                                } else if (type == 1061 && quality <= threshold) {
                                    total += value;
                                }
                            }
                            for (int b = 0; b < 4; b++) {
                                short boostId = item.getBoost(b);
                                if (boostId > 0) {
                                    RecordTable boostRecord = Item.getRecord(boostId);
                                    if (boostRecord != null) {
                                        int boostCount = boostRecord.collectType12(stat);
                                        for (int e = 0; e < boostCount; e++) {
                                            int threshold = RecordTable.scratch[e][0];
                                            int type = RecordTable.scratch[e][1];
                                            int value = RecordTable.scratch[e][2];
                                            if (type == 1060) {
                                                if (threshold <= quality) {
                                                    total += value;
                                                }
                                            } else if (type == 1061 && quality <= threshold) {
                                                total += value;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return total;
    }

    private int getDerivedStatC(boolean preview) {
        int derivedC = 0;
        {
            int base = 0;
            base += sumItemBonus(6, preview);
            base += sumLevelBonus(127, preview);
            if (isPairSetOne(preview)) base += 3;
            derivedC = base;
        }
        return derivedC;
    }

    /** Sums effects that are active during a time-of-day window given as HHMM start and end. */
    private int timeWindowBonus(int stat, boolean preview) {
        int result = 0;
        if (this != SyncWorker.currentSlotRecord()) return result;
        int timeSeconds = 0;
        for (int i = 0, a = Game.state.getCapacity(); i < a; i++) {
            Item item = Game.state.getItem(i, preview);
            if (item == null || item.getDefenseValue() <= 0) continue;
            int typeId = item.getItemId();
            if (typeId == 0) continue;

            RecordTable r = Item.getRecord(typeId);
            if (r == null) continue;

            int n = r.collectType12(stat);
            for (int e = 0; e < n; e++) {
                int startMin = RecordTable.scratch[e][0];
                int endMin = RecordTable.scratch[e][1];
                int val = RecordTable.scratch[e][2];
                // The clock is read once, and only when the first effect needs it, so every item
                // and boost is tested against the same time. A played time of zero or less is read
                // again on each effect.
                if (timeSeconds <= 0) timeSeconds = GameScene.getPlayedSeconds();
                // Shifts the played seconds by nine hours and wraps to one day, so the comparison
                // runs on a 0..86399 clock. Example: 50000 s gives (50000 + 32400) % 86400 =
                // 82400, which is 22:53:20.
                int time = (timeSeconds + 9 * 3600) % 86400;
                // Converts an HHMM value to seconds of the day. Example: 1730 gives 17*3600 +
                // 30*60 = 63000. A value of 2400 wraps to 0.
                int s = ((startMin / 100) * 3600 + (startMin % 100) * 60) % 86400;
                int s2 = ((endMin / 100) * 3600 + (endMin % 100) * 60) % 86400;
                // When start is not below end, the window crosses midnight and matches either side
                // of it. Example: 2200 to 0600 matches 23:00 and 05:00 but not 12:00. Equal start
                // and end match every time. Start is inclusive and end is exclusive.
                if (s < s2 ? (s <= time && time < s2) : (s <= time || time < s2)) {
                    result += val;
                }
            }
            for (int sl = 0; sl < 4; sl++) {
                int typeId2 = item.getBoost(sl);
                if (typeId2 > 0 && (r = Item.getRecord(typeId2)) != null) {
                    n = r.collectType12(stat);
                    for (int e = 0; e < n; e++) {
                        int startMin2 = RecordTable.scratch[e][0];
                        int endMin2 = RecordTable.scratch[e][1];
                        int val2 = RecordTable.scratch[e][2];
                        if (timeSeconds <= 0) timeSeconds = GameScene.getPlayedSeconds();
                        // This repeats the same nine-hour shift and HHMM window test for boost
                        // records, so both parts must change together.
                        int time2 = (timeSeconds + 9 * 3600) % 86400;
                        int s3 = ((startMin2 / 100) * 3600 + (startMin2 % 100) * 60) % 86400;
                        int s4 = ((endMin2 / 100) * 3600 + (endMin2 % 100) * 60) % 86400;
                        if (s3 < s4 ? (s3 <= time2 && time2 < s4) : (s3 <= time2 || time2 < s4)) {
                            result += val2;
                        }
                    }
                }
            }
        }
        return result;
    }

    private int getStatC(boolean preview) {
        if (preview) return previewStatC;
        return baseStatC;
    }

    private int computeDerivedStatD(boolean baseOnly, boolean full) {
        int derivedD;
        if (this != SyncWorker.currentSlotRecord()) {
            derivedD = 0;
        } else {
            int base = sumItemBonus(5, full);
            int sum = 0;
            if (this == SyncWorker.currentSlotRecord()) {
                for (int i = 0, values = Game.state.getCapacity(); i < values; i++) {
                    Item item = Game.state.getItem(i, full);
                    if (item == null || item.getDefenseValue() <= 0) continue;
                    int typeId = item.getItemId();
                    if (typeId == 0) continue;
                    RecordTable r = Item.getRecord(typeId);
                    if (r == null) continue;
                    // Each row holds the stat index, threshold, type, divisor and multiplier. The
                    // row is skipped when the divisor is zero or less, so no division by zero can
                    // happen.
                    int n = r.collectType20(129);
                    for (int e = 0; e < n; e++) {
                        int statIdx = RecordTable.scratch[e][0];
                        int param = RecordTable.scratch[e][1];
                        int type = RecordTable.scratch[e][2];
                        int divisor = RecordTable.scratch[e][3];
                        int mul = RecordTable.scratch[e][4];
                        // Stats are read with baseOnly, while items are read with full, so the
                        // item set and the stat set can come from different views.
                        int statVal = getStatByIndex(statIdx, baseOnly);
                        int subtotal = 0;
                        if (divisor > 0) {
                            if (type == 1060) {
                                // Type 1060 yields statVal / divisor only when the stat reaches
                                // the threshold. Type 1061 caps the stat at the threshold first.
                                // Example: threshold 50, stat 80, divisor 10, mul 2 gives 10 for
                                // 1060 and 5*2 = 10 for 1061.
                                if (param <= statVal) subtotal = statVal / divisor;
                            } else if (type == 1061) {
                                subtotal = (param < statVal ? param : statVal) / divisor;
                            }
                        }
                        sum += subtotal * mul;
                    }
                    for (int s = 0; s < 4; s++) {
                        int boostTypeId = item.getBoost(s);
                        if (boostTypeId > 0) {
                            RecordTable boostRecord = Item.getRecord(boostTypeId);
                            if (boostRecord != null) {
                                n = boostRecord.collectType20(129);
                                for (int e = 0; e < n; e++) {
                                    int statIdx = RecordTable.scratch[e][0];
                                    int param = RecordTable.scratch[e][1];
                                    int type = RecordTable.scratch[e][2];
                                    int divisor = RecordTable.scratch[e][3];
                                    int mul = RecordTable.scratch[e][4];
                                    int statVal = getStatByIndex(statIdx, baseOnly);
                                    int subtotal = 0;
                                    if (divisor > 0) {
                                        if (type == 1060) {
                                            if (param <= statVal) subtotal = statVal / divisor;
                                        } else if (type == 1061) {
                                            subtotal = (param < statVal ? param : statVal) / divisor;
                                        }
                                    }
                                    sum += subtotal * mul;
                                }
                            }
                        }
                    }
                }
            }
            // The set bonus adds a flat 5 after all the scaled parts.
            derivedD = base + sum;
            if (hasSetBonus(full)) derivedD += 5;
        }
        return derivedD;
    }

    private void applyEffect308(Unit other) {
        // The link is made only with unit type 1 within range 3, and only when effect 68 is
        // flagged with value 1. Both units then point at each other before the selection.
        if (other.kind == 1 && PathFinder.chebyshevDistance(getTileX(), getTileY(), other.getTileX(), other.getTileY()) <= 3) {
            int stealRate = other.getEffectValue(68);
            if (other.hasEffectFlag(68) && stealRate == 1) {
                other.linkedUnitId = id;
                other.linkedUnitKind = super.kind;
                linkedUnitId = other.id;
                linkedUnitKind = other.kind;
                // The cast assumes that the other unit is a Unit2.
                GameScene.game.selectUnit(((Unit2) other).actionCount);
            }
        }
    }

    private int getStatByIndex(int index, boolean preview) {
        // Indices 0 to 5 map to stats A to F, and any other index gives 0.
        return index == 0 ? getStatA(preview) : index == 1 ? getStatB(preview) : index == 2 ? getStatC(preview)
                : index == 3 ? getStatD(preview) : index == 4 ? getStatE(preview) : index == 5 ? getStatF(preview) : 0;
    }

    private int sumBonusB(boolean preview) {
        int total;
        if (this != SyncWorker.currentSlotRecord()) {
            total = 0;
        } else {
            total = sumItemBonus(7, preview);
            if (hasSetBonus(preview)) total += 5;
        }
        return total;
    }

    private int computeWeightedMod(boolean baseOnly, boolean full) {
        int result = 0;
        {
            int base = 0;
            {
                int v = 0;
                v = getEffectValue(4);
                if (v > 0) {
                    // Effect 4 adds v + 2 to the result, and effect 5 subtracts the same amount
                    // through base. Base then shares the quarter floor that effect 52 applies.
                    int n = 1 * (v - 1) + 3;
                    result += n;
                }
            }
            {
                int v = 0;
                v = getEffectValue(5);
                if (v > 0) {
                    int n = 1 * (v - 1) + 3;
                    base -= n;
                }
            }
            {
                int v = 0;
                v = getEffectValue(19);
                if (v > 0) {
                    int n = 3 + 1 * (v - 1);
                    // The bonus is (v + 2)% of the summed stat. Example: v = 1 on 150 gives
                    // 3*150/100 = 4.
                    result += n * (getStatB(baseOnly) + getRollB() + getDerivedStatC(full)) / 100;
                }
            }
            {
                int v = 0;
                v = getEffectValue(27);
                if (v > 0) result += (1 * v);
            }
            {
                int v = 0;
                v = getEffectValue(52);
                if (v > 0) {
                    int n = 10 + 10 * (v - 1);
                    if (GameScene.map.isBattleActive() && GameScene.map.isHalved()) n /= 2;
                    int stat = getStatB(baseOnly) + getRollB() + getDerivedStatC(full);
                    // The penalty is 10% at level 1 and another 10% per level, and it is halved
                    // while the cursor is active and halved. It is floored at minus a quarter of
                    // the stat. Example: level 4 on a stat of 200 gives -80, which is clamped to
                    // -50.
                    base -= n * stat / 100;
                    // the penalty never exceeds a quarter of the stat
                    int base2 = -(stat * 25 / 100);
                    if (base < base2) base = base2;
                }
            }
            result += base;
        }
        return result;
    }

    /** Deals a share of this unit's maxHp back when the attacker carries effect 74. */
    private void applyReflectDamage(Unit attacker) {
        int level = attacker.getEffectValue(74);
        if (level > 0) {
            // The share is 13% at level 1, plus 3% per further level, of this unit's maxHp.
            // Example: level 3 with 1000 maxHp gives 19% = 190.
            int damage = ((level - 1) * 3 + 13) * maxHp / 100;
            if (damage > 0) {
                addEffect(271, damage);
            }
            // The attack is applied whenever the level is positive, even when the damage rounds to
            // 0 and no effect is added.
            performRangedAttack(this, -1, -1, 0, damage, 0, false, false, 1);
        }
    }

    private int getDistanceBonus(int distance, boolean preview) {
        int bonus = sumItemBonus(42, preview);
        // The bonus from stat 101 is added only beyond distance 3.
        return 3 < distance ? bonus + sumItemBonus(101, preview) : bonus;
    }

    private int getStatD(boolean preview) {
        if (preview) return previewStatD;
        return baseStatD;
    }

    private int computeModC(boolean baseOnly, boolean full) {
        int result = 0;
        {
            int base = 0;
            {
                int v = 0;
                v = getEffectValue(19);
                if (0 < v) {
                    int n = 3 + 1 * (v - 1);
                    result += n * (getStatE(baseOnly) + getRollE() + sumBonusA(full) + getUpgradeBonusB()) / 100;
                }
            }
            {
                int v = 0;
                v = getEffectValue(21);
                if (v > 0) result += 1 + (v - 1) * 1;
            }
            {
                int v = 0;
                v = getEffectValue(30);
                if (v > 0) result += (0 + (1 * v));
            }
            {
                int v = 0;
                v = getEffectValue(55);
                if (v > 0) {
                    // Effect 55 is capped at 5.
                    if (v < 5) result += (0 + (v * 1));
                    else result += 5;
                }
            }
            {
                int v = 0;
                v = getEffectValue(52);
                if (v > 0) {
                    int n = 10 + 10 * (v - 1);
                    if (GameScene.map.isBattleActive() && GameScene.map.isHalved()) n /= 2;
                    int stat = getStatE(baseOnly) + getRollE() + sumBonusA(full) + getUpgradeBonusB();
                    base -= n * stat / 100;
                    // the penalty never exceeds a quarter of the stat
                    int base2 = -(stat * 25 / 100);
                    if (base < base2) base = base2;
                }
            }
            result += base;
        }
        return result;
    }

    private void rollSpecialEffect(Unit target) {
        if (target.kind == 2) {
            ItemData data = BattleUnit.getMonsterData(((BattleUnit) target).typeId);
            // Monsters with data flag 0x20 are never affected.
            if (data != null && (data.flags & 0x20) > 0) {
                return;
            }
        }
        // collectMoves fills effectRules and returns its row count. Each matching rule rolls on
        // its own, so any successful roll sets blinded.
        int count = collectMoves(87);
        for (int i = 0; i < count; i++) {
            int typeId = effectRules[i][0];
            int chance = effectRules[i][1];
            if (target.getTypeId() == typeId && Game.random.nextInt(10000) < chance) {
                blinded = true;
            }
        }
    }

    private int sumAB(boolean preview) {
        int v = 0;
        if (this != SyncWorker.currentSlotRecord()) return v;
        v += sumItemBonus(8, preview);
        if (isPairSetTwo(preview)) v += 3;
        if (hasTwinRing(preview)) v += 3;
        return v;
    }

    private int computeDerivedE(boolean preview, boolean shield) {
        int derivedE = 0;
        {
            int base = 0;
            base += sumItemBonus(19, preview);
            base += sumLevelBonus(134, preview);
            base += sumThresholdBonus(111, preview);
            if (hasFullSet(preview)) base += 5;
            derivedE = base;
        }
        // A shield adds a flat 30 on top of the item total.
        return (shield ? derivedE + 30 : derivedE);
    }

    private int getStatE(boolean preview) {
        if (preview) return previewStatE;
        return baseStatE;
    }

    private int sumBonusA(boolean preview) {
        int total;
        if (this != SyncWorker.currentSlotRecord()) {
            total = 0;
        } else {
            total = sumItemBonus(9, preview);
            if (isPairSetOne(preview)) total += 3;
        }
        return total;
    }

    private int getStatF(boolean preview) {
        if (preview) return previewStatF;
        return baseStatF;
    }

    private int sumBonusC(boolean preview) {
        return this != SyncWorker.currentSlotRecord() ? 0 : sumItemBonus(10, preview);
    }

    private int sumBonusD(boolean preview) {
        return sumItemBonus(104, preview);
    }

    private int computeSpeed(boolean preview) {
        int totalWeight;
        if (this != SyncWorker.currentSlotRecord()) {
            totalWeight = shieldBonus2;
        } else {
            totalWeight = 0;
            int totalLevel = 0;
            for (int i = 0, value = Game.state.getCapacity(); i < value; i++) {
                Item item = Game.state.getItem(i, preview);
                if (item != null) {
                    int typeId = item.getItemId();
                    if (typeId != 0) {
                        RecordTable r = Item.getRecord(typeId);
                        // Only category 2 items in the 0x3f1 slots count toward this. A missing
                        // record here throws, because unlike the other loops there is no null
                        // check.
                        if (r.itemGrade == 2 && (item.getDefenseValue() & 0x3f1) > 0) {
                            totalWeight += r.itemCost;
                            totalLevel += item.getQuality();
                        }
                    }
                }
            }

            // Quality adds 0.7 per level, rounded half up. Example: total quality 5 gives (35 + 5)
            // / 10 = 4.
            totalWeight += (totalLevel * 7 + 5) / 10;
            int r6 = totalWeight;
            int r7 = 0;
            r7 += sumItemBonus(4, preview);
            r7 += sumThresholdBonus(78, preview);
            r6 += r7;
            if (hasSetBonus(preview)) r6 += 5;
            r7 = 0;
            r7 += sumItemBonus(103, preview);
            // Stat 103 scales the running total by a percentage. Example: 40 with 25 gives 40 + 10
            // = 50. Integer division truncates toward zero.
            totalWeight = (r6 + (r6 * r7) / 100);

            // Effect flag 65 forces the value to 90. The result is always capped at 90 and floored
            // at 0, and non-player units use shieldBonus2 with no cap.
            if (this.hasEffectFlag(65)) totalWeight = 90;
            if (90 < totalWeight) totalWeight = 90;
        }
        return totalWeight < 0 ? 0 : totalWeight;
    }

    private static boolean hasSetBonus(boolean preview) {
        Item head = findItemByMask(64, preview);
        Item body = findItemByMask(32, preview);
        Item weapon = findItemByMask(256, preview);
        Item subWeapon = findItemByMask(512, preview);
        // The set needs head 2897, body 3158, and 3060 in either the weapon or the sub-weapon
        // slot.
        if (head != null && body != null && (weapon != null || subWeapon != null)
                && head.getItemId() == 2897 && body.getItemId() == 3158) {
            if (weapon != null && weapon.getItemId() == 3060) return true;
            if (subWeapon != null && subWeapon.getItemId() == 3060) return true;
        }
        return false;
    }

    @Override
    protected final void updateState() {
        // Movement state is cleared on every update.
        dashing = false;
        this.dx = 0; this.dy = 0;
    }

    @Override protected final boolean checkDone() {
        return this.hasMatchingItem(119);
    }

    public final boolean showMessage(int flag, int amount) {
        switch (flag) {
            case 706:
                // The cost is 100 per unit, less 10% when upgrade 752 is active. Example: amount 5
                // gives 500, or 450 with the upgrade. Flags other than 706 always pass.
                int cost = amount * 100;
                if (getUpgradeLevel(752) > 0) cost -= cost * 10 / 100;
                return Game.state.stats.zeny >= cost;
            default:
                return true;
        }
    }

    @Override protected final boolean isReady() {
        return this.hasMatchingItem(120);
    }

	/**
	 * Shared scratch vector. It is read in update() without allocation, so update() assumes it is
	 * already assigned and is not re-entered concurrently.
	 */
	private static Vector3 moveVector = new Vector3();
	
	private int burnTicks;
	private int attackStep2;
	private int attackCounter;
	private int altKind;
	private int armorItem;
	private long experience3;
	private int hitCounter;
	private int comboCounter;
	private int idleTicks;
	private int maxHp;
	private boolean attackRequested;
	private boolean isHighlighted;
	private boolean hasFlagR;
	private boolean hasFlag2;
	private int castSkillId;
	private int castDuration;
	private Walker activeEffect;
	private boolean stopAttackPending;
	private boolean startAttackPending;
	private boolean spawnAttackPending;
	
	@Override
	public final void update(int facing, int dt)
	{
		// Dead units skip the whole tick, including regen timers, animation and position sync.
		if (!isAlive())
			return;
		
		// The pre-tick position lets regen later tell whether the unit moved this frame, using a
		// 0.01 tolerance.
		float lastX = position.x;
		float lastZ = position.z;
		
		// Clamp current HP and energy to their maximums
		if (this == SyncWorker.currentSlotRecord())
		{				
			int syncHp = getMaxHp();
			int syncArmor = getMaxEnergy();
			int clientHp = getHealth();
			int clientArmor = getEnergy();

			// Only lowers the values. diff is negative, so applyHit and addEnergy take a
			// negative amount here. For example, a max of 100 and a current of 120 gives
			// applyHit(-20).
			if (syncHp < clientHp)
			{
				int diff = syncHp - clientHp;
				applyHit(diff);
			}
			
			if (syncArmor < clientArmor)
			{
				int diff = syncArmor - clientArmor;
				addEnergy(diff);
			}
		}
		
		tickTimedEffects(dt);

		if (id == SyncWorker.clientId)
		{
			// Handle item usage
			if (Game.state.isTradeOpen())
			{
				canMove2 = false;
				for (int i = 0; i < 10; i++)
					inventoryCounts[i] = 0;
				
				int slot = Game.state.getTradeId();
				int size = Game.state.getCapacity();
				int itemId = Game.state.getItem(slot).getItemId();
				int type = Item.getSlotType(itemId);
				int weight = Item.getWeight(itemId);
				int cat = Item.getLevel(itemId);

				int action;
				boolean dead = isDead();

				// Item 229 is usable only while dead, and every other item only while alive. The
				// checks run in priority order, so a dead unit with a normal item always gets 8,
				// even when locked.
				if (dead && itemId != 229)
					action = 8;
				else if (!dead && itemId == 229)
					action = 9;
				else if (Game.locked)
					action = 1;
				else if (level < type)
					action = 3;
				else if ((1 << job & weight) == 0)
					action = 4;
				else if (cat != 2 && cat != altKind)
					action = 2;
				else
					action = 1;

				if (action == 1)
				{
					label = new String();
					int status = useItem2(slot);
					if (status == 1)
					{
						inventory.copyFrom(Game.state.getItem(slot));
						
						// When ammo2 runs out after a successful use, the slot is cleared and
						// compacted inside a single batch.
						if (ammo2 <= 0)
						{	
							Game.state.acquireBusyE();
							Game.state.setItem(slot, size);
							Game.state.moveItem(slot, size);
							Game.state.releaseBusyE();
						}
					}
					else
						Game.state.setTradeCount(status);
				}
				else
				{
					Game.state.setTradeCount(action);
				}

				// Called on every branch, so a rejected use still ends the turn.
				Game.state.clearTrade();
			}
			
			updateSummons();
			applyEquipment(false);
			resetCombatState();
			updateRally();
			runEventSteps();
		}

		// At most one pending attack flag is consumed per tick. A start request waits behind a
		// stop request, and a spawn request waits until isAtSpawn() holds.
		if (stopAttackPending)
		{
			setAttacking(false);
			stopAttackPending = false;
		}
		else if (startAttackPending)
		{
			if (actionIndex == 0 && !hasFlaggedSkillsQ() && !hasFlaggedSkillsR() && !hasFlaggedSkillsS())
				setAttacking(true);

			startAttackPending = false;
		}
		else if(spawnAttackPending && isAtMapPosition())
		{	
			if (actionIndex == 0 && !hasFlaggedSkillsQ() && !hasFlaggedSkillsR() && !hasFlaggedSkillsS())
				setAttacking(true);
			spawnAttackPending = false;
		}
		
		pruneTargets();

		if (this == SyncWorker.currentSlotRecord() && boardReady)
		{
			// Timeout at 6 seconds
			if ((int)(System.currentTimeMillis() - cachedTimestamp) > 60 * 100)
			{
				resetStaticState();
			}
			else
			{
				BattleUnit unit = (BattleUnit) GameScene.findEntity(2, bonusAttack);

				if (unit == null)
					resetStaticState();
				else
				{
					if (unit.isDead())
						resetStaticState();
					else
					{
						// Both units are placed together only after the partner accepts. Otherwise
						// the pending state stays in place until the timeout.
						if (unit.showMessageA())
						{
							setCell(bonusDefense, bonusSpeed);
							moveTo(bonusDefense, bonusSpeed);
							refreshPosition();

							unit.setCell(bonusRange, bonusLuck);
							unit.moveTo(bonusRange, bonusLuck);
							unit.refreshPosition();

							resetStaticState();
						}
					}
				}
			}
		}

		// Apply cleanups
		if (cancelPending)
		{
			clearQueuedActions();
			flushSpellChanges();
			cancelPending = false;
		}

		if (deathPending)
		{
			enterDeadState(attackFrame, critCount);
			deathPending = false;
		}

		applyPendingHp();

		// experience is used here as a pending energy drain. The whole amount is applied once and
		// then cleared.
		if (experience > 0)
		{
			addEnergy(-experience);
			experience = 0;
		}
		
		castAutoSpells();
		tryFireSkill();
		updateEffect();
		
		if (this == SyncWorker.currentSlotRecord())
		{
			if (hasEffectFlag(1) || hasEffectFlag(3) || hasEffectFlag(2))
			{
				applyFlaggedSkills();
				applyFlaggedSkillsR();
				applyFlaggedSkillsS();
			}
		}
		
		syncLeaderStats();
		
		// The default of 1 is always overwritten by one of the two branches below.
		attackRange = 1;
		
		if (dashing && targetX > 0)
			attackRange = computeFlatBonus(targetX, targetY);
		else
		{
			attackRange = getWeaponRange();
		}
		
		if (attacking)
		{
			if (isCooldownOver())
			{				
				// While the cooldown is over and attackStep is 570, actionIndex follows whether
				// the cursor is pressed.
				if (attackStep == 570)
				{
					if (!GameScene.isPressed())
						actionIndex = 3;
					else
						actionIndex = 0;
				}
				
				resetCombatState();
			}
		}
		else
			resetCombatState();

		int result = 0;

		// Each failing check clears the queue. The later checks still run against the same target,
		// so the clears can repeat. result is taken only if actionIndex is still 3 after those
		// clears.
		if (actionIndex == 3)
		{
			Unit target = (Unit)GameScene.findEntity(targetSide, targetId);

			if (target == null)
			{
				clearQueuedActions();
				flushSpellChanges();
				result = 0;
			}
			else 
			{
				if (!target.isAlive())
				{
					clearQueuedActions();
					flushSpellChanges();
				}
				
				if (target.getHealth() <= 0)
				{	
					clearQueuedActions();
					flushSpellChanges();
				}
				
				if (isCurrentPlayer())
				{	
					clearQueuedActions();
					flushSpellChanges();
				}
				
				if (!canAttack(false))
				{	
					clearQueuedActions();
					flushSpellChanges();
				}
				
				if (isFriendOf(target))
				{	
					clearQueuedActions();
					flushSpellChanges();
				}
				
				if (target.hasEffectFlag(129))
				{	
					clearQueuedActions();
					flushSpellChanges();
				}
			
				if (actionIndex == 3)
					result = getBaseValue();
				else
					result = 0;

				if (result < 0)
				{	
					clearQueuedActions();
					flushSpellChanges();
				}
			}
		}
		
		updateSummons();
		
		if (this == SyncWorker.currentSlotRecord())
			refreshAuraEffect();
		
		updateRally();
		
		tickSkill(dt);
		castTriggeredSpells();
		castAuraSpells();

		// Once the mode returns to 0, the engagement and boost states are each reported once with
		// event 17, with values 1 and 0, and then cleared.
		if (isEngaged)
		{
			if (getMode() == 0)
			{
				setFlagValue(17, 1);
				GameScene.game.recordMove(1, SyncWorker.clientId, 17, 1, 0);
				clearQueuedActions();
				flushSpellChanges();
				isEngaged = false;
			}
		}

		if (isBoosted)
		{
			if (getMode() == 0)
			{	
				clearEffect(17);
				GameScene.game.recordMove(1, SyncWorker.clientId, 17, 0, 0);
				isBoosted = false;
			}
		}

		// Trigger basic attack
		if (active2)
		{
			active2 = false;
			int attackLevel = getUpgradeLevel(570);
			
			if (attackLevel > 0)
			{
				Unit target = (Unit)GameScene.findEntity(targetSide, targetId);
				
				if (target != null)
				{
					applyAction(570, attackLevel, target, 0, 0, 0, true, false, false, false);
				}
			}
		}
		
		updateDelayed();
		refreshSummons();
		
		// Apply visual effects to layers
		if (hasEffectFlag(53))
			setSpriteSlot(22150, 0);
		else
			setSpriteSlot(0, 0);
		
		if (hasEffectFlag(54))
			setSpriteSlot(22205, 1);
		else
			setSpriteSlot(0, 1);

		if (hasEffectFlag(58))
			setSpriteSlot(22358, 2);
		else
			setSpriteSlot(0, 2);
		
		// Global flag 7 at or below zero, or unit flag 6 or 56, removes the summon. Otherwise a
		// level-99 unit gets one looping, frozen effect, created only while activeEffect is null.
		if (Game.option(7) <= 0)
			releaseSummon();
		else if (hasEffectFlag(6) || hasEffectFlag(56))
			releaseSummon();
		else if (level == 99 && activeEffect == null)
		{
			activeEffect = GameScene.map.spawnEffect(2, 20002);
			if (activeEffect != null)
			{
				activeEffect.setLoop(true);
				activeEffect.freeze();
				activeEffect.setPosition(position);
			}
		}
		
		updateSkillEffects();
		removeFinishedEffects();
		updateHitDisplays();
		
		if (hasPendingTarget)
		{
			hasPendingTarget = false;
			if (!isDead())
				flashHealed(critRolled);
		}
		
		if (evadeRolled)
		{
			evadeRolled = false;
			if (!isDead())
				flashDamaged(aiMode);
		}
		
		checkLink();
		runQueuedActions();
		revealNearby();
		pulseDispel();
		releaseShockwave();
		tickSlots(dt);
	
		if (this == SyncWorker.currentSlotRecord())
			faceTarget();
		
		if (this == SyncWorker.currentSlotRecord())
		{
			if (hasEffectFlag(46) && !hasRounds())
				resetMoveCooldown();
		}
		
		if (this == SyncWorker.currentSlotRecord())
		{
			if (hasEffectFlag(59) && !isSpecialActive())
				resetSpecialCooldown();
		}

		// Zero HP forces mode 5 on every tick. The death side effects are guarded by getMode() !=
		// 5, so they run only on the first such tick.
		if (getHealth() <= 0)
		{
			if (getMode() != 5 && this == SyncWorker.currentSlotRecord())
			{
				if (!GameScene.map.isEffectsSuppressed())
				{
					Walker effect = GameScene.map.spawnEffect(1, 5036);
					
					if (effect != null)
						effect.setPosition(position);

					GameScene.game.sendEffect(ownerId, id, 5036, 1);
				}
				
				if (!Game.noRetreat)
				{
					if (hasEffectFlag(9))
						queueAction(9, 0, 0);
					else if (job != 0)
					{
						GameScene.game.requestSync();
					}
				}

				if (linkedUnitId >= 0 && linkedUnitKind > 0)
				{
					Unit usmwPos = (Unit)GameScene.findEntity(linkedUnitKind, linkedUnitId);
					
					if (usmwPos != null && usmwPos.hasEffectFlag(68) && id == usmwPos.linkedUnitId)
					{
						usmwPos.queueAction(68, 0, 0);
						queueAction(68, 0, 0);
					}
				}
				
				if (hasEffectFlag(75))
					resetSlots();
				
				GameScene.game.flushQueue();

				if (getEffectiveLevel() > 0)
				{
					removeFromPlayer(5);
					updateSummons();
				}
			}
			
			setMode(5);
		}
		else if (getRange() > 0 && getUpgradeLevel(362) == 0)
			setMode(4);
		else if (actionIndex == 3)
		{
			if (isActivated())
				setMode(3);
			else if (result > 0)
				setMode(1);
			else if (result == 0)
			{
				if (getMode() != 3)
				{
					castCount = 0;
					burning = true;
				}

				setMode(3);
			}
		}
		else
		{
			if (id == SyncWorker.clientId && canAttack(true) && isHighlighted())
				tryNudgeAway();
			
			if (hasPathStep())
				setMode(1);
			else
				setMode(0);
		}

		int mode = getMode();

		if (mode == 3)
			advanceTurn(dt);
		else if (mode == 1)
			walkPath();
		else if (mode == 0)
		{
			
		}
		else if (mode == 5)
			markStunned();
		
		resetTurnState();
		collectTargets();
		applyQueuedAction();
		checkTileStatus();
		
		if (this == SyncWorker.currentSlotRecord())
			updateNeighbourBonuses();
		
		tickStatuses(dt);
		tickPendingActions(dt);
		applyScheduledMode();
		
		if (this == SyncWorker.currentSlotRecord())
		{
			if (mode == 3)
			{
				// attackFrame and critCount are used as the target's type and id here, the same
				// pair passed to enterDeadState.
				Entity target = GameScene.findEntity(attackFrame, critCount);
				
				if (target != null)
				{
					int dir = Entity.getDirection(cellX, cellY, target.cellX, target.cellY);
					
					// Direction 8 means no direction, for example the same cell, so the current
					// facing is kept.
					if (dir != 8)
						setFacing(dir);
				}
			}
			else if (mode == 1)
			{
				if (cellX != mapX || cellY != mapY)
					setFacing(Entity.getDirection(cellX, cellY, mapX, mapY));
			}
		}
		else
		{
			int rallyIndex = findReadyIndex();

			if (rallyIndex >= 0)
			{
				Entity rallyUnit = allies[rallyIndex];
				
				if (rallyUnit != null)
				{
					int dir = Entity.getDirection(cellX, cellY, rallyUnit.cellX, rallyUnit.cellY);
					
					if (dir != 8)
						setFacing(dir);
				}
			}
			else
			{
				if (mode == 1)
				{
					if (cellX != mapX || cellY != mapY)
					{
						int dir = Entity.getDirection(cellX, cellY, mapX, mapY);
						setFacing(dir);
					}
				}
			}
		}
		
		// flagged starts true on every tick and is cleared only while skill 606 is playing.
		flagged = true;
		
		if (!Game.debugMode)
		{
			if (getEffectValue(68) == 2 && !hasOrder2)
			{
				((SpriteObject)sprite).updateState(castSkillId);
				
				int lastFrame = ((SpriteObject)sprite).getFrameValue(((SpriteObject)sprite).getState(), getSpriteId(), facing);
				((SpriteObject)sprite).setFrameValue(getSpriteId(), facing, lastFrame - 1);
			}
			// Apply animations
			else
			{
				boolean decrementAnim = false;
				
				if (sprite != null)
				{
					if (mode == 5 || hasEffectFlag(16))
					{
						sprite.onEvent(8);
						((SpriteObject)sprite).setFrameValue(getSpriteId(), facing, getAnimFrame());
					}
					else if (mode == 4)
					{
						sprite.onEvent(12);
						((SpriteObject)sprite).setFrameValue(getSpriteId(), facing, getAnimFrame());
					}				
					else if (isFastRegen2())
					{
						sprite.onEvent(2);
						((SpriteObject)sprite).setFrameValue(getSpriteId(), facing, getAnimFrame());
					}
					else if (this == SyncWorker.currentSlotRecord())
					{
						if (mode == 3)
						{
							if (castCount < castDuration)
							{
								// When bonusDamage is 0 or less, the ratio stays 0. Otherwise it
								// is castCount / castDuration; for example, 3 of 12 gives 0.25.
								// castDuration is nonzero here because castCount < castDuration.
								float ratio = 0.0f < bonusDamage ? (float)castCount / castDuration : 0.0f;
								
								((SpriteObject)sprite).updateState(castSkillId);
								((SpriteObject)sprite).updateFrameScaled(getSpriteId(), facing, ratio);

								if (castSkillId == 606)
									flagged = false;
							}
							else
							{
								sprite.onEvent(0);
								((SpriteObject)sprite).setFrameValue(getSpriteId(), facing, getAnimFrame());
								
								decrementAnim = true;
							}
						}
						else if (mode == 0)
						{
							int slotIndex = findReadyIndex();
							
							boolean update = false;
							
							if (slotIndex != -1)
							{
								// Only these slot skill ids drive the idle frame from slot
								// progress, using the ratio of slotTimers to slotIds.
								if (friendTypes[slotIndex] == 570)
									update = true;
								else if (friendTypes[slotIndex] == 571)
									update = true;
								else if (friendTypes[slotIndex] == 572)
									update = true;
								else if (friendTypes[slotIndex] == 577)
									update = true;
								else if (friendTypes[slotIndex] == 564)
									update = true;
								else if (friendTypes[slotIndex] == 266)
									update = true;
								else if (friendTypes[slotIndex] == 664)
									update = true;
								
								if (update)
								{
									((SpriteObject)sprite).updateState(0);
									
									float startup = auraIds[slotIndex];
									float baseTime = slotIds[slotIndex];
									
									((SpriteObject)sprite).updateFrameScaled(getSpriteId(), facing, startup / baseTime);
								}
							}
							else if (attacking && attackStep == 570)
							{
								update = true;
								
								((SpriteObject)sprite).updateState(0);
								
								int lastFrame = ((SpriteObject)sprite).getFrameValue(((SpriteObject)sprite).getState(), getSpriteId(), facing);
								((SpriteObject)sprite).setFrameValue(getSpriteId(), facing, lastFrame - 1);
							}
						
							if (!update)
							{
								sprite.onEvent(0);
								((SpriteObject)sprite).setFrameValue(getSpriteId(), facing, getAnimFrame());
							}

							decrementAnim = true;
						}
						else if (mode == 1)
						{
							useItemPack(facing);
							
							decrementAnim = true;
						}
					}
					else
					{
						int slotIndex = findReadyIndex();
						int idleFrames = getTargetIndex2();
						
						if (slotIndex >= 0)
						{
							// A positive slotIds value guards the division below.
							if (slotIds[slotIndex] > 0)
							{
								((SpriteObject)sprite).updateState(0);
								
								float startup = auraIds[slotIndex];
								float baseTime = slotIds[slotIndex];							
								((SpriteObject)sprite).updateFrameScaled(getSpriteId(), facing, startup / baseTime);

								if (friendTypes[slotIndex] == 606)
									flagged = false;
							}
							else
							{
								sprite.onEvent(0);
								((SpriteObject)sprite).setFrameValue(getSpriteId(), facing, 0);
							}
						}
						else if (idleFrames >= 0)
						{
							sprite.onEvent(6);
							((SpriteObject)sprite).setFrameValue(getSpriteId(), facing, auraLevels[idleFrames]);
						}
						else if (mode == 0)
						{
							sprite.onEvent(0);
							((SpriteObject)sprite).setFrameValue(getSpriteId(), facing, getAnimFrame());

							decrementAnim = true;
						}
						else if (mode == 1)
						{
							useItemPack(facing);
						}
					}
				}
				
				// Idle animations
				if (decrementAnim)
				{
					// The idle variant plays animationId up to the frame count minus 1 once, then
					// stops. Any tick without decrementAnim resets it.
					if (needsRefresh)
					{
						sprite.onEvent(6);
						((SpriteObject)sprite).setFrameValue(getSpriteId(), facing, animationId);
						animationId++;
						
						int limit = ((SpriteObject)sprite).getFrameValue(6, getSpriteId(), facing);
						int machineFrameIdle = animationId;
						
						if (limit - 1 <= machineFrameIdle)
							needsRefresh = false;
					}
					else
					{
						needsRefresh = false;
						animationId = 0;
					}
				}
				else
				{
					needsRefresh = false;
					animationId = 0;
				}
			}
		}
		else
		{
			sprite.onEventAt(getSpriteId(), facing);
		}
		
		updateTrails();
		markStarted();
		
		SpriteObject spriteObj = (SpriteObject)sprite;
		spriteObj.setPalette(altKind);
		spriteObj.setVariant(animFrame);
		spriteObj.setBank(job);

		int fatigueVal = 0;
		int spellVal = 0;
		int weaponVal = 0;
		boolean soundActive = false;
		
		if (this == SyncWorker.currentSlotRecord())
		{	
			if (Game.debugMode)
				GameScene.sharedSpellValue = 0;
			
			// Scans the first 100 inventory slots. If several items match, the last one wins for
			// each attachment.
			for (int i = 0; i < 100; i++)
			{				
				Item item = Game.state.getItem(i);
				
				if (item == null)
					continue;
				
				int itemId = item.getItemId();

				if (itemId == 0)
					continue;

				short flags = item.getDefenseValue();
				int slotType = Item.getCategory(itemId);
				
				if ((flags & 8) > 0)
				{
					if (slotType == 1)
					{
						spellVal = Item.getSubtype(itemId);
						
						if (Game.debugMode)
							GameScene.sharedSpellValue = spellVal;
					}
				}
				
				if ((flags & 16) > 0)
				{
					if (slotType == 1)
						fatigueVal = Item.getSubtype(itemId);
				}
				
				if ((flags & 1) > 0)
				{
					if (slotType == 2)
					{
						weaponVal = Item.getWeaponType(itemId);

						if (itemId == 2690)
							soundActive = true;
					}
				}
			}
		}
		else
		{
			if (magicPoints > 0)
				spellVal = Item.getSubtype(magicPoints);
			
			if (fatigue > 0)
				fatigueVal = Item.getSubtype(fatigue);
			
			if (armorItem > 0)
			{
				weaponVal = Item.getWeaponType(armorItem);
				
				if (armorItem == 2690)
					soundActive = true;
			}

			if (Game.debugMode)
			{
				// In debug mode, ids 350 and above copy the spell value last set by the
				// current slot record.
				if (350 <= id)
					spellVal = GameScene.sharedSpellValue;
			}
		}
		
		spriteObj.setAttachments(fatigueVal, spellVal, weaponVal);
		spriteObj.setSoundActive(soundActive);

		int attack = getWeightPercent();

		// A weight of 90 percent or more sets effect 137, and 50 to 89 sets effect 136. The two are
		// mutually exclusive.
		if (90 <= attack)
		{
			setFlagValue(137, 1);
			clearEffect(136);
		}
		else if (50 <= attack)
		{
			clearEffect(137);
			setFlagValue(136, 1);
		}
		else
		{
			clearEffect(137);
			clearEffect(136);
		}
		
		if (this == SyncWorker.currentSlotRecord())
		{
			if (isHighlighted())
			{
				if (!hasEffectFlag(129))
					queueAction(129, 1, 1000 * 60 * 60);
			}
			else if (hasEffectFlag(129))
				queueAction(129, 0, 0);
		}
		
		if (this == SyncWorker.currentSlotRecord())
			GameScene.game.recordEntry(ownerId, id, cellX, cellY, isFastRegen2(), getSpriteId());

		if (this == SyncWorker.currentSlotRecord())
		{
			// If level or attackStep2 rose since the last tick, a message is shown. A level-up
			// also refills HP when alive, and always refills energy.
			if (burnTicks < level)
			{
				Game.showMessage(12);
				
				if (!isDead())
				{
					int diff = getMaxHp() - getHealth();
					applyHit(diff);
				}
				
				int diff = getMaxEnergy() - getEnergy();
				addEnergy(diff);
			}
			
			if (attackCounter < attackStep2)
			{
				Game.showMessage(12);
			}
			
			burnTicks = level;
			attackCounter = attackStep2;

			long currentTime = System.currentTimeMillis();
			int elapsed = (int)(currentTime - experience3);
			
			// A clock moving backwards counts as no elapsed time, so the accumulators never go
			// down.
			if (elapsed < 0)
				elapsed = 0;

			experience3 = currentTime;

			hitCounter += elapsed;
			
			// Dead units don't regenerate
			if (isDead())
				hitCounter = 0;
			else if (hasEffectFlag(6))
				hitCounter = 0;
			else if (hasEffectFlag(56))
				hitCounter = 0;
			else if (hasEffectFlag(8))
				hitCounter = 0;
			else if (hasEffectFlag(106))
				hitCounter = 0;
			else if (50 <= getWeightPercent())
				hitCounter = 0;
			else if (isRecentlyActive(52))
				hitCounter = 0;
			else
			{
				int regenLevel = getUpgradeLevel(209);
				boolean stopped = 0.01f < MathUtils.abs(lastX - position.x) || 0.01f < MathUtils.abs(lastZ - position.z);
				
				// Regen runs while standing still, or while moving if upgrade 209 is owned. The
				// trigger is 6000 ms, or 3000 ms with fast regen, and 12000 ms while moving.
				if (regenLevel > 0 || stopped != true)
				{
					int hpTrigger = isFastRegen2() ? 60 * 50 : 60 * 100;
					
					// Regen cap for movement
					if (stopped == true)
						hpTrigger = 60 * 200;
					
					if (hitCounter >= hpTrigger)
					{
						int baseHealth = getMaxHp();
						int bonusRange = 0;
						bonusRange += sumItemBonus(29, false);
						bonusRange += sumLevelBonus(93, false);
						
						// For example, max HP 1000 and an attack bonus of 25 give 5 + 5 = 10. An
						// item and level bonus of 20 makes that 10 * 120 / 100 = 12. The result is
						// at least 1.
						int diff = baseHealth / 200 + getVitality() / 5;
						int bonus = bonusRange + 100;
						int healAmount = diff * bonus / 100;
						
						if (healAmount <= 0)
							healAmount = 1;

						applyHit(healAmount);
						hitCounter = 0;
					}
				}
				else
					hitCounter = 0;
			}

			assistCount += elapsed;
		
			// Dead units don't regenerate
			if (isDead())
				assistCount = 0;
			else if (hasEffectFlag(6))
				assistCount = 0;
			else if (hasEffectFlag(56))
				assistCount = 0;
			else if (hasEffectFlag(42))
				assistCount = 0;
			else if (hasEffectFlag(8))
				assistCount = 0;
			else if (hasEffectFlag(106))
				assistCount = 0;
			else if (50 <= getWeightPercent())
				assistCount = 0;
			else if (isRecentlyActive(53))
				assistCount = 0;
			else if (hasEffectFlag(67))
				assistCount = 0;
			else if (hasFlaggedSkillsQ() || hasFlaggedSkillsR() || hasFlaggedSkillsS())
				assistCount = 0;
			else if (hasEffectFlag(66))
				assistCount = 0;
			else
			{	
				boolean threshold = isFastRegen2();
				int triggerThreshold = 8000;
				
				if (threshold)
					triggerThreshold = 4000;
				
				// Effect 47 halves the wait, for example from 8000 to 4000, or from 4000 to 2000.
				if (getEffectValue(47) > 0)
					triggerThreshold = triggerThreshold / 2;
				
				if (assistCount >= triggerThreshold)
				{
					int energyTrigger = getMaxEnergy();
					int defense = 0;
					
					defense += sumItemBonus(15, false);
					defense += sumLevelBonus(94, false);
					defense += sumThresholdBonus(95, false);

					int baseDefense = getDefense();
					// For example, an energy cap of 500 and defense 132 give 5 + 22 = 27, plus 4 +
					// 6 = 10 above 120. Without bonuses that is 37.
					int diff = energyTrigger / 100 + baseDefense / 6;
					int defenseBonus = defense + 100;
					int healAmount = diff * defenseBonus / 100;
					
					if (120 <= baseDefense)
						healAmount += 4 + (baseDefense - 120) / 2;
					
					if (healAmount <= 0)
						healAmount = 1;

					addEnergy(healAmount);
					assistCount = 0;
				}
			}

			int felnrubyLevel = getUpgradeLevel(202);
			
			if (felnrubyLevel > 0)
			{
				comboCounter += elapsed;
				boolean stopped = true;

				// Dead units don't regenerate
				if (isDead())
					stopped = false;
				else if (hasEffectFlag(8))
					stopped = false;
				else if (hasEffectFlag(106))
					stopped = false;
				else if (getMode() != 0)
					stopped = false;

				if (!stopped)
					comboCounter = 0;
				else if (comboCounter >= 10000)
				{
					int maxHealth = getMaxHp();
					// For example, level 2 and max HP 1000 give 2 * 2000 / 1000 + 10 = 14. The
					// amount is capped at the missing HP.
					int healAmount = felnrubyLevel * (maxHealth * 2) / 1000 + 5 * felnrubyLevel;
					int triggerHealth = getHealth();
					
					if (maxHealth - triggerHealth < healAmount)
						healAmount = maxHealth - triggerHealth;
					
					if (healAmount > 0)
					{
						applyHit(healAmount);
						queueEvent(healAmount, -16711936);
					}

					comboCounter = 0;
				}
			}
			
			int level300 = getUpgradeLevel(300);
			if (level300 > 0)
				tickCombo(elapsed, level300);
			
			int level547 = getUpgradeLevel(547);
			if (level547 > 0)
				tickCombo(elapsed, level547);
			
			int level569 = getUpgradeLevel(569);
			
			if (level569 > 0)
			{
				idleTicks += elapsed;
				boolean stopped = true;
				
				// Dead units don't regenerate
				if (isDead())
					stopped = false;
				else if (hasEffectFlag(8))
					stopped = false;
				else if (hasEffectFlag(106))
					stopped = false;
				
				if (stopped != true)
					idleTicks = 0;
				else
				{
					// Only fast-regen units heal from upgrade 569, and attack of 50 or more
					// doubles the wait.
					if (isFastRegen2())
					{
						int threshold = 10000;
						
						if (50 <= getWeightPercent())
							threshold = 20000;
						
						if (idleTicks >= threshold)
						{
							int maxHealth = getMaxHp();
							int healAmount = level569 * (maxHealth / 500 + 4);
							int triggerHealth = getHealth();

							if (maxHealth - triggerHealth < healAmount)
								healAmount = maxHealth - triggerHealth;

							if (healAmount > 0)
							{
								applyHit(healAmount);
								queueEvent(healAmount, -16711936 /*G*/);
							}

							maxHealth = getMaxEnergy();
							healAmount = level569 * (maxHealth / 500 + 2);
							triggerHealth = getEnergy();

							if (maxHealth - triggerHealth < healAmount)
								healAmount = maxHealth - triggerHealth;

							if (healAmount > 0)
							{
								addEnergy(healAmount);
								queueEvent(healAmount, -65536 /*R*/);
							}

							idleTicks = 0;
						}
					}
				}
			}
			
			tickCooldownsBy(elapsed);
			
			int energy = getEnergy();
			
			if (hasEffectFlag(6) && energy <= 0)
				queueAction(6, 0, 0);

			if (hasEffectFlag(56) && energy <= 0)
				queueAction(56, 0, 0);
			
			if (hasEffectFlag(42) && energy <= 0)
				queueAction(42, 0, 0);

			// Running out of energy ends every flagged skill that consumes it.
			if (energy <= 0)
			{
				applyFlaggedSkills();
				applyFlaggedSkillsR();
				applyFlaggedSkillsS();
			}
		}
			
		updateTransform();
		
		if (isMoving2())
		{
			// Keep the trailing position within 4 units of the current position
			moveVector.set(lastPosition.x - position.x, 0, lastPosition.z - position.z);
			float diff = moveVector.x * moveVector.x + moveVector.z * moveVector.z;
			
			// 16 is 4 squared. When the trail falls more than 4 units behind, it is pulled back to
			// exactly 4 units from the position along the same direction.
			if (16.0f < diff)
			{
				float dist = MathUtils.safeSqrt(diff);

				if (0.0f < dist)
				{
					moveVector.set(moveVector.x * 4.0f / dist, 0, moveVector.z * 4.0f / dist);
					lastPosition.copyFrom(position);
					lastPosition.addVector(moveVector);
				}
			}

			faceTarget();
			
			if (1 == getMode())
				((SpriteObject)sprite).tick();
		}
	}

	private static Vector3 pivotVec = new Vector3();
	private static MatrixStack matrixStack = new MatrixStack();
	public int rowIndex;
	public int columnIndex;
	public boolean shown;
	public boolean highlighted;
	private int magicRate;
	private int defenseRate;
	private int friendFlagsValue;
	private int capacity;
	private int hitPoints;
	private int maxHitPoints;
	private int lastActionValue;
	private int attackPower;
	private int attackPower2;
	private int savedDamage;
	private int cachedLevelA;
	private int confuseTurns;
	private int attackPowerSnap;
	private int attackPower2Snap;
	private int attackPower3Snap;
	private int savedDamageSnap;
	private int cachedLevelASnap;
	private int confuseTurnsSnap;
	private boolean hasDefeatFlag;
	public int teamId;
	protected int currentSkillId;
	protected int shotTimeLimit;
	private short strength;
	private short agility;
	private short vitality;
	private short intelligence;
	private short dexterity;
	private short luck;
	private short spirit;
	private short wisdom;
	private short stamina;
	private short charisma;
	private short attack;
	private short defense;
	private short magicAttack;
	private short magicDefense;
	private short accuracy;
	private short evasion;
	private short criticalStat;
	private int growthStrength;
	private int growthAgility;
	private int growthVitality;
	private int growthIntelligence;
	private int growthDexterity;
	private int growthLuck;
	private int chargeTicks2;
	private int chargeTicks3;
	private int hitStreak;
	private int shieldCharges;
	private int shieldAmount;
	private int buffTicks;
	private long lastHasteTime;
	private int iconId;
	private int frameId;
	private int ownerIndex;
	private Unit pendingTarget;
	private boolean facingLocked;
	private int bonusMana;
	private byte stanceValue;
	private boolean firstSkillFlag;
	private boolean secondSkillFlag;
	private int skillFlagValue;
	private int castTime;
	private int chargeTime;
	private int aimTime;
	private int blockReason;
	private boolean alerted;
	private boolean hasPendingDamage;
	private boolean hasPendingHeal;
	private int pendingHeal;
	private boolean shieldBroken;
	private boolean hasHidden;
	private boolean isDrawn;
	private Vector3 transformVec = new Vector3();
	private UnitModel model = new UnitModel();
	private Walker[] overlaySprites = null;
	private int resistPenalty = 0;
	private int queuedSkillId = 0;
	protected boolean busy = false;

	public final void setStats(short strength, short agility, short vitality, short intelligence,
			short dexterity, short luck, short spirit, short wisdom, short stamina,
			short charisma, short attack, short defense, short magicAttack,
			short magicDefense, short accuracy, short evasion, short criticalStat) {
		this.strength = strength;
		this.agility = agility;
		this.vitality = vitality;
		this.intelligence = intelligence;
		this.dexterity = dexterity;
		this.luck = luck;
		this.spirit = spirit;
		this.wisdom = wisdom;
		this.stamina = stamina;
		this.charisma = charisma;
		this.attack = attack;
		this.defense = defense;
		this.magicAttack = magicAttack;
		this.magicDefense = magicDefense;
		this.accuracy = accuracy;
		this.evasion = evasion;
		this.criticalStat = criticalStat;
	}

	public final boolean isMaxed() {
		return getMode() == 5;
	}

	public final int getDexterity() {
		return getDexterity(false, false);
	}

	public final void setLastActionValue(int lastActionValue) {
		this.lastActionValue = lastActionValue;
	}

	public final int getIntelligence() {
		return getIntelligence(false, false);
	}

	public final void setAttackPower(int value) {
		setAttackPower(value, false);
	}

	@Override
	public final int getLuck() {
		return getLuck(false, false);
	}

	public final void setAttackPower2(int value) {
		setAttackPower2(value, false);
	}

	@Override
	public final int getSpirit() {
		return getSpirit(false, false);
	}

	public final void setAttackPower3(int value) {
		setAttackPower3(value, false);
	}

	public final int getWisdom() {
		return getWisdom(false);
	}

	public final void setSavedDamage(int value) {
		setSavedDamage(value, false);
	}

	public final int getStamina() {
		return getStamina(false);
	}

	public final void setCachedLevelA(int value) {
		setCachedLevelA(value, false);
	}

	public final int getCharisma() {
		return getCharisma(false, false);
	}

	public final void setConfuseTurns(int value) {
		setConfuseTurns(value, false);
	}

	public final int getStance() {
		// The player's stance comes from effect 36; other units use the stored stanceValue. Active
		// state 3 forces 2 and otherwise state 2 forces 1, so state 3 wins when both are set.
		int base = (this == SyncWorker.currentSlotRecord() ? 1 : 0) == 1 ? getEffectValue(36, false)
				: (int) stanceValue;
		int adjusted = hasEffectFlag(2) ? 1 : base;
		return hasEffectFlag(3) ? 2 : adjusted;
	}

	public final void setKind(int kind) {
		this.job = kind;
	}

	@Override
	protected final int getHoldFrames() {
		return 1;
	}

	public final void setGrowthStrength(int growthStrength) {
		this.growthStrength = growthStrength;
	}

	public final int getViewRange() {
		return 7;
	}

	public final void setGrowthAgility(int growthAgility) {
		this.growthAgility = growthAgility;
	}

	protected final int getMoveStep() {
		return 1;
	}

	public final void setGrowthVitality(int growthVitality) {
		this.growthVitality = growthVitality;
	}

	protected final int getArmorClass() {
		return 0;
	}

	public final void setGrowthIntelligence(int growthIntelligence) {
		this.growthIntelligence = growthIntelligence;
	}

	protected final int getStreakBonus() {
		int bonus = 0;
		// Streak bonus starts at three hits: 5 per hit beyond two, so streak 3 gives 5 and streak
		// 10 gives 40. It is capped at 100, which is reached at streak 22.
		if (3 <= hitStreak) {
			bonus = (hitStreak - 2) * 5;
		}
		return 100 < bonus ? 100 : bonus;
	}

	@Override
	protected final int getMagic() {
		return getIntelligence();
	}

	/** Luck-like resistance stat that the status formulas divide by 3 or 5. */
	@Override
	public final int getSpeed() {
		return getLuck();
	}

	@Override
	protected final int getMagicDefense() {
		return getWisdom();
	}

	@Override
	protected final int getTotalLife() {
		return getVitality();
	}

	@Override
	protected final int getTotalStamina() {
		return getStamina();
	}

	/** Id of the item worn in the body slot (mask 64), or 0. */
	@Override
	public final int getBodyEquip() {
		Item item = findItemByMask(64, false);
		return this == SyncWorker.currentSlotRecord() && item != null ? item.getItemId() : 0;
	}

	/** Id of the item worn over the shoulders (mask 32), or 0. */
	@Override
	protected final int getHeartEquip() {
		Item item = findItemByMask(32, false);
		return this == SyncWorker.currentSlotRecord() && item != null ? item.getItemId() : 0;
	}

	/** Id of the weapon in hand; other units report their synced weapon id. */
	@Override
	protected final int getHandEquip() {
		if (this != SyncWorker.currentSlotRecord()) {
			return this.magicPoints;
		}
		Item item = findItemInSlot(false, 8);
		return item != null ? item.getItemId() : 0;
	}

	/** Id of the first accessory (mask 256), or 0. */
	@Override
	protected final int getAccessory() {
		Item item = findItemByMask(256, false);
		return this == SyncWorker.currentSlotRecord() && item != null ? item.getItemId() : 0;
	}

	/** The unit's level, which scales the zeny a steal takes and the freeze resistance. */
	@Override
	protected final int getBaseArmor() {
		return level;
	}

	/** Vitality, which lowers status chances and durations. */
	@Override
	protected final int getBaseDamage2() {
		return getVitality();
	}

	/** Agility, of which each point cuts 100 ms from a trap hold. */
	@Override
	protected final int getBaseRange() {
		return getAgility();
	}

	@Override
	protected final int getResistance(int value) {
		return getStat(value);
	}

	@Override
	public final int getEvasion() {
		return evasion;
	}

	/** Percentage for skillId against target: the element modifier of the attack. */
	@Override
	protected final int getSkillModifier(Unit target, int skillId, int mode) {
		return computeAttackLevel(target, skillId, mode);
	}

	@Override
	public final int getDefenseRate(int mode) {
		return defenseRate;
	}

	@Override
	public final int getBlockRate() {
		return defense;
	}

	/** What is left of the state 46 shield. */
	@Override
	public final int getBarrier() {
		return hasEffectFlag(46) ? shieldAmount : 0;
	}

	@Override
	public final int getLevelOffset() {
		return baseLevel;
	}

	@Override
	public final int getAccuracy() {
		return getAccuracy(false);
	}

	/** A critical hit always deals the maximum. */
	@Override
	protected final int getMinDamage(boolean critical) {
		return critical ? getMaxDamage(false, false) : getMinDamage(false, false);
	}

	@Override
	protected final int getMaxDamage(boolean critical) {
		return getMaxDamage(false, false);
	}

	/** Flat defense taken off a hit: the player's total defense, or the synced value for others. */
	@Override
	public final int getArmor() {
		return getTotalDefense(false, false);
	}

	public final void setGrowthDexterity(int growthDexterity) {
		this.growthDexterity = growthDexterity;
	}

	public final void setGrowthLuck(int growthLuck) {
		this.growthLuck = growthLuck;
	}

	public final int getSkillValue(int skillId) {
		return Game.player.lookupValue(skillId, 0);
	}

	public final int getGradeBonus(int slot) {
		int bonus;
		// Only the player gets a grade bonus. Slots 0 and 1 read the item in equip slot 8, slot 2
		// reads slot 16, and any other slot gives 0. The bonus is 5 per grade, so grade 3 gives
		// 15.
		if (this != SyncWorker.currentSlotRecord()) {
			bonus = 0;
		} else {
			byte grade;
			if (slot != 0 && slot != 1) {
				if (slot == 2) {
					Item item = findItemInSlot(false, 16);
					if (item != null) {
						grade = item.getGrade();
					} else {
						grade = 0;
					}
				} else {
					grade = 0;
				}
			} else {
				Item item = findItemInSlot(false, 8);
				if (item != null) {
					grade = item.getGrade();
				} else {
					grade = 0;
				}
			}
			bonus = grade * 5;
		}
		return bonus;
	}

	// Level of the given skill in the player's skill list; 0 for other units.
	public final int getUpgradeLevel(int skillId) {
		// Returns the level of the first matching entry, so duplicate skill ids after it are never
		// read.
		if ((this == SyncWorker.currentSlotRecord() ? 1 : 0) != 0) {
			for (int i = 0; i < Game.player.skillCount; i++) {
				int id = Game.player.skillIds[i];
				int level = Game.player.skillLevels[i];
				if (skillId == id) {
					return level;
				}
			}
			return 0;
		}
		return 0;
	}

	public final void applyShield(int level) {
		// Levels of zero or below do nothing. Charges are level/2 + 5 with integer division, so
		// level 1 gives 5 and level 4 gives 7. The shield is queued as action 46 with a 120000
		// duration.
		if (level > 0) {
			shieldCharges = level / 2 + 5;
			shieldAmount = computeShield(level);
			queueAction(46, level, 120000);
		}
	}

	public final void absorbShieldHit(int amount) {
		// Hits count only while state 46 is active. Each hit lowers both the amount and the charge
		// count, and the shield breaks once isShieldActive reports false.
		if (hasEffectFlag(46)) {
			shieldAmount -= amount;
			shieldCharges--;
			playEffect(5061, position);
			GameScene.game.sendEffect(super.kind, objectId, 5061, 1);
			if (!isShieldActive()) {
				breakShield();
			}
		}
	}

	/** The shield holds while both its amount and its charges last. */
	public final boolean isShieldActive() {
		return shieldAmount > 0 && shieldCharges > 0;
	}

	/** Ends state 46 and clears what is left of the shield. */
	public final void breakShield() {
		shieldBroken = true;
		shieldAmount = 0;
		shieldCharges = 0;
		queueAction(46, 0, 0);
	}

	public final void cancelCasting() {
		castTime = 0;
	}

	public final void cancelCharge() {
		chargeTime = 0;
	}

	public final void cancelAim() {
		aimTime = 0;
	}

	public final void applyHaste(int level) {
		if (level > 0) {
			long currentTimeMillis = System.currentTimeMillis();
			// Haste can only be reapplied 10 s after the last successful application; calls within
			// that window are ignored without refreshing the timer. Duration is 10000 + 3000 per
			// level above 1, so level 3 lasts 16000.
			if (currentTimeMillis - lastHasteTime >= 10000L) {
				buffTicks = 7;
				queueAction(59, level, (level - 1) * 3000 + 10000);
				lastHasteTime = currentTimeMillis;
			}
		}
	}

	protected final void interruptOnHeavyHit(int damage) {
		// The threshold is 25% of max health rounded up: max 101 needs 26 damage. A hit at or
		// above it cancels casting, charge and aim together.
		if ((getMaxHp() * 25 + 99) / 100 <= damage) {
			cancelCasting();
			cancelCharge();
			cancelAim();
		}
	}

	public final void setQueuedSkill(int queuedSkillId) {
		// Id 0 clears the queue. Any nonzero id missing from SkillTable is ignored and the
		// previous value is kept.
		if (queuedSkillId == 0 || SkillTable.getSkill(queuedSkillId) != null) {
			this.queuedSkillId = queuedSkillId;
		}
	}

	public final void setIconId(int iconId) {
		this.iconId = iconId;
	}

	public final void setFrameId(int frameId) {
		this.frameId = frameId;
	}

	public final boolean isSameTeam(int teamId) {
		// Team 0 on either side means no team, so two units that both have team 0 are never the
		// same team.
		return this.teamId != 0 && teamId != 0 ? this.teamId == teamId : false;
	}

	protected final int getModelValue() {
		return ((UnitModel) model).getValue(6, 0, 0);
	}

	public final boolean canUseWithWeapon(int skillId) {
		boolean usable;
		// Equip slot 8 holds the main weapon type and slot 16 the off-hand type. Every branch
		// checks specific skill ids before the generic SkillTable weapon-kind checks, so moving
		// those checks up would change which rule applies.
		if (skillId != 403 && skillId != 676 && skillId != 404 && skillId != 407 && skillId != 408) {
			if (skillId == 447) {
				usable = getItemElement(false, 8) == 11;
			} else if (skillId != 634 && skillId != 635) {
				if (skillId == 237) {
					usable = getItemElement(false, 8) == 3;
				} else if (skillId != 233 && skillId != 234 && skillId != 235 && skillId != 236) {
					if (skillId == 747) {
						usable = isWeaponPairAllowed(job, getItemElement(false, 8), getItemElement(false, 16));
					} else if (skillId == 749) {
						usable = getItemElement(false, 8) != 0;
					} else if (skillId == 275) {
						usable = getItemElement(false, 8) == 5;
					} else if (skillId != 268 && skillId != 269 && skillId != 270 && skillId != 271
							&& skillId != 272) {
						if (skillId == 464) {
							int mainType = getItemElement(false, 8);
							int offType = getItemElement(false, 16);
							usable = mainType == 16 && offType == 14;
						} else if (skillId == 484) {
							int mainType = getItemElement(false, 8);
							int offType = getItemElement(false, 16);
							usable = mainType == 17 && offType == 14;
						} else if (SkillTable.isGroupD(skillId)) {
							usable = getItemElement(false, 8) == 16;
						} else if (SkillTable.isGroupE(skillId)) {
							usable = getItemElement(false, 8) == 17;
						} else if (SkillTable.isGroupF(skillId)) {
							int mainType = getItemElement(false, 8);
							usable = mainType == 16 || mainType == 17;
						} else {
							usable = true;
						}
					} else {
						// Skills 268–272 look at the item found by mask 16 instead of the slot
						// type, and need weapon subtype 2.
						Item item = findItemByMask(16, false);
						usable = item != null && Item.getSubtype(item.getItemId()) == 2;
					}
				} else {
					int mainType = getItemElement(false, 8);
					usable = mainType == 4 || mainType == 5;
				}
			} else {
				usable = getItemElement(false, 8) == 12;
			}
		} else {
			int mainType = getItemElement(false, 8);
			int offType = getItemElement(false, 16);
			usable = mainType == 11 && offType == 14;
		}
		return usable;
	}

	public final boolean fireAtNearby(int skillId) {
		if (skillId == 607) {
			// Skill 607 is refused at 50% health or more, and also when one of item 766 cannot be
			// consumed. Skill 506 needs one of item 72. A nonzero consumeItems result means
			// failure.
			if (50 <= getWeightPercent()) {
				return false;
			}
			int[] itemIds = new int[1];
			int[] itemCounts = new int[1];
			itemIds[0] = 766;
			itemCounts[0] = 1;
			if (consumeItems(1, itemIds, itemCounts, null) != 0) {
				return false;
			}
		} else if (skillId == 506) {
			int[] itemIds = new int[1];
			int[] itemCounts = new int[1];
			itemIds[0] = 72;
			itemCounts[0] = 1;
			if (consumeItems(1, itemIds, itemCounts, null) != 0) {
				return false;
			}
		}
		return true;
	}

	public final boolean meetsClassRequirement(int skillId) {
		return skillId != 709 || sendRequestS();
	}

	public final boolean meetsStateRequirement(int skillId) {
		if (skillId == 331) {
			if (!hasEffectFlag(53)) {
				return false;
			}
		} else if (skillId == 635) {
			if (!hasEffectFlag(6)) {
				return false;
			}
		} else if (skillId == 566) {
			if (!hasEffectFlag(66)) {
				return false;
			}
		} else if (skillId == 664 && !hasEffectFlag(6)) {
			return false;
		}
		return true;
	}

	public final void addEnergy(int amount) {
		int current = getEnergy();
		int result = getMaxEnergy();
		// The result is clamped to the range 0..max energy. The overlay shows the delta that was
		// actually applied, not the requested amount, and shows nothing when the change is zero.
		int target = current + amount;
		if (result >= target) {
			if (target < 0) {
				result = 0;
			} else {
				result = target;
			}
		}
		setEnergy(result);
		int delta = result - current;
		if (delta != 0) {
			GameScene.current.showRecovery(11, delta);
		}
	}

	protected final int getSkillCooldown(int skillId) {
		int cooldown;
		// Only skills 570–572 have a cooldown, and boosted is reset on every call. Each one gains
		// 300 ms and sets boosted when its follow-up skill is learned, which isRushing relies on.
		// For example, 570 with agility 50 and dexterity 20 gives 1000 − 200 − 40 = 760, plus 300
		// if 571 is known. Large stats can push the result negative.
		if (skillId != 570 && skillId != 571 && skillId != 572) {
			boosted = false;
			cooldown = 0;
		} else if (skillId == 570) {
			cooldown = 1000 - getAgility(false, false) * 4 - getDexterity(false, false) * 2;
			boosted = false;
			if (getUpgradeLevel(571) > 0) {
				cooldown += 300;
				boosted = true;
			}
		} else if (skillId == 571) {
			cooldown = 1000 - getAgility(false, false) * 4 - getDexterity(false, false) * 2;
			boosted = false;
			if (getUpgradeLevel(572) > 0) {
				cooldown += 300;
				boosted = true;
			}
		} else if (skillId == 572) {
			cooldown = 700 - getAgility(false, false) * 4 - getDexterity(false, false) * 2;
			boosted = false;
			if (getUpgradeLevel(566) > 0 && getEffectiveLevel() >= 4 && hasEffectFlag(66)) {
				cooldown += 300;
				boosted = true;
			}
		} else {
			boosted = false;
			cooldown = 0;
		}
		return cooldown;
	}

	public final void setPendingDamage(int pendingDamage) {
		hasPendingDamage = true;
		this.pendingDamage = pendingDamage;
	}

	public final void setPendingHeal(int pendingHeal) {
		hasPendingHeal = true;
		this.pendingHeal = pendingHeal;
	}

	public final void addToPlayer(int value) {
		if (this == SyncWorker.currentSlotRecord()) {
			Game.player.add(value);
		}
	}

	public final void removeFromPlayer(int value) {
		if (this == SyncWorker.currentSlotRecord()) {
			Game.player.remove(value);
		}
	}

	public final void setResistPenalty(int resistPenalty) {
		// Clamped to 0..5. For units other than the player this value is returned as the effective
		// level.
		this.resistPenalty = resistPenalty;
		if (this.resistPenalty < 0) {
			this.resistPenalty = 0;
		} else if (5 < this.resistPenalty) {
			this.resistPenalty = 5;
		}
	}

	public final boolean castAreaSpell(int spellIndex) {
		int stage = castTimedSpell(spellIndex);

		// True when the stage required for the spell is no higher than the effective level. Spells
		// not listed in castTimedSpell need stage 0 and always pass.
		if (stage <= getEffectiveLevel()) {
			return true;
		}

		return false;
	}

	public final int castTimedSpell(int spellIndex) {
		int value = 0;

		if (spellIndex == 572) {
			value = 1;
		} else if (spellIndex == 574) {
			value = hasEffectFlag(66) ? 0 : 1;
		} else if (spellIndex == 565) {
			// Stage equals the learned level of 565, capped at the effective level, but never
			// below 1 once the cap is reached.
			value = getUpgradeLevel(565) >= getEffectiveLevel() ? getEffectiveLevel() > 0 ? getEffectiveLevel()
					: 1
					: getUpgradeLevel(565);
		} else if (spellIndex == 564) {
			value = 1;
		} else if (spellIndex == 568) {
			value = 1;
		} else if (spellIndex == 563) {
			value = 5;
		} else if (spellIndex == 573) {
			value = 5;
		} else if (spellIndex == 566) {
			value = currentSkillId == 572 || hasEffectFlag(68) ? 4 : 5;
		}

		return value;
	}

	public final boolean containsSlot(int behaviorId) {
		for (int i = 0; i < 5; i++) {
			if (counters[i] == behaviorId) {
				return true;
			}
		}

		return false;
	}

	public final boolean canAct2(int physXResult) {
		// Checks run in a fixed order, and the first one that fails sets blockReason and returns.
		// Reason 2 means health is at 90% or more, 4 comes from isPairSetFour, 5 blocks skill 566
		// under isPairSetFive, and 1 covers the remaining cases.
		if (isMaxed()) {
			blockReason = 1;
			return false;
		}

		if ((physXResult != 105) && hasEffectFlag(16)) {
			blockReason = 1;
			return false;
		}

		if ((physXResult != 603) && (physXResult != 635)
				&& (physXResult != 664) && (physXResult != 663) && hasEffectFlag(6)) {
			blockReason = 1;
			return false;
		}

		if (getMode() == 4 && (physXResult != 361)) {
			blockReason = 1;
			return false;
		}

		if (hasEffectFlag(1)) {
			blockReason = 1;
			return false;
		}

		if (hasEffectFlag(2)) {
			blockReason = 1;
			return false;
		}

		if (hasEffectFlag(3)) {
			blockReason = 1;
			return false;
		}

		if (hasEffectFlag(22)) {
			blockReason = 1;
			return false;
		}

		if (hasEffectFlag(7)) {
			blockReason = 1;
			return false;
		}

		if (getWeightPercent() >= 90) {
			blockReason = 2;
			return false;
		}

		if (hasPendingFlag()) {
			blockReason = 1;
			return false;
		}

		if (isPairSetFour(false)) {
			blockReason = 4;
			return false;
		}

		if (hasTarget()) {
			blockReason = 1;
			return false;
		}

		if (hasWeaponPair()) {
			if (physXResult == 566) {
				blockReason = 5;
				return false;
			}
		}

		if (isDead()) {
			blockReason = 1;
			return false;
		}

		// While state 68 has sub-value 2, only skills unlocked by skill 568's level are allowed:
		// 565 at level 2, 564 at 3, 571 at 4 and 566 at 5. Everything else is blocked.
		if (hasEffectFlag(68)) {
			int skillLevel = getUpgradeLevel(568);

			// In this state only a few skills stay usable, unlocked by skill level.
			if (getEffectValue(68) == 2) {
				if (skillLevel >= 2) {
					if (physXResult == 565) {
						blockReason = 0;
						return true;
					}

					if (skillLevel >= 3) {
						if (physXResult == 564) {
							blockReason = 0;
							return true;
						}

						if (skillLevel >= 4) {
							if (physXResult == 571) {
								blockReason = 0;
								return true;
							}

							if (skillLevel >= 5) {
								if (physXResult == 566) {
									blockReason = 0;
									return true;
								}
							}
						}
					}
				}

				blockReason = 1;
				return false;
			}
		}

		if (hasFlaggedSkillsQ()) {
			if ((physXResult != 460) && (physXResult != 464)) {
				blockReason = 1;
				return false;
			}
		}

		if (hasFlaggedSkillsR()) {
			if ((physXResult != 480) && (physXResult != 484)) {
				blockReason = 1;
				return false;
			}
		}

		if (hasFlaggedSkillsS()) {
			if ((physXResult != 460) && (physXResult != 480)
					&& (physXResult != 464) && (physXResult != 484)) {
				blockReason = 1;
				return false;
			}
		}

		blockReason = 0;
		return true;
	}

	public final void setRank(int rank) {
		this.rank = rank;
	}

	public final void setMagicRate(int magicRate) {
		this.magicRate = magicRate;
	}

	public final void setDefenseRate(int defenseRate) {
		this.defenseRate = defenseRate;
	}

	public final void setFriendFlagsValue(int friendFlagsValue) {
		this.friendFlagsValue = friendFlagsValue;
	}

	public final int magicRate() {
		return magicRate;
	}

	public final void setCapacity(int capacity) {
		this.capacity = capacity;
	}

	public final int getVitality() {
		return getVitality(false, false);
	}

	public final void setHitPoints(int hitPoints) {
		this.hitPoints = hitPoints;
	}

	public final int getAgility() {
		return getAgility(false, false);
	}

	public final void setMaxHitPoints(int maxHitPoints) {
		this.maxHitPoints = maxHitPoints;
	}

	public final int getMagicAttack(boolean base, boolean snapshot) {
		int classBase = classMagicBase[job];
		int rate = this.magicRate;
		int intel = getIntelligence(base, snapshot);
		// Example: class base 40, rate 150 and intelligence 50 give (60 + 10) × 150 / 100 = 105.
		// The percentage from effect 1 applies to the full total including flat bonuses, while
		// focusBonus scales only from the raw magic value.
		int magic = (classBase * rate / 100 + 10) * (intel + 100) / 100;
		int effectBonus = getEffectValue(33, snapshot);
		int passiveBonus = sumLevelBonus(97, snapshot);
		int equipBonus = sumItemBonus(92, snapshot);
		int percentBonus = getEffectValue(1, snapshot);
		int flatBonus;
		if (isPairSetFour(snapshot)) {
			flatBonus = 0 + 50;
		} else {
			flatBonus = 0;
		}
		int total = effectBonus + magic + passiveBonus + equipBonus
				+ (hasHelmSet(snapshot) ? flatBonus + 80 : flatBonus);
		int withPercent = total + total * percentBonus / 100;
		int focus = getEffectValue(105);
		int focusBonus;
		if (focus > 0) {
			// Focus values above 10 are reduced by 10 before adding 15, so focus 12 becomes 17 and
			// focus 5 becomes 20.
			if (10 < focus) {
				focus -= 10;
			}
			focus += 15;
			focusBonus = magic * (focus + scoreOutB / 2 + bonusStatsB[3] / 10) / 100;
		} else {
			focusBonus = 0;
		}
		return focusBonus + withPercent;
	}

	public final void setScale(float scale) {
		this.scale = scale;
	}

	@Override
	public final void onTarget(Unit result) {
		hasPendingTarget = true;
		pendingTarget = result;
	}

	public final void applyRotation(MatrixStack matrixStack, float angle,
			MatrixStack matrixStack2) {
		drawEffects(matrixStack, angle, matrixStack2);
	}

	protected final boolean isControllable() {
		return true;
	}

	public final boolean canAffordLevel(int behaviorIndex, int cost,
			boolean checkOnly) {
		int result = getSkillCost(behaviorIndex, cost);

		if (result < 0) {
			return false;
		}

		// In check-only mode costs above 1 are halved. The four skill and state pairs below skip
		// the energy check, but a negative cost has already been refused.
		if (checkOnly && result > 1) {
			result = result / 2;
		}

		if ((behaviorIndex == 105) && hasEffectFlag(16)) {
			return true;
		}

		if ((behaviorIndex == 603) && hasEffectFlag(6)) {
			return true;
		}

		if ((behaviorIndex == 633) && hasEffectFlag(56)) {
			return true;
		}

		if ((behaviorIndex == 750) && hasEffectFlag(42)) {
			return true;
		}

		if (getEnergy() < result) {
			return false;
		}

		return true;
	}

	public final void markAlerted() {
		alerted = true;
	}

	protected final boolean rollCritical() {
		int result = getUpgradeLevel(570);

		if (result <= 0) {
			return false;
		}

		// Crit chance out of 10000 is (30 − level) × 100, so level 5 gives 25%. Level 30 or above
		// never crits.
		return Game.random.nextInt(10000) < (30 - result) * 100;
	}

	public final boolean isCooldownOver() {
		// The millisecond clock is truncated to int, which matches the int type of lastShotTime.
		if (!attacking
				|| (int) System.currentTimeMillis() - lastShotTime > shotTimeLimit) {
			return true;
		}

		return false;
	}

	/** Starts a cooldown of duration ms from now; isCooldownOver reports when it has run out. */
	public final void startCooldown(int duration) {
		lastShotTime = (int) System.currentTimeMillis();
		shotTimeLimit = duration;
	}

	/** A combo stays open while the unit is attacking; attackStep holds the last combo skill. */
	public final boolean isInCombo() {
		return attacking;
	}

	public final void setAttacking(boolean attacking) {
		this.attacking = attacking;
	}

	public final boolean isRushing() {
		if (!attacking) {
			return false;
		}

		// Rushing is the last 300 ms of a boosted cooldown, while isCooldownOver is still false.
		if (boosted
				&& (int) System.currentTimeMillis() - lastShotTime > shotTimeLimit - 300) {
			return isCooldownOver() ? false : true;
		}

		return false;
	}

	public final String getLabel() {
		return label;
	}

	public final int getEffectiveLevel() {
		return this == SyncWorker.currentSlotRecord() ? Game.player.getEffectiveLevel() : resistPenalty;
	}

	public final void showNearbyTiles() {
		// Releases every overlay sprite back to the effect manager and clears each slot so none is
		// released twice.
		if (overlaySprites != null) {
			for (int i = 0; i < 5; i++) {
				if (overlaySprites[i] != null) {
					GameScene.map.removeEffect(overlaySprites[i]);
					overlaySprites[i] = null;
				}
			}
		}
	}

	public final void resetSlots() {
		for (int i = 0; i < 5; i++) {
			counters[i] = 0;
		}

		if (hasEffectFlag(75)) {
			queueAction(75, 0, 0);
		}
	}

	public final int findFreeSlot() {
		// The number of usable slots is skill 273's level, at most 5. Returns -1 when the active
		// count already reaches that number, including when the skill is not learned.
		int maxSlots = getUpgradeLevel(273);
		int activeCount = 0;

		for (int i = 0; i < 5; i++) {
			if (counters[i] > 0) {
				activeCount++;
			}
		}

		if (activeCount >= maxSlots) {
			return -1;
		}

		for (int i = 0; i < 5; i++) {
			if (counters[i] <= 0) {
				return i;
			}
		}

		return -1;
	}

	public final void markHidden() {
		hasHidden = true;
		isDrawn = false;
	}

	public final void markDone() {
		attackRequested = true;
	}

	public final void markStarted() {
		isDrawn = true;
	}

	public final void resetTimers() {
		comboCounter = 0;
		comboCount2 = 0;
		idleTicks = 0;
		chargeTicks2 = 0;
		chargeTicks3 = 0;
		experience3 = System.currentTimeMillis();
	}

	public final void updateTransform() {
		// Computes the point 4 units along the unit's facing. The angle is offset by 90° and
		// negated to convert from the facing table into the rotation used here. pivotVec and
		// matrixStack are shared static scratch objects, so this method is not reentrant.
		pivotVec.set(0.0F, 0.0F, -4.0F);

		float rotMatrix = Utils.normalizeAngle(-Entity.angles[getFacing()] + 90.0F);

		matrixStack.reset();
		matrixStack.rotateY(rotMatrix);
		matrixStack.rotateVector(pivotVec);
		transformVec.copyFrom(position);
		transformVec.addVector(pivotVec);
		faceTarget();
	}

	public final Vector3 getTransform() {
		return transformVec;
	}

	public final boolean canUpgrade() {
		if (isMaxed()) {
			blockReason = 1;
			return false;
		}

		if (hasEffectFlag(16)) {
			blockReason = 1;
			return false;
		}

		if (hasEffectFlag(3)) {
			blockReason = 1;
			return false;
		}

		if (hasEffectFlag(22)) {
			blockReason = 1;
			return false;
		}

		if (hasEffectFlag(1)) {
			blockReason = 1;
			return false;
		}

		if (hasEffectFlag(2)) {
			blockReason = 1;
			return false;
		}

		if (hasEffectFlag(6)) {
			blockReason = 1;
			return false;
		}

		// Uses > 90 where canAct2 uses >= 90, so health of exactly 90% blocks acting but still
		// allows upgrading.
		if (getWeightPercent() > 90) {
			blockReason = 2;
			return false;
		}

		if (isCurrentPlayer()) {
			blockReason = 3;
			return false;
		}

		if (attacking) {
			blockReason = 1;
			return false;
		}

		if (hasEffectFlag(68)) {
			if (getEffectValue(68) == 2) {
				blockReason = 1;
				return false;
			}
		}

		if (hasTarget()) {
			blockReason = 1;
			return false;
		}

		if (isDead()) {
			blockReason = 1;
			return false;
		}

		if (hasFlaggedSkillsQ()) {
			blockReason = 1;
			return false;
		}

		if (hasFlaggedSkillsR()) {
			blockReason = 1;
			return false;
		}

		if (hasFlaggedSkillsS()) {
			blockReason = 1;
			return false;
		}

		blockReason = 0;
		return true;
	}

	public final int openMenuState() {
		return blockReason;
	}

	public final void sendRequestR() {
		if (getHealth() <= 0) {
			return;
		}

		setMode(0);
	}

	public final boolean sendRequestS() {
		if (((job == 6) || (job == 12) || (job == 19)) && hasDefeatFlag) {
			return true;
		}

		return false;
	}

	public final int getPlayerId() {
		return rank;
	}

	public final int startTimerU() {
		return friendFlagsValue;
	}

	public final int getWeightPercent() {
		// Weight percent truncated toward zero, so a load of 1 of 3 gives 33. A max of zero or less
		// reads as 100%.
		if (0.0F < maxHitPoints) {
			return (int) ((float) hitPoints / maxHitPoints * 100.0F);
		}

		return 100;
	}

	public final int getWeight() {
		return hitPoints;
	}

	public final int getMaxWeight() {
		return maxHitPoints;
	}

	public final int setStatusY() {
		return lastActionValue;
	}

	public final void showMessageZ() {
		// Copies each live value into its snapshot field. The snapshot flags on the setters and
		// getters choose which copy is used.
		attackPowerSnap = attackPower;
		attackPower2Snap = attackPower2;
		attackPower3Snap = attackPower3;
		savedDamageSnap = savedDamage;
		cachedLevelASnap = cachedLevelA;
		confuseTurnsSnap = confuseTurns;
	}

	@Override
	protected final void onStart() {
		int x;
		int y;

		if (this == SyncWorker.currentSlotRecord()) {
			// When the player is off their map tile: if exactly centred on the current tile, move
			// there; otherwise step along the next path direction. stats.mapY is not advanced here.
			if (!((getTileX() == mapX) && (getTileY() == mapY))) {
				if (isAtPosition()) {
					moveTo(getTileX(), getTileY());
				} else {
					if (stats.mapY < stats.mapX) {
						int i = stats.cells[stats.mapY];
						x = cellX + PathFinder.dirDx[i];
						y = this.cellY;
						moveTo(x, PathFinder.dirDy[i] + y);
					}
				}
			}
		}

		setActivated(false);
		actionStep = 0;
	}

	public final boolean isAtPosition() {
		// Tiles are 5 units wide, with the centre at tile × 5 + 2.5, checked to within 0.01 on
		// both x and z.
		float xOff = position.x - (cellX * 5.0F + 2.5F);
		float zOff = position.z - (cellY * 5.0F + 2.5F);

		if ((MathUtils.abs(xOff) < 0.01F) && (MathUtils.abs(zOff) < 0.01F)) {
			return true;
		}

		return false;
	}

	public final void setEngaged() {
		isEngaged = true;
	}

	public final int lookupResist(int arg2, int arg3, boolean arg4) {
		int value = Game.player.lookupValue(arg2, arg3);

		return calcResist(value, arg4);
	}

	@Override
	protected final int computeBaseValue(boolean snapshot) {
		int intel = getIntelligence(false, false);
		// Example: intelligence 21 gives 21 + 3 × 3 = 30 before the mana bonus, then the total is
		// scaled by (rate + 100)%. The intelligence here always reads live values regardless of
		// snapshot.
		return (intel + intel / 7 * (intel / 7) + getMaxMagic(false, snapshot)) * (sumLevelBonus(106, snapshot) + 100) / 100;
	}

	/** The player's allocated agility (stat 1); other units report the synced value. */
	public final int getAgility(boolean base, boolean snapshot) {
		return this == SyncWorker.currentSlotRecord() ? getStatB(base) : (int) agility;
	}

	public final int getVitality(boolean base, boolean snapshot) {
		return this == SyncWorker.currentSlotRecord() ? getStatC(base) : (int) vitality;
	}

	public final int getIntelligence(boolean base, boolean snapshot) {
		return this == SyncWorker.currentSlotRecord() ? getStatD(base) : (int) intelligence;
	}

	public final int getDexterity(boolean base, boolean snapshot) {
		return this == SyncWorker.currentSlotRecord() ? getStatE(base) : (int) dexterity;
	}

	public final int getLuck(boolean base, boolean snapshot) {
		return this == SyncWorker.currentSlotRecord() ? getStatF(base) : (int) luck;
	}

	public final int getSpirit(boolean base, boolean snapshot) {
		return spirit;
	}

	public final int getWisdom(boolean snapshot) {
		return wisdom;
	}

	public final int getStamina(boolean snapshot) {
		return stamina;
	}

	public final int getCharisma(boolean base, boolean snapshot) {
		return charisma;
	}

	public final int getStrength(boolean base, boolean snapshot) {
		return this == SyncWorker.currentSlotRecord()
				? getStatA(base) + getRollA() + computeDerivedStatD(base, snapshot) + getCountBonus()
						+ getFlagBonus()
				: (int) strength;
	}

	public final void setAttackPower(int value, boolean snapshot) {
		if (snapshot) {
			this.attackPowerSnap = value;
		} else {
			attackPower = value;
		}
	}

	public final void setAttackPower3(int value, boolean snapshot) {
		if (snapshot) {
			this.attackPower3Snap = value;
		} else {
			attackPower3 = value;
		}
	}

	public final void setSavedDamage(int value, boolean snapshot) {
		if (snapshot) {
			this.savedDamageSnap = value;
		} else {
			savedDamage = value;
		}
	}

	public final void setCachedLevelA(int value, boolean snapshot) {
		if (snapshot) {
			this.cachedLevelASnap = value;
		} else {
			cachedLevelA = value;
		}
	}

	public final void setConfuseTurns(int value, boolean snapshot) {
		if (snapshot) {
			this.confuseTurnsSnap = value;
		} else {
			confuseTurns = value;
		}
	}

    private static Vector3 pageBuffer = new Vector3();
    private static MatrixStack pageTable = new MatrixStack();
    protected int statusLevel;
    private short attrQ;
    private short attrR;
    private short attrS;
    private short attrT;
    private short attrU;
    private short attrV;
    private short attrW;
    private short attrX;
    private short attrY;
    private short attrZ;
    private int chargeTicks;
    private int cooldown_;
    private int cooldown2;
    private int dodgeValue;
    private int defenseValue;
    private boolean dodged;
    private short extraAttrA;
    private short extraAttrB;
    private short extraAttrC;
    private short extraAttrD;
    private short extraAttrE;
    private short extraAttrF;
    private short extraAttrG;
    private short extraAttrH;
    private short extraAttrI;
    private int tickCount;
    private int stepCount;
    private int stageIndex;
    private int waveIndex;
    private int targetIndex;
    private int comboCount;
    private int activeSkill2_;
    private int effectCount = 0;
    private boolean effectsLoaded = false;
    private int effectCursor = 0;
    private byte[] skillSlots = new byte[10];
    private byte[] skillLevels = new byte[10];
    private byte[] skillTypes = new byte[10];
    private byte[] skillFlags = new byte[10];
    private boolean locked = false;
    protected boolean pending = false;
    private int[] rangeSlots = new int[3];
    private Item equippedItem = new Item();
    private int[] specialSlots = new int[10];
    private Walker[] partySlots = new Walker[3];

    @Override
    protected final void applyRetaliation(Unit unit, int code, int param) {
        this.attackRange2 = 0;
        this.attackDirection = -1;
        this.dodged = false;
        this.critical = false;
        this.attackMode = 0;
        this.absorbedDamage = 0;
        this.bonusB = 0;
        this.bonusA = 0;
        int total = 0;

        // type 2000 battle units only switch the attack mode
        if (unit.kind == 2 && ((BattleUnit) unit).typeId == 2000 && code > 0) {
            this.attackRange2 = 0;
            this.dodged = false;
            this.critical = false;
            this.attackMode = 1;
            this.absorbedDamage = 0;
            return;
        }

        if (code == 606) {
            // Example: a move cost of 20 gives (20 + 100) * 50 / 100 = 60.
            total = (moveCost(code) + 100) * 50 / 100;
        } else if (code == 543 || code == 538) {
            total = computeDamage(unit, code, param);
        } else if (code == 510) {
            total = calcBurstDamage(unit);
        } else if (code == 431) {
            total = computeSpecialDamage(unit, param);
        } else if (code == 437) {
            total = calcStrikePower(unit, param);
        } else if (code == 438) {
            total = calcHeavyStrikePower(unit, param);
        } else if (code == 443) {
            total = calcMagicDamage(unit);
        } else if (code == 533) {
            total = calcFixedDamage(unit);
        } else if (code == 804) {
            total = calcHpRatioDamage(unit);
        } else if (code == 267) {
            total = calcPhysicalDamage(unit, param);
        } else if (code == 765) {
            total = calcRangedDamage(unit, param);
        } else if (code == 465) {
            total = calcPierceDamage(unit, param);
        } else if (code == 764) {
            total = getLevelScaledPower(param);
        } else if (code == 365) {
            total = bonusFromEvent(unit, param);
        }

        boolean crit = false;
        if (unit.kind == 2) {
            crit = ((BattleUnit) unit).isCritical();
        }

        // A positive result against a critical battle unit is forced down to 1, while zero or
        // negative results pass through.
        if (total > 0 && crit) {
            total = 1;
        }

        this.attackRange2 = total;
        updateShieldBonus(2);
        updateBonus(2, unit.getWeaponType());
    }

    public final int getSkillBonus() {
        int damage = 0;

        if (this.getUpgradeLevel(48) > 0) {
            damage += 30;
        }

        int lv;
        lv = this.getUpgradeLevel(31);
        if (lv > 0) {
            damage += 1 * lv;
        }

        lv = this.getUpgradeLevel(55);
        if (lv > 5) {
            // Only levels above 5 count, so level 8 adds 3.
            damage += 1 * (lv - 5);
        }
        return damage;
    }

    public final int getStat5() {
        return this.getRollFor(this.job, 5, this.baseHit);
    }

    protected final int getShortC() {
        if (this == SyncWorker.currentSlotRecord()) {
            return this.getUpgradeLevel(463);
        } else {
            return this.attrG;
        }
    }

    protected final int getShortD() {
        if (this == SyncWorker.currentSlotRecord()) {
            return this.getUpgradeLevel(483);
        } else {
            return this.attrH;
        }
    }

    protected final int getShortE() {
        if (this == SyncWorker.currentSlotRecord()) {
            // For the network player the value is the larger of two upgrade levels, never below 0;
            // other units use the stored short.
            int m = 0;
            if (this.getUpgradeLevel(467) > 0) {
                m = this.getUpgradeLevel(467);
            }
            if (m < this.getUpgradeLevel(487)) {
                m = this.getUpgradeLevel(487);
            }
            return m;
        } else {
            return this.baseValue;
        }
    }

    protected final int getShortF() {
        if (this == SyncWorker.currentSlotRecord()) {
            int m = 0;
            if (this.getUpgradeLevel(468) > 0) {
                m = this.getUpgradeLevel(468);
            }
            if (m < this.getUpgradeLevel(488)) {
                m = this.getUpgradeLevel(488);
            }
            return m;
        } else {
            return this.baseDamage;
        }
    }

    protected final int getShortG() {
        if (this == SyncWorker.currentSlotRecord()) {
            int m = 0;
            if (this.getUpgradeLevel(470) > 0) {
                m = this.getUpgradeLevel(470);
            }
            if (m < this.getUpgradeLevel(490)) {
                m = this.getUpgradeLevel(490);
            }
            return m;
        } else {
            return this.baseMaxHealth;
        }
    }

    protected final int getShortH() {
        if (this == SyncWorker.currentSlotRecord()) {
            int m = 0;
            if (this.getUpgradeLevel(471) > 0) {
                m = this.getUpgradeLevel(471);
            }
            if (m < this.getUpgradeLevel(491)) {
                m = this.getUpgradeLevel(491);
            }
            return m;
        } else {
            return this.baseMaxMagic;
        }
    }

    protected final int getShortI() {
        if (this == SyncWorker.currentSlotRecord()) {
            int m = 0;
            if (this.getUpgradeLevel(473) > 0) {
                m = this.getUpgradeLevel(473);
            }
            if (m < this.getUpgradeLevel(493)) {
                m = this.getUpgradeLevel(493);
            }
            return m;
        } else {
            return this.amuletBonus;
        }
    }

    protected final int getShortJ() {
        if (this == SyncWorker.currentSlotRecord()) {
            int m = 0;
            if (this.getUpgradeLevel(474) > 0) {
                m = this.getUpgradeLevel(474);
            }
            if (m < this.getUpgradeLevel(494)) {
                m = this.getUpgradeLevel(494);
            }
            return m;
        } else {
            return this.attrN;
        }
    }

    protected final int getShortK() {
        if (this == SyncWorker.currentSlotRecord()) {
            int m = 0;
            if (this.getUpgradeLevel(476) > 0) {
                m = this.getUpgradeLevel(476);
            }
            if (m < this.getUpgradeLevel(496)) {
                m = this.getUpgradeLevel(496);
            }
            return m;
        } else {
            return this.attrK;
        }
    }

    protected final int getShortL() {
        if (this == SyncWorker.currentSlotRecord()) {
            int m = 0;
            if (this.getUpgradeLevel(477) > 0) {
                m = this.getUpgradeLevel(477);
            }
            if (m < this.getUpgradeLevel(497)) {
                m = this.getUpgradeLevel(497);
            }
            return m;
        } else {
            return this.attrP;
        }
    }

    public final boolean isAlive() {
        return this.alive;
    }

    public final boolean isHighlighted() {
        return this.isHighlighted;
    }

    /** True when the player with this id is on the map and in this unit's party. */
    public final boolean isPartyMember(int playerId) {
        Unit2 other = GameScene.findPlayer(playerId);
        return other != null && this.partyId != 0 && other.partyId == this.partyId;
    }

    public final int getTargetId() {
        return this.targetId;
    }

    public final boolean isBusy() {
        return this.busy;
    }

    public final int getMaxEnergy() {
        return this.maxMana;
    }

    /** The player is always shown; other units are hidden while they have status 6 or 56. */
    @Override
    protected final boolean isVisible() {
        return this == SyncWorker.currentSlotRecord() || !hasEffectFlag(6) && !hasEffectFlag(56);
    }

    public final int getKind() {
        return this.job;
    }

    public final int getSex() {
        return this.altKind;
    }

    public final int getJobLevel() {
        return this.jobLevel;
    }

    public final int getSpriteVariant() {
        return this.animFrame;
    }

    public final int getMagicPoints() {
        return this.magicPoints;
    }

    public final int getRank() {
        return this.armorItem;
    }

    public final short getSpeed22() {
        return this.speed;
    }

    public final int getAttackTotal() {
        return this.getMaxDamage(false, false);
    }

    public final int getDefenseTotal() {
        return this.getPrimaryBonus(0);
    }

    public final int getMagicTotal() {
        return this.getMinDamage(false, false);
    }

    public final int getAccuracyTotal() {
        return this.getAccuracy(false);
    }

    /**
     * Status 65 replaces the computed maximum with 90 whether it was higher or lower.
     */
    public final int getMaxHealthCapped() {
        int v = this.getMaxHealth(false);
        if (this.hasEffectFlag(65)) {
            v = 90;
        }
        return v;
    }

    public final int getMaxMagicTotal() {
        return this.getMaxRanged(false, false);
    }

    public final int getCappedLevel() {
        // The computed level is capped at 90. Example: rating 250 and item bonus 3 give 250 / 10 +
        // 1 + 3 = 29.
        int v = this.getAttackRating(false, false) / 10 + 1 + this.sumItemBonus(25, false);
        if (90 < v) {
            v = 90;
        }
        return v;
    }

    public final int getStatATotal() {
        return this.getStatA(false);
    }

    public final int getDerivedStatD() {
        return this.computeDerivedStatD(false, false);
    }

    public final int getCountBonus() {
        int res = 0;
        if (this.getUpgradeLevel(18) > 0) {
            res += 4;
        }
        int lvl = this.getUpgradeLevel(21);
        if (lvl > 0) {
            // Skill 21 adds its level exactly, so level 3 adds 3.
            res += 1 + (lvl - 1) * 1;
        }
        lvl = this.getUpgradeLevel(14);
        if (lvl > 0) {
            res += lvl * 1;
        }
        return res;
    }

    public final int getFlagBonus() {
        int v = 0;
        if (this.getUpgradeLevel(737) > 0) {
            v += 1;
        }
        return v;
    }

    public final int getRollA() {
        return this.getRollFor(this.job, 0, this.baseHit);
    }

    public final int getTotalStatDefault() {
        return this.getStrength(false, false);
    }

    public final int getStatBTotal() {
        return this.getStatB(false);
    }

    public final int getDerivedStatCTotal() {
        return this.getDerivedStatC(false);
    }

    public final int getWeightedMod() {
        return this.computeWeightedMod(false, false);
    }

    public final int getStatCValue() {
        return this.getStatC(false);
    }

    public final int getRollB() {
        return this.getRollFor(this.job, 1, this.baseHit);
    }

    public final int getPlusFiveTotal() {
        return this.sumBonusB(false);
    }

    public final int getSkillBonusB() {
        int v = 0;
        int lvl = this.getUpgradeLevel(28);
        if (lvl > 0) {
            v += 1 * lvl;
        }
        return v;
    }

    public final int getRollC() {
        return this.getRollFor(this.job, 2, this.baseHit);
    }

    public final int getStatDTotal() {
        return this.getStatD(false);
    }

    public final int getSumAB() {
        return this.sumAB(false);
    }

    public final int getBonusRangeTotal() {
        return this.getBonusRange();
    }

    public final int getUpgradeBonus() {
        int v = 0;
        int lvl = this.getUpgradeLevel(378);
        if (lvl > 0) {
            // Rounds half the upgrade level up: level 1 gives 1, level 4 gives 2, level 5 gives 3.
            v += (1 + lvl) / 2;
        }
        return v;
    }

    public final int getRollD() {
        return this.getRollFor(this.job, 3, this.baseHit);
    }

    public final int getStatETotal() {
        return this.getStatE(false);
    }

    public final int getBonusATotal() {
        return this.sumBonusA(false);
    }

    public final int getModCTotal() {
        return this.computeModC(false, false);
    }

    public final int getUpgradeBonusB() {
        int v = 0;
        int lvl = this.getUpgradeLevel(400);
        if (lvl > 0) {
            v += lvl * 1;
        }
        return v;
    }

    public final int getRollE() {
        return this.getRollFor(this.job, 4, this.baseHit);
    }

    public final int getStatFTotal() {
        return this.getStatF(false);
    }

    public final int getBonusTenTotal() {
        return this.sumBonusC(false);
    }

    @Override
    protected final int computeRawDamage(int baseDamage, int targetType) {
        int result = SkillTable.getLevelValue(baseDamage, targetType);
        if (result >= 0) {
            int penaltyItem = this.sumItemBonus(60, false);
            if (this.isPairSetTwo(false)) {
                penaltyItem -= 10;
            }
            if (this.hasTwinRing(false)) {
                penaltyItem -= 10;
            }
            int sk56 = this.getUpgradeLevel(105);
            if (sk56 > 0) {
                int adj = sk56;
                if (10 < adj) {
                    adj = adj - 10;
                }
                // Skill 105 lowers the percentage further; levels above 10 wrap, so level 12
                // counts as 2. Example: item bonus 0, scoreOutB 10, bonusStatsB[3] 50, level 2
                // gives 0 - (20 + 5 + 5 + 6) = -36%.
                int v = penaltyItem - (20 + this.scoreOutB / 2 + this.bonusStatsB[3] / 10 + adj * 3);
                penaltyItem = v;
            }
            // Applies the summed percentage to the table damage, e.g. 200 with -36 becomes 200 -
            // 72 = 128; large negative totals are floored at 0. A negative table result skips all
            // adjustment and is returned unchanged.
            result += result * penaltyItem / 100;
            if (result < 0) {
                result = 0;
            }
        }
        return result;
    }

    @Override
    public final int getBaseStat(boolean isNetwork) {
        return getHealth(false, false, isNetwork);
    }

    public final int getTotalAttack(boolean skipItems, boolean isNetwork) {
        if (this == SyncWorker.currentSlotRecord()) {
            return getStatB(skipItems) + getRollB() + getDerivedStatC(isNetwork) + computeWeightedMod(skipItems, isNetwork);
        }
        return this.attrB;
    }

    public final void setAttackPower2(int val, boolean primary) {
        if (primary) attackPower2 = val;
        else pendingFireRate = val;
    }

    public final int getDodgeValue() {
        return this.dodgeValue;
    }

    public final int getDefenseValueRaw() {
        return this.defenseValue;
    }

    public final int getEffectiveRangeDefault() {
        return getEffectiveRange(false, false, false, 0);
    }

    public final int getAttackSpeedDefault() {
        return getAttackSpeed(false, false);
    }

    public final int getDodgeChanceDefault() {
        return getDodgeChance(0, false, false);
    }

    public final void tickBuffs() {
        int dmg = computeShieldBonus(0);
        if (dmg > 0) {
            this.applyHit(dmg);
        }
    }

    public final void tickRegenerate() {
        int heal = this.sumEffectBonus(0, 7);
        if (heal > 0) {
            this.addEnergy(heal);
        }
    }

    public final int getDamageDefault() {
        return computeDamage(false, false, 0);
    }

    // counts adjacent units of the player's side whose move state is 1 or 2
    public final void countNearby() {
        this.chargeTicks = 0;
        int tx = this.getTileX();
        int ty = this.getTileY();
        int myIdx = SyncWorker.currentSlotRecord().getPlayerId();
        HashIndex gm = GameScene.map.entityList;
        int iter = gm.allocate();
        BattleUnit g = (BattleUnit) gm.findEntry(iter, 2);
        while (g != null) {
            if (!g.isValid()) {
                g = (BattleUnit) gm.findEntry(iter, 2);
                continue;
            }
            int dx = g.getTileX() - tx;
            int dy = g.getTileY() - ty;
            if (1 >= MathUtils.absInt(dx) && 1 >= MathUtils.absInt(dy)) {
                int ms = g.getMoveState();
                boolean alkOk = (ms == 1) || (ms == 2);
                if (!alkOk) {
                    g = (BattleUnit) gm.findEntry(iter, 2);
                    continue;
                }
                if (myIdx != g.getSide()) {
                    g = (BattleUnit) gm.findEntry(iter, 2);
                    continue;
                }
                this.chargeTicks = this.chargeTicks + 1;
            }
            g = (BattleUnit) gm.findEntry(iter, 2);
        }
        // The iterator from allocate is released only after the loop ends; every continue advances
        // it first so the loop cannot stall on one entry.
        gm.release(iter);
    }

    public final int getReducedHitPoints() {
        int v = this.getMagicDamage(false, false);
        int lvl = 0;
        // Fewer than three adjacent allies give no reduction; each ally from the third onward
        // removes 10%, capped at 100%. Example: 5 allies reduce 200 by 30% to 140.
        if (3 <= this.chargeTicks) {
            lvl = (this.chargeTicks - 2) * 10;
        }
        if (100 < lvl) {
            lvl = 100;
        }
        return v - v * lvl / 100;
    }

    /** Subtype of the weapon in hand. */
    @Override
    public final int getWeaponType() {
        return getItemElement(false, 8);
    }

    @Override
    public final int getClassId() {
        return classId;
    }

    public final int getItemElementB() {
        return getItemElement(false, 16);
    }

    public final void refreshItems() {
        int i;
        for (i = 0; i < 30; i++) {
            Game.state.questIds[i] = 0;
            Game.state.questValues[i] = 0;
        }
        Game.state.flagCount = 0;
        // rebuild the slot list, keeping the highest level per id
        int r = collectMoves(74);
        int slots = 0;
        for (i = 0; i < r; i++) {
            int itemId = effectRules[i][0];
            int count = effectRules[i][1];
            boolean found = false;
            for (int j = 0; j < slots; j++) {
                if (itemId != Game.state.questIds[j])
                    continue;
                if (Game.state.questValues[j] < count) {
                    Game.state.questValues[j] = count;
                }
                found = true;
                break;
            }
            if (found == true) continue;
            // The cap is checked only after the duplicate search, so once the list is full the
            // loop ends at the first new id.
            if (30 <= slots) break;
            Game.state.questIds[slots] = itemId;
            Game.state.questValues[slots] = count;
            slots = slots + 1;
        }
        Game.state.flagCount = slots;
        // lower or clear map cells whose id is no longer in the slot list
        int idxOK = Game.activeMap;
        // Only map indexes 0 to 4 have cell arrays; any other active map skips the cleanup.
        if (idxOK >= 0 && 5 > idxOK) {
            boolean reload = false;
            for (i = 0; i < 6; i++)
                for (int j = 0; j < 5; j++)
                    if (Game.shortcutStates[idxOK][i][j] == 1 && Game.shortcutTypes[idxOK][i][j] == 1) {
                        int itemId = Game.shortcutIds[idxOK][i][j];
                        int count = Game.shortcutCounts[idxOK][i][j];
                        boolean handled = false;
                        for (int k = 0; k < Game.state.flagCount; k++) {
                            if (itemId != Game.state.questIds[k])
                                continue;
                            if (Game.state.questValues[k] < count) {
                                Game.shortcutCounts[idxOK][i][j] = Game.state.questValues[k];
                                reload = true;
                            }
                            handled = true;
                            break;
                        }
                        if (handled == false) {
                            Game.shortcutStates[idxOK][i][j] = 0;
                            Game.shortcutFlags[idxOK][i][j] = 0;
                            Game.shortcutIds[idxOK][i][j] = 0;
                            Game.shortcutCounts[idxOK][i][j] = 0;
                            Game.shortcutTypes[idxOK][i][j] = 0;
                            reload = true;
                        }
                    }
            // The map is redrawn once at the end and only if some cell changed.
            if (reload == true) {
                Game.saveShortcuts();
            }
        }
    }

    public final void releasePartySlots() {
        for (int i = 0; i < 3; i++) {
            if (this.partySlots[i] != null) {
                GameScene.map.removeEffect(this.partySlots[i]);
                this.partySlots[i] = null;
            }
        }
    }

    /** Returns the summon sprites to the effect manager before the unit is removed. */
    public final void releaseResources() {
        for (int i = 0; i < 3; i++) {
            if (this.summonsArr[i] != null) {
                GameScene.map.removeEffect(this.summonsArr[i]);
                this.summonsArr[i] = null;
            }
        }
    }

    public final void releaseSummon() {
        if (this.activeEffect != null) {
            GameScene.map.removeEffect(this.activeEffect);
            this.activeEffect = null;
        }
    }

    public final void releaseBoard() {
        // All 81 board cells are cleared and their sprites removed from the stage before the count
        // and active skill are reset.
        for (int i = 0; i < 81; i++) {
            if (this.boardSlots[i] != null) {
                GameScene.map.removeEffect(this.boardSlots[i]);
                this.boardSlots[i] = null;
            }
        }
        this.boardCount = 0;
        this.activeSkill2_ = 0;
    }

    public final boolean hasRounds() {
        // Requires both counters positive; a zero or negative value in either means no rounds.
        return cooldown_ > 0 && this.cooldown2 > 0;
    }

    public final int getTurnsTaken() {
        return this.cooldown2;
    }

    public final long getTotalDamage2() {
        return this.lastWaveTime;
    }

    public final void tickCooldown() {
        if (this.hasEffectFlag(59)) {
            // The pending action counter is decremented without a floor and can go negative.
            this.pendingActions--;
            if (this.isSpecialActive() == false) this.resetSpecialCooldown();
        }
    }

    protected final boolean hasFlaggedSkillsQ() {
        for (int i = 0; i < 5; i++) {
            if (this.getUpgradeLevel(frameIds[i]) > 0) return true;
        }
        return false;
    }

    protected final boolean hasFlaggedSkillsR() {
        for (int i = 0; i < 5; i++) {
            if (this.getUpgradeLevel(effectFrameIds[i]) > 0) return true;
        }
        return false;
    }

    protected final boolean hasFlaggedSkillsS() {
        for (int i = 0; i < 8; i++) {
            if (this.getUpgradeLevel(animationFrames[i]) > 0) return true;
        }
        return false;
    }

    protected final boolean hasMidRangeSkills() {
        int lv;
        for (int i = 0; i < 8; i++) {
            lv = this.getUpgradeLevel(animationFrames[i]);
            // True only for a level from 11 to 20 inclusive.
            if (10 < lv && lv <= 20) return true;
        }
        return false;
    }

    protected final void applyFlaggedSkills() {
        for (int i = 0; i < 5; i++) {
            if (this.getUpgradeLevel(frameIds[i]) > 0) {
                queueAction(frameIds[i], 0, 0);
            }
        }
    }

    protected final void applyFlaggedSkillsR() {
        for (int i = 0; i < 5; i++) {
            if (this.getUpgradeLevel(effectFrameIds[i]) > 0) {
                queueAction(effectFrameIds[i], 0, 0);
            }
        }
    }

    protected final void applyFlaggedSkillsS() {
        for (int i = 0; i < 8; i++) {
            if (this.getUpgradeLevel(animationFrames[i]) > 0) {
                queueAction(animationFrames[i], 0, 0);
            }
        }
    }

    @Override
    protected final int computeFlatBonus(int itemId, int param) {
        int base = SkillTable.getSkillEffectAt(itemId, param);
        if (itemId == 443) {
            int bonus = this.getUpgradeLevel(401);
            int u2 = this.getUpgradeLevel(675);
            // The larger of the two upgrade levels is used, and only if it is positive.
            if (bonus <= u2) {
                bonus = u2;
            }
            if (bonus > 0) {
                base += bonus;
            }
        }
        // A negative table result falls back to the weapon range, which happens after the item 443
        // upgrade bonus is added.
        if (base < 0) {
            return getWeaponRange();
        }
        return base;
    }

    public final int getTotalDefense(boolean skipItems, boolean isNetwork) {
        if (this == SyncWorker.currentSlotRecord()) {
            return getStatC(skipItems) + getRollC() + sumBonusB(isNetwork) + getSkillBonusB();
        }
        return this.attrC;
    }

    public final void setDefensePower(int val, boolean primary) {
        if (primary) attackPower3 = val;
        else pendingRange = val;
    }

    public final int getTotalSpeed(boolean isNetwork, boolean skipItems) {
        if (this == SyncWorker.currentSlotRecord()) {
            return getStatD(isNetwork) + getRollD() + sumAB(skipItems) + getBonusRange() + getUpgradeBonus();
        }
        return this.attrD;
    }

    public final void setSpeedPower(int val, boolean primary) {
        if (primary) savedDamage = val;
        else pendingDamage = val;
    }

    public final void applyEquipment(boolean isTemp) {
        if (this == SyncWorker.currentSlotRecord()) {
            int nInv = Game.state.countInventory();
            if (Game.state.hasReq()) {
                if (Game.state.isReqFlag() == isTemp) {
                    int iTemp = Game.state.getReqKind();
                    Item tempInv = Game.state.getItem(iTemp, isTemp);
                    int itemId = tempInv.getItemId();
                    int hotFlags = Item.getFlags(itemId);
                    int slotHint = Game.state.getReqValue();
                    // choose the slot mask for the selected item
                    if (Item.isRangedWeapon(itemId)) {
                        // Ranged weapons claim both bits 8 and 16 together, so equipping one
                        // clears anything in either of those slots.
                        slotHint = 0x18;
                    } else if (Item.isThrowingWeapon(itemId)) {
                        if (this.job == 11) {
                            if ((slotHint & 0x18) <= 0) {
                                boolean hasSlot1 = false;
                                boolean hasSlot2 = false;
                                int j = 0;
                                Item tmp;
                                while (j < nInv) {
                                    if ((tmp = Game.state.getItem(j, isTemp)) != null && tmp.getItemId() != 0) {
                                        short eff_s = tmp.getDefenseValue();
                                        if ((eff_s & 8) > 0) {
                                            hasSlot1 = true;
                                        }
                                        if ((eff_s & 16) > 0) {
                                            hasSlot2 = true;
                                        }
                                    }
                                    j++;
                                }
                                // Kind 11 with no slot mask selected takes slot 16 only when slot
                                // 8 is taken and slot 16 is free; in every other case, including
                                // both taken, it falls back to 8.
                                if (hasSlot1 == true && hasSlot2 == false) {
                                    slotHint = 16;
                                } else {
                                    slotHint = 8;
                                }
                            }
                        } else {
                            slotHint = 8;
                        }
                    } else if (Item.isSpecialConsumable(itemId)) {
                        if ((slotHint & 768) <= 0) {
                            boolean hasSlot1 = false;
                            boolean hasSlot2 = false;
                            int j = 0;
                            Item tmp;
                            while (j < nInv) {
                                if ((tmp = Game.state.getItem(j, isTemp)) != null && tmp.getItemId() != 0) {
                                    short eff_s = tmp.getDefenseValue();
                                    if ((eff_s & 256) > 0) {
                                        hasSlot1 = true;
                                    }
                                    if ((eff_s & 512) > 0) {
                                        hasSlot2 = true;
                                    }
                                }
                                j++;
                            }
                            // Takes 512 only when 256 is taken and 512 is free; otherwise 256, so
                            // a full pair gets its first slot replaced.
                            if (hasSlot1 == true && hasSlot2 == false) {
                                slotHint = 512;
                            } else {
                                slotHint = 256;
                            }
                        }
                    } else {
                        // Any other item uses its own flags from the item table as the slot mask.
                        slotHint = hotFlags;
                    }
                    int curSlot = this.getSlotState(isTemp ? 4 : 0, iTemp, false);
                    // The equip path runs when the current slot state is 1 or for a temporary
                    // equip; either way the slot state is reported back as the selection result.
                    if (curSlot == 1 || isTemp) {
                        // items already occupying the chosen slot mask
                        int[] tmpOtherEquip = new int[8];
                        int countOther = 0;
                        if (this == SyncWorker.currentSlotRecord()) {
                            int nInv2 = Game.state.countInventory();
                            int j = 0;
                            Item tmp;
                            while (j < nInv2) {
                                tmp = Game.state.getItem(j, isTemp);
                                if (tmp != null && tmp.getItemId() != 0) {
                                    short eff_s = tmp.getDefenseValue();
                                    if ((eff_s & slotHint) > 0 && countOther < tmpOtherEquip.length) {
                                        tmpOtherEquip[countOther] = j;
                                        countOther++;
                                    }
                                }
                                j = j + 1;
                            }
                        }
                        Item curEquip = this.findItemByMask(slotHint, false);
                        // A real equip clears every item that shares the mask before setting the
                        // new one, so at most one inventory entry holds a given slot bit
                        // afterward; the order clear-then-set matters when the selected item is
                        // itself among the others.
                        if (isTemp == false) {
                            Game.state.acquireBusyE();
                            int j;
                            for (j = 0; j < countOther; j++) {
                                Game.state.getItem(tmpOtherEquip[j], isTemp).setDefense(0);
                            }
                            tempInv.setDefense(slotHint);
                            this.onEquipmentChanged(curEquip, tempInv);
                            for (j = 0; j < countOther; j++) {
                                Game.state.logEvent(tmpOtherEquip[j], 0);
                            }
                            Game.state.logEvent(iTemp, slotHint);
                            Game.state.releaseBusyE();
                            // Skill 57 is re-applied only after the batch is closed, so it sees
                            // the committed slot flags rather than the half-updated state inside
                            // beginBatch/endBatch.
                            if (hasEffectFlag(57) == true) {
                                queueAction(57, 0, 0);
                            }
                        } else {
                            int j;
                            for (j = 0; j < countOther; j++) {
                                Game.state.getItem(tmpOtherEquip[j], isTemp).setDefense(0);
                            }
                            tempInv.setDefense(slotHint);
                        }
                        Game.state.setReqCount(curSlot);
                    } else {
                        Game.state.setReqCount(curSlot);
                    }
                    // The slot list is rebuilt only after a real equip, since temporary equips
                    // leave the stored flags untouched.
                    if (isTemp == false) {
                        this.refreshItems();
                    }
                    Game.state.refreshAndMark();
                }
            }
        }
    }

    private int cachedLevelB;

    @Override
    protected final int computeValue(int k, int l, int i1) {
        int total;
        if (this == SyncWorker.currentSlotRecord()) {
            // A k of -1 is folded into slot 0 for the item lookups, but the later k checks still
            // see the original -1.
            int j1 = k == -1 ? 0 : k;
            total = sumItemStat(20, j1, false);
            total += sumItemStat2(125, j1, false);
            total += sumItemStat(75, l, false);
            total += sumItemStat(13, i1, false);
            total += sumItemStat(13, 12, false);
            if (i1 == 6 && hasPairedSetBonus())
                total += 10;
            Item item = findItemByMask(16, false);
            if (item != null && item.getItemId() == 2724 && Game.random.nextInt(10000) < 300)
                total += 100;
            int j2 = 0;
            int k2 = getUpgradeLevel(745);
            // Slots -1 and 0 gain one point per upgrade level, slot 3 gains five; other slots gain
            // nothing from this upgrade.
            if (k2 > 0 && (k == 0 || k == -1))
                j2 += k2 * 1;
            else if (k2 > 0 && k == 3)
                j2 += k2 * 5;
            int l2 = getEffectValue(69);
            if (l2 > 0 && (i1 == 6 || k == 6))
                j2 += l2 * 5;
            if (i1 == 9) {
                int i3 = getUpgradeLevel(378);
                if (i3 > 0)
                    j2 += i3 * 4;
            }
            int j3 = getUpgradeLevel(260);
            if (j3 > 0 && k == 6)
                j2 += j3 * 5;
            total += j2;
        } else {
            // other units use their stored bonus tables
            total = 0;
            // Indices outside 0..9 are ignored so the 10-entry tables are never overrun.
            if (k >= 0 && k < 10)
                total += attackBonuses[k];
            if (l >= 0 && l < 10)
                total += buffD[l];
            if (i1 == 7)
                total += bonusModifier;
            // Same 3% chance (300 in 10000) of +100 as the live path, keyed here on the stored
            // fatigue value instead of an equipped item.
            if (fatigue == 2724 && Game.random.nextInt(10000) < 300)
                total += 100;
        }
        // Applies to both live and stored paths; k of -1 or 0 never gets this bonus. Example:
        // effect level 3 adds 60 + 2*5 = 70.
        if (k != -1 && k != 0) {
            int k1 = getEffectValue(120);
            if (k1 > 0)
                total += 60 + (k1 - 1) * 5;
        }
        return total;
    }

    public final int getCombatLevel(boolean flag) {
        // Each upgrade level of 700 adds 2000, outweighing many rank steps of 300.
        int j = 300 * Entity.getKindCategory(job) + kindBaseScore[job];
        int k = getUpgradeLevel(700);
        if (k > 0) {
            j += k * 2000;
        }
        return j;
    }

    public final int getDefenceRating(boolean flag, boolean flag2) {
        if (this == SyncWorker.currentSlotRecord()) {
            return getStatE(flag) + getRollE() + sumBonusA(flag2) + computeModC(flag, flag2) + getUpgradeBonusB();
        } else {
            return attrE;
        }
    }

    public final void setCachedLevel(int i1, boolean flag) {
        if (flag)
            bonusS = i1;
        else
            cachedLevelA = i1;
    }

    public final int getAttackRating(boolean flag, boolean flag2) {
        int i1;
        if (this == SyncWorker.currentSlotRecord()) {
            i1 = sumBonusC(flag) + getStatBTotal() + sumBonusB(flag2) + getStatATotal();
            // When effect 132 is active the attack rating is forced to zero regardless of bonuses.
            if (getEffectValue(132) > 0)
                i1 = 0;
        } else {
            i1 = attrF;
        }
        return i1;
    }

    @Override
    public final void applyHit(int i1) {
        int j1 = getHealth();
        int k1 = getMaxHp();
        int l1 = j1 + i1;
        // The new value is clamped to the range 0..max; when the sum exceeds max, k1 keeps the
        // max. Example: health 90, max 100, +25 gives 100; health 10, -25 gives 0.
        if (k1 >= l1) {
            if (l1 < 0)
                k1 = 0;
            else
                k1 = l1;
        }
        setHealth(k1);
        // Notifies only with the actual change after clamping, so a heal at full health or a hit
        // on a unit already at zero sends nothing.
        int i2;
        if ((i2 = k1 - j1) != 0) {
            GameScene.game.notifyChange(9, i2);
        }
    }

    public final void fireRadius(int i1, int j1, int k1) {
        if (k1 == getEffectValue(getBuffStatusId(j1)) - 10 && i1 == energy) {
            int damage = computeRawDamage(j1, k1);
            if (damage > 0)
                addEnergy(-damage);
        }
    }

    public final void setPendingLevel(int i1, boolean flag) {
        if (flag)
            confuseTurns = i1;
        else
            cachedLevelB = i1;
    }

    public final boolean canAttack(boolean flag) {
        // True only when every blocking condition is clear; any one flag or state check returning
        // the blocking value yields false. Flag 6 and the flags-S check only block the current
        // slot record, and flag 6 is waived by upgrade 660, mode 4 by upgrade 362, and flag 68 by
        // effect 68 not at level 2.
        return !isMaxed() ? !hasEffectFlag(16) ? !hasEffectFlag(6) || this != SyncWorker.currentSlotRecord() || getUpgradeLevel(660) > 0 ? !hasEffectFlag(1) ? !hasEffectFlag(2) ? !hasEffectFlag(3) ? !hasEffectFlag(60) ? !hasEffectFlag(51) ? !hasFlaggedSkillsS() || this != SyncWorker.currentSlotRecord() ? !attacking ? !hasEffectFlag(68) ? !hasTarget() ? !hasActiveShake() ? getMode() != 4 || getUpgradeLevel(362) > 0 ? !flag || !hasTargets() : false : false : false : getEffectValue(68) != 2 : false : false : false : false : false : false : false : false : false : false;
    }

    protected final int computeCombatPower(boolean flag, boolean flag2) {
        int k = getItemElement(flag2, 8);
        int l = getStrength(flag, flag2);
        int i1 = getDefenceRating(flag, flag2);
        int j1 = getAttackRating(flag, flag2);
        // Elements 11, 16 and 17 weight the defence rating quadratically; others weight the total
        // stat. Example: l = 200, i1 = 50, j1 = 30 gives 200 + 20*20 + 10 + 6 = 616.
        if (k == 11 || k == 16 || k == 17)
            return i1 + i1 / 10 * (i1 / 10) + l / 5 + j1 / 5;
        else
            return l + l / 10 * (l / 10) + i1 / 5 + j1 / 5;
    }

    public final void setSameLevel(boolean flag) {
        alive = flag;
    }

    @Override
    protected final boolean hasCondition(int i1) {
        return getEnergy() >= i1;
    }

    public final boolean useItem(int i1, boolean flag) {
        int j1 = findItemSlot(i1);
        if (j1 == -1)
            return false;
        Item item = Game.state.getItem(j1);
        if (item == null)
            return false;
        int k1 = Item.getCategory(item.getItemId());
        // The item is read again after the refresh, so flag1 is decided on the refreshed item
        // while k1 and the unequip act on the item read before it.
        Game.state.refreshAndMark();
        Item item1 = Game.state.getItem(j1);
        int l1 = item1.getItemId();
        int i2 = Item.getCategory(l1);
        short defense = item1.getDefenseValue();
        boolean flag1;
        // Non-equipment, a zero defence mask, or any of bits 0x20, 0x80, 0x100 or 0x200 means the
        // item cannot be used.
        if (!Item.isEquipment(l1) || defense == 0 || (defense & 0x20) > 0 || (defense & 0x80) > 0 || (defense & 0x100) > 0 || (defense & 0x200) > 0)
            flag1 = false;
        else
            if ((defense & 1) > 0)
                flag1 = !hasEffectFlag(82);
            else
                if ((defense & 0x10) > 0 && i2 == 2)
                    flag1 = !hasEffectFlag(83);
                else
                    if ((defense & 0x40) > 0)
                        flag1 = !hasEffectFlag(84);
                    else
                        flag1 = !((defense & 8) > 0 && hasEffectFlag(85));
        if (flag1) {
            // Only an item in state 1 is stripped and has its count zeroed; the commit below runs
            // in every case.
            if (itemState(j1) == 1) {
                item.setDefense(0);
                onEquipmentChanged(item, null);
                Game.state.logEvent(j1, 0);
            }
        }
        Game.state.refreshAndMark();
        // The feedback effect is chosen from the requested mask i1, not from the item's own bits,
        // and plays only when flag is set.
        if (flag && flag1) {
            int j2 = 0;
            if ((i1 & 1) > 0)
                j2 = 10953;
            else
                if ((i1 & 0x10) > 0 && k1 == 2)
                    j2 = 10954;
                else
                    if ((i1 & 0x40) > 0)
                        j2 = 10955;
                    else
                        if ((i1 & 8) > 0)
                            j2 = 10956;
            if (j2 != 0) {
                playEffect(j2, position);
                GameScene.game.sendEffect(super.kind, id, j2, 1);
            }
        }
        return flag1;
    }

    public final int calcSkillCost(int i1) {
        return getDodgeChance(i1, false, false);
    }

    public final int getStabBonus(boolean flag) {
        return calcBaseValue(flag, 0);
    }

    public final int getMaxDamage(boolean flag, boolean flag2) {
        int i1 = getScaledPower(flag, flag2, -1);
        int j1 = calcBaseValue(flag2, 0);
        int k1 = getEffectValue(43);
        if (k1 > 0)
            j1 += k1 * 5;
        int l1 = getEffectValue(122);
        if (l1 > 0)
            j1 += 50 + (l1 - 1) * 25;
        // The bonus percentage scales the sum; 0 bonus keeps it unchanged. Example: 80 + 20 with
        // 15 gives 100 * 115 / 100 = 115.
        return (i1 + j1) * (sumBonusAfterThree(0, flag2) + 100) / 100;
    }

    public final int getAccuracy(boolean flag) {
        int i1 = computeSpeed(flag);
        int j1 = getEffectValue(122);
        int l1 = j1 <= 0 ? i1 : i1 + 4 + (j1 - 1) * 2;
        int k1 = 0;
        int i2 = getEffectValue(11);
        int j2 = getEffectValue(35);
        // Effects 11 and 35 do not stack; only the higher level counts.
        if (i2 < j2)
            i2 = j2;
        if (i2 > 0)
            k1 += 10 + (i2 - 1) * 5;
        int k2 = getEffectValue(25);
        if (k2 > 0)
            k1 += 14 + (k2 - 1) * 4;
        if (getEffectValue(8) > 0)
            k1 += 25;
        if (getEffectValue(2) > 0)
            k1 += 50;
        if (getEffectValue(3) > 0)
            k1 += 50;
        // The total reduction is capped at 100%, then flag 65 overrides with a fixed 90; the
        // result never goes below zero.
        l1 -= i1 * (100 >= k1 ? k1 : 100) / 100;
        if (hasEffectFlag(65))
            l1 = 90;
        return l1 >= 0 ? l1 : 0;
    }

    public final int getMinDamage(boolean flag, boolean flag2) {
        int i1 = calcFinalValue(flag, flag2, 7);
        int j1 = computeDamage(flag, flag2, 7);
        i1 = j1 >= i1 ? j1 : i1;
        int k1 = getEffectValue(11);
        int k2 = getEffectValue(35);
        if (k1 < k2)
            k1 = k2;
        // reductions are taken from the unreduced value
        int result = i1;
        if (k1 > 0)
            result -= ((10 + (k1 - 1) * 5) * i1) / 100;
        if (getEffectValue(8) > 0)
            result -= (i1 * 25) / 100;
        if (hasEffectFlag(119))
            result = 0;
        return result >= 0 ? result : 0;
    }

    public final int getMaxHealth(boolean flag) {
        int i1;
        if (this == SyncWorker.currentSlotRecord()) {
            int j1 = 0 + sumItemBonus(11, flag) + sumThresholdBonus(79, flag);
            if (hasSetBonus(flag))
                j1 += 25;
            j1 += 0;
            int k1 = getEffectValue(59);
            if (k1 > 0)
                j1 += k1 * 1;
            // The percentage bonus of 105 scales the flat total already gathered. Example: j1 =
            // 40, bonus 50 gives 40 + 20 = 60.
            j1 += ((0 + sumItemBonus(105, flag)) * j1) / 100;
            i1 = j1 >= 0 ? j1 : 0;
        } else {
            i1 = baseMaxHealth;
        }
        return i1;
    }

    public final int getMaxMagic(boolean flag, boolean flag1) {
        int j1;
        if (this == SyncWorker.currentSlotRecord()) {
            int i1 = getIntelligence(flag, flag1) + getMagicAttack(flag, flag1) / 2;
            i1 += ((0 + sumItemBonus(106, flag1)) * i1) / 100;
            j1 = i1;
        } else {
            j1 = baseMaxMagic;
        }
        return j1;
    }

    public final int getMaxRanged(boolean flag, boolean flag1) {
        int i1 = getDefenceRating(flag, flag1);
        int j1 = level + i1;
        j1 += 0;
        j1 += sumItemBonus(27, flag1);
        j1 += timeWindowBonus(108, flag1);
        j1 += sumElementBonus(132, flag1);
        int k1 = getItemElement(flag1, 8);
        int i2 = getUpgradeLevel(401);
        int k2 = getUpgradeLevel(675);
        i2 = i2 <= k2 ? k2 : i2;
        if (i2 > 0 && k1 == 11)
            j1 += 0 + i2 * 1;
        int j2 = getUpgradeLevel(743);
        if (j2 > 0)
            j1 += j2 * 2;
        int k3 = getEffectValue(102);
        // Levels above 10 count only the excess over 10; levels 1 to 10 count in full.
        if (k3 > 0)
            j1 += 10 + (10 < k3 ? k3 - 10 : k3) * 2 + bonusCountC + (bonusStatsB[4] / 10) + 0;
        int l3 = 0;
        if (getEffectValue(24) > 0)
            l3 -= 25;
        l3 += 100;
        // Effect 24 cuts the value to 75%; the result is floored at zero.
        j1 = j1 * l3 / 100;
        return ((j1 >= 0) ? j1 : 0);
    }

    public final int getMagicDamage(boolean flag, boolean flag2) {
        int i1;
        if (this == SyncWorker.currentSlotRecord()) {
            int j1 = getTotalAttack(flag, flag2) + level;
            j1 += sumItemBonus(26, flag2) + 0;
            j1 += timeWindowBonus(107, flag2);
            int k1 = minOfRanges(32, 4057, 64, 4029, flag2);
            j1 += k1 * 18;
            k1 = minOfRanges(8, 4016, 32, 4049, flag2);
            j1 += k1 * 18;
            k1 = minOfRanges(32, 4124, 64, 4030, flag2);
            j1 += k1 * 18;
            boolean flag1 = isPairSetTwo(flag2);
            if (flag1) {
                Item item = findItemByMask(32, flag2);
                if (item != null)
                    j1 += item.getQuality() * 2;
            }
            int i2 = getUpgradeLevel(601);
            int k2 = 0;
            // Runs even when upgrade 601 is at level 0, so that case subtracts nothing: 4 + (-1)*4
            // = 0 or 3 + (-1)*3 = 0.
            if (2 <= Entity.getKindCategory(job))
                k2 += 4 + (i2 - 1) * 4;
            else
                k2 += 3 + (i2 - 1) * 3;
            i2 = getUpgradeLevel(567);
            if (i2 > 0)
                k2 += i2 + i2 / 2;
            if (bonusActive && bonusCountB > 0 && getClassId() == 4)
                k2 += bonusCountB * 3;
            int j3 = getEffectValue(97);
            if (j3 > 0) {
                k2 += (10 < j3 ? j3 - 10 : j3) * 3 + (actionPoints / 2) + (bonusStatsA[1] / 15) + 0;
            }
            k2 += sumItemBonus(73, flag2);
            j1 += k2;
            int k3 = 0;
            if (getEffectValue(24) > 0)
                k3 -= 25;
            k3 += 100;
            j1 = j1 * k3 / 100;
            i1 = j1 >= 0 ? j1 : 0;
        } else {
            i1 = amuletBonus;
        }
        return i1;
    }

    public final int getAttackSpeed(boolean flag, boolean flag1) {
        int k1 = getItemElement(flag1, 8);
        int i1 = 0;
        // Element values outside 0..17 fall back to column 0 of the resist table.
        if (k1 >= 0 && k1 < 0x12)
            i1 = k1;
        int j1 = Entity.resistTable[job][i1];
        j1 = 2000 - j1;
        int i2 = sumItemBonus(2, flag1);
        int k2 = 0;
        k2 += maxItemBonus(57, flag1);
        int i4 = 0;
        if (this == SyncWorker.currentSlotRecord()) {
            // strongest quality-scaled effect among the equipped items and their boosts
            i4 = Integer.MIN_VALUE;
            int j4 = 0;
            for (int l4 = Game.state.countInventory(); j4 < l4; j4++) {
                Item item = Game.state.getItem(j4, flag1);
                if (item == null || item.getDefenseValue() <= 0)
                    continue;
                int j6 = item.getItemId();
                if (j6 == 0)
                    continue;
                RecordTable recordTable = Item.getRecord(j6);
                if (recordTable == null)
                    continue;
                byte quality = item.getQuality();
                if (quality > 0) {
                    int k6 = recordTable.collectType12(110);
                    for (int l6 = 0; l6 < k6; l6++) {
                        int k7 = RecordTable.scratch[l6][0];
                        int l7 = RecordTable.scratch[l6][1];
                        int i8 = RecordTable.scratch[l6][2];
                        if (l7 == 1060) {
                            // Type 1060 grows as quality exceeds the threshold: threshold 3,
                            // quality 5 gives 3 steps; type 1061 caps the steps at the quality;
                            // any other type contributes nothing.
                            k7 = (quality - k7) + 1;
                            if (k7 <= 0)
                                k7 = 0;
                        } else {
                            if (l7 == 1061) {
                                if (k7 >= quality)
                                    k7 = quality;
                            } else {
                                k7 = 0;
                            }
                        }
                        k7 *= i8;
                        if (i4 < k7)
                            i4 = k7;
                    }
                    // Each item has four boost slots scored the same way, still using the host
                    // item's quality.
                    for (int l6 = 0; l6 < 4; l6++) {
                        short boostId = item.getBoost(l6);
                        if (boostId <= 0)
                            continue;
                        recordTable = Item.getRecord(boostId);
                        if (recordTable == null)
                            continue;
                        int l7 = recordTable.collectType12(110);
                        for (int k8 = 0; k8 < l7; k8++) {
                            int l8 = RecordTable.scratch[k8][0];
                            int i9 = RecordTable.scratch[k8][1];
                            int j9 = RecordTable.scratch[k8][2];
                            if (i9 == 1060) {
                                l8 = (quality - l8) + 1;
                                if (l8 <= 0)
                                    l8 = 0;
                            } else {
                                if (i9 == 1061) {
                                    if (l8 >= quality)
                                        l8 = quality;
                                } else {
                                    l8 = 0;
                                }
                            }
                            l8 *= j9;
                            if (i4 < l8)
                                i4 = l8;
                        }
                    }
                }
            }
            if (i4 == 0x80000000)
                i4 = 0;
        }
        k2 += i4;
        if (isPairSetOne(flag1)) {
            k2 += 2;
            // Relies on isPairSetOne implying an item under mask 32 exists.
            k2 += (findItemByMask(32, flag1).getQuality() / 2);
        }
        i2 += k2;
        int j2 = 0;
        int l2 = getEffectValue(15);
        if (l2 > 0)
            j2 += 10 + (l2 - 1) * 5;
        int i3 = 0;
        // j3 stays 1 only if none of effects 37, 38, 131 or 73 set a floor, which is when effect
        // 98 may supply one.
        int j3 = 1;
        if (getEffectValue(37) > 0) {
            i3 = 30;
            j3 = 0;
        }
        if (getEffectValue(38) > 0) {
            if (job == 12) {
                i3 = i3 < 30 ? 30 : i3;
            } else
                i3 = i3 < 25 ? 25 : i3;
            j3 = 0;
        }
        if (getEffectValue(131) > 0) {
            i3 = i3 < 30 ? 30 : i3;
            j3 = 0;
        }
        int k3 = getEffectValue(73);
        if (k3 > 0) {
            i3 = i3 < k3 + 20 ? k3 + 20 : i3;
            j3 = 0;
        }
        int k4 = getEffectValue(70);
        // Effect 70 caps the floor instead of raising it. Example: level 9 caps it at 20.
        if (k4 > 0)
            i3 = i3 <= (k4 - 5) * 5 ? i3 : (k4 - 5) * 5;
        if (j3 == 1) {
            int l5 = getEffectValue(98);
            if (l5 > 0)
                if (getItemElement(false, 8) != 11) {
                    int floor = (10 < l5 ? l5 - 10 : l5) + (actionPoints / 2) + (bonusStatsA[1] / 20);
                    i3 = i3 >= floor ? i3 : floor;
                }
        }
        j2 += i3;
        i3 = 0;
        int k5 = getEffectValue(103);
        if (k5 > 0)
            i3 = -((10 < k5 ? k5 - 10 : k5) * 3 + bonusCountC + (bonusStatsB[0] / 20));
        j2 += hasEffectFlag(65) ? (i3 - 25) : i3;
        i2 += j2;
        i3 = 0;
        if (getItemElement(false, 8) == 13) {
            int l5 = getUpgradeLevel(360);
            if (l5 > 0)
                i3 += l5 * 5 / 10;
        }
        int l3 = getUpgradeLevel(362);
        // Applies only while the unit has a status and upgrade 362; level 2 subtracts 40.
        if (findCastableSpell() > 0 && l3 > 0)
            i3 -= 50 - l3 * 5;
        i2 += i3;
        int j5 = sumItemBonus(49, flag1) * 10;
        int attack = getTotalAttack(flag, flag1);
        int defence = getDefenceRating(flag, flag1);
        int resist = 2000 - j1;
        // Attack and defence pull the value away from the resist base, attack weighted four times
        // as much.
        int withStats = 2000 - resist + (attack * resist * 4 / 100 + defence * resist / 100) / 10;
        j1 = 2000 - (2000 - (withStats + i2 * (2000 - withStats) / 100)) * 100 / 100 + j5;
        // The final speed is held within 500..1900.
        if (1900 < j1) {
            j1 = 1900;
        } else {
            if (j1 < 500)
                j1 = 500;
        }
        return j1;
    }

    protected final void applyEffect303(Unit unit) {
        int[][] entries = new int[10][3];
        int i1 = 0;
        // Both loops read effectRules from index 0, so the second set overwrites the rule data the
        // first collected; entries gathers them in order with its count in i1.
        for (int j1 = collectMoveHits(34), k1 = 0; k1 < j1; k1++)
            i1 = addTableEntry(entries, i1, mapItemId(effectRules[k1][0]), effectRules[k1][1], effectRules[k1][2]);
        for (int l1 = collectMoveEffects(117), i2 = 0; i2 < l1; i2++)
            i1 = addTableEntry(entries, i1, mapItemId(effectRules[i2][0]), effectRules[i2][1] * effectCounts[i2], effectRules[i2][2]);
        // the first entry that rolls a positive value becomes the pending effect
        for (int j2 = 0; j2 < i1; j2++) {
            int k2 = entries[j2][0];
            int l2 = rollStatusEffect(unit, k2, entries[j2][1], entries[j2][2]);
            if (l2 > 0) {
                // Rolled effect 3 is stored as 22; the level is always reset to 1.
                statusEffectId = k2 != 3 ? k2 : 22;
                statusEffectLevel = 1;
                statusEffectPower = l2;
                break;
            }
        }
    }

    @Override
    protected final int getSkillPower(int i1) {
        if (this != SyncWorker.currentSlotRecord())
            return 0;
        else {
            Item item = findItemInSlot(false, 8);
            Item item1 = findItemInSlot(false, 16);
            int j1 = 0;
            int k1 = 0;
            if (item != null)
                j1 = Item.getSubtype(item.getItemId());
            if (item1 != null)
                k1 = Item.getSubtype(item1.getItemId());
            // Only a subtype 14 item in slot 16 can be returned, and subtypes 16 and 17 require a
            // matching skill 464 or 484.
            if (j1 == 11 && k1 == 14)
                return item1.getItemId();
            if (j1 == 16 && k1 == 14) {
                if (i1 == 464)
                    return item1.getItemId();
            } else {
                if (j1 == 17 && k1 == 14 && i1 == 484)
                    return item1.getItemId();
            }
            return 0;
        }
    }

    @Override
    public final int getElementDefense(int i1, int t) {
        int j1 = calcFinalValue(false, false, i1);
        int k1 = computeDamage(false, false, i1) - j1;
        if (k1 > 0)
            j1 += Game.random.nextInt(k1 + 1);
        int l1 = getEffectValue(11);
        int i2 = getEffectValue(35);
        if (l1 < i2)
            l1 = i2;
        // reductions are taken from the rolled value before any reduction
        int result = j1;
        if (l1 > 0)
            result -= ((10 + (l1 - 1) * 5) * j1) / 100;
        if (getEffectValue(8) > 0)
            result -= (j1 * 25) / 100;
        // Charge penalty starts at 3 ticks and rises 5% per tick, capped at 100%. Example: 6 ticks
        // gives 20%.
        int j2 = 3 <= chargeTicks ? (chargeTicks - 2) * 5 : 0;
        j2 = 100 >= j2 ? j2 : 100;
        if (j2 > 0)
            result -= (j1 * j2) / 100;
        if (hasEffectFlag(119))
            result = 0;
        // Targets 566 and 564 always yield zero.
        if(t == 566){
            result = 0;
        }else if(t == 564){
            result = 0;
        }
        return result >= 0 ? result : 0;
    }

	@Override
	protected final void strike(final int type, final int amount, final boolean boss, final boolean extra) {
		int dmg = computeRawDamage(type, amount);

		if (dmg > 0) {
			if (boss) {
				if (1 < dmg) {
					dmg /= 2;
				}
			}
			// Allies are empowered by the negated damage. A boss halves damage above 1, and extra
			// keeps two thirds of it, for example 9 becomes 6.
			addEnergy(-(extra && 1 < dmg ? dmg * 2 / 3 : dmg));
		}
	}

	@Override
	public final void interact(final Unit unit) {
		mount = unit;
		guarded = true;
	}

	@Override
	protected final void applyEffect(final Unit u, final int ef) {
		if (!GameScene.map.isEffectsSuppressed()) {
			if (u.kind == 2) {
				final String name = BattleUnit.getName(((BattleUnit) u).typeId);
				if (name != null) {
					GameScene.player.showMessage(name + " に " + ef + " のダメージ");
				}
			}
		}
	}

	@Override
	protected final void applyHit(final Unit u, final int m, final int rx, final int ry) {
		performRangedAttack(u, m, rx, ry,
				this.attackRange2, this.attackMode, this.dodged, this.critical, 1);
	}

	/**
	 * mode 0 and 1 fill the attack result, mode 2 the item result.
	 */
	@Override
	protected final void applyHitDetailed(final Unit u, final int m, final int rx,
			final int ry, final int mode) {
		// Mode 0 and 1 results and mode 2 results are reset independently, so an item hit never
		// clears the attack result. Any other mode resets nothing here.
		switch (mode) {
		case 0 :
		case 1 :
			attackRange2 = 0;
			attackDirection = -1;
			dodged = false;
			critical = false;
			attackMode = 0;
			absorbedDamage = 0;
			bonusA = 0;
			bonusB = 0;
			break;
		case 2 :
			itemDamage = 0;
			itemDirection = -1;
			itemMode = 0;
			bonusA = 0;
			bonusB = 0;
			break;
		}

		if ((u.kind & 3) > 0 &&
				(GameScene.map.isPvpMode() || u.kind == 2)) {
			// Faction 2 targets of type 2000 hit by a positive skill always get attack mode 1 with
			// no damage.
			if (u.kind == 2 &&
					((BattleUnit) u).typeId == 2000 &&
					m > 0) {
				switch (mode) {
				case 0 :
				case 1 :
					attackRange2 = 0;
					dodged = false;
					critical = false;
					attackMode = 1;
					absorbedDamage = 0;
					break;
				case 2 :
					itemDamage = 0;
					itemMode = 1;
					break;
				}
			} else {
				boolean guardActive;
				// Ranges up to 3 check effects 312 and 548, and longer ranges check 513. Any
				// active guard blocks with attack mode 1.
				if (ry <= 3) {
					guardActive = u.hasTargetInRange(312, 0);
					if (!guardActive) {
						guardActive = u.hasTargetInRange(548, 0);
					}
				} else {
					guardActive = u.hasTargetInRange(513, 1);
				}
				if (guardActive) {
					switch (mode) {
					case 0 :
					case 1 :
						attackRange2 = 0;
						dodged = false;
						critical = false;
						attackMode = 1;
						absorbedDamage = 0;
						break;
					case 2 :
						itemDamage = 0;
						itemMode = 1;
						break;
					}
				} else {
					// a critical strike doubles the damage and is handled as skill 600
					boolean critical;
					// Critical and dodge are only rolled for modes 0 and 1 when m is not positive;
					// a positive m, or mode 2, never rolls them. A critical hit also suppresses
					// the dodge roll.
					if (mode != 0 && mode != 1 || m > 0) {
						critical = false;
					} else {
						int ve = maxItemBonus(113, false);
						final int wt = getItemElement(false, 8);
						final int wl = getUpgradeLevel(600);
						// The 600 upgrade gives a 5 percent floor per level, for example level 3
						// gives (3 - 1) * 5 + 5 = 20. It raises the item chance ve, or serves
						// alone when ve is zero and the element is 1.
						final int wp = (wl > 0 ? (wl - 1) * 5 + 5 : 0);
						if (ve > 0) {
							if (wt != 0) {
								if (ve < wp) {
									ve = wp;
								}
								critical = ve > 0 && Game.random.nextInt(100) < ve;
							} else {
								critical = false;
							}
						} else {
							critical = wt == 1 && wp > 0 && Game.random.nextInt(100) < wp;
						}
					}
					final boolean dodge;
					if (mode != 0 && mode != 1 || m > 0 || critical) {
						dodge = false;
					} else {
						final int avoidSt = u.getBaseRange();
						final int avoidTh = u.getCategory();
						boolean hasStatus51 = u.hasEffectFlag(51);
						// Agility lowers the rate by one fifth of its value, for example agility
						// 50 removes 10 points. Element 12 and status 51 each double the rate, and
						// it is clamped to 0..100 before the roll.
						int dv = getEffectiveRange(false, false, true, avoidTh) - (avoidSt * 2 / 10);
						if (getItemElement(false, 8) == 12) {
							dv = (dv * 200) / 100;
						}
						if (hasStatus51) {
							dv = (dv * 200) / 100;
						}
						if (dv < 0) {
							dv = 0;
						} else if (100 < dv) {
							dv = 100;
						}
						dodge = Game.random.nextInt(100) < dv;
					}
					final int counterRate = sumItemStat(45, u.getCategory(), false) + 0 + sumItemStat(45, 12, false);
					final boolean counter = counterRate > 0 && Game.random.nextInt(100) < counterRate;
					initiative = calcInitiative(false, false, u.getCategory(), m);
					damageBase = computeDamage(false, dodge, m);
					hitRate = calcHitRate(u.getFamily(), m);
					secondaryBonus = calcBaseValue(false, m);
					primaryBonus = getPrimaryBonus(m);
					extraBonus = 0;
					bonusDamage = getBonusDamage2();
					int penalty;
					if (m == 270) {
						final Item it = findItemByMask(16, false);
						if (it != null) {
							final RecordTable rt = Item.getRecord(it.getItemId());
							if (rt == null || Item.getCategory(it.getItemId()) != 2) {
								penalty = 0;
							} else {
								final int ten = rt.itemKind / 10;
								final byte eaw = it.getQuality();
								penalty = eaw * 4 + (ten + computeCombatPower(false, false));
							}
						} else {
							penalty = computeCombatPower(false, false);
						}
					} else {
						penalty = 0;
					}
					elementPenalty = penalty;
					accuracyBase = calcAccuracyBase(m, rx, bonusS, this, u);
					defenseBase = m == 566 ? rx * 150 + 250 : 0;
					armorBase = m == 564 ? (u.getVitality() + u.getStat(7)) * 2 : 100;
					calcElementBonus(u, m, mode);
					final int ps = attackDirection;
					int crit = sumBonusAfterThree(ry, false) + 100;
					int effect = getEffectValue(11);
					final int effect2 = getEffectValue(35);
					if (effect < effect2) {
						effect = effect2;
					}
					if (effect > 0) {
						crit += (effect - 1) * 3 + 5;
					}
					// Each active streak that matches the attack direction adds 5 plus 5, 4, 3 and
					// so on per count, for example a count of 3 adds 5 + 5 + 4 + 3 = 17. Counts
					// above 6 add zero or negative terms.
					if (streakA && streakCountA > 0 && ps == 1) {
						int sn = 5;
						for (int s = 0; s < streakCountA; s++) {
							sn += 5 - s;
						}
						crit += sn;
					}
					if (streakB && streakCountB > 0 && ps == 4) {
						int sn = 5;
						for (int s = 0; s < streakCountB; s++) {
							sn += 5 - s;
						}
						crit += sn;
					}
					if (streakC && streakCountC > 0 && ps == 3) {
						int kn = 5;
						for (int k = 0; k < streakCountC; k++) {
							kn += 5 - k;
						}
						crit += kn;
					}
					// Effect 132 lowers the critical base by 25 after every other contribution has
					// been added.
					critBase = getEffectValue(132) > 0 ? crit - 25 : crit;
					int accBonus = 0;
					final int sk = getEffectValue(40);
					if (sk > 0) {
						accBonus = sk * 5 + 0;
					}
					final int hv = getEffectValue(41);
					accuracyBonus = m == 270 ? 0 : hv > 0 ? accBonus + hv * 1 : accBonus;
					// A dodge or a counter zeroes both defense terms, so the paired set reduction
					// only applies when neither happened.
					if (!dodge && !counter) {
						accuracyPenalty = u.getDefenseRate(m);
						final Item it1 = findItemByMask(8, false);
						final Item it2 = findItemByMask(128, false);
						if (it1 != null && it2 != null) {
							if (it2.getItemId() == 2962) {
								if (it1.getItemId() == 1250 || it1.getItemId() == 1485 || it1.getItemId() == 2353) {
									// The paired item set reduces the target's defense by 10
									// percent per item level, capped at 100 percent, so level 4
									// keeps (100 - 40) = 60 percent of it.
									int rd = it1.getQuality() * 10;
									accuracyPenalty = ((100 - (100 < rd ? 100 : rd)) * accuracyPenalty) / 100;
								}
							}
						}
					} else {
						accuracyPenalty = 0;
					}
					if (!dodge && !counter) {
						armorFlat = u.getElementDefense(7, m);
						final Item it1 = findItemByMask(8, false);
						final Item it2 = findItemByMask(128, false);
						if (it1 != null && it2 != null) {
							if (it2.getItemId() == 2962) {
								if (it1.getItemId() == 1250 || it1.getItemId() == 1485 || it1.getItemId() == 2353) {
									int rd = it1.getQuality() * 10;
									armorFlat = ((100 - (100 < rd ? 100 : rd)) * armorFlat) / 100;
								}
							}
						}
					} else {
						armorFlat = 0;
					}
					agilityStat = m == 270 ? 100 + rx * 30 - 30 : 100;
					final int type = u.getCategory();
					int att = 0;
					final int lv = level;
					final int wt = getItemElement(false, 8);
					if (wt == 2 || wt == 1) {
						final int s = Math.max(getUpgradeLevel(200), getUpgradeLevel(674));
						if (s > 0) {
							att += s * 4;
						}
					}
					if (wt == 3) {
						final int s = getUpgradeLevel(201);
						if (s > 0) {
							att += s * 4;
						}
					}
					if (wt == 4 || wt == 5) {
						final int s = Math.max(getUpgradeLevel(230), getUpgradeLevel(274));
						if (s > 0) {
							att += s * 5;
						}
					}
					if (wt == 6 || wt == 7) {
						final int s = getUpgradeLevel(711);
						if (s > 0) {
							att += s * 3;
						}
					}
					if (wt == 8) {
						final int s = getUpgradeLevel(530);
						if (s > 0) {
							att += s * 3;
						}
						final int s2 = getUpgradeLevel(710);
						if (s2 > 0) {
							att += s2 * 3;
						}
					}
					if (wt == 12) {
						final int s = getUpgradeLevel(632);
						if (s > 0) {
							att += s * 3;
						}
					}
					if (wt == 13) {
						final int s = getUpgradeLevel(360);
						if (s > 0) {
							att += s * 3;
						}
					}
					if (wt == 16) {
						final int s = getUpgradeLevel(463);
						if (s > 0) {
							att += s * 3;
						}
					}
					if (wt == 17) {
						final int s = getUpgradeLevel(483);
						if (s > 0) {
							att += s * 3;
						}
					}
					if (type == 1 || type == 6) {
						final int s = Math.max(getUpgradeLevel(501), getUpgradeLevel(263));
						if (s > 0) {
							// For category 1 or 6 targets the bonus scales with the unit's level,
							// for example upgrade 2 at level 40 adds (2 * 40 * 5) / 100 + 6 = 10.
							att += (s * lv * 5) / 100 + s * 3;
						}
					}
					if (wt == 0 || wt == 15) {
						final int s = getUpgradeLevel(560);
						if (s > 0) {
							att += s * 3;
						}
					}
					// Skills 566, 564 and 270 ignore the accumulated weapon bonus.
					shieldBonus = m == 566 ? 0 : m == 564 ? 0 : m == 270 ? 0 : att;
					final int luckBase = sumItemBonus(102, false);
					if (luckBase > 0) {
						final int luck = getLuck(false, false);
						// The luck roll falls uniformly between luck and 100, with luck at or
						// above 100 fixed at 100, so the result is luckBase scaled by that
						// percentage.
						activeAnimCount = luckBase * (100 <= luck ? 100 : luck + Game.random.nextInt(100 - luck + 1)) / 100;
					} else {
						activeAnimCount = 0;
					}
					final int upgrade = getUpgradeLevel(743);
					statusBonus = upgrade > 0 ? upgrade * 2 + 0 : 0;
					activeSoundCount = calcElementBonus(u, m, mode);
					activeMarkCount = u.distanceModifier(ry);
					foodBonus = calcFoodBonus(m, rx, mode);
					agilityLevel = u.getGuard();
					extraRange = u.getBarrier();
					// From here on a critical strike is treated as skill 600 in place of m, so
					// skill-keyed bonuses and hit modifiers look up 600 when the roll was
					// critical.
					final int finalrs = critical ? 600 : m;
					final int enemyHp = u.getElement();
					final int enemyAt = u.getCategory();
					final int enemyGt = u.getFamily();
					final int enemyAv = u.getTrait();
					int sum;
					if (finalrs == 447) {
						sum = 0;
					} else {
						int base = sumItemStat(35, enemyHp, false) + 0 + sumItemStat(18, enemyAt, false) + sumItemStat(18, 12, false)
								+ sumItemStat2(116, enemyAt, false) + sumItemStat(30, enemyGt, false) + sumItemStat(88, enemyAv, false);
						if (3 < ry) {
							base += sumItemBonus(38, false);
						}
						if (hasEffectFlag(56)) {
							base += sumThresholdBonus(115, false);
						}
						if (finalrs == 600) {
							int best;
							if (this != SyncWorker.currentSlotRecord()) {
								best = 0;
							} else {
								final int cs = Game.state.getCapacity();
								// The best skill bonus is searched across every held item and its
								// four sockets, but only for the player. An empty inventory keeps
								// MIN_VALUE, and that maps to 0.
								int msk = Integer.MIN_VALUE;
								for (int s = 0; s < cs; s++) {
									final Item it = Game.state.getItem(s, false);
									if (it != null && it.getCount() > 0) {
										final int iid = it.getItemId();
										if (iid != 0) {
											final int dt = itemTier(iid, finalrs);
											if (msk < dt) {
												msk = dt;
											}
											for (int n = 0; n < 4; n++) {
												final short ee = it.getBoost(n);
												if (ee > 0) {
													final int dtt = itemTier(ee, finalrs);
													if (msk < dtt) {
														msk = dtt;
													}
												}
											}
										}
									}
								}
								best = msk == Integer.MIN_VALUE ? 0 : msk;
							}
							sum = base + best;
						} else {
							sum = base + sumItemStat(63, finalrs, false);
						}
						final Item it1 = findItemByMask(8, false);
						final Item it2 = findItemByMask(16, false);
						if (it1 != null && it1.getItemId() == 2351 && it2 != null && it2.getItemId() == 2505) {
							sum += 25;
						} else if (it1 != null && it1.getItemId() == 2357 && it2 != null && it2.getItemId() == 2502) {
							sum += 25;
						}
						if (3 < ry) {
							final Item it3 = findItemByMask(8, false);
							final Item it4 = findItemByMask(16, false);
							if (it3 != null && it4 != null) {
								if (it3.getItemId() == 2356 && it4.getItemId() == 2501) {
									sum += 10;
								}
							}
						}
						if (enemyAt == 6 && hasPairedSetBonus()) {
							final Item it3 = findItemByMask(32, false);
							if (it3 != null) {
								sum += it3.getQuality() * 3;
							}
						}
						if (enemyAt == 6 && isPairSetThree(false)) {
							sum += 10;
						}
						if (enemyAt == 5 && hasWeaponPair()) {
							sum += 10;
						}
					}
					int skl = 0;
					if (finalrs > 0 && finalrs != 600) {
						if (finalrs == 634 && getUpgradeLevel(641) > 0) {
							skl = 0 + 10;
						}
					} else if (mode == 1) {
						// Without a positive non-critical skill, modes 1 and 2 start from a
						// penalty of -50 or -70 that each upgrade level offsets by 10.
						skl = getUpgradeLevel(630) * 10 - 50 + 0;
					} else if (mode == 2) {
						skl = getUpgradeLevel(631) * 10 - 70 + 0;
					}
					if (enemyAt == 9) {
						final int s = getUpgradeLevel(378);
						if (s > 0) {
							skl = s * 4 + skl;
						}
					}
					baseAttack = sum + skl;
					baseDefense = u.calcDefenseRate(mode != 0 && mode != 1 ? mode == 2 ? itemDirection : -1 : attackDirection,
							getElement(), 7, 1, ry);
					activeSpellCount = getSkillModifier(u, finalrs, 0);
					activeHitCount = calcHitCount(u);
					if (dodge) {
						armorBonus = sumItemBonus(122, false) + 0 + sumThresholdBonus(123, false) + sumLevelBonus(130, false) + 0;
					} else {
						armorBonus = 0;
					}
					int hit;
					// Dodge, statuses 51 and 1, and skills 663, 566 and 564 fix hit at 100 and
					// skip the hit calculation.
					if (dodge) {
						hit = 100;
					} else if (u.hasEffectFlag(51)) {
						hit = 100;
					} else if (u.hasEffectFlag(1)) {
						hit = 100;
					} else if (finalrs == 663) {
						hit = 100;
					} else if (finalrs == 566) {
						hit = 100;
					} else if (finalrs == 564) {
						hit = 100;
					} else {
						int res = getAccuracy(false);
						if (critical) {
							final int wl = getUpgradeLevel(600);
							if (wl > 0) {
								res += (wl - 1) * 1 + 1;
							}
						}
						final int enemyDodge = u.getEvasion();
						res += 80;
						hit = res - enemyDodge;
						// Hit never falls below 5 plus equipment bonus 54, and this floor is
						// applied before the skill multipliers.
						final int minHit = sumItemBonus(54, false) + 5;
						if (hit < minHit) {
							hit = minHit;
						}
						if (finalrs == 634) {
							if (getUpgradeLevel(641) > 0) {
								hit = (hit * 150) / 100;
							}
						} else if (finalrs == 203) {
							final int s = getUpgradeLevel(finalrs);
							if (s > 0) {
								hit = (hit * (s * 5 + 100)) / 100;
							}
						} else if (finalrs == 204) {
							final int s = getUpgradeLevel(finalrs);
							if (s > 0) {
								hit = (hit * (s * 10 + 100)) / 100;
							}
						} else if (finalrs == 233) {
							final int s = getUpgradeLevel(finalrs);
							if (s > 0) {
								hit = (hit * (s * 5 + 100)) / 100;
							}
						}
					}
					missChancePct = hit;
					if (u.kind == 1) {
						armorStat = 100;
					} else if (u.kind == 2) {
						armorStat = 100;
					}
					targetIsBoss = false;
					if (u.kind == 2) {
						targetIsBoss = ((BattleUnit) u).isBoss();
					}
					finishAttack();
					// Results are copied into the attack fields in swapped form: dodged receives
					// the critical roll and this.critical receives the dodge roll, so readers of
					// these two fields must account for the swap.
					switch (mode) {
					case 0 :
					case 1 :
						if (critical) {
							attackRange2 = activeBuffCount * 2;
						} else {
							attackRange2 = activeBuffCount;
						}
						dodged = critical;
						this.critical = dodge;
						attackMode = attackType;
						absorbedDamage = absorbedDamage2;
						break;
					case 2 :
						itemDamage = activeBuffCount;
						itemMode = attackType;
						break;
					}
					// Absorbed damage is deducted as ammo only when the target is the player.
					if (u == SyncWorker.currentSlotRecord() && absorbedDamage2 > 0) {
						((Unit2) u).absorbShieldHit(absorbedDamage2);
					}
					// A reflecting target turns a damaging result into attack mode 3 unless the
					// attack type is 1 or 2. Item results in mode 2 are left as they are.
					if (activeBuffCount > 0 && u.isReflecting()) {
						if (attackType != 1 && attackType != 2) {
							switch (mode) {
							case 0 :
							case 1 :
								attackRange2 = 0;
								dodged = false;
								this.critical = false;
								attackMode = 3;
								absorbedDamage = 0;
								if (!GameScene.map.isPvpMode()) {
									u.setFlag(268, true);
								}
								break;
							case 2 :
								break;
							}
						}
					}
					updateShieldBonus(0);
					recordAttack(0, u.getCategory());
				}
			}
		}
	}

	@Override
	protected final void onHit(final Unit u, final int m, final int rx, final int ry, boolean bs) {
		attackRange2 = 0;
		attackDirection = -1;
		dodged = false;
		critical = false;
		attackMode = 0;
		absorbedDamage = 0;
		bonusA = 0;
		bonusB = 0;
		nullified = false;
		if ((u.kind & 3) > 0 &&
				(GameScene.map.isPvpMode() || u.kind == 2)) {
			if (u.kind == 2 &&
					((BattleUnit) u).typeId == 2000 &&
					m > 0) {
				attackRange2 = 0;
				dodged = false;
				critical = false;
				attackMode = 1;
				absorbedDamage = 0;
			} else {
				// Status 130 nullifies a flagged hit and returns early, so no defense values are
				// recomputed.
				if (bs && u.hasEffectFlag(130)) {
					nullified = true;
					attackRange2 = 0;
					dodged = false;
					critical = false;
					attackMode = 1;
					absorbedDamage = 0;
					return;
				}
				baseArmor2 = getBaseArmor();
				baseMagic = getMagicAttack(false, false);
				baseHealth = u.getMagicDefense();
				int ve = sumItemBonus(121, false) + 0;
				final Item it1 = findItemByMask(8, false);
				final Item it2 = findItemByMask(128, false);
				if (it1 != null && it2 != null) {
					if (it2.getItemId() == 2962) {
						if (it1.getItemId() == 2268) {
							ve += it1.getQuality() * 2;
						}
					}
				}
				final Item it3 = findItemByMask(1, false);
				final Item it4 = findItemByMask(128, false);
				if (it3 != null && it4 != null) {
					if (it4.getItemId() == 2965) {
						if (it3.getItemId() == 2672) {
							byte lvv = it3.getQuality();
							if (4 < lvv) {
								ve += (lvv - 4) * 7;
							}
						}
					}
				}
				// Spell resistance is cut by the accumulated percentage, capped at 100 percent.
				// Item 2672 adds 7 per level above 4, so level 6 adds 14.
				baseHealth = ((100 - (100 < ve ? 100 : ve)) * baseHealth) / 100;
				baseLuck = u.getLuck();
				baseMana = calcElementBonus(u, m, 0);
				final int ps = attackDirection;
				final int emHp = u.getElement();
				final int emAt = u.getCategory();
				int itemPowerBonus = sumItemStat(39, emHp, false) + 0 + sumItemStat(135, emAt, false) + sumItemStat2(136, emAt, false)
						+ sumItemStat(63, m, false) + sumItemStat2(99, m, false);
				if (m == 514 || m == 545) {
					final Item it5 = findItemByMask(8, false);
					final Item it6 = findItemByMask(128, false);
					if (it5 != null && it6 != null) {
						if (it5.getItemId() == 2264) {
							if (it6.getItemId() == 2966) {
								final byte lvv = it5.getQuality();
								if (4 < lvv) {
									itemPowerBonus += (lvv - 4) * 7;
								}
							}
						}
					}
				}
				itemPowerBonus += 0;
				magicPower = calcSkillPower(m, rx, ps, emHp) + itemPowerBonus + getModifier(emAt);
				attackScalePct = u.calcScale(attackDirection, getElement(), 7);
				levelScalePct = calcLevelScale(u);
				defendTargetIsBoss = false;
				if (u.kind == 2) {
					defendTargetIsBoss = ((BattleUnit) u).isBoss();
				}
				finishDefense();
				attackRange2 = defenseDamage;
				updateShieldBonus(1);
				recordAttack(1, u.getCategory());
			}
		}
	}

	public final void draw(final MatrixStack ms, final float vp, final int ce, final MatrixStack ms2) {
		if (sprite != null) {
			((SpriteObject) sprite).setVariant(getSpriteVariant());
			((SpriteObject) sprite).setPhase(energy3);
		}
		// The player is always drawn. Other units are hidden while they have status 6 or 56.
		final boolean enable = sprite != null && (this == SyncWorker.currentSlotRecord() || !hasEffectFlag(6) && !hasEffectFlag(56));
		if (enable) {
			final int pm = findCastableSpell();
			final int cl = pm != 0 ? getStatusColor(pm) : -1;
			if (Game.markEnabled) {
				((SpriteObject) sprite).highlighted = (Game.marked[Game.markSlot] && Entity.getKindCategory(job) != 2);
			}
			sprite.render(position, getFacing(), ms, ce, cl, flagged, ms2);
		}
	}

	public final void setSpeed(final short n) {
		speed = n;
	}

	/**
	 * The argument order does not match the field numbering: s1 is stored in baseStat2 and s2 in
	 * baseStat1.
	 */
	public final void setGrowth(final short s1, final short s2, final short s3, final short s4, final short s5,
			final short s6, final short s7, final short s8, final short s9) {
		baseStat2 = s1;
		baseStat1 = s2;
		baseStat3 = s3;
		baseStat8 = s4;
		baseStat24 = s5;
		baseStat7 = s6;
		baseStat51 = s7;
		baseStat106 = s8;
		baseStat132 = s9;
	}

	public final void setData(
			final short param1, final short param2, final short param3, final short param4, final short param5,
			final short param6, final short param7, final short param8, final short param9,
			final short param10, final byte param11,
			final byte[] param12, final byte[] param13, final byte[] param14, final byte[] param15) {
		baseValue = param1;
		baseDamage = param2;
		baseMaxHealth = param3;
		baseMaxMagic = param4;
		amuletBonus = param5;
		cloakBonus = param6;
		beltBonus = param7;
		bracerBonus = param8;
		ringBonus = param9;
		bonusModifier = param10;
		baseLevel = param11;

		// Exactly the first 10 entries of each array are copied, so every array must hold at least
		// 10 entries.
		for (int n = 0; n < 10; n++) {
			buffA[n] = param12[n];
			attackBonuses[n] = param13[n];
			buffC[n] = param14[n];
			buffD[n] = param15[n];
		}
	}

    /**
     * Returns false when the event's precondition fails, which is range for some events and an
     * owned item count for others. Events not listed are always allowed.
     */
    public final boolean spawnPickup(int eventId, int count) {
        if (eventId != 0x138 && eventId != 0x224) {
            if (eventId == 0x200) {
                if (!isInRange(0x1a0)) {
                    return false;
                }
            } else if (eventId == 0x132) {
                if (!isInRange(0x19f)) {
                    return false;
                }
            } else if (eventId == 0x25e) {
                if (GameState.countItems(0x2fe) <= 0) {
                    return false;
                }
            } else if (eventId == 0x1fa) {
                if (GameState.countItems(0x19c) <= 0) {
                    return false;
                }
            } else if (eventId == 0x14a) {
                // 0x14a needs range 0x1a0 only when count is 6 or more.
                if (6 <= count && !isInRange(0x1a0)) {
                    return false;
                }
            } else if (eventId == 0x27e) {
                if (!isInRange(0x19f)) {
                    return false;
                }
            } else if (eventId == 0x215) {
                if (GameState.countItems(0x48) <= 0) {
                    return false;
                }
            } else if (eventId == 0x21a) {
                if (!isInRange(0x1a0)) {
                    return false;
                }
            } else if (eventId != 0x1af && eventId != 0x1ae && eventId != 0x1b1 && eventId != 0x1b3 && eventId != 0x1b4 && eventId != 0x1b5 && eventId != 0x1b0) {
                if (eventId != 0x1b2 && eventId != 0x1b6) {
                    if (eventId == 0x217) {
                        if (!isInRange(0x1a0)) {
                            return false;
                        }
                    } else if (eventId == 0x221) {
                        if (!isInRange(0x1a0)) {
                            return false;
                        }
                    } else if (eventId == 0x16f) {
                        if (GameState.countItems(0x222) <= 0) {
                            return false;
                        }
                    } else if (eventId == 0x172) {
                        if (GameState.countItems(0x220) <= 0) {
                            return false;
                        }
                    } else if (eventId == 0x174) {
                        if (GameState.countItems(0x221) <= 0) {
                            return false;
                        }
                    } else if (eventId == 0x176) {
                        if (GameState.countItems(0x21f) <= 0) {
                            return false;
                        }
                    } else if (eventId == 0x16e) {
                        if (!isInRange(0x19e)) {
                            return false;
                        }
                    } else if (eventId == 0x2fd) {
                        if (!isInRange(0x36b)) {
                            return false;
                        }
                    } else if (eventId == 0x2fc) {
                        if (!isInRange(0x358)) {
                            return false;
                        }
                    } else if (eventId != 0x2ff && eventId != 0x300 && eventId != 0x301 && eventId != 0x302) {
                        if (eventId != 0x173 && eventId != 0x175 && eventId != 0x177) {
                            // This branch never runs, because 0x2fc is caught earlier by the range
                            // check on 0x358.
                            if (eventId == 0x2fc && (!isInRange(0x19e) || !isInRange(0x1a0))) {
                                return false;
                            }
                        } else if (!isInRange(0x19e)) {
                            return false;
                        }
                    } else if (!isInRange(0x35c)) {
                        return false;
                    }
                } else if (GameState.countItems(0x26a) < 2) {
                    return false;
                }
            } else if (GameState.countItems(0x26a) <= 0) {
                return false;
            }
        } else if (!isInRange(0x1a0)) {
            return false;
        }
        return true;
    }

    @Override
    public final void onDeath() {
    }

    @Override
    public final void onDamaged() {
        onDeath();
    }

    public final boolean showDialog(int eventId, int count) {
        if (eventId == 0x1fa) {
            if (!GameScene.map.hasTileFlag(getTileX(), getTileY(), 2)) {
                return false;
            }
        } else if (eventId == 0x279 && count <= 2 && !GameScene.map.isTileMarked(getTileX(), getTileY())) {
            return false;
        }
        return true;
    }

    @Override
    protected final void onRespawn() {
        // On respawn, the current slot record consumes one of its auto item, if one is carried.
        if (this == SyncWorker.currentSlotRecord() && autoItemId > 0) {
            int slot = GameState.findItemSlot(autoItemId);
            if (slot >= 0) {
                // The removal and refresh sit between beginUpdate and endUpdate so the inventory
                // sees them as one change.
                Game.state.acquireBusyE();
                Game.state.consumeItem(slot, 1);
                Game.state.logEventB(slot, 1);
                Game.state.releaseBusyE();
            }
        }
    }

    /**
     * For 0x14f, scans a square of side (radius-1)/2*2+1 centred on the unit, clipped to the map,
     * for any tile with flag 2. Radius 5 scans 5x5.
     */
    public final boolean hasTargetInArea(int eventId, int radius) {
        if (eventId == 0x14f) {
            int x = 0 + (radius - 1) / 2;
            int cx = getTileX();
            int cy = getTileY();
            boolean hit = false;

            for (int i = -x; i <= x; i++) {
                for (int j = -x; j <= x; j++) {
                    int tx = cx + j;
                    int ty = cy + i;
                    if (tx >= 0 && GameScene.map.width > tx
                            && ty >= 0 && GameScene.map.height > ty
                            && GameScene.map.hasTileFlag(tx, ty, 2)) {
                        hit = true;
                        // This break leaves only the inner loop, so the outer loop keeps scanning
                        // after a hit. The result is unchanged.
                        break;
                    }
                }
            }

            if (!hit) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected final void onHitLanded() {
        if (bonusA > 0) {
            applyHit(bonusA);
        }
    }

    public final void setTarget(int x, int y) {
        dashing = true;
        targetX = x;
        targetY = y;
    }

    /**
     * Only the current slot record gets a bonus. Slots 0 and 1 both read mask 8, slot 2 reads mask
     * 16, and any other slot starts from 0.
     */
    protected final int getEquipmentBonus(int slot, int param) {
        if (this != SyncWorker.currentSlotRecord()) {
            return 0;
        }
        Item item = null;
        if (slot == 0) {
            item = findItemInSlot(false, 8);
        } else if (slot == 1) {
            item = findItemInSlot(false, 8);
        } else if (slot == 2) {
            item = findItemInSlot(false, 16);
        }
        int total = 0;
        if (item != null) {
            total = item.getPower();
        }
        int t0 = getItemElement(false, 8);
        int t1 = getItemElement(false, 16);
        boolean set = false;
        // When mask 16 holds type 14, it overrides the power for type 11 always, for type 16 only
        // with param 0x1d0, and for type 17 only with param 0x1e4.
        if ((t0 == 11 && t1 == 14) || (t0 == 16 && t1 == 14) || (t0 == 17 && t1 == 14)) {
            if (t0 == 11) {
                set = true;
            } else if (t0 == 16) {
                if (param == 0x1d0) {
                    set = true;
                }
            } else if (t0 == 17) {
                if (param == 0x1e4) {
                    set = true;
                }
            }
        }
        if (set) {
            Item fallback = findItemInSlot(false, 16);
            if (fallback != null) {
                total = fallback.getPower();
            }
        }
        return total;
    }

    @Override
    protected final void onStatChange() {
        if (bonusB > 0) {
            addEnergy(bonusB);
        }
    }

    /**
     * Each skill needs an item in its own mask slot, and 0x300 also needs grip 2. On success it
     * adds an effect lasting level*120000 and notifies the network.
     */
    public final boolean tryActivateSkill(int skillId, int level) {
        int slotMask = 0;
        if (skillId == 0x2ff) {
            slotMask = 1;
        } else if (skillId == 0x300) {
            slotMask = 0x10;
        } else if (skillId == 0x301) {
            slotMask = 0x40;
        } else if (skillId == 0x302) {
            slotMask = 8;
        }
        boolean hasItem = false;
        if (slotMask != 0) {
            Item item = findItemByMask(slotMask, false);
            if (item != null) {
                boolean typeOk = true;
                if (skillId == 0x300) {
                    int type = Item.getCategory(item.getItemId());
                    if (type != 2) {
                        typeOk = false;
                    }
                }
                hasItem = typeOk;
            }
        }
        if (!hasItem) {
            return false;
        }
        int effectId = 0;
        if (skillId == 0x2ff) {
            effectId = 0x52;
        } else if (skillId == 0x300) {
            effectId = 0x53;
        } else if (skillId == 0x301) {
            effectId = 0x54;
        } else if (skillId == 0x302) {
            effectId = 0x55;
        }
        if (effectId == 0) {
            return false;
        }
        // Duration grows linearly with level, so level 2 gives 240000.
        queueAction(effectId, level, level * 120000);
        // Assumes every skill id reaching here has a table entry, because data is not
        // null-checked.
        SkillData data = SkillTable.getSkill(skillId);
        playEffect(data.rangeMin, position);
        GameScene.game.sendEffect(super.kind, id, data.rangeMin, 1);
        return true;
    }

    /**
     * For the current slot record the stat is summed from items and buffs via its effect key.
     * Other units return the stored base value. Unlisted stats map to key -1 or 0.
     */
    @Override
    public final int getStat(int statId) {
        int bonus;
        if (this == SyncWorker.currentSlotRecord()) {
            int effectKey;
            switch (statId) {
                case 1:
                    effectKey = 1018;
                    break;
                case 2:
                    effectKey = 1017;
                    break;
                case 3:
                    effectKey = 1020;
                    break;
                case 7:
                    effectKey = 1012;
                    break;
                case 8:
                    effectKey = 1010;
                    break;
                case 24:
                    effectKey = 1013;
                    break;
                case 51:
                    effectKey = 1019;
                    break;
                case 106:
                    effectKey = 1021;
                    break;
                case 132:
                    effectKey = 1015;
                    break;
                default:
                    effectKey = -1;
                    break;
            }
            int itemBonus = sumItemStat(14, effectKey, false);
            bonus = sumItemStat2(84, effectKey, false) + itemBonus;
            if (statId == 7) {
                Item itemA = findItemByMask(256, false);
                Item itemB = findItemByMask(512, false);
                // The 3071 and 3072 pair counts in either order across mask slots 256 and 512.
                if (itemA != null && itemB != null
                        && ((itemA.getItemId() == 3071 && itemB.getItemId() == 3072)
                        || (itemA.getItemId() == 3072 && itemB.getItemId() == 3071))) {
                    bonus += 10000;
                }
            }
        } else if (statId == 2) {
            bonus = baseStat2;
        } else if (statId == 1) {
            bonus = baseStat1;
        } else if (statId == 3) {
            bonus = baseStat3;
        } else if (statId == 8) {
            bonus = baseStat8;
        } else if (statId == 24) {
            bonus = baseStat24;
        } else if (statId == 7) {
            bonus = baseStat7;
        } else if (statId == 51) {
            bonus = baseStat51;
        } else if (statId == 106) {
            bonus = baseStat106;
        } else if (statId == 132) {
            bonus = baseStat132;
        } else {
            bonus = 0;
        }
        return bonus;
    }

    @Override
    protected final int getModifier(int elementId) {
        int bonus = sumItemStat(89, elementId, false) + sumItemStat2(90, elementId, false);
        // The level lookup assumes the power set guarantees an item in mask 32, because its result
        // is not null-checked here.
        return elementId == 203 && isPairSetOne(false) ? bonus + findItemByMask(32, false).getQuality() * 5 : bonus;
    }

    @Override
    protected final int calcDamage(int attackType, int weaponType, int element, int stance, int hitCount) {
        int value;
        // The current slot record derives bonuses live from items, buffs and upgrades. Other units
        // use the cached per-type byte tables and stored bonuses.
        if (this == SyncWorker.currentSlotRecord()) {
            // An attack type of -1 is looked up under key 0, so both share the same item and buff
            // sums.
            int typeKey = attackType == -1 ? 0 : attackType;
            int total = sumItemStat(20, typeKey, false);
            total = sumItemStat2(125, typeKey, false) + total + sumItemStat(75, weaponType, false)
                    + sumItemStat(12, element, false) + sumItemStat(12, 12, false) + sumItemStat(66, stance, false);
            if (3 < hitCount) {
                total += sumItemBonus(40, false);
            }
            if (weaponType == 5) {
                Item weapon = findItemByMask(1, false);
                if (weapon != null && weapon.getItemId() == 2676) {
                    // Each of the 4 sockets holding 4062 adds 20, so a fully socketed 2676 adds 80
                    // for weapon type 5.
                    for (int socket = 0; socket < 4; socket++) {
                        if (4062 == weapon.getBoost(socket)) {
                            total += 20;
                        }
                    }
                }
            }
            if (isPairSetTwo(false) && (attackType == 0 || attackType == -1)) {
                byte accessoryLevel = findItemByMask(32, false).getQuality();
                if (accessoryLevel > 0) {
                    total += accessoryLevel * 2;
                }
            }
            if (element == 6 && hasPairedSetBonus()) {
                total += 10;
            }
            if (element == 6 && isPairSetThree(false)) {
                Item accessory = findItemByMask(32, false);
                if (accessory != null) {
                    total += accessory.getQuality() * 2;
                }
            }
            int upgrade = getUpgradeLevel(745);
            int extra;
            if (upgrade > 0) {
                if (attackType == 0 || attackType == -1) {
                    extra = upgrade;
                } else if (attackType == 3) {
                    extra = upgrade * 5;
                } else {
                    extra = 0;
                }
            } else {
                extra = 0;
            }
            int effect = getEffectValue(69);
            if (effect > 0 && (element == 6 || attackType == 6)) {
                extra += effect * 5;
            }
            if (element == 9) {
                int elementUpgrade = getUpgradeLevel(378);
                if (elementUpgrade > 0) {
                    extra += elementUpgrade * 4;
                }
            }
            int typeUpgrade = getUpgradeLevel(260);
            // typeUpgrade adds 5 per level only for attack type 6. Otherwise extra is added as-is.
            value = total + (typeUpgrade > 0 && attackType == 6 ? extra + typeUpgrade * 5 : extra);
        } else {
            // Only indices 0..9 are read, matching the 10-entry tables. Anything else contributes
            // 0 instead of throwing.
            if (attackType >= 0 && attackType < 10) {
                value = attackBonuses[attackType];
            } else {
                value = 0;
            }
            if (weaponType >= 0 && weaponType < 10) {
                value += buffD[weaponType];
            }
            if (3 < hitCount) {
                value += beltBonus;
            }
            if (element == 7) {
                value += cloakBonus;
            }
            if (stance == 1) {
                value += bracerBonus;
            }
        }
        int effectLevel;
        int effectBonus;
        // The effect 120 bonus starts at 60 for level 1 and adds 5 per further level (level 3
        // gives 70). It never applies to attack types -1 or 0.
        if (attackType != -1 && attackType != 0 && (effectLevel = getEffectValue(120)) > 0) {
            effectBonus = (effectLevel - 1) * 5 + 60;
        } else {
            effectBonus = 0;
        }
        return value + effectBonus;
    }

    @Override
    protected final int calcResist(int tier, boolean halved) {
        // Integer division by 8 comes first, so attack plus level below 8 yields 0. Tier 1
        // multiplies by 12: (attack 40 + level 8)/8*12 = 72.
        int value = (getAttackRating(false, false) + level) / 8 * (tier * 8 + 4);
        if (!halved) {
            // The 505 item and buff percentages apply only to the unhalved value. Halved values
            // instead take the optional item-pair bonus on half.
            value = value * (sumItemStat(62, 505, false) + sumItemStat2(91, 505, false) + 100) / 100;
        }
        if (halved) {
            int half = value / 2;
            Item itemA = findItemByMask(8, false);
            Item itemB = findItemByMask(128, false);
            int pct;
            // The bonus applies only to 2264 in mask 8 together with 2966 in mask 128, adding 2%
            // per level of the first item.
            if (itemA != null && itemB != null && itemA.getItemId() == 2264 && itemB.getItemId() == 2966) {
                pct = itemA.getQuality() * 2;
            } else {
                pct = 0;
            }
            pct += 100;
            value = half * pct / 100;
        }
        return value;
    }

    public final int getDodgeChance(int stat, boolean base, boolean includeUpgrade) {
        // Encumbrance scales the base down at 100/150 per point. An encumbrance of 30 removes 20
        // points before the item and buff bonuses are added.
        int chance = 100 - getDexterity(base, includeUpgrade) * 100 / 150
                + (sumItemBonus(17, includeUpgrade) + sumItemStat(64, stat, includeUpgrade) + sumItemStat2(98, stat, includeUpgrade));
        int evasion = getEffectValue(99);
        // Evasion above 10 is folded back, so 13 counts as 3. The penalty is a percentage of
        // chance: chance 80 with penalty 30 gives 80 - 30*80/100 = 56.
        int g = chance + (evasion > 0 ? 0 - ((10 < evasion ? evasion - 10 : evasion) * 3 + baseCrit + bonusStatsB[4] / 10) : 0) * chance / 100;

        // The result is clamped to 0..100 so callers can treat it as a percentage.
        if (g > 100) {
            g = 100;
        } else if (g < 0) {
            g = 0;
        }

        return g;
    }

    /**
     * Checks whether a whole batch of purchased units fits, returning 0 if all fit, 1 for an
     * invalid kind or when this is not the current slot record, 2 when over the weight limit, 3
     * for stack or slot overflow. When outSlots is given, it is filled with one inventory slot per
     * entry.
     */
    public final int canBuyUnits(int unitCount, int[] kinds, int[] counts, int[] outSlots) {
        if (this != SyncWorker.currentSlotRecord()) {
            return 1;
        }

        int B_count = Game.state.countInventory();
        int n = 0;
        int weight = 0;

        // Pass 1: validate
        for (int i2 = 0; i2 < unitCount; i2++) {
            int kind = kinds[i2];
            int count = counts[i2];

            RecordTable rec = Item.getRecord(kind);
            if (rec == null) return 1;
            if (kind <= 0) return 1;
            // A single stack holds at most 999. For example, 990 owned plus a count of 10 gives
            // 1000, which returns 3.
            if (999 < count) return 3;

            boolean newKind = false;
            if (!Item.isStackable(kind)) {
                newKind = true;
            } else {
                int existing = GameState.countItems(kind);
                if (existing <= 0) {
                    newKind = true;
                } else if (999 < existing + count) {
                    return 3;
                }
            }

            if (newKind) n++;
            weight += rec.itemKind * count;

            // Weight and new-slot count are cumulative, so a batch can fail on a later entry even
            // when each entry alone would fit. Free capacity is maxHitPoints minus hitPoints.
            if (maxHitPoints - hitPoints < weight) return 2;
            // The inventory holds at most 100 used slots. Only unstackable kinds and stackable
            // kinds not yet owned add to the count.
            if (100 < B_count + n) return 3;
        }

        // Pass 2: assign inventory slots
        for (int i2 = 0; i2 < unitCount; i2++) {
            int kind = kinds[i2];
            int count = counts[i2];
            boolean assigned = false;

            if (Item.isStackable(kind)) {
                int emptySlot = -1;
                // For stackable kinds, an existing stack of the same kind wins over the first
                // empty slot. Once the existing stack is found the scan stops, so emptySlot is
                // used only when no stack exists.
                for (int s = 0; s < 100; s++) {
                    Item slot = Game.state.getItem(s);
                    int slotKind = slot.getItemId();
                    if (slotKind <= 0) {
                        if (emptySlot < 0) emptySlot = s;
                    } else if (slotKind == kind) {
                        // This repeats the 999 cap against the stack actually found, which is
                        // reported as code 3.
                        if (999 < count + slot.getCount()) return 3;
                        if (outSlots != null) outSlots[i2] = s;
                        assigned = true;
                        break;
                    }
                }
                if (!assigned && emptySlot >= 0) {
                    if (outSlots != null) outSlots[i2] = emptySlot;
                    assigned = true;
                }
            } else {
                for (int s = 0; s < 100; s++) {
                    if (Game.state.getItem(s).getItemId() <= 0) {
                        if (outSlots != null) outSlots[i2] = s;
                        assigned = true;
                        break;
                    }
                }
            }

            // Pass 2 reads only the current inventory, so two unstackable entries in one batch can
            // be given the same empty slot.
            if (!assigned) return 3;
        }

        return 0;
    }

    /**
     * Returns 1 when the item can be equipped. Otherwise it returns the first failing check in
     * order: 7 locked, 6 unidentified, 5 broken, 4 class, 3 level, 2 type, 8 blocked by effect.
     */
    public final int checkEquipUse(Item item, boolean bypassBind) {
        int kind = item.getItemId();
        int requiredLevel = Item.getSlotType(kind);
        int classMask = Item.getWeight(kind);
        int requiredType = Item.getLevel(kind);
        int slotMask = Item.getFlags(kind);
        int grip = Item.getCategory(kind);
        boolean broken = item.isBroken();
        boolean identified = item.canUse();

        if (Item.isBound(item.getItemId()) && !bypassBind) {
            return 7;
        }
        if (!identified) {
            return 6;
        }
        if (broken) {
            return 5;
        }

        // Requirement checks are skipped in cheat and debug modes
        if (!Game.cheatMode && !Game.debugMode) {
            // classMask holds one bit per kind, so kind must be below 32 for the shift to mean
            // anything.
            if ((classMask & 1 << this.job) == 0) return 4;
            if (level < requiredLevel) return 3;
            // Required type 2 matches any altKind.
            if (requiredType != 2 && requiredType != altKind) return 2;
        }

        // Only the first matching mask bit is checked. An item with bits 1 and 8 tests only effect
        // 0x7d.
        if ((slotMask & 1) > 0) {
            if (hasEffectFlag(0x7d)) return 8;
        } else if ((slotMask & 0x10) > 0 && grip == 2) {
            if (hasEffectFlag(0x7e)) return 8;
        } else if ((slotMask & 0x40) > 0) {
            if (hasEffectFlag(0x7f)) return 8;
        } else if ((slotMask & 8) > 0) {
            if (hasEffectFlag(0x80)) return 8;
        }

        return 1;
    }

    public final int getTotalPower(boolean includeBase, boolean includeUpgrade) {
        int weight = levelGrowth[job];
        int levelFactor = levelBase[job];
        int level = this.level;
        int bonus = getTotalAttack(includeBase, includeUpgrade);

        int sum = 0;
        for (int i = 2; i <= level; i++) {
            sum += (weight * i + 50) / 100;
        }
        // Each level from 2 up to the current level adds levelGrowth percent, rounded by +50/100.
        // For example, growth 150 at level 3 gives sum 3 + 5 = 8, and power = (level*levelBase/100
        // + 35 + 8) scaled by (attack + 100)%.
        int power = ((level * levelFactor) / 100 + 35 + sum) * (bonus + 100) / 100;

        int total = power;
        total += sumItemBonus(32, includeUpgrade);
        total += sumLevelBonus(96, includeUpgrade);
        total += sumThresholdBonus(77, includeUpgrade);
        total += getUpgradeLevel(260) * 200;

        int pct = sumItemBonus(0, includeUpgrade);
        pct += sumLevelBonus(124, includeUpgrade);
        pct += sumThresholdBonus(76, includeUpgrade);

        if (isPairSetOne(includeUpgrade)) pct += 15;
        if (hasFullSet(includeUpgrade)) total += 0x96;
        if (isPairSetThree(includeUpgrade)) pct += 10;

        Item item1 = findItemByMask(256, includeUpgrade);
        Item item2 = findItemByMask(512, includeUpgrade);
        int petLevel = 0;
        if (item1 != null && item1.getItemId() == 3082) petLevel++;
        if (item2 != null && item2.getItemId() == 3082) petLevel++;
        // Each 3082 equipped in mask slots 256 and 512 counts once, so two give 20 per level.
        if (petLevel > 0) total += petLevel * level * 10;

        // The percentage bonuses apply after all flat additions, including the pets and set
        // bonuses above, so their order matters.
        total = total + pct * total / 100;
        int m = getEffectValue(100);
        if (m > 0) {
            // Like evasion, an effect level above 10 folds back by 10. This modifier scales only
            // the pre-bonus power, not total.
            int modifier = (m > 10 ? m - 10 : m) * 2 + 5 + baseCrit / 2 + bonusStatsB[2] / 10;
            total += power * modifier / 100;
        }

        return total;
    }

    protected final int getScaledPower(boolean includeBase, boolean includeUpgrade, int stage) {
        return computeScaledPower(includeBase, includeUpgrade, stage, 0);
    }

    public final int getHealth(boolean includeBase, boolean includeUpgrade, boolean elite) {
        int attack = getAttackRating(includeBase, includeUpgrade);
        // Health grows quadratically with attack in steps of 5: attack 23 gives tier 4, so 23 + 16
        // + base health.
        int tier = attack / 5;
        int scaled = attack + tier * tier + getSkillBonus();
        int totalStat = computeWeightedMod(includeUpgrade, elite);
        return scaled * (totalStat + 100) / 100;
    }

    public final int getEffectiveRange(boolean includeBase, boolean includeUpgrade, boolean elite, int mode) {
        int range = 0;
        int dexterity = getDexterity(includeBase, includeUpgrade);
        // Dexterity adds 3 per 10, rounding down, plus 1, so 25 dexterity gives 8.
        range += dexterity * 3 / 10;
        range += 1;

        int bonusSum = 0;
        bonusSum += sumItemBonus(28, includeUpgrade);
        bonusSum += sumItemBonus(109, includeUpgrade);
        bonusSum += sumThresholdBonus(114, includeUpgrade);
        if (elite) {
            bonusSum += sumItemStat(59, mode, includeUpgrade);
        }
        bonusSum += sumElementBonus(131, includeUpgrade);

        Item itemA = findItemByMask(256, includeUpgrade);
        Item itemB = findItemByMask(512, includeUpgrade);
        if (itemA != null && itemB != null) {
            if ((itemA.getItemId() == 3059 && itemB.getItemId() == 3054)
                    || (itemA.getItemId() == 3054 && itemB.getItemId() == 3059)) {
                bonusSum += 5;
            }
        }
        range += bonusSum;

        Item itemC = findItemByMask(8, includeUpgrade);
        int level = getUpgradeLevel(201);
        // Upgrade 201 adds range only while 1104 sits in mask slot 8.
        if (itemC != null && itemC.getItemId() == 1104 && level > 0) {
            range += level * 2;
        }

        int extra = 0;
        int sight = getEffectValue(64);
        if (sight > 0) {
            extra += sight;
        }
        sight = getEffectValue(66);
        if (sight > 0) {
            // Effect 66 gives 10 at level 1 and 2.5 more per level, rounded down: level 3 gives
            // 15.
            extra += 10 + (sight - 1) * 25 / 10;
        }
        sight = getEffectValue(104);
        if (sight > 0) {
            // Effect 104 above 10 folds back by 10 before the base of 10 is added.
            int adjusted = sight > 10 ? sight - 10 : sight;
            adjusted += 10;
            extra += adjusted + scoreOutB / 2 + bonusStatsB[5] / 10;
        }
        range += extra;

        return range;
    }

    private int getAilment() {
        if (isPoisoned()) {
            return 8;
        }
        if (isBurning()) {
            return 2;
        }
        return hasEffectFlag(1) ? 1 : 0;
    }

    public final boolean isPoisoned() {
        return hasEffectFlag(8);
    }

    public final boolean isBurning() {
        return hasEffectFlag(2);
    }

    public final void curePoison() {
        if (hasEffectFlag(8)) {
            queueAction(8, 0, 0);
        }
    }

    public final void cureBurn() {
        if (hasEffectFlag(2)) {
            queueAction(2, 0, 0);
        }
    }

    public final void cureFreeze() {
        if (hasEffectFlag(1)) {
            queueAction(1, 0, 0);
        }
    }

    private static boolean isWeaponPairAllowed(int job, int mainType, int offType) {
        return Entity.isValidId(job) && mainType != 0 && offType != 0 && offType != 14;
    }

    private int sumBonusAfterThree(int hitCount, boolean preview) {
        return 3 < hitCount ? sumItemBonus(40, preview) : 0;
    }

    private int getSkillCost(int skillId, int level) {
        SkillData skill = SkillTable.getSkill(skillId);
        return skill == null ? 0 : skill.cost * level;
    }

    private boolean tryConsumeSp(int cost) {
        if (getEnergy() < cost) {
            return false;
        }
        addEnergy(-cost);
        return true;
    }

    private void calcAttackTiming(boolean withHit) {
        countX = 2000 - getAttackSpeed(false, false);
        countY = withHit ? countX * 40 / 100 : 0;
    }

    private int calcHpLimit(int vitality) {
        return getMaxHp() * (vitality + 100) / 100;
    }

    private int calcStatusDuration(Unit target, int statusId, int level, int duration) {
        int resist = target.getStat(statusId);
        return 10000 <= resist ? 0 : duration * (10000 - resist) / 10000;
    }

    private void setEquipCount(int count) {
        equipCount = count;
    }

    private boolean isStopped() {
        return isStunned() || isFrozen() || hasEffectFlag(16);
    }

    private void markPending() {
        hasOrder2 = false;
    }

    private int findReadyIndex() {
        for (int i = 0; i < 20; i++) {
            if (allies[i] != null && friendTypes[i] > 0) {
                return i;
            }
        }
        return -1;
    }

    private int getTargetIndex2() {
        for (int i = 0; i < 20; i++) {
            if (allies[i] == null && friendTypes[i] > 0) {
                return i;
            }
        }
        return -1;
    }

    private int getSpriteId() {
        return getFacing();
    }

    private int getAnimFrame() {
        return animationId;
    }

    private boolean isFastRegen2() {
        return getMode() == 2;
    }

    private void useItemPack(int facing) {
        sprite.onEvent(1);
        ((SpriteObject) sprite).onEventAt(getSpriteId(), facing);
    }

    private boolean isRecentlyActive(int statusId) {
        return getEffectValue(statusId) > 0;
    }

    private boolean isMoving2() {
        return getMode() == 1;
    }

    private void tickStatuses(int dt) {
        if (shaking) {
            shakeTimer -= dt;
            if (shakeTimer <= 0) {
                shakeTimer = 0;
                shaking = false;
            }
        }
        if (blinking) {
            blinkTimer -= dt;
            if (blinkTimer <= 0) {
                blinkTimer = 0;
                blinking = false;
            }
        }
    }

    private boolean hasActiveShake() {
        return shaking;
    }

    private int moveCost(int skillId) {
        return SkillTable.getLevelValue(skillId, getUpgradeLevel(skillId));
    }

    private int bonusFromEvent(Unit target, int level) {
        return getLevelScaledPower(level) * getSkillModifier(target, 365, 0) / 100;
    }

    private int getRollFor(int job, int stat, int jobLevel) {
        if (!Entity.isValidId(job)) {
            return 0;
        }
        switch (stat) {
            case 0:
                return growthStrength;
            case 1:
                return growthAgility;
            case 2:
                return growthVitality;
            case 3:
                return growthIntelligence;
            case 4:
                return growthDexterity;
            case 5:
                return growthLuck;
            default:
                return 0;
        }
    }

    private int getSlotState(int mode, int slot, boolean bypassBind) {
        Item item = Game.state.getItem(slot, mode == 4);
        return item == null ? 0 : checkEquipUse(item, bypassBind);
    }

    private int calcElementBonus(Unit target, int skillId, int mode) {
        Item weapon = findItemInSlot(mode == 2, mode == 2 ? 16 : 8);
        int element = weapon != null ? Item.getAttributeValue(weapon.getItemId()) : 0;
        return Entity.getModifier(element, target.getElement(), 1);
    }

    private void finishAttack() {
        hitAttackBase = initiative;
        hitStatValue = damageBase;
        hitStatRate = hitRate;
        hitEquipBonus = secondaryBonus;
        hitSkillBonus = primaryBonus;
        hitBuffBonus = extraBonus;
        hitExtraBonus = bonusDamage;
        hitAttackRate = elementPenalty;
        hitAttackFlat = accuracyBase;
        hitSkillRate = defenseBase;
        hitLevelRate = armorBase;
        hitBaseRate = critBase;
        hitDefenseRate = accuracyPenalty;
        hitDefenseFlat = armorFlat;
        hitElementRate = agilityStat;
        hitTrueDamage = shieldBonus;
        hitFixedDamage = activeAnimCount;
        hitFixedBonus = statusBonus;
        hitChance = missChancePct;
        hitDamageAdd = accuracyBonus;
        hitDamageRate = activeSoundCount;
        hitReduceRate = activeMarkCount;
        hitPostAdd = foodBonus;
        hitPostRate = agilityLevel;
        hitShield = extraRange;
        hitBoostRate = baseAttack;
        hitCutRate = baseDefense;
        hitTargetRate = activeSpellCount;
        hitSideRate = activeHitCount;
        hitFinalBoostRate = armorBonus;
        hitLandChance = armorStat;
        hitMinimal = targetIsBoss;
        computeHitDamage();
        activeBuffCount = hitDamage;
        attackType = hitResult;
        absorbedDamage2 = hitAbsorbed;
    }

    private void finishDefense() {
        skillAttackBase = baseArmor2;
        skillAttackRate = baseMagic;
        skillDefenseRate = baseHealth;
        skillDefenseFlat = baseLuck;
        skillScaleRate = baseMana;
        skillBoostRate = magicPower;
        skillCutRate = attackScalePct;
        skillFinalRate = levelScalePct;
        skillMinimal = defendTargetIsBoss;
        computeSkillDamage();
        defenseDamage = skillDamage;
    }

    public static void releaseMapEntry(int slotMask) {
        int slot = findItemSlot(slotMask);
        if (slot < 0) {
            return;
        }
        Item item = Game.state.getItem(slot);
        item.setDefense(0);
        Unit2 player = SyncWorker.currentSlotRecord();
        if (player != null) {
            player.onEquipmentChanged(item, null);
        }
        Game.state.logEvent(slot, 0);
    }

    private void endAttackStep() {
        startCooldown(shotTimeLimit);
    }

    private void useSkill(int skillId, int level, boolean free, boolean keepCooldown) {
        if (!free) {
            tryConsumeSp(getSkillCost(skillId, level));
        }
        if (!keepCooldown) {
            startCooldown(getSkillCooldown(skillId));
        }
    }

    private int calcAccuracyBase(int skillId, int level, int bonus, Unit2 attacker, Unit target) {
        if (skillId <= 0) {
            return 0;
        }
        int value = SkillTable.getLevelValue(skillId, level);
        return (value < 0 ? 0 : value) + bonus + attacker.getSkillModifier(target, skillId, 0) - 100;
    }

    private int calcFoodBonus(int skillId, int level, int mode) {
        int bonus = sumItemStat(63, skillId, false);
        return mode == 2 ? bonus / 2 : bonus;
    }

    private int calcHitCount(Unit target) {
        int rate = 100 - target.getBlockRate();
        return rate < 0 ? 0 : rate;
    }

    private int calcSkillPower(int skillId, int level, int direction, int element) {
        if (skillId <= 0) {
            return 100;
        }
        int value = SkillTable.getLevelValue(skillId, level);
        return value < 0 ? 100 : value;
    }

    private int calcLevelScale(Unit target) {
        int scale = 100 + getLevelOffset() - target.getLevelOffset();
        return scale < 0 ? 0 : scale;
    }

    public final int consumeItems(int count, int[] itemIds, int[] itemCounts, int[] outSlots) {
        if (this != SyncWorker.currentSlotRecord()) {
            return 1;
        }
        for (int i = 0; i < count; i++) {
            if (GameState.countItems(itemIds[i]) < itemCounts[i]) {
                return 1;
            }
        }
        for (int i = 0; i < count; i++) {
            int slot = GameState.findItemSlot(itemIds[i]);
            if (outSlots != null) {
                outSlots[i] = slot;
            }
            if (slot < 0 || !Game.state.consumeItem(slot, itemCounts[i])) {
                return 2;
            }
        }
        return 0;
    }

    private static int[] levelGrowth = new int[Entity.JOB_COUNT];
    private static int[] levelBase = new int[Entity.JOB_COUNT];
    private static int[] kindBaseScore = new int[Entity.JOB_COUNT];
    private static int[] classMagicBase = new int[Entity.JOB_COUNT];
    public int baseExp;

    public final void applySkill539(int level) {
        scheduleAction(539, level * 60000, this);
    }

    public static void knockBack(int unitId, int fromX, int fromY, int toX, int toY) {
        BattleUnit unit = (BattleUnit) GameScene.findEntity(2, unitId);
        if (unit != null && unit.getTileX() == fromX && unit.getTileY() == fromY) {
            unit.setCell(toX, toY);
            unit.moveTo(toX, toY);
        }
    }

    public final boolean isActionLocked() {
        return isDead() || isStunned() || isFrozen();
    }

    public final boolean isMovementLocked() {
        return isStopped();
    }

    public final boolean isSkillLocked() {
        return !canAct2(0);
    }

    public final void handleSelfSkill(int amount) {
        if (amount > 0) {
            applyHit(amount);
            queueEvent(amount, -16711936);
        }
    }

    public final boolean checkState(int skillId, boolean needsAction) {
        return meetsStateRequirement(skillId) && (!needsAction || canAct2(skillId));
    }

    public final int getWeaponElement(int fallback, int skillId) {
        Item weapon = findItemInSlot(false, 8);
        return weapon == null ? fallback : Item.getAttributeValue(weapon.getItemId());
    }

    public final int getAuraBonus(int skillId) {
        return sumItemStat(63, skillId, false);
    }

    public final int getMulDamage(boolean base, boolean preview, int weaponType) {
        return getMaxDamage(base, preview) * (sumItemStat(75, weaponType, preview) + 100) / 100;
    }

    public final int getFlatDamageBonus() {
        return getSkillBonus();
    }

    public final int getPierceBonus() {
        return sumItemStat(63, 465, false);
    }

    public final int getSlayerRate() {
        return sumItemStat(63, 765, false) + 100;
    }

    public final int getSlayerBonus(int element) {
        return sumItemStat(35, element, false);
    }

    public final boolean hasAssistant() {
        return getEffectiveLevel() > 0;
    }

    private int computeScaledPower(boolean base, boolean preview, int stage, int extra) {
        int attack = getTotalAttack(base, preview);
        int scaled = attack + (attack / 10) * (attack / 10) + extra;
        return 0 < stage ? scaled * (stage * 10 + 100) / 100 : scaled;
    }

    private void tickCooldownsBy(int elapsed) {
        effectTimer += elapsed;
        if (1000 <= effectTimer) {
            effectTimer = 0;
            tickCooldown();
        }
    }

    private int baseHitRate(int weaponType, int family, boolean steady) {
        if (steady) {
            return 100;
        }
        int rate = sumItemStat(75, weaponType, false) + 100;
        return rate < 0 ? 0 : rate;
    }

    private void recordAttack(int mode, int category) {
        int damage = mode == 0 ? attackRange2 : defenseDamage;
        if (damage > 0) {
            recordDamage(damage);
        }
    }

    public final int getAttackSpeedBonus() {
        return sumItemBonus(2, false);
    }

    /** Orders an attack on the entity (kind, id); the next update starts it through enterDeadState. */
    public final void orderAttack(int kind, int id) {
        attackFrame = kind;
        critCount = id;
        deathPending = true;
    }
}
