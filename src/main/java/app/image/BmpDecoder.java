/*
 * Parses a BMP stream in the constructor and turns it into a Picture in decode. The constructor
 * reads the 14-byte file header and the 40-byte info header. For 1, 2, 4 and 8 bits it then reads
 * a palette plus packed index rows; for 24 and 32 bits it reads raw pixel rows. decode flips the
 * stored rows and builds an indexed Frame for 1, 4 and 8 bits, or a TiledPicture for 24 and 32
 * bits. clear drops everything the constructor stored.
 */
package app.image;

import app.io.reader.StreamReader;

public final class BmpDecoder
{
	/*----※BMPヘッダフィールド定義※-----------------------------------------------------------------------------------*/
	private short signature			;// [ 0.. 1]
	private int   fileSize			;// [ 2.. 5]
	private short reserved1			;// [ 6.. 7]
	private short reserved2			;// [ 8.. 9]
	private int   pixelDataOffset	;// [10..13]


	/*----※DIBヘッダフィールド定義※------------------------------------------------------------------------------------*/
	private int   headerSize		;// [14..17]
	private int   width				;// [18..21]
	private int   height			;// [22..25]
	private short planes			;// [26..27]
	private short bitsPerPixel		;// [28..29]
	private int   compression		;// [30..33]
	private int   imageSize			;// [34..37]
	private int   xPixelsPerMeter	;// [38..41]
	private int   yPixelsPerMeter	;// [42..45]
	private int   colorCount		;// [46..49]
	private int   importantColorCount;/*[50..53]*/

	/*----※カラーテーブル定義※-----------------------------------------------------------------------------------------*/
	private byte colorTable [];
	private byte rgbData[];
	private byte indexData [];



	/*----※メソッド定義※-----------------------------------------------------------------------------------------------*/
	/**
	指定されたストリームからBMP画像をパースしてデコーダを生成します.
	@param inputStream BMPファイルを読み込むストリームを指定します.
	*/
	public BmpDecoder( final StreamReader inputStream )
	{
		final StreamReader br = inputStream ;

		// Sets the reader's byte order before any field is read, since every multi-byte header
		// value below depends on it.
		br.setByteOrder( 1 );

		//※BMPヘッダ
		signature		 = br.readInt16();
		fileSize		 = br.readInt32();
		reserved1		 = br.readInt16();
		reserved2		 = br.readInt16();
		pixelDataOffset  = br.readInt32() ;
		//※DIBヘッダ(WindowsBitmap)
		if( signature != 0x4D42 ){ throw new UnsupportedOperationException() ; }
		// The ten fields after headerSize take exactly the remaining 36 bytes of a 40-byte info
		// header. Any other size is rejected, but only after those bytes are consumed.
		headerSize		    = br.readInt32(); // Windows Bitmap用DIBヘッダ(40byte)のみ対応
		width			    = br.readInt32();
		height			    = br.readInt32();
		planes			    = br.readInt16();
		bitsPerPixel	    = br.readInt16();
		compression      	= br.readInt32();
		imageSize        	= br.readInt32();
		xPixelsPerMeter     = br.readInt32();
		yPixelsPerMeter     = br.readInt32();
		colorCount          = br.readInt32();
		importantColorCount = br.readInt32();

		if( headerSize != 40 ){ throw new UnsupportedOperationException(); }

		// 画像サイズが省略されている場合は4バイト境界に揃えた行サイズから算出
		if( imageSize == 0 )
		{
			// Rows are padded to a multiple of 4 bytes. For width 10 at 24 bits, (240+7)>>3 = 30
			// bytes, rounded up to 32, so imageSize becomes 32*height. This decides how many bytes
			// readBytes takes below.
			imageSize = ( ( ( ( width*bitsPerPixel + 7 ) >> 3 ) + 3 ) >> 2 << 2 ) * height ;
		}

		//※カラーテーブル
		if(   bitsPerPixel==1
		   || bitsPerPixel==2
		   || bitsPerPixel==4
		   || bitsPerPixel==8
		 )
		{//1,2,4,8bit は実際のカラーテーブルを保持
			// A colorCount of 0 means a full palette of 2^bits entries, e.g. 256 for 8 bits;
			// otherwise exactly colorCount entries of 4 bytes each are read.
			int ncol = ( colorCount == 0 ) ? ( 1 << bitsPerPixel ) : colorCount ;
			colorTable = new byte[ (ncol)*4 ];
			rgbData = new byte[0];
			//パレット読み込み
			for( int i=0 ; i<ncol ; i++ )
			{
				final byte b0 = ( byte )br.readInt8();
				final byte b1 = ( byte )br.readInt8();
				final byte b2 = ( byte )br.readInt8();
				final byte b3 = ( byte )br.readInt8();//予約領域
				colorTable[i*4+0] = (byte)( b0 );
				colorTable[i*4+1] = (byte)( b1 );
				colorTable[i*4+2] = (byte)( b2 );
				// The fourth byte is read only to keep the stream in step, so each stored entry is
				// b0, b1, b2, 0.
				colorTable[i*4+3] = (byte)( 0 );
			}
			// Index rows are taken from the bytes right after the last palette entry.
			indexData = br.readBytes( imageSize );
		}
		else if( bitsPerPixel==24 )
		{
			// There is no palette at this depth, so colorTable and indexData are empty arrays.
			// Depths other than 1, 2, 4, 8, 24 and 32 leave all three arrays null.
			colorTable = new byte[0];
			indexData = new byte[0];
			rgbData = br.readBytes( imageSize );
		}
		else if( bitsPerPixel==32 )
		{
			colorTable = new byte[0];
			indexData = new byte[0];
			rgbData = br.readBytes( imageSize );
		}
	}

