package app.roms.battle;

import app.roms.core.Game;
import app.roms.game.GameScene;
import app.roms.scene.MathUtils;

/**
 * Abstract base for battle actors; kind 1 is handled as PlayerUnit and kind 2 as BattleUnit, and
 * the casts throughout rely on that mapping holding.
 */
public abstract class Unit extends ActorBase {
    protected static int spellEffectHandle;
    protected static int hitEffectHandle;
    protected static int buffEffectHandle;
    protected static int passiveEffectHandle;
    protected static int animEffectHandle;
    protected static int soundEffectHandle;
    protected static int focusEffectHandle;
    protected static int activeSpellCount;
    protected static int activeHitCount;

    protected static final int[] ANIM_KIND_IDS = {86, 87, 88, 89, 90};
    // Delayed projectile slots shared by all units
    private static boolean[] pendingActive = new boolean[5];
    /**
     * All pending arrays share one index; slot j is live only while pendingActive[j] is true, and
     * a full set of five drops new requests without notice.
     */
    private static int[] pendingSpellId = new int[5];
    private static int[] pendingX = new int[5];
    private static int[] pendingY = new int[5];
    private static Unit[] pendingTarget = new Unit[5];
    private static int[] pendingDuration = new int[5];
    private static int[] pendingElapsed = new int[5];
    private static Sprite[] pendingSprite = new Sprite[5];

    protected int absorbedDamage;
    protected int targetIndex;
    protected int combatTarget;
    protected int animationId;
    protected int animationFrame;
    protected int frameTimer;
    protected int frameDelay;
    protected int hitTimer;
    protected boolean flashing;
    public int screenX;
    public int screenY;
    protected int gridX;
    protected int gridY;
    protected boolean hasPendingHit;
    protected int pendingStatusEffect;
    protected int pendingDisplayTicks;
    private int overlayFrame;
    private Sprite overlaySprite;
    private long stunEndTime;
    private long freezeEndTime;
    private int taskCount;
    private int regenTimer;
    private int currentHp;
    private int currentMp;
    private int comboCount;
    private int busyState;
    private int stepCount;
    private boolean highlighted;
    private int effectHead;
    private int effectCount;
    private boolean removed;
    protected int speed;
    protected int damage;
    protected int attackMode;

    /**
     * Public and mutable; statsDirty starts true so the first read rebuilds it.
     */
    public SpriteData stats = new SpriteData();
    private boolean statsDirty = true;

    // Timed skill tasks: state 0 = waiting for start time, 1 = running, 2 = finished
    private long[] taskStartTime = new long[20];
    protected int[] taskDuration = new int[20];
    protected short[] taskSkillId = new short[20];
    private byte[] taskLevel = new byte[20];
    protected Unit[] taskTarget = new Unit[20];
    private short[] taskParamX = new short[20];
    private short[] taskParamY = new short[20];
    private int[] taskState = new int[20];
    protected int[] taskElapsed = new int[20];
    private long[] buffEndTime = new long[20];
    private short[] buffSkillId = new short[20];
    private byte[] buffLevel = new byte[20];
    private boolean[] buffActive = new boolean[20];
    protected short[] buffValue = new short[20];

    private boolean[] passiveActive = new boolean[7];
    private short[] passiveSkillId = new short[7];
    private short[] passiveLevel = new short[7];
    private long[] passiveTime = new long[7];
    /**
     * Indexed by status id 0..139; the accessors guard the range but clearEffect does not, so
     * callers must pass a valid index.
     */
    private byte[] statusEffects = new byte[140];
    private byte[] markerFlags = new byte[10];
    private short[] markerKinds = new short[10];
    private short[] markerParams = new short[10];
    // Ring buffer of floating number effects
    private Effect[] effectSprites = new Effect[10];
    private boolean[] slotFlags = new boolean[6];
    private int[] slotValues = new int[6];
    private boolean[] queueActive = new boolean[5];
    private int[] queueSkillIds = new int[5];
    private Unit[] queueTargets = new Unit[5];
    private int[] queueParam1 = new int[5];
    private int[] queueParam2 = new int[5];

