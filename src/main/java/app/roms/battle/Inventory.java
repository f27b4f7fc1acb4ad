package app.roms.battle;

import app.roms.game.Game;
import app.roms.game.GameState;

/** Checks whether items fit into the player's bag (and, for category 5, storage). */
public final class Inventory {
    private static Inventory instance;

    private Inventory() {
    }

    public static Inventory getInstance() {
        if (instance == null) {
            instance = new Inventory();
        }
        return instance;
    }

    /**
     * Returns 0 when all entries fit, 1 for an invalid entry, 2 when the weight limit is passed and
     * 3 when the slot or stack limit is passed. When failedEntry is given, its first element gets
     * the index of the entry that failed, or -1.
     */
    public final int checkAddItems(int count, int[] itemIds, int[] amounts, int[] failedEntry) {
        if (failedEntry != null) {
            // Reset before any check, so callers never read a stale index.
            failedEntry[0] = -1;
        }
        Unit2 player = SyncWorker.currentSlotRecord();
        if (player == null) {
            // With no player record the result is 1, and failedEntry stays -1.
            return 1;
        }
        int totalWeight = 0;
        int newSlots = 0;
        int newStorageSlots = 0;
        for (int i = 0; i < count; i++) {
            int itemId = itemIds[i];
            int amount = amounts[i];
            if (itemId == 0 || Item.isInvalidId(itemId) || amount <= 0) {
                if (failedEntry != null) {
                    failedEntry[0] = i;
                }
                return 1;
            }
            boolean stored = Item.getCategory(itemId) == 5;
            if (!stored) {
                // Storage items (category 5) add no weight, and non-positive weights are ignored.
                int weight = Item.getWeight(itemId) * amount;
                if (weight > 0) {
                    totalWeight += weight;
                }
            }
            int needed;
            if (!Item.isStackable(itemId)) {
                // Items that do not stack take one slot each.
                needed = amount;
            } else {
                // A stack holds at most 999, and needs a new slot only when none is held yet.
                int held = GameState.countItems(itemId);
                // Example: holding 995 and adding 5 gives 1000, which fails with 3. Entries are
                // checked one at a time against current holdings, so two entries with the same
                // stackable id are not summed.
                if (999 < amount || 999 < held + amount) {
                    if (failedEntry != null) {
                        failedEntry[0] = i;
                    }
                    return 3;
                }
                needed = held <= 0 ? 1 : 0;
            }
            if (stored) {
                newStorageSlots += needed;
            } else {
                newSlots += needed;
            }
        }
        // Weight and slot totals are checked only after every entry has passed. For these failures
        // failedEntry stays -1.
        if (player.getMaxWeight() < player.getWeight() + totalWeight) {
            return 2;
        }
        // Bag and storage each allow 100 slots; reaching exactly 100 still passes.
        if (100 < Game.state.countInventory() + newSlots) {
            return 3;
        }
        if (100 < Game.state.countStorage() + newStorageSlots) {
            return 3;
        }
        return 0;
    }
}
