package app.roms.battle;

import app.config.Utils;
import app.roms.game.GameScene;
import app.roms.scene.Vector3;
import app.roms.view.GameView;

/** Base of every object on the map: units (kind 1 and 2), ghosts (4), area spells (8) and actors (16). */
public abstract class Entity {
    /** Heading in degrees of each facing 0..7, as Utils.atan2Degrees of its step (PathFinder.dirDx, dirDy). */
    public static final float[] angles = {0.0F, -45.0F, -90.0F, -135.0F, 180.0F, 135.0F, 90.0F, 45.0F};
    /** Names of the elements 1..4, hidden strings. */
    private static final byte[][] elementNames = {new byte[] { }, new byte[] { }, new byte[] { }, new byte[] { }, new byte[] { }};
    /** Number of job ids; a job id indexes the body sprite banks. */
    public static final int JOB_COUNT = 19;
    /**
     * Attack delay per job and weapon type (0..17) that Unit2.getAttackSpeed takes off 2000. The
     * values are not in the tree or in the data that the game reads, so no job or weapon adds one.
     */
    public static final int[][] resistTable = new int[JOB_COUNT][18];
    public int kind;
    public int id;
    public int mapId;
    public String label;
    public Vector3 position = new Vector3();
    public int cellX;
    public int cellY;
    public int facing;
    public SpriteObject sprite;
    protected boolean isActive;
    protected boolean removeRequested;

    /**
     * Percentage that an attack of element attack does to a target of the given element and
     * element level. The element chart is not in the tree or in the data that the game reads, so
     * every pairing counts in full.
     */
    public static int getModifier(int attack, int element, int level) {
        return 100;
    }

    /** Facing 0..7 nearest to a heading in degrees (the inverse of angles). */
    public static int angleToDirection(float angle) {
        // Facings run clockwise with negative headings. The double modulo maps negative steps and
        // step 8 into 0..7. Example: 45 degrees gives step -1, which becomes facing 7, matching
        // angles[7].
        int step = Math.round(-Utils.normalizeAngle(angle) / 45.0F);
        return (step % 8 + 8) % 8;
    }

    /** Facing 0..7 from tile (x1, y1) towards tile (x2, y2), or 8 when both are the same tile. */
    public static int getDirection(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        // Returns 8, which lies outside 0..7, so setFacing ignores it and the facing stays as it
        // was.
        if (dx == 0 && dy == 0) {
            return 8;
        }
        return angleToDirection(Utils.atan2Degrees((float) dx, (float) dy));
    }

    /** Tier of a job id: 0 for the starting job, then 1, 2 and 3 for each row of six jobs. */
    public static int getKindCategory(int job) {
        if (job <= 0) {
            return 0;
        }
        // Jobs 1..6 give 1, 7..12 give 2 and 13..18 give 3. Zero and negative jobs give 0.
        return (job - 1) / 6 + 1;
    }

    public static boolean isValidId(int job) {
        return job >= 0 && job < JOB_COUNT;
    }

    public static String getStatName(int element) {
        // An out-of-range element yields an empty string instead of an array index error.
        if (element < 0 || elementNames.length <= element) {
            return "";
        }
        return GameView.decodeString(elementNames[element]);
    }

    /** Spawns effect effectId (a mesh from 20000 up, a frame set below) that follows the position at. */
    public static Walker playEffect(int effectId, Vector3 at) {
        // GameScene.map must be set. When nothing spawns, the null walker is passed back
        // unchanged.
        Walker walker = GameScene.map.spawnEffect(20000 <= effectId ? 2 : 1, effectId);
        if (walker != null) {
            walker.setPosition(at);
        }
        return walker;
    }

    public static String formatValue(int value) {
        return Integer.toString(value);
    }

    public boolean isActive() {
        return this.isActive;
    }

    public final void setActive(boolean flag) {
        this.isActive = flag;
    }

    public abstract boolean isAlive();

    protected abstract boolean isVisible();

    public boolean isDead() {
        return !this.isAlive();
    }

    /** Called by the map once per frame while the entity is active. */
    public abstract void update(int time, int delta);

    /** True when the entity asks the map to release it after this frame's traversal. */
    public boolean needsSync() {
        return this.removeRequested;
    }

    public void endUpdate() {
    }

    public int getMapId() {
        return this.mapId;
    }

    public int getTileX() {
        return this.cellX;
    }

    public int getTileY() {
        return this.cellY;
    }

    /** Returns true only when the cell actually moves. */
    public final boolean setCell(int x, int y) {
        boolean changed = false;
        if (this.cellX != x || this.cellY != y) {
            this.cellX = x;
            this.cellY = y;
            changed = true;
        }
        return changed;
    }

    /** Puts the position at the centre of the entity's tile, on the ground. */
    public void refreshPosition() {
        // Tiles are 5 units wide. Cell (2, 3) puts the position at (12.5, 17.5), with the height
        // taken from the map.
        this.position.x = (float) this.cellX * 5.0F + 2.5F;
        this.position.z = (float) this.cellY * 5.0F + 2.5F;
        this.position.y = GameScene.map.getHeightAt(this.position.x, this.position.z);
    }

    public int getFacing() {
        return this.facing;
    }

    public void setFacing(int facing) {
        // Values outside 0..7, including the 8 from getDirection, leave the facing unchanged.
        if (facing >= 0 && facing < 8) {
            this.facing = facing;
        }
    }
}
