/*
 * Runs the market trading screen as a per-frame state machine: update takes one touch sample and
 * advances the state, and draw renders what that state shows, both switching first on mode (fixed
 * by the constructor's first argument) and then on state. Mode 0 browses listings (latest, by
 * category or by free-word search), shows detail, price history and sorting, and buys. Mode 1
 * fills in and submits a new listing. Modes 2 and 3 load the player's own trade and receive,
 * inspect or cancel it. Server work is asynchronous: a state calls a GameScene.game request
 * method, then a waiting state polls a flag that the matching public set or on method raises along
 * with the reply data. Listings arrive as parallel arrays indexed by row, so any reorder must move
 * every array together, and touch menus select on a held touch and confirm only on a release over
 * the entry already selected.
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
import app.roms.game.IdUtil;
import app.roms.game.GameState;
import app.roms.game.MenuButtons;
import app.roms.game.MessageBox;
import app.roms.render.BitmapImage;
import app.roms.render.Graphics;
import app.roms.view.GameView;

import java.lang.reflect.Array;
import java.util.Calendar;
import java.util.Date;

/**
 * update returns 1 on back from the first screen of a mode or on dismissing a final result screen,
 * and 0 on every other frame; onExit resets the blink counter kept on the shared GameScene.player.
 */
public final class TradeScreen extends GameScene {
    /**
     * Display names for market types 0 and 1, used for title bars and inside several messages.
     */
    private static final String[] TYPE_NAMES = {"\u30d0\u30b6\u30fc", "\u30de\u30fc\u30b1\u30c3\u30c8"};
    /**
     * Indices into the own-trade action menu, in the order pickActionMenu and drawOwnTradeDetail
     * build it: entry 0 is the status-dependent action, entry 1 opens the detail and entry 2
     * closes the menu; menuSpare has no entry in that array.
     */
    private static int menuReceive = 0;
    private static int menuDetail = 1;
    private static int menuCancel = 2;
    private static int menuSpare = 3;
    /**
     * The own* fields hold the single trade record stored by setOwnTrade. The price, listed and
     * payment groups each carry a zeny amount or item id, a count, four attribute bytes and a card
     * array, and updateOwnTrades state 3 picks which group to check on receipt from the seller
     * test.
     */
    private String ownTitle;
    private int ownZeny;
    private int ownPriceItemId;
    private short ownPriceCount;
    private byte ownPriceAttrA;
    private byte ownPriceAttrB;
    private byte ownPriceAttrC;
    private byte ownPriceAttrD;
    private short[] ownPriceCards;
    private int ownListedZeny;
    private int ownItemId;
    private short ownCount;
    private byte ownAttrA;
    private byte ownAttrB;
    private byte ownAttrC;
    private byte ownAttrD;
    private short[] ownCards;
    private int ownPaymentZeny;
    private int ownPaymentItemId;
    private short ownPaymentCount;
    private byte ownPaymentAttrA;
    private byte ownPaymentAttrB;
    private byte ownPaymentAttrC;
    private byte ownPaymentAttrD;
    private short[] ownPaymentCards;
    /**
     * While true, a modal message chosen by messageCode is drawn over the state, and the next
     * click only closes it through closeMessage instead of reaching the state's own controls.
     */
    private boolean messageShown;
    /**
     * Parallel arrays from setListings, one entry per listing row: index i in every array
     * describes the same listing, which is why sortRows swaps all of them together. Drawing stops
     * at listCount, while sorting runs over each array's full length.
     */
    private String[] listingComments;
    private int[] listingSellerIds;
    private String[] listingTitles;
    private int[] priceZenys;
    private int[] priceItemIds;
    private short[] priceCounts;
    private byte[] priceAttrA;
    private byte[] priceAttrB;
    private byte[] priceAttrC;
    private byte[] priceAttrD;
    private short[][] priceCards;
    private int[] listedZenys;
    private int[] listedItemIds;
    private short[] listedCounts;
    private byte[] listedAttrA;
    private byte[] listedAttrB;
    private byte[] listedAttrC;
    private byte[] listedAttrD;
    /**
     * listedCards[i] is read with four slots by the equipment preview in updateListing;
     * drawItemDetail also accepts a null row and then shows four empty slots.
     */
    private short[][] listedCards;
    /**
     * Selected row and first visible row of the five-row listing page; both go through
     * UiUtil.scrollPair and are copied back only when scrollList handles the input.
     */
    private int selectedIndex;
    private int pageStart;
    /**
     * Set when a held touch moves the selection to another row, and cleared on any frame that is
     * not a scroll.
     */
    private boolean listChanged;
    /**
     * The buy button is the only choice, so buyChoice stays 0; buyHighlighted is true only on
     * frames where a touch is held over the button.
     */
    private int buyChoice;
    private boolean buyHighlighted;
    /**
     * 0 shows the listing page and 1 the detail of the selected row with its buy button. It is
     * written only on mode 0 paths, so in modes 2 and 3 it stays 0 and drawOwnTradeDetail takes
     * its title from mode.
     */
    private int listView;
    /**
     * Picks the text drawMessage shows; codes 1 to 12 have text and any other code leaves the
     * overlay without a message box.
     */
    private int messageCode;
    /**
     * Top-menu choice: 0 latest listings, 1 category pick, 2 free-word search. It also decides
     * where back from the listing page returns to.
     */
    private int topChoice;
    /**
     * Free-word query typed in state 10; while it is null or empty, the forward button label is
     * blank and button 1 does nothing.
     */
    private String searchText;
    /**
     * Number of valid entries at the front of filteredIds after the last search; 0 makes state 11
     * show a not-found message.
     */
    private int filteredCount;
    private boolean topHighlighted;
    /**
     * Current category tab, 0 to 3, indexing categoryItems, categoryCounts, tabPage, tabSelected
     * and tabArmed.
     */
    private int activeTab;
    /**
     * Item id sent with requestTrades; 0 for the latest-listings view, otherwise the id picked in
     * the grid or in the search results.
     */
    private int requestedItemId;
    private int searchSelected;
    private int searchTop;
    private boolean searchHighlighted;
    /**
     * Reply state for requestTrades: listLoaded is lowered before the request and raised by
     * setListings, and requestTime is the wall-clock start for the 30-second timeout in state 3.
     */
    private boolean listLoaded;
    private long requestTime;
    private int listResult;
    private int listCount;
    private int[] listingIds;
    private int[] listingStatuses;
    private int[] listingTimes;
    /**
     * Quantity chosen in state 22; the wrap-around logic keeps it between 1 and the lower of the
     * stack size and the 10000 weight cap.
     */
    private int quantityDraft;
    /**
     * Last price parsed from the text input, after the range adjustments in updatePriceInput.
     */
    private int parsedPrice;
    /**
     * Inventory slot chosen in the picker; it becomes entrySlot only when the dialog in state 23
     * is confirmed.
     */
    private int pickedSlot;
    /**
     * Done flags and raw codes of the entry and receive replies, raised by onEntryResult and
     * onReceiveResult; the message fields hold the code the result screen then draws.
     */
    private boolean entryDone;
    private int entryResult;
    private int entryMessage;
    private boolean receiveDone;
    private int receiveResult;
    private int receiveMessage;
    /**
     * 0 shows the own-trade row and action menu, 1 the full item detail; in the detail view any
     * click returns to 0.
     */
    private int detailView;
    private boolean actionHighlighted;
    private boolean confirmHighlighted;
    private boolean cancelDone;
    private int cancelResult;
    private boolean menuHighlighted;
    private boolean purchaseDone;
    private int purchaseResult;
    private int purchaseMessage;
    /**
     * Entry form field as returned by pickEntryField: 0 item, 1 price, 2 comment, 3 submit button.
     */
    private int entryField;
    private boolean entryHighlighted;
    /**
     * wantedItemId and wantedCount describe an item asked in exchange, entryPrice the zeny asked,
     * entryZeny the zeny offered, entryCount the units of entrySlot, and entryMode (0 item, 1
     * zeny) what the state 23 dialog shows.
     */
    private int wantedItemId;
    private int wantedCount;
    private int entryPrice;
    private int entryMode;
    private int entryCount;
    private int entryZeny;
    private boolean dialogHighlighted;
    /**
     * Platform text input set through setTextInput; the price, comment and search states call
     * startLoading on it, so it must be set before any of them runs.
     */
    private GameView textInput;
    private boolean historyReady;
    /**
     * Two-element arrays from setHistory: index 1 is the recent period (historyRange[2] to [3])
     * and index 0 the previous one ([0] to [1]), as draw state 12 reads them.
     */
    private int[] historyListedCount;
    private int[] historyListedAvg;
    private int[] historyListedMax;
    private int[] historyListedMin;
    private int[] historySoldCount;
    private int[] historySoldAvg;
    private int[] historySoldMax;
    private int[] historySoldMin;
    /**
     * Raised by setOwnTrade and lowered by resetOwnTrade; the wait states of modes 1, 2 and 3 poll
     * it.
     */
    private boolean ownTradeLoaded;
    private int tradeId;
    private int listedAt;
    private int tradeStatus;
    private String ownComment;
    /**
     * Seller slot id of the own trade; isSeller compares it with GameScene.game.getSlotId().
     */
    private int sellerId;
    /**
     * Current step. Its meaning depends on mode: state 1, for example, is the category grid in
     * mode 0, the entry form in mode 1 and the wait screen in modes 2 and 3.
     */
    private int state = 0;
    /**
     * Selected button of the current confirm dialog, shared by the purchase dialog (mode 0 state
     * 6) and the item and submit dialogs (mode 1 states 23 and 40).
     */
    private int dialogChoice = 0;
    /**
     * The {previous start, previous end, recent start, now} range of the last history request,
     * kept so draw state 12 can label both periods.
     */
    private int[] historyRange = null;
    /**
     * Item ids per category tab, filled by buildCategoryLists; categoryCounts holds how many
     * entries were stored, which the grid and the search use as the length.
     */
    private int[][] categoryItems = new int[4][];
    private int[] categoryCounts = new int[4];
    private int[] searchIndex = new int[100];
    private boolean menuChanged = true;
    /**
     * History period: 0 day, 1 week, 2 month, cycled by the arrows in state 12.
     */
    private int rangeMode = 0;
    /**
     * Search hits. 32767 entries match the ids 0 to 32766 that buildCategoryLists scans, and each
     * id lands in at most one tab, so the hits cannot outgrow the array.
     */
    private int[] filteredIds = new int[32767];
    /**
     * Per-tab selection, page and armed flag, so each category keeps its own position. Tabs start
     * armed, so the first release on the preselected cell confirms at once.
     */
    private int[] tabSelected = new int[4];
    private int[] tabPage = new int[4];
    private boolean[] tabArmed = new boolean[4];
    /**
     * Starts false, so the first release on the listing page only arms it; a row opens on a later
     * release over the selected row while armed.
     */
    private boolean listArmed = false;
    /**
     * Inventory slot offered as payment, sent with requestPurchase and checked against the wanted
     * item in state 6.
     */
    private int paySlot = -1;
    /**
     * Option and sort overlays of the listing page; menuChoice is shared by both and reset to 0
     * whenever one opens or closes.
     */
    private boolean showSortMenu = false;
    private boolean showMenu = false;
    private int menuChoice = 0;
    private int spareCounter = 0;
    private int[][] rowCache = new int[20][];
    private int[][][] gridCache;
    /**
     * Blink phase of the history arrows, stepped once per drawn frame in state 12.
     */
    private int arrowBlink;
    /**
     * True while the platform text input is open; the text states start it on their first frame
     * and then poll GameView.getPendingState.
     */
    private boolean inputOpen;
    /**
     * Last accepted price text, used to seed the input the next time the price field opens.
     */
    private String priceText;
    /**
     * Inventory slot being listed, -1 until an item is confirmed in state 23.
     */
    private int entrySlot;
    /**
     * Listing comment; submission is refused with message 4 while it is null or empty.
     */
    private String commentText;
    private int[] slotTops;
    private int[] slotSelections;
    private boolean[] slotArmed;
    private int spareIndex;
    /**
     * Own-trade action menu: open flag and selected entry, compared with menuReceive, menuDetail
     * and menuCancel.
     */
    private boolean actionMenuOpen;
    private int actionChoice;
    private boolean spareFlag;
    /**
     * Selected button of the receive or cancel confirm box in updateOwnTrades state 3.
     */
    private int confirmChoice;
    /**
     * Buffer reused by convertIds; it is reallocated only when the row count changes.
     */
    private int[] sortKeys;
    /**
     * Screen variant from args[0]: 0 browse and buy, 1 create a listing, 2 and 3 the own-trade
     * view (mode 3 requests the list with different flags and uses other titles).
     */
    private int mode;
    /**
     * Market type from args[1]. It picks the title through typeName and the grid columns (5 for
     * type 0, 8 otherwise); type 0 refuses some categories when listing, and type 1 requires
     * effect flag 33 for buying and listing.
     */
    private int marketType;

    /**
     * args must hold at least two numeric strings: args[0] becomes mode and args[1] marketType,
     * and Integer.parseInt throws NumberFormatException on anything else.
     */
    public TradeScreen(String[] args) {
        int[] dimensions = {20, 2};
        // Array.newInstance with component type int[] and dimensions {20, 2} builds an
        // int[20][2][] whose innermost arrays are null.
        gridCache = (int[][][]) Array.newInstance(int[].class, dimensions);
        arrowBlink = 0;
        inputOpen = false;
        priceText = new String();
        entrySlot = -1;
        commentText = "";
        slotTops = new int[4];
        slotSelections = new int[4];
        slotArmed = new boolean[4];
        spareIndex = 0;
        actionMenuOpen = false;
        actionChoice = 0;
        spareFlag = false;
        confirmChoice = 0;
        sortKeys = null;
        // Every tab and every slot starts armed, so a release on its preselected entry confirms
        // without an arming tap.
        for (int index = 0; index < tabArmed.length; index++) {
            tabArmed[index] = true;
        }
        for (int index = 0; index < slotArmed.length; index++) {
            slotArmed[index] = true;
        }
        mode = Integer.parseInt(args[0]);
        marketType = Integer.parseInt(args[1]);
        // Clears both button labels and the message box before the first frame.
        MenuButtons.setLabels("", "");
        MessageBox.clear();
    }

    // Moves on to the next state once the awaited reply has arrived.
    private int finishWhen(boolean done, int nextState) {
        // Clears both button labels on every waiting frame and returns 0, so callers can use the
        // result directly as the frame result.
        MenuButtons.setLabels("", "");
        if (done) {
            this.state = nextState;
        }
        return 0;
    }

    /**
     * Hit-tests the three top-menu entries; callers treat a negative result as no hit. With three
     * items, menuY = centerY - 218 + 144 + (3 * 44 + 16) / 2 = centerY - 74 + 74 = centerY, the
     * same y that draw state 0 passes to drawChoiceMenu, so the labels here must stay identical to
     * the drawn ones.
     */
    private static int pickTopMenu(boolean touched, int x, int y) {
        int width = GameView.getScreenWidth();
        int height = GameView.getScreenHeight();
        int centerX = width / 2;
        int centerY = height / 2;
        String[] items = {"\u6700\u65b0\u306e\u51fa\u54c1\u7269\u3092\u898b\u308b",
                "\u4e00\u89a7\u304b\u3089\u51fa\u54c1\u7269\u3092\u691c\u7d22\u3059\u308b",
                "\u30d5\u30ea\u30fc\u30ef\u30fc\u30c9\u3067\u51fa\u54c1\u7269\u3092\u691c\u7d22\u3059\u308b"};
        int menuY = centerY - 218 + 144 + (items.length * 22 * 2 + 16) / 2;
        return UiUtil.hitChoiceList(touched, x, y, items.length, items, centerX, menuY);
    }

    /**
     * Maps a touch to a row of the six-row search result list. It uses the same left (w/2 - 234),
     * top (h/2 - 126) and 472x252 area that state 11 gives to scrollList; top is the first visible
     * row and count bounds the result.
     */
    private static int pickSearchRow(boolean touched, int x, int y, int top, int count) {
        int width = GameView.getScreenWidth();
        int height = GameView.getScreenHeight();
        return UiUtil.hitFixedRow(touched, x, y, top, count, 6, width / 2 - 234, height / 2 - 126, 472, 252, 64);
    }

    public static String typeName(int type) {
        // The bounds check returns null for any type other than 0 or 1 instead of indexing past
        // the two names.
        return type >= 0 && 2 > type ? TYPE_NAMES[type] : null;
    }

    /**
     * Draws the detail of listing row index at top through drawItemDetail and, when the listing is
     * open (status 1), a buy button below it, drawn in the highlight colors while a touch is held
     * on it.
     */
    private void drawListingDetail(Graphics g, int top, int index) {
        // The button is 236 wide, centered (center - 118), and 400 pixels below top.
        int buttonX = GameView.getScreenWidth() / 2 - 118;
        int buttonY = top + 400;
        drawItemDetail(g, top, listingTitles[index], listingComments[index], listedItemIds[index], listedAttrA[index],
                listedAttrB[index], listedCounts[index], listedCards[index], listingStatuses[index],
                listingTimes[index], priceZenys[index]);
        if (listingStatuses[selectedIndex] == 1) {
            int fillColor = Graphics.rgb(255, 255, 255);
            int textColor = UiUtil.textColor;
            int outlineColor = UiUtil.textOutlineColor;
            if (buyHighlighted) {
                fillColor = Graphics.rgb(140, 255, 221);
                textColor = Graphics.rgb(255, 204, 0);
                outlineColor = Graphics.rgb(102, 0, 0);
            }
            drawBox(g, buttonX, buttonY, 236, 42, fillColor, 2);
            g.setColor(textColor);
            g.drawTextStyled("\u8cfc\u5165", buttonX + 118, buttonY + 21, 18, 3, outlineColor);
        }
    }

    private static void drawBox(Graphics g, int x, int y, int width, int height, int color, int style) {
        UiUtil.fillPanel(g, x, y, width, height, color, style);
    }

    /**
     * Draws one 458x80 listing card centered at centerX: item name and count in the top half,
     * state text on the left and price on the right of the bottom half. An itemId of 0 or less
     * draws a fallback line, a price of 0 or less hides the price, and a status other than 1, 2 or
     * 3 draws no state text; the empty own-trade row depends on this with status -1.
     */
    private static void drawListingRow(Graphics g, int centerX, int top, int fillColor, int textColor,
            int outlineColor, int itemId, int attrA, int attrB, int count, int status, int time, int price) {
        int[] size = {458, 80};
        int[] origin = {centerX - size[0] / 2, top};
        g.setColor(fillColor);
        // The upper half takes the row's fill color and the lower half a fixed translucent tint;
        // the 2-pixel offset leaves room for the frame drawn afterwards.
        g.fillRect(origin[0], origin[1] + 2, size[0], size[1] / 2);
        g.setColorArgb(239, 250, 254, 204);
        g.fillRect(origin[0], origin[1] + 2 + size[1] / 2, size[0], size[1] / 2);
        g.setColorRgb(98, 163, 254);
        g.drawRectOutline(centerX, origin[1] + size[1] / 2, 1, size[1] / 2);
        g.drawRectOutline(origin[0], origin[1] + size[1] / 2, size[0], 2);
        UiUtil.drawFrame(g, origin[0], origin[1], size[0], size[1], 1);
        // Color pairs {text, outline}: index 0 is the red failure style and index 1 the white text
        // on a blue outline.
        int[][] colors = {{Graphics.rgb(255, 0, 0), Graphics.rgb(102, 0, 51)},
                {Graphics.rgb(255, 255, 255), Graphics.rgb(0, 51, 153)}};
        if (itemId > 0) {
            g.setColor(textColor);
            g.drawTextStyled(Item.getDisplayName(itemId, attrA != 0, attrB), origin[0] + 20, origin[1] + 12, 1, 3,
                    outlineColor);
            g.drawTextStyled(new StringBuilder().append("").append(count).append("\u500b").toString(),
                    origin[0] + size[0] - 20, origin[1] + 12, 4, 3, outlineColor);
        } else {
            g.setColor(textColor);
            g.drawTextStyled("\u53e4\u3044\u30c7\u30fc\u30bf\u306e\u70ba\u8868\u793a\u3067\u304d\u307e\u305b\u3093",
                    origin[0] + 20, origin[1] + 12, 1, 3, outlineColor);
        }
        // The price goes right-aligned 80 pixels from the right edge, and the unit text sits at
        // the edge.
        if (price > 0) {
            Integer.toString(price);
            g.setColor(colors[1][0]);
            UiUtil.drawZeny(g, price, origin[0] + size[0] - 80, origin[1] + 8 + size[1] / 2);
            g.setColor(Graphics.rgb(5, 5, 5));
            g.drawTextAligned("Zeny", origin[0] + size[0] - 20, origin[1] + 8 + size[1] / 2, 4);
        }
        if (status == 1) {
            // Listings stay open for 24 hours after the listing time.
            Calendar now = Calendar.getInstance();
            now.get(5);
            // time is epoch seconds. A listing made 3600 s ago leaves 86400 - 3600 = 82800 s,
            // shown as 23 hours 0 minutes; one older than a day gives a negative value, which is
            // clamped to 0.
            int remaining = 86400 - ((int) (now.getTime().getTime() / 1000L) - time);
            if (remaining < 0) {
                remaining = 0;
            }
            // Example: 5000 s left gives 5000 / 3600 = 1 hour and 5000 / 60 % 60 = 83 % 60 = 23
            // minutes.
            int hours = remaining / 60 / 60;
            int minutes = remaining / 60 % 60;
            String text = new StringBuilder().append("\u6b8b\u308a\uff1a").append(Integer.toString(hours))
                    .append("\u6642\u9593 ").append(Integer.toString(minutes)).append("\u5206").toString();
            g.setColor(colors[1][0]);
            g.drawTextStyled(text, origin[0] + 10, origin[1] + 6 + size[1] / 2, 1, 3, colors[1][1]);
        } else if (status == 2) {
            g.setColor(colors[1][0]);
            g.drawTextStyled("\u53d6\u5f15\u6210\u7acb", origin[0] + 10, origin[1] + 6 + size[1] / 2, 1, 3,
                    colors[1][1]);
        } else if (status == 3) {
            g.setColor(colors[0][0]);
            g.drawTextStyled("\u53d6\u5f15\u4e0d\u6210\u7acb", origin[0] + 10, origin[1] + 6 + size[1] / 2, 1, 3,
                    colors[0][1]);
        }
    }