	/**
	 * Zeroes every header field and drops the arrays; a later decode then sees bitsPerPixel 0 and
	 * returns null.
	 */
	public final void clear()
	{
		signature            =0;
		fileSize             =0;
		reserved1            =0;
		reserved2            =0;
		pixelDataOffset      =0;
		headerSize           =0;
		width                =0;
		height               =0;
		planes               =0;
		bitsPerPixel         =0;
		compression          =0;
		imageSize            =0;
		xPixelsPerMeter      =0;
		yPixelsPerMeter      =0;
		colorCount           =0;
		importantColorCount  =0;
		colorTable = null;
		indexData = null;
		rgbData = null;
	}

	/**
	 * Any depth other than 1, 4, 8, 24 or 32 matches no branch, and null is returned.
	 */
	public final Picture decode()
	{
		final int                          WIDTH=width;
		final int                         HEIGHT=height;
		final  byte colorTable [] = this.colorTable ;
		final  byte indexData [] = this.indexData ;
		final  byte rgbData [] = this.rgbData ;
		final   short     bit = bitsPerPixel ;

		Picture img = null ;
		if       ( bit==  1 )
		{
			final int[ ]                 colors = new int[ ((colorCount==0)?1<<bitsPerPixel:colorCount) ];
			final    byte indices[] = new byte[WIDTH*HEIGHT];
			// Bytes per stored row, at one bit per pixel, rounded up to a multiple of 4: width 10
			// gives (17>>3)=2 bytes, padded to 4.
			final    int align = ((((( WIDTH+7)>>3)+3)>>2)<<2 );
			for( int i = 0 ; i < colors.length ; i++ )
			{// インデックスカラーを0x00RRGGBBのint値と変換します。
				// Bytes b0, b1, b2 go to bits 0-7, 8-15 and 16-23. The masks stop sign extension
				// of bytes above 0x7F from filling higher bits, and alpha stays 0.
				colors[i] = (   ( ( colorTable[ i*4+0 ] << 0 ) & 0x000000FF )
							  | ( ( colorTable[ i*4+1 ] << 8 ) & 0x0000FF00 )
							  | ( ( colorTable[ i*4+2 ] <<16 ) & 0x00FF0000 )
							);
			}
			for( int Y = 0 ; Y < HEIGHT ; Y++ )
			{// 行を上下反転しながらインデックスカラー画像に展開
				for( int X = 0 ; X < WIDTH ; X++ )
				{
					// Output row Y reads stored row HEIGHT-1-Y, so the last stored row becomes the
					// top row. Pixel X lives in byte X>>3 of that row.
					int c = indexData[ (HEIGHT-1-Y)*align+(X>>3) ] & 0x000000FF ;
					// The leftmost pixel sits in the highest bit: X=9 is in byte 1 with X&7=1, so
					// bit 6 is taken.
					if( (X&7)==0 ) c = ( c>>7 ) & 1 ;
					if( (X&7)==1 ) c = ( c>>6 ) & 1 ;
					if( (X&7)==2 ) c = ( c>>5 ) & 1 ;
					if( (X&7)==3 ) c = ( c>>4 ) & 1 ;
					if( (X&7)==4 ) c = ( c>>3 ) & 1 ;
					if( (X&7)==5 ) c = ( c>>2 ) & 1 ;
					if( (X&7)==6 ) c = ( c>>1 ) & 1 ;
					if( (X&7)==7 ) c = ( c>>0 ) & 1 ;
					indices[ Y*WIDTH+X ] = (byte)( (0x000000FF) & (byte)( c ) );// 1bitのインデックスカラー値を代入
				}
			}
			img = Frame.create( WIDTH , HEIGHT , colors , colors.length , indices );
		}
		else if  ( bit==  4 )
		{
			final int[ ]                 colors = new int[ ((colorCount==0)?1<<bitsPerPixel:colorCount) ];
			final    byte indices[] = new byte[WIDTH*HEIGHT];
			// Two pixels per byte: width 5 needs (6>>1)=3 bytes, padded to 4.
			final    int align = ((((( WIDTH+1)>>1)+3)>>2)<<2 );
			for( int i = 0 ; i < colors.length ; i++ )
			{// インデックスカラーを0x00RRGGBBのint値と変換します。
				colors[i] = (   ( ( colorTable[ i*4+0 ] << 0 ) & 0x000000FF )
							  | ( ( colorTable[ i*4+1 ] << 8 ) & 0x0000FF00 )
							  | ( ( colorTable[ i*4+2 ] <<16 ) & 0x00FF0000 )
							);
			}
			for( int Y = 0 ; Y < HEIGHT ; Y++ )
			{// 行を上下反転しながらインデックスカラー画像に展開
				for( int X = 0 ; X < WIDTH ; X++ )
				{
					int c = indexData[ (HEIGHT-1-Y)*align+(X>>1) ] & 0x000000FF ;
					// Even X takes the high nibble and odd X the low one: byte 0x3A gives indices
					// 3, then 10.
					if( (X&1)==0 ) c = ( c >>4 ) & 15 ;
					if( (X&1)==1 ) c = ( c >>0 ) & 15 ;
					indices[ Y*WIDTH+X ] = (byte)( (0x000000FF) & (byte)( c ) );// 4bitのインデックスカラー値を代入
				}
			}
			img = Frame.create( WIDTH , HEIGHT , colors , colors.length , indices );
		}
		else if  ( bit==  8 )
		{
			final int[ ]                 colors = new int[ ((colorCount==0)?1<<bitsPerPixel:colorCount) ];
			final    byte indices[] = new byte[WIDTH*HEIGHT];
			// One byte per pixel, so only the pad applies: width 5 gives 8-byte rows.
			final    int align = ((((( WIDTH  )  )+3)>>2)<<2 );
			for( int i = 0 ; i < colors.length ; i++ )
			{// インデックスカラーを0x00RRGGBBのint値と変換します。
				colors[i] = (   ( ( colorTable[ i*4+0 ] << 0 ) & 0x000000FF )
							  | ( ( colorTable[ i*4+1 ] << 8 ) & 0x0000FF00 )
							  | ( ( colorTable[ i*4+2 ] <<16 ) & 0x00FF0000 )
							);
			}
			for( int Y = 0 ; Y < HEIGHT ; Y++ )
			{// 行を上下反転しながらインデックスカラー画像に展開
				for( int X = 0 ; X < WIDTH ; X++ )
				{
					indices[ Y*WIDTH+X ] = (byte)( (0x000000FF) & (byte)( indexData[ (HEIGHT-1-Y)*align+X ] ) );// 8bitのインデックスカラー値を代入
				}
			}
			img = Frame.create( WIDTH , HEIGHT , colors , colors.length , indices );
		}
		else if  ( bit== 24 )
		{
			// Three bytes per pixel: width 5 gives 15 bytes, padded to 16.
			int align = (((( WIDTH*3)+3)>>2)<<2 );
			int[ ] pixels = new int[ WIDTH*HEIGHT ];
			for( int y=0 ; y<HEIGHT ; y++ )
			for( int x=0 ; x<WIDTH ; x++ )
			{
				// Stored pixel bytes run blue, green, red; they are rebuilt as 0xAARRGGBB with
				// alpha fixed at 255.
				int idx = (HEIGHT-1-y)*align + (x)*3 ;
				byte b = rgbData[ idx+0 ];
				byte g = rgbData[ idx+1 ];
				byte r = rgbData[ idx+2 ];
				pixels[ y*WIDTH+x ] = ((255&0xFF)<<24) | ((r&0xFF)<<16) | ((g&0xFF)<<8) | ((b&0xFF)<<0)  ;
			}
			img = TiledPicture.fromPixels( WIDTH , HEIGHT , pixels );
		}
		else if  ( bit== 32 )
		{
			int align = (((( WIDTH*4)+3)>>2)<<2 );
			int[ ] pixels = new int[ WIDTH*HEIGHT ];
			for( int y=0 ; y<HEIGHT ; y++ )
			for( int x=0 ; x<WIDTH ; x++ )
			{
				int idx = (HEIGHT-1-y)*align + (x)*4 ;
				byte b = rgbData[ idx+0 ];
				byte g = rgbData[ idx+1 ];
				byte r = rgbData[ idx+2 ];
				// The fourth byte of each pixel is skipped, and alpha is forced to 255 as for 24
				// bits.
				pixels[ y*WIDTH+x ] = ((255&0xFF)<<24) | ((r&0xFF)<<16) | ((g&0xFF)<<8) | ((b&0xFF)<<0)  ;
			}
			img = TiledPicture.fromPixels( WIDTH , HEIGHT , pixels );
		}
		return img ;
	}
}
