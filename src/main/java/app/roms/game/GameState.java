/*
 * Holds one game session's state: five item boxes (inventory, bought, storage, banner and a
 * 101-slot shadow copy), reward and quest tables, a 64-row event log, one open record plus up to
 * ten book records, day flags, premium data and five timed slots. Item boxes are addressed by a
 * box kind from 0 to 4, whose sizes capacityOf reports and getInventorySlot bounds-checks. Ids are
 * sorted by kindOf into scopes that decide whether the open-record arrays or the book arrays are
 * used. The event, alarm, request, trade and special activities each follow the pattern
 * start-if-idle, update, clear. Static helpers and getPremiumBonusTime read the shared instance
 * through Game.state, and resetAll returns everything to an empty session.
 */
package app.roms.game;

import app.roms.battle.Item;
import app.roms.battle.ModelData;
import app.roms.battle.SkillData;
import app.roms.battle.SkillTable;
import app.roms.trade.SaveManager;

import java.util.Calendar;
import java.util.Date;

public final class GameState {
    /**
     * Busy flags busyE, busyD and locked are set by their acquire methods, which yield until the
     * flag is clear, and are cleared by the matching release methods.
     */
    private boolean busyE;
    private boolean eventActive;
    private int eventKind;
    private int eventArg;
    private int eventTick;
    private boolean alarmActive;
    private int alarmKind;
    private int alarmTick;
    /**
     * Request state set by startRequest; reqCount is changed separately through setReqCount and
     * survives clearReq.
     */
    private boolean reqActive;
    private int reqKind;
    private int reqCount;
    private boolean reqFlag;
    private int reqValue;
    private boolean tradeOpen;
    private int tradeId;
    private int tradeCount;
    /**
     * Special state is opened by startEvent with a kind and two coordinates; specialTick restarts
     * at zero on each successful start.
     */
    private boolean specialOpen;
    private int specialKind;
    private int specialA;
    private int specialB;
    private int specialTick;
    private boolean locked;
    private int entryB;
    private int entryC;
    /**
     * Premium fields are set together by setPremium and zeroed by resetSlots(3); premiumUntil is
     * compared against epoch seconds.
     */
    private int premiumBonus;
    private int premiumUntil;
    private int premiumKind;
    /**
     * The single open record for an id of scope 1: its grid, name and page strings live in
     * openGrid, openName and openNames.
     */
    private int openId;
    private int openRef;
    private String openName;
    private int roomId;
    private int rewardId;
    private int rewardCount;
    private boolean rewardReady;
    private int selectedPos;
    /**
     * Entry fields are filled only by setEntry, and only for sha 0 or 1; entryDay is the derived
     * day of month that isDayFlagSet uses.
     */
    private int entryFlagIndex;
    private int entrySha;
    private int entryUid;
    private String entryName;
    private int entryCity;
    private int cacheVersion;
    private int entryTime;
    private int entryDay;
    private int entryA;
    /**
     * entryCount gives how many leading rows of rewardIds and rewardAmounts countRewardsByType
     * reads.
     */
    public int entryCount;
    public int flagCount;
    /**
     * eventCount is the number of used rows in the log arrays and stops growing at 64.
     */
    public int eventCount;
    public boolean overlayShown;
    public int overlayX;
    public int overlayY;
    public int overlayWidth;
    public int overlayHeight;
    public int overlayTime;
    public boolean overlayDone;
    private int totalMoney;
    private boolean busyD;
    public ModelData stats = new ModelData();
    public int[] rewardIds = new int[50];
    public int[] rewardAmounts = new int[50];
    public int[] questIds = new int[30];
    public int[] questValues = new int[30];
    /**
     * inventory, shadow, storage and backup hold Item objects from construction on and are reset
     * in place, while bought and banner hold references that start null and are filled by setters.
     */
    private Item[] inventory = new Item[100];
    /**
     * shadow has one slot more than inventory; copyInventoryToShadow writes slot 100 only when
     * asked to.
     */
    private Item[] shadow = new Item[101];
    private Item[] storage = new Item[100];
    /**
     * mode is the item id that copyInventoryToShadow places in shadow slot 100 when it is above
     * zero.
     */
    private int mode = 0;
    private int phase;
    /**
     * capacity reports how many shadow slots the last copyInventoryToShadow filled, 100 or 101.
     */
    private int capacity = 100;
    private Item[] backup = new Item[100];
    /**
     * Event log columns are indexed by row; logEvent writes type 1 with A and B, logEventB writes
     * type 3 with A and C, and the other columns of that row are left untouched.
     */
    public int[] logTypes = new int[64];
    public int[] logA = new int[64];
    public int[] logB = new int[64];
    public int[] logC = new int[64];
    public int[] logD = new int[64];
    public int[] logE = new int[64];
    private int[][] openGrid;
    private String[] openNames;
    /**
     * bookCount is an allowance set through setBookCount, not the number of filled slots;
     * countBooks counts those.
     */
    private int bookCount;
    /**
     * Books use two independent slot spaces: bookIds with bookGrids are keyed by setOpenGrid,
     * while bookRefs with bookNames and bookStrings are keyed by setOpenNames, so one id may sit
     * at different indexes in each.
     */
    private int[] bookIds;
    private int[][][] bookGrids;
    private int[] bookRefs;
    private String[] bookNames;
    private String[][] bookStrings;
    /**
     * flags has 31 entries; isDayFlagSet reads the one at entryDay minus one.
     */
    private boolean[] flags;
    /**
     * dirty is set by refreshAndMark and cleared by setCacheVersion and resetAll.
     */
    private boolean dirty;
    private Item[] banner;
    private int[] premiumParams;
    private Item[] bought;
    public int[] values;
    /**
     * Each of the five tick slots holds 0 when free, or the low 32 bits of
     * System.currentTimeMillis when taken.
     */
    private int[] tickSlots;

