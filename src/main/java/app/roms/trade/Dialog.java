/*
 * Runs a multi-screen crafting dialog whose first constructor argument picks one of five flows:
 * equipment refining (mode 0), skill production (mode 1), repair (mode 2), slot enchanting (mode
 * 3) and pharmacy crafting (mode 4). Each flow is a state machine over the shared state field.
 * update reads the touch input from an ObjectFlags, moves to the next state and returns 1 when the
 * flow ends or is cancelled, while draw renders the screen for the same mode and state. The
 * refine, produce, enchant and pharmacy flows send their job through GameScene.game and then wait
 * in a result state until the matching set*Result method stores the reply and raises a ready flag.
 * Recipe and enchant tables are read from bundled text resources, and inventory checks scan
 * Game.state slots 0 to 99.
 */
package app.roms.trade;

import app.config.Utils;
import app.roms.resource.ResourceLoader;
import app.roms.battle.Actor;
import app.roms.battle.Bounds;
import app.roms.battle.Entity;
import app.roms.battle.FrameSet2;
import app.roms.battle.Item;
import app.roms.battle.ObjectFlags;
import app.roms.battle.ScriptRunner;
import app.roms.battle.SkillTable;
import app.roms.battle.SyncWorker;
import app.roms.battle.UiUtil;
import app.roms.battle.Unit;
import app.roms.battle.Unit2;
import app.roms.battle.Walker;
import app.roms.game.Game;
import app.roms.game.GameScene;
import app.roms.game.GameState;
import app.roms.game.MenuButtons;
import app.roms.render.BitmapImage;
import app.roms.render.Graphics;
import app.roms.view.GameView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Most fields belong to one mode and stay at their defaults in the others. The list and prompt
 * states of every mode share cursor, focused, warning and the static UiUtil.scrollPair, so each
 * state loads the values it needs before reading them back.
 */
public final class Dialog extends GameScene {
   /**
    * Refine fees in zeny. Row 1 is used when specialFlag is 1 and isOverSafeLevel holds for the
    * item, row 0 otherwise; columns 0 to 3 are weapon levels 1 to 4 and column 4 is armor. For
    * example, a level 3 weapon normally costs costTable[0][2] = 10000, and 15000 from row 1.
    */
   private static final int[][] costTable = {{250, 1000, 10000, 20000, 10000}, {2500, 5000, 15000, 30000, 15000}};
   // Maps a refine menu row to its action: 0 start, 1 use a support item, 2 cancel.
   private static int[][] choiceIndex = {{0, 2}, {0, 1, 2}};
   /**
    * Prompt blocks for the material menu: four for weapon levels 1 to 4 and a fifth for armor,
    * picked by weapon level − 1 or by index 4. drawMaterialMenu replaces the %zeny placeholder
    * with zenyCost, and hitMaterialMenu uses only a block's line count to find where the choice
    * list starts, so adding or removing a line moves the drawn list and the touch area together.
    */
   private static final String[][] levelMessages = {{"\u30ec\u30d9\u30eb1\u306e\u6b66\u5668\u3092\u7cbe\u932c\u3057\u307e\u3059\u3002",
         "\u30a2\u30a4\u30c6\u30e0\u201c^r\u30d7\u30e9\u30b3\u30f3^\u201d\u3068",
         "\u624b\u6570\u6599 %zenyZeny \u304c\u5fc5\u8981\u3067\u3059\u3002"},
         {"\u30ec\u30d9\u30eb2\u306e\u6b66\u5668\u3092\u7cbe\u932c\u3057\u307e\u3059\u3002",
         "\u30a2\u30a4\u30c6\u30e0\u201c^r\u30a8\u30f3\u30d9\u30eb\u30bf\u30b3\u30f3^\u201d\u3068",
         "\u624b\u6570\u6599 %zenyZeny \u304c\u5fc5\u8981\u3067\u3059\u3002"},
         {"\u30ec\u30d9\u30eb3\u306e\u6b66\u5668\u3092\u7cbe\u932c\u3057\u307e\u3059\u3002",
         "\u30a2\u30a4\u30c6\u30e0\u201c^r\u30aa\u30ea\u30c7\u30aa\u30b3\u30f3^\u201d\u3082\u3057\u304f\u306f",
         "\u30a2\u30a4\u30c6\u30e0\u201c^r\u6fc3\u7e2e\u30aa\u30ea\u30c7\u30aa\u30b3\u30f3^\u201d\u3068",
         "\u624b\u6570\u6599 %zenyZeny \u304c\u5fc5\u8981\u3067\u3059\u3002"},
         {"\u30ec\u30d9\u30eb4\u306e\u6b66\u5668\u3092\u7cbe\u932c\u3057\u307e\u3059\u3002",
         "\u30a2\u30a4\u30c6\u30e0\u201c^r\u30aa\u30ea\u30c7\u30aa\u30b3\u30f3^\u201d\u3082\u3057\u304f\u306f",
         "\u30a2\u30a4\u30c6\u30e0\u201c^r\u6fc3\u7e2e\u30aa\u30ea\u30c7\u30aa\u30b3\u30f3^\u201d\u3068",
         "\u624b\u6570\u6599 %zenyZeny \u304c\u5fc5\u8981\u3067\u3059\u3002"},
         {"\u9632\u5177\u3092\u7cbe\u932c\u3057\u307e\u3059\u3002",
         "\u30a2\u30a4\u30c6\u30e0\u201c^r\u30a8\u30eb\u30cb\u30a6\u30e0^\u201d\u3082\u3057\u304f\u306f",
         "\u30a2\u30a4\u30c6\u30e0\u201c^r\u6fc3\u7e2e\u30a8\u30eb\u30cb\u30a6\u30e0^\u201d\u3068",
         "\u624b\u6570\u6599 %zenyZeny \u304c\u5fc5\u8981\u3067\u3059\u3002"}};
   /**
    * Refine success percentages indexed [table][row][current refine level]. Table 1 is chosen when
    * the material is item 261 or 262, table 0 for any other material; rows 0 to 3 are weapon
    * levels 1 to 4 and row 4 is armor. Each row has ten entries, for current levels 0 to 9, and
    * table 1 is equal or higher at every position.
    */
   private static final byte[][][] successRates = {{{100, 100, 100, 100, 100, 100, 100, 60, 40, 20},
         {100, 100, 100, 100, 100, 100, 60, 40, 20, 10}, {100, 100, 100, 100, 100, 60, 50, 30, 20, 10},
         {100, 100, 100, 100, 60, 40, 40, 20, 10, 5}, {100, 100, 100, 100, 60, 40, 40, 20, 10, 5}},
         {{100, 100, 100, 100, 100, 100, 100, 90, 50, 30}, {100, 100, 100, 100, 100, 100, 90, 60, 30, 20},
         {100, 100, 100, 100, 100, 90, 70, 40, 30, 20}, {100, 100, 100, 100, 90, 60, 50, 30, 20, 15},
         {100, 100, 100, 100, 90, 60, 50, 30, 20, 15}}};
   /**
    * Labels indexed by the codes getBonusIndex returns (1 to 5), plus code 6, the note drawn
    * beside the rate when the penaltyRates bonus applies. Entry 0 is null; drawItemEffects draws
    * only codes 1 to 6, so a code of 0 draws nothing.
    */
   private static final String[] effectLabels = {null, "\u6210\u529f\u738710-30\uff05UP",
         "\u7cbe\u932c+7\u307e\u3067\u7d76\u5bfe\u6210\u529f", "\u7cbe\u932c+8\u307e\u3067\u7d76\u5bfe\u6210\u529f",
         "\u7cbe\u932c+7\u307e\u3067\u7d76\u5bfe\u88dc\u511f", "\u7cbe\u932c+8\u307e\u3067\u7d76\u5bfe\u88dc\u511f",
         "2-5\uff05UP"};
   /**
    * Percentage points that startRefine adds to the success rate when specialFlag is 1 and the
    * item is over its threshold, indexed [weapon level − 1, or 4 for armor][current refine level].
    * Example: a level 1 weapon at +7 gains penaltyRates[0][7] = 5.
    */
   private static final byte[][] penaltyRates = {{0, 0, 0, 0, 0, 0, 0, 5, 2, 2}, {0, 0, 0, 0, 0, 0, 5, 2, 2, 2},
         {0, 0, 0, 0, 0, 5, 2, 2, 2, 2}, {0, 0, 0, 0, 5, 2, 2, 2, 2, 2}, {0, 0, 0, 0, 5, 2, 2, 2, 2, 2}};
   /**
    * Values of talkStep in the enchant talk. handleSlotEnchantTalk only moves talkStep up or down
    * by one, so the steps are always visited in this order: three NPC pages, the fee and material
    * page, then the yes/no prompt.
    */
   private static int stepAsk = 0;
   private static int stepConfirm = 1;
   private static int stepCheck = 2;
   private static int stepFinal = 3;
   private static int stepRoll = 4;
   // Item ids of the pharmacy manuals; owning one unlocks its recipes.
   private static final int[] manualIds = {874, 875, 876, 877, 878, 879, 880, 881, 882};
   /**
    * Also sizes manualOwned. Pharmacy table rows name a manual by its 1-based position in
    * manualIds.
    */
   private static final int manualCount = Dialog.manualIds.length;
   /**
    * Fee for the decided candidate, taken from costTable in refine state 2. State 5 compares it
    * with the player's zeny and startRefine sends it with the request.
    */
   private int zenyCost;
   /**
    * Id of the accepted support item, or 0 when none; the protection notice on refine result page
    * 1 shows its description.
    */
   private int supportItemId;
   /**
    * Bonus code of the support item from getBonusIndex. Codes 2 and 3 make calcSuccessRate return
    * 100 below +7 and +8, and codes 4 and 5 add the protection page after a failure.
    */
   private int supportType;
   /**
    * Display name stored when the candidate is decided. The failure pages and the protection
    * notice show this stored text instead of reading the inventory slot again after the refine.
    */
   private String itemName;
   /**
    * Refine outcome that picks the state 13 and 14 texts: 0 success, 1 failure, 2 no candidates, 3
    * not enough zeny, 4 material missing, 5 any other reply.
    */
   private int resultCode;
   /**
    * The one effect this dialog keeps a handle to. startWalker stops the previous effect before
    * spawning a new one, and every wait state reads isFinished on it.
    */
   private Walker walker;
   /**
    * Row of choiceIndex and of the refine menu texts: 1 when supportCount is positive at the
    * moment state 5 enters state 6, else 0.
    */
   private int menuIndex;
   private int choiceSel;
   private boolean menuFocused;
   /**
    * Raised by setCommuResult and cleared by startRefine just before the request, so state 11 only
    * leaves its waiting branch for the reply to that request.
    */
   private boolean resultPending;
   /**
    * Raw refine reply: 1 leads to resultCode 0, 2 to resultCode 1, and any other value to
    * resultCode 5, whose message also prints this number.
    */
   private int commuResult;
   /**
    * Page inside a multi-page talk state (refine states 4 and 13); every path into those states
    * sets it to 0 first.
    */
   private int talkPage;
   private int recipeCount;
   /**
    * Recipe arrays filled by loadProduceItems with 64 rows each: itemIds holds product ids,
    * itemCounts the number of materials per recipe (not a quantity), and materialIds with
    * materialAmounts the id and required amount of up to five materials per recipe.
    */
   private int[] itemIds;
   private int[] itemCounts;
   private int[][] materialIds;
   /**
    * Slots of broken, usable equipment found in repair state 0; repairCount says how many entries
    * are used.
    */
   private int[] repairSlots;
   private int repairMaterial;
   private int repairCost;
   private int repairResult;
   /**
    * Raised by setRepairResult; repair state 3 keeps showing its waiting effect until it is set.
    */
   private boolean repairReady;
   private int repairCommuResult;
   /**
    * Slots of items that have a row in the enchant table, filled in enchant state 0 and counted by
    * enchantCandidateCount.
    */
   private int[] enchantCandidates;
   private int[][] materialAmounts;
   /**
    * Option indexes for 730-family production: hammerIndex 0 to 2, anvilIndex and elementIndex 0
    * to 4 where 0 means none.
    */
   private int hammerIndex;
   private int anvilIndex;
   private int elementIndex;
   /**
    * Number of star items, 0 to 3. The option handling in produce state 2 never leaves three stars
    * together with an element.
    */
   private int starCount;
   /**
    * Consumption list from buildMaterialList: listIds and listCounts are parallel arrays of
    * listCount entries, checked against the inventory before a produce request.
    */
   private int listCount;
   private int[] listIds;
   private int[] listCounts;
   /**
    * Percent sent with the produce request, computed in produce state 1 or 2 from the player's
    * stats and the chosen options; it is not clamped to 0 to 100.
    */
   private int successChance;
   /**
    * Raised by setProduceResult and cleared right before sendProduce, so produce state 5 waits for
    * the reply to this request.
    */
   private boolean produceReady;
   private int produceCommuResult;
   private int produceResult;
   private int repairCount;
   /**
    * Pharmacy reply fields: setPharmacyResult stores pharmCommuResult and raises pharmResultReady,
    * and handlePharmacyResult maps the reply to pharmResult 0 for success, 1 for failure or 2 for
    * anything else.
    */
   private boolean pharmResultReady;
   private int pharmCommuResult;
   private int pharmResult;
   /**
    * Pharmacy recipe arrays from loadPharmacyItems with 64 rows: pharmIds are products, pharmBonus
    * the per-recipe chance bonus, pharmSlots the material count per recipe, and the two grids the
    * material ids and amounts.
    */
   private int pharmRecipeCount;
   private int[] pharmIds;
   private int[] pharmBonus;
   private int[] pharmSlots;
   private int[][] pharmIdsGrid;
   private int[][] pharmCountGrid;
   /**
    * Input list for the chosen pharmacy recipe: pharmListSize entries in pharmInputIds and
    * pharmInputCounts, built in handlePharmacySelect and sent with the craft request.
    */
   private int pharmListSize;
   private int[] pharmInputIds;
   private int[] pharmInputCounts;
   private int pharmChance;
   /**
    * Highlight flag for yes/no prompts, true only in an update where a press landed on a choice;
    * each prompt state clears it before testing input.
    */
   private boolean focused;
   /**
    * Modal message flag. While it is set, the produce and pharmacy states only wait for a click
    * that clears it, and draw dims the screen and shows the text for warningKind.
    */
   private boolean warning;
   private int warningKind;
   /**
    * Slots of refinable items found in refine state 0, with candidateCount used entries;
    * selectedIndex indexes this array.
    */
   private int candidateCount;
   private int[] candidates;
   /**
    * supportSlots gets 100 fresh entries and supportCount resets to 0 whenever a candidate is
    * decided; states 9 and 10 list and read supportSlots[supportIndex].
    */
   private int supportCount;
   private int[] supportSlots;
   /**
    * Materials accepted for the decided item, in the same order as the material menu options: one
    * id for weapon levels 1 and 2, two for levels 3 and 4 and for armor.
    */
   private int needCount;
   private int[] needIds;
   private boolean materialFocus;
   /**
    * Slot of the chosen material from GameState.findItemSlot; state 5 treats -1 as not owned.
    */
   private int materialSlot;
   /**
    * Current state of the active mode. Numbers are per mode, and each mode's switch ignores values
    * it has no case for.
    */
   private int state = 0;
   /**
    * Selected row of yes/no prompts. States set it to 1 before opening a prompt, so the second
    * choice starts highlighted and a release decides only on the row last pressed.
    */
   private int cursor = 0;
   private int selectedIndex = 0;
   private int candidateScroll = 0;
   /**
    * The *Ready flags make list taps two-step: a press on a different row moves the selection and
    * clears the flag, the following release only re-arms it, and only a release on the already
    * selected row while the flag is set decides. A single tap on a new row therefore just
    * highlights it, and a second tap confirms.
    */
   private boolean candidateReady = true;
   private int supportIndex = 0;
   private int supportScroll = 0;
   private boolean supportReady = true;
   private int materialSel = 0;
   /**
    * -1 means no support item; hitRefineMenu and draw state 6 treat a null item for this slot as
    * no bonus.
    */
   private int supportSlot = -1;
   /**
    * Base rate from calcSuccessRate, stored when the refine menu is decided. startRefine adds any
    * penaltyRates bonus and clamps the sum to 0 to 100, while drawFailureInfo shows this stored
    * base value.
    */
   private int successPercent = 0;
   private int recipeIndex = 0;
   private int recipeScroll = 0;
   private boolean recipeReady = true;
   private int optionRow = 0;
   private boolean optionReady = true;
   private int listCursor = 0;
   private int listScroll = 0;
   /**
    * Item sent with the produce request, filled in produce state 3 from the recipe and the chosen
    * stars and element.
    */
   private Item produceItem = new Item();
   /**
    * Scratch item rebuilt on every draw of produce states 1 and 2 for the detail panel, kept apart
    * from produceItem so browsing recipes does not touch the pending product.
    */
   private Item previewItem = new Item();
   private int repairIndex = 0;
   private int repairScroll = 0;
   private int enchantResult = 0;
   private int enchantEntryCount = 0;
   private int enchantCandidateCount = 0;
   private int enchantIndex = 0;
   private int enchantScroll = 0;
   /**
    * Row of the enchant tables for the chosen item. findEnchantEntry returns -1 only for ids
    * without a row, and state 0 admits only items that have one.
    */
   private int enchantEntry = 0;
   private int talkStep = 0;
   private String[][] gradeMessages = {{"\u306f\u3001", "5\u7d1a\u306e\u3088\u3046\u3067\u3059\u306d\u3002", ""},
         {"\u306f\u3001", "4\u7d1a\u306e\u3088\u3046\u3067\u3059\u306d\u3002",
         "\u3046\u3093\u3002\u7121\u96e3\u306a\u9078\u629e\u3067\u3059\u3002"},
         {"\u306f\u3001", "3\u7d1a\u306e\u3088\u3046\u3067\u3059\u306d\u3002",
         "\u2026\u2026\u5c11\u3057\u96e3\u3057\u3044\u3067\u3059\u306d\u3002"},
         {"\u306f\u3001", "2\u7d1a\u3067\u3059\u3002",
         "\u2026\u2026\u304b\u306a\u308a\u96e3\u3057\u3044\u3067\u3059\u306d\u3002"},
         {"\u3048\u3063\u2026\u2026", "\u306f\u3001", "1\u7d1a\u3067\u3059\u3088\u2026\u2026"},
         {"\u306b\u3001", "\u6311\u6226\u3067\u3059\u304b\uff01\uff1f\u7279\u7d1a\u3067\u3059\u3088\uff01\uff01",
         "\u3053\u308c\u306f\u56f0\u96e3\u3092\u6975\u3081\u307e\u3059\u2026\u2026\u3046\u30fc\u3093\u2026"}};
   private boolean enchantReady = false;
   private int enchantCommuResult = 0;
   private int reservedCount = 0;
   private int reservedValue = 0;
   private int pharmIndex = 0;
   private int pharmScroll = 0;
   private boolean pharmReady = true;
   private int pharmListCursor = 0;
   private int pharmListScroll = 0;
   private Item pharmItem = new Item();
   /**
    * Set in pharmacy state 0 for each manual with a positive inventory count; this class never
    * clears a flag once set.
    */
   private boolean[] manualOwned = new boolean[Dialog.manualCount];
   private int mode;
   /**
    * NPC for the talk pages and result effects; 0 means none, which skips the talk states in
    * refine.
    */
   private int npcId;
   /**
    * Refine variant from the optional third argument. When it is 1 the NPC lines change, the fee
    * comes from costTable row 1, startRefine adds penaltyRates, and the result spawns an effect on
    * the NPC.
    */
   private int specialFlag;
   /**
    * Production skill id and skill level. itemCode picks the 730 or 739 family, filters recipes
    * with itemLevel, and both set the base success chance.
    */
   private int itemCode;
   private int itemLevel;
   /**
    * Repair type from the second argument: 0 for a zeny price, 1 for a material price.
    */
   private int repairType;
   private int repairZeny;
   private int repairValue;
   private int repairMaterialId;
   /**
    * Enchant tables loaded by the constructor, 150 rows each: item id, type, level, grade and fee,
    * plus up to four material ids and amounts whose count is kept in enchantMaterialTotals.
    */
   private int[] enchantItemIds;
   private int[] enchantTypes;
   private int[] enchantLevels;
   private int[] enchantGrades;
   private int[] enchantFees;
   private int[][] enchantMaterialIds;
   private int[][] enchantMaterialCounts;
   private int[] enchantMaterialTotals;
   private int pharmacyId;

