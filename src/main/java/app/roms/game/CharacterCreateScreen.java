/*
 * Runs the title, login, download, character-select and character-creation flow as one state
 * machine: nextScene advances one step per call by switching on state, and draw renders the screen
 * for the same state number. Requests go through the shared ServerClient instance, and most
 * outcomes choose the next state through changeState, which takes effect only at the end of
 * nextScene, so each step finishes under the state it began in. Character previews are made by
 * drawing sprites with OpenGL, reading the pixels back, swapping two colour bytes and flipping the
 * rows, and wrapping the result as BitmapImage textures kept in static fields until the release
 * helpers free them. Touch input is copied into the inherited input object at the start of each
 * step, and nextScene and draw share it along with the selection indices and sub-step counters.
 */
package app.roms.game;

import android.graphics.Canvas;
import android.os.Build;
import app.config.TowerScratchpad;
import app.model.BufferFactory;
import app.model.GlRenderer;
import app.roms.AppRoot;
import app.roms.battle.Bounds;
import app.roms.battle.FrameSet2;
import app.roms.battle.Item;
import app.roms.battle.ObjectFlags;
import app.roms.battle.ServerClient;
import app.roms.battle.SkillTable;
import app.roms.battle.SpriteObject;
import app.roms.battle.SyncWorker;
import app.roms.battle.UiUtil;
import app.roms.core.common.CharacterModel;
import app.roms.battle.Entity;
import app.roms.io.HttpUploader;
import app.roms.render.BitmapImage;
import app.roms.render.Graphics;
import app.roms.render.Sprite;
import app.roms.resource.ResourceLoader;
import app.roms.scene.Config;
import app.roms.scene.MatrixStack;
import app.roms.scene.Storage;
import app.roms.view.GameScreen;
import app.roms.view.GameView;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.Buffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * キャラクター作成画面。
 */
public final class CharacterCreateScreen extends FadeScreen {

    private static BitmapImage dialogA;
    /**
     * dialogB and dialogC hold the two gender previews that creation stage 0 draws at 2x on either
     * side of centre; they are rendered with 0 and 1 in the job position when creation starts, and
     * releasePreviewImages frees them.
     */
    private static BitmapImage dialogB;
    private static BitmapImage dialogC;
    /**
     * Preview of the confirmed gender and hair, rendered when the hair choice is confirmed;
     * drawFigure shows it at 2x in the name and confirmation panels.
     */
    private static BitmapImage backgroundImage;
    /**
     * Selects the branch state 0 takes: 0 clears the save state and starts the version check, 1
     * opens the member site flow, 2 opens Game.urlIndex and quits. nextScene resets it to 0 once a
     * delayed result is returned.
     */
    private static int phase = 0;
    /**
     * Only its low 24 bits are used, OR-ed with 0x2000000 in loadSaveData to form a device id when
     * the stored user id matches the decoded _u value; 12200 gives 33554432 + 12200 = 33566632.
     */
    public static int clientId = 12200;
    private static final byte[] encodedUserId = new byte[]{118, 101, 114, 46, 99, 103, 105};
    /**
     * Decoded and appended to SyncWorker.buildUrl() in loadSaveData to form the login URL.
     */
    private static final byte[] endpointPath = new byte[]{97, 117, 116, 104, 46, 99, 103, 105};
    private static final byte[] encodedUploadPath = new byte[]{103, 101, 116, 99, 104, 97, 114, 97, 115, 108, 111, 116, 105, 110, 102, 111, 46, 99, 103, 105};
    private static final byte[] encodedSaveUrl = new byte[]{100, 101, 108, 101, 116, 101, 99, 104, 97, 114, 97, 46, 99, 103, 105};
    private static final byte[] encodedRankUrl = new byte[]{99, 114, 101, 97, 116, 101, 99, 104, 97, 114, 97, 46, 99, 103, 105};
    private static final byte[] encodedRegisterUrl = new byte[]{103, 101, 116, 95, 99, 114, 101, 100, 105, 116, 95, 102, 111, 114, 95, 97, 112, 112, 46, 99, 103, 105};
    private static final byte[] encodedRankingUrl = new byte[]{101, 120, 116, 101, 110, 100, 95, 99, 104, 97, 114, 97, 115, 108, 111, 116, 46, 99, 103, 105};
    private static final byte[] keyLogin = new byte[]{106, 111, 105, 110, 95, 109, 101, 109, 98, 101, 114, 46, 99, 103, 105};
    private static final byte[] encodedSpare = new byte[]{99, 104, 97, 110, 103, 101, 95, 114, 101, 108, 97, 116, 105, 111, 110, 46, 99, 103, 105};
    private static final byte[] keyUpdate = new byte[]{103, 101, 110, 101, 95, 108, 111, 103, 105, 110, 95, 107, 101, 121, 46, 99, 103, 105};
    private static final byte[] encodedLoadUrl = new byte[]{103, 101, 116, 95, 100, 101, 99, 114, 121, 112, 116, 95, 107, 101, 121, 46, 99, 103, 105};
    /**
     * Eight title menu entries; state 8 wraps menuIndex through 0..7 and dispatches a label tap by
     * that same index, so the order here must match the dispatch order there.
     */
    private static final String[] menuLabels = {"\u30b2\u30fc\u30e0\u958b\u59cb", "\u8a2d\u5b9a\u5909\u66f4", "\u30d8\u30eb\u30d7", "\u30b5\u30a4\u30c8\u3078", "\u4f1a\u54e1\u30da\u30fc\u30b8\u3078", "\u9000\u4f1a\u30da\u30fc\u30b8\u3078", "ShopPoint\u8cfc\u5165\u3078", "ShopPoint\u8cfc\u5165\u65b9\u6cd5\u3078"};
    /**
     * One renderer shared by renderCharacterModel and drawCardSlots; every use sets palette, bank,
     * variant, attachments and overlay again before drawing, so no setting carries over from one
     * call to the next.
     */
    private static SpriteObject spriteRenderer = new SpriteObject();
    /**
     * Per-slot previews filled by loadSlotImages, indexed by slot 0..4 and drawn in the character
     * cards; entries for empty slots stay null and drawScaledTexture skips them.
     */
    private static final BitmapImage[] cachedImages = new BitmapImage[5];
    /**
     * Ten 64x96 tiles cut from one GL readback by loadTextureAtlas: headTextures gets tiles 0..4
     * (bank 0) and bodyTextures tiles 5..9 (bank 1); drawHairSelect picks one array by textureSet.
     */
    private static BitmapImage[] headTextures = new BitmapImage[5];
    private static BitmapImage[] bodyTextures = new BitmapImage[5];
    private int previousState;
    private int currentState;
    private boolean active;
    /**
     * True on the first nextScene step after a state change and after init, false on every later
     * step; entry-only work such as starting background music keys off it.
     */
    private boolean justEntered;
    /**
     * Incremented on every nextScene step that does not return delayResult; loadSaveData does
     * nothing while it is still 0.
     */
    private int connectState;
    /**
     * Value nextScene returns instead of 20000 once delayReady is set; updateSync sets it to 10000
     * after the game starts.
     */
    private int delayResult;
    private boolean cursor;
    private boolean confirmEnabled;
    private boolean dialogCloseable;
    /**
     * Outcome of the create request: 0 while waiting, 1 created, 2 when getGemsGained reports -3,
     * 3 for any other failure; creation stage 7 maps these to stages 6, 8 and 9.
     */
    private int createResult;
    private boolean genderChanged;
    private boolean focused;
    private boolean hairChanged;
    private boolean colorChanged;
    private boolean choiceChanged;
    private boolean backEnabled;
    private boolean joinEnabled;
    private boolean creatingNew;
    private boolean registeredFlag;
    private boolean deleteChanged;
    private int checkResult;
    private String loginToken;
    private int changeResult;
    private boolean needSave;
    private boolean needSetup;
    private boolean rankChanged;
    private int shopState;
    private int ownedSP;
    private int serverResult;
    private int submitResult;
    private int purchaseSelected;
    private boolean purchaseEnabled;
    /**
     * Entry highlighted in the version dialog: 0 updates, 1 quits.
     */
    private int choiceIndex;
    private boolean memberPageEnabled;
    private boolean gifExitEnabled;
    private boolean exitChanged;
    /**
     * Time taken when the access check fails in loadSaveData; state 25 closes the app after a
     * click or once more than 10000 ms have passed since it.
     */
    private long lastRetryTime;
    private boolean loginOk;
    private String loginUser;
    private final int frameX = 0;
    private final int stepOne = 1;
    private final int stepTwo = 2;
    private final int stepThree = 3;
    private final int stepFour = 4;
    private final int charLimit = 5;
    private final int nameLimit = 6;
    private final int hairLimit = 7;
    private final int colorLimit = 8;
    private final int faceLimit = 9;
    private final int frameHeight = 10;
    private final int spacing = 11;
    private final int rowCount = 12;
    private final int bufferSize = 13;
    private final int itemCount = 14;
    private final int padding = 15;
    private final int step16 = 16;
    private final int width = 17;
    private final int step18 = 18;
    private final int step19 = 19;
    private final int height = 20;
    private final int offsetX2 = 21;
    private final int step22 = 22;
    private final int step23 = 23;
    private final int step25 = 25;
    private final int offsetY2 = 26;
    private final int step27 = 27;
    private final int step28 = 28;
    private final int marginX = 29;
    private final int marginY = 30;
    private final int buttonCount = 31;
    private int returnStep = 0;
    private int playerId = 0;
    /**
     * Handle of the title image registered by initGame; drawTitle draws it only when
     * ResourceLoader returns a BitmapImage for it.
     */
    private int imageHandle = ResourceLoader.NONE;
    private int iconIndex = 0;
    /**
     * Slot whose character is started: set from characterIndex when the start is confirmed, then
     * read by updateSync for the server item values and the top bits of the sync id.
     */
    private int selectedSlot = 0;
    /**
     * Set by initGame when the load setting is 2 but Storage reports it is not available.
     */
    private boolean loadFailed = false;
    private int tickCounter = 0;
    private final int lineCount = 2;
    private boolean listLoaded = false;
    /**
     * Title menu entry shown and acted on; the wrap in state 8 keeps it within 0..7.
     */
    private int menuIndex = 0;
    private int lastMenuIndex = 0;
    private boolean hasCharacter = false;
    /**
     * Slot shown in the middle card of the selection screen, changed through switchPage over five
     * pages; start, delete and create all act on it.
     */
    private int characterIndex = 0;
    private int deleteSelected = 0;
    /**
     * Highlighted yes/no entry of selection step 2; set to 0 (yes) before a start confirmation and
     * 1 (no) before a delete confirmation.
     */
    private int confirmIndex = 0;
    private int deleteStage = 0;
    /**
     * Animation counter for the page arrows, stepped by UiUtil.stepCounter with period 8 on each
     * draw of the selection screen.
     */
    private int scrollPos = 0;
    /**
     * Gender highlighted in creation stage 0; 0 is the left half and 1 the right half, matching
     * hitTestChoice.
     */
    private int genderIndex = 0;
    private int raceIndex = 0;
    private int colorIndex = 0;
    private int colorIndex2 = 0;
    private int charClassIndex = 1;
    private final int optionA = 2;
    private final int optionB = 5;
    private final int optionC = 4;
    private final int optionD = 0;
    private final int optionE = 1;
    private int createStage = 0;      // 現在のステージ
    private int charSlot = 0, typeValue = 0;
    private int characterTypeId = 0;
    /**
     * Name being entered; set to null when the hair is confirmed and filled from the text input
     * cut by fitTextToWidth(14). The next button and the name hint only appear when it is non-null
     * and non-empty.
     */
    private String characterName = "";
    private int selectionIndex = 0;
    private int cursorPos = 0;

    private static final int TEX_WIDTH              = 64;   // 髪型テクスチャの幅
    private static final int TEX_HEIGHT             = 96;   // 髪型テクスチャの高さ
    private static final int ITEM_COUNT             = 5;    // 髪型の数
    private static final String CREATE_TITLE        = "\u30AD\u30E3\u30E9\u30AF\u30BF\u30FC\u4F5C\u6210"; // キャラクター作成
    private static final String CREATE_CONFIRM_MSG  = "\u3053\u306E\u5185\u5BB9\u3067\u4F5C\u6210\u3057\u3066\u3082\u3088\u308D\u3057\u3044\u3067\u3059\u304B\uFF1F"; // この内容で作成してもよろしいですか？
    private static final String NAME_INPUT_MSG      = "\u540D\u524D\u3092\u5165\u529B\u3057\u3066\u304F\u3060\u3055\u3044"; // 名前を入力してください
    private static final String NAME_INPUT_HINT     = "\u3088\u308D\u3057\u3051\u308C\u3070[\u6B21\u3078]\u3092\u9078\u629E\u3057\u3066\u4E0B\u3055\u3044"; // よろしければ[次へ]を選択して下さい
    private static final String LABEL_GENDER        = "\u6027\u5225"; // 性別
    private static final String LABEL_NAME          = "\u540D\u524D"; // 名前
    private static final String LABEL_WORLD         = "\u30EF\u30FC\u30EB\u30C9"; // ワールド
    private static final String GENDER_MALE         = "\u7537\u6027"; // 男性
    private static final String GENDER_FEMALE       = "\u5973\u6027"; // 女性
    private static final String HAIR_SELECT_HINT    = "\u9AEA\u578B\u3092\u9078\u629E\u3057\u3066\u4E0B\u3055\u3044"; // 髪型を選択して下さい
    private static final String MAINTENANCE_MSG1    = "\u305F\u3060\u3044\u307E\u30E1\u30F3\u30C6\u30CA\u30F3\u30B9\u4E2D\u3067\u3059\u3002"; // ただいまメンテナンス中です。
    private static final String MAINTENANCE_MSG2    = "\u3054\u4E0D\u4FBF\u3092\u304A\u304B\u3051\u3044\u305F\u3057\u307E\u3059\u3002"; // ご不便をおかけいたします。
    private static final String QUIT_BTN_LABEL      = "\u7D42\u4E86\u3059\u308B"; // 終了する

    /**
     * Preview rebuilt by init(Graphics, ...) and drawn by drawTexture; releaseCachedView frees the
     * previous one before each rebuild.
     */
    private static BitmapImage cachedView;

    private boolean selectionVisible; // 髪型選択枠の表示フラグ

    private int cursorIndex;
    private int textureSet;       // 髪型一覧に使うテクスチャ組（0: head, 1: body）
    private int animFrame;        // アニメーションフレームカウンタ

    private static BitmapImage bannerImage;
    private static BitmapImage frameImage;
    private static BitmapImage frameShadowImage;
    /**
     * Decoded and appended to the base URL for the notice request in updateNotice;
     * accountChangePath and memberPagePath have the same role in updateAccountChange and
     * updateMemberPage.
     */
    private static final byte[] noticePath = {};
    private static final byte[] accountChangePath = {};
    private static final byte[] memberPagePath = {};
    /**
     * Released together with iconMaskImages by releaseIconImages during resetState.
     */
    private static BitmapImage[] iconImages = new BitmapImage[5];
    private static BitmapImage[] iconMaskImages = new BitmapImage[5];
    /**
     * Copied into pendingState when the worker UI reports a cancel during the sync step.
     */
    private int returnState;
    private int pendingState;
    /**
     * Set when the worker UI reports a cancel in updateSync.
     */
    private boolean cancelRequested;
    private boolean firstFrame;
    private int frameCount;
    /**
     * Sync outcome copied from the worker under its write lock at the start of nextScene: 0 while
     * waiting, 1 when the worker reported code 0, 2 for any other code.
     */
    private int syncResult;
    private String noticeBody;
    /**
     * Sub-step of the account change flow: 0 form, 1 and 2 waiting for the ID or password text
     * input, 3 sending, 4 showing the result.
     */
    private int inputStep;
    private String firstInput;
    private String secondInput;
    /**
     * Chooses the base URL in updateMemberPage: 0, 1 and 2 map to the three Game.memberSiteUrl
     * fields, and any other value builds no URL.
     */
    private int memberSiteType;
    /**
     * True only when the notice request succeeded with notice type 1; decides whether a tap in
     * state 27 returns to state 0 or closes the app.
     */
    private boolean hasNotice;
    private String noticeTitle;
    /**
     * Sync worker fetched in updateSync; once it is set, every nextScene step polls its ui fields
     * under its write lock.
     */
    private SyncWorker worker;
    /**
     * Reset to 0 at the start of loadSlotImages.
     */
    private int imageLoadStep;

    // encoded request paths, appended to the server base url
    private static final byte[] VERSION_PATH = {};
    /**
     * Used with setVersionUrl for the character list request in state 9.
     */
    private static final byte[] CHARACTER_LIST_PATH = {};
    /**
     * Used with setNoticeUrl for the delete request in state 11.
     */
    private static final byte[] DELETE_PATH = {};
    /**
     * Used with setBattleUrl for the create request in state 12.
     */
    private static final byte[] CREATE_PATH = {};
    /**
     * Used with setRankUrl for the balance query in purchase step 1; PURCHASE_PATH goes with
     * setShopUrl in step 5.
     */
    private static final byte[] BALANCE_PATH = {};
    private static final byte[] PURCHASE_PATH = {};
    private static final byte[] SPARE_PATH = {};
    /**
     * Shared by both key exchanges: state 30 sends payload type 1 and state 31 payload type 2.
     */
    private static final byte[] KEY_EXCHANGE_PATH = {};

    /**
     * State number switched on by nextScene and draw; it changes only at the end of nextScene,
     * copied from nextState.
     */
    private int state;
    private int nextState;
    /**
     * Set by changeState and cleared when nextScene applies nextState; while it is set, further
     * changeState calls in the same step are ignored, so the first request of a step wins.
     */
    private boolean stateChanged;
    /**
     * Steps spent in the current state: 0 on the entry step, then 1, 2 and so on. States 1, 9, 11
     * and 19 act only when it is positive, from the second step on, while states 27 and 29 send
     * their request only when it is 0.
     */
    private int stateFrames;
    /**
     * Once true, every nextScene call returns delayResult and resets phase to 0 instead of
     * returning 20000.
     */
    private boolean delayReady;
    private boolean actionChanged;
    private boolean confirmChanged;
    private boolean worldChanged;
    private boolean createConfirmChanged;
    private boolean quitChanged;
    private boolean memberChanged;
    private boolean listRequested;
    private boolean errorChanged;
    /**
     * Outcome of the delete request: 0 while waiting, 1 deleted and list reloaded, 2 when
     * getLevelGained is not 1, 3 for a failed request or reload; step 4 maps these to steps 3, 7
     * and 6.
     */
    private int deleteResult;
    /**
     * Set when a delete is confirmed; the next state-11 step makes the request and skips the rest
     * of its handling for that step.
     */
    private boolean deletePending;
    private boolean createPending;
    private boolean connectErrorChanged;
    /**
     * Sub-step of state 17, the slot purchase flow: 0 intro, 1 query balance, 2 check it, 3 menu,
     * 4 member page prompt, 5 buy, 6 check the result, 7 to 11 result messages.
     */
    private int purchaseStep;
    private int balanceResult;
    private int purchaseResult;
    private boolean purchaseChanged;
    /**
     * Highlighted entry of the member page prompt in purchase step 4; set to 1 before the prompt
     * opens.
     */
    private int shortageChoice;
    private boolean shortageChanged;
    private boolean loadErrorChanged;
    private SyncWorker cardInfo;

    /**
     * Entry highlighted in the non-member dialog of state 5: 0 terms page, 1 notice, 2 account
     * change.
     */
    private int memberChoice;
    /**
     * False while the server note covers the title; a full-screen tap sets it, and it starts true
     * when ServerClient has no note.
     */
    private boolean noticeDismissed;
    /**
     * Set on the first title step with stateFrames > 0 and never cleared in this class, so the
     * title setup (menu index reset, note check) runs only once per screen instance.
     */
    private boolean menuInitialized;
    /**
     * Highlighted entry in selection step 1: start, delete or the third entry when the slot has a
     * character, create or cancel when it has none.
     */
    private int actionIndex;
    /**
     * Sub-step of state 11: 0 choose slot, 1 choose action, 2 confirm, 3 deleted, 4 waiting for
     * the delete, 5 after setFlipMode returned true, 6 delete failed, 7 delete refused by the
     * server.
     */
    private int selectStep;
    /**
     * Hair column highlighted in creation stage 1, the index hitTestSlot returns (0..4).
     */
    private int hairIndex;
    /**
     * Highlighted row in the world list; reset to 0 when the next button opens stage 4, and turned
     * into worldId through Game.worldIds when confirmed.
     */
    private int worldIndex;
    /**
     * Scroll offset passed both to the world list drawing and to its hit test, so rows and hit
     * areas shift together.
     */
    private int worldScroll;
    /**
     * Highlighted yes/no entry of the final creation confirmation; it starts at 1, the entry that
     * returns to stage 4.
     */
    private int createConfirmIndex;
    /**
     * Confirmed gender, hair and world sent with the create request; each changes only when its
     * stage is confirmed, not while the highlight moves.
     */
    private int genderValue;
    private int hairValue;
    private int worldId;

    public CharacterCreateScreen() {
    }

    /**
     * Drops the top (alpha) byte and keeps the RGB bits: 0xFF123456 becomes 0x123456.
     */
    public static int setColor(int color) {
        return color & 0x00FFFFFF;
    }

