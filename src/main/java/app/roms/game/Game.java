/*
 * Holds the game's shared state in static fields and gives the scenes static entry points to
 * sound, the saved profile, the session and the loaded resources. Sound goes through initSound,
 * which resolves raw resources by name, and playBgm, which remembers currentBgm so that asking for
 * the playing track again changes nothing. saveProfile and readProfile move the user id, the 20
 * options and the five shortcut grids in one fixed order between these fields and a fixed-size
 * scratchpad/0 image. loadEntry turns a data box record into the first entry of an archive, and
 * every failure adds to loadErrors. loadSpriteSet and getFrameSet fill frameSets, tileMaps,
 * painters and frameSetTable, which the getters read by id or through currentTileId. createWorker
 * and disconnect manage the SyncWorker kept in GameScene.game together with the shared
 * SyncWorker.connected flag.
 */
package app.roms.game;

import android.content.res.Resources;

import app.config.TowerScratchpad;
import app.roms.battle.DataBoxStore;
import app.roms.battle.FrameSet;
import app.roms.battle.FrameSet2;
import app.roms.battle.QuadBatch;
import app.roms.battle.SyncWorker;
import app.roms.battle.TileMap;
import app.roms.core.battle.Painter;
import app.roms.core.common.CharacterModel;
import app.roms.io.BinaryBuffer;
import app.roms.render.Mesh;
import app.roms.render.Sprite;
import app.roms.resource.ResourceLoader;
import app.roms.scene.JarArchive;
import app.roms.sound.MusicPool;
import app.roms.sound.SoundEffect;
import app.roms.view.GameView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.HashMap;
import java.util.Random;

/**
 * The game's static facade: sound, resource tables, menu metrics, debug flags and the save state.
 */
public final class Game {
    /** The player's save state: inventory, storage, money and the event log sent to the server. */
    public static GameState state = new GameState();
    /** The player's skill list. */
    public static Skills player = new Skills();
    /**
     * init replaces this generator with a new instance, so a reference taken before init keeps the
     * old one.
     */
    public static Random random = new Random();

    // Build and debug switches. This tree is a develop build: it carries the developer menu, which shows first.
    public static boolean developMode = true;
    /**
     * init overwrites this value with !developMode, so with developMode true it becomes false.
     */
    public static boolean fallbackScene = true;
    public static boolean accountSelect = false;
    public static boolean cgDebug = false;
    public static boolean debugMode = false;
    public static boolean debugFlag = false;
    public static boolean cheatMode = false;
    public static boolean debugGc = false;
    public static boolean forceGc = false;
    public static boolean gcEnabled = false;
    public static boolean gcRequested = false;
    public static boolean lowMemory = false;
    public static boolean fastMode = false;
    public static boolean forceEffects = false;
    public static boolean forceLoop = false;
    public static boolean showAll = false;
    public static boolean showNames = false;
    public static boolean useMarkers = false;
    public static boolean showProgress = true;
    public static boolean showCongestion = true;
    public static boolean useGroupPath = false;
    public static boolean useAltCodes = false;
    public static boolean autoSmoothing = false;
    public static boolean scaleEnabled = false;
    public static boolean highlightEnabled = false;
    public static boolean markEnabled = false;
    public static boolean applyOverrides = false;
    public static boolean useSpriteFilter = false;

    /** Run mode names and server environment names, one per host in SyncWorker. */
    public static final byte[][] runModes = new byte[][] {new byte[] { }, new byte[] { }};
    public static final byte[][] envNames = new byte[][] {new byte[] { }, new byte[] { }, new byte[] { }, new byte[] { }, new byte[] { }, new byte[] { }, new byte[] { }};
    public static final byte[] memberSiteUrl = new byte[] { };
    public static final byte[] memberSiteUrlSecond = new byte[] { };
    public static final byte[] memberSiteUrlThird = new byte[] { };
    public static final byte[] urlIndex = new byte[] { };
    public static final byte[] confirmMessage = new byte[] { };
    public static final byte[] messageIndex = new byte[] { };
    public static final byte[][] defaultCodes = new byte[][] {new byte[] { }};
    public static final byte[][] altCodes = new byte[][] {new byte[] { }};
    /**
     * A final constant, so getServerIndex always returns 0.
     */
    private static final int serverIndex = 0;

