package app.roms.battle;

import app.roms.scene.MathUtils;

// Skill casting routines of a unit; the other members of this class are declared in its other source sections.
public abstract class Unit extends ActorBase {
   protected static int sharedFlags;
   protected static int sharedCounter;
   protected static int sharedIndex;
   protected static int sharedMode;
   protected static int sharedLevel;
   protected static int sharedTick;
   protected static int sharedTimer;
   protected static int sharedOffset;
   protected static int sharedRange;
   protected int hitType;
   protected int baseValue;
   protected int currentValue;
   protected int extraValue;
   protected int healthRegen;
   protected boolean flagged;
   public int counterValue;
   public int statusValue;
   protected int zoneValue;
   private int storedValue;
   private boolean busy;
   protected int variant;
   protected int attackRange2;
   protected int attackDirection;
   protected int attackMode;
   public SpriteData spriteData = new SpriteData();
   protected int[] intSlots = new int[20];
   protected short[] shortSlots = new short[20];
   private boolean[] toggles = new boolean[7];
   private byte[] byteSlots = new byte[10];
   // Parallel arrays describing up to six projectiles in flight.
   private boolean[] projectileActive = new boolean[6];
   private int[] projectileEffect = new int[6];
   private int[] projectileHitEffect = new int[6];
   private int[] projectileFromX = new int[6];
   private int[] projectileFromY = new int[6];
   private int[] projectileToX = new int[6];
   private int[] projectileToY = new int[6];
   private int[] projectilePercent = new int[6];
   private int[] projectileStepCount = new int[6];
   private int[] projectileStep = new int[6];
   private long[] projectileStartTime = new long[6];
   private long[] projectileEndTime = new long[6];
   private long[] projectileLaunchTime = new long[6];
   protected int maxActions = 2;
   protected boolean pending = false;

   private void castShapedArea(int level, int destX, int destY) {
      logAction(304);
      app.roms.game.Game.playSound(10);
      // The 7x7 grid is centred on the destination cell at [3][3]. The row index is the Y offset
      // and the column index is the X offset, matching the cell mapping used in castLineArea.
      byte[][] attackingMap = new byte[7][7];
      int rangeFactor = SkillTable.getRangeFactor(getCellX(), getCellY(), destX, destY);
      // Each affected cell stores a level-dependent value rather than 1: level 1 gives 5, level 3
      // gives 7.
      byte cellValue = (byte)((level - 1) * 1 + 5);
      // The duration is in milliseconds: level 1 gives 5000 and level 3 gives 7000.
      int duration = (level - 1) * 1000 + 5000;
      if (GameMap.hasNearbyUnitOfType(destX, destY, 373)) {
         // A nearby unit of type 373 stretches the duration by half. Multiplying before dividing
         // keeps the integer result exact, for example 5000 * 15 / 10 = 7500.
         duration = duration * 15 / 10;
      }

      // The shape depends on the range factor: 0 covers only the centre, 1 a horizontal row of
      // three, 3 a vertical column of three, and 2 a diagonal shape chosen by the signs of the
      // offsets.
      if (rangeFactor == 0) {
         attackingMap[3][3] = cellValue;
      } else if (rangeFactor == 1) {
         attackingMap[3][2] = cellValue;
         attackingMap[3][3] = cellValue;
         attackingMap[3][4] = cellValue;
      } else if (rangeFactor == 2) {
         // In the diagonal case, a zero offset on either axis matches none of the four sign
         // branches, so the map stays empty apart from nothing.
         int diffX = destX - getCellX();
         int diffY = destY - getCellY();
         if (diffX < 0 && diffY < 0) {
            attackingMap[4][2] = cellValue;
            attackingMap[3][3] = cellValue;
            attackingMap[2][4] = cellValue;
            attackingMap[4][3] = cellValue;
            attackingMap[3][4] = cellValue;
         } else if (diffX < 0 && diffY > 0) {
            attackingMap[2][2] = cellValue;
            attackingMap[3][3] = cellValue;
            attackingMap[4][4] = cellValue;
            attackingMap[3][2] = cellValue;
            attackingMap[4][3] = cellValue;
         } else if (diffX > 0 && diffY < 0) {
            attackingMap[2][2] = cellValue;
            attackingMap[3][3] = cellValue;
            attackingMap[4][4] = cellValue;
            attackingMap[3][2] = cellValue;
            attackingMap[4][3] = cellValue;
         } else if (diffX > 0 && diffY > 0) {
            attackingMap[4][2] = cellValue;
            attackingMap[3][3] = cellValue;
            attackingMap[2][4] = cellValue;
            attackingMap[4][3] = cellValue;
            attackingMap[3][4] = cellValue;
         }
      } else if (rangeFactor == 3) {
         attackingMap[2][3] = cellValue;
         attackingMap[3][3] = cellValue;
         attackingMap[4][3] = cellValue;
      }

      // The same sequence id is passed to the spawned object and to the recorded ground skill so
      // the two can be matched.
      int sequenceId = this.nextSequenceId();
      spawnObject(304, level, sequenceId, destX, destY, 0, 0, 0, attackingMap, duration);
      app.roms.game.GameScene.game.recordGroundSkill(304, level, destX, destY, 0, 0, 0, sequenceId, duration, attackingMap);
   }

