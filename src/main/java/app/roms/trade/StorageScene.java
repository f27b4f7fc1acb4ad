/*
 * Runs a storage or cart screen. On entry it starts a server sync and polls it for up to 45
 * seconds. Once the player reports ready, rebuildList sorts the storage slots into four category
 * tabs, and the input handlers step state through the list, action menu, quantity picker, request
 * wait and result screens. The draw methods read the same fields (state, phase, tabIndex,
 * itemIndex, resultCode, actionResult), so each frame's update decides what draw shows. checkStock
 * and checkDeposit check a request before it is sent and return 1 or a negative code, which is
 * then shown as a message. The static helpers below handle the storage-extension prompts and share
 * the static lastChoice, selectionChanged and confirmMode between their input and draw sides.
 */
package app.roms.trade;

import app.roms.battle.Bounds;
import app.roms.battle.Item;
import app.roms.battle.ObjectFlags;
import app.roms.battle.SyncWorker;
import app.roms.battle.UiUtil;
import app.roms.battle.Unit2;
import app.roms.resource.ResourceLoader;
import app.roms.game.Game;
import app.roms.game.GameScene;
import app.roms.game.GameState;
import app.roms.game.MenuButtons;
import app.roms.game.MessageBox;
import app.roms.render.BitmapImage;
import app.roms.render.Graphics;
import app.roms.view.GameView;

/**
 * Storage scene with two flows chosen by mode. Mode 1 lists storage or cart contents by tab so
 * items can be withdrawn, sorted or discarded. Mode 0 picks an item from the inventory panel to
 * deposit. Each flow is a state machine driven by state, and update returns 1 to leave the
 * scene and 0 to stay.
 */
public final class StorageScene extends GameScene {

    // 0 = 預ける, 1 = 引き出す
    private int mode;
    /**
     * Must be 0 or 1. It indexes the two-element menuActions, the storageIds table in
     * currentStorage and the title array in drawHeader, and it chooses which sync startWait
     * begins.
     */
    private int storageType; // 0 = 倉庫, 1 = カート

    /**
     * Step of whichever flow mode picks. The same number means different screens in the two flows:
     * 2 is the withdraw quantity picker in mode 1 but the deposit action menu in mode 0.
     */
    private int state = 0;
    /**
     * Row within the current tab's candidate list, not a storage slot number;
     * candidateIndexes[tabIndex][itemIndex] turns it into the slot.
     */
    private int itemIndex = 0;
    /**
     * First visible list row. rebuildList clamps it for four visible rows, and it is reset to 0
     * whenever the tab changes.
     */
    private int scrollOffset = 0;
    /**
     * A held press that moves the highlight sets this to false. The next press then only sets it
     * back to true instead of selecting, so a row that was just moved to needs a further press on
     * the same row to be chosen.
     */
    private boolean firstPage = true;
    /**
     * Count to withdraw. It is set to 1 each time a row is picked, then changed in the quantity
     * picker only to values checkStock accepts, or wrapped back to 1.
     */
    private int quantity = 0;

    // カテゴリー別の候補リスト
    private int[][] candidateCodes = new int[4][600];
    /**
     * Storage slot numbers, kept parallel to candidateCodes: entry k of a tab is the slot whose
     * item id is candidateCodes[tab][k]. sortByWeight swaps both arrays together to keep that
     * pairing.
     */
    private int[][] candidateIndexes = new int[4][600];
    /**
     * Number of valid entries per tab. Entries past the count are zeroed by rebuildList and must
     * not be read.
     */
    private int[] candidateCounts = new int[4];
    /**
     * Current tab, 0..3. onExit resets it to 0, and the deposit flow forces it to 0 before its
     * sync.
     */
    private int tabIndex = 0;

    /**
     * Substate of state 0: 0 starts the sync, 2 waits for the player to be ready, and -1 means the
     * 45-second wait ran out.
     */
    private int phase;
    /**
     * Wall-clock milliseconds when startWait fired; phase 2 compares against it for the 45000 ms
     * limit.
     */
    private long startTime;
    /**
     * Set when a storage row's slot index is not below Game.state.getPremiumBonusTime(). While it
     * is set, the list takes no input except dismissing the notice that drawStorageModes shows.
     */
    private boolean waitingNotice;

    // 選択状態
    private int selectedRow = 0;
    /**
     * True only in a frame where a held press moved selectedRow. The action menu clears it at the
     * start of every update, and draw uses it to decide whether to paint the highlight bar.
     */
    private boolean selectionMoved;

    // 確認対象のスロット/数量
    private int targetItem = 0;
    /**
     * Deposit count for inventory slot targetItem. It starts at 1 and the picker in state 3
     * changes it only to values checkDeposit accepts.
     */
    private int targetQuantity = 0;
    /**
     * Item id captured when the slot is picked; state 2 uses it to choose between the stackable
     * path and the single-item path.
     */
    private int targetCode = 0;

    /**
     * Highlighted row of the deposit action menu. Rows 0 and 1 act, and any other row returns to
     * the picker.
     */
    private int subIndex = 0;
    private boolean highlightActive;

    /**
     * Set when row 1 is chosen in the deposit menu. State 4 then also calls resetSlot after a
     * successful request.
     */
    private boolean transferring = false;

    /**
     * Counts frames after the dialog returns code 1. The first such frame resets the UI and the
     * next one publishes the result, so success is shown one frame after the reset.
     */
    private int waitTicks = 0;
    /**
     * checkDeposit result for the final amount. It stays 0 until state 4 has run the check, and
     * drawBackupMode draws nothing in state 4 while it is 0.
     */
    private int lastResult = 0;
    /**
     * 0 (back) means no result yet and hides the buttons. 1 (forward) means success, and negative
     * values come from checkDeposit or the server dialog code.
     */
    private int actionResult;
    /**
     * Set by drawBackupMode once a result message has been drawn. State 4 only accepts dismissal
     * after that, so every result is visible for at least one frame.
     */
    private boolean resultShown;
    /**
     * Guards state 4 so the deposit check and sendStore run once per request. Every path into
     * state 4 clears it first.
     */
    private boolean requestSent;
    /**
     * Outcome in the withdraw flow: 0 is pending, a positive value is the dialog code, -1 means no
     * usable code, and other negatives come from checkStock.
     */
    private int resultCode;

    // YES/NO ダイアログ用
    private static boolean selectionChanged;
    /**
     * Static choice index (0 or 1) shared by handleConfirm, handleMenuStep and the draw helpers.
     * Each decision resets it to 1, so the next dialog starts with index 1 highlighted.
     */
    private static int lastChoice = 1;
    /**
     * Page of handleMenuStep: 0 is the first notice page and 1 is the yes/no page. drawSlotStatus
     * picks its text from the same value, so the two must be called for the same dialog.
     */
    private static int confirmMode = 0;

    /**
     * argv[0] selects the flow and argv[1] selects storage (0) or cart (1). If mode is outside
     * 0..1, the constructor returns early and storageType stays 0. update then always returns
     * 0 and draw draws nothing.
     */
    public StorageScene(int argc, String argv[]) {
        if (argc > 0) {
            // Integer.parseInt throws NumberFormatException if the argument is not a decimal
            // integer, so callers must pass numeric strings.
            mode = Integer.parseInt(argv[0]);
            if (mode < 0 || mode >= 2) return;
            storageType = 0;
            if (argc > 1) {
                storageType = Integer.parseInt(argv[1]);
            }
        }
    }

    // =========================
    // メインループ
    // =========================

    @Override
    public final int update(ObjectFlags input) {
        // Mode 1 is the list-and-withdraw flow and mode 0 is the inventory deposit flow. Only the
        // deposit flow clears player.dialogTimer, and only on the frame it reports leaving.
        if (mode == 1) return handleStorageInput(input);
        if (mode == 0) {
            int result = handleBackupInput(input);
            if (result == 1) GameScene.player.dialogTimer = 0;
            return result;
        }
        return 0;
    }

    @Override
    public final void onExit() {
        // Only the list position is reset. state and phase keep their values, so a reused instance
        // would resume where it left off rather than re-running the sync.
        tabIndex = 0;
        itemIndex = 0;
        scrollOffset = 0;

        GameScene.player.resetUi();
    }

    @Override
    public final void draw(Graphics g) {
        if (mode == 1) {
            drawStorageModes(g);
            return;
        }
        if (mode == 0) {
            drawBackupMode(g);
        }
    }