    /**
     * Sizes every table and fills the four in-place boxes with fresh Item objects, so later reset
     * and copyFrom calls on them never meet null.
     */
    public GameState() {
        openGrid = new int[10][6];
        openNames = new String[10];
        bookCount = 0;
        bookIds = new int[10];
        bookGrids = new int[10][10][6];
        bookRefs = new int[10];
        bookNames = new String[10];
        bookStrings = new String[10][10];
        flags = new boolean[31];
        dirty = false;
        banner = new Item[600];
        premiumParams = new int[5];
        bought = new Item[100];
        values = new int[140];
        tickSlots = new int[5];

        for (int r = 0; r < 100; r++)
            inventory[r] = new Item();
        for (int r = 0; r < 101; r++)
            shadow[r] = new Item();
        for (int r = 0; r < 100; r++)
            backup[r] = new Item();
        for (int r = 0; r < 100; r++)
            storage[r] = new Item();
    }

    /**
     * Clears one box kind: 0 clears inventory and backup, 1 bought, 2 storage, 3 banner plus the
     * premium fields, and 4 shadow plus mode; unknown strips do nothing. In-place boxes are reset,
     * while reference boxes are set to null.
     */
    private void resetSlots(int strip) {
        switch (strip) {
            case 0:
                for (int r = 0; r < 100; r++)
                    inventory[r].reset();
                for (int r = 0; r < 100; r++)
                    backup[r].reset();
                break;
            case 1:
                for (int r = 0; r < 100; r++)
                    bought[r] = null;
                break;
            case 2:
                for (int r = 0; r < 100; r++)
                    storage[r].reset();
                break;
            case 3:
                for (int r = 0; r < 600; r++)
                    banner[r] = null;
                premiumBonus = 0;
                premiumUntil = 0;
                premiumKind = 0;
                // premiumParams is zeroed in place, so after setPremium this writes into the array
                // that was passed in.
                for (int r = 0; r < 5; r++)
                    premiumParams[r] = 0;
                break;
            case 4:
                mode = 0;
                for (int r = 0; r < 101; r++)
                    shadow[r].reset();
                break;
        }
    }

    /**
     * Drops the text link for an id. For scope 3 only the bookRefs entry is cleared, and bookNames
     * and bookStrings keep their values until overwritten; for scope 1 the open name and pages are
     * dropped only while openId still equals the id. It returns false only when a scope 3 id has
     * no bookRefs entry.
     */
    private boolean releaseBookText(int id) {
        int type = kindOf(id);
        if (type == 3) {
            int index = findBookRefIndex(id);

            if (index == -1) {
                return false;
            }
            bookRefs[index] = 0;
        } else if (type == 1) {
            if (openId == id) {
                openRef = 0;
                openName = null;
                openNames = null;
            }
        }
        return true;
    }

    /**
     * Returns an index into bookRefs, not bookIds, or -1 when the id is absent.
     */
    private int findBookRefIndex(int id) {
        for (int n = 0; n < 10; n++) {
            if (bookRefs[n] == id)
                return n;
        }
        return -1;
    }

    /**
     * Gives the slot count per box kind as getInventorySlot uses it, and 0 for any other kind; for
     * example, capacityOf(3) is 600 and capacityOf(7) is 0.
     */
    public static int capacityOf(int sha) {
        return sha == 0 ? 100
                : sha == 1 ? 100
                : sha == 2 ? 100
                : sha == 3 ? 600
                : sha == 4 ? 101 : 0;
    }

    /**
     * Counts holdings of an item in the shared Game.state, looking in storage for category 5 and
     * in inventory otherwise. For stackable ids the quantity is the attack value of the first
     * matching slot, so a stack of 12 in slot 4 returns 12; for other ids each matching slot
     * counts as one. Id 0 returns 0 without searching.
     */
    public static int countItems(int itemId) {
        if (itemId == 0)
            return 0;

        int count = 0;
        // チェック対象となるアイテムリスト
        Item[] itemList = Item.getCategory(itemId) == 5 ? Game.state.storage : Game.state.inventory;

        if (Item.isStackable(itemId)) {
            int offset = 0;
            Item item = null;
            do {
                if (offset >= 100)
                    break;
                item = itemList[offset];
                if (item != null && item.getItemId() == itemId)
                    return item.getAttackValue();
                offset++;
            } while (true);

            return 0;
        }
        // 指定したアイテムが入っているスロットの数を返す
        int offset = 0;
        Item item = null;
        do {
            if (offset >= 100)
                break;
            item = itemList[offset];
            if (item != null && item.getItemId() == itemId)
                ++count;
            ++offset;
        } while (true);
        return count;
    }

    /**
     * Searches the shared Game.state inventory; ids of 0 or below never match, so findItemSlot(0)
     * is -1.
     */
    public static int findItemSlot(int itemId) {
        for (int offset = 0; offset < 100; offset++) {
            Item item = Game.state.getInventorySlot(0, offset);
            if (item != null) {
                int id = item.getItemId();
                if (id > 0 && itemId == id) {
                    return offset;
                }
            }
        }
        return -1;
    }