   private void stealZeny(int skillId, int level, Unit target) {
      // This only acts when the caster is of unit type 1 and the target of unit type 2. The cast
      // below relies on type 1 being a PlayerUnit.
      if (unitType == 1) {
         if (target.unitType == 2) {
            PlayerUnit player = (PlayerUnit)this;
            int attack = player.getAttack();
            int speed = player.getSpeed();
            // The steal chance is a percentage. For example, attack 50, level 3 and speed 100 give
            // 10 + 3 + 5 = 18%.
            int baseChance = attack / 5 + level;
            int chance = speed / 20 + baseChance;
            // The random factor ranges from 0.85 to 1.0399. For example, base armor 20 yields
            // between 170 and 207 zeny.
            int amount = (int)(target.getBaseArmor() * 10 * ((app.roms.game.Game.random.nextInt(1900) + 8500) / 10000.0F));
            // The amount is rolled before the chance check, so it is computed even when the steal
            // fails.
            if (app.roms.game.Game.random.nextInt(100) < chance) {
               target.onDeath();
               resolveInteraction(this, target);
               showSkillEffects(skillId, 0, target);
               target.queueAction(124, 1, 0);
               app.roms.game.GameScene.game.addZeny(amount);
               String amountText = Integer.toString(amount);
               app.roms.game.GameScene.player.showMessage(amountText + " Zenyスティールしました。");
            } else {
               app.roms.game.GameScene.player.showMessage("スティールコイン失敗");
            }
         }
      }
   }

   private void applySupportEffect(int skillId, Unit target) {
      if (target != null) {
         SkillData skill = SkillTable.getSkill(508);
         // The duration grows by 20 s per step of skillId: 1 gives 60 s and 3 gives 100 s.
         target.queueAction(4, skillId, 60000 + (skillId - 1) * 20000);
         // Effects 4 and 5 exclude each other. Applying 4 clears an active 5, and
         // applySkill509Effect does the reverse.
         if (target.hasEffectFlag(5)) {
            target.queueAction(5, 0, 0);
         }

         logAction(508);
         showEffectOn(skill.rangeMin, target.entityId);
         app.roms.game.GameScene.game.recordEffect(target.unitType, target.unitId, skill.rangeMin, 1);
         app.roms.game.Game.playSound(10);
      }
   }

   /**
    * This and the other one-line condition methods all delegate to checkCondition with the same
    * arguments.
    */
   public static boolean isConditionMet(int code, int value) {
      return checkCondition(code, value);
   }

   private void castTargetedAttack(int skillId, int level, Unit target) {
      logAction(skillId);
      playCastAnimation(skillId);
      // computeDamage leaves its result in attackRange2. The fields read afterwards come from that
      // call, so it must run first.
      computeDamage(target, skillId, level, 1, 0);
      showHit(target, this.highlightColor(), attackDirection, skillId);
      // Hit reactions and kill handling run only for positive damage, but the skill and hit are
      // recorded either way.
      if (attackRange2 > 0) {
         target.onDeath();
         if (applyDamage(this, target, attackRange2, skillId, level)) {
            this.onKill();
         }

         applyHitReaction(this, target);
         resolveInteraction(this, target);
      }

      // Elapsed time is cut to int, which holds about 24.8 days of milliseconds before wrapping.
      int elapsedMs = (int)(System.currentTimeMillis() - app.roms.game.GameScene.game.getStartTime());
      app.roms.game.GameScene.game
         .recordSkill(elapsedMs, unitType, unitId, target.unitType, target.unitId, skillId, level, 0, 0, 0);
      app.roms.game
         .GameScene
         .game
         .recordHit(
            elapsedMs,
            unitType,
            unitId,
            target.unitType,
            target.unitId,
            attackMode,
            skillId,
            level,
            0,
            false,
            attackDirection,
            attackRange2,
            hitType,
            true
         );
   }

