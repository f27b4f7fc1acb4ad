package app.roms.battle;

import app.roms.game.Game;
import app.roms.game.GameScene;
import app.roms.scene.MathUtils;
import app.roms.scene.Vector3;

/**
 * Per-frame battle unit. update() runs one tick: sync corrections, item use, pending attack flags,
 * cleanups, mode selection, animation, equipment visuals and, for the current slot record, timed
 * regeneration.
 */
public final class Unit2 extends Unit 
{
	private static boolean boardReady;
	private static int bonusAttack;
	private static int bonusDefense;
	private static int bonusSpeed;
	private static int bonusRange;
	private static int bonusLuck;
	/**
	 * Start time of the pending paired move stored in bonusDefense..bonusLuck. The board is reset
	 * if it is older than 6000 ms.
	 */
	private static long cachedTimestamp;
	/**
	 * Shared scratch vector. It is read in update() without allocation, so update() assumes it is
	 * already assigned and is not re-entered concurrently.
	 */
	private static Vector3 moveVector;
	
	public int armor;
	public boolean hasTarget;
	private int actionId;
	private int level;
	private int burnTicks;
	private int attackStep2;
	private int attackCounter;
	private int actionArg;
	private int actionMode;
	public int armorClass;
	public int bonusGold;
	public int kills;
	protected int kind;
	public int experience4;
	public int maxHealth;
	public String description;
	public String displayName2;
	public long experience2;
	protected int attackStep;
	private int altKind;
	private int animFrame;
	private int magicPoints;
	private int fatigue;
	private int armorItem;
	private long experience3;
	private int hitCounter;
	private int assistCount;
	private int comboCounter;
	private int idleTicks;
	private boolean dashing;
	private int targetX;
	private int targetY;
	private int maxHp;
	private int maxEnergy;
	private int maxSpBase;
	private int eventPhase;
	private boolean attackRequested;
	private Unit mount;
	private boolean isHighlighted;
	private int counterCount;
	private int countX;
	private boolean hasFlagS;
	private boolean hasFlagR;
	private short baseStat51;
	private int castCount;
	private boolean hasFlag2;
	private boolean burning;
	private int countY;
	private int castSkillId;
	private int cooldown;
	private int bonusDamage;
	private int attackRange3;
	private int castDuration;
	private Walker activeEffect;
	private boolean flagged;
	private boolean isEngaged;
	private boolean isBoosted;
	private boolean hasPendingTarget;
	private int critRolled;
	private boolean evadeRolled;
	private int aiMode;
	private boolean canMove2;
	private int baseSpeed;
	private String label;
	private int ammo2;
	private boolean stopAttackPending;
	private boolean startAttackPending;
	private boolean spawnAttackPending;
	private Vector3 lastPosition = new Vector3();
	protected boolean attacking = false;
	protected boolean active2 = false;
	private int[] buffTimers3 = new int[3];
	private Item inventory = new Item();
	private int[] inventoryCounts = new int[10];
	