   /**
    * Parses args by mode with Integer.parseInt, which throws NumberFormatException on malformed
    * text, and indexing past args' length throws ArrayIndexOutOfBoundsException. Only the refine
    * mode's third argument is optional, guarded by argCount and a null check.
    */
   public Dialog(int argCount, String[] args) {
      mode = Integer.parseInt(args[0]);
      if (mode == 0) {
         npcId = Integer.parseInt(args[1]);
         // An id with no NPC becomes 0, which the refine states read as having no NPC.
         if (GameScene.getNpc(npcId) == null) {
            npcId = 0;
         }
         if (3 <= argCount && args[2] != null) {
            specialFlag = Integer.parseInt(args[2]);
         }
      } else if (mode == 1) {
         itemCode = Integer.parseInt(args[1]);
         itemLevel = Integer.parseInt(args[2]);
      } else if (mode == 2) {
         repairType = Integer.parseInt(args[1]);
         int value = Integer.parseInt(args[2]);
         // Type 0 pairs the zeny amount with the game's serverVersion; type 1 reads a fourth
         // argument as the material amount.
         if (repairType == 0) {
            int sessionId = GameScene.game.serverVersion;
            repairZeny = value;
            repairValue = sessionId;
         } else if (repairType == 1) {
            int amount = Integer.parseInt(args[3]);
            repairMaterialId = value;
            repairValue = amount;
         }
      } else if (mode == 3) {
         npcId = Integer.parseInt(args[1]);
         // Capacity of 150 rows. A longer table throws inside the loop, and the catch then leaves
         // enchantEntryCount at 0.
         enchantItemIds = new int[150];
         enchantTypes = new int[150];
         enchantLevels = new int[150];
         enchantGrades = new int[150];
         enchantFees = new int[150];
         enchantMaterialIds = new int[150][4];
         enchantMaterialCounts = new int[150][4];
         enchantMaterialTotals = new int[150];
         enchantEntryCount = 0;
         try {
            byte[] data = GameView.loadRawResource("slotenchantlist.txt", true);
            InputStream stream = new ByteArrayInputStream(data);
            String[][][] tableHolder = new String[1][][];
            // readTable returns the row count and hands the rows back through the one-element
            // holder array.
            int rowCount = Utils.readTable(stream, tableHolder);
            String[][] rows = tableHolder[0];
            int entry = 0;
            for (int row = 0; row < rowCount; row++) {
               // Rows that are null, have an empty first column, or contain // anywhere in it are
               // skipped. Only kept rows advance entry, so table indexes differ from file row
               // numbers.
               if (rows[row] != null && rows[row][0] != null && rows[row][0].indexOf("//") < 0 && rows[row][0].length() > 0) {
                  enchantItemIds[entry] = Integer.parseInt(rows[row][0]);
                  enchantTypes[entry] = Integer.parseInt(rows[row][1]);
                  enchantLevels[entry] = Integer.parseInt(rows[row][2]);
                  enchantGrades[entry] = Integer.parseInt(rows[row][3]);
                  enchantFees[entry] = Integer.parseInt(rows[row][4]);
                  // Up to four material id and amount pairs follow the fixed columns.
                  int column = 5;
                  // Pairs are read while both columns of the next pair exist, so a row may list
                  // zero to four materials and a lone trailing id is ignored.
                  for (int pair = 0; pair < 4 && rows[row].length > column && rows[row].length > column + 1; pair++) {
                     int materialId = Integer.parseInt(rows[row][column++]);
                     short amount = Short.parseShort(rows[row][column++]);
                     enchantMaterialIds[entry][enchantMaterialTotals[entry]] = materialId;
                     enchantMaterialCounts[entry][enchantMaterialTotals[entry]] = amount;
                     enchantMaterialTotals[entry]++;
                  }
                  entry++;
               }
            }
            // Reached only when the whole table parsed. Any exception, such as a bad number or a
            // missing fixed column, skips it and leaves the count at 0, so enchant state 0 finds
            // no candidates.
            enchantEntryCount = entry;
            stream.close();
         } catch (Exception e) {}
         state = 0;
      } else if (mode == 4) {
         pharmacyId = Integer.parseInt(args[1]);
      }
      // Both soft button labels start empty; each state sets its own labels on every update.
      MenuButtons.setLabels("", "");
   }

   /**
    * Returns the refine success percentage for an item at its current refine level with the given
    * material and support bonus code. Invalid items and levels outside 0 to 10 give 0; codes 2 and
    * 3 return 100 early below +7 and +8; otherwise the table comes from the material and the row
    * from weapon level or armor. Example: a level 2 weapon at +6 reads successRates[1][1][6] = 90
    * with material 262, and successRates[0][1][6] = 60 with another material.
    */
   private static int calcSuccessRate(int itemId, int refineLevel, int materialId, int bonusType) {
      byte rate;
      if (Item.isInvalidId(itemId)) {
         rate = 0;
      } else if (refineLevel >= 0 && 10 >= refineLevel) {
         int category = Item.getCategory(itemId);
         if (bonusType == 2) {
            if (refineLevel < 7) {
               return 100;
            }
         } else if (bonusType == 3 && refineLevel < 8) {
            return 100;
         }
         int table;
         // Materials 261 and 262 select table 1; every other material id, including 0, uses table
         // 0.
         if (materialId != 262 && materialId != 261) {
            table = 0;
         } else {
            table = 1;
         }
         if (category == 1) {
            int weaponLevel = Item.getRange(itemId);
            // Weapon level 1 to 4 maps to rows 0 to 3 by subtracting one.
            rate = successRates[table != 0 ? 1 : 0][weaponLevel - 1][refineLevel];
         } else {
            // Categories other than weapon (1) and armor (2) get 0.
            rate = category == 2 ? successRates[table != 0 ? 1 : 0][4][refineLevel] : (byte) 0;
         }
      } else {
         rate = 0;
      }
      return rate;
   }

   /**
    * Loads the production recipes for one skill from skillproduceitem.txt. Each row holds skill
    * id, required skill level, product id and five material id and amount pairs; rows for skillId
    * whose required level is at most skillLevel are copied into the caller's arrays at the next
    * free index. Returns the number of recipes stored, and the arrays must hold all of them
    * (callers pass 64 rows of 5).
    */
   private static int loadProduceItems(int skillId, int skillLevel, int[] productIds, int[] materialTotals, int[][] materialIdTable, int[][] materialCountTable) {
      InputStream stream;
      int rowCount;
      String[][] rows;
      int row;
      int count;
      try {
         byte[] data = GameView.loadRawResource("skillproduceitem.txt", true);
         stream = new ByteArrayInputStream(data);
         String[][][] tableHolder = new String[1][][];
         rowCount = Utils.readTable(stream, tableHolder);
         rows = tableHolder[0];
         count = 0;
         row = 0;
      } catch (Exception e) {
         return 0;
      }
      try {
         for (; row < rowCount; row++) {
            if (rows[row] != null && rows[row][0] != null && rows[row][0].indexOf("//") < 0 && rows[row][0].length() > 0) {
               if (skillId == Integer.parseInt(rows[row][0])) {
                  if (skillLevel >= Integer.parseInt(rows[row][1])) {
                     productIds[count] = Integer.parseInt(rows[row][2]);
                     int column = 3;
                     int materialCount = 0;
                     // Every row must carry all five pairs. A short row or bad number throws, and
                     // the catch keeps the recipes already finished, because count only grows
                     // after a row is complete.
                     for (int pair = 0; pair < 5; pair++) {
                        int materialId = Integer.parseInt(rows[row][column++]);
                        short amount = Short.parseShort(rows[row][column++]);
                        if (!Item.isInvalidId(materialId)) {
                           // Invalid material ids are skipped, so each recipe's materials are
                           // packed from index 0 and materialTotals holds how many are set.
                           materialIdTable[count][materialCount] = materialId;
                           materialCountTable[count][materialCount] = amount;
                           materialCount++;
                        }
                     }
                     materialTotals[count] = materialCount;
                     count++;
                  }
               }
            }
         }
         stream.close();
      } catch (Exception e) {}
      return count;
   }

   /**
    * Hit-tests the material choice list at the position drawMaterialMenu draws it, using the same
    * prompt block and option set for the selected candidate's weapon level or armor. Returns the
    * row under the touch; callers treat a negative result as a miss.
    */
   private int hitMaterialMenu(boolean touched, int x, int y) {
      int width = GameView.getScreenWidth();
      int height = GameView.getScreenHeight();
      int centerX = width / 2;
      int centerY = height / 2;
      int slot = candidates[selectedIndex];
      int itemId = Game.state.getItem(slot).getItemId();
      int category = Item.getCategory(itemId);
      String[] messages;
      if (category == 1) {
         int weaponLevel = Item.getRange(itemId);
         messages = levelMessages[weaponLevel - 1];
      } else {
         messages = category == 2 ? levelMessages[4] : null;
      }
      String[] options;
      if (category == 1) {
         int weaponLevel = Item.getRange(itemId);
         if (weaponLevel != 1 && weaponLevel != 2) {
            options = new String[]{"\uff75\uff98\uff83\uff9e\uff75\uff7a\uff9d\u3067\u7cbe\u932c",
                  "\u6fc3\u7e2e\uff75\uff98\uff83\uff9e\uff75\uff7a\uff9d\u3067\u7cbe\u932c",
                  "\u30ad\u30e3\u30f3\u30bb\u30eb"};
         } else {
            options = new String[]{"\u7cbe\u932c\u3092\u4f9d\u983c\u3059\u308b", "\u30ad\u30e3\u30f3\u30bb\u30eb"};
         }
      } else if (category == 2) {
         options = new String[]{"\uff74\uff99\uff86\uff73\uff91\u3067\u7cbe\u932c",
               "\u6fc3\u7e2e\uff74\uff99\uff86\uff73\uff91\u3067\u7cbe\u932c", "\u30ad\u30e3\u30f3\u30bb\u30eb"};
      } else {
         options = null;
      }
      int optionCount = options != null ? options.length : 0;
      centerY -= 128;
      // The list starts below the prompt: 44 pixels per prompt line plus 16, the same formula
      // drawMaterialMenu uses. Example: a three-line prompt puts the list 148 pixels below centerY
      // − 128.
      return UiUtil.hitChoiceList(touched, x, y, optionCount, options, centerX, centerY + (messages.length * 22 * 2 + 16));
   }

   /**
    * Hit-tests the four-row candidate list at the y that drawRefineTarget uses (top + 194) and
    * that refine state 2 passes to scrollList; returns an absolute row index.
    */
   private static int hitCandidateList(boolean touched, int x, int y, int scroll, int count) {
      int width = GameView.getScreenWidth();
      int listY = GameView.getScreenHeight() / 2 - 240 + 36 + 194;
      return UiUtil.hitFixedRow(touched, x, y, scroll, count, 4, width / 2 - 236, listY, 472, 168, 64);
   }

   /**
    * Loads the pharmacy recipes from skillpharmacyItem.txt whose manual number is owned. Each row
    * holds a manual number, product id, chance bonus and five material pairs; pharmacy state 0
    * fills manualOwned before calling, which this filter depends on. Any exception stops the scan
    * and returns the recipes finished so far.
    */
   private int loadPharmacyItems(int[] productIds, int[] bonuses, int[] materialTotals, int[][] materialIdTable, int[][] materialCountTable) {
      int count = 0;
      try {
         byte[] data = GameView.loadRawResource("skillpharmacyItem.txt", true);
         InputStream stream = new ByteArrayInputStream(data);
         String[][][] tableHolder = new String[1][][];
         int rowCount = Utils.readTable(stream, tableHolder);
         String[][] rows = tableHolder[0];
         count = 0;
         for (int row = 0; row < rowCount; row++) {
            if (rows[row] != null && rows[row][0] != null && rows[row][0].indexOf("//") < 0 && rows[row][0].length() > 0) {
               int manual = Integer.parseInt(rows[row][0]);
               // Manual numbers are 1-based positions in manualIds; numbers outside 1 to
               // manualCount, including 0, never match. Example: manual 3 needs manualOwned[2],
               // the flag for item 876.
               if (manual > 0 && manualCount >= manual ? manualOwned[manual - 1] : false) {
                  productIds[count] = Integer.parseInt(rows[row][1]);
                  bonuses[count] = Integer.parseInt(rows[row][2]);
                  int materialCount = 0;
                  int column = 3;
                  for (int pair = 0; pair < 5; pair++) {
                     int materialId = Integer.parseInt(rows[row][column++]);
                     short amount = Short.parseShort(rows[row][column++]);
                     if (!Item.isInvalidId(materialId)) {
                        materialIdTable[count][materialCount] = materialId;
                        materialCountTable[count][materialCount] = amount;
                        materialCount++;
                     }
                  }
                  materialTotals[count] = materialCount;
                  count++;
               }
            }
         }
         stream.close();
      } catch (Exception e) {}
      return count;
   }

   /**
    * Replaces the dialog's one effect: stops any current walker, spawns effectId through the map
    * and places it at the owner's position. If spawning returns null the field stays null, which
    * the wait states read as no effect running.
    */
   private void startWalker(int effectId, Entity owner) {
      if (walker != null) {
         walker.stop();
         walker = null;
      }
      walker = GameScene.map.spawnEffect(1, effectId);
      if (walker != null) {
         walker.setPosition(owner.position);
      }
   }

   /**
    * Draws the four option rows of 730-family production: hammer, anvil, element and stars. A
    * highlight bar marks selectedRow, rows are 40 pixels apart, and blinking arrows flank the
    * value of optionRow.
    */
   private void drawProduceOptions(Graphics g, int x, int y, int selectedRow) {
      FrameSet2 frames = Game.frameSets[0];
      BitmapImage image = (BitmapImage) ResourceLoader.get(frames.handle);
      Bounds arrow = frames.cellAt(9000, 19);
      UiUtil.drawListBackground(g, x + 2, y + 2, 468, 164, UiUtil.panelColor, UiUtil.rowColorEven, UiUtil.rowColorOdd, 40, 0);
      g.setColorArgb(137, 248, 220, 204);
      g.fillRect(x, selectedRow * 40 + y + 4, 472, 38);
      UiUtil.drawFrame(g, x, y, 472, 168, 1);
      for (int line = 0; line < 4; line++) {
         int labelX = x + 14;
         int valueX = labelX + 140 + 32 + 120;
         int lineY = y + 12 + line * 20 * 2;
         if (line == optionRow) {
            // Advances the player's shared blinkCounter through UiUtil.stepCounter on each draw;
            // it indexes UiUtil.arrowFrames for the arrow alpha, which is reset to 255 afterwards
            // so later drawing is unaffected.
            GameScene.player.blinkCounter = UiUtil.stepCounter(GameScene.player.blinkCounter, 8);
            image.setAlpha(UiUtil.arrowFrames[GameScene.player.blinkCounter]);
            // The left and right halves of the arrow cell sit against points 120 pixels either
            // side of valueX, near the rectangles produce state 2 tests for taps.
            g.drawImageClip(image, valueX - (arrow.width / 2 + 120), lineY, arrow.srcX, arrow.srcY, arrow.width / 2, arrow.height);
            g.drawImageClip(image, valueX + 120, lineY, arrow.srcX + arrow.width / 2, arrow.srcY, arrow.width / 2, arrow.height);
            image.setAlpha(255);
         }
         if (line == 0) {
            g.setColorRgb(255, 255, 0);
            g.drawTextOutlined("\u91d1\u69cc", labelX, lineY, 3, Graphics.rgb(0, 0, 0));
            g.setColorRgb(0, 0, 0);
            // The hammer id comes from the same three ids that buildMaterialList puts first in the
            // consumption list.
            g.drawTextAligned(Item.getDescription((new int[]{212, 213, 214})[hammerIndex]), valueX, lineY, 2);
         } else if (line == 1) {
            // Index 0 is a placeholder for no anvil and draws a fixed label instead of an item
            // description.
            int[] anvils = {0, 539, 540, 541, 542};
            g.setColorRgb(255, 255, 0);
            g.drawTextOutlined("\u91d1\u6577", labelX, lineY, 3, Graphics.rgb(0, 0, 0));
            String text = anvilIndex == 0 ? "\u4f7f\u7528\u3057\u306a\u3044" : Item.getDescription(anvils[anvilIndex]);
            g.setColorRgb(0, 0, 0);
            g.drawTextAligned(text, valueX, lineY, 2);
         } else if (line == 2) {
            g.setColorRgb(255, 255, 0);
            g.drawTextOutlined("\u5c5e\u6027\u4ed8\u4e0e", labelX, lineY, 3, Graphics.rgb(0, 0, 0));
            // Element indexes 1 to 4 are drawn with their stat name and rank colour and outline; 0
            // draws the fixed not-applied label.
            if (elementIndex > 0 && 4 >= elementIndex) {
               String text = Entity.getStatName(elementIndex) + "\u5c5e\u6027\u4ed8\u4e0e";
               int color = UiUtil.rankColors[elementIndex];
               int outline = UiUtil.rankSizes[elementIndex];
               g.setColor(color);
               g.drawTextStyled(text, valueX, lineY, 2, 3, outline);
            } else {
               g.setColorRgb(0, 0, 0);
               g.drawTextAligned("\u4ed8\u4e0e\u3057\u306a\u3044", valueX, lineY, 2);
            }
         } else if (line == 3) {
            g.setColorRgb(255, 255, 0);
            g.drawTextOutlined("\u661f\u306e\u304b\u3051\u3089", labelX, lineY, 3, Graphics.rgb(0, 0, 0));
            if (starCount == 0) {
               g.setColorRgb(0, 0, 0);
               g.drawTextAligned("\u4ed8\u4e0e\u3057\u306a\u3044", valueX, lineY, 2);
            } else {
               g.setColorRgb(0, 0, 0);
               g.drawTextAligned(starCount + "\u500b\u4ed8\u4e0e", valueX, lineY, 2);
            }
         }
      }
   }

   /**
    * Draws a 144-pixel panel titled with a header and up to two bonus labels from effectLabels.
    * Codes outside 1 to 6 are skipped, and the second label moves down one 28-pixel line only when
    * the first was drawn.
    */
   private static void drawItemEffects(Graphics g, int x, int y, int firstEffect, int secondEffect) {
      drawPanelFrame(g, x, y, 144, Graphics.argb(0, 0, 0, 192), 2);
      BitmapImage image = (BitmapImage) ResourceLoader.get(Game.frameSets[0].handle);
      Bounds ornament = Game.frameSets[0].cellAt(9000, 78);
      g.drawImageClip(image, x + 120, y + 10, ornament.srcX, ornament.srcY, ornament.width, ornament.height);
      g.drawImageTransformed(image, x + 472 - (ornament.width + 120), y + 10, ornament.srcX, ornament.srcY, ornament.width, ornament.height, 1);
      g.setColorRgb(255, 255, 255);
      int outline = Graphics.rgb(0, 51, 153);
      g.drawTextStyled("\u30a2\u30a4\u30c6\u30e0\u52b9\u679c", x + 236, y + 12, 2, 3, outline);
      int line;
      if (firstEffect > 0 && firstEffect < 7) {
         g.drawTextStyled(effectLabels[firstEffect], x + 236, y + 12 + 32, 2, 3, outline);
         line = 1;
      } else {
         line = 0;
      }
      if (secondEffect > 0 && secondEffect < 7) {
         g.drawTextStyled(effectLabels[secondEffect], x + 236, y + 12 + 32 + line * 28, 2, 3, outline);
      }
   }

   /**
    * All panels in this dialog share the 472-pixel width that the list hit tests assume.
    */
   private static void drawPanelFrame(Graphics g, int x, int y, int height, int color, int style) {
      UiUtil.fillPanel(g, x, y, 472, height, color, style);
   }

   private static void drawMessage(Graphics g, String speaker, String[] lines, int lineCount) {
      int width = GameView.getScreenWidth();
      int height = GameView.getScreenHeight();
      int barHeight = Game.getViewOffset();
      int x = width / 2 - 240;
      int y = height - (barHeight + 120);
      UiUtil.drawCaption(g, x, y);
      if (lines != null) {
         g.setColor(255);
         for (int line = 0; line < lineCount; line++) {
            if (lines[line] != null) {
               ScriptRunner.drawText(g, lines[line], x + 16, y + 16 + line * 32, 1);
            }
         }
      }
      // Blinking "next page" marker.
      if (System.currentTimeMillis() / 100L % 10L < 7L) {
         FrameSet2 frames = Game.frameSets[0];
         BitmapImage image = (BitmapImage) ResourceLoader.get(frames.handle);
         Bounds marker = frames.cellAt(9000, 9);
         y += 16;
         g.drawImageClip(image, x + 480 - 30 - 22, y + 64 - 8, marker.srcX, marker.srcY, marker.width, marker.height);
      }
      if (speaker != null) {
         int nameY = height - (barHeight + 164);
         ScriptRunner.drawTitleBar(g, x, nameY);
         g.setColor(UiUtil.textColor);
         g.drawTextStyled(speaker, x + 120, nameY + 8, 2, 3, UiUtil.textOutlineColor);
      }
   }

