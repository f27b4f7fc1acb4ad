package app.roms.battle;

/**
 * 绘制者。人物,怪物解释类。控制人物。
 */
public abstract class Unit extends Entity {

	protected static int			sharedAttack;
	protected static int			sharedMagic;
	protected static int			sharedLuck;
	protected static int			sharedSpeed;
	protected static int			sharedDefense;
	protected static int			sharedMagicDefense;
	protected static boolean		sharedCritical;
	protected static int			sharedSpirit;
	protected static int			sharedStamina;
	protected static int			sharedBodyEquip;
	protected static int			sharedHeartEquip;
	protected static int			sharedHandEquip;
	protected static int			sharedAccessory;
	protected static int			sharedPower;
	protected static int			sharedDamage;
	protected static int			sharedCurrentDefense;
	protected static int			sharedBonus;
	protected static int			sharedTargetCount;
	protected static boolean		sharedHasTargets;
	protected static int			sharedEffectCount;
	protected static int			sharedHitIndex;
	protected static int			sharedDelayedIndex;
	protected static int			sharedDelayedCount;
	protected static int			sharedUnitValue;
	protected static int			sharedParam;

	protected static final int[]	GROUP_BUFFS			= {86, 87, 88, 89, 90};

	protected int					actionId;
	protected int					actionParam;
	protected int					actionValue;
	protected int					actionTarget;
	protected int					actionTime;
	protected boolean				actionReady;
	/** 所属单位的类型 **/
	protected int					ownerType;
	/** 所属单位的编号 **/
	protected int					ownerId;
	private int						hitQueueSize;
	private int						delayedCount;
	private int						maxHp;
	private int						damageTaken;
	private int						healedAmount;
	private boolean					highlighted;
	private int						effectHead;
	private int						effectCount;
	private boolean					actedThisTurn;

	public SpriteData										stats					= new SpriteData();

	private long 											buff_time				[] = new long[20];
	protected int 											bi_ei_lie_biao_Id		[] = new int[20];
	protected short 										bi_ei_lie_biao_Type		[] = new short[20];
	private byte 											bi_ei_lie_biao_Params	[] = new byte[20];
	protected Unit 											bi_ei_Logical			[] = new Unit[20];
	private short 											bi_ei_lie_biao_Data		[] = new short[20];
	private short 											bi_ei_lie_biao_BuffType	[] = new short[20];
	private int 											bi_ei_lie_biao_II_BuffType[] = new int[20];
	protected int											bi_ei_lie_biao_ReAction[] = new int[20];

	private long 											delayedTime		[] = new long[20];
	private short 											delayedValue	[] = new short[20];
	private byte 											delayedKind		[] = new byte[20];
	private boolean 										delayedRefresh	[] = new boolean[20];
	private short 											delayedParam	[] = new short[20];
	private byte 											delayedState	[] = new byte[20];
	protected short 										delayedFrames	[] = new short[20];
	private Unit 											delayedSource	[] = new Unit[20];

	private byte 											slotKinds				[] = new byte[10];
	private int 											slotValues				[] = new int[10];
	private short 											targetTypes				[] = new short[10];
	private short 											targetIds				[] = new short[10];
	private Effect 											zhuangTai				[] = new Effect[10];
	private int 											displayModes			[] = new int[10];
	private int 											displayEffectIds		[] = new int[10];
	private Unit 											displayTargets			[] = new Unit[10];
	private int 											displayDamage			[] = new int[10];
	private int 											displayFinalDamage		[] = new int[10];
	private int 											displayMessageKinds		[] = new int[10];
	private int 											displayMessageValues	[] = new int[10];
	private int 											displayRepeats			[] = new int[10];
	private int 											displayIntervals		[] = new int[10];
	private int 											displayCounters			[] = new int[10];
	private int 											displayTimers			[] = new int[10];

