package app.roms.battle;

import java.lang.reflect.Array;

public abstract class Unit extends Entity {
  protected static int globalMode;
  protected static int globalPhase;
  protected static int globalLevel;
  protected static int globalTarget;
  protected static int globalIndex;
  protected static int globalCount;
  protected static int globalOffset;
  protected static int globalRange;
  protected static final int[] STATUS_GROUP_LOW = {86, 87, 88, 89, 90};
  protected static final int[] STATUS_GROUP_HIGH = {91, 92, 93, 94, 95};
  protected static final int[] STATUS_GROUP_EXTRA = {96, 101, 111, 112, 113, 114, 115, 116};
  protected int damageFlags;
  protected int primaryAttr;
  protected int secondaryAttr;
  protected int tertiaryAttr;
  protected boolean marked;
  /** Id of the unit this one is linked to. */
  public int linkedUnitId;
  /** Kind of the unit this one is linked to. */
  public int linkedUnitKind;
  protected int variant;
  protected boolean visibleFlag;
  protected boolean activeFlag;
  protected int zoneId;
  private long lastTime;
  private int pendingCount;
  protected int boundValue;
  private int groupId;
  private int bonusRate;
  private int actionMode;

  // -- Queued action ----------------------------------------------

  private int pendingSkillId;
  private int pendingSkillLevel;
  private Entity pendingTarget;
  private int pendingMode;
  private int pendingX;
  private int pendingY;
  /** When true the queued action must be paid for before it runs. */
  private boolean pendingPaysCost;
  /** When true the queued action costs half. */
  private boolean pendingHalfCost;

  // -- Action being cast ------------------------------------------

  private Entity castTarget;
  private int castX;
  private int castY;
  private boolean castPaysCost;
  private boolean castHalfCost;
  private int castElapsed;
  private int castDuration;
  private int castSkillId;
  private int castSkillLevel;

  /** True while an action is queued and not yet started. */
  protected boolean actionPending;
  protected int lastDamage;
  protected int actionCounter;
  public StatusData statusData = new StatusData();
  private boolean linkCheckArmed = true;
  protected int[] effectIds = new int[20];
  protected short[] effectLevels = new short[20];
  protected Unit[] effectSources = new Unit[20];
  protected int[] effectTimes = new int[20];
  protected short[] effectStacks = new short[20];

  // -- Timed effects (five slots) ---------------------------------

  private boolean[] timedActive = new boolean[5];
  private int[] timedValues = new int[5];
  private Unit[] timedSources = new Unit[5];
  private int[] timedDurations = new int[5];
  private int[] timedElapsed = new int[5];
  protected int stateIndex = 0;
  protected int stepSize = 2;