    // Session and account
    public static String userName = "";
    public static int playerId;
    public static int baseId;
    public static int accessLevel;
    public static String accountState;
    public static int selectedChar;
    public static boolean specialMode;
    public static boolean inGame;
    public static boolean tutorialDone;
    public static boolean dataReady;
    public static boolean downloaded;
    public static boolean locked;
    public static boolean noRetreat;
    public static boolean isMultiplayer;
    public static int optionFlag;
    public static int serverSelection;
    public static int currentMapIndex;
    public static int activeMap;
    public static int worldSetting;
    public static int hitDamageScale = 100;
    public static int skillDamageScale = 100;
    private static int selectedMode;
    private static int remainingTurns;
    private static int partyGroup;
    private static int loadErrors;

    // Downloads listed at login
    public static int downloadCount;
    public static int[] downloadIds = new int[0];
    public static int[] downloadLevels = new int[0];
    public static int[] downloadTypes = new int[0];

    // Character slots on the title screen (five cards)
    public static int[] itemIds = new int[5];
    public static int[] itemTypes = new int[5];
    public static int[] itemPrices = new int[5];
    public static int[] itemLevels = new int[5];
    public static String[] itemNames = new String[5];
    public static int[] itemRarities = new int[5];
    public static int[] itemCounts = new int[5];
    public static int[] itemWeights = new int[5];
    public static int[] itemSlots = new int[5];
    public static int[] itemWeaponTypes = new int[5];
    public static int[] equipCounts = new int[5];
    public static int[] charLevels = new int[5];
    public static int[] charCounts = new int[5];
    public static int[] slotReady = new int[5];
    public static int[] slotEnabled = new int[5];
    public static int[] slotDays = new int[5];
    public static String[] slotNames = new String[5];
    public static int[] slotLevels = new int[5];
    public static int[] slotWeights = new int[5];
    public static int[] slotCharIndex = new int[5];
    public static int[] slotMaxLevels = new int[5];
    private static String[] slotInfos = new String[5];
    /**
     * All five start at -1, while the other slot arrays start at 0.
     */
    public static int[] slotIds = {-1, -1, -1, -1, -1};
    public static int[] slotSrcX = new int[5];
    public static int[] slotSrcY = new int[5];
    public static int[] slotWidth = new int[5];
    public static int[] slotHeight = new int[5];
    public static int[] levelThresholds = {0, 0, 0, 0, 0};

    // Worlds
    public static String[] worldNames = new String[0];
    public static int[] worldIds = new int[0];
    public static int[] worldOrder = new int[0];
    public static int[] worldLoad = new int[0];
    public static int worldLoadCount;
    public static int[] loadGaugeFrames = {0, 0, 0, 0, 0, 0};

    // Scratchpad files: 0 holds the profile, the options and the shortcut grid, 1 the data box records.
    public static final int[] scratchpadSizes = {4096, 18008};
    /**
     * Passed unchanged to GameView.saveFile and readFile for the file with the same index.
     */
    public static final boolean[] scratchpadFlags = {false, false};
    public static DataBoxStore resources = new DataBoxStore();
    /**
     * Each option is saved as one byte and read back with readByte, so only values from -128 to
     * 127 survive a save and a reload. A saved 200, for example, comes back as -56.
     */
    private static int[] options = new int[20];
    /**
     * null until createProfile runs or readProfile reads a non-empty id; hasProfile tests exactly
     * this.
     */
    private static String profileUserId;

    // Layout
    public static int baseX;
    public static int baseY;
    /**
     * setOffsetY sets this together with baseY, and getViewOffset returns it. The scenes pass it
     * to MenuButtons.hitTestButton.
     */
    private static int offsetY;
    public static int labelOffset;

    // Shortcut grid: 5 pages of 6 rows by 5 columns
    public static int[][][] shortcutStates = new int[5][6][5];
    public static int[][][] shortcutTypes = new int[5][6][5];
    public static int[][][] shortcutIds = new int[5][6][5];
    public static int[][][] shortcutFlags = new int[5][6][5];
    public static int[][][] shortcutCounts = new int[5][6][5];