    /**
     * Sorts an id into a scope: 1 gives 2, 2 to 49999 give 1, 50000 and above give 3, and 0 or
     * negatives give 0. For example, kindOf(49999) is 1 and kindOf(50000) is 3.
     */
    public static int kindOf(int id) {
        return 1 == id ? 2
                : 1 < id && id < 50000 ? 1
                : 50000 <= id ? 3 : 0;
    }

    public final int getReqCount() {
        return reqCount;
    }

    /**
     * Scope 1 answers only for the current openId, and scope 3 looks the id up in bookRefs, so a
     * book that has a grid but no names yet returns null.
     */
    public final String[] getOpenNames(int refId) {
        int scope = kindOf(refId);

        if (scope == 1) {
            if (openId == refId)
                return openNames;
        } else if (scope == 3) {
            int id = findBookRefIndex(refId);
            if (id != -1)
                return bookStrings[id];
        }
        return null;
    }

    public final void setRoomId(int roomId) {
        this.roomId = roomId;
    }

    public final boolean isTradeOpen() {
        return tradeOpen;
    }

    public final int getTradeId() {
        return tradeId;
    }

    public final void setSelectedPos(int pos) {
        selectedPos = pos;
    }

    public final void clearTrade() {
        tradeOpen = false;
        tradeId = 0;
    }

    /**
     * Indexes outside 0 to 30 read as false instead of throwing.
     */
    public final boolean isFlagSet(int index) {
        return index >= 0 && 31 > index ? flags[index] : false;
    }

    public final int getTradeCount() {
        return tradeCount;
    }

    /**
     * Storing a version also clears dirty, so the state counts as matching that version.
     */
    public final void setCacheVersion(int version) {
        cacheVersion = version;
        dirty = false;
    }

    /**
     * Banner slots start null, so an empty slot inside the range also gives null.
     */
    public final Item getItemSlot(int offset) {
        return offset >= 0 && 600 > offset ? banner[offset] : null;
    }

    public final boolean isSpecialOpen() {
        return specialOpen;
    }

    public final int getSpecialKind() {
        return specialKind;
    }

    /**
     * Returns the quantity of a stackable item in the banner box, taken from the first matching
     * slot's attack value; non-stackable ids and id 0 give 0.
     */
    public final int getItemValue(int itemId) {
        if (itemId != 0 && Item.isStackable(itemId)) {
            for (int n = 0; n < 600; n++) {
                Item item = banner[n];

                if (item != null) {
                    if (item.getItemId() == itemId)
                        return item.getAttackValue();
                }
            }
        }
        return 0;
    }

    public final int getSpecialA() {
        return specialA;
    }

    /**
     * Returns the first banner slot holding the id, or -1; id 0 gives -1 without searching.
     */
    public final int findSlotIndex(int itemId) {

        if (itemId == 0)
            return -1;
        int offset = 0;
        Item item = null;

        for (; offset < 600; offset++) {
            item = banner[offset];
            if (item != null && item.getItemId() == itemId)
                return offset;
        }

        return -1;
    }

    public final int getSpecialB() {
        return specialB;
    }

    /**
     * Uses the same stackable lookup as getItemValue, but over the bought box (kind 1, 100 slots);
     * non-stackable ids give 0.
     */
    public final int getItemCount(int itemId) {
        if (itemId == 0)
            return 0;
        if (Item.isStackable(itemId)) {
            int offset = 0;
            Item item = null;
            int maxItems = capacityOf(1);

            while (offset < maxItems) {
                item = getInventorySlot(1, offset);
                if (item != null) {
                    if (item.getItemId() == itemId)
                        return item.getAttackValue();
                }
                ++offset;
            }
        }
        return 0;
    }

    /**
     * Takes up to count free tick slots, stamps each with the current time, and returns how many
     * are now taken. With slots [t,0,0,t,0] and count 2, indexes 1 and 2 are filled and 4 is
     * returned; count 0 fills nothing, and a negative count fills every free slot.
     */
    public final int lockTickSlots(int count) {
        int filled = 0;
        for (int i = 0; i < 5; i++) {
            if (filled == count)
                break;

            int kind = tickSlots[i];
            if (kind == 0) {
                tickSlots[i] = (int) System.currentTimeMillis();
                ++filled;
            }
        }

        return countTicks();
    }

    public final void clearSpecial() {
        specialOpen = false;
        specialKind = 0;
        specialA = 0;
        specialB = 0;
    }

    public final int getSpecialTick() {
        return specialTick;
    }

    /**
     * Frees up to count taken slots from the front and returns how many remain; with three taken
     * and count 2, the first two are cleared and 1 is returned.
     */
    public final int unlockTickSlots(int count) {
        int filled = 0;
        for (int i = 0; i < 5; i++) {
            if (filled == count)
                break;

            int kind = tickSlots[i];
            if (kind != 0) {
                tickSlots[i] = 0;
                ++filled;
            }
        }

        return countTicks();
    }

    /**
     * Waits by yielding until locked is clear, then claims it. The method is synchronized, so a
     * second caller waits on the monitor, while releaseLock clears the flag without taking the
     * monitor.
     */
    public final synchronized void acquireLock() {
        while (locked) {
            Thread.yield();
        }
        locked = true;
    }

    public final void releaseLock() {
        locked = false;
    }