  /**
   * Validates the queued action and either starts casting it, runs it at once or drops it.
   *
   * @return true when the queued action was dropped or executed immediately
   */
  protected final boolean processPendingAction() {
    boolean finished;
    if (!actionPending) {
      finished = false;
    } else {
      int mode = this.actionMode;
      // Actions are only considered when idle (mode 0), except that skill 361 may also start while
      // in mode 4; otherwise the action stays queued and false is returned.
      if (mode != 0 && (mode == 4 && this.pendingSkillId == 361 ? 1 : 0) == 0) {
        finished = false;
      } else if (getStatusLevel(118) > 0) {
        clearPendingAction();
        finished = true;
      } else if (hasStatus(65)) {
        clearPendingAction();
        finished = true;
      } else {
        // Skills 571 and 572 continue a combo started by 570 and 571.
        if (team == 1 && getStatusLevel(68) != 2) {
          if (!((PlayerUnit) this).isInCombo()) {
            if (this.pendingSkillId == 571 || this.pendingSkillId == 572) {
              clearPendingAction();
              return true;
            }
          } else if (this.pendingSkillId == 571 && ((PlayerUnit) this).lastComboSkill != 570
              || this.pendingSkillId == 572 && ((PlayerUnit) this).lastComboSkill != 571) {
            clearPendingAction();
            return true;
          }
        }
        // The cost is reduced step by step: halving only when the cost exceeds 1, so a cost of 1
        // stays 1 and a cost of 7 becomes 3; skills 105, 603, 633, 750 and 268 in mode 1 are free.
        if (this.pendingPaysCost) {
          int cost = getSkillCost(this.pendingSkillId, this.pendingSkillLevel);
          int afterHalf = this.pendingHalfCost && 1 < cost ? cost / 2 : cost;
          int after105 = this.pendingSkillId == 105 && pendingMode == 1 ? 0 : afterHalf;
          int after603 = this.pendingSkillId == 603 && pendingMode == 1 ? 0 : after105;
          int after633 = this.pendingSkillId == 633 && pendingMode == 1 ? 0 : after603;
          int after750 = this.pendingSkillId == 750 && pendingMode == 1 ? 0 : after633;
          if (!hasEnoughEnergy(this.pendingSkillId == 268 && pendingMode == 1 ? 0 : after750)) {
            clearPendingAction();
            return true;
          }
        }
        int skillId = this.pendingSkillId;
        int skillLevel = this.pendingSkillLevel;
        Entity target = this.pendingTarget;
        int targetX = this.pendingX;
        int targetY = this.pendingY;
        int range = getSkillRange(skillId, skillLevel);
        int targetType = SkillData.getTargetType(skillId);
        int ownX = this.posX;
        int ownY = this.posY;
        // Target types 1, 2 and 6 to 9 aim at the target entity, so pendingTarget must be non-null
        // for them; type 5 keeps the queued point, every other type aims at the caster's own
        // position.
        if (targetType != 1 && targetType != 2 && targetType != 6 && targetType != 7
            && targetType != 8 && targetType != 9) {
          if (targetType != 5) {
            targetY = ownY;
            targetX = ownX;
          }
        } else {
          targetX = target.posX;
          targetY = target.posY;
        }
        // A result of -1 drops the action, 1 keeps it queued and returns false so it is retried
        // later, and any other value lets it proceed.
        int rangeCheck = checkTargetInRange(range, targetX, targetY);
        if (rangeCheck == -1) {
          clearPendingAction();
          finished = true;
        } else if (rangeCheck == 1) {
          finished = false;
        } else {
          // Starting any skill other than 633 ends status 56.
          if (this.pendingSkillId != 633 && hasStatus(56)) {
            setStatus(56, 0, 0);
          }
          if (this.pendingSkillId == 663) {
            // Skill 663 needs the caster on one of the tiles allowed for the target's facing.
            Entity victim = this.pendingTarget;
            int dx = getTileX() - victim.getTileX();
            int dy = getTileY() - victim.getTileY();
            int facing = victim.getFacing();
            int inPosition;
            // The guard admits 8, but the table holds only eight rows, so a facing of 8 would
            // index past its end.
            if (facing >= 0 && 8 >= facing) {
              int[][] offsets = (new int[][][]{{{-1, -1}, {0, -1}, {1, -1}, {0, -2}},
                  {{0, 0}, {0, -1}, {1, 0}, {0, -2}, {1, -1}, {2, 0}},
                  {{1, -1}, {1, 0}, {1, 1}, {2, 0}}, {{0, 0}, {1, 0}, {0, 1}, {2, 0}, {1, 1}, {0, 2}},
                  {{-1, 1}, {0, 1}, {1, 1}, {0, 2}},
                  {{0, 0}, {-1, 0}, {0, 1}, {-2, 0}, {-1, -1}, {0, 2}},
                  {{-1, -1}, {-1, 0}, {-1, 1}, {-1, 0}},
                  {{0, 0}, {-1, 0}, {0, -1}, {-2, 0}, {-1, -1}, {0, -2}}})[facing];
              int index = 0;
              while (true) {
                if (index >= offsets.length) {
                  inPosition = 0;
                  break;
                }
                if (dx == offsets[index][0] && dy == offsets[index][1]) {
                  inPosition = 1;
                  break;
                }
                index++;
              }
            } else {
              inPosition = 0;
            }
            if (inPosition == 0) {
              clearPendingAction();
              return true;
            }
          }
          int castTime = SkillData.getCastTime(this.pendingSkillId, this.pendingSkillLevel);
          // A negative cast time marks a skill that cannot be cast, so the action is dropped.
          if (castTime < 0) {
            clearPendingAction();
            finished = true;
          } else {
            if (team == 1) {
              if (this.pendingSkillId == 565) {
                int level = this.pendingSkillLevel;
                int points = ((PlayerUnit) this).getComboPoints();
                if (level > 0 && points > 0) {
                  // Skill 565 casts for 2000 per spent combo point, capped at the skill level:
                  // level 3 with 5 points gives 6000.
                  castTime = (points >= level ? level : points) * 2000;
                }
              } else if (this.pendingSkillId == 566 && ((PlayerUnit) this).isInCombo()) {
                castTime = 0;
              }
            }
            // The cast rate is a percentage; each level of status 44 then cuts a further 15
            // percent and the status is consumed. For example 2000 at rate 100 with level 2
            // becomes 1400.
            int delay = castTime * getCastRate(this.pendingSkillId) / 100;
            int reduction = getStatusLevel(44);
            if (reduction > 0) {
              delay -= reduction * 15 * delay / 100;
              if (delay < 0) {
                delay = 0;
              }
              setStatus(44, 0, 0);
            }
            // A team 1 skill still on cooldown is dropped instead of being cast.
            if (team == 1 && ((PlayerUnit) this).getSkillCooldown(this.pendingSkillId) > 0
                && !((PlayerUnit) this).isSkillReady(this.pendingSkillId)) {
              clearPendingAction();
              finished = true;
            } else if (delay > 0) {
              // With item 3073 equipped, starting a cast may afflict nearby enemies.
              if (team == 1 && Controller.getLocalUnit() == this) {
                EquipItem first = PlayerUnit.getEquipped(256);
                EquipItem second = PlayerUnit.getEquipped(512);
                int firstMatches = first != null && first.getItemId() == 3073 ? 1 : 0;
                if ((second != null && second.getItemId() == 3073 ? 1 : firstMatches) != 0) {
                  UnitList units = app.roms.core.World.battlefield.units;
                  int enemyMask = getEnemyMask();
                  int handle = units.beginIteration();
                  Unit other = (Unit) units.next(handle, enemyMask);
                  int triggered = 0;
                  while (other != null) {
                    if (!other.isAlive()) {
                      other = (Unit) units.next(handle, enemyMask);
                      continue;
                    }
                    int offsetX = other.getTileX() - getTileX();
                    int offsetY = other.getTileY() - getTileY();
                    // Enemies within two tiles on both axes, that is a 5x5 square, are considered.
                    if (offsetX >= -2 && 2 >= offsetX && offsetY >= -2 && 2 >= offsetY) {
                      if (other.team == 1 && isProtected(other, 0)) {
                        other = (Unit) units.next(handle, enemyMask);
                        continue;
                      }
                      int roll = app.roms.core.Engine.random.nextInt(10000);
                      int chance = procChance(2000, other);
                      int duration = procDuration(5000, other);
                      int applied;
                      // Each enemy rolls out of 10000 for status 1 first; only when that fails
                      // does it roll for status 7, so one enemy never receives both from one cast.
                      if (duration > 0 && roll < chance) {
                        other.setStatus(1, 1, duration);
                        applied = 1;
                        triggered = 1;
                      } else {
                        applied = 0;
                      }
                      if (applied == 0) {
                        int secondRoll = app.roms.core.Engine.random.nextInt(10000);
                        int secondChance = secondaryProcChance(2000, other);
                        int secondDuration = secondaryProcDuration(30000, other);
                        if (secondDuration > 0 && secondRoll < secondChance) {
                          other.setStatus(7, 1, secondDuration);
                          triggered = 1;
                        }
                      }
                      other = (Unit) units.next(handle, enemyMask);
                      continue;
                    }
                    other = (Unit) units.next(handle, enemyMask);
                  }
                  units.endIteration(handle);
                  // The effect, log entry and sound fire once per cast however many enemies were
                  // affected.
                  if (triggered == 1) {
                    showEffect(10551, layer);
                    app.roms.core.World.combatLog.logEffect(team, unitId, 10551, 1);
                    app.roms.core.Engine.playSound(8);
                  }
                }
              }
              int castSkill = this.pendingSkillId;
              int castLevel = this.pendingSkillLevel;
              Entity castOn = this.pendingTarget;
              int castAtX = this.pendingX;
              int castAtY = this.pendingY;
              boolean paysCost = this.pendingPaysCost;
              boolean halfCost = this.pendingHalfCost;
              // The queued values are copied into the cast fields before clearPendingAction, which
              // resets the queued skill, level, target and mode.
              castSkillId = castSkill;
              castSkillLevel = castLevel;
              castTarget = castOn;
              castX = castAtX;
              castY = castAtY;
              castPaysCost = paysCost;
              castHalfCost = halfCost;
              castDuration = delay;
              castElapsed = 0;
              clearPendingAction();
              finished = false;
            } else {
              performSkill(this.pendingSkillId, this.pendingSkillLevel, this.pendingTarget, pendingMode,
                  this.pendingX, this.pendingY, true, this.pendingPaysCost, this.pendingHalfCost, false);
              clearPendingAction();
              finished = true;
            }
          }
        }
      }
    }
    return finished;
  }

