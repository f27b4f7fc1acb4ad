package app.roms.battle;

import app.roms.game.Game;
import app.roms.game.GameScene;
import app.roms.scene.MathUtils;

/**
 * Abstract base for battle units. Code paths that cast this to PlayerUnit are only reached when
 * kind == 1, except retreatFrom and bombard, which cast unconditionally when reading critical.
 */
public abstract class Unit extends ActorBase {
    protected static int sharedDefense;
    protected static int sharedSpeed;
    protected static int sharedUpgradeLevel;
    protected static int sharedCounter;
    protected static int sharedEffectValue;
    protected static int sharedEmpowerValue;
    protected static int sharedInstanceValue;
    protected static int sharedMarkValue;
    protected static int sharedSpellValue;
    protected static int sharedBaseDamage;
    /**
     * Number of valid entries in the four parallel cache arrays. isCached only scans indices below
     * this count, so entries at or above it are ignored.
     */
    private static int cacheCount;
    private static int[] cacheFirst = new int[32];
    private static int[] cacheSecond = new int[32];
    private static int[] cacheThird = new int[32];
    private static int[] cacheFourth = new int[32];
    private static int[] statBuffer = new int[5];
    protected int absorbedDamage;
    protected int baseAttack;
    protected int baseAgility;
    protected int moveDelay;
    protected int effectType;
    protected int effectValue;
    protected int effectDuration;
    protected int invulnRound;
    protected boolean isActive;
    public int targetIndex;
    public int combatTarget;
    protected int slowRound;
    private int attackDelay;
    private int energy2;
    private int damageTaken2;
    private int burnTicks;
    private ActorBase equippedItem;
    protected int attackRange2;
    protected int attackDirection;
    protected int attackMode;
    public SpriteData stats = new SpriteData();
    protected int[] slotIds = new int[20];
    protected short[] friendTypes = new short[20];
    protected int[] auraIds = new int[20];
    protected short[] auraLevels = new short[20];
    private boolean[] flags = new boolean[7];
    private short[] buffTimers2 = new short[10];
    protected int maxActions = 2;

    /**
     * If kind != 1 or castAreaSpell(563) fails, nothing past the two log calls runs.
     */
    private void strike(int code, int level, Unit other) {
        logAction(566);
        recordAction(566, 7);
        if (kind == 1 && ((PlayerUnit) this).castAreaSpell(563)) {
            Unit dmgActor = other;
            // When flag 68 is active, the hit only proceeds with effect value 2 and an upgrade
            // level of at least 5. In that case it may be redirected to the unit at
            // combatTarget/targetIndex.
            if (hasEffectFlag(68)) {
                int wand = ((PlayerUnit) this).getUpgradeLevel(568);
                if (getEffectValue(68) != 2 || wand < 5)
                    return;
                if (targetIndex >= 0) {
                    dmgActor = (Unit) GameScene.findUnit(combatTarget, targetIndex);
                    // A stale or missing redirect target ends the strike before any action is
                    // queued.
                    if (dmgActor == null)
                        return;
                    queueAction(68, 0, 0);
                    dmgActor.queueAction(68, 0, 0);
                }
            }
            // A target with flag 6 takes no damage, but the pending action, spell marking, empower
            // and cooldown steps below still run.
            if (!dmgActor.hasEffectFlag(6)) {
                int _evT = (int) (System.currentTimeMillis() - GameScene.game.getBaseTime());
                GameScene.game.logEvent(_evT, kind, ownerId, dmgActor.kind, dmgActor.ownerId, 566, 1, 0, 0, 0);
                applyHitDetailed(dmgActor, 566, level, 1, 0);
                // onDeath and the interaction steps only run when attackRange2 is positive, which
                // is the damage left after applyHitDetailed.
                if (attackRange2 > 0) {
                    dmgActor.onDeath();
                    if (tryInteract(this, dmgActor, attackRange2, 566, level)) {
                        onHitLanded();
                        onStatChange();
                    }

                    markCounterTarget(this, dmgActor);
                    resolveInteraction(this, dmgActor);
                }
                GameScene.game.logDetailedEvent(_evT, kind, ownerId, dmgActor.kind, dmgActor.ownerId, attackMode, 566,
                        level, 0, false, attackDirection, attackRange2, absorbedDamage, true);
                applyHit(dmgActor, 0xFF00FFFF, attackDirection, 566);
            }
            addPendingAction(System.currentTimeMillis(), (short) ((PlayerUnit) this).getBaseDefense(), (short) code,
                    (byte) level, (short) getTileX(), (short) getTileY(), dmgActor);
            ((PlayerUnit) this).markNearby(((PlayerUnit) this).castTimedSpell(code));
            ((PlayerUnit) this).empowerAllies(-energy2);
            queueAction(66, 0, 0);
            // Queues effect 67 with value 1 for 300000, the same duration units used by other
            // queueAction calls.
            queueAction(67, 1, 300000);
        }
    }

