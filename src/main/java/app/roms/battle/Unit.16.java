package app.roms.battle;

import app.roms.game.Game;
import app.roms.game.GameScene;
import app.roms.scene.MathUtils;

public abstract class Unit extends Entity {
   protected static int spellSlotCount;
   protected static int effectSlotCount;
   protected static int activeSpellCount;
   protected static int spellCursor;
   protected static int effectCursor;
   protected static int spellQueueSize;
   protected static int activeEffectCount;
   protected static int effectQueueSize;
   protected static int incomingReserve;
   protected static int accuracyBase;
   protected static int outgoingReserve;
   protected static int eventBase;
   protected static int bonFruit;
   protected static int bonTax;
   protected static int hitMultiplier;
   // effect ids of the first aura group
   protected static final int[] move_targets = new int[]{86, 87, 88, 89, 90};
   // effect ids of the second aura group
   protected static final int[] jump_targets = new int[]{91, 92, 93, 94, 95};
   protected int charIndex;
   protected int defendMode;
   protected int tileY;
   protected int charAnim;
   protected int busyCount;
   protected int prevX;
   protected int experience;
   protected int prevY;
   private long lastUpdateTime;
   private int linkedUnitCount;
   protected short actionPoints;
   protected short scoreOutB;
   private int attackDelay;
   private int energy2;
   private int maxHp;
   private int defense;
   private int busyPos;
   private boolean stillFlag;
   private int scrx;
   private int scry;
   private int ehx;
   private int ehy;
   private int animState;
   private int busyDuration;
   private boolean busyFlag;
   private int pendingCount;
   private int lastActionA;
   private int lastTargetA;
   private int lastActionB;
   private int lastTargetB;
   private long lastEventTimeA;
   private long lastAlertTimeA;
   private long lastBlockTime;
   private long lastAlertTimeB;
   private int scoreA;
   private int scoreB;
   private boolean active;
   protected int stillAnim;
   protected int attackDirection;
   public StatusData status = new StatusData();
   protected int[] effectValues = new int[20];
   private Unit[] linkedUnits = new Unit[20];
   private boolean[] slotFlags = new boolean[7];
   private short[] pendingSkills = new short[10];
   private byte[] pendingLevels = new byte[10];
   private int[] pendingDelays = new int[10];
   private int[] pendingSources = new int[10];
   private int[] pendingExpiry = new int[10];
   private boolean auraRefreshSuppressed = false;
   protected boolean primaryBoost = false;
   protected boolean secondaryBoost = false;
   protected boolean tertiaryBoost = false;
   protected int primaryBoostLevel = 0;
   protected int secondaryBoostLevel = 0;
   protected int tertiaryBoostLevel = 0;
   protected short[] auraStatsA = new short[6];
   protected short[] auraStatsB = new short[6];

   protected final void refreshAuraEffect() {
      if (this.hasEffect(52) && GameScene.cursor.isStarted() && GameScene.cursor.isPvpMode()
            && this == SyncWorker.currentSlotRecord() && !this.auraRefreshSuppressed) {
         this.queueAction(52, 0, 0);
      }
   }

   public final boolean rollBonusChance() {
      boolean benefitedFromEffect = false;
      int effectChance = this.getEffectLevel(71);
      if (effectChance > 0) {
         // The level is 1-based, so level n reads staminaCosts[n-1]; the table value is scaled by
         // 100 and rolled against 10000, so a table value of 12 gives 1200 out of 10000, a 12%
         // chance. Level 0 or below never rolls.
         int chance = SkillTable.staminaCosts[effectChance - 1] * 100;
         if (Game.random.nextInt(10000) < chance) {
            benefitedFromEffect = true;
         }
      }

      return benefitedFromEffect;
   }

   protected final boolean rollDoubleChance() {
      boolean bonusFruitChance = false;
      if (this.hasEffect(72)) {
         int procChance = this.getEffectLevel(71);
         if (procChance > 0) {
            // Each level of effect 71 adds 5%: level 3 gives 1500 out of 10000. This roll only
            // happens while effect 72 is also present.
            int _chance50 = procChance * 500;
            if (Game.random.nextInt(10000) < _chance50) {
               bonusFruitChance = true;
            }
         }
      }

      return bonusFruitChance;
   }

