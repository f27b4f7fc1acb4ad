package app.roms.battle;

import app.roms.game.Game;
import app.roms.game.GameScene;
import app.roms.scene.MathUtils;

public abstract class Unit extends ActorBase {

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

    private static boolean changesSent = false;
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
    protected int absorbedDamage;
    protected int tileX;
    protected int tileY;
    protected int damageTaken;

    // Status effect to apply to a hit target: type, value, duration
    protected int effectType;
    protected int effectValue;
    protected int effectDuration;

    protected boolean canAttack;
    public int attackFrame;
    public int critCount;
    protected boolean stunned;
    protected int layerIndex;
    protected int auxState;
    public int mapX;                 // destination map column
    public int mapY;                 // destination map row
    private long lastActionTime;
    private int activeTaskCount;
    protected short actionPoints;
    protected short scoreOutB;

    private int attackDelay;
    private int energy2;
    private int teamId;
    private int missCount;
    private boolean isMoving;
    private int pendingCount;      // number of pending status changes
    private boolean actedThisTurn;
    private int activeSkill;
    private int chainLimit;
    protected boolean needsRefresh;
    protected int animationId;
    protected int attackRange2;

    protected int attackDirection;
    protected int attackMode;
    public SpriteData stats = new SpriteData();

    private long[] buffTimers = new long[20];

    protected int[] slotIds = new int[20];

    protected Unit[] allies = new Unit[20];

    private int[] friendRanks = new int[20];

    // Queued skill hits, one entry per slot
    private boolean[] flags = new boolean[7];    // slot in use

    private long[] hitTimes = new long[7];      // time the hit fires (ms epoch)

    private short[] hitSprites = new short[7];      // skill id

    private byte[] hitDamages = new byte[7];       // skill level

    private Unit[] hitSources = new Unit[7];     // target of the hit

    private byte[] hitTypes = new byte[7];

    private short[] hitX = new short[7];             // target column

    private short[] effectIds = new short[7];             // target row

    private long[] effectTimes = new long[7];     // time the follow-up runs (ms epoch)

    private boolean[] effectFlags = new boolean[7];      // hit fired

