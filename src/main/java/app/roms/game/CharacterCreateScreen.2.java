package app.roms.game;

import app.model.BufferFactory;
import app.model.GlRenderer;
import app.roms.resource.ResourceLoader;
import app.roms.battle.Bounds;
import app.roms.battle.Item;
import app.roms.battle.ServerClient;
import app.roms.battle.UiUtil;
import app.roms.render.BitmapImage;
import app.roms.render.Graphics;
import app.roms.view.GameView;
import java.nio.Buffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * キャラクター作成画面。
 */
public final class CharacterCreateScreen extends FadeScreen {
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

    private static BitmapImage cachedView;

    private static int phase = 0;

    private static BitmapImage[] headTextures = new BitmapImage[ITEM_COUNT];

    private static BitmapImage[] bodyTextures = new BitmapImage[ITEM_COUNT];

    private boolean selectionVisible; // 髪型選択枠の表示フラグ
    private boolean confirmPressed;

    private final int genderMale;
    private final int genderFemale;
    private final int stageHair;
    private final int stageName;

    private int cursorIndex;
    private int createStage;      // 現在のステージ
    private int textureSet;       // 髪型一覧に使うテクスチャ組（0: head, 1: body）
    private String characterName;
    private int animFrame;        // アニメーションフレームカウンタ

    /**
     * キャラクタービューを作り直して保持する。
     */
    public static void init(Graphics graphics, int left, int top, int width, int height) {
        // Any previous view is released before rebuilding, so repeated init calls do not
        // accumulate textures.
        releaseCachedView();
        cachedView = renderCharacterView(graphics, 0, left, top, width, height);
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
        int[] buttonPos = {centerX, footerPos[1] + footerSize[1] + 52};
        String[] lab = {LABEL_GENDER, LABEL_NAME, LABEL_WORLD};
        int[][] box = {{(boxPos[0] + 160), (boxPos[1] + 22)}, {(boxPos[0] + 160), (boxPos[1] + 94)}, {(boxPos[0] + 160), (boxPos[1] + 172)}};
        int[][] boxSizes = {{102, 38}, {102, 38}, {122, 38}};
        int[] textX = {(boxPos[0] + 360), (boxPos[1] + 26), (boxPos[1] + 98), ((boxPos[1] + 98) + 78)};
        String message = new String(CREATE_CONFIRM_MSG);
        UiUtil.drawTitleBar(graphics, start[0], start[1], 468, CREATE_TITLE);
        UiUtil.fillPanel(graphics, boxPos[0] + 4, boxPos[1] + 4, boxSize[0] - 8, boxSize[1] - 8, UiUtil.panelColor);
        UiUtil.drawPanelFrame(graphics, boxPos[0], boxPos[1], boxSize[0], boxSize[1], 1);
        // drawFigure is given the field graphics rather than the parameter, unlike the other calls
        // here.
        drawFigure(this.graphics, boxPos[0] + 80, (boxPos[1] + (boxSize[1] / 2)));
        for (int i = 0; i < 3; i++) {
            graphics.setColorRgb(0x98, 0xc4, 0xec);
            graphics.drawRect(box[i][0], box[i][1], boxSizes[i][0], boxSizes[i][1]);
            graphics.setColorRgb(0xff, 0xff, 0xff);
            graphics.drawTextStyled(lab[i], (box[i][0] + (boxSizes[i][0] / 2)), box[i][1] + 6, 2, 3, Graphics.rgb(0, 51, 153));
        }
        graphics.setColorRgb(0xff, 0xff, 0xff);
        // Only gender 0 or 1 draws a label; any other value leaves the field blank.
        if (gender == 0) {
            graphics.drawTextStyled(GENDER_MALE, textX[0], textX[1], 2, 3, Graphics.rgb(0, 51, 153));
        } else if (gender == 1) {
            graphics.drawTextStyled(GENDER_FEMALE, textX[0], textX[1], 2, 3, Graphics.rgb(0, 51, 153));
        }
        graphics.drawTextStyled(nameStr, textX[0], textX[2], 2, 3, Graphics.rgb(0, 51, 153));
        // worldIndex must be a valid index into Game.worldNames.
        graphics.drawTextStyled(Game.worldNames[worldIndex], textX[0], textX[3], 2, 3, Graphics.rgb(0, 0, 0));
        UiUtil.fillPanel(graphics, footerPos[0] + 4, footerPos[1] + 4, footerSize[0] - 8, footerSize[1] - 8, UiUtil.panelColor);
        UiUtil.drawPanelFrame(graphics, footerPos[0], footerPos[1], footerSize[0], footerSize[1], 1);
        graphics.setColorRgb(0xff, 0xff, 0xff);
        graphics.drawTextStyled(message, centerX, footerPos[1] + 18, 2, 3, Graphics.rgb(0, 51, 153));
        UiUtil.drawButtonRow(graphics, buttonPos[0], buttonPos[1], buttonState, null, null, 0, confirmPressed);
    }