   // Collects the auras of the units around this one and applies or drops their effects.
   protected final void updateNeighbourBonuses() {
      // The previous aura skill and level are kept so that an aura which is no longer in range can
      // be removed after the scan; the fields are zeroed first, so they stay zero unless an aura
      // is applied again in this pass.
      int saveSk2 = this.lastActionA;
      int saveTg2 = this.lastTargetA;
      this.lastActionA = 0;
      this.lastTargetA = 0;
      int saveSk3 = this.lastActionB;
      int saveTg3 = this.lastTargetB;
      this.lastActionB = 0;
      this.lastTargetB = 0;
      int wardSourceId = 0;
      HashIndex index = GameScene.cursor.unitIndex;
      int hscursr = this.getGridX();
      int vscursr = this.getGridY();
      // The handle from allocate must be given back through release after the loop, and the loop
      // reads entries through it until findEntry returns null.
      int handle = index.allocate();
      Unit unit = (Unit)index.findEntry(handle, 1);
      int auraCountA = 0;
      int auraLevelA = 0;
      int maxLevel111 = 0;
      int auraSkillA = 0;
      int auraSourceB = 0;
      int maxLevel112 = 0;
      int auraLevelB = 0;
      int maxLevel115 = 0;
      int auraSkillB = 0;
      int maxLevel116 = 0;
      int auraCountB = 0;
      int maxLevel113 = 0;
      int auraSourceA = 0;
      int maxLevel114 = 0;
      int maxLevel96 = 0;
      int maxLevel101 = 0;

      while (unit != null) {
         // Entries that are not present are skipped, but the next entry is still fetched so the
         // walk moves on.
         if (!unit.isPresent()) {
            unit = (Unit)index.findEntry(handle, 1);
            continue;
         }

         int dx = unit.getGridX() - hscursr;
         int dy = unit.getGridY() - vscursr;
         // A fast bound: only units within 4 grid cells on both axes are checked further. An aura
         // radius larger than 4 would never be reached.
         if (4 >= MathUtils.absInt(dx) && 4 >= MathUtils.absInt(dy)) {
            for (int slot = 0; slot < 5; ++slot) {
               int effectId = move_targets[slot];
               int level = unit.getEffectLevel(effectId);
               if (level > 0) {
                  int skillId = this.getEffectSkillId(effectId);
                  // The radius comes from the skill category: category 5 gives (5-1)/2 = 2, which
                  // covers a 5x5 square around the source.
                  int radius = (SkillTable.getSkill(skillId).category - 1) / 2;
                  if (MathUtils.absInt(dx) <= radius && MathUtils.absInt(dy) <= radius) {
                     // When several sources are in range, the last one found wins for source,
                     // skill and level; the count decides below whether any single aura is
                     // applied.
                     auraSourceA = ((PlayerUnit)unit).startTimerT();
                     ++auraCountA;
                     auraSkillA = skillId;
                     auraLevelA = level;
                  }
               }
            }

            for (int slot = 0; slot < 5; ++slot) {
               int effectId = jump_targets[slot];
               int level = unit.getEffectLevel(effectId);
               if (level > 0) {
                  int skillId = this.getEffectSkillId(effectId);
                  int radius = (SkillTable.getSkill(skillId).category - 1) / 2;
                  if (MathUtils.absInt(dx) <= radius && MathUtils.absInt(dy) <= radius) {
                     auraSourceB = ((PlayerUnit)unit).startTimerT();
                     ++auraCountB;
                     auraSkillB = skillId;
                     auraLevelB = level;
                  }
               }
            }

            // Ally auras skip this unit itself and do not apply while the unit stands on a tile
            // with flag 16.
            if (this != unit && (GameScene.cursor.getTileFlags(hscursr, vscursr) & 16) == 0) {
               int level96 = unit.getEffectLevel(96);
               if (level96 > 0 && level96 <= 10) {
                  int radius = (SkillTable.getSkill(467).category - 1) / 2;
                  // Only the strongest level-96 source is kept; its id is stored so the alert
                  // below can find it again.
                  if (MathUtils.absInt(dx) <= radius && MathUtils.absInt(dy) <= radius && maxLevel96 < level96) {
                     wardSourceId = ((PlayerUnit)unit).startTimerT();
                     maxLevel96 = level96;
                  }
               }

               int level101 = unit.getEffectLevel(101);
               if (this.kind == 1 && level101 > 0 && level101 <= 10) {
                  int radius = (SkillTable.getSkill(468).category - 1) / 2;
                  if (MathUtils.absInt(dx) <= radius && MathUtils.absInt(dy) <= radius) {
                     PlayerUnit ally = (PlayerUnit)unit;
                     if (ally.armorClass > 0 && ally.armorClass == ((PlayerUnit)this).armorClass && maxLevel101 < level101) {
                        maxLevel101 = level101;
                     }
                  }
               }

               int level112 = unit.getEffectLevel(112);
               if (!unit.isHostileTo(this, 0) && level112 > 0 && level112 <= 10) {
                  int radius = (SkillTable.getSkill(471).category - 1) / 2;
                  if (MathUtils.absInt(dx) <= radius && MathUtils.absInt(dy) <= radius) {
                     PlayerUnit ally = (PlayerUnit)unit;
                     if ((this.kind == 1 || this.kind == 2 && ally == SyncWorker.currentSlotRecord()) && maxLevel112 < level112) {
                        maxLevel112 = level112;
                     }
                  }
               }

               int level115 = unit.getEffectLevel(115);
               if (this.kind == 1 && level115 > 0 && level115 <= 10) {
                  int radius = (SkillTable.getSkill(476).category - 1) / 2;
                  if (MathUtils.absInt(dx) <= radius && MathUtils.absInt(dy) <= radius) {
                     PlayerUnit ally = (PlayerUnit)unit;
                     if (ally.armorClass > 0 && ally.armorClass == ((PlayerUnit)this).armorClass && maxLevel115 < level115) {
                        maxLevel115 = level115;
                     }
                  }
               }

               int level116 = unit.getEffectLevel(116);
               if (this.kind == 1 && level116 > 0 && level116 <= 10) {
                  int radius = (SkillTable.getSkill(477).category - 1) / 2;
                  if (MathUtils.absInt(dx) <= radius && MathUtils.absInt(dy) <= radius) {
                     PlayerUnit ally = (PlayerUnit)unit;
                     if (ally.armorClass > 0 && ally.armorClass == ((PlayerUnit)this).armorClass && maxLevel116 < level116) {
                        maxLevel116 = level116;
                     }
                  }
               }

               int level113 = unit.getEffectLevel(113);
               if (this.kind == 1 && level113 > 0 && level113 <= 10) {
                  int radius = (SkillTable.getSkill(473).category - 1) / 2;
                  if (MathUtils.absInt(dx) <= radius && MathUtils.absInt(dy) <= radius) {
                     PlayerUnit ally = (PlayerUnit)unit;
                     if (ally.armorClass > 0 && ally.armorClass == ((PlayerUnit)this).armorClass && maxLevel113 < level113) {
                        maxLevel113 = level113;
                     }
                  }
               }

               int level114 = unit.getEffectLevel(114);
               if (this.kind == 2 && level114 > 0 && level114 <= 10 && !((BattleUnit)this).isPassive()) {
                  int radius = (SkillTable.getSkill(474).category - 1) / 2;
                  if (MathUtils.absInt(dx) <= radius && MathUtils.absInt(dy) <= radius
                        && (PlayerUnit)unit == SyncWorker.currentSlotRecord() && maxLevel114 < level114) {
                     maxLevel114 = level114;
                  }
               }

               int level111 = unit.getEffectLevel(111);
               if (level111 > 0 && level111 <= 10) {
                  int radius = (SkillTable.getSkill(470).category - 1) / 2;
                  if (MathUtils.absInt(dx) <= radius && MathUtils.absInt(dy) <= radius
                        && (this.kind == 1 || this.kind == 2 && (PlayerUnit)unit == SyncWorker.currentSlotRecord()
                              && (BattleUnit.getItemData(((BattleUnit)this).typeId).flags & 32) == 0)
                        && maxLevel111 < level111) {
                     maxLevel111 = level111;
                  }
               }
            }
         }

         unit = (Unit)index.findEntry(handle, 1);
      }

      index.release(handle);
      // Two or more overlapping auras of the first group fall back to tryAttackTarget at level 1
      // instead of applying any single aura's effect.
      if (2 <= auraCountA) {
         this.tryAttackTarget(auraSourceA, 1);
      } else if (auraCountA == 1) {
         if (auraSkillA == 465) {
            this.tryAttackTarget(auraSourceA, auraLevelA);
         }

         // The heal only runs for a unit that is not kind 2, is alive and has lost health. It
         // fires at most once every 6000 ms.
         if (auraSkillA == 475 && this.kind != 2 && !this.isDead() && this.maxHp > this.attackDelay) {
            PlayerUnit healer = GameScene.findUnit(auraSourceA);
            if (healer != null && healer != this) {
               long now = System.currentTimeMillis();
               if (now - this.lastAlertTimeA >= 6000L) {
                  int asdf = healer.getBaseDamage2();
                  // Worked example: shortC 10, aura level 3, baseDamage2 40 gives 50 + 115 + 20 =
                  // 185 healed, capped at the missing health.
                  int regt = healer.getShortC() * 5 + (auraLevelA * 5 + 100) + asdf / 2;
                  int vfdas = this.maxHp - this.attackDelay;
                  this.flashHealed(vfdas < regt ? vfdas : regt);
                  this.sendMessage(5035, this.messageArg);
                  GameScene.game.sendEvent(this.kind, this.entityId, 505, 1);
                  Game.playSfx(11);
                  this.lastAlertTimeA = now;
               }
            }
         }

         if (auraSkillA == 466 || auraSkillA == 469 || auraSkillA == 472 || auraSkillA == 475) {
            PlayerUnit caster = GameScene.findUnit(auraSourceA);
            if (caster != this) {
               this.applyAction(caster, auraSkillA, auraLevelA, false);
               this.lastActionA = auraSkillA;
               this.lastTargetA = auraLevelA;
               int harje = caster.getShortC();
               int mokatta = caster.getPower();
               int dztk = caster.getEvasion();
               int qwer = caster.getBaseDamage2();
               int grgnb = caster.getDefense();
               int ddsgzk = caster.getAttack();
               int ooytttaa = caster.getSpeed();
               boolean dzlim = false;
               // Each stat is rewritten only when it differs, and the flag sends a single stats
               // update, only for the local kind-1 unit.
               if (this.actionPoints != harje) {
                  this.actionPoints = (short)harje;
                  dzlim = true;
               }

               if (this.auraStatsA[0] != mokatta) {
                  this.auraStatsA[0] = (short)mokatta;
                  dzlim = true;
               }

               if (this.auraStatsA[1] != dztk) {
                  this.auraStatsA[1] = (short)dztk;
                  dzlim = true;
               }

               if (this.auraStatsA[2] != qwer) {
                  this.auraStatsA[2] = (short)qwer;
                  dzlim = true;
               }

               if (this.auraStatsA[3] != grgnb) {
                  this.auraStatsA[3] = (short)grgnb;
                  dzlim = true;
               }

               if (this.auraStatsA[4] != ddsgzk) {
                  this.auraStatsA[4] = (short)ddsgzk;
                  dzlim = true;
               }

               if (this.auraStatsA[5] != ooytttaa) {
                  this.auraStatsA[5] = (short)ooytttaa;
                  dzlim = true;
               }

               if (dzlim && this.kind == 1 && this == SyncWorker.currentSlotRecord()) {
                  GameScene.game.sendStatsUpdate(this.actionPoints, this.auraStatsA, this.scoreOutB, this.auraStatsB);
               }
            }
         }
      }

      // Set only when the 489 aura is applied in this pass; it decides below whether pair 103 is
      // cleared.
      boolean boundAuraActive = false;
      if (2 <= auraCountB) {
         this.regenerate(auraSourceB, auraLevelB);
      } else if (auraCountB == 1) {
         if (auraSkillB == 485) {
            this.regenerate(auraSourceB, auraLevelB);
         }

         if (auraSkillB == 486 || auraSkillB == 492 || auraSkillB == 495 || auraSkillB == 489) {
            PlayerUnit caster = GameScene.findUnit(auraSourceB);
            if (caster != this) {
               this.applyAction(caster, auraSkillB, auraLevelB, false);
               this.lastActionB = auraSkillB;
               this.lastTargetB = auraLevelB;
               int ynbds = caster.getShortD();
               int louncm = caster.getPower();
               int bgtds = caster.getEvasion();
               int dxcacv = caster.getBaseDamage2();
               int cwle = caster.getDefense();
               int poiup = caster.getAttack();
               int vclen = caster.getSpeed();
               boolean cnsntc = false;
               if (this.scoreOutB != ynbds) {
                  this.scoreOutB = (short)ynbds;
                  cnsntc = true;
               }

               if (this.auraStatsB[0] != louncm) {
                  this.auraStatsB[0] = (short)louncm;
                  cnsntc = true;
               }

               if (this.auraStatsB[1] != bgtds) {
                  this.auraStatsB[1] = (short)bgtds;
                  cnsntc = true;
               }

               if (this.auraStatsB[2] != dxcacv) {
                  this.auraStatsB[2] = (short)dxcacv;
                  cnsntc = true;
               }

               if (this.auraStatsB[3] != cwle) {
                  this.auraStatsB[3] = (short)cwle;
                  cnsntc = true;
               }

               if (this.auraStatsB[4] != poiup) {
                  this.auraStatsB[4] = (short)poiup;
                  cnsntc = true;
               }

               if (this.auraStatsB[5] != vclen) {
                  this.auraStatsB[5] = (short)vclen;
                  cnsntc = true;
               }

               if (cnsntc && this.kind == 1 && this == SyncWorker.currentSlotRecord()) {
                  GameScene.game.sendStatsUpdate(this.actionPoints, this.auraStatsA, this.scoreOutB, this.auraStatsB);
               }

               if (auraSkillB == 489) {
                  boundAuraActive = true;
               }
            }
         }
      }

      if (maxLevel96 > 0) {
         Unit notLover = GameScene.findUnit(wardSourceId);
         if (notLover != null) {
            long looksKill = System.currentTimeMillis();
            if (looksKill - this.lastAlertTimeB >= 6000L) {
               boolean locKill = false;
               if (this.kind == 2) {
                  boolean fromPlayer = wardSourceId == SyncWorker.currentSlotRecord().startTimerT();
                  locKill = (BattleUnit.getItemData(((BattleUnit)this).typeId).flags & 32) > 0 ? false : fromPlayer;
               } else if (this.kind == 1) {
                  locKill = SyncWorker.currentSlotRecord() == this && !notLover.isHostileTo(this, 0);
               }

               if (locKill) {
                  // The chance is the source's defense times 15 out of 10000, adjusted by
                  // adjustChance; defense 20 gives 300, a 3% base chance.
                  if (Game.random.nextInt(10000) < this.adjustChance(notLover.getDefense() * 15, this)) {
                     this.queueAction(51, 1, 30000);
                  }

                  // The 6000 ms cooldown restarts whenever the check applies, whether or not the
                  // roll succeeded.
                  this.lastAlertTimeB = looksKill;
               }
            }
         }
      }

      // Levels stay 0 when no matching aura was found; tryCast receives that 0 as well.
      this.tryCast(117, maxLevel101);
      this.tryCast(119, maxLevel112);
      this.tryCast(122, maxLevel115);
      this.tryCast(123, maxLevel116);
      this.tryCast(120, maxLevel113);
      this.tryCast(121, maxLevel114);
      this.tryCast(118, maxLevel111);
      // An aura that was active last pass but is not the current one is undone with the saved
      // skill and level, only on the local kind-1 unit.
      if (this.kind == 1 && this == SyncWorker.currentSlotRecord()) {
         if (saveSk2 != auraSkillA && (saveSk2 == 466 || saveSk2 == 469 || saveSk2 == 472 || saveSk2 == 475)) {
            this.applyAction(null, saveSk2, saveTg2, true);
         }

         if (saveSk3 != auraSkillB) {
            if (saveSk3 == 486 || saveSk3 == 492 || saveSk3 == 495) {
               this.applyAction(null, saveSk3, saveTg3, true);
            }

            if (saveSk3 == 489 && this.kind == 1) {
               this.applyAction(null, saveSk3, saveTg3, true);
            }
         }
      }

      // For kind 2, the 103 pairing is dropped once the 489 aura no longer applies, queueing skill
      // 103 first if the effect is still on.
      if (!boundAuraActive && this.kind == 2 && this.containsPair(this.entityId, 103)) {
         if (this.hasEffect(103)) {
            this.queueAction(103, 0, 0);
         }

         this.removePair(this.entityId, 103);
      }
   }