    /**
     * Draws the entry form stacked from top: item header and value rows, price rows, comment rows,
     * then the submit button 346 pixels below top. The header row of the field equal to field gets
     * the highlight fill while highlighted is true.
     */
    private void drawEntryForm(Graphics g, int left, int top, int field, boolean highlighted) {
        int centerX = GameView.getScreenWidth() / 2;
        int buttonY = top + 178 + 168;
        int fillColor = Graphics.rgb(140, 255, 221);
        int textColor = Graphics.rgb(255, 204, 0);
        int outlineColor = Graphics.rgb(102, 0, 0);
        int[][] colors = {{Graphics.rgb(255, 0, 0), Graphics.rgb(102, 0, 51)},
                {Graphics.rgb(255, 255, 255), Graphics.rgb(0, 51, 153)}};
        drawBox(g, left, top + 20, 472, 46, field == 0 && highlighted ? fillColor : UiUtil.selectedPanelColor, 1);
        // entrySlot is looked up on every frame, so the value row turns dark and shows the empty
        // text once that slot holds no item.
        Item entryItem = Game.state.getItem(entrySlot);
        drawBox(g, left, top + 20 + 46, 472, 46,
                entryItem == null ? Graphics.argb(51, 51, 51, 204) : Graphics.argb(239, 250, 254, 204), 1);
        g.setColor(colors[1][0]);
        g.drawTextStyled("\u300c\u51fa\u54c1\u7269\u300d", left + 236, top + 20 + 23, 18, 3, colors[1][1]);
        if (entryItem != null) {
            g.drawTextStyled(entryItem.getDisplayNameInstance(), left + 40, top + 20 + 69, 17, 3, colors[1][1]);
            // Shows entryCount, the quantity chosen for the listing, not the slot's whole stack.
            g.drawTextStyled(entryCount + "\u500b", left + 472 - 40, top + 20 + 69, 20, 3, colors[1][1]);
        } else {
            g.setColor(colors[0][0]);
            g.drawTextStyled("\u672a\u767b\u9332", left + 236, top + 20 + 69, 18, 3, colors[0][1]);
        }
        drawBox(g, left, top + 40 + 92, 472, 46, field == 1 && highlighted ? fillColor : UiUtil.selectedPanelColor,
                1);
        drawBox(g, left, top + 40 + 138, 472, 46, Graphics.argb(239, 250, 254, 204), 1);
        g.setColor(colors[1][0]);
        g.drawTextStyled("\u300c\u4fa1\u683c\u300d", left + 236, top + 40 + 115, 18, 3, colors[1][1]);
        // The asked price is drawn with drawAmount and a " Zeny" suffix; 0 is drawn too, because
        // there is no check here.
        UiUtil.drawAmount(g, entryPrice, " Zeny", left + 236, top + 40 + 161, 18);
        drawBox(g, left, top + 60 + 184, 472, 46, field == 2 && highlighted ? fillColor : UiUtil.selectedPanelColor,
                1);
        drawBox(g, left, top + 60 + 230, 472, 46, Graphics.argb(51, 51, 51, 204), 1);
        g.setColor(colors[1][0]);
        g.drawTextStyled("\u300c\u30b3\u30e1\u30f3\u30c8\u300d", left + 236, top + 60 + 207, 18, 3, colors[1][1]);
        g.drawTextStyled(commentText, left + 236, top + 60 + 253, 18, 3, colors[1][1]);
        // The submit button keeps the highlight colors only while field 3 is held; otherwise it
        // uses the normal panel and text colors.
        if (field != 3 || !highlighted) {
            fillColor = UiUtil.selectedPanelColor;
            textColor = UiUtil.textColor;
            outlineColor = UiUtil.textOutlineColor;
        }
        drawBox(g, centerX - 118, buttonY, 236, 44, fillColor, 2);
        g.setColor(textColor);
        g.drawTextStyled("\u51fa\u54c1", centerX, buttonY + 22, 18, 3, outlineColor);
    }

    /**
     * Draws one 468x186 statistics table: a 36-pixel label row, then four data rows in two column
     * pairs. The first two rows show the sold figures (average and count, then highest and
     * lowest), and the last two show the listed figures in the same layout.
     */
    private static void drawStatsPanel(Graphics g, int left, int top, String label, int listedCount, int listedAvg,
            int listedMax, int listedMin, int soldCount, int soldAvg, int soldMax, int soldMin) {
        int centerX = GameView.getScreenWidth() / 2;
        int rowTop = top + 4;
        int labelX = left + 2;
        int nameX = left + 54 + 2;
        // Column edges: a 54-pixel label column at the left, then a 206-pixel name and value
        // column with the value right-aligned at valueX; the second pair ends 4 pixels inside the
        // right edge.
        int valueX = left + 54 + 206 - 2;
        int secondNameX = valueX + 4;
        int secondValueX = left + 468 - 4;
        int firstRowY = rowTop + 36 + 18;
        int secondRowY = rowTop + 72 + 18;
        int thirdRowY = rowTop + 108 + 18;
        int fourthRowY = rowTop + 144 + 18;
        // Rows alternate tints: rows 1 and 3 in the lighter one, and the label row plus rows 2 and
        // 4 in the darker one.
        g.setColorArgb(239, 250, 254, 204);
        g.fillRect(left, rowTop + 36, 468, 36);
        g.fillRect(left, rowTop + 108, 468, 36);
        g.setColorArgb(206, 246, 254, 204);
        g.fillRect(left, rowTop, 468, 36);
        g.fillRect(left, rowTop + 72, 468, 36);
        g.fillRect(left, rowTop + 144, 468, 36);
        g.setColorRgb(17, 128, 240);
        g.drawRectOutline(left, rowTop + 36, 468, 2);
        g.drawRectOutline(left, rowTop + 72, 468, 1);
        g.drawRectOutline(left, rowTop + 108, 468, 1);
        g.drawRectOutline(left, rowTop + 144, 468, 1);
        g.drawRectOutline(left + 54, rowTop + 36, 1, 144);
        g.drawRectOutline(left + 54 + 206, rowTop + 36, 1, 144);
        UiUtil.drawFrame(g, left, top, 468, 186, 1);
        String listedCountText = Integer.toString(listedCount);
        Integer.toString(listedAvg);
        Integer.toString(listedMax);
        Integer.toString(listedMin);
        String soldCountText = Integer.toString(soldCount);
        Integer.toString(soldAvg);
        Integer.toString(soldMax);
        Integer.toString(soldMin);
        int[][] colors = {{Graphics.rgb(255, 0, 0), Graphics.rgb(102, 0, 51)},
                {Graphics.rgb(255, 255, 255), Graphics.rgb(0, 51, 153)},
                {Graphics.rgb(255, 204, 0), Graphics.rgb(102, 0, 0)}};
        // All text in the table uses the white-on-blue pair, and the name and value cells use the
        // outline color as plain text.
        g.setColor(colors[1][0]);
        g.drawTextStyled(label, centerX, rowTop + 18, 18, 3, colors[1][1]);
        g.drawTextStyled("\u6210\u7acb", labelX, firstRowY, 17, 3, colors[1][1]);
        g.setColor(colors[1][1]);
        g.drawTextAligned("\u5e73\u5747", nameX, firstRowY, 17);
        UiUtil.drawAmount(g, soldAvg, "z", valueX, firstRowY, 20);
        g.setColor(colors[1][1]);
        g.drawTextAligned("\u6210\u7acb\u6570", secondNameX, firstRowY, 17);
        g.drawTextAligned(new StringBuilder().append(soldCountText).append("\u500b").toString(), secondValueX,
                firstRowY, 20);
        g.setColor(colors[1][1]);
        g.drawTextAligned("\u6700\u9ad8", nameX, secondRowY, 17);
        UiUtil.drawAmount(g, soldMax, "z", valueX, secondRowY, 20);
        g.setColor(colors[1][1]);
        g.drawTextAligned("\u6700\u5b89", secondNameX, secondRowY, 17);
        UiUtil.drawAmount(g, soldMin, "z", secondValueX, secondRowY, 20);
        g.setColor(colors[1][0]);
        g.drawTextStyled("\u51fa\u54c1", labelX, thirdRowY, 17, 3, colors[1][1]);
        g.setColor(colors[1][1]);
        g.drawTextAligned("\u5e73\u5747", nameX, thirdRowY, 17);
        UiUtil.drawAmount(g, listedAvg, "z", valueX, thirdRowY, 20);
        g.setColor(colors[1][1]);
        g.drawTextAligned("\u51fa\u54c1\u6570", secondNameX, thirdRowY, 17);
        g.drawTextAligned(new StringBuilder().append(listedCountText).append("\u500b").toString(), secondValueX,
                thirdRowY, 20);
        g.setColor(colors[1][1]);
        g.drawTextAligned("\u6700\u9ad8", nameX, fourthRowY, 17);
        UiUtil.drawAmount(g, listedMax, "z", valueX, fourthRowY, 20);
        g.setColor(colors[1][1]);
        g.drawTextAligned("\u6700\u5b89", secondNameX, fourthRowY, 17);
        UiUtil.drawAmount(g, listedMin, "z", secondValueX, fourthRowY, 20);
    }

    /**
     * Draws the full item view of one trade: a header strip with the state text on the left and
     * the title on the right, an illustration chosen by category, a four-slot card grid, and rows
     * for count, price and comment.
     */
    private static void drawItemDetail(Graphics g, int top, String title, String comment, int itemId, byte attrA,
            byte attrB, short count, short[] cards, int status, int time, int price) {
        int left = GameView.getScreenWidth() / 2 - 236;
        int boxLeft = left + 0;
        int iconY = top + 46;
        int gridTop = iconY + 192;
        int[][] colors = {{Graphics.rgb(255, 0, 0), Graphics.rgb(102, 0, 51)},
                {Graphics.rgb(255, 255, 255), Graphics.rgb(0, 51, 153)},
                {Graphics.rgb(255, 204, 0), Graphics.rgb(102, 0, 0)}};
        g.setColorArgb(239, 250, 254, 204);
        g.fillRect(boxLeft, top, 236, 46);
        g.fillRect(boxLeft + 236, top, 236, 46);
        g.fillRect(boxLeft, gridTop + 38 + 8, 472, 38);
        g.fillRect(boxLeft, gridTop + 114 + 8, 472, 38);
        g.setColorArgb(206, 246, 254, 204);
        g.fillRect(boxLeft, gridTop + 8, 472, 38);
        g.fillRect(boxLeft, gridTop + 76 + 8, 472, 38);
        g.setColorRgb(190, 190, 190);
        g.drawRectOutline(left + 236, top, 1, 46);
        g.setColorRgb(17, 128, 240);
        g.drawRectOutline(boxLeft, gridTop + 38 + 8, 472, 1);
        g.drawRectOutline(boxLeft, gridTop + 76 + 8, 472, 1);
        g.drawRectOutline(boxLeft, gridTop + 114 + 8, 472, 1);
        g.drawRectOutline(left + 236, gridTop + 8, 1, 114);
        UiUtil.drawFrame(g, boxLeft, top, 472, 46, 1);
        UiUtil.drawFrame(g, boxLeft, gridTop + 8, 472, 152, 1);
        // A nonzero attrA counts as identified for the name and info calls, and attrB is passed
        // through as the second display attribute.
        boolean identified = attrA != 0;
        // Category picks the illustration: 0 item info, 1 and 2 the status panel, 4 the
        // collectible icon, 3 the card icon; any other category draws none.
        int category = Item.getCategory(itemId);
        if (category == 0) {
            UiUtil.drawItemInfo(g, left + 236, iconY, itemId, identified, attrB);
        } else if (category != 1 && category != 2) {
            if (category == 4) {
                UiUtil.drawCollectibleIcon(g, left + 236, iconY, itemId);
            } else if (category == 3) {
                UiUtil.drawCardIcon(g, left + 236, iconY, itemId, 0);
            }
        } else {
            UiUtil.drawStatusInfo(g, left + 236, iconY, 4, 100);
        }
        g.setColor(colors[1][0]);
        g.drawTextStyled(title, boxLeft + 354, top + 23, 18, 3, colors[1][1]);
        if (status == 1) {
            Calendar now = Calendar.getInstance();
            now.get(5);
            int remaining = 86400 - ((int) (now.getTime().getTime() / 1000L) - time);
            if (remaining < 0) {
                remaining = 0;
            }
            int hours = remaining / 60 / 60;
            int minutes = remaining / 60 % 60;
            String text = new StringBuilder().append("\u6b8b\u308a\uff1a").append(Integer.toString(hours))
                    .append("\u6642\u9593 ").append(Integer.toString(minutes)).append("\u5206").toString();
            g.setColor(colors[1][0]);
            g.drawTextStyled(text, boxLeft + 118, top + 23, 18, 3, colors[1][1]);
        } else if (status == 2) {
            g.setColor(colors[1][0]);
            g.drawTextStyled("\u53d6\u5f15\u6210\u7acb", boxLeft + 118, top + 23, 18, 3, colors[1][1]);
        } else if (status == 3) {
            g.setColor(colors[0][0]);
            g.drawTextStyled("\u53d6\u5f15\u4e0d\u6210\u7acb", boxLeft + 118, top + 23, 18, 3, colors[0][1]);
        }
        // Text positions of the card slots: two columns at 118 and 354 from the left edge, two
        // rows 38 pixels apart.
        int[][] cardPositions = {{boxLeft + 118, gridTop + 19 + 8}, {boxLeft + 354, gridTop + 19 + 8},
                {boxLeft + 118, gridTop + 57 + 8}, {boxLeft + 354, gridTop + 57 + 8}};
        for (int slot = 0; slot < 4; slot++) {
            short cardId = 0;
            // A null card array shows all four slots as empty; a non-null one must hold at least
            // four entries.
            if (cards != null) {
                cardId = cards[slot];
            }
            if (cardId > 0) {
                String cardName = Item.getDescription(cardId);
                g.setColorRgb(0, 0, 0);
                g.drawTextAligned(cardName, cardPositions[slot][0], cardPositions[slot][1], 2);
            } else {
                g.setColorRgb(153, 153, 153);
                g.drawTextAligned("\u88c5\u5099\u30ab\u30fc\u30c9\u306a\u3057", cardPositions[slot][0],
                        cardPositions[slot][1], 18);
            }
        }
        // The count is drawn only for a positive item id; the price row follows in every case.
        if (itemId > 0) {
            Item.getDisplayName(itemId, attrA != 0, attrB);
            g.setColor(colors[2][0]);
            g.drawTextStyled(new StringBuilder().append("\u500b\u6570 / ").append(count).append("\u500b").toString(),
                    boxLeft + 354, gridTop + 95 + 8, 18, 3, colors[2][1]);
        }
        g.drawTextStyled("\u4fa1\u683c", boxLeft + 8, gridTop + 95 + 8, 17, 3, colors[2][1]);
        UiUtil.drawAmount(g, price, "z", boxLeft + 230, gridTop + 95 + 8, 20);
        // The comment row stays blank when comment is null.
        if (comment != null) {
            g.setColor(colors[2][0]);
            g.drawTextStyled(comment, boxLeft + 236, gridTop + 133 + 8, 18, 3, colors[2][1]);
        }
    }

    /**
     * Shows only the first two entries of lines, centered, with no icon; lines must hold at least
     * two entries.
     */
    private static void drawWaitMessage(Graphics g, String[] lines) {
        int width = GameView.getScreenWidth();
        int height = GameView.getScreenHeight();
        String[] shown = {lines[0], lines[1]};
        GameScene.player.drawMessage(g, width / 2, height / 2, shown, 3, false, 0, false, 0);
    }

    // Quicksort on keys; every non-null column is swapped along with the keys.
    private void sortRows(int[] keys, int low, int high, int[] idColumn, int[] statusColumn, int[] timeColumn,
            String[] commentColumn, int[] sellerColumn, String[] titleColumn, int[] priceColumn,
            int[] priceItemColumn, short[] priceCountColumn, byte[] priceAttrColumnA, byte[] priceAttrColumnB,
            byte[] priceAttrColumnC, byte[] priceAttrColumnD, short[][] priceCardColumn, int[] listedZenyColumn,
            int[] listedItemColumn, short[] listedCountColumn, byte[] listedAttrColumnA, byte[] listedAttrColumnB,
            byte[] listedAttrColumnC, byte[] listedAttrColumnD, short[][] listedCardColumn, boolean descending) {
        // Sorts keys[low..high] inclusive. Each pass partitions around the middle key, recurses
        // into the left part [low, right] and then loops on [left, high], so each level makes one
        // recursive call.
        int left;
        for (; low <= high; low = left) {
            int pivot = keys[(low + high) / 2];
            int right = high;
            left = low;
            while (left <= right) {
                // descending flips both scans: left stops at the first key not greater than the
                // pivot and right at the first not smaller. Ascending example [3, 1, 2]: pivot 1,
                // left stops at 3, right at 1, the swap gives [1, 3, 2], and the pass on [3, 2]
                // then gives [1, 2, 3].
                if (descending) {
                    for (; keys[left] > pivot; left++) {}
                } else {
                    for (; keys[left] < pivot; left++) {}
                }
                if (descending) {
                    for (; keys[right] < pivot; right--) {}
                } else {
                    for (; keys[right] > pivot; right--) {}
                }
                // Each swap of keys is repeated in every non-null column at the same two indices,
                // which keeps row i of every array together. The array used as keys must be passed
                // as null here, or the second swap would undo the first.
                if (left <= right) {
                    int swap = keys[left];
                    keys[left] = keys[right];
                    keys[right] = swap;
                    if (idColumn != null) {
                        int value = idColumn[left];
                        idColumn[left] = idColumn[right];
                        idColumn[right] = value;
                    }
                    if (statusColumn != null) {
                        int value = statusColumn[left];
                        statusColumn[left] = statusColumn[right];
                        statusColumn[right] = value;
                    }
                    if (timeColumn != null) {
                        int value = timeColumn[left];
                        timeColumn[left] = timeColumn[right];
                        timeColumn[right] = value;
                    }
                    if (commentColumn != null) {
                        String value = commentColumn[left];
                        commentColumn[left] = commentColumn[right];
                        commentColumn[right] = value;
                    }
                    if (sellerColumn != null) {
                        int value = sellerColumn[left];
                        sellerColumn[left] = sellerColumn[right];
                        sellerColumn[right] = value;
                    }
                    if (titleColumn != null) {
                        String value = titleColumn[left];
                        titleColumn[left] = titleColumn[right];
                        titleColumn[right] = value;
                    }
                    if (priceColumn != null) {
                        int value = priceColumn[left];
                        priceColumn[left] = priceColumn[right];
                        priceColumn[right] = value;
                    }
                    if (priceItemColumn != null) {
                        int value = priceItemColumn[left];
                        priceItemColumn[left] = priceItemColumn[right];
                        priceItemColumn[right] = value;
                    }
                    if (priceCountColumn != null) {
                        short value = priceCountColumn[left];
                        priceCountColumn[left] = priceCountColumn[right];
                        priceCountColumn[right] = value;
                    }
                    if (priceAttrColumnA != null) {
                        byte value = priceAttrColumnA[left];
                        priceAttrColumnA[left] = priceAttrColumnA[right];
                        priceAttrColumnA[right] = value;
                    }
                    if (priceAttrColumnB != null) {
                        byte value = priceAttrColumnB[left];
                        priceAttrColumnB[left] = priceAttrColumnB[right];
                        priceAttrColumnB[right] = value;
                    }
                    if (priceAttrColumnC != null) {
                        byte value = priceAttrColumnC[left];
                        priceAttrColumnC[left] = priceAttrColumnC[right];
                        priceAttrColumnC[right] = value;
                    }
                    if (priceAttrColumnD != null) {
                        byte value = priceAttrColumnD[left];
                        priceAttrColumnD[left] = priceAttrColumnD[right];
                        priceAttrColumnD[right] = value;
                    }
                    if (priceCardColumn != null) {
                        short[] value = priceCardColumn[left];
                        priceCardColumn[left] = priceCardColumn[right];
                        priceCardColumn[right] = value;
                    }
                    if (listedZenyColumn != null) {
                        int value = listedZenyColumn[left];
                        listedZenyColumn[left] = listedZenyColumn[right];
                        listedZenyColumn[right] = value;
                    }
                    if (listedItemColumn != null) {
                        int value = listedItemColumn[left];
                        listedItemColumn[left] = listedItemColumn[right];
                        listedItemColumn[right] = value;
                    }
                    if (listedCountColumn != null) {
                        short value = listedCountColumn[left];
                        listedCountColumn[left] = listedCountColumn[right];
                        listedCountColumn[right] = value;
                    }
                    if (listedAttrColumnA != null) {
                        byte value = listedAttrColumnA[left];
                        listedAttrColumnA[left] = listedAttrColumnA[right];
                        listedAttrColumnA[right] = value;
                    }
                    if (listedAttrColumnB != null) {
                        byte value = listedAttrColumnB[left];
                        listedAttrColumnB[left] = listedAttrColumnB[right];
                        listedAttrColumnB[right] = value;
                    }
                    if (listedAttrColumnC != null) {
                        byte value = listedAttrColumnC[left];
                        listedAttrColumnC[left] = listedAttrColumnC[right];
                        listedAttrColumnC[right] = value;
                    }
                    if (listedAttrColumnD != null) {
                        byte value = listedAttrColumnD[left];
                        listedAttrColumnD[left] = listedAttrColumnD[right];
                        listedAttrColumnD[right] = value;
                    }
                    if (listedCardColumn != null) {
                        short[] value = listedCardColumn[left];
                        listedCardColumn[left] = listedCardColumn[right];
                        listedCardColumn[right] = value;
                    }
                    // Both indices step past the swapped pair so the scans resume inside the
                    // range.
                    left++;
                    right--;
                }
            }
            // Sorts the left part recursively; the enclosing loop then takes the right part by
            // setting low to left.
            sortRows(keys, low, right, idColumn, statusColumn, timeColumn, commentColumn, sellerColumn, titleColumn,
                    priceColumn, priceItemColumn, priceCountColumn, priceAttrColumnA, priceAttrColumnB,
                    priceAttrColumnC, priceAttrColumnD, priceCardColumn, listedZenyColumn, listedItemColumn,
                    listedCountColumn, listedAttrColumnA, listedAttrColumnB, listedAttrColumnC, listedAttrColumnD,
                    listedCardColumn, descending);
        }
    }

    /**
     * Maps each item id to Item.getSortKey in the shared sortKeys buffer and returns that buffer,
     * so a later call overwrites the earlier keys; the array is reallocated only when the length
     * changes.
     */
    private int[] convertIds(int[] itemIds) {
        if (sortKeys == null || sortKeys.length != itemIds.length) {
            sortKeys = new int[itemIds.length];
        }
        for (int index = 0; index < itemIds.length; index++) {
            sortKeys[index] = Item.getSortKey(itemIds[index]);
        }
        return sortKeys;
    }

    /**
     * State 10 of mode 0. With the text input closed, a tap on the 472x240 panel opens it, button
     * 0 returns to the top menu, and button 1 (only with a non-empty query) runs the search and
     * moves to the results in state 11. While the input is open, it only polls for the platform's
     * answer.
     */
    private int updateFreeWordSearch(ObjectFlags input) {
        // As in every handler here, active is read as the release flag and priority and zOrder as
        // the touch x and y.
        boolean released = input.active;
        int x = input.priority;
        int y = input.zOrder;
        if (!inputOpen) {
            // The forward label appears only once there is a query, matching the condition on
            // button 1 below.
            if (searchText != null && searchText.length() > 0) {
                MenuButtons.setLabels("\u623b\u308b", "\u6b21\u3078");
            } else {
                MenuButtons.setLabels("\u623b\u308b", "");
            }
            int width = GameView.getScreenWidth();
            int height = GameView.getScreenHeight();
            int centerX = width / 2;
            int centerY = height / 2;
            int left = centerX - 236;
            int top = centerY - 120;
            // The whole centered 472x240 panel is the tap target for opening the text input.
            if (UiUtil.isTouchInRect(released, x, y, left, top, left + 472, top + 240)) {
                Game.playSound(1);
                textInput.startLoading(commentText);
                inputOpen = true;
            } else if (MenuButtons.hitTestButton(released, x, y, 0, Game.getViewOffset())) {
                Game.playSound(2);
                state = 0;
            } else if (MenuButtons.hitTestButton(released, x, y, 1, Game.getViewOffset()) && searchText != null
                    && searchText.length() > 0) {
                Game.playSound(1);
                // Linear scan over each tab's filled entries, in tab order and then list order. An
                // id is kept when its identified display name contains the query anywhere, and ids
                // flagged by Item.isInvalidId are skipped.
                filteredCount = 0;
                for (int tab = 0; tab < categoryItems.length; tab++) {
                    for (int entry = 0; entry < categoryCounts[tab]; entry++) {
                        int itemId = categoryItems[tab][entry];
                        if (!Item.isInvalidId(itemId)) {
                            String name = Item.getDisplayName(itemId, true, 0);
                            if (name.equals(searchText) || name.indexOf(searchText) != -1) {
                                filteredIds[filteredCount] = itemId;
                                filteredCount++;
                            }
                        }
                    }
                }
                state = 11;
            }
        } else {
            // 2 accepts the input and stores the text returned by fitTextToWidth(30); 0 closes it
            // and keeps the old query; any other value keeps waiting.
            int pending = GameView.getPendingState();
            if (pending == 2) {
                searchText = GameView.fitTextToWidth(30);
                inputOpen = false;
                Game.playSound(1);
            } else if (pending == 0) {
                Game.playSound(2);
                inputOpen = false;
            }
        }
        return 0;
    }

