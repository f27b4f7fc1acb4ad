package app.roms.battle;

import app.roms.game.Game;
import app.roms.game.GameScene;
import app.roms.scene.MathUtils;
import app.roms.scene.Vector3;

public abstract class Unit extends ActorBase {

    protected static int baseAttack;
    protected static int baseDefense;
    protected static int activeSpellCount;
    protected static int activeBuffCount;
    protected static int bonusDamage;
    protected static boolean isShielded;
    protected static int activeEffectCount;
    protected static int attackBonus;
    protected static int armorStat;
    protected static int accuracyBase;
    protected static int accuracyPenalty;
    protected static int agilityLevel;
    protected static final int[] frameIds = {86, 87, 88, 89, 90};
    protected static final int[] effectFrameIds = {91, 92, 93, 94, 95};
    protected static final int[] animationFrames = {96, 101, 111, 112, 113, 114, 115, 116};

    private static int[] logTarget = new int[32];

    public SpriteData stats = new SpriteData();
    protected int tileX;
    protected int tileY;
    protected int damageTaken;
    protected int effectType;
    protected int effectValue;
    protected int absorbedDamage;
    protected boolean isActive;
    public int targetIndex;
    public int combatTarget;
    protected int attackFrame;
    protected int critCount;
    private int attackDelay;
    private int burnTicks;
    private boolean isMoving;
    protected int animationId;
    protected int lastDamage;
    protected int attackDirection;
    protected int attackMode;
    protected int[] slotIds = new int[20];
    protected short[] friendTypes = new short[20];
    protected Unit[] allies = new Unit[20];
    protected int[] auraIds = new int[20];
    protected short[] auraLevels = new short[20];
    private boolean[] flags = new boolean[7];
    private boolean[] effectFlags = new boolean[7];
    protected int actionIndex = 0;
    protected int maxActions = 2;

    private static void showSkill332Effect(int code, int count) {
        SkillData skill = SkillTable.getSkill(332);
        // Tiles are 5 units wide, so +2.5 puts the effect at the tile centre; the height is then
        // sampled from the terrain.
        Vector3 pos = new Vector3(code * 5.0F + 2.5F, 0.0F, count * 5.0F + 2.5F);
        pos.y = GameScene.world.getHeight(pos.x, pos.z);
        playEffect(skill.rangeMin, pos);
        Game.playSound(8);
    }

    private void castSkill272(int code, int level, int mode) {
        // Mode 0 switches status 70 on for three minutes and mode 1 clears it; any other mode does
        // nothing.
        if (mode == 0) {
            updateSkillState(code, 0);
            setStatus(70, level, 180000);
            onSkillUsed(272);
        } else if (mode == 1) {
            setStatus(70, 0, 0);
        }
    }

    private void castSkill608(int code, Unit target) {
        onSkillUsed(608);
        playSkill608Motion(target);
        calcSkillDamage(target, 608, code, 0, 0);
        showDamage(target, highlightColor(), 2, 608);
        target.onAttacked();

        if (applyDamage(this, target, lastDamage, 608, code)) {
            onTargetKilled();
            clearTarget();
        }

        procHitEffects(this, target);
        procDrainEffects(this, target);
        procStatusEffects(this, target);
        procCounterEffects(this, target);

        if (lastDamage > 0) {
            // The base stun chance of 2000 out of 10000 (20%) is adjusted for the target. A stun
            // is applied only on a hit that does damage and when the computed duration is
            // positive.
            int hitChance = adjustStunChance(2000, target);
            int speed = calcStunDuration(target);
            if (speed > 0 && Game.random.nextInt(10000) < hitChance) {
                target.setStatus(24, 1, speed);
            }
        }

        // Elapsed time since the connection's start is cut to int, so it overflows after about
        // 24.8 days.
        int elapsed = (int) (System.currentTimeMillis() - GameScene.connection.getStartTime());
        GameScene.connection.sendSkillUse(elapsed, unitType, unitId, target.unitType, target.unitId, 608, code, 0, 0, 0);
        GameScene.connection.sendSkillDamage(elapsed, unitType, unitId, target.unitType, target.unitId, attackMode, 608, code, 0, false, 2, lastDamage, absorbedDamage, true);

    }

    public static int getLogTarget(int index) {
        return logTarget[index];
    }

    private static void showTileEffect(int code, int count) {
        Vector3 pos = new Vector3(code * 5.0F + 2.5F, 0.0F, count * 5.0F + 2.5F);
        pos.y = GameScene.world.getHeight(pos.x, pos.z);

        playImpact(pos);
        Game.playSound(9);
    }

