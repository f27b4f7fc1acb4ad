/*
 * Draws immediate-mode UI and answers touch hit tests against the same geometry. Each draw method
 * derives its box from a centre or top edge, row counts and the ROW and width constants, and the
 * matching hit test recomputes that box from the same values, so the two must change together.
 * drawItemList and drawTabs record where they drew in static fields, and hitListRow, pickTab and
 * the default scrollList read those fields on a later input pass. Instance state holds the message
 * window's blink counter, a grid item picker that needs two taps on one cell to pick, and request
 * flags that callers poll.
 */
package app.roms.battle;

import app.roms.game.Game;
import app.roms.game.GameScene;
import app.roms.game.GameState;
import app.roms.game.MenuButtons;
import app.roms.game.MessageBox;
import app.roms.render.BitmapImage;
import app.roms.render.Graphics;
import app.roms.resource.ResourceLoader;
import app.roms.scene.MatrixStack;
import app.roms.scene.Vector3;
import app.roms.view.GameView;

/**
 * Immediate-mode UI helpers (panels, lists, choice menus, hit tests) and, on the instance that
 * AppRoot creates as GameScene.player, the message window, the item picker and the request state.
 */
public class UiUtil {
    public static final int barHeight = 36;

    public static int panelColor = Graphics.argb(255, 255, 255, 232);
    public static int selectedPanelColor = Graphics.rgb(236, 244, 255);
    public static int rowColorEven = Graphics.rgb(255, 255, 255);
    public static int rowColorOdd = Graphics.rgb(228, 238, 252);
    public static int warnColor = Graphics.argb(255, 236, 236, 240);
    public static int noticeColor = Graphics.rgb(255, 244, 244);
    public static int slotFillColor = Graphics.argb(0, 32, 96, 160);
    public static int slotBorderColor = Graphics.rgb(102, 153, 255);
    public static int textColor = Graphics.rgb(255, 255, 255);
    public static int textOutlineColor = Graphics.rgb(0, 51, 153);
    /**
     * Colors, one per rank.
     */
    public static int[] rankColors = {Graphics.rgb(255, 255, 255), Graphics.rgb(255, 102, 51),
            Graphics.rgb(102, 204, 255), Graphics.rgb(204, 153, 51), Graphics.rgb(153, 255, 102)};
    /**
     * Colors paired by index with rankColors.
     */
    public static int[] rankSizes = {Graphics.rgb(0, 51, 153), Graphics.rgb(102, 0, 0),
            Graphics.rgb(0, 0, 102), Graphics.rgb(51, 34, 0), Graphics.rgb(0, 68, 0)};
    /**
     * Alpha per cursor frame, fading from 255 to 127 and back; drawCursor wraps frame over these
     * eight entries.
     */
    public static int[] arrowFrames = {255, 223, 191, 159, 127, 159, 191, 223};
    public static MatrixStack iconSet = new MatrixStack();

    /**
     * Default labels for two-button prompts. drawMessage always uses them for its choice row, and
     * the choice-list methods fall back to them when given no labels.
     */
    public static String[] choiceButtons = {"\u306f\u3044", "\u3044\u3044\u3048"};
    public static String emptyText = GameView.decodeString(new byte[] { });
    public static String noLabel = GameView.decodeString(new byte[] { });

    /**
     * Scroll offset and selected row handed to scrollList; updateItemPicker loads picker rows into
     * it before each call.
     */
    public static int[] scrollPair = new int[2];
    /**
     * Static, so shared by every instance. Set when the picker confirms a pick and cleared by
     * resetItemPicker, resetSlot and resetState.
     */
    public static boolean itemPicked;

    private static final int MESSAGE_WIDTH = 472;
    /**
     * Height of message lines, choice rows and buttons; draw code and hit tests both depend on it.
     */
    private static final int ROW = 44;
    private static final int LIST_ROW = 42;
    private static final int TAB_HEIGHT = 34;
    private static final int PICKER_ROWS = 6;
    private static final int PICKER_CELL = 52;
    private static final int messageColor = Graphics.argb(0, 24, 72, 216);
    private static final int highlightColor = Graphics.rgb(189, 253, 237);
    private static final int highlightText = Graphics.rgb(255, 204, 0);
    private static final int highlightOutline = Graphics.rgb(102, 0, 0);
    private static final int disabledText = Graphics.rgb(153, 153, 153);
    private static final byte[][] statLabels = {new byte[] { }, new byte[] { }, new byte[] { },
            new byte[] { }, new byte[] { }, new byte[] { }, new byte[] { }};
    private static final byte[] noEquipText = new byte[] { };

    /**
     * Geometry recorded by the last drawItemList and drawTabs calls; resetState restores the
     * centred defaults.
     */
    private static int listLeft;
    private static int listTop;
    private static int listWidth = 472;
    private static int listRows = 4;
    private static int tabLeft;
    private static int tabTop;
    private static int tabWidth = 472;
    private static int tabCount = 1;
    /**
     * Cache key box * 1000 + slot for previewValues, where box 2 and slot 15 give 2015; -1 forces
     * a reload.
     */
    private static int previewKey = -1;
    private static int[] previewValues = new int[8];
    /**
     * Holds the last ten messages, oldest first; messageCount is the number filled.
     */
    private static String[] messageLog = new String[10];
    private static int messageCount;

    /**
     * Set by clearResponse; isReady reports the inverse.
     */
    public boolean sendPending;
    /**
     * Set by closeDialog and cleared by showError; isDialogDone reports the inverse.
     */
    public boolean answerPending;
    public int dialogTimer;
    public int blinkCounter;
    public int inventoryMode;
    public String selectedName;

    private GameView display;
    private int dialogCode;
    /**
     * Compact list of inventory slot numbers that hold an item. Only the first pickerCount entries
     * are valid, and picker cells index into this list.
     */
    private int[] pickerSlots = new int[GameState.capacityOf(0)];
    private int pickerCount;
    private int pickerScroll;
    /**
     * A cell index into pickerSlots, not a slot number.
     */
    private int pickerCursor;
    /**
     * Cells per picker row; each updateItemPicker and drawItemPicker call rewrites it.
     */
    private int pickerColumns = 6;
    /**
     * Inventory slot of the confirmed pick, or -1.
     */
    private int pickedSlot = -1;
    /**
     * Armed by a tap on the cursor cell, so that the next tap there confirms. Moving the cursor,
     * scrolling or setInputState disarms it.
     */
    private boolean pickerArmed;

