/*
 * Drives one effect instance for an entity id. start activates it in a mode from 0 to 4, and
 * setPosition or setTile place it. update advances its frame once per call and reports whether it
 * should keep running, while draw renders mode 2 meshes. Mode 1 draws a frame-set animation inside
 * update; mode 2 only counts frames there and poses the mesh in draw. timing governs the end: 0
 * ends at the animation's end, 1 when a wall-clock deadline passes, and 2 never.
 */
package app.roms.battle;

import app.roms.game.Game;
import app.roms.game.GameScene;
import app.roms.render.Graphics;
import app.roms.render.Mesh;
import app.roms.render.TileMap;
import app.roms.scene.Camera;
import app.roms.scene.MatrixStack;
import app.roms.scene.Vector3;
import app.roms.view.GameView;

/**
 * Plays an effect for one entity id in one of five modes; only modes 1 and 2 do any work.
 * The position is given either directly or as tile coordinates (5 units per tile).
 */
public final class Walker {
    private static Vector3 tmpVec;
    private static final MatrixStack tmpMatrix;
    /**
     * Seconds per frame at the target frame rate; mode 2 turns its frame counter into animation
     * time with it.
     */
    private static final float frameTime;
    private static float[] tmpVerts;
    private static float[] tmpUvs;
    private static Vector3[] tmpVecs;
    private static MatrixStack tmpMatrix2;
    private boolean active;
    private int mode;
    private int entityId;
    /**
     * loop is 1 for looping; timing is 0 for end of animation, 1 for deadline and 2 for frozen.
     */
    private byte loop;
    private byte timing;
    private long deadline;
    private int frame;
    private int tileX;
    private int tileY;
    private int startFrame;
    private Vector3 position;
    private Vector3 offset;
    private boolean hasTile;
    private boolean finished;

    public Walker() {
        this.init(0, 0);
        if (tmpVecs[0] == null) {
            tmpVecs[0] = new Vector3();
            tmpVecs[1] = new Vector3();
            tmpVecs[2] = new Vector3();
            tmpVecs[3] = new Vector3();
        }
    }

    static {
        tmpVec = new Vector3();
        tmpMatrix = new MatrixStack();
        frameTime = 1.0f / GameView.getTargetFps();
        tmpVerts = new float[12];
        tmpUvs = new float[8];
        tmpVecs = new Vector3[4];
        tmpMatrix2 = new MatrixStack();
    }

    /**
     * Leaves position, hasTile and deadline as they were, so a restarted walker keeps its previous
     * placement until setPosition or setTile is called after start.
     */
    private void init(int mode, int entityId) {
        this.active = false;
        this.mode = mode;
        this.entityId = entityId;
        this.loop = 0;
        this.timing = 0;
        this.frame = 0;
        this.tileX = 0;
        this.tileY = 0;
        this.startFrame = 0;
        this.finished = false;
        this.offset = null;
    }

    private boolean isLooping() {
        return this.loop == 1;
    }

    public final void setFrame(int time) {
        this.frame = time;
    }

    /**
     * Switches ending to deadline mode: update ends once System.currentTimeMillis() reaches time,
     * whatever the animation state.
     */
    public final void setDeadline(long time) {
        this.timing = 1;
        this.deadline = time;
    }

    /**
     * Ignored while inactive, so placement must follow start; it also cancels any tile placement.
     */
    public final void setPosition(Vector3 vector3) {
        if (this.active) {
            this.position = vector3;
            this.hasTile = false;
        }
    }

    public final void setLoop(boolean isLooping) {
        this.loop = isLooping ? (byte) 1 : (byte) 0;
    }

    public final boolean isActive() {
        return this.active;
    }

    /**
     * Refuses while already active or for modes outside 0 to 4, so start(5, id) returns false. On
     * success, finished stays true until update reports an end or stop is called.
     */
    public final boolean start(int count, int eventId) {
        boolean z;
        if (this.active) {
            z = false;
        } else if (count >= 0 && 5 > count) {
            this.init(count, eventId);
            this.active = true;
            this.finished = true;
            z = true;
        } else {
            z = false;
        }
        return z;
    }

