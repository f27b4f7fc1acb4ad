package app.roms.view;

/**
 * Moves the text input's opening onto the handler of the given GameView, so its views are made
 * on that handler's thread.
 */
final class PostTask implements Runnable
{
    PostTask(GameView game, String text)
    {
        this.game = game;
        this.text = text;
    }
    @Override
	public final void run()
    {
        this.game.handler.post(new PostTaskRunner(this));
    }
    final GameView game;
    final String text;
}
