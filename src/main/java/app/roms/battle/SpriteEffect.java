/*
 * Renders an item sprite plus an optional overlay tile. The tile index comes from the item's
 * category through Item, and the tile is added to the current tile batch with frameIndex. When
 * visible, tile 0 from the alternate tile map is added as well. Both event callbacks do nothing.
 */
package app.roms.battle;

import app.roms.core.battle.Painter;
import app.roms.game.Game;
import app.roms.scene.MatrixStack;
import app.roms.scene.Vector3;

public final class SpriteEffect extends RenderBase {
    public int spriteId;
    public int layer;
    private boolean visible;
    private int timer;
    private int frameIndex;

    public SpriteEffect() {
        this.size = 8;
        this.visible = true;
        this.timer = 0;
        this.frameIndex = 0;
    }

    @Override
    public final void onEvent(int param) {
    }

    @Override
    public final void onEventAt(int index, int param) {
    }

    @Override
    public final void render(Vector3 v, int cullMode, MatrixStack m, int lightDir, int renderFlags, boolean listMode, MatrixStack shadowMtx) {
        int spriteType = 0;
        // Category 1 maps to tile 1 for subtype 14 and to 0 otherwise, category 2 to 2 or 3 by
        // flag bit 0, category 0 to 4, 3 to 7 and 4 to 6; any other category keeps 0.
        int category = Item.getCategory(this.spriteId);
        if (category == 1) {
            spriteType = Item.getSubtype(this.spriteId) == 14 ? 1 : 0;
        } else if (category == 2) {
            spriteType = (Item.getFlags(this.spriteId) & 1) > 0 ? 2 : 3;
        } else if (category == 0) {
            spriteType = 4;
        } else if (category == 3) {
            spriteType = 7;
        } else if (category == 4) {
            spriteType = 6;
        }
        TileMap tm = Game.getCurrentTileMap();
        if (tm != null) {
            Painter tb = Game.getCurrentTileBatch();
            if (tb != null) {
                tb.addTile(tm, spriteType, this.frameIndex, v, m, 0.0f, 0.0f, 0.0f, 1.0f, renderFlags);
            }
        }
        if (this.visible) {
            tm = Game.getTileMap(Game.tileMapIdAlt);
            if (tm != null) {
                Painter altBatch = Game.getTileBatch(Game.tileBatchIdAlt);
                if (altBatch != null) {
                    // The overlay uses depth 1.0 and colour -1 instead of the caller's
                    // renderFlags.
                    altBatch.addTile(tm, 0, 0, v, m, 1.0f, 0.0f, 0.0f, 1.0f, -1);
                }
            }
        }
    }
}