	private boolean 										trailActive		   []	= new boolean[6];
	private int 											trailStepEffects   []	= new int[6];
	private int 											trailEndEffects	   []	= new int[6];
	private int 											trailStartX		   []	= new int[6];
	private int 											trailStartZ		   []	= new int[6];
	private int 											trailEndX		   []	= new int[6];
	private int 											trailEndZ		   []	= new int[6];
	private int 											trailIntervals	   []	= new int[6];
	private int 											trailSteps		   []	= new int[6];
	private int 											trailStepsDone	   []	= new int[6];
	private long 											trailStartTimes	   []	= new long[6];
	private long 											trailStepParams	   []	= new long[6];
	private long 											trailEndTimes	   []	= new long[6];
	private boolean 										pendingFlags	   []	= new boolean[5];

	protected int  actionState	= 0;
	protected boolean										struggle	= false;
	protected boolean										overcomeAll		= false;
	protected boolean										unwise					= false;
	protected int  bi_anShangXianWen_Weight	= 0;
	protected int  absorbance	= 0;
	protected int  barrierAll	= 0;

	/**
	 * Sends the action to the game before any local change, then applies stamina use only when
	 * damage is positive, and finally sends the attack result using the same elapsed time.
	 */
	public final void sendAttack(int fullDamage, int healPercent, boolean ignoreDefense, int statusHP, int damage, int counter){

		int timeSpent = (int)(System.currentTimeMillis() - app.roms.core.World.game.getStartTime());
		app.roms.core.World.game.sendAction(timeSpent, entityType, unitId, 0, 0, fullDamage, 1, 0, 0, 0);

		if(damage > 0){
			onDeath();
			useStamina(damage, fullDamage, healPercent);
			actedThisTurn = true;
			updateReady();
		}

		performRangedAttack(this, 0xff0000ff, statusHP, fullDamage, damage, counter, false, ignoreDefense, 1);

		app.roms.core.World.game.sendAttackResult(timeSpent, entityType, unitId, entityType, unitId, counter, fullDamage, healPercent, 0, ignoreDefense, statusHP, damage, 0, true);
	}

	protected abstract void attack(int kind, int primaryNo, boolean overcomePower, boolean isAttackHigh);

	/**
	 * Queues a delayed hit in a fixed 20-slot list. When all 20 slots are taken, the hit is
	 * dropped without notice.
	 */
	public final void addDelayedHit(long time, int frames, short value, short param, byte kind, boolean refresh, Unit source) {
		if (20 > delayedCount) {
			// When frames is positive, the start time moves later by 40% of the frame delay. For
			// example, a delay of 500 starts the hit 200 after time.
			long start = frames > 0 ? getFrameDelay(frames) * 40 / 100 + time : time;
			delayedTime[delayedCount] = start;
			delayedValue[delayedCount] = value;
			delayedParam[delayedCount] = param;
			delayedKind[delayedCount] = kind;
			delayedRefresh[delayedCount] = refresh;
			delayedState[delayedCount] = 0;
			delayedFrames[delayedCount] = 0;
			delayedSource[delayedCount] = source;
			delayedCount++;
		}
	}

	/**
	 * Queues a hit in a fixed 20-slot list. Hits beyond 20 are dropped without notice.
	 */
	public final void addHit(long time, short frames, short type, byte params, short data, short buffType, Unit source) {
		if (20 > hitQueueSize) {
			if (frames > 0) {
				// Only 70% of the frame delay is stored here. For example, a delay of 500 stores
				// 350. When frames is zero or negative, 0 is stored.
				int delay = getFrameDelay(frames) * 70 / 100;
				bi_ei_lie_biao_Id[hitQueueSize] = delay;
			} else {
				bi_ei_lie_biao_Id[hitQueueSize] = 0;
			}
			buff_time[hitQueueSize] = time;
			bi_ei_Logical[hitQueueSize] = source;
			bi_ei_lie_biao_Type[hitQueueSize] = type;
			bi_ei_lie_biao_Params[hitQueueSize] = params;
			bi_ei_lie_biao_Data[hitQueueSize] = data;
			bi_ei_lie_biao_BuffType[hitQueueSize] = buffType;
			bi_ei_lie_biao_II_BuffType[hitQueueSize] = 0;
			bi_ei_lie_biao_ReAction[hitQueueSize] = 0;
			hitQueueSize++;
		}
	}

	public abstract void interact(Unit targetUnit);

	protected abstract void performKnockback(Unit targetUnit, int damage);

