/*
 * Holds a texture image in memory either as 32-bit ARGB pixels or as a 256-entry palette with one
 * index byte per pixel, chosen once at creation. Storage is padded to powers of two, and the set
 * methods copy a caller's rows into the top-left of the padded grid. prepare picks 5551 or 4444
 * packing by scanning alpha, and toPixelBytes and paletteBytes pack into little-endian 16-bit
 * words in that format for Texture.uploadTexture. Calling a method meant for the other color mode
 * throws IllegalStateException.
 */
package app.model;

/**
 * テクスチャデータの画像データとしての純粋なデータを保持し管理を行うクラスです。
 * 
 */
public final class Track {

	/**
	 * <p>
	 * コンストラクタ
	 * </p>
	 * 
	 * @param width
	 *            テクスチャの幅
	 * @param height
	 *            テクスチャの高さ
	 * @param colorMode
	 *            カラーモードの指定
	 */
	private Track(int width, int height, int colorMode) {
		super();
		this.width = width;
		this.height = height;

		// The padded sizes start at 2 and double until they reach the image size. Width 100 goes
		// 2, 4, ... 128, width 64 stays 64, and width 0 or 1 stays 2.
		this.pad_width = 2;
		this.pad_height = 2;
		while (this.pad_width < this.width) {
			this.pad_width = this.pad_width << 1;
		}
		while (this.pad_height < this.height) {
			this.pad_height = this.pad_height << 1;
		}

		this.pixelFormat = 2; // RGBA5551
		this.colorMode = colorMode;

		// Only the arrays for the chosen mode are allocated; the others stay null.
		if (this.colorMode == 0) {
			this.palette = null;
			this.palettedPixels = null;
			this.rgbaPixels = new int[this.pad_width * this.pad_height];
		} else {
			// The palette always has 256 entries, whatever numColors setPalette is later given.
			this.palette = new int[256];
			this.palettedPixels = new byte[this.pad_width * this.pad_height];
			this.rgbaPixels = null;
		}
	}

	/**
	 * <p>
	 * ARGB8888形式で、テクスチャ画像を作成します。
	 * </p>
	 * 
	 * @param width
	 *            テクスチャの幅
	 * @param height
	 *            テクスチャの高さ
	 */
	public static Track createRgba(int width, int height) {
		return new Track(width,height, 0);
	}

	/**
	 * <p>
	 * インデックスカラー形式で、テクスチャ画像を作成します。
	 * </p>
	 * 
	 * @param width
	 *            テクスチャの幅
	 * @param height
	 *            テクスチャの高さ
	 */
	public static Track createIndexed(int width, int height) {
		return new Track(width, height, 1);
	}

	/**
	 * <p>
	 * テクスチャの幅を返します
	 * </p>
	 * 
	 * @return テクスチャの幅
	 */
	public final int getWidth() {
		return this.width;
	}

	public final void setIndexedPixels(byte[] pixels, int width, int height) {
		int x = 0;
		int y = 0;
		int x1 = 0;
		int y1 = 0;
		int input_pixel_offset = 0;
		int output_pixel_offset = 0;

		if (this.width <= 0) {
			throw new IndexOutOfBoundsException();
		}
		if (this.height <= 0) {
			throw new IndexOutOfBoundsException();
		}
		if (pixels == null) {
			throw new NullPointerException();
		}
		if (width <= 0) {
			throw new IndexOutOfBoundsException();
		}
		if (height <= 0) {
			throw new IndexOutOfBoundsException();
		}
		if (width < 0) {
			throw new IndexOutOfBoundsException();
		}
		if (height < 0) {
			throw new IndexOutOfBoundsException();
		}
		// pixels must hold at least width*height values. width and height are not checked against
		// the padded size, so callers must keep them within it.
		if (pixels.length < input_pixel_offset + width * height) {
			throw new IndexOutOfBoundsException();
		}

		if (colorMode == 0) {
			throw new IllegalStateException("color_mode_error");
		}

		input_pixel_offset = 0;
		output_pixel_offset = 0;
		for (y1 = 0; y1 < height; y1++) {
			for (x1 = 0; x1 < width; x1++) {
				x = x1;
				y = y1;
				// input_pixel_offset stays 0, so source index y*width+x goes to y*pad_width+x. For
				// a 100-wide source in a 128-wide grid, source index 205 (row 2, column 5) lands
				// at 261.
				output_pixel_offset = (y + input_pixel_offset) * this.pad_width
						+ (x + input_pixel_offset);
				this.palettedPixels[output_pixel_offset] = pixels[(y + input_pixel_offset)
						* width + (x + input_pixel_offset)];
			}
		}

	}