   public final void resetTransientState() {
      this.lastActionA = 0;
      this.lastTargetA = 0;
      this.actionPoints = 0;

      for (int i = 0; i < 6; ++i) {
         this.auraStatsA[i] = 0;
      }

      this.lastActionB = 0;
      this.lastTargetB = 0;
      this.scoreOutB = 0;

      for (int i = 0; i < 6; ++i) {
         this.auraStatsB[i] = 0;
      }

      this.lastEventTimeA = 0L;
      this.lastAlertTimeA = 0L;
      this.lastBlockTime = 0L;
      this.lastAlertTimeB = 0L;
      this.scoreA = 0;
      this.scoreB = 0;
   }

   public final int getScoreA() {
      return this.scoreA;
   }

   public final int getScoreB() {
      return this.scoreB;
   }

   public final int getHealthPercent() {
      // Health as a percentage of maximum; the float division gives no integer truncation before
      // scaling.
      return (int)((float)this.attackDelay / (float)this.maxHp * 100.0F);
   }

   protected final int computeAttackBonus(int childSkill, int childLevel, int effectIndex, int parentSkill) {
      int score = 0;
      if (childSkill == 311 && parentSkill == 9) {
         // Skill 311 under parent 9 gives 5 per level: level 3 gives 10 + 5 = 15.
         score += (childLevel - 1) * 5;
         score += 5;
      }

      if (this.primaryBoost && this.primaryBoostLevel > 0 && effectIndex == 1) {
         int bonus = 5;

         // Boost level n adds 5, 4, 3, ... per level on top of 5: level 2 gives 5 + 5 + 4 = 14.
         for (int i = 0; i < this.primaryBoostLevel; ++i) {
            bonus += 5 - i;
         }

         score += bonus;
      }

      if (this.secondaryBoost && this.secondaryBoostLevel > 0 && effectIndex == 4) {
         int bonus = 5;

         for (int i = 0; i < this.secondaryBoostLevel; ++i) {
            bonus += 5 - i;
         }

         score += bonus;
      }

      if (this.tertiaryBoost && this.tertiaryBoostLevel > 0 && effectIndex == 3) {
         int bonus = 5;

         for (int i = 0; i < this.tertiaryBoostLevel; ++i) {
            bonus += 5 - i;
         }

         score += bonus;
      }

      return score;
   }

