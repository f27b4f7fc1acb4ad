/*
 * Draws 2D content onto an Android Canvas bound with draw(), and passes 3D setup to the scene
 * renderer fetched from GameView: perspective, viewport, view matrix, orthographic origin, and
 * mesh and model drawing. Colors are packed as RRGGBBAA ints by rgb and argb, then unpacked by
 * setColor into the paint. That paint holds the current color, alpha and text size for every 2D
 * call. Text metrics come from setFontSize. The source, destination and clip rectangles and the
 * four font paints are static, so all instances share them.
 */
package app.roms.render;

import app.model.GlRenderer;
import app.model.MeshBuffers;

import app.roms.scene.MatrixStack;
import app.roms.view.GameView;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;

public final class Graphics
{

    private Graphics()
    {
		//Graphics变量属性、画笔、以及字体大小等的初始化过渡
        resetState();
        engineBridge = GameView.getScene();
    }
    
    public final void draw(Canvas c)
    {
        // Rebinding to a canvas first wipes color, paint, offsets and font metrics, so callers
        // must set color and font again after each draw call.
        resetState();
        canvas = c;
        engineBridge = GameView.getScene();
    }

    public final void update()
    {
        //画布清空、画笔清空
        canvas = null;
        // The fresh paint drops the color and text size set earlier, and with the canvas let go,
        // 2D calls need another draw(...) before use.
        paint = new Paint();
    }
    public final void release()
    {
		//绘制当前网格
        if(GameView.activeMesh != null)
            setScene(GameView.activeMesh);
    }
    public final void reset()
    {
        // Keeps the current canvas but returns every other field to its initial state.
        Canvas c = canvas;
        draw(c);
    }
    public final void clear(int rgb)
    {
        if(canvas != null)
            canvas.drawColor(Color.rgb(rgb >> 24 & 255, rgb >> 16 & 255, rgb >> 8 & 255));
    }
    public final void setColorRgb(int r, int g, int b)
    {
        //rgb设置
        color = rgb(r, g, b);
        //画笔颜色
        paint.setColor(Color.rgb(r, g, b));
    }
    public final void setColorArgb(int r, int g, int b, int a)
    {
        //rgba设置
        color = argb(r, g, b, a);
        //画笔颜色
        paint.setColor(Color.argb(a, r, g, b));
    }

	//返回 rgba 颜色值（透明度为255）
    public static int rgb(int r, int g, int b)
    {
        // rgb(255, 0, 0) gives 0xFF0000FF. The low byte is alpha, unlike Android's ARGB order, so
        // values must pass through setColor rather than go straight to a Paint.
        return (r & 0xff) << 24 | (g & 0xff) << 16 | (b & 0xff) << 8 | 0xff;
    }
	//返回 rgba 颜色值
    public static int argb(int r, int g, int b, int a)
    {
        return (r & 0xff) << 24 | (g & 0xff) << 16 | (b & 0xff) << 8 | a & 0xff;
    }