    /**
     * Returns 0 when the touch falls in the 236x44 buy rectangle and -1 otherwise. Its top is h/2
     * - 240 + 48 + 178 + 178 = h/2 + 164, and it is centered at center - 118.
     */
    private static int pickBuyButton(boolean touched, int x, int y) {
        int width = GameView.getScreenWidth();
        int height = GameView.getScreenHeight();
        int centerX = width / 2;
        int top = height / 2 - 240 + 48 + 178;
        int left = centerX - 118;
        int buttonY = top + 178;
        return UiUtil.isTouchInRect(touched, x, y, left, buttonY, left + 236, buttonY + 44) ? 0 : -1;
    }

    /**
     * Maps a touch to a row of the five-row listing page, using the same left (w/2 - 234) and top
     * (h/2 - 192) as the scrollList call in updateListing; top is the first visible row and count
     * bounds the row.
     */
    private static int pickListRow(boolean touched, int x, int y, int top, int count) {
        int width = GameView.getScreenWidth();
        int height = GameView.getScreenHeight();
        return UiUtil.hitFixedRow(touched, x, y, top, count, 5, width / 2 - 234, height / 2 - 240 + 48, 472, 400, 64);
    }

    /**
     * Drops the previous history reply and lowers historyReady. It runs before each
     * requestHistory, so state 13 waits for the new reply and state 12 never shows the old one.
     */
    private void clearHistory() {
        historyReady = false;
        historyListedCount = null;
        historyListedAvg = null;
        historyListedMax = null;
        historyListedMin = null;
        historySoldCount = null;
        historySoldAvg = null;
        historySoldMax = null;
        historySoldMin = null;
    }

    // For each run of equal adjacent keys, stores the number of extra entries at the index where the run starts.
    private static int[] calculateChunkDistribution(int[] keys) {
        int[] runs;
        // A null or empty array gives null; a single key gives one zero entry, meaning no run.
        if (keys != null && keys.length > 0) {
            runs = new int[keys.length];
            int previous = keys[0];
            if (keys.length > 1) {
                int extra = 0;
                // Example keys [5, 5, 5, 7]: extra reaches 2 at index 2, and at index 3 the run
                // closes with runs[3 - 2 - 1] = runs[0] = 2. The result is [2, 0, 0, 0], and
                // callers re-sort indices 0 to 0 + 2.
                for (int index = 1; index < keys.length; index++) {
                    if (keys[index] == previous) {
                        extra++;
                    } else {
                        runs[index - extra - 1] = extra;
                        extra = 0;
                    }
                    previous = keys[index];
                }
                // A run that reaches the end is closed here: [1, 4, 4] ends with extra 1 and sets
                // runs[3 - 1 - 1] = runs[1] = 1.
                if (extra != 0) {
                    runs[keys.length - 1 - extra] = extra;
                }
            }
        } else {
            runs = null;
        }
        return runs;
    }

    /**
     * State 4 of mode 0. An open message takes every click. With no rows, any click or back leaves
     * the list. Otherwise the page scrolls and opens rows, the option and sort overlays take input
     * while shown, and the detail view (listView 1) handles the buy button; button 1 on the page
     * opens the option menu.
     */
    private int updateListing(ObjectFlags input) {
        boolean held = input.hidden;
        boolean released = input.active;
        int x = input.priority;
        int y = input.zOrder;
        if (messageShown) {
            MenuButtons.setLabels("", "");
            if (UiUtil.isClicked(released, x, y)) {
                Game.playSound(1);
                closeMessage();
            }
        } else if (this.listCount <= 0) {
            // The back target depends on how the list was reached: latest listings return to the
            // top menu (0), free-word search to its results (11), and the category pick to the
            // grid (1).
            MenuButtons.setLabels("\u623b\u308b", "");
            if (UiUtil.isClicked(released, x, y)) {
                Game.playSound(1);
                if (topChoice == 0) {
                    state = 0;
                } else if (topChoice == 2) {
                    state = 11;
                } else {
                    state = 1;
                }
            }
        } else {
            MenuButtons.setLabels("\u623b\u308b", "\uff92\uff86\uff6d\uff70");
            // Page input is handled only while neither overlay is shown; the overlays take over
            // input entirely.
            if (listView == 0 && !showMenu && !showSortMenu) {
                // scrollList reads and writes {page start, selection} through the shared
                // UiUtil.scrollPair buffer. The values are copied back only when it reports that it
                // handled the input.
                UiUtil.scrollPair[0] = pageStart;
                UiUtil.scrollPair[1] = selectedIndex;
                int[] scroll = UiUtil.scrollPair;
                int count = this.listCount;
                int width = GameView.getScreenWidth();
                int height = GameView.getScreenHeight();
                int left = width / 2 - 234;
                int top = height / 2 - 240 + 48;
                boolean confirmed;
                // scrollList gets five visible rows in a 472x396 area; on frames where it reports
                // a scroll, touches are not treated as row taps.
                if (GameScene.player.scrollList(scroll, count, 5, false, left, top, 472, 396)) {
                    pageStart = UiUtil.scrollPair[0];
                    selectedIndex = UiUtil.scrollPair[1];
                    confirmed = false;
                } else {
                    listChanged = false;
                    // A release confirms only while the list is armed and over the selected row; a
                    // release while unarmed only arms it.
                    if (released) {
                        if (!listArmed) {
                            listArmed = true;
                            confirmed = false;
                        } else {
                            int row = pickListRow(released, x, y, pageStart, this.listCount);
                            confirmed = row >= 0 && row == selectedIndex;
                        }
                    } else {
                        // A held touch on another row moves the selection and disarms, so opening
                        // that row takes a further tap.
                        if (held) {
                            int row = pickListRow(held, x, y, pageStart, this.listCount);
                            if (selectedIndex != row && row >= 0) {
                                selectedIndex = row;
                                listChanged = true;
                                listArmed = false;
                            }
                        }
                        confirmed = false;
                    }
                }
                // Opening a row switches to the detail view; the state stays 4.
                if (confirmed) {
                    Game.playSound(1);
                    listView = 1;
                    int itemId = listedItemIds[selectedIndex];
                    int category = Item.getCategory(itemId);
                    // Equipment categories 1 and 2 load a preview item into slot 100 of
                    // Game.state, using the row's attribute bytes B, C and D and its four card
                    // ids; this needs listedCards to hold four entries for the row.
                    if (category == 1 || category == 2) {
                        Game.state.setMode(itemId);
                        UiUtil.resetPreview();
                        Item preview = Game.state.getItem(100, true);
                        preview.setQuality(listedAttrB[selectedIndex]);
                        preview.setGrade(listedAttrC[selectedIndex]);
                        preview.setRank(listedAttrD[selectedIndex]);
                        for (int slot = 0; slot < 4; slot++) {
                            preview.setBoost(slot, listedCards[selectedIndex][slot], 0);
                        }
                    }
                } else if (MenuButtons.hitTestButton(released, x, y, 0, Game.getViewOffset())) {
                    Game.playSound(2);
                    if (topChoice == 0) {
                        state = 0;
                    } else if (topChoice == 2) {
                        state = 11;
                    } else {
                        state = 1;
                    }
                } else if (MenuButtons.hitTestButton(released, x, y, 1, Game.getViewOffset()) && !showMenu) {
                    Game.playSound(1);
                    menuChoice = 0;
                    showMenu = true;
                }
            } else if (showMenu) {
                // Option menu: a held touch selects and a release on the selected entry confirms.
                // Entry 0 requests one day of price history and waits in state 13, entry 1 swaps
                // to the sort menu with its choice reset, and entry 2 closes the menu.
                MenuButtons.setLabels("\u623b\u308b", "");
                boolean confirmed = false;
                menuHighlighted = false;
                if (released) {
                    int choice = pickListMenu(released, x, y);
                    if (choice >= 0) {
                        confirmed = choice == menuChoice;
                    }
                } else if (held) {
                    int choice = pickListMenu(held, x, y);
                    if (choice >= 0) {
                        menuChoice = choice;
                        menuHighlighted = true;
                    }
                }
                if (confirmed) {
                    Game.playSound(1);
                    if (menuChoice == 0) {
                        clearHistory();
                        int itemId = listedItemIds[selectedIndex];
                        // The day range is stored in historyRange too, so draw state 12 can label
                        // both periods, and rangeMode restarts at 0 (day).
                        int[] range = buildDayRange();
                        rangeMode = 0;
                        historyRange = range;
                        GameScene.game.requestHistory(itemId, range[0], range[1], range[2], range[3], marketType);
                        state = 13;
                    } else if (menuChoice == 1) {
                        menuChoice = 0;
                        showSortMenu = true;
                        showMenu = false;
                    } else if (menuChoice == 2) {
                        menuChoice = 0;
                        showMenu = false;
                    }
                } else if (MenuButtons.hitTestButton(released, x, y, 0, Game.getViewOffset())) {
                    Game.playSound(2);
                    menuChoice = 0;
                    showMenu = false;
                }
            } else if (showSortMenu) {
                MenuButtons.setLabels("\u623b\u308b", "");
                boolean confirmed = false;
                menuHighlighted = false;
                // Sort menu, with the same select-then-confirm input; the entry order matches
                // pickSortMenu and the sorts array drawn in state 4.
                if (released) {
                    int choice = pickSortMenu(released, x, y);
                    if (choice >= 0) {
                        confirmed = choice == menuChoice;
                    }
                } else if (held) {
                    int choice = pickSortMenu(held, x, y);
                    if (choice >= 0) {
                        menuChoice = choice;
                        menuHighlighted = true;
                    }
                }
                if (confirmed) {
                    Game.playSound(1);
                    // Choices 0 and 1 sort by listing time, descending and then ascending; a
                    // larger listing time means more time left in the row countdown. timeColumn is
                    // null because listingTimes is itself the key array.
                    if (menuChoice == 0) {
                        sortRows(listingTimes, 0, listingTimes.length - 1, listingIds, listingStatuses, null,
                                listingComments, listingSellerIds, listingTitles, priceZenys, priceItemIds,
                                priceCounts, priceAttrA, priceAttrB, priceAttrC, priceAttrD, priceCards, listedZenys,
                                listedItemIds, listedCounts, listedAttrA, listedAttrB, listedAttrC, listedAttrD,
                                listedCards, true);
                    } else if (menuChoice == 1) {
                        sortRows(listingTimes, 0, listingTimes.length - 1, listingIds, listingStatuses, null,
                                listingComments, listingSellerIds, listingTitles, priceZenys, priceItemIds,
                                priceCounts, priceAttrA, priceAttrB, priceAttrC, priceAttrD, priceCards, listedZenys,
                                listedItemIds, listedCounts, listedAttrA, listedAttrB, listedAttrC, listedAttrD,
                                listedCards, false);
                    } else if (menuChoice == 2) {
                        // Choices 2 and 3 sort by item sort key, ascending and then descending,
                        // carrying listingTimes as a column; each run of equal keys is then
                        // re-sorted by listing time, largest first. The key buffer is left out of
                        // that inner sort, which does no harm because all keys within a run are
                        // equal.
                        int[] keys = convertIds(listedItemIds);
                        sortRows(keys, 0, keys.length - 1, listingIds, listingStatuses, listingTimes, listingComments,
                                listingSellerIds, listingTitles, priceZenys, priceItemIds, priceCounts, priceAttrA,
                                priceAttrB, priceAttrC, priceAttrD, priceCards, listedZenys, listedItemIds,
                                listedCounts, listedAttrA, listedAttrB, listedAttrC, listedAttrD, listedCards, false);
                        int[] runs = calculateChunkDistribution(keys);
                        // A nonzero runs[start] marks a run covering start to start + runs[start]
                        // inclusive, so [2, 0, 0, 0] sorts indices 0 to 2.
                        for (int start = 0; start < runs.length; start++) {
                            if (runs[start] != 0) {
                                sortRows(listingTimes, start, start + runs[start], listingIds, listingStatuses, null,
                                        listingComments, listingSellerIds, listingTitles, priceZenys, priceItemIds,
                                        priceCounts, priceAttrA, priceAttrB, priceAttrC, priceAttrD, priceCards,
                                        listedZenys, listedItemIds, listedCounts, listedAttrA, listedAttrB,
                                        listedAttrC, listedAttrD, listedCards, true);
                            }
                        }
                    } else if (menuChoice == 3) {
                        int[] keys = convertIds(listedItemIds);
                        sortRows(keys, 0, keys.length - 1, listingIds, listingStatuses, listingTimes, listingComments,
                                listingSellerIds, listingTitles, priceZenys, priceItemIds, priceCounts, priceAttrA,
                                priceAttrB, priceAttrC, priceAttrD, priceCards, listedZenys, listedItemIds,
                                listedCounts, listedAttrA, listedAttrB, listedAttrC, listedAttrD, listedCards, true);
                        int[] runs = calculateChunkDistribution(keys);
                        for (int start = 0; start < runs.length; start++) {
                            if (runs[start] != 0) {
                                sortRows(listingTimes, start, start + runs[start], listingIds, listingStatuses, null,
                                        listingComments, listingSellerIds, listingTitles, priceZenys, priceItemIds,
                                        priceCounts, priceAttrA, priceAttrB, priceAttrC, priceAttrD, priceCards,
                                        listedZenys, listedItemIds, listedCounts, listedAttrA, listedAttrB,
                                        listedAttrC, listedAttrD, listedCards, true);
                            }
                        }
                    } else if (menuChoice == 4) {
                        // Choices 4 and 5 sort by price, ascending and then descending, with
                        // priceColumn null because priceZenys is the key; equal prices are then
                        // ordered by listing time, largest first.
                        sortRows(priceZenys, 0, priceZenys.length - 1, listingIds, listingStatuses, listingTimes,
                                listingComments, listingSellerIds, listingTitles, null, priceItemIds, priceCounts,
                                priceAttrA, priceAttrB, priceAttrC, priceAttrD, priceCards, listedZenys,
                                listedItemIds, listedCounts, listedAttrA, listedAttrB, listedAttrC, listedAttrD,
                                listedCards, false);
                        int[] runs = calculateChunkDistribution(priceZenys);
                        for (int start = 0; start < runs.length; start++) {
                            if (runs[start] != 0) {
                                sortRows(listingTimes, start, start + runs[start], listingIds, listingStatuses, null,
                                        listingComments, listingSellerIds, listingTitles, priceZenys, priceItemIds,
                                        priceCounts, priceAttrA, priceAttrB, priceAttrC, priceAttrD, priceCards,
                                        listedZenys, listedItemIds, listedCounts, listedAttrA, listedAttrB,
                                        listedAttrC, listedAttrD, listedCards, true);
                            }
                        }
                    } else if (menuChoice == 5) {
                        sortRows(priceZenys, 0, priceZenys.length - 1, listingIds, listingStatuses, listingTimes,
                                listingComments, listingSellerIds, listingTitles, null, priceItemIds, priceCounts,
                                priceAttrA, priceAttrB, priceAttrC, priceAttrD, priceCards, listedZenys,
                                listedItemIds, listedCounts, listedAttrA, listedAttrB, listedAttrC, listedAttrD,
                                listedCards, true);
                        int[] runs = calculateChunkDistribution(priceZenys);
                        for (int start = 0; start < runs.length; start++) {
                            if (runs[start] != 0) {
                                sortRows(listingTimes, start, start + runs[start], listingIds, listingStatuses, null,
                                        listingComments, listingSellerIds, listingTitles, priceZenys, priceItemIds,
                                        priceCounts, priceAttrA, priceAttrB, priceAttrC, priceAttrD, priceCards,
                                        listedZenys, listedItemIds, listedCounts, listedAttrA, listedAttrB,
                                        listedAttrC, listedAttrD, listedCards, true);
                            }
                        }
                    } else if (menuChoice == 6) {
                        // Choice 6 closes the sort menu without reordering.
                        menuChoice = 0;
                        showSortMenu = false;
                    }
                } else if (MenuButtons.hitTestButton(released, x, y, 0, Game.getViewOffset())) {
                    menuChoice = 0;
                    showSortMenu = false;
                }
            } else if (listView == 1) {
                // Detail view: the buy button uses the same select-then-confirm pattern with its
                // single choice 0.
                MenuButtons.setLabels("\u623b\u308b", "");
                boolean confirmed = false;
                buyHighlighted = false;
                if (released) {
                    int choice = pickBuyButton(released, x, y);
                    if (choice >= 0) {
                        confirmed = choice == buyChoice;
                    }
                } else if (held) {
                    int choice = pickBuyButton(held, x, y);
                    if (choice >= 0) {
                        buyChoice = choice;
                        buyHighlighted = true;
                    }
                }
                if (confirmed) {
                    // Only an open listing (status 1) can be bought; a confirm on any other status
                    // does nothing.
                    if (listingStatuses[selectedIndex] == 1) {
                        Game.playSound(1);
                        boolean allowed = true;
                        int seller = listingSellerIds[selectedIndex];
                        int me = GameScene.game.getSlotId();
                        // The buy is refused with message 8 when the seller is the player or
                        // shares the player's IdUtil group. Otherwise, market type 1 also needs
                        // effect flag 33 on the current slot record, or Game.debugFlag, and
                        // without it message 6 is shown.
                        if (seller != me && IdUtil.getGroup(seller) != IdUtil.getGroup(me)) {
                            if (marketType == 1 && !Game.debugFlag && !SyncWorker.currentSlotRecord().hasEffectFlag(33)) {
                                allowed = false;
                                showMessage(6);
                            }
                        } else {
                            allowed = false;
                            showMessage(8);
                        }
                        // Allowed buys open the confirm dialog (state 6) with choice 1
                        // preselected, so choice 0 must be selected by touch before a release can
                        // confirm it.
                        if (allowed) {
                            dialogChoice = 1;
                            state = 6;
                        }
                    }
                } else if (MenuButtons.hitTestButton(released, x, y, 0, Game.getViewOffset())) {
                    // Back from the detail returns to the page with the same row selected.
                    Game.playSound(2);
                    listView = 0;
                }
            }
        }
        return 0;
    }

    /**
     * Hit-tests the three option entries; menuY works out to centerY as in pickTopMenu, which is
     * also the y draw state 4 gets from (3 * 22 + 8) / 2 + middleY - 109 + 72 = middleY.
     */
    private static int pickListMenu(boolean touched, int x, int y) {
        int width = GameView.getScreenWidth();
        int height = GameView.getScreenHeight();
        int centerX = width / 2;
        int centerY = height / 2;
        String[] items = {"\u5e02\u5834\u3067\u306e\u4fa1\u683c\u72b6\u6cc1",
                "\u4e00\u89a7\u3092\u30bd\u30fc\u30c8\u3059\u308b", "\u30ad\u30e3\u30f3\u30bb\u30eb"};
        int menuY = centerY - 218 + 144 + (items.length * 22 * 2 + 16) / 2;
        return UiUtil.hitChoiceList(touched, x, y, items.length, items, centerX, menuY);
    }

    /**
     * Lowers ownTradeLoaded and zeroes the id, status and seller before requestList, so the wait
     * states move on only after setOwnTrade delivers a new record.
     */
    private void resetOwnTrade() {
        ownTradeLoaded = false;
        tradeId = 0;
        tradeStatus = 0;
        sellerId = 0;
        ownPaymentZeny = 0;
    }

    /**
     * Draws the text for messageCode centered, with icon 0 or 1 and a line count of 2 unless the
     * code sets 3. Code 3 embeds the market type name, code 6 places the description from
     * Item.getDescription(230) on its middle line, and unknown codes draw nothing.
     */
    private void drawMessage(Graphics g) {
        int lineCount = 2;
        if (messageShown) {
            int width = GameView.getScreenWidth();
            int height = GameView.getScreenHeight();
            int icon;
            String[] lines;
            if (messageCode == 1) {
                lines = new String[]{"\u30a2\u30a4\u30c6\u30e0\u3092\u9078\u629e\u3057\u3066\u304f\u3060\u3055\u3044\u3002"};
                icon = 0;
            } else if (messageCode == 2) {
                lines = new String[]{"\u3053\u306e\u30a2\u30a4\u30c6\u30e0\u3092\u4ea4\u63db\u3059\u308b\u3053\u3068\u306f",
                        "\u3067\u304d\u307e\u305b\u3093"};
                icon = 1;
            } else if (messageCode == 3) {
                lines = new String[]{"\u3059\u3067\u306b" + typeName(marketType) + "\u767b\u9332\u304c",
                        "\u3055\u308c\u3066\u3044\u307e\u3059\u3002"};
                icon = 0;
            } else if (messageCode == 4) {
                lines = new String[]{"\u672a\u8a18\u5165\u6b04\u304c\u3042\u308a\u307e\u3059\u3002"};
                icon = 1;
            } else if (messageCode == 5) {
                lines = new String[]{"Zeny\u540c\u58eb\u306f\u4ea4\u63db\u3067\u304d\u307e\u305b\u3093\u3002"};
                icon = 1;
            } else if (messageCode == 6) {
                lines = new String[]{"\u30de\u30fc\u30b1\u30c3\u30c8\u3067\u53d6\u308a\u5f15\u304d\u3092\u884c\u3046\u306b\u306f\u3001",
                        Item.getDescription(230),
                        "\u3092\u4f7f\u7528\u3057\u3066\u304b\u3089\u3054\u5229\u7528\u4e0b\u3055\u3044\u3002"};
                icon = 1;
                lineCount = 3;
            } else if (messageCode == 7) {
                lines = new String[]{"Zeny\u304c\u4e0d\u8db3\u3057\u3066\u3044\u308b\u304b\u3001",
                        "\u4ea4\u63db\u306b\u5fc5\u8981\u306a\u30a2\u30a4\u30c6\u30e0\u3092",
                        "\u6240\u6301\u3057\u3066\u3044\u307e\u305b\u3093\u3002"};
                icon = 1;
                lineCount = 3;
            } else if (messageCode == 8) {
                lines = new String[]{"\u81ea\u8eab\u3067\u767b\u9332\u3057\u305f\u53d6\u5f15\u306b",
                        "\u53c2\u52a0\u3059\u308b\u3053\u3068\u306f\u51fa\u6765\u307e\u305b\u3093\u3002"};
                icon = 1;
            } else if (messageCode == 9) {
                lines = new String[]{"\u4ea4\u63db\u51fa\u6765\u308b\u30a2\u30a4\u30c6\u30e0\u3092",
                        "\u6301\u3063\u3066\u3044\u307e\u305b\u3093\u3002"};
                icon = 1;
            } else if (messageCode == 10) {
                lines = new String[]{"\u767b\u9332\u51fa\u6765\u308b\u91cd\u91cf\u3092\u8d8a\u3048\u3066\u3044\u307e\u3059\u3002",
                        "\u500b\u6570\u3092\u6e1b\u3089\u3057\u3066\u304f\u3060\u3055\u3044\u3002"};
                icon = 1;
            } else if (messageCode == 11) {
                lines = new String[]{"\u691c\u7d22\u3057\u305f\u3044\u30a2\u30a4\u30c6\u30e0\u3092",
                        "\u9078\u629e\u3057\u3066\u304f\u3060\u3055\u3044\u3002"};
                icon = 0;
                lineCount = 3;
            } else if (messageCode == 12) {
                lines = new String[]{"\u73fe\u5728\u306e\u3068\u3053\u308d\u88fd\u4f5c\u3055\u308c\u305f\u6b66\u5177\u306f",
                        "\u51fa\u54c1\u3067\u304d\u307e\u305b\u3093\u3002",
                        "\u8fd1\u65e5\u4e2d\u306b\u51fa\u54c1\u53ef\u80fd\u3068\u306a\u308b\u4e88\u5b9a\u3067\u3059\u3002"};
                icon = 1;
                lineCount = 3;
            } else {
                icon = 0;
                lineCount = 0;
                lines = null;
            }
            // With no text for the code, nothing is drawn, although callers have already dimmed
            // the screen.
            if (lines != null) {
                GameScene.player.drawMessage(g, width / 2, height / 2, lines, lineCount, false, 0, true, icon);
            }
        }
    }

