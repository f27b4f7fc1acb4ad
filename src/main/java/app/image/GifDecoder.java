/*
 * Parses a complete GIF held in memory into block objects without decoding any pixels. parse reads
 * the screen descriptor, then loops, peeking at the next one or two bytes to pick a block reader,
 * until it meets the 0x3B byte. Image descriptors and graphic control blocks collect in arrays
 * that double when full. Only the last comment and the last application block are kept, and plain
 * text blocks are read and dropped. After the loop, parse adds default blocks where some are
 * missing, and getComment returns a copy of the comment bytes.
 */
package app.image;

import app.io.reader.MemoryStreamReader;
import app.io.reader.StreamReader;
import java.util.Arrays;

public final class GifDecoder
{
	private     ScreenDescriptor screenDescriptor                  =  null           ; //1
	private       CommentExtension commentExtension                = null            ; //1
	private         AppExtension appExtension                    =  null            ; //1
	/**
	 * Filled in stream order from index 0, and only the first imageCount slots are meaningful. The
	 * array grows from 32 to 64 and so on when every slot is used.
	 */
	private       ImageDescriptor imageDescriptors[]               = new ImageDescriptor[32];//m
	/**
	 * Grows by the same rule, counted by grphCtrlCount. Slot 0 may be replaced by a default after
	 * parsing.
	 */
	private         GraphicControlExtension graphicControls[]    = new GraphicControlExtension[32];//j

	private         int imageCount                                  =  0              ;/*全フレーム数*/
	private         int grphCtrlCount                               =  0              ;
	/**
	 * Set to imageCount once the loop ends.
	 */
	private         int frameCount                                  =  0              ;

	/*----※メソッド定義※-----------------------------------------------------------------------------------------------*/
	private GifDecoder()
	{
	}