    /**
     * Returns -1 without drawing when the dialog is not shown; otherwise returns whatever
     * UiUtil.hitChoiceList reports for the two options.
     */
    private int showVersionDialog(boolean result, int v, int btn) {
        int result2;
        boolean dialogResult = result;
        if (!dialogResult) {
            return -1;
        } else {
            int screenWidth = GameView.getScreenWidth();
            int screenHeight = GameView.getScreenHeight();
            String[] lines = new String[] {"最新とは、異なるバージョンです。", "通信を行いバージョンアップを", "行ってもよろしいですか？"};
            String[] options = new String[] {"バージョンアップをする", "終了する"};
            int[] text = new int[] {screenWidth / 2, screenHeight / 2};
            int margin = 16;
            // With three text lines and two options, textHeight = 3*44+16 = 148 and dialogHeight =
            // 2*44+16 = 104, so the menu centre sits 74+52 = 126 px below the screen centre, at
            // 366 on a 480-high screen.
            int textHeight = lines.length * 44 + margin;
            int dialogHeight = options.length * 44 + margin;
            int[] buttonY = new int[] {screenWidth / 2, screenHeight / 2 + textHeight / 2 + dialogHeight / 2};
            GameScene.player.drawMessage(graphics, text[0], text[1], lines, false, 0, false, 0);
            UiUtil.drawChoiceMenu(graphics, buttonY[0], buttonY[1], choiceIndex, options, 1);
            // The same flag is the press argument, so nextScene gets a real hit result while draw,
            // which passes true, ignores it.
            result2 = UiUtil.hitChoiceList(dialogResult, v, btn, options.length, options, buttonY[0], buttonY[1]);
            return result2;
        }
    }

    /**
     * Returns -1 when not visible; otherwise the result of a four-row UiUtil.hitFixedRow placed in
     * the lowest of the stacked panels.
     */
    private static int showPlayerDialog(boolean visible, int pointerX, int pointerY, int scrollOffset, int cursorIndex) {
        int dialog;
        if (!visible) {
            return -1;
        } else {
            int screenWidth = GameView.getScreenWidth();
            int screenHeight = GameView.getScreenHeight();
            // Panels stack down from 240 px above the centre: a 48-high title, a 66-high header, a
            // 100-high notice and the 236-high list, the same layout drawCreateCharDialog draws.
            int cy = 240;
            int[] center = new int[] {screenWidth / 2, screenHeight / 2};
            int ax = center[0];
            int ay = center[1];
            int[] pos2 = new int[] {468, 48};
            int[] pos3 = new int[] {472, 66};
            int[] pos4 = new int[] {472, 100};
            int[] pos5 = new int[] {472, 236};
            int[] pos6 = new int[] {ax - pos2[0] / 2, ay - cy};
            int[] pos7 = new int[] {ax - pos3[0] / 2, pos2[1] + pos6[1]};
            int[] pos8 = new int[] {ax - pos4[0] / 2, pos7[1] + pos3[1]};
            // On a 480-high screen (ay = 240) the panel tops come out at 0, 48, 114 and 214, so
            // the hit rows begin at 220.
            int[] pos9 = new int[] {ax - pos5[0] / 2, pos8[1] + pos4[1]};
            int offsetBtnY = 6;
            // Four rows over a 470x226 area, exactly the list background drawCreateCharDialog
            // draws; 226 px holds four of its 56-px rows.
            dialog = UiUtil.hitFixedRow(visible, pointerX, pointerY, scrollOffset, cursorIndex, 4, pos9[0], pos9[1] + offsetBtnY, pos5[0] - 2, pos5[1] - 10, 16);
            return dialog;
        }
    }

    /**
     * Renders one character sprite offscreen and returns it as a 40x128 texture, or null when the
     * graphics, scene, GL context or GL handle is missing or no texture is built. The four ints
     * after slot go to the renderer's palette, bank, variant and attachment settings in that
     * order; out-of-range values skip the draw but still read back the cleared background.
     */
    private static BitmapImage renderCharacterModel(Graphics graph, int slot, int job, int race, int palette, int weapon) {
        if (graph == null) {
            return null;
        }
        GlRenderer engine = GameView.getScene();
        if (engine == null) {
            return null;
        }
        BufferFactory graphics = engine.getContext();
        if (graphics == null) {
            return null;
        }
        GL10 gl = graphics.getGl();
        if (gl == null) {
            return null;
        }
        graphics.begin();
        // -16252928 is 0xFF080000; applyClearColor turns it into r = 8/255 and g = b = 0, the same
        // colour loadTextureAtlas clears with.
        int backColor = -16252928;
        applyClearColor(engine, backColor);
        setSpriteSet(graph);
        // centerOffset(40) is -(w/2 - 20): -380 on an 800-wide screen, and the translate below
        // then moves the model by +380.
        float heightOffset = centerOffset(40);
        // Drawn only for job 0..1, race 0..19, palette 0..4 and weapon 0 or 4500..4599; for
        // example weapon 4600 skips the draw entirely.
        if ((job >= 0 && job < 2) && (race >= 0 && race < 20) && (palette >= 0 && palette < 5) && (weapon == 0 || (weapon >= 4500 && weapon < 4600))) {
            // The vertical position follows extra screen height: 206 at 480 high, 266 at 600 high.
            float centerY = 206.0f + (GameView.getScreenHeight() - 480) / 2.0f;
            if (engine != null && graphics != null && graph != null) {
                MatrixStack matrix = new MatrixStack();
                matrix.reset();
                matrix.translate(-heightOffset, -centerY, 100.0f);
                spriteRenderer.setPalette(job);
                spriteRenderer.setBank(race);
                spriteRenderer.setVariant(palette);
                spriteRenderer.setAttachments(0, 0, weapon);
                spriteRenderer.setOverlayVisible(true);
                spriteRenderer.freeze();
                spriteRenderer.render(null, slot, matrix, 0, -1, false, null);
                // The 0.48 alpha threshold applies only to the sprite-group activate/deactivate
                // pass below and is set back to 0 right after it.
                engine.setAlphaThreshold(0.48f);
                Game.sprite1[0].activate();
                Game.sprite1[0].deactivate();
                for (int i = 0; i < Game.spriteCounts[1]; ++i) {
                    Game.spriteGroups[1][i].activate();
                    Game.spriteGroups[1][i].deactivate();
                }
                engine.setAlphaThreshold(0.0f);
            }
        }
        // Reads a 40x128 block from the framebuffer origin; readPixels returns rows bottom-up, so
        // flipRedBlue turns them top-down and swaps the red and blue bytes before the texture is
        // built.
        int reach = 40;
        int size2 = 128;
        int[] pixels3 = readPixels(gl, reach, size2);
        int[] reversePixels = flipRedBlue(pixels3, reach, size2);
        BitmapImage image = createTexture(reversePixels, reach, size2);
        if (image == null) {
            return null;
        }
        image.markDirty();
        // After a successful readback the clear colour goes back to 0; the null return above
        // leaves the dark capture colour set.
        backColor = 0;
        applyClearColor(engine, backColor);
        return image;
    }

    /**
     * Draws the five variants of one bank (0 or 1; any other value returns at once) in a row 64 px
     * apart at 2x scale, for loadTextureAtlas to read back.
     */
    private static void drawCardSlots(BufferFactory graphics, Graphics graph, int bank, float offsetY) {
        if (bank < 0 || bank >= 2) {
            return;
        }
        // Same vertical centring rule as renderCharacterModel: 192 at 480 high.
        float baseY = 192.0f + (GameView.getScreenHeight() - 480) / 2.0f;
        for (int slot = 0; slot < 5; ++slot) {
            // offsetY is the row's x start: with centerOffset(64) = -368 on an 800-wide screen,
            // slots 0..4 sit at -368, -304, -240, -176 and -112, and the translate uses the
            // negated value.
            float x = (slot * 64) + offsetY;
            if (graphics != null && graph != null) {
                MatrixStack matrixStack = new MatrixStack();
                matrixStack.reset();
                matrixStack.translate(-x, -baseY, 100.0f);
                float scale = 2.0f;
                matrixStack.scaleUniform(scale);
                spriteRenderer.setPalette(bank);
                spriteRenderer.setVariant(slot);
                int layer = 0;
                spriteRenderer.setBank(layer);
                spriteRenderer.setAttachments(0, 0, 0);
                spriteRenderer.setOverlayVisible(false);
                spriteRenderer.drawAt(matrixStack, bank, slot);
                // The active tiles sprite, when there is one, is deactivated around the
                // sprite-group pass and reactivated after it, so its activation state after each
                // slot is what it was before.
                CharacterModel character = Game.getActiveTiles();
                if (character != null) {
                    ((Sprite) ResourceLoader.get(character.sprite.handle)).deactivate();
                }
                Game.sprite1[0].activate();
                Game.sprite1[0].deactivate();
                for (int j = 0; j < Game.spriteCounts[1]; ++j) {
                    Game.spriteGroups[1][j].activate();
                    Game.spriteGroups[1][j].deactivate();
                }
                if (character != null) {
                    ((Sprite) ResourceLoader.get(character.sprite.handle)).activate();
                }
            }
        }
    }

    /**
     * Splits a packed colour into red, green and blue bytes, scales each to 0..1 with toUnitColor
     * and clears both colour and depth; the top byte is ignored, so 0xFF080000 gives (8/255, 0,
     * 0).
     */
    private static void applyClearColor(GlRenderer engine, int color) {
        if (engine != null) {
            float r = toUnitColor(color >> 16 & 255);
            float g = toUnitColor(color >> 8 & 255);
            float b = toUnitColor(color >> 0 & 255);
            engine.clearColor(r, g, b);
            engine.clearDepth();
        }
    }

    /**
     * Prepares the Graphics for a GL capture pass: a fade sized to the screen, a sprite-set matrix
     * rotated -180 degrees about Y and the origin set to the screen size. Both capture routines
     * call it right after clearing.
     */
    private static void setSpriteSet(Graphics graph) {
        if (graph != null) {
            int screenWidth = GameView.getScreenWidth();
            int screenHeight = GameView.getScreenHeight();
            graph.startFade(screenWidth, screenHeight);
            MatrixStack matrix = new MatrixStack();
            matrix.reset();
            float rotation = -180.0f;
            matrix.rotateY(rotation);
            graph.setSpriteSet(matrix);
            graph.setOrigin(screenWidth, screenHeight);
        }
    }

    /**
     * Draws the slot selection screen: title and panel, three cards (previous, current and next
     * slot), the detail cells for the current slot, the level gauge when Game.showProgress is set,
     * and the page arrows. It advances scrollPos on each call, so every draw moves the arrow
     * animation one step.
     */
    private void drawCharacterSelect(Graphics graph, int centerX, int centerY, int currentSlot) {
        int[] titleSize = new int[] {468, 48};
        // 234 is half of the 468-px title width, so the title is centred on centerX.
        int[] titlePos = new int[] {centerX - 234, centerY - 240};
        int[] boxSize2 = new int[] {472, 402};
        int[] boxPos4 = new int[] {centerX - boxSize2[0] / 2, titlePos[1] + titleSize[1]};
        int[] listSize = new int[] {464, 170};
        int[] arrayPos6 = new int[] {boxPos4[0] + 4, boxPos4[1] + 224 + 4};
        int[] arrowPos7 = new int[] {boxPos4[0] + 24, boxPos4[0] + 408, boxPos4[1] - 22};
        UiUtil.drawBackground(graph, GameView.getScreenWidth(), GameView.getScreenHeight());
        UiUtil.drawTitleBar(graph, titlePos[0], titlePos[1], titleSize[0], "キャラクター選択");
        UiUtil.fillPanel(graph, boxPos4[0] + 2, boxPos4[1] + 2, boxSize2[0] - 4, boxSize2[1] - 4, UiUtil.panelColor);
        UiUtil.drawListBackground(graph, arrayPos6[0] + 2, arrayPos6[1], listSize[0], listSize[1], UiUtil.panelColor, UiUtil.rowColorEven, UiUtil.rowColorOdd, 56, 0);
        UiUtil.drawFrame(graph, boxPos4[0], boxPos4[1], boxSize2[0], boxSize2[1], 1);
        int[] cardPos = new int[] {boxPos4[0] + 20, boxPos4[0] + 172, boxPos4[0] + 320, boxPos4[1] + 18};
        // three cards: the previous, the current and the next slot
        for (int i = 0; i < 3; i++) {
            // Adding 5 before the modulo keeps the index non-negative: with currentSlot 0 the
            // cards show slots 4, 0 and 1.
            int slot = (currentSlot + 5 - 1 + i) % 5;
            int x = cardPos[i];
            int y = cardPos[3];
            int selected = slot == currentSlot ? 1 : 0;
            int[] cardSize = new int[] {130, 194};
            int hasData;
            if (Game.slotReady[slot] > 0) {
                hasData = 1;
            } else {
                hasData = 0;
            }
            int enabled;
            if (Game.slotEnabled[slot] > 0) {
                enabled = 1;
            } else {
                enabled = 0;
            }
            int days = Game.slotDays[slot];
            // Enabled slots get a light card with a blue border, disabled ones a grey card with a
            // dark border.
            if (enabled == 1) {
                graph.setColorRgb(221, 248, 255);
                graph.fillRect(x, y, cardSize[0], cardSize[1]);
                graph.setColorRgb(89, 106, 169);
                graph.drawRectOutline(x, y, cardSize[0], cardSize[1]);
            } else {
                graph.setColorRgb(161, 162, 161);
                graph.fillRect(x, y, cardSize[0], cardSize[1]);
                graph.setColorRgb(51, 51, 51);
                graph.drawRectOutline(x, y, cardSize[0], cardSize[1]);
            }
            // The selected card adds a blue outline plus two cyan outlines inside and two outside
            // it, one and two px away.
            if (selected == 1) {
                graph.setColorRgb(51, 0, 255);
                graph.drawRectOutline(x, y, cardSize[0], cardSize[1]);
                graph.setColorRgb(51, 255, 255);
                for (int j = 1; j <= 2; j++) {
                    graph.drawRectOutline(x + j, y + j, cardSize[0] - j * 2, cardSize[1] - j * 2);
                    graph.drawRectOutline(x - j, y - j, cardSize[0] + j * 2, cardSize[1] + j * 2);
                }
            }
            if (hasData == 1) {
                int iconX = cardSize[0] / 2 + x;
                int iconY = cardSize[1] / 2 + y;
                if (slot >= 0 && slot < cachedImages.length) {
                    drawScaledTexture(graph, iconX, iconY, cachedImages[slot], 2.0f);
                }
            }
            // Card text: an enabled empty slot invites creation; a disabled slot with negative
            // days offers adding a slot; a disabled slot with days of 0 or more is marked expired,
            // with a no-data note when it is also empty.
            if (enabled == 1) {
                if (hasData == 0) {
                    graph.setColorRgb(255, 255, 255);
                    graph.drawTextStyled("ｷｬﾗｸﾀｰ", x + cardSize[0] / 2, y + 80, 2, 3, Graphics.rgb(0, 51, 153));
                    graph.drawTextStyled("作成", x + cardSize[0] / 2, y + 110, 2, 3, Graphics.rgb(0, 51, 153));
                }
            } else if (days < 0) {
                graph.setColorRgb(255, 255, 255);
                graph.drawTextStyled("ｷｬﾗｸﾀｰ", x + cardSize[0] / 2, y + 64, 2, 3, Graphics.rgb(0, 0, 0));
                graph.drawTextStyled("ｽﾛｯﾄの", x + cardSize[0] / 2, y + 94, 2, 3, Graphics.rgb(0, 0, 0));
                graph.drawTextStyled("追加", x + cardSize[0] / 2, y + 124, 2, 3, Graphics.rgb(0, 0, 0));
            } else {
                graph.setColorRgb(255, 255, 255);
                graph.drawTextStyled("期限切れ", x + cardSize[0] / 2, y + 10, 2, 3, Graphics.rgb(0, 0, 0));
                if (hasData == 0) {
                    graph.setColorRgb(255, 255, 255);
                    graph.drawTextStyled("ｷｬﾗｸﾀｰ", x + cardSize[0] / 2, y + 80, 2, 3, Graphics.rgb(0, 0, 0));
                    graph.drawTextStyled("ﾃﾞｰﾀなし", x + cardSize[0] / 2, y + 110, 2, 3, Graphics.rgb(0, 0, 0));
                }
            }
            graph.setFontSize(2);
            graph.setColorRgb(255, 255, 255);
            graph.drawTextStyled(Integer.toString(slot + 1), cardPos[i] + 128, cardPos[3] + 158, 4, 4, Graphics.rgb(0, 51, 153));
            graph.setFontSize(0);
            graph.setColorRgb(255, 255, 255);
            graph.drawTextStyled("Character", cardPos[i] + 52, cardPos[3] + 180, 2, 3, Graphics.rgb(0, 51, 153));
        }
        String[] labels = new String[] {"名前", "レベル", "職業", "ワールド", "期限"};
        int[][] cells = new int[][] {{16, 238}, {296, 238}, {16, 296}, {16, 350}, {296, 296}};
        int[][] sizes = new int[][] {{102, 38}, {102, 38}, {102, 38}, {122, 38}, {102, 38}};
        for (int i = 0; i < 5; i++) {
            graph.setColorRgb(152, 196, 236);
            graph.fillRect(boxPos4[0] + cells[i][0], boxPos4[1] + cells[i][1], sizes[i][0], sizes[i][1]);
            graph.setColorRgb(255, 255, 255);
            int cellX = boxPos4[0] + cells[i][0];
            graph.drawTextStyled(labels[i], sizes[i][0] / 2 + cellX, boxPos4[1] + cells[i][1] + 6, 2, 4, Graphics.rgb(0, 51, 153));
        }
        int[][] valuePos = new int[][] {{122, 244}, {432, 244}, {122, 300}, {192, 354}, {432, 300}};
        String[] values = new String[] {"no data", "---", "no data", "no data", "---"};
        int[] aligns = new int[] {1, 2, 1, 2, 2};
        int[] colors = new int[] {Graphics.rgb(255, 255, 255), Graphics.rgb(255, 255, 255),
                Graphics.rgb(255, 255, 255), Graphics.rgb(255, 255, 255), Graphics.rgb(255, 255, 255)};
        // The detail values keep their placeholders unless the current slot has data.
        if (Game.slotReady[currentSlot] > 0) {
            values[0] = Game.slotNames[currentSlot];
            values[1] = Integer.toString(Game.slotLevels[currentSlot]);
            values[2] = Entity.formatValue(Game.slotWeights[currentSlot]);
            values[3] = Game.getSlotInfo(currentSlot);
        }
        // The expiry cell shows a day count only when slotEnabled is at most 1 and the days are
        // not negative, and it turns red at 0 days.
        if (Game.slotEnabled[currentSlot] <= 1) {
            int days = Game.slotDays[currentSlot];
            if (days >= 0) {
                values[4] = Integer.toString(Game.slotDays[currentSlot]) + "日";
                if (days <= 0) {
                    colors[4] = Graphics.rgb(255, 0, 0);
                }
            }
        }
        for (int i = 0; i < 5; i++) {
            graph.setColor(colors[i]);
            graph.drawTextStyled(values[i], valuePos[i][0] + boxPos4[0], valuePos[i][1] + boxPos4[1], aligns[i], 4, Graphics.rgb(0, 0, 0));
        }
        if (Game.showProgress && Game.slotReady[currentSlot] > 0) {
            int[] gaugeSize = new int[] {200, 20};
            // The five gauge widths are 20% to 100% of 200: 40, 80, 120, 160 and 200 px.
            int[] gaugeWidths = new int[] {gaugeSize[0] * 20 / 100, gaugeSize[0] * 40 / 100, gaugeSize[0] * 60 / 100, gaugeSize[0] * 80 / 100, gaugeSize[0]};
            graph.setColorRgb(103, 103, 103);
            graph.drawRectOutline(boxPos4[0] + 248, boxPos4[1] + 356, gaugeSize[0], gaugeSize[1]);
            graph.setColorRgb(51, 51, 51);
            graph.fillRect(boxPos4[0] + 248 + 2, boxPos4[1] + 356 + 2, gaugeSize[0] - 4, gaugeSize[1] - 4);
            int charIndex = Game.slotCharIndex[currentSlot];
            // Each 20 levels fill one more step: a maximum level of 57 gives 57/20 = 2 and a
            // 120-px bar; 100 or more clamps to step 4 and negatives to step 0.
            int level = Game.slotMaxLevels[charIndex] / 20;
            // clamp to the last gauge step
            if (level < 0) {
                level = 0;
            } else if (4 < level) {
                level = 4;
            }
            int width2 = gaugeWidths[level];
            // The gauge image is cell Game.levelThresholds[level] of frame set 0, stretched to the
            // step's width but drawn at the cell's own height.
            Bounds bounds = Game.frameSets[0].cellAt(9000, Game.levelThresholds[level]);
            graph.drawImageRegion((BitmapImage) ResourceLoader.get(Game.frameSets[0].handle), boxPos4[0] + 248 + 4, boxPos4[1] + 356 + 4, width2, bounds.height,
                    bounds.srcX, bounds.srcY, bounds.width, bounds.height);
        }
        scrollPos = UiUtil.stepCounter(scrollPos, 8);
        UiUtil.drawArrows(graph, arrowPos7[0], arrowPos7[1], arrowPos7[2], scrollPos);
    }

    /**
     * キャラクタービューを作り直して保持する。
     */
    public static void init(Graphics graphics, int left, int top, int width, int height) {
        // The arguments named left, top, width and height are passed as the job, race, palette and
        // weapon values of renderCharacterModel with slot 0; the new view is null when no GL
        // context is available.
        releaseCachedView();
        cachedView = renderCharacterModel(graphics, 0, left, top, width, height);
    }

