package app.roms.battle;

import app.roms.game.GameState;
import app.roms.game.Game;
import app.roms.game.GameScene;
import app.roms.scene.MathUtils;
import app.roms.scene.MatrixStack;
import app.roms.scene.Vector3;
import app.roms.view.GameView;
import java.lang.reflect.Array;

// Base class for battle units: static lookup tables, per-unit state and the skill handlers that apply effects.
public abstract class Unit extends Entity {
    protected static int statTickCount;
    protected static int statHitCount;
    protected static int statMissCount;
    protected static int statCritCount;
    protected static int statKillCount;
    protected static int statDeathCount;
    protected static boolean statsEnabled;
    protected static int statDamageDealt;
    protected static int statDamageTaken;
    protected static int statHealDone;
    protected static int statSkillUses;
    protected static int statItemUses;
    protected static int statMoveCount;
    protected static int statBlockCount;
    protected static int statDodgeCount;
    protected static int statCounterCount;
    protected static int statComboCount;
    protected static int statMaxCombo;
    protected static boolean statsDirty;
    protected static int statResetTime;
    protected static int sharedCooldown;
    protected static int sharedRange;
    protected static int sharedDelay;
    protected static int sharedSpeed;
    protected static int sharedRadius;
    protected static int sharedDuration;
    protected static int sharedInterval;
    protected static int sharedLevel;
    protected static int sharedPower;
    protected static int sharedCost;
    protected static int sharedBonus;
    protected static int sharedPenalty;
    protected static int sharedLimit;
    protected static int sharedOffsetX;
    protected static int sharedOffsetY;
    protected static int sharedWidth;
    protected static int sharedHeight;
    protected static int sharedScale;
    protected static int sharedAlpha;
    protected static int sharedColor;
    protected static int sharedFrame;
    protected static int sharedFrameCount;
    protected static int sharedFrameTime;
    protected static int sharedStep;
    protected static int sharedPhase;
    private static boolean initialized;
    private static int initCount;
    private static long lastUpdateTime;
    // Pairs of {item code, skill code}.
    private static int[][] itemSkillTable = {{465, 86}, {466, 87}, {469, 88}, {472, 89}, {475, 90}, {485, 91}, {486, 92}, {489, 93},
            {492, 94}, {495, 95}, {467, 96}, {468, 101}, {470, 111}, {471, 112}, {473, 113}, {474, 114}, {476, 115},
            {477, 116}, {487, 96}, {488, 101}, {490, 111}, {491, 112}, {493, 113}, {494, 114}, {496, 115}, {497, 116}};
    private static int[][] itemBonusTable = {{465, 0}, {466, 97}, {469, 98}, {472, 99}, {475, 100}, {485, 0}, {486, 102},
            {489, 103}, {492, 104}, {495, 105}};
    protected static final int[] TIER_ONE_CODES = {86, 87, 88, 89, 90};
    protected static final int[] TIER_TWO_CODES = {91, 92, 93, 94, 95};
    protected static final int[] EXTRA_CODES = {96, 101, 111, 112, 113, 114, 115, 116};
    private static final int[][] STATUS_EFFECTS = {{7, 5046}, {1, 5048}, {51, 5052}, {60, 15302}, {65, 10914}, {66, 10903},
            {86, 15800}, {91, 15800}, {132, 10672}};
    /**
     * Derived from the table, so adding a pair updates the count.
     */
    private static final int STATUS_EFFECT_COUNT = Unit.STATUS_EFFECTS.length;
    private static int[] slotTableIds = new int[32];
    private static int[] slotLevels = new int[32];
    private static int[] slotTableTimes = new int[32];
    private static int[] slotTargets = new int[32];
    private static int[] slotFlags = new int[32];
    private static int[] pendingType = new int[5];
    private static int[] pendingLevel = new int[5];
    private static int[] pendingValue = new int[5];
    private static Unit[] pendingSource = new Unit[5];
    private static int[] pendingX = new int[5];
    private static int[] pendingY = new int[5];
    private static Walker[] pendingWalkers = new Walker[5];
    private static boolean[] beamActive = new boolean[5];
    private static int[] beamType = new int[5];
    private static Vector3[] beamStart = new Vector3[5];
    private static int[] beamDuration = new int[5];
    private static int[] beamElapsed = new int[5];
    private static Vector3[] beamEnd = new Vector3[5];
    private static int[] beamLevel = new int[5];
    private static int historySize = 10;
    private static int[] historyCodes = new int[10];
    /**
     * Sized from historySize, which is 10 when initialised, matching historyCodes.
     */
    private static int[] historyTimes = new int[Unit.historySize];
    protected int targetX;
    protected int targetY;
    protected int targetDirection;
    protected int moveSpeed;
    protected int moveStep;
    protected int moveTimer;
    protected int healthRegen;
    protected boolean dying;
    public int level;
    public int experience;
    protected int frameIndex;
    protected int frameTimer;
    protected boolean visible;
    protected boolean selected;
    protected int slotIndex;
    protected int animState;
    protected int animTime;
    public int hp;
    private Walker effectHandle;
    private long lastActionTime;
    private long moveLockUntil;
    private int activeTaskCount;
    private int delayedCount;
    protected short actionPoints;
    protected short maxActionPoints;
    protected int energy;
    protected int attackRange;
    private int attackDelay;
    private int bonusPct;
    private int teamId;
    private int missCount;
    private boolean hasMoved;
    private int pendingMode;
    private int hitCount;
    private int hintStep;
    private int regenTimer;
    private int burnTicks;
    private Entity equippedItem;
    private int chargeLevel;
    private int actionStartTime;
    private boolean isMoving;
    private boolean actionDone;
    public int mp;
    private int comboStep;
    private int comboTimer;
    private int cacheIndex;
    private boolean cacheDirty;
    private Entity lastAttacker;
    private int lastAttackerType;
    private int lastAttackerId;
    private boolean silenced;
    private int stunTimer;
    private int silenceTimer;
    private int knockbackStep;
    private int shakeSteps;
    private int shakeDone;
    private int shakeX;
    private int shakeY;
    private long shakeTime;
    private long shakeEnd;
    private long flashTime;
    private long flashEnd;
    private int flashColor;
    private int flashAlpha;
    private boolean actedThisTurn;
    private boolean turnEnded;
    private int idleFrames;
    private int idleTimer;
    protected boolean autoMode;
    protected int autoTarget;
    protected boolean guarding;
    protected int attackRange2;
    protected int attackDirection;
    protected int attackMode;
    private boolean showHealthBar = true;
    private long[] buffEndTimes = new long[20];
    protected int[] buffIds = new int[20];
    protected short[] buffLevels = new short[20];
    private byte[] buffStacks = new byte[20];
    protected Unit[] buffSources = new Unit[20];
    private short[] buffValues = new short[20];
    private short[] buffBonus = new short[20];
    private int[] buffIntervals = new int[20];
    protected int[] buffTicks = new int[20];
    private long[] buffNextTicks = new long[20];
    private short[] buffIcons = new short[20];
    private byte[] buffKinds = new byte[20];
    private boolean[] buffHidden = new boolean[20];
    private short[] buffEffects = new short[20];
    private byte[] buffPriorities = new byte[20];
    protected short[] buffPower = new short[20];
    private Unit[] buffTargets = new Unit[20];
    private boolean[] debuffActive = new boolean[7];
    private long[] debuffEndTimes = new long[7];
    private short[] debuffLevels = new short[7];
    private byte[] debuffStacks = new byte[7];
    private Unit[] debuffSources = new Unit[7];
    private byte[] debuffKinds = new byte[7];
    private short[] debuffValues = new short[7];
    private short[] debuffEffects = new short[7];
    private long[] debuffNextTicks = new long[7];
    private boolean[] debuffHidden = new boolean[7];
    private boolean[] debuffResisted = new boolean[7];
    private byte[] skillLevels = new byte[140];
    private short[] cooldownIds = new short[10];
    private byte[] cooldownKinds = new byte[10];
    private int[] cooldownTimes = new int[10];
    private Walker[] auraWalkers = new Walker[3];
    private short[] queuedSkillIds = new short[10];
    private short[] queuedSkillLevels = new short[10];
    private StatusIcon[] queuedIcons = new StatusIcon[10];
    private int[] queuedDelays = new int[10];
    private int[] queuedTimes = new int[10];
    private Unit[] queuedTargets = new Unit[10];
    private int[] queuedX = new int[10];
    private int[] queuedY = new int[10];
    private int[] queuedDamage = new int[10];
    private int[] queuedRange = new int[10];
    private int[] queuedHits = new int[10];
    private int[] queuedFlags = new int[10];
    private int[] queuedColors = new int[10];
    private int[] queuedSequence = new int[10];
    private boolean[] summonActive = new boolean[6];
    private int[] summonLevels = new int[6];
    private int[] summonX = new int[6];
    private int[] summonY = new int[6];
    private int[] summonHp = new int[6];
    private int[] summonPower = new int[6];
    private int[] summonRange = new int[6];
    private int[] summonDirection = new int[6];
    private int[] summonState = new int[6];
    private long[] summonStartTimes = new long[6];
    private long[] summonEndTimes = new long[6];
    private long[] summonNextTicks = new long[6];
    private boolean[] linkActive = new boolean[5];
    private int[] linkTypes = new int[5];
    private Unit[] linkTargets = new Unit[5];
    private int[] linkValues = new int[5];
    private int[] linkTimes = new int[5];
    protected int comboHits = 0;
    protected int hitType = 2;
    private SpriteData[] savedStats = new SpriteData[1];
    private SpriteData baseStats = new SpriteData();
    private Trail[] trails = new Trail[10];
    private int[] trailIds = new int[10];
    private int[] trailTimes = new int[10];
    private boolean trailsEnabled = false;
    protected boolean hasShield = false;
    protected boolean hasReflect = false;
    protected boolean hasBarrier = false;
    protected int shieldValue = 0;
    protected int reflectValue = 0;
    protected int barrierValue = 0;
    protected short[] equipIds = new short[6];
    protected short[] equipLevels = new short[6];

    /** Status id that skillId puts on by itemSkillTable, or 0 if it has none. */
    protected static int getBuffStatusId(int skillId) {
        for (int i = 0; i < itemSkillTable.length; i++) {
            if (skillId == itemSkillTable[i][0]) {
                return itemSkillTable[i][1];
            }
        }
        return 0;
    }

    // Returns the item code paired with the given skill code, or 0 if none.
    public static int findItemForCode(int code) {
        int item;
        // Linear scan that returns the first pair whose skill code matches. Skill codes 96, 101
        // and 111 to 116 appear twice, so the earlier item code (467, 468, 470 and so on) wins
        // over 487 to 497.
        for (int i = 0; i < itemSkillTable.length; i++) {
            if (code == itemSkillTable[i][1]) {
                item = itemSkillTable[i][0];
                return item;
            }
        }
        // Reached when no pair matches; 0 means "no item".
        item = 0;
        return item;
    }

    private void castSkill435(int level, int x, int y) {
        // Duration falls by 30000 per level above 1: level 1 gives 150000, level 3 gives 90000,
        // and level 6 gives 0. A higher level would go negative.
        this.castArea(435, level, 1, 150000 - (level - 1) * 30000, x, y, 0, 0);
    }

    private void useSkill307(int level, Unit target) {
        this.logAction(307);
        this.launchSkill307Projectile(target);
        this.queueAttack(307, level, target, 0, 0, 500, 0, 0);
    }

    private static void playEffect765(Unit target) {
        playEffect(SkillTable.getSkill(765).rangeMin, target.position);
        Game.playSound(10);
    }

    private void castSkill436(int x, int y, int z) {
        // Same formula as castSkill435, with the first argument acting as the level: x = 2 gives
        // 120000.
        this.castArea(436, x, 1, 150000 - (x - 1) * 30000, y, z, 0, 0);
    }

    private void useSkill407(int level, Unit target) {
        this.logAction(407);
        this.scheduleAction(407, 0, null);
        this.healthRegen = this.getSkillPower(407);
        this.onRespawn();
        this.applyHitDetailed(target, 407, level, hitType, 0);
        this.applyHit(target, this.highlightColor(), this.attackDirection, 407);
        // Everything inside applies only when the hit produced a positive attackRange2. The action
        // and hit records below are written either way.
        if (this.attackRange2 > 0) {
            target.onDeath();
            if (tryInteract(this, target, this.attackRange2, 407, level)) {
                this.onHitLanded();
                this.onStatChange();
            }
            markCounterTarget(this, target);
            interruptIfHostile(this, target);
            applyMutualEffect(this, target);
            pairCombatants(this, target);
            // Base guard chance in hundredths of a percent: level 1 gives 1000 (10%), level 5
            // gives 1800. The value is then scaled against the target.
            int guardRate = scaleByDefense(((level - 1) * 2 + 10) * 100, target);
            int amount = scaleByArmor(30000, target);
            // Rolls 0..9999 against the scaled chance. The follow-up action is queued only if the
            // scaled amount is positive.
            if (amount > 0 && Game.random.nextInt(10000) < guardRate) {
                target.queueAction(8, 1, amount);
            }
        }
        // Milliseconds since the game's start time, truncated to int. The same tick is shared by
        // both records so they line up.
        int tick = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
        GameScene.game.recordAction(tick, this.kind, this.id, target.kind, target.id, 407, level, 0, 0, 0);
        GameScene.game.recordHit(tick, this.kind, this.id, target.kind, target.id, this.attackMode, 407, level, 0, false, this.attackDirection, this.attackRange2, hitResult, true);
    }

    private void castSkill437(int x, int y, int z) {
        // 25000 at level 1, minus 5000 per level: level 4 gives 10000.
        this.castArea(437, x, 1, 25000 - (x - 1) * 5000, y, z, 0, 0);
    }

    private void useSkill408(int level, Unit target) {
        this.logAction(408);
        this.scheduleAction(408, 0, null);
        this.healthRegen = this.getSkillPower(408);
        this.onRespawn();
        this.applyHitDetailed(target, 408, level, hitType, 0);
        this.applyHit(target, this.highlightColor(), this.attackDirection, 408);
        if (this.attackRange2 > 0) {
            target.onDeath();
            if (tryInteract(this, target, this.attackRange2, 408, level)) {
                this.onHitLanded();
                this.onStatChange();
            }
            markCounterTarget(this, target);
            interruptIfHostile(this, target);
            applyMutualEffect(this, target);
            pairCombatants(this, target);
            // Base chance of 1400 at level 1, plus 400 per level: level 3 gives 2200 (22%) before
            // scaling.
            int rateA = calcDodge(((level - 1) * 4 + 14) * 100, target);
            int rateB = scaleBySpeed(30000, target);
            if (rateB > 0 && Game.random.nextInt(10000) < rateA) {
                target.queueAction(7, 1, rateB);
            }
        }
        int tick = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
        GameScene.game.recordAction(tick, this.kind, this.id, target.kind, target.id, 408, level, 0, 0, 0);
        GameScene.game.recordHit(tick, this.kind, this.id, target.kind, target.id, this.attackMode, 408, level, 0, false, this.attackDirection, this.attackRange2, hitResult, true);
    }

    private void castSkill432(int x, int y, int z) {
        // 250000 minus 50000 per level above 1: level 3 gives 150000.
        this.castArea(432, x, 1, 250000 - 50000 * (x - 1), y, z, 0, 0);
    }

    private void useSkill447(int level, Unit target) {
        this.logAction(447);
        this.scheduleAction(447, 0, null);
        this.applyHitDetailed(target, 447, level, hitType, 0);
        this.applyHit(target, this.highlightColor(), this.attackDirection, 447);
        if (this.attackRange2 > 0) {
            target.onDeath();
            target.stepInDirection(SkillTable.getFacing(this.getTileX(), this.getTileY(), target.getTileX(), target.getTileY()), 3);
            if (tryInteract(this, target, this.attackRange2, 447, level)) {
                this.onHitLanded();
                this.onStatChange();
            }
            markCounterTarget(this, target);
            interruptIfHostile(this, target);
            applyMutualEffect(this, target);
            pairCombatants(this, target);
        }
        int tick = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
        GameScene.game.recordAction(tick, this.kind, this.id, target.kind, target.id, 447, level, 0, 0, 0);
        GameScene.game.recordHit(tick, this.kind, this.id, target.kind, target.id, this.attackMode, 447, level, 0, false, this.attackDirection, this.attackRange2, hitResult, true);
    }

    private void castSkill434(int x, int y, int z) {
        // Uses area mode 2 where the neighbouring casts use 1. Duration is 200000 minus 40000 per
        // level: level 2 gives 160000.
        this.castArea(434, x, 2, 200000 - 40000 * (x - 1), y, z, 0, 0);
    }

    private void useSkill406(int level, Unit target) {
        this.logAction(406);
        this.scheduleAction(406, 0, null);
        this.applyHitDetailed(target, 406, level, hitType, 0);
        this.applyHit(target, this.highlightColor(), this.attackDirection, 406);
        if (this.attackRange2 > 0) {
            target.onDeath();
            int facing = SkillTable.getFacing(this.getTileX(), this.getTileY(), target.getTileX(), target.getTileY());
            // A negative facing is skipped here. useSkill447 passes the facing to changeTile
            // without this check.
            if (facing >= 0) {
                target.stepInDirection(facing, 3);
            }
            if (tryInteract(this, target, this.attackRange2, 406, level)) {
                this.onHitLanded();
                this.onStatChange();
            }
            markCounterTarget(this, target);
            interruptIfHostile(this, target);
            applyMutualEffect(this, target);
            pairCombatants(this, target);
        }
        int tick = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
        GameScene.game.recordAction(tick, this.kind, this.id, target.kind, target.id, 406, level, 0, 0, 0);
        GameScene.game.recordHit(tick, this.kind, this.id, target.kind, target.id, this.attackMode, 406, level, 0, false, this.attackDirection, this.attackRange2, hitResult, true);
    }

    // ARGB color shown for a status code.
    public static int getStatusColor(int code) {
        // Fallback used only by the codes listed with no assignment of their own (6 and 56). Every
        // unlisted code gets -1 from the default branch.
        int color = -2130706433;
        switch (code) {
            case 1:
                color = -16711681;
                break;
            case 2:
                color = -47616;
                break;
            case 3:
                color = -12566400;
                break;
            case 5:
                color = -16744320;
                break;
            case 6:
            // Codes 6 and 56 keep the initial fallback color.
            case 56:
                break;
            case 8:
                color = -65281;
                break;
            case 22:
                color = -16777088;
                break;
            case 24:
                color = -14671840;
                break;
            case 25:
                color = -1065287808;
                break;
            case 61:
                color = -8323073;
                break;
            case 66:
                // One time in five this code yields -1. Otherwise it yields -3355393, so the color
                // varies from call to call.
                color = Game.random.nextInt(5) == 0 ? -1 : -3355393;
                break;
            case 68:
                color = -11579569;
                break;
            case 73:
                color = -16711681;
                break;
            case 132:
                color = -16777024;
                break;
            default:
                color = -1;
                break;
        }
        return color;
    }

    private void castSkill438(int level, int x, int y) {
        // Unlike the other casts, this duration grows with level: 20000 per level, so level 3
        // gives 60000.
        this.castArea(438, level, 2, (level - 1) * 20000 + 20000, x, y, 0, 0);
    }

    private void useSkill635(int level, Unit target) {
        this.logAction(635);
        this.playEffectSound(target);
        int tick = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
        GameScene.game.recordAction(tick, this.kind, this.id, target.kind, target.id, 635, level, 0, 0, 0);
        HashIndex index = GameScene.map.entityList;
        int slot = this.getEnemyMask();
        int originX = target.getTileX();
        int originY = target.getTileY();
        // The id from allocate() must be passed to release() once the loop ends. Every branch
        // advances through findEntry before continuing, so the loop always reaches release().
        int first = index.allocate();
        Unit other = (Unit) index.findEntry(first, slot);
        // Hit every eligible unit on the tiles around the target.
        while (other != null) {
            // For unitType 2 only the unit returned by SyncWorker.currentSlotRecord() is
            // considered. Every other entry is skipped, but the cursor still advances.
            if (this.kind == 2 && other != SyncWorker.currentSlotRecord()) {
                other = (Unit) index.findEntry(first, slot);
                continue;
            }
            if (!other.isActive()) {
                other = (Unit) index.findEntry(first, slot);
                continue;
            }
            // Units for which isFriendlyTo(other, 0) is true are skipped. Only non-friendly units
            // around the target take this hit.
            if (this.isFriendlyTo(other, 0)) {
                other = (Unit) index.findEntry(first, slot);
                continue;
            }
            int dx = other.getTileX() - originX;
            int dy = other.getTileY() - originY;
            // Chebyshev distance of at most 1 means the target's tile plus the eight tiles around
            // it, a 3x3 block. A unit at dx = 1, dy = -1 is hit; one at dx = 2 is not.
            if (1 >= MathUtils.absInt(dx) && 1 >= MathUtils.absInt(dy)) {
                this.applyHitDetailed(other, 635, level, 0, 0);
                this.applyHit(other, this.highlightColor(), this.attackDirection, 635);
                other.onDeath();
                if (this.attackRange2 > 0) {
                    if (tryInteract(this, other, this.attackRange2, 635, level)) {
                        this.onHitLanded();
                        this.onStatChange();
                    }
                    markCounterTarget(this, other);
                    interruptIfHostile(this, other);
                    applyMutualEffect(this, other);
                    pairCombatants(this, other);
                }
                GameScene.game.recordHit(tick, this.kind, this.id, other.kind, other.id, this.attackMode, 635, level, 0, false, this.attackDirection, this.attackRange2, hitResult, true);
                // Each branch fetches the next entry itself; leaving this out would spin on the
                // same unit forever.
                other = (Unit) index.findEntry(first, slot);
                continue;
            }
            other = (Unit) index.findEntry(first, slot);
        }
        // Frees the iteration id obtained from allocate().
        index.release(first);
    }

    public static int getSlotId(int index) {
        return slotTableIds[index];
    }

    protected final void playHitFeedback(int code, int extra) {
        // This value is overwritten in the code != 0 branch and used as is when code is 0. A
        // result of -1 falls back to sound 6 below.
        int rangeCode = Game.soundIdFor(code);
        int messageId;
        if (code != 0) {
            messageId = Game.effectIdFor(code);
            rangeCode = Game.soundIdFor(code);
        } else {
            // A zero code picks the message by unit type. Type 2 gets 5013; type 1 and every other
            // type get 5014.
            messageId = this.kind == 1 ? 5014 : this.kind == 2 ? 5013 : 5014;
        }
        playEffect(messageId, this.position);
        // These extra codes always play sound 7 and ignore rangeCode.
        switch (extra) {
            case 203:
            case 403:
            case 606:
            case 676:
            case 706:
                Game.playSound(7);
                break;
            default:
                if (rangeCode == -1) {
                    Game.playSound(6);
                    break;
                }
                Game.playSound(rangeCode);
                break;
        }
    }

    private void placeArea535(int level, int x, int y) {
        this.canAct(416);
        this.logAction(535);
        Game.playSound(10);
        // 4000 ms at level 1, plus 3000 per level: level 3 gives 10000.
        int duration = (level - 1) * 3000 + 4000;
        // 7x7 mask centred on (x, y): a rounded diamond with an empty outer ring. The same array
        // goes to both spawnObject and recordArea.
        byte[][] pattern = {{0, 0, 0, 0, 0, 0, 0}, {0, 0, 1, 1, 1, 0, 0}, {0, 1, 1, 1, 1, 1, 0}, {0, 1, 1, 1, 1, 1, 0}, {0, 1, 1, 1, 1, 1, 0}, {0, 0, 1, 1, 1, 0, 0}, {0, 0, 0, 0, 0, 0, 0}};
        int sequenceId = this.nextSequenceId();
        this.spawnObject(535, level, sequenceId, x, y, 0, 0, 0, pattern, duration);
        GameScene.game.recordArea(535, level, x, y, 0, 0, 0, sequenceId, duration, pattern);
        // Tile coordinates map to world units at 5 per tile, offset 2.5 to the tile centre.
        playEffect(15400, new Vector3((float) x * 5.0F + 2.5F, GameScene.map.getHeightAt((float) x * 5.0F + 2.5F, (float) y * 5.0F + 2.5F), (float) y * 5.0F + 2.5F));
    }

    private void useSkill604(int level, Unit target) {
        this.logAction(604);
        this.scheduleAction(604, 0, null);
        this.applyHitDetailed(target, 604, level, 1, 0);
        // A fixed direction 5 is used here and in the recorded hit, instead of attackDirection.
        this.applyHit(target, this.getTick(), 5, 604);
        if (this.attackRange2 > 0) {
            target.onDeath();
            if (tryInteract(this, target, this.attackRange2, 604, level)) {
                this.onHitLanded();
                this.onStatChange();
            }
            markCounterTarget(this, target);
            interruptIfHostile(this, target);
            // Base chance of 1400 plus 400 per level. The amount below grows by 30000 per level:
            // level 2 gives 60000 before armor scaling.
            int rateA = scaleByDefense(((level - 1) * 4 + 14) * 100, target);
            int amount = scaleByArmor((level - 1) * 30000 + 30000, target);
            if (amount > 0 && Game.random.nextInt(10000) < rateA) {
                target.queueAction(8, 1, amount);
            }
        }
        int tick = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
        GameScene.game.recordAction(tick, this.kind, this.id, target.kind, target.id, 604, level, 0, 0, 0);
        GameScene.game.recordHit(tick, this.kind, this.id, target.kind, target.id, this.attackMode, 604, level, 0, false, 5, this.attackRange2, hitResult, true);
    }

    public static int getSlotLevel(int index) {
        return slotLevels[index];
    }

    private static void spawnEffect309(int x, int y) {
        SkillData skill = SkillTable.getSkill(309);
        // Tile (x, y) becomes the world centre at x*5+2.5, z = y*5+2.5; y is then taken from the
        // terrain height there.
        Vector3 position = new Vector3((float) x * 5.0F + 2.5F, 0.0F, (float) y * 5.0F + 2.5F);
        position.y = GameScene.map.getHeightAt(position.x, position.z);
        playEffect(skill.rangeMin, position);
        Game.playSound(10);
    }

    private void placeArea545(int level, int x, int y) {
        this.canAct(416);
        this.logAction(545);
        Game.playSound(10);
        // 5000 ms at level 1, plus 1000 per level.
        int duration = (level - 1) * 1000 + 5000;
        // 7x7 plus-shaped mask: a three-wide cross spanning the full grid.
        byte[][] pattern = {{0, 0, 1, 1, 1, 0, 0}, {0, 0, 1, 1, 1, 0, 0}, {1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1}, {0, 0, 1, 1, 1, 0, 0}, {0, 0, 1, 1, 1, 0, 0}};
        int sequenceId = this.nextSequenceId();
        this.spawnObject(545, level, sequenceId, x, y, 0, 0, 0, pattern, duration);
        GameScene.game.recordArea(545, level, x, y, 0, 0, 0, sequenceId, duration, pattern);
        playEffect(15403, new Vector3((float) x * 5.0F + 2.5F, GameScene.map.getHeightAt((float) x * 5.0F + 2.5F, (float) y * 5.0F + 2.5F), (float) y * 5.0F + 2.5F));
    }

    private void useSkill634(int level, Unit target) {
        this.logAction(634);
        this.scheduleAction(634, 0, null);
        this.applyHitDetailed(target, 634, level, 1, 0);
        this.attackRange2 *= 8;
        // Passes a fixed ARGB color where the other handlers pass this.getTick().
        this.applyHit(target, -16711681, this.attackDirection, 634);
        if (this.attackRange2 > 0) {
            target.onDeath();
            if (tryInteract(this, target, this.attackRange2, 634, level)) {
                // Scales the attack range by 8 before applyHit, so every later use in this method
                // sees the enlarged value: the "> 0" check, tryInteract and the recorded hit.
                this.onHitLanded();
                this.onStatChange();
            }
            markCounterTarget(this, target);
            interruptIfHostile(this, target);
            // Base rate of 1200 plus 200 per level, compared against a 0..9999 roll.
            int rateA = calcEvadeChance(((level - 1) * 2 + 12) * 100, target);
            int rateB = calcHitChance(5000, target);
            if (rateB > 0 && Game.random.nextInt(10000) < rateA) {
                target.queueAction(1, 1, rateB);
            }
        }
        int tick = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
        GameScene.game.recordAction(tick, this.kind, this.id, target.kind, target.id, 634, level, 0, 0, 0);
        GameScene.game.recordHit(tick, this.kind, this.id, target.kind, target.id, this.attackMode, 634, level, 0, false, this.attackDirection, this.attackRange2, hitResult, true);
    }

    public static int getSlotTime(int index) {
        return slotTableTimes[index];
    }

    private static void spawnWalker338(int x, int y) {
        SkillData skill = SkillTable.getSkill(338);
        Walker walker = GameScene.map.spawnEffect(2, skill.rangeMin);
        // spawnWalker may return null; in that case only the sound plays.
        if (walker != null) {
            walker.setLoop(false);
            // The walker expires 1400 ms after spawning and is created hidden.
            walker.setDeadline(System.currentTimeMillis() + 1400L);
            walker.setTile(x, y);
        }
        Game.playSound(10);
    }

    private void warpTo(int level, int x, int y) {
        // Only runs for unitType 1, which is cast to Unit2. The level argument doubles as the
        // skill id passed to castAreaSpell, logAction and castTimedSpell.
        if (this.kind == 1 && ((Unit2) this).castAreaSpell(level)) {
            this.logAction(level);
            // The adjusted distance is also used as the new direction and sent to recordMove.
            int distance = SkillTable.getAdjustedDistance(this.getTileX(), this.getTileY(), x, y);
            this.setTargetTile(x, y);
            this.setCell(x, y);
            this.setFacing(distance);
            this.refreshPosition();
            ((Unit2) this).updateTransform();
            GameScene.game.recordMove(this.kind, this.id, x, y, distance);
            ((Unit2) this).removeFromPlayer(((Unit2) this).castTimedSpell(level));
            // Blocks movement for 2000 ms after the warp.
            this.moveLockUntil = System.currentTimeMillis() + 2000L;
        }
    }

    private void useSkill514(int level, Unit target) {
        this.logAction(514);
        this.scheduleAction(514, 0, null);
        this.onHit(target, 514, level, 1, true);
        // Direction 0 is used instead of attackDirection, matching the 0 in recordHit.
        this.applyHit(target, this.getTick(), 0, 514);
        target.onDeath();
        // No attackRange2 > 0 guard in this handler: the interaction and counter steps always run.
        if (tryInteract(this, target, this.attackRange2, 514, level)) {
            this.onHitLanded();
            this.onStatChange();
        }
        markCounterTarget(this, target);
        interruptIfHostile(this, target);
        int tick = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
        GameScene.game.recordAction(tick, this.kind, this.id, target.kind, target.id, 514, level, 0, 0, 0);
        GameScene.game.recordHit(tick, this.kind, this.id, target.kind, target.id, this.attackMode, 514, level, 0, false, 0, this.attackRange2, hitResult, true);
        // Checked after both records are written, so the queued action follows the logged hit.
        if (target.hasEffectFlag(46)) {
            target.queueAction(46, 0, 0);
        }
    }

    public static int getSlotTarget(int index) {
        return slotTargets[index];
    }

    protected static int baseAttack;
    protected static int baseDefense;
    protected static int activeSpellCount;
    protected static int activeBuffCount;
    protected static int bonusDamage;
    protected static boolean isShielded;
    protected static int attackBonus;
    protected static final int[] frameIds = {86, 87, 88, 89, 90};
    protected static final int[] effectFrameIds = {91, 92, 93, 94, 95};
    protected static final int[] animationFrames = {96, 101, 111, 112, 113, 114, 115, 116};

    private static int[] logTarget = new int[32];

    protected int tileY;
    protected int damageTaken;
    protected int effectValue;
    protected int absorbedDamage;
    public int targetIndex;
    public int combatTarget;
    protected int animationId;
    protected int lastDamage;
    protected int[] slotIds = new int[20];
    protected short[] friendTypes = new short[20];
    protected Unit[] allies = new Unit[20];
    protected int[] auraIds = new int[20];
    protected short[] auraLevels = new short[20];
    protected int actionIndex = 0;
    protected int maxActions = 2;

    private static void showSkill332Effect(int code, int count) {
        SkillData skill = SkillTable.getSkill(332);
        // Tiles are 5 units wide, so +2.5 puts the effect at the tile centre; the height is then
        // sampled from the terrain.
        Vector3 pos = new Vector3(code * 5.0F + 2.5F, 0.0F, count * 5.0F + 2.5F);
        pos.y = GameScene.map.getHeightAt(pos.x, pos.z);
        playEffect(skill.rangeMin, pos);
        Game.playSound(8);
    }

    private void castSkill272(int code, int level, int mode) {
        // Mode 0 switches status 70 on for three minutes and mode 1 clears it; any other mode does
        // nothing.
        if (mode == 0) {
            setFlag(code, false);
            queueAction(70, level, 180000);
            logAction(272);
        } else if (mode == 1) {
            queueAction(70, 0, 0);
        }
    }

    private void castSkill608(int code, Unit target) {
        logAction(608);
        scheduleAction(608, 0, target);
        applyHitDetailed(target, 608, code, 0, 0);
        applyHit(target, highlightColor(), 2, 608);
        target.onDeath();

        if (tryInteract(this, target, lastDamage, 608, code)) {
            onHitLanded();
            onStatChange();
        }

        markCounterTarget(this, target);
        interruptIfHostile(this, target);
        applyMutualEffect(this, target);
        pairCombatants(this, target);

        if (lastDamage > 0) {
            // The base stun chance of 2000 out of 10000 (20%) is adjusted for the target. A stun
            // is applied only on a hit that does damage and when the computed duration is
            // positive.
            int hitChance = calcAccuracy(2000, target);
            int speed = calcSpeedScore(target);
            if (speed > 0 && Game.random.nextInt(10000) < hitChance) {
                target.queueAction(24, 1, speed);
            }
        }

        // Elapsed time since the connection's start is cut to int, so it overflows after about
        // 24.8 days.
        int elapsed = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
        GameScene.game.recordAction(elapsed, kind, id, target.kind, target.id, 608, code, 0, 0, 0);
        GameScene.game.recordHit(elapsed, kind, id, target.kind, target.id, attackMode, 608, code, 0, false, 2, lastDamage, absorbedDamage, true);

    }

    public static int getLogTarget(int index) {
        return logTarget[index];
    }

    private static void showTileEffect(int code, int count) {
        Vector3 pos = new Vector3(code * 5.0F + 2.5F, 0.0F, count * 5.0F + 2.5F);
        pos.y = GameScene.map.getHeightAt(pos.x, pos.z);

        playEffect(SkillTable.getSkill(445).rangeMin, pos);
        Game.playSound(9);
    }

    private void castSkill268(int code, int level, int mode) {
        if (mode == 0) {
            setFlag(code, false);
            queueAction(71, level, 300000);
            logAction(268);
        } else if (mode == 1) {
            queueAction(71, 0, 0);
        }
    }

    private void castSkill310(int code, Unit target) {
        logAction(310);
        scheduleAction(310, 0, target);

        int elapsed = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
        GameScene.game.recordAction(elapsed, kind, id, target.kind, target.id, 310, code, 0, 0, 0);

        HashIndex unitMap = GameScene.map.entityList;
        int px = target.getTileX();
        int py = target.getTileY();
        int layer = getEnemyMask();
        int count = 0;

        // First pass counts the units around the target; the count feeds the splash damage.
        int hi = unitMap.allocate();
        for (Unit other = (Unit) unitMap.findEntry(hi, layer); other != null; other = (Unit) unitMap.findEntry(hi, layer)) {
            // When this unit is of type 2, only the local player is ever counted or hit.
            if (kind == 2 && other != SyncWorker.currentSlotRecord()) {
                continue;
            }
            if (!other.isAlive()) {
                continue;
            }
            if (isFriendlyTo(other, 0)) {
                continue;
            }
            int dx = other.getTileX() - px;
            int dy = other.getTileY() - py;
            if (MathUtils.absInt(dx) <= 1 && MathUtils.absInt(dy) <= 1) {
                count++;
            }
        }

        unitMap.release(hi);

        // With no enemy in the 3x3 block around the target, no damage is dealt and the second pass
        // is skipped, though the skill use has already been sent.
        if (count <= 0) {
            return;
        }

        int hi2 = unitMap.allocate();
        for (Unit other = (Unit) unitMap.findEntry(hi2, layer); other != null; other = (Unit) unitMap.findEntry(hi2, layer)) {
            if (kind == 2 && other != SyncWorker.currentSlotRecord()) {
                continue;
            }
            if (!other.isAlive()) {
                continue;
            }
            if (isFriendlyTo(other, 0)) {
                continue;
            }
            int dx = other.getTileX() - px;
            int dy = other.getTileY() - py;
            if (MathUtils.absInt(dx) > 1 || MathUtils.absInt(dy) > 1) {
                continue;
            }

            // Each hit is computed with the total count from the first pass, so both passes must
            // apply exactly the same filters or the count won't match the units hit.
            onHit(other, 310, code, count, false);
            applyHit(other, highlightColor(), 8, 310);
            other.onDeath();

            GameScene.game.recordHit(elapsed, kind, id, other.kind, other.id, attackMode, 310, code, 0, false, 8, lastDamage, absorbedDamage, true);

            if (tryInteract(this, other, lastDamage, 310, code)) {
                onHitLanded();
                onStatChange();
            }

            markCounterTarget(this, other);
            interruptIfHostile(this, other);
        }
        unitMap.release(hi2);
    }

    private void sendSkillCommand(int code, int level) {
        logAction(code);
        GameScene.sendCommand(3, new String[] {Integer.toString(1), Integer.toString(code), Integer.toString(level)});
    }

    private void castSkill371(int code, int level, int mode) {
        castTileSpell(371, code, level, mode);
    }

    private void castSkill602(int code, Unit target) {
        if (kind == 1 && target.kind == 2) {
            SkillData skill = SkillTable.getSkill(602);

            BattleUnit bu = (BattleUnit) target;

            logAction(602);

            ItemData item = BattleUnit.getMonsterData(bu.typeId);
            int attackPower = ((Unit2) this).getDexterity();
            int itemPower = item.level;

            if (bu.hasEffectFlag(26)) {
                app.roms.game.MessageBox.showOne("スティール失敗");
                return;
            }
            if ((item.flags & 0x20) > 0) {
                app.roms.game.MessageBox.showOne("スティール失敗");
                return;
            }
            // The steal threshold grows with the dexterity lead over the item level and with the
            // skill code; for example dexterity 50, level 30, code 3 gives (20)/2 + 18 + 5 = 33. A
            // negative threshold fails at once.
            int threshold = (attackPower - itemPower) / 2 + code * 6 + 5;
            if (threshold < 0) {
                app.roms.game.MessageBox.showOne("スティール失敗");
                return;
            }

            short stolenItem = 0;
            int success = 0;


            // The nine drop slots are tried in order and the first roll that succeeds wins, so
            // earlier slots are favoured. A slot's chance is its drop rate scaled by threshold/100
            // out of 10000, plus one, so even a zero rate has a 1-in-10000 chance.
            for (int i = 0; i < 9; i++) {
                stolenItem = item.dropItemIds[i];
                if (stolenItem > 0) {
                    int chance = item.dropRates[i] * threshold / 100;
                    if (Game.random.nextInt(10000) < chance + 1) {
                        success = 1;
                        break;
                    }
                }
            }
            if (success == 1) {
                app.roms.game.MessageBox.showOne("スティール成功");

                GameScene.game.sendItemUse(stolenItem, 1, 1);
                // Status 26 marks the monster as stolen from; the check above makes every later
                // attempt on it fail.
                bu.queueAction(26, 1, 0);
            } else {
                app.roms.game.MessageBox.showOne("スティール失敗");
                return;
            }

            playEffect(skill.rangeMin, position);
            GameScene.game.sendEffect(kind, id, skill.rangeMin, 1);
            Game.playSound(8);
        }
    }

    protected static int computeDelayFactor(int level) {
        // Integer division at both steps. For level 0 the inner term is 2500 and the result 4000,
        // and the result grows as level rises. A level of 2000 divides by zero, and levels near
        // 2000 drop the inner term to zero and divide by zero too.
        return 10000000 / (5000000 / (2000 - level));
    }

    private static void showSkill746Effect(int code, int count) {
        SkillData skill = SkillTable.getSkill(746);
        Vector3 pos = new Vector3(code * 5.0F + 2.5F, 0.0F, count * 5.0F + 2.5F);
        pos.y = GameScene.map.getHeightAt(pos.x, pos.z);
        playEffect(skill.rangeMin, pos);
        Game.playSound(8);
    }

    private void castSkill373(int code, int level, int mode) {
        castTileSpell(373, code, level, mode);
    }

    private void castSkill306(int code, Unit target) {
        SkillData skill = SkillTable.getSkill(306);
        // The base chance is (code - 1) * 4 + 24 percent, scaled to the 10000 roll and then
        // adjusted against the target; code 1 gives 2400.
        int prob = calcMagicDamage(((code - 1) * 4 + 24) * 100, target);

        int vanish = 0;
        if (Game.random.nextInt(10000) < prob) {
            target.queueAction(22, 1, 5000);
            vanish = 1;
        }
        // Effect 415 is cancelled whenever the code is 5 or below, and at higher codes only when
        // the vanish roll succeeds.
        if (code <= 5 || vanish == 1) {
            canAct(415);
        }

        logAction(306);
        playEffect(skill.rangeMin, target.position);
        GameScene.game.sendEffect(target.kind, target.id, skill.rangeMin, 1);
        Game.playSound(8);
    }

    private void castPartyBuff(int skillId, int level) {
        SkillData skill = SkillTable.getSkill(skillId);

        // Each level adds 30 seconds. Skill 737 adds 10%, so level 3 gives 90000, or 99000 with
        // 737.
        int duration = level * 30000;

        if (this.kind == 1 && ((Unit2) this).getUpgradeLevel(737) > 0) {
            // Integer math; the 10% bonus is rounded down before it is added.
            duration = duration * 10 / 100 + duration;
        }
        queueAction(skillId == 753 ? 131 : 38, level, duration);

        int party = 0;

        if (this.kind == 1) {
            party = ((Unit2) this).partyId;
        }
        if (party > 0) {
            HashIndex map = GameScene.map.entityList;
            int hi = map.allocate();
            for (Unit2 friend = (Unit2) map.findEntry(hi, 1); friend != null; friend = (Unit2) map.findEntry(hi, 1)) {
                if (!friend.isAlive()) {
                    continue;
                }
                if (this == friend) {
                    continue;
                }
                if (party != friend.partyId) {
                    continue;
                }
                if (isWithinRange(friend.getMapId(), friend.getTileX(), friend.getTileY())) {
                    // The duration is rebuilt for each party member so one member's 737 bonus
                    // never carries over to the next.
                    duration = level * 30000;
                    if (friend.getUpgradeLevel(737) > 0) {
                        duration = duration * 10 / 100 + duration;
                    }
                    // Party members always get status 38, even when the caster used 753 and got
                    // status 131 itself.
                    friend.queueAction(38, level, duration);

                    playEffect(skill.rangeMin, friend.position);
                    GameScene.game.sendEffect(friend.kind, friend.id, skill.rangeMin, 1);
                }
            }
            map.release(hi);
        }
        logAction(skillId);
        playEffect(skill.rangeMin, position);
        GameScene.game.sendEffect(kind, id, skill.rangeMin, 1);
        Game.playSound(8);
    }

    private void castSkill375(int code, int level, int mode) {
        castTileSpell(375, code, level, mode);
    }

    private void castSkill531(int code, Unit target) {
        if (target != null) {
            SkillData skill = SkillTable.getSkill(531);
            target.queueAction(43, code, 60000);

            logAction(531);
            playEffect(skill.rangeMin, target.position);
            GameScene.game.sendEffect(target.kind, target.id, skill.rangeMin, 1);
            Game.playSound(10);
        }
    }

    private void castSkill376(int level, int x, int y) {
        canAct(414);
        canAct(416);
        clearFinishedEffects();
        logAction(376);
        Game.playSound(10);

        int time = 120000 + 45000 * level;
        // A full 7x7 footprint centred on (x, y); the same grid, key and time go to spawnObject
        // and to the server so both sides agree.
        byte[][] grid = new byte[7][7];
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 7; j++) {
                grid[i][j] = 1;
            }
        }
        int key = nextSequenceId();
        spawnObject(376, level, key, x, y, 0, 0, 0, grid, time);
        GameScene.game.recordArea(376, level, x, y, 0, 0, 0, key, time, grid);

        playEffect(10757, new Vector3(x * 5.0F + 2.5F, GameScene.map.getHeightAt(x * 5.0F + 2.5F, y * 5.0F + 2.5F), y * 5.0F + 2.5F));
    }

    private void castSkill532(int code, Unit target) {
        if (target != null) {
            SkillData skill = SkillTable.getSkill(532);

            // The duration shrinks with code: 30000 at code 1, 10000 at code 3, and zero or below
            // from code 4 up.
            target.queueAction(44, code, 30000 - (code-1) * 10000);

            logAction(532);
            playEffect(skill.rangeMin, target.position);
            GameScene.game.sendEffect(target.kind, target.id, skill.rangeMin, 1);
            Game.playSound(10);
        }
    }

    private static boolean isObjectNearby(int x, int y) {
        HashIndex map = GameScene.map.entityList;

        int hi = map.allocate();
        for (Entity obj = map.findEntry(hi, 3); obj != null; obj = map.findEntry(hi, 3)) {
            if (!obj.isAlive()) {
                continue;
            }
            int dist_x = obj.getTileX() - x;
            int dist_y = obj.getTileY() - y;

            // The iteration must be ended before the early return, as on the normal exit below, so
            // every allocate is matched by one release.
            if (MathUtils.absInt(dist_x) <= 1 && MathUtils.absInt(dist_y) <= 1) {
                map.release(hi);
                return true;
            }
        }
        map.release(hi);
        return false;
    }

    private void castSkill764(int level, int x, int y) {
        consumeItem(856, 1);
        logAction(764);

        Game.playSound(10);

        int expire = 40000 + (level - 1) * 5000;
        byte[][] shape = new byte[7][7];

        // Only the centre 3x3 of the 7x7 shape is set; index 3 is the centre cell.
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                shape[dy +3][dx+3] = 1;
            }
        }
        int key = nextSequenceId();
        spawnObject(764, level, key, x, y, 0, 0, 0, shape, expire);
        GameScene.game.recordArea(764, level, x, y, 0, 0, 0, key, expire, shape);
    }

    private void castSkill533(int code, Unit target) {
        if (target != null) {
            consumeItem(72, 1);
            if (target.kind == 1) {
                SkillData skill = SkillTable.getSkill(533);
                target.queueAction(45, code, 60000 + (code - 1) * 30000);

                logAction(533);
                playEffect(skill.rangeMin, target.position);
                GameScene.game.sendEffect(target.kind, target.id, skill.rangeMin, 1);

                Game.playSound(10);
            } else if (target.kind == 2 && (target.getClassId() == 9 || target.getWeaponType() == 6)) {
                applyRetaliation(target, 533, code);
                applyHit(target, highlightColor(), 6, 533);
                if (lastDamage > 0) {
                    target.onDeath();
                    tryInteract(this, target, lastDamage, 533, code);
                    markCounterTarget(this, target);
                    interruptIfHostile(this, target);
                }
                int elapsed = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
                GameScene.game.recordAction(elapsed, kind, id, target.kind, target.id, 533, code, 0, 0, 0);
                GameScene.game.recordHit(elapsed, kind, id, target.kind, target.id, attackMode, 533, code, 0, false, 6, lastDamage, absorbedDamage, false);
            }
        }
    }

    // A tile is free when no skill-330 area lies within two tiles and no object stands next to it.
    private static boolean isTileFree(int x, int y) {
        boolean inside = false;
        HashIndex map = GameScene.map.entityList;
        int hi = map.allocate();
        for (AreaSpell aso = (AreaSpell) map.findEntry(hi, 8); aso != null; aso = (AreaSpell) map.findEntry(hi, 8)) {
            if (!aso.isActive()) {
                continue;
            }
            int id = aso.getSpellId();
            int dx = aso.getTileX() - x;
            int dy = aso.getTileY() - y;
            // Only live areas of skill 330 whose centre is within two tiles on both axes (a 5x5
            // block) count as occupying the tile.
            if (id != 330 || MathUtils.absInt(dx) > 2 || MathUtils.absInt(dy) > 2) {
                continue;
            }
            // The iteration is ended here before breaking out, so the check below ends it only
            // when the loop ran to completion; ending it twice or not at all is avoided by the
            // inside flag.
            map.release(hi);
            inside = true;
            break;
        }
        if (!inside) {
            map.release(hi);
        }

        return !inside && !isObjectNearby(x, y);
    }

    private static void showSkill446Effect(int x, int y) {
        SkillData skill = SkillTable.getSkill(446);
        Vector3 pos = new Vector3(x * 5.0F + 2.5F, 0.0F, y * 5.0F + 2.5F);
        pos.y = GameScene.map.getHeightAt(pos.x, pos.z);
        playEffect(skill.rangeMin, pos);
        Game.playSound(20);
        playEffect(skill.rangeMax, pos);
    }

    private void castSkill762(int code, int level, int mode) {
        logAction(762);
        Game.playSound(10);
        GameScene.game.sendSkill762(code, level, mode);
    }

    private void castSkill539(int code, Unit target) {
        if (target != null && kind == 1 && target.kind == 1) {
            SkillData skill = SkillTable.getSkill(539);

            if (target == this) {
                if (target.kind == 1) {
                    ((Unit2) target).applySkill539(code);
                }
            } else {
                GameScene.game.sendSkillNotice(((Unit2)this).getPlayerId(), ((Unit2)target).getPlayerId(), 539, code);
            }

            logAction(539);
            playEffect(skill.rangeMin, target.position);
            GameScene.game.sendEffect(target.kind, target.id, skill.rangeMin, 1);
            Game.playSound(10);
        }
    }

    private void castSkill568(int code, int level) {
        // Nothing happens unless a player unit holds the item; the item is used after the status
        // is set.
        if (kind == 1 && ((Unit2) this).isInRange(code)) {
            int duration = (level - 1) * 200 + 500;
            queueAction(68, 1, duration);
            logAction(568);
            ((Unit2) this).useItem(GameState.findItemSlot(code));
        }
    }

    private void castSkill766(int code, int level, int mode) {
        logAction(766);

        Game.playSound(10);
        GameScene.game.sendSkill766(code, level, mode);
    }

    private void castSkill542(int code, Unit target) {
        if (target != null) {
            SkillData skill = SkillTable.getSkill(542);

            // 30 seconds plus 5 per code above 1, capped at 60 seconds from code 7 on; for example
            // code 4 gives 45000.
            int duration = (code - 1) * 5000 + 30000;
            if (7 <= code) {
                duration = 60000;
            }

            int random = Game.random.nextInt(10000);
            // The percent chance falls with the target's vitality and an eighth of its luck, and
            // rises with a fifteenth of the caster's base level. It is scaled by 100 for the 10000
            // roll.
            int prob = (100 - (target.getVitality() + target.getLuck() / 8)) + getLevel() / 15;
            prob = calcDodge(prob * 100, target);
            duration = scaleBySpeed(duration, target);

            if (target.kind == 1) {
                // A target already under status 7 has it removed instead of renewed, so casting
                // again toggles it off.
                if (target.hasEffectFlag(7)) {
                    target.queueAction(7, 0, 0);
                } else if (duration > 0 && random < prob) {
                    target.queueAction(7, code, duration);
                }
            } else if (target.kind == 2) {
                BattleUnit bu = (BattleUnit) target;
                ItemData item = BattleUnit.getMonsterData(bu.typeId);
                // Monsters with flag 0x20 in their data are immune to both stealing and this
                // status.
                if ((item.flags & 0x20) == 0) {
                    bu.onDeath();
                    if (bu.hasEffectFlag(7)) {
                        bu.queueAction(7, 0, 0);
                    } else if (duration > 0 && random < prob) {
                        bu.queueAction(7, code, duration);
                        bu.cancelAction();
                    }
                }
            }
            logAction(542);
            playEffect(skill.rangeMin, target.position);
            GameScene.game.sendEffect(target.kind, target.id, skill.rangeMin, 1);
            Game.playSound(10);
        }
    }

    // Returns 0 when already within range, 1 after stepping along the path into range, -1 when no path leads there.
    private int moveWithinRange(int range, int x, int y) {
        // Moving is only attempted when the Chebyshev distance to (x, y) exceeds range; otherwise
        // the unit stays put and 0 comes back.
        if (range < PathFinder.chebyshevDistance(this.cellX, this.cellY, x, y)) {
            SpriteData[] pathSlot = new SpriteData[]{new SpriteData()};

            if (findPath(pathSlot, x, y)) {
                int sx = this.cellX;
                int sy = this.cellY;
                SpriteData path = pathSlot[0];
                // The path is walked one step at a time from the current cell, and the unit moves
                // to the first cell that lands within range of the goal, not to the path's end. A
                // negative direction code in the path aborts with -1.
                for (int i = 0; i < path.mapX; i++) {
                    if (path.cells[i] < 0) return -1;
                    sx += PathFinder.dirDx[path.cells[i]];
                    sy += PathFinder.dirDy[path.cells[i]];
                    if (PathFinder.chebyshevDistance(x, y, sx, sy) <= range) {
                        moveTo(sx, sy);
                        return 1;
                    }
                }
            }
            // Reached both when no path is found and when the whole path is walked without any
            // cell coming within range.
            return -1;
        }
        return 0;
    }

    private void castSkill278(int code, int mode) {
        if (mode == 0) {
            queueAction(72, code, 300000);
            logAction(278);
        } else if (mode == 1) {
            queueAction(72, 0, 0);
        }
    }

    private void castSkill543(int code, Unit target) {
        logAction(543);
        scheduleAction(543, 0, target);

        if (target != null) {
            int elapsed = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());

            GameScene.game.recordAction(elapsed, kind, id, target.kind, target.id, 543, code, 0, 0, 0);

            applyRetaliation(target, 543, code);
            applyHit(target, -16711681, attackDirection, 543);

            if (lastDamage > 0) {
                if (tryInteract(this, target, lastDamage, 543, code)) {
                    onHitLanded();
                    onStatChange();
                }

                markCounterTarget(this, target);
                interruptIfHostile(this, target);

                target.onDeath();
            }
            GameScene.game.recordHit(elapsed, kind, id, target.kind, target.id, attackMode, 543, code, 0, false, attackDirection, lastDamage, absorbedDamage, true);
        }
    }

    private void castTimedBuff(int code, int level) {
        SkillData skill = SkillTable.getSkill(code);
        SkillData effectSkill = SkillTable.getSkill(code);

        playEffect(effectSkill.rangeMin, position);
        GameScene.game.sendEffect(kind, id, effectSkill.rangeMin, 1);
        Game.playSound(9);

        // Level picks its entry from levelDurations, so it must be 1 or higher and no greater than
        // the table length.
        queueAction(73, level, skill.levelValues[level - 1]);
        // Always reported as skill 275, whatever code was cast.
        logAction(275);
    }

    private void castSkill544(int code, Unit target) {
        if (target != null) {
            // Status 2 blocks the skill outright; status 3 skips it quietly, and in both cases no
            // use is recorded.
            if (target.hasEffectFlag(2)) return;
            if (!target.hasEffectFlag(3)) {
                SkillData skill = SkillTable.getSkill(544);

                target.queueAction(50, code, 0);

                logAction(544);
                playEffect(skill.rangeMin, target.position);
                GameScene.game.sendEffect(target.kind, target.id, skill.rangeMin, 1);

                Game.playSound(10);
            }
        }
    }

    private static boolean[] pendingUsed = new boolean[5];
    private static Unit[] pendingTarget = new Unit[5];
    private static int[] pendingDelay = new int[5];
    private static int[] pendingElapsed = new int[5];
    private static Walker[] pendingEffect = new Walker[5];
    private static boolean[] slotUsed = new boolean[5];
    private static int[] slotTimes = new int[5];
    private static Vector3[] slotSounds = new Vector3[5];
    private static int[] slotOffsets = new int[5];
    private static int[] slotTicks = new int[5];
    private static Vector3[] slotEffects = new Vector3[5];
    private static int[] slotDirections = new int[5];

    protected static int baseMana;
    protected static int baseAttack3;
    private static long lastActionTime2;

    protected boolean canMove;
    protected boolean canAttack;
    protected int hitKind;
    protected int defenseBonus;
    protected boolean stunned;
    public int targetId;
    public int targetSide;
    protected int homeX;
    protected int homeY;
    private int comboCount;
    protected int linkRequestId;
    protected int linkedPlayerId;
    private int animationStep;
    private int mana;
    protected int maxMana;
    private int sustainedSkillId;
    private int sustainedSkillLevel;
    protected int damage;
    protected int shownDamage;
    protected int resultCode;
    protected int animationSpeed = 2;

    protected static void tickPendingEffects(int dt) {
        for (int i = 0; i < 5; i++) {
            if (pendingUsed[i] && pendingTarget[i] != null && pendingEffect[i] != null) {
                pendingElapsed[i] += dt;
                if (pendingElapsed[i] < pendingDelay[i]) {
                    // Tile coordinates become world coordinates at the tile centre: tile 3 maps to
                    // 3 * 5 + 2.5 = 17.5.
                    float fromX = pendingX[i] * 5.0f + 2.5f;
                    float fromZ = pendingY[i] * 5.0f + 2.5f;
                    float toX = pendingTarget[i].getTileX() * 5.0f + 2.5f;
                    float toZ = pendingTarget[i].getTileY() * 5.0f + 2.5f;
                    // t runs from 0 up to just under 1 while the delay lasts; a zero delay gives t
                    // = 0 instead of dividing by zero.
                    float t = pendingDelay[i] > 0 ? pendingElapsed[i] / (float) pendingDelay[i] : 0.0f;
                    Vector3 pos = new Vector3(fromX + (toX - fromX) * t, 0.0f, fromZ + (toZ - fromZ) * t);
                    // Only x and z are interpolated; the height is taken from the terrain at each
                    // step so the effect follows the ground.
                    pos.y = GameScene.map.getHeightAt(pos.x, pos.z);
                    pendingEffect[i].setPosition(pos);
                } else {
                    // Once the delay has passed, the effect snaps onto the target and the whole
                    // slot is cleared so it can be reused.
                    pendingEffect[i].setPosition(pendingTarget[i].position);
                    pendingSpellId[i] = 0;
                    pendingX[i] = 0;
                    pendingY[i] = 0;
                    pendingTarget[i] = null;
                    pendingDelay[i] = 0;
                    pendingElapsed[i] = 0;
                    pendingEffect[i] = null;
                    pendingUsed[i] = false;
                }
            }
        }
    }

    private void castStanceSkill(int skillId, int level) {
        SkillData data = SkillTable.getSkill(skillId);
        SkillData effectData = SkillTable.getSkill(skillId);
        playEffect(effectData.rangeMin, position);
        GameScene.game.sendEffect(kind, id, effectData.rangeMin, 1);
        Game.playSound(9);
        // data.values is indexed from level 1, so level must be at least 1.
        queueAction(74, level, data.levelValues[level - 1]);
        logAction(271);
    }

    /** Skill 565: the hit is multiplied by the player's charges, which are then consumed. */
    private void castChargeStrike(int level, Unit target) {
        if (kind == 1) {
            Unit2 player = (Unit2) this;
            int charges = player.getEffectiveLevel();
            if (charges > 0) {
                Unit victim;
                if (hasEffectFlag(68)) {
                    int linkLevel = ((Unit2) this).getUpgradeLevel(568);
                    // Under status 68 the strike only goes ahead at status level 2 with skill 568
                    // at level 5 or more; otherwise the skill is still marked used and finished
                    // without a hit.
                    if (getEffectValue(68) != 2 || linkLevel < 5) {
                        logAction(565);
                        scheduleAction(565, 10, target);
                        Game.playSound(10);
                        return;
                    }
                    if (targetIndex >= 0) {
                        victim = (Unit) GameScene.findEntity(combatTarget, targetIndex);
                        if (victim == null) {
                            logAction(565);
                            scheduleAction(565, 10, target);
                            Game.playSound(10);
                            return;
                        }
                        // Status 68 is re-added on both this unit and the linked victim before the
                        // hit lands.
                        queueAction(68, 0, 0);
                        victim.queueAction(68, 0, 0);
                    } else {
                        victim = target;
                    }
                } else {
                    victim = target;
                }
                if (charges >= level) {
                    charges = level;
                }
                // Milliseconds since the game's start time, sent with both the attack and its
                // result so the two can be matched.
                int time = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
                GameScene.game.recordAction(time, kind, id, victim.kind, victim.id, 565, level, 0, 0, 0);
                applyHitDetailed(victim, 565, level, SkillTable.getLevelRange(565, level), 0);
                // The charge multiplier is applied after applyHitDetailed, so resultCode,
                // hitKind and shownDamage still describe a single hit.
                damage *= charges;
                if (damage > 0) {
                    victim.onDeath();
                    if (tryInteract(this, victim, damage, 565, level)) {
                        onHitLanded();
                        onStatChange();
                    }
                    markCounterTarget(this, victim);
                    interruptIfHostile(this, victim);
                }
                GameScene.game.recordHit(time, kind, id, victim.kind, victim.id, resultCode, 565, level, 0,
                        false, shownDamage, damage, hitKind, true);
                // Charges are consumed whenever the strike is sent, even when the damage came out
                // as zero.
                player.removeFromPlayer(charges);
                applyHit(victim, -16711681, shownDamage, 565);
            }
        }
        // Every path, including having no charges or not being a player, ends by marking 565 used
        // and finishing it.
        logAction(565);
        scheduleAction(565, 10, target);
        Game.playSound(10);
    }

    public static boolean rejectSkill() {
        app.roms.game.MessageBox.showOne("\u73fe\u5728\u3053\u306e\u30b9\u30ad\u30eb\u306f\u4f7f\u7528\u3067\u304d\u307e\u305b\u3093\u3002");
        return false;
    }

    /** Moves each active slot effect along a fixed 15-frame path around its origin. */
    protected static void tickSlotEffects(int dt) {
        for (int i = 0; i < 5; i++) {
            if (slotUsed[i]) {
                if (slotTimes[i] == 0) {
                    int frame = slotOffsets[i];
                    Vector3 pos = slotEffects[i];
                    // The table values are offsets from the origin stored in slotSounds, not
                    // absolute positions.
                    float baseX = slotSounds[i].x;
                    float x = (new float[]{20.0F, 10.0F, 3.0F, 0.0F, -1.5F, -4.0F, -7.5F, -11.5F, -14.5F, -17.0F,
                            -20.5F, -24.0F, -27.5F, -31.0F, -34.5F})[frame] + baseX;
                    float baseY = slotSounds[i].y;
                    float y = (new float[]{10.0F, 7.0F, 4.0F, 1.0F, 2.0F, 4.0F, 6.0F, 8.0F, 11.0F, 15.0F, 17.0F, 18.0F,
                            19.0F, 19.0F, 19.0F})[frame] + baseY;
                    float baseZ = slotSounds[i].z;
                    pos.set(x, y,
                            (new float[]{-15.0F, -10.0F, -5.0F, 0.0F, 2.0F, 4.0F, 6.0F, 8.0F, 11.0F, 15.0F, 20.0F,
                            25.0F, 30.0F, 35.0F, 40.0F})[frame] + baseZ);
                    slotDirections[i] = (new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0})[frame];
                }
                slotTicks[i] += dt;
                slotOffsets[i]++;
                // slotTimes is zero here, so writing it again only keeps every field of the
                // released slot at its empty value.
                if (slotTimes[i] == 0 && 15 <= slotOffsets[i]) {
                    slotTimes[i] = 0;
                    slotSounds[i] = null;
                    slotOffsets[i] = 0;
                    slotTicks[i] = 0;
                    slotEffects[i] = null;
                    slotUsed[i] = false;
                }
            }
        }
    }

    /** Hits every non-friendly unit on the tiles around this unit. */
    private void castAreaSkill(int skillId, int level) {
        playSkillEffects(skillId, 9);
        logAction(skillId);
        if (hasEffectFlag(6)) {
            queueAction(6, 0, 0);
        }
        int time = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
        short actionId;
        if (kind == 1) {
            actionId = (short) ((Unit2) this).getAttackSpeedDefault();
            addHit(System.currentTimeMillis(), (short) ((Unit2) this).getAttackSpeedDefault(), (short) skillId,
                    (byte) level, (short) getTileX(), (short) getTileY(), null);
        } else {
            actionId = 0;
        }
        GameScene.game.recordAction(time, kind, this.id, 0, 0, skillId, level, actionId, 0, 0);
        HashIndex index = GameScene.map.entityList;
        int slot = getEnemyMask();
        int x = getTileX();
        int y = getTileY();
        int it = index.allocate();
        Unit unit = (Unit) index.findEntry(it, slot);
        while (unit != null) {
            // A monster caster only hits the local player; every other unit is skipped.
            if (kind == 2 && unit != SyncWorker.currentSlotRecord()) {
                // Each skip must fetch the next entry before continuing, or the loop would spin on
                // the same unit forever.
                unit = (Unit) index.findEntry(it, slot);
                continue;
            }
            if (!unit.isAlive()) {
                unit = (Unit) index.findEntry(it, slot);
                continue;
            }
            if (isFriendlyTo(unit, 0)) {
                unit = (Unit) index.findEntry(it, slot);
                continue;
            }
            int dx = unit.getTileX() - x;
            int dy = unit.getTileY() - y;
            // Chebyshev distance of at most 1 means the 3x3 block centred on the caster, including
            // the caster's own tile.
            if (1 >= MathUtils.absInt(dx) && 1 >= MathUtils.absInt(dy)) {
                applyHitDetailed(unit, skillId, level, 0, 0);
                // Damage is shown for every unit in range, even when it comes out as zero, and the
                // attack result below is also sent for each of them.
                applyHit(unit, highlightColor(), shownDamage, skillId);
                if (damage > 0) {
                    unit.onDeath();
                    if (tryInteract(this, unit, damage, skillId, level)) {
                        onHitLanded();
                        onStatChange();
                    }
                    markCounterTarget(this, unit);
                    interruptIfHostile(this, unit);
                    applyMutualEffect(this, unit);
                    pairCombatants(this, unit);
                    // Chance is in hundredths of a percent out of 10000: level 1 gives 13 * 100 =
                    // 1300 (13%), level 5 gives 25%.
                    int chance = ((level - 1) * 3 + 13) * 100;
                    int roll = Game.random.nextInt(10000);
                    // The two status rolls are independent, and each is skipped when its adjusted
                    // duration is zero or less.
                    int firstChance = calcEvadeChance(chance, unit);
                    int firstDuration = calcHitChance(5000, unit);
                    if (firstDuration > 0 && roll < firstChance) {
                        unit.queueAction(1, 1, firstDuration);
                    }
                    int secondRoll = Game.random.nextInt(10000);
                    int secondChance = calcAccuracy(chance, unit);
                    int secondDuration = calcSpeedScore(unit);
                    if (secondDuration > 0 && secondRoll < secondChance) {
                        unit.queueAction(24, 1, secondDuration);
                    }
                }
                GameScene.game.recordHit(time, kind, this.id, unit.kind, unit.id, resultCode, skillId, level, 0,
                        false, shownDamage, damage, hitKind, true);
                unit = (Unit) index.findEntry(it, slot);
                continue;
            }
            unit = (Unit) index.findEntry(it, slot);
        }
        // The iterator taken from allocate must be released once the walk ends.
        index.release(it);
    }

    private void castManaDrain(int skillId, Unit target) {
        if (kind == 1) {
            logAction(skillId);
            if (target.kind == 1) {
                if (target == SyncWorker.currentSlotRecord()) {
                    // Each charge is worth 7 mana, capped at the missing mana: with 90 of 100 mana
                    // and 3 charges, 21 becomes 10.
                    int amount = ((Unit2) this).getEffectiveLevel() * 7;
                    int mana = this.mana;
                    if (this.maxMana - mana < amount) {
                        amount = this.maxMana - mana;
                    }
                    ((Unit2) this).addEnergy(amount);
                    queueEvent(amount, -65536);
                    ((Unit2) this).removeFromPlayer(((Unit2) this).getEffectiveLevel());
                    scheduleAction(skillId, 0, null);
                } else if (GameScene.map.isPvpMode()) {
                    GameScene.game.sendSkillNotice(((Unit2) this).getPlayerId(),
                            ((Unit2) target).getPlayerId(), skillId, 1);
                }
            } else if (target.kind == 2 && target.kind == 2 && kind == 1) {
                ItemData template = BattleUnit.getMonsterData(((BattleUnit) target).typeId);
                int result;
                // Monsters with flag 0x20 can never be drained.
                if ((template.flags & 0x20) == 0) {
                    int gain = template.level * 2;
                    // 2000 out of 10000 is a 20% chance; the gain is twice the monster's level,
                    // capped at the missing mana.
                    if (Game.random.nextInt(10000) < 2000) {
                        int mana = this.mana;
                        int maxMana = this.maxMana;
                        addEnergy(maxMana - mana < gain ? maxMana - mana : gain);
                        target.onDeath();
                        markCounterTarget(this, target);
                        interruptIfHostile(this, target);
                        scheduleAction(562, 0, null);
                        result = 1;
                    } else {
                        result = 0;
                    }
                } else {
                    result = 0;
                }
                // Any failed drain on a monster shows the same failure message.
                if (result == 0) {
                    app.roms.game.MessageBox.showOne("\u6c17\u596a\u5931\u6557");
                }
            }
        }
    }

    private void playSkillEffects(int skillId, int sound) {
        SkillData data = SkillTable.getSkill(skillId);
        if (data.rangeMin > 0) {
            playEffect(data.rangeMin, position);
            GameScene.game.sendEffect(kind, id, data.rangeMin, 1);
        }
        if (data.rangeMax > 0) {
            playEffect(data.rangeMax, position);
            GameScene.game.sendEffect(kind, id, data.rangeMax, 1);
        }
        if (sound > 0) {
            Game.playSound(sound);
        }
    }

    private void requestPartySkill(int skillId, Unit target) {
        // A skill request is sent only to a player outside the caster's party who can receive this
        // skill.
        if (kind == 1 && target.kind == 1 && !((Unit2) this).isPartyMember(((Unit2) target).getPlayerId())
                && ((Unit2) target).canUseWithWeapon(skillId)) {
            logAction(273);
            GameScene.game.sendSkillRequest(((Unit2) target).getPlayerId(), skillId);
        }
    }

    public static boolean isSlotActive(int slot) {
        return slotUsed[slot];
    }

    public static Vector3 getSlotPosition(int slot) {
        return slotEffects[slot];
    }

    /** Shout skills: the local player says a random line picked for the skill. */
    private void castShoutSkill(int skillId, int level) {
        if (this == SyncWorker.currentSlotRecord()) {
            String text;
            if (skillId == 462) {
                String[] lines = {"\u30a2\u30eb\u30df\u7f36\u306e\u4e0a\u306b\u3042\u308b\u307f\u304b\u3093\uff01",
                        "\u30b7\u30e3\u30ec\u3092\u8a00\u3046\u306e\u306f\u3084\u3081\u306a\u3057\u3083\u308c\uff01",
                        "\u30c0\u30b8\u30e3\u30ec\u3092\u8a00\u3046\u306e\u306f\u3060\u308c\u3058\u3083\uff5e\uff01",
                        "\u5e03\u56e3\u304c\u3075\u3063\u98db\u3093\u3060\uff01",
                        "\uff11\uff10\uff10\u5186\u98df\u3048\u3002\u3072\u3083\uff5e\u98df\u3048\u3093\uff01",
                        "\u30d5\u30a7\u30f3\u306e\u69d8\u5b50\u304c\u30d5\u30a7\u30f3\u3060\uff01",
                        "\u30af\u30e2\u3092\u98df\u3079\u308b\u3068\u30b9\u30c3\u30d1\u30a4\u30c0\u30fc\uff01",
                        "\u30ed\u30c3\u30ab\u30fc\u3068\u8e0a\u308d\u3063\u304b\u30fc",
                        "\u30c0\u30f3\u30b5\u30fc\u304c\u6bb5\u5dee\u3067\u8ee2\u3093\u3060\u3093\u3055\u30fc",
                        "\u30db\u30fc\u30c9\u306e\u5fc3\u306e\u53eb\u3073\u300c\u307f\u3001\u6c34\u30fc\uff01\u300d"};
                text = lines[Game.random.nextInt(lines.length)];
            } else if (skillId == 482) {
                String[] lines = {"\u304d\u3083\u30fc\u3001\u8fd1\u5bc4\u3089\u306a\u3044\u3067\u3063!!!!",
                        "\u3046\u305d\u30fc\u3001\u4fe1\u3058\u3089\u3093\u306a\uff5e\u3044\uff01",
                        "\u79c1\u306e\u83ef\u9e97\u306a\u6280\u3092\u898b\u306a\u3055\u3044\uff01",
                        "\u3069\u3053\u898b\u3066\u308b\u306e\u3088\u3063\u3001\u30a8\u30c3\u30c1\uff01",
                        "\u5927\u5927\u5927\u5acc\u3044\u30c3!!!!!!!!!!",
                        "\u3079\u30fb\u30fb\u5225\u306b\u3042\u3093\u305f\u306e\u3053\u3068\u306a\u3093\u304b\u597d\u304d\u3058\u3083\u306a\u3044\u3093\u3060\u304b\u3089\u3063\uff01",
                        "\u5b9f\u5bb6\u306b\u5e30\u3089\u305b\u3066\u3044\u305f\u3060\u304d\u307e\u3059!!",
                        "\u30db\u30eb\u30b0\u30ec\u30f3\u306e\u3042\u307b\u30fc",
                        "\u5316\u7ca7\u304c\u843d\u3061\u3061\u3083\u3063\u305f\uff01\u898b\u306a\u3044\u3067\u30fc\u30fc\uff01\uff01",
                        "\u3069\u3044\u3066\u3069\u3044\u3066\u3001\u9045\u523b\u3057\u3061\u3083\u3046!!"};
                text = lines[Game.random.nextInt(lines.length)];
            } else {
                text = null;
            }
            // For any skill other than 462 and 482 the text is null and is still sent and posted.
            GameScene.game.sendChat(0, 0, text);
            ((Unit2) this).shoutText = text;
            ((Unit2) this).shoutTime = System.currentTimeMillis();
            Game.postChat(0, label, text, 0);
            Game.postChat(4, label, text, 0);
            logAction(skillId);
            // The effect is spawned at the caster's tile with a 3000 duration.
            queueAttack(skillId, level, null, getTileX(), getTileY(), 3000, 0, 0);
        }
    }

    private void castSkill667(int level, Unit target) {
        engage(target, 667, level);
    }

    /** Buff cast; link skills also buff a partner player at the averaged level. */
    private void castLinkedBuff(int skillId, int level) {
        if (kind != 2) {
            SkillData data = SkillTable.getSkill(skillId);
            int statusId = getBuffStatusId(skillId);
            if (statusId != 0) {
                Unit2 partner = null;
                int partnerId;
                if (app.roms.game.Skills.isLinkSkill(skillId)) {
                    // The link fields are cleared first, so any early return below leaves no stale
                    // partner behind.
                    linkRequestId = 0;
                    linkedPlayerId = 0;
                    partnerId = findLinkPartner(skillId, level);
                    if (partnerId <= 0) {
                        return;
                    }
                    partner = GameScene.findPlayer(partnerId);
                    if (partner == null) {
                        return;
                    }
                    int partnerLevel = getPartnerSkillLevel(partner, skillId);
                    if (partnerLevel <= 0) {
                        return;
                    }
                    // Integer average of both levels: 5 and 2 give 3. Both are at least 1, so the
                    // result stays a valid index for data.values.
                    level = (partnerLevel + level) / 2;
                } else {
                    partnerId = 0;
                }
                // data.values is indexed from level 1, so level must be at least 1.
                int value = data.levelValues[level - 1];
                queueAction(statusId, level, value);
                logAction(skillId);
                if (app.roms.game.Skills.isLinkSkill(skillId)) {
                    // The partner's copy of the status carries level + 10, which keeps it apart
                    // from the caster's own.
                    partner.queueAction(statusId, level + 10, value);
                    GameScene.game.sendLinkTarget(partnerId);
                    GameScene.game.sendSkillNotice(((Unit2) this).getPlayerId(), partnerId, skillId, level);
                    linkedPlayerId = partnerId;
                }
                lastActionTime2 = System.currentTimeMillis();
                // Sustained and toggle skills remember the id and level they were cast with.
                if (app.roms.game.Skills.isSustained(skillId) || app.roms.game.Skills.isToggle(skillId)) {
                    this.sustainedSkillId = skillId;
                    this.sustainedSkillLevel = level;
                }
            }
        }
    }

    private void castSkill668(int level, Unit target) {
        engage(target, 668, level);
    }

    private void castSkill669(int level, Unit target) {
        engage(target, 669, level);
    }

    /**
     * Only the first of the 100 shortcut entries that matches the skill is updated; returns false
     * when none matches.
     */
    private static boolean updateShortcutLevel(int skillId, int level) {
        boolean found;
        for (int i = 0; i < 100; i++) {
            ShortcutEntry entry = Game.player.getEntry(i);
            if (entry != null && skillId == entry.getSkillId()) {
                Game.player.setLevel(i, level);
                found = true;
                return found;
            }
        }
        found = false;
        return found;
    }

    /**
     * Ratios are percentages; skills not listed get 100, plus the unit's bonus for the skill.
     */
    protected static int getSkillRatio(int skillId, int level, int count, Unit unit) {
        int ratio;
        if (skillId == 303) {
            ratio = (level - 1) * 10 + 80;
        } else if (skillId == 514) {
            ratio = 125;
        } else if (skillId == 307) {
            ratio = (level - 1) * 10 + 110;
        } else if (skillId == 310) {
            int base = (level - 1) * 10 + 80;
            if (count <= 0) {
                count = 1;
            }
            // Ceiling division spreads the ratio over count targets: base 80 over 3 gives (80 + 2)
            // / 3 = 27. A count of zero or less counts as one.
            ratio = (base + (count - 1)) / count;
        } else {
            ratio = skillId == 341 ? (level - 1) * 7 + 73
                    : skillId == 334 ? (level - 1) * 20 + 100
                    : skillId == 342 ? (level - 1) * 40 + 140
                    : skillId == 331 ? (level - 1) * 20 + 120 : skillId != 545 && skillId == 304 ? 50 : 100;
        }
        return ratio + unit.getSkillBonus(skillId);
    }

    /**
     * Result is a percentage; ids not matched below keep 100 before the attacker's bonus is added.
     */
    protected static int getSkillDamageRatio(int skillId, int level, int amount, Unit attacker, Unit target) {
        int ratio = 100;
        if (skillId == 203) {
            ratio = app.roms.game.Skills.primaryPowers[level - 1];
        } else if (skillId == 706) {
            ratio = app.roms.game.Skills.secondaryPowers[level - 1];
        } else if (skillId == 204) {
            ratio = (level - 1) * 20 + 120;
        } else if (skillId != 403 && skillId != 676) {
            if (skillId == 404) {
                ratio = (level - 1) * 5 + 80;
            } else if (skillId == 709) {
                // One extra percent per 800 of amount: 80000 gives 100 + 150 = 250.
                ratio = amount * 100 / 80000 + 150;
            } else if (skillId == 608) {
                ratio = 130;
            } else if (skillId == 634) {
                ratio = (level - 1) * 5 + 55;
            } else if (skillId == 635) {
                ratio = (level - 1) * 20 + 120;
            } else if (skillId == 233) {
                ratio = (level - 1) * 10 + 110;
            } else if (skillId == 234) {
                ratio = (level - 1) * 20 + 120;
            } else if (skillId == 235) {
                // Higher levels need a combo stage, and earlier stages get a bonus.
                int stage = getComboStage(attacker, target);
                // Levels outside 1..10 give a ratio of 0.
                if (level > 0 && 10 >= level) {
                    // Each level band needs its own stage; lower stages earn growing bonuses.
                    // Level 10 starts at 300, and stage 1 gives 300 + 150 + 75 + 37 = 562 after
                    // integer division.
                    ratio = level * 20 + 100;
                    if (level <= 3) {
                        if (stage != 1) {
                            ratio = 0;
                        }
                    } else if (level <= 6) {
                        if (stage == 1) {
                            // Level 5 at stage 1: 200 + 100 = 300.
                            ratio = ratio / 2 + ratio;
                        } else if (stage != 2) {
                            ratio = 0;
                        }
                    } else if (level <= 9) {
                        if (stage == 1) {
                            ratio = ratio / 2 + ratio + ratio / 4;
                        } else if (stage == 2) {
                            ratio = ratio / 2 + ratio;
                        } else if (stage != 3) {
                            ratio = 0;
                        }
                    } else if (level == 10) {
                        if (stage == 1) {
                            ratio = ratio / 2 + ratio + ratio / 4 + ratio / 8;
                        } else if (stage == 2) {
                            ratio = ratio / 2 + ratio + ratio / 4;
                        } else if (stage == 3) {
                            ratio = ratio / 2 + ratio;
                        } else if (stage != 4) {
                            ratio = 0;
                        }
                    } else {
                        ratio = 0;
                    }
                } else {
                    ratio = 0;
                }
            } else if (skillId == 236) {
                ratio = (level - 1) * 50 + 150;
            } else if (skillId == 239) {
                ratio = level * 40 + 100;
            } else if (skillId == 447) {
                ratio = 150;
            } else if (skillId != 800 && skillId != 801 && skillId != 802 && skillId != 803 && skillId != 810
                    && skillId != 811 && skillId != 812 && skillId != 813 && skillId != 814) {
                if (skillId == 565) {
                    ratio = (level - 1) * 50 + 150;
                } else if (skillId == 570) {
                    ratio = (level - 1) * 20 + 120;
                } else if (skillId == 571) {
                    ratio = (level - 1) * 50 + 200;
                } else if (skillId == 572) {
                    ratio = (level - 1) * 60 + 300;
                } else if (skillId == 566) {
                    // Scales with the attacker's current mana: 20 mana gives (20 + 80) * 10 =
                    // 1000.
                    ratio = (attacker.mana + 80) * 10;
                } else if (skillId == 577) {
                    ratio = 300;
                } else if (skillId == 564) {
                    ratio = (level - 1) * 75 + 175;
                } else if (skillId == 266) {
                    ratio = (level - 1) * 35 + 135;
                } else if (skillId == 269) {
                    ratio = (level - 1) * 20 + 120;
                } else if (skillId != 464 && skillId != 484) {
                    if (skillId == 664) {
                        ratio = (level - 1) * 40 + 140;
                    } else if (skillId == 663) {
                        int base = (level - 1) * 40 + 340;
                        // Players of job 11 get half the ratio: level 1 gives 340 * 50 / 100 =
                        // 170.
                        ratio = (attacker.kind == 1 && ((Unit2) attacker).getKind() == 11 ? 1 : 0) != 0
                                ? base * 50 / 100 : base;
                    } else if (skillId == 665) {
                        ratio = (level - 1) * 30 + 130;
                    }
                } else {
                    ratio = (level - 1) * 40 + 100;
                }
            } else {
                // Skills 800..803 and 810..814 share one curve: level 3 gives 300.
                ratio = (level - 1) * 100 + 100;
            }
        } else {
            // Skills 403 and 676 share this curve: level 4 gives 130.
            ratio = (level - 1) * 10 + 100;
        }
        return ratio + attacker.getSkillBonus(skillId);
    }

    protected static int combatTotalA;
    protected static int combatRollA;
    protected static int combatTotalB;
    protected static int combatRollB;
    protected static int combatSpeedA;
    protected static int combatSpeedB;
    protected static boolean combatInterrupted;
    protected static int combatStepCount;
    protected static int combatState;
    protected static int combatBaseCost;
    protected static int combatKickChance;
    protected static int combatCostIndex;
    protected static int combatCostPenalty;
    private static boolean combatBusy;
    // Maps an action id to the effect it applies (0 = none).
    private static int[][] combatCountMap = {
            {465, 0}, {466, 97}, {469, 98}, {472, 99}, {475, 100}, {485, 0},
            {486, 102}, {489, 103}, {492, 104}, {495, 105}
    };
    protected static final int[] starAnimIds = {86, 87, 88, 89, 90};
    protected static final int[] burstEffectIds = {96, 101, 111, 112, 113, 114, 115, 116};
    private static boolean[] poisonSlotUsed = new boolean[5];
    private static int[] poisonSlotId = new int[5];
    private static Vector3[] poisonSlotPosition = new Vector3[5];
    private static int[] poisonSlotScale = new int[5];
    private static int[] poisonSlotRotation = new int[5];
    private static Vector3[] poisonSlotColor = new Vector3[5];
    private static int[] poisonSlotLightning = new int[5];
    private static int poisonPairedCount = 10;
    private static int[] poisonPairedValues1 = new int[10];
    private static int[] poisonPairedValues2 = new int[Unit.poisonPairedCount];
    protected int moveRange;
    protected int attackDamage;
    public int slotId;
    protected int statusEffect;
    private long actionTimer;
    private int attackCount;
    protected short baseBonus;
    private int counterAttackEnergy;
    private boolean animationActive;
    private int poisonTimer;
    private boolean waitingVisualEffect;
    private boolean wasStruck;
    private long lastMarkTime;
    private long lastRegenTime;
    protected int lastHitValue;
    protected int lastHitType;
    private long[] rangeBonuses = new long[20];
    protected int[] minRanges = new int[20];
    protected short[] maxRanges = new short[20];
    private byte[] poisonValueA = new byte[20];
    protected Unit[] enemiesInRange = new Unit[20];
    private short[] paralyzeSpeed = new short[20];
    private short[] sleepTimer = new short[20];
    private int[] paralyzeMaxRange = new int[20];
    protected int[] sleepMaxRange = new int[20];
    private long[] freezeGridEventTimer = new long[20];
    private short[] freezeGridActiveTimer = new short[20];
    private byte[] freezeRangeTimer = new byte[20];
    private boolean[] poisonData = new boolean[20];
    private short[] poisonGridId = new short[20];
    private byte[] burnEffect = new byte[20];
    protected short[] fishTimer = new short[20];
    private Unit[] gridEventTimer1 = new Unit[20];
    private boolean[] queueRefreshPending = new boolean[7];
    private long[] queueTimer = new long[7];
    private short[] queueAttackType = new short[7];
    private byte[] queueRangeType = new byte[7];
    private Unit[] queueTarget = new Unit[7];
    private byte[] queueAttackRange = new byte[7];
    private short[] queueEffectType1 = new short[7];
    private short[] queueEffectType2 = new short[7];
    private long[] queueEffectTimer = new long[7];
    private boolean[] queueStarted = new boolean[7];
    private boolean[] queueUnlimited = new boolean[7];
    private int[] queueIndex = new int[10];
    private int[] queueValue = new int[10];
    private Unit[] queueParam1 = new Unit[10];
    private int[] queueParam2 = new int[10];
    private int[] queueParam3 = new int[10];
    private int[] queueParam4 = new int[10];
    private int[] queueParam5 = new int[10];
    private int[] queueParam6 = new int[10];
    private int[] queueParam7 = new int[10];
    private int[] queueTimerB = new int[10];
    private int[] queueCounterB = new int[10];
    private boolean[] queueExecuted = new boolean[6];
    private int[] queueIntA = new int[6];
    private int[] queueIntB = new int[6];
    private int[] queueIntC = new int[6];
    private int[] queueIntD = new int[6];
    private int[] queueIntE = new int[6];
    private int[] queueIntF = new int[6];
    private int[] queueIntG = new int[6];
    private long[] queueTimerC = new long[6];
    private SpriteData[] pathResult = new SpriteData[1];
    private SpriteData pathNode = new SpriteData();

    protected static int computeHitChance(int baseDamage, Unit attacker, Unit target) {
        int attackerLevel = attacker.getLevel();
        int targetLevel = target.getLevel();
        int defenseRate = target.getDefenseRate(0);
        int levelOffset = target.getLevelOffset();
        int defenseReduction = defenseRate * 100;
        // Level difference is scaled by 100/10, so each level of gap is worth 10 points on the
        // 10000 scale; e.g. attacker 12, target 5, offset 2 gives (12-5-2)*100/10 = 50.
        int levelReduction = (attackerLevel - targetLevel - levelOffset) * 100 / 10;
        int resistance = target.getResistance(106);
        int totalDamage;
        // Any single reduction of 10000 or more zeroes the damage outright, which also keeps the
        // (10000 - x) factors from turning negative.
        if (10000 > defenseReduction && 10000 > levelReduction && 10000 > resistance) {
            // All three reductions are on a 10000 scale: defense rate 25 gives 2500, so 100 base
            // damage becomes 75, minus 50 for level gives 25, then resistance 2000 leaves
            // 25*8000/10000 = 20.
            totalDamage = ((10000 - defenseReduction) * baseDamage / 10000 - levelReduction) * (10000 - resistance) / 10000;
            // A large level reduction can push the result below zero; damage is floored at 0
            // rather than healing the target.
            if (totalDamage < 0) {
                totalDamage = 0;
            }
        } else {
            totalDamage = 0;
        }
        return totalDamage;
    }

    private static int getBonus(Unit2 unit2, int skillId) {
        switch (skillId) {
            case 467:
            case 487:
                return unit2.getShortE();
            case 468:
            case 488:
                return unit2.getShortF();
            case 470:
            case 490:
                return unit2.getShortG();
            case 471:
            case 491:
                return unit2.getShortH();
            case 473:
            case 493:
                return unit2.getShortI();
            case 474:
            case 494:
                return unit2.getShortJ();
            case 476:
            case 496:
                return unit2.getShortK();
            case 477:
            case 497:
                return unit2.getShortL();
            default:
                return 0;
        }
    }

    private void castArea(int skillId, int level, int itemCount, int duration, int targetX, int targetY, int paramA, int paramB) {
        logAction(skillId);
        Game.playSound(9);
        consumeItem(618, itemCount);
        int[] dimensions = {7, 7};
        byte[][] areaMask = (byte[][]) Array.newInstance(byte.class, dimensions);
        // Marks the 3x3 block around the centre of the 7x7 mask.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                areaMask[dx + 3][dy + 3] = 1;
            }
        }
        int posIdx = nextSequenceId();
        spawnObject(skillId, level, posIdx, targetX, targetY, 0, paramA, paramB, areaMask, duration);
        GameScene.game.recordArea(skillId, level, targetX, targetY, 0, paramA, paramB, posIdx, duration, areaMask);
    }

    private void attackTarget(int skillId, int level, Unit target) {
        logAction(skillId);
        queueItemUse(skillId, target);
        queueAttack(skillId, level, target, 0, 0, 200, 0, 0);
    }

    // Stores a delayed attack in the first free slot; a duration of 0 or less never expires.
    private void queueAttack(int attackType, int rangeType, Unit target, int effectType1, int effectType2, int delay, int duration, int attackRangeValue) {
        // Slots whose refresh flag is set are occupied; when all 7 are taken the attack is dropped
        // without notice.
        int i = 0;
        while (i < 7) {
            if (queueRefreshPending[i]) {
                i++;
                continue;
            }
            queueStarted[i] = false;
            queueUnlimited[i] = false;
            queueAttackType[i] = (short) attackType;
            queueRangeType[i] = (byte) rangeType;
            queueTarget[i] = target;
            queueEffectType1[i] = (short) effectType1;
            queueEffectType2[i] = (short) effectType2;
            // The start time is absolute wall-clock millis, so the delay is measured from the
            // moment of queuing.
            queueTimer[i] = System.currentTimeMillis() + delay;
            if (duration > 0) {
                queueEffectTimer[i] = System.currentTimeMillis() + duration;
            } else {
                queueEffectTimer[i] = 0L;
                queueUnlimited[i] = true;
            }
            queueAttackRange[i] = (byte) attackRangeValue;
            queueRefreshPending[i] = true;
            break;
        }
    }

    private void queueEffect(int effectType, int effectId, Unit target, int param2, int param3, int param4, int param5, int param6, int param7) {
        // A slot is free when its effect type is 0 or negative, so an effect type of 0 is never
        // stored as occupied; with all 10 slots in use the effect is dropped.
        int i = 0;
        while (i < 10) {
            if (queueIndex[i] > 0) {
                i++;
                continue;
            }
            queueIndex[i] = effectType;
            queueValue[i] = effectId;
            queueParam1[i] = target;
            queueParam2[i] = param2;
            queueParam3[i] = param3;
            queueParam4[i] = param4;
            queueParam5[i] = param5;
            queueParam6[i] = param6;
            queueParam7[i] = param7;
            // Timer and counter restart at 0 so a reused slot does not inherit progress from its
            // previous effect.
            queueTimerB[i] = 0;
            queueCounterB[i] = 0;
            break;
        }
    }

    private void useItem(int level, AreaSpell effect) {
        int startX = effect.getTileX();
        int startY = effect.getTileY();
        logAction(446);
        moveTo(startX, startY);
        int effectX = effect.getTileX();
        int effectY = effect.getTileY();
        int time = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
        GameScene.game.recordAction(time, kind, this.id, 0, 0, 446, level, 0, effectX, effectY);
        int category = effect.getCasterSlot();
        int instanceId = effect.getCasterId();
        int typeId = effect.getSpellId();
        removeUnit(effect.id);
        AreaSpell.acquireAltSlotLock();
        AreaSpell.allocAltSlot(category, instanceId, typeId);
        AreaSpell.releaseAltSlotLock();
    }

    public static void showEffect(int effectIndex, MatrixStack matrix, int facing) {
        TileMap tileMap = Game.getMap(0);
        if (tileMap != null) {
            app.roms.core.battle.Painter tileBatch = Game.getPainter();
            if (tileBatch != null) {
                tileBatch.setShadowed(false);
                // Facing is subtracted from the stored direction and wrapped into 0..7, then
                // shifted by 8 so the tile index always lands in 8..15; e.g. stored 2, facing 5
                // gives -3, wraps to 5, tile 13.
                int tileIndex = poisonSlotLightning[effectIndex] - facing;
                if (tileIndex < 0) {
                    tileIndex += 8;
                }
                tileIndex += 8;
                tileBatch.addShadowedTile(tileMap, tileIndex, 0, poisonSlotColor[effectIndex], matrix, 0.0F, 0.0F, 0.0F, 1.0F, null, -1, false);
            }
        }
    }

    protected static void interruptIfHostile(Unit source, Unit target) {
        if (source.kind == 1) {
            if (target.kind == 2) {
                target.cancelAction();
            }
        } else if (source.kind == 2 && target.kind == 1) {
            target.cancelAction();
        }
    }

    private void applyAction(Unit2 actor, int actionType, int actionId, boolean isPlayerAction) {
        int i = 0;
        int effectId;
        while (true) {
            // Action ids not in the map fall through with effect 0, and nothing is applied.
            if (i >= combatCountMap.length) {
                effectId = 0;
                break;
            }
            if (actionType == combatCountMap[i][0]) {
                effectId = combatCountMap[i][1];
                break;
            }
            i++;
        }
        if (effectId != 0) {
            if (!isPlayerAction) {
                boolean canExecute;
                // For these action ids the effect is refused on side 2 and allowed otherwise; 489
                // has its own rule below and the remaining mapped ids are always allowed.
                if (actionType != 466 && actionType != 469 && actionType != 472 && actionType != 475
                        && actionType != 486 && actionType != 492 && actionType != 495) {
                    if (actionType == 489) {
                        canExecute = !isFriendlyTo(actor, 0);
                        // On side 2, action 489 only takes effect for the unit held in the current
                        // slot record, even when the actor is not friendly.
                        if (kind == 2 && actor != SyncWorker.currentSlotRecord()) {
                            canExecute = false;
                        }
                    } else {
                        canExecute = true;
                    }
                } else if (kind == 2) {
                    canExecute = false;
                } else {
                    canExecute = true;
                }
                if (canExecute) {
                    acquire();
                    // The effect is queued only when this side, id, effect and action combination
                    // is not already cached, so a repeated action does not stack.
                    boolean conditionMet = !isCached(kind, id, effectId, actionId);
                    // The busy flag is cleared straight after the cache check whether or not the
                    // effect is queued.
                    combatBusy = false;
                    if (conditionMet) {
                        queueAction(effectId, actionId, 10000);
                        if (kind == 2) {
                            rememberPair(id, effectId);
                        }
                    }
                    // Effect 103 also removes each of the listed status flags that are present,
                    // each through a zero-duration action.
                    if (effectId == 103) {
                        int[] clearTypes = {4, 38, 131, 37, 40, 41, 18};
                        for (int j = 0; j < clearTypes.length; j++) {
                            int clearType = clearTypes[j];
                            if (hasEffectFlag(clearType)) {
                                queueAction(clearType, 0, 0);
                            }
                        }
                    }
                }
            } else {
                // Player actions use a separate rule: the effect is queued for 20 seconds only
                // when its current value is between 1 and 10, and the action id is offset by 10.
                int maxValue = getEffectValue(effectId);
                if (maxValue > 0 && maxValue <= 10) {
                    queueAction(effectId, actionId + 10, 20000);
                }
            }
        }
    }

    private void pickUpEffect(AreaSpell effect) {
        SkillData skillData = SkillTable.getSkill(439);
        logAction(439);
        playEffect(skillData.rangeMin, effect.position);
        GameScene.game.sendEffect(effect.kind, effect.id, skillData.rangeMin, 1);
        Game.playSound(9);
        int category = effect.getCasterSlot();
        int instanceId = effect.getCasterId();
        int typeId = effect.getSpellId();
        removeUnit(effect.id);
        AreaSpell.acquireAltSlotLock();
        AreaSpell.allocAltSlot(category, instanceId, typeId);
        AreaSpell.releaseAltSlotLock();
        // Item removal and the item-use message happen only for the unit in the current slot
        // record; other units just remove the effect locally.
        if (this == SyncWorker.currentSlotRecord()) {
            int count;
            // Type ids 434 and 438 cost two of item 618, every other type costs one.
            if (typeId != 434 && typeId != 438) {
                count = 1;
            } else {
                count = 2;
            }
            int[] itemIds = new int[1];
            int[] counts = new int[1];
            int[] results = new int[1];
            itemIds[0] = 618;
            counts[0] = count;
            // The network message is sent only when removal returns 0.
            if (((Unit2) this).consumeItems(1, itemIds, counts, results) == 0) {
                GameScene.game.sendItemUse(618, count, 0);
            }
        }
    }

    private static void initSlots(Vector3 position) {
        if (position == null) {
            return;
        }
        // Takes the first unused of the 5 shared slots; when all are used nothing happens. The
        // position is copied so later changes to the argument do not move the slot.
        for (int i = 0; i < 5; i++) {
            if (!poisonSlotUsed[i]) {
                poisonSlotId[i] = 0;
                poisonSlotPosition[i] = new Vector3(position);
                poisonSlotScale[i] = 0;
                poisonSlotRotation[i] = 0;
                poisonSlotColor[i] = new Vector3();
                poisonSlotLightning[i] = 0;
                poisonSlotUsed[i] = true;
                return;
            }
        }
    }

    private boolean spawnObject(int groupOption, int spawnOption, int sequenceId, int targetX, int targetY, int extraValue, int shortValue1, int shortValue2, byte[][] areaMask, int duration) {
        int i = 0;
        boolean spawned;
        // Area objects live in ids 128 to 137 of category 8; the first id with no existing object
        // is tried.
        while (i < 10) {
            int objectId = i + 128;
            if ((AreaSpell) GameScene.findEntity(8, objectId) != null) {
                i++;
                continue;
            }
            // When reservation of the first free id fails, the method gives up at once instead of
            // trying the next id.
            if (!GameScene.reserveObject(8, objectId)) {
                spawned = false;
            } else {
                AreaSpell effect = (AreaSpell) GameScene.createObject(8, objectId);
                effect.kind = 8;
                effect.id = objectId;
                effect.clientId = SyncWorker.clientId;
                effect.cellX = targetX;
                effect.cellY = targetY;
                effect.setFacing(0);
                effect.reset();
                GameScene.map.addEntity(effect);
                int bonus;
                int targetId;
                // Only side 1 passes its target id and bonus gold into the effect; any other side
                // sends zeros.
                if (kind == 1) {
                    targetId = ((Unit2) this).getTargetId();
                    bonus = ((Unit2) this).bonusGold;
                } else {
                    bonus = 0;
                    targetId = 0;
                }
                effect.configure(kind, targetId, bonus, groupOption, spawnOption, sequenceId, extraValue, (short) shortValue1, (short) shortValue2);
                effect.setTileCounts(areaMask);
                effect.initFromSpell();
                effect.setTiming(System.currentTimeMillis(), duration);
                effect.priority = 0;
                spawned = true;
            }
            return spawned;
        }
        spawned = false;
        return spawned;
    }

    public static boolean tryInteract(Unit attacker, Unit target, int damage, int skillId, int level) {
        if (attacker.kind == 1) {
            if (target.kind == 2) {
                return target.useStamina(damage, skillId, level);
            }
        } else if (attacker.kind == 2 && target.kind == 1) {
            return target.useStamina(damage, skillId, level);
        }
        return false;
    }

    private boolean findPath(SpriteData[] path, int destinationX, int destinationY) {
        SpriteData[] buffer = null;
        SpriteData firstNode;
        // A caller path is used only when it is non-null and its first node is set; otherwise the
        // unit's own one-node buffer is reused, so results from a previous call are overwritten.
        if (path != null && path[0] != null) {
            firstNode = path[0];
            buffer = path;
        } else {
            firstNode = null;
        }
        if (buffer == null || firstNode == null) {
            buffer = pathResult;
            firstNode = buffer[0] = pathNode;
        }
        boolean pathFound;
        // Standing on the destination counts as found without calling the path finder, and the
        // first node's count and cursor are left as they were.
        if (cellX == destinationX && cellY == destinationY) {
            pathFound = true;
        } else {
            // Count and cursor are reset before the search so a reused buffer starts empty.
            firstNode.mapX = 0;
            firstNode.mapY = 0;
            pathFound = PathFinder.findPath(GameScene.map, buffer, cellX, cellY, destinationX, destinationY);
        }
        return pathFound;
    }

    private void sendStatusMessage(int type) {
        logAction(761);
        GameScene.sendCommand(2, new String[]{Integer.toString(4), Integer.toString(type)});
    }

    private static void removeUnit(int objectId) {
        AreaSpell unit = (AreaSpell) GameScene.findEntity(8, objectId);
        if (unit != null) {
            GameScene.map.removeEntity(unit);
            unit.reset();
            // The slot is released after the effect is disposed, using the side and id still read
            // from that object.
            GameScene.releaseSlot(unit.kind, unit.id);
        }
    }

    private boolean canAct(int itemId) {
        // Only the unit in the current slot record pays for actions; effect 117 with a positive
        // value also waives the item cost.
        if (this != SyncWorker.currentSlotRecord()) {
            return true;
        }

        if (getEffectValue(117) > 0) {
            return true;
        }

        return consumeItem(itemId, 1);
    }

    private boolean removeFriend(int groupSlot) {
        boolean removed;
        // Shifts every later entry down by one to keep the list packed from index 0; an index
        // outside 0..count-1 changes nothing and returns false.
        if (groupSlot >= 0 && this.actionIndex > groupSlot) {
            for (; groupSlot < this.actionIndex - 1; groupSlot++) {
                this.minRanges[groupSlot] = this.minRanges[groupSlot + 1];
                this.rangeBonuses[groupSlot] = this.rangeBonuses[groupSlot + 1];
                this.enemiesInRange[groupSlot] = this.enemiesInRange[groupSlot + 1];
                this.maxRanges[groupSlot] = this.maxRanges[groupSlot + 1];
                this.poisonValueA[groupSlot] = this.poisonValueA[groupSlot + 1];
                this.paralyzeSpeed[groupSlot] = this.paralyzeSpeed[groupSlot + 1];
                this.sleepTimer[groupSlot] = this.sleepTimer[groupSlot + 1];
                this.paralyzeMaxRange[groupSlot] = this.paralyzeMaxRange[groupSlot + 1];
                this.sleepMaxRange[groupSlot] = this.sleepMaxRange[groupSlot + 1];
            }
            this.actionIndex--;
            removed = true;
        } else {
            removed = false;
        }
        return removed;
    }

    private boolean removeIgnore(int groupSlot) {
        boolean removed;
        // Same packing as the friend list, over the ignore arrays and the attack count.
        if (groupSlot >= 0 && this.attackCount > groupSlot) {
            for (; groupSlot < this.attackCount - 1; groupSlot++) {
                this.freezeGridEventTimer[groupSlot] = this.freezeGridEventTimer[groupSlot + 1];
                this.freezeGridActiveTimer[groupSlot] = this.freezeGridActiveTimer[groupSlot + 1];
                this.poisonGridId[groupSlot] = this.poisonGridId[groupSlot + 1];
                this.freezeRangeTimer[groupSlot] = this.freezeRangeTimer[groupSlot + 1];
                this.poisonData[groupSlot] = this.poisonData[groupSlot + 1];
                this.burnEffect[groupSlot] = this.burnEffect[groupSlot + 1];
                this.fishTimer[groupSlot] = this.fishTimer[groupSlot + 1];
                this.gridEventTimer1[groupSlot] = this.gridEventTimer1[groupSlot + 1];
            }
            this.attackCount--;
            removed = true;
        } else {
            removed = false;
        }
        return removed;
    }

    private void clearAttackSlot(int groupSlot) {
        this.queueRefreshPending[groupSlot] = false;
        this.queueAttackType[groupSlot] = 0;
        this.queueRangeType[groupSlot] = 0;
        this.queueTarget[groupSlot] = null;
        this.queueTimer[groupSlot] = 0L;
        this.queueEffectType1[groupSlot] = 0;
        this.queueEffectType2[groupSlot] = 0;
        this.queueEffectTimer[groupSlot] = 0L;
        this.queueStarted[groupSlot] = false;
        this.queueUnlimited[groupSlot] = false;
    }

    private void clearEffectSlot(int groupSlot) {
        this.queueIntA[groupSlot] = 0;
        this.queueIntB[groupSlot] = 0;
        this.queueIntC[groupSlot] = 0;
        this.queueIntD[groupSlot] = 0;
        this.queueIntE[groupSlot] = 0;
        this.queueIntF[groupSlot] = 0;
        this.queueIntG[groupSlot] = 0;
        this.queueTimerC[groupSlot] = 0L;
        this.queueExecuted[groupSlot] = false;
    }

    private void tryAttackTarget(int slot, int level) {
        Unit targetUnit = GameScene.findPlayer(slot);
        if (targetUnit != null && targetUnit != this) {
            long now = System.currentTimeMillis();
            // Marks from this unit are limited to one every 3000 ms; the time is stored only when
            // a mark actually goes through.
            if (now - this.lastMarkTime >= 3000L) {
                boolean actionConfirmed = false;
                if (this.kind == 2) {
                    // On side 2 a mark only applies to the target chosen by the current slot
                    // record; on side 1 it waits until the effect manager is ready.
                    if (slot == SyncWorker.currentSlotRecord().getTargetId()) {
                        actionConfirmed = true;
                    }
                } else if (this.kind == 1 && GameScene.map.isRunning()) {
                    actionConfirmed = true;
                }
                if (actionConfirmed) {
                    targetUnit.applyRetaliation(this, 465, level);
                    targetUnit.applyHit(this, -16711681, targetUnit.lastHitValue, 465);
                    if (targetUnit.lastDamage > 0) {
                        // Damage from the mark is dealt back to this unit, with the marked unit as
                        // the attacker.
                        tryInteract(targetUnit, this, targetUnit.lastDamage, 465, level);
                        this.wasStruck = true;
                        cancelAction();
                        onDamaged();
                    }
                    int time = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
                    GameScene.game.recordHit(time, targetUnit.kind, targetUnit.id, this.kind, this.id, targetUnit.lastHitType, 465, level, 0, false, targetUnit.lastHitValue, targetUnit.lastDamage, attackRange, false);
                    this.lastMarkTime = now;
                }
            }
        }
    }

    private void hitTarget(int level, Unit target) {
        engage(target, 670, level);
    }

    protected static boolean isSpecialId(int frameId) {
        for (int i = 0; i < 8; i++) {
            if (frameId == burstEffectIds[i]) {
                return true;
            }
        }
        return false;
    }

    private void performAbility(int level) {
        SkillData skillData = SkillTable.getSkill(313);
        queueAction(23, level, 300000);
        logAction(313);
        playEffect(skillData.rangeMin, position);
        GameScene.game.sendEffect(kind, id, skillData.rangeMin, 1);
        Game.playSound(8);
    }

    private void regenerate(int unitId, int level) {
        Unit source = GameScene.findPlayer(unitId);
        if (source != null) {
            long now = System.currentTimeMillis();
            // Regeneration is limited to once every 3000 ms, never runs on side 2, and on side 1
            // only for the current slot record when the source is not friendly.
            if (now - lastRegenTime >= 3000L && kind != 2) {
                boolean actionConfirmed;
                if (kind == 1) {
                    if (SyncWorker.currentSlotRecord() != this || source.isFriendlyTo(this, 0)) {
                        return;
                    }
                    actionConfirmed = true;
                } else {
                    actionConfirmed = false;
                }
                if (actionConfirmed) {
                    // The amount grows with level and is capped by counter-attack energy; e.g.
                    // base bonus 3 at level 2 gives (3+5)*2+5 = 21, and energy 15 limits the heal
                    // to 15.
                    int amount = (this.baseBonus + 5) * level + 5;
                    int limit = this.counterAttackEnergy;
                    applyHit(limit < amount ? limit : amount);
                    this.requestRefresh(true);
                    this.lastRegenTime = now;
                }
            }
        }
    }

    private void performMeleeAttack(int skillIndex, Unit target) {
        logAction(663);
        scheduleAction(663, 0, null);
        SkillData skillData = SkillTable.getSkill(663);
        if (hasEffectFlag(6)) {
            queueAction(6, 0, 0);
        }

        // Skill levels outside 1..10 do nothing, since the guard list is indexed by level minus
        // one.
        if (skillIndex > 0 && 10 >= skillIndex) {
            applyHitDetailed(target, 663, skillIndex, skillData.levelRanges[skillIndex - 1], 0);
            applyHit(target, highlightColor(), lastHitValue, 663);
            if (lastDamage > 0) {
                target.onDamaged();
                if (tryInteract(this, target, lastDamage, 663, skillIndex)) {
                    this.onHitLanded();
                    this.onStatChange();
                }
                markCounterTarget(this, target);
                interruptIfHostile(this, target);
                // A hit target is turned to the opposite of its facing among the 8 directions;
                // e.g. facing 6 becomes (6+4)%8 = 2.
                target.setFacing((target.getFacing() + 4) % 8);
            }
            // Skill use and hit are sent even when damage is 0, so other clients still see a miss.
            int time = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
            GameScene.game.recordAction(time, this.kind, this.id, target.kind, target.id, 663, skillIndex, 0, 0, 0);
            GameScene.game.recordHit(time, this.kind, this.id, target.kind, target.id, lastHitType, 663, skillIndex, 0, false, lastHitValue, lastDamage, attackRange, true);
        }
    }

    private void performAbilityB(int level) {
        SkillData skillData = SkillTable.getSkill(610);
        queueAction(55, level, 30000);
        logAction(610);
        playEffect(skillData.rangeMin, position);
        GameScene.game.sendEffect(kind, id, skillData.rangeMin, 1);
        Game.playSound(8);
    }

    private static void rememberPair(int value1, int value2) {
        // Pairs already stored are skipped, and only slots whose first value is negative count as
        // free, so nothing is stored until slots have been set below zero; with no free slot the
        // pair is dropped.
        for (int i = 0; i < poisonPairedCount; i++) {
            if (poisonPairedValues1[i] == value1 && poisonPairedValues2[i] == value2) {
                return;
            }
        }
        int freeIndex = -1;
        for (int i = 0; i < poisonPairedCount; i++) {
            if (poisonPairedValues1[i] < 0) {
                freeIndex = i;
                break;
            }
        }
        if (freeIndex >= 0) {
            poisonPairedValues1[freeIndex] = value1;
            poisonPairedValues2[freeIndex] = value2;
        }
    }

    private void performRangedAttack(int rangeType, Unit target) {
        logAction(665);
        Game.playSound(8);
        // Only side 1 applies the ranged attack; other sides just log it and play the sound.
        if (this.kind != 1) {
            return;
        }
        SkillData skillData = SkillTable.getSkill(665);
        if (rangeType > 0 && 10 >= rangeType) {
            applyHitDetailed(target, 665, rangeType, skillData.levelRanges[rangeType - 1], 0);
            applyHit(target, highlightColor(), lastHitValue, 665);
            if (lastDamage > 0) {
                target.onDamaged();
                if (tryInteract(this, target, lastDamage, 665, rangeType)) {
                    this.onHitLanded();
                    this.onStatChange();
                }
                markCounterTarget(this, target);
                interruptIfHostile(this, target);
                // Knock-back is applied only by the current slot record, only when the effect
                // manager is not paused, only to side-2 targets that are not anchored.
                if (this == SyncWorker.currentSlotRecord() && !GameScene.map.paused && target.kind == 2) {
                    BattleUnit battleUnit = (BattleUnit) target;
                    if (!battleUnit.isAnchored()) {
                        int[] origin = new int[2];
                        Unit2.findRandomOpenTile(origin);
                        int originX = origin[0];
                        int originY = origin[1];
                        // The target keeps its offset from the attacker, moved onto the open tile;
                        // e.g. target 2 tiles right of the attacker and open tile (10,4) gives
                        // destination (12,4).
                        int offsetX = battleUnit.getTileX() - getTileX();
                        int offsetY = battleUnit.getTileY() - getTileY();
                        int destX = offsetX + originX;
                        int destY = offsetY + originY;
                        // Pushed units stay in place when the destination tile is blocked.
                        if (GameScene.map.isBlocked(destX, destY, 6)) {
                            destY = originY;
                            destX = originX;
                        }
                        Unit2.knockBack(battleUnit.id, originX, originY, destX, destY);
                    }
                }
            }
            int time = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
            GameScene.game.recordAction(time, this.kind, this.id, target.kind, target.id, 665, rangeType, 0, 0, 0);
            GameScene.game.recordHit(time, this.kind, this.id, target.kind, target.id, lastHitType, 665, rangeType, 0, false, lastHitValue, lastDamage, attackRange, true);
        }
    }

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
    private static int MAX_PAIRS = 10;
    // unit ids and effect ids remembered for monster-side casts
    private static int[] pairUnitIds = new int[10];
    private static int[] pairSkillIds = new int[MAX_PAIRS];
    protected int moveTargetX;
    protected int moveTargetY;
    public int objectId;
    protected int spriteIndex;
    private int regenCounter;
    protected short motionFrame;
    private boolean casting;
    protected int attackType;
    public StatusSet statuses = new StatusSet();
    private long[] effectEndTimes = new long[20];
    protected int[] effectValues = new int[20];
    private boolean[] cooldownFlags = new boolean[7];
    private long[] cooldownEndTimes = new long[7];

    /**
     * Area skill 331 with a 3-tile radius; it does nothing unless the caster holds effect flag 53.
     */
    private void fireAtNearby(int level) {
        if (!hasEffectFlag(53))
            return;
        logAction(331);
        scheduleAction(331, 0, null);
        // Game time is wall-clock millis minus the game's elapsed-time base, narrowed to int so it
        // fits the event and hit-result calls that follow.
        int gameTime = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
        GameScene.game.recordAction(gameTime, kind, id, 0, 0, 331, level, 0, 0, 0);
        HashIndex index = GameScene.map.entityList;
        int myTileX = getTileX();
        int myTileY = getTileY();
        int listSlot = getEnemyMask();
        // A cursor is allocated on the shared unit index and must be released after the walk;
        // returning early between allocate and release would leave it held.
        int idx = index.allocate();
        for (Unit unit = (Unit) index.findEntry(idx, listSlot); unit != null; unit = (Unit) index
                .findEntry(idx, listSlot)) {
            // On side 2 only the current focus target is considered, so this area skill hits at
            // most that one unit.
            if (kind == 2 && unit != SyncWorker.currentSlotRecord())
                continue;
            if (!unit.isAlive())
                continue;
            if (isFriendlyTo(unit, 0))
                continue;
            int dx = unit.getTileX() - myTileX;
            int dy = unit.getTileY() - myTileY;
            // Chebyshev distance check: units up to 3 tiles away on either axis, diagonals
            // included, form a 7x7 square around the caster.
            if (3 < MathUtils.absInt(dx) || 3 < MathUtils.absInt(dy))
                continue;
            if (unit.hasEffectFlag(6))
                continue;
            onHit(unit, 331, level, 0, false);
            applyHit(unit, -16711681, 3, 331);
            // The follow-up attack, counter marking and facing change run only when attackRange2
            // is positive; the hit result is sent either way, with attackRange2 as it stands.
            if (attackRange2 > 0) {
                unit.onDeath();
                if (tryInteract(this, unit, attackRange2, 331, level)) {
                    onHitLanded();
                    onStatChange();
                }
                markCounterTarget(this, unit);
                interruptIfHostile(this, unit);
                int facing = SkillTable.getFacing(myTileX, myTileY, unit.getTileX(), unit.getTileY());
                unit.stepInDirection(facing, 2);
            }
            GameScene.game.recordHit(gameTime, kind, id, unit.kind, unit.id, attackType, 331, level, 0,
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
        applyHitDetailed(target, 818, level, 1, 0);
        applyHit(target, highlightColor(), attackDirection, 818);
        if (attackRange2 > 0) {
            target.onDeath();
            if (tryInteract(this, target, attackRange2, 818, level)) {
                onHitLanded();
                onStatChange();
            }
            markCounterTarget(this, target);
            interruptIfHostile(this, target);
            // Stamina is restored by the attack amount and effect 5035 is shown only while busyCount is
            // positive, and only after a positive attackRange2.
            if (busyCount > 0) {
                useStamina(-attackRange2, 818, level);
                queueEvent(attackRange2, -16711936);
                playEffect(5035, position);
                GameScene.game.sendEffect(kind, id, 5035, 1);
                Game.playSound(11);
            }
        }
        // The event is sent after the hit resolves here, unlike the area skills, which send it
        // before looping.
        int gameTime = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
        GameScene.game.recordAction(gameTime, kind, id, target.kind, target.id, 818, level, 0, 0, 0);
        GameScene.game.recordHit(gameTime, kind, id, target.kind, target.id, attackType, 818, level, 0,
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
        scheduleAction(341, 0, null);
        int gameTime = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
        GameScene.game.recordAction(gameTime, kind, id, 0, 0, 341, level, 0, 0, 0);
        HashIndex index = GameScene.map.entityList;
        int myTileX = getTileX();
        int myTileY = getTileY();
        int listSlot = getEnemyMask();
        int idx = index.allocate();
        for (Unit unit = (Unit) index.findEntry(idx, listSlot); unit != null; unit = (Unit) index
                .findEntry(idx, listSlot)) {
            if (kind == 2 && unit != SyncWorker.currentSlotRecord())
                continue;
            if (!unit.isAlive())
                continue;
            if (isFriendlyTo(unit, 0))
                continue;
            int dx = unit.getTileX() - myTileX;
            int dy = unit.getTileY() - myTileY;
            // Radius 2 gives a 5x5 square.
            if (2 < MathUtils.absInt(dx) || 2 < MathUtils.absInt(dy))
                continue;
            applyHit(unit, highlightColor(), 1, 341);
            onHit(unit, 341, level, 0, false);
            // Here onDeath runs for every unit in range, even when attackRange2 is not positive,
            // unlike the other area skills.
            unit.onDeath();
            if (attackRange2 > 0) {
                if (tryInteract(this, unit, attackRange2, 341, level)) {
                    onHitLanded();
                    onStatChange();
                }
                markCounterTarget(this, unit);
                interruptIfHostile(this, unit);
                boolean queued = false;
                // roll is drawn from 0..9999, so the threshold reads in hundredths of a percent.
                // At level 3 the base is (3-1)*300+3800 = 4400, about 44%, before computeBonus
                // adjusts it per unit.
                int roll = Game.random.nextInt(10000);
                int threshold = computeBonus((level - 1) * 300 + 3800, unit);
                // The base amount is 1500 per level: level 1 gives 1500 and level 3 gives 4500,
                // before calcTypeBonus. Action 2 is queued only if the adjusted amount is positive
                // and the roll passes.
                int amount = reduceByDefense((level - 1) * 1500 + 1500, unit);
                if (amount > 0 && roll < threshold)
                    queued = true;
                if (queued)
                    unit.queueAction(2, 1, amount);
            }
            GameScene.game.recordHit(gameTime, kind, id, unit.kind, unit.id, attackType, 341, level, 0,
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
        applyHitChance(target, 367, arg1, 76, 546);
    }

    private void shockNearby(int level) {
        logAction(709);
        scheduleAction(709, 0, null);
        int gameTime = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
        GameScene.game.recordAction(gameTime, kind, id, 0, 0, 709, level, 0, 0, 0);
        HashIndex index = GameScene.map.entityList;
        int myTileX = getTileX();
        int myTileY = getTileY();
        int listSlot = getEnemyMask();
        int idx = index.allocate();
        for (Unit unit = (Unit) index.findEntry(idx, listSlot); unit != null; unit = (Unit) index
                .findEntry(idx, listSlot)) {
            if (kind == 2 && unit != SyncWorker.currentSlotRecord())
                continue;
            if (!unit.isAlive())
                continue;
            if (isFriendlyTo(unit, 0))
                continue;
            int dx = unit.getTileX() - myTileX;
            int dy = unit.getTileY() - myTileY;
            // Radius 1 covers only the 3x3 block around the caster.
            if (1 < MathUtils.absInt(dx) || 1 < MathUtils.absInt(dy))
                continue;
            applyHitDetailed(unit, 709, level, 0, 0);
            applyHit(unit, highlightColor(), attackDirection, 709);
            if (attackRange2 > 0) {
                unit.onDeath();
                unit.stepInDirection(
                        SkillTable.getDirectionIndex(myTileX, myTileY, unit.getTileX(), unit.getTileY()),
                        2);
                if (tryInteract(this, unit, attackRange2, 709, level)) {
                    onHitLanded();
                    onStatChange();
                }
                markCounterTarget(this, unit);
                interruptIfHostile(this, unit);
                pairCombatants(this, unit);
                applyMutualEffect(this, unit);
            }
            GameScene.game.recordHit(gameTime, kind, id, unit.kind, unit.id, attackType, 709, level, 0,
                    false,
                    attackDirection, attackRange2, absorbedDamage, true);
        }
        index.release(idx);
    }

    /**
     * A positive level acquires the shared cast cache, checks it, and then clears busy. Zero
     * or negative levels take the removal path instead, which runs only when getEffectLevel
     * reports the effect as active.
     */
    private void tryCast(int level, int arg2) {
        boolean notCached;
        if (level > 0) {
            acquire();
            notCached = !isCached(kind, id, level, arg2);
            busy = false;
            if (notCached) {
                // The value 10000 is queued for every cast that is not cached; casts on side 2 are
                // also remembered as a pair so the removal path can find them later.
                queueAction(level, arg2, 10000);
                if (kind == 2)
                    rememberPair(id, level);
            }
        } else if (getEffectValue(level) > 0) {
            if (kind == 1) {
                queueAction(level, 0, 0);
            } else if (kind == 2 && containsPair(id, level)) {
                if (hasEffectFlag(level))
                    queueAction(level, 0, 0);
                removePair(id, level);
            }
        }
    }

    private void debuffTarget(int arg1, Unit target) {
        applyHitChance(target, 370, arg1, 77, 544);
    }

    private void boostAllies(int level) {
        SkillData skill = SkillTable.getSkill(748);
        // The unit's own value gets 10% more when upgrade 737 is present: level 2 gives 20000,
        // raised to 22000. For side 2 the upgrade is never checked.
        int rawValue = level * 10000;
        int ownValue = rawValue;
        if (kind == 1 && ((Unit2) this).getUpgradeLevel(737) > 0)
            ownValue += rawValue * 10 / 100;
        queueAction(39, level, ownValue);
        int team = 0;
        if (kind == 1)
            team = ((Unit2) this).armorClass;
        // Allies are gathered only for side 1 units with a positive armorClass, so side 2 and
        // armorClass 0 buff only the caster.
        if (team > 0) {
            HashIndex index = GameScene.map.entityList;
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
                playEffect(skill.rangeMin, ally.position);
                GameScene.game.sendEffect(ally.kind, ally.id, skill.rangeMin, 1);
            }
            index.release(idx);
        }
        logAction(748);
        playEffect(skill.rangeMin, position);
        GameScene.game.sendEffect(kind, id, skill.rangeMin, 1);
        Game.playSound(8);
    }

    private void weakenTarget(int arg1, Unit target) {
        applyHitChance(target, 372, arg1, 78, 545);
    }

    private void empowerAllies(int level) {
        SkillData skill = SkillTable.getSkill(749);
        int rawValue = level * 20000;
        // An existing effect 41 on the caster is queued with zero values before the new value is
        // applied. The caster receives action 40, while allies receive 41.
        if (hasEffectFlag(41))
            queueAction(41, 0, 0);
        int ownValue = rawValue;
        if (kind == 1 && ((Unit2) this).getUpgradeLevel(737) > 0)
            ownValue += rawValue * 10 / 100;
        queueAction(40, level, ownValue);
        int team = 0;
        if (kind == 1)
            team = ((Unit2) this).armorClass;
        if (team > 0) {
            HashIndex index = GameScene.map.entityList;
            int idx = index.allocate();
            for (Unit2 ally = (Unit2) index.findEntry(idx, 1); ally != null; ally = (Unit2) index.findEntry(idx, 1)) {
                if (!ally.isAlive())
                    continue;
                if (this == ally)
                    continue;
                if (team != ally.armorClass)
                    continue;
                // Allies that already have effect 40, or whose stat 3 is 0, are skipped.
                if (ally.hasEffectFlag(40))
                    continue;
                if (ally.getStat(3) == 0)
                    continue;
                int adjustedValue = rawValue;
                if (ally.getUpgradeLevel(737) > 0)
                    adjustedValue += rawValue * 10 / 100;
                ally.queueAction(41, level, adjustedValue);
                playEffect(skill.rangeMin, ally.position);
                GameScene.game.sendEffect(ally.kind, ally.id, skill.rangeMin, 1);
            }
            index.release(idx);
        }
        logAction(749);
        playEffect(skill.rangeMin, position);
        GameScene.game.sendEffect(kind, id, skill.rangeMin, 1);
        Game.playSound(8);
    }

    private void slowTarget(int arg1, Unit target) {
        applyHitChance(target, 374, arg1, 79, 543);
    }

    private void rallyUnits(int level) {
        SkillData skill = SkillTable.getSkill(750);
        queueAction(42, level, 0);
        logAction(750);
        playEffect(skill.rangeMin, position);
        GameScene.game.sendEffect(kind, id, skill.rangeMin, 1);
        Game.playSound(8);
    }

    private void interactTarget(int level, Unit target) {
        logAction(365);
        Game.playSound(10);
        SkillData skill = SkillTable.getSkill(365);
        playEffect(skill.rangeMin, target.position);
        GameScene.game.sendEffect(target.kind, target.id, skill.rangeMin, 1);
        // A side 1 target gets a pair event only when the caster is also side 1; a side 2 target
        // gets an aura applied instead.
        if (target.kind == 1) {
            if (kind == 1) {
                GameScene.game.sendSkillNotice(((Unit2) this).getPlayerId(), ((Unit2) target).getPlayerId(), 365,
                        level);
            }
        } else if (target.kind == 2) {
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
        if (kind == 1)
            team = ((Unit2) this).armorClass;
        if (team > 0) {
            HashIndex index = GameScene.map.entityList;
            int idx = index.allocate();
            for (Unit2 ally = (Unit2) index.findEntry(idx, 1); ally != null; ally = (Unit2) index.findEntry(idx, 1)) {
                if (!ally.isAlive())
                    continue;
                if (this == ally)
                    continue;
                if (team != ally.armorClass)
                    continue;
                ally.queueAction(20, level, rawValue);
                playEffect(skill.rangeMin, ally.position);
                GameScene.game.sendEffect(ally.kind, ally.id, skill.rangeMin, 1);
            }
            index.release(idx);
        }
        logAction(502);
        playEffect(skill.rangeMin, position);
        GameScene.game.sendEffect(kind, id, skill.rangeMin, 1);
        Game.playSound(10);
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
            int roll = Game.random.nextInt(10000);
            success = roll < threshold;
        }
        // A failed roll returns before any effect, sound or clearUnit call.
        if (!success)
            return;
        SkillData skill = SkillTable.getSkill(366);
        GameScene.game.clearUnit(target.kind, target.id);
        if (target.kind == 2) {
            BattleUnit cursor = (BattleUnit) target;
            if (cursor.showMessageA()) {
                cursor.onStart();
                cursor.playHitFeedback(3, 0);
                GameScene.game.setUnitFlag(1, cursor.id);
            }
        }
        canAct(414);
        logAction(366);
        playEffect(skill.rangeMin, target.position);
        GameScene.game.sendEffect(target.kind, target.id, skill.rangeMin, 1);
        Game.playSound(10);
    }

    private void openMenu(int arg1) {
        if (kind != 1)
            return;
        logAction(511);
        Game.playSound(10);
        // Option 1 moves the cursor to an open tile on the current map. Option 2 goes to the saved
        // return point, which needs a map change when the point lies on another map.
        if (arg1 == 1) {
            int[] coords = new int[2];
            Unit2.findRandomOpenTile(coords);
            GameScene.jumpX = coords[0];
            GameScene.jumpY = coords[1];
            GameScene.jumpRequested = true;
        } else if (arg1 == 2) {
            int savedMap = Game.state.stats.lastMapId;
            short savedX = Game.state.stats.lastX;
            short savedY = Game.state.stats.lastY;
            if (savedMap != GameScene.map.mapId) {
                int serverId = ServerClient.getInstance().getItemLevel(Game.serverSelection);
                String url = SyncWorker.buildEntryUrl(serverId, savedMap);
                // When no entry URL is found, nothing changes and the player stays put.
                if (url != null) {
                    int ips[] = SyncWorker.findEntry(serverId, savedMap);
                    GameScene.game.setRequest(url, ips[2], GameScene.game.serverVersion, savedMap);
                    GameScene.pendingMapId = savedMap;
                    GameScene.pendingMapX = savedX;
                    GameScene.pendingMapY = savedY;
                    GameScene.pendingFacing = -1;
                    GameScene.pendingMapMode = 0;
                    GameScene.mapChangeRequested = true;
                }
            } else {
                GameScene.jumpX = savedX;
                GameScene.jumpY = savedY;
                GameScene.jumpRequested = true;
            }
        }
    }

    private void stunTarget(int arg1, Unit target) {
        applyEffect(target, 767, arg1);
    }

    private void frenzyAllies(int level) {
        SkillData skill = SkillTable.getSkill(603);
        queueAction(6, level, (level - 1) * 30000 + 30000);
        logAction(603);
        playEffect(skill.rangeMin, position);
        GameScene.game.sendEffect(kind, id, skill.rangeMin, 1);
        Game.playSound(9);
    }

    private void silenceTarget(int arg1, Unit target) {
        applyEffect(target, 768, arg1);
    }

    private void rechargeSelf(int level) {
        queueAction(56, level, 0);
        logAction(633);
        Game.playSound(9);
    }

    private void blindTarget(int arg1, Unit target) {
        applyEffect(target, 769, arg1);
    }

    protected final void markNearby(int arg1) {
        SkillData skill = SkillTable.getSkill(503);
        HashIndex index = GameScene.map.entityList;
        int listSlot = getEnemyMask();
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
            if (Game.random.nextInt(100) < (arg1 - 1) * 4 + 27)
                unit.queueAction(25, arg1, 0);
        }
        index.release(idx);
        logAction(503);
        playEffect(skill.rangeMin, position);
        GameScene.game.sendEffect(kind, id, skill.rangeMin, 1);
        Game.playSound(8);
    }

    private void rootTarget(int arg1, Unit target) {
        applyEffect(target, 770, arg1);
    }

    private int countUnitsOfType(int arg1) {
        HashIndex index = GameScene.map.entityList;
        int idx = index.allocate();
        int count = 0;
        for (AreaSpell unit = (AreaSpell) index.findEntry(idx, 8); unit != null; unit = (AreaSpell) index
                .findEntry(idx, 8)) {
            if (!unit.isActive())
                continue;
            // Side 1 counts only spells cast by this unit; other sides count matching spells from
            // any caster.
            if (kind == 1 && ((Unit2) this).getPlayerId() != unit.getCasterId())
                continue;
            if (unit.getSpellId() != arg1)
                continue;
            count++;
        }
        index.release(idx);
        return count;
    }

    /**
     * This is the base for combat actors. Kind 1 is cast to Unit2 throughout, and kind 2 is handled
     * as the monster side.
     */

    private static boolean busy;

    protected static int attackSpeed;
    protected static int activeAnimCount;
    private boolean isActive2 = true;
    private long[] buffTimers = new long[20];
    private byte[] friendFlags = new byte[20];
    private short[] friendX = new short[20];
    private short[] friendY = new short[20];
    private int[] friendRanks = new int[20];
    private long[] delayedTimes = new long[20];
    private short[] delayedX = new short[20];
    private byte[] delayedKinds = new byte[20];
    private boolean[] buffActive = new boolean[20];
    private short[] delayedStates = new short[20];
    private byte[] delayedStatesB = new byte[20];
    private Unit[] delayedSources = new Unit[20];
    private byte[] hitTypes = new byte[7];
    private int activeSkill;
    private int chainLimit;
    private long freezeUntilMillis;
    protected int z;

    // Spins until the shared lock is free, then takes it.
    public static synchronized void acquire() {
        while (busy) Thread.yield();
        busy = true;
    }

    public static void release() {
        busy = false;
    }

    private static int[][] codeTable = new int[][]{{465, 0}, {466, 97}, {469, 98}, {472, 99}, {475, 100}, {485, 0}, {486, 102}, {489, 103}, {492, 104}, {495, 105}};

    public static int getEntryCount() {
        return changeCount;
    }

    public static int getEntryField1(int index) {
        return changeSides[index];
    }

    public static int getEntryField2(int index) {
        return changeIndices[index];
    }

    public static int getEntryField3(int index) {
        return changeSpellIds[index];
    }

    public static int getEntryField4(int index) {
        return changeValues[index];
    }

    public static int getEntryField5(int index) {
        return changeParams[index];
    }

    public static void resetEntryCount() {
        changeCount = 0;
    }

    public static boolean hasActiveEffect(int actionType, int actionCode, int extraParam, int value) {
        for (int i = 0; i < changeCount; ++i)
            if (changeSides[i] == actionType && changeIndices[i] == actionCode && changeSpellIds[i] == extraParam && (changeValues[i] <= 0 || extraParam == 36 || changeValues[i] > value)) return true;

        return false;
    }

    // Restores HP (types 1-4) or MP (type 5) with a potion when the target is this unit,
    // an ally or a member of the same guild.
    private void refreshSummons(int potionType, Unit target) {
        int itemId;
        SkillData skillData;
        int rangeMin;
        int range;
        int amount;
        int strLevel;
        int intLevel;
        int efficiency;
        boolean allowed;
        logAction(763);
        if (target == this) {
            allowed = true;
        } else if (isAlliedWith(target)) {
            allowed = true;
        } else if (target != null && this.kind == 1 && target.kind == 1) {
            Unit2 self = (Unit2) this;
            Unit2 other = (Unit2) target;
            // Guild id 0 means no guild. Two guildless players never count as the same guild.
            allowed = self.guildId != 0 && other.guildId != 0 && self.guildId == other.guildId;
        } else {
            allowed = false;
        }

        if (allowed) {
            if (potionType == 1) {
                itemId = 50;
            } else if (potionType == 2) {
                itemId = 51;
            } else if (potionType == 3) {
                itemId = 850;
            } else if (potionType == 4) {
                itemId = 53;
            } else if (potionType == 5) {
                itemId = 54;
            } else {
                itemId = 0;
            }

            RecordTable item = Item.getRecord(itemId);
            // The item is consumed before the amount is rolled. If there is no record for the id,
            // including id 0 for an unknown potionType, nothing is used and nothing is shown.
            if (item == null || !consumeItem(itemId, 1))
                return;
            skillData = SkillTable.getSkill(763);
            if (potionType > 0 && potionType <= 4) {
                rangeMin = item.findType1Value();
                range = item.findType1Second() - rangeMin;
                if (range < 0)
                    range = 0;

                amount = Game.random.nextInt(range);
                if (amount < 0) {
                    amount = 0;
                }

                amount += rangeMin;
                if (this.kind == 1) {
                    strLevel = ((Unit2) this).getUpgradeLevel(760);
                    intLevel = ((Unit2) this).getUpgradeLevel(763);
                } else {
                    strLevel = 0;
                    intLevel = 0;
                }

                if (strLevel < 0) {
                    strLevel = 0;
                }

                if (intLevel < 0) {
                    intLevel = 0;
                }

                // Each level of skill 763 adds 10% and each level of skill 760 adds 5% on top of
                // 100%. Levels 2 and 1 give 125.
                int rate = intLevel * 10 + strLevel * 5 + 100;
                efficiency = 100;
                // The self-efficiency percentage only applies when the user drinks the potion
                // itself. Potions used on others always restore at 100%.
                if (this == target) {
                    efficiency = getSpeedPercent();
                }

                // Integer math truncates at each step, so the order matters. For example, intLevel
                // 2 and strLevel 1 give rate 125; with amount 81 and efficiency 100 that is
                // 125*81/100 = 101, then 101*100/100 = 101. Dividing by 100 before applying
                // efficiency drops the fraction early.
                amount = rate * amount / 100 * efficiency / 100;
                if (this == target) {
                    applyHit(amount);
                } else {
                    // Another unit is healed through a restore message, not a local setter.
                    GameScene.game.sendRecovery(target.id, amount, 0, 2);
                }
            } else if (potionType == 5) {
                rangeMin = item.findType2Value();
                range = item.findType2Second() - rangeMin;
                if (range < 0)
                    range = 0;

                amount = Game.random.nextInt(range);
                if (amount < 0) {
                    amount = 0;
                }

                amount += rangeMin;
                if (this.kind == 1) {
                    strLevel = ((Unit2) this).getUpgradeLevel(760);
                    intLevel = ((Unit2) this).getUpgradeLevel(763);
                } else {
                    strLevel = 0;
                    intLevel = 0;
                }

                if (strLevel < 0) {
                    strLevel = 0;
                }

                if (intLevel < 0) {
                    intLevel = 0;
                }

                int rate = intLevel * 10 + strLevel * 5 + 100;
                efficiency = 100;
                if (this == target) {
                    efficiency = getSecondaryMultiplier();
                }

                amount = rate * amount / 100 * efficiency / 100;
                if (this == target) {
                    addEnergy(amount);
                } else {
                    GameScene.game.sendRecovery(target.id, 0, amount, 2);
                }
            }

            playEffect(skillData.rangeMin, target.position);
            GameScene.game.sendEffect(target.kind, target.id, skillData.rangeMin, 1);
            playEffect(5035, target.position);
            GameScene.game.sendEffect(target.kind, target.id, 5035, 1);
            Game.playSound(11);
        }
    }

    private void castAreaSpell(int level) {
        int handle;
        HashIndex pool;
        Unit2 actor;
        SkillData skill = SkillTable.getSkill(540);
        // Level 1 lasts 30000 ms, and each extra level adds 15000 ms, so level 3 lasts 60000 ms.
        int timerMs = (level - 1) * 15000 + 30000;

        queueAction(47, level, timerMs);
        int casterTeam;
        if (this.kind == 1) {
            casterTeam = ((Unit2) this).teamId;
        } else {
            casterTeam = 0;
        }
        // A team id of 0, which every non-player gets, means no team. Only the caster receives the
        // action.
        if (casterTeam > 0) {
            pool = GameScene.map.entityList;
            handle = pool.allocate();
            for (actor = (Unit2) pool.findEntry(handle, 1); actor != null; actor = (Unit2) pool.findEntry(handle, 1)) {
                if (!actor.isAlive())
                    continue;
                if (this == actor)
                    continue;
                if (casterTeam == actor.teamId) {
                    actor.queueAction(47, level, timerMs);
                    playEffect(skill.rangeMin, actor.position);
                    GameScene.game.sendEffect(actor.kind, actor.id, skill.rangeMin, 1);
                }
            }
            pool.release(handle);
        }
        logAction(540);
        playEffect(skill.rangeMin, position);
        GameScene.game.sendEffect(this.kind, this.id, skill.rangeMin, 1);
        Game.playSound(10);
    }

    private void rechargeSelfTimed(int duration) {
        if (this.kind == 1 && ((Unit2) this).castAreaSpell(573)) {
            playSkillEffects(573, 10);
            // Each unit of duration is 30 seconds, so duration 2 gives 60000 ms.
            queueAction(65, 1, duration * 30000);
            logAction(573);
            ((Unit2) this).startCooldown(((Unit2) this).getSkillCooldown(573));
        }
    }

    private void sustainEffect(int intensity) {
        if (this.kind == 1 && ((Unit2) this).castAreaSpell(563)) {
            queueAction(66, intensity, 180000);
            logAction(563);
            playSkillEffects(563, 7);
            ((Unit2) this).startCooldown(((Unit2) this).getSkillCooldown(563));
        }
    }

    private void boostStat(int mode) {
        logAction(361);
        int targetBase = activeSkill;
        int targetLevel = chainLimit;
        // Nothing is refunded or cleared unless an active skill with a positive level is recorded.
        if (targetBase != 0 && targetLevel > 0) {
            if (kind == 1) {
                int radius = SkillTable.getLevelEffect(targetBase, targetLevel);
                if (radius > 0) {
                    // Mode 1 refunds 90% of the active skill's value, mode 2 refunds 70% and mode
                    // 3 refunds 50%. Skill 361's own value at that mode is then added on top.
                    radius = radius * (90 - (mode - 1) * 20) / 100;
                    radius += SkillTable.getLevelEffect(361, mode);
                    ((Unit2) this).addEnergy(-radius);
                }
            }
            resetTurnState2();
        }
    }

    private void playSpellFx(int skillId) {
        SkillData skill = SkillTable.getSkill(skillId);
        if (skill.rangeMin > 0)
            playEffect(skill.rangeMin, position);
        Game.playSound(8);
    }

    private void sweepNearby(int level) {
        HashIndex targets;
        int originY;
        int originX;
        int targetKind;
        int handle;
        Unit target;

        logAction(804);
        scheduleAction(804, 0, null);
        long timerMs = System.currentTimeMillis();
        // This is milliseconds since the game started. The same id is sent with the cast and with
        // every hit so the receiver can match them.
        int timerId = (int) (timerMs - GameScene.game.getStartTime());
        GameScene.game.recordAction(timerId, this.kind, this.id, 0, 0, 804, level, 0, 0, 0);
        targets = GameScene.map.entityList;
        originX = getTileX();
        originY = getTileY();
        targetKind = getEnemyMask();
        handle = targets.allocate();
        for (target = (Unit) targets.findEntry(handle, targetKind); target != null; target = (Unit) targets.findEntry(handle, targetKind)) {
            // A unit of kind 2 only sweeps the local player and ignores every other unit.
            if (this.kind == 2 && target != SyncWorker.currentSlotRecord())
                continue;
            if (!target.isAlive())
                continue;
            if (isFriendlyTo(target, 0))
                continue;
            int distance = PathFinder.chebyshevDistance(target.getTileX(), target.getTileY(), originX, originY);
            // Only targets within 4 tiles are hit.
            if (4 < distance)
                continue;
            applyRetaliation(target, 804, level);
            applyHit(target, highlightColor(), this.attackDirection, 804);
            target.onDeath();
            // Follow-up damage effects and knockback only apply when there is positive hit damage.
            // The hit message is sent either way.
            if (this.attackRange2 > 0) {
                if (tryInteract(this, target, this.attackRange2, 804, level)) {
                    onHitLanded();
                    onStatChange();
                }

                markCounterTarget(this, target);
                interruptIfHostile(this, target);
                applyMutualEffect(this, target);
                pairCombatants(this, target);
                // Closer targets are pushed farther: distance 0 gives 5 tiles of knockback, and
                // distance 4 gives 1.
                target.stepInDirection(SkillTable.getFacing(originX, originY, target.getTileX(), target.getTileY()), 5 - distance);
            }
            GameScene.game.recordHit(timerId, this.kind, this.id, target.kind, target.id, this.z, 804, level, 0, false, this.attackDirection, this.attackRange2, this.absorbedDamage, true);
        }
        targets.release(handle);
        // The next attack is scheduled once after the sweep, not once per target.
        useStamina(this.attackDelay, 804, level);
    }

    private void playSoundFx(int skillIndex) {
        SkillData skill = SkillTable.getSkill(skillIndex);
        if (skill.rangeMin > 0) {
            playEffect(skill.rangeMin, position);
        }
        Game.playSound(8);
    }

    private void playAnimFx(int skillIndex) {
        SkillData skill = SkillTable.getSkill(skillIndex);
        if (skill.rangeMin > 0) {
            playEffect(skill.rangeMin, position);
        }
        Game.playSound(8);
    }

    private void rechargeSelf364(int level) {
        // Duration grows 200 per level from a base of 400, so level 3 gives 1000.
        queueAction(130, level, level * 200 + 400);
        SkillData skill = SkillTable.getSkill(364);
        logAction(364);
        playEffect(skill.rangeMin, position);
        GameScene.game.sendEffect(kind, id, skill.rangeMin, 1);
        Game.playSound(10);
    }

    private void cureAilments(int skillId) {
        if (kind != 2) {
            Unit2 caster = (Unit2) this;
            // The cure is rate-limited to once every 5000 ms against a static timestamp shared by
            // all units. It only runs for non-monster units with at least one ailment.
            if ((caster.isPoisoned() || caster.isBurning() || caster.isFrozen()) && System.currentTimeMillis() - lastActionTime2 >= 5000L) {
                caster.curePoison();
                caster.cureBurn();
                caster.cureFreeze();
                logAction(skillId);
            }
        }
    }

    private void applyResult(int skillId, int level, Unit target) {
        if (target == null) {
            return;
        }
        // The effect lookup always uses skill 538, whatever skillId is passed.
        SkillData skill = SkillTable.getSkill(538);
        if (skillId == 538) {
            canAct(416);
        }

        if (target.kind == 1) {
            Unit2 playerTarget = (Unit2) target;
            // A player in state 9 is left untouched.
            if (playerTarget.getMode() == 9)
                return;
            byte[] lengthTable = new byte[]{10, 30, 50, 80};
            if (level <= 0 || lengthTable.length < skill.levelCount)
                return;
            // Levels 1 to 4 restore 10%, 30%, 50% and 80% of the target's maximum HP.
            byte percent = lengthTable[level - 1];
            GameScene.game.sendHeal(target.id, ((Unit) playerTarget).maxHp * percent / 100);
        } else if (target.kind == 2 && target.getClassId() == 9) {
            long gameTime = System.currentTimeMillis();
            int timerId = (int) (gameTime - GameScene.game.getStartTime());

            GameScene.game.recordAction(timerId, this.kind, this.id, target.kind, target.id, 538, level, 0, 0, 0);
            applyRetaliation(target, 538, level);
            applyHit(target, -16711681, this.attackDirection, 538);
            if (this.attackRange2 > 0) {
                target.onDeath();
                if (tryInteract(this, target, this.attackRange2, 538, level)) {
                    onHitLanded();
                    onStatChange();
                }

                markCounterTarget(this, target);
                interruptIfHostile(this, target);
            }

            GameScene.game.recordHit(timerId, this.kind, this.id, target.kind, target.id, z, 538, level, 0, false, this.attackDirection, this.attackRange2, this.absorbedDamage, true);
        }
        logAction(538);
        playEffect(skill.rangeMin, target.position);
        GameScene.game.sendEffect(target.kind, target.id, skill.rangeMin, 1);
        Game.playSound(11);
    }

    private void applyHitChance(Unit target, int skillId, int level, int buffId, int itemId) {
        Unit2 player;
        Unit2 self;
        SkillData skill;
        int chanceBase;
        boolean success;

        logAction(skillId);
        if (target == null) {
            return;
        }

        if (target.kind != 1) {
            return;
        }

        if (this.kind != 1) {
            return;
        }

        player = (Unit2) target;
        self = SyncWorker.currentSlotRecord();
        // Only the local player or its allies can be targeted. Any other target returns before the
        // item is spent.
        if (target != self && !self.isAlliedWith(target)) {
            return;
        }

        skill = SkillTable.getSkill(skillId);
        if (player.startTimerU() == 0) {
            chanceBase = 0;
        } else {
            // Level 1 gives 7000 out of 10000 (70%), and each further level adds 10%. A target
            // that refuses buffs never succeeds.
            chanceBase = (level - 1) * 1000 + 7000;
        }

        success = Game.random.nextInt(10000) < chanceBase;
        // The item is spent whether or not the roll succeeds.
        consumeItem(itemId, 1);
        if (success) {
            // Level 5 and above lasts 30 minutes; lower levels last 20 minutes.
            target.queueAction(buffId, level, level >= 5 ? 1800000 : 1200000);
            playEffect(skill.rangeMin, target.position);
            GameScene.game.sendEffect(target.kind, target.id, skill.rangeMin, 1);
            Game.playSound(10);
        } else {
            if (target == self) {
                Game.showMessage(8);
            } else {
                GameScene.game.sendSkillNotice(((Unit2) this).getPlayerId(), player.getPlayerId(), skillId, level);
            }
        }
    }

    // Lets the player side of a player/monster pair register the other as its attacker.
    public static void applyMutualEffect(Unit actor, Unit target) {
        // Only mixed pairs register an attacker, and the player side is always the one
        // registering. Pairs of the same kind are ignored.
        if (actor.kind == 1) {
            if (target.kind == 2) {
                target.registerAttacker(actor);
            }
        } else if (actor.kind == 2 && target.kind == 1) {
            target.registerAttacker(actor);
        }
    }

    protected static int computeBonus(int value, Unit target) {
        int level = target.getLevel();
        int bonus = target.getMagicDefense() + 3;
        int resist = (level / 3 + bonus) * 100 + target.getStat(2) + target.getDelayBonus();
        // resist is measured on a 10000 scale, and anything above 10000 fully negates value. For
        // example, level 30 with resist bonus 0 and no stat or resistance gives (10+3)*100 = 1300,
        // so value 1000 becomes 8700*1000/10000 = 870.
        return 10000 < resist ? 0 : (10000 - resist) * value / 10000;
    }

    protected static int computeReduction(int value, Unit attacker, Unit defender) {
        int adjusted;

        int attackLevel = attacker.getLevel();
        int defenderLevel = defender.getLevel();
        // A non-positive attack level yields 0, which also avoids dividing by attackLevel.
        if (attackLevel <= 0) {
            adjusted = 0;
        } else {
            int resist = defender.getStat(132);
            // Level gap scaling comes first, then the 10000-scale resist. For example, attack 50
            // against defender 40, value 1000 and resist 2000 give 11*1000/50 = 220, then
            // 220*8000/10000 = 176. A defender far above the attacker drives this negative, and it
            // is clamped to 0.
            adjusted = (attackLevel + 1 - defenderLevel) * value / attackLevel * (10000 - resist) / 10000;
            adjusted = adjusted < 0 ? 0 : adjusted;
        }

        return adjusted;
    }

    private void showNearbyTiles() {
        SkillData skill = SkillTable.getSkill(341);
        int baseX = getTileX();
        int baseY = getTileY();

        for (int dy = -1; dy <= 1; ++dy) {
            for (int dx = -1; dx <= 1; ++dx) {
                int tx = baseX + dx;
                int ty = baseY + dy;
                // Tiles outside the map are skipped, so edges and corners show fewer than 9
                // effects.
                if (tx >= 0 && GameScene.map.width > tx && ty >= 0 && GameScene.map.height > ty) {
                    // Tiles are 5 units wide and the effect sits at the tile center. Tile 3 maps
                    // to 17.5.
                    float x = (float) tx * 5.0F + 2.5F;
                    // The height comes from the ground at that tile, so the effect sits on the
                    // terrain.
                    float y = GameScene.map.getHeightAt(x, (float) ty * 5.0F + 2.5F);
                    float z = (float) ty * 5.0F + 2.5F;
                    Vector3 pos = new Vector3(x, y, z);
                    playEffect(skill.rangeMin, pos);
                }
            }
        }
        Game.playSound(9);
    }

    private void castTimedSpell(int level) {
        HashIndex pool;
        int handle;
        Unit2 actor;
        SkillData skill = SkillTable.getSkill(541);
        // Level 1 lasts 10000 ms, and each extra level adds 5000 ms, so level 3 lasts 20000 ms.
        final int timerMs = (level - 1) * 5000 + 10000;
        queueAction(48, level, timerMs);
        int casterTeam;
        if (this.kind == 1) {
            casterTeam = ((Unit2) this).teamId;
        } else {
            casterTeam = 0;
        }
        if (casterTeam > 0) {
            pool = GameScene.map.entityList;
            handle = pool.allocate();
            for (actor = (Unit2) pool.findEntry(handle, 1); actor != null; actor = (Unit2) pool.findEntry(handle, 1)) {
                if (!actor.isAlive())
                    continue;
                if (this == actor)
                    continue;
                if (casterTeam == actor.teamId) {
                    actor.queueAction(48, level, timerMs);
                    playEffect(skill.rangeMin, actor.position);
                    GameScene.game.sendEffect(actor.kind, actor.id, skill.rangeMin, 1);
                }
            }
            pool.release(handle);
        }
        logAction(541);
        playEffect(skill.rangeMin, position);
        GameScene.game.sendEffect(kind, id, skill.rangeMin, 1);
        Game.playSound(10);
    }

    private void castOnTarget(int level, Unit target) {

        logAction(765);

        scheduleAction(765, 0, target);
        // The item is spent before the hit, whatever the hit's outcome.
        consumeItem(875, 1);
        applyRetaliation(target, 765, level);

        int tm = highlightColor();
        applyHit(target, tm, 0, 765);

        // The target is notified before the damage is applied.
        target.onDeath();
        if (tryInteract(this, target, attackRange2, 765, level)) {

            onHitLanded();
            onStatChange();
        }

        markCounterTarget(this, target);
        interruptIfHostile(this, target);

        int l1 = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());

        GameScene.game.recordAction(l1, kind, id, target.kind, target.id, 765, level, 0, 0, 0);

        GameScene.game.recordHit(l1, kind, id, target.kind, target.id, z, 765, level, 0, false, 0, attackRange2, absorbedDamage, true);
        int currentLevel1 = -200;
        // This sums to -200 + level*(600 - 100*level), a chance out of 10000. Level 1 gives 300,
        // level 2 gives 600, level 3 gives 700, level 4 gives 600, and from level 6 on it is
        // negative, so the roll never succeeds.
        for (int i = 1; i <= level; i++) {
            currentLevel1 += 600 - level * 100;
        }
        int value = computeHitChance(currentLevel1, this, target);

        int damageA = calcCooldown(target);
        int damageB = Game.random.nextInt(10000);
        // The effect is applied only when there is positive ranged damage and the 10000-scale roll
        // falls under the chance.
        if (damageA > 0 && damageB < value) {
            target.queueAction(106, 1, damageA);
        }

        // This is the same formula as above, rolled independently for the notice.
        int currentLevel2 = -200;
        for (int i = 1; i <= level; i++) {
            currentLevel2 += 600 - level * 100;
        }
        damageB = Game.random.nextInt(10000);
        if (currentLevel2 > damageB && target.kind == 1 && kind == 1) {
            int first = ((Unit2) this).getPlayerId();
            int second = ((Unit2) target).getPlayerId();
            GameScene.game.sendSkillNotice(first, second, 765, level);
        }
    }

    protected static boolean isRestricted(int mode, int first, int second) {
        if (mode == 11) {
            // In mode 11, both values must be 0, 6 or 7, but not both 0. In every other mode, only
            // the first value matters, and 6, 7 or 8 restricts.
            if (!(first == 0 && second == 0) && (first == 6 || first == 7 || first == 0)
                    && (second == 6 || second == 7 || second == 0)) {
                return true;
            }
        } else if (first == 6 || first == 7 || first == 8) {
            return true;
        }
        return false;
    }

    private void playSkill233Effect() {
        playEffect(SkillTable.getSkill(233).rangeMin, position);
        Game.playSound(8);
    }

    private void playSkill234Effect() {
        playEffect(SkillTable.getSkill(234).rangeMin, position);
        Game.playSound(8);
    }

    private void playSkill235Effect() {
        playEffect(SkillTable.getSkill(235).rangeMin, position);
        Game.playSound(8);
    }

    private void playSkill236Effect() {
        playEffect(SkillTable.getSkill(236).rangeMin, position);
        Game.playSound(8);
    }

    private void playSkill239Effect() {
        playEffect(SkillTable.getSkill(239).rangeMin, position);
        Game.playSound(8);
    }

    private void playSkill331Effect() {
        playEffect(SkillTable.getSkill(331).rangeMin, position);
        Game.playSound(10);
    }

    private static void playCastSound() {
        Game.playSound(10);
    }

    private void playSkill407Effect() {
        playEffect(SkillTable.getSkill(407).rangeMin, position);
        Game.playSound(10);
    }

    private void playSkill408Effect() {
        playEffect(SkillTable.getSkill(408).rangeMin, position);
        Game.playSound(10);
    }

    private void playSkill447Effect() {
        playEffect(SkillTable.getSkill(447).rangeMin, position);
        Game.playSound(10);
    }

    private void playSkill406Effect() {
        playEffect(SkillTable.getSkill(406).rangeMin, position);
        Game.playSound(10);
    }

    private void playSkill604Effect() {
        playEffect(SkillTable.getSkill(604).rangeMin, position);
        Game.playSound(8);
    }

    private void playSkill634Effect() {
        playEffect(SkillTable.getSkill(634).rangeMin, position);
        Game.playSound(8);
    }

    private void playSkill514Effect() {
        playEffect(SkillTable.getSkill(514).rangeMin, position);
        Game.playSound(10);
    }

    private void playSkill709Effect() {
        playEffect(SkillTable.getSkill(709).rangeMin, position);
        Game.playSound(8);
    }

    private void castWarp() {
        logAction(405);
        GameScene.warp();
    }

    private void queueBuff6() {
        queueAction(6, 0, 0);
    }

    private void queueBuff56() {
        queueAction(56, 0, 0);
    }

    private void castSkill301() {
        queueAction(53, 1, 9000);
        logAction(301);
        Game.playSound(10);
    }

    private void castSkill343() {
        queueAction(54, 1, 120000);
        logAction(343);
        Game.playSound(10);
    }

    // Consumes one item 766 and reports the use.
    private void castSkill607() {
        if (kind == 1) {
            int[] itemIds = new int[1];
            int[] counts = new int[1];
            int[] results = new int[1];
            itemIds[0] = 766;
            counts[0] = 1;
            // This proceeds only when consumeItems returns 0. Any other result reports nothing.
            if (((Unit2) this).consumeItems(1, itemIds, counts, results) == 0) {
                GameScene.game.sendItemUse(766, 1, 0);
                logAction(607);
            }
        }
    }

    // Consumes one item 72 and updates the inventory slot of item 412.
    private void castSkill506() {
        if (kind == 1) {
            SkillData skill = SkillTable.getSkill(506);
            int[] itemIds = new int[1];
            int[] counts = new int[1];
            int[] results = new int[1];
            itemIds[0] = 72;
            counts[0] = 1;
            if (((Unit2) this).consumeItems(1, itemIds, counts, results) == 0) {
                int slot = GameState.findItemSlot(412);
                // If item 412 has no slot, the consumed item goes unreported and no effect plays.
                if (slot >= 0) {
                    // The inventory is locked so that the count and the flag change together.
                    Game.state.acquireBusyE();
                    Game.state.consumeItem(slot, 1);
                    Game.state.logEventB(slot, 1);
                    Game.state.releaseBusyE();
                    GameScene.game.sendItemUse(72, 1, 0);
                    playEffect(skill.rangeMin, position);
                    GameScene.game.sendEffect(kind, id, skill.rangeMin, 1);
                    Game.playSound(10);
                    logAction(506);
                }
            }
        }
    }

    private void castSkill510() {
        queueAction(58, 1, 10000);
        logAction(510);
        Game.playSound(10);
    }

    private void castSkill561() {
        if (kind == 1) {
            ((Unit2) this).setMode(1);
            logAction(561);
        }
    }

    private void playSkill663Effect() {
        playEffect(SkillTable.getSkill(663).rangeMin, position);
        Game.playSound(8);
    }

    /**
     * 单位基类：伤害公式、技能释放与效果记录等共通逻辑。
     * 玩家单位与怪物单位在子类中进一步实现。
     */

    protected static int hitBoostRate;
    protected static int hitCutRate;
    protected static int hitTargetRate;
    protected static int hitSideRate;
    protected static int hitFinalBoostRate;
    protected static int hitLandChance;
    protected static boolean hitMinimal;
    protected static int hitDamage;
    protected static int hitResult; // 0 命中；1、2 为两种判定失败
    protected static int hitAbsorbed;
    protected static int skillAttackBase;
    protected static int skillAttackRate;
    protected static int skillDefenseRate;
    protected static int skillDefenseFlat;
    protected static int skillScaleRate;
    protected static int skillBoostRate;
    protected static int skillCutRate;
    protected static int skillFinalRate;
    protected static boolean skillMinimal;
    protected static int skillDamage;
    protected static int hitAttackBase;
    protected static int hitStatValue;
    protected static int hitStatRate;
    protected static int hitTrueDamage;
    protected static int hitEquipBonus;
    protected static int hitSkillBonus;
    protected static int hitBuffBonus;
    protected static int hitAttackRate;
    protected static int hitAttackFlat;
    protected static int hitExtraBonus;
    protected static int hitElementRate;
    protected static int hitLevelRate;
    protected static int hitSkillRate;
    protected static int hitBaseRate;
    protected static int hitDefenseRate;
    protected static int hitDefenseFlat;
    protected static int hitChance;
    protected static int hitFixedDamage;
    protected static int hitFixedBonus;
    protected static int hitDamageAdd;
    protected static int hitDamageRate;
    protected static int hitReduceRate;
    protected static int hitPostAdd;
    protected static int hitPostRate;
    protected static int hitShield;
    private static int[] pendingSpellIds = new int[5];
    private static int maxPairs = 10;
    private static int[] pairFirst = new int[10];
    private static int[] pairSecond = new int[maxPairs];
    private int attackCooldown; // 序列号计数
    private int maxHp; // 最大生命值
    private int flagBu;
    private Entity activeTarget;
    protected int actionStep;
    private int actionPhase;
    private boolean savedForced;
    private boolean savedSafe;
    private int attack;

    /**
     * 计算一次普通命中的伤害，结果写入 hitDamage / hitResult / hitAbsorbed。
     */
    protected static void computeHitDamage()
    {
        hitDamage = 0;
        hitAbsorbed = 0;
        hitResult = 0;
        int totalAtk;
        totalAtk = hitAttackBase + 0 + hitStatValue * hitStatRate / 100 + hitEquipBonus + hitSkillBonus + hitBuffBonus + hitExtraBonus; // 汇总攻击来源
        int hitStage;
        hitStage = (hitAttackRate * totalAtk / 100 + hitAttackFlat) * hitSkillRate / 100 * hitLevelRate / 100;
        hitStage = ((totalAtk * hitBaseRate / 100 + hitStage) * (100 - hitDefenseRate) / 100 - hitDefenseFlat) * hitElementRate / 100 + hitTrueDamage; // 防御减免
        int damage = hitStage;
        if (damage <= 0)
        {
            damage = 1; // 至少造成 1 点伤害
        }
        damage += hitFixedDamage + hitFixedBonus;
        int result;
        if (hitChance <= Game.random.nextInt(100))
        {
            result = 1; // 未命中
            damage = 0;
        }
        else
        {
            result = 0;
        }
        damage = (damage + hitDamageAdd) * hitDamageRate / 100;
        damage = (damage - hitReduceRate * damage / 100 + hitPostAdd) * hitPostRate / 100;
        if (hitShield > 0)
        {
            if (hitShield < damage)
            {
                hitAbsorbed = hitShield; // 护盾可吸收的最大值
            }
            else
            {
                hitAbsorbed = damage; // 护盾吸收全部伤害
            }
            damage -= hitAbsorbed;
            if (damage < 0)
            {
                damage = 0; // 伤害下限 0
            }
        }
        damage = damage + hitBoostRate * damage / 100;
        damage = (damage - hitCutRate * damage / 100) * hitTargetRate / 100 * hitSideRate / 100;
        damage = damage + hitFinalBoostRate * damage / 100;
        if (GameScene.map.isDamageScaled())
        {
            damage = damage * Game.hitDamageScale / 100;
        }
        if (hitLandChance <= Game.random.nextInt(100))
        {
            result = 2;
            damage = 0;
        }
        if ((hitMinimal) && (damage > 0))
        {
            hitDamage = 1;
        }
        else
        {
            hitDamage = damage; // 记录最终伤害
        }
        hitResult = result;
    }

    /**
     * 计算技能伤害，结果写入 skillDamage。
     */
    protected static void computeSkillDamage()
    {
        skillDamage = 0;
        int damage;
        damage = (skillAttackBase + 0) * skillAttackRate / 100 * (100 - skillDefenseRate) / 100 - skillDefenseFlat; // 缩放与防御减免
        if (damage <= 0)
        {
            damage = 1; // 伤害下限
        }
        damage = damage * skillScaleRate / 100;
        damage = damage + skillBoostRate * damage / 100;
        damage = (damage - skillCutRate * damage / 100) * skillFinalRate / 100;
        if (GameScene.map.isDamageScaled())
        {
            damage = damage * Game.skillDamageScale / 100;
        }
        if ((skillMinimal) && (damage > 0))
        {
            skillDamage = 1;
        }
        else
        {
            skillDamage = damage;
        }
    }

    /**
     * 清空配对记录。
     */
    public static void resetTileCache()
    {
        for (int i = 0; i < maxPairs; i++)
        {
            pairFirst[i] = -1;
            pairSecond[i] = 0;
        }
    }

    private int highlightColor() // 高亮颜色选择（阵营）
    {
        if (kind == 1)
        {
            return 0xFFFFFFFF;
        }
        else
        {
            return 0xFF0000FF;
        }
    }

    private void sendStatusMessage()
    {
        playEffect(SkillTable.getSkill(204).rangeMin, position);
        Game.playSound(8);
    }

    /**
     * 应用防御减伤比例。
     */
    protected static int reduceByDefense(int dmg, Unit defender)
    {
        int result = dmg * (100 - defender.getEvasion()) / 100;
        if (result < 0)
        {
            result = 0;
        }
        return result;
    }

    /**
     * 类型为 5 时按目标最大生命值计算额外伤害。
     */
    protected static int calcTypeBonus(Unit target, int flag)
    {
        int damage = 0;
        if (flag == 5)
        {
            damage = target.maxHp * 2 / 100;
            if (target.attackDelay <= damage)
            {
                damage = 0;
            }
            if ((target.kind == 2) && (((BattleUnit) target).isBoss()))
            {
                damage = 0;
            }
        }
        return damage;
    }

    private void performBasicAttack(int skillId, int dmgType, Unit target)
    {
        logAction(570);
        playSkillEffects(570, 7);
        if (kind == 1)
        {
            Unit2 attacker = (Unit2) this;
            attacker.attackStep = 570; // 记录当前施法步骤
            int now = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
            GameScene.game.recordAction(now, this.kind, this.id, target.kind, target.id, 570, 1, 0, 0, 0);
            applyHitDetailed(target, 570, dmgType, 1, 0);
            if (this.attackRange2 > 0)
            {
                target.onDeath();
                if (tryInteract(this, target, this.attackRange2, 570, dmgType) == true)
                {
                    this.onHitLanded();
                    this.onStatChange();
                }
                markCounterTarget(this, target);
                this.interruptIfHostile(this, target);
            }
            GameScene.game.recordHit(now, this.kind, this.id, target.kind, target.id, this.attackMode, 570, dmgType, 0, false, this.attackDirection, this.attackRange2, this.absorbedDamage, true);
            this.performRangedAttack(target, 0xFF00FFFF, this.attackDirection, 570, this.attackRange2, this.attackMode, false, attacker.critical, 3);
            addHit(System.currentTimeMillis(), (short) attacker.getAttackSpeedDefault(), (short) skillId, (byte) dmgType, (short) this.getTileX(), (short) this.getTileY(), target);

            int maxUnits = attacker.getSkillCooldown(570);
            if (maxUnits > 0)
            {
                attacker.attacking = true;
                attacker.lastShotTime = (int) System.currentTimeMillis();
                attacker.shotTimeLimit = maxUnits;
            }
        }
    }

    /**
     * 玩家与怪物互相攻击时，让目标记录攻击者。
     */
    protected static void bindTarget(Unit attacker, Unit target)
    {
        if (attacker.kind == 1)
        {
            if (target.kind == 2)
            {
                target.registerAttacker(attacker);
            }
        }
        else if ((attacker.kind == 2) && (target.kind == 1))
        {
            target.registerAttacker(attacker);
        }
    }

    private void applyItemEffect()
    {
        SkillData skill = SkillTable.getSkill(804);
        if (skill.rangeMin > 0)
        {
            playEffect(skill.rangeMin, position);
        }
        Game.playSound(21);
    }

    private void applyPassiveEffect()
    {
        SkillData skill = SkillTable.getSkill(818);
        if (skill.rangeMin > 0)
        {
            playEffect(skill.rangeMin, position);
        }
    }

    private void clearFinishedEffects() // 将自己放置的 371/373/375/376 区域法术置为状态 3
    {
        HashIndex cursor = GameScene.map.entityList;

        int index = cursor.allocate(); // 分配一个索引

        AreaSpell spell = (AreaSpell) cursor.findEntry(index, 8);

        while (spell != null)
        {
            if (!spell.isActive())
            {
                spell = (AreaSpell) cursor.findEntry(index, 8);
                continue;
            }

            if (this.kind == 1)
            {
                if (((Unit2) this).getPlayerId() != spell.getCasterId())
                {
                    spell = (AreaSpell) cursor.findEntry(index, 8);
                    continue;
                }
            }

            int spellId = spell.getSpellId();

            if (spellId == 371 || spellId == 373 || spellId == 375)
            {
                spell.markRange(3);
            }
            else if (spellId == 376)
            {
                spell.markRange(3);
            }

            spell = (AreaSpell) cursor.findEntry(index, 8);
        }

        cursor.release(index); // 释放索引

        GameScene.map.rebuildTileFlags();
    }

    private void playEndAnimation()
    {
        logAction(363);

        GameScene.triggerEvent(62);
    }

    private int nextSequenceId() // 生成唯一序列ID
    {
        int id = (int) (System.currentTimeMillis() / 1000);

        id = id % 1000000;

        id = id * 1000 + (this.attackCooldown % 1000);

        this.attackCooldown++;

        return id;
    }

    private void checkOnShake() // 技能 546：治疗同组队友，自身生命与能量降至 1
    {
        if (kind == 1)
        {
            SkillData skill = SkillTable.getSkill(546);

            int group = ((Unit2) this).armorClass;
            if (group > 0)
            {
                int count = 0;

                HashIndex cursor = GameScene.map.entityList;

                int index = cursor.allocate(); // 分配一个索引

                Unit2 ally = (Unit2) cursor.findEntry(index, 1);

                while (ally != null)
                {
                    if (!ally.isActive())
                    {
                        ally = (Unit2) cursor.findEntry(index, 1);
                        continue;
                    }

                    if (this == ally) // 如果是自己则跳过
                    {
                        ally = (Unit2) cursor.findEntry(index, 1);
                        continue;
                    }

                    if (group != ally.armorClass)
                    {
                        ally = (Unit2) cursor.findEntry(index, 1);
                        continue;
                    }

                    if (!ally.isAlive())
                    {
                        ally = (Unit2) cursor.findEntry(index, 1);
                        continue;
                    }

                    GameScene.game.sendHeal(ally.id, (((Unit) ally).maxHp * 50 / 100)); // 回复一半最大生命

                    playEffect(skill.rangeMin, ally.position);
                    GameScene.game.sendEffect(ally.kind, ally.id, skill.rangeMin, 1);
                    count++;

                    ally = (Unit2) cursor.findEntry(index, 1);
                }

                cursor.release(index); // 释放索引
                if (count > 0)
                {
                    logAction(546);

                    Game.playSound(11);

                    applyHit(-(this.attackDelay - 1));
                    ((Unit2) this).addEnergy(-(this.mana - 1));

                    count = 10 - (count * 2);
                    if (count < 0)
                    {
                        count = 0;
                    }

                    count = (count * ((Unit2) this).maxHealth / 1000);
                    GameScene.game.sendCost(count);
                }
            }
        }
    }

    private int getDelayBonus()
    {
        int damage = 0;
        int level = getEffectValue(120);
        if (level > 0)
        {
            damage = (((((level - 1) * 10) + 10) * 100) + damage);
        }

        return damage;
    }

    private void showStateDialog()
    {
        int resId = 5004;
        if (kind != 1)
        {
            resId = 5005;
        }

        Walker dialog = GameScene.map.spawnEffect(1, resId);

        if (dialog != null)
        {
            dialog.setPosition(position);
        }
    }

    private void showDialog5006()
    {
        Walker dialog = GameScene.map.spawnEffect(1, 5006);

        if (dialog != null)
        {
            dialog.setPosition(position);
        }
    }

    private void showCriticalEffect()
    {
        int resId = 5008;
        if (kind != 1)
        {
            resId = 5007;
        }

        Walker dialog = GameScene.map.spawnEffect(1, resId);

        if (dialog != null)
        {
            dialog.setPosition(position);
        }
    }

    private void resetTurnState2()
    {
        this.activeSkill = 0;
        this.chainLimit = 0;
        this.activeTarget = null;
        this.actionStep = 0;
        this.actionPhase = 0;
        this.savedForced = false;
        this.savedSafe = false;
        this.attack = 0;
        this.comboCount = 0;
    }

    /**
     * 按目标属性削减几率（以万分比计算，下限为 0）。
     */
    protected static int calcEvadeChance(int baseChance, Unit target)
    {
        int level = target.getBaseDamage2() + 3;
        level += target.getSpeed() / 3;
        level *= 100;
        level = 0 + level;
        level += target.getStat(1);
        level += target.getDelayBonus();

        if ((10000) < level)
        {
            level = 0;
        }
        else
        {
            level = ((10000) - level);
        }

        return baseChance * level / (10000);
    }

    private void castAreaSpell(int spellId, int level, int startX, int startY)
    {
        canAct(416);

        logAction(spellId);

        Game.playSound(10);

        int totalDelay = ((level - 1) * 5000 + 5000);
        int range = 7;

        byte[][] array = new byte[range][range];

        array[(range - 1) / 2][(range - 1) / 2] = ((byte) ((level - 1) * 1 + 3));

        int sequenceId = nextSequenceId(); // 生成唯一序列ID

        spawnObject(spellId, level, sequenceId, startX, startY, 0, 0, 0, array, totalDelay);

        GameScene.game.recordArea(spellId, level, startX, startY, 0, 0, 0, sequenceId, totalDelay, array);
    }

    private void performCounterAttack(int skillId, int dmgType, Unit target)
    {
        logAction(571);
        playSkillEffects(571, 7);
        if (kind == 1)
        {
            Unit2 attacker = (Unit2) this;
            boolean hit = false;

            if (attacker.isRushing())
            {
                if (attacker.attackStep == 570)
                {
                    hit = true;
                }
            }

            Unit misser = target;
            boolean miss = hasEffectFlag(68);
            if (miss)
            {
                int rank = attacker.getUpgradeLevel(568);
                if ((getEffectValue(68)) == 2 && rank >= 4)
                {
                    if (targetIndex >= 0)
                    {
                        Unit chained = (Unit) GameScene.findEntity(combatTarget, targetIndex);
                        if (chained == null)
                        {
                            return;
                        }
                        hit = true;
                        misser = chained;
                        this.queueAction(68, 0, 0);
                        misser.queueAction(68, 0, 0);
                    }
                }
            }

            if (hit)
            {
                attacker.attackStep = 571;
                int startTime = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
                GameScene.game.recordAction(startTime, this.kind, this.id, misser.kind, misser.id, 570, 1, 0, 0, 0);
                applyHitDetailed(misser, 571, dmgType, 1, 0);
                if (this.attackRange2 > 0)
                {
                    misser.onDeath();
                    if (tryInteract(this, misser, this.attackRange2, 571, dmgType) == true)
                    {
                        this.onHitLanded();
                        this.onStatChange();
                    }

                    markCounterTarget(this, misser);

                    this.interruptIfHostile(this, misser);
                }
                addHit(System.currentTimeMillis(), (short) attacker.getAttackSpeedDefault(), (short) skillId, (byte) dmgType, (short) this.getTileX(), (short) this.getTileY(), misser);
                GameScene.game.recordHit(startTime, this.kind, this.id, misser.kind, misser.id, this.attackMode, 571, dmgType, 0, false, this.attackDirection, this.attackRange2, this.absorbedDamage, true);
                this.performRangedAttack(misser, 0xFF00FFFF, this.attackDirection, 571, this.attackRange2, this.attackMode, false, attacker.critical, 4);

                int max = attacker.getSkillCooldown(571);
                if (max > 0)
                {
                    attacker.attacking = true;
                    attacker.lastShotTime = (int) System.currentTimeMillis();
                    attacker.shotTimeLimit = max;
                }
            }
        }
    }

    /**
     * 玩家与怪物互相攻击时，为目标设置标记。
     */
    protected static void markCounterTarget(Unit attacker, Unit defender)
    {
        if (attacker.kind == 1)
        {
            if (defender.kind == 2)
            {
                defender.actedThisTurn = true;
            }
        }
        else if ((attacker.kind == 2) && (defender.kind == 1))
        {
            defender.actedThisTurn = true;
        }
    }

    /**
     * 单位没有 124 号效果时返回 true。
     */
    public static boolean isNotProtected(Unit unit)
    {
        return !unit.hasEffectFlag(124);
    }

    /**
     * 按目标属性计算命中率。
     */
    protected static int calcHitChance(int baseChance, Unit target)
    {
        int level = 97 - target.getBaseDamage2() - (target.getSpeed() / 5);
        level = ((level * baseChance) / 100);
        if (level < 0)
        {
            level = 0;
        }

        return level;
    }

    /**
     * 在指定 tile 上放置区域法术/陷阱，并广播出去。
     */
    private void castTileSpell(int spellId, int level, int startX, int startY)
    {
        if (!(hasEffectFlag(80)))
        {
            canAct(414);
        }

        clearFinishedEffects();

        logAction(spellId);

        Game.playSound(10);

        int totalDelay = level * 60000;
        int range = 7;

        byte[][] array = new byte[range][range];

        int left = startX - (range / 2);
        int top = startY - (range / 2);
        for (int y = 0, y2 = top; y < range; y++, y2++)
        {
            if (y2 < 0)
            {
                continue;
            }

            if (GameScene.map.height <= y2)
            {
                continue;
            }

            for (int x = 0, x2 = left; x < range; x++, x2++)
            {
                if (x2 < 0)
                {
                    continue;
                }

                if (GameScene.map.width <= x2)
                {
                    continue;
                }

                int flags = GameScene.map.getTileFlags(x2, y2);

                // 跳过带有 0x68 或 0x1 标志的格子
                if ((flags & 0x68) != 0 || ((flags & 1) != 0))
                {
                    continue;
                }

                array[y][x] = 1;
            }
        }

        int sequenceId = nextSequenceId(); // 生成唯一序列ID

        spawnObject(spellId, level, sequenceId, startX, startY, 0, 0, 0, array, totalDelay);

        GameScene.game.recordArea(spellId, level, startX, startY, 0, 0, 0, sequenceId, totalDelay, array);

        int visualEffect = 0;

        if (spellId == 371)
        {
            visualEffect = 10750;
        }
        else if (spellId == 373)
        {
            visualEffect = 10751;
        }
        else if (spellId == 375)
        {
            visualEffect = 10752;
        }

        if (visualEffect != 0)
        {
            playEffect(visualEffect, new Vector3((startX * 5f) + 2.5f, GameScene.map.getHeightAt((startX * 5f) + 2.5f, (startY * 5f) + 2.5f), (startY * 5f) + 2.5f));
        }

        if (!hasEffectFlag(80))
        {
            queueAction(80, 1, 300000);
        }
    }

    /**
     * 第三段攻击，需要前一段为 571。
     */
    private void performSpecialAttack(int spellId, int dmgType, Unit target)
    {
        logAction(572);
        playSkillEffects(572, 7);
        if (kind == 1)
        {
            Unit2 attacker = (Unit2) this;
            if (attacker.canAct2(spellId))
            {
                if (attacker.isRushing())
                {
                    if (attacker.attackStep == 571)
                    {
                        attacker.attackStep = 572;
                        int startTime = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
                        GameScene.game.recordAction(startTime, this.kind, this.id, target.kind, target.id, 572, 1, 0, 0, 0);
                        applyHitDetailed(target, 572, dmgType, 1, 0);
                        if (this.attackRange2 > 0)
                        {
                            target.onDeath();
                            if (tryInteract(this, target, this.attackRange2, 572, dmgType) == true)
                            {
                                this.onHitLanded();
                                this.onStatChange();
                            }

                            markCounterTarget(this, target);

                            this.interruptIfHostile(this, target);
                        }
                        addHit(System.currentTimeMillis(), (short) attacker.getAttackSpeedDefault(), (short) spellId, (byte) dmgType, (short) this.getTileX(), (short) this.getTileY(), target);

                        GameScene.game.recordHit(startTime, this.kind, this.id, target.kind, target.id, this.attackMode, 572, dmgType, 0, false, this.attackDirection, this.attackRange2, this.absorbedDamage, true);
                        this.applyHit(target, 0xFF00FFFF, this.attackDirection, 572);

                        attacker.removeFromPlayer(attacker.castTimedSpell(spellId));

                        int max = attacker.getSkillCooldown(572);
                        if (max > 0)
                        {
                            attacker.attacking = true;
                            attacker.lastShotTime = (int) System.currentTimeMillis();
                            attacker.shotTimeLimit = max;
                        }
                    }
                }
            }
        }
    }

    private static boolean areSameGroup(Unit unit, Unit other)
    {
        boolean same = false;
        if (unit != null && other != null)
        {
            if (unit.kind == 1 && other.kind == 1)
            {
                Unit2 entity1 = (Unit2) unit;
                Unit2 entity2 = (Unit2) other;
                if (entity1.armorClass != 0 && entity2.armorClass != 0)
                {
                    same = (entity1.armorClass == entity2.armorClass);
                }
            }
        }
        return same;
    }

    /**
     * 按目标属性削减魔法伤害（以万分比计算，下限为 0）。
     */
    protected static int calcMagicDamage(int baseChance, Unit target)
    {
        int level = target.getDefense() + 3;
        level += target.getSpeed() / 3;
        level *= 100;
        level = 0 + level;
        level += target.getStat(3);
        level += target.getDelayBonus();

        if ((10000) < level)
        {
            level = 0;
        }
        else
        {
            level = ((10000) - level);
        }

        return baseChance * level / (10000);
    }

    /**
     * 根据两项属性计算分数，下限为 0。
     */
    public static int calcSpeedScore(Unit target)
    {
        int level = 30000 - (target.getBaseArmor() * 1500 + target.getDefense() * 1000) / 150;

        if (level < 0)
        {
            level = 0;
        }

        return level;
    }

    private static int getTerrainTile(Unit startTile, Unit endTile)
    {
        if (startTile != null && endTile != null)
        {
            int startDirection = startTile.getFacing();
            if (startDirection >= 0 && 8 > startDirection)
            {
                char[][][] tables = {};
                char[][] origins = {};
                char[][] table = tables[startDirection];
                int xOffset = origins[startDirection][0];
                int yOffset = origins[startDirection][1];
                int rotations = endTile.getTileX() - startTile.getTileX();
                int lever = endTile.getTileY() - startTile.getTileY();
                rotations = rotations + xOffset;
                lever = lever + yOffset;
                if (rotations >= 0 && rotations < table[0].length && lever >= 0 && lever < table.length)
                {
                    return table[lever][rotations];
                }
            }
        }

        return 0;
    }

    /**
     * Abstract base for battle units. Code paths that cast this to Unit2 are only reached when
     * kind == 1, except retreatFrom and bombard, which cast unconditionally when reading critical.
     */

    protected static int sharedDefense;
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
    private static int[] statBuffer = new int[5];
    protected int baseAgility;
    protected int moveDelay;
    protected int effectDuration;
    protected int invulnRound;
    protected int slowRound;

    /**
     * If kind != 1 or castAreaSpell(563) fails, nothing past the two log calls runs.
     */
    private void strike(int code, int level, Unit other) {
        logAction(566);
        playSkillEffects(566, 7);
        if (kind == 1 && ((Unit2) this).castAreaSpell(563)) {
            Unit dmgActor = other;
            // When flag 68 is active, the hit only proceeds with effect value 2 and an upgrade
            // level of at least 5. In that case it may be redirected to the unit at
            // combatTarget/targetIndex.
            if (hasEffectFlag(68)) {
                int wand = ((Unit2) this).getUpgradeLevel(568);
                if (getEffectValue(68) != 2 || wand < 5)
                    return;
                if (targetIndex >= 0) {
                    dmgActor = (Unit) GameScene.findEntity(combatTarget, targetIndex);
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
                int _evT = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
                GameScene.game.recordAction(_evT, kind, ownerId, dmgActor.kind, dmgActor.ownerId, 566, 1, 0, 0, 0);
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
                    interruptIfHostile(this, dmgActor);
                }
                GameScene.game.recordHit(_evT, kind, ownerId, dmgActor.kind, dmgActor.ownerId, attackMode, 566,
                        level, 0, false, attackDirection, attackRange2, absorbedDamage, true);
                applyHit(dmgActor, 0xFF00FFFF, attackDirection, 566);
            }
            addHit(System.currentTimeMillis(), (short) ((Unit2) this).getAttackSpeedDefault(), (short) code,
                    (byte) level, (short) getTileX(), (short) getTileY(), dmgActor);
            ((Unit2) this).removeFromPlayer(((Unit2) this).castTimedSpell(code));
            ((Unit2) this).addEnergy(-mana);
            queueAction(66, 0, 0);
            // Queues effect 67 with value 1 for 300000, the same duration units used by other
            // queueAction calls.
            queueAction(67, 1, 300000);
        }
    }

    private void engage(Unit other, int code, int level) {
        // The action is dropped when the Chebyshev distance exceeds SkillTable.getLevelRange(code, level). For
        // example, with range 2, a unit at dx = 3, dy = 1 is out.
        int bid = SkillTable.getLevelRange(code, level);
        if (PathFinder.chebyshevDistance(other.getTileX(), other.getTileY(), getTileX(),
                getTileY()) > bid)
            return;
        logAction(code);
        // Between two player units, only the interaction is logged. Otherwise the target resolves
        // the cast through tryCast.
        if (kind == 1 && other.kind == 1) {
            GameScene.game.sendSkillNotice(((Unit2) this).getPlayerId(), ((Unit2) other).getPlayerId(), code,
                    level);
        } else {
            other.tryCast(this, code, level);
        }
    }

    /**
     * Returns true only when one cached row matches all four keys at the same index. With
     * changeCount at zero it always returns false.
     */
    private static boolean isCached(int key1, int key2, int key3, int key4) {
        for (int i = 0; i < changeCount; i++) {
            if (changeSides[i] == key1 && changeIndices[i] == key2 && changeSpellIds[i] == key3 && changeValues[i] == key4)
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
        int threshold = defAtk + 0 + other.getStat(8) + other.getDelayBonus();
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
        playSkillEffects(577, 7);
        if (kind == 1) {
            int _evT = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
            GameScene.game.recordAction(_evT, kind, ownerId, 0, 0, 577, 1, 0, 0, 0);
            applyHitDetailed(dmgActor, 577, level, 1, 0);
            if (attackRange2 > 0) {
                dmgActor.onDeath();
                if (tryInteract(this, dmgActor, attackRange2, 577, level)) {
                    onHitLanded();
                    onStatChange();
                }

                markCounterTarget(this, dmgActor);
                interruptIfHostile(this, dmgActor);
            }
            addHit(System.currentTimeMillis(), (short) ((Unit2) this).getAttackSpeedDefault(), (short) code,
                    (byte) level, (short) getTileX(), (short) getTileY(), dmgActor);
            GameScene.game.recordHit(_evT, kind, ownerId, dmgActor.kind, dmgActor.ownerId, attackMode, 577, level,
                    0, false, attackDirection, attackRange2, absorbedDamage, true);
            applyHit(dmgActor, -1, attackDirection, 577);
            // Visits each unit from the shared index. The allocated iterator key must be released
            // after the loop, and every continue must advance with findEntry or the loop never
            // ends.
            HashIndex units = GameScene.map.entityList;
            int teamFilter = 0;
            int cx0 = getTileX();
            int cy0 = getTileY();
            int mySlot = getEnemyMask();
            int itKey = units.allocate();
            Unit m = (Unit) units.findEntry(itKey, mySlot);
            while (m != null) {
                if (!m.isActive()) {
                    m = (Unit) units.findEntry(itKey, mySlot);
                    continue;
                }
                if (isFriendlyTo(m, teamFilter)) {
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
                m.stepInDirection(SkillTable.getAdjustedDistance(getTileX(), getTileY(), m.getTileX(), m.getTileY()),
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
                success = ((Unit2) other).tryActivateSkill(code, level);
            } else {
                if (kind == 1) {
                    GameScene.game.sendSkillNotice(((Unit2) this).getPlayerId(),
                            ((Unit2) other).getPlayerId(), code, level);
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
     * Affects non-friendly units within a 5x5 square centred on the given tile. A kind 2 caster
     * only affects the current slot record.
     */
    private void fireRadius(int scale, int centerX, int centerY) {
        logAction(309);
        spawnEffect309(centerX, centerY);
        int _evT = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
        GameScene.game.recordAction(_evT, kind, ownerId, 0, 0, 309, scale, 0, centerX, centerY);
        HashIndex units = GameScene.map.entityList;
        int mySlot = getEnemyMask();
        int itKey = units.allocate();
        Unit m = (Unit) units.findEntry(itKey, mySlot);
        while (m != null) {
            if (kind == 2 && m != SyncWorker.currentSlotRecord()) {
                m = (Unit) units.findEntry(itKey, mySlot);
                continue;
            }
            if (!m.isActive()) {
                m = (Unit) units.findEntry(itKey, mySlot);
                continue;
            }
            if (isFriendlyTo(m, 0)) {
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
                GameScene.game.recordHit(_evT, kind, ownerId, m.kind, m.ownerId, attackMode, 309, scale, 0, false,
                        4, attackRange2, absorbedDamage, true);
                if (tryInteract(this, m, attackRange2, 309, scale)) {
                    onHitLanded();
                    onStatChange();
                }
                markCounterTarget(this, m);
                interruptIfHostile(this, m);
            }
            m = (Unit) units.findEntry(itKey, mySlot);
        }
        units.release(itKey);
    }

    private void useAbility(int code, int level, Unit other) {
        logAction(564);
        // Unlike strike, the action is recorded and the pending action added only when the target
        // lacks flag 6.
        if (kind == 1 && ((Unit2) this).castAreaSpell(code)) {
            Unit dmgActor = other;
            if (hasEffectFlag(68)) {
                int wand = ((Unit2) this).getUpgradeLevel(568);
                if (getEffectValue(68) != 2 || wand < 5)
                    return;
                if (targetIndex >= 0) {
                    dmgActor = (Unit) GameScene.findEntity(combatTarget, targetIndex);
                    if (dmgActor == null)
                        return;
                    queueAction(68, 0, 0);
                    dmgActor.queueAction(68, 0, 0);
                }
            }
            if (!dmgActor.hasEffectFlag(6)) {
                int _evT = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
                GameScene.game.recordAction(_evT, kind, ownerId, dmgActor.kind, dmgActor.ownerId, 564, 1, 0, 0, 0);
                applyHitDetailed(dmgActor, 564, level, 1, 0);
                if (attackRange2 > 0) {
                    dmgActor.onDeath();
                    if (tryInteract(this, dmgActor, attackRange2, 564, level)) {
                        onHitLanded();
                        onStatChange();
                    }

                    markCounterTarget(this, dmgActor);
                    interruptIfHostile(this, dmgActor);
                }
                GameScene.game.recordHit(_evT, kind, ownerId, dmgActor.kind, dmgActor.ownerId, attackMode, 564,
                        level, 0, false, attackDirection, attackRange2, absorbedDamage, true);
                applyHit(dmgActor, 0xFF00FFFF, attackDirection, 564);
                playSkillEffects(564, 7);
                addHit(System.currentTimeMillis(), (short) ((Unit2) this).getAttackSpeedDefault(), (short) code,
                        (byte) level, (short) getTileX(), (short) getTileY(), dmgActor);
            }
            ((Unit2) this).removeFromPlayer(((Unit2) this).castTimedSpell(code));
        }
    }

    /**
     * Same shape as scaleByDefense, but it uses getDefense, a third of speed and costFor(24).
     * Values are in hundredths of a percent, out of 10000.
     */
    protected static int calcAccuracy(int base, Unit other) {
        int bonus = 0;
        int defAtk = (other.getDefense() + 3 + (other.getSpeed() / 3)) * 100;
        int threshold = defAtk + bonus + other.getStat(24) + other.getDelayBonus();
        if (10000 < threshold)
            return 0;
        return ((10000 - threshold) * base) / 10000;
    }

    /**
     * Same pass as fireRadius, with code 338 and direction 2.
     */
    private void strikeRadius(int scale, int centerX, int centerY) {
        logAction(338);
        spawnWalker338(centerX, centerY);
        int _evT = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
        GameScene.game.recordAction(_evT, kind, ownerId, 0, 0, 338, scale, 0, centerX, centerY);
        HashIndex units = GameScene.map.entityList;
        int mySlot = getEnemyMask();
        int itKey = units.allocate();
        Unit m = (Unit) units.findEntry(itKey, mySlot);
        while (m != null) {
            if (kind == 2 && m != SyncWorker.currentSlotRecord()) {
                m = (Unit) units.findEntry(itKey, mySlot);
                continue;
            }
            if (!m.isActive()) {
                m = (Unit) units.findEntry(itKey, mySlot);
                continue;
            }
            if (isFriendlyTo(m, 0)) {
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
                GameScene.game.recordHit(_evT, kind, ownerId, m.kind, m.ownerId, attackMode, 338, scale, 0, false,
                        2, attackRange2, absorbedDamage, true);
                if (tryInteract(this, m, attackRange2, 338, scale)) {
                    onHitLanded();
                    onStatChange();
                }
                markCounterTarget(this, m);
                interruptIfHostile(this, m);
            }
            m = (Unit) units.findEntry(itKey, mySlot);
        }
        units.release(itKey);
    }

    private void deployPattern(int code, int level, Unit other) {
        // Takes 20% of attackDelay and half the physical damage as self-damage. For example, an
        // attackDelay of 500 costs 100.
        int param2 = -(attackDelay * 20 / 100);
        applyHit(param2);
        int param4 = -(calcPhysicalDamage(this, level) / 2);
        applyHit(param4);
        int shape = 900;
        scheduleAction(code, shape, other);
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
        GameScene.game.recordArea(267, level, _tx, _ty, 0, 0, 0, _sid, shape, shapeData);
    }

    public static boolean isNotBlocked(int x, int y) {
        return !GameScene.map.isBlocked(x, y, 0);
    }

    /**
     * Like calcAccuracy, but it reads getBaseDamage2 and costFor(7) instead of getDefense and
     * costFor(24).
     */
    protected static int calcDodge(int base, Unit other) {
        int bonus = 0;
        int defAtk = (other.getBaseDamage2() + 3 + (other.getSpeed() / 3)) * 100;
        int threshold = defAtk + bonus + other.getStat(7) + other.getDelayBonus();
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
            tx = tx < 0 ? 0 : (GameScene.map.width <= tx ? GameScene.map.width : tx);
            ty = ty < 0 ? 0 : (GameScene.map.height <= ty ? GameScene.map.height : ty);
            queueAttack(332, count, null, tx, ty, totalTime + 500, totalTime + 300, 0);
        }
    }

    private void chargeAttack(int code, int level, Unit other) {
        Unit dmgActor = other;
        scheduleAction(code, 9, dmgActor);
        logAction(266);
        if (kind == 1) {
            Unit2 player = (Unit2) this;
            int _evT = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
            GameScene.game.recordAction(_evT, kind, this.ownerId, dmgActor.kind, dmgActor.ownerId, 266, 1,
                    (short) player.getAttackSpeedDefault(), 0, 0);
            applyHitDetailed(dmgActor, 266, level, 1, 0);
            if (attackRange2 > 0) {
                dmgActor.onDeath();
                if (tryInteract(this, dmgActor, attackRange2, 266, level)) {
                    onHitLanded();
                    onStatChange();
                }

                markCounterTarget(this, dmgActor);
                interruptIfHostile(this, dmgActor);
                // Chance starts at 300 and grows by 300 per level above 1, before target scaling.
                int _spT = calcAccuracy((level - 1) * 300 + 300, dmgActor);
                int _auT = calcSpeedScore(dmgActor);
                if (_auT > 0 && Game.random.nextInt(10000) < _spT)
                    dmgActor.queueAction(24, 1, _auT);
            }
            GameScene.game.recordHit(_evT, kind, this.ownerId, dmgActor.kind, dmgActor.ownerId, attackMode, 266,
                    level, 0, false, attackDirection, attackRange2, absorbedDamage, true);

            performRangedAttack(dmgActor, 0xFF00FFFF, attackDirection, 266, attackRange2, attackMode, false,
                    ((Unit2) this).critical, 2);
            addHit(System.currentTimeMillis(), (short) player.getAttackSpeedDefault(), (short) code, (byte) level,
                    (short) getTileX(), (short) getTileY(), dmgActor);
        }
    }

    public static boolean isClearOfWalls(int x, int y) {
        return !isBlockedByGroundEffect(x, y, 1);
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
        int _evT = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
        GameScene.game.recordAction(_evT, kind, ownerId, 0, 0, 445, scale, 0, centerX, centerY);
        HashIndex units = GameScene.map.entityList;
        int mySlot = 3;
        int radius = 3 + (scale - 1) * 2;
        int itKey = units.allocate();
        Unit m = (Unit) units.findEntry(itKey, mySlot);
        while (m != null) {
            if (!m.isActive()) {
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
        scheduleAction(code, 9, dmgActor);
        logAction(270);
        int _evT = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
        GameScene.game.recordAction(_evT, kind, ownerId, dmgActor.kind, dmgActor.ownerId, 270, 1, 0, 0, 0);
        // Unlike the other hits, it passes SkillTable.getLevelRange(270, level) where the others pass a fixed
        // value.
        applyHitDetailed(dmgActor, 270, level, SkillTable.getLevelRange(270, level), 0);
        if (attackRange2 > 0) {
            dmgActor.onDeath();
            if (tryInteract(this, dmgActor, attackRange2, 270, level)) {
                onHitLanded();
                onStatChange();
            }

            if (kind == 1)
                ((Unit2) this).applyEffect303(dmgActor);
            markCounterTarget(this, dmgActor);
            interruptIfHostile(this, dmgActor);
        }
        GameScene.game.recordHit(_evT, kind, ownerId, dmgActor.kind, dmgActor.ownerId, attackMode, 270, level, 0,
                false, attackDirection, attackRange2, absorbedDamage, true);
        performRangedAttack(dmgActor, 0xFFFFFFFF, attackDirection, 270, attackRange2, attackMode, false,
                ((Unit2) this).critical, 1);
    }

    /**
     * Same formula as calcAccuracy, with costFor(51) as the extra cost term.
     */
    protected static int calcCrit(int base, Unit other) {
        int bonus = 0;
        int defAtk = (other.getDefense() + 3 + (other.getSpeed() / 3)) * 100;
        int threshold = defAtk + bonus + other.getStat(51) + other.getDelayBonus();
        if (10000 < threshold)
            return 0;
        return ((10000 - threshold) * base) / 10000;
    }

    private void reportStatus(int code, int x, int y) {
        logAction(code);
        GameScene.sendCommand(4,
                new String[]{Integer.toString(2), Integer.toString(1), Integer.toString(x), Integer.toString(y)});
    }

    private void bombard(int code, int level, Unit other) {
        Unit dmgActor = other;
        scheduleAction(code, 9, dmgActor);
        logAction(269);
        int _evT = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
        GameScene.game.recordAction(_evT, kind, ownerId, dmgActor.kind, dmgActor.ownerId, 269, 1, 0, 0, 0);
        applyHitDetailed(dmgActor, 269, level, 3, 0);
        if (attackRange2 > 0) {
            // Knockback distance is 5 steps at level 1, plus one per extra level.
            dmgActor.stepInDirection(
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
            interruptIfHostile(this, dmgActor);
        }
        GameScene.game.recordHit(_evT, kind, ownerId, dmgActor.kind, dmgActor.ownerId, attackMode, 269, level, 0,
                false, attackDirection, attackRange2, absorbedDamage, true);
        performRangedAttack(dmgActor, 0xFFFFFFFF, attackDirection, 269, attackRange2, attackMode, false,
                ((Unit2) this).critical, 1);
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
     * Rolls status effect 1 on non-friendly units in a 5x5 square. Kind 2 targets are skipped when
     * they have no item data or item flag 0x20 is set.
     */
    private void healNearby(int scale, int centerX, int centerY) {
        logAction(746);
        showSkill746Effect(centerX, centerY);
        int _evT = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
        GameScene.game.recordAction(_evT, kind, ownerId, 0, 0, 746, scale, 0, centerX, centerY);
        HashIndex units = GameScene.map.entityList;
        int mySlot = getEnemyMask();
        int itKey = units.allocate();
        Unit m = (Unit) units.findEntry(itKey, mySlot);
        while (m != null) {
            if (kind == 2 && m != SyncWorker.currentSlotRecord()) {
                m = (Unit) units.findEntry(itKey, mySlot);
                continue;
            }
            if (!m.isActive()) {
                m = (Unit) units.findEntry(itKey, mySlot);
                continue;
            }
            if (isFriendlyTo(m, 0)) {
                m = (Unit) units.findEntry(itKey, mySlot);
                continue;
            }
            int dx2 = m.getTileX() - centerX;
            int dy2 = m.getTileY() - centerY;
            if (2 >= MathUtils.absInt(dx2) && 2 >= MathUtils.absInt(dy2)) {
                if (m.kind == 2) {
                    ItemData item = BattleUnit.getMonsterData(((BattleUnit) m).typeId);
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
        scheduleAction(code, eid, other);
        // Queues debuff 69 at the given level for 180000.
        other.queueAction(69, level, 180000);
        logAction(265);
    }

    public static boolean isPassable(int x, int y) {
        return isTileFree(x, y);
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

    // Skill casting routines of a unit; the other members of this class are declared in its other source sections.

   protected static int sharedFlags;
   protected static int sharedIndex;
   protected static int sharedMode;
   protected static int sharedTick;
   protected static int sharedTimer;
   protected static int sharedOffset;
   protected int baseValue;
   protected int currentValue;
   protected int extraValue;
   protected boolean flagged;
   public int counterValue;
   public int statusValue;
   protected int zoneValue;
   private int storedValue;
   protected int variant;
   public SpriteData spriteData = new SpriteData();
   protected int[] intSlots = new int[20];
   protected short[] shortSlots = new short[20];
   private boolean[] toggles = new boolean[7];
   private byte[] byteSlots = new byte[10];
   // Parallel arrays describing up to six projectiles in flight.
   private boolean[] projectileActive = new boolean[6];
   private int[] projectileEffect = new int[6];
   private int[] projectileHitEffect = new int[6];
   private int[] projectileFromX = new int[6];
   private int[] projectileFromY = new int[6];
   private int[] projectileToX = new int[6];
   private int[] projectileToY = new int[6];
   private int[] projectilePercent = new int[6];
   private int[] projectileStepCount = new int[6];
   private int[] projectileStep = new int[6];
   private long[] projectileStartTime = new long[6];
   private long[] projectileEndTime = new long[6];
   private long[] projectileLaunchTime = new long[6];
   protected boolean pending = false;

   private void castShapedArea(int level, int destX, int destY) {
      logAction(304);
      app.roms.game.Game.playSound(10);
      // The 7x7 grid is centred on the destination cell at [3][3]. The row index is the Y offset
      // and the column index is the X offset, matching the cell mapping used in castLineArea.
      byte[][] attackingMap = new byte[7][7];
      int rangeFactor = SkillTable.getRangeFactor(getTileX(), getTileY(), destX, destY);
      // Each affected cell stores a level-dependent value rather than 1: level 1 gives 5, level 3
      // gives 7.
      byte cellValue = (byte)((level - 1) * 1 + 5);
      // The duration is in milliseconds: level 1 gives 5000 and level 3 gives 7000.
      int duration = (level - 1) * 1000 + 5000;
      if (GameMap.hasNearbyUnitOfType(destX, destY, 373)) {
         // A nearby unit of type 373 stretches the duration by half. Multiplying before dividing
         // keeps the integer result exact, for example 5000 * 15 / 10 = 7500.
         duration = duration * 15 / 10;
      }

      // The shape depends on the range factor: 0 covers only the centre, 1 a horizontal row of
      // three, 3 a vertical column of three, and 2 a diagonal shape chosen by the signs of the
      // offsets.
      if (rangeFactor == 0) {
         attackingMap[3][3] = cellValue;
      } else if (rangeFactor == 1) {
         attackingMap[3][2] = cellValue;
         attackingMap[3][3] = cellValue;
         attackingMap[3][4] = cellValue;
      } else if (rangeFactor == 2) {
         // In the diagonal case, a zero offset on either axis matches none of the four sign
         // branches, so the map stays empty apart from nothing.
         int diffX = destX - getTileX();
         int diffY = destY - getTileY();
         if (diffX < 0 && diffY < 0) {
            attackingMap[4][2] = cellValue;
            attackingMap[3][3] = cellValue;
            attackingMap[2][4] = cellValue;
            attackingMap[4][3] = cellValue;
            attackingMap[3][4] = cellValue;
         } else if (diffX < 0 && diffY > 0) {
            attackingMap[2][2] = cellValue;
            attackingMap[3][3] = cellValue;
            attackingMap[4][4] = cellValue;
            attackingMap[3][2] = cellValue;
            attackingMap[4][3] = cellValue;
         } else if (diffX > 0 && diffY < 0) {
            attackingMap[2][2] = cellValue;
            attackingMap[3][3] = cellValue;
            attackingMap[4][4] = cellValue;
            attackingMap[3][2] = cellValue;
            attackingMap[4][3] = cellValue;
         } else if (diffX > 0 && diffY > 0) {
            attackingMap[4][2] = cellValue;
            attackingMap[3][3] = cellValue;
            attackingMap[2][4] = cellValue;
            attackingMap[4][3] = cellValue;
            attackingMap[3][4] = cellValue;
         }
      } else if (rangeFactor == 3) {
         attackingMap[2][3] = cellValue;
         attackingMap[3][3] = cellValue;
         attackingMap[4][3] = cellValue;
      }

      // The same sequence id is passed to the spawned object and to the recorded ground skill so
      // the two can be matched.
      int sequenceId = this.nextSequenceId();
      spawnObject(304, level, sequenceId, destX, destY, 0, 0, 0, attackingMap, duration);
      app.roms.game.GameScene.game.recordArea(304, level, destX, destY, 0, 0, 0, sequenceId, duration, attackingMap);
   }

   private void stealZeny(int skillId, int level, Unit target) {
      // This only acts when the caster is of unit type 1 and the target of unit type 2. The cast
      // below relies on type 1 being a Unit2.
      if (kind == 1) {
         if (target.kind == 2) {
            Unit2 player = (Unit2)this;
            int attack = player.getAttack();
            int speed = player.getSpeed();
            // The steal chance is a percentage. For example, attack 50, level 3 and speed 100 give
            // 10 + 3 + 5 = 18%.
            int baseChance = attack / 5 + level;
            int chance = speed / 20 + baseChance;
            // The random factor ranges from 0.85 to 1.0399. For example, base armor 20 yields
            // between 170 and 207 zeny.
            int amount = (int)(target.getBaseArmor() * 10 * ((app.roms.game.Game.random.nextInt(1900) + 8500) / 10000.0F));
            // The amount is rolled before the chance check, so it is computed even when the steal
            // fails.
            if (app.roms.game.Game.random.nextInt(100) < chance) {
               target.onDeath();
               interruptIfHostile(this, target);
               showSkillEffects(skillId, 0, target);
               target.queueAction(124, 1, 0);
               app.roms.game.GameScene.game.addZeny(amount);
               String amountText = Integer.toString(amount);
               app.roms.game.GameScene.player.showMessage(amountText + " Zenyスティールしました。");
            } else {
               app.roms.game.GameScene.player.showMessage("スティールコイン失敗");
            }
         }
      }
   }

   private void applySupportEffect(int skillId, Unit target) {
      if (target != null) {
         SkillData skill = SkillTable.getSkill(508);
         // The duration grows by 20 s per step of skillId: 1 gives 60 s and 3 gives 100 s.
         target.queueAction(4, skillId, 60000 + (skillId - 1) * 20000);
         // Effects 4 and 5 exclude each other. Applying 4 clears an active 5, and
         // applySkill509Effect does the reverse.
         if (target.hasEffectFlag(5)) {
            target.queueAction(5, 0, 0);
         }

         logAction(508);
         playEffect(skill.rangeMin, target.position);
         app.roms.game.GameScene.game.sendEffect(target.kind, target.id, skill.rangeMin, 1);
         app.roms.game.Game.playSound(10);
      }
   }

   /**
    * This and the other one-line condition methods all delegate to isNotBlocked with the same
    * arguments.
    */
   public static boolean isConditionMet(int code, int value) {
      return isNotBlocked(code, value);
   }

   private void castTargetedAttack(int skillId, int level, Unit target) {
      logAction(skillId);
      scheduleAction(skillId, 0, null);
      // applyHitDetailed leaves its result in attackRange2. The fields read afterwards come from that
      // call, so it must run first.
      applyHitDetailed(target, skillId, level, 1, 0);
      applyHit(target, this.highlightColor(), attackDirection, skillId);
      // Hit reactions and kill handling run only for positive damage, but the skill and hit are
      // recorded either way.
      if (attackRange2 > 0) {
         target.onDeath();
         if (tryInteract(this, target, attackRange2, skillId, level)) {
            this.onStatChange();
         }

         markCounterTarget(this, target);
         interruptIfHostile(this, target);
      }

      // Elapsed time is cut to int, which holds about 24.8 days of milliseconds before wrapping.
      int elapsedMs = (int)(System.currentTimeMillis() - app.roms.game.GameScene.game.getStartTime());
      app.roms.game.GameScene.game
         .recordAction(elapsedMs, kind, id, target.kind, target.id, skillId, level, 0, 0, 0);
      app.roms.game
         .GameScene
         .game
         .recordHit(
            elapsedMs,
            kind,
            id,
            target.kind,
            target.id,
            attackMode,
            skillId,
            level,
            0,
            false,
            attackDirection,
            attackRange2,
            hitResult,
            true
         );
   }

   private void applySkill509Effect(int skillId, Unit target) {
      if (target != null) {
         SkillData skill = SkillTable.getSkill(509);
         // The duration is 40 s plus 10 s per step of skillId: 1 gives 40 s and 2 gives 50 s.
         target.queueAction(5, skillId, 40000 + (skillId - 1) * 10000);
         if (target.hasEffectFlag(4)) {
            target.queueAction(4, 0, 0);
         }

         logAction(509);
         playEffect(skill.rangeMin, target.position);
         app.roms.game.GameScene.game.sendEffect(target.kind, target.id, skill.rangeMin, 1);
         app.roms.game.Game.playSound(10);
      }
   }

   private static void showSkill303Effect(Unit target) {
      SkillData skill = SkillTable.getSkill(303);
      playEffect(skill.rangeMin, target.position);
      app.roms.game.Game.playSound(10);
   }

   public static boolean meetsCondition(int code, int value) {
      return isNotBlocked(code, value);
   }

   // Tells whether an active ground effect of certain skills covers the given cell.
   private static boolean isBlockedByGroundEffect(int x, int y, int range) {
      // The iteration handle must be released on every exit. Each early return below releases it
      // before returning.
      HashIndex objects = app.roms.game.GameScene.map.entityList;
      int handle = objects.allocate();

      AreaSpell effect;
      for (effect = (AreaSpell)objects.findEntry(handle, 8); effect != null; effect = (AreaSpell)objects.findEntry(handle, 8)) {
         if (effect.isActive()) {
            int spellId = effect.getSpellId();
            int dx = effect.getTileX() - x;
            int dy = effect.getTileY() - y;
            // Spells 312 and 548 block only within the exact range. Spells 513, 512 and 764 reach
            // one cell further. Any other spell id never blocks.
            if (spellId != 312 && spellId != 548) {
               if (spellId == 513) {
                  int reach = range + 1;
                  // The check is a square, Chebyshev-style test: both axis distances must be
                  // within reach, not their sum.
                  if (MathUtils.absInt(dx) <= reach && MathUtils.absInt(dy) <= reach) {
                     objects.release(handle);
                     return true;
                  }
               } else if (spellId == 512) {
                  int reach = range + 1;
                  if (MathUtils.absInt(dx) <= reach && MathUtils.absInt(dy) <= reach) {
                     objects.release(handle);
                     return true;
                  }
               } else if (spellId == 764) {
                  int reach = range + 1;
                  if (MathUtils.absInt(dx) <= reach && MathUtils.absInt(dy) <= reach) {
                     objects.release(handle);
                     return true;
                  }
               }
            } else {
               int reach = range + 0;
               if (MathUtils.absInt(dx) <= reach && MathUtils.absInt(dy) <= reach) {
                  objects.release(handle);
                  return true;
               }
            }
         }
      }

      objects.release(handle);
      return false;
   }

   private void castLineArea(int level, int destX, int destY) {
      logAction(336);
      app.roms.game.Game.playSound(9);
      byte[][] attackingMap = new byte[7][7];
      int rangeFactor = SkillTable.getRangeFactor(getTileX(), getTileY(), destX, destY);
      // The duration in milliseconds is 4000 at level 1 and 8000 at level 3.
      int duration = (level - 1) * 2000 + 4000;
      // This uses the same shape selection as castShapedArea, but lines are five cells long and
      // diagonals are two cells thick.
      if (rangeFactor == 0) {
         attackingMap[3][3] = 1;
      } else if (rangeFactor == 1) {
         attackingMap[3][1] = 1;
         attackingMap[3][2] = 1;
         attackingMap[3][3] = 1;
         attackingMap[3][4] = 1;
         attackingMap[3][5] = 1;
      } else if (rangeFactor == 2) {
         int diffX = destX - getTileX();
         int diffY = destY - getTileY();
         if (diffX < 0 && diffY < 0) {
            attackingMap[5][1] = 1;
            attackingMap[4][2] = 1;
            attackingMap[3][3] = 1;
            attackingMap[2][4] = 1;
            attackingMap[1][5] = 1;
            attackingMap[5][2] = 1;
            attackingMap[4][3] = 1;
            attackingMap[3][4] = 1;
            attackingMap[2][5] = 1;
         } else if (diffX < 0 && diffY > 0) {
            attackingMap[1][1] = 1;
            attackingMap[2][2] = 1;
            attackingMap[3][3] = 1;
            attackingMap[4][4] = 1;
            attackingMap[5][5] = 1;
            attackingMap[1][2] = 1;
            attackingMap[2][3] = 1;
            attackingMap[3][4] = 1;
            attackingMap[4][5] = 1;
         } else if (diffX > 0 && diffY < 0) {
            attackingMap[1][1] = 1;
            attackingMap[2][2] = 1;
            attackingMap[3][3] = 1;
            attackingMap[4][4] = 1;
            attackingMap[5][5] = 1;
            attackingMap[1][2] = 1;
            attackingMap[2][3] = 1;
            attackingMap[3][4] = 1;
            attackingMap[4][5] = 1;
         } else if (diffX > 0 && diffY > 0) {
            attackingMap[5][1] = 1;
            attackingMap[4][2] = 1;
            attackingMap[3][3] = 1;
            attackingMap[2][4] = 1;
            attackingMap[1][5] = 1;
            attackingMap[5][2] = 1;
            attackingMap[4][3] = 1;
            attackingMap[3][4] = 1;
            attackingMap[2][5] = 1;
         }
      } else if (rangeFactor == 3) {
         attackingMap[1][3] = 1;
         attackingMap[2][3] = 1;
         attackingMap[3][3] = 1;
         attackingMap[4][3] = 1;
         attackingMap[5][3] = 1;
      }

      // Drop cells that are outside the map, flagged as blocked, or next to a blocking unit.
      for (int row = 0; row < 7; row++) {
         for (int col = 0; col < 7; col++) {
            if (attackingMap[row][col] == 1) {
               // Column and row map back to map tiles around the destination, so [3][3] is (destX,
               // destY) and [0][0] is (destX - 3, destY - 3).
               int tileX = destX - 3 + col;
               int tileY = destY - 3 + row;
               if (!app.roms.game.GameScene.map.isInsideMap(tileX, tileY)) {
                  attackingMap[row][col] = 0;
               } else if ((app.roms.game.GameScene.map.getTileFlags(tileX, tileY) & 1) != 0) {
                  attackingMap[row][col] = 0;
               } else if (GameMap.hasNearbyUnitOfType(tileX, tileY, 375)) {
                  attackingMap[row][col] = 0;
               }
            }
         }
      }

      int sequenceId = this.nextSequenceId();
      spawnObject(336, level, sequenceId, destX, destY, 0, 0, 0, attackingMap, duration);
      app.roms.game.GameScene.game.recordArea(336, level, destX, destY, 0, 0, 0, sequenceId, duration, attackingMap);
   }

   private void castStatusSkill(int skillId, int level, Unit target) {
      logAction(skillId);
      scheduleAction(skillId, 0, null);
      // The success chance is level * 10 percent, so level 10 or higher always succeeds.
      if (app.roms.game.Game.random.nextInt(100) < level * 10) {
         if (target.kind == 1) {
            // For another player-type unit, only the status skill is recorded, and only when the
            // caster is also of type 1.
            if (target != SyncWorker.currentSlotRecord()) {
               if (kind == 1) {
                  app.roms.game
                     .GameScene
                     .game
                     .sendSkillNotice(((Unit2)this).getPlayerId(), ((Unit2)target).getPlayerId(), skillId, level);
               }
            } else {
               // Skills 805 to 808 map to flags 8, 64, 1 and 16. Any other skill id passes 0.
               int flags =
                  skillId == 805 ? 8 : (skillId == 806 ? 64 : (skillId == 807 ? 1 : (skillId == 808 ? 16 : 0)));
               Unit2.releaseMapEntry(flags);
            }
         }

         target.onDeath();
         interruptIfHostile(this, target);
      }

      // The skill is recorded whether or not the roll succeeded.
      int elapsedMs = (int)(System.currentTimeMillis() - app.roms.game.GameScene.game.getStartTime());
      app.roms.game
         .GameScene
         .game
         .recordAction(elapsedMs, kind, id, target.kind, target.id, skillId, level, 0, 0, 0);
   }

   private void applySkill636Effect(int skillId, Unit target) {
      SkillData skill = SkillTable.getSkill(636);
      // The duration is 30 s plus 15 s per step of skillId: 1 gives 30 s and 3 gives 60 s.
      target.queueAction(57, skillId, 30000 + (skillId - 1) * 15000);
      logAction(636);
      playEffect(skill.rangeMin, target.position);
      app.roms.game.GameScene.game.sendEffect(target.kind, target.id, skill.rangeMin, 1);
      app.roms.game.Game.playSound(10);
   }

   private static void showSkill308Effect(Unit target) {
      SkillData skill = SkillTable.getSkill(308);
      playEffect(skill.rangeMin, target.position);
      app.roms.game.Game.playSound(10);
   }

   public static boolean conditionHolds(int code, int value) {
      return isNotBlocked(code, value);
   }

   private void castGroundSkill513(int level, int x, int y) {
      logAction(513);
      app.roms.game.Game.playSound(10);
      byte[][] attackingMap = new byte[7][7];
      attackingMap[3][3] = 1;
      int sequenceId = this.nextSequenceId();
      // The effect covers only the centre cell and lasts a fixed 10 s regardless of level.
      spawnObject(513, level, sequenceId, x, y, 0, 0, 0, attackingMap, 10000);
      app.roms.game.GameScene.game.recordArea(513, level, x, y, 0, 0, 0, sequenceId, 10000, attackingMap);
   }

   private void castStatusAttack(int skillId, int level, Unit target) {
      logAction(skillId);
      scheduleAction(skillId, 0, null);
      applyHitDetailed(target, skillId, level, 1, 0);
      applyHit(target, this.highlightColor(), attackDirection, skillId);
      if (attackRange2 > 0) {
         target.onDeath();
         if (tryInteract(this, target, attackRange2, skillId, level)) {
            this.onHitLanded();
            this.onStatChange();
         }

         markCounterTarget(this, target);
         interruptIfHostile(this, target);
         if (skillId == 815) {
            // The base chance is out of 10000, so before adjustment the debuff always lands. Only
            // adjustDebuffChance can lower it.
            int chance = calcAccuracy(10000, target);
            // The duration in milliseconds is 10000 at level 1 and 12000 at level 3. It is
            // positive for every level above -9.
            int duration = (level - 1) * 1000 + 10000;
            if (duration > 0) {
               if (app.roms.game.Game.random.nextInt(10000) < chance) {
                  target.queueAction(24, 1, duration);
               }
            }
         } else if (skillId == 817) {
            int chance = calcEvadeChance(10000, target);
            if (app.roms.game.Game.random.nextInt(10000) < chance) {
               // The stun lasts a fixed 3 s.
               target.queueAction(1, 1, 3000);
            }
         }
      }

      int elapsedMs = (int)(System.currentTimeMillis() - app.roms.game.GameScene.game.getStartTime());
      app.roms.game
         .GameScene
         .game
         .recordAction(elapsedMs, kind, id, target.kind, target.id, skillId, level, 0, 0, 0);
      app.roms
         .game
         .GameScene
         .game
         .recordHit(
            elapsedMs,
            kind,
            id,
            target.kind,
            target.id,
            attackMode,
            skillId,
            level,
            0,
            false,
            attackDirection,
            attackRange2,
            hitResult,
            true
         );
   }

   private void castSplashAttack(int skillId, Unit target) {
      logAction(303);
      showSkill303Effect(target);
      int elapsedMs = (int)(System.currentTimeMillis() - app.roms.game.GameScene.game.getStartTime());
      // Here skillId is passed in the level position, with 303 as the recorded skill.
      app.roms.game
         .GameScene
         .game
         .recordAction(elapsedMs, kind, id, target.kind, target.id, 303, skillId, 0, 0, 0);
      HashIndex objects = app.roms.game.GameScene.map.entityList;
      int centerX = target.getTileX();
      int centerY = target.getTileY();
      int targetMask = getEnemyMask();
      int handle = objects.allocate();

      Unit other;
      for (other = (Unit)objects.findEntry(handle, targetMask); other != null; other = (Unit)objects.findEntry(handle, targetMask)) {
         // A caster of unit type 2 hits only the current player session's unit. Any other caster
         // hits every unit the target mask yields.
         if (kind != 2 || other == SyncWorker.currentSlotRecord()) {
            if (other.isActive()) {
               if (!isFriendlyTo(other, 0)) {
                  int dx = other.getTileX() - centerX;
                  int dy = other.getTileY() - centerY;
                  // The splash covers a 5x5 square centred on the main target's cell.
                  if (MathUtils.absInt(dx) <= 2 && MathUtils.absInt(dy) <= 2) {
                     onHit(other, 303, skillId, 1, false);
                     // Units other than the main target take three quarters of the damage.
                     if (other != target) {
                        // The reduction is applied to the damage just computed for this unit. For
                        // example, 100 becomes 75, and 3 becomes 2 through integer division.
                        attackRange2 = attackRange2 * 3 / 4;
                     }

                     applyHit(other, this.highlightColor(), 3, 303);
                     other.onDeath();
                     app.roms
                        .game
                        .GameScene
                        .game
                        .recordHit(
                           elapsedMs,
                           kind,
                           id,
                           other.kind,
                           other.id,
                           attackMode,
                           303,
                           skillId,
                           0,
                           false,
                           3,
                           attackRange2,
                           hitResult,
                           true
                        );
                     // The hit is recorded with the reduced damage before it is applied.
                     if (tryInteract(this, other, attackRange2, 303, skillId)) {
                        this.onHitLanded();
                        this.onStatChange();
                     }

                     markCounterTarget(this, other);
                     interruptIfHostile(this, other);
                  }
               }
            }
         }
      }

      objects.release(handle);
   }

   private static void spawnSkill337Effect(Unit target) {
      SkillData skill = SkillTable.getSkill(337);
      Walker walker = app.roms.game.GameScene.map.spawnEffect(2, skill.rangeMin);
      if (walker != null) {
         walker.setLoop(false);
         // The effect removes itself 1400 ms after creation and is attached to the target so it
         // follows it.
         walker.setDeadline(System.currentTimeMillis() + 1400L);
         walker.setPosition(target.position);
      }

      app.roms.game.Game.playSound(10);
   }

   public static boolean passesCondition(int code, int value) {
      return isNotBlocked(code, value);
   }

   private void castGroundSkill512(int level, int x, int y) {
      // Nothing happens while the scene is transitioning or the game is locked, so no exit request
      // can overlap another.
      if (!app.roms.game.GameScene.isTransitioning() && !app.roms.game.Game.locked) {
         logAction(512);
         // The value is 10000 at level 1 and 20000 at level 3. These scene fields are set before
         // requestExit so the exit sees them.
         app.roms.game.GameScene.mapX = (level - 1) * 5000 + 10000;
         app.roms.game.GameScene.cellX = (short)x;
         app.roms.game.GameScene.cellY = (short)y;
         app.roms.game.GameScene.requestExit();
      }
   }

   private static void showSkillEffects(int skillId, int soundId, Unit target) {
      SkillData skill = SkillTable.getSkill(skillId);
      // Each of the two effect ids is shown and recorded only when positive. A sound id of 0 plays
      // nothing.
      if (skill.rangeMin > 0) {
         playEffect(skill.rangeMin, target.position);
         app.roms.game.GameScene.game.sendEffect(target.kind, target.id, skill.rangeMin, 1);
      }

      if (skill.rangeMax > 0) {
         playEffect(skill.rangeMax, target.position);
         app.roms.game.GameScene.game.sendEffect(target.kind, target.id, skill.rangeMax, 1);
      }

      if (soundId > 0) {
         app.roms.game.Game.playSound(soundId);
      }
   }

   private void castSkill335(int skillId, Unit target) {
      logAction(335);
      SkillData skill = SkillTable.getSkill(335);
      playEffect(skill.rangeMin, target.position);
      app.roms.game.Game.playSound(10);
      int multiplier;
      if (kind == 1) {
         // The radius follows skillId: 1 and 2 give 0, 3 and 4 give 1, and 5 gives 2. That is 1, 9
         // or 25 cells, matching the table used for unit type 2.
         int radius = (skillId - 1) / 2 + 0;
         int originX = getTileX();
         int originY = getTileY();
         multiplier = 0;

         for (int offsetY = -radius; offsetY <= radius; offsetY++) {
            for (int offsetX = -radius; offsetX <= radius; offsetX++) {
               int cellX = originX + offsetX;
               int cellY = originY + offsetY;
               // Cells outside the map are skipped, and only cells carrying flag 2 add to the
               // multiplier.
               if (cellX >= 0
                  && app.roms.game.GameScene.map.width > cellX
                  && cellY >= 0
                  && app.roms.game.GameScene.map.height > cellY
                  && app.roms.game.GameScene.map.hasTileFlag(cellX, cellY, 2)) {
                  multiplier++;
               }
            }
         }
      } else if (kind == 2) {
         // The table gives fixed cell counts per level. A level outside 1 to 5 gives a multiplier
         // of 0 and therefore zero damage.
         int[] multipliers = new int[]{1, 9, 9, 25, 25};
         if (skillId <= 0 || skillId > 5) {
            multiplier = 0;
         } else {
            multiplier = multipliers[skillId - 1];
         }
      } else {
         multiplier = 0;
      }

      onHit(target, 335, skillId, 1, true);
      // Scaling must follow onHit, which sets attackRange2. For example, 40 damage on
      // 9 cells gives 360.
      attackRange2 *= multiplier;
      // Damage is applied and the hit recorded even when the multiplier leaves it at 0.
      applyHit(target, -16711681, 1, 335);
      target.onDeath();
      int elapsedMs = (int)(System.currentTimeMillis() - app.roms.game.GameScene.game.getStartTime());
      app.roms.game
         .GameScene
         .game
         .recordAction(elapsedMs, kind, id, target.kind, target.id, 335, skillId, 0, 0, 0);
      app.roms
         .game
         .GameScene
         .game
         .recordHit(
            elapsedMs,
            kind,
            id,
            target.kind,
            target.id,
            attackMode,
            335,
            skillId,
            0,
            false,
            1,
            attackRange2,
            hitResult,
            true
         );
      if (tryInteract(this, target, attackRange2, 335, skillId)) {
         this.onHitLanded();
         this.onStatChange();
      }

      markCounterTarget(this, target);
      interruptIfHostile(this, target);
   }

   private static void showSkill311Effect(Unit target) {
      SkillData skill = SkillTable.getSkill(311);
      playEffect(skill.rangeMin, target.position);
      app.roms.game.Game.playSound(10);
   }

   public static boolean satisfiesCondition(int code, int value) {
      return isNotBlocked(code, value);
   }

   private void castGroundSkill334(int level, int x, int y) {
      logAction(334);
      app.roms.game.Game.playSound(10);
      byte[][] attackingMap = new byte[7][7];
      // The centre cell value is 4, and the effect lasts a fixed 8 s regardless of level.
      attackingMap[3][3] = 4;
      int sequenceId = this.nextSequenceId();
      spawnObject(334, level, sequenceId, x, y, 0, 0, 0, attackingMap, 8000);
      app.roms.game.GameScene.game.recordArea(334, level, x, y, 0, 0, 0, sequenceId, 8000, attackingMap);
   }

   private void castMultiHitAttack(int skillId, int level, Unit target) {
      logAction(skillId);
      scheduleAction(skillId, 0, target);
      healthRegen = getSkillPower(skillId);
      this.onRespawn();
      applyHitDetailed(target, skillId, level, maxActions, 0);
      applyHit(target, this.highlightColor(), attackDirection, skillId);
      if (attackRange2 > 0) {
         target.onDeath();
         if (tryInteract(this, target, attackRange2, skillId, level)) {
            this.onHitLanded();
            this.onStatChange();
         }

         markCounterTarget(this, target);
         interruptIfHostile(this, target);
         applyMutualEffect(this, target);
         pairCombatants(this, target);
      }

      int elapsedMs = (int)(System.currentTimeMillis() - app.roms.game.GameScene.game.getStartTime());
      app.roms.game
         .GameScene
         .game
         .recordAction(elapsedMs, kind, id, target.kind, target.id, skillId, level, 0, 0, 0);
      app.roms
         .game
         .GameScene
         .game
         .recordHit(
            elapsedMs,
            kind,
            id,
            target.kind,
            target.id,
            attackMode,
            skillId,
            level,
            0,
            false,
            attackDirection,
            attackRange2,
            hitResult,
            true
         );
   }

   private void castSkill302(int skillId, Unit target) {
      logAction(302);
      this.showSpellEffect(skillId, target);
      onHit(target, 302, skillId, 1, true);
      // The damage scales with skillId. For example, 30 at skillId 4 gives 120.
      attackRange2 *= skillId;
      int elapsedMs = (int)(System.currentTimeMillis() - app.roms.game.GameScene.game.getStartTime());
      app.roms
         .game
         .GameScene
         .game
         .recordAction(elapsedMs, kind, id, target.kind, target.id, 302, skillId, 0, 0, 0);
      // A non-positive result skips all damage handling and only reports a miss. The skill is
      // already recorded above.
      if (attackRange2 > 0) {
         applyEffect(target, attackRange2);
         target.queueEvent(attackRange2, -16711681);
         target.onDeath();
         this.queueEffect(3, 0, target, 0, 0, 3, 302, skillId, 2);
         target.requestRefresh(true);
         app.roms
            .game
            .GameScene
            .game
            .recordHit(
               elapsedMs,
               kind,
               id,
               target.kind,
               target.id,
               attackMode,
               302,
               skillId,
               0,
               false,
               3,
               attackRange2,
               hitResult,
               true
            );
         if (tryInteract(this, target, attackRange2, 302, skillId)) {
            this.onHitLanded();
            this.onStatChange();
         }

         markCounterTarget(this, target);
         interruptIfHostile(this, target);
      } else if (attackRange2 <= 0) {
         showStateDialog();
      }
   }

   // Takes the first free projectile slot and launches a projectile from this unit to the target.
   private void launchSkill307Projectile(Unit target) {
      SkillData skill = SkillTable.getSkill(307);
      int effectId = skill.rangeMin;
      int hitEffectId = skill.rangeMax;
      int fromX = getTileX();
      int fromY = getTileY();
      int toX = target.getTileX();
      int toY = target.getTileY();

      // The first inactive slot is taken. If all six are busy, nothing is launched, but the sound
      // still plays.
      for (int slot = 0; slot < 6; slot++) {
         if (!projectileActive[slot]) {
            projectileEffect[slot] = effectId;
            projectileHitEffect[slot] = hitEffectId;
            projectileFromX[slot] = fromX;
            projectileFromY[slot] = fromY;
            projectileToX[slot] = toX;
            projectileToY[slot] = toY;
            projectilePercent[slot] = 100;
            projectileStepCount[slot] = 5;
            projectileStep[slot] = 0;
            projectileStartTime[slot] = System.currentTimeMillis();
            // The projectile leaves 500 ms after the cast and finishes 1300 ms after it, over 5
            // steps starting from step 0.
            projectileLaunchTime[slot] = projectileStartTime[slot] + 500L;
            projectileEndTime[slot] = projectileStartTime[slot] + 1300L;
            projectileActive[slot] = true;
            break;
         }
      }

      app.roms.game.Game.playSound(10);
   }

   public static boolean fulfilsCondition(int code, int value) {
      return isNotBlocked(code, value);
   }

   private void castGroundSkill342(int level, int x, int y) {
      logAction(342);
      app.roms.game.Game.playSound(10);
      byte[][] attackingMap = new byte[7][7];
      // The centre cell value is 10, and the effect lasts a fixed 6 s regardless of level.
      attackingMap[3][3] = 10;
      int sequenceId = this.nextSequenceId();
      spawnObject(342, level, sequenceId, x, y, 0, 0, 0, attackingMap, 6000);
      app.roms.game.GameScene.game.recordArea(342, level, x, y, 0, 0, 0, sequenceId, 6000, attackingMap);
   }

    /**
     * Abstract base for battle actors; kind 1 is handled as Unit2 and kind 2 as BattleUnit, and
     * the casts throughout rely on that mapping holding.
     */

    protected static int spellEffectHandle;
    protected static int hitEffectHandle;
    protected static int buffEffectHandle;
    protected static int passiveEffectHandle;
    protected static int animEffectHandle;
    protected static int soundEffectHandle;
    protected static int focusEffectHandle;

    protected static final int[] ANIM_KIND_IDS = {86, 87, 88, 89, 90};
    // Delayed projectile slots shared by all units
    private static boolean[] pendingActive = new boolean[5];
    /**
     * All pending arrays share one index; slot j is live only while pendingActive[j] is true, and
     * a full set of five drops new requests without notice.
     */
    private static int[] pendingSpellId = new int[5];
    private static int[] pendingDuration = new int[5];
    private static Walker[] pendingSprite = new Walker[5];

    protected int animationFrame;
    protected int frameDelay;
    protected int hitTimer;
    protected boolean flashing;
    public int screenX;
    public int screenY;
    protected boolean hasPendingHit;
    protected int pendingStatusEffect;
    protected int pendingDisplayTicks;
    private int overlayFrame;
    private Walker overlaySprite;
    private long stunEndTime;
    private long freezeEndTime;
    private int taskCount;
    private int currentHp;
    private int currentMp;
    private int busyState;
    private int stepCount;
    private boolean highlighted;
    private int effectHead;
    private int effectCount;
    private boolean removed;
    protected int speed;

    /**
     * Public and mutable; unitStatsDirty starts true so the first read rebuilds it.
     */
    public SpriteData stats = new SpriteData();
    private boolean unitStatsDirty = true;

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
    private boolean[] queueActive = new boolean[5];
    private int[] queueSkillIds = new int[5];
    private Unit[] queueTargets = new Unit[5];
    private int[] queueArg1 = new int[5];
    private int[] queueArg2 = new int[5];

    /**
     * Takes the first free slot of five; when all are in use the action is silently dropped.
     * queueArg2 is always reset to 0 here.
     */
    private void queueAction(int actionType, int param, Unit target) {
        for (int i = 0; i < 5; i++) {
            if (!this.queueActive[i]) {
                this.queueActive[i] = true;
                this.queueSkillIds[i] = actionType;
                this.queueTargets[i] = target;
                this.queueArg1[i] = param;
                this.queueArg2[i] = 0;
                return;
            }
        }
    }

    private void showSpellEffect(int param, Unit target) {
        queueEffect(1, SkillTable.getSkill(302).rangeMin, target, 0, 0, 0, 0, param, 2);
        Game.playSound(10);
    }

    private static void playDeathEffect(Unit target) {
        Game.playSound(9);
        if (target != null) {
            playEffect(SkillTable.getSkill(443).rangeMin, target.position);
        }
    }

    public static boolean checkRequirement(int reqType, int reqValue) {
        return isNotBlocked(reqType, reqValue);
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
        GameScene.game.recordArea(339, param, targetX, targetY, 0, 0, 0, sequenceId, duration, area);
    }

    /**
     * The hit effect is queued before damage is computed; calculateDamage sets this.damage, which
     * is then multiplied by param, e.g. 40 at level 3 becomes 120.
     */
    private void castSpellOnTarget(int param, Unit target) {
        logAction(305);
        applySpellHit(param, target);
        onHit(target, 305, param, 1, true);
        this.damage *= param;
        // Time since game start, truncated to int; long sessions past about 24 days would
        // overflow.
        int elapsed = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
        GameScene.game.recordAction(elapsed, this.kind, this.id, target.kind, target.id, 305, param, 0, 0, 0);
        // The else branch is reached only when damage is zero or negative, so the second test
        // always holds there.
        if (this.damage > 0) {
            applyEffect(target, this.damage);
            target.queueEvent(this.damage, -16711681);
            target.onDamaged();
            queueEffect(3, 0, target, 0, 0, 1, 305, param, 2);
            target.requestRefresh(true);
            GameScene.game.recordHit(elapsed, this.kind, this.id, target.kind, target.id, this.attackMode, 305, param, 0, false, 1, this.damage, this.absorbedDamage, true);
            // onHitLanded and onStatChange run only when tryInteract reports success;
            // resolveInteraction and markCounterTarget run on every damaging hit.
            if (tryInteract(this, target, this.damage, 305, param)) {
                onHitLanded();
                onStatChange();
            }
            interruptIfHostile(this, target);
            markCounterTarget(this, target);
        } else if (this.damage <= 0) {
            showStateDialog();
        }
    }

    private static void playEffectSound(Unit target) {
        playEffect(SkillTable.getSkill(635).rangeMin, target.position);
        Game.playSound(8);
    }

    public static boolean checkStatRequirement(int reqType, int reqValue) {
        return isNotBlocked(reqType, reqValue);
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
        GameScene.game.recordArea(638, param, targetX, targetY, 0, 0, 0, sequenceId, duration, area);
        canAct(415);
    }

    private void applySpellHit(int param, Unit target) {
        queueEffect(1, SkillTable.getSkill(305).rangeMin, target, 0, 0, 0, 0, param, 2);
        Game.playSound(10);
    }

    private static void playHitSound(Unit target) {
        playEffect(SkillTable.getSkill(608).rangeMin, target.position);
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
            canAct(416);
        }
        byte[][] area = new byte[7][7];
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                area[dy + 3][dx + 3] = 1;
            }
        }
        int sequenceId = nextSequenceId();
        spawnObject(330, param, sequenceId, targetX, targetY, 0, 0, 0, area, 30000);
        GameScene.game.recordArea(330, param, targetX, targetY, 0, 0, 0, sequenceId, 30000, area);
    }

    private void applyAltSpellHit(int param, Unit target) {
        logAction(308);
        showSkill308Effect(target);
        onHit(target, 308, param, 1, true);
        // Damage scales fully with level, e.g. 30 at level 4 becomes 120.
        this.damage *= param;
        applyHit(target, -16711681, 4, 308);
        target.onDamaged();
        int elapsed = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
        GameScene.game.recordAction(elapsed, this.kind, this.id, target.kind, target.id, 308, param, 0, 0, 0);
        GameScene.game.recordHit(elapsed, this.kind, this.id, target.kind, target.id, this.attackMode, 308, param, 0, false, 4, this.damage, this.absorbedDamage, true);
        if (tryInteract(this, target, this.damage, 308, param)) {
            onHitLanded();
            onStatChange();
        }
        markCounterTarget(this, target);
        interruptIfHostile(this, target);
    }

    private static void playSpellSound(Unit target) {
        playEffect(SkillTable.getSkill(310).rangeMin, target.position);
        Game.playSound(10);
    }

    /**
     * Duration shrinks 40000 ms per level: level 1 lasts 200000, level 5 lasts 40000, and level 6
     * would reach zero.
     */
    private void castBlessing(int param, int targetX, int targetY) {
        castArea(431, param, 1, 200000 - 40000 * (param - 1), targetX, targetY, 0, 0);
    }

    /**
     * Spawns from the caster's tile at cast time, not the target's; each slot runs for 200 time
     * units.
     */
    private void queueItemUse(int param, Unit target) {
        int effectId = SkillTable.getSkill(param).rangeMin;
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
                pendingSprite[j] = GameScene.map.spawnEffect(1, effectId);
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
        SkillData skillData = SkillTable.getSkill(536);
        if (target.kind == 1) {
            target.queueAction(1, 0, 0);
            target.queueAction(2, 0, 0);
            target.queueAction(3, 0, 0);
            target.queueAction(51, 0, 0);
            logAction(536);
        } else {
            if (target.kind != 2 || target.getClassId() != 9) {
                return;
            }
            int chance = calcAccuracy(10000, target);
            int bonus = calcSpeedScore(target);
            // Succeeds when a roll in 0..9999 falls below chance, so a chance of 2500 gives a 25%
            // success rate.
            if (bonus > 0 && Game.random.nextInt(10000) < chance) {
                target.queueAction(24, 1, bonus);
            }
        }
        playEffect(skillData.rangeMin, target.position);
        GameScene.game.sendEffect(target.kind, target.id, skillData.rangeMin, 1);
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
        castArea(430, param, 1, 300000 - 60000 * (param - 1), targetX, targetY, this.getTileX(), this.getTileY());
    }

    private void applyCurseHit(int param, Unit target) {
        logAction(337);
        spawnSkill337Effect(target);
        onHit(target, 337, param, 1, true);
        this.damage *= param;
        applyHit(target, -16711681, 2, 337);
        target.onDamaged();
        int elapsed = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
        GameScene.game.recordAction(elapsed, this.kind, this.id, target.kind, target.id, 337, param, 0, 0, 0);
        GameScene.game.recordHit(elapsed, this.kind, this.id, target.kind, target.id, this.attackMode, 337, param, 0, false, 2, this.damage, this.absorbedDamage, true);
        if (tryInteract(this, target, this.damage, 337, param)) {
            onHitLanded();
            onStatChange();
        }
        markCounterTarget(this, target);
        interruptIfHostile(this, target);
    }

    private static void playCurseSound(Unit target) {
        playEffect(SkillTable.getSkill(543).rangeMin, target.position);
        Game.playSound(10);
    }

    /**
     * Linear search of the first column; returns 0 both when the key is missing and when it maps
     * to 0.
     */
    protected static int findMappedValue(int classKey) {
        for (int i = 0; i < itemBonusTable.length; i++) {
            if (classKey == itemBonusTable[i][0]) {
                return itemBonusTable[i][1];
            }
        }
        return 0;
    }

    /**
     * Level 1 lasts 150000 ms, minus 30000 per level, so level 5 gives 30000.
     */
    private void castLightArea(int param, int targetX, int targetY) {
        castArea(433, param, 1, 150000 - (param - 1) * 30000, targetX, targetY, 0, 0);
    }

    private void applyHealHit(int param, Unit target) {
        logAction(311);
        showSkill311Effect(target);
        onHit(target, 311, param, 1, true);
        // Integer division halves the scaling and rounds down: levels 1 and 2 both give factor 1,
        // level 5 gives 3.
        this.damage *= (param + 1) / 2;
        applyHit(target, -16711681, 8, 311);
        target.onDamaged();
        int elapsed = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
        GameScene.game.recordAction(elapsed, this.kind, this.id, target.kind, target.id, 311, param, 0, 0, 0);
        GameScene.game.recordHit(elapsed, this.kind, this.id, target.kind, target.id, this.attackMode, 311, param, 0, false, 8, this.damage, this.absorbedDamage, true);
        if (tryInteract(this, target, this.damage, 311, param)) {
            onHitLanded();
            onStatChange();
        }
        markCounterTarget(this, target);
        interruptIfHostile(this, target);
    }

    private static void playHealSound(Unit target) {
        playEffect(5066, target.position);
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
                        SkillData skillData = SkillTable.getSkill(n);
                        if (SkillTable.getSkillType(n) == 4) {
                            playEffect(skillData.rangeMin, this.position);
                        }
                        if (n == 233) {
                            playSkill233Effect();
                        } else if (n == 234) {
                            playSkill234Effect();
                        } else if (n == 235) {
                            playSkill235Effect();
                        } else if (n == 236) {
                            playSkill236Effect();
                        } else if (n == 239) {
                            playSkill239Effect();
                        } else if (n == 302) {
                            showSpellEffect(level, buffTarget);
                        } else if (n == 305) {
                            applySpellHit(level, buffTarget);
                        } else if (n == 308) {
                            showSkill308Effect(buffTarget);
                        } else if (n == 333 || n == 816) {
                            queueItemUse(n, buffTarget);
                        } else if (n == 337 || n == 368) {
                            spawnSkill337Effect(buffTarget);
                        } else if (n == 338 || n == 369) {
                            spawnWalker338(n2, n3);
                        } else if (n == 332) {
                            showSkill332Effect(n2, n3);
                        } else if (n == 307) {
                            launchSkill307Projectile(buffTarget);
                        } else if (n == 309) {
                            spawnEffect309(n2, n3);
                        } else if (n == 310) {
                            playSpellSound(buffTarget);
                        } else if (n == 303) {
                            showSkill303Effect(buffTarget);
                        } else if (n == 311) {
                            showSkill311Effect(buffTarget);
                        } else if (n == 404) {
                            Game.playSound(10);
                        } else if (n == 443) {
                            playDeathEffect(buffTarget);
                        } else if (n == 445) {
                            showTileEffect(n2, n3);
                        } else if (n == 446) {
                            showSkill446Effect(n2, n3);
                        } else if (n == 514) {
                            playSkill514Effect();
                        } else if (n == 604) {
                            playSkill604Effect();
                        } else if (n == 634) {
                            playSkill634Effect();
                        } else if (n == 608) {
                            playHitSound(buffTarget);
                        } else if (n == 709) {
                            playSkill709Effect();
                        } else if (n == 204) {
                            sendStatusMessage();
                        } else if (n == 331) {
                            playSkill331Effect();
                        } else if (n == 341) {
                            showNearbyTiles();
                        } else if (n == 406) {
                            playSkill406Effect();
                        } else if (n == 407) {
                            playSkill407Effect();
                        } else if (n == 408) {
                            playSkill408Effect();
                        } else if (n == 447) {
                            playSkill447Effect();
                        } else if (n == 635) {
                            playEffectSound(buffTarget);
                        } else if (n == 746) {
                            showSkill746Effect(n2, n3);
                        } else if (n == 543) {
                            playCurseSound(buffTarget);
                        } else if ((n == 800 || n == 801 || n == 802 || n == 803)
                                || (n == 810 || n == 811 || n == 812 || n == 813 || n == 814)) {
                            playSpellFx(n);
                        } else if (n == 804) {
                            applyItemEffect();
                        } else if (n == 805 || n == 806 || n == 807 || n == 808) {
                            playSpellFx(n);
                        } else if (n == 815) {
                            playSpellFx(n);
                        } else if (n == 817) {
                            playSpellFx(n);
                        } else if (n == 464 || n == 484) {
                            playHealSound(buffTarget);
                        } else if (n == 765) {
                            playEffect765(buffTarget);
                        } else if (n == 365) {
                            Game.playSound(10);
                        } else if (n == 663) {
                            playSkill663Effect();
                        } else if (n == 818) {
                            applyPassiveEffect();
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
                        scheduleAction(n5, (int) (this.taskDuration[i] * 0.42857143F), null);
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
        HashIndex sprites = GameScene.map.entityList;
        // The iteration block must be released on every exit path, including the early return
        // inside the loop.
        int block = sprites.allocate();
        AreaSpell areaSpell = (AreaSpell) sprites.findEntry(block, 8);
        while (areaSpell != null) {
            int wy;
            int wx;

            if (!areaSpell.isActive()) {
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
                            && areaSpell.getTileCount(wx, wy) > 0) {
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
        if ((Game.forceEffects || !GameScene.map.isEffectsSuppressed()) && 10 > this.effectCount) {
            int idx = (this.effectHead + this.effectCount) % 10;
            this.effectSprites[idx] = GameScene.obtainEffect();
            if (this.effectSprites[idx] != null) {
                // Opposite of the unit's facing direction
                int direction = (this.getFacing() + 4) % 8;
                ((ScoreCounter) this.effectSprites[idx]).setValue(value, direction, color);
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
     * Starts attacking the entity (gridX, gridY) = (kind, id): action index 3 walks into range and
     * strikes. Returns false if already attacking, so the target is set only once.
     */
    protected final boolean enterDeadState(int gridX, int gridY) {
        if (this.actionIndex == 3) {
            return false;
        }
        this.targetSide = gridX;
        this.targetId = gridY;
        stopMoving();
        this.actionIndex = 3;
        return true;
    }

    public final void clearEffect(int index) {
        this.statusEffects[index] = (byte) 0;
        // Also clears the HUD icon, but only when this unit is the current slot record.
        if (this == SyncWorker.currentSlotRecord()) {
            Game.statusIcons[index] = 0;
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
            if (this.kind == 1 && ((Unit2) this).rollCritical()) {
                ((Unit2) this).active2 = true;
            }
        }
    }

    public final boolean isFrozen() {
        return System.currentTimeMillis() < this.freezeEndTime;
    }

    /**
     * Looks for a live, unlocked partner of the paired class within one tile in the same party who
     * wields a subtype 16 or 17 weapon, knows the skill and has mana; returns that partner's player
     * id, else 0.
     */
    public final int findLinkPartner(int skillIndex, int baseValue) {
        if (this.kind == 2) {
            return 0;
        }
        int partyId = ((Unit2) this).partyId;
        if (partyId <= 0) {
            return 0;
        }
        int classType = ((Unit2) this).getKind();
        HashIndex sprites = GameScene.map.entityList;
        if (SkillTable.getSkill(skillIndex) == null) {
            return 0;
        }
        int cx = this.getTileX();
        int cy = this.getTileY();
        int block = sprites.allocate();
        Unit2 pl = (Unit2) sprites.findEntry(block, 1);
        final int[] EXCLUDED_EFFECTS = {6, 56, 1, 2, 3, 7, 51};
        final int EXCLUDED_COUNT = EXCLUDED_EFFECTS.length;
        int power = 0;
        while (pl != null) {
            if (!pl.isAlive()) {
                pl = (Unit2) sprites.findEntry(block, 1);
                continue;
            }
            int dx = pl.getTileX() - cx;
            int dy = pl.getTileY() - cy;
            if (1 < MathUtils.absInt(dx) || 1 < MathUtils.absInt(dy)) {
                pl = (Unit2) sprites.findEntry(block, 1);
                continue;
            }
            if (((Unit) pl).currentHp <= 0) {
                pl = (Unit2) sprites.findEntry(block, 1);
                continue;
            }
            // Only classes 15 and 16 assist each other
            boolean pairedClass = false;
            int plClass = pl.getKind();
            if (classType == 15 && plClass == 16) pairedClass = true;
            if (classType == 16 && plClass == 15) pairedClass = true;
            if (!pairedClass) {
                pl = (Unit2) sprites.findEntry(block, 1);
                continue;
            }
            if (partyId != pl.partyId) {
                pl = (Unit2) sprites.findEntry(block, 1);
                continue;
            }
            if (pl.isBusy()) {
                pl = (Unit2) sprites.findEntry(block, 1);
                continue;
            }
            if (pl.isActionLocked() || pl.isMovementLocked() || pl.isSkillLocked()) {
                pl = (Unit2) sprites.findEntry(block, 1);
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
                pl = (Unit2) sprites.findEntry(block, 1);
                continue;
            }
            int weaponId = pl.getHandEquip();
            if (weaponId <= 0) {
                pl = (Unit2) sprites.findEntry(block, 1);
                continue;
            }
            int subtype = Item.getSubtype(weaponId);
            if (subtype != 16 && subtype != 17) {
                pl = (Unit2) sprites.findEntry(block, 1);
                continue;
            }
            int skillLevel = getPartnerSkillLevel(pl, skillIndex);
            if (skillLevel <= 0) {
                pl = (Unit2) sprites.findEntry(block, 1);
                continue;
            }
            // Cost uses the average of the partner's skill level and baseValue, rounded down:
            // levels 3 and 4 cost as level 3.
            int manaCost = pl.computeRawDamage(skillIndex, (skillLevel + baseValue) / 2);
            if (((Unit) pl).currentMp < manaCost) {
                pl = (Unit2) sprites.findEntry(block, 1);
                continue;
            }
            if (((Unit) pl).busyState != 0) {
                pl = (Unit2) sprites.findEntry(block, 1);
                continue;
            }
            // Power is overwritten per candidate, so a zero or negative value from one partner
            // does not stop the search but may be returned if none follows.
            power = pl.getPlayerId();
            if (power > 0) {
                break;
            }
            pl = (Unit2) sprites.findEntry(block, 1);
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
            base = ((Unit2) this).getTotalAttack(false, false);
        } else if (this.kind == 2) {
            base = ((BattleUnit) this).getBaseAttack();
        } else {
            base = 0;
        }
        return base * (param * 20 + 100) / 100;
    }

    protected abstract void onStatChange();

  protected static int globalMode;
  protected static int globalPhase;
  protected static int globalLevel;
  protected static int globalTarget;
  protected static int globalIndex;
  protected static int globalCount;
  protected static int globalOffset;
  protected static int globalRange;
  protected static final int[] STATUS_GROUP_LOW = {86, 87, 88, 89, 90};
  protected static final int[] STATUS_GROUP_HIGH = {91, 92, 93, 94, 95};
  protected static final int[] STATUS_GROUP_EXTRA = {96, 101, 111, 112, 113, 114, 115, 116};
  protected int damageFlags;
  protected int primaryAttr;
  protected int secondaryAttr;
  protected int tertiaryAttr;
  protected boolean marked;
  /** Id of the unit this one is linked to. */
  public int linkedUnitId;
  /** Kind of the unit this one is linked to. */
  public int linkedUnitKind;
  protected boolean visibleFlag;
  protected boolean activeFlag;
  protected int zoneId;
  private long lastTime;
  protected int boundValue;
  private int groupId;
  private int bonusRate;
  private int actionMode;

  // -- Queued action ----------------------------------------------

  private int pendingSkillId;
  private int pendingSkillLevel;
  private Entity pendingSkillTarget;
  private int pendingSkillX;
  private int pendingSkillY;
  /** When true the queued action must be paid for before it runs. */
  private boolean pendingPaysCost;
  /** When true the queued action costs half. */
  private boolean pendingHalfCost;

  // -- Action being cast ------------------------------------------

  private Entity castTarget;
  private int castX;
  private int castY;
  private boolean castPaysCost;
  private boolean castHalfCost;
  private int castElapsed;
  private int castDuration;
  private int castSkillId;
  private int castSkillLevel;

  /** True while an action is queued and not yet started. */
  protected boolean actionPending;
  protected int actionCounter;
  public StatusData statusData = new StatusData();
  private boolean linkCheckArmed = true;
  protected short[] effectLevels = new short[20];
  protected Unit[] effectSources = new Unit[20];
  protected short[] effectStacks = new short[20];

  // -- Timed effects (five slots) ---------------------------------

  private boolean[] timedActive = new boolean[5];
  private int[] timedValues = new int[5];
  private Unit[] timedSources = new Unit[5];
  private int[] timedDurations = new int[5];
  private int[] timedElapsed = new int[5];
  protected int stateIndex = 0;
  protected int stepSize = 2;

  /**
   * Validates the queued action and either starts casting it, runs it at once or drops it.
   *
   * @return true when the queued action was dropped or executed immediately
   */
  protected final boolean processPendingAction() {
    boolean finished;
    if (!actionPending) {
      finished = false;
    } else {
      int mode = this.actionMode;
      // Actions are only considered when idle (mode 0), except that skill 361 may also start while
      // in mode 4; otherwise the action stays queued and false is returned.
      if (mode != 0 && (mode == 4 && this.pendingSkillId == 361 ? 1 : 0) == 0) {
        finished = false;
      } else if (getEffectValue(118) > 0) {
        clearPendingAction();
        finished = true;
      } else if (hasEffectFlag(65)) {
        clearPendingAction();
        finished = true;
      } else {
        // Skills 571 and 572 continue a combo started by 570 and 571.
        if (kind == 1 && getEffectValue(68) != 2) {
          if (!((Unit2) this).isInCombo()) {
            if (this.pendingSkillId == 571 || this.pendingSkillId == 572) {
              clearPendingAction();
              return true;
            }
          } else if (this.pendingSkillId == 571 && ((Unit2) this).attackStep != 570
              || this.pendingSkillId == 572 && ((Unit2) this).attackStep != 571) {
            clearPendingAction();
            return true;
          }
        }
        // The cost is reduced step by step: halving only when the cost exceeds 1, so a cost of 1
        // stays 1 and a cost of 7 becomes 3; skills 105, 603, 633, 750 and 268 in mode 1 are free.
        if (this.pendingPaysCost) {
          int cost = SkillTable.getLevelEffect(this.pendingSkillId, this.pendingSkillLevel);
          int afterHalf = this.pendingHalfCost && 1 < cost ? cost / 2 : cost;
          int after105 = this.pendingSkillId == 105 && pendingMode == 1 ? 0 : afterHalf;
          int after603 = this.pendingSkillId == 603 && pendingMode == 1 ? 0 : after105;
          int after633 = this.pendingSkillId == 633 && pendingMode == 1 ? 0 : after603;
          int after750 = this.pendingSkillId == 750 && pendingMode == 1 ? 0 : after633;
          if (!hasEnoughEnergy(this.pendingSkillId == 268 && pendingMode == 1 ? 0 : after750)) {
            clearPendingAction();
            return true;
          }
        }
        int skillId = this.pendingSkillId;
        int skillLevel = this.pendingSkillLevel;
        Entity target = this.pendingSkillTarget;
        int targetX = this.pendingSkillX;
        int targetY = this.pendingSkillY;
        int range = SkillTable.getLevelRange(skillId, skillLevel);
        int targetType = SkillTable.getSkillType(skillId);
        int ownX = this.cellX;
        int ownY = this.cellY;
        // Target types 1, 2 and 6 to 9 aim at the target entity, so pendingSkillTarget must be non-null
        // for them; type 5 keeps the queued point, every other type aims at the caster's own
        // position.
        if (targetType != 1 && targetType != 2 && targetType != 6 && targetType != 7
            && targetType != 8 && targetType != 9) {
          if (targetType != 5) {
            targetY = ownY;
            targetX = ownX;
          }
        } else {
          targetX = target.cellX;
          targetY = target.cellY;
        }
        // A result of -1 drops the action, 1 keeps it queued and returns false so it is retried
        // later, and any other value lets it proceed.
        int rangeCheck = moveWithinRange(range, targetX, targetY);
        if (rangeCheck == -1) {
          clearPendingAction();
          finished = true;
        } else if (rangeCheck == 1) {
          finished = false;
        } else {
          // Starting any skill other than 633 ends status 56.
          if (this.pendingSkillId != 633 && hasEffectFlag(56)) {
            queueAction(56, 0, 0);
          }
          if (this.pendingSkillId == 663) {
            // Skill 663 needs the caster on one of the tiles allowed for the target's facing.
            Entity victim = this.pendingSkillTarget;
            int dx = getTileX() - victim.getTileX();
            int dy = getTileY() - victim.getTileY();
            int facing = victim.getFacing();
            int inPosition;
            // The guard admits 8, but the table holds only eight rows, so a facing of 8 would
            // index past its end.
            if (facing >= 0 && 8 >= facing) {
              int[][] offsets = (new int[][][]{{{-1, -1}, {0, -1}, {1, -1}, {0, -2}},
                  {{0, 0}, {0, -1}, {1, 0}, {0, -2}, {1, -1}, {2, 0}},
                  {{1, -1}, {1, 0}, {1, 1}, {2, 0}}, {{0, 0}, {1, 0}, {0, 1}, {2, 0}, {1, 1}, {0, 2}},
                  {{-1, 1}, {0, 1}, {1, 1}, {0, 2}},
                  {{0, 0}, {-1, 0}, {0, 1}, {-2, 0}, {-1, -1}, {0, 2}},
                  {{-1, -1}, {-1, 0}, {-1, 1}, {-1, 0}},
                  {{0, 0}, {-1, 0}, {0, -1}, {-2, 0}, {-1, -1}, {0, -2}}})[facing];
              int index = 0;
              while (true) {
                if (index >= offsets.length) {
                  inPosition = 0;
                  break;
                }
                if (dx == offsets[index][0] && dy == offsets[index][1]) {
                  inPosition = 1;
                  break;
                }
                index++;
              }
            } else {
              inPosition = 0;
            }
            if (inPosition == 0) {
              clearPendingAction();
              return true;
            }
          }
          int castTime = SkillTable.getCastTime(this.pendingSkillId, this.pendingSkillLevel);
          // A negative cast time marks a skill that cannot be cast, so the action is dropped.
          if (castTime < 0) {
            clearPendingAction();
            finished = true;
          } else {
            if (kind == 1) {
              if (this.pendingSkillId == 565) {
                int level = this.pendingSkillLevel;
                int points = ((Unit2) this).getEffectiveLevel();
                if (level > 0 && points > 0) {
                  // Skill 565 casts for 2000 per spent combo point, capped at the skill level:
                  // level 3 with 5 points gives 6000.
                  castTime = (points >= level ? level : points) * 2000;
                }
              } else if (this.pendingSkillId == 566 && ((Unit2) this).isInCombo()) {
                castTime = 0;
              }
            }
            // The cast rate is a percentage; each level of status 44 then cuts a further 15
            // percent and the status is consumed. For example 2000 at rate 100 with level 2
            // becomes 1400.
            int delay = castTime * getCastRate(this.pendingSkillId) / 100;
            int reduction = getEffectValue(44);
            if (reduction > 0) {
              delay -= reduction * 15 * delay / 100;
              if (delay < 0) {
                delay = 0;
              }
              queueAction(44, 0, 0);
            }
            // A team 1 skill still on cooldown is dropped instead of being cast.
            if (kind == 1 && ((Unit2) this).getSkillCooldown(this.pendingSkillId) > 0
                && !((Unit2) this).isCooldownOver()) {
              clearPendingAction();
              finished = true;
            } else if (delay > 0) {
              // With item 3073 equipped, starting a cast may afflict nearby enemies.
              if (kind == 1 && SyncWorker.currentSlotRecord() == this) {
                Item first = Unit2.equippedItem(256);
                Item second = Unit2.equippedItem(512);
                int firstMatches = first != null && first.getItemId() == 3073 ? 1 : 0;
                if ((second != null && second.getItemId() == 3073 ? 1 : firstMatches) != 0) {
                  HashIndex units = app.roms.game.GameScene.map.entityList;
                  int enemyMask = getEnemyMask();
                  int handle = units.allocate();
                  Unit other = (Unit) units.findEntry(handle, enemyMask);
                  int triggered = 0;
                  while (other != null) {
                    if (!other.isAlive()) {
                      other = (Unit) units.findEntry(handle, enemyMask);
                      continue;
                    }
                    int offsetX = other.getTileX() - getTileX();
                    int offsetY = other.getTileY() - getTileY();
                    // Enemies within two tiles on both axes, that is a 5x5 square, are considered.
                    if (offsetX >= -2 && 2 >= offsetX && offsetY >= -2 && 2 >= offsetY) {
                      if (other.kind == 1 && isFriendlyTo(other, 0)) {
                        other = (Unit) units.findEntry(handle, enemyMask);
                        continue;
                      }
                      int roll = app.roms.game.Game.random.nextInt(10000);
                      int chance = calcEvadeChance(2000, other);
                      int duration = calcHitChance(5000, other);
                      int applied;
                      // Each enemy rolls out of 10000 for status 1 first; only when that fails
                      // does it roll for status 7, so one enemy never receives both from one cast.
                      if (duration > 0 && roll < chance) {
                        other.queueAction(1, 1, duration);
                        applied = 1;
                        triggered = 1;
                      } else {
                        applied = 0;
                      }
                      if (applied == 0) {
                        int secondRoll = app.roms.game.Game.random.nextInt(10000);
                        int secondChance = calcDodge(2000, other);
                        int secondDuration = scaleBySpeed(30000, other);
                        if (secondDuration > 0 && secondRoll < secondChance) {
                          other.queueAction(7, 1, secondDuration);
                          triggered = 1;
                        }
                      }
                      other = (Unit) units.findEntry(handle, enemyMask);
                      continue;
                    }
                    other = (Unit) units.findEntry(handle, enemyMask);
                  }
                  units.release(handle);
                  // The effect, log entry and sound fire once per cast however many enemies were
                  // affected.
                  if (triggered == 1) {
                    playEffect(10551, position);
                    app.roms.game.GameScene.game.sendEffect(kind, id, 10551, 1);
                    app.roms.game.Game.playSound(8);
                  }
                }
              }
              int castSkill = this.pendingSkillId;
              int castLevel = this.pendingSkillLevel;
              Entity castOn = this.pendingSkillTarget;
              int castAtX = this.pendingSkillX;
              int castAtY = this.pendingSkillY;
              boolean paysCost = this.pendingPaysCost;
              boolean halfCost = this.pendingHalfCost;
              // The queued values are copied into the cast fields before clearPendingAction, which
              // resets the queued skill, level, target and mode.
              castSkillId = castSkill;
              castSkillLevel = castLevel;
              castTarget = castOn;
              castX = castAtX;
              castY = castAtY;
              castPaysCost = paysCost;
              castHalfCost = halfCost;
              castDuration = delay;
              castElapsed = 0;
              clearPendingAction();
              finished = false;
            } else {
              applyAction(this.pendingSkillId, this.pendingSkillLevel, this.pendingSkillTarget, pendingMode,
                  this.pendingSkillX, this.pendingSkillY, true, this.pendingPaysCost, this.pendingHalfCost, false);
              clearPendingAction();
              finished = true;
            }
          }
        }
      }
    }
    return finished;
  }

  protected final int getBonusAmount(int level) {
    // Worked example: level 1 gives 12 percent of bonusRate, level 3 gives 16; with bonusRate 50
    // that is 6 and 8.
    return ((level - 1) * 2 + 12) * bonusRate / 100;
  }

  private boolean hasEnoughEnergy(int cost) {
    return cost <= getEnergy();
  }

  /** Drops the queued action. */
  public final void clearPendingAction() {
    // The coordinates and cost flags are left as they were; queueAction always sets them again.
    actionPending = false;
    pendingSkillId = 0;
    pendingSkillLevel = 0;
    pendingSkillTarget = null;
    pendingMode = 0;
  }

  protected abstract int getModifier(int value);

  /** Keeps status 35 in step with status 135 and the health percentage. */
  protected final void updateLowHealthStatus() {
    if (hasEffectFlag(135)) {
      // Status 35 is set at level 10 only while status 135 is active and health is at most 25
      // percent, and removed in every other case.
      if (getHpPercent() <= 25) {
        if (!hasEffectFlag(35)) {
          queueAction(35, 10, 0);
        }
      } else if (hasEffectFlag(35)) {
        queueAction(35, 0, 0);
      }
    } else if (hasEffectFlag(35)) {
      queueAction(35, 0, 0);
    }
  }

  protected final int getStatBonus(int value) {
    return getBonus(value, 0);
  }

  public final boolean canCast339() {
    // At most three instances of 339 may be active at once.
    return 3 > countUnitsOfType(339);
  }

  /**
   * Returns the delay before the given skill can be used, after status based reductions.
   */
  protected final int getCastDelay(int skillId) {
    int baseDelay = getBaseDelay();
    int level122 = getEffectValue(122);
    // Status 122 adds a flat delay: level 1 adds 4, each further level adds 2.
    int delay = level122 > 0 ? (level122 - 1) * 2 + 4 + baseDelay : baseDelay;
    int hasteLevel = getEffectValue(11);
    int altHasteLevel = getEffectValue(35);
    // Statuses 11 and 35 do not stack; the higher level of the two counts, giving 10 percent at
    // level 1 and 5 more for each further level.
    if (hasteLevel < altHasteLevel) {
      hasteLevel = altHasteLevel;
    }
    int percent;
    if (hasteLevel > 0) {
      percent = (hasteLevel - 1) * 5 + 10 + 0;
    } else {
      percent = 0;
    }
    int level25 = getEffectValue(25);
    if (level25 > 0) {
      percent += (level25 - 1) * 4 + 14;
    }
    if (getEffectValue(8) > 0) {
      percent += 25;
    }
    if (getEffectValue(2) > 0) {
      percent += 50;
    }
    int totalPercent = (getEffectValue(3) > 0 ? percent + 50 : percent) + getDelayReduction();
    // Reductions are capped at 100 percent of the base delay, so extra delay from status 122 is
    // never cancelled. For example base 1000, level 122 at 1, and 60 percent give 1004 - 600 =
    // 404.
    int result = delay - baseDelay * (100 < totalPercent ? 100 : totalPercent) / 100;
    // While in mode 4, casting 235, 239 or 267 cuts the delay to two thirds.
    if (actionMode == 4) {
      if (castSkillId == 235) {
        result = result * 2 / 3;
      } else if (castSkillId == 239) {
        result = result * 2 / 3;
      } else if (castSkillId == 267) {
        result = result * 2 / 3;
      }
    }
    // Status 65 fixes the delay at 90, and then team 2 status 119 and skills 564 and 566 override
    // it with 0.
    if (hasEffectFlag(65)) {
      result = 90;
    }
    if (kind == 2 && hasEffectFlag(119)) {
      result = 0;
    }
    if (skillId == 566) {
      result = 0;
    } else if (skillId == 564) {
      result = 0;
    }
    // Negative results are clamped to zero.
    return result < 0 ? 0 : result;
  }

  /**
   * Strips statuses 6 and 56 from units within two tiles and strikes the enemies among them
   * with skill 510.
   */
  protected final void pulseDispel() {
    // Runs only for the local unit, and only while status 58 is active; its level becomes the
    // level of skill 510.
    if (this == SyncWorker.currentSlotRecord() && hasEffectFlag(58)) {
      int level = getEffectValue(58);
      int enemyMask = getEnemyMask();
      HashIndex units = app.roms.game.GameScene.map.entityList;
      int handle = units.allocate();
      // Mask 3 walks both teams, so allies lose statuses 6 and 56 as well, though only enemies are
      // struck.
      Unit other = (Unit) units.findEntry(handle, 3);
      while (other != null) {
        if (!other.isAlive()) {
          other = (Unit) units.findEntry(handle, 3);
          continue;
        }
        if (other == this) {
          other = (Unit) units.findEntry(handle, 3);
          continue;
        }
        int dx = other.getTileX() - getTileX();
        int dy = other.getTileY() - getTileY();
        if (2 >= app.roms.scene.MathUtils.absInt(dx) && 2 >= app.roms.scene.MathUtils.absInt(dy)) {
          int dispelled = 0;
          if (other.hasEffectFlag(6)) {
            other.queueAction(6, 0, 0);
            dispelled = 1;
          }
          if (other.hasEffectFlag(56)) {
            other.queueAction(56, 0, 0);
            dispelled = 1;
          }
          // Only enemies that actually lost a status are struck, and protected ones are spared.
          if (dispelled == 1 && (other.kind & enemyMask) > 0) {
            if (isFriendlyTo(other, 0)) {
              other = (Unit) units.findEntry(handle, 3);
              continue;
            }
            applyRetaliation(other, 510, level);
            applyHit(other, -16711681, 6, 510);
            // Follow-up handling and logging happen only when the strike dealt damage.
            if (lastDamage > 0) {
              if (tryInteract(this, other, lastDamage, 510, level)) {
                onHitLanded();
                onStatChange();
              }
              markCounterTarget(this, other);
              interruptIfHostile(this, other);
              other.onDamaged();
              int elapsed = (int) (System.currentTimeMillis() - app.roms.game.GameScene.game.getStartTime());
              app.roms.game.GameScene.game.recordHit(elapsed, kind, id, other.kind, other.id,
                  actionCounter, 510, level, 0, false, 6, lastDamage, damageFlags, true);
            }
          }
          other = (Unit) units.findEntry(handle, 3);
          continue;
        }
        other = (Unit) units.findEntry(handle, 3);
      }
      units.release(handle);
    }
  }

  protected final int getSkillBonus(int slot) {
    int bonus = 0;
    if (kind == 1 && slot == 9) {
      int level = ((Unit2) this).getUpgradeLevel(378);
      if (level > 0) {
        bonus = level * 2 + 0;
      }
    }
    return bonus;
  }

  public final boolean canCast535() {
    return 2 > countUnitsOfType(535);
  }

  protected abstract int getResistance(int value);

  public final boolean canCast545() {
    return countUnitsOfType(545) <= 0;
  }

  protected final int getStreakBonus(int hits) {
    int bonus = 0;
    if (kind == 1) {
      int level = getEffectValue(70);
      if (level > 0 && hits > 3) {
        bonus = (level - 1) * 15 + 20 + 0;
      }
    }
    return bonus;
  }

  /** Ends status 68 when the linked unit is gone or no longer linked back to this one. */
  protected final void checkLink() {
    if (!hasEffectFlag(68)) {
      linkCheckArmed = true;
    } else if (getEffectValue(68) == 2) {
      // A non-negative id with a positive kind means a partner is recorded; the link holds only
      // while the partner points back at this unit's id.
      if (linkedUnitId >= 0 && linkedUnitKind > 0) {
        Unit partner = (Unit) app.roms.game.GameScene.findEntity(linkedUnitKind, linkedUnitId);
        if (partner == null) {
          // linkCheckArmed keeps a missing partner from clearing status 68 repeatedly; it is
          // re-armed once the partner is found or the status is gone.
          if (linkCheckArmed) {
            queueAction(68, 0, 0);
            linkCheckArmed = false;
          }
        } else {
          if (id != partner.linkedUnitId) {
            queueAction(68, 0, 0);
          }
          linkCheckArmed = true;
        }
      } else if (this == SyncWorker.currentSlotRecord() && linkCheckArmed) {
        queueAction(68, 0, 0);
        linkCheckArmed = false;
      }
    }
  }

  public final int getPrimaryMultiplier() {
    int multiplier;
    // Only the local unit gets a boost; every other unit uses 100 percent.
    if (this != SyncWorker.currentSlotRecord()) {
      multiplier = 100;
    } else {
      int bonus;
      int skillLevel;
      if (kind == 1) {
        Unit2 player = (Unit2) this;
        bonus = player.getVitality();
        skillLevel = player.getUpgradeLevel(202);
      } else {
        skillLevel = 0;
        bonus = 0;
      }
      // Each skill level adds 10 percent and each bonus point adds 2, with negative values treated
      // as 0: skill 3 and bonus 5 give 140.
      multiplier = (skillLevel < 0 ? 0 : skillLevel) * 10 + (bonus < 0 ? 0 : bonus) * 2 + 100;
    }
    return multiplier;
  }

  public final int getSecondaryMultiplier() {
    int multiplier;
    if (this != SyncWorker.currentSlotRecord()) {
      multiplier = 100;
    } else {
      int bonus;
      int skillLevel;
      if (kind == 1) {
        Unit2 player = (Unit2) this;
        bonus = player.getIntelligence();
        skillLevel = player.getUpgradeLevel(300);
        int otherSkillLevel = player.getUpgradeLevel(547);
        // The higher level of skills 300 and 547 counts.
        if (skillLevel < otherSkillLevel) {
          skillLevel = otherSkillLevel;
        }
        if (skillLevel < 0) {
          skillLevel = 0;
        }
      } else {
        skillLevel = 0;
        bonus = 0;
      }
      multiplier = (skillLevel < 0 ? 0 : skillLevel) * 10 + (bonus < 0 ? 0 : bonus) * 2 + 100;
    }
    return multiplier;
  }

  /** Strips statuses 6 and 56 from every other unit within three tiles. */
  protected final void revealNearby() {
    if (this == SyncWorker.currentSlotRecord() && hasEffectFlag(53)) {
      HashIndex units = app.roms.game.GameScene.map.entityList;
      int handle = units.allocate();
      Unit other = (Unit) units.findEntry(handle, 3);
      while (other != null) {
        if (!other.isAlive()) {
          other = (Unit) units.findEntry(handle, 3);
          continue;
        }
        if (other == this) {
          other = (Unit) units.findEntry(handle, 3);
          continue;
        }
        int dx = other.getTileX() - getTileX();
        int dy = other.getTileY() - getTileY();
        if (3 >= app.roms.scene.MathUtils.absInt(dx) && 3 >= app.roms.scene.MathUtils.absInt(dy)) {
          if (other.hasEffectFlag(6)) {
            other.queueAction(6, 0, 0);
          }
          if (other.hasEffectFlag(56)) {
            other.queueAction(56, 0, 0);
          }
          other = (Unit) units.findEntry(handle, 3);
          continue;
        }
        other = (Unit) units.findEntry(handle, 3);
      }
      units.release(handle);
    }
  }

  /**
   * While status 54 is active and an adjacent enemy lacks status 6, strikes adjacent enemies
   * with skill 343, pushes them back and ends status 54.
   */
  protected final void releaseShockwave() {
    if (hasEffectFlag(54)) {
      int found = 0;
      HashIndex units = app.roms.game.GameScene.map.entityList;
      int enemyMask = getEnemyMask();
      int handle = units.allocate();
      Unit other = (Unit) units.findEntry(handle, enemyMask);
      while (other != null) {
        if (isFriendlyTo(other, 0)) {
          other = (Unit) units.findEntry(handle, enemyMask);
          continue;
        }
        if (!other.isAlive()) {
          other = (Unit) units.findEntry(handle, enemyMask);
          continue;
        }
        int dx = other.getTileX() - getTileX();
        int dy = other.getTileY() - getTileY();
        // The first pass only checks that an adjacent enemy lacking status 6 exists; the search
        // stops at that enemy.
        if (1 < app.roms.scene.MathUtils.absInt(dx) || 1 < app.roms.scene.MathUtils.absInt(dy)) {
          other = (Unit) units.findEntry(handle, enemyMask);
          continue;
        }
        if (!other.hasEffectFlag(6)) {
          found = 1;
          break;
        }
        other = (Unit) units.findEntry(handle, enemyMask);
      }
      units.release(handle);
      if (found != 0) {
        // The second pass carries on from the enemy found by the first pass, without a new
        // allocate, and uses the handle already released above. Enemies the first pass skipped
        // are not revisited.
        while (other != null) {
          if (isFriendlyTo(other, 0)) {
            other = (Unit) units.findEntry(handle, enemyMask);
            continue;
          }
          if (!other.isAlive()) {
            other = (Unit) units.findEntry(handle, enemyMask);
            continue;
          }
          int dx = other.getTileX() - getTileX();
          int dy = other.getTileY() - getTileY();
          if (1 >= app.roms.scene.MathUtils.absInt(dx) && 1 >= app.roms.scene.MathUtils.absInt(dy)) {
            if (other.hasEffectFlag(6)) {
              other = (Unit) units.findEntry(handle, enemyMask);
              continue;
            }
            onHit(other, 343, 1, 1, false);
            applyHit(other, -16711681, 3, 343);
            if (lastDamage > 0) {
              if (tryInteract(this, other, lastDamage, 343, 1)) {
                onHitLanded();
                onStatChange();
              }
              markCounterTarget(this, other);
              interruptIfHostile(this, other);
              other.onDamaged();
              int elapsed = (int) (System.currentTimeMillis() - app.roms.game.GameScene.game.getStartTime());
              app.roms.game.GameScene.game.recordHit(elapsed, kind, id, other.kind, other.id,
                  actionCounter, 343, 1, 0, false, 3, lastDamage, damageFlags, true);
              other.stepInDirection(SkillTable.getFacing(getTileX(), getTileY(), other.getTileX(), other.getTileY()), 3);
            }
            other = (Unit) units.findEntry(handle, enemyMask);
            continue;
          }
          other = (Unit) units.findEntry(handle, enemyMask);
        }
        units.release(handle);
        // Status 54 is consumed only when a target was found; otherwise it stays active for the
        // next call.
        queueAction(54, 0, 0);
      }
      return;
    }
  }

  /** Advances the timed effect slots and clears those that have run out. */
  protected final void tickTimedEffects(int elapsed) {
    for (int slot = 0; slot < 5; slot++) {
      if (timedActive[slot]) {
        timedElapsed[slot] += elapsed;
        // A slot whose duration is zero or less runs out on the first tick after it is set.
        if (timedElapsed[slot] >= timedDurations[slot]) {
          timedActive[slot] = false;
          timedValues[slot] = 0;
          timedSources[slot] = null;
          timedDurations[slot] = 0;
          timedElapsed[slot] = 0;
        }
      }
    }
  }

  /** Returns the team mask of the units this one may attack. */
  public final int getEnemyMask() {
    // Team 1 targets team 2, and also team 1 when the battlefield allows player combat; team 2
    // targets team 1; any other team gets mask 0 and can attack nobody.
    return kind == 1 ? app.roms.game.GameScene.map.isPvpMode() ? 3 : 2 : kind == 2 ? 1 : 0;
  }

  public final void setBoundValue(int boundValue) {
    // Only team 1 units that accept binding store the value; for every other unit the call does
    // nothing.
    if (kind == 1 && ((Unit2) this).isControllable()) {
      this.boundValue = boundValue;
    }
  }

  protected abstract int calcDamage(int skillId, int level, int power, int defense, int modifier);

  protected abstract int calcResist(int base, boolean flag);

  public final void setGroupId(int groupId) {
    this.groupId = groupId;
  }

  /** Spawns the 7x7 area effect of skill 512 and logs it. */
  public final void castAreaBurst(int level, int originX, int originY, int targetX, int targetY, int duration) {
    int[] dimensions = {7, 7};
    byte[][] pattern = (byte[][]) Array.newInstance(byte.class, dimensions);
    // Only the centre cell of the 7x7 pattern is marked; every other cell stays 0.
    pattern[3][3] = 8;
    int serial = nextSequenceId();
    spawnObject(512, 1, serial, originX, originY, targetX, targetY, duration, pattern, level);
    app.roms.game.GameScene.game.recordArea(512, 1, originX, originY, targetX, targetY, duration, serial, level, pattern);
    canAct(416);
    app.roms.game.Game.playSound(10);
  }

  /** Queues an action to be validated by {@link #processPendingAction()}. */
  public final void queueAction(int pendingSkillId, int pendingSkillLevel, Entity pendingSkillTarget, int pendingMode,
      int pendingSkillX, int pendingSkillY, boolean pendingPaysCost, boolean pendingHalfCost) {
    // Any action already queued is replaced without notice.
    actionPending = true;
    this.pendingSkillId = pendingSkillId;
    this.pendingSkillLevel = pendingSkillLevel;
    this.pendingSkillTarget = pendingSkillTarget;
    this.pendingMode = pendingMode;
    this.pendingSkillX = pendingSkillX;
    this.pendingSkillY = pendingSkillY;
    this.pendingPaysCost = pendingPaysCost;
    this.pendingHalfCost = pendingHalfCost;
  }

    /**
     * Base for battle actors; applyAction is the single entry point that turns an action code plus its
     * level into effects, hit records and the unit's next-action delay.
     */

   protected static int absorbedDamage2;
   protected static int baseAttack2;
   protected static int baseDefense2;
   protected static final int[] bonusIds = new int[]{91, 92, 93, 94, 95};
   protected static final int[] specialIds = new int[]{96, 101, 111, 112, 113, 114, 115, 116};
   private short[] ammo = new short[20];
   private boolean[] flashActive = new boolean[5];
   private int[] activeIds = new int[5];
   protected boolean hasBonusA = false;
   protected short[] bonusStatsA = new short[6];

   /**
    * Dispatches on actionCode, with amount as the skill level. mode 0 and 1 select the two
    * variants of toggle-style codes (105, 750, 603, 633). x and y are the target tile for area
    * codes. refreshAfter runs onStart and updateState once the delay is set.
    */
   protected final void applyAction(
      int actionCode, int amount, Entity target, int mode, int x, int y, boolean refreshAfter, boolean directHit, boolean critical, boolean blocked
   ) {
      // The direct strike happens before the effect-71 check below, so a cancelled action has
      // still struck. Code 361 is excluded from this strike.
      if (directHit && mode == 0 && actionCode != 361) {
         this.strike(actionCode, amount, critical, blocked);
      }

      // Under effect 71, an active slot holding effect 268 cancels the action
      if (this.hasEffectFlag(71)) {
         // Linear search of the five flash slots. i ends as the matching index, or -1 if no slot
         // qualifies.
         int i = 0;

         while (true) {
            if (i < 5) {
               if (!this.flashActive[i] || this.activeIds[i] != 268) {
                  i++;
                  continue;
               }
            } else {
               i = -1;
            }

            // Returning here also skips the delay calculation at the end, so a cancelled action
            // leaves lastActionTime unchanged.
            if (i != -1) {
               return;
            }
            break;
         }
      }

      // Code 105 toggles state 16: mode 0 sets it to 1 and is logged, mode 1 sets it to 0 and is
      // not logged. Any other mode does nothing.
      if (actionCode == 105) {
         if (mode == 0) {
            this.queueAction(16, 1, 0);
            this.logAction(105);
         } else if (mode == 1) {
            this.queueAction(16, 0, 0);
         }
      } else if (actionCode == 104) {
         SkillData skill = SkillTable.getSkill(104);
         this.applyHit(5);
         this.logAction(104);
         // The negative int is a packed ARGB colour for the floating event.
         this.queueEvent(5, -16711936);
         playEffect(skill.rangeMin, this.position);
         GameScene.game.sendEffect(this.kind, this.id, skill.rangeMin, 1);
         Game.playSound(11);
      } else if (actionCode == 205) {
         // Target may be null here. In that case nothing is shown or recorded, but the action
         // delay at the end still applies.
         Unit unit = (Unit)target;
         if (unit != null) {
            SkillData skill = SkillTable.getSkill(205);
            playEffect(skill.rangeMin, unit.position);
            this.logAction(205);
            boolean canUseSkill = true;
            // Side 2 units are cast to BattleUnit. A set bit 32 in the item flags, or item
            // category 9, makes the skill fail against them.
            if (unit.kind == 2) {
               ItemData itemData = BattleUnit.getMonsterData(((BattleUnit)unit).typeId);
               if ((itemData.flags & 32) > 0) {
                  canUseSkill = false;
               }

               if (itemData.category == 9) {
                  canUseSkill = false;
               }
            }

            if (canUseSkill) {
               // State 11 lasts 30000, in the same units as the other durations here, before
               // onDeath re-checks the target.
               unit.queueAction(11, amount, 30000);
               unit.onDeath();
            } else if (this.kind == 1) {
               GameScene.player.showMessage("\u30b9\u30ad\u30eb\u4f7f\u7528\u5931\u6557");
            }

            GameScene.game.sendEffect(unit.kind, unit.id, skill.rangeMin, 1);
            Game.playSound(8);
         }
      } else if (actionCode == 707) {
         SkillData skill = SkillTable.getSkill(707);
         this.queueAction(18, amount, 300000);
         this.logAction(707);
         playEffect(skill.rangeMin, this.position);
         GameScene.game.sendEffect(this.kind, this.id, skill.rangeMin, 1);
         Game.playSound(8);
      } else if (actionCode == 402) {
         SkillData skill = SkillTable.getSkill(402);
         // The duration grows linearly with level, starting from 60000 at level 1, with the char
         // constant as the per-level step.
         this.queueAction(19, amount, 60000 + (amount - 1) * '\u4e20');
         this.logAction(402);
         playEffect(skill.rangeMin, this.position);
         GameScene.game.sendEffect(this.kind, this.id, skill.rangeMin, 1);
         Game.playSound(8);
      } else if (actionCode == 204) {
         this.logAction(204);
         this.scheduleAction(204, 0, null);
         // Elapsed time since the game started, truncated to int. It is shared by the use record
         // and every hit record of this cast.
         int elapsed = (int)(System.currentTimeMillis() - GameScene.game.getStartTime());
         GameScene.game.recordAction(elapsed, this.kind, this.id, 0, 0, 204, amount, 0, 0, 0);
         HashIndex hashIndex = GameScene.map.entityList;
         int originX = this.getTileX();
         int originY = this.getTileY();
         int slot = this.getEnemyMask();
         // allocate opens an enumeration handle over the entity list. It must be released after
         // the loop, or the handle is leaked.
         int hash = hashIndex.allocate();

         for (Unit unit = (Unit)hashIndex.findEntry(hash, slot); unit != null; unit = (Unit)hashIndex.findEntry(hash, slot)) {
            // A side 2 caster only considers the local player. Other casters consider every unit
            // in the list slot.
            if (this.kind != 2 || unit == SyncWorker.currentSlotRecord()) {
               if (unit.isAlive()) {
                  // isFriendOf excludes friends, so this cast affects only the others in the 3x3
                  // square around the caster.
                  if (this.isFriendOf(unit)) {
                     continue;
                  }

                  int distX = unit.getTileX() - originX;
                  int distY = unit.getTileY() - originY;
                  // Chebyshev distance of at most 1. For example, an offset of (1,-1) is included
                  // and (2,0) is not.
                  if (1 < MathUtils.absInt(distX) || 1 < MathUtils.absInt(distY)) {
                     continue;
                  }

                  this.applyHitDetailed(unit, 204, amount, 0, 0);
                  this.applyHit(unit, this.highlightColor(), 3, 204);
                  unit.onDeath();
                  // attackRange2 is set by applyHitDetailed and holds the amount just dealt. The
                  // follow-up steps run only when it is positive.
                  if (this.attackRange2 > 0) {
                     if (this.tryInteract(this, unit, this.attackRange2, 204, amount)) {
                        this.onHitLanded();
                        this.onStatChange();
                     }

                     this.markCounterTarget(this, unit);
                     this.interruptIfHostile(this, unit);
                     this.applyMutualEffect(this, unit);
                     this.pairCombatants(this, unit);
                  }

                  GameScene.game.recordHit(
                     elapsed,
                     this.kind,
                     this.id,
                     unit.kind,
                     unit.id,
                     this.attackMode,
                     204,
                     amount,
                     0,
                     false,
                     3,
                     this.attackRange2,
                     this.absorbedDamage,
                     true
                  );
               }
            }
         }

         hashIndex.release(hash);
      } else if (actionCode != 206 && actionCode != 277) {
         if (actionCode == 233) {
            Unit unit = (Unit)target;
            this.logAction(233);
            this.scheduleAction(233, 0, null);
            // Resistance 2 gives three hits, 1 gives two, and anything else gives one. Target must
            // be non-null here.
            int resistFlag = unit.getFamily();
            int hitCount;
            if (resistFlag == 2) {
               hitCount = 3;
            } else if (resistFlag == 1) {
               hitCount = 2;
            } else {
               hitCount = 1;
            }

            int currentTime = (int)(System.currentTimeMillis() - GameScene.game.getStartTime());
            GameScene.game.recordAction(currentTime, this.kind, this.id, unit.kind, unit.id, 233, amount, 0, 0, 0);
            int totalDamage = 0;

            for (int i = 0; i < hitCount; i++) {
               this.applyHitDetailed(unit, 233, amount, this.maxActions, 0);
               this.applyHit(unit, this.highlightColor(), this.attackDirection, 233);
               if (this.attackRange2 > 0) {
                  unit.onDeath();
                  if (this.tryInteract(this, unit, this.attackRange2, 233, amount)) {
                     this.onHitLanded();
                     this.onStatChange();
                  }

                  this.markCounterTarget(this, unit);
                  this.interruptIfHostile(this, unit);
                  this.applyMutualEffect(this, unit);
                  this.pairCombatants(this, unit);
                  // Sums only the positive hits, so the combined number shown below matches what
                  // was dealt.
                  totalDamage += this.attackRange2;
               }

               GameScene.game
                  .recordHit(currentTime, this.kind, this.id, unit.kind, unit.id, this.attackMode, 233, amount, 0, false, this.attackDirection, this.attackRange2, this.absorbedDamage, true);
            }

            // The combined total is shown only for multi-hit casts. A single hit already showed
            // its own number.
            if (1 < hitCount) {
               unit.queueEvent(totalDamage, -16711681);
            }
         } else if (actionCode == 234) {
            Unit unit = (Unit)target;
            this.logAction(234);
            this.scheduleAction(234, 0, null);
            // range is both the number of steps along the line and the hit count passed to
            // applyHitDetailed.
            int range = SkillTable.getLevelRange(234, amount);
            int currentTime = (int)(System.currentTimeMillis() - GameScene.game.getStartTime());
            GameScene.game.recordAction(currentTime, this.kind, this.id, unit.kind, unit.id, 234, amount, 0, 0, 0);
            HashIndex hashIndex = GameScene.map.entityList;
            int slot = this.getEnemyMask();
            int cellX = unit.getTileX();
            int cellY = unit.getTileY();

            // Each iteration hits allies standing on the current cell, then moves that cell one
            // tile toward the caster.
            for (int i = 0; i < range; i++) {
               int handle = hashIndex.allocate();

               for (Unit other = (Unit)hashIndex.findEntry(handle, slot); other != null; other = (Unit)hashIndex.findEntry(handle, slot)) {
                  if (this.kind != 2 || other == SyncWorker.currentSlotRecord()) {
                     if (other.isAlive()) {
                        if (this.isFriendOf(other)) {
                           continue;
                        }

                        // Only the exact cell counts. An adjacent unit is not affected until the
                        // cell reaches it.
                        if (other.getTileX() != cellX || other.getTileY() != cellY) {
                           continue;
                        }

                        this.applyHitDetailed(other, 234, amount, range, 0);
                        this.applyHit(other, this.highlightColor(), this.attackDirection, 234);
                        if (this.attackRange2 > 0) {
                           // Pushes the hit unit six tiles in the direction derived from the
                           // caster and its position.
                           other.stepInDirection(
                              SkillTable.getAdjustedDistance(this.getTileX(), this.getTileY(), other.getTileX(), other.getTileY()),
                              6
                           );
                           other.onDeath();
                           if (this.tryInteract(this, other, this.attackRange2, 234, amount)) {
                              this.onHitLanded();
                              this.onStatChange();
                           }

                           this.markCounterTarget(this, other);
                           this.interruptIfHostile(this, other);
                           this.applyMutualEffect(this, other);
                           this.pairCombatants(this, other);
                        }

                        GameScene.game
                           .recordHit(
                              currentTime,
                              this.kind,
                              this.id,
                              other.kind,
                              other.id,
                              this.attackMode,
                              234,
                              amount,
                              0,
                              false,
                              this.attackDirection,
                              this.attackRange2,
                              this.absorbedDamage,
                              true
                           );
                     }
                  }
               }

               hashIndex.release(handle);
               // Step the target cell one tile towards this unit
               int direction = Entity.getDirection(cellX, cellY, this.getTileX(), this.getTileY());
               // Direction 8 means the cell has reached the caster's tile, so the line ends early.
               if (direction == 8) {
                  break;
               }

               // dirX and dirY are indexed 0..7. Direction 8 never reaches this point.
               cellX += PathFinder.dirDx[direction];
               cellY += PathFinder.dirDy[direction];
            }
         } else if (actionCode == 235) {
            Unit unit = (Unit)target;
            this.logAction(235);
            this.scheduleAction(235, 0, null);
            int elapsed = (int)(System.currentTimeMillis() - GameScene.game.getStartTime());
            GameScene.game.recordAction(elapsed, this.kind, this.id, unit.kind, unit.id, 235, amount, 0, 0, 0);
            playEffect(10107, unit.position);
            GameScene.game.sendEffect(unit.kind, unit.id, 10107, 1);
            HashIndex hashIndex = GameScene.map.entityList;
            int originX = this.getTileX();
            int originY = this.getTileY();
            int slot = this.getEnemyMask();
            int handle = hashIndex.allocate();

            for (Unit other = (Unit)hashIndex.findEntry(handle, slot); other != null; other = (Unit)hashIndex.findEntry(handle, slot)) {
               if (other.isAlive()) {
                  if (this.isFriendOf(other)) {
                     continue;
                  }

                  int tileX = other.getTileX() - originX;
                  int tileY = other.getTileY() - originY;
                  // Allies within a 9x9 square, up to 4 tiles in each axis, are candidates.
                  if (4 < MathUtils.absInt(tileX) || 4 < MathUtils.absInt(tileY)) {
                     continue;
                  }

                  // The terrain kind sets the skill level needed to affect the unit
                  boolean effectFlag;
                  // Level thresholds by terrain kind: kind 1 needs at least level 1, kind 2 needs
                  // 4, kind 3 needs 7, and kind 4 needs 10. Other kinds are never affected.
                  pick:
                  switch (this.getTerrainTile(this, other)) {
                     case 1:
                        if (amount > 0) {
                           effectFlag = true;
                           break pick;
                        }

                        effectFlag = false;
                        break;
                     case 2:
                        if (3 < amount) {
                           effectFlag = true;
                           break pick;
                        }

                        effectFlag = false;
                        break;
                     case 3:
                        if (6 < amount) {
                           effectFlag = true;
                           break pick;
                        }

                        effectFlag = false;
                        break;
                     case 4:
                        effectFlag = 9 < amount;
                        break;
                     default:
                        effectFlag = false;
                  }

                  if (!effectFlag) {
                     continue;
                  }

                  this.applyHitDetailed(other, 235, amount, this.maxActions, 0);
                  this.applyHit(other, this.highlightColor(), this.attackDirection, 235);
                  if (this.attackRange2 > 0) {
                     int direction = Entity.getDirection(this.getTileX(), this.getTileY(), other.getTileX(), other.getTileY());
                     // When the unit is on the caster's tile, no direction exists, so direction 2
                     // is used as a fixed push direction.
                     if (direction == 8) {
                        direction = 2;
                     }

                     other.stepInDirection(direction, 2);
                     other.onDeath();
                     if (this.tryInteract(this, other, this.attackRange2, 235, amount)) {
                        this.onHitLanded();
                        this.onStatChange();
                     }

                     this.markCounterTarget(this, other);
                     this.interruptIfHostile(this, other);
                     this.applyMutualEffect(this, other);
                     this.pairCombatants(this, other);
                  }

                  GameScene.game
                     .recordHit(elapsed, this.kind, this.id, other.kind, other.id, this.attackMode, 235, amount, 0, false, this.attackDirection, this.attackRange2, this.absorbedDamage, true);
               }
            }

            hashIndex.release(handle);
         } else if (actionCode == 236) {
            Unit unit = (Unit)target;
            this.logAction(236);
            this.scheduleAction(236, 0, null);
            // The target count goes into applyHitDetailed as a multiplier. This code hits only the
            // given target.
            int hitCount = SkillTable.getLevelRange(236, amount);
            int elapsed = (int)(System.currentTimeMillis() - GameScene.game.getStartTime());
            GameScene.game.recordAction(elapsed, this.kind, this.id, unit.kind, unit.id, 236, amount, 0, 0, 0);
            this.applyHitDetailed(unit, 236, amount, hitCount, 0);
            this.applyHit(unit, this.highlightColor(), this.attackDirection, 236);
            if (this.attackRange2 > 0) {
               unit.onDeath();
               if (this.tryInteract(this, unit, this.attackRange2, 236, amount)) {
                  this.onHitLanded();
                  this.onStatChange();
               }

               this.markCounterTarget(this, unit);
               this.interruptIfHostile(this, unit);
               this.applyMutualEffect(this, unit);
               this.pairCombatants(this, unit);
            }

            GameScene.game
               .recordHit(elapsed, this.kind, this.id, unit.kind, unit.id, this.attackMode, 236, amount, 0, false, this.attackDirection, this.attackRange2, this.absorbedDamage, true);
         } else if (actionCode == 237) {
            SkillData skill = SkillTable.getSkill(237);
            // The duration scales with level, as the level times the char constant.
            this.queueAction(37, amount, amount * '\u7530');
            playEffect(skill.rangeMin, this.position);
            this.logAction(237);
            GameScene.game.sendEffect(this.kind, this.id, skill.rangeMin, 1);
            Game.playSound(10);
         } else if (actionCode == 239) {
            Unit unit = (Unit)target;
            this.logAction(239);
            this.scheduleAction(239, 0, null);
            int elapsed = (int)(System.currentTimeMillis() - GameScene.game.getStartTime());
            GameScene.game.recordAction(elapsed, this.kind, this.id, unit.kind, unit.id, 239, amount, 0, 0, 0);
            // Search radius for the next target: half the level rounded up. For example, level 5
            // gives 3 steps.
            int count = (amount + 1) / 2;
            int startDir = Game.random.nextInt(8);
            // Holds ids already chained. Its size equals amount, and amount must be at least 1 or
            // the write to slot 0 fails.
            int[] hitIds = new int[amount];

            for (int i = 0; i < amount; i++) {
               hitIds[i] = -1;
            }

            hitIds[0] = unit.id;
            int hitCount = 0;

            // Chain from target to target, never hitting the same unit twice
            for (int i = 0; i < amount; i++) {
               Unit nextTarget = null;
               if (unit != null) {
                  int hitTime = (int)(System.currentTimeMillis() - GameScene.game.getStartTime());

                  // Walks the current unit step by step in startDir, scanning all eight neighbours
                  // after each step. The search stops when a move fails.
                  for (int step = 0; step <= count && unit.stepInDirection(startDir, 1); step++) {
                     for (int d = 0; d < 8; d++) {
                        // Starts the neighbour scan at startDir and wraps modulo 8, so the
                        // preferred direction is checked first.
                        int dir = (d + startDir) % 8;
                        int posX = unit.getTileX() + PathFinder.dirDx[dir];
                        int baseY = unit.getTileY();
                        int posY = PathFinder.dirDy[dir] + baseY;
                        HashIndex hashIndex = GameScene.map.entityList;
                        int enumerator = hashIndex.allocate();

                        // Scans list slot 2 only, whatever the caster's own slot is.
                        for (Unit other = (Unit)hashIndex.findEntry(enumerator, 2); other != null; other = (Unit)hashIndex.findEntry(enumerator, 2)) {
                           // Skips the current unit itself and any unit sharing both its side and
                           // id.
                           if (other.isAlive()
                              && (other != unit && (other.kind != unit.kind || other.id != unit.id))
                              && other.getTileX() == posX
                              && other.getTileY() == posY) {
                              boolean isAlreadyHit = false;

                              for (int k = 0; k < hitIds.length; k++) {
                                 // Only ids are compared, not sides, so a unit on another side
                                 // that shares an id counts as already hit.
                                 if (hitIds[k] == other.id) {
                                    isAlreadyHit = true;
                                    break;
                                 }
                              }

                              if (!isAlreadyHit) {
                                 nextTarget = other;
                                 break;
                              }
                           }
                        }

                        hashIndex.release(enumerator);
                        if (nextTarget != null) {
                           break;
                        }
                     }

                     if (nextTarget != null) {
                        break;
                     }
                  }

                  // Each link hits twice, or once at level 1 or below. Hits stop early once the
                  // unit is busy or has no health left.
                  int hits = 2;
                  if (amount <= 1) {
                     hits = 1;
                  }

                  for (int h = 0; h < hits && !unit.isBusy() && unit.getHealth() > 0; h++) {
                     this.applyHitDetailed(unit, 239, amount, 1, 0);
                     GameScene.game.recordHit(hitTime, this.kind, this.id, unit.kind, unit.id, this.attackMode, 239, amount, 0, false, -1, this.attackRange2, this.absorbedDamage, true);
                     // A hit that dealt nothing ends this link's hits. It is still recorded above.
                     if (this.attackRange2 <= 0) {
                        break;
                     }

                     this.applyEffect(unit, this.attackRange2);
                     unit.queueEvent(this.attackRange2, -16711681);
                     unit.onDeath();
                     this.queueEffect(3, 0, unit, 0, 0, -1, 239, hits, 2);
                     unit.requestRefresh(true);
                     if (this.tryInteract(this, unit, this.attackRange2, 239, amount)) {
                        this.onHitLanded();
                        this.onStatChange();
                     }

                     this.markCounterTarget(this, unit);
                     this.interruptIfHostile(this, unit);
                  }
               }

               if (nextTarget == null) {
                  break;
               }

               hitCount++;
               // Stops before writing past the end of hitIds, which has amount entries.
               if (amount <= hitCount) {
                  break;
               }

               hitIds[hitCount] = nextTarget.id;
               // Later links pick a fresh random direction. Only the first uses randomDirection.
               startDir = Game.random.nextInt(8);
               unit = nextTarget;
            }
         } else if (actionCode == 504) {
            Unit unit = (Unit)target;
            // Side 1 targets get state 21 for 60000 plus 20000 per level above 1, plus states 3
            // and 132.
            if (unit.kind == 1) {
               SkillData skill = SkillTable.getSkill(504);
               unit.queueAction(21, amount, 60000 + (amount - 1) * 20000);
               unit.queueAction(3, 0, 0);
               unit.queueAction(132, 0, 0);
               this.logAction(504);
               playEffect(skill.rangeMin, unit.position);
               GameScene.game.sendEffect(unit.kind, unit.id, skill.rangeMin, 1);
               Game.playSound(10);
            } else if (unit.kind == 2 && !((BattleUnit)unit).isCooldownOver() && (unit.getClassId() == 9 || unit.getWeaponType() == 6)) {
               SkillData skill = SkillTable.getSkill(504);
               unit.queueAction(61, 1, 60000 + (amount - 1) * 20000);
               this.logAction(504);
               playEffect(skill.rangeMin, unit.position);
               GameScene.game.sendEffect(unit.kind, unit.id, skill.rangeMin, 1);
               Game.playSound(10);
            }
         } else if (actionCode != 505 && actionCode != 264) {
            if (actionCode != 507 && actionCode != 261) {
               if (actionCode == 605) {
                  Unit unit = (Unit)target;
                  SkillData skill = SkillTable.getSkill(605);
                  unit.queueAction(8, 0, 0);
                  this.logAction(605);
                  playEffect(skill.rangeMin, unit.position);
                  GameScene.game.sendEffect(unit.kind, unit.id, skill.rangeMin, 1);
                  Game.playSound(11);
               } else if (actionCode == 208) {
                  // Toggles effect 135: queues 0 when it is already set and 1 otherwise.
                  if (this.hasEffectFlag(135)) {
                     this.queueAction(135, 0, 0);
                  } else {
                     this.queueAction(135, 1, 0);
                  }

                  Game.playSound(8);
               } else if (actionCode == 404) {
                  this.logAction(404);
                  this.scheduleAction(404, 0, null);
                  int elapsed = (int)(System.currentTimeMillis() - GameScene.game.getStartTime());
                  // Unlike other area casts, 404 centres on the given tile x, y, not on the
                  // caster.
                  GameScene.game.recordAction(elapsed, this.kind, this.id, 0, 0, 404, amount, 0, x, y);
                  // healthRegen must be set before onRespawn runs.
                  this.healthRegen = this.getSkillPower(404);
                  this.onRespawn();
                  SkillData skill = SkillTable.getSkill(404);
                  HashIndex hashIndex = GameScene.map.entityList;
                  int slot = this.getEnemyMask();
                  int handle = hashIndex.allocate();

                  for (Unit other = (Unit)hashIndex.findEntry(handle, slot); other != null; other = (Unit)hashIndex.findEntry(handle, slot)) {
                     if (other.isAlive()) {
                        if (this.isFriendOf(other)) {
                           continue;
                        }

                        int tileX = other.getTileX() - x;
                        int tileY = other.getTileY() - y;
                        if (1 < MathUtils.absInt(tileX) || 1 < MathUtils.absInt(tileY)) {
                           continue;
                        }

                        this.applyHitDetailed(other, 404, amount, this.maxActions, 0);
                        this.applyHit(other, this.highlightColor(), this.attackDirection, 404);
                        if (this.attackRange2 > 0) {
                           other.onDeath();
                           playEffect(skill.rangeMin, other.position);
                           // Pushes the unit two tiles away from the cast centre.
                           other.stepInDirection(SkillTable.getDirectionIndex(x, y, other.getTileX(), other.getTileY()), 2);
                           if (this.tryInteract(this, other, this.attackRange2, 404, amount)) {
                              this.onHitLanded();
                              this.onStatChange();
                           }

                           this.markCounterTarget(this, other);
                           this.interruptIfHostile(this, other);
                           this.applyMutualEffect(this, other);
                           this.pairCombatants(this, other);
                        }

                        GameScene.game
                           .recordHit(
                              elapsed,
                              this.kind,
                              this.id,
                              other.kind,
                              other.id,
                              this.attackMode,
                              404,
                              amount,
                              0,
                              false,
                              this.attackDirection,
                              this.attackRange2,
                              this.absorbedDamage,
                              true
                           );
                     }
                  }

                  hashIndex.release(handle);
               } else if (actionCode == 443) {
                  Unit unit = (Unit)target;
                  this.logAction(443);
                  this.playDeathEffect(unit);
                  this.queueAttack(443, amount, unit, 0, 0, 240, 0, mode);
               } else if (actionCode == 445) {
                  this.logAction(445);
                  this.removeQueuedEntry(x, y);
                  this.stunNearby(amount, x, y);
               } else if (actionCode == 604) {
                  this.useSkill604(amount, (Unit)target);
               } else if (actionCode == 634) {
                  this.useSkill634(amount, (Unit)target);
               } else if (actionCode == 608) {
                  this.castSkill608(amount, (Unit)target);
               } else if (actionCode == 511) {
                  this.openMenu(amount);
               } else if (actionCode == 513) {
                  this.castGroundSkill513(amount, x, y);
               } else if (actionCode == 334) {
                  this.castGroundSkill334(amount, x, y);
               } else if (actionCode == 342) {
                  this.castGroundSkill342(amount, x, y);
               } else if (actionCode == 339) {
                  this.castAreaSpell(amount, x, y);
               } else if (actionCode == 638) {
                  this.castRadiusSpell(amount, x, y);
               } else if (actionCode == 330) {
                  this.castSmallAreaSpell(amount, x, y);
               } else if (actionCode == 431) {
                  this.castBlessing(amount, x, y);
               } else if (actionCode == 430) {
                  this.castHeavyArea(amount, x, y);
               } else if (actionCode == 433) {
                  this.castLightArea(amount, x, y);
               } else if (actionCode == 435) {
                  this.castSkill435(amount, x, y);
               } else if (actionCode == 436) {
                  this.castSkill436(amount, x, y);
               } else if (actionCode == 437) {
                  this.castSkill437(amount, x, y);
               } else if (actionCode == 432) {
                  this.castSkill432(amount, x, y);
               } else if (actionCode == 434) {
                  this.castSkill434(amount, x, y);
               } else if (actionCode == 438) {
                  this.castSkill438(amount, x, y);
               } else if (actionCode != 439 && actionCode != 677) {
                  if (actionCode == 446) {
                     this.useItem(amount, (AreaSpell)target);
                  } else if (actionCode == 709) {
                     this.shockNearby(amount);
                  } else if (actionCode != 730 && actionCode != 731 && actionCode != 732 && actionCode != 733 && actionCode != 734 && actionCode != 735 && actionCode != 736 && actionCode != 739 && actionCode != 740 && actionCode != 741) {
                     if (actionCode == 744) {
                        // The same sequence number fills both report arguments.
                        int slot = GameScene.game.nextSequence();
                        this.reportStatus(actionCode, slot, slot);
                     } else if (actionCode == 746) {
                        this.healNearby(amount, x, y);
                     } else if (actionCode != 747 && actionCode != 753) {
                        if (actionCode == 748) {
                           this.boostAllies(amount);
                        } else if (actionCode == 749) {
                           this.empowerAllies(amount);
                        } else if (actionCode == 750) {
                           if (mode == 0) {
                              this.rallyUnits(amount);
                           } else if (mode == 1) {
                              this.queueAction(42, 0, 0);
                           }
                        } else if (actionCode == 405) {
                           this.castWarp();
                        } else if (actionCode == 602) {
                           this.castSkill602(amount, (Unit)target);
                        } else if (actionCode == 603) {
                           if (mode == 0) {
                              this.frenzyAllies(amount);
                           } else if (mode == 1) {
                              this.queueBuff6();
                           }
                        } else if (actionCode == 633) {
                           if (mode == 0) {
                              this.rechargeSelf(amount);
                           } else if (mode == 1) {
                              this.queueBuff56();
                           }
                        } else if (actionCode != 301 && actionCode != 379) {
                           if (actionCode == 343) {
                              this.castSkill343();
                           } else if (actionCode == 508) {
                              this.applySupportEffect(amount, (Unit)target);
                           } else if (actionCode == 509) {
                              this.applySkill509Effect(amount, (Unit)target);
                           } else if (actionCode == 303) {
                              this.castSplashAttack(amount, (Unit)target);
                           } else if (actionCode == 335) {
                              this.castSkill335(amount, (Unit)target);
                           } else if (actionCode == 310) {
                              this.castSkill310(amount, (Unit)target);
                           } else if (actionCode == 304) {
                              this.castShapedArea(amount, x, y);
                           } else if (actionCode == 336) {
                              this.castLineArea(amount, x, y);
                           } else if (actionCode == 502) {
                              this.upgradeAllies(amount);
                           } else if (actionCode == 302) {
                              this.castSkill302(amount, (Unit)target);
                           } else if (actionCode == 305) {
                              this.castSpellOnTarget(amount, (Unit)target);
                           } else if (actionCode == 308) {
                              this.applyAltSpellHit(amount, (Unit)target);
                           } else if (actionCode != 333 && actionCode != 816) {
                              if (actionCode != 337 && actionCode != 368) {
                                 if (actionCode != 338 && actionCode != 369) {
                                    if (actionCode == 332) {
                                       this.scatterEffects(amount, x, y);
                                    } else if (actionCode == 311) {
                                       this.applyHealHit(amount, (Unit)target);
                                    } else if (actionCode == 307) {
                                       this.useSkill307(amount, (Unit)target);
                                    } else if (actionCode != 312 && actionCode != 548) {
                                       if (actionCode == 309) {
                                          this.fireRadius(amount, x, y);
                                       } else if (actionCode == 331) {
                                          this.fireAtNearby(amount);
                                       } else if (actionCode == 341) {
                                          this.healNearby(amount);
                                       } else if (actionCode == 306) {
                                          this.castSkill306(amount, (Unit)target);
                                       } else if (actionCode == 503) {
                                          this.markNearby(amount);
                                       } else if (actionCode == 313) {
                                          this.performAbility(amount);
                                       } else if (actionCode == 610) {
                                          this.performAbilityB(amount);
                                       } else if (actionCode == 636) {
                                          this.applySkill636Effect(amount, (Unit)target);
                                       } else if (actionCode == 406) {
                                          this.useSkill406(amount, (Unit)target);
                                       } else if (actionCode == 407) {
                                          this.useSkill407(amount, (Unit)target);
                                       } else if (actionCode == 408) {
                                          this.useSkill408(amount, (Unit)target);
                                       } else if (actionCode == 447) {
                                          this.useSkill447(amount, (Unit)target);
                                       } else if (actionCode == 635) {
                                          this.useSkill635(amount, (Unit)target);
                                       } else if (actionCode == 607) {
                                          this.castSkill607();
                                       } else if (actionCode == 514) {
                                          this.useSkill514(amount, (Unit)target);
                                       } else if (actionCode == 506) {
                                          this.castSkill506();
                                       } else if (actionCode == 512) {
                                          this.castGroundSkill512(amount, x, y);
                                       } else if (actionCode != 510 && actionCode != 575) {
                                          if (actionCode == 531) {
                                             this.castSkill531(amount, (Unit)target);
                                          } else if (actionCode == 532) {
                                             this.castSkill532(amount, (Unit)target);
                                          } else if (actionCode == 533) {
                                             this.castSkill533(amount, (Unit)target);
                                          } else if (actionCode == 535) {
                                             this.placeArea535(amount, x, y);
                                          } else if (actionCode == 536) {
                                             this.usePotion((Unit)target);
                                          } else if (actionCode != 538 && actionCode != 950) {
                                             if (actionCode == 539) {
                                                this.castSkill539(amount, (Unit)target);
                                             } else if (actionCode == 540) {
                                                this.castAreaSpell(amount);
                                             } else if (actionCode == 541) {
                                                this.castTimedSpell(amount);
                                             } else if (actionCode == 542) {
                                                this.castSkill542(amount, (Unit)target);
                                             } else if (actionCode == 543) {
                                                this.castSkill543(amount, (Unit)target);
                                             } else if (actionCode == 544) {
                                                this.castSkill544(amount, (Unit)target);
                                             } else if (actionCode == 545) {
                                                this.placeArea545(amount, x, y);
                                             } else if (actionCode == 546) {
                                                this.checkOnShake();
                                             } else if (actionCode != 800 && actionCode != 801 && actionCode != 802 && actionCode != 803 && actionCode != 810 && actionCode != 811 && actionCode != 812 && actionCode != 813 && actionCode != 814) {
                                                if (actionCode == 804) {
                                                   this.sweepNearby(amount);
                                                } else if (actionCode != 805 && actionCode != 806 && actionCode != 807 && actionCode != 808) {
                                                   if (actionCode == 815) {
                                                      this.castStatusAttack(actionCode, amount, (Unit)target);
                                                   } else if (actionCode == 817) {
                                                      this.castStatusAttack(actionCode, amount, (Unit)target);
                                                   } else if (actionCode == 573) {
                                                      this.rechargeSelfTimed(amount);
                                                   } else if (actionCode == 565) {
                                                      this.castChargeStrike(amount, (Unit)target);
                                                   } else if (actionCode == 561) {
                                                      this.castSkill561();
                                                   } else if (actionCode == 570) {
                                                      this.performBasicAttack(actionCode, amount, (Unit)target);
                                                   } else if (actionCode == 571) {
                                                      this.performCounterAttack(actionCode, amount, (Unit)target);
                                                   } else if (actionCode == 572) {
                                                      this.performSpecialAttack(actionCode, amount, (Unit)target);
                                                   } else if (actionCode == 563) {
                                                      this.sustainEffect(amount);
                                                   } else if (actionCode == 566) {
                                                      this.strike(actionCode, amount, (Unit)target);
                                                   } else if (actionCode == 577) {
                                                      this.blastArea(actionCode, amount, (Unit)target);
                                                   } else if (actionCode == 574) {
                                                      this.warpTo(actionCode, x, y);
                                                   } else if (actionCode == 562) {
                                                      this.castManaDrain(actionCode, (Unit)target);
                                                   } else if (actionCode == 568) {
                                                      this.castSkill568(actionCode, amount);
                                                   } else if (actionCode == 564) {
                                                      this.useAbility(actionCode, amount, (Unit)target);
                                                   } else if (actionCode == 267) {
                                                      this.deployPattern(actionCode, amount, (Unit)target);
                                                   } else if (actionCode == 266) {
                                                      this.chargeAttack(actionCode, amount, (Unit)target);
                                                   } else if (actionCode == 270) {
                                                      this.retreatFrom(actionCode, amount, (Unit)target);
                                                   } else if (actionCode == 269) {
                                                      this.bombard(actionCode, amount, (Unit)target);
                                                   } else if (actionCode == 265) {
                                                      this.applyDebuff(actionCode, amount, (Unit)target);
                                                   } else if (actionCode == 272) {
                                                      this.castSkill272(actionCode, amount, mode);
                                                   } else if (actionCode == 268) {
                                                      this.castSkill268(actionCode, amount, mode);
                                                   } else if (actionCode == 278) {
                                                      this.castSkill278(amount, mode);
                                                   } else if (actionCode == 275) {
                                                      this.castTimedBuff(actionCode, amount);
                                                   } else if (actionCode == 271) {
                                                      this.castStanceSkill(actionCode, amount);
                                                   } else if (actionCode == 273) {
                                                      this.requestPartySkill(amount, (Unit)target);
                                                   } else if (actionCode == 367) {
                                                      this.curseTarget(amount, (Unit)target);
                                                   } else if (actionCode == 370) {
                                                      this.debuffTarget(amount, (Unit)target);
                                                   } else if (actionCode == 372) {
                                                      this.weakenTarget(amount, (Unit)target);
                                                   } else if (actionCode == 374) {
                                                      this.slowTarget(amount, (Unit)target);
                                                   } else if (actionCode == 371) {
                                                      this.castSkill371(amount, x, y);
                                                   } else if (actionCode == 373) {
                                                      this.castSkill373(amount, x, y);
                                                   } else if (actionCode == 375) {
                                                      this.castSkill375(amount, x, y);
                                                   } else if (actionCode == 376) {
                                                      this.castSkill376(amount, x, y);
                                                   } else if (actionCode == 361) {
                                                      this.boostStat(amount);
                                                   } else if (actionCode == 363) {
                                                      this.playEndAnimation();
                                                   } else if (actionCode == 364) {
                                                      this.rechargeSelf364(amount);
                                                   } else if (actionCode == 365) {
                                                      this.interactTarget(amount, (Unit)target);
                                                   } else if (actionCode == 366) {
                                                      this.stealTarget(amount, (Unit)target);
                                                   } else if (actionCode != 377) {
                                                      if (actionCode == 761) {
                                                         this.sendStatusMessage(amount);
                                                      } else if (actionCode == 762) {
                                                         this.castSkill762(amount, x, y);
                                                      } else if (actionCode == 763) {
                                                         this.refreshSummons(amount, (Unit)target);
                                                      } else if (actionCode == 764) {
                                                         this.castSkill764(amount, x, y);
                                                      } else if (actionCode == 765) {
                                                         this.castOnTarget(amount, (Unit)target);
                                                      } else if (actionCode == 766) {
                                                         this.castSkill766(amount, x, y);
                                                      } else if (actionCode != 464 && actionCode != 484) {
                                                         if (actionCode != 462 && actionCode != 482) {
                                                            if (!SkillTable.isGroupD(actionCode) && !SkillTable.isGroupE(actionCode) && !SkillTable.isGroupF(actionCode)) {
                                                               if (actionCode != 460 && actionCode != 480) {
                                                                  if (actionCode == 767) {
                                                                     this.stunTarget(amount, (Unit)target);
                                                                  } else if (actionCode == 768) {
                                                                     this.silenceTarget(amount, (Unit)target);
                                                                  } else if (actionCode == 769) {
                                                                     this.blindTarget(amount, (Unit)target);
                                                                  } else if (actionCode == 770) {
                                                                     this.rootTarget(amount, (Unit)target);
                                                                  } else if (actionCode == 667) {
                                                                     this.castSkill667(amount, (Unit)target);
                                                                  } else if (actionCode == 668) {
                                                                     this.castSkill668(amount, (Unit)target);
                                                                  } else if (actionCode == 669) {
                                                                     this.castSkill669(amount, (Unit)target);
                                                                  } else if (actionCode == 670) {
                                                                     this.hitTarget(amount, (Unit)target);
                                                                  } else if (actionCode == 662) {
                                                                     this.castMultiHitAttack(actionCode, amount, (Unit)target);
                                                                  } else if (actionCode == 664) {
                                                                     this.castAreaSkill(actionCode, amount);
                                                                  } else if (actionCode == 663) {
                                                                     this.performMeleeAttack(amount, (Unit)target);
                                                                  } else if (actionCode == 665) {
                                                                     this.performRangedAttack(amount, (Unit)target);
                                                                  } else if (actionCode == 818) {
                                                                     this.strikeTarget(amount, (Unit)target);
                                                                  }
                                                               } else {
                                                                  this.cureAilments(actionCode);
                                                               }
                                                            } else {
                                                               this.castLinkedBuff(actionCode, amount);
                                                            }
                                                         } else {
                                                            this.castShoutSkill(actionCode, amount);
                                                         }
                                                      } else {
                                                         this.castTargetedAttack(actionCode, amount, (Unit)target);
                                                      }
                                                   }
                                                } else {
                                                   this.castStatusSkill(actionCode, amount, (Unit)target);
                                                }
                                             } else {
                                                this.castTargetedAttack(actionCode, amount, (Unit)target);
                                             }
                                          } else {
                                             this.applyResult(actionCode, amount, (Unit)target);
                                          }
                                       } else {
                                          this.castSkill510();
                                       }
                                    } else {
                                       this.castAreaSpell(actionCode, amount, x, y);
                                    }
                                 } else {
                                    this.strikeRadius(amount, x, y);
                                 }
                              } else {
                                 this.applyCurseHit(amount, (Unit)target);
                              }
                           } else {
                              this.attackTarget(actionCode, amount, (Unit)target);
                           }
                        } else {
                           this.castSkill301();
                        }
                     } else {
                        this.castPartyBuff(actionCode, amount);
                     }
                  } else {
                     this.sendSkillCommand(actionCode, amount);
                  }
               } else {
                  this.pickUpEffect((AreaSpell)target);
               }
            } else {
               Unit unit = (Unit)target;
               SkillData skill = SkillTable.getSkill(507);
               unit.queueAction(7, 0, 0);
               unit.queueAction(24, 0, 0);
               this.logAction(507);
               playEffect(skill.rangeMin, unit.position);
               GameScene.game.sendEffect(unit.kind, unit.id, skill.rangeMin, 1);
               Game.playSound(11);
            }
         } else {
            Unit unit = (Unit)target;
            if (unit.kind == 1) {
               SkillData skill = SkillTable.getSkill(505);
               // The bonus is computed without the second flag for side 1 targets, and with it
               // (below) for side 2.
               int value = this.calcResist(amount, false);
               // A caster at zero health grants nothing and logs nothing.
               if (this.getHealth() > 0) {
                  // The local player applies the value directly. Other side 1 units have it
                  // recorded as a heal.
                  if (unit == SyncWorker.currentSlotRecord()) {
                     unit.applyHit(value);
                  } else {
                     GameScene.game.sendRecovery(unit.id, value, 0, 1);
                  }

                  playEffect(skill.rangeMin, unit.position);
                  GameScene.game.sendEffect(unit.kind, unit.id, skill.rangeMin, 1);
                  this.logAction(505);
                  Game.playSound(11);
               }
            } else if (unit.kind == 2 && unit.getClassId() == 9) {
               this.attackRange2 = this.calcResist(amount, true);
               // Scales the bonus by a percentage. For example, a bonus of 50 at 80 gives 40.
               this.attackRange2 = this.getSkillModifier(unit, 505, 0) * this.attackRange2 / 100;
               this.applyHit(unit, this.highlightColor(), 6, 505);
               unit.onDeath();
               if (this.tryInteract(this, unit, this.attackRange2, 505, amount)) {
                  this.onHitLanded();
                  this.onStatChange();
               }

               this.markCounterTarget(this, unit);
               this.interruptIfHostile(this, unit);
               int elapsed = (int)(System.currentTimeMillis() - GameScene.game.getStartTime());
               GameScene.game.recordAction(elapsed, this.kind, this.id, unit.kind, unit.id, 505, amount, 0, 0, 0);
               GameScene.game
                  .recordHit(elapsed, this.kind, this.id, unit.kind, unit.id, this.attackMode, 505, amount, 0, false, 6, this.attackRange2, this.absorbedDamage, true);
            }
         }
      } else if (!GameScene.map.isPaused()) {
         SkillData skill = SkillTable.getSkill(206);
         if (this.kind == 1) {
            ((Unit2)this).handleSelfSkill(amount);
         }

         this.logAction(206);
         playEffect(skill.rangeMin, this.position);
         GameScene.game.sendEffect(this.kind, this.id, skill.rangeMin, 1);
         Game.playSound(28);
      }

      // Delay before the next action; effect 99 shortens it
      int cost = SkillTable.getLevelEffect(actionCode, amount);
      // A negative table value is treated as no delay.
      if (cost < 0) {
         cost = 0;
      }

      int scaled = 0;
      int effectLevel = this.getEffectValue(99);
      if (effectLevel > 0) {
         // Levels above 10 are reduced by 10, so 11..20 map to 1..10.
         if (10 < effectLevel) {
            effectLevel -= 10;
         }

         // Percentage reduction. For example, level 4, 5 action points and bonusStatsA[3] of 10
         // give -(12+10+2) = -24%.
         scaled = 0 - (effectLevel * 3 + this.actionPoints * 2 + this.bonusStatsA[3] / 5);
         // Level 10, which is also reached from 20, takes a further 20% off.
         if (10 <= effectLevel) {
            scaled -= 20;
         }
      }

      // With cost 1000 and -24%, the result is 1000 - 240 = 760. If the percentage falls below
      // -100, cost goes negative and no delay is set.
      cost += scaled * cost / 100;
      if (cost > 0) {
         // Only a positive delay moves lastActionTime. Otherwise the previous value is kept.
         this.lastActionTime = System.currentTimeMillis() + cost;
      }

      // Runs after the delay is set, so the refresh sees the new next-action time.
      if (refreshAfter) {
         this.onStart();
         this.updateState();
      }
   }

    /**
     * 绘制者。人物,怪物解释类。控制人物。
     */

	protected static int			sharedAttack;
	protected static int			sharedMagic;
	protected static int			sharedLuck;
	protected static int			sharedMagicDefense;
	protected static boolean		sharedCritical;
	protected static int			sharedSpirit;
	protected static int			sharedStamina;
	protected static int			sharedBodyEquip;
	protected static int			sharedHeartEquip;
	protected static int			sharedHandEquip;
	protected static int			sharedAccessory;
	protected static int			sharedDamage;
	protected static int			sharedCurrentDefense;
	protected static int			sharedTargetCount;
	protected static boolean		sharedHasTargets;
	protected static int			sharedEffectCount;
	protected static int			sharedHitIndex;
	protected static int			sharedDelayedIndex;
	protected static int			sharedDelayedCount;
	protected static int			sharedUnitValue;
	protected static int			sharedParam;

	protected static final int[]	GROUP_BUFFS			= {86, 87, 88, 89, 90};

	protected int					actionId;
	protected int					actionParam;
	protected int					actionValue;
	protected int					actionTarget;
	protected int					actionTime;
	protected boolean				actionReady;
	/** 所属单位的类型 **/
	protected int					ownerType;
	/** 所属单位的编号 **/
	public int					ownerId;
	private int						hitQueueSize;
	private int						healedAmount;

	private long 											buff_time				[] = new long[20];
	protected int 											bi_ei_lie_biao_Id		[] = new int[20];
	protected short 										bi_ei_lie_biao_Type		[] = new short[20];
	private byte 											bi_ei_lie_biao_Params	[] = new byte[20];
	protected Unit 											bi_ei_Logical			[] = new Unit[20];
	private short 											bi_ei_lie_biao_Data		[] = new short[20];
	private short 											bi_ei_lie_biao_BuffType	[] = new short[20];
	private int 											bi_ei_lie_biao_II_BuffType[] = new int[20];
	protected int											bi_ei_lie_biao_ReAction[] = new int[20];

	private long 											delayedTime		[] = new long[20];
	private short 											delayedValue	[] = new short[20];
	private byte 											delayedKind		[] = new byte[20];
	private boolean 										delayedRefresh	[] = new boolean[20];
	private short 											delayedParam	[] = new short[20];
	private byte 											delayedState	[] = new byte[20];
	protected short 										delayedFrames	[] = new short[20];
	private Unit 											delayedSource	[] = new Unit[20];

	private byte 											slotKinds				[] = new byte[10];
	private int 											slotValues				[] = new int[10];
	private short 											targetTypes				[] = new short[10];
	private short 											targetIds				[] = new short[10];
	private Effect 											zhuangTai				[] = new Effect[10];
	private int 											displayModes			[] = new int[10];
	private int 											displayEffectIds		[] = new int[10];
	private Unit 											displayTargets			[] = new Unit[10];
	private int 											displayDamage			[] = new int[10];
	private int 											displayFinalDamage		[] = new int[10];
	private int 											displayMessageKinds		[] = new int[10];
	private int 											displayMessageValues	[] = new int[10];
	private int 											displayRepeats			[] = new int[10];
	private int 											displayIntervals		[] = new int[10];
	private int 											displayCounters			[] = new int[10];
	private int 											displayTimers			[] = new int[10];

	private boolean 										trailActive		   []	= new boolean[6];
	private int 											trailStepEffects   []	= new int[6];
	private int 											trailEndEffects	   []	= new int[6];
	private int 											trailStartX		   []	= new int[6];
	private int 											trailStartZ		   []	= new int[6];
	private int 											trailEndX		   []	= new int[6];
	private int 											trailEndZ		   []	= new int[6];
	private int 											trailIntervals	   []	= new int[6];
	private int 											trailSteps		   []	= new int[6];
	private int 											trailStepsDone	   []	= new int[6];
	private long 											trailStartTimes	   []	= new long[6];
	private long 											trailStepParams	   []	= new long[6];
	private long 											trailEndTimes	   []	= new long[6];
	private boolean 										pendingFlags	   []	= new boolean[5];

	protected int  actionState	= 0;
	protected boolean										struggle	= false;
	protected boolean										overcomeAll		= false;
	protected boolean										unwise					= false;
	protected int  bi_anShangXianWen_Weight	= 0;
	protected int  absorbance	= 0;
	protected int  barrierAll	= 0;

	/**
	 * Sends the action to the game before any local change, then applies stamina use only when
	 * damage is positive, and finally sends the attack result using the same elapsed time.
	 */
	public final void sendAttack(int fullDamage, int healPercent, boolean ignoreDefense, int statusHP, int damage, int counter){

		int timeSpent = (int)(System.currentTimeMillis() - app.roms.game.GameScene.game.getStartTime());
		app.roms.game.GameScene.game.recordAction(timeSpent, kind, id, 0, 0, fullDamage, 1, 0, 0, 0);

		if(damage > 0){
			onDeath();
			useStamina(damage, fullDamage, healPercent);
			actedThisTurn = true;
			updateReady();
		}

		performRangedAttack(this, 0xff0000ff, statusHP, fullDamage, damage, counter, false, ignoreDefense, 1);

		app.roms.game.GameScene.game.recordHit(timeSpent, kind, id, kind, id, counter, fullDamage, healPercent, 0, ignoreDefense, statusHP, damage, 0, true);
	}

	protected abstract void strike(int kind, int primaryNo, boolean overcomePower, boolean isAttackHigh);

	/**
	 * Queues a delayed hit in a fixed 20-slot list. When all 20 slots are taken, the hit is
	 * dropped without notice.
	 */
	public final void addDelayedHit(long time, int frames, short value, short param, byte kind, boolean refresh, Unit source) {
		if (20 > delayedCount) {
			// When frames is positive, the start time moves later by 40% of the frame delay. For
			// example, a delay of 500 starts the hit 200 after time.
			long start = frames > 0 ? getFrameDelay(frames) * 40 / 100 + time : time;
			delayedTime[delayedCount] = start;
			delayedValue[delayedCount] = value;
			delayedParam[delayedCount] = param;
			delayedKind[delayedCount] = kind;
			delayedRefresh[delayedCount] = refresh;
			delayedState[delayedCount] = 0;
			delayedFrames[delayedCount] = 0;
			delayedSource[delayedCount] = source;
			delayedCount++;
		}
	}

	/**
	 * Queues a hit in a fixed 20-slot list. Hits beyond 20 are dropped without notice.
	 */
	public final void addHit(long time, short frames, short type, byte params, short data, short buffType, Unit source) {
		if (20 > hitQueueSize) {
			if (frames > 0) {
				// Only 70% of the frame delay is stored here. For example, a delay of 500 stores
				// 350. When frames is zero or negative, 0 is stored.
				int delay = getFrameDelay(frames) * 70 / 100;
				bi_ei_lie_biao_Id[hitQueueSize] = delay;
			} else {
				bi_ei_lie_biao_Id[hitQueueSize] = 0;
			}
			buff_time[hitQueueSize] = time;
			bi_ei_Logical[hitQueueSize] = source;
			bi_ei_lie_biao_Type[hitQueueSize] = type;
			bi_ei_lie_biao_Params[hitQueueSize] = params;
			bi_ei_lie_biao_Data[hitQueueSize] = data;
			bi_ei_lie_biao_BuffType[hitQueueSize] = buffType;
			bi_ei_lie_biao_II_BuffType[hitQueueSize] = 0;
			bi_ei_lie_biao_ReAction[hitQueueSize] = 0;
			hitQueueSize++;
		}
	}

	public abstract void interact(Unit targetUnit);

	protected abstract void applyEffect(Unit targetUnit, int damage);

	protected abstract void applyHit(Unit targetUnit, int kind, int counter, int auraFlags);

	protected abstract void applyHitDetailed(Unit targetUnit, int kind, int counter, int auraFlags, int auraLevel);

	/**
	 * @param color     伤害数字的颜色
	 * @param splitHit  伤害分两次显示
	 * @param showData  是否对目标调用 showCriticalEffect
	 * @param hitCount  伤害分几次显示
	 */
	protected final void performRangedAttack(Unit targetUnit, int color,
			int kind, int status, int damage,
			int missType, boolean splitHit, boolean showData, int hitCount) {

		// Damage of zero or less never shows numbers. It falls through to the miss branches
		// instead.
		if (0 < damage) {

			applyEffect(targetUnit, damage);

			if (showData)
			{
				targetUnit.showCriticalEffect();
			}

			if (splitHit){

				queueEffect(2, 0, targetUnit,
						damage/2, damage, kind, 0, 2, 1);
			}else{
				// With hitCount of 2 or more, the number is shown in pieces. For example, damage
				// 100 with hitCount 3 queues pieces of 33, and the last piece shows the full 100.
				if (2 <= hitCount) {

					queueEffect(2, 0, targetUnit,
							damage/hitCount, damage, kind, 0, hitCount, 2);
				}else {
					targetUnit.queueEvent(damage, color);
				}
			}

			targetUnit.playHitFeedback(kind, status);
			targetUnit.requestRefresh(status != 0);
		} else if (1 == missType) {
			showStateDialog();
		} else if (2 == missType) {
			targetUnit.showDialog5006();
		} else if (damage <= 0) {
			showStateDialog();
		}
	}

	protected abstract void onHit(Unit targetUnit, int directionUnitNo,
			int directionUnitType, int damageHigh, boolean center);

	protected final void drawEffects(
			final MatrixStack matrix, float alpha,
			final MatrixStack l) {

		for (int i = 0; i < effectCount; i++) {

			// The effect slots form a ring of 10 that starts at effectHead, so indexes wrap. For
			// example, head 8 with count 4 visits slots 8, 9, 0 and 1.
			int effectIndex = (effectHead + i) % 10;

			if(null != zhuangTai[effectIndex]) zhuangTai[effectIndex].apply(position, matrix, l);
		}
	}

	/**
	 * Returns true only when this call takes the unit from above zero to zero or below. A negative
	 * value heals, but only when entityType is 2. For other types it changes nothing.
	 */
	public final boolean useStamina(final int to, final int hight, final int low) {

		if (1 ==  kind) {

			Unit2 cha = (Unit2) this;

			if (this ==  SyncWorker.currentSlotRecord()) {

				// While the player's cursor is paused, nothing is applied and the call returns
				// false.
				if ( app.roms.game.GameScene.map.paused){
					return false;
				}
				((Unit2) this).interruptOnHeavyHit(to);
			}

			// Under buff 75, the action is cancelled while the linked player stays within range.
			// Otherwise the link is cancelled and buff 75 is queued again.
			if (cha.hasEffectFlag(75) && cha.getKind() != 13)
			{
				final Unit2 c = app.roms.game.GameScene.findPlayer(cha.bonusBs);
				final int v = this.getEffectValue(75);
				if (c != null && this.isInRangeOf(v, c))
					return false;
				app.roms.game.GameScene.game.sendCancel(cha.bonusBs);
				queueAction(75, 0, 0);
			}

			if (cha == SyncWorker.currentSlotRecord()
					&& 0 < to
					&&  0 < hight
					&&  0 < low
					) {

				final int temp = cha.getUpgradeLevel(666);
				if (0 < temp) {

					if (SkillTable.isGroupG(hight)){
						// The level used is the smaller of the upgrade level and low.
						final int leve = temp >= low ? low : temp;
						if ( updateShortcutLevel(hight, leve))
						{
							app.roms.game.GameScene.game.sendSkillPoint((short) hight, (short) leve);
						}
					}

				}
			}
		}

		final int temp9 = attackDelay;
		// The remaining amount is the current health (attackDelay) minus the pending damage plus the
		// pending healing. It is compared before and after the change.
		final int oldNH = temp9 - pendingDamage + pendingHeal;

		if (to < 0) {

			if ( kind ==  2) {
				pendingHeal -= to;
			}
		} else {
			pendingDamage += to;
		}
		final int newNH = temp9 - pendingDamage + pendingHeal;

		/* 由存活变为归零时返回 true */
		return oldNH > 0 && newNH <= 0;
	}

	public final boolean isWithinRange(final int skillId, final Entity o) {
		// The skill id is 1-based here, so skill 1 reads entry 0. Range is the Chebyshev tile
		// distance, where a diagonal step counts as 1.
		return SkillTable.hitCounts[skillId - 1] >= PathFinder
				.chebyshevDistance(getTileX(), getTileY(), o.getTileX(),
						o.getTileY());
	}

	public final boolean isInRangeOf(final int skillId, final Unit o) {

		final int r = SkillTable.getLevelRange(273, skillId);
		return PathFinder.chebyshevDistance(o.getTileX(), o.getTileY(), getTileX(), getTileY()) <= r;
	}

	/**
	 * A player can target itself only while its life is above zero. Other players need PvP to be
	 * allowed and must not have buff 129. A BattleUnit whose template has flag 0x20 set cannot be
	 * targeted. Any other entity type is rejected.
	 */
	public final boolean canTarget(final Entity entity) {

		if (entity.kind ==  1) {

			Unit2 cha = (Unit2) entity;

			if (cha == this) {
				if (cha.getHealth() <= 0) {
					return false;
				}
			}
			else if ( !app.roms.game.GameScene.map.isPvpMode()) {

				return false;
			}
			else if (cha.hasEffectFlag(129)) {
				return false;
			}
		}
		else if (entity.kind ==  2) {
			if ((BattleUnit.getMonsterData(((BattleUnit) entity).typeId).flags & 0x20)
					 > 0) {

				return false;
			}
		}
		else {
			return false;
		}

		return true;
	}

	public final boolean tryCast(final Unit who, final int intSkill,
			final int levelBit) {

		final SkillData skill = SkillTable.getSkill(intSkill);

		final int whoAttack = who.getAttack();
		final int selfAttack = getAttack();

		// This is the success chance in percent. For example, an attack difference of 10 at
		// levelBit 2 gives 10/5 + 10 + 5 = 17%.
		int agi = (whoAttack - selfAttack) / 5 + levelBit * 5 + 5;

		// This is the duration in ms. With the same numbers it is (10/2 + 90) * 1000 = 95000.
		final int ms_time = ((whoAttack - selfAttack) / 2 + (levelBit * 15 + 60)) * 1000;

		agi = app.roms.game.Game.random.nextInt(100) < agi ? 1 : 0;

		if (0 == agi) {
			return false;
		}

		int theEffect, theEffect2;
		int effect_kind;

		if (667 == intSkill) {
			effect_kind = 1;
			theEffect2 = 82;
			theEffect = 125;
		}

		else if (668 == intSkill) {
			theEffect = 126;
			effect_kind = 16;
			theEffect2 = 83;
		}

		else if (669 == intSkill) {
			theEffect = 127;
			effect_kind = 64;
			theEffect2 = 84;
		}

		else if (670 == intSkill) {
			effect_kind = 8;
			theEffect2 = 85;
			theEffect = 128;
		}

		else {
			// Skills other than 667 to 670 use effect 0 and kind 0.
			theEffect2 = 0;
			theEffect = 0;
			effect_kind = 0;
		}

		if ( kind == 1) {

			// A player cast succeeds only for the local player, and only when checkState accepts
			// the effect kind.
			if (this !=  SyncWorker.currentSlotRecord()
					||
					!((Unit2) this).checkState(effect_kind,
							true
							)) {

				return false;
			}
		}

		else if ( kind ==  2) {
			// A BattleUnit that already has either related buff rejects the cast.
			if (hasEffectFlag(theEffect) || hasEffectFlag(theEffect2)) {

				return false;
			}

			this.playEffect(skill.rangeMin, position);

			app.roms.game.GameScene.game.sendEffect(kind, id, skill.rangeMin, 1);
		}

		this.queueAction(theEffect, 1, ms_time);

		app.roms.game.Game.post( 8 );

		return true;
	}

	protected abstract int getMagic();

	public abstract int getLuck();

	public abstract int getSpeed();

	protected abstract int getMagicDefense();

	protected abstract int getTotalLife();

	public abstract int getSpirit();

	protected abstract int getTotalStamina();

	public abstract int getBodyEquip();

	protected abstract int getHeartEquip();

	protected abstract int getHandEquip();

	protected abstract int getAccessory();

	protected final int getPhysicalAttack() {
		return getSkillPower(0);
	}

	/** 在最小值与最大值之间随机取值 **/
	protected final int rollDamage() {

		boolean criL = false;
		{
			if (this.kind == 1) {

				if ((Unit2) this == SyncWorker.currentSlotRecord()) {

					Item it = Unit2.equippedItem(8);
					if (it != null) {

						/* 装备 2275 时按品质决定 criL */
						if ( 2275 == it.getItemId()) {
							// With item 2275 equipped, the crit chance grows with quality. Quality
							// up to 4 gives 3%, quality 5 gives 4%, quality 7 gives 6%, and
							// quality 8 gives 3 + 4 + 1 = 8%.
							int zhenFen = 3;
							final int levenL = it.getQuality();
							if (5 <= levenL) {
								zhenFen += (levenL - 4);
							}
							if (8 <= levenL) {
								zhenFen += (levenL - 7);
							}
							criL = app.roms.game.Game.random.nextInt(100) < zhenFen;
						}
					}
				}
			}
		}

		final int L =  getMinDamage(
				criL
				);
		int  H = getMaxDamage(
				criL
				) ;

		final int c = H - L;
		if (0 < c )
		{
			// This picks a value from L to H inclusive. When H is not above L, the max damage is
			// returned unchanged.
			H = app.roms.game.Game.random.nextInt( 1 + c  ) + L;
		}

		return H;
	}

	protected final int getCurrentDefense() {
		int defense = getDefense();
		int rate = 0;
		if (getEffectValue(2) > 0) {
			rate = 0 - 25;
		}
		// Effect 2 adds 25% and effect 3 adds another 25%. For example, defense 100 with both
		// becomes 100 - (-50) * 100 / 100 = 150, and with only effect 3 it becomes 125.
		int result = defense - (getEffectValue(3) > 0 ? rate - 25 : rate) * defense / 100;
		// Buff 65 overrides the whole result with a fixed 90.
		return hasEffectFlag(65) ? 90 : result;
	}

	protected final int getBonus() {
		// The bonus applies only when unwise is set, barrierAll is positive and spirit is 3. It is
		// then 10 per point of barrierAll.
		return unwise && barrierAll > 0 && getSpirit() == 3 ? barrierAll * 10 : 0;
	}

	/** 清除已失效的目标 **/
	protected final void pruneTargets() {
		// A target is kept only while it exists, is active, has maxHp above zero, is in
		// actionState 3 and is owned by this unit.
		for (int index = 0; index < 10; index++) {

			short type = targetTypes[index];
			short id =  targetIds[index];

			if (0 == type) continue;

			Unit target = (Unit) app.roms.game.GameScene.findEntity(type, id);

			if (target == null) {

				removeQueuedEntry(type, id);
			}
			else if (!target.isActive()) {

				removeQueuedEntry(type, id);
			}
			else if ( target.maxHp <= 0) {

				removeQueuedEntry(type, id);
			}
			else if (target.actionState != 3) {

				removeQueuedEntry(type, id);
			}
			/*
			 * 目标的所属单位不是自己
			 */
			else {

				boolean flag2 =
						target.ownerType == kind
						&&
						target.ownerId == id;

				if (false == flag2) {
						removeQueuedEntry(type, id);
				}
			}
		}
	}

	protected final boolean hasTargets() {
		for (int i = 0; i < 10; i++) {
			if (0 != targetTypes[i]) {
				return true;
			}
		}
		return false;
	}

	protected final void clearEffects() {

		for (int index = 0; index < 10; index++) {

			if (zhuangTai[index] != null){
				this.zhuangTai[index] = null;
			}
		}
		this.effectHead = 0;
		this.effectCount = 0;
	}

	protected final void removeFinishedEffects() {

		int count = this.effectCount;
		int head = this.effectHead;
		for (int i = 0; i < count; i++) {

			// The head moves forward only when the finished slot is the current head. Finished
			// slots further along are set to null but still count until the head reaches them.
			int index = (head + i) % 10;

			if (zhuangTai[index] != null && zhuangTai[index].isDone() ){
				zhuangTai[index] = null;

				/* 队首已结束时前移队首 */
				if (index == this.effectHead){
					this.effectHead = ( this.effectHead + 1) % 10;
					this.effectCount--;
				}
			}
		}

	}

	protected final void updateHitDisplays() {

		for (int index = 0; index < 10; index++) {

			if (displayModes[index] > 0) {

				if (displayTimers[index] == 0) {

					Unit target = displayTargets[index];

					// Mode 1 plays an effect at the target, mode 2 shows a number and mode 3 shows
					// a message. Each mode fires only when its timer is back at 0.
					if (displayModes[index] == 1) {

						playEffect(displayEffectIds[index], target.position);
					}
					else if (displayModes[index] == 2) {

						int h = displayDamage[index];
						int color = this.highlightColor();
						/* 最后一次显示 */
						if (displayRepeats[index] - 1 <= displayCounters[index]) {
							h = displayFinalDamage[index];
							color = 0xff00ffff;
						}

						target.queueEvent(h, color);
					}
					else if (displayModes[index] == 3) {
						target.playHitFeedback(displayMessageKinds[index], displayMessageValues[index]);
					}

					// Once the repeats are used up, the slot is freed by setting its mode to 0,
					// and its timer is no longer advanced.
					if (displayRepeats[index] <= ++displayCounters[index]) {

						displayModes[index] = 0;
						continue;
					}
				}
				// The timer counts frames up to the interval and then wraps to 0, which triggers
				// the next repeat.
				if (displayIntervals[index] <= ++displayTimers[index]) {
					displayTimers[index] = 0;
				}
			}
		}
	}

	protected final void resetHitDisplays() {
		for (int index = 0; index < 10; index++) {

			displayModes[index] = 0;
			displayEffectIds[index] = 0;
			displayTargets[index] = null;
			displayDamage[index] = 0;
			displayFinalDamage[index] = 0;
			displayRepeats[index] = 0;
			displayIntervals[index] = 0;
			displayCounters[index] = 0;
			displayTimers[index] = 0;
		}
	}

	protected final void updateTrails() {

		long now = System.currentTimeMillis();

		for (int index = 0; index < 6; index++) {

			if ( trailActive[index] == false) continue;

			int insert = trailSteps[index];

			int offset = trailStepsDone[index];

			if (insert > 0) {

				for (; offset < insert; offset++) {

					// Step offset fires after offset * interval ms. Steps that are due are all
					// fired in the same pass, and the count of steps done is recorded so none
					// fires twice.
					if (trailIntervals[index] * offset < (int) (now - trailStartTimes[index])) {

						// Tile coordinates are turned into the centre of a 5-unit tile. For
						// example, tile 3 becomes 17.5.
						float frontX = trailEndX[index] * 5.0F + 2.5F;
						float frontZ = trailEndZ[index] * 5.0F + 2.5F;
						float insertX = trailStartX[index] * 5.0F + 2.5F;
						float insertZ = trailStartZ[index] * 5.0F + 2.5F;

						app.roms.scene.Vector3 point = new app.roms.scene.Vector3(
								(frontX - insertX) * offset / insert + insertX, 0.0F,
								(frontZ - insertZ) * offset / insert + insertZ);
						point.y = app.roms.game.GameScene.map.getHeightAt(point.x, point.z);

						applyTrailAction(trailStepEffects[index], point, trailStepParams[index]);

						trailStepsDone[index] = offset + 1;
					}
				}

				// After the end time, the end effect plays at the end tile and the trail slot is
				// cleared. This happens even if some steps did not fire.
				if (trailEndTimes[index] < now) {

					app.roms.scene.Vector3 point = new app.roms.scene.Vector3
						( trailEndX[index] * 5.0F + 2.5F , 0.0F , trailEndZ[index] * 5.0F + 2.5F );
					point.y = app.roms.game.GameScene.map.getHeightAt(point.x, point.z);

					playEffect( trailEndEffects[index] ,
							point
							);

					clearTrail(index);
				}

			}
		}

	}

	protected final void clearTrails() {
		for (int index = 0; index < 6; index++) {
			clearTrail(index);

		}
	}

	protected final boolean hasPendingFlag() {
		for (int index = 0; index < 5; index++) {

			if (pendingFlags[index]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first hit whose state is 1, or -1 when no hit is in that state.
	 */
	protected final int findActiveHit() {

		for (int i = 0; i < hitQueueSize; i++) {

			if (bi_ei_lie_biao_II_BuffType[i] == 1) {
				return i;
			}
		}
		return -1;
	}

	public final void clearHits() {

		for (int index = 0; index < 20; index++) {

			bi_ei_lie_biao_Id[index] = 0;
			buff_time[index] = 0;
			bi_ei_Logical[index] = null;
			bi_ei_lie_biao_Type[index] = 0;
			bi_ei_lie_biao_Params[index] = 0;
			bi_ei_lie_biao_Data[index] = 0;
			bi_ei_lie_biao_BuffType[index] = 0;
			bi_ei_lie_biao_II_BuffType[index] = 0;
			bi_ei_lie_biao_ReAction[index] = 0;
		}

		hitQueueSize = 0;
	}

	protected abstract int getHoldFrames();

	protected final int findActiveDelayed() {
		for (int i = 0; i < delayedCount; i++) {

			if (delayedState[i] == 1) {
				return i;
			}
		}
		return -1;
	}

	protected final void clearDelayed() {

		for (int index = 0; index < 20; index++) {

			delayedTime[index] = 0;
			delayedValue[index] = 0;
			delayedParam[index] = 0;
			delayedKind[index] = 0;
			delayedRefresh[index] = false;
			delayedState[index] = 0;
			delayedFrames[index] = 0;
			delayedSource[index] = null;
		}
		delayedCount = 0;
	}

	/**
	 * Removes the first count - 1 entries from the front, which leaves the last queued entry in
	 * place. It returns true in every case.
	 */
	public final boolean flushDelayed() {

		int count = this.delayedCount;
		for (int i = 0; i < count - 1; i++) {

			removeDelayed(0);
		}
		return true;
	}

	/**
	 * 执行延迟队列:
	 * 先移除已结束的项,再启动到时的项并处理进行中的项。
	 */
	protected final void updateDelayed() {
		// Done entries (state 2) are removed first. After a removal the same index is checked
		// again instead of moving on.
		int index = 0;
		while (index < delayedCount) {

			if ( delayedState[index] == 2) {
				if (removeDelayed(index)) {
					continue;
				}
			}
			index++;
		}

		long time = System.currentTimeMillis();
		for (index = 0; index < delayedCount; index++)
		{
			// State 0 waits until its start time, state 1 is running and state 2 is finished.
			if ( delayedState[index] == 0) {

				if (delayedTime[index] <= time)
				{
					delayedState[index] = 1;
					delayedFrames[index] = 0;
				}
			}
			else if ( delayedState[index] == 1) {
				// The entry's action fires only on its first running frame. Kind 0 shows a
				// message, kind 1 shows the source's state dialog and kind 2 shows dialog 5006.
				if (delayedFrames[index] == 0) {

					byte kind = delayedKind[index];
					boolean line = delayedRefresh[index];
					Unit sender = delayedSource[index];

					if (kind == 0) {
						playHitFeedback(delayedParam[index], delayedValue[index]);

						requestRefresh(
								delayedValue[index] > 0);
					}
					else if (kind == 1) {
						// Kind 1 calls on the source unit, so it needs a non-null source.
						sender.showStateDialog();
					}
					else if (kind == 2) {
						showDialog5006();
					}
					if(line){

						showCriticalEffect();
					}
				}

				// The entry stays running for getHoldFrames frames and is then marked done, to be
				// removed on the next update.
				if (getHoldFrames() <= ++delayedFrames[index]) {
					delayedState[index] = 2;
					delayedFrames[index] = 0;
				}
			}
		}
	}

    protected static int activeHitCount = 0;
    protected static int armorBonus = 0;
    protected static int activeEffectCount = 0;
    protected static int armorStat = 0;
    protected static int accuracyBase = 0;
    protected static int defenseBase = 0;
    protected static int elementPenalty = 0;
    protected static int agilityStat = 0;
    protected static int critBase = 0;
    protected static int armorBase = 0;
    protected static int accuracyBonus = 0;
    protected static int accuracyPenalty = 0;
    protected static int activeSoundCount = 0;
    protected static int activeMarkCount = 0;
    protected static int foodBonus = 0;
    protected static int agilityLevel = 0;
    protected static int extraRange = 0;

    private static int changeCount = 0;
    private static int[][] skillEffectTable = {{465, 0}, {466, 97}, {469, 98}, {472, 99}, {475, 100}, {485, 0}, {486, 102}, {489, 103}, {492, 104}, {495, 105}};
    // Status id -> effect id shown while the status is active
    private static final int[][] s_summonTable = {{7, 5046}, {1, 5048}, {51, 5052}, {60, 15302}, {65, 10914}, {66, 10903}, {86, 15800}, {91, 15800}, {132, 10672}};
    private static final int s_summonTableSize = s_summonTable.length;

    // Queued status changes: side, index, status id, value, extra parameter
    private static int[] changeSides = new int[32];
    private static int[] changeIndices = new int[32];
    private static int[] changeSpellIds = new int[32];
    private static int[] changeValues = new int[32];
    private static int[] changeParams = new int[32];

    // Status effect to apply to a hit target: type, value, duration
    protected int effectType;

    public int attackFrame;
    public int critCount;
    protected int layerIndex;
    protected int auxState;
    public int mapX;                 // destination map column
    public int mapY;                 // destination map row
    protected short scoreOutB;

    private int pendingCount;      // number of pending status changes
    protected boolean needsRefresh;

    // Queued skill hits, one entry per slot
    private boolean[] flags = new boolean[7];    // slot in use

    private long[] hitTimes = new long[7];      // time the hit fires (ms epoch)

    private short[] hitSprites = new short[7];      // skill id

    private byte[] hitDamages = new byte[7];       // skill level

    private Unit[] hitSources = new Unit[7];     // target of the hit

    private short[] hitX = new short[7];             // target column

    private short[] effectIds = new short[7];             // target row

    private long[] effectTimes = new long[7];     // time the follow-up runs (ms epoch)

    private boolean[] effectFlags = new boolean[7];      // hit fired

    private boolean[] effectActive = new boolean[7];   // follow-up done
    // Pending status changes
    // Effects shown for active statuses, and the status each one belongs to
    private Walker[] summonObjects = new Walker[3];
    private int[] summonIds = new int[3];

    /**
     * Processes the queued skill hits. A slot fires its hit once its hit time has
     * passed, runs its follow-up once its effect time has passed, and is cleared
     * when both are done.
     */
    protected final void runQueuedActions() {
        long now = System.currentTimeMillis();
        for (int i = 0; i < 7; i++) {
            if (!flags[i]) continue;

            // Phase 1: fire the hit
            if (!effectFlags[i] && hitTimes[i] <= now) {
                short wepid = hitSprites[i];
                byte wtype = hitDamages[i];
                // The queued target is used without a null check; only skill 332 reads the queued
                // tile instead of a target unit.
                Unit buff = hitSources[i];
                short eff = hitX[i];
                short imgW = effectIds[i];
                byte sqareEff = hitTypes[i];

                if (wepid == 307) {
                    effectType = 0;
                    effectValue = 0;
                    effectDuration = 0;
                    // Chances are rolled on a 0..9999 scale, so 100 units equal one percent. At
                    // level 3 the base chance is ((3-1)*3+38)*100 = 4400, i.e. 44% before bonuses.
                    int rnd = Game.random.nextInt(10000);
                    int chance = computeBonus((((int)wtype - 1) * 3 + 38) * 100, buff);
                    // The duration grows 3000 per level: level 1 gives 3000, level 3 gives 9000,
                    // before the target's adjustment.
                    int dur = reduceByDefense(((int)wtype - 1) * 3000 + 3000, buff);
                    // A zero or negative adjusted duration cancels the status even when the roll
                    // succeeds.
                    if (dur > 0 && rnd < chance) {
                        effectType = 2;
                        effectValue = 1;
                        effectDuration = dur;
                    }
                    if (effectType > 0) {
                        buff.queueAction(effectType, effectValue, effectDuration);
                    }
                    onHit(buff, 307, wtype, 1, true);
                    applyHit(buff, highlightColor(), 1, 307);
                    buff.onDeath();
                    int t = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
                    GameScene.game.recordAction(t, kind, id, buff.kind, buff.id, 307, wtype, 0, 0, 0);
                    GameScene.game.recordHit(t, kind, id, buff.kind, buff.id, attackMode, 307, wtype, 0, false, 1, attackRange2, absorbedDamage, true);
                    if (tryInteract(this, buff, attackRange2, 307, wtype)) {
                        onHitLanded();
                        onStatChange();
                    }
                    markCounterTarget(this, buff);
                    interruptIfHostile(this, buff);
                } else if (wepid == 816 || wepid == 333) {
                    onHit(buff, wepid, wtype, 1, true);
                    // This scales the damage computed by onHit before applyHit reads it: level 1
                    // multiplies by 3, level 4 by 6.
                    attackRange2 *= ((int)wtype - 1) * 1 + 3;
                    applyHit(buff, -16711681, attackDirection, wepid);
                    // Knockback and the follow-up only happen when damage is positive; the skill
                    // and damage messages are sent either way.
                    if (attackRange2 > 0) {
                        buff.onDeath();
                        int fa = SkillTable.getFacing(getTileX(), getTileY(), buff.getTileX(), buff.getTileY());
                        // The push distance is level/2 + 2 using integer division, so levels 1..5
                        // push 2, 3, 3, 4, 4 steps.
                        buff.stepInDirection(fa, (int)wtype / 2 + 2);
                        if (tryInteract(this, buff, attackRange2, wepid, wtype)) {
                            onHitLanded();
                            onStatChange();
                        }
                        markCounterTarget(this, buff);
                        interruptIfHostile(this, buff);
                    }
                    int t = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
                    GameScene.game.recordAction(t, kind, id, buff.kind, buff.id, wepid, wtype, 0, 0, 0);
                    GameScene.game.recordHit(t, kind, id, buff.kind, buff.id, attackMode, wepid, wtype, 0, false, attackDirection, attackRange2, absorbedDamage, true);
                } else if (wepid == 332) {
                    // Area hit around the queued target tile
                    int t = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
                    // With no single target, side and index go out as 0 and the target tile goes
                    // in the last two fields.
                    GameScene.game.recordAction(t, kind, id, 0, 0, 332, wtype, 0, eff, imgW);

                    HashIndex gm = GameScene.map.entityList;
                    int ident = getEnemyMask();
                    int slot  = gm.allocate();
                    Unit obj = (Unit) gm.findEntry(slot, ident);
                    while (obj != null) {
                        // A side-2 caster only affects the local player.
                        if (kind == 2 && obj != SyncWorker.currentSlotRecord()) { obj = (Unit) gm.findEntry(slot, ident); continue; }
                        if (!obj.isAlive()) { obj = (Unit) gm.findEntry(slot, ident); continue; }
                        if (isFriendlyTo(obj, 0)) { obj = (Unit) gm.findEntry(slot, ident); continue; }

                        int ddx = obj.getTileX() - eff;
                        int ddy = obj.getTileY() - imgW;
                        // Targets within 3 tiles on both axes are hit, a 7x7 square centred on the
                        // queued tile.
                        if (3 < MathUtils.absInt(ddx) || 3 < MathUtils.absInt(ddy)) {
                            obj = (Unit) gm.findEntry(slot, ident); continue;
                        }
                        onHit(obj, 332, wtype, 1, false);
                        // Multiplier is (level+1)/2 in integer math: levels 1..5 give 1, 1, 2, 2,
                        // 3.
                        attackRange2 *= ((int)wtype + 1) / 2;
                        applyHit(obj, -16711681, 3, 332);
                        obj.onDeath();
                        GameScene.game.recordHit(t, kind, id, obj.kind, obj.id, attackMode, 332, wtype, 0, false, 3, attackRange2, absorbedDamage, true);
                        if (tryInteract(this, obj, attackRange2, 332, wtype)) {
                            onHitLanded();
                            onStatChange();
                        }
                        markCounterTarget(this, obj);
                        interruptIfHostile(this, obj);

                        int rnd = Game.random.nextInt(10000);
                        // The disable chance is level*300 before adjustment, so level 3 starts at
                        // 9%.
                        int disableChance = calcEvadeChance((int)wtype * 3 * 100, obj);
                        int disableCountdown = calcHitChance(3000, obj);
                        if (disableCountdown > 0 && rnd < disableChance) {
                            obj.queueAction(1, 1, disableCountdown);
                        }
                        obj = (Unit) gm.findEntry(slot, ident);
                    }
                    gm.release(slot);
                } else if (wepid == 443) {
                    int t = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
                    GameScene.game.recordAction(t, kind, id, buff.kind,
                            buff.id, 443, wtype, 0, 0, 0);
                    HashIndex gm = GameScene.map.entityList;
                    int tx = buff.getTileX();
                    int ty = buff.getTileY();
                    int ident = getEnemyMask();
                    int slot  = gm.allocate();
                    // hitCount has to be final before any damage is dealt, because a split hit
                    // divides by it; that is why the targets are walked twice.
                    int hitCount = 0;
                    // First pass: count the targets next to the hit tile
                    Unit target = (Unit) gm.findEntry(slot, ident);
                    while (target != null) {
                        if (kind == 2 && target != SyncWorker.currentSlotRecord()) { target = (Unit) gm.findEntry(slot, ident); continue; }
                        if (!target.isAlive()) { target = (Unit) gm.findEntry(slot, ident); continue; }
                        if (isFriendlyTo(target, 0)) { target = (Unit) gm.findEntry(slot, ident); continue; }
                        int ddx = target.getTileX() - tx;
                        int ddy = target.getTileY() - ty;
                        // Only the 3x3 square around the target's tile counts.
                        if (!(MathUtils.absInt(ddx) <= 1 && MathUtils.absInt(ddy) <= 1)) {
                            target = (Unit) gm.findEntry(slot, ident); continue;
                        }
                        target = (Unit) gm.findEntry(slot, ident);
                        ++hitCount;
                    }
                    gm.release(slot);
                    // Second pass: hit them
                    int slot2 = gm.allocate();
                    target = (Unit) gm.findEntry(slot2, ident);
                    while (target != null) {
                        if (kind == 2 && target != SyncWorker.currentSlotRecord()) { target = (Unit) gm.findEntry(slot2, ident); continue; }
                        if (!target.isAlive()) { target = (Unit) gm.findEntry(slot2, ident); continue; }
                        if (isFriendlyTo(target, 0)) { target = (Unit) gm.findEntry(slot2, ident); continue; }
                        int ddx = target.getTileX() - tx;
                        int ddy = target.getTileY() - ty;
                        if (!(MathUtils.absInt(ddx) <= 1 && MathUtils.absInt(ddy) <= 1)) {
                            target = (Unit) gm.findEntry(slot2, ident); continue;
                        }
                        Unit nearby = target;
                        applyRetaliation(nearby, 443, wtype);
                        attackRange2 *= wtype;
                        // A hit type of 1 shares the damage: at level 4 with 3 targets each takes
                        // base*4/3.
                        if (sqareEff == 1 && hitCount > 0) {
                            attackRange2 /= hitCount;
                        }
                        applyHit(nearby, -16711681, attackDirection, 443);
                        if (attackRange2 > 0) {
                            if (tryInteract(this, nearby, attackRange2, 443, wtype)) {
                                onHitLanded();
                                onStatChange();
                            }
                            markCounterTarget(this, nearby);
                            interruptIfHostile(this, nearby);
                            // Here onDeath runs after resolveInteraction, unlike the other skills,
                            // where it runs before.
                            nearby.onDeath();
                        }
                        GameScene.game.recordHit(t, kind, id, nearby.kind, nearby.id, attackMode, 443, wtype, 0, false, attackDirection, attackRange2, absorbedDamage, true);
                        target = (Unit) gm.findEntry(slot2, ident);
                    }
                    gm.release(slot2);
                } else if (wepid == 462 || wepid == 482) {
                    // Only the local player's instance resolves this effect, so it is not applied
                    // again by every client.
                    if (this == SyncWorker.currentSlotRecord()) {
                        HashIndex gm = GameScene.map.entityList;
                        int slot  = gm.allocate();
                        // This iteration passes list slot 3 rather than getListSlot().
                        for (Unit obj = (Unit) gm.findEntry(slot, 3); obj != null; obj = (Unit) gm.findEntry(slot, 3)) {
                            if (!obj.isAlive()) { continue; }
                            // Side-2 units with type 2000 are skipped; flushSpellChanges skips
                            // them too.
                            if (obj.kind == 2 && ((BattleUnit) obj).typeId == 2000) { continue; }
                            if (this == obj) continue;
                            // Side-1 units that share a nonzero armorClass with the caster are
                            // still affected even if friendly, but at reduced strength.
                            boolean samePart = false;
                            if (obj.kind == 1) {
                                int myRank = ((Unit2) this).armorClass;
                                if (myRank > 0 && myRank == ((Unit2) obj).armorClass) samePart = true;
                            }
                            if (isFriendlyTo(obj, 0) && !samePart) { continue; }
                            int ddx = obj.getTileX() - eff;
                            int ddy = obj.getTileY() - imgW;
                            if (4 < MathUtils.absInt(ddx) || 4 < MathUtils.absInt(ddy)) { continue; }
                            int e = 0, disableCountdown = 0, disableChance = 0;
                            if (wepid == 462) {
                                // Base rate is (level-1)*5+20 percent: level 1 gives 20%, level 5
                                // gives 40%, in units of 0.01%.
                                int rate = ((int)wtype - 1) * 5 + 20;
                                rate = rate * 100;
                                e = samePart ? 1000 : rate;
                                e = computeBonus(e, obj);
                                disableCountdown = 2;
                                disableChance = reduceByDefense(10000, obj);
                            } else if (wepid == 482) {
                                int rate = ((int)wtype - 1) * 5 + 20;
                                rate = 100 * rate;
                                // For 482, same-group targets get a fifth of the rate, e.g. 2000
                                // becomes 400.
                                if (samePart) rate /= 5;
                                e = calcEvadeChance(rate, obj);
                                disableCountdown = 1;
                                disableChance = calcHitChance(5000, obj);
                            }
                            if (disableCountdown != 0 && disableChance > 0
                                    && (Game.random.nextInt(10000) < e)) {
                                // For these skills the adjusted value goes into the duration slot
                                // of queueAction and the fixed 1 or 2 is the type.
                                obj.queueAction(disableCountdown, 1, disableChance);
                            }
                        }
                        gm.release(slot);
                    }
                }
                // Set even for unrecognised skill ids, so every slot eventually reaches phase 3
                // and is freed.
                effectFlags[i] = true;
            }

            // Phase 2: run the follow-up
            if (!effectActive[i] && effectTimes[i] <= now) {
                short wepid = hitSprites[i];
                short eff = hitX[i];
                short imgW = effectIds[i];

                if (wepid == 332) {
                    // Skill 332 ends its area effect on the same tile that phase 1 hit.
                    showSkill332Effect(eff, imgW);
                }
               effectActive[i] = true;
            }

            // Phase 3: both phases done, free the slot
            if (effectFlags[i] && effectActive[i]) {
                clearAttackSlot(i);
            }
        }
    }

    protected final void clearQueuedActions() {
        for (int i = 0; i < 7; i++) { clearAttackSlot(i); }
    }

    protected final void flushSpellChanges() {
        for (int i = 0; i < pendingCount; i++) {
            // Type-2000 side-2 units keep their pending entries unapplied, but pendingCount is
            // still reset below.
            if (kind == 2 && ((BattleUnit)this).typeId == 2000) continue;
            short spellId = pendingSkills[i];
            byte newVal = pendingLevels[i];
            // spellId indexes a 140-entry array, so status ids must stay below 140.
            byte oldVal = statusEffects[spellId];

            if (oldVal != newVal) {
                // A positive value only raises the level, except for status 36
                if (newVal <= 0 || spellId == 36 || (oldVal < newVal)) {
                    statusEffects[spellId] = (byte) newVal;
                    if (this == SyncWorker.currentSlotRecord()) {
                        Game.statusIcons[spellId] = 0;
                    }
                }
            }

            if (kind == 2 && pendingSkills[i] == 24) {
                stunned = true;
            }
            // Only ids below 135 are broadcast. The outgoing queue holds 32 entries and drops more
            // silently, but busy is cleared anyway.
            if (pendingSkills[i] < 135) {
                acquire();
                int m_side = this.kind;
                int m_index = this.id;
                short spell = pendingSkills[i];
                byte val   = pendingLevels[i];
                int  skillId = pendingDelays[i];
                if (32 > changeCount) {
                    changeSides[changeCount] = m_side;
                    changeIndices[changeCount] = m_index;
                    changeSpellIds[changeCount] = spell;
                    changeValues[changeCount] = val;
                    changeParams[changeCount] = skillId;
                    changeCount++;
                }
                busy = false;
            }
        }
        pendingCount = 0;
    }

    public final int findCastableSpell() {
        if (kind != 1 && kind != 2) return 0;
        // Priority list: higher-priority spells first
        int[] priority = {6, 56, 68, 66, 5, 25, 1, 2, 3, 8, 22, 24, 132, 61, 73};
        for (int i = 0; i < priority.length; i++) {
            if (hasEffectFlag(priority[i])) {
                // Status 68 at value 1 is passed over, so a lower-priority status can win.
                if (priority[i] == 68 && getEffectValue(68) == 1) continue;
                return priority[i];
            }
        }
        return 0;
    }

    public final void markSpellsDirty() {
        actedThisTurn = true;
    }

    protected final void castAutoSpells() {
        // Runs at most once after each markSpellsDirty call and consumes the flag.
        if ((actedThisTurn)) {
            if (hasEffectFlag(3)) {
                queueAction(3, 0, 0);
            }
            if (hasEffectFlag(2)) {
                queueAction(2, 0, 0);
            }
            if (hasEffectFlag(56)) {
                queueAction(56, 0, 0);
            }
            if (hasEffectFlag(51)) {
                queueAction(51, 0, 0);
            }
            actedThisTurn = false;
        }
    }

    protected final void checkTileStatus() {
        int level = getEffectValue(56);
        // Only levels 1 and 2 of status 56 depend on standing on an effect tile.
        if (level > 0 && level <= 2 && !GameScene.map.isEffectTile(getTileX(), getTileY())) {
            queueAction(56, 0, 0);
        }
    }

    protected final void refreshSummons() {
        for (int k = 0; k < 3; k++) {
            // First drop the shown effects whose status has ended, freeing their slots.
            if (!hasEffectFlag(summonIds[k])) {
                if (summonObjects[k] != null) {
                    GameScene.map.removeEffect(summonObjects[k]);
                    summonObjects[k] = null;
                }
                summonIds[k] = 0;
            }
        }
        for (int i = 0; i < s_summonTableSize; i++) {
            int spellId = s_summonTable[i][0];
            if (!hasEffectFlag(spellId)) continue;
            boolean exists = false;
            // A status already shown is not spawned a second time.
            for (int k = 0; k < 3; k++) {
                if (summonIds[k] == spellId) {
                    exists = true;
                    break;
                }
            }
            if (exists)
                continue;
            int tileSize = -1;
            for (int k = 0; k < 3; k++) {
                // If all three slots are busy, further active statuses show no effect until one
                // frees.
                if (summonIds[k] <= 0) {
                    tileSize = k;
                    break;
                }
            }
            if (tileSize >= 0) {
                int walkerId = 0;
                for (int k = 0; k < s_summonTableSize; k++) {
                    if (s_summonTable[k][0] == spellId) {
                        walkerId = s_summonTable[k][1];
                        break;
                    }
                }
                if (walkerId > 0) {
                    if (summonObjects[tileSize] != null) {
                        GameScene.map.removeEffect(summonObjects[tileSize]);
                        summonObjects[tileSize] = null;
                    }
                    summonObjects[tileSize] = GameScene.map.spawnEffect(1, walkerId);
                    // The slot is only claimed if the spawn succeeds, so a failed spawn retries on
                    // the next call.
                    if (summonObjects[tileSize] != null) {
                        summonObjects[tileSize].setLoop(true);
                        summonObjects[tileSize].freeze();
                        summonObjects[tileSize].setPosition(position);
                        summonIds[tileSize] = spellId;
                    }
                }
            }
        }
    }

    public final void releaseSummons() {
        for (int k = 0; k < 3; k++) {
            if (summonObjects[k] != null) {
                GameScene.map.removeEffect(summonObjects[k]);
                summonObjects[k] = null;
            }
            summonIds[k] = 0;
        }
    }

    protected final int getSpeedPercent() {
        if (!hasEffectFlag(23)) return 100;
        int val = getEffectValue(23);
        // Rounds up to steps of 20: value 1..20 gives step 1, 100 or more gives 5, so speed drops
        // from 100% to 70% at most.
        int step = (val + 19) / 20;
        if ((5 < step)) {
            step = 5;
        }
        if (0 > step) {
            step = 0;
        }
        return 100 - step * 6;
    }

    protected final int getBonusDamage2() {
        if (!hasEffectFlag(23)) return 0;
        int val = getEffectValue(23);
        int step = (val + 19) / 20;
        if ((5 < step)) {
            step = 5;
        }
        if (0 > step) {
            step = 0;
        }
        int[] bonusTable = {0, 100, 150, 200, 250, 300};
        // mana is scaled by the table in 0.01% units and rounded up: mana 200 at step 5
        // gives (200*300+9999)/10000 = 6.
        return (mana * bonusTable[step] + 9999) / 10000;
    }

    protected final int getBonusFromAura() {
        if (!hasEffectFlag(46) || kind != 1) return 0;
        Unit2 comp = (Unit2) this;
        if (comp != SyncWorker.currentSlotRecord()) {
            // Remote players compute the bonus from the status level; the local player uses its
            // own stored aura bonus.
            return computeShield(getEffectValue(46));
        } else if (comp.isShieldActive()) {
            return comp.getBarrier();
        }
        return 0;
    }

    protected abstract int getBaseArmor();

    protected abstract int getBaseDamage2();

    protected abstract int getBaseRange();

    public final void setEnergy(int pct) {
        this.mana = pct;
    }

    public final void moveTo(int tx, int ty) {
        if (canMove()) {
            // Targets outside the map are clamped to its edge before pathing.
            if (tx < 0) tx = 0;
            else if (GameScene.map.width <= tx) tx = (GameScene.map.width - 1);
            if (ty < 0) ty = 0;
            else if (GameScene.map.height <= ty) ty = (GameScene.map.height - 1);
            stats.mapX = 0;
            stats.mapY = 0;
            SpriteData[] walkers = {stats};
            // The destination is only recorded when a path exists; otherwise the old mapX and mapY
            // stay.
            if (PathFinder.findPath(GameScene.map, walkers, cellX, cellY, tx, ty)) {
                mapX = tx;
                mapY = ty;
            }
        }
    }

    public final void notifyKilled(int actionValue, boolean force) {
        Game.playSound(9);
        playEffect(5061, position);
        GameScene.game.sendEffect(kind, id, 5061, 1);
        if (force) {
            scheduleAction(actionValue, 300, null);
        }
    }

    public abstract void onTarget(Unit unit);

    public final void applyAura(Unit tgt, int skillLevel) {
        // Only acts while missCount is exactly 4 and a skill with a positive level is stored.
        if (tgt == null || missCount != 4) return;
        int skillType = activeSkill;
        int skillLv   = chainLimit;
        if (skillType == 0 || skillLv <= 0) return;

        boolean flag10 = false;
        if (kind == 2) {
            if (!((BattleUnit)this).isResistant()) { flag10 = true; }
            else if (Game.random.nextInt(10000) < 1000) { flag10 = true; }
        } else {
            flag10 = true;
        }

        int lTime2  = SkillTable.getLevelValue(skillType, skillLv);
        int lTime3  = 0;
        // Scales 25% per level above 1: a value of 400 at level 3 gives 400*50/100 = 200.
        if (lTime2 > 0) lTime3 = lTime2 * ((skillLevel - 1) * 25) / 100;

        boolean flag5 = false;
        if (skillLevel == 5) {
            if (kind == 2 && ((BattleUnit)this).isResistant()) {
            } else {
                flag5 = true;
            }
        }

        if (flag10) resetTurnState2();

        int lTime = 0;
        if (flag5) {
            tgt.applyRetaliation(this, 365, skillLevel);
            if (tgt.attackRange2 > 0) {
                // Half of the damage dealt is returned to the target as recovery.
                lTime = tgt.attackRange2 / 2;
                tgt.applyHit(this, tgt.highlightColor(), 0, 365);
                onDeath();
                if (tryInteract(tgt, this, tgt.attackRange2, 365, skillLevel)) {
                    tgt.onHitLanded();
                    tgt.onStatChange();
                }
                markCounterTarget(tgt, this);
                int t = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
                GameScene.game.recordAction(t, tgt.kind, tgt.id, kind, id, 365, skillLevel, 0, 0, 0);
                GameScene.game.recordHit(t, tgt.kind, tgt.id, kind, id, tgt.attackMode, 365, skillLevel, 0, false, 0, tgt.attackRange2, tgt.absorbedDamage, true);
            }
        }

        boolean flag = false;
        if (lTime > 0 && tgt.kind == 1) {
            if (tgt == SyncWorker.currentSlotRecord()) ((Unit2) tgt).applyHit(lTime);
            else GameScene.game.sendRecovery(tgt.id, lTime, 0, 3);
            flag = true;
        }
        if (lTime3 > 0 && tgt.kind == 1) {
            if (tgt == SyncWorker.currentSlotRecord()) ((Unit2) tgt).addEnergy(lTime3);
            else GameScene.game.sendRecovery(tgt.id, 0, lTime3, 3);
            flag = true;
        }
        if (flag) {
            playEffect(5035, tgt.position);
            GameScene.game.sendEffect(tgt.kind, tgt.id, 5035, 1);
        }
    }

    public final void healAlly(Unit tgt, int skillType, int skillLv) {
        if (tgt == null) return;
        int lTime = SkillTable.getLevelValue(skillType, skillLv);
        if (lTime >= 0) {
            int healPct = getEffectValue(130);
            // Equivalent to lTime*healPct/50: lTime 100 with healPct 10 gives 20.
            int hp = (lTime * (healPct * 2000)) / 100000;
            if (hp > 0 && kind == 1) {
                if (this == SyncWorker.currentSlotRecord()) ((Unit2)this).addEnergy(hp);
                else GameScene.game.sendRecovery(id, 0, hp, 4);
                playEffect(5035, position);
                GameScene.game.sendEffect(kind, id, 5035, 1);
            }
            if (skillType == 365) {
                if (tgt.kind == 1) {
                    Unit2 playerTgt = (Unit2) tgt;
                    GameScene.game.sendSkillNotice(playerTgt.getPlayerId(), playerTgt.getPlayerId(), 364, healPct);
                }
            }
        }
    }

    protected final void requestRefresh(boolean force) {
        if (!force && hasEffectFlag(59)) return;
        needsRefresh = true;
        animationId  = 0;
    }

    public final boolean touchChild(Entity child) {
        // Last slot holding the child, or 0 if none
        int found2 = activeTaskCount - 1;
        while (true) {
            if (found2 < 0) {
                found2 = 0;
                break;
            }
            if (allies[found2] == child) break;
            found2--;
        }
        for (int k = 0; k < activeTaskCount; k++) {
            if (k != found2) {
                if (allies[k] == child) {
                    // When an earlier duplicate is removed, both indices step back one, on the
                    // assumption that later entries shift down.
                    if (removeFriend(k)) { k--; found2--; }
                }
            }
        }
        if (friendRanks[found2] == 0) {
            buffTimers[found2] = System.currentTimeMillis();
        }
        return true;
    }

    protected abstract void onStart();

    public final void markStunned() {
        stunned = true;
    }

    public final int getTick() {
        return actionIndex;
    }

    /**
     * Battle unit holding per-turn area-effect state: collectTargets fills up to 10 overlapping area
     * spells, and applyQueuedAction resolves only the first of them.
     */

    protected static int globalStep;
    protected static int globalLimit;
    protected static int globalTimer;
    protected static int globalFlags;
    protected boolean knockedBack;
    protected int energy2b;
    protected int damageTaken2;
    private int gridX2;
    private int gridY2;
    private int targetCount;
    private boolean active;
    private boolean done;
    protected int hitEffect;
    protected int attackSource;
    /**
     * targets, targetDx and targetDy are parallel arrays indexed 0..targetCount-1; capacity 10
     * matches the cap checked in collectTargets.
     */
    private AreaSpell[] targets = new AreaSpell[10];
    private int[] targetDx = new int[10];
    private int[] targetDy = new int[10];
    private boolean disabled = false;
    protected boolean hasBonusB = false;
    protected boolean hasBonusC = false;
    protected int bonusCountA = 0;
    protected int bonusCountB = 0;
    protected int bonusCountC = 0;
    protected short[] bonusStatsB = new short[6];

    /**
     * Reports the active field, which is separate from the done flag toggled by setActivated and
     * clearActivated.
     */
    public final boolean isActivated() { return active; }

    /**
     * setActivated sets done, not active; isActivated2 is the matching getter.
     */
    protected final void setActivated() { done = true; }
    protected final boolean isActivated2() { return done; }
    protected final void setActivated(boolean flag) { active = flag; }
    protected final void clearActivated() { done = false; }

    /**
     * Walks towards the attack target (targetSide, targetId) until it is within maxActions tiles:
     * 0 in range, 1 stepping, -1 unreachable. The target must exist.
     */
    protected final int getBaseValue() {
        Entity tile = GameScene.findEntity(targetSide, targetId);
        return moveWithinRange(maxActions, tile.cellX, tile.cellY);
    }

    /**
     * getRange, getAttack and getDefense return activeSkill, comboCount and attack respectively;
     * the names do not match the fields, so callers get these values.
     */
    protected final int getRange() { return activeSkill; }
    public final int getAttack() { return comboCount; }
    public final int getDefense() { return attack; }
    /**
     * Clears every slot and all spell-derived flags and counts so the next collectTargets starts
     * empty; stale entries past targetCount would otherwise be resolved again.
     */
    protected final void resetTurnState() {
        for (int i = 0; i < 10; i++) {
            targets[i] = null;
            targetDx[i] = 0;
            targetDy[i] = 0;
        }
        targetCount = 0;
        disabled = false;
        hasBonusA = false;
        hasBonusB = false;
        hasBonusC = false;
        bonusCountA = 0;
        bonusCountB = 0;
        bonusCountC = 0;
    }

    /** Collect target info from registered area spells overlapping this unit. */
    protected final void collectTargets() {
        // Walks the scene's object index as a linked list from head, following slot.primary until
        // the -2 sentinel.
        HashIndex index = GameScene.map.entityList;

        // Walk the map's object list
        int node = index.head;
        // Every path through the loop body must advance node to slot.primary, or the loop never
        // ends.
        while (node != -2) {
            SlotState slot = index.entries[node];
            // Only slots with count 8 are looked up as area spells; getUnit(8, depth) fetches the
            // spell object for that slot.
            if (slot.count == 8) {
                // Area spell - check overlap
                AreaSpell spell = (AreaSpell) GameScene.findEntity(8, slot.depth);
                if (spell != null && spell.isActive()) {
                    int spellX = spell.getTileX();
                    int spellY = spell.getTileY();
                    int unitX = getTileX();
                    int unitY = getTileY();
                    // Offsets by 3 so the unit's position maps into the spell's 7x7 tile grid
                    // centred on the spell cell; for example, a unit at (12, 5) with the spell at
                    // (10, 6) gives dx 5, dy 2.
                    int dx = unitX - spellX + 3;
                    int dy = unitY - spellY + 3;

                    if (dx >= 0 && dx < 7
                            && dy >= 0 && dy < 7) {
                        // A grid cell with a count of zero or less does not affect the unit, even
                        // inside the 7x7 box.
                        if (spell.getTileCount(dx, dy) <= 0) {
                            node = slot.primary;
                            continue;
                        }

                        // Overlaps beyond the 10th are dropped silently, along with their flag
                        // effects below.
                        if (targetCount >= 10) {
                            node = slot.primary;
                            continue;
                        }

                        // Records the spell in collection order; applyQueuedAction uses only index
                        // 0.
                        targets[targetCount] = spell;
                        targetDx[targetCount] = dx;
                        targetDy[targetCount] = dy;
                        targetCount++;

                        // Apply special spell effects
                        int spellId = spell.getSpellId();
                        int spellRank = spell.getRank();

                        // These ids set flags as soon as the spell is collected, independent of
                        // which spell is applied. A later overlapping spell with the same id
                        // overwrites the rank count.
                        if (spellId == 339) {
                            disabled = true;
                        } else if (spellId == 371) {
                            hasBonusA = true;
                            bonusCountA = spellRank;
                        } else if (spellId == 373) {
                            hasBonusB = true;
                            bonusCountB = spellRank;
                        } else if (spellId == 375) {
                            hasBonusC = true;
                            bonusCountC = spellRank;
                        }
                    }
                }
            }
            node = slot.primary;
        }
    }

    /**
     * Resolves the first collected area effect on this unit by its spell id.
     */
    protected final boolean applyQueuedAction() {
        // Returns false with nothing collected. The return value is otherwise the result of
        // moveSteps in cases 304 and 535, and false in every other case.
        if (targetCount <= 0) return false;

        // Only the first collected area effect is applied
        AreaSpell spell = targets[0];
        int dx = targetDx[0];
        int dy = targetDy[0];

        int type = spell.getSpellId();

        // ---- Case 304 ----
        if (type == 304) {
            boolean applyRexArea = false;
            Unit2 caster = GameScene.findPlayer(spell.getCasterId());
            if (caster == null) return false;

            int match = 2;
            if (attackMode == match) {
                Unit2 cursorUnit = SyncWorker.currentSlotRecord();
                applyRexArea = (spell.getCasterId() == cursorUnit.getPlayerId());
            } else if (attackMode == 1) {
                if (SyncWorker.currentSlotRecord() != this) return false;
                if (caster.isFriendlyTo(this, 0)) return false;
                applyRexArea = true;
            }

            if (applyRexArea) {
                // onHit is expected to set caster.attackRange2, which is then used as the stamina
                // amount, the event value and the logged figure.
                caster.onHit(this, 304, spell.getRank(), 1, false);
                useStamina(caster.attackRange2, 304, spell.getRank());
                actedThisTurn = true;
                updateReady();
                queueEvent(caster.attackRange2, -16711681);
                // The logged time is milliseconds since the game start, narrowed to int.
                int time = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
                GameScene.game.recordHit(time, caster.attackMode, caster.objectId, attackMode, this.objectId, 0, 304, spell.getRank(), 0, false, 3, caster.attackRange2, absorbedDamage, false);
            }
            boolean requestRefresh = (getWeaponType() != 1);
            // Monster data with attribute bit 0x20 blocks the push-back. The cast assumes that a
            // mode-2 unit is a BattleUnit.
            if (attackMode == 2 && (BattleUnit.getMonsterData(((BattleUnit) this).typeId).flags & 0x20) > 0) {
                requestRefresh = false;
            }
            if (caster.attackRange2 <= 0) requestRefresh = false;
            if (requestRefresh) {
                // The direction (facing + 4) % 8 is the opposite of the eight-way facing; for
                // example, facing 1 pushes the unit 2 steps toward direction 5.
                requestRefresh = stepInDirection((getFacing() + 4) % 8, 2);
            } else {
                requestRefresh = false;
            }
            // The refresh is requested with true no matter what the computed flag is; the flag
            // only becomes the return value.
            requestRefresh(true);
            if (applyRexArea) {
                onDeath();
            }

            if (applyRexArea) {
                // Consumes one charge of the grid cell this unit stood in, then traces the spell's
                // flow inside a begin/end update pair.
                spell.decrementTile(dx, dy);
                AreaSpell.acquireSlotLock();
                AreaSpell.allocSlot(spell.id, dx, dy);
                AreaSpell.releaseSlotLock();
            }
            return requestRefresh;
        }

        // ---- Case 339 ----
        if (type == 339) {
            Unit2 caster = GameScene.findPlayer(spell.getCasterId());
            if (caster == null) return false;

            boolean applyRexArea = false;
            if (attackMode == 2) {
                Unit2 cursorUnit = SyncWorker.currentSlotRecord();
                applyRexArea = (spell.getCasterId() == cursorUnit.getPlayerId());
            } else if (attackMode == 1) {
                if (SyncWorker.currentSlotRecord() != this) return false;
                if (!GameScene.map.isBattleActive()) return false;
                applyRexArea = true;
            }
            if (applyRexArea) {
                // Statuses 37, 38 and 131 are cleared only for mode-1 units. The other listed
                // statuses are cleared for both modes.
                if (getEffectValue(37) > 0 && attackMode == 1) {
                    queueAction(37, 0, 0);
                }
                if (getEffectValue(19) > 0) queueAction(19, 0, 0);
                if (getEffectValue(18) > 0) queueAction(18, 0, 0);
                if (getEffectValue(4) > 0) queueAction(4, 0, 0);
                if (getEffectValue(38) > 0 && attackMode == 1) queueAction(38, 0, 0);
                if (getEffectValue(131) > 0 && attackMode == 1) queueAction(131, 0, 0);
                if (getEffectValue(73) > 0) queueAction(73, 0, 0);
                // Status 52 is applied only if not already active, so its timer is not refreshed.
                // The duration is 5000 ms per rank; rank 3 gives 15000 ms.
                if (getEffectValue(52) <= 0) {
                    int dbRank = spell.getRank();
                    queueAction(52, dbRank, 5000 + (dbRank - 1) * 5000);
                }
            }
            return false;
        }

        // ---- Case 638 ----
        if (type == 638) {
            Unit caster = GameScene.findPlayer(spell.getCasterId());
            if (caster == null) return false;

            boolean applyRexArea = false;
            if (attackMode == 2) {
                Unit2 cursorUnit = SyncWorker.currentSlotRecord();
                applyRexArea = (spell.getCasterId() == cursorUnit.getPlayerId());
            } else if (attackMode == 1) {
                if (SyncWorker.currentSlotRecord() != this) return false;
                if (caster.isFriendlyTo(this, 0)) return false;
                applyRexArea = true;
            }
            if (applyRexArea) {
                if (getEffectValue(8) <= 0) {
                    // The 30000 ms base is scaled through scaleByArmor. A non-positive result
                    // skips the status, and an active status 8 is never extended.
                    int duration = scaleByArmor(30000, this);
                    if (duration > 0) queueAction(8, 1, duration);
                }
            }
            return false;
        }

        // ---- Case 330 ----
        if (type == 330) {
            Unit2 attacker = GameScene.findPlayer(spell.getCasterId());
            if (attacker == null) return false;

            boolean applyRexArea = false;
            if (attackMode == 2) {
                Unit2 cursorUnit = SyncWorker.currentSlotRecord();
                applyRexArea = (spell.getCasterId() == cursorUnit.getPlayerId());
            } else if (attackMode == 1) {
                if (SyncWorker.currentSlotRecord() != this) return false;
                if (attacker.isFriendlyTo(this, 0)) return false;
                applyRexArea = true;
            }

            // Hits every living, non-friendly unit in the caster's list slot within one tile, a 3x3
            // area, of the spell cell. The allocated iterator node must be released after the
            // loop.
            if (applyRexArea) {
                HashIndex index = GameScene.map.entityList;
                int listIdx = attacker.getEnemyMask();
                int node = index.allocate();
                Unit unit = (Unit) index.findEntry(node, listIdx);
                while (unit != null) {
                    if (attacker.isFriendlyTo(unit, 0)) {
                        unit = (Unit) index.findEntry(node, listIdx);
                        continue;
                    }
                    if (!unit.isAlive()) {
                        unit = (Unit) index.findEntry(node, listIdx);
                        continue;
                    }

                    int dx2 = unit.getTileX() - spell.getTileX();
                    int dy2 = unit.getTileY() - spell.getTileY();
                    if (dx2 < -1 || dx2 > 1 || dy2 < -1 || dy2 > 1) {
                        unit = (Unit) index.findEntry(node, listIdx);
                        continue;
                    }

                    int skillId = spell.getSpellId();
                    int aRank = spell.getRank();
                    attacker.onHit(unit, skillId, aRank, 1, false);
                    // Multiplies the caster's rolled value by rank + 2; rank 1 gives x3 and rank 4
                    // gives x6. This mutates caster.attackRange2, and each later unit rolls again
                    // through onHit.
                    attacker.attackRange2 *= (aRank - 1) + 3;

                    attacker.applyHit(unit, -16711681, 3, skillId);

                    if (attacker.attackRange2 > 0) {
                        unit.useStamina(attacker.attackRange2, skillId, aRank);
                        unit.actedThisTurn = true;
                        unit.updateReady();
                        unit.onDeath();

                        int time = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
                        // Logs the absorbedDamage of this unit, not of the unit that was hit.
                        GameScene.game.recordHit(time, attacker.attackMode, attacker.objectId, unit.attackMode, unit.objectId, attacker.attackSource, skillId, aRank, 0, false, 3, attacker.attackRange2, absorbedDamage, false);
                    }
                    unit = (Unit) index.findEntry(node, listIdx);
                }
                index.release(node);
            }
            if (applyRexArea) {
                spell.markRange(1);
            }
            return false;
        }

        // ---- Case 535 ----
        if (type == 535) {
            // Effect value is 100 per rank, capped at 777 from rank 7; rank 3 gives 300 and rank 9
            // gives 777.
            int dbRank = spell.getRank();
            int dbEv = 100 * dbRank;
            if (dbRank >= 7) dbEv = 777;

            int xExp = 0;
            boolean incr = false;
            boolean applyRexArea = false;
            Unit2 cursorUnit = SyncWorker.currentSlotRecord();
            if (attackMode == 1) {
                // For the local player the value is added once per targetFps frames while alive
                // and while attackDelay is below maxHp.
                if (this == cursorUnit
                        && GameView.getFrameCounter() % GameView.targetFps == 0
                        && !isDead()
                        && attackDelay < maxHp) {
                    incr = true;
                }
            } else if (attackMode == 2 && spell.getCasterId() == cursorUnit.getPlayerId()) {
                BattleUnit bUnit = (BattleUnit) this;
                int classId = bUnit.getClassId();
                int armor = bUnit.getArmor();
                int wType = bUnit.getWeaponType();
                // Only monsters of class 9 or weapon type 6 are affected, excluding monster 2000.
                // The amount is half the effect value scaled by the non-negative modifier
                // percentage.
                if (bUnit.typeId != 2000 && (classId == 9 || wType == 6)) {
                    int eFactor = dbEv / 2;
                    int aMod = Entity.getModifier(6, classId, armor);
                    if (aMod < 0) aMod = 0;
                    xExp = eFactor * aMod / 100;
                    int lEquip = 0;
                    Item sk = Unit2.equippedItem(8);
                    Item disp = Unit2.equippedItem(128);
                    // With item 2264 in slot 8 and item 2966 in slot 128, each level of the first
                    // adds 2 percent; at level 5, 110 percent of the base is applied.
                    if (sk != null && disp != null && sk.getItemId() == 2264 && disp.getItemId() == 2966) {
                        lEquip += 2 * sk.getQuality();
                    }
                    lEquip += 100;
                    xExp = xExp * lEquip / 100;
                    if (GameView.getFrameCounter() % GameView.targetFps == 0) {
                        applyRexArea = true;
                    }
                }
            }

            // Local player branch
            if (incr) {
                applyHit(dbEv);
                playEffect(5035, position);
                GameScene.game.sendEffect(attackMode, objectId, 5035, 1);
                Game.playSound(11);
            }

            // Monster branch
            if (applyRexArea) {
                useStamina(xExp, 535, dbRank);
                actedThisTurn = true;
                updateReady();
                queueEvent(xExp, -1);
                // Each monster tick adds 2 to the spell's shared hit counter, which drives the
                // completion check below.
                spell.hitCounter = spell.hitCounter + 2;
            }

            boolean requestRefresh = false;
            if (applyRexArea) {
                requestRefresh = stepInDirection((getFacing() + 4) % 8, 2);
                requestRefresh(true);
                if (spell.getCasterId() == SyncWorker.currentSlotRecord().getPlayerId()) {
                    onDeath();
                }
            }

            // Count-based completion check
            if (spell.getCasterId() == SyncWorker.currentSlotRecord().getPlayerId()) {
                int sXp = spell.hitCounter;
                // The budget is 8 + 2 per rank above 1; rank 3 allows 12. Once hitCounter reaches
                // it, or remaining budget falls below the count of qualifying units still in the
                // area, the spell is marked with range 2 and the counter reset.
                int eRemain = 8 + (dbRank - 1) * 2;
                int oTesnonum = eRemain - sXp;
                boolean flag = oTesnonum <= 0;
                if (!flag) {
                    // Count units still inside the area
                    int eCount = 0;
                    HashIndex index = GameScene.map.entityList;
                    int node = index.allocate();
                    Unit unit = (Unit) index.findEntry(node, 3);
                    while (unit != null) {
                        if (!unit.isAlive()) {
                            unit = (Unit) index.findEntry(node, 3);
                            continue;
                        }

                        int dx2 = spell.getTileX();
                        int dy2 = spell.getTileY();
                        int unitX = unit.getTileX();
                        int unitY = unit.getTileY();

                        int dist = unitX - dx2 + 3;
                        int zone = unitY - dy2 + 3;

                        if (dist >= 0 && dist < 7
                                && zone >= 0 && zone < 7) {
                            if (spell.getTileCount(dist, zone) <= 0) {
                                unit = (Unit) index.findEntry(node, 3);
                                continue;
                            }

                            // Counts players, plus monsters that are neither class 9 nor weapon
                            // type 6, standing on a live grid cell.
                            if (unit.attackMode == 1) eCount++;
                            else if (unit.attackMode == 2) {
                                ItemData subWeapon = BattleUnit.getMonsterData(((BattleUnit) unit).typeId);
                                if (subWeapon.classId != 9 && subWeapon.weaponType != 6) eCount++;
                            }
                        }
                        unit = (Unit) index.findEntry(node, 3);
                    }
                    index.release(node);
                    if (oTesnonum < eCount) flag = true;
                }
                if (flag) {
                    spell.markRange(2);
                    spell.hitCounter = 0;
                }
            }
            return requestRefresh;
        }

        // ---- Case 545 ----
        if (type == 545) {
            Unit2 caster = GameScene.findPlayer(spell.getCasterId());
            if (caster == null) return false;

            boolean applyRexArea = false;
            int match = 2;
            if (attackMode == match) {
                applyRexArea = (spell.getCasterId() == SyncWorker.currentSlotRecord().getPlayerId());
            } else if (attackMode == 1) {
                if (SyncWorker.currentSlotRecord() != this) return false;
                if (caster.isFriendlyTo(this, 0)) return false;
                applyRexArea = true;
            }
            int rank = spell.getRank();
            if (applyRexArea) {
                int classId = getClassId();
                int qspirit = getWeaponType();
                applyRexArea = false;
                // Only units of class 9 or weapon type 6 are hit, and only once every targetFps
                // frames; this overrides the earlier gate result.
                if ((classId == 9 || qspirit == 6) && GameView.getFrameCounter() % GameView.targetFps == 0) {
                    applyRexArea = true;
                }
            }
            if (applyRexArea) {
                caster.onHit(this, 545, rank, 1, false);
                // Rank multiplies the rolled damage directly, so rank 1 leaves it unchanged.
                caster.attackRange2 *= rank;
                caster.applyHit(this, -16711681, 6, 545);
                if (caster.attackRange2 > 0) {
                    tryInteract(caster, this, caster.attackRange2, 545, rank);
                    markCounterTarget(caster, this);
                    interruptIfHostile(caster, this);
                    int time = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
                    // Logs this unit as both source and target, and uses this unit's own hitEffect
                    // and attackRange2 rather than the caster's.
                    GameScene.game.recordHit(time, attackMode, objectId, attackMode, objectId, attackSource, 545, rank, 0, false, hitEffect, attackRange2, absorbedDamage, false);
                }
                onDeath();
            }

            if (applyRexArea) {
                spell.decrementTile(dx, dy);
                AreaSpell.acquireSlotLock();
                AreaSpell.allocSlot(spell.id, dx, dy);
                AreaSpell.releaseSlotLock();
            }
            return false;
        }

        // ---- Case 431 ----
        if (type == 431) {
            Unit2 caster = GameScene.findPlayer(spell.getCasterId());
            if (caster == null) return false;

            boolean applyRexArea = false;
            int match = 2;
            if (attackMode == match) {
                Unit2 cursorUnit = SyncWorker.currentSlotRecord();
                applyRexArea = (spell.getCasterId() == cursorUnit.getPlayerId());
            } else if (attackMode == 1) {
                if (SyncWorker.currentSlotRecord() != this) return false;
                if (caster.isFriendlyTo(this, 0)) return false;
                applyRexArea = true;
            }
            if (applyRexArea) {
                int skillId = spell.getSpellId();
                int aRank = spell.getRank();
                caster.applyRetaliation(this, skillId, aRank);
                caster.applyHit(this, -16711681, caster.hitEffect, skillId);

                if (caster.attackRange2 > 0) {
                    useStamina(caster.attackRange2, skillId, aRank);
                    actedThisTurn = true;
                    updateReady();
                    onDeath();
                }
                int time = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
                GameScene.game.recordHit(time, caster.attackMode, caster.objectId, attackMode, objectId, caster.attackSource, skillId, aRank, 0, false, caster.hitEffect, caster.attackRange2, absorbedDamage, false);
            }
            if (applyRexArea) {
                spell.markRange(1);
            }
            return false;
        }

        // ---- Case 430 ----
        if (type == 430) {
            Unit caster = GameScene.findPlayer(spell.getCasterId());
            if (caster == null) return false;

            boolean applyRexArea = false;
            if (attackMode == 2) {
                Unit2 cursorUnit = SyncWorker.currentSlotRecord();
                applyRexArea = (spell.getCasterId() == cursorUnit.getPlayerId());
            } else if (attackMode == 1) {
                if (SyncWorker.currentSlotRecord() != this) return false;
                if (caster.isFriendlyTo(this, 0)) return false;
                applyRexArea = true;
            }
            if (applyRexArea) {
                int dir = SkillTable.getFacing(spell.getTileX(), spell.getTileY(),
                        getTileX(), getTileY());
                // A negative facing result falls back to direction 2. The push distance is rank +
                // 1 tiles; rank 3 pushes 4.
                if (dir < 0) dir = 2;
                int dist = (spell.getRank() - 1) * 1 + 2;
                stepInDirection(dir, dist);
                knockedBack = true;
            }
            if (applyRexArea) {
                spell.markRange(1);
            }
            return false;
        }

        // ---- Case 433 ----
        if (type == 433) {
            Unit caster = GameScene.findPlayer(spell.getCasterId());
            if (caster == null) return false;
            boolean applyRexArea;

            if (attackMode == 2) {
                Unit2 cursorUnit = SyncWorker.currentSlotRecord();
                applyRexArea = (spell.getCasterId() == cursorUnit.getPlayerId());
            } else if (attackMode == 1) {
                if (SyncWorker.currentSlotRecord() != this) return false;
                if (caster.isFriendlyTo(this, 0)) return false;
                applyRexArea = true;
            } else applyRexArea = false;

            if (applyRexArea) {
                boolean canHide = true;
                if (attackMode == 2) {
                    ItemData weaponGI = BattleUnit.getMonsterData(
                            ((BattleUnit) this).typeId);
                    if (weaponGI != null && (weaponGI.flags & 0x20) > 0)
                        canHide = false;
                }
                if (canHide) {
                    // Rolls out of 10000; the base chance is 50 percent plus 10 per rank above 1,
                    // in hundredths, before statusChance adjusts it. A non-positive duration
                    // prevents the status.
                    int roll = Game.random.nextInt(10000);
                    int sucRate1 = Unit.calcAccuracy(
                            ((spell.getRank() - 1) * 10 + 50) * 100, this);
                    int loss = calcSpeedScore(this);
                    if (loss > 0 && roll < sucRate1) {
                        queueAction(24, 1, loss);
                    }
                    Walker view = GameScene.map.spawnEffect(1, 15313);
                    if (view != null) view.setPosition(position);
                    GameScene.game.sendEffect(attackMode, objectId, 15313, 1);
                }
            }
            if (applyRexArea) {
                spell.markRange(1);
            }
            return false;
        }

        // ---- Case 435 ----
        if (type == 435) {
            Unit2 caster = GameScene.findPlayer(spell.getCasterId());
            if (caster == null) return false;

            boolean applyRexArea = false;
            int match = 2;
            if (attackMode == match) {
                applyRexArea = (spell.getCasterId() == SyncWorker.currentSlotRecord().getPlayerId());
            } else if (attackMode == 1) {
                if (SyncWorker.currentSlotRecord() != this) return false;
                if (caster.isFriendlyTo(this, 0)) return false;
                applyRexArea = true;
            }
            if (applyRexArea) {
                // Affects living, non-friendly units in the caster's list slot within two tiles of
                // this unit, not of the spell cell. Units with monster attribute 0x20 get no
                // status and no effect.
                HashIndex index = GameScene.map.entityList;
                int listIdx = caster.getEnemyMask();
                int node = index.allocate();
                Unit unit = (Unit) index.findEntry(node, listIdx);
                while (unit != null) {
                    if (!unit.isAlive()) {
                        unit = (Unit) index.findEntry(node, listIdx);
                        continue;
                    }
                    if (caster.isFriendlyTo(unit, 0)) {
                        unit = (Unit) index.findEntry(node, listIdx);
                        continue;
                    }

                    int dx2 = unit.getTileX() - getTileX();
                    int dy2 = unit.getTileY() - getTileY();
                    if (dx2 < -2 || dx2 > 2 || dy2 < -2 || dy2 > 2) {
                        unit = (Unit) index.findEntry(node, listIdx);
                        continue;
                    }

                    boolean canHit = true;
                    if (unit.attackMode == 2) {
                        ItemData weaponGI = BattleUnit.getMonsterData(((BattleUnit) unit).typeId);
                        if (weaponGI != null && (weaponGI.flags & 0x20) > 0) {
                            canHit = false;
                        }
                    }
                    if (canHit) {
                        int roll = Game.random.nextInt(10000);
                        int sucRate1 = Unit.calcCrit(
                                ((spell.getRank() - 1) * 10 + 50) * 100, unit);
                        if (roll < sucRate1) {
                            unit.queueAction(51, 1, 30000);
                        }
                        // Show spell effect
                        Walker view = GameScene.map.spawnEffect(1, 15315);
                        if (view != null) view.setPosition(unit.position);
                        GameScene.game.sendEffect(unit.attackMode, unit.objectId, 15315, 1);
                    }
                    unit = (Unit) index.findEntry(node, listIdx);
                }
                index.release(node);
            }
            if (applyRexArea) {
                spell.markRange(1);
            }
            return false;
        }

        // ---- Case 436 ----
        if (type == 436) {
            Unit2 caster = GameScene.findPlayer(spell.getCasterId());
            if (caster == null) return false;

            boolean applyRexArea = false;
            int match = 2;
            if (attackMode == match) {
                Unit2 cursorUnit = SyncWorker.currentSlotRecord();
                applyRexArea = (spell.getCasterId() == cursorUnit.getPlayerId());
            } else if (attackMode == 1) {
                if (SyncWorker.currentSlotRecord() != this) return false;
                if (caster.isFriendlyTo(this, 0)) return false;
                applyRexArea = true;
            }
            if (applyRexArea) {
                int skillId = spell.getSpellId();
                int aRank = spell.getRank();
                caster.applyHitDetailed(this, skillId, aRank, 0, 0);
                caster.applyHit(this, -16711681, caster.hitEffect, skillId);
                int t = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
                GameScene.game.recordHit(t, caster.attackMode, caster.objectId, attackMode, objectId, caster.attackSource, skillId, aRank, 0, false, caster.hitEffect, caster.attackRange2, absorbedDamage, false);

                if (caster.attackRange2 > 0) {
                    tryInteract(caster, this, caster.attackRange2, skillId, aRank);
                    markCounterTarget(caster, this);
                    interruptIfHostile(caster, this);
                    onDeath();
                    boolean applyRex = true;
                    if (attackMode == 2) {
                        ItemData weaponGI = BattleUnit.getMonsterData(((BattleUnit) this).typeId);
                        if (weaponGI != null && (weaponGI.flags & 0x20) > 0)
                            applyRex = false;
                    }
                    if (applyRex) {
                        int roll = Game.random.nextInt(10000);
                        int sucRate1 = Unit.computeBonus(
                                ((aRank - 1) * 10 + 50) * 100, this);
                        // Status 2 lasts 3000 ms per rank, for example 9000 ms at rank 3, before
                        // adjustedDuration. It needs both a positive duration and a successful
                        // roll.
                        int persist = (aRank - 1) * 3000 + 3000;
                        persist = Unit.reduceByDefense(persist, this);

                        boolean flag = persist > 0 && roll < sucRate1;
                        if (flag) {
                            queueAction(2, 1, persist);
                        }
                    }
                }
            }
            if (applyRexArea) {
                spell.markRange(1);
            }
            return false;
        }

        // ---- Case 437 ----
        if (type == 437) {
            Unit2 caster = GameScene.findPlayer(spell.getCasterId());
            if (caster == null) return false;

            boolean applyRexArea = false;
            int match = 2;
            if (attackMode == match) {
                applyRexArea = (spell.getCasterId() == SyncWorker.currentSlotRecord().getPlayerId());
            } else if (attackMode == 1) {
                if (SyncWorker.currentSlotRecord() != this) return false;
                if (caster.isFriendlyTo(this, 0)) return false;
                applyRexArea = true;
            }
            if (applyRexArea) {
                int skillId = spell.getSpellId();
                int aRank = spell.getRank();
                caster.applyRetaliation(this, skillId, aRank);
                caster.applyHit(this, -16711681, caster.hitEffect, skillId);

                if (caster.attackRange2 > 0) {
                    useStamina(caster.attackRange2, skillId, aRank);
                    actedThisTurn = true;
                    updateReady();
                    onDeath();
                    Walker view = GameScene.map.spawnEffect(1, 15317);
                    if (view != null) view.setPosition(position);
                    GameScene.game.sendEffect(attackMode, objectId, 15317, 1);
                }
                int time = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
                GameScene.game.recordHit(time, caster.attackMode, caster.objectId, attackMode, objectId, caster.attackSource, skillId, aRank, 0, false, caster.hitEffect, caster.attackRange2, absorbedDamage, false);
            }
            if (applyRexArea) {
                spell.markRange(1);
            }
            return false;
        }

        // ---- Case 432 ----
        if (type == 432) {
            Unit caster = GameScene.findPlayer(spell.getCasterId());
            if (caster == null) return false;

            boolean applyRexArea = false;
            int match = 2;
            if (attackMode == match) {
                Unit2 cursorUnit = SyncWorker.currentSlotRecord();
                applyRexArea = (spell.getCasterId() == cursorUnit.getPlayerId());
            } else if (attackMode == 1) {
                if (SyncWorker.currentSlotRecord() != this) return false;
                if (caster.isFriendlyTo(this, 0)) return false;
                applyRexArea = true;
            }
            if (applyRexArea) {
                int baseTime = (spell.getRank() - 1) * 4000 + 4000;
                // Each point of getBaseRange cuts 100 ms. Monsters with attribute 0x20 take a
                // fifth, and the result never goes below 3000 ms.
                int time = baseTime - getBaseRange() * 100;
                if (attackMode == 2) {
                    ItemData weapon = BattleUnit.getMonsterData(((BattleUnit) this).typeId);
                    if (weapon != null && (weapon.flags & 0x20) > 0)
                        time /= 5;
                }
                if (time < 3000) time = 3000;
                queueAction(60, 1, time);
                int tx = spell.getTileX();
                int ty = spell.getTileY();
                int originX = getTileX();
                int originY = getTileY();

                // Pulls the unit along the eight-way direction toward the spell cell by its
                // Chebyshev distance, so it lands on the cell if every step succeeds.
                int dst = PathFinder.chebyshevDistance(originX, originY, tx, ty);
                if (dst > 0) {
                    int kb = SkillTable.getFacing(originX, originY, tx, ty);
                    stepInDirection(kb, dst);
                }
            }
            if (applyRexArea) {
                spell.markRange(1);
            }
            return false;
        }

        // ---- Case 434 ----
        if (type == 434) {
            Unit caster = GameScene.findPlayer(spell.getCasterId());
            if (caster == null) return false;
            boolean applyRexArea = false;
            if (attackMode == 2) {
                applyRexArea = (spell.getCasterId() == SyncWorker.currentSlotRecord().getPlayerId());
            } else if (attackMode == 1) {
                if (SyncWorker.currentSlotRecord() != this) return false;
                if (caster.isFriendlyTo(this, 0)) return false;
                applyRexArea = true;
            }

            if (applyRexArea) {
                if (attackMode == 1) {
                    int aRank = spell.getRank();
                    // Only mode-1 units regain energy: 20 percent plus 15 per rank above 1, of
                    // mana. Rank 2 with mana 200 gives 70.
                    int val = ((aRank - 1) * 15 + 20) * mana / 100;
                    addEnergy(val);
                }
                Walker view = GameScene.map.spawnEffect(1, 15314);
                if (view != null) view.setPosition(position);
                GameScene.game.sendEffect(attackMode, objectId, 15314, 1);
            }

            if (applyRexArea) {
                spell.markRange(1);
            }
            return false;
        }

        // ---- Case 438 ----
        if (type == 438) {
            Unit2 caster = GameScene.findPlayer(spell.getCasterId());
            if (caster == null) return false;

            boolean applyRexArea = false;
            int match = 2;
            if (attackMode == match) {
                Unit2 cursorUnit = SyncWorker.currentSlotRecord();
                applyRexArea = (spell.getCasterId() == cursorUnit.getPlayerId());
            } else if (attackMode == 1) {
                if (SyncWorker.currentSlotRecord() != this) return false;
                if (caster.isFriendlyTo(this, 0)) return false;
                applyRexArea = true;
            }
            if (applyRexArea) {
                int skillId = spell.getSpellId();
                int aRank = spell.getRank();
                HashIndex index = GameScene.map.entityList;
                int listIdx = caster.getEnemyMask();
                int node = index.allocate();
                Unit unit = (Unit) index.findEntry(node, listIdx);
                while (unit != null) {
                    if (!unit.isAlive()) {
                        unit = (Unit) index.findEntry(node, listIdx);
                        continue;
                    }

                    if (caster.isFriendlyTo(unit, 0)) {
                        unit = (Unit) index.findEntry(node, listIdx);
                        continue;
                    }

                    int dx2 = unit.getTileX() - spell.getTileX();
                    int dy2 = unit.getTileY() - spell.getTileY();
                    if (dx2 < -2 || dx2 > 2 || dy2 < -2 || dy2 > 2) {
                        unit = (Unit) index.findEntry(node, listIdx);
                        continue;
                    }
                    caster.applyRetaliation(unit, skillId, aRank);
                    caster.applyHit(unit, -16711681, caster.hitEffect, skillId);
                    if (caster.attackRange2 > 0) {
                        unit.useStamina(caster.attackRange2, skillId, aRank);
                        unit.actedThisTurn = true;
                        unit.updateReady();
                        unit.onDeath();
                    }
                    int t = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
                    GameScene.game.recordHit(t, caster.attackMode, caster.objectId, unit.attackMode, unit.objectId, caster.attackSource, skillId, aRank, 0, false, caster.hitEffect, caster.attackRange2, absorbedDamage, false);

                    Walker view = GameScene.map.spawnEffect(1, 15318);
                    if (view != null) view.setPosition(unit.position);
                    GameScene.game.sendEffect(unit.attackMode, unit.objectId, 15318, 1);
                    unit = (Unit) index.findEntry(node, listIdx);
                }
                index.release(node);
            }
            if (applyRexArea) {
                spell.markRange(1);
            }
            return false;
        }

        // ---- Case 764 ----
        if (type == 764) {
            int casterId = spell.getCasterId();
            Unit2 caster = GameScene.findPlayer(casterId);
            if (caster == null) return false;
            boolean applyRexArea = false;
            if (attackMode == 2) {
                applyRexArea = (spell.getCasterId() == SyncWorker.currentSlotRecord().getPlayerId());
            } else if (attackMode == 1) {
                if (this != SyncWorker.currentSlotRecord()) return false;
                // This case passes 1 to isFriendlyTo where the others pass 0. Status 6 makes the
                // unit immune, and hits land once per targetFps frames.
                if (caster.isFriendlyTo(this, 1)) return false;
                applyRexArea = true;
            }
            boolean applyRex2 = applyRexArea;
            if (applyRexArea) {
                if (hasEffectFlag(6)) applyRex2 = false;
            }
            if (applyRex2 && GameView.getFrameCounter() % GameView.targetFps == 0) {
                int skillId = 764;
                int aRank = spell.getRank();
                caster.applyRetaliation(this, skillId, aRank);
                caster.applyHit(this, -16711681, 3, 764);
                if (caster.attackRange2 > 0) {
                    tryInteract(caster, this, caster.attackRange2, skillId, aRank);
                    markCounterTarget(caster, this);
                    interruptIfHostile(caster, this);
                    int t = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
                    GameScene.game.recordHit(t, caster.attackMode, caster.objectId, attackMode, objectId, caster.attackSource, skillId, aRank, 0, false, 3, caster.attackRange2, absorbedDamage, false);
                    int sucRate = 100 * aRank;
                    // After damage, a mode-1 target has aRank x 100 out of 10000 to get the
                    // follow-up status, which is 1 percent per rank. The cast assumes that a
                    // mode-1 unit is a Unit2.
                    if (Game.random.nextInt(10000) < sucRate && attackMode == 1) {
                        GameScene.game.sendSkillNotice(casterId, ((Unit2) this).objectId, 764, aRank);
                    }
                }
            }
            return false;
        }

        // ---- Case 267 ----
        if (type == 267) {
            Unit2 caster = GameScene.findPlayer(spell.getCasterId());
            if (caster == null) return false;
            boolean applyRexArea = false;
            int match = 2;
            if (attackMode == match) {
                Unit2 cursorUnit = SyncWorker.currentSlotRecord();
                applyRexArea = (spell.getCasterId() == cursorUnit.getPlayerId());
            } else if (attackMode == 1) {
                if (SyncWorker.currentSlotRecord() != this) return false;
                if (caster.isFriendlyTo(this, 0)) return false;
                applyRexArea = true;
            }
            int aRank = spell.getRank();
            // Damage ticks only on frames divisible by 3, not on the targetFps interval used
            // elsewhere.
            applyRexArea = applyRexArea && GameView.getFrameCounter() % 3 == 0;
            if (applyRexArea) {
                caster.applyRetaliation(this, 267, aRank);
                caster.applyHit(this, -16711681, 6, 267);

                if (caster.attackRange2 > 0) {
                    tryInteract(caster, this, caster.attackRange2, 267, aRank);
                    markCounterTarget(caster, this);
                    interruptIfHostile(caster, this);
                    int time = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
                    GameScene.game.recordHit(time, attackMode, objectId, attackMode, objectId, attackSource, 267, aRank, 0, false, hitEffect, attackRange2, absorbedDamage, false);
                    // Class 9 or weapon type 6 targets may also receive status 24 at the
                    // statusChance rate derived from 10000.
                    if (getClassId() == 9 || getWeaponType() == 6) {
                        int successRate = calcAccuracy(10000, this);
                        int defenceDecreaseAmount = calcSpeedScore(this);
                        if (defenceDecreaseAmount > 0) {
                            int r = Game.random.nextInt(10000);
                            if (r < successRate) {
                                queueAction(24, 1, defenceDecreaseAmount);
                            }
                        }
                    }
                }
                onDeath();
            }
            if (applyRexArea) {
                spell.decrementTile(dx, dy);
                AreaSpell.acquireSlotLock();
                AreaSpell.allocSlot(spell.id, dx, dy);
                AreaSpell.releaseSlotLock();
            }
        }
        return false;
    }

   protected static int spellSlotCount;
   protected static int effectSlotCount;
   protected static int spellCursor;
   protected static int effectCursor;
   protected static int spellQueueSize;
   protected static int effectQueueSize;
   protected static int incomingReserve;
   protected static int outgoingReserve;
   protected static int eventBase;
   protected static int bonFruit;
   protected static int bonTax;
   protected static int hitMultiplier;
   // effect ids of the first aura group
   protected static final int[] move_targets = new int[]{86, 87, 88, 89, 90};
   // effect ids of the second aura group
   protected static final int[] jump_targets = new int[]{91, 92, 93, 94, 95};
   protected int charIndex;
   protected int defendMode;
   protected int charAnim;
   protected int busyCount;
   protected int prevX;
   protected int prevY;
   private int linkedUnitCount;
   private int busyPos;
   private boolean stillFlag;
   private int scrx;
   private int scry;
   private int ehx;
   private int ehy;
   private int busyDuration;
   private boolean busyFlag;
   private int lastActionA;
   private int lastTargetA;
   private int lastActionB;
   private int lastTargetB;
   private long lastEventTimeA;
   private long lastAlertTimeA;
   private long lastBlockTime;
   private long lastAlertTimeB;
   private int scoreA;
   private int scoreB;
   protected int stillAnim;
   public StatusData status = new StatusData();
   private Unit[] linkedUnits = new Unit[20];
   private short[] pendingSkills = new short[10];
   private byte[] pendingLevels = new byte[10];
   private int[] pendingDelays = new int[10];
   private int[] pendingSources = new int[10];
   private int[] pendingExpiry = new int[10];
   private boolean auraRefreshSuppressed = false;
   protected boolean primaryBoost = false;
   protected boolean secondaryBoost = false;
   protected boolean tertiaryBoost = false;
   protected int primaryBoostLevel = 0;
   protected int secondaryBoostLevel = 0;
   protected int tertiaryBoostLevel = 0;
   protected short[] auraStatsA = new short[6];
   protected short[] auraStatsB = new short[6];

   protected final void refreshAuraEffect() {
      if (this.hasEffectFlag(52) && GameScene.map.isBattleActive() && GameScene.map.isPvpMode()
            && this == SyncWorker.currentSlotRecord() && !this.auraRefreshSuppressed) {
         this.queueAction(52, 0, 0);
      }
   }

   public final boolean rollBonusChance() {
      boolean benefitedFromEffect = false;
      int effectChance = this.getEffectValue(71);
      if (effectChance > 0) {
         // The level is 1-based, so level n reads staminaCosts[n-1]; the table value is scaled by
         // 100 and rolled against 10000, so a table value of 12 gives 1200 out of 10000, a 12%
         // chance. Level 0 or below never rolls.
         int chance = SkillTable.staminaCosts[effectChance - 1] * 100;
         if (Game.random.nextInt(10000) < chance) {
            benefitedFromEffect = true;
         }
      }

      return benefitedFromEffect;
   }

   protected final boolean rollDoubleChance() {
      boolean bonusFruitChance = false;
      if (this.hasEffectFlag(72)) {
         int procChance = this.getEffectValue(71);
         if (procChance > 0) {
            // Each level of effect 71 adds 5%: level 3 gives 1500 out of 10000. This roll only
            // happens while effect 72 is also present.
            int _chance50 = procChance * 500;
            if (Game.random.nextInt(10000) < _chance50) {
               bonusFruitChance = true;
            }
         }
      }

      return bonusFruitChance;
   }

   // Collects the auras of the units around this one and applies or drops their effects.
   protected final void updateNeighbourBonuses() {
      // The previous aura skill and level are kept so that an aura which is no longer in range can
      // be removed after the scan; the fields are zeroed first, so they stay zero unless an aura
      // is applied again in this pass.
      int saveSk2 = this.lastActionA;
      int saveTg2 = this.lastTargetA;
      this.lastActionA = 0;
      this.lastTargetA = 0;
      int saveSk3 = this.lastActionB;
      int saveTg3 = this.lastTargetB;
      this.lastActionB = 0;
      this.lastTargetB = 0;
      int wardSourceId = 0;
      HashIndex index = GameScene.map.entityList;
      int hscursr = this.getTileX();
      int vscursr = this.getTileY();
      // The handle from allocate must be given back through release after the loop, and the loop
      // reads entries through it until findEntry returns null.
      int handle = index.allocate();
      Unit unit = (Unit)index.findEntry(handle, 1);
      int auraCountA = 0;
      int auraLevelA = 0;
      int maxLevel111 = 0;
      int auraSkillA = 0;
      int auraSourceB = 0;
      int maxLevel112 = 0;
      int auraLevelB = 0;
      int maxLevel115 = 0;
      int auraSkillB = 0;
      int maxLevel116 = 0;
      int auraCountB = 0;
      int maxLevel113 = 0;
      int auraSourceA = 0;
      int maxLevel114 = 0;
      int maxLevel96 = 0;
      int maxLevel101 = 0;

      while (unit != null) {
         // Entries that are not present are skipped, but the next entry is still fetched so the
         // walk moves on.
         if (!unit.isActive()) {
            unit = (Unit)index.findEntry(handle, 1);
            continue;
         }

         int dx = unit.getTileX() - hscursr;
         int dy = unit.getTileY() - vscursr;
         // A fast bound: only units within 4 grid cells on both axes are checked further. An aura
         // radius larger than 4 would never be reached.
         if (4 >= MathUtils.absInt(dx) && 4 >= MathUtils.absInt(dy)) {
            for (int slot = 0; slot < 5; ++slot) {
               int effectId = move_targets[slot];
               int level = unit.getEffectValue(effectId);
               if (level > 0) {
                  int skillId = findItemForCode(effectId);
                  // The radius comes from the skill category: category 5 gives (5-1)/2 = 2, which
                  // covers a 5x5 square around the source.
                  int radius = (SkillTable.getSkill(skillId).category - 1) / 2;
                  if (MathUtils.absInt(dx) <= radius && MathUtils.absInt(dy) <= radius) {
                     // When several sources are in range, the last one found wins for source,
                     // skill and level; the count decides below whether any single aura is
                     // applied.
                     auraSourceA = ((Unit2)unit).getPlayerId();
                     ++auraCountA;
                     auraSkillA = skillId;
                     auraLevelA = level;
                  }
               }
            }

            for (int slot = 0; slot < 5; ++slot) {
               int effectId = jump_targets[slot];
               int level = unit.getEffectValue(effectId);
               if (level > 0) {
                  int skillId = findItemForCode(effectId);
                  int radius = (SkillTable.getSkill(skillId).category - 1) / 2;
                  if (MathUtils.absInt(dx) <= radius && MathUtils.absInt(dy) <= radius) {
                     auraSourceB = ((Unit2)unit).getPlayerId();
                     ++auraCountB;
                     auraSkillB = skillId;
                     auraLevelB = level;
                  }
               }
            }

            // Ally auras skip this unit itself and do not apply while the unit stands on a tile
            // with flag 16.
            if (this != unit && (GameScene.map.getTileFlags(hscursr, vscursr) & 16) == 0) {
               int level96 = unit.getEffectValue(96);
               if (level96 > 0 && level96 <= 10) {
                  int radius = (SkillTable.getSkill(467).category - 1) / 2;
                  // Only the strongest level-96 source is kept; its id is stored so the alert
                  // below can find it again.
                  if (MathUtils.absInt(dx) <= radius && MathUtils.absInt(dy) <= radius && maxLevel96 < level96) {
                     wardSourceId = ((Unit2)unit).getPlayerId();
                     maxLevel96 = level96;
                  }
               }

               int level101 = unit.getEffectValue(101);
               if (this.kind == 1 && level101 > 0 && level101 <= 10) {
                  int radius = (SkillTable.getSkill(468).category - 1) / 2;
                  if (MathUtils.absInt(dx) <= radius && MathUtils.absInt(dy) <= radius) {
                     Unit2 ally = (Unit2)unit;
                     if (ally.armorClass > 0 && ally.armorClass == ((Unit2)this).armorClass && maxLevel101 < level101) {
                        maxLevel101 = level101;
                     }
                  }
               }

               int level112 = unit.getEffectValue(112);
               if (!unit.isFriendlyTo(this, 0) && level112 > 0 && level112 <= 10) {
                  int radius = (SkillTable.getSkill(471).category - 1) / 2;
                  if (MathUtils.absInt(dx) <= radius && MathUtils.absInt(dy) <= radius) {
                     Unit2 ally = (Unit2)unit;
                     if ((this.kind == 1 || this.kind == 2 && ally == SyncWorker.currentSlotRecord()) && maxLevel112 < level112) {
                        maxLevel112 = level112;
                     }
                  }
               }

               int level115 = unit.getEffectValue(115);
               if (this.kind == 1 && level115 > 0 && level115 <= 10) {
                  int radius = (SkillTable.getSkill(476).category - 1) / 2;
                  if (MathUtils.absInt(dx) <= radius && MathUtils.absInt(dy) <= radius) {
                     Unit2 ally = (Unit2)unit;
                     if (ally.armorClass > 0 && ally.armorClass == ((Unit2)this).armorClass && maxLevel115 < level115) {
                        maxLevel115 = level115;
                     }
                  }
               }

               int level116 = unit.getEffectValue(116);
               if (this.kind == 1 && level116 > 0 && level116 <= 10) {
                  int radius = (SkillTable.getSkill(477).category - 1) / 2;
                  if (MathUtils.absInt(dx) <= radius && MathUtils.absInt(dy) <= radius) {
                     Unit2 ally = (Unit2)unit;
                     if (ally.armorClass > 0 && ally.armorClass == ((Unit2)this).armorClass && maxLevel116 < level116) {
                        maxLevel116 = level116;
                     }
                  }
               }

               int level113 = unit.getEffectValue(113);
               if (this.kind == 1 && level113 > 0 && level113 <= 10) {
                  int radius = (SkillTable.getSkill(473).category - 1) / 2;
                  if (MathUtils.absInt(dx) <= radius && MathUtils.absInt(dy) <= radius) {
                     Unit2 ally = (Unit2)unit;
                     if (ally.armorClass > 0 && ally.armorClass == ((Unit2)this).armorClass && maxLevel113 < level113) {
                        maxLevel113 = level113;
                     }
                  }
               }

               int level114 = unit.getEffectValue(114);
               if (this.kind == 2 && level114 > 0 && level114 <= 10 && !((BattleUnit)this).isPassive()) {
                  int radius = (SkillTable.getSkill(474).category - 1) / 2;
                  if (MathUtils.absInt(dx) <= radius && MathUtils.absInt(dy) <= radius
                        && (Unit2)unit == SyncWorker.currentSlotRecord() && maxLevel114 < level114) {
                     maxLevel114 = level114;
                  }
               }

               int level111 = unit.getEffectValue(111);
               if (level111 > 0 && level111 <= 10) {
                  int radius = (SkillTable.getSkill(470).category - 1) / 2;
                  if (MathUtils.absInt(dx) <= radius && MathUtils.absInt(dy) <= radius
                        && (this.kind == 1 || this.kind == 2 && (Unit2)unit == SyncWorker.currentSlotRecord()
                              && (BattleUnit.getMonsterData(((BattleUnit)this).typeId).flags & 32) == 0)
                        && maxLevel111 < level111) {
                     maxLevel111 = level111;
                  }
               }
            }
         }

         unit = (Unit)index.findEntry(handle, 1);
      }

      index.release(handle);
      // Two or more overlapping auras of the first group fall back to tryAttackTarget at level 1
      // instead of applying any single aura's effect.
      if (2 <= auraCountA) {
         this.tryAttackTarget(auraSourceA, 1);
      } else if (auraCountA == 1) {
         if (auraSkillA == 465) {
            this.tryAttackTarget(auraSourceA, auraLevelA);
         }

         // The heal only runs for a unit that is not kind 2, is alive and has lost health. It
         // fires at most once every 6000 ms.
         if (auraSkillA == 475 && this.kind != 2 && !this.isDead() && this.maxHp > this.attackDelay) {
            Unit2 healer = GameScene.findPlayer(auraSourceA);
            if (healer != null && healer != this) {
               long now = System.currentTimeMillis();
               if (now - this.lastAlertTimeA >= 6000L) {
                  int healerDamage = healer.getBaseDamage2();
                  // Worked example: shortC 10, aura level 3, baseDamage2 40 gives 50 + 115 + 20 =
                  // 185 healed, capped at the missing health.
                  int healAmount = healer.getShortC() * 5 + (auraLevelA * 5 + 100) + healerDamage / 2;
                  int missingHealth = this.maxHp - this.attackDelay;
                  this.flashHealed(missingHealth < healAmount ? missingHealth : healAmount);
                  playEffect(5035, this.position);
                  GameScene.game.sendEffect(this.kind, this.id, 505, 1);
                  Game.playSound(11);
                  this.lastAlertTimeA = now;
               }
            }
         }

         if (auraSkillA == 466 || auraSkillA == 469 || auraSkillA == 472 || auraSkillA == 475) {
            Unit2 caster = GameScene.findPlayer(auraSourceA);
            if (caster != this) {
               this.applyAction(caster, auraSkillA, auraLevelA, false);
               this.lastActionA = auraSkillA;
               this.lastTargetA = auraLevelA;
               int casterShortC = caster.getShortC();
               int casterStrength = caster.getStrength(false, false);
               int casterEvasion = caster.getEvasion();
               int casterDamage = caster.getBaseDamage2();
               int casterDefense = caster.getDefense();
               int casterAttack = caster.getAttack();
               int casterSpeed = caster.getSpeed();
               boolean statsChanged = false;
               // Each stat is rewritten only when it differs, and the flag sends a single stats
               // update, only for the local kind-1 unit.
               if (this.actionPoints != casterShortC) {
                  this.actionPoints = (short)casterShortC;
                  statsChanged = true;
               }

               if (this.auraStatsA[0] != casterStrength) {
                  this.auraStatsA[0] = (short)casterStrength;
                  statsChanged = true;
               }

               if (this.auraStatsA[1] != casterEvasion) {
                  this.auraStatsA[1] = (short)casterEvasion;
                  statsChanged = true;
               }

               if (this.auraStatsA[2] != casterDamage) {
                  this.auraStatsA[2] = (short)casterDamage;
                  statsChanged = true;
               }

               if (this.auraStatsA[3] != casterDefense) {
                  this.auraStatsA[3] = (short)casterDefense;
                  statsChanged = true;
               }

               if (this.auraStatsA[4] != casterAttack) {
                  this.auraStatsA[4] = (short)casterAttack;
                  statsChanged = true;
               }

               if (this.auraStatsA[5] != casterSpeed) {
                  this.auraStatsA[5] = (short)casterSpeed;
                  statsChanged = true;
               }

               if (statsChanged && this.kind == 1 && this == SyncWorker.currentSlotRecord()) {
                  GameScene.game.sendStatsUpdate(this.actionPoints, this.auraStatsA, this.scoreOutB, this.auraStatsB);
               }
            }
         }
      }

      // Set only when the 489 aura is applied in this pass; it decides below whether pair 103 is
      // cleared.
      boolean boundAuraActive = false;
      if (2 <= auraCountB) {
         this.regenerate(auraSourceB, auraLevelB);
      } else if (auraCountB == 1) {
         if (auraSkillB == 485) {
            this.regenerate(auraSourceB, auraLevelB);
         }

         if (auraSkillB == 486 || auraSkillB == 492 || auraSkillB == 495 || auraSkillB == 489) {
            Unit2 caster = GameScene.findPlayer(auraSourceB);
            if (caster != this) {
               this.applyAction(caster, auraSkillB, auraLevelB, false);
               this.lastActionB = auraSkillB;
               this.lastTargetB = auraLevelB;
               int casterShortD = caster.getShortD();
               int casterStrength = caster.getStrength(false, false);
               int casterEvasion = caster.getEvasion();
               int casterDamage = caster.getBaseDamage2();
               int casterDefense = caster.getDefense();
               int casterAttack = caster.getAttack();
               int casterSpeed = caster.getSpeed();
               boolean statsChanged = false;
               if (this.scoreOutB != casterShortD) {
                  this.scoreOutB = (short)casterShortD;
                  statsChanged = true;
               }

               if (this.auraStatsB[0] != casterStrength) {
                  this.auraStatsB[0] = (short)casterStrength;
                  statsChanged = true;
               }

               if (this.auraStatsB[1] != casterEvasion) {
                  this.auraStatsB[1] = (short)casterEvasion;
                  statsChanged = true;
               }

               if (this.auraStatsB[2] != casterDamage) {
                  this.auraStatsB[2] = (short)casterDamage;
                  statsChanged = true;
               }

               if (this.auraStatsB[3] != casterDefense) {
                  this.auraStatsB[3] = (short)casterDefense;
                  statsChanged = true;
               }

               if (this.auraStatsB[4] != casterAttack) {
                  this.auraStatsB[4] = (short)casterAttack;
                  statsChanged = true;
               }

               if (this.auraStatsB[5] != casterSpeed) {
                  this.auraStatsB[5] = (short)casterSpeed;
                  statsChanged = true;
               }

               if (statsChanged && this.kind == 1 && this == SyncWorker.currentSlotRecord()) {
                  GameScene.game.sendStatsUpdate(this.actionPoints, this.auraStatsA, this.scoreOutB, this.auraStatsB);
               }

               if (auraSkillB == 489) {
                  boundAuraActive = true;
               }
            }
         }
      }

      if (maxLevel96 > 0) {
         Unit wardSource = GameScene.findPlayer(wardSourceId);
         if (wardSource != null) {
            long now = System.currentTimeMillis();
            if (now - this.lastAlertTimeB >= 6000L) {
               boolean wardApplies = false;
               if (this.kind == 2) {
                  boolean fromPlayer = wardSourceId == SyncWorker.currentSlotRecord().getPlayerId();
                  wardApplies = (BattleUnit.getMonsterData(((BattleUnit)this).typeId).flags & 32) > 0 ? false : fromPlayer;
               } else if (this.kind == 1) {
                  wardApplies = SyncWorker.currentSlotRecord() == this && !wardSource.isFriendlyTo(this, 0);
               }

               if (wardApplies) {
                  // The chance is the source's defense times 15 out of 10000, adjusted by
                  // adjustChance; defense 20 gives 300, a 3% base chance.
                  if (Game.random.nextInt(10000) < this.calcCrit(wardSource.getDefense() * 15, this)) {
                     this.queueAction(51, 1, 30000);
                  }

                  // The 6000 ms cooldown restarts whenever the check applies, whether or not the
                  // roll succeeded.
                  this.lastAlertTimeB = now;
               }
            }
         }
      }

      // Levels stay 0 when no matching aura was found; tryCast receives that 0 as well.
      this.tryCast(117, maxLevel101);
      this.tryCast(119, maxLevel112);
      this.tryCast(122, maxLevel115);
      this.tryCast(123, maxLevel116);
      this.tryCast(120, maxLevel113);
      this.tryCast(121, maxLevel114);
      this.tryCast(118, maxLevel111);
      // An aura that was active last pass but is not the current one is undone with the saved
      // skill and level, only on the local kind-1 unit.
      if (this.kind == 1 && this == SyncWorker.currentSlotRecord()) {
         if (saveSk2 != auraSkillA && (saveSk2 == 466 || saveSk2 == 469 || saveSk2 == 472 || saveSk2 == 475)) {
            this.applyAction(null, saveSk2, saveTg2, true);
         }

         if (saveSk3 != auraSkillB) {
            if (saveSk3 == 486 || saveSk3 == 492 || saveSk3 == 495) {
               this.applyAction(null, saveSk3, saveTg3, true);
            }

            if (saveSk3 == 489 && this.kind == 1) {
               this.applyAction(null, saveSk3, saveTg3, true);
            }
         }
      }

      // For kind 2, the 103 pairing is dropped once the 489 aura no longer applies, queueing skill
      // 103 first if the effect is still on.
      if (!boundAuraActive && this.kind == 2 && this.containsPair(this.id, 103)) {
         if (this.hasEffectFlag(103)) {
            this.queueAction(103, 0, 0);
         }

         this.removePair(this.id, 103);
      }
   }

   public final void resetTransientState() {
      this.lastActionA = 0;
      this.lastTargetA = 0;
      this.actionPoints = 0;

      for (int i = 0; i < 6; ++i) {
         this.auraStatsA[i] = 0;
      }

      this.lastActionB = 0;
      this.lastTargetB = 0;
      this.scoreOutB = 0;

      for (int i = 0; i < 6; ++i) {
         this.auraStatsB[i] = 0;
      }

      this.lastEventTimeA = 0L;
      this.lastAlertTimeA = 0L;
      this.lastBlockTime = 0L;
      this.lastAlertTimeB = 0L;
      this.scoreA = 0;
      this.scoreB = 0;
   }

   public final int getScoreA() {
      return this.scoreA;
   }

   public final int getScoreB() {
      return this.scoreB;
   }

   public final int getHealthPercent() {
      // Health as a percentage of maximum; the float division gives no integer truncation before
      // scaling.
      return (int)((float)this.attackDelay / (float)this.maxHp * 100.0F);
   }

   protected final int computeAttackBonus(int childSkill, int childLevel, int effectIndex, int parentSkill) {
      int score = 0;
      if (childSkill == 311 && parentSkill == 9) {
         // Skill 311 under parent 9 gives 5 per level: level 3 gives 10 + 5 = 15.
         score += (childLevel - 1) * 5;
         score += 5;
      }

      if (this.primaryBoost && this.primaryBoostLevel > 0 && effectIndex == 1) {
         int bonus = 5;

         // Boost level n adds 5, 4, 3, ... per level on top of 5: level 2 gives 5 + 5 + 4 = 14.
         for (int i = 0; i < this.primaryBoostLevel; ++i) {
            bonus += 5 - i;
         }

         score += bonus;
      }

      if (this.secondaryBoost && this.secondaryBoostLevel > 0 && effectIndex == 4) {
         int bonus = 5;

         for (int i = 0; i < this.secondaryBoostLevel; ++i) {
            bonus += 5 - i;
         }

         score += bonus;
      }

      if (this.tertiaryBoost && this.tertiaryBoostLevel > 0 && effectIndex == 3) {
         int bonus = 5;

         for (int i = 0; i < this.tertiaryBoostLevel; ++i) {
            bonus += 5 - i;
         }

         score += bonus;
      }

      return score;
   }

   protected abstract int computeBaseValue(boolean flag);

   public final void setMaxHealth(int v) {
      this.maxHp = v;
   }

   public final void removeTarget(Entity target) {
      // When removeIgnore returns true the index is stepped back so the entry that moved into slot
      // i is checked too.
      for (int i = 0; i < this.linkedUnitCount; ++i) {
         if (this.linkedUnits[i] == target) {
            if (this.removeIgnore(i)) --i;
         }
      }

   }

   protected abstract void applyRetaliation(Unit target, int skillId, int skillLevel);

   /**
    * Moves up to the given number of steps in one of 8 directions; it stops at the first blocked
    * cell or bad direction and reports whether any step was taken. Nothing moves in PvP mode or
    * while isReady is true.
    */
   private int nextX;
   private int nextY;

   protected final boolean stepInDirection(int courage, int hope) {
      boolean saidHi = false;
      if (!GameScene.map.isPvpMode() && !this.isReady()) {
         for (int courageous = 0; courageous < hope; ++courageous) {
            int hopeIragos = 0;
            if (courage >= 0 && 8 > courage) {
               int yoDawgImaG = this.getTileX() + PathFinder.dirDx[courage];
               int yoOmg = this.getTileY() + PathFinder.dirDy[courage];
               if (!GameScene.map.isBlocked(yoDawgImaG, yoOmg, 6)) {
                  hopeIragos = 1;
                  this.nextX = yoDawgImaG;
                  this.nextY = yoOmg;
                  this.moveTo(this.nextX, this.nextY);
                  this.refreshPosition();
               }
            }

            if (hopeIragos != 0) {
               saidHi = true;
            }

            if (hopeIragos == 0) {
               break;
            }
         }
      }

      return saidHi;
   }

   /**
    * Only kind-1 units can be allied: with the local player's unit, or with a kind-1 unit of the
    * same positive armorClass.
    */
   public final boolean isAlliedWith(Unit unit) {
      if (this.kind == 1) {
         if (unit == SyncWorker.currentSlotRecord()) {
            return true;
         }

         if (unit.kind == 1) {
            int myClan = ((Unit2)this).armorClass;
            if (myClan > 0 && myClan == ((Unit2)unit).armorClass) {
               return true;
            }
         }
      }

      return false;
   }

   public final int getEnergyPercent() {
      // Energy as a percentage of the maximum set by setMaxEnergy.
      return (int)((float)this.mana / (float)this.maxMana * 100.0F);
   }

   protected abstract int computeRawDamage(int skillId, int level);

   protected final int computeDamage(Unit target, int categ, int level) {
      this.attackDirection = 0;
      int mult;
      boolean fullHit;
      if (target.kind == 2) {
         BattleUnit item = (BattleUnit)target;
         ItemData d = BattleUnit.getMonsterData(item.typeId);
         // Only kind-2 targets with item type 9 take damage here; kind-1 targets always take 0.
         if (d.category != 9) return 0;
         if ((d.flags & 32) > 0) {
            mult = 100;
            fullHit = false;
         } else {
            int score = level * 20 + this.getSpeed() + this.getDefense() + this.getAccuracy();
            // The integer division makes the first term 200 only when health is 0, and 0 once
            // health reaches baseLimit.
            int chance = (1 - ((Unit)item).attackDelay / d.baseLimit) * 200 + score;
            fullHit = Game.random.nextInt(1000) < chance;
            mult = this.kind == 1 ? ((Unit2)this).computeAttackLevel(target, categ, 0) : 100;
         }
      } else {
         if (target.kind == 1) {
            return 0;
         }

         mult = 100;
         fullHit = false;
      }

      // A full hit deals the target's whole current health scaled by mult percent; otherwise
      // accuracy + defense + 10 per level, scaled the same way.
      return mult * (fullHit ? target.attackDelay : this.getAccuracy() + this.getDefense() + level * 10) / 100;
   }

   protected abstract int getBaseStat(boolean flag);

   public final void setMaxEnergy(int v) {
      this.maxMana = v;
   }

   public final boolean isFriendlyTo(Unit unit, int mode) {
      if (this.kind == 1) {
         Unit2 self = (Unit2)this;
         if (GameScene.map.isPvpMode()) {
            if (mode == 1) {
               return false;
            }

            if (this == unit) {
               return true;
            }

            if (unit.kind == 1) {
               Unit2 other = (Unit2)unit;
               if (self.bonusGold > 0) {
                  if (self.bonusGold == other.bonusGold) {
                     return true;
                  }
               }
            } else if (unit.kind == 2 && ((BattleUnit)unit).typeId == 2000) {
               if (self.bonusGold <= 0) {
                  return true;
               }

               if (self.bonusGold == GameScene.map.mode) {
                  return true;
               }

               if (Game.isMultiplayer && Game.getRemainingTurns() <= 0) {
                  return true;
               }
            }
         } else if (unit.kind == 1) {
            return true;
         }
      }

      return false;
   }

   public final int getHealth() {
      return this.attackDelay;
   }

   protected abstract int computeFlatBonus(int skillId, int level);

   protected final int computeSpecialDamage(Unit unit, int categ) {
      int targetClass;
      int categoryClass;
      int myClass = 100;
      if (this.kind == 1) {
         targetClass = ((Unit2)this).getAttack();
         categoryClass = ((Unit2)this).getDefense();
         myClass = ((Unit2)this).computeAttackLevel(unit, 431, 0);
      } else {
         categoryClass = 0;
         targetClass = 0;
      }

      // Category 1 gives 100%, category 3 gives 300%.
      int categor = (categ - 1) * 100 + 100;
      targetClass += 75;
      categoryClass += 100;
      // Worked example: attack 25 and defense 0 give 100 x 100 / 10000 = 1 times myClass, then
      // scaled by the category percentage.
      return myClass * (categoryClass * targetClass) / 10000 * categor / 100;
   }

   protected final int computeAttackLevel(Unit unit, int skillId, int forceIntent) {
      int unitLevel = -1;
      if (this.kind == 1) {
         unitLevel = ((Unit2)this).getWeaponElement(forceIntent, skillId);
      }

      // Later checks override earlier ones, so effect 57 wins over all the others, and an instant
      // skill (castTime 0) overrides all of them with its school.
      int effectLevel = this.getEffectValue(36);
      if (effectLevel > 0) {
         unitLevel = effectLevel;
      }

      if (this.getEffectValue(76) > 0) {
         unitLevel = 2;
      }

      if (this.getEffectValue(77) > 0) {
         unitLevel = 1;
      }

      if (this.getEffectValue(78) > 0) {
         unitLevel = 4;
      }

      if (this.getEffectValue(79) > 0) {
         unitLevel = 3;
      }

      if (this.getEffectValue(45) > 0) {
         unitLevel = 6;
      }

      if (this.hasEffectFlag(57)) {
         unitLevel = 5;
      }

      if (skillId > 0) {
         SkillData skillData = SkillTable.getSkill(skillId);
         if (skillData == null) {
            return 0;
         }

         if (skillData.castTime == 0) unitLevel = skillData.school;
      }

      // Mode 0 or 1 records the result in attackDirection, mode 2 in tileY, and any other mode
      // stores nothing.
      if (forceIntent != 0 && forceIntent != 1) {
         if (forceIntent == 2) {
            this.tileY = unitLevel;
         }
      } else {
         this.attackDirection = unitLevel;
      }

      int resistance = Entity.getModifier(unitLevel, unit.getClassId(), unit.getArmor());
      // Negative resistance is clamped to 0.
      if (resistance < 0) {
         resistance = 0;
      }

      return resistance;
   }

   public final void addExperience(int exp) {
      this.experience += exp;
   }

   public final void queueAction(int skillId, int level, int delay) {
      // The queue holds at most 10 entries; later calls are dropped silently, as are skill ids
      // outside 1..139. The level is cut down to a byte.
      if (this.pendingCount < 10) {
         if (skillId > 0 && 140 > skillId) {
            this.pendingSkills[this.pendingCount] = (short)skillId;
            this.pendingLevels[this.pendingCount] = (byte)level;
            this.pendingDelays[this.pendingCount] = delay;
            ++this.pendingCount;
         }
      }
   }

   public final boolean isFriendOf(Unit unit) {
      return this.isFriendlyTo(unit, 0);
   }

   public final int getEnergy() {
      return this.mana;
   }

    protected static int scratchX;
    protected static int scratchY;
    protected static boolean scratchFlag;
    protected static int scratchValue;
    protected static int scratchIndex;
    protected static int scratchCount;
    protected static int scratchDamage;
    protected static int scratchHeal;
    protected static int scratchSkill;
    protected static int scratchTarget;
    protected static int scratchResult;
    protected static int scratchRange;
    protected static int scratchLevel;
    protected static int scratchBonus;
    // pairs of skill id and frame id
    private static int[][] skillFrameTable = {{465, 0}, {466, 97}, {469, 98}, {472, 99}, {475, 100}, {485, 0}, {486, 102},
            {489, 103}, {492, 104}, {495, 105}};
    private static int[] scratchBuffer = new int[5];
    protected int lastAbsorbed;
    protected int bonusAttack;
    protected int bonusDefense;
    protected int bonusMagic;
    protected int bonusSpeed;
    private int maxMp;
    private int pendingDamage;
    private int pendingHeal;
    private int mode;
    private boolean modeChangePending;
    private int damageCount;
    private int damageTotal;
    private Entity skillTarget;
    private int skillTargetX;
    private int skillTargetY;
    private boolean skillCritical;
    private boolean skillForced;
    private int skillTimer;
    private int skillDelay;
    private int currentSkill;
    private int skillLevel;
    protected int tutorialState;
    private short[] eventTypes = new short[10];
    private short[] eventValues = new short[10];
    private int[] cooldowns = new int[10];
    private int[] equipmentSlots = new int[6];

    protected final int getAttackBonus(int amount, int aura, int uid) {
        int bonus;
        if (kind == 1) {
            bonus = ((Unit2) this).getAuraBonus(uid);
        } else {
            bonus = 0;
        }
        // For example, aura 3 adds (3-1)*15+15 = 45.
        if (amount == 604 && aura > 0) {
            bonus += (aura - 1) * 15 + 15;
        }
        if (kind == 1) {
            int effectiveLevel = ((Unit2) this).getEffectiveLevel();
            if (effectiveLevel > 0) {
                bonus = effectiveLevel * 3 + bonus;
            }
        }
        if (kind == 1 && amount <= 0 && mana > 0) {
            Item item = Unit2.equippedItem(8);
            if (item != null && item.getItemId() == 1258) {
                bonus += item.getQuality() * 3 + 5;
            }
        }
        // These skill ids always return 0 and discard every bonus added above.
        if (amount == 566) {
            bonus = 0;
        } else if (amount == 564) {
            bonus = 0;
        } else if (amount == 270) {
            bonus = 0;
        }
        return bonus;
    }

    protected final int calcStrikePower(Unit target, int level) {
        int modifier = 100;
        int strength;
        int dexterity;
        if (kind == 1) {
            strength = ((Unit2) this).getStrength(false, false);
            dexterity = ((Unit2) this).getDexterity();
            modifier = ((Unit2) this).getSkillModifier(target, 437, 0);
        } else {
            dexterity = 0;
            strength = 0;
        }
        int levelRate = (level - 1) * 100 + 100;
        int strengthRate = strength / 2 + 50;
        dexterity += 100;
        // Integer division runs left to right, so precision is lost at each step. For example,
        // strength 40, dexterity 20, level 3 and modifier 100 give strengthRate 70 and dexterity
        // 120. That makes 100*8400/10000 = 84, then 84*300/100 = 252. A unit whose unitKind is not
        // 1 still gets 50 per level from the base terms.
        return modifier * (dexterity * strengthRate) / 10000 * levelRate / 100;
    }

    protected final void setMode(int mode) {
        // The damage counters reset only when the mode actually changes. Setting the same mode
        // again keeps them.
        if (this.mode != mode) {
            this.mode = mode;
            damageCount = 0;
            damageTotal = 0;
        }
    }

    public final boolean canReachTile(int x, int y) {
        return 3 <= countUnitsOfType(304) ? false : SkillTable.getRangeFactor(getTileX(), getTileY(), x, y) != 0;
    }

    public final int getMaxHp() {
        return maxHp;
    }

    protected abstract int computeValue(int source, int target, int element);

    protected final int calcHeavyStrikePower(Unit target, int level) {
        int modifier = 100;
        int strength;
        int dexterity;
        if (kind == 1) {
            strength = ((Unit2) this).getStrength(false, false);
            dexterity = ((Unit2) this).getDexterity();
            modifier = ((Unit2) this).getSkillModifier(target, 438, 0);
        } else {
            dexterity = 0;
            strength = 0;
        }
        int levelRate = (level - 1) * 100 + 100;
        // This matches calcStrikePower except the strength base is 75 instead of 50. With zero
        // stats that gives 75 per level instead of 50.
        int strengthRate = strength / 2 + 75;
        dexterity += 100;
        return modifier * (dexterity * strengthRate) / 10000 * levelRate / 100;
    }

    protected final void recordDamage(int amount) {
        damageCount++;
        damageTotal += amount;
    }

    public final boolean isTileReachable(int target, int value) {
        return GameScene.isCutscene() ? false
                : 3 <= countUnitsOfType(336) ? false
                : SkillTable.getRangeFactor(getTileX(), getTileY(), target, value) != 0;
    }

    public final int getMaxMp() {
        return maxMp;
    }

    protected final int calcPhysicalDamage(Unit target, int level) {
        int attackPower = kind == 1 ? ((Unit2) this).getMulDamage(false, false, target.getWeaponType())
                : kind == 2 ? ((BattleUnit) this).getAttackPower() : 0;
        int flatBonus = kind == 1 ? ((Unit2) this).getFlatDamageBonus() : 0;
        int defenseRate = target.getDefenseRate(0);
        int elementDefense = target.getElementDefense(getWeaponType(), 0);
        int levelRate = level * 40 + 100;
        int modifier;
        if (kind == 1) {
            modifier = ((Unit2) this).getSkillModifier(target, 267, 0);
        } else {
            modifier = 100;
        }
        int attack = getAttack();
        int blockRate = target.getBlockRate();
        int armor = target.getArmor();
        // The modifier scales each of the two parts and then the sum once more. The weapon part is
        // reduced by defenseRate as a percentage and then by elementDefense. The attack part is
        // reduced by blockRate as a percentage and then by armor. Either part can go negative, so
        // the result is not clamped here.
        return modifier * ((attackPower * (100 - defenseRate) / 100 - elementDefense + flatBonus) * levelRate / 100 * modifier / 100
                + ((100 - blockRate) * attack / 100 - armor) * levelRate / 100 * modifier / 100) / 100;
    }

    protected abstract void applyHit(int amount);

    protected final void tryInflictStatus(Unit target) {
        int level = getEffectValue(57);
        if (level > 0) {
            // The level is raised by one before use, so level 1 gives a chance of (2/2+2)*100 =
            // 300 out of 10000. A duration of 0 or less never applies the status.
            level++;
            int chance = calcHitChance((level / 2 + 2) * 100, target);
            int duration = scaleByArmor(30000, target);
            if (duration > 0 && Game.random.nextInt(10000) < chance) {
                target.queueAction(8, 1, duration);
            }
        }
    }

    protected final int calcBurstDamage(Unit target) {
        return (kind == 1 ? ((Unit2) this).getSkillModifier(target, 510, 0) : 100) * (getAttack() * 145 / 100) / 100;
    }

    protected final int calcPierceDamage(Unit target, int level) {
        int modifier = 100;
        int pierce;
        if (kind == 1) {
            pierce = ((Unit2) this).getPierceBonus();
            modifier = ((Unit2) this).getSkillModifier(target, 465, 0);
        } else {
            pierce = 0;
        }
        boolean immune = target.hasTargetInRange(312, 0);
        int damage;
        if (immune || target.hasTargetInRange(548, 0)) {
            damage = 0;
        } else {
            pierce += 10;
            // Pierce gets a base of 10 before scaling. For example, pierce 0, level 3 and modifier
            // 100 give 100*(10*3+30)/100 = 60.
            damage = modifier * (pierce * level + 30) / 100;
            int absorbed = target.getBarrier();
            if (absorbed > 0) {
                // The barrier takes at most the whole hit. After this cap the damage left over is
                // zero or more.
                if (absorbed >= damage) {
                    absorbed = damage;
                }
                damage -= absorbed;
                if (damage < 0) {
                    damage = 0;
                }
            } else {
                absorbed = 0;
            }
            // Only the local unit spends its barrier and records lastAbsorbed. Other units still
            // take the reduced damage but keep their barrier.
            if (target == SyncWorker.currentSlotRecord() && absorbed > 0) {
                ((Unit2) target).absorbShieldHit(absorbed);
                lastAbsorbed = absorbed;
            }
        }
        return damage;
    }

    // applies the damage and healing queued since the last update
    protected final void applyPendingHp() {
        if (kind == 1) {
            if (pendingDamage > 0) {
                // HP is clamped at 0. The loss reported is the HP actually lost, not the raw
                // pending damage.
                int oldHp = this.attackDelay;
                this.attackDelay -= pendingDamage;
                pendingDamage = 0;
                if (this.attackDelay <= 0) {
                    this.attackDelay = 0;
                }
                int lost = oldHp - this.attackDelay;
                // Only the unit matching this client reports its loss. When unitKind is 1,
                // pendingHeal is not applied here and stays queued.
                if (id == SyncWorker.clientId) {
                    GameScene.game.reportHpLoss(lost, GameScene.game.getSequence());
                }
            }
        } else if (kind == 2) {
            if (pendingDamage > 0) {
                int oldHp = this.attackDelay;
                // Each popup has to open before the HP change and close after its amount is added.
                GameScene.lockDamage(id);
                this.attackDelay -= pendingDamage;
                if (this.attackDelay <= 0) {
                    this.attackDelay = 0;
                }
                pendingDamage = 0;
                int lost = oldHp - this.attackDelay;
                GameScene.addDamage(id, lost);
                GameScene.unlockDamage(id);
            }
            if (pendingHeal > 0) {
                int oldHp = this.attackDelay;
                GameScene.lockHeal(id);
                this.attackDelay += pendingHeal;
                // Healing is capped at maxHp, so the popup shows only the HP actually restored.
                if (this.attackDelay > maxHp) {
                    this.attackDelay = maxHp;
                }
                pendingHeal = 0;
                int healed = this.attackDelay - oldHp;
                GameScene.addHeal(id, healed);
                GameScene.unlockHeal(id);
            }
        }
    }

    protected abstract boolean hasCondition(int condition);

    public final int getMode() {
        return mode;
    }

    protected final int calcMagicDamage(Unit target) {
        int modifier = 100;
        int dexterity;
        int strength;
        int passiveLevel;
        if (kind == 1) {
            strength = ((Unit2) this).getStrength(false, false);
            dexterity = ((Unit2) this).getDexterity();
            passiveLevel = ((Unit2) this).getUpgradeLevel(444);
            modifier = ((Unit2) this).getSkillModifier(target, 443, 0);
        } else {
            passiveLevel = 0;
            dexterity = 0;
            strength = 0;
        }
        int strengthPart = strength / 10;
        // For example, passive level 2, dexterity 30, strength 40 and modifier 100 give 12 +
        // (15+4)*2 + 80 = 130.
        return modifier * (passiveLevel * 6 + (dexterity / 2 + strengthPart) * 2 + 80) / 100;
    }

    protected final int calcRangedDamage(Unit target, int level) {
        int attackPower = kind == 1 ? ((Unit2) this).getMulDamage(false, false, target.getWeaponType())
                : kind == 2 ? ((BattleUnit) this).getAttackPower() : 0;
        int slayerRate = kind == 1 ? ((Unit2) this).getSlayerRate() : 0;
        int slayerBonus = kind == 1 ? ((Unit2) this).getSlayerBonus(target.getClassId()) : 0;
        int elementDefense = target.getElementDefense(getWeaponType(), 0);
        int flatBonus = kind == 1 ? ((Unit2) this).getFlatDamageBonus() : 0;
        // At level 1 the rate is 100, and each further level adds 50 percent.
        int levelRate = (level - 1) * 50 + 100;
        return (slayerBonus * slayerRate / 100 + attackPower - elementDefense + flatBonus) * levelRate / 100;
    }

    protected final int calcFixedDamage(Unit target) {
        return (kind == 1 ? ((Unit2) this).getSkillModifier(target, 533, 0) : 100) * 40 / 100;
    }

    protected final int getSkillMultiplier(Unit target, int skillId) {
        return skillId == 604 ? getSkillModifier(target, skillId, 0) : 100;
    }

    protected final void scheduleModeReset() {
        modeChangePending = true;
        pendingMode = 0;
    }

    public final boolean canPlaceAt(int x, int y) {
        boolean result;
        // Placement is refused while three or more units of type 512 exist.
        if (3 <= countUnitsOfType(512)) {
            result = false;
        } else {
            if (!isBlockedByGroundEffect(x, y, 1)) {
                HashIndex units = GameScene.map.entityList;
                int cursor = units.allocate();
                Unit2 unit = (Unit2) units.findEntry(cursor, 1);
                int adjacent;
                while (true) {
                    if (unit == null) {
                        // Every exit from the loop must call release on the cursor taken from
                        // allocate.
                        units.release(cursor);
                        adjacent = 0;
                        break;
                    }
                    if (!unit.isAlive()) {
                        unit = (Unit2) units.findEntry(cursor, 1);
                        continue;
                    }
                    int offsetX = unit.getTileX() - x;
                    int offsetY = unit.getTileY() - y;
                    // The check covers the 3x3 block around the tile, including the tile itself.
                    // Any living unit there blocks placement.
                    if ((MathUtils.absInt(offsetX) <= 1 && MathUtils.absInt(offsetY) <= 1 ? 1 : 0) == 1) {
                        units.release(cursor);
                        adjacent = 1;
                        break;
                    }
                    unit = (Unit2) units.findEntry(cursor, 1);
                }
                if (adjacent == 1) {
                    return false;
                }
                for (int index = 0; index < GameScene.map.hitBoxCount; index++) {
                    int obstacleX = GameScene.map.hitBoxCentres[index][0];
                    int obstacleY = GameScene.map.hitBoxCentres[index][1];
                    // This rejects any tile within 4 of an obstacle on both axes, which is a 9x9
                    // square.
                    if (obstacleX - 4 <= x) {
                        obstacleX += 4;
                        if (x <= obstacleX && obstacleY - 4 <= y && y <= obstacleY + 4) {
                            return false;
                        }
                    }
                }
                return true;
            }
            result = false;
        }
        return result;
    }

    protected final int calcHpRatioDamage(Unit target) {
        return hp * getSkillModifier(target, 804, 0) / 100;
    }

    protected final void applyScheduledMode() {
        if (modeChangePending) {
            // A scheduled reset always switches to mode 0. Through setMode this clears the
            // counters only if the mode was not already 0.
            setMode(pendingMode);
            modeChangePending = false;
        }
    }

    public final boolean isTargetable(int hitCount, int missCount) {
        return 5 <= countUnitsOfType(330) ? false : isTileFree(hitCount, missCount);
    }

    public final int getDamageTotal() {
        return damageTotal;
    }

    public final int getDamageCount() {
        return damageCount;
    }

    protected final boolean isAtMapPosition() {
        return cellX == mapX && cellY == mapY;
    }

    public final void updateReady() {
        if (kind == 1 && hasEffectFlag(75) && ((Unit2) this).getKind() != 13) {
            actionReady = false;
        } else {
            actionReady = true;
        }
    }

    protected final boolean tryFireSkill() {
        boolean fired;
        // The ready flag is used up on every call that gets past this check, even when the skill
        // does not fire.
        if (!actionReady) {
            fired = false;
        } else {
            actionReady = false;
            int skillId = this.currentSkill;
            if (skillId > 0 && SkillTable.getSkill(skillId).castTime == 0) {
                if (!GameScene.isCutscene() && isBusy()) {
                    fired = false;
                } else {
                    resetTurnState2();
                    fired = true;
                }
            } else {
                fired = false;
            }
        }
        return fired;
    }

    protected final void updateEffect() {
        // The effect stays up while the mode is 4 or a skill is pending. Otherwise it is stopped
        // and released, and created again when needed.
        if (mode != 4 && currentSkill <= 0) {
            if (effectHandle != null) {
                effectHandle.stop();
                effectHandle = null;
            }
        } else if (effectHandle == null) {
            effectHandle = GameScene.map.spawnEffect(2, 20001);
            if (effectHandle != null) {
                effectHandle.setLoop(true);
                effectHandle.freeze();
                effectHandle.setFrame(ownerId);
            }
        }
    }

    public abstract int getStat(int index);

    protected final void logAction(int actionId) {
        String s = SkillTable.getSkillName(actionId);
        String skillName = null;
        if (kind == 1) {
            skillName = label;
        } else if (kind == 2) {
            skillName = BattleUnit.getName(((BattleUnit) this).typeId);
        }
        if (skillName != null && s != null) {
            GameScene.player.showMessage(skillName + " \u306e " + s);
        }
    }

    protected final boolean tickSkill(int amount) {
        int expired;
        if (currentSkill > 0) {
            skillTimer += amount;
            // The skill fires only once the timer is strictly greater than the delay.
            if (skillDelay < skillTimer) {
                expired = 1;
            } else {
                expired = 0;
            }
        } else {
            expired = 0;
        }
        boolean fired;
        if (expired == 1) {
            applyAction(currentSkill, skillLevel, skillTarget, 0, skillTargetX, skillTargetY, true, skillCritical, skillForced, false);
            resetTurnState2();
            fired = true;
        } else {
            fired = false;
        }
        return fired;
    }

    protected final void flashHealed(int amount) {
        // These are ARGB colour ints: -16711936 is opaque green and -65536 is opaque red.
        queueEvent(amount, -16711936);
        applyHit(amount);
    }

    public final boolean isInAttackRange(int x, int y) {
        return findPath((SpriteData[]) null, x, y);
    }

    protected final void flashDamaged(int amount) {
        if (kind == 1) {
            Unit2 player = (Unit2) this;
            player.queueEvent(amount, -65536);
            player.addEnergy(amount);
        }
    }

    public final boolean isPathClear(int x, int y) {
        return 3 <= countUnitsOfType(764) ? false : isBlockedByGroundEffect(x, y, 1) ? false : !isObjectNearby(x, y);
    }

    public final void useItem(int id) {
        SkillData skill = SkillTable.getSkill(id);
        if (skill.rangeMin > 0) {
            playEffect(skill.rangeMin, position);
            GameScene.game.sendEffect(kind, id, skill.rangeMin, 1);
        }
        Game.playSound(11);
    }

    public final void setFlagValue(int index, int value) {
        if (statusEffects[index] != value) {
            statusEffects[index] = (byte) value;
            if (this == SyncWorker.currentSlotRecord()) {
                // Only the local unit clears its status icon cache entry, so the icon is rebuilt
                // for the new value.
                Game.statusIcons[index] = 0;
            }
        }
    }

    protected abstract int getElementDefense(int element, int type);

    protected final void enqueueEffect(int type, int value) {
        if (type == 1 || type == 2) {
            // The queue has ten slots, and type 0 marks a free one. Types other than 1 and 2 are
            // ignored. When all slots are taken, the event is dropped without notice.
            for (int index = 0; index < 10; index++) {
                if (eventTypes[index] == 0) {
                    eventTypes[index] = (short) type;
                    eventValues[index] = (short) value;
                    return;
                }
            }
        }
    }
    /** Called on the target of every hit that dealt damage. */
    public abstract void onDeath();

    protected abstract int getSkillPower(int skillId);

    protected final void registerAttacker(Unit attacker) {
        this.lastAttacker = attacker;
        this.lastAttackerType = attacker.kind;
        this.lastAttackerId = attacker.id;
    }

    /** Drops the queued action and stops the one being cast. */
    public final void cancelAction() {
        clearPendingAction();
        this.castSkillId = 0;
        this.castSkillLevel = 0;
        this.castTarget = null;
        this.castElapsed = 0;
        this.castDuration = 0;
    }

    /**
     * Player and monster pairs only: the target keeps the attacker as its combat partner, which
     * status 68 redirects hits to (combatTarget is the kind, targetIndex the id).
     */
    protected static void pairCombatants(Unit attacker, Unit target) {
        if (attacker.kind == 1) {
            if (target.kind == 2) {
                target.combatTarget = attacker.kind;
                target.targetIndex = attacker.id;
            }
        } else if (attacker.kind == 2 && target.kind == 1) {
            target.combatTarget = attacker.kind;
            target.targetIndex = attacker.id;
        }
    }
    public final int getLevel() {
        return this.level;
    }

    /** Monster class or player race; class 9 monsters take only fixed damage from area ticks. */
    public abstract int getClassId();

    /** Weapon type of a player, element of a monster. */
    public abstract int getWeaponType();

    public abstract int getArmor();

    public abstract int getEvasion();
    /** Uses up count of item itemId from the local player's inventory; other units have nothing to pay. */
    protected final boolean consumeItem(int itemId, int count) {
        if (this != SyncWorker.currentSlotRecord()) {
            return true;
        }
        int slot = GameState.findItemSlot(itemId);
        return slot >= 0 && Game.state.consumeItem(slot, count);
    }

    /** Drops finished task index, moving the later tasks down one place. */
    private boolean removeTask(int index) {
        if (index < 0 || this.taskCount <= index) {
            return false;
        }
        for (int i = index; i < this.taskCount - 1; i++) {
            this.taskStartTime[i] = this.taskStartTime[i + 1];
            this.taskDuration[i] = this.taskDuration[i + 1];
            this.taskSkillId[i] = this.taskSkillId[i + 1];
            this.taskLevel[i] = this.taskLevel[i + 1];
            this.taskTarget[i] = this.taskTarget[i + 1];
            this.taskParamX[i] = this.taskParamX[i + 1];
            this.taskParamY[i] = this.taskParamY[i + 1];
            this.taskState[i] = this.taskState[i + 1];
            this.taskElapsed[i] = this.taskElapsed[i + 1];
        }
        this.taskCount--;
        this.taskTarget[this.taskCount] = null;
        return true;
    }
    /** Sets the tile the unit walks to. */
    protected final void setTargetTile(int x, int y) {
        this.mapX = x;
        this.mapY = y;
    }
    public abstract void addEnergy(int amount);
    /** Adds a timed task for skillId: its effect fires on the first tick and the task ends after duration ms. */
    protected final void scheduleAction(int skillId, int duration, Unit target) {
        if (this.taskCount < 20) {
            int i = this.taskCount;
            this.taskStartTime[i] = System.currentTimeMillis();
            this.taskDuration[i] = duration;
            this.taskSkillId[i] = (short) skillId;
            this.taskLevel[i] = 0;
            this.taskTarget[i] = target;
            this.taskParamX[i] = 0;
            this.taskParamY[i] = 0;
            this.taskState[i] = 0;
            this.taskElapsed[i] = 0;
            this.taskCount++;
        }
    }
    public abstract int getVitality();
    /** Milliseconds that frames last at the target frame rate. */
    private static int getFrameDelay(int frames) {
        return frames * GameView.frameDelayMs;
    }

    /** Health as a percentage of the maximum; 0 when the maximum is not set. */
    protected final int getHpPercent() {
        int max = getMaxHp();
        return max > 0 ? getHealth() * 100 / max : 0;
    }
    /** Drops delayed entry index, moving the later entries down one place. */
    private boolean removeDelayed(int index) {
        if (index < 0 || this.delayedCount <= index) {
            return false;
        }
        for (int i = index; i < this.delayedCount - 1; i++) {
            this.delayedTime[i] = this.delayedTime[i + 1];
            this.delayedValue[i] = this.delayedValue[i + 1];
            this.delayedKind[i] = this.delayedKind[i + 1];
            this.delayedRefresh[i] = this.delayedRefresh[i + 1];
            this.delayedParam[i] = this.delayedParam[i + 1];
            this.delayedState[i] = this.delayedState[i + 1];
            this.delayedFrames[i] = this.delayedFrames[i + 1];
            this.delayedSource[i] = this.delayedSource[i + 1];
        }
        this.delayedCount--;
        this.delayedSource[this.delayedCount] = null;
        return true;
    }

    private void clearTrail(int index) {
        this.trailActive[index] = false;
        this.trailStepEffects[index] = 0;
        this.trailEndEffects[index] = 0;
        this.trailSteps[index] = 0;
        this.trailStepsDone[index] = 0;
        this.trailStartTimes[index] = 0L;
        this.trailStepParams[index] = 0L;
        this.trailEndTimes[index] = 0L;
    }

    /** Plays one step effect of a trail at point; a positive duration ends it after that many ms. */
    private static void applyTrailAction(int effectId, Vector3 point, long duration) {
        Walker walker = playEffect(effectId, point);
        if (walker != null && duration > 0L) {
            walker.setDeadline(System.currentTimeMillis() + duration);
        }
    }
    /** False during the movement lock that a warp sets. */
    private boolean canMove() {
        return this.moveLockUntil <= System.currentTimeMillis();
    }
    public abstract boolean isBusy();
    /** Percentage that skillId deals against target (100 when nothing changes it). */
    protected abstract int getSkillModifier(Unit target, int skillId, int mode);
    /** Percentage of a hit that the unit's defence takes off. */
    public abstract int getDefenseRate(int mode);

    public abstract int getBlockRate();

    /** Damage that the unit's barrier can still absorb. */
    public abstract int getBarrier();

    public abstract int getLevelOffset();

    public abstract int getAccuracy();

    protected abstract int getMinDamage(boolean critical);

    protected abstract int getMaxDamage(boolean critical);

    /** Turns the flash mark of skillId on or off in the five flash slots that applyAction checks. */
    public final void setFlag(int skillId, boolean on) {
        int free = -1;
        for (int i = 0; i < 5; i++) {
            if (activeIds[i] == skillId) {
                flashActive[i] = on;
                return;
            }
            if (free < 0 && !flashActive[i]) {
                free = i;
            }
        }
        if (on && free >= 0) {
            activeIds[free] = skillId;
            flashActive[free] = true;
        }
    }

    /** Level at which the partner knows skillId; getUpgradeLevel answers only for the local player. */
    private static int getPartnerSkillLevel(Unit2 partner, int skillId) {
        return partner.getUpgradeLevel(skillId);
    }

    /** Stage of skill 235: the tile distance from the attacker to the target, 1 when adjacent. */
    private static int getComboStage(Unit attacker, Unit target) {
        return PathFinder.chebyshevDistance(attacker.getTileX(), attacker.getTileY(), target.getTileX(), target.getTileY());
    }

    /** Shows effect effectId on this unit and sends it to the others with the given mode. */
    private void playStatusEffect(int effectId, int mode) {
        playEffect(effectId, position);
        GameScene.game.sendEffect(kind, id, effectId, mode);
    }

    /** Drops the current path and destination, so the unit stops on its tile. */
    protected final void stopMoving() {
        stats.mapX = 0;
        stats.mapY = 0;
        mapX = cellX;
        mapY = cellY;
    }

    /** Barrier of the status 46 shield at level: 10% of the maximum health plus 2% per level. */
    protected final int computeShield(int level) {
        return getMaxHp() * (level * 2 + 10) / 100;
    }

    /** Cast time percentage of skillId before statuses: every 3 points of dexterity take off 2. */
    protected final int getCastRate(int skillId) {
        int dexterity;
        if (kind == 1) {
            dexterity = ((Unit2) this).getDexterity();
        } else if (kind == 2) {
            ItemData data = BattleUnit.getMonsterData(((BattleUnit) this).typeId);
            dexterity = data == null ? 0 : data.dexterity;
        } else {
            dexterity = 0;
        }
        int rate = 100 - dexterity * 2 / 3;
        return rate < 0 ? 0 : rate;
    }

    /** Base attack delay of the unit: the player's weapon and class delay; monsters have none here. */
    private int getBaseDelay() {
        return kind == 1 ? ((Unit2) this).getAttackSpeed(false, false) : 0;
    }

    /** Attack delay cut in percent from the player's equipment and skills; other units have none. */
    private int getDelayReduction() {
        return kind == 1 ? ((Unit2) this).getAttackSpeedBonus() : 0;
    }

    /**
     * Family of the unit, the key of item stat 30 against it (2 gives skill 233 three hits, 1 two).
     * No unit data in the tree carries it, so every unit is family 0.
     */
    public int getFamily() {
        return 0;
    }

    /** Flat defence bonus for key from the unit's equipment; no such bonus is in the tree's data, so 0. */
    protected int getBonus(int key, int mode) {
        return 0;
    }

    /** Element of the unit: the defending element that Entity.getModifier takes. */
    public final int getElement() {
        return getClassId();
    }

    /** Monster type id of a kind 2 unit; 0 for every other unit. */
    public final int getTypeId() {
        return kind == 2 ? ((BattleUnit) this).typeId : 0;
    }

    /** Category of a monster's data, the key of the item bonuses against it; players carry none (0). */
    public int getCategory() {
        if (kind == 2) {
            ItemData data = BattleUnit.getMonsterData(((BattleUnit) this).typeId);
            return data == null ? 0 : data.category;
        }
        return 0;
    }

    /** Trait of the unit, the key of item stat 88 against it; no unit data in the tree carries one, so 0. */
    public int getTrait() {
        return 0;
    }

    /** Percentage that a hit from range tiles away loses against the unit; nothing in the tree changes it. */
    public int distanceModifier(int range) {
        return 0;
    }

    /** Percentage of a hit that passes the unit's guard; no unit data in the tree lowers it. */
    public int getGuard() {
        return 100;
    }

    /**
     * Percentage that the unit cuts off a hit by direction, element and range, after its defence
     * rate (getDefenseRate) has been taken off; no unit data in the tree carries one, so none.
     */
    public int calcDefenseRate(int direction, int element, int stat, int mode, int range) {
        return 0;
    }

    /** Percentage of an attack of element that the unit's element takes off, by Entity.getModifier. */
    public int calcScale(int direction, int element, int mode) {
        return 100 - Entity.getModifier(element, getElement(), getArmor());
    }

    /** True under status 71 (skill 268): a hit then marks flash 268, which cancels the unit's next action. */
    public final boolean isReflecting() {
        return hasEffectFlag(71);
    }

    /** Level of status index; statuses have no preview copy, so preview reads the same levels. */
    public final int getEffectValue(int index, boolean preview) {
        return getEffectValue(index);
    }

    public final void setHealth(int health) {
        this.attackDelay = health;
    }

    /** True when tile (x, y) of map mapId is on this unit's map and within its view range. */
    protected final boolean isWithinRange(int mapId, int x, int y) {
        int range = kind == 1 ? ((Unit2) this).getViewRange() : 0;
        return mapId == this.mapId && PathFinder.chebyshevDistance(getTileX(), getTileY(), x, y) <= range;
    }
}
