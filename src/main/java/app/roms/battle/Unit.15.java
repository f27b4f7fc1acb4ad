package app.roms.battle;

import app.roms.game.Game;
import app.roms.game.GameScene;
import app.roms.view.map.MapView;

/**
 * Battle unit holding per-turn area-effect state: collectTargets fills up to 10 overlapping area
 * spells, and applyQueuedAction resolves only the first of them.
 */
public abstract class Unit extends Entity {
    protected static int globalMode;
    protected static int globalPhase;
    protected static int globalStep;
    protected static int globalIndex;
    protected static int globalOffset;
    protected static int globalLimit;
    protected static int globalCount;
    protected static int globalTimer;
    protected static int globalLevel;
    protected static int globalFlags;
    protected static final int[] animationFrames = {96, 101, 111, 112, 113, 114, 115, 116};
    protected int absorbedDamage;
    protected int attackFrame;
    protected int damageTaken;
    protected int attackRange;
    protected boolean canAttack;
    protected int gridX;
    protected int gridY;
    protected boolean knockedBack;
    protected int attackDirection;
    protected int energy2b;
    protected int damageTaken2;
    private int attackDelay;
    private int energy2;
    private int maxHp;
    private int gridX2;
    private int gridY2;
    private boolean hasMoved;
    private int pendingMode;
    private int hitCount;
    private boolean actedThisTurn;
    private int comboCount;
    private int attack;
    private int targetCount;
    private boolean active;
    private boolean done;
    private int activeSkill;
    protected int animationId;
    protected int attackRange2;
    protected int hitEffect;
    protected int attackSource;
    public SpriteData stats = new SpriteData();
    private boolean[] flags = new boolean[7];
    protected int maxActions = 2;
    /**
     * targets, targetDx and targetDy are parallel arrays indexed 0..targetCount-1; capacity 10
     * matches the cap checked in collectTargets.
     */
    private AreaSpell[] targets = new AreaSpell[10];
    private int[] targetDx = new int[10];
    private int[] targetDy = new int[10];
    private boolean disabled = false;
    protected boolean hasBonusA = false;
    protected boolean hasBonusB = false;
    protected boolean hasBonusC = false;
    protected int bonusCountA = 0;
    protected int bonusCountB = 0;
    protected int bonusCountC = 0;
    protected short[] bonusStatsB = new short[6];

    /**
     * Reports the active field, which is separate from the done flag toggled by setActivated and
     * clearActivated.
     */
    public final boolean isActivated() { return active; }

    /**
     * setActivated sets done, not active; isActivated2 is the matching getter.
     */
    protected final void setActivated() { done = true; }
    protected final boolean isActivated2() { return done; }
    protected final void clearActivated() { done = false; }

    /**
     * Passes maxActions through terrainModifier using the terrain of the tile at gridX, gridY, so
     * the tile there must exist.
     */
    protected final int getBaseValue() {
        Entity tile = GameScene.getTile(gridX, gridY);
        return terrainModifier(maxActions, tile.terrainType, tile.terrainLevel);
    }

    /**
     * getRange, getAttack and getDefense return activeSkill, comboCount and attack respectively;
     * the names do not match the fields, so callers get these values.
     */
    protected final int getRange() { return activeSkill; }
    public final int getAttack() { return comboCount; }
    public final int getDefense() { return attack; }
    /**
     * Clears every slot and all spell-derived flags and counts so the next collectTargets starts
     * empty; stale entries past targetCount would otherwise be resolved again.
     */
    protected final void resetTurnState() {
        for (int i = 0; i < 10; i++) {
            targets[i] = null;
            targetDx[i] = 0;
            targetDy[i] = 0;
        }
        targetCount = 0;
        disabled = false;
        hasBonusA = false;
        hasBonusB = false;
        hasBonusC = false;
        bonusCountA = 0;
        bonusCountB = 0;
        bonusCountC = 0;
    }

    /** Collect target info from registered area spells overlapping this unit. */
    protected final void collectTargets() {
        // Walks the scene's object index as a linked list from head, following slot.primary until
        // the -2 sentinel.
        HashIndex index = GameScene.cursor.objects;

        // Walk the map's object list
        int node = index.head;
        // Every path through the loop body must advance node to slot.primary, or the loop never
        // ends.
        while (node != -2) {
            SlotState slot = index.entries[node];
            // Only slots with count 8 are looked up as area spells; getUnit(8, depth) fetches the
            // spell object for that slot.
            if (slot.count == 8) {
                // Area spell - check overlap
                AreaSpell spell = (AreaSpell) GameScene.getUnit(8, slot.depth);
                if (spell != null && spell.isActive()) {
                    int spellX = spell.getCellX();
                    int spellY = spell.getCellY();
                    int unitX = getTileX();
                    int unitY = getTileY();
                    // Offsets by 3 so the unit's position maps into the spell's 7x7 tile grid
                    // centred on the spell cell; for example, a unit at (12, 5) with the spell at
                    // (10, 6) gives dx 5, dy 2.
                    int dx = unitX - spellX + 3;
                    int dy = unitY - spellY + 3;

                    if (dx >= 0 && dx < 7
                            && dy >= 0 && dy < 7) {
                        // A grid cell with a count of zero or less does not affect the unit, even
                        // inside the 7x7 box.
                        if (spell.getTileCount(dx, dy) <= 0) {
                            node = slot.primary;
                            continue;
                        }

                        // Overlaps beyond the 10th are dropped silently, along with their flag
                        // effects below.
                        if (targetCount >= 10) {
                            node = slot.primary;
                            continue;
                        }

                        // Records the spell in collection order; applyQueuedAction uses only index
                        // 0.
                        targets[targetCount] = spell;
                        targetDx[targetCount] = dx;
                        targetDy[targetCount] = dy;
                        targetCount++;

                        // Apply special spell effects
                        int spellId = spell.getSpellId();
                        int spellRank = spell.getRank();

                        // These ids set flags as soon as the spell is collected, independent of
                        // which spell is applied. A later overlapping spell with the same id
                        // overwrites the rank count.
                        if (spellId == 339) {
                            disabled = true;
                        } else if (spellId == 371) {
                            hasBonusA = true;
                            bonusCountA = spellRank;
                        } else if (spellId == 373) {
                            hasBonusB = true;
                            bonusCountB = spellRank;
                        } else if (spellId == 375) {
                            hasBonusC = true;
                            bonusCountC = spellRank;
                        }
                    }
                }
            }
            node = slot.primary;
        }
    }