   private void applySkill509Effect(int skillId, Unit target) {
      if (target != null) {
         SkillData skill = SkillTable.getSkill(509);
         // The duration is 40 s plus 10 s per step of skillId: 1 gives 40 s and 2 gives 50 s.
         target.queueAction(5, skillId, 40000 + (skillId - 1) * 10000);
         if (target.hasEffectFlag(4)) {
            target.queueAction(4, 0, 0);
         }

         logAction(509);
         showEffectOn(skill.rangeMin, target.entityId);
         app.roms.game.GameScene.game.recordEffect(target.unitType, target.unitId, skill.rangeMin, 1);
         app.roms.game.Game.playSound(10);
      }
   }

   private static void showSkill303Effect(Unit target) {
      SkillData skill = SkillTable.getSkill(303);
      showEffectOn(skill.rangeMin, target.entityId);
      app.roms.game.Game.playSound(10);
   }

   public static boolean meetsCondition(int code, int value) {
      return checkCondition(code, value);
   }

   // Tells whether an active ground effect of certain skills covers the given cell.
   private static boolean isBlockedByGroundEffect(int x, int y, int range) {
      // The iteration handle must be released on every exit. Each early return below releases it
      // before returning.
      HashIndex objects = app.roms.game.GameScene.cursor.objects;
      int handle = objects.allocate();

      GroundEffect effect;
      for (effect = (GroundEffect)objects.findEntry(handle, 8); effect != null; effect = (GroundEffect)objects.findEntry(handle, 8)) {
         if (effect.isActive()) {
            int spellId = effect.getSpellId();
            int dx = effect.getCellX() - x;
            int dy = effect.getCellY() - y;
            // Spells 312 and 548 block only within the exact range. Spells 513, 512 and 764 reach
            // one cell further. Any other spell id never blocks.
            if (spellId != 312 && spellId != 548) {
               if (spellId == 513) {
                  int reach = range + 1;
                  // The check is a square, Chebyshev-style test: both axis distances must be
                  // within reach, not their sum.
                  if (MathUtils.absInt(dx) <= reach && MathUtils.absInt(dy) <= reach) {
                     objects.release(handle);
                     return true;
                  }
               } else if (spellId == 512) {
                  int reach = range + 1;
                  if (MathUtils.absInt(dx) <= reach && MathUtils.absInt(dy) <= reach) {
                     objects.release(handle);
                     return true;
                  }
               } else if (spellId == 764) {
                  int reach = range + 1;
                  if (MathUtils.absInt(dx) <= reach && MathUtils.absInt(dy) <= reach) {
                     objects.release(handle);
                     return true;
                  }
               }
            } else {
               int reach = range + 0;
               if (MathUtils.absInt(dx) <= reach && MathUtils.absInt(dy) <= reach) {
                  objects.release(handle);
                  return true;
               }
            }
         }
      }

      objects.release(handle);
      return false;
   }