  protected final int getBonusAmount(int level) {
    // Worked example: level 1 gives 12 percent of bonusRate, level 3 gives 16; with bonusRate 50
    // that is 6 and 8.
    return ((level - 1) * 2 + 12) * bonusRate / 100;
  }

  /** Drops the queued action. */
  public final void clearPendingAction() {
    // The coordinates and cost flags are left as they were; queueAction always sets them again.
    actionPending = false;
    pendingSkillId = 0;
    pendingSkillLevel = 0;
    pendingTarget = null;
    pendingMode = 0;
  }

  protected abstract int getModifier(int value);

  /** Keeps status 35 in step with status 135 and the health percentage. */
  protected final void updateLowHealthStatus() {
    if (hasStatus(135)) {
      // Status 35 is set at level 10 only while status 135 is active and health is at most 25
      // percent, and removed in every other case.
      if (getHpPercent() <= 25) {
        if (!hasStatus(35)) {
          setStatus(35, 10, 0);
        }
      } else if (hasStatus(35)) {
        setStatus(35, 0, 0);
      }
    } else if (hasStatus(35)) {
      setStatus(35, 0, 0);
    }
  }

  protected final int getStatBonus(int value) {
    return getBonus(value, 0);
  }

  public final boolean canCast339() {
    // At most three instances of 339 may be active at once.
    return 3 > countActive(339);
  }

