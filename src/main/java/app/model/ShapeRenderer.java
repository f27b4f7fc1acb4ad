/*
 * Implements MatrixTransform by passing the stream straight to ModelData.load. Instances come only
 * from newInstance.
 */
package app.model;

import app.io.reader.StreamReader;

/**
 * モデルファイルの読み込みを管理するクラスです。
 * 
 *
 */
public final class ShapeRenderer implements MatrixTransform {

	public static ShapeRenderer newInstance(){
		return new ShapeRenderer();
	}
	
	/**
	 * コンストラクタ
	 */
	private ShapeRenderer() {
	}
	
	/**
	 * モデルデータの読み込み処理を行います。
	 * 
	 * @param stream 
	 * 				入力ストリーム
	 * @return モデルデータ
	 */
	@Override
	public final ModelData transform(StreamReader stream) {
		return ModelData.load(stream);
	}
}
