package app.roms.view;

/**
 * Runs on the GameView handler's thread and starts loading with the text carried by the task.
 */
final class PostTaskRunner implements Runnable
{
    //函数区
    PostTaskRunner(PostTask task)
    {
        this.task = task;
    }
    @Override
	public final void run()
    {
        task.game.startLoading(task.text);
    }
    private PostTask task;
}