  /**
   * Returns the delay before the given skill can be used, after status based reductions.
   */
  protected final int getCastDelay(int skillId) {
    int baseDelay = getBaseDelay();
    int level122 = getStatusLevel(122);
    // Status 122 adds a flat delay: level 1 adds 4, each further level adds 2.
    int delay = level122 > 0 ? (level122 - 1) * 2 + 4 + baseDelay : baseDelay;
    int hasteLevel = getStatusLevel(11);
    int altHasteLevel = getStatusLevel(35);
    // Statuses 11 and 35 do not stack; the higher level of the two counts, giving 10 percent at
    // level 1 and 5 more for each further level.
    if (hasteLevel < altHasteLevel) {
      hasteLevel = altHasteLevel;
    }
    int percent;
    if (hasteLevel > 0) {
      percent = (hasteLevel - 1) * 5 + 10 + 0;
    } else {
      percent = 0;
    }
    int level25 = getStatusLevel(25);
    if (level25 > 0) {
      percent += (level25 - 1) * 4 + 14;
    }
    if (getStatusLevel(8) > 0) {
      percent += 25;
    }
    if (getStatusLevel(2) > 0) {
      percent += 50;
    }
    int totalPercent = (getStatusLevel(3) > 0 ? percent + 50 : percent) + getDelayReduction();
    // Reductions are capped at 100 percent of the base delay, so extra delay from status 122 is
    // never cancelled. For example base 1000, level 122 at 1, and 60 percent give 1004 - 600 =
    // 404.
    int result = delay - baseDelay * (100 < totalPercent ? 100 : totalPercent) / 100;
    // While in mode 4, casting 235, 239 or 267 cuts the delay to two thirds.
    if (actionMode == 4) {
      if (castSkillId == 235) {
        result = result * 2 / 3;
      } else if (castSkillId == 239) {
        result = result * 2 / 3;
      } else if (castSkillId == 267) {
        result = result * 2 / 3;
      }
    }
    // Status 65 fixes the delay at 90, and then team 2 status 119 and skills 564 and 566 override
    // it with 0.
    if (hasStatus(65)) {
      result = 90;
    }
    if (team == 2 && hasStatus(119)) {
      result = 0;
    }
    if (skillId == 566) {
      result = 0;
    } else if (skillId == 564) {
      result = 0;
    }
    // Negative results are clamped to zero.
    return result < 0 ? 0 : result;
  }