	public final void setPalette(int[] rgba8888s, int numColors) {
		if (rgba8888s == null) {
			throw new NullPointerException();
		}
		if (numColors < 0) {
			throw new IllegalArgumentException();
		}
		if (rgba8888s.length < numColors) {
			throw new IndexOutOfBoundsException();
		}

		if (colorMode == 0) {
			throw new IllegalStateException("color_mode_error");
		}

		// Only the first numColors entries are overwritten; the rest keep their earlier values,
		// which start at zero. A numColors above 256 throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < numColors; i++) {
			this.palette[i] = rgba8888s[i];
		}
	}

	public final void setArgbPixels(int[] pixels, int width, int height) {
		int x = 0;
		int y = 0;
		int x1 = 0;
		int y1 = 0;
		int input_pixel_offset = 0;
		int output_pixel_offset = 0;
		if (this.width <= 0) {
			throw new IndexOutOfBoundsException();
		}
		if (this.height <= 0) {
			throw new IndexOutOfBoundsException();
		}
		if (pixels == null) {
			throw new NullPointerException();
		}
		if (width <= 0) {
			throw new IndexOutOfBoundsException();
		}
		if (height <= 0) {
			throw new IndexOutOfBoundsException();
		}
		if (width < 0) {
			throw new IndexOutOfBoundsException();
		}
		if (height < 0) {
			throw new IndexOutOfBoundsException();
		}
		if (pixels.length < input_pixel_offset + width * height) {
			throw new IndexOutOfBoundsException();
		}

		if (colorMode == 1) {
			throw new IllegalStateException("color_mode_error");
		}

		input_pixel_offset = 0;
		output_pixel_offset = 0;
		for (y1 = 0; y1 < height; y1++) {
			for (x1 = 0; x1 < width; x1++) {
				x = x1;
				y = y1;
				output_pixel_offset = (y + input_pixel_offset) * this.pad_width
						+ (x + input_pixel_offset);
				this.rgbaPixels[output_pixel_offset] = pixels[(y + input_pixel_offset)
						* width + (x + input_pixel_offset)];
			}
		}
	}

	public final int getHeight() {
		return this.height;
	}

	final int getPaddedWidth() {
		return this.pad_width;
	}

	final int getPaddedHeight() {
		return this.pad_height;
	}

	public final int getColorMode() {
		return this.colorMode;
	}

	public final void setPixelFormatRgb565() {
		// Sets the format back to 2, the 5551 packing, overriding the choice prepare made.
		this.pixelFormat = 2;
	}

	public final void prepare() {
		// Scans the whole padded pixel array, or all 256 palette entries. Any alpha strictly
		// between 0 and 255 switches to 4444 (format 3), since 5551 keeps only one alpha bit. For
		// example, 0x80FF0000 has alpha 128 and selects 3. Zeroed padding has alpha 0 and never
		// triggers the switch.
		int[] colors = (this.colorMode == 0) ? this.rgbaPixels : this.palette;
		this.pixelFormat = 2;
		for (int i = 0; i < colors.length; i++) {
			int a = (colors[i] >> 24) & 0xff;
			if (a != 0 && a != 0xff) {
				this.pixelFormat = 3;
				break;
			}
		}
	}

	public final int getPixelFormat() {
		return this.pixelFormat;
	}

	public final byte[] toPixelBytes() {
		int i = 0;
		short word0 = 0;
		int pixel = 0;
		int a = 0;
		int r = 0;
		int g = 0;
		int b = 0;

		if (colorMode == 1) {
			throw new IllegalStateException("color_mode_error");
		}

		byte[] pixels = new byte[this.pad_width * this.pad_height * 2];
		word0 = 0;
		for (i = 0; i < this.pad_width * this.pad_height; i++) {
			pixel = this.rgbaPixels[i];
			a = (pixel >> 24) & 255;
			r = (pixel >> 16) & 255;
			g = (pixel >> 8) & 255;
			b = (pixel >> 0) & 255;
			if (pixelFormat == 2) {
				// For 5551, the pixel a=255, r=255, g=128, b=0 packs as (31<<11) | (16<<6) | 0 | 1
				// = 0xFC01.
				word0 = (short) (((r >> 3) << 11 & 63488) | ((g >> 3) << 6 & 1984)
						| ((b >> 3) << 1 & 62) | ((a >> 7) << 0 & 1));
			} else if (pixelFormat == 3) {
				// For 4444, the same pixel packs as (15<<12) | (8<<8) | 0 | 15 = 0xF80F.
				word0 = (short) (((r >> 4) << 12 & 61440) | ((g >> 4) << 8 & 3840)
						| ((b >> 4) << 4 & 240) | ((a >> 4) << 0 & 15));
			}
			// The low byte is written first, so 0xFC01 becomes the bytes 0x01, 0xFC.
			pixels[i * 2 + 0] = (byte) ((word0 >> 0) & 255);
			pixels[i * 2 + 1] = (byte) ((word0 >> 8) & 255);
		}

		return pixels;
	}

	public final byte[] paletteBytes() {
		if (colorMode == 0) {
			throw new IllegalStateException("color_mode_error");
		}
		// 256 palette entries of two bytes each make 512 bytes, the block size Texture writes
		// ahead of the indices.
		byte[] palette = new byte[512];
		short word0 = 0;
		int pixel = 0;
		int a = 0;
		int r = 0;
		int g = 0;
		int b = 0;

		for (int i = 0; i < 256; i++) {
			pixel = this.palette[i];
			a = (pixel >> 24) & 0xff;
			r = (pixel >> 16) & 0xff;
			g = (pixel >> 8) & 0xff;
			b = (pixel >> 0) & 0xff;

			if (pixelFormat == 2) {
				// ================
				// 5551
				// ================
				word0 = (short) (((r >> 3) << 11 & 63488)
						| ((g >> 3) << 6 & 1984) | ((b >> 3) << 1 & 62) | ((a >> 7) << 0 & 1));
			} else if (pixelFormat == 3) {
				// ================
				// 4444
				// ================
				word0 = (short) (((r >> 4) << 12 & 61440)
						| ((g >> 4) << 8 & 3840) | ((b >> 4) << 4 & 240) | ((a >> 4) << 0 & 15));
			}

			palette[i * 2 + 0] = (byte) ((word0 >> 0) & 255);
			palette[i * 2 + 1] = (byte) ((word0 >> 8) & 255);
		}
		return palette;
	}

	public final byte[] getIndexedPixels() {
		if (colorMode == 0) {
			throw new IllegalStateException("color_mode_error");
		}
		// Returns the internal array itself, so changes made by the caller change this track.
		return palettedPixels;
	}

	/** 描畫される画像の縦幅 */
	private int height;
	/** 描畫される画像の横幅 */
	private int width;
	private int pixelFormat;
	private int colorMode;
	private int pad_width;
	private int pad_height;
	private int[] rgbaPixels;
	private byte[] palettedPixels;
	private int[] palette;
}