    private void engage(Unit other, int code, int level) {
        // The action is dropped when the Chebyshev distance exceeds rangeFor(code, level). For
        // example, with range 2, a unit at dx = 3, dy = 1 is out.
        int bid = rangeFor(code, level);
        if (PathFinder.chebyshevDistance(other.getTileX(), other.getTileY(), getTileX(),
                getTileY()) > bid)
            return;
        logAction(code);
        // Between two player units, only the interaction is logged. Otherwise the target resolves
        // the cast through tryCast.
        if (kind == 1 && other.kind == 1) {
            GameScene.game.logInteraction(((PlayerUnit) this).startTimerT(), ((PlayerUnit) other).startTimerT(), code,
                    level);
        } else {
            other.tryCast(this, code, level);
        }
    }

    /**
     * Returns true only when one cached row matches all four keys at the same index. With
     * cacheCount at zero it always returns false.
     */
    private static boolean isCached(int key1, int key2, int key3, int key4) {
        for (int i = 0; i < cacheCount; i++) {
            if (cacheFirst[i] == key1 && cacheSecond[i] == key2 && cacheThird[i] == key3 && cacheFourth[i] == key4)
                return true;
        }
        return false;
    }

    /**
     * Scales base by the share of 10000 left after the target's threshold. For example,
     * getBaseDamage2 = 10 and speed = 20 give (10 + 3 + 4) * 100 = 1700. With zero for both extra
     * terms, a base of 5000 yields 8300 * 5000 / 10000 = 4150.
     */
    protected static int scaleByDefense(int base, Unit other) {
        int defAtk = (other.getBaseDamage2() + 3 + (other.getSpeed() / 5)) * 100;
        int threshold = defAtk + 0 + other.costFor(8) + other.getDelayBonus();
        // A threshold above 10000 returns 0 instead of a negative value. A threshold of exactly
        // 10000 also gives 0 through the formula.
        if (10000 < threshold)
            return 0;
        return ((10000 - threshold) * base) / 10000;
    }

    /**
     * Starts from 120000 and scales it by (100 - getBaseDamage2) percent. A value of 25 gives
     * 90000. Values of 100 or more clamp to 0.
     */
    protected static int calcCooldown(Unit other) {
        int baseTime = 120000;
        int speedDiff = 100 - other.getBaseDamage2();
        int result = (baseTime * speedDiff) / 100;
        return result < 0 ? 0 : result;
    }

