package app.roms.engine.event.trade;

import app.roms.battle.ObjectFlags;
import app.roms.battle.ScriptRunner;
import app.roms.game.Game;
import app.roms.game.GameScene;
import app.roms.game.MenuButtons;
import app.roms.game.MessageBox;
import app.roms.render.Graphics;
import app.roms.view.GameView;

/**
 * Quest offer opened by the script word "quest": args[0] is the quest number and args[1] the quest
 * flag that taking the quest turns on. update() returns 1 when the quest is taken and 2 when it is
 * declined; the script reads it as system_ret.
 */
public final class QuestScene extends GameScene {
    private final int questNo;
    private final int flagNo;

    public QuestScene(String[] args) {
        questNo = Integer.parseInt(args[0]);
        // Without args[1] the flag number is 0; a non-numeric value throws here.
        flagNo = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        MenuButtons.setLabels("", "");
    }

    @Override
    public final int update(ObjectFlags input) {
        boolean released = false;
        int x = 0;
        int y = 0;
        if (input != null) {
            released = input.active;
            x = input.priority;
            y = input.zOrder;
        }
        // The labels and the question are set again on every frame while the offer is open.
        MenuButtons.setLabels("やめる", "受ける");
        MessageBox.showOne("クエストを受けますか？");
        // Taking is tested before declining, so one release ends the scene at most once.
        if (MenuButtons.hitTestButton(released, x, y, 1, Game.getViewOffset())) {
            Game.playSound(1);
            // The flag is sent before 1 is returned, so a script that reads system_ret 1 finds the
            // quest already taken.
            ScriptRunner.sendQuestFlag(questNo, flagNo, true);
            return 1;
        }
        if (MenuButtons.hitTestButton(released, x, y, 0, Game.getViewOffset())) {
            Game.playSound(2);
            return 2;
        }
        return 0;
    }

    @Override
    public final void draw(Graphics g) {
        // For quest 12 the first line reads "クエスト No.12".
        String[] message = {"クエスト No." + questNo, "を受けますか？"};
        GameScene.player.drawMessage(g, GameView.getScreenWidth() / 2, GameView.getScreenHeight() / 2, message, false, 0, false, 0);
    }
}
