package app.roms.battle.unit;

import app.roms.battle.Entity;
import app.roms.battle.Item;
import app.roms.battle.RecordTable;
import app.roms.battle.SpriteObject;
import app.roms.battle.SyncWorker;
import app.roms.battle.Unit;
import app.roms.game.Game;
import app.roms.game.GameScene;
import app.roms.scene.MatrixStack;

public final class PlayerUnit extends Unit {

	public int battleBonus;

	public int[] counters = new int[5];

	private byte[] buffA = new byte[10];
	private byte[] attackBonuses = new byte[10];
	private byte[] buffC = new byte[10];
	private byte[] buffD = new byte[10];
	private boolean[] buffActive2 = new boolean[3];

	private short baseValue;
	private short baseDamage;
	private short baseMaxHealth;
	private short baseMaxMagic;
	private short amuletBonus;
	private short cloakBonus;
	private short beltBonus;
	private short bracerBonus;
	private short ringBonus;
	private short bonusModifier;

	private short speed;

	protected int kind;
	public int armorClass;

	private Unit mount;

	protected int attackStep;

	private int bonusA;
	private int bonusB;

	public String displayName;

	private int actionCount;
	private int level;
	private int baseResist;
	private boolean dodged;
	private boolean guarded;

	public int bonusPoints;
	private int bonusS;

	protected boolean critical;

	private int energy3;

	public String description;
	private boolean flagged;

	private short baseStat2;
	private short baseStat3;
	private short baseStat8;
	private short baseStat24;
	private short baseStat7;
	private short baseStat51;
	private short baseStat106;
	private short baseStat132;
	private byte baseLevel;
	public int rank;
	private short baseStat1;

	@Override
	protected final void strike(final int type, final int amount, final boolean boss, final boolean extra) {
		int dmg = damageFor(type, amount);

		if (dmg > 0) {
			if (boss) {
				if (1 < dmg) {
					dmg /= 2;
				}
			}
			// Allies are empowered by the negated damage. A boss halves damage above 1, and extra
			// keeps two thirds of it, for example 9 becomes 6.
			empowerAllies(-(extra && 1 < dmg ? dmg * 2 / 3 : dmg));
		}
	}

	@Override
	public final void interact(final Unit unit) {
		mount = unit;
		guarded = true;
	}

	@Override
	protected final void applyEffect(final Unit u, final int ef) {
		if (!GameScene.effects.isSilent()) {
			if (u.faction == 2) {
				final String name = BattleUnit.getName(((BattleUnit) u).typeId);
				if (name != null) {
					GameScene.player.showMessage(name + " に " + ef + " のダメージ");
				}
			}
		}
	}

	@Override
	protected final void applyHit(final Unit u, final int m, final int rx, final int ry) {
		performRangedAttack(u, m, rx, ry,
				this.attackRange2, this.attackMode, this.dodged, this.critical, 1);
	}

