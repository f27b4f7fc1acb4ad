/*
 * Tracks a ground-targeted spell area as a 7x7 grid of per-tile counts centred on the entity's
 * tile. It spawns a map effect for each cell whose count is positive and removes it when the count
 * drops. For spells 334 and 342 it also hits enemies near the centre at fixed intervals. update
 * runs a two-phase visual cycle: phase 0 plays the skill's rangeMin effect for phaseDuration
 * ticks, then phase 1 shows its rangeMax effect. initFromSpell must run after configure so the
 * phase state comes from the right skill. Each count used up through the grid is logged in a
 * shared static table of 60 entries guarded by a spin lock, and a second 20-entry table holds
 * three ints per entry under its own lock.
 */
package app.roms.battle;

import app.roms.scene.Vector3;

public final class AreaSpell extends Entity {
   private int extra = 0;
   private int phase = 0;
   private int phaseDuration = 0;
   private int phaseTicks = 0;
   /**
    * Wall-clock millis of the last damage pulse in applyToTargets; copyTimer carries it to another
    * instance, and the starting value 0 makes the first pulse fire at once.
    */
   private long lastTickTime = 0L;
   /**
    * Set by copyFrom for spell 336; update then starts newly spawned phase-1 effects at frame
    * refreshAmount and clears the flag once at least one tile has used it.
    */
   private boolean pendingRefresh = false;
   private int refreshAmount = 0;
   /**
    * True for spells 371, 373, 375 and 376 (set in initFromSpell); each newly spawned effect then
    * starts at a random frame of the rangeMax frame set.
    */
   private boolean hasBonus = false;
   private long startTime;
   private int duration;
   public int priority;
   public int clientId;
   public int hitCounter;
   private int casterSlot;
   private int casterId;
   private int ownerType;
   private int spellId;
   private int rank;
   private int radius;
   private short power;
   private short secondaryPower;
   // 7x7 tile grid centred on index 3
   public byte[][] tileCounts = new byte[7][7];
   /**
    * Map effect shown for each grid cell, indexed [row][col] like tileCounts; null when the cell
    * shows nothing.
    */
   private Walker[][] tileEffects = new Walker[7][7];
   /**
    * Shared by every instance; a slot stays taken until freeSlots clears it, and allocSlot drops
    * the entry without notice when all 60 are taken.
    */
   private static boolean[] slotInUse = new boolean[60];
   private static short[] slotCodes = new short[60];
   private static short[] slotXs = new short[60];
   private static short[] slotYs = new short[60];
   private static short[] slotTargets = new short[60];
   private static boolean slotLock = false;
   /**
    * Second shared table of 20 entries holding three ints each; allocAltSlot drops entries when it
    * is full, and freeAltSlots clears every entry whatever its values.
    */
   private static boolean[] altSlotInUse = new boolean[20];
   private static int[] altSlotAs = new int[20];
   private static int[] altSlotBs = new int[20];
   private static int[] altSlotCs = new int[20];
   private static boolean altSlotLock = false;

   /**
    * Takes the lowest free slot; code, x and y are cut to short and the target field starts at -1.
    * Callers in this class hold the slot lock around the call.
    */
   public static void allocSlot(int code, int x, int y) {
      for (int slot = 0; slot < 60; slot++) {
         if (!slotInUse[slot]) {
            slotCodes[slot] = (short)code;
            slotXs[slot] = (short)x;
            slotYs[slot] = (short)y;
            slotTargets[slot] = -1;
            slotInUse[slot] = true;
            return;
         }
      }
   }

