/*
 * Drives a touch-based item and Zeny trading dialog as four per-frame state machines, chosen by
 * the static mode: registering the player's own offer (0), picking a nearby player to ask (1),
 * answering an incoming request (2), and reviewing and confirming a trade (3). Each frame the
 * caller runs update(input), which reads the touch flags from ObjectFlags, advances the current
 * mode's state and returns 0 to stay open or 1 or 2 when the flow ends. It also runs draw(gfx),
 * which renders that same state. Requests go out through GameScene.game. Replies come back through
 * setOffer, setServerResult, setResultCode and setErrorCode, whose fields the waiting states poll
 * every frame. Most choices follow one rule: a touch highlights an entry, and a release on that
 * same entry acts on it.
 */
package app.roms.trade;

import app.roms.battle.Bounds;
import app.roms.battle.HashIndex;
import app.roms.battle.Item;
import app.roms.battle.ObjectFlags;
import app.roms.battle.SyncWorker;
import app.roms.battle.UiUtil;
import app.roms.battle.Unit2;
import app.roms.resource.ResourceLoader;
import app.roms.game.Game;
import app.roms.game.GameScene;
import app.roms.game.MenuButtons;
import app.roms.game.MessageBox;
import app.roms.render.BitmapImage;
import app.roms.render.Graphics;
import app.roms.view.GameView;

/**
 * Keeps the progress of all four flows in separate field groups on one instance. update and draw
 * switch on the same fields, so whatever update leaves behind is what the next draw shows.
 */
public final class TradeWindow {
    /**
     * Static, so setMode affects every instance at once. Switching modes does not reset any
     * per-mode field, so a flow resumes wherever its own state field was left.
     */
    private static int mode = 0;

    // Offer registration (mode 0)
    private int state = 30;
    private boolean started = false;
    private int menuIndex = 0;
    /**
     * Snapshot of the offer, taken when the first button on the offer screen opens the menu.
     * restoreOffer copies it back when the player backs out or picks the restore entry.
     */
    private int savedOfferType;
    private int savedOfferItem;
    private int savedOfferCount;
    /**
     * Index of the offer-screen button last touched: 0 opens the menu and 1 sends the offer. A
     * release acts only when it lands on this same index.
     */
    private int lastChoice;
    /**
     * True only during frames in which a finger rests on an offer-screen button. draw uses it to
     * highlight that button.
     */
    private boolean hasHover;
    private boolean menuHover;
    private boolean confirmHover;
    private boolean sent = false;
    /**
     * Holds validateOffer's verdict for the picked item. The value -1 makes states 4 and 3 show
     * the refusal message.
     */
    private int checkResult = 0;
    /**
     * Choice index for the confirm menu in states 6 and 9. It is set to 1 before either state is
     * entered, so a release acts only on the entry the player touched last.
     */
    private int choiceResult = 0;
    /**
     * Time at which mode 3 step 0 began, in milliseconds. The value 0 means not started yet; step
     * 13 sets it back to 0.
     */
    private long startTime;
    /**
     * offerType 0 means no offer, 1 means an item and 2 means Zeny. For an item, offerItem is the
     * inventory index and offerCount the quantity. For Zeny, offerCount is the amount.
     */
    private int offerType;
    private int offerItem;
    private int offerCount;
    /**
     * Handshake for state 30: waitCode becomes -1 when the ack request is sent. setOffer sets it
     * to 0, which lets the state finish.
     */
    private boolean isWaiting;
    private int waitCode;
    /**
     * Handshake for state 11: requested makes sure sendTradeOffer runs once per attempt.
     * serverResult stays -1 until setServerResult delivers a code.
     */
    private boolean requested;
    private int serverResult;

    // Partner selection (mode 1)
    private int itemCount = 0;
    /**
     * Number of list rows visible at once. The arrays below hold up to 10 entries, which matches
     * the cutoff of 10 used while building the list.
     */
    private final int maxItems = 7;
    /**
     * Parallel arrays: itemIds holds the getPlayerId() value and itemNames the name of each listed
     * unit, at the same index.
     */
    private int[] itemIds = new int[10];
    private String[] itemNames = new String[10];
    private int selectedIndex = 0;
    private int scrollOffset = 0;
    /**
     * Mode 1 step: 0 shows the list or a message, and 1 waits after a request has been sent.
     */
    private int stage;
    private long selectStartTime;
    /**
     * Result code shared by modes 1, 2 and 3. Each request sets it to -1, and setErrorCode
     * replaces it with the server's answer.
     */
    private int errorCode;
    /**
     * Mode 1 list status: 0 means rebuild on the next update, 1 means the local unit cannot trade,
     * 2 means nobody suitable is nearby, and 3 means the list is shown.
     */
    private int itemListState;

    // Incoming request (mode 2)
    private int requestPhase;
    /**
     * Start of the 60-second answer window for an incoming request. The value 0 means unset;
     * resetTimers clears it.
     */
    private long timeoutStart = 0;
    private boolean hasResponse;
    private int subChoice = 0;
    /**
     * Milliseconds that the mode 3 intro message waits before moving on to the review screen by
     * itself.
     */
    private int waitLimitMs = 2000;
    /**
     * Server answer read in mode 2: 1 ends the flow, and 2 shows a failure message. Phase 2 sets
     * it to 3 itself after 45 seconds to show the timeout message.
     */
    private int resultCode;
    private long phaseStartTime;
    /**
     * Frame counter for the blinking list arrows. It cycles from 0 to 13 and indexes the alpha
     * table in draw.
     */
    private int scrollTick;
    /**
     * Scroll offset of the arrow animation in drawOffers. It steps through 0, -2, …, -18 and then
     * wraps back to 0.
     */
    private int animOffset = 0;
    private boolean hasHighlight;

    // Trade execution (mode 3)
    private int tradeStep;
    /**
     * Review-screen button last touched: 0 is the left button and 1 the right button, which sends
     * a positive confirmation.
     */
    private int selectedButton;
    private boolean hasButtonSelection;

    /**
     * Returns 1 when the inventory entry at itemIndex may be offered in the given quantity, and -1
     * otherwise. A positive quantity is required, and then the entry is dereferenced without a
     * null check, so it must exist.
     */
    private static int validateOffer(int itemIndex, int quantity) {
        Item item = Game.state.getItem(itemIndex);
        // getAttackValue() serves as the quantity ceiling. For example, a value of 5 with quantity
        // 6 returns -1, and the stepper in state 5 uses this to wrap back to 1.
        if (quantity <= 0) return -1;
        if (item.getAttackValue() < quantity) return -1;
        int itemType = item.getItemId();
        if (Item.isDroppable(itemType)) return -1;
        if (Item.isQuestItem(itemType)) return -1;
        // An entry whose getCount() is positive is refused, as is any entry flagged by isDroppable
        // or isQuestItem above.
        if (item.getCount() > 0) return -1;
        // Each of the four boost slots is checked; an entry is refused only when a slot has both a
        // boost and a positive boost value.
        for (int i = 0; i < 4; i++) {
            if (item.getBoost(i) > 0 && item.getBoostValue(i) > 0) return -1;
        }
        return 1;
    }

    /**
     * Handles the two MenuButtons soft keys for mode 0 and returns update's result. Button 0
     * (back) leaves the window with 1 when state is 0, and otherwise jumps to nextState. Button 1
     * resets and returns 2. It runs after the state body, so it sees any state change made earlier
     * in the same frame.
     */
    private int handleDialogInput(ObjectFlags input, int nextState) {
        int cursorX = 0, cursorY = 0;
        boolean released = false;
        if (input != null) {
            released = input.active;
            cursorX = input.priority;
            cursorY = input.zOrder;
        }

        // Input is treated as empty when input is null: no release, at 0,0. A tap therefore needs
        // a real ObjectFlags.
        if (MenuButtons.hitTestButton(released, cursorX, cursorY, 0, Game.getViewOffset())) {
            Game.playSound(2);
            // Only a back press on the offer screen itself closes the window. resetState puts
            // state back to 30, so reopening fetches the offer again.
            if (state == 0) {
                resetState();
                return 1;
            }
            // When the back target is below 2, sent is cleared so the picker prompt shows again
            // next time. When the target is 0, the offer taken at the menu snapshot is restored.
            this.state = nextState;
            if (state < 2) {
                sent = false;
            }
            if (state == 0) {
                restoreOffer();
            }
        } else if (MenuButtons.hitTestButton(released, cursorX, cursorY, 1, Game.getViewOffset())) {
            Game.playSound(2);
            resetState();
            return 2;
        }
        return 0;
    }

    /**
     * Maps a touch to a list index. Rows are 44 px tall starting at x 34, y 146, and 198 px wide.
     * For example, y 200 falls in row 1 (190 to 234), giving scrollOffset + 1. It returns -1 when
     * no visible row is hit.
     */
    private int hitTestItemList(boolean pressed, int cursorX, int cursorY) {
        int maxIdx = itemCount;
        if (maxItems < maxIdx) maxIdx = maxItems;
        // Only visible rows are tested, up to maxItems. The height entry is kept for symmetry with
        // draw, while the hit test uses the width alone.
        int[] viewSize = {200, maxIdx * 44};
        int[] viewPos = {34, 144};
        for (int i = 0; i < maxIdx; i++) {
            int left = viewPos[0];
            int top = viewPos[1] + 2 + i * 44;
            if (UiUtil.isTouchInRect(pressed, cursorX, cursorY, left, top, left + (viewSize[0] - 2), top + 44)) {
                return scrollOffset + i;
            }
        }
        return -1;
    }

    /**
     * Hit test for the quantity stepper drawn in state 5. The result is +1 for the upper arrow
     * band, firstY to firstY+45, and -1 for the lower band, firstY+90 to firstY+136. firstY works
     * out to screenH/2 + 22, so with a screenH of 480 the bands are 262–307 and 352–398.
     */
    private static int hitTestConfirm(boolean pressed, int cursorX, int cursorY) {
        int screenW = GameView.getScreenWidth();
        int screenH = GameView.getScreenHeight();
        int centerX = screenW / 2;
        int panelY = screenH / 2 - 158 + 70 + 20;
        int btnX = centerX - 86;
        int firstY = panelY + 70 + 20;
        // The same band layout is drawn by drawAmountDialog at dialogPosY, which state 5 places at
        // the same screenH/2 + 22.
        if (UiUtil.isTouchInRect(pressed, cursorX, cursorY, btnX, firstY, btnX + 172, firstY + 45)) return 1;
        if (UiUtil.isTouchInRect(pressed, cursorX, cursorY, btnX, firstY + 90, btnX + 172, firstY + 136)) return -1;
        return 0;
    }

    /**
     * Hit test for the two offer-screen buttons. They are 108 by 42 and centred 74 px left and
     * right of mid-screen, with their top at screenH/2 - 22. With a screenW of 480, the left
     * button spans x 132–240 and the right 280–388; the result is 0 or 1, or -1 on a miss.
     */
    private static int hitTestConfirmButtons(boolean pressed, int cursorX, int cursorY) {
        int screenW = GameView.getScreenWidth();
        int screenH = GameView.getScreenHeight();
        int[] xOffsets = {-74, 74};
        for (int i = 0; i < 2; i++) {
            int left = screenW / 2 + xOffsets[i] - 54;
            // Must stay equal to btnY in draw case 0, or the highlighted button and the touched
            // button drift apart.
            int top = screenH / 2 - 240 + 48 + 170;
            if (UiUtil.isTouchInRect(pressed, cursorX, cursorY, left, top, left + 108, top + 42)) return i;
        }
        return -1;
    }

    /**
     * Chooses which of the four flows update and draw run. The mode's own state field is not
     * touched.
     */
    public static void setMode(int mode) {
        TradeWindow.mode = mode;
    }

    /**
     * The background is filled 2 px inside the rectangle and the frame is drawn over the full
     * size, so the frame covers the fill's edge.
     */
    private static void drawPanel(Graphics gfx, int x, int y, int w, int h, int bgColor, int fillStyle) {
        UiUtil.fillPanel(gfx, x + 2, y + 2, w - 4, h - 4, bgColor);
        UiUtil.drawFrame(gfx, x, y, w, h, fillStyle);
    }

