package app.roms.battle;

import app.roms.game.Game;
import app.roms.game.GameScene;
import app.roms.scene.MathUtils;
import app.roms.scene.MatrixStack;
import app.roms.scene.Vector3;
import app.config.Utils;

/**
 * Battle unit extending Unit. Many stat getters return computed values for the party player and
 * stored fields for every other unit; blockReason is written by canAct2 and canUpgrade and read
 * back through openMenuState.
 */
public final class Unit2 extends Unit {
	private static Vector3 pivotVec;
	private static MatrixStack matrixStack;
	public int rowIndex;
	public int columnIndex;
	public boolean shown;
	public boolean highlighted;
	private int rank;
	private int magicRate;
	private int defenseRate;
	private int friendFlagsValue;
	private int capacity;
	private int hitPoints;
	private int maxHitPoints;
	private int lastActionValue;
	private float scale;
	private int attackPower;
	private int attackPower2;
	private int attackPower3;
	private int savedDamage;
	private int cachedLevelA;
	private int confuseTurns;
	private int attackPowerSnap;
	private int attackPower2Snap;
	private int attackPower3Snap;
	private int savedDamageSnap;
	private int cachedLevelASnap;
	private int confuseTurnsSnap;
	private boolean hasDefeatFlag;
	protected int kind;
	public int teamId;
	protected int currentSkillId;
	protected int lastShotTime;
	protected int shotTimeLimit;
	public boolean selected;
	private short strength;
	private short agility;
	private short vitality;
	private short intelligence;
	private short dexterity;
	private short luck;
	private short spirit;
	private short wisdom;
	private short stamina;
	private short charisma;
	private short attack;
	private short defense;
	private short magicAttack;
	private short magicDefense;
	private short accuracy;
	private short evasion;
	private short critical;
	private int growthStrength;
	private int growthAgility;
	private int growthVitality;
	private int growthIntelligence;
	private int growthDexterity;
	private int growthLuck;
	private long experience3;
	private int comboCounter;
	private int comboCount2;
	private int idleTicks;
	private int chargeTicks2;
	private int chargeTicks3;
	private int hitStreak;
	private int shieldCharges;
	private int shieldAmount;
	private int buffTicks;
	private long lastHasteTime;
	private int iconId;
	private int frameId;
	private int ownerIndex;
	private boolean hasPendingTarget;
	private Unit pendingTarget;
	private boolean facingLocked;
	private int bonusMana;
	private byte stanceValue;
	private boolean firstSkillFlag;
	private boolean secondSkillFlag;
	private int skillFlagValue;
	private int castTime;
	private int chargeTime;
	private int aimTime;
	private int blockReason;
	private boolean isEngaged;
	private boolean alerted;
	private boolean hasPendingDamage;
	private int pendingDamage;
	private boolean hasPendingHeal;
	private int pendingHeal;
	private boolean shieldBroken;
	private String label;
	private boolean hasHidden;
	private boolean attackRequested;
	private boolean isDrawn;
	private Vector3 transformVec = new Vector3();
	private EffectInstance[] overlaySprites = null;
	private int resistPenalty = 0;
	public int[] counters = new int[5];
	private int queuedSkillId = 0;
	protected boolean attacking = false;
	private boolean boosted = false;
	protected boolean busy = false;

	public final void setStats(short strength, short agility, short vitality, short intelligence,
			short dexterity, short luck, short spirit, short wisdom, short stamina,
			short charisma, short attack, short defense, short magicAttack,
			short magicDefense, short accuracy, short evasion, short critical) {
		this.strength = strength;
		this.agility = agility;
		this.vitality = vitality;
		this.intelligence = intelligence;
		this.dexterity = dexterity;
		this.luck = luck;
		this.spirit = spirit;
		this.wisdom = wisdom;
		this.stamina = stamina;
		this.charisma = charisma;
		this.attack = attack;
		this.defense = defense;
		this.magicAttack = magicAttack;
		this.magicDefense = magicDefense;
		this.accuracy = accuracy;
		this.evasion = evasion;
		this.critical = critical;
	}

	@Override
	public final boolean isMaxed() {
		return getHealthState() == 5;
	}

	@Override
	public final int dexterity() {
		return getDexterity(false, false);
	}

	public final void setLastActionValue(int lastActionValue) {
		this.lastActionValue = lastActionValue;
	}

	@Override
	public final int intelligence() {
		return getIntelligence(false, false);
	}

