package app.roms.battle;

import app.roms.game.Game;
import app.roms.game.GameScene;
import app.roms.scene.Vector3;

/**
 * 单位基类：伤害公式、技能释放与效果记录等共通逻辑。
 * 玩家单位与怪物单位在子类中进一步实现。
 */
public abstract class Unit extends Entity
{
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
    private static int[][] codeTable = {};
    private static int[] pendingSpellIds = new int[5];
    private static int maxPairs = 10;
    private static int[] pairFirst = new int[10];
    private static int[] pairSecond = new int[maxPairs];
    protected int absorbedDamage;
    protected int tileX;
    protected int tileY;
    protected int damageTaken;
    protected boolean isActive;
    public int targetIndex;
    public int combatTarget;
    protected int critCount;
    private int attackCooldown; // 序列号计数
    private long lastActionTime;
    private long freezeUntilMillis;
    private int attackDelay;
    private int energy2;
    private int maxHp; // 最大生命值
    private int teamId;
    private int missCount;
    private int burnTicks;
    private Entity equippedItem;
    private int flagBu;
    private int actionPending;
    private int actionStartTime;
    private boolean actionValue;
    private boolean isMoving;
    private boolean actionReady;
    private int pendingCount;
    private boolean actedThisTurn;
    private Entity activeTarget;
    private int actionStep;
    private int actionPhase;
    private boolean savedForced;
    private boolean savedSafe;
    private int comboCount;
    private int attack;
    private int activeSkill;
    private int chainLimit;
    protected int attackRange2;
    protected int attackDirection;
    protected int attackMode;
    public SpriteData stats = new SpriteData();
    protected int[] slotIds = new int[20];
    protected int[] auraIds = new int[20];
    private short[] effectIds = new short[7];
    private long[] effectTimes = new long[7];
    private boolean[] effectFlags = new boolean[7];
    private boolean[] effectActive = new boolean[7];
    private byte[] effectData = new byte[140];
    private short[] buffTimers2 = new short[10];
    private byte[] effectIndices = new byte[10];
    private int[] effectTargets = new int[10];
    protected int maxActions = 2;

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
        if (GameScene.cursor.isDamageScaled())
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
        if (GameScene.cursor.isDamageScaled())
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
        if (type == 1)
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
        playStatusEffect(SkillTable.getSkill(204).rangeMin, node);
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
            if ((target.type == 2) && (((BattleUnit) target).isBoss()))
            {
                damage = 0;
            }
        }
        return damage;
    }

    private void performBasicAttack(int skillId, int dmgType, Unit target)
    {
        updateAttackType(570);
        setAttackAction(570, 7);
        if (type == 1)
        {
            PlayerUnit attacker = (PlayerUnit) this;
            attacker.attackStep = 570; // 记录当前施法步骤
            int now = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
            GameScene.game.sendActionStart(now, this.type, this.id, target.type, target.id, 570, 1, 0, 0, 0);
            beginAttack(target, 570, dmgType, 1, 0);
            if (this.attackRange2 > 0)
            {
                target.markHit();
                if (dealDamage(this, target, this.attackRange2, 570, dmgType) == true)
                {
                    this.processKill();
                    this.processKillReward();
                }
                markCounterTarget(this, target);
                this.resolveHit(this, target);
            }
            GameScene.game.sendActionResult(now, this.type, this.id, target.type, target.id, this.attackMode, 570, dmgType, 0, false, this.attackDirection, this.attackRange2, this.absorbedDamage, true);
            this.showDamage(target, 0xFF00FFFF, this.attackDirection, 570, this.attackRange2, this.attackMode, false, attacker.critical, 3);
            recordAttack(System.currentTimeMillis(), (short) attacker.getActionIndex(), (short) skillId, (byte) dmgType, (short) this.getTileX(), (short) this.getTileY(), target);

            int maxUnits = attacker.rallyUnits(570);
            if (maxUnits > 0)
            {
                attacker.attacking = true;
                attacker.lastShotTime = (int) System.currentTimeMillis();
                attacker.actionCount2 = maxUnits;
            }
        }
    }

    /**
     * 玩家与怪物互相攻击时，让目标记录攻击者。
     */
    protected static void bindTarget(Unit attacker, Unit target)
    {
        if (attacker.type == 1)
        {
            if (target.type == 2)
            {
                target.registerAttacker(attacker);
            }
        }
        else if ((attacker.type == 2) && (target.type == 1))
        {
            target.registerAttacker(attacker);
        }
    }

    private void applyItemEffect()
    {
        SkillData skill = SkillTable.getSkill(804);
        if (skill.rangeMin > 0)
        {
            playEffect(skill.rangeMin, node);
        }
        Game.playSound(21);
    }

    private void applyPassiveEffect()
    {
        SkillData skill = SkillTable.getSkill(818);
        if (skill.rangeMin > 0)
        {
            playEffect(skill.rangeMin, node);
        }
    }

    private void clearFinishedEffects() // 将自己放置的 371/373/375/376 区域法术置为状态 3
    {
        HashIndex cursor = GameScene.cursor.objects;

        int index = cursor.allocate(); // 分配一个索引

        AreaSpell spell = (AreaSpell) cursor.findEntry(index, 8);

        while (spell != null)
        {
            if (!spell.isValid())
            {
                spell = (AreaSpell) cursor.findEntry(index, 8);
                continue;
            }

            if (this.type == 1)
            {
                if (((PlayerUnit) this).getOwnerId() != spell.getCasterId())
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

        GameScene.cursor.refresh();
    }

    private void playEndAnimation()
    {
        updateAttackType(363);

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
        if (type == 1)
        {
            SkillData skill = SkillTable.getSkill(546);

            int group = ((PlayerUnit) this).armorClass;
            if (group > 0)
            {
                int count = 0;

                HashIndex cursor = GameScene.cursor.objects;

                int index = cursor.allocate(); // 分配一个索引

                PlayerUnit ally = (PlayerUnit) cursor.findEntry(index, 1);

                while (ally != null)
                {
                    if (!ally.isValid())
                    {
                        ally = (PlayerUnit) cursor.findEntry(index, 1);
                        continue;
                    }

                    if (this == ally) // 如果是自己则跳过
                    {
                        ally = (PlayerUnit) cursor.findEntry(index, 1);
                        continue;
                    }

                    if (group != ally.armorClass)
                    {
                        ally = (PlayerUnit) cursor.findEntry(index, 1);
                        continue;
                    }

                    if (!ally.isAlive())
                    {
                        ally = (PlayerUnit) cursor.findEntry(index, 1);
                        continue;
                    }

                    GameScene.game.sendHeal(ally.id, (((Unit) ally).maxHp * 50 / 100)); // 回复一半最大生命

                    playEffect(skill.rangeMin, ally.node);
                    GameScene.game.sendEffect(ally.type, ally.id, skill.rangeMin, 1);
                    count++;

                    ally = (PlayerUnit) cursor.findEntry(index, 1);
                }

                cursor.release(index); // 释放索引
                if (count > 0)
                {
                    updateAttackType(546);

                    Game.playSound(11);

                    changeHp(-(this.attackDelay - 1));
                    ((PlayerUnit) this).empowerAllies(-(this.energy2 - 1));

                    count = 10 - (count * 2);
                    if (count < 0)
                    {
                        count = 0;
                    }

                    count = (count * ((PlayerUnit) this).maxHealth / 1000);
                    GameScene.game.sendCost(count);
                }
            }
        }
    }

    private int getDelayBonus()
    {
        int damage = 0;
        int level = getEffectLevel(120);
        if (level > 0)
        {
            damage = (((((level - 1) * 10) + 10) * 100) + damage);
        }

        return damage;
    }

    private void showStateDialog()
    {
        int resId = 5004;
        if (type != 1)
        {
            resId = 5005;
        }

        Sprite dialog = GameScene.cursor.findSprite(1, resId);

        if (dialog != null)
        {
            dialog.playAt(node);
        }
    }

    private void showDialog5006()
    {
        Sprite dialog = GameScene.cursor.findSprite(1, 5006);

        if (dialog != null)
        {
            dialog.playAt(node);
        }
    }

    private void viewParty()
    {
        int resId = 5008;
        if (type != 1)
        {
            resId = 5007;
        }

        Sprite dialog = GameScene.cursor.findSprite(1, resId);

        if (dialog != null)
        {
            dialog.playAt(node);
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
        level += target.costFor(1);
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

        updateAttackType(spellId);

        Game.playSound(10);

        int totalDelay = ((level - 1) * 5000 + 5000);
        int range = 7;

        byte[][] array = new byte[range][range];

        array[(range - 1) / 2][(range - 1) / 2] = ((byte) ((level - 1) * 1 + 3));

        int sequenceId = nextSequenceId(); // 生成唯一序列ID

        spawnObject(spellId, level, sequenceId, startX, startY, 0, 0, 0, array, totalDelay);

        GameScene.game.sendAreaSpell(spellId, level, startX, startY, 0, 0, 0, sequenceId, totalDelay, array);
    }

    private void performCounterAttack(int skillId, int dmgType, Unit target)
    {
        updateAttackType(571);
        setAttackAction(571, 7);
        if (type == 1)
        {
            PlayerUnit attacker = (PlayerUnit) this;
            boolean hit = false;

            if (attacker.isRushing())
            {
                if (attacker.attackStep == 570)
                {
                    hit = true;
                }
            }

            Unit misser = target;
            boolean miss = hasEffect(68);
            if (miss)
            {
                int rank = attacker.getUpgradeLevel(568);
                if ((getEffectLevel(68)) == 2 && rank >= 4)
                {
                    if (targetIndex >= 0)
                    {
                        Unit chained = (Unit) GameScene.findUnit(combatTarget, targetIndex);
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
                GameScene.game.sendActionStart(startTime, this.type, this.id, misser.type, misser.id, 570, 1, 0, 0, 0);
                beginAttack(misser, 571, dmgType, 1, 0);
                if (this.attackRange2 > 0)
                {
                    misser.markHit();
                    if (dealDamage(this, misser, this.attackRange2, 571, dmgType) == true)
                    {
                        this.processKill();
                        this.processKillReward();
                    }

                    markCounterTarget(this, misser);

                    this.resolveHit(this, misser);
                }
                recordAttack(System.currentTimeMillis(), (short) attacker.getActionIndex(), (short) skillId, (byte) dmgType, (short) this.getTileX(), (short) this.getTileY(), misser);
                GameScene.game.sendActionResult(startTime, this.type, this.id, misser.type, misser.id, this.attackMode, 571, dmgType, 0, false, this.attackDirection, this.attackRange2, this.absorbedDamage, true);
                this.showDamage(misser, 0xFF00FFFF, this.attackDirection, 571, this.attackRange2, this.attackMode, false, attacker.critical, 4);

                int max = attacker.rallyUnits(571);
                if (max > 0)
                {
                    attacker.attacking = true;
                    attacker.lastShotTime = (int) System.currentTimeMillis();
                    attacker.actionCount2 = max;
                }
            }
        }
    }

    /**
     * 玩家与怪物互相攻击时，为目标设置标记。
     */
    protected static void markCounterTarget(Unit attacker, Unit defender)
    {
        if (attacker.type == 1)
        {
            if (defender.type == 2)
            {
                defender.actedThisTurn = true;
            }
        }
        else if ((attacker.type == 2) && (defender.type == 1))
        {
            defender.actedThisTurn = true;
        }
    }

    /**
     * 单位没有 124 号效果时返回 true。
     */
    public static boolean isNotProtected(Unit unit)
    {
        return !unit.hasEffect(124);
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
        if (!(hasEffect(80)))
        {
            canAct(414);
        }

        clearFinishedEffects();

        updateAttackType(spellId);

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

            if (GameScene.cursor.height <= y2)
            {
                continue;
            }

            for (int x = 0, x2 = left; x < range; x++, x2++)
            {
                if (x2 < 0)
                {
                    continue;
                }

                if (GameScene.cursor.width <= x2)
                {
                    continue;
                }

                int flags = GameScene.cursor.getTileFlags(x2, y2);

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

        GameScene.game.sendAreaSpell(spellId, level, startX, startY, 0, 0, 0, sequenceId, totalDelay, array);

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
            playEffectAt(visualEffect, new Vector3((startX * 5f) + 2.5f, GameScene.cursor.getHeight((float) startX, (float) startY), (startY * 5f) + 2.5f));
        }

        if (!hasEffect(80))
        {
            queueAction(80, 1, 300000);
        }
    }

    /**
     * 第三段攻击，需要前一段为 571。
     */
    private void performSpecialAttack(int spellId, int dmgType, Unit target)
    {
        updateAttackType(572);
        setAttackAction(572, 7);
        if (type == 1)
        {
            PlayerUnit attacker = (PlayerUnit) this;
            if (attacker.canCastSkill(spellId))
            {
                if (attacker.isRushing())
                {
                    if (attacker.attackStep == 571)
                    {
                        attacker.attackStep = 572;
                        int startTime = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
                        GameScene.game.sendActionStart(startTime, this.type, this.id, target.type, target.id, 572, 1, 0, 0, 0);
                        beginAttack(target, 572, dmgType, 1, 0);
                        if (this.attackRange2 > 0)
                        {
                            target.markHit();
                            if (dealDamage(this, target, this.attackRange2, 572, dmgType) == true)
                            {
                                this.processKill();
                                this.processKillReward();
                            }

                            markCounterTarget(this, target);

                            this.resolveHit(this, target);
                        }
                        recordAttack(System.currentTimeMillis(), (short) attacker.getActionIndex(), (short) spellId, (byte) dmgType, (short) this.getTileX(), (short) this.getTileY(), target);

                        GameScene.game.sendActionResult(startTime, this.type, this.id, target.type, target.id, this.attackMode, 572, dmgType, 0, false, this.attackDirection, this.attackRange2, this.absorbedDamage, true);
                        this.showDamageText(target, 0xFF00FFFF, this.attackDirection, 572);

                        attacker.markNearby(attacker.castTimedSpell(spellId));

                        int max = attacker.rallyUnits(572);
                        if (max > 0)
                        {
                            attacker.attacking = true;
                            attacker.lastShotTime = (int) System.currentTimeMillis();
                            attacker.actionCount2 = max;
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
            if (unit.type == 1 && other.type == 1)
            {
                PlayerUnit entity1 = (PlayerUnit) unit;
                PlayerUnit entity2 = (PlayerUnit) other;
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
        level += target.costFor(3);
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
            int startDirection = startTile.getDirection();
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
}