	/**
	 * mode 0 and 1 fill the attack result, mode 2 the item result.
	 */
	@Override
	protected final void applyHitDetailed(final Unit u, final int m, final int rx,
			final int ry, final int mode) {
		// Mode 0 and 1 results and mode 2 results are reset independently, so an item hit never
		// clears the attack result. Any other mode resets nothing here.
		switch (mode) {
		case 0 :
		case 1 :
			attackRange2 = 0;
			attackDirection = -1;
			dodged = false;
			critical = false;
			attackMode = 0;
			absorbedDamage = 0;
			bonusA = 0;
			bonusB = 0;
			break;
		case 2 :
			itemDamage = 0;
			itemDirection = -1;
			itemMode = 0;
			bonusA = 0;
			bonusB = 0;
			break;
		}

		if ((u.faction & 3) > 0 &&
				(GameScene.effects.isLocal() || u.faction == 2)) {
			// Faction 2 targets of type 2000 hit by a positive skill always get attack mode 1 with
			// no damage.
			if (u.faction == 2 &&
					((BattleUnit) u).typeId == 2000 &&
					m > 0) {
				switch (mode) {
				case 0 :
				case 1 :
					attackRange2 = 0;
					dodged = false;
					critical = false;
					attackMode = 1;
					absorbedDamage = 0;
					break;
				case 2 :
					itemDamage = 0;
					itemMode = 1;
					break;
				}
			} else {
				boolean guardActive;
				// Ranges up to 3 check effects 312 and 548, and longer ranges check 513. Any
				// active guard blocks with attack mode 1.
				if (ry <= 3) {
					guardActive = u.hasEffect(312, 0);
					if (!guardActive) {
						guardActive = u.hasEffect(548, 0);
					}
				} else {
					guardActive = u.hasEffect(513, 1);
				}
				if (guardActive) {
					switch (mode) {
					case 0 :
					case 1 :
						attackRange2 = 0;
						dodged = false;
						critical = false;
						attackMode = 1;
						absorbedDamage = 0;
						break;
					case 2 :
						itemDamage = 0;
						itemMode = 1;
						break;
					}
				} else {
					// a critical strike doubles the damage and is handled as skill 600
					boolean critical;
					// Critical and dodge are only rolled for modes 0 and 1 when m is not positive;
					// a positive m, or mode 2, never rolls them. A critical hit also suppresses
					// the dodge roll.
					if (mode != 0 && mode != 1 || m > 0) {
						critical = false;
					} else {
						int ve = maxItemBonus(113, false);
						final int wt = getItemElement(false, 8);
						final int wl = getUpgradeLevel(600);
						// The 600 upgrade gives a 5 percent floor per level, for example level 3
						// gives (3 - 1) * 5 + 5 = 20. It raises the item chance ve, or serves
						// alone when ve is zero and the element is 1.
						final int wp = (wl > 0 ? (wl - 1) * 5 + 5 : 0);
						if (ve > 0) {
							if (wt != 0) {
								if (ve < wp) {
									ve = wp;
								}
								critical = ve > 0 && Game.random.nextInt(100) < ve;
							} else {
								critical = false;
							}
						} else {
							critical = wt == 1 && wp > 0 && Game.random.nextInt(100) < wp;
						}
					}
					final boolean dodge;
					if (mode != 0 && mode != 1 || m > 0 || critical) {
						dodge = false;
					} else {
						final int avoidSt = u.getAgility();
						final int avoidTh = u.getCategory();
						boolean sndfl = u.hasStatus(51);
						// Agility lowers the rate by one fifth of its value, for example agility
						// 50 removes 10 points. Element 12 and status 51 each double the rate, and
						// it is clamped to 0..100 before the roll.
						int dv = getEffectiveRange(false, false, true, avoidTh) - (avoidSt * 2 / 10);
						if (getItemElement(false, 8) == 12) {
							dv = (dv * 200) / 100;
						}
						if (sndfl) {
							dv = (dv * 200) / 100;
						}
						if (dv < 0) {
							dv = 0;
						} else if (100 < dv) {
							dv = 100;
						}
						dodge = Game.random.nextInt(100) < dv;
					}
					final int counterRate = passiveBonus(45, u.getCategory(), false) + 0 + passiveBonus(45, 12, false);
					final boolean counter = counterRate > 0 && Game.random.nextInt(100) < counterRate;
					initiative = calcInitiative(false, false, u.getCategory(), m);
					damageBase = computeDamage(mode, dodge, m);
					hitRate = calcHitRate(u.getFamily(), m);
					secondaryBonus = calcBaseValue(false, m);
					primaryBonus = getPrimaryBonus(m);
					extraBonus = 0;
					bonusDamage = getBonusDamage();
					int penalty;
					if (m == 270) {
						final Item it = findItemByMask(16, false);
						if (it != null) {
							final RecordTable rt = Item.getRecord(it.getItemId());
							if (rt == null || Item.getCategory(it.getItemId()) != 2) {
								penalty = 0;
							} else {
								final int ten = rt.itemKind / 10;
								final byte eaw = it.getQuality();
								penalty = eaw * 4 + (ten + computeCombatPower(false, false));
							}
						} else {
							penalty = computeCombatPower(false, false);
						}
					} else {
						penalty = 0;
					}
					elementPenalty = penalty;
					accuracyBase = calcAccuracyBase(m, rx, bonusS, this, u);
					defenseBase = m == 566 ? rx * 150 + 250 : 0;
					armorBase = m == 564 ? (u.getVitality() + u.getStat(7)) * 2 : 100;
					calcElementBonus(u, m, mode);
					final int ps = attackDirection;
					int crit = sumBonusAfterThree(ry, false) + 100;
					int effect = getEffectValue(11);
					final int effect2 = getEffectValue(35);
					if (effect < effect2) {
						effect = effect2;
					}
					if (effect > 0) {
						crit += (effect - 1) * 3 + 5;
					}
					// Each active streak that matches the attack direction adds 5 plus 5, 4, 3 and
					// so on per count, for example a count of 3 adds 5 + 5 + 4 + 3 = 17. Counts
					// above 6 add zero or negative terms.
					if (streakA && streakCountA > 0 && ps == 1) {
						int sn = 5;
						for (int s = 0; s < streakCountA; s++) {
							sn += 5 - s;
						}
						crit += sn;
					}
					if (streakB && streakCountB > 0 && ps == 4) {
						int sn = 5;
						for (int s = 0; s < streakCountB; s++) {
							sn += 5 - s;
						}
						crit += sn;
					}
					if (streakC && streakCountC > 0 && ps == 3) {
						int kn = 5;
						for (int k = 0; k < streakCountC; k++) {
							kn += 5 - k;
						}
						crit += kn;
					}
					// Effect 132 lowers the critical base by 25 after every other contribution has
					// been added.
					critBase = getEffectValue(132) > 0 ? crit - 25 : crit;
					int accBonus = 0;
					final int sk = getEffectValue(40);
					if (sk > 0) {
						accBonus = sk * 5 + 0;
					}
					final int hv = getEffectValue(41);
					accuracyBonus = m == 270 ? 0 : hv > 0 ? accBonus + hv * 1 : accBonus;
					// A dodge or a counter zeroes both defense terms, so the paired set reduction
					// only applies when neither happened.
					if (!dodge && !counter) {
						accuracyPenalty = u.getDefense(m);
						final Item it1 = findItemByMask(8, false);
						final Item it2 = findItemByMask(128, false);
						if (it1 != null && it2 != null) {
							if (it2.getItemId() == 2962) {
								if (it1.getItemId() == 1250 || it1.getItemId() == 1485 || it1.getItemId() == 2353) {
									// The paired item set reduces the target's defense by 10
									// percent per item level, capped at 100 percent, so level 4
									// keeps (100 - 40) = 60 percent of it.
									int rd = it1.getQuality() * 10;
									accuracyPenalty = ((100 - (100 < rd ? 100 : rd)) * accuracyPenalty) / 100;
								}
							}
						}
					} else {
						accuracyPenalty = 0;
					}
					if (!dodge && !counter) {
						armorFlat = u.getResist(7, m);
						final Item it1 = findItemByMask(8, false);
						final Item it2 = findItemByMask(128, false);
						if (it1 != null && it2 != null) {
							if (it2.getItemId() == 2962) {
								if (it1.getItemId() == 1250 || it1.getItemId() == 1485 || it1.getItemId() == 2353) {
									int rd = it1.getQuality() * 10;
									armorFlat = ((100 - (100 < rd ? 100 : rd)) * armorFlat) / 100;
								}
							}
						}
					} else {
						armorFlat = 0;
					}
					agilityStat = m == 270 ? 100 + rx * 30 - 30 : 100;
					final int type = u.getCategory();
					int att = 0;
					final int lv = level;
					final int wt = getItemElement(false, 8);
					if (wt == 2 || wt == 1) {
						final int s = Math.max(getUpgradeLevel(200), getUpgradeLevel(674));
						if (s > 0) {
							att += s * 4;
						}
					}
					if (wt == 3) {
						final int s = getUpgradeLevel(201);
						if (s > 0) {
							att += s * 4;
						}
					}
					if (wt == 4 || wt == 5) {
						final int s = Math.max(getUpgradeLevel(230), getUpgradeLevel(274));
						if (s > 0) {
							att += s * 5;
						}
					}
					if (wt == 6 || wt == 7) {
						final int s = getUpgradeLevel(711);
						if (s > 0) {
							att += s * 3;
						}
					}
					if (wt == 8) {
						final int s = getUpgradeLevel(530);
						if (s > 0) {
							att += s * 3;
						}
						final int s2 = getUpgradeLevel(710);
						if (s2 > 0) {
							att += s2 * 3;
						}
					}
					if (wt == 12) {
						final int s = getUpgradeLevel(632);
						if (s > 0) {
							att += s * 3;
						}
					}
					if (wt == 13) {
						final int s = getUpgradeLevel(360);
						if (s > 0) {
							att += s * 3;
						}
					}
					if (wt == 16) {
						final int s = getUpgradeLevel(463);
						if (s > 0) {
							att += s * 3;
						}
					}
					if (wt == 17) {
						final int s = getUpgradeLevel(483);
						if (s > 0) {
							att += s * 3;
						}
					}
					if (type == 1 || type == 6) {
						final int s = Math.max(getUpgradeLevel(501), getUpgradeLevel(263));
						if (s > 0) {
							// For category 1 or 6 targets the bonus scales with the unit's level,
							// for example upgrade 2 at level 40 adds (2 * 40 * 5) / 100 + 6 = 10.
							att += (s * lv * 5) / 100 + s * 3;
						}
					}
					if (wt == 0 || wt == 15) {
						final int s = getUpgradeLevel(560);
						if (s > 0) {
							att += s * 3;
						}
					}
					// Skills 566, 564 and 270 ignore the accumulated weapon bonus.
					shieldBonus = m == 566 ? 0 : m == 564 ? 0 : m == 270 ? 0 : att;
					final int luckBase = equipBonus(102, false);
					if (luckBase > 0) {
						final int luck = critLuck(false, false);
						// The luck roll falls uniformly between luck and 100, with luck at or
						// above 100 fixed at 100, so the result is luckBase scaled by that
						// percentage.
						activeAnimCount = luckBase * (100 <= luck ? 100 : luck + Game.random.nextInt(100 - luck + 1)) / 100;
					} else {
						activeAnimCount = 0;
					}
					final int upgrade = getUpgradeLevel(743);
					statusBonus = upgrade > 0 ? upgrade * 2 + 0 : 0;
					activeSoundCount = calcElementBonus(u, m, mode);
					activeMarkCount = u.distanceModifier(ry);
					foodBonus = calcFoodBonus(m, rx, mode);
					agilityLevel = u.getGuard();
					extraRange = u.getBarrier();
					// From here on a critical strike is treated as skill 600 in place of m, so
					// skill-keyed bonuses and hit modifiers look up 600 when the roll was
					// critical.
					final int finalrs = critical ? 600 : m;
					final int enemyHp = u.getElement();
					final int enemyAt = u.getCategory();
					final int enemyGt = u.getFamily();
					final int enemyAv = u.getTrait();
					int sum;
					if (finalrs == 447) {
						sum = 0;
					} else {
						int base = passiveBonus(35, enemyHp, false) + 0 + passiveBonus(18, enemyAt, false) + passiveBonus(18, 12, false)
								+ typedPassiveBonus(116, enemyAt, false) + passiveBonus(30, enemyGt, false) + passiveBonus(88, enemyAv, false);
						if (3 < ry) {
							base += equipBonus(38, false);
						}
						if (hasStatus(56)) {
							base += accessoryBonus(115, false);
						}
						if (finalrs == 600) {
							int best;
							if (this != SyncWorker.currentSlotRecord()) {
								best = 0;
							} else {
								final int cs = Game.inventory.size();
								// The best skill bonus is searched across every held item and its
								// four sockets, but only for the player. An empty inventory keeps
								// MIN_VALUE, and that maps to 0.
								int msk = Integer.MIN_VALUE;
								for (int s = 0; s < cs; s++) {
									final Item it = Game.inventory.get(s, false);
									if (it != null && it.getCount() > 0) {
										final int iid = it.getItemId();
										if (iid != 0) {
											final int dt = itemSkillBonus(iid, finalrs);
											if (msk < dt) {
												msk = dt;
											}
											for (int n = 0; n < 4; n++) {
												final short ee = it.getBoost(n);
												if (ee > 0) {
													final int dtt = itemSkillBonus(ee, finalrs);
													if (msk < dtt) {
														msk = dtt;
													}
												}
											}
										}
									}
								}
								best = msk == Integer.MIN_VALUE ? 0 : msk;
							}
							sum = base + best;
						} else {
							sum = base + passiveBonus(63, finalrs, false);
						}
						final Item it1 = findItemByMask(8, false);
						final Item it2 = findItemByMask(16, false);
						if (it1 != null && it1.getItemId() == 2351 && it2 != null && it2.getItemId() == 2505) {
							sum += 25;
						} else if (it1 != null && it1.getItemId() == 2357 && it2 != null && it2.getItemId() == 2502) {
							sum += 25;
						}
						if (3 < ry) {
							final Item it3 = findItemByMask(8, false);
							final Item it4 = findItemByMask(16, false);
							if (it3 != null && it4 != null) {
								if (it3.getItemId() == 2356 && it4.getItemId() == 2501) {
									sum += 10;
								}
							}
						}
						if (enemyAt == 6 && hasPairedSetBonus()) {
							final Item it3 = findItemByMask(32, false);
							if (it3 != null) {
								sum += it3.getQuality() * 3;
							}
						}
						if (enemyAt == 6 && isPairSetThree(false)) {
							sum += 10;
						}
						if (enemyAt == 5 && hasWeaponPair()) {
							sum += 10;
						}
					}
					int skl = 0;
					if (finalrs > 0 && finalrs != 600) {
						if (finalrs == 634 && getUpgradeLevel(641) > 0) {
							skl = 0 + 10;
						}
					} else if (mode == 1) {
						// Without a positive non-critical skill, modes 1 and 2 start from a
						// penalty of -50 or -70 that each upgrade level offsets by 10.
						skl = getUpgradeLevel(630) * 10 - 50 + 0;
					} else if (mode == 2) {
						skl = getUpgradeLevel(631) * 10 - 70 + 0;
					}
					if (enemyAt == 9) {
						final int s = getUpgradeLevel(378);
						if (s > 0) {
							skl = s * 4 + skl;
						}
					}
					baseAttack = sum + skl;
					baseDefense = u.calcDefenseRate(mode != 0 && mode != 1 ? mode == 2 ? itemDirection : -1 : attackDirection,
							getElement(), 7, 1, ry);
					activeSpellCount = calcSpellCount(u, finalrs);
					activeHitCount = calcHitCount(u);
					if (dodge) {
						armorBonus = equipBonus(122, false) + 0 + accessoryBonus(123, false) + armorSetBonus(130, false) + 0;
					} else {
						armorBonus = 0;
					}
					int hit;
					// Dodge, statuses 51 and 1, and skills 663, 566 and 564 fix hit at 100 and
					// skip the hit calculation.
					if (dodge) {
						hit = 100;
					} else if (u.hasStatus(51)) {
						hit = 100;
					} else if (u.hasStatus(1)) {
						hit = 100;
					} else if (finalrs == 663) {
						hit = 100;
					} else if (finalrs == 566) {
						hit = 100;
					} else if (finalrs == 564) {
						hit = 100;
					} else {
						int res = baseHitChance(false, false);
						if (critical) {
							final int wl = getUpgradeLevel(600);
							if (wl > 0) {
								res += (wl - 1) * 1 + 1;
							}
						}
						final int enemyDodge = u.getDodge();
						res += 80;
						hit = res - enemyDodge;
						// Hit never falls below 5 plus equipment bonus 54, and this floor is
						// applied before the skill multipliers.
						final int minHit = equipBonus(54, false) + 5;
						if (hit < minHit) {
							hit = minHit;
						}
						if (finalrs == 634) {
							if (getUpgradeLevel(641) > 0) {
								hit = (hit * 150) / 100;
							}
						} else if (finalrs == 203) {
							final int s = getUpgradeLevel(finalrs);
							if (s > 0) {
								hit = (hit * (s * 5 + 100)) / 100;
							}
						} else if (finalrs == 204) {
							final int s = getUpgradeLevel(finalrs);
							if (s > 0) {
								hit = (hit * (s * 10 + 100)) / 100;
							}
						} else if (finalrs == 233) {
							final int s = getUpgradeLevel(finalrs);
							if (s > 0) {
								hit = (hit * (s * 5 + 100)) / 100;
							}
						}
					}
					missChancePct = hit;
					if (u.faction == 1) {
						armorStat = 100;
					} else if (u.faction == 2) {
						armorStat = 100;
					}
					targetIsBoss = false;
					if (u.faction == 2) {
						targetIsBoss = ((BattleUnit) u).isBoss();
					}
					finishAttack();
					// Results are copied into the attack fields in swapped form: dodged receives
					// the critical roll and this.critical receives the dodge roll, so readers of
					// these two fields must account for the swap.
					switch (mode) {
					case 0 :
					case 1 :
						if (critical) {
							attackRange2 = activeBuffCount * 2;
						} else {
							attackRange2 = activeBuffCount;
						}
						dodged = critical;
						this.critical = dodge;
						attackMode = attackType;
						absorbedDamage = absorbedDamage2;
						break;
					case 2 :
						itemDamage = activeBuffCount;
						itemMode = attackType;
						break;
					}
					// Absorbed damage is deducted as ammo only when the target is the player.
					if (u == SyncWorker.currentSlotRecord() && absorbedDamage2 > 0) {
						((PlayerUnit) u).consumeAmmo(absorbedDamage2);
					}
					// A reflecting target turns a damaging result into attack mode 3 unless the
					// attack type is 1 or 2. Item results in mode 2 are left as they are.
					if (activeBuffCount > 0 && u.isReflecting()) {
						if (attackType != 1 && attackType != 2) {
							switch (mode) {
							case 0 :
							case 1 :
								attackRange2 = 0;
								dodged = false;
								this.critical = false;
								attackMode = 3;
								absorbedDamage = 0;
								if (!GameScene.effects.isLocal()) {
									u.setFlag(268, true);
								}
								break;
							case 2 :
								break;
							}
						}
					}
					updateShieldBonus(0);
					recordAttack(0, u.getCategory());
				}
			}
		}
	}

