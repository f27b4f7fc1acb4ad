/*
 * Drives each GL frame in step with the overlay. It waits for the overlay to finish drawing,
 * advances the game and takes a snapshot, then clears the flag so the next frame waits again. When
 * a stop is requested, it pauses the game, drops GL resources and sets GameScreen.finished, which
 * ends the wait in GameScreen.pauseAndWait.
 */
package app.roms.view;

import android.opengl.GLSurfaceView;
import android.os.Handler;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

//具体实现
public final class GameRenderer implements GLSurfaceView.Renderer
{
	public GameRenderer(GameView game, OverlayView overlayView)
	{
		if(game==null)
			throw new NullPointerException();
		//游戏场景
		GameEngine = game;
		//覆盖
		GameOverlayView = overlayView;
	}
	@Override
	public final void onDrawFrame(GL10 gl)
	{
		//游戏场景循环
		if(!GameScreen.finished)
		{
			try
			{
				if(!GameScreen.stopping)
				{
					int delay = 0;
					// Polls every millisecond for the overlay's drawn flag and gives up after 300
					// tries, roughly 300 ms, so a stalled overlay cannot freeze rendering; a stop
					// seen while waiting is handled at once.
					while(!GameScreen.drawn)
					{
						if(GameScreen.stopping)//游戏停止过渡
						{
							stepEngine();
							return;
						}
						try
						{
							Thread.sleep(1);
						}
						catch(InterruptedException e)
						{}
						if(++delay>=300)
							break;
					}
					//刷新帧
					GameEngine.updateFrame();
					//准备快照
					GameEngine.prepareSnapshot();
					//刷新画面
					GameScreen.drawn = false;
					//由渲染线程触发Overlay重绘
					if(GameScreen.overlayOnRenderThread)
						//循环线程
						MainHandler.post(new InvalidateTask(this));
				}
				else//游戏停止过渡
					stepEngine();
			}
			catch(Throwable e)
			{
				e.printStackTrace();
			}
		}
	}

	//设置大小
	@Override
	public final void onSurfaceChanged(GL10 gl, int width, int height)
	{
		try
		{
			//表面已初始化过则先释放
			if(GameScreenFinish)
				GameEngine.onSurfaceLost();
			//设置大小过渡
			GameEngine.onSurfaceChanged(gl,width,height);
			//表示准备就绪
			GameScreenFinish = true;
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
	}
	@Override
	public final void onSurfaceCreated(GL10 gl, EGLConfig config)
	{}
	
	//停止游戏
	private final void stepEngine()
	{
		try
		{
			//游戏场景、界面、线程等暂停
			GameEngine.onPause();
			//游戏停止过渡
			GameEngine.onSurfaceLost();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		//标记已停止
		GameScreen.finished = true;
	}

	//覆盖
	OverlayView GameOverlayView;
	//游戏场景
	private GameView GameEngine;
	//循环线程
	private Handler MainHandler = new Handler();
	//表面是否已初始化
	private boolean GameScreenFinish;
}