    /**
     * Draws a 136-px-tall amount box: a black value field, the unit label, an arrow cell from
     * frame set 0 drawn flipped at the top and plain at the bottom, and the count. For widths over
     * 172 the contents shift right by half the surplus; the Zeny box at 228 gets an offsetX of 28.
     */
    private static void drawAmountDialog(Graphics gfx, int x, int y, int w, int count, String label) {
        drawPanel(gfx, x, y, w, 136, UiUtil.panelColor, 1);
        int offsetX = 0;
        if (w > 172) offsetX = (w - 172) / 2;

        gfx.setColorRgb(0, 0, 0);
        gfx.fillRect(x + 46, y + 50, 62 + offsetX, 40);
        gfx.drawText(label, x + 120 + offsetX, y + 60);

        BitmapImage img = (BitmapImage) ResourceLoader.get(Game.frameSets[0].handle);
        Bounds srcRect = Game.frameSets[0].cellAt(9000, 26);
        gfx.drawImageTransformed(img, x + 62 + offsetX, y + 16, srcRect.srcX, srcRect.srcY, srcRect.width, srcRect.height, 2);
        gfx.drawImageClip(img, x + 62 + offsetX, y + 94, srcRect.srcX, srcRect.srcY, srcRect.width, srcRect.height);

        if (label != null && label.compareTo("Zeny") == 0) {
            // Zeny amounts are shown zero-padded to six digits
            String countStr = "" + count;
            // Each later test is narrower and overwrites the string before it, so the last true
            // test wins. For example, 4200 passes the 10000 test and becomes 004200. Values of
            // 100000 or more keep their plain digits.
            if (1000000 > count) countStr = "" + count;
            if (100000 > count) countStr = "0" + count;
            if (10000 > count) countStr = "00" + count;
            if (1000 > count) countStr = "000" + count;
            if (100 > count) countStr = "0000" + count;
            if (10 > count) countStr = "00000" + count;
            gfx.setColor(0xFFFFFFFF);
            gfx.drawTextAligned(countStr, x - 10 + w / 2 + offsetX, y + 68, 20);
        } else {
            gfx.setColor(0xFFFFFFFF);
            gfx.drawTextAligned(Integer.toString(count), x - 10 + w / 2 + offsetX, y + 68, 18);
        }
    }

    /**
     * Draws one 472-by-128 offer box centred on x, split into three bands 42 px tall. The top band
     * names the item with its amount, or shows the Zeny amount, or shows a centred placeholder
     * when neither is set. An item wins when itemId and zeny are both positive. The lower two
     * bands form four cells for the equipIds entries.
     */
    private static void drawTradeOffer(Graphics gfx, int x, int y, int[] equipIds, int itemId, boolean hasItem, int quality, int amount, int zeny, int bgColor) {
        int boxW = 472;
        int boxH = 128;
        int left = x - boxW / 2;

        gfx.setColorArgb(239, 250, 254, 204);
        // An offer with no item and no Zeny switches the top band to dark grey, matching the
        // placeholder text drawn below.
        if (itemId <= 0 && zeny <= 0) {
            gfx.setColorArgb(51, 51, 51, 204);
        }
        // The middle band takes the caller's bgColor so the two boxes on the review screen can be
        // told apart, while the top and bottom bands keep the fixed light fill.
        gfx.fillRect(left, y + 1, boxW, boxH / 3);
        gfx.setColor(bgColor);
        gfx.fillRect(left, y + 1 + boxH / 3, boxW, boxH / 3);

        gfx.setColorArgb(239, 250, 254, 204);
        gfx.fillRect(left, y + 1 + boxH * 2 / 3, boxW, boxH / 3);

        gfx.setColorRgb(98, 163, 254);
        gfx.drawRectOutline(left, y + boxH / 3, boxW, 1);

        gfx.setColorRgb(17, 128, 240);
        gfx.drawRectOutline(left, y + 2 + boxH / 3, boxW, boxH / 3);
        gfx.drawRectOutline(left + boxW / 2, y + 2 + boxH / 3, 2, boxH * 2 / 3);
        UiUtil.drawFrame(gfx, left, y, boxW, boxH, 1);

        // Row 0 supplies the fill and outline colours for the empty placeholder, and row 1 those
        // for registered offer text.
        int[][] colorDefs = {
                {Graphics.rgb(255, 0, 0), Graphics.rgb(102, 0, 51)},
                {Graphics.rgb(255, 255, 255), Graphics.rgb(0, 51, 153)}
        };
        int[][] textPos = {
                {left + 20, y + boxH / 3 + 12},
                {left + 20 + boxW / 2, y + boxH / 3 + 12},
                {left + 20, y + boxH * 2 / 3 + 8},
                {left + 20 + boxW / 2, y + boxH * 2 / 3 + 8}
        };

        // The placeholder is centred at x, while item and Zeny text are anchored at the left and
        // right edges of the box.
        if (itemId <= 0 && zeny <= 0) {
            gfx.setColor(colorDefs[0][0]);
            gfx.drawTextStyled("\u672a\u767b\u9332", x, y + 12, 2, 3, colorDefs[0][1]);
        } else if (itemId > 0) {
            gfx.setColor(colorDefs[1][0]);
            gfx.drawTextStyled(Item.getDisplayName(itemId, hasItem, quality), left + 20, y + 12, 1, 3, colorDefs[1][1]);
            gfx.drawTextStyled("" + amount + "\u500b", left + boxW - 20, y + 12, 4, 3, colorDefs[1][1]);
        } else if (zeny > 0) {
            String zenyStr = Integer.toString(zeny);
            gfx.setColor(colorDefs[1][0]);
            gfx.drawTextStyled(zenyStr, left + boxW - 136, y + 12, 4, 3, colorDefs[1][1]);
            gfx.drawTextStyled("Zeny", left + boxW - 40, y + 12, 4, 3, colorDefs[1][1]);
        }

        // textPos runs middle-left, middle-right, bottom-left, bottom-right. Positive entries show
        // Item.getDescription, and zero or negative entries show grey placeholder text.
        for (int i = 0; i < 4; i++) {
            int cardEntityId = equipIds[i];
            if (cardEntityId > 0) {
                String cardName = Item.getDescription(cardEntityId);
                gfx.setColorRgb(0, 0, 0);
                gfx.drawTextAligned(cardName, textPos[i][0], textPos[i][1], 1);
            } else {
                gfx.setColorRgb(153, 153, 153);
                gfx.drawTextAligned("\u88c5\u5099\u30ab\u30fc\u30c9\u306a\u3057", textPos[i][0], textPos[i][1], 1);
            }
        }
    }

    /**
     * Base view for mode 0: the title bar, a header strip, and the player's current offer built
     * from offerType, offerItem and offerCount.
     */
    private void drawTradeScreen(Graphics gfx) {
        int screenW = GameView.getScreenWidth();
        int screenH = GameView.getScreenHeight();
        int centerX = screenW / 2;
        int panelY = screenH / 2 - 240;
        UiUtil.drawTitleBar(gfx, centerX - 234, panelY, 468, "\u4ea4\u63db\u30a2\u30a4\u30c6\u30e0\u767b\u9332");

        int sectionW = 472;
        int sectionH = 42;
        int sectionX = centerX - sectionW / 2;
        int sectionY = panelY + 48;
        UiUtil.fillPanel(gfx, sectionX + 2, sectionY, sectionW - 4, sectionH, UiUtil.panelColor);
        UiUtil.drawFrame(gfx, sectionX, sectionY, sectionW, sectionH, 1);
        gfx.setColorRgb(255, 255, 255);
        gfx.drawTextAligned("\u76f8\u624b\u306b\u6e21\u3059\u30a2\u30a4\u30c6\u30e0\u30fb\uff3a\uff45\uff4e\uff59", sectionX + 20, sectionY + sectionH / 2 - 10, 1);

        int offerItemId = 0;
        boolean offerHasItem = false;
        int offerQuality = 0;
        int offerAmount = 0;
        int offerZeny = 0;
        int[] equipSlots = new int[4];

        // An item offer reads the live inventory entry. If that index no longer holds an item, the
        // locals stay zero and the box shows the empty placeholder.
        if (offerType == 1) {
            Item item = Game.state.getItem(offerItem);
            if (item != null) {
                offerItemId = item.getItemId();
                offerHasItem = item.canUse();
                offerQuality = item.getQuality();
                offerAmount = offerCount;
                for (int i = 0; i < 4; i++) {
                    equipSlots[i] = item.getBoost(i);
                }
            }
        } else if (offerType == 2) {
            offerZeny = offerCount;
        }

        int offerBoxY = sectionY + sectionH;
        int offerBgColor = Graphics.argb(206, 246, 254, 204);
        drawTradeOffer(gfx, centerX, offerBoxY, equipSlots, offerItemId, offerHasItem, offerQuality, offerAmount, offerZeny, offerBgColor);

        // Every state except the offer screen itself is dimmed with a half-transparent black
        // layer, so the dialogs drawn on top stand out.
        if (state != 0) {
            gfx.setColorArgb(0, 0, 0, 128);
            gfx.fillRect(0, 0, screenW, screenH);
        }
    }

    /**
     * Hit test for the four-entry menu of state 1. The geometry matches draw case 1, whose menu
     * top is screenH/2 - 56. update maps the index it returns as follows: 0 picks an item, 1 opens
     * the Zeny stepper, 2 clears the offer and 3 restores the snapshot.
     */
    private static int hitTestMenu(boolean pressed, int cursorX, int cursorY) {
        int screenW = GameView.getScreenWidth();
        int screenH = GameView.getScreenHeight();
        int centerX = screenW / 2;
        int centerY = screenH / 2;
        int menuW = 138;
        int menuH = 204;
        int menuX = centerX - menuW / 2;
        int menuY = centerY - 120 + 64;
        String[] labels = {"\u30a2\u30a4\u30c6\u30e0", "Zeny", "\u7a7a\u306b\u3059\u308b", "\u30ad\u30e3\u30f3\u30bb\u30eb"};
        // Only the label count and the menu centre feed the hit test; the text of the labels does
        // not change the result.
        return UiUtil.hitChoiceList(pressed, cursorX, cursorY, labels.length, labels, menuX + menuW / 2, menuY + menuH / 2);
    }

    /**
     * Hit test for the Zeny stepper of state 8, laid out like hitTestConfirm but 228 wide,
     * starting at screenH/2 - 23. The result is +1 for the upper band, -1 for the lower band and 0
     * otherwise.
     */
    private static int hitTestAccept(boolean pressed, int cursorX, int cursorY) {
        int screenW = GameView.getScreenWidth();
        int screenH = GameView.getScreenHeight();
        int centerX = screenW / 2;
        int panelY = screenH / 2 - 113;
        int btnW = 228;
        int btnH = 45;
        int btnX = centerX - 114;
        int firstY = panelY + 70 + 20;
        if (UiUtil.isTouchInRect(pressed, cursorX, cursorY, btnX, firstY, btnX + btnW, firstY + btnH)) return 1;
        // The lower band is 46 px tall (firstY+90 to firstY+136), while the upper band is 45 px.
        if (UiUtil.isTouchInRect(pressed, cursorX, cursorY, btnX, firstY + 90, btnX + btnW, firstY + 136)) return -1;
        return 0;
    }

    /**
     * Hit test for the accept or cancel menu in mode 2 phase 1. It recomputes where a two-line
     * message sits and where the menu lies below it; only the array lengths enter the math. With a
     * screenH of 480: menuY is 188, msgBottom 292, and the menu is centred at y 344.
     */
    private static int hitTestRequestDialog(boolean pressed, int cursorX, int cursorY) {
        int screenW = GameView.getScreenWidth();
        int screenH = GameView.getScreenHeight();
        String[] msgLines = {"\u3055\u3093\u304b\u3089", "\u30a2\u30a4\u30c6\u30e0\u4ea4\u63db\u306e\u8981\u8acb\u304c\u304d\u307e\u3057\u305f\u3002"};
        // Assumes drawMessage centres its lines at 44 px each plus 16 px of padding, matching the
        // msgY that draw receives back from drawMessage in phase 1.
        int menuY = screenH / 2 - (msgLines.length * 22 * 2 + 16) / 2;
        String[] labels = {"\u53d7\u3051\u308b", "\u30ad\u30e3\u30f3\u30bb\u30eb"};
        int msgBottom = msgLines.length * 44 + 16 + menuY;
        int h2 = labels.length * 44 + 16;
        return UiUtil.hitChoiceList(pressed, cursorX, cursorY, labels.length, labels, screenW / 2, msgBottom + h2 / 2);
    }

    /**
     * Hit test for the label-less choice menu of states 6 and 9, centred at screenH/2 + 70. update
     * treats index 0 as confirming the offer and any other index as going back.
     */
    private static int hitTestCancel(boolean pressed, int cursorX, int cursorY) {
        int screenW = GameView.getScreenWidth();
        int screenH = GameView.getScreenHeight();
        int centerY = screenH / 2;
        // centerY - 122 + 70 + 70 + 52 follows drawConfirmScreen's stack: first panel top, its
        // height, the second panel's height, then the menu centre offset.
        return UiUtil.hitChoiceList(pressed, cursorX, cursorY, 0, null, screenW / 2, centerY - 122 + 70 + 70 + 52);
    }

