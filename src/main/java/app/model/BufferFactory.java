/*
 * Holds a GL10 handle with a viewport size, and hands out reusable scratch arrays and direct NIO
 * buffers in native byte order. getFloats, getShorts and getFloatBuffer grow their storage only
 * when a request exceeds the stored capacity, so callers get the same object back on later calls
 * and must not rely on its contents surviving them. reset throws away all grown storage. The
 * GL-dependent methods throw IllegalStateException when the handle is null, whether the factory
 * was built with null or release has cleared it. Texture gets its texture names from
 * generateTexture and deleteTexture, and uses the static allocators.
 */
package app.model;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class BufferFactory {

	/**
	 * コンストラクタ
	 */
	private BufferFactory(GL10 gl10, int width, int height) {
		super();

		// A null GL is accepted and yields an inert factory of size zero. A non-null one needs a
		// positive width and height, so (gl, 0, 480) throws IllegalArgumentException.
		if (gl10 != null) {
			if (width <= 0) {
				throw new IllegalArgumentException();
			}
			if (height <= 0) {
				throw new IllegalArgumentException();
			}
			this.gl = gl10;
			this.width = width;
			this.height = height;
		} else {
			this.gl = null;
			this.width = 0;
			this.height = 0;
		}

		this.bufferCount = 0;
		this.mode = 0;
		this.storageMode = 0;
		this.depth = 0;
		// These are five numbered float-buffer slots. The priority argument of getFloatBuffer
		// indexes them, so it must be 0 to 4 or an ArrayIndexOutOfBoundsException follows.
		this.floatBufferCapacities = new int[5];
		this.floatBuffers = new FloatBuffer[5];
		// reset must run after the slot arrays exist, because it fills every slot with a one-float
		// buffer.
		reset();
	}

	static BufferFactory create(GL10 gl10, int width, int height) {
		return new BufferFactory(gl10, width, height);
	}

	/**
	 * Copies src into a new direct buffer of exactly src.length floats and rewinds the position to
	 * 0, so GL reads from the first value. An empty array gives a zero-capacity buffer.
	 */
	public static FloatBuffer wrapFloats(float[] src) {
		int floatCount = src.length;
		FloatBuffer buffer;
		buffer = allocFloatBuffer(floatCount);
		((Buffer) buffer).clear();
		buffer.put(src);
		((Buffer) buffer).position(0);

		return buffer;
	}

	public static FloatBuffer allocFloatBuffer(int floatCount) {
		FloatBuffer buffer;
		ByteBuffer byteBuffer;

		// Each float takes four bytes, so 12 floats allocate 48 bytes. Native order matters
		// because GL reads the raw bytes.
		byteBuffer = ByteBuffer.allocateDirect(floatCount * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		buffer = byteBuffer.asFloatBuffer();
		return buffer;
	}

	public static ShortBuffer allocShortBuffer(int shortCount) {
		ShortBuffer buffer;
		ByteBuffer byteBuffer;

		// Each short takes two bytes, so 6 indices allocate 12 bytes.
		byteBuffer = ByteBuffer.allocateDirect(shortCount * 2);
		byteBuffer.order(ByteOrder.nativeOrder());
		buffer = byteBuffer.asShortBuffer();

		return buffer;
	}

	public static ByteBuffer allocByteBuffer(int byteCapacity) {
		ByteBuffer buffer;
		buffer = ByteBuffer.allocateDirect(byteCapacity);
		((Buffer) buffer).clear();
		buffer.order(ByteOrder.nativeOrder());
		return buffer;
	}

	/**
	 * 番号ごとに保持するFloatBufferを、必要なら作り直してクリアした状態で返す。
	 */
	public final FloatBuffer getFloatBuffer(int floatCount, int priority) {
		// The slot only grows. For example, if slot 2 holds 8 floats, a request for 6 reuses it
		// and a request for 20 replaces it. clear sets the limit to the full capacity, not to
		// floatCount, and leaves the old values in place.
		if (floatCount > this.floatBufferCapacities[priority]) {
			// 要求サイズが預約サイズより大きいときに作り直す。
			this.floatBuffers[priority] = allocFloatBuffer(floatCount);
			this.floatBufferCapacities[priority] = floatCount;
		}
		((Buffer) this.floatBuffers[priority]).clear();
		return this.floatBuffers[priority];
	}

	final void release() {
		// After this the GL methods throw IllegalStateException. equals and hashCode then see a
		// null handle and a zero size.
		this.gl = null;
		this.width = 0;
		this.height = 0;
	}

	/**
	 * textureを削除する。
	 */
	public final void deleteTexture(int textureId) {
		if (this.gl == null) {
			throw new IllegalStateException();
		}

		// メモリを解放する。
		int textureCount = 1;
		// The one id is wrapped in a one-element array for glDeleteTextures. The counter drops
		// whether or not the id named a live texture.
		int[] textures = new int[] { textureId };
		int offset = 0;
		this.gl.glDeleteTextures(textureCount, textures, offset);
		this.textureCount--;
	}

	public final void begin() {
		ensureGl();
		// depth counts nested begin calls. end never lowers it below zero, so an unmatched end
		// does nothing.
		this.depth++;
	}

	public final void end() {
		if (this.depth > 0) {
			this.depth--;
		}
	}

	public final void flush() {
		ensureGl();
		this.gl.glFlush();
	}

	public final void finish() {
		ensureGl();
		this.gl.glFinish();
	}

	public final int getMode() {
		return this.mode;
	}

	public final int getStorageMode() {
		return this.storageMode;
	}

	/**
	 * glaccessor
	 */
	public final GL10 getGl() {
		return this.gl;
	}

	/**
	 * float[]を預約する。
	 *
	 * @param floatArraySize
	 *            要求サイズ
	 * @return 返し値に使用するfloat[] 一度預約できたデータは保存される。
	 */
	public final float[] getFloats(int floatArraySize) {
		// The array grows only. The returned array can be longer than requested and can still hold
		// values from earlier callers.
		if (floatArraySize > this.floatCapacity) {
			this.floats = new float[floatArraySize];
			this.floatCapacity = floatArraySize;
		}

		return this.floats;
	}

	/**
	 * heightaccessor
	 */
	public final int getHeight() {
		return this.height;
	}

	/**
	 * short[]を預約する。
	 *
	 * @param shortArraySize
	 *            要求サイズ
	 * @return 返し値に使用するshort[] 一度預約できたデータは保存される。
	 */
	public final short[] getShorts(int shortArraySize) {
		if (shortArraySize > this.shortCapacity) {
			this.shorts = new short[shortArraySize];
			this.shortCapacity = shortArraySize;
		}

		return this.shorts;
	}

	public final void ensureGl() {
		if (this.gl == null) {
			throw new IllegalStateException();
		}
	}

	public final void ensureActive() {
		if (this.gl == null) {
			throw new IllegalStateException();
		}
	}

	/**
	 * オーバライド関数
	 */
	@Override
	public final boolean equals(Object obj) {
		if (!(obj instanceof BufferFactory)) {
			return false;
		}
		final BufferFactory other = (BufferFactory) obj;
		// Equality compares the handle by identity plus the width and height, and ignores the
		// buffers and counters. hashCode mixes the same three fields so the two stay consistent.
		return ((this.gl == other.gl) && (this.width == other.width) && (this.height == other.height));
	}

	public final int getBufferCount() {
		return this.bufferCount;
	}

	/**
	 * textureを生成する。
	 *
	 * @return textureId
	 */
	public final int generateTexture() {
		if (this.gl == null) {
			throw new IllegalStateException();
		}

		final int textureCount = 1;
		final int[] retTextures = new int[1];
		// The slot starts at 0, so if GL writes nothing the method returns 0. Texture.release
		// treats 0 as having no texture.
		retTextures[0] = 0;
		int offset = 0;
		this.gl.glGenTextures(textureCount, retTextures, offset);
		this.textureCount++;

		final int textureId = retTextures[0];

		return textureId;
	}

	public final void reset() {
		// Replaces every scratch array with an empty one and every buffer with a one-element
		// buffer. References handed out earlier keep working but are no longer the ones reused.
		this.floatCapacity = 0;
		this.floats = new float[0];

		this.shortCapacity = 0;
		this.shorts = new short[0];

		this.byteCapacity = 0;
		this.bytes = new byte[0];
		for (int i = 0; i < this.floatBuffers.length; i++) {
			this.floatBuffers[i] = allocFloatBuffer(1);
			this.floatBufferCapacities[i] = 1;
		}
		this.shortBuffer = allocShortBuffer(1);
		this.shortBufferSize = 1;

		this.byteBuffer = allocByteBuffer(1);
		this.byteBufferSize = 1;
	}

	/**
	 * オーバライド関数
	 */
	@Override
	public final int hashCode() {
		// The handle's hash, or 0 when the handle is null, is mixed in as ((h + 629) * 37 + width)
		// * 37 + height. With a null handle at 480x320 this gives 629*37 = 23273, plus 480 =
		// 23753, times 37 = 878861, plus 320 = 879181.
		int hashCode = (this.gl == null) ? 0 : this.gl.hashCode();
		hashCode += 629;
		hashCode *= 37;
		hashCode += this.width;
		hashCode *= 37;
		hashCode += this.height;
		return hashCode;
	}

	/**
	 * オーバライド関数
	 */
	@Override
	public final String toString() {
		return ("GL10=" + this.gl + "," + "width=" + this.width + ","
				+ "height=" + this.height);
	}

	private GL10 gl;
	private int width;
	private int height;
	private int textureCount;
	private int bufferCount;
	private int mode;
	private int storageMode;
	private int depth;

	private int floatCapacity;
	private float[] floats;
	private int shortCapacity;
	private short[] shorts;
	private int byteCapacity;
	private byte[] bytes;
	private int[] floatBufferCapacities;
	private FloatBuffer[] floatBuffers;
	private ShortBuffer shortBuffer;
	private int shortBufferSize;
	private ByteBuffer byteBuffer;
	private int byteBufferSize;

}
