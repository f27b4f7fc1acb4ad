/*
 * Handles the OK and Cancel buttons of the text input overlay. OK passes code 0 with the typed
 * text to GameView, and Cancel passes code 1 with null. Either button then hides the soft keyboard
 * and removes the input field and both buttons from the layout.
 */
package app.roms.view;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.roms.AppRoot;

final class ButtonClickListener
	implements android.view.View.OnClickListener
{

    ButtonClickListener(GameView game)
    {
		// The byte argument is ignored.
		this(game, (byte)0);
    }

    private ButtonClickListener(GameView game, byte byte0)
    {
        this.game = game;
    }

    public final void onClick(View view)
    {
        if(view == null)
            return;
        if(view == game.okButton)
            GameView.setPendingText(0, game.textInput.getText().toString());
        else
        if(view == game.cancelButton)
            GameView.setPendingText(1, null);
        if(view == game.okButton || view == game.cancelButton)
        {
            ((InputMethodManager)((AppRoot)GameView.activity).getSystemService("input_method")).hideSoftInputFromWindow(game.textInput.getWindowToken(), 0);
			((AppRoot)GameView.activity).gameEngine.removeView(game.textInput);
			((AppRoot)GameView.activity).gameEngine.removeView(game.okButton);
			((AppRoot)GameView.activity).gameEngine.removeView(game.cancelButton);
        }
    }

    private GameView game;
}
