/*
 * Builds a mesh, optionally skinned, from loaded model data and holds its vertex data, per-group
 * materials, index data, bounding box and skeleton. build() first expands the indexed input into
 * one flat entry per index slot, tracking the bounding box as it goes. It then fills buffers
 * according to the factory mode: modes 0 and 2 keep positions, normals, colours and four
 * texture-coordinate buffers. Mode 0 gives each group one index buffer. Mode 2 instead packs each
 * group's triangles into SkinBatch clusters and moves every position by its first bone's world
 * matrix. bindTextures() attaches textures to the built materials, and release() drops the
 * references.
 */
package app.model;

import java.nio.FloatBuffer;

public final class Model {

    /**
     * Copied from the buffer factory in build(). The values 0, 1 and 2 choose which buffers are
     * created. Any other value leaves vertex buffers, groups and index data unfilled.
     */
    private int                 mode;

    private int                 vertexCount             = 0;                                            // 頂点数.
    private int                 weightsPerVertex        = 0;                                            // 頂点に影響を与える骨の最大数(重みの数).
    private float[]             positions               = null;                                         // 位置データ.
    private float[]             normals                 = null;                                         // 法線データ.
    /**
     * Holds the RGBA colour of each expanded vertex, four floats each, and is set only in modes 0
     * and 2.
     */
    private FloatBuffer         weightBuffer            = null;
    /**
     * Four buffers, one per texture-coordinate set, with two floats per vertex. The same four
     * buffers are referenced by every group's material.
     */
    private FloatBuffer[]       jointBuffers            = null;
    /**
     * Holds weightsPerVertex entries per vertex. When used as a bone number, an entry is read as
     * unsigned through & 0xFF.
     */
    private byte[]              boneIndices             = null;                                         // 頂点影響骨インデックス.
    private float[]             boneWeights             = null;                                         // 頂点影響骨の重み.
    /**
     * Set only in mode 2, where it wraps the bone-transformed positions array.
     */
    private FloatBuffer         vertexBuffer;                                              // 頂点データ バッファ.
    private FloatBuffer         normalBuffer;                                              // 法線データ バッファ.

    private int                 frameCount              = 0;
    private int                 frameIndex              = 0;
    private int                 stride                  = 0;
    private int[]               unitIndices             = null;
    private int                 unitStride              = 0;

    /**
     * Allocated at construction because build() fills these objects in place. release() sets both
     * to null.
     */
    private Vector3             boundsMin               = new Vector3();                                // バウンディング ボックスの最小値.
    private Vector3             boundsMax               = new Vector3();                                // バウンディング ボックスの最大値.

    private int                 groupCount              = 0;
    private Group[]             subMeshes               = null;
    private int                 textureCount            = 0;                                            // テクスチャ数.

    private int                 unitCount               = 0;
    /**
     * Used in mode 0 only: one IndexHolder per group, indexed by group number.
     */
    private IndexHolder[]       units                   = null;
    private int[]               unitPolyCounts          = null;
    private IntTriple[][]       unitGroups              = null;

    /**
     * Used in mode 2 only: the number of SkinBatch clusters made for each group.
     */
    private int[]               groupBoneCounts;

    /**
     * Used in mode 2 only: groups[g][b] is batch b of group g, and group g has groupBoneCounts[g]
     * batches.
     */
    private SkinBatch[][]       groups;
    private Skeleton            skeleton                = null;

    private Model() {

    }


    /**
     * Only usable after a mode 2 build, because groupBoneCounts is assigned nowhere else.
     */
    final int getGroupBoneCount(int group_id) {

        return groupBoneCounts[group_id];

    }

    final SkinBatch getGroup(int group_id, int batch_id) {
        return groups[group_id][batch_id];
    }

