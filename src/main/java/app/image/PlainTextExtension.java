package app.image;

/**
 * Holds one Plain Text Extension. blockSize must be 12: four 16-bit grid values plus four single
 * bytes. text is the appended sub-block payloads, or null.
 */
final
class PlainTextExtension
{
	/*----※プレーンテキスト拡張フィールド定義※-------------------------------------------------------------------------*/
	 byte introducer;		/* Extension Block     */  //1
	 byte label;			/*                     */  //1
	 byte blockSize;													//1
	 short left;			/*  Text Grid Left Pos */											//2
	 short top;				/*  Text Grid Top Pos */												//2
	 short width;			/*  Text Grid Width */												//2
	 short height;			/*  Text Grid Height */												//2
	 byte cellWidth;		/*  Character Cell Width */				   							//1
	 byte cellHeight;		/*  Character Cell Height */											//1
	 byte foregroundIndex;	/*  Text Foreground Color Index */									//1
	 byte backgroundIndex;	/*  Text Background Color Index */				   					//1
	 byte text[];			//文字コード                                         				//nn

	private GifDecoder decoder ;

	PlainTextExtension( GifDecoder decoder )
	{
		this.decoder = decoder ;
	}
}