    /**
     * Returns 1 to leave the scene and 0 to stay. input.active is a press, input.hidden a held
     * press, input.solid the press used for tabs and the quantity boxes, and priority and zOrder
     * are the tap x and y. Each case copies only the fields it needs, and a null input leaves them
     * all false or 0 so no hit test fires.
     */
    private int handleStorageInput(ObjectFlags input) {
        boolean flag = false;
        int handle = 0;
        boolean deviceDown = false;
        boolean buttonHeld = false;
        boolean buttonPressed = false;
        int tapX = 0;
        int tapY = 0;
        switch (state) {
        case 0: 
            if (input != null) {
                deviceDown = input.active;
                tapX = input.priority;
                tapY = input.zOrder;
            }
            int screenWidth = GameView.getScreenWidth();
            int screenHeight = GameView.getScreenHeight();

            // Runs only in the first frame so the sync request is sent once. Phase 2 then polls
            // until ready or timeout.
            if (phase == 0) {
                startWait();
                phase = 2;
            } else if (phase == 2) {
                MessageBox.showOne("\u3057\u3070\u3089\u304f\u304a\u5f85\u3061\u304f\u3060\u3055\u3044");
                // Elapsed time since startWait. After 45000 ms it switches to the error phase,
                // which drawStorageModes shows as a communication error.
                if ((int) (System.currentTimeMillis() - startTime) > 45000) {
                    phase = -1;
                } else if (GameScene.player.isReady()) {
                    rebuildList();
                    state = 1;
                }
            } else if (phase == -1) {
                MessageBox.showOne("\u3057\u3070\u3089\u304f\u304a\u5f85\u3061\u304f\u3060\u3055\u3044");
                // In the error phase any hit on the center choice leaves the scene, because
                // nothing can be listed without the sync.
                flag = UiUtil.hitTestChoices(deviceDown, tapX, tapY, 3, null, screenWidth / 2, screenHeight / 2) >= 0;
                if (flag) {
                    Game.playSound(2);
                    waitingNotice = false;
                    return 1;
                }
            }
            break;

        case 1: 
            if (input != null) {
                buttonHeld = input.hidden;
                deviceDown = input.active;
                buttonPressed = input.solid;
                tapX = input.priority;
                tapY = input.zOrder;
            }

            screenWidth = GameView.getScreenWidth();
            screenHeight = GameView.getScreenHeight();

            // While the notice is up, a center tap clears it and the rest of the list input is
            // skipped for that frame.
            if (waitingNotice) {
                flag = UiUtil.hitTestChoices(deviceDown, tapX, tapY, 5, null, screenWidth / 2, screenHeight / 2) >= 0;
                if (flag) waitingNotice = false;
                break;
            }
            {
                MenuButtons.setLabels("\u623b\u308b", "\uff79\uff9e\uff70\uff91\u623b");
                int previousTab = tabIndex;
                tabIndex = UiUtil.pickTab(buttonPressed, tapX, tapY, tabIndex, 4, 3);
                // Switching tabs resets row and scroll, because the old itemIndex may be past the
                // new tab's count and drawBase indexes with it.
                if (previousTab != tabIndex) {
                    itemIndex = 0;
                    scrollOffset = 0;
                }
                // Both menu buttons leave the scene directly from the list.
                if (MenuButtons.hitTestButton(deviceDown, tapX, tapY, 0, Game.getViewOffset())
                        || MenuButtons.hitTestButton(deviceDown, tapX, tapY, 1, Game.getViewOffset())) {
                    Game.playSound(2);
                    return 1;
                }
                // An empty tab has nothing to scroll or pick, so only tab and button input work on
                // it.
                if (candidateCounts[tabIndex] <= 0) break;
                int candidateCount = candidateCounts[tabIndex];
                // UiUtil.scrollPair is a shared in/out pair: scrollList reads offset and row from
                // it and writes the new values back only when it reports a scroll.
                UiUtil.scrollPair[0] = scrollOffset;
                UiUtil.scrollPair[1] = itemIndex;
                flag = false;
                if (GameScene.player.scrollList(UiUtil.scrollPair, candidateCount)) {
                    scrollOffset = UiUtil.scrollPair[0];
                    itemIndex = UiUtil.scrollPair[1];
                } else if (deviceDown) {
                    if (!firstPage) {
                        firstPage = true;
                    } else {
                        // A press selects only the row that is already highlighted; a press on
                        // another row does nothing, since rows are moved with a held press.
                        handle = UiUtil.hitListRow(deviceDown, tapX, tapY, scrollOffset, candidateCount, 3);
                        flag = handle >= 0 && handle == itemIndex;
                    }
                } else if (buttonHeld) {
                    handle = UiUtil.hitListRow(buttonHeld, tapX, tapY, scrollOffset, candidateCount, 3);
                    if (handle >= 0 && itemIndex != handle) {
                        itemIndex = handle;
                        firstPage = false;
                        Game.playSound(4);
                    }
                }
                if (!flag) break;
                selectedRow = 0;
                Game.playSound(1);
                quantity = 1;
                // In storage, rows whose slot index is at or above
                // Game.state.getPremiumBonusTime() cannot be acted on. If that value is 300, slot
                // 299 opens the action menu while slot 300 raises waitingNotice.
                if (storageType == 0) {
                    if (candidateIndexes[tabIndex][itemIndex] < Game.state.getPremiumBonusTime()) {
                        state = 3;
                    } else {
                        waitingNotice = true;
                    }
                    break;
                }
                // Cart rows have no slot limit and always open the action menu.
                if (storageType == 1) {
                    state = 3;
                }
            }
            break;

        case 2: 
            if (input != null) {
                deviceDown = input.active;
                buttonPressed = input.solid;
                tapX = input.priority;
                tapY = input.zOrder;
            }
            MenuButtons.setLabels("\u623b\u308b", "\uff79\uff9e\uff70\uff91\u623b");
            MessageBox.showOne("\u9078\u629e\u4e2d\u306e\uff71\uff72\uff83\uff91\u3092\u5009\u5eab\u304b\u3089\u53d6\u308a\u51fa\u3057\u307e\u3059");

            // Upper box raises the count if checkStock accepts one more, and otherwise wraps to 1.
            // With 3 in stock and quantity 3, checkStock(id, 4) fails, so quantity becomes 1.
            if (hitTest(buttonPressed, tapX, tapY) > 0) {
                Item item = selectedItem();

                if (item != null) {
                    if (checkStock(item.getItemId(), quantity + 1) == 1) {
                        quantity++;
                    } else {
                        quantity = 1;
                    }
                }
                Game.playSound(4);
                break;
            }
            // Lower box lowers the count, and at 1 it wraps upward to the largest count checkStock
            // accepts, capped at 999. With 5 in stock and enough weight room, the loop climbs from
            // 1 to 5.
            if (hitTest(buttonPressed, tapX, tapY) < 0) {
                Item item = selectedItem();
                if (item != null) {
                    if (quantity > 1) {
                        quantity--;
                    } else {
                        for (int step = 0; step < 999 && 999 > quantity
                                && checkStock(item.getItemId(), quantity + 1) == 1; step++) {
                            quantity++;
                        }
                    }
                }
                Game.playSound(4);
                break;
            }
            // Button 0 goes back to the action menu rather than the list; button 1 leaves the
            // scene.
            if (MenuButtons.hitTestButton(deviceDown, tapX, tapY, 0, Game.getViewOffset())) {
                Game.playSound(2);
                state = 3;
                break;
            }

            if (MenuButtons.hitTestButton(deviceDown, tapX, tapY, 1, Game.getViewOffset())) {
                Game.playSound(2);
                return 1;
            }
            // A tap in the middle band of the quantity box confirms. confirmSelection sends the
            // request or records the error, and state 4 shows the outcome.
            if (!isInBox(deviceDown, tapX, tapY)) break;
            Game.playSound(1);
            confirmSelection();
            state = 4;
            break;

        case 3: 
            if (input != null) {
                buttonHeld = input.hidden;
                deviceDown = input.active;
                tapX = input.priority;
                tapY = input.zOrder;
            }
            MenuButtons.setLabels("\u623b\u308b", "\uff79\uff9e\uff70\uff91\u623b");

            boolean chosen = false;
            // Cleared each frame so the highlight shows only while a held press keeps moving it.
            selectionMoved = false;
            // Same two-step pattern as the list: a held press moves selectedRow, and a press
            // confirms only if it lands on the row already highlighted.
            if (deviceDown) {
                handle = showActionMenu(deviceDown, tapX, tapY);
                if (handle >= 0) {
                    chosen = handle == selectedRow;
                }
            } else if (buttonHeld) {
                handle = showActionMenu(buttonHeld, tapX, tapY);
                if (handle >= 0) {
                    selectedRow = handle;
                    selectionMoved = true;
                }
            }
            MessageBox.showOne("\u52d5\u4f5c\u3092\u9078\u629e\u3057\u3066\u304f\u3060\u3055\u3044");

            if (chosen) {
                // menuActions turns the on-screen row into an action code. Storage rows are 0, 1,
                // 2 and cart rows are 3, 4, 2, so action 2 cancels in both.
                int action = menuActions[storageType][selectedRow];
                Game.playSound(1);
                // Stackable items go to the quantity picker. Single items skip it and are
                // confirmed at once with quantity 1.
                if (action == 0) {
                    Item item = selectedItem();
                    if (item != null) {
                        if (Item.isStackable(item.getItemId())) {
                            state = 2;
                        } else {
                            confirmSelection();
                            state = 4;
                        }
                    }
                    break;
                }
                if (action == 1) {
                    // Sorts every tab, not only the visible one. itemIndex is not moved, so the
                    // same row may show a different item afterwards.
                    sortByWeight(candidateCodes[0], candidateIndexes[0], candidateCounts[0]);
                    sortByWeight(candidateCodes[1], candidateIndexes[1], candidateCounts[1]);
                    sortByWeight(candidateCodes[2], candidateIndexes[2], candidateCounts[2]);
                    sortByWeight(candidateCodes[3], candidateIndexes[3], candidateCounts[3]);
                    state = 5;
                    break;
                }
                if (action == 2) {
                    state = 1;
                    break;
                }
                if (action == 3) {
                    Item item = selectedItem();
                    if (item != null) {
                        if (Item.isStackable(item.getItemId())) {
                            state = 2;
                        } else {
                            confirmSelection();
                            state = 4;
                        }
                    }
                    break;
                }
                // Item kind 1 sends a move request for the slot with its attack value and waits in
                // state 4 with resultCode pending. Any other kind stores the kind with
                // setAlarmTick and goes to state 6.
                if (action == 4) {
                    Item item = selectedItem();
                    if (item != null) {
                        int category = Unit2.getItemKind(item);
                        if (category == 1) {
                            resultCode = 0;
                            GameScene.player.closeDialog();
                            item = selectedItem();
                            GameScene.game.sendMove(candidateIndexes[tabIndex][itemIndex], item.getAttackValue());
                            state = 4;
                        } else {
                            Game.state.setAlarmTick(category);
                            state = 6;
                        }
                    }
                }
                break;
            }
            if (MenuButtons.hitTestButton(deviceDown, tapX, tapY, 0, Game.getViewOffset())) {
                Game.playSound(2);
                state = 1;
                break;
            }

            if (MenuButtons.hitTestButton(deviceDown, tapX, tapY, 1, Game.getViewOffset())) {
                Game.playSound(2);
                return 1;
            }
            break;

        case 4: 
            if (input != null) {
                deviceDown = input.active;
                tapX = input.priority;
                tapY = input.zOrder;
            }
            screenWidth = GameView.getScreenWidth();
            screenHeight = GameView.getScreenHeight();
            MessageBox.showOne("\u9078\u629e\u4e2d\u306e\uff71\uff72\uff83\uff91\u3092\u5009\u5eab\u304b\u3089\u53d6\u308a\u51fa\u3057\u307e\u3059");
            if (GameScene.player.isDialogDone()) {
                // resultCode 0 means a request is pending. The first frame after the dialog is
                // done stores a positive code and rebuilds the list, or stores -1. After that the
                // code is not read again, and a checkStock error recorded earlier is kept as it
                // is.
                if (resultCode == 0) {
                    int code = GameScene.player.getDialogCode();
                    if (code > 0) {
                        resultCode = code;
                        rebuildList();
                    } else {
                        resultCode = -1;
                    }
                }
                MenuButtons.setLabels("\u623b\u308b", "\uff79\uff9e\uff70\uff91\u623b");
                // A center tap or button 0 dismisses the result, rebuilds the list and returns to
                // it. Button 1 leaves the scene.
                flag = UiUtil.hitTestChoices(deviceDown, tapX, tapY, 3, null, screenWidth / 2, screenHeight / 2) >= 0;
                if (!flag && !MenuButtons.hitTestButton(deviceDown, tapX, tapY, 0, Game.getViewOffset())) {
                    if (MenuButtons.hitTestButton(deviceDown, tapX, tapY, 1, Game.getViewOffset())) {
                        Game.playSound(2);
                        return 1;
                    }
                    break;
                }
                Game.playSound(1);
                rebuildList();
                state = 1;
                break;
            }
            // While waiting, the button labels are blanked and no input is read.
            MenuButtons.setLabels("", "");
            break;

        case 5: 
            if (input != null) {
                deviceDown = input.active;
                tapX = input.priority;
                tapY = input.zOrder;
            }
            screenWidth = GameView.getScreenWidth();
            screenHeight = GameView.getScreenHeight();
            // The sort notice is dismissed by a center tap or button 0, which return to the list;
            // button 1 leaves.
            flag = UiUtil.hitTestChoices(deviceDown, tapX, tapY, 3, null, screenWidth / 2, screenHeight / 2) >= 0;
            if (!flag && !MenuButtons.hitTestButton(deviceDown, tapX, tapY, 0, Game.getViewOffset())) {
                if (MenuButtons.hitTestButton(deviceDown, tapX, tapY, 1, Game.getViewOffset())) {
                    Game.playSound(2);
                    return 1;
                }
                break;
            }
            Game.playSound(1);
            state = 1;
            break;

        case 6: 
            if (input != null) {
                deviceDown = input.active;
                tapX = input.priority;
                tapY = input.zOrder;
            }
            screenWidth = GameView.getScreenWidth();
            screenHeight = GameView.getScreenHeight();
            // Every exit from state 6 except button 1 returns to the action menu.
            flag = UiUtil.hitTestChoices(deviceDown, tapX, tapY, 3, null, screenWidth / 2, screenHeight / 2) >= 0;
            if (flag) {
                Game.playSound(1);
                state = 3;
                break;
            }
            if (MenuButtons.hitTestButton(deviceDown, tapX, tapY, 0, Game.getViewOffset())) {
                Game.playSound(2);
                state = 3;
                break;
            }

            if (MenuButtons.hitTestButton(deviceDown, tapX, tapY, 1, Game.getViewOffset())) {
                Game.playSound(2);
                return 1;
            }
            break;
        }
        return 0;
    }