   /**
    * Tells whether the item's current refine level is past its threshold: weapons of level 1 to 4
    * over +6, +5, +4 and +3, armor over +3; other categories and null are not. Example: a level 2
    * weapon at +6 returns true because 5 < 6.
    */
   private static boolean isOverSafeLevel(Item item) {
      boolean over;
      if (item == null) {
         over = false;
      } else {
         int itemId = item.getItemId();
         int category = Item.getCategory(itemId);
         byte refineLevel = item.getQuality();
         if (category == 1) {
            int levelIndex = Item.getRange(itemId) - 1;
            if ((new int[]{6, 5, 4, 3})[levelIndex] < refineLevel) {
               return true;
            }
         } else {
            if (category != 2) {
               return false;
            }
            if (3 < refineLevel) {
               return true;
            }
         }
         over = false;
      }
      return over;
   }

   /**
    * Shared close handler for the repair and enchant result screens: blanks both soft buttons and
    * returns 1, with a click sound, only for a click that is not on either button.
    */
   private static int handleResultClose(ObjectFlags input) {
      boolean released = input.active;
      int x = input.priority;
      int y = input.zOrder;
      MenuButtons.setLabels("", "");
      int result;
      if (!MenuButtons.hitTestButton(released, x, y, 0, Game.getViewOffset()) && !MenuButtons.hitTestButton(released, x, y, 1, Game.getViewOffset())
            && UiUtil.isClicked(released, x, y)) {
         Game.playSound(1);
         result = 1;
      } else {
         result = 0;
      }
      return result;
   }

   /**
    * Hit-tests the refine menu at the position draw state 6 uses. The list starts half its height
    * below centerY − 218 + 144 and drops a further 144 when the material or support item has a
    * bonus code, because drawItemEffects then fills that space. Example: the two-row menu starts
    * (88 + 16) / 2 = 52 pixels below that base.
    */
   private int hitRefineMenu(boolean touched, int x, int y) {
      int width = GameView.getScreenWidth();
      int height = GameView.getScreenHeight();
      int centerX = width / 2;
      int centerY = height / 2;
      String[][] menus = {{"\u7cbe\u932c\u958b\u59cb", "\u30ad\u30e3\u30f3\u30bb\u30eb"},
            {"\u7cbe\u932c\u958b\u59cb", "\u88dc\u52a9\u30a2\u30a4\u30c6\u30e0\u3092\u4f7f\u3046",
            "\u30ad\u30e3\u30f3\u30bb\u30eb"}};
      int materialBonus = getBonusIndex(Game.state.getItem(materialSlot).getItemId());
      Item support = Game.state.getItem(supportSlot);
      int supportBonus = support != null ? getBonusIndex(support.getItemId()) : 0;
      centerY -= 218;
      int menuY = centerY + 144 + (menus[menuIndex].length * 22 * 2 + 16) / 2;
      if (materialBonus != 0 || supportBonus != 0) {
         menuY += 144;
      }
      return UiUtil.hitChoiceList(touched, x, y, menus[menuIndex].length, menus[menuIndex], centerX, menuY);
   }

   /**
    * Hit-tests the five-row support list at the same rectangle refine state 9 passes to
    * scrollList.
    */
   private static int hitSupportList(boolean touched, int x, int y, int scroll, int count) {
      int width = GameView.getScreenWidth();
      int height = GameView.getScreenHeight();
      return UiUtil.hitFixedRow(touched, x, y, scroll, count, 5, width / 2 - 236, height / 2 - 218 + 144, 472, 210, 64);
   }

   /**
    * Kind 1 is the only kind drawWarning has text for.
    */
   private void showWarning() {
      warning = true;
      warningKind = 1;
   }

   /**
    * Handles the enchant talk. On the three NPC pages a click advances and button 0 returns to the
    * item list (state 1); stepFinal advances only on a click off button 0; stepRoll is the yes/no
    * prompt that checks the fee and materials and sends the request. Returns 1 only when button 1
    * is hit.
    */
   private int handleSlotEnchantTalk(ObjectFlags input) {
      boolean pressed = input.solid;
      boolean released = input.active;
      int x = input.priority;
      int y = input.zOrder;
      MenuButtons.setLabels("\u623b\u308b", "\uff79\uff9e\uff70\uff91\u623b");
      int result;
      // Button 1 is tested before any step, so it leaves the dialog from every step.
      if (MenuButtons.hitTestButton(released, x, y, 1, Game.getViewOffset())) {
         Game.playSound(2);
         result = 1;
      } else {
         if (talkStep == stepAsk) {
            if (MenuButtons.hitTestButton(released, x, y, 0, Game.getViewOffset())) {
               Game.playSound(2);
               state = 1;
            } else if (UiUtil.isClicked(released, x, y)) {
               talkStep++;
            }
         } else if (talkStep == stepConfirm) {
            if (MenuButtons.hitTestButton(released, x, y, 0, Game.getViewOffset())) {
               Game.playSound(2);
               state = 1;
            } else if (UiUtil.isClicked(released, x, y)) {
               talkStep++;
            }
         } else if (talkStep == stepCheck) {
            if (MenuButtons.hitTestButton(released, x, y, 0, Game.getViewOffset())) {
               Game.playSound(2);
               state = 1;
            } else if (UiUtil.isClicked(released, x, y)) {
               talkStep++;
            }
         } else if (talkStep == stepFinal) {
            boolean clicked = UiUtil.isClicked(released, x, y);
            // A click that also hits button 0 goes back to the item list instead of forward.
            if (MenuButtons.hitTestButton(released, x, y, 0, Game.getViewOffset()) ? false : clicked) {
               Game.playSound(1);
               talkStep++;
            } else if (MenuButtons.hitTestButton(released, x, y, 0, Game.getViewOffset())) {
               Game.playSound(2);
               state = 1;
            }
         } else if (talkStep == stepRoll) {
            int width = GameView.getScreenWidth();
            int height = GameView.getScreenHeight();
            focused = false;
            boolean decided;
            // Same rule as the other prompts: a press on a choice moves cursor and sets focused,
            // and only a release on the choice under cursor decides.
            if (released) {
               int choice = UiUtil.hitTestChoices(released, x, y, 2, UiUtil.choiceButtons, width / 2, height / 2);
               decided = choice >= 0 && choice == cursor;
            } else {
               if (pressed) {
                  int choice = UiUtil.hitTestChoices(pressed, x, y, 2, UiUtil.choiceButtons, width / 2, height / 2);
                  if (choice >= 0) {
                     cursor = choice;
                     focused = true;
                  }
               }
               decided = false;
            }
            if (decided) {
               // Choice 1 steps back to the fee page instead of leaving.
               if (cursor == 1) {
                  Game.playSound(2);
                  talkStep--;
               } else {
                  Game.playSound(1);
                  // Zeny is checked before materials, so a player short of both sees enchantResult
                  // 3.
                  if (Game.state.stats.zeny >= enchantFees[enchantEntry]) {
                     int[] foundSlots = new int[enchantMaterialTotals[enchantEntry]];
                     int entry = enchantEntry;
                     int[] materialIdRow = enchantMaterialIds[entry];
                     int[] materialCountRow = enchantMaterialCounts[entry];
                     int total = enchantMaterialTotals[entry];
                     int found = 0;
                     // Each material row is matched at most once, by the first slot holding that
                     // id with at least the required amount. Amounts in separate stacks are not
                     // added together, and one slot can satisfy several rows that name the same
                     // id.
                     boolean[] matched = new boolean[total];
                     int slot = 0;
                     boolean enough;
                     while (true) {
                        // Scans inventory slots 0 to 99 and stops as soon as every row is matched;
                        // running out of slots means some material is missing, which leads to
                        // enchantResult 4.
                        if (slot >= 100) {
                           enough = false;
                           break;
                        }
                        Item item = Game.state.getItem(slot);
                        if (item != null) {
                           int itemId = item.getItemId();
                           if (!Item.isInvalidId(itemId)) {
                              int owned = item.getCount();
                              for (int index = 0; index < total; index++) {
                                 if (!matched[index] && materialIdRow[index] == itemId && materialCountRow[index] <= owned) {
                                    matched[index] = true;
                                    foundSlots[found] = slot;
                                    found++;
                                 }
                              }
                              if (found >= total) {
                                 enough = true;
                                 break;
                              }
                           }
                        }
                        slot++;
                     }
                     if (enough) {
                        // Cleared before sending so state 3 only reacts to the reply to this
                        // request.
                        enchantReady = false;
                        enchantCommuResult = 0;
                        // Sends the candidate slot with the entry's type, level, fee and material
                        // lists; state 3 then waits for setEnchantResult.
                        GameScene.game.sendSlotEnchant(enchantCandidates[enchantIndex], enchantTypes[enchantEntry], enchantLevels[enchantEntry],
                              enchantFees[enchantEntry], enchantMaterialTotals[enchantEntry], enchantMaterialIds[enchantEntry],
                              enchantMaterialCounts[enchantEntry]);
                        state = 3;
                     } else {
                        enchantResult = 4;
                        state = 4;
                     }
                  } else {
                     enchantResult = 3;
                     state = 4;
                  }
               }
            } else if (MenuButtons.hitTestButton(released, x, y, 0, Game.getViewOffset())) {
               Game.playSound(2);
               talkStep--;
            }
         }
         result = 0;
      }
      return result;
   }

   /**
    * Hit-tests the yes/no menu of the failure warning at the y drawFailureInfo uses: half the
    * height of its three-line text block, (132 + 16) / 2 = 74 pixels, below centerY − 218 + 144.
    */
   private static int hitFailConfirm(boolean touched, int x, int y) {
      int width = GameView.getScreenWidth();
      int height = GameView.getScreenHeight();
      return UiUtil.hitChoiceList(touched, x, y, 0, null, width / 2,
            height / 2 - 218 + 144 + (new String[]{"\u7cbe\u932c\u306b\u5931\u6557\u3059\u308b\u3068",
            "\u30a2\u30a4\u30c6\u30e0\u3092\u6d88\u5931\u3057\u307e\u3059\u304c",
            "\u3088\u308d\u3057\u3044\u3067\u3059\u304b\uff1f"}.length * 22 * 2 + 16) / 2);
   }

   /**
    * Hit-tests the four-row recipe list at the y produce state 1 draws it (panelY + 200) and
    * passes to scrollList.
    */
   private static int hitRecipeList(boolean touched, int x, int y, int scroll, int count) {
      int width = GameView.getScreenWidth();
      int listY = GameView.getScreenHeight() / 2 - 240 + 48 + 200;
      return UiUtil.hitFixedRow(touched, x, y, scroll, count, 4, width / 2 - 236, listY, 472, 168, 64);
   }

   private void hideWarning() {
      warning = false;
      warningKind = 0;
   }

   /**
    * Only warningKind 1 has text; other kinds draw nothing even while warning is set.
    */
   private void drawWarning(Graphics g) {
      if (warning) {
         int width = GameView.getScreenWidth();
         int height = GameView.getScreenHeight();
         String[] lines;
         if (warningKind == 1) {
            lines = new String[]{"\u5fc5\u8981\u306a\u30a2\u30a4\u30c6\u30e0\u304c\u8db3\u308a\u307e\u305b\u3093\u3002"};
         } else {
            lines = null;
         }
         if (lines != null) {
            GameScene.player.drawMessage(g, width / 2, height / 2, lines, 2, false, 0, true, 0);
         }
      }
   }

   /**
    * Runs the pharmacy recipe list with the same scroll, press and release rules as the other
    * lists. A confirmed row builds the input list and the success chance, then moves to the
    * material screen (state 3); either soft button returns 1.
    */
   private int handlePharmacySelect(ObjectFlags input) {
      boolean pressed = input.solid;
      boolean released = input.active;
      int x = input.priority;
      int y = input.zOrder;
      MenuButtons.setLabels("\u623b\u308b", "\uff79\uff9e\uff70\uff91\u623b");
      // UiUtil.scrollPair is shared static storage: each list loads its scroll offset and index
      // before scrollList and reads them back only when it reports a scroll.
      UiUtil.scrollPair[0] = pharmScroll;
      UiUtil.scrollPair[1] = pharmIndex;
      int[] pair = UiUtil.scrollPair;
      int count = pharmRecipeCount;
      int width = GameView.getScreenWidth();
      int listY = GameView.getScreenHeight() / 2 - 240 + 48 + 200;
      int listX = width / 2 - 236;
      boolean decided;
      // A scroll consumes the update, so no selection or decision happens in the same frame.
      if (GameScene.player.scrollList(pair, count, 4, false, listX, listY, 472, 168)) {
         pharmScroll = UiUtil.scrollPair[0];
         pharmIndex = UiUtil.scrollPair[1];
         decided = false;
      } else if (released) {
         if (!pharmReady) {
            pharmReady = true;
            decided = false;
         } else {
            int hit = hitPharmacyList(released, x, y, pharmScroll, pharmRecipeCount);
            decided = hit >= 0 && hit == pharmIndex;
         }
      } else {
         if (pressed) {
            int hit = hitPharmacyList(pressed, x, y, pharmScroll, pharmRecipeCount);
            if (hit >= 0 && pharmIndex != hit) {
               pharmIndex = hit;
               pharmReady = false;
               Game.playSound(4);
            }
         }
         decided = false;
      }
      int result;
      // Both soft buttons leave the dialog from this list, and they are tested before a decided
      // row is acted on.
      if (MenuButtons.hitTestButton(released, x, y, 0, Game.getViewOffset())) {
         Game.playSound(2);
         result = 1;
      } else if (MenuButtons.hitTestButton(released, x, y, 1, Game.getViewOffset())) {
         Game.playSound(2);
         result = 1;
      } else {
         if (decided) {
            Game.playSound(1);
            // Builds the input list: entry 0 is one of item 873, then the recipe's materials in
            // order, so its size is 1 + pharmSlots. Example: a recipe with three materials gives
            // four entries.
            pharmListSize = 0;
            pharmListSize++;
            pharmListSize += pharmSlots[pharmIndex];
            pharmInputIds = new int[pharmListSize];
            pharmInputCounts = new int[pharmListSize];
            pharmInputIds[0] = 873;
            pharmInputCounts[0] = 1;
            int index = 1;
            int materialCount = pharmSlots[pharmIndex];
            int[] ids = pharmIdsGrid[pharmIndex];
            int[] counts = pharmCountGrid[pharmIndex];
            for (int material = 0; material < materialCount; material++) {
               pharmInputIds[index] = ids[material];
               pharmInputCounts[index] = counts[material];
               index++;
            }
            Unit2 player = SyncWorker.currentSlotRecord();
            int pharmacyLevel = player.getUpgradeLevel(761);
            int researchLevel = player.getUpgradeLevel(760);
            int craftStat = player.startTimerU();
            int attack = player.getAttack();
            int speed = player.getSpeed();
            // Chance in percent: (defense × 5 + pharmacy level × 100 + research level × 300 +
            // startTimerU × 20 + attack × 10 + speed × 10 + recipe bonus) / 100. Example: defense
            // 10, levels 5 and 2, startTimerU 30, attack 20, speed 10 and bonus 500 give 2550 /
            // 100 = 25.
            int chance = (player.getDefense() * 5 + (pharmacyLevel * 100 + researchLevel * 300 + craftStat * 20 + attack * 10 + speed * 10)
                  + pharmBonus[pharmIndex]) / 100;
            // Negative sums clamp to 0; no upper clamp is applied here.
            pharmChance = chance < 0 ? 0 : chance;
            state = 3;
         }
         result = 0;
      }
      return result;
   }

   /**
    * Hit-tests the support confirmation at the position draw state 10 uses for its confirm box,
    * half the two-line block height below centerY − 218 + 144.
    */
   private int hitSupportConfirm(boolean touched, int x, int y) {
      int width = GameView.getScreenWidth();
      int height = GameView.getScreenHeight();
      int centerX = width / 2;
      int centerY = height / 2;
      int slot = supportSlots[supportIndex];
      String[] lines = {Game.state.getItem(slot).getDisplayNameInstance(), "\u3092\u4f7f\u3044\u307e\u3059\u304b\uff1f"};
      return UiUtil.hitChoiceList(touched, x, y, lines.length, lines, centerX, centerY - 218 + 144 + (lines.length * 22 * 2 + 16) / 2);
   }

   /**
    * Hit-tests the eight-row enchant candidate list at centerY − 160, the rectangle enchant state
    * 1 passes to scrollList.
    */
   private static int hitEnchantList(boolean touched, int x, int y, int scroll, int count) {
      int width = GameView.getScreenWidth();
      int height = GameView.getScreenHeight();
      return UiUtil.hitFixedRow(touched, x, y, scroll, count, 8, width / 2 - 236, height / 2 - 160, 472, 336, 64);
   }

   /**
    * Sends the refine request for the selected candidate. The rate is successPercent plus, when
    * specialFlag is 1 and the item is over its threshold, penaltyRates for its level row and
    * current refine level, clamped to 0 to 100. Example: a level 1 weapon at +7 with a 60 base
    * gains 5 and sends 65.
    */
   private void startRefine() {
      int slot = candidates[selectedIndex];
      Item item = Game.state.getItem(slot);
      int itemId = item.getItemId();
      int category = Item.getCategory(itemId);
      byte refineLevel = item.getQuality();
      int bonus;
      if (specialFlag == 1 && isOverSafeLevel(item)) {
         if (category == 1) {
            int weaponLevel = Item.getRange(itemId);
            bonus = penaltyRates[weaponLevel - 1][refineLevel];
         } else if (category == 2) {
            bonus = penaltyRates[4][refineLevel];
         } else {
            bonus = 0;
         }
      } else {
         bonus = 0;
      }
      int rate = bonus + successPercent;
      if (100 < rate) {
         rate = 100;
      }
      int finalRate = rate < 0 ? 0 : rate;
      // Cleared before sending so state 11 waits for the reply to this request.
      resultPending = false;
      commuResult = 0;
      GameScene.game.sendEnchant(slot, zenyCost, materialSlot, supportSlot, supportType, finalRate, refineLevel);
   }

   /**
    * Draws the status panel for the selected slot above a four-row candidate list at top + 194,
    * the rectangle hitCandidateList tests.
    */
   private void drawRefineTarget(Graphics g) {
      int width = GameView.getScreenWidth();
      int top = GameView.getScreenHeight() / 2 - 240 + 36;
      int slot = candidates[selectedIndex];
      UiUtil.drawStatusInfo(g, width / 2, top, 0, slot);
      UiUtil.drawItemList(g, width / 2, top + 194, selectedIndex, candidateScroll, 0, 0, null, candidates, 4, candidateCount, 0, 0);
   }

   /**
    * Runs the pharmacy confirmation. While the warning is up a click only clears it; otherwise
    * choice 0 rechecks the inventory and sends the craft request (state 5), button 1 returns 1,
    * and button 0 or choice 1 go back to the material screen (state 3).
    */
   private int handlePharmacyConfirm(ObjectFlags input) {
      boolean pressed = input.solid;
      boolean released = input.active;
      int x = input.priority;
      int y = input.zOrder;
      if (warning) {
         MenuButtons.setLabels("", "");
         if (UiUtil.isClicked(released, x, y)) {
            hideWarning();
         }
      } else {
         MenuButtons.setLabels("\u623b\u308b", "\uff79\uff9e\uff70\uff91\u623b");
         focused = false;
         boolean decided;
         if (released) {
            int choice = hitPharmacyConfirm(released, x, y);
            decided = choice >= 0 && choice == cursor;
         } else {
            if (pressed) {
               int choice = hitPharmacyConfirm(pressed, x, y);
               if (choice >= 0) {
                  cursor = choice;
                  focused = true;
               }
            }
            decided = false;
         }
         // Button 0 and a decided choice 1 both fall through to the end and return to state 3.
         if (!MenuButtons.hitTestButton(released, x, y, 0, Game.getViewOffset())) {
            if (MenuButtons.hitTestButton(released, x, y, 1, Game.getViewOffset())) {
               Game.playSound(2);
               return 1;
            }
            if (!decided) {
               return 0;
            }
            if (cursor == 0) {
               Game.playSound(1);
               boolean missing = false;
               // Counts are checked again here, not only in state 3, so the request reflects the
               // inventory at confirmation; a shortage shows the warning and stays in this state.
               for (int index = 0; index < pharmListSize; index++) {
                  if (GameState.countItems(pharmInputIds[index]) < pharmInputCounts[index]) {
                     missing = true;
                     break;
                  }
               }
               if (missing) {
                  showWarning();
                  return 0;
               }
               pharmResultReady = false;
               pharmCommuResult = 0;
               // Sends the stored pharmChance with the input list; state 5 then waits for
               // setPharmacyResult.
               GameScene.game.sendCraft(pharmItem, pharmListSize, pharmInputIds, pharmInputCounts, pharmChance);
               state = 5;
               return 0;
            }
         }
         Game.playSound(2);
         state = 3;
      }
      return 0;
   }

