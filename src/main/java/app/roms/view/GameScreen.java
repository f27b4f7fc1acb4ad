/*
 * Runs the frame clock on its Handler thread. scheduleRedraw posts the first message. Each handled
 * message requests a GL render, redraws the overlay when the render thread is not doing so, and
 * posts the next message framerate milliseconds later. The static volatile flags are shared with
 * GameRenderer and OverlayView across the UI and GL threads; reset restores them before a restart.
 */
package app.roms.view;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsoluteLayout;

//继承Handler
public final class GameScreen extends Handler
{
	//函数区
	public GameScreen(Activity activity, GameView innerView)
	{
		//空检查
		if(activity==null)
			throw new NullPointerException();
		if(innerView==null)
			throw new NullPointerException();
		//游戏场
		innerRenderer = innerView;
		//帧率
		framerate = 33;
		//视图布局
		GameLayout = new AbsoluteLayout(activity);
		//视图气泡
		overlayView = new OverlayView(activity,innerView);
		app.roms.game.Ui.view = overlayView;
		//opengl封装对象
		glSurfaceView = new GameSurfaceView(activity,innerView,overlayView);
		//添加视图
		GameLayout.addView(glSurfaceView);
		GameLayout.addView(overlayView);
		//显示
		activity.setContentView(GameLayout);
	}
	static public void reset()
	{
		overlayOnRenderThread = false;
		drawn = true;
		stopping = false;
		finished = false;
	}
	public final void addView(View v)
	{
		GameLayout.addView(v);
	}
	public final void useIdleDelay()
	{
		// 100 ms between messages gives about 10 per second, against about 30 at the default 33
		// ms.
		framerate = 100;
	}
	public final void removeView(View v)
	{
		GameLayout.removeView(v);
	}
	//发送消息
	public final void scheduleRedraw()
	{
		sendMessageDelayed(obtainMessage(0),framerate);
	}
	public final void pauseAndWait()
	{
		// A zero framerate stops handleMessage from rescheduling, and the forced render lets
		// onDrawFrame see stopping and set finished; the wait gives up after 1000 one-millisecond
		// sleeps.
		framerate = 0;
		//终止过渡
		stopping = true;
		//进入opengl响应，为流程作准备
		glSurfaceView.requestRender();
		for(int i = 0;!finished;)
		{
			//停顿
			try
			{
				Thread.sleep(1L);
			}
			catch(InterruptedException _ex)
			{
			}
			if(++i>=1000)
				break;
		}
    }
	//处理消息(来自上方发送消息的消息处理过渡)
	//游戏场景、速度等过渡
	@Override
	public final void handleMessage(Message msg)
	{
		if(!stopping)//ps:游戏没停止过渡
		{
			try
			{
				//opengl响应刷新
				glSurfaceView.requestRender();
				//覆盖层不由渲染线程刷新时在此刷新
				if(!overlayOnRenderThread)
					overlayView.invalidate();
				//帧率设置
				if(framerate>0)
					sendMessageDelayed(obtainMessage(0),framerate);
			}
			catch(Throwable ex)
			{
				ex.printStackTrace();
			}
		}
	}
	//常量区
	//覆盖层改由渲染线程刷新
	public static volatile boolean overlayOnRenderThread = false;
	//覆盖层已绘制完成
	public static volatile boolean drawn = true;
	//请求停止
	public static volatile boolean stopping = false;
	//已停止
	public static volatile boolean finished = false;
	//变量区
	//执行速度
	private int framerate;
	//游戏场
	private GameView innerRenderer;
	//展示容器
	private AbsoluteLayout GameLayout;
	//游戏本身界面
	private GameSurfaceView glSurfaceView;
	//自定义气泡
	private OverlayView overlayView;
}
