/*
 * Holds one image block as readImageDescriptor fills it. The packed byte after the four 16-bit
 * position and size values is split into the flag and table size fields.
 */
package app.image;

final
class ImageDescriptor
{
	/*----※イメージ記述子定義(1フレーム情報)※--------------------------------------------------------------------------*/
	 byte separator;			//0x2C                                                                    	//1
	 short left;			//  left                                                                                	//2
	 short top;				//  top                                                                           		//2
	 short width;			//  width                                                                     			//2
	 short height;			//  height                                                       				   	 	//2
	 byte hasLocalColorTable;		//  check flag                                                           			//<1>
	 byte interlaced;			//  interlace flag                                               				   	//<1>
	 byte sorted;			//  sort flag                                                                  			//<1>
	 byte reserved;			//  reserved                                                       			  			//<2>
	 byte tableSizeBits;		//  0( 2^(0+1)=2 ) .. 7( 2^(7+1)=256 )                     			//<3>
	 /**
	  * Null when hasLocalColorTable is 0; otherwise it holds 3*2^(tableSizeBits+1) bytes, e.g. 24
	  * bytes for size bits 2.
	  */
	 byte localColorTable[];	//3*2^(table-size+1)                                              			  			//nn
	 byte lzwMinCodeSize;		//1 .. 8                                                                 		  	//1
	 /**
	  * The data sub-block payloads joined without their length bytes; null when the first length
	  * read is 0.
	  */
	 byte imageData[];			//sub-blocks(img-data)                                 							  	//nn
	 /**
	  * Set to 0 by the reader once the zero length byte has ended the data.
	  */
	 byte terminator;			//0x00                                                                           	//1

	private GifDecoder decoder ;

	ImageDescriptor( GifDecoder decoder )
	{
		this.decoder = decoder ;
	}
}