	public final void setAttackPower(int value) {
		setAttackPower(value, false);
	}

	@Override
	public final int luck() {
		return getLuck(false, false);
	}

	public final void setAttackPower2(int value) {
		setAttackPower2(value, false);
	}

	@Override
	public final int spirit() {
		return getSpirit(false, false);
	}

	public final void setAttackPower3(int value) {
		setAttackPower3(value, false);
	}

	@Override
	public final int wisdom() {
		return getWisdom(false);
	}

	public final void setSavedDamage(int value) {
		setSavedDamage(value, false);
	}

	@Override
	public final int stamina() {
		return getStamina(false);
	}

	public final void setCachedLevelA(int value) {
		setCachedLevelA(value, false);
	}

	@Override
	public final int charisma() {
		return getCharisma(false, false);
	}

	public final void setConfuseTurns(int value) {
		setConfuseTurns(value, false);
	}

	@Override
	public final int getStance() {
		// The player's stance comes from effect 36; other units use the stored stanceValue. Active
		// state 3 forces 2 and otherwise state 2 forces 1, so state 3 wins when both are set.
		int base = (this == PartyManager.getPlayer() ? 1 : 0) == 1 ? getEffectValue(36, false)
				: (int) stanceValue;
		int adjusted = isPairSetThree(2) ? 1 : base;
		return isPairSetThree(3) ? 2 : adjusted;
	}

	public final void setKind(int kind) {
		this.kind = kind;
	}

	@Override
	protected final int getAttackCount() {
		return 1;
	}

	public final void setGrowthStrength(int growthStrength) {
		this.growthStrength = growthStrength;
	}

	@Override
	public final int getViewRange() {
		return 7;
	}

	public final void setGrowthAgility(int growthAgility) {
		this.growthAgility = growthAgility;
	}

	@Override
	protected final int getMoveStep() {
		return 1;
	}

	public final void setGrowthVitality(int growthVitality) {
		this.growthVitality = growthVitality;
	}

	@Override
	protected final int getArmorClass() {
		return 0;
	}

	public final void setGrowthIntelligence(int growthIntelligence) {
		this.growthIntelligence = growthIntelligence;
	}

	@Override
	protected final int getStreakBonus() {
		int bonus = 0;
		// Streak bonus starts at three hits: 5 per hit beyond two, so streak 3 gives 5 and streak
		// 10 gives 40. It is capped at 100, which is reached at streak 22.
		if (3 <= hitStreak) {
			bonus = (hitStreak - 2) * 5;
		}
		return 100 < bonus ? 100 : bonus;
	}

	public final void setGrowthDexterity(int growthDexterity) {
		this.growthDexterity = growthDexterity;
	}

	public final void setGrowthLuck(int growthLuck) {
		this.growthLuck = growthLuck;
	}

	public final int getSkillValue(int skillId) {
		return lookupSkillValue(skillId, 0);
	}

	public final int getGradeBonus(int slot) {
		int bonus;
		// Only the player gets a grade bonus. Slots 0 and 1 read the item in equip slot 8, slot 2
		// reads slot 16, and any other slot gives 0. The bonus is 5 per grade, so grade 3 gives
		// 15.
		if (this != PartyManager.getPlayer()) {
			bonus = 0;
		} else {
			byte grade;
			if (slot != 0 && slot != 1) {
				if (slot == 2) {
					Item item = getEquipped(false, 16);
					if (item != null) {
						grade = item.getGrade();
					} else {
						grade = 0;
					}
				} else {
					grade = 0;
				}
			} else {
				Item item = getEquipped(false, 8);
				if (item != null) {
					grade = item.getGrade();
				} else {
					grade = 0;
				}
			}
			bonus = grade * 5;
		}
		return bonus;
	}

	// Level of the given skill in the player's skill list; 0 for other units.
	public final int getRollFor(int skillId) {
		// Returns the level of the first matching entry, so duplicate skill ids after it are never
		// read.
		if ((this == PartyManager.getPlayer() ? 1 : 0) != 0) {
			for (int i = 0; i < Game.player.skillCount; i++) {
				int id = Game.player.skillIds[i];
				int level = Game.player.skillLevels[i];
				if (skillId == id) {
					return level;
				}
			}
			return 0;
		}
		return 0;
	}

	public final void applyShield(int level) {
		// Levels of zero or below do nothing. Charges are level/2 + 5 with integer division, so
		// level 1 gives 5 and level 4 gives 7. The shield is queued as action 46 with a 120000
		// duration.
		if (level > 0) {
			shieldCharges = level / 2 + 5;
			shieldAmount = computeShield(level);
			queueAction(46, level, 120000);
		}
	}