   /**
    * Hit-tests the produce confirmation at the y draw uses for its message, panelY + 200 + 30.
    */
   private static int hitProduceConfirm(boolean touched, int x, int y) {
      int width = GameView.getScreenWidth();
      int height = GameView.getScreenHeight();
      int centerX = width / 2;
      int choiceY = height / 2 - 240 + 48 + 200 + 30;
      return UiUtil.hitTestChoices(touched, x, y, 1, UiUtil.choiceButtons, centerX, choiceY);
   }

   /**
    * Hit-tests the four-row pharmacy recipe list at the rectangle handlePharmacySelect passes to
    * scrollList.
    */
   private static int hitPharmacyList(boolean touched, int x, int y, int scroll, int count) {
      int width = GameView.getScreenWidth();
      int listY = GameView.getScreenHeight() / 2 - 240 + 48 + 200;
      return UiUtil.hitFixedRow(touched, x, y, scroll, count, 4, width / 2 - 236, listY, 472, 168, 64);
   }

   /**
    * Draws the material prompt, with %zeny replaced by zenyCost, and the material choice list
    * below it. Weapon levels 1 and 2 get one material option plus cancel; levels 3 and 4 and armor
    * get two material options plus cancel, matching the needIds order set in refine state 2.
    */
   private void drawMaterialMenu(Graphics g) {
      int width = GameView.getScreenWidth();
      int height = GameView.getScreenHeight();
      int centerX = width / 2;
      int centerY = height / 2;
      int slot = candidates[selectedIndex];
      int itemId = Game.state.getItem(slot).getItemId();
      int category = Item.getCategory(itemId);
      String[] template = null;
      if (category == 1) {
         int weaponLevel = Item.getRange(itemId);
         template = levelMessages[weaponLevel - 1];
      } else if (category == 2) {
         template = levelMessages[4];
      }
      String[] lines = new String[template.length];
      for (int line = 0; line < template.length; line++) {
         lines[line] = ScriptRunner.replaceAll(template[line], "%zeny", Integer.toString(zenyCost));
      }
      GameScene.player.drawMessage(g, centerX, centerY - 128, lines, lines.length, false, 0, false, 4);
      String[] options;
      int[] disabled;
      if (category == 1) {
         int weaponLevel = Item.getRange(itemId);
         if (weaponLevel != 1 && weaponLevel != 2) {
            options = new String[]{"\uff75\uff98\uff83\uff9e\uff75\uff7a\uff9d\u3067\u7cbe\u932c",
                  "\u6fc3\u7e2e\uff75\uff98\uff83\uff9e\uff75\uff7a\uff9d\u3067\u7cbe\u932c",
                  "\u30ad\u30e3\u30f3\u30bb\u30eb"};
            // An option is greyed out when findItemSlot returns -1 for its material; cancel is
            // never greyed. Weapon levels 1 and 2 pass no disabled flags, so their single option
            // is drawn enabled even without the material.
            disabled = new int[]{GameState.findItemSlot(537) == -1 ? 1 : 0, GameState.findItemSlot(262) == -1 ? 1 : 0, 0};
         } else {
            options = new String[]{"\u7cbe\u932c\u3092\u4f9d\u983c\u3059\u308b", "\u30ad\u30e3\u30f3\u30bb\u30eb"};
            disabled = null;
         }
      } else if (category == 2) {
         options = new String[]{"\uff74\uff99\uff86\uff73\uff91\u3067\u7cbe\u932c",
               "\u6fc3\u7e2e\uff74\uff99\uff86\uff73\uff91\u3067\u7cbe\u932c", "\u30ad\u30e3\u30f3\u30bb\u30eb"};
         disabled = new int[]{GameState.findItemSlot(538) == -1 ? 1 : 0, GameState.findItemSlot(261) == -1 ? 1 : 0, 0};
      } else {
         options = null;
         disabled = null;
      }
      UiUtil.drawChoiceMenu(g, centerX, centerY - 128 + (lines.length * 22 * 2 + 16), materialSel, options, disabled, 4, materialFocus);
   }

   /**
    * True for skill ids 730 to 736, the family with hammer, anvil, element and star options.
    */
   private boolean isSkillType730() {
      return itemCode == 730 || itemCode == 731 || itemCode == 732 || itemCode == 733 || itemCode == 734 || itemCode == 735 || itemCode == 736;
   }

   /**
    * Same position as hitProduceConfirm, matching the pharmacy confirmation message drawn at
    * panelY + 200 + 30.
    */
   private static int hitPharmacyConfirm(boolean touched, int x, int y) {
      int width = GameView.getScreenWidth();
      int height = GameView.getScreenHeight();
      int centerX = width / 2;
      int choiceY = height / 2 - 240 + 48 + 200 + 30;
      return UiUtil.hitTestChoices(touched, x, y, 1, UiUtil.choiceButtons, centerX, choiceY);
   }

   /**
    * Plays the effect on the player's record from SyncWorker.currentSlotRecord.
    */
   private void showResult(int effectId) {
      startWalker(effectId, SyncWorker.currentSlotRecord());
   }

   /**
    * Draws the failure warning panel: three red lines, a divider, and the stored successPercent,
    * drawn plainly at 100 and in red outline otherwise. The yes/no menu sits where hitFailConfirm
    * tests.
    */
   private void drawFailureInfo(Graphics g) {
      int width = GameView.getScreenWidth();
      int height = GameView.getScreenHeight();
      int centerX = width / 2;
      int centerY = height / 2;
      int left = centerX - 236;
      int top = centerY - 218;
      drawPanelFrame(g, left, top, 144, Graphics.argb(0, 0, 0, 192), 2);
      String[] lines = {"\u7cbe\u932c\u306b\u5931\u6557\u3059\u308b\u3068",
            "\u30a2\u30a4\u30c6\u30e0\u3092\u6d88\u5931\u3057\u307e\u3059\u304c",
            "\u3088\u308d\u3057\u3044\u3067\u3059\u304b\uff1f"};
      g.setColorRgb(255, 0, 0);
      for (int line = 0; line < lines.length; line++) {
         g.drawTextAligned(lines[line], left + 236, top + 12 + line * 28, 2);
      }
      g.setColor(-1);
      g.drawLine(left + 8, top + 12 + 90, left + 472 - 10, top + 12 + 90);
      g.setColor(-1);
      g.drawTextAligned("\u6210\u529f\u7387       ", left + 236, top + 12 + 96, 2);
      if (successPercent == 100) {
         g.drawTextAligned("\u3000\u3000\u3000100\uff05", left + 236, top + 12 + 96, 2);
      } else {
         g.drawTextStyled("\u3000\u3000\u3000 " + Integer.toString(successPercent) + "\uff05", left + 236, top + 12 + 96, 2, 3,
               Graphics.rgb(255, 0, 0));
      }
      int slot = candidates[selectedIndex];
      Item item = Game.state.getItem(slot);
      // The note for code 6 appears under the same condition that makes startRefine add
      // penaltyRates.
      if (specialFlag == 1 && isOverSafeLevel(item)) {
         g.setColorRgb(255, 255, 255);
         int outline = Graphics.rgb(0, 51, 153);
         String label = "(" + effectLabels[6] + ")";
         left += 472;
         g.drawTextStyled(label, left - 20, top + 12 + 96, 4, 3, outline);
      }
      UiUtil.drawChoiceMenu(g, centerX, top + 144 + (lines.length * 22 * 2 + 16) / 2, cursor, null, null, 4, focused);
   }

   /**
    * True for skill ids 739 to 741, whose consumption list is item 211 plus the recipe.
    */
   private boolean isSkillType739() {
      return itemCode == 739 || itemCode == 740 || itemCode == 741;
   }

   /**
    * Maps a material or support item id to its bonus code: 261 and 262 give 1, 270 gives 2, 272
    * gives 3, 271 gives 4, 273 gives 5, any other id 0. The code indexes effectLabels and feeds
    * calcSuccessRate's guarantee check.
    */
   private static int getBonusIndex(int itemId) {
      int bonus;
      switch (itemId) {
         case 261:
         case 262:
            bonus = 1;
            break;
         case 270:
            bonus = 2;
            break;
         case 271:
            bonus = 4;
            break;
         case 272:
            bonus = 3;
            break;
         case 273:
            bonus = 5;
            break;
         default:
            bonus = 0;
            break;
      }
      return bonus;
   }

   /**
    * Rebuilds listIds and listCounts for the chosen recipe. For the 730 family the order is
    * hammer, anvil if any, element stone if any, stars if any, then the recipe materials. Example:
    * anvilIndex 2, no element, two stars and three materials give 1 + 1 + 1 + 3 = 6 entries with
    * the star item at index 2 in quantity 2.
    */
   private void buildMaterialList() {
      if (isSkillType730()) {
         listCount = 0;
         listCount++;
         if (anvilIndex > 0) {
            listCount++;
         }
         if (elementIndex > 0) {
            listCount++;
         }
         if (starCount > 0) {
            listCount++;
         }
         listCount += itemCounts[recipeIndex];
         listIds = new int[listCount];
         listCounts = new int[listCount];
         // Entry 0 is always one hammer, chosen by hammerIndex.
         listIds[0] = (new int[]{212, 213, 214})[hammerIndex];
         listCounts[0] = 1;
         int index = 1;
         int[] anvils = {0, 539, 540, 541, 542};
         if (anvilIndex > 0) {
            listIds[1] = anvils[anvilIndex];
            listCounts[1] = 1;
            index++;
         }
         // Element stone ids by elementIndex; entry 0 is a placeholder for none.
         int[] elements = {0, 548, 550, 547, 549};
         if (elementIndex > 0) {
            listIds[index] = elements[elementIndex];
            listCounts[index] = 1;
            index++;
         }
         if (starCount > 0) {
            // Stars are one list entry of item 553 with count starCount.
            listIds[index] = 553;
            listCounts[index] = starCount;
            index++;
         }
         int materialCount = itemCounts[recipeIndex];
         int[] ids = materialIds[recipeIndex];
         int[] amounts = materialAmounts[recipeIndex];
         for (int material = 0; material < materialCount; material++) {
            listIds[index] = ids[material];
            listCounts[index] = amounts[material];
            index++;
         }
      } else if (isSkillType739()) {
         listCount = 0;
         listCount++;
         listCount += itemCounts[recipeIndex];
         listIds = new int[listCount];
         listCounts = new int[listCount];
         listIds[0] = 211;
         listCounts[0] = 1;
         int materialCount = itemCounts[recipeIndex];
         int[] ids = materialIds[recipeIndex];
         int[] amounts = materialAmounts[recipeIndex];
         int index = 1;
         for (int material = 0; material < materialCount; material++) {
            listIds[index] = ids[material];
            listCounts[index] = amounts[material];
            index++;
         }
      }
   }

   /**
    * Draws the production consumption list under the skill's title: six rows from listScroll, each
    * with an owned/needed count, and the dimmed warning overlay when warning is set.
    */
   private void drawConsumeList(Graphics g) {
      int width = GameView.getScreenWidth();
      int height = GameView.getScreenHeight();
      int centerX = width / 2;
      int left = centerX - 234;
      int top = height / 2 - 240;
      int panelY = top + 48;
      int listY = panelY + 120;
      UiUtil.drawTitleBar(g, left, top, 468, SkillTable.getSkillName(itemCode));
      drawPanelFrame(g, centerX - 236, panelY, 120, UiUtil.panelColor, 1);
      g.setColorRgb(0, 0, 0);
      g.drawTextAligned("\u4ee5\u4e0b\u306e\u30a2\u30a4\u30c6\u30e0\u3092\u6d88\u8cbb\u3057\u307e\u3059\u3002", centerX, panelY + 60, 18);
      UiUtil.drawItemList(g, centerX, listY, listCursor, listScroll, 2, 0, null, listIds, 6, listCount, 9, 0, null, false);
      for (int line = 0; line < 6; line++) {
         int index = listScroll + line;
         if (listCount <= index) {
            break;
         }
         int owned = GameState.countItems(listIds[index]);
         int needed = listCounts[index];
         int color;
         int outline;
         // White when the owned count meets the requirement, red when short. Counts come from
         // GameState.countItems on every draw, so they follow inventory changes.
         if (needed <= owned) {
            color = Graphics.WHITE;
            outline = Graphics.BLUE;
         } else {
            color = Graphics.rgb(255, 0, 0);
            outline = Graphics.rgb(102, 0, 0);
         }
         g.setColor(color);
         g.drawTextStyled(Integer.toString(owned) + "/" + Integer.toString(needed), left + 430, line * 40 + listY + 10, 4, 4, outline);
      }
      if (warning) {
         g.setColorArgb(0, 0, 0, 128);
         g.fillRect(0, 0, width, height);
         drawWarning(g);
      }
   }

   /**
    * Waits for the craft reply like the other result states: until pharmResultReady is set it
    * keeps effect 5065 going, then stops the effect, plays the success or failure effect and
    * broadcasts it, sets pharmResult and moves to state 7. Always returns 0.
    */
   private int handlePharmacyResult() {
      MenuButtons.setLabels("", "");
      if (!pharmResultReady) {
         if (walker == null || !walker.isFinished()) {
            showResult(5065);
         }
      } else if (walker == null || !walker.isFinished()) {
         if (walker != null) {
            walker.stop();
            walker = null;
         }
         Unit2 player = SyncWorker.currentSlotRecord();
         if (pharmCommuResult == 1) {
            pharmResult = 0;
            Game.playSound(14);
            showResult(5062);
            GameScene.game.sendEffect(player.ownerId, player.id, 5062, 1);
         } else if (pharmCommuResult == 2) {
            pharmResult = 1;
            Game.playSound(15);
            showResult(5063);
            GameScene.game.sendEffect(player.ownerId, player.id, 5063, 1);
         } else {
            pharmResult = 2;
         }
         state = 7;
      }
      return 0;
   }

   /**
    * Linear search for the first enchant row with the item id; returns -1 when none matches.
    */
   private int findEnchantEntry(int itemId) {
      int entry;
      for (entry = 0; entry < enchantEntryCount; entry++) {
         if (itemId == enchantItemIds[entry]) {
            return entry;
         }
      }
      entry = -1;
      return entry;
   }

   /**
    * Draws the enchant cost page: the item as title, the entry's material list with owned/needed
    * counts, and the fee panel 290 pixels below the list top.
    */
   private void drawSlotEnchantInfo(Graphics g) {
      int width = GameView.getScreenWidth();
      int height = GameView.getScreenHeight();
      int centerX = width / 2;
      int left = centerX - 234;
      int top = height / 2 - 240;
      int panelX = centerX - 236;
      int panelY = top + 48;
      int listY = panelY + 60;
      int feeY = listY + 280 + 10;
      UiUtil.drawTitleBar(g, left, top, 468, Item.getDescription(enchantItemIds[enchantEntry]));
      drawPanelFrame(g, panelX, panelY, 60, UiUtil.panelColor, 1);
      g.setColorRgb(0, 0, 0);
      g.drawTextAligned("\u4ee5\u4e0b\u306e\u30a2\u30a4\u30c6\u30e0\u3092\u6d88\u8cbb\u3057\u307e\u3059\u3002", centerX, panelY + 30, 18);
      drawPanelFrame(g, panelX, feeY, 46, UiUtil.panelColor, 1);
      g.setColorRgb(0, 0, 0);
      g.drawTextAligned("\u624b\u6570\u6599", panelX + 28, feeY + 12, 1);
      UiUtil.drawAmount(g, enchantFees[enchantEntry], " Zeny", panelX + 456, feeY + 12, 4);
      UiUtil.drawItemList(g, centerX, listY, 0, 0, 2, 0, null, enchantMaterialIds[enchantEntry], 7, enchantMaterialTotals[enchantEntry], 9, 0, null, false);
      for (int line = 0; line < 7; line++) {
         int index = listScroll + line;
         if (enchantMaterialTotals[enchantEntry] <= index) {
            break;
         }
         int owned = GameState.countItems(enchantMaterialIds[enchantEntry][index]);
         int needed = enchantMaterialCounts[enchantEntry][line];
         int color;
         int outline;
         if (needed <= owned) {
            color = Graphics.WHITE;
            outline = Graphics.BLUE;
         } else {
            color = Graphics.rgb(255, 0, 0);
            outline = Graphics.rgb(102, 0, 0);
         }
         g.setColor(color);
         g.drawTextStyled(Integer.toString(owned) + "/" + Integer.toString(needed), left + 430, line * 40 + listY + 10, 4, 4, outline);
      }
   }

   /**
    * Draws the pharmacy consumption list under the skill 761 title: six rows from pharmListScroll
    * with owned/needed counts, white when enough and red when short, plus the warning overlay.
    */
   private void drawPharmacyList(Graphics g) {
      int width = GameView.getScreenWidth();
      int height = GameView.getScreenHeight();
      int centerX = width / 2;
      int left = centerX - 234;
      int top = height / 2 - 240;
      int panelY = top + 48;
      int listY = panelY + 120;
      UiUtil.drawTitleBar(g, left, top, 468, SkillTable.getSkillName(761));
      drawPanelFrame(g, centerX - 236, panelY, 120, UiUtil.panelColor, 1);
      g.setColorRgb(0, 0, 0);
      g.drawTextAligned("\u4ee5\u4e0b\u306e\u30a2\u30a4\u30c6\u30e0\u3092\u6d88\u8cbb\u3057\u307e\u3059\u3002", centerX, panelY + 60, 18);
      UiUtil.drawItemList(g, centerX, listY, pharmListCursor, pharmListScroll, 2, 0, null, pharmInputIds, 6, pharmListSize, 9, 0, null, false);
      for (int line = 0; line < 6; line++) {
         int index = pharmListScroll + line;
         if (pharmListSize <= index) {
            break;
         }
         int owned = GameState.countItems(pharmInputIds[index]);
         int needed = pharmInputCounts[index];
         int color;
         int outline;
         if (needed <= owned) {
            color = Graphics.WHITE;
            outline = Graphics.BLUE;
         } else {
            color = Graphics.rgb(255, 0, 0);
            outline = Graphics.rgb(102, 0, 0);
         }
         g.setColor(color);
         g.drawTextStyled(Integer.toString(owned) + "/" + Integer.toString(needed), left + 430, line * 40 + listY + 10, 4, 4, outline);
      }
      if (warning) {
         g.setColorArgb(0, 0, 0, 128);
         g.fillRect(0, 0, width, height);
         drawWarning(g);
      }
   }