    /**
     * Hit test for the two review-screen buttons of mode 3. They are 108 by 42, meet at mid-screen
     * and have their top at screenH/2 - 61. The result is 0 for the left button, 1 for the right
     * and -1 on a miss.
     */
    private static int hitTestTradeButtons(boolean pressed, int cursorX, int cursorY) {
        int screenW = GameView.getScreenWidth();
        int screenH = GameView.getScreenHeight();
        int panelY = screenH / 2 - 240;
        int btnW = 108;
        int btnH = 42;
        // This matches the btnPos math in drawOffers, which centres the buttons vertically on
        // panelY + 200.
        int baseY = panelY + 200 - btnH / 2;
        int[][] btnPos = {
                {screenW / 2 - btnW, baseY},
                {screenW / 2, baseY}
        };
        for (int i = 0; i < 2; i++) {
            if (UiUtil.isTouchInRect(pressed, cursorX, cursorY, btnPos[i][0], btnPos[i][1], btnPos[i][0] + btnW, btnPos[i][1] + btnH)) return i;
        }
        return -1;
    }

    /**
     * Confirmation view for states 6 and 9. The first panel shows the item and count or the Zeny
     * amount, the second shows the question, and a choice menu sits at centerY + 70, where
     * hitTestCancel looks.
     */
    private void drawConfirmScreen(Graphics gfx) {
        int screenW = GameView.getScreenWidth();
        int screenH = GameView.getScreenHeight();
        int centerX = screenW / 2;
        int centerY = screenH / 2;

        // An item offer keeps the inventory picker visible behind the dialog; a Zeny offer clears
        // the screen to black instead.
        if (offerType == 1) {
            drawBackground(gfx);
        } else {
            gfx.clear(0);
        }

        int panelW = 472;
        int panelH = 70;
        int panelX = centerX - panelW / 2;
        int panelY = centerY - 122;
        drawPanel(gfx, panelX, panelY, panelW, panelH, Graphics.rgb(255, 255, 255), 1);

        if (offerType == 1) {
            Item item = Game.state.getItem(offerItem);
            if (item != null) {
                gfx.setColorRgb(125, 255, 255);
                gfx.drawTextStyled(item.getDisplayNameInstance(), panelX + 20, panelY + 35, 17, 3, Graphics.rgb(0, 51, 153));
                gfx.drawTextStyled(offerCount + "\u500b", panelX + panelW - 40, panelY + 35, 20, 3, Graphics.rgb(0, 51, 153));
            }
        } else if (offerType == 2) {
            String zenyStr = Integer.toString(offerCount);
            gfx.setColorRgb(125, 255, 255);
            gfx.drawTextStyled(zenyStr, panelX + 472 - 136, panelY + 35, 20, 3, Graphics.rgb(0, 51, 153));
            gfx.drawTextStyled("Zeny", panelX + 472 - 40, panelY + 35, 20, 3, Graphics.rgb(0, 51, 153));
        }

        panelY += panelH;
        drawPanel(gfx, panelX, panelY, panelW, panelH, Graphics.rgb(255, 255, 255), 1);
        gfx.setColorRgb(0, 0, 0);
        gfx.drawTextStyled("\u3053\u306e\u8a2d\u5b9a\u3067\u3088\u308d\u3057\u3044\u3067\u3059\u304b\uff1f", panelX + panelW / 2, panelY + panelH / 2, 18, 0, Graphics.rgb(0, 51, 153));

        // The highlighted row follows choiceResult and is lit only while confirmHover shows a
        // finger resting on the menu.
        UiUtil.drawChoiceMenu(gfx, centerX, panelY + panelH + 52, choiceResult, null, null, 0, confirmHover);
    }

    /**
     * Draws the inventory picker with the same flag and 6 that update passes to updateItemPicker,
     * plus the title bar.
     */
    private void drawBackground(Graphics gfx) {
        int screenW = GameView.getScreenWidth();
        int screenH = GameView.getScreenHeight();
        GameScene.player.drawItemPicker(gfx, true, 6, 0);
        int titleW = GameView.getScreenWidth();
        int titleH = GameView.getScreenHeight();
        UiUtil.drawTitleBar(gfx, titleW / 2 - 234, titleH / 2 - 240, 468, "\u4ea4\u63db");
        // States above 3 (the refusal message, the stepper and the confirm screen) darken the
        // picker so it reads as background.
        if (state > 3) {
            gfx.setColorArgb(0, 0, 0, 128);
            gfx.fillRect(0, 0, screenW, screenH);
        }
    }

    /**
     * Returns mode 2 to its first phase and clears both timestamps, so the next incoming request
     * gets a fresh 60-second window and phase timer.
     */
    private void resetTimers() {
        requestPhase = 0;
        timeoutStart = 0L;
        phaseStartTime = 0L;
    }

    /**
     * Review screen for mode 3. It shows two columns of scrolling arrows, the other side's offer
     * in the upper box, the cursorCol side's offer in the lower box, and the two action buttons.
     * Offers come from GameScene arrays indexed by side.
     */
    private void drawOffers(Graphics gfx) {
        int screenW = GameView.getScreenWidth();
        int screenH = GameView.getScreenHeight();
        int centerX = screenW / 2;
        int panelY = screenH / 2 - 240;
        BitmapImage img = (BitmapImage) ResourceLoader.get(Game.frameSets[0].handle);
        Bounds imgInfo = Game.frameSets[0].cellAt(9000, 20);

        // Six arrow rows 20 px apart, from 40 above to 60 below the row centred on panelY + 200.
        int[] animYOffsets = {
                panelY + 200 - imgInfo.height / 2 - 40,
                panelY + 200 - imgInfo.height / 2 - 20,
                panelY + 200 - imgInfo.height / 2,
                panelY + 200 - imgInfo.height / 2 + 20,
                panelY + 200 - imgInfo.height / 2 + 40,
                panelY + 200 - imgInfo.height / 2 + 60
        };

        // Arrows between the two offers scroll in opposite directions
        animOffset -= 2;
        // With a step of 2 and a wrap at -20, the offset repeats every 10 frames. Because the rows
        // are 20 px apart, the wrap is not visible and the arrows appear to flow without a break.
        if (animOffset <= -20) {
            animOffset = 0;
        }

        // The right column draws the cell's top half shifted up by the offset; the left column
        // draws the bottom half shifted down by the same amount, so the two move in opposite
        // directions.
        for (int i = 0; i < 6; i++) {
            int rightX = centerX + 130 - imgInfo.width / 2;
            int rightY = animYOffsets[i];
            gfx.drawImageClip(img, rightX, animOffset + rightY, imgInfo.srcX, imgInfo.srcY, imgInfo.width, imgInfo.height / 2);

            int leftX = centerX - 130 - imgInfo.width / 2;
            int leftY = animYOffsets[i] - animOffset;
            gfx.drawImageClip(img, leftX, leftY, imgInfo.srcX, imgInfo.height / 2 + imgInfo.srcY, imgInfo.width, imgInfo.height / 2);
        }

        // cursorCol picks one of the two side indexes and the other is (cursorCol + 1) % 2; step 0
        // and step 13 name the player at that other index.
        int player0Side = GameScene.cursorCol;
        int player1Side = (player0Side + 1) % 2;

        int topPanelW = 392;
        int topPanelH = 42;
        int topPanelX = centerX - 236;
        int topPanelY = panelY;
        drawPanel(gfx, topPanelX, topPanelY, topPanelW, topPanelH, Graphics.argb(236, 95, 0, 204), 1);

        gfx.setColorRgb(255, 255, 255);
        gfx.drawTextStyled("\u76f8\u624b\u304c\u8a2d\u5b9a\u3057\u305f\u30a2\u30a4\u30c6\u30e0\u30fb\uff3a\uff45\uff4e\uff59", topPanelX + 10, topPanelH / 2 + topPanelY, 17, 0, Graphics.rgb(102, 0, 0));

        int topItemId = 0;
        boolean topHasItem = false;
        int topQuality = 0;
        int topAmount = 0;
        int topZeny = 0;
        int[] topEquipSlots = new int[4];
        // keyStates of 1 means an item offer, with mapIds, boolSlots, byteSlots, intSlots and
        // gridMap giving id, flag, quality, amount and slots. A value of 2 means Zeny, with
        // intSlots holding the amount. Anything else leaves the box empty.
        if (GameScene.keyStates[player1Side] == 1) {
            topItemId = GameScene.mapIds[player1Side];
            topHasItem = GameScene.boolSlots[player1Side];
            topQuality = GameScene.byteSlots[player1Side];
            topAmount = GameScene.intSlots[player1Side];
            for (int i = 0; i < 4; i++) {
                topEquipSlots[i] = GameScene.gridMap[player1Side][i];
            }
        } else if (GameScene.keyStates[player1Side] == 2) {
            topZeny = GameScene.intSlots[player1Side];
        }

        int topBgColor = Graphics.argb(255, 210, 166, 204);
        drawTradeOffer(gfx, centerX, topPanelY + topPanelH, topEquipSlots, topItemId, topHasItem, topQuality, topAmount, topZeny, topBgColor);

        int bottomPanelW = 392;
        int bottomPanelH = 42;
        int bottomPanelX = centerX + 236 - bottomPanelW;
        int bottomPanelY = panelY + 232;
        drawPanel(gfx, bottomPanelX, bottomPanelY, bottomPanelW, bottomPanelH, Graphics.argb(29, 54, 158, 204), 1);

        gfx.setColorRgb(255, 255, 255);
        gfx.drawTextStyled("\u3042\u306a\u305f\u304c\u6e21\u3059\u30a2\u30a4\u30c6\u30e0\u30fb\uff3a\uff45\uff4e\uff59", bottomPanelX + 5, bottomPanelH / 2 + bottomPanelY, 17, 0, Graphics.rgb(102, 0, 0));

        int botItemId = 0;
        boolean botHasItem = false;
        int botQuality = 0;
        int botAmount = 0;
        int botZeny = 0;
        int[] botEquipSlots = new int[4];
        if (GameScene.keyStates[player0Side] == 1) {
            botItemId = GameScene.mapIds[player0Side];
            botHasItem = GameScene.boolSlots[player0Side];
            botQuality = GameScene.byteSlots[player0Side];
            botAmount = GameScene.intSlots[player0Side];
            for (int i = 0; i < 4; i++) {
                botEquipSlots[i] = GameScene.gridMap[player0Side][i];
            }
        } else if (GameScene.keyStates[player0Side] == 2) {
            botZeny = GameScene.intSlots[player0Side];
        }

        int botBgColor = Graphics.argb(206, 246, 254, 204);
        drawTradeOffer(gfx, centerX, bottomPanelY + bottomPanelH, botEquipSlots, botItemId, botHasItem, botQuality, botAmount, botZeny, botBgColor);

        // The draw order of the button labels matches the indexes that hitTestTradeButtons
        // returns.
        String[] actionLabels = {"\u4e2d\u6b62", "\u4ea4\u63db"};
        for (int i = 0; i < 2; i++) {
            int btnBg = Graphics.rgb(255, 255, 255);
            if (hasButtonSelection && i == selectedButton) {
                btnBg = Graphics.rgb(140, 255, 221);
            }
            int btnW = 108;
            int btnH = 42;
            int[][] btnPos = {
                    {centerX - btnW, panelY + 200 - btnH / 2},
                    {centerX, panelY + 200 - btnH / 2}
            };
            drawPanel(gfx, btnPos[i][0], btnPos[i][1], btnW, btnH, btnBg, 2);

            int[][] btnColors = {
                    {Graphics.rgb(255, 204, 0), Graphics.rgb(102, 0, 0)},
                    {UiUtil.textColor, UiUtil.textOutlineColor}
            };
            // By default the button uses row 1 colours; only while a finger rests on this button
            // does it switch to the row 0 highlight pair.
            int textColor = btnColors[1][1];
            gfx.setColor(btnColors[1][0]);
            if (hasButtonSelection && i == selectedButton) {
                textColor = btnColors[0][1];
                gfx.setColor(btnColors[0][0]);
            }
            gfx.drawTextStyled(actionLabels[i], btnPos[i][0] + btnW / 2, btnPos[i][1] + btnH / 2, 18, 3, textColor);
        }
    }

    /**
     * Once setErrorCode has stored a code of 0 or above, this clears GameScene.tradeState, jumps
     * to tradeStep 13 and returns true. It returns false while errorCode is still negative, so
     * errorCode must be set to -1 before mode 3 starts; mode 2 phase 1 does this.
     */
    private boolean finishIfResult() {
        if (errorCode >= 0) {
            if (errorCode == 0) {
                GameScene.tradeState = 0;
                tradeStep = 13;
                return true;
            }
            if (errorCode > 0) {
                GameScene.tradeState = 0;
                tradeStep = 13;
                return true;
            }
        }
        return false;
    }