	@Override
	protected final void onHit(final Unit u, final int m, final int rx, final int ry, boolean bs) {
		attackRange2 = 0;
		attackDirection = -1;
		dodged = false;
		critical = false;
		attackMode = 0;
		absorbedDamage = 0;
		bonusA = 0;
		bonusB = 0;
		nullified = false;
		if ((u.faction & 3) > 0 &&
				(GameScene.effects.isLocal() || u.faction == 2)) {
			if (u.faction == 2 &&
					((BattleUnit) u).typeId == 2000 &&
					m > 0) {
				attackRange2 = 0;
				dodged = false;
				critical = false;
				attackMode = 1;
				absorbedDamage = 0;
			} else {
				// Status 130 nullifies a flagged hit and returns early, so no defense values are
				// recomputed.
				if (bs && u.hasStatus(130)) {
					nullified = true;
					attackRange2 = 0;
					dodged = false;
					critical = false;
					attackMode = 1;
					absorbedDamage = 0;
					return;
				}
				baseArmor2 = getBaseArmor();
				baseMagic = calcMagicPower(m, rx, ry, this);
				baseHealth = u.getSpellResist();
				int ve = equipBonus(121, false) + 0;
				final Item it1 = findItemByMask(8, false);
				final Item it2 = findItemByMask(128, false);
				if (it1 != null && it2 != null) {
					if (it2.getItemId() == 2962) {
						if (it1.getItemId() == 2268) {
							ve += it1.getQuality() * 2;
						}
					}
				}
				final Item it3 = findItemByMask(1, false);
				final Item it4 = findItemByMask(128, false);
				if (it3 != null && it4 != null) {
					if (it4.getItemId() == 2965) {
						if (it3.getItemId() == 2672) {
							byte lvv = it3.getQuality();
							if (4 < lvv) {
								ve += (lvv - 4) * 7;
							}
						}
					}
				}
				// Spell resistance is cut by the accumulated percentage, capped at 100 percent.
				// Item 2672 adds 7 per level above 4, so level 6 adds 14.
				baseHealth = ((100 - (100 < ve ? 100 : ve)) * baseHealth) / 100;
				baseLuck = u.getLuck();
				baseMana = calcElementBonus(u, m, 0);
				final int ps = attackDirection;
				final int emHp = u.getElement();
				final int emAt = u.getCategory();
				int mkps = passiveBonus(39, emHp, false) + 0 + passiveBonus(135, emAt, false) + typedPassiveBonus(136, emAt, false)
						+ passiveBonus(63, m, false) + typedPassiveBonus(99, m, false);
				if (m == 514 || m == 545) {
					final Item it5 = findItemByMask(8, false);
					final Item it6 = findItemByMask(128, false);
					if (it5 != null && it6 != null) {
						if (it5.getItemId() == 2264) {
							if (it6.getItemId() == 2966) {
								final byte lvv = it5.getQuality();
								if (4 < lvv) {
									mkps += (lvv - 4) * 7;
								}
							}
						}
					}
				}
				mkps += 0;
				magicPower = calcSkillPower(m, rx, ps, emHp) + mkps + typeBonus(emAt);
				attackScalePct = u.calcScale(attackDirection, getElement(), 7);
				levelScalePct = calcLevelScale(u);
				defendTargetIsBoss = false;
				if (u.faction == 2) {
					defendTargetIsBoss = ((BattleUnit) u).isBoss();
				}
				finishDefense();
				attackRange2 = defenseDamage;
				updateShieldBonus(1);
				recordAttack(1, u.getCategory());
			}
		}
	}

