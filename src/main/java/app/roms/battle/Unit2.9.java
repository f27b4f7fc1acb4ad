package app.roms.battle;

import app.roms.scene.MathUtils;
import app.roms.scene.MatrixStack;
import app.roms.scene.Vector3;
import app.roms.main.Game;
import app.roms.main.World;

public final class Unit2 extends Unit {

    private static Vector3 pageBuffer = new Vector3();
    private static MatrixStack pageTable = new MatrixStack();
    private static int[][] effectRules;
    private int baseHit;
    private int pendingFireRate;
    private int pendingRange;
    private int pendingDamage;
    private int attackPower2;
    private int attackPower3;
    private int savedDamage;
    private boolean alive;
    protected int kind;
    public String description;
    protected boolean critical;
    protected int statusLevel;
    private short attrA;
    private short attrB;
    private short attrC;
    private short attrD;
    private short attrE;
    private short attrF;
    private short attrG;
    private short attrH;
    private short baseValue;
    private short baseDamage;
    private short baseMaxHealth;
    private short baseMaxMagic;
    private short amuletBonus;
    private short attrN;
    private short attrK;
    private short attrP;
    private short attrQ;
    private short attrR;
    private short attrS;
    private short attrT;
    private short attrU;
    private short attrV;
    private short attrW;
    private short attrX;
    private short attrY;
    private short attrZ;
    private int altKind;
    private int animFrame;
    private int magicPoints;
    private int countX;
    private int countY;
    private int armorItem;
    private short speed;
    private long experience3;
    private int clip;
    private int ammo3;
    private int energy3;
    private int idleTicks;
    private int equipCount;
    private int attackStep;
    private int chargeTicks;
    private int cooldown_;
    private int cooldown2;
    private int pendingActions;
    private long lastWaveTime;
    private int dodgeValue;
    private int defenseValue;
    private boolean dodged;
    private boolean active2;
    private int bonusA;
    private int bonusB;
    private short extraAttrA;
    private byte mode;
    private short extraAttrB;
    private short extraAttrC;
    private short extraAttrD;
    private short extraAttrE;
    private short extraAttrF;
    private short extraAttrG;
    private short extraAttrH;
    private short extraAttrI;
    private int tickCount;
    private boolean evaded;
    private boolean flagged;
    private int stepCount;
    private int stageIndex;
    private int waveIndex;
    private int targetIndex;
    private int comboCount;
    private Sprite activeEffect;
    private int boardCount;
    private int activeSkill2_;
    private Vector3 position = new Vector3();
    private Sprite[] effects = null;
    private int effectCount = 0;
    private boolean effectsLoaded = false;
    private int effectCursor = 0;
    private byte[] skillSlots = new byte[10];
    private byte[] skillLevels = new byte[10];
    private byte[] skillTypes = new byte[10];
    private byte[] skillFlags = new byte[10];
    private boolean locked = false;
    protected boolean pending = false;
    private int[] rangeSlots = new int[3];
    private Item equippedItem = new Item();
    private int[] specialSlots = new int[10];
    private Sprite[] partySlots = new Sprite[3];
    private Sprite[] boardSlots = new Sprite[81];

