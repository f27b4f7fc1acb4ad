package app.model;

import app.io.reader.StreamReader;

/**
 * 
 * モデル、アニメーション、テクスチャの読み込みを行います.
 * 
 */
public final class Painter {

    /**
     *
     * Painter を生成します.
     *
     * @param factory バッファファクトリ.
     * @return 生成した Painter.
     */
    static Painter of(BufferFactory factory) {

        // The factory is required because every buffer a model or texture makes comes from it.
        if (factory == null) {
            throw new NullPointerException();
        }

        Painter painter = new Painter(factory);

        return painter;
    }


    /**
     * Frees the texture's buffers; a null argument throws.
     */
    public static void destroy(Texture texture) {

        if (texture == null) {
            throw new NullPointerException();
        }

        // バッファを解放します.
        texture.release();
    }


    /**
     * Frees the model's buffers through Model.release(); a second call on the same model throws.
     */
    public static void dispose(Model model) {

        if (model == null) {
            throw new NullPointerException();
        }

        // バッファを解放します.
        model.release();
    }

    /**
     *
     * ローダーを破棄します.
     *
     */
    final void reset() {

        // Throws if already reset, so reset can only run once per instance.
        if (bufferFactory == null) {
            throw new NullPointerException();
        }

        // After this every load method fails, since the factory and all loaders are cleared.
        bufferFactory = null;

        rawLoader = null;

        animationLoader = null;

        trackLoader = null;

        cache = null;

        dirty = false;

    }

    /**
     *
     * 指定されたバッファファクトリを使用する Painter を生成します.
     *
     * @param bufferFactory バッファファクトリ.
     */
    private Painter(BufferFactory bufferFactory) {

        if (bufferFactory == null) {
            throw new NullPointerException();
        }

        this.bufferFactory = bufferFactory;

        this.rawLoader = null;
        this.animationLoader = null;
        this.trackLoader = null;
        this.cache = null;
        this.dirty = false;

    }


    // 汎用.
    private BufferFactory               bufferFactory;

    // ローダー.
    private MatrixTransform             rawLoader;
    private AnimationLoader             animationLoader;

    private ModelSource                 trackLoader;

    private Marker                      cache;

    // すでに利用されたか?
    private boolean                     dirty;

    /* * * * * * * * * * * * * * * * * * * * *
     * モデル処理.
     * * * * * * * * * * * * * * * * * * * * */

    /**
     *
     * モデルローダーを設定します.
     *
     * loadModel(...) は、この API を使用して設定した MatrixTransform を利用し、
     * モデルデータの読み込みを行います.
     *
     * @param loader
     */
    public final void setRawLoader(MatrixTransform loader) {
        // Passing null here makes loadModel throw IllegalArgumentException.
        this.rawLoader = loader;
    }

    /**
     *
     * AnimationLoader を設定します.
     *
     *  loadAnimation(...) は、本 API を使用して設定したローダーを使用し、
     *  アニメーションデータの読み込みを行います.
     *
     * @param loader
     */
    public final void setAnimationLoader(AnimationLoader loader) {
        this.animationLoader = loader;
    }

    /**
     *
     * TrackLoader を設定します.
     *
     * loadTexture(...) は、
     * 本 API を使用して設定した loader を使用し、
     * モデルテクスチャデータの読み込みを行います.
     *
     * @param loader
     */
    public final void setTrackLoader(ModelSource loader) {
        this.trackLoader = loader;
    }


    /**
     *
     * 指定されたストリームからモデル データをロードします.
     *
     * ここでは、setRawLoader API で設定されたローダーを使用して
     * モデルデータの読み込みを行います.
     *
     *
     * @param reader モデルデータを保持するストリーム.
     * @return 読み込んだモデル.
     * @throws IllegalArgumentException ローダーが設定されていない場合.
     */
    public final Model loadModel(StreamReader reader) {

        // モデルデータを読み込みます.
        Model model = null;

        if (reader == null) {
            throw new NullPointerException();
        }

        final MatrixTransform rl = this.rawLoader;
        if (rl == null) {
            // A missing loader is reported as IllegalArgumentException, not IllegalStateException.
            throw new IllegalArgumentException();
        }

        // The model is built with the factory's mode, which decides which of its buffers exist.
        model = Model.build(rl.transform(reader), bufferFactory);

        return model;
    } // end of loadModel()

    /**
     * 
     * 指定されたストリームからモデル アニメーションデータをロードします.
     * 
     * ここでは、setAnimationLoader API で設定されたローダーを使用して
     * モデルアニメーションデータの読み込みを行います.
     * 
     * 
     * @param reader モデルアニメーション データを保持するストリーム.
     */
    public final ModelReader loadAnimation(StreamReader reader) {

        if (reader == null) {
            throw new NullPointerException();
        }

        final AnimationLoader ml = this.animationLoader;
        if (ml == null) {
            throw new IllegalArgumentException();
        }

        return ml.createState(reader);
    }


    /**
     *
     * 使用済みフラグをクリアします.
     *
     */
    public final void clearDirty() {
        // Only resets the flag; nothing shown here sets it to true.
        this.dirty = false;
    }


    /**
     *
     * 指定されたストリームからモデル テクスチャ データをロードします
     *
     * ここでは、setTrackLoader API で設定されたローダーを使用して
     * モデルテクスチャデータの読み込みを行います.
     *
     * @param reader
     */
    public final Texture loadTexture(StreamReader reader) {

        if (reader == null) {
            throw new NullPointerException();
        }

        if (trackLoader== null) {
            throw new IllegalArgumentException();
        }

        final Track track = trackLoader.load(reader);
        // The track is prepared before Texture.uploadTexture uses it.
        track.prepare();

        return Texture.uploadTexture(track, bufferFactory);

    }

}