   /**
    * Acts only while the centre cell's count is positive and more than interval ms have passed
    * since the last pulse. It walks the entity list for the caster's enemy mask and skips dead or
    * friendly units and any outside the square of half-width range around the area's tile. Each
    * pulse uses up one centre count and logs it in the slot table, so a centre count of 3 allows
    * at most three pulses.
    */
   private void applyToTargets(Unit2 caster, int range, int interval) {
      if (this.getTileCount(3, 3) > 0) {
         long now = System.currentTimeMillis();
         // The test is strict, so with interval 500 a pulse fires only once 501 ms or more have
         // passed since lastTickTime.
         if (interval < now - this.lastTickTime) {
            this.lastTickTime = now;
            // Milliseconds since game start, passed to recordHit as the time of each hit.
            int elapsed = (int)(System.currentTimeMillis() - app.roms.game.GameScene.game.getStartTime());
            int centerX = this.getTileX();
            int centerY = this.getTileY();
            HashIndex entities = app.roms.game.GameScene.map.entityList;
            int listSlot = caster.getEnemyMask();
            // The handle is a cursor over the entity list; findEntry advances it until it returns
            // null, and it is released after the loop.
            int handle = entities.allocate();

            for (Unit target = (Unit)entities.findEntry(handle, listSlot); target != null; target = (Unit)entities.findEntry(handle, listSlot)) {
               if (!target.isAlive()) {
                  continue;
               }

               if (caster.isFriendOf(target)) {
                  continue;
               }

               int targetX = target.getTileX();
               int targetY = target.getTileY();
               int dx = targetX - centerX;
               int dy = targetY - centerY;
               // Square box test: with range 3, a target at dx 3, dy -2 is inside, while one at dx
               // 4 is skipped.
               if (dx < -range || range < dx || dy < -range || range < dy) {
                  continue;
               }

               // Spell 342 passes over targets carrying effect flag 2; any other spell hits every
               // target that passes the box test.
               if (this.spellId != 342 || !target.hasEffectFlag(2)) {
                  caster.onHit(target, this.spellId, this.rank, 1, false);
                  // The follow-up steps run only when the caster's attackRange is positive after
                  // onHit; that value is also queued on the target and logged with the hit.
                  if (caster.attackRange > 0) {
                     Unit.tryInteract(caster, target, caster.attackRange, this.spellId, this.rank);
                     Unit.markCounterTarget(caster, target);
                     Unit.interruptIfHostile(caster, target);
                     target.queueEvent(caster.attackRange, -16711681);
                     target.onDeath();
                     target.requestRefresh(true);
                     app.roms.game.GameScene.game.recordHit(elapsed, caster.kind, caster.id, target.kind, target.id, caster.attackMode, this.spellId, this.rank, 0, false, caster.attackDirection, caster.attackRange, caster.facing, false);
                     if (this.spellId == 342) {
                        boolean applyEffect = true;
                        // Monster targets (kind 2) are exempt when their data has bit 32 in flags
                        // or category 1.
                        if (target.kind == 2) {
                           ItemData itemData = BattleUnit.getMonsterData(((BattleUnit)target).typeId);
                           if (itemData != null) {
                              if ((itemData.flags & 32) > 0) {
                                 applyEffect = false;
                              }

                              if (itemData.category == 1) {
                                 applyEffect = false;
                              }
                           }
                        }

                        if (applyEffect) {
                           boolean triggered = false;
                           // roll is uniform in 0..9999 and is compared with a chance derived from
                           // a base of 3300 out of 10000; the effect also needs the amount left
                           // after reduceByDefense on a base of 1500 to stay positive.
                           int roll = app.roms.game.Game.random.nextInt(10000);
                           int chance = Unit.computeBonus(3300, target);
                           int amount = Unit.reduceByDefense(1500, target);
                           if (amount > 0 && roll < chance) {
                              triggered = true;
                           }

                           if (triggered) {
                              target.queueAction(2, 1, amount);
                           }
                        }

                        // Pushes the target two steps in the direction from the centre toward it;
                        // a negative direction from getFacing falls back to 2.
                        int direction = SkillTable.getFacing(centerX, centerY, targetX, targetY);
                        if (direction < 0) {
                           direction = 2;
                        }

                        target.stepInDirection(direction, 2);
                     }
                  }
               }
            }

            entities.release(handle);
            // The pulse uses up one centre count and logs cell (3,3) with this entity's id in the
            // shared slot table while the slot lock is held.
            this.decrementTile(3, 3);
            acquireSlotLock();
            allocSlot(this.id, 3, 3);
            slotLock = false;
         }
      }
   }