    private void blastArea(int code, int level, Unit other) {
        Unit dmgActor = other;
        logAction(577);
        recordAction(577, 7);
        if (kind == 1) {
            int _evT = (int) (System.currentTimeMillis() - GameScene.game.getBaseTime());
            GameScene.game.logEvent(_evT, kind, ownerId, 0, 0, 577, 1, 0, 0, 0);
            applyHitDetailed(dmgActor, 577, level, 1, 0);
            if (attackRange2 > 0) {
                dmgActor.onDeath();
                if (tryInteract(this, dmgActor, attackRange2, 577, level)) {
                    onHitLanded();
                    onStatChange();
                }

                markCounterTarget(this, dmgActor);
                resolveInteraction(this, dmgActor);
            }
            addPendingAction(System.currentTimeMillis(), (short) ((PlayerUnit) this).getBaseDefense(), (short) code,
                    (byte) level, (short) getTileX(), (short) getTileY(), dmgActor);
            GameScene.game.logDetailedEvent(_evT, kind, ownerId, dmgActor.kind, dmgActor.ownerId, attackMode, 577, level,
                    0, false, attackDirection, attackRange2, absorbedDamage, true);
            applyHit(dmgActor, -1, attackDirection, 577);
            // Visits each unit from the shared index. The allocated iterator key must be released
            // after the loop, and every continue must advance with findEntry or the loop never
            // ends.
            HashIndex units = GameScene.cursor.units;
            int teamFilter = 0;
            int cx0 = getTileX();
            int cy0 = getTileY();
            int mySlot = getListSlot();
            int itKey = units.allocate();
            Unit m = (Unit) units.findEntry(itKey, mySlot);
            while (m != null) {
                if (!m.isOnMap()) {
                    m = (Unit) units.findEntry(itKey, mySlot);
                    continue;
                }
                if (isHostileTo(m, teamFilter)) {
                    m = (Unit) units.findEntry(itKey, mySlot);
                    continue;
                }
                // Only units within one tile in any direction, diagonals included, are pushed, and
                // the primary target is skipped.
                if (1 < PathFinder.chebyshevDistance(m.getTileX(), m.getTileY(), cx0, cy0)) {
                    m = (Unit) units.findEntry(itKey, mySlot);
                    continue;
                }
                if (dmgActor == m) {
                    m = (Unit) units.findEntry(itKey, mySlot);
                    continue;
                }
                m.moveSteps(SkillTable.getAdjustedDistance(getTileX(), getTileY(), m.getTileX(), m.getTileY()),
                        5);
                int _spT = calcEvadeChance(7000, m);
                int _duT = calcHitChance(2000, m);
                // Both the chance and the duration must hold. The roll is out of 10000, so a _spT
                // of 7000 lands about 70% of the time.
                if (_duT > 0 && Game.random.nextInt(10000) < _spT)
                    m.queueAction(1, 1, _duT);
                m = (Unit) units.findEntry(itKey, mySlot);
            }
            units.release(itKey);
            // damageTaken2 is only set when the stamina cost of 10 is paid.
            boolean _stmOk = useStamina(10, code, level);
            if (_stmOk)
                damageTaken2 = attackDelay - 1;
        }
    }

    private void applyEffect(Unit other, int code, int level) {
        if (other == null)
            return;
        boolean success = false;
        if (other.kind == 1) {
            // Only the locally current slot record actually activates the skill. Other player
            // targets are logged and counted as successes.
            if (other == SyncWorker.currentSlotRecord()) {
                success = ((PlayerUnit) other).tryActivateSkill(code, level);
            } else {
                if (kind == 1) {
                    GameScene.game.logInteraction(((PlayerUnit) this).startTimerT(),
                            ((PlayerUnit) other).startTimerT(), code, level);
                }
                success = true;
            }
        }
        logAction(code);
        if (success) {
            playStatusEffect(860, 1);
            Game.playSound(10);
        }

    }

    /**
     * A value of 97 minus the target's getBaseDamage2 and a fifth of its speed gives a percentage
     * of base. For example, 10 and 35 give 80, so a base of 500 becomes 400. A negative result
     * clamps to 0.
     */
    protected static int scaleByArmor(int base, Unit other) {
        int armorDiff = 97 - other.getBaseDamage2() - (other.getSpeed() / 5);
        int result = (armorDiff * base) / 100;
        return result < 0 ? 0 : result;
    }

