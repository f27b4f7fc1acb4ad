package app.roms.battle;

import app.roms.game.Game;
import app.roms.game.GameScene;
import app.roms.scene.MatrixStack;
import app.roms.scene.Vector3;
import java.lang.reflect.Array;

public abstract class Unit extends ActorBase {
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
    protected int attackRange;
    protected int moveRange;
    protected int attackDamage;
    protected int defense;
    protected boolean isActive;
    public int slotId;
    protected int energy;
    protected int statusEffect;
    private long actionTimer;
    private int actionIndex;
    private int attackCount;
    protected short baseBonus;
    private int counterAttackEnergy;
    private boolean animationActive;
    private int poisonTimer;
    private boolean waitingVisualEffect;
    private boolean wasStruck;
    private long lastMarkTime;
    private long lastRegenTime;
    protected int lastDamage;
    protected int lastHitValue;
    protected int lastHitType;
    public SpriteData stats = new SpriteData();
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

    protected static int calcDamage(int baseDamage, Unit attacker, Unit target) {
        int attackerLevel = attacker.getLevel();
        int targetLevel = target.getLevel();
        int defenseRate = target.getDefenseRate();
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
                return unit2.getCombatSkillA();
            case 468:
            case 488:
                return unit2.getCombatSkillB();
            case 470:
            case 490:
                return unit2.getCombatSkillC();
            case 471:
            case 491:
                return unit2.getCombatSkillD();
            case 473:
            case 493:
                return unit2.getCombatSkillW();
            case 474:
            case 494:
                return unit2.getCombatSkillX();
            case 476:
            case 496:
                return unit2.getCombatSkillY();
            case 477:
            case 497:
                return unit2.getCombatSkillZ();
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
        GameScene.network.sendAreaSpell(skillId, level, targetX, targetY, 0, paramA, paramB, posIdx, duration, areaMask);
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
        int time = (int) (System.currentTimeMillis() - GameScene.network.getTime());
        GameScene.network.sendSkillUse(time, side, this.id, 0, 0, 446, level, 0, effectX, effectY);
        int category = effect.getCategory();
        int instanceId = effect.getInstanceId();
        int typeId = effect.getTypeId();
        removeUnit(effect.id);
        AreaSpell.lockRegistry();
        AreaSpell.unregister(category, instanceId, typeId);
        AreaSpell.unlockRegistry();
    }

