package app.roms.battle;

import app.roms.core.Engine;
import app.roms.core.Game;
import app.roms.core.ItemSlots;
import app.roms.graphics.math.Vec3;

/**
 * This is the base for combat actors. Kind 1 is cast to Player throughout, and kind 2 is handled
 * as the monster side.
 */
public abstract class Unit extends ActorBase {

    private static boolean busy;

    protected static int activeSpellCount;
    protected static int activeEffectCount;
    protected static int attackSpeed;
    protected static int activeBuffCount;
    protected static int agilityLevel;
    protected static int baseMana;
    protected static int accuracyBase;
    protected static int accuracyBonus;
    protected static int accuracyPenalty;
    protected static int activeAnimCount;
    protected static int activeSoundCount;
    protected static int activeMarkCount;
    protected static int extraRange;
    protected static int foodBonus;
    public SpriteData stats = new SpriteData();
    private boolean isActive2 = true;
    private long[] buffTimers = new long[20];
    protected int[] slotIds = new int[20];
    private byte[] friendFlags = new byte[20];
    private short[] friendX = new short[20];
    private short[] friendY = new short[20];
    private int[] friendRanks = new int[20];
    protected int[] auraIds = new int[20];
    private long[] delayedTimes = new long[20];
    private short[] delayedX = new short[20];
    private byte[] delayedKinds = new byte[20];
    private boolean[] buffActive = new boolean[20];
    private short[] delayedStates = new short[20];
    private byte[] delayedStatesB = new byte[20];
    private Unit[] delayedSources = new Unit[20];
    private boolean[] flags = new boolean[7];
    private long[] hitTimes = new long[7];
    private short[] hitSprites = new short[7];
    private byte[] hitDamages = new byte[7];
    private Unit[] hitSources = new Unit[7];
    private byte[] hitTypes = new byte[7];
    private short[] hitX = new short[7];
    private short[] effectIds = new short[7];
    private short[] buffTimers2 = new short[10];
    private int activeTaskCount;
    private int delayedCount;
    protected int maxActions = 2;
    private int attackDelay;
    private int maxHp;
    private boolean hasMoved;
    private int burnTicks;
    private boolean isMoving;
    protected int absorbedDamage;
    private int activeSkill;
    private int chainLimit;
    protected int attackFrame;
    private int attackCooldown;
    protected int attackRange2;
    private Sprite effectHandle;
    private long lastActionTime;
    private long freezeUntilMillis;
    protected int attackDirection;
    protected int animationId;
    public int combatTarget;
    protected boolean isActive;
    protected int gridX;
    protected int gridY;
    protected int attackMode;
    protected int z;

    // Spins until the shared lock is free, then takes it.
    public static synchronized void acquire() {
        while (busy) Thread.yield();
        busy = true;
    }

    public static void release() {
        busy = false;
    }

    private static int cacheCount;
    private static long lastActionTime2;
    private static int[][] codeTable = new int[][]{{465, 0}, {466, 97}, {469, 98}, {472, 99}, {475, 100}, {485, 0}, {486, 102}, {489, 103}, {492, 104}, {495, 105}};
    private static int[] cacheA = new int[32];
    private static int[] cacheB = new int[32];
    private static int[] cacheC = new int[32];
    private static int[] cacheD = new int[32];
    private static boolean[] slotUsed = new boolean[5];

    public static int getEntryCount() {
        return cacheCount;
    }

    public static void resetEntryCount() {
        cacheCount = 0;
    }