    @Override
    protected final void applyResult(Unit unit, int code, int param) {
        this.attackRange2 = 0;
        this.attackDirection = -1;
        this.dodged = false;
        this.critical = false;
        this.attackMode = 0;
        this.absorbedDamage = 0;
        this.bonusB = 0;
        this.bonusA = 0;
        int total = 0;

        // type 2000 battle units only switch the attack mode
        if (unit.unitType == 2 && ((BattleUnit) unit).typeId == 2000 && code > 0) {
            this.attackRange2 = 0;
            this.dodged = false;
            this.critical = false;
            this.attackMode = 1;
            this.absorbedDamage = 0;
            return;
        }

        if (code == 606) {
            // Example: a move cost of 20 gives (20 + 100) * 50 / 100 = 60.
            total = (moveCost(code) + 100) * 50 / 100;
        } else if (code == 543 || code == 538) {
            total = damageFromSkill(unit, code, param);
        } else if (code == 510) {
            total = scoreAgainst(unit);
        } else if (code == 431) {
            total = bonusForSkill(unit, param);
        } else if (code == 437) {
            total = bonusForItem(unit, param);
        } else if (code == 438) {
            total = bonusForMagic(unit, param);
        } else if (code == 443) {
            total = scoreFromUnit(unit);
        } else if (code == 533) {
            total = penaltyFrom(unit);
        } else if (code == 804) {
            total = reduceFrom(unit);
        } else if (code == 267) {
            total = effectFrom(unit, param);
        } else if (code == 765) {
            total = effectBonus(unit, param);
        } else if (code == 465) {
            total = statEffect(unit, param);
        } else if (code == 764) {
            total = fetchLevelBonus(param);
        } else if (code == 365) {
            total = bonusFromEvent(unit, param);
        }

        boolean crit = false;
        if (unit.unitType == 2) {
            crit = ((BattleUnit) unit).isCritical();
        }

        // A positive result against a critical battle unit is forced down to 1, while zero or
        // negative results pass through.
        if (total > 0 && crit) {
            total = 1;
        }

        this.attackRange2 = total;
        updateShieldBonus(2);
        updateBonus(2, unit.getWeaponType());
    }

    public final int getSkillBonus() {
        int damage = 0;

        if (this.getSkillLevel(48) > 0) {
            damage += 30;
        }

        int lv;
        lv = this.getSkillLevel(31);
        if (lv > 0) {
            damage += 1 * lv;
        }

        lv = this.getSkillLevel(55);
        if (lv > 5) {
            // Only levels above 5 count, so level 8 adds 3.
            damage += 1 * (lv - 5);
        }
        return damage;
    }

    public final int getStat5() {
        return this.getRollFor(this.kind, 5, this.baseHit);
    }

    protected final int getShortC() {
        if (this == Network.Unit()) {
            return this.getUpgradeLevel(463);
        } else {
            return this.attrG;
        }
    }

    protected final int getShortD() {
        if (this == Network.Unit()) {
            return this.getUpgradeLevel(483);
        } else {
            return this.attrH;
        }
    }

    protected final int getShortE() {
        if (this == Network.Unit()) {
            // For the network player the value is the larger of two upgrade levels, never below 0;
            // other units use the stored short.
            int m = 0;
            if (this.getUpgradeLevel(467) > 0) {
                m = this.getUpgradeLevel(467);
            }
            if (m < this.getUpgradeLevel(487)) {
                m = this.getUpgradeLevel(487);
            }
            return m;
        } else {
            return this.baseValue;
        }
    }

    protected final int getShortF() {
        if (this == Network.Unit()) {
            int m = 0;
            if (this.getUpgradeLevel(468) > 0) {
                m = this.getUpgradeLevel(468);
            }
            if (m < this.getUpgradeLevel(488)) {
                m = this.getUpgradeLevel(488);
            }
            return m;
        } else {
            return this.baseDamage;
        }
    }

    protected final int getShortG() {
        if (this == Network.Unit()) {
            int m = 0;
            if (this.getUpgradeLevel(470) > 0) {
                m = this.getUpgradeLevel(470);
            }
            if (m < this.getUpgradeLevel(490)) {
                m = this.getUpgradeLevel(490);
            }
            return m;
        } else {
            return this.baseMaxHealth;
        }
    }

    protected final int getShortH() {
        if (this == Network.Unit()) {
            int m = 0;
            if (this.getUpgradeLevel(471) > 0) {
                m = this.getUpgradeLevel(471);
            }
            if (m < this.getUpgradeLevel(491)) {
                m = this.getUpgradeLevel(491);
            }
            return m;
        } else {
            return this.baseMaxMagic;
        }
    }