	public final void absorbShieldHit(int amount) {
		// Hits count only while state 46 is active. Each hit lowers both the amount and the charge
		// count, and the shield breaks once isShieldActive reports false.
		if (isPairSetThree(46)) {
			shieldAmount -= amount;
			shieldCharges--;
			playEffect(5061, position);
			GameScene.overlay.show(mapLayer, objectId, 5061, 1);
			if (!isShieldActive()) {
				breakShield();
			}
		}
	}

	public final void applyHaste(int level) {
		if (level > 0) {
			long currentTimeMillis = System.currentTimeMillis();
			// Haste can only be reapplied 10 s after the last successful application; calls within
			// that window are ignored without refreshing the timer. Duration is 10000 + 3000 per
			// level above 1, so level 3 lasts 16000.
			if (currentTimeMillis - lastHasteTime >= 10000L) {
				buffTicks = 7;
				queueAction(59, level, (level - 1) * 3000 + 10000);
				lastHasteTime = currentTimeMillis;
			}
		}
	}

	protected final void interruptOnHeavyHit(int damage) {
		// The threshold is 25% of max health rounded up: max 101 needs 26 damage. A hit at or
		// above it cancels casting, charge and aim together.
		if ((getMaxHealth() * 25 + 99) / 100 <= damage) {
			cancelCasting();
			cancelCharge();
			cancelAim();
		}
	}

	public final void setQueuedSkill(int queuedSkillId) {
		// Id 0 clears the queue. Any nonzero id missing from SkillTable is ignored and the
		// previous value is kept.
		if (queuedSkillId == 0 || SkillTable.get(queuedSkillId) != null) {
			this.queuedSkillId = queuedSkillId;
		}
	}

	public final void setIconId(int iconId) {
		this.iconId = iconId;
	}

	public final void setFrameId(int frameId) {
		this.frameId = frameId;
	}

	public final boolean isSameTeam(int teamId) {
		// Team 0 on either side means no team, so two units that both have team 0 are never the
		// same team.
		return this.teamId != 0 && teamId != 0 ? this.teamId == teamId : false;
	}

	@Override
	protected final int getModelValue() {
		return ((UnitModel) model).getValue(6, 0, 0);
	}

	public final boolean canUseWithWeapon(int skillId) {
		boolean usable;
		// Equip slot 8 holds the main weapon type and slot 16 the off-hand type. Every branch
		// checks specific skill ids before the generic SkillTable weapon-kind checks, so moving
		// those checks up would change which rule applies.
		if (skillId != 403 && skillId != 676 && skillId != 404 && skillId != 407 && skillId != 408) {
			if (skillId == 447) {
				usable = getEquippedType(false, 8) == 11;
			} else if (skillId != 634 && skillId != 635) {
				if (skillId == 237) {
					usable = getEquippedType(false, 8) == 3;
				} else if (skillId != 233 && skillId != 234 && skillId != 235 && skillId != 236) {
					if (skillId == 747) {
						usable = isWeaponPairAllowed(kind, getEquippedType(false, 8), getEquippedType(false, 16));
					} else if (skillId == 749) {
						usable = getEquippedType(false, 8) != 0;
					} else if (skillId == 275) {
						usable = getEquippedType(false, 8) == 5;
					} else if (skillId != 268 && skillId != 269 && skillId != 270 && skillId != 271
							&& skillId != 272) {
						if (skillId == 464) {
							int mainType = getEquippedType(false, 8);
							int offType = getEquippedType(false, 16);
							usable = mainType == 16 && offType == 14;
						} else if (skillId == 484) {
							int mainType = getEquippedType(false, 8);
							int offType = getEquippedType(false, 16);
							usable = mainType == 17 && offType == 14;
						} else if (SkillTable.needsFirstWeaponKind(skillId)) {
							usable = getEquippedType(false, 8) == 16;
						} else if (SkillTable.needsSecondWeaponKind(skillId)) {
							usable = getEquippedType(false, 8) == 17;
						} else if (SkillTable.needsAnyWeaponKind(skillId)) {
							int mainType = getEquippedType(false, 8);
							usable = mainType == 16 || mainType == 17;
						} else {
							usable = true;
						}
					} else {
						// Skills 268–272 look at the item found by mask 16 instead of the slot
						// type, and need weapon subtype 2.
						Item item = findItemByMask(16, false);
						usable = item != null && Item.getWeaponSubtypeFromId(item.getItemId()) == 2;
					}
				} else {
					int mainType = getEquippedType(false, 8);
					usable = mainType == 4 || mainType == 5;
				}
			} else {
				usable = getEquippedType(false, 8) == 12;
			}
		} else {
			int mainType = getEquippedType(false, 8);
			int offType = getEquippedType(false, 16);
			usable = mainType == 11 && offType == 14;
		}
		return usable;
	}