    /**
     * Draws by the same state numbers as handleStorageInput. Most states draw the list via
     * drawBase, with a dim overlay when a popup is on top.
     */
    private void drawStorageModes(Graphics g) {
        switch (state) {
        case 0: 
            int scrx = GameView.getScreenWidth();
            int scry = GameView.getScreenHeight();
            if (phase == 2) {
                String[] lines = {"しばらくお待ちください"};
                GameScene.player.drawMessage(g, scrx / 2, scry / 2, lines, false, 0, false, 0);
            } else if (phase == -1) {
                String[] lines = {"通信エラーです。"};
                GameScene.player.drawMessage(g, scrx / 2, scry / 2, lines, 3, false, 0, true, 1);
            }
            break;

        case 1: 
            scrx = GameView.getScreenWidth();
            scry = GameView.getScreenHeight();
            drawBase(g, waitingNotice);

            if (waitingNotice) {
                String[] lines = {"このアイテムは、拡張領域内に", "保管されているため",
                        "現在操作できません。", "再度倉庫を拡張すると", "操作が可能になります。"};
                GameScene.player.drawMessage(g, scrx / 2, scry / 2, lines, false, 0, true, 1);
            }
            break;

        case 2: 
            drawBase(g, true);
            drawActionConfirm(g, quantity, 0);
            break;

        case 3: 
            scrx = GameView.getScreenWidth();
            scry = GameView.getScreenHeight();
            drawBase(g, true);

            // Panel size and top (center - 68) match showActionMenu, so the 48-pixel highlight
            // rows line up with the rows it hit-tests.
            int[] size = {276, 156};
            int[] pos = {scrx / 2 - size[0] / 2, scry / 2 - 68};
            UiUtil.fillPanel(g, pos[0] + 2, pos[1], size[0] - 4, size[1], UiUtil.panelColor);
            if (selectionMoved) {
                g.setColorRgb(189, 253, 237);
                g.fillRect(pos[0], pos[1] + 6 + selectedRow * 48, size[0], 48);
            }
            UiUtil.drawFrame(g, pos[0], pos[1], size[0], size[1], 1);

            String[] actionLabels = {"倉庫から出す", "並びを整える", "キャンセル", "ｶｰﾄから出す", "ｶｰﾄから捨てる"};
            int[][] colors = {{UiUtil.textColor, UiUtil.textOutlineColor}, {Graphics.rgb(255, 204, 0), Graphics.rgb(102, 0, 0)}};
            for (int row = 0; row < menuActions[storageType].length; row++) {
                int action = menuActions[storageType][row];
                // This local shadows the field. It only chooses the normal or highlighted color
                // pair for the row.
                int state = (selectionMoved && selectedRow == row) ? 1 : 0;
                g.setColor(colors[state][0]);
                // (row * 24 + 8) * 2 works out to top + 16 + 48 * row; row 1 is drawn at top + 64.
                g.drawTextStyled(actionLabels[action], scrx / 2, (row * 24 + 8) * 2 + pos[1], 2, 3, colors[state][1]);
            }
            break;

        case 4: 
            scrx = GameView.getScreenWidth();
            scry = GameView.getScreenHeight();
            drawBase(g, true);

            // resultCode 0 shows the wait message. 1 shows a success line chosen by the action, -2
            // and -3 share the over-limit message, and any other value shows the failure message.
            if (resultCode == 0) {
                String[] lines = {"しばらくお待ちください"};
                GameScene.player.drawMessage(g, scrx / 2, scry / 2, lines, false, 0, false, 0);
            } else {
                if (resultCode == 1) {
                    int action = menuActions[storageType][selectedRow];

                    if (action == 0) {
                        String[] lines = {"倉庫からアイテムを", "取り出しました。"};
                        GameScene.player.drawMessage(g, scrx / 2, scry / 2, lines, 3, false, 0, true, 0);
                    } else if (action == 3) {
                        String[] lines = {"カートからアイテムを", "取り出しました。"};
                        GameScene.player.drawMessage(g, scrx / 2, scry / 2, lines, 3, false, 0, true, 0);
                    } else if (action == 4) {
                        String[] lines = {"カートからアイテムを", "捨てました。"};
                        GameScene.player.drawMessage(g, scrx / 2, scry / 2, lines, 3, false, 0, true, 0);
                    }
                    return;
                }

                if (resultCode == -2) {
                    String[] lines = {"所持数制限・もしくは重量を", "オーバーしています。"};
                    GameScene.player.drawMessage(g, scrx / 2, scry / 2, lines, 3, false, 0, true, 1);
                } else if (resultCode == -3) {
                    String[] lines = {"所持数制限・もしくは重量を", "オーバーしています。"};
                    GameScene.player.drawMessage(g, scrx / 2, scry / 2, lines, 3, false, 0, true, 1);
                } else {
                    String[] lines = {"処理に失敗しました。"};
                    GameScene.player.drawMessage(g, scrx / 2, scry / 2, lines, 3, false, 0, true, 1);
                }
            }
            break;

        case 5: 
            drawBase(g, true);
            scrx = GameView.getScreenWidth();
            scry = GameView.getScreenHeight();
            String[] lines = {"アイテムの並びを整えました。"};
            GameScene.player.drawMessage(g, scrx / 2, scry / 2, lines, 3, false, 0, true, 0);
            break;

        case 6: 
            drawBase(g, true);
            scrx = GameView.getScreenWidth();
            scry = GameView.getScreenHeight();
            int[] draw = {scrx / 2, scry / 2};
            GameScene.player.drawCursor(g, draw);
            break;
        }
    }

    /**
     * Outer index is storageType. The values index the label arrays in drawStorageModes and
     * showActionMenu, which must keep the same order.
     */
    private static final int[][] menuActions = {{0, 1, 2}, {3, 4, 2}};

    /**
     * Maps storageType to the storage id used with GameState: 0 (storage) gives 3 and 1 (cart)
     * gives 1.
     */
    private int currentStorage() {
        int[] storageIds = {3, 1};
        return storageIds[storageType];
    }

    /**
     * Only n == 2 clears listInitialized, which lets sendItemRequest send again, and returns 1;
     * any other n returns 5 and changes nothing.
     */
    public static int resetSelection(int n) {
        if (n != 2) return 5;
        listInitialized = false;
        return 1;
    }

    /**
     * Set by sendItemRequest after it sends; cleared only by resetSelection(2).
     */
    private static boolean listInitialized = false;

    /**
     * useCount is the first value from Item.getVisualFrames. If getPremiumBonusTime() is exactly
     * 0x1e, it records an event for the slot and returns 0x17. Otherwise it returns 8 when the
     * value is at least useCount + 0x1e, and 9 when not. With useCount 50, 80 gives 8 and 60 gives
     * 9.
     */
    public static int checkItemUse(int itemId, int slotIndex) {
        int useCount = Item.getVisualFrames(itemId)[0];
        if (Game.state.getPremiumBonusTime() == 0x1e) {
            Game.state.addEventFor(slotIndex);
            return 0x17;
        }
        if (Game.state.getPremiumBonusTime() >= useCount + 0x1e) {
            return 8;
        }
        return 9;
    }

    /**
     * Applies a used storage extension item: eventData[0] extra slots for eventData[1] days. The
     * item id is kept as the extension in use, which drawUseOrDiscard names.
     */
    public static void expandStorage(int[] eventData, int itemId) {
        // A one-element eventData gives 0 days, so the expiry equals the current time.
        int days = eventData.length > 1 ? eventData[1] : 0;
        // Expiry is in whole seconds since the epoch held in an int: 30 days adds 30 * 86400 =
        // 2592000.
        int now = (int) (System.currentTimeMillis() / 1000L);
        int[] params = new int[5];
        params[0] = itemId;
        Game.state.setPremium(eventData[0], now + days * 86400, 1, params);
    }

    // 一度だけ要求を送る
    public static void sendItemRequest(int[] target, int value) {
        // target[0] and target[1] are passed through unchanged as the first two arguments of
        // sendCommand.
        int first = target[0];
        int second = target[1];
        // Sends at most once until resetSelection(2) clears the flag, so calling this every frame
        // is harmless.
        if (!listInitialized) {
            GameScene.player.clearResponse();
            int[] params = new int[5];
            params[0] = value;
            GameScene.game.sendCommand(first, second, params);
            listInitialized = true;
        }
    }