	protected abstract void applyHit(Unit targetUnit, int kind, int counter, int auraFlags);

	protected abstract void applySkillHit(Unit targetUnit, int kind, int counter, int auraFlags, int auraLevel);

	/**
	 * @param color     伤害数字的颜色
	 * @param splitHit  伤害分两次显示
	 * @param showData  是否对目标调用 showOtherDialog
	 * @param hitCount  伤害分几次显示
	 */
	protected final void performRangedAttack(Unit targetUnit, int color,
			int kind, int status, int damage,
			int missType, boolean splitHit, boolean showData, int hitCount) {

		// Damage of zero or less never shows numbers. It falls through to the miss branches
		// instead.
		if (0 < damage) {

			performKnockback(targetUnit, damage);

			if (showData)
			{
				targetUnit.showOtherDialog();
			}

			if (splitHit){

				queueEffect(2, 0, targetUnit,
						damage/2, damage, kind, 0, 2, 1);
			}else{
				// With hitCount of 2 or more, the number is shown in pieces. For example, damage
				// 100 with hitCount 3 queues pieces of 33, and the last piece shows the full 100.
				if (2 <= hitCount) {

					queueEffect(2, 0, targetUnit,
							damage/hitCount, damage, kind, 0, hitCount, 2);
				}else {
					targetUnit.queueEvent(damage, color);
				}
			}

			targetUnit.showMessage(kind, status);
			targetUnit.requestRefresh(status != 0);
		} else if (1 == missType) {
			showStateDialog();
		} else if (2 == missType) {
			targetUnit.showDialog5006();
		} else if (damage <= 0) {
			showStateDialog();
		}
	}

	protected abstract void applyAreaHit(Unit targetUnit, int directionUnitNo,
			int directionUnitType, int damageHigh, boolean center);

	protected final void drawEffects(
			final app.roms.render.math.Matrix matrix, float alpha,
			final app.roms.render.math.Matrix l) {

		for (int i = 0; i < effectCount; i++) {

			// The effect slots form a ring of 10 that starts at effectHead, so indexes wrap. For
			// example, head 8 with count 4 visits slots 8, 9, 0 and 1.
			int effectIndex = (effectHead + i) % 10;

			if(null != zhuangTai[effectIndex]) zhuangTai[effectIndex].draw(position, matrix, l);
		}
	}

	/**
	 * Returns true only when this call takes the unit from above zero to zero or below. A negative
	 * value heals, but only when entityType is 2. For other types it changes nothing.
	 */
	public final boolean useStamina(final int to, final int hight, final int low) {

		if (1 ==  entityType) {

			Unit2 cha = (Unit2) this;

			if (this ==  SyncWorker.getPlayer()) {

				// While the player's cursor is paused, nothing is applied and the call returns
				// false.
				if ( app.roms.core.World.cursor.paused){
					return false;
				}
				((Unit2) this).checkRepair(to);
			}

			// Under buff 75, the action is cancelled while the linked player stays within range.
			// Otherwise the link is cancelled and buff 75 is queued again.
			if (cha.hasBuff(75) && cha.kind != 13)
			{
				final Unit2 c = app.roms.core.World.findPlayer(cha.bonusBs);
				final int v = this.getEffectValue(75);
				if (c != null && this.isInRangeOf(v, c))
					return false;
				app.roms.core.World.game.sendCancel(cha.bonusBs);
				queueAction(75, 0, 0);
			}

			if (cha == SyncWorker.getPlayer()
					&& 0 < to
					&&  0 < hight
					&&  0 < low
					) {

				final int temp = cha.getUpgradeLevel(666);
				if (0 < temp) {

					if (SkillTable.isGroupG(hight)){
						// The level used is the smaller of the upgrade level and low.
						final int leve = temp >= low ? low : temp;
						if ( cha.setCell(hight, leve))
						{
							app.roms.core.World.game.sendSkillUse((short) hight, (short) leve);
						}
					}

				}
			}
		}

		final int temp9 = maxHp;
		// The remaining amount is maxHp minus damage taken plus amount healed. It is compared
		// before and after the change.
		final int oldNH = temp9 - damageTaken + healedAmount;

		if (to < 0) {

			if ( entityType ==  2) {
				healedAmount -= to;
			}
		} else {
			damageTaken += to;
		}
		final int newNH = temp9 - damageTaken + healedAmount;

		/* 由存活变为归零时返回 true */
		return oldNH > 0 && newNH <= 0;
	}

