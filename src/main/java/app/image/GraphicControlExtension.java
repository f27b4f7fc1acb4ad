/*
 * Holds one 8-byte graphic control block as GifDecoder.parse reads it. The packed flags byte is
 * split into disposalMethod, reserved, userInputFlag and transparentColorFlag, and it is followed
 * by a 16-bit delay, the transparent index and the terminator.
 */
package app.image;

final
class GraphicControlExtension
{
	/*----※グラフィック制御拡張フィールド定義※-----------------------------------------------------------------------*/
	 byte introducer;			/* Extension Block     */							//1
	 byte label;				/*                     */							//1
	 byte blockSize;			/*                     */				   			//1
	 byte reserved;				//  reserved           							  	//<3>
	 byte disposalMethod;		//  0( 指定なし ) .. 3( 現状復帰 )            	//<3>
	 byte userInputFlag;		//  check flag            				   			//<1>
	 byte transparentColorFlag;	//  check flag           					  	 	//<1>
	 short delayTime;			//  delay time                    				//2
	 byte transparentIndex;	//  index(0..)              					  	//1
	 byte blockTerminator;		/*                     */		   					//1

	private GifDecoder decoder ;

	GraphicControlExtension( GifDecoder decoder )
	{
		this.decoder = decoder ;
	}
}
