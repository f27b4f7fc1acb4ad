package app.roms.trade;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.roms.battle.Item;
import app.roms.battle.ObjectFlags;
import app.roms.battle.RecordTable;
import app.roms.battle.SyncWorker;
import app.roms.battle.UiUtil;
import app.roms.battle.Unit2;
import app.roms.game.Game;
import app.roms.game.GameScene;
import app.roms.game.GameState;
import app.roms.view.GameView;

/**
 * Test setup shared by the script and sub-scene tests: an 800x480 screen, a fresh game state with
 * the player unit, a connected sync session whose queued request blocks can be read, and item
 * records put straight into Item's table.
 */
public final class TradeFixtures {
    /**
     * Ids that item() filled in Item's static table, so reset() clears exactly those.
     */
    private static final List<Integer> ITEMS = new ArrayList<Integer>();

    private TradeFixtures() {
    }

    /**
     * owner is either a Class, for a static field, or an instance. Only fields declared on that
     * exact class are found, not inherited ones.
     */
    public static Object get(Object owner, String name) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    public static void set(Object owner, String name, Object value) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner instanceof Class ? null : owner, value);
    }

    /** Screen, game state, world scene, UI, connected session and a player with this Zeny and weight limit. */
    public static Unit2 player(int zeny, int maxWeight) throws Exception {
        set(GameView.class, "screenWidth", 800);
        set(GameView.class, "screenHeight", 480);
        // A new GameState gives each test an empty inventory. Only the Zeny is set.
        Game.state = new GameState();
        Game.state.stats.zeny = zeny;
        GameScene.resetState();
        GameScene.current = new GameScene();
        GameScene.player = new UiUtil();
        GameScene.game = new SyncWorker();
        SyncWorker.connected = true;
        SyncWorker.clientId = 1;
        Unit2 player = (Unit2) GameScene.createObject(1, 1);
        player.setMaxHitPoints(maxWeight); // the field getMaxWeight() reads
        return player;
    }

    /** Puts back the statics that player() set, so later tests in the same sandbox start clean. */
    public static void reset() throws Exception {
        // Undoes player() field by field. clientId goes back to -1 rather than 0.
        SyncWorker.connected = false;
        SyncWorker.clientId = -1;
        GameScene.current = null;
        GameScene.player = null;
        GameScene.game = null;
        GameScene.resetState();
        // Only records put in by item() are removed. A repeated id is simply cleared again.
        for (int itemId : ITEMS) {
            ((RecordTable[]) get(Item.class, "items"))[itemId] = null;
        }
        ITEMS.clear();
    }

    /** The ids of the request blocks queued on the session since it was made. */
    public static List<Integer> sent() throws Exception {
        // Only the row at nextIndex is read. Its blockCounts entry says how many ids of that
        // blockIds row are filled.
        int index = (Integer) get(GameScene.game, "nextIndex");
        int count = ((int[]) get(GameScene.game, "blockCounts"))[index];
        int[] ids = ((int[][]) get(GameScene.game, "blockIds"))[index];
        List<Integer> result = new ArrayList<Integer>();
        for (int i = 0; i < count; i++) {
            result.add(ids[i]);
        }
        return result;
    }

    /** A touch at (x, y): tapped, held or released. */
    public static ObjectFlags touch(boolean tapped, boolean held, boolean released, int x, int y) {
        // The scenes read touch input from these flags: locked is a tap, hidden a hold, active a
        // release, and priority and zOrder hold x and y.
        ObjectFlags input = new ObjectFlags();
        input.locked = tapped;
        input.hidden = held;
        input.active = released;
        input.priority = x;
        input.zOrder = y;
        return input;
    }

    /**
     * A record for itemId in Item's table: category (getCategory), Zeny price (getAttack), weight
     * (getWeight and getIconIndex), item flags (1 quest, 2 untradable, 64 no store); category 0
     * records stack (isStackable).
     */
    public static void item(int itemId, int category, int price, int weight, int flags) throws Exception {
        RecordTable record = new RecordTable();
        // Category and flags are kept as bytes and the second weight copy as a short, so values
        // past those ranges wrap.
        record.itemGrade = (byte) category;
        record.mapDepth = price;
        record.itemCost = weight;
        record.itemKind = (short) weight;
        record.itemFlags = (byte) flags;
        // Empty arrays rather than none, so code that walks the record's entries finds zero of
        // them.
        record.records = new int[0][];
        record.recordTypes = new short[0];
        record.recordKinds = new byte[0];
        ((RecordTable[]) get(Item.class, "items"))[itemId] = record;
        ITEMS.add(itemId);
    }

    /** Puts amount units of itemId into inventory slot (box 0). */
    public static Item held(int slot, int itemId, int amount) {
        Item item = Game.state.getInventorySlot(0, slot);
        item.setItemId(itemId);
        // The amount goes in the attack value, which is a stack's count.
        item.setAttack(amount);
        return item;
    }
}
