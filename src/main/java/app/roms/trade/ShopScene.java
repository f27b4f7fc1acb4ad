/*
 * Runs the shop screen as a per-frame state machine: the constructor picks buy (mode 0) or sell
 * (mode 1), and update and draw both switch on mode and step, so each step's input handling and
 * drawing stay paired. Buying first calls requestShopList and waits until setPhase reports phase
 * 2, with setShopData supplying the catalogue; it then moves through list selection, quantity
 * choice, a yes/no confirmation and a result screen. Selling goes through the player's item picker
 * and the same quantity, confirmation and result steps. Trades are sent with requestBuy or
 * requestSell and recorded as result 0 until setBuyResult or setSellResult stores the final code.
 * Prices pass through applyPriceModifier with the percentage from getSelectedItemIcon, and
 * checkPurchase or checkSellable run again on each quantity change and just before sending.
 */
package app.roms.trade;

import app.roms.battle.Bounds;
import app.roms.battle.Item;
import app.roms.battle.ObjectFlags;
import app.roms.battle.ScriptRunner;
import app.roms.battle.SkillTable;
import app.roms.battle.SyncWorker;
import app.roms.battle.UiUtil;
import app.roms.battle.Unit2;
import app.roms.game.Game;
import app.roms.game.GameScene;
import app.roms.game.GameState;
import app.roms.game.MenuButtons;
import app.roms.game.MessageBox;
import app.roms.render.BitmapImage;
import app.roms.render.Graphics;
import app.roms.resource.ResourceLoader;
import app.roms.view.GameView;

/**
 * ショップ画面
 * 売買を行うショップのUIを実装する
 * mode: 0=buy, 1=sell
 */
public final class ShopScene extends GameScene {
    /**
     * Only read by onExit, where 1 restarts the map BGM; set from params[1] when buying, or by
     * setShopData.
     */
    private int subMode;

    /**
     * Fixed at construction from params[0]; update and draw do nothing for values other than 0 and
     * 1.
     */
    private int mode; // 0=buy, 1=sell
    /**
     * Buy outcome read at step 4: 0 while a request is pending, 1 for success, negative codes from
     * checkPurchase or from setBuyResult.
     */
    private int buyResult;
    /**
     * Sell outcome with the same convention: 0 pending, 1 success, -1 or -2 from checkSellable,
     * and any other value drawn as a generic failure.
     */
    private int sellResult;
    /**
     * Catalogue loading state for buy step 0: 0 sends the request, 1 waits, 2 opens the list, and
     * anything else closes the scene.
     */
    private int phase;

    /**
     * Step shared by update and draw: 0 loading, 1 list or picker, 2 quantity, 3 yes/no, 4 result.
     */
    private int step = 0;
    /**
     * Highlighted entry in the yes/no menu; 0 performs the trade, so every entry into step 3 sets
     * it to 1 first.
     */
    private int choiceListIndex = 0;

    /**
     * Shop variant from setShopData: 4 switches the currency to shopPoints and hides the title
     * bar, 1 and 2 enable three preview pages, and 1 to 3 allow the buy modifier.
     */
    private int shopType;

    private String title;


    /**
     * Zero or less means no tabs: the flat itemIds list is used and categoryItems is never built.
     */
    private int categoryCount;
    private String[] categoryNames;
    private int[] categoryItemCounts;
    /**
     * Per-tab item id arrays built by setShopData, indexed by categoryIndex; each is exactly as
     * long as its categoryItemCounts entry.
     */
    private int[][] categoryItems;

    private int itemCount;
    private int[] itemIds;

    /**
     * Item id being bought, copied from the selected list row when that row is confirmed.
     */
    private int itemId = 0;
    /**
     * Buy quantity; set to 1 on each new confirm and changed only by step 2, which re-runs
     * checkPurchase.
     */
    private int quantity = 0;

    /**
     * Preview page from 0 to pageCount-1 for shop types 1 and 2; reset to 0 on a tab change.
     */
    private int page = 0;
    private int pageCount = 3;

    /**
     * Set false after a tap moves the selection, so the next input.hidden event only re-arms
     * instead of confirming.
     */
    private boolean inputArmed = true;
    private int pendingCount = 0;

    private int[] tempArray1 = new int[4];
    private int[] tempArray2 = new int[4];

    /**
     * Index into the active list (current tab or flat list), kept together with scrollTop through
     * UiUtil.scrollPair.
     */
    private int selectedIndex = 0;
    private int scrollTop = 0;
    private int categoryIndex = 0;
    /**
     * True only on a frame where an active touch landed on a choice in step 3; passed to
     * drawChoiceMenu.
     */
    private boolean touchSelected;
    /**
     * Inventory slot number passed to Game.state.getItem, not an item id.
     */
    private int sellItemId = 0;
    /**
     * Display name captured when the item is picked; drawTradeResult shows it for sells instead of
     * looking the slot up.
     */
    private String sellItemName = null;
    private int sellQuantity = 0;
    /**
     * Counter cycling 0 to 7, advanced in drawShopList and read by the page arrows and the result
     * cursor.
     */
    private int animFrame = 0;

    /**
     * コンストラクタ
     *
     * @param params 起動パラメータ
     */
    public ShopScene(String[] params) {
        // params[0] selects buy or sell; params[1] is read only when buying, so a sell launch
        // needs just one entry.
        mode = Integer.parseInt(params[0]);
        if (mode == 0) {
            subMode = Integer.parseInt(params[1]);
        }
        MenuButtons.setLabels("", "");
    }

    /** 売却可否チェック */
    private static int checkSellable(int slotId, int quantity) {
        // Returns 1 when the sale may go ahead, -1 for a quantity out of range and -2 for an item
        // that may not be sold; callers pass a slot they have already found non-null.
        Item item = Game.state.getItem(slotId);
        if (quantity <= 0) {
            return -1;
        }
        // getAttackValue serves as the held amount: asking for 5 from a stack of 3 gives -1 before
        // any type rule is tested.
        if (item.getAttackValue() < quantity) {
            return -1;
        }
        int type = item.getItemId();
        // A positive getCount, a quest item or category 5 each make the item unsellable with -2.
        if (item.getCount() > 0) {
            return -2;
        }
        if (Item.isQuestItem(type)) {
            return -2;
        }
        if (Item.getCategory(type) == 5) {
            return -2;
        }
        return 1;
    }

    /** アイテム価格を補正係数に基づいて計算する */
    public static int applyPriceModifier(int itemId, int price, int modifier) {
        // For these five ids any modifier is dropped, so their price never changes.
        if (itemId == 778 || itemId == 779 || itemId == 780 || itemId == 781 || itemId == 782) {
            modifier = 0;
        }
        // For this group only a negative modifier is dropped; a positive one still raises the
        // price.
        if (modifier < 0
                && (itemId == 211 || itemId == 212 || itemId == 213 || itemId == 214
                        || itemId == 539 || itemId == 540 || itemId == 541 || itemId == 542
                        || itemId == 873 || itemId == 874 || itemId == 875 || itemId == 876
                        || itemId == 877 || itemId == 878 || itemId == 879 || itemId == 880
                        || itemId == 881 || itemId == 882)) {
            modifier = 0;
        }
        // The modifier is a percentage added to 100, and a raise truncates: price 15 at +7 gives
        // 107*15/100 = 16.
        if (modifier > 0) {
            modifier += 100;
            return modifier * price / 100;
        }
        // A cut rounds up: price 55 at -10 gives (90*55+99)/100 = 5049/100 = 50, where the exact
        // value is 49.5.
        if (modifier < 0) {
            modifier += 100;
            return (modifier * price + 99) / 100;
        }
        return price;
    }

