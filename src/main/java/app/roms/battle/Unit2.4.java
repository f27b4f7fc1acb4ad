package app.roms.battle;

import app.roms.game.Game;
import app.roms.game.GameScene;
import app.roms.game.GameState;
import app.roms.scene.MathUtils;
import app.roms.trade.StorageScene;

/**
 * Battle and item-use state for one unit. Many fields are short-lived results of the last action.
 * Item-effect progress is kept across calls so that multi-step effects can resume.
 */
public final class Unit2 extends Unit {
    public int armor;
    public int battleBonus;
    public boolean hasTarget;
    public boolean isFrozen;
    private int elapsedStateTime;
    private int counterSourceId;
    public int lootChance;
    public int navBlink;
    public int facingScale;
    public boolean disabled2;
    private int castCount;
    private int critBonus;
    private int lastX;
    private int dodgeBonus;
    private int maxHpBase;
    private int maxSpBase;
    private int homeX;
    private int homeY;
    private boolean guarded;
    private Unit linkedUnit;
    private boolean hasOwner;
    private int bonusDamage;
    private int attackRange3;
    private boolean blinded;
    private boolean critical2;
    private boolean evaded;
    private int countX;
    private int countY;
    private short statusCode;
    private int actionMode;
    private int actionId;
    private int actionArg;
    private int hpLimit;
    private int hpThresholdLow;
    private int hpThresholdHigh;
    private boolean inCombatSequence;
    private int counterCount;
    private boolean hasPendingTarget;
    private boolean canMove2;
    private int eventPhase;
    private int ammo2;
    private int eventSeed;
    private Walker[] effects = null;
    private int equipCount = 0;
    public int[] statBonuses = new int[5];
    private int chainSkillId = 0;
    private boolean[] buffActive = new boolean[3];
    private Unit[] buffSources = new Unit[3];
    private int[] buffValues = new int[3];
    private Item inventory = new Item();
    private int[] inventoryCounts = new int[10];
    private int[] effectIds2Arr = new int[10];
    private int[] effectAmountsArr = new int[10];


    /**
     * processes battle actions / targets
     */
    private void chooseAction() {
        effectType = 0;
        effectValue = 0;
        effectDuration = 0;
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
        countY = 0;

        // chooseAction resets every per-action result field above before it runs, so nothing from
        // the previous action carries into calcDamage.
        Unit target = (Unit) GameScene.getUnitAt(gridX, gridY);
        if (actionMode == 0) {
            switch (getWeaponClass()) {
                case 0 -> {
                    applyHitDetailed(target, 0, 0, MAX_ACTIONS, 0);
                    healthRegen = this.getEffectValue(0);

                    // chance of a follow-up chain of hits with the chain skill
                    if (checkFlag(81)) {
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
                                        countX = hitChainSkillId;
                                        countY = res;
                                    }
                                }
                            }
                        }
                    }

