/*
 * Holds three-element scale, translation and rotation arrays behind a private constructor, with no
 * methods.
 */
package app.model;

public final class TextureManager {
	
	private float[] scale = new float[3];

	private float[] translation = new float[3];

	private float[] rotation = new float[3];
	
	/**
	 * 	コンストラクタ
	 */
	private TextureManager(){
		super();
	}
}
