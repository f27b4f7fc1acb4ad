/*
 * Keeps up to 256 colours as 0xAARRGGBB ints in a fixed 256-slot array, together with the count in
 * use. applyTransparency edits only the in-use entries.
 */
package app.image;

public final class Palette
{
	/*----※メンバ定義※-------------------------------------------------------------------------------------------------*/
	/**
	カラーパレットです.
	0xAARRGGBBの形式のint型を全256色分(1024byte)保持します.
	*/
	private int[] colors;

	/**
	カラーパレットの色数です.
	存在する32ビットの色の数が設定されます.
	*/
	private int size;




	/*----※メソッド定義※-----------------------------------------------------------------------------------------------*/
	/**
	カラーパレットを生成します.
	*/
	public Palette()
	{
		colors=new int[256];
		size=0;
	}

	/**
	カラーパレットを生成します.
	*/
	public Palette( int[] palette , int sz ) // 0xAARRGGBB : palette[],size
	{
		colors=new int[256];
		this.size=sz;
		int i ;
		for( i=0 ; i<sz ; i++ )
		{
			// Every supplied colour is made fully opaque; sz may not exceed 256 or palette.length.
			colors[i] = palette[i] | 0xFF000000 ;
		}
		for( ; i<256 ; i++ )
		{
			colors[i] = 0 ;
		}
	}

	/**
	カラーパレットに対し透過色を設定します.
	動的なカラーパレットに対し,透過色とのアルファチャネル成分の計算を行います.
	以前の値は失われる可能性があります.
	*/
	public final void applyTransparency( int alpha )
	{
		for( int i=0 ; i<size ; i++ )
		{
			// Only RGB is compared: with alpha 0x00FF00FF, entry 0xFFFF00FF becomes 0x00FF00FF,
			// and every other in-use entry becomes opaque, including one cleared by an earlier
			// call.
			if( ( colors[i] & 0x00FFFFFF ) == ( alpha & 0x00FFFFFF ) )
			{
				colors[i] &= 0x00FFFFFF ;
			}
			else
			{
				colors[i] |= 0xFF000000 ;
			}
		}
	}

	/**
	32ビットのカラーパレットを取得します.
	0xAARRGGBBの形式のint型全256色分のデータを返します.
	*/
	public final int[] getColors()
	{
		return colors ;
	}

	/**
	32ビットのカラーパレットの色数を取得します.
	存在する32ビットの色の数が返ります.
	*/
	public final int getSize()
	{
		return size;
	}

}