   private void castLineArea(int level, int destX, int destY) {
      logAction(336);
      app.roms.game.Game.playSound(9);
      byte[][] attackingMap = new byte[7][7];
      int rangeFactor = SkillTable.getRangeFactor(getCellX(), getCellY(), destX, destY);
      // The duration in milliseconds is 4000 at level 1 and 8000 at level 3.
      int duration = (level - 1) * 2000 + 4000;
      // This uses the same shape selection as castShapedArea, but lines are five cells long and
      // diagonals are two cells thick.
      if (rangeFactor == 0) {
         attackingMap[3][3] = 1;
      } else if (rangeFactor == 1) {
         attackingMap[3][1] = 1;
         attackingMap[3][2] = 1;
         attackingMap[3][3] = 1;
         attackingMap[3][4] = 1;
         attackingMap[3][5] = 1;
      } else if (rangeFactor == 2) {
         int diffX = destX - getCellX();
         int diffY = destY - getCellY();
         if (diffX < 0 && diffY < 0) {
            attackingMap[5][1] = 1;
            attackingMap[4][2] = 1;
            attackingMap[3][3] = 1;
            attackingMap[2][4] = 1;
            attackingMap[1][5] = 1;
            attackingMap[5][2] = 1;
            attackingMap[4][3] = 1;
            attackingMap[3][4] = 1;
            attackingMap[2][5] = 1;
         } else if (diffX < 0 && diffY > 0) {
            attackingMap[1][1] = 1;
            attackingMap[2][2] = 1;
            attackingMap[3][3] = 1;
            attackingMap[4][4] = 1;
            attackingMap[5][5] = 1;
            attackingMap[1][2] = 1;
            attackingMap[2][3] = 1;
            attackingMap[3][4] = 1;
            attackingMap[4][5] = 1;
         } else if (diffX > 0 && diffY < 0) {
            attackingMap[1][1] = 1;
            attackingMap[2][2] = 1;
            attackingMap[3][3] = 1;
            attackingMap[4][4] = 1;
            attackingMap[5][5] = 1;
            attackingMap[1][2] = 1;
            attackingMap[2][3] = 1;
            attackingMap[3][4] = 1;
            attackingMap[4][5] = 1;
         } else if (diffX > 0 && diffY > 0) {
            attackingMap[5][1] = 1;
            attackingMap[4][2] = 1;
            attackingMap[3][3] = 1;
            attackingMap[2][4] = 1;
            attackingMap[1][5] = 1;
            attackingMap[5][2] = 1;
            attackingMap[4][3] = 1;
            attackingMap[3][4] = 1;
            attackingMap[2][5] = 1;
         }
      } else if (rangeFactor == 3) {
         attackingMap[1][3] = 1;
         attackingMap[2][3] = 1;
         attackingMap[3][3] = 1;
         attackingMap[4][3] = 1;
         attackingMap[5][3] = 1;
      }

      // Drop cells that are outside the map, flagged as blocked, or next to a blocking unit.
      for (int row = 0; row < 7; row++) {
         for (int col = 0; col < 7; col++) {
            if (attackingMap[row][col] == 1) {
               // Column and row map back to map tiles around the destination, so [3][3] is (destX,
               // destY) and [0][0] is (destX - 3, destY - 3).
               int tileX = destX - 3 + col;
               int tileY = destY - 3 + row;
               if (!app.roms.game.GameScene.cursor.isValidCell(tileX, tileY)) {
                  attackingMap[row][col] = 0;
               } else if ((app.roms.game.GameScene.cursor.getCellFlags(tileX, tileY) & 1) != 0) {
                  attackingMap[row][col] = 0;
               } else if (GameMap.hasNearbyUnitOfType(tileX, tileY, 375)) {
                  attackingMap[row][col] = 0;
               }
            }
         }
      }

      int sequenceId = this.nextSequenceId();
      spawnObject(336, level, sequenceId, destX, destY, 0, 0, 0, attackingMap, duration);
      app.roms.game.GameScene.game.recordGroundSkill(336, level, destX, destY, 0, 0, 0, sequenceId, duration, attackingMap);
   }

   private void castStatusSkill(int skillId, int level, Unit target) {
      logAction(skillId);
      playStatusAnimation(skillId);
      // The success chance is level * 10 percent, so level 10 or higher always succeeds.
      if (app.roms.game.Game.random.nextInt(100) < level * 10) {
         if (target.unitType == 1) {
            // For another player-type unit, only the status skill is recorded, and only when the
            // caster is also of type 1.
            if (target != PlayerSession.current()) {
               if (unitType == 1) {
                  app.roms.game
                     .GameScene
                     .game
                     .recordStatusSkill(((PlayerUnit)this).startTimerT(), ((PlayerUnit)target).startTimerT(), skillId, level);
               }
            } else {
               // Skills 805 to 808 map to flags 8, 64, 1 and 16. Any other skill id passes 0.
               int flags =
                  skillId == 805 ? 8 : (skillId == 806 ? 64 : (skillId == 807 ? 1 : (skillId == 808 ? 16 : 0)));
               PlayerUnit.releaseMapEntry(flags);
            }
         }

         target.onDeath();
         resolveInteraction(this, target);
      }

      // The skill is recorded whether or not the roll succeeded.
      int elapsedMs = (int)(System.currentTimeMillis() - app.roms.game.GameScene.game.getStartTime());
      app.roms.game
         .GameScene
         .game
         .recordSkill(elapsedMs, unitType, unitId, target.unitType, target.unitId, skillId, level, 0, 0, 0);
   }