    /**
     * Affects non-hostile units within a 5x5 square centred on the given tile. A kind 2 caster
     * only affects the current slot record.
     */
    private void fireRadius(int scale, int centerX, int centerY) {
        logAction(309);
        spawnPickup(centerX, centerY);
        int _evT = (int) (System.currentTimeMillis() - GameScene.game.getBaseTime());
        GameScene.game.logEvent(_evT, kind, ownerId, 0, 0, 309, scale, 0, centerX, centerY);
        HashIndex units = GameScene.cursor.units;
        int mySlot = getListSlot();
        int itKey = units.allocate();
        Unit m = (Unit) units.findEntry(itKey, mySlot);
        while (m != null) {
            if (kind == 2 && m != SyncWorker.currentSlotRecord()) {
                m = (Unit) units.findEntry(itKey, mySlot);
                continue;
            }
            if (!m.isOnMap()) {
                m = (Unit) units.findEntry(itKey, mySlot);
                continue;
            }
            if (isHostileTo(m, 0)) {
                m = (Unit) units.findEntry(itKey, mySlot);
                continue;
            }
            int dx2 = m.getTileX() - centerX;
            int dy2 = m.getTileY() - centerY;
            if (2 >= MathUtils.absInt(dx2) && 2 >= MathUtils.absInt(dy2)) {
                onHit(m, 309, scale, 1, false);
                // attackRange2 is multiplied by scale for every unit hit, so with several targets
                // it compounds. For example, scale 2 over three units gives 8 times the original.
                attackRange2 = attackRange2 * scale;
                applyHit(m, 0xFF00FFFF, 4, 309);
                m.onDeath();
                GameScene.game.logDetailedEvent(_evT, kind, ownerId, m.kind, m.ownerId, attackMode, 309, scale, 0, false,
                        4, attackRange2, absorbedDamage, true);
                if (tryInteract(this, m, attackRange2, 309, scale)) {
                    onHitLanded();
                    onStatChange();
                }
                markCounterTarget(this, m);
                resolveInteraction(this, m);
            }
            m = (Unit) units.findEntry(itKey, mySlot);
        }
        units.release(itKey);
    }

    private void useAbility(int code, int level, Unit other) {
        logAction(564);
        // Unlike strike, the action is recorded and the pending action added only when the target
        // lacks flag 6.
        if (kind == 1 && ((PlayerUnit) this).castAreaSpell(code)) {
            Unit dmgActor = other;
            if (hasEffectFlag(68)) {
                int wand = ((PlayerUnit) this).getUpgradeLevel(568);
                if (getEffectValue(68) != 2 || wand < 5)
                    return;
                if (targetIndex >= 0) {
                    dmgActor = (Unit) GameScene.findUnit(combatTarget, targetIndex);
                    if (dmgActor == null)
                        return;
                    queueAction(68, 0, 0);
                    dmgActor.queueAction(68, 0, 0);
                }
            }
            if (!dmgActor.hasEffectFlag(6)) {
                int _evT = (int) (System.currentTimeMillis() - GameScene.game.getBaseTime());
                GameScene.game.logEvent(_evT, kind, ownerId, dmgActor.kind, dmgActor.ownerId, 564, 1, 0, 0, 0);
                applyHitDetailed(dmgActor, 564, level, 1, 0);
                if (attackRange2 > 0) {
                    dmgActor.onDeath();
                    if (tryInteract(this, dmgActor, attackRange2, 564, level)) {
                        onHitLanded();
                        onStatChange();
                    }

                    markCounterTarget(this, dmgActor);
                    resolveInteraction(this, dmgActor);
                }
                GameScene.game.logDetailedEvent(_evT, kind, ownerId, dmgActor.kind, dmgActor.ownerId, attackMode, 564,
                        level, 0, false, attackDirection, attackRange2, absorbedDamage, true);
                applyHit(dmgActor, 0xFF00FFFF, attackDirection, 564);
                recordAction(564, 7);
                addPendingAction(System.currentTimeMillis(), (short) ((PlayerUnit) this).getBaseDefense(), (short) code,
                        (byte) level, (short) getTileX(), (short) getTileY(), dmgActor);
            }
            ((PlayerUnit) this).markNearby(((PlayerUnit) this).castTimedSpell(code));
        }
    }

    /**
     * Same shape as scaleByDefense, but it uses getDefense, a third of speed and costFor(24).
     * Values are in hundredths of a percent, out of 10000.
     */
    protected static int calcAccuracy(int base, Unit other) {
        int bonus = 0;
        int defAtk = (other.getDefense() + 3 + (other.getSpeed() / 3)) * 100;
        int threshold = defAtk + bonus + other.costFor(24) + other.getDelayBonus();
        if (10000 < threshold)
            return 0;
        return ((10000 - threshold) * base) / 10000;
    }