    /**
     * 【分類】描画
     * 【処理概要】画像を中心座標基準で scale 倍スケールして drawImageRegion 描画する。
     */
    private static void drawScaledTexture(Graphics g, int cx, int cy, BitmapImage tex, float scale) {
        if (g == null || tex == null) return;
        // The scaled size is truncated to an int. A 64x96 texture at 2.0 draws as 128x192, centred
        // on (cx, cy).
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
        BitmapImage bmp = (BitmapImage) ResourceLoader.get(Game.spriteSheets[0].resourceId);
        UiUtil.drawTitleBar(graphics, panelPos[0], panelPos[1], 468, CREATE_TITLE);
        UiUtil.fillPanel(graphics, contentPos[0] + 4, contentPos[1] + 4, contentSize[0] - 8, contentSize[1] - 8, UiUtil.panelColor);
        UiUtil.drawPanelFrame(graphics, contentPos[0], contentPos[1], contentSize[0], contentSize[1], 1);
        drawFigure(graphics, contentPos[0] + contentSize[0] / 2, contentPos[1] + contentSize[1] / 2);
        // In stage 2 the body panel is full height with the input frame, arrows, name and cursor;
        // otherwise it is only 80 pixels tall.
        if (createStage == 2) {
            UiUtil.fillPanel(graphics, bodyPos[0] + 4, bodyPos[1] + 4, bodySize[0] - 8, bodySize[1] - 8, UiUtil.panelColor);
            UiUtil.drawPanelFrame(graphics, bodyPos[0], bodyPos[1], bodySize[0], bodySize[1], 1);
        } else {
            UiUtil.fillPanel(graphics, bodyPos[0] + 4, bodyPos[1] + 4, bodySize[0] - 8, 72, UiUtil.panelColor);
            UiUtil.drawPanelFrame(graphics, bodyPos[0], bodyPos[1], bodySize[0], 80, 1);
        }
        graphics.setColor(rgb);
        graphics.drawLine(linePos[0], linePos[2], linePos[1], linePos[2]);
        if (createStage == 2) {
            Bounds bounds = Game.spriteSheets[0].getFrame(9000, 8);
            graphics.drawImageTransformed(bmp, arrowPos[0], arrowPos[2], bounds.srcX, bounds.srcY, bounds.width, bounds.height, 1);
            graphics.drawImageClip(bmp, arrowPos[1], arrowPos[2], bounds.srcX, bounds.srcY, bounds.width, bounds.height);
            graphics.setColorRgb(203, 239, 254);
            graphics.drawLine(arrowPos[0] + bounds.width, arrowPos[2] + 26, arrowPos[1], arrowPos[2] + 26);
        }
        graphics.setColor(Graphics.WHITE);
        graphics.drawTextStyled(NAME_INPUT_MSG, centerX, bodyPos[1] + 26, 2, 3, Graphics.BLUE);
        // The "Next" hint is shown only once a non-empty name exists.
        if (showHint && characterName != null && characterName.length() > 0) {
            graphics.drawTextStyled(NAME_INPUT_HINT, centerX, bodyPos[1] + 60, 2, 3, Graphics.BLUE);
        }
        if (createStage == 2) {
            graphics.setColorRgb(0, 0, 0);
            graphics.drawRect(start[0], start[1], frame[0], frame[1]);
        }
        if (createStage == 2) {
            graphics.setColorRgb(255, 255, 255);
            if (text != null) {
                graphics.drawTextStyled(text, layout[0], layout[1], 2, 3, Graphics.rgb(0, 51, 153));
            }
        }
        if (createStage == 2) {
            int[] characterPos = {(bodyPos[0] + 400), (bodyPos[1] + 130)};
            // The cursor animation advances once per draw of stage 2.
            animFrame = UiUtil.advanceFrame(animFrame, 8);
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
        UiUtil.fillFramedPanel(g, left, top, 472, 288, UiUtil.panelColor, 1);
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
        cy += 65;
        g.setFontSize(0);
        g.setColor(w);
        g.drawTextStyled("\u30E2\u30D0\u30A4\u30EB\u7BA1\u7406ID", midX, cy, 2, 3, textColor);
        int inputLeft = midX - 180;
        // Each field label is followed by its font height + 8, then a 42-pixel box whose text is
        // centred 21 pixels down.
        cy += Graphics.getFontHeight(0) + 8;
        g.setColorRgb(0, 0, 0);
        g.drawRect(inputLeft, cy, 360, 42);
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
        g.drawRect(inputLeft, cy, 360, 42);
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
                // Each texture is released and then its slot is nulled, so a second call skips
                // slots that are already freed.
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
            // pixelSources must hold at least baseIndex + textures.length rows.
            textures[i] = createTexture(pixelSources[baseIndex + i], TEX_WIDTH, TEX_HEIGHT);
            // Loading stops at the first null pixel source, so later slots keep their old value;
            // releaseTextures should run first so stale textures are not kept.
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
        // Exactly five items are required. Any other count leaves the Game item arrays untouched
        // and returns false.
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
                // Bonus values of zero or below map to weapon type 0 without calling
                // Item.getWeaponType.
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
        // These offsets must mirror drawAccountDialog: left = centerX - 236 and field x = midX -
        // 180. If that layout changes, these numbers must change with it.
        int inputLeft = centerX - 236 + 236 - 180;
        // The ID field's top follows the dialog's cy steps: top + 24, then + 65, then font height
        // + 8.
        int idTop = Graphics.getFontHeight(0) + (centerY - 144 + 24 + 65) + 8;
        // The password field's top adds the ID field's + 21 and + 36, then font height + 8 again.
        int passTop = idTop + 21 + 36 + Graphics.getFontHeight(0) + 8;
        return (checkId && UiUtil.hitTest(press, x, y, inputLeft, idTop, inputLeft + 360, idTop + 42))
        || (checkPass && UiUtil.hitTest(press, x, y, inputLeft, passTop, inputLeft + 360, passTop + 42));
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
        // The smaller of the two 800x480 scale factors is used so the layout keeps its aspect
        // ratio. A 1600x1200 screen gives min(2.0, 2.5) * 480 = 960.
        int screenScaled = (int) ((!(scaleX < scaleY) ? scaleY : scaleX) * 480.0F);
        int bx = w / 2 - 64;
        // The button centre sits 300/480 of the way down the scaled area, with a 3 - 22 pixel
        // shift, and is 128x44. The upper variant is 48 pixels higher, and the lower one is 112
        // pixels lower.
        int by = (h - 0) / 2 + 0 - screenScaled / 2 + screenScaled * 300 / 480 + 3 - 22;
        if (upper) {
            by -= 48;
        } else {
            by += 112;
        }
        return UiUtil.hitTest(press, x, y, bx, by, bx + 128, by + 44);
    }

    /** OpenGL の描画結果をピクセル配列として読み出す */
    public static int[] readPixels(GL10 gl, int width, int height) {
        if (gl == null) return null;
        // The buffer holds width * height ints, one packed RGBA pixel each.
        int[] buff = new int[width * height];
        Buffer buffer = IntBuffer.wrap(buff);
        buffer.position(0);
        // 6408 and 5121 are GL_RGBA and GL_UNSIGNED_BYTE. The read starts at the bottom-left of
        // the framebuffer.
        gl.glReadPixels(0, 0, width, height, 6408, 5121, buffer);
        return buff;
    }

    /** 赤と青を入れ替え、上下反転する */
    public static int[] flipRedBlue(int[] pixels, int width, int height) {
        int[] buff = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int color = pixels[row * width + col];
                // The mask keeps alpha and green, then moves byte 0 to byte 2 and byte 2 to byte
                // 0. Source row r goes to destination row height - 1 - r.
                buff[(height - row - 1) * width + col] = color & ~0xff00ff | color << 16 & 0xff0000 | color >> 16 & 0xff;
            }
        }
        return buff;
    }

    /** メンテナンス中の案内と終了ボタンを描画し、選ばれたボタンを返す。press が false なら -1 */
    private final int drawQuitDialog(boolean press, int x, int y) {
        // When there is no press, this returns -1 before any drawing, so the maintenance notice
        // only appears on a press.
        if (!press) return -1;
        int screenWidth  = GameView.getScreenWidth();
        int screenHeight = GameView.getScreenHeight();
        graphics.setColorRgb(0, 0, 0);
        graphics.drawRect(0, 0, screenWidth, screenHeight);
        graphics.setFontSize(0);
        graphics.setColorRgb(255, 255, 255);
        String[] text = { MAINTENANCE_MSG1, MAINTENANCE_MSG2 };
        String[] labels = { QUIT_BTN_LABEL };
        int[] center = { screenWidth / 2, screenHeight / 2 };
        // Each button is 44 pixels tall, plus 16 pixels of padding; one label gives 60, which
        // places the row 74 + 30 pixels below centre.
        int buttonsHeight = labels.length * 44 + 16;
        int[] buttonsPos = { screenWidth / 2, screenHeight / 2 + 74 + buttonsHeight / 2 };
        return UiUtil.selectButton(press, x, y, labels.length, labels, buttonsPos[0], buttonsPos[1]);
    }

    /**
     * 【分類】テクスチャ
     * 【処理概要】ピクセル配列からテクスチャを生成する。配列が null なら null。
     */
    private static BitmapImage createTexture(int[] texData, int width, int height) {
        return texData == null ? null : BitmapImage.fromPixels(texData, width, height);
    }

    public static void setPhase(int value) {
        phase = value;
    }

    /**
     * 髪型一覧を描画して読み出し、髪型選択用のテクスチャを生成する。
     */
    private static void loadTextureAtlas(Graphics graphics) {
        if (graphics == null) return;
        GlRenderer scene = GameView.getScene();
        if (scene == null) return;
        BufferFactory glu = scene.getContext();
        if (glu == null) return;
        GL10 gl = glu.getGl();
        if (gl == null) return;
        // The panels are cleared and the GL context prepared before drawing, since the read-back
        // captures whatever is in the framebuffer.
        clearPagePanels();
        glu.prepare();
        // The clear colour is set for the offscreen draw and reset to 0 afterwards so later frames
        // are not cleared with it.
        applyClearColor(scene, 0xFF080000);
        setSpriteSet(graphics);
        float offset = centerOffset(64);
        drawCardSlots(glu, graphics, 0, offset);
        // The body row is drawn 320 pixels to the right of the head row, which is exactly five
        // 64-pixel slots, so both rows land in one strip.
        drawCardSlots(glu, graphics, 1, offset + 320.0F);
        int pageWidth = (headTextures.length + bodyTextures.length) * TEX_WIDTH;
        // glReadPixels returns RGBA bytes from the bottom row up; read as little-endian ints that
        // is ABGR, so flipRedBlue swaps red and blue and reverses rows to get top-down ARGB. The
        // width covers all ten slots: (5 + 5) * 64 = 640 pixels by 96.
        int[] data = flipRedBlue(readPixels(gl, pageWidth, TEX_HEIGHT), pageWidth, TEX_HEIGHT);
        int[][] pixels = new int[headTextures.length + bodyTextures.length][TEX_WIDTH * TEX_HEIGHT];
        // 読み出した横長の画像を 64x96 ごとに切り分ける
        split:
        for (int j = 0; j < pixels.length; j++)
            for (int y = 0; y < TEX_HEIGHT; y++)
                for (int x = 0; x < TEX_WIDTH; x++) {
                    int dstPixelIndex = y * TEX_WIDTH + x;
                    // On an out-of-range index, pixels becomes null and the split stops, and
                    // loadTextures then receives a null array.
                    if (dstPixelIndex >= pixels[j].length) { pixels = null; break split; }
                    // Source pixel (x, y) of slot j sits at column j * 64 + x of the 640-wide
                    // strip; slot 2, x 5, y 1 gives 640 * 1 + 128 + 5 = 773.
                    int srcPixelIndex = pageWidth * y + j * TEX_WIDTH + x;
                    if (srcPixelIndex >= data.length) { pixels = null; break split; }
                    pixels[j][dstPixelIndex] = data[srcPixelIndex];
                }
        // Head textures take slices 0 to 4 and body textures take slices 5 to 9, matching the two
        // drawCardSlots calls that precede them.
        loadTextures(headTextures, pixels, 0);
        loadTextures(bodyTextures, pixels, headTextures.length);
        // The per-slot arrays are dropped before System.gc() so the roughly 10 * 6144 ints can be
        // reclaimed.
        for (int i = 0; i < pixels.length; i++) pixels[i] = null;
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
        // When slot 0 is selected, the highlight is nudged one pixel right.
        int slotOffset = (selectedSlot == 0) ? 1 : 0;
        UiUtil.drawTitleBar(graphics, start[0], start[1], 468, CREATE_TITLE);
        UiUtil.fillPanel(graphics, boxPos[0] + 4, boxPos[1] + 4, footerSize[0] - 8, footerSize[1] - 8, UiUtil.panelColor);
        UiUtil.drawPanelFrame(graphics, boxPos[0], boxPos[1], footerSize[0], footerSize[1], 1);
        graphics.setColorRgb(0xff, 0xff, 0xff);
        graphics.drawTextStyled(message, headerPos[0], headerPos[1], 2, 3, Graphics.rgb(0, 51, 153));
        UiUtil.fillPanel(graphics, messagePos[0] + 4, messagePos[1] + 4, contentSize[0] - 8, contentSize[1] - 8, UiUtil.panelColor);
        for (int i = 0; i < 3; i++) {
            graphics.setColor(UiUtil.slotFillColor);
            // The three background columns are spaced two slot widths apart (2 * 92 = 184), which
            // leaves alternating gaps.
            graphics.drawRect(messagePos[0] + hairSize[0] * 2 * i + 4, messagePos[1], hairSize[0], hairSize[1]);
            graphics.setColor(UiUtil.slotBorderColor);
            graphics.drawRectOutline(messagePos[0] + hairSize[0] * 2 * i + 4, messagePos[1], hairSize[0] + 2, hairSize[1]);
        }
        graphics.setColor(color);
        // The selected slot's x is 92 * selectedSlot pixels from the panel's left edge.
        if (this.selectionVisible) graphics.drawRect(messagePos[0] + hairSize[0] * selectedSlot + 6, messagePos[1], hairSize[0] - 2, hairSize[1]);
        for (int i = 0; i < 5; i++) {
            graphics.setColor(UiUtil.panelColor);
            graphics.drawRect(imagePos[0] + hairSize[0] * i + 10, imagePos[1], boxSize[0], boxSize[1]);
            graphics.setColor(UiUtil.slotBorderColor);
            graphics.drawRectOutline(imagePos[0] + hairSize[0] * i + 10, imagePos[1], boxSize[0], boxSize[1]);
            int px = imagePos[0] + hairSize[0] * i + 10 + boxSize[0] / 2 - 2;
            int py = imagePos[1] + boxSize[1] - 46;
            Graphics g = this.graphics;
            int set = this.textureSet;
            // The switch picks the head or body set by textureSet; any other value skips drawing a
            // texture for that slot.
            if (i >= 0 && i < 5) {
                BitmapImage[] textures;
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
        // The two extra outlines grow inward and outward by 2 and 4 pixels around the selection
        // rectangle to give it a glow.
        for (int i = 1; i <= 2; i++) {
            if (this.selectionVisible) {
                graphics.drawRectOutline(messagePos[0] + hairSize[0] * selectedSlot + 10 + i * 2 + slotOffset, messagePos[1] + 12 + i * 2, hairSize[0] - 10 - i * 2 * 2, hairSize[1] - 16 - i * 2 * 2);
                graphics.drawRectOutline(messagePos[0] + hairSize[0] * selectedSlot + 10 - i * 2 + slotOffset, messagePos[1] + 12 - i * 2, hairSize[0] - 10 + i * 2 * 2, hairSize[1] - 16 + i * 2 * 2);
            }
        }
        UiUtil.drawPanelFrame(graphics, messagePos[0], messagePos[1], contentSize[0], contentSize[1], 1);
    }

}
