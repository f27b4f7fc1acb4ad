package app.roms.battle;

import app.roms.common.math.MathUtil;
import app.roms.engine.GameApp;
import app.roms.engine.GameState;

public abstract class Unit extends ActorBase {
    protected static int calcAttack;
    protected static int calcDefense;
    protected static int calcHit;
    protected static int calcDodge;
    protected static int calcCritical;
    protected static int calcDamage;
    protected static int calcLevel;
    protected static int calcBonus;
    protected static int calcRate;
    protected static int calcElement;
    protected static int calcRace;
    protected static int calcSize;
    protected static int calcRange;
    protected static int calcFlags;
    // cleared once the shared cast cache has been checked
    private static boolean castLock;
    private static int MAX_PAIRS = 10;
    // unit ids and effect ids remembered for monster-side casts
    private static int[] pairUnitIds = new int[10];
    private static int[] pairSkillIds = new int[MAX_PAIRS];
    protected int absorbedDamage;
    protected int moveTargetX;
    protected int moveTargetY;
    protected int moveSpeed;
    protected int actionState;
    protected boolean visible;
    public int objectId;
    protected int spriteIndex;
    private int comboCount;
    private int regenCounter;
    protected short motionFrame;
    private int busy;
    private boolean casting;
    protected int attackRange2;
    protected int attackDirection;
    protected int attackType;
    public StatusSet statuses = new StatusSet();
    private long[] effectEndTimes = new long[20];
    protected int[] effectValues = new int[20];
    private boolean[] effectFlags = new boolean[20];
    private boolean[] cooldownFlags = new boolean[7];
    private long[] cooldownEndTimes = new long[7];

    /**
     * Area skill 331 with a 3-tile radius; it does nothing unless the caster holds effect flag 53.
     */
    private void fireAtNearby(int level) {
        if (!hasEffectFlag(53))
            return;
        logAction(331);
        prepareAction();
        // Game time is wall-clock millis minus the game's elapsed-time base, narrowed to int so it
        // fits the event and hit-result calls that follow.
        int gameTime = (int) (System.currentTimeMillis() - GameState.game.getElapsedTime());
        GameState.game.sendEvent(gameTime, side, unitId, 0, 0, 331, level, 0, 0, 0);
        HashIndex index = GameState.cursor.units;
        int myTileX = getTileX();
        int myTileY = getTileY();
        int listSlot = getListSlot();
        // A cursor is allocated on the shared unit index and must be released after the walk;
        // returning early between allocate and release would leave it held.
        int idx = index.allocate();
        for (Unit unit = (Unit) index.findEntry(idx, listSlot); unit != null; unit = (Unit) index
                .findEntry(idx, listSlot)) {
            // On side 2 only the current focus target is considered, so this area skill hits at
            // most that one unit.
            if (side == 2 && unit != SyncWorker.getFocusTarget())
                continue;
            if (!unit.isAlive())
                continue;
            if (isHostileTo(unit, 0))
                continue;
            int dx = unit.getTileX() - myTileX;
            int dy = unit.getTileY() - myTileY;
            // Chebyshev distance check: units up to 3 tiles away on either axis, diagonals
            // included, form a 7x7 square around the caster.
            if (3 < MathUtil.absInt(dx) || 3 < MathUtil.absInt(dy))
                continue;
            if (unit.hasEffectFlag(6))
                continue;
            onHit(unit, 331, level, 0, false);
            applyHit(unit, -16711681, 3, 331);
            // The follow-up attack, counter marking and facing change run only when attackRange2
            // is positive; the hit result is sent either way, with attackRange2 as it stands.
            if (attackRange2 > 0) {
                unit.onDeath();
                if (resolveAttack(this, unit, attackRange2, 331, level)) {
                    onHitLanded();
                    onStatChange();
                }
                markCounterTarget(this, unit);
                resolveInteraction(this, unit);
                int facing = SkillTable.getFacing(myTileX, myTileY, unit.getTileX(), unit.getTileY());
                unit.setFacing(facing, 2);
            }
            GameState.game.sendHitResult(gameTime, side, unitId, unit.side, unit.unitId, attackType, 331, level, 0,
                    false, 3, attackRange2,
                    absorbedDamage,
                    true);
        }
        index.release(idx);
        // Effect 53 is required on entry and queued again with zero values after every unit has
        // been processed.
        queueAction(53, 0, 0);
    }

