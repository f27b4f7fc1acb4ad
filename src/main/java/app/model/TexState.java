/*
 * Holds a textured quad's default state: texture coordinates and positions on the unit square's
 * four corners, a zero index, opaque white color and no owner.
 */
package app.model;

public final class TexState {
    private Texture owner = null;
    private float uvs[] = new float[8];
    private float pos[] = null;
    private int index = 0;
    private float col[] = new float[4];
            
    /**
     * uvs and pos list the corners in the same order, (0,0), (1,0), (1,1), (0,1), which runs
     * counter-clockwise with y pointing up.
     */
    private TexState() {
        this.uvs[0] = 0.0f;
        this.uvs[1] = 0.0f;
        this.uvs[2] = 1.0f;
        this.uvs[3] = 0.0f;
        this.uvs[4] = 1.0f;
        this.uvs[5] = 1.0f;
        this.uvs[6] = 0.0f;
        this.uvs[7] = 1.0f;
        this.pos = new float[8];
        this.pos[0] = 0.0f;
        this.pos[1] = 0.0f;
        this.pos[2] = 1.0f;
        this.pos[3] = 0.0f;
        this.pos[4] = 1.0f;
        this.pos[5] = 1.0f;
        this.pos[6] = 0.0f;
        this.pos[7] = 1.0f;
        index = 0;
        col = new float[4];
        col[0] = 1.0f;
        col[1] = 1.0f;
        col[2] = 1.0f;
        col[3] = 1.0f;
    }
}
