package app.roms.game;

import android.graphics.Canvas;

import java.util.HashMap;

import app.roms.battle.Actor;
import app.roms.battle.AreaSpell;
import app.roms.battle.BattleUnit;
import app.roms.battle.Entity;
import app.roms.battle.GameMap;
import app.roms.battle.Ghost;
import app.roms.battle.ObjectFlags;
import app.roms.battle.OrbitCamera;
import app.roms.battle.ScoreCounter;
import app.roms.battle.ScriptRunner;
import app.roms.battle.SpriteObject;
import app.roms.battle.SyncWorker;
import app.roms.battle.UiUtil;
import app.roms.battle.Unit;
import app.roms.battle.Unit2;
import app.roms.battle.Walker;
import app.roms.render.Graphics;
import app.roms.scene.MatrixStack;
import app.roms.scene.Vector3;
import app.roms.view.GameView;

/**
 * Scene 10000, the in-world scene; also the base of the sub-scenes that scripts open, and the
 * holder of the world's statics.
 */
public class GameScene extends FadeScreen {

    /** The message, confirm and choice box object that AppRoot creates. */
    public static UiUtil player;
    /** The server session of the world: every send goes through the sync worker's blocks. */
    public static SyncWorker game;
    /** The map being played. */
    public static GameMap map;
    /** The running world scene. */
    public static GameScene current;

    // Trade with another player: sides 0 and 1, cursorCol is this player's side.
    public static int tradeState;
    public static int[] tradePartyIds = new int[2];
    public static String[] playerNames = new String[2];
    public static int cursorCol;
    public static int[] keyStates = new int[2];
    public static int[] mapIds = new int[2];
    public static boolean[] boolSlots = new boolean[2];
    public static byte[] byteSlots = new byte[2];
    public static int[] intSlots = new int[2];
    public static int[][] gridMap = new int[2][4];
    public static int bonusScore;
    public static int pendingIndex;
    public static String lastMessage;
    public static int dungeonLevel;

    // A move to another map, applied once the requested map has arrived.
    public static int pendingMapId;
    public static int pendingMapX;
    public static int pendingMapY;
    public static int pendingFacing;
    public static int pendingMapMode;
    public static int pendingRequest;
    public static boolean mapChangeRequested;

    // A move to a cell of the current map.
    public static int jumpX;
    public static int jumpY;
    public static boolean jumpRequested;

    // Exit through a ground skill: the value and the cell the exit sees.
    public static int mapX;
    public static short cellX;
    public static short cellY;

    /** Set by the sync thread when it has given up sending. */
    public static boolean syncStopped;
    public static boolean siteJumpPending;
    public static boolean reloadRequested;
    public static int frameCount;
    public static int sharedSpellValue;

    /**
     * Kind values are bit flags, and each owns the table at the same position in objects.
     * kindIndex gives -1 for any other value, and then every table method returns null or false.
     */
    private static final int[] KINDS = { 1, 2, 4, 8, 16 };
    /**
     * Null until resetState runs. Until then every lookup returns null and reserveObject returns
     * false.
     */
    private static HashMap<Integer, Entity>[] objects;
    /**
     * Slots stay null until initParticles fills them, so acquire finds nothing before that.
     */
    private static Walker[] walkers = new Walker[128];
    // Damage and healing dealt to each monster slot since the last sync, each under its own lock.
    private static int[] damageTotals = new int[200];
    private static int[] healTotals = new int[200];
    private static boolean[] damageLocks = new boolean[200];
    private static boolean[] healLocks = new boolean[200];
    private static long startTime;

    // Requests from skills and item events, for the world loop.
    public static int pendingEventId;
    public static boolean warpRequested;
    public static boolean exitRequested;
    public static int[] selectRequest = new int[2];
    public static boolean selectRequested;

    /** Screen mode: 3 is play on the map. */
    public int mode;
    public int shopResult;