    /** 個数選択ボックスを描画する */
    private static void drawPurchaseComplete(Graphics g, int x, int y, int quantity) {
        // Draws the 172x136 quantity box in three bands: arrow, count field, arrow;
        // getTouchedArrow and isTouchOnConfirm test the same bands, so their offsets must match
        // these.
        drawFramedBox(g, x, y, 172, 136, UiUtil.panelColor);
        g.setColorRgb(0, 0, 0);
        g.fillRect(x + 46, y + 50, 62, 40);
        g.drawText("\u500b", x + 120, y + 60);

        // Both arrows come from the same cell of frame set 0; the top one goes through
        // drawImageTransformed with mode 2 and the bottom one is drawn as is.
        BitmapImage img = (BitmapImage) ResourceLoader.get(Game.frameSets[0].handle);
        Bounds src = Game.frameSets[0].cellAt(9000, 26);
        g.drawImageTransformed(img, x + 62, y + 16, src.srcX, src.srcY, src.width, src.height, 2);
        g.drawImageClip(img, x + 62, y + 94, src.srcX, src.srcY, src.width, src.height);

        g.setColor(-1);
        // The count is aligned about x+86, the box centre, inside the black field.
        g.drawTextAligned(Integer.toString(quantity), x + 86, y + 68, 18);
    }

    /** 取引結果の描画を行う */
    private void drawTradeResult(Graphics g, int x, int y, int itemId, int quantity) {
        String name;
        String action;
        // Buying names the item through Item.getDescription; selling uses sellItemName stored at
        // pick time.
        if (mode == 0) {
            name = Item.getDescription(itemId);
            action = "購入";
        } else {
            name = sellItemName;
            action = "売却";
        }

        // The 472x122 result panel; the currency row drawn at y+122 joins it directly below.
        drawFramedBox(g, x, y, 472, 122, Graphics.rgb(255, 255, 255));

        if (name != null) {
            g.setColorRgb(125, 255, 255);
            g.drawTextStyled(name, x + 236, y + 26, 2, 3, Graphics.rgb(0, 51, 153));
        }

        g.setColorRgb(0, 0, 0);
        String message = "を ^b" + quantity + "個^ " + action + "しました。";
        // The x offset centres the message about x+236 from its measured width less 36.
        ScriptRunner.drawText(g, message, x + 236 - (g.measureText(message) - 36) / 2, y + 74, 1);

        // The OK button and cursor sit 48 left of and 44 above the panel's bottom-right corner;
        // the cursor animates with animFrame.
        GameScene.player.drawOkButton(g, x + 472 - 48, y + 122 - 44);
        int[] arrow = new int[]{x + 472 - 48, y + 122 - 44};
        UiUtil.drawCursor(g, arrow[0], arrow[1], 0, animFrame, 9);

        String label;
        int currency;
        // Shop type 4 shows the shop point balance, every other type the zeny balance.
        if (shopType == 4) {
            currency = Game.state.stats.shopPoints;
            label = "所持ShopPoint";
        } else {
            currency = Game.state.stats.zeny;
            label = "所持金";
        }
        drawCurrencyRow(g, x, y + 122, label, currency);
    }

    /**
     * 枠付きの矩形を描画する
     *
     * @param g graphics オブジェクト
     * @param x 座標X
     * @param y 座標Y
     * @param w 幅
     * @param h 高さ
     * @param color 塗り色
     */
    private static void drawFramedBox(Graphics g, int x, int y, int w, int h, int color) {
        // The fill is inset by 2 on every side so the frame drawn afterwards stays visible around
        // it.
        UiUtil.fillPanel(g, x + 2, y + 2, w - 4, h - 4, color);
        UiUtil.drawFrame(g, x, y, w, h, 1);
    }

    /** 通貨行を描画する */
    private void drawCurrencyRow(Graphics g, int x, int y, String label, int value) {
        // The unit word depends only on shopType, so every row in one shop uses the same unit.
        String currencyUnit = shopType == 4 ? " Point" : " Zeny";

        drawFramedBox(g, x, y, 472, 70, Graphics.rgb(213, 255, 255));
        g.setColorRgb(125, 255, 255);
        g.drawTextStyled(label, x + 54, y + 35, 17, 3, Graphics.rgb(0, 0, 0));
        g.drawTextStyled(currencyUnit, x + 472 - 54, y + 35, 20, 3, Graphics.rgb(0, 0, 0));
        g.setColorRgb(0, 0, 0);
        // The value is right-aligned just left of the unit, moved by the unit's measured width, so
        // numbers of any length end against it while the label stays at x+54.
        g.drawTextAligned(Integer.toString(value), x + 472 - 54 - g.measureText(currencyUnit), y + 35, 20);
    }

    /** 売買確認ダイアログを描画する */
    private void drawConfirmDialog(Graphics g, int itemId, boolean equippedFlag, int quality,
            int qty, String message, int x, int y, int iconId) {
        // equippedFlag and quality only affect the display name; buying passes true and 0.
        String name = Item.getDisplayName(itemId, equippedFlag, quality);
        // Unit price depends on direction and shop: a type 4 buy uses getMagic, other buys
        // getAttack, and sells getDefense, matching the amounts update sends with requestBuy and
        // requestSell.
        int unitPrice = mode == 0
                ? (shopType == 4 ? Item.getMagic(itemId) : Item.getAttack(itemId))
                : Item.getDefense(itemId);
        // iconId is the percentage from getSelectedItemIcon, so the total shown equals what is
        // sent: a unit price of 100 at +10 for 3 items shows 110*3 = 330.
        int price = applyPriceModifier(itemId, unitPrice, iconId);

        // Four 70-pixel rows stack from y: name, prompt, total and current balance, ending at
        // y+280, where the quantity box or choice menu is drawn beneath.
        drawFramedBox(g, x, y, 472, 70, UiUtil.panelColor);
        if (name != null) {
            g.setColorRgb(125, 255, 255);
            g.drawTextStyled(name, x + 236, y + 35, 18, 3, Graphics.rgb(0, 51, 153));
        }

        drawFramedBox(g, x, y + 70, 472, 70, UiUtil.panelColor);
            g.setColorRgb(0, 0, 0);
            ScriptRunner.drawText(g, message, x + 236 - (g.measureText(message) - 36) / 2,
                y + 70 + 35 - Graphics.getFontHeight(0) / 2, 1);

        // The total row is labelled Total and uses the same unit word as the balance row.
        drawCurrencyRow(g, x, y + 70 + 70, "Total", price * qty);

        String label;
        int currency;
        if (shopType == 4) {
            currency = Game.state.stats.shopPoints;
            label = "所持ShopPoint";
        } else {
            currency = Game.state.stats.zeny;
            label = "所持金";
        }
        drawCurrencyRow(g, x, y + 70 + 70 + 70, label, currency);
    }

