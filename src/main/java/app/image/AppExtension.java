/*
 * Holds one application extension block. GifDecoder.parse fills it from the stream, or with fixed
 * default bytes when several images arrive without one. data is the sub-block payloads joined
 * together.
 */
package app.image;

final
class AppExtension
{
	/*----※アプリケーション拡張フィールド定義※-------------------------------------------------------------------------*/
	 byte introducer;	/* Extension Block   */  //1
	 byte label;		/*                   */  //1
	 byte blockSize;											// identifier=blockSize+authentication code
	 byte appIdentifier[];												//8
	 byte authCode[];	/* Auth code         */														//3
	 byte data[];		/* Data              */												//nn

	private GifDecoder decoder ;

	AppExtension( GifDecoder decoder )
	{
		this.decoder = decoder ;
	}
}