    protected final int getShortI() {
        if (this == Network.Unit()) {
            int m = 0;
            if (this.getUpgradeLevel(473) > 0) {
                m = this.getUpgradeLevel(473);
            }
            if (m < this.getUpgradeLevel(493)) {
                m = this.getUpgradeLevel(493);
            }
            return m;
        } else {
            return this.amuletBonus;
        }
    }

    protected final int getShortJ() {
        if (this == Network.Unit()) {
            int m = 0;
            if (this.getUpgradeLevel(474) > 0) {
                m = this.getUpgradeLevel(474);
            }
            if (m < this.getUpgradeLevel(494)) {
                m = this.getUpgradeLevel(494);
            }
            return m;
        } else {
            return this.attrN;
        }
    }

    protected final int getShortK() {
        if (this == Network.Unit()) {
            int m = 0;
            if (this.getUpgradeLevel(476) > 0) {
                m = this.getUpgradeLevel(476);
            }
            if (m < this.getUpgradeLevel(496)) {
                m = this.getUpgradeLevel(496);
            }
            return m;
        } else {
            return this.attrK;
        }
    }

    protected final int getShortL() {
        if (this == Network.Unit()) {
            int m = 0;
            if (this.getUpgradeLevel(477) > 0) {
                m = this.getUpgradeLevel(477);
            }
            if (m < this.getUpgradeLevel(497)) {
                m = this.getUpgradeLevel(497);
            }
            return m;
        } else {
            return this.attrP;
        }
    }

    public final boolean isAlive() {
        return this.alive;
    }

    public final int getKind() {
        return this.kind;
    }

    public final int getHitPoints() {
        return this.altKind;
    }

    public final int getMaxHitPoints() {
        return this.animFrame;
    }

    public final int getMagicPoints() {
        return this.magicPoints;
    }

    public final int getRank() {
        return this.armorItem;
    }

    public final short getSpeed22() {
        return this.speed;
    }

    public final int getAttackTotal() {
        return this.getMaxDamage(false, false);
    }

    public final int getDefenseTotal() {
        return this.getPrimaryBonus(0);
    }

    public final int getMagicTotal() {
        return this.getMinDamage(false, false);
    }

    public final int getAccuracyTotal() {
        return this.getAccuracy(false);
    }

    /**
     * Skill 65 replaces the computed maximum with 90 whether it was higher or lower.
     */
    public final int getMaxHealthCapped() {
        int v = this.getMaxHealth(false);
        if (this.hasSkill(65)) {
            v = 90;
        }
        return v;
    }

    public final int getMaxMagicTotal() {
        return this.getMaxRanged(false, false);
    }

    public final int getCappedLevel() {
        // The computed level is capped at 90. Example: rating 250 and item bonus 3 give 250 / 10 +
        // 1 + 3 = 29.
        int v = this.getAttackRating(false, false) / 10 + 1 + this.sumItemBonus(25, false);
        if (90 < v) {
            v = 90;
        }
        return v;
    }

    public final int getStatATotal() {
        return this.getStatA(false);
    }

    public final int getDerivedStatD() {
        return this.computeDerivedStatD(false, false);
    }

    public final int getCountBonus() {
        int res = 0;
        if (this.getSkillLevel(18) > 0) {
            res += 4;
        }
        int lvl = this.getSkillLevel(21);
        if (lvl > 0) {
            // Skill 21 adds its level exactly, so level 3 adds 3.
            res += 1 + (lvl - 1) * 1;
        }
        lvl = this.getSkillLevel(14);
        if (lvl > 0) {
            res += lvl * 1;
        }
        return res;
    }

    public final int getFlagBonus() {
        int v = 0;
        if (this.getUpgradeLevel(737) > 0) {
            v += 1;
        }
        return v;
    }

    public final int getRollA() {
        return this.getRollFor(this.kind, 0, this.baseHit);
    }

    public final int getTotalStatDefault() {
        return this.getTotalStat(false, false);
    }