	public final void draw(final MatrixStack ms, final float vp, final int ce, final MatrixStack ms2) {
		if (sprite != null) {
			((SpriteObject) sprite).setVariant(getSpriteVariant());
			((SpriteObject) sprite).setPhase(energy3);
		}
		// The player is always drawn. Other units are hidden while they have status 6 or 56.
		final boolean enable = sprite != null && (this == SyncWorker.currentSlotRecord() || !hasStatus(6) && !hasStatus(56));
		if (enable) {
			final int pm = getColorType();
			final int cl = pm != 0 ? colorForType(pm) : -1;
			if (Game.markEnabled) {
				((SpriteObject) sprite).highlighted = (Game.marked[Game.markSlot] && Entity.classify(kind) != 2);
			}
			sprite.render(spriteId, getSpritePos(), ms, ce, cl, flagged, ms2);
		}
	}

	public final void setSpeed(final short n) {
		speed = n;
	}

	/**
	 * The argument order does not match the field numbering: s1 is stored in baseStat2 and s2 in
	 * baseStat1.
	 */
	public final void setGrowth(final short s1, final short s2, final short s3, final short s4, final short s5,
			final short s6, final short s7, final short s8, final short s9) {
		baseStat2 = s1;
		baseStat1 = s2;
		baseStat3 = s3;
		baseStat8 = s4;
		baseStat24 = s5;
		baseStat7 = s6;
		baseStat51 = s7;
		baseStat106 = s8;
		baseStat132 = s9;
	}

	public final void setData(
			final short param1, final short param2, final short param3, final short param4, final short param5,
			final short param6, final short param7, final short param8, final short param9,
			final short param10, final byte param11,
			final byte[] param12, final byte[] param13, final byte[] param14, final byte[] param15) {
		baseValue = param1;
		baseDamage = param2;
		baseMaxHealth = param3;
		baseMaxMagic = param4;
		amuletBonus = param5;
		cloakBonus = param6;
		beltBonus = param7;
		bracerBonus = param8;
		ringBonus = param9;
		bonusModifier = param10;
		baseLevel = param11;

		// Exactly the first 10 entries of each array are copied, so every array must hold at least
		// 10 entries.
		for (int n = 0; n < 10; n++) {
			buffA[n] = param12[n];
			attackBonuses[n] = param13[n];
			buffC[n] = param14[n];
			buffD[n] = param15[n];
		}
	}

}
