/*
 * Holds one cluster of a skinned group's triangles made in mode 2: its indices as an array and as
 * a ShortBuffer, plus its bone count.
 */
package app.model;

import java.nio.ShortBuffer;

final class SkinBatch {

    int                 vertexTotal             = 0;
    short[]             indices                 = null;
    ShortBuffer         indexBuffer             = null;

    int                 boneCount;

    int                 firstVertex;


    SkinBatch() {
        
    }


}
//end of SkinBatch