  /**
   * Strips statuses 6 and 56 from units within two tiles and strikes the enemies among them
   * with skill 510.
   */
  protected final void pulseDispel() {
    // Runs only for the local unit, and only while status 58 is active; its level becomes the
    // level of skill 510.
    if (this == Controller.getLocalUnit() && hasStatus(58)) {
      int level = getStatusLevel(58);
      int enemyMask = getEnemyMask();
      UnitList units = app.roms.core.World.battlefield.units;
      int handle = units.beginIteration();
      // Mask 3 walks both teams, so allies lose statuses 6 and 56 as well, though only enemies are
      // struck.
      Unit other = (Unit) units.next(handle, 3);
      while (other != null) {
        if (!other.isAlive()) {
          other = (Unit) units.next(handle, 3);
          continue;
        }
        if (other == this) {
          other = (Unit) units.next(handle, 3);
          continue;
        }
        int dx = other.getTileX() - getTileX();
        int dy = other.getTileY() - getTileY();
        if (2 >= app.roms.util.math.MathUtil.abs(dx) && 2 >= app.roms.util.math.MathUtil.abs(dy)) {
          int dispelled = 0;
          if (other.hasStatus(6)) {
            other.setStatus(6, 0, 0);
            dispelled = 1;
          }
          if (other.hasStatus(56)) {
            other.setStatus(56, 0, 0);
            dispelled = 1;
          }
          // Only enemies that actually lost a status are struck, and protected ones are spared.
          if (dispelled == 1 && (other.team & enemyMask) > 0) {
            if (isProtected(other, 0)) {
              other = (Unit) units.next(handle, 3);
              continue;
            }
            applySkillTo(other, 510, level);
            showHitEffect(other, -16711681, 6, 510);
            // Follow-up handling and logging happen only when the strike dealt damage.
            if (lastDamage > 0) {
              if (resolveDamage(this, other, lastDamage, 510, level)) {
                grantKillReward();
                refreshAfterKill();
              }
              updateThreat(this, other);
              recordEncounter(this, other);
              other.onHit();
              int elapsed = (int) (System.currentTimeMillis() - app.roms.core.World.combatLog.getStartTime());
              app.roms.core.World.combatLog.logDamage(elapsed, team, unitId, other.team, other.unitId,
                  actionCounter, 510, level, 0, false, 6, lastDamage, damageFlags, true);
            }
          }
          other = (Unit) units.next(handle, 3);
          continue;
        }
        other = (Unit) units.next(handle, 3);
      }
      units.endIteration(handle);
    }
  }

  protected final int getSkillBonus(int slot) {
    int bonus = 0;
    if (team == 1 && slot == 9) {
      int level = ((PlayerUnit) this).getSkillLevel(378);
      if (level > 0) {
        bonus = level * 2 + 0;
      }
    }
    return bonus;
  }

  public final boolean canCast535() {
    return 2 > countActive(535);
  }

  protected abstract int getResistance(int value);

  public final boolean canCast545() {
    return countActive(545) <= 0;
  }

  protected final int getStreakBonus(int hits) {
    int bonus = 0;
    if (team == 1) {
      int level = getStatusLevel(70);
      if (level > 0 && hits > 3) {
        bonus = (level - 1) * 15 + 20 + 0;
      }
    }
    return bonus;
  }

  /** Ends status 68 when the linked unit is gone or no longer linked back to this one. */
  protected final void checkLink() {
    if (!hasStatus(68)) {
      linkCheckArmed = true;
    } else if (getStatusLevel(68) == 2) {
      // A non-negative id with a positive kind means a partner is recorded; the link holds only
      // while the partner points back at this unit's id.
      if (linkedUnitId >= 0 && linkedUnitKind > 0) {
        Unit partner = (Unit) app.roms.core.World.findUnit(linkedUnitKind, linkedUnitId);
        if (partner == null) {
          // linkCheckArmed keeps a missing partner from clearing status 68 repeatedly; it is
          // re-armed once the partner is found or the status is gone.
          if (linkCheckArmed) {
            setStatus(68, 0, 0);
            linkCheckArmed = false;
          }
        } else {
          if (unitId != partner.linkedUnitId) {
            setStatus(68, 0, 0);
          }
          linkCheckArmed = true;
        }
      } else if (this == Controller.getLocalUnit() && linkCheckArmed) {
        setStatus(68, 0, 0);
        linkCheckArmed = false;
      }
    }
  }