    public final boolean update(Camera camera) {
        boolean z;
        if (!this.active) {
            z = false;
        } else {
            int animLength = 0;
            // Modes 0, 3 and 4 do no work and leave animLength at 0, so they end only by deadline
            // or stop.
            if (this.mode != 0) {
                if (this.mode == 1) {
                    FrameSet frameSet = Game.getFrameSet(this.entityId);
                    if (frameSet == null) {
                        // A missing frame set returns false without clearing finished or active,
                        // so the next update repeats the lookup.
                        return false;
                    }
                    float halfTile = 2.5f;
                    int count = frameSet.getFrameCount();
                    if (this.hasTile) {
                        // Tile (3, 4) maps to the tile centre at x 17.5, z 22.5. Maps of type 4097
                        // put it at height 0, and other maps sample the map height there.
                        float x = this.tileX * 5.0f + halfTile;
                        float z2 = this.tileY * 5.0f + halfTile;
                        if (GameScene.map.type == 4097) {
                            tmpVec.set(x, 0.0f, z2);
                        } else {
                            tmpVec.set(x, GameScene.map.getHeightAt(x, z2), z2);
                        }
                    } else {
                        tmpVec.copyFrom(this.position);
                    }

                    // The current frame is drawn before advancing, so with 3 frames successive
                    // updates show 0, 1 and 2, and the call that shows 2 sets animLength to 1.
                    frameSet.draw(tmpVec, this.frame, camera);
                    if (this.frame < count - 1) {
                        this.frame++;
                        animLength = 0;
                    } else {
                        // Under timing 0 even a looping walker reports its end here; the frame
                        // reset only keeps the animation cycling while a deadline or freeze keeps
                        // the walker running.
                        if (isLooping()) {
                            this.frame = 0;
                        }
                        animLength = 1;
                    }
                } else if (this.mode == 2) {
                    Mesh mesh = Game.getMesh(this.entityId);
                    if (mesh != null) {
                        // Advances while the elapsed time frame*frameTime is below the mesh's
                        // getScale value; at a 30 fps target and a value of 2.0 that is about 60
                        // updates. A mesh that is not loaded keeps the walker running.
                        if (frameTime * this.frame < mesh.mesh.getScale()) {
                            this.frame++;
                            animLength = 0;
                        } else {
                            if (isLooping()) {
                                this.frame = 0;
                            }
                            animLength = 1;
                        }
                    } else {
                        animLength = 0;
                    }
                }
            }
            // Ending clears finished and returns false but leaves active set, since stop is what
            // deactivates. Timing 2 matches neither branch, so a frozen walker always returns
            // true.
            if (this.timing == 0) {
                if (animLength != 0) {
                    this.finished = false;
                    return false;
                }
            } else if (this.timing == 1 && this.deadline <= System.currentTimeMillis()) {
                this.finished = false;
                return false;
            }
            z = true;
        }
        return z;
    }

    public final void setOffset(Vector3 vector3) {
        if (this.active) {
            this.offset = vector3;
        }
    }

    public final boolean isFinished() {
        return this.finished;
    }

    public final void setFrameIndex(int frame) {
        this.frame = frame;
    }

    public final void setTile(int tileX, int tileY) {
        if (this.active) {
            this.tileX = tileX;
            this.tileY = tileY;
            this.hasTile = true;
        }
    }

    public final void stop() {
        this.active = false;
        this.loop = 0;
        this.finished = false;
    }

    public final void clearTiming() {
        this.timing = 0;
    }

    public final void freeze() {
        this.timing = 2;
    }

