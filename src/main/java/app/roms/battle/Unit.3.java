package app.roms.battle;

import app.roms.core.App;
import app.roms.game.GameScene;
import app.roms.scene.MathUtils;
import app.roms.scene.Vector3;

public abstract class Unit extends Entity {
    private static boolean[] pendingUsed = new boolean[5];
    private static int[] pendingSpellId = new int[5];
    private static int[] pendingX = new int[5];
    private static int[] pendingY = new int[5];
    private static Unit[] pendingTarget = new Unit[5];
    private static int[] pendingDelay = new int[5];
    private static int[] pendingElapsed = new int[5];
    private static Walker[] pendingEffect = new Walker[5];
    private static boolean[] slotUsed = new boolean[5];
    private static int[] slotTimes = new int[5];
    private static Vector3[] slotSounds = new Vector3[5];
    private static int[] slotOffsets = new int[5];
    private static int[] slotTicks = new int[5];
    private static Vector3[] slotEffects = new Vector3[5];
    private static int[] slotDirections = new int[5];
    protected static final int[] animationFrames =
            new int[]{0x60, 0x65, 0x6F, 0x70, 0x71, 0x72, 0x73, 0x74};

    protected static int baseMana;
    protected static int baseAttack3;
    protected static int activeEffectCount;
    protected static int armorStat;
    protected static int accuracyBase;
    protected static int armorBase;
    protected static int accuracyPenalty;
    private static long lastActionTime2;

    public SpriteData stats = new SpriteData();
    protected int[] slotIds = new int[20];
    protected int tileX;
    protected int tileY;
    protected boolean canMove;
    protected boolean canAttack;
    private boolean[] flags = new boolean[7];
    protected int hitKind;
    protected int defenseBonus;
    protected int attackBonus;
    protected boolean stunned;
    public int targetId;
    public int targetSide;
    protected int homeX;
    protected int homeY;
    protected int actionState;
    private int comboCount;
    protected int linkRequestId;
    protected int linkedPlayerId;
    private int animationStep;
    private int mana;
    private int maxMana;
    private boolean busy;
    private int sustainedSkillId;
    private int sustainedSkillLevel;
    protected int damage;
    protected int shownDamage;
    protected int resultCode;
    protected int animationSpeed = 2;

    protected static void tickPendingEffects(int dt) {
        for (int i = 0; i < 5; i++) {
            if (pendingUsed[i] && pendingTarget[i] != null && pendingEffect[i] != null) {
                pendingElapsed[i] += dt;
                if (pendingElapsed[i] < pendingDelay[i]) {
                    // Tile coordinates become world coordinates at the tile centre: tile 3 maps to
                    // 3 * 5 + 2.5 = 17.5.
                    float fromX = pendingX[i] * 5.0f + 2.5f;
                    float fromZ = pendingY[i] * 5.0f + 2.5f;
                    float toX = pendingTarget[i].getTileX() * 5.0f + 2.5f;
                    float toZ = pendingTarget[i].getTileY() * 5.0f + 2.5f;
                    // t runs from 0 up to just under 1 while the delay lasts; a zero delay gives t
                    // = 0 instead of dividing by zero.
                    float t = pendingDelay[i] > 0 ? pendingElapsed[i] / (float) pendingDelay[i] : 0.0f;
                    Vector3 pos = new Vector3(fromX + (toX - fromX) * t, 0.0f, fromZ + (toZ - fromZ) * t);
                    // Only x and z are interpolated; the height is taken from the terrain at each
                    // step so the effect follows the ground.
                    pos.y = GameScene.cursor.heightAt(pos.x, pos.z);
                    pendingEffect[i].setPosition(pos);
                } else {
                    // Once the delay has passed, the effect snaps onto the target and the whole
                    // slot is cleared so it can be reused.
                    pendingEffect[i].setPosition(pendingTarget[i].position);
                    pendingSpellId[i] = 0;
                    pendingX[i] = 0;
                    pendingY[i] = 0;
                    pendingTarget[i] = null;
                    pendingDelay[i] = 0;
                    pendingElapsed[i] = 0;
                    pendingEffect[i] = null;
                    pendingUsed[i] = false;
                }
            }
        }
    }