    private void strikeTarget(int level, Unit target) {
        logAction(818);
        applyPassiveEffect();
        onHitDetailed(target, 818, level, 1, 0);
        applyHit(target, highlightColor(), attackDirection, 818);
        if (attackRange2 > 0) {
            target.onDeath();
            if (resolveAttack(this, target, attackRange2, 818, level)) {
                onHitLanded();
                onStatChange();
            }
            markCounterTarget(this, target);
            resolveInteraction(this, target);
            // Stamina is restored by the attack amount and effect 5035 is shown only while busy is
            // positive, and only after a positive attackRange2.
            if (busy > 0) {
                useStamina(-attackRange2, 818, level);
                queueEvent(attackRange2, -16711936);
                showEffect(5035, linkedActor);
                GameState.game.sendEffect(side, unitId, 5035, 1);
                GameApp.playSound(11);
            }
        }
        // The event is sent after the hit resolves here, unlike the area skills, which send it
        // before looping.
        int gameTime = (int) (System.currentTimeMillis() - GameState.game.getElapsedTime());
        GameState.game.sendEvent(gameTime, side, unitId, target.side, target.unitId, 818, level, 0, 0, 0);
        GameState.game.sendHitResult(gameTime, side, unitId, target.side, target.unitId, attackType, 818, level, 0,
                false,
                attackDirection,
                attackRange2, absorbedDamage, true);
    }

    /**
     * Linear scan of all MAX_PAIRS slots; cleared slots hold unit id -1 with effect 0, so a lookup
     * of (-1, 0) would match an empty slot.
     */
    private static boolean containsPair(int unitId, int skillId) {
        for (int i = 0; i < MAX_PAIRS; i++) {
            if (pairUnitIds[i] == unitId && pairSkillIds[i] == skillId)
                return true;
        }
        return false;
    }

    private void healNearby(int level) {
        logAction(341);
        prepareShowTiles();
        int gameTime = (int) (System.currentTimeMillis() - GameState.game.getElapsedTime());
        GameState.game.sendEvent(gameTime, side, unitId, 0, 0, 341, level, 0, 0, 0);
        HashIndex index = GameState.cursor.units;
        int myTileX = getTileX();
        int myTileY = getTileY();
        int listSlot = getListSlot();
        int idx = index.allocate();
        for (Unit unit = (Unit) index.findEntry(idx, listSlot); unit != null; unit = (Unit) index
                .findEntry(idx, listSlot)) {
            if (side == 2 && unit != SyncWorker.getFocusTarget())
                continue;
            if (!unit.isAlive())
                continue;
            if (isHostileTo(unit, 0))
                continue;
            int dx = unit.getTileX() - myTileX;
            int dy = unit.getTileY() - myTileY;
            // Radius 2 gives a 5x5 square.
            if (2 < MathUtil.absInt(dx) || 2 < MathUtil.absInt(dy))
                continue;
            applyHit(unit, highlightColor(), 1, 341);
            onHit(unit, 341, level, 0, false);
            // Here onDeath runs for every unit in range, even when attackRange2 is not positive,
            // unlike the other area skills.
            unit.onDeath();
            if (attackRange2 > 0) {
                if (resolveAttack(this, unit, attackRange2, 341, level)) {
                    onHitLanded();
                    onStatChange();
                }
                markCounterTarget(this, unit);
                resolveInteraction(this, unit);
                boolean queued = false;
                // roll is drawn from 0..9999, so the threshold reads in hundredths of a percent.
                // At level 3 the base is (3-1)*300+3800 = 4400, about 44%, before computeBonus
                // adjusts it per unit.
                int roll = GameApp.random.nextInt(10000);
                int threshold = computeBonus((level - 1) * 300 + 3800, unit);
                // The base amount is 1500 per level: level 1 gives 1500 and level 3 gives 4500,
                // before calcTypeBonus. Action 2 is queued only if the adjusted amount is positive
                // and the roll passes.
                int amount = calcTypeBonus((level - 1) * 1500 + 1500, unit);
                if (amount > 0 && roll < threshold)
                    queued = true;
                if (queued)
                    unit.queueAction(2, 1, amount);
            }
            GameState.game.sendHitResult(gameTime, side, unitId, unit.side, unit.unitId, attackType, 341, level, 0,
                    false, 1, attackRange2,
                    absorbedDamage, true);
        }
        index.release(idx);
    }