   /**
    * Advances the active mode's state machine by one input frame and returns 1 when the dialog
    * should close (a soft button, a finished result, or nothing to work on), 0 otherwise. Input
    * fields are read as press (solid), release (active), x (priority), y (zOrder) and, in produce
    * state 2, tap (locked).
    */
   @Override
   public final int update(ObjectFlags input) {
      int result = 0;
      if (mode == 0) {
         result = 0;
         switch (state) {
            case 0:
               candidateCount = 0;
               candidates = new int[100];
               for (int slot = 0; slot < 100; slot++) {
                  Item item = Game.state.getItem(slot);
                  if (item != null) {
                     int itemId = item.getItemId();
                     // Candidates are usable equipment for which Item.isSellable is false, not
                     // broken, present, and below +10, which keeps the refine level inside the
                     // ten-entry rows of successRates and penaltyRates.
                     if (Item.isEquipment(itemId) && item.canUse() && !Item.isSellable(itemId) && !item.isBroken() && item.getCount() > 0
                           && 10 > item.getQuality()) {
                        candidates[candidateCount] = slot;
                        candidateCount++;
                     }
                  }
               }
               // With nothing to refine the flow jumps to the closing message with resultCode 2.
               if (candidateCount == 0) {
                  resultCode = 2;
                  state = 14;
               } else {
                  // Selections and supportSlot are reset here so a fresh scan never reuses indexes
                  // from an earlier list.
                  selectedIndex = 0;
                  candidateScroll = 0;
                  supportIndex = 0;
                  supportScroll = 0;
                  supportSlot = -1;
                  // The greeting page is shown only when there is an NPC.
                  if (npcId != 0) {
                     talkPage = 0;
                     state = 1;
                  } else {
                     state = 2;
                  }
               }
               result = 0;
               break;
            case 1: {
               boolean released = input.active;
               int x = input.priority;
               int y = input.zOrder;
               MenuButtons.setLabels("", "");
               // Any click on the greeting continues to the item list.
               if (UiUtil.isClicked(released, x, y)) {
                  Game.playSound(1);
                  state = 2;
               }
               result = 0;
               break;
            }
            case 2: {
               boolean released = input.active;
               boolean pressed = input.solid;
               int x = input.priority;
               int y = input.zOrder;
               MenuButtons.setLabels("\u623b\u308b", "\uff79\uff9e\uff70\uff91\u623b");
               // Loads the shared scroll pair for this list; it is read back only when scrollList
               // reports a scroll.
               UiUtil.scrollPair[0] = candidateScroll;
               UiUtil.scrollPair[1] = selectedIndex;
               int[] pair = UiUtil.scrollPair;
               int count = candidateCount;
               int width = GameView.getScreenWidth();
               int listY = GameView.getScreenHeight() / 2 - 240 + 36 + 194;
               int listX = width / 2 - 236;
               boolean decided;
               if (GameScene.player.scrollList(pair, count, 4, false, listX, listY, 472, 168)) {
                  candidateScroll = UiUtil.scrollPair[0];
                  selectedIndex = UiUtil.scrollPair[1];
                  decided = false;
               } else if (released) {
                  if (!candidateReady) {
                     candidateReady = true;
                     decided = false;
                  } else {
                     int hit = hitCandidateList(released, x, y, candidateScroll, candidateCount);
                     decided = hit >= 0 && hit == selectedIndex;
                  }
               } else {
                  if (pressed) {
                     int hit = hitCandidateList(pressed, x, y, candidateScroll, candidateCount);
                     if (hit >= 0 && selectedIndex != hit) {
                        selectedIndex = hit;
                        candidateReady = false;
                        Game.playSound(4);
                     }
                  }
                  decided = false;
               }
               // Both soft buttons leave the dialog from the item list.
               if (MenuButtons.hitTestButton(released, x, y, 0, Game.getViewOffset())) {
                  Game.playSound(2);
                  result = 1;
                  break;
               }
               if (MenuButtons.hitTestButton(released, x, y, 1, Game.getViewOffset())) {
                  Game.playSound(2);
                  result = 1;
                  break;
               }
               if (decided) {
                  Game.playSound(1);
                  int slot = candidates[selectedIndex];
                  Item item = Game.state.getItem(slot);
                  int itemId = item.getItemId();
                  int category = Item.getCategory(itemId);
                  int costRow;
                  // The higher fee row applies only for the specialFlag variant with an item over
                  // its threshold.
                  if (specialFlag == 1 && isOverSafeLevel(item)) {
                     costRow = 1;
                  } else {
                     costRow = 0;
                  }
                  // Needed materials and fee follow the weapon level. Example: a level 3 weapon
                  // needs 537 or 262 and costs costTable[costRow][2].
                  if (category == 1) {
                     int weaponLevel = Item.getRange(itemId);
                     if (weaponLevel == 1) {
                        needCount = 1;
                        needIds = new int[needCount];
                        needIds[0] = 563;
                        zenyCost = costTable[costRow][0];
                     } else if (weaponLevel == 2) {
                        needCount = 1;
                        needIds = new int[needCount];
                        needIds[0] = 564;
                        zenyCost = costTable[costRow][1];
                     } else if (weaponLevel == 3 || weaponLevel == 4) {
                        needCount = 2;
                        needIds = new int[needCount];
                        needIds[0] = 537;
                        needIds[1] = 262;
                        if (weaponLevel == 3) {
                           zenyCost = costTable[costRow][2];
                        } else {
                           zenyCost = costTable[costRow][3];
                        }
                     }
                  } else if (category == 2) {
                     needCount = 2;
                     needIds = new int[needCount];
                     needIds[0] = 538;
                     needIds[1] = 261;
                     zenyCost = costTable[costRow][4];
                  }
                  // Fresh support list state for this item; supportCount stays 0 unless something
                  // fills supportSlots.
                  itemName = item.getDisplayNameInstance();
                  supportCount = 0;
                  supportSlots = new int[100];
                  supportIndex = 0;
                  supportScroll = 0;
                  // The next yes/no prompt starts on its second choice.
                  cursor = 1;
                  materialSel = 0;
                  Unit2 player = SyncWorker.currentSlotRecord();
                  // Item.getWeight is read as a bitmask of allowed kinds; when the bit for the
                  // player's kind is clear, state 3 asks for confirmation first. Example: kind 3
                  // tests the bit with value 8.
                  int jobMask = Item.getWeight(itemId);
                  if ((1 << player.getKind() & jobMask) == 0) {
                     state = 3;
                  } else if (npcId != 0) {
                     talkPage = 0;
                     state = 4;
                  } else {
                     state = 5;
                  }
               }
               result = 0;
               break;
            }
            case 3: {
               boolean released = input.active;
               boolean pressed = input.solid;
               int x = input.priority;
               int y = input.zOrder;
               int width = GameView.getScreenWidth();
               int height = GameView.getScreenHeight();
               MenuButtons.setLabels("\u623b\u308b", "\uff79\uff9e\uff70\uff91\u623b");
               focused = false;
               boolean decided;
               if (released) {
                  int choice = UiUtil.hitTestChoices(released, x, y, 2, UiUtil.choiceButtons, width / 2, height / 2);
                  decided = choice >= 0 && choice == cursor;
               } else {
                  if (pressed) {
                     int choice = UiUtil.hitTestChoices(pressed, x, y, 2, UiUtil.choiceButtons, width / 2, height / 2);
                     if (choice >= 0) {
                        cursor = choice;
                        focused = true;
                     }
                  }
                  decided = false;
               }
               // Button 0 returns to the item list and button 1 leaves; a decided choice 0
               // continues as if the item could be equipped, choice 1 returns to the list.
               if (!MenuButtons.hitTestButton(released, x, y, 0, Game.getViewOffset())) {
                  if (MenuButtons.hitTestButton(released, x, y, 1, Game.getViewOffset())) {
                     Game.playSound(2);
                     result = 1;
                     break;
                  }
                  if (decided) {
                     if (cursor == 0) {
                        Game.playSound(1);
                        if (npcId != 0) {
                           talkPage = 0;
                           state = 4;
                        } else {
                           state = 5;
                        }
                     } else {
                        Game.playSound(2);
                        state = 2;
                     }
                  }
               } else {
                  Game.playSound(2);
                  state = 2;
               }
               result = 0;
               break;
            }
            case 4: {
               boolean released = input.active;
               int x = input.priority;
               int y = input.zOrder;
               MenuButtons.setLabels("", "");
               // Two talk pages: the click on page 0 turns to page 1 and the click on page 1 opens
               // the material menu.
               if (UiUtil.isClicked(released, x, y)) {
                  if (talkPage == 1) {
                     state = 5;
                  } else {
                     talkPage++;
                  }
               }
               result = 0;
               break;
            }
            case 5: {
               boolean released = input.active;
               boolean pressed = input.solid;
               int x = input.priority;
               int y = input.zOrder;
               MenuButtons.setLabels("\u623b\u308b", "\uff79\uff9e\uff70\uff91\u623b");
               // Material menu: the same press and release rule as the other prompts, applied to
               // materialSel.
               materialFocus = false;
               boolean decided;
               if (released) {
                  int choice = hitMaterialMenu(released, x, y);
                  decided = choice >= 0 && choice == materialSel;
               } else {
                  if (pressed) {
                     int choice = hitMaterialMenu(pressed, x, y);
                     if (choice >= 0) {
                        materialSel = choice;
                        materialFocus = true;
                     }
                  }
                  decided = false;
               }
               if (MenuButtons.hitTestButton(released, x, y, 0, Game.getViewOffset())) {
                  Game.playSound(2);
                  state = 2;
               } else {
                  if (MenuButtons.hitTestButton(released, x, y, 1, Game.getViewOffset())) {
                     Game.playSound(2);
                     result = 1;
                     break;
                  }
                  if (decided) {
                     // needCount doubles as the cancel row index, because the options list the
                     // materials in needIds order and then cancel.
                     if (materialSel == needCount) {
                        Game.playSound(2);
                        state = 2;
                     } else {
                        Game.playSound(1);
                        materialSlot = GameState.findItemSlot(needIds[materialSel]);
                        // Zeny is checked before the material, so a player short of both sees
                        // resultCode 3.
                        if (Game.state.stats.zeny < zenyCost) {
                           resultCode = 3;
                           state = 14;
                        } else if (materialSlot == -1) {
                           resultCode = 4;
                           state = 14;
                        } else {
                           supportSlot = -1;
                           supportItemId = 0;
                           supportType = 0;
                           // The longer menu with the support-item entry is used only when support
                           // items were found.
                           if (supportCount > 0) {
                              menuIndex = 1;
                           } else {
                              menuIndex = 0;
                           }
                           choiceSel = 0;
                           state = 6;
                        }
                     }
                  }
               }
               result = 0;
               break;
            }
            case 6: {
               boolean released = input.active;
               boolean pressed = input.solid;
               int x = input.priority;
               int y = input.zOrder;
               MenuButtons.setLabels("\u623b\u308b", "\uff79\uff9e\uff70\uff91\u623b");
               menuFocused = false;
               boolean decided;
               if (released) {
                  int choice = hitRefineMenu(released, x, y);
                  decided = choice >= 0 && choice == choiceSel;
               } else {
                  if (pressed) {
                     int choice = hitRefineMenu(pressed, x, y);
                     if (choice >= 0) {
                        choiceSel = choice;
                        menuFocused = true;
                     }
                  }
                  decided = false;
               }
               // Button 0 drops the material choice and returns to the item list.
               if (MenuButtons.hitTestButton(released, x, y, 0, Game.getViewOffset())) {
                  Game.playSound(2);
                  materialSel = 0;
                  state = 2;
               } else {
                  if (MenuButtons.hitTestButton(released, x, y, 1, Game.getViewOffset())) {
                     Game.playSound(2);
                     result = 1;
                     break;
                  }
                  if (decided) {
                     Game.playSound(1);
                     int slot = candidates[selectedIndex];
                     Item item = Game.state.getItem(slot);
                     Item material = Game.state.getItem(materialSlot);
                     // The rate is recomputed at decision time so it reflects the current
                     // supportType.
                     successPercent = calcSuccessRate(item.getItemId(), item.getQuality(), material.getItemId(), supportType);
                     int action = choiceIndex[menuIndex][choiceSel];
                     if (action == 0) {
                        cursor = 1;
                        // A certain success skips the failure warning and sends at once.
                        if (100 <= successPercent) {
                           startRefine();
                           state = 11;
                        } else if (npcId != 0) {
                           talkPage = 0;
                           state = 7;
                        } else {
                           state = 8;
                        }
                     } else if (action == 1) {
                        state = 9;
                     } else if (action == 2) {
                        materialSel = 0;
                        state = 2;
                     }
                  }
               }
               result = 0;
               break;
            }
            case 7: {
               boolean released = input.active;
               int x = input.priority;
               int y = input.zOrder;
               MenuButtons.setLabels("", "");
               // Any click on the NPC warning opens the failure confirmation.
               if (UiUtil.isClicked(released, x, y)) {
                  Game.playSound(1);
                  state = 8;
               }
               result = 0;
               break;
            }
            case 8: {
               boolean released = input.active;
               boolean pressed = input.solid;
               int x = input.priority;
               int y = input.zOrder;
               MenuButtons.setLabels("\u623b\u308b", "\uff79\uff9e\uff70\uff91\u623b");
               focused = false;
               boolean decided;
               if (released) {
                  int choice = hitFailConfirm(released, x, y);
                  decided = choice >= 0 && choice == cursor;
               } else {
                  if (pressed) {
                     int choice = hitFailConfirm(pressed, x, y);
                     if (choice >= 0) {
                        cursor = choice;
                        focused = true;
                     }
                  }
                  decided = false;
               }
               if (!MenuButtons.hitTestButton(released, x, y, 0, Game.getViewOffset())) {
                  if (MenuButtons.hitTestButton(released, x, y, 1, Game.getViewOffset())) {
                     Game.playSound(2);
                     result = 1;
                     break;
                  }
                  if (decided) {
                     // Choice 0 sends the refine; choice 1 and button 0 return to the refine menu.
                     if (cursor == 0) {
                        Game.playSound(1);
                        startRefine();
                        state = 11;
                     } else {
                        Game.playSound(2);
                        state = 6;
                     }
                  }
               } else {
                  Game.playSound(2);
                  state = 6;
               }
               result = 0;
               break;
            }
            case 9: {
               boolean released = input.active;
               boolean pressed = input.solid;
               int x = input.priority;
               int y = input.zOrder;
               MenuButtons.setLabels("\u623b\u308b", "\uff79\uff9e\uff70\uff91\u623b");
               UiUtil.scrollPair[0] = supportScroll;
               UiUtil.scrollPair[1] = supportIndex;
               int[] pair = UiUtil.scrollPair;
               int count = supportCount;
               int width = GameView.getScreenWidth();
               int height = GameView.getScreenHeight();
               int centerX = width / 2;
               int centerY = height / 2;
               boolean decided;
               // Support list, five rows at centerY − 218 + 144, with the same scroll and two-step
               // tap rules as the item list.
               if (GameScene.player.scrollList(pair, count, 5, false, centerX - 236, centerY - 218 + 144, 472, 210)) {
                  supportScroll = UiUtil.scrollPair[0];
                  supportIndex = UiUtil.scrollPair[1];
                  decided = false;
               } else if (released) {
                  if (!supportReady) {
                     supportReady = true;
                     decided = false;
                  } else {
                     int hit = hitSupportList(released, x, y, supportScroll, supportCount);
                     decided = hit >= 0 && hit == supportIndex;
                  }
               } else {
                  if (pressed) {
                     int hit = hitSupportList(pressed, x, y, supportScroll, supportCount);
                     if (hit >= 0 && supportIndex != hit) {
                        supportIndex = hit;
                        supportReady = false;
                        Game.playSound(4);
                     }
                  }
                  decided = false;
               }
               if (MenuButtons.hitTestButton(released, x, y, 0, Game.getViewOffset())) {
                  Game.playSound(2);
                  state = 6;
               } else {
                  if (MenuButtons.hitTestButton(released, x, y, 1, Game.getViewOffset())) {
                     Game.playSound(2);
                     result = 1;
                     break;
                  }
                  // A confirmed support row opens its confirmation with the second choice
                  // selected.
                  if (decided) {
                     Game.playSound(1);
                     cursor = 1;
                     state = 10;
                  }
               }
               result = 0;
               break;
            }
            case 10: {
               boolean released = input.active;
               boolean pressed = input.solid;
               int x = input.priority;
               int y = input.zOrder;
               MenuButtons.setLabels("\u623b\u308b", "\uff79\uff9e\uff70\uff91\u623b");
               focused = false;
               boolean decided;
               if (released) {
                  int choice = hitSupportConfirm(released, x, y);
                  decided = choice >= 0 && choice == cursor;
               } else {
                  if (pressed) {
                     int choice = hitSupportConfirm(pressed, x, y);
                     if (choice >= 0) {
                        cursor = choice;
                        focused = true;
                     }
                  }
                  decided = false;
               }
               if (!MenuButtons.hitTestButton(released, x, y, 0, Game.getViewOffset())) {
                  if (MenuButtons.hitTestButton(released, x, y, 1, Game.getViewOffset())) {
                     Game.playSound(2);
                     result = 1;
                     break;
                  }
                  if (decided) {
                     if (cursor == 0) {
                        // Accepting stores the slot, its id and its bonus code, then returns to
                        // the refine menu, where the success rate is recomputed.
                        supportSlot = supportSlots[supportIndex];
                        supportItemId = Game.state.getItem(supportSlot).getItemId();
                        supportType = getBonusIndex(supportItemId);
                        Game.playSound(1);
                        state = 6;
                     } else {
                        Game.playSound(2);
                        state = 9;
                     }
                  }
               } else {
                  Game.playSound(2);
                  state = 9;
               }
               result = 0;
               break;
            }
            case 11:
               MenuButtons.setLabels("", "");
               // Waiting branch: until setCommuResult arrives, showResult replaces the dialog's
               // effect with effect 5060 whenever none is present or the current one has not
               // finished.
               if (!resultPending) {
                  if (walker == null || !walker.isFinished()) {
                     Game.playSound(13);
                     showResult(5060);
                  }
               } else if (walker == null || !walker.isFinished()) {
                  if (walker != null) {
                     walker.stop();
                     walker = null;
                  }
                  Unit2 player = SyncWorker.currentSlotRecord();
                  Actor npc = GameScene.getNpc(npcId);
                  int npcEffect = 0;
                  boolean failed;
                  // Reply 1 maps to resultCode 0 and reply 2 to resultCode 1; the NPC effect id is
                  // chosen to match each.
                  if (commuResult == 1) {
                     resultCode = 0;
                     Game.playSound(14);
                     showResult(5039);
                     GameScene.game.sendEffect(player.ownerId, player.id, 5039, 1);
                     npcEffect = 5120;
                     failed = false;
                  } else if (commuResult == 2) {
                     resultCode = 1;
                     Game.playSound(15);
                     showResult(5040);
                     GameScene.game.sendEffect(player.ownerId, player.id, 5040, 1);
                     npcEffect = 5122;
                     failed = false;
                  } else {
                     resultCode = 5;
                     failed = true;
                  }
                  // The specialFlag variant also spawns and broadcasts an effect on the NPC when
                  // one exists.
                  if (specialFlag == 1 && npc != null) {
                     Walker npcWalker = GameScene.map.spawnEffect(1, npcEffect);
                     if (npcWalker != null) {
                        npcWalker.setPosition(npc.position);
                     }
                     GameScene.game.sendEffect(npc.kind, npc.id, npcEffect, 1);
                  }
                  // Results with an NPC go to its talk pages; failures and NPC-less refines go to
                  // the closing message.
                  if (!failed && npcId != 0) {
                     talkPage = 0;
                     state = 13;
                  } else {
                     state = 14;
                  }
               }
               result = 0;
               break;
            case 13: {
               boolean released = input.active;
               int x = input.priority;
               int y = input.zOrder;
               MenuButtons.setLabels("", "");
               if (UiUtil.isClicked(released, x, y)) {
                  Game.playSound(1);
                  boolean done = false;
                  // A failure saved by a protecting support item gets an extra page.
                  if (resultCode == 1 && (supportType == 4 || supportType == 5) && talkPage != 1) {
                     talkPage++;
                  } else {
                     done = true;
                  }
                  // Returning 1 closes the dialog after the last result page.
                  if (done) {
                     result = 1;
                     break;
                  }
               }
               result = 0;
               break;
            }
            case 14: {
               boolean released = input.active;
               int x = input.priority;
               int y = input.zOrder;
               MenuButtons.setLabels("", "");
               // The closing message ends on a click that misses both soft buttons.
               if (!MenuButtons.hitTestButton(released, x, y, 0, Game.getViewOffset())
                     && !MenuButtons.hitTestButton(released, x, y, 1, Game.getViewOffset()) && UiUtil.isClicked(released, x, y)) {
                  Game.playSound(1);
                  result = 1;
                  break;
               }
               result = 0;
               break;
            }
            default:
               break;
         }
      } else if (mode == 1) {
         result = 0;
         switch (state) {
            case 0: {
               // Fixed capacity of 64 recipes with up to five materials each, the sizes
               // loadProduceItems writes into.
               recipeCount = 0;
               itemIds = new int[64];
               itemCounts = new int[64];
               materialIds = new int[64][5];
               materialAmounts = new int[64][5];
               recipeCount = loadProduceItems(itemCode, itemLevel, itemIds, itemCounts, materialIds, materialAmounts);
               // A skill with no usable recipe closes the dialog at once.
               if (recipeCount <= 0) {
                  result = 1;
                  break;
               }
               state = 1;
               result = 0;
               break;
            }
            case 1: {
               boolean pressed = input.solid;
               boolean released = input.active;
               int x = input.priority;
               int y = input.zOrder;
               MenuButtons.setLabels("\u623b\u308b", "\uff79\uff9e\uff70\uff91\u623b");
               UiUtil.scrollPair[0] = recipeScroll;
               UiUtil.scrollPair[1] = recipeIndex;
               int[] pair = UiUtil.scrollPair;
               int count = recipeCount;
               int width = GameView.getScreenWidth();
               int listY = GameView.getScreenHeight() / 2 - 240 + 48 + 200;
               int listX = width / 2 - 236;
               boolean decided;
               if (GameScene.player.scrollList(pair, count, 4, false, listX, listY, 472, 168)) {
                  recipeScroll = UiUtil.scrollPair[0];
                  recipeIndex = UiUtil.scrollPair[1];
                  decided = false;
               } else if (released) {
                  if (!recipeReady) {
                     recipeReady = true;
                     decided = false;
                  } else {
                     int hit = hitRecipeList(released, x, y, recipeScroll, recipeCount);
                     decided = hit >= 0 && hit == recipeIndex;
                  }
               } else {
                  if (pressed) {
                     int hit = hitRecipeList(pressed, x, y, recipeScroll, recipeCount);
                     if (hit >= 0 && recipeIndex != hit) {
                        recipeIndex = hit;
                        recipeReady = false;
                        Game.playSound(4);
                     }
                  }
                  decided = false;
               }
               if (MenuButtons.hitTestButton(released, x, y, 0, Game.getViewOffset())) {
                  Game.playSound(2);
                  result = 1;
                  break;
               }
               if (MenuButtons.hitTestButton(released, x, y, 1, Game.getViewOffset())) {
                  Game.playSound(2);
                  result = 1;
                  break;
               }
               if (decided) {
                  Game.playSound(1);
                  // The 730 family opens the option screen; the 739 family builds its list and
                  // chance here and goes to the consumption list; any other skill closes.
                  if (isSkillType730()) {
                     state = 2;
                  } else {
                     if (!isSkillType739()) {
                        result = 1;
                        break;
                     }
                     buildMaterialList();
                     Unit2 player = SyncWorker.currentSlotRecord();
                     int craftStat = player.startTimerU();
                     int attack = player.getAttack();
                     int speed = player.getSpeed();
                     int skill = itemCode;
                     int level = itemLevel;
                     int base;
                     switch (skill) {
                        case 739:
                           base = (level - 1) * 5 + 50;
                           break;
                        case 740:
                           base = (level - 1) * 5 + 40;
                           break;
                        case 741:
                           base = (level - 1) * 5 + 20;
                           break;
                        default:
                           base = 0;
                           break;
                     }
                     // Chance = (speed + startTimerU × 2 + attack) / 10 + base, with base 50, 40
                     // or 20 for skills 739, 740, 741 plus 5 per level above 1. Example: skill 739
                     // at level 3 gives base 60, and startTimerU 20, attack 30, speed 10 add 80 /
                     // 10 = 8, for 68.
                     successChance = (speed + (craftStat * 2 + attack)) / 10 + base;
                     state = 3;
                  }
               }
               result = 0;
               break;
            }
            case 2: {
               boolean pressed = input.solid;
               boolean released = input.active;
               boolean tapped = input.locked;
               int x = input.priority;
               int y = input.zOrder;
               MenuButtons.setLabels("\u623b\u308b", "\u6b21\u3078");
               // A release re-arms the arrows; a press on another row selects it and blocks the
               // arrows until the next release, so the touch that picks a row does not also change
               // its value.
               if (released) {
                  optionReady = true;
               } else if (pressed) {
                  int width = GameView.getScreenWidth();
                  int height = GameView.getScreenHeight();
                  // Rows are hit-tested as a fixed four-row list with no scroll.
                  int row = UiUtil.hitFixedRow(pressed, x, y, 0, 4, 4, width / 2 - 236, height / 2 - 240 + 48 + 200, 472, 168, 64);
                  if (row >= 0 && optionRow != row) {
                     optionRow = row;
                     optionReady = false;
                     Game.playSound(4);
                  }
               }
               int row = optionRow;
               int width = GameView.getScreenWidth();
               int height = GameView.getScreenHeight();
               int centerX = width / 2;
               int panelY = height / 2 - 240 + 48 + 200;
               int arrowX = centerX - 236 + 14 + 140 + 32 + 120;
               // Arrow tap rectangles are 42 pixels wide around arrowX ± 120 and span one 42-pixel
               // row from rowY.
               int rowY = panelY + row * 42;
               // Tapping the arrows left or right of the selected row changes its value.
               int direction;
               if (UiUtil.isTouchInRect(tapped, x, y, arrowX - 120 - 21, rowY, arrowX - 120 + 21, rowY + 42)) {
                  direction = -1;
               } else if (UiUtil.isTouchInRect(tapped, x, y, arrowX + 120 - 21, rowY, arrowX + 120 + 21, rowY + 42)) {
                  direction = 1;
               } else {
                  direction = 0;
               }
               boolean previous;
               boolean next;
               // Arrows act only while optionReady is set.
               if (optionReady) {
                  if (direction < 0) {
                     previous = true;
                     next = false;
                  } else if (direction > 0) {
                     next = true;
                     previous = false;
                  } else {
                     next = false;
                     previous = false;
                  }
               } else {
                  next = false;
                  previous = false;
               }
               if (MenuButtons.hitTestButton(released, x, y, 0, Game.getViewOffset())) {
                  Game.playSound(2);
                  state = 1;
               } else if (MenuButtons.hitTestButton(released, x, y, 1, Game.getViewOffset())) {
                  // Button 1 moves on: it builds the consumption list, resets its scroll, computes
                  // the chance and opens the list.
                  Game.playSound(1);
                  Unit2 player = SyncWorker.currentSlotRecord();
                  buildMaterialList();
                  listCursor = 0;
                  listScroll = 0;
                  int productId = itemIds[recipeIndex];
                  int craftStat = player.startTimerU();
                  int attack = player.getAttack();
                  int speed = player.getSpeed();
                  int skill = itemCode;
                  int level = itemLevel;
                  int smithLevel = player.getUpgradeLevel(743);
                  int researchLevel = player.getUpgradeLevel(742);
                  int anvil = anvilIndex;
                  boolean withElement = elementIndex > 0;
                  int stars = starCount;
                  int base;
                  switch (skill) {
                     case 730:
                     case 731:
                     case 732:
                     case 733:
                     case 734:
                     case 735:
                     case 736:
                        base = (level - 1) * 5 + 50;
                        break;
                     default:
                        base = 0;
                        break;
                  }
                  int statBonus = (craftStat * 2 + attack + speed) / 10;
                  int anvilBonus = (new int[]{0, 0, 3, 5, 10})[anvil];
                  int smithBonus = smithLevel;
                  int penalty = 0;
                  if (withElement) {
                     penalty = -20;
                  }
                  int extras = stars > 0 ? penalty + stars * -15 : penalty;
                  // Chance = base + (startTimerU × 2 + attack + speed) / 10 + anvil bonus + smith
                  // level + extras, plus the research level for products of weapon level 3 or
                  // more. Example: base 50, stat sum 50 gives 5, anvil 3 gives 5, smith level 2,
                  // an element −20 and one star −15: 50 + 5 + 5 + 2 − 35 = 27 for a level 2
                  // product.
                  successChance = (3 <= Item.getRange(productId) ? researchLevel : 0) + (base + statBonus + anvilBonus + smithBonus + extras);
                  state = 3;
               } else if (previous || next) {
                  int productId = itemIds[recipeIndex];
                  if (optionRow == 0) {
                     int[] hammers = {212, 213, 213};
                     // Previous wraps below 0 to 2 at any weapon level; next wraps past 2 to 0, 1
                     // or 2 for weapon level 1, 2, or 3 and up. Example: a level 2 product at
                     // index 2 stepping next goes to 1.
                     int weaponLevel = Item.getRange(productId);
                     if (previous) {
                        hammerIndex--;
                        if (hammerIndex < 0) {
                           if (weaponLevel == 1) {
                              hammerIndex = 2;
                           } else if (weaponLevel == 2) {
                              hammerIndex = 2;
                           } else if (3 <= weaponLevel) {
                              hammerIndex = 2;
                           }
                        }
                     } else {
                        hammerIndex++;
                        if (3 <= hammerIndex) {
                           if (weaponLevel == 1) {
                              hammerIndex = 0;
                           } else if (weaponLevel == 2) {
                              hammerIndex = 1;
                           } else if (3 <= weaponLevel) {
                              hammerIndex = 2;
                           }
                        }
                     }
                  } else if (optionRow == 1) {
                     // Anvil index cycles 0 to 4 in both directions.
                     int[] anvils = {0, 539, 540, 541, 542};
                     if (previous) {
                        anvilIndex--;
                        if (anvilIndex < 0) {
                           anvilIndex = 4;
                        }
                     } else {
                        anvilIndex++;
                        if (5 <= anvilIndex) {
                           anvilIndex = 0;
                        }
                     }
                  } else if (optionRow == 2) {
                     // Element index cycles 0 to 4 in both directions.
                     if (previous) {
                        elementIndex--;
                        if (elementIndex < 0) {
                           elementIndex = 4;
                        }
                     } else {
                        elementIndex++;
                        if (5 <= elementIndex) {
                           elementIndex = 0;
                        }
                     }
                     // Picking an element while three stars are set drops one star, so an element
                     // and three stars never coexist.
                     if (elementIndex > 0 && 3 <= starCount) {
                        starCount--;
                     }
                  } else if (optionRow == 3) {
                     // Star count cycles 0 to 3 in both directions.
                     if (previous) {
                        starCount--;
                        if (starCount < 0) {
                           starCount = 3;
                        }
                     } else {
                        starCount++;
                        if (3 < starCount) {
                           starCount = 0;
                        }
                     }
                     // Reaching three stars clears any element, the other half of the same rule.
                     if (elementIndex > 0 && 3 <= starCount) {
                        elementIndex = 0;
                     }
                  }
               }
               result = 0;
               break;
            }
            case 3: {
               boolean released = input.active;
               int x = input.priority;
               int y = input.zOrder;
               // While the warning is up, a click only clears it.
               if (warning) {
                  MenuButtons.setLabels("", "");
                  if (UiUtil.isClicked(released, x, y)) {
                     hideWarning();
                  }
               } else {
                  MenuButtons.setLabels("\u623b\u308b", "\u6b21\u3078");
                  // Button 0 goes back to the option screen for the 730 family and to the recipe
                  // list for the 739 family.
                  if (MenuButtons.hitTestButton(released, x, y, 0, Game.getViewOffset())) {
                     Game.playSound(2);
                     if (isSkillType730()) {
                        state = 2;
                     } else if (isSkillType739()) {
                        state = 1;
                     }
                  } else if (MenuButtons.hitTestButton(released, x, y, 1, Game.getViewOffset())) {
                     Game.playSound(1);
                     boolean missing = false;
                     // Button 1 checks every list entry against the inventory; any shortage shows
                     // the warning instead of moving on.
                     for (int index = 0; index < listCount; index++) {
                        if (GameState.countItems(listIds[index]) < listCounts[index]) {
                           missing = true;
                           break;
                        }
                     }
                     if (missing) {
                        showWarning();
                     } else {
                        // The product is prepared with the chosen stars in its rank and the
                        // element in its state, the same values the preview shows.
                        produceItem.setItemId(itemIds[recipeIndex]);
                        produceItem.setAttack(1);
                        produceItem.setDefense(0);
                        produceItem.setEquipped(1);
                        produceItem.setQuality(0);
                        produceItem.setRank(starCount);
                        produceItem.setState(elementIndex);
                        produceItem.setCount(0);
                        produceItem.addState(2);
                        cursor = 1;
                        state = 4;
                     }
                  } else {
                     // Neither button: the list only scrolls, six rows at a time.
                     UiUtil.scrollPair[0] = listScroll;
                     UiUtil.scrollPair[1] = listCursor;
                     int[] pair = UiUtil.scrollPair;
                     int count = listCount;
                     int width = GameView.getScreenWidth();
                     int height = GameView.getScreenHeight();
                     int centerX = width / 2;
                     int top = height / 2 - 240;
                     if (GameScene.player.scrollList(pair, count, 6, false, centerX - 236, top + 48 + 120, 472, 252)) {
                        listScroll = UiUtil.scrollPair[0];
                        listCursor = UiUtil.scrollPair[1];
                     }
                  }
               }
               result = 0;
               break;
            }
            case 4: {
               boolean pressed = input.solid;
               boolean released = input.active;
               int x = input.priority;
               int y = input.zOrder;
               if (warning) {
                  MenuButtons.setLabels("", "");
                  if (UiUtil.isClicked(released, x, y)) {
                     hideWarning();
                  }
               } else {
                  MenuButtons.setLabels("\u623b\u308b", "\uff79\uff9e\uff70\uff91\u623b");
                  focused = false;
                  boolean decided;
                  if (released) {
                     int choice = hitProduceConfirm(released, x, y);
                     decided = choice >= 0 && choice == cursor;
                  } else {
                     if (pressed) {
                        int choice = hitProduceConfirm(pressed, x, y);
                        if (choice >= 0) {
                           cursor = choice;
                           focused = true;
                        }
                     }
                     decided = false;
                  }
                  if (!MenuButtons.hitTestButton(released, x, y, 0, Game.getViewOffset())) {
                     if (MenuButtons.hitTestButton(released, x, y, 1, Game.getViewOffset())) {
                        Game.playSound(2);
                        result = 1;
                        break;
                     }
                     if (decided) {
                        if (cursor == 0) {
                           Game.playSound(1);
                           // Counts are checked again at confirmation, so the request matches the
                           // inventory at that moment.
                           boolean missing = false;
                           for (int index = 0; index < listCount; index++) {
                              if (GameState.countItems(listIds[index]) < listCounts[index]) {
                                 missing = true;
                                 break;
                              }
                           }
                           if (missing) {
                              showWarning();
                           } else {
                              produceReady = false;
                              produceCommuResult = 0;
                              // Sends the product, list and chance; state 5 then waits for
                              // setProduceResult.
                              GameScene.game.sendProduce(produceItem, listCount, listIds, listCounts, successChance);
                              state = 5;
                           }
                        } else {
                           Game.playSound(2);
                           state = 3;
                        }
                     }
                  } else {
                     Game.playSound(2);
                     state = 3;
                  }
               }
               result = 0;
               break;
            }
            case 5:
               MenuButtons.setLabels("", "");
               // Same waiting pattern as refine state 11, with the produce reply and flag.
               if (!produceReady) {
                  if (walker == null || !walker.isFinished()) {
                     Game.playSound(13);
                     showResult(5060);
                  }
               } else if (walker == null || !walker.isFinished()) {
                  if (walker != null) {
                     walker.stop();
                     walker = null;
                  }
                  Unit2 player = SyncWorker.currentSlotRecord();
                  if (produceCommuResult == 1) {
                     produceResult = 0;
                     Game.playSound(14);
                     showResult(5039);
                     GameScene.game.sendEffect(player.ownerId, player.id, 5039, 1);
                  } else if (produceCommuResult == 2) {
                     produceResult = 1;
                     Game.playSound(15);
                     showResult(5040);
                     GameScene.game.sendEffect(player.ownerId, player.id, 5040, 1);
                  } else {
                     produceResult = 2;
                  }
                  state = 7;
               }
               result = 0;
               break;
            case 7: {
               boolean released = input.active;
               int x = input.priority;
               int y = input.zOrder;
               // Success and failure close the dialog immediately; any other result shows its
               // message until a click or a soft button.
               if (produceResult != 0 && produceResult != 1) {
                  MenuButtons.setLabels("\u623b\u308b", "\uff79\uff9e\uff70\uff91\u623b");
                  if (MenuButtons.hitTestButton(released, x, y, 0, Game.getViewOffset())) {
                     Game.playSound(2);
                     result = 1;
                     break;
                  }
                  if (MenuButtons.hitTestButton(released, x, y, 1, Game.getViewOffset())) {
                     Game.playSound(2);
                     result = 1;
                     break;
                  }
                  if (UiUtil.isClicked(released, x, y)) {
                     Game.playSound(1);
                     result = 1;
                     break;
                  }
                  result = 0;
                  break;
               }
               result = 1;
               break;
            }
            default:
               break;
         }
      } else if (mode == 2) {
         result = 0;
         switch (state) {
            case 0:
               // Repair candidates are usable, present equipment that is broken.
               repairCount = 0;
               repairSlots = new int[100];
               for (int slot = 0; slot < 100; slot++) {
                  Item item = Game.state.getItem(slot);
                  if (item != null && Item.isEquipment(item.getItemId()) && item.canUse() && item.isBroken() && item.getCount() > 0) {
                     repairSlots[repairCount] = slot;
                     repairCount++;
                  }
               }
               // With nothing to repair the flow shows the closing message with repairResult 2.
               if (repairCount == 0) {
                  repairResult = 2;
                  state = 5;
               } else {
                  repairIndex = 0;
                  repairScroll = 0;
                  state = 1;
               }
               result = 0;
               break;
            case 1: {
               boolean released = input.active;
               int x = input.priority;
               int y = input.zOrder;
               MenuButtons.setLabels("\u623b\u308b", "\uff79\uff9e\uff70\uff91\u623b");
               // Both soft buttons leave the repair list.
               if (MenuButtons.hitTestButton(released, x, y, 0, Game.getViewOffset())) {
                  Game.playSound(2);
                  result = 1;
                  break;
               }
               if (MenuButtons.hitTestButton(released, x, y, 1, Game.getViewOffset())) {
                  Game.playSound(2);
                  result = 1;
                  break;
               }
               result = 0;
               break;
            }
            case 2: {
               boolean released = input.active;
               int x = input.priority;
               int y = input.zOrder;
               MenuButtons.setLabels("\u623b\u308b", "\uff79\uff9e\uff70\uff91\u623b");
               // Button 0 returns to the repair list and button 1 leaves.
               if (MenuButtons.hitTestButton(released, x, y, 0, Game.getViewOffset())) {
                  Game.playSound(2);
                  state = 1;
               } else if (MenuButtons.hitTestButton(released, x, y, 1, Game.getViewOffset())) {
                  Game.playSound(2);
                  result = 1;
                  break;
               }
               result = 0;
               break;
            }
            case 3:
               MenuButtons.setLabels("", "");
               // Same waiting pattern as refine state 11, with the repair reply and flag.
               if (!repairReady) {
                  if (walker == null || !walker.isFinished()) {
                     Game.playSound(13);
                     showResult(5060);
                  }
               } else if (walker == null || !walker.isFinished()) {
                  if (walker != null) {
                     walker.stop();
                     walker = null;
                  }
                  // Reply 1 is a successful repair; any other value becomes repairResult 5.
                  if (repairCommuResult == 1) {
                     repairResult = 0;
                     Game.playSound(14);
                  } else {
                     repairResult = 5;
                  }
                  state = 5;
               }
               result = 0;
               break;
            case 5:
               result = handleResultClose(input);
               break;
            default:
               break;
         }
      } else if (mode == 3) {
         result = 0;
         switch (state) {
            case 0:
               // Enchant candidates are present, usable, unbroken equipment that has a row in the
               // enchant table.
               enchantCandidateCount = 0;
               enchantCandidates = new int[100];
               for (int slot = 0; slot < 100; slot++) {
                  Item item = Game.state.getItem(slot);
                  if (item != null) {
                     int itemId = item.getItemId();
                     if (Item.isEquipment(itemId) && !item.isBroken() && item.canUse() && item.getCount() > 0 && findEnchantEntry(itemId) != -1) {
                        enchantCandidates[enchantCandidateCount] = slot;
                        enchantCandidateCount++;
                     }
                  }
               }
               // With no candidate the flow shows the result page with enchantResult 2.
               if (enchantCandidateCount == 0) {
                  enchantResult = 2;
                  state = 4;
               } else {
                  enchantIndex = 0;
                  enchantScroll = 0;
                  state = 1;
               }
               result = 0;
               break;
            case 1: {
               boolean pressed = input.solid;
               boolean released = input.active;
               int x = input.priority;
               int y = input.zOrder;
               MenuButtons.setLabels("\u623b\u308b", "\uff79\uff9e\uff70\uff91\u623b");
               UiUtil.scrollPair[0] = enchantScroll;
               UiUtil.scrollPair[1] = enchantIndex;
               int[] pair = UiUtil.scrollPair;
               int count = enchantCandidateCount;
               int width = GameView.getScreenWidth();
               int height = GameView.getScreenHeight();
               int listX = width / 2 - 236;
               int listY = height / 2 - 160;
               boolean decided;
               if (GameScene.player.scrollList(pair, count, 8, false, listX, listY, 472, 336)) {
                  enchantScroll = UiUtil.scrollPair[0];
                  enchantIndex = UiUtil.scrollPair[1];
                  decided = false;
               } else if (released) {
                  // This list has no ready flag: a press moves enchantIndex and a release on the
                  // same row decides, so one tap on a row confirms it.
                  int hit = hitEnchantList(released, x, y, enchantScroll, enchantCandidateCount);
                  decided = hit >= 0 && hit == enchantIndex;
               } else {
                  if (pressed) {
                     int hit = hitEnchantList(pressed, x, y, enchantScroll, enchantCandidateCount);
                     if (hit >= 0) {
                        enchantIndex = hit;
                     }
                  }
                  decided = false;
               }
               if (MenuButtons.hitTestButton(released, x, y, 0, Game.getViewOffset())) {
                  Game.playSound(2);
                  result = 1;
                  break;
               }
               if (MenuButtons.hitTestButton(released, x, y, 1, Game.getViewOffset())) {
                  Game.playSound(2);
                  result = 1;
                  break;
               }
               if (decided) {
                  Game.playSound(1);
                  int slot = enchantCandidates[enchantIndex];
                  // The table row is looked up from the item id at decision time.
                  enchantEntry = findEnchantEntry(Game.state.getItem(slot).getItemId());
                  cursor = 1;
                  talkStep = 0;
                  state = 2;
               }
               result = 0;
               break;
            }
            case 2:
               result = handleSlotEnchantTalk(input);
               break;
            case 3:
               MenuButtons.setLabels("", "");
               // Unlike the other wait states this one has no waiting effect; it only acts once
               // enchantReady is set.
               if (enchantReady) {
                  Actor npc = GameScene.getNpc(npcId);
                  // Success and failure play effects on the NPC when one exists; replies −20 and
                  // −21 map to results 5 and 6, and any other value to 7.
                  if (enchantCommuResult == 1) {
                     enchantResult = 0;
                     Game.playSound(10);
                     if (npc != null) {
                        startWalker(15400, npc);
                        GameScene.game.sendEffect(npc.kind, npc.id, 15400, 1);
                     }
                  } else if (enchantCommuResult == 2) {
                     enchantResult = 1;
                     Game.playSound(21);
                     if (npc != null) {
                        startWalker(15317, npc);
                        GameScene.game.sendEffect(npc.kind, npc.id, 15317, 1);
                     }
                  } else if (enchantCommuResult == -20) {
                     enchantResult = 5;
                  } else if (enchantCommuResult == -21) {
                     enchantResult = 6;
                  } else {
                     enchantResult = 7;
                  }
                  state = 4;
               }
               result = 0;
               break;
            case 4:
               result = handleResultClose(input);
               break;
            default:
               break;
         }
      } else if (mode == 4) {
         result = 0;
         switch (state) {
            case 0: {
               // Manuals are marked owned before the recipes load, since loadPharmacyItems filters
               // on these flags.
               for (int manual = 0; manual < manualCount; manual++) {
                  if (GameState.countItems(manualIds[manual]) > 0) {
                     manualOwned[manual] = true;
                  }
               }
               pharmRecipeCount = 0;
               pharmIds = new int[64];
               pharmBonus = new int[64];
               pharmSlots = new int[64];
               pharmIdsGrid = new int[64][5];
               pharmCountGrid = new int[64][5];
               // Fixed capacity of 64 recipes with up to five materials each, the sizes
               // loadPharmacyItems writes into.
               pharmRecipeCount = loadPharmacyItems(pharmIds, pharmBonus, pharmSlots, pharmIdsGrid, pharmCountGrid);
               // No usable recipe closes the dialog at once.
               if (pharmRecipeCount <= 0) {
                  result = 1;
                  break;
               }
               state = 1;
               result = 0;
               break;
            }
            case 1:
               result = handlePharmacySelect(input);
               break;
            case 3: {
               boolean released = input.active;
               int x = input.priority;
               int y = input.zOrder;
               // While the warning is up, a click only clears it.
               if (warning) {
                  MenuButtons.setLabels("", "");
                  if (UiUtil.isClicked(released, x, y)) {
                     hideWarning();
                  }
               } else {
                  MenuButtons.setLabels("\u623b\u308b", "\u6b21\u3078");
                  if (MenuButtons.hitTestButton(released, x, y, 0, Game.getViewOffset())) {
                     Game.playSound(2);
                     state = 1;
                  } else if (MenuButtons.hitTestButton(released, x, y, 1, Game.getViewOffset())) {
                     Game.playSound(1);
                     boolean missing = false;
                     // Button 1 checks every input against the inventory; any shortage shows the
                     // warning.
                     for (int index = 0; index < pharmListSize; index++) {
                        if (GameState.countItems(pharmInputIds[index]) < pharmInputCounts[index]) {
                           missing = true;
                           break;
                        }
                     }
                     if (missing) {
                        showWarning();
                     } else {
                        // The crafted item is prepared from the chosen recipe for the confirmation
                        // screen and the request.
                        pharmItem.setItemId(pharmIds[pharmIndex]);
                        pharmItem.setAttack(1);
                        pharmItem.setDefense(0);
                        pharmItem.setEquipped(1);
                        pharmItem.setCount(0);
                        cursor = 1;
                        state = 4;
                     }
                  } else {
                     // Neither button: the input list only scrolls, six rows at a time.
                     UiUtil.scrollPair[0] = pharmListScroll;
                     UiUtil.scrollPair[1] = pharmListCursor;
                     int[] pair = UiUtil.scrollPair;
                     int count = pharmListSize;
                     int width = GameView.getScreenWidth();
                     int height = GameView.getScreenHeight();
                     int centerX = width / 2;
                     int top = height / 2 - 240;
                     if (GameScene.player.scrollList(pair, count, 6, false, centerX - 236, top + 48 + 120, 472, 252)) {
                        pharmListScroll = UiUtil.scrollPair[0];
                        pharmListCursor = UiUtil.scrollPair[1];
                     }
                  }
               }
               result = 0;
               break;
            }
            case 4:
               result = handlePharmacyConfirm(input);
               break;
            case 5:
               result = handlePharmacyResult();
               break;
            case 7: {
               boolean released = input.active;
               int x = input.priority;
               int y = input.zOrder;
               // Success and failure close the dialog immediately; any other result shows its
               // message until a click or a soft button.
               if (pharmResult != 0 && pharmResult != 1) {
                  MenuButtons.setLabels("\u623b\u308b", "\uff79\uff9e\uff70\uff91\u623b");
                  if (MenuButtons.hitTestButton(released, x, y, 0, Game.getViewOffset())) {
                     Game.playSound(2);
                     result = 1;
                     break;
                  }
                  if (MenuButtons.hitTestButton(released, x, y, 1, Game.getViewOffset())) {
                     Game.playSound(2);
                     result = 1;
                     break;
                  }
                  if (UiUtil.isClicked(released, x, y)) {
                     Game.playSound(1);
                     result = 1;
                     break;
                  }
                  result = 0;
                  break;
               }
               result = 1;
               break;
            }
            default:
               break;
         }
      }
      return result;
   }