    private void castSkill268(int code, int level, int mode) {
        if (mode == 0) {
            setSkillFlag(code, false);
            setStatus(71, level, 300000);
            onSkillUsed(268);
        } else if (mode == 1) {
            setStatus(71, 0, 0);
        }
    }

    private void castSkill310(int code, Unit target) {
        onSkillUsed(310);
        playSkill310Motion(target);

        int elapsed = (int) (System.currentTimeMillis() - GameScene.connection.getStartTime());
        GameScene.connection.sendSkillUse(elapsed, unitType, unitId, target.unitType, target.unitId, 310, code, 0, 0, 0);

        HashIndex unitMap = GameScene.world.actors;
        int px = target.getTileX();
        int py = target.getTileY();
        int layer = getTargetLayer();
        int count = 0;

        // First pass counts the units around the target; the count feeds the splash damage.
        int hi = unitMap.beginIteration();
        for (Unit other = (Unit) unitMap.next(hi, layer); other != null; other = (Unit) unitMap.next(hi, layer)) {
            // When this unit is of type 2, only the local player is ever counted or hit.
            if (unitType == 2 && other != LocalPlayer.get()) {
                continue;
            }
            if (!other.isAlive()) {
                continue;
            }
            if (isFriendly(other, 0)) {
                continue;
            }
            int dx = other.getTileX() - px;
            int dy = other.getTileY() - py;
            if (MathUtils.absInt(dx) <= 1 && MathUtils.absInt(dy) <= 1) {
                count++;
            }
        }

        unitMap.endIteration(hi);

        // With no enemy in the 3x3 block around the target, no damage is dealt and the second pass
        // is skipped, though the skill use has already been sent.
        if (count <= 0) {
            return;
        }

        int hi2 = unitMap.beginIteration();
        for (Unit other = (Unit) unitMap.next(hi2, layer); other != null; other = (Unit) unitMap.next(hi2, layer)) {
            if (unitType == 2 && other != LocalPlayer.get()) {
                continue;
            }
            if (!other.isAlive()) {
                continue;
            }
            if (isFriendly(other, 0)) {
                continue;
            }
            int dx = other.getTileX() - px;
            int dy = other.getTileY() - py;
            if (MathUtils.absInt(dx) > 1 || MathUtils.absInt(dy) > 1) {
                continue;
            }

            // Each hit is computed with the total count from the first pass, so both passes must
            // apply exactly the same filters or the count won't match the units hit.
            calcSplashDamage(other, 310, code, count, false);
            showDamage(other, highlightColor(), 8, 310);
            other.onAttacked();

            GameScene.connection.sendSkillDamage(elapsed, unitType, unitId, other.unitType, other.unitId, attackMode, 310, code, 0, false, 8, lastDamage, absorbedDamage, true);

            if (applyDamage(this, other, lastDamage, 310, code)) {
                onTargetKilled();
                clearTarget();
            }

            procHitEffects(this, other);
            procDrainEffects(this, other);
        }
        unitMap.endIteration(hi2);
    }

    private void sendSkillCommand(int code, int level) {
        onSkillUsed(code);
        GameScene.sendCommand(3, new String[] {Integer.toString(1), Integer.toString(code), Integer.toString(level)});
    }

    private void castSkill371(int code, int level, int mode) {
        placeGroundSkill(371, code, level, mode);
    }