    public static void showEffect(int effectIndex, MatrixStack matrix, int facing) {
        TileMap tileMap = Game.getMap(0);
        if (tileMap != null) {
            TileBatch tileBatch = Game.getPainter();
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
        if (source.side == 1) {
            if (target.side == 2) {
                target.cancelAction();
            }
        } else if (source.side == 2 && target.side == 1) {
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
                        canExecute = !isHostileTo(actor, 0);
                        // On side 2, action 489 only takes effect for the unit held in the current
                        // slot record, even when the actor is not hostile.
                        if (side == 2 && actor != SyncWorker.currentSlotRecord()) {
                            canExecute = false;
                        }
                    } else {
                        canExecute = true;
                    }
                } else if (side == 2) {
                    canExecute = false;
                } else {
                    canExecute = true;
                }
                if (canExecute) {
                    beginEffectCheck();
                    // The effect is queued only when this side, id, effect and action combination
                    // is not already cached, so a repeated action does not stack.
                    boolean conditionMet = !isCached(side, id, effectId, actionId);
                    // The busy flag is cleared straight after the cache check whether or not the
                    // effect is queued.
                    combatBusy = false;
                    if (conditionMet) {
                        queueAction(effectId, actionId, 10000);
                        if (side == 2) {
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
        playAnimation(skillData.animationId, effect.payload);
        GameScene.network.sendAnimation(effect.side, effect.id, skillData.animationId, 1);
        Game.playSound(9);
        int category = effect.getCategory();
        int instanceId = effect.getInstanceId();
        int typeId = effect.getTypeId();
        removeUnit(effect.id);
        AreaSpell.lockRegistry();
        AreaSpell.unregister(category, instanceId, typeId);
        AreaSpell.unlockRegistry();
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
            if (((Unit2) this).removeItems(1, itemIds, counts, results) == 0) {
                GameScene.network.sendItemUse(618, count, 0);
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
            if ((AreaSpell) GameScene.getObject(8, objectId) != null) {
                i++;
                continue;
            }
            // When reservation of the first free id fails, the method gives up at once instead of
            // trying the next id.
            if (!GameScene.reserveObject(8, objectId)) {
                spawned = false;
            } else {
                AreaSpell effect = (AreaSpell) GameScene.createObject(8, objectId);
                effect.side = 8;
                effect.id = objectId;
                effect.clientId = GameScene.effectManager.clientId;
                effect.tileX = targetX;
                effect.tileY = targetY;
                effect.setFacing(0);
                effect.initialize();
                GameScene.effectManager.addEffect(effect);
                int bonus;
                int targetId;
                // Only side 1 passes its target id and bonus gold into the effect; any other side
                // sends zeros.
                if (side == 1) {
                    targetId = ((Unit2) this).getTargetId();
                    bonus = ((Unit2) this).bonusGold;
                } else {
                    bonus = 0;
                    targetId = 0;
                }
                effect.configure(side, targetId, bonus, groupOption, spawnOption, sequenceId, extraValue, (short) shortValue1, (short) shortValue2);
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
        if (attacker.side == 1) {
            if (target.side == 2) {
                return target.takeDamage(damage, skillId, level);
            }
        } else if (attacker.side == 2 && target.side == 1) {
            return target.takeDamage(damage, skillId, level);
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
        if (tileX == destinationX && tileY == destinationY) {
            pathFound = true;
        } else {
            // Count and cursor are reset before the search so a reused buffer starts empty.
            firstNode.count = 0;
            firstNode.cursor = 0;
            pathFound = PathFinder.findPath(GameScene.effectManager, buffer, tileX, tileY, destinationX, destinationY);
        }
        return pathFound;
    }

    private void sendStatusMessage(int type) {
        logAction(761);
        GameScene.sendCommand(2, new String[]{Integer.toString(4), Integer.toString(type)});
    }

    private static void removeUnit(int objectId) {
        AreaSpell unit = (AreaSpell) GameScene.getObject(8, objectId);
        if (unit != null) {
            GameScene.effectManager.removeEffect(unit);
            unit.dispose();
            // The slot is released after the effect is disposed, using the side and id still read
            // from that object.
            GameScene.releaseSlot(unit.side, unit.id);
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
        Unit targetUnit = GameScene.findUnit(slot);
        if (targetUnit != null && targetUnit != this) {
            long now = System.currentTimeMillis();
            // Marks from this unit are limited to one every 3000 ms; the time is stored only when
            // a mark actually goes through.
            if (now - this.lastMarkTime >= 3000L) {
                boolean actionConfirmed = false;
                if (this.side == 2) {
                    // On side 2 a mark only applies to the target chosen by the current slot
                    // record; on side 1 it waits until the effect manager is ready.
                    if (slot == SyncWorker.currentSlotRecord().getTargetId()) {
                        actionConfirmed = true;
                    }
                } else if (this.side == 1 && GameScene.effectManager.isReady()) {
                    actionConfirmed = true;
                }
                if (actionConfirmed) {
                    targetUnit.applyMark(this, 465, level);
                    targetUnit.showHitPopup(this, -16711681, targetUnit.lastHitValue, 465);
                    if (targetUnit.lastDamage > 0) {
                        // Damage from the mark is dealt back to this unit, with the marked unit as
                        // the attacker.
                        tryInteract(targetUnit, this, targetUnit.lastDamage, 465, level);
                        this.wasStruck = true;
                        cancelAction();
                        onDamaged();
                    }
                    int time = (int) (System.currentTimeMillis() - GameScene.network.getTime());
                    GameScene.network.sendHit(time, targetUnit.side, targetUnit.id, this.side, this.id, targetUnit.lastHitType, 465, level, 0, false, targetUnit.lastHitValue, targetUnit.lastDamage, attackRange, false);
                    this.lastMarkTime = now;
                }
            }
        }
    }

    private void hitTarget(int level, Unit target) {
        applySkillEffect(target, 670, level);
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
        playAnimation(skillData.animationId, payload);
        GameScene.network.sendAnimation(side, id, skillData.animationId, 1);
        Game.playSound(8);
    }

    private void regenerate(int unitId, int level) {
        Unit source = GameScene.findUnit(unitId);
        if (source != null) {
            long now = System.currentTimeMillis();
            // Regeneration is limited to once every 3000 ms, never runs on side 2, and on side 1
            // only for the current slot record when the source is not hostile.
            if (now - lastRegenTime >= 3000L && side != 2) {
                boolean actionConfirmed;
                if (side == 1) {
                    if (SyncWorker.currentSlotRecord() != this || source.isHostileTo(this, 0)) {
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
                    heal(limit < amount ? limit : amount);
                    this.requestRefresh(true);
                    this.lastRegenTime = now;
                }
            }
        }
    }

    private void performMeleeAttack(int skillIndex, Unit target) {
        logAction(663);
        resetEffects();
        SkillData skillData = SkillTable.getSkill(663);
        if (hasEffectFlag(6)) {
            queueAction(6, 0, 0);
        }

        // Skill levels outside 1..10 do nothing, since the guard list is indexed by level minus
        // one.
        if (skillIndex > 0 && 10 >= skillIndex) {
            computeSkillDamage(target, 663, skillIndex, skillData.guardList[skillIndex - 1], 0);
            showHitPopup(target, getHitColor(), lastHitValue, 663);
            if (lastDamage > 0) {
                target.onDamaged();
                if (tryInteract(this, target, lastDamage, 663, skillIndex)) {
                    this.onHitLanded();
                    this.refreshStats();
                }
                recordAttack(this, target);
                interruptIfHostile(this, target);
                // A hit target is turned to the opposite of its facing among the 8 directions;
                // e.g. facing 6 becomes (6+4)%8 = 2.
                target.setFacing((target.getFacing() + 4) % 8);
            }
            // Skill use and hit are sent even when damage is 0, so other clients still see a miss.
            int time = (int) (System.currentTimeMillis() - GameScene.network.getTime());
            GameScene.network.sendSkillUse(time, this.side, this.id, target.side, target.id, 663, skillIndex, 0, 0, 0);
            GameScene.network.sendHit(time, this.side, this.id, target.side, target.id, lastHitType, 663, skillIndex, 0, false, lastHitValue, lastDamage, attackRange, true);
        }
    }

    private void performAbilityB(int level) {
        SkillData skillData = SkillTable.getSkill(610);
        queueAction(55, level, 30000);
        logAction(610);
        playAnimation(skillData.animationId, payload);
        GameScene.network.sendAnimation(side, id, skillData.animationId, 1);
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
        if (this.side != 1) {
            return;
        }
        SkillData skillData = SkillTable.getSkill(665);
        if (rangeType > 0 && 10 >= rangeType) {
            computeSkillDamage(target, 665, rangeType, skillData.guardList[rangeType - 1], 0);
            showHitPopup(target, getHitColor(), lastHitValue, 665);
            if (lastDamage > 0) {
                target.onDamaged();
                if (tryInteract(this, target, lastDamage, 665, rangeType)) {
                    this.onHitLanded();
                    this.refreshStats();
                }
                recordAttack(this, target);
                interruptIfHostile(this, target);
                // Knock-back is applied only by the current slot record, only when the effect
                // manager is not paused, only to side-2 targets that are not anchored.
                if (this == SyncWorker.currentSlotRecord() && !GameScene.effectManager.paused && target.side == 2) {
                    BattleUnit battleUnit = (BattleUnit) target;
                    if (!battleUnit.isAnchored()) {
                        int[] origin = new int[2];
                        Unit2.findOpenTile(origin);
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
                        if (GameScene.effectManager.isBlocked(destX, destY, 6)) {
                            destY = originY;
                            destX = originX;
                        }
                        Unit2.knockBack(battleUnit.id, originX, originY, destX, destY);
                    }
                }
            }
            int time = (int) (System.currentTimeMillis() - GameScene.network.getTime());
            GameScene.network.sendSkillUse(time, this.side, this.id, target.side, target.id, 665, rangeType, 0, 0, 0);
            GameScene.network.sendHit(time, this.side, this.id, target.side, target.id, lastHitType, 665, rangeType, 0, false, lastHitValue, lastDamage, attackRange, true);
        }
    }

}