	public static GifDecoder parse( final byte gifData[] )
	{
		final  byte b[] = gifData ;

		final StreamReader br = MemoryStreamReader.wrap( b );

		final GifDecoder gd = new GifDecoder();

		//読み込み用変数定義
		byte   buf8;
		short  buf16;
		byte   buf3;

		//※スクリーン記述子の読み込み
		gd.screenDescriptor = new ScreenDescriptor( gd );
		ScreenDescriptor sd = gd.screenDescriptor;
		sd.signature      = br.readBytes( 3 );
		sd.version        = br.readBytes( 3 );
		sd.width          = br.readInt16();
		sd.height         = br.readInt16();
		                                                // In the packed byte, bit 7 is the global table
		                                                // flag, bits 4-6 the colour resolution, bit 3 the
		                                                // sort flag and bits 0-2 the table size. buf8 is
		                                                // signed, but the mask after each shift discards the
		                                                // copied sign bits.
		                                                buf8 = br.readInt8();
		sd.hasGlobalColorTable       = (byte)( ( buf8 >> 7 ) & 0x01 );
		sd.colorResolution           = (byte)( ( buf8 >> 4 ) & 0x07 );
		sd.sorted             = (byte)( ( buf8 >> 3 ) & 0x01 );
		sd.tableSizeBits      = (byte)( ( buf8 >> 0 ) & 0x07 );
		sd.backgroundColorIndex  = br.readInt8();
		sd.pixelAspectRatio      = br.readInt8();
		if( sd.hasGlobalColorTable== 1 )
		{
			// The table holds 2^(tableSizeBits+1) RGB triples: size bits 7 give 256 entries, or
			// 768 bytes, and size bits 0 give 2 entries, or 6 bytes.
			sd.globalColorTable    = br.readBytes( ( 1 << ( sd.tableSizeBits+1 ) ) * 3 );
		}
		else
		{
			sd.globalColorTable    = null ;
		}
		// The signature is checked only after the header and any global table are consumed.
		if( sd.signature[0] != 'G' )
		{
			throw new RuntimeException( "GIFファイルではありません" );
		}
		if( sd.signature[1] != 'I' )
		{
			throw new RuntimeException( "GIFファイルではありません" );
		}
		if( sd.signature[2] != 'F' )
		{
			throw new RuntimeException( "GIFファイルではありません" );
		}
		// buf3 becomes non-zero only for version 87a or 89a; any other version ends parsing with
		// UnsupportedOperationException.
		if( sd.version[0] == '8' && sd.version[1] == '7' && sd.version[2] == 'a' )
		{
			buf3=  'W' ;
		}
		else
		{
			buf3 = 0 ;
		}
		if( sd.version[0] == '8' && sd.version[1] == '9' && sd.version[2] == 'a' )
		{
			buf3 = 'Y';
		}
		if( buf3 == 0 )
		{
			throw new UnsupportedOperationException("未対応のGIFファイルです");
		}

		terminatorLoop:
		while( true )
		{
			                                             // The byte is read and the reader is stepped back by
			                                             // one, so each block reader below starts at the
			                                             // block's own first byte.
			                                             buf8 = br.readInt8();
			br.seek( -1 , 2 );
			if( buf8 != 0x3B )//End of Data delimiterではない
			{
			}
			else break terminatorLoop;

			                                             buf8 = br.readInt8();
			br.seek( -1 , 2 );

			// An image block is read whole and appended, and the array is doubled first if every
			// slot is used.
			if( buf8 == 0x2C )//Image Block
			{
				ImageDescriptor imageDesc = new ImageDescriptor( gd );
				GifDecoder.readImageDescriptor( imageDesc , br );
				if( gd.imageCount == gd.imageDescriptors.length ) gd.imageDescriptors = Arrays.copyOf( gd.imageDescriptors , gd.imageCount * 2 );
				gd.imageDescriptors[ gd.imageCount ] = imageDesc;
				gd.imageCount++;
				continue;
			}

			                                                         // Extension blocks differ only in their second byte,
			                                                         // so two bytes are peeked and rewound. buf16 holds a
			                                                         // signed byte, which is why labels above 0x7F are
			                                                         // compared against byte casts: (byte)0xF9 is -7.
			                                                         buf8 = br.readInt8();
			                                                        buf16 = br.readInt8();
			br.seek( -2 , 2 );
			if( buf8 != 0x21/*Extension Block*/ || buf16 != (byte)0xF9/*Graphic Control Extension*/ )
			{//GCE指定ではない
			}
			else
			{//GCE指定
				GraphicControlExtension grphCtrl = new GraphicControlExtension( gd );
				// All eight bytes are read before any check runs, so a malformed block has already
				// moved the reader past itself when it throws.
				grphCtrl.introducer                    = br.readInt8();
				grphCtrl.label                         = br.readInt8();
				grphCtrl.blockSize                     = br.readInt8();
				                                                         buf8 = br.readInt8();
				// In the packed byte, disposal is bits 2-4, reserved is bits 5-7, user input is
				// bit 1 and the transparency flag is bit 0.
				grphCtrl.disposalMethod           = (byte)( ( buf8 >> 2 ) & 0x07 );
				grphCtrl.reserved                 = (byte)( ( buf8 >> 5 ) & 0x07 );
				grphCtrl.userInputFlag            = (byte)( ( buf8 >> 1 ) & 0x01 );
				grphCtrl.transparentColorFlag     = (byte)( ( buf8 >> 0 ) & 0x01 );
				grphCtrl.delayTime                     = br.readInt16();
				grphCtrl.transparentIndex            = br.readInt8();
				grphCtrl.blockTerminator                = br.readInt8();
				if( grphCtrl.introducer    != 0x21 )
				{
					throw new RuntimeException( "Graphic Control Extensionではありません" );
				}
				if( grphCtrl.label         != (byte)0xF9 )
				{
					throw new RuntimeException( "Graphic Control Extensionではありません" );
				}
				if( grphCtrl.blockSize     != 0x04 )
				{
					throw new RuntimeException( "Graphic Control Extensionブロックサイズが不正です" );
				}
				if( gd.grphCtrlCount == gd.graphicControls.length ) gd.graphicControls = Arrays.copyOf( gd.graphicControls , gd.grphCtrlCount * 2 );
				gd.graphicControls[ gd.grphCtrlCount ] = grphCtrl;
				gd.grphCtrlCount++;
				continue;
			}

			                                                     buf8 = br.readInt8();
			                                                    buf16 = br.readInt8();
			br.seek( -2 , 2 );
			// A later comment block replaces an earlier one, so only the last is kept.
			if( buf8 == 0x21/*Extension Block*/ && buf16 == (byte)0xFE/*Comment Extension*/ )
			{
				gd.commentExtension = new CommentExtension( gd );
				GifDecoder.readCommentExtension( gd.commentExtension , br );
				continue;
			}

			                                                     buf8 = br.readInt8();
			                                                    buf16 = br.readInt8();
			br.seek( -2 , 2 );
			if( buf8 != 0x21/*Extension Block*/ || buf16 != 0x01/*Plain Text Extension*/ )
			{//指定ではない
			}
			else
			{//指定
				// The block is read only to move past it; it is not stored on gd.
				PlainTextExtension plainText = new PlainTextExtension( gd );
				GifDecoder.readPlainTextExtension( plainText , br );
				continue;
			}

			                                                     buf8 = br.readInt8();
			                                                    buf16 = br.readInt8();
			br.seek( -2 , 2 );
			// Any block reaching this point that is not an application extension aborts parsing,
			// including extension blocks with other labels.
			if( buf8 != 0x21/*Extension Block*/ || buf16 != (byte)0xFF/*Application Extension*/ )
			{
				throw new RuntimeException( "未知のブロックが検出されました" );
			}
			else
			{
				// As with comments, only the last application block survives.
				gd.appExtension = new AppExtension( gd );
				GifDecoder.readAppExtension( gd.appExtension , br );
				continue;
			}
		}

		//フレーム数の算出
		gd.frameCount = gd.imageCount ;

		//フレーム数が2フレーム以上の場合の補正
		if( gd.frameCount > 1 )
		{
			// With two or more frames and no application block in the stream, a default block is
			// built with the same header, identifier and auth code lengths that readAppExtension
			// expects.
			if( gd.appExtension == null )
			{
				gd.appExtension = new AppExtension( gd );
				gd.appExtension.introducer        = 0x21;
				gd.appExtension.label             = (byte)0xFF;
				gd.appExtension.blockSize         = 0x0B;
				gd.appExtension.appIdentifier     = new byte[8];
					gd.appExtension.appIdentifier[0] = 'N';
					gd.appExtension.appIdentifier[1] = 'E';
					gd.appExtension.appIdentifier[2] = 'T';
					gd.appExtension.appIdentifier[3] = 'S';
					gd.appExtension.appIdentifier[4] = 'C';
					gd.appExtension.appIdentifier[5] = 'A';
					gd.appExtension.appIdentifier[6] = 'P';
					gd.appExtension.appIdentifier[7] = 'E';
				gd.appExtension.authCode          = new byte[3];
					gd.appExtension.authCode[0]      = '2';
					gd.appExtension.authCode[1]      = '.';
					gd.appExtension.authCode[2]      = '0';
				// The four data bytes are a sub-block length of 3 followed by the three bytes it
				// counts.
				gd.appExtension.data              = new byte[4];
					gd.appExtension.data[0]          = 0x03;//Sub-block Block Size
					gd.appExtension.data[1]          = 0x01;
					gd.appExtension.data[2]          = 0x00;//loop
					gd.appExtension.data[3]          = 0x00;
			}
		}

		//Graphic Control Extensionが不足している場合の補正
		if( gd.imageCount != gd.grphCtrlCount )
		{
			if( gd.graphicControls != null )
			{
				gd.graphicControls[0]    = new GraphicControlExtension( gd );
				gd.graphicControls[0].introducer                = 0x21;
				gd.graphicControls[0].label                     = (byte)0xF9;
				gd.graphicControls[0].blockSize                 = 0x04;
				gd.graphicControls[0].reserved                  = 0;
				gd.graphicControls[0].disposalMethod            = 0;
				gd.graphicControls[0].userInputFlag             = 0;
				gd.graphicControls[0].transparentColorFlag      = 0;
				gd.graphicControls[0].delayTime                 = 0;
				gd.graphicControls[0].transparentIndex          = 0;
				gd.graphicControls[0].blockTerminator           = 0;
			}
		}
		return gd ;
	}