    /**
     * Same pass as fireRadius, with code 338 and direction 2.
     */
    private void strikeRadius(int scale, int centerX, int centerY) {
        logAction(338);
        showDialog(centerX, centerY);
        int _evT = (int) (System.currentTimeMillis() - GameScene.game.getBaseTime());
        GameScene.game.logEvent(_evT, kind, ownerId, 0, 0, 338, scale, 0, centerX, centerY);
        HashIndex units = GameScene.cursor.units;
        int mySlot = getListSlot();
        int itKey = units.allocate();
        Unit m = (Unit) units.findEntry(itKey, mySlot);
        while (m != null) {
            if (kind == 2 && m != SyncWorker.currentSlotRecord()) {
                m = (Unit) units.findEntry(itKey, mySlot);
                continue;
            }
            if (!m.isOnMap()) {
                m = (Unit) units.findEntry(itKey, mySlot);
                continue;
            }
            if (isHostileTo(m, 0)) {
                m = (Unit) units.findEntry(itKey, mySlot);
                continue;
            }
            int dx2 = m.getTileX() - centerX;
            int dy2 = m.getTileY() - centerY;
            if (2 >= MathUtils.absInt(dx2) && 2 >= MathUtils.absInt(dy2)) {
                onHit(m, 338, scale, 1, false);
                // Compounds per hit, as in fireRadius.
                attackRange2 = attackRange2 * scale;
                applyHit(m, 0xFF00FFFF, 2, 338);
                m.onDeath();
                GameScene.game.logDetailedEvent(_evT, kind, ownerId, m.kind, m.ownerId, attackMode, 338, scale, 0, false,
                        2, attackRange2, absorbedDamage, true);
                if (tryInteract(this, m, attackRange2, 338, scale)) {
                    onHitLanded();
                    onStatChange();
                }
                markCounterTarget(this, m);
                resolveInteraction(this, m);
            }
            m = (Unit) units.findEntry(itKey, mySlot);
        }
        units.release(itKey);
    }

    private void deployPattern(int code, int level, Unit other) {
        // Takes 20% of attackDelay and half the physical damage as self-damage. For example, an
        // attackDelay of 500 costs 100.
        int param2 = -(attackDelay * 20 / 100);
        applyDamage(param2);
        int param4 = -(calcPhysicalDamage(this, level) / 2);
        applyDamage(param4);
        int shape = 900;
        prepareSkill(code, shape, other);
        logAction(267);
        Game.playSound(10);
        // 7x7 cross centred on the caster's tile. Cells with value 3 belong to the pattern.
        byte[][] shapeData = {{0, 0, 0, 3, 0, 0, 0}, {0, 0, 0, 3, 0, 0, 0}, {0, 0, 3, 3, 3, 0, 0},
                {3, 3, 3, 3, 3, 3, 3}, {0, 0, 3, 3, 3, 0, 0}, {0, 0, 0, 3, 0, 0, 0},
                {0, 0, 0, 3, 0, 0, 0}};
        int _sid = nextSequenceId();
        int _tx = getTileX();
        int _ty = getTileY();
        spawnObject(267, level, _sid, _tx, _ty, 0, 0, 0, shapeData, shape);
        GameScene.game.logPattern(267, level, _tx, _ty, 0, 0, 0, _sid, shape, shapeData);
    }

    public static boolean isNotBlocked(int x, int y) {
        return !isBlockedAt(x, y, 0);
    }

    /**
     * Like calcAccuracy, but it reads getBaseDamage2 and costFor(7) instead of getDefense and
     * costFor(24).
     */
    protected static int calcDodge(int base, Unit other) {
        int bonus = 0;
        int defAtk = (other.getBaseDamage2() + 3 + (other.getSpeed() / 3)) * 100;
        int threshold = defAtk + bonus + other.costFor(7) + other.getDelayBonus();
        if (10000 < threshold)
            return 0;
        return ((10000 - threshold) * base) / 10000;
    }