    public final int getOpenId() {
        return openId;
    }

    public final int getBookCount() {
        return bookCount;
    }

    public final int countBooks() {
        int n = 0;
        for (int i = 0; i < 10; i++)
            if (bookIds[i] != 0)
                ++n;
        return n;
    }

    /**
     * Returns the allowance minus the filled book slots, clamped at zero: bookCount 3 with one
     * filled bookIds slot gives 2, and bookCount 1 with two filled gives 0.
     */
    public final int freeBookSlots() {
        int n = bookCount - countBooks();

        return n < 0 ? 0 : n;
    }

    public final int getRewardId() {
        return rewardId;
    }

    public final int getRewardCount() {
        return rewardCount;
    }

    public final boolean isRewardReady() {
        return rewardReady;
    }

    public final String getEntryName() {
        return entryName;
    }

    // 種別ごとのオフセットを付けたキーを返す
    public final int getEntryKey() {
        // uid 0 gives 0, as does any sha other than 0 or 1; for example, sha 0 with uid 5 gives
        // 720901, and sha 1 with uid 5 gives 786437.
        return entryUid == 0 ? 0 : entrySha == 0 ? 720896 + entryUid
                : entrySha == 1 ? 786432 + entryUid : 0;
    }

    public final int getCacheVersion() {
        return cacheVersion;
    }

    public final int getEntryTime() {
        return entryTime;
    }

    public final int getEntryA() {
        return entryA;
    }

    public final int getEntryB() {
        return entryB;
    }

    /**
     * Writes only stats.width and returns the same value.
     */
    public final int setStatValue(int width) {
        stats.width = width;
        return width;
    }

    /**
     * Box kind 0 is inventory, 1 bought, 2 storage, 3 banner and 4 shadow; indexes outside the
     * box's size and unknown kinds give null, as do empty slots of bought and banner.
     */
    public final Item getInventorySlot(int boxKind, int offset) {

        return boxKind == 0 ? offset >= 0 && 100 > offset ? inventory[offset]
                : null : boxKind == 1 ? offset >= 0 && 100 > offset ? bought[offset]
                : null : boxKind == 2 ? offset >= 0 && 100 > offset ? storage[offset]
                : null : boxKind == 3 ? getItemSlot(offset)
                : boxKind == 4 ? offset >= 0 && 101 > offset ? shadow[offset]
                : null : null;
    }

    /**
     * true reads the shadow box, false the inventory.
     */
    public final Item getItem(int slotIndex, boolean dungeonOrPC) {
        return getInventorySlot(dungeonOrPC ? 4 : 0, slotIndex);
    }

    /**
     * Returns the session to empty: stats fields, money, reward and quest tables, every item box
     * via resetSlots, the log, all activities, the open and book records, flags, entry fields,
     * dirty and the tick slots. capacity, phase and the overlay fields keep their values.
     */
    public final void resetAll() {
        stats.originX = 0;
        stats.originY = 0;
        stats.width = 0;
        stats.height = 0;
        stats.kind = 0;
        int v1;
        for (v1 = 0; v1 < 3; v1++) {
            stats.indexes[v1] = 0;
            stats.shortsA[v1] = 0;
            stats.shortsB[v1] = 0;
            stats.byteRows[v1] = null;
        }
        stats.mask = 0;
        stats.frameTotal = 0;
        stats.frameRate = 0;
        stats.pixels = null;
        stats.endTime = 0;
        stats.zeny = 0;
        stats.shopPoints = 0;
        stats.lastMapId = 0;
        stats.lastX = 0;
        stats.lastY = 0;
        stats.createDate = 0;
        totalMoney = 0;
        busyD = false;
        entryCount = 0;
        for (v1 = 0; v1 < 50; v1++) {
            rewardIds[v1] = 0;
            rewardAmounts[v1] = 0;
        }
        flagCount = 0;
        for (v1 = 0; v1 < 30; v1++) {
            questIds[v1] = 0;
            questValues[v1] = 0;
        }
        resetSlots(0);
        resetSlots(1);
        resetSlots(2);
        resetSlots(3);
        resetSlots(4);
        busyE = false;
        eventCount = 0;
        for (v1 = 0; v1 < 64; v1++) {
            logTypes[v1] = 0;
            logA[v1] = 0;
            logB[v1] = 0;
            logC[v1] = 0;
            logD[v1] = 0;
            logE[v1] = 0;
        }
        // The clear methods leave eventArg, eventTick, alarmTick, reqCount, reqFlag, reqValue,
        // tradeCount and specialTick as they were.
        clearEvent();
        clearAlarm();
        clearReq();
        clearTrade();
        clearSpecial();
        openId = 0;
        for (v1 = 0; v1 < 10; v1++) {
            int v2;
            for (v2 = 0; v2 < 6; v2++)
            {
                openGrid[v1][v2] = 0;
            }
        }
        openRef = 0;
        openName = null;
        for (v1 = 0; v1 < 10; v1++)
            openNames[v1] = null;
        bookCount = 0;
        for (v1 = 0; v1 < 10; v1++) {
            bookIds[v1] = 0;
            int v2;
            for (v2 = 0; v2 < 10; v2++)
                for (int v3 = 0; v3 < 6; v3++)
                {
                    bookGrids[v1][v2][v3] = 0;
                }
            bookRefs[v1] = 0;
            bookNames[v1] = null;
            for (v2 = 0; v2 < 10; v2++)
                bookStrings[v1][v2] = null;
        }
        roomId = 0;
        rewardId = 0;
        rewardCount = 0;
        rewardReady = false;
        selectedPos = 0;
        for (v1 = 0; v1 < 31; v1++)
            flags[v1] = false;
        entryFlagIndex = 0;
        entrySha = 0;
        entryUid = 0;
        entryName = null;
        entryCity = 0;
        cacheVersion = 0;
        entryTime = 0;
        entryDay = 0;
        entryA = 0;
        entryB = 0;
        entryC = 0;
        dirty = false;
        for (v1 = 0; v1 < 5; v1++)
            tickSlots[v1] = 0;
    }