	//初始化
    private void resetState()
    {
        //画布null
		canvas = null;
		//设置/获取
        offsetX = 0;
        offsetY = 0;
        color = 0;
		//画笔new
        paint = new Paint();
		//4种大小字体画笔区域的设置new
        for(int i = 0; i < fontPaints.length; i++)
            if(fontPaints[i] == null)
            {
                Paint paint1 = new Paint();
                // Only slots that are still null are filled, so the four static paints are built
                // by the first Graphics and shared afterwards; index i uses FONT_SIZES[i].
                paint1.setTextSize(FONT_SIZES[i]);
                paint1.setTypeface(Typeface.MONOSPACE);
                paint1.setAntiAlias(true);
                fontPaints[i] = paint1;
            }

		//字体大小和距离初始化
        fontIndex = 0;
        ascent = 0;
        descent = 0;
        lineHeight = 0;//字体间距
    }	
	//视图创建
	public static Graphics create()
	{
		return new Graphics();
	}
	//画笔字符串大小
	public final int measureText(String string)
	{
		return paint != null ? (int)paint.measureText(string) : 0;
	}
	//设置透视投影（角度转弧度）
	public final void setTransform(float arg0, float arg1, float arg2, int arg3, int arg4)
	{
		// The third argument is an angle in degrees turned into radians, so 90 gives about 1.571;
		// the aspect is arg3 / arg4 in float, so 640 and 480 give about 1.333.
		engineBridge.setPerspective(arg0,arg1,(float)Math.PI*arg2/180,
									(float)arg3/(float)arg4);		
	}
	//画笔颜色设置（rgba）
	public final void setColor(int arg0)
	{
		setColorArgb(arg0 >> 24 & 255,arg0 >> 16 & 255,arg0 >> 8 & 255,arg0 & 255);
	}
	//设置视口
	public final void startFade(int arg0, int arg1)
	{
		engineBridge.setViewport(0 + offsetX,0 + offsetY,arg0,arg1);
	}
	//深色勾边矩形
	public final void drawOutlinedRect(int arg0, int arg1, int arg2, int arg3, int arg4)
	{
		//width和height不能为0
        if(arg2 > 0 && arg3 > 0)
        {
            // Draws the outer frame in arg4, then a frame inset by one pixel on each side in the
            // previous color; (10, 10, 20, 8) gives an inner frame at (11, 11, 18, 6).
            int temp = color;
            setColor(arg4);
            drawRectOutline(arg0, arg1, arg2, arg3);//颜色为arg4
            setColor(temp);
            drawRectOutline(arg0 + 1, arg1 + 1, arg2 - 2, arg3 - 2);//颜色为temp
        }
	}
	//绘制整张图片
    public final void drawImage(BitmapImage image, int x, int y)
    {
        int width = image.getWidth();
        int height = image.getHeight();
		//变换方式0
		drawImageRegion(image, x, y, width, height, 0, 0, width, height);
    }
	//绘制图片的一部分
    public final void drawImageClip(BitmapImage image, int x, int y, int arg2, int arg3, int arg4,
				int arg5)
    {
		// Draws the source piece at (arg2, arg3) of size arg4 by arg5 at the same size, so nothing
		// is scaled.
		drawImageRegion(image, x, y, arg4, arg5, arg2, arg3, arg4, arg5);
    }
	//按翻转方式绘制图片的一部分
	public final void drawImageTransformed(BitmapImage image, int x, int y, int arg2, int arg3, int arg4,
				int arg5,int arg6)
	{
		// The flip mode holds only for this draw and is then cleared, so a mode left by
		// setFlipMode is also back to 0 afterwards.
		flipMode = arg6;
		drawImageClip(image, x + offsetX, y + offsetY, arg2, arg3, arg4, arg5);
		flipMode = 0;
	}
	//将源区域绘制到目标区域
    public final void drawImageRegion(BitmapImage gameImage, int dxx, int dyy, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7)
    {
        // arg2 and arg3 are the destination width and height, and arg4 to arg7 give the source
        // rectangle as x, y, w, h; a negative size skips the draw, while zero passes.
        if(arg2 >= 0 && arg3 >= 0 && arg6 >= 0 && arg7 >= 0)
        {
			float f1 = 1.0F,f2 = 1.0F;
			int defaultValue1 = 0;
			int defaultValue2 = 0;			
            //flipMode变换
			if(flipMode == 1)
            {
                f1 = -1F;
                defaultValue1 = arg2 + 0;
				defaultValue2 = 0;
            } else
            if(flipMode == 2)
            {
                f2 = -1F;
                defaultValue1 = 0; 
				defaultValue2 = arg3;
            } else
            if(flipMode == 3)
            {
				f1 = -1F;
				f2 = -1F;
				defaultValue1 = arg2 + 0;
				defaultValue2 = arg3;
            }
			//图片区域：且不作移动
            setRect(srcRect, arg4, arg5, arg6, arg7);
            //截取画面:放在位置 offsetX + x, offsetY + y 以及大小arg2,arg3
			setRect(dstRect, dxx + offsetX, dyy + offsetY, arg2, arg3);
			if(flipMode != 0)
			{
				//保存画布状态
				canvas.save();
				// Mirrors about the destination corner: move it to the origin, scale by -1, then
				// move back shifted by the width or height. With zero offset, mode 1, dxx 10 and
				// width 20, x maps to 40 - x, so the span 10..30 lands back on 30..10.
				tmpMatrix.reset();
				tmpMatrix.postTranslate(-dxx, -dyy);
				tmpMatrix.postScale(f1, f2);
				tmpMatrix.postTranslate(defaultValue1 + dxx, defaultValue2 + dyy);
				// setMatrix replaces the whole canvas matrix, which is why the canvas state is
				// saved before and restored after the draw.
				canvas.setMatrix(tmpMatrix);
			}
			//临时使用图片的透明度
            int a = paint.getAlpha();
            // The image's alpha replaces the paint alpha only for this bitmap, so shapes drawn
            // later keep their own alpha.
            paint.setAlpha(gameImage.getAlpha());
			canvas.drawBitmap(gameImage.getBitmap(), srcRect, dstRect, paint);
            paint.setAlpha(a);
			//恢复画布状态
			if(flipMode != 0)
			{
				canvas.restore();
			}
        }
    }
	//文字
	public final void drawText(String text,int x,int y)
	{
		// Flag 1 sets neither a centre bit nor a right or bottom bit, so plain text is left- and
		// top-aligned.
		drawTextStyled(text, x, y, 1, 0, 0);
	}
	//文字(对齐)
	public final void drawTextAligned(String text, int x, int y, int arg2)
	{
		drawTextStyled(text, x, y, arg2, 0, 0);
	}
	//文字(阴影)
	public final void drawTextOutlined(String text, int x, int y, int arg2, int arg3)
	{
		drawTextStyled(text, x, y, 1, arg2, arg3);
	}
	//文字排版
	public final void drawTextStyled(String text, int x, int y, int arg2, int arg3, int arg4)
	{
		//该字符串不空  
		if(text != null)
		{
			//水平对齐：2居中，4右对齐
			if((arg2 & 2) > 0)
				x -= measureText(text) / 2;
			else
			if((arg2 & 4) > 0)
				x -= measureText(text);
			//垂直对齐：0x10居中，0x20底部
			if((arg2 & 0x10) > 0)
				y -= lineHeight / 2;
			else
			if((arg2 & 0x20) > 0)
				y -= lineHeight;
			//升序 = -f.ascent()
			y += ascent;
			//坐标
			x += offsetX;
			// The offset is added after alignment. Before that, y was moved down by the ascent
			// because Canvas.drawText places text on its baseline. With arg2 = 2 and 40-pixel-wide
			// text, x = 100 becomes 80, then offsetX is added.
			y += offsetY;
			//无效果
			if(arg3 == 0)
			{
				// Effects 5 and 1 keep the main text at (x, y), with arg4 copies below or
				// down-right. Effects 2, 3 and 4 draw the main text at (x + 1, y + 1) so the arg4
				// copies can surround it.
				canvas.drawText(text,x,y,paint); 
			}
			else
				//立体
			if(arg3 == 5)
			{
				//原色
				int c = color;
				// setColor updates both the stored color and the paint, so the saved value c
				// restores the main color after the outline pass.
				setColor(arg4);
				canvas.drawText(text,x + 1,y + 1,paint);
				setColor(c);
				canvas.drawText(text,x,y,paint);
			}
			else
			//深色勾边
			if(arg3 == 1)
			{
				int c = color;
				setColor(arg4);
				canvas.drawText(text,x,y + 1,paint);
				canvas.drawText(text,x + 1,y + 1,paint);
				setColor(c);
				canvas.drawText(text,x,y,paint);
			}
			else
			//勾边
			if(arg3 == 2)
			{
				int c = color;
				setColor(arg4);
				canvas.drawText(text,x,y + 1,paint);
				canvas.drawText(text,x + 1,y,paint);
				setColor(c);
				canvas.drawText(text,x + 1,y + 1,paint);
			}
			else
			//四边勾边
			if(arg3 == 3)
			{
				int c = color;
				setColor(arg4);
				canvas.drawText(text,x + 1,y,paint);
				canvas.drawText(text,x + 2,y + 1,paint);
				canvas.drawText(text,x + 1,y + 2,paint);
				canvas.drawText(text,x,y + 1,paint);
				setColor(c);
				canvas.drawText(text,x + 1,y + 1,paint);
			}
			else
			//八方向勾边
			if(arg3 == 4)
			{
				int c = color;
				setColor(arg4);
				// The eight copies fill every cell of the 3 by 3 block around (x + 1, y + 1)
				// except its centre.
				canvas.drawText(text,x + 1,y,paint);
				canvas.drawText(text,x + 2,y,paint);
				canvas.drawText(text,x + 2,y + 1,paint);
				canvas.drawText(text,x + 2,y + 2,paint);
				canvas.drawText(text,x + 1,y + 2,paint);
				canvas.drawText(text,x,y + 2,paint);
				canvas.drawText(text,x,y + 1,paint);
				canvas.drawText(text,x,y,paint);
				setColor(c);
				canvas.drawText(text,x + 1,y + 1,paint);
			}
		}
	}