    // HUD status icon timers, one per status id
    public static int[] statusIcons = new int[140];

    // Sound
    private static final int SE_COUNT = 32;
    private static final int BGM_COUNT = 16;
    private static SoundEffect[] soundEffects;
    private static SoundEffect[] bgmTracks;
    public static MusicPool channels;
    /**
     * -1 means no track is playing. playBgm sets it only after it starts a track, and stopBgm
     * always resets it.
     */
    private static int currentBgm = -1;

    // Resource tables
    public static FrameSet2[] frameSets = new FrameSet2[60];
    public static int sheetIndex;
    public static int[][] sheetIds = new int[2][0];
    public static int[][] sheetX = new int[2][0];
    public static int[][] sheetY = new int[2][0];
    public static int[][] sheetZ = new int[2][0];
    public static int[] frameIds = new int[0];
    public static int[] frameXs = new int[0];
    public static int[] frameYs = new int[0];
    public static int[] frameSizes = new int[0];
    public static int groupCount = 2;
    public static int[] groupIds = new int[2];
    public static Sprite[] sprite1 = new Sprite[0];
    public static int sprite1Count;
    public static FrameSet2[] sprite2;
    public static int sprite2Count;
    public static Sprite[] sprite3 = new Sprite[0];
    public static int sprite3Count;
    public static Sprite[] sprite4 = new Sprite[0];
    public static int sprite4Count;
    public static FrameSet2[] sprite5 = new FrameSet2[1];
    public static int sprite5Count;
    public static Sprite[] sprite6 = new Sprite[0];
    public static int sprite6Count;
    public static Sprite[][] spriteGroups = new Sprite[2][0];
    public static int[] spriteCounts = new int[2];
    public static TileMap[] mobAnims;
    public static int[] mobIds;
    public static int mobCount;
    public static TileMap[] npcAnims;
    public static int[] npcIds;
    public static int npcCount;
    public static int npcSpriteSlot;
    public static boolean[] spriteFilter = new boolean[3];
    public static boolean[] overrideFlags = new boolean[3];
    public static boolean[] overrideValues = new boolean[3];
    public static boolean[] toggleFlags = new boolean[4];
    public static int slotA = 0;
    public static int slotB = 1;
    public static int slotC = 2;
    public static int slotD = 3;
    public static int[] colorSeed = {255, 255, 0};
    public static int hpValue;
    public static int[] slotLimits = new int[10];
    public static boolean[] flags = new boolean[4];
    public static int flagIndex;
    public static boolean[] highlightFlags = new boolean[4];
    public static int highlightIndex;
    public static float highlightScale = 1.0F;
    public static boolean[] marked = new boolean[4];
    public static int markSlot;
    public static int markerId;
    public static int markerPainterId;
    public static int playerSpriteId;
    public static int targetId;
    public static int auraTileMapId;
    public static int auraTileBatchId;
    public static int shadowTileMapId;
    public static int shadowBatchId;
    public static int tileMapIdMain;
    public static int tileBatchIdMain;
    public static int tileMapIdAlt;
    public static int tileBatchIdAlt;
    /**
     * Filled by the tile form of loadSpriteSet, keyed by resource id. Loading the same id again
     * replaces the earlier map.
     */
    private static HashMap<Integer, TileMap> tileMaps = new HashMap<Integer, TileMap>();
    /**
     * Filled in step with tileMaps: an id gets a painter only when its tile data also loaded.
     */
    private static HashMap<Integer, Painter> painters = new HashMap<Integer, Painter>();
    /**
     * Cache for getFrameSet. An id gets an entry only after a successful load.
     */
    private static HashMap<Integer, FrameSet> frameSetTable = new HashMap<Integer, FrameSet>();
    /**
     * Only getTileMap(mapId, spriteId) sets this. It starts at 0, so the id-less getters read id 0
     * until that call.
     */
    private static int currentTileId;
    /**
     * Built lazily by getModelRenderer, and cleared by loadResources so that it is built again.
     */
    private static QuadBatch modelRenderer;
    private static CharacterModel activeTiles;