    /**
     * In mode 0 each group owns exactly one unit, so only unit_id 0 is accepted and group_id alone
     * picks the holder.
     */
    final IndexHolder getUnit(int group_id, int unit_id) {

        if (unit_id != 0) {
            throw new IndexOutOfBoundsException("unit_id=" + unit_id);
        }

        return units[group_id];

    }


    /**
     * Drops references so the data can be reclaimed. The first line needs skeleton to be set, so
     * this expects a built model that has not already been released.
     */
    final void release() {

        skeleton.clear();
        skeleton = null;

        if (units != null) {
            for (int i = 0; i < unitCount; i++) {
                units[i] = null;
            }
            units = null;
        }

        // unitGroups rows are walked only when unitPolyCounts exists, because unitPolyCounts gives
        // each row's length. Each triple is zeroed before its row is dropped.
        if (unitPolyCounts != null) {

            for (int i = 0; i < groupCount; i++) {

                for (int j = 0; j < unitPolyCounts[i]; j++) {
                    unitGroups[i][j].i = 0;
                    unitGroups[i][j].j = 0;
                    unitGroups[i][j].k = 0;
                }

                unitGroups[i] = null;

            }
            unitGroups = null;

        }

        groupCount = 0;

        for (int i = 0; i < groupCount; i++) {
            subMeshes[i] = null;
        }

        textureCount = 0;

        vertexCount = 0;
        weightsPerVertex = 0;
        positions = null;
        normals = null;
        weightBuffer = null;
        jointBuffers = null;
        boneIndices = null;
        boneWeights = null;

        // After this, getBoundsMin() and getBoundsMax() return null.
        boundsMin = null;
        boundsMax = null;

        mode = 0;

    }


