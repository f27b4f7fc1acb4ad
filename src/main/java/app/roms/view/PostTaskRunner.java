package app.roms.view;

/**
 * Runs on the GameView handler's thread and opens the text input with the text carried by the
 * task.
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
        GameView.showTextInput(task.game, task.text);
    }
    private PostTask task;
}