    private void castStanceSkill(int skillId, int level) {
        SkillData data = Skills.get(skillId);
        SkillData effectData = Skills.get(skillId);
        playEffect(effectData.effectId, position);
        GameScene.game.sendEffect(side, id, effectData.effectId, 1);
        App.playSound(9);
        // data.values is indexed from level 1, so level must be at least 1.
        addStatus(74, level, data.values[level - 1]);
        markSkillUsed(271);
    }

    /** Skill 565: the hit is multiplied by the player's charges, which are then consumed. */
    private void castChargeStrike(int level, Unit target) {
        if (side == 1) {
            PlayerUnit player = (PlayerUnit) this;
            int charges = player.getChargeCount();
            if (charges > 0) {
                Unit victim;
                if (hasStatus(68)) {
                    int linkLevel = ((PlayerUnit) this).getSkillLevel(568);
                    // Under status 68 the strike only goes ahead at status level 2 with skill 568
                    // at level 5 or more; otherwise the skill is still marked used and finished
                    // without a hit.
                    if (getStatusLevel(68) != 2 || linkLevel < 5) {
                        markSkillUsed(565);
                        finishSkill(565, 10, target);
                        App.playSound(10);
                        return;
                    }
                    if (targetId >= 0) {
                        victim = (Unit) GameScene.findUnit(targetSide, targetId);
                        if (victim == null) {
                            markSkillUsed(565);
                            finishSkill(565, 10, target);
                            App.playSound(10);
                            return;
                        }
                        // Status 68 is re-added on both this unit and the linked victim before the
                        // hit lands.
                        addStatus(68, 0, 0);
                        victim.addStatus(68, 0, 0);
                    } else {
                        victim = target;
                    }
                } else {
                    victim = target;
                }
                if (charges >= level) {
                    charges = level;
                }
                // Milliseconds since the game's start time, sent with both the attack and its
                // result so the two can be matched.
                int time = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
                GameScene.game.sendAttack(time, side, id, victim.side, victim.id, 565, level, 0, 0, 0);
                computeSkillDamage(victim, 565, level, getSkillPower(565, level), 0);
                // The charge multiplier is applied after computeSkillDamage, so resultCode,
                // hitKind and shownDamage still describe a single hit.
                damage *= charges;
                if (damage > 0) {
                    victim.onAttacked();
                    if (dealDamage(this, victim, damage, 565, level)) {
                        onTargetKilled();
                        gainKillReward();
                    }
                    resolveHitEffects(this, victim);
                    updateAggro(this, victim);
                }
                GameScene.game.sendAttackResult(time, side, id, victim.side, victim.id, resultCode, 565, level, 0,
                        false, shownDamage, damage, hitKind, true);
                // Charges are consumed whenever the strike is sent, even when the damage came out
                // as zero.
                player.consumeCharges(charges);
                showDamage(victim, -16711681, shownDamage, 565);
            }
        }
        // Every path, including having no charges or not being a player, ends by marking 565 used
        // and finishing it.
        markSkillUsed(565);
        finishSkill(565, 10, target);
        App.playSound(10);
    }

    public static boolean rejectSkill() {
        GameScene.messageLog.show("\u73fe\u5728\u3053\u306e\u30b9\u30ad\u30eb\u306f\u4f7f\u7528\u3067\u304d\u307e\u305b\u3093\u3002");
        return false;
    }