    /**
     * Every matching slot is cleared, not only the first, so duplicate entries are removed too.
     */
    private static void removePair(int unitId, int skillId) {
        for (int i = 0; i < MAX_PAIRS; i++) {
            if (pairUnitIds[i] == unitId && pairSkillIds[i] == skillId) {
                pairUnitIds[i] = -1;
                pairSkillIds[i] = 0;
            }
        }
    }

    private void curseTarget(int arg1, Unit target) {
        queueEffect(target, 367, arg1, 76, 546);
    }

    private void shockNearby(int level) {
        logAction(709);
        prepareTargets();
        int gameTime = (int) (System.currentTimeMillis() - GameState.game.getElapsedTime());
        GameState.game.sendEvent(gameTime, side, unitId, 0, 0, 709, level, 0, 0, 0);
        HashIndex index = GameState.cursor.units;
        int myTileX = getTileX();
        int myTileY = getTileY();
        int listSlot = getListSlot();
        int idx = index.allocate();
        for (Unit unit = (Unit) index.findEntry(idx, listSlot); unit != null; unit = (Unit) index
                .findEntry(idx, listSlot)) {
            if (side == 2 && unit != SyncWorker.getFocusTarget())
                continue;
            if (!unit.isAlive())
                continue;
            if (isHostileTo(unit, 0))
                continue;
            int dx = unit.getTileX() - myTileX;
            int dy = unit.getTileY() - myTileY;
            // Radius 1 covers only the 3x3 block around the caster.
            if (1 < MathUtil.absInt(dx) || 1 < MathUtil.absInt(dy))
                continue;
            onHitDetailed(unit, 709, level, 0, 0);
            applyHit(unit, highlightColor(), attackDirection, 709);
            if (attackRange2 > 0) {
                unit.onDeath();
                unit.setFacing(
                        SkillTable.getDirectionIndex(myTileX, myTileY, unit.getTileX(), unit.getTileY()),
                        2);
                if (resolveAttack(this, unit, attackRange2, 709, level)) {
                    onHitLanded();
                    onStatChange();
                }
                markCounterTarget(this, unit);
                resolveInteraction(this, unit);
                pairCombatants(this, unit);
                applyMutualEffect(this, unit);
            }
            GameState.game.sendHitResult(gameTime, side, unitId, unit.side, unit.unitId, attackType, 709, level, 0,
                    false,
                    attackDirection, attackRange2, absorbedDamage, true);
        }
        index.release(idx);
    }

    /**
     * A positive level acquires the shared cast cache, checks it, and then clears castLock. Zero
     * or negative levels take the removal path instead, which runs only when getEffectLevel
     * reports the effect as active.
     */
    private void tryCast(int level, int arg2) {
        boolean notCached;
        if (level > 0) {
            acquire();
            notCached = !isCached(side, unitId, level, arg2);
            castLock = false;
            if (notCached) {
                // The value 10000 is queued for every cast that is not cached; casts on side 2 are
                // also remembered as a pair so the removal path can find them later.
                queueAction(level, arg2, 10000);
                if (side == 2)
                    rememberPair(unitId, level);
            }
        } else if (getEffectLevel(level) > 0) {
            if (side == 1) {
                queueAction(level, 0, 0);
            } else if (side == 2 && containsPair(unitId, level)) {
                if (hasEffectFlag(level))
                    queueAction(level, 0, 0);
                removePair(unitId, level);
            }
        }
    }