    /**
     * Deposit flow, returning 1 to leave and 0 to stay. State 1 picks an inventory slot, 2 is the
     * action menu, 3 the quantity picker, 4 the request and result, and 5 the sort notice.
     */
    private int handleBackupInput(ObjectFlags input) {
        boolean deviceFlag = false;
        boolean buttonFlag = false;
        boolean buttonFlag2 = false;
        int btnX = 0;
        int btnY = 0;
        switch (state) {
        case 0: 
            if (input != null) {
                deviceFlag = input.active;
                btnX = input.priority;
                btnY = input.zOrder;
            }
            int screenWidth = GameView.getScreenWidth();
            int screenHeight = GameView.getScreenHeight();
            MenuButtons.setLabels("", "");

            if (phase == 0) {
                // Forces the first tab before the sync, since this flow draws the inventory picker
                // rather than the tabs.
                tabIndex = 0;
                startWait();
                phase = 2;
            } else if (phase == 2) {
                MessageBox.showOne("\u3057\u3070\u3089\u304f\u304a\u5f85\u3061\u304f\u3060\u3055\u3044");
                if ((int) (System.currentTimeMillis() - startTime) > 45000) {
                    phase = -1;
                } else {
                    if (!GameScene.player.isReady()) {
                        phase = 2;
                    } else {
                        rebuildList();
                        // Resets the player UI before entering the picker, so the picker starts
                        // fresh.
                        GameScene.player.resetUi();
                        state = 1;
                    }
                }
            } else if (phase == -1) {
                MessageBox.showOne("\u3057\u3070\u3089\u304f\u304a\u5f85\u3061\u304f\u3060\u3055\u3044");
                if (UiUtil.hitTestChoices(deviceFlag, btnX, btnY, 3, null, screenWidth / 2, screenHeight / 2) >= 0) {
                    Game.playSound(2);
                    return 1;
                }
            }
            break;

        case 1: 
            if (input != null) {
                deviceFlag = input.active;
                btnX = input.priority;
                btnY = input.zOrder;
            }
            MenuButtons.setLabels("\u623b\u308b", "\uff79\uff9e\uff70\uff91\u623b");

            boolean picked = false;
            // updateItemPicker reports a pick through the static UiUtil.itemPicked. The flag is
            // consumed here so the same pick is not handled twice.
            GameScene.player.updateItemPicker(input, true, 6);
            if (UiUtil.itemPicked) {
                UiUtil.itemPicked = false;
                picked = true;
            }
            if (picked) {
                // Only slots whose item has a positive getAttackValue() are taken; that value also
                // caps the deposit amount in checkDeposit.
                int selIndex = GameScene.player.getPickedSlot();
                Item slot = Game.state.getItem(selIndex);
                if (slot != null && slot.getAttackValue() > 0) {
                    subIndex = 0;
                    targetItem = selIndex;
                    targetCode = Game.state.getItem(targetItem).getItemId();
                    targetQuantity = 1;
                    state = 2;
                }
            } else if (MenuButtons.hitTestButton(deviceFlag, btnX, btnY, 0, Game.getViewOffset())
                    || MenuButtons.hitTestButton(deviceFlag, btnX, btnY, 1, Game.getViewOffset())) {
                Game.playSound(2);
                return 1;
            }
            break;

        case 2: 
            if (input != null) {
                buttonFlag = input.hidden;
                deviceFlag = input.active;
                btnX = input.priority;
                btnY = input.zOrder;
            }
            MenuButtons.setLabels("\u623b\u308b", "\uff79\uff9e\uff70\uff91\u623b");
            MessageBox.showOne("\u52d5\u4f5c\u3092\u9078\u629e\u3057\u3066\u304f\u3060\u3055\u3044");
            highlightActive = false;
            boolean confirmed = false;
            if (deviceFlag) {
                int nextIndex = showPlaceMenu(deviceFlag, btnX, btnY);
                if (nextIndex >= 0) {
                    confirmed = nextIndex == subIndex;
                }
            } else if (buttonFlag) {
                int nextIndex = showPlaceMenu(buttonFlag, btnX, btnY);
                if (nextIndex >= 0) {
                    subIndex = nextIndex;
                    highlightActive = true;
                }
            }

            // Single items go straight to state 4, where checkDeposit runs on quantity 1.
            // Stackable items first run checkDeposit with 1: if that passes the picker opens, and
            // otherwise state 4 repeats the failing check and shows its code.
            if (!Item.isStackable(targetCode)) {
                if (confirmed) {
                    Game.playSound(1);
                    if (subIndex == 0) {
                        requestSent = false;
                        actionResult = 0;
                        lastResult = 0;
                        resultShown = false;
                        state = 4;
                    } else if (subIndex == 1) {
                        // Row 1 resets the slot, marks transferring and shows the sort notice in
                        // state 5.
                        GameScene.player.resetSlot();
                        transferring = true;
                        state = 5;
                    } else {
                        state = 1;
                    }
                }
            } else if (confirmed) {
                Game.playSound(1);
                if (subIndex == 0) {
                    requestSent = false;
                    actionResult = 0;
                    lastResult = 0;
                    resultShown = false;
                    if (checkDeposit(targetItem, targetQuantity) == 1) {
                        state = 3;
                        // Clears any pick left from the picker so it is not taken as a new pick
                        // when the flow returns to state 1.
                        UiUtil.itemPicked = false;
                    } else {
                        state = 4;
                    }
                } else if (subIndex == 1) {
                    GameScene.player.resetSlot();
                    transferring = true;
                    state = 5;
                } else {
                    state = 1;
                }
            }

            // These button tests still run in a frame where a choice was just confirmed. Button 0
            // returns to the picker and button 1 leaves.
            if (MenuButtons.hitTestButton(deviceFlag, btnX, btnY, 0, Game.getViewOffset())) {
                Game.playSound(2);
                state = 1;
            }

            if (MenuButtons.hitTestButton(deviceFlag, btnX, btnY, 1, Game.getViewOffset())) {
                Game.playSound(2);
                return 1;
            }
            break;

        case 3: 
            if (input != null) {
                deviceFlag = input.active;
                buttonFlag2 = input.solid;
                btnX = input.priority;
                btnY = input.zOrder;
            }
            MenuButtons.setLabels("\u623b\u308b", "\uff79\uff9e\uff70\uff91\u623b");
            MessageBox.showOne("\u9078\u629e\u4e2d\u306e\uff71\uff72\uff83\uff91\u3092\u5009\u5eab\u306b\u9810\u3051\u307e\u3059");

            // Upper box raises the amount if checkDeposit accepts one more, and otherwise wraps to
            // 1.
            if (hitTest(buttonFlag2, btnX, btnY) > 0) {
                if (checkDeposit(targetItem, targetQuantity + 1) == 1) {
                    targetQuantity++;
                } else {
                    targetQuantity = 1;
                }
                Game.playSound(4);
                break;
            }
            if (hitTest(buttonFlag2, btnX, btnY) < 0) {
                if (targetQuantity > 1) {
                    targetQuantity--;
                } else {
                    // At 1, the lower box wraps to a maximum. If storage already holds a stack of
                    // this id, the amount climbs while the stored count plus the amount stays
                    // under 999. With 990 stored, it stops at 9.
                    Item slot2 = Game.state.getItem(targetItem);
                    int slotIndex = Game.state.findSlotIndex(slot2.getItemId());
                    Item invSlot = Game.state.getItemSlot(slotIndex);
                    if (invSlot != null) {
                        int val = Game.state.getItemValue(invSlot.getItemId());
                        for (int i = 0; i < 999 - val && 999 - val > targetQuantity
                                && checkDeposit(targetItem, targetQuantity + 1) == 1; i++) {
                            targetQuantity++;
                        }
                    } else {
                        // With no stack in storage, it jumps straight to the slot's whole amount
                        // (getAttackValue) if checkDeposit accepts 2.
                        if (checkDeposit(targetItem, targetQuantity + 1) == 1) {
                            targetQuantity = slot2.getAttackValue();
                        }
                    }
                }
                Game.playSound(4);
                break;
            }
            if (MenuButtons.hitTestButton(deviceFlag, btnX, btnY, 0, Game.getViewOffset())) {
                Game.playSound(2);
                state = 2;
                break;
            }

            if (MenuButtons.hitTestButton(deviceFlag, btnX, btnY, 1, Game.getViewOffset())) {
                Game.playSound(2);
                return 1;
            }
            // A tap in the middle band confirms the amount and starts a fresh request in state 4.
            if (!isInBox(deviceFlag, btnX, btnY)) break;
            Game.playSound(1);
            requestSent = false;
            actionResult = 0;
            lastResult = 0;
            resultShown = false;
            state = 4;
            break;

        case 4: 
            if (input != null) {
                deviceFlag = input.active;
                btnX = input.priority;
                btnY = input.zOrder;
            }
            screenWidth = GameView.getScreenWidth();
            screenHeight = GameView.getScreenHeight();
            final int back = 0;
            final int forward = 1;
            MessageBox.showOne("\u9078\u629e\u4e2d\u306e\uff71\uff72\uff83\uff91\u3092\u5009\u5eab\u306b\u9810\u3051\u307e\u3059");
            // On the first frame the final amount is checked again. A failing code becomes the
            // result at once and nothing is sent; a pass closes the dialog and sends the store
            // request once.
            if (!requestSent) {
                actionResult = 0;
                lastResult = checkDeposit(targetItem, targetQuantity);
                if (lastResult != 1) {
                    actionResult = lastResult;
                } else if (lastResult == 1) {
                    waitTicks = 0;
                    actionResult = 0;
                    GameScene.player.closeDialog();
                    GameScene.game.sendStore(targetItem, targetQuantity);
                    requestSent = true;
                }
            } else if (!GameScene.player.isDialogDone()) {
                actionResult = back;
            } else if (GameScene.player.isDialogDone()) {
                int selectResult = GameScene.player.getDialogCode();
                // For code 1, the first frame resets the UI (and the slot if transferring) and the
                // next frame publishes success. Any other code is shown at once.
                if (selectResult == forward) {
                    if (waitTicks <= 0) {
                        GameScene.player.resetUi();
                        if (transferring) {
                            GameScene.player.resetSlot();
                        }
                        waitTicks++;
                    } else {
                        actionResult = selectResult;
                    }
                } else {
                    actionResult = selectResult;
                }
            }

            if (actionResult == back) {
                MenuButtons.setLabels("", "");
                break;
            }
            MenuButtons.setLabels("\u623b\u308b", "\uff79\uff9e\uff70\uff91\u623b");
            // Dismissal waits for resultShown so the message is drawn before it can be closed.
            // Closing returns to the picker with the UI reset; button 1 leaves.
            if (resultShown) {
                if (UiUtil.hitTestChoices(deviceFlag, btnX, btnY, 3, null, screenWidth / 2, screenHeight / 2) >= 0
                        || MenuButtons.hitTestButton(deviceFlag, btnX, btnY, 0, Game.getViewOffset())) {
                    actionResult = 1;
                    Game.playSound(1);
                    GameScene.player.resetUi();
                    state = 1;
                    break;
                }
                if (MenuButtons.hitTestButton(deviceFlag, btnX, btnY, 1, Game.getViewOffset())) {
                    actionResult = 1;
                    Game.playSound(2);
                    return 1;
                }
            }
            break;

        case 5: 
            if (input != null) {
                deviceFlag = input.active;
                btnX = input.priority;
                btnY = input.zOrder;
            }
            screenWidth = GameView.getScreenWidth();
            screenHeight = GameView.getScreenHeight();
            // Dismissal returns to the picker. This test passes 1 as the choice argument where the
            // other dismissals pass 3.
            if (UiUtil.hitTestChoices(deviceFlag, btnX, btnY, 1, null, screenWidth / 2, screenHeight / 2) >= 0
                    || MenuButtons.hitTestButton(deviceFlag, btnX, btnY, 0, Game.getViewOffset())) {
                Game.playSound(1);
                state = 1;
                break;
            }

            if (MenuButtons.hitTestButton(deviceFlag, btnX, btnY, 1, Game.getViewOffset())) {
                Game.playSound(2);
                return 1;
            }
            break;
        }
        return 0;
    }

