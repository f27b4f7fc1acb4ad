package app.roms.engine.event.trade;

import app.roms.battle.ObjectFlags;
import app.roms.battle.SyncWorker;
import app.roms.battle.UiUtil;
import app.roms.battle.Unit2;
import app.roms.game.Game;
import app.roms.game.GameScene;
import app.roms.game.MenuButtons;
import app.roms.game.MessageBox;
import app.roms.render.Graphics;
import app.roms.view.GameView;

/**
 * Job change opened by the script word "jobchange": args[0] is the job that the player changes to.
 * After a confirmation the player's job is set (the field that param_JobId reads). update()
 * returns 1 once the change is done and acknowledged, and 2 when it is declined or there is no
 * player; the script reads it as system_ret.
 */
public final class JobChangeScene extends GameScene {
    private final int jobId;
    private int step = 0;

    public JobChangeScene(String[] args) {
        // A missing or non-numeric args[0] throws here, before the scene exists.
        jobId = Integer.parseInt(args[0]);
        MenuButtons.setLabels("", "");
    }

    @Override
    public final int update(ObjectFlags input) {
        // With no input nothing counts as released, so no button or tap can fire and update
        // returns 0.
        boolean released = false;
        int x = 0;
        int y = 0;
        if (input != null) {
            released = input.active;
            x = input.priority;
            y = input.zOrder;
        }
        // Looked up on every frame: if the player is gone at either step, the scene ends with 2
        // and the job stays as it is.
        Unit2 player = SyncWorker.currentSlotRecord();
        if (player == null) {
            return 2;
        }
        if (step == 0) {
            MenuButtons.setLabels("やめる", "転職する");
            MessageBox.showOne("転職しますか？");
            if (MenuButtons.hitTestButton(released, x, y, 1, Game.getViewOffset())) {
                Game.playSound(1);
                // The job is set when the change is confirmed, so it holds even if the result is
                // never tapped; step 1 keeps it from being set twice.
                player.setKind(jobId);
                step = 1;
            } else if (MenuButtons.hitTestButton(released, x, y, 0, Game.getViewOffset())) {
                Game.playSound(2);
                return 2;
            }
            return 0;
        }
        // Cleared so that no buttons show over the result, where any tap closes it.
        MenuButtons.setLabels("", "");
        MessageBox.showOne("転職しました。");
        // Any tap on the screen closes the result.
        if (UiUtil.isTouchInRect(released, x, y, 0, 0, GameView.getScreenWidth(), GameView.getScreenHeight())) {
            Game.playSound(1);
            return 1;
        }
        return 0;
    }

    @Override
    public final void draw(Graphics g) {
        String[] message;
        if (step == 0) {
            message = new String[] {"転職しますか？"};
        } else {
            message = new String[] {"転職しました。"};
        }
        // The last two arguments follow step: off for the question, on with 1 for the result.
        GameScene.player.drawMessage(g, GameView.getScreenWidth() / 2, GameView.getScreenHeight() / 2, message, false, 0, step != 0, step != 0 ? 1 : 0);
    }
}