    private void debuffTarget(int arg1, Unit target) {
        queueEffect(target, 370, arg1, 77, 544);
    }

    private void boostAllies(int level) {
        SkillData skill = SkillTable.getSkill(748);
        // The unit's own value gets 10% more when upgrade 737 is present: level 2 gives 20000,
        // raised to 22000. For side 2 the upgrade is never checked.
        int rawValue = level * 10000;
        int ownValue = rawValue;
        if (side == 1 && ((Unit2) this).getUpgradeLevel(737) > 0)
            ownValue += rawValue * 10 / 100;
        queueAction(39, level, ownValue);
        int team = 0;
        if (side == 1)
            team = ((Unit2) this).armorClass;
        // Allies are gathered only for side 1 units with a positive armorClass, so side 2 and
        // armorClass 0 buff only the caster.
        if (team > 0) {
            HashIndex index = GameState.cursor.units;
            int idx = index.allocate();
            for (Unit2 ally = (Unit2) index.findEntry(idx, 1); ally != null; ally = (Unit2) index.findEntry(idx, 1)) {
                if (!ally.isAlive())
                    continue;
                if (this == ally)
                    continue;
                // Allies must share the caster's armorClass exactly; the caster itself and dead
                // units are skipped.
                if (team != ally.armorClass)
                    continue;
                int adjustedValue = rawValue;
                if (ally.getUpgradeLevel(737) > 0)
                    adjustedValue += rawValue * 10 / 100;
                ally.queueAction(39, level, adjustedValue);
                showEffect(skill.rangeMin, ally.linkedActor);
                GameState.game.sendEffect(ally.side, ally.unitId, skill.rangeMin, 1);
            }
            index.release(idx);
        }
        logAction(748);
        showEffect(skill.rangeMin, linkedActor);
        GameState.game.sendEffect(side, unitId, skill.rangeMin, 1);
        GameApp.playSound(8);
    }

    private void weakenTarget(int arg1, Unit target) {
        queueEffect(target, 372, arg1, 78, 545);
    }

    private void empowerAllies(int level) {
        SkillData skill = SkillTable.getSkill(749);
        int rawValue = level * 20000;
        // An existing effect 41 on the caster is queued with zero values before the new value is
        // applied. The caster receives action 40, while allies receive 41.
        if (hasEffectFlag(41))
            queueAction(41, 0, 0);
        int ownValue = rawValue;
        if (side == 1 && ((Unit2) this).getUpgradeLevel(737) > 0)
            ownValue += rawValue * 10 / 100;
        queueAction(40, level, ownValue);
        int team = 0;
        if (side == 1)
            team = ((Unit2) this).armorClass;
        if (team > 0) {
            HashIndex index = GameState.cursor.units;
            int idx = index.allocate();
            for (Unit2 ally = (Unit2) index.findEntry(idx, 1); ally != null; ally = (Unit2) index.findEntry(idx, 1)) {
                if (!ally.isAlive())
                    continue;
                if (this == ally)
                    continue;
                if (team != ally.armorClass)
                    continue;
                // Allies that already have effect 40, or whose getBaseStat3 is 0, are skipped.
                if (ally.hasEffectFlag(40))
                    continue;
                if (ally.getBaseStat3() == 0)
                    continue;
                int adjustedValue = rawValue;
                if (ally.getUpgradeLevel(737) > 0)
                    adjustedValue += rawValue * 10 / 100;
                ally.queueAction(41, level, adjustedValue);
                showEffect(skill.rangeMin, ally.linkedActor);
                GameState.game.sendEffect(ally.side, ally.unitId, skill.rangeMin, 1);
            }
            index.release(idx);
        }
        logAction(749);
        showEffect(skill.rangeMin, linkedActor);
        GameState.game.sendEffect(side, unitId, skill.rangeMin, 1);
        GameApp.playSound(8);
    }

    private void slowTarget(int arg1, Unit target) {
        queueEffect(target, 374, arg1, 79, 543);
    }

