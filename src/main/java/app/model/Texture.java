/*
 * Wraps a GL texture name made from a Track. uploadTexture gets the name through the
 * BufferFactory, packs the track's pixels into a direct byte buffer and uploads them, either as
 * 16-bit RGBA or as a compressed 8-bit palette. Filter and wrap settings are kept in fields and
 * reach GL only when upload is called. release deletes the name through the same factory and
 * zeroes the size fields, after which upload returns without any GL work.
 */
package app.model;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL ES に対してテクスチャの提供を行うクラスです。
 * 
 * 
 */
public final class Texture {

	/**
	 * 新規のテクスチャオブジェクトを生成して返します。
	 * 
	 * @param trackData
	 *            データの元となるテクスチャデータの画像情報
	 * @param bufferFactory
	 *            テクスチャデータのバッファの処理を行うクラス
	 * 
	 * @return texture
	 *            生成したテクスチャ情報を渡す
	 */
	static Texture uploadTexture(Track trackData, BufferFactory bufferFactory) {
		if (trackData == null) {
			throw new NullPointerException();
		}
		if (bufferFactory == null) {
			throw new NullPointerException();
		}
		// The constructor already calls generateTexture, so the texture name exists before any
		// pixel data is built.
		Texture texture = new Texture(trackData, bufferFactory);
		
		byte[] bArray1 = null;
		byte[] bArray2 = null;

		if (trackData == null) {
			throw new IllegalArgumentException(
					"texture_data=" + trackData);
		}
		if (texture.context == null) {
			throw new IllegalArgumentException(
					"context=" + texture.context);
		}
		GL10 gl = (GL10) texture.context.getGl();
		int textureId = texture.textureId;
		int paddedWidth = trackData.getPaddedWidth();
		int paddedHeight = trackData.getPaddedHeight();
		int pixelFormat = trackData.getPixelFormat();
		int colorMode = trackData.getColorMode();

		int textureTarget = 3553; // GL10.GL_TEXTURE_2D;
		int boderWidth = 0;
		int internalFormatRgb = 6408; // GL10.GL_RGBA;
		int internalFormat = 0;

		int glError = 0;
		// The pixel count uses the padded size, because Track stores its pixels in padded arrays.
		// A 100x60 image padded to 128x64 gives 8192 pixels.
		int pixelCount = paddedWidth * paddedHeight;
		ByteBuffer byteBuffer = null;
		Buffer buffer = null;
		if (colorMode == 0) {
			// PIXEL
			int pixelArraySize = pixelCount * 2;
			bArray1 = trackData.toPixelBytes();
			byteBuffer = BufferFactory.allocByteBuffer(pixelArraySize);
			byteBuffer.put(bArray1, 0, pixelArraySize);
			if (pixelFormat == 2) {
				internalFormat = 32820; // GL10.GL_UNSIGNED_SHORT_5_5_5_1;
			} else {
				internalFormat = 32819; // GL10.GL_UNSIGNED_SHORT_4_4_4_4;
			}
		} else {
			// PALETTE (INDEXED COLOR)
			int palette_bytes = 512;
			bArray1 = trackData.paletteBytes();
			bArray2 = trackData.getIndexedPixels();
			int pixelArraySize = pixelCount + palette_bytes;
			byteBuffer = BufferFactory.allocByteBuffer(pixelArraySize);
			byteBuffer.put(bArray1, 0, palette_bytes);
			byteBuffer.put(bArray2, 0, pixelCount);
			if (pixelFormat == 2) {
				internalFormat = 35737; // GL10.GL_PALETTE8_RGB5_A1_OES;
			} else if (pixelFormat == 3) {
				internalFormat = 35736; // GL10.GL_PALETTE8_RGBA4_OES;
			} else {
				internalFormat = 32819; // GL10.GL_UNSIGNED_SHORT_4_4_4_4;
			}
		}

		gl.glBindTexture(textureTarget, textureId);
		if (colorMode == 0) {
			buffer = byteBuffer;
			((Buffer) byteBuffer).position(0);
			gl.glTexImage2D(textureTarget, boderWidth, internalFormatRgb,
					paddedWidth, paddedHeight, 0, internalFormatRgb,
					internalFormat, buffer);
		} else {
			((Buffer) byteBuffer).position(0);
			gl.glCompressedTexImage2D(textureTarget, boderWidth, internalFormat,
					paddedWidth, paddedHeight, 0, byteBuffer.capacity(), byteBuffer);
		}
		// Unbinding keeps later texture calls from touching this texture.
		gl.glBindTexture(textureTarget, 0);

		// glGetError reports any pending error, including ones from earlier GL calls. Any nonzero
		// code is raised as a RuntimeException.
		glError = gl.glGetError();
		if (glError != 0) {
			throw new RuntimeException("OpenGL Error Code = " + glError);
		}
		
		return texture;
	}