    /**
     * Draws by the same state numbers as handleBackupInput, over the inventory picker background.
     */
    private void drawBackupMode(Graphics g) {
        int scrx;
        int scry;
        switch (state) {
        case 0: 
            scrx = GameView.getScreenWidth();
            scry = GameView.getScreenHeight();
            if (phase == 2) {
                String[] lines = {"しばらくお待ちください"};
                GameScene.player.drawMessage(g, scrx / 2, scry / 2, lines, false, 0, false, 0);
            } else if (phase == -1) {
                String[] lines = {"通信エラーです。"};
                GameScene.player.drawMessage(g, scrx / 2, scry / 2, lines, 3, false, 0, true, 1);
            }
            break;
        case 1:
            drawBackground(g);
            break;

        case 2: 
            scrx = GameView.getScreenWidth();
            scry = GameView.getScreenHeight();
            drawBackground(g);

            int[] size = {240, 156, 156};
            // Panel width 240 and top (center - 68) match showPlaceMenu, and rows are 48 pixels
            // apart as in the storage action menu.
            int[] pos = {scrx / 2 - size[0] / 2, scry / 2 - 68};
            int[][] colors = {{UiUtil.textColor, UiUtil.textOutlineColor}, {Graphics.rgb(255, 204, 0), Graphics.rgb(102, 0, 0)}};
            UiUtil.fillPanel(g, pos[0] + 2, pos[1], size[0] - 4, size[1], UiUtil.panelColor);
            if (highlightActive) {
                g.setColorRgb(189, 253, 237);
                g.fillRect(pos[0], pos[1] + 6 + subIndex * 48, size[0], 48);
            }
            UiUtil.drawFrame(g, pos[0], pos[1], size[0], size[1], 1);

            String[] items = {"倉庫に預ける", "並びを整える", "キャンセル"};
            for (int row = 0; row < 3; row++) {
                int colorIndex = !highlightActive || subIndex != row ? 0 : 1;
                g.setColor(colors[colorIndex][0]);
                g.drawTextStyled(items[row], scrx / 2, pos[1] + 16 + row * 48, 2, 3, colors[colorIndex][1]);
            }
            break;

        case 3: 
            drawBackground(g);
            drawActionConfirm(g, targetQuantity, 1);
            break;

        case 4: 
            scrx = GameView.getScreenWidth();
            scry = GameView.getScreenHeight();
            drawBackground(g);

            // Nothing is drawn until state 4 has run checkDeposit. After that, actionResult
            // chooses the message: 0 wait, 1 done, and -2 to -5 their own texts.
            if (lastResult != 0) {
                if (actionResult == 0) {
                    String[] lines = {"しばらくお待ちください"};
                    GameScene.player.drawMessage(g, scrx / 2, scry / 2, lines, false, 0, false, 0);
                } else if (actionResult == 1) {
                    String[] lines = {"倉庫にアイテムを", "預けました。"};
                    GameScene.player.drawMessage(g, scrx / 2, scry / 2, lines, 3, false, 0, true, 0);
                } else if (actionResult == -2) {
                    String[] lines = {"倉庫に", "預ける事が出来ません。"};
                    GameScene.player.drawMessage(g, scrx / 2, scry / 2, lines, 3, false, 0, true, 1);
                } else if (actionResult == -3) {
                    String[] lines = {"倉庫への収納に失敗しました。", "倉庫の容量を確認してください。"};
                    GameScene.player.drawMessage(g, scrx / 2, scry / 2, lines, 3, false, 0, true, 1);
                } else if (actionResult == -4) {
                    String[] lines = {"所持数制限・もしくは重量を", "オーバーしています。"};
                    GameScene.player.drawMessage(g, scrx / 2, scry / 2, lines, 3, false, 0, true, 1);
                } else if (actionResult == -5) {
                    String[] lines = {"このアイテムは", "倉庫に", "預ける事が出来ません。"};
                    GameScene.player.drawMessage(g, scrx / 2, scry / 2, lines, false, 0, true, 1);
                } else {
                    String[] lines = {"処理に失敗しました。"};
                    GameScene.player.drawMessage(g, scrx / 2, scry / 2, lines, 3, false, 0, true, 1);
                }
                // Tells handleBackupInput the result has been drawn, which enables dismissal.
                resultShown = true;
            }
            break;

        case 5: 
            drawBackground(g);
            scrx = GameView.getScreenWidth();
            scry = GameView.getScreenHeight();
            String[] lines = {"アイテムの並びを整えました。"};
            GameScene.player.drawMessage(g, scrx / 2, scry / 2, lines, false, 0, true, 0);
            break;
        }
    }

    /**
     * Clears any earlier response before requesting, so isReady reflects this sync only. A
     * storageType outside 0..1 starts no sync but still records the time.
     */
    private void startWait() {
        GameScene.player.clearResponse();
        if (storageType == 0) {
            GameScene.game.startStorageSync();
        } else if (storageType == 1) {
            GameScene.game.startBoxSync();
        }
        startTime = System.currentTimeMillis();
    }

    /**
     * The second and third parameters are the tap x and y. The box top is center - 110 + 70 + 16 =
     * center - 24, the same box drawActionConfirm draws, and the middle band runs from top + 45 to
     * top + 91. With height 960, that is y 501 to 547.
     */
    private static boolean isInBox(boolean f, int scry, int scry2) {
        int scrx = GameView.getScreenWidth();
        int scry3 = GameView.getScreenHeight();

        int workX = scrx / 2;
        int workY = scry3 / 2;

        int resultY = workY - 110;
        int resultW = 172;
        int resultX = workX - resultW / 2;
        resultY = resultY + 70 + 16;

        return UiUtil.isTouchInRect(f, scry, scry2, resultX, resultY + 45, resultX + resultW, resultY + 136 - 45);
    }

    /**
     * Returns 1 for the top band (top to top + 45), -1 for the bottom band (top + 90 to top + 136)
     * and 0 otherwise. Callers test this before isInBox, so the row shared at top + 90 counts as a
     * decrement.
     */
    private static int hitTest(boolean f, int scry, int scry2) {
        int scrx = GameView.getScreenWidth();
        int scry3 = GameView.getScreenHeight();

        int workX = scrx / 2;
        int workY = scry3 / 2;

        int resultY = workY - 110;
        int resultW = 172;
        int resultX = workX - resultW / 2;
        resultY = resultY + 70 + 16;

        return UiUtil.isTouchInRect(f, scry, scry2, resultX, resultY, resultX + resultW, resultY + 45) ? 1
                : (UiUtil.isTouchInRect(f, scry, scry2, resultX, resultY + 90, resultX + resultW, resultY + 136) ? -1 : 0);
    }

    /**
     * Builds the labels for the current storageType in menuActions order and returns the hit row
     * index, which callers compare with selectedRow. The center it passes is the middle of the
     * panel drawStorageModes draws.
     */
    private int showActionMenu(boolean f, int workX, int workY) {
        int scrx = GameView.getScreenWidth();
        int scry = GameView.getScreenHeight();

        int[] size = {276, 156};
        int left = scrx / 2 - size[0] / 2;
        int top = scry / 2 - 68;

        String[] options = {"倉庫から出す", "並びを整える", "キャンセル", "ｶｰﾄから出す", "ｶｰﾄから捨てる"};
        String[] filtered = new String[menuActions[storageType].length];
        for (int idx = 0; idx < filtered.length; idx++) {
            filtered[idx] = options[menuActions[storageType][idx]];
        }
        return UiUtil.hitChoiceList(f, workX, workY, filtered.length, filtered, left + size[0] / 2, top + size[1] / 2);
    }

    /**
     * On success resultCode becomes 0 (pending) and the request goes out with the slot index and
     * quantity, by storageType. On failure the negative check code is kept in resultCode, so state
     * 4 skips reading the dialog code.
     */
    private void confirmSelection() {
        Item item = selectedItem();
        int check = checkStock(item.getItemId(), quantity);
        if (check == 1) {
            resultCode = 0;
            GameScene.player.closeDialog();
            if (storageType == 0) {
                GameScene.game.sendDeposit(candidateIndexes[tabIndex][itemIndex], quantity);
                return;
            }
            if (storageType == 1) {
                GameScene.game.sendWithdraw(candidateIndexes[tabIndex][itemIndex], quantity);
            }
        } else {
            resultCode = check;
            GameScene.player.closeDialog();
            GameScene.player.showError(check);
        }
    }

    // =========================
    // 在庫確認
    // =========================