	public final boolean fireAtNearby(int skillId) {
		if (skillId == 607) {
			// Skill 607 is refused at 50% health or more, and also when one of item 766 cannot be
			// consumed. Skill 506 needs one of item 72. A nonzero consumeItems result means
			// failure.
			if (50 <= requestAuth()) {
				return false;
			}
			int[] itemIds = new int[1];
			int[] itemCounts = new int[1];
			itemIds[0] = 766;
			itemCounts[0] = 1;
			if (consumeItems(1, itemIds, itemCounts, null) != 0) {
				return false;
			}
		} else if (skillId == 506) {
			int[] itemIds = new int[1];
			int[] itemCounts = new int[1];
			itemIds[0] = 72;
			itemCounts[0] = 1;
			if (consumeItems(1, itemIds, itemCounts, null) != 0) {
				return false;
			}
		}
		return true;
	}

	public final boolean meetsClassRequirement(int skillId) {
		return skillId != 709 || sendRequestS();
	}

	public final boolean meetsStateRequirement(int skillId) {
		if (skillId == 331) {
			if (!isPairSetThree(53)) {
				return false;
			}
		} else if (skillId == 635) {
			if (!isPairSetThree(6)) {
				return false;
			}
		} else if (skillId == 566) {
			if (!isPairSetThree(66)) {
				return false;
			}
		} else if (skillId == 664 && !isPairSetThree(6)) {
			return false;
		}
		return true;
	}

	public final void addEnergy(int amount) {
		int current = getEnergy();
		int result = getMaxEnergy();
		// The result is clamped to the range 0..max energy. The overlay shows the delta that was
		// actually applied, not the requested amount, and shows nothing when the change is zero.
		int target = current + amount;
		if (result >= target) {
			if (target < 0) {
				result = 0;
			} else {
				result = target;
			}
		}
		setEnergy(result);
		int delta = result - current;
		if (delta != 0) {
			GameScene.overlay.showValue(11, delta);
		}
	}

	protected final int getSkillCooldown(int skillId) {
		int cooldown;
		// Only skills 570–572 have a cooldown, and boosted is reset on every call. Each one gains
		// 300 ms and sets boosted when its follow-up skill is learned, which isRushing relies on.
		// For example, 570 with agility 50 and dexterity 20 gives 1000 − 200 − 40 = 760, plus 300
		// if 571 is known. Large stats can push the result negative.
		if (skillId != 570 && skillId != 571 && skillId != 572) {
			boosted = false;
			cooldown = 0;
		} else if (skillId == 570) {
			cooldown = 1000 - getAgility(false, false) * 4 - getDexterity(false, false) * 2;
			boosted = false;
			if (getRollFor(571) > 0) {
				cooldown += 300;
				boosted = true;
			}
		} else if (skillId == 571) {
			cooldown = 1000 - getAgility(false, false) * 4 - getDexterity(false, false) * 2;
			boosted = false;
			if (getRollFor(572) > 0) {
				cooldown += 300;
				boosted = true;
			}
		} else if (skillId == 572) {
			cooldown = 700 - getAgility(false, false) * 4 - getDexterity(false, false) * 2;
			boosted = false;
			if (getRollFor(566) > 0 && getEffectiveLevel() >= 4 && isPairSetThree(66)) {
				cooldown += 300;
				boosted = true;
			}
		} else {
			boosted = false;
			cooldown = 0;
		}
		return cooldown;
	}

	public final void setPendingDamage(int pendingDamage) {
		hasPendingDamage = true;
		this.pendingDamage = pendingDamage;
	}

	public final void setPendingHeal(int pendingHeal) {
		hasPendingHeal = true;
		this.pendingHeal = pendingHeal;
	}

	public final void addToPlayer(int value) {
		if (this == PartyManager.getPlayer()) {
			Game.player.add(value);
		}
	}