	public final boolean isWithinRange(final int skillId, final Entity o) {
		// The skill id is 1-based here, so skill 1 reads entry 0. Range is the Chebyshev tile
		// distance, where a diagonal step counts as 1.
		return SkillTable.hitCounts[skillId - 1] >= PathFinder
				.chebyshevDistance(getTileX(), getTileY(), o.getTileX(),
						o.getTileY());
	}

	public final boolean isInRangeOf(final int skillId, final Unit o) {

		final int r = this.getModifiedValue(273, skillId);
		return PathFinder.chebyshevDistance(o.getTileX(), o.getTileY(), getTileX(), getTileY()) <= r;
	}

	/**
	 * A player can target itself only while its life is above zero. Other players need PvP to be
	 * allowed and must not have buff 129. A BattleUnit whose template has flag 0x20 set cannot be
	 * targeted. Any other entity type is rejected.
	 */
	public final boolean canTarget(final Entity entity) {

		if (entity.entityType ==  1) {

			Unit2 cha = (Unit2) entity;

			if (cha == this) {
				if (cha.getLife() <= 0) {
					return false;
				}
			}
			else if ( !app.roms.core.World.cursor.allowsPvp()) {

				return false;
			}
			else if (cha.hasBuff(129)) {
				return false;
			}
		}
		else if (entity.entityType ==  2) {
			if ((BattleUnit.getTemplate(((BattleUnit) entity).typeId).flags & 0x20)
					 > 0) {

				return false;
			}
		}
		else {
			return false;
		}

		return true;
	}

	public final boolean tryCast(final Unit who, final int intSkill,
			final int levelBit) {

		final SkillData skill = SkillTable.getSkill(intSkill);

		final int whoAttack = who.getAttack();
		final int selfAttack = getAttack();

		// This is the success chance in percent. For example, an attack difference of 10 at
		// levelBit 2 gives 10/5 + 10 + 5 = 17%.
		int agi = (whoAttack - selfAttack) / 5 + levelBit * 5 + 5;

		// This is the duration in ms. With the same numbers it is (10/2 + 90) * 1000 = 95000.
		final int ms_time = ((whoAttack - selfAttack) / 2 + (levelBit * 15 + 60)) * 1000;

		agi = app.roms.game.Game.random.nextInt(100) < agi ? 1 : 0;

		if (0 == agi) {
			return false;
		}

		int theEffect, theEffect2;
		int effect_kind;

		if (667 == intSkill) {
			effect_kind = 1;
			theEffect2 = 82;
			theEffect = 125;
		}

		else if (668 == intSkill) {
			theEffect = 126;
			effect_kind = 16;
			theEffect2 = 83;
		}

		else if (669 == intSkill) {
			theEffect = 127;
			effect_kind = 64;
			theEffect2 = 84;
		}

		else if (670 == intSkill) {
			effect_kind = 8;
			theEffect2 = 85;
			theEffect = 128;
		}

		else {
			// Skills other than 667 to 670 use effect 0 and kind 0.
			theEffect2 = 0;
			theEffect = 0;
			effect_kind = 0;
		}

		if ( entityType == 1) {

			// A player cast succeeds only for the local player, and only when checkState accepts
			// the effect kind.
			if (this !=  SyncWorker.getPlayer()
					||
					!((Unit2) this).checkState(effect_kind,
							true
							)) {

				return false;
			}
		}

		else if ( entityType ==  2) {
			// A BattleUnit that already has either related buff rejects the cast.
			if (hasBuff(theEffect) || hasBuff(theEffect2)) {

				return false;
			}

			this.applyAction(skill.rangeMin, position);

			app.roms.core.World.game.sendEffect(entityType, unitId, skill.rangeMin, 1);
		}

		this.queueAction(theEffect, 1, ms_time);

		app.roms.game.Game.post( 8 );

		return true;
	}

	protected abstract int getAttack();