    private void rallyUnits(int level) {
        SkillData skill = SkillTable.getSkill(750);
        queueAction(42, level, 0);
        logAction(750);
        showEffect(skill.rangeMin, linkedActor);
        GameState.game.sendEffect(side, unitId, skill.rangeMin, 1);
        GameApp.playSound(8);
    }

    private void interactTarget(int level, Unit target) {
        logAction(365);
        GameApp.playSound(10);
        SkillData skill = SkillTable.getSkill(365);
        showEffect(skill.rangeMin, target.linkedActor);
        GameState.game.sendEffect(target.side, target.unitId, skill.rangeMin, 1);
        // A side 1 target gets a pair event only when the caster is also side 1; a side 2 target
        // gets an aura applied instead.
        if (target.side == 1) {
            if (side == 1) {
                GameState.game.sendPairEvent(((Unit2) this).startTimerT(), ((Unit2) target).startTimerT(), 365,
                        level);
            }
        } else if (target.side == 2) {
            target.applyAura(this, level);
        }
    }

    private void upgradeAllies(int level) {
        SkillData skill = SkillTable.getSkill(502);
        // The value is 30000 for each level: level 1 gives 30000 and level 4 gives 120000. Unlike
        // the boosts above, upgrade 737 adds no bonus here.
        int rawValue = (level - 1) * 30000 + 30000;
        queueAction(20, level, rawValue);
        int team = 0;
        if (side == 1)
            team = ((Unit2) this).armorClass;
        if (team > 0) {
            HashIndex index = GameState.cursor.units;
            int idx = index.allocate();
            for (Unit2 ally = (Unit2) index.findEntry(idx, 1); ally != null; ally = (Unit2) index.findEntry(idx, 1)) {
                if (!ally.isAlive())
                    continue;
                if (this == ally)
                    continue;
                if (team != ally.armorClass)
                    continue;
                ally.queueAction(20, level, rawValue);
                showEffect(skill.rangeMin, ally.linkedActor);
                GameState.game.sendEffect(ally.side, ally.unitId, skill.rangeMin, 1);
            }
            index.release(idx);
        }
        logAction(502);
        showEffect(skill.rangeMin, linkedActor);
        GameState.game.sendEffect(side, unitId, skill.rangeMin, 1);
        GameApp.playSound(10);
    }

    private void stealTarget(int level, Unit target) {
        boolean success;
        // Level 5 always succeeds. Other levels use (level*1000+5000) - evasion*100 out of 10000,
        // clamped at 0; for example, level 2 with evasion 10 gives 6000, a 60% chance.
        if (level == 5) {
            success = true;
        } else {
            int threshold = (level * 1000 + 5000) - (target.getEvasion() * 100);
            if (threshold < 0)
                threshold = 0;
            int roll = GameApp.random.nextInt(10000);
            success = roll < threshold;
        }
        // A failed roll returns before any effect, sound or clearUnit call.
        if (!success)
            return;
        SkillData skill = SkillTable.getSkill(366);
        GameState.game.clearUnit(target.side, target.unitId);
        if (target.side == 2) {
            BattleUnit cursor = (BattleUnit) target;
            if (cursor.showMessageA()) {
                cursor.onStart();
                cursor.showMessage(3, 0);
                GameState.game.setUnitFlag(1, cursor.unitId);
            }
        }
        canAct(414);
        logAction(366);
        showEffect(skill.rangeMin, target.linkedActor);
        GameState.game.sendEffect(target.side, target.unitId, skill.rangeMin, 1);
        GameApp.playSound(10);
    }