   private void applySkill636Effect(int skillId, Unit target) {
      SkillData skill = SkillTable.getSkill(636);
      // The duration is 30 s plus 15 s per step of skillId: 1 gives 30 s and 3 gives 60 s.
      target.queueAction(57, skillId, 30000 + (skillId - 1) * 15000);
      logAction(636);
      showEffectOn(skill.rangeMin, target.entityId);
      app.roms.game.GameScene.game.recordEffect(target.unitType, target.unitId, skill.rangeMin, 1);
      app.roms.game.Game.playSound(10);
   }

   private static void showSkill308Effect(Unit target) {
      SkillData skill = SkillTable.getSkill(308);
      showEffectOn(skill.rangeMin, target.entityId);
      app.roms.game.Game.playSound(10);
   }

   public static boolean conditionHolds(int code, int value) {
      return checkCondition(code, value);
   }

   private void castGroundSkill513(int level, int x, int y) {
      logAction(513);
      app.roms.game.Game.playSound(10);
      byte[][] attackingMap = new byte[7][7];
      attackingMap[3][3] = 1;
      int sequenceId = this.nextSequenceId();
      // The effect covers only the centre cell and lasts a fixed 10 s regardless of level.
      spawnObject(513, level, sequenceId, x, y, 0, 0, 0, attackingMap, 10000);
      app.roms.game.GameScene.game.recordGroundSkill(513, level, x, y, 0, 0, 0, sequenceId, 10000, attackingMap);
   }

   private void castStatusAttack(int skillId, int level, Unit target) {
      logAction(skillId);
      playStrikeAnimation(skillId);
      computeDamage(target, skillId, level, 1, 0);
      showHit(target, this.highlightColor(), attackDirection, skillId);
      if (attackRange2 > 0) {
         target.onDeath();
         if (applyDamage(this, target, attackRange2, skillId, level)) {
            this.clearTarget();
            this.onKill();
         }

         applyHitReaction(this, target);
         resolveInteraction(this, target);
         if (skillId == 815) {
            // The base chance is out of 10000, so before adjustment the debuff always lands. Only
            // adjustDebuffChance can lower it.
            int chance = adjustDebuffChance(10000, target);
            // The duration in milliseconds is 10000 at level 1 and 12000 at level 3. It is
            // positive for every level above -9.
            int duration = (level - 1) * 1000 + 10000;
            if (duration > 0) {
               if (app.roms.game.Game.random.nextInt(10000) < chance) {
                  target.queueAction(24, 1, duration);
               }
            }
         } else if (skillId == 817) {
            int chance = adjustStunChance(10000, target);
            if (app.roms.game.Game.random.nextInt(10000) < chance) {
               // The stun lasts a fixed 3 s.
               target.queueAction(1, 1, 3000);
            }
         }
      }

      int elapsedMs = (int)(System.currentTimeMillis() - app.roms.game.GameScene.game.getStartTime());
      app.roms.game
         .GameScene
         .game
         .recordSkill(elapsedMs, unitType, unitId, target.unitType, target.unitId, skillId, level, 0, 0, 0);
      app.roms
         .game
         .GameScene
         .game
         .recordHit(
            elapsedMs,
            unitType,
            unitId,
            target.unitType,
            target.unitId,
            attackMode,
            skillId,
            level,
            0,
            false,
            attackDirection,
            attackRange2,
            hitType,
            true
         );
   }