	protected abstract int getMagic();

	protected abstract int getLuck();

	protected abstract int getSpeed();

	protected abstract int getDefense();

	protected abstract int getMagicDefense();

	protected abstract int getTotalLife();

	public abstract int getSpirit();

	protected abstract int getTotalStamina();

	public abstract int getBodyEquip();

	protected abstract int getHeartEquip();

	protected abstract int getHandEquip();

	protected abstract int getAccessory();

	protected final int getPhysicalAttack() {
		return getPower(0);
	}

	/** 在最小值与最大值之间随机取值 **/
	protected final int rollDamage() {

		boolean criL = false;
		{
			if (this.entityType == 1) {

				if ((Unit2) this == SyncWorker.getPlayer()) {

					Item it = Unit2.frenzyAllies(8);
					if (it != null) {

						/* 装备 2275 时按品质决定 criL */
						if ( 2275 == it.getItemId()) {
							// With item 2275 equipped, the crit chance grows with quality. Quality
							// up to 4 gives 3%, quality 5 gives 4%, quality 7 gives 6%, and
							// quality 8 gives 3 + 4 + 1 = 8%.
							int zhenFen = 3;
							final int levenL = it.getQuality();
							if (5 <= levenL) {
								zhenFen += (levenL - 4);
							}
							if (8 <= levenL) {
								zhenFen += (levenL - 7);
							}
							criL = app.roms.game.Game.random.nextInt(100) < zhenFen;
						}
					}
				}
			}
		}

		final int L =  getMinDamage(
				criL
				);
		int  H = getMaxDamage(
				criL
				) ;

		final int c = H - L;
		if (0 < c )
		{
			// This picks a value from L to H inclusive. When H is not above L, the max damage is
			// returned unchanged.
			H = app.roms.game.Game.random.nextInt( 1 + c  ) + L;
		}

		return H;
	}

	protected final int getCurrentDefense() {
		int defense = getDefense();
		int rate = 0;
		if (getEffectValue(2) > 0) {
			rate = 0 - 25;
		}
		// Effect 2 adds 25% and effect 3 adds another 25%. For example, defense 100 with both
		// becomes 100 - (-50) * 100 / 100 = 150, and with only effect 3 it becomes 125.
		int result = defense - (getEffectValue(3) > 0 ? rate - 25 : rate) * defense / 100;
		// Buff 65 overrides the whole result with a fixed 90.
		return hasBuff(65) ? 90 : result;
	}

	protected final int getBonus() {
		// The bonus applies only when unwise is set, barrierAll is positive and spirit is 3. It is
		// then 10 per point of barrierAll.
		return unwise && barrierAll > 0 && getSpirit() == 3 ? barrierAll * 10 : 0;
	}

	/** 清除已失效的目标 **/
	protected final void pruneTargets() {
		// A target is kept only while it exists, is active, has maxHp above zero, is in
		// actionState 3 and is owned by this unit.
		for (int index = 0; index < 10; index++) {

			short type = targetTypes[index];
			short id =  targetIds[index];

			if (0 == type) continue;

			Unit target = (Unit) app.roms.core.World.getUnit(type, id);

			if (target == null) {

				removeQueuedEntry(type, id);
			}
			else if (!target.isActive()) {

				removeQueuedEntry(type, id);
			}
			else if ( target.maxHp <= 0) {

				removeQueuedEntry(type, id);
			}
			else if (target.actionState != 3) {

				removeQueuedEntry(type, id);
			}
			/*
			 * 目标的所属单位不是自己
			 */
			else {

				boolean flag2 =
						target.ownerType == entityType
						&&
						target.ownerId == unitId;

				if (false == flag2) {
						removeQueuedEntry(type, id);
				}
			}
		}
	}

	protected final boolean hasTargets() {
		for (int i = 0; i < 10; i++) {
			if (0 != targetTypes[i]) {
				return true;
			}
		}
		return false;
	}

	protected final void clearEffects() {

		for (int index = 0; index < 10; index++) {

			if (zhuangTai[index] != null){
				this.zhuangTai[index] = null;
			}
		}
		this.effectHead = 0;
		this.effectCount = 0;
	}