    public final int getStatBTotal() {
        return this.getStatB(false);
    }

    public final int getDerivedStatCTotal() {
        return this.getDerivedStatC(false);
    }

    public final int getWeightedMod() {
        return this.computeWeightedMod(false, false);
    }

    public final int getStatCValue() {
        return this.getStatC(false);
    }

    public final int getRollB() {
        return this.getRollFor(this.kind, 1, this.baseHit);
    }

    public final int getPlusFiveTotal() {
        return this.sumPlusFive(false);
    }

    public final int getSkillBonusB() {
        int v = 0;
        int lvl = this.getSkillLevel(28);
        if (lvl > 0) {
            v += 1 * lvl;
        }
        return v;
    }

    public final int getRollC() {
        return this.getRollFor(this.kind, 2, this.baseHit);
    }

    public final int getStatDTotal() {
        return this.getStatD(false);
    }

    public final int getSumAB() {
        return this.sumAB(false);
    }

    public final int getBonusRangeTotal() {
        return this.getBonusRange();
    }

    public final int getUpgradeBonus() {
        int v = 0;
        int lvl = this.getUpgradeLevel(378);
        if (lvl > 0) {
            // Rounds half the upgrade level up: level 1 gives 1, level 4 gives 2, level 5 gives 3.
            v += (1 + lvl) / 2;
        }
        return v;
    }

    public final int getRollD() {
        return this.getRollFor(this.kind, 3, this.baseHit);
    }

    public final int getStatETotal() {
        return this.getStatE(false);
    }

    public final int getBonusATotal() {
        return this.sumBonusA(false);
    }

    public final int getModCTotal() {
        return this.computeModC(false, false);
    }

    public final int getUpgradeBonusB() {
        int v = 0;
        int lvl = this.getUpgradeLevel(400);
        if (lvl > 0) {
            v += lvl * 1;
        }
        return v;
    }

    public final int getRollE() {
        return this.getRollFor(this.kind, 4, this.baseHit);
    }

    public final int getStatFTotal() {
        return this.getStatF(false);
    }

    public final int getBonusTenTotal() {
        return this.sumBonusTen(false);
    }

    @Override
    protected final int modifyDamage(int baseDamage, int targetType) {
        int result = SkillTable.getLevelDamage(baseDamage, targetType);
        if (result >= 0) {
            int penaltyItem = this.sumItemBonus(60, false);
            if (this.isPairSetTwo(false)) {
                penaltyItem -= 10;
            }
            if (this.hasTwinRing(false)) {
                penaltyItem -= 10;
            }
            int sk56 = this.getSkillLevel(105);
            if (sk56 > 0) {
                int adj = sk56;
                if (10 < adj) {
                    adj = adj - 10;
                }
                // Skill 105 lowers the percentage further; levels above 10 wrap, so level 12
                // counts as 2. Example: item bonus 0, scoreOutB 10, bonusStatsB[3] 50, level 2
                // gives 0 - (20 + 5 + 5 + 6) = -36%.
                int v = penaltyItem - (20 + this.scoreOutB / 2 + this.bonusStatsB[3] / 10 + adj * 3);
                penaltyItem = v;
            }
            // Applies the summed percentage to the table damage, e.g. 200 with -36 becomes 200 -
            // 72 = 128; large negative totals are floored at 0. A negative table result skips all
            // adjustment and is returned unchanged.
            result += result * penaltyItem / 100;
            if (result < 0) {
                result = 0;
            }
        }
        return result;
    }

    @Override
    public final int getAttackValue(boolean isNetwork) {
        return getHealth(false, false, isNetwork);
    }

    public final int getTotalAttack(boolean skipItems, boolean isNetwork) {
        if (this == Network.Unit()) {
            return getStatB(skipItems) + getRollB() + getDerivedStatC(isNetwork) + computeWeightedMod(skipItems, isNetwork);
        }
        return this.attrB;
    }

    public final void setAttackPower2(int val, boolean primary) {
        if (primary) attackPower2 = val;
        else pendingFireRate = val;
    }