    /**
     * 【分類】描画
     * 【処理概要】性別・名前・ワールドと確認メッセージを並べた作成確認パネルを描画する。
     */
    private void drawCreationPanel(Graphics graphics, int centerX, int centerY, int buttonState, int gender, String nameStr, int worldIndex) {
        int[] sz = {468, 48};
        int[] boxSize = {472, 236};
        int[] footerSize = {472, 62};
        int[] start = {centerX - sz[0] / 2, centerY - 240};
        int[] boxPos = {centerX - boxSize[0] / 2, start[1] + sz[1]};
        int[] footerPos = {centerX - footerSize[0] / 2, boxPos[1] + boxSize[1]};
        // Layout from the top: the 48-px title at centerY-240, the 236-px info box, the 62-px
        // message footer and the yes/no menu 52 px below the footer, which puts it at centerY+158,
        // the point showConfirmDialog hit-tests.
        int[] buttonPos = {centerX, footerPos[1] + footerSize[1] + 52};
        String[] lab = {LABEL_GENDER, LABEL_NAME, LABEL_WORLD};
        // Label cells sit 160 px into the box at heights 22, 94 and 172.
        int[][] box = {{(boxPos[0] + 160), (boxPos[1] + 22)}, {(boxPos[0] + 160), (boxPos[1] + 94)}, {(boxPos[0] + 160), (boxPos[1] + 172)}};
        int[][] boxSizes = {{102, 38}, {102, 38}, {122, 38}};
        // textX mixes axes: element 0 is the x used for all three values and elements 1 to 3 are
        // their y positions, 26, 98 and 176 px below the box top.
        int[] textX = {(boxPos[0] + 360), (boxPos[1] + 26), (boxPos[1] + 98), ((boxPos[1] + 98) + 78)};
        String message = new String(CREATE_CONFIRM_MSG);
        UiUtil.drawTitleBar(graphics, start[0], start[1], 468, CREATE_TITLE);
        UiUtil.fillPanel(graphics, boxPos[0] + 4, boxPos[1] + 4, boxSize[0] - 8, boxSize[1] - 8, UiUtil.panelColor);
        UiUtil.drawFrame(graphics, boxPos[0], boxPos[1], boxSize[0], boxSize[1], 1);
        drawFigure(this.graphics, boxPos[0] + 80, (boxPos[1] + (boxSize[1] / 2)));
        for (int i = 0; i < 3; i++) {
            graphics.setColorRgb(0x98, 0xc4, 0xec);
            graphics.fillRect(box[i][0], box[i][1], boxSizes[i][0], boxSizes[i][1]);
            graphics.setColorRgb(0xff, 0xff, 0xff);
            graphics.drawTextStyled(lab[i], (box[i][0] + (boxSizes[i][0] / 2)), box[i][1] + 6, 2, 3, Graphics.rgb(0, 51, 153));
        }
        graphics.setColorRgb(0xff, 0xff, 0xff);
        // Genders 0 and 1 have labels; any other value leaves the gender cell blank.
        if (gender == 0) {
            graphics.drawTextStyled(GENDER_MALE, textX[0], textX[1], 2, 3, Graphics.rgb(0, 51, 153));
        } else if (gender == 1) {
            graphics.drawTextStyled(GENDER_FEMALE, textX[0], textX[1], 2, 3, Graphics.rgb(0, 51, 153));
        }
        graphics.drawTextStyled(nameStr, textX[0], textX[2], 2, 3, Graphics.rgb(0, 51, 153));
        graphics.drawTextStyled(Game.worldNames[worldIndex], textX[0], textX[3], 2, 3, Graphics.rgb(0, 0, 0));
        UiUtil.fillPanel(graphics, footerPos[0] + 4, footerPos[1] + 4, footerSize[0] - 8, footerSize[1] - 8, UiUtil.panelColor);
        UiUtil.drawFrame(graphics, footerPos[0], footerPos[1], footerSize[0], footerSize[1], 1);
        graphics.setColorRgb(0xff, 0xff, 0xff);
        graphics.drawTextStyled(message, centerX, footerPos[1] + 18, 2, 3, Graphics.rgb(0, 51, 153));
        // createConfirmChanged, true only on a step where a hold moved the highlight, is passed on
        // to the menu drawing.
        UiUtil.drawChoiceMenu(graphics, buttonPos[0], buttonPos[1], buttonState, null, null, 0, createConfirmChanged);
    }

    /**
     * 【分類】描画
     * 【処理概要】画像を中心座標基準で scale 倍スケールして drawImageRegion 描画する。
     */
    private static void drawScaledTexture(Graphics g, int cx, int cy, BitmapImage tex, float scale) {
        if (g == null || tex == null) return;
        int w = (int) (tex.getWidth() * scale);
        int h = (int) (tex.getHeight() * scale);
        g.drawImageRegion(tex, cx - w / 2, cy - h / 2, w, h, 0, 0, tex.getWidth(), tex.getHeight());
    }

    /**
     * 【分類】描画
     * 【処理概要】名前入力パネルを描画する。createStage が 2 のときは入力欄とカーソルも描画する。
     */
    private void drawNamePrompt(Graphics graphics, int centerX, int centerY, boolean showHint) {
        graphics.setFontSize(0);
        int[] headerSize = {468, 48};
        int[] contentSize = {224, 194};
        int[] bodySize = {472, 208};
        // Same title origin as the other creation panels: the preview box sits under the title and
        // the lower panel under the preview, the rectangle state 12 stage 2 hit-tests.
        int[] panelPos = {centerX - headerSize[0] / 2, centerY - 240};
        int[] contentPos = {centerX - contentSize[0] / 2, panelPos[1] + headerSize[1]};
        int[] bodyPos = {centerX - bodySize[0] / 2, contentPos[1] + contentSize[1]};
        int[] linePos = {(bodyPos[0] + 74), (bodyPos[0] + 396), (bodyPos[1] + 56)};
        int rgb = Graphics.rgb(158, 223, 241);
        int[] arrowPos = {(bodyPos[0] + 16), (bodyPos[0] + 404), (bodyPos[1] + 62)};
        int[] frame = {296, 42};
        int[] start = {(bodyPos[0] + 90), (bodyPos[1] + 122)};
        int[] layout = {start[0] + (frame[0] / 2), start[1] + 8};
        String text = characterName;
        BitmapImage bmp = (BitmapImage) ResourceLoader.get(Game.frameSets[0].handle);
        UiUtil.drawTitleBar(graphics, panelPos[0], panelPos[1], 468, CREATE_TITLE);
        UiUtil.fillPanel(graphics, contentPos[0] + 4, contentPos[1] + 4, contentSize[0] - 8, contentSize[1] - 8, UiUtil.panelColor);
        UiUtil.drawFrame(graphics, contentPos[0], contentPos[1], contentSize[0], contentSize[1], 1);
        drawFigure(graphics, contentPos[0] + contentSize[0] / 2, contentPos[1] + contentSize[1] / 2);
        if (createStage == 2) {
            UiUtil.fillPanel(graphics, bodyPos[0] + 4, bodyPos[1] + 4, bodySize[0] - 8, bodySize[1] - 8, UiUtil.panelColor);
            UiUtil.drawFrame(graphics, bodyPos[0], bodyPos[1], bodySize[0], bodySize[1], 1);
        } else {
            UiUtil.fillPanel(graphics, bodyPos[0] + 4, bodyPos[1] + 4, bodySize[0] - 8, 72, UiUtil.panelColor);
            UiUtil.drawFrame(graphics, bodyPos[0], bodyPos[1], bodySize[0], 80, 1);
        }
        graphics.setColor(rgb);
        graphics.drawLine(linePos[0], linePos[2], linePos[1], linePos[2]);
        if (createStage == 2) {
            Bounds bounds = Game.frameSets[0].cellAt(9000, 8);
            graphics.drawImageTransformed(bmp, arrowPos[0], arrowPos[2], bounds.srcX, bounds.srcY, bounds.width, bounds.height, 1);
            graphics.drawImageClip(bmp, arrowPos[1], arrowPos[2], bounds.srcX, bounds.srcY, bounds.width, bounds.height);
            graphics.setColorRgb(203, 239, 254);
            graphics.drawLine(arrowPos[0] + bounds.width, arrowPos[2] + 26, arrowPos[1], arrowPos[2] + 26);
        }
        graphics.setColor(Graphics.WHITE);
        graphics.drawTextStyled(NAME_INPUT_MSG, centerX, bodyPos[1] + 26, 2, 3, Graphics.BLUE);
        // The hint appears only once a non-empty name exists, the same condition that enables the
        // next button in state 12.
        if (showHint && characterName != null && characterName.length() > 0) {
            graphics.drawTextStyled(NAME_INPUT_HINT, centerX, bodyPos[1] + 60, 2, 3, Graphics.BLUE);
        }
        if (createStage == 2) {
            graphics.setColorRgb(0, 0, 0);
            graphics.fillRect(start[0], start[1], frame[0], frame[1]);
        }
        if (createStage == 2) {
            graphics.setColorRgb(255, 255, 255);
            if (text != null) {
                graphics.drawTextStyled(text, layout[0], layout[1], 2, 3, Graphics.rgb(0, 51, 153));
            }
        }
        if (createStage == 2) {
            int[] characterPos = {(bodyPos[0] + 400), (bodyPos[1] + 130)};
            // animFrame advances with period 8 on every draw of stage 2.
            animFrame = UiUtil.stepCounter(animFrame, 8);
            UiUtil.drawCursor(graphics, characterPos[0], characterPos[1], 0, animFrame, 9);
        }
    }

    /**
     * 【分類】描画
     * 【処理概要】メッセージとモバイル管理ID／パスワード入力欄付きのダイアログを描画する。
     */
    private static void drawAccountDialog(Graphics g, int centerX, int centerY, String[] message, String mobileId, String mobilePass) {
        int left   = centerX - 236;
        int top    = centerY - 144;
        int midX   = left + 236;
        UiUtil.fillPanel(g, left, top, 472, 288, UiUtil.panelColor, 1);
        int cy = top + 24;
        int w = Graphics.rgb(255, 255, 255);
        int textColor = Graphics.rgb(0, 51, 153);
        g.setFontSize(0);
        g.setColor(w);
        if (message != null) {
            for (int i = 0; i < message.length; i++) {
                if (message[i] != null) g.drawTextStyled(message[i], centerX, cy + i * 28, 2, 3, textColor);
            }
        }
        // On a 480-high screen top is 96, so this label line is at 96+24+65 = 185, and the ID
        // field starts one font height plus 8 px below it.
        cy += 65;
        g.setFontSize(0);
        g.setColor(w);
        g.drawTextStyled("\u30E2\u30D0\u30A4\u30EB\u7BA1\u7406ID", midX, cy, 2, 3, textColor);
        int inputLeft = midX - 180;
        cy += Graphics.getFontHeight(0) + 8;
        g.setColorRgb(0, 0, 0);
        g.fillRect(inputLeft, cy, 360, 42);
        int inputCenterX = inputLeft + 180;
        cy += 21;
        g.setFontSize(0);
        g.setColor(w);
        if (mobileId != null) g.drawTextStyled(mobileId, inputCenterX, cy, 18, 3, textColor);
        cy += 36;
        g.setFontSize(0);
        g.setColor(w);
        g.drawTextStyled("\u30D1\u30B9\u30EF\u30FC\u30C9", midX, cy, 2, 3, textColor);
        cy += Graphics.getFontHeight(0) + 8;
        g.setColorRgb(0, 0, 0);
        g.fillRect(inputLeft, cy, 360, 42);
        cy += 21;
        g.setFontSize(0);
        g.setColor(w);
        if (mobilePass != null) g.drawTextStyled(mobilePass, inputCenterX, cy, 18, 3, textColor);
    }

    /**
     * 【分類】テクスチャ
     * 【処理概要】各テクスチャを解放し null 化する。
     */
    private static void releaseTextures(BitmapImage[] textures) {
        for (int i = 0; i < textures.length; i++) {
            if (textures[i] != null) {
                textures[i].release();
                textures[i] = null;
            }
        }
    }

    /**
     * 【分類】テクスチャ
     * 【処理概要】ピクセル配列から順にテクスチャを生成する。生成できなければそこで止める。
     */
    private static void loadTextures(BitmapImage[] textures, int[][] pixelSources, int baseIndex) {
        for (int i = 0; i < textures.length; i++) {
            textures[i] = createTexture(pixelSources[baseIndex + i], TEX_WIDTH, TEX_HEIGHT);
            if (textures[i] == null) break;
            textures[i].markDirty();
        }
    }

    /**
     * 【分類】アイテム
     * 【処理概要】受信したアイテム情報を内部配列へコピーする。件数が 5 でなければ false。
     */
    private static boolean loadCharacterStats(ServerClient pkt) {
        boolean success;
        int total = pkt.getItemTotal();
        if (total != 5) {
            success = false;
        } else {
            for (int i = 0; i < 5; i++) {
                Game.itemIds[i] = pkt.getItemId(i);
                Game.itemTypes[i] = pkt.getItemType(i);
                Game.itemPrices[i] = pkt.getItemPrice(i);
                Game.itemLevels[i] = pkt.getItemLevel(i);
                Game.itemNames[i] = pkt.getItemName(i);
                Game.itemRarities[i] = pkt.getItemRarity(i);
                Game.itemCounts[i] = pkt.getItemCount(i);
                Game.itemWeights[i] = pkt.getItemWeight(i);
                Game.itemSlots[i] = pkt.getItemSlot(i);
                int bonus = pkt.getItemBonus(i);
                int weaponType = bonus > 0 ? Item.getWeaponType(bonus) : 0;
                Game.itemWeaponTypes[i] = weaponType;
            }
            success = true;
        }
        return success;
    }

    /**
     * 【分類】入力
     * 【処理概要】アカウント ID／パスワード入力欄のタップ判定。
     */
    private static boolean hitTestDialog(boolean press, int x, int y, int centerX, int centerY, boolean checkId, boolean checkPass) {
        int inputLeft = centerX - 236 + 236 - 180;
        int idTop = Graphics.getFontHeight(0) + (centerY - 144 + 24 + 65) + 8;
        int passTop = idTop + 21 + 36 + Graphics.getFontHeight(0) + 8;
        return (checkId && UiUtil.isTouchInRect(press, x, y, inputLeft, idTop, inputLeft + 360, idTop + 42))
        || (checkPass && UiUtil.isTouchInRect(press, x, y, inputLeft, passTop, inputLeft + 360, passTop + 42));
    }

    /**
     * 【分類】入力
     * 【処理概要】画面中央のボタンのタップ判定。upper が true なら上側、false なら下側の位置。
     */
    private static boolean hitTestButton(boolean press, int x, int y, boolean upper) {
        int w = GameView.getScreenWidth();
        int h = GameView.getScreenHeight();
        float scaleX = w / 800.0F;
        float scaleY = (h - 0) / 480.0F;
        // Takes the smaller of the two scales: at 1280x720 both give 1.6 and 1.5, so 1.5*480 =
        // 720.
        int screenScaled = (int) ((!(scaleX < scaleY) ? scaleY : scaleX) * 480.0F);
        int bx = w / 2 - 64;
        int by = (h - 0) / 2 + 0 - screenScaled / 2 + screenScaled * 300 / 480 + 3 - 22;
        if (upper) {
            by -= 48;
        } else {
            by += 112;
        }
        return UiUtil.isTouchInRect(press, x, y, bx, by, bx + 128, by + 44);
    }

    /** OpenGL の描画結果をピクセル配列として読み出す */
    public static int[] readPixels(GL10 gl, int width, int height) {
        if (gl == null) return null;
        int[] buff = new int[width * height];
        Buffer buffer = IntBuffer.wrap(buff);
        buffer.position(0);
        gl.glReadPixels(0, 0, width, height, 6408, 5121, buffer);
        return buff;
    }

