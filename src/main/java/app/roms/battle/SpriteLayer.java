/*
 * A layer that draws one tile from its texture's tile map and, when showOverlay is set, draws a
 * shadow tile at the same position and matrix. Both tiles go to batches fetched from Game, and
 * each draw is skipped when its map or batch is null. Events are ignored.
 */
package app.roms.battle;

import app.roms.core.battle.Painter;
import app.roms.game.Game;
import app.roms.scene.MatrixStack;
import app.roms.scene.Vector3;

public final class SpriteLayer extends RenderBase
{
    public int textureId;
    private boolean showOverlay;
    private int frame;
    private int orientation;
    
    public SpriteLayer(){
        size = 32;
        textureId = 0;
        showOverlay = true;
        frame = 0;
        orientation = 0;
    }

    public final void onEvent(int event){
    }

    public final void onEventAt(int x, int y){
    }

    public final void render(Vector3 vector, int a, MatrixStack matrix, int b, int threshold, boolean flag, MatrixStack matrix2)
    {
        // Combines frame with a and b through computeOffset; with frame 0 and a equal to b, it
        // picks tile 0.
        int tileIndex = computeOffset(frame, a, b);
       
        TileMap tileMap = Game.getTileMap(textureId);
        if(tileMap != null)
        {
            Painter tileBatch = Game.getTileBatch();
            if(tileBatch != null)
            {
                // threshold is passed only to the main tile. The shadow tile always uses tile 0,
                // orientation 0 and -1.
                tileBatch.addTile(tileMap, tileIndex, orientation, vector, matrix, 0.0F, 0.0F, 0.0F, 1.0F, threshold);
            }
        }
        if(showOverlay)
        {
            tileMap = Game.getShadowTileMap(Game.shadowTileMapId);
            if(tileMap != null)
            {
                Painter shadowBatch = Game.getShadowTileBatch(Game.shadowBatchId);
                if(shadowBatch != null)
                {
                    shadowBatch.addTile(tileMap, 0, 0, vector, matrix, 1.0F, 0.0F, 0.0F, 1.0F, -1);
                }
            }
        }
    }
}