    private int checkStock(int itemId, int quantity) {
        if (quantity <= 0) {
            return -1;
        }

        if (!Item.isStackable(itemId)) {
            if (quantity > 1) {
                return -1;
            }

        } else {
            int count = 0;

            // The held count comes from getItemValue for storage and from getItemCount for the
            // cart.
            if (storageType == 0) count = Game.state.getItemValue(itemId);
            else if (storageType == 1) count = Game.state.getItemCount(itemId);

            if (count < quantity) {
                return -1;
            }
        }

        Unit2 slot = SyncWorker.currentSlotRecord();
        if (slot == null) return -1;
        // Item.getIconIndex is multiplied by quantity and added to the current weight. With 10 per
        // unit, weight 950 and max 1000, quantity 5 passes (1000 is not over 1000) but 6 returns
        // -2.
        int maxWeight = Item.getIconIndex(itemId) * quantity;
        int x = slot.getMaxWeight();
        int x2 = slot.getWeight();
        if (x < maxWeight + x2) {
            return -2;
        }

        if (!Item.isStackable(itemId)) {
            if (100 < Game.state.countInventory() + 1) {
                return -3;

            }
        } else {
            // A new stack needs inventory room for one more entry within 100; an existing stack
            // must stay at 999 or less after adding quantity.
            int stored = GameState.countItems(itemId);
            if (stored <= 0) {
                if (100 < Game.state.countInventory() + 1) {
                    return -3;
                }
            } else if (999 < stored + quantity) {
                return -3;
            }
        }
        return 1;
    }

    // 預け入れ可否の判定
    private static int checkDeposit(int slotIndex, int amount) {
        Item item = Game.state.getItem(slotIndex);
        if (amount <= 0) {
            return -1;
        }
        if (item.getAttackValue() < amount) {
            return -1;
        }
        int itemId = item.getItemId();
        if (item.getCount() > 0) {
            return -5;
        }
        // Any of the four boost indexes with both a positive boost and a positive boost value
        // blocks the deposit.
        for (int i = 0; i < 4; i++) {
            if (item.getBoost(i) > 0 && item.getBoostValue(i) > 0) {
                return -5;
            }
        }
        if (Item.isDroppable(itemId)) {
            return -5;
        }
        if (Item.getCategory(itemId) == 5) {
            return -5;
        }
        if (Item.isNoStore(itemId)) {
            return -5;
        }
        // Only the first getPremiumBonusTime() storage slots count as free space; null or id-0
        // slots count as empty.
        int baseSize = Game.state.getPremiumBonusTime();
        int emptySlots = 0;
        for (int i = 0; i < baseSize; i++) {
            Item slot = Game.state.getItemSlot(i);
            if (slot == null || slot.getItemId() == 0) {
                emptySlots++;
            }
        }
        int stackSlot = Game.state.findSlotIndex(itemId);
        if (!Item.isStackable(itemId)) {
            if (emptySlots <= 0) {
                return -3;
            }
        } else if (stackSlot < 0) {
            if (emptySlots <= 0) {
                return -3;
            }
        } else if (999 < Game.state.getItemValue(itemId) + amount) {
            return -4;
        }
        return 1;
    }

    /**
     * The first local holds the screen width and the second the height. The hit center is width /
     * 2 and height / 2 - 68 + 78, which is the middle of the panel drawn in state 2.
     */
    private static int showPlaceMenu(boolean f, int scry, int scry2) {
        int scry3 = GameView.getScreenWidth();
        int scrx = GameView.getScreenHeight();

        int[] size = {240, 156, 156};
        int scr = scry3 / 2 - size[0] / 2;
        int scr2 = scrx / 2 - 68;

        String[] options = {"倉庫に預ける", "並びを整える", "キャンセル"};
        return UiUtil.hitChoiceList(f, scry, scry2, options.length, options, scr + size[0] / 2, scr2 + size[1] / 2);
    }

    /**
     * Resolves the current tab and row to the item in the current storage. itemIndex must be below
     * the tab count for the entry to be meaningful.
     */
    private Item selectedItem() {
        return Game.state.getInventorySlot(currentStorage(), candidateIndexes[tabIndex][itemIndex]);
    }

    /**
     * Buckets every non-empty storage slot by Item.getCategory. The groups are disjoint, so a slot
     * lands in at most one tab, and categories in no group (such as 5) are listed nowhere.
     */
    private void rebuildList() {
        for (int group = 0; group < 4; group++) {
            candidateCounts[group] = 0;
            for (int k = 0; k < 600; k++) {
                candidateCodes[group][k] = 0;
                candidateIndexes[group][k] = 0;
            }
        }
        // カテゴリのグループ
        int[][] categories = {{0}, {1, 2}, {4}, {3}};
        int storage = currentStorage();
        int capacity = GameState.capacityOf(storage);
        for (int slotIndex = 0; slotIndex < capacity; slotIndex++) {
            Item slot = Game.state.getInventorySlot(storage, slotIndex);
            if (slot == null) continue;
            int itemId = slot.getItemId();
            if (itemId > 0) {
                for (int group = 0; group < 4; group++) {
                    boolean flag = false;
                    for (int k = 0; k < categories[group].length; k++) {
                        int category = Item.getCategory(itemId);
                        if (categories[group][k] == category) {
                            flag = true;
                            break;
                        }
                    }
                    if (flag == true) {
                        candidateCodes[group][candidateCounts[group]] = itemId;
                        candidateIndexes[group][candidateCounts[group]] = slotIndex;
                        candidateCounts[group]++;
                    }
                }
            }
        }
        // Clamps row and scroll to the new count, since a withdrawal can shrink the list below the
        // old itemIndex; 4 is the number of visible rows.
        itemIndex = UiUtil.clampIndex(itemIndex, candidateCounts[tabIndex]);
        scrollOffset = UiUtil.clampScroll(itemIndex, scrollOffset, candidateCounts[tabIndex], 4);
    }

    /**
     * Returns 1 when a center tap or button 0 closes the prompt, and 8 while it stays open,
     * including when input is null.
     */
    public static int handleUseTap(ObjectFlags input) {
        if (input == null) return 8;
        boolean f = false;
        int screenId = 0;
        int w = 0;
        if (input != null) {
            f = input.active;
            screenId = input.priority;
            w = input.zOrder;
        }
        int scrx = GameView.getScreenWidth();
        int scry = GameView.getScreenHeight();
        if (UiUtil.hitTestChoices(f, screenId, w, 3, null, scrx / 2, scry / 2) >= 0) {
            Game.playSound(1);
            return 1;
        }
        if (MenuButtons.hitTestButton(f, screenId, w, 0, Game.getViewOffset())) {
            Game.playSound(2);
            return 1;
        }
        return 8;
    }

    /**
     * Returns 0xA while open. A press on the highlighted choice decides it: index 0 records an
     * event for slot and returns 0x17, and index 1 returns 1. Button 0 also returns 1, and every
     * exit resets lastChoice to 1.
     */
    public static int handleConfirm(ObjectFlags input, int slot) {
        if (input == null) return 0xA;
        boolean f = false;
        boolean pressed = false;
        int tapX = 0;
        int tapY = 0;
        if (input != null) {
            f = input.hidden;
            pressed = input.active;
            tapX = input.priority;
            tapY = input.zOrder;
        }
        selectionChanged = false;
        boolean chosen = false;
        if (pressed) {
            int choice = showOkChoice(pressed, tapX, tapY);
            if (choice >= 0) chosen = choice == lastChoice;
        } else if (f) {
            int choice = showOkChoice(f, tapX, tapY);
            if (choice >= 0) {
                lastChoice = choice;
                selectionChanged = true;
            }
        }
        if (chosen) {
            Game.playSound(1);
            if (lastChoice == 0) {
                Game.state.addEventFor(slot);
                lastChoice = 1;
                return 0x17;
            }
            lastChoice = 1;
            return 1;
        }
        if (MenuButtons.hitTestButton(pressed, tapX, tapY, 0, Game.getViewOffset())) {
            Game.playSound(2);
            lastChoice = 1;
            return 1;
        }
        return 0xA;
    }

    /**
     * Returns the hit index of the two-choice prompt at screen center, or a negative value for no
     * hit.
     */
    private static int showOkChoice(boolean f, int scry, int scry2) {
        int scrx = GameView.getScreenWidth();
        int scry3 = GameView.getScreenHeight();
        int[] results = {0, 1};
        String[] label = {"\u306f\u3044", "\u3044\u3044\u3048"};
        int[] pos = {scrx / 2, scry3 / 2};
        return UiUtil.hitTestChoices(f, scry, scry2, results.length, label, pos[0], pos[1]);
    }

    /**
     * Two pages. On page 0 a center tap moves to page 1 and 9 is returned. On page 1, choosing
     * index 0 returns 0xA and index 1 returns 1, both resetting to page 0. Button 0 overrides any
     * page with 1.
     */
    public static int handleMenuStep(ObjectFlags input) {
        if (input == null) return 9;
        boolean held = false;
        boolean pressed = false;
        int tapX = 0;
        int tapY = 0;
        if (input != null) {
            held = input.hidden;
            pressed = input.active;
            tapX = input.priority;
            tapY = input.zOrder;
        }
        int scrx = GameView.getScreenWidth();
        int scry = GameView.getScreenHeight();
        int result;
        if (confirmMode == 0) {
            if (UiUtil.hitTestChoices(pressed, tapX, tapY, 3, null, scrx / 2, scry / 2) >= 0) {
                confirmMode++;
                Game.playSound(2);
            }
            result = 9;
        } else {
            selectionChanged = false;
            boolean chosen = false;
            if (pressed) {
                int choice = showYesNo(pressed, tapX, tapY);
                if (choice >= 0) chosen = choice == lastChoice;
            } else if (held) {
                int choice = showYesNo(held, tapX, tapY);
                if (choice >= 0) {
                    lastChoice = choice;
                    selectionChanged = true;
                }
            }
            if (chosen) {
                Game.playSound(1);
                if (lastChoice == 0) {
                    result = 0xA;
                    lastChoice = 1;
                    confirmMode = 0;
                } else {
                    lastChoice = 1;
                    confirmMode = 0;
                    result = 1;
                }
            } else {
                result = 9;
            }
        }
        if (MenuButtons.hitTestButton(pressed, tapX, tapY, 0, Game.getViewOffset())) {
            Game.playSound(2);
            lastChoice = 1;
            confirmMode = 0;
            result = 1;
        }
        return result;
    }

    /**
     * Same two labels as showOkChoice, but passes 4 as the choice argument, matching the 4
     * drawSlotStatus passes when drawing this page.
     */
    private static int showYesNo(boolean f, int scry, int scry2) {
        int scrx = GameView.getScreenWidth();
        int scry3 = GameView.getScreenHeight();
        String[] label = {"\u306f\u3044", "\u3044\u3044\u3048"};
        int[] pos = {scrx / 2, scry3 / 2};
        return UiUtil.hitTestChoices(f, scry, scry2, 4, label, pos[0], pos[1]);
    }