    public final void draw() {
        if (this.active && this.mode == 2) {
            // update keeps a mode 2 effect active while its mesh is not loaded, with nothing to draw.
            if (Game.getMesh(this.entityId) == null) {
                return;
            }
            if (this.hasTile) {
                float x = this.tileX * 5.0f + 2.5f;
                float z = this.tileY * 5.0f + 2.5f;
                tmpVec.set(x, GameScene.map.getHeightAt(x, z), z);
            } else {
                tmpVec.copyFrom(this.position);
            }

            float scaleVal;
            int scaleMode = 0;
            // Ids 22203, 22501 and 24203 are drawn at 0.6 and 24200 at 0.8; every other id keeps
            // scale 1 and skips scaleUniform.
            if (this.entityId == 22203) {
                scaleVal = 0.6f;
                scaleMode = 1;
            } else if (this.entityId == 24200) {
                scaleVal = 0.8f;
                scaleMode = 1;
            } else if (this.entityId == 22501) {
                scaleVal = 0.6f;
                scaleMode = 1;
            } else if (this.entityId == 24203) {
                scaleVal = 0.6f;
                scaleMode = 1;
            } else {
                scaleVal = 1.0f;
                scaleMode = 0;
            }

            if (this.entityId == 22200) {
                // eight copies rotated in 45 degree steps
                for (int i = 0; i < 8; i++) {
                    // 22200 gets no uniform scale and ignores offset; each copy is rebuilt from
                    // reset at the same point and turned i*45 degrees, from 0 to 315.
                    tmpMatrix.reset();
                    tmpMatrix.translateBy(tmpVec);
                    tmpMatrix.rotateY(i * 45.0f);
                    if (scaleMode == 1) {
                        tmpMatrix.scaleUniform(scaleVal);
                    }

                    TileMap model = Game.getModel(this.entityId);
                    Mesh mesh = Game.getMesh(this.entityId);
                    GameView.gridRenderer.setSkeleton(model.data);
                    GameView.gridRenderer.applyAnimation(mesh.mesh, this.frame * frameTime);
                    Graphics.setMapSource(model, tmpMatrix);
                }
            } else if (this.entityId == 24200) {
                // one copy on every tile within two tiles of the position
                int centerX = (int) (tmpVec.x / 5.0f);
                // The casts truncate, so x 12 gives centre tile 2 and tiles 0 to 4. Tiles outside
                // the map are skipped, which leaves only 3 columns when the centre is tile 0.
                int centerZ = (int) (tmpVec.z / 5.0f);
                for (int dz = -2; dz <= 2; dz++) {
                    for (int dx = -2; dx <= 2; dx++) {
                        int tx = centerX + dx;
                        int tz = centerZ + dz;
                        if (tx >= 0 && GameScene.map.width > tx && tz >= 0 && GameScene.map.height > tz) {
                            tmpMatrix.reset();
                            // heightAt is given the world coordinates of the tile centre.
                            tmpMatrix.translate(tx * 5.0f + 2.5f, GameScene.map.getHeightAt(tx * 5.0f + 2.5f, tz * 5.0f + 2.5f),
                                    (float) tz * 5.0f + 2.5f);
                            if (scaleMode == 1) {
                                tmpMatrix.scaleUniform(scaleVal);
                            }

                            TileMap model = Game.getModel(this.entityId);
                            Mesh mesh = Game.getMesh(this.entityId);
                            GameView.gridRenderer.setSkeleton(model.data);
                            GameView.gridRenderer.applyAnimation(mesh.mesh, this.frame * frameTime);
                            Graphics.setMapSource(model, tmpMatrix);
                        }
                    }
                }
            } else {
                // Single copy: translate, then the optional uniform scale, then the offset used as
                // per-axis scale factors rather than as a translation.
                tmpMatrix.reset();
                tmpMatrix.translateBy(tmpVec);
                if (scaleMode == 1) {
                    tmpMatrix.scaleUniform(scaleVal);
                }

                if (this.offset != null) {
                    tmpMatrix.scale(this.offset.x, this.offset.y, this.offset.z);
                }

                TileMap model = Game.getModel(this.entityId);
                Mesh mesh = Game.getMesh(this.entityId);
                GameView.gridRenderer.setSkeleton(model.data);
                GameView.gridRenderer.applyAnimation(mesh.mesh, this.frame * frameTime);
                Graphics.setMapSource(model, tmpMatrix);
            }
        }
    }

}