    /** Moves each active slot effect along a fixed 15-frame path around its origin. */
    protected static void tickSlotEffects(int dt) {
        for (int i = 0; i < 5; i++) {
            if (slotUsed[i]) {
                if (slotTimes[i] == 0) {
                    int frame = slotOffsets[i];
                    Vector3 pos = slotEffects[i];
                    // The table values are offsets from the origin stored in slotSounds, not
                    // absolute positions.
                    float baseX = slotSounds[i].x;
                    float x = (new float[]{20.0F, 10.0F, 3.0F, 0.0F, -1.5F, -4.0F, -7.5F, -11.5F, -14.5F, -17.0F,
                            -20.5F, -24.0F, -27.5F, -31.0F, -34.5F})[frame] + baseX;
                    float baseY = slotSounds[i].y;
                    float y = (new float[]{10.0F, 7.0F, 4.0F, 1.0F, 2.0F, 4.0F, 6.0F, 8.0F, 11.0F, 15.0F, 17.0F, 18.0F,
                            19.0F, 19.0F, 19.0F})[frame] + baseY;
                    float baseZ = slotSounds[i].z;
                    pos.set(x, y,
                            (new float[]{-15.0F, -10.0F, -5.0F, 0.0F, 2.0F, 4.0F, 6.0F, 8.0F, 11.0F, 15.0F, 20.0F,
                            25.0F, 30.0F, 35.0F, 40.0F})[frame] + baseZ);
                    slotDirections[i] = (new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0})[frame];
                }
                slotTicks[i] += dt;
                slotOffsets[i]++;
                // slotTimes is zero here, so writing it again only keeps every field of the
                // released slot at its empty value.
                if (slotTimes[i] == 0 && 15 <= slotOffsets[i]) {
                    slotTimes[i] = 0;
                    slotSounds[i] = null;
                    slotOffsets[i] = 0;
                    slotTicks[i] = 0;
                    slotEffects[i] = null;
                    slotUsed[i] = false;
                }
            }
        }
    }

    /** Hits every non-friendly unit on the tiles around this unit. */
    private void castAreaSkill(int skillId, int level) {
        playSkillEffects(skillId, 9);
        markSkillUsed(skillId);
        if (hasStatus(6)) {
            addStatus(6, 0, 0);
        }
        int time = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
        short actionId;
        if (side == 1) {
            actionId = (short) ((PlayerUnit) this).getActionId();
            sendActionPacket(System.currentTimeMillis(), (short) ((PlayerUnit) this).getActionId(), (short) skillId,
                    (byte) level, (short) getTileX(), (short) getTileY(), null);
        } else {
            actionId = 0;
        }
        GameScene.game.sendAttack(time, side, this.id, 0, 0, skillId, level, actionId, 0, 0);
        HashIndex index = GameScene.cursor.walker;
        int slot = getListSlot();
        int x = getTileX();
        int y = getTileY();
        int it = index.allocate();
        Unit unit = (Unit) index.findEntry(it, slot);
        while (unit != null) {
            // A monster caster only hits the local player; every other unit is skipped.
            if (side == 2 && unit != Players.getLocal()) {
                // Each skip must fetch the next entry before continuing, or the loop would spin on
                // the same unit forever.
                unit = (Unit) index.findEntry(it, slot);
                continue;
            }
            if (!unit.isAvailable()) {
                unit = (Unit) index.findEntry(it, slot);
                continue;
            }
            if (isFriendly(unit, 0)) {
                unit = (Unit) index.findEntry(it, slot);
                continue;
            }
            int dx = unit.getTileX() - x;
            int dy = unit.getTileY() - y;
            // Chebyshev distance of at most 1 means the 3x3 block centred on the caster, including
            // the caster's own tile.
            if (1 >= MathUtils.absInt(dx) && 1 >= MathUtils.absInt(dy)) {
                computeSkillDamage(unit, skillId, level, 0, 0);
                // Damage is shown for every unit in range, even when it comes out as zero, and the
                // attack result below is also sent for each of them.
                showDamage(unit, getDamageColor(), shownDamage, skillId);
                if (damage > 0) {
                    unit.onAttacked();
                    if (dealDamage(this, unit, damage, skillId, level)) {
                        onTargetKilled();
                        gainKillReward();
                    }
                    resolveHitEffects(this, unit);
                    updateAggro(this, unit);
                    applyLifeSteal(this, unit);
                    applyManaSteal(this, unit);
                    // Chance is in hundredths of a percent out of 10000: level 1 gives 13 * 100 =
                    // 1300 (13%), level 5 gives 25%.
                    int chance = ((level - 1) * 3 + 13) * 100;
                    int roll = App.random.nextInt(10000);
                    // The two status rolls are independent, and each is skipped when its adjusted
                    // duration is zero or less.
                    int firstChance = statusChance(chance, unit);
                    int firstDuration = statusDuration(5000, unit);
                    if (firstDuration > 0 && roll < firstChance) {
                        unit.addStatus(1, 1, firstDuration);
                    }
                    int secondRoll = App.random.nextInt(10000);
                    int secondChance = secondaryChance(chance, unit);
                    int secondDuration = secondaryDuration(unit);
                    if (secondDuration > 0 && secondRoll < secondChance) {
                        unit.addStatus(24, 1, secondDuration);
                    }
                }
                GameScene.game.sendAttackResult(time, side, this.id, unit.side, unit.id, resultCode, skillId, level, 0,
                        false, shownDamage, damage, hitKind, true);
                unit = (Unit) index.findEntry(it, slot);
                continue;
            }
            unit = (Unit) index.findEntry(it, slot);
        }
        // The iterator taken from allocate must be released once the walk ends.
        index.release(it);
    }

    private void castManaDrain(int skillId, Unit target) {
        if (side == 1) {
            markSkillUsed(skillId);
            if (target.side == 1) {
                if (target == Players.getLocal()) {
                    // Each charge is worth 7 mana, capped at the missing mana: with 90 of 100 mana
                    // and 3 charges, 21 becomes 10.
                    int amount = ((PlayerUnit) this).getChargeCount() * 7;
                    int mana = this.mana;
                    if (this.maxMana - mana < amount) {
                        amount = this.maxMana - mana;
                    }
                    ((PlayerUnit) this).addMana(amount);
                    showNumber(amount, -65536);
                    ((PlayerUnit) this).consumeCharges(((PlayerUnit) this).getChargeCount());
                    playSkillAnimation(skillId);
                } else if (GameScene.cursor.isPvp()) {
                    GameScene.game.sendPlayerSkill(((PlayerUnit) this).getPlayerId(),
                            ((PlayerUnit) target).getPlayerId(), skillId, 1);
                }
            } else if (target.side == 2 && target.side == 2 && side == 1) {
                MonsterTemplate template = MonsterUnit.getTemplate(((MonsterUnit) target).templateId);
                int result;
                // Monsters with flag 0x20 can never be drained.
                if ((template.flags & 0x20) == 0) {
                    int gain = template.level * 2;
                    // 2000 out of 10000 is a 20% chance; the gain is twice the monster's level,
                    // capped at the missing mana.
                    if (App.random.nextInt(10000) < 2000) {
                        int mana = this.mana;
                        int maxMana = this.maxMana;
                        restoreMana(maxMana - mana < gain ? maxMana - mana : gain);
                        target.onAttacked();
                        resolveHitEffects(this, target);
                        updateAggro(this, target);
                        playSkillAnimation(562);
                        result = 1;
                    } else {
                        result = 0;
                    }
                } else {
                    result = 0;
                }
                // Any failed drain on a monster shows the same failure message.
                if (result == 0) {
                    GameScene.messageLog.show("\u6c17\u596a\u5931\u6557");
                }
            }
        }
    }

    private void playSkillEffects(int skillId, int sound) {
        SkillData data = Skills.get(skillId);
        if (data.effectId > 0) {
            playEffect(data.effectId, position);
            GameScene.game.sendEffect(side, id, data.effectId, 1);
        }
        if (data.secondEffectId > 0) {
            playEffect(data.secondEffectId, position);
            GameScene.game.sendEffect(side, id, data.secondEffectId, 1);
        }
        if (sound > 0) {
            App.playSound(sound);
        }
    }

    private void requestPartySkill(int skillId, Unit target) {
        // A skill request is sent only to a player outside the caster's party who can receive this
        // skill.
        if (side == 1 && target.side == 1 && !((PlayerUnit) this).isPartyMember(((PlayerUnit) target).getPlayerId())
                && ((PlayerUnit) target).canReceiveSkill(skillId, target)) {
            markSkillUsed(273);
            GameScene.game.sendSkillRequest(((PlayerUnit) target).getPlayerId(), skillId);
        }
    }

    public static boolean isSlotActive(int slot) {
        return slotUsed[slot];
    }

    public static Vector3 getSlotPosition(int slot) {
        return slotEffects[slot];
    }

    /** Shout skills: the local player says a random line picked for the skill. */
    private void castShoutSkill(int skillId, int level) {
        if (this == Players.getLocal()) {
            String text;
            if (skillId == 462) {
                String[] lines = {"\u30a2\u30eb\u30df\u7f36\u306e\u4e0a\u306b\u3042\u308b\u307f\u304b\u3093\uff01",
                        "\u30b7\u30e3\u30ec\u3092\u8a00\u3046\u306e\u306f\u3084\u3081\u306a\u3057\u3083\u308c\uff01",
                        "\u30c0\u30b8\u30e3\u30ec\u3092\u8a00\u3046\u306e\u306f\u3060\u308c\u3058\u3083\uff5e\uff01",
                        "\u5e03\u56e3\u304c\u3075\u3063\u98db\u3093\u3060\uff01",
                        "\uff11\uff10\uff10\u5186\u98df\u3048\u3002\u3072\u3083\uff5e\u98df\u3048\u3093\uff01",
                        "\u30d5\u30a7\u30f3\u306e\u69d8\u5b50\u304c\u30d5\u30a7\u30f3\u3060\uff01",
                        "\u30af\u30e2\u3092\u98df\u3079\u308b\u3068\u30b9\u30c3\u30d1\u30a4\u30c0\u30fc\uff01",
                        "\u30ed\u30c3\u30ab\u30fc\u3068\u8e0a\u308d\u3063\u304b\u30fc",
                        "\u30c0\u30f3\u30b5\u30fc\u304c\u6bb5\u5dee\u3067\u8ee2\u3093\u3060\u3093\u3055\u30fc",
                        "\u30db\u30fc\u30c9\u306e\u5fc3\u306e\u53eb\u3073\u300c\u307f\u3001\u6c34\u30fc\uff01\u300d"};
                text = lines[App.random.nextInt(lines.length)];
            } else if (skillId == 482) {
                String[] lines = {"\u304d\u3083\u30fc\u3001\u8fd1\u5bc4\u3089\u306a\u3044\u3067\u3063!!!!",
                        "\u3046\u305d\u30fc\u3001\u4fe1\u3058\u3089\u3093\u306a\uff5e\u3044\uff01",
                        "\u79c1\u306e\u83ef\u9e97\u306a\u6280\u3092\u898b\u306a\u3055\u3044\uff01",
                        "\u3069\u3053\u898b\u3066\u308b\u306e\u3088\u3063\u3001\u30a8\u30c3\u30c1\uff01",
                        "\u5927\u5927\u5927\u5acc\u3044\u30c3!!!!!!!!!!",
                        "\u3079\u30fb\u30fb\u5225\u306b\u3042\u3093\u305f\u306e\u3053\u3068\u306a\u3093\u304b\u597d\u304d\u3058\u3083\u306a\u3044\u3093\u3060\u304b\u3089\u3063\uff01",
                        "\u5b9f\u5bb6\u306b\u5e30\u3089\u305b\u3066\u3044\u305f\u3060\u304d\u307e\u3059!!",
                        "\u30db\u30eb\u30b0\u30ec\u30f3\u306e\u3042\u307b\u30fc",
                        "\u5316\u7ca7\u304c\u843d\u3061\u3061\u3083\u3063\u305f\uff01\u898b\u306a\u3044\u3067\u30fc\u30fc\uff01\uff01",
                        "\u3069\u3044\u3066\u3069\u3044\u3066\u3001\u9045\u523b\u3057\u3061\u3083\u3046!!"};
                text = lines[App.random.nextInt(lines.length)];
            } else {
                text = null;
            }
            // For any skill other than 462 and 482 the text is null and is still sent and posted.
            GameScene.game.sendChat(0, 0, text);
            ((PlayerUnit) this).shoutText = text;
            ((PlayerUnit) this).shoutTime = System.currentTimeMillis();
            App.postChat(0, name, text, 0);
            App.postChat(4, name, text, 0);
            markSkillUsed(skillId);
            // The effect is spawned at the caster's tile with a 3000 duration.
            spawnEffect(skillId, level, null, getTileX(), getTileY(), 3000, 0, 0);
        }
    }

    private void castSkill667(int level, Unit target) {
        castChainSkill(target, 667, level);
    }

    /** Buff cast; link skills also buff a partner player at the averaged level. */
    private void castLinkedBuff(int skillId, int level) {
        if (side != 2) {
            SkillData data = Skills.get(skillId);
            int statusId = getBuffStatusId(skillId);
            if (statusId != 0) {
                PlayerUnit partner = null;
                int partnerId;
                if (Skills.isLinkSkill(skillId)) {
                    // The link fields are cleared first, so any early return below leaves no stale
                    // partner behind.
                    linkRequestId = 0;
                    linkedPlayerId = 0;
                    partnerId = findLinkPartner(skillId, level);
                    if (partnerId <= 0) {
                        return;
                    }
                    partner = GameScene.findPlayer(partnerId);
                    if (partner == null) {
                        return;
                    }
                    int partnerLevel = getPartnerSkillLevel(partner, skillId);
                    if (partnerLevel <= 0) {
                        return;
                    }
                    // Integer average of both levels: 5 and 2 give 3. Both are at least 1, so the
                    // result stays a valid index for data.values.
                    level = (partnerLevel + level) / 2;
                } else {
                    partnerId = 0;
                }
                // data.values is indexed from level 1, so level must be at least 1.
                int value = data.values[level - 1];
                addStatus(statusId, level, value);
                markSkillUsed(skillId);
                if (Skills.isLinkSkill(skillId)) {
                    // The partner's copy of the status carries level + 10, which keeps it apart
                    // from the caster's own.
                    partner.addStatus(statusId, level + 10, value);
                    GameScene.game.sendLinkTarget(partnerId);
                    GameScene.game.sendPlayerSkill(((PlayerUnit) this).getPlayerId(), partnerId, skillId, level);
                    linkedPlayerId = partnerId;
                }
                lastActionTime2 = System.currentTimeMillis();
                // Sustained and toggle skills remember the id and level they were cast with.
                if (Skills.isSustained(skillId) || Skills.isToggle(skillId)) {
                    this.sustainedSkillId = skillId;
                    this.sustainedSkillLevel = level;
                }
            }
        }
    }

    private void castSkill668(int level, Unit target) {
        castChainSkill(target, 668, level);
    }

    private void castSkill669(int level, Unit target) {
        castChainSkill(target, 669, level);
    }

    /**
     * Only the first of the 100 shortcut entries that matches the skill is updated; returns false
     * when none matches.
     */
    private static boolean updateShortcutLevel(int skillId, int level) {
        boolean found;
        for (int i = 0; i < 100; i++) {
            ShortcutEntry entry = App.shortcuts.getEntry(i);
            if (entry != null && skillId == entry.getSkillId()) {
                App.shortcuts.setLevel(i, level);
                found = true;
                return found;
            }
        }
        found = false;
        return found;
    }

    /**
     * Ratios are percentages; skills not listed get 100, plus the unit's bonus for the skill.
     */
    protected static int getSkillRatio(int skillId, int level, int count, Unit unit) {
        int ratio;
        if (skillId == 303) {
            ratio = (level - 1) * 10 + 80;
        } else if (skillId == 514) {
            ratio = 125;
        } else if (skillId == 307) {
            ratio = (level - 1) * 10 + 110;
        } else if (skillId == 310) {
            int base = (level - 1) * 10 + 80;
            if (count <= 0) {
                count = 1;
            }
            // Ceiling division spreads the ratio over count targets: base 80 over 3 gives (80 + 2)
            // / 3 = 27. A count of zero or less counts as one.
            ratio = (base + (count - 1)) / count;
        } else {
            ratio = skillId == 341 ? (level - 1) * 7 + 73
                    : skillId == 334 ? (level - 1) * 20 + 100
                    : skillId == 342 ? (level - 1) * 40 + 140
                    : skillId == 331 ? (level - 1) * 20 + 120 : skillId != 545 && skillId == 304 ? 50 : 100;
        }
        return ratio + unit.getSkillBonus(skillId);
    }

    /**
     * Result is a percentage; ids not matched below keep 100 before the attacker's bonus is added.
     */
    protected static int getSkillDamageRatio(int skillId, int level, int amount, Unit attacker, Unit target) {
        int ratio = 100;
        if (skillId == 203) {
            ratio = Skills.primaryPowers[level - 1];
        } else if (skillId == 706) {
            ratio = Skills.secondaryPowers[level - 1];
        } else if (skillId == 204) {
            ratio = (level - 1) * 20 + 120;
        } else if (skillId != 403 && skillId != 676) {
            if (skillId == 404) {
                ratio = (level - 1) * 5 + 80;
            } else if (skillId == 709) {
                // One extra percent per 800 of amount: 80000 gives 100 + 150 = 250.
                ratio = amount * 100 / 80000 + 150;
            } else if (skillId == 608) {
                ratio = 130;
            } else if (skillId == 634) {
                ratio = (level - 1) * 5 + 55;
            } else if (skillId == 635) {
                ratio = (level - 1) * 20 + 120;
            } else if (skillId == 233) {
                ratio = (level - 1) * 10 + 110;
            } else if (skillId == 234) {
                ratio = (level - 1) * 20 + 120;
            } else if (skillId == 235) {
                // Higher levels need a combo stage, and earlier stages get a bonus.
                int stage = getComboStage(attacker, target);
                // Levels outside 1..10 give a ratio of 0.
                if (level > 0 && 10 >= level) {
                    // Each level band needs its own stage; lower stages earn growing bonuses.
                    // Level 10 starts at 300, and stage 1 gives 300 + 150 + 75 + 37 = 562 after
                    // integer division.
                    ratio = level * 20 + 100;
                    if (level <= 3) {
                        if (stage != 1) {
                            ratio = 0;
                        }
                    } else if (level <= 6) {
                        if (stage == 1) {
                            // Level 5 at stage 1: 200 + 100 = 300.
                            ratio = ratio / 2 + ratio;
                        } else if (stage != 2) {
                            ratio = 0;
                        }
                    } else if (level <= 9) {
                        if (stage == 1) {
                            ratio = ratio / 2 + ratio + ratio / 4;
                        } else if (stage == 2) {
                            ratio = ratio / 2 + ratio;
                        } else if (stage != 3) {
                            ratio = 0;
                        }
                    } else if (level == 10) {
                        if (stage == 1) {
                            ratio = ratio / 2 + ratio + ratio / 4 + ratio / 8;
                        } else if (stage == 2) {
                            ratio = ratio / 2 + ratio + ratio / 4;
                        } else if (stage == 3) {
                            ratio = ratio / 2 + ratio;
                        } else if (stage != 4) {
                            ratio = 0;
                        }
                    } else {
                        ratio = 0;
                    }
                } else {
                    ratio = 0;
                }
            } else if (skillId == 236) {
                ratio = (level - 1) * 50 + 150;
            } else if (skillId == 239) {
                ratio = level * 40 + 100;
            } else if (skillId == 447) {
                ratio = 150;
            } else if (skillId != 800 && skillId != 801 && skillId != 802 && skillId != 803 && skillId != 810
                    && skillId != 811 && skillId != 812 && skillId != 813 && skillId != 814) {
                if (skillId == 565) {
                    ratio = (level - 1) * 50 + 150;
                } else if (skillId == 570) {
                    ratio = (level - 1) * 20 + 120;
                } else if (skillId == 571) {
                    ratio = (level - 1) * 50 + 200;
                } else if (skillId == 572) {
                    ratio = (level - 1) * 60 + 300;
                } else if (skillId == 566) {
                    // Scales with the attacker's current mana: 20 mana gives (20 + 80) * 10 =
                    // 1000.
                    ratio = (attacker.mana + 80) * 10;
                } else if (skillId == 577) {
                    ratio = 300;
                } else if (skillId == 564) {
                    ratio = (level - 1) * 75 + 175;
                } else if (skillId == 266) {
                    ratio = (level - 1) * 35 + 135;
                } else if (skillId == 269) {
                    ratio = (level - 1) * 20 + 120;
                } else if (skillId != 464 && skillId != 484) {
                    if (skillId == 664) {
                        ratio = (level - 1) * 40 + 140;
                    } else if (skillId == 663) {
                        int base = (level - 1) * 40 + 340;
                        // Players of job 11 get half the ratio: level 1 gives 340 * 50 / 100 =
                        // 170.
                        ratio = (attacker.side == 1 && ((PlayerUnit) attacker).getJobId() == 11 ? 1 : 0) != 0
                                ? base * 50 / 100 : base;
                    } else if (skillId == 665) {
                        ratio = (level - 1) * 30 + 130;
                    }
                } else {
                    ratio = (level - 1) * 40 + 100;
                }
            } else {
                // Skills 800..803 and 810..814 share one curve: level 3 gives 300.
                ratio = (level - 1) * 100 + 100;
            }
        } else {
            // Skills 403 and 676 share this curve: level 4 gives 130.
            ratio = (level - 1) * 10 + 100;
        }
        return ratio + attacker.getSkillBonus(skillId);
    }
}
