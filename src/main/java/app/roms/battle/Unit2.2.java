package app.roms.battle;

import app.roms.trade.StorageScene;
import app.roms.game.Game;
import app.roms.game.GameScene;
import app.roms.game.GameState;
import app.roms.view.GameView;
import app.roms.io.BinaryBuffer;
import app.roms.scene.JarArchive;
import app.config.TowerScratchpad;
import app.config.Utils;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class Unit2 extends Unit
{

    private static boolean boardReady;
    private static int bonusAttack;
    private static int bonusDefense;
    private static int bonusSpeed;
    private static int bonusRange;
    private static int bonusLuck;
    private static long cachedTimestamp;
    private static int boxCount;
    private static short[][] boxTable;
    public int rank;
    private int actionCount;
    private int attackPower3;
    public int level2;
    public int experience4;
    public int maxHealth;
    public int kills;
    protected int kind;
    public int bonusGold;
    public long experience2;
    public int battleBonus;
    protected boolean critical;
    protected int attackStep;
    private short baseValue;
    private int castCount;
    private int critBonus;
    private int lastX;
    private int dodgeBonus;
    private int maxHpBase;
    private int maxSpBase;
    private int homeX;
    private int homeY;
    private int bonusDamage;
    private int attackRange3;
    private boolean blinded;
    private boolean critical2;
    private boolean evaded;
    private int chainSkillId;
    private int chargeLevel;
    private int cooldown;
    private boolean hasFlagS;
    private boolean burning;
    private int actionMode;
    private int actionId;
    private int actionArg;
    private int countX;
    private int countY;
    private boolean canMove2;
    private int eventPhase;
    private int ammo2;
    private int eventSeed;
    protected boolean active2 = false;
    private boolean[] buffActive2 = new boolean[3];
    private int[] buffTimers3 = new int[3];
    private Unit[] buffSources = new Unit[3];
    private int[] buffValues = new int[3];
    private int[] inventoryCounts = new int[10];
    private int[] effectIds2 = new int[10];
    private int[] effectAmounts = new int[10];

    private int calcBaseValue(boolean flag, int i)
    {
        int j = 0;
        if(this == SyncWorker.currentSlotRecord())
        {
            Item item = findItemInSlot(flag, 8);
            if(item != null)
            {
                j = Item.getScaledStat(item.getItemId(), item.getQuality());
                if(this == SyncWorker.currentSlotRecord())
                {
                    int k = computeBaseStat(123);
                    if(k > 0)
                    {
                        Item item2 = findItemInSlot(flag, 8);
                        if(item2 != null && 4 <= Item.getRange(item2.getItemId()))
                        {
                            // Each weapon-skill level past the first adds 25 on top of a flat 75,
                            // e.g. level 3 gives 75 + 50 = 125 extra. The bonus needs a slot-8
                            // item whose range is at least 4.
                            j += 75 + 25 * (k - 1);
                        }
                    }
                }
            }
        }
        // these ids never get the bonus
        if(i == 566)
            j = 0;
        else
        if(i == 564)
            j = 0;
        else
        if(i == 270)
            j = 0;

        return j;
    }

    private int calcFinalValue(boolean flag, boolean flag1, int i)
    {
        int result;
        if(this == SyncWorker.currentSlotRecord())
        {
            int j = getTotalDefense(flag, flag1);
            // Integer math, e.g. j = 33 gives k = 16 and (33 * 3) / 10 = 9, so the base is 25
            // before the percentage multipliers.
            int k = (j * 5) / 10;
            // Both multipliers are percentages added to 100 and divided with truncation, so each
            // stage can drop a fraction. Units other than the current slot record get the stored
            // baseValue instead.
            result = (((j * 3) / 10 + k) * (getBonusHp() + 100) / 100 + getStatBonus(i)) * (sumBonus104(flag1) + 100) / 100;
        } else
        {
            result = baseValue;
        }
        return result;
    }

    /**
     * Merges into the first i rows of arr: a row whose column 0 equals j and column 2 equals l
     * gets k added to column 1. Otherwise a new row is appended if there is room. The returned
     * count is unchanged when the table is full, so the entry is silently lost.
     */
    private static int addTableEntry(int arr[][], int i, int j, int k, int l)
    {
        boolean flag = false;
        // The scan does not stop at the first match, so duplicate rows already in the table each
        // receive k.
        for(int n = 0; n < i; n++)
            if(arr[n][0] == j && arr[n][2] == l)
            {
                arr[n][1] += k;
                flag = true;
            }

        if(!flag && i < arr.length)
        {
            arr[i][0] = j;
            arr[i][1] = k;
            arr[i][2] = l;
            i++;
        }
        return i;
    }

    protected static void setStatics(int attack, int defense, int speed, int range, int luck)
    {
        bonusAttack = attack;
        bonusDefense = defense;
        bonusSpeed = speed;
        bonusRange = range;
        bonusLuck = luck;
        // Records when these bonuses were set; boardReady stays true from here on, because nothing
        // shown clears it.
        cachedTimestamp = System.currentTimeMillis();
        boardReady = true;
    }

    private boolean isInRange(int i)
    {
        // Effect flag 117 counts as in range without looking at the owned count of i.
        return hasEffectFlag(117) ? true : 1 <= GameState.getOwnedCount(i);
    }

    // Fires the pending hit once its delay has passed, then repeats or ends the attack.
    private void advanceTurn(int i)
    {
        // burning marks a fresh attack. The action is chosen again and the cooldown restarts from
        // zero instead of adding the elapsed time.
        if(burning)
        {
            validateMove();
            chooseAction();
            updateHpThresholds();
            cooldown = 0;
            hasFlagS = false;
            if(actionMode == 1)
                startMotion(SkillTable.getSkill(actionId).motionId, anchor);
            if(hasEffectFlag(56))
                queueAction(56, 0, 0);
        } else
        {
            cooldown += i;
        }
        // Each pass fires at most one hit, when the hit delay countY has passed. The loop repeats
        // only while the elapsed cooldown covers the full cycle length countX.
        while(true)
        {
            if(!hasFlagS && countY <= cooldown)
            {
                Unit target = (Unit) GameScene.findUnit(targetType, targetId);
                if(actionMode == 1)
                    logAction(actionId);
                int color;
                if(actionMode == 1 && (actionId == 403 || actionId == 676))
                    color = 0xff00ffff;
                else
                    color = 0xffffffff;
                int skillId = 0;
                if(actionMode == 1)
                    skillId = actionId;

                hit(target, color, attackDirection, skillId);

                // This runs on every fired hit, before the damage below is applied.
                target.onDeath();
                // The log time is milliseconds since the game started, truncated to int.
                int j = (int)(System.currentTimeMillis() - GameScene.game.getStartTime());
                GameScene.game.recordAction(j, team, slot, target.team, target.slot, actionId, actionArg, computeMoveSpeed(false, false), 0, 0);
                GameScene.game.recordHit(j, team, slot, target.team, target.slot, attackType, actionId, actionArg, computeMoveSpeed(false, false), critical, attackDirection, attackRange2, hitEffect, true);
                if(actionMode == 1)
                {
                    useSkill(actionId, actionArg, false, false);

                    if(actionId == 706)
                    {
                        // Skill 706 costs 100 gold per level of actionArg, reduced by 10% with
                        // integer truncation when upgrade 752 is owned, e.g. level 3 costs 300 -
                        // 30 = 270. The party is locked so the spend and the gold change are
                        // applied together.
                        int lv = 100 * actionArg;
                        if(getUpgradeLevel(752) > 0)
                            lv -= (lv * 10) / 100;
                        Game.party.lock();
                        Game.party.addSpent(lv);
                        Game.party.setGold(Game.party.stats.gold - lv);
                        Game.party.unlock();
                    }
                }
                if(getEnergy() > 0)
                {
                    Item item = findItemByMask(8, false);
                    if(item != null && item.getItemId() == 1258)
                        empowerAllies(-1);
                }
                if(attackRange2 > 0)
                {
                    if(target.team == 2)
                    {
                        if(applyHitDetailed(this, target, attackRange2, actionId, actionArg))
                        {
                            registerKill();
                            refreshStatus();
                        }
                        markCounterTarget(this, target);
                        resolveInteraction(this, target);
                        applyMutualEffect(this, target);
                        pairCombatants(this, target);
                    }
                    tryCounterAttack(target);
                }
                if(statusId > 0)
                {
                    target.queueAction(statusId, statusLevel, statusTurns);
                }
                if(castCount > 0)
                {
                    queueAction(castCount, critBonus, lastX);
                }
                int weaponClass = getWeaponClass();
                // Weapon classes 1 and 2 schedule a delayed extra hit in the first free of three
                // buff slots, which tickSlots fires after 300 time units. When all three slots are
                // taken, no delayed hit is queued, but the immediate extra damage below still
                // applies.
                if((weaponClass == 1 || weaponClass == 2) && extraDamage > 0 && (targetType != 1 || this == target))
                {
                    if(target != null)
                    {
                        for(int k1 = 0; k1 < 3; k1++)
                        {
                            if(!buffActive2[k1])
                            {
                                buffTimers3[k1] = 300;
                                buffSources[k1] = target;
                                buffValues[k1] = color;
                                buffActive2[k1] = true;
                                break;
                            }
                        }
                    }
                    if(applyHitDetailed(this, target, extraDamage, actionId, actionArg))
                    {
                        registerKill();
                        refreshStatus();
                    }
                }
                if(blinded)
                {
                    // The blinded follow-up deals the target's health minus the damage already
                    // dealt plus one, floored at zero. A zero result is skipped entirely.
                    int l1 = target.getHealth() - (attackRange2 + extraDamage + 1);
                    if(l1 < 0)
                        l1 = 0;
                    if(l1 > 0)
                    {
                        GameScene.game.recordAction(j, team, slot, target.team, target.slot, 0, 0, computeMoveSpeed(false, false), 0, 0);
                        GameScene.game.recordHit(j, team, slot, target.team, target.slot, 0, 0, 0, computeMoveSpeed(false, false), false, 0, l1, 0, true);
                        if(target.team == 2 && applyHitDetailed(this, target, l1, 0, 0))
                        {
                            registerKill();
                            refreshStatus();
                        }
                        BattleEffect effect = GameScene.cursor.findEffect(1, 5128);
                        if(effect != null)
                            effect.attach(anchor);
                        GameScene.game.recordEffect(team, slot, 5128, 1);
                    }
                }
                if(critical2 && target.team == 1)
                    GameScene.game.recordStatus(actionCount, ((Unit2)target).slot, 806, 1);
                if(evaded && team == 1)
                    releaseMapEntry(8);
                endAttackStep();
                // The target is looked up again after endAttackStep, because the earlier hits may
                // have removed or changed it.
                Unit chainTarget = (Unit) GameScene.findUnit(targetType, targetId);
                if(chainTarget != null && chainSkillId > 0)
                    applyAction(chainSkillId, chargeLevel, chainTarget, 0, 0, 0, false, true, false, true);
                Unit skillTarget = (Unit) GameScene.findUnit(targetType, targetId);
                if(skillTarget != null && dodgeBonus > 0)
                {
                    if(SkillTable.getSkillType(dodgeBonus) == 5)
                        applyAction(dodgeBonus, maxHpBase, null, maxSpBase, skillTarget.getTileX(), skillTarget.getTileY(), false, false, false, false);
                    else
                        applyAction(dodgeBonus, maxHpBase, skillTarget, maxSpBase, 0, 0, false, false, false, false);
                }
                if(homeX > 0)
                    applyAction(homeX, homeY, this, 0, 0, 0, false, false, false, false);
                if(bonusDamage > 0)
                    applyHit(bonusDamage);
                if(attackRange3 > 0)
                    empowerAllies(attackRange3);
                setActive(false);
                hasFlagS = true;
            }
            // The loop leaves once the remaining cooldown no longer covers a full cycle, and the
            // next call adds more time.
            if(countX > cooldown)
                break;
            Unit current = (Unit) GameScene.findUnit(targetType, targetId);
            if(!current.isAlive())
            {
                cancelAction();
                attackStep = 0;
                break;
            }
            if(current.getHealth() <= 0)
            {
                cancelAction();
                attackStep = 0;
                break;
            }
            if(rollCritical() && !GameScene.cursor.isPaused())
                active2 = true;
            if(cancelled)
            {
                cancelAction();
                break;
            }
            if(isCurrentPlayer())
            {
                cancelAction();
                break;
            }
            if(isEnemyOf(current))
            {
                cancelAction();
                onStart();
                break;
            }
            if(current.hasEffectFlag(129))
            {
                cancelAction();
                onStart();
                break;
            }
            if(!GameScene.cursor.isPaused())
            {
                validateMove();
                chooseAction();
                updateHpThresholds();
                // The spent cycle is subtracted rather than reset, so time beyond the cycle
                // carries over into the next attack.
                cooldown -= countX;
                hasFlagS = false;
                if(actionMode == 1)
                    startMotion(SkillTable.getSkill(actionId).motionId, anchor);
                continue;
            }
            cancelAction();
            onStart();
            break;
        }
        // The flag is always cleared here, so a later call only accumulates time unless it is set
        // again.
        burning = false;
    }

    private void tickSlots(int i)
    {
        // Each active slot counts down by the elapsed time. At zero or below, the slot is freed
        // before the hit so that the hit can reuse it.
        for(int k = 0; k < 3; k++)
            if(buffActive2[k])
            {
                buffTimers3[k] -= i;
                if(buffTimers3[k] <= 0)
                {
                    buffTimers3[k] = 0;
                    buffActive2[k] = false;
                    hitWithDamage(buffSources[k], buffValues[k], extraHitDirection, 0, extraDamage, extraHitEffect, false, false, 1);
                }
            }

    }

    // Returns 1 when the item was used, otherwise an error code.
    private int useItem2(int itemSlot)
    {
        Item item = Game.party.getItem(itemSlot);
        Record record = Item.getRecord(item.getItemId());
        if(record == null)
            return 5;
        byte count = record.effectCount;
        ammo2 = 0;
        // Clears the pending effect lists, which addEffect fills and checkCapacity then checks.
        for(int k = 0; k < 10; k++)
        {
            effectIds2[k] = 0;
            effectAmounts[k] = 0;
        }

        eventSeed = -1;
        for(int k = 0; k < count; k++)
        {
            short type = record.effectTypes[k];
            byte mode = record.effectModes[k];
            int args[] = record.effectArgs[k];
            int result;
        effectSwitch:
            switch(type)
            {
            case 1:
                result = mode != 2 ? 5 : 1;
                break;
            case 2:
                result = mode != 2 ? 5 : 1;
                break;
            case 3:
                result = mode != 3 ? 5 : 1;
                break;
            case 4:
                result = mode != 1 ? 5 : 1;
                break;
            case 5:
                result = mode != 4 ? 5 : 1;
                break;
            case 6:
                result = mode != 1 ? 5 : 1;
                break;
            case 7:
                result = mode != 1 ? 5 : 1;
                break;

            case 8:
            {
                if(mode != 2)
                {
                    result = 5;
                    break;
                }
                // The party holds at most 100 items, matching the slot scan in findItemSlot.
                if(100 <= Game.party.getItemCount())
                {
                    result = 6;
                    break;
                }
                if(90 <= requestAuth())
                {
                    result = 7;
                    break;
                }
                int boxId = args[0];
                int draws = args[1];
                if(boxId <= 0)
                {
                    result = 5;
                    break;
                }
                if(draws <= 0)
                {
                    result = 5;
                    break;
                }
                loadBoxTable(boxId);
                int total = 0;
                // A box whose weights sum to zero or less is rejected before drawing, because
                // Random.nextInt needs a positive bound.
                for(int n = 0; n < boxCount; n++)
                    total += boxTable[n][1];
                if(total <= 0)
                {
                    result = 5;
                    break;
                }
                for(int n = 0; n < draws; n++)
                {
                    short picked = 0;
                    // Weighted pick: with weights 3 and 1, rolls 0 to 2 choose the first entry and
                    // roll 3 chooses the second.
                    int roll = Game.random.nextInt(total);
                    int sum = 0;
                    for(int m = 0; m < boxCount; m++)
                    {
                        sum += boxTable[m][1];
                        if(roll < sum)
                        {
                            picked = boxTable[m][0];
                            break;
                        }
                    }

                    // Item id 0 or a negative id aborts the whole item with code 5, even when
                    // earlier draws already succeeded.
                    if(picked <= 0)
                    {
                        result = 5;
                        break effectSwitch;
                    }
                    addEffect(picked, 1);
                }
                result = 1;
                break;
            }

            case 9:
            {
                if(mode != 2)
                {
                    result = 5;
                    break;
                }
                if(90 <= requestAuth())
                {
                    result = 7;
                    break;
                }
                int effectId = args[0];
                int amount = args[1];
                if(effectId <= 0)
                {
                    result = 5;
                    break;
                }
                if(amount <= 0)
                {
                    result = 5;
                    break;
                }
                addEffect(effectId, amount);
                result = 1;
                break;
            }

            case 14:
                result = StorageScene.resetSelection(mode);
                break;

            case 16:
                result = mode != 0 ? 5 : 1;
                break;
            case 17:
                result = mode != 1 ? 5 : 1;
                break;

            case 18:
                if(mode != 2)
                {
                    result = 5;
                    break;
                }
                if(!GameScene.tryUseSkill(this, args[0], args[1], false, false))
                {
                    result = 5;
                    break;
                }
                result = 1;
                break;

            case 19:
                if(mode != 2)
                {
                    result = 5;
                    break;
                }
                if(bonusGold <= 0)
                {
                    result = 5;
                    break;
                }
                result = 1;
                break;

            case 21:
                result = mode != 4 ? 5 : 1;
                break;
            default:
                result = 5;
                break;
            }
            if(result != 1)
                return result;
        }
        // Capacity is checked only after every effect has been validated and staged.
        if(checkCapacity(ammo2, effectIds2, effectAmounts, null) != 0)
            return 6;
        canMove2 = true;
        eventPhase = 0;
        // eventSeed stays -1 unless ammo2 is positive, and then it stores the slot that was used.
        if(ammo2 > 0)
            eventSeed = itemSlot;
        // Only the first count entries are cleared, one per effect of this record.
        for(int k = 0; k < count; k++)
            inventoryCounts[k] = 0;

        showMessage(item.getDisplayNameInstance() + " \u3092\u4f7f\u3063\u305f");

        return 1;
    }

    // Reads the weighted table of box i from the packed archive into boxTable.
    private static boolean loadBoxTable(int i)
    {
        boolean flag = false;
        try
        {
            TowerScratchpad scratch = TowerScratchpad.getInstance();
            DataInputStream datainputstream = scratch.openPage(508758);
            if(datainputstream == null)
                flag = false;
            else
            {
                // available() is used as the full length of the page, and a single read fills the
                // buffer.
                byte[] file_bytes = new byte[datainputstream.available()];
                datainputstream.read(file_bytes);
                byte[] decrypted = GameView.decryptData(file_bytes);
                BinaryBuffer stream = BinaryBuffer.wrap(decrypted, decrypted.length);
                JarArchive archive = JarArchive.parse(stream);
                stream.release();
                scratch.closePage(datainputstream);
                // Entry names pad the box id to four digits, e.g. box 7 becomes boxtbl_0007.txt.
                BinaryBuffer entry = archive.findEntry("boxtbl_" + Scheduler.padLeft(i, 4, '0') + ".txt");
                ByteArrayInputStream rounded_string = new ByteArrayInputStream(entry.getData());
                entry.release();
                archive.close();
                int length = rounded_string.available();
                byte[] textBytes = new byte[length];
                rounded_string.read(textBytes, 0, length);
                String text = new String(textBytes);
                rounded_string.close();
                rounded_string.close();

                // At most 100 lines are read. Empty lines and lines starting with // are skipped.
                String filedata[] = new String[100];
                int filedata_used = Utils.splitLines(text, filedata.length, filedata);
                boxCount = 0;
                for(int line = 0; line < filedata_used; line++)
                {
                    String data = filedata[line];
                    if(data != null && data.length() > 0 && data.indexOf("//") != 0)
                    {
                        String as1[] = new String[2];
                        // A row needs a tab-separated id and weight. Rows past 100 are dropped.
                        // Values outside the short range throw, and the exception ends the load
                        // with false.
                        if(Utils.splitOn(data, 2, as1, '\t') >= 2 && 100 > boxCount)
                        {
                            boxTable[boxCount][0] = Short.parseShort(as1[0]);
                            boxTable[boxCount][1] = Short.parseShort(as1[1]);
                            boxCount++;
                        }
                    }
                }
                flag = true;
            }
        }catch (Exception e){}
        return flag;
    }

    /**
     * Any id not listed maps to 0.
     */
    private static int mapItemId(int id)
    {
        int result = 0;
        switch(id)
        {
            case 1010:
                result = 8;
                break;

            case 1031:
                result = 10;
                break;

            case 1033:
                result = 13;
                break;

            case 1032:
                result = 12;
                break;

            case 1017:
                result = 2;
                break;

            case 1018:
                result = 1;
                break;

            case 1023:
                result = 9;
                break;

            case 1034:
                result = 32;
                break;

            case 1035:
                result = 33;
                break;

            case 1036:
                result = 34;
                break;

            case 1019:
                result = 51;
                break;

            case 1020:
                result = 22;
                break;

            case 1024:
                result = 15;
                break;

            case 1026:
                result = 27;
                break;

            case 1027:
                result = 28;
                break;

            case 1028:
                result = 29;
                break;

            case 1029:
                result = 30;
                break;

            case 1030:
                result = 31;
                break;

            case 1012:
                result = 7;
                break;

            case 1038:
                result = 62;
                break;

            case 1040:
                result = 64;
                break;

            case 1039:
                result = 63;
                break;

            case 1037:
                result = 36;
                break;

            case 1025:
                result = 14;
                break;

            case 1015:
                result = 132;
                break;

            case 1013:
                result = 24;
                break;

            case 1021:
                result = 106;
                break;
        }
        return result;
    }

    private static void clearMapFlags(int i)
    {
        // Only indices 0 to 4 are handled, over a 6 by 5 grid of tiles. Tiles are refreshed only
        // if at least one flag-1 tile was cleared.
        if(i < 0 || 5 <= i)
            return;
        int changed = 0;
        for(int row = 0; row < 6; row++)
        {
            for(int col = 0; col < 5; col++)
            {
                if(Game.tileFlags[i][row][col] != 1)
                    continue;
                Game.tileFlags[i][row][col] = 0;
                Game.tileKinds[i][row][col] = 0;
                Game.tileValues[i][row][col] = 0;
                Game.tileCounts[i][row][col] = 0;
                Game.tileTimers[i][row][col] = 0;
                changed = 1;
            }

        }

        if(changed == 1)
            Game.refreshTiles();
    }

    private static int findItemSlot(int i)
    {
        // Returns the first equipment slot whose defense value shares a bit with mask i, or -1 if
        // none does.
        for(int j = 0; j < 100; j++)
        {
            Item item = Game.party.getItem(j);
            if(item == null)
                continue;
            int k = item.getItemId();
            if(k == 0 || !Item.isEquipment(k))
                continue;
            short value = item.getDefenseValue();
            if(value == 0 || (value & i) <= 0)
                continue;
            return j;
        }

        return -1;
    }

    private static int itemState(int i)
    {
        // This assumes slot i holds an item.
        return Game.party.getItem(i).getDefenseValue() != 0 ? 1 : 2;
    }

    private void drawFrame(int cycle)
    {
        sprite.setMode(1);

        float moveSpeed = getAnimationSpeed();
        // Kinds 1, 7 and 13 use a fixed speed of 4.4444447. For those, at a frame rate of 30 the
        // cycle is 35555.56 / 133.33, about 266 time units.
        int moveSpeedStp = (int)(35555.56F / ((kind == 1 || kind == 7 || kind == 13 ? 4.4444447F : moveSpeed) * GameView.frameRate));
        // Progress is a fraction from 0 up to 1 within the current animation cycle.
        float progress = (float)((getTick() * GameView.frameDuration) % moveSpeedStp) / moveSpeedStp;
        ((SpriteObject)sprite).animate(getDirection(), cycle, progress);
    }

    private void applyGrowth(int i)
    {
        int health = getHealth();
        int maxHp = getMaxHp();
        int energy = getEnergy();
        // Each active skill's counter grows by i. When the counter reaches that skill's threshold,
        // the skill costs HP or energy once and the counter resets to zero. Skills in the final
        // group list pass with no cost and reset at once.
        for(int skill = 0; skill < 140; skill++)
        {
            int level = computeBaseStat(skill);
            if(level <= 0)
                continue;
            Game.party.skillCounters[skill] += i;
            int minHp;
            int hpLoss;
            int energyLoss;
            if(skill == 3)
            {
                if(Game.party.skillCounters[skill] < 5000)
                    continue;
                // Rounds up: 1% of max HP as loss, with a floor of 25% of max HP, e.g. 250 max HP
                // gives a loss of 3 and a floor of 63.
                hpLoss = (maxHp * 1 + 99) / 100;
                minHp = (maxHp * 25 + 99) / 100;
                energyLoss = 0;
            } else if(skill == 8)
            {
                if(Game.party.skillCounters[skill] < 1000)
                    continue;
                // Rounds up half a percent plus 3, e.g. 250 max HP gives 2 + 3 = 5.
                hpLoss = (maxHp * 5 + 999) / 1000 + 3;
                minHp = (maxHp * 25 + 99) / 100;
                energyLoss = 0;
            } else if(skill == 6)
            {
                if(Game.party.skillCounters[skill] < 1000 * (level - 1) + 5000)
                    continue;
                energyLoss = 1;
                minHp = 0;
                hpLoss = 0;
            } else if(skill == 42)
            {
                if(Game.party.skillCounters[skill] < 1000 * level)
                    continue;
                energyLoss = 1;
                minHp = 0;
                hpLoss = 0;
            } else if(skill == 56)
            {
                int threshold;

                if(level == 1)
                    threshold = 500;
                else
                    threshold = 1000 * (level - 2) + 1000;
                if(Game.party.skillCounters[skill] < threshold)
                    continue;
                energyLoss = 1;
                minHp = 0;
                hpLoss = 0;
            } else if(skill == 106)
            {
                if(Game.party.skillCounters[skill] < 10000)
                    continue;
                hpLoss = Game.random.nextInt(600) + 200;
                if(team == 1)
                {
                    minHp = 0;
                    energyLoss = 0;
                } else
                {
                    minHp = 1;
                    energyLoss = 0;
                }
            } else if(skill == 86 || skill == 88 || skill == 91 || skill == 113
                    || skill == 114 || skill == 115 || skill == 116)
            {
                if(Game.party.skillCounters[skill] < 3000)
                    continue;
                energyLoss = 1;
                minHp = 0;
                hpLoss = 0;
            } else if(skill == 94 || skill == 96 || skill == 111 || skill == 112)
            {
                if(Game.party.skillCounters[skill] < 4000)
                    continue;
                energyLoss = 1;
                minHp = 0;
                hpLoss = 0;
            } else if(skill != 87 && skill != 90 && skill != 92 && skill != 93
                    && skill != 95 && skill != 101)
            {
                energyLoss = 0;
                minHp = 0;
                hpLoss = 0;
            } else
            {
                if(Game.party.skillCounters[skill] < 5000)
                    continue;
                energyLoss = 1;
                minHp = 0;
                hpLoss = 0;
            }
            // The loss is trimmed so health never falls below minHp, e.g. health 64, loss 3 and
            // floor 63 give a loss of 1. Health, max HP and energy are read once before the loop,
            // so several skills triggering in the same call each compare against those starting
            // values.
            if(minHp < health && hpLoss > 0)
            {
                int left = health - hpLoss;
                applyHit(-(left < minHp ? hpLoss - (minHp - left) : hpLoss));
            }
            if(energy > 0 && energyLoss > 0)
            {
                int left = energy - energyLoss;
                // Energy loss is capped at the current energy.
                if(left < 0)
                    energyLoss -= 0 - left;
                empowerAllies(-energyLoss);
            }
            Game.party.skillCounters[skill] = 0;
        }

    }
}
