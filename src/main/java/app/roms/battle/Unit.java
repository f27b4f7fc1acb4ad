package app.roms.battle;

import app.roms.game.Game;
import app.roms.game.GameScene;
import app.roms.scene.MathUtils;
import app.roms.scene.Vector3;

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
    private static int[] slotIds = new int[32];
    private static int[] slotLevels = new int[32];
    private static int[] slotTimes = new int[32];
    private static int[] slotTargets = new int[32];
    private static int[] slotFlags = new int[32];
    private static boolean[] pendingActive = new boolean[5];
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
    protected int hitResult;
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
    private int attackCooldown;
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
    private int maxHp;
    private int defense;
    private int damageTaken;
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
    private int actionPending;
    private int actionStartTime;
    private boolean isMoving;
    private boolean actionReady;
    private boolean actionDone;
    public int mp;
    private int comboStep;
    private int comboTimer;
    private int cacheIndex;
    private boolean cacheDirty;
    private Entity lastAttacker;
    private int lastAttackerType;
    private int lastAttackerId;
    private boolean stunned;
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
    public StatBlock stats = new StatBlock();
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
    private int[] auraIds = new int[3];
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
    private int[] summonIds = new int[6];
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
    private StatBlock[] savedStats = new StatBlock[1];
    private StatBlock baseStats = new StatBlock();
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
        this.applyEffect307(target);
        this.queueAttack(307, level, target, 0, 0, 500, 0, 0);
    }

    private static void playEffect765(Unit target) {
        applyEffect(SkillTable.getSkill(765).effectId, target.position);
        Game.playSound(10);
    }

    private void castSkill436(int x, int y, int z) {
        // Same formula as castSkill435, with the first argument acting as the level: x = 2 gives
        // 120000.
        this.castArea(436, x, 1, 150000 - (x - 1) * 30000, y, z, 0, 0);
    }

    private void useSkill407(int level, Unit target) {
        this.logAction(407);
        this.prepareSkill407();
        this.healthRegen = this.getSkillPower(407);
        this.onRespawn();
        this.applyHitDetailed(target, 407, level, hitType, 0);
        this.applyHit(target, this.getTick(), this.attackDirection, 407);
        // Everything inside applies only when the hit produced a positive attackRange2. The action
        // and hit records below are written either way.
        if (this.attackRange2 > 0) {
            target.onDeath();
            if (tryInteract(this, target, this.attackRange2, 407, level)) {
                this.onHitLanded();
                this.onStatChange();
            }
            markCounterTarget(this, target);
            resolveInteraction(this, target);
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
        GameScene.game.recordAction(tick, this.unitType, this.unitId, target.unitType, target.unitId, 407, level, 0, 0, 0);
        GameScene.game.recordHit(tick, this.unitType, this.unitId, target.unitType, target.unitId, this.attackMode, 407, level, 0, false, this.attackDirection, this.attackRange2, hitResult, true);
    }

    private void castSkill437(int x, int y, int z) {
        // 25000 at level 1, minus 5000 per level: level 4 gives 10000.
        this.castArea(437, x, 1, 25000 - (x - 1) * 5000, y, z, 0, 0);
    }

    private void useSkill408(int level, Unit target) {
        this.logAction(408);
        this.prepareSkill408();
        this.healthRegen = this.getSkillPower(408);
        this.onRespawn();
        this.applyHitDetailed(target, 408, level, hitType, 0);
        this.applyHit(target, this.getTick(), this.attackDirection, 408);
        if (this.attackRange2 > 0) {
            target.onDeath();
            if (tryInteract(this, target, this.attackRange2, 408, level)) {
                this.onHitLanded();
                this.onStatChange();
            }
            markCounterTarget(this, target);
            resolveInteraction(this, target);
            applyMutualEffect(this, target);
            pairCombatants(this, target);
            // Base chance of 1400 at level 1, plus 400 per level: level 3 gives 2200 (22%) before
            // scaling.
            int rateA = scaleByEvasion(((level - 1) * 4 + 14) * 100, target);
            int rateB = scaleByResist(30000, target);
            if (rateB > 0 && Game.random.nextInt(10000) < rateA) {
                target.queueAction(7, 1, rateB);
            }
        }
        int tick = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
        GameScene.game.recordAction(tick, this.unitType, this.unitId, target.unitType, target.unitId, 408, level, 0, 0, 0);
        GameScene.game.recordHit(tick, this.unitType, this.unitId, target.unitType, target.unitId, this.attackMode, 408, level, 0, false, this.attackDirection, this.attackRange2, hitResult, true);
    }

    private void castSkill432(int x, int y, int z) {
        // 250000 minus 50000 per level above 1: level 3 gives 150000.
        this.castArea(432, x, 1, 250000 - 50000 * (x - 1), y, z, 0, 0);
    }

    private void useSkill447(int level, Unit target) {
        this.logAction(447);
        this.prepareSkill447();
        this.applyHitDetailed(target, 447, level, hitType, 0);
        this.applyHit(target, this.getTick(), this.attackDirection, 447);
        if (this.attackRange2 > 0) {
            target.onDeath();
            target.changeTile(SkillTable.getFacing(this.getX(), this.getY(), target.getX(), target.getY()), 3);
            if (tryInteract(this, target, this.attackRange2, 447, level)) {
                this.onHitLanded();
                this.onStatChange();
            }
            markCounterTarget(this, target);
            resolveInteraction(this, target);
            applyMutualEffect(this, target);
            pairCombatants(this, target);
        }
        int tick = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
        GameScene.game.recordAction(tick, this.unitType, this.unitId, target.unitType, target.unitId, 447, level, 0, 0, 0);
        GameScene.game.recordHit(tick, this.unitType, this.unitId, target.unitType, target.unitId, this.attackMode, 447, level, 0, false, this.attackDirection, this.attackRange2, hitResult, true);
    }

    private void castSkill434(int x, int y, int z) {
        // Uses area mode 2 where the neighbouring casts use 1. Duration is 200000 minus 40000 per
        // level: level 2 gives 160000.
        this.castArea(434, x, 2, 200000 - 40000 * (x - 1), y, z, 0, 0);
    }

    private void useSkill406(int level, Unit target) {
        this.logAction(406);
        this.prepareSkill406();
        this.applyHitDetailed(target, 406, level, hitType, 0);
        this.applyHit(target, this.getTick(), this.attackDirection, 406);
        if (this.attackRange2 > 0) {
            target.onDeath();
            int facing = SkillTable.getFacing(this.getX(), this.getY(), target.getX(), target.getY());
            // A negative facing is skipped here. useSkill447 passes the facing to changeTile
            // without this check.
            if (facing >= 0) {
                target.changeTile(facing, 3);
            }
            if (tryInteract(this, target, this.attackRange2, 406, level)) {
                this.onHitLanded();
                this.onStatChange();
            }
            markCounterTarget(this, target);
            resolveInteraction(this, target);
            applyMutualEffect(this, target);
            pairCombatants(this, target);
        }
        int tick = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
        GameScene.game.recordAction(tick, this.unitType, this.unitId, target.unitType, target.unitId, 406, level, 0, 0, 0);
        GameScene.game.recordHit(tick, this.unitType, this.unitId, target.unitType, target.unitId, this.attackMode, 406, level, 0, false, this.attackDirection, this.attackRange2, hitResult, true);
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
        GameScene.game.recordAction(tick, this.unitType, this.unitId, target.unitType, target.unitId, 635, level, 0, 0, 0);
        HashIndex index = GameScene.cursor.units;
        int slot = this.getListSlot();
        int originX = target.getX();
        int originY = target.getY();
        // The id from allocate() must be passed to release() once the loop ends. Every branch
        // advances through findEntry before continuing, so the loop always reaches release().
        int first = index.allocate();
        Unit other = (Unit) index.findEntry(first, slot);
        // Hit every eligible unit on the tiles around the target.
        while (other != null) {
            // For unitType 2 only the unit returned by SyncWorker.currentSlotRecord() is
            // considered. Every other entry is skipped, but the cursor still advances.
            if (this.unitType == 2 && other != SyncWorker.currentSlotRecord()) {
                other = (Unit) index.findEntry(first, slot);
                continue;
            }
            if (!other.isActive()) {
                other = (Unit) index.findEntry(first, slot);
                continue;
            }
            // Units for which isHostileTo(other, 0) is true are skipped. Only non-hostile units
            // around the target take this hit.
            if (this.isHostileTo(other, 0)) {
                other = (Unit) index.findEntry(first, slot);
                continue;
            }
            int dx = other.getX() - originX;
            int dy = other.getY() - originY;
            // Chebyshev distance of at most 1 means the target's tile plus the eight tiles around
            // it, a 3x3 block. A unit at dx = 1, dy = -1 is hit; one at dx = 2 is not.
            if (1 >= MathUtils.absInt(dx) && 1 >= MathUtils.absInt(dy)) {
                this.applyHitDetailed(other, 635, level, 0, 0);
                this.applyHit(other, this.getTick(), this.attackDirection, 635);
                other.onDeath();
                if (this.attackRange2 > 0) {
                    if (tryInteract(this, other, this.attackRange2, 635, level)) {
                        this.onHitLanded();
                        this.onStatChange();
                    }
                    markCounterTarget(this, other);
                    resolveInteraction(this, other);
                    applyMutualEffect(this, other);
                    pairCombatants(this, other);
                }
                GameScene.game.recordHit(tick, this.unitType, this.unitId, other.unitType, other.unitId, this.attackMode, 635, level, 0, false, this.attackDirection, this.attackRange2, hitResult, true);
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
        return slotIds[index];
    }

    private void playHitFeedback(int code, int extra) {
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
            messageId = this.unitType == 1 ? 5014 : this.unitType == 2 ? 5013 : 5014;
        }
        applyEffect(messageId, this.position);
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
        // goes to both castAreaSpell and recordArea.
        byte[][] pattern = {{0, 0, 0, 0, 0, 0, 0}, {0, 0, 1, 1, 1, 0, 0}, {0, 1, 1, 1, 1, 1, 0}, {0, 1, 1, 1, 1, 1, 0}, {0, 1, 1, 1, 1, 1, 0}, {0, 0, 1, 1, 1, 0, 0}, {0, 0, 0, 0, 0, 0, 0}};
        int sequenceId = this.nextSequenceId();
        this.castAreaSpell(535, level, sequenceId, x, y, 0, 0, 0, pattern, duration);
        GameScene.game.recordArea(535, level, x, y, 0, 0, 0, sequenceId, duration, pattern);
        // Tile coordinates map to world units at 5 per tile, offset 2.5 to the tile centre. The
        // height lookup passes the raw tile coordinates instead.
        applyEffect(15400, new Vector3((float) x * 5.0F + 2.5F, GameScene.cursor.getHeight((float) x, (float) y), (float) y * 5.0F + 2.5F));
    }

    private void useSkill604(int level, Unit target) {
        this.logAction(604);
        this.prepareSkill604();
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
            resolveInteraction(this, target);
            // Base chance of 1400 plus 400 per level. The amount below grows by 30000 per level:
            // level 2 gives 60000 before armor scaling.
            int rateA = scaleByDefense(((level - 1) * 4 + 14) * 100, target);
            int amount = scaleByArmor((level - 1) * 30000 + 30000, target);
            if (amount > 0 && Game.random.nextInt(10000) < rateA) {
                target.queueAction(8, 1, amount);
            }
        }
        int tick = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
        GameScene.game.recordAction(tick, this.unitType, this.unitId, target.unitType, target.unitId, 604, level, 0, 0, 0);
        GameScene.game.recordHit(tick, this.unitType, this.unitId, target.unitType, target.unitId, this.attackMode, 604, level, 0, false, 5, this.attackRange2, hitResult, true);
    }

    public static int getSlotLevel(int index) {
        return slotLevels[index];
    }

    private static void spawnEffect309(int x, int y) {
        SkillData skill = SkillTable.getSkill(309);
        // Tile (x, y) becomes the world centre at x*5+2.5, z = y*5+2.5; y is then taken from the
        // terrain height there.
        Vector3 position = new Vector3((float) x * 5.0F + 2.5F, 0.0F, (float) y * 5.0F + 2.5F);
        position.y = GameScene.cursor.getHeight(position.x, position.z);
        applyEffect(skill.effectId, position);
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
        this.castAreaSpell(545, level, sequenceId, x, y, 0, 0, 0, pattern, duration);
        GameScene.game.recordArea(545, level, x, y, 0, 0, 0, sequenceId, duration, pattern);
        applyEffect(15403, new Vector3((float) x * 5.0F + 2.5F, GameScene.cursor.getHeight((float) x, (float) y), (float) y * 5.0F + 2.5F));
    }

    private void useSkill634(int level, Unit target) {
        this.logAction(634);
        this.prepareSkill634();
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
            resolveInteraction(this, target);
            // Base rate of 1200 plus 200 per level, compared against a 0..9999 roll.
            int rateA = computeDamage(((level - 1) * 2 + 12) * 100, target);
            int rateB = computeSkillDamage(5000, target);
            if (rateB > 0 && Game.random.nextInt(10000) < rateA) {
                target.queueAction(1, 1, rateB);
            }
        }
        int tick = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
        GameScene.game.recordAction(tick, this.unitType, this.unitId, target.unitType, target.unitId, 634, level, 0, 0, 0);
        GameScene.game.recordHit(tick, this.unitType, this.unitId, target.unitType, target.unitId, this.attackMode, 634, level, 0, false, this.attackDirection, this.attackRange2, hitResult, true);
    }

    public static int getSlotTime(int index) {
        return slotTimes[index];
    }

    private static void spawnWalker338(int x, int y) {
        SkillData skill = SkillTable.getSkill(338);
        Walker walker = GameScene.cursor.spawnWalker(2, skill.effectId);
        // spawnWalker may return null; in that case only the sound plays.
        if (walker != null) {
            walker.setVisible(false);
            // The walker expires 1400 ms after spawning and is created hidden.
            walker.setExpireTime(System.currentTimeMillis() + 1400L);
            walker.setTile(x, y);
        }
        Game.playSound(10);
    }

    private void warpTo(int level, int x, int y) {
        // Only runs for unitType 1, which is cast to PlayerUnit. The level argument doubles as the
        // skill id passed to canUseSkill, logAction and castTimedSpell.
        if (this.unitType == 1 && ((PlayerUnit) this).canUseSkill(level)) {
            this.logAction(level);
            // The adjusted distance is also used as the new direction and sent to recordMove.
            int distance = SkillTable.getAdjustedDistance(this.getX(), this.getY(), x, y);
            this.setTargetTile(x, y);
            this.setGridPosition(x, y);
            this.setDirection(distance);
            this.refreshPosition();
            ((PlayerUnit) this).updateTransform();
            GameScene.game.recordMove(this.unitType, this.unitId, x, y, distance);
            ((PlayerUnit) this).markNearby(((PlayerUnit) this).castTimedSpell(level));
            // Blocks movement for 2000 ms after the warp.
            this.moveLockUntil = System.currentTimeMillis() + 2000L;
        }
    }

    private void useSkill514(int level, Unit target) {
        this.logAction(514);
        this.prepareSkill514();
        this.applyHitWithFlag(target, 514, level, 1, true);
        // Direction 0 is used instead of attackDirection, matching the 0 in recordHit.
        this.applyHit(target, this.getTick(), 0, 514);
        target.onDeath();
        // No attackRange2 > 0 guard in this handler: the interaction and counter steps always run.
        if (tryInteract(this, target, this.attackRange2, 514, level)) {
            this.onHitLanded();
            this.onStatChange();
        }
        markCounterTarget(this, target);
        resolveInteraction(this, target);
        int tick = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
        GameScene.game.recordAction(tick, this.unitType, this.unitId, target.unitType, target.unitId, 514, level, 0, 0, 0);
        GameScene.game.recordHit(tick, this.unitType, this.unitId, target.unitType, target.unitId, this.attackMode, 514, level, 0, false, 0, this.attackRange2, hitResult, true);
        // Checked after both records are written, so the queued action follows the logged hit.
        if (target.hasEffectFlag(46)) {
            target.queueAction(46, 0, 0);
        }
    }

    public static int getSlotTarget(int index) {
        return slotTargets[index];
    }
}