   /**
    * Uses the same lowest-free-slot scan as allocSlot; all three values are stored as full ints.
    */
   public static void allocAltSlot(int valueA, int valueB, int valueC) {
      for (int slot = 0; slot < 20; slot++) {
         if (!altSlotInUse[slot]) {
            altSlotAs[slot] = valueA;
            altSlotBs[slot] = valueB;
            altSlotCs[slot] = valueC;
            altSlotInUse[slot] = true;
            return;
         }
      }
   }

   public static boolean isSlotInUse(int slot) {
      return slotInUse[slot];
   }

   public static short getSlotCode(int slot) {
      return slotCodes[slot];
   }

   public static short getSlotX(int slot) {
      return slotXs[slot];
   }

   /**
    * Values are cut to short, so anything outside -32768..32767 wraps around.
    */
   public static void setSlotCode(int slot, int value) {
      slotCodes[slot] = (short)value;
   }

   public static short getSlotY(int slot) {
      return slotYs[slot];
   }

   public static void setSlotX(int slot, int value) {
      slotXs[slot] = (short)value;
   }

   public static short getSlotTarget(int slot) {
      return slotTargets[slot];
   }

   public static void setSlotY(int slot, int value) {
      slotYs[slot] = (short)value;
   }

   public static void setSlotTarget(int slot, int value) {
      slotTargets[slot] = (short)value;
   }

   // Spin lock guarding the alternate slot table
   public static synchronized void acquireAltSlotLock() {
      while (altSlotLock) {
         Thread.yield();
      }

      altSlotLock = true;
   }

   public static void releaseAltSlotLock() {
      altSlotLock = false;
   }

   /**
    * Clears every entry, unlike freeSlots, which keeps entries whose code is 128 or more.
    */
   public static void freeAltSlots() {
      for (int slot = 0; slot < 20; slot++) {
         altSlotInUse[slot] = false;
      }
   }

   public static boolean isAltSlotInUse(int slot) {
      return altSlotInUse[slot];
   }

   public static int getAltSlotA(int slot) {
      return altSlotAs[slot];
   }

   public static int getAltSlotB(int slot) {
      return altSlotBs[slot];
   }

   public static int getAltSlotC(int slot) {
      return altSlotCs[slot];
   }

   // Spin lock guarding the slot table
   public static synchronized void acquireSlotLock() {
      // Because the method is synchronized, only one caller spins at a time while the others wait
      // on the class monitor; release just clears the flag.
      while (slotLock) {
         Thread.yield();
      }

      slotLock = true;
   }

   public static void releaseSlotLock() {
      slotLock = false;
   }

   // Frees every slot whose code is below 128
   public static void freeSlots() {
      for (int slot = 0; slot < 60; slot++) {
         if (slotCodes[slot] < 128) {
            slotInUse[slot] = false;
         }
      }
   }

   /**
    * Uses up one count in each cell of the square of half-size size around the centre and logs
    * each cell in the slot table. Size 1 covers cells (2,2) to (4,4); decrementTile ignores cells
    * that fall off the grid when size is above 3.
    */
   protected final void markRange(int size) {
      for (int dy = -size; dy <= size; dy++) {
         for (int dx = -size; dx <= size; dx++) {
            int tileX = dx + 3;
            int tileY = dy + 3;
            this.decrementTile(tileX, tileY);
            acquireSlotLock();
            allocSlot(this.id, tileX, tileY);
            slotLock = false;
         }
      }
   }