   protected abstract int computeBaseValue(boolean flag);

   public final void setMaxHealth(int v) {
      this.maxHp = v;
   }

   public final void removeTarget(Entity target) {
      // When removeIgnore returns true the index is stepped back so the entry that moved into slot
      // i is checked too.
      for (int i = 0; i < this.linkedUnitCount; ++i) {
         if (this.linkedUnits[i] == target) {
            if (this.removeIgnore(i)) --i;
         }
      }

   }

   protected abstract void applyRetaliation(Unit target, int skillId, int skillLevel);

   /**
    * Moves up to the given number of steps in one of 8 directions; it stops at the first blocked
    * cell or bad direction and reports whether any step was taken. Nothing moves in PvP mode or
    * while isReady is true.
    */
   protected final boolean stepInDirection(int courage, int hope) {
      boolean saidHi = false;
      if (!GameScene.cursor.isPvpMode() && !this.isReady()) {
         for (int courageous = 0; courageous < hope; ++courageous) {
            int hopeIragos = 0;
            if (courage >= 0 && 8 > courage) {
               int yoDawgImaG = this.getGridX() + dirX[courage];
               int yoOmg = this.getGridY() + dirY[courage];
               if (!GameScene.cursor.isBlocked(yoDawgImaG, yoOmg, 6)) {
                  hopeIragos = 1;
                  this.nextX = yoDawgImaG;
                  this.nextY = yoOmg;
                  this.moveTo(this.nextX, this.nextY);
                  this.refreshPosition();
               }
            }

            if (hopeIragos != 0) {
               saidHi = true;
            }

            if (hopeIragos == 0) {
               break;
            }
         }
      }

      return saidHi;
   }