	protected final void removeFinishedEffects() {

		int count = this.effectCount;
		int head = this.effectHead;
		for (int i = 0; i < count; i++) {

			// The head moves forward only when the finished slot is the current head. Finished
			// slots further along are set to null but still count until the head reaches them.
			int index = (head + i) % 10;

			if (zhuangTai[index] != null && zhuangTai[index].isFinished() ){
				zhuangTai[index] = null;

				/* 队首已结束时前移队首 */
				if (index == this.effectHead){
					this.effectHead = ( this.effectHead + 1) % 10;
					this.effectCount--;
				}
			}
		}

	}

	protected final void updateHitDisplays() {

		for (int index = 0; index < 10; index++) {

			if (displayModes[index] > 0) {

				if (displayTimers[index] == 0) {

					Unit target = displayTargets[index];

					// Mode 1 plays an effect at the target, mode 2 shows a number and mode 3 shows
					// a message. Each mode fires only when its timer is back at 0.
					if (displayModes[index] == 1) {

						applyAction(displayEffectIds[index], target.position);
					}
					else if (displayModes[index] == 2) {

						int h = displayDamage[index];
						int color = this.highlightColor();
						/* 最后一次显示 */
						if (displayRepeats[index] - 1 <= displayCounters[index]) {
							h = displayFinalDamage[index];
							color = 0xff00ffff;
						}

						target.queueEvent(h, color);
					}
					else if (displayModes[index] == 3) {
						target.showMessage(displayMessageKinds[index], displayMessageValues[index]);
					}

					// Once the repeats are used up, the slot is freed by setting its mode to 0,
					// and its timer is no longer advanced.
					if (displayRepeats[index] <= ++displayCounters[index]) {

						displayModes[index] = 0;
						continue;
					}
				}
				// The timer counts frames up to the interval and then wraps to 0, which triggers
				// the next repeat.
				if (displayIntervals[index] <= ++displayTimers[index]) {
					displayTimers[index] = 0;
				}
			}
		}
	}

	protected final void resetHitDisplays() {
		for (int index = 0; index < 10; index++) {

			displayModes[index] = 0;
			displayEffectIds[index] = 0;
			displayTargets[index] = null;
			displayDamage[index] = 0;
			displayFinalDamage[index] = 0;
			displayRepeats[index] = 0;
			displayIntervals[index] = 0;
			displayCounters[index] = 0;
			displayTimers[index] = 0;
		}
	}

	protected final void updateTrails() {

		long now = System.currentTimeMillis();

		for (int index = 0; index < 6; index++) {

			if ( trailActive[index] == false) continue;

			int insert = trailSteps[index];

			int offset = trailStepsDone[index];

			if (insert > 0) {

				for (; offset < insert; offset++) {

					// Step offset fires after offset * interval ms. Steps that are due are all
					// fired in the same pass, and the count of steps done is recorded so none
					// fires twice.
					if (trailIntervals[index] * offset < (int) (now - trailStartTimes[index])) {

						// Tile coordinates are turned into the centre of a 5-unit tile. For
						// example, tile 3 becomes 17.5.
						float frontX = trailEndX[index] * 5.0F + 2.5F;
						float frontZ = trailEndZ[index] * 5.0F + 2.5F;
						float insertX = trailStartX[index] * 5.0F + 2.5F;
						float insertZ = trailStartZ[index] * 5.0F + 2.5F;

						app.roms.scene.Vector3 point = new app.roms.scene.Vector3(
								(frontX - insertX) * offset / insert + insertX, 0.0F,
								(frontZ - insertZ) * offset / insert + insertZ);
						point.y = app.roms.core.World.cursor.getHeight(point.x, point.z);

						applyTrailAction(trailStepEffects[index], point, trailStepParams[index]);

						trailStepsDone[index] = offset + 1;
					}
				}

				// After the end time, the end effect plays at the end tile and the trail slot is
				// cleared. This happens even if some steps did not fire.
				if (trailEndTimes[index] < now) {

					app.roms.scene.Vector3 point = new app.roms.scene.Vector3
						( trailEndX[index] * 5.0F + 2.5F , 0.0F , trailEndZ[index] * 5.0F + 2.5F );
					point.y = app.roms.core.World.cursor.getHeight(point.x, point.z);

					applyAction( trailEndEffects[index] ,
							point
							);

					clearTrail(index);
				}

			}
		}

	}

