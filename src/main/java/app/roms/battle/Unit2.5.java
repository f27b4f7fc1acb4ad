package app.roms.battle;

import app.roms.game.Game;
import app.roms.game.GameScene;
import app.roms.scene.MathUtils;
import app.roms.scene.Vector3;
import app.config.Utils;

/**
 * Battlefield unit — equipment bonuses, attacks, upgrades, skills, AI.
 */
public final class Unit2 extends Unit {
    private int counterCount;
    private int boardCount;
    private int activeSkill2;
    private int lastGridX, lastGridY;
    private boolean flagged, isEngaged, isBoosted;
    private boolean hasPendingTarget;
    private int critRolled;
    private boolean evadeRolled;
    private int aiMode;
    private boolean canMove2;
    private int eventPhase;

    public int bonusBs;
    private Vector3 lastPosition = new Vector3();
    public int[] counters = new int[5];

    // === Statics and item effect rules ===
    private static boolean boardReady;
    private static int bonusAttack, bonusDefense, bonusSpeed;
    private static long cachedTimestamp;
    private static Vector3 scratchVector;
    private static int[][] effectRules;
    private static int[] effectCounts;

    protected int attackStep;
    private boolean cachedFlag = false;
    protected int lastShotTime;

    // === Flags ===
    protected int actionCount2;
    protected boolean attacking = false;
    private boolean boosted = false;

    // === Stats ===
    private short armorBonus2;
    private int energy3, ammo3, clip, pendingActions;
    private int critBonus, lastX, dodgeBonus;
    private int maxHpBase, maxSpBase, homeX, homeY;

    // === Runtime state ===
    private boolean guarded;
    private Unit mount;
    private boolean hasOwner;
    private Unit target;
    private int bonusDamage, attackRange3;

    private boolean blinded, critical2, evaded;
    private int bonusA, bonusB;
    private int agilityAdjust;
    private int chargeLevel;

    private short baseStat106;

    private int actionId, countY;

    private boolean[] buffActive2 = new boolean[3];
    private int[] buffTimers3 = new int[3], buffValues = new int[3];
    private Unit[] buffSources = new Unit[3];
    private int baseHit;
    private Item inventory = new Item();
    private int[] inventoryCounts = new int[10];

    // === Identity ===
    public String displayName2;

    public int bonusGold;
    protected int kind;
    private int castCount;

    private Walker[] boardSlots = new Walker[81];

    private boolean hasTarget() {
        return findReadyIndex() != -1;
    }

    private void resetCombatState() {
        attacking = false;
        attackStep = 0;
        lastShotTime = 0;
        actionCount2 = 0;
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
                if (kind == 13) {
                    boolean anyActive = false;
                    for (int i = 0; i < 5; i++) {
                        if (counters[i] > 0) {
                            player = GameScene.setColor(counters[i]);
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
                    player = GameScene.setColor(bonusBs);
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
                if (kind == 13)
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
        if (!isPlaced())
            return false;
        if (kind == 18) {
            int myRange = getMoveSpeed();
            int myX = tileX(), myY = tileY();
            HashIndex index = GameScene.cursor.unitIndex;
            int iter = index.allocate();
            Unit2 other = (Unit2) index.findEntry(iter, 1);
            // Scan stops at the first qualifying neighbour, leaving other non-null; a full scan
            // without a match ends with other == null, which is what the return tests.
            while (other != null) {
                if (this == other || !other.isActiveUnit() || other.getHealth() <= 0) {
                    other = (Unit2) index.findEntry(iter, 1);
                    continue;
                }
                int dx = other.tileX() - myX;
                int dy = other.tileY() - myY;
                // Adjacency includes diagonals: both tile offsets must be within 1, so the eight
                // surrounding tiles qualify.
                if (1 >= MathUtils.absInt(dx) && 1 >= MathUtils.absInt(dy) && other.kind == 18 && other.isPlaced()) {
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
        energy3 = Entity.normalizeAngle(-Utils.atan2Degrees(scratchVector.x, scratchVector.z) + 90.0f);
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
        int count = Game.Game.getInventorySize();
        for (int i = 0; i < count; i++) {
            Item item = Game.Game.getInventoryItem(i, cursed);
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
            Item item = Game.Game.getInventoryItemAt(i);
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
        int slotCount = loadEffectRules(21);
        for (int i = 0; i < slotCount; i++) {
            // Entries from effect 21 and the stacked effect 118 are merged through addTally;
            // stacked values are multiplied by their stack count.
            found = addTally(table, found, effectRules[i][0], effectRules[i][1], effectRules[i][2]);
        }
        int stackCount = loadStackedEffectRules(118);
        for (int i = 0; i < stackCount; i++) {
            found = addTally(table, found, effectRules[i][0], effectRules[i][1] * effectCounts[i], effectRules[i][2]);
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
        // loadEffectRules fills the shared static effectRules and returns how many rows are valid.
        int rand_end = loadEffectRules(37);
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
                rand_end = loadEffectRules(69);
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
                rand_end = loadEffectRules(22);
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
                int slotCount = loadEffectRules(31);
                int found = 0;
                for (int i = 0; i < slotCount; i++) {
                    found = addTableEntry(table, found, mapItemId(effectRules[i][0]), effectRules[i][1], effectRules[i][2]);
                }
                int stackCount = loadStackedEffectRules(126);
                for (int i = 0; i < stackCount; i++) {
                    found = addTableEntry(table, found, mapItemId(effectRules[i][0]), effectRules[i][1] * effectCounts[i], effectRules[i][2]);
                }
                for (int i = 0; i < found; i++) {
                    act_id = table[i][0];
                    act_val = table[i][1];
                    act_rate = table[i][2];
                    int amount = rollSkillBonus(target, act_id, act_val, act_rate);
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
                                int myX = tileX();
                                int myY = tileY();
                                int dx, dy, act_id2;
                                HashIndex index = GameScene.cursor.unitIndex;
                                int iter = index.allocate();
                                Unit player = (Unit) index.findEntry(iter, 3);
                                while (player != null) {
                                    if (!player.isActiveUnit()) {
                                        player = (Unit) index.findEntry(iter, 3);
                                        continue;
                                    }
                                    if (player == this) {
                                        player = (Unit) index.findEntry(iter, 3);
                                        continue;
                                    }
                                    // Enemies are skipped; allies within 4 tiles on both axes are
                                    // candidates.
                                    if (isEnemyOf(player)) {
                                        player = (Unit) index.findEntry(iter, 3);
                                        continue;
                                    }
                                    dx = myX - player.tileX();
                                    dy = myY - player.tileY();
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
        int slotCount = loadEffectRules(43);
        for (int i = 0; i < slotCount; i++) {
            int act_id = mapItemId(effectRules[i][0]);
            int amount = rollSkillBonus(this, act_id, effectRules[i][1], effectRules[i][2]);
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
                int sid = altIds[i];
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
            int myX = tileX(), myY = tileY();
            // The board is built only when none is active; boardSlots holds 81 entries, so
            // category must be at most 9.
            if (activeSkill2 == 0) {
                int effectSkill = getSkill(skill_id);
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
                        boardSlots[effIndex] = GameScene.cursor.createEffect(1, effectId);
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
                        if ((GameScene.cursor.getTileFlags(skillX, skillY) & BLOCKED) > 0) {
                            if (boardSlots[effIndex] != null) {
                                GameScene.cursor.removeEffect(boardSlots[effIndex]);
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
                gp = GameScene.setColor(linkedUnitId);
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
                mp = GameScene.setColor(sourceUnitId);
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
}