   @Override
   public final void update(int time, int delta) {
      // With no skill entry the whole tick does nothing, including phase timing and damage pulses.
      SkillData skill = SkillTable.getSkill(this.spellId);
      if (skill != null) {
         // On the first tick of phase 0, plays the rangeMin effect once at the centre of the
         // area's tile. Tiles are 5 world units wide, so tile (2,4) maps to x 12.5, z 22.5, with
         // the height taken from the map.
         if (this.phase == 0 && this.phaseTicks == 0) {
            int tileX = this.getTileX();
            int tileY = this.getTileY();
            Vector3 position = new Vector3((float)tileX * 5.0F + 2.5F, app.roms.game.GameScene.map.getHeightAt((float)tileX * 5.0F + 2.5F, (float)tileY * 5.0F + 2.5F), (float)tileY * 5.0F + 2.5F);
            playEffect(skill.rangeMin, position);
         }

         // phaseTicks grows by one each phase-0 tick. When it reaches phaseDuration, all phase-0
         // effects are removed so the loop below respawns them with the phase-1 id.
         if (this.phase == 0 && this.phaseDuration <= ++this.phaseTicks) {
            for (int row = 0; row < 7; row++) {
               for (int col = 0; col < 7; col++) {
                  if (this.tileEffects[row][col] != null) {
                     app.roms.game.GameScene.map.removeEffect(this.tileEffects[row][col]);
                     this.tileEffects[row][col] = null;
                  }
               }
            }

            this.phase = 1;
            this.phaseTicks = 0;
         }

         int effectId = 0;
         // Spell 334 shows no per-cell effects in phase 0; an effect id of 0 skips the whole spawn
         // pass.
         if (this.phase == 0) {
            if (this.spellId != 334) {
               effectId = skill.rangeMin;
            }
         } else if (this.phase == 1) {
            effectId = skill.rangeMax;
         }

         if (effectId > 0) {
            boolean refreshed = false;

            for (int row = 0; row < 7; row++) {
               for (int col = 0; col < 7; col++) {
                  // Cell (row, col) maps to the tile offset by col-3 and row-3 from the area's
                  // tile; cells that land off the map are skipped.
                  int mapX = this.getTileX() + (col - 3);
                  int mapY = this.getTileY() + (row - 3);
                  if (mapX >= 0 && app.roms.game.GameScene.map.width > mapX && mapY >= 0 && app.roms.game.GameScene.map.height > mapY) {
                     boolean inShape = true;
                     // Group A spells use only the centre cell.
                     if (SkillTable.isGroupA(this.spellId)) {
                        if (row != 3 || col != 3) {
                           inShape = false;
                        }
                     } else if (this.spellId == 638) {
                        // plus-shaped area of radius 1
                        int offsetX = Math.abs(col - 3);
                        int offsetY = Math.abs(row - 3);
                        // For example, cell (3,4) has offsets 1 and 0 and is kept, while (4,4) has
                        // 1 and 1 and is dropped.
                        if (2 <= offsetX || 2 <= offsetY || offsetX > 0 && offsetY > 0) {
                           inShape = false;
                        }
                     }

                     if (inShape) {
                        // Cells with a positive count get an effect if they lack one; cells in
                        // shape whose count is zero or below lose theirs.
                        if (this.tileCounts[row][col] > 0) {
                           if (this.tileEffects[row][col] == null) {
                              // Ids of 20000 and above spawn with type 2 and lower ids with type
                              // 1; initFromSpell uses the same threshold to scale the phase length
                              // by 10.
                              if (20000 <= effectId) {
                                 this.tileEffects[row][col] = app.roms.game.GameScene.map.spawnEffect(2, effectId);
                              } else {
                                 this.tileEffects[row][col] = app.roms.game.GameScene.map.spawnEffect(1, effectId);
                              }

                              if (this.tileEffects[row][col] != null) {
                                 // Phase-0 effects play once and are stepped frame by frame below.
                                 // Phase-1 effects are set looping and frozen, except that spell
                                 // 336 is switched back to non-looping.
                                 if (this.phase == 0) {
                                    this.tileEffects[row][col].setLoop(false);
                                    this.tileEffects[row][col].clearTiming();
                                    this.tileEffects[row][col].setTile(mapX, mapY);
                                 } else if (this.phase == 1) {
                                    this.tileEffects[row][col].setLoop(true);
                                    this.tileEffects[row][col].freeze();
                                    this.tileEffects[row][col].setTile(mapX, mapY);
                                    if (this.spellId == 336) {
                                       this.tileEffects[row][col].setLoop(false);
                                    }

                                    if (this.spellId == 336 && this.pendingRefresh) {
                                       this.tileEffects[row][col].setFrameIndex(this.refreshAmount);
                                       refreshed = true;
                                    }
                                 }

                                 if (this.hasBonus) {
                                    FrameSet frames = app.roms.game.Game.getFrameSet(skill.rangeMax);
                                    if (frames != null) {
                                       int frameCount = frames.getFrameCount();
                                       this.tileEffects[row][col].setFrame(app.roms.game.Game.random.nextInt(frameCount));
                                    }
                                 }
                              }
                           }
                        } else if (this.tileEffects[row][col] != null) {
                           app.roms.game.GameScene.map.removeEffect(this.tileEffects[row][col]);
                           this.tileEffects[row][col] = null;
                        }
                     }
                  }
               }
            }

            // The refresh offset is used up only when an effect was actually spawned this tick;
            // otherwise the flag waits for a later tick.
            if (refreshed) {
               this.pendingRefresh = false;
            }
         }

         // In phase 0 every effect's frame is set to phaseTicks, which keeps all cells in step
         // with the phase timer.
         if (this.phase == 0) {
            for (int row = 0; row < 7; row++) {
               for (int col = 0; col < 7; col++) {
                  if (this.tileEffects[row][col] != null) {
                     this.tileEffects[row][col].setFrame(this.phaseTicks);
                  }
               }
            }
         }

         // Damage pulses run only on the instance whose casterId matches the current record's
         // player id: range 3 every 500 ms for spell 334, and range 5 every 450 ms for spell 342.
         Unit2 current = SyncWorker.currentSlotRecord();
         if (this.casterId == current.getPlayerId()) {
            if (this.spellId == 334) {
               this.applyToTargets(current, 3, 500);
            } else if (this.spellId == 342) {
               this.applyToTargets(current, 5, 450);
            }
         }
      }
   }