    /**
     * 確認ダイアログの決定ボタン領域へのタッチを判定する
     *
     * @param hasTouch タッチ検出フラグ
     * @param x        タッチX座標
     * @param y        タッチY座標
     * @return 決定ボタン領域ならtrue
     */
    private static boolean isTouchOnConfirm(boolean hasTouch, int x, int y) {
        // y0 works out to screenHeight/2 + 56, the same top as the quantity box drawn at
        // centerY-240+280+16; the confirm zone is the middle band 45 to 91 below it, so a height
        // of 800 gives 501 to 547.
        int screenWidth = GameView.getScreenWidth();
        int screenHeight = GameView.getScreenHeight();
        int boxWidth = 172;
        int boxHeight = 136;
        int x0 = (screenWidth / 2) - (boxWidth / 2);
        int y0 = (screenHeight / 2) - 240 + 280 + 16;
        return UiUtil.isTouchInRect(hasTouch, x, y, x0, y0 + 45, x0 + boxWidth,
                y0 + boxHeight - 45);
    }

    /** スキルによる価格補正値を取得する */
    private int getSelectedItemIcon() {
        // Returns the price percentage for applyPriceModifier from the current slot record's
        // upgrade levels; level n reads entry n-1 of the matching SkillTable array, so level 3
        // reads index 2.
        Unit2 unit = SyncWorker.currentSlotRecord();
        if (mode == 0) {
            // Buying outside shop types 1 to 3, shop point shops included, gets no modifier.
            if (shopType != 1 && shopType != 2 && shopType != 3) return 0;
            int level = unit.getUpgradeLevel(701);
            if (level > 0) return SkillTable.xpOffsets[level - 1];
            // Level 701 takes priority; 672 is read only when 701 is at level 0.
            level = unit.getUpgradeLevel(672);
            if (level > 0) return SkillTable.speedOffsets[level - 1];
        } else if (mode == 1) {
            // Selling reads level 702 in every shop type.
            int level = unit.getUpgradeLevel(702);
            if (level > 0) return SkillTable.critRates[level - 1];
        }
        return 0;
    }

    /**
     * 購入の可否チェック
     *
     * @param itemId  アイテムID
     * @param quantity 購入数量
     * @param iconId   価格補正値
     * @return 1=可能 / その他=エラーコード
     */
    private int checkPurchase(int itemId, int quantity, int iconId) {
        // Returns 1 or the first failing code in this order: -1 for bad input, -2 zeny, -3 shop
        // points, -4 weight and -5 item count; buy step 4 draws a message for each code.
        Unit2 unit = SyncWorker.currentSlotRecord();
        if (unit == null) {
            return -1;
        }
        if (itemId == 0) {
            return -1;
        }
        if (this.quantity <= 0) {
            return -1;
        }

        // Only the zeny price gets the modifier; the shop point cost is the plain getMagic value
        // times the quantity, and both balances are checked whatever the shop type.
        int gil = applyPriceModifier(itemId, Item.getAttack(itemId), iconId) * quantity;
        int sp = Item.getMagic(itemId) * quantity;
        if (Game.state.stats.zeny < gil) {
            return -2;
        }
        if (Game.state.stats.shopPoints < sp) {
            return -3;
        }
        // getIconIndex is used as the per-unit weight: with weight 40, a maximum of 100 and a unit
        // of 7, 8 items fit (96) and 9 fail (103).
        int weightUnit = Item.getIconIndex(itemId);
        if (unit.getMaxWeight() < unit.getWeight() + weightUnit * quantity) {
            return -4;
        }
        // Non-stackable items take one inventory entry each, with 100 entries in total.
        if (!Item.isStackable(itemId)) {
            if (100 < Game.state.countInventory() + quantity) {
                return -5;
            }
        } else {
            // A stackable item needs a new entry only when none are held, and an existing stack
            // may grow to 999.
            int current = GameState.countItems(itemId);
            if (current <= 0 && 100 <= Game.state.countInventory()) {
                return -5;
            }
            if (999 < current + quantity) {
                return -5;
            }
        }
        return 1;
    }

    /** 個数選択ボックスの増減領域へのタッチを判定する (1=増, -1=減, 0=なし) */
    private static int getTouchedArrow(boolean hasTouch, int x, int y) {
        // The top band, 0 to 45 within the box, returns 1 and the bottom band, 90 to 136, returns
        // -1; touches in the middle return 0 and are left to isTouchOnConfirm.
        int screenWidth = GameView.getScreenWidth();
        int screenHeight = GameView.getScreenHeight();
        int boxWidth = 172;
        int boxHeight = 136;
        int x0 = (screenWidth / 2) - (boxWidth / 2);
        int y0 = (screenHeight / 2) - 240 + 280 + 16;
        if (UiUtil.isTouchInRect(hasTouch, x, y, x0, y0, x0 + boxWidth, y0 + 45)) {
            return 1;
        }
        return UiUtil.isTouchInRect(hasTouch, x, y, x0, y0 + 90, x0 + boxWidth, y0 + boxHeight) ? -1 : 0;
    }

    /** 確認ダイアログの選択肢へのタッチを判定する */
    private static int getTouchedCategory(boolean hasTouch, int x, int y) {
        int screenWidth = GameView.getScreenWidth();
        int screenHeight = GameView.getScreenHeight();
        // The menu is centred on screen at screenHeight/2 + 108, the same point drawChoiceMenu
        // uses at y0+280+68; update treats a negative result as a miss.
        int x0 = screenWidth / 2;
        int y0 = (screenHeight / 2) - 240 + 280 + 68;
        return UiUtil.hitChoiceList(hasTouch, x, y, UiUtil.choiceButtons.length, UiUtil.choiceButtons, x0, y0);
    }