    /**
     * Resolves the first collected area effect on this unit by its spell id.
     */
    protected final boolean applyQueuedAction() {
        // Returns false with nothing collected. The return value is otherwise the result of
        // moveSteps in cases 304 and 535, and false in every other case.
        if (targetCount <= 0) return false;

        // Only the first collected area effect is applied
        AreaSpell spell = targets[0];
        int dx = targetDx[0];
        int dy = targetDy[0];

        int type = spell.getSpellId();

        // ---- Case 304 ----
        if (type == 304) {
            boolean applyRexArea = false;
            Unit2 caster = GameScene.findUnit(spell.getCasterId());
            if (caster == null) return false;

            int match = 2;
            if (attackMode == match) {
                Unit2 cursorUnit = players.getLocalPlayer();
                applyRexArea = (spell.getCasterId() == cursorUnit.getCharacterId());
            } else if (attackMode == 1) {
                if (players.getLocalPlayer() != this) return false;
                if (caster.isHostileTo(this, 0)) return false;
                applyRexArea = true;
            }

            if (applyRexArea) {
                // onHit is expected to set caster.attackRange2, which is then used as the stamina
                // amount, the event value and the logged figure.
                caster.onHit(this, 304, spell.getRank(), 1, false);
                useStamina(caster.attackRange2, 304, spell.getRank());
                actedThisTurn = true;
                updateReady();
                queueEvent(caster.attackRange2, -16711681);
                // The logged time is milliseconds since the game start, narrowed to int.
                int time = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
                GameScene.game.logAttack(time, caster.attackMode, caster.objectId, attackMode, this.objectId, 0, 304, spell.getRank(), 0, false, 3, caster.attackRange2, absorbedDamage, false);
            }
            boolean requestRefresh = (getWeaponType() != 1);
            // Monster data with attribute bit 0x20 blocks the push-back. The cast assumes that a
            // mode-2 unit is a BattleUnit.
            if (attackMode == 2 && (BattleUnit.getMonsterData(((BattleUnit) this).monsterId).attributes & 0x20) > 0) {
                requestRefresh = false;
            }
            if (caster.attackRange2 <= 0) requestRefresh = false;
            if (requestRefresh) {
                // The direction (facing + 4) % 8 is the opposite of the eight-way facing; for
                // example, facing 1 pushes the unit 2 steps toward direction 5.
                requestRefresh = moveSteps((getDirection() + 4) % 8, 2);
            } else {
                requestRefresh = false;
            }
            // The refresh is requested with true no matter what the computed flag is; the flag
            // only becomes the return value.
            requestRefresh(true);
            if (applyRexArea) {
                onDeath();
            }

            if (applyRexArea) {
                // Consumes one charge of the grid cell this unit stood in, then traces the spell's
                // flow inside a begin/end update pair.
                spell.decrementTile(dx, dy);
                AreaSpell.beginUpdate();
                AreaSpell.traceSpellFlow(spell.instanceId, dx, dy);
                AreaSpell.endUpdate();
            }
            return requestRefresh;
        }

        // ---- Case 339 ----
        if (type == 339) {
            Unit2 caster = GameScene.findUnit(spell.getCasterId());
            if (caster == null) return false;

            boolean applyRexArea = false;
            if (attackMode == 2) {
                Unit2 cursorUnit = players.getLocalPlayer();
                applyRexArea = (spell.getCasterId() == cursorUnit.getCharacterId());
            } else if (attackMode == 1) {
                if (players.getLocalPlayer() != this) return false;
                if (!GameScene.cursor.isBattleActive()) return false;
                applyRexArea = true;
            }
            if (applyRexArea) {
                // Statuses 37, 38 and 131 are cleared only for mode-1 units. The other listed
                // statuses are cleared for both modes.
                if (statusLevel(37) > 0 && attackMode == 1) {
                    setStatus(37, 0, 0);
                }
                if (statusLevel(19) > 0) setStatus(19, 0, 0);
                if (statusLevel(18) > 0) setStatus(18, 0, 0);
                if (statusLevel(4) > 0) setStatus(4, 0, 0);
                if (statusLevel(38) > 0 && attackMode == 1) setStatus(38, 0, 0);
                if (statusLevel(131) > 0 && attackMode == 1) setStatus(131, 0, 0);
                if (statusLevel(73) > 0) setStatus(73, 0, 0);
                // Status 52 is applied only if not already active, so its timer is not refreshed.
                // The duration is 5000 ms per rank; rank 3 gives 15000 ms.
                if (statusLevel(52) <= 0) {
                    int dbRank = spell.getRank();
                    setStatus(52, dbRank, 5000 + (dbRank - 1) * 5000);
                }
            }
            return false;
        }

        // ---- Case 638 ----
        if (type == 638) {
            Unit caster = GameScene.findUnit(spell.getCasterId());
            if (caster == null) return false;

            boolean applyRexArea = false;
            if (attackMode == 2) {
                Unit2 cursorUnit = players.getLocalPlayer();
                applyRexArea = (spell.getCasterId() == cursorUnit.getCharacterId());
            } else if (attackMode == 1) {
                if (players.getLocalPlayer() != this) return false;
                if (caster.isHostileTo(this, 0)) return false;
                applyRexArea = true;
            }
            if (applyRexArea) {
                if (statusLevel(8) <= 0) {
                    // The 30000 ms base is scaled through scaleByArmor. A non-positive result
                    // skips the status, and an active status 8 is never extended.
                    int duration = scaleByArmor(30000, this);
                    if (duration > 0) setStatus(8, 1, duration);
                }
            }
            return false;
        }

        // ---- Case 330 ----
        if (type == 330) {
            Unit2 attacker = GameScene.findUnit(spell.getCasterId());
            if (attacker == null) return false;

            boolean applyRexArea = false;
            if (attackMode == 2) {
                Unit2 cursorUnit = players.getLocalPlayer();
                applyRexArea = (spell.getCasterId() == cursorUnit.getCharacterId());
            } else if (attackMode == 1) {
                if (players.getLocalPlayer() != this) return false;
                if (attacker.isHostileTo(this, 0)) return false;
                applyRexArea = true;
            }

            // Hits every living, non-hostile unit in the caster's list slot within one tile, a 3x3
            // area, of the spell cell. The allocated iterator node must be released after the
            // loop.
            if (applyRexArea) {
                HashIndex index = GameScene.cursor.objects;
                int listIdx = attacker.getListSlot();
                int node = index.allocate();
                Unit unit = (Unit) index.findEntry(node, listIdx);
                while (unit != null) {
                    if (attacker.isHostileTo(unit, 0)) {
                        unit = (Unit) index.findEntry(node, listIdx);
                        continue;
                    }
                    if (!unit.isAlive()) {
                        unit = (Unit) index.findEntry(node, listIdx);
                        continue;
                    }

                    int dx2 = unit.getTileX() - spell.getCellX();
                    int dy2 = unit.getTileY() - spell.getCellY();
                    if (dx2 < -1 || dx2 > 1 || dy2 < -1 || dy2 > 1) {
                        unit = (Unit) index.findEntry(node, listIdx);
                        continue;
                    }

                    int skillId = spell.getSpellId();
                    int aRank = spell.getRank();
                    attacker.onHit(unit, skillId, aRank, 1, false);
                    // Multiplies the caster's rolled value by rank + 2; rank 1 gives x3 and rank 4
                    // gives x6. This mutates caster.attackRange2, and each later unit rolls again
                    // through onHit.
                    attacker.attackRange2 *= (aRank - 1) + 3;

                    attacker.applyHit(unit, -16711681, 3, skillId);

                    if (attacker.attackRange2 > 0) {
                        unit.useStamina(attacker.attackRange2, skillId, aRank);
                        unit.actedThisTurn = true;
                        unit.updateReady();
                        unit.onDeath();

                        int time = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
                        // Logs the absorbedDamage of this unit, not of the unit that was hit.
                        GameScene.game.logAttack(time, attacker.attackMode, attacker.objectId, unit.attackMode, unit.objectId, attacker.attackSource, skillId, aRank, 0, false, 3, attacker.attackRange2, absorbedDamage, false);
                    }
                    unit = (Unit) index.findEntry(node, listIdx);
                }
                index.release(node);
            }
            if (applyRexArea) {
                spell.markRange(1);
            }
            return false;
        }

        // ---- Case 535 ----
        if (type == 535) {
            // Effect value is 100 per rank, capped at 777 from rank 7; rank 3 gives 300 and rank 9
            // gives 777.
            int dbRank = spell.getRank();
            int dbEv = 100 * dbRank;
            if (dbRank >= 7) dbEv = 777;

            int xExp = 0;
            boolean incr = false;
            boolean applyRexArea = false;
            Unit2 cursorUnit = players.getLocalPlayer();
            if (attackMode == 1) {
                // For the local player the value is added once per targetFps frames while alive
                // and while attackDelay is below maxHp.
                if (this == cursorUnit
                        && MapView.getFrameCounter() % MapView.targetFps == 0
                        && !isDead()
                        && attackDelay < maxHp) {
                    incr = true;
                }
            } else if (attackMode == 2 && spell.getCasterId() == cursorUnit.getCharacterId()) {
                BattleUnit bUnit = (BattleUnit) this;
                int classId = bUnit.getClassId();
                int armor = bUnit.getArmor();
                int wType = bUnit.getWeaponType();
                // Only monsters of class 9 or weapon type 6 are affected, excluding monster 2000.
                // The amount is half the effect value scaled by the non-negative modifier
                // percentage.
                if (bUnit.monsterId != 2000 && (classId == 9 || wType == 6)) {
                    int eFactor = dbEv / 2;
                    int aMod = Entity.getModifier(6, classId, armor);
                    if (aMod < 0) aMod = 0;
                    xExp = eFactor * aMod / 100;
                    int lEquip = 0;
                    Item sk = Unit2.getEquipped(8);
                    Item disp = Unit2.getEquipped(128);
                    // With item 2264 in slot 8 and item 2966 in slot 128, each level of the first
                    // adds 2 percent; at level 5, 110 percent of the base is applied.
                    if (sk != null && disp != null && sk.getItemId() == 2264 && disp.getItemId() == 2966) {
                        lEquip += 2 * sk.getLevel();
                    }
                    lEquip += 100;
                    xExp = xExp * lEquip / 100;
                    if (MapView.getFrameCounter() % MapView.targetFps == 0) {
                        applyRexArea = true;
                    }
                }
            }

            // Local player branch
            if (incr) {
                setDamage(dbEv);
                playEffect(5035, sprite);
                GameScene.game.logEffect(attackMode, objectId, 5035, 1);
                Game.playSound(11);
            }

            // Monster branch
            if (applyRexArea) {
                useStamina(xExp, 535, dbRank);
                actedThisTurn = true;
                updateReady();
                queueEvent(xExp, -1);
                // Each monster tick adds 2 to the spell's shared hit counter, which drives the
                // completion check below.
                spell.hitCounter = spell.hitCounter + 2;
            }

            boolean requestRefresh = false;
            if (applyRexArea) {
                requestRefresh = moveSteps((getDirection() + 4) % 8, 2);
                requestRefresh(true);
                if (spell.getCasterId() == players.getLocalPlayer().getCharacterId()) {
                    onDeath();
                }
            }

            // Count-based completion check
            if (spell.getCasterId() == players.getLocalPlayer().getCharacterId()) {
                int sXp = spell.hitCounter;
                // The budget is 8 + 2 per rank above 1; rank 3 allows 12. Once hitCounter reaches
                // it, or remaining budget falls below the count of qualifying units still in the
                // area, the spell is marked with range 2 and the counter reset.
                int eRemain = 8 + (dbRank - 1) * 2;
                int oTesnonum = eRemain - sXp;
                boolean flag = oTesnonum <= 0;
                if (!flag) {
                    // Count units still inside the area
                    int eCount = 0;
                    HashIndex index = GameScene.cursor.objects;
                    int node = index.allocate();
                    Unit unit = (Unit) index.findEntry(node, 3);
                    while (unit != null) {
                        if (!unit.isAlive()) {
                            unit = (Unit) index.findEntry(node, 3);
                            continue;
                        }

                        int dx2 = spell.getCellX();
                        int dy2 = spell.getCellY();
                        int unitX = unit.getTileX();
                        int unitY = unit.getTileY();

                        int dist = unitX - dx2 + 3;
                        int zone = unitY - dy2 + 3;

                        if (dist >= 0 && dist < 7
                                && zone >= 0 && zone < 7) {
                            if (spell.getTileCount(dist, zone) <= 0) {
                                unit = (Unit) index.findEntry(node, 3);
                                continue;
                            }

                            // Counts players, plus monsters that are neither class 9 nor weapon
                            // type 6, standing on a live grid cell.
                            if (unit.attackMode == 1) eCount++;
                            else if (unit.attackMode == 2) {
                                ItemData subWeapon = BattleUnit.getMonsterData(((BattleUnit) unit).monsterId);
                                if (subWeapon.classId != 9 && subWeapon.weaponType != 6) eCount++;
                            }
                        }
                        unit = (Unit) index.findEntry(node, 3);
                    }
                    index.release(node);
                    if (oTesnonum < eCount) flag = true;
                }
                if (flag) {
                    spell.markRange(2);
                    spell.hitCounter = 0;
                }
            }
            return requestRefresh;
        }

        // ---- Case 545 ----
        if (type == 545) {
            Unit2 caster = GameScene.findUnit(spell.getCasterId());
            if (caster == null) return false;

            boolean applyRexArea = false;
            int match = 2;
            if (attackMode == match) {
                applyRexArea = (spell.getCasterId() == players.getLocalPlayer().getCharacterId());
            } else if (attackMode == 1) {
                if (players.getLocalPlayer() != this) return false;
                if (caster.isHostileTo(this, 0)) return false;
                applyRexArea = true;
            }
            int rank = spell.getRank();
            if (applyRexArea) {
                int classId = getClassId();
                int qspirit = getWeaponType();
                applyRexArea = false;
                // Only units of class 9 or weapon type 6 are hit, and only once every targetFps
                // frames; this overrides the earlier gate result.
                if ((classId == 9 || qspirit == 6) && MapView.getFrameCounter() % MapView.targetFps == 0) {
                    applyRexArea = true;
                }
            }
            if (applyRexArea) {
                caster.onHit(this, 545, rank, 1, false);
                // Rank multiplies the rolled damage directly, so rank 1 leaves it unchanged.
                caster.attackRange2 *= rank;
                caster.applyHit(this, -16711681, 6, 545);
                if (caster.attackRange2 > 0) {
                    applyDamage(caster, this, caster.attackRange2, 545, rank);
                    afterHit(caster, this);
                    checkDefeat(caster, this);
                    int time = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
                    // Logs this unit as both source and target, and uses this unit's own hitEffect
                    // and attackRange2 rather than the caster's.
                    GameScene.game.logAttack(time, attackMode, objectId, attackMode, objectId, attackSource, 545, rank, 0, false, hitEffect, attackRange2, absorbedDamage, false);
                }
                onDeath();
            }

            if (applyRexArea) {
                spell.decrementTile(dx, dy);
                AreaSpell.beginUpdate();
                AreaSpell.traceSpellFlow(spell.instanceId, dx, dy);
                AreaSpell.endUpdate();
            }
            return false;
        }

        // ---- Case 431 ----
        if (type == 431) {
            Unit2 caster = GameScene.findUnit(spell.getCasterId());
            if (caster == null) return false;

            boolean applyRexArea = false;
            int match = 2;
            if (attackMode == match) {
                Unit2 cursorUnit = players.getLocalPlayer();
                applyRexArea = (spell.getCasterId() == cursorUnit.getCharacterId());
            } else if (attackMode == 1) {
                if (players.getLocalPlayer() != this) return false;
                if (caster.isHostileTo(this, 0)) return false;
                applyRexArea = true;
            }
            if (applyRexArea) {
                int skillId = spell.getSpellId();
                int aRank = spell.getRank();
                caster.applyResult(this, skillId, aRank);
                caster.applyHit(this, -16711681, caster.hitEffect, skillId);

                if (caster.attackRange2 > 0) {
                    useStamina(caster.attackRange2, skillId, aRank);
                    actedThisTurn = true;
                    updateReady();
                    onDeath();
                }
                int time = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
                GameScene.game.logAttack(time, caster.attackMode, caster.objectId, attackMode, objectId, caster.attackSource, skillId, aRank, 0, false, caster.hitEffect, caster.attackRange2, absorbedDamage, false);
            }
            if (applyRexArea) {
                spell.markRange(1);
            }
            return false;
        }

        // ---- Case 430 ----
        if (type == 430) {
            Unit caster = GameScene.findUnit(spell.getCasterId());
            if (caster == null) return false;

            boolean applyRexArea = false;
            if (attackMode == 2) {
                Unit2 cursorUnit = players.getLocalPlayer();
                applyRexArea = (spell.getCasterId() == cursorUnit.getCharacterId());
            } else if (attackMode == 1) {
                if (players.getLocalPlayer() != this) return false;
                if (caster.isHostileTo(this, 0)) return false;
                applyRexArea = true;
            }
            if (applyRexArea) {
                int dir = SkillTable.getFacing(spell.getCenterX(), spell.getCenterY(),
                        getTileX(), getTileY());
                // A negative facing result falls back to direction 2. The push distance is rank +
                // 1 tiles; rank 3 pushes 4.
                if (dir < 0) dir = 2;
                int dist = (spell.getRank() - 1) * 1 + 2;
                moveSteps(dir, dist);
                knockedBack = true;
            }
            if (applyRexArea) {
                spell.markRange(1);
            }
            return false;
        }

        // ---- Case 433 ----
        if (type == 433) {
            Unit caster = GameScene.findUnit(spell.getCasterId());
            if (caster == null) return false;
            boolean applyRexArea;

            if (attackMode == 2) {
                Unit2 cursorUnit = players.getLocalPlayer();
                applyRexArea = (spell.getCasterId() == cursorUnit.getCharacterId());
            } else if (attackMode == 1) {
                if (players.getLocalPlayer() != this) return false;
                if (caster.isHostileTo(this, 0)) return false;
                applyRexArea = true;
            } else applyRexArea = false;

            if (applyRexArea) {
                boolean canHide = true;
                if (attackMode == 2) {
                    ItemData weaponGI = BattleUnit.getMonsterData(
                            ((BattleUnit) this).monsterId);
                    if (weaponGI != null && (weaponGI.attributes & 0x20) > 0)
                        canHide = false;
                }
                if (canHide) {
                    // Rolls out of 10000; the base chance is 50 percent plus 10 per rank above 1,
                    // in hundredths, before statusChance adjusts it. A non-positive duration
                    // prevents the status.
                    int roll = Game.random.nextInt(10000);
                    int sucRate1 = Unit.statusChance(
                            ((spell.getRank() - 1) * 10 + 50) * 100, this);
                    int loss = statusDuration(this);
                    if (loss > 0 && roll < sucRate1) {
                        setStatus(24, 1, loss);
                    }
                    Walker view = GameScene.cursor.spawnEffect(1, 15313);
                    if (view != null) view.attach(sprite);
                    GameScene.game.logEffect(attackMode, objectId, 15313, 1);
                }
            }
            if (applyRexArea) {
                spell.markRange(1);
            }
            return false;
        }

        // ---- Case 435 ----
        if (type == 435) {
            Unit2 caster = GameScene.findUnit(spell.getCasterId());
            if (caster == null) return false;

            boolean applyRexArea = false;
            int match = 2;
            if (attackMode == match) {
                applyRexArea = (spell.getCasterId() == players.getLocalPlayer().getCharacterId());
            } else if (attackMode == 1) {
                if (players.getLocalPlayer() != this) return false;
                if (caster.isHostileTo(this, 0)) return false;
                applyRexArea = true;
            }
            if (applyRexArea) {
                // Affects living, non-hostile units in the caster's list slot within two tiles of
                // this unit, not of the spell cell. Units with monster attribute 0x20 get no
                // status and no effect.
                HashIndex index = GameScene.cursor.objects;
                int listIdx = caster.getListSlot();
                int node = index.allocate();
                Unit unit = (Unit) index.findEntry(node, listIdx);
                while (unit != null) {
                    if (!unit.isAlive()) {
                        unit = (Unit) index.findEntry(node, listIdx);
                        continue;
                    }
                    if (caster.isHostileTo(unit, 0)) {
                        unit = (Unit) index.findEntry(node, listIdx);
                        continue;
                    }

                    int dx2 = unit.getTileX() - getTileX();
                    int dy2 = unit.getTileY() - getTileY();
                    if (dx2 < -2 || dx2 > 2 || dy2 < -2 || dy2 > 2) {
                        unit = (Unit) index.findEntry(node, listIdx);
                        continue;
                    }

                    boolean canHit = true;
                    if (unit.attackMode == 2) {
                        ItemData weaponGI = BattleUnit.getMonsterData(((BattleUnit) unit).monsterId);
                        if (weaponGI != null && (weaponGI.attributes & 0x20) > 0) {
                            canHit = false;
                        }
                    }
                    if (canHit) {
                        int roll = Game.random.nextInt(10000);
                        int sucRate1 = Unit.scaledChance(
                                ((spell.getRank() - 1) * 10 + 50) * 100, unit);
                        if (roll < sucRate1) {
                            unit.setStatus(51, 1, 30000);
                        }
                        // Show spell effect
                        Walker view = GameScene.cursor.spawnEffect(1, 15315);
                        if (view != null) view.attach(unit.sprite);
                        GameScene.game.logEffect(unit.attackMode, unit.objectId, 15315, 1);
                    }
                    unit = (Unit) index.findEntry(node, listIdx);
                }
                index.release(node);
            }
            if (applyRexArea) {
                spell.markRange(1);
            }
            return false;
        }

        // ---- Case 436 ----
        if (type == 436) {
            Unit2 caster = GameScene.findUnit(spell.getCasterId());
            if (caster == null) return false;

            boolean applyRexArea = false;
            int match = 2;
            if (attackMode == match) {
                Unit2 cursorUnit = players.getLocalPlayer();
                applyRexArea = (spell.getCasterId() == cursorUnit.getCharacterId());
            } else if (attackMode == 1) {
                if (players.getLocalPlayer() != this) return false;
                if (caster.isHostileTo(this, 0)) return false;
                applyRexArea = true;
            }
            if (applyRexArea) {
                int skillId = spell.getSpellId();
                int aRank = spell.getRank();
                caster.applyHitDetailed(this, skillId, aRank, 0, 0);
                caster.applyHit(this, -16711681, caster.hitEffect, skillId);
                int t = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
                GameScene.game.logAttack(t, caster.attackMode, caster.objectId, attackMode, objectId, caster.attackSource, skillId, aRank, 0, false, caster.hitEffect, caster.attackRange2, absorbedDamage, false);

                if (caster.attackRange2 > 0) {
                    applyDamage(caster, this, caster.attackRange2, skillId, aRank);
                    afterHit(caster, this);
                    checkDefeat(caster, this);
                    onDeath();
                    boolean applyRex = true;
                    if (attackMode == 2) {
                        ItemData weaponGI = BattleUnit.getMonsterData(((BattleUnit) this).monsterId);
                        if (weaponGI != null && (weaponGI.attributes & 0x20) > 0)
                            applyRex = false;
                    }
                    if (applyRex) {
                        int roll = Game.random.nextInt(10000);
                        int sucRate1 = Unit.adjustedChance(
                                ((aRank - 1) * 10 + 50) * 100, this);
                        // Status 2 lasts 3000 ms per rank, for example 9000 ms at rank 3, before
                        // adjustedDuration. It needs both a positive duration and a successful
                        // roll.
                        int persist = (aRank - 1) * 3000 + 3000;
                        persist = Unit.adjustedDuration(persist, this);

                        boolean flag = persist > 0 && roll < sucRate1;
                        if (flag) {
                            setStatus(2, 1, persist);
                        }
                    }
                }
            }
            if (applyRexArea) {
                spell.markRange(1);
            }
            return false;
        }

        // ---- Case 437 ----
        if (type == 437) {
            Unit2 caster = GameScene.findUnit(spell.getCasterId());
            if (caster == null) return false;

            boolean applyRexArea = false;
            int match = 2;
            if (attackMode == match) {
                applyRexArea = (spell.getCasterId() == players.getLocalPlayer().getCharacterId());
            } else if (attackMode == 1) {
                if (players.getLocalPlayer() != this) return false;
                if (caster.isHostileTo(this, 0)) return false;
                applyRexArea = true;
            }
            if (applyRexArea) {
                int skillId = spell.getSpellId();
                int aRank = spell.getRank();
                caster.applyResult(this, skillId, aRank);
                caster.applyHit(this, -16711681, caster.hitEffect, skillId);

                if (caster.attackRange2 > 0) {
                    useStamina(caster.attackRange2, skillId, aRank);
                    actedThisTurn = true;
                    updateReady();
                    onDeath();
                    Walker view = GameScene.cursor.spawnEffect(1, 15317);
                    if (view != null) view.attach(sprite);
                    GameScene.game.logEffect(attackMode, objectId, 15317, 1);
                }
                int time = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
                GameScene.game.logAttack(time, caster.attackMode, caster.objectId, attackMode, objectId, caster.attackSource, skillId, aRank, 0, false, caster.hitEffect, caster.attackRange2, absorbedDamage, false);
            }
            if (applyRexArea) {
                spell.markRange(1);
            }
            return false;
        }

        // ---- Case 432 ----
        if (type == 432) {
            Unit caster = GameScene.findUnit(spell.getCasterId());
            if (caster == null) return false;

            boolean applyRexArea = false;
            int match = 2;
            if (attackMode == match) {
                Unit2 cursorUnit = players.getLocalPlayer();
                applyRexArea = (spell.getCasterId() == cursorUnit.getCharacterId());
            } else if (attackMode == 1) {
                if (players.getLocalPlayer() != this) return false;
                if (caster.isHostileTo(this, 0)) return false;
                applyRexArea = true;
            }
            if (applyRexArea) {
                int baseTime = (spell.getRank() - 1) * 4000 + 4000;
                // Each point of getBaseRange cuts 100 ms. Monsters with attribute 0x20 take a
                // fifth, and the result never goes below 3000 ms.
                int time = baseTime - getBaseRange() * 100;
                if (attackMode == 2) {
                    ItemData weapon = BattleUnit.getMonsterData(((BattleUnit) this).monsterId);
                    if (weapon != null && (weapon.attributes & 0x20) > 0)
                        time /= 5;
                }
                if (time < 3000) time = 3000;
                setStatus(60, 1, time);
                int tx = spell.getCellX();
                int ty = spell.getCellY();
                int originX = getTileX();
                int originY = getTileY();

                // Pulls the unit along the eight-way direction toward the spell cell by its
                // Chebyshev distance, so it lands on the cell if every step succeeds.
                int dst = PathFinder.chebyshevDistance(originX, originY, tx, ty);
                if (dst > 0) {
                    int kb = SkillTable.directionTo(originX, originY, tx, ty);
                    moveSteps(kb, dst);
                }
            }
            if (applyRexArea) {
                spell.markRange(1);
            }
            return false;
        }

        // ---- Case 434 ----
        if (type == 434) {
            Unit caster = GameScene.findUnit(spell.getCasterId());
            if (caster == null) return false;
            boolean applyRexArea = false;
            if (attackMode == 2) {
                applyRexArea = (spell.getCasterId() == players.getLocalPlayer().getCharacterId());
            } else if (attackMode == 1) {
                if (players.getLocalPlayer() != this) return false;
                if (caster.isHostileTo(this, 0)) return false;
                applyRexArea = true;
            }

            if (applyRexArea) {
                if (attackMode == 1) {
                    int aRank = spell.getRank();
                    // Only mode-1 units regain energy: 20 percent plus 15 per rank above 1, of
                    // energy2. Rank 2 with energy2 200 gives 70.
                    int val = ((aRank - 1) * 15 + 20) * energy2 / 100;
                    addEnergy(val);
                }
                Walker view = GameScene.cursor.spawnEffect(1, 15314);
                if (view != null) view.attach(sprite);
                GameScene.game.logEffect(attackMode, objectId, 15314, 1);
            }

            if (applyRexArea) {
                spell.markRange(1);
            }
            return false;
        }

        // ---- Case 438 ----
        if (type == 438) {
            Unit2 caster = GameScene.findUnit(spell.getCasterId());
            if (caster == null) return false;

            boolean applyRexArea = false;
            int match = 2;
            if (attackMode == match) {
                Unit2 cursorUnit = players.getLocalPlayer();
                applyRexArea = (spell.getCasterId() == cursorUnit.getCharacterId());
            } else if (attackMode == 1) {
                if (players.getLocalPlayer() != this) return false;
                if (caster.isHostileTo(this, 0)) return false;
                applyRexArea = true;
            }
            if (applyRexArea) {
                int skillId = spell.getSpellId();
                int aRank = spell.getRank();
                HashIndex index = GameScene.cursor.objects;
                int listIdx = caster.getListSlot();
                int node = index.allocate();
                Unit unit = (Unit) index.findEntry(node, listIdx);
                while (unit != null) {
                    if (!unit.isAlive()) {
                        unit = (Unit) index.findEntry(node, listIdx);
                        continue;
                    }

                    if (caster.isHostileTo(unit, 0)) {
                        unit = (Unit) index.findEntry(node, listIdx);
                        continue;
                    }

                    int dx2 = unit.getTileX() - spell.getCellX();
                    int dy2 = unit.getTileY() - spell.getCellY();
                    if (dx2 < -2 || dx2 > 2 || dy2 < -2 || dy2 > 2) {
                        unit = (Unit) index.findEntry(node, listIdx);
                        continue;
                    }
                    caster.applyResult(unit, skillId, aRank);
                    caster.applyHit(unit, -16711681, caster.hitEffect, skillId);
                    if (caster.attackRange2 > 0) {
                        unit.useStamina(caster.attackRange2, skillId, aRank);
                        unit.actedThisTurn = true;
                        unit.updateReady();
                        unit.onDeath();
                    }
                    int t = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
                    GameScene.game.logAttack(t, caster.attackMode, caster.objectId, unit.attackMode, unit.objectId, caster.attackSource, skillId, aRank, 0, false, caster.hitEffect, caster.attackRange2, absorbedDamage, false);

                    Walker view = GameScene.cursor.spawnEffect(1, 15318);
                    if (view != null) view.attach(unit.sprite);
                    GameScene.game.logEffect(unit.attackMode, unit.objectId, 15318, 1);
                    unit = (Unit) index.findEntry(node, listIdx);
                }
                index.release(node);
            }
            if (applyRexArea) {
                spell.markRange(1);
            }
            return false;
        }

        // ---- Case 764 ----
        if (type == 764) {
            int casterId = spell.getCasterId();
            Unit2 caster = GameScene.findUnit(casterId);
            if (caster == null) return false;
            boolean applyRexArea = false;
            if (attackMode == 2) {
                applyRexArea = (spell.getCasterId() == players.getLocalPlayer().getCharacterId());
            } else if (attackMode == 1) {
                if (this != players.getLocalPlayer()) return false;
                // This case passes 1 to isHostileTo where the others pass 0. Status 6 makes the
                // unit immune, and hits land once per targetFps frames.
                if (caster.isHostileTo(this, 1)) return false;
                applyRexArea = true;
            }
            boolean applyRex2 = applyRexArea;
            if (applyRexArea) {
                if (hasStatus(6)) applyRex2 = false;
            }
            if (applyRex2 && MapView.getFrameCounter() % MapView.targetFps == 0) {
                int skillId = 764;
                int aRank = spell.getRank();
                caster.applyResult(this, skillId, aRank);
                caster.applyHit(this, -16711681, 3, 764);
                if (caster.attackRange2 > 0) {
                    applyDamage(caster, this, caster.attackRange2, skillId, aRank);
                    afterHit(caster, this);
                    checkDefeat(caster, this);
                    int t = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
                    GameScene.game.logAttack(t, caster.attackMode, caster.objectId, attackMode, objectId, caster.attackSource, skillId, aRank, 0, false, 3, caster.attackRange2, absorbedDamage, false);
                    int sucRate = 100 * aRank;
                    // After damage, a mode-1 target has aRank x 100 out of 10000 to get the
                    // follow-up status, which is 1 percent per rank. The cast assumes that a
                    // mode-1 unit is a Unit2.
                    if (Game.random.nextInt(10000) < sucRate && attackMode == 1) {
                        GameScene.game.applyStatus(casterId, ((Unit2) this).objectId, 764, aRank);
                    }
                }
            }
            return false;
        }

        // ---- Case 267 ----
        if (type == 267) {
            Unit2 caster = GameScene.findUnit(spell.getCasterId());
            if (caster == null) return false;
            boolean applyRexArea = false;
            int match = 2;
            if (attackMode == match) {
                Unit2 cursorUnit = players.getLocalPlayer();
                applyRexArea = (spell.getCasterId() == cursorUnit.getCharacterId());
            } else if (attackMode == 1) {
                if (players.getLocalPlayer() != this) return false;
                if (caster.isHostileTo(this, 0)) return false;
                applyRexArea = true;
            }
            int aRank = spell.getRank();
            // Damage ticks only on frames divisible by 3, not on the targetFps interval used
            // elsewhere.
            applyRexArea = applyRexArea && MapView.getFrameCounter() % 3 == 0;
            if (applyRexArea) {
                caster.applyResult(this, 267, aRank);
                caster.applyHit(this, -16711681, 6, 267);

                if (caster.attackRange2 > 0) {
                    applyDamage(caster, this, caster.attackRange2, 267, aRank);
                    afterHit(caster, this);
                    checkDefeat(caster, this);
                    int time = (int) (System.currentTimeMillis() - GameScene.game.getStartTime());
                    GameScene.game.logAttack(time, attackMode, objectId, attackMode, objectId, attackSource, 267, aRank, 0, false, hitEffect, attackRange2, absorbedDamage, false);
                    // Class 9 or weapon type 6 targets may also receive status 24 at the
                    // statusChance rate derived from 10000.
                    if (getClassId() == 9 || getWeaponType() == 6) {
                        int successRate = statusChance(10000, this);
                        int defenceDecreaseAmount = statusDuration(this);
                        if (defenceDecreaseAmount > 0) {
                            int r = Game.random.nextInt(10000);
                            if (r < successRate) {
                                setStatus(24, 1, defenceDecreaseAmount);
                            }
                        }
                    }
                }
                onDeath();
            }
            if (applyRexArea) {
                spell.decrementTile(dx, dy);
                AreaSpell.beginUpdate();
                AreaSpell.traceSpellFlow(spell.instanceId, dx, dy);
                AreaSpell.endUpdate();
            }
        }
        return false;
    }

}