    private boolean[] effectActive = new boolean[7];   // follow-up done
    private byte[] effectData = new byte[140];
    // Pending status changes
    private short[] buffTimers2 = new short[10];
    private byte[] effectIndices = new byte[10];
    private int[] effectTargets = new int[10];
    // Effects shown for active statuses, and the status each one belongs to
    private Walker[] summonObjects = new Walker[3];
    private int[] summonIds = new int[3];
    protected int actionIndex = 0;
    protected short[] bonusStatsA = new short[6];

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
                    int dur = calcTypeBonus(((int)wtype - 1) * 3000 + 3000, buff);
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
                    GameScene.game.sendSkill(t, side, index, buff.side, buff.index, 307, wtype, 0, 0, 0);
                    GameScene.game.sendDamage(t, side, index, buff.side, buff.index, attackMode, 307, wtype, 0, false, 1, attackRange2, absorbedDamage, true);
                    if (tryInteract(this, buff, attackRange2, 307, wtype)) {
                        onHitLanded();
                        onStatChange();
                    }
                    markCounterTarget(this, buff);
                    resolveInteraction(this, buff);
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
                        int fa = SkillTable.getDirection(getTileX(), getTileY(), buff.getTileX(), buff.getTileY());
                        // The push distance is level/2 + 2 using integer division, so levels 1..5
                        // push 2, 3, 3, 4, 4 steps.
                        buff.moveSteps(fa, (int)wtype / 2 + 2);
                        if (tryInteract(this, buff, attackRange2, wepid, wtype)) {
                            onHitLanded();
                            onStatChange();
                        }
                        markCounterTarget(this, buff);
                        resolveInteraction(this, buff);
                    }
                    int t = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
                    GameScene.game.sendSkill(t, side, index, buff.side, buff.index, wepid, wtype, 0, 0, 0);
                    GameScene.game.sendDamage(t, side, index, buff.side, buff.index, attackMode, wepid, wtype, 0, false, attackDirection, attackRange2, absorbedDamage, true);
                } else if (wepid == 332) {
                    // Area hit around the queued target tile
                    int t = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
                    // With no single target, side and index go out as 0 and the target tile goes
                    // in the last two fields.
                    GameScene.game.sendSkill(t, side, index, 0, 0, 332, wtype, 0, eff, imgW);

                    HashIndex gm = GameScene.cursor.actors;
                    int ident = getListSlot();
                    int slot  = gm.beginIteration();
                    Unit obj = (Unit) gm.next(slot, ident);
                    while (obj != null) {
                        // A side-2 caster only affects the local player.
                        if (side == 2 && obj != Player.getLocal()) { obj = (Unit) gm.next(slot, ident); continue; }
                        if (!obj.isAlive()) { obj = (Unit) gm.next(slot, ident); continue; }
                        if (isHostileTo(obj, 0)) { obj = (Unit) gm.next(slot, ident); continue; }

                        int ddx = obj.getTileX() - eff;
                        int ddy = obj.getTileY() - imgW;
                        // Targets within 3 tiles on both axes are hit, a 7x7 square centred on the
                        // queued tile.
                        if (3 < MathUtils.absInt(ddx) || 3 < MathUtils.absInt(ddy)) {
                            obj = (Unit) gm.next(slot, ident); continue;
                        }
                        onHit(obj, 332, wtype, 1, false);
                        // Multiplier is (level+1)/2 in integer math: levels 1..5 give 1, 1, 2, 2,
                        // 3.
                        attackRange2 *= ((int)wtype + 1) / 2;
                        applyHit(obj, -16711681, 3, 332);
                        obj.onDeath();
                        GameScene.game.sendDamage(t, side, index, obj.side, obj.index, attackMode, 332, wtype, 0, false, 3, attackRange2, absorbedDamage, true);
                        if (tryInteract(this, obj, attackRange2, 332, wtype)) {
                            onHitLanded();
                            onStatChange();
                        }
                        markCounterTarget(this, obj);
                        resolveInteraction(this, obj);

                        int rnd = Game.random.nextInt(10000);
                        // The disable chance is level*300 before adjustment, so level 3 starts at
                        // 9%.
                        int disableChance = calcEvadeChance((int)wtype * 3 * 100, obj);
                        int disableCountdown = calcHitChance(3000, obj);
                        if (disableCountdown > 0 && rnd < disableChance) {
                            obj.queueAction(1, 1, disableCountdown);
                        }
                        obj = (Unit) gm.next(slot, ident);
                    }
                    gm.endIteration(slot);
                } else if (wepid == 443) {
                    int t = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
                    GameScene.game.sendSkill(t, side, index, buff.side,
                            buff.index, 443, wtype, 0, 0, 0);
                    HashIndex gm = GameScene.cursor.actors;
                    int tx = buff.getTileX();
                    int ty = buff.getTileY();
                    int ident = getListSlot();
                    int slot  = gm.beginIteration();
                    // hitCount has to be final before any damage is dealt, because a split hit
                    // divides by it; that is why the targets are walked twice.
                    int hitCount = 0;
                    // First pass: count the targets next to the hit tile
                    Unit target = (Unit) gm.next(slot, ident);
                    while (target != null) {
                        if (side == 2 && target != Player.getLocal()) { target = (Unit) gm.next(slot, ident); continue; }
                        if (!target.isAlive()) { target = (Unit) gm.next(slot, ident); continue; }
                        if (isHostileTo(target, 0)) { target = (Unit) gm.next(slot, ident); continue; }
                        int ddx = target.getTileX() - tx;
                        int ddy = target.getTileY() - ty;
                        // Only the 3x3 square around the target's tile counts.
                        if (!(MathUtils.absInt(ddx) <= 1 && MathUtils.absInt(ddy) <= 1)) {
                            target = (Unit) gm.next(slot, ident); continue;
                        }
                        target = (Unit) gm.next(slot, ident);
                        ++hitCount;
                    }
                    gm.endIteration(slot);
                    // Second pass: hit them
                    int slot2 = gm.beginIteration();
                    target = (Unit) gm.next(slot2, ident);
                    while (target != null) {
                        if (side == 2 && target != Player.getLocal()) { target = (Unit) gm.next(slot2, ident); continue; }
                        if (!target.isAlive()) { target = (Unit) gm.next(slot2, ident); continue; }
                        if (isHostileTo(target, 0)) { target = (Unit) gm.next(slot2, ident); continue; }
                        int ddx = target.getTileX() - tx;
                        int ddy = target.getTileY() - ty;
                        if (!(MathUtils.absInt(ddx) <= 1 && MathUtils.absInt(ddy) <= 1)) {
                            target = (Unit) gm.next(slot2, ident); continue;
                        }
                        Unit nearby = target;
                        prepareHit(nearby, 443, wtype);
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
                            resolveInteraction(this, nearby);
                            // Here onDeath runs after resolveInteraction, unlike the other skills,
                            // where it runs before.
                            nearby.onDeath();
                        }
                        GameScene.game.sendDamage(t, side, index, nearby.side, nearby.index, attackMode, 443, wtype, 0, false, attackDirection, attackRange2, absorbedDamage, true);
                        target = (Unit) gm.next(slot2, ident);
                    }
                    gm.endIteration(slot2);
                } else if (wepid == 462 || wepid == 482) {
                    // Only the local player's instance resolves this effect, so it is not applied
                    // again by every client.
                    if (this == Player.getLocal()) {
                        HashIndex gm = GameScene.cursor.actors;
                        int slot  = gm.beginIteration();
                        // This iteration passes list slot 3 rather than getListSlot().
                        for (Unit obj = (Unit) gm.next(slot, 3); obj != null; obj = (Unit) gm.next(slot, 3)) {
                            if (!obj.isAlive()) { continue; }
                            // Side-2 units with type 2000 are skipped; flushSpellChanges skips
                            // them too.
                            if (obj.side == 2 && ((BattleUnit) obj).typeId == 2000) { continue; }
                            if (this == obj) continue;
                            // Side-1 units that share a nonzero armorClass with the caster are
                            // still affected even if hostile, but at reduced strength.
                            boolean samePart = false;
                            if (obj.side == 1) {
                                int myRank = ((Unit2) this).armorClass;
                                if (myRank > 0 && myRank == ((Unit2) obj).armorClass) samePart = true;
                            }
                            if (isHostileTo(obj, 0) && !samePart) { continue; }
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
                                disableChance = calcTypeBonus(10000, obj);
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
                        gm.endIteration(slot);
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
                    endAreaEffect(eff, imgW);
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
            if (side == 2 && ((BattleUnit)this).typeId == 2000) continue;
            short spellId = buffTimers2[i];
            byte newVal = effectIndices[i];
            // spellId indexes a 140-entry array, so status ids must stay below 140.
            byte oldVal = effectData[spellId];

            if (oldVal != newVal) {
                // A positive value only raises the level, except for status 36
                if (newVal <= 0 || spellId == 36 || (oldVal < newVal)) {
                    effectData[spellId] = (byte) newVal;
                    if (this == Player.getLocal()) {
                        Game.statusView.timers[spellId] = 0;
                    }
                }
            }

            if (side == 2 && buffTimers2[i] == 24) {
                stunned = true;
            }
            // Only ids below 135 are broadcast. The outgoing queue holds 32 entries and drops more
            // silently, but changesSent is cleared anyway.
            if (buffTimers2[i] < 135) {
                acquire();
                int m_side = this.side;
                int m_index = this.index;
                short spell = buffTimers2[i];
                byte val   = effectIndices[i];
                int  skillId = effectTargets[i];
                if (32 > changeCount) {
                    changeSides[changeCount] = m_side;
                    changeIndices[changeCount] = m_index;
                    changeSpellIds[changeCount] = spell;
                    changeValues[changeCount] = val;
                    changeParams[changeCount] = skillId;
                    changeCount++;
                }
                changesSent = false;
            }
        }
        pendingCount = 0;
    }

    public final int findCastableSpell() {
        if (side != 1 && side != 2) return 0;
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
        if (level > 0 && level <= 2 && !GameScene.cursor.isEffectTile(getTileX(), getTileY())) {
            queueAction(56, 0, 0);
        }
    }

    protected final void refreshSummons() {
        for (int k = 0; k < 3; k++) {
            // First drop the shown effects whose status has ended, freeing their slots.
            if (!hasEffectFlag(summonIds[k])) {
                if (summonObjects[k] != null) {
                    GameScene.cursor.removeEffect(summonObjects[k]);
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
                        GameScene.cursor.removeEffect(summonObjects[tileSize]);
                        summonObjects[tileSize] = null;
                    }
                    summonObjects[tileSize] = GameScene.cursor.spawnEffect(1, walkerId);
                    // The slot is only claimed if the spawn succeeds, so a failed spawn retries on
                    // the next call.
                    if (summonObjects[tileSize] != null) {
                        summonObjects[tileSize].setLoop(true);
                        summonObjects[tileSize].freeze();
                        summonObjects[tileSize].attach(owner);
                        summonIds[tileSize] = spellId;
                    }
                }
            }
        }
    }

    public final void releaseSummons() {
        for (int k = 0; k < 3; k++) {
            if (summonObjects[k] != null) {
                GameScene.cursor.removeEffect(summonObjects[k]);
                summonObjects[k] = null;
            }
            summonIds[k] = 0;
        }
    }

    protected final int getSpeedPercent() {
        if (!hasEffectFlag(23)) return 100;
        int val = getEffectValueOf();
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
        int val = getEffectValueOf();
        int step = (val + 19) / 20;
        if ((5 < step)) {
            step = 5;
        }
        if (0 > step) {
            step = 0;
        }
        int[] bonusTable = {0, 100, 150, 200, 250, 300};
        // energy2 is scaled by the table in 0.01% units and rounded up: energy2 200 at step 5
        // gives (200*300+9999)/10000 = 6.
        return (energy2 * bonusTable[step] + 9999) / 10000;
    }

    protected final int getBonusFromAura() {
        if (!hasEffectFlag(46) || side != 1) return 0;
        Unit2 comp = (Unit2) this;
        if (comp != Player.getLocal()) {
            // Remote players compute the bonus from the status level; the local player uses its
            // own stored aura bonus.
            return scaleByLevel2(getEffectValue(46));
        } else if (comp.hasAuraBonus()) {
            return comp.getAuraBonus();
        }
        return 0;
    }

    protected abstract int getBaseArmor();

    protected abstract int getBaseDamage2();

    protected abstract int getBaseRange();

    public final void setBonusPct(int pct) {
        this.energy2 = pct;
    }

    public final void moveTo(int tx, int ty) {
        if (busy()) {
            // Targets outside the map are clamped to its edge before pathing.
            if (tx < 0) tx = 0;
            else if (GameScene.cursor.width <= tx) tx = (GameScene.cursor.width - 1);
            if (ty < 0) ty = 0;
            else if (GameScene.cursor.height <= ty) ty = (GameScene.cursor.height - 1);
            stats.mapX = 0;
            stats.mapY = 0;
            SpriteData[] walkers = {stats};
            // The destination is only recorded when a path exists; otherwise the old mapX and mapY
            // stay.
            if (PathFinder.findPath(GameScene.cursor, walkers, startX, startY, tx, ty)) {
                mapX = tx;
                mapY = ty;
            }
        }
    }

    public final void notifyKilled(int actionValue, boolean force) {
        Game.playSound(9);
        isInRangeOf(5061, owner);
        GameScene.game.sendEffect(side, index, 5061, 1);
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
        if (side == 2) {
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
            if (side == 2 && ((BattleUnit)this).isResistant()) {
            } else {
                flag5 = true;
            }
        }

        if (flag10) resetTurnState2();

        int lTime = 0;
        if (flag5) {
            tgt.prepareHit(this, 365, skillLevel);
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
                GameScene.game.sendSkill(t, tgt.side, tgt.index, side, index, 365, skillLevel, 0, 0, 0);
                GameScene.game.sendDamage(t, tgt.side, tgt.index, side, index, tgt.attackMode, 365, skillLevel, 0, false, 0, tgt.attackRange2, tgt.absorbedDamage, true);
            }
        }

        boolean flag = false;
        if (lTime > 0 && tgt.side == 1) {
            if (tgt == Player.getLocal()) ((Unit2) tgt).upgradeAllies(lTime);
            else GameScene.game.sendRecovery(tgt.index, lTime, 0, 3);
            flag = true;
        }
        if (lTime3 > 0 && tgt.side == 1) {
            if (tgt == Player.getLocal()) ((Unit2) tgt).openMenu(lTime3);
            else GameScene.game.sendRecovery(tgt.index, 0, lTime3, 3);
            flag = true;
        }
        if (flag) {
            isInRangeOf(5035, tgt.owner);
            GameScene.game.sendEffect(tgt.side, tgt.index, 5035, 1);
        }
    }

    public final void healAlly(Unit tgt, int skillType, int skillLv) {
        if (tgt == null) return;
        int lTime = SkillTable.getLevelValue(skillType, skillLv);
        if (lTime >= 0) {
            int healPct = getEffectValue(130);
            // Equivalent to lTime*healPct/50: lTime 100 with healPct 10 gives 20.
            int hp = (lTime * (healPct * 2000)) / 100000;
            if (hp > 0 && side == 1) {
                if (this == Player.getLocal()) ((Unit2)this).openMenu(hp);
                else GameScene.game.sendRecovery(index, 0, hp, 4);
                isInRangeOf(5035, owner);
                GameScene.game.sendEffect(side, index, 5035, 1);
            }
            if (skillType == 365) {
                if (tgt.side == 1) {
                    Unit2 playerTgt = (Unit2) tgt;
                    GameScene.game.sendSkillLevel(playerTgt.startTimerT(), playerTgt.startTimerT(), 364, healPct);
                }
            }
        }
    }

    protected final void requestRefresh(boolean force) {
        if (!force && hasEffectFlag(59)) return;
        needsRefresh = true;
        animationId  = 0;
    }

    public final boolean touchChild(ActorBase child) {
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

}