    /** 赤と青を入れ替え、上下反転する */
    public static int[] flipRedBlue(int[] pixels, int width, int height) {
        int[] buff = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int color = pixels[row * width + col];
                buff[(height - row - 1) * width + col] = color & ~0xff00ff | color << 16 & 0xff0000 | color >> 16 & 0xff;
            }
        }
        return buff;
    }

    /** メンテナンス中の案内と終了ボタンを描画し、選ばれたボタンを返す。press が false なら -1 */
    private final int drawQuitDialog(boolean press, int x, int y) {
        if (!press) return -1;
        int screenWidth  = GameView.getScreenWidth();
        int screenHeight = GameView.getScreenHeight();
        graphics.setColorRgb(0, 0, 0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setFontSize(0);
        graphics.setColorRgb(255, 255, 255);
        String[] text = { MAINTENANCE_MSG1, MAINTENANCE_MSG2 };
        String[] labels = { QUIT_BTN_LABEL };
        int[] center = { screenWidth / 2, screenHeight / 2 };
        int buttonsHeight = labels.length * 44 + 16;
        int[] buttonsPos = { screenWidth / 2, screenHeight / 2 + 74 + buttonsHeight / 2 };
        GameScene.player.drawMessage(graphics, center[0], center[1], text, false, 0, false, 0);
        UiUtil.drawChoiceMenu(graphics, buttonsPos[0], buttonsPos[1], 0, labels, 1);
        return UiUtil.hitChoiceList(press, x, y, labels.length, labels, buttonsPos[0], buttonsPos[1]);
    }

    /**
     * 【分類】テクスチャ
     * 【処理概要】ピクセル配列からテクスチャを生成する。配列が null なら null。
     */
    private static BitmapImage createTexture(int[] texData, int width, int height) {
        return texData == null ? null : BitmapImage.fromPixels(texData, width, height);
    }

    /**
     * Sets the branch state 0 takes on its next run.
     */
    public static void setPhase(int value) {
        phase = value;
    }

    /**
     * 髪型一覧を描画して読み出し、髪型選択用のテクスチャを生成する。
     */
    private static void loadTextureAtlas(Graphics graphics) {
        // Returns without touching the tiles when any GL piece is missing; otherwise the old tiles
        // are released before the new capture.
        if (graphics == null) return;
        GlRenderer scene = GameView.getScene();
        if (scene == null) return;
        BufferFactory glu = scene.getContext();
        if (glu == null) return;
        GL10 gl = glu.getGl();
        if (gl == null) return;
        clearPagePanels();
        glu.begin();
        // Same dark clear colour as renderCharacterModel, then bank 0 in the left 320 px and bank
        // 1 in the next 320 px.
        applyClearColor(scene, 0xFF080000);
        setSpriteSet(graphics);
        float offset = centerOffset(64);
        drawCardSlots(glu, graphics, 0, offset);
        drawCardSlots(glu, graphics, 1, offset + 320.0F);
        // (5 + 5) * 64 = 640: one readback covers both rows of five 64x96 tiles side by side.
        int pageWidth = (headTextures.length + bodyTextures.length) * TEX_WIDTH;
        int[] data = flipRedBlue(readPixels(gl, pageWidth, TEX_HEIGHT), pageWidth, TEX_HEIGHT);
        int[][] pixels = new int[headTextures.length + bodyTextures.length][TEX_WIDTH * TEX_HEIGHT];
        // 読み出した横長の画像を 64x96 ごとに切り分ける
        split:
        for (int j = 0; j < pixels.length; j++)
            for (int y = 0; y < TEX_HEIGHT; y++)
                for (int x = 0; x < TEX_WIDTH; x++) {
                    int dstPixelIndex = y * TEX_WIDTH + x;
                    if (dstPixelIndex >= pixels[j].length) { pixels = null; break split; }
                    // Tile j starts j*64 px into each 640-px row: for j = 6, y = 10 and x = 5 the
                    // source index is 640*10 + 384 + 5 = 6789.
                    int srcPixelIndex = pageWidth * y + j * TEX_WIDTH + x;
                    if (srcPixelIndex >= data.length) { pixels = null; break split; }
                    pixels[j][dstPixelIndex] = data[srcPixelIndex];
                }
        // Tiles 0..4 become the head textures and tiles 5..9 the body textures.
        loadTextures(headTextures, pixels, 0);
        loadTextures(bodyTextures, pixels, headTextures.length);
        for (int i = 0; i < pixels.length; i++) pixels[i] = null;
        // Sets the clear colour back to black after the tile arrays are dropped, then hints a
        // collection.
        applyClearColor(scene, 0x0);
        System.gc();
    }

    /**
     * 【分類】描画
     * 【処理概要】キャラクタービューを 2 倍で表示する。
     */
    public static void drawTexture(Graphics g, int cx, int cy) {
        drawScaledTexture(g, cx, cy, cachedView, 2.0F);
    }

    /** 髪型選択パネル描画 */
    private void drawHairSelect(Graphics graphics, int centerX, int centerY, int selectedSlot) {
        // A header panel under the title, then a 340-px content panel with five 92-px columns;
        // hitTestSlot uses the same columns (92 wide, 332 high from the content top), so column i
        // here is hit index i.
        int[] sz = {468, 48};
        int[] footerSize = {472, 62};
        int[] contentSize = {472, 340};
        int[] start = {centerX - sz[0] / 2, centerY - 240};
        int[] boxPos = {centerX - footerSize[0] / 2, start[1] + sz[1]};
        int[] messagePos = {boxPos[0], (boxPos[1] + footerSize[1])};
        String message = new String(HAIR_SELECT_HINT);
        int[] headerPos = {centerX, (boxPos[1] + 18)};
        int[] hairSize = {92, 332};
        int[] imagePos = {messagePos[0] + 2, messagePos[1] + 106};
        int[] boxSize = {80, 92};
        int color = Graphics.rgb(157, 223, 255);
        // Moves the selection outlines one px right when the first column is selected.
        int slotOffset = (selectedSlot == 0) ? 1 : 0;
        UiUtil.drawTitleBar(graphics, start[0], start[1], 468, CREATE_TITLE);
        UiUtil.fillPanel(graphics, boxPos[0] + 4, boxPos[1] + 4, footerSize[0] - 8, footerSize[1] - 8, UiUtil.panelColor);
        UiUtil.drawFrame(graphics, boxPos[0], boxPos[1], footerSize[0], footerSize[1], 1);
        graphics.setColorRgb(0xff, 0xff, 0xff);
        graphics.drawTextStyled(message, headerPos[0], headerPos[1], 2, 3, Graphics.rgb(0, 51, 153));
        UiUtil.fillPanel(graphics, messagePos[0] + 4, messagePos[1] + 4, contentSize[0] - 8, contentSize[1] - 8, UiUtil.panelColor);
        // Shaded stripes go in every other column: i = 0, 1 and 2 at x offsets 0, 184 and 368.
        for (int i = 0; i < 3; i++) {
            graphics.setColor(UiUtil.slotFillColor);
            graphics.fillRect(messagePos[0] + hairSize[0] * 2 * i + 4, messagePos[1], hairSize[0], hairSize[1]);
            graphics.setColor(UiUtil.slotBorderColor);
            graphics.drawRectOutline(messagePos[0] + hairSize[0] * 2 * i + 4, messagePos[1], hairSize[0] + 2, hairSize[1]);
        }
        graphics.setColor(color);
        // The highlight fill and outlines are drawn only while selectionVisible is set.
        if (this.selectionVisible) graphics.fillRect(messagePos[0] + hairSize[0] * selectedSlot + 6, messagePos[1], hairSize[0] - 2, hairSize[1]);
        for (int i = 0; i < 5; i++) {
            graphics.setColor(UiUtil.panelColor);
            graphics.fillRect(imagePos[0] + hairSize[0] * i + 10, imagePos[1], boxSize[0], boxSize[1]);
            graphics.setColor(UiUtil.slotBorderColor);
            graphics.drawRectOutline(imagePos[0] + hairSize[0] * i + 10, imagePos[1], boxSize[0], boxSize[1]);
            // Each 80x92 box starts 10 px into its 92-px column; the image centre is 2 px left of
            // the box centre and 46 px above the box bottom.
            int px = imagePos[0] + hairSize[0] * i + 10 + boxSize[0] / 2 - 2;
            int py = imagePos[1] + boxSize[1] - 46;
            Graphics g = this.graphics;
            int set = this.textureSet;
            if (i >= 0 && i < 5) {
                BitmapImage[] textures;
                // textureSet 0 uses the head tiles and 1 the body tiles; any other value skips the
                // image but keeps the empty box.
                switch (set) {
                    case 0:
                        textures = headTextures;
                        break;
                    case 1:
                        textures = bodyTextures;
                        break;
                    default:
                        continue;
                }
                drawScaledTexture(g, px, py, textures[i], 1.0F);
            }
        }
        graphics.setColorRgb(0x33, 0x00, 0xff);
        if (this.selectionVisible) graphics.drawRectOutline(messagePos[0] + hairSize[0] * selectedSlot + 10 + slotOffset, messagePos[1] + 12, hairSize[0] - 10, hairSize[1] - 16);
        graphics.setColorRgb(0x33, 0xff, 0xff);
        for (int i = 1; i <= 2; i++) {
            if (this.selectionVisible) {
                graphics.drawRectOutline(messagePos[0] + hairSize[0] * selectedSlot + 10 + i * 2 + slotOffset, messagePos[1] + 12 + i * 2, hairSize[0] - 10 - i * 2 * 2, hairSize[1] - 16 - i * 2 * 2);
                graphics.drawRectOutline(messagePos[0] + hairSize[0] * selectedSlot + 10 - i * 2 + slotOffset, messagePos[1] + 12 - i * 2, hairSize[0] - 10 + i * 2 * 2, hairSize[1] - 16 + i * 2 * 2);
            }
        }
        UiUtil.drawFrame(graphics, messagePos[0], messagePos[1], contentSize[0], contentSize[1], 1);
    }

    /**
     * Draws the world selection panel: title, instruction header, red warning box, a scrolling
     * list of world names in 56-px rows with a scroll bar, and a load gauge per row when
     * Game.showCongestion is set. hairCount is used as the highlighted row index, and the
     * highlight shows only while worldChanged is true.
     */
    private void drawCreateCharDialog(Graphics gfx, int x, int y,
            int hairCount, int scrollOffset) {
        int[] _g = { 468, 48 };
        int[] _head = { 472, 66 };
        int[] _text = { 472, 100 };
        int[] _btn = { 472, 236 };
        int[] _rectG = { x - _g[0] / 2, y - 240 };
        int[] _rectHead = { x - _head[0] / 2, _rectG[1] + _g[1] };
        int[] _rectText = { x - _text[0] / 2, _rectHead[1] + _head[1] };
        int[] _rectBtn = { x - _btn[0] / 2, _rectText[1] + _text[1] };
        int[] _pHead = { x, _rectHead[1] + 18 };
        String _sHead = new String("登録するワールドを設定して下さい");
        int[] _pText = { x, _rectText[1] + 18 };
        String[] _a = { "注意！：キャラクター作成後に", "ワールド間の移動はできません。" };
        BitmapImage _imgH = (BitmapImage) ResourceLoader.get(Game.frameSets[0].handle);
        int[] _pItem = { _rectBtn[0] + 16, _rectBtn[1] + 18 };
        int[] _pName = { _rectBtn[0] + 134, _rectBtn[1] + 22 };
        int[] _pBack = { _rectBtn[0] + 190, _rectBtn[1] + 28 };
        int[] _sBack = { 200, 20 };

        UiUtil.drawTitleBar(gfx, _rectG[0], _rectG[1], _g[0], "キャラクター作成");
        UiUtil.fillPanel(gfx, _rectHead[0] + 4, _rectHead[1] + 4, _head[0] - 8, _head[1]
            - 8, UiUtil.panelColor);
        UiUtil.drawFrame(gfx, _rectHead[0], _rectHead[1], _head[0], _head[1], 1);
        gfx.setColorRgb(255, 255, 255);
        gfx.drawTextStyled(_sHead, _pHead[0], _pHead[1], 2, 3, Graphics.rgb(0, 51, 153));
        UiUtil.fillPanel(gfx, _rectText[0] + 4, _rectText[1] + 4, _text[0] - 8, _text[1]
            - 8, UiUtil.noticeColor);
        UiUtil.drawFrame(gfx, _rectText[0], _rectText[1], _text[0], _text[1], 2);
        gfx.setColorRgb(255, 0, 0);
        gfx.drawTextAligned(_a[0], _pText[0], _pText[1], 2);
        gfx.drawTextAligned(_a[1], _pText[0], _pText[1] + 36, 2);
        UiUtil.drawListBackground(gfx, _rectBtn[0], _rectBtn[1] + 6, _btn[0] - 2,
            _btn[1] - 10, UiUtil.panelColor, UiUtil.rowColorEven, UiUtil.rowColorOdd, 56, scrollOffset);
        gfx.setColorArgb(63, 254, 164, 128);
        gfx.setColor(Graphics.rgb(189, 253, 237));
        if (worldChanged)
        {
            // The row is (hairCount - scrollOffset)*56 + 8 px below the list top: index 3 with
            // scroll 1 lands 120 px down.
            gfx.fillRect(_rectBtn[0] + 4, _rectBtn[1] + (hairCount - scrollOffset) * 56 + 8, _btn[0] - 8, 54);
        }

        UiUtil.drawFrame(gfx, _rectBtn[0], _rectBtn[1], _btn[0], _btn[1], 1);
        UiUtil.drawScrollBar(gfx, _rectBtn[0] + 444, _rectBtn[1] + _btn[1] / 2 - 104,
            208, Game.worldCount(), 4, scrollOffset);
        // Names come through Game.worldOrder, so list position scrollOffset+i shows world
        // worldOrder[scrollOffset+i].
        for (int i = 0; i < Game.worldCount(); i++) {
            int _itemIdx = scrollOffset + i;
            int _sItemNum = Game.worldOrder[_itemIdx];
            int _scBack = Graphics.rgb(255, 204, 0);
            int _lcBack = Graphics.rgb(102, 0, 0);
            // The selected row's name gets the highlight colors
            if ((hairCount == _itemIdx) && worldChanged) {
                gfx.setColor(_scBack);
                gfx.drawTextStyled(Game.worldNames[_sItemNum], _pName[0], i * 56 + _pName[1], 2, 3,
                    _lcBack);
            } else {
                gfx.setColor(UiUtil.textColor);
                gfx.drawTextStyled(Game.worldNames[_sItemNum], _pName[0], i * 56 + _pName[1], 2, 3,
                    UiUtil.textOutlineColor);
            }
        }

        if (Game.showCongestion) {
            for (int i = 0; i < Game.worldCount(); i++) {
                gfx.setColorRgb(103, 103, 103);
                gfx.fillRect(_pBack[0], _pBack[1] + i * 56, _sBack[0], _sBack[1]);
                gfx.setColorRgb(51, 51, 51);
                gfx.fillRect(_pBack[0] + 2, _pBack[1] + 2 + i * 56, _sBack[0] - 4, _sBack[1] - 4);
            }

            for (int i = 0; i < Game.worldCount(); i++) {
                int[] _mSize = { _sBack[0] * 20 / 100, _sBack[0] * 40 / 100, _sBack[0] * 60 / 100, _sBack[0] * 80 / 100, _sBack[0] };

                // Load percentage in steps of 20, clamped to the five gauge widths
                int _idx = Game.worldLoad[i] / 20;
                if (_idx < 0)
                    _idx = 0;
                else if (4 < _idx)
                    _idx = 4;
                // A load of 35 gives step 1 and an 80-px bar; 100 gives 5, clamped to 4, the full
                // 200 px.
                int _sBackw = _mSize[_idx];
                // The gauge image is cell Game.loadGaugeFrames[step] of frame set 0, drawn one px
                // taller than the cell.
                Bounds _mInfo = Game.frameSets[0].cellAt(9000, Game.loadGaugeFrames[_idx]);
                gfx.drawImageRegion(_imgH, _pBack[0] + 4, i * 56 + (_pBack[1] + 4), _sBackw, _mInfo.height + 1, _mInfo.srcX, _mInfo.srcY, _mInfo.width, _mInfo.height);
            }
        }
    }

    /**
     * Reads the per-world load list: a count of 0 or less returns false and leaves Game untouched;
     * otherwise it sets Game.worldLoadCount and stores each value clamped to 0..100, so -5 becomes
     * 0 and 130 becomes 100.
     */
    private static boolean loadWorldLoads(ServerClient client)
    {
        boolean _bRet = false;
        int nRet = client.getExtraCount();

        if (nRet <= 0)
        {
            _bRet = false;
        }
        else
        {
            Game.worldLoadCount = nRet;

            for (int i = 0; i < Game.worldLoadCount; i++)
            {
                int _per = client.getExtraId(i);
                if (_per < 0)
                    _per = 0;
                else if (100 < _per)
                    _per = 100;
                Game.worldLoad[i] = _per;
            }
            _bRet = true;
        }

        return _bRet;
    }

    /**
     * Draws the non-member message with three choices, memberChoice highlighted, and returns the
     * hit index or -1; nothing is drawn when touched is false.
     */
    private int showMemberDialog(boolean touched, int touchX, int touchY)
    {
        int _nRet = -1;

        if (touched == true)
        {
            int _screenWidth = GameView.getScreenWidth();
            int _screenHeight = GameView.getScreenHeight();

            String[] _menuTop = { "非会員です。", "ご利用には会員登録が必要です。" };
            String[] _items = { "利用規約を見る", "利用規約に同意して入会", "端末変更の場合" };

            int[] _center = { _screenWidth / 2, _screenHeight / 2 };

            int _h2 = _items.length * 44 + 16;
            int[] _cTop = { _screenWidth / 2, _screenHeight / 2 + 74 + _h2 / 2 };

            GameScene.player.drawMessage(graphics, _center[0], _center[1], _menuTop, false, 0, false, 0);
            UiUtil.drawChoiceMenu(graphics, _cTop[0], _cTop[1], memberChoice, _items, 1);
            _nRet = UiUtil.hitChoiceList(touched, touchX, touchY, _items.length, _items, _cTop[0], _cTop[1]);
        }

        return _nRet;
    }

    private void changeState(int paramInt)
    {
        // Requests are ignored while a transition is active or when the target equals the previous
        // state. State 11 is the only one whose overlay the render thread redraws.
        if ((this.stateChanged != true) && (this.state != paramInt))
        {
            this.stateChanged = true;

            // The new state is applied only at the end of nextScene, so code after this call in
            // the same step still runs under the current state; state 9, for example, calls
            // loadSlotImages after requesting state 11.
            this.nextState = paramInt;

            if (this.nextState == 11)
                GameScreen.overlayOnRenderThread = true;
            else {
                GameScreen.overlayOnRenderThread = false;
            }
        }
    }

    /**
     * Draws backgroundImage at 2x centred on the point; nothing appears until the hair choice has
     * produced it.
     */
    private static void drawFigure(Graphics gfx, int x, int y)
    {
        drawScaledTexture(gfx, x, y, backgroundImage, 2.0F);
    }

    /**
     * Returns true only for a nonzero argument when Game.equipCounts[1..4] and
     * Game.itemCounts[0..4] are all zero or less; 0 always gives false. With 2 and equipCounts[3]
     * = 1 the result is false. State 11 sends a true result to selection step 5.
     */
    private static boolean setFlipMode(int mode)
    {
        if (mode != 0)
        {
            for (int i = 1; i < 5; i++)
            {
                if (0 < Game.equipCounts[i])
                {
                    return false;
                }
            }

            for (int i = 0; i < 5; i++)
            {
                if (0 < Game.itemCounts[i])
                {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Black screen with one message line and one button; both blocks are 60 px tall, so the button
     * sits 30 + 30 = 60 px below the centre.
     */
    private final int showErrorDialog(boolean touched, int touchX,
            int touchY) {
        int _nRet = -1;

        if (touched == true) {
            int _screenWidth = GameView.getScreenWidth();
            int _screenHeight = GameView.getScreenHeight();

            graphics.setColorRgb(0, 0, 0);
            graphics.fillRect(0, 0, _screenWidth, _screenHeight);

            graphics.setFlipMode(0);
            graphics.setColorRgb(255, 255, 255);

            String[] _menuTop = { "通信エラーです。" };
            String[] _items = { "タイトルへ戻る" };

            int[] _center = { _screenWidth / 2, _screenHeight / 2 };

            int _h1 = _menuTop.length * 44 + 16;
            int _h2 = _items.length * 44 + 16;
            int[] _cTop = { _screenWidth / 2,
                    _screenHeight / 2 + _h1 / 2 + _h2 / 2 };

            GameScene.player.drawMessage(graphics, _center[0], _center[1], _menuTop, false, 0, false, 0);
            UiUtil.drawChoiceMenu(graphics, _cTop[0], _cTop[1], 0, _items, 1);

            _nRet = UiUtil.hitChoiceList(touched, touchX, touchY,
                    _items.length, _items, _cTop[0], _cTop[1]);
        }

        return _nRet;
    }

    /**
     * Draws the two-entry create/cancel menu at the screen centre with actionIndex highlighted and
     * returns the hit entry, or -1 when touched is false.
     */
    private int showCreateCharDialog(boolean touched, int touchX,
            int touchY) {
        int _nRet = -1;

        if (touched == true) {
            int _screenWidth = GameView.getScreenWidth();
            int _screenHeight = GameView.getScreenHeight();
            int[] _center = { _screenWidth / 2, _screenHeight / 2 };

            String[] _items = { "あたらしくキャラクターを作る", "キャンセル" };

            UiUtil.drawChoiceMenu(graphics, _center[0], _center[1], actionIndex, _items, 1);
            _nRet = UiUtil.hitChoiceList(touched, touchX, touchY,
                    _items.length, _items, _center[0], _center[1]);
        }

        return _nRet;
    }

    /**
     * Returns -(w/2 - n/2), the negated left edge of an n-wide box centred on the screen: -380 for
     * n = 40 and -368 for n = 64 on an 800-wide screen. The halves are integer divisions, so odd
     * sizes round down.
     */
    private static float centerOffset(int charCount) {
        int _screenWidth = GameView.getScreenWidth();
        int _courseCenter = _screenWidth / 2;
        int _charCenter = charCount / 2;
        int _nCenter = _courseCenter - _charCenter;
        return -_nCenter;
    }

    /**
     * Maps a byte 0..255 to 0..1 as t/255: 128 gives about 0.502 and 255 gives 1; 0 returns 0
     * directly.
     */
    private static float toUnitColor(int t) {
        if (t == 0) {
            return 0.0F;
        }
        return 1.0F / (255.0F / t);
    }

    /**
     * Draws the four-line delete warning in a confirm box with confirmIndex highlighted and
     * returns the hit choice, or -1 when touched is false.
     */
    private int showDeleteConfirmDialog(boolean touched,
            int touchX, int touchY) {
        int _nRet = -1;

        if (touched == true) {
            int _screenWidth = GameView.getScreenWidth();
            int _screenHeight = GameView.getScreenHeight();
            int[] _center = { _screenWidth / 2, _screenHeight / 2 };

            String[] _menuTop = { "本当にこのキャラクターを削除しても", "よろしいですか？",
                    "＊所持アイテムのデータも", "同時に削除されます" };

            GameScene.player.drawConfirmBox(graphics, _center[0], _center[1], _menuTop, confirmIndex, 0, true);
            _nRet = UiUtil.hitTestChoices(touched, touchX, touchY,
                    _menuTop.length, UiUtil.choiceButtons, _center[0],
                    _center[1]);
        }

        return _nRet;
    }

    /**
     * Frees the slot previews, banner, frame, icon and background images; cachedView, the head and
     * body tiles and the two gender previews are not touched here.
     */
    public static void resetState() {
        releaseTextures(cachedImages);
        releaseBannerImage();
        releaseFrameImages();
        releaseIconImages();
        releaseBackgroundImage();
    }

    /**
     * Tests the two halves below the creation header: each is 236x340, the left half returns 0 and
     * the right half 1, otherwise -1. Their centres are (centerX-118, centerY+40) and
     * (centerX+118, centerY+40), exactly where draw places the two gender previews.
     */
    private final int hitTestChoice(boolean touched, int touchX,
            int touchY) {
        int _nRet = -1;

        if (touched == true) {
            int _screenWidth = GameView.getScreenWidth();
            int _screenHeight = GameView.getScreenHeight();
            int[] _center = { _screenWidth / 2, _screenHeight / 2 };
            int _x = _center[0];
            int _y = _center[1];

            int[] _g = { 468, 48 };
            int[] _rectG = { _x - _g[0] / 2, _y - 240 };
            int[] _text = { 472, 62 };
            int[] _sRect1 = { 236, 340 };
            int[] _rectText = { _x - _text[0] / 2, _rectG[1] + _g[1] };
            int[] _rect1 = { _rectText[0], _rectText[1] + _text[1] };
            int[] _rect2 = { _x, _rectText[1] + _text[1] };

            if (UiUtil.isTouchInRect(touched, touchX, touchY, _rect1[0],
                    _rect1[1], _rect1[0] + _sRect1[0], _rect1[1] + _sRect1[1])) {
                _nRet = 0;
            }

            else if (UiUtil.isTouchInRect(touched, touchX, touchY, _rect2[0],
                    _rect2[1], _rect2[0] + _sRect1[0], _rect2[1] + _sRect1[1])) {
                _nRet = 1;
            }

        }

        return _nRet;
    }

    /**
     * Returns the index of the first of five 92-px columns (332 high, starting under the 62-px
     * header) that contains the touch, or -1; these are the columns drawHairSelect draws.
     */
    private static int hitTestSlot(boolean binit, int x, int y) {
        if (binit == true) {
            final int _screenWidth = GameView.getScreenWidth();
            final int _screenHeight = GameView.getScreenHeight();
            final int[] _center = { _screenWidth / 2, _screenHeight / 2 };
            final int _x = _center[0];
            final int _y = _center[1];
            final int[] _g = { 468, 48 };
            final int[] _text = { 472, 62 };
            final int[] _btn = { 472, 340 };
            final int[] _rectG = { _x - _g[0] / 2, _y - 240 };
            final int[] _rectText = { _x - _text[0] / 2, _rectG[1] + _g[1] };
            final int[] _t1 = { _rectText[0], _rectText[1] + _text[1] };
            final int[] _sRect1 = { 92, 332 };
            final int[] _t2 = { _t1[0] + 2, _t1[1] + 106 };
            final int[] _aaa = { 80, 92 };
            final int _top = _t1[1];
            final int _bottom = _top + _sRect1[1];

            for (int i = 0; i < 5; i++) {
                int _left = _t1[0] + _sRect1[0] * i;
                int _right = _left + _sRect1[0];
                if (UiUtil.isTouchInRect(binit, x, y, _left, _top, _right, _bottom)) {
                    return i;
                }
            }

        }

        return -1;
    }

    /**
     * Resets the graphics and UiUtil state and redraws the background at Game.baseX, Game.baseY,
     * all while holding the view lock that draw also takes.
     */
    private void reloadView() {
        GameView.acquireLock();
        graphics.reset();
        UiUtil.resetState();
        UiUtil.drawBackground(graphics, Game.baseX, Game.baseY);
        GameView.releaseLock();
    }

    /**
     * Runs in state 21 after the second key exchange: prepares the storage files, loads settings
     * and the profile, registers the title image and then picks the download path. Both outcomes
     * lead to state 6, directly or through state 22.
     */
    private void initGame() {
        // Make sure every scratchpad file exists with its expected size
        for (int i = 0; i < Game.scratchpadSizes.length; i++)
        {
            String _fname = "scratchpad" + "/" + i;
            boolean _b = Game.scratchpadFlags[i];
            byte[] _d = GameView.readFile(_fname, _b);
            // A missing file, or one of the wrong length, is replaced by a zero-filled buffer of
            // the expected size, discarding whatever it held.
            if ((_d == null) || (_d.length != Game.scratchpadSizes[i]))
            {
                byte[] _sdBuf = new byte[Game.scratchpadSizes[i]];
                GameView.saveFile(_fname, _sdBuf, _b);
            }
        }

        TowerScratchpad.getInstance().load();

        // Launch mode 0 reinitialises both save and option data, mode 2 only the option data;
        // other values keep both.
        int _gameType = Game.launchMode();

        if (_gameType == 0)
        {
            Game.initSaveData();

            Game.initOptionData();
        }
        else if (_gameType == 2)
        {
            Game.initOptionData();
        }

        // Options 16 and 17 are stored in steps of 20 px: a value of 3 gives an offset of 60.
        int _ghhX = Game.option(16) * 20;
        int _ghhY = Game.option(17) * 20;
        Game.setOffsetX(_ghhX);
        Game.setOffsetY(_ghhY);

        if (!Game.hasProfile()) {
            Game.createProfile();
            Game.saveProfile();
        }

        Game.optionFlag = (Game.option(0) == 0 ? 0 : 1);

        byte[] _dee = GameView.loadRawResource("title.bmp",
                false);
        this.imageHandle = ResourceLoader
                .register(4, BitmapImage.fromBytes(_dee), 0);

        boolean _succ = Storage.isAvailable();
        int _loadStatus = Game.option(15);
        // Setting 0, or setting 2 with no Storage, takes the state 22 path with slot 0 and, in the
        // second case, loadFailed set; any other setting picks resource mode 1 for setting 2 and 0
        // otherwise, then goes to state 6.
        if ((_loadStatus == 0) || ((_loadStatus == 2) && (!_succ)))
        {
            this.selectedSlot = 0;

            if ((_loadStatus == 2) && (!_succ)) {
                this.loadFailed = true;
            }

            changeState(22);
        }
        else
        {
            if (_loadStatus == 2) {
                Game.resources.setMode(1);
            } else {
                Game.resources.setMode(0);
            }

            changeState(6);
        }
    }

    /**
     * Logs in and routes on the reply; runs on each state-3 step once connectState is positive.
     * Every failure path changes state without writing to Game; on success it stores the access
     * level and account state, reads the download list once per session and moves to state 31.
     */
    private void loadSaveData() {

        if (connectState > 0) {
            ServerClient _ServClient = ServerClient.getInstance();
            String _uid = Game.userId(0);
            int _gameType = Game.getServerIndex();
            final String _uri = SyncWorker.buildUrl() + GameView.decodeString(endpointPath);
            byte[] _u = new byte[] { 48 };
            String _gst;
            byte[] _zero = new byte[] { 49 };
            byte[] _segs = new byte[] { 117, 105, 100, 61 };
            byte[] _uniq = new byte[] { 101, 99, 104, 111, 61 };
            byte[] _model = new byte[] { 109, 111, 100, 101, 108, 61 };
            // For server types other than 0, 5 and 6 with no stored user id (the id equals decoded
            // _u), a device id built from clientId is sent; types 0, 5 and 6 send the subscriber
            // key in that case instead.
            if ((_gameType != 0) && (_gameType != 5) && (_gameType != 6)) {
                if (_uid.compareTo(GameView.decodeString(_u)) != 0) {
                    _ServClient.setLoginUrl(_uri);
                    _gst = GameView.decodeString(_segs) + _uid;
                } else {
                    // 0x2000000 | (clientId & 0xFFFFFF): with 12200 this is 33554432 + 12200 =
                    // 33566632.
                    int _did = 0x2000000 | clientId & 0xFFFFFF;
                    _ServClient.setLoginUrl(_uri);
                    _gst = GameView.decodeString(_segs) + Integer.toString(_did) + GameView.decodeString(GameView.marker)
                            + GameView.decodeString(_uniq) + GameView.decodeString(_zero);
                }

            } else if (_uid.compareTo(GameView.decodeString(_u)) != 0) {
                _ServClient.setLoginUrl(_uri);
                _gst = GameView.decodeString(_segs) + _uid;
            } else {
                _ServClient.setLoginUrl(_uri);
                _gst = GameView.decodeString(_segs) + GameView.getSubscriberKey();
            }

            // Every variant ends with the decoded marker, the decoded _model key and the device
            // model from Build.MODEL.
            String _dId = Build.MODEL;
            _gst += GameView.decodeString(GameView.marker)
                + GameView.decodeString(_model) + _dId;

            // Every failure path ends in a state change without touching Game, so nothing from a
            // partial reply is kept. A nonzero post result or a nonpositive status goes to state 14.
            int _sId = _ServClient.loadProfile(_gst);
            if (_sId != 0) {
                changeState(14);
            }

            else {
                _sId = _ServClient.status();
                if (_sId <= 0) {
                    changeState(14);
                }

                else {
                    int _ap = _ServClient.accessLevel();

                    // Access is refused only when both the carrier check and Game.isAccessAllowed
                    // fail; the time is kept so state 25 can close the app after 10000 ms.
                    if ((!isSupportedCarrier()) && (!Game.isAccessAllowed(_ap | 0))) {
                        this.lastRetryTime = System.currentTimeMillis();
                        changeState(25);
                    }
                    else {
                        int _stage = _ServClient.stage();

                        // Stage 0 goes to the dialog drawn by drawQuitDialog (state 4); a second
                        // status other than 1 goes to the non-member dialog (state 5).
                        if (_stage == 0) {
                            changeState(4);
                        }

                        else {
                            _sId = _ServClient.status();

                            if (_sId != 1) {
                                changeState(5);
                            }

                            else {
                                Game.accessLevel = _ap;
                                Game.accountState = _ServClient.accountState();

                                // The download list is read only once per session. Once Game.downloaded is
                                // set, later logins reuse the arrays sized here.
                                if (!Game.downloaded) {
                                    Game.downloadCount = _ServClient.getTreasureCount();
                                    // The arrays are sized from this reply, so later reads of the
                                    // Game.download arrays must stay below Game.downloadCount.
                                    Game.downloadIds = new int[Game.downloadCount];
                                    Game.downloadLevels = new int[Game.downloadCount];
                                    Game.downloadTypes = new int[Game.downloadCount];

                                    for (int i = 0; i < Game.downloadCount; i++) {
                                        Game.downloadIds[i] = _ServClient.getTreasureId(i);
                                        Game.downloadLevels[i] = _ServClient.getTreasureLevel(i);
                                        Game.downloadTypes[i] = _ServClient.getTreasureWeight(i);
                                    }
                                }

                                changeState(31);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Black screen with the two cancelled-connection lines and one button 104 px below the centre;
     * returns the hit entry, or -1 when touched is false.
     */
    private int showConnectionError(boolean touched, int touchX, int touchY)
    {
        int _nRet = -1;

        if (touched == true)
        {
            int _screenWidth = GameView.getScreenWidth();
            int _screenHeight = GameView.getScreenHeight();

            this.graphics.setColorRgb(0, 0, 0);
            this.graphics.fillRect(0, 0, _screenWidth, _screenHeight);

            this.graphics.setFlipMode(0);
            this.graphics.setColorRgb(255, 255, 255);

            String[] _menuTop = { "サーバーとの接続が", "キャンセルされました" };
            String[] _items = { "終了する" };

            int[] _center = { _screenWidth / 2, _screenHeight / 2 };
            int[] _cTop = { _screenWidth / 2, _screenHeight / 2 + 74 + 30 };

            GameScene.player.drawMessage(this.graphics,
                _center[0], _center[1],
                _menuTop, 3, false, 0,
                false, 1);

            UiUtil.drawChoiceMenu(this.graphics, _cTop[0], _cTop[1], 0, _items, 1);

            _nRet = UiUtil.hitChoiceList(touched, touchX, touchY, _items.length, _items, _cTop[0], _cTop[1]);
        }

        return _nRet;
    }

    /**
     * Brings local data up to date with the download list; if that already ran this session it
     * goes straight to state 7. Type 1 entries are fetched when Game.resources reports them stale
     * and are stored together at the end; type 2 entries are scratchpad pages, invalidated against
     * their version and fetched only when the page cannot be opened. Other types are ignored; a
     * failed fetch goes to state 14 and a failed store to state 20.
     */
    private void downloadData()
    {
        if (Game.downloaded)
        {
            changeState(7);
        }
        else
        {
            HttpUploader _httpRequest = new HttpUploader();

            String _URL = SyncWorker.buildUrl();
            _URL += GameView.decodeString(SyncWorker.downloaderTag);
            byte[] _arr = new byte[] { 46, 99, 103, 105 };
            _URL += GameView.decodeString(_arr);
            _httpRequest.setUrl(_URL);

            int _dataSize = Game.downloadCount;
            int[] _infoRefid = new int[_dataSize];
            int[] _infoStar = new int[_dataSize];
            int[] _infoHelper = new int[_dataSize];
            byte[][][] _infoData = new byte[_dataSize][][];

            // k counts the type 1 entries actually fetched; the _info arrays are filled from index
            // 0 up, and storeFrames gets k as the number of entries to use.
            int k = 0;

            for (int j = 0; j < _dataSize; j++)
            {
                int _refId = Game.downloadIds[j];
                int _refLv = Game.downloadLevels[j];
                int _dataType = Game.downloadTypes[j];
                if (_dataType == 1)
                {
                    if (Game.resources.isStale(_refId, _refLv)) {
                        byte[][][] _buf = new byte[1][][];

                        int _gameID = SyncWorker.receiveBlocks(_httpRequest, _refId, _buf);

                        if (_gameID < 0) {
                            changeState(14);
                            return;
                        }

                        _infoHelper[k] = _gameID;
                        _infoData[k] = _buf[0];
                        _infoRefid[k] = _refId;
                        _infoStar[k] = _refLv;
                        if (_infoHelper[j] < 0) {
                            changeState(14);
                            return;
                        }

                        k++;
                    }
                }
                else if (_dataType == 2)
                {
                    TowerScratchpad _tsPad = TowerScratchpad
                        .getInstance();

                    // One-element arrays let the list-taking scratchpad calls handle a single
                    // page.
                    int[] _pageIds = { _refId };
                    int[] _pageVersions = { _refLv };
                    _tsPad.invalidatePages(_pageIds, _pageVersions);

                    DataInputStream _src = _tsPad.openPage(_refId);
                    if (_src == null) {
                        byte[][][] _blocks = new byte[1][][];

                        int _retCode = SyncWorker.receiveBlocks(_httpRequest, _refId, _blocks);

                        if (_retCode < 0)
                        {
                            changeState(14);
                            return;
                        }

                        // Only the first block received for the page is stored, with its length as
                        // the page size.
                        byte[][] _pageData = { _blocks[0][0] };
                        int[] _pageSizes = { _blocks[0][0].length };
                        _tsPad.storePages(_pageIds.length, _pageIds, _pageData, _pageSizes, _pageVersions);
                    }
                    else
                    {
                        // An existing page is opened only to test that it exists and is closed at
                        // once.
                        _tsPad.closePage(_src);
                    }
                }
            }

            // With nothing fetched (k = 0) storeFrames is not called and the download still counts
            // as done.
            if ((0 < k) && (!Game.resources.storeFrames(_infoRefid, _infoStar, _infoHelper, k, _infoData)))
            {
                changeState(20);
            }
            else {
                Game.downloaded = true;

                changeState(7);
            }
        }
    }

    /**
     * Draws the three-entry slot purchase menu 82 px below the centre (-170+74+52+52+74) with
     * purchaseSelected highlighted and returns the hit entry; purchase step 3 reads 0 as buy, 1 as
     * the member page prompt and 2 as leave.
     */
    private int handleMenuButtons(boolean active, int priority, int zOrder) {
        int width = GameView.getScreenWidth();
        int height = GameView.getScreenHeight();
        int[] center = {width / 2, height / 2};
        int buttonY = center[1] - 170 + 74 + 52 + 52 + 74;
        String[] labels = {"", "",
                ""};
        UiUtil.drawChoiceMenu(graphics, center[0], buttonY, purchaseSelected, labels, 1);
        return UiUtil.hitChoiceList(active, priority, zOrder, labels.length, labels, center[0], buttonY);
    }

    /**
     * Rebuilds the card previews: the old ones are freed, then each slot with a non-negative
     * Game.slotIds entry is rendered from its slotSrcX, slotSrcY, slotWidth and slotHeight values,
     * which fill the job, race, palette and weapon arguments. Slots with a negative id keep a null
     * image.
     */
    private void loadSlotImages() {
        imageLoadStep = 0;
        Graphics graphics = this.graphics;
        releaseTextures(cachedImages);
        for (int i = 0; i < 5; i++) {
            // a negative id marks an empty slot
            if (Game.slotIds[i] >= 0) {
                int srcX = Game.slotSrcX[i];
                int srcY = Game.slotSrcY[i];
                int width = Game.slotWidth[i];
                int height = Game.slotHeight[i];
                cachedImages[i] = renderCharacterModel(graphics, 0, srcX, srcY, width, height);
            }
        }
        System.gc();
    }

    /**
     * Draws a three-line confirm box with shortageChoice highlighted and returns the hit choice;
     * purchase step 4 treats 0 as going to the member page and 1 as returning to the menu.
     */
    private int handleMemberPageConfirm(boolean active, int priority, int zOrder) {
        int width = GameView.getScreenWidth();
        int height = GameView.getScreenHeight();
        int[] center = {width / 2, height / 2};
        String[] lines = new String[]{"\u30a2\u30d7\u30ea\u3092\u7d42\u4e86\u3057", "",
                "\u4f1a\u54e1\u30da\u30fc\u30b8\u3078\u884c\u304d\u307e\u3059\u304b\uff1f"};
        GameScene.player.drawConfirmBox(graphics, center[0], center[1], lines, shortageChoice, 0, true);
        return UiUtil.hitTestChoices(active, priority, zOrder,
                lines.length, UiUtil.choiceButtons, center[0], center[1]);
    }

    /**
     * Starts a game session for selectedSlot and waits for the worker's answer. On the entry step
     * it connects and creates a worker if needed, sends the entry URL and one 16-byte block; later
     * steps read syncResult, which nextScene copies from the worker under its lock.
     */
    private void updateSync() {
        MenuButtons.setLabels(UiUtil.noLabel, UiUtil.noLabel);
        MessageBox.clear();
        if (justEntered) {
            SyncWorker.clientId = -1;
            if (!Game.isConnected()) {
                Game.connect();
            }
            if (!Game.hasWorker()) {
                Game.createWorker();
            }
            worker = Game.getWorker();
            ServerClient server = ServerClient.getInstance();
            int count = server.getItemLevel(selectedSlot);
            int option = server.getItemValue(selectedSlot);
            String url = SyncWorker.buildEntryUrl(count, option);
            // the slot number goes into the top bits of the id
            int userId = Game.baseId | selectedSlot << 28;
            // The cast keeps the low 32 bits of the current millisecond time; the same value goes
            // into the block and is copied to serverVersion on success.
            worker.slotIndex = (int) (System.currentTimeMillis() & ~0L);
            int timestamp = worker.slotIndex;
            syncResult = 0;
            worker.setSlotId(-1);
            worker.setCount(count);
            worker.setOption(option);
            worker.sendString(url);
            // Four big-endian ints (id, time, option, 0) make up the 16-byte block passed to
            // addBlock.
            ByteArrayOutputStream stream = new ByteArrayOutputStream(16);
            try {
                DataOutputStream out = new DataOutputStream(stream);
                out.writeInt(userId);
                out.writeInt(timestamp);
                out.writeInt(option);
                out.writeInt(0);
            } catch (Exception ignored) {}
            byte[] data = stream.toByteArray();
            worker.addBlock(221201, data, data.length);
            stream.reset();
        }
        // Success starts the game and sets delayReady, after which every nextScene returns 10000;
        // code 2 goes to state 18, a UI cancel records pendingState, and an aborted worker
        // disconnects and goes to state 14. With none of these the step simply waits.
        if (syncResult == 1) {
            worker.serverVersion = worker.slotIndex;
            // Same id as sent on entry: slot 2 ORs 0x20000000 into Game.baseId.
            int userId = Game.baseId | selectedSlot << 28;
            worker.setSlotId(userId);
            if (Game.autoSmoothing && Game.isSpecialId(userId)) {
                Config.smoothing = true;
            }
            if (Game.isSpecialId(userId)) {
                Game.specialMode = true;
            } else {
                Game.specialMode = false;
            }
            Game.startGame();
            delayReady = true;
            delayResult = 10000;
        } else if (syncResult == 2) {
            changeState(18);
        } else if (worker.ui.cancelled) {
            worker.ui.cancelled = false;
            cancelRequested = true;
            pendingState = returnState;
        } else if (worker.isAborted()) {
            Game.disconnect();
            changeState(14);
        }
    }

    /**
     * With active false it returns -1 without drawing; otherwise it draws the GIF save failure
     * message and a single button at h/2 + 199 and returns the hit entry.
     */
    private final int handleGifSaveError(boolean active, int priority, int zOrder) {
        int result;
        if (!active) {
            result = -1;
        } else {
            int width = GameView.getScreenWidth();
            int height = GameView.getScreenHeight();
            String[] msgLines = {"",
                    "GIF\u30d5\u30a1\u30a4\u30eb\u4fdd\u5b58\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002",
                    "\u30a2\u30d7\u30ea\u3092\u7d42\u4e86\u3057\u307e\u3059\u3002", "",
                    "\u3053\u306e\u30b2\u30fc\u30e0\u3067\u904a\u3076\u305f\u3081\u306b\u306f",
                    "GIF\u30d5\u30a1\u30a4\u30eb\u306e\u4fdd\u5b58\u304c\u5fc5\u8981\u3067\u3059\u3002",
                    "\u6050\u308c\u5165\u308a\u307e\u3059\u304c\u3001\u518d\u5ea6\u304a\u8a66\u3057\u304f\u3060\u3055\u3044\u3002",
                    ""};
            String[] lines = {""};
            int[] messagePos = {width / 2, height / 2 - 30};
            int[] buttonPos = {width / 2, height / 2 - 15 + 184 + 30};
            GameScene.player.drawMessage(graphics, messagePos[0], messagePos[1], msgLines, false, 0, false, 0);
            UiUtil.drawChoiceMenu(graphics, buttonPos[0], buttonPos[1], 0, lines, 0);
            result = UiUtil.hitChoiceList(active, priority, zOrder, lines.length, lines, buttonPos[0], buttonPos[1]);
        }
        return result;
    }

    private static void releaseBannerImage() {
        if (bannerImage != null) {
            bannerImage.release();
            bannerImage = null;
        }
    }

    /**
     * Same layout as handleGifSaveError, with the load failure message and the button at h/2 +
     * 184.
     */
    private int handleGifLoadError(boolean active, int priority, int zOrder) {
        int result;
        if (!active) {
            result = -1;
        } else {
            int width = GameView.getScreenWidth();
            int height = GameView.getScreenHeight();
            String[] msgLines = {"",
                    "GIF\u30d5\u30a1\u30a4\u30eb\u8aad\u8fbc\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002",
                    "\u30a2\u30d7\u30ea\u3092\u7d42\u4e86\u3057\u307e\u3059\u3002", "",
                    "\u3053\u306e\u30b2\u30fc\u30e0\u3067\u904a\u3076\u305f\u3081\u306b\u306f",
                    "GIF\u30d5\u30a1\u30a4\u30eb\u306e\u4fdd\u5b58\u304c\u5fc5\u8981\u3067\u3059\u3002",
                    "\u6050\u308c\u5165\u308a\u307e\u3059\u304c\u3001\u518d\u5ea6\u304a\u8a66\u3057\u304f\u3060\u3055\u3044\u3002",
                    ""};
            String[] lines = {""};
            int[] messagePos = {width / 2, height / 2 - 30};
            int[] buttonPos = {width / 2, height / 2 - 30 + 184 + 30};
            GameScene.player.drawMessage(graphics, messagePos[0], messagePos[1], msgLines, false, 0, false, 0);
            UiUtil.drawChoiceMenu(graphics, buttonPos[0], buttonPos[1], 0, lines, 0);
            result = UiUtil.hitChoiceList(active, priority, zOrder, lines.length, lines, buttonPos[0], buttonPos[1]);
        }
        return result;
    }

    private static void releaseFrameImages() {
        if (frameImage != null) {
            frameImage.release();
            frameImage = null;
        }
        if (frameShadowImage != null) {
            frameShadowImage.release();
            frameShadowImage = null;
        }
    }

    private static void releaseBackgroundImage() {
        if (backgroundImage != null) {
            backgroundImage.release();
            backgroundImage = null;
        }
    }

    private static void releaseIconImages() {
        releaseTextures(iconImages);
        releaseTextures(iconMaskImages);
    }

    /**
     * A null subscriber key fails and the target operator passes; otherwise characters 4 to 6 of
     * the key must equal one of the decoded codes from Game.defaultCodes, or from Game.altCodes
     * when Game.useAltCodes is set. Keys shorter than 7 characters fail.
     */
    private static boolean isSupportedCarrier() {
        String key = GameView.getSubscriberKey();
        boolean supported;
        if (key == null) {
            supported = false;
        } else if (GameView.isTargetOperator()) {
            supported = true;
        } else {
            if (key.length() >= 7) {
                String code = key.substring(4, 7);
                byte[][] codes;
                if (!Game.useAltCodes) {
                    codes = Game.defaultCodes;
                } else {
                    codes = Game.altCodes;
                }
                for (int i = 0; i < codes.length; i++) {
                    if (GameView.decodeString(codes[i]).compareTo(code) == 0) {
                        return true;
                    }
                }
                return false;
            }
            supported = false;
        }
        return supported;
    }

    /**
     * Runs in state 27: on the entry step it clears the old notice and requests a new one, going
     * to state 14 on failure; on later steps a tap anywhere returns to state 0 when a notice
     * exists and closes the app when none does.
     */
    private void updateNotice() {
        if (stateFrames == 0) {
            hasNotice = false;
            noticeTitle = null;
            noticeBody = null;
            ServerClient server = ServerClient.getInstance();
            Game.setLoading(0);
            Game.showLoading();
            server.setPurchaseUrl(SyncWorker.buildUrl() + GameView.decodeString(noticePath));
            if (server.fetchNotice(GameView.getSubscriberKey()) != 0) {
                changeState(14);
            } else {
                // Only notice type 1 counts; any other type leaves title and body null and the
                // notice screen empty.
                if (server.getNoticeType() == 1) {
                    hasNotice = true;
                }
                if (hasNotice) {
                    noticeTitle = server.getNoticeTitle();
                    noticeBody = server.getNoticeBody();
                }
            }
        } else {
            ObjectFlags input = this.input;
            boolean active = input.active;
            int priority = input.priority;
            int zOrder = input.zOrder;
            int w = GameView.getScreenWidth();
            int h = GameView.getScreenHeight();
            if (hasNotice) {
                if (UiUtil.isTouchInRect(active, priority, zOrder, 0, 0, w, h)) {
                    changeState(0);
                }
            } else if (UiUtil.isTouchInRect(active, priority, zOrder, 0, 0, w, h)) {
                AppRoot.finishApp();
            }
        }
    }

    /**
     * Runs the account change form of state 28 by inputStep: a tap on a field opens the text input
     * for it, step 3 sends both values, and step 4 waits for a tap that returns to state 0 on
     * success or closes the app on failure.
     */
    private void updateAccountChange() {
        ObjectFlags input = this.input;
        boolean active = input.active;
        int priority = input.priority;
        int zOrder = input.zOrder;
        int w = GameView.getScreenWidth();
        int h = GameView.getScreenHeight();
        if (inputStep == 0) {
            if (hitTestDialog(active, priority, zOrder, w / 2, h / 2, true, false)) {
                Game.playSound(1);
                // The text input opens with the current value; inputStep 1 then waits for its
                // result.
                display.startLoading(firstInput);
                inputStep = 1;
            } else if (hitTestDialog(active, priority, zOrder, w / 2, h / 2, false, true)) {
                Game.playSound(1);
                display.startLoading(secondInput);
                inputStep = 2;
            } else if (MenuButtons.hitTestButton(active, priority, zOrder, 0, 0)) {
                changeState(5);
            } else if (MenuButtons.hitTestButton(active, priority, zOrder, 1, 0) && firstInput != null && secondInput != null) {
                inputStep = 3;
            }
        } else if (inputStep == 1) {
            // A pending state of 2 stores the entered text cut by fitTextToWidth(32), 0 returns to
            // the form without storing, and any other value keeps waiting.
            int result = GameView.getPendingState();
            if (result == 2) {
                Game.playSound(1);
                firstInput = GameView.fitTextToWidth(32);
                inputStep = 0;
            } else if (result == 0) {
                Game.playSound(3);
                inputStep = 0;
            }
        } else if (inputStep == 2) {
            int result = GameView.getPendingState();
            if (result == 2) {
                Game.playSound(1);
                secondInput = GameView.fitTextToWidth(32);
                inputStep = 0;
            } else if (result == 0) {
                Game.playSound(3);
                inputStep = 0;
            }
        } else if (inputStep == 3) {
            ServerClient server = ServerClient.getInstance();
            Game.setLoading(0);
            Game.showLoading();
            server.setRewardUrl(SyncWorker.buildUrl() + GameView.decodeString(accountChangePath));
            if (server.sendCredentials(GameView.getSubscriberKey(), firstInput, secondInput) != 0) {
                changeState(14);
            } else {
                // A credit amount of 1 is recorded as changeResult 1, anything else as 0, for step
                // 4 to report.
                if (server.getCreditAmount() == 1) {
                    changeResult = 1;
                } else {
                    changeResult = 0;
                }
                inputStep = 4;
            }
        } else if (inputStep == 4) {
            if (changeResult == 1) {
                if (UiUtil.isTouchInRect(active, priority, zOrder, 0, 0, w, h)) {
                    changeState(0);
                }
            } else if (UiUtil.isTouchInRect(active, priority, zOrder, 0, 0, w, h)) {
                AppRoot.finishApp();
            }
        }
    }

    /**
     * Mirrors inputStep: the form while editing, a wait message while sending and a result message
     * after. The right button gets a label only when both values are present, the same condition
     * updateAccountChange uses for sending.
     */
    private void drawAccountChange() {
        int w = GameView.getScreenWidth();
        int h = GameView.getScreenHeight();
        int centerX = w / 2;
        int centerY = h / 2;
        if (inputStep == 0) {
            if (firstInput != null && secondInput != null) {
                MenuButtons.setLabels("", "");
            } else {
                MenuButtons.setLabels("", UiUtil.noLabel);
            }
            String[] prompt = {"\u5909\u66f4\u306b\u5fc5\u8981\u306a\u60c5\u5831\u3092\u5165\u529b\u3057\u3066\u304f\u3060\u3055\u3044\u3002"};
            drawAccountDialog(graphics, centerX, centerY, prompt, firstInput, secondInput);
        } else if (inputStep == 1) {
            MenuButtons.setLabels(UiUtil.noLabel, UiUtil.noLabel);
            String[] prompt = {"\u5909\u66f4\u306b\u5fc5\u8981\u306a\u60c5\u5831\u3092\u5165\u529b\u3057\u3066\u304f\u3060\u3055\u3044\u3002"};
            drawAccountDialog(graphics, centerX, centerY, prompt, firstInput, secondInput);
        } else if (inputStep == 2) {
            MenuButtons.setLabels(UiUtil.noLabel, UiUtil.noLabel);
            String[] prompt = {"\u5909\u66f4\u306b\u5fc5\u8981\u306a\u60c5\u5831\u3092\u5165\u529b\u3057\u3066\u304f\u3060\u3055\u3044\u3002"};
            drawAccountDialog(graphics, centerX, centerY, prompt, firstInput, secondInput);
        } else if (inputStep == 3) {
            MenuButtons.setLabels(UiUtil.noLabel, UiUtil.noLabel);
            String[] waitMsg = {"", "\u3057\u3070\u3089\u304f\u304a\u5f85\u3061\u304f\u3060\u3055\u3044"};
            GameScene.player.drawMessage(graphics, centerX, centerY, waitMsg, 3, false, 0, false, 0);
        } else if (inputStep == 4) {
            MenuButtons.setLabels(UiUtil.noLabel, UiUtil.noLabel);
            if (changeResult == 1) {
                String[] msgLines = {"\u5909\u66f4\u304c\u5b8c\u4e86\u3057\u307e\u3057\u305f\u3002"};
                GameScene.player.drawMessage(graphics, centerX, centerY, msgLines, 3, false, 0, false, 0);
            } else {
                String[] msgLines = {"\u5909\u66f4\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002",
                        "\u7aef\u672b\u306e\u901a\u4fe1\u72b6\u614b\u3084\u3001\u5165\u529b\u60c5\u5831\u3092",
                        "\u518d\u5ea6\u3054\u78ba\u8a8d\u304f\u3060\u3055\u3044\u3002",
                        "\u30a2\u30d7\u30ea\u3092\u7d42\u4e86\u3057\u307e\u3059\u3002"};
                GameScene.player.drawMessage(graphics, centerX, centerY, msgLines, false, 0, false, 0);
            }
        }
        MenuButtons.drawButtons(graphics, 0);
    }

    /**
     * Runs in state 29: on the entry step it requests a token; failure goes to state 14, and flag
     * 1 opens the member site chosen by memberSiteType with the token appended and closes the app.
     * Otherwise a later tap anywhere closes the app.
     */
    private void updateMemberPage() {
        if (stateFrames == 0) {
            ServerClient server = ServerClient.getInstance();
            Game.setLoading(0);
            Game.showLoading();
            server.setMailUrl(SyncWorker.buildUrl() + GameView.decodeString(memberPagePath));
            if (server.fetchStatus(GameView.getSubscriberKey()) != 0) {
                changeState(14);
            } else if (server.getStatusFlag() == 1) {
                String token = server.getStatusText();
                String url;
                if (memberSiteType == 0) {
                    url = GameView.decodeString(Game.memberSiteUrl) + GameView.decodeString(new byte[]{}) + token;
                } else if (memberSiteType == 1) {
                    url = GameView.decodeString(Game.memberSiteUrlSecond) + GameView.decodeString(new byte[]{}) + token;
                } else if (memberSiteType == 2) {
                    url = GameView.decodeString(Game.memberSiteUrlThird) + GameView.decodeString(new byte[]{}) + token;
                } else {
                    url = null;
                }
                if (url != null) {
                    AppRoot.openUrl(url);
                    AppRoot.finishApp();
                }
            }
        } else {
            ObjectFlags input = this.input;
            if (UiUtil.isTouchInRect(input.active, input.priority, input.zOrder, 0, 0, GameView.getScreenWidth(), GameView.getScreenHeight())) {
                AppRoot.finishApp();
            }
        }
    }

    // runs one step of the screen's state machine and returns the wait before the next step
    @Override
    public final int nextScene() {
        // Copies this frame's touch state into the shared input object: hidden carries the held
        // flag, active the release, solid the primary flag, and priority and zOrder the x and y;
        // every state below and draw read these fields.
        this.input.locked = GameView.isPrimaryTouchDown();
        this.input.hidden = GameView.isPrimaryTouchHeld();
        this.input.solid = GameView.isPrimaryFlag();
        this.input.active = GameView.isFirstKeyReleased();
        this.input.priority = GameView.getPrimaryTouchX();
        this.input.zOrder = GameView.getPrimaryTouchY();
        if (worker != null) {
            // The worker's result fields are read and cleared under its write lock, so each result
            // is consumed once; code 0 is success and also stores the value in
            // SyncWorker.clientId.
            worker.acquireWriteLock();
            if (worker.ui.syncPending) {
                int code = worker.ui.syncCode;
                int value = worker.ui.syncValue;
                SyncWorker.connected = worker.ui.syncClientId;
                if (code == 0) {
                    SyncWorker.clientId = value;
                    syncResult = 1;
                } else {
                    syncResult = 2;
                }
                worker.ui.syncPending = false;
            }
            worker.releaseWriteLock();
        }
        switch (state) {
            // Entry point after init: phase 0 clears the save state and starts the version check,
            // 1 goes to the member site flow, 2 opens Game.urlIndex and quits; with any other
            // phase the state repeats each step.
            case 0: {
                Game.resetSession();
                if (phase == 0) {
                    Game.clearSaveState();
                }
                Game.refreshInventory();
                if (phase == 0) {
                    changeState(1);
                } else if (phase == 1) {
                    memberSiteType = 2;
                    changeState(29);
                } else if (phase == 2) {
                    AppRoot.openUrl(GameView.decodeString(Game.urlIndex));
                    AppRoot.finishApp();
                }
                break;
            }
            case 1: {
                // Waits one step, then calls GameView.setDesKey with the built-in table and checks
                // the version: a failed request goes to state 14, a server version above the
                // built-in constant to the update prompt (state 2), anything else to the first key
                // exchange (state 30).
                if (stateFrames > 0) {
                    GameView.setDesKey(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
                            20, 21, 22, 23});
                    ServerClient client = ServerClient.getInstance();
                    client.setServerUrl(SyncWorker.buildUrl() + GameView.decodeString(VERSION_PATH));
                    if (client.loadVersion() != 0) {
                        changeState(14);
                    } else if (2011091400 < client.getVersionCode()) {
                        changeState(2);
                    } else {
                        changeState(30);
                    }
                }
                break;
            }
            // Choice pattern shared by the dialogs below: while held, a hit moves the highlight; a
            // release confirms only if it lands on the entry already highlighted, so a release on
            // another entry does nothing.
            case 2: {
                ObjectFlags input = this.input;
                boolean held = input.hidden;
                boolean released = input.active;
                int touchX = input.priority;
                int touchY = input.zOrder;
                choiceChanged = false;
                boolean decided;
                if (released) {
                    int hit = showVersionDialog(released, touchX, touchY);
                    if (hit >= 0) {
                        decided = hit == choiceIndex;
                    } else {
                        decided = false;
                    }
                } else {
                    if (held) {
                        int hit = showVersionDialog(held, touchX, touchY);
                        if (hit >= 0) {
                            choiceIndex = hit;
                            choiceChanged = true;
                        }
                    }
                    decided = false;
                }
                if (decided) {
                    // Entry 0 opens the store page for this package and quits; entry 1 just quits.
                    if (choiceIndex == 0) {
                        AppRoot.openUrl("market://details?id=" + GameView.packageName);
                        AppRoot.finishApp();
                    } else if (choiceIndex == 1) {
                        AppRoot.finishApp();
                    }
                }
                break;
            }
            case 3:
                loadSaveData();
                break;
            case 4: {
                ObjectFlags input = this.input;
                boolean held = input.hidden;
                boolean released = input.active;
                int touchX = input.priority;
                int touchY = input.zOrder;
                quitChanged = false;
                boolean decided;
                if (released) {
                    int hit = drawQuitDialog(released, touchX, touchY);
                    if (hit >= 0) {
                        decided = hit == 0;
                    } else {
                        decided = false;
                    }
                } else {
                    if (held && drawQuitDialog(held, touchX, touchY) >= 0) {
                        quitChanged = true;
                    }
                    decided = false;
                }
                if (decided) {
                    AppRoot.finishApp();
                }
                break;
            }
            case 5: {
                ObjectFlags input = this.input;
                boolean held = input.hidden;
                boolean released = input.active;
                int touchX = input.priority;
                int touchY = input.zOrder;
                memberChanged = false;
                boolean decided;
                if (released) {
                    int hit = showMemberDialog(released, touchX, touchY);
                    if (hit >= 0) {
                        decided = hit == memberChoice;
                    } else {
                        decided = false;
                    }
                } else {
                    if (held) {
                        int hit = showMemberDialog(held, touchX, touchY);
                        if (hit >= 0) {
                            memberChoice = hit;
                            memberChanged = true;
                        }
                    }
                    decided = false;
                }
                // Entry 0 opens the Game.confirmMessage URL and quits, 1 goes to the notice (state
                // 27), 2 clears both inputs and opens the account change form (state 28).
                if (decided) {
                    if (memberChoice == 0) {
                        AppRoot.openUrl(GameView.decodeString(Game.confirmMessage));
                        AppRoot.finishApp();
                    } else if (memberChoice == 1) {
                        changeState(27);
                    } else if (memberChoice == 2) {
                        inputStep = 0;
                        firstInput = null;
                        secondInput = null;
                        changeState(28);
                    }
                }
                break;
            }
            case 6:
                downloadData();
                break;
            case 7: {
                // Loads the static game data once per session: with Game.dataReady set it goes
                // straight to the title, and any of the three checks failing goes to the load
                // error state 23.
                if (Game.dataReady) {
                    changeState(8);
                    break;
                }
                // System.gc calls separate the load phases; on a low-memory device one more runs
                // after the map table.
                System.gc();
                if (Game.checkStorageA() != 0) {
                    changeState(23);
                    break;
                }
                System.gc();
                if (Game.checkStorageB() != 0) {
                    changeState(23);
                    break;
                }
                System.gc();
                Game.loadSpriteSet(Game.sheetIds[1], 40, Game.sheetX[1], Game.sheetY[1], Game.sheetZ[1]);
                Game.loadSpriteSet(Game.frameIds, 20, Game.frameXs, Game.frameYs, Game.frameSizes);
                // Only the first two entries are filled, both with frame set 0.
                FrameSet2[] frames = new FrameSet2[Game.groupCount];
                frames[0] = Game.frameSets[0];
                frames[1] = Game.frameSets[0];
                Game.loadSpriteSet(Game.groupIds, 80, Game.groupCount, frames, null);
                System.gc();
                if (Game.checkLoadErrors() != 0) {
                    changeState(23);
                    break;
                }
                System.gc();
                System.gc();
                SyncWorker.loadMapTable();
                if (Game.lowMemory) {
                    System.gc();
                }
                Item.loadItems();
                System.gc();
                SkillTable.loadSkills();
                Skills.load();
                System.gc();
                SkillTable.loadLevels();
                System.gc();
                Game.dataReady = true;
                changeState(8);
                break;
            }
            // The title menu. Each entry switches state or opens a URL; the up and down boxes,
            // tested with the press flag rather than the release, wrap menuIndex through 0..7, so
            // 0 up gives 7 and 7 down gives 0.
            case 8: {
                ObjectFlags input = this.input;
                boolean pressed = input.solid;
                boolean released = input.active;
                int touchX = input.priority;
                int touchY = input.zOrder;
                int screenWidth = GameView.getScreenWidth();
                int screenHeight = GameView.getScreenHeight();
                if (justEntered) {
                    Game.playBgm(1);
                    System.gc();
                }
                if (stateFrames > 0) {
                    if (!menuInitialized) {
                        menuInitialized = true;
                        menuIndex = 0;
                        lastMenuIndex = menuIndex;
                        noticeDismissed = false;
                        animFrame = 0;
                        if (!ServerClient.getInstance().hasNote()) {
                            noticeDismissed = true;
                        }
                    }
                    // While the server note is shown, a tap only dismisses it and the menu ignores
                    // that step.
                    if (!noticeDismissed) {
                        if (UiUtil.isTouchInRect(released, touchX, touchY, 0, 0, screenWidth, screenHeight)) {
                            noticeDismissed = true;
                        }
                        break;
                    }
                    int width = GameView.getScreenWidth();
                    int height = GameView.getScreenHeight();
                    float scaleX = width / 800.0F;
                    float scaleY = (height - 0) / 480.0F;
                    // Same scaling as hitTestButton: labelY is 303 on an 800x480 screen.
                    int scaledHeight = (int) ((scaleX < scaleY ? scaleX : scaleY) * 480.0F);
                    int centerX = width / 2;
                    int labelY = (height - 0) / 2 + 0 - scaledHeight / 2 + scaledHeight * 300 / 480 + 3;
                    int labelWidth = Graphics.measureWithFont(3, menuLabels[menuIndex]);
                    int labelHeight = Graphics.getFontHeight(3);
                    // The label's touch box is as wide as the current label in font 3 and centred;
                    // the tap is ignored when GameView reports swipe direction 3.
                    if (UiUtil.isTouchInRect(released, touchX, touchY, centerX - labelWidth / 2, labelY, labelWidth / 2 + centerX, labelY + labelHeight)
                            && !GameView.hasSwipeDirection(3)) {
                        menuInitialized = true;
                        Game.playSound(1);
                        if (menuIndex == 0) {
                            creatingNew = true;
                            changeState(9);
                        } else if (menuIndex == 1) {
                            changeState(15);
                        } else if (menuIndex == 2) {
                            changeState(16);
                        } else if (menuIndex == 3) {
                            AppRoot.openUrl(GameView.decodeString(Game.messageIndex));
                            AppRoot.finishApp();
                        } else if (menuIndex == 4) {
                            memberSiteType = 0;
                            changeState(29);
                        } else if (menuIndex == 5) {
                            memberSiteType = 1;
                            changeState(29);
                        } else if (menuIndex == 6) {
                            memberSiteType = 2;
                            changeState(29);
                        } else if (menuIndex == 7) {
                            AppRoot.openUrl(GameView.decodeString(Game.urlIndex));
                            AppRoot.finishApp();
                        }
                        break;
                    }
                    if (hitTestButton(pressed, touchX, touchY, true)) {
                        menuIndex--;
                        if (menuIndex < 0) {
                            menuIndex = 7;
                        }
                        Game.playSound(4);
                    } else if (hitTestButton(pressed, touchX, touchY, false)) {
                        menuIndex++;
                        if (8 <= menuIndex) {
                            menuIndex = 0;
                        }
                        Game.playSound(4);
                    }
                    // lastMenuIndex follows menuIndex through UiUtil.stepIndex over 8 entries.
                    lastMenuIndex = UiUtil.stepIndex(menuIndex, lastMenuIndex, 8, 1);
                }
                break;
            }
            // Loads the character list: the entry step only clears the save state when creatingNew
            // is set, and the next step sends the request. A failed request, bad world loads or
            // bad item data go to the error dialog (state 10), an item total of -2 to state 19,
            // and success to the selection screen with fresh slot previews.
            case 9: {
                MenuButtons.setLabels(UiUtil.emptyText, UiUtil.emptyText);
                MessageBox.clear();
                if (stateFrames <= 0) {
                    if (creatingNew) {
                        Game.clearSaveState();
                    }
                    break;
                }
                ServerClient client = ServerClient.getInstance();
                client.setVersionUrl(SyncWorker.buildUrl() + GameView.decodeString(CHARACTER_LIST_PATH));
                if (client.loadInventory(GameView.decodeString(new byte[] {}) + Game.playerId) != 0) {
                    listRequested = true;
                    changeState(10);
                    break;
                }
                listRequested = true;
                if (client.getItemTotal() == -2) {
                    changeState(19);
                } else if (!loadWorldLoads(client)) {
                    changeState(10);
                } else if (!loadCharacterStats(client)) {
                    changeState(10);
                } else {
                    changeState(11);
                    loadSlotImages();
                }
                break;
            }
            // Connection error dialog of the list request; its only entry returns to the title.
            case 10: {
                ObjectFlags input = this.input;
                boolean held = input.hidden;
                boolean released = input.active;
                int touchX = input.priority;
                int touchY = input.zOrder;
                errorChanged = false;
                boolean decided;
                if (released) {
                    int hit = showErrorDialog(released, touchX, touchY);
                    if (hit >= 0) {
                        decided = hit == 0;
                    } else {
                        decided = false;
                    }
                } else {
                    if (held && showErrorDialog(held, touchX, touchY) >= 0) {
                        errorChanged = true;
                    }
                    decided = false;
                }
                if (decided) {
                    changeState(8);
                }
                break;
            }
            // Character selection. Work starts on the second step; a pending delete request takes
            // a whole step by itself, and otherwise selectStep picks the sub-dialog.
            case 11: {
                ObjectFlags input = this.input;
                boolean released;
                int touchX;
                boolean held;
                boolean pressed;
                int touchY;
                if (input != null) {
                    held = input.hidden;
                    released = input.active;
                    pressed = input.solid;
                    touchX = input.priority;
                    touchY = input.zOrder;
                } else {
                    released = false;
                    held = false;
                    touchX = 0;
                    pressed = false;
                    touchY = 0;
                }
                int screenWidth = GameView.getScreenWidth();
                int screenHeight = GameView.getScreenHeight();
                if (justEntered) {
                    Game.playBgm(9);
                }
                if (stateFrames > 0) {
                    if (deletePending) {
                        deletePending = false;
                        ServerClient client = ServerClient.getInstance();
                        client.setNoticeUrl(SyncWorker.buildUrl() + GameView.decodeString(DELETE_PATH));
                        Game.setCharacterSlot(characterIndex);
                        Game.prepareDownload();
                        // A delete succeeds only if the request returns 0, getLevelGained is 1 and
                        // both the list and the world loads reload; a level value other than 1
                        // gives 2 and every other failure 3.
                        if (client.fetchBattleResult(Game.playerId, characterIndex) == 0) {
                            if (client.getLevelGained() == 1) {
                                if (client.loadInventory(GameView.decodeString(new byte[] {}) + Game.playerId) == 0) {
                                    if (loadWorldLoads(client)) {
                                        deleteResult = 1;
                                    } else {
                                        deleteResult = 3;
                                    }
                                } else {
                                    deleteResult = 3;
                                }
                            } else {
                                deleteResult = 2;
                            }
                        } else {
                            deleteResult = 3;
                        }
                        break;
                    }
                    MenuButtons.setLabels("", UiUtil.emptyText);
                    switch (selectStep) {
                        case 0: {
                            MessageBox.showOne("キャラクターを選んでください。");
                            int[] listOrigin = {screenWidth / 2, screenHeight / 2 - 240 + 48};
                            int[] listBounds = {listOrigin[0] - 212, listOrigin[0] + 168, listOrigin[1] - 22};
                            // characterIndex takes the value switchPage returns for this press
                            // over five pages.
                            characterIndex = GameScene.player.switchPage(pressed, touchX, touchY, characterIndex, 5, listBounds);
                            boolean slotTapped;
                            if (!released) {
                                slotTapped = false;
                            } else {
                                int width = GameView.getScreenWidth();
                                int height = GameView.getScreenHeight();
                                int centerX = width / 2;
                                int[] titlePos = {centerX - 234, height / 2 - 240};
                                int[] panelPos = {centerX - (new int[] {472, 402})[0] / 2,
                                        titlePos[1] + (new int[] {468, 48})[1]};
                                // Only the middle card, the current slot, reacts to a tap; its box
                                // matches the middle card in drawCharacterSelect.
                                int[] slotPos = {panelPos[0] + 20, panelPos[0] + 172, panelPos[0] + 320, panelPos[1] + 18};
                                int[] slotSize = {130, 194};
                                int slotX = slotPos[1];
                                int slotY = slotPos[3];
                                slotTapped = UiUtil.isTouchInRect(released, touchX, touchY, slotX, slotY, slotX + slotSize[0], slotY + slotSize[1]);
                            }
                            if (slotTapped) {
                                // Parsed as (!inGame && !tutorialDone) || characterIndex == 0:
                                // slot 0 can always be opened, other slots only when both flags
                                // are false.
                                if (!Game.inGame && !Game.tutorialDone || characterIndex == 0) {
                                    Game.playSound(1);
                                    Game.selectedChar = characterIndex;
                                    if (setFlipMode(characterIndex)) {
                                        selectStep = 5;
                                    } else if (Game.charLevels[characterIndex] > 0) {
                                        selectStep = 1;
                                        actionIndex = 0;
                                    } else {
                                        purchaseStep = 0;
                                        changeState(17);
                                    }
                                } else {
                                    Game.playSound(3);
                                }
                            } else if (MenuButtons.hitTestButton(released, touchX, touchY, 0, Game.getViewOffset())) {
                                changeState(8);
                                Game.playSound(2);
                            }
                            break;
                        }
                        case 1: {
                            // A slot with characters offers start and delete; an empty one offers
                            // creation.
                            if (Game.charCounts[characterIndex] > 0) {
                                String[] actions = {"このキャラクターでゲーム開始", "このキャラクターを削除する", ""};
                                actionChanged = false;
                                boolean decided;
                                if (released) {
                                    int hit = UiUtil.hitChoiceList(released, touchX, touchY, actions.length, actions, screenWidth / 2, screenHeight / 2);
                                    if (hit >= 0) {
                                        decided = hit == actionIndex;
                                    } else {
                                        decided = false;
                                    }
                                } else {
                                    if (held) {
                                        int hit = UiUtil.hitChoiceList(held, touchX, touchY, actions.length, actions, screenWidth / 2, screenHeight / 2);
                                        if (hit >= 0) {
                                            actionIndex = hit;
                                            actionChanged = true;
                                        }
                                    }
                                    decided = false;
                                }
                                if (actionIndex == 0) {
                                    MessageBox.showOne("ゲームを開始");
                                } else if (actionIndex == 1) {
                                    MessageBox.showOne("キャラクターを削除");
                                } else if (actionIndex == 2) {
                                    MessageBox.showOne("");
                                }
                                if (decided) {
                                    // Parsed as (!inGame && !tutorialDone) || actionIndex != 1:
                                    // deleting is refused with sound 3 while either flag is set,
                                    // starting is not. The third entry returns to step 0.
                                    if (!Game.inGame && !Game.tutorialDone || actionIndex != 1) {
                                        // Start confirmations open on yes (0), delete
                                        // confirmations on no (1).
                                        confirmIndex = 1;
                                        if (actionIndex == 0) {
                                            selectStep = 2;
                                            confirmIndex = 0;
                                        } else if (actionIndex == 1) {
                                            selectStep = 2;
                                        } else if (actionIndex == 2) {
                                            selectStep = 0;
                                        }
                                        Game.playSound(1);
                                    } else {
                                        Game.playSound(3);
                                    }
                                } else if (MenuButtons.hitTestButton(released, touchX, touchY, 0, Game.getViewOffset())) {
                                    selectStep = 0;
                                    Game.playSound(2);
                                }
                            } else {
                                actionChanged = false;
                                boolean decided;
                                if (released) {
                                    int hit = showCreateCharDialog(released, touchX, touchY);
                                    if (hit >= 0) {
                                        decided = hit == actionIndex;
                                    } else {
                                        decided = false;
                                    }
                                } else {
                                    if (held) {
                                        int hit = showCreateCharDialog(held, touchX, touchY);
                                        if (hit >= 0) {
                                            actionIndex = hit;
                                            actionChanged = true;
                                        }
                                    }
                                    decided = false;
                                }
                                MessageBox.showOne("キャラクターを作る");
                                if (decided) {
                                    if (actionIndex == 0) {
                                        // Creation is refused with sound 3 while inGame or
                                        // tutorialDone is set.
                                        if (Game.inGame || Game.tutorialDone) {
                                            Game.playSound(3);
                                            break;
                                        }
                                        createStage = 0;
                                        genderIndex = 0;
                                        Graphics graphics = this.graphics;
                                        // Renders both gender previews and the hair tiles before
                                        // entering state 12, so the creation screens have their
                                        // images from the first draw.
                                        releasePreviewImages();
                                        dialogB = renderCharacterModel(graphics, 1, 0, 0, 0, 0);
                                        dialogC = renderCharacterModel(graphics, 1, 1, 0, 0, 0);
                                        loadTextureAtlas(this.graphics);
                                        changeState(12);
                                    } else {
                                        selectStep = 0;
                                    }
                                    Game.playSound(1);
                                } else if (MenuButtons.hitTestButton(released, touchX, touchY, 0, Game.getViewOffset())) {
                                    selectStep = 0;
                                    Game.playSound(2);
                                }
                            }
                            break;
                        }
                        case 2: {
                            if (actionIndex == 0) {
                                confirmChanged = false;
                                boolean decided;
                                if (released) {
                                    int hit = UiUtil.hitTestChoices(released, touchX, touchY, 2, UiUtil.choiceButtons, screenWidth / 2, screenHeight / 2);
                                    if (hit >= 0) {
                                        decided = hit == confirmIndex;
                                    } else {
                                        decided = false;
                                    }
                                } else {
                                    if (held) {
                                        int hit = UiUtil.hitTestChoices(held, touchX, touchY, 2, UiUtil.choiceButtons, screenWidth / 2, screenHeight / 2);
                                        if (hit >= 0) {
                                            confirmIndex = hit;
                                            confirmChanged = true;
                                        }
                                    }
                                    decided = false;
                                }
                                if (confirmIndex == 0) {
                                    MessageBox.showOne("はい⇒ゲームへ");
                                } else if (confirmIndex == 1) {
                                    MessageBox.showOne("いいえ⇒やめる");
                                }
                                if (decided) {
                                    if (confirmIndex == 0) {
                                        // The confirmed slot is the one updateSync sends.
                                        selectedSlot = characterIndex;
                                        changeState(13);
                                    } else {
                                        selectStep = 1;
                                    }
                                    Game.playSound(1);
                                } else if (MenuButtons.hitTestButton(released, touchX, touchY, 0, Game.getViewOffset())) {
                                    selectStep = 1;
                                    Game.playSound(2);
                                }
                            } else if (actionIndex == 1) {
                                confirmChanged = false;
                                boolean decided;
                                if (released) {
                                    int hit = showDeleteConfirmDialog(released, touchX, touchY);
                                    if (hit >= 0) {
                                        decided = hit == confirmIndex;
                                    } else {
                                        decided = false;
                                    }
                                } else {
                                    if (held) {
                                        int hit = showDeleteConfirmDialog(held, touchX, touchY);
                                        if (hit >= 0) {
                                            confirmIndex = hit;
                                            confirmChanged = true;
                                        }
                                    }
                                    decided = false;
                                }
                                if (confirmIndex == 0) {
                                    MessageBox.showOne("");
                                } else if (confirmIndex == 1) {
                                    MessageBox.showOne("いいえ⇒やめる");
                                }
                                if (decided) {
                                    if (confirmIndex == 0) {
                                        // The request itself is made on the next state-11 step;
                                        // step 4 waits for deleteResult.
                                        deletePending = true;
                                        deleteResult = 0;
                                        selectStep = 4;
                                    } else {
                                        selectStep = 1;
                                    }
                                    Game.playSound(1);
                                } else if (MenuButtons.hitTestButton(released, touchX, touchY, 0, Game.getViewOffset())) {
                                    selectStep = 1;
                                    Game.playSound(2);
                                }
                            }
                            break;
                        }
                        case 3: {
                            MessageBox.clear();
                            if (UiUtil.isButtonPressed(released, touchX, touchY, 3)) {
                                selectStep = 0;
                                Game.playSound(1);
                            } else if (MenuButtons.hitTestButton(released, touchX, touchY, 0, Game.getViewOffset())) {
                                selectStep = 0;
                                Game.playSound(2);
                            }
                            break;
                        }
                        case 4: {
                            MessageBox.clear();
                            // While deleteResult is still 0 the step stays at 4.
                            if (deleteResult == 1) {
                                selectStep = 3;
                            } else if (deleteResult == 2) {
                                selectStep = 7;
                            } else if (deleteResult == 3) {
                                selectStep = 6;
                            }
                            break;
                        }
                        case 5:
                        case 7: {
                            if (UiUtil.isButtonPressed(released, touchX, touchY, 3)) {
                                selectStep = 0;
                                Game.playSound(1);
                            } else if (MenuButtons.hitTestButton(released, touchX, touchY, 0, Game.getViewOffset())) {
                                selectStep = 0;
                                Game.playSound(2);
                            }
                            break;
                        }
                        case 6: {
                            if (UiUtil.isButtonPressed(released, touchX, touchY, 3)) {
                                changeState(8);
                                Game.playSound(1);
                            } else if (MenuButtons.hitTestButton(released, touchX, touchY, 0, Game.getViewOffset())) {
                                changeState(8);
                                Game.playSound(2);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            }
            // Character creation by createStage: 0 gender, 1 hair, 2 name, 3 text input open, 4
            // world, 5 confirm, 7 waiting for the request, 6, 8 and 9 outcome messages. A pending
            // create request takes a whole step by itself.
            case 12: {
                ObjectFlags input = this.input;
                boolean held = input.hidden;
                boolean released = input.active;
                int touchX = input.priority;
                int touchY = input.zOrder;
                if (createPending) {
                    createPending = false;
                    ServerClient client = ServerClient.getInstance();
                    client.setBattleUrl(SyncWorker.buildUrl() + GameView.decodeString(CREATE_PATH));
                    // Created only when the request returns 0, getCoinsGained is 1 and the list
                    // and world loads reload; getGemsGained of -3 gives 2, which sends the user
                    // back to name entry, and everything else gives 3.
                    if (client.submitBattle(Game.playerId, characterIndex, worldId, characterName, this.genderValue, this.hairValue) == 0) {
                        int status = client.getCoinsGained();
                        int error = client.getGemsGained();
                        if (status == 1) {
                            if (client.loadInventory(GameView.decodeString(new byte[] {}) + Game.playerId) == 0) {
                                if (loadWorldLoads(client)) {
                                    createResult = 1;
                                } else {
                                    createResult = 3;
                                }
                            } else {
                                createResult = 3;
                            }
                        } else if (error == -3) {
                            createResult = 2;
                        } else {
                            createResult = 3;
                        }
                    } else {
                        createResult = 3;
                    }
                    break;
                }
                boolean decided = false;
                switch (createStage) {
                    case 0: {
                        MenuButtons.setLabels("", UiUtil.emptyText);
                        MessageBox.showOne("性別を選択してください。");
                        genderChanged = false;
                        if (released) {
                            int hit = hitTestChoice(released, touchX, touchY);
                            if (hit >= 0) {
                                decided = hit == genderIndex;
                            }
                        } else if (held) {
                            int hit = hitTestChoice(held, touchX, touchY);
                            if (hit >= 0) {
                                genderIndex = hit;
                                genderChanged = true;
                            }
                        }
                        if (decided) {
                            this.genderValue = genderIndex;
                            createStage = 1;
                            hairIndex = 0;
                            Game.playSound(1);
                        }
                        break;
                    }
                    case 1: {
                        MenuButtons.setLabels("", UiUtil.emptyText);
                        MessageBox.showOne("髪型を選択してください。");
                        hairChanged = false;
                        if (released) {
                            int hit = hitTestSlot(released, touchX, touchY);
                            if (hit >= 0) {
                                decided = hit == hairIndex;
                            }
                        } else if (held) {
                            int hit = hitTestSlot(held, touchX, touchY);
                            if (hit >= 0) {
                                hairIndex = hit;
                                hairChanged = true;
                            }
                        }
                        if (decided) {
                            this.hairValue = hairIndex;
                            createStage = 2;
                            characterName = null;
                            GameScene.player.selectedName = null;
                            Game.playSound(1);
                            Graphics graphics = this.graphics;
                            int gender = this.genderValue;
                            int hair = this.hairValue;
                            releaseBackgroundImage();
                            // Built from the confirmed gender and hair; it is the figure shown in
                            // the name and confirmation panels.
                            backgroundImage = renderCharacterModel(graphics, 1, gender, 0, hair, 0);
                        }
                        break;
                    }
                    case 2: {
                        MenuButtons.setLabels("", UiUtil.emptyText);
                        if (characterName != null && characterName.length() > 0) {
                            MenuButtons.setLabels("", "");
                        }
                        MessageBox.showOne("名前を設定してください。");
                        boolean fieldTapped;
                        if (!released) {
                            fieldTapped = false;
                        } else {
                            int width = GameView.getScreenWidth();
                            int height = GameView.getScreenHeight();
                            int[] center = {width / 2, height / 2};
                            int centerX = center[0];
                            int centerY = center[1];
                            int[] titleSize = {468, 48};
                            int[] previewSize = {224, 194};
                            int[] fieldSize = {472, 208};
                            int[] titlePos = {centerX - titleSize[0] / 2, centerY - 240};
                            int[] previewPos = new int[2];
                            previewPos[0] = centerX - previewSize[0] / 2;
                            int titleTop = titlePos[1];
                            previewPos[1] = titleSize[1] + titleTop;
                            int[] fieldPos = {centerX - fieldSize[0] / 2, previewPos[1] + previewSize[1]};
                            fieldTapped = UiUtil.isTouchInRect(released, touchX, touchY, fieldPos[0], fieldPos[1], fieldPos[0] + fieldSize[0], fieldPos[1] + fieldSize[1]);
                        }
                        // A tap anywhere in the lower 472x208 panel opens the text input with the
                        // current name.
                        if (fieldTapped) {
                            display.startLoading(characterName);
                            createStage = 3;
                            Game.playSound(1);
                        }
                        break;
                    }
                    case 3: {
                        // Unless option 13 is 1 the input result is not polled, and the stage only
                        // changes through the back button.
                        if (Game.option(13) == 1) {
                            int pending = GameView.getPendingState();
                            if (pending == 2) {
                                // Result 2 stores the entered name cut by fitTextToWidth(14);
                                // result 0 keeps the old name.
                                characterName = GameView.fitTextToWidth(14);
                                createStage = 2;
                                Game.playSound(1);
                            } else if (pending == 0) {
                                createStage = 2;
                                Game.playSound(1);
                            }
                        }
                        break;
                    }
                    case 4: {
                        MenuButtons.setLabels("", UiUtil.emptyText);
                        MessageBox.showOne("ワールドを設定してください。");
                        worldChanged = false;
                        if (released) {
                            int scroll = this.worldScroll;
                            int mode = Game.getSelectedMode();
                            // showPlayerDialog gets worldScroll as its scroll offset and
                            // Game.getSelectedMode() as its cursor argument.
                            int hit = showPlayerDialog(released, touchX, touchY, scroll, mode);
                            if (hit >= 0) {
                                decided = hit == worldIndex;
                            }
                        } else if (held) {
                            int scroll = this.worldScroll;
                            int mode = Game.getSelectedMode();
                            int hit = showPlayerDialog(held, touchX, touchY, scroll, mode);
                            if (hit >= 0) {
                                worldIndex = hit;
                                worldChanged = true;
                            }
                        }
                        if (decided) {
                            // worldIndex is a list position; Game.worldIds turns it into the id
                            // sent with the request.
                            worldId = Game.worldIds[worldIndex];
                            createStage = 5;
                            createConfirmIndex = 1;
                            Game.playSound(1);
                        }
                        break;
                    }
                    case 5: {
                        MenuButtons.setLabels("", UiUtil.emptyText);
                        if (createConfirmIndex == 0) {
                            MessageBox.showOne("");
                        } else if (createConfirmIndex == 1) {
                            MessageBox.showOne("いいえ⇒やめる");
                        }
                        createConfirmChanged = false;
                        if (released) {
                            int hit = showConfirmDialog(released, touchX, touchY);
                            if (hit >= 0) {
                                decided = hit == createConfirmIndex;
                            }
                        } else if (held) {
                            int hit = showConfirmDialog(held, touchX, touchY);
                            if (hit >= 0) {
                                createConfirmIndex = hit;
                                createConfirmChanged = true;
                            }
                        }
                        if (decided) {
                            Game.playSound(1);
                            if (createConfirmIndex == 0) {
                                // Yes submits on the next step through createPending; no returns
                                // to the world list.
                                createStage = 7;
                                createResult = 0;
                                createPending = true;
                            } else {
                                createStage = 4;
                            }
                        }
                        break;
                    }
                    case 6: {
                        MenuButtons.setLabels(UiUtil.emptyText, UiUtil.emptyText);
                        MessageBox.showOne("キャラクターを作成しました。");
                        if (UiUtil.isButtonPressed(released, touchX, touchY, 2)) {
                            changeState(11);
                            loadSlotImages();
                            Game.playSound(1);
                        }
                        break;
                    }
                    case 7: {
                        MenuButtons.setLabels(UiUtil.emptyText, UiUtil.emptyText);
                        if (createResult == 1) {
                            createStage = 6;
                        } else if (createResult == 2) {
                            createStage = 8;
                        } else if (createResult == 3) {
                            createStage = 9;
                        }
                        break;
                    }
                    case 8: {
                        MenuButtons.setLabels(UiUtil.emptyText, UiUtil.emptyText);
                        MessageBox.showOne("もう一度名前の設定からお願いします。");
                        if (UiUtil.isButtonPressed(released, touchX, touchY, 4)) {
                            createStage = 2;
                            GameScene.player.selectedName = null;
                            Game.playSound(1);
                        }
                        break;
                    }
                    case 9: {
                        MenuButtons.setLabels(UiUtil.emptyText, UiUtil.emptyText);
                        MessageBox.showOne("もう一度最初の設定からお願いします。");
                        if (UiUtil.isButtonPressed(released, touchX, touchY, 3)) {
                            selectStep = 0;
                            changeState(8);
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Back and next are checked after the stage switch, so they see a stage changed
                // earlier in this step. Back goes from stage 0 to the selection screen, from 3 or
                // 4 to the name stage, and from 1, 2, 5 or 7 to the stage one lower.
                if (MenuButtons.hitTestButton(released, touchX, touchY, 0, Game.getViewOffset())) {
                    if (createStage == 0) {
                        changeState(11);
                        createStage = 0;
                        Game.playSound(2);
                    } else if (createStage == 3) {
                        createStage = 2;
                    } else if (createStage == 4) {
                        createStage = 2;
                        Game.playSound(2);
                    } else if (createStage == 1 || createStage == 2 || createStage == 5 || createStage == 7) {
                        createStage--;
                        Game.playSound(2);
                    }
                } else if (MenuButtons.hitTestButton(released, touchX, touchY, 1, Game.getViewOffset())
                        && createStage == 2 && characterName != null && characterName.length() > 0) {
                    // Next only works in the name stage with a non-empty name, and opens the world
                    // list at its first row.
                    createStage = 4;
                    worldIndex = 0;
                    Game.playSound(1);
                }
                break;
            }
            case 13:
                updateSync();
                break;
            // Connection error: its only entry closes the app.
            case 14: {
                ObjectFlags input = this.input;
                boolean held = input.hidden;
                boolean released = input.active;
                int touchX = input.priority;
                int touchY = input.zOrder;
                connectErrorChanged = false;
                boolean decided;
                if (released) {
                    int hit = showConnectionError(released, touchX, touchY);
                    if (hit >= 0) {
                        decided = hit == 0;
                    } else {
                        decided = false;
                    }
                } else {
                    if (held && showConnectionError(held, touchX, touchY) >= 0) {
                        connectErrorChanged = true;
                    }
                    decided = false;
                }
                if (decided) {
                    AppRoot.finishApp();
                }
                break;
            }
            case 15: {
                ObjectFlags input = this.input;
                if (GameScene.player.isConfirmTapped(input)) {
                    changeState(8);
                }
                break;
            }
            case 16: {
                ObjectFlags input = this.input;
                if (GameScene.player.isBackTapped(input)) {
                    changeState(8);
                }
                break;
            }
            // Slot purchase flow. Steps 1 and 5 each send one request and leave its result for the
            // next step to inspect, so each request has a step to itself.
            case 17: {
                ObjectFlags input = this.input;
                boolean held = input.hidden;
                boolean released = input.active;
                int touchX = input.priority;
                int touchY = input.zOrder;
                if (purchaseStep == 0) {
                    MenuButtons.setLabels(UiUtil.emptyText, UiUtil.emptyText);
                    if (UiUtil.isButtonPressed(released, touchX, touchY, 3)) {
                        Game.playSound(1);
                        purchaseStep = 1;
                    }
                } else if (purchaseStep == 1) {
                    MenuButtons.setLabels(UiUtil.emptyText, UiUtil.emptyText);
                    ServerClient client = ServerClient.getInstance();
                    client.setRankUrl(SyncWorker.buildUrl() + GameView.decodeString(BALANCE_PATH));
                    // The request's return code is kept in balanceResult and checked on the next
                    // step together with getResultCode.
                    balanceResult = client.queryBalance(GameView.decodeString(new byte[] {}) + Game.playerId);
                    purchaseStep = 2;
                } else if (purchaseStep == 2) {
                    MenuButtons.setLabels(UiUtil.emptyText, UiUtil.emptyText);
                    ServerClient client = ServerClient.getInstance();
                    if (balanceResult != 0) {
                        changeState(11);
                    } else if (client.getResultCode() != 0) {
                        changeState(11);
                    } else {
                        ownedSP = client.getRealMoney();
                        purchaseSelected = 0;
                        purchaseStep = 3;
                    }
                } else if (purchaseStep == 3) {
                    MenuButtons.setLabels("", UiUtil.emptyText);
                    purchaseChanged = false;
                    boolean decided;
                    if (released) {
                        int hit = handleMenuButtons(released, touchX, touchY);
                        if (hit >= 0) {
                            decided = hit == purchaseSelected;
                        } else {
                            decided = false;
                        }
                    } else {
                        if (held) {
                            int hit = handleMenuButtons(held, touchX, touchY);
                            if (hit >= 0) {
                                purchaseSelected = hit;
                                purchaseChanged = true;
                            }
                        }
                        decided = false;
                    }
                    if (decided) {
                        Game.playSound(1);
                        if (purchaseSelected == 0) {
                            // A purchase needs at least 250 owned points; fewer shows the shortage
                            // message (step 11), which leads back to the menu.
                            if (250 <= ownedSP) {
                                purchaseStep = 5;
                            } else {
                                purchaseStep = 11;
                            }
                        } else if (purchaseSelected == 1) {
                            // The member page prompt opens on entry 1, the one that returns to
                            // this menu.
                            shortageChoice = 1;
                            purchaseStep = 4;
                        } else if (purchaseSelected == 2) {
                            changeState(11);
                        }
                    } else if (MenuButtons.hitTestButton(released, touchX, touchY, 0, Game.getViewOffset())) {
                        Game.playSound(3);
                        changeState(11);
                    }
                } else if (purchaseStep == 4) {
                    MenuButtons.setLabels(UiUtil.emptyText, UiUtil.emptyText);
                    shortageChanged = false;
                    boolean decided;
                    if (released) {
                        int hit = handleMemberPageConfirm(released, touchX, touchY);
                        if (hit >= 0) {
                            decided = hit == shortageChoice;
                        } else {
                            decided = false;
                        }
                    } else {
                        if (held) {
                            int hit = handleMemberPageConfirm(held, touchX, touchY);
                            if (hit >= 0) {
                                shortageChoice = hit;
                                shortageChanged = true;
                            }
                        }
                        decided = false;
                    }
                    if (decided) {
                        Game.playSound(1);
                        if (shortageChoice == 0) {
                            memberSiteType = 2;
                            changeState(29);
                        } else if (shortageChoice == 1) {
                            purchaseStep = 3;
                        }
                    }
                } else if (purchaseStep == 5) {
                    MenuButtons.setLabels(UiUtil.emptyText, UiUtil.emptyText);
                    ServerClient client = ServerClient.getInstance();
                    client.setShopUrl(SyncWorker.buildUrl() + GameView.decodeString(PURCHASE_PATH));
                    String separator = GameView.decodeString(GameView.marker);
                    // Fields are joined with the decoded marker: player id, selected slot, 250, 30
                    // and the player id plus 30, e.g. 1030 for player 1000.
                    purchaseResult = client.purchase(GameView.decodeString(new byte[] {}) + Game.playerId + separator
                            + GameView.decodeString(new byte[] {}) + Game.selectedChar + separator
                            + GameView.decodeString(new byte[] {}) + "250" + separator
                            + GameView.decodeString(new byte[] {}) + "30" + separator
                            + GameView.decodeString(new byte[] {}) + Integer.toString(Game.playerId + 30));
                    purchaseStep = 6;
                } else if (purchaseStep == 6) {
                    MenuButtons.setLabels(UiUtil.emptyText, UiUtil.emptyText);
                    ServerClient client = ServerClient.getInstance();
                    // A failed request or any status other than 1 or -1 ends at step 9 and then
                    // the title; 1 and -1 both lead to a reload of the list.
                    if (purchaseResult != 0) {
                        purchaseStep = 9;
                    } else if (client.getPurchaseStatus() == 1) {
                        purchaseStep = 7;
                    } else if (client.getPurchaseStatus() == -1) {
                        purchaseStep = 8;
                    } else {
                        purchaseStep = 9;
                    }
                } else if (purchaseStep == 7 || purchaseStep == 8) {
                    MenuButtons.setLabels(UiUtil.emptyText, UiUtil.emptyText);
                    if (UiUtil.isButtonPressed(released, touchX, touchY, 2)) {
                        Game.playSound(1);
                        // creatingNew false keeps state 9 from clearing the save state during the
                        // reload.
                        creatingNew = false;
                        changeState(9);
                    }
                } else if (purchaseStep == 9) {
                    MenuButtons.setLabels(UiUtil.emptyText, UiUtil.emptyText);
                    if (UiUtil.isButtonPressed(released, touchX, touchY, 3)) {
                        Game.playSound(1);
                        changeState(8);
                    }
                } else if (purchaseStep == 10) {
                    MenuButtons.setLabels(UiUtil.emptyText, UiUtil.emptyText);
                    if (UiUtil.isButtonPressed(released, touchX, touchY, 2)) {
                        Game.playSound(1);
                        changeState(11);
                    }
                } else if (purchaseStep == 11) {
                    MenuButtons.setLabels(UiUtil.emptyText, UiUtil.emptyText);
                    if (UiUtil.isButtonPressed(released, touchX, touchY, 2)) {
                        Game.playSound(1);
                        purchaseStep = 3;
                    }
                }
                break;
            }
            case 18: {
                ObjectFlags input = this.input;
                boolean released = input.active;
                int touchX = input.priority;
                int touchY = input.zOrder;
                MenuButtons.setLabels(UiUtil.emptyText, UiUtil.emptyText);
                if (UiUtil.isButtonPressed(released, touchX, touchY, 3)) {
                    Game.playSound(1);
                    changeState(8);
                }
                break;
            }
            case 19: {
                ObjectFlags input = this.input;
                boolean released = input.active;
                int touchX = input.priority;
                int touchY = input.zOrder;
                MenuButtons.setLabels(UiUtil.emptyText, UiUtil.emptyText);
                // The OK press is ignored on the entry step.
                if (stateFrames > 0 && UiUtil.isButtonPressed(released, touchX, touchY, 3)) {
                    Game.playSound(1);
                    changeState(8);
                }
                break;
            }
            case 20: {
                ObjectFlags input = this.input;
                boolean held = input.hidden;
                boolean released = input.active;
                int touchX = input.priority;
                int touchY = input.zOrder;
                MenuButtons.setLabels(UiUtil.emptyText, UiUtil.emptyText);
                exitChanged = false;
                boolean decided;
                if (released) {
                    int hit = handleGifSaveError(released, touchX, touchY);
                    if (hit >= 0) {
                        decided = hit == 0;
                    } else {
                        decided = false;
                    }
                } else {
                    if (held && handleGifSaveError(held, touchX, touchY) >= 0) {
                        exitChanged = true;
                    }
                    decided = false;
                }
                if (decided) {
                    AppRoot.finishApp();
                }
                break;
            }
            case 21:
                initGame();
                break;
            // State 22 moves straight on to the download state.
            case 22:
                changeState(6);
                break;
            case 23: {
                ObjectFlags input = this.input;
                boolean held = input.hidden;
                boolean released = input.active;
                int touchX = input.priority;
                int touchY = input.zOrder;
                MenuButtons.setLabels(UiUtil.emptyText, UiUtil.emptyText);
                loadErrorChanged = false;
                boolean decided;
                if (released) {
                    int hit = handleGifLoadError(released, touchX, touchY);
                    if (hit >= 0) {
                        decided = hit == 0;
                    } else {
                        decided = false;
                    }
                } else {
                    if (held && handleGifLoadError(held, touchX, touchY) >= 0) {
                        loadErrorChanged = true;
                    }
                    decided = false;
                }
                if (decided) {
                    AppRoot.finishApp();
                }
                break;
            }
            case 25: {
                ObjectFlags input = this.input;
                boolean released = input.active;
                int touchX = input.priority;
                int touchY = input.zOrder;
                // Closes the app on a click or once more than 10000 ms have passed since
                // lastRetryTime.
                int elapsed = (int) (System.currentTimeMillis() - lastRetryTime);
                if (UiUtil.isClicked(released, touchX, touchY) || 10000 < elapsed) {
                    AppRoot.finishApp();
                }
                break;
            }
            case 26: {
                ObjectFlags input = this.input;
                boolean released = input.active;
                int touchX = input.priority;
                int touchY = input.zOrder;
                int elapsed = (int) (System.currentTimeMillis() - lastRetryTime);
                if (UiUtil.isClicked(released, touchX, touchY) || 10000 < elapsed) {
                    AppRoot.finishApp();
                }
                break;
            }
            case 27:
                updateNotice();
                break;
            case 28:
                updateAccountChange();
                break;
            case 29:
                updateMemberPage();
                break;
            case 30: {
                // key exchange: the server returns the session key encrypted with our public key
                GameView.generateRsaKeys();
                ServerClient client = ServerClient.getInstance();
                client.setNoticeUrl(SyncWorker.buildUrl() + GameView.decodeString(KEY_EXCHANGE_PATH));
                // The payload is cleared before the request and again after reading it; when the
                // request fails the step leaves before the second clear.
                client.clearPayload();
                if (client.fetchPayload(1, GameView.getPublicKeyBytes()) != 0) {
                    changeState(14);
                    break;
                }
                // Payload type 1 carries the key; any other type goes to the connection error
                // state.
                if (client.getPayloadType() == 1) {
                    GameView.setDesKey(GameView.rsaDecrypt(client.getPayload()));
                    changeState(3);
                } else {
                    changeState(14);
                }
                client.clearPayload();
                break;
            }
            // Second exchange after login: the same request with type 2, the decrypted value
            // becomes the cipher key and the flow continues with initGame in state 21.
            case 31: {
                GameView.generateRsaKeys();
                ServerClient client = ServerClient.getInstance();
                client.setNoticeUrl(SyncWorker.buildUrl() + GameView.decodeString(KEY_EXCHANGE_PATH));
                client.clearPayload();
                if (client.fetchPayload(2, GameView.getPublicKeyBytes()) != 0) {
                    changeState(14);
                    break;
                }
                if (client.getPayloadType() == 1) {
                    GameView.setCipherKey(GameView.rsaDecrypt(client.getPayload()));
                    changeState(21);
                } else {
                    changeState(14);
                }
                client.clearPayload();
                break;
            }
            default:
                break;
        }
        // A requested change takes effect here: the next step runs the new state with justEntered
        // true and stateFrames 0; without one the counter grows.
        if (stateChanged) {
            state = nextState;
            stateChanged = false;
            justEntered = true;
            stateFrames = 0;
        } else {
            justEntered = false;
            stateFrames++;
        }
        // Once the game has started, delayResult is returned on every step and phase goes back to
        // 0.
        if (delayReady) {
            phase = 0;
            return delayResult;
        } else {
            connectState++;
            return 20000;
        }
    }

    @Override
    public final void init(GameView view) {
        display = view;
        graphics = Graphics.create();
        graphics.setSpriteSet(GameView.getBackground().spriteSet);
        state = 0;
        nextState = 0;
        stateChanged = false;
        stateFrames = 0;
        justEntered = true;
        delayReady = false;
    }

    @Override
    public final void release() {
        if (graphics != null) {
            graphics.release();
        }
    }

    @Override
    public final void update() {
        updateFade();
    }

    @Override
    public final void draw(Canvas canvas) {
        graphics.draw(canvas);
        // Rendering runs under the view lock, which is released only after the fade is drawn.
        GameView.acquireLock();
        int width = GameView.getScreenWidth();
        int height = GameView.getScreenHeight();
        int centerX = width / 2;
        int centerY = height / 2;
        boolean held = input.hidden;
        // Coordinates are real only while a touch is held, otherwise -1; the dialog helpers get
        // true as their flag so they always draw, and their hit results are ignored here.
        int touchX = held ? input.priority : -1;
        int touchY = held ? input.zOrder : -1;
        graphics.setColorRgb(0, 0, 0);
        graphics.fillRect(0, 0, width, height);
        switch (state) {
            case 2:
                UiUtil.drawBackground(graphics, width, height);
                showVersionDialog(true, touchX, touchY);
                break;
            case 4:
                drawQuitDialog(true, touchX, touchY);
                break;
            case 5:
                UiUtil.drawBackground(graphics, width, height);
                showMemberDialog(true, touchX, touchY);
                break;
            case 8:
                drawTitle(width, height);
                break;
            case 10:
                showErrorDialog(true, touchX, touchY);
                break;
            case 11:
                drawCharacterSelect(graphics, centerX, centerY, characterIndex);
                if (selectStep == 1 && Game.charCounts[characterIndex] <= 0) {
                    showCreateCharDialog(true, touchX, touchY);
                } else if (selectStep == 2 && actionIndex == 1) {
                    showDeleteConfirmDialog(true, touchX, touchY);
                }
                break;
            case 12:
                // Stage 0 shows both gender previews at (centerX-118, centerY+40) and
                // (centerX+118, centerY+40), the centres of hitTestChoice's halves; stages 5 and
                // above all show the confirmation panel.
                if (createStage == 0) {
                    UiUtil.drawBackground(graphics, width, height);
                    drawScaledTexture(graphics, centerX - 118, centerY + 40, dialogB, 2.0F);
                    drawScaledTexture(graphics, centerX + 118, centerY + 40, dialogC, 2.0F);
                    hitTestChoice(true, touchX, touchY);
                } else if (createStage == 1) {
                    drawHairSelect(graphics, centerX, centerY, hairIndex);
                } else if (createStage == 2 || createStage == 3) {
                    drawNamePrompt(graphics, centerX, centerY, characterName != null && characterName.length() > 0);
                } else if (createStage == 4) {
                    drawCreateCharDialog(graphics, centerX, centerY, worldIndex, worldScroll);
                    showPlayerDialog(true, touchX, touchY, worldScroll, Game.getSelectedMode());
                } else {
                    drawCreationPanel(graphics, centerX, centerY, createConfirmIndex, genderValue, characterName, worldIndex);
                }
                break;
            case 14:
                showConnectionError(true, touchX, touchY);
                break;
            case 17:
                UiUtil.drawBackground(graphics, width, height);
                if (purchaseStep == 3) {
                    handleMenuButtons(true, touchX, touchY);
                } else if (purchaseStep == 4) {
                    handleMemberPageConfirm(true, touchX, touchY);
                }
                break;
            case 20:
                handleGifSaveError(true, touchX, touchY);
                break;
            case 23:
                handleGifLoadError(true, touchX, touchY);
                break;
            case 27:
                UiUtil.drawBackground(graphics, width, height);
                if (hasNotice) {
                    GameScene.player.drawMessage(graphics, centerX, centerY, new String[] {noticeTitle, noticeBody}, false, 0, false, 0);
                }
                break;
            case 28:
                drawAccountChange();
                break;
            default:
                UiUtil.drawBackground(graphics, width, height);
                break;
        }
        MessageBox.draw(graphics);
        // The menu buttons are drawn only in the selection, creation and purchase states.
        if (state == 11 || state == 12 || state == 17) {
            MenuButtons.drawButtons(graphics, Game.getViewOffset());
        }
        drawFade(graphics, width, height);
        GameView.releaseLock();
    }

    /**
     * Draws the centred title image; after the menu is set up it shows either the server note or
     * the current menu label with the two arrow boxes. labelY uses the same min(w/800, h/480)
     * scaling as hitTestButton, and the boxes at buttonY-48 and buttonY+112 match its hit
     * rectangles, 233 and 393 on 800x480.
     */
    private void drawTitle(int width, int height) {
        Object title = ResourceLoader.get(imageHandle);
        if (title instanceof BitmapImage) {
            BitmapImage image = (BitmapImage) title;
            graphics.drawImage(image, (width - image.getWidth()) / 2, (height - image.getHeight()) / 2);
        }
        if (!menuInitialized) {
            return;
        }
        if (!noticeDismissed) {
            GameScene.player.drawMessage(graphics, width / 2, height / 2, new String[] {ServerClient.getInstance().getNote()}, false, 0, false, 0);
            return;
        }
        float scaleX = width / 800.0F;
        float scaleY = height / 480.0F;
        int scaledHeight = (int) ((scaleX < scaleY ? scaleX : scaleY) * 480.0F);
        int labelY = height / 2 - scaledHeight / 2 + scaledHeight * 300 / 480 + 3;
        graphics.setFontSize(3);
        graphics.setColorRgb(255, 255, 255);
        graphics.drawTextStyled(menuLabels[menuIndex], width / 2, labelY, 2, 3, Graphics.rgb(0, 51, 153));
        int buttonY = labelY - 22;
        graphics.drawRectOutline(width / 2 - 64, buttonY - 48, 128, 44);
        graphics.drawRectOutline(width / 2 - 64, buttonY + 112, 128, 44);
    }

    private static void releaseCachedView() {
        if (cachedView != null) {
            cachedView.release();
            cachedView = null;
        }
    }

    /**
     * Frees both halves of the hair tile set before a new capture.
     */
    private static void clearPagePanels() {
        releaseTextures(headTextures);
        releaseTextures(bodyTextures);
    }

    /**
     * Frees the two gender previews before new ones are rendered.
     */
    private static void releasePreviewImages() {
        if (dialogB != null) {
            dialogB.release();
            dialogB = null;
        }
        if (dialogC != null) {
            dialogC.release();
            dialogC = null;
        }
    }

    /**
     * Hit test only, nothing is drawn: the menu centre is h/2 - 240 + 48 + 236 + 62 + 52 = h/2 +
     * 158, where drawCreationPanel draws its yes/no menu; returns -1 when touched is false.
     */
    private static int showConfirmDialog(boolean touched, int touchX, int touchY) {
        if (!touched) {
            return -1;
        }
        int screenWidth = GameView.getScreenWidth();
        int screenHeight = GameView.getScreenHeight();
        return UiUtil.hitChoiceList(touched, touchX, touchY, 2, UiUtil.choiceButtons, screenWidth / 2, screenHeight / 2 - 240 + 48 + 236 + 62 + 52);
    }
}