    /**
     * Mode 1 soft keys. Back at stage 0 or 1 clears started and the list status and returns 1. At
     * any higher stage it steps back one stage. Button 1 clears the list status and returns 2.
     * Clearing itemListState makes the next visit rebuild the list.
     */
    private int handleListInput(ObjectFlags input) {
        int cursorX = 0, cursorY = 0;
        boolean released = false;
        if (input != null) {
            released = input.active;
            cursorX = input.priority;
            cursorY = input.zOrder;
        }
        if (MenuButtons.hitTestButton(released, cursorX, cursorY, 0, Game.getViewOffset())) {
            Game.playSound(2);
            // update only defines stages 0 and 1, so this branch is reached only if something else
            // sets a higher stage.
            if (stage != 0 && stage != 1) {
                stage--;
                return 0;
            }
            // started belongs to mode 0. Clearing it makes the offer screen show its intro message
            // again the next time mode 0 runs.
            started = false;
            stage = 0;
            itemListState = 0;
            return 1;
        } else if (MenuButtons.hitTestButton(released, cursorX, cursorY, 1, Game.getViewOffset())) {
            Game.playSound(2);
            stage = 0;
            itemListState = 0;
            return 2;
        }
        return 0;
    }

    /**
     * Runs one frame of the current mode. A null input counts as no touch at 0,0. The result is 0
     * while the window should stay open and 1 or 2 when the flow is over.
     */
    public final int update(ObjectFlags input) {
        // In mode 0, the input flags are read as follows: hidden means touching, active means
        // released and solid means pressed. priority and zOrder hold the cursor x and y.
        if (mode == 0) {
            switch (state) {
                // Offer screen: before started, any tap on the intro message sets started. After
                // that, touching one of the two buttons selects it, and releasing on it acts.
                // Button 0 snapshots the offer and opens the menu (state 1); button 1 sends the
                // offer (state 11).
                case 0: {
                    boolean touching = false;
                    boolean released = false;
                    int cursorX = 0, cursorY = 0;
                    if (input != null) {
                        touching = input.hidden;
                        released = input.active;
                        cursorX = input.priority;
                        cursorY = input.zOrder;
                    }

                    int screenW = GameView.getScreenWidth();
                    int screenH = GameView.getScreenHeight();
                    // The labels are set again every frame because states 11, 12 and 30 blank
                    // them.
                    MenuButtons.setLabels("\u623b\u308b", "\uff79\uff9e\uff70\uff91\u623b");
                    MessageBox.clear();

                    boolean hasChoice = false;
                    // hitTestChoices with type 3 is the tap-to-dismiss check used throughout for
                    // message boxes.
                    if (!started) {
                        int choice = UiUtil.hitTestChoices(released, cursorX, cursorY, 3, null, screenW / 2, screenH / 2);
                        if (choice >= 0) hasChoice = true;
                    } else {
                        hasHover = false;
                        // Any touch frame clears hasHover first, so the highlight disappears as
                        // soon as the finger leaves both buttons.
                        if (released) {
                            int choice = hitTestConfirmButtons(released, cursorX, cursorY);
                            if (choice >= 0 && choice == lastChoice) hasChoice = true;
                        } else if (touching) {
                            int choice = hitTestConfirmButtons(touching, cursorX, cursorY);
                            if (choice >= 0) {
                                lastChoice = choice;
                                hasHover = true;
                            }
                        }
                    }
                    // Confirm sound 1 plays only on an actual choice; the soft keys use sound 2.
                    if (hasChoice) {
                        Game.playSound(1);
                        if (!started) {
                            started = true;
                        } else {
                            // The snapshot is taken here, not in the menu, so the menu's restore
                            // entry and every back press return to the offer as it was before the
                            // menu opened.
                            if (lastChoice == 0) {
                                savedOfferType = offerType;
                                savedOfferItem = offerItem;
                                savedOfferCount = offerCount;
                                state = 1;
                            } else {
                                state = 11;
                            }
                        }
                    }
                    // When this same frame has moved to state 1, a back press lands on state 0
                    // again and restores the snapshot that was just taken.
                    return handleDialogInput(input, 0);
                }
                // Menu of four entries, with the same touch-then-release rule as the offer screen.
                // menuHover clears each frame so the highlight follows the finger.
                case 1: {
                    boolean touching = false;
                    boolean released = false;
                    int cursorX = 0, cursorY = 0;
                    if (input != null) {
                        touching = input.hidden;
                        released = input.active;
                        cursorX = input.priority;
                        cursorY = input.zOrder;
                    }
                    MenuButtons.setLabels("\u623b\u308b", "\uff79\uff9e\uff70\uff91\u623b");
                    MessageBox.clear();
                    // Highlighting is cleared first, so a frame without a touch on an entry draws
                    // the menu without a highlighted row.
                    menuHover = false;
                    boolean hasChoice = false;
                    if (released) {
                        int choice = hitTestMenu(released, cursorX, cursorY);
                        // A release counts only on the entry last touched, so sliding to another
                        // entry before lifting does nothing.
                        if (choice >= 0 && choice == menuIndex) hasChoice = true;
                    } else if (touching) {
                        int choice = hitTestMenu(touching, cursorX, cursorY);
                        if (choice >= 0) {
                            menuIndex = choice;
                            menuHover = true;
                        }
                    }
                    if (hasChoice) {
                        Game.playSound(1);
                        // Entry 0 goes through state 2, which primes the picker for one frame
                        // before item selection starts.
                        if (menuIndex == 0) {
                            state = 2;
                        } else if (menuIndex == 1) {
                            offerType = 2;
                            offerCount = 0;
                            state = 8;
                        } else if (menuIndex == 2) {
                            offerType = 0;
                            offerItem = 0;
                            offerCount = 0;
                            // Clearing the offer returns straight to the offer screen with button
                            // 1 preselected, so the next release there can send the empty offer.
                            started = true;
                            lastChoice = 1;
                            state = 0;
                        } else if (menuIndex == 3) {
                            started = true;
                            restoreOffer();
                            state = 0;
                        }
                    }
                    // Back from the menu lands on state 0, so handleDialogInput also restores the
                    // snapshot.
                    return handleDialogInput(input, 0);
                }
                // Runs for one frame: it feeds the current input to the picker and moves to state
                // 3. During this frame, draw only shows the base offer screen.
                case 2:
                    GameScene.player.updateItemPicker(input, true, 6);
                    state = 3;
                    return 0;
                // Item picking. Until sent is true, a prompt covers the picker and one tap
                // dismisses it. After that, each pick reported by the picker is checked with
                // validateOffer at quantity 1. A refused item leads to state 4; an accepted one
                // leads to the stepper or the confirm screen.
                case 3: {
                    boolean released = false;
                    int cursorX = 0, cursorY = 0;
                    if (input != null) {
                        released = input.active;
                        cursorX = input.priority;
                        cursorY = input.zOrder;
                    }
                    int screenW = GameView.getScreenWidth();
                    int screenH = GameView.getScreenHeight();
                    MenuButtons.setLabels("\u623b\u308b", "\uff79\uff9e\uff70\uff91\u623b");
                    boolean hasChoice = false;
                    // The first tap only dismisses the prompt. After that, item picks arrive
                    // through UiUtil.itemPicked, which is cleared here so one pick is handled
                    // once.
                    if (!sent) {
                        // This tap only dismisses the prompt; it does not pick an item.
                        int choice = UiUtil.hitTestChoices(released, cursorX, cursorY, 3, null, screenW / 2, screenH / 2);
                        if (choice >= 0) hasChoice = true;
                    } else {
                        GameScene.player.updateItemPicker(input, true, 6);
                        if (UiUtil.itemPicked) {
                            UiUtil.itemPicked = false;
                            hasChoice = true;
                        }
                    }
                    if (hasChoice) {
                        Game.playSound(1);
                        if (!sent) {
                            sent = true;
                            UiUtil.itemPicked = false;
                        } else {
                            // A negative getPickedSlot() value, or an entry whose getAttackValue()
                            // is 0 or less, is ignored without any message.
                            int selIndex = GameScene.player.getPickedSlot();
                            if (selIndex >= 0) {
                                Item selItem = Game.state.getItem(selIndex);
                                if (selItem != null && selItem.getAttackValue() > 0) {
                                    checkResult = 0;
                                    // At quantity 1, only the item rules in validateOffer can
                                    // fail, since getAttackValue() was just checked to be
                                    // positive.
                                    checkResult = validateOffer(selIndex, 1);
                                    if (checkResult == -1) {
                                        state = 4;
                                    } else {
                                        offerType = 1;
                                        offerItem = selIndex;
                                        offerCount = 1;
                                        // Items for which isStackable is false skip the amount
                                        // stepper, so they are always offered as exactly one.
                                        if (!Item.isStackable(selItem.getItemId())) {
                                            // choiceResult is preset to 1, so on the confirm
                                            // screen a release acts only after the player has
                                            // touched an entry.
                                            state = 6;
                                            choiceResult = 1;
                                        } else {
                                            state = 5;
                                        }
                                    }
                                }
                            }
                        }
                    } else if (MenuButtons.hitTestButton(released, cursorX, cursorY, 0, Game.getViewOffset())) {
                        Game.playSound(2);
                        sent = false;
                        restoreOffer();
                        state = 0;
                    } else if (MenuButtons.hitTestButton(released, cursorX, cursorY, 1, Game.getViewOffset())) {
                        Game.playSound(2);
                        resetState();
                        return 2;
                    }
                    return 0;
                }
                // Refusal message for an item that validateOffer rejected. A tap or back returns
                // to the picker with sent still true, so the prompt is skipped and the player can
                // pick again. Button 1 closes the flow.
                case 4: {
                    boolean released = false;
                    int cursorX = 0, cursorY = 0;
                    if (input != null) {
                        released = input.active;
                        cursorX = input.priority;
                        cursorY = input.zOrder;
                    }
                    int screenW = GameView.getScreenWidth();
                    int screenH = GameView.getScreenHeight();
                    if (checkResult == -1) {
                        MenuButtons.setLabels("\u623b\u308b", "\uff79\uff9e\uff70\uff91\u623b");
                        MessageBox.clear();
                        boolean hasChoice = false;
                        int choice = UiUtil.hitTestChoices(released, cursorX, cursorY, 3, null, screenW / 2, screenH / 2);
                        if (choice >= 0) hasChoice = true;
                        boolean menuHit = false;
                        // A tap on the message and a back press take the same path, both returning
                        // to the picker.
                        if (hasChoice || MenuButtons.hitTestButton(released, cursorX, cursorY, 0, Game.getViewOffset())) {
                            menuHit = true;
                        } else if (MenuButtons.hitTestButton(released, cursorX, cursorY, 1, Game.getViewOffset())) {
                            Game.playSound(2);
                            resetState();
                            return 2;
                        }
                        // The back-press route also lands here, so one sound plays whichever way
                        // the message is dismissed.
                        if (menuHit) {
                            Game.playSound(2);
                            sent = true;
                            state = 3;
                        }
                    }
                    return 0;
                }
                // Quantity stepper for a stackable item. The arrow bands react to the pressed flag
                // while confirming needs a release, and both ends wrap around. The strip between
                // the bands confirms and moves to state 6 with choiceResult 1.
                case 5: {
                    boolean released = false;
                    boolean pressed;
                    int cursorX, cursorY;
                    if (input != null) {
                        released = input.active;
                        pressed = input.solid;
                        cursorX = input.priority;
                        cursorY = input.zOrder;
                    } else {
                        pressed = false;
                        cursorX = 0;
                        cursorY = 0;
                    }
                    MenuButtons.setLabels("\u623b\u308b", "\uff79\uff9e\uff70\uff91\u623b");
                    MessageBox.clear();
                    // Incrementing is checked against validateOffer at count + 1. For example,
                    // with a ceiling of 3 and a count of 3, the check at 4 fails and the count
                    // wraps to 1.
                    if (hitTestConfirm(pressed, cursorX, cursorY) > 0) {
                        // Because validateOffer rereads the item each frame, a change in the held
                        // amount between frames takes effect on the next press.
                        if (validateOffer(offerItem, offerCount + 1) == 1) {
                            offerCount++;
                        } else {
                            offerCount = 1;
                        }
                        Game.playSound(4);
                    }
                    // Decrementing at 1 wraps up to getAttackValue(). If the entry has
                    // disappeared, the frame returns 0 early and skips the soft keys.
                    if (hitTestConfirm(pressed, cursorX, cursorY) < 0) {
                        if (1 < offerCount) {
                            offerCount--;
                        } else {
                            // This read happens only on the wrap, so the ceiling is taken from the
                            // inventory at the moment the count drops below 1.
                            Item item = Game.state.getItem(offerItem);
                            if (item == null) return 0;
                            offerCount = item.getAttackValue();
                        }
                        Game.playSound(4);
                    } else {
                        int screenW = GameView.getScreenWidth();
                        int screenH = GameView.getScreenHeight();
                        int centerX = screenW / 2;
                        int panelY = screenH / 2 - 158 + 70 + 20;
                        int btnX = centerX - 86;
                        int firstY = panelY + 70 + 20;
                        // The strip between the + and - buttons confirms the amount
                        boolean hasChoice = UiUtil.isTouchInRect(released, cursorX, cursorY, btnX, firstY + 45, btnX + 172, firstY + 136 - 45);
                        if (hasChoice) {
                            Game.playSound(1);
                            choiceResult = 1;
                            state = 6;
                        }
                    }
                    // Back returns to the picker (state 3). Since 3 is not below 2, sent stays
                    // true and the prompt is not shown again.
                    return handleDialogInput(input, 3);
                }
                // Confirm screen for an item offer. Entry 0 accepts and returns to the offer
                // screen with the send button preselected; any other entry returns to the stepper
                // or the picker. The offer fields keep the chosen item either way.
                case 6: {
                    boolean touching = false;
                    boolean released = false;
                    int cursorX = 0, cursorY = 0;
                    if (input != null) {
                        touching = input.hidden;
                        released = input.active;
                        cursorX = input.priority;
                        cursorY = input.zOrder;
                    }
                    MenuButtons.setLabels("\u623b\u308b", "\uff79\uff9e\uff70\uff91\u623b");
                    MessageBox.clear();
                    // The inventory entry is read every frame so the back target can follow the
                    // same isStackable rule used on entry: 5 for stepper items and 3 otherwise.
                    int itemId = Game.state.getItem(offerItem).getItemId();
                    confirmHover = false;
                    boolean hasChoice = false;
                    if (released) {
                        int choice = hitTestCancel(released, cursorX, cursorY);
                        if (choice >= 0 && choice == choiceResult) hasChoice = true;
                    } else if (touching) {
                        int choice = hitTestCancel(touching, cursorX, cursorY);
                        if (choice >= 0) {
                            choiceResult = choice;
                            confirmHover = true;
                        }
                    }
                    // Accepting plays sound 1 while going back plays sound 2, the same split as
                    // the soft keys.
                    if (hasChoice) {
                        if (choiceResult == 0) {
                            Game.playSound(1);
                            lastChoice = 1;
                            state = 0;
                        } else {
                            Game.playSound(2);
                            if (!Item.isStackable(itemId)) {
                                state = 3;
                            } else {
                                state = 5;
                            }
                        }
                    }
                    // Back uses the same isStackable rule as the entry chosen above, so the soft
                    // key and the menu lead to the same place.
                    return handleDialogInput(input, Item.isStackable(itemId) ? 5 : 3);
                }
                // Zeny stepper in steps of 100. maxOffer is the smaller of the held Zeny and
                // 500000, rounded down to a multiple of 100: holding 12345 gives 12300. Both ends
                // wrap, and confirming needs an amount above 0.
                case 8: {
                    boolean released = false;
                    boolean pressed;
                    int cursorX, cursorY;
                    if (input != null) {
                        released = input.active;
                        pressed = input.solid;
                        cursorX = input.priority;
                        cursorY = input.zOrder;
                    } else {
                        pressed = false;
                        cursorX = 0;
                        cursorY = 0;
                    }
                    int zeny = Game.state.stats.zeny;
                    // Integer division by 100 and multiplication by 100 drop the remainder, so
                    // every reachable amount is a multiple of 100 from 0 to maxOffer.
                    int maxOffer = (zeny < 500000 ? zeny : 500000) / 100 * 100;

                    // With maxOffer 12300 and an offer of 12300, pressing + gives 12400, which is
                    // over the cap, so the amount wraps to 0.
                    if (hitTestAccept(pressed, cursorX, cursorY) > 0) {
                        offerCount += 100;
                        if (maxOffer < offerCount) {
                            offerCount = 0;
                        }
                        Game.playSound(4);
                    } else if (hitTestAccept(pressed, cursorX, cursorY) < 0) {
                        offerCount -= 100;
                        if (offerCount < 0) {
                            offerCount = maxOffer;
                        }
                        Game.playSound(4);
                    } else {
                        int screenW = GameView.getScreenWidth();
                        int screenH = GameView.getScreenHeight();
                        int centerX = screenW / 2;
                        int panelY = screenH / 2 - 113;
                        int btnX = centerX - 114;
                        int firstY = panelY + 70 + 20;
                        boolean hasChoice = UiUtil.isTouchInRect(released, cursorX, cursorY, btnX, firstY + 45, btnX + 228, firstY + 136 - 45);
                        // Touching the confirm strip at 0 Zeny does nothing, so an empty Zeny
                        // offer can only be made through the menu's clear entry.
                        if (hasChoice && offerCount > 0) {
                            Game.playSound(1);
                            choiceResult = 1;
                            state = 9;
                        }
                    }
                    // Back returns to the offer screen, clearing sent and restoring the snapshot.
                    return handleDialogInput(input, 0);
                }
                // Confirm screen for a Zeny offer. Entry 0 accepts as in state 6, and the other
                // entry returns to the Zeny stepper with the amount unchanged.
                case 9: {
                    boolean touching = false;
                    boolean released = false;
                    int cursorX = 0, cursorY = 0;
                    if (input != null) {
                        touching = input.hidden;
                        released = input.active;
                        cursorX = input.priority;
                        cursorY = input.zOrder;
                    }
                    MenuButtons.setLabels("\u623b\u308b", "\uff79\uff9e\uff70\uff91\u623b");
                    MessageBox.clear();
                    confirmHover = false;
                    boolean hasChoice = false;
                    if (released) {
                        int choice = hitTestCancel(released, cursorX, cursorY);
                        if (choice >= 0 && choice == choiceResult) hasChoice = true;
                    } else if (touching) {
                        int choice = hitTestCancel(touching, cursorX, cursorY);
                        if (choice >= 0) {
                            choiceResult = choice;
                            confirmHover = true;
                        }
                    }
                    if (hasChoice) {
                        if (choiceResult == 0) {
                            Game.playSound(1);
                            lastChoice = 1;
                            state = 0;
                        } else {
                            Game.playSound(2);
                            state = 8;
                        }
                    }
                    // Back also returns to the stepper. Since 8 is not below 2, sent is left as it
                    // is.
                    return handleDialogInput(input, 8);
                }
                // Sending the offer: the request goes out once, and the state waits, without any
                // time limit, until setServerResult stores a code of 0 or more. Both soft keys are
                // blanked so the player cannot leave mid-request.
                case 11:
                    MenuButtons.setLabels("", "");
                    MessageBox.clear();
                    // serverResult is set to -1 before sending so an old code cannot end the wait
                    // at once.
                    if (!requested) {
                        serverResult = -1;
                        GameScene.game.sendTradeOffer(offerType, offerItem, offerCount);
                        requested = true;
                    }
                    // requested is cleared on the way out so a later attempt sends a new request.
                    if (serverResult >= 0) {
                        state = 12;
                        requested = false;
                    }
                    return 0;
                // Result of sending: a tap on either message closes the window with 2 and puts
                // state back to 30, so the next visit refetches the registered offer.
                case 12: {
                    boolean released = false;
                    int cursorX = 0, cursorY = 0;
                    if (input != null) {
                        released = input.active;
                        cursorX = input.priority;
                        cursorY = input.zOrder;
                    }
                    MenuButtons.setLabels("", "");
                    MessageBox.clear();
                    int screenW = GameView.getScreenWidth();
                    int screenH = GameView.getScreenHeight();
                    int centerX = screenW / 2;
                    int centerY = screenH / 2;
                    boolean hasChoice = false;
                    // With code 0 the message box sits below the success panel. Its centre,
                    // centerY - 109 + 70 + 74, is the same point at which draw case 12 places that
                    // box.
                    if (serverResult == 0) {
                        int choice = UiUtil.hitTestChoices(released, cursorX, cursorY, 3, null, centerX, centerY - 109 + 70 + 74);
                        if (choice >= 0) hasChoice = true;
                    } else {
                        int choice = UiUtil.hitTestChoices(released, cursorX, cursorY, 3, null, centerX, centerY);
                        if (choice >= 0) hasChoice = true;
                    }
                    // resetState already sets state to 30, so the explicit assignment before it
                    // changes nothing; both lead to refetching.
                    if (hasChoice) {
                        Game.playSound(1);
                        state = 30;
                        resetState();
                        return 2;
                    }
                    return 0;
                }
                // Fetching the registered offer: sendResultAck runs once, then the state waits
                // until setOffer loads the offer fields and sets waitCode to 0. The soft keys are
                // blanked throughout.
                case 30:
                    MenuButtons.setLabels("", "");
                    MessageBox.clear();
                    // isWaiting keeps the request from being sent again while the reply is
                    // outstanding.
                    if (!isWaiting) {
                        waitCode = -1;
                        GameScene.game.sendResultAck();
                        isWaiting = true;
                    }
                    // The next visit opens on the offer screen with button 0 preselected; started
                    // is left alone, so the intro shows only after resetState.
                    if (waitCode >= 0) {
                        isWaiting = false;
                        lastChoice = 0;
                        state = 0;
                    }
                    return 0;
                default:
                    return 0;
            }
        } else if (mode == 1) {
            // Partner selection: stage 0 builds and shows the list, and stage 1 waits briefly
            // after a request has been sent.
            switch (stage) {
                // Input flags here are read the same way as in mode 0.
                case 0: {
                    boolean touching = false;
                    boolean released = false;
                    int cursorX = 0, cursorY = 0;
                    if (input != null) {
                        touching = input.hidden;
                        released = input.active;
                        cursorX = input.priority;
                        cursorY = input.zOrder;
                    }
                    int screenW = GameView.getScreenWidth();
                    int screenH = GameView.getScreenHeight();
                    // The list is rebuilt only while itemListState is 0, which reset(), the soft
                    // keys and the closing paths all set.
                    if (itemListState == 0) {
                        // Collect nearby named players that can be asked to trade
                        itemCount = 0;
                        // A getSpeed22() value of 0 on the local unit means trading is not offered
                        // at all, and status 1 shows a message instead of a list.
                        short localClass = SyncWorker.currentSlotRecord().getSpeed22();
                        if (localClass != 0) {
                            itemCount = 0;
                            HashIndex slotIndex = GameScene.map.entityList;
                            // allocate() returns a cursor key that each findEntry(key, 1) call
                            // advances. release(key) below frees it after the loop, including when
                            // the loop stops early at 10 entries.
                            int hashKey = slotIndex.allocate();
                            Unit2 profile = (Unit2) slotIndex.findEntry(hashKey, 1);
                            while (profile != null) {
                                // Skipped units are: those not alive, the local unit itself, those
                                // with no name, and, when the local value is 2, units whose
                                // getSpeed22() is also 2.
                                if (!profile.isAlive()) {
                                    profile = (Unit2) slotIndex.findEntry(hashKey, 1);
                                    continue;
                                }
                                if (profile == SyncWorker.currentSlotRecord()) {
                                    profile = (Unit2) slotIndex.findEntry(hashKey, 1);
                                    continue;
                                }
                                if (profile.name == null) {
                                    profile = (Unit2) slotIndex.findEntry(hashKey, 1);
                                    continue;
                                }
                                // Each skip advances the cursor before continuing; leaving out
                                // that call would make the loop spin on the same unit forever.
                                if (localClass == 2 && profile.getSpeed22() == 2) {
                                    profile = (Unit2) slotIndex.findEntry(hashKey, 1);
                                    continue;
                                }
                                // Ten is the capacity of itemIds and itemNames, so any further
                                // units are left out.
                                if (10 <= itemCount) break;
                                itemIds[itemCount] = profile.getPlayerId();
                                itemNames[itemCount] = profile.name;
                                itemCount++;
                                profile = (Unit2) slotIndex.findEntry(hashKey, 1);
                            }
                            // With a valid local value and nobody collected, status 2 shows the
                            // nobody-nearby message.
                            slotIndex.release(hashKey);
                            if (itemCount <= 0) {
                                itemListState = 2;
                            }
                        } else {
                            itemListState = 1;
                        }
                        // A non-empty list overrides the status set above and shows the list.
                        if (itemCount > 0) {
                            itemListState = 3;
                        }
                    }
                    // Either message closes the window with 1 after one tap, and clears the status
                    // so the list is rebuilt next time.
                    if (itemListState == 1 || itemListState == 2) {
                        int choice = UiUtil.hitTestChoices(released, cursorX, cursorY, 3, null, screenW / 2, screenH / 2);
                        if (choice >= 0) {
                            Game.playSound(1);
                            stage = 0;
                            itemListState = 0;
                            return 1;
                        }
                    } else if (itemListState == 3) {
                        // Same touch-then-release rule as the menus; hasHighlight clears each
                        // frame so the row is lit only while it is being touched.
                        hasHighlight = false;
                        boolean hasChoice = false;
                        if (released) {
                            int idx = hitTestItemList(released, cursorX, cursorY);
                            if (idx >= 0 && idx == selectedIndex) hasChoice = true;
                        } else if (touching) {
                            int idx = hitTestItemList(touching, cursorX, cursorY);
                            if (idx >= 0) {
                                selectedIndex = idx;
                                hasHighlight = true;
                            }
                        }
                        // scrollOffset is recomputed from the selection every frame through
                        // UiUtil.clampScroll, using the entry count and the window of 7 rows.
                        scrollOffset = UiUtil.clampScroll(selectedIndex, scrollOffset, itemCount, maxItems);
                        if (hasChoice) {
                            Game.playSound(1);
                            int selItemId = itemIds[selectedIndex];
                            // The request carries the chosen unit's getPlayerId() value and the
                            // current time in whole seconds.
                            GameScene.game.sendSelectItem(selItemId, (int) (System.currentTimeMillis() / 1000L));
                            // errorCode is set to -1 so a reply can be told apart from an older
                            // code, and the time is recorded for the 2-second wait in stage 1.
                            errorCode = -1;
                            stage = 1;
                            selectStartTime = System.currentTimeMillis();
                        }
                    }
                    return handleListInput(input);
                }
                // After a request is sent, a tap closes the window with 2. So does passing 2000
                // ms: a request sent at time t closes by itself once more than t + 2000 has
                // elapsed. Both paths clear the list status.
                case 1: {
                    boolean released = false;
                    int cursorX = 0, cursorY = 0;
                    if (input != null) {
                        released = input.active;
                        cursorX = input.priority;
                        cursorY = input.zOrder;
                    }
                    int screenW = GameView.getScreenWidth();
                    int screenH = GameView.getScreenHeight();
                    int choice = UiUtil.hitTestChoices(released, cursorX, cursorY, 3, null, screenW / 2, screenH / 2);
                    if (choice >= 0) {
                        Game.playSound(1);
                        stage = 0;
                        itemListState = 0;
                        return 2;
                    }
                    // The long difference is cast to int; this is exact for any wait far shorter
                    // than the 24 days an int of milliseconds can hold.
                    int elapsed = (int) (System.currentTimeMillis() - selectStartTime);
                    if (2000 < elapsed) {
                        stage = 0;
                        itemListState = 0;
                        return 2;
                    }
                    return handleListInput(input);
                }
                default:
                    return 0;
            }
        } else if (mode == 2) {
            // Incoming request: a notice, then an accept or cancel menu, then a wait for the
            // server and a result message. The 60-second window set in phase 0 covers both of the
            // first two phases.
            switch (requestPhase) {
                // timeoutStart is set on the first frame only; it is not reset between phases 0
                // and 1, so the player has 60 seconds in total to answer.
                case 0: {
                    boolean released = false;
                    int cursorX = 0, cursorY = 0;
                    if (input != null) {
                        released = input.active;
                        cursorX = input.priority;
                        cursorY = input.zOrder;
                    }
                    int screenW = GameView.getScreenWidth();
                    int screenH = GameView.getScreenHeight();
                    // A value of 0 or less means unset; resetTimers puts it back to 0 when the
                    // flow ends.
                    if (timeoutStart <= 0L) {
                        timeoutStart = System.currentTimeMillis();
                    }
                    int choice = UiUtil.hitTestChoices(released, cursorX, cursorY, 2, null, screenW / 2, screenH / 2);
                    // The timeout is checked before the tap, so if both happen in the same frame
                    // the request is dropped with 2.
                    if (60000 < (int) (System.currentTimeMillis() - timeoutStart)) {
                        resetTimers();
                        return 2;
                    }
                    // The tap moves to the menu without any sound choice; sound 1 plays as the
                    // phase changes.
                    if (choice >= 0) {
                        requestPhase = 1;
                        Game.playSound(1);
                    }
                    return 0;
                }
                // Accept or cancel menu for the incoming request, with touch-then-release
                // selection. subChoice holds the last touched entry and hasResponse lights it.
                case 1: {
                    boolean touching = false;
                    boolean released = false;
                    int cursorX = 0, cursorY = 0;
                    if (input != null) {
                        touching = input.hidden;
                        released = input.active;
                        cursorX = input.priority;
                        cursorY = input.zOrder;
                    }
                    hasResponse = false;
                    boolean hasChoice = false;
                    if (released) {
                        int choice = hitTestRequestDialog(released, cursorX, cursorY);
                        if (choice >= 0 && choice == subChoice) hasChoice = true;
                    } else if (touching) {
                        int choice = hitTestRequestDialog(touching, cursorX, cursorY);
                        if (choice >= 0) {
                            subChoice = choice;
                            hasResponse = true;
                        }
                    }
                    // The 60-second window still applies here, measured from the notice's first
                    // frame.
                    if (60000 < (int) (System.currentTimeMillis() - timeoutStart)) {
                        resetTimers();
                        return 2;
                    }
                    if (hasChoice) {
                        // Accepting sets dungeonLevel to 1 and sends sendRequest with true. It
                        // also records the wait start, clears resultCode, and sets errorCode to -1
                        // so mode 3 later waits for a real answer.
                        if (subChoice == 0) {
                            GameScene.dungeonLevel = 1;
                            GameScene.game.sendRequest(GameScene.bonusScore, true, GameScene.pendingIndex);
                            phaseStartTime = System.currentTimeMillis();
                            resultCode = 0;
                            requestPhase = 2;
                            errorCode = -1;
                        } else if (subChoice == 1) {
                            GameScene.dungeonLevel = 2;
                            GameScene.game.sendRequest(GameScene.bonusScore, false, GameScene.pendingIndex);
                            resetTimers();
                            Game.playSound(1);
                            return 2;
                        }
                        Game.playSound(1);
                    }
                    return 0;
                }
                // Waits for setResultCode only while dungeonLevel is still 1. A code of 1 closes
                // with 2, and a code of 2 shows the failure message. After 45000 ms without
                // either, the code becomes 3 and the timeout message shows.
                case 2:
                    if (GameScene.dungeonLevel == 1) {
                        int elapsed = (int) (System.currentTimeMillis() - phaseStartTime);
                        if (resultCode == 1) {
                            resetTimers();
                            return 2;
                        }
                        if (resultCode == 2) {
                            requestPhase = 3;
                        } else if (45000 < elapsed) {
                            resultCode = 3;
                            requestPhase = 3;
                        }
                    }
                    return 0;
                // Shows the failure or timeout message; a tap closes with 2 and clears the timers
                // for the next request.
                case 3: {
                    boolean released = false;
                    int cursorX = 0, cursorY = 0;
                    if (input != null) {
                        released = input.active;
                        cursorX = input.priority;
                        cursorY = input.zOrder;
                    }
                    int screenW = GameView.getScreenWidth();
                    int screenH = GameView.getScreenHeight();
                    // The dismiss type follows resultCode (2 or 3, else 0), mirroring which
                    // message draw case 3 shows.
                    int menuType = 0;
                    if (resultCode == 2) menuType = 2;
                    else if (resultCode == 3) menuType = 3;

                    int choice = UiUtil.hitTestChoices(released, cursorX, cursorY, menuType, null, screenW / 2, screenH / 2);
                    if (choice >= 0) {
                        Game.playSound(1);
                        resetTimers();
                        return 2;
                    }
                    return 0;
                }
                default:
                    return 0;
            }
        } else if (mode == 3) {
            // Trade review: an intro message, then the review screen with two buttons, then a wait
            // for the result code and the result message.
            switch (tradeStep) {
                // startTime is set on the first frame of the intro. A result that has already
                // arrived skips straight to step 13.
                case 0: {
                    boolean released = false;
                    int cursorX = 0, cursorY = 0;
                    if (input != null) {
                        released = input.active;
                        cursorX = input.priority;
                        cursorY = input.zOrder;
                    }
                    int screenW = GameView.getScreenWidth();
                    int screenH = GameView.getScreenHeight();
                    if (startTime <= 0L) {
                        startTime = System.currentTimeMillis();
                    }
                    // finishIfResult runs before input, so a result arriving during the intro ends
                    // the step even if the player taps in that frame.
                    if (!finishIfResult()) {
                        int choice = UiUtil.hitTestChoices(released, cursorX, cursorY, 2, null, screenW / 2, screenH / 2);
                        if (choice >= 0) {
                            Game.playSound(1);
                            selectedButton = 1;
                            tradeStep = 10;
                        } else if (waitLimitMs < (int) (System.currentTimeMillis() - startTime)) {
                            selectedButton = 1;
                            tradeStep = 10;
                        }
                    }
                    return 0;
                }
                // Review screen: the right button (index 1) is preselected, so a release acts only
                // after the player touches a button. Confirming sends sendConfirm with the two
                // party ids and tradeState, then waits.
                case 10: {
                    boolean touching = false;
                    boolean released = false;
                    int cursorX = 0, cursorY = 0;
                    if (input != null) {
                        touching = input.hidden;
                        released = input.active;
                        cursorX = input.priority;
                        cursorY = input.zOrder;
                    }
                    MenuButtons.setLabels("", "");
                    MessageBox.clear();
                    if (!finishIfResult()) {
                        boolean hasChoice = false;
                        hasButtonSelection = false;
                        if (released) {
                            int choice = hitTestTradeButtons(released, cursorX, cursorY);
                            if (choice >= 0 && choice == selectedButton) hasChoice = true;
                        } else if (touching) {
                            int choice = hitTestTradeButtons(touching, cursorX, cursorY);
                            if (choice >= 0) {
                                selectedButton = choice;
                                hasButtonSelection = true;
                            }
                        }
                        if (hasChoice) {
                            // The final flag is true only for button 1 and false for button 0;
                            // both paths wait in step 11 for the outcome.
                            if (selectedButton == 1) {
                                GameScene.game.sendConfirm(GameScene.tradePartyIds[0], GameScene.tradePartyIds[1], GameScene.tradeState, true);
                            } else {
                                GameScene.game.sendConfirm(GameScene.tradePartyIds[0], GameScene.tradePartyIds[1], GameScene.tradeState, false);
                            }
                            // After sending, step 11 only polls finishIfResult, and the soft keys
                            // stay blank until errorCode arrives.
                            tradeStep = 11;
                            Game.playSound(1);
                        }
                    }
                    return 0;
                }
                // Waiting for setErrorCode; once a code of 0 or more arrives, finishIfResult moves
                // to step 13.
                case 11:
                    MenuButtons.setLabels("", "");
                    finishIfResult();
                    return 0;
                // Result message: a tap closes with 2 and puts tradeStep and startTime back to 0,
                // so the next trade starts at the intro with a fresh timer.
                case 13: {
                    boolean released = false;
                    int cursorX = 0, cursorY = 0;
                    if (input != null) {
                        released = input.active;
                        cursorX = input.priority;
                        cursorY = input.zOrder;
                    }
                    int screenW = GameView.getScreenWidth();
                    int screenH = GameView.getScreenHeight();
                    MenuButtons.setLabels("", "");
                    int choice = UiUtil.hitTestChoices(released, cursorX, cursorY, 3, null, screenW / 2, screenH / 2);
                    if (choice >= 0) {
                        // errorCode is left as it is here; the next request sets it to -1 again
                        // before it is used.
                        tradeStep = 0;
                        startTime = 0L;
                        Game.playSound(1);
                        return 2;
                    }
                    return 0;
                }
                default:
                    return 0;
            }
        }
        return 0;
    }

