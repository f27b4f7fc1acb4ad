/*
 * Models a monster unit whose combat numbers are read, on every call, from the template in the
 * current map's unit list whose id equals typeId. With no map or no matching template, every stat
 * getter falls back to 0 and every flag test to false. A single turnTaken flag runs the turn
 * cycle. update applies pending HP, runs updateState only while isReady holds, and deactivates the
 * unit once it is dead. updateState, onHitLanded and applyHitDetailed set the flag, while
 * onDamaged, onDeath, onRespawn, onStart and resetTurn clear it.
 */
package app.roms.battle;

import app.roms.game.Game;
import app.roms.game.GameScene;
import app.roms.scene.MatrixStack;

/** A monster on the map: a unit driven by its monster data (typeId 2000 is a boss). */
public class BattleUnit extends Unit {

    /**
     * Key into the map's unit list, matched against ItemData.id rather than code; isAnchored also
     * compares it with 2000 directly.
     */
    public int typeId;
    /**
     * Set once the monster has acted or landed a hit. While it is set, isReady is false so update
     * skips updateState, and isBusy and isCooldownOver report true.
     */
    private boolean turnTaken;

    /** The template of the monster type from the current map's unit list; null when unknown. */
    public static ItemData getMonsterData(int typeId) {
        GameMap map = GameScene.map;
        // With no map loaded, every template lookup fails and each getter below returns its
        // fallback.
        if (map == null) {
            return null;
        }
        // Linear scan over the first unitCount slots, skipping null ones. The first slot with a
        // matching id wins, so a later duplicate id is never returned.
        for (int i = 0; i < map.unitCount; i++) {
            ItemData data = map.unitSlots[i];
            if (data != null && data.id == typeId) {
                return data;
            }
        }
        return null;
    }

    public static String getName(int typeId) {
        ItemData data = getMonsterData(typeId);
        // Null rather than an empty name when the type has no template.
        return data == null ? null : data.name;
    }

    /** Type 2000 has no mob animation of its own. */
    public static boolean isSpecial(int code) {
        return code == 2000;
    }

    private ItemData data() {
        // Looks the template up afresh on each call, with no caching, so stats follow a map change
        // and each getter costs one scan of the unit list.
        return getMonsterData(typeId);
    }

    /** Monsters whose data carries flag 0x20 resist steals, drains and status effects. */
    public final boolean isBoss() {
        ItemData data = data();
        // The masked value is 32 when the bit is set, so any template with that bit counts; no
        // template means not a boss.
        return data != null && (data.flags & 0x20) > 0;
    }

    public final boolean isResistant() {
        // Same test as isBoss.
        return isBoss();
    }

    /** Category 1 monsters take at most 1 point from a hit. */
    public final boolean isCritical() {
        ItemData data = data();
        return data != null && data.category == 1;
    }

    /** Category 9 monsters never move or act on their own. */
    public final boolean isPassive() {
        ItemData data = data();
        return data != null && data.category == 9;
    }

    public final boolean isAnchored() {
        // Type 2000 counts even without a template, because the typeId check does not depend on
        // the lookup.
        return typeId == 2000 || isBoss();
    }

    public final boolean isCooldownOver() {
        // Reports the raw turn flag: true from the moment the monster acts until something clears
        // the flag.
        return turnTaken;
    }

    public final boolean showMessageA() {
        // True only for a living monster that has not yet used its turn.
        return !turnTaken && !isDead();
    }

    public final int getClassId() {
        ItemData data = data();
        return data == null ? 0 : data.classId;
    }

    public final int getWeaponType() {
        ItemData data = data();
        return data == null ? 0 : data.weaponType;
    }

    public final int getBaseAttack() {
        ItemData data = data();
        return data == null ? 0 : data.attack;
    }

    /** A roll between the template's two attack values. */
    public final int getAttackPower() {
        ItemData data = data();
        if (data == null) {
            return 0;
        }
        // Example: attack 10 and attack2 14 give spread 4, so nextInt(5) adds 0..4 for a result of
        // 10..14 inclusive. When attack2 is not above attack, the lower value comes back unrolled,
        // which also keeps nextInt from getting a bound of 0 or less, for which it throws.
        int spread = data.attack2 - data.attack;
        return spread > 0 ? data.attack + Game.random.nextInt(spread + 1) : data.attack;
    }

    public final int getArmor() {
        ItemData data = data();
        return data == null ? 0 : data.defense;
    }

    public final int getActionX() {
        // The tile last recorded by interact; onRespawn resets it to the monster's own tile.
        return targetX;
    }

    public final int getActionY() {
        return targetY;
    }

    public final void resetTurn() {
        // Clearing the flag lets the next update run updateState again; the pending action is also
        // dropped through clearPendingAction.
        turnTaken = false;
        clearPendingAction();
    }

    /** Stops the sprite's sound and lets the sprite go before the monster is removed. */
    public final void releaseResources() {
        if (sprite != null) {
            // The sound is released before the reference is dropped. After this, draw renders
            // nothing and a second call does nothing.
            sprite.releaseSound();
            sprite = null;
        }
    }