    public static boolean hasActiveEffect(int actionType, int actionCode, int extraParam, int value) {
        for (int i = 0; i < cacheCount; ++i)
            if (cacheA[i] == actionType && cacheB[i] == actionCode && cacheC[i] == extraParam && (cacheD[i] <= 0 || extraParam == 36 || cacheD[i] > value)) return true;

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
        } else if (isAlliedWith(this, target)) {
            allowed = true;
        } else if (target != null && this.kind == 1 && target.kind == 1) {
            Player self = (Player) this;
            Player other = (Player) target;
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

            ItemRecord item = Item.getRecord(itemId);
            // The item is consumed before the amount is rolled. If there is no record for the id,
            // including id 0 for an unknown potionType, nothing is used and nothing is shown.
            if (item == null || !consumeItem(itemId, 1))
                return;
            skillData = SkillTable.getSkill(763);
            if (potionType > 0 && potionType <= 4) {
                rangeMin = item.getMinHp();
                range = item.getMaxHp() - rangeMin;
                if (range < 0)
                    range = 0;

                amount = Game.random.nextInt(range);
                if (amount < 0) {
                    amount = 0;
                }

                amount += rangeMin;
                if (this.kind == 1) {
                    strLevel = ((Player) this).getSkillLevel(760);
                    intLevel = ((Player) this).getSkillLevel(763);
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
                    setHealth(amount);
                } else {
                    // Another unit is healed through a restore message, not a local setter.
                    Engine.game.sendRestore(target.id, amount, 0, 2);
                }
            } else if (potionType == 5) {
                rangeMin = item.getMinMp();
                range = item.getMaxMp() - rangeMin;
                if (range < 0)
                    range = 0;

                amount = Game.random.nextInt(range);
                if (amount < 0) {
                    amount = 0;
                }

                amount += rangeMin;
                if (this.kind == 1) {
                    strLevel = ((Player) this).getSkillLevel(760);
                    intLevel = ((Player) this).getSkillLevel(763);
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
                    efficiency = getEnergyRecoveryPercent();
                }

                amount = rate * amount / 100 * efficiency / 100;
                if (this == target) {
                    setEnergy(amount);
                } else {
                    Engine.game.sendRestore(target.id, 0, amount, 2);
                }
            }

            showEffect(skillData.effectId, target.position);
            Engine.game.sendEffect(target.kind, target.id, skillData.effectId, 1);
            showEffect(5035, target.position);
            Engine.game.sendEffect(target.kind, target.id, 5035, 1);
            Game.playSound(11);
        }
    }

    private void castAreaSpell(int level) {
        int handle;
        HashIndex pool;
        Player actor;
        SkillData skill = SkillTable.getSkill(540);
        // Level 1 lasts 30000 ms, and each extra level adds 15000 ms, so level 3 lasts 60000 ms.
        int timerMs = (level - 1) * 15000 + 30000;

        queueAction(47, level, timerMs);
        int casterTeam;
        if (this.kind == 1) {
            casterTeam = ((Player) this).teamId;
        } else {
            casterTeam = 0;
        }
        // A team id of 0, which every non-player gets, means no team. Only the caster receives the
        // action.
        if (casterTeam > 0) {
            pool = Engine.map.actors;
            handle = pool.beginIteration();
            for (actor = (Player) pool.next(handle, 1); actor != null; actor = (Player) pool.next(handle, 1)) {
                if (!actor.isAlive())
                    continue;
                if (this == actor)
                    continue;
                if (casterTeam == actor.teamId) {
                    actor.queueAction(47, level, timerMs);
                    showEffect(skill.effectId, actor.position);
                    Engine.game.sendEffect(actor.kind, actor.id, skill.effectId, 1);
                }
            }
            pool.endIteration(handle);
        }
        logAction(540);
        showEffect(skill.effectId, position);
        Engine.game.sendEffect(this.kind, this.id, skill.effectId, 1);
        Game.playSound(10);
    }

    private void rechargeSelfTimed(int duration) {
        if (this.kind == 1 && ((Player) this).canUseSkill(573)) {
            setBusyFlag(573, 10);
            // Each unit of duration is 30 seconds, so duration 2 gives 60000 ms.
            queueAction(65, 1, duration * 30000);
            logAction(573);
            ((Player) this).startCooldown(((Player) this).getSkillCooldown(573));
        }
    }

    private void sustainEffect(int intensity) {
        if (this.kind == 1 && ((Player) this).canUseSkill(563)) {
            queueAction(66, intensity, 180000);
            logAction(563);
            setBusyFlag(563, 7);
            ((Player) this).startCooldown(((Player) this).getSkillCooldown(563));
        }
    }

    private void boostStat(int mode) {
        logAction(361);
        int targetBase = activeSkill;
        int targetLevel = chainLimit;
        // Nothing is refunded or cleared unless an active skill with a positive level is recorded.
        if (targetBase != 0 && targetLevel > 0) {
            if (kind == 1) {
                int radius = computeValue(targetBase, targetLevel);
                if (radius > 0) {
                    // Mode 1 refunds 90% of the active skill's value, mode 2 refunds 70% and mode
                    // 3 refunds 50%. Skill 361's own value at that mode is then added on top.
                    radius = radius * (90 - (mode - 1) * 20) / 100;
                    radius += computeValue(361, mode);
                    ((Player) this).addMana(-radius);
                }
            }
            clearActive();
        }
    }

    private void playSpellFx(int skillId) {
        SkillData skill = SkillTable.getSkill(skillId);
        if (skill.effectId > 0)
            showEffect(skill.effectId, position);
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
        clearTargets();
        long timerMs = System.currentTimeMillis();
        // This is milliseconds since the game started. The same id is sent with the cast and with
        // every hit so the receiver can match them.
        int timerId = (int) (timerMs - Engine.game.getStartTime());
        Engine.game.sendSkillCast(timerId, this.kind, this.id, 0, 0, 804, level, 0, 0, 0);
        targets = Engine.map.actors;
        originX = getTileX();
        originY = getTileY();
        targetKind = getTileZ();
        handle = targets.beginIteration();
        for (target = (Unit) targets.next(handle, targetKind); target != null; target = (Unit) targets.next(handle, targetKind)) {
            // A unit of kind 2 only sweeps the local player and ignores every other unit.
            if (this.kind == 2 && target != PlayerManager.getLocalPlayer())
                continue;
            if (!target.isAlive())
                continue;
            if (isProtected(target, 0))
                continue;
            int distance = TileMath.distance(target.getTileX(), target.getTileY(), originX, originY);
            // Only targets within 4 tiles are hit.
            if (4 < distance)
                continue;
            queueAttack(target, 804, level);
            applyAction(target, getDelay(), this.attackDirection, 804);
            target.onDeath();
            // Follow-up damage effects and knockback only apply when there is positive hit damage.
            // The hit message is sent either way.
            if (this.attackRange2 > 0) {
                if (applyHitDetailed(this, target, this.attackRange2, 804, level)) {
                    cancelCurrentAction();
                    resetCombat();
                }

                applyDamageEffects(this, target);
                applyHitFlags(this, target);
                applyMutualEffect(this, target);
                applyShieldFlags(this, target);
                // Closer targets are pushed farther: distance 0 gives 5 tiles of knockback, and
                // distance 4 gives 1.
                target.knockBack(SkillTable.getDirection(originX, originY, target.getTileX(), target.getTileY()), 5 - distance);
            }
            Engine.game.sendSkillHit(timerId, this.kind, this.id, target.kind, target.id, this.z, 804, level, 0, false, this.attackDirection, this.attackRange2, this.absorbedDamage, true);
        }
        targets.endIteration(handle);
        // The next attack is scheduled once after the sweep, not once per target.
        scheduleNextAttack(this.attackDelay, 804, level);
    }

    private void playSoundFx(int skillIndex) {
        SkillData skill = SkillTable.getSkill(skillIndex);
        if (skill.effectId > 0) {
            showEffect(skill.effectId, position);
        }
        Game.playSound(8);
    }

    private void playAnimFx(int skillIndex) {
        SkillData skill = SkillTable.getSkill(skillIndex);
        if (skill.effectId > 0) {
            showEffect(skill.effectId, position);
        }
        Game.playSound(8);
    }

    private void rechargeSelf(int level) {
        // Duration grows 200 per level from a base of 400, so level 3 gives 1000.
        queueAction(130, level, level * 200 + 400);
        SkillData skill = SkillTable.getSkill(364);
        logAction(364);
        showEffect(skill.effectId, position);
        Engine.game.sendEffect(kind, id, skill.effectId, 1);
        Game.playSound(10);
    }

    private void tickSkill(int skillId) {
        if (kind != 2) {
            Player caster = (Player) this;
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
            removeEffect(416);
        }

        if (target.kind == 1) {
            Player playerTarget = (Player) target;
            // A player in state 9 is left untouched.
            if (playerTarget.getState() == 9)
                return;
            byte[] lengthTable = new byte[]{10, 30, 50, 80};
            if (level <= 0 || lengthTable.length < skill.maxLevel)
                return;
            // Levels 1 to 4 restore 10%, 30%, 50% and 80% of the target's maximum HP.
            byte percent = lengthTable[level - 1];
            Engine.game.sendRestoreHp(target.id, ((Unit) playerTarget).maxHp * percent / 100);
        } else if (target.kind == 2 && target.getState() == 9) {
            long gameTime = System.currentTimeMillis();
            int timerId = (int) (gameTime - Engine.game.getStartTime());

            Engine.game.sendSkillCast(timerId, this.kind, this.id, target.kind, target.id, 538, level, 0, 0, 0);
            queueAttack(target, 538, level);
            applyAction(target, -16711681, this.attackDirection, 538);
            if (this.attackRange2 > 0) {
                target.onDeath();
                if (applyHitDetailed(this, target, this.attackRange2, 538, level)) {
                    cancelCurrentAction();
                    resetCombat();
                }

                applyDamageEffects(this, target);
                applyHitFlags(this, target);
            }

            Engine.game.sendSkillHit(timerId, this.kind, this.id, target.kind, target.id, z, 538, level, 0, false, this.attackDirection, this.attackRange2, this.absorbedDamage, true);
        }
        logAction(538);
        showEffect(skill.effectId, target.position);
        Engine.game.sendEffect(target.kind, target.id, skill.effectId, 1);
        Game.playSound(11);
    }

    private void applyHitChance(Unit target, int skillId, int level, int buffId, int itemId) {
        Player player;
        Player self;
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

        player = (Player) target;
        self = PlayerManager.getLocalPlayer();
        // Only the local player or its allies can be targeted. Any other target returns before the
        // item is spent.
        if (target != self && !isAlliedWith(self, target)) {
            return;
        }

        skill = SkillTable.getSkill(skillId);
        if (player.getBuffAcceptance() == 0) {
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
            showEffect(skill.effectId, target.position);
            Engine.game.sendEffect(target.kind, target.id, skill.effectId, 1);
            Game.playSound(10);
        } else {
            if (target == self) {
                player.showNotice(8, false);
            } else {
                Engine.game.sendSkillNotice(((Player) this).getPlayerId(), player.getPlayerId(), skillId, level);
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
        int bonus = target.getResistBonus() + 3;
        int resist = (level / 3 + bonus) * 100 + target.getStat(2) + target.getResistance();
        // resist is measured on a 10000 scale, and anything above 10000 fully negates value. For
        // example, level 30 with resist bonus 0 and no stat or resistance gives (10+3)*100 = 1300,
        // so value 1000 becomes 8700*1000/10000 = 870.
        return 10000 < resist ? 0 : (10000 - resist) * value / 10000;
    }

    protected static int computeReduction(int value, Unit attacker, Unit defender) {
        int adjusted;

        int attackLevel = attacker.getAttackLevel();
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
                if (tx >= 0 && Engine.map.width > tx && ty >= 0 && Engine.map.height > ty) {
                    // Tiles are 5 units wide and the effect sits at the tile center. Tile 3 maps
                    // to 17.5.
                    float x = (float) tx * 5.0F + 2.5F;
                    // The height comes from the ground at that tile, so the effect sits on the
                    // terrain.
                    float y = Engine.map.getGroundY((float) tx, (float) ty);
                    float z = (float) ty * 5.0F + 2.5F;
                    Vec3 pos = new Vec3(x, y, z);
                    showEffect(skill.effectId, pos);
                }
            }
        }
        Game.playSound(9);
    }

    private void castTimedSpell(int level) {
        HashIndex pool;
        int handle;
        Player actor;
        SkillData skill = SkillTable.getSkill(541);
        // Level 1 lasts 10000 ms, and each extra level adds 5000 ms, so level 3 lasts 20000 ms.
        final int timerMs = (level - 1) * 5000 + 10000;
        queueAction(48, level, timerMs);
        int casterTeam;
        if (this.kind == 1) {
            casterTeam = ((Player) this).teamId;
        } else {
            casterTeam = 0;
        }
        if (casterTeam > 0) {
            pool = Engine.map.actors;
            handle = pool.beginIteration();
            for (actor = (Player) pool.next(handle, 1); actor != null; actor = (Player) pool.next(handle, 1)) {
                if (!actor.isAlive())
                    continue;
                if (this == actor)
                    continue;
                if (casterTeam == actor.teamId) {
                    actor.queueAction(48, level, timerMs);
                    showEffect(skill.effectId, actor.position);
                    Engine.game.sendEffect(actor.kind, actor.id, skill.effectId, 1);
                }
            }
            pool.endIteration(handle);
        }
        logAction(541);
        showEffect(skill.effectId, position);
        Engine.game.sendEffect(kind, id, skill.effectId, 1);
        Game.playSound(10);
    }

    private void castOnTarget(int level, Unit target) {

        logAction(765);

        setTargetRef(target);
        // The item is spent before the hit, whatever the hit's outcome.
        consumeItem(875, 1);
        queueAttack(target, 765, level);

        int tm = getDelay();
        applyAction(target, tm, 0, 765);

        // The target is notified before the damage is applied.
        target.onDeath();
        if (applyHitDetailed(this, target, attackRange2, 765, level)) {

            cancelCurrentAction();
            resetCombat();
        }

        applyDamageEffects(this, target);
        applyHitFlags(this, target);

        int l1 = (int) (System.currentTimeMillis() - Engine.game.getStartTime());

        Engine.game.sendSkillCast(l1, kind, id, target.kind, target.id, 765, level, 0, 0, 0);

        Engine.game.sendSkillHit(l1, kind, id, target.kind, target.id, z, 765, level, 0, false, 0, attackRange2, absorbedDamage, true);
        int currentLevel1 = -200;
        // This sums to -200 + level*(600 - 100*level), a chance out of 10000. Level 1 gives 300,
        // level 2 gives 600, level 3 gives 700, level 4 gives 600, and from level 6 on it is
        // negative, so the roll never succeeds.
        for (int i = 1; i <= level; i++) {
            currentLevel1 += 600 - level * 100;
        }
        int value = computeHitChance(currentLevel1, this, target);

        int damageA = calcRangedDamage(target);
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
            int first = ((Player) this).getPlayerId();
            int second = ((Player) target).getPlayerId();
            Engine.game.sendSkillNotice(first, second, 765, level);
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
        showEffect(SkillTable.getSkill(233).effectId, position);
        Game.playSound(8);
    }

    private void playSkill234Effect() {
        showEffect(SkillTable.getSkill(234).effectId, position);
        Game.playSound(8);
    }

    private void playSkill235Effect() {
        showEffect(SkillTable.getSkill(235).effectId, position);
        Game.playSound(8);
    }

    private void playSkill236Effect() {
        showEffect(SkillTable.getSkill(236).effectId, position);
        Game.playSound(8);
    }

    private void playSkill239Effect() {
        showEffect(SkillTable.getSkill(239).effectId, position);
        Game.playSound(8);
    }

    private void playSkill331Effect() {
        showAttachedEffect(SkillTable.getSkill(331).effectId, position);
        Game.playSound(10);
    }

    private static void playCastSound() {
        Game.playSound(10);
    }

    private void playSkill407Effect() {
        showEffect(SkillTable.getSkill(407).effectId, position);
        Game.playSound(10);
    }

    private void playSkill408Effect() {
        showEffect(SkillTable.getSkill(408).effectId, position);
        Game.playSound(10);
    }

    private void playSkill447Effect() {
        showEffect(SkillTable.getSkill(447).effectId, position);
        Game.playSound(10);
    }

    private void playSkill406Effect() {
        showEffect(SkillTable.getSkill(406).effectId, position);
        Game.playSound(10);
    }

    private void playSkill604Effect() {
        showEffect(SkillTable.getSkill(604).effectId, position);
        Game.playSound(8);
    }

    private void playSkill634Effect() {
        showEffect(SkillTable.getSkill(634).effectId, position);
        Game.playSound(8);
    }

    private void playSkill514Effect() {
        showEffect(SkillTable.getSkill(514).effectId, position);
        Game.playSound(10);
    }

    private void playSkill709Effect() {
        showEffect(SkillTable.getSkill(709).effectId, position);
        Game.playSound(8);
    }

    private void castWarp() {
        logAction(405);
        Engine.warp();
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
            if (((Player) this).consumeItems(1, itemIds, counts, results) == 0) {
                Engine.game.sendItemConsumed(766, 1, 0);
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
            if (((Player) this).consumeItems(1, itemIds, counts, results) == 0) {
                int slot = ItemSlots.indexOf(412);
                // If item 412 has no slot, the consumed item goes unreported and no effect plays.
                if (slot >= 0) {
                    // The inventory is locked so that the count and the flag change together.
                    Game.inventory.lock();
                    Game.inventory.setCount(slot, 1);
                    Game.inventory.setFlag(slot, 1);
                    Game.inventory.unlock();
                    Engine.game.sendItemConsumed(72, 1, 0);
                    showEffect(skill.effectId, position);
                    Engine.game.sendEffect(kind, id, skill.effectId, 1);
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
            ((Player) this).setMode(1);
            logAction(561);
        }
    }

    private void playSkill663Effect() {
        showEffect(SkillTable.getSkill(663).effectId, position);
        Game.playSound(8);
    }

}