    private void castSkill602(int code, Unit target) {
        if (unitType == 1 && target.unitType == 2) {
            SkillData skill = SkillTable.getSkill(602);

            BattleUnit bu = (BattleUnit) target;

            onSkillUsed(602);

            ItemData item = BattleUnit.getData(bu.monsterId);
            int attackPower = ((PlayerUnit) this).getDexterity();
            int itemPower = item.level;

            if (bu.hasStatus(26)) {
                GameScene.messageLog.addMessage("スティール失敗");
                return;
            }
            if ((item.flags & 0x20) > 0) {
                GameScene.messageLog.addMessage("スティール失敗");
                return;
            }
            // The steal threshold grows with the dexterity lead over the item level and with the
            // skill code; for example dexterity 50, level 30, code 3 gives (20)/2 + 18 + 5 = 33. A
            // negative threshold fails at once.
            int threshold = (attackPower - itemPower) / 2 + code * 6 + 5;
            if (threshold < 0) {
                GameScene.messageLog.addMessage("スティール失敗");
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
                GameScene.messageLog.addMessage("スティール成功");

                GameScene.connection.addItem(stolenItem, 1, 1);
                // Status 26 marks the monster as stolen from; the check above makes every later
                // attempt on it fail.
                bu.setStatus(26, 1, 0);
            } else {
                GameScene.messageLog.addMessage("スティール失敗");
                return;
            }

            playEffect(skill.rangeMin, position);
            GameScene.connection.sendEffect(unitType, unitId, skill.rangeMin, 1);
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
        pos.y = GameScene.world.getHeight(pos.x, pos.z);
        playEffect(skill.rangeMin, pos);
        Game.playSound(8);
    }

    private void castSkill373(int code, int level, int mode) {
        placeGroundSkill(373, code, level, mode);
    }

    private void castSkill306(int code, Unit target) {
        SkillData skill = SkillTable.getSkill(306);
        // The base chance is (code - 1) * 4 + 24 percent, scaled to the 10000 roll and then
        // adjusted against the target; code 1 gives 2400.
        int prob = calcMagicDamage(((code - 1) * 4 + 24) * 100, target);

        int vanish = 0;
        if (Game.random.nextInt(10000) < prob) {
            target.setStatus(22, 1, 5000);
            vanish = 1;
        }
        // Effect 415 is cancelled whenever the code is 5 or below, and at higher codes only when
        // the vanish roll succeeds.
        if (code <= 5 || vanish == 1) {
            cancelEffect(415);
        }

        onSkillUsed(306);
        playEffect(skill.rangeMin, target.position);
        GameScene.connection.sendEffect(target.unitType, target.unitId, skill.rangeMin, 1);
        Game.playSound(8);
    }

    private void castPartyBuff(int skillId, int level) {
        SkillData skill = SkillTable.getSkill(skillId);

        // Each level adds 30 seconds. Skill 737 adds 10%, so level 3 gives 90000, or 99000 with
        // 737.
        int duration = level * 30000;

        if (this.unitType == 1 && ((PlayerUnit) this).getSkillLevel(737) > 0) {
            // Integer math; the 10% bonus is rounded down before it is added.
            duration = duration * 10 / 100 + duration;
        }
        setStatus(skillId == 753 ? 131 : 38, level, duration);

        int party = 0;

        if (this.unitType == 1) {
            party = ((PlayerUnit) this).partyId;
        }
        if (party > 0) {
            HashIndex map = GameScene.world.actors;
            int hi = map.beginIteration();
            for (PlayerUnit friend = (PlayerUnit) map.next(hi, 1); friend != null; friend = (PlayerUnit) map.next(hi, 1)) {
                if (!friend.isAlive()) {
                    continue;
                }
                if (this == friend) {
                    continue;
                }
                if (party != friend.partyId) {
                    continue;
                }
                if (isWithinRange(friend.getMapId(), friend.getPosX(), friend.getPosY())) {
                    // The duration is rebuilt for each party member so one member's 737 bonus
                    // never carries over to the next.
                    duration = level * 30000;
                    if (friend.getSkillLevel(737) > 0) {
                        duration = duration * 10 / 100 + duration;
                    }
                    // Party members always get status 38, even when the caster used 753 and got
                    // status 131 itself.
                    friend.setStatus(38, level, duration);

                    playEffect(skill.rangeMin, friend.position);
                    GameScene.connection.sendEffect(friend.unitType, friend.unitId, skill.rangeMin, 1);
                }
            }
            map.endIteration(hi);
        }
        onSkillUsed(skillId);
        playEffect(skill.rangeMin, position);
        GameScene.connection.sendEffect(unitType, unitId, skill.rangeMin, 1);
        Game.playSound(8);
    }

    private void castSkill375(int code, int level, int mode) {
        placeGroundSkill(375, code, level, mode);
    }

    private void castSkill531(int code, Unit target) {
        if (target != null) {
            SkillData skill = SkillTable.getSkill(531);
            target.setStatus(43, code, 60000);

            onSkillUsed(531);
            playEffect(skill.rangeMin, target.position);
            GameScene.connection.sendEffect(target.unitType, target.unitId, skill.rangeMin, 1);
            Game.playSound(10);
        }
    }

    private void castSkill376(int level, int x, int y) {
        cancelEffect(414);
        cancelEffect(416);
        clearGroundEffects();
        onSkillUsed(376);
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
        GameScene.connection.sendGroundSkill(376, level, x, y, 0, 0, 0, key, time, grid);

        playEffect(10757, new Vector3(x * 5.0F + 2.5F, GameScene.world.getHeight(x, y), y * 5.0F + 2.5F));
    }

    private void castSkill532(int code, Unit target) {
        if (target != null) {
            SkillData skill = SkillTable.getSkill(532);

            // The duration shrinks with code: 30000 at code 1, 10000 at code 3, and zero or below
            // from code 4 up.
            target.setStatus(44, code, 30000 - (code-1) * 10000);

            onSkillUsed(532);
            playEffect(skill.rangeMin, target.position);
            GameScene.connection.sendEffect(target.unitType, target.unitId, skill.rangeMin, 1);
            Game.playSound(10);
        }
    }

    private static boolean isObjectNearby(int x, int y) {
        HashIndex map = GameScene.world.actors;

        int hi = map.beginIteration();
        for (ActorBase obj = map.next(hi, 3); obj != null; obj = map.next(hi, 3)) {
            if (!obj.isAlive()) {
                continue;
            }
            int dist_x = obj.getTileX() - x;
            int dist_y = obj.getTileY() - y;

            // The iteration must be ended before the early return, as on the normal exit below, so
            // every beginIteration is matched by one endIteration.
            if (MathUtils.absInt(dist_x) <= 1 && MathUtils.absInt(dist_y) <= 1) {
                map.endIteration(hi);
                return true;
            }
        }
        map.endIteration(hi);
        return false;
    }

    private void castSkill764(int level, int x, int y) {
        consumeItem(856, 1);
        onSkillUsed(764);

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
        GameScene.connection.sendGroundSkill(764, level, x, y, 0, 0, 0, key, expire, shape);
    }

    private void castSkill533(int code, Unit target) {
        if (target != null) {
            consumeItem(72, 1);
            if (target.unitType == 1) {
                SkillData skill = SkillTable.getSkill(533);
                target.setStatus(45, code, 60000 + (code - 1) * 30000);

                onSkillUsed(533);
                playEffect(skill.rangeMin, target.position);
                GameScene.connection.sendEffect(target.unitType, target.unitId, skill.rangeMin, 1);

                Game.playSound(10);
            } else if (target.unitType == 2 && (target.getRace() == 9 || target.getElement() == 6)) {
                calcMagicSkillDamage(target, 533, code);
                showDamage(target, highlightColor(), 6, 533);
                if (lastDamage > 0) {
                    target.onAttacked();
                    applyDamage(this, target, lastDamage, 533, code);
                    procHitEffects(this, target);
                    procDrainEffects(this, target);
                }
                int elapsed = (int) (System.currentTimeMillis() - GameScene.connection.getStartTime());
                GameScene.connection.sendSkillUse(elapsed, unitType, unitId, target.unitType, target.unitId, 533, code, 0, 0, 0);
                GameScene.connection.sendSkillDamage(elapsed, unitType, unitId, target.unitType, target.unitId, attackMode, 533, code, 0, false, 6, lastDamage, absorbedDamage, false);
            }
        }
    }

    // A tile is free when no skill-330 area lies within two tiles and no object stands next to it.
    private static boolean isTileFree(int x, int y) {
        boolean inside = false;
        HashIndex map = GameScene.world.actors;
        int hi = map.beginIteration();
        for (AreaSpell aso = (AreaSpell) map.next(hi, 8); aso != null; aso = (AreaSpell) map.next(hi, 8)) {
            if (!aso.isAlive()) {
                continue;
            }
            int id = aso.getSkillId();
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
            map.endIteration(hi);
            inside = true;
            break;
        }
        if (!inside) {
            map.endIteration(hi);
        }

        return !inside && !isObjectNearby(x, y);
    }

    private static void showSkill446Effect(int x, int y) {
        SkillData skill = SkillTable.getSkill(446);
        Vector3 pos = new Vector3(x * 5.0F + 2.5F, 0.0F, y * 5.0F + 2.5F);
        pos.y = GameScene.world.getHeight(pos.x, pos.z);
        playEffect(skill.rangeMin, pos);
        Game.playSound(20);
        playImpact(pos);
    }

    private void castSkill762(int code, int level, int mode) {
        onSkillUsed(762);
        Game.playSound(10);
        GameScene.connection.sendSkill762(code, level, mode);
    }

    private void castSkill539(int code, Unit target) {
        if (target != null && unitType == 1 && target.unitType == 1) {
            SkillData skill = SkillTable.getSkill(539);

            if (target == this) {
                if (target.unitType == 1) {
                    ((PlayerUnit) target).applySkill539(code);
                }
            } else {
                GameScene.connection.sendSkillToPlayer(((PlayerUnit)this).getCharacterId(), ((PlayerUnit)target).getCharacterId(), 539, code);
            }

            onSkillUsed(539);
            playEffect(skill.rangeMin, target.position);
            GameScene.connection.sendEffect(target.unitType, target.unitId, skill.rangeMin, 1);
            Game.playSound(10);
        }
    }

    private void castSkill568(int code, int level) {
        // Nothing happens unless a player unit holds the item; the item is used after the status
        // is set.
        if (unitType == 1 && ((PlayerUnit) this).hasItem(code)) {
            int duration = (level - 1) * 200 + 500;
            setStatus(68, 1, duration);
            onSkillUsed(568);
            ((PlayerUnit) this).useItem(((PlayerUnit) this).getItemIndex(code));
        }
    }

    private void castSkill766(int code, int level, int mode) {
        onSkillUsed(766);

        Game.playSound(10);
        GameScene.connection.sendSkill766(code, level, mode);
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
            int prob = (100 - (target.getVitality() + target.getLuck() / 8)) + getBaseLevel() / 15;
            prob = adjustStatusChance(prob * 100, target);
            duration = adjustStatusDuration(duration, target);

            if (target.unitType == 1) {
                // A target already under status 7 has it removed instead of renewed, so casting
                // again toggles it off.
                if (target.hasStatus(7)) {
                    target.setStatus(7, 0, 0);
                } else if (duration > 0 && random < prob) {
                    target.setStatus(7, code, duration);
                }
            } else if (target.unitType == 2) {
                BattleUnit bu = (BattleUnit) target;
                ItemData item = BattleUnit.getData(bu.monsterId);
                // Monsters with flag 0x20 in their data are immune to both stealing and this
                // status.
                if ((item.flags & 0x20) == 0) {
                    bu.onAttacked();
                    if (bu.hasStatus(7)) {
                        bu.setStatus(7, 0, 0);
                    } else if (duration > 0 && random < prob) {
                        bu.setStatus(7, code, duration);
                        bu.stopAction();
                    }
                }
            }
            onSkillUsed(542);
            playEffect(skill.rangeMin, target.position);
            GameScene.connection.sendEffect(target.unitType, target.unitId, skill.rangeMin, 1);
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
            setStatus(72, code, 300000);
            onSkillUsed(278);
        } else if (mode == 1) {
            setStatus(72, 0, 0);
        }
    }