    /**
     *
     * 読み込んだモデルデータからモデルを構築します.
     *
     * @param raw_model 読み込んだモデルデータ.
     * @param factory バッファファクトリ.
     * @return 構築したモデル.
     */
    static Model build(ModelData raw_model, BufferFactory factory) {

        // The mode is fixed before anything else because every later branch reads it.
        final Model model = new Model();
        model.mode = factory.getMode();

        System.currentTimeMillis();

        // One output vertex per index slot. Each slot is copied out separately so that its
        // position, normal, colour and texture coordinates can come from different source indices,
        // held in jointA, jointB, jointC and jointWeights.
        final int vertex_count = raw_model.triangleCount;             // ポリゴン数 * 3.

        final int weights = raw_model.weightsPerVertex;


        //-----------------------------------------------------------------------
        // モデルを構築します.

        final float[] positions = new float [vertex_count * 3];              // ワークバッファ
        // Bone data is vertex-major: slots index*weights up to index*weights+weights-1 belong to
        // one vertex.
        final byte[] bone_indices = new byte [vertex_count * weights];
        final float[] bone_weights = new float [vertex_count * weights];
        final float[] normals = new float [vertex_count * 3];
        final float[] colors = new float [vertex_count * 4];
        final float[][] texcoords = new float [4][vertex_count * 2];           // テクスチャ座標セット x4.

        //
        final Vector3 bbmin = model.boundsMin;
        final Vector3 bbmax = model.boundsMax;

        //
        bbmin.x = bbmin.y = bbmin.z = Float.MAX_VALUE;      // バウンディング ボックス最小座標初期化.
        // Starting the minimum at +MAX and the maximum at -MAX lets the first vertex set both.
        // With zero vertices, the box keeps these inverted extremes.
        bbmax.x = bbmax.y = bbmax.z = (-Float.MAX_VALUE);   // バウンディング ボックス最大座標初期化.

        for (int index = 0; index < vertex_count; index++) {

            // Indexes the shared position table and also selects that position's bone ids and
            // weights below. For example, position_id 5 with weights 2 reads source bone slots 10
            // and 11.
            final short position_id = raw_model.jointA[index];    // 頂点バッファインデックス取得.

            //
            positions[index * 3 + 0] = raw_model.vertices[position_id * 3 + 0];
            positions[index * 3 + 1] = raw_model.vertices[position_id * 3 + 1];
            positions[index * 3 + 2] = raw_model.vertices[position_id * 3 + 2];

            // バウンディング ボックスの座標値を修正.
            if (positions[index * 3 + 0] < bbmin.x) {
                bbmin.x = positions[index * 3 + 0];
            }
            if (bbmax.x < positions[index * 3 + 0]) {
                bbmax.x = positions[index * 3 + 0];
            }
            if (positions[index * 3 + 1] < bbmin.y) {
                bbmin.y = positions[index * 3 + 1];
            }
            if (bbmax.y < positions[index * 3 + 1]) {
                bbmax.y = positions[index * 3 + 1];
            }
            if (positions[index * 3 + 2] < bbmin.z) {
                bbmin.z = positions[index * 3 + 2];
            }
            if (bbmax.z < positions[index * 3 + 2]) {
                bbmax.z = positions[index * 3 + 2];
            }

            // ウェイトインデックスを設定.
            for (int k = 0; k < weights; k++) {
                bone_indices[index * weights + k] = raw_model.weightBones[position_id * weights + k];
                bone_weights[index * weights + k] = raw_model.weightValues[position_id * weights + k];
            }

            // 法線ベクトルを設定.
            final short normal_id = raw_model.jointB[index];
            normals[index * 3 + 0] = raw_model.normals[normal_id * 3 + 0];
            normals[index * 3 + 1] = raw_model.normals[normal_id * 3 + 1];
            normals[index * 3 + 2] = raw_model.normals[normal_id * 3 + 2];

            // カラー値を設定.
            final short color_id = raw_model.jointC[index];
            colors[index * 4 + 0] = raw_model.colors[color_id * 4 + 0];
            colors[index * 4 + 1] = raw_model.colors[color_id * 4 + 1];
            colors[index * 4 + 2] = raw_model.colors[color_id * 4 + 2];
            colors[index * 4 + 3] = raw_model.colors[color_id * 4 + 3];

            // テクスチャ座標セット毎の参照先フレームインデックスを参照し、各セットのテクスチャ座標値を取得.
            for (int n = 0; n < 4; n++) {

                // Four entries per slot, one per texture set. Each entry is an index into uvs
                // pairs, or is negative for none.
                final short wj_index = raw_model.jointWeights[index * 4 + n];

                if (wj_index >= 0) {
                    // フレームインデックス >= 0 の場合のみ、テクスチャ座標を設定.
                    final int wx = wj_index * 2 + 0;
                    final int wy = wj_index * 2 + 1;
                    texcoords[n][index * 2 + 0] = raw_model.uvs[wx];
                    texcoords[n][index * 2 + 1] = raw_model.uvs[wy];
                }
                else {
                    // フレームインデックス < 0 の場合、テクスチャ座標値を 0.0f に設定.
                    texcoords[n][index * 2 + 0] = 0.0f;
                    texcoords[n][index * 2 + 1] = 0.0f;
                }

            }

        }


        model.vertexCount = vertex_count;
        model.weightsPerVertex = weights;

        // Modes 0 and 2 keep identical vertex data. Mode 1 keeps only the counts set above.
        if (model.mode == 0) {

            // 頂点バッファ作成.
            model.positions = positions;
            // 法線バッファ作成.
            model.normals = normals;
            // カラー値バッファ作成.
            model.weightBuffer = BufferFactory.allocFloatBuffer(vertex_count * 4);
            model.weightBuffer.put(colors, 0, vertex_count * 4);
            // テクスチャ座標セット バッファ作成.
            model.jointBuffers = new FloatBuffer[4];
            for (int i = 0; i < 4; i++) {
                model.jointBuffers[i] = BufferFactory.allocFloatBuffer(vertex_count * 2);
                model.jointBuffers[i].put(texcoords[i], 0, vertex_count * 2);
            }

            model.boneIndices = bone_indices;
            model.boneWeights = bone_weights;

        }
        else if (model.mode == 1) {
            // このモードではバッファを生成しません.
        }
        else if (model.mode == 2) {

            // 頂点バッファ作成.
            model.positions = positions;
            // 法線バッファ作成.
            model.normals = normals;
            // カラー値バッファ作成.
            model.weightBuffer = BufferFactory.allocFloatBuffer(vertex_count * 4);
            model.weightBuffer.put(colors, 0, vertex_count * 4);
            // テクスチャ座標セット バッファ作成.
            model.jointBuffers = new FloatBuffer[4];
            for (int i = 0; i < 4; i++) {
                model.jointBuffers[i] = BufferFactory.allocFloatBuffer(vertex_count * 2);
                model.jointBuffers[i].put(texcoords[i], 0, vertex_count * 2);
            }

            model.boneIndices = bone_indices;
            model.boneWeights = bone_weights;


        }
        else {
            // 実装がないモード.
        }


        // マテリアル数(＝面数=ポリグループ数)取得.
        model.groupCount = raw_model.groupCount;

        // マテリアルテーブルを作成.
        model.subMeshes = new Group[raw_model.groupCount];
        // Each Group is wrapped from its raw group. Its material is then given the shared
        // texture-coordinate buffers, so all groups point at the same four buffers.
        if (model.mode == 0) {

            for (int i = 0; i < model.groupCount; i++) {

                // マテリアルを設定.
                model.subMeshes[i] = new Group(raw_model.groups[i]);
                final Material m = model.subMeshes[i].material;

                // テクスチャ座標セット バッファを設定.
                for (int n = 0; n < 4; n++) {
                    // Each pass copies jointBuffers[n] into buffers[n], so after the loop slots 0
                    // to 3 are all linked.
                    if (n == 0) {
                        m.buffers[0] = model.jointBuffers[n];
                    }
                    if (n == 1) {
                        m.buffers[1] = model.jointBuffers[n];
                    }
                    if (n == 2) {
                        m.buffers[2] = model.jointBuffers[n];
                    }
                    if (n == 3) {
                        m.buffers[3] = model.jointBuffers[n];
                    }
                }

            }

        }
        else if (model.mode == 1) {

            // Mode 1 records buffer offsets in the material rather than buffers.
            for (int i = 0; i < model.groupCount; i++) {

                // マテリアルを設定.
                model.subMeshes[i] = new Group(raw_model.groups[i]);
                final Material m = model.subMeshes[i].material;

                // テクスチャ座標セット バッファ位置を設定.
                for (int n = 0; n < 4; n++) {
                    if (n == 0) {
                        m.bufferOffsets[0] = model.unitIndices[n];
                    }
                    if (n == 1) {
                        m.bufferOffsets[1] = model.unitIndices[n];
                    }
                    if (n == 2) {
                        m.bufferOffsets[2] = model.unitIndices[n];
                    }
                    if (n == 3) {
                        m.bufferOffsets[3] = model.unitIndices[n];
                    }
                }

            }

        }
        else if (model.mode == 2) {

            for (int i = 0; i < model.groupCount; i++) {

                // マテリアルを設定.
                model.subMeshes[i] = new Group(raw_model.groups[i]);
                final Material m = model.subMeshes[i].material;

                // テクスチャ座標セット バッファを設定.
                for (int n = 0; n < 4; n++) {
                    if (n == 0) {
                        m.buffers[0] = model.jointBuffers[n];
                    }
                    if (n == 1) {
                        m.buffers[1] = model.jointBuffers[n];
                    }
                    if (n == 2) {
                        m.buffers[2] = model.jointBuffers[n];
                    }
                    if (n == 3) {
                        m.buffers[3] = model.jointBuffers[n];
                    }
                }

            }

        }


        //-----------------------------------------------------------------------
        // 面設定.

        final short[][] face_data = new short[raw_model.groupCount][];      // ワークバッファ

        // face_data holds a copy of each group's triangle indices, three shorts per triangle,
        // sized exactly triangleCount * 3.
        for (int i = 0; i < raw_model.groupCount; i++) {
            face_data[i] = new short[raw_model.groups[i].triangleCount * 3];                         // 頂点インデックス データ × 3.
        }

        for (int i = 0; i < raw_model.groupCount; i++) {

            final Group group = raw_model.groups[i];
            final short[] group_faces = raw_model.triangleIndices[i];

            // 頂点インデックス データ コピー.
            for (int j = 0; j < group.triangleCount; j++) {
                face_data[i][j * 3 + 0] = group_faces[j * 3 + 0];
                face_data[i][j * 3 + 1] = group_faces[j * 3 + 1];
                face_data[i][j * 3 + 2] = group_faces[j * 3 + 2];
            }

        }

        if (model.mode == 0) {

            // unitCount equals the group count because each group gets a single unit.
            model.unitCount = raw_model.groupCount;
            model.units = new IndexHolder[raw_model.groupCount];

            for (int i = 0; i < raw_model.groupCount; i++) {

                model.units[i] = new IndexHolder();

                final Group mesh = raw_model.groups[i];

                // 面テーブル作成.
                final IndexHolder unit = model.units[i];
                unit.count = mesh.triangleCount;

                //  インデックスバッファを作成しデータ転送.
                if (unit.count > 0) {
                    unit.buffer = BufferFactory.allocShortBuffer(unit.count * 3);
                    unit.buffer.put(face_data[i], 0, unit.count * 3);
                }
                else {

                    // 0poly用.
                    unit.buffer = BufferFactory.allocShortBuffer(1);
                }

            }


        }
        else if (model.mode == 1) {
            // このモードではバッファを生成しません.
        }
        else if (model.mode == 2) {

            // Each group's triangles are packed greedily into Cluster slots through addTriangle.
            // The table starts with 32 slots and doubles whenever no slot accepts a triangle.
            final SkinWeights weights_table = new SkinWeights();

            final byte[] bone_indicies = new byte[vertex_count * weights];
            final byte[] bone_mapping = new byte[raw_model.boneCount];

            model.groupBoneCounts = new int[raw_model.groupCount];
            model.groups = new SkinBatch[raw_model.groupCount][];

            for (int i = 0; i < raw_model.groupCount; i++) {

                final Group group = raw_model.groups[i];
                weights_table.boneIds = bone_indices;
                weights_table.boneWeights = bone_weights;
                weights_table.influences = weights;
                weights_table.triangleVertices = face_data[i];
                weights_table.triangleTotal = group.triangleCount;

                weights_table.stride = 0;
                // groupIndex serves as the slot count here and is reset to 32 for each group.
                weights_table.groupIndex = 32;
                weights_table.weightSets = new Cluster[weights_table.groupIndex];
                for (int j = 0; j < weights_table.groupIndex; j++) {
                     weights_table.weightSets[j] = new Cluster(weights_table.capacity);
                }

                // Each triangle tries slots 0 to groupIndex-1 in order and goes into the first one
                // that accepts it. stride tracks the highest slot used plus one, which becomes the
                // batch count.
                for (int j = 0; j < weights_table.triangleTotal; j++) {

                    boolean result = false;

                    int num = 0;

                    // Up to three attempts per triangle. For example, a triangle rejected by all
                    // 32 slots is retried against 64, then 128. If the third attempt also fails,
                    // the loop ends with result false and the exception below is thrown.
                    for (int n = 0; n < 3; n++) {

                        if (result) {
                            break;
                        }

                        for (num = 0; num < weights_table.groupIndex; num++) {

                            if (weights_table.addTriangle(weights_table.weightSets[num], j)) {

                                result = true;

                                // 最大グループを設定.
                                if (weights_table.stride < num + 1) {

                                    weights_table.stride = num + 1;

                                }

                                break;

                            }

                        }

                        if (num == weights_table.groupIndex) {
                            // 最後までAdd出来なかった場合、既存のグループ数を倍にし、空のグループ情報を作成、リトライ.

                            final int wn = weights_table.groupIndex << 1;
                            final Cluster[] wset = new Cluster[wn];
                            // Existing clusters are copied into the larger array at the same
                            // positions, so triangles already placed stay in their slots.
                            System.arraycopy(weights_table.weightSets, 0, wset, 0, weights_table.groupIndex);

                            for (int k = weights_table.groupIndex; k < wn; k++) {
                                 wset[k] = new Cluster(weights_table.capacity);
                            }

                            weights_table.groupIndex = wn;
                            weights_table.weightSets = wset;

                        }


                    }

                    if (!result) {
                        throw new RuntimeException("cannot regist polyogn.");
                    }

                }

                // Only the first stride clusters become batches, because no slot at or beyond
                // stride ever accepted a triangle.
                final Cluster[] shared_indices = weights_table.weightSets;
                final int bone_total = weights_table.stride;

                model.groupBoneCounts[i] = bone_total;
                model.groups[i] = new SkinBatch[bone_total];

                for (int j = 0; j < bone_total; j++) {

                    model.groups[i][j] = new SkinBatch();

                    final SkinBatch bi = model.groups[i][j];
                    final Cluster wt = shared_indices[j];

                    // vertexTotal receives the cluster's triangle count, and the index buffer
                    // holds three shorts per triangle.
                    bi.vertexTotal = wt.triangleTotal;
                    bi.indices = wt.triangleVertices;

                    bi.indexBuffer = BufferFactory.allocShortBuffer(wt.triangleTotal * 3);
                    bi.indexBuffer.put(bi.indices, 0, wt.triangleTotal * 3);

                    bi.boneCount = wt.boneCount;

                    // The mapping is cleared, then filled so that global bone id wt.boneIds[n]
                    // maps to local index n within this batch. Bones the cluster does not use map
                    // to 0. For example, a cluster using bones 7 and 3 gives mapping[7] = 0 and
                    // mapping[3] = 1.
                    for (int n = 0; n < raw_model.boneCount; n++) {
                        bone_mapping[n] = 0;
                    }
                    for (int n = 0; n < wt.boneCount; n++) {
                        bone_mapping[wt.boneIds[n]] = (byte)n;
                    }

                    // Every vertex's bone ids are translated into this batch's local numbering
                    // inside the bone_indicies work array, overwriting the previous batch's
                    // values.
                    for (int n = 0; n < vertex_count; n++) {
                        for (int m = 0; m < weights; m++) {
                            bone_indicies[n * weights + m] = bone_mapping[bone_indices[n * weights + m]];
                        }
                    }

                    bi.firstVertex = wt.boneIds[0];

                }
               // end of for (j)

            }
            // end of for (i)


        }
        else {
            // 実装がないモード.
        }


        //-------------------------------------------------------------------
        // ここまで, 骨無 or 未対応モードのモデルは対応済み.
        //-------------------------------------------------------------------

        //-------------------------------------------------------------------
        // スケルトンを作成します.

        model.skeleton = Skeleton.build(raw_model.bones);

        // The skeleton is built just above because this loop reads bone world matrices. Each
        // position is moved by the matrix of its first bone slot only; later weights are not
        // applied.
        if (model.mode == 2) {
            //
            final Vector3 vec = new Vector3();

            for (int i = 0; i < vertex_count; i++) {

                // & 0xFF reads the stored byte as 0 to 255, so a stored -1 selects bone 255.
                final int fx = model.boneIndices[model.weightsPerVertex * i + 0] & 0xFF;

                final Joint bone = model.skeleton.getBone(fx);

                // One Vector3 is reused for every vertex, and its result is written back over the
                // same three floats.
                vec.set(model.positions[i * 3 + 0], model.positions[i * 3 + 1], model.positions[i * 3 + 2]);

                bone.worldMatrix.transformVector(vec);

                model.positions[i * 3 + 0] = vec.x;
                model.positions[i * 3 + 1] = vec.y;
                model.positions[i * 3 + 2] = vec.z;

            }

            // Only mode 2 gets vertex and normal buffers. In other modes both stay null.
            model.vertexBuffer = BufferFactory.wrapFloats(model.positions);
            model.normalBuffer = BufferFactory.wrapFloats(model.normals);

        }

        System.currentTimeMillis();


        return model;
    }