		/*****************************************************************************/
		/* GIFデータ 読み込み関数																			 */
		/*****************************************************************************/

		/**アプリケーション拡張ヘッダ読み込み**/
		private static void readAppExtension( AppExtension out , final StreamReader br )
		{
			//※アプリケーション拡張解析用の作業用変数
			byte   buf8n[];
			int    buf16u;

			//※アプリケーション拡張の読み込み
			out.introducer     = br.readInt8();
			out.label          = br.readInt8();
			out.blockSize      = br.readInt8();
			out.appIdentifier  = br.readBytes( 8 );
			out.authCode       = br.readBytes( 3 );
			while( true )
			{
				// Each sub-block starts with an unsigned length byte, so lengths up to 255 come
				// back positive, and a length of 0 ends the block. With no sub-blocks, data stays
				// null.
				buf16u = br.readUint8();
				if( buf16u == 0x00 )
				{
					break;
				}
				buf8n = br.readBytes( buf16u );
				out.data     = strcat( out.data     , buf8n );
			}

			if( out.introducer != 0x21 )
			{
				throw new RuntimeException( "Application Extensionではありません" );
			}
			if( out.label      != (byte)0xFF    )
			{
				throw new RuntimeException( "Application Extensionではありません" );
			}
			if( out.blockSize  != 0x0B    )
			{
				throw new RuntimeException( "Application Extensionブロックサイズが不正です" );
			}
		}
	/**文字拡張ヘッダ読み込み**/
	private static void readPlainTextExtension( PlainTextExtension out , final StreamReader br )
	{
			//※プレーンテキスト拡張解析用の作業用変数
			byte   buf8n[];
			int    buf16u;

			// The fixed part after the header is four 16-bit grid values and four single bytes, 12
			// bytes in all, which is the blockSize checked below.
			out.introducer            = br.readInt8();
			out.label                 = br.readInt8();
			out.blockSize             = br.readInt8();
			out.left                  = br.readInt16();
			out.top                   = br.readInt16();
			out.width                 = br.readInt16();
			out.height                = br.readInt16();
			out.cellWidth             = br.readInt8();
			out.cellHeight            = br.readInt8();
			out.foregroundIndex       = br.readInt8();
			out.backgroundIndex       = br.readInt8();
			// Text sub-blocks are joined the same way as application data, and text stays null
			// when the first length is 0.
			while( true )
			{
				buf16u = br.readUint8();
				if( buf16u == 0x00 )
				{
					break;
				}
				buf8n = br.readBytes( buf16u );
				out.text    = strcat( out.text    , buf8n );
			}

			if( out.introducer != 0x21 )
			{
				throw new RuntimeException( "Plain Text Extensionではありません" );
			}
			if( out.label      != 0x01    )
			{
				throw new RuntimeException( "Plain Text Extensionではありません" );
			}
			if( out.blockSize  != 0x0C    )
			{
				throw new RuntimeException( "Plain Text Extensionブロックサイズが不正です" );
			}
		}
	/**コメント拡張ヘッダ読み込み**/
	private static void readCommentExtension( CommentExtension out , final StreamReader br )
	{
			//※コメント拡張解析用の作業用変数
			byte   buf8n[];
			int    buf16u;

			// A comment block has no fixed part: sub-blocks follow the two header bytes directly.
			out.introducer            = br.readInt8();
			out.label                 = br.readInt8();
			while( true )
			{
				buf16u = br.readUint8();
				if( buf16u == 0x00 )
				{
					break;
				}
				buf8n = br.readBytes( buf16u );
				out.text    = strcat( out.text    , buf8n );
			}

			if( out.introducer != 0x21 )
			{
				throw new RuntimeException( "Comment Extensionではありません" );
			}
			if( out.label      != (byte)0xFE    )
			{
				throw new RuntimeException( "Comment Extensionではありません" );
			}
		}
	/**フレームヘッダ読み込み**/
	private static void readImageDescriptor( ImageDescriptor out , final StreamReader br )
	{
			//※読み込み用変数定義
			byte   buf8;
			byte   buf8n[];

			// Reads the 10-byte descriptor, the optional local table, the code-size byte and the
			// data sub-blocks, and only then checks the separator.
			out.separator  = br.readInt8();
			out.left      = br.readInt16();
			out.top           = br.readInt16();
			out.width         = br.readInt16();
			out.height       = br.readInt16();
			                                                         buf8 = br.readInt8();
			
			// In the packed byte, bit 7 is the local table flag, bit 6 interlace, bit 5 sort, bits
			// 3-4 reserved and bits 0-2 the table size.
			out.hasLocalColorTable        = (byte)( ( buf8 >> 7 ) & 0x01 );
			out.interlaced           = (byte)( ( buf8 >> 6 ) & 0x01 );
			out.sorted        = (byte)( ( buf8 >> 5 ) & 0x01 );
			out.reserved          = (byte)( ( buf8 >> 3 ) & 0x03 );
			out.tableSizeBits                   = (byte)( ( buf8 >> 0 ) & 0x07 );
			if( out.hasLocalColorTable== 1 )
			{
				out.localColorTable    = br.readBytes( ( 1 << ( out.tableSizeBits+1 ) ) * 3 );
			}
			else
			{
				out.localColorTable    = null ;
			}
			out.lzwMinCodeSize = br.readInt8();
			while( true )
			{
				                                                        // Here the length is read signed, so 200 arrives as
				                                                        // -56, and the &0xFF below restores 200. Only a true
				                                                        // 0 ends the loop.
				                                                        buf8 = br.readInt8();
				if( buf8 == 0 )
				{
					break;
				}
				buf8n                    = br.readBytes( ( (int)buf8 &0xFF ) );
				out.imageData           = strcat( out.imageData           , buf8n );
			}
			// The zero length byte that ended the loop is the block terminator, so it is recorded
			// as 0 instead of being read again.
			out.terminator = 0;

			if( out.separator  != 0x2C )
			{
				throw new RuntimeException( "Image Blockではありません" );
			}
			if( out.terminator  != 0x00)
			{
				throw new RuntimeException( "Image Blockの終端が不正です" );
			}
		}