    public UiUtil() {
        // The static layout fields are reset on every construction, which also affects any other
        // instance.
        resetState();
    }

    public final void attach(GameView view) {
        this.display = view;
        resetUi();
    }

    public static boolean isTouchInRect(boolean touched, int x, int y, int left, int top, int right, int bottom) {
        // Half-open test: left and top edges count, right and bottom do not, so adjacent boxes
        // never both hit.
        return touched && left <= x && x < right && top <= y && y < bottom;
    }

    public static boolean isClicked(boolean touched, int x, int y) {
        return isTouchInRect(touched, x, y, 0, 0, GameView.getScreenWidth(), GameView.getScreenHeight());
    }

    public static boolean isButtonPressed(boolean touched, int x, int y, int rows) {
        // With no labels, hitTestChoices tests the whole message box centred on screen and returns
        // 0 or -1, so any tap inside counts as a press.
        return hitTestChoices(touched, x, y, rows, null, GameView.getScreenWidth() / 2, GameView.getScreenHeight() / 2) >= 0;
    }

    public static int hitTestChoices(boolean touched, int x, int y, int rows, String[] labels, int cx, int cy) {
        if (!touched) {
            return -1;
        }
        // Recomputes the box drawMessage draws: rows * 44 + 16 for the text, plus 60 when a button
        // row follows. Example: 2 rows with labels give 104 + 60 = 164 px high, with top at cy -
        // 82.
        int textHeight = rows * ROW + 16;
        int height = textHeight + (labels != null ? ROW + 16 : 0);
        int left = cx - MESSAGE_WIDTH / 2;
        int top = cy - height / 2;
        if (labels == null) {
            return isTouchInRect(touched, x, y, left, top, left + MESSAGE_WIDTH, top + height) ? 0 : -1;
        }
        int buttonWidth = choiceButtonWidth(labels.length);
        // Buttons are centred with 16 px gaps: two buttons of 172 px span 360 px, so rowLeft is cx
        // - 180.
        int rowLeft = cx - (labels.length * buttonWidth + (labels.length - 1) * 16) / 2;
        int buttonTop = top + textHeight;
        for (int i = 0; i < labels.length; i++) {
            int bx = rowLeft + i * (buttonWidth + 16);
            if (isTouchInRect(touched, x, y, bx, buttonTop, bx + buttonWidth, buttonTop + ROW)) {
                return i;
            }
        }
        return -1;
    }

    public static int hitChoiceList(boolean touched, int x, int y, String[] labels, int cx, int top) {
        // Converts a top edge into the centre the other overload expects, using labels.length
        // rows.
        return hitChoiceList(touched, x, y, labels.length, labels, cx, top + (labels.length * ROW + 16) / 2);
    }

    public static int hitChoiceList(boolean touched, int x, int y, int count, String[] labels, int cx, int cy) {
        if (!touched) {
            return -1;
        }
        // Null labels with no count fall back to the two default labels. Null labels with a
        // positive count keep that count, and the width drops to the 200 px minimum.
        if (labels == null && count <= 0) {
            labels = choiceButtons;
            count = labels.length;
        }
        int width = menuWidth(labels);
        int height = count * ROW + 16;
        int left = cx - width / 2;
        // The +8 skips the top padding so the hit rows line up with the rows drawChoiceMenu draws
        // at top + 8.
        int top = cy - height / 2 + 8;
        for (int i = 0; i < count; i++) {
            if (isTouchInRect(touched, x, y, left, top + i * ROW, left + width, top + (i + 1) * ROW)) {
                return i;
            }
        }
        return -1;
    }

    public static int hitFixedRow(boolean touched, int x, int y, int scroll, int count, int rows, int left, int top,
            int width, int height, int inset) {
        // The inset trims the right edge so touches on the scroll bar do not read as rows.
        if (rows <= 0 || !isTouchInRect(touched, x, y, left, top, left + width - inset, top + height)) {
            return -1;
        }
        // Maps the touch proportionally onto the visible rows: with 4 rows in 168 px, a touch 100
        // px down gives 100 * 4 / 168 = 2, then scroll is added.
        int index = scroll + (y - top) * rows / height;
        return index < count ? index : -1;
    }

    public static int hitListRow(boolean touched, int x, int y, int scroll, int count, int columns) {
        // Hits against the list geometry recorded by the last drawItemList.
        return hitFixedRow(touched, x, y, scroll, count, listRows, listLeft, listTop, listWidth, listRows * LIST_ROW, 16);
    }

    public static int pickTab(boolean touched, int x, int y, int current, int count, int columns) {
        if (count <= 0 || !isTouchInRect(touched, x, y, tabLeft, tabTop, tabLeft + tabWidth, tabTop + TAB_HEIGHT)) {
            return current;
        }
        // Tabs split tabWidth evenly: with 472 px and 4 tabs, a touch 300 px from the left gives
        // index 2. A touch past the last real tab keeps current.
        int index = (x - tabLeft) * tabCount / tabWidth;
        return index < count ? index : current;
    }

    public static int stepCounter(int counter, int period) {
        // Wraps counter into 0..period-1; a period of 0 or less yields 0.
        return period <= 0 ? 0 : (counter + 1) % period;
    }

    public static int stepIndex(int target, int current, int count, int step) {
        if (count <= 0 || target == current) {
            return current;
        }
        // forward is the distance going up modulo count, and move goes the shorter way round,
        // forward on a tie. Example: count 8, current 1 and target 6 give forward 5 and backward
        // 3, so move is -step.
        int forward = ((target - current) % count + count) % count;
        int move = forward <= count - forward ? step : -step;
        // If a step would overshoot the shorter distance, the result snaps to target.
        if (Math.abs(move) > Math.min(forward, count - forward)) {
            return target;
        }
        // The double modulo keeps negative sums inside 0..count-1.
        return ((current + move) % count + count) % count;
    }

    public static int clampIndex(int index, int count) {
        // An empty count or a negative index both give 0.
        if (count <= 0 || index < 0) {
            return 0;
        }
        return index >= count ? count - 1 : index;
    }

    /**
     * Moves scroll only as far as needed to show selected, then limits it to count - rows and to
     * 0. Example: selected 9, scroll 2, rows 4 and count 12 give 6; with count 3 the upper limit
     * is -1, so the result is 0.
     */
    public static int clampScroll(int selected, int scroll, int count, int rows) {
        if (selected < scroll) {
            scroll = selected;
        } else if (selected >= scroll + rows) {
            scroll = selected - rows + 1;
        }
        int max = count - rows;
        if (scroll > max) {
            scroll = max;
        }
        return scroll < 0 ? 0 : scroll;
    }