    /**
     * Opens the special activity only when none is open; while one is open, further calls are
     * ignored until clearSpecial.
     */
    public final void startEvent(int type, int worldX, int worldY) {
        if (!specialOpen) {
            specialOpen = true;
            specialKind = type;
            specialA = worldX;
            specialB = worldY;
            specialTick = 0;
        }
    }

    /**
     * Accepts only sha 0 or 1; other values leave every entry field unchanged. time is taken as
     * epoch seconds, moved back 10800 seconds (three hours) and read for Calendar field 5,
     * DAY_OF_MONTH, in the default time zone, so a time less than three hours into a day yields
     * the previous day.
     */
    public final void setEntry(int flagIndex, int sha, int uid, String name,
                               int city, int time, int hp, int nextGp, int nextExp) {
        if (sha >= 0 && 1 >= sha) {
            entryFlagIndex = flagIndex;
            entrySha = sha;
            entryUid = uid;
            entryName = name;
            entryCity = city;
            entryTime = time;
            // The subtraction is done in int, and only the multiplication by 1000L is done in
            // long.
            Date date = new Date((entryTime - 10800) * 1000L);
            Calendar calendar = Calendar.getInstance();

            calendar.setTime(date);
            entryDay = calendar.get(5);
            entryA = hp;
            entryB = nextGp;
            entryC = nextExp;
        }
    }

    /**
     * Stores the array reference itself, so later changes to it, including the zeroing in
     * resetSlots(3), are shared with the caller.
     */
    public final void setPremium(int premiumBonus, int endTime, int kind, int[] aParam) {
        this.premiumBonus = premiumBonus;
        premiumUntil = endTime;
        premiumKind = kind;
        premiumParams = aParam;
    }

    public final void setReward(int rewardId, int rewardAmount, boolean rewardReady) {
        this.rewardId = rewardId;
        rewardCount = rewardAmount;
        this.rewardReady = rewardReady;
    }

    /**
     * null items and offsets outside 0 to 599 are ignored, so a banner slot cannot be emptied
     * through this method.
     */
    public final void setItemSlot(int offset, Item item) {
        if (item != null && offset >= 0 && 600 > offset)
            banner[offset] = item;
    }

    /**
     * Attaches a name and page strings to an id. For scope 3, an id already in bookIds goes into
     * the first free bookRefs slot unless it is already there, and is dropped silently when all
     * ten are taken; an id not in bookIds is passed to SaveManager.storeBook instead. For scope 1
     * it is stored only while openId matches, and other scopes do nothing.
     */
    public final void setOpenNames(int refId, String openName, String[] pages) {
        int scope = kindOf(refId);

        if (scope == 3) {
            if (isBookOwned(refId)) {
                int n;

                for (n = 0; n < 10; n++)
                    if (bookRefs[n] == refId)
                        return;
                for (n = 0; n < 10;) {
                    if (bookRefs[n] == 0) {
                        bookRefs[n] = refId;
                        bookNames[n] = openName;
                        bookStrings[n] = pages;
                        break;
                    }
                    n++;
                }
            } else {
                SaveManager.storeBook(refId, openName, pages);
            }
        } else if (scope == 1) {
            if (openId == refId) {
                openRef = refId;
                this.openName = openName;
                openNames = pages;
            }
        }
    }

    /**
     * Starts a request only when none is active; reqCount restarts at 0.
     */
    public final void startRequest(int picmapId, boolean couponItem, int stockRef) {
        if (!reqActive) {
            reqActive = true;
            reqKind = picmapId;
            reqCount = 0;
            reqFlag = couponItem;
            reqValue = stockRef;
        }
    }

    /**
     * Mirrors the 100 inventory slots into shadow and sets capacity to 100. With stamina true,
     * slot 100 is also cleared with equipped set to 1, then given item id mode and attack 1 when
     * mode is above zero, and capacity becomes 101; with false, slot 100 keeps whatever it held.
     */
    public final void copyInventoryToShadow(boolean stamina) {
        capacity = 100;

        for (int n = 0; n < 100; ++n) {
            shadow[n].copyFrom(inventory[n]);
        }

        if (stamina) {
            capacity = 101;
            // This loop runs exactly once, for offset 0.
            for (int offset = 0; offset <= 0; ++offset) {
                shadow[100].setItemId(0);
                shadow[100].setAttack(0);
                shadow[100].setDefense(0);
                shadow[100].setEquipped(1);
                shadow[100].setQuality(0);
                shadow[100].setGrade(0);
                shadow[100].setRank(0);
                shadow[100].setState(0);

                for (int n = 0; n < 4; ++n) {
                    shadow[100].setBoost(n, 0, 0);
                }

                shadow[100].setCount(0);
                if (mode > 0) {
                    shadow[100].setItemId(mode);
                    shadow[100].setAttack(1);
                }
            }
        }
    }