   /**
    * Only kind-1 units can be allied: with the local player's unit, or with a kind-1 unit of the
    * same positive armorClass.
    */
   public final boolean isAlliedWith(Unit unit) {
      if (this.kind == 1) {
         if (unit == SyncWorker.currentSlotRecord()) {
            return true;
         }

         if (unit.kind == 1) {
            int myClan = ((PlayerUnit)this).armorClass;
            if (myClan > 0 && myClan == ((PlayerUnit)unit).armorClass) {
               return true;
            }
         }
      }

      return false;
   }

   public final int getEnergyPercent() {
      // Energy as a percentage of the maximum set by setMaxEnergy.
      return (int)((float)this.energy2 / (float)this.defense * 100.0F);
   }

   protected abstract int computeRawDamage(int skillId, int level);

   protected final int computeDamage(Unit target, int categ, int level) {
      this.attackDirection = 0;
      int mult;
      boolean fullHit;
      if (target.kind == 2) {
         BattleUnit item = (BattleUnit)target;
         ItemData d = BattleUnit.getItemData(item.typeId);
         // Only kind-2 targets with item type 9 take damage here; kind-1 targets always take 0.
         if (d.itemType != 9) return 0;
         if ((d.flags & 32) > 0) {
            mult = 100;
            fullHit = false;
         } else {
            int score = level * 20 + this.getSpeed() + this.getDefense() + this.getAccuracy();
            // The integer division makes the first term 200 only when health is 0, and 0 once
            // health reaches baseLimit.
            int chance = (1 - ((Unit)item).attackDelay / d.baseLimit) * 200 + score;
            fullHit = Game.random.nextInt(1000) < chance;
            mult = this.kind == 1 ? ((PlayerUnit)this).computeAttackLevel(target, categ, 0) : 100;
         }
      } else {
         if (target.kind == 1) {
            return 0;
         }

         mult = 100;
         fullHit = false;
      }

      // A full hit deals the target's whole current health scaled by mult percent; otherwise
      // accuracy + defense + 10 per level, scaled the same way.
      return mult * (fullHit ? target.attackDelay : this.getAccuracy() + this.getDefense() + level * 10) / 100;
   }