    public final int getDodgeValue() {
        return this.dodgeValue;
    }

    public final int getDefenseValueRaw() {
        return this.defenseValue;
    }

    public final int getEffectiveRangeDefault() {
        return getEffectiveRange(false, false, false, 0);
    }

    public final int getAttackSpeedDefault() {
        return getAttackSpeed(false, false);
    }

    public final int getDodgeChanceDefault() {
        return getDodgeChance(0, false, false);
    }

    public final void tickBuffs() {
        int dmg = computeShieldBonus(0);
        if (dmg > 0) {
            this.applyHit(dmg);
        }
    }

    public final void tickRegenerate() {
        int heal = this.sumEffectBonus(0, 7);
        if (heal > 0) {
            this.empowerAllies(heal);
        }
    }

    public final int getDamageDefault() {
        return computeDamage(0, false, 0);
    }

    // counts adjacent units of the player's side whose move state is 1 or 2
    public final void countNearby() {
        this.chargeTicks = 0;
        int tx = this.getTileX();
        int ty = this.getTileY();
        int myIdx = World.player.getPlayerId();
        EffectManager gm = World.stage.effects;
        int iter = gm.allocate();
        BattleUnit g = (BattleUnit) gm.findEntry(iter, 2);
        while (g != null) {
            if (!g.isValid()) {
                g = (BattleUnit) gm.findEntry(iter, 2);
                continue;
            }
            int dx = g.getTileX() - tx;
            int dy = g.getTileY() - ty;
            if (1 >= MathUtils.absInt(dx) && 1 >= MathUtils.absInt(dy)) {
                int ms = g.getMoveState();
                boolean alkOk = (ms == 1) || (ms == 2);
                if (!alkOk) {
                    g = (BattleUnit) gm.findEntry(iter, 2);
                    continue;
                }
                if (myIdx != g.getSide()) {
                    g = (BattleUnit) gm.findEntry(iter, 2);
                    continue;
                }
                this.chargeTicks = this.chargeTicks + 1;
            }
            g = (BattleUnit) gm.findEntry(iter, 2);
        }
        // The iterator from allocate is released only after the loop ends; every continue advances
        // it first so the loop cannot stall on one entry.
        gm.release(iter);
    }

    public final int getReducedHitPoints() {
        int v = this.getMagicDamage(false, false);
        int lvl = 0;
        // Fewer than three adjacent allies give no reduction; each ally from the third onward
        // removes 10%, capped at 100%. Example: 5 allies reduce 200 by 30% to 140.
        if (3 <= this.chargeTicks) {
            lvl = (this.chargeTicks - 2) * 10;
        }
        if (100 < lvl) {
            lvl = 100;
        }
        return v - v * lvl / 100;
    }

    public final int getItemElementA() {
        return getItemElement(false, 8);
    }

    public final int getItemElementB() {
        return getItemElement(false, 16);
    }

