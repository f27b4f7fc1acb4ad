/*
 * Wraps an Android Bitmap with its size and a draw alpha. The bitmap is made blank, decoded from
 * bytes, or built from an int pixel array. The buffer and pixel-array paths also turn every opaque
 * pixel of the one key color into a fully transparent one. getGraphics lazily binds a cached
 * Graphics to a Canvas over the bitmap. release flushes that Graphics and recycles the bitmap,
 * after which getBitmap and getGraphics both return null.
 */
package app.roms.render;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import app.roms.io.BinaryBuffer;

//位图图像
public final class BitmapImage
{
	//辅助函数
	//创建
	public static BitmapImage create(int len, int wid)
	{
		return new BitmapImage(len,wid);
	}
	public static BitmapImage fromResource(BinaryBuffer buffer)
	{
		return new BitmapImage(buffer);
	}
	public static BitmapImage fromBytes(byte data[])
	{
		return new BitmapImage(data);
	}
	public static BitmapImage fromPixels(int pixels[], int len, int wid)
	{
		return new BitmapImage(pixels, len, wid);
	}
	//字段清空
	private void clearFields()
	{
		// Every constructor calls this first, so alpha starts at 0xff, which is fully opaque when
		// Graphics applies it to its paint, and the other fields start at zero, null or false.
		bitmap = null;
		width = 0;
		height = 0;
		alpha = 0xff;
		flags = 0;
		dirty = false;
	}
	//创建新的位图
	private BitmapImage(int len, int wid)
	{
		clearFields();
		// RGB_565 has no alpha channel, so a blank image is fully opaque; len is used as the width
		// and wid as the height.
		bitmap = Bitmap.createBitmap(len, wid, Bitmap.Config.RGB_565);
		width = len;
		height = wid;
	}
	private BitmapImage(BinaryBuffer buffer)
	{
		clearFields();
		try
		{
			Bitmap temp = BitmapFactory.decodeByteArray(buffer.getData(), 0, buffer.getSize());
			// The decoded bitmap is copied to a mutable ARGB_8888 bitmap because setPixels below
			// needs a mutable target with an alpha channel; the decoded original is then recycled.
			bitmap = temp.copy(Bitmap.Config.ARGB_8888, true);
			temp.recycle();
			int wid = bitmap.getWidth();
			int len = bitmap.getHeight();
			// Reads the whole image into a row-major array indexed y * wid + x; in a 16-wide
			// image, pixel (3, 2) sits at index 35.
			int pixels[] = new int[wid * len];
			bitmap.getPixels(pixels, 0, wid, 0, 0, wid, len);
			//将不透明的0x080000替换为全透明
			for(int y = 0; y < len; y++)
				for(int x = 0; x < wid; x++)
					if(pixels[y * wid + x] == 0xff080000)
						pixels[y * wid + x] = 0x80000;

			bitmap.setPixels(pixels, 0, wid, 0, 0, wid, len);
		}
		catch(Exception _ex)
		{
		}
		width = bitmap.getWidth();
		height = bitmap.getHeight();
	}
	private BitmapImage(byte data[])
	{
		clearFields();
		try
		{
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		catch(Exception _ex)
		{
		}
		width = bitmap.getWidth();
		height = bitmap.getHeight();
	}
	private BitmapImage(int pixels[], int width_, int height_)
	{
		clearFields();
		bitmap = Bitmap.createBitmap(pixels, width_, height_, Bitmap.Config.ARGB_8888);
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		// The size is read before the swap, and fixTransparency returns a new mutable copy, so the
		// first bitmap is recycled and replaced.
		Bitmap temp = fixTransparency(bitmap);
		bitmap.recycle();
		bitmap = temp;
	}
	private static Bitmap fixTransparency(Bitmap src)
	{
		Bitmap result = src.copy(Bitmap.Config.ARGB_8888, true);
		int width = src.getWidth();
		int height = src.getHeight();
		int pixels[] = new int[width * height];
		result.getPixels(pixels, 0, width, 0, 0, width, height);
		for(int y = 0; y < height; y++)
			for(int x = 0; x < width; x++)
				if(pixels[y * width + x] == 0xff080000)
					pixels[y * width + x] = 0x80000;

		result.setPixels(pixels, 0, width, 0, 0, width, height);
		return result;
	}
	//get
	public final Bitmap getBitmap()
	{
		return bitmap;
	}
	//获取绘制到该位图的Graphics
	public final Graphics getGraphics()
	{
        // Later calls return the same Graphics, so its color, font and offsets carry over between
        // callers until release.
        if(bitmap == null)
            return null;
        if(graphics != null)
            return graphics;
        Canvas canvas = new Canvas();
        canvas.setBitmap(bitmap);
        graphics = Graphics.create();
        graphics.draw(canvas);
        return graphics;
    }
	//释放Graphics和图片
    public final void release()
    {
        if (graphics!=null)
        {
            // update lets go of the Graphics' canvas before the bitmap under it is recycled.
            graphics.update();
            graphics = null;
        }
        if (bitmap!=null)
        {
            bitmap.recycle();
            bitmap = null;
        }
    }
	public final void markDirty()
    {
        dirty = true;
    }
	//变换方式
	public final void setFlags(int arg0)
	{
		flags = arg0;
	}
	//透明度
	public final void setAlpha(int paramInt)
	{
		alpha = paramInt;
	}
	//get
	public final int getWidth()
	{
		return width;
	}
	public final int getHeight()
	{
		return height;
	}
	public final int getAlpha()
	{
		return alpha;
	}
	private Graphics graphics;
	//属性区
	//位图、宽、高、透明
	private Bitmap bitmap;
	private int width;
	private int height;
	private int alpha;
	//变化标签
	private int flags;
	private boolean dirty;
}
