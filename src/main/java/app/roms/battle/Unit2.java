package app.roms.battle;

import app.roms.game.Game;
import app.roms.game.Skills;
import app.roms.game.GameScene;
import app.roms.scene.MatrixStack;
import app.roms.scene.Vector3;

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
    private int level;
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
    private int bonusSpeed;
    private int bonusHit;
    private int bonusEvade;
    private int bonusCrit;
    private int bonusMagic;
    private int bonusResist;
    private int bonusLuck;
    private int bonusRange;
    private boolean alive;
    public int battleBonus;
    public int rank;
    public int experience;
    public int maxHealth;
    protected int kind;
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
    private short baseValue;
    private short baseDamage;
    private short baseMaxHealth;
    private short baseMaxMagic;
    private short amuletBonus;
    private short cloakBonus;
    private short beltBonus;
    private short bracerBonus;
    private int maxMagic;
    private int magic;
    private int attack;
    private int defense;
    private int magicAttack;
    private int magicDefense;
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
    private int targetX;
    private int targetY;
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
    private int facing;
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
    private Sprite mainSprite;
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
    private Vector3 position = new Vector3();
    private Sprite[] effectRules = null;
    private int effectCounts = 0;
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
    private Sprite[] summonsArr = new Sprite[3];
    private Sprite[] gridSprites = new Sprite[81];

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
            int lvl = getMaxHp();
            // Restores (max / 500 + 3) times the multiplier; a max of 1200 with multiplier 2 gives
            // (2 + 3) * 2 = 10, then trims to the missing health so the unit never goes past max.
            int cnt = (lvl / 500 + 3) * multiplier;
            int current = getHp();
            if (lvl - current < cnt) {
                cnt = lvl - current;
            }
            // Nothing is queued when the unit is already full, so no empty restore is shown.
            if (cnt > 0) {
                empowerAllies(cnt);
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
            (kind == 1 || kind == 7 || kind == 13) && alive);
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
                summonsArr[slot] = GameScene.createSprite(2, sprite);
                if (summonsArr[slot] != null) {
                    summonsArr[slot].setLoop(true);
                    summonsArr[slot].freeze();
                    summonsArr[slot].attachTo(spriteLayer);
                }
            }
        } else if (summonsArr[slot] != null) {
            GameScene.removeSprite(summonsArr[slot]);
            summonsArr[slot] = null;
        }
    }

    /** Smaller of the two counts, or 0 unless both are positive. */
    private static int minOfRanges(int locVarLo, int msgHi,
                                  int locVarLoB, int msgHiB,
                                  boolean useOverrides) {
        int r = countMatchingSlots(locVarLo, msgHi, useOverrides);
        int s = countMatchingSlots(locVarLoB, msgHiB, useOverrides);
        // Both counts must be positive, otherwise 0; counts 3 and 5 give 3.
        return (r > 0 && s > 0) ? (r < s ? r : s) : 0;
    }

    /** Rolls a value between the capped minimum and the weapon value, plus effect bonuses. */
    private int rollWeaponValue(int rootItemIdx, boolean ignoreOverrides, int moveId) {
        int itemFixed;
        if (this != SyncWorker.getPlayer()) {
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
        boolean throwable = Item.isThrowable(id);
        // With a count of 0 or less, any of the 4 slots holding both an item and a level makes it
        // kind 6; otherwise consumable gives 3, throwable 4, the rest 1. A positive count always
        // gives 5.
        if (item.getCount() <= 0) {
            for (int i = 0; i < 4; i++) {
                if (item.getSlotItem(i) > 0 && item.getSlotLevel(i) > 0) {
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
        if (this != SyncWorker.getPlayer()) {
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
        int bonus = sumItemBonus(24, ignoreAuras) + sumThresholdBonus(80, ignoreAuras) + sumSlotEffect(133, ignoreAuras);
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
            setEffect(37, 0, 0);
        }
        // Because && binds tighter than ||, a null old item ends effect 45 by itself; otherwise
        // the old item must be class 1 and differ from the new one.
        if (getEffectValue(45) > 0 && (oldItem == null || Item.getEquipClass(oldItem.getItemId()) == 1 && oldItem != newItem)) {
            setEffect(45, 0, 0);
        }
        if (getEffectValue(38) > 0 && !isKindWeaponPair(kind, getItemElement(false, 8), getItemElement(false, 16))) {
            setEffect(38, 0, 0);
        }
        if (getEffectValue(131) > 0) {
            boolean changed;
            // With no old item, only equipping a new class 1 item counts as a change for effect
            // 131.
            if (oldItem == null) {
                changed = newItem != null && Item.getEquipClass(newItem.getItemId()) == 1;
            } else {
                changed = Item.getEquipClass(oldItem.getItemId()) == 1 && oldItem != newItem;
            }
            if (changed) {
                setEffect(131, 0, 0);
            }
        }
        if (getEffectValue(73) > 0 && getItemElement(false, 8) != 5) {
            setEffect(73, 0, 0);
        }
        if (hasEffectFlag(71) || hasEffectFlag(74) || hasEffectFlag(70)) {
            Item offHand = findItemByMask(16, false);
            // Effects 71, 74 and 70 each need a class 2 item in mask 16; all three end together
            // once it is gone.
            if (offHand == null || Item.getEquipClass(offHand.getItemId()) != 2) {
                if (hasEffectFlag(71)) {
                    setEffect(71, 0, 0);
                }
                if (hasEffectFlag(74)) {
                    setEffect(74, 0, 0);
                }
                if (hasEffectFlag(70)) {
                    setEffect(70, 0, 0);
                }
            }
        }
        if (getItemElement(false, 8) != 16) {
            clearWeaponState16();
        }
        if (getItemElement(false, 8) != 17) {
            clearWeaponState17();
        }
        // The shared weapon state is cleared only when the item is neither element 16 nor 17,
        // after each specific state has been cleared.
        if (getItemElement(false, 8) != 16 && getItemElement(false, 8) != 17) {
            clearWeaponStates();
        }
        boolean swapped = oldItem != null && Item.getEquipClass(oldItem.getItemId()) == 1 && oldItem != newItem;
        if (getEffectValue(76) > 0 && swapped) {
            setEffect(76, 0, 0);
        }
        if (getEffectValue(77) > 0 && swapped) {
            setEffect(77, 0, 0);
        }
        if (getEffectValue(78) > 0 && swapped) {
            setEffect(78, 0, 0);
        }
        if (getEffectValue(79) > 0 && swapped) {
            setEffect(79, 0, 0);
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
        Unit2 player = SyncWorker.getPlayer();
        if (player != null) {
            int width = GameScene.mapWidth;
            int height = GameScene.mapHeight;
            int attempts = 0;
            int x;
            int y;
            do {
                x = Game.random.nextInt(width);
                y = Game.random.nextInt(height);
                // The count goes up before the tile check, so at most 100 tiles are tested before
                // the fallback to the player's position.
                if (100 < ++attempts) {
                    out[0] = player.getX();
                    out[1] = player.getY();
                    return false;
                }
                // An ungenerated tile reads -1 and is generated first, so the blocked check sees
                // real terrain.
                if (GameScene.getTile(x, y) == -1) {
                    GameScene.generateTile(x, y);
                }
            } while (GameScene.isBlocked(x, y, 6));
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
                            Item item = Game.inventory.getItem(id);
                            valid = item != null && item.getItemId() != 0 && Item.isValidId(item.getItemId());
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
        int index = findInventoryIndex(id);
        if (index != -1 && Game.inventory.getItem(index) != null) {
            Game.inventory.compact();
            Game.inventory.refresh();
        }
        return false;
    }

    public static boolean isAllowedHere(int id) {
        boolean allowed;
        // Id 511 is refused in limited mode; ids 512 and 105 are refused in special areas; all
        // other ids are allowed.
        if (GameScene.limitedMode && id == 511) {
            allowed = false;
        } else {
            if (GameScene.isSpecialArea()) {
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
            int chance = effect2Chance(chanceLevel, targetUnit);
            power = effect2Power(powerLevel, targetUnit);
            if (power > 0 && Game.random.nextInt(10000) < chance) {
                return power;
            }
        } else if (effectKind == 1) {
            int chance = effect1Chance(chanceLevel, targetUnit);
            power = effect1Power(powerLevel, targetUnit);
            if (power > 0 && Game.random.nextInt(10000) < chance) {
                return power;
            }
        } else if (effectKind == 3) {
            int chance = effect3Chance(chanceLevel, targetUnit);
            if (Game.random.nextInt(10000) < chance) {
                return 5000;
            }
        } else if (effectKind == 8) {
            int chance = effect8Chance(chanceLevel, targetUnit);
            power = effect8Power(powerLevel, targetUnit);
            if (power > 0 && Game.random.nextInt(10000) < chance) {
                return power;
            }
        } else if (effectKind == 24) {
            int chance = effect24Chance(chanceLevel, targetUnit);
            power = effect24Power(targetUnit);
            if (power > 0 && Game.random.nextInt(10000) < chance) {
                return power;
            }
        } else if (effectKind == 7) {
            int chance = effect7Chance(chanceLevel, targetUnit);
            power = effect7Power(powerLevel, targetUnit);
            if (power > 0 && Game.random.nextInt(10000) < chance) {
                return power;
            }
        } else if (effectKind == 51) {
            int chance = effect51Chance(chanceLevel, targetUnit);
            if (Game.random.nextInt(10000) < chance) {
                return 30000;
            }
        } else if (effectKind == 106) {
            int chance = effect106Chance(chanceLevel, this, targetUnit);
            power = effect106Power(targetUnit);
            if (power > 0 && Game.random.nextInt(10000) < chance) {
                return power;
            }
        } else if (effectKind == 132) {
            int chance = effect132Chance(chanceLevel, this, targetUnit);
            power = effect132Power(powerLevel, targetUnit);
            if (power > 0 && Game.random.nextInt(10000) < chance) {
                return power;
            }
        }
        // Unknown kinds, failed rolls and powers of 0 or less all return 0.
        return 0;
    }
}