    /**
     * If getPremiumBonusTime() equals useCount + 0x1e, shows the in-use message with this item's
     * name. Otherwise it shows a three-line notice that pairs the active extension's name
     * (getPremiumKind) with this item's name.
     */
    public static void drawItemInfo(Graphics g, int slot) {
        int useCount = Item.getVisualFrames(slot)[0];
        int scrx = GameView.getScreenWidth();
        int scry = GameView.getScreenHeight();

        String items = new String(Item.getDescription(slot));

        int kind = Game.state.getPremiumKind();
        String item = kind > 0 ? Item.getDescription(kind) : " ";

        int itemsWidth = Graphics.measureWithFont(0, items);
        int itemWidth = Graphics.measureWithFont(0, item);

        if (Game.state.getPremiumBonusTime() == useCount + 0x1e) {
            String[] lines = {"", "は、現在使用中です。"};
            int scry2 = GameScene.player.drawMessage(g, scrx / 2, scry / 2, lines, false, 0, false, 0);
            g.setColorRgb(125, 255, 255);
            g.drawTextStyled("< " + items + " >", scrx / 2, scry2 + 18, 2, 3, Graphics.rgb(0, 51, 153));
        } else {
            final String message4 = "\u3092\u73fe\u5728\u4f7f\u7528\u4e2d\u306e\u305f\u3081";
            final String message5 = "\u3092\u4f7f\u7528\u3059\u308b\u4e8b\u304c";
            final String message6 = "\u51fa\u6765\u307e\u305b\u3093\u3002";
            int scry2 = GameScene.player.drawMessage(g, scrx / 2, scry / 2, null, 3, false, 0, true, 1);
            int width4 = Graphics.measureWithFont(0, message4);
            int width5 = Graphics.measureWithFont(0, message5);
            g.setColorRgb(153, 153, 153);
            // Each pair of runs is centered as one line: the first starts at center - (w1 + w2) /
            // 2 and the second at that x + w1. With widths 100 and 140, the item starts at center
            // - 120 and the text at center - 20.
            g.drawTextStyled(item, scrx / 2 - (itemWidth + width4) / 2, scry2 + 18, 1, 0, Graphics.rgb(0, 51, 153));
            g.drawTextStyled(items, scrx / 2 - (width5 + itemsWidth) / 2, scry2 + 62, 1, 0, Graphics.rgb(0, 51, 153));
            g.setColorRgb(255, 0, 0);
            g.drawTextStyled(message4, scrx / 2 - (itemWidth + width4) / 2 + itemWidth, scry2 + 18, 1, 0, Graphics.rgb(0, 51, 153));
            g.drawTextStyled(message5, scrx / 2 - (width5 + itemsWidth) / 2 + itemsWidth, scry2 + 62, 1, 0, Graphics.rgb(0, 51, 153));
            g.drawTextStyled(message6, scrx / 2, scry2 + 106, 2, 0, Graphics.rgb(0, 51, 153));
        }
    }

    /**
     * x == 0 draws the use prompt with values[0] and values[1] formatted into a second panel. Any
     * other x draws the discard prompt with choice type type.
     */
    public static void drawUseOrDiscard(Graphics g, int slot, int type, int x) {
        int scrx = GameView.getScreenWidth();
        int scry = GameView.getScreenHeight();

        String items = new String(Item.getDescription(slot));

        int[] values = Item.getVisualFrames(slot);
        int extra = values[0];
        int days = values[1];

        if (x == 0) {
            String[] lines = {"", "\u3092\u4f7f\u7528\u3057\u307e\u3059\u304b\uff1f"};
            String[] extras = {"\u5009\u5eab\u306e\u62e1\u5f35\uff08+" + extra + "\u67a0\uff09",
                    "\u6709\u52b9\u671f\u9593\u3000\u4f7f\u7528\u65e5\u304b\u3089" + days + "\u65e5"};
            int[] pos = {scrx / 2, scry / 2 - 64, scry / 2 + 40};
            int scry2 = GameScene.player.drawMessage(g, pos[0], pos[1], lines, false, 0, false, 0);
            g.setColorRgb(125, 255, 255);
            g.drawTextStyled("< " + items + " >", pos[0], scry2 + 18, 2, 3, Graphics.rgb(0, 51, 153));
            GameScene.player.drawMessage(g, pos[0], pos[2], extras, true, type, false, 0);
        } else {
            String[] lines = {"", "\u3092\u6368\u3066\u307e\u3059\u304b\uff1f"};
            int[] pos = {scrx / 2, scry / 2};
            int scry2 = GameScene.player.drawMessage(g, pos[0], pos[1], lines, true, type, false, 0);
            g.setColorRgb(125, 255, 255);
            g.drawTextStyled("< " + items + " >", pos[0], scry2 + 18, 2, 3, Graphics.rgb(0, 51, 153));
        }
    }

    /**
     * confirmMode picks the page so the text matches handleMenuStep. Page 1 draws the choices with
     * lastChoice and selectionChanged so the highlight follows held presses.
     */
    public static void drawSlotStatus(Graphics g, int slot) {
        int scrx = GameView.getScreenWidth();
        int scry = GameView.getScreenHeight();

        String items = new String(Item.getDescription(slot));

        int kind = Game.state.getPremiumKind();
        String item = kind > 0 ? Item.getDescription(kind) : " ";

        int itemsWidth = Graphics.measureWithFont(0, items);
        int itemWidth = Graphics.measureWithFont(0, item);

        if (confirmMode == 0) {
            final String message4 = "\u3092\u73fe\u5728\u4f7f\u7528\u4e2d\u306e\u305f\u3081";
            final String message5 = "\u3092\u4f7f\u7528\u3059\u308b\u4e8b\u304c";
            final String message6 = "\u51fa\u6765\u307e\u305b\u3093\u3002";
            int scry2 = GameScene.player.drawMessage(g, scrx / 2, scry / 2, null, 3, false, 0, true, 1);
            int width4 = Graphics.measureWithFont(0, message4);
            int width5 = Graphics.measureWithFont(0, message5);
            g.setColorRgb(153, 153, 153);
            g.drawTextStyled(item, scrx / 2 - (width4 + itemWidth) / 2, scry2 + 18, 1, 0, Graphics.rgb(0, 51, 153));
            g.drawTextStyled(items, scrx / 2 - (width5 + itemsWidth) / 2, scry2 + 62, 1, 0, Graphics.rgb(0, 51, 153));
            g.setColorRgb(255, 0, 0);
            g.drawTextStyled(message4, scrx / 2 - (width4 + itemWidth) / 2 + itemWidth, scry2 + 18, 1, 0, Graphics.rgb(0, 51, 153));
            g.drawTextStyled(message5, scrx / 2 - (width5 + itemsWidth) / 2 + itemsWidth, scry2 + 62, 1, 0, Graphics.rgb(0, 51, 153));
            g.drawTextStyled(message6, scrx / 2, scry2 + 106, 2, 0, Graphics.rgb(0, 51, 153));
        } else {
            final String message1 = "\u73fe\u5728\u4f7f\u7528\u4e2d\u306e";
            final String message2 = "\u3092\u7834\u68c4\u3059\u308c\u3070\u3001";
            final String message3 = "\u3092\u4f7f\u7528\u3059\u308b\u4e8b\u304c\u51fa\u6765\u307e\u3059\u3002";
            final String message4 = "\u3092\u4f7f\u7528\u3057\u307e\u3059\u304b\uff1f";
            int scry2 = GameScene.player.drawMessage(g, scrx / 2, scry / 2, null, 4, true, lastChoice, false, 1, selectionChanged);
            int width2 = Graphics.measureWithFont(0, message2);
            int width3 = Graphics.measureWithFont(0, message3);
            int width4 = Graphics.measureWithFont(0, message4);
            g.setColorRgb(153, 153, 153);
            g.drawTextStyled(item, scrx / 2 - (width2 + itemWidth) / 2, scry2 + 62, 1, 0, Graphics.rgb(0, 51, 153));
            g.drawTextStyled(items, scrx / 2 - (width3 + itemsWidth) / 2, scry2 + 106, 1, 0, Graphics.rgb(0, 51, 153));
            g.drawTextStyled(items, scrx / 2 - (width4 + itemsWidth) / 2, scry2 + 150, 1, 0, Graphics.rgb(0, 51, 153));
            g.setColorRgb(255, 0, 0);
            g.drawTextStyled(message1, scrx / 2, scry2 + 18, 2, 0, Graphics.rgb(0, 51, 153));
            g.drawTextStyled(message2, scrx / 2 - (width2 + itemWidth) / 2 + itemWidth, scry2 + 62, 1, 0, Graphics.rgb(0, 51, 153));
            g.drawTextStyled(message3, scrx / 2 - (width3 + itemsWidth) / 2 + itemsWidth, scry2 + 106, 1, 0, Graphics.rgb(0, 51, 153));
            g.drawTextStyled(message4, scrx / 2 - (width4 + itemsWidth) / 2 + itemsWidth, scry2 + 150, 1, 0, Graphics.rgb(0, 51, 153));
        }
    }

    /**
     * Draws a centered three-part line (prefix, active extension name, suffix) above a warning
     * line, with the choice highlight taken from lastChoice.
     */
    public static void drawCancelWarning(Graphics g) {
        int scrx = GameView.getScreenWidth();
        int scry = GameView.getScreenHeight();

        int kind = Game.state.getPremiumKind();
        String item = kind > 0 ? Item.getDescription(kind) : " ";
        int itemWidth = Graphics.measureWithFont(0, item);

        int scry2 = GameScene.player.drawMessage(g, scrx / 2, scry / 2, null, 2, true, lastChoice, false, 1, selectionChanged);

        int prefixWidth = Graphics.measureWithFont(0, "\u73fe\u5728\u4f7f\u7528\u4e2d\u306e");
        int suffixWidth = Graphics.measureWithFont(0, "\u306e\u6a5f\u80fd\u306f");

        // The whole line width is prefix + name + suffix, so the prefix starts half of it left of
        // center and each following part starts where the last one ends.
        int prefixX = scrx / 2 - (suffixWidth + (prefixWidth + itemWidth)) / 2;
        int itemX = prefixX + prefixWidth;
        int suffixX = itemX + itemWidth;

        g.setColorRgb(153, 153, 153);
        g.drawTextStyled(item, itemX, scry2 + 18, 1, 0, Graphics.rgb(0, 51, 153));

        g.setColorRgb(255, 0, 0);
        g.drawTextStyled("現在使用中の", prefixX, scry2 + 18, 1, 0, Graphics.rgb(0, 51, 153));
        g.drawTextStyled("の機能は", suffixX, scry2 + 18, 1, 0, Graphics.rgb(0, 51, 153));

        g.drawTextStyled("消滅しますが本当によろしいですか？", scrx / 2, scry2 + 62, 2, 0, Graphics.rgb(0, 51, 153));
    }