    private void scatterEffects(int count, int centerX, int centerY) {
        logAction(332);
        // Spawns count/2 + 2 delayed attacks. A count of 5 gives 4, spaced 1000 apart, each
        // starting 500 after its slot.
        int reps = (count / 2) + 2;
        for (int i = 0; i < reps; i++) {
            int totalTime = i * 1000;
            // Picks a random offset from -3 to +3 on each axis.
            int tx = centerX - 3 + Game.random.nextInt(7);
            int ty = centerY - 3 + Game.random.nextInt(7);
            // Coordinates are clamped to between 0 and the map size inclusive, so the upper value
            // itself can occur.
            tx = tx < 0 ? 0 : (GameScene.cursor.mapWidth <= tx ? GameScene.cursor.mapWidth : tx);
            ty = ty < 0 ? 0 : (GameScene.cursor.mapHeight <= ty ? GameScene.cursor.mapHeight : ty);
            queueAttack(332, count, null, tx, ty, totalTime + 500, totalTime + 300, 0);
        }
    }

    private void chargeAttack(int code, int level, Unit other) {
        Unit dmgActor = other;
        applyTimedEffect(code, 9, dmgActor);
        logAction(266);
        if (kind == 1) {
            PlayerUnit player = (PlayerUnit) this;
            int _evT = (int) (System.currentTimeMillis() - GameScene.game.getBaseTime());
            GameScene.game.logEvent(_evT, kind, this.ownerId, dmgActor.kind, dmgActor.ownerId, 266, 1,
                    (short) player.getBaseDefense(), 0, 0);
            applyHitDetailed(dmgActor, 266, level, 1, 0);
            if (attackRange2 > 0) {
                dmgActor.onDeath();
                if (tryInteract(this, dmgActor, attackRange2, 266, level)) {
                    onHitLanded();
                    onStatChange();
                }

                markCounterTarget(this, dmgActor);
                resolveInteraction(this, dmgActor);
                // Chance starts at 300 and grows by 300 per level above 1, before target scaling.
                int _spT = calcAccuracy((level - 1) * 300 + 300, dmgActor);
                int _auT = calcSpeedScore(dmgActor);
                if (_auT > 0 && Game.random.nextInt(10000) < _spT)
                    dmgActor.queueAction(24, 1, _auT);
            }
            GameScene.game.logDetailedEvent(_evT, kind, this.ownerId, dmgActor.kind, dmgActor.ownerId, attackMode, 266,
                    level, 0, false, attackDirection, attackRange2, absorbedDamage, true);

            performRangedAttack(dmgActor, 0xFF00FFFF, attackDirection, 266, attackRange2, attackMode, false,
                    ((PlayerUnit) this).critical, 2);
            addPendingAction(System.currentTimeMillis(), (short) player.getBaseDefense(), (short) code, (byte) level,
                    (short) getTileX(), (short) getTileY(), dmgActor);
        }
    }

    public static boolean isClearOfWalls(int x, int y) {
        return !isBlockedAt(x, y, 1);
    }

    /**
     * Reduces base by getBaseDamage2 percent, clamped at 0. A value of 40 on a base of 1000 gives
     * 600.
     */
    protected static int scaleBySpeed(int base, Unit other) {
        int speedDiff = 100 - other.getBaseDamage2();
        int result = (speedDiff * base) / 100;
        return result < 0 ? 0 : result;
    }

    /**
     * Scans fixed list slot 3 instead of the caster's slot. The radius is 3 for scale 1 and grows
     * by 2 per level.
     */
    private void stunNearby(int scale, int centerX, int centerY) {
        int _evT = (int) (System.currentTimeMillis() - GameScene.game.getBaseTime());
        GameScene.game.logEvent(_evT, kind, ownerId, 0, 0, 445, scale, 0, centerX, centerY);
        HashIndex units = GameScene.cursor.units;
        int mySlot = 3;
        int radius = 3 + (scale - 1) * 2;
        int itKey = units.allocate();
        Unit m = (Unit) units.findEntry(itKey, mySlot);
        while (m != null) {
            if (!m.isOnMap()) {
                m = (Unit) units.findEntry(itKey, mySlot);
                continue;
            }
            if (m == this) {
                m = (Unit) units.findEntry(itKey, mySlot);
                continue;
            }
            int dx = m.getTileX() - centerX;
            int dy = m.getTileY() - centerY;
            if (!(radius >= MathUtils.absInt(dx) && radius >= MathUtils.absInt(dy))) {
                m = (Unit) units.findEntry(itKey, mySlot);
                continue;
            }
            // Only units that already carry flag 6 get action 6 queued.
            if (m.hasEffectFlag(6))
                m.queueAction(6, 0, 0);
            m = (Unit) units.findEntry(itKey, mySlot);
        }
        units.release(itKey);
    }