    public final void draw(MatrixStack matrix, float partial, int frame) {
        // Hidden monsters keep updating but are not rendered; partial is not used here.
        if (sprite != null && isVisible()) {
            sprite.render(position, getFacing(), matrix, frame, -1, false, null);
        }
    }

    public final void applyRotation(MatrixStack matrix, float partial, MatrixStack view) {
        drawEffects(matrix, partial, view);
    }

    @Override
    public void update(int time, int delta) {
        // Runs before the readiness and death checks, so both see the state left by
        // applyPendingHp.
        applyPendingHp();
        if (isReady()) {
            updateState();
        }
        if (checkDone()) {
            // A dead monster is only deactivated here, in the same frame it is found dead; it is
            // not removed from the map.
            setActive(false);
        }
    }

    @Override
    protected void updateState() {
        // Acting only consumes the turn, so the monster acts at most once until the flag is
        // cleared.
        turnTaken = true;
    }

    @Override
    protected boolean checkDone() {
        return isDead();
    }

    @Override
    protected boolean isReady() {
        // A category 9 monster is never ready, so updateState never runs for it.
        return !turnTaken && !isPassive();
    }

    @Override
    public void onDamaged() {
        // Taking damage restores the turn, so a monster that has already acted may act again on
        // its next update.
        turnTaken = false;
    }

    @Override
    public void onDeath() {
        onDamaged();
    }

    @Override
    protected int getSkillPower(int skillId) {
        return 0;
    }

    /** Monsters are hidden while they have status 6 or 56. */
    @Override
    protected boolean isVisible() {
        return !hasEffectFlag(6) && !hasEffectFlag(56);
    }

    @Override
    public boolean isAlive() {
        // Health must be strictly above 0; a monster at exactly 0 counts as dead.
        return getHealth() > 0;
    }

    @Override
    protected void onRespawn() {
        // A respawned monster starts ready and aims at its own tile until interact records a
        // target.
        turnTaken = false;
        targetX = getTileX();
        targetY = getTileY();
    }

    @Override
    protected void onHitLanded() {
        // Landing a hit uses up the turn.
        turnTaken = true;
    }

    @Override
    protected void onStatChange() {
    }

    @Override
    protected int getModifier(int value) {
        // Adds level percent to 100: at level 20, value 50 becomes 50 * 120 / 100 = 60, with
        // integer division truncating.
        return value * (level + 100) / 100;
    }

    @Override
    protected int getResistance(int value) {
        ItemData data = data();
        // Takes magicDefense percent of value: value 80 with magicDefense 25 gives 20.
        return data == null ? 0 : value * data.magicDefense / 100;
    }

    @Override
    protected int calcDamage(int skillId, int level, int power, int defense, int modifier) {
        return 0;
    }

    @Override
    protected int calcResist(int base, boolean flag) {
        // Integer division happens before the multiply, so armor plus level below 8 yields 0.
        // Example: armor 30, level 10 and base 2 give 40 / 8 = 5, times 20 = 100, halved to 50
        // when flag is set.
        int value = (getArmor() + level) / 8 * (base * 8 + 4);
        return flag ? value / 2 : value;
    }

    @Override
    protected void strike(int kind, int primaryNo, boolean overcomePower, boolean isAttackHigh) {
    }

    @Override
    public void interact(Unit targetUnit) {
        // Only records the target's tile as the action point. The hit, retaliation and targeting
        // callbacks all route through here.
        targetX = targetUnit.getTileX();
        targetY = targetUnit.getTileY();
    }

    @Override
    protected void applyEffect(Unit targetUnit, int damage) {
    }

    @Override
    protected void applyHit(Unit targetUnit, int kind, int counter, int auraFlags) {
        // Forwards with aura level 0.
        applyHitDetailed(targetUnit, kind, counter, auraFlags, 0);
    }

    @Override
    protected void applyHitDetailed(Unit targetUnit, int kind, int counter, int auraFlags, int auraLevel) {
        interact(targetUnit);
        // Unlike onHit, this form also consumes the turn.
        turnTaken = true;
    }

    @Override
    protected void onHit(Unit targetUnit, int directionUnitNo, int directionUnitType, int damageHigh, boolean center) {
        interact(targetUnit);
    }

    @Override
    protected int getMagic() {
        ItemData data = data();
        return data == null ? 0 : data.intelligence;
    }

    @Override
    public int getLuck() {
        ItemData data = data();
        return data == null ? 0 : data.luck;
    }

    /** Monsters take no skill modifier. */
    @Override
    protected int getSkillModifier(Unit target, int skillId, int mode) {
        // 100 is the neutral percentage.
        return 100;
    }

    @Override
    public int getDefenseRate(int mode) {
        ItemData data = data();
        return data == null ? 0 : data.defenseRate;
    }

    @Override
    public int getBlockRate() {
        ItemData data = data();
        // Reads the same magicDefense field as getMagicDefense and getResistance.
        return data == null ? 0 : data.magicDefense;
    }

    /** Monsters carry no shield. */
    @Override
    public int getBarrier() {
        return 0;
    }

    @Override
    public int getLevelOffset() {
        return 0;
    }