    /**
     * Private, so the class cannot be instantiated and is used only through its static members.
     */
    private Game() {
    }

    /**
     * Called by AppRoot.onCreate once the renderer and the GameView exist: a fresh save state and
     * the first-scene choice of a develop or release build.
     */
    public static void init() {
        // Each of these is replaced by a new instance rather than cleared, so references held from
        // before init keep the old objects.
        state = new GameState();
        player = new Skills();
        random = new Random();
        fallbackScene = !developMode;
        resources = new DataBoxStore();
        // Zeroes all options and then sets the name-entry flag. The profile id and the shortcut
        // grids are left as they are.
        initOptionData();
    }

    /** Called when the activity pauses: the music stops, and the next playBgm starts it again. */
    public static void release() {
        // stopBgm also resets currentBgm, so after a resume a playBgm call with the same id starts
        // the track instead of being skipped.
        stopBgm();
    }

    /** 1 in a release build, 0 in a develop build. */
    public static int getVariant() {
        // The opposite of the existing doc comment: with developMode true, as this class starts,
        // the result is 0.
        return developMode ? 0 : 1;
    }

    /** Index of the server environment, which picks the host in SyncWorker. */
    public static int getServerIndex() {
        return serverIndex;
    }

    /** Blocks are queued for the server only while a session is connected. */
    public static boolean isSyncEnabled() {
        return SyncWorker.connected;
    }

    // ---- sound ----

    /** Looks up the raw sound resources "se<n>" and "bgm<n>"; ids without a resource stay silent. */
    public static void initSound() {
        // The pool and both arrays are created before the activity check. Without an activity
        // every slot stays null, so isSeReady and isBgmReady return false and all play calls do
        // nothing.
        channels = new MusicPool();
        soundEffects = new SoundEffect[SE_COUNT];
        bgmTracks = new SoundEffect[BGM_COUNT];
        if (GameView.activity == null) {
            return;
        }
        Resources res = GameView.activity.getResources();
        for (int i = 0; i < SE_COUNT; ++i) {
            // getIdentifier returns 0 when no raw resource has that name. For example, if there is
            // no "se3", slot 3 stays null and playSound(3) is silent.
            int resId = res.getIdentifier("se" + i, "raw", GameView.packageName);
            if (resId != 0) {
                soundEffects[i] = SoundEffect.create(resId, true);
            }
        }
        for (int i = 0; i < BGM_COUNT; ++i) {
            int resId = res.getIdentifier("bgm" + i, "raw", GameView.packageName);
            if (resId != 0) {
                bgmTracks[i] = SoundEffect.create(resId, false);
            }
        }
    }

    /**
     * true only after initSound has run, for an id from 0 to 31, and when a resource was found for
     * that id.
     */
    public static boolean isSeReady(int id) {
        return soundEffects != null && id >= 0 && id < soundEffects.length && soundEffects[id] != null;
    }

    /**
     * The same test as isSeReady, over the 16 music slots.
     */
    public static boolean isBgmReady(int id) {
        return bgmTracks != null && id >= 0 && id < bgmTracks.length && bgmTracks[id] != null;
    }

    public static void playSound(int id) {
        if (isSeReady(id)) {
            soundEffects[id].play(100);
        }
    }

    /** Plays a looping track on channel 0; the same track already playing is left running. */
    public static void playBgm(int id) {
        // The same-id check comes first, so asking for the playing track neither restarts it nor
        // stops it. A missing track or a missing pool also leaves the current music running.
        if (id == currentBgm || !isBgmReady(id) || channels == null) {
            return;
        }
        // Pauses the old track on channel 0 before the new source is put on that same channel.
        stopBgm();
        channels.setSource(0, bgmTracks[id]);
        channels.playLooped(0, true);
        currentBgm = id;
    }

    public static void stopBgm() {
        // Pauses only when a track is playing, but clears currentBgm in every case.
        if (channels != null && currentBgm != -1) {
            channels.pause(0);
        }
        currentBgm = -1;
    }