    public final void refreshItems() {
        int i;
        for (i = 0; i < 30; i++) {
            Game.Game.slotIds[i] = 0;
            Game.Game.slotLevels[i] = 0;
        }
        Game.Game.slotCount = 0;
        // rebuild the slot list, keeping the highest level per id
        int r = collectMoves(74);
        int slots = 0;
        for (i = 0; i < r; i++) {
            int itemId = effectRules[i][0];
            int count = effectRules[i][1];
            boolean found = false;
            for (int j = 0; j < slots; j++) {
                if (itemId != Game.Game.slotIds[j])
                    continue;
                if (Game.Game.slotLevels[j] < count) {
                    Game.Game.slotLevels[j] = count;
                }
                found = true;
                break;
            }
            if (found == true) continue;
            // The cap is checked only after the duplicate search, so once the list is full the
            // loop ends at the first new id.
            if (30 <= slots) break;
            Game.Game.slotIds[slots] = itemId;
            Game.Game.slotLevels[slots] = count;
            slots = slots + 1;
        }
        Game.Game.slotCount = slots;
        // lower or clear map cells whose id is no longer in the slot list
        int idxOK = Game.activeMap;
        // Only map indexes 0 to 4 have cell arrays; any other active map skips the cleanup.
        if (idxOK >= 0 && 5 > idxOK) {
            boolean reload = false;
            for (i = 0; i < 6; i++)
                for (int j = 0; j < 5; j++)
                    if (Game.cellEnabled[idxOK][i][j] == 1 && Game.cellFlags[idxOK][i][j] == 1) {
                        int itemId = Game.cellItemIds[idxOK][i][j];
                        int count = Game.cellCounts[idxOK][i][j];
                        boolean handled = false;
                        for (int k = 0; k < Game.Game.slotCount; k++) {
                            if (itemId != Game.Game.slotIds[k])
                                continue;
                            if (Game.Game.slotLevels[k] < count) {
                                Game.cellCounts[idxOK][i][j] = Game.Game.slotLevels[k];
                                reload = true;
                            }
                            handled = true;
                            break;
                        }
                        if (handled == false) {
                            Game.cellEnabled[idxOK][i][j] = 0;
                            Game.cellKinds[idxOK][i][j] = 0;
                            Game.cellItemIds[idxOK][i][j] = 0;
                            Game.cellCounts[idxOK][i][j] = 0;
                            Game.cellFlags[idxOK][i][j] = 0;
                            reload = true;
                        }
                    }
            // The map is redrawn once at the end and only if some cell changed.
            if (reload == true) {
                Game.refreshMap();
            }
        }
    }

    public final void releasePartySlots() {
        for (int i = 0; i < 3; i++) {
            if (this.partySlots[i] != null) {
                World.stage.remove(this.partySlots[i]);
                this.partySlots[i] = null;
            }
        }
    }

    public final void releaseSummon() {
        if (this.activeEffect != null) {
            World.stage.remove(this.activeEffect);
            this.activeEffect = null;
        }
    }

    public final void releaseBoard() {
        // All 81 board cells are cleared and their sprites removed from the stage before the count
        // and active skill are reset.
        for (int i = 0; i < 81; i++) {
            if (this.boardSlots[i] != null) {
                World.stage.remove(this.boardSlots[i]);
                this.boardSlots[i] = null;
            }
        }
        this.boardCount = 0;
        this.activeSkill2_ = 0;
    }

    public final boolean hasRounds() {
        // Requires both counters positive; a zero or negative value in either means no rounds.
        return cooldown_ > 0 && this.cooldown2 > 0;
    }

    public final int getTurnsTaken() {
        return this.cooldown2;
    }

    public final long getTotalDamage2() {
        return this.lastWaveTime;
    }

    public final void tickCooldown() {
        if (this.hasSkill(59)) {
            // The pending action counter is decremented without a floor and can go negative.
            this.pendingActions--;
            if (this.isSpecialActive() == false) this.resetSpecialCooldown();
        }
    }

    protected final boolean hasFlaggedSkillsQ() {
        for (int i = 0; i < 5; i++) {
            if (this.getSkillLevel(frameIds[i]) > 0) return true;
        }
        return false;
    }

    protected final boolean hasFlaggedSkillsR() {
        for (int i = 0; i < 5; i++) {
            if (this.getSkillLevel(reserveIds[i]) > 0) return true;
        }
        return false;
    }

    protected final boolean hasFlaggedSkillsS() {
        for (int i = 0; i < 8; i++) {
            if (this.getSkillLevel(animationFrames[i]) > 0) return true;
        }
        return false;
    }

    protected final boolean hasMidRangeSkills() {
        int lv;
        for (int i = 0; i < 8; i++) {
            lv = this.getSkillLevel(animationFrames[i]);
            // True only for a level from 11 to 20 inclusive.
            if (10 < lv && lv <= 20) return true;
        }
        return false;
    }

