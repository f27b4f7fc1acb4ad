package app.roms.core.battle;

import app.roms.battle.Item;
import app.roms.battle.RecordTable;
import app.roms.battle.SkillData;
import app.roms.battle.SkillTable;
import app.roms.battle.SyncWorker;
import app.roms.battle.Unit;
import app.roms.game.Game;
import app.roms.game.GameScene;
import app.roms.game.GameState;

public final class PlayerUnit extends Unit {

    private int level;
    protected int kind;
    private byte[] attackTypeBonus = new byte[10];
    private byte[] weaponTypeBonus = new byte[10];
    private int bonusA;
    private int bonusB;
    private int chargeLevel;
    private int baseMagic2;
    private int weightLimit;
    private short cloakBonus;
    private short beltBonus;
    private short bracerBonus;
    private int cellX;
    private int cellY;
    private boolean dashing;
    private int targetX;
    private int targetY;
    private short baseStat2;
    private short baseStat1;
    private short baseStat3;
    private short baseStat8;
    private short baseStat24;
    private short baseStat7;
    private short baseStat51;
    private short baseStat106;
    private short baseStat132;

    private int altKind;
    private boolean flagged;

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

    public final boolean showDialog(int eventId, int count) {
        if (eventId == 0x1fa) {
            if (!GameScene.EffectManager.hasTileFlag(getTileX(), getTileY(), 2)) {
                return false;
            }
        } else if (eventId == 0x279 && count <= 2 && !GameScene.EffectManager.isTileMarked(getTileX(), getTileY())) {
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
                Game.inventory.beginUpdate();
                Game.inventory.removeItem(slot, 1);
                Game.inventory.refreshSlot(slot, 1);
                Game.inventory.endUpdate();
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
                    if (tx >= 0 && GameScene.EffectManager.width > tx
                            && ty >= 0 && GameScene.EffectManager.height > ty
                            && GameScene.EffectManager.hasTileFlag(tx, ty, 2)) {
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
        int t0 = getEquippedType(false, 8);
        int t1 = getEquippedType(false, 16);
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
            empowerAllies(bonusB);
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
                    int type = Item.getGrip(item.getItemId());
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
        addEffect(effectId, level, level * 120000);
        // Assumes every skill id reaching here has a table entry, because data is not
        // null-checked.
        SkillData data = SkillTable.getSkill(skillId);
        update(data.rangeMin, layer);
        GameScene.Network.notifySkill(groupId, entityId, data.rangeMin, 1);
        return true;
    }

    /**
     * Returns true only when the cell actually moves, letting callers skip work on repeated
     * positions.
     */
    protected final boolean setCell(int x, int y) {
        boolean changed = false;
        if (cellX != x || cellY != y) {
            cellX = x;
            cellY = y;
            changed = true;
        }
        return changed;
    }

    /**
     * For the current slot record the stat is summed from items and buffs via its effect key.
     * Other units return the stored base value. Unlisted stats map to key -1 or 0.
     */
    @Override
    protected final int getStatBonus(int statId) {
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
            bonus = sumBuffStat(84, effectKey, false) + itemBonus;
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
    protected final int getElementBonus(int elementId) {
        int bonus = sumItemStat(89, elementId, false) + sumBuffStat(90, elementId, false);
        // The level lookup assumes the power set guarantees an item in mask 32, because its result
        // is not null-checked here.
        return elementId == 203 && hasPowerSet(false) ? bonus + findItemByMask(32, false).getQuality() * 5 : bonus;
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
            total = sumBuffStat(125, typeKey, false) + total + sumItemStat(75, weaponType, false)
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
            if (hasPrecisionSet(false) && (attackType == 0 || attackType == -1)) {
                byte accessoryLevel = findItemByMask(32, false).getQuality();
                if (accessoryLevel > 0) {
                    total += accessoryLevel * 2;
                }
            }
            if (element == 6 && hasFieldBonus()) {
                total += 10;
            }
            if (element == 6 && hasGuardSet(false)) {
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
                value = attackTypeBonus[attackType];
            } else {
                value = 0;
            }
            if (weaponType >= 0 && weaponType < 10) {
                value += weaponTypeBonus[weaponType];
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
            value = value * (sumItemStat(62, 505, false) + sumBuffStat(91, 505, false) + 100) / 100;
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
        int chance = 100 - getEncumbrance(base, includeUpgrade) * 100 / 150
                + (sumItemBonus(17, includeUpgrade) + sumItemStat(64, stat, includeUpgrade) + sumBuffStat(98, stat, includeUpgrade));
        int evasion = getEffectValue(99);
        // Evasion above 10 is folded back, so 13 counts as 3. The penalty is a percentage of
        // chance: chance 80 with penalty 30 gives 80 - 30*80/100 = 56.
        int g = chance + (evasion > 0 ? 0 - ((10 < evasion ? evasion - 10 : evasion) * 3 + baseCrit + critBonus[4] / 10) : 0) * chance / 100;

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

        int B_count = Game.inventory.getUsedCount();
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
            if (!Item.canEquip(kind)) {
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
            // when each entry alone would fit. Free capacity is weightLimit minus baseMagic2.
            if (weightLimit - baseMagic2 < weight) return 2;
            // The inventory holds at most 100 used slots. Only unstackable kinds and stackable
            // kinds not yet owned add to the count.
            if (100 < B_count + n) return 3;
        }

        // Pass 2: assign inventory slots
        for (int i2 = 0; i2 < unitCount; i2++) {
            int kind = kinds[i2];
            int count = counts[i2];
            boolean assigned = false;

            if (Item.canEquip(kind)) {
                int emptySlot = -1;
                // For stackable kinds, an existing stack of the same kind wins over the first
                // empty slot. Once the existing stack is found the scan stops, so emptySlot is
                // used only when no stack exists.
                for (int s = 0; s < 100; s++) {
                    Item slot = Game.inventory.getSlot(s);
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
                    if (Game.inventory.getSlot(s).getItemId() <= 0) {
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
        int grip = Item.getGrip(kind);
        boolean broken = item.isBroken();
        boolean identified = item.canUse();

        if (item.getLockTime() > 0 && !bypassBind) {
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
            if ((classMask & 1 << this.kind) == 0) return 4;
            if (level < requiredLevel) return 3;
            // Required type 2 matches any altKind.
            if (requiredType != 2 && requiredType != altKind) return 2;
        }

        // Only the first matching mask bit is checked. An item with bits 1 and 8 tests only effect
        // 0x7d.
        if ((slotMask & 1) > 0) {
            if (hasEffect(0x7d)) return 8;
        } else if ((slotMask & 0x10) > 0 && grip == 2) {
            if (hasEffect(0x7e)) return 8;
        } else if ((slotMask & 0x40) > 0) {
            if (hasEffect(0x7f)) return 8;
        } else if ((slotMask & 8) > 0) {
            if (hasEffect(0x80)) return 8;
        }

        return 1;
    }

    public final int getTotalPower(boolean includeBase, boolean includeUpgrade) {
        int weight = levelGrowth[kind];
        int levelFactor = levelBase[kind];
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

        if (hasPowerSet(includeUpgrade)) pct += 15;
        if (hasVitalitySet(includeUpgrade)) total += 0x96;
        if (hasGuardSet(includeUpgrade)) pct += 10;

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
            int modifier = (m > 10 ? m - 10 : m) * 2 + 5 + baseCrit / 2 + critBonus[2] / 10;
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
        int scaled = attack + tier * tier + getBaseHealth();
        int totalStat = getStatB(includeUpgrade, elite);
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
        bonusSum += sumPassiveBonus(109, includeUpgrade);
        bonusSum += sumThresholdBonus(114, includeUpgrade);
        if (elite) {
            bonusSum += sumItemStat(59, mode, includeUpgrade);
        }
        bonusSum += sumSlotEffect(131, includeUpgrade);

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
            extra += adjusted + baseSpirit / 2 + spiritBonus[5] / 10;
        }
        range += extra;

        return range;
    }
}