    /** Sound played for a hit code; -1 lets the caller use its default sound. */
    public static int soundIdFor(int code) {
        // Code 0 gives -1 because only codes from 1 to 31 qualify. Code 5 gives 5 when se5 was
        // found, and code 40 gives -1.
        return code > 0 && code < SE_COUNT && isSeReady(code) ? code : -1;
    }

    /** Effect shown for a hit code: the hit effects start at 5000. */
    public static int effectIdFor(int code) {
        // There is no range check here: code 7 gives 5007 and code -1 gives 4999.
        return 5000 + code;
    }

    // ---- options and profile (scratchpad/0) ----

    public static int option(int index) {
        // Any index outside 0 to 19 reads as 0 instead of throwing.
        return index >= 0 && index < options.length ? options[index] : 0;
    }

    /** 0 on a first launch (no profile yet), 1 otherwise. */
    public static int launchMode() {
        // readProfile also loads the saved options and shortcut grids into the fields, so this
        // call has side effects beyond its result.
        return readProfile() ? 1 : 0;
    }

    public static void initSaveData() {
        // Resets the save state and zeroes all five shortcut grids. The options and the profile id
        // keep their values.
        state.resetAll();
        for (int page = 0; page < 5; ++page) {
            for (int row = 0; row < 6; ++row) {
                for (int col = 0; col < 5; ++col) {
                    shortcutStates[page][row][col] = 0;
                    shortcutTypes[page][row][col] = 0;
                    shortcutIds[page][row][col] = 0;
                    shortcutFlags[page][row][col] = 0;
                    shortcutCounts[page][row][col] = 0;
                }
            }
        }
    }

    public static void initOptionData() {
        for (int i = 0; i < options.length; ++i) {
            options[i] = 0;
        }
        // Flag 13: names are typed in the platform's text input, the only one that name entry opens.
        options[13] = 1;
    }

    public static boolean hasProfile() {
        return profileUserId != null;
    }

    /** A new profile has user id "0" until the server gives one; options start at 0. */
    public static void createProfile() {
        // Only sets the id in memory; saveProfile has to run before the profile reaches
        // scratchpad/0.
        profileUserId = "0";
    }

    /** Writes the user id, the options and the shortcut grid to scratchpad/0. */
    public static void saveProfile() {
        try {
            // The write order must match readProfile exactly: the id, then 20 option bytes, then
            // the grids in shortcutGrids order, each walked by page, row and column.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(scratchpadSizes[0]);
            DataOutputStream out = new DataOutputStream(bytes);
            // A null id is written as the empty string, which readProfile treats as no profile.
            out.writeUTF(profileUserId == null ? "" : profileUserId);
            for (int i = 0; i < options.length; ++i) {
                out.writeByte(options[i]);
            }
            for (int[][][] grid : shortcutGrids()) {
                for (int[][] page : grid) {
                    for (int[] row : page) {
                        for (int value : row) {
                            out.writeInt(value);
                        }
                    }
                }
            }
            out.close();
            // The image always has the fixed size that checkStorageA expects. A shorter stream is
            // padded with zeros, and a longer one is cut at 4096 bytes.
            byte[] data = new byte[scratchpadSizes[0]];
            byte[] written = bytes.toByteArray();
            System.arraycopy(written, 0, data, 0, Math.min(written.length, data.length));
            // Any exception in this block is dropped, so callers get no signal about whether the
            // write happened.
            GameView.saveFile("scratchpad/0", data, scratchpadFlags[0]);
        } catch (Exception e) {
        }
    }

