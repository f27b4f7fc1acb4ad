package app.roms.battle;

import app.roms.game.Game;
import app.roms.game.GameScene;
import app.roms.scene.MathUtils;

/**
 * Base for battle actors; applyAction is the single entry point that turns an action code plus its
 * level into effects, hit records and the unit's next-action delay.
 */
public abstract class Unit extends ActorBase {
   protected static int baseAttack;
   protected static int activeBuffCount;
   protected static int absorbedDamage2;
   protected static int baseAttack2;
   protected static int baseDefense2;
   protected static int activeEffectCount;
   protected static int baseAttack3;
   protected static int armorStat;
   protected static int accuracyBase;
   protected static int defenseBase;
   protected static int elementPenalty;
   protected static int agilityStat;
   protected static int critBase;
   protected static int armorBase;
   protected static int accuracyBonus;
   protected static int accuracyPenalty;
   protected static int foodBonus;
   protected static int agilityLevel;
   protected static int extraRange;
   protected static final int[] frameIds = new int[]{86, 87, 88, 89, 90};
   protected static final int[] bonusIds = new int[]{91, 92, 93, 94, 95};
   protected static final int[] specialIds = new int[]{96, 101, 111, 112, 113, 114, 115, 116};
   protected int absorbedDamage;
   protected int tileX;
   protected int tileY;
   protected int damageTaken;
   protected int effectType;
   protected int effectValue;
   protected int effectDuration;
   protected int healthRegen;
   protected boolean isActive;
   public int targetIndex;
   public int combatTarget;
   protected int gridX;
   protected int gridY;
   protected boolean canMove;
   protected boolean canAttack;
   protected int attackFrame;
   protected int critCount;
   private int attackCooldown;
   private EffectHandle effectHandle;
   private long lastActionTime;
   private long freezeUntilMillis;
   protected short actionPoints;
   private int attackDelay;
   private boolean isMoving;
   private boolean actionReady;
   private int pendingCount;
   protected int animationId;
   protected int attackRange2;
   protected int attackDirection;
   protected int attackMode;
   public StatBlock stats = new StatBlock();
   private boolean isActive2 = true;
   protected int[] slotIds = new int[20];
   protected short[] friendTypes = new short[20];
   private byte[] friendFlags = new byte[20];
   protected Unit[] allies = new Unit[20];
   protected int[] auraIds = new int[20];
   private short[] ammo = new short[20];
   private byte[] delayedStates = new byte[20];
   protected short[] auraLevels = new short[20];
   private Unit[] delayedSources = new Unit[20];
   private boolean[] flags = new boolean[7];
   private long[] hitTimes = new long[7];
   private short[] hitSprites = new short[7];
   private byte[] hitDamages = new byte[7];
   private Unit[] hitSources = new Unit[7];
   private byte[] hitTypes = new byte[7];
   private boolean[] effectActive = new boolean[7];
   private boolean[] flashActive = new boolean[5];
   private int[] activeIds = new int[5];
   protected int actionIndex = 0;
   protected int maxActions = 2;
   protected boolean hasBonusA = false;
   protected short[] bonusStatsA = new short[6];