    public static void fillPanel(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    public static void fillPanel(Graphics g, int x, int y, int w, int h, int color, int style) {
        // Fills inside a 2 px margin so the frame drawn after it covers the edge; style 4 swaps in
        // the message color.
        fillPanel(g, x + 2, y + 2, w - 4, h - 4, style == 4 ? messageColor : color);
        drawFrame(g, x, y, w, h, style);
    }

    public static void drawFrame(Graphics g, int x, int y, int w, int h, int style) {
        int outer;
        int inner;
        // Styles 1 and 4 are blue, 2 is red and anything else is grey.
        if (style == 1 || style == 4) {
            outer = Graphics.rgb(0, 51, 153);
            inner = Graphics.rgb(102, 153, 255);
        } else if (style == 2) {
            outer = Graphics.rgb(153, 0, 0);
            inner = Graphics.rgb(255, 102, 102);
        } else {
            outer = Graphics.rgb(51, 51, 51);
            inner = Graphics.rgb(170, 170, 170);
        }
        g.setColor(inner);
        g.drawOutlinedRect(x, y, w, h, outer);
    }

    public static void drawBorder(Graphics g, int x, int y, int w, int h, int color, int thickness) {
        g.setColor(color);
        for (int i = 0; i < thickness; i++) {
            // Each pass insets the outline by one pixel per side, so thickness 3 draws three
            // nested rectangles.
            g.drawRectOutline(x + i, y + i, w - i * 2, h - i * 2);
        }
    }

    public static void drawListBackground(Graphics g, int x, int y, int w, int h, int base, int even, int odd,
            int rowHeight, int scroll) {
        fillPanel(g, x, y, w, h, base);
        if (rowHeight <= 0) {
            return;
        }
        // Stripes follow the absolute index scroll + row, so each item keeps its shade as the list
        // scrolls; the last row is cut to the panel height.
        for (int row = 0; row * rowHeight < h; row++) {
            int rowY = y + row * rowHeight;
            int rowH = Math.min(rowHeight, y + h - rowY);
            fillPanel(g, x, rowY, w, rowH, (scroll + row) % 2 == 0 ? even : odd);
        }
    }

    public static void drawTitleBar(Graphics g, int x, int y, int w, String title) {
        fillPanel(g, x, y, w, 44, Graphics.rgb(0, 51, 153));
        g.setColor(Graphics.rgb(102, 153, 255));
        g.fillRect(x + 2, y + 2, w - 4, 2);
        drawFrame(g, x, y, w, 44, 1);
        if (title != null) {
            g.setFontSize(0);
            g.setColor(textColor);
            g.drawTextStyled(title, x + w / 2, y + 22, 18, 3, textOutlineColor);
        }
    }

    public static void drawBackground(Graphics g, int width, int height) {
        g.setColorRgb(0, 0, 0);
        g.fillRect(0, 0, width, height);
        for (int band = 0; band < 8; band++) {
            g.setColorRgb(0, 16 + band * 6, 48 + band * 12);
            // Eight bands grow brighter downward; the +1 covers the rounding gaps between bands.
            g.fillRect(0, height * band / 8, width, height / 8 + 1);
        }
    }

    public static void drawCaption(Graphics g, int x, int y) {
        fillPanel(g, x, y, 480, 120, messageColor);
        drawFrame(g, x, y, 480, 120, 1);
    }

    public static void drawNotice(Graphics g, int cx, int y, String text) {
        fillPanel(g, cx - 236, y, 472, 96, panelColor, 1);
        g.setFontSize(0);
        g.setColorRgb(0, 0, 0);
        g.drawTextAligned(text, cx, y + 48, 18);
    }

    public static void drawBubble(Graphics g, int x, int y, String label, String description) {
        fillPanel(g, x, y, 240, 88, panelColor, 1);
        g.setFontSize(0);
        if (label != null) {
            g.setColor(textColor);
            g.drawTextStyled(label, x + 120, y + 6, 2, 3, textOutlineColor);
        }
        if (description != null) {
            g.setColorRgb(0, 0, 0);
            // The clip keeps long descriptions inside the bubble's lower 40 px.
            g.setClip(x + 4, y + 44, 232, 40);
            g.drawTextAligned(description, x + 120, y + 48, 2);
            g.updateFade();
        }
    }

    public static void drawTabs(Graphics g, int x, int y, String[] names, int count, int selected) {
        drawTabs(g, x, y, names, count, selected, 472);
    }

    public static void drawTabs(Graphics g, int x, int y, String[] names, int count, int selected, int width) {
        // Records the tab geometry for pickTab. tabCount is at least 1, so neither the loop below
        // nor pickTab divides by zero.
        tabLeft = x;
        tabTop = y;
        tabWidth = width;
        tabCount = count <= 0 ? 1 : count;
        g.setFontSize(0);
        for (int i = 0; i < count; i++) {
            // Each edge comes from i and i + 1, so neighbouring tabs share edges exactly even when
            // the width does not divide evenly.
            int left = x + i * width / tabCount;
            int right = x + (i + 1) * width / tabCount;
            fillPanel(g, left, y, right - left, TAB_HEIGHT, i == selected ? highlightColor : Graphics.rgb(102, 119, 153), 1);
            if (names != null && i < names.length && names[i] != null) {
                if (i == selected) {
                    g.setColor(highlightText);
                    g.drawTextStyled(names[i], (left + right) / 2, y + TAB_HEIGHT / 2, 18, 3, highlightOutline);
                } else {
                    g.setColor(textColor);
                    g.drawTextStyled(names[i], (left + right) / 2, y + TAB_HEIGHT / 2, 18, 3, textOutlineColor);
                }
            }
        }
    }

    public static void drawCursor(Graphics g, int x, int y, int flip, int frame, int cell) {
        FrameSet2 frames = Game.frameSets[0];
        Bounds bounds = frames == null ? null : frames.cellAt(9000, cell);
        BitmapImage image = frames == null ? null : (BitmapImage) ResourceLoader.get(frames.handle);
        // A missing frame set, cell bounds or image skips drawing.
        if (bounds == null || image == null) {
            return;
        }
        // frame picks an alpha from arrowFrames, wrapped so that negative frames also work. Alpha
        // is set back to 255 afterwards so later draws of the image are opaque.
        image.setAlpha(arrowFrames[((frame % arrowFrames.length) + arrowFrames.length) % arrowFrames.length]);
        g.drawImageTransformed(image, x, y, bounds.srcX, bounds.srcY, bounds.width, bounds.height, flip);
        image.setAlpha(255);
    }

    public static void drawArrows(Graphics g, int leftX, int rightX, int y, int frame) {
        // Both arrows use the same cell, and the left one is drawn with flip 1.
        drawCursor(g, leftX, y, 1, frame, 8);
        drawCursor(g, rightX, y, 0, frame, 8);
    }

    public static void drawScrollBar(Graphics g, int x, int y, int height, int total, int visible, int first) {
        drawScrollBar(g, x, y, 6, height, total, visible, first);
    }

    public static void drawScrollBar(Graphics g, int x, int y, int width, int height, int total, int visible, int first) {
        g.setColorRgb(51, 68, 102);
        g.fillRect(x, y, width, height);
        // When everything fits, the whole track is drawn as the thumb.
        if (total <= visible || total <= 0) {
            g.setColorRgb(153, 187, 255);
            g.fillRect(x, y, width, height);
            return;
        }
        // The thumb is proportional but at least 8 px, and its offset scales first over total -
        // visible. Example: height 160, total 20, visible 4 and first 8 give a 32 px thumb at y +
        // 128 * 8 / 16 = y + 64.
        int thumb = Math.max(8, height * visible / total);
        int thumbY = y + (height - thumb) * clampIndex(first, total - visible + 1) / (total - visible);
        g.setColorRgb(153, 187, 255);
        g.fillRect(x, thumbY, width, thumb);
    }

    public static void drawAmount(Graphics g, int value, String suffix, int x, int y, int align) {
        StringBuilder digits = new StringBuilder(Integer.toString(Math.abs(value)));
        // Inserts a comma every three digits from the right, so 1234567 becomes 1,234,567. The
        // sign goes on after grouping so it is never counted as a digit.
        for (int i = digits.length() - 3; i > 0; i -= 3) {
            digits.insert(i, ',');
        }
        if (value < 0) {
            digits.insert(0, '-');
        }
        if (suffix != null) {
            digits.append(suffix);
        }
        g.drawTextAligned(digits.toString(), x, y, align);
    }

    public static void drawZeny(Graphics g, int value, int x, int y) {
        g.setFontSize(0);
        g.setColorRgb(0, 0, 0);
        drawAmount(g, value, " Zeny", x, y, 20);
    }

    public static void drawMoney(Graphics g, int x, int y, int value, boolean shopPoints) {
        fillPanel(g, x, y, 472, 36, panelColor, 1);
        g.setFontSize(0);
        g.setColorRgb(0, 0, 0);
        g.drawTextAligned(shopPoints ? "\u6240\u6301ShopPoint" : "\u6240\u6301\u91d1", x + 16, y + 18, 17);
        drawAmount(g, value, shopPoints ? " P" : " Zeny", x + 456, y + 18, 20);
    }

    public static void drawChoiceMenu(Graphics g, int cx, int top, int selected, String[] labels, boolean focused) {
        // Converts a top edge to the centre the full overload expects.
        drawChoiceMenu(g, cx, top + (labels.length * ROW + 16) / 2, selected, labels, null, 1, focused);
    }

    public static void drawChoiceMenu(Graphics g, int cx, int cy, int selected, String[] labels, int style) {
        drawChoiceMenu(g, cx, cy, selected, labels, null, style, true);
    }

    public static void drawChoiceMenu(Graphics g, int cx, int cy, int selected, String[] labels, int[] disabled,
            int style, boolean focused) {
        if (labels == null) {
            labels = choiceButtons;
        }
        int width = menuWidth(labels);
        int height = labels.length * ROW + 16;
        int left = cx - width / 2;
        int top = cy - height / 2;
        // Style 0 is drawn with style 1's frame.
        fillPanel(g, left, top, width, height, messageColor, style == 0 ? 1 : style);
        g.setFontSize(0);
        for (int i = 0; i < labels.length; i++) {
            int rowY = top + 8 + i * ROW;
            // A disabled row gets no highlight even when selected, and its label is drawn grey.
            boolean off = disabled != null && i < disabled.length && disabled[i] != 0;
            if (i == selected && focused && !off) {
                g.setColor(highlightColor);
                g.fillRect(left + 4, rowY, width - 8, ROW);
            }
            // A null label leaves an empty row that still takes up space.
            if (labels[i] == null) {
                continue;
            }
            if (off) {
                g.setColor(disabledText);
                g.drawTextStyled(labels[i], cx, rowY + ROW / 2, 18, 3, Graphics.rgb(51, 51, 51));
            } else if (i == selected && focused) {
                g.setColor(highlightText);
                g.drawTextStyled(labels[i], cx, rowY + ROW / 2, 18, 3, highlightOutline);
            } else {
                g.setColor(textColor);
                g.drawTextStyled(labels[i], cx, rowY + ROW / 2, 18, 3, textOutlineColor);
            }
        }
    }

    private static int menuWidth(String[] labels) {
        int widest = 0;
        if (labels != null) {
            for (int i = 0; i < labels.length; i++) {
                if (labels[i] != null) {
                    widest = Math.max(widest, Graphics.measureWithFont(0, labels[i]));
                }
            }
        }
        // Widest label plus 48 px of padding, never under 200.
        return Math.max(200, widest + 48);
    }

    private static int choiceButtonWidth(int count) {
        if (count <= 0) {
            return 172;
        }
        // Fits count buttons and their 16 px gaps into the message width less 32, capped at 172:
        // three buttons give (440 - 32) / 3 = 136.
        return Math.min(172, (MESSAGE_WIDTH - 32 - (count - 1) * 16) / count);
    }

    public static void drawItemList(Graphics g, int cx, int top, int selected, int scroll, int style, int box,
            int[] amounts, int[] ids, int rows, int count, int kind, int highlightId) {
        drawItemList(g, cx, top, selected, scroll, style, box, amounts, ids, rows, count, kind, highlightId, null, true);
    }

    public static void drawItemList(Graphics g, int cx, int top, int selected, int scroll, int style, int box,
            int[] amounts, int[] ids, int rows, int count, int kind, int highlightId, boolean[] marked) {
        drawItemList(g, cx, top, selected, scroll, style, box, amounts, ids, rows, count, kind, highlightId, marked, true);
    }

    public static void drawItemList(Graphics g, int cx, int top, int selected, int scroll, int style, int box,
            int[] amounts, int[] ids, int rows, int count, int kind, int highlightId, boolean[] marked, boolean focused) {
        // Records the geometry that hitListRow and scrollList read later; rows under 1 become 1.
        int left = cx - 236;
        listLeft = left;
        listTop = top;
        listWidth = 472;
        listRows = rows <= 0 ? 1 : rows;
        int height = listRows * LIST_ROW;
        drawListBackground(g, left, top, 472, height, panelColor, rowColorEven, rowColorOdd, LIST_ROW, scroll);
        // Style 0 treats ids as inventory slot numbers in box; any other style treats ids as item
        // ids.
        boolean slots = style == 0;
        g.setFontSize(0);
        for (int row = 0; row < listRows; row++) {
            int index = scroll + row;
            // Stops at the end of count or of ids, whichever comes first.
            if (ids == null || index >= count || index >= ids.length) {
                break;
            }
            int rowY = top + row * LIST_ROW;
            String name;
            int itemId;
            int quantity = 0;
            if (slots) {
                Item item = Game.state.getInventorySlot(box, ids[index]);
                if (item == null) {
                    continue;
                }
                itemId = item.getItemId();
                name = item.getDisplayNameInstance();
                // For stacking items the stack size is read through getAttackValue.
                if (Item.isStackable(itemId)) {
                    quantity = item.getAttackValue();
                }
            } else {
                itemId = ids[index];
                name = Item.getName(itemId, true);
            }
            // An amounts entry overrides the stack size taken from the slot.
            if (amounts != null && index < amounts.length) {
                quantity = amounts[index];
            }
            if (index == selected) {
                g.setColor(focused ? highlightColor : selectedPanelColor);
                g.fillRect(left + 2, rowY + 1, 468, LIST_ROW - 2);
            }
            int textX = left + 16;
            if (marked != null && index < marked.length && marked[index]) {
                g.setColor(textOutlineColor);
                g.fillRect(left + 10, rowY + 13, 16, 16);
                textX += 24;
            }
            if (name != null) {
                if (highlightId != 0 && itemId == highlightId) {
                    g.setColor(highlightText);
                    g.drawTextStyled(name, textX, rowY + LIST_ROW / 2, 17, 3, highlightOutline);
                } else {
                    g.setColorRgb(0, 0, 0);
                    g.drawTextAligned(name, textX, rowY + LIST_ROW / 2, 17);
                }
            }
            // A quantity of 0 or less shows no count.
            if (quantity > 0) {
                g.setColorRgb(0, 0, 0);
                g.drawTextAligned("\u00d7" + quantity, left + 448, rowY + LIST_ROW / 2, 20);
            }
        }
        drawFrame(g, left, top, 472, height, 1);
        // The scroll bar appears only when some rows are hidden.
        if (count > listRows) {
            drawScrollBar(g, left + 472 - 10, top + 2, 6, height - 4, count, listRows, scroll);
        }
    }

    public static void drawItemInfo(Graphics g, int cx, int y, int itemId, boolean identified, int refine) {
        int left = cx - 236;
        fillPanel(g, left, y, 472, 200, panelColor, 1);
        g.setFontSize(0);
        String name = Item.getDisplayName(itemId, identified, refine);
        if (name != null) {
            g.setColorRgb(125, 255, 255);
            g.drawTextStyled(name, cx, y + 12, 2, 3, textOutlineColor);
        }
        String category = Item.getCategoryLabel(itemId);
        g.setColorRgb(0, 0, 0);
        if (category != null) {
            g.drawTextAligned(category, cx, y + 56, 2);
        }
        // The label arguments index statLabels.
        drawStatRow(g, left, y + 100, 0, Item.getWeight(itemId));
        drawStatRow(g, left, y + 144, 1, Item.getPrice(itemId));
    }

    public static void drawCollectibleIcon(Graphics g, int cx, int y, int itemId) {
        drawItemInfo(g, cx, y, itemId, true, 0);
    }

    public static void drawCardIcon(Graphics g, int cx, int y, int itemId, int refine) {
        drawItemInfo(g, cx, y, itemId, true, refine);
        int left = cx - 236;
        drawStatRow(g, left, y + 56, 6, Item.getLevel(itemId));
    }

    public static void drawItemDetail(Graphics g, int cx, int y, Item item) {
        int left = cx - 236;
        fillPanel(g, left, y, 472, 200, panelColor, 1);
        if (item == null) {
            return;
        }
        int itemId = item.getItemId();
        g.setFontSize(0);
        String name = item.getDisplayNameInstance();
        if (name != null) {
            g.setColorRgb(125, 255, 255);
            g.drawTextStyled(name, cx, y + 12, 2, 3, textOutlineColor);
        }
        drawStatRow(g, left, y + 56, 2, Item.getAttack(itemId) + item.getQuality());
        drawStatRow(g, left, y + 100, 3, Item.getDefense(itemId) + item.getGrade());
        g.setColorRgb(0, 0, 0);
        // Four boost slots are laid out as a 2 by 2 grid of 216 by 24 boxes; an empty slot still
        // draws its outline.
        for (int i = 0; i < 4; i++) {
            int boost = item.getBoost(i);
            String card = boost > 0 ? Item.getName(boost, true) : null;
            int cellX = left + 16 + (i % 2) * 224;
            int cellY = y + 144 + (i / 2) * 26;
            g.drawRectOutline(cellX, cellY, 216, 24);
            if (card != null) {
                g.drawTextAligned(card, cellX + 4, cellY + 12, 17);
            }
        }
    }

    public static void drawStatusInfo(Graphics g, int cx, int y, int box, int slot) {
        int left = cx - 236;
        fillPanel(g, left, y, 472, 200, panelColor, 1);
        Item item = Game.state.getInventorySlot(box, slot);
        if (item == null) {
            return;
        }
        int itemId = item.getItemId();
        int key = box * 1000 + slot;
        // Stats reload only when the box or slot changes, or after resetPreview; otherwise the
        // cached values are drawn.
        if (previewKey != key) {
            previewKey = key;
            previewValues[0] = Item.getAttack(itemId);
            previewValues[1] = Item.getDefense(itemId);
            previewValues[2] = Item.getMagic(itemId);
            previewValues[3] = Item.getWeight(itemId);
            previewValues[4] = item.getQuality();
        }
        g.setFontSize(0);
        String name = item.getDisplayNameInstance();
        if (name != null) {
            g.setColorRgb(125, 255, 255);
            g.drawTextStyled(name, cx, y + 12, 2, 3, textOutlineColor);
        }
        // The attack row adds quality to the base attack.
        drawStatRow(g, left, y + 56, 2, previewValues[0] + previewValues[4]);
        drawStatRow(g, left, y + 100, 3, previewValues[1]);
        drawStatRow(g, left, y + 144, 4, previewValues[2]);
    }

    public static void drawEquipInfo(Graphics g, int cx, int y, boolean showSlot, boolean showType, boolean showWeight,
            boolean showLevel, boolean unidentified) {
        int left = cx - 236;
        fillPanel(g, left, y, 472, 200, unidentified ? Graphics.rgb(204, 204, 204) : panelColor, 1);
        // The item comes from Game.state.getItem(100, true), not from a parameter.
        Item item = Game.state.getItem(100, true);
        if (item == null) {
            return;
        }
        int itemId = item.getItemId();
        // Each enabled row pushes the next one down by 44 px, so disabled rows leave no gap.
        int rowY = y + 12;
        if (showSlot) {
            String label = Item.getCategoryLabel(itemId);
            g.setFontSize(0);
            g.setColorRgb(0, 0, 0);
            if (label != null) {
                g.drawTextAligned(label, cx, rowY, 2);
            }
            rowY += 44;
        }
        if (showType) {
            drawStatRow(g, left, rowY, 5, Item.getWeaponType(itemId));
            rowY += 44;
        }
        if (showWeight) {
            drawStatRow(g, left, rowY, 0, Item.getWeight(itemId));
            rowY += 44;
        }
        if (showLevel) {
            drawStatRow(g, left, rowY, 6, Item.getLevel(itemId));
        }
    }

    public static void drawNoEquipInfo(Graphics g, int cx, int y) {
        fillPanel(g, cx - 236, y, 472, 200, panelColor, 1);
        g.setFontSize(0);
        g.setColorRgb(0, 0, 0);
        g.drawTextAligned(GameView.decodeString(noEquipText), cx, y + 100, 18);
    }

    private static void drawStatRow(Graphics g, int left, int y, int label, int value) {
        g.setFontSize(0);
        g.setColorRgb(0, 0, 0);
        g.drawTextAligned(GameView.decodeString(statLabels[label]), left + 24, y + 20, 17);
        // A negative value prints only the label.
        if (value >= 0) {
            drawAmount(g, value, null, left + 448, y + 20, 20);
        }
    }

    public static void resetPreview() {
        previewKey = -1;
    }

    public static void resetState() {
        resetPreview();
        itemPicked = false;
        scrollPair[0] = 0;
        scrollPair[1] = 0;
        listLeft = GameView.getScreenWidth() / 2 - 236;
        // The default list top sits 200 px below the default tab row.
        listTop = GameView.getScreenHeight() / 2 - 240 + 48 + 200;
        listWidth = 472;
        listRows = 4;
        tabLeft = GameView.getScreenWidth() / 2 - 236;
        tabTop = GameView.getScreenHeight() / 2 - 240 + 48;
        tabWidth = 472;
        tabCount = 1;
    }

    public static void updateTextInput() {
        UiUtil ui = GameScene.player;
        // Skipped while GameView.getPendingState() returns 1.
        if (ui != null && ui.display != null && GameView.getPendingState() != 1) {
            ui.display.startLoading("");
        }
    }

    public static void projectPoint(MatrixStack stack, float fov, int centerX, int centerY, Vector3 position, Vector3 out) {
        app.model.Vector3 point = new app.model.Vector3(position.x, position.y, position.z);
        stack.matrix.transformVector(point);
        // A point at or in front of the camera plane, with z above -0.001, is placed at -10000,
        // -10000 with its depth kept, which also avoids dividing by a z near zero.
        if (point.z > -0.001f) {
            out.set(-10000f, -10000f, point.z);
            return;
        }
        // Focal length in pixels from the vertical field of view: at fov 60 and a 480 px screen,
        // 240 / tan 30° ≈ 415.7.
        float focal = GameView.getScreenHeight() / 2.0f / (float) Math.tan(Math.toRadians(fov / 2.0f));
        // Perspective divide by -z; screen y grows downward, so the projected y is subtracted.
        out.set(centerX + point.x * focal / -point.z, centerY - point.y * focal / -point.z, point.z);
    }

    public static int findIconIndex(int job) {
        // Only jobs in tier 2, which are 7..12, have an icon, and they map to 130..135.
        if (Entity.getKindCategory(job) != 2) {
            return -1;
        }
        return 130 + (job - 1) % 6;
    }

    public final int drawMessage(Graphics g, int cx, int cy, String[] lines, boolean choice, int selected, boolean ok,
            int style) {
        return drawMessage(g, cx, cy, lines, lines == null ? 0 : lines.length, choice, selected, ok, style, true);
    }

    public final int drawMessage(Graphics g, int cx, int cy, String[] lines, int rows, boolean choice, int selected,
            boolean ok, int style) {
        return drawMessage(g, cx, cy, lines, rows, choice, selected, ok, style, true);
    }

    public final int drawMessage(Graphics g, int cx, int cy, String[] lines, int rows, boolean choice, int selected,
            boolean ok, int style, boolean focused) {
        // Rows reserve space, so the box holds the larger of rows and lines.length.
        int count = lines == null ? rows : Math.max(rows, lines.length);
        int textHeight = count * ROW + 16;
        int height = textHeight + (choice ? ROW + 16 : 0);
        int left = cx - MESSAGE_WIDTH / 2;
        // The same box that hitTestChoices recomputes; change both together.
        int top = cy - height / 2;
        fillPanel(g, left, top, MESSAGE_WIDTH, height, messageColor, 1);
        g.setFontSize(0);
        if (lines != null) {
            g.setColor(textColor);
            for (int i = 0; i < lines.length; i++) {
                if (lines[i] != null) {
                    g.drawTextStyled(lines[i], cx, top + 18 + i * ROW, 2, 3, textOutlineColor);
                }
            }
        }
        if (choice) {
            String[] labels = choiceButtons;
            int buttonWidth = choiceButtonWidth(labels.length);
            int rowLeft = cx - (labels.length * buttonWidth + (labels.length - 1) * 16) / 2;
            for (int i = 0; i < labels.length; i++) {
                int bx = rowLeft + i * (buttonWidth + 16);
                boolean lit = i == selected && focused;
                fillPanel(g, bx, top + textHeight, buttonWidth, ROW, lit ? highlightColor : Graphics.rgb(51, 85, 170), 1);
                // The lit background needs focus, but the selected label is highlighted whether
                // focused or not.
                if (i == selected) {
                    g.setColor(highlightText);
                    g.drawTextStyled(labels[i], bx + buttonWidth / 2, top + textHeight + ROW / 2, 18, 3, highlightOutline);
                } else {
                    g.setColor(textColor);
                    g.drawTextStyled(labels[i], bx + buttonWidth / 2, top + textHeight + ROW / 2, 18, 3, textOutlineColor);
                }
            }
        }
        if (ok) {
            // The cursor advances one frame per draw through an 8-frame cycle, so the blink speed
            // follows the frame rate.
            this.blinkCounter = stepCounter(this.blinkCounter, 8);
            drawCursor(g, left + MESSAGE_WIDTH - 48, top + textHeight - 44, 0, this.blinkCounter, style == 1 ? 95 : 9);
        }
        // Returns the box's top edge, which lets callers place content relative to it.
        return top;
    }

    public final int drawConfirmBox(Graphics g, int cx, int cy, String[] lines, int choice, int style, boolean focused) {
        return drawMessage(g, cx, cy, lines, lines == null ? 0 : lines.length, true, choice, false, style, focused);
    }

    public final void drawCursor(Graphics g, int[] center) {
        // Draws an empty 3-row box showing the OK cursor, unfocused; center gives x at index 0 and
        // y at index 1.
        drawMessage(g, center[0], center[1], null, 3, false, 0, true, 0, false);
    }

    public final void drawOkButton(Graphics g, int x, int y) {
        fillPanel(g, x, y, 40, 36, Graphics.rgb(51, 85, 170), 1);
    }

    public final void showMessage(String text) {
        if (text == null) {
            return;
        }
        // When the log is full, the oldest line shifts out so the newest ten remain; MessageBox
        // gets a fresh array on each call.
        if (messageCount == messageLog.length) {
            System.arraycopy(messageLog, 1, messageLog, 0, messageLog.length - 1);
            messageCount--;
        }
        messageLog[messageCount++] = text;
        String[] shown = new String[messageCount];
        System.arraycopy(messageLog, 0, shown, 0, messageCount);
        MessageBox.setLines(shown);
    }

    public final boolean isConfirmTapped(ObjectFlags input) {
        // Reads active as the tap flag and priority and zOrder as the touch x and y.
        return input != null && isClicked(input.active, input.priority, input.zOrder);
    }

    public final boolean isBackTapped(ObjectFlags input) {
        // Tests button 0 at the current view offset.
        return input != null && MenuButtons.hitTestButton(input.active, input.priority, input.zOrder, 0, Game.getViewOffset());
    }

    public final void clearResponse() {
        this.sendPending = true;
    }

    public final boolean isReady() {
        return !this.sendPending;
    }

    public final void closeDialog() {
        // Marks an answer as pending and zeroes the code until showError supplies one.
        this.answerPending = true;
        this.dialogCode = 0;
    }

    public final boolean isDialogDone() {
        return !this.answerPending;
    }

    public final int getDialogCode() {
        return this.dialogCode;
    }

    public final void showError(int code) {
        this.dialogCode = code;
        this.answerPending = false;
    }

    public final void resetUi() {
        this.dialogTimer = 0;
        this.blinkCounter = 0;
        resetItemPicker();
    }

    public final boolean requestQuit() {
        return GameScene.selectRequested;
    }

    public final int requestExit() {
        return GameScene.selectRequest[1];
    }

    public final boolean scrollList(int[] pair, int count) {
        return scrollList(pair, count, listRows);
    }

    public final boolean scrollList(int[] pair, int count, int rows) {
        return scrollList(pair, count, rows, false, listLeft, listTop, listWidth, listRows * LIST_ROW);
    }

    public final boolean scrollList(int[] pair, int count, int rows, boolean horizontal, int left, int top, int width,
            int height) {
        int startX = GameView.getSwipeX();
        int startY = GameView.getSwipeY();
        // A negative swipe x, or a swipe that starts outside the box, does not scroll.
        if (startX < 0 || !isTouchInRect(true, startX, startY, left, top, left + width, top + height)) {
            return false;
        }
        int step;
        // Scrolls by whole pages: one direction flag pages forward by rows and the other pages
        // back.
        if (GameView.hasSwipeDirection(horizontal ? 8 : 1)) {
            step = rows;
        } else if (GameView.hasSwipeDirection(horizontal ? 4 : 2)) {
            step = -rows;
        } else {
            return false;
        }
        // Example: count 20, rows 6 and scroll 12 paging forward give 18, clamped to 14, and the
        // selected row is then pulled into 14..19.
        int scroll = pair[0] + step;
        if (scroll > count - rows) {
            scroll = count - rows;
        }
        // Checked after the upper clamp, so a list shorter than one page ends at 0.
        if (scroll < 0) {
            scroll = 0;
        }
        pair[0] = scroll;
        if (pair[1] < scroll) {
            pair[1] = scroll;
        } else if (pair[1] >= scroll + rows) {
            pair[1] = scroll + rows - 1;
        }
        // The last clamp keeps the selection inside a list shorter than a page.
        pair[1] = clampIndex(pair[1], count);
        return true;
    }

    public final int switchPage(boolean touched, int x, int y, int current, int count, int[] arrows) {
        if (count <= 0) {
            return current;
        }
        // arrows holds left x, right x and a shared y, and each arrow is a 44 px square; both
        // directions wrap around count.
        if (isTouchInRect(touched, x, y, arrows[0], arrows[2], arrows[0] + 44, arrows[2] + 44)) {
            Game.playSound(4);
            return (current + count - 1) % count;
        }
        if (isTouchInRect(touched, x, y, arrows[1], arrows[2], arrows[1] + 44, arrows[2] + 44)) {
            Game.playSound(4);
            return (current + 1) % count;
        }
        return current;
    }

    public final void refreshInventory() {
        this.pickerCount = 0;
        // Rebuilds the compact list of occupied slots on each call, keeping slot order.
        for (int slot = 0; slot < this.pickerSlots.length; slot++) {
            Item item = Game.state.getItem(slot);
            if (item != null && item.getItemId() > 0) {
                this.pickerSlots[this.pickerCount++] = slot;
            }
        }
        // Items that vanish pull the cursor back to the last cell, or to 0 when none remain.
        if (this.pickerCursor >= this.pickerCount) {
            this.pickerCursor = clampIndex(this.pickerCursor, this.pickerCount);
        }
    }

    public final void resetItemPicker() {
        this.pickerScroll = 0;
        this.pickerCursor = 0;
        this.pickedSlot = -1;
        this.pickerArmed = false;
        itemPicked = false;
        refreshInventory();
    }

    public final void setInputState(ObjectFlags input) {
        // Disarms before handling the input, so a tap in this call can arm the picker but never
        // pick.
        this.pickerArmed = false;
        if (input != null) {
            updateItemPicker(input, true, this.pickerColumns);
        }
    }

    public final void resetSlot() {
        this.pickedSlot = -1;
        itemPicked = false;
    }

    public final int getPickedSlot() {
        return this.pickedSlot;
    }

    public final void updateItemPicker(ObjectFlags input) {
        updateItemPicker(input, true, this.pickerColumns);
    }

    public final void updateItemPicker(ObjectFlags input, boolean active, int columns) {
        this.pickerColumns = columns <= 0 ? 1 : columns;
        if (!active || input == null) {
            return;
        }
        // Slots are refreshed first so cell indexes match this frame's inventory.
        refreshInventory();
        int left = GameView.getScreenWidth() / 2 - 236;
        int top = pickerTop();
        // Rows are rounded up: 13 items in 6 columns make 3 rows.
        int rowCount = (this.pickerCount + this.pickerColumns - 1) / this.pickerColumns;
        scrollPair[0] = this.pickerScroll;
        // The picker scrolls by grid rows, so the cursor goes into scrollList as its row and comes
        // back keeping its column.
        scrollPair[1] = this.pickerCursor / this.pickerColumns;
        if (scrollList(scrollPair, rowCount, PICKER_ROWS, false, left, top, 472, PICKER_ROWS * PICKER_CELL)) {
            this.pickerScroll = scrollPair[0];
            // Example: cursor 14 in 6 columns, moved to row 5, becomes 5 * 6 + 2 = 32, which is
            // then clamped to the item count.
            this.pickerCursor = scrollPair[1] * this.pickerColumns + this.pickerCursor % this.pickerColumns;
            this.pickerCursor = clampIndex(this.pickerCursor, this.pickerCount);
            this.pickerArmed = false;
            return;
        }
        int cell = pickerCellAt(input.priority, input.zOrder);
        if (cell < 0) {
            return;
        }
        // solid or hidden input moves the cursor to the touched cell. Otherwise an active tap on
        // the cursor cell arms the picker, or picks if already armed; an active tap on another
        // cell does nothing.
        if (input.solid || input.hidden) {
            if (cell != this.pickerCursor) {
                this.pickerCursor = cell;
                this.pickerArmed = false;
                // The sound plays only when the cursor actually moves.
                Game.playSound(4);
            }
        } else if (input.active && cell == this.pickerCursor) {
            if (this.pickerArmed) {
                this.pickedSlot = this.pickerSlots[cell];
                itemPicked = true;
            }
            // The picker stays armed after a pick, so each later tap on the same cell picks again.
            this.pickerArmed = true;
        }
    }

    private int pickerTop() {
        // The grid top sits 8 px below the default tab row.
        return GameView.getScreenHeight() / 2 - 240 + 48 + 8;
    }

    private int pickerCellAt(int x, int y) {
        int left = GameView.getScreenWidth() / 2 - 236;
        int top = pickerTop();
        if (!isTouchInRect(true, x, y, left, top, left + 472, top + PICKER_ROWS * PICKER_CELL)) {
            return -1;
        }
        // The column comes from x spread across 472 px and the row from y in 52 px cells plus
        // scroll; cells past the item count miss.
        int column = (x - left) * this.pickerColumns / 472;
        int row = this.pickerScroll + (y - top) / PICKER_CELL;
        int cell = row * this.pickerColumns + column;
        return cell < this.pickerCount ? cell : -1;
    }

    public final void drawItemPicker(Graphics g, boolean active, int columns, int highlightId) {
        this.pickerColumns = columns <= 0 ? 1 : columns;
        refreshInventory();
        int left = GameView.getScreenWidth() / 2 - 236;
        int top = pickerTop();
        int cellWidth = 472 / this.pickerColumns;
        fillPanel(g, left, top, 472, PICKER_ROWS * PICKER_CELL, panelColor);
        g.setFontSize(0);
        for (int row = 0; row < PICKER_ROWS; row++) {
            for (int column = 0; column < this.pickerColumns; column++) {
                int cell = (this.pickerScroll + row) * this.pickerColumns + column;
                if (cell >= this.pickerCount) {
                    // Ends this row once cells run out, and every later row then breaks at its
                    // first cell.
                    break;
                }
                Item item = Game.state.getItem(this.pickerSlots[cell]);
                int cellX = left + column * cellWidth;
                int cellY = top + row * PICKER_CELL;
                if (active && cell == this.pickerCursor) {
                    g.setColor(highlightColor);
                    g.fillRect(cellX + 1, cellY + 1, cellWidth - 2, PICKER_CELL - 2);
                }
                g.setColorRgb(102, 153, 255);
                g.drawRectOutline(cellX, cellY, cellWidth, PICKER_CELL);
                if (item == null) {
                    continue;
                }
                int itemId = item.getItemId();
                String name = item.getDisplayNameInstance();
                // The clip keeps the name and the count inside the cell.
                g.setClip(cellX + 2, cellY + 2, cellWidth - 4, PICKER_CELL - 4);
                if (name != null) {
                    if (highlightId != 0 && itemId == highlightId) {
                        g.setColor(highlightText);
                        g.drawTextStyled(name, cellX + 4, cellY + 4, 1, 3, highlightOutline);
                    } else {
                        g.setColorRgb(0, 0, 0);
                        g.drawTextAligned(name, cellX + 4, cellY + 4, 1);
                    }
                }
                if (Item.isStackable(itemId)) {
                    g.setColorRgb(0, 0, 0);
                    // The count is anchored at the cell's lower right.
                    g.drawTextAligned("\u00d7" + item.getAttackValue(), cellX + cellWidth - 4, cellY + PICKER_CELL - 4, 36);
                }
                g.updateFade();
            }
        }
        drawFrame(g, left, top, 472, PICKER_ROWS * PICKER_CELL, 1);
        int rowCount = (this.pickerCount + this.pickerColumns - 1) / this.pickerColumns;
        // The scroll bar appears only when there are more than six rows.
        if (rowCount > PICKER_ROWS) {
            drawScrollBar(g, left + 472 - 10, top + 2, 6, PICKER_ROWS * PICKER_CELL - 4, rowCount, PICKER_ROWS, this.pickerScroll);
        }
    }
}