    private OrbitCamera camera;
    private ScriptRunner scriptRunner;
    private MatrixStack viewMatrix;
    private Vector3 cellPoint = new Vector3();
    private Vector3 screenPoint = new Vector3();
    private int sceneId = 10000;

    public GameScene() {
    }

    // ---- sub-scene contract -------------------------------------------------------------------

    /** Runs one frame of a sub-scene; a non-zero result ends it. */
    public int update(ObjectFlags input) {
        return 0;
    }

    public void draw(Graphics g) {
    }

    /** Called once when the sub-scene ends. */
    public void onExit() {
    }

    // ---- entity tables ------------------------------------------------------------------------

    private static int kindIndex(int kind) {
        for (int i = 0; i < KINDS.length; ++i) {
            if (KINDS[i] == kind) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Gives every kind an empty table, zeroes all totals and locks, and restarts the played-time
     * clock. The walker pool, the trade fields and the pending map cell are left as they are.
     */
    @SuppressWarnings("unchecked")
    public static void resetState() {
        objects = new HashMap[KINDS.length];
        for (int i = 0; i < KINDS.length; ++i) {
            objects[i] = new HashMap<Integer, Entity>();
        }
        for (int i = 0; i < 200; ++i) {
            damageTotals[i] = 0;
            healTotals[i] = 0;
            damageLocks[i] = false;
            healLocks[i] = false;
        }
        map = null;
        current = null;
        pendingMapId = 0;
        mapChangeRequested = false;
        jumpRequested = false;
        syncStopped = false;
        siteJumpPending = false;
        reloadRequested = false;
        frameCount = 0;
        startTime = System.currentTimeMillis();
    }

    public static void initParticles() {
        for (int i = 0; i < walkers.length; ++i) {
            walkers[i] = new Walker();
        }
    }

    /** The entity of this kind and id, or null. */
    public static Entity findEntity(int kind, int id) {
        int index = kindIndex(kind);
        if (index < 0 || objects == null) {
            return null;
        }
        // Also null for an id that is only reserved, since its placeholder is null.
        return objects[index].get(id);
    }

    /** Another player's character by id. */
    public static Unit2 findPlayer(int id) {
        // createObject makes every kind 1 entry as a Unit2, so the cast holds for them.
        return (Unit2) findEntity(1, id);
    }

    /** The NPC of this NPC id: the actor in the map's slot that lists the id. */
    public static Actor getNpc(int npcId) {
        if (map == null) {
            return null;
        }
        // Bounded by both the count and the array length. The entity id is the slot index i, not
        // the NPC id.
        for (int i = 0; i < map.npcCount && i < map.npcIds.length; ++i) {
            if (map.npcIds[i] == npcId) {
                return (Actor) findEntity(16, i);
            }
        }
        return null;
    }

    /** Holds the id for an object about to be created; false when it is taken. */
    public static boolean reserveObject(int kind, int id) {
        int index = kindIndex(kind);
        if (index < 0 || objects == null || objects[index].containsKey(id)) {
            return false;
        }
        // A null placeholder: containsKey now sees the id as taken, while findEntity still returns
        // null until createObject replaces it.
        objects[index].put(id, null);
        return true;
    }

    /** Creates the object of this kind under the id. */
    public static Entity createObject(int kind, int id) {
        int index = kindIndex(kind);
        if (index < 0 || objects == null) {
            return null;
        }
        Entity entity;
        // No reservation is checked here, and an existing entry under the id is replaced.
        // kindIndex has already limited kind to the listed values, so default only meets 16.
        switch (kind) {
            case 1:
                entity = new Unit2();
                break;
            case 2:
                entity = new BattleUnit();
                break;
            case 4:
                entity = new Ghost();
                break;
            case 8:
                entity = new AreaSpell();
                break;
            default:
                entity = new Actor();
                break;
        }
        entity.kind = kind;
        entity.id = id;
        // Only players and battle units get a sprite.
        if (kind == 1 || kind == 2) {
            entity.sprite = new SpriteObject();
        }
        if (map != null) {
            entity.mapId = map.mapId;
        }
        objects[index].put(id, entity);
        return entity;
    }

    public static void releaseSlot(int kind, int id) {
        int index = kindIndex(kind);
        if (index >= 0 && objects != null) {
            objects[index].remove(id);
        }
    }

    /** A free walker from the pool, or null when all are running. */
    public static Walker acquire() {
        for (int i = 0; i < walkers.length; ++i) {
            // The null check covers a pool that initParticles has not yet filled.
            if (walkers[i] != null && !walkers[i].isActive()) {
                return walkers[i];
            }
        }
        return null;
    }

    /**
     * A new damage or heal number. Each one is used once: ScoreCounter keeps adding digits when
     * its value is set again.
     */
    public static ScoreCounter obtainEffect() {
        return new ScoreCounter();
    }

    // ---- damage and heal totals that the sync sends and clears ----------------------------------

    private static synchronized boolean tryLock(boolean[] locks, int slot) {
        if (locks[slot]) {
            return false;
        }
        locks[slot] = true;
        return true;
    }

    public static void lockDamage(int slot) {
        if (0 <= slot && slot < 200) {
            // Spins, yielding, until the holder unlocks. It is not reentrant: locking a held slot
            // again on the same thread waits for another thread to unlock it. A slot out of range
            // returns at once, holding nothing.
            while (!tryLock(damageLocks, slot)) {
                Thread.yield();
            }
        }
    }

    public static void unlockDamage(int slot) {
        if (0 <= slot && slot < 200) {
            synchronized (GameScene.class) {
                damageLocks[slot] = false;
            }
        }
    }

    public static void addDamage(int slot, int amount) {
        if (0 <= slot && slot < 200) {
            // Takes no lock of its own; the total is guarded only while the caller holds
            // lockDamage for the slot.
            damageTotals[slot] += amount;
        }
    }

    public static int getDamage(int slot) {
        return damageTotals[slot];
    }

    public static void clearDamage(int slot) {
        damageTotals[slot] = 0;
    }

    public static void lockHeal(int slot) {
        if (0 <= slot && slot < 200) {
            while (!tryLock(healLocks, slot)) {
                Thread.yield();
            }
        }
    }

    public static void unlockHeal(int slot) {
        if (0 <= slot && slot < 200) {
            synchronized (GameScene.class) {
                healLocks[slot] = false;
            }
        }
    }

    public static void addHeal(int slot, int amount) {
        if (0 <= slot && slot < 200) {
            healTotals[slot] += amount;
        }
    }

    public static int getHeal(int slot) {
        return healTotals[slot];
    }

    public static void clearHeal(int slot) {
        healTotals[slot] = 0;
    }

    // ---- requests from the units -----------------------------------------------------------------

    public static int getPlayedSeconds() {
        // Whole seconds since resetState, truncated: 125900 ms gives 125.
        return (int) ((System.currentTimeMillis() - startTime) / 1000L);
    }

    /** A script "func" request: the code and its arguments go to the server. */
    public static boolean sendCommand(int code, String[] args) {
        // Null args are sent with a count of 0. With no session this gives false without sending.
        return game != null && game.send(code, args == null ? 0 : args.length, args);
    }

    /** Flags of the tile; -1 off the map or before its cells are loaded. */
    public static int getTile(int x, int y) {
        // The cell data check comes first, so no tile is read before the cells are loaded.
        if (map == null || !map.hasCellData() || !map.isInsideMap(x, y)) {
            return -1;
        }
        return map.getTileFlags(x, y);
    }

    /** Stamps the run-time flags of the map again, so a tile read after this is current. */
    public static void generateTile(int x, int y) {
        if (map != null && map.hasCellData() && map.isInsideMap(x, y)) {
            // Rebuilds the flags of the whole map; x and y only decide whether it runs.
            map.rebuildTileFlags();
        }
    }

    /** The active unit standing on the cell, or null. */
    public static Entity getUnitAt(int x, int y) {
        if (map == null) {
            return null;
        }
        Entity found = null;
        // findEntry moves the cursor held in slot on each call and gives null at the end. The
        // break still reaches release, so the slot is returned whether or not a unit was found.
        int slot = map.entityList.allocate();
        Entity entity = map.entityList.findEntry(slot, 3);
        while (entity != null) {
            if (entity.isActive() && entity.getTileX() == x && entity.getTileY() == y) {
                found = entity;
                break;
            }
            entity = map.entityList.findEntry(slot, 3);
        }
        map.entityList.release(slot);
        return found;
    }

    /**
     * Queues a skill for the unit. False when there is no unit, the skill is unknown or the unit
     * cannot act.
     */
    public static boolean tryUseSkill(Unit2 unit, int skillId, int level, boolean ground, boolean forced) {
        // forced skips only the health and cutscene checks. A null unit, a level of 0 or less, or
        // an unknown skill fails even then.
        if (unit == null || level <= 0 || app.roms.battle.SkillTable.getSkill(skillId) == null) {
            return false;
        }
        if (!forced && (unit.getHealth() <= 0 || isCutscene())) {
            return false;
        }
        // Only the skill id is queued; level is checked but not passed on.
        unit.setQueuedSkill(skillId);
        return true;
    }

    public static void triggerEvent(int eventId) {
        // A later call replaces an id not yet handled, and closeEvent resets it to 0.
        pendingEventId = eventId;
    }

    public static void warp() {
        warpRequested = true;
    }

    public static void requestExit() {
        exitRequested = true;
    }

    public static void requestSelect(int first, int second) {
        selectRequest[0] = first;
        selectRequest[1] = second;
        selectRequested = true;
    }

    /** True while an event script runs. */
    public static boolean isCutscene() {
        return current != null && current.scriptRunner != null && current.scriptRunner.isRunning();
    }

    /** True while the screen is held. */
    public static boolean isPressed() {
        return GameView.isPrimaryTouchHeld();
    }

    /** True while the player is moved to another map or the screen fades. */
    public static boolean isTransitioning() {
        return mapChangeRequested || isFadeActive();
    }

    // ---- the running scene ---------------------------------------------------------------------

    /** Shows a recovery number over the player: 9 for HP, 11 for SP. */
    public void showRecovery(int type, int amount) {
        Unit2 unit = SyncWorker.currentSlotRecord();
        if (unit != null && amount != 0) {
            // Type 9 gets the first value, and every other type, 11 included, gets the second. An
            // amount of 0 shows nothing.
            unit.queueEvent(amount, type == 9 ? -16711936 : -16776961);
        }
    }

    /** Plays an effect of an event script on the player. */
    public void playEffect(int effectId) {
        Unit2 unit = SyncWorker.currentSlotRecord();
        if (unit != null) {
            Entity.playEffect(effectId, unit.position);
        }
    }

    /** Ends the running event: the map runs on and the player has control again. */
    public void closeEvent() {
        pendingEventId = 0;
        if (map != null) {
            map.setPaused(false);
        }
    }

    // ---- FadeScreen ---------------------------------------------------------------------------

    @Override
    public void init(GameView view) {
        this.display = view;
        // current is set first so the statics that read it see this scene while the map loads.
        current = this;
        this.mode = 3;
        this.graphics = Graphics.create();
        this.graphics.setSpriteSet(GameView.getBackground().spriteSet);
        this.camera = new OrbitCamera();
        this.camera.setDistance(67.5F);
        this.camera.setPitch(40.0F);
        this.camera.setYaw(0.0F);
        this.scriptRunner = new ScriptRunner();
        this.scriptRunner.setController(view);
        // A map kept from before is reused; a new one is made only when none exists.
        if (map == null) {
            map = new GameMap();
        }
        if (game != null) {
            map.mapId = game.getCount();
        }
        // A cell count of 0 is filled from the size: 40 by 30 gives 1200.
        if (map.cellCount == 0) {
            map.cellCount = map.width * map.height;
        }
        if (map.pairCount > 0) {
            map.loadLevelScript();
            map.loadUnitSprites();
            map.loadNpcSprites();
        }
        // Runs after the map exists, since enterPlayer adds the unit to it.
        enterPlayer();
        startFade(0, 500);
    }

    /** Puts the session's own character on the map; update() moves it to the cell of the pending map change. */
    private static void enterPlayer() {
        int id = SyncWorker.clientId;
        // Nothing is made for a negative client id, for a character already present, or for an id
        // held by a reservation.
        if (id < 0 || findEntity(1, id) != null || !reserveObject(1, id)) {
            return;
        }
        // The reservation succeeded, so the tables exist and createObject cannot return null here.
        Unit2 unit = (Unit2) createObject(1, id);
        unit.setActive(true);
        unit.setSameLevel(true);
        unit.setCell(pendingMapX, pendingMapY);
        unit.refreshPosition();
        unit.updateTransform();
        map.addEntity(unit);
    }

    @Override
    public void release() {
        // map is static; clearing it makes the next init build a fresh map.
        if (map != null) {
            map.releaseScene();
            map.clearBuffers();
            map = null;
        }
        if (this.scriptRunner != null) {
            this.scriptRunner.reset();
        }
        if (this.graphics != null) {
            this.graphics.release();
        }
        // A newer scene that has already taken current keeps it.
        if (current == this) {
            current = null;
        }
    }

    /** Reads the touch state in the form the sub-scenes and the script runner take. */
    private void readInput() {
        // ObjectFlags fields carry the touch: update() reads locked as touch down, and priority
        // and zOrder as touch x and y.
        this.input.locked = GameView.isPrimaryTouchDown();
        this.input.hidden = GameView.isPrimaryTouchHeld();
        this.input.solid = GameView.isPrimaryFlag();
        this.input.active = GameView.isFirstKeyReleased();
        this.input.priority = GameView.getPrimaryTouchX();
        this.input.zOrder = GameView.getPrimaryTouchY();
    }

    /**
     * The cell whose centre, projected to the screen, lies nearest to the touch. Cells are 5 world
     * units wide; only cells within 15 of the player are looked at. Null when none is on screen.
     */
    private int[] pickCell(Unit2 unit, int touchX, int touchY) {
        // Squared screen distance spares a square root, and a tie keeps the first cell found. 31
        // by 31 cells are projected per call. It reads viewMatrix, so it runs only after update
        // has built it this frame.
        int[] best = null;
        int bestDist = Integer.MAX_VALUE;
        float fov = this.camera.getFov();
        int centerX = GameView.getScreenWidth() / 2;
        int centerY = GameView.getScreenHeight() / 2;
        for (int dy = -15; dy <= 15; ++dy) {
            for (int dx = -15; dx <= 15; ++dx) {
                int x = unit.getTileX() + dx;
                int y = unit.getTileY() + dy;
                if (!map.isInsideMap(x, y)) {
                    continue;
                }
                // The cell centre in world units: cell 3 gives 3 * 5 + 2.5 = 17.5, with the height
                // sampled there.
                this.cellPoint.set(x * 5.0F + 2.5F, map.getHeightAt(x * 5.0F + 2.5F, y * 5.0F + 2.5F), y * 5.0F + 2.5F);
                UiUtil.projectPoint(this.viewMatrix, fov, centerX, centerY, this.cellPoint, this.screenPoint);
                int ex = (int) this.screenPoint.x - touchX;
                int ey = (int) this.screenPoint.y - touchY;
                int dist = ex * ex + ey * ey;
                if (dist < bestDist) {
                    bestDist = dist;
                    best = new int[] { x, y };
                }
            }
        }
        return best;
    }

    @Override
    public void update() {
        // Counted even on frames that leave early.
        ++frameCount;
        this.readInput();
        updateFade();
        if (syncStopped || reloadRequested || (game != null && game.isAborted())) {
            // sceneId is never set back, so once the scene is leaving it stays leaving.
            this.sceneId = 20000;
            return;
        }
        if (map == null) {
            return;
        }
        Unit2 unit = SyncWorker.currentSlotRecord();
        if (unit != null) {
            this.camera.setTarget(unit);
            // A jump is applied before a map change, so when both are set in one frame the map
            // change decides the cell.
            if (jumpRequested) {
                jumpRequested = false;
                unit.setCell(jumpX, jumpY);
                unit.refreshPosition();
                unit.updateTransform();
            }
            // Waits until the requested map is the one loaded and has a size. Until then
            // isTransitioning holds and touches are ignored.
            if (mapChangeRequested && map.mapId == pendingMapId && map.width > 0) {
                mapChangeRequested = false;
                unit.setCell(pendingMapX, pendingMapY);
                unit.refreshPosition();
                // A negative facing keeps the current one.
                if (pendingFacing >= 0) {
                    unit.setFacing(pendingFacing);
                }
                unit.updateTransform();
            }
        }
        // Built after the camera has its target, so picking and drawing use this frame's position.
        this.viewMatrix = this.camera.createViewMatrix();
        // A running script takes the input; touches move or attack only when none runs.
        if (this.scriptRunner.isRunning()) {
            this.scriptRunner.update(this.input);
        }
        else if (unit != null && this.input.locked && map.hasCellData() && !isTransitioning()) {
            int[] cell = this.pickCell(unit, this.input.priority, this.input.zOrder);
            Entity target = cell == null ? null : getUnitAt(cell[0], cell[1]);
            // A living battle unit on the cell is attacked. Any other cell, a dead unit's
            // included, is walked to unless it is blocked.
            if (target instanceof BattleUnit && ((BattleUnit) target).isAlive()) {
                unit.orderAttack(target.kind, target.id);
            }
            else if (cell != null && !map.isBlocked(cell[0], cell[1], 6)) {
                unit.moveTo(cell[0], cell[1]);
            }
        }
        // Read once so all timed entities expire against the same time.
        long now = System.currentTimeMillis();
        map.updateEntities(this.camera.getTileIndex());
        map.expireTimedEntities(now);
        map.updateEffects(this.camera);
        map.updateEffectSlots();
        map.spawnTargetMarkers();
        if (unit != null) {
            map.drawTerrain(unit.position, this.camera);
            map.drawEntities(this.camera.rotation, this.camera.getFov(), this.camera.getTileIndex(), this.camera);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        this.graphics.draw(canvas);
        // The finally block releases the lock even when drawing throws.
        GameView.acquireLock();
        try {
            this.graphics.release();
            Graphics g = this.graphics;
            int width = GameView.getScreenWidth();
            int height = GameView.getScreenHeight();
            // Skipped until update has built a view matrix, and while no own character exists.
            if (map != null && this.viewMatrix != null && SyncWorker.currentSlotRecord() != null) {
                float fov = this.camera.getFov();
                map.drawHealthBars(g, this.viewMatrix, fov, width / 2, height / 2);
                map.drawTeamBars(g, this.viewMatrix, fov, width / 2, height / 2);
                GameMap.drawSelectedMarker(g, this.viewMatrix, fov, width / 2, height / 2);
                map.drawUnitLabels(g, this.viewMatrix, fov, width / 2, height / 2);
                map.drawNameLabels(g, this.viewMatrix, fov, width / 2, height / 2);
                map.drawMinimap(g);
                map.drawMapOverlay(g);
                if (map.mapTitle != null) {
                    map.drawTitle(g);
                }
            }
            if (this.scriptRunner != null && this.scriptRunner.isRunning()) {
                this.scriptRunner.draw(g, width, height);
            }
            MessageBox.draw(g);
            MenuButtons.drawButtons(g, 0);
            // Drawn last, so the fade covers everything drawn before it.
            drawFade(g, width, height);
        }
        finally {
            GameView.releaseLock();
        }
    }

    /** 10000 while in the world; 20000 (the title) once the session is lost or a reload is asked. */
    @Override
    public int nextScene() {
        return this.sceneId;
    }
}
