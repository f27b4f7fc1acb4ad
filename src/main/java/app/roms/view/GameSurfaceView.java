/*
 * Hosts the GL surface with a GameRenderer and renders only on request, so GameScreen's message
 * loop sets the frame rate.
 */
package app.roms.view;

import android.content.Context;
import android.opengl.GLSurfaceView;

//Opengl对象
public final class GameSurfaceView extends GLSurfaceView
{
	//函数区
	public GameSurfaceView(Context context, GameView game, OverlayView overlay)
	{
		super(context);
		//游戏场景
		if(game==null)
			throw new NullPointerException();
		//设置渲染器
		setRenderer(new GameRenderer(game,overlay));
		//可由requestRender请求刷新->onDrawFrame
		setRenderMode(0);
	}
}