    protected int actionIndex = 0;

    /**
     * Takes the first free slot of five; when all are in use the action is silently dropped.
     * queueParam2 is always reset to 0 here.
     */
    private void queueAction(int actionType, int param, Unit target) {
        for (int i = 0; i < 5; i++) {
            if (!this.queueActive[i]) {
                this.queueActive[i] = true;
                this.queueSkillIds[i] = actionType;
                this.queueTargets[i] = target;
                this.queueParam1[i] = param;
                this.queueParam2[i] = 0;
                return;
            }
        }
    }

    private void showSpellEffect(int param, Unit target) {
        queueEffect(1, Cast.getSkill(302).rangeMin, target, 0, 0, 0, 0, param, 2);
        Game.playSound(10);
    }

    private static void playDeathEffect(Unit target) {
        Game.playSound(9);
        if (target != null) {
            updateEffects(target.sceneNode);
        }
    }

    public static boolean checkRequirement(int reqType, int reqValue) {
        return meetsRequirement(reqType, reqValue);
    }

    /**
     * Covers a full 5x5 square centred in the 7x7 grid (offset 3 maps -2..2 to rows 1..5).
     * Duration grows linearly: param 3 gives 15000 ms.
     */
    private void castAreaSpell(int param, int targetX, int targetY) {
        logAction(339);
        Game.playSound(10);
        int duration = param * 5000;
        byte[][] area = new byte[7][7];
        for (int dy = -2; dy <= 2; dy++) {
            for (int dx = -2; dx <= 2; dx++) {
                area[dy + 3][dx + 3] = 1;
            }
        }
        // The same sequence id goes to the local spawn and the outgoing message so both sides
        // refer to one object.
        int sequenceId = nextSequenceId();
        spawnObject(339, param, sequenceId, targetX, targetY, 0, 0, 0, area, duration);
        GameScene.game.sendAreaEffect(339, param, targetX, targetY, 0, 0, 0, sequenceId, duration, area);
    }

    /**
     * The hit effect is queued before damage is computed; calculateDamage sets this.damage, which
     * is then multiplied by param, e.g. 40 at level 3 becomes 120.
     */
    private void castSpellOnTarget(int param, Unit target) {
        logAction(305);
        applySpellHit(param, target);
        calculateDamage(target, 305, param, 1, true);
        this.damage *= param;
        // Time since game start, truncated to int; long sessions past about 24 days would
        // overflow.
        int elapsed = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
        GameScene.game.sendSkillCast(elapsed, this.kind, this.unitId, target.kind, target.unitId, 305, param, 0, 0, 0);
        // The else branch is reached only when damage is zero or negative, so the second test
        // always holds there.
        if (this.damage > 0) {
            applyEffect(target, this.damage);
            target.queueEvent(this.damage, -16711681);
            target.onDamaged();
            queueEffect(3, 0, target, 0, 0, 1, 305, param, 2);
            target.requestRefresh(true);
            GameScene.game.sendSkillHit(elapsed, this.kind, this.unitId, target.kind, target.unitId, this.attackMode, 305, param, 0, false, 1, this.damage, this.absorbedDamage, true);
            // onHitLanded and onStatChange run only when tryInteract reports success;
            // resolveInteraction and markCounterTarget run on every damaging hit.
            if (tryInteract(this, target, this.damage, 305, param)) {
                onHitLanded();
                onStatChange();
            }
            resolveInteraction(this, target);
            markCounterTarget(this, target);
        } else if (this.damage <= 0) {
            showStateDialog();
        }
    }

    private static void playEffectSound(Unit target) {
        attachBackEffect(Cast.getSkill(635).rangeMin, target.sceneNode);
        Game.playSound(8);
    }

    public static boolean checkStatRequirement(int reqType, int reqValue) {
        return meetsRequirement(reqType, reqValue);
    }