	public final void removeFromPlayer(int value) {
		if (this == PartyManager.getPlayer()) {
			Game.player.remove(value);
		}
	}

	public final void setResistPenalty(int resistPenalty) {
		// Clamped to 0..5. For units other than the player this value is returned as the effective
		// level.
		this.resistPenalty = resistPenalty;
		if (this.resistPenalty < 0) {
			this.resistPenalty = 0;
		} else if (5 < this.resistPenalty) {
			this.resistPenalty = 5;
		}
	}

	public final boolean castAreaSpell(int spellIndex) {
		int stage = castTimedSpell(spellIndex);

		// True when the stage required for the spell is no higher than the effective level. Spells
		// not listed in castTimedSpell need stage 0 and always pass.
		if (stage <= getEffectiveLevel()) {
			return true;
		}

		return false;
	}

	public final int castTimedSpell(int spellIndex) {
		int value = 0;

		if (spellIndex == 572) {
			value = 1;
		} else if (spellIndex == 574) {
			value = isPairSetThree(66) ? 0 : 1;
		} else if (spellIndex == 565) {
			// Stage equals the learned level of 565, capped at the effective level, but never
			// below 1 once the cap is reached.
			value = getRollFor(565) >= getEffectiveLevel() ? getEffectiveLevel() > 0 ? getEffectiveLevel()
					: 1
					: getRollFor(565);
		} else if (spellIndex == 564) {
			value = 1;
		} else if (spellIndex == 568) {
			value = 1;
		} else if (spellIndex == 563) {
			value = 5;
		} else if (spellIndex == 573) {
			value = 5;
		} else if (spellIndex == 566) {
			value = currentSkillId == 572 || isPairSetThree(68) ? 4 : 5;
		}

		return value;
	}

	public final boolean containsSlot(int behaviorId) {
		for (int i = 0; i < 5; i++) {
			if (counters[i] == behaviorId) {
				return true;
			}
		}

		return false;
	}

	public final boolean canAct2(int physXResult) {
		// Checks run in a fixed order, and the first one that fails sets blockReason and returns.
		// Reason 2 means health is at 90% or more, 4 comes from isPairSetFour, 5 blocks skill 566
		// under isPairSetFive, and 1 covers the remaining cases.
		if (isMaxed()) {
			blockReason = 1;
			return false;
		}

		if ((physXResult != 105) && isPairSetThree(16)) {
			blockReason = 1;
			return false;
		}

		if ((physXResult != 603) && (physXResult != 635)
				&& (physXResult != 664) && (physXResult != 663) && isPairSetThree(6)) {
			blockReason = 1;
			return false;
		}

		if (getHealthState() == 4 && (physXResult != 361)) {
			blockReason = 1;
			return false;
		}

		if (isPairSetThree(1)) {
			blockReason = 1;
			return false;
		}

		if (isPairSetThree(2)) {
			blockReason = 1;
			return false;
		}

		if (isPairSetThree(3)) {
			blockReason = 1;
			return false;
		}

		if (isPairSetThree(22)) {
			blockReason = 1;
			return false;
		}

		if (isPairSetThree(7)) {
			blockReason = 1;
			return false;
		}

		if (requestAuth() >= 90) {
			blockReason = 2;
			return false;
		}

		if (hasBlockingEffect()) {
			blockReason = 1;
			return false;
		}

		if (isPairSetFour()) {
			blockReason = 4;
			return false;
		}

		if (hasTarget()) {
			blockReason = 1;
			return false;
		}

		if (isPairSetFive()) {
			if (physXResult == 566) {
				blockReason = 5;
				return false;
			}
		}

		if (isDeadState()) {
			blockReason = 1;
			return false;
		}

		// While state 68 has sub-value 2, only skills unlocked by skill 568's level are allowed:
		// 565 at level 2, 564 at 3, 571 at 4 and 566 at 5. Everything else is blocked.
		if (isPairSetThree(68)) {
			int skillLevel = getRollFor(568);

			// In this state only a few skills stay usable, unlocked by skill level.
			if (isPairSetFour(68) == 2) {
				if (skillLevel >= 2) {
					if (physXResult == 565) {
						blockReason = 0;
						return true;
					}

					if (skillLevel >= 3) {
						if (physXResult == 564) {
							blockReason = 0;
							return true;
						}

						if (skillLevel >= 4) {
							if (physXResult == 571) {
								blockReason = 0;
								return true;
							}

							if (skillLevel >= 5) {
								if (physXResult == 566) {
									blockReason = 0;
									return true;
								}
							}
						}
					}
				}

				blockReason = 1;
				return false;
			}
		}

		if (hasFlaggedSkillsQ()) {
			if ((physXResult != 460) && (physXResult != 464)) {
				blockReason = 1;
				return false;
			}
		}

		if (hasFlaggedSkillsR()) {
			if ((physXResult != 480) && (physXResult != 484)) {
				blockReason = 1;
				return false;
			}
		}

		if (hasFlaggedSkillsS()) {
			if ((physXResult != 460) && (physXResult != 480)
					&& (physXResult != 464) && (physXResult != 484)) {
				blockReason = 1;
				return false;
			}
		}

		blockReason = 0;
		return true;
	}