   @Override
   public final void onExit() {}

   /**
    * Called with the refine reply; raising resultPending lets state 11 leave its waiting branch on
    * the next update.
    */
   public final void setCommuResult(int commuResult) {
      this.commuResult = commuResult;
      resultPending = true;
   }

   /**
    * Renders the screen for the current mode and state, reading the same fields update sets;
    * states without a case draw nothing here. Several layouts must stay in step with the hit-test
    * helpers that update uses for the same state.
    */
   @Override
   public final void draw(Graphics g) {
      if (mode == 0) {
         switch (state) {
            case 1: {
               String[][] messages = {{"\u7cbe\u932c\u3059\u308b\u30a2\u30a4\u30c6\u30e0\u3092\u9078\u629e\u3057\u3066\u304f\u3060\u3055\u3044\u3002"},
                     {"\u3069\u306e\u88c5\u5099\u30a2\u30a4\u30c6\u30e0\u3092\u7cbe\u7df4\u3057\u305f\u3044\u306e\u304b\u3044\uff1f"}};
               String[] lines;
               // The specialFlag variant uses the second set of NPC lines here and in the other
               // talk states.
               if (specialFlag == 1) {
                  lines = messages[1];
               } else {
                  lines = messages[0];
               }
               // State 1 is entered only with a non-zero npcId, which the constructor keeps only
               // when getNpc found an NPC.
               drawMessage(g, GameScene.getNpc(npcId).label, lines, lines.length);
               break;
            }
            case 2:
               drawRefineTarget(g);
               break;
            case 3: {
               int width = GameView.getScreenWidth();
               int height = GameView.getScreenHeight();
               drawRefineTarget(g);
               String[] lines = {"^r\u3042\u306a\u305f\u306e\u8077\u696d\u3067\u306f\u88c5\u5099\u3067\u304d\u306a\u3044^",
                     "^r\u30a2\u30a4\u30c6\u30e0\u3067\u3059\u304c\u3001\u7cbe\u932c\u3057\u307e\u3059\u304b\uff1f^"};
               GameScene.player.drawConfirmBox(g, width / 2, height / 2, lines, cursor, 4, focused);
               break;
            }
            case 4: {
               int slot = candidates[selectedIndex];
               Item item = Game.state.getItem(slot);
               String kind;
               // The talk names the kind as a weapon with its level, or as armor for any other
               // category.
               if (Item.getCategory(item.getItemId()) == 1) {
                  kind = "\u6b66\u5668LV" + Integer.toString(Item.getRange(item.getItemId()));
               } else {
                  kind = "\u9632\u5177";
               }
               String[][][] pages = {{{"\u3069\u308c\u3069\u308c\u3002",
                     "\u201c" + item.getDisplayNameInstance() + "\u201d\u306f\u3001",
                     kind + "\u306e\u3088\u3046\u3067\u3059\u306d\u3002"},
                     {"\u305d\u308c\u3067\u306f\u3001\u7cbe\u932c\u3092\u958b\u59cb\u3057\u307e\u3059\u3002"}},
                     {{kind + "\u306e", "\u201c" + item.getDisplayNameInstance() + "\u201d\u3092",
                     "\u7cbe\u7df4\u3059\u308b\u3093\u3060\u306a\u3002"},
                     {"\u305d\u308c\u3058\u3083\u3042\u3001\u7cbe\u932c\u3092\u59cb\u3081\u308b\u305e\u3002"}}};
               String[] lines;
               // talkPage selects page 0 or 1 of the chosen variant.
               if (specialFlag == 1) {
                  lines = pages[1][talkPage];
               } else {
                  lines = pages[0][talkPage];
               }
               drawMessage(g, GameScene.getNpc(npcId).label, lines, lines.length);
               break;
            }
            case 5:
               drawMaterialMenu(g);
               break;
            case 6: {
               int width = GameView.getScreenWidth();
               int height = GameView.getScreenHeight();
               int centerX = width / 2;
               int centerY = height / 2;
               int slot = candidates[selectedIndex];
               Item item = Game.state.getItem(slot);
               Item material = Game.state.getItem(materialSlot);
               int bonusLabel;
               // Code 6 marks the note for the penaltyRates bonus, shown only for the specialFlag
               // variant with an item over its threshold.
               if (specialFlag == 1 && isOverSafeLevel(item)) {
                  bonusLabel = 6;
               } else {
                  bonusLabel = 0;
               }
               // Recomputed on every draw with the current material and supportType, so the shown
               // rate follows a newly accepted support item.
               int rate = calcSuccessRate(item.getItemId(), item.getQuality(), material.getItemId(), supportType);
               int left = centerX - 236;
               int top = centerY - 218;
               drawPanelFrame(g, left, top, 144, Graphics.argb(0, 0, 0, 192), 2);
               g.setColorRgb(125, 255, 255);
               g.drawTextStyled("\u7cbe\u932c\u5f8c\u306e\u30a2\u30a4\u30c6\u30e0", left + 236, top + 12, 2, 3,
                     Graphics.rgb(0, 51, 153));
               g.setColor(-1);
               int nextLevel = item.getQuality() + 1;
               g.drawTextAligned(Item.getDisplayName(item.getItemId(), true, nextLevel), left + 236, top + 12 + 32, 2);
               String effect;
               if (Item.getCategory(item.getItemId()) == 1) {
                  int weaponLevel = Item.getRange(item.getItemId());
                  // Preview of the gain at the next level: weapons show nextLevel ×
                  // Item.statTable[0][weapon level − 1], armor (nextLevel × 7 + 5) / 10. Example:
                  // armor going to +4 shows (28 + 5) / 10 = 3.
                  effect = "\u7cbe\u932c\u52b9\u679c\uff1a\u653b\u6483\u529b+"
                        + Integer.toString(nextLevel * Item.statTable[0][weaponLevel - 1]);
               } else {
                  effect = "\u7cbe\u932c\u52b9\u679c\uff1a\u9632\u5fa1\u529b+"
                        + Integer.toString((nextLevel * 7 + 5) / 10);
               }
               g.drawTextAligned(effect, left + 236, top + 12 + 60, 2);
               g.setColor(-1);
               g.drawLine(left + 8, top + 12 + 90, left + 472 - 10, top + 12 + 90);
               g.setColor(-1);
               g.drawTextAligned("\u6210\u529f\u7387       ", left + 236, top + 12 + 96, 2);
               if (rate == 100) {
                  g.drawTextAligned("\u3000\u3000\u3000100\uff05", left + 236, top + 12 + 96, 2);
               } else {
                  g.drawTextStyled("\u3000\u3000\u3000 " + Integer.toString(rate) + "\uff05", left + 236, top + 12 + 96, 2, 3,
                        Graphics.rgb(255, 0, 0));
               }
               if (bonusLabel == 6) {
                  g.setColorRgb(255, 255, 255);
                  int outline = Graphics.rgb(0, 51, 153);
                  g.drawTextStyled("(" + effectLabels[bonusLabel] + ")", left + 472 - 20, top + 12 + 96, 4, 3, outline);
               }
               int materialBonus = getBonusIndex(material.getItemId());
               int supportBonus = 0;
               Item support = Game.state.getItem(supportSlot);
               if (support != null) {
                  supportBonus = getBonusIndex(support.getItemId());
               }
               // The effects panel appears only when the material or support item has a bonus
               // code, which also pushes the menu down 144 pixels as hitRefineMenu expects.
               if (materialBonus != 0 || supportBonus != 0) {
                  drawItemEffects(g, left, centerY - 218 + 144, materialBonus, supportBonus);
               }
               String[][] menus = {{"\u7cbe\u932c\u958b\u59cb", "\u30ad\u30e3\u30f3\u30bb\u30eb"},
                     {"\u7cbe\u932c\u958b\u59cb", "\u88dc\u52a9\u30a2\u30a4\u30c6\u30e0\u3092\u4f7f\u3046",
                     "\u30ad\u30e3\u30f3\u30bb\u30eb"}};
               int menuY = centerY - 218 + 144 + (menus[menuIndex].length * 22 * 2 + 16) / 2;
               UiUtil.drawChoiceMenu(g, centerX, materialBonus == 0 && supportBonus == 0 ? menuY : menuY + 144, choiceSel, menus[menuIndex], null, 4, menuFocused);
               break;
            }
            case 7: {
               String[][] messages = {{"\u3053\u306e\u7cbe\u932c\u306b\u306f\u3001",
                     "\u30ea\u30b9\u30af\u3092\u4f34\u3046\u3088\u3046\u3067\u3059\u3002"},
                     {"\u304a\u304a\u3063\u3068\uff01\u3053\u306e\u6b66\u5177\u306f\u3082\u3046\u305f\u304f\u3055\u3093\u306e",
                     "\u7cbe\u7df4\u3092\u3057\u3066\u304d\u305f\u307f\u305f\u3044\u3060\u306a\u2026\u3053\u308c\u4ee5\u4e0a",
                     "\u7cbe\u7df4\u3057\u305f\u3089\u58ca\u308c\u308b\u304b\u3082\u3057\u308c\u306a\u3044\u305e\u2026\u3002"}};
               String[] lines;
               if (specialFlag == 1) {
                  lines = messages[1];
               } else {
                  lines = messages[0];
               }
               drawMessage(g, GameScene.getNpc(npcId).label, lines, lines.length);
               break;
            }
            case 8:
               drawFailureInfo(g);
               break;
            case 9: {
               int width = GameView.getScreenWidth();
               int height = GameView.getScreenHeight();
               int centerX = width / 2;
               int centerY = height / 2;
               int slot = supportSlots[supportIndex];
               drawItemEffects(g, centerX - 236, centerY - 218, 0, getBonusIndex(Game.state.getItem(slot).getItemId()));
               UiUtil.drawItemList(g, centerX, centerY - 218 + 144, supportIndex, supportScroll, 0, 0, null, supportSlots, 5, supportCount, 0, 0);
               break;
            }
            case 10: {
               int width = GameView.getScreenWidth();
               int height = GameView.getScreenHeight();
               int centerX = width / 2;
               int centerY = height / 2;
               int slot = supportSlots[supportIndex];
               Item support = Game.state.getItem(slot);
               drawItemEffects(g, centerX - 236, centerY - 218, 0, getBonusIndex(support.getItemId()));
               String[] lines = {support.getDisplayNameInstance(), "\u3092\u4f7f\u3044\u307e\u3059\u304b\uff1f"};
               GameScene.player.drawConfirmBox(g, centerX, (lines.length * 22 * 2 + 16) / 2 + (centerY - 218 + 144), lines, cursor, 4, focused);
               break;
            }
            case 13: {
               int slot = candidates[selectedIndex];
               String[][][] pages = {{{"\u7cbe\u932c\u304c\u6210\u529f\uff01", Game.state.getItem(slot).getDisplayNameInstance(),
                     "\u306b\u306a\u308a\u307e\u3057\u305f\u3002"},
                     {"\u7cbe\u932c\u304c\u5931\u6557\uff01", itemName,
                     "\u306f\u6d88\u6ec5\u3057\u307e\u3057\u305f\u3002"},
                     {"\u7cbe\u932c\u304c\u5931\u6557\uff01"}},
                     {{"\u3055\u3042\u3001\u51fa\u6765\u4e0a\u304c\u3063\u305f\u3088\uff01",
                     "\u4e45\u3005\u306b\u826f\u3044\u3082\u306e\u304c\u3067\u304d\u305f\u3002",
                     "\u6b66\u5177\u304c\u5f37\u304f\u306a\u3063\u3066\u541b\u3082\u5b09\u3057\u3044\u3060\u308d\uff1f"},
                     {"\u30af\u30db\u30db\u30db\u30db\u2026\u2026\u3059\u307e\u3093\uff01\u7cbe\u932c\u4e2d\u306b\u6b66\u5177\u304c",
                     "\u6d88\u6ec5\u3057\u3066\u3057\u307e\u3063\u305f\u306a\u2026\u2026\u307b\u3001\u307b\u3089\u3001",
                     "\u4ffa\u304c\u3084\u3081\u308d\u3063\u3066\u6700\u521d\u306b\u8a00\u3063\u305f\u3060\u308d\u3046\uff1f"},
                     {"\u30af\u30db\u30db\u30db\u30db\u2026",
                     "\u3059\u307e\u3093\uff01\u5931\u6557\u3057\u305f\u2026"}}};
               Actor npc = GameScene.getNpc(npcId);
               int page;
               // Page 0 for success, page 2 for a failure with support code 4 or 5, page 1 for any
               // other result.
               if (resultCode == 0) {
                  page = 0;
               } else if (resultCode == 1 && (supportType == 4 || supportType == 5)) {
                  page = 2;
               } else {
                  page = 1;
               }
               String[] lines;
               if (specialFlag == 1) {
                  lines = pages[1][page];
               } else {
                  lines = pages[0][page];
               }
               drawMessage(g, npc.label, lines, lines.length);
               // Page 1 overlays the protection notice naming the support item and the stored item
               // name.
               if (talkPage == 1) {
                  int width = GameView.getScreenWidth();
                  int height = GameView.getScreenHeight();
                  String[] notice = {"\u201c" + Item.getDescription(supportItemId) + "\u201d\u306e\u52b9\u679c\u306b\u3088\u308a", itemName,
                        "\u306e\u6d88\u5931\u3092\u307e\u306c\u304c\u308c\u305f\uff01"};
                  GameScene.player.drawMessage(g, width / 2, height / 2, notice, false, 0, true, 4);
               }
               break;
            }
            case 14: {
               int width = GameView.getScreenWidth();
               int height = GameView.getScreenHeight();
               // Each result code 2 to 5 draws its own message box; code 4 names the missing
               // material and code 5 adds both raw codes.
               if (resultCode == 2) {
                  String[] lines = {"^r\u7cbe\u932c\u3067\u304d\u308b\u30a2\u30a4\u30c6\u30e0\u304c\u3042\u308a\u307e\u305b\u3093\u3002^"};
                  GameScene.player.drawMessage(g, width / 2, height / 2, lines, 3, false, 0, true, 4);
                  break;
               }
               if (resultCode == 3) {
                  String[] lines = {"^rZeny\u304c\u4e0d\u8db3\u3057\u3066\u3044\u307e\u3059\u3002^"};
                  GameScene.player.drawMessage(g, width / 2, height / 2, lines, 3, false, 0, true, 4);
                  break;
               }
               if (resultCode == 4) {
                  String[] lines = {"^r" + Item.getDescription(needIds[materialSel])
                        + "\u3092\u6240\u6301\u3057\u3066\u3044\u307e\u305b\u3093\u3002^"};
                  GameScene.player.drawMessage(g, width / 2, height / 2, lines, 3, false, 0, true, 4);
                  break;
               }
               if (resultCode == 5) {
                  String[] lines = {"^r\u7cbe\u932c\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002^",
                        "refineResult = " + resultCode, "commuResult = " + commuResult};
                  GameScene.player.drawMessage(g, width / 2, height / 2, lines, 3, false, 0, true, 4);
               }
               break;
            }
            default:
               break;
         }
      } else if (mode == 1) {
         switch (state) {
            case 1: {
               int width = GameView.getScreenWidth();
               int height = GameView.getScreenHeight();
               int centerX = width / 2;
               int top = height / 2 - 240;
               int panelY = top + 48;
               UiUtil.drawTitleBar(g, centerX - 234, top, 468, SkillTable.getSkillName(itemCode));
               // Recipe list at panelY + 200, the rectangle hitRecipeList and state 1's scrollList
               // use.
               UiUtil.drawItemList(g, centerX, panelY + 200, recipeIndex, recipeScroll, 2, 0, null, itemIds, 4, recipeCount, 9, 0);
               int productId = itemIds[recipeIndex];
               // Equipment products show a full detail panel from the reset previewItem; other
               // products show plain item info.
               if (Item.isEquipment(productId)) {
                  previewItem.setItemId(productId);
                  previewItem.setAttack(1);
                  previewItem.setDefense(0);
                  previewItem.setEquipped(1);
                  previewItem.setQuality(0);
                  previewItem.setRank(0);
                  previewItem.setState(0);
                  previewItem.setCount(0);
                  previewItem.addState(2);
                  UiUtil.drawItemDetail(g, centerX, panelY, previewItem);
                  break;
               }
               UiUtil.drawItemInfo(g, centerX, panelY, productId, true, 0);
               break;
            }
            case 2: {
               int width = GameView.getScreenWidth();
               int height = GameView.getScreenHeight();
               int centerX = width / 2;
               int top = height / 2 - 240;
               int panelY = top + 48;
               UiUtil.drawTitleBar(g, centerX - 234, top, 468, SkillTable.getSkillName(itemCode));
               drawProduceOptions(g, centerX - 236, panelY + 200, optionRow);
               int productId = itemIds[recipeIndex];
               // Unlike state 1, the preview here carries the chosen stars and element.
               if (Item.isEquipment(productId)) {
                  previewItem.setItemId(productId);
                  previewItem.setAttack(1);
                  previewItem.setDefense(0);
                  previewItem.setEquipped(1);
                  previewItem.setQuality(0);
                  previewItem.setRank(starCount);
                  previewItem.setState(elementIndex);
                  previewItem.setCount(0);
                  previewItem.addState(2);
                  UiUtil.drawItemDetail(g, centerX, panelY, previewItem);
                  break;
               }
               UiUtil.drawItemInfo(g, centerX, panelY, productId, true, 0);
               break;
            }
            case 3:
               drawConsumeList(g);
               break;
            case 4: {
               int width = GameView.getScreenWidth();
               int height = GameView.getScreenHeight();
               int centerX = width / 2;
               int top = height / 2 - 240;
               int panelY = top + 48;
               int messageY = panelY + 200 + 30;
               UiUtil.drawTitleBar(g, centerX - 234, top, 468, SkillTable.getSkillName(itemCode));
               // The confirmation shows produceItem itself, so it matches what will be sent.
               if (Item.isEquipment(produceItem.getItemId())) {
                  UiUtil.drawItemDetail(g, centerX, panelY, produceItem);
               } else {
                  UiUtil.drawItemInfo(g, centerX, panelY, produceItem.getItemId(), true, 0);
               }
               String[] lines = {"\u3053\u306e\u30a2\u30a4\u30c6\u30e0\u3092\u4f5c\u6210\u3057\u307e\u3059\u3002"};
               GameScene.player.drawMessage(g, centerX, messageY, lines, 1, true, cursor, false, 4, focused);
               if (warning) {
                  g.setColorArgb(0, 0, 0, 128);
                  g.fillRect(0, 0, width, height);
                  drawWarning(g);
               }
               break;
            }
            case 7: {
               int width = GameView.getScreenWidth();
               int height = GameView.getScreenHeight();
               // Each produceResult other than 0 and 1 has its own message; 2 adds both raw codes.
               if (produceResult == 3) {
                  String[] lines = {"^r\u5fc5\u8981\u306a\u30a2\u30a4\u30c6\u30e0\u304c\u8db3\u308a\u307e\u305b\u3093\u3002^"};
                  GameScene.player.drawMessage(g, width / 2, height / 2, lines, 3, false, 0, true, 4);
                  break;
               }
               if (produceResult == 4) {
                  String[] lines = {"^r\u6240\u6301\u30a2\u30a4\u30c6\u30e0\u304c\u4e00\u676f\u306e\u70ba\u3001^",
                        "^r\u30a2\u30a4\u30c6\u30e0\u3092\u4f5c\u6210\u3067\u304d\u307e\u305b\u3093\u3002^"};
                  GameScene.player.drawMessage(g, width / 2, height / 2, lines, 3, false, 0, true, 4);
                  break;
               }
               if (produceResult == 5) {
                  String[] lines = {"^r\u6700\u5927\u6240\u6301\u91cd\u91cf\u3092\u30aa\u30fc\u30d0\u30fc\u3059\u308b\u70ba\u3001^",
                        "^r\u30a2\u30a4\u30c6\u30e0\u3092\u4f5c\u6210\u3067\u304d\u307e\u305b\u3093\u3002^"};
                  GameScene.player.drawMessage(g, width / 2, height / 2, lines, 3, false, 0, true, 4);
                  break;
               }
               if (produceResult == 2) {
                  String[] lines = {"^r\u30a8\u30e9\u30fc\u767a\u751f\u306e\u70ba\u3001\u4f5c\u6210\u3092\u4e2d\u65ad\u3057\u307e\u3057\u305f\u3002^",
                        "produceResult = " + produceResult, "commuResult = " + produceCommuResult};
                  GameScene.player.drawMessage(g, width / 2, height / 2, lines, 3, false, 0, true, 4);
               }
               break;
            }
            default:
               break;
         }
      } else if (mode == 2) {
         switch (state) {
            case 1: {
               int width = GameView.getScreenWidth();
               int height = GameView.getScreenHeight();
               // Eight-row repair list from repairIndex and repairScroll.
               UiUtil.drawItemList(g, width / 2, height / 2 - 160, repairIndex, repairScroll, 0, 0, null, repairSlots, 8, repairCount, 0, 0);
               break;
            }
            case 2: {
               int width = GameView.getScreenWidth();
               int height = GameView.getScreenHeight();
               int centerX = width / 2;
               int centerY = height / 2;
               String cost = "";
               // Type 0 shows repairCost with a zeny suffix, and type 1 names repairMaterial for
               // four known material ids; other ids leave the cost text empty.
               if (repairType == 0) {
                  cost = repairCost + "zeny";
               } else if (repairType == 1) {
                  if (repairMaterial == 555) {
                     cost = "\u9244\u9271\u77f3";
                  } else if (repairMaterial == 551) {
                     cost = "\u9244";
                  } else if (repairMaterial == 552) {
                     cost = "\u92fc\u9244";
                  } else if (repairMaterial == 454) {
                     cost = "\u30aa\u30ea\u30c7\u30aa\u30b3\u30f3\u539f\u77f3";
                  }
               }
               String[] lines = {"\u4fee\u7406\u306b\u306f " + cost + " \u304c\u5fc5\u8981\u3067\u3059\u3002"};
               GameScene.player.drawMessage(g, centerX, centerY - 128, lines, 3, true, cursor, false, 4);
               break;
            }
            case 5: {
               int width = GameView.getScreenWidth();
               int height = GameView.getScreenHeight();
               // repairResult 0 shows the repaired message; the following checks cannot match it,
               // so nothing else is drawn.
               if (repairResult == 0) {
                  String[] lines = {"\u30a2\u30a4\u30c6\u30e0\u3092\u4fee\u7406\u3057\u307e\u3057\u305f\u3002"};
                  GameScene.player.drawMessage(g, width / 2, height / 2, lines, 3, false, 0, true, 0);
               }
               if (repairResult == 2) {
                  String[] lines = {"^r\u4fee\u7406\u3067\u304d\u308b\u30a2\u30a4\u30c6\u30e0\u304c\u3042\u308a\u307e\u305b\u3093\u3002^"};
                  GameScene.player.drawMessage(g, width / 2, height / 2, lines, 3, false, 0, true, 4);
                  break;
               }
               if (repairResult == 3) {
                  String[] lines = {"^rZeny\u304c\u4e0d\u8db3\u3057\u3066\u3044\u307e\u3059\u3002^"};
                  GameScene.player.drawMessage(g, width / 2, height / 2, lines, 3, false, 0, true, 4);
                  break;
               }
               if (repairResult == 4) {
                  String[] lines = {"^r\u4fee\u7406\u6750\u6599\u304c\u4e0d\u8db3\u3057\u3066\u3044\u307e\u3059\u3002^"};
                  GameScene.player.drawMessage(g, width / 2, height / 2, lines, 3, false, 0, true, 4);
                  break;
               }
               if (repairResult == 5) {
                  String[] lines = {"^r\u4fee\u7406\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002^",
                        "repairResult = " + repairResult, "commuResult = " + repairCommuResult};
                  GameScene.player.drawMessage(g, width / 2, height / 2, lines, 3, false, 0, true, 4);
               }
               break;
            }
            default:
               break;
         }
      } else if (mode == 3) {
         switch (state) {
            case 1: {
               int width = GameView.getScreenWidth();
               int height = GameView.getScreenHeight();
               // Eight-row enchant candidate list at centerY − 160, the rectangle hitEnchantList
               // tests.
               UiUtil.drawItemList(g, width / 2, height / 2 - 160, enchantIndex, enchantScroll, 0, 0, null, enchantCandidates, 8, enchantCandidateCount, 0, 0);
               break;
            }
            case 2: {
               int width = GameView.getScreenWidth();
               int height = GameView.getScreenHeight();
               int centerX = width / 2;
               int centerY = height / 2;
               Actor npc = GameScene.getNpc(npcId);
               String speaker;
               // An empty speaker name is used when the NPC cannot be found.
               if (npc != null) {
                  speaker = npc.label;
               } else {
                  speaker = "";
               }
               if (talkStep == stepAsk) {
                  int itemId = enchantItemIds[enchantEntry];
                  int grade = enchantGrades[enchantEntry];
                  String itemText = Item.getDescription(itemId);
                  String[] lines = new String[gradeMessages[grade].length];
                  System.arraycopy(gradeMessages[grade], 0, lines, 0, lines.length);
                  if (grade == 0) {
                     lines[0] = itemText + lines[0];
                  } else if (grade == 1) {
                     lines[0] = itemText + lines[0];
                  } else if (grade == 2) {
                     lines[0] = itemText + lines[0];
                  } else if (grade == 3) {
                     lines[0] = itemText + lines[0];
                  } else if (grade == 4) {
                     lines[1] = itemText + lines[1];
                  } else if (grade == 5) {
                     lines[0] = itemText + lines[0];
                  }
                  drawMessage(g, speaker, lines, lines.length);
                  break;
               }
               if (talkStep == stepConfirm) {
                  String[] lines = {"\u308f\u304b\u308a\u307e\u3057\u305f\u3002\u306a\u304a\u3001\u6ce8\u610f\u70b9\u3068\u3057\u3066",
                        "\u30b9\u30ed\u30c3\u30c8\u30a8\u30f3\u30c1\u30e3\u30f3\u30c8\u3092\u884c\u3046\u3068",
                        "\u6210\u5426\u306b\u95a2\u308f\u3089\u305a\u6750\u6599\u306f\u5168\u3066\u6d88\u6ec5\u3057\u307e\u3059\u3002"};
                  drawMessage(g, speaker, lines, lines.length);
                  break;
               }
               if (talkStep == stepCheck) {
                  String[] lines = {"\u307e\u305f\u3001\u4f8b\u3048\u6210\u529f\u3057\u305f\u3068\u3057\u3066\u3082",
                        "\u7cbe\u932c\u30fb\u30ab\u30fc\u30c9\u30fb\u5c5e\u6027\u7b49\u306e\u4ed8\u4e0e\u52b9\u679c\u306f",
                        "\u5168\u3066\u6d88\u6ec5\u3057\u307e\u3059\u3002"};
                  drawMessage(g, speaker, lines, lines.length);
                  break;
               }
               if (talkStep == stepFinal) {
                  drawSlotEnchantInfo(g);
                  break;
               }
               // The yes/no prompt is drawn over the cost page with cursor as the highlighted
               // choice.
               if (talkStep == stepRoll) {
                  drawSlotEnchantInfo(g);
                  String[] lines = {"\u30b9\u30ed\u30c3\u30c8\u30a8\u30f3\u30c1\u30e3\u30f3\u30c8\u3092\u884c\u3044\u307e\u3059",
                        "\u3088\u308d\u3057\u3044\u3067\u3059\u304b\uff1f"};
                  GameScene.player.drawMessage(g, centerX, centerY, lines, 3, true, cursor, false, 4);
               }
               break;
            }
            case 4: {
               int width = GameView.getScreenWidth();
               int height = GameView.getScreenHeight();
               Actor npc = GameScene.getNpc(npcId);
               String speaker;
               if (npc != null) {
                  speaker = npc.label;
               } else {
                  speaker = "";
               }
               // Each enchantResult 0 to 6 is an NPC line; 7 is a message box that adds the raw
               // reply.
               if (enchantResult == 0) {
                  String[] lines = {"OK\u3001\u6210\u529f\u3057\u307e\u3057\u305f\u3002",
                        "\u304a\u3081\u3067\u3068\u3046\u3054\u3056\u3044\u307e\u3059\u3002"};
                  drawMessage(g, speaker, lines, lines.length);
                  break;
               }
               if (enchantResult == 1) {
                  String[] lines = {"\u3046\u2026\u2026\u5931\u6557\u3067\u3059\u3002",
                        "\u2026\u2026\u305d\u3046\u843d\u3061\u8fbc\u307e\u306a\u3044\u3067\u304f\u3060\u3055\u3044\u3002",
                        "\u4eca\u5ea6\u306f\u304d\u3063\u3068\u6210\u529f\u3057\u307e\u3059\u3088\u3002"};
                  drawMessage(g, speaker, lines, lines.length);
                  break;
               }
               if (enchantResult == 2) {
                  String[] lines = {"\u30b9\u30ed\u30c3\u30c8\u30a8\u30f3\u30c1\u30e3\u30f3\u30c8\u304c\u53ef\u80fd\u306a",
                        "\u30a2\u30a4\u30c6\u30e0\u304c\u7121\u3044\u307f\u305f\u3044\u3067\u3059\u306d\u3002"};
                  drawMessage(g, speaker, lines, lines.length);
                  break;
               }
               if (enchantResult == 3) {
                  String[] lines = {"\u304a\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093\u3088\uff1f"};
                  drawMessage(g, speaker, lines, lines.length);
                  break;
               }
               if (enchantResult == 4) {
                  String[] lines = {"\u6750\u6599\u304c\u8db3\u308a\u307e\u305b\u3093\u3088\uff1f"};
                  drawMessage(g, speaker, lines, lines.length);
                  break;
               }
               if (enchantResult == 5) {
                  String[] lines = {"\u2026\u6240\u6301\u30a2\u30a4\u30c6\u30e0\u304c\u4e00\u676f\u306e\u3088\u3046\u3067\u3059\u306d\u3002"};
                  drawMessage(g, speaker, lines, lines.length);
                  break;
               }
               if (enchantResult == 6) {
                  String[] lines = {"\u6240\u6301\u91cd\u91cf\u306b\u4f59\u88d5\u304c\u306a\u3044\u307f\u305f\u3044\u3067\u3059\u306d\u3002"};
                  drawMessage(g, speaker, lines, lines.length);
                  break;
               }
               if (enchantResult == 7) {
                  String[] lines = {"^r\u30b9\u30ed\u30c3\u30c8\u30a8\u30f3\u30c1\u30e3\u30f3\u30c8\u304c^",
                        "^r\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f^",
                        "slotEnchantCommuResult = " + enchantCommuResult};
                  GameScene.player.drawMessage(g, width / 2, height / 2, lines, 3, false, 0, true, 4);
               }
               break;
            }
            default:
               break;
         }
      } else if (mode == 4) {
         switch (state) {
            case 1: {
               int width = GameView.getScreenWidth();
               int height = GameView.getScreenHeight();
               int centerX = width / 2;
               int top = height / 2 - 240;
               int panelY = top + 48;
               UiUtil.drawTitleBar(g, centerX - 234, top, 468, SkillTable.getSkillName(761));
               // Pharmacy recipe list at panelY + 200 with the selected product's info panel above
               // it.
               UiUtil.drawItemList(g, centerX, panelY + 200, pharmIndex, pharmScroll, 2, 0, null, pharmIds, 4, pharmRecipeCount, 9, 0);
               UiUtil.drawItemInfo(g, centerX, panelY, pharmIds[pharmIndex], true, 0);
               break;
            }
            case 3:
               drawPharmacyList(g);
               break;
            case 4: {
               int width = GameView.getScreenWidth();
               int height = GameView.getScreenHeight();
               int centerX = width / 2;
               int top = height / 2 - 240;
               int panelY = top + 48;
               UiUtil.drawTitleBar(g, centerX - 234, top, 468, SkillTable.getSkillName(761));
               // The confirmation shows the info of the prepared pharmItem, with the same message
               // layout hitPharmacyConfirm tests.
               UiUtil.drawItemInfo(g, centerX, panelY, pharmItem.getItemId(), true, 0);
               String[] lines = {"\u3053\u306e\u30a2\u30a4\u30c6\u30e0\u3092\u4f5c\u6210\u3057\u307e\u3059\u3002"};
               GameScene.player.drawMessage(g, centerX, panelY + 200 + 30, lines, 1, true, cursor, false, 4, focused);
               if (warning) {
                  g.setColorArgb(0, 0, 0, 128);
                  g.fillRect(0, 0, width, height);
                  drawWarning(g);
               }
               break;
            }
            case 7: {
               int width = GameView.getScreenWidth();
               int height = GameView.getScreenHeight();
               // Each pharmResult other than 0 and 1 has its own message; 2 adds both raw codes.
               if (pharmResult == 3) {
                  String[] lines = {"^r\u5fc5\u8981\u306a\u30a2\u30a4\u30c6\u30e0\u304c\u8db3\u308a\u307e\u305b\u3093\u3002^"};
                  GameScene.player.drawMessage(g, width / 2, height / 2, lines, 3, false, 0, true, 4);
                  break;
               }
               if (pharmResult == 4) {
                  String[] lines = {"^r\u6240\u6301\u30a2\u30a4\u30c6\u30e0\u304c\u4e00\u676f\u306e\u70ba\u3001^",
                        "^r\u30a2\u30a4\u30c6\u30e0\u3092\u4f5c\u6210\u3067\u304d\u307e\u305b\u3093\u3002^"};
                  GameScene.player.drawMessage(g, width / 2, height / 2, lines, 3, false, 0, true, 4);
                  break;
               }
               if (pharmResult == 5) {
                  String[] lines = {"^r\u6700\u5927\u6240\u6301\u91cd\u91cf\u3092\u30aa\u30fc\u30d0\u30fc\u3059\u308b\u70ba\u3001^",
                        "^r\u30a2\u30a4\u30c6\u30e0\u3092\u4f5c\u6210\u3067\u304d\u307e\u305b\u3093\u3002^"};
                  GameScene.player.drawMessage(g, width / 2, height / 2, lines, 3, false, 0, true, 4);
                  break;
               }
               if (pharmResult == 2) {
                  String[] lines = {"^r\u30a8\u30e9\u30fc\u767a\u751f\u306e\u70ba\u3001\u4f5c\u6210\u3092\u4e2d\u65ad\u3057\u307e\u3057\u305f\u3002^",
                        "pharmacyResult = " + pharmResult, "commuResult = " + pharmCommuResult};
                  GameScene.player.drawMessage(g, width / 2, height / 2, lines, 3, false, 0, true, 4);
               }
               break;
            }
            default:
               break;
         }
      }
   }

   /**
    * Stores the produce reply and raises produceReady so produce state 5 handles it on the next
    * update.
    */
   public final void setProduceResult(int produceCommuResult) {
      this.produceCommuResult = produceCommuResult;
      produceReady = true;
   }

   /**
    * Stores the repair reply and raises repairReady so repair state 3 handles it on the next
    * update.
    */
   public final void setRepairResult(int repairCommuResult) {
      this.repairCommuResult = repairCommuResult;
      repairReady = true;
   }

   /**
    * Stores the enchant reply and raises enchantReady so enchant state 3 handles it on the next
    * update.
    */
   public final void setEnchantResult(int enchantCommuResult) {
      this.enchantCommuResult = enchantCommuResult;
      enchantReady = true;
   }

   /**
    * Stores the craft reply and raises pharmResultReady so handlePharmacyResult handles it on the
    * next update.
    */
   public final void setPharmacyResult(int pharmCommuResult) {
      this.pharmCommuResult = pharmCommuResult;
      pharmResultReady = true;
   }
}