   /**
    * Stores the caster and spell fields only; phase and effect state come later from
    * initFromSpell.
    */
   public final void configure(int casterSlot, int casterId, int ownerType, int spellId, int rank, int extra, int radius, short power, short secondaryPower) {
      this.casterSlot = casterSlot;
      this.casterId = casterId;
      this.ownerType = ownerType;
      this.spellId = spellId;
      this.rank = rank;
      this.extra = extra;
      this.radius = radius;
      this.power = power;
      this.secondaryPower = secondaryPower;
   }

   public final void setTiming(long startTime, int duration) {
      this.startTime = startTime;
      this.duration = duration;
   }

   /**
    * Copies phase progress and hasBonus but not the grid or caster fields. The 336 check reads
    * this instance's own spellId, so configure must run first; it then arms a refresh that starts
    * new effects at frame 3.
    */
   public final void copyFrom(AreaSpell other) {
      this.phase = other.phase;
      this.phaseDuration = other.phaseDuration;
      this.phaseTicks = other.phaseTicks;
      if (this.spellId == 336) {
         this.pendingRefresh = true;
         this.refreshAmount = 3;
      }

      this.hasBonus = other.hasBonus;
   }

   @Override
   protected final boolean isVisible() {
      return false;
   }

   /**
    * Copies the counts value by value from a source of at least 7 rows of 7. Existing effects stay
    * until the next update adds or removes them.
    */
   public final void setTileCounts(byte[][] counts) {
      for (int row = 0; row < 7; row++) {
         for (int col = 0; col < 7; col++) {
            this.tileCounts[row][col] = counts[row][col];
         }
      }
   }