    @Override
    public int getAccuracy() {
        ItemData data = data();
        return data == null ? 0 : data.accuracy;
    }

    /** A critical hit always deals the template's upper attack. */
    @Override
    protected int getMinDamage(boolean critical) {
        ItemData data = data();
        // On a critical, both minimum and maximum come out as attack2, which leaves no spread.
        return data == null ? 0 : critical ? data.attack2 : data.attack;
    }

    @Override
    protected int getMaxDamage(boolean critical) {
        ItemData data = data();
        return data == null ? 0 : data.attack2;
    }

    @Override
    public boolean isBusy() {
        return turnTaken;
    }

    @Override
    public int getVitality() {
        ItemData data = data();
        return data == null ? 0 : data.vitality;
    }

    @Override
    public int getEvasion() {
        ItemData data = data();
        return data == null ? 0 : data.evasion;
    }

    /** Luck-like resistance stat that the status formulas divide by 3 or 5. */
    @Override
    public int getSpeed() {
        return getLuck();
    }

    @Override
    protected int getMagicDefense() {
        ItemData data = data();
        return data == null ? 0 : data.magicDefense;
    }

    @Override
    protected int getTotalLife() {
        // Both the life and the stamina totals equal vitality.
        return getVitality();
    }

    @Override
    public int getSpirit() {
        ItemData data = data();
        // Spirit reports the template's element value.
        return data == null ? 0 : data.element;
    }

    @Override
    protected int getTotalStamina() {
        return getTotalLife();
    }

    @Override
    public int getBodyEquip() {
        ItemData data = data();
        // Reports the template's dexterity through the body-equip hook.
        return data == null ? 0 : data.dexterity;
    }

    @Override
    protected int getHeartEquip() {
        return 0;
    }

    @Override
    protected int getHandEquip() {
        return getWeaponType();
    }

    @Override
    protected int getAccessory() {
        return 0;
    }

    @Override
    protected int getHoldFrames() {
        // Fixed to a single frame.
        return 1;
    }

    /** The monster's level, which scales the zeny a steal takes. */
    @Override
    protected int getBaseArmor() {
        ItemData data = data();
        return data == null ? 0 : data.level;
    }

    /** Vitality, which lowers status chances and durations. */
    @Override
    protected int getBaseDamage2() {
        return getVitality();
    }

    /** Agility, of which each point cuts 100 ms from a trap hold. */
    @Override
    protected int getBaseRange() {
        ItemData data = data();
        return data == null ? 0 : data.agility;
    }

    @Override
    public void onTarget(Unit unit) {
        interact(unit);
    }

    @Override
    protected void onStart() {
        turnTaken = false;
        // Starts ready but inactive; setActive(true) must be called elsewhere before the map will
        // update the unit.
        setActive(false);
    }

    @Override
    protected int computeBaseValue(boolean flag) {
        return getBaseAttack();
    }

    @Override
    protected void applyRetaliation(Unit target, int skillId, int skillLevel) {
        interact(target);
    }

    @Override
    protected int computeRawDamage(int skillId, int level) {
        // Each skill level adds 10 percent: attack power 50 at level 3 gives 50 * 130 / 100 = 65.
        // Because getAttackPower rolls, repeated calls can differ.
        return getAttackPower() * (level * 10 + 100) / 100;
    }

    @Override
    protected int getBaseStat(boolean flag) {
        // Uses the unit's own level field, not the template level that getBaseArmor reports.
        return this.level;
    }

    @Override
    protected int computeFlatBonus(int skillId, int level) {
        return 0;
    }

    @Override
    protected int computeValue(int source, int target, int element) {
        return 0;
    }

    /** Changes the monster's energy by amount, never below zero. */
    @Override
    public void addEnergy(int amount) {
        int energy = getEnergy() + amount;
        // Negative totals clamp to 0; there is no upper limit.
        setEnergy(energy < 0 ? 0 : energy);
    }

    @Override
    protected void applyHit(int amount) {
        int max = getMaxHp();
        int health = getHealth() + amount;
        // Adds amount and clamps into 0..max: with health 30 and max 100, amount -50 gives 0 and
        // amount 90 gives 100.
        setHealth(health < 0 ? 0 : max < health ? max : health);
    }

    @Override
    protected boolean hasCondition(int condition) {
        return hasEffectFlag(condition);
    }

    @Override
    public int getStat(int index) {
        ItemData data = data();
        if (data == null) {
            return 0;
        }
        // Only index 2 (defense) and index 7 (vitality) map to template fields; every other index
        // reads 0.
        switch (index) {
            case 2:
                return data.defense;
            case 7:
                return data.vitality;
            default:
                return 0;
        }
    }

    @Override
    protected int getElementDefense(int element, int type) {
        ItemData data = data();
        // Only an exact element match returns magicDefense; any other element gets 0.
        return data != null && data.element == element ? data.magicDefense : 0;
    }

    public final boolean isValid() {
        // Requires both the active flag and a template on the current map.
        return isActive() && data() != null;
    }

    public final int getMoveState() {
        return getMode();
    }

    public final int getSide() {
        // Side is the ownerId field.
        return ownerId;
    }
}