	@Override
	public final void update(int facing, int dt)
	{
		// Dead units skip the whole tick, including regen timers, animation and position sync.
		if (!isAlive())
			return;
		
		// The pre-tick position lets regen later tell whether the unit moved this frame, using a
		// 0.01 tolerance.
		float lastX = position.x;
		float lastZ = position.z;
		
		// Clamp current HP and energy to their maximums
		if (this == SyncWorker.currentSlotRecord())
		{				
			int syncHp = getMaxHp();
			int syncArmor = getDefense3();
			int clientHp = getHealth();
			int clientArmor = getEnergy();

			// Only lowers the values. diff is negative, so applyHit and adjustArmor take a
			// negative amount here. For example, a max of 100 and a current of 120 gives
			// applyHit(-20).
			if (syncHp < clientHp)
			{
				int diff = syncHp - clientHp;
				applyHit(diff);
			}
			
			if (syncArmor < clientArmor)
			{
				int diff = syncArmor - clientArmor;
				adjustArmor(diff);
			}
		}
		
		recordHit(dt);

		if (faction == SyncWorker.clientId)
		{
			// Handle item usage
			if (Game.Game.isReady2())
			{
				canMove2 = false;
				for (int i = 0; i < 10; i++)
					inventoryCounts[i] = 0;
				
				int slot = Game.Game.getSlot();
				int size = Game.Game.getSlotCount();
				int itemId = Game.Game.getItem(slot).getItemId();
				int type = Item.getSlotType(itemId);
				int weight = Item.getWeight(itemId);
				int cat = Item.getLevel(itemId);

				int action;
				boolean dead = isDead();

				// Item 229 is usable only while dead, and every other item only while alive. The
				// checks run in priority order, so a dead unit with a normal item always gets 8,
				// even when locked.
				if (dead && itemId != 229)
					action = 8;
				else if (!dead && itemId == 229)
					action = 9;
				else if (Game.locked)
					action = 1;
				else if (level < type)
					action = 3;
				else if ((1 << kind & weight) == 0)
					action = 4;
				else if (cat != 2 && cat != altKind)
					action = 2;
				else
					action = 1;

				if (action == 1)
				{
					label = new String();
					int status = useItem2(slot);
					if (status == 1)
					{
						inventory.copyFrom(Game.Game.getItem(slot));
						
						// When ammo2 runs out after a successful use, the slot is cleared and
						// compacted inside a single batch.
						if (ammo2 <= 0)
						{	
							Game.Game.beginBatch();
							Game.Game.setItem(slot, size);
							Game.Game.moveItem(slot, size);
							Game.Game.endBatch();
						}
					}
					else
						Game.Game.applyResult(status);
				}
				else
				{
					Game.Game.applyResult(action);
				}

				// Called on every branch, so a rejected use still ends the turn.
				Game.Game.finishTurn();
			}
			
			updateSummons2();
			applyEquipment(false);
			resetCombatState2();
			updateRally2();
			runEventSteps();
		}

		// At most one pending attack flag is consumed per tick. A start request waits behind a
		// stop request, and a spawn request waits until isAtSpawn() holds.
		if (stopAttackPending)
		{
			setAttacking(false);
			stopAttackPending = false;
		}
		else if (startAttackPending)
		{
			if (actionIndex == 0 && !hasFlaggedSkillsQ() && !hasFlaggedSkillsR() && !hasFlaggedSkillsS())
				setAttacking(true);

			startAttackPending = false;
		}
		else if(spawnAttackPending && isAtSpawn())
		{	
			if (actionIndex == 0 && !hasFlaggedSkillsQ() && !hasFlaggedSkillsR() && !hasFlaggedSkillsS())
				setAttacking(true);
			spawnAttackPending = false;
		}
		
		cleanupTargets();

		if (this == SyncWorker.currentSlotRecord() && boardReady)
		{
			// Timeout at 6 seconds
			if ((int)(System.currentTimeMillis() - cachedTimestamp) > 60 * 100)
			{
				resetStaticState();
			}
			else
			{
				BattleUnit unit = (BattleUnit) GameScene.findUnit(2, bonusAttack);

				if (unit == null)
					resetStaticState();
				else
				{
					if (unit.isDead())
						resetStaticState();
					else
					{
						// Both units are placed together only after the partner accepts. Otherwise
						// the pending state stays in place until the timeout.
						if (unit.showMessageA())
						{
							setPosition(bonusDefense, bonusSpeed);
							moveTo(bonusDefense, bonusSpeed);
							refresh();

							unit.setPosition(bonusRange, bonusLuck);
							unit.moveTo(bonusRange, bonusLuck);
							unit.refresh();

							resetStaticState();
						}
					}
				}
			}
		}

		// Apply cleanups
		if (cancelPending)
		{
			clearQueuedActions();
			flushSpellChanges();
			cancelPending = false;
		}

		if (deathPending)
		{
			enterDeadState(attackFrame, critCount);
			deathPending = false;
		}

		applyPendingHp();

		// experience is used here as a pending energy drain. The whole amount is applied once and
		// then cleared.
		if (experience > 0)
		{
			adjustArmor(-experience);
			experience = 0;
		}
		
		castAutoSpells();
		tryFireSkill();
		updateSpells();
		
		if (this == SyncWorker.currentSlotRecord())
		{
			if (checkFlag(1) || checkFlag(3) || checkFlag(2))
			{
				applyFlaggedSkills();
				applyFlaggedSkillsR();
				applyFlaggedSkillsS();
			}
		}
		
		syncLeaderStats();
		
		// The default of 1 is always overwritten by one of the two branches below.
		attackRange = 1;
		
		if (dashing && targetX > 0)
			attackRange = modifyResult(targetX, targetY);
		else
		{
			attackRange = getWeaponRange();
		}
		
		if (attacking)
		{
			if (isCooldownOver())
			{				
				// While the cooldown is over and attackStep is 570, actionIndex follows whether
				// the cursor is pressed.
				if (attackStep == 570)
				{
					if (!GameScene.cursor.isPressed())
						actionIndex = 3;
					else
						actionIndex = 0;
				}
				
				resetCombatState();
			}
		}
		else
			resetCombatState();

		int result = 0;

		// Each failing check clears the queue. The later checks still run against the same target,
		// so the clears can repeat. result is taken only if actionIndex is still 3 after those
		// clears.
		if (actionIndex == 3)
		{
			Unit target = (Unit)GameScene.findUnit(targetType, targetId);

			if (target == null)
			{
				clearQueuedActions();
				flushSpellChanges();
				result = 0;
			}
			else 
			{
				if (!target.isAlive())
				{
					clearQueuedActions();
					flushSpellChanges();
				}
				
				if (target.getHealth() <= 0)
				{	
					clearQueuedActions();
					flushSpellChanges();
				}
				
				if (isCurrentPlayer())
				{	
					clearQueuedActions();
					flushSpellChanges();
				}
				
				if (!canAttack(false))
				{	
					clearQueuedActions();
					flushSpellChanges();
				}
				
				if (isEnemyOf(target))
				{	
					clearQueuedActions();
					flushSpellChanges();
				}
				
				if (target.checkFlag(129))
				{	
					clearQueuedActions();
					flushSpellChanges();
				}
			
				if (actionIndex == 3)
					result = getBaseValue();
				else
					result = 0;

				if (result < 0)
				{	
					clearQueuedActions();
					flushSpellChanges();
				}
			}
		}
		
		updateSummons();
		
		if (this == SyncWorker.currentSlotRecord())
			updateTargetLock();
		
		updateRally();
		
		tickSkill(dt);
		castTriggeredSpells();
		castAuraSpells();

		// Once the mode returns to 0, the engagement and boost states are each reported once with
		// event 17, with values 1 and 0, and then cleared.
		if (isEngaged)
		{
			if (getMode() == 0)
			{
				setEquipSlot(17, 1);
				GameScene.game.sendEvent(1, SyncWorker.clientId, 17, 1, 0);
				clearQueuedActions();
				flushSpellChanges();
				isEngaged = false;
			}
		}

		if (isBoosted)
		{
			if (getMode() == 0)
			{	
				clearEffect(17);
				GameScene.game.sendEvent(1, SyncWorker.clientId, 17, 0, 0);
				isBoosted = false;
			}
		}

		// Trigger basic attack
		if (active2)
		{
			active2 = false;
			int attackLevel = getUpgradeLevel(570);
			
			if (attackLevel > 0)
			{
				Unit target = (Unit)GameScene.findUnit(targetType, targetId);
				
				if (target != null)
				{
					performAttack(570, attackLevel, target, 0, 0, 0, true, false);
				}
			}
		}
		
		performAction();
		refreshSummons();
		
		// Apply visual effects to layers
		if (checkFlag(53))
			setSpriteSlot(22150, 0);
		else
			setSpriteSlot(0, 0);
		
		if (checkFlag(54))
			setSpriteSlot(22205, 1);
		else
			setSpriteSlot(0, 1);

		if (checkFlag(58))
			setSpriteSlot(22358, 2);
		else
			setSpriteSlot(0, 2);
		
		// Global flag 7 at or below zero, or unit flag 6 or 56, removes the summon. Otherwise a
		// level-99 unit gets one looping, frozen effect, created only while activeEffect is null.
		if (Game.getFlag(7) <= 0)
			releaseSummon();
		else if (checkFlag(6) || checkFlag(56))
			releaseSummon();
		else if (level == 99 && activeEffect == null)
		{
			activeEffect = GameScene.cursor.spawnEffect(2, 20002);
			if (activeEffect != null)
			{
				activeEffect.setLoop(true);
				activeEffect.freeze();
				activeEffect.setPosition(position);
			}
		}
		
		updateSkillEffects();
		tickEffects();
		tickAnimations();
		
		if (hasPendingTarget)
		{
			hasPendingTarget = false;
			if (!isDead())
				flashHealed(critRolled);
		}
		
		if (evadeRolled)
		{
			evadeRolled = false;
			if (!isDead())
				flashDamaged(aiMode);
		}
		
		restoreStamina();
		runQueuedActions();
		debuffNearby();
		spreadBuff();
		attackNeighbors();
		tickSlots(dt);
	
		if (this == SyncWorker.currentSlotRecord())
			faceTarget2();
		
		if (this == SyncWorker.currentSlotRecord())
		{
			if (checkFlag(46) && !hasRounds())
				resetMoveCooldown();
		}
		
		if (this == SyncWorker.currentSlotRecord())
		{
			if (checkFlag(59) && !isSpecialActive())
				resetSpecialCooldown();
		}

		// Zero HP forces mode 5 on every tick. The death side effects are guarded by getMode() !=
		// 5, so they run only on the first such tick.
		if (getHealth() <= 0)
		{
			if (getMode() != 5 && this == SyncWorker.currentSlotRecord())
			{
				if (!GameScene.cursor.hasEffects())
				{
					Walker effect = GameScene.cursor.spawnEffect(1, 5036);
					
					if (effect != null)
						effect.setPosition(position);

					GameScene.game.sendEffect(ownerId, faction, 5036, 1);
				}
				
				if (!Game.noRetreat)
				{
					if (checkFlag(9))
						queueAction(9, 0, 0);
					else if (kind != 0)
					{
						GameScene.game.requestSync();
					}
				}

				if (linkedId >= 0 && linkedType > 0)
				{
					Unit usmwPos = (Unit)GameScene.findUnit(linkedType, linkedId);
					
					if (usmwPos != null && usmwPos.checkFlag(68) && faction == usmwPos.linkedId)
					{
						usmwPos.queueAction(68, 0, 0);
						queueAction(68, 0, 0);
					}
				}
				
				if (checkFlag(75))
					resetSlots();
				
				GameScene.game.flushQueue();

				if (getEffectiveLevel() > 0)
				{
					markNearby(5);
					updateSummons();
				}
			}
			
			setMode(5);
		}
		else if (getRange() > 0 && getUpgradeLevel(362) == 0)
			setMode(4);
		else if (actionIndex == 3)
		{
			if (isActive())
				setMode(3);
			else if (result > 0)
				setMode(1);
			else if (result == 0)
			{
				if (getMode() != 3)
				{
					castCount = 0;
					burning = true;
				}

				setMode(3);
			}
		}
		else
		{
			if (faction == SyncWorker.clientId && canAttack(true) && isHighlightedNow())
				tryNudgeAway();
			
			if (hasPathStep())
				setMode(1);
			else
				setMode(0);
		}

		int mode = getMode();

		if (mode == 3)
			advanceTurn(dt);
		else if (mode == 1)
			walkPath();
		else if (mode == 0)
		{
			
		}
		else if (mode == 5)
			markStunned();
		
		resetTurnState();
		collectTargets();
		applyQueuedAction();
		checkTutorial();
		
		if (this == SyncWorker.currentSlotRecord())
			updateNeighbourBonuses();
		
		tickStatuses(dt);
		tickPendingActions(dt);
		processQueue();
		
		if (this == SyncWorker.currentSlotRecord())
		{
			if (mode == 3)
			{
				// attackFrame and critCount are used as the target's type and id here, the same
				// pair passed to enterDeadState.
				Entity target = GameScene.findUnit(attackFrame, critCount);
				
				if (target != null)
				{
					int dir = Entity.chebyshevDirection(cellX, cellY, target.cellX, target.cellY);
					
					// Direction 8 means no direction, for example the same cell, so the current
					// facing is kept.
					if (dir != 8)
						setDirection(dir);
				}
			}
			else if (mode == 1)
			{
				if (cellX != mapX || cellY != mapY)
					setDirection(Entity.chebyshevDirection(cellX, cellY, mapX, mapY));
			}
		}
		else
		{
			int rallyIndex = findReadyIndex();

			if (rallyIndex >= 0)
			{
				Entity rallyUnit = allies[rallyIndex];
				
				if (rallyUnit != null)
				{
					int dir = Entity.chebyshevDirection(cellX, cellY, rallyUnit.cellX, rallyUnit.cellY);
					
					if (dir != 8)
						setDirection(dir);
				}
			}
			else
			{
				if (mode == 1)
				{
					if (cellX != mapX || cellY != mapY)
					{
						int dir = Entity.chebyshevDirection(cellX, cellY, mapX, mapY);
						setDirection(dir);
					}
				}
			}
		}
		
		// flagged starts true on every tick and is cleared only while skill 606 is playing.
		flagged = true;
		
		if (!Game.debugMode)
		{
			if (getEffectValue(68) == 2 && !hasOrder2)
			{
				((SpriteObject)sprite).updateState(castSkillId);
				
				int lastFrame = ((SpriteObject)sprite).getFrameValue(((SpriteObject)sprite).getState(), getSpriteId(), facing);
				((SpriteObject)sprite).setFrameValue(getSpriteId(), facing, lastFrame - 1);
			}
			// Apply animations
			else
			{
				boolean decrementAnim = false;
				
				if (sprite != null)
				{
					if (mode == 5 || checkFlag(16))
					{
						sprite.setFrame(8);
						((SpriteObject)sprite).setFrameValue(getSpriteId(), facing, getAnimFrame());
					}
					else if (mode == 4)
					{
						sprite.setFrame(12);
						((SpriteObject)sprite).setFrameValue(getSpriteId(), facing, getAnimFrame());
					}				
					else if (isFastRegen2())
					{
						sprite.setFrame(2);
						((SpriteObject)sprite).setFrameValue(getSpriteId(), facing, getAnimFrame());
					}
					else if (this == SyncWorker.currentSlotRecord())
					{
						if (mode == 3)
						{
							if (castCount < castDuration)
							{
								// When bonusDamage is 0 or less, the ratio stays 0. Otherwise it
								// is castCount / castDuration; for example, 3 of 12 gives 0.25.
								// castDuration is nonzero here because castCount < castDuration.
								float ratio = 0.0f < bonusDamage ? (float)castCount / castDuration : 0.0f;
								
								((SpriteObject)sprite).updateState(castSkillId);
								((SpriteObject)sprite).updateFrameScaled(getSpriteId(), facing, ratio);

								if (castSkillId == 606)
									flagged = false;
							}
							else
							{
								sprite.setFrame(0);
								((SpriteObject)sprite).setFrameValue(getSpriteId(), facing, getAnimFrame());
								
								decrementAnim = true;
							}
						}
						else if (mode == 0)
						{
							int slotIndex = findReadyIndex();
							
							boolean update = false;
							
							if (slotIndex != -1)
							{
								// Only these slot skill ids drive the idle frame from slot
								// progress, using the ratio of slotTimers to slotIds.
								if (friendTypes[slotIndex] == 570)
									update = true;
								else if (friendTypes[slotIndex] == 571)
									update = true;
								else if (friendTypes[slotIndex] == 572)
									update = true;
								else if (friendTypes[slotIndex] == 577)
									update = true;
								else if (friendTypes[slotIndex] == 564)
									update = true;
								else if (friendTypes[slotIndex] == 266)
									update = true;
								else if (friendTypes[slotIndex] == 664)
									update = true;
								
								if (update)
								{
									((SpriteObject)sprite).updateState(0);
									
									float startup = slotTimers[slotIndex];
									float baseTime = slotIds[slotIndex];
									
									((SpriteObject)sprite).updateFrameScaled(getSpriteId(), facing, startup / baseTime);
								}
							}
							else if (attacking && attackStep == 570)
							{
								update = true;
								
								((SpriteObject)sprite).updateState(0);
								
								int lastFrame = ((SpriteObject)sprite).getFrameValue(((SpriteObject)sprite).getState(), getSpriteId(), facing);
								((SpriteObject)sprite).setFrameValue(getSpriteId(), facing, lastFrame - 1);
							}
						
							if (!update)
							{
								sprite.setFrame(0);
								((SpriteObject)sprite).setFrameValue(getSpriteId(), facing, getAnimFrame());
							}

							decrementAnim = true;
						}
						else if (mode == 1)
						{
							useItemPack(facing);
							
							decrementAnim = true;
						}
					}
					else
					{
						int slotIndex = findReadyIndex();
						int idleFrames = getTargetIndex2();
						
						if (slotIndex >= 0)
						{
							// A positive slotIds value guards the division below.
							if (slotIds[slotIndex] > 0)
							{
								((SpriteObject)sprite).updateState(0);
								
								float startup = slotTimers[slotIndex];
								float baseTime = slotIds[slotIndex];							
								((SpriteObject)sprite).updateFrameScaled(getSpriteId(), facing, startup / baseTime);

								if (friendTypes[slotIndex] == 606)
									flagged = false;
							}
							else
							{
								sprite.setFrame(0);
								((SpriteObject)sprite).setFrameValue(getSpriteId(), facing, 0);
							}
						}
						else if (idleFrames >= 0)
						{
							sprite.setFrame(6);
							((SpriteObject)sprite).setFrameValue(getSpriteId(), facing, slotFrames[idleFrames]);
						}
						else if (mode == 0)
						{
							sprite.setFrame(0);
							((SpriteObject)sprite).setFrameValue(getSpriteId(), facing, getAnimFrame());

							decrementAnim = true;
						}
						else if (mode == 1)
						{
							useItemPack(facing);
						}
					}
				}
				
				// Idle animations
				if (decrementAnim)
				{
					// The idle variant plays animationId up to the frame count minus 1 once, then
					// stops. Any tick without decrementAnim resets it.
					if (needsRefresh)
					{
						sprite.setFrame(6);
						((SpriteObject)sprite).setFrameValue(getSpriteId(), facing, animationId);
						animationId++;
						
						int limit = ((SpriteObject)sprite).getFrameValue(6, getSpriteId(), facing);
						int machineFrameIdle = animationId;
						
						if (limit - 1 <= machineFrameIdle)
							needsRefresh = false;
					}
					else
					{
						needsRefresh = false;
						animationId = 0;
					}
				}
				else
				{
					needsRefresh = false;
					animationId = 0;
				}
			}
		}
		else
		{
			sprite.animate(getSpriteId(), facing);
		}
		
		updateFrame();
		resetState3();
		
		SpriteObject spriteObj = (SpriteObject)sprite;
		spriteObj.setPalette(altKind);
		spriteObj.setVariant(animFrame);
		spriteObj.setBank(kind);

		int fatigueVal = 0;
		int spellVal = 0;
		int weaponVal = 0;
		boolean soundActive = false;
		
		if (this == SyncWorker.currentSlotRecord())
		{	
			if (Game.debugMode)
				GameScene.sharedSpellValue = 0;
			
			// Scans the first 100 inventory slots. If several items match, the last one wins for
			// each attachment.
			for (int i = 0; i < 100; i++)
			{				
				Item item = Game.Game.getItem(i);
				
				if (item == null)
					continue;
				
				int itemId = item.getItemId();

				if (itemId == 0)
					continue;

				short flags = item.getDefenseValue();
				int slotType = Item.getCategory(itemId);
				
				if ((flags & 8) > 0)
				{
					if (slotType == 1)
					{
						spellVal = Item.getSubtype(itemId);
						
						if (Game.debugMode)
							GameScene.sharedSpellValue = spellVal;
					}
				}
				
				if ((flags & 16) > 0)
				{
					if (slotType == 1)
						fatigueVal = Item.getSubtype(itemId);
				}
				
				if ((flags & 1) > 0)
				{
					if (slotType == 2)
					{
						weaponVal = Item.getWeaponType(itemId);

						if (itemId == 2690)
							soundActive = true;
					}
				}
			}
		}
		else
		{
			if (magicPoints > 0)
				spellVal = Item.getSubtype(magicPoints);
			
			if (fatigue > 0)
				fatigueVal = Item.getSubtype(fatigue);
			
			if (armorItem > 0)
			{
				weaponVal = Item.getWeaponType(armorItem);
				
				if (armorItem == 2690)
					soundActive = true;
			}

			if (Game.debugMode)
			{
				// In debug mode, factions 350 and above copy the spell value last set by the
				// current slot record.
				if (350 <= faction)
					spellVal = GameScene.sharedSpellValue;
			}
		}
		
		spriteObj.setAttachments(fatigueVal, spellVal, weaponVal);
		spriteObj.setSoundActive(soundActive);

		int attack = getTotalAttack2();

		// Attack of 90 or more sets effect 137, and 50 to 89 sets effect 136. The two are mutually
		// exclusive.
		if (90 <= attack)
		{
			setEquipSlot(137, 1);
			clearEffect(136);
		}
		else if (50 <= attack)
		{
			clearEffect(137);
			setEquipSlot(136, 1);
		}
		else
		{
			clearEffect(137);
			clearEffect(136);
		}
		
		if (this == SyncWorker.currentSlotRecord())
		{
			if (isHighlightedNow2())
			{
				if (!checkFlag(129))
					queueAction(129, 1, 1000 * 60 * 60);
			}
			else if (checkFlag(129))
				queueAction(129, 0, 0);
		}
		
		if (this == SyncWorker.currentSlotRecord())
			GameScene.game.sendPosition(ownerId, faction, cellX, cellY, isFastRegen2(), getSpriteId());

		if (this == SyncWorker.currentSlotRecord())
		{
			// If level or attackStep2 rose since the last tick, a message is shown. A level-up
			// also refills HP when alive, and always refills energy.
			if (burnTicks < level)
			{
				Game.showMessage(12);
				
				if (!isDead())
				{
					int diff = getMaxHp() - getHealth();
					applyHit(diff);
				}
				
				int diff = getDefense3() - getEnergy();
				adjustArmor(diff);
			}
			
			if (attackCounter < attackStep2)
			{
				Game.showMessage(12);
			}
			
			burnTicks = level;
			attackCounter = attackStep2;

			long currentTime = System.currentTimeMillis();
			int elapsed = (int)(currentTime - experience3);
			
			// A clock moving backwards counts as no elapsed time, so the accumulators never go
			// down.
			if (elapsed < 0)
				elapsed = 0;

			experience3 = currentTime;

			hitCounter += elapsed;
			
			// Dead units don't regenerate
			if (isDead())
				hitCounter = 0;
			else if (checkFlag(6))
				hitCounter = 0;
			else if (checkFlag(56))
				hitCounter = 0;
			else if (checkFlag(8))
				hitCounter = 0;
			else if (checkFlag(106))
				hitCounter = 0;
			else if (50 <= getTotalAttack2())
				hitCounter = 0;
			else if (isRecentlyActive(52))
				hitCounter = 0;
			else
			{
				int regenLevel = getUpgradeLevel(209);
				boolean stopped = 0.01f < MathUtils.abs(lastX - position.x) || 0.01f < MathUtils.abs(lastZ - position.z);
				
				// Regen runs while standing still, or while moving if upgrade 209 is owned. The
				// trigger is 6000 ms, or 3000 ms with fast regen, and 12000 ms while moving.
				if (regenLevel > 0 || stopped != true)
				{
					int hpTrigger = isFastRegen2() ? 60 * 50 : 60 * 100;
					
					// Regen cap for movement
					if (stopped == true)
						hpTrigger = 60 * 200;
					
					if (hitCounter >= hpTrigger)
					{
						int baseHealth = getMaxHp();
						int bonusRange = 0;
						bonusRange += sumItemBonus(29, false);
						bonusRange += sumLevelBonus(93, false);
						
						// For example, max HP 1000 and an attack bonus of 25 give 5 + 5 = 10. An
						// item and level bonus of 20 makes that 10 * 120 / 100 = 12. The result is
						// at least 1.
						int diff = baseHealth / 200 + getAttackBonus2() / 5;
						int bonus = bonusRange + 100;
						int healAmount = diff * bonus / 100;
						
						if (healAmount <= 0)
							healAmount = 1;

						applyHit(healAmount);
						hitCounter = 0;
					}
				}
				else
					hitCounter = 0;
			}

			assistCount += elapsed;
		
			// Dead units don't regenerate
			if (isDead())
				assistCount = 0;
			else if (checkFlag(6))
				assistCount = 0;
			else if (checkFlag(56))
				assistCount = 0;
			else if (checkFlag(42))
				assistCount = 0;
			else if (checkFlag(8))
				assistCount = 0;
			else if (checkFlag(106))
				assistCount = 0;
			else if (50 <= getTotalAttack2())
				assistCount = 0;
			else if (isRecentlyActive(53))
				assistCount = 0;
			else if (checkFlag(67))
				assistCount = 0;
			else if (hasFlaggedSkillsQ() || hasFlaggedSkillsR() || hasFlaggedSkillsS())
				assistCount = 0;
			else if (checkFlag(66))
				assistCount = 0;
			else
			{	
				boolean threshold = isFastRegen2();
				int triggerThreshold = 8000;
				
				if (threshold)
					triggerThreshold = 4000;
				
				// Effect 47 halves the wait, for example from 8000 to 4000, or from 4000 to 2000.
				if (getEffectValue(47) > 0)
					triggerThreshold = triggerThreshold / 2;
				
				if (assistCount >= triggerThreshold)
				{
					int energyTrigger = getDefense3();
					int defense = 0;
					
					defense += sumItemBonus(15, false);
					defense += sumLevelBonus(94, false);
					defense += sumThresholdBonus(95, false);

					int baseDefense = getDefense();
					// For example, an energy cap of 500 and defense 132 give 5 + 22 = 27, plus 4 +
					// 6 = 10 above 120. Without bonuses that is 37.
					int diff = energyTrigger / 100 + baseDefense / 6;
					int defenseBonus = defense + 100;
					int healAmount = diff * defenseBonus / 100;
					
					if (120 <= baseDefense)
						healAmount += 4 + (baseDefense - 120) / 2;
					
					if (healAmount <= 0)
						healAmount = 1;

					adjustArmor(healAmount);
					assistCount = 0;
				}
			}

			int felnrubyLevel = getUpgradeLevel(202);
			
			if (felnrubyLevel > 0)
			{
				comboCounter += elapsed;
				boolean stopped = true;

				// Dead units don't regenerate
				if (isDead())
					stopped = false;
				else if (checkFlag(8))
					stopped = false;
				else if (checkFlag(106))
					stopped = false;
				else if (getMode() != 0)
					stopped = false;

				if (!stopped)
					comboCounter = 0;
				else if (comboCounter >= 10000)
				{
					int maxHealth = getMaxHp();
					// For example, level 2 and max HP 1000 give 2 * 2000 / 1000 + 10 = 14. The
					// amount is capped at the missing HP.
					int healAmount = felnrubyLevel * (maxHealth * 2) / 1000 + 5 * felnrubyLevel;
					int triggerHealth = getHealth();
					
					if (maxHealth - triggerHealth < healAmount)
						healAmount = maxHealth - triggerHealth;
					
					if (healAmount > 0)
					{
						applyHit(healAmount);
						queueEvent(healAmount, -16711936);
					}

					comboCounter = 0;
				}
			}
			
			int level300 = getUpgradeLevel(300);
			if (level300 > 0)
				applyRegen(elapsed, level300);
			
			int level547 = getUpgradeLevel(547);
			if (level547 > 0)
				applyRegen(elapsed, level547);
			
			int level569 = getUpgradeLevel(569);
			
			if (level569 > 0)
			{
				idleTicks += elapsed;
				boolean stopped = true;
				
				// Dead units don't regenerate
				if (isDead())
					stopped = false;
				else if (checkFlag(8))
					stopped = false;
				else if (checkFlag(106))
					stopped = false;
				
				if (stopped != true)
					idleTicks = 0;
				else
				{
					// Only fast-regen units heal from upgrade 569, and attack of 50 or more
					// doubles the wait.
					if (isFastRegen2())
					{
						int threshold = 10000;
						
						if (50 <= getTotalAttack2())
							threshold = 20000;
						
						if (idleTicks >= threshold)
						{
							int maxHealth = getMaxHp();
							int healAmount = level569 * (maxHealth / 500 + 4);
							int triggerHealth = getHealth();

							if (maxHealth - triggerHealth < healAmount)
								healAmount = maxHealth - triggerHealth;

							if (healAmount > 0)
							{
								applyHit(healAmount);
								queueEvent(healAmount, -16711936 /*G*/);
							}

							maxHealth = getDefense3();
							healAmount = level569 * (maxHealth / 500 + 2);
							triggerHealth = getEnergy();

							if (maxHealth - triggerHealth < healAmount)
								healAmount = maxHealth - triggerHealth;

							if (healAmount > 0)
							{
								adjustArmor(healAmount);
								queueEvent(healAmount, -65536 /*R*/);
							}

							idleTicks = 0;
						}
					}
				}
			}
			
			tickCooldownsBy(elapsed);
			
			int energy = getEnergy();
			
			if (checkFlag(6) && energy <= 0)
				queueAction(6, 0, 0);

			if (checkFlag(56) && energy <= 0)
				queueAction(56, 0, 0);
			
			if (checkFlag(42) && energy <= 0)
				queueAction(42, 0, 0);

			// Running out of energy ends every flagged skill that consumes it.
			if (energy <= 0)
			{
				applyFlaggedSkills();
				applyFlaggedSkillsR();
				applyFlaggedSkillsS();
			}
		}
			
		applyLayoutOnly();
		
		if (isMoving2())
		{
			// Keep the trailing position within 4 units of the current position
			moveVector.set(lastPosition.x - position.x, 0, lastPosition.z - position.z);
			float diff = moveVector.x * moveVector.x + moveVector.z * moveVector.z;
			
			// 16 is 4 squared. When the trail falls more than 4 units behind, it is pulled back to
			// exactly 4 units from the position along the same direction.
			if (16.0f < diff)
			{
				float dist = MathUtils.safeSqrt(diff);

				if (0.0f < dist)
				{
					moveVector.set(moveVector.x * 4.0f / dist, 0, moveVector.z * 4.0f / dist);
					lastPosition.copyFrom(position);
					lastPosition.addVector(moveVector);
				}
			}

			faceTarget();
			
			if (1 == getMode())
				((SpriteObject)sprite).tick();
		}
	}
	
}
