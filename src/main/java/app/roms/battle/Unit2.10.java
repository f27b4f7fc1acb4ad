package app.roms.battle;

import app.roms.game.Game;
import app.roms.game.GameScene;

/**
 * A unit whose combat figures are either computed live from equipment, effects and upgrades (when
 * it is the current slot record) or read back from stored fields (for any other unit).
 */
public final class Unit2 extends Unit {
    private static int[][] effectRules;
    private static int[] effectCounts;

    private int level;
    private int cachedLevelA;
    private int cachedLevelB;
    private int bonusS;
    private int confuseTurns;
    private boolean alive;
    public int maxHealth;
    protected int kind;
    private short attrA;
    private short attrB;
    private short attrE;
    private short attrF;
    private short baseMaxHealth;
    private short baseMaxMagic;
    private short amuletBonus;
    private int fatigue;
    private int chargeTicks;
    private Unit target;
    private short bonusModifier;
    private int actionMode;
    private boolean flagged;
    private boolean cachedFlag = false;
    private int bonusOffset = 0;
    private byte[] attackBonuses = new byte[10];
    private byte[] buffD = new byte[10];
    protected boolean attacking = false;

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
            int l2 = getEffectLevel(69);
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
            int k1 = getEffectLevel(120);
            if (k1 > 0)
                total += 60 + (k1 - 1) * 5;
        }
        return total;
    }

    public final int getCombatLevel(boolean flag) {
        // Each upgrade level of 700 adds 2000, outweighing many rank steps of 300.
        int j = 300 * getRankFactor(flag) + kindBaseScore[kind];
        int k = getUpgradeLevel(700);
        if (k > 0) {
            j += k * 2000;
        }
        return j;
    }

    public final int getDefenceRating(boolean flag, boolean flag2) {
        if (this == SyncWorker.currentSlotRecord()) {
            return getBaseDefence(flag) + getOffsetBonus() + sumBonusA(flag2) + sumAB(flag, flag2) + getCachedFlagBonus();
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
            i1 = sumBonusTen(flag) + getStatB() + sumBonusB(flag2) + getStatA();
            // When effect 132 is active the attack rating is forced to zero regardless of bonuses.
            if (getEffectLevel(132) > 0)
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
        if (k1 == getEffectLevel(hasFlagValue(j1)) - 10 && i1 == energy) {
            int damage = modifyDamage(j1, k1);
            if (damage > 0)
                empowerAllies(-damage);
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
        return !isMaxed() ? !hasFlag(16) ? !hasFlag(6) || this != SyncWorker.currentSlotRecord() || getUpgradeLevel(660) > 0 ? !hasFlag(1) ? !hasFlag(2) ? !hasFlag(3) ? !hasFlag(60) ? !hasFlag(51) ? !hasFlagsS() || this != SyncWorker.currentSlotRecord() ? !attacking ? !hasFlag(68) ? !hasTarget() ? !hasActiveShake() ? getMode() != 4 || getUpgradeLevel(362) > 0 ? !flag || !hasTargets() : false : false : false : getEffectLevel(68) != 2 : false : false : false : false : false : false : false : false : false : false;
    }

    protected final int computeCombatPower(boolean flag, boolean flag2) {
        int k = getItemElement(flag2, 8);
        int l = getTotalStat(flag, flag2);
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
    protected final boolean isReadyFor(int i1) {
        return getEnergy() >= i1;
    }

    public final boolean useItem(int i1, boolean flag) {
        int j1 = findItemSlot(i1);
        if (j1 == -1)
            return false;
        Item item = Game.Game.getItem(j1);
        if (item == null)
            return false;
        int k1 = Item.getCategory(item.getItemId());
        // The item is read again after the refresh, so flag1 is decided on the refreshed item
        // while k1 and the unequip act on the item read before it.
        Game.Game.refresh();
        Item item1 = Game.Game.getItem(j1);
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
                flag1 = !hasFlag(82);
            else
                if ((defense & 0x10) > 0 && i2 == 2)
                    flag1 = !hasFlag(83);
                else
                    if ((defense & 0x40) > 0)
                        flag1 = !hasFlag(84);
                    else
                        flag1 = !((defense & 8) > 0 && hasFlag(85));
        if (flag1) {
            // Only an item in state 1 is stripped and has its count zeroed; the commit below runs
            // in every case.
            if (itemState(j1) == 1) {
                item.setDefense(0);
                applyEquipPenalties(item, null);
                Game.Game.setItemCount(j1, 0);
            }
        }
        Game.Game.commit();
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
                update(j2, effectTarget);
                GameScene.game.playEffect(effectChannel, effectSource, j2, 1);
            }
        }
        return flag1;
    }

    @Override
    public final int calcSkillCost(int i1) {
        return getDodgeChance(i1, false, false);
    }

    public final int getStabBonus(boolean flag) {
        return calcBaseValue(flag, 0);
    }

    public final int getMaxDamage(boolean flag, boolean flag2) {
        int i1 = getScaledPower(flag, flag2, -1);
        int j1 = baseValue(flag2, 0);
        int k1 = getEffectLevel(43);
        if (k1 > 0)
            j1 += k1 * 5;
        int l1 = getEffectLevel(122);
        if (l1 > 0)
            j1 += 50 + (l1 - 1) * 25;
        // The bonus percentage scales the sum; 0 bonus keeps it unchanged. Example: 80 + 20 with
        // 15 gives 100 * 115 / 100 = 115.
        return (i1 + j1) * (sumBonusAfterThree(0, flag2) + 100) / 100;
    }

    public final int getAccuracy(boolean flag) {
        int i1 = computeSpeed(flag);
        int j1 = getEffectLevel(122);
        int l1 = j1 <= 0 ? i1 : i1 + 4 + (j1 - 1) * 2;
        int k1 = 0;
        int i2 = getEffectLevel(11);
        int j2 = getEffectLevel(35);
        // Effects 11 and 35 do not stack; only the higher level counts.
        if (i2 < j2)
            i2 = j2;
        if (i2 > 0)
            k1 += 10 + (i2 - 1) * 5;
        int k2 = getEffectLevel(25);
        if (k2 > 0)
            k1 += 14 + (k2 - 1) * 4;
        if (getEffectLevel(8) > 0)
            k1 += 25;
        if (getEffectLevel(2) > 0)
            k1 += 50;
        if (getEffectLevel(3) > 0)
            k1 += 50;
        // The total reduction is capped at 100%, then flag 65 overrides with a fixed 90; the
        // result never goes below zero.
        l1 -= i1 * (100 >= k1 ? k1 : 100) / 100;
        if (hasFlag(65))
            l1 = 90;
        return l1 >= 0 ? l1 : 0;
    }

    public final int getMinDamage(boolean flag, boolean flag2) {
        int i1 = calcFinalValue(flag, flag2, 7);
        int j1 = computeDamage(flag, flag2, 7);
        i1 = j1 >= i1 ? j1 : i1;
        int k1 = getEffectLevel(11);
        int k2 = getEffectLevel(35);
        if (k1 < k2)
            k1 = k2;
        // reductions are taken from the unreduced value
        int result = i1;
        if (k1 > 0)
            result -= ((10 + (k1 - 1) * 5) * i1) / 100;
        if (getEffectLevel(8) > 0)
            result -= (i1 * 25) / 100;
        if (hasFlag(119))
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
            int k1 = getEffectLevel(59);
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
            int i1 = countMatchingSlots(flag, flag1) + getMagicBase(flag, flag1) / 2;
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
        j1 += sumSlotEffect(132, flag1);
        int k1 = getItemElement(flag1, 8);
        int i2 = getUpgradeLevel(401);
        int k2 = getUpgradeLevel(675);
        i2 = i2 <= k2 ? k2 : i2;
        if (i2 > 0 && k1 == 11)
            j1 += 0 + i2 * 1;
        int j2 = getUpgradeLevel(743);
        if (j2 > 0)
            j1 += j2 * 2;
        int k3 = getEffectLevel(102);
        // Levels above 10 count only the excess over 10; levels 1 to 10 count in full.
        if (k3 > 0)
            j1 += 10 + (10 < k3 ? k3 - 10 : k3) * 2 + bonusCountC + (bonusStatsB[4] / 10) + 0;
        int l3 = 0;
        if (getEffectLevel(24) > 0)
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
            if (2 <= getKindFactor(kind))
                k2 += 4 + (i2 - 1) * 4;
            else
                k2 += 3 + (i2 - 1) * 3;
            i2 = getUpgradeLevel(567);
            if (i2 > 0)
                k2 += i2 + i2 / 2;
            if (bonusActive && bonusCountB > 0 && getClassId() == 4)
                k2 += bonusCountB * 3;
            int j3 = getEffectLevel(97);
            if (j3 > 0) {
                k2 += (10 < j3 ? j3 - 10 : j3) * 3 + (actionPoints / 2) + (bonusStatsA[1] / 15) + 0;
            }
            k2 += sumItemBonus(73, flag2);
            j1 += k2;
            int k3 = 0;
            if (getEffectLevel(24) > 0)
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
        int j1 = Entity.resistTable[kind][i1];
        j1 = 2000 - j1;
        int i2 = sumItemBonus(2, flag1);
        int k2 = 0;
        k2 += sumEquipBonus(57, flag1);
        int i4 = 0;
        if (this == SyncWorker.currentSlotRecord()) {
            // strongest quality-scaled effect among the equipped items and their boosts
            i4 = Integer.MIN_VALUE;
            int j4 = 0;
            for (int l4 = Game.Game.getItemCount(); j4 < l4; j4++) {
                Item item = Game.Game.getItemAt(j4, flag1);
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
                    int k6 = recordTable.collectEffects(110);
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
                        int l7 = recordTable.collectEffects(110);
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
        int l2 = getEffectLevel(15);
        if (l2 > 0)
            j2 += 10 + (l2 - 1) * 5;
        int i3 = 0;
        // j3 stays 1 only if none of effects 37, 38, 131 or 73 set a floor, which is when effect
        // 98 may supply one.
        int j3 = 1;
        if (getEffectLevel(37) > 0) {
            i3 = 30;
            j3 = 0;
        }
        if (getEffectLevel(38) > 0) {
            if (kind == 12) {
                i3 = i3 < 30 ? 30 : i3;
            } else
                i3 = i3 < 25 ? 25 : i3;
            j3 = 0;
        }
        if (getEffectLevel(131) > 0) {
            i3 = i3 < 30 ? 30 : i3;
            j3 = 0;
        }
        int k3 = getEffectLevel(73);
        if (k3 > 0) {
            i3 = i3 < k3 + 20 ? k3 + 20 : i3;
            j3 = 0;
        }
        int k4 = getEffectLevel(70);
        // Effect 70 caps the floor instead of raising it. Example: level 9 caps it at 20.
        if (k4 > 0)
            i3 = i3 <= (k4 - 5) * 5 ? i3 : (k4 - 5) * 5;
        if (j3 == 1) {
            int l5 = getEffectLevel(98);
            if (l5 > 0)
                if (getItemElement(false, 8) != 11) {
                    int floor = (10 < l5 ? l5 - 10 : l5) + (actionPoints / 2) + (bonusStatsA[1] / 20);
                    i3 = i3 >= floor ? i3 : floor;
                }
        }
        j2 += i3;
        i3 = 0;
        int k5 = getEffectLevel(103);
        if (k5 > 0)
            i3 = -((10 < k5 ? k5 - 10 : k5) * 3 + bonusCountC + (bonusStatsB[0] / 20));
        j2 += hasFlag(65) ? (i3 - 25) : i3;
        i2 += j2;
        i3 = 0;
        if (getItemElement(false, 8) == 13) {
            int l5 = getUpgradeLevel(360);
            if (l5 > 0)
                i3 += l5 * 5 / 10;
        }
        int l3 = getUpgradeLevel(362);
        // Applies only while the unit has a status and upgrade 362; level 2 subtracts 40.
        if (getStatusCount() > 0 && l3 > 0)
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
            int l2 = rollSkillBonus(unit, k2, entries[j2][1], entries[j2][2]);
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
    public final int getStatBonus(int i1, int t) {
        int j1 = calcFinalValue(false, false, i1);
        int k1 = computeDamage(false, false, i1) - j1;
        if (k1 > 0)
            j1 += Game.random.nextInt(k1 + 1);
        int l1 = getEffectLevel(11);
        int i2 = getEffectLevel(35);
        if (l1 < i2)
            l1 = i2;
        // reductions are taken from the rolled value before any reduction
        int result = j1;
        if (l1 > 0)
            result -= ((10 + (l1 - 1) * 5) * j1) / 100;
        if (getEffectLevel(8) > 0)
            result -= (j1 * 25) / 100;
        // Charge penalty starts at 3 ticks and rises 5% per tick, capped at 100%. Example: 6 ticks
        // gives 20%.
        int j2 = 3 <= chargeTicks ? (chargeTicks - 2) * 5 : 0;
        j2 = 100 >= j2 ? j2 : 100;
        if (j2 > 0)
            result -= (j1 * j2) / 100;
        if (hasFlag(119))
            result = 0;
        // Targets 566 and 564 always yield zero.
        if(t == 566){
            result = 0;
        }else if(t == 564){
            result = 0;
        }
        return result >= 0 ? result : 0;
    }
}