    /**
     * Duration starts at 5000 ms and adds 5000 per level above 1, so param 1 gives 5000 and param
     * 4 gives 20000.
     */
    private void castRadiusSpell(int param, int targetX, int targetY) {
        logAction(638);
        Game.playSound(10);
        int duration = (param - 1) * 5000 + 5000;
        byte[][] area = new byte[7][7];
        for (int dy = -2; dy <= 2; dy++) {
            for (int dx = -2; dx <= 2; dx++) {
                // 5x5 square without its corners
                if (MathUtils.absInt(dy) != 2 || MathUtils.absInt(dx) != 2) {
                    area[dy + 3][dx + 3] = 1;
                }
            }
        }
        int sequenceId = nextSequenceId();
        spawnObject(638, param, sequenceId, targetX, targetY, 0, 0, 0, area, duration);
        GameScene.game.sendAreaEffect(638, param, targetX, targetY, 0, 0, 0, sequenceId, duration, area);
        onSpecialCast(415);
    }

    private void applySpellHit(int param, Unit target) {
        queueEffect(1, Cast.getSkill(305).rangeMin, target, 0, 0, 0, 0, param, 2);
        Game.playSound(10);
    }

    private static void playHitSound(Unit target) {
        attachEffect(Cast.getSkill(608).rangeMin, target.sceneNode);
        Game.playSound(8);
    }