    protected final void applyFlaggedSkills() {
        for (int i = 0; i < 5; i++) {
            if (this.getSkillLevel(frameIds[i]) > 0) {
                sumItemStat2(frameIds[i], 0, 0);
            }
        }
    }

    protected final void applyFlaggedSkillsR() {
        for (int i = 0; i < 5; i++) {
            if (this.getSkillLevel(reserveIds[i]) > 0) {
                sumItemStat2(reserveIds[i], 0, 0);
            }
        }
    }

    protected final void applyFlaggedSkillsS() {
        for (int i = 0; i < 8; i++) {
            if (this.getSkillLevel(animationFrames[i]) > 0) {
                sumItemStat2(animationFrames[i], 0, 0);
            }
        }
    }

    @Override
    protected final int modifyResult(int itemId, int param) {
        int base = SkillTable.getLevelType(itemId, param);
        if (itemId == 443) {
            int bonus = this.getUpgradeLevel(401);
            int u2 = this.getUpgradeLevel(675);
            // The larger of the two upgrade levels is used, and only if it is positive.
            if (bonus <= u2) {
                bonus = u2;
            }
            if (bonus > 0) {
                base += bonus;
            }
        }
        // A negative table result falls back to the weapon range, which happens after the item 443
        // upgrade bonus is added.
        if (base < 0) {
            return getWeaponRange();
        }
        return base;
    }

    public final int getTotalDefense(boolean skipItems, boolean isNetwork) {
        if (this == Network.Unit()) {
            return getStatC(skipItems) + getRollC() + sumPlusFive(isNetwork) + getSkillBonusB();
        }
        return this.attrC;
    }

    public final void setDefensePower(int val, boolean primary) {
        if (primary) attackPower3 = val;
        else pendingRange = val;
    }

    public final int getTotalSpeed(boolean isNetwork, boolean skipItems) {
        if (this == Network.Unit()) {
            return getStatD(isNetwork) + getRollD() + sumAB(skipItems) + getBonusRange() + getUpgradeBonus();
        }
        return this.attrD;
    }

    public final void setSpeedPower(int val, boolean primary) {
        if (primary) savedDamage = val;
        else pendingDamage = val;
    }

