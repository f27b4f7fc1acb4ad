package app.roms.battle;

import app.roms.game.Game;
import app.roms.game.GameScene;

public final class Unit2 extends Unit {
    // [ruleIndex][0] = target type id, [ruleIndex][1] = chance in 1/10000
    private static int[][] effectRules;
    private int actionCount;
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
    public int armorClass;
    private short shieldBonus2;
    private int assistCount;
    private boolean dashing;
    private int dx;
    private int dy;
    private boolean blinded;
    private boolean cachedFlag = false;
    private int bonusOffset = 0;

    /** Counts the sockets of the item in the given slot that hold the given type. */
    private static int countSockets(int slotMask, int socketType, boolean preview) {
        int count = 0;
        ItemData item = findItemByMask(slotMask, preview);
        if (item != null) {
            for (int socket = 0; socket < 4; socket++) {
                if (item.getSocketType(socket) == socketType) {
                    count++;
                }
            }
        }
        return count;
    }

    private static int elementBonus(int itemId, int stat, int element) {
        return ItemData.getRecord(itemId).getElementBonus(stat, element);
    }

    private static ItemData findItemByMask(int slotMask, boolean preview) {
        int slotCount = Game.equipment.getSlotCount();
        for (int slot = 0; slot < slotCount; slot++) {
            ItemData item = Game.equipment.getItem(slot, preview);
            if (item != null) {
                int itemId = item.getItemId();
                if (itemId != 0 && ItemData.isEquippable(itemId)) {
                    short mask = item.getSlotMask();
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
        if (this == Battle.getPlayer()) {
            int slotCount = Game.equipment.getSlotCount();
            for (int slot = 0; slot < slotCount; slot++) {
                ItemData item = Game.equipment.getItem(slot, preview);
                if (item != null && item.getSlotMask() > 0) {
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
        if (this != Battle.getPlayer()) return 0;
        int max = Integer.MIN_VALUE;
        for (int i = 0, values = Game.equipment.getSlotCount(); i < values; i++) {
            ItemData item = Game.equipment.getItem(i, preview);
            if (item == null || item.getSlotMask() <= 0) continue;
            int typeId = item.getItemId();
            if (typeId == 0) continue;
            int v = itemDefense(typeId, stat);
            if (max < v) max = v;
            for (int s = 0; s < 4; s++) {
                int boostTypeId = item.getBoost(s);
                if (boostTypeId > 0) {
                    v = itemDefense(boostTypeId, stat);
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
        if (this == Battle.getPlayer()) {
            ItemData first = findItemInSlot(preview, 8);
            // Slot masks 8 and 16 choose the two items whose elements apply. Every equipped item
            // and every boost is then summed against those elements.
            int element1 = first != null ? ItemData.getElement(first.getItemId()) : 0;
            ItemData second = findItemInSlot(preview, 16);
            // 18 marks that there is no second element
            int element2 = second != null ? ItemData.getElement(second.getItemId()) : 18;
            // The same element on both items must be counted only once, so the second one is
            // dropped.
            if (element1 == element2) {
                element2 = 18;
            }
            int slotCount = Game.equipment.getSlotCount();
            for (int slot = 0; slot < slotCount; slot++) {
                ItemData item = Game.equipment.getItem(slot, preview);
                if (item != null && item.getSlotMask() > 0) {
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
        if (this == Battle.getPlayer()) {
            int slotCount = Game.equipment.getSlotCount();
            for (int slot = 0; slot < slotCount; slot++) {
                ItemData item = Game.equipment.getItem(slot, preview);
                if (item != null && item.getSlotMask() > 0) {
                    int itemId = item.getItemId();
                    if (itemId != 0) {
                        RecordTable record = ItemData.getRecord(itemId);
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
                                        RecordTable boostRecord = ItemData.getRecord(boostId);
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
        if (this == Battle.getPlayer()) {
            int slotCount = Game.equipment.getSlotCount();
            for (int slot = 0; slot < slotCount; slot++) {
                ItemData item = Game.equipment.getItem(slot, preview);
                if (item != null && item.getSlotMask() > 0) {
                    int itemId = item.getItemId();
                    if (itemId != 0) {
                        RecordTable record = ItemData.getRecord(itemId);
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
                                    RecordTable boostRecord = ItemData.getRecord(boostId);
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
        if (this != Battle.getPlayer()) return result;
        int timeSeconds = 0;
        for (int i = 0, a = Game.equipment.getSlotCount(); i < a; i++) {
            ItemData item = Game.equipment.getItem(i, preview);
            if (item == null || item.getSlotMask() <= 0) continue;
            int typeId = item.getItemId();
            if (typeId == 0) continue;

            RecordTable r = ItemData.getRecord(typeId);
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
                if (typeId2 > 0 && (r = ItemData.getRecord(typeId2)) != null) {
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
        if (this != Battle.getPlayer()) {
            derivedD = 0;
        } else {
            int base = sumItemBonus(5, full);
            int sum = 0;
            if (this == Battle.getPlayer()) {
                for (int i = 0, values = Game.equipment.getSlotCount(); i < values; i++) {
                    ItemData item = Game.equipment.getItem(i, full);
                    if (item == null || item.getSlotMask() <= 0) continue;
                    int typeId = item.getItemId();
                    if (typeId == 0) continue;
                    RecordTable r = ItemData.getRecord(typeId);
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
                            RecordTable boostRecord = ItemData.getRecord(boostTypeId);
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
        if (other.unitType == 1 && range <= 3) {
            int stealRate = other.getEffectValue(68);
            if (other.hasEffectFlag(68) && stealRate == 1) {
                other.linkedUnitId = unitId;
                other.linkedUnitType = unitType;
                linkedUnitId = other.unitId;
                linkedUnitType = other.unitType;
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
        if (this != Battle.getPlayer()) {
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
                    result += n * (getStatB(baseOnly) + getAssistCount() + getDerivedStatC(full)) / 100;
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
                    if (GameScene.cursor.isActive() && GameScene.cursor.isHalved()) n /= 2;
                    int stat = getStatB(baseOnly) + getAssistCount() + getDerivedStatC(full);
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
                addEffect(damage, 271, level);
            }
            // The attack is applied whenever the level is positive, even when the damage rounds to
            // 0 and no effect is added.
            applyAttack(this, -1, -1, 0, damage, 0, false, false, 1);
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
                    result += n * (getStatE(baseOnly) + getBonusOffset() + sumBonusA(full) + getCachedFlag()) / 100;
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
                    if (GameScene.cursor.isActive() && GameScene.cursor.isHalved()) n /= 2;
                    int stat = getStatE(baseOnly) + getBonusOffset() + sumBonusA(full) + getCachedFlag();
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
        if (target.unitType == 2) {
            MonsterData data = Monster.getMonsterData(((Monster) target).monsterId);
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
        if (this != Battle.getPlayer()) return v;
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
        if (this != Battle.getPlayer()) {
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
        return this != Battle.getPlayer() ? 0 : sumItemBonus(10, preview);
    }

    private int sumBonusD(boolean preview) {
        return sumItemBonus(104, preview);
    }

    private int computeSpeed(boolean preview) {
        int totalWeight;
        if (this != Battle.getPlayer()) {
            totalWeight = shieldBonus2;
        } else {
            totalWeight = 0;
            int totalLevel = 0;
            for (int i = 0, value = Game.equipment.getSlotCount(); i < value; i++) {
                ItemData item = Game.equipment.getItem(i, preview);
                if (item != null) {
                    int typeId = item.getItemId();
                    if (typeId != 0) {
                        RecordTable r = ItemData.getRecord(typeId);
                        // Only category 2 items in the 0x3f1 slots count toward this. A missing
                        // record here throws, because unlike the other loops there is no null
                        // check.
                        if (r.category == 2 && (item.getSlotMask() & 0x3f1) > 0) {
                            totalWeight += r.bonusValue;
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
        ItemData head = findItemByMask(64, preview);
        ItemData body = findItemByMask(32, preview);
        ItemData weapon = findItemByMask(256, preview);
        ItemData subWeapon = findItemByMask(512, preview);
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
                return Game.equipment.owner.money >= cost;
            default:
                return true;
        }
    }

    @Override protected final boolean isReady() {
        return this.hasMatchingItem(120);
    }
}