    private void retreatFrom(int code, int level, Unit other) {
        Unit dmgActor = other;
        applyTimedEffect(code, 9, dmgActor);
        logAction(270);
        int _evT = (int) (System.currentTimeMillis() - GameScene.game.getBaseTime());
        GameScene.game.logEvent(_evT, kind, ownerId, dmgActor.kind, dmgActor.ownerId, 270, 1, 0, 0, 0);
        // Unlike the other hits, it passes rangeFor(270, level) where the others pass a fixed
        // value.
        applyHitDetailed(dmgActor, 270, level, rangeFor(270, level), 0);
        if (attackRange2 > 0) {
            dmgActor.onDeath();
            if (tryInteract(this, dmgActor, attackRange2, 270, level)) {
                onHitLanded();
                onStatChange();
            }

            if (kind == 1)
                ((PlayerUnit) this).applyEffect303(dmgActor);
            markCounterTarget(this, dmgActor);
            resolveInteraction(this, dmgActor);
        }
        GameScene.game.logDetailedEvent(_evT, kind, ownerId, dmgActor.kind, dmgActor.ownerId, attackMode, 270, level, 0,
                false, attackDirection, attackRange2, absorbedDamage, true);
        performRangedAttack(dmgActor, 0xFFFFFFFF, attackDirection, 270, attackRange2, attackMode, false,
                ((PlayerUnit) this).critical, 1);
    }

    /**
     * Same formula as calcAccuracy, with costFor(51) as the extra cost term.
     */
    protected static int calcCrit(int base, Unit other) {
        int bonus = 0;
        int defAtk = (other.getDefense() + 3 + (other.getSpeed() / 3)) * 100;
        int threshold = defAtk + bonus + other.costFor(51) + other.getDelayBonus();
        if (10000 < threshold)
            return 0;
        return ((10000 - threshold) * base) / 10000;
    }

    private void reportStatus(int code, int x, int y) {
        logAction(code);
        GameScene.initDialog(4,
                new String[]{Integer.toString(2), Integer.toString(1), Integer.toString(x), Integer.toString(y)});
    }

    private void bombard(int code, int level, Unit other) {
        Unit dmgActor = other;
        applyTimedEffect(code, 9, dmgActor);
        logAction(269);
        int _evT = (int) (System.currentTimeMillis() - GameScene.game.getBaseTime());
        GameScene.game.logEvent(_evT, kind, ownerId, dmgActor.kind, dmgActor.ownerId, 269, 1, 0, 0, 0);
        applyHitDetailed(dmgActor, 269, level, 3, 0);
        if (attackRange2 > 0) {
            // Knockback distance is 5 steps at level 1, plus one per extra level.
            dmgActor.moveSteps(
                    SkillTable.getAdjustedDistance(getTileX(), getTileY(), dmgActor.getTileX(), dmgActor.getTileY()),
                    (level - 1) + 5);
            dmgActor.onDeath();
            if (tryInteract(this, dmgActor, attackRange2, 269, level)) {
                onHitLanded();
                onStatChange();
            }

            // Chance is 2000 at level 1 and grows by 500 per level.
            int _spT = calcEvadeChance((level - 1) * 500 + 2000, dmgActor);
            int _duT = calcHitChance(2000, dmgActor);
            if (_duT > 0 && Game.random.nextInt(10000) < _spT)
                dmgActor.queueAction(1, 1, _duT);
            markCounterTarget(this, dmgActor);
            resolveInteraction(this, dmgActor);
        }
        GameScene.game.logDetailedEvent(_evT, kind, ownerId, dmgActor.kind, dmgActor.ownerId, attackMode, 269, level, 0,
                false, attackDirection, attackRange2, absorbedDamage, true);
        performRangedAttack(dmgActor, 0xFFFFFFFF, attackDirection, 269, attackRange2, attackMode, false,
                ((PlayerUnit) this).critical, 1);
    }

