/*
 * Implements AnimationLoader by passing the stream straight to ModelReader.parse. Instances come
 * only from newInstance.
 */
package app.model;

import app.io.reader.StreamReader;

/**
 * ストリームからモデルリーダーを生成するクラスです。
 */
public final class EffectRenderer implements AnimationLoader {

	public static EffectRenderer newInstance(){
		return new EffectRenderer();
	}
	
	/**
	 * 	コンストラクタ
	 */
	private EffectRenderer() {
	}

	/**
	 * モデルリーダーを生成して返す処理です。
	 * 
	 * @param stream 
	 * 				入力ストリーム
	 * @return モデルリーダー
	 */
	@Override
	public final ModelReader createState(StreamReader stream) {
		return ModelReader.parse(stream);
	}
}