	public final void setRank(int rank) {
		this.rank = rank;
	}

	public final void setMagicRate(int magicRate) {
		this.magicRate = magicRate;
	}

	public final void setDefenseRate(int defenseRate) {
		this.defenseRate = defenseRate;
	}

	public final void setFriendFlagsValue(int friendFlagsValue) {
		this.friendFlagsValue = friendFlagsValue;
	}

	@Override
	public final int magicRate() {
		return magicRate;
	}

	public final void setCapacity(int capacity) {
		this.capacity = capacity;
	}

	@Override
	public final int vitality() {
		return getVitality(false, false);
	}

	public final void setHitPoints(int hitPoints) {
		this.hitPoints = hitPoints;
	}

	@Override
	public final int agility() {
		return getAgility(false, false);
	}

	public final void setMaxHitPoints(int maxHitPoints) {
		this.maxHitPoints = maxHitPoints;
	}

	public final int getMagicAttack(boolean base, boolean snapshot) {
		int classBase = classMagicBase[kind];
		int rate = this.magicRate;
		int intel = getIntelligence(base, snapshot);
		// Example: class base 40, rate 150 and intelligence 50 give (60 + 10) × 150 / 100 = 105.
		// The percentage from effect 1 applies to the full total including flat bonuses, while
		// focusBonus scales only from the raw magic value.
		int magic = (classBase * rate / 100 + 10) * (intel + 100) / 100;
		int effectBonus = getEffectValue(33, snapshot);
		int passiveBonus = getPassiveValue(97, snapshot);
		int equipBonus = getEquipValue(92, snapshot);
		int percentBonus = getEffectValue(1, snapshot);
		int flatBonus;
		if (isBlessed(snapshot)) {
			flatBonus = 0 + 50;
		} else {
			flatBonus = 0;
		}
		int total = effectBonus + magic + passiveBonus + equipBonus
				+ (isEmpowered(snapshot) ? flatBonus + 80 : flatBonus);
		int withPercent = total + total * percentBonus / 100;
		int focus = isPairSetFour(105);
		int focusBonus;
		if (focus > 0) {
			// Focus values above 10 are reduced by 10 before adding 15, so focus 12 becomes 17 and
			// focus 5 becomes 20.
			if (10 < focus) {
				focus -= 10;
			}
			focus += 15;
			focusBonus = magic * (focus + skillBonus / 2 + statTable[3] / 10) / 100;
		} else {
			focusBonus = 0;
		}
		return focusBonus + withPercent;
	}

	public final void setScale(float scale) {
		this.scale = scale;
	}

	@Override
	public final void onTarget(Unit result) {
		hasPendingTarget = true;
		pendingTarget = result;
	}

	public final void applyRotation(MatrixStack matrixStack, float angle,
			MatrixStack matrixStack2) {
		drawEffects(matrixStack, angle, matrixStack2);
	}

	@Override
	protected final boolean isControllable() {
		return true;
	}

	public final boolean canAffordLevel(int behaviorIndex, int cost,
			boolean checkOnly) {
		int result = computeDamageFor(behaviorIndex, cost);

		if (result < 0) {
			return false;
		}

		// In check-only mode costs above 1 are halved. The four skill and state pairs below skip
		// the energy check, but a negative cost has already been refused.
		if (checkOnly && result > 1) {
			result = result / 2;
		}

		if ((behaviorIndex == 105) && isPairSetThree(16)) {
			return true;
		}

		if ((behaviorIndex == 603) && isPairSetThree(6)) {
			return true;
		}

		if ((behaviorIndex == 633) && isPairSetThree(56)) {
			return true;
		}

		if ((behaviorIndex == 750) && isPairSetThree(42)) {
			return true;
		}

		if (getEnergy() < result) {
			return false;
		}

		return true;
	}