    /**
     * Same arithmetic as scaleBySpeed.
     */
    protected static int scaleByWeight(int base, Unit other) {
        int speedDiff = 100 - other.getBaseDamage2();
        int result = (speedDiff * base) / 100;
        return result < 0 ? 0 : result;
    }

    /**
     * Doubles the result to 200 when flag 50 is set, and queues action 50 on the target. Because
     * of that queue call, each call can have side effects beyond returning a value.
     */
    protected static int calcBonus(Unit other) {
        int result = 100;
        if (other.hasEffectFlag(50)) {
            result = 100 + 100;
            other.queueAction(50, 0, 0);
        }
        return result;
    }

    /**
     * Rolls status effect 1 on non-hostile units in a 5x5 square. Kind 2 targets are skipped when
     * they have no item data or item flag 0x20 is set.
     */
    private void healNearby(int scale, int centerX, int centerY) {
        logAction(746);
        highlightArea(centerX, centerY);
        int _evT = (int) (System.currentTimeMillis() - GameScene.game.getBaseTime());
        GameScene.game.logEvent(_evT, kind, ownerId, 0, 0, 746, scale, 0, centerX, centerY);
        HashIndex units = GameScene.cursor.units;
        int mySlot = getListSlot();
        int itKey = units.allocate();
        Unit m = (Unit) units.findEntry(itKey, mySlot);
        while (m != null) {
            if (kind == 2 && m != SyncWorker.currentSlotRecord()) {
                m = (Unit) units.findEntry(itKey, mySlot);
                continue;
            }
            if (!m.isOnMap()) {
                m = (Unit) units.findEntry(itKey, mySlot);
                continue;
            }
            if (isHostileTo(m, 0)) {
                m = (Unit) units.findEntry(itKey, mySlot);
                continue;
            }
            int dx2 = m.getTileX() - centerX;
            int dy2 = m.getTileY() - centerY;
            if (2 >= MathUtils.absInt(dx2) && 2 >= MathUtils.absInt(dy2)) {
                if (m.kind == 2) {
                    ItemData item = BattleUnit.findItemData(((BattleUnit) m).typeId);
                    if (item == null) {
                        m = (Unit) units.findEntry(itKey, mySlot);
                        continue;
                    }
                    if ((item.flags & 0x20) > 0) {
                        m = (Unit) units.findEntry(itKey, mySlot);
                        continue;
                    }
                }
                int roll = Game.random.nextInt(10000);
                // Chance in hundredths of a percent. Scale 1 gives 3000 (30%) and each level adds
                // 1000.
                int hitChance = (scale - 1) * 10 + 30;
                int probability = hitChance * 100;
                int _spT = calcEvadeChance(probability, m);
                int _duT = calcHitChance(5000, m);
                if (_duT > 0 && roll < _spT) {
                    // These fields are written on the caster, not on m, so the last successful
                    // roll overwrites them.
                    effectType = 1;
                    effectValue = 1;
                    effectDuration = _duT;
                    m.onDeath();
                    if (effectType > 0) {
                        m.queueAction(effectType, effectValue, effectDuration);
                        m.updateReady();
                    }
                }
                m = (Unit) units.findEntry(itKey, mySlot);
                continue;
            }
            m = (Unit) units.findEntry(itKey, mySlot);
        }
        units.release(itKey);
    }

    private void applyDebuff(int code, int level, Unit other) {
        byte eid = 0;
        applyTimedEffect(code, eid, other);
        // Queues debuff 69 at the given level for 180000.
        other.queueAction(69, level, 180000);
        logAction(265);
    }

    public static boolean isPassable(int x, int y) {
        return checkPassable(x, y);
    }

    /**
     * Same logic as calcBonus, including queueing action 50.
     */
    protected static int calcBonusFromTrait(Unit other) {
        int result = 100;
        if (other.hasEffectFlag(50)) {
            result = 100 + 100;
            other.queueAction(50, 0, 0);
        }
        return result;
    }

}