    /**
     * mode picks the title row: the withdraw flow passes 0 and the deposit flow passes 1. The
     * counter box top is frameY + 70 + 16 = center - 24, the area isInBox and hitTest test.
     */
    private static void drawActionConfirm(Graphics g, int quantity, int mode) {
        int scrx = GameView.getScreenWidth();
        int scry = GameView.getScreenHeight();

        int centerX = scrx / 2;
        int centerY = scry / 2;

        int[] size = {336, 70};
        int frameX = centerX - size[0] / 2;
        int frameY = centerY - 110;
        drawFrame(g, frameX, frameY, size[0], size[1], Graphics.rgb(0xFF, 0xFF, 0xFF));
        g.setColorRgb(0x00, 0x00, 0x0FF);
        g.drawTextStyled("\u4f55\u500b\u3000               ", frameX + size[0] / 2, frameY + size[1] / 2, 0x12, 0,
                Graphics.rgb(0x00, 0x33, 0x99));
        String[] titles = {"   \u3000\u53d6\u308a\u51fa\u3057\u307e\u3059\u304b\uff1f",
                "   \u3000\u9810\u3051\u307e\u3059\u304b\uff1f", "   \u3000\u79fb\u52d5\u3057\u307e\u3059\u304b\uff1f"};
        g.setColorRgb(0x00, 0x00, 0x0);
        g.drawTextStyled(titles[mode], frameX + size[0] / 2, frameY + size[1] / 2, 0x12, 0,
                Graphics.rgb(0x00, 0x33, 0x99));

        int[] size2 = {172, 136};
        int boxX = centerX - size2[0] / 2;
        int boxY = frameY + size[1] + 16;
        drawFrame(g, boxX, boxY, size2[0], size2[1], UiUtil.panelColor);

        g.setColorRgb(0x00, 0x00, 0x00);
        int fieldX = boxX + 46;
        int fieldY = boxY + 50;
        int fieldW = 62;
        int fieldH = 40;
        g.fillRect(fieldX, fieldY, fieldW, fieldH);
        g.drawText("個", boxX + 120, boxY + 60);

        BitmapImage icon = (BitmapImage) ResourceLoader.get(Game.frameSets[0].handle);
        // The same sprite cell is drawn above and below the count field, the upper copy with
        // transform 2, lining up with the increment and decrement bands.
        Bounds bounds = Game.frameSets[0].cellAt(9000, 26);
        g.drawImageTransformed(icon, boxX + 16 + 46, boxY + 16, bounds.srcX, bounds.srcY, bounds.width, bounds.height, 2);
        g.drawImageClip(icon, boxX + 16 + 46, boxY + 16 + 48 * 1 + 30, bounds.srcX, bounds.srcY, bounds.width, bounds.height);

        g.setColor(-1);
        g.drawTextAligned(Integer.toString(quantity), boxX + 16 + 46 + 24, boxY + 68, 0x12);
    }

    /**
     * Fills 2 pixels inside the edge so the frame border drawn after it stays visible.
     */
    private static void drawFrame(Graphics g, int x, int y, int w, int h, int argbColor) {
        UiUtil.fillPanel(g, x + 2, y + 2, w - 4, h - 4, argbColor);
        UiUtil.drawFrame(g, x, y, w, h, 1);
    }

    /**
     * Draws header, tabs, the current tab's list and a detail panel chosen by tab. f adds a
     * half-transparent black overlay for popups. It reads candidateIndexes[tabIndex][itemIndex],
     * so the row must be in range whenever the tab is non-empty.
     */
    private void drawBase(Graphics g, boolean f) {
        int scrx = GameView.getScreenWidth();
        int scry = GameView.getScreenHeight();
        int centerX = scrx / 2;

        drawHeader(g);
        String[] tabNames = {"消耗品", "装備品", "収集品", "カード"};
        int[] tabPos = {centerX - 468 / 2, scry / 2 - 240 + 48};
        UiUtil.drawTabs(g, tabPos[0], tabPos[1], tabNames, tabNames.length, tabIndex, 472);

        int[] panelPos = {centerX, tabPos[1] + 34};
        int[] gridPos = {centerX, panelPos[1] + 200};
        int category = storageType == 1 ? 7 : 3;
        UiUtil.drawItemList(g, gridPos[0], gridPos[1], itemIndex, scrollOffset, 0, currentStorage(), null,
                candidateIndexes[tabIndex], 4, candidateCounts[tabIndex], category, 0);

        if (candidateCounts[tabIndex] > 0) {
            int storageId = currentStorage();
            int itemSlot = candidateIndexes[tabIndex][itemIndex];
            Item slot = Game.state.getInventorySlot(storageId, itemSlot);
            int itemId = slot.getItemId();
            if (tabIndex == 0) UiUtil.drawItemInfo(g, panelPos[0], panelPos[1], itemId, slot.canUse(), 0);
            else if (tabIndex == 1) UiUtil.drawStatusInfo(g, panelPos[0], panelPos[1], storageId, itemSlot);
            else if (tabIndex == 2) UiUtil.drawCollectibleIcon(g, panelPos[0], panelPos[1], itemId);
            else if (tabIndex == 3) UiUtil.drawCardIcon(g, panelPos[0], panelPos[1], itemId, 0);
        } else {
            UiUtil.drawNotice(g, panelPos[0], panelPos[1], "預けているアイテムはありません。");
        }

        if (f) {
            g.setColorArgb(0, 0, 0, 128);
            g.fillRect(0, 0, scrx, scry);
        }
    }

    // 所持品パネルを背景に描き、一覧以外の状態では暗くする
    private void drawBackground(Graphics g) {
        int scrx = GameView.getScreenWidth();
        int scry = GameView.getScreenHeight();
        drawHeader(g);
        GameScene.player.drawItemPicker(g, true, 6, 0);
        if (state != 1) {
            g.setColorArgb(0, 0, 0, 128);
            g.fillRect(0, 0, scrx, scry);
        }
    }

    /**
     * Draws the title and the used slot count over capacity. For storage the base size is blue
     * while premium, red when not premium but slots past the base are in use, and black otherwise;
     * the cart shows a fixed 100.
     */
    private void drawHeader(Graphics g) {
        int scrx = GameView.getScreenWidth();
        int scry = GameView.getScreenHeight();

        int centerX = scrx / 2;
        int baseY = scry / 2 - 240;

        UiUtil.drawTitleBar(g, centerX - 468 / 2, baseY, 468, new String[]{"倉庫", "カート"}[storageType]);

        if (storageType == 1) {
            g.setColor(Graphics.BLACK);
            g.drawTextAligned(Integer.toString(SyncWorker.currentSlotRecord().setStatusY() / 10), centerX + 120,
                    baseY + 14, 4);
        }

        int storageId = currentStorage();
        int capacity = GameState.capacityOf(storageId);
        int used = 0;
        for (int i = 0; i < capacity; i++) {
            Item slot = Game.state.getInventorySlot(storageId, i);
            if (slot != null && slot.getItemId() > 0) {
                used++;
            }
        }
        g.setColor(Graphics.BLACK);
        g.drawTextAligned(Integer.toString(used) + "/", centerX + 180, baseY + 14, 4);

        if (storageType == 0) {
            boolean hasOverflow = hasOtherItems();

            boolean premium = Game.state.isPremium();
            int baseSize = Game.state.getPremiumBonusTime();

            if (premium) {
                g.setColor(Graphics.rgb(0, 0, 255));
            } else if (!premium && hasOverflow) {
                g.setColor(Graphics.RED);
            } else {
                g.setColor(Graphics.BLACK);
            }

            g.drawTextAligned(Integer.toString(baseSize), centerX + 180, baseY + 14, 1);

            if (premium) {
                long now = System.currentTimeMillis() / 1000;

                long until = Game.state.getPremiumUntil();

                // The cast applies before the division. 3600 seconds left gives 0 + 1 = 1 day, and
                // 90000 gives 1 + 1 = 2; an expired or current time gives 0, which hides the
                // label.
                int days = now < until ? (int) (until - now) / 86400 + 1 : 0;

                if (days > 0) {
                    int outline = Graphics.rgb(0, 0, 255);

                    String label = "拡張" + days + "日";
                    int x = centerX - 236;
                    x += 14;

                    g.setColorRgb(0xFF, 0xFF, 0xFF);
                    g.drawTextOutlined(label, x, baseY + 14, 3, outline);
                }
            } else if (hasOverflow) {
                int outline = Graphics.rgb(0x66, 0x00, 0x00);

                String label = "拡張終了";
                int x = centerX - 236;
                x += 14;

                g.setColorRgb(0xFF, 0x00, 0x00);
                g.drawTextOutlined(label, x, baseY + 14, 3, outline);
            }
        } else if (storageType == 1) {
            g.setColor(Graphics.BLACK);
            g.drawTextAligned(Integer.toString(100), centerX + 180, baseY + 14, 1);
        }
    }

    /**
     * True if any slot from getPremiumBonusTime() up to 599 holds an item; drawHeader uses it for
     * the expired-extension label.
     */
    private static boolean hasOtherItems() {
        for (int i = Game.state.getPremiumBonusTime(); i < 600; i++) {
            Item slot = Game.state.getItemSlot(i);
            if (slot != null && slot.getItemId() != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Exchange sort by ascending Item.getPrice over the first max entries, swapping slot indexes
     * with codes so each pair stays together. Prices 30, 10, 20 become 10, 30, 20 after i = 0,
     * then 10, 20, 30 after i = 1.
     */
    private static void sortByWeight(int codes[], int indexes[], int max) {
        if (codes == null || indexes == null) return;
        for (int i = 0; i < max - 1; i++) {
            for (int j = i + 1; j < max; j++) {
                int priceI = Item.getPrice(codes[i]);
                int priceJ = Item.getPrice(codes[j]);
                // もしpriceI > priceJなら位置を変える
                if (priceI > priceJ) {
                    int iTemp = codes[i];
                    codes[i] = codes[j];
                    codes[j] = iTemp;
                    int iTempIdx = indexes[i];
                    indexes[i] = indexes[j];
                    indexes[j] = iTempIdx;
                }
            }
        }
    }
}