                    // The ranged follow-up steps run only when attackRange2 is positive.
                    // performAction runs in every case, ranged or not.
                    if (attackRange2 > 0) {
                        updateStatus();
                        updateBuffs();
                        onEvent(target);
                        updateA();
                        tickPendingActions(attackRange2);
                        applyShot(target.getAttackStat());
                        updateEnergy(target);
                        clearEffect(target);
                        queueEvent(target);
                        performRangedAttack(target);
                    }
                    performAction(target);
                }
                case 1 -> {
                    applyHitDetailed(target, 0, 0, MAX_ACTIONS, 1);
                    healthRegen = this.getEffectValue(0);

                    if (attackRange2 > 0) {
                        updateStatus();
                        updateBuffs();
                        onEvent(target);
                        updateA();
                        tickPendingActions(attackRange2);
                        applyShot(target.getAttackStat());
                        updateEnergy(target);
                        clearEffect(target);
                        queueEvent(target);
                        performRangedAttack(target);
                    }
                    performAction(target);

                    // Weapon class 1 makes a second applyHitDetailed call with mode 2 after
                    // performAction.
                    applyHitDetailed(target, 0, 0, MAX_ACTIONS, 2);
                }
                case 2 -> {
                    applyHitDetailed(target, 0, 0, MAX_ACTIONS, 0);
                    healthRegen = this.getEffectValue(0);

                    if (attackRange2 > 0) {
                        updateStatus();
                        updateBuffs();
                        onEvent(target);
                        updateA();
                        tickPendingActions(attackRange2);
                        applyShot(target.getAttackStat());
                        updateEnergy(target);
                        clearEffect(target);
                        queueEvent(target);
                        performRangedAttack(target);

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

                    performAction(target);
                }
            }
        } else if (actionMode == 1) {
            if (actionId == 203) {
                applyHitDetailed(target, actionId, actionArg, MAX_ACTIONS, 0);
                int crackOfDawnUpgrade = getUpgradeLevel(207);
                // The extra effect needs upgrade 207 and an actionArg of at least 6.
                if (crackOfDawnUpgrade > 0 && 6 <= actionArg) {
                    int roll = Game.random.nextInt(10000);
                    // The base chance grows by 500 per actionArg above 6: arg 6 gives 500 and arg
                    // 8 gives 1500, before computeValue adjusts it for the target.
                    int chance = computeValue(((actionArg - 6) * 5 + 5) * 100, target);
                    int gameProgress = calcHitChance(5000, target);
                    // A zero duration from calcHitChance blocks the effect even when the roll
                    // succeeds.
                    if (gameProgress > 0 && roll < chance) {
                        effectType = 1;
                        effectValue = 1;
                        effectDuration = gameProgress;
                    }
                }
            } else if (actionId == 706) {
                applyHitDetailed(target, actionId, actionArg, MAX_ACTIONS, 0);
            } else if (actionId == 403 || actionId == 676) {
                applyHitDetailed(target, actionId, actionArg, MAX_ACTIONS, 0);
                // These two actions double attackRange2 after the hit. The larger value is what
                // calcDamage sees.
                attackRange2 *= 2;
                healthRegen = this.getEffectValue(actionId);
            } else if (actionId == 606) {
                applyResult(target, actionId, actionArg);

                int roll = Game.random.nextInt(10000);
                int chance = computeValue(300, target);
                int gameProgress = calcHitChance(3000, target);
                if (gameProgress > 0) {
                    if (roll < chance) {
                        effectType  = 1;
                        effectValue  = 1;
                        effectDuration = gameProgress;
                    }
                }

                // The second status (type 24) is tried only when the first did not land, so action
                // 606 applies at most one of the two.
                if (effectType <= 0) {
                    int roll2 = Game.random.nextInt(10000);
                    int chance2 = calcAccuracy(300, target);
                    int duration = calcSpeedScore(target);
                    if (duration > 0) {
                        if (roll2 < chance2) {
                            effectType      = 24;
                            effectValue     = 1;
                            effectDuration  = duration;
                        }
                    }
                }
                healthRegen = 766;
            }
        }

        // Runs for every action mode, including modes other than 0 and 1, which set no hit at all.
        calcDamage(true);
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
        int firstStat = countStat(false, 8);
        int secondStat = countStat(false, 16);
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

        ItemData isPlayer = Item.getRecord(totalItems);
        int elmCount = isPlayer.effectCount;

        for (int itemListIdx = 0; itemListIdx < elmCount; itemListIdx++) {
            int eventType = isPlayer.effectTypes[itemListIdx];
            int[] eventData = isPlayer.effectArgs[itemListIdx];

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
                        addHp(finalAmount);
                        appendLog("HPが " + finalAmount + " 回復。");
                        showHealText(finalAmount, -16711936);

                        countFieldA(5035, unitRef);

                        GameScene.Network.sendEffect(screenX, screenY, 5035, 1);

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

                        addSp(baseIncrement);
                        appendLog("SPが " + baseIncrement + " 回復。");
                        showHealText(baseIncrement, -65536);

                        countFieldA(5035, unitRef);

                        GameScene.Network.sendEffect(screenX, screenY, 5035, 1);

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
                                if (!GameScene.EffectManager.suppressed) {

                                    int[] gameStrAdv = new int[2];
                                    initList(gameStrAdv);

                                    GameScene.mouseX = gameStrAdv[0];
                                    GameScene.mouseY = gameStrAdv[1];
                                    GameScene.initialized3 = true;
                                }
                                break;
                            }
                            case 1001: {
                                int currentSceneID = Game.Game.savePoint.mapId;
                                short targetSubX = Game.Game.savePoint.x;
                                short targetSubY = Game.Game.savePoint.y;

                                // A save point on another map needs a map load first. If no entry
                                // URL exists, the unit stays put, but the message is still logged.
                                if (currentSceneID != GameScene.EffectManager.currentMapId) {
                                    int mapGroup = ServerClient.getInstance().getItemLevel(Game.currentMapIndex);
                                    String entryUrl = SyncWorker.buildEntryUrl(mapGroup, currentSceneID);
                                    if (entryUrl != null) {
                                        int[] entry = SyncWorker.findEntry(mapGroup, currentSceneID);
                                        int fileSize = entry[2];

                                        int yearLong = GameScene.Network.serverVersion;
                                        GameScene.Network.sendRequest(entryUrl, fileSize, yearLong, currentSceneID);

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
                                    GameScene.mouseX = targetSubX;
                                    GameScene.mouseY = targetSubY;
                                    GameScene.initialized3 = true;
                                }
                                appendLog("最終セーブポイントへ移動します。");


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
                        addHp(finalAmount);
                        appendLog("HPが " + finalAmount + " 回復。");
                        showHealText(finalAmount, -16711936);

                        countFieldA(5035, unitRef);

                        GameScene.Network.sendEffect(screenX, screenY, 5035, 1);

                        nStatus = 2;
                        break;
                    }
                    case 7: {// restore a share of max SP
                        int finalAmount = eventData[0] * this.getMaxSp() / 100;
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
                        addSp(finalAmount);
                        appendLog("SPが " + finalAmount + " 回復。");
                        showHealText(finalAmount, -65536);

                        countFieldA(5035, unitRef);

                        GameScene.Network.sendEffect(screenX, screenY, 5035, 1);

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
                        appendLog("倉庫枠が拡張されました。");
                        nStatus = 2;
                        break;
                    }
                    case 16: {//全回復

                        GameScene.Network.sendFlagA();

                        this.addHp(getMaxHp());
                        this.addSp(getMaxSp());

                        if (this == SyncWorker.currentSlotRecord()) {
                            // only the current player's unit shows the full-heal effect

                            int effectId = 5037;

                            Walker effect = GameScene.EffectManager.createEffect(1, effectId);
                            if (effect != null) {
                                effect.attachTo(unitRef);
                            }

                            GameScene.Network.sendEffect(screenX, screenY, effectId, 1);
                        }

                        appendLog("HPが全快。SPが全快。");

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
                                GameScene.Network.sendCommandA();
                            } else if (gameStrAdv == 1006) {
                                setRequested(Game.currentMapIndex);
                                GameScene.Network.sendCommandB();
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
                            GameScene.Network.sendCounter(gameStrAdv);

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
                        int gameProgress = calcBaseValue(this, mapId, hasFreeTradeSkill, wonAtCoins);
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

                GameScene.Network.sendRewards(ammo2, effectIds2Arr, effectAmountsArr, ids, amounts);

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
            Game.Game.setPhase(pendingEventTypeXMX);
            // Stops further calls from doing anything until canMove2 is set again.
            canMove2 = false;
        }
    }

    private void useItemFromBag() {
        if (Game.Game.hasPendingUse()) {
            int itemSlot = Game.Game.getPendingUseSlot();

            Item item = Game.Game.getItem(itemSlot);

            int eventResult = checkUsable(item);

            if (eventResult == 1) {

                int nyuuDamage = Game.currentMapIndex;

                // Only map indexes 0 to 4 have tile tables.
                if (nyuuDamage >= 0 && 5 > nyuuDamage) {

                    boolean mapChanged = false;

                    // Clear the 6×5 map cells of type 3 that point at this slot
                    for (int y = 0; y < 6; y++) {
                        for (int x = 0; x < 5; x++) {

                            if (Game.tileKinds[nyuuDamage][y][x] == 3 &&
                                    Game.tileTargets[nyuuDamage][y][x] == itemSlot) {

                                Game.tileKinds[nyuuDamage][y][x] = 0;
                                Game.tileStates[nyuuDamage][y][x] = 0;
                                Game.tileTargets[nyuuDamage][y][x] = 0;
                                Game.tileFlags2[nyuuDamage][y][x] = 0;
                                Game.tileTimers[nyuuDamage][y][x] = 0;

                                mapChanged = true;
                            }
                        }
                    }

                    // The map is redrawn only when at least one cell actually changed.
                    if (mapChanged) {
                        Game.refreshMap();
                    }
                }

                Game.Game.beginEdit();

                // An equipped item is taken off first
                if (itemState(itemSlot) == 1) {

                    item.setEquippedId(0);

                    applyEquipPenalties(item, null);

                    Game.Game.setEquipped(itemSlot, 0);
                }

                Game.Game.consumeItem(itemSlot, item.getCount());

                // Record the change, at most 64 entries
                GameState bag = Game.Game;
                short count = item.getCount();
                // Entries beyond 64 are dropped without an error, and the use still happens.
                if (64 > bag.historyCount) {
                    bag.historyTypes[bag.historyCount] = 2;
                    bag.historySlots[bag.historyCount] = itemSlot;
                    bag.historyCounts[bag.historyCount] = count;
                    bag.historyCount++;
                }

                Game.Game.setUseResult(eventResult);

                Game.Game.endEdit();
            } else {
                // A refused use only reports its result; nothing in the bag changes.
                Game.Game.setUseResult(eventResult);
            }

            Game.Game.clearPendingUse();
        }
    }

    private void discardItem() {
        if (Game.Game.hasPendingDiscard()) {
            int itemSlot = Game.Game.getPendingDiscardSlot();
            Item item = Game.Game.getItem(itemSlot);

            int isEquipped = itemState(itemSlot);

            // Only an equipped item is changed here. The result tells the caller whether the item
            // was equipped (1).
            if (isEquipped == 1) {

                Game.Game.beginEdit();

                item.setEquippedId(0);

                applyEquipPenalties(item, null);

                Game.Game.setEquipped(itemSlot, 0);

                Game.Game.endEdit();
            }

            // Set on every pending discard, including for items that are not equipped.
            Game.Game.setDiscardResult(isEquipped);

            refreshItems();

            Game.Game.clearPendingDiscard();
        }
    }

    private void combineItems() {
        if (Game.Game.hasPendingCombine()) {
            int srcSlot = Game.Game.getCombineSourceSlot();

            Item srcItem = Game.Game.getItem(srcSlot);

            int opcode = Game.Game.getCombineSocket();

            int dstSlot = Game.Game.getCombineTargetSlot();

            Item dstItem = Game.Game.getItem(dstSlot);

            Item sourceItem = Game.Game.getItem(srcSlot);
            Item targetItem = Game.Game.getItem(dstSlot);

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
                ItemData sourceData = Item.getRecord(sourceItemId);
                ItemData targetData = Item.getRecord(targetItemId);

                if (targetData.category != 3) {
                    combineResult = 2;
                }

                else if (sourceItem.getSocket(opcode) > 0) {
                    combineResult = 6;
                }

                else if (targetItem.getAttachmentId() > 0) {
                    combineResult = 4;
                } else if (sourceItem.getAttachmentId() > 0) {
                    combineResult = 5;
                } else {
                    int sourceFlags = sourceData.typeFlags;

                    int targetFlags = targetData.typeFlags;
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

                Game.Game.beginEdit();

                // The target's ID and attachment move into the source socket, and then one target
                // item is consumed.
                srcItem.setSocket(opcode, dstItem.getItemId(), dstItem.getAttachmentId());

                Game.Game.consumeItem(dstSlot, 1);

                // Record the change, at most 64 entries
                GameState bag = Game.Game;
                if (64 > bag.historyCount) {
                    bag.historyTypes[bag.historyCount] = 4;
                    bag.historySlots[bag.historyCount] = srcSlot;
                    bag.historySockets[bag.historyCount] = opcode;
                    bag.historyTargets[bag.historyCount] = dstSlot;
                    bag.historyCount++;
                }

                // The target slot is marked changed because its count dropped.
                Game.Game.markSlotChanged(dstSlot, 1);

                Game.Game.endEdit();
            }

            Game.Game.setCombineResult(eventResult);

            refreshItems();

            Game.Game.clearPendingCombine();
        }
    }

    private void updateSummons() {

        // Only the current slot's unit syncs its summon count, and only when it differs from
        // equipCount.
        if (this == SyncWorker.currentSlotRecord()) {
            Game.Game.refreshStatus();
            int bonusMaxSummons = getBonusMaxSummons();

            int i = equipCount;
            if (i != bonusMaxSummons) {
                GameScene.Network.sendCounterB(bonusMaxSummons);
                countUnitsOfType(bonusMaxSummons);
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

        int maxSummons = getBonusMaxSummons();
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
                    Walker effect = GameScene.EffectManager.createEffect(1, 10900);
                    if (effect != null) {
                        effect.setLooping(true);
                        effect.start();
                        effect.attachTo(unitRef);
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
                    GameScene.EffectManager.removeEffect(effects[i]);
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
                    effects[i].setFrameOffset(offset);
                }
            }
        }
    }
}
