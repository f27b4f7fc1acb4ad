package app.image;

/**
 * The GIF header and logical screen descriptor, shared by all frames.
 */
final
class ScreenDescriptor
{
	/*----※スクリーン記述子定義(全フレーム情報)※-----------------------------------------------------------------------*/
	 byte signature[];			// "GIF"                                       								//3
	 byte version[];			//  "87a" or "89a"                                  								//3
	 short width;				//  width                                        										//2
	 short height;				//  height                                       										//2
	 /**
	  * These four fields come from one packed byte: bit 7, bits 4-6, bit 3 and bits 0-2.
	  */
	 byte hasGlobalColorTable;		//  check flag                                      								//<1>
	 byte colorResolution;		//  color resolution                         								//<3>
	 byte sorted;				//  sort flag                                       								//<1>
	 byte tableSizeBits;		//  0( 2^(0+1)=2 ) .. 7( 2^(7+1)=256 )                             //<3>
	 byte backgroundColorIndex;//  0 .. 255              		 					//1
	 byte pixelAspectRatio;	//  pixel aspect ratio                   								//1
	 /**
	  * tableSizeBits 7 gives 256 colors, so 3 * 256 = 768 bytes. Null when hasGlobalColorTable is
	  * 0.
	  */
	 byte globalColorTable[];//3*2^(tableSizeBits+1)byte                      							//nn

	private GifDecoder decoder ;

	ScreenDescriptor( GifDecoder decoder )
	{
		this.decoder = decoder ;
	}
}