	//获取文字字符串大小
	public static int measureWithFont(int arg0, String arg1)
	{
		// Uses a throwaway paint with the same typeface and size as font index arg0, so it needs
		// no instance and ignores the current paint; arg0 must be 0 to 3.
		Paint p = new Paint();
		p.setTextSize(FONT_SIZES[arg0]);
		p.setTypeface(Typeface.MONOSPACE);
		p.setAntiAlias(true);
		return (int)p.measureText(arg1);
	}
	//设置字体大小
	public final void setFontSize(int arg0)
	{
		//字体大小记录
		fontIndex = arg0;
		// Text size is set before the metrics are read because ascent, descent and spacing depend
		// on it; ascent is negated because Paint reports it as negative.
		paint.setTextSize(FONT_SIZES[arg0]);
		ascent = -(int)paint.ascent();//升序
		descent = (int)paint.descent();//降序
		lineHeight = (int)paint.getFontSpacing();//字体间距
		//等宽、抗锯齿
		paint.setTypeface(Typeface.MONOSPACE);
		paint.setAntiAlias(true);
	}
	//获取字体行距
	public static int getFontHeight(int size)
	{
		// Reads the shared font paints, which are filled only when a Graphics is constructed or
		// reset, so at least one instance must exist first.
		return (int)fontPaints[size].getFontSpacing();
	}
	//设置视图矩阵
	public final void setSpriteSet(MatrixStack matrixStack)
	{
		spriteSet = matrixStack;
		// The stack is kept, and its matrix values go to the renderer as the view matrix straight
		// away.
		engineBridge.setViewMatrix(matrixStack.matrix.values);
	}	
    //恢复画布（与setClip配对）
	public final void updateFade()
	{
		// Pops the save made by setClip, so calls must pair one to one.
		canvas.restore();
	}
	//取字体行距
	public final int isFadeActive()
	{
		// Returns the line spacing from the last setFontSize, which is 0 before any call.
		return paint == null ? 0 : lineHeight;
	}
	//绘制网格
	public static void setScene(MeshBuffers gameMesh)
	{
		GameView.getScene().drawPrimitive(gameMesh);
	}
	//绘制模型
	public static void setMapSource(TileMap gameMap, MatrixStack stack)
	{
		// A null stack draws the model with a null matrix.
		GameView.getScene().drawModel(gameMap.data,stack == null ? null : stack.matrix.values);
	}
	public final void setOrigin(int x, int y)
	{
		engineBridge.setOrtho(x, y);
	}
	//改变翻转
	public final void setFlipMode(int mode)
	{
		flipMode = mode;
	}
	//从偏移
    public final void drawLine(int x1, int y1, int x2, int y2)
    {
        canvas.drawLine(x1 + offsetX, y1 + offsetY, x2 + offsetX, y2 + offsetY, paint);
    }
	//填充矩形
	public final void fillRect(int x, int y, int w, int h)
	{
		if(w > 0 && h > 0)
		{
			// Unlike setClip, fillRect and drawRectOutline shift by the current offset.
			setRect(clipRect, offsetX + x, offsetY + y, w, h);
			canvas.drawRect(clipRect, paint);
		}
	}
	//矩形边框
	public final void drawRectOutline(int x, int y, int w, int h)
	{
		if(w > 0 && h > 0)
		{
			setRect(clipRect, offsetX + x, offsetY + y, w, h);
			// The paint switches to stroke only for this rectangle and goes back to fill, which
			// fillRect and text drawing rely on.
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(clipRect, paint);
			paint.setStyle(Paint.Style.FILL);
		}
	}
	//保存画布并裁剪（不加偏移），需调用updateFade恢复
	public final void setClip(int x, int y, int w, int h)
	{
		// The coordinates are used as given, without offsetX or offsetY, and the new clip narrows
		// any clip already in force.
		canvas.save(2);
		Region.Op op = Region.Op.INTERSECT;
		setRect(clipRect, x, y, w, h);
		canvas.clipRect(clipRect, op);
	}