    /** 商品一覧画面を描画する */
    private void drawShopList(Graphics g) {
        // Lays out the buy list in a 472x480 box centred on screen: title bar, optional tabs,
        // preview panel at listY, item list at detailY and balance at statusY; update step 1
        // repeats the listY arithmetic for the page arrows, so both must change together.
        int screenWidth = GameView.getScreenWidth();
        int screenHeight = GameView.getScreenHeight();
        int boxWidth = 472;
        int boxHeight = 480;
        int x0 = (screenWidth / 2) - (boxWidth / 2);
        int y0 = (screenHeight / 2) - (boxHeight / 2);
        // Shop type 4 has no title bar, so its tabs start at the top of the box.
        int titleY = shopType == 4 ? y0 : y0 + 48;
        int listY = 0;
        int detailY = 0;
        int statusY = 0;

        String[] categoryNames = this.categoryNames;
        int lineHeight = 36;
        if (categoryCount > 0) {
            listY = titleY + lineHeight;
        } else if (shopType == 4) {
            listY = 48;
        } else {
            listY = y0 + 48;
        }

        // With a screen height of 800, shop type 1 and tabs: y0 160, titleY 208, listY 244,
        // detailY 438, statusY 558.
        detailY = listY + 134 + 60;
        // Without tabs, or in shop type 4, the balance sits 40 lower.
        statusY = shopType == 4 || categoryCount <= 0 ? detailY + 160 : detailY + 120;

        int currency = shopType == 4 ? Game.state.stats.shopPoints : Game.state.stats.zeny;

        if (shopType != 4) {
            int shownPage = page + 1;
            // Only shop types 1 and 2 have preview pages, so only they show the page counter,
            // numbered from 1.
            if (shopType == 1 || shopType == 2) {
                UiUtil.drawTitleBar(g, x0 + 2, y0, boxWidth - 4, title + " (" + shownPage + "/" + pageCount + ")");
            } else {
                UiUtil.drawTitleBar(g, x0 + 2, y0, boxWidth - 4, title);
            }
        }

        if (categoryCount > 0) {
            UiUtil.drawTabs(g, x0, titleY, categoryNames, categoryCount, categoryIndex);
        }

        UiUtil.drawMoney(g, x0, statusY, currency, shopType == 4);

        // dateType and listType are passed straight to drawItemList; since drawShopList is drawn
        // only when buying, dateType is 4 for shop type 4 and 2 otherwise.
        int dateType = shopType == 4 ? 4 : (mode == 0 ? 2 : 1);
        int[] list;
        int listCount;
        int listType;

        if (categoryCount > 0) {
            list = categoryItems[categoryIndex];
            listCount = categoryItemCounts[categoryIndex];
            listType = shopType == 4 ? 4 : 3;
        } else {
            list = itemIds;
            listCount = itemCount;
            listType = 4;
        }

        // The same modifier as the confirm dialog, so listed prices match the total shown later.
        int iconId = getSelectedItemIcon();
        UiUtil.drawItemList(g, x0 + (boxWidth / 2), detailY, selectedIndex, scrollTop, 2, 0, null,
                list, listType, listCount, dateType, iconId);

        // selectedIndex indexes the active list directly, so a stale index after a category switch
        // throws here; an empty list previews id 0.
        int previewItem = listCount > 0 ? list[selectedIndex] : 0;
        int detailCenter = x0 + (boxWidth / 2);
        int currentY = listY;
        // Page 0 shows status, page 1 equipment info for equipment or a placeholder otherwise,
        // page 2 the detail of the item returned by getItem(100, true).
        if (shopType == 1 || shopType == 2) {
            Item eq = Game.state.getItem(100, true);
            if (page == 0) {
                UiUtil.drawStatusInfo(g, detailCenter, currentY, 4, 100);
            } else if (page == 1) {
                if (Item.isEquipment(previewItem)) {
                    UiUtil.drawEquipInfo(g, detailCenter, currentY, true, false, false, true,
                            !eq.canUse());
                } else {
                    UiUtil.drawNoEquipInfo(g, detailCenter, currentY);
                }
            } else {
                UiUtil.drawItemDetail(g, detailCenter, currentY, eq);
            }
            // The arrows sit 212 left and 168 right of the panel centre, 22 above listY; update
            // computes the same positions for switchPage.
            int[] arrow = new int[]{detailCenter, currentY};
            int[] arrowX = new int[]{
                    arrow[0] - (152 + 60),
                    arrow[0] + (152 + 16),
                    arrow[1] - 22
            };
            // Advances once per drawn frame in these shop types and wraps at 8.
            animFrame++;
            if (animFrame >= 8) animFrame -= 8;
            UiUtil.drawArrows(g, arrowX[0], arrowX[1], arrowX[2], animFrame);
        } else {
            // Other shop types show a single info panel for the previewed item.
            UiUtil.drawItemInfo(g, detailCenter, currentY, previewItem, true, 0);
        }
    }

    /** 売却画面の背景を描画する */
    private void drawBackdrop(Graphics g) {
        // Sell mode uses the player's item picker as its background, passing the sell modifier
        // from getSelectedItemIcon.
        int iconId = getSelectedItemIcon();
        GameScene.player.drawItemPicker(g, true, 1, iconId);
    }