    /**
     * Flow for modes 2 and 3: state 0 requests the player's trade (mode 3 with flags true, false,
     * other modes false, true) and state 1 waits for setOwnTrade. State 2 shows the row, action
     * menu and detail; state 3 confirms the action and either cancels an open trade or checks room
     * before asking to receive. State 4 waits for the receive reply and state 5 shows it, then
     * reloads. Returns 1 to leave.
     */
    private int updateOwnTrades(ObjectFlags input) {
        int result = 0;
        switch (state) {
            // Every entry into state 0 reloads the record, which is how the view refreshes after a
            // cancel or a receive.
            case 0:
                resetOwnTrade();
                if (mode == 3) {
                    GameScene.game.requestList(marketType, true, false);
                } else {
                    GameScene.game.requestList(marketType, false, true);
                }
                state = 1;
                result = 0;
                break;
            // Waits for ownTradeLoaded, then shows the trade view.
            case 1:
                result = finishWhen(ownTradeLoaded, 2);
                break;
            case 2:
                {
                    boolean held = input.hidden;
                    boolean released = input.active;
                    int x = input.priority;
                    int y = input.zOrder;
                    boolean confirmed;
                    if (detailView == 0) {
                        // With no trade (tradeId 0), any click leaves the screen.
                        if (tradeId == 0 && UiUtil.isClicked(released, x, y)) {
                            confirmed = true;
                        } else {
                            int width = GameView.getScreenWidth();
                            int height = GameView.getScreenHeight();
                            int centerX = width / 2;
                            int centerY = height / 2;
                            int left = centerX - 234;
                            int top = centerY - 240 + 48;
                            // Tapping the single 472x45 row opens the action menu; while the menu
                            // is open the row tap is ignored and input goes to the menu.
                            if (UiUtil.isTouchInRect(released, x, y, left, top, left + 472, top + 45) && !actionMenuOpen) {
                                confirmed = true;
                            } else if (actionMenuOpen) {
                                actionHighlighted = false;
                                if (released) {
                                    int choice = pickActionMenu(released, x, y);
                                    confirmed = choice >= 0 && choice == actionChoice;
                                } else if (held) {
                                    int choice = pickActionMenu(held, x, y);
                                    if (choice >= 0) {
                                        actionChoice = choice;
                                        actionHighlighted = true;
                                    }
                                    confirmed = false;
                                } else {
                                    confirmed = false;
                                }
                            } else {
                                confirmed = false;
                            }
                        }
                    } else {
                        // In the detail view any click returns to the row.
                        confirmed = UiUtil.isClicked(released, x, y);
                    }
                    if (confirmed) {
                        // Confirm with no trade plays sound 1 and returns 1 to leave.
                        if (tradeId == 0) {
                            Game.playSound(1);
                            result = 1;
                            break;
                        }
                        if (detailView != 0) {
                            Game.playSound(1);
                            detailView = 0;
                        } else {
                            Game.playSound(1);
                            if (!actionMenuOpen) {
                                actionMenuOpen = true;
                            } else if (actionChoice == menuReceive) {
                                state = 3;
                                confirmChoice = 1;
                            } else if (actionChoice == menuDetail) {
                                // Detail opens only when the record holds zeny or an item.
                                if (ownZeny != 0 || ownItemId != 0) {
                                    detailView = 1;
                                    int itemId = ownItemId;
                                    int category = Item.getCategory(itemId);
                                    // Equipment gets the same slot-100 preview as a listing row,
                                    // built from the own trade's attribute bytes and four card
                                    // ids.
                                    if (category == 1 || category == 2) {
                                        Game.state.setMode(itemId);
                                        UiUtil.resetPreview();
                                        Item preview = Game.state.getItem(100, true);
                                        preview.setQuality(ownAttrB);
                                        preview.setGrade(ownAttrC);
                                        preview.setRank(ownAttrD);
                                        for (int slot = 0; slot < 4; slot++) {
                                            preview.setBoost(slot, ownCards[slot], 0);
                                        }
                                    }
                                }
                            } else if (actionChoice == menuCancel) {
                                actionChoice = 0;
                                actionMenuOpen = false;
                            }
                        }
                    } else if (MenuButtons.hitTestButton(released, x, y, 0, Game.getViewOffset())) {
                        Game.playSound(2);
                        if (!actionMenuOpen) {
                            result = 1;
                            break;
                        }
                        if (detailView == menuDetail) {
                            detailView = 0;
                        } else {
                            actionMenuOpen = false;
                        }
                    }
                    MenuButtons.setLabels("\u623b\u308b", "");
                    result = 0;
                    break;
                }
            case 3:
                {
                    boolean held = input.hidden;
                    boolean released = input.active;
                    int x = input.priority;
                    int y = input.zOrder;
                    int width = GameView.getScreenWidth();
                    int height = GameView.getScreenHeight();
                    confirmHighlighted = false;
                    boolean confirmed;
                    // Confirm box input, with two choices hit-tested at the screen center.
                    if (released) {
                        int choice = UiUtil.hitTestChoices(released, x, y, 2, UiUtil.choiceButtons, width / 2, height / 2);
                        confirmed = choice >= 0 && choice == confirmChoice;
                    } else {
                        if (held) {
                            int choice = UiUtil.hitTestChoices(held, x, y, 2, UiUtil.choiceButtons, width / 2, height / 2);
                            if (choice >= 0) {
                                confirmChoice = choice;
                                confirmHighlighted = true;
                            }
                        }
                        confirmed = false;
                    }
                    if (confirmed) {
                        Game.playSound(1);
                        if (confirmChoice == 0) {
                            // Status 1 (still open) sends requestCancel and restarts from state 0,
                            // which reloads the record.
                            if (tradeStatus == 1) {
                                resetReceive();
                                GameScene.game.requestCancel(tradeId);
                                state = 0;
                            } else if (tradeStatus == 2 || tradeStatus == 3) {
                                short count;
                                int itemId;
                                int zeny;
                                // When the player is the seller and the status is not 3, the
                                // payment item, its count and ownZeny are checked; otherwise the
                                // listed item, its count and ownListedZeny.
                                if (sellerId == GameScene.game.getSlotId() && tradeStatus != 3) {
                                    itemId = ownPaymentItemId;
                                    count = ownPaymentCount;
                                    zeny = ownZeny;
                                } else {
                                    itemId = ownItemId;
                                    count = ownCount;
                                    zeny = ownListedZeny;
                                }
                                boolean canReceive;
                                // An item is checked locally before any request: its total weight
                                // must fit under the maximum weight, a non-stackable item needs
                                // inventory count + count ≤ 100, and a stackable one needs a free
                                // slot when none is held and owned + count ≤ 999.
                                if (itemId != 0) {
                                    Unit2 player = SyncWorker.currentSlotRecord();
                                    int problem;
                                    if (player == null) {
                                        problem = 1;
                                    } else if (itemId == 0) {
                                        problem = 1;
                                    } else if (count <= 0) {
                                        problem = 1;
                                    } else {
                                        // Example: weight 30 times count 4 is 120, so current
                                        // weight + 120 must not exceed the maximum, or problem 2
                                        // is set.
                                        int weight = Item.getWeight(itemId) * count;
                                        if (player.getMaxWeight() < player.getWeight() + weight) {
                                            problem = 2;
                                        } else if (!Item.isStackable(itemId)) {
                                            if (100 < Game.state.countInventory() + count) {
                                                problem = 3;
                                            } else {
                                                problem = 0;
                                            }
                                        } else {
                                            // Example: owning 990 and receiving 20 gives 1010 >
                                            // 999, so problem 3 blocks the receipt.
                                            int owned = GameState.countItems(itemId);
                                            if (owned <= 0 && 100 <= Game.state.countInventory()) {
                                                problem = 3;
                                            } else if (999 < owned + count) {
                                                problem = 3;
                                            } else {
                                                problem = 0;
                                            }
                                        }
                                    }
                                    // Any problem shows receive message 4 in state 5 without
                                    // contacting the server.
                                    if (problem == 0) {
                                        canReceive = true;
                                    } else {
                                        receiveMessage = 4;
                                        canReceive = false;
                                    }
                                } else if (zeny + Game.state.stats.zeny <= 999999999) {
                                    canReceive = true;
                                } else {
                                    receiveMessage = 5;
                                    canReceive = false;
                                }
                                // resetReceive runs before requestReceive, so state 4 waits for
                                // this reply and not for an earlier one.
                                if (canReceive) {
                                    resetReceive();
                                    GameScene.game.requestReceive(tradeId);
                                    state = 4;
                                } else {
                                    state = 5;
                                }
                            }
                        } else if (confirmChoice == 1) {
                            // Choice 1 closes the box and returns to the trade view with the menu
                            // still open.
                            state = 2;
                        }
                    } else if (MenuButtons.hitTestButton(released, x, y, 0, Game.getViewOffset())) {
                        Game.playSound(2);
                        confirmChoice = 1;
                        state = 2;
                    }
                    result = 0;
                    break;
                }
            case 4:
                {
                    // Maps the receive reply once state 5 is reached: 1 to success 0, -2 to 2, -4
                    // to 3, -6 to 4, -7 to 5, -9 to 6, and anything else to the generic failure 1.
                    finishWhen(receiveDone, 5);
                    if (state == 5) {
                        if (receiveResult == 1) {
                            receiveMessage = 0;
                        } else if (receiveResult == -2) {
                            receiveMessage = 2;
                        } else if (receiveResult == -4) {
                            receiveMessage = 3;
                        } else if (receiveResult == -6) {
                            receiveMessage = 4;
                        } else if (receiveResult == -7) {
                            receiveMessage = 5;
                        } else if (receiveResult == -9) {
                            receiveMessage = 6;
                        } else {
                            receiveMessage = 1;
                        }
                    }
                    result = 0;
                    break;
                }
            case 5:
                {
                    // Result screen: a click or back returns to state 0, which requests the trade
                    // again.
                    boolean released = input.active;
                    int x = input.priority;
                    int y = input.zOrder;
                    MenuButtons.setLabels("\u623b\u308b", "");
                    if (MenuButtons.hitTestButton(released, x, y, 0, Game.getViewOffset())) {
                        Game.playSound(2);
                        state = 0;
                    } else if (UiUtil.isClicked(released, x, y)) {
                        Game.playSound(1);
                        state = 0;
                    }
                    result = 0;
                    break;
                }
            // Waits for cancelDone and then returns to the trade view.
            case 6:
                result = finishWhen(cancelDone, 2);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Hit-tests the seven sort entries centered on the screen center, which draw state 4 also uses
     * for this menu; the order here defines choices 0 to 6 in updateListing.
     */
    private static int pickSortMenu(boolean touched, int x, int y) {
        int width = GameView.getScreenWidth();
        int height = GameView.getScreenHeight();
        int centerX = width / 2;
        int centerY = height / 2;
        String[] items = {"\u6b8b\u308a\u6642\u9593\uff08\u6607\u9806\uff09",
                "\u6b8b\u308a\u6642\u9593\uff08\u964d\u9806\uff09", "\u51fa\u54c1\u7269\uff08\u6607\u9806\uff09",
                "\u51fa\u54c1\u7269\uff08\u964d\u9806\uff09", "\u4fa1\u683c\uff08\u6607\u9806\uff09",
                "\u4fa1\u683c\uff08\u964d\u9806\uff09", "\u30ad\u30e3\u30f3\u30bb\u30eb"};
        return UiUtil.hitChoiceList(touched, x, y, items.length, items, centerX, centerY);
    }

    /**
     * Closes the message overlay; the code is reset to 0, which has no text.
     */
    private void closeMessage() {
        messageShown = false;
        messageCode = 0;
    }

    /**
     * Shared drawing for entry states 1, 14 and 30: title bar, form, and a dimmed message overlay
     * while one is open.
     */
    private void drawEntry(Graphics g) {
        int width = GameView.getScreenWidth();
        int height = GameView.getScreenHeight();
        int left = width / 2 - 234;
        int top = height / 2 - 240;
        UiUtil.drawTitleBar(g, left, top, 472, typeName(marketType));
        drawEntryForm(g, left, top + 48, entryField, entryHighlighted);
        if (messageShown) {
            g.setColorArgb(0, 0, 0, 128);
            g.fillRect(0, 0, width, height);
            drawMessage(g);
        }
    }

    /**
     * Drawing side of updateOwnTrades, keyed on the same state numbers. States 2 and 3 both draw
     * the trade view, and state 3's confirm box is added inside drawOwnTradeDetail.
     */
    private int drawOwnTrades(Graphics g) {
        switch (state) {
            case 1:
                drawWaitMessage(g, new String[]{"\u53d6\u5f15\u60c5\u5831\u3092\u78ba\u8a8d\u4e2d\u3067\u3059\u3002",
                        "\u3057\u3070\u3089\u304f\u304a\u5f85\u3061\u304f\u3060\u3055\u3044\u3002"});
                break;
            case 2:
                {
                    drawOwnTradeDetail(g);
                    break;
                }
            case 3:
                {
                    drawOwnTradeDetail(g);
                    break;
                }
            case 4:
                drawWaitMessage(g, new String[]{"\u53d7\u3051\u53d6\u308a\u3092\u884c\u3063\u3066\u3044\u307e\u3059\u3002",
                        "\u3057\u3070\u3089\u304f\u304a\u5f85\u3061\u304f\u3060\u3055\u3044\u3002"});
                break;
            case 5:
                {
                    int width = GameView.getScreenWidth();
                    int height = GameView.getScreenHeight();
                    int centerX = width / 2;
                    UiUtil.drawTitleBar(g, centerX - 234, height / 2 - 240, 472, typeName(marketType));
                    // One message per receiveMessage code set in update state 3 or 4; icon 1 marks
                    // the failure texts.
                    if (receiveMessage == 0) {
                        String[] lines = {"\u53d7\u3051\u53d6\u308a\u304c\u5b8c\u4e86\u3057\u307e\u3057\u305f\u3002"};
                        GameScene.player.drawMessage(g, centerX, height / 2, lines, 3, false, 0, true, 0);
                        break;
                    }
                    if (receiveMessage == 2) {
                        String[] lines = {"\u53d6\u308a\u5f15\u304d\u306f\u3042\u308a\u307e\u305b\u3093\u3002"};
                        GameScene.player.drawMessage(g, centerX, height / 2, lines, 3, false, 0, true, 0);
                        break;
                    }
                    if (receiveMessage == 3) {
                        String[] lines = {"\u307e\u3060\u53d6\u308a\u5f15\u304d\u304c\u7d42\u4e86\u3057\u3066\u3044\u307e\u305b\u3093\u3002"};
                        GameScene.player.drawMessage(g, centerX, height / 2, lines, 3, false, 0, true, 1);
                        break;
                    }
                    if (receiveMessage == 4) {
                        String[] lines = {"\u6240\u6301\u5236\u9650\u6570\u30fb\u3082\u3057\u304f\u306f\u91cd\u91cf\u3092",
                                "\u30aa\u30fc\u30d0\u30fc\u3057\u3066\u3044\u307e\u3059\u3002"};
                        GameScene.player.drawMessage(g, centerX, height / 2, lines, 3, false, 0, true, 1);
                        break;
                    }
                    if (receiveMessage == 5) {
                        String[] lines = {"Zeny\u306e\u6240\u6709\u984d\u3092",
                                "\u30aa\u30fc\u30d0\u30fc\u3057\u3066\u3044\u307e\u3059\u3002"};
                        GameScene.player.drawMessage(g, centerX, height / 2, lines, 3, false, 0, true, 1);
                        break;
                    }
                    if (receiveMessage == 6) {
                        String[] lines = {"\u65e2\u306b\u53d7\u3051\u53d6\u308a\u6e08\u307f\u3067\u3059\u3002"};
                        GameScene.player.drawMessage(g, centerX, height / 2, lines, 3, false, 0, true, 1);
                        break;
                    }
                    if (receiveMessage == 1) {
                        // Variant 0 shows the message with the raw codes, and other variants show
                        // a plain error.
                        if (Game.getVariant() == 0) {
                            String[] lines = {"^r\u53d7\u3051\u53d6\u308c\u307e\u305b\u3093\u3067\u3057\u305f\u3002^",
                                    "recvResult = " + receiveMessage, "commuResult = " + receiveResult};
                            GameScene.player.drawMessage(g, centerX, height / 2, lines, 3, false, 0, true, 0);
                            break;
                        }
                        String[] lines = {"\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u305f\u70ba",
                                "\u53d7\u3051\u53d6\u308c\u307e\u305b\u3093\u3067\u3057\u305f\u3002"};
                        GameScene.player.drawMessage(g, centerX, height / 2, lines, 3, false, 0, true, 1);
                    }
                    break;
                }
            case 6:
                drawWaitMessage(g, new String[]{"\u51fa\u54c1\u306e\u30ad\u30e3\u30f3\u30bb\u30eb\u3092\u884c\u3063\u3066\u3044\u307e\u3059\u3002",
                        "\u3057\u3070\u3089\u304f\u304a\u5f85\u3061\u304f\u3060\u3055\u3044\u3002"});
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * Hit-tests the two purchase buttons at y = h/2 - 192 + 178 + 52 = h/2 + 38, the same y draw
     * state 6 gets from (2 * 44 + 16) / 2 + h/2 - 240 + 48 + 178.
     */
    private static int pickPurchaseConfirm(boolean touched, int x, int y) {
        int width = GameView.getScreenWidth();
        int height = GameView.getScreenHeight();
        int centerX = width / 2;
        int top = height / 2 - 240 + 48;
        return UiUtil.hitTestChoices(touched, x, y, 2, UiUtil.choiceButtons, centerX, top + 178 + 52);
    }

    // Tabs: consumables, equipment, collectibles, cards.
    private void buildCategoryLists() {
        // Each tab lists the categories it holds; only the equipment tab merges two (1 and 2).
        int[][] groups = {{0}, {1, 2}, {4}, {3}};
        for (int tab = 0; tab < 4; tab++) {
            int total = 0;
            for (int part = 0; part < groups[tab].length; part++) {
                // Each tab's array is sized from Item.countItems of its categories, then filled by
                // scanning ids 0 to 32766 and keeping those in the tab's categories for which
                // Item.isDroppable is false; categoryCounts records how many were stored.
                total += Item.countItems(groups[tab][part]);
            }
            categoryItems[tab] = new int[total];
            categoryCounts[tab] = 0;
            int filled = 0;
            // Four full passes over 32767 ids run each time the top menu opens the category or
            // free-word search.
            for (int itemId = 0; itemId < 32767; itemId++) {
                int category = Item.getCategory(itemId);
                boolean inGroup = false;
                for (int part = 0; part < groups[tab].length; part++) {
                    if (category == groups[tab][part]) {
                        inGroup = true;
                        break;
                    }
                }
                if (inGroup && !Item.isDroppable(itemId)) {
                    categoryItems[tab][filled] = itemId;
                    filled++;
                }
            }
            categoryCounts[tab] = filled;
        }
    }

    /**
     * State 14 of mode 1: opens the text input on the first frame and then waits. On acceptance
     * the text is parsed into entryPrice; acceptance and cancel both return to the form (state 1),
     * and cancel leaves the price unchanged.
     */
    private int updatePriceInput() {
        if (!inputOpen) {
            textInput.startLoading(priceText);
            inputOpen = true;
        } else {
            int pending = GameView.getPendingState();
            if (pending == 2) {
                inputOpen = false;
                priceText = GameView.fitTextToWidth(14);
                Game.playSound(1);
                // Non-numeric text, or a number too large for int, becomes 0.
                try {
                    parsedPrice = Integer.parseInt(priceText);
                } catch (NumberFormatException e) {
                    parsedPrice = 0;
                }
                // Above 99999999 the price becomes 0 and below 0 it becomes 99999999; for example
                // "120000000" gives 0 and "-5" gives 99999999.
                if (99999999 < parsedPrice) {
                    parsedPrice = 0;
                }
                if (parsedPrice < 0) {
                    parsedPrice = 99999999;
                }
                Game.playSound(1);
                state = 1;
                entryPrice = parsedPrice;
            } else if (pending == 0) {
                inputOpen = false;
                Game.playSound(1);
                state = 1;
            }
        }
        return 0;
    }

    /**
     * Draws the own-trade view for modes 2 and 3. With no trade it shows a dimmed screen and a
     * one-line notice. In the row view it shows the trade row, a one-page scroll bar and, while
     * open, the action menu with the state 3 confirm box; in the detail view it shows the full
     * item detail.
     */
    private int drawOwnTradeDetail(Graphics g) {
        int width = GameView.getScreenWidth();
        int height = GameView.getScreenHeight();
        int centerX = width / 2;
        int centerY = height / 2;
        int left = centerX - 236;
        int top = centerY - 240;
        boolean seller = isSeller();
        String title;
        // listView stays 0 in these modes, so the title depends only on whether mode is 3.
        if (listView == 0) {
            if (mode == 3) {
                title = "\u300c\u81ea\u5206\u306e\u8cfc\u5165\u7269\u4e00\u89a7\u300d";
            } else {
                title = "\u300c\u81ea\u5206\u306e\u51fa\u54c1\u7269\u4e00\u89a7\u300d";
            }
        } else {
            title = typeName(marketType);
        }
        int contentTop = top + 48;
        // A nonzero tradeId means a record exists; detailView then picks the row view or the full
        // detail.
        if (tradeId != 0) {
            if (detailView == 0) {
                UiUtil.drawTitleBar(g, left, top, 472, title);
                int screenWidth = GameView.getScreenWidth();
                int screenHeight = GameView.getScreenHeight();
                int middleX = screenWidth / 2;
                int middleY = screenHeight / 2;
                int barX = left + 458;
                int[][] colors = {{Graphics.rgb(255, 0, 0), Graphics.rgb(102, 0, 51)},
                        {Graphics.rgb(255, 255, 255), Graphics.rgb(0, 51, 153)},
                        {Graphics.rgb(255, 204, 0), Graphics.rgb(102, 0, 0)}};
                // A real row is drawn only when both ownZeny and ownItemId are set. Otherwise an
                // empty row with item 0 and status -1 shows the fallback text with no state or
                // price.
                if (ownZeny != 0 && ownItemId != 0) {
                    left += 236;
                    drawListingRow(g, left - 7, contentTop, Graphics.argb(137, 248, 220, 204), colors[2][0],
                            colors[2][1], ownItemId, ownAttrA, ownAttrB, ownCount, tradeStatus, listedAt, ownZeny);
                } else {
                    left += 236;
                    drawListingRow(g, left - 7, contentTop, Graphics.argb(137, 248, 220, 204), colors[2][0],
                            colors[2][1], 0, 0, 0, 0, -1, 0, 0);
                }
                // One item in a one-item window, so the bar is full.
                UiUtil.drawScrollBar(g, barX, contentTop, 400, 1, 1, 0);
                // Entry 0's text depends on seller and status exactly as in pickActionMenu; both
                // must build the same array for the hit test to match the drawn menu.
                String[] items = {"", "\u8a73\u7d30\u3092\u898b\u308b", "\u30ad\u30e3\u30f3\u30bb\u30eb"};
                if (seller) {
                    if (tradeStatus == 1) {
                        items[0] = "\u51fa\u54c1\u3092\u53d6\u308a\u6d88\u3057\u3059\u308b";
                    } else if (tradeStatus == 2) {
                        items[0] = "\u4ee3\u91d1\u3092\u53d7\u3051\u53d6\u308b";
                    } else if (tradeStatus == 3) {
                        items[0] = "\u623b\u3063\u3066\u304d\u305f\u51fa\u54c1\u7269\u3092\u53d7\u3051\u53d6\u308b";
                    }
                } else {
                    items[0] = "\u8cfc\u5165\u7269\u3092\u53d7\u3051\u53d6\u308b";
                }
                // Works out to middleY, the y pickActionMenu tests.
                int menuY = middleY - 218 + 144 + (items.length * 22 * 2 + 16) / 2;
                if (actionMenuOpen) {
                    UiUtil.drawChoiceMenu(g, middleX, menuY, actionChoice, items, null, 4, actionHighlighted);
                    // The confirm box is drawn only while the action menu is open, on top of it;
                    // its first line follows the same seller and status cases.
                    if (state == 3) {
                        int dialogWidth = GameView.getScreenWidth();
                        int dialogHeight = GameView.getScreenHeight();
                        int dialogX = dialogWidth / 2;
                        String[] lines = {"", "\u3088\u308d\u3057\u3044\u3067\u3059\u304b\uff1f"};
                        if (isSeller()) {
                            if (tradeStatus == 1) {
                                lines[0] = "\u51fa\u54c1\u3092\u53d6\u308a\u6d88\u3057\u307e\u3059\u3002";
                            } else if (tradeStatus == 2) {
                                lines[0] = "\u4ee3\u91d1\u3092\u53d7\u3051\u53d6\u308a\u307e\u3059\u3002";
                            } else if (tradeStatus == 3) {
                                lines[0] = "\u623b\u3063\u3066\u304d\u305f\u51fa\u54c1\u7269\u3092\u53d7\u3051\u53d6\u308a\u307e\u3059\u3002";
                            }
                        } else {
                            lines[0] = "\u8cfc\u5165\u7269\u3092\u53d7\u3051\u53d6\u308a\u307e\u3059\u3002";
                        }
                        GameScene.player.drawConfirmBox(g, dialogX, dialogHeight / 2, lines, confirmChoice, 0,
                                confirmHighlighted);
                    }
                }
            } else if (detailView == 1) {
                drawItemDetail(g, contentTop - 48, ownTitle, ownComment, ownItemId, ownAttrA, ownAttrB, ownCount,
                        ownCards, tradeStatus, listedAt, ownZeny);
            }
        } else {
            // The no-trade notice changes only its single line with mode 3.
            UiUtil.drawTitleBar(g, left, top, 472, title);
            g.setColorArgb(0, 0, 0, 128);
            g.fillRect(0, 0, width, height);
            String[] lines = {"\u51fa\u54c1\u3057\u3066\u3044\u307e\u305b\u3093\u3002"};
            if (mode == 3) {
                lines[0] = "\u8cfc\u5165\u3057\u3066\u3044\u307e\u305b\u3093\u3002";
            }
            GameScene.player.drawMessage(g, centerX, centerY, lines, 2, false, 0, true, 0);
        }
        // The message overlay is drawn last, over the row, menu or detail.
        if (messageShown) {
            g.setColorArgb(0, 0, 0, 128);
            g.fillRect(0, 0, width, height);
            drawMessage(g);
        }
        return 0;
    }

    /**
     * Tests four rectangles in order and returns the index of the first hit: three 472-wide,
     * 92-high field boxes and the 236x44 submit button; -1 when none is hit.
     */
    private static int pickEntryField(boolean touched, int x, int y) {
        int width = GameView.getScreenWidth();
        int height = GameView.getScreenHeight();
        int centerX = width / 2;
        int left = centerX - 234;
        int top = height / 2 - 240 + 48;
        int buttonX = centerX - 118;
        int buttonY = top + 178 + 168;
        return UiUtil.isTouchInRect(touched, x, y, left, top + 20, left + 472, top + 92) ? 0
                : UiUtil.isTouchInRect(touched, x, y, left, top + 40 + 138, left + 472, top + 40 + 138 + 92) ? 1
                : UiUtil.isTouchInRect(touched, x, y, left, top + 60 + 184, left + 472, top + 60 + 184 + 92) ? 2
                : UiUtil.isTouchInRect(touched, x, y, buttonX, buttonY, buttonX + 236, buttonY + 44) ? 3 : -1;
    }

    /**
     * Opens the modal message; handlers check messageShown before their own controls, so the next
     * click only closes it.
     */
    private void showMessage(int code) {
        messageShown = true;
        this.messageCode = code;
    }

    /**
     * Returns 1 for the up-arrow band (the top 45 pixels of the 172x136 quantity box at h/2 + 22),
     * -1 for the band 90 pixels lower, and 0 otherwise. top is h/2 - 158 + 90 = h/2 - 68, as in
     * draw state 22.
     */
    private static int pickQuantityArrow(boolean touched, int x, int y) {
        int width = GameView.getScreenWidth();
        int height = GameView.getScreenHeight();
        int centerX = width / 2;
        int top = height / 2 - 158 + 70 + 20;
        int left = centerX - 86;
        int boxTop = top + 70 + 20;
        return UiUtil.isTouchInRect(touched, x, y, left, boxTop, left + 172, boxTop + 45) ? 1
                : UiUtil.isTouchInRect(touched, x, y, left, boxTop + 90, left + 172, boxTop + 136) ? -1 : 0;
    }

    /**
     * Formats epoch seconds as year/month/day in the default time zone, with no zero padding.
     * Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH, and MONTH is zero-based, hence
     * the + 1.
     */
    private static String formatDate(int seconds) {
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        // seconds * 1000L is computed in long, so the millisecond value cannot overflow int.
        date.setTime(seconds * 1000L);
        calendar.setTime(date);
        String year = Integer.toString(calendar.get(1)) + "/";
        String month = year + Integer.toString(calendar.get(2) + 1) + "/";
        return month + Integer.toString(calendar.get(5));
    }

    /**
     * Lowers the receive flag and clears the result before requestReceive, so state 4 waits for
     * the new reply.
     */
    private void resetReceive() {
        receiveDone = false;
        receiveResult = 0;
    }

    /**
     * Hit-tests the item confirm buttons at h/2 - 122 + 70 + 70 + 52 = h/2 + 70, the y draw state
     * 23 passes to drawChoiceMenu.
     */
    private static int pickEntryConfirm(boolean touched, int x, int y) {
        int width = GameView.getScreenWidth();
        int height = GameView.getScreenHeight();
        int centerX = width / 2;
        int top = height / 2 - 122 + 70 + 70 + 52;
        return UiUtil.hitChoiceList(touched, x, y, UiUtil.choiceButtons.length, UiUtil.choiceButtons, centerX, top);
    }

    /**
     * True when the stored seller id equals the current slot id; it decides the action label and
     * which goods are checked on receipt.
     */
    private boolean isSeller() {
        return sellerId == GameScene.game.getSlotId();
    }

    /**
     * Hit-tests the submit dialog's button row at h/2 - 104 + 148 = h/2 + 44, the noticeY + 148
     * row drawn in state 40.
     */
    private static int pickSubmitConfirm(boolean touched, int x, int y) {
        int width = GameView.getScreenWidth();
        int height = GameView.getScreenHeight();
        int centerX = width / 2;
        int top = height / 2 - 104 + 148;
        return UiUtil.hitTestChoices(touched, x, y, 1, UiUtil.choiceButtons, centerX, top);
    }

    // {previous day start, previous day end, today start, now} in epoch seconds.
    private static int[] buildDayRange() {
        int[] range = new int[4];
        Calendar calendar = Calendar.getInstance();
        calendar.get(5);
        // Field numbers are Calendar constants: 5 DAY_OF_MONTH, 11 HOUR_OF_DAY, 12 MINUTE, 13
        // SECOND, 14 MILLISECOND; clearing the last four moves the calendar to local midnight.
        range[3] = (int) (calendar.getTime().getTime() / 1000L);
        calendar.set(11, 0);
        calendar.set(12, 0);
        calendar.set(13, 0);
        calendar.set(14, 0);
        range[2] = (int) (calendar.getTime().getTime() / 1000L);
        // With midnight M, the previous day spans M - 86400 to M - 1 (86400 seconds inclusive),
        // and the recent period runs from M to now.
        range[1] = range[2] - 1;
        range[0] = range[2] - 86400;
        return range;
    }

    /**
     * Rebuilds the action-menu labels from seller and status, so the hit test uses the same array
     * as drawOwnTradeDetail; menuY works out to the screen center.
     */
    private int pickActionMenu(boolean touched, int x, int y) {
        int width = GameView.getScreenWidth();
        int height = GameView.getScreenHeight();
        int centerX = width / 2;
        int top = height / 2;
        String[] items = {"", "\u8a73\u7d30\u3092\u898b\u308b", "\u30ad\u30e3\u30f3\u30bb\u30eb"};
        // The status cases must stay in step with the copy in drawOwnTradeDetail, since the labels
        // feed hitChoiceList.
        if (isSeller()) {
            if (tradeStatus == 1) {
                items[0] = "\u51fa\u54c1\u3092\u53d6\u308a\u6d88\u3057\u3059\u308b";
            } else if (tradeStatus == 2) {
                items[0] = "\u4ee3\u91d1\u3092\u53d7\u3051\u53d6\u308b";
            } else if (tradeStatus == 3) {
                items[0] = "\u623b\u3063\u3066\u304d\u305f\u51fa\u54c1\u7269\u3092\u53d7\u3051\u53d6\u308b";
            }
        } else {
            items[0] = "\u8cfc\u5165\u7269\u3092\u53d7\u3051\u53d6\u308b";
        }
        top -= 218;
        int menuY = top + 144 + (items.length * 22 * 2 + 16) / 2;
        return UiUtil.hitChoiceList(touched, x, y, items.length, items, centerX, menuY);
    }

    /**
     * Returns {previous week start, previous week end, current week start, now}. The current week
     * starts at midnight six days ago, so it covers today and the six days before; the previous
     * week starts seven days earlier. Day values below 1 rely on the lenient Calendar rolling back
     * into earlier months.
     */
    private static int[] buildWeekRange() {
        int[] range = new int[4];
        Calendar calendar = Calendar.getInstance();
        // Today's day, month and year are read before any change, so each later set starts from
        // the same base date.
        int day = calendar.get(5);
        int month = calendar.get(2);
        int year = calendar.get(1);
        range[3] = (int) (calendar.getTime().getTime() / 1000L);
        calendar.set(11, 0);
        calendar.set(12, 0);
        calendar.set(13, 0);
        calendar.set(14, 0);
        calendar.set(2, month);
        calendar.set(5, day - 13);
        calendar.set(1, year);
        range[0] = (int) (calendar.getTime().getTime() / 1000L);
        // Month and year are set again because the getTime call above normalizes the fields. On
        // day 3, day - 13 = -10 rolls into the previous month; resetting month and year lets day -
        // 6 = -3 resolve from the current month again.
        calendar.set(2, month);
        calendar.set(5, day - 6);
        calendar.set(1, year);
        range[2] = (int) (calendar.getTime().getTime() / 1000L);
        // The previous week ends one second before the current week starts.
        range[1] = range[2] - 1;
        return range;
    }

    /**
     * Returns {previous start, previous end, current start, now}. The current window starts the
     * day after today's date one month back, and the previous window one month further back: on
     * the 10th they start on the 11th of last month and the 11th of the month before.
     */
    private static int[] buildMonthRange() {
        int[] range = new int[4];
        Calendar calendar = Calendar.getInstance();
        int month = calendar.get(2);
        int day = calendar.get(5);
        calendar.get(1);
        // In January or February these values are negative; the lenient Calendar resolves them
        // into the previous year.
        int lastMonth = month - 1;
        int monthBefore = month - 2;
        range[3] = (int) (calendar.getTime().getTime() / 1000L);
        calendar.set(11, 0);
        calendar.set(12, 0);
        calendar.set(13, 0);
        calendar.set(14, 0);
        calendar.set(2, lastMonth);
        // If day + 1 does not exist in last month, the lenient calendar rolls forward and get(5)
        // returns a different day, which the check below detects.
        calendar.set(5, day + 1);
        int startDay = calendar.get(5);
        // The day after today does not exist in the previous month; start at the first of this month instead.
        if (day + 1 != startDay) {
            calendar.set(2, month);
            calendar.set(5, 1);
            startDay = calendar.get(5);
            // After the fallback, the previous window starts one month before the 1st of this
            // month.
            monthBefore++;
        }
        range[2] = (int) (calendar.getTime().getTime() / 1000L);
        // If startDay does not exist two months back, the date rolls forward: day 30 in a 28-day
        // month gives day 2 of the next month, so the previous window starts on the 1st of
        // lastMonth instead.
        calendar.set(2, monthBefore);
        calendar.set(5, startDay);
        if (startDay != calendar.get(5)) {
            calendar.set(2, lastMonth);
            calendar.set(5, 1);
            calendar.get(5);
        }
        range[0] = (int) (calendar.getTime().getTime() / 1000L);
        range[1] = range[2] - 1;
        return range;
    }

    /**
     * Called once per frame with the touch sample; dispatches on mode and then state, and returns
     * 1 to leave the screen or 0 to stay.
     */
    @Override
    public final int update(ObjectFlags input) {
        int result = 0;
        if (mode == 0) {
            result = 0;
            switch (state) {
                // Top menu: a held touch selects, and a release on the selected entry confirms.
                case 0:
                    {
                        boolean held = input.hidden;
                        boolean released = input.active;
                        int x = input.priority;
                        int y = input.zOrder;
                        MenuButtons.setLabels("\u623b\u308b", "");
                        topHighlighted = false;
                        boolean confirmed;
                        if (released) {
                            int choice = pickTopMenu(released, x, y);
                            confirmed = choice >= 0 && choice == topChoice;
                        } else {
                            if (held) {
                                int choice = pickTopMenu(held, x, y);
                                if (choice >= 0) {
                                    topChoice = choice;
                                    topHighlighted = true;
                                }
                            }
                            confirmed = false;
                        }
                        // Choice 0 requests the latest listings with item id 0; choice 1 builds
                        // the tab lists and opens the grid with hint message 11; choice 2 clears
                        // the query, builds the lists and opens free-word entry.
                        if (confirmed) {
                            Game.playSound(1);
                            if (topChoice == 0) {
                                requestedItemId = 0;
                                state = 2;
                            } else if (topChoice == 2) {
                                searchText = "";
                                buildCategoryLists();
                                state = 10;
                            } else if (topChoice == 1) {
                                buildCategoryLists();
                                showMessage(11);
                                state = 1;
                            }
                        } else if (MenuButtons.hitTestButton(released, x, y, 0, Game.getViewOffset())) {
                            Game.playSound(2);
                            result = 1;
                            break;
                        }
                        result = 0;
                        break;
                    }
                // Category grid: tabs, a scrolled grid of the tab's ids, and the same
                // arm-then-confirm rule as the listing, kept per tab.
                case 1:
                    {
                        boolean held = input.hidden;
                        boolean released = input.active;
                        boolean pressed = input.solid;
                        int x = input.priority;
                        int y = input.zOrder;
                        if (messageShown) {
                            MenuButtons.setLabels("", "");
                            if (UiUtil.isClicked(released, x, y)) {
                                Game.playSound(1);
                                closeMessage();
                            }
                        } else {
                            MenuButtons.setLabels("\u623b\u308b", "");
                            // Market type 0 lays the grid out in 5 columns and other types in 8;
                            // the same count goes to pickTab, hitListRow and the picker in mode 1.
                            int columns;
                            if (this.marketType == 0) {
                                columns = 5;
                            } else {
                                columns = 8;
                            }
                            int previousTab = activeTab;
                            // pickTab uses the pressed flag (solid) and returns the new tab index;
                            // sound 4 marks a change.
                            activeTab = UiUtil.pickTab(pressed, x, y, activeTab, 4, columns);
                            if (activeTab != previousTab) {
                                Game.playSound(4);
                            }
                            // Each tab's page and selection go through UiUtil.scrollPair and are
                            // copied back only when scrollList handles the input.
                            int[] items = categoryItems[activeTab];
                            int count = categoryCounts[activeTab];
                            UiUtil.scrollPair[0] = tabPage[activeTab];
                            UiUtil.scrollPair[1] = tabSelected[activeTab];
                            boolean confirmed;
                            if (GameScene.player.scrollList(UiUtil.scrollPair, count)) {
                                tabPage[activeTab] = UiUtil.scrollPair[0];
                                tabSelected[activeTab] = UiUtil.scrollPair[1];
                                confirmed = false;
                            } else if (released) {
                                if (!tabArmed[activeTab]) {
                                    tabArmed[activeTab] = true;
                                    confirmed = false;
                                } else {
                                    int cell = UiUtil.hitListRow(released, x, y, tabPage[activeTab], count, columns);
                                    confirmed = cell >= 0 && cell == tabSelected[activeTab];
                                }
                            } else {
                                // Holding a different cell moves the selection, disarms the tab
                                // and plays sound 4.
                                if (held) {
                                    int cell = UiUtil.hitListRow(held, x, y, tabPage[activeTab], count, columns);
                                    if (cell >= 0 && tabSelected[activeTab] != cell) {
                                        tabSelected[activeTab] = cell;
                                        tabArmed[activeTab] = false;
                                        Game.playSound(4);
                                    }
                                }
                                confirmed = false;
                            }
                            // The confirmed cell index goes straight into the tab's id array and
                            // becomes the requested item.
                            if (confirmed) {
                                Game.playSound(1);
                                requestedItemId = items[tabSelected[activeTab]];
                                state = 2;
                            } else if (MenuButtons.hitTestButton(released, x, y, 0, Game.getViewOffset())) {
                                Game.playSound(2);
                                state = 0;
                            }
                        }
                        result = 0;
                        break;
                    }
                // Clears the reply fields before calling requestTrades, so a reply stored by
                // setListings during or after the call is kept; the timer starts after the call.
                case 2:
                    {
                        // Only the latest-listings choice requests without an item filter.
                        boolean byItem = true;
                        if (topChoice == 0) {
                            byItem = false;
                        } else if (topChoice == 1) {
                            byItem = true;
                        } else if (topChoice == 2) {
                            byItem = true;
                        }
                        // listCount is zeroed as well, so nothing from the previous list is
                        // treated as loaded.
                        listLoaded = false;
                        requestTime = 0L;
                        listResult = 0;
                        listCount = 0;
                        GameScene.game.requestTrades(requestedItemId, byItem, this.marketType);
                        requestTime = System.currentTimeMillis();
                        state = 3;
                        result = 0;
                        break;
                    }
                // Waits for setListings; the labels stay blank while waiting.
                case 3:
                    MenuButtons.setLabels("", "");
                    if (!listLoaded) {
                        // Give up after 30 seconds without a reply.
                        if (30000 < (int) (System.currentTimeMillis() - requestTime)) {
                            purchaseMessage = 7;
                            state = 9;
                        }
                    } else {
                        // A result of 1 resets selection and page and shows the page view in state
                        // 4; any other result shows the generic failure (purchaseMessage 3) in
                        // state 9.
                        if (listResult == 1) {
                            new Date();
                            this.selectedIndex = 0;
                            pageStart = 0;
                            listView = 0;
                            state = 4;
                        } else {
                            purchaseMessage = 3;
                            state = 9;
                        }
                        // Either way the rows are sorted by listing time, largest first; this
                        // needs the listing arrays to be non-null.
                        sortRows(listingTimes, 0, listingTimes.length - 1, listingIds, listingStatuses, null,
                                listingComments, listingSellerIds, listingTitles, priceZenys, priceItemIds,
                                priceCounts, priceAttrA, priceAttrB, priceAttrC, priceAttrD, priceCards, listedZenys,
                                listedItemIds, listedCounts, listedAttrA, listedAttrB, listedAttrC, listedAttrD,
                                listedCards, true);
                    }
                    result = 0;
                    break;
                case 4:
                    result = updateListing(input);
                    break;
                // Purchase confirm: dialogChoice starts at 1, so choice 0 must be selected before
                // it can be confirmed.
                case 6:
                    {
                        boolean held = input.hidden;
                        boolean released = input.active;
                        int x = input.priority;
                        int y = input.zOrder;
                        MenuButtons.setLabels("\u623b\u308b", "");
                        dialogHighlighted = false;
                        boolean confirmed;
                        if (released) {
                            int choice = pickPurchaseConfirm(released, x, y);
                            confirmed = choice >= 0 && choice == dialogChoice;
                        } else {
                            if (held) {
                                int choice = pickPurchaseConfirm(held, x, y);
                                if (choice >= 0) {
                                    dialogChoice = choice;
                                    dialogHighlighted = true;
                                }
                            }
                            confirmed = false;
                        }
                        // Choice 0 checks affordability locally before sending the request, and
                        // choice 1 returns to the listing.
                        if (confirmed) {
                            Game.playSound(1);
                            if (dialogChoice == 0) {
                                int index = this.selectedIndex;
                                int payKind;
                                // payKind 0 pays zeny (priceZenys > 0); otherwise it is 1 when the
                                // listing also carries zeny and 2 when it does not, both paid with
                                // an item. A selection outside the list gives -1, which counts as
                                // unaffordable.
                                if (index >= 0 && listCount > index) {
                                    if (priceZenys[index] > 0) {
                                        payKind = 0;
                                    } else if (listedZenys[index] > 0) {
                                        payKind = 1;
                                    } else {
                                        payKind = 2;
                                    }
                                } else {
                                    payKind = -1;
                                }
                                boolean affordable;
                                // Zeny payment needs the price at or below the held zeny: a price
                                // of 5000 with 4999 held shows message 4. Item payment needs the
                                // item in paySlot to have the wanted id and at least the wanted
                                // count.
                                if (payKind == 0) {
                                    affordable = priceZenys[index] <= Game.state.stats.zeny;
                                } else if (payKind == 1 || payKind == 2) {
                                    int wantedId = priceItemIds[index];
                                    short wantedAmount = priceCounts[index];
                                    Item payment = Game.state.getItem(paySlot);
                                    affordable = payment != null && payment.getItemId() == wantedId
                                            && wantedAmount <= payment.getCount();
                                } else {
                                    affordable = false;
                                }
                                // purchaseDone and purchaseResult are cleared before
                                // requestPurchase, so state 8 waits for this reply.
                                if (affordable) {
                                    purchaseDone = false;
                                    purchaseResult = 0;
                                    GameScene.game.requestPurchase(listingIds[this.selectedIndex], paySlot);
                                    state = 8;
                                } else {
                                    purchaseMessage = 4;
                                    state = 9;
                                }
                            } else {
                                state = 4;
                            }
                        } else if (MenuButtons.hitTestButton(released, x, y, 0, Game.getViewOffset())) {
                            Game.playSound(2);
                            state = 4;
                        }
                        result = 0;
                        break;
                    }
                // Maps the purchase reply once it arrives: 1 to success 0, -3 to 6, -5 to 5, -6 to
                // 8, and anything else to the generic failure 3.
                case 8:
                    MenuButtons.setLabels("", "");
                    if (purchaseDone) {
                        if (purchaseResult == 1) {
                            purchaseMessage = 0;
                        } else if (purchaseResult == -3) {
                            purchaseMessage = 6;
                        } else if (purchaseResult == -5) {
                            purchaseMessage = 5;
                        } else if (purchaseResult == -6) {
                            purchaseMessage = 8;
                        } else {
                            purchaseMessage = 3;
                        }
                        state = 9;
                    }
                    result = 0;
                    break;
                // Result screen: a click or back returns to the top menu.
                case 9:
                    {
                        boolean released = input.active;
                        int x = input.priority;
                        int y = input.zOrder;
                        MenuButtons.setLabels("\u623b\u308b", "");
                        if (MenuButtons.hitTestButton(released, x, y, 0, Game.getViewOffset())) {
                            Game.playSound(2);
                            state = 0;
                        } else if (UiUtil.isClicked(released, x, y)) {
                            Game.playSound(1);
                            state = 0;
                        }
                        result = 0;
                        break;
                    }
                case 10:
                    result = updateFreeWordSearch(input);
                    break;
                // Search results: six rows scrolled in a 472x252 area with select-then-confirm
                // rows; searchHighlighted is true only while a row is held.
                case 11:
                    {
                        boolean held = input.hidden;
                        boolean released = input.active;
                        int x = input.priority;
                        int y = input.zOrder;
                        MenuButtons.setLabels("\u623b\u308b", "");
                        UiUtil.scrollPair[0] = searchTop;
                        UiUtil.scrollPair[1] = searchSelected;
                        int[] scroll = UiUtil.scrollPair;
                        int count = this.filteredCount;
                        int width = GameView.getScreenWidth();
                        int height = GameView.getScreenHeight();
                        int left = width / 2 - 234;
                        int top = height / 2 - 126;
                        boolean confirmed;
                        // Same scrollPair copy-back as the other lists, with searchTop and
                        // searchSelected as the pair.
                        if (GameScene.player.scrollList(scroll, count, 6, false, left, top, 472, 252)) {
                            searchTop = UiUtil.scrollPair[0];
                            searchSelected = UiUtil.scrollPair[1];
                            confirmed = false;
                        } else {
                            searchHighlighted = false;
                            if (released) {
                                int row = pickSearchRow(released, x, y, searchTop, this.filteredCount);
                                confirmed = row >= 0 && row == searchSelected;
                            } else {
                                if (held) {
                                    int row = pickSearchRow(held, x, y, searchTop, this.filteredCount);
                                    if (row >= 0) {
                                        searchSelected = row;
                                        searchHighlighted = true;
                                    }
                                }
                                confirmed = false;
                            }
                        }
                        // Read as (no hits and released) or confirmed: with no hits any release
                        // returns to the query, and otherwise a confirmed row requests listings
                        // for that item.
                        if (this.filteredCount == 0 && released || confirmed) {
                            int[] ids = this.filteredIds;
                            if (this.filteredCount != 0) {
                                requestedItemId = ids[searchSelected];
                                state = 2;
                            } else {
                                state = 10;
                            }
                            Game.playSound(1);
                        } else if (MenuButtons.hitTestButton(released, x, y, 0, Game.getViewOffset())) {
                            Game.playSound(2);
                            state = 10;
                        }
                        result = 0;
                        break;
                    }
                // Price history view: the arrows cycle the period, and back returns to the listing
                // page.
                case 12:
                    {
                        boolean released = input.active;
                        int x = input.priority;
                        int y = input.zOrder;
                        int width = GameView.getScreenWidth();
                        int height = GameView.getScreenHeight();
                        int[] arrows = {width / 2 - 234 + 24, width / 2 - 234 + 406, height / 2 - 16};
                        // switchPage returns 0 for the left arrow and 2 for the right one. The
                        // positions must match the arrows drawn in draw() state 12.
                        int arrow = GameScene.player.switchPage(released, x, y, 1, 3, arrows);
                        MenuButtons.setLabels("\u623b\u308b", "");
                        // The right arrow (2) steps the period forward, 0 to 1 to 2 and back to 0;
                        // each step clears the old history, builds the new range, requests it and
                        // waits in state 13.
                        if (arrow == 2) {
                            rangeMode++;
                            if (3 <= rangeMode) {
                                rangeMode = 0;
                            }
                            clearHistory();
                            int itemId = listedItemIds[this.selectedIndex];
                            int[] range;
                            if (rangeMode == 0) {
                                range = buildDayRange();
                            } else if (rangeMode == 1) {
                                range = buildWeekRange();
                            } else if (rangeMode == 2) {
                                range = buildMonthRange();
                            } else {
                                range = null;
                            }
                            historyRange = range;
                            GameScene.game.requestHistory(itemId, range[0], range[1], range[2], range[3],
                                    this.marketType);
                            state = 13;
                        }
                        // The left arrow (0) steps backward, from 0 to 2, with the same clear,
                        // build and request sequence.
                        if (arrow == 0) {
                            rangeMode--;
                            if (rangeMode < 0) {
                                rangeMode = 2;
                            }
                            clearHistory();
                            int itemId = listedItemIds[this.selectedIndex];
                            int[] range;
                            if (rangeMode == 0) {
                                range = buildDayRange();
                            } else if (rangeMode == 1) {
                                range = buildWeekRange();
                            } else if (rangeMode == 2) {
                                range = buildMonthRange();
                            } else {
                                range = null;
                            }
                            historyRange = range;
                            GameScene.game.requestHistory(itemId, range[0], range[1], range[2], range[3],
                                    this.marketType);
                            state = 13;
                        } else if (MenuButtons.hitTestButton(released, x, y, 0, Game.getViewOffset())) {
                            Game.playSound(2);
                            state = 4;
                        }
                        result = 0;
                        break;
                    }
                // Waits for setHistory, then shows the history view.
                case 13:
                    result = finishWhen(historyReady, 12);
                    break;
                default:
                    break;
            }
        } else if (mode == 1) {
            result = 0;
            switch (state) {
                // Goes straight to wait state 2, not 1, because 1 is the form in this mode.
                case 0:
                    resetOwnTrade();
                    GameScene.game.requestList(this.marketType, false, true);
                    state = 2;
                    break;
                // Entry form: an open message takes the click, and MessageBox is cleared on every
                // frame in this state.
                case 1:
                    {
                        boolean held = input.hidden;
                        boolean released = input.active;
                        int x = input.priority;
                        int y = input.zOrder;
                        if (messageShown) {
                            MenuButtons.setLabels("", "");
                            MessageBox.clear();
                            if (UiUtil.isClicked(released, x, y)) {
                                Game.playSound(1);
                                closeMessage();
                            }
                        } else {
                            MenuButtons.setLabels("\u623b\u308b", "");
                            MessageBox.clear();
                            entryHighlighted = false;
                            boolean confirmed;
                            if (released) {
                                int field = pickEntryField(released, x, y);
                                confirmed = field >= 0 && field == entryField;
                            } else {
                                if (held) {
                                    int field = pickEntryField(held, x, y);
                                    if (field >= 0) {
                                        entryField = field;
                                        entryHighlighted = true;
                                    }
                                }
                                confirmed = false;
                            }
                            if (confirmed) {
                                Game.playSound(1);
                                // Field 1 opens price input; field 0 resets the item picker and
                                // opens it with hint message 1; field 2 opens comment input; field
                                // 3 validates and moves to the submit dialog.
                                if (entryField == 1) {
                                    state = 14;
                                } else if (entryField == 0) {
                                    entryMode = 0;
                                    GameScene.player.resetItemPicker();
                                    GameScene.player.setInputState((ObjectFlags) null);
                                    UiUtil.itemPicked = false;
                                    showMessage(1);
                                    state = 21;
                                } else if (entryField == 2) {
                                    state = 30;
                                } else if (entryField == 3) {
                                    // An entry item for which hasStateBitTwo is true cannot be
                                    // listed and shows message 12.
                                    boolean crafted = false;
                                    if (entrySlot >= 0) {
                                        Item entryItem = Game.state.getItem(entrySlot);
                                        if (entryItem != null) {
                                            crafted = entryItem.hasStateBitTwo();
                                        }
                                    }
                                    // Checks run in order and the first failure wins: neither a
                                    // wanted item nor a price (4), neither an item slot nor zeny
                                    // offered (4), no comment (4), the state-bit item (12), a
                                    // price asked while zeny is offered (5).
                                    if (wantedItemId == 0 && entryPrice <= 0) {
                                        showMessage(4);
                                    } else if (entrySlot == -1 && entryZeny <= 0) {
                                        showMessage(4);
                                    } else if (commentText == null) {
                                        showMessage(4);
                                    } else if (commentText.length() <= 0) {
                                        showMessage(4);
                                    } else if (crafted) {
                                        showMessage(12);
                                    } else if (entryPrice > 0 && entryZeny > 0) {
                                        showMessage(5);
                                    } else {
                                        state = 40;
                                    }
                                }
                            } else if (MenuButtons.hitTestButton(released, x, y, 0, Game.getViewOffset())) {
                                // Back from the form returns 1 directly.
                                Game.playSound(2);
                                return 1;
                            }
                        }
                        return 0;
                    }
                // Waits for setOwnTrade before deciding whether a new listing may be made.
                case 2:
                    MenuButtons.setLabels("", "");
                    // Status 0 means no trade yet and opens the form; 1 shows the existing listing
                    // (state 43) with message 3; 2 and 3 show result message 2; any other status
                    // shows the generic message 1.
                    if (ownTradeLoaded) {
                        if (tradeStatus == 0) {
                            state = 1;
                        } else if (tradeStatus == 1) {
                            showMessage(3);
                            state = 43;
                        } else if (tradeStatus != 2 && tradeStatus != 3) {
                            entryMessage = 1;
                            state = 42;
                        } else {
                            entryMessage = 2;
                            state = 42;
                        }
                    }
                    return 0;
                case 14:
                    return updatePriceInput();
                // Item picker: the picker is updated each frame until it reports a pick, which is
                // then checked for tradability and weight.
                case 21:
                    {
                        boolean released = input.active;
                        int x = input.priority;
                        int y = input.zOrder;
                        if (messageShown) {
                            MenuButtons.setLabels("", "");
                            if (UiUtil.isClicked(released, x, y)) {
                                Game.playSound(1);
                                closeMessage();
                            }
                        } else {
                            MenuButtons.setLabels("\u623b\u308b", "");
                            // The flag is cleared before the pick is processed, so each pick is
                            // handled once.
                            if (UiUtil.itemPicked) {
                                UiUtil.itemPicked = false;
                                int slot = GameScene.player.getPickedSlot();
                                // Slot -1 shows message 9, and an empty slot shows message 2.
                                if (slot == -1) {
                                    showMessage(9);
                                } else {
                                    Item picked = Game.state.getItem(slot);
                                    if (picked == null) {
                                        showMessage(2);
                                    } else {
                                        // accepted falls to false on any failed check, and the
                                        // last failing check's message is the one shown.
                                        boolean accepted = true;
                                        int type = this.marketType;
                                        boolean tradable;
                                        if (picked == null) {
                                            tradable = false;
                                        } else {
                                            int itemId = picked.getItemId();
                                            boolean identified = picked.canUse();
                                            // Items for which Item.isDroppable is true are never
                                            // tradable. Market type 0 also refuses categories 1
                                            // and 2, and category 3 items whose canUse is true;
                                            // other market types accept the rest.
                                            if (Item.isDroppable(itemId)) {
                                                tradable = false;
                                            } else if (type == 0) {
                                                int category = Item.getCategory(itemId);
                                                if (category == 1 || category == 2) {
                                                    tradable = false;
                                                } else if (category == 3 && identified) {
                                                    tradable = false;
                                                } else {
                                                    tradable = true;
                                                }
                                            } else {
                                                tradable = true;
                                            }
                                        }
                                        if (!tradable) {
                                            accepted = false;
                                            showMessage(2);
                                        }
                                        // The weight of one unit is checked after tradability, so
                                        // when both fail, message 10 replaces message 2; a weight
                                        // of 12000, for example, exceeds 10000.
                                        if (10000 < Item.getWeight(picked.getItemId()) * 1) {
                                            accepted = false;
                                            showMessage(10);
                                        }
                                        // Non-stackable items skip the quantity step and go to
                                        // confirm with one unit; stackable ones choose a quantity
                                        // first.
                                        if (accepted) {
                                            pickedSlot = slot;
                                            quantityDraft = 1;
                                            if (!Item.isStackable(picked.getItemId())) {
                                                dialogChoice = 1;
                                                state = 23;
                                            } else {
                                                state = 22;
                                            }
                                        }
                                    }
                                }
                            } else if (MenuButtons.hitTestButton(released, x, y, 0, Game.getViewOffset())) {
                                Game.playSound(2);
                                UiUtil.itemPicked = false;
                                state = 1;
                            } else {
                                int columns = this.marketType == 0 ? 5 : 8;
                                GameScene.player.updateItemPicker(input, true, columns);
                            }
                        }
                        return 0;
                    }
                // Quantity step: the arrows change quantityDraft, the band between them confirms,
                // and back returns to the picker.
                case 22:
                    {
                        boolean released = input.active;
                        boolean pressed = input.solid;
                        int x = input.priority;
                        int y = input.zOrder;
                        MenuButtons.setLabels("\u623b\u308b", "");
                        MessageBox.clear();
                        int width = GameView.getScreenWidth();
                        int height = GameView.getScreenHeight();
                        int centerX = width / 2;
                        int top = height / 2 - 158 + 70 + 20;
                        int left = centerX - 86;
                        int boxTop = top + 70 + 20;
                        // The middle band of the 172-wide box, 45 pixels below its top and 45
                        // above its bottom, confirms a positive quantity with dialog choice 1
                        // preselected.
                        if (UiUtil.isTouchInRect(released, x, y, left, boxTop + 45, left + 172, boxTop + 136 - 45)) {
                            if (quantityDraft > 0) {
                                Game.playSound(1);
                                dialogChoice = 1;
                                state = 23;
                            }
                        } else if (MenuButtons.hitTestButton(released, x, y, 0, Game.getViewOffset())) {
                            Game.playSound(2);
                            state = 21;
                        } else {
                            // The picked slot is read on every frame, so it must still hold the
                            // item chosen in state 21.
                            Item picked = Game.state.getItem(pickedSlot);
                            int weight = Item.getWeight(picked.getItemId());
                            // The arrows use the pressed flag (solid) and step the draft by one
                            // each.
                            if (pickQuantityArrow(pressed, x, y) > 0) {
                                Game.playSound(4);
                                quantityDraft++;
                            } else if (pickQuantityArrow(pressed, x, y) < 0) {
                                Game.playSound(4);
                                quantityDraft--;
                            }
                            // Wraps around: below 1 goes to the most that can be listed, above that back to 1.
                            if (picked.getCount() >= quantityDraft) {
                                // Example with 50 held and weight 300: stepping below 1 sets 50,
                                // which weighs 15000, so it becomes 10000 / 300 = 33.
                                if (quantityDraft <= 0) {
                                    quantityDraft = picked.getCount();
                                    if (10000 < quantityDraft * weight && weight > 0) {
                                        quantityDraft = 10000 / weight;
                                    }
                                    return 0;
                                }
                                // Stepping up from 33 gives 34 * 300 = 10200 > 10000, so the draft
                                // falls through and wraps to 1; any draft above the held count
                                // also wraps to 1.
                                if (10000 >= quantityDraft * weight) {
                                    return 0;
                                }
                                if (weight <= 0) {
                                    quantityDraft = picked.getCount();
                                    return 0;
                                }
                            }
                            quantityDraft = 1;
                        }
                        return 0;
                    }
                // Item confirm dialog over the dimmed picker.
                case 23:
                    {
                        boolean held = input.hidden;
                        boolean released = input.active;
                        int x = input.priority;
                        int y = input.zOrder;
                        MenuButtons.setLabels("\u623b\u308b", "");
                        MessageBox.clear();
                        dialogHighlighted = false;
                        boolean confirmed;
                        if (released) {
                            int choice = pickEntryConfirm(released, x, y);
                            confirmed = choice >= 0 && choice == dialogChoice;
                        } else {
                            if (held) {
                                int choice = pickEntryConfirm(held, x, y);
                                if (choice >= 0) {
                                    dialogChoice = choice;
                                    dialogHighlighted = true;
                                }
                            }
                            confirmed = false;
                        }
                        boolean goBack;
                        if (confirmed) {
                            Game.playSound(1);
                            // Choice 0 commits the pick to the form: entrySlot, entryCount, and
                            // entryZeny 0, so an offered item replaces offered zeny.
                            if (dialogChoice == 0) {
                                entrySlot = pickedSlot;
                                entryCount = quantityDraft;
                                entryZeny = 0;
                                state = 1;
                                goBack = false;
                            } else {
                                goBack = true;
                            }
                        } else if (MenuButtons.hitTestButton(released, x, y, 0, Game.getViewOffset())) {
                            Game.playSound(2);
                            goBack = true;
                        } else {
                            goBack = false;
                        }
                        // Going back returns to the picker for non-stackable items and to the
                        // quantity step otherwise, matching the way in.
                        if (goBack) {
                            if (!Item.isStackable(Game.state.getItem(pickedSlot).getItemId())) {
                                state = 21;
                            } else {
                                state = 22;
                            }
                        }
                        return 0;
                    }
                // Comment input: same open-then-poll pattern as the price, storing
                // fitTextToWidth(30) on acceptance and returning to the form either way.
                case 30:
                    if (!inputOpen) {
                        this.textInput.startLoading(commentText);
                        inputOpen = true;
                    } else {
                        int pending = GameView.getPendingState();
                        if (pending == 2) {
                            inputOpen = false;
                            commentText = GameView.fitTextToWidth(30);
                            Game.playSound(1);
                            state = 1;
                        } else if (pending == 0) {
                            inputOpen = false;
                            Game.playSound(1);
                            state = 1;
                        }
                    }
                    return 0;
                // Submit dialog: shows the notice and question, and on choice 0 sends the entry.
                case 40:
                    {
                        boolean held = input.hidden;
                        boolean released = input.active;
                        int x = input.priority;
                        int y = input.zOrder;
                        if (messageShown) {
                            MenuButtons.setLabels("", "");
                            if (UiUtil.isClicked(released, x, y)) {
                                Game.playSound(1);
                                closeMessage();
                            }
                        } else {
                            MenuButtons.setLabels("\u623b\u308b", "");
                            dialogHighlighted = false;
                            boolean confirmed;
                            if (released) {
                                int choice = pickSubmitConfirm(released, x, y);
                                confirmed = choice >= 0 && choice == dialogChoice;
                            } else {
                                if (held) {
                                    int choice = pickSubmitConfirm(held, x, y);
                                    if (choice >= 0) {
                                        dialogChoice = choice;
                                        dialogHighlighted = true;
                                    }
                                }
                                confirmed = false;
                            }
                            if (confirmed) {
                                Game.playSound(1);
                                if (dialogChoice == 0) {
                                    // Market type 1 needs effect flag 33 on the current slot
                                    // record, or Game.debugFlag; otherwise message 6 is shown and
                                    // nothing is sent.
                                    boolean allowed = true;
                                    if (this.marketType == 1 && !Game.debugFlag
                                            && !SyncWorker.currentSlotRecord().hasEffectFlag(33)) {
                                        allowed = false;
                                        showMessage(6);
                                    }
                                    if (allowed) {
                                        // entryDone is cleared before requestEntry. The wanted
                                        // item is sent as an Item carrying wantedItemId,
                                        // wantedCount through setAttack, and state 1.
                                        entryDone = false;
                                        entryResult = 0;
                                        Item wanted = new Item();
                                        wanted.setItemId(wantedItemId);
                                        wanted.setAttack(wantedCount);
                                        wanted.setState(1);
                                        GameScene.game.requestEntry(this.marketType, entryPrice, wanted, entryZeny,
                                                entrySlot, entryCount, commentText);
                                        state = 41;
                                    }
                                } else {
                                    state = 1;
                                }
                            } else if (MenuButtons.hitTestButton(released, x, y, 0, Game.getViewOffset())) {
                                Game.playSound(2);
                                state = 1;
                            }
                        }
                        return 0;
                    }
                // Maps the entry reply: 1 to success 0, -2 and -3 to 3, -4 and -5 to 4, -7 to 6,
                // -8 to 7, -9 to 8, and anything else to the generic failure 1.
                case 41:
                    MenuButtons.setLabels("", "");
                    if (entryDone) {
                        if (entryResult == 1) {
                            entryMessage = 0;
                        } else if (entryResult != -2 && entryResult != -3) {
                            if (entryResult != -4 && entryResult != -5) {
                                if (entryResult == -7) {
                                    entryMessage = 6;
                                } else if (entryResult == -8) {
                                    entryMessage = 7;
                                } else if (entryResult == -9) {
                                    entryMessage = 8;
                                } else {
                                    entryMessage = 1;
                                }
                            } else {
                                entryMessage = 4;
                            }
                        } else {
                            entryMessage = 3;
                        }
                        state = 42;
                    }
                    return 0;
                // Result screen: back or a click returns 1, leaving the screen.
                case 42:
                    {
                        boolean released = input.active;
                        int x = input.priority;
                        int y = input.zOrder;
                        MenuButtons.setLabels("\u623b\u308b", "");
                        if (MenuButtons.hitTestButton(released, x, y, 0, Game.getViewOffset())) {
                            Game.playSound(2);
                            return 1;
                        }
                        if (UiUtil.isClicked(released, x, y)) {
                            Game.playSound(1);
                            return 1;
                        }
                        return 0;
                    }
                // Existing listing: once its message is dismissed, back returns 1.
                case 43:
                    {
                        boolean released = input.active;
                        int x = input.priority;
                        int y = input.zOrder;
                        if (messageShown) {
                            MenuButtons.setLabels("", "");
                            if (UiUtil.isClicked(released, x, y)) {
                                Game.playSound(1);
                                closeMessage();
                            }
                            break;
                        }
                        MenuButtons.setLabels("\u623b\u308b", "");
                        if (MenuButtons.hitTestButton(released, x, y, 0, Game.getViewOffset())) {
                            Game.playSound(2);
                            return 1;
                        }
                        break;
                    }
                default:
                    return result;
            }
            // Only states 0 and 43 break out of the switch to reach this; every other state
            // returns from inside its case.
            result = 0;
        } else if (mode == 2) {
            result = updateOwnTrades(input);
        } else if (mode == 3) {
            result = updateOwnTrades(input);
        }
        return result;
    }

    /**
     * blinkCounter lives on the shared GameScene.player, so it is reset when this screen exits.
     */
    @Override
    public final void onExit() {
        GameScene.player.blinkCounter = 0;
    }

    /**
     * Stores the own-trade reply and raises ownTradeLoaded, which updateOwnTrades state 1 and mode
     * 1 state 2 poll. The card arrays are stored as given.
     */
    public final void setOwnTrade(int tradeId, int tradeStatus, int listedAt, int sellerId, String title,
            String comment, int zeny, int priceItemId, short priceCount, byte priceAttrA, byte priceAttrB,
            byte priceAttrC, byte priceAttrD, short[] priceCards, int listedZeny, int itemId, short count,
            byte attrA, byte attrB, byte attrC, byte attrD, short[] cards, int paymentZeny, int paymentItemId,
            short paymentCount, byte paymentAttrA, byte paymentAttrB, byte paymentAttrC, byte paymentAttrD,
            short[] paymentCards) {
        ownTradeLoaded = true;
        this.tradeId = tradeId;
        this.tradeStatus = tradeStatus;
        this.listedAt = listedAt;
        this.sellerId = sellerId;
        ownTitle = title;
        ownZeny = zeny;
        ownPriceItemId = priceItemId;
        ownPriceCount = priceCount;
        ownPriceAttrA = priceAttrA;
        ownPriceAttrB = priceAttrB;
        ownPriceAttrC = priceAttrC;
        ownPriceAttrD = priceAttrD;
        ownPriceCards = priceCards;
        ownListedZeny = listedZeny;
        ownItemId = itemId;
        ownCount = count;
        ownAttrA = attrA;
        ownAttrB = attrB;
        ownAttrC = attrC;
        ownAttrD = attrD;
        ownCards = cards;
        ownPaymentZeny = paymentZeny;
        ownPaymentItemId = paymentItemId;
        ownPaymentCount = paymentCount;
        ownPaymentAttrA = paymentAttrA;
        ownPaymentAttrB = paymentAttrB;
        ownPaymentAttrC = paymentAttrC;
        ownPaymentAttrD = paymentAttrD;
        ownPaymentCards = paymentCards;
        this.ownComment = comment;
    }

    /**
     * Stores the listing reply and raises listLoaded for mode 0 state 3. The arrays are kept as
     * given and later reordered in place by sortRows, so the arrays passed in change too.
     */
    public final void setListings(int listResult, int listCount, int[] listingIds, int[] listingStatuses,
            int[] listingTimes, String[] listingComments, int[] listingSellerIds, String[] listingTitles,
            int[] priceZenys, int[] priceItemIds, short[] priceCounts, byte[] priceAttrA, byte[] priceAttrB,
            byte[] priceAttrC, byte[] priceAttrD, short[][] priceCards, int[] listedZenys, int[] listedItemIds,
            short[] listedCounts, byte[] listedAttrA, byte[] listedAttrB, byte[] listedAttrC, byte[] listedAttrD,
            short[][] listedCards) {
        listLoaded = true;
        this.listResult = listResult;
        this.listCount = listCount;
        this.listingIds = listingIds;
        this.listingStatuses = listingStatuses;
        this.listingTimes = listingTimes;
        this.listingComments = listingComments;
        this.listingSellerIds = listingSellerIds;
        this.listingTitles = listingTitles;
        this.priceZenys = priceZenys;
        this.priceItemIds = priceItemIds;
        this.priceCounts = priceCounts;
        this.priceAttrA = priceAttrA;
        this.priceAttrB = priceAttrB;
        this.priceAttrC = priceAttrC;
        this.priceAttrD = priceAttrD;
        this.priceCards = priceCards;
        this.listedZenys = listedZenys;
        this.listedItemIds = listedItemIds;
        this.listedCounts = listedCounts;
        this.listedAttrA = listedAttrA;
        this.listedAttrB = listedAttrB;
        this.listedAttrC = listedAttrC;
        this.listedAttrD = listedAttrD;
        this.listedCards = listedCards;
    }

    /**
     * Must be called before any state that opens text input runs.
     */
    public final void setTextInput(GameView textInput) {
        this.textInput = textInput;
    }

    /**
     * Draws the background, then the current state from the fields update set; it changes no state
     * besides the blink counters.
     */
    @Override
    public final void draw(Graphics g) {
        UiUtil.drawBackground(g, GameView.getScreenWidth(), GameView.getScreenHeight());
        if (mode == 0) {
            switch (state) {
                // Top menu, at the same y (centerY) that pickTopMenu tests.
                case 0:
                    {
                        int width = GameView.getScreenWidth();
                        int height = GameView.getScreenHeight();
                        int centerX = width / 2;
                        int centerY = height / 2;
                        UiUtil.drawTitleBar(g, centerX - 234, centerY - 240, 472, typeName(marketType));
                        String[] items = {"\u6700\u65b0\u306e\u51fa\u54c1\u7269\u3092\u898b\u308b",
                                "\u4e00\u89a7\u304b\u3089\u51fa\u54c1\u7269\u3092\u691c\u7d22\u3059\u308b",
                                "\u30d5\u30ea\u30fc\u30ef\u30fc\u30c9\u3067\u51fa\u54c1\u7269\u3092\u691c\u7d22\u3059\u308b"};
                        UiUtil.drawChoiceMenu(g, centerX, (items.length * 22 * 2 + 16) / 2 + (centerY - 218 + 144), topChoice,
                                items, null, 4, topHighlighted);
                        break;
                    }
                // Category grid with tabs, the selected item's info above the grid, and any
                // message overlay.
                case 1:
                    {
                        int width = GameView.getScreenWidth();
                        int height = GameView.getScreenHeight();
                        int centerX = width / 2;
                        int top = height / 2 - 240;
                        UiUtil.drawTitleBar(g, centerX - 234, top, 472, typeName(marketType));
                        int tabTop = top + 48;
                        int middleX = GameView.getScreenWidth() / 2;
                        String[] tabs = {"\u6d88\u8017\u54c1", "\u88c5\u5099\u54c1", "\u53ce\u96c6\u54c1",
                                "\u30ab\u30fc\u30c9"};
                        int gridTop;
                        // The item info sits right under the tabs, and the grid starts 194 pixels
                        // below that.
                        int iconTop = gridTop = tabTop + 36;
                        UiUtil.drawTabs(g, middleX - 236, tabTop, tabs, 4, activeTab, 472);
                        int[] items = categoryItems[activeTab];
                        int count = categoryCounts[activeTab];
                        int selected = tabSelected[activeTab];
                        UiUtil.drawItemList(g, middleX, gridTop + 194, selected, tabPage[activeTab], 2, 0, null, items, 4,
                                count, 8, 0);
                        // Reads items[selected], so the active tab's array needs at least one
                        // entry.
                        UiUtil.drawItemInfo(g, middleX, iconTop, items[selected], true, 0);
                        if (messageShown) {
                            g.setColorArgb(0, 0, 0, 128);
                            g.fillRect(0, 0, width, height);
                            drawMessage(g);
                        }
                        break;
                    }
                case 3:
                    {
                        int width = GameView.getScreenWidth();
                        int height = GameView.getScreenHeight();
                        String[] lines = {"\u53d6\u5f15\u30ea\u30b9\u30c8\u3092\u53d6\u5f97\u4e2d\u3067\u3059\u3002",
                                "\u3057\u3070\u3089\u304f\u304a\u5f85\u3061\u304f\u3060\u3055\u3044\u3002"};
                        GameScene.player.drawMessage(g, width / 2, height / 2, lines, 3, false, 0, false, 0);
                        break;
                    }
                // Listing page or detail, with the option and sort overlays and the empty-list
                // notice on top.
                case 4:
                    {
                        int width = GameView.getScreenWidth();
                        int height = GameView.getScreenHeight();
                        int centerX = width / 2;
                        int left = centerX - 236;
                        int top = height / 2 - 240;
                        String title = listView == 0 ? "\u6700\u65b0\u306e\u53d6\u5f15" : typeName(marketType);
                        int contentTop = top + 48;
                        // The page view draws the title, up to five rows and the scroll bar; the
                        // detail view replaces all of it.
                        if (listView == 0) {
                            UiUtil.drawTitleBar(g, left, top, 472, title);
                            int selected = this.selectedIndex;
                            int firstRow = this.pageStart;
                            int total = this.listCount;
                            int barX = left + 458;
                            // At most five rows, 78 pixels apart, starting at firstRow and
                            // stopping at listCount.
                            for (int row = 0; row < 5; row++) {
                                int index = firstRow + row;
                                if (this.listCount <= index) {
                                    break;
                                }
                                int rowTop = row * 78 + (contentTop + 1);
                                int[][] colors = {{Graphics.rgb(255, 0, 0), Graphics.rgb(102, 0, 51)},
                                        {Graphics.rgb(255, 255, 255), Graphics.rgb(0, 51, 153)},
                                        {Graphics.rgb(255, 204, 0), Graphics.rgb(102, 0, 0)}};
                                int fillColor = Graphics.argb(206, 246, 254, 204);
                                int textColor = colors[1][0];
                                int outlineColor = colors[1][1];
                                // The selected row swaps to the warm fill and the yellow-on-red
                                // text pair.
                                if (index == selected) {
                                    fillColor = Graphics.argb(137, 248, 220, 204);
                                    textColor = colors[2][0];
                                    outlineColor = colors[2][1];
                                }
                                drawListingRow(g, left + 236 - 7, rowTop, fillColor, textColor, outlineColor,
                                        listedItemIds[index], listedAttrA[index], listedAttrB[index],
                                        listedCounts[index], listingStatuses[index], listingTimes[index],
                                        priceZenys[index]);
                            }
                            // Scroll bar over 400 pixels for total rows with 5 visible, positioned
                            // at firstRow.
                            UiUtil.drawScrollBar(g, barX, contentTop, 400, total, 5, firstRow);
                            int screenWidth = GameView.getScreenWidth();
                            int screenHeight = GameView.getScreenHeight();
                            int middleX = screenWidth / 2;
                            int middleY = screenHeight / 2;
                            String[] menu = {"\u5e02\u5834\u3067\u306e\u4fa1\u683c\u72b6\u6cc1",
                                    "\u4e00\u89a7\u3092\u30bd\u30fc\u30c8\u3059\u308b",
                                    "\u30ad\u30e3\u30f3\u30bb\u30eb"};
                            String[] sorts = {"\u6b8b\u308a\u6642\u9593\uff08\u6607\u9806\uff09",
                                    "\u6b8b\u308a\u6642\u9593\uff08\u964d\u9806\uff09",
                                    "\u51fa\u54c1\u7269\uff08\u6607\u9806\uff09",
                                    "\u51fa\u54c1\u7269\uff08\u964d\u9806\uff09",
                                    "\u4fa1\u683c\uff08\u6607\u9806\uff09", "\u4fa1\u683c\uff08\u964d\u9806\uff09",
                                    "\u30ad\u30e3\u30f3\u30bb\u30eb"};
                            // Works out to middleY, the y pickListMenu tests.
                            int menuY = (menu.length * 22 + 8) / 2 + (middleY - 109 + 72);
                            if (showMenu) {
                                g.setColorArgb(0, 0, 0, 128);
                                g.fillRect(0, 0, screenWidth, screenHeight);
                                UiUtil.drawChoiceMenu(g, middleX, menuY, menuChoice, menu, null, 4, menuHighlighted);
                            }
                            if (showSortMenu) {
                                g.setColorArgb(0, 0, 0, 128);
                                g.fillRect(0, 0, screenWidth, screenHeight);
                                UiUtil.drawChoiceMenu(g, middleX, middleY, menuChoice, sorts, null, 4, menuHighlighted);
                            }
                        } else if (listView == 1) {
                            drawListingDetail(g, contentTop - 48, this.selectedIndex);
                        }
                        // The empty-list notice depends on topChoice: one text for the latest
                        // view, another for an item search.
                        if (this.listCount <= 0) {
                            g.setColorArgb(0, 0, 0, 128);
                            g.fillRect(0, 0, width, height);
                            if (topChoice == 0) {
                                String[] lines = {"\u53d6\u5f15\u304c\u3042\u308a\u307e\u305b\u3093\u3067\u3057\u305f\u3002"};
                                GameScene.player.drawMessage(g, centerX, height / 2, lines, 2, false, 0, true, 0);
                            } else {
                                String[] lines = {"\u6307\u5b9a\u30a2\u30a4\u30c6\u30e0\u306e\u53d6\u5f15\u306f",
                                        "\u3042\u308a\u307e\u305b\u3093\u3067\u3057\u305f\u3002"};
                                GameScene.player.drawMessage(g, centerX, height / 2, lines, 2, false, 0, true, 0);
                            }
                        }
                        if (messageShown) {
                            g.setColorArgb(0, 0, 0, 128);
                            g.fillRect(0, 0, width, height);
                            drawMessage(g);
                        }
                        break;
                    }
                // Purchase confirm box over the listing detail.
                case 6:
                    {
                        int width = GameView.getScreenWidth();
                        int height = GameView.getScreenHeight();
                        int centerX = width / 2;
                        int top = height / 2 - 240;
                        drawListingDetail(g, top, this.selectedIndex);
                        String[] lines = {"\u8cfc\u5165\u3057\u307e\u3059\u3002",
                                "\u3088\u308d\u3057\u3044\u3067\u3059\u304b\uff1f"};
                        // Works out to h/2 + 38, the y pickPurchaseConfirm tests.
                        GameScene.player.drawConfirmBox(g, centerX, (lines.length * 22 * 2 + 16) / 2 + (top + 48 + 178),
                                lines, this.dialogChoice, 0, this.dialogHighlighted);
                        break;
                    }
                // Listing detail with a waiting message while the purchase reply is pending.
                case 8:
                    {
                        int width = GameView.getScreenWidth();
                        int height = GameView.getScreenHeight();
                        int centerX = width / 2;
                        drawListingDetail(g, height / 2 - 240, this.selectedIndex);
                        String[] lines = {"\u73fe\u5728\u53d6\u308a\u5f15\u304d\u60c5\u5831\u3092\u78ba\u8a8d\u4e2d\u3067\u3059\u3002",
                                "\u3057\u3070\u3089\u304f\u304a\u5f85\u3061\u304f\u3060\u3055\u3044\u3002"};
                        GameScene.player.drawMessage(g, centerX, height / 2, lines, 3, false, 0, false, 0);
                        break;
                    }
                // Purchase result, chosen by the purchaseMessage code set in update states 3, 6
                // and 8.
                case 9:
                    {
                        int width = GameView.getScreenWidth();
                        int height = GameView.getScreenHeight();
                        int centerX = width / 2;
                        UiUtil.drawTitleBar(g, centerX - 234, height / 2 - 240, 472, typeName(marketType));
                        g.setColorArgb(0, 0, 0, 128);
                        g.fillRect(0, 0, width, height);
                        // Success and codes 5, 6 and 8 use icon 0; codes 4 and 3 (outside variant
                        // 0) use icon 1.
                        if (purchaseMessage == 0) {
                            String[] lines = {"\u53d6\u308a\u5f15\u304d\u306f\u3001\u7121\u4e8b\u7d42\u4e86\u3057\u307e\u3057\u305f\u3002",
                                    typeName(marketType) + "\u306e\u53d7\u4ed8\u8077\u54e1\u304b\u3089",
                                    "\u30a2\u30a4\u30c6\u30e0\u3092\u53d7\u3051\u53d6\u3063\u3066\u304f\u3060\u3055\u3044\u3002"};
                            GameScene.player.drawMessage(g, centerX, height / 2, lines, 3, false, 0, true, 0);
                            break;
                        }
                        if (purchaseMessage == 2) {
                            String[] lines = {"\u73fe\u5728\u3001\u53d6\u308a\u5f15\u304d\u304c1\u4ef6\u3082\u3042\u308a\u307e\u305b\u3093\u3002"};
                            GameScene.player.drawMessage(g, centerX, height / 2, lines, 3, false, 0, true, 0);
                            break;
                        }
                        if (purchaseMessage == 4) {
                            String[] lines = {"Zeny\u304c\u4e0d\u8db3\u3057\u3066\u3044\u308b\u304b\u3001",
                                    "\u4ea4\u63db\u306b\u5fc5\u8981\u306a\u30a2\u30a4\u30c6\u30e0\u3092",
                                    "\u6240\u6301\u3057\u3066\u3044\u307e\u305b\u3093\u3002"};
                            GameScene.player.drawMessage(g, centerX, height / 2, lines, 3, false, 0, true, 1);
                            break;
                        }
                        if (purchaseMessage == 5) {
                            String[] lines = {"\u6b8b\u5ff5\u3067\u3059\u304c\u3001\u3059\u3067\u306b\u3053\u306e\u53d6\u308a\u5f15\u304d\u306f",
                                    "\u7d42\u4e86\u3057\u3066\u3044\u307e\u3059\u3002"};
                            GameScene.player.drawMessage(g, centerX, height / 2, lines, 3, false, 0, true, 0);
                            break;
                        }
                        if (purchaseMessage == 6) {
                            String[] lines = {"\u3053\u308c\u4ee5\u4e0a\u540c\u6642\u306b\u53d6\u5f15\u3067\u304d\u307e\u305b\u3093\u3002",
                                    "\u65e2\u306b\u53d6\u308a\u5f15\u304d\u3057\u305f\u30a2\u30a4\u30c6\u30e0\u3092",
                                    "\u5f15\u304d\u53d6\u3063\u3066\u304b\u3089\u304a\u8d8a\u3057\u304f\u3060\u3055\u3044\u3002"};
                            GameScene.player.drawMessage(g, centerX, height / 2, lines, 3, false, 0, true, 0);
                            break;
                        }
                        if (purchaseMessage == 7) {
                            String[] lines = {"\u53d6\u5f15\u30ea\u30b9\u30c8\u306e\u53d6\u5f97\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002",
                                    "\u96fb\u6ce2\u72b6\u614b\u306e\u826f\u3044\u5834\u6240\u3067",
                                    "\u518d\u5ea6\u304a\u8a66\u3057\u304f\u3060\u3055\u3044\u3002"};
                            GameScene.player.drawMessage(g, centerX, height / 2, lines, 3, false, 0, true, 0);
                            break;
                        }
                        if (purchaseMessage == 8) {
                            String[] lines = {"\u53d6\u308a\u5f15\u304d\u306f\u5b8c\u4e86\u3057\u3066\u3044\u307e\u3059\u3002",
                                    typeName(marketType) + "\u306e\u53d7\u4ed8\u8077\u54e1\u304b\u3089",
                                    "\u30a2\u30a4\u30c6\u30e0\u3092\u53d7\u3051\u53d6\u3063\u3066\u304f\u3060\u3055\u3044\u3002"};
                            GameScene.player.drawMessage(g, centerX, height / 2, lines, 3, false, 0, true, 0);
                            break;
                        }
                        if (purchaseMessage == 3) {
                            // Variant 0 shows the message with the raw codes; other variants show
                            // a plain error.
                            if (Game.getVariant() == 0) {
                                String[] lines = {"^r\u53d6\u5f15\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002^",
                                        "bidResult = " + purchaseMessage, "commuResult = " + purchaseResult};
                                GameScene.player.drawMessage(g, centerX, height / 2, lines, 3, false, 0, true, 0);
                                break;
                            }
                            String[] lines = {"\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u305f\u70ba",
                                    "\u53d6\u5f15\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002"};
                            GameScene.player.drawMessage(g, centerX, height / 2, lines, 3, false, 0, true, 1);
                        }
                        break;
                    }
                // Free-word entry panel: two hint lines, the query field, a forward hint once a
                // query exists, and a blinking cursor.
                case 10:
                    {
                        int width = GameView.getScreenWidth();
                        int height = GameView.getScreenHeight();
                        int centerX = width / 2;
                        UiUtil.drawTitleBar(g, centerX - 234, height / 2 - 240, 472, typeName(marketType));
                        int centerY = height / 2;
                        boolean editing = this.inputOpen;
                        String query = this.searchText;
                        int[] size = {472, 240};
                        int[] origin = {centerX - size[0] / 2, centerY - size[1] / 2};
                        int[] textPos = {GameView.getScreenWidth() / 2, origin[1] + 22, origin[1] + 58};
                        int[][] rules = {{origin[0] + 74, origin[0] + 396, origin[1] + 52},
                                {origin[0] + 74, origin[0] + 396, origin[1] + 88}};
                        int[] fieldFrame = {origin[0] + 12, origin[0] + 400, origin[1] + 94};
                        int[] fieldSize = {432, 42};
                        int[] fieldPos = {origin[0] + size[0] / 2 - fieldSize[0] / 2, origin[1] + 154};
                        int[] queryPos = {GameView.getScreenWidth() / 2, fieldPos[1] + 3};
                        BitmapImage sheet = (BitmapImage) ResourceLoader.get(Game.frameSets[0].handle);
                        // While the text input is open, only the upper 112 pixels of the panel are
                        // filled, and the field, hint and cursor are skipped.
                        if (editing) {
                            UiUtil.fillPanel(g, origin[0], origin[1], size[0], 112, UiUtil.panelColor, 1);
                        } else {
                            UiUtil.fillPanel(g, origin[0], origin[1], size[0], size[1], UiUtil.panelColor, 1);
                        }
                        g.setColorRgb(204, 237, 254);
                        g.drawLine(rules[0][0], rules[0][2], rules[0][1], rules[0][2]);
                        g.drawLine(rules[1][0], rules[1][2], rules[1][1], rules[1][2]);
                        g.setColorRgb(255, 255, 255);
                        g.drawTextStyled("\u30a2\u30a4\u30c6\u30e0\u540d\u3001\u307e\u305f\u306f\u3001\u30a2\u30a4\u30c6\u30e0\u540d\u306e",
                                textPos[0], textPos[1], 2, 3, Graphics.BLUE);
                        g.setColorRgb(255, 255, 255);
                        g.drawTextStyled("\u4e00\u90e8\u3092\u5165\u529b\u3057\u3066\u304f\u3060\u3055\u3044\u3002",
                                textPos[0], textPos[1] + 36, 2, 3, Graphics.BLUE);
                        // The frame cells come from the first frame set, drawn at alpha 76 and
                        // then restored to 255.
                        if (!editing) {
                            Bounds frame = Game.frameSets[0].cellAt(9000, 8);
                            sheet.setAlpha(76);
                            g.drawImageTransformed(sheet, fieldFrame[0], fieldFrame[2], frame.srcX, frame.srcY,
                                    frame.width, frame.height, 1);
                            g.drawImageClip(sheet, fieldFrame[1], fieldFrame[2], frame.srcX, frame.srcY, frame.width,
                                    frame.height);
                            sheet.setAlpha(255);
                            g.setColorArgb(97, 99, 99, 76);
                            g.drawLine(fieldFrame[0] + frame.width, fieldFrame[2] + 26, fieldFrame[1], fieldFrame[2] + 26);
                            if (query != null && query.length() > 0) {
                                g.setColorRgb(203, 239, 254);
                                g.drawTextStyled("\u3088\u308d\u3057\u3051\u308c\u3070[\u6b21\u3078]\u3092\u9078\u629e\u3057\u3066\u4e0b\u3055\u3044",
                                        textPos[0], textPos[1] + 72, 2, 3, Graphics.BLUE);
                            }
                            g.setColorRgb(0, 0, 0);
                            g.fillRect(fieldPos[0], fieldPos[1], fieldSize[0], fieldSize[1]);
                            g.setColorRgb(255, 255, 255);
                            if (query != null) {
                                g.drawTextStyled(query, queryPos[0], queryPos[1], 2, 3, Graphics.rgb(0, 51, 153));
                            }
                            int[] iconPos = {origin[0] + size[0] - 48, origin[1] + size[1] - 44};
                            // Steps the shared blink counter once per drawn frame; onExit resets
                            // it.
                            GameScene.player.blinkCounter = UiUtil.stepCounter(GameScene.player.blinkCounter, 8);
                            UiUtil.drawCursor(g, iconPos[0], iconPos[1], 0, GameScene.player.blinkCounter, 9);
                        }
                        break;
                    }
                // Search results, or a not-found message when filteredCount is 0.
                case 11:
                    {
                        int width = GameView.getScreenWidth();
                        int height = GameView.getScreenHeight();
                        int centerX = width / 2;
                        int top = height / 2 - 240;
                        String title = typeName(marketType);
                        int[] ids = this.filteredIds;
                        int count = this.filteredCount;
                        int selected = this.searchSelected;
                        int firstRow = searchTop;
                        UiUtil.drawTitleBar(g, centerX - 234, top, 472, title);
                        // With no hits, the message replaces the list.
                        if (this.filteredCount == 0) {
                            String[] lines = {"\u898b\u3064\u304b\u308a\u307e\u305b\u3093\u3067\u3057\u305f\u3002"};
                            GameScene.player.drawMessage(g, centerX, height / 2, lines, 3, false, 0, true, 0);
                            break;
                        }
                        UiUtil.drawItemList(g, centerX, height / 2 - 126, selected, firstRow, 2, 0, null, ids,
                                6, count, 8, 0, null, searchHighlighted);
                        break;
                    }
                // Price history: the item name and period unit in the header, then two stats
                // tables and the period arrows.
                case 12:
                    {
                        int width = GameView.getScreenWidth();
                        int height = GameView.getScreenHeight();
                        int centerX = width / 2;
                        int left = centerX - 234;
                        int top = height / 2 - 240;
                        int[][] colors = {{Graphics.rgb(255, 0, 0), Graphics.rgb(102, 0, 51)},
                                {Graphics.rgb(255, 255, 255), Graphics.rgb(0, 51, 153)},
                                {Graphics.rgb(255, 204, 0), Graphics.rgb(102, 0, 0)}};
                        drawBox(g, left, top, 468, 46, Graphics.argb(206, 246, 254, 204), 1);
                        String itemName = Item.getDescription(listedItemIds[this.selectedIndex]);
                        g.setColor(colors[1][0]);
                        g.drawTextStyled(itemName, left + 16, top + 23, 17, 3, colors[1][1]);
                        String recentLabel = "";
                        String unitLabel = "";
                        String previousLabel;
                        // Day mode labels each table with a single date; week and month modes show
                        // from-to ranges; other values leave the labels empty.
                        if (rangeMode == 0) {
                            recentLabel = formatDate(historyRange[2]);
                            previousLabel = formatDate(historyRange[0]);
                            unitLabel = "\u65e5\u5358\u4f4d";
                        } else if (rangeMode != 1 && rangeMode != 2) {
                            previousLabel = "";
                        } else {
                            String from = formatDate(historyRange[0]);
                            String to = formatDate(historyRange[1]);
                            recentLabel = formatDate(historyRange[2]) + " \uff5e " + formatDate(historyRange[3]);
                            previousLabel = from + " \uff5e " + to;
                            if (rangeMode == 1) {
                                unitLabel = "\u9031\u5358\u4f4d";
                            } else {
                                unitLabel = "\u6708\u5358\u4f4d";
                            }
                        }
                        g.drawTextStyled(unitLabel, centerX + 234 - 16, top + 23, 20, 3, colors[1][1]);
                        // Index 1 of each history array is the recent period, drawn on top; index
                        // 0 is the previous period, 200 pixels lower.
                        drawStatsPanel(g, left, top + 46 + 2, recentLabel, historyListedCount[1], historyListedAvg[1],
                                historyListedMax[1], historyListedMin[1], historySoldCount[1], historySoldAvg[1],
                                historySoldMax[1], historySoldMin[1]);
                        drawStatsPanel(g, left, top + 46 + 2 + 200, previousLabel, historyListedCount[0],
                                historyListedAvg[0], historyListedMax[0], historyListedMin[0], historySoldCount[0],
                                historySoldAvg[0], historySoldMax[0], historySoldMin[0]);
                        // Arrow x positions are left + 24 and left + 406, with y at h/2 - 16.
                        int[] arrows = new int[3];
                        arrows[0] = left + 24;
                        left += 406;
                        arrows[1] = left;
                        arrows[2] = height / 2 - 16;
                        // arrowBlink steps once per drawn frame while the history is shown.
                        arrowBlink = UiUtil.stepCounter(arrowBlink, 8);
                        UiUtil.drawArrows(g, arrows[0], arrows[1], arrows[2], arrowBlink);
                        break;
                    }
                case 13:
                    drawWaitMessage(g, new String[]{"\u4fa1\u683c\u72b6\u6cc1\u3092\u53d6\u5f97\u3057\u3066\u3044\u307e\u3059\u3002",
                            "\u3057\u3070\u3089\u304f\u304a\u5f85\u3061\u304f\u3060\u3055\u3044\u3002"});
                    break;
                default:
                    break;
            }
        } else if (mode == 1) {
            switch (state) {
                case 1:
                    drawEntry(g);
                    break;
                case 2:
                    {
                        int width = GameView.getScreenWidth();
                        int height = GameView.getScreenHeight();
                        String[] lines = {"\u53d6\u5f15\u60c5\u5831\u3092\u78ba\u8a8d\u4e2d\u3067\u3059\u3002",
                                "\u3057\u3070\u3089\u304f\u304a\u5f85\u3061\u304f\u3060\u3055\u3044\u3002"};
                        GameScene.player.drawMessage(g, width / 2, height / 2, lines, 3, false, 0, false, 0);
                        break;
                    }
                case 14:
                    drawEntry(g);
                    break;
                case 21:
                    {
                        int width = GameView.getScreenWidth();
                        int height = GameView.getScreenHeight();
                        UiUtil.drawTitleBar(g, width / 2 - 234, height / 2 - 240, 472, typeName(marketType));
                        int columns = marketType == 0 ? 5 : 8;
                        GameScene.player.drawItemPicker(g, true, columns, 0);
                        if (messageShown) {
                            g.setColorArgb(0, 0, 0, 128);
                            g.fillRect(0, 0, width, height);
                            drawMessage(g);
                        }
                        break;
                    }
                // Quantity step: picker behind a dimmed layer, the item name, the prompt, and the
                // quantity box whose coordinates pickQuantityArrow and the confirm band in update
                // repeat.
                case 22:
                    {
                        int width = GameView.getScreenWidth();
                        int height = GameView.getScreenHeight();
                        UiUtil.drawTitleBar(g, width / 2 - 234, height / 2 - 240, 472, typeName(marketType));
                        int columns = marketType == 0 ? 5 : 8;
                        GameScene.player.drawItemPicker(g, true, columns, 0);
                        g.setColorArgb(0, 0, 0, 128);
                        g.fillRect(0, 0, width, height);
                        Item picked = Game.state.getItem(pickedSlot);
                        int itemId = picked.getItemId();
                        boolean identified = picked.canUse();
                        byte refine = picked.getQuality();
                        int quantity = this.quantityDraft;
                        int screenWidth = GameView.getScreenWidth();
                        int screenHeight = GameView.getScreenHeight();
                        int centerX = screenWidth / 2;
                        int centerY = screenHeight / 2;
                        int left = centerX - 236;
                        int top = centerY - 158;
                        // Box top is centerY - 158, the prompt 90 pixels lower, and the quantity
                        // box 90 below the prompt, at centerY + 22.
                        drawBox(g, left, top, 472, 70, Graphics.rgb(255, 255, 255), 1);
                        g.setColorRgb(125, 255, 255);
                        g.drawTextStyled(Item.getDisplayName(itemId, identified, refine), left + 236, top + 35, 18, 3,
                                Graphics.rgb(0, 51, 153));
                        int promptLeft = centerX - 168;
                        int promptTop = top + 70 + 20;
                        drawBox(g, promptLeft, promptTop, 336, 70, Graphics.rgb(255, 255, 255), 1);
                        g.setColorRgb(0, 0, 0);
                        g.drawTextStyled("\u3044\u304f\u3064\u8a2d\u5b9a\u3057\u307e\u3059\u304b\uff1f", promptLeft + 168,
                                promptTop + 35, 18, 0, Graphics.rgb(0, 51, 153));
                        int boxLeft = centerX - 86;
                        int boxTop = promptTop + 70 + 20;
                        drawBox(g, boxLeft, boxTop, 172, 136, UiUtil.panelColor, 1);
                        g.setColorRgb(0, 0, 0);
                        g.fillRect(boxLeft + 46, boxTop + 50, 62, 40);
                        g.drawText("\u500b", boxLeft + 120 + 0, boxTop + 60);
                        BitmapImage sheet = (BitmapImage) ResourceLoader.get(Game.frameSets[0].handle);
                        Bounds frame = Game.frameSets[0].cellAt(9000, 26);
                        g.drawImageTransformed(sheet, boxLeft + 62 + 0, boxTop + 16, frame.srcX, frame.srcY,
                                frame.width, frame.height, 2);
                        g.drawImageClip(sheet, boxLeft + 62 + 0, boxTop + 94, frame.srcX, frame.srcY, frame.width,
                                frame.height);
                        if ("\u500b".compareTo("Zeny") == 0) {
                            String plain = new StringBuilder().append("").append(quantity).toString();
                            String unpadded = 1000000 > quantity ? new StringBuilder().append("").append(quantity).toString()
                                    : plain;
                            String oneZero = 100000 > quantity ? new StringBuilder().append("0").append(quantity).toString()
                                    : unpadded;
                            String twoZeros = 10000 > quantity ? new StringBuilder().append("00").append(quantity).toString()
                                    : oneZero;
                            String threeZeros = 1000 > quantity
                                    ? new StringBuilder().append("000").append(quantity).toString() : twoZeros;
                            String fourZeros = 100 > quantity
                                    ? new StringBuilder().append("0000").append(quantity).toString() : threeZeros;
                            String fiveZeros = 10 > quantity
                                    ? new StringBuilder().append("00000").append(quantity).toString() : fourZeros;
                            g.setColor(-1);
                            boxTop += 68;
                            g.drawTextAligned(fiveZeros, boxLeft - 6 + 46 + 62 + 0, boxTop, 20);
                            break;
                        }
                        // The quantity is drawn as plain digits 68 pixels below the box top.
                        g.setColor(-1);
                        String text = Integer.toString(quantity);
                        boxTop += 68;
                        g.drawTextAligned(text, boxLeft - 10 + 86 + 0, boxTop, 18);
                        break;
                    }
                // Item confirm: entryMode 0 shows the item name and chosen quantity, entryMode 1 a
                // zeny line, then the question and the two choices.
                case 23:
                    {
                        int width = GameView.getScreenWidth();
                        int height = GameView.getScreenHeight();
                        UiUtil.drawTitleBar(g, width / 2 - 234, height / 2 - 240, 472, typeName(marketType));
                        int columns = marketType == 0 ? 5 : 8;
                        GameScene.player.drawItemPicker(g, true, columns, 0);
                        g.setColorArgb(0, 0, 0, 128);
                        g.fillRect(0, 0, width, height);
                        Item picked = Game.state.getItem(pickedSlot);
                        int choice = this.dialogChoice;
                        int kind = this.entryMode;
                        int itemId = picked.getItemId();
                        boolean identified = picked.canUse();
                        byte refine = picked.getQuality();
                        int quantity = this.quantityDraft;
                        boolean highlighted = this.dialogHighlighted;
                        int screenWidth = GameView.getScreenWidth();
                        int screenHeight = GameView.getScreenHeight();
                        int centerX = screenWidth / 2;
                        int centerY = screenHeight / 2;
                        int left = centerX - 236;
                        int top = centerY - 122;
                        drawBox(g, left, top, 472, 70, Graphics.rgb(255, 255, 255), 1);
                        // kind is entryMode, which state 1 sets to 0 when the item picker opens.
                        if (kind == 0) {
                            g.setColorRgb(125, 255, 255);
                            g.drawTextStyled(Item.getDisplayName(itemId, identified, refine), left + 20, top + 35, 17, 3,
                                    Graphics.rgb(0, 51, 153));
                            g.drawTextStyled(new StringBuilder().append(quantity).append("\u500b").toString(),
                                    left + 472 - 40, top + 35, 20, 3, Graphics.rgb(0, 51, 153));
                        } else if (kind == 1) {
                            g.setColorRgb(125, 255, 255);
                            g.drawTextStyled(Integer.toString(0), left + 472 - 136, top + 35, 20, 3,
                                    Graphics.rgb(0, 51, 153));
                            g.drawTextStyled("Zeny", left + 472 - 40, top + 35, 20, 3, Graphics.rgb(0, 51, 153));
                        }
                        top += 70;
                        drawBox(g, left, top, 472, 70, Graphics.rgb(255, 255, 255), 1);
                        g.setColorRgb(0, 0, 0);
                        g.drawTextStyled("\u3053\u306e\u8a2d\u5b9a\u3067\u3088\u308d\u3057\u3044\u3067\u3059\u304b\uff1f",
                                left + 236, top + 35, 18, 0, Graphics.rgb(0, 51, 153));
                        UiUtil.drawChoiceMenu(g, centerX, top + 70 + 52, choice, null, null, 0, highlighted);
                        break;
                    }
                case 30:
                    drawEntry(g);
                    break;
                // Submit dialog: the form behind a dimmed layer, the notice, and the question row
                // with dialogChoice, at noticeY + 148 as pickSubmitConfirm expects.
                case 40:
                    {
                        int width = GameView.getScreenWidth();
                        int height = GameView.getScreenHeight();
                        int centerX = width / 2;
                        int centerY = height / 2;
                        int left = centerX - 234;
                        int top = centerY - 240;
                        UiUtil.drawTitleBar(g, left, top, 472, typeName(marketType));
                        drawEntryForm(g, left, top + 48, entryField, entryHighlighted);
                        g.setColorArgb(0, 0, 0, 128);
                        g.fillRect(0, 0, width, height);
                        int noticeY = centerY - 104;
                        String[] notice = {"\u51fa\u54c1\u60c5\u5831\u306f24\u6642\u9593\u516c\u958b\u3055\u308c\u307e\u3059\u3002",
                                "\u6700\u65b0\u306e\u51fa\u54c1\u7269\u306b\u53cd\u6620\u3055\u308c\u308b\u306b\u306f\u3001",
                                "\u3057\u3070\u3089\u304f\u6642\u9593\u304c\u304b\u304b\u308a\u307e\u3059\u3002"};
                        GameScene.player.drawMessage(g, centerX, noticeY, notice, 3, false, 0, false, 1);
                        String[] question = {"\u51fa\u54c1\u3057\u307e\u3059\u3002\u3088\u308d\u3057\u3044\u3067\u3059\u304b\uff1f"};
                        // dialogChoice and dialogHighlighted drive the buttons in the question
                        // row.
                        GameScene.player.drawMessage(g, centerX, noticeY + 148, question, 2, true, this.dialogChoice,
                                false, 0, this.dialogHighlighted);
                        if (messageShown) {
                            g.setColorArgb(0, 0, 0, 128);
                            g.fillRect(0, 0, width, height);
                            drawMessage(g);
                        }
                        break;
                    }
                // Waiting screen shown over the form while the entry reply is pending.
                case 41:
                    {
                        int width = GameView.getScreenWidth();
                        int height = GameView.getScreenHeight();
                        int centerX = width / 2;
                        int centerY = height / 2;
                        int left = centerX - 234;
                        int top = centerY - 240;
                        UiUtil.drawTitleBar(g, left, top, 472, typeName(marketType));
                        drawEntryForm(g, left, top + 48, entryField, entryHighlighted);
                        g.setColorArgb(0, 0, 0, 128);
                        g.fillRect(0, 0, width, height);
                        String[] lines = {"\u767b\u9332\u51e6\u7406\u4e2d\u3067\u3059\u3002",
                                "\u3057\u3070\u3089\u304f\u304a\u5f85\u3061\u304f\u3060\u3055\u3044\u3002"};
                        GameScene.player.drawMessage(g, centerX, centerY, lines, 3, false, 0, false, 0);
                        break;
                    }
                // Entry result, chosen by the entryMessage code set in mode 1 states 2 and 41.
                case 42:
                    {
                        int width = GameView.getScreenWidth();
                        int height = GameView.getScreenHeight();
                        int centerX = width / 2;
                        UiUtil.drawTitleBar(g, centerX - 234, height / 2 - 240, 472, typeName(marketType));
                        if (entryMessage == 0) {
                            String[] lines = {typeName(marketType) + "\u306b\u767b\u9332\u3055\u308c\u307e\u3057\u305f\u3002",
                                    "\u53d6\u5f15\u4e00\u89a7\u3078\u53cd\u6620\u3055\u308c\u308b\u306e\u306b\u306f",
                                    "\u3057\u3070\u3089\u304f\u6642\u9593\u304c\u304b\u304b\u308a\u307e\u3059\u3002"};
                            GameScene.player.drawMessage(g, centerX, height / 2, lines, 3, false, 0, true, 0);
                            break;
                        }
                        if (entryMessage == 2) {
                            String[] lines = {"\u53d6\u308a\u5f15\u304d\u3057\u305f\u30a2\u30a4\u30c6\u30e0\u3092",
                                    "\u5f15\u304d\u53d6\u3063\u3066\u304b\u3089",
                                    "\u304a\u8d8a\u3057\u304f\u3060\u3055\u3044\u3002"};
                            GameScene.player.drawMessage(g, centerX, height / 2, lines, 3, false, 0, true, 0);
                            break;
                        }
                        if (entryMessage == 3) {
                            String[] lines = {"\u767b\u9332\u60c5\u5831\u306b\u4e0d\u5099\u304c\u3042\u308a\u307e\u3059\u3002",
                                    "\u767b\u9332\u5185\u5bb9\u3092\u518d\u5ea6\u3054\u78ba\u8a8d\u304f\u3060\u3055\u3044\u3002"};
                            GameScene.player.drawMessage(g, centerX, height / 2, lines, 3, false, 0, true, 0);
                            break;
                        }
                        if (entryMessage == 4) {
                            String[] lines = {"\u4ea4\u63db\u3059\u308b\u30a2\u30a4\u30c6\u30e0\u304c\u8db3\u308a\u307e\u305b\u3093\u3002",
                                    "\u767b\u9332\u5185\u5bb9\u3092\u518d\u5ea6\u3054\u78ba\u8a8d\u304f\u3060\u3055\u3044\u3002"};
                            GameScene.player.drawMessage(g, centerX, height / 2, lines, 3, false, 0, true, 0);
                            break;
                        }
                        if (entryMessage == 5) {
                            String[] lines = {"\u4ea4\u63db\u3059\u308bZeny\u304c\u8db3\u308a\u307e\u305b\u3093\u3002",
                                    "\u767b\u9332\u5185\u5bb9\u3092\u518d\u5ea6\u3054\u78ba\u8a8d\u304f\u3060\u3055\u3044\u3002"};
                            GameScene.player.drawMessage(g, centerX, height / 2, lines, 3, false, 0, true, 0);
                            break;
                        }
                        if (entryMessage == 6) {
                            String[] lines = {"\u3053\u308c\u4ee5\u4e0a\u540c\u6642\u306b\u53d6\u5f15\u3067\u304d\u307e\u305b\u3093\u3002",
                                    "\u65e2\u306b\u53d6\u308a\u5f15\u304d\u3057\u305f\u30a2\u30a4\u30c6\u30e0\u3092",
                                    "\u5f15\u304d\u53d6\u3063\u3066\u304b\u3089\u304a\u8d8a\u3057\u304f\u3060\u3055\u3044\u3002"};
                            GameScene.player.drawMessage(g, centerX, height / 2, lines, 3, false, 0, true, 0);
                            break;
                        }
                        if (entryMessage == 7) {
                            String[] lines = {"\u30b3\u30e1\u30f3\u30c8\u4e2d\u306bNG\u30ef\u30fc\u30c9\u304c\u3042\u308a\u307e\u3059\u3002",
                                    "\u5185\u5bb9\u3092\u518d\u5ea6\u3054\u78ba\u8a8d\u304f\u3060\u3055\u3044\u3002"};
                            GameScene.player.drawMessage(g, centerX, height / 2, lines, 3, false, 0, true, 0);
                            break;
                        }
                        if (entryMessage == 8) {
                            String[] lines = {typeName(marketType) + "\u304c\u6df7\u96d1\u3057\u3066\u3044\u308b\u70ba\u3001",
                                    "\u53d6\u308a\u5f15\u304d\u3092\u767b\u9332\u3067\u304d\u307e\u305b\u3093\u3002",
                                    "\u3057\u3070\u3089\u304f\u6642\u9593\u3092\u7a7a\u3051\u3066\u304b\u3089",
                                    "\u518d\u5ea6\u3054\u5229\u7528\u304f\u3060\u3055\u3044\u3002"};
                            GameScene.player.drawMessage(g, centerX, height / 2, lines, 4, false, 0, true, 0);
                            break;
                        }
                        if (entryMessage == 1) {
                            if (Game.getVariant() == 0) {
                                String[] lines = {"^r\u51fa\u54c1\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002^",
                                        "entryResult = " + entryMessage, "commuResult = " + entryResult};
                                GameScene.player.drawMessage(g, centerX, height / 2, lines, 3, false, 0, true, 0);
                                break;
                            }
                            String[] lines = {"\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u305f\u70ba",
                                    "\u51fa\u54c1\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002"};
                            GameScene.player.drawMessage(g, centerX, height / 2, lines, 3, false, 0, true, 1);
                        }
                        break;
                    }
                // Draws the existing listing read-only from the own-trade fields: item description
                // and count, price ownZeny, and comment, laid out like the entry form.
                case 43:
                    {
                        int width = GameView.getScreenWidth();
                        int height = GameView.getScreenHeight();
                        int left = width / 2 - 234;
                        int top = height / 2 - 240;
                        String title = typeName(marketType);
                        int formTop = top + 48;
                        UiUtil.drawTitleBar(g, left, top, 472, title);
                        int[][] colors = {{Graphics.rgb(255, 0, 0), Graphics.rgb(102, 0, 51)},
                                {Graphics.rgb(255, 255, 255), Graphics.rgb(0, 51, 153)}};
                        drawBox(g, left, formTop + 20, 472, 46, UiUtil.selectedPanelColor, 1);
                        drawBox(g, left, formTop + 20 + 46, 472, 46, Graphics.argb(239, 250, 254, 204), 1);
                        g.setColor(colors[1][0]);
                        g.drawTextStyled("\u300c\u51fa\u54c1\u7269\u300d", left + 236, formTop + 20 + 23, 18, 3,
                                colors[1][1]);
                        g.drawTextStyled(Item.getDescription(ownItemId), left + 40, formTop + 20 + 69, 17, 3,
                                colors[1][1]);
                        g.drawTextStyled(Integer.toString(ownCount) + "\u500b", left + 472 - 40, formTop + 20 + 69, 20, 3,
                                colors[1][1]);
                        drawBox(g, left, formTop + 40 + 92, 472, 46, UiUtil.selectedPanelColor, 1);
                        drawBox(g, left, formTop + 40 + 138, 472, 46, Graphics.argb(239, 250, 254, 204), 1);
                        g.setColor(colors[1][0]);
                        g.drawTextStyled("\u300c\u4fa1\u683c\u300d", left + 236, formTop + 40 + 115, 18, 3, colors[1][1]);
                        UiUtil.drawAmount(g, ownZeny, " Zeny", left + 236, formTop + 40 + 161, 18);
                        drawBox(g, left, formTop + 60 + 184, 472, 46, UiUtil.selectedPanelColor, 1);
                        drawBox(g, left, formTop + 60 + 230, 472, 46, Graphics.argb(239, 250, 254, 204), 1);
                        g.setColor(colors[1][0]);
                        g.drawTextStyled("\u300c\u30b3\u30e1\u30f3\u30c8\u300d", left + 236, formTop + 60 + 207, 18, 3,
                                colors[1][1]);
                        g.drawTextStyled(ownComment, left + 236, formTop + 60 + 253, 18, 3, colors[1][1]);
                        if (messageShown) {
                            g.setColorArgb(0, 0, 0, 128);
                            g.fillRect(0, 0, width, height);
                            drawMessage(g);
                        }
                        break;
                    }
                default:
                    break;
            }
        } else if (mode == 2) {
            drawOwnTrades(g);
        } else if (mode == 3) {
            drawOwnTrades(g);
        }
    }

    /**
     * Stores the eight history arrays, each read at indices 0 and 1 by draw state 12, and raises
     * historyReady for state 13.
     */
    public final void setHistory(int[] listedCount, int[] listedAvg, int[] listedMax, int[] listedMin, int[] soldCount,
            int[] soldAvg, int[] soldMax, int[] soldMin) {
        historyReady = true;
        historyListedCount = listedCount;
        this.historyListedAvg = listedAvg;
        this.historyListedMax = listedMax;
        this.historyListedMin = listedMin;
        this.historySoldCount = soldCount;
        this.historySoldAvg = soldAvg;
        this.historySoldMax = soldMax;
        this.historySoldMin = soldMin;
    }

    /**
     * Reply hook for requestPurchase, polled by mode 0 state 8.
     */
    public final void onPurchaseResult(int purchaseResult) {
        purchaseDone = true;
        this.purchaseResult = purchaseResult;
    }

    /**
     * Reply hook for requestEntry, polled by mode 1 state 41.
     */
    public final void onEntryResult(int entryResult) {
        entryDone = true;
        this.entryResult = entryResult;
    }

    /**
     * Reply hook for requestReceive, polled by updateOwnTrades state 4.
     */
    public final void onReceiveResult(int receiveResult) {
        receiveDone = true;
        this.receiveResult = receiveResult;
    }

    /**
     * Reply hook for a cancel, polled by updateOwnTrades state 6.
     */
    public final void onCancelResult(int cancelResult) {
        cancelDone = true;
        this.cancelResult = cancelResult;
    }
}
