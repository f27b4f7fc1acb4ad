package app.roms.trade;

import java.lang.reflect.Field;

import app.roms.battle.Item;
import app.roms.battle.RecordTable;
import app.roms.battle.SyncWorker;
import app.roms.battle.Unit2;
import app.roms.game.Game;
import app.roms.game.GameScene;
import app.roms.game.GameState;
import app.roms.view.GameView;

/**
 * Draft helpers shared by the trade scene tests: an 800x480 screen, a fresh GameState, a player
 * unit as the current slot record and item records put straight into Item's table.
 */
final class TradeFixtures {
    private TradeFixtures() {
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static void screen() throws Exception {
        setStatic(GameView.class, "screenWidth", 800);
        setStatic(GameView.class, "screenHeight", 480);
    }

    /** A fresh game state with this much Zeny, and a player unit with this weight limit. */
    static Unit2 player(int zeny, int maxWeight) throws Exception {
        Game.state = new GameState();
        Game.state.stats.zeny = zeny;
        GameScene.resetState();
        SyncWorker.clientId = 1;
        Unit2 player = (Unit2) GameScene.createObject(1, 1);
        player.setMaxHitPoints(maxWeight); // the field getMaxWeight() reads
        return player;
    }

    /**
     * Puts a record for itemId into Item's table: category (getCategory), Zeny price (getAttack),
     * weight (getWeight / getIconIndex, both set), item flags (1 quest, 2 untradable, 64 no store)
     * and whether it stacks (canEquip: category 0 records stack).
     */
    static void item(int itemId, int category, int price, int weight, int flags) throws Exception {
        RecordTable record = new RecordTable();
        record.itemGrade = (byte) category;
        record.mapDepth = price;
        record.itemCost = weight;
        record.itemKind = (short) weight;
        record.itemFlags = (byte) flags;
        record.records = new int[0][];
        record.recordTypes = new short[0];
        record.recordKinds = new byte[0];
        Field field = Item.class.getDeclaredField("items");
        field.setAccessible(true);
        ((RecordTable[]) field.get(null))[itemId] = record;
    }
}