   private void castSplashAttack(int skillId, Unit target) {
      logAction(303);
      showSkill303Effect(target);
      int elapsedMs = (int)(System.currentTimeMillis() - app.roms.game.GameScene.game.getStartTime());
      // Here skillId is passed in the level position, with 303 as the recorded skill.
      app.roms.game
         .GameScene
         .game
         .recordSkill(elapsedMs, unitType, unitId, target.unitType, target.unitId, 303, skillId, 0, 0, 0);
      HashIndex objects = app.roms.game.GameScene.cursor.objects;
      int centerX = target.getCellX();
      int centerY = target.getCellY();
      int targetMask = getTargetMask();
      int handle = objects.allocate();

      Unit other;
      for (other = (Unit)objects.findEntry(handle, targetMask); other != null; other = (Unit)objects.findEntry(handle, targetMask)) {
         // A caster of unit type 2 hits only the current player session's unit. Any other caster
         // hits every unit the target mask yields.
         if (unitType != 2 || other == PlayerSession.current()) {
            if (other.isActive()) {
               if (!isExcluded(other, 0)) {
                  int dx = other.getCellX() - centerX;
                  int dy = other.getCellY() - centerY;
                  // The splash covers a 5x5 square centred on the main target's cell.
                  if (MathUtils.absInt(dx) <= 2 && MathUtils.absInt(dy) <= 2) {
                     computeSkillDamage(other, 303, skillId, 1, false);
                     // Units other than the main target take three quarters of the damage.
                     if (other != target) {
                        // The reduction is applied to the damage just computed for this unit. For
                        // example, 100 becomes 75, and 3 becomes 2 through integer division.
                        attackRange2 = attackRange2 * 3 / 4;
                     }

                     showHit(other, this.highlightColor(), 3, 303);
                     other.onDeath();
                     app.roms
                        .game
                        .GameScene
                        .game
                        .recordHit(
                           elapsedMs,
                           unitType,
                           unitId,
                           other.unitType,
                           other.unitId,
                           attackMode,
                           303,
                           skillId,
                           0,
                           false,
                           3,
                           attackRange2,
                           hitType,
                           true
                        );
                     // The hit is recorded with the reduced damage before it is applied.
                     if (applyDamage(this, other, attackRange2, 303, skillId)) {
                        this.clearTarget();
                        this.onKill();
                     }

                     applyHitReaction(this, other);
                     resolveInteraction(this, other);
                  }
               }
            }
         }
      }

      objects.release(handle);
   }

   private static void spawnSkill337Effect(Unit target) {
      SkillData skill = SkillTable.getSkill(337);
      Walker walker = app.roms.game.GameScene.cursor.createEffect(2, skill.rangeMin);
      if (walker != null) {
         walker.setVisible(false);
         // The effect removes itself 1400 ms after creation and is attached to the target so it
         // follows it.
         walker.setExpireTime(System.currentTimeMillis() + 1400L);
         walker.attachTo(target.entityId);
      }

      app.roms.game.Game.playSound(10);
   }

   public static boolean passesCondition(int code, int value) {
      return checkCondition(code, value);
   }

   private void castGroundSkill512(int level, int x, int y) {
      // Nothing happens while the scene is transitioning or the game is locked, so no exit request
      // can overlap another.
      if (!app.roms.game.GameScene.cursor.isTransitioning() && !app.roms.game.Game.locked) {
         logAction(512);
         // The value is 10000 at level 1 and 20000 at level 3. These scene fields are set before
         // requestExit so the exit sees them.
         app.roms.game.GameScene.mapX = (level - 1) * 5000 + 10000;
         app.roms.game.GameScene.cellX = (short)x;
         app.roms.game.GameScene.cellY = (short)y;
         app.roms.game.GameScene.requestExit();
      }
   }

   private static void showSkillEffects(int skillId, int soundId, Unit target) {
      SkillData skill = SkillTable.getSkill(skillId);
      // Each of the two effect ids is shown and recorded only when positive. A sound id of 0 plays
      // nothing.
      if (skill.rangeMin > 0) {
         showEffectOn(skill.rangeMin, target.entityId);
         app.roms.game.GameScene.game.recordEffect(target.unitType, target.unitId, skill.rangeMin, 1);
      }

      if (skill.rangeMax > 0) {
         showEffectOn(skill.rangeMax, target.entityId);
         app.roms.game.GameScene.game.recordEffect(target.unitType, target.unitId, skill.rangeMax, 1);
      }

      if (soundId > 0) {
         app.roms.game.Game.playSound(soundId);
      }
   }

