package app.roms.battle;

import app.roms.game.Game;
import app.roms.game.GameScene;
import app.roms.scene.MathUtils;

public abstract class Unit extends Entity {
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
    protected static final int[] frameIds = {86, 87, 88, 89, 90};
    private static int[] scratchBuffer = new int[5];
    protected int lastAbsorbed;
    protected int bonusAttack;
    protected int bonusDefense;
    protected int bonusMagic;
    protected int bonusSpeed;
    protected int animationId;
    public int mapX;
    private EffectHandle effectHandle;
    private long lastActionTime;
    private int comboCount;
    private int hp;
    private int energy2;
    private int maxHp;
    private int maxMp;
    private int pendingDamage;
    private int pendingHeal;
    private int mode;
    private boolean modeChangePending;
    private int pendingMode;
    private int damageCount;
    private int damageTotal;
    private boolean actionReady;
    public int mapY;
    private Entity skillTarget;
    private int skillTargetX;
    private int skillTargetY;
    private boolean skillCritical;
    private boolean skillForced;
    private int skillTimer;
    private int skillDelay;
    private int currentSkill;
    private int skillLevel;
    protected int attackMode;
    protected int tutorialState;
    protected int[] auraIds = new int[20];
    protected short[] auraLevels = new short[20];
    private byte[] flagValues = new byte[140];
    private short[] eventTypes = new short[10];
    private short[] eventValues = new short[10];
    private int[] cooldowns = new int[10];
    private int[] equipmentSlots = new int[6];