    /**
     * Copies a 10 by 6 grid for an id rather than keeping the array, so grid needs at least 10
     * rows of 6. Scope 3 reuses the id's bookIds slot or takes the first free one, and returns
     * false when all ten are taken; scope 1 replaces the open record's id and grid. Id 0 returns
     * false, and scopes 0 and 2 store nothing but return true.
     */
    public final boolean setOpenGrid(int refId, int[][] grid) {
        if (refId == 0) {
            return false;
        } else {
            int scope = kindOf(refId);

            if (scope == 3) {
                int n = findBookId(refId);
                if (n == 10) {
                    for (n = 0; n < 10; ++n) {
                        if (bookIds[n] == 0) {
                            break;
                        }
                    }
                    if (n == 10) {
                        return false;
                    }
                }
                bookIds[n] = refId;
                for (int page = 0; page < 10; ++page) {
                    for (int col = 0; col < 6; ++col) {
                        bookGrids[n][page][col] = grid[page][col];
                    }
                }
            } else if (scope == 1) {
                openId = refId;
                for (int page = 0; page < 10; ++page) {
                    for (int col = 0; col < 6; ++col) {
                        openGrid[page][col] = grid[page][col];
                    }
                }
            }

            return true;
        }
    }

    public final int getEntryC() {
        return entryC;
    }

    /**
     * Invalidates the UI first, then marks the state as changed until the next setCacheVersion.
     */
    public final void refreshAndMark() {
        Ui.invalidate();
        dirty = true;
    }

    public final boolean isDirty() {
        return dirty;
    }

    public final boolean isDayFlagSet() {
        // entryDay 1 reads flag 0 and entryDay 31 reads flag 30; before setEntry, entryDay is 0,
        // so index -1 reads false.
        return isFlagSet(entryDay - 1);
    }

    public final int getPremiumUntil() {
        return premiumUntil;
    }

    public final boolean isPremium() {
        // premiumUntil is in epoch seconds, so a value of 0 never counts as premium.
        return System.currentTimeMillis() / 1000L < premiumUntil;
    }

    public final int getPremiumKind() {
        // Only kind 1 exposes the first parameter; any other kind gives 0.
        return premiumKind == 1 ? premiumParams[0] : 0;
    }

    public final int getPremiumBonusTime() {
        // Reads the bonus from the shared Game.state, not from this object; the result is 30 when
        // not premium, else 30 plus the bonus, for example 45 with a bonus of 15.
        return !isPremium() ? 30 : Game.state.premiumBonus + 30;
    }

    // 600000ms 以上経過した（または時計が戻った）枠を解放する
    public final void expireTicks() {
        // now is truncated to int like the stored stamps, so dt comes from wrapping int
        // subtraction; a slot stamped 599999 ms ago stays, and one stamped 600000 ms ago is freed.
        int now = (int) System.currentTimeMillis();

        for (int i = 0; i < 5; i++) {
            int tick = tickSlots[i];
            if (tick != 0) {
                int dt = now - tick;
                if (dt < 0 || dt >= 600000) {
                    tickSlots[i] = 0;
                }
            }
        }
    }

    public final int countTicks() {
        int n = 0;
        for (int i = 0; i < 5; i++) {
            int v = tickSlots[i];
            if (v != 0) {
                ++n;
            }
        }

        return n;
    }

    public final int getTotalMoney() {
        return totalMoney;
    }

    public final void addMoney(int amount) {
        // Adds with no bound; resetMoney and resetAll set the total back to zero.
        totalMoney += amount;
    }

    public final void setGold(int zeny) {
        stats.zeny = zeny;
    }

    /**
     * Returns the first inventory item with this id, or null.
     */
    public final Item findItem(int itemId) {
        int slot = findItemSlot(itemId);
        return slot == -1 ? null : inventory[slot];
    }

    /**
     * Empties one inventory slot below size.
     */
    public final void setItem(int slot, int size) {
        // Negative slots, and slots at or above 100, also leave the inventory unchanged.
        if (slot >= 0 && slot < size && 100 > slot)
            inventory[slot].reset();
    }

    /**
     * Moves the slots after slot up by one, below size, and empties the last one.
     */
    public final void moveItem(int slot, int size) {
        // size is capped at 100. With size 5 and slot 2, slot 3 is copied to 2, slot 4 to 3, and
        // slot 4 is reset; a slot at or past the capped size does nothing.
        int end = size < 100 ? size : 100;
        if (slot < 0 || slot >= end)
            return;
        for (int n = slot; n < end - 1; n++)
            inventory[n].copyFrom(inventory[n + 1]);
        inventory[end - 1].reset();
    }

    /**
     * Moves every held item to the front, keeping their order, so the free slots are at the end.
     */
    public final void compact() {
        // free is the next front index to fill; a held item at a later index is copied there and
        // its old slot reset, so [A,0,B,0,C] becomes [A,B,C,0,0].
        int free = 0;
        for (int n = 0; n < 100; n++) {
            if (inventory[n].getItemId() != 0) {
                if (free != n) {
                    inventory[free].copyFrom(inventory[n]);
                    inventory[n].reset();
                }
                free++;
            }
        }
    }

    public final void setPhase(int phase) {
        this.phase = phase;
    }