    /**
     * Clears mode 1's stage and list status, so the next partner selection rebuilds the list from
     * the current surroundings.
     */
    public final void reset() {
        stage = 0;
        itemListState = 0;
    }

    /**
     * Loads the registered offer from outside. Setting waitCode to 0 is what releases state 30, so
     * this call also completes the fetch that state 30 started.
     */
    public final void setOffer(int type, int item, int count) {
        waitCode = 0;
        offerType = type;
        offerItem = item;
        offerCount = count;
    }

    /**
     * Reply to sendTradeOffer: a code of 0 or more ends state 11, and 0 selects the success layout
     * in state 12.
     */
    public final void setServerResult(int code) {
        serverResult = code;
    }

    /**
     * Reply read by mode 2 phase 2: 1 closes the flow, 2 shows the failure message, and other
     * codes leave it waiting until the 45-second timeout.
     */
    public final void setResultCode(int code) {
        resultCode = code;
    }

    /**
     * Reply read by mode 3 through finishIfResult and by draw step 13. Codes 121–124 get their own
     * messages there, other positive codes a generic one, and 0 the success message.
     */
    public final void setErrorCode(int code) {
        errorCode = code;
    }

    /**
     * Copies back the snapshot taken when the offer-screen menu opened, undoing any change made
     * since.
     */
    private void restoreOffer() {
        offerType = savedOfferType;
        offerItem = savedOfferItem;
        offerCount = savedOfferCount;
    }

