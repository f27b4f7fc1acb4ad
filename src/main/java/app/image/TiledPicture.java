/*
 * Stores an image as 64×64 int tiles laid out row by row, converting to and from a flat 0xAARRGGBB
 * array. fromPixels builds the tile grid and copies pixels in, setting alpha. toPixels copies them
 * back out, and setTransparentColor rewrites alpha across the whole image.
 */
package app.image;

/**
画像を64ドット×64ドットの画像タイルに分割して保持します。
このクラスはリニアメモリ(int型画素データの配列)から画像を生成することも可能です。
*/
public final class TiledPicture implements Picture
{
	/*------------------------- 作業用テーブル ------------------------------*/
	private static    int hashes[] = new int[ 1 << 15 ]; //☆2^15 * 4 = 128KB
	private static    int prefixes[] = new int[ 1 << 11 ]; //☆2^11 * 4 = 8KB
	private static            int suffixes[] = new int[ 1 << 8 ]; //☆2^8 * 4 = 1KB
	private static            int stack[] = new int[ 1 << 8 ]; //☆2^8 * 4 = 1KB
	private static            int lengths[] = new int[ 1 << 8 ]; //☆2^8 * 4 = 1KB
	private static            int firstChars[] = new int[ 1 << 8 ]; //☆2^8 * 4 = 1KB

	/*---------------------------- 各種変数 -------------------------------------*/
	private static int   passStarts[] = new int[ 8 ];
	private static int    passSteps[] = new int[ 8 ];
	private static int       masks[] = new int[ 1 << 8 ];

	/*---------------------------- 画像バッファ---------------------------------*/
	private int transparentColor;/*透過色*/
	private int width,height;/*全体の大きさ*/
	private int tileRows,tileColumns;/*タイルの行数と列数*/
	/**
	 * The pixel at (x, y) sits in tiles[(x>>6) + (y>>6)*tileColumns], at index (x&63) + (y&63)*64
	 * within that tile.
	 */
	private int tiles[][];/*タイルの大きさは64x64です。*/

	/**
	透過色を設定します。透過色にはアルファ値の設定が意味を持ちません。
	*/
	public final void setTransparentColor( int alpha )
	{
		for( int y=0 ; y<height ; y++ )
		for( int x=0 ; x<width ; x++ )
		{
			int tx=x>>6, ty=y>>6;
			int tile[]/*今画素を描く*/ = tiles[ tx + ty*tileColumns ];
			// Example: x=70, y=5 gives tx=1, ty=0 and tIdx=6+5*64=326.
			int tIdx=(x-(tx<<6)) + ((y-(ty<<6))<<6);
			if( ( tile[tIdx] & 0x00FFFFFF ) == ( alpha & 0x00FFFFFF ) )
			{
				tile[tIdx] &= 0x00FFFFFF ;
			}
			else
			{
				tile[tIdx] |= 0xFF000000 ;
			}
		}
		this.transparentColor = alpha ;
	}

	/**
	64*64のint(0xAARRGGBB)配列からなるタイルを指定された大きさシングル配列化して返します。
	*/
	public final int[] toPixels( int width , int height )
	{
		// The requested size must stay within tileColumns*64 by tileRows*64 for the tile lookups
		// below.
		int pixels[] = new int[ width*height ];
		for( int y=0 ; y<height ; y++ )
		{
			int ty_tileColumns = (y>>6)*tileColumns ;
			int y_andMask63 = ( y & 63 );
			for( int x=0 ; x<width ; x++ )
			{
				pixels[ y*width + x ] = tiles[ (x>>6) + ty_tileColumns ][ (x&63) + (y_andMask63<<6) ];
			}
		}
		return pixels ;
	}

	/**
	画素の横幅を得ます.
	*/
	@Override
	public final int getWidth()
	{
		return width ;
	}

	/**
	画素の縦幅を得ます.
	*/
	@Override
	public final int getHeight()
	{
		return height ;
	}

	/**
	横方向のオフセットを得ます.
	*/
	@Override
	public final int getOffsetX()
	{
		return 0 ;
	}

	/**
	int(0xAARRGGBB)配列から画像タイルを生成します。
	*/
	public static TiledPicture fromPixels( int width , int height , int pixels[] )
	{
		TiledPicture b=new TiledPicture( width , height );

		final int left=0;
		final int top=0;
		final int right = b.width  + left ;
		final int bottom = b.height  + top ;

		for( int y=0, sy=0 ; y<bottom ; y++, sy++ )
		for( int x=0, sx=0 ; x<right ; x++, sx++ )
		{
			int tx=x>>6, ty=y>>6;
			int tile[]/*今画素を描く*/ = b.tiles[ tx + ty*b.tileColumns ];
			int tIdx=(x-(tx<<6)) + ((y-(ty<<6))<<6);
			// transparentColor is still 0 for a new picture, so pixels whose RGB is 0 keep their
			// own alpha, while all others are forced opaque.
			if( ( b.transparentColor & 0x00FFFFFF ) == ( pixels[ sy*b.width+sx ] & 0x00FFFFFF ) )
			{
				tile[tIdx] = pixels[ sy*b.width+sx ] & 0xFF000000 ;
			}
			else
			{
				tile[tIdx] = pixels[ sy*b.width+sx ] | 0xFF000000 ;
			}
		}
		return b ;
	}

	private TiledPicture( int width, int height )
	{
		this.width=width;
		this.height=height;
		// Rounds up to whole tiles: width 100 becomes 163, and 163>>6 gives 2 columns.
		width += 64-1;/*64の倍数に切り上げる*/
		height += 64-1;
		tileColumns = ( width  ) >> 6;
		tileRows    = ( height ) >> 6;
		tiles = new int[ tileColumns * tileRows ][];
		for( int ty=0 ; ty<tileRows    ; ty++ )
		for( int tx=0 ; tx<tileColumns ; tx++ )
		{
			// 1<<12 is 4096 ints, one 64×64 tile.
			tiles[ tx + ty*tileColumns ] = new int[ 1 << 12 ];
		}
	}
}