    private void openMenu(int arg1) {
        if (side != 1)
            return;
        logAction(511);
        GameApp.playSound(10);
        // Option 1 moves the cursor to an open tile on the current map. Option 2 goes to the saved
        // return point, which needs a map change when the point lies on another map.
        if (arg1 == 1) {
            int[] coords = new int[2];
            Unit2.findOpenTile(coords);
            GameState.mouseX = coords[0];
            GameState.mouseY = coords[1];
            GameState.initialized3 = true;
        } else if (arg1 == 2) {
            int savedMap = GameApp.saveState.returnPoint.mapId;
            short savedX = GameApp.saveState.returnPoint.tileX;
            short savedY = GameApp.saveState.returnPoint.tileY;
            if (savedMap != GameState.cursor.mapId) {
                int serverId = ServerClient.getInstance().getItemLevel(GameApp.serverSelection);
                String url = SyncWorker.buildEntryUrl(serverId, savedMap);
                // When no entry URL is found, nothing changes and the player stays put.
                if (url != null) {
                    int ips[] = SyncWorker.findEntry(serverId, savedMap);
                    GameState.game.requestMapChange(url, ips[2], GameState.game.serverVersion, savedMap);
                    GameState.mapIndex = savedMap;
                    GameState.mapSubIndex = savedX;
                    GameState.effectVolume = savedY;
                    GameState.currentPhase = -1;
                    GameState.effectId = 0;
                    GameState.dirty2 = true;
                }
            } else {
                GameState.mouseX = savedX;
                GameState.mouseY = savedY;
                GameState.initialized3 = true;
            }
        }
    }

    private void stunTarget(int arg1, Unit target) {
        applyStatusEffect(target, 767, arg1);
    }

    private void frenzyAllies(int level) {
        SkillData skill = SkillTable.getSkill(603);
        queueAction(6, level, (level - 1) * 30000 + 30000);
        logAction(603);
        showEffect(skill.rangeMin, linkedActor);
        GameState.game.sendEffect(side, unitId, skill.rangeMin, 1);
        GameApp.playSound(9);
    }

    private void silenceTarget(int arg1, Unit target) {
        applyStatusEffect(target, 768, arg1);
    }

    private void rechargeSelf(int level) {
        queueAction(56, level, 0);
        logAction(633);
        GameApp.playSound(9);
    }

    private void blindTarget(int arg1, Unit target) {
        applyStatusEffect(target, 769, arg1);
    }

    private void markNearby(int arg1) {
        SkillData skill = SkillTable.getSkill(503);
        HashIndex index = GameState.cursor.units;
        int listSlot = getListSlot();
        int idx = index.allocate();
        for (Unit unit = (Unit) index.findEntry(idx, listSlot); unit != null; unit = (Unit) index
                .findEntry(idx, listSlot)) {
            if (!unit.isAlive())
                continue;
            int dx = unit.getTileX() - getTileX();
            int dy = unit.getTileY() - getTileY();
            // Box of 5 tiles on each axis, giving 11x11; positions are read again on every pass
            // instead of being cached.
            if (dx < -5 || 5 < dx)
                continue;
            if (dy < -5 || 5 < dy)
                continue;
            if (unit.hasEffectFlag(25))
                continue;
            int type = unit.getWeaponType();
            boolean eligible = (type == 6 || type == 1);
            if (!eligible)
                continue;
            // The chance is 27% at level 1 and goes up 4% per level, so level 3 gives 35%. Only
            // weapon types 1 and 6 that do not already carry effect 25 can be marked.
            if (GameApp.random.nextInt(100) < (arg1 - 1) * 4 + 27)
                unit.queueAction(25, arg1, 0);
        }
        index.release(idx);
        logAction(503);
        showEffect(skill.rangeMin, linkedActor);
        GameState.game.sendEffect(side, unitId, skill.rangeMin, 1);
        GameApp.playSound(8);
    }

    private void rootTarget(int arg1, Unit target) {
        applyStatusEffect(target, 770, arg1);
    }

    private int countUnitsOfType(int arg1) {
        HashIndex index = GameState.cursor.units;
        int idx = index.allocate();
        int count = 0;
        for (AreaSpell unit = (AreaSpell) index.findEntry(idx, 8); unit != null; unit = (AreaSpell) index
                .findEntry(idx, 8)) {
            if (!unit.isAlive())
                continue;
            // Side 1 counts only spells cast by this unit; other sides count matching spells from
            // any caster.
            if (side == 1 && ((Unit2) this).startTimerT() != unit.getCasterId())
                continue;
            if (unit.getSpellId() != arg1)
                continue;
            count++;
        }
        index.release(idx);
        return count;
    }
}
