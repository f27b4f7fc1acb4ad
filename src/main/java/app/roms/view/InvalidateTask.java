/*
 * Posted by GameRenderer to redraw the overlay view on the handler's thread instead of the GL
 * thread.
 */
package app.roms.view;

//可重新绘制Overlay
final class InvalidateTask implements Runnable
{

    InvalidateTask(GameRenderer renderer)
    {
        this.renderer = renderer;
    }

    public final void run()
    {
        renderer.GameOverlayView.invalidate();
    }

    private GameRenderer renderer;
}