   /**
    * Dispatches on actionCode, with amount as the skill level. mode 0 and 1 select the two
    * variants of toggle-style codes (105, 750, 603, 633). x and y are the target tile for area
    * codes. refreshAfter runs onStart and updateState once the delay is set.
    */
   protected final void applyAction(
      int actionCode, int amount, ActorBase target, int mode, int x, int y, boolean refreshAfter, boolean directHit, boolean critical, boolean blocked
   ) {
      // The direct strike happens before the effect-71 check below, so a cancelled action has
      // still struck. Code 361 is excluded from this strike.
      if (directHit && mode == 0 && actionCode != 361) {
         this.strike(actionCode, amount, critical, blocked);
      }

      // Under effect 71, an active slot holding effect 268 cancels the action
      if (this.hasEffectFlag(71)) {
         // Linear search of the five flash slots. i ends as the matching index, or -1 if no slot
         // qualifies.
         int i = 0;

         while (true) {
            if (i < 5) {
               if (!this.flashActive[i] || this.activeIds[i] != 268) {
                  i++;
                  continue;
               }
            } else {
               i = -1;
            }

            // Returning here also skips the delay calculation at the end, so a cancelled action
            // leaves lastActionTime unchanged.
            if (i != -1) {
               return;
            }
            break;
         }
      }

      // Code 105 toggles state 16: mode 0 sets it to 1 and is logged, mode 1 sets it to 0 and is
      // not logged. Any other mode does nothing.
      if (actionCode == 105) {
         if (mode == 0) {
            this.queueAction(16, 1, 0);
            this.logAction(105);
         } else if (mode == 1) {
            this.queueAction(16, 0, 0);
         }
      } else if (actionCode == 104) {
         SkillData skill = SkillTable.getSkill(104);
         this.restoreHealth(5);
         this.logAction(104);
         // The negative int is a packed ARGB colour for the floating event.
         this.queueEvent(5, -16711936);
         this.showSkillEffect(skill.rangeMin, this.spriteIndex);
         GameScene.game.recordEffect(this.side, this.id, skill.rangeMin, 1);
         Game.playSound(11);
      } else if (actionCode == 205) {
         // Target may be null here. In that case nothing is shown or recorded, but the action
         // delay at the end still applies.
         Unit unit = (Unit)target;
         if (unit != null) {
            SkillData skill = SkillTable.getSkill(205);
            this.showSkillEffect(skill.rangeMin, unit.spriteIndex);
            this.logAction(205);
            boolean canUseSkill = true;
            // Side 2 units are cast to BattleUnit. A set bit 32 in the item flags, or item
            // category 9, makes the skill fail against them.
            if (unit.side == 2) {
               ItemData itemData = BattleUnit.getItemData(((BattleUnit)unit).templateId);
               if ((itemData.flagBits & 32) > 0) {
                  canUseSkill = false;
               }

               if (itemData.category == 9) {
                  canUseSkill = false;
               }
            }

            if (canUseSkill) {
               // State 11 lasts 30000, in the same units as the other durations here, before
               // onDeath re-checks the target.
               unit.queueAction(11, amount, 30000);
               unit.onDeath();
            } else if (this.side == 1) {
               GameScene.player.showMessage("\u30b9\u30ad\u30eb\u4f7f\u7528\u5931\u6557");
            }

            GameScene.game.recordEffect(unit.side, unit.id, skill.rangeMin, 1);
            Game.playSound(8);
         }
      } else if (actionCode == 707) {
         SkillData skill = SkillTable.getSkill(707);
         this.queueAction(18, amount, 300000);
         this.logAction(707);
         this.showSkillEffect(skill.rangeMin, this.spriteIndex);
         GameScene.game.recordEffect(this.side, this.id, skill.rangeMin, 1);
         Game.playSound(8);
      } else if (actionCode == 402) {
         SkillData skill = SkillTable.getSkill(402);
         // The duration grows linearly with level, starting from 60000 at level 1, with the char
         // constant as the per-level step.
         this.queueAction(19, amount, 60000 + (amount - 1) * '\u4e20');
         this.logAction(402);
         this.showSkillEffect(skill.rangeMin, this.spriteIndex);
         GameScene.game.recordEffect(this.side, this.id, skill.rangeMin, 1);
         Game.playSound(8);
      } else if (actionCode == 204) {
         this.logAction(204);
         this.resetCooldown();
         // Elapsed time since the game started, truncated to int. It is shared by the use record
         // and every hit record of this cast.
         int elapsed = (int)(System.currentTimeMillis() - GameScene.game.getStartTime());
         GameScene.game.recordSkillUse(elapsed, this.side, this.id, 0, 0, 204, amount, 0, 0, 0);
         HashIndex hashIndex = GameScene.cursor.entityList;
         int originX = this.getTileX();
         int originY = this.getTileY();
         int slot = this.getListSlot();
         // allocate opens an enumeration handle over the entity list. It must be released after
         // the loop, or the handle is leaked.
         int hash = hashIndex.allocate();

         for (Unit unit = (Unit)hashIndex.findEntry(hash, slot); unit != null; unit = (Unit)hashIndex.findEntry(hash, slot)) {
            // A side 2 caster only considers the local player. Other casters consider every unit
            // in the list slot.
            if (this.side != 2 || unit == Client.getPlayer()) {
               if (unit.isAlive()) {
                  // isEnemyOf excludes enemies, so this cast affects only allies in the 3x3 square
                  // around the caster.
                  if (this.isEnemyOf(unit)) {
                     continue;
                  }

                  int distX = unit.getTileX() - originX;
                  int distY = unit.getTileY() - originY;
                  // Chebyshev distance of at most 1. For example, an offset of (1,-1) is included
                  // and (2,0) is not.
                  if (1 < MathUtils.absInt(distX) || 1 < MathUtils.absInt(distY)) {
                     continue;
                  }

                  this.applyHitDetailed(unit, 204, amount, 0, 0);
                  this.applyHit(unit, this.highlightColor(), 3, 204);
                  unit.onDeath();
                  // attackRange2 is set by applyHitDetailed and holds the amount just dealt. The
                  // follow-up steps run only when it is positive.
                  if (this.attackRange2 > 0) {
                     if (this.tryInteract(this, unit, this.attackRange2, 204, amount)) {
                        this.onHitLanded();
                        this.onStatChange();
                     }

                     this.markCounterTarget(this, unit);
                     this.resolveInteraction(this, unit);
                     this.applyMutualEffect(this, unit);
                     this.pairCombatants(this, unit);
                  }

                  GameScene.game.recordSkillHit(
                     elapsed,
                     this.side,
                     this.id,
                     unit.side,
                     unit.id,
                     this.attackMode,
                     204,
                     amount,
                     0,
                     false,
                     3,
                     this.attackRange2,
                     this.absorbedDamage,
                     true
                  );
               }
            }
         }

         hashIndex.release(hash);
      } else if (actionCode != 206 && actionCode != 277) {
         if (actionCode == 233) {
            Unit unit = (Unit)target;
            this.logAction(233);
            this.prepareTargets();
            // Resistance 2 gives three hits, 1 gives two, and anything else gives one. Target must
            // be non-null here.
            int resistFlag = unit.getResistance();
            int hitCount;
            if (resistFlag == 2) {
               hitCount = 3;
            } else if (resistFlag == 1) {
               hitCount = 2;
            } else {
               hitCount = 1;
            }

            int currentTime = (int)(System.currentTimeMillis() - GameScene.game.getStartTime());
            GameScene.game.recordSkillUse(currentTime, this.side, this.id, unit.side, unit.id, 233, amount, 0, 0, 0);
            int totalDamage = 0;

            for (int i = 0; i < hitCount; i++) {
               this.applyHitDetailed(unit, 233, amount, this.maxActions, 0);
               this.applyHit(unit, this.highlightColor(), this.attackDirection, 233);
               if (this.attackRange2 > 0) {
                  unit.onDeath();
                  if (this.tryInteract(this, unit, this.attackRange2, 233, amount)) {
                     this.onHitLanded();
                     this.onStatChange();
                  }

                  this.markCounterTarget(this, unit);
                  this.resolveInteraction(this, unit);
                  this.applyMutualEffect(this, unit);
                  this.pairCombatants(this, unit);
                  // Sums only the positive hits, so the combined number shown below matches what
                  // was dealt.
                  totalDamage += this.attackRange2;
               }

               GameScene.game
                  .recordSkillHit(currentTime, this.side, this.id, unit.side, unit.id, this.attackMode, 233, amount, 0, false, this.attackDirection, this.attackRange2, this.absorbedDamage, true);
            }

            // The combined total is shown only for multi-hit casts. A single hit already showed
            // its own number.
            if (1 < hitCount) {
               unit.queueEvent(totalDamage, -16711681);
            }
         } else if (actionCode == 234) {
            Unit unit = (Unit)target;
            this.logAction(234);
            this.prepareTargets2();
            // range is both the number of steps along the line and the hit count passed to
            // applyHitDetailed.
            int range = this.countTargets(234, amount);
            int currentTime = (int)(System.currentTimeMillis() - GameScene.game.getStartTime());
            GameScene.game.recordSkillUse(currentTime, this.side, this.id, unit.side, unit.id, 234, amount, 0, 0, 0);
            HashIndex hashIndex = GameScene.cursor.entityList;
            int slot = this.getListSlot();
            int cellX = unit.getTileX();
            int cellY = unit.getTileY();

            // Each iteration hits allies standing on the current cell, then moves that cell one
            // tile toward the caster.
            for (int i = 0; i < range; i++) {
               int handle = hashIndex.allocate();

               for (Unit other = (Unit)hashIndex.findEntry(handle, slot); other != null; other = (Unit)hashIndex.findEntry(handle, slot)) {
                  if (this.side != 2 || other == Client.getPlayer()) {
                     if (other.isAlive()) {
                        if (this.isEnemyOf(other)) {
                           continue;
                        }

                        // Only the exact cell counts. An adjacent unit is not affected until the
                        // cell reaches it.
                        if (other.getTileX() != cellX || other.getTileY() != cellY) {
                           continue;
                        }

                        this.applyHitDetailed(other, 234, amount, range, 0);
                        this.applyHit(other, this.highlightColor(), this.attackDirection, 234);
                        if (this.attackRange2 > 0) {
                           // Pushes the hit unit six tiles in the direction derived from the
                           // caster and its position.
                           other.moveSteps(
                              SkillTable.getAdjustedDistance(this.getTileX(), this.getTileY(), other.getTileX(), other.getTileY()),
                              6
                           );
                           other.onDeath();
                           if (this.tryInteract(this, other, this.attackRange2, 234, amount)) {
                              this.onHitLanded();
                              this.onStatChange();
                           }

                           this.markCounterTarget(this, other);
                           this.resolveInteraction(this, other);
                           this.applyMutualEffect(this, other);
                           this.pairCombatants(this, other);
                        }

                        GameScene.game
                           .recordSkillHit(
                              currentTime,
                              this.side,
                              this.id,
                              other.side,
                              other.id,
                              this.attackMode,
                              234,
                              amount,
                              0,
                              false,
                              this.attackDirection,
                              this.attackRange2,
                              this.absorbedDamage,
                              true
                           );
                     }
                  }
               }

               hashIndex.release(handle);
               // Step the target cell one tile towards this unit
               int direction = ActorBase.directionTo(cellX, cellY, this.getTileX(), this.getTileY());
               // Direction 8 means the cell has reached the caster's tile, so the line ends early.
               if (direction == 8) {
                  break;
               }

               // dirX and dirY are indexed 0..7. Direction 8 never reaches this point.
               cellX += dirX[direction];
               cellY += dirY[direction];
            }
         } else if (actionCode == 235) {
            Unit unit = (Unit)target;
            this.logAction(235);
            this.resetCooldown2();
            int elapsed = (int)(System.currentTimeMillis() - GameScene.game.getStartTime());
            GameScene.game.recordSkillUse(elapsed, this.side, this.id, unit.side, unit.id, 235, amount, 0, 0, 0);
            this.showSkillEffect(10107, unit.spriteIndex);
            GameScene.game.recordEffect(unit.side, unit.id, 10107, 1);
            HashIndex hashIndex = GameScene.cursor.entityList;
            int originX = this.getTileX();
            int originY = this.getTileY();
            int slot = this.getListSlot();
            int handle = hashIndex.allocate();

            for (Unit other = (Unit)hashIndex.findEntry(handle, slot); other != null; other = (Unit)hashIndex.findEntry(handle, slot)) {
               if (other.isAlive()) {
                  if (this.isEnemyOf(other)) {
                     continue;
                  }

                  int tileX = other.getTileX() - originX;
                  int tileY = other.getTileY() - originY;
                  // Allies within a 9x9 square, up to 4 tiles in each axis, are candidates.
                  if (4 < MathUtils.absInt(tileX) || 4 < MathUtils.absInt(tileY)) {
                     continue;
                  }

                  // The terrain kind sets the skill level needed to affect the unit
                  boolean effectFlag;
                  // Level thresholds by terrain kind: kind 1 needs at least level 1, kind 2 needs
                  // 4, kind 3 needs 7, and kind 4 needs 10. Other kinds are never affected.
                  pick:
                  switch (this.getTerrainTile(this, other)) {
                     case 1:
                        if (amount > 0) {
                           effectFlag = true;
                           break pick;
                        }

                        effectFlag = false;
                        break;
                     case 2:
                        if (3 < amount) {
                           effectFlag = true;
                           break pick;
                        }

                        effectFlag = false;
                        break;
                     case 3:
                        if (6 < amount) {
                           effectFlag = true;
                           break pick;
                        }

                        effectFlag = false;
                        break;
                     case 4:
                        effectFlag = 9 < amount;
                        break;
                     default:
                        effectFlag = false;
                  }

                  if (!effectFlag) {
                     continue;
                  }

                  this.applyHitDetailed(other, 235, amount, this.maxActions, 0);
                  this.applyHit(other, this.highlightColor(), this.attackDirection, 235);
                  if (this.attackRange2 > 0) {
                     int direction = ActorBase.directionTo(this.getTileX(), this.getTileY(), other.getTileX(), other.getTileY());
                     // When the unit is on the caster's tile, no direction exists, so direction 2
                     // is used as a fixed push direction.
                     if (direction == 8) {
                        direction = 2;
                     }

                     other.moveSteps(direction, 2);
                     other.onDeath();
                     if (this.tryInteract(this, other, this.attackRange2, 235, amount)) {
                        this.onHitLanded();
                        this.onStatChange();
                     }

                     this.markCounterTarget(this, other);
                     this.resolveInteraction(this, other);
                     this.applyMutualEffect(this, other);
                     this.pairCombatants(this, other);
                  }

                  GameScene.game
                     .recordSkillHit(elapsed, this.side, this.id, other.side, other.id, this.attackMode, 235, amount, 0, false, this.attackDirection, this.attackRange2, this.absorbedDamage, true);
               }
            }

            hashIndex.release(handle);
         } else if (actionCode == 236) {
            Unit unit = (Unit)target;
            this.logAction(236);
            this.resetTargets();
            // The target count goes into applyHitDetailed as a multiplier. This code hits only the
            // given target.
            int hitCount = this.countTargets(236, amount);
            int elapsed = (int)(System.currentTimeMillis() - GameScene.game.getStartTime());
            GameScene.game.recordSkillUse(elapsed, this.side, this.id, unit.side, unit.id, 236, amount, 0, 0, 0);
            this.applyHitDetailed(unit, 236, amount, hitCount, 0);
            this.applyHit(unit, this.highlightColor(), this.attackDirection, 236);
            if (this.attackRange2 > 0) {
               unit.onDeath();
               if (this.tryInteract(this, unit, this.attackRange2, 236, amount)) {
                  this.onHitLanded();
                  this.onStatChange();
               }

               this.markCounterTarget(this, unit);
               this.resolveInteraction(this, unit);
               this.applyMutualEffect(this, unit);
               this.pairCombatants(this, unit);
            }

            GameScene.game
               .recordSkillHit(elapsed, this.side, this.id, unit.side, unit.id, this.attackMode, 236, amount, 0, false, this.attackDirection, this.attackRange2, this.absorbedDamage, true);
         } else if (actionCode == 237) {
            SkillData skill = SkillTable.getSkill(237);
            // The duration scales with level, as the level times the char constant.
            this.queueAction(37, amount, amount * '\u7530');
            this.showSkillEffect(skill.rangeMin, this.spriteIndex);
            this.logAction(237);
            GameScene.game.recordEffect(this.side, this.id, skill.rangeMin, 1);
            Game.playSound(10);
         } else if (actionCode == 239) {
            Unit unit = (Unit)target;
            this.logAction(239);
            this.markVisited();
            int elapsed = (int)(System.currentTimeMillis() - GameScene.game.getStartTime());
            GameScene.game.recordSkillUse(elapsed, this.side, this.id, unit.side, unit.id, 239, amount, 0, 0, 0);
            // Search radius for the next target: half the level rounded up. For example, level 5
            // gives 3 steps.
            int count = (amount + 1) / 2;
            int startDir = this.randomDirection();
            // Holds ids already chained. Its size equals amount, and amount must be at least 1 or
            // the write to slot 0 fails.
            int[] hitIds = new int[amount];

            for (int i = 0; i < amount; i++) {
               hitIds[i] = -1;
            }

            hitIds[0] = unit.id;
            int hitCount = 0;

            // Chain from target to target, never hitting the same unit twice
            for (int i = 0; i < amount; i++) {
               Unit nextTarget = null;
               if (unit != null) {
                  int hitTime = (int)(System.currentTimeMillis() - GameScene.game.getStartTime());

                  // Walks the current unit step by step in startDir, scanning all eight neighbours
                  // after each step. The search stops when a move fails.
                  for (int step = 0; step <= count && unit.moveSteps(startDir, 1); step++) {
                     for (int d = 0; d < 8; d++) {
                        // Starts the neighbour scan at startDir and wraps modulo 8, so the
                        // preferred direction is checked first.
                        int dir = (d + startDir) % 8;
                        int posX = unit.getTileX() + dirX[dir];
                        int baseY = unit.getTileY();
                        int posY = dirY[dir] + baseY;
                        HashIndex hashIndex = GameScene.cursor.entityList;
                        int enumerator = hashIndex.allocate();

                        // Scans list slot 2 only, whatever the caster's own slot is.
                        for (Unit other = (Unit)hashIndex.findEntry(enumerator, 2); other != null; other = (Unit)hashIndex.findEntry(enumerator, 2)) {
                           // Skips the current unit itself and any unit sharing both its side and
                           // id.
                           if (other.isAlive()
                              && (other != unit && (other.side != unit.side || other.id != unit.id))
                              && other.getTileX() == posX
                              && other.getTileY() == posY) {
                              boolean isAlreadyHit = false;

                              for (int k = 0; k < hitIds.length; k++) {
                                 // Only ids are compared, not sides, so a unit on another side
                                 // that shares an id counts as already hit.
                                 if (hitIds[k] == other.id) {
                                    isAlreadyHit = true;
                                    break;
                                 }
                              }

                              if (!isAlreadyHit) {
                                 nextTarget = other;
                                 break;
                              }
                           }
                        }

                        hashIndex.release(enumerator);
                        if (nextTarget != null) {
                           break;
                        }
                     }

                     if (nextTarget != null) {
                        break;
                     }
                  }

                  // Each link hits twice, or once at level 1 or below. Hits stop early once the
                  // unit is busy or has no health left.
                  int hits = 2;
                  if (amount <= 1) {
                     hits = 1;
                  }

                  for (int h = 0; h < hits && !unit.isBusy() && unit.getHealth() > 0; h++) {
                     this.applyHitDetailed(unit, 239, amount, 1, 0);
                     GameScene.game.recordSkillHit(hitTime, this.side, this.id, unit.side, unit.id, this.attackMode, 239, amount, 0, false, -1, this.attackRange2, this.absorbedDamage, true);
                     // A hit that dealt nothing ends this link's hits. It is still recorded above.
                     if (this.attackRange2 <= 0) {
                        break;
                     }

                     this.applyEffect(unit, this.attackRange2);
                     unit.queueEvent(this.attackRange2, -16711681);
                     unit.onDeath();
                     this.queueEffect(3, 0, unit, 0, 0, -1, 239, hits, 2);
                     unit.requestRefresh(true);
                     if (this.tryInteract(this, unit, this.attackRange2, 239, amount)) {
                        this.onHitLanded();
                        this.onStatChange();
                     }

                     this.markCounterTarget(this, unit);
                     this.resolveInteraction(this, unit);
                  }
               }

               if (nextTarget == null) {
                  break;
               }

               hitCount++;
               // Stops before writing past the end of hitIds, which has amount entries.
               if (amount <= hitCount) {
                  break;
               }

               hitIds[hitCount] = nextTarget.id;
               // Later links pick a fresh random direction. Only the first uses randomDirection.
               startDir = Game.random.nextInt(8);
               unit = nextTarget;
            }
         } else if (actionCode == 504) {
            Unit unit = (Unit)target;
            // Side 1 targets get state 21 for 60000 plus 20000 per level above 1, plus states 3
            // and 132.
            if (unit.side == 1) {
               SkillData skill = SkillTable.getSkill(504);
               unit.queueAction(21, amount, 60000 + (amount - 1) * 20000);
               unit.queueAction(3, 0, 0);
               unit.queueAction(132, 0, 0);
               this.logAction(504);
               this.showSkillEffect(skill.rangeMin, unit.spriteIndex);
               GameScene.game.recordEffect(unit.side, unit.id, skill.rangeMin, 1);
               Game.playSound(10);
            } else if (unit.side == 2 && !((BattleUnit)unit).isCooldownOver() && (unit.getClassId() == 9 || unit.getWeaponType() == 6)) {
               SkillData skill = SkillTable.getSkill(504);
               unit.queueAction(61, 1, 60000 + (amount - 1) * 20000);
               this.logAction(504);
               this.showSkillEffect(skill.rangeMin, unit.spriteIndex);
               GameScene.game.recordEffect(unit.side, unit.id, skill.rangeMin, 1);
               Game.playSound(10);
            }
         } else if (actionCode != 505 && actionCode != 264) {
            if (actionCode != 507 && actionCode != 261) {
               if (actionCode == 605) {
                  Unit unit = (Unit)target;
                  SkillData skill = SkillTable.getSkill(605);
                  unit.queueAction(8, 0, 0);
                  this.logAction(605);
                  this.showSkillEffect(skill.rangeMin, unit.spriteIndex);
                  GameScene.game.recordEffect(unit.side, unit.id, skill.rangeMin, 1);
                  Game.playSound(11);
               } else if (actionCode == 208) {
                  // Toggles effect 135: queues 0 when it is already set and 1 otherwise.
                  if (this.hasEffectFlag(135)) {
                     this.queueAction(135, 0, 0);
                  } else {
                     this.queueAction(135, 1, 0);
                  }

                  Game.playSound(8);
               } else if (actionCode == 404) {
                  this.logAction(404);
                  this.clearFriendFlags();
                  int elapsed = (int)(System.currentTimeMillis() - GameScene.game.getStartTime());
                  // Unlike other area casts, 404 centres on the given tile x, y, not on the
                  // caster.
                  GameScene.game.recordSkillUse(elapsed, this.side, this.id, 0, 0, 404, amount, 0, x, y);
                  // healthRegen must be set before onRespawn runs.
                  this.healthRegen = this.getSkillPower(404);
                  this.onRespawn();
                  SkillData skill = SkillTable.getSkill(404);
                  HashIndex hashIndex = GameScene.cursor.entityList;
                  int slot = this.getListSlot();
                  int handle = hashIndex.allocate();

                  for (Unit other = (Unit)hashIndex.findEntry(handle, slot); other != null; other = (Unit)hashIndex.findEntry(handle, slot)) {
                     if (other.isAlive()) {
                        if (this.isEnemyOf(other)) {
                           continue;
                        }

                        int tileX = other.getTileX() - x;
                        int tileY = other.getTileY() - y;
                        if (1 < MathUtils.absInt(tileX) || 1 < MathUtils.absInt(tileY)) {
                           continue;
                        }

                        this.applyHitDetailed(other, 404, amount, this.maxActions, 0);
                        this.applyHit(other, this.highlightColor(), this.attackDirection, 404);
                        if (this.attackRange2 > 0) {
                           other.onDeath();
                           this.showSkillEffect(skill.rangeMin, other.spriteIndex);
                           // Pushes the unit two tiles away from the cast centre.
                           other.moveSteps(SkillTable.getDirectionIndex(x, y, other.getTileX(), other.getTileY()), 2);
                           if (this.tryInteract(this, other, this.attackRange2, 404, amount)) {
                              this.onHitLanded();
                              this.onStatChange();
                           }

                           this.markCounterTarget(this, other);
                           this.resolveInteraction(this, other);
                           this.applyMutualEffect(this, other);
                           this.pairCombatants(this, other);
                        }

                        GameScene.game
                           .recordSkillHit(
                              elapsed,
                              this.side,
                              this.id,
                              other.side,
                              other.id,
                              this.attackMode,
                              404,
                              amount,
                              0,
                              false,
                              this.attackDirection,
                              this.attackRange2,
                              this.absorbedDamage,
                              true
                           );
                     }
                  }

                  hashIndex.release(handle);
               } else if (actionCode == 443) {
                  Unit unit = (Unit)target;
                  this.logAction(443);
                  this.playDeathEffect(unit);
                  this.queueAttack(443, amount, unit, 0, 0, 240, 0, mode);
               } else if (actionCode == 445) {
                  this.logAction(445);
                  this.removeQueuedEntry(x, y);
                  this.stunNearby(amount, x, y);
               } else if (actionCode == 604) {
                  this.applyStun(amount, (Unit)target);
               } else if (actionCode == 634) {
                  this.applyFreeze(amount, (Unit)target);
               } else if (actionCode == 608) {
                  this.applyDrain(amount, (Unit)target);
               } else if (actionCode == 511) {
                  this.openMenu(amount);
               } else if (actionCode == 513) {
                  this.castAreaEffect513(amount, x, y);
               } else if (actionCode == 334) {
                  this.castAreaEffect334(amount, x, y);
               } else if (actionCode == 342) {
                  this.castAreaEffect342(amount, x, y);
               } else if (actionCode == 339) {
                  this.castAreaSpell(amount, x, y);
               } else if (actionCode == 638) {
                  this.castRadiusSpell(amount, x, y);
               } else if (actionCode == 330) {
                  this.castSmallAreaSpell(amount, x, y);
               } else if (actionCode == 431) {
                  this.castBlessing(amount, x, y);
               } else if (actionCode == 430) {
                  this.castHeavyArea(amount, x, y);
               } else if (actionCode == 433) {
                  this.castLightArea(amount, x, y);
               } else if (actionCode == 435) {
                  this.queueStrike(amount, x, y);
               } else if (actionCode == 436) {
                  this.queueDefend(amount, x, y);
               } else if (actionCode == 437) {
                  this.queueRepair(amount, x, y);
               } else if (actionCode == 432) {
                  this.queueCapture(amount, x, y);
               } else if (actionCode == 434) {
                  this.queuePatrol(amount, x, y);
               } else if (actionCode == 438) {
                  this.queueCharge(amount, x, y);
               } else if (actionCode != 439 && actionCode != 677) {
                  if (actionCode == 446) {
                     this.useItem(amount, (Item)target);
                  } else if (actionCode == 709) {
                     this.shockNearby(amount);
                  } else if (actionCode != 730 && actionCode != 731 && actionCode != 732 && actionCode != 733 && actionCode != 734 && actionCode != 735 && actionCode != 736 && actionCode != 739 && actionCode != 740 && actionCode != 741) {
                     if (actionCode == 744) {
                        // The same sequence number fills both report arguments.
                        int slot = GameScene.game.nextSequence();
                        this.reportStatus(actionCode, slot, slot);
                     } else if (actionCode == 746) {
                        this.healNearby(amount, x, y);
                     } else if (actionCode != 747 && actionCode != 753) {
                        if (actionCode == 748) {
                           this.boostAllies(amount);
                        } else if (actionCode == 749) {
                           this.empowerAllies(amount);
                        } else if (actionCode == 750) {
                           if (mode == 0) {
                              this.rallyUnits(amount);
                           } else if (mode == 1) {
                              this.queueAction(42, 0, 0);
                           }
                        } else if (actionCode == 405) {
                           this.openMenu2();
                        } else if (actionCode == 602) {
                           this.scaleTarget(amount, (Unit)target);
                        } else if (actionCode == 603) {
                           if (mode == 0) {
                              this.frenzyAllies(amount);
                           } else if (mode == 1) {
                              this.sendRequestR();
                           }
                        } else if (actionCode == 633) {
                           if (mode == 0) {
                              this.rechargeSelf(amount);
                           } else if (mode == 1) {
                              this.sendRequestS();
                           }
                        } else if (actionCode != 301 && actionCode != 379) {
                           if (actionCode == 343) {
                              this.startTimerU();
                           } else if (actionCode == 508) {
                              this.applySupportEffect(amount, (Unit)target);
                           } else if (actionCode == 509) {
                              this.applyEffect509(amount, (Unit)target);
                           } else if (actionCode == 303) {
                              this.applySpecialEffect(amount, (Unit)target);
                           } else if (actionCode == 335) {
                              this.castAreaEffect335(amount, (Unit)target);
                           } else if (actionCode == 310) {
                              this.applyBonusEffect(amount, (Unit)target);
                           } else if (actionCode == 304) {
                              this.castShapedArea(amount, x, y);
                           } else if (actionCode == 336) {
                              this.castFieldArea(amount, x, y);
                           } else if (actionCode == 502) {
                              this.upgradeAllies(amount);
                           } else if (actionCode == 302) {
                              this.applySpecialHit(amount, (Unit)target);
                           } else if (actionCode == 305) {
                              this.castSpellOnTarget(amount, (Unit)target);
                           } else if (actionCode == 308) {
                              this.applyAltSpellHit(amount, (Unit)target);
                           } else if (actionCode != 333 && actionCode != 816) {
                              if (actionCode != 337 && actionCode != 368) {
                                 if (actionCode != 338 && actionCode != 369) {
                                    if (actionCode == 332) {
                                       this.scatterEffects(amount, x, y);
                                    } else if (actionCode == 311) {
                                       this.applyHealHit(amount, (Unit)target);
                                    } else if (actionCode == 307) {
                                       this.notifyTarget(amount, (Unit)target);
                                    } else if (actionCode != 312 && actionCode != 548) {
                                       if (actionCode == 309) {
                                          this.fireRadius(amount, x, y);
                                       } else if (actionCode == 331) {
                                          this.fireAtNearby(amount);
                                       } else if (actionCode == 341) {
                                          this.restoreNearby(amount);
                                       } else if (actionCode == 306) {
                                          this.applyHealEffect(amount, (Unit)target);
                                       } else if (actionCode == 503) {
                                          this.markNearby(amount);
                                       } else if (actionCode == 313) {
                                          this.performAbility(amount);
                                       } else if (actionCode == 610) {
                                          this.performAbilityB(amount);
                                       } else if (actionCode == 636) {
                                          this.applyEffect636(amount, (Unit)target);
                                       } else if (actionCode == 406) {
                                          this.applyPatrol(amount, (Unit)target);
                                       } else if (actionCode == 407) {
                                          this.applyShot(amount, (Unit)target);
                                       } else if (actionCode == 408) {
                                          this.applyHeal(amount, (Unit)target);
                                       } else if (actionCode == 447) {
                                          this.applyCapture(amount, (Unit)target);
                                       } else if (actionCode == 635) {
                                          this.applyAreaEffect(amount, (Unit)target);
                                       } else if (actionCode == 607) {
                                          this.requestAuth();
                                       } else if (actionCode == 514) {
                                          this.applyOverwatch(amount, (Unit)target);
                                       } else if (actionCode == 506) {
                                          this.useItemPack();
                                       } else if (actionCode == 512) {
                                          this.sendMapEffect512(amount, x, y);
                                       } else if (actionCode != 510 && actionCode != 575) {
                                          if (actionCode == 531) {
                                             this.applyBrace(amount, (Unit)target);
                                          } else if (actionCode == 532) {
                                             this.applyBrace2(amount, (Unit)target);
                                          } else if (actionCode == 533) {
                                             this.applyBrace3(amount, (Unit)target);
                                          } else if (actionCode == 535) {
                                             this.applyGlow(amount, x, y);
                                          } else if (actionCode == 536) {
                                             this.usePotion((Unit)target);
                                          } else if (actionCode != 538 && actionCode != 950) {
                                             if (actionCode == 539) {
                                                this.applyBrace4(amount, (Unit)target);
                                             } else if (actionCode == 540) {
                                                this.castWideSpell(amount);
                                             } else if (actionCode == 541) {
                                                this.castTimedSpell(amount);
                                             } else if (actionCode == 542) {
                                                this.applyBrace5(amount, (Unit)target);
                                             } else if (actionCode == 543) {
                                                this.applyBrace6(amount, (Unit)target);
                                             } else if (actionCode == 544) {
                                                this.applyBrace7(amount, (Unit)target);
                                             } else if (actionCode == 545) {
                                                this.applyGlow2(amount, x, y);
                                             } else if (actionCode == 546) {
                                                this.applyRallyBonus();
                                             } else if (actionCode != 800 && actionCode != 801 && actionCode != 802 && actionCode != 803 && actionCode != 810 && actionCode != 811 && actionCode != 812 && actionCode != 813 && actionCode != 814) {
                                                if (actionCode == 804) {
                                                   this.sweepNearby(amount);
                                                } else if (actionCode != 805 && actionCode != 806 && actionCode != 807 && actionCode != 808) {
                                                   if (actionCode == 815) {
                                                      this.applySpecialStrike(actionCode, amount, (Unit)target);
                                                   } else if (actionCode == 817) {
                                                      this.applySpecialStrike(actionCode, amount, (Unit)target);
                                                   } else if (actionCode == 573) {
                                                      this.scheduleWave(amount);
                                                   } else if (actionCode == 565) {
                                                      this.queueTrade(amount, (Unit)target);
                                                   } else if (actionCode == 561) {
                                                      this.applySkill561();
                                                   } else if (actionCode == 570) {
                                                      this.performAttack(actionCode, amount, (Unit)target);
                                                   } else if (actionCode == 571) {
                                                      this.performCounter(actionCode, amount, (Unit)target);
                                                   } else if (actionCode == 572) {
                                                      this.performSpecial(actionCode, amount, (Unit)target);
                                                   } else if (actionCode == 563) {
                                                      this.countUnits(amount);
                                                   } else if (actionCode == 566) {
                                                      this.performBasic(actionCode, amount, (Unit)target);
                                                   } else if (actionCode == 577) {
                                                      this.performRanged(actionCode, amount, (Unit)target);
                                                   } else if (actionCode == 574) {
                                                      this.queueBlastAt(actionCode, x, y);
                                                   } else if (actionCode == 562) {
                                                      this.setFlag562(actionCode, (Unit)target);
                                                   } else if (actionCode == 568) {
                                                      this.setFlag568(actionCode, amount);
                                                   } else if (actionCode == 564) {
                                                      this.applyFlag564(actionCode, amount, (Unit)target);
                                                   } else if (actionCode == 267) {
                                                      this.applyFlag267(actionCode, amount, (Unit)target);
                                                   } else if (actionCode == 266) {
                                                      this.applyFlag266(actionCode, amount, (Unit)target);
                                                   } else if (actionCode == 270) {
                                                      this.applyFlag270(actionCode, amount, (Unit)target);
                                                   } else if (actionCode == 269) {
                                                      this.applyFlag269(actionCode, amount, (Unit)target);
                                                   } else if (actionCode == 265) {
                                                      this.applyFlag265(actionCode, amount, (Unit)target);
                                                   } else if (actionCode == 272) {
                                                      this.queueFlag272(actionCode, amount, mode);
                                                   } else if (actionCode == 268) {
                                                      this.queueFlag268(actionCode, amount, mode);
                                                   } else if (actionCode == 278) {
                                                      this.queueFlag278(amount, mode);
                                                   } else if (actionCode == 275) {
                                                      this.queueFlag275(actionCode, amount);
                                                   } else if (actionCode == 271) {
                                                      this.queueFlag271(actionCode, amount);
                                                   } else if (actionCode == 273) {
                                                      this.applyFlag273(amount, (Unit)target);
                                                   } else if (actionCode == 367) {
                                                      this.applyFlag367(amount, (Unit)target);
                                                   } else if (actionCode == 370) {
                                                      this.applyFlag370(amount, (Unit)target);
                                                   } else if (actionCode == 372) {
                                                      this.applyFlag372(amount, (Unit)target);
                                                   } else if (actionCode == 374) {
                                                      this.applyFlag374(amount, (Unit)target);
                                                   } else if (actionCode == 371) {
                                                      this.applyFlag371(amount, x, y);
                                                   } else if (actionCode == 373) {
                                                      this.applyFlag373(amount, x, y);
                                                   } else if (actionCode == 375) {
                                                      this.applyFlag375(amount, x, y);
                                                   } else if (actionCode == 376) {
                                                      this.applyFlag376(amount, x, y);
                                                   } else if (actionCode == 361) {
                                                      this.setFlag361(amount);
                                                   } else if (actionCode == 363) {
                                                      this.resetFlag363();
                                                   } else if (actionCode == 364) {
                                                      this.setFlag364(amount);
                                                   } else if (actionCode == 365) {
                                                      this.applyFlag365(amount, (Unit)target);
                                                   } else if (actionCode == 366) {
                                                      this.applyFlag366(amount, (Unit)target);
                                                   } else if (actionCode != 377) {
                                                      if (actionCode == 761) {
                                                         this.applyFlag761(amount);
                                                      } else if (actionCode == 762) {
                                                         this.applyFlag762(amount, x, y);
                                                      } else if (actionCode == 763) {
                                                         this.applyFlag763(amount, (Unit)target);
                                                      } else if (actionCode == 764) {
                                                         this.applyFlag764(amount, x, y);
                                                      } else if (actionCode == 765) {
                                                         this.applyFlag765(amount, (Unit)target);
                                                      } else if (actionCode == 766) {
                                                         this.applyFlag766(amount, x, y);
                                                      } else if (actionCode != 464 && actionCode != 484) {
                                                         if (actionCode != 462 && actionCode != 482) {
                                                            if (!SkillTable.isGroupD(actionCode) && !SkillTable.isGroupE(actionCode) && !SkillTable.isGroupF(actionCode)) {
                                                               if (actionCode != 460 && actionCode != 480) {
                                                                  if (actionCode == 767) {
                                                                     this.applyFlag767(amount, (Unit)target);
                                                                  } else if (actionCode == 768) {
                                                                     this.applyFlag768(amount, (Unit)target);
                                                                  } else if (actionCode == 769) {
                                                                     this.applyFlag769(amount, (Unit)target);
                                                                  } else if (actionCode == 770) {
                                                                     this.applyFlag770(amount, (Unit)target);
                                                                  } else if (actionCode == 667) {
                                                                     this.applyFlag667(amount, (Unit)target);
                                                                  } else if (actionCode == 668) {
                                                                     this.applyFlag668(amount, (Unit)target);
                                                                  } else if (actionCode == 669) {
                                                                     this.applyFlag669(amount, (Unit)target);
                                                                  } else if (actionCode == 670) {
                                                                     this.applyFlag670(amount, (Unit)target);
                                                                  } else if (actionCode == 662) {
                                                                     this.applyFlag662(actionCode, amount, (Unit)target);
                                                                  } else if (actionCode == 664) {
                                                                     this.queueFlag664(actionCode, amount);
                                                                  } else if (actionCode == 663) {
                                                                     this.applyFlag663(amount, (Unit)target);
                                                                  } else if (actionCode == 665) {
                                                                     this.applyFlag665(amount, (Unit)target);
                                                                  } else if (actionCode == 818) {
                                                                     this.applyFlag818(amount, (Unit)target);
                                                                  }
                                                               } else {
                                                                  this.applyFlagAlt(actionCode);
                                                               }
                                                            } else {
                                                               this.queueFlagGroup(actionCode, amount);
                                                            }
                                                         } else {
                                                            this.queueFlagAlt(actionCode, amount);
                                                         }
                                                      } else {
                                                         this.applySpecialStrike2(actionCode, amount, (Unit)target);
                                                      }
                                                   }
                                                } else {
                                                   this.applyFlagMove(actionCode, amount, (Unit)target);
                                                }
                                             } else {
                                                this.applyFlagWide(actionCode, amount, (Unit)target);
                                             }
                                          } else {
                                             this.applyFlagSimple(actionCode, amount, (Unit)target);
                                          }
                                       } else {
                                          this.applySkill510();
                                       }
                                    } else {
                                       this.castAreaEffect(actionCode, amount, x, y);
                                    }
                                 } else {
                                    this.applyGlow3(amount, x, y);
                                 }
                              } else {
                                 this.applyBrace8(amount, (Unit)target);
                              }
                           } else {
                              this.applySpecialStrike3(actionCode, amount, (Unit)target);
                           }
                        } else {
                           this.startTimerT();
                        }
                     } else {
                        this.sendRequestR2(actionCode, amount);
                     }
                  } else {
                     this.queueFlagRange(actionCode, amount);
                  }
               } else {
                  this.takeItem((Item)target);
               }
            } else {
               Unit unit = (Unit)target;
               SkillData skill = SkillTable.getSkill(507);
               unit.queueAction(7, 0, 0);
               unit.queueAction(24, 0, 0);
               this.logAction(507);
               this.showSkillEffect(skill.rangeMin, unit.spriteIndex);
               GameScene.game.recordEffect(unit.side, unit.id, skill.rangeMin, 1);
               Game.playSound(11);
            }
         } else {
            Unit unit = (Unit)target;
            if (unit.side == 1) {
               SkillData skill = SkillTable.getSkill(505);
               // The bonus is computed without the second flag for side 1 targets, and with it
               // (below) for side 2.
               int value = this.getAttackBonus(amount, false);
               // A caster at zero health grants nothing and logs nothing.
               if (this.getHealth() > 0) {
                  // The local player applies the value directly. Other side 1 units have it
                  // recorded as a heal.
                  if (unit == Client.getPlayer()) {
                     this.castAreaSpell2(value);
                  } else {
                     GameScene.game.recordHeal(unit.id, value, 0, 1);
                  }

                  this.showSkillEffect(skill.rangeMin, unit.spriteIndex);
                  GameScene.game.recordEffect(unit.side, unit.id, skill.rangeMin, 1);
                  this.logAction(505);
                  Game.playSound(11);
               }
            } else if (unit.side == 2 && unit.getClassId() == 9) {
               this.attackRange2 = this.getAttackBonus(amount, true);
               // Scales the bonus by a percentage. For example, a bonus of 50 at 80 gives 40.
               this.attackRange2 = this.getActionDelay2(unit, 505, 0) * this.attackRange2 / 100;
               this.applyHit(unit, this.highlightColor(), 6, 505);
               unit.onDeath();
               if (this.tryInteract(this, unit, this.attackRange2, 505, amount)) {
                  this.onHitLanded();
                  this.onStatChange();
               }

               this.markCounterTarget(this, unit);
               this.resolveInteraction(this, unit);
               int elapsed = (int)(System.currentTimeMillis() - GameScene.game.getStartTime());
               GameScene.game.recordSkillUse(elapsed, this.side, this.id, unit.side, unit.id, 505, amount, 0, 0, 0);
               GameScene.game
                  .recordSkillHit(elapsed, this.side, this.id, unit.side, unit.id, this.attackMode, 505, amount, 0, false, 6, this.attackRange2, this.absorbedDamage, true);
            }
         }
      } else if (!GameScene.cursor.isBlocked()) {
         SkillData skill = SkillTable.getSkill(206);
         if (this.side == 1) {
            ((PlayerUnit)this).handleSelfSkill(amount);
         }

         this.logAction(206);
         this.showSkillEffect(skill.rangeMin, this.spriteIndex);
         GameScene.game.recordEffect(this.side, this.id, skill.rangeMin, 1);
         Game.playSound(28);
      }

      // Delay before the next action; effect 99 shortens it
      int cost = SkillTable.getLevelEffect(actionCode, amount);
      // A negative table value is treated as no delay.
      if (cost < 0) {
         cost = 0;
      }

      int scaled = 0;
      int effectLevel = this.getEffectValue(99);
      if (effectLevel > 0) {
         // Levels above 10 are reduced by 10, so 11..20 map to 1..10.
         if (10 < effectLevel) {
            effectLevel -= 10;
         }

         // Percentage reduction. For example, level 4, 5 action points and bonusStatsA[3] of 10
         // give -(12+10+2) = -24%.
         scaled = 0 - (effectLevel * 3 + this.actionPoints * 2 + this.bonusStatsA[3] / 5);
         // Level 10, which is also reached from 20, takes a further 20% off.
         if (10 <= effectLevel) {
            scaled -= 20;
         }
      }

      // With cost 1000 and -24%, the result is 1000 - 240 = 760. If the percentage falls below
      // -100, cost goes negative and no delay is set.
      cost += scaled * cost / 100;
      if (cost > 0) {
         // Only a positive delay moves lastActionTime. Otherwise the previous value is kept.
         this.lastActionTime = System.currentTimeMillis() + cost;
      }

      // Runs after the delay is set, so the refresh sees the new next-action time.
      if (refreshAfter) {
         this.onStart();
         this.updateState();
      }
   }
}