	/*****************************************************************************/
	/* strcat																	 */
	/*****************************************************************************/
	private static byte[] strcat( final  byte s1[] , final  byte s2[] )
	{
		// Joins two arrays into a new one, treating null as empty: null plus 5 bytes gives a
		// 5-byte copy. A total length of 0 yields null, which is why fields built by repeated
		// calls stay null until a non-empty sub-block arrives.
		final  byte si1[] = s1 ;
		final  byte si2[] = s2 ;
		final  byte so [] ;

		int cnt1 , cnt2 ;

		if( si1 != null ){ cnt1 = si1.length ; }
		else             { cnt1 = 0          ; }
		if( si2 != null ){ cnt2 = si2.length ; }
		else             { cnt2 = 0          ; }

		int cnt = cnt1 + cnt2 ;
		if      ( cnt != 0 ){ so = new byte[ cnt ]; }
		else                { so = null; }

		int idx=0 ;
		if( si1 != null ){ System.arraycopy( si1 , 0 , so , idx , si1.length ); idx += si1.length ; }
		if( si2 != null ){ System.arraycopy( si2 , 0 , so , idx , si2.length ); }
		return so ;
	}





	//メソッド
	public final byte[] getComment()
	{
		byte array[] ;
		// Each call returns a fresh copy, so changes by the caller do not reach the stored bytes.
		// The result is null when the stream held no comment block.
		if( this.commentExtension == null )
		{
			array=null;
		}
		else
		{
			array=new byte[this.commentExtension.text.length];
			System.arraycopy( this.commentExtension.text , 0 , array , 0 , this.commentExtension.text.length );
		}
		return array ;
	}

}
