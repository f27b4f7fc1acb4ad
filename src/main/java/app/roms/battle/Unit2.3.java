package app.roms.battle;

import app.roms.scene.MathUtils;
import app.roms.scene.MatrixStack;
import app.roms.scene.Vector3;
import app.roms.view.GameView;
import app.roms.game.Game;
import app.roms.game.GameScene;
import app.config.Utils;

public final class Unit2 extends Unit {
    private static Vector3 $refVector = new Vector3();
    private static MatrixStack $refMatrix = new MatrixStack();
    private static int[][] effectRules;
    private static int[] effectCounts;
    private int level;
    private float moveScale;
    private int bonusS;
    public int maxHealth;
    protected int kind;
    public int armorClass;
    public String displayName;
    public int bonusGold;
    public String displayName2;
    public String description;
    public long experience2;
    public int bonusBs;
    protected boolean critical;
    protected int attackStep;
    private short attrC;
    private short attrD;
    private short baseDamage;
    private int magicPoints;
    private int fatigue;
    private boolean dashing;
    private int targetX;
    private int targetY;
    private int castCount;
    private int critBonus;
    private int lastX;
    private int bonusDamage;
    private int attackRange3;
    private int bonusA;
    private int bonusB;
    private int agilityAdjust;
    private boolean hasFlagS;
    private boolean burning;
    private int actionMode;
    private int actionId;
    private int actionArg;
    public int[] counters = new int[5];

    private boolean hasMatchingItem(int trait) {
        if (this != SyncWorker.currentSlotRecord()) {
            return false;
        }
        int count = Game.inventory.getSlotCount();
        for (int index = 0; index < count; ++index) {
            Item item = Game.inventory.getSlot(index, false);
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
        int total = Game.inventory.getSlotCount();
        for (int index = 0; index < total; ++index) {
            Item item = Game.inventory.getSlot(index, false);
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
        int total = Game.inventory.getSlotCount();
        for (int index = 0; index < total; ++index) {
            Item item = Game.inventory.getSlot(index, false);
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
        int total = Game.inventory.getSlotCount();
        for (int index = 0; index < total; ++index) {
            Item item = Game.inventory.getSlot(index, false);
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
            int count = Game.inventory.getSlotCount();
            for (int index = 0; index < count; ++index) {
                Item item = Game.inventory.getSlot(index, flag);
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
            result = result * (this.sumBonus104(useB) + 100) / 100;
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
        int count = Game.inventory.getSlotCount();
        for (int index = 0; index < count; ++index) {
            Item item = Game.inventory.getSlot(index, flag);
            if (item == null || item.getDefenseValue() <= 0) {
                continue;
            }
            int itemId = item.getItemId();
            if (itemId == 0) {
                continue;
            }
            total += Unit2.strikeRadius(itemId, stat, value);
            for (int boostSlot = 0; boostSlot < 4; ++boostSlot) {
                short boost = item.getBoost(boostSlot);
                if (boost <= 0) continue;
                total += Unit2.strikeRadius(boost, stat, value);
            }
        }
        return total;
    }

    private Item findItemInSlot(boolean flag, int mask) {
        if (this != SyncWorker.currentSlotRecord()) {
            return null;
        }
        int count = Game.inventory.getSlotCount();
        for (int index = 0; index < count; ++index) {
            Item item = Game.inventory.getSlot(index, flag);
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
            int nextX = this.tileX + dirX[slot];
            int nextY = this.tileY + dirY[slot];
            if (GameScene.EffectManager.isBlocked(nextX, nextY, 6)) continue;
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
        if (this.tileX == this.mapX) {
            if (this.tileY == this.mapY) {
                return false;
            }
        }
        if (this.stats.pathLength <= 0) {
            return false;
        }
        // The path is done once pathIndex reaches pathLength.
        return this.stats.pathLength > this.stats.pathIndex;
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
            int effectC = effect > 0 && GameScene.EffectManager.isWall(this.getTileX(), this.getTileY()) ? -(effect * 3) : 0;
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
            if (2 <= this.getKindCount(this.kind)) {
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
            int effectB2 = effect > 0 && !GameScene.EffectManager.isWall(this.getTileX(), this.getTileY()) ? (10 - effect) * 2 : 0;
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
            if (this.getMaxHealthLevel() > 0 && upgrade > 0) {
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
            int dir = this.stats.pathSteps[this.stats.pathIndex];
            int nextTileX = this.tileX + dirX[dir];
            int nextTileY = this.tileY + dirY[dir];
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
                this.tileX = nextTileX;
                this.tileY = nextTileY;
                this.position.x = targetX;
                this.position.z = targetY;
                ++this.stats.pathIndex;
                // When the destination is reached, movement only goes on for the owning client
                // with no pending order, and only if a free neighbouring tile lets it nudge aside.
                if (this.tileX == this.mapX && this.tileY == this.mapY) {
                    if (this.pendingState != SyncWorker.clientId) {
                        moved = true;
                        break;
                    }
                    if (this.hasOrder) {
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
        float y = GameScene.EffectManager.heightAt(this.position.x, this.position.z);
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
        if (this.kind == 11) {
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
}