    private static void setRect(Rect rect, int x, int y, int w, int h)
    {
        // Turns (x, y, width, height) into the left, top, right and bottom edges that Rect
        // expects; (5, 5, 10, 4) becomes 5, 5, 15, 9.
        rect.set(x, y, x + w, y + h);
    }
	private static float[] FONT_SIZES = {
			24F, 32F, 48F, 60F//字体大小
		};
        //4种大小的字体画笔区域
		private static Paint fontPaints[] = new Paint[4];
	private Matrix tmpMatrix = new Matrix();
	private Matrix matrix = new Matrix();
    //翻转方式 0-3
	private int flipMode = 0;
	private Paint paint = new Paint();
    public Canvas canvas;
    private int lineHeight;//字体间距
	//注意：图像变换才用到srcRect和dstRect
	private static Rect srcRect = new Rect();
    private static Rect dstRect = new Rect();
	private static Rect clipRect = new Rect();
    private float srcPoints[] = new float[6];
    private float dstPoints[] = new float[6];
    private int vertexColors[] = new int[6];
    private int fontIndex;//字体大小
	//当前颜色
	private int color;
	public static final int BLUE;
    public static final int BLACK;
    public static final int RED;
    public static final int WHITE;
	
    private int ascent;//升序
    private int descent;//降序
    private int offsetX;
    private int offsetY;
    private GlRenderer engineBridge;
    public MatrixStack spriteSet = new MatrixStack();

    static 
    {
        // Stored in RRGGBBAA form for setColor; BLUE is 0x003399FF.
        BLACK = rgb(0, 0, 0);
        WHITE = rgb(255, 255, 255);
        RED = rgb(255, 0, 0);
        BLUE = rgb(0, 51, 153);
    }
}