    /**
     * Writes the bought box (kind 1), not storage; null items and offsets outside 0 to 99 are
     * ignored.
     */
    public final void setStorageSlot(int offset, Item item) {
        if (item != null && offset >= 0 && 100 > offset)
            bought[offset] = item;
    }

    public final void setFlag(int index, boolean value) {
        if (index >= 0 && 31 > index)
            flags[index] = value;
    }

    public final void logEvent(int a, int b) {
        // Once 64 rows are used, further calls are dropped until resetAll sets eventCount back to
        // zero.
        if (64 > eventCount) {
            logTypes[eventCount] = 1;
            logA[eventCount] = a;
            logB[eventCount] = b;
            ++eventCount;
        }
    }

    /**
     * 報酬一覧から、指定カテゴリ（1 または 2）の報酬数量を合計する。
     *
     * @param category カテゴリ
     * @return 該当カテゴリの報酬数量の合計
     */
    public final int countRewardsByType(int category) {
        // 引数チェック
        if (category <= 0 || 2 < category) return 0;

        // Reads rewardIds and rewardAmounts below entryCount, so entryCount must not exceed 50. An
        // entry counts only when its SkillData exists, is not enabled, and has the asked category;
        // entries (category 1, amount 3) and (category 2, amount 5) give 3 for category 1.
        int count = 0;
        for (int i = 0; i < entryCount; ++i) {
            int chipId = rewardIds[i];
            int quantity = rewardAmounts[i];

            SkillData data = SkillTable.getSkill(chipId);
            if (data != null && !data.enabled) {
                int cat = SkillTable.getSkillCategory(chipId);
                if (0 < cat && 2 >= cat && category == cat) {
                    count += quantity;
                }
            }
        }

        return count;
    }

    public final void resetMoney() {
        totalMoney = 0;
    }

    public final void logEventB(int a, int b) {
        // This is a type 3 row: the second value goes to logC, not logB.
        if (64 > eventCount) {
            logTypes[eventCount] = 3;
            logA[eventCount] = a;
            logC[eventCount] = b;
            ++eventCount;
        }
    }