   private void castSkill335(int skillId, Unit target) {
      logAction(335);
      SkillData skill = SkillTable.getSkill(335);
      showEffectOn(skill.rangeMin, target.entityId);
      app.roms.game.Game.playSound(10);
      int multiplier;
      if (unitType == 1) {
         // The radius follows skillId: 1 and 2 give 0, 3 and 4 give 1, and 5 gives 2. That is 1, 9
         // or 25 cells, matching the table used for unit type 2.
         int radius = (skillId - 1) / 2 + 0;
         int originX = getCellX();
         int originY = getCellY();
         multiplier = 0;

         for (int offsetY = -radius; offsetY <= radius; offsetY++) {
            for (int offsetX = -radius; offsetX <= radius; offsetX++) {
               int cellX = originX + offsetX;
               int cellY = originY + offsetY;
               // Cells outside the map are skipped, and only cells carrying flag 2 add to the
               // multiplier.
               if (cellX >= 0
                  && app.roms.game.GameScene.cursor.width > cellX
                  && cellY >= 0
                  && app.roms.game.GameScene.cursor.height > cellY
                  && app.roms.game.GameScene.cursor.cellHasFlag(cellX, cellY, 2)) {
                  multiplier++;
               }
            }
         }
      } else if (unitType == 2) {
         // The table gives fixed cell counts per level. A level outside 1 to 5 gives a multiplier
         // of 0 and therefore zero damage.
         int[] multipliers = new int[]{1, 9, 9, 25, 25};
         if (skillId <= 0 || skillId > 5) {
            multiplier = 0;
         } else {
            multiplier = multipliers[skillId - 1];
         }
      } else {
         multiplier = 0;
      }

      computeSkillDamage(target, 335, skillId, 1, true);
      // Scaling must follow computeSkillDamage, which sets attackRange2. For example, 40 damage on
      // 9 cells gives 360.
      attackRange2 *= multiplier;
      // Damage is applied and the hit recorded even when the multiplier leaves it at 0.
      showHit(target, -16711681, 1, 335);
      target.onDeath();
      int elapsedMs = (int)(System.currentTimeMillis() - app.roms.game.GameScene.game.getStartTime());
      app.roms.game
         .GameScene
         .game
         .recordSkill(elapsedMs, unitType, unitId, target.unitType, target.unitId, 335, skillId, 0, 0, 0);
      app.roms
         .game
         .GameScene
         .game
         .recordHit(
            elapsedMs,
            unitType,
            unitId,
            target.unitType,
            target.unitId,
            attackMode,
            335,
            skillId,
            0,
            false,
            1,
            attackRange2,
            hitType,
            true
         );
      if (applyDamage(this, target, attackRange2, 335, skillId)) {
         this.clearTarget();
         this.onKill();
      }

      applyHitReaction(this, target);
      resolveInteraction(this, target);
   }

   private static void showSkill311Effect(Unit target) {
      SkillData skill = SkillTable.getSkill(311);
      showEffectOn(skill.rangeMin, target.entityId);
      app.roms.game.Game.playSound(10);
   }

   public static boolean satisfiesCondition(int code, int value) {
      return checkCondition(code, value);
   }

   private void castGroundSkill334(int level, int x, int y) {
      logAction(334);
      app.roms.game.Game.playSound(10);
      byte[][] attackingMap = new byte[7][7];
      // The centre cell value is 4, and the effect lasts a fixed 8 s regardless of level.
      attackingMap[3][3] = 4;
      int sequenceId = this.nextSequenceId();
      spawnObject(334, level, sequenceId, x, y, 0, 0, 0, attackingMap, 8000);
      app.roms.game.GameScene.game.recordGroundSkill(334, level, x, y, 0, 0, 0, sequenceId, 8000, attackingMap);
   }

   private void castMultiHitAttack(int skillId, int level, Unit target) {
      logAction(skillId);
      prepareAttack(target);
      healthRegen = getHealthRegen(skillId);
      this.startAttack();
      computeDamage(target, skillId, level, maxActions, 0);
      showHit(target, this.highlightColor(), attackDirection, skillId);
      if (attackRange2 > 0) {
         target.onDeath();
         if (applyDamage(this, target, attackRange2, skillId, level)) {
            this.clearTarget();
            this.onKill();
         }

         applyHitReaction(this, target);
         resolveInteraction(this, target);
         applyMutualEffect(this, target);
         applyFollowUpEffect(this, target);
      }

      int elapsedMs = (int)(System.currentTimeMillis() - app.roms.game.GameScene.game.getStartTime());
      app.roms.game
         .GameScene
         .game
         .recordSkill(elapsedMs, unitType, unitId, target.unitType, target.unitId, skillId, level, 0, 0, 0);
      app.roms
         .game
         .GameScene
         .game
         .recordHit(
            elapsedMs,
            unitType,
            unitId,
            target.unitType,
            target.unitId,
            attackMode,
            skillId,
            level,
            0,
            false,
            attackDirection,
            attackRange2,
            hitType,
            true
         );
   }