   @Override
   public final boolean isAlive() {
      return false;
   }

   /**
    * A spell counts as active up to and including time startTime + duration, and expires only once
    * time is strictly past it.
    */
   public final boolean isExpired(long time) {
      return this.startTime + this.duration < time;
   }

   /**
    * x is the column and y the row; cells outside the grid are ignored. Byte counts can go below
    * zero, and the cell's effect is removed once its count is zero or less.
    */
   public final void decrementTile(int x, int y) {
      if (x >= 0 && 7 > x && y >= 0 && 7 > y) {
         this.tileCounts[y][x]--;
         if (this.tileCounts[y][x] <= 0 && this.tileEffects[y][x] != null) {
            app.roms.game.GameScene.map.removeEffect(this.tileEffects[y][x]);
            this.tileEffects[y][x] = null;
         }
      }
   }

   public final void copyTimer(AreaSpell other) {
      this.lastTickTime = other.lastTickTime;
   }

   /**
    * Returns 0 for cells off the grid, so callers can probe neighbouring cells without checking
    * bounds.
    */
   public final byte getTileCount(int x, int y) {
      return (byte)(x >= 0 && 7 > x && y >= 0 && 7 > y ? this.tileCounts[y][x] : 0);
   }

   public final int getCasterSlot() {
      return this.casterSlot;
   }

   public final int getCasterId() {
      return this.casterId;
   }

   public final int getSpellId() {
      return this.spellId;
   }

   public final int getRank() {
      return this.rank;
   }

   public final int getExtra() {
      return this.extra;
   }

   public final int getRadius() {
      return this.radius;
   }

   public final short getPower() {
      return this.power;
   }

   public final short getSecondaryPower() {
      return this.secondaryPower;
   }

   /**
    * True while any cell still has a positive count.
    */
   public final boolean hasTiles() {
      for (int row = 0; row < 7; row++) {
         for (int col = 0; col < 7; col++) {
            if (this.tileCounts[row][col] > 0) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Removes all effects and zeroes the counts, the caster and spell fields and the pulse timer;
    * radius, powers, phase state and timing are left as they are.
    */
   public final void reset() {
      for (int row = 0; row < 7; row++) {
         for (int col = 0; col < 7; col++) {
            if (this.tileEffects[row][col] != null) {
               app.roms.game.GameScene.map.removeEffect(this.tileEffects[row][col]);
               this.tileEffects[row][col] = null;
            }

            this.tileCounts[row][col] = 0;
         }
      }

      this.casterSlot = 0;
      this.casterId = 0;
      this.ownerType = 0;
      this.spellId = 0;
      this.rank = 0;
      this.extra = 0;
      this.lastTickTime = 0L;
   }

   /**
    * When the skill has a phase-0 effect (rangeMin above 0), the phase lasts one tick per frame,
    * times 10 for ids of 20000 and above, so 12 frames give 120 ticks; otherwise the area starts
    * directly in phase 1.
    */
   public final void initFromSpell() {
      SkillData skill = SkillTable.getSkill(this.spellId);
      if (skill != null) {
         if (skill.rangeMin > 0) {
            this.phase = 0;
            this.phaseTicks = 0;
            if (20000 <= skill.rangeMin) {
               this.phaseDuration = (int)(10.0F * (float)app.roms.game.Game.getFrameSet(skill.rangeMin).getFrameCount());
            } else {
               this.phaseDuration = app.roms.game.Game.getFrameSet(skill.rangeMin).getFrameCount();
            }
         } else {
            this.phase = 1;
         }

         if (this.spellId == 371 || this.spellId == 373 || this.spellId == 375 || this.spellId == 376) {
            this.hasBonus = true;
         } else {
            this.hasBonus = false;
         }
      }
   }
}