    /**
     * フレーム更新処理
     * 現在のシーン状態に応じた処理を行う
     *
     * @param input 入力情報
     * @return 0=継続、1=戻る、2=ゲームに戻る
     */
    @Override
    public final int update(ObjectFlags input) {
        // Buy mode: each case handles one step and returns 0 unless the scene should close.
        if (mode == 0) {
            switch (step) {
                case 0:
                    // The wait message is reissued every frame while the catalogue is loading.
                    MenuButtons.setLabels("", "");
                    MessageBox.showOne("しばらくお待ちください。");
                    if (phase == 0) {
                        // The request is sent once; phase 1 then holds here until setPhase moves
                        // it on.
                        GameScene.game.requestShopList(subMode);
                        phase = 1;
                    } else if (phase == 1) {
                        return 0;
                    } else if (phase == 2) {
                        // Preview shops pass the first selected item to Game.state.setMode before
                        // the first list frame; the guard skips this when the list or the current
                        // tab is empty.
                        if (itemCount > 0 && (shopType == 1 || shopType == 2)
                                && (categoryCount <= 0 || categoryItemCounts[categoryIndex] > 0)) {
                            int[] list = categoryCount > 0 ? categoryItems[categoryIndex] : itemIds;
                            int previewEntry = list[selectedIndex];
                            Game.state.setMode(previewEntry);
                            UiUtil.resetPreview();
                        }
                        step = 1;
                    } else {
                        // Any phase other than 0 to 2 closes the scene with return 1.
                        return 1;
                    }
                    return 0;
                case 1: {
                    boolean canHandleInput = false;
                    boolean isHeld = false;
                    boolean released = false;
                    int pressX = 0;
                    int pressY = 0;
                    // input.active is used to select rows, tabs and pages, and input.hidden to
                    // confirm or press buttons; a null input leaves both false with coordinates 0.
                    if (input != null) {
                        canHandleInput = input.active;
                        isHeld = input.hidden;
                        released = input.active;
                        pressX = input.priority;
                        pressY = input.zOrder;
                    }
                    MenuButtons.setLabels("戻る", "ｹﾞｰﾑ戻");
                    // Both tab branches show the same hint, and shop type 4 without tabs shows an
                    // empty message.
                    if (categoryCount > 0) {
                        if (shopType == 4) {
                            MessageBox.showOne("ﾀﾌﾞ:種別切替");
                        } else {
                            MessageBox.showOne("ﾀﾌﾞ:種別切替");
                        }
                    } else {
                        if (shopType == 4) {
                            MessageBox.showOne("");
                        } else {
                            MessageBox.showOne("購入したいアイテムを選択してください。");
                        }
                    }

                    int[] list;
                    int listCount;
                    if (categoryCount > 0) {
                        list = categoryItems[categoryIndex];
                        listCount = categoryItemCounts[categoryIndex];
                    } else {
                        list = itemIds;
                        listCount = itemCount;
                    }

                    int selectBefore = selectedIndex;
                    boolean confirmed = false;
                    boolean categoryChanged = false;

                    // scrollList works on the shared two-element UiUtil.scrollPair, so scrollTop
                    // and selectedIndex are copied in and copied back only when it reports a
                    // change, and then no touch is handled this frame.
                    UiUtil.scrollPair[0] = scrollTop;
                    UiUtil.scrollPair[1] = selectedIndex;
                    if (GameScene.player.scrollList(UiUtil.scrollPair, listCount, 2)) {
                        scrollTop = UiUtil.scrollPair[0];
                        selectedIndex = UiUtil.scrollPair[1];
                    } else if (isHeld) {
                        if (inputArmed) {
                            int hitIndex = UiUtil.hitListRow(isHeld, pressX, pressY, scrollTop, listCount, 2);
                            if (hitIndex >= 0 && hitIndex == selectedIndex) {
                                confirmed = true;
                            }
                        } else {
                            inputArmed = true;
                        }
                    } else if (released) {
                        int hitIndex = UiUtil.hitListRow(released, pressX, pressY, scrollTop, listCount, 2);
                        if (hitIndex >= 0) {
                            // Sound 4 plays only when the highlighted row actually changes.
                            if (selectedIndex != hitIndex) {
                                selectedIndex = hitIndex;
                                inputArmed = false;
                                Game.playSound(4);
                            }
                        }
                    }

                    // The selected id goes to Game.state.setMode every frame the list is
                    // non-empty.
                    if (listCount > 0) Game.state.setMode(list[selectedIndex]);

                    // Page arrows exist only for shop types 1 and 2; any selection change resets
                    // the preview.
                    if (shopType == 1 || shopType == 2) {
                        if (selectBefore != selectedIndex) {
                            UiUtil.resetPreview();
                        }
                        int screenWidth = GameView.getScreenWidth();
                        int screenHeight = GameView.getScreenHeight();
                        int boxWidth = 472;
                        int boxHeight = 480;
                        int x0 = (screenWidth / 2) - (boxWidth / 2);
                        int y0 = (screenHeight / 2) - (boxHeight / 2);
                        int titleY = shopType == 4 ? y0 : y0 + 48;
                        int listY;
                        if (categoryCount > 0) {
                            listY = titleY + 36;
                        } else if (shopType == 4) {
                            listY = 48;
                        } else {
                            listY = y0 + 48;
                        }
                        int centerX = x0 + (boxWidth / 2);
                        int[] buttons = new int[]{centerX, listY};
                        int[] arrowX = new int[]{
                                buttons[0] - (152 + 60),
                                buttons[0] + (152 + 16),
                                buttons[1] - 22
                        };
                        // switchPage gets arrow positions from drawShopList's formula and returns
                        // the page to show.
                        page = GameScene.player.switchPage(canHandleInput, pressX, pressY, page, pageCount, arrowX);
                    }

                    // The tab change takes effect now, but the row reset below runs only when no
                    // confirm or button press came first in the same frame.
                    if (categoryCount > 0) {
                        int beforeCat = categoryIndex;
                        categoryIndex = UiUtil.pickTab(canHandleInput, pressX, pressY, categoryIndex, categoryCount, 2);
                        if (beforeCat != categoryIndex) {
                            categoryChanged = true;
                        }
                    }

                        // Confirming starts at quantity 1: a non-stackable item goes straight to
                        // yes/no with the cancel choice highlighted, a stackable one to the
                        // quantity step, and a failed check shows its code at step 4.
                        if (confirmed) {
                            Game.playSound(1);
                        itemId = list[selectedIndex];
                        quantity = 1;
                        int iconId = getSelectedItemIcon();
                        int result = checkPurchase(itemId, quantity, iconId);
                        if (result == 1) {
                            if (!Item.isStackable(itemId)) {
                                    choiceListIndex = 1;
                                step = 3;
                            } else {
                                step = 2;
                            }
                        } else {
                            buyResult = result;
                            step = 4;
                        }
                        } else if (MenuButtons.hitTestButton(isHeld, pressX, pressY, 0, Game.getViewOffset())
                            || MenuButtons.hitTestButton(isHeld, pressX, pressY, 1, Game.getViewOffset())) {
                        // Button 1 returns 2 to go back to the game; button 0 returns 1 to leave
                        // the shop.
                        Game.playSound(2);
                        return MenuButtons.hitTestButton(isHeld, pressX, pressY, 1, Game.getViewOffset()) ? 2 : 1;
                    } else if (categoryChanged) {
                        if (categoryCount > 0) {
                            Game.playSound(4);
                            // Starting the new tab at row 0 keeps selectedIndex within that tab's
                            // list.
                            selectedIndex = 0;
                            scrollTop = 0;
                            if (shopType == 1 || shopType == 2) {
                                UiUtil.resetPreview();
                                page = 0;
                            }
                        }
                    }
                    return 0;
                }
                case 2: {
                    boolean canHandleInput = false;
                    boolean isHeld = false;
                    int pressX = 0;
                    int pressY = 0;
                    if (input != null) {
                        canHandleInput = input.active;
                        isHeld = input.hidden;
                        pressX = input.priority;
                        pressY = input.zOrder;
                    }

                    MenuButtons.setLabels("戻る", "ｹﾞｰﾑ戻");

                    MessageBox.showOne("購入する個数を選択してください。");

                    // Up tries one more and wraps to 1 when checkPurchase refuses it.
                    if (getTouchedArrow(canHandleInput, pressX, pressY) > 0) {
                        int iconId = getSelectedItemIcon();
                        if (checkPurchase(itemId, quantity + 1, iconId) == 1) {
                            quantity++;
                        } else {
                            quantity = 1;
                        }
                        Game.playSound(4);
                    } else if (getTouchedArrow(canHandleInput, pressX, pressY) < 0) {
                        // Down from 1 wraps to the largest amount that can be bought, climbing
                        // while checkPurchase allows, up to 999: with 1000 zeny and a price of 300
                        // it stops at 3.
                        if (1 >= quantity) {
                            for (int i = 0; i < 999 && 999 > quantity; i++) {
                                int iconId = getSelectedItemIcon();
                                if (checkPurchase(itemId, quantity + 1, iconId) == 1) {
                                    quantity++;
                                } else {
                                    break;
                                }
                            }
                        } else {
                            quantity--;
                        }
                        Game.playSound(4);
                    } else if (MenuButtons.hitTestButton(isHeld, pressX, pressY, 0, Game.getViewOffset())) {
                        Game.playSound(2);
                        step = 1;
                    } else if (MenuButtons.hitTestButton(isHeld, pressX, pressY, 1, Game.getViewOffset())) {
                        Game.playSound(2);
                        return 2;
                    } else if (isTouchOnConfirm(isHeld, pressX, pressY)) {
                        choiceListIndex = 1;
                        Game.playSound(1);
                        step = 3;
                    }
                    return 0;
                }
                case 3: {
                    boolean isHeld = false;
                    boolean canHandleInput = false;
                    int pressX = 0;
                    int pressY = 0;
                    boolean dismissed = false;
                    if (input != null) {
                        isHeld = input.hidden;
                        canHandleInput = input.active;
                        pressX = input.priority;
                        pressY = input.zOrder;
                    }
                    MenuButtons.setLabels("戻る", "ｹﾞｰﾑ戻");
                    MessageBox.clear();
                    // Cleared every frame and set only when an active touch picks a choice.
                    touchSelected = false;

                    boolean confirmed = false;
                    // Same two-tap rule as the list: an active touch highlights a choice, and an
                    // input.hidden event on the highlighted choice confirms it.
                    if (isHeld) {
                        int hitIndex = getTouchedCategory(isHeld, pressX, pressY);
                        if (hitIndex >= 0) {
                            confirmed = hitIndex == choiceListIndex;
                        }
                    } else if (canHandleInput) {
                        int hitIndex = getTouchedCategory(canHandleInput, pressX, pressY);
                        if (hitIndex >= 0) {
                            choiceListIndex = hitIndex;
                            touchSelected = true;
                        }
                    }

                    if (MenuButtons.hitTestButton(isHeld, pressX, pressY, 0, Game.getViewOffset())) {
                        Game.playSound(2);
                        dismissed = true;
                    } else if (MenuButtons.hitTestButton(isHeld, pressX, pressY, 1, Game.getViewOffset())) {
                        Game.playSound(2);
                        return 2;
                    } else if (confirmed) {
                        // Choice 0 runs checkPurchase again, since balances or inventory may have
                        // changed, and sends amounts computed with the same formula used for
                        // display.
                        if (choiceListIndex == 0) {
                            Game.playSound(1);
                            int iconId = getSelectedItemIcon();
                            int result = checkPurchase(itemId, quantity, iconId);
                            if (result == 1) {
                                int gil = applyPriceModifier(itemId, Item.getAttack(itemId), iconId) * quantity;
                                int sp = Item.getMagic(itemId) * quantity;
                                GameScene.game.requestBuy(itemId, quantity, gil, sp);
                                // 0 marks the request as pending; step 4 waits until setBuyResult
                                // replaces it.
                                result = 0;
                            }
                            buyResult = result;
                            step = 4;
                        } else {
                            Game.playSound(2);
                            dismissed = true;
                        }
                    }

                    // Cancelling returns to where the user came from: the list for non-stackable
                    // items, the quantity step otherwise.
                    if (dismissed) {
                        if (!Item.isStackable(itemId)) {
                            step = 1;
                        } else {
                            step = 2;
                        }
                    }
                    return 0;
                }
                case 4: {
                    boolean canHandleInput = false;
                    int pressX = 0;
                    int pressY = 0;
                    if (input != null) {
                        // Only input.hidden is read here, as the touch flag for dismissing the
                        // result.
                        canHandleInput = input.hidden;
                        pressX = input.priority;
                        pressY = input.zOrder;
                    }
                    boolean dismissed = false;
                    int screenWidth = GameView.getScreenWidth();
                    int screenHeight = GameView.getScreenHeight();
                    // While pending, the soft buttons are blanked and touches are ignored; once a
                    // code arrives, a tap anywhere returns to the list.
                    if (buyResult == 0) {
                        MenuButtons.setLabels("", "");
                        MessageBox.clear();
                    } else {
                        MenuButtons.setLabels("戻る", "ｹﾞｰﾑ戻");
                        MessageBox.clear();
                        if (UiUtil.isTouchInRect(canHandleInput, pressX, pressY, 0, 0, screenWidth, screenHeight)) {
                            dismissed = true;
                            Game.playSound(1);
                        }
                    }
                    if (dismissed) {
                        step = 1;
                    }
                    return 0;
                }
                default:
                    return 0;
            }
        }

        if (mode == 1) {
            switch (step) {
                case 0:
                    // Refreshes the inventory and clears any earlier pick, then shows the picker
                    // from the next frame.
                    MenuButtons.setLabels("", "");
                    MessageBox.showOne("しばらくお待ちください。");
                    GameScene.player.refreshInventory();
                    UiUtil.itemPicked = false;
                    step = 1;
                    return 0;
                case 1: {
                    boolean isHeld = false;
                    int pressX = 0;
                    int pressY = 0;
                    if (input != null) {
                        isHeld = input.hidden;
                        pressX = input.priority;
                        pressY = input.zOrder;
                    }
                    MenuButtons.setLabels("戻る", "ｹﾞｰﾑ戻");

                    // UiUtil.itemPicked marks a pick from the player's item picker; every path
                    // that leaves the pick unused clears it so the picker works again.
                    if (UiUtil.itemPicked) {
                        int slotId = GameScene.player.getPickedSlot();
                        Item item = Game.state.getItem(slotId);
                        if (item == null) { UiUtil.itemPicked = false; return 0; }
                        // Empty slots are ignored, and the selection is cleared.
                        if (item.getAttackValue() <= 0) { UiUtil.itemPicked = false; return 0; }

                        Game.playSound(1);
                        sellItemId = slotId;
                        sellItemName = item.getDisplayNameInstance();
                        sellQuantity = 1;

                        // Selling branches like buying: non-stackable items go to yes/no with
                        // cancel highlighted, stackable ones to the quantity step, and a refused
                        // item to step 4.
                        int result = checkSellable(sellItemId, sellQuantity);
                        if (result == 1) {
                            if (!Item.isStackable(item.getItemId())) {
                                choiceListIndex = 1;
                                step = 3;
                            } else {
                                step = 2;
                            }
                        } else {
                            sellResult = result;
                            step = 4;
                        }
                    } else {
                        // The buttons are tested before updateItemPicker, so a press that leaves
                        // the scene is not also passed to the picker.
                        if (MenuButtons.hitTestButton(isHeld, pressX, pressY, 0, Game.getViewOffset())
                                || MenuButtons.hitTestButton(isHeld, pressX, pressY, 1, Game.getViewOffset())) {
                            Game.playSound(2);
                            return MenuButtons.hitTestButton(isHeld, pressX, pressY, 1, Game.getViewOffset()) ? 2 : 1;
                        }
                        GameScene.player.updateItemPicker(input);
                    }
                    return 0;
                }
                case 2: {
                    boolean canHandleInput = false;
                    boolean isHeld = false;
                    int pressX = 0;
                    int pressY = 0;
                    if (input != null) {
                        canHandleInput = input.active;
                        isHeld = input.hidden;
                        pressX = input.priority;
                        pressY = input.zOrder;
                    }

                    MenuButtons.setLabels("戻る", "ｹﾞｰﾑ戻");

                    MessageBox.showOne("売却する個数を選択してください。");

                    if (getTouchedArrow(canHandleInput, pressX, pressY) > 0) {
                        // Up wraps to 1 when checkSellable refuses more than is held.
                        if (checkSellable(sellItemId, sellQuantity + 1) == 1) {
                            sellQuantity++;
                        } else {
                            sellQuantity = 1;
                        }
                        Game.playSound(4);
                    } else if (getTouchedArrow(canHandleInput, pressX, pressY) < 0) {
                        // Down from 1 wraps to the whole held amount, such as 12 for a stack of
                        // 12.
                        if (1 < sellQuantity) {
                            sellQuantity--;
                        } else {
                            sellQuantity = Game.state.getItem(sellItemId).getAttackValue();
                        }
                        Game.playSound(4);
                    } else if (MenuButtons.hitTestButton(isHeld, pressX, pressY, 0, Game.getViewOffset())) {
                        Game.playSound(2);
                        // Back clears the pick so step 1 shows the picker again.
                        UiUtil.itemPicked = false;
                        step = 1;
                    } else if (MenuButtons.hitTestButton(isHeld, pressX, pressY, 1, Game.getViewOffset())) {
                        Game.playSound(2);
                        return 2;
                    } else if (isTouchOnConfirm(isHeld, pressX, pressY)) {
                        Game.playSound(1);
                        choiceListIndex = 1;
                        step = 3;
                    }
                    return 0;
                }
                case 3: {
                    boolean isHeld = false;
                    boolean canHandleInput = false;
                    int pressX = 0;
                    int pressY = 0;
                    boolean dismissed = false;
                    if (input != null) {
                        isHeld = input.hidden;
                        canHandleInput = input.active;
                        pressX = input.priority;
                        pressY = input.zOrder;
                    }
                    MenuButtons.setLabels("戻る", "ｹﾞｰﾑ戻");
                    MessageBox.clear();
                    touchSelected = false;

                    boolean confirmed = false;
                    // Same two-tap rule as buying: an active touch highlights, an input.hidden
                    // event on the highlighted choice confirms.
                    if (isHeld) {
                        int hitIndex = getTouchedCategory(isHeld, pressX, pressY);
                        if (hitIndex >= 0) {
                            confirmed = hitIndex == choiceListIndex;
                        }
                    } else if (canHandleInput) {
                        int hitIndex = getTouchedCategory(canHandleInput, pressX, pressY);
                        if (hitIndex >= 0) {
                            choiceListIndex = hitIndex;
                            touchSelected = true;
                        }
                    }

                    if (MenuButtons.hitTestButton(isHeld, pressX, pressY, 0, Game.getViewOffset())) {
                        Game.playSound(2);
                        dismissed = true;
                    } else if (MenuButtons.hitTestButton(isHeld, pressX, pressY, 1, Game.getViewOffset())) {
                        Game.playSound(2);
                        return 2;
                    } else if (confirmed) {
                        // Choice 0 re-reads the slot and runs checkSellable again before sending;
                        // a slot that no longer exists gives -1.
                        if (choiceListIndex == 0) {
                            Game.playSound(1);
                            Item backupItem = Game.state.getItem(sellItemId);
                            if (backupItem != null) {
                                int iconId = getSelectedItemIcon();
                                int result = checkSellable(sellItemId, sellQuantity);
                                if (result == 1) {
                                    Item sellItem = Game.state.getItem(sellItemId);
                                    // The sale value is the item's getDefense with the sell
                                    // modifier, times the quantity, matching the total
                                    // drawConfirmDialog showed.
                                    int gil = applyPriceModifier(sellItem.getItemId(), Item.getDefense(sellItem.getItemId()), iconId) * sellQuantity;
                                    GameScene.game.requestSell(sellItemId, sellQuantity, gil);
                                    // 0 marks the sale as pending until setSellResult replaces it.
                                    result = 0;
                                }
                                sellResult = result;
                            } else {
                                sellResult = -1;
                            }
                            step = 4;
                        } else {
                            Game.playSound(2);
                            dismissed = true;
                        }
                    }

                    // Cancelling sends non-stackable items back to the picker with the pick
                    // cleared and stackable ones back to the quantity step; the slot is looked up
                    // again for this.
                    if (dismissed) {
                        Item backupItem = Game.state.getItem(sellItemId);
                        if (!Item.isStackable(backupItem.getItemId())) {
                            UiUtil.itemPicked = false;
                            step = 1;
                        } else {
                            step = 2;
                        }
                    }
                    return 0;
                }
                case 4: {
                    boolean canHandleInput = false;
                    int pressX = 0;
                    int pressY = 0;
                    if (input != null) {
                        canHandleInput = input.hidden;
                        pressX = input.priority;
                        pressY = input.zOrder;
                    }
                    int screenWidth = GameView.getScreenWidth();
                    int screenHeight = GameView.getScreenHeight();
                    // A pending sale ignores touches; once a code arrives, a tap refreshes the
                    // inventory, clears the pick and returns to the picker.
                    if (sellResult == 0) {
                        MenuButtons.setLabels("", "");
                        MessageBox.clear();
                    } else {
                        MenuButtons.setLabels("戻る", "ｹﾞｰﾑ戻");
                        MessageBox.clear();
                        if (UiUtil.isTouchInRect(canHandleInput, pressX, pressY, 0, 0, screenWidth, screenHeight)) {
                            Game.playSound(1);
                            GameScene.player.refreshInventory();
                            UiUtil.itemPicked = false;
                            step = 1;
                        }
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
     * 画面終了処理
     */
    @Override
    public final void onExit() {
        // subMode 1 restarts the map's BGM on exit; inventoryMode is reset to 0 in both modes.
        if (subMode == 1) {
            Game.playBgm(GameScene.map.bgmId);
        }
        GameScene.player.inventoryMode = 0;
    }

    /**
     * 画面を描画する
     * シーン状態に応じた描画処理を行う
     *
     * @param g graphics オブジェクト
     */
    @Override
    public final void draw(Graphics g) {
        // Mirrors update step for step; the overlay steps draw the list or picker first, then
        // cover the screen with a fill before their dialog.
        if (mode == 0) {
            switch (step) {
                case 0: {
                    int screenWidth = GameView.getScreenWidth();
                    int screenHeight = GameView.getScreenHeight();
                    String[] message = {"ショップ情報を取得中です", "しばらくお待ちください"};
                    GameScene.player.drawMessage(g, screenWidth / 2, screenHeight / 2, message, false, 0, false, 0);
                    return;
                }
                case 1:
                    drawShopList(g);
                    return;
                case 2: {
                    int screenWidth = GameView.getScreenWidth();
                    int screenHeight = GameView.getScreenHeight();
                    int centerX = screenWidth / 2;
                    int centerY = screenHeight / 2;
                    drawShopList(g);
                    g.setColorArgb(0, 0, 0, 128);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    int boxWidth = 472;
                    int boxHeight = 480;
                    int x0 = centerX - (boxWidth / 2);
                    int y0 = centerY - (boxHeight / 2);
                    int iconId = getSelectedItemIcon();
                    // The quantity box at y0+296 must stay at the offsets getTouchedArrow and
                    // isTouchOnConfirm use.
                    drawConfirmDialog(g, itemId, true, 0, quantity,
                            "このアイテムを ^b何個^ 購入しますか？", x0, y0, iconId);
                    drawPurchaseComplete(g, centerX - (172 / 2), y0 + 280 + 16, quantity);
                    return;
                }
                case 3: {
                    int screenWidth = GameView.getScreenWidth();
                    int screenHeight = GameView.getScreenHeight();
                    int centerX = screenWidth / 2;
                    int centerY = screenHeight / 2;
                    drawShopList(g);
                    g.setColorArgb(0, 0, 0, 128);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    int boxWidth = 472;
                    int boxHeight = 480;
                    int x0 = centerX - (boxWidth / 2);
                    int y0 = centerY - (boxHeight / 2);
                    int iconId = getSelectedItemIcon();
                    int totalQuantity = quantity;
                    // The prompt now includes the chosen count, and the choice menu at y0+348
                    // matches getTouchedCategory.
                    drawConfirmDialog(g, itemId, true, 0, totalQuantity,
                            "このアイテムを ^b" + totalQuantity + "個^ 購入しますか？", x0, y0, iconId);
                    UiUtil.drawChoiceMenu(g, centerX, y0 + 280 + 68,
                            choiceListIndex, null, null, 0, touchSelected);
                    return;
                }
                case 4: {
                    int screenWidth = GameView.getScreenWidth();
                    int screenHeight = GameView.getScreenHeight();
                    int centerX = screenWidth / 2;
                    int centerY = screenHeight / 2;
                    drawShopList(g);
                    g.setColorArgb(0, 0, 0, 128);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    // Codes map to screens: 0 pending, 1 the result panel, -2 zeny, -3 shop
                    // points, -4 and -5 the same limit message, and any other code a generic
                    // failure.
                    if (buyResult == 0) {
                        String[] message = {"購入処理中", "しばらくお待ちください"};
                        GameScene.player.drawMessage(g, centerX, centerY, message, false, 0, false, 0);
                        return;
                    } else if (buyResult == 1) {
                        // The result panel is placed 96 above the screen centre, with its balance
                        // row following below it.
                        drawTradeResult(g, centerX - (472 / 2), centerY - 96,
                                itemId, quantity);
                        return;
                    } else if (buyResult == -2) {
                        String[] message = {"Zeny が不足しています。"};
                        GameScene.player.drawMessage(g, centerX, centerY, message, false, 0, true, 1);
                        return;
                    } else if (buyResult == -3) {
                        String[] message = {"ShopPoint が不足しています。"};
                        GameScene.player.drawMessage(g, centerX, centerY, message, false, 0, true, 1);
                        return;
                    } else if (buyResult == -4) {
                        String[] message = {"所持数制限・もしくは重量を", "オーバーしています。"};
                        GameScene.player.drawMessage(g, centerX, centerY, message, false, 0, true, 1);
                        return;
                    } else if (buyResult == -5) {
                        String[] message = {"所持数制限・もしくは重量を", "オーバーしています。"};
                        GameScene.player.drawMessage(g, centerX, centerY, message, false, 0, true, 1);
                        return;
                    } else {
                        String[] message = {"購入処理失敗"};
                        GameScene.player.drawMessage(g, centerX, centerY, message, false, 0, true, 1);
                        return;
                    }
                }
                default:
                    return;
            }
        }

        // Sell mode, drawn over the item picker from drawBackdrop.
        if (mode == 1) {
            switch (step) {
                case 0: {
                    int screenWidth = GameView.getScreenWidth();
                    int screenHeight = GameView.getScreenHeight();
                    String[] message = {"しばらくお待ちください"};
                    GameScene.player.drawMessage(g, screenWidth / 2, screenHeight / 2, message, false, 0, false, 0);
                    return;
                }
                case 1:
                    drawBackdrop(g);
                    return;
                case 2: {
                    int screenWidth = GameView.getScreenWidth();
                    int screenHeight = GameView.getScreenHeight();
                    int centerX = screenWidth / 2;
                    int centerY = screenHeight / 2;
                    drawBackdrop(g);
                    g.setColorArgb(0, 0, 0, 128);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    int boxWidth = 472;
                    int boxHeight = 480;
                    int x0 = centerX - (boxWidth / 2);
                    int y0 = centerY - (boxHeight / 2);
                    // The dialog is drawn only if the slot still resolves to an item; the quantity
                    // box is drawn either way.
                    Item sellItem = Game.state.getItem(sellItemId);
                    if (sellItem != null) {
                        int iconId = getSelectedItemIcon();
                        drawConfirmDialog(g, sellItem.getItemId(), sellItem.canUse(), sellItem.getQuality(),
                                sellQuantity, "このアイテムを ^b何個^ 売却しますか？", x0, y0, iconId);
                    }
                    drawPurchaseComplete(g, centerX - (172 / 2), y0 + 280 + 16, sellQuantity);
                    return;
                }
                case 3: {
                    int screenWidth = GameView.getScreenWidth();
                    int screenHeight = GameView.getScreenHeight();
                    int centerX = screenWidth / 2;
                    int centerY = screenHeight / 2;
                    drawBackdrop(g);
                    g.setColorArgb(0, 0, 0, 128);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    int boxWidth = 472;
                    int boxHeight = 480;
                    int x0 = centerX - (boxWidth / 2);
                    int y0 = centerY - (boxHeight / 2);
                    Item sellItem = Game.state.getItem(sellItemId);
                    if (sellItem != null) {
                        int iconId = getSelectedItemIcon();
                        int totalQuantity = sellQuantity;
                        drawConfirmDialog(g, sellItem.getItemId(), sellItem.canUse(), sellItem.getQuality(),
                                totalQuantity, "このアイテムを ^b" + totalQuantity + "個^ 売却しますか？", x0, y0, iconId);
                    }
                    UiUtil.drawChoiceMenu(g, centerX, y0 + 280 + 68,
                            choiceListIndex, null, null, 0, touchSelected);
                    return;
                }
                case 4: {
                    int screenWidth = GameView.getScreenWidth();
                    int screenHeight = GameView.getScreenHeight();
                    int centerX = screenWidth / 2;
                    int centerY = screenHeight / 2;
                    drawBackdrop(g);
                    g.setColorArgb(0, 0, 0, 128);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    // Sell codes: 0 pending, 1 the result panel, -2 not sellable, and anything
                    // else a generic failure.
                    if (sellResult == 0) {
                        String[] message = {"売却処理中", "しばらくお待ちください"};
                        GameScene.player.drawMessage(g, centerX, centerY, message, false, 0, false, 0);
                        return;
                    } else if (sellResult == 1) {
                        drawTradeResult(g, centerX - (472 / 2), centerY - 96,
                                Game.state.getItem(sellItemId).getItemId(), sellQuantity);
                        return;
                    } else if (sellResult == -2) {
                        String[] message = {"このアイテムは売却できません。"};
                        GameScene.player.drawMessage(g, centerX, centerY, message, false, 0, true, 1);
                        return;
                    } else {
                        String[] message = {"売却処理失敗"};
                        GameScene.player.drawMessage(g, centerX, centerY, message, false, 0, true, 1);
                        return;
                    }
                }
                default:
                    return;
            }
        }
    }

    /**
     * ショップデータを設定する
     *
     * @param subMode       サブモード
     * @param shopType      ショップ種別
     * @param title         ショップ名
     * @param categoryCount カテゴリ数
     * @param categoryNames カテゴリ名配列
     * @param itemCount     アイテム数
     * @param categoryOf    アイテムが属するカテゴリ配列
     * @param itemIds       アイテムID配列
     */
    public final void setShopData(int subMode, int shopType, String title, int categoryCount, String[] categoryNames,
                             int itemCount, byte[] categoryOf, int[] itemIds) {
        // Stores the catalogue and, when there are tabs, splits itemIds by categoryOf in two
        // passes, keeping catalogue order within each tab.
        this.subMode = subMode;
        this.shopType = shopType;
        this.title = title;
        this.categoryCount = categoryCount;
        this.categoryNames = categoryNames;
        this.itemCount = itemCount;
        this.itemIds = itemIds;

        // With categoryOf {1,0,1}, itemIds {a,b,c} and two tabs, the counts are {1,2} and the tabs
        // {b} and {a,c}; each categoryOf entry must lie between 0 and categoryCount-1.
        if (this.categoryCount > 0) {
            categoryItemCounts = new int[categoryCount];
            categoryItems = new int[categoryCount][];
            // First pass counts the items per tab so each array can be sized exactly.
            for (int i = 0; i < itemCount; i++) {
                byte cat = categoryOf[i];
                categoryItemCounts[cat]++;
            }
            for (int c = 0; c < categoryCount; c++) {
                categoryItems[c] = new int[categoryItemCounts[c]];
                int index = 0;
                // Second pass fills tab c in order; index ends equal to categoryItemCounts[c].
                for (int i = 0; i < itemCount; i++) {
                    if (categoryOf[i] == c) {
                        categoryItems[c][index] = itemIds[i];
                        index++;
                    }
                }
            }
        }
    }

    /**
     * ショップ情報取得フェーズを設定する
     *
     * @param phase フェーズ番号
     */
    public final void setPhase(int phase) {
        // Read by buy step 0: 1 keeps waiting, 2 opens the list, 0 sends the request again, and
        // any other value closes the scene.
        this.phase = phase;
    }

    /**
     * 購入結果コードを設定する
     *
     * @param result 購入結果コード
     */
    public final void setBuyResult(int result) {
        // Replaces the pending 0 so step 4 shows the success panel for 1 or the message for a
        // negative code.
        this.buyResult = result;
    }

    /**
     * 売却結果コードを設定する
     *
     * @param result 売却結果コード
     */
    public final void setSellResult(int result) {
        // The inventory is refreshed before the code is stored, so the picker behind the result
        // shows the inventory after the sale.
        GameScene.player.refreshInventory();
        this.sellResult = result;
    }
}