    /**
     * Uses the same yield-and-claim pattern as acquireLock, for busyD, which releaseBusyD clears.
     */
    public final synchronized void acquireBusyD() {
        while (busyD) {
            Thread.yield();
        }
        busyD = true;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Starts the timed event only when none is active; eventTick restarts at 0.
     */
    public final void startEventTimed(int type, int worldX) {
        if (!eventActive) {
            eventActive = true;
            eventKind = type;
            eventArg = worldX;
            eventTick = 0;
        }
    }

    public final Item getItem(int offset) {
        return getInventorySlot(0, offset);
    }

    public final void releaseBusyD() {
        busyD = false;
    }

    /**
     * For a stackable item the quantity is the attack value: attack 5 with qty 3 leaves 2, qty 5
     * clears the id, and qty 6 returns false and changes nothing. A non-stackable item has its id
     * and defense cleared whatever qty is, and an index outside 0 to 99 returns false.
     */
    public final boolean consumeItem(int index, int qty) {
        if (index < 0 || 100 <= index)
            return false;
        Item item = inventory[index];
        short attack = item.getAttackValue();
        int id = item.getItemId();

        if (Item.isStackable(id)) {
            int afterConsume = attack - qty;
            if (afterConsume < 0)
                return false;
            if (0 >= afterConsume)
                inventory[index].setItemId(0);
            else
                item.setAttack(afterConsume);
        } else {
            inventory[index].setItemId(0);
            inventory[index].setDefense(0);
        }
        return true;
    }

    public final int getCapacity() {
        return capacity;
    }

    public final int countInventory() {
        // Counts inventory slots whose id is not 0, regardless of stack size.
        int count = 0;
        for (int n = 0; n < 100; ++n) {
            Item item = inventory[n];
            if (item != null && item.getItemId() != 0)
                ++count;
        }
        return count;
    }

    /**
     * 指定カテゴリのアイテムが入っている持ち物スロットの数を返す。
     *
     * @param itemType アイテム種別
     * @return 該当アイテムの個数
     */
    public final int countItemsOfType(int itemType) {
        int n = 0;
        for (int offset = 0; offset < 100; offset++) {
            Item item = inventory[offset];
            if (item != null && item.getItemId() != 0) {
                if (Item.getCategory(item.getItemId()) == itemType) {
                    n++;
                }
            }
        }
        return n;
    }

    public final int countStorage() {
        int n = 0;
        for (int offset = 0; offset < 100; offset++) {
            Item item = storage[offset];
            if (item != null && item.getItemId() != 0)
                ++n;
        }
        return n;
    }

    /**
     * Takes the snapshot that notifyGained compares against, so call it before the inventory
     * changes.
     */
    public final void backupInventory() {
        for (int n = 0; n < 100; ++n) {
            backup[n].copyFrom(inventory[n]);
        }
    }

    /**
     * バックアップと比べて、新しく入ったか数が増えたアイテムをメッセージで通知する。
     */
    public final void notifyGained() {
        // Compares slot by slot, so an item that only moved to another slot is also reported; a
        // slot with the same id counts only when its attack value, the stack quantity, rose. Items
        // with no display name are skipped.
        for (int n = 0; n < 100; n++) {
            Item old = backup[n];
            int oldId = old.getItemId();
            Item now = inventory[n];
            int newId = now.getItemId();
            if (newId <= 0) continue;
            boolean changed = (oldId != newId) || (old.getAttackValue() < now.getAttackValue());
            if (!changed) continue;
            String name = now.getDisplayNameInstance();
            if (name != null)
                MessageBox.showOne(name + " を手に入れた");
        }
    }

    public final void addEventFor(int type) {
        // Starts a timed event with argument 1, ignored while one is active.
        startEventTimed(type, 1);
    }

    /**
     * Uses the same yield-and-claim pattern as acquireLock, for busyE, which releaseBusyE clears.
     */
    public final synchronized void acquireBusyE() {
        while (busyE) {
            Thread.yield();
        }
        busyE = true;
    }

    public final void setTimerArg(int tick) {
        eventTick = tick;
    }

    public final void releaseBusyE() {
        busyE = false;
    }

    public final void startAlarm(int type) {
        if (!alarmActive) {
            alarmActive = true;
            alarmKind = type;
            alarmTick = 0;
        }
    }

    public final void setAlarmTick(int tick) {
        alarmTick = tick;
    }

    public final boolean hasEvent() {
        return eventActive;
    }

    public final int getEventKind() {
        return eventKind;
    }

    public final void startDefaultEvent(int type) {
        // Starts a request with flag false and value 0, ignored while one is active.
        startRequest(type, false, 0);
    }

    public final int getEventArg() {
        return eventArg;
    }

    public final void setReqCount(int count) {
        reqCount = count;
    }

    public final void clearEvent() {
        eventActive = false;
        eventKind = 0;
    }

    /**
     * Opens a trade only when none is open; tradeCount restarts at 0.
     */
    public final void startTrade(int tradeId) {
        if (!tradeOpen) {
            tradeOpen = true;
            this.tradeId = tradeId;
            tradeCount = 0;
        }
    }

    public final int getEventTick() {
        return eventTick;
    }

    public final void setTradeCount(int count) {
        tradeCount = count;
    }

    public final void setSpecialTick(int tick) {
        specialTick = tick;
    }

    public final boolean hasAlarm() {
        return alarmActive;
    }

    public final int getAlarmKind() {
        return alarmKind;
    }

    public final void clearAlarm() {
        alarmActive = false;
        alarmKind = 0;
    }

    /**
     * A scope 3 id is owned when it is in bookIds, a scope 1 id when it is the open id, and id 1
     * once setEntry has stored a nonzero time; id 0 and negatives are never owned.
     */
    public final boolean isBookOwned(int refId) {
        int scope = kindOf(refId);

        if (scope == 3) {
            int n = 0;
            while (n < 10) {
                if (bookIds[n] == refId)
                    return true;
                ++n;
            }
        } else if (scope == 1)
            return openId == refId;
        else if (scope == 2 && this.entryTime != 0)
            return true;
        return false;
    }

    public final int getAlarmTick() {
        return alarmTick;
    }

    public final void setBookCount(int count) {
        bookCount = count;
    }

    public final int getBookId(int i) {
        // Indexes outside 0 to 9 give 0, the same as an empty slot.
        return i >= 0 && 10 > i ? bookIds[i] : 0;
    }

    public final boolean hasReq() {
        return reqActive;
    }

    public final int getReqKind() {
        return reqKind;
    }

    /**
     * Returns 10, not -1, when the id is absent, so callers compare against 10.
     */
    public final int findBookId(int refId) {
        for (int n = 0; n < 10; n++)
            if (bookIds[n] == refId)
                return n;
        return 10;
    }

    public final boolean isReqFlag() {
        return reqFlag;
    }

    /**
     * Returns the stored array itself, so writing through it changes the record.
     */
    public final int[][] getOpenGrid(int refId) {
        int scope = kindOf(refId);

        if (scope == 3) {
            int n = findBookId(refId);
            if (n != 10)
                return bookGrids[n];
        } else if (scope == 1) {
            if (openId == refId)
                return openGrid;
        }
        return null;
    }

    public final int getReqValue() {
        return reqValue;
    }

    /**
     * Id 0 and ids that are not owned return false. For scope 3 the bookIds slot and its grid are
     * cleared, then releaseBookText drops the bookRefs entry; for scope 1 the open id and grid are
     * cleared. Id 1 can be owned, but nothing is removed for it and true is returned.
     */
    public final boolean removeBook(int refId) {
        if (refId == 0)
            return false;
        if (!isBookOwned(refId))
            return false;
        int scope = kindOf(refId);

        if (scope == 3) {
            int n = findBookId(refId);
            if (n == 10)
                return false;
            bookIds[n] = 0;
            for (int page = 0; page < 10; page++)
                for (int col = 0; col < 6; col++)
                    bookGrids[n][page][col] = 0;
            releaseBookText(refId);
        } else if (scope == 1) {
            if (openId == refId) {
                openId = 0;

                for (int n = 0; n < 10; n++) {
                    for (int page = 0; page < 6; page++) {
                        openGrid[n][page] = 0;
                    }
                }
                releaseBookText(refId);
            }
        }
        return true;
    }

    public final String getOpenName(int refId) {
        // Uses bookRefs for scope 3, like getOpenNames, so it finds a book only after setOpenNames
        // has stored its id.
        int scope = kindOf(refId);

        if (scope == 1) {
            if (openId == refId)
                return openName;
        } else if (scope == 3) {
            int n = findBookRefIndex(refId);
            if (n != -1)
                return bookNames[n];
        }
        return null;
    }

    public final void clearReq() {
        reqActive = false;
        reqKind = 0;
    }
}