  public final int getPrimaryMultiplier() {
    int multiplier;
    // Only the local unit gets a boost; every other unit uses 100 percent.
    if (this != Controller.getLocalUnit()) {
      multiplier = 100;
    } else {
      int bonus;
      int skillLevel;
      if (team == 1) {
        PlayerUnit player = (PlayerUnit) this;
        bonus = player.getPrimaryBonus();
        skillLevel = player.getSkillLevel(202);
      } else {
        skillLevel = 0;
        bonus = 0;
      }
      // Each skill level adds 10 percent and each bonus point adds 2, with negative values treated
      // as 0: skill 3 and bonus 5 give 140.
      multiplier = (skillLevel < 0 ? 0 : skillLevel) * 10 + (bonus < 0 ? 0 : bonus) * 2 + 100;
    }
    return multiplier;
  }

  public final int getSecondaryMultiplier() {
    int multiplier;
    if (this != Controller.getLocalUnit()) {
      multiplier = 100;
    } else {
      int bonus;
      int skillLevel;
      if (team == 1) {
        PlayerUnit player = (PlayerUnit) this;
        bonus = player.getSecondaryBonus();
        skillLevel = player.getSkillLevel(300);
        int otherSkillLevel = player.getSkillLevel(547);
        // The higher level of skills 300 and 547 counts.
        if (skillLevel < otherSkillLevel) {
          skillLevel = otherSkillLevel;
        }
        if (skillLevel < 0) {
          skillLevel = 0;
        }
      } else {
        skillLevel = 0;
        bonus = 0;
      }
      multiplier = (skillLevel < 0 ? 0 : skillLevel) * 10 + (bonus < 0 ? 0 : bonus) * 2 + 100;
    }
    return multiplier;
  }

  /** Strips statuses 6 and 56 from every other unit within three tiles. */
  protected final void revealNearby() {
    if (this == Controller.getLocalUnit() && hasStatus(53)) {
      UnitList units = app.roms.core.World.battlefield.units;
      int handle = units.beginIteration();
      Unit other = (Unit) units.next(handle, 3);
      while (other != null) {
        if (!other.isAlive()) {
          other = (Unit) units.next(handle, 3);
          continue;
        }
        if (other == this) {
          other = (Unit) units.next(handle, 3);
          continue;
        }
        int dx = other.getTileX() - getTileX();
        int dy = other.getTileY() - getTileY();
        if (3 >= app.roms.util.math.MathUtil.abs(dx) && 3 >= app.roms.util.math.MathUtil.abs(dy)) {
          if (other.hasStatus(6)) {
            other.setStatus(6, 0, 0);
          }
          if (other.hasStatus(56)) {
            other.setStatus(56, 0, 0);
          }
          other = (Unit) units.next(handle, 3);
          continue;
        }
        other = (Unit) units.next(handle, 3);
      }
      units.endIteration(handle);
    }
  }

  /**
   * While status 54 is active and an adjacent enemy lacks status 6, strikes adjacent enemies
   * with skill 343, pushes them back and ends status 54.
   */
  protected final void releaseShockwave() {
    if (hasStatus(54)) {
      int found = 0;
      UnitList units = app.roms.core.World.battlefield.units;
      int enemyMask = getEnemyMask();
      int handle = units.beginIteration();
      Unit other = (Unit) units.next(handle, enemyMask);
      while (other != null) {
        if (isProtected(other, 0)) {
          other = (Unit) units.next(handle, enemyMask);
          continue;
        }
        if (!other.isAlive()) {
          other = (Unit) units.next(handle, enemyMask);
          continue;
        }
        int dx = other.getTileX() - getTileX();
        int dy = other.getTileY() - getTileY();
        // The first pass only checks that an adjacent enemy lacking status 6 exists; the search
        // stops at that enemy.
        if (1 < app.roms.util.math.MathUtil.abs(dx) || 1 < app.roms.util.math.MathUtil.abs(dy)) {
          other = (Unit) units.next(handle, enemyMask);
          continue;
        }
        if (!other.hasStatus(6)) {
          found = 1;
          break;
        }
        other = (Unit) units.next(handle, enemyMask);
      }
      units.endIteration(handle);
      if (found != 0) {
        // The second pass carries on from the enemy found by the first pass, without a new
        // beginIteration, and uses the handle already ended above. Enemies the first pass skipped
        // are not revisited.
        while (other != null) {
          if (isProtected(other, 0)) {
            other = (Unit) units.next(handle, enemyMask);
            continue;
          }
          if (!other.isAlive()) {
            other = (Unit) units.next(handle, enemyMask);
            continue;
          }
          int dx = other.getTileX() - getTileX();
          int dy = other.getTileY() - getTileY();
          if (1 >= app.roms.util.math.MathUtil.abs(dx) && 1 >= app.roms.util.math.MathUtil.abs(dy)) {
            if (other.hasStatus(6)) {
              other = (Unit) units.next(handle, enemyMask);
              continue;
            }
            applySkill(other, 343, 1, 1, false);
            showHitEffect(other, -16711681, 3, 343);
            if (lastDamage > 0) {
              if (resolveDamage(this, other, lastDamage, 343, 1)) {
                grantKillReward();
                refreshAfterKill();
              }
              updateThreat(this, other);
              recordEncounter(this, other);
              other.onHit();
              int elapsed = (int) (System.currentTimeMillis() - app.roms.core.World.combatLog.getStartTime());
              app.roms.core.World.combatLog.logDamage(elapsed, team, unitId, other.team, other.unitId,
                  actionCounter, 343, 1, 0, false, 3, lastDamage, damageFlags, true);
              other.pushBack(SkillData.getDirection(getTileX(), getTileY(), other.getTileX(), other.getTileY()), 3);
            }
            other = (Unit) units.next(handle, enemyMask);
            continue;
          }
          other = (Unit) units.next(handle, enemyMask);
        }
        units.endIteration(handle);
        // Status 54 is consumed only when a target was found; otherwise it stays active for the
        // next call.
        setStatus(54, 0, 0);
      }
      return;
    }
  }