   private void castSkill302(int skillId, Unit target) {
      logAction(302);
      this.showSpellEffect(skillId, target);
      computeSkillDamage(target, 302, skillId, 1, true);
      // The damage scales with skillId. For example, 30 at skillId 4 gives 120.
      attackRange2 *= skillId;
      int elapsedMs = (int)(System.currentTimeMillis() - app.roms.game.GameScene.game.getStartTime());
      app.roms
         .game
         .GameScene
         .game
         .recordSkill(elapsedMs, unitType, unitId, target.unitType, target.unitId, 302, skillId, 0, 0, 0);
      // A non-positive result skips all damage handling and only reports a miss. The skill is
      // already recorded above.
      if (attackRange2 > 0) {
         dealDamage(target, attackRange2);
         target.queueEvent(attackRange2, -16711681);
         target.onDeath();
         this.queueEffect(3, 0, target, 0, 0, 3, 302, skillId, 2);
         target.requestRefresh(true);
         app.roms
            .game
            .GameScene
            .game
            .recordHit(
               elapsedMs,
               unitType,
               unitId,
               target.unitType,
               target.unitId,
               attackMode,
               302,
               skillId,
               0,
               false,
               3,
               attackRange2,
               hitType,
               true
            );
         if (applyDamage(this, target, attackRange2, 302, skillId)) {
            this.clearTarget();
            this.onKill();
         }

         applyHitReaction(this, target);
         resolveInteraction(this, target);
      } else if (attackRange2 <= 0) {
         onMiss();
      }
   }

   // Takes the first free projectile slot and launches a projectile from this unit to the target.
   private void launchSkill307Projectile(Unit target) {
      SkillData skill = SkillTable.getSkill(307);
      int effectId = skill.rangeMin;
      int hitEffectId = skill.rangeMax;
      int fromX = getCellX();
      int fromY = getCellY();
      int toX = target.getCellX();
      int toY = target.getCellY();

      // The first inactive slot is taken. If all six are busy, nothing is launched, but the sound
      // still plays.
      for (int slot = 0; slot < 6; slot++) {
         if (!projectileActive[slot]) {
            projectileEffect[slot] = effectId;
            projectileHitEffect[slot] = hitEffectId;
            projectileFromX[slot] = fromX;
            projectileFromY[slot] = fromY;
            projectileToX[slot] = toX;
            projectileToY[slot] = toY;
            projectilePercent[slot] = 100;
            projectileStepCount[slot] = 5;
            projectileStep[slot] = 0;
            projectileStartTime[slot] = System.currentTimeMillis();
            // The projectile leaves 500 ms after the cast and finishes 1300 ms after it, over 5
            // steps starting from step 0.
            projectileLaunchTime[slot] = projectileStartTime[slot] + 500L;
            projectileEndTime[slot] = projectileStartTime[slot] + 1300L;
            projectileActive[slot] = true;
            break;
         }
      }

      app.roms.game.Game.playSound(10);
   }

   public static boolean fulfilsCondition(int code, int value) {
      return checkCondition(code, value);
   }

   private void castGroundSkill342(int level, int x, int y) {
      logAction(342);
      app.roms.game.Game.playSound(10);
      byte[][] attackingMap = new byte[7][7];
      // The centre cell value is 10, and the effect lasts a fixed 6 s regardless of level.
      attackingMap[3][3] = 10;
      int sequenceId = this.nextSequenceId();
      spawnObject(342, level, sequenceId, x, y, 0, 0, 0, attackingMap, 6000);
      app.roms.game.GameScene.game.recordGroundSkill(342, level, x, y, 0, 0, 0, sequenceId, 6000, attackingMap);
   }
}