	public final void markAlerted() {
		alerted = true;
	}

	protected final boolean rollCritical() {
		int result = getRollFor(570);

		if (result <= 0) {
			return false;
		}

		// Crit chance out of 10000 is (30 − level) × 100, so level 5 gives 25%. Level 30 or above
		// never crits.
		return Game.random.nextInt(10000) < (30 - result) * 100;
	}

	public final boolean isCooldownOver() {
		// The millisecond clock is truncated to int, which matches the int type of lastShotTime.
		if (!attacking
				|| (int) System.currentTimeMillis() - lastShotTime > shotTimeLimit) {
			return true;
		}

		return false;
	}

	public final boolean isRushing() {
		if (!attacking) {
			return false;
		}

		// Rushing is the last 300 ms of a boosted cooldown, while isCooldownOver is still false.
		if (boosted
				&& (int) System.currentTimeMillis() - lastShotTime > shotTimeLimit - 300) {
			return isCooldownOver() ? false : true;
		}

		return false;
	}

	public final String getLabel() {
		return label;
	}

	public final int getEffectiveLevel() {
		return this == PartyManager.getPlayer() ? Game.player.getEffectiveLevel() : resistPenalty;
	}

	public final void showNearbyTiles() {
		// Releases every overlay sprite back to the effect manager and clears each slot so none is
		// released twice.
		if (overlaySprites != null) {
			for (int i = 0; i < 5; i++) {
				if (overlaySprites[i] != null) {
					GameScene.effectManager.release(overlaySprites[i]);
					overlaySprites[i] = null;
				}
			}
		}
	}

	public final void resetSlots() {
		for (int i = 0; i < 5; i++) {
			counters[i] = 0;
		}

		if (isPairSetThree(75)) {
			queueAction(75, 0, 0);
		}
	}

	public final int findFreeSlot() {
		// The number of usable slots is skill 273's level, at most 5. Returns -1 when the active
		// count already reaches that number, including when the skill is not learned.
		int maxSlots = getRollFor(273);
		int activeCount = 0;

		for (int i = 0; i < 5; i++) {
			if (counters[i] > 0) {
				activeCount++;
			}
		}

		if (activeCount >= maxSlots) {
			return -1;
		}

		for (int i = 0; i < 5; i++) {
			if (counters[i] <= 0) {
				return i;
			}
		}

		return -1;
	}

	public final void markHidden() {
		hasHidden = true;
		isDrawn = false;
	}

	public final void markDone() {
		attackRequested = true;
	}

	public final void markStarted() {
		isDrawn = true;
	}

	public final void resetTimers() {
		comboCounter = 0;
		comboCount2 = 0;
		idleTicks = 0;
		chargeTicks2 = 0;
		chargeTicks3 = 0;
		experience3 = System.currentTimeMillis();
	}

	public final void updateTransform() {
		// Computes the point 4 units along the unit's facing. The angle is offset by 90° and
		// negated to convert from the facing table into the rotation used here. pivotVec and
		// matrixStack are shared static scratch objects, so this method is not reentrant.
		pivotVec.set(0.0F, 0.0F, -4.0F);

		float rotMatrix = Utils.normalizeAngle(-ActorBase.directionAngles[getFacing()] + 90.0F);

		matrixStack.reset();
		matrixStack.rotateY(rotMatrix);
		matrixStack.rotateVector(pivotVec);
		transformVec.copyFrom(position);
		transformVec.addVector(pivotVec);
		faceTarget();
	}

	public final Vector3 getTransform() {
		return transformVec;
	}

	public final boolean canUpgrade() {
		if (isMaxed()) {
			blockReason = 1;
			return false;
		}

		if (isPairSetThree(16)) {
			blockReason = 1;
			return false;
		}

		if (isPairSetThree(3)) {
			blockReason = 1;
			return false;
		}

		if (isPairSetThree(22)) {
			blockReason = 1;
			return false;
		}

		if (isPairSetThree(1)) {
			blockReason = 1;
			return false;
		}

		if (isPairSetThree(2)) {
			blockReason = 1;
			return false;
		}

		if (isPairSetThree(6)) {
			blockReason = 1;
			return false;
		}

		// Uses > 90 where canAct2 uses >= 90, so health of exactly 90% blocks acting but still
		// allows upgrading.
		if (requestAuth() > 90) {
			blockReason = 2;
			return false;
		}

		if (isCurrentPlayer()) {
			blockReason = 3;
			return false;
		}

		if (attacking) {
			blockReason = 1;
			return false;
		}

		if (isPairSetThree(68)) {
			if (isPairSetFour(68) == 2) {
				blockReason = 1;
				return false;
			}
		}

		if (hasTarget()) {
			blockReason = 1;
			return false;
		}

		if (isDeadState()) {
			blockReason = 1;
			return false;
		}

		if (hasFlaggedSkillsQ()) {
			blockReason = 1;
			return false;
		}

		if (hasFlaggedSkillsR()) {
			blockReason = 1;
			return false;
		}

		if (hasFlaggedSkillsS()) {
			blockReason = 1;
			return false;
		}

		blockReason = 0;
		return true;
	}

