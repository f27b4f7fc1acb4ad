/*
 * Holds a comment extension block. text is its sub-block payloads joined by GifDecoder, and
 * getComment hands out a copy of it.
 */
package app.image;

final
class CommentExtension
{
	/*----※コメント拡張フィールド定義※---------------------------------------------------------------------------------*/
	 byte introducer;	/* Extension Block     */  //1
	 byte label;		/*                     */  //1
	 byte text[];		/* comments            */									//nn

	private GifDecoder decoder ;

	CommentExtension( GifDecoder decoder )
	{
		this.decoder = decoder ;
	}
}