	/**
	 * 	コンストラクタ
	 */
	private Texture(Track trackData, BufferFactory bufferFactory) {
		super();
		if (trackData == null) {
			throw new IllegalArgumentException(
					"texture_data=" + trackData);
		}
		if (bufferFactory == null) {
			throw new IllegalArgumentException(
					"context=" + bufferFactory);
		}
		this.context = bufferFactory;
		this.textureId = this.context.generateTexture();
		this.width = trackData.getWidth();
		this.height = trackData.getHeight();
		this.paddedWidth = trackData.getPaddedWidth();
		this.paddedHeight = trackData.getPaddedHeight();
		// The defaults are filter 1 (linear), wrap flag 1 (repeat) and one mipmap level, so
		// hasMipmaps returns false.
		this.filter = 1;
		this.pendingFlag = 1;
		this.mipmapLevels = 1;
		this.closed = false;
	}

	final void release() {
		// An id of 0 means the texture is already released, so a second release does nothing.
		if (this.textureId != 0) {
			this.context.deleteTexture(this.textureId);
			this.textureId = 0;
			this.width = 0;
			this.height = 0;
			this.paddedWidth = 0;
			this.paddedHeight = 0;
			this.context = null;
		}
	}

	public final void setFilter(int level) {
		boolean filter = false;

		// Levels 0, 1 and 2 are accepted. upload maps 0 to nearest filtering, and both 1 and 2 to
		// linear.
		if (level == 0)
			filter = true;
		else if (level == 1)
			filter = true;
		else if (level == 2)
			filter = true;
		else {
			filter = false;
		}
		if (!filter) {
			throw new UnsupportedOperationException("unsupported filter="
					+ level);
		}
		this.filter = level;
	}

	final int getTextureId() {
		return this.textureId;
	}

	public final int getWidth() {
		return this.width;
	}

	public final int getHeight() {
		return this.height;
	}

	final int getPaddedWidth() {
		return this.paddedWidth;
	}

	final int getPaddedHeight() {
		return this.paddedHeight;
	}

	public final int getFilter() {
		return this.filter;
	}

	public final void clearPending() {
		this.pendingFlag = 0;
	}

	public final int getWrap() {
		// This is the wrap flag that setState sets and clearPending zeroes. upload maps 0 to
		// clamp-to-edge and 1 to repeat.
		return this.pendingFlag;
	}

	public final void setState(int wrap) {
		if (wrap != 0 && wrap != 1) {
			throw new UnsupportedOperationException("unsupported wrap=" + wrap);
		}
		this.pendingFlag = wrap;
	}

	public final boolean hasMipmaps() {
		return this.mipmapLevels > 1;
	}

	public final void upload() {
		// Returns quietly on a released texture. It throws IllegalStateException if the factory
		// has lost its GL handle.
		if (this.textureId == 0) {
			return;
		}
		GL10 gl = this.context.getGl();
		if (gl == null) {
			throw new IllegalStateException();
		}
		gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textureId);
		if (this.filter == 0) {
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
		} else {
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		}
		if (this.pendingFlag == 0) {
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		} else {
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
		}
		gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
	}

	/**
	 * @return closed
	 */
	public final boolean isClosed() {
		return this.closed;
	}

	/** テクスチャのID */
	private int textureId;

	/** コンテキスト */
	private BufferFactory context;

	/** 読み込まれている画像情報の幅 */
	private int width;

	/** 読み込まれている画像情報の高さ */
	private int height;

	/** テクスチャの幅 */
	private int paddedWidth;

	/** テクスチャの高さ */
	private int paddedHeight;

	/** テクスチャのフィルター */
	private int filter;

	/** FLAG */
	private int pendingFlag;

	private int mipmapLevels;

	/** 閉鎖フラグ */
	private boolean closed;
}