    private void castSkill543(int code, Unit target) {
        onSkillUsed(543);
        playSkill543Motion(target);

        if (target != null) {
            int elapsed = (int) (System.currentTimeMillis() - GameScene.connection.getStartTime());

            GameScene.connection.sendSkillUse(elapsed, unitType, unitId, target.unitType, target.unitId, 543, code, 0, 0, 0);

            calcMagicSkillDamage(target, 543, code);
            showDamage(target, -16711681, attackDirection, 543);

            if (lastDamage > 0) {
                if (applyDamage(this, target, lastDamage, 543, code)) {
                    onTargetKilled();
                    clearTarget();
                }

                procHitEffects(this, target);
                procDrainEffects(this, target);

                target.onAttacked();
            }
            GameScene.connection.sendSkillDamage(elapsed, unitType, unitId, target.unitType, target.unitId, attackMode, 543, code, 0, false, attackDirection, lastDamage, absorbedDamage, true);
        }
    }

    private void castTimedBuff(int code, int level) {
        SkillData skill = SkillTable.getSkill(code);
        SkillData effectSkill = SkillTable.getSkill(code);

        playEffect(effectSkill.rangeMin, position);
        GameScene.connection.sendEffect(unitType, unitId, effectSkill.rangeMin, 1);
        Game.playSound(9);

        // Level picks its entry from levelDurations, so it must be 1 or higher and no greater than
        // the table length.
        setStatus(73, level, skill.levelDurations[level - 1]);
        // Always reported as skill 275, whatever code was cast.
        onSkillUsed(275);
    }

    private void castSkill544(int code, Unit target) {
        if (target != null) {
            // Status 2 blocks the skill outright; status 3 skips it quietly, and in both cases no
            // use is recorded.
            if (target.hasStatus(2)) return;
            if (!target.hasStatus(3)) {
                SkillData skill = SkillTable.getSkill(544);

                target.setStatus(50, code, 0);

                onSkillUsed(544);
                playEffect(skill.rangeMin, target.position);
                GameScene.connection.sendEffect(target.unitType, target.unitId, skill.rangeMin, 1);

                Game.playSound(10);
            }
        }
    }
}