    /**
     * Covers only the centre 3x3 of the 7x7 grid and always lasts 30000 ms regardless of level;
     * level 6 and above also triggers the special cast.
     */
    private void castSmallAreaSpell(int param, int targetX, int targetY) {
        logAction(330);
        Game.playSound(10);
        if (6 <= param) {
            onSpecialCast(416);
        }
        byte[][] area = new byte[7][7];
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                area[dy + 3][dx + 3] = 1;
            }
        }
        int sequenceId = nextSequenceId();
        spawnObject(330, param, sequenceId, targetX, targetY, 0, 0, 0, area, 30000);
        GameScene.game.sendAreaEffect(330, param, targetX, targetY, 0, 0, 0, sequenceId, 30000, area);
    }

    private void applyAltSpellHit(int param, Unit target) {
        logAction(308);
        applyPassiveEffect(target);
        calculateDamage(target, 308, param, 1, true);
        // Damage scales fully with level, e.g. 30 at level 4 becomes 120.
        this.damage *= param;
        applyHit(target, -16711681, 4, 308);
        target.onDamaged();
        int elapsed = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
        GameScene.game.sendSkillCast(elapsed, this.kind, this.unitId, target.kind, target.unitId, 308, param, 0, 0, 0);
        GameScene.game.sendSkillHit(elapsed, this.kind, this.unitId, target.kind, target.unitId, this.attackMode, 308, param, 0, false, 4, this.damage, this.absorbedDamage, true);
        if (tryInteract(this, target, this.damage, 308, param)) {
            onHitLanded();
            onStatChange();
        }
        markCounterTarget(this, target);
        resolveInteraction(this, target);
    }

    private static void playSpellSound(Unit target) {
        attachEffect(Cast.getSkill(310).rangeMin, target.sceneNode);
        Game.playSound(10);
    }

    /**
     * Duration shrinks 40000 ms per level: level 1 lasts 200000, level 5 lasts 40000, and level 6
     * would reach zero.
     */
    private void castBlessing(int param, int targetX, int targetY) {
        addTimedAreaEffect(431, param, 1, 200000 - 40000 * (param - 1), targetX, targetY, 0, 0);
    }

    /**
     * Spawns from the caster's tile at cast time, not the target's; each slot runs for 200 time
     * units.
     */
    private void queueItemUse(int param, Unit target) {
        int effectId = Cast.getSkill(param).rangeMin;
        int cx = getTileX();
        int cy = getTileY();
        for (int j = 0; j < 5; j++) {
            if (!pendingActive[j]) {
                pendingSpellId[j] = effectId;
                pendingX[j] = cx;
                pendingY[j] = cy;
                pendingTarget[j] = target;
                pendingDuration[j] = 200;
                pendingElapsed[j] = 0;
                pendingSprite[j] = GameScene.cursor.createSprite(1, effectId);
                pendingActive[j] = true;
                break;
            }
        }
        Game.playSound(10);
    }

    /**
     * Kind 1 targets have status effects 1, 2, 3 and 51 cleared; kind 2 targets only proceed when
     * monster type is 9; any other target returns before effects or sound play.
     */
    private void usePotion(Unit target) {
        SkillData skillData = Cast.getSkill(536);
        if (target.kind == 1) {
            target.setStatusEffect(1, 0, 0);
            target.setStatusEffect(2, 0, 0);
            target.setStatusEffect(3, 0, 0);
            target.setStatusEffect(51, 0, 0);
            logAction(536);
        } else {
            if (target.kind != 2 || target.getMonsterType() != 9) {
                return;
            }
            int chance = getChance(10000, target);
            int bonus = getBonus(target);
            // Succeeds when a roll in 0..9999 falls below chance, so a chance of 2500 gives a 25%
            // success rate.
            if (bonus > 0 && Game.random.nextInt(10000) < chance) {
                target.setStatusEffect(24, 1, bonus);
            }
        }
        attachEffect(skillData.rangeMin, target.sceneNode);
        GameScene.game.sendEffect(target.kind, target.unitId, skillData.rangeMin, 1);
        Game.playSound(11);
    }

    public static int getScaledValue(int value) {
        return value * 7;
    }

    /**
     * Level 1 lasts 300000 ms, dropping 60000 per level; unlike the lighter variants it also
     * records the caster's tile.
     */
    private void castHeavyArea(int param, int targetX, int targetY) {
        addTimedAreaEffect(430, param, 1, 300000 - 60000 * (param - 1), targetX, targetY, this.getTileX(), this.getTileY());
    }

    private void applyCurseHit(int param, Unit target) {
        logAction(337);
        applyMutualEffect(target);
        calculateDamage(target, 337, param, 1, true);
        this.damage *= param;
        applyHit(target, -16711681, 2, 337);
        target.onDamaged();
        int elapsed = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
        GameScene.game.sendSkillCast(elapsed, this.kind, this.unitId, target.kind, target.unitId, 337, param, 0, 0, 0);
        GameScene.game.sendSkillHit(elapsed, this.kind, this.unitId, target.kind, target.unitId, this.attackMode, 337, param, 0, false, 2, this.damage, this.absorbedDamage, true);
        if (tryInteract(this, target, this.damage, 337, param)) {
            onHitLanded();
            onStatChange();
        }
        markCounterTarget(this, target);
        resolveInteraction(this, target);
    }

    private static void playCurseSound(Unit target) {
        attachEffect(Cast.getSkill(543).rangeMin, target.sceneNode);
        Game.playSound(10);
    }

    /**
     * Linear search of the first column; returns 0 both when the key is missing and when it maps
     * to 0.
     */
    protected static int findMappedValue(int classKey) {
        for (int i = 0; i < classValueTable.length; i++) {
            if (classKey == classValueTable[i][0]) {
                return classValueTable[i][1];
            }
        }
        return 0;
    }

    /**
     * Level 1 lasts 150000 ms, minus 30000 per level, so level 5 gives 30000.
     */
    private void castLightArea(int param, int targetX, int targetY) {
        addTimedAreaEffect(433, param, 1, 150000 - (param - 1) * 30000, targetX, targetY, 0, 0);
    }

    private void applyHealHit(int param, Unit target) {
        logAction(311);
        applyAuraEffect(target);
        calculateDamage(target, 311, param, 1, true);
        // Integer division halves the scaling and rounds down: levels 1 and 2 both give factor 1,
        // level 5 gives 3.
        this.damage *= (param + 1) / 2;
        applyHit(target, -16711681, 8, 311);
        target.onDamaged();
        int elapsed = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
        GameScene.game.sendSkillCast(elapsed, this.kind, this.unitId, target.kind, target.unitId, 311, param, 0, 0, 0);
        GameScene.game.sendSkillHit(elapsed, this.kind, this.unitId, target.kind, target.unitId, this.attackMode, 311, param, 0, false, 8, this.damage, this.absorbedDamage, true);
        if (tryInteract(this, target, this.damage, 311, param)) {
            onHitLanded();
            onStatChange();
        }
        markCounterTarget(this, target);
        resolveInteraction(this, target);
    }

    private static void playHealSound(Unit target) {
        attachEffect(5066, target.sceneNode);
        Game.playSound(8);
    }

    /**
     * Clears every matching marker, not just the first; the kind and param are narrowed to short
     * before comparing, as they are stored.
     */
    protected final void removeQueuedEntry(int kind, int param) {
        for (int i = 0; i < 10; i++) {
            if (markerKinds[i] == (short) kind && markerParams[i] == (short) param) {
                markerKinds[i] = 0;
                markerParams[i] = 0;
            }
        }
    }

    /**
     * Finished tasks are removed first; i-- re-examines the index because removal shifts the next
     * task into slot i.
     */
    protected final void tickPendingActions(int dt) {
        for (int i = 0; i < this.taskCount; i++) {
            if (this.taskState[i] == 2 && removeTask(i)) {
                i--;
            }
        }
        long now = System.currentTimeMillis();
        for (int i = 0; i < this.taskCount; i++) {
            if (this.taskState[i] == 0) {
                // A task becomes running on the first tick at or after its start time; elapsed
                // restarts at 0 so the trigger below fires.
                if (this.taskStartTime[i] <= now) {
                    this.taskState[i] = 1;
                    this.taskElapsed[i] = 0;
                }
            } else if (this.taskState[i] == 1) {
                // The skill's effect fires once, on the first running tick
                if (this.taskElapsed[i] == 0) {
                    short n = this.taskSkillId[i];
                    byte level = this.taskLevel[i];
                    short n2 = this.taskParamX[i];
                    short n3 = this.taskParamY[i];
                    Unit buffTarget = this.taskTarget[i];
                    if (n > 0) {
                        SkillData skillData = Cast.getSkill(n);
                        if (Cast.getSkillType(n) == 4) {
                            attachEffect(skillData.rangeMin, this.sceneNode);
                        }
                        if (n == 233) {
                            onSkill233();
                        } else if (n == 234) {
                            onSkill234();
                        } else if (n == 235) {
                            onSkill235();
                        } else if (n == 236) {
                            onSkill236();
                        } else if (n == 239) {
                            onSkill239();
                        } else if (n == 302) {
                            showSpellEffect(level, buffTarget);
                        } else if (n == 305) {
                            applySpellHit(level, buffTarget);
                        } else if (n == 308) {
                            applyPassiveEffect(buffTarget);
                        } else if (n == 333 || n == 816) {
                            queueItemUse(n, buffTarget);
                        } else if (n == 337 || n == 368) {
                            applyMutualEffect(buffTarget);
                        } else if (n == 338 || n == 369) {
                            onSkill338(n2, n3);
                        } else if (n == 332) {
                            onSkill332(n2, n3);
                        } else if (n == 307) {
                            applyEffect307(buffTarget);
                        } else if (n == 309) {
                            onSkill309(n2, n3);
                        } else if (n == 310) {
                            playSpellSound(buffTarget);
                        } else if (n == 303) {
                            applyEffect303(buffTarget);
                        } else if (n == 311) {
                            applyAuraEffect(buffTarget);
                        } else if (n == 404) {
                            Game.playSound(10);
                        } else if (n == 443) {
                            playDeathEffect(buffTarget);
                        } else if (n == 445) {
                            onSkill445(n2, n3);
                        } else if (n == 446) {
                            onSkill446(n2, n3);
                        } else if (n == 514) {
                            onSkill514();
                        } else if (n == 604) {
                            onSkill604();
                        } else if (n == 634) {
                            onSkill634();
                        } else if (n == 608) {
                            playHitSound(buffTarget);
                        } else if (n == 709) {
                            onSkill709();
                        } else if (n == 204) {
                            sendStatusMessage();
                        } else if (n == 331) {
                            onSkill331();
                        } else if (n == 341) {
                            showNearbyTiles();
                        } else if (n == 406) {
                            onSkill406();
                        } else if (n == 407) {
                            onSkill407();
                        } else if (n == 408) {
                            onSkill408();
                        } else if (n == 447) {
                            onSkill447();
                        } else if (n == 635) {
                            playEffectSound(buffTarget);
                        } else if (n == 746) {
                            onSkill746(n2, n3);
                        } else if (n == 543) {
                            playCurseSound(buffTarget);
                        } else if ((n == 800 || n == 801 || n == 802 || n == 803)
                                || (n == 810 || n == 811 || n == 812 || n == 813 || n == 814)) {
                            onSkillSeries800(n);
                        } else if (n == 804) {
                            applyItemEffect();
                        } else if (n == 805 || n == 806 || n == 807 || n == 808) {
                            onSkillSeries805(n);
                        } else if (n == 815) {
                            onSpecialSkill(n);
                        } else if (n == 817) {
                            onSpecialSkill(n);
                        } else if (n == 464 || n == 484) {
                            playHealSound(buffTarget);
                        } else if (n == 765) {
                            notifyTarget(buffTarget);
                        } else if (n == 365) {
                            Game.playSound(10);
                        } else if (n == 663) {
                            onSkill663();
                        } else if (n == 818) {
                            onSkill818();
                        }
                    }
                }
                // Elapsed is clamped to the duration so it never overshoots; state 2 makes the
                // task eligible for removal on the next tick.
                this.taskElapsed[i] += dt;
                if (this.taskDuration[i] <= this.taskElapsed[i]) {
                    this.taskElapsed[i] = this.taskDuration[i];
                    this.taskState[i] = 2;
                    short n5 = this.taskSkillId[i];
                    if (n5 == 266) {
                        // The follow-up action gets about 3/7 of the duration, e.g. 7000 ms gives
                        // 3000.
                        queueAction(n5, (int) (this.taskDuration[i] * 0.42857143F), null);
                    }
                }
            }
        }
    }

    /**
     * Returns true if any live area spell of the given id has a marked cell within min tiles
     * (Chebyshev distance) of this unit's tile.
     */
    protected final boolean hasTargetInRange(int effectType, int min) {
        int cx = this.getTileX();
        int cy = this.getTileY();
        HashIndex sprites = GameScene.cursor.entities;
        // The iteration block must be released on every exit path, including the early return
        // inside the loop.
        int block = sprites.allocate();
        AreaSpell areaSpell = (AreaSpell) sprites.findEntry(block, 8);
        while (areaSpell != null) {
            int wy;
            int wx;

            if (!areaSpell.isAlive()) {
                areaSpell = (AreaSpell) sprites.findEntry(block, 8);
                continue;
            }
            if (areaSpell.getSpellId() != effectType) {
                areaSpell = (AreaSpell) sprites.findEntry(block, 8);
                continue;
            }

            // Convert this unit's tile into the spell's 7x7 grid, where the spell's own tile sits
            // at index 3.
            int left = cx - areaSpell.getTileX() + 3;
            int top = cy - areaSpell.getTileY() + 3;

            // Outside the spell's 7x7 area
            if (left < 0 || 7 <= left || top < 0 || 7 <= top) {
                areaSpell = (AreaSpell) sprites.findEntry(block, 8);
                continue;
            }

            for (int i = -min; i <= min; i++) {
                for (int j = -min; j <= min; j++) {
                    wx = left + j;
                    wy = top + i;

                    // Neighbouring cells outside the grid are skipped rather than treated as miss,
                    // so a unit near the edge only checks the part that overlaps.
                    if (wx >= 0 && 7 > wx && wy >= 0 && 7 > wy
                            && areaSpell.getCell(wx, wy) > 0) {
                        sprites.release(block);

                        return true;
                    }
                }
            }

            areaSpell = (AreaSpell) sprites.findEntry(block, 8);
        }
        sprites.release(block);
        return false;
    }

    /**
     * Adds to a 10-slot ring buffer; when full, or when effects are suppressed and not forced, the
     * number is dropped. effectCount only grows if a sprite was obtained.
     */
    public final void queueEvent(int value, int color) {
        if ((Game.forceEffects || !GameScene.cursor.isEffectsSuppressed()) && 10 > this.effectCount) {
            int idx = (this.effectHead + this.effectCount) % 10;
            this.effectSprites[idx] = GameScene.obtainEffect();
            if (this.effectSprites[idx] != null) {
                // Opposite of the unit's facing direction
                int direction = (this.getDirection() + 4) % 8;
                ((ScoreCounter) this.effectSprites[idx]).start(value, direction, color);
                ++this.effectCount;
            }
        }
    }

    public final boolean hasEffectFlag(int index) {
        // Only kinds with either low bit set carry status effects; all others report false.
        return (this.kind & 3) > 0 && index >= 0 && 140 > index ? statusEffects[index] > 0 : false;
    }

    public final int getEffectValue(int index) {
        return (this.kind & 3) > 0 && index >= 0 && 140 > index ? (int) statusEffects[index] : 0;
    }

    public final boolean isStunned() {
        return System.currentTimeMillis() < this.stunEndTime;
    }

    /**
     * Returns false if already dead (action index 3), so the transition and grid position are
     * applied only once.
     */
    protected final boolean enterDeadState(int gridX, int gridY) {
        if (this.actionIndex == 3) {
            return false;
        }
        this.gridX = gridX;
        this.gridY = gridY;
        setAnimating(false);
        this.actionIndex = 3;
        return true;
    }

    public final void clearEffect(int index) {
        this.statusEffects[index] = (byte) 0;
        // Also clears the HUD icon, but only when this unit is the current slot record.
        if (this == SyncWorker.currentSlotRecord()) {
            Game.hud.statusIcons[index] = 0;
        }
    }

    /**
     * Ignored for dead units; for players it may also roll a critical on the pending hit.
     */
    public final void setPendingHit(int statusEffect, int damageDisplayTicks) {
        if (!isDead()) {
            this.hasPendingHit = true;
            this.pendingStatusEffect = statusEffect;
            this.pendingDisplayTicks = damageDisplayTicks;
            if (this.kind == 1 && ((PlayerUnit) this).rollCritical()) {
                ((PlayerUnit) this).criticalPending = true;
            }
        }
    }

    public final boolean isFrozen() {
        return System.currentTimeMillis() < this.freezeEndTime;
    }

    /**
     * Looks for a live, unlocked partner of the paired class within one tile in the same party who
     * wields a subtype 16 or 17 weapon, knows the skill and has mana; returns the first positive
     * power found, else 0.
     */
    public final int findAssistPower(int skillIndex, int baseValue) {
        if (this.kind == 2) {
            return 0;
        }
        int partyId = ((PlayerUnit) this).partyId;
        if (partyId <= 0) {
            return 0;
        }
        int classType = ((PlayerUnit) this).getClassType();
        HashIndex sprites = GameScene.cursor.entities;
        if (Cast.getSkill(skillIndex) == null) {
            return 0;
        }
        int cx = this.getTileX();
        int cy = this.getTileY();
        int block = sprites.allocate();
        PlayerUnit pl = (PlayerUnit) sprites.findEntry(block, 1);
        final int[] EXCLUDED_EFFECTS = {6, 56, 1, 2, 3, 7, 51};
        final int EXCLUDED_COUNT = EXCLUDED_EFFECTS.length;
        int power = 0;
        while (pl != null) {
            if (!pl.isAlive()) {
                pl = (PlayerUnit) sprites.findEntry(block, 1);
                continue;
            }
            int dx = pl.getTileX() - cx;
            int dy = pl.getTileY() - cy;
            if (1 < MathUtils.absInt(dx) || 1 < MathUtils.absInt(dy)) {
                pl = (PlayerUnit) sprites.findEntry(block, 1);
                continue;
            }
            if (((Unit) pl).currentHp <= 0) {
                pl = (PlayerUnit) sprites.findEntry(block, 1);
                continue;
            }
            // Only classes 15 and 16 assist each other
            boolean pairedClass = false;
            int plClass = pl.getClassType();
            if (classType == 15 && plClass == 16) pairedClass = true;
            if (classType == 16 && plClass == 15) pairedClass = true;
            if (!pairedClass) {
                pl = (PlayerUnit) sprites.findEntry(block, 1);
                continue;
            }
            if (partyId != pl.partyId) {
                pl = (PlayerUnit) sprites.findEntry(block, 1);
                continue;
            }
            if (pl.isBusy()) {
                pl = (PlayerUnit) sprites.findEntry(block, 1);
                continue;
            }
            if (pl.isActionLocked() || pl.isMovementLocked() || pl.isSkillLocked()) {
                pl = (PlayerUnit) sprites.findEntry(block, 1);
                continue;
            }
            boolean excluded = false;
            for (int j = 0; j < EXCLUDED_COUNT; j++) {
                if (pl.hasEffectFlag(EXCLUDED_EFFECTS[j])) {
                    excluded = true;
                    break;
                }
            }
            if (excluded) {
                pl = (PlayerUnit) sprites.findEntry(block, 1);
                continue;
            }
            int weaponId = pl.getEquippedWeaponId();
            if (weaponId <= 0) {
                pl = (PlayerUnit) sprites.findEntry(block, 1);
                continue;
            }
            int subtype = Item.getSubtype(weaponId);
            if (subtype != 16 && subtype != 17) {
                pl = (PlayerUnit) sprites.findEntry(block, 1);
                continue;
            }
            int skillLevel = getAssistSkillLevel(pl, skillIndex);
            if (skillLevel <= 0) {
                pl = (PlayerUnit) sprites.findEntry(block, 1);
                continue;
            }
            // Cost uses the average of the partner's skill level and baseValue, rounded down:
            // levels 3 and 4 cost as level 3.
            int manaCost = pl.getManaCost(skillIndex, (skillLevel + baseValue) / 2);
            if (((Unit) pl).currentMp < manaCost) {
                pl = (PlayerUnit) sprites.findEntry(block, 1);
                continue;
            }
            if (((Unit) pl).busyState != 0) {
                pl = (PlayerUnit) sprites.findEntry(block, 1);
                continue;
            }
            // Power is overwritten per candidate, so a zero or negative value from one partner
            // does not stop the search but may be returned if none follows.
            power = pl.computeAssistPower();
            if (power > 0) {
                break;
            }
            pl = (PlayerUnit) sprites.findEntry(block, 1);
        }
        sprites.release(block);
        return power;
    }

    protected abstract void updateState();

    protected abstract boolean checkDone();

    protected abstract boolean isReady();

    public abstract void onDamaged();

    protected abstract void onRespawn();

    protected abstract void onHitLanded();

    /**
     * Adds 20% of base attack per level: base 50 at level 3 gives 50*160/100 = 80. Kinds other
     * than 1 and 2 always give 0.
     */
    protected final int getLevelScaledPower(int param) {
        int base;
        if (this.kind == 1) {
            base = ((PlayerUnit) this).calculateAttack(false, false);
        } else if (this.kind == 2) {
            base = ((BattleUnit) this).getBaseAttack();
        } else {
            base = 0;
        }
        return base * (param * 20 + 100) / 100;
    }

    protected abstract void onStatChange();

}