    private static boolean readProfile() {
        try {
            // A missing file and an empty id both return false before any field is changed.
            byte[] data = GameView.readFile("scratchpad/0", scratchpadFlags[0]);
            if (data == null) {
                return false;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            String id = in.readUTF();
            if (id.length() == 0) {
                return false;
            }
            // Fields are set as they are read. A file that ends early can leave the id and part of
            // the options or grids loaded while the method still returns false.
            profileUserId = id;
            for (int i = 0; i < options.length; ++i) {
                // readByte sign-extends, so a byte saved from 200 reads back as -56.
                options[i] = in.readByte();
            }
            for (int[][][] grid : shortcutGrids()) {
                for (int[][] page : grid) {
                    for (int[] row : page) {
                        for (int col = 0; col < row.length; ++col) {
                            // Writes straight into the live grid arrays that shortcutGrids
                            // returns, so no copy has to be assigned back.
                            row[col] = in.readInt();
                        }
                    }
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds a new outer array on each call, but it holds the same five grid references in a fixed
     * order. saveProfile and readProfile therefore walk the same cells in the same sequence.
     */
    private static int[][][][] shortcutGrids() {
        return new int[][][][] {shortcutStates, shortcutTypes, shortcutIds, shortcutFlags, shortcutCounts};
    }

    public static String userId(int index) {
        // The index is not used; every index gives the same id, or "" before a profile exists.
        return profileUserId == null ? "" : profileUserId;
    }

    public static void saveShortcuts() {
        saveProfile();
    }

    public static void setOffsetX(int x) {
        baseX = x;
    }

    public static void setOffsetY(int y) {
        offsetY = y;
        baseY = y;
    }

    /** Space kept below the soft buttons, from option 17. */
    public static int getViewOffset() {
        return offsetY;
    }

    public static boolean isAccessAllowed(int level) {
        // Any positive level passes, while 0 and negative levels are refused.
        return level > 0;
    }

    /** The developer test accounts: client ids 12200 to 13100, whatever the slot bits. */
    public static boolean isSpecialId(int id) {
        // The mask drops the top four bits. For example, 0x10002FA8 and 0xF0002FA8 both reduce to
        // 0x2FA8, which is 12200, and so both count as special.
        int base = id & 0x0FFFFFFF;
        return 12200 <= base && base <= 13100;
    }

    // ---- session ----

    public static boolean isConnected() {
        return SyncWorker.connected;
    }

    public static void connect() {
        // Only sets the shared flag; it creates no worker. createWorker does that.
        SyncWorker.connected = true;
    }

    public static boolean hasWorker() {
        return GameScene.game != null;
    }

    /** Creates the sync worker of the session and starts its thread. */
    public static void createWorker() {
        // The worker is stored before its thread starts, and the thread is a daemon, so it does
        // not keep the process alive on its own.
        GameScene.game = new SyncWorker();
        Thread thread = new Thread(GameScene.game);
        thread.setDaemon(true);
        thread.start();
    }

    public static SyncWorker getWorker() {
        return GameScene.game;
    }

    public static void disconnect() {
        if (GameScene.game != null) {
            // Asks the worker to stop running, then drops the reference, so hasWorker returns
            // false from here on.
            GameScene.game.clearRunning();
            GameScene.game = null;
        }
        SyncWorker.connected = false;
        inGame = false;
    }

    public static void startGame() {
        inGame = true;
    }

    public static void resetSession() {
        // Does everything disconnect does and also clears dataReady.
        disconnect();
        dataReady = false;
    }

    public static void clearSaveState() {
        state.resetAll();
    }

    public static void refreshInventory() {
        state.backupInventory();
    }

    public static void setCharacterSlot(int slot) {
        selectedChar = slot;
    }

    public static void prepareDownload() {
        downloaded = false;
    }

    public static int worldCount() {
        return worldNames.length;
    }

    public static String getSlotInfo(int slot) {
        // Slot must be 0 to 4, or the array access throws. An empty entry shows as "---".
        return slotInfos[slot] == null ? "---" : slotInfos[slot];
    }

    public static int getSelectedMode() {
        return selectedMode;
    }

    public static int getRemainingTurns() {
        return remainingTurns;
    }

    public static int getPartyGroup() {
        return partyGroup;
    }

    public static void post(int event) {
        // No code in the tree names what an event id does: the world has no event queue to put it in.
    }

    public static void showMessage(int id) {
        // No message table in the tree gives the text of a message id.
    }

    public static void postChat(int channel, String name, String text, int color) {
        // A null text posts nothing. A null name shows the text alone; otherwise name N and text T
        // show as "N : T".
        if (text != null) {
            MessageBox.showOne(name == null ? text : name + " : " + text);
        }
    }

    public static void setLoading(int value) {
        // No code in the tree reads a loading value: showLoading redraws without one.
    }

    /** Asks for a redraw so the waiting screen shows before a blocking request. */
    public static void showLoading() {
        Ui.invalidate();
    }

    public static void reportError() {
        // Adds to the same counter that the failed steps of loadEntry use, and checkLoadErrors
        // returns that counter.
        ++loadErrors;
    }

    // ---- resource loading ----

    /**
     * Clears the load error count and the model renderer before the title menu opens; the tables
     * load later (getFrameSet, the login's loadSpriteSet).
     */
    public static void loadResources() {
        loadErrors = 0;
        modelRenderer = null;
    }

    /** 0 when every scratchpad file exists at its size. */
    public static int checkStorageA() {
        // Counts files that are missing or have the wrong length, so the result runs from 0 to the
        // number of scratchpad files, here 2.
        int bad = 0;
        for (int i = 0; i < scratchpadSizes.length; ++i) {
            byte[] data = GameView.readFile("scratchpad/" + i, scratchpadFlags[i]);
            if (data == null || data.length != scratchpadSizes[i]) {
                ++bad;
            }
        }
        return bad;
    }

    /** 0 when the page store loads. */
    public static int checkStorageB() {
        return TowerScratchpad.getInstance().load() ? 0 : 1;
    }

    public static int checkLoadErrors() {
        return loadErrors;
    }

    private static BinaryBuffer loadEntry(int id) {
        // Each of the three steps can fail, and each failure adds one to loadErrors. Only the
        // archive's first entry, found by the name at index 0, is returned.
        byte[] bytes = resources.loadFrameData(id, true);
        if (bytes == null) {
            ++loadErrors;
            return null;
        }
        JarArchive archive = JarArchive.parse(BinaryBuffer.wrapBytes(bytes, bytes.length));
        if (archive == null) {
            ++loadErrors;
            return null;
        }
        BinaryBuffer entry = archive.findEntry(archive.getName(0));
        if (entry == null) {
            ++loadErrors;
        }
        return entry;
    }

    /**
     * Loads at most count 2D sheets (bitmaps, as their draw sites take them) into frameSets: the UI
     * sheets (sheetIds) from 0, where their readers look, and the frame sheets (frameIds) from 40,
     * after them, so that neither load overwrites the other.
     */
    public static void loadSpriteSet(int[] ids, int count, int[] xs, int[] ys, int[] sizes) {
        // The comparison is by reference: only the frameIds array object itself selects slot 40,
        // and a copy with the same ids loads from slot 0.
        int start = ids == frameIds ? 40 : 0;
        // The loop stops at the shortest of ids, count and the free slots. For example, 25 frame
        // ids with count 25 fill slots 40 to 59, so 20 are loaded and the other 5 are skipped.
        for (int i = 0; i < ids.length && i < count && start + i < frameSets.length; ++i) {
            BinaryBuffer entry = loadEntry(ids[i]);
            if (entry != null) {
                frameSets[start + i] = FrameSet2.load(entry, 4, false);
                // The entry is cleared once FrameSet2.load has parsed it.
                entry.clear();
            }
        }
    }

    /**
     * Loads tile data for the ids, under each id as getTileMap reads it, and gives each a painter
     * over the frame set of its group.
     */
    public static void loadSpriteSet(int[] ids, int count, int groups, FrameSet2[] sheets, int[] slots) {
        // An id whose entry fails to load gets neither a tile map nor a painter, and its getters
        // then return null.
        for (int i = 0; i < ids.length && i < count; ++i) {
            BinaryBuffer entry = loadEntry(ids[i]);
            if (entry != null) {
                tileMaps.put(ids[i], TileMap.parse(entry, 0));
                entry.clear();
                Painter painter = new Painter();
                // Sheets are dealt out in turn by index: with groups 2, even indices use sheets[0]
                // and odd ones sheets[1]. A groups value of 0 throws an ArithmeticException.
                painter.setSprite(sheets[i % groups]);
                painters.put(ids[i], painter);
            }
        }
    }

    public static TileMap getTileMap(int id) {
        return tileMaps.get(id);
    }

    public static TileMap getTileMap(int mapId, int spriteId) {
        // The lookup uses spriteId only. It also becomes the current id for every getter that
        // takes no id.
        currentTileId = spriteId;
        return getTileMap(spriteId);
    }

    public static TileMap getCurrentTileMap() {
        return getTileMap(currentTileId);
    }

    public static TileMap getSharedTileMap(int id) {
        return getTileMap(id);
    }

    public static TileMap getShadowTileMap(int id) {
        return getTileMap(id);
    }

    public static TileMap getMap(int id) {
        return getTileMap(id);
    }

    public static TileMap getSprite(int id) {
        return getTileMap(id);
    }

    public static TileMap getSpriteData(int id) {
        return getTileMap(id);
    }

    public static TileMap getEffectData(int id) {
        return getTileMap(id);
    }

    public static TileMap getMarkerData(int id) {
        return getTileMap(id);
    }

    public static TileMap getBodyData(int bank, int palette) {
        return getTileMap(bank);
    }

    public static TileMap getBaseData(int bank, int palette) {
        return getTileMap(bank);
    }

    public static TileMap getAttachmentData(int bank, int palette, int y, int x) {
        return getTileMap(bank);
    }

    public static TileMap getAttachmentOverlayData(int bank, int palette, int y, int x) {
        return getTileMap(bank);
    }

    /** 2 when the attachment has an overlay layer, 1 otherwise. */
    public static int getAttachmentType(int bank, int palette, int y, int x) {
        // The overlay lookup reads the same tileMaps entry as the attachment, so any bank with
        // loaded tile data gives 2.
        return getAttachmentOverlayData(bank, palette, y, x) != null ? 2 : 1;
    }

    public static Painter getTileBatch(int id) {
        return painters.get(id);
    }

    public static Painter getTileBatch() {
        return getTileBatch(currentTileId);
    }

    public static Painter getCurrentTileBatch() {
        return getTileBatch(currentTileId);
    }

    public static Painter getSharedTileBatch(int id) {
        return getTileBatch(id);
    }

    public static Painter getShadowTileBatch(int id) {
        return getTileBatch(id);
    }

    public static Painter getPainter() {
        return getTileBatch(currentTileId);
    }

    public static Painter getPainter(int id) {
        return getTileBatch(id);
    }

    public static Painter getBasePainter() {
        return getTileBatch(currentTileId);
    }

    public static Painter getSpritePainter() {
        return getTileBatch(currentTileId);
    }

    public static Painter getOverlayPainter() {
        return getTileBatch(currentTileId);
    }

    public static Painter getBodyPainter(int bank, int palette) {
        return getTileBatch(bank);
    }

    public static Painter getMarkerPainter(int id) {
        return getTileBatch(id);
    }

    /** The 3D model registered under id (kind 1 in ResourceLoader). */
    public static app.roms.render.TileMap getModel(int id) {
        // A missing id, or an object of another kind, gives null instead of a cast error.
        Object model = ResourceLoader.get(id);
        return model instanceof app.roms.render.TileMap ? (app.roms.render.TileMap) model : null;
    }

    /** The motion registered under id (kind 2 in ResourceLoader). */
    public static Mesh getMesh(int id) {
        Object mesh = ResourceLoader.get(id);
        return mesh instanceof Mesh ? (Mesh) mesh : null;
    }

    public static FrameSet getFrameSet(int id) {
        // A negative id returns null at once, without touching loadErrors.
        if (id < 0) {
            return null;
        }
        // Only successful loads are cached. A failed id is tried again on each call, and each
        // failure adds to loadErrors again.
        if (frameSetTable.get(id) == null) {
            BinaryBuffer entry = loadEntry(id);
            if (entry != null) {
                frameSetTable.put(id, FrameSet.load(entry));
                entry.clear();
            }
        }
        return frameSetTable.get(id);
    }

    public static FrameSet2 getScene() {
        return frameSets[0];
    }

    public static QuadBatch getModelRenderer() {
        // Stays null until frameSets[0] is loaded. Once built, it is kept even if slot 0 is
        // replaced, until loadResources clears it.
        if (modelRenderer == null && frameSets[0] != null) {
            modelRenderer = QuadBatch.create(frameSets[0]);
        }
        return modelRenderer;
    }

    public static CharacterModel getActiveTiles() {
        return activeTiles;
    }
}