   protected abstract int getBaseStat(boolean flag);

   public final void setMaxEnergy(int v) {
      this.defense = v;
   }

   public final boolean isHostileTo(Unit unit, int mode) {
      if (this.kind == 1) {
         PlayerUnit ha = (PlayerUnit)this;
         if (GameScene.cursor.isPvpMode()) {
            if (mode == 1) {
               return false;
            }

            if (this == unit) {
               return true;
            }

            if (unit.kind == 1) {
               PlayerUnit potato = (PlayerUnit)unit;
               if (ha.bonusGold > 0) {
                  if (ha.bonusGold == potato.bonusGold) {
                     return true;
                  }
               }
            } else if (unit.kind == 2 && ((BattleUnit)unit).typeId == 2000) {
               if (ha.bonusGold <= 0) {
                  return true;
               }

               if (ha.bonusGold == GameScene.cursor.mode) {
                  return true;
               }

               if (Game.isMultiplayer && Game.getRemainingTurns() <= 0) {
                  return true;
               }
            }
         } else if (unit.kind == 1) {
            return true;
         }
      }

      return false;
   }

   public final int getHealth() {
      return this.attackDelay;
   }

   protected abstract int computeFlatBonus(int skillId, int level);

   protected final int computeSpecialDamage(Unit unit, int categ) {
      int targetClass;
      int categoryClass;
      int myClass = 100;
      if (this.kind == 1) {
         targetClass = ((PlayerUnit)this).getAttack();
         categoryClass = ((PlayerUnit)this).getDefense();
         myClass = ((PlayerUnit)this).computeAttackLevel(unit, 431, 0);
      } else {
         categoryClass = 0;
         targetClass = 0;
      }

      // Category 1 gives 100%, category 3 gives 300%.
      int categor = (categ - 1) * 100 + 100;
      targetClass += 75;
      categoryClass += 100;
      // Worked example: attack 25 and defense 0 give 100 x 100 / 10000 = 1 times myClass, then
      // scaled by the category percentage.
      return myClass * (categoryClass * targetClass) / 10000 * categor / 100;
   }

