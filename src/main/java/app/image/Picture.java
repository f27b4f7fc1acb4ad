package app.image;

/**
透過や半透明を持つ2次元で出来た背景を表現するインターフェイスです。
*/
public interface Picture
{
	/**
	画素の横幅を得ます.
	*/
	public int getWidth();

	/**
	画素の縦幅を得ます.
	*/
	public int getHeight();

	/**
	横方向のオフセットを得ます.
	*/
	public int getOffsetX();
}
