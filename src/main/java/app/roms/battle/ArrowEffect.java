/*
 * Draws an animated, direction-dependent tile and keeps its animation frame in range. Each method
 * first turns the current direction and an x/y pair into a tile offset through computeOffset. It
 * then looks up the frame count for that offset in the TileMap found by mapId and spriteId. The
 * direction and frame fields are shared by every method: onEvent switches the direction and
 * restarts the frame, the setters and onEventAt move the frame, and render queues the current
 * frame into a Painter batch, optionally with a shared aura tile on top.
 */
package app.roms.battle;

import app.roms.core.battle.Painter;
import app.roms.game.Game;
import app.roms.scene.MatrixStack;
import app.roms.scene.Vector3;

public final class ArrowEffect extends RenderBase {

    /**
     * Row is the direction (0..4) and column is the wrapped x-minus-y difference (0..7); each row
     * covers offsets 4r..4r+3, and two adjacent columns share one offset.
     */
    private static final int[][] FRAME_MAP = {
            {0, 0, 1, 1, 2, 2, 3, 3},
            {4, 4, 5, 5, 6, 6, 7, 7},
            {8, 8, 9, 9, 10, 10, 11, 11},
            {12, 12, 13, 13, 14, 14, 15, 15},
            {16, 16, 17, 17, 18, 18, 19, 19}
    };

    public int spriteId;
    public int effectId;
    public int mapId;
    private int fadeLevel = 0;
    private boolean showAura;
    private int direction;
    private int frame;

    public ArrowEffect() {
        this.size = 4;
        this.showAura = true;
        this.direction = 0;
        this.frame = 0;
    }

    /**
     * Clamps frame into 0..limit-1 based on direction: with limit 6 and frame 9, direction 4 holds
     * at 5, directions 2 and 3 restart at 0, and any other direction wraps to 9 % 6 = 3; a limit
     * of 0 or less always gives 0.
     */
    private void wrapFrame(int limit) {
        if (limit <= 0) {
            this.frame = 0;
            return;
        }
        if (this.frame < 0) {
            this.frame = 0;
        }
        if (limit <= this.frame) {
            if (this.direction == 4) {
                this.frame = limit - 1;
            } else if (this.direction == 2 || this.direction == 3) {
                this.frame = 0;
            } else {
                this.frame %= limit;
            }
        }
    }

    @Override
    public final void onEvent(int newDirection) {
        // Accepts only 0..4, the FRAME_MAP rows, so computeOffset cannot index past the table; an
        // unchanged direction keeps the running frame.
        if (this.direction != newDirection && newDirection >= 0 && 5 > newDirection) {
            this.direction = newDirection;
            this.frame = 0;
        }
    }

    @Override
    public final void onEventAt(int x, int y) {
        int offset = computeOffset(this.direction, x, y);
        TileMap tiles = Game.getTileMap(this.mapId, this.spriteId);
        if (tiles != null && offset >= 0 && tiles.layerCount > offset) {
            // Steps one frame per call and loops back to 0 when the offset's frame count is
            // reached.
            this.frame++;
            if (tiles.kinds[offset] <= this.frame) {
                this.frame = 0;
            }
        }
    }

    public final void setFrameByRatio(int x, int y, float ratio) {
        int offset = computeOffset(this.direction, x, y);
        TileMap tiles = Game.getTileMap(this.mapId, this.spriteId);
        if (tiles != null && offset >= 0 && tiles.layerCount > offset) {
            byte value = tiles.kinds[offset];
            // Truncates count times ratio, e.g. 8 frames at 0.5 give frame 4; a ratio of 1.0 gives
            // 8, which wrapFrame then folds according to direction.
            this.frame = (int) ((float) value * ratio);
            wrapFrame(value);
        }
    }

    public final void setFrameValue(int x, int y, int frameValue) {
        int offset = computeOffset(this.direction, x, y);
        TileMap tiles = Game.getTileMap(this.mapId, this.spriteId);
        if (tiles != null && offset >= 0 && tiles.layerCount > offset) {
            byte value = tiles.kinds[offset];
            this.frame = frameValue;
            wrapFrame(value);
        }
    }

    @Override
    public final void render(Vector3 pos, int x, MatrixStack matrix, int y, int color, boolean flag, MatrixStack matrix2) {
        int offset = computeOffset(this.direction, x, y);
        int tint = color;
        // For example, fadeLevel 2 gives alpha 255 - 50 = 205; values above 10 push the result
        // below zero before the mask is applied.
        if (this.fadeLevel > 0) {
            // lower the alpha channel by the fade level, keep the RGB part
            tint = ((255 - (this.fadeLevel * 25)) << 24 & -16777216) + (16777215 & color);
        }

        TileMap tiles = Game.getTileMap(this.mapId, this.spriteId);
        if (tiles != null) {
            Painter batch = Game.getTileBatch(this.spriteId);
            if (batch != null) {
                batch.addTile(tiles, offset, this.frame, pos, matrix, 0.0f, 0.0f, 0.0f, 1.0f, tint);
            }
        }

        // The aura always uses tile 0, frame 0 of the shared map and is tinted the same as the
        // main tile.
        if (this.showAura) {
            TileMap auraTiles = Game.getSharedTileMap(Game.auraTileMapId);
            if (auraTiles != null) {
                Painter auraBatch = Game.getSharedTileBatch(Game.auraTileBatchId);
                if (auraBatch != null) {
                    auraBatch.addTile(auraTiles, 0, 0, pos, matrix, 1.0f, 0.0f, 0.0f, 1.0f, tint);
                }
            }
        }
    }

    public final int getFrameValue(int x, int y) {
        // Always reads row 3, whatever the current direction, and reports 0 when the map or the
        // offset is missing.
        int offset = computeOffset(3, x, y);
        TileMap tiles = Game.getTileMap(this.mapId, this.spriteId);
        if (tiles == null) {
            return 0;
        }
        if (offset >= 0 && tiles.layerCount > offset) {
            return tiles.kinds[offset];
        }
        return 0;
    }

    @Override
    protected final int computeOffset(int row, int from, int to) {
        int diff = from - to;
        // from - to must lie in -8..7: for example, from 2, to 5 gives -3 + 8 = 5, so row 1 yields
        // FRAME_MAP[1][5] = 6.
        int index = diff < 0 ? diff + 8 : diff;
        return FRAME_MAP[row][index];
    }
}