   protected final int computeAttackLevel(Unit unit, int skillId, int forceIntent) {
      int unitLevel = -1;
      if (this.kind == 1) {
         unitLevel = ((PlayerUnit)this).getWeaponElement(forceIntent, skillId);
      }

      // Later checks override earlier ones, so effect 57 wins over all the others, and an instant
      // skill (castTime 0) overrides all of them with its school.
      int effectLevel = this.getEffectLevel(36);
      if (effectLevel > 0) {
         unitLevel = effectLevel;
      }

      if (this.getEffectLevel(76) > 0) {
         unitLevel = 2;
      }

      if (this.getEffectLevel(77) > 0) {
         unitLevel = 1;
      }

      if (this.getEffectLevel(78) > 0) {
         unitLevel = 4;
      }

      if (this.getEffectLevel(79) > 0) {
         unitLevel = 3;
      }

      if (this.getEffectLevel(45) > 0) {
         unitLevel = 6;
      }

      if (this.hasEffect(57)) {
         unitLevel = 5;
      }

      if (skillId > 0) {
         SkillData skillData = SkillTable.getSkill(skillId);
         if (skillData == null) {
            return 0;
         }

         if (skillData.castTime == 0) unitLevel = skillData.school;
      }

      // Mode 0 or 1 records the result in attackDirection, mode 2 in tileY, and any other mode
      // stores nothing.
      if (forceIntent != 0 && forceIntent != 1) {
         if (forceIntent == 2) {
            this.tileY = unitLevel;
         }
      } else {
         this.attackDirection = unitLevel;
      }

      int resistance = Entity.computeResistance(unitLevel, unit.getClassId(), unit.getArmor());
      // Negative resistance is clamped to 0.
      if (resistance < 0) {
         resistance = 0;
      }

      return resistance;
   }

   public final void addExperience(int exp) {
      this.experience += exp;
   }

   public final void queueAction(int skillId, int level, int delay) {
      // The queue holds at most 10 entries; later calls are dropped silently, as are skill ids
      // outside 1..139. The level is cut down to a byte.
      if (this.pendingCount < 10) {
         if (skillId > 0 && 140 > skillId) {
            this.pendingSkills[this.pendingCount] = (short)skillId;
            this.pendingLevels[this.pendingCount] = (byte)level;
            this.pendingDelays[this.pendingCount] = delay;
            ++this.pendingCount;
         }
      }
   }

   protected final void setActive(boolean flag) {
      this.active = flag;
   }

   public final boolean isEnemyOf(Unit unit) {
      return this.isHostileTo(unit, 0);
   }

   public final int getEnergy() {
      return this.energy2;
   }
}