    /**
     * For each group's material entries, indexA gives the slot, indexB the stage and indexC the
     * texture index. Only slots 0 and 1 are applied, and a negative texture index clears the slot.
     * For example, entry (1, 3, 2) sets textures[1] = texture[2] and stages[1] = 3.
     */
    public final void bindTextures(Texture[] texture) {

        if (texture.length < textureCount) {
            throw new IllegalArgumentException("need " + textureCount + " texture");
        }

        for (int i = 0; i < groupCount; i ++) {

            final Group mesh = subMeshes[i];
            final Material material = mesh.material;

            for (int c = 0; c < mesh.count; c ++) {
                // マテリアルとテクスチャ座標値を設定.

                final int x = mesh.indexA[c];
                final int y = mesh.indexB[c];
                final int wj_index = mesh.indexC[c];

                if (x == 0) {

                    if (wj_index >= 0) {
                        material.textures[x] = texture[wj_index];
                    }
                    else {
                        material.textures[x] = null;
                    }

                    // ステート.
                    material.stages[x] = y;

                }
                if (x == 1) {

                    if (wj_index >= 0) {
                        material.textures[x] = texture[wj_index];
                    }
                    else {
                        material.textures[x] = null;
                    }

                    // ステート.
                    material.stages[x] = y;

                }

            }

        }

    }



    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
     *
     * アクセス.
     *
     * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