    protected final int getAttackBonus(int amount, int aura, int uid) {
        int bonus;
        if (unitKind == 1) {
            bonus = ((Unit2) this).getAuraBonus(uid);
        } else {
            bonus = 0;
        }
        // For example, aura 3 adds (3-1)*15+15 = 45.
        if (amount == 604 && aura > 0) {
            bonus += (aura - 1) * 15 + 15;
        }
        if (unitKind == 1) {
            int effectiveLevel = ((Unit2) this).getEffectiveLevel();
            if (effectiveLevel > 0) {
                bonus = effectiveLevel * 3 + bonus;
            }
        }
        if (unitKind == 1 && amount <= 0 && energy2 > 0) {
            Item item = Unit2.frenzyAllies(8);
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
        if (unitKind == 1) {
            strength = ((Unit2) this).getStrength();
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
        if (unitKind == 1) {
            strength = ((Unit2) this).getStrength();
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
        return GameScene.EffectManager.isCutscene() ? false
                : 3 <= countUnitsOfType(336) ? false
                : SkillTable.getRangeFactor(getTileX(), getTileY(), target, value) != 0;
    }

    public final int getMaxMp() {
        return maxMp;
    }

    protected final int calcPhysicalDamage(Unit target, int level) {
        int attackPower = unitKind == 1 ? ((Unit2) this).getMulDamage(false, false, target.getElement())
                : unitKind == 2 ? ((BattleUnit) this).getAttackPower() : 0;
        int flatBonus = unitKind == 1 ? ((Unit2) this).getFlatDamageBonus() : 0;
        int defenseRate = target.getDefenseRate(0);
        int elementDefense = target.getElementDefense(getElement(), 0);
        int levelRate = level * 40 + 100;
        int modifier;
        if (unitKind == 1) {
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
        int level = getSkillLevel(57);
        if (level > 0) {
            // The level is raised by one before use, so level 1 gives a chance of (2/2+2)*100 =
            // 300 out of 10000. A duration of 0 or less never applies the status.
            level++;
            int chance = calcHitChance((level / 2 + 2) * 100, target);
            int duration = calcEffectPower(30000, target);
            if (duration > 0 && Game.random.nextInt(10000) < chance) {
                target.addStatus(8, 1, duration);
            }
        }
    }

    protected final int calcBurstDamage(Unit target) {
        return (unitKind == 1 ? ((Unit2) this).getSkillModifier(target, 510, 0) : 100) * (getAttack() * 145 / 100) / 100;
    }

    protected final int calcPierceDamage(Unit target, int level) {
        int modifier = 100;
        int pierce;
        if (unitKind == 1) {
            pierce = ((Unit2) this).getPierceBonus();
            modifier = ((Unit2) this).getSkillModifier(target, 465, 0);
        } else {
            pierce = 0;
        }
        boolean immune = target.hasStatus(312, 0);
        int damage;
        if (immune || target.hasStatus(548, 0)) {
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
            if (target == SyncWorker.getLocalUnit() && absorbed > 0) {
                ((Unit2) target).consumeBarrier(absorbed);
                lastAbsorbed = absorbed;
            }
        }
        return damage;
    }

    // applies the damage and healing queued since the last update
    protected final void applyPendingHp() {
        if (unitKind == 1) {
            if (pendingDamage > 0) {
                // HP is clamped at 0. The loss reported is the HP actually lost, not the raw
                // pending damage.
                int oldHp = this.hp;
                this.hp -= pendingDamage;
                pendingDamage = 0;
                if (this.hp <= 0) {
                    this.hp = 0;
                }
                int lost = oldHp - this.hp;
                // Only the unit matching this client reports its loss. When unitKind is 1,
                // pendingHeal is not applied here and stays queued.
                if (unitIndex == SyncWorker.clientId) {
                    GameScene.Network.reportHpLoss(lost, GameScene.Network.getSequence());
                }
            }
        } else if (unitKind == 2) {
            if (pendingDamage > 0) {
                int oldHp = this.hp;
                // Each popup has to open before the HP change and close after its amount is added.
                GameScene.beginDamagePopup(unitIndex);
                this.hp -= pendingDamage;
                if (this.hp <= 0) {
                    this.hp = 0;
                }
                pendingDamage = 0;
                int lost = oldHp - this.hp;
                GameScene.addDamagePopup(unitIndex, lost);
                GameScene.endDamagePopup(unitIndex);
            }
            if (pendingHeal > 0) {
                int oldHp = this.hp;
                GameScene.beginHealPopup(unitIndex);
                this.hp += pendingHeal;
                // Healing is capped at maxHp, so the popup shows only the HP actually restored.
                if (this.hp > maxHp) {
                    this.hp = maxHp;
                }
                pendingHeal = 0;
                int healed = this.hp - oldHp;
                GameScene.addHealPopup(unitIndex, healed);
                GameScene.endHealPopup(unitIndex);
            }
        }
    }

    protected abstract boolean hasCondition(int condition);

    public final int getMode() {
        return mode;
    }

    protected abstract int getResistance(int type);

    protected final int calcMagicDamage(Unit target) {
        int modifier = 100;
        int dexterity;
        int strength;
        int passiveLevel;
        if (unitKind == 1) {
            strength = ((Unit2) this).getStrength();
            dexterity = ((Unit2) this).getDexterity();
            passiveLevel = ((Unit2) this).getPassiveLevel(444);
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
        int attackPower = unitKind == 1 ? ((Unit2) this).getMulDamage(false, false, target.getElement())
                : unitKind == 2 ? ((BattleUnit) this).getAttackPower() : 0;
        int slayerRate = unitKind == 1 ? ((Unit2) this).getSlayerRate() : 0;
        int slayerBonus = unitKind == 1 ? ((Unit2) this).getSlayerBonus(target.getRace()) : 0;
        int elementDefense = target.getElementDefense(getElement(), 0);
        int flatBonus = unitKind == 1 ? ((Unit2) this).getFlatDamageBonus() : 0;
        // At level 1 the rate is 100, and each further level adds 50 percent.
        int levelRate = (level - 1) * 50 + 100;
        return (slayerBonus * slayerRate / 100 + attackPower - elementDefense + flatBonus) * levelRate / 100;
    }

    protected final int calcFixedDamage(Unit target) {
        return (unitKind == 1 ? ((Unit2) this).getSkillModifier(target, 533, 0) : 100) * 40 / 100;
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
            if (!isOccupied(x, y, 1)) {
                UnitList units = GameScene.EffectManager.units;
                int cursor = units.beginIteration();
                Unit2 unit = (Unit2) units.next(cursor, 1);
                int adjacent;
                while (true) {
                    if (unit == null) {
                        // Every exit from the loop must call endIteration on the cursor taken from
                        // beginIteration.
                        units.endIteration(cursor);
                        adjacent = 0;
                        break;
                    }
                    if (!unit.isAlive()) {
                        unit = (Unit2) units.next(cursor, 1);
                        continue;
                    }
                    int offsetX = unit.getTileX() - x;
                    int offsetY = unit.getTileY() - y;
                    // The check covers the 3x3 block around the tile, including the tile itself.
                    // Any living unit there blocks placement.
                    if ((MathUtils.absInt(offsetX) <= 1 && MathUtils.absInt(offsetY) <= 1 ? 1 : 0) == 1) {
                        units.endIteration(cursor);
                        adjacent = 1;
                        break;
                    }
                    unit = (Unit2) units.next(cursor, 1);
                }
                if (adjacent == 1) {
                    return false;
                }
                for (int index = 0; index < GameScene.EffectManager.obstacleCount; index++) {
                    int obstacleX = GameScene.EffectManager.obstaclePositions[index][0];
                    int obstacleY = GameScene.EffectManager.obstaclePositions[index][1];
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
        return 5 <= countUnitsOfType(330) ? false : isTargetTile(hitCount, missCount);
    }

    public final int getDamageTotal() {
        return damageTotal;
    }

    public final int getDamageCount() {
        return damageCount;
    }

    protected final boolean isAtMapPosition() {
        return posX == mapX && posY == mapY;
    }

    public final void updateReady() {
        if (unitKind == 1 && isAffectedBy(75) && ((Unit2) this).kind != 13) {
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
            if (skillId > 0 && SkillTable.getSkill(skillId).instantCast) {
                if (!GameScene.EffectManager.isCutscene() && isBusy()) {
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
            effectHandle = GameScene.EffectManager.createEffect(2, 20001);
            if (effectHandle != null) {
                effectHandle.setLoop(true);
                effectHandle.freeze();
                effectHandle.setFrame(ownerId);
            }
        }
    }

    protected abstract int getStat(int index);

    protected final void logAction(int actionId) {
        String s = SkillTable.getSkillName(actionId);
        String skillName = null;
        if (unitKind == 1) {
            skillName = unitName;
        } else if (unitKind == 2) {
            skillName = BattleUnit.getEnemyName(((BattleUnit) this).enemyType);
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
            executeSkill(currentSkill, skillLevel, skillTarget, 0, skillTargetX, skillTargetY, true, skillCritical, skillForced, false);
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
        return findPath((PathNode[]) null, x, y);
    }

    protected final void flashDamaged(int amount) {
        if (unitKind == 1) {
            Unit2 player = (Unit2) this;
            player.queueEvent(amount, -65536);
            player.empowerAllies(amount);
        }
    }

    public final boolean isPathClear(int x, int y) {
        return 3 <= countUnitsOfType(764) ? false : isOccupied(x, y, 1) ? false : !isBlocked(x, y);
    }

    public final void useItem(int id) {
        SkillData skill = SkillTable.getSkill(id);
        if (skill.rangeMin > 0) {
            playAnimation(skill.rangeMin, ownerId);
            GameScene.Network.reportSkill(unitKind, unitIndex, skill.rangeMin, 1);
        }
        Game.playSound(11);
    }

    public final void setFlagValue(int index, int value) {
        if (flagValues[index] != value) {
            flagValues[index] = (byte) value;
            if (this == SyncWorker.getLocalUnit()) {
                // Only the local unit clears its status icon cache entry, so the icon is rebuilt
                // for the new value.
                Game.statusPanel.iconCache[index] = 0;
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
}
