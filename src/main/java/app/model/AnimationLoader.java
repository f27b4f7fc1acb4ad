package app.model;

import app.io.reader.StreamReader;

/**
 * ストリームからの読み込みを管理するインタフェースです
 */
public interface AnimationLoader {
	/**
	 * <p>
	 * ストリームからの読み込みを行います。
	 * </p>
	 * 
	 * @return 読み込み結果を返します
	 */
	public ModelReader createState(StreamReader stream);
}