  /** Advances the timed effect slots and clears those that have run out. */
  protected final void tickTimedEffects(int elapsed) {
    for (int slot = 0; slot < 5; slot++) {
      if (timedActive[slot]) {
        timedElapsed[slot] += elapsed;
        // A slot whose duration is zero or less runs out on the first tick after it is set.
        if (timedElapsed[slot] >= timedDurations[slot]) {
          timedActive[slot] = false;
          timedValues[slot] = 0;
          timedSources[slot] = null;
          timedDurations[slot] = 0;
          timedElapsed[slot] = 0;
        }
      }
    }
  }

  /** Returns the team mask of the units this one may attack. */
  public final int getEnemyMask() {
    // Team 1 targets team 2, and also team 1 when the battlefield allows player combat; team 2
    // targets team 1; any other team gets mask 0 and can attack nobody.
    return team == 1 ? app.roms.core.World.battlefield.allowsPlayerCombat() ? 3 : 2 : team == 2 ? 1 : 0;
  }

  public final void setBoundValue(int boundValue) {
    // Only team 1 units that accept binding store the value; for every other unit the call does
    // nothing.
    if (team == 1 && ((PlayerUnit) this).acceptsBinding()) {
      this.boundValue = boundValue;
    }
  }

  protected abstract int computeDamage(int skillId, int level, int power, int defense, int modifier);

  protected abstract int computeValue(int base, boolean flag);

  public final void setGroupId(int groupId) {
    this.groupId = groupId;
  }

  /** Spawns the 7x7 area effect of skill 512 and logs it. */
  public final void castAreaBurst(int level, int originX, int originY, int targetX, int targetY, int duration) {
    int[] dimensions = {7, 7};
    byte[][] pattern = (byte[][]) Array.newInstance(byte.class, dimensions);
    // Only the centre cell of the 7x7 pattern is marked; every other cell stays 0.
    pattern[3][3] = 8;
    int serial = nextEffectSerial();
    spawnAreaEffect(512, 1, serial, originX, originY, targetX, targetY, duration, pattern, level);
    app.roms.core.World.combatLog.logAreaEffect(512, 1, originX, originY, targetX, targetY, duration, serial, level, pattern);
    playAnimation(416);
    app.roms.core.Engine.playSound(10);
  }

  /** Queues an action to be validated by {@link #processPendingAction()}. */
  public final void queueAction(int pendingSkillId, int pendingSkillLevel, Entity pendingTarget, int pendingMode,
      int pendingX, int pendingY, boolean pendingPaysCost, boolean pendingHalfCost) {
    // Any action already queued is replaced without notice.
    actionPending = true;
    this.pendingSkillId = pendingSkillId;
    this.pendingSkillLevel = pendingSkillLevel;
    this.pendingTarget = pendingTarget;
    this.pendingMode = pendingMode;
    this.pendingX = pendingX;
    this.pendingY = pendingY;
    this.pendingPaysCost = pendingPaysCost;
    this.pendingHalfCost = pendingHalfCost;
  }
}