    /**
     *
     * モデルモードを取得します.
     *
     */
    public final int getMode() {
        return this.mode;
    }

    /**
     * 
     * マテリアルを取得します.
     * 
     */
    public final Material getMaterial(int index) {
        // index must be below getGroupCount(), and the model must have been built in a mode that
        // fills subMeshes.
        return subMeshes[index].material;
    }

    /**
     *
     * 頂点数を取得します.
     * 
     */
    public final int getVertexCount() {
        return this.vertexCount;
    }

    final int getWeightsPerVertex() {
        return this.weightsPerVertex;
    }

    /**
     * Returns the internal array itself, so changes made through it affect the model. The same
     * holds for the other array getters here.
     */
    final float[] getPositions() {
        return this.positions;
    }
    
    /**
     * Null unless the model was built in mode 2.
     */
    final FloatBuffer getVertexBuffer() {
        return this.vertexBuffer;
    }

    /**
     * Holds per-vertex colours and is null in mode 1.
     */
    final FloatBuffer getWeightBuffer() {
        return this.weightBuffer;
    }

    final byte[] getBoneIndices() {
        return this.boneIndices;
    }

    final float[] getBoneWeights() {
        return this.boneWeights;
    }

    /**
     *
     * Bounding Box の Min 値を取得します.
     *
     */
    public final Vector3 getBoundsMin() {
        // Returns the live object filled by build(), or null after release().
        return this.boundsMin;
    }

    /**
     *
     * Bounding Box の Max 値を取得します.
     *
     */
    public final Vector3 getBoundsMax() {
        return this.boundsMax;
    }

    /**
     * 
     * グループ数を取得します.
     * 
     */
    public final int getGroupCount() {
        return this.groupCount;
    }

    /**
     * 
     * スケルトンを取得します.
     * 
     */
    public final Skeleton getSkeleton() {
        return this.skeleton;
    }


}