    public final void applyEquipment(boolean isTemp) {
        if (this == Network.Unit()) {
            int nInv = Game.Game.getItemCount();
            if (Game.Game.hasSelection()) {
                if (Game.Game.getSelectedSide() == isTemp) {
                    int iTemp = Game.Game.getSelectedIndex();
                    Item tempInv = Game.Game.getItem(iTemp, isTemp);
                    int itemId = tempInv.getItemId();
                    int hotFlags = Item.getFlags(itemId);
                    int slotHint = Game.Game.getSelectedMode();
                    // choose the slot mask for the selected item
                    if (Item.isRangedWeapon(itemId)) {
                        // Ranged weapons claim both bits 8 and 16 together, so equipping one
                        // clears anything in either of those slots.
                        slotHint = 0x18;
                    } else if (Item.isThrowingWeapon(itemId)) {
                        if (this.kind == 11) {
                            if ((slotHint & 0x18) <= 0) {
                                boolean hasSlot1 = false;
                                boolean hasSlot2 = false;
                                int j = 0;
                                Item tmp;
                                while (j < nInv) {
                                    if ((tmp = Game.Game.getItem(j, isTemp)) != null && tmp.getItemId() != 0) {
                                        short eff_s = tmp.getDefenseValue();
                                        if ((eff_s & 8) > 0) {
                                            hasSlot1 = true;
                                        }
                                        if ((eff_s & 16) > 0) {
                                            hasSlot2 = true;
                                        }
                                    }
                                    j++;
                                }
                                // Kind 11 with no slot mask selected takes slot 16 only when slot
                                // 8 is taken and slot 16 is free; in every other case, including
                                // both taken, it falls back to 8.
                                if (hasSlot1 == true && hasSlot2 == false) {
                                    slotHint = 16;
                                } else {
                                    slotHint = 8;
                                }
                            }
                        } else {
                            slotHint = 8;
                        }
                    } else if (Item.isSpecialConsumable(itemId)) {
                        if ((slotHint & 768) <= 0) {
                            boolean hasSlot1 = false;
                            boolean hasSlot2 = false;
                            int j = 0;
                            Item tmp;
                            while (j < nInv) {
                                if ((tmp = Game.Game.getItem(j, isTemp)) != null && tmp.getItemId() != 0) {
                                    short eff_s = tmp.getDefenseValue();
                                    if ((eff_s & 256) > 0) {
                                        hasSlot1 = true;
                                    }
                                    if ((eff_s & 512) > 0) {
                                        hasSlot2 = true;
                                    }
                                }
                                j++;
                            }
                            // Takes 512 only when 256 is taken and 512 is free; otherwise 256, so
                            // a full pair gets its first slot replaced.
                            if (hasSlot1 == true && hasSlot2 == false) {
                                slotHint = 512;
                            } else {
                                slotHint = 256;
                            }
                        }
                    } else {
                        // Any other item uses its own flags from the item table as the slot mask.
                        slotHint = hotFlags;
                    }
                    int curSlot = this.getSlotState(isTemp ? 4 : 0, iTemp, false);
                    // The equip path runs when the current slot state is 1 or for a temporary
                    // equip; either way the slot state is reported back as the selection result.
                    if (curSlot == 1 || isTemp) {
                        // items already occupying the chosen slot mask
                        int[] tmpOtherEquip = new int[8];
                        int countOther = 0;
                        if (this == Network.Unit()) {
                            int nInv2 = Game.Game.getItemCount();
                            int j = 0;
                            Item tmp;
                            while (j < nInv2) {
                                tmp = Game.Game.getItem(j, isTemp);
                                if (tmp != null && tmp.getItemId() != 0) {
                                    short eff_s = tmp.getDefenseValue();
                                    if ((eff_s & slotHint) > 0 && countOther < tmpOtherEquip.length) {
                                        tmpOtherEquip[countOther] = j;
                                        countOther++;
                                    }
                                }
                                j = j + 1;
                            }
                        }
                        Item curEquip = this.findItemByMask(slotHint, false);
                        // A real equip clears every item that shares the mask before setting the
                        // new one, so at most one inventory entry holds a given slot bit
                        // afterward; the order clear-then-set matters when the selected item is
                        // itself among the others.
                        if (isTemp == false) {
                            Game.Game.beginBatch();
                            int j;
                            for (j = 0; j < countOther; j++) {
                                Game.Game.getItem(tmpOtherEquip[j], isTemp).setDefense(0);
                            }
                            tempInv.setDefense(slotHint);
                            this.applyEquipPenalties(curEquip, tempInv);
                            for (j = 0; j < countOther; j++) {
                                Game.Game.setItemFlags(tmpOtherEquip[j], 0);
                            }
                            Game.Game.setItemFlags(iTemp, slotHint);
                            Game.Game.endBatch();
                            // Skill 57 is re-applied only after the batch is closed, so it sees
                            // the committed slot flags rather than the half-updated state inside
                            // beginBatch/endBatch.
                            if (hasSkill(57) == true) {
                                sumItemStat2(57, 0, 0);
                            }
                        } else {
                            int j;
                            for (j = 0; j < countOther; j++) {
                                Game.Game.getItem(tmpOtherEquip[j], isTemp).setDefense(0);
                            }
                            tempInv.setDefense(slotHint);
                        }
                        Game.Game.setSelectionResult(curSlot);
                    } else {
                        Game.Game.setSelectionResult(curSlot);
                    }
                    // The slot list is rebuilt only after a real equip, since temporary equips
                    // leave the stored flags untouched.
                    if (isTemp == false) {
                        this.refreshItems();
                    }
                    Game.Game.refresh();
                }
            }
        }
    }

}