	public final int openMenuState() {
		return blockReason;
	}

	public final void sendRequestR() {
		if (getHealth() <= 0) {
			return;
		}

		setMode(0);
	}

	public final boolean sendRequestS() {
		if (((kind == 6) || (kind == 12) || (kind == 19)) && hasDefeatFlag) {
			return true;
		}

		return false;
	}

	public final int startTimerT() {
		return rank;
	}

	public final int startTimerU() {
		return friendFlagsValue;
	}

	public final int requestAuth() {
		// Health percent truncated toward zero, so 1 of 3 HP gives 33. A max of zero or less reads
		// as 100%.
		if (0.0F < maxHitPoints) {
			return (int) ((float) hitPoints / maxHitPoints * 100.0F);
		}

		return 100;
	}

	public final int useItemPack() {
		return hitPoints;
	}

	public final int getMaxHitPoints() {
		return maxHitPoints;
	}

	public final int setStatusY() {
		return lastActionValue;
	}

	public final void showMessageZ() {
		// Copies each live value into its snapshot field. The snapshot flags on the setters and
		// getters choose which copy is used.
		attackPowerSnap = attackPower;
		attackPower2Snap = attackPower2;
		attackPower3Snap = attackPower3;
		savedDamageSnap = savedDamage;
		cachedLevelASnap = cachedLevelA;
		confuseTurnsSnap = confuseTurns;
	}

	@Override
	protected final void onStart() {
		int x;
		int y;

		if (this == PartyManager.getPlayer()) {
			// When the player is off their map tile: if exactly centred on the current tile, move
			// there; otherwise step along the next path direction. pathIndex is not advanced here.
			if (!((getTileX() == mapX) && (getTileY() == mapY))) {
				if (isAtPosition()) {
					moveTo(getTileX(), getTileY());
				} else {
					if (stats.pathIndex < stats.pathLength) {
						int i = stats.pathSteps[stats.pathIndex];
						x = tileX + deltaX[i];
						y = this.tileY;
						moveTo(x, deltaY[i] + y);
					}
				}
			}
		}

		setActive(false);
		actionStep = 0;
	}

	public final boolean isAtPosition() {
		// Tiles are 5 units wide, with the centre at tile × 5 + 2.5, checked to within 0.01 on
		// both x and z.
		float xOff = position.x - (tileX * 5.0F + 2.5F);
		float zOff = position.z - (tileY * 5.0F + 2.5F);

		if ((MathUtils.abs(xOff) < 0.01F) && (MathUtils.abs(zOff) < 0.01F)) {
			return true;
		}

		return false;
	}

	public final void setEngaged() {
		isEngaged = true;
	}

	public final int lookupResist(int arg2, int arg3, boolean arg4) {
		int value = Game.player.lookupValue(arg2, arg3);

		return calcResist(value, arg4);
	}

	@Override
	protected final int getMaxMana(boolean snapshot) {
		int intel = getIntelligence(false, false);
		// Example: intelligence 21 gives 21 + 3 × 3 = 30 before the mana bonus, then the total is
		// scaled by (rate + 100)%. The intelligence here always reads live values regardless of
		// snapshot.
		return (intel + intel / 7 * (intel / 7) + getManaBonus()) * (getManaRate(false, snapshot) + 100) / 100;
	}

	public final int getStrength(boolean base, boolean snapshot) {
		return this == PartyManager.getPlayer()
				? getBaseStrength(base) + getEquipStrength() + getSkillStrength(base, snapshot) + getTitleBonus()
						+ getBuffBonus()
				: (int) strength;
	}

	public final void setAttackPower(int value, boolean snapshot) {
		if (snapshot) {
			this.attackPowerSnap = value;
		} else {
			attackPower = value;
		}
	}
}
