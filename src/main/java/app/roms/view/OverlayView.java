/*
 * Draws the game's 2D layer through GameView.draw, then sets GameScreen.drawn, which releases the
 * GL thread waiting in onDrawFrame; if drawing throws, the error is printed and the flag stays
 * unset.
 */
package app.roms.view;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

//Overlay绘图板
public final class OverlayView extends View
{
	//函数区
	//游戏场
	public OverlayView(Context context, GameView screen)
	{
		super(context);
		//游戏场
		if(screen==null)
			throw new NullPointerException();
		Screen = screen;
	}
	//响应绘制
	@Override
	public final void onDraw(Canvas canvas)
	{
		try
		{
			//绘制
			Screen.draw(canvas);
			GameScreen.drawn = true;
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
		}
	}
	//变量区
	//游戏场
	private GameView Screen;
}
