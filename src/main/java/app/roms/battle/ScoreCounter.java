/*
 * Draws a score as a row of digit tiles that starts large, shrinks to normal size, drifts, then
 * fades out. setValue splits the score into decimal digits. apply adds one tile per digit to the
 * main tile batch, placed around the anchor point and shifted by the viewing angle. isDone
 * advances the animation by one step per call and reports when the counter has fully faded.
 */
package app.roms.battle;

import app.roms.core.battle.Painter;
import app.roms.game.Game;
import app.roms.scene.MatrixStack;
import app.roms.scene.Vector3;
import app.config.Utils;

public final class ScoreCounter extends Effect {
    private static float baseOffset = -5.0f;
    public static float minY = -1000.0f;
    public static float fadeStep = -0.4f;
    public static float digitSpacing = 18.0f;
    private int layer;
    private float elapsed;
    /**
     * Holds up to 6 digits, most significant first.
     */
    private int[] digits = new int[6];
    private int digitCount = 0;
    private int anchor = 0;
    private float scale = 2.0f;
    private boolean finished = false;
    private float alpha = 1.0f;
    private float offsetY = 0.0f;
    private static Vector3 tmpPoint = new Vector3();

    /**
     * Each character of the decimal string becomes one digit, so on a fresh counter 305 gives 3,
     * 0, 5 and a digitCount of 3.
     */
    public final void setValue(int score, int anchor, int layer) {
        String scoreStr = Integer.toString(score);
        int length = scoreStr.length();
        for (int i = 0; i < length; i++) {
            this.digits[i] = Integer.parseInt(String.valueOf(scoreStr.toCharArray()[i]));
            this.digitCount++;
        }
        this.anchor = anchor;
        this.layer = layer;
        this.offsetY = 0.0f;
        this.elapsed = 0.0f;
    }

    @Override
    public final void apply(Vector3 v, MatrixStack mtx, MatrixStack rotMatrix) {
        TileMap tm = Game.getTileMap(Game.tileMapIdMain);
        if (tm != null) {
            Painter tb = Game.getTileBatch(Game.tileBatchIdMain);
            if (tb != null) {
                tmpPoint.copyFrom(v);
                rotMatrix.rotateVector(tmpPoint);
                float yaw = Utils.atan2Degrees(tmpPoint.x, tmpPoint.z);
                // Folds the angle toward ±180: yaw 30 gives 150 and yaw -30 gives -150; pitch uses
                // the opposite signs, so pitch 30 gives -150.
                float parallaxX = 0.0f < yaw ? 180.0f - yaw : -(180.0f + yaw);
                float pitch = Utils.atan2Degrees(tmpPoint.y, tmpPoint.z);
                float parallaxZ = 0.0f < pitch ? -(180.0f - pitch) : 180.0f + pitch;
                for (int i = 0; i < this.digitCount; i++) {
                    float depth = baseOffset + this.elapsed + minY;
                    // The drawn scale is 0.4 below scale, so the starting value 2.0 draws at 1.6.
                    float scaleX = this.scale + fadeStep;
                    // Each digit is 17 units wide times the scale, and the row is centred on the
                    // anchor. A tile's x runs to the screen's left (Painter gives its -x corner the
                    // image's right edge), so the last digit is placed first.
                    float posX = -(17.0f * this.digitCount * scaleX / 2.0f) + (17.0f * i * scaleX) + parallaxX * digitSpacing;
                    float posY = 35.0f + this.offsetY + parallaxZ * digitSpacing;
                    // The fade goes into the alpha byte of the digit colour.
                    int color = ((int) (this.alpha * 255.0f) << 24) + (0xFFFFFF & this.layer);
                    tb.addTile(tm, this.digits[(this.digitCount - 1) - i], 0, v, mtx, depth, posX, posY, scaleX, color);
                }
            }
        }
    }

    @Override
    public final boolean isDone() {
        // Each call is one animation step and should run once per frame: scale goes 2.0, 1.6, 1.2,
        // then clamps to 1.0 on the third call, after which alpha drops 0.1 per call.
        this.offsetY += 2.0f;
        this.elapsed += 0.1f;
        if (1.0f < this.scale) {
            this.scale -= 0.4f;
            if (this.scale <= 1.0f) {
                this.scale = 1.0f;
                this.finished = true;
            }
        }
        if (this.finished) {
            this.alpha -= 0.1f;
            if (this.alpha < 0.0f) {
                this.alpha = 0.0f;
            }
        }
        // Returns true once alpha reaches 0, about ten calls after the shrink ends.
        if (this.alpha <= 0.0f) {
            return true;
        }
        return false;
    }
}