    /**
     * Clears both prompt flags and returns to state 30, so the next update refetches the offer and
     * the offer screen shows its intro again.
     */
    private void resetState() {
        sent = false;
        started = false;
        state = 30;
    }

    /**
     * Renders the state that update left. The only fields it changes are the animation counters
     * animOffset and scrollTick, so each call advances those animations by one frame.
     */
    public final void draw(Graphics gfx) {
        if (mode == 0) {
            switch (state) {
                // The two buttons use hitTestConfirmButtons' geometry; the highlight follows
                // lastChoice only while hasHover shows a finger on a button.
                case 0: {
                    int screenW = GameView.getScreenWidth();
                    int screenH = GameView.getScreenHeight();
                    drawTradeScreen(gfx);
                    String[] btnLabels = {"\u5909\u66f4", "\u767b\u9332"};
                    int[] btnXOffsets = {-74, 74};
                    // Index 0 is drawn on the left and index 1 on the right, matching what update
                    // does with lastChoice 0 and 1.
                    for (int i = 0; i < 2; i++) {
                        int btnX = screenW / 2 + btnXOffsets[i] - 54;
                        int btnY = screenH / 2 - 240 + 48 + 170;
                        int btnW = 108;
                        int btnH = 42;
                        int bgColor = Graphics.rgb(255, 255, 255);
                        if (hasHover && i == lastChoice) {
                            bgColor = Graphics.rgb(140, 255, 221);
                        }
                        drawPanel(gfx, btnX, btnY, btnW, btnH, bgColor, 2);

                        int textColor;
                        if (hasHover && i == lastChoice) {
                            gfx.setColorRgb(255, 204, 0);
                            textColor = Graphics.rgb(102, 0, 0);
                        } else {
                            gfx.setColor(UiUtil.textColor);
                            textColor = UiUtil.textOutlineColor;
                        }
                        gfx.drawTextStyled(btnLabels[i], btnX + btnW / 2, btnY + btnH / 2, 18, 3, textColor);
                    }

                    // Until started is set, the screen is dimmed and the intro message is shown;
                    // one tap in update removes both.
                    if (!started) {
                        gfx.setColorArgb(0, 0, 0, 128);
                        gfx.fillRect(0, 0, screenW, screenH);

                        int dialogW = GameView.getScreenWidth();
                        int dialogH = GameView.getScreenHeight();
                        String[] dialogLines = {"\u4ea4\u63db\u6642\u306b\u76f8\u624b\u306b\u6e21\u3059\u3001\u30a2\u30a4\u30c6\u30e0\u30fbZeny\u3092",
                                "\u767b\u9332\u3057\u3066\u304f\u3060\u3055\u3044\u3002"};
                        GameScene.player.drawMessage(gfx, dialogW / 2, dialogH / 2, dialogLines, 3, false, 0, true, 0);
                    }
                    break;
                }
                // Menu of four entries under a prompt at screenH/2 - 120, sharing its geometry
                // with hitTestMenu; row i's highlight starts at menuYPos + 6 + 48·i.
                case 1: {
                    drawTradeScreen(gfx);
                    int screenW = GameView.getScreenWidth();
                    int screenH = GameView.getScreenHeight();
                    int centerX = screenW / 2;
                    int promptY = screenH / 2 - 120;
                    String[] promptLines = {"\u3069\u3061\u3089\u3092\u767b\u9332\u3057\u307e\u3059\u304b\uff1f"};
                    GameScene.player.drawMessage(gfx, centerX, promptY, promptLines, false, 0, false, 0);

                    int menuWidth = 138;
                    int menuHeight = 204;
                    int menuXPos = screenW / 2 - menuWidth / 2;
                    int menuYPos = promptY + 64;

                    int[][] btnColors = {
                            {UiUtil.textColor, UiUtil.textOutlineColor},
                            {Graphics.rgb(255, 204, 0), Graphics.rgb(102, 0, 0)}
                    };

                    UiUtil.fillPanel(gfx, menuXPos + 2, menuYPos, menuWidth - 4, menuHeight, UiUtil.panelColor);
                    if (menuHover) {
                        gfx.setColorRgb(189, 253, 237);
                        // The highlight band is 48 px per entry, the same spacing as the labels
                        // below, which sit at menuYPos + 16 + 48·i.
                        gfx.fillRect(menuXPos, menuYPos + 6 + menuIndex * 48, menuWidth, 48);
                    }
                    UiUtil.drawFrame(gfx, menuXPos, menuYPos, menuWidth, menuHeight, 1);
                    String[] choiceLabels = {"\u30a2\u30a4\u30c6\u30e0", "Zeny", "\u7a7a\u306b\u3059\u308b",
                            "\u30ad\u30e3\u30f3\u30bb\u30eb"};
                    for (int i = 0; i < 4; i++) {
                        int textColor;
                        if (menuHover && menuIndex == i) {
                            gfx.setColor(btnColors[1][0]);
                            textColor = btnColors[1][1];
                        } else {
                            gfx.setColor(btnColors[0][0]);
                            textColor = btnColors[0][1];
                        }
                        // For i = 2 the label lands at (2·24 + 8)·2 = 112 px below the menu top,
                        // inside the third 48-px band (102 to 150).
                        gfx.drawTextStyled(choiceLabels[i], screenW / 2, (i * 24 + 8) * 2 + menuYPos, 2, 3, textColor);
                    }
                    break;
                }
                case 2:
                    drawTradeScreen(gfx);
                    break;
                // Picker view: until sent is set, the picker is dimmed under the prompt that
                // update's first tap dismisses.
                case 3: {
                    int screenW = GameView.getScreenWidth();
                    int screenH = GameView.getScreenHeight();
                    drawBackground(gfx);
                    if (!sent) {
                        gfx.setColorArgb(0, 0, 0, 128);
                        gfx.fillRect(0, 0, screenW, screenH);
                        String[] lines = {"\u30a2\u30a4\u30c6\u30e0\u3092\u9078\u629e\u3057\u3066\u304f\u3060\u3055\u3044\u3002"};
                        GameScene.player.drawMessage(gfx, screenW / 2, screenH / 2, lines, 3, false, 0, true, 0);
                    }
                    break;
                }
                // Refusal message over the picker; drawBackground already dims it, since 4 is
                // above 3.
                case 4: {
                    int screenW = GameView.getScreenWidth();
                    int screenH = GameView.getScreenHeight();
                    drawBackground(gfx);
                    if (checkResult == -1) {
                        String[] lines = {"\u3053\u306e\u30a2\u30a4\u30c6\u30e0\u306f\u30c8\u30ec\u30fc\u30c9\u7981\u6b62\u3067\u3059\u3002"};
                        GameScene.player.drawMessage(gfx, screenW / 2, screenH / 2, lines, 3, false, 0, true, 1);
                    }
                    break;
                }
                // Stepper view: the item name panel, a prompt panel 20 px below it, and the amount
                // box at centerY + 22, which is where hitTestConfirm places its bands.
                case 5: {
                    int screenW = GameView.getScreenWidth();
                    int screenH = GameView.getScreenHeight();
                    int centerX = screenW / 2;
                    int centerY = screenH / 2;
                    drawBackground(gfx);

                    int countDialogX = centerX - 236;
                    int countDialogY = centerY - 158;
                    int panelW = 472;
                    int panelH = 70;
                    drawPanel(gfx, countDialogX, countDialogY, panelW, panelH, Graphics.rgb(255, 255, 255), 1);
                    Item item = Game.state.getItem(offerItem);
                    if (item != null) {
                        gfx.setColorRgb(125, 255, 255);
                        gfx.drawTextStyled(item.getDisplayNameInstance(), countDialogX + 236, countDialogY + 35, 18, 3, Graphics.rgb(0, 51, 153));

                        // If the item entry has vanished, only the name panel frame is drawn, and
                        // update's - wrap returns early in the same situation.
                        int panelX = centerX - 168;
                        int panelY2 = countDialogY + 70 + 20;
                        drawPanel(gfx, panelX, panelY2, 336, panelH, Graphics.rgb(255, 255, 255), 1);
                        gfx.setColorRgb(0, 0, 0);
                        gfx.drawTextStyled("\u3044\u304f\u3064\u8a2d\u5b9a\u3057\u307e\u3059\u304b\uff1f", panelX + 168, panelY2 + panelH / 2, 18, 0, Graphics.rgb(0, 51, 153));
                        int dialogPosY = panelY2 + panelH + 20;
                        int dialogW = 172;
                        int dialogX = centerX - dialogW / 2;
                        drawAmountDialog(gfx, dialogX, dialogPosY, dialogW, offerCount, "\u500b");
                    }
                    break;
                }
                case 6:
                    drawConfirmScreen(gfx);
                    break;
                // Zeny stepper view; the box at centerY - 23 matches hitTestAccept's firstY, and
                // its 228 width centres the contents with an offsetX of 28.
                case 8: {
                    int screenW = GameView.getScreenWidth();
                    int screenH = GameView.getScreenHeight();
                    int centerX = screenW / 2;
                    int centerY = screenH / 2;
                    drawTradeScreen(gfx);
                    int panelW = 336;
                    int panelH = 70;
                    int panelX = centerX - panelW / 2;
                    int panelYPos = centerY - 113;
                    drawPanel(gfx, panelX, panelYPos, panelW, panelH, Graphics.rgb(255, 255, 255), 1);
                    gfx.setColorRgb(0, 0, 0);
                    gfx.drawTextStyled("\u91d1\u984d\u3092\u8a2d\u5b9a\u3057\u3066\u304f\u3060\u3055\u3044\u3002", panelX + panelW / 2, panelYPos + panelH / 2, 18, 0, Graphics.rgb(0, 51, 153));
                    int zenyDialogY = panelYPos + panelH + 20;
                    int zenyDialogW = 228;
                    int zenyDialogX = centerX - zenyDialogW / 2;
                    // The "Zeny" label switches drawAmountDialog to its six-digit zero-padded
                    // display.
                    drawAmountDialog(gfx, zenyDialogX, zenyDialogY, zenyDialogW, offerCount, "Zeny");
                    break;
                }
                case 9:
                    drawConfirmScreen(gfx);
                    break;
                // Waiting view while the offer request is outstanding; nothing in it is touchable.
                case 11: {
                    int screenW = GameView.getScreenWidth();
                    int screenH = GameView.getScreenHeight();
                    drawTradeScreen(gfx);
                    String[] lines = {"\u767b\u9332\u901a\u4fe1\u4e2d\u3067\u3059\u3002",
                            "\u3057\u3070\u3089\u304f\u304a\u5f85\u3061\u304f\u3060\u3055\u3044"};
                    GameScene.player.drawMessage(gfx, screenW / 2, screenH / 2, lines, false, 0, false, 0);
                    break;
                }
                // The success layout puts its message box 74 px below the panel, at the same spot
                // update's dismiss hit test uses; other codes centre a single message.
                case 12: {
                    int screenW = GameView.getScreenWidth();
                    int screenH = GameView.getScreenHeight();
                    int centerX = screenW / 2;
                    int centerY = screenH / 2;
                    drawTradeScreen(gfx);
                    // Only code 0 counts as success; every other code of 0 or more shows the
                    // failure message.
                    if (serverResult == 0) {
                        int panelW = 472;
                        int panelH = 70;
                        int panelX = centerX - panelW / 2;
                        int panelYPos = centerY - 109;
                        drawPanel(gfx, panelX, panelYPos, panelW, panelH, Graphics.rgb(255, 255, 255), 1);
                        gfx.setColorRgb(0, 0, 0);
                        gfx.drawTextStyled("\u4ea4\u63db\u30a2\u30a4\u30c6\u30e0\u304c\u767b\u9332\u3055\u308c\u307e\u3057\u305f\u3002", panelX + panelW / 2, panelYPos + panelH / 2, 18, 0, Graphics.rgb(0, 51, 153));
                        String[] lines = {"Zeny\u3084\u6240\u6301\u30a2\u30a4\u30c6\u30e0\u306e",
                                "\u5185\u5bb9\u304c\u5909\u5316\u3059\u308b\u3068\u81ea\u52d5\u7684",
                                "\u306b\u767b\u9332\u60c5\u5831\u306f\u3001\u30ea\u30bb\u30c3\u30c8\u3055\u308c\u307e\u3059\u3002"};
                        GameScene.player.drawMessage(gfx, centerX, panelYPos + panelH + 74, lines, false, 0, true, 1);
                    } else {
                        String[] lines = {"\u767b\u9332\u306b\u5931\u6557\u3057\u307e\u3057\u305f"};
                        GameScene.player.drawMessage(gfx, centerX, centerY, lines, false, 0, true, 0);
                    }
                    break;
                }
                // Waiting view while state 30's ack request is outstanding.
                case 30: {
                    int screenW = GameView.getScreenWidth();
                    int screenH = GameView.getScreenHeight();
                    String[] lines = {"\u767b\u9332\u6e08\u307f\u60c5\u5831\u53d6\u5f97\u4e2d\u3067\u3059\u3002",
                            "\u3057\u3070\u3089\u304f\u304a\u5f85\u3061\u304f\u3060\u3055\u3044"};
                    GameScene.player.drawMessage(gfx, screenW / 2, screenH / 2, lines, false, 0, false, 0);
                    break;
                }
                default:
                    break;
            }
        } else if (mode == 1) {
            // Partner list views, one per itemListState value.
            switch (stage) {
                case 0: {
                    int screenW = GameView.getScreenWidth();
                    int screenH = GameView.getScreenHeight();
                    // Status 0 draws nothing; update rebuilds the list then and moves to one of
                    // the other statuses.
                    if (itemListState == 0) {
                        break;
                    } else if (itemListState == 1) {
                        String[] lines = {"\u4ea4\u63db\u3059\u308b\u30a2\u30a4\u30c6\u30e0\u60c5\u5831\u3092",
                                "\u8a2d\u5b9a\u3057\u3066\u304f\u3060\u3055\u3044\u3002"};
                        GameScene.player.drawMessage(gfx, screenW / 2, screenH / 2, lines, 3, false, 0, true, 1);
                    } else if (itemListState == 2) {
                        String[] lines = {"\u5468\u56f2\u306b\u4ed6\u306e\u30d7\u30ec\u30a4\u30e4\u30fc\u304c\u3044\u308b",
                                "\u72b6\u614b\u3067\u518d\u5ea6\u8a66\u3057\u3066\u304f\u3060\u3055\u3044\u3002"};
                        GameScene.player.drawMessage(gfx, screenW / 2, screenH / 2, lines, 3, false, 0, true, 0);
                    } else if (itemListState == 3) {
                        BitmapImage img = (BitmapImage) ResourceLoader.get(Game.frameSets[0].handle);
                        Bounds scrollUp = Game.frameSets[0].cellAt(9000, 14);
                        Bounds scrollDown = Game.frameSets[0].cellAt(9000, 20);
                        int maxIdx = itemCount;
                        if (maxItems < maxIdx) maxIdx = maxItems;
                        int[] listBox = {200, maxIdx * 44};
                        int[] listBoxPos = {34, 144};

                        int bgColor = Graphics.argb(26, 90, 131, 127);
                        UiUtil.fillPanel(gfx, listBoxPos[0], listBoxPos[1], listBox[0], listBox[1], bgColor);
                        if (hasHighlight) {
                            gfx.setColorRgb(83, 195, 190);
                            // hasHighlight is true only while a finger rests on a row, so a
                            // selection without a touch is not lit.
                            gfx.fillRect(listBoxPos[0], listBoxPos[1] + 2 + (selectedIndex - scrollOffset) * 44, listBox[0] - 2, 44);
                        }
                        int borderColor = Graphics.rgb(255, 255, 255);
                        UiUtil.drawBorder(gfx, listBoxPos[0], listBoxPos[1], listBox[0] - 2, listBox[1], borderColor, 2);

                        gfx.drawImageClip(img, listBoxPos[0], listBoxPos[1] - scrollUp.height / 2, scrollUp.srcX, scrollUp.srcY, scrollUp.width, scrollUp.height / 2);
                        gfx.drawImageClip(img, listBoxPos[0], listBoxPos[1] + listBox[1], scrollUp.srcX, scrollUp.srcY + scrollUp.height / 2, scrollUp.width, scrollUp.height / 2);

                        UiUtil.drawScrollBar(gfx, listBoxPos[0] + listBox[0] - 6, listBoxPos[1], 6, listBox[1], itemCount, maxItems, scrollOffset);

                        // Rows show itemNames from scrollOffset onward, one per visible slot; null
                        // names leave their row blank.
                        for (int i = 0; i < maxIdx; i++) {
                            int curIdx = scrollOffset + i;
                            String name = itemNames[curIdx];
                            if (name != null) {
                                int nameX = listBoxPos[0] + 10;
                                int nameY = listBoxPos[1] + 10;
                                gfx.setColorRgb(255, 255, 255);
                                gfx.drawTextStyled(name, nameX, i * 44 + nameY, 1, 1, Graphics.rgb(0, 51, 153));
                            }
                        }

                        // The blinking arrows appear only when more than one row is visible.
                        if (maxIdx > 1) {
                            // Blinking scroll arrows above and below the list
                            scrollTick++;
                            if (14 <= scrollTick) {
                                scrollTick -= 14;
                            }
                            // scrollTick stays within 0–13, so only the first 14 entries are used:
                            // a fade-in and fade-out over 7 frames followed by 7 frames hidden.
                            int[] scrollAlpha = {0, 102, 102, 204, 255, 204, 102, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                            img.setAlpha(scrollAlpha[scrollTick]);
                            gfx.drawImageClip(img, listBoxPos[0] + (listBox[0] / 2 - scrollDown.width / 2), listBoxPos[1] - scrollUp.height / 2, scrollDown.srcX, scrollDown.srcY, scrollDown.width, scrollDown.height / 2);
                            gfx.drawImageClip(img, listBoxPos[0] + (listBox[0] / 2 - scrollDown.width / 2), listBoxPos[1] + listBox[1] - 1, scrollDown.srcX, scrollDown.srcY + scrollDown.height / 2, scrollDown.width, scrollDown.height / 2);
                            img.setAlpha(255);
                        }
                    }
                    break;
                }
                // Confirmation that a request was sent, naming the selected entry, shown for the
                // stage-1 wait.
                case 1: {
                    int screenW = GameView.getScreenWidth();
                    int screenH = GameView.getScreenHeight();
                    String[] lines = {itemNames[selectedIndex] + "\u3055\u3093\u306b",
                            "\u30a2\u30a4\u30c6\u30e0\u4ea4\u63db\u8981\u8acb\u3092\u51fa\u3057\u307e\u3057\u305f\u3002"};
                    GameScene.player.drawMessage(gfx, screenW / 2, screenH / 2, lines, 3, false, 0, true, 0);
                    break;
                }
                default:
                    break;
            }
        } else if (mode == 2) {
            // Incoming-request views for phases 0 to 3.
            switch (requestPhase) {
                case 0: {
                    int screenW = GameView.getScreenWidth();
                    int screenH = GameView.getScreenHeight();
                    // lastMessage supplies the sender's name; with no name, phase 0 shows nothing,
                    // while its tap and timeout still work.
                    String senderName = GameScene.lastMessage;
                    if (senderName != null) {
                        String[] lines = {senderName + "\u3055\u3093\u304b\u3089",
                                "\u30a2\u30a4\u30c6\u30e0\u4ea4\u63db\u306e\u8981\u8acb\u304c\u304d\u307e\u3057\u305f\u3002"};
                        GameScene.player.drawMessage(gfx, screenW / 2, screenH / 2, lines, false, 0, true, 0);
                    }
                    break;
                }
                // The message is the same two lines as phase 0; the menu is placed using the y
                // that drawMessage returns, mirroring hitTestRequestDialog's layout.
                case 1: {
                    int screenW = GameView.getScreenWidth();
                    int screenH = GameView.getScreenHeight();
                    String[] lines = {GameScene.lastMessage + "\u3055\u3093\u304b\u3089",
                            "\u30a2\u30a4\u30c6\u30e0\u4ea4\u63db\u306e\u8981\u8acb\u304c\u304d\u307e\u3057\u305f\u3002"};
                    int msgY = GameScene.player.drawMessage(gfx, screenW / 2, screenH / 2, lines, false, 0, false, 0);
                    String[] btnLabels = {"\u53d7\u3051\u308b", "\u30ad\u30e3\u30f3\u30bb\u30eb"};
                    int menuX = screenW / 2;
                    // Two lines at 44 px each plus 16 px, the same figures that
                    // hitTestRequestDialog uses for msgBottom.
                    int menuY = msgY + (lines.length * 44 + 16);
                    int menuH = btnLabels.length * 44 + 16;
                    UiUtil.drawChoiceMenu(gfx, menuX, menuH / 2 + menuY, subChoice, btnLabels, null, 0, hasResponse);
                    break;
                }
                case 2: {
                    int screenW = GameView.getScreenWidth();
                    int screenH = GameView.getScreenHeight();
                    String[] lines = {"\u901a\u4fe1\u4e2d\u3067\u3059"};
                    GameScene.player.drawMessage(gfx, screenW / 2, screenH / 2, lines, false, 0, false, 0);
                    break;
                }
                // resultCode 2 shows the failure message and 3 the timeout message; other codes
                // leave the phase blank, while update still dismisses it on a tap.
                case 3: {
                    int screenW = GameView.getScreenWidth();
                    int screenH = GameView.getScreenHeight();
                    if (resultCode == 2) {
                        String[] lines = {GameScene.lastMessage + "\u3055\u3093\u3068\u306e",
                                "\u30a2\u30a4\u30c6\u30e0\u4ea4\u63db\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002"};
                        GameScene.player.drawMessage(gfx, screenW / 2, screenH / 2, lines, false, 0, true, 1);
                    } else if (resultCode == 3) {
                        String[] lines = {GameScene.lastMessage + "\u3055\u3093\u3068\u306e", "\u4ea4\u63db\u767b\u9332\u306f",
                                "\u30bf\u30a4\u30e0\u30a2\u30a6\u30c8\u3057\u307e\u3057\u305f\u3002"};
                        GameScene.player.drawMessage(gfx, screenW / 2, screenH / 2, lines, false, 0, true, 0);
                    }
                    break;
                }
                default:
                    break;
            }
        } else if (mode == 3) {
            // Trade review views for mode 3's steps.
            switch (tradeStep) {
                case 0: {
                    int screenW = GameView.getScreenWidth();
                    int screenH = GameView.getScreenHeight();
                    // The intro names the player at the side index opposite cursorCol, the same
                    // side drawOffers shows in the upper box.
                    int playerIdx = (GameScene.cursorCol + 1) % 2;
                    String[] lines = {GameScene.playerNames[playerIdx] + "\u3055\u3093\u3068",
                            "\u30a2\u30a4\u30c6\u30e0\u4ea4\u63db\u3092\u884c\u3044\u307e\u3059\u3002"};
                    gfx.setColorRgb(0, 0, 0);
                    GameScene.player.drawMessage(gfx, screenW / 2, screenH / 2, lines, false, 0, true, 0);
                    break;
                }
                case 10:
                    drawOffers(gfx);
                    break;
                // The review screen stays visible but dimmed, under the waiting message, until the
                // result arrives.
                case 11: {
                    int screenW = GameView.getScreenWidth();
                    int screenH = GameView.getScreenHeight();
                    drawOffers(gfx);
                    gfx.setColorArgb(0, 0, 0, 128);
                    gfx.fillRect(0, 0, screenW, screenH);
                    String[] lines = {"\u3057\u3070\u3089\u304f\u304a\u5f85\u3061\u304f\u3060\u3055\u3044"};
                    GameScene.player.drawMessage(gfx, screenW / 2, screenH / 2, lines, false, 0, false, 0);
                    break;
                }
                // Result message chosen by errorCode: 0 is success, 121 or 122 and 123 or 124 are
                // the two limit messages, and other positive codes a generic failure naming the
                // partner.
                case 13: {
                    int screenW = GameView.getScreenWidth();
                    int screenH = GameView.getScreenHeight();
                    int playerIdx = (GameScene.cursorCol + 1) % 2;
                    String playerName = GameScene.playerNames[playerIdx];
                    // Negative codes draw nothing, though finishIfResult only reaches this step
                    // with a code of 0 or more.
                    if (errorCode == 0) {
                        String[] lines = {playerName + "\u3055\u3093\u3068",
                                "\u30a2\u30a4\u30c6\u30e0\u4ea4\u63db\u3092\u3057\u307e\u3057\u305f\u3002"};
                        GameScene.player.drawMessage(gfx, screenW / 2, screenH / 2, lines, 3, false, 0, true, 0);
                    } else if (errorCode == 121 || errorCode == 122) {
                        String[] lines = {"\u6240\u6301\u5236\u9650\u6570\u30fb\u3082\u3057\u304f\u306f\u91cd\u91cf\u3092",
                                "\u30aa\u30fc\u30d0\u30fc\u3057\u3066\u3044\u307e\u3059\u3002"};
                        GameScene.player.drawMessage(gfx, screenW / 2, screenH / 2, lines, 3, false, 0, true, 1);
                    } else if (errorCode == 123 || errorCode == 124) {
                        String[] lines = {"Zeny\u306e\u6240\u6709\u91d1\u984d\u3092",
                                "\u30aa\u30fc\u30d0\u30fc\u3057\u3066\u3044\u307e\u3059\u3002"};
                        GameScene.player.drawMessage(gfx, screenW / 2, screenH / 2, lines, 3, false, 0, true, 1);
                    } else if (errorCode > 0) {
                        String[] lines = {playerName + "\u3055\u3093\u3068\u306e",
                                "\u30a2\u30a4\u30c6\u30e0\u4ea4\u63db\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002"};
                        GameScene.player.drawMessage(gfx, screenW / 2, screenH / 2, lines, 3, false, 0, true, 1);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }
}