	protected final void clearTrails() {
		for (int index = 0; index < 6; index++) {
			clearTrail(index);

		}
	}

	protected final boolean hasPendingFlag() {
		for (int index = 0; index < 5; index++) {

			if (pendingFlags[index]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first hit whose state is 1, or -1 when no hit is in that state.
	 */
	protected final int findActiveHit() {

		for (int i = 0; i < hitQueueSize; i++) {

			if (bi_ei_lie_biao_II_BuffType[i] == 1) {
				return i;
			}
		}
		return -1;
	}

	public final void clearHits() {

		for (int index = 0; index < 20; index++) {

			bi_ei_lie_biao_Id[index] = 0;
			buff_time[index] = 0;
			bi_ei_Logical[index] = null;
			bi_ei_lie_biao_Type[index] = 0;
			bi_ei_lie_biao_Params[index] = 0;
			bi_ei_lie_biao_Data[index] = 0;
			bi_ei_lie_biao_BuffType[index] = 0;
			bi_ei_lie_biao_II_BuffType[index] = 0;
			bi_ei_lie_biao_ReAction[index] = 0;
		}

		hitQueueSize = 0;
	}

	protected abstract int getHoldFrames();

	protected final int findActiveDelayed() {
		for (int i = 0; i < delayedCount; i++) {

			if (delayedState[i] == 1) {
				return i;
			}
		}
		return -1;
	}

	protected final void clearDelayed() {

		for (int index = 0; index < 20; index++) {

			delayedTime[index] = 0;
			delayedValue[index] = 0;
			delayedParam[index] = 0;
			delayedKind[index] = 0;
			delayedRefresh[index] = false;
			delayedState[index] = 0;
			delayedFrames[index] = 0;
			delayedSource[index] = null;
		}
		delayedCount = 0;
	}

	/**
	 * Removes the first count - 1 entries from the front, which leaves the last queued entry in
	 * place. It returns true in every case.
	 */
	public final boolean flushDelayed() {

		int count = this.delayedCount;
		for (int i = 0; i < count - 1; i++) {

			removeDelayed(0);
		}
		return true;
	}

	/**
	 * 执行延迟队列:
	 * 先移除已结束的项,再启动到时的项并处理进行中的项。
	 */
	protected final void updateDelayed() {
		// Done entries (state 2) are removed first. After a removal the same index is checked
		// again instead of moving on.
		int index = 0;
		while (index < delayedCount) {

			if ( delayedState[index] == 2) {
				if (removeDelayed(index)) {
					continue;
				}
			}
			index++;
		}

		long time = System.currentTimeMillis();
		for (index = 0; index < delayedCount; index++)
		{
			// State 0 waits until its start time, state 1 is running and state 2 is finished.
			if ( delayedState[index] == 0) {

				if (delayedTime[index] <= time)
				{
					delayedState[index] = 1;
					delayedFrames[index] = 0;
				}
			}
			else if ( delayedState[index] == 1) {
				// The entry's action fires only on its first running frame. Kind 0 shows a
				// message, kind 1 shows the source's state dialog and kind 2 shows dialog 5006.
				if (delayedFrames[index] == 0) {

					byte kind = delayedKind[index];
					boolean line = delayedRefresh[index];
					Unit sender = delayedSource[index];

					if (kind == 0) {
						showMessage(delayedParam[index], delayedValue[index]);

						requestRefresh(
								delayedValue[index] > 0);
					}
					else if (kind == 1) {
						// Kind 1 calls on the source unit, so it needs a non-null source.
						sender.showStateDialog();
					}
					else if (kind == 2) {
						showDialog5006();
					}
					if(line){

						showOtherDialog();
					}
				}

				// The entry stays running for getHoldFrames frames and is then marked done, to be
				// removed on the next update.
				if (getHoldFrames() <= ++delayedFrames[index]) {
					delayedState[index] = 2;
					delayedFrames[index] = 0;
				}
			}
		}
	}
}
