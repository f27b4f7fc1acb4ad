package app.roms.game;

import app.roms.battle.Bounds;
import app.roms.core.common.CardInfo;
import app.roms.core.common.CharacterModel;
import app.roms.core.common.CharacterRenderer;
import app.roms.core.common.Entity;
import app.roms.core.common.UiParts;
import app.roms.core.resource.ResourceLoader;
import app.roms.scene.MatrixStack;
import app.roms.render.BitmapImage;
import app.roms.render.Graphics;
import app.roms.render.Sprite;
import app.roms.view.GameView;
import engine.gl.core.render.GlContext;
import engine.gl.core.render.Renderer;

import javax.microedition.khronos.opengles.GL10;

public final class CharacterCreateScreen extends BaseScreen {

    private static BitmapImage dialogA;
    private static BitmapImage dialogB;
    private static BitmapImage dialogC;
    private static BitmapImage backgroundImage;
    private static int phase = 0;
    public static int clientId = 12200;
    private static final byte[] encodedUserId = new byte[]{118, 101, 114, 46, 99, 103, 105};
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
    private static final String[] menuLabels = {"\u30b2\u30fc\u30e0\u958b\u59cb", "\u8a2d\u5b9a\u5909\u66f4", "\u30d8\u30eb\u30d7", "\u30b5\u30a4\u30c8\u3078", "\u4f1a\u54e1\u30da\u30fc\u30b8\u3078", "\u9000\u4f1a\u30da\u30fc\u30b8\u3078", "ShopPoint\u8cfc\u5165\u3078", "ShopPoint\u8cfc\u5165\u65b9\u6cd5\u3078"};
    private static CharacterRenderer spriteRenderer = new CharacterRenderer();
    private static final BitmapImage[] cachedImages = new BitmapImage[5];
    private static BitmapImage[] headTextures = new BitmapImage[5];
    private static BitmapImage[] bodyTextures = new BitmapImage[5];
    private int previousState;
    private int currentState;
    private boolean active;
    private boolean justEntered;
    private int idleCount;
    private int connectState;
    private int delayResult;
    private boolean cursor;
    private int netState;
    private boolean confirmEnabled;
    private boolean dialogCloseable;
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
    private int entryState;
    private String entryNameA;
    private String entryNameB;
    private int changeResult;
    private int memberPage;
    private boolean needSave;
    private boolean needSetup;
    private boolean rankChanged;
    private int shopState;
    private int ownedSP;
    private int serverResult;
    private int submitResult;
    private int purchaseSelected;
    private boolean purchaseEnabled;
    private int choiceIndex;
    private boolean memberPageEnabled;
    private boolean gifExitEnabled;
    private boolean exitChanged;
    private long lastRetryTime;
    private boolean loginOk;
    private String loginUser;
    private CardInfo cardInfo;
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
    private int imageHandle = ResourceLoader.defaultHandle;
    private int iconIndex = 0;
    private int selectedSlot = 0;
    private boolean loadFailed = false;
    private int tickCounter = 0;
    private final int lineCount = 2;
    private boolean listLoaded = false;
    private int menuIndex = 0;
    private int lastMenuIndex = 0;
    private boolean hasCharacter = false;
    private int characterIndex = 0;
    private int deleteSelected = 0;
    private int confirmIndex = 0;
    private int deleteStage = 0;
    private int scrollPos = 0;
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
    private int createStage = 0;
    private int charSlot = 0, typeValue = 0;
    private int characterTypeId = 0;
    private String characterName = "";
    private int selectionIndex = 0;
    private int cursorPos = 0;

    public CharacterCreateScreen() {
    }

    /**
     * Drops the alpha byte and keeps the low 24 RGB bits, e.g. 0xFF123456 becomes 0x00123456.
     */
    public static int setColor(int color) {
        return color & 0x00FFFFFF;
    }

    /**
     * Returns -1 without drawing when the dialog is not shown; otherwise returns whatever
     * UiParts.selectMenu reports for the two options.
     */
    private static int showVersionDialog(boolean result, int v, int btn) {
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
            // Each line or option takes 44 pixels plus a 16 pixel margin: three text lines give
            // 148 and two options give 104.
            int textHeight = lines.length * 44 + margin;
            int dialogHeight = options.length * 44 + margin;
            // Places the option menu below the text block: its centre sits at half the screen
            // height plus 148/2 + 104/2, i.e. 126 pixels below the middle.
            int[] buttonY = new int[] {screenWidth / 2, screenHeight / 2 + textHeight / 2 + dialogHeight / 2};
            result2 = UiParts.selectMenu(dialogResult, v, btn, options.length, options, buttonY[0], buttonY[1]);
            return result2;
        }
    }

    /**
     * Returns -1 when not visible; otherwise the result of a four-row UiParts.selectList placed in
     * the lowest of the stacked panels.
     */
    private static int showPlayerDialog(boolean visible, int pointerX, int pointerY, int scrollOffset, int cursorIndex) {
        int dialog;
        if (!visible) {
            return -1;
        } else {
            int screenWidth = GameView.getScreenWidth();
            int screenHeight = GameView.getScreenHeight();
            int cy = 240;
            int[] center = new int[] {screenWidth / 2, screenHeight / 2};
            int ax = center[0];
            int ay = center[1];
            int[] pos2 = new int[] {468, 48};
            int[] pos3 = new int[] {472, 66};
            int[] pos4 = new int[] {472, 100};
            int[] pos5 = new int[] {472, 236};
            // Panels stack downward from 240 pixels above the centre; each y is the previous y
            // plus the previous height (48, 66, 100). On a 480-high screen the list panel starts
            // at y = 214.
            int[] pos6 = new int[] {ax - pos2[0] / 2, ay - cy};
            int[] pos7 = new int[] {ax - pos3[0] / 2, pos2[1] + pos6[1]};
            int[] pos8 = new int[] {ax - pos4[0] / 2, pos7[1] + pos3[1]};
            int[] pos9 = new int[] {ax - pos5[0] / 2, pos8[1] + pos4[1]};
            int offsetBtnY = 6;
            // The list is inset by 2 pixels in width and 10 in height from its 472 by 236 panel,
            // and shifted down by 6.
            dialog = UiParts.selectList(visible, pointerX, pointerY, scrollOffset, cursorIndex, 4, pos9[0], pos9[1] + offsetBtnY, pos5[0] - 2, pos5[1] - 10, 16);
            return dialog;
        }
    }

    /**
     * Returns null before any drawing starts if the graphics, renderer, context or GL handle is
     * missing. Otherwise it always clears and captures, even when the arguments are out of range,
     * so callers may receive an image with no character in it.
     */
    private static BitmapImage renderCharacterModel(Graphics graph, int slot, int job, int race, int palette, int weapon) {
        if (graph == null) {
            return null;
        }
        Renderer engine = GameView.getRenderer();
        if (engine == null) {
            return null;
        }
        GlContext graphics = engine.getContext();
        if (graphics == null) {
            return null;
        }
        GL10 gl = graphics.getGl();
        if (gl == null) {
            return null;
        }
        graphics.begin();
        // This is 0xFF080000; applyClearColor reads only the RGB bytes, so the alpha byte has no
        // effect.
        int backColor = -16252928;
        applyClearColor(engine, backColor);
        setSpriteSet(graph);
        float heightOffset = centerOffset(40);
        // The character is drawn only for job 0-1, race 0-19, palette 0-4, and a weapon of 0 or in
        // 4500-4599; any other combination leaves just the cleared background.
        if ((job >= 0 && job < 2) && (race >= 0 && race < 20) && (palette >= 0 && palette < 5) && (weapon == 0 || (weapon >= 4500 && weapon < 4600))) {
            // Keeps the model at the same place relative to a 480-high layout: on a 640-high
            // screen this gives 206 + 80 = 286.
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
                // The raised alpha threshold applies only while the particles update and release;
                // it is set back to 0 so later draws are not cut off by it.
                engine.setAlphaThreshold(0.48f);
                Game.particleEmitters[0].update();
                Game.particleEmitters[0].release();
                for (int i = 0; i < Game.particleCounts[1]; ++i) {
                    Game.particleGroups[1][i].update();
                    Game.particleGroups[1][i].release();
                }
                engine.setAlphaThreshold(0.0f);
            }
        }
        int reach = 40;
        int size2 = 128;
        // Reads back a 40 by 128 pixel block from the frame just drawn.
        int[] pixels3 = readPixels(gl, reach, size2);
        // The red and blue channels are swapped before the pixels become a texture.
        int[] reversePixels = flipRedBlue(pixels3, reach, size2);
        BitmapImage image = createTexture(reversePixels, reach, size2);
        if (image == null) {
            return null;
        }
        // The clear colour is set back to black only after a successful capture; if createTexture
        // returns null, the dark clear colour stays in effect.
        image.upload();
        backColor = 0;
        applyClearColor(engine, backColor);
        return image;
    }

    /**
     * Only banks 0 and 1 are drawn; any other value returns with nothing drawn.
     */
    private static void drawCardSlots(GlContext graphics, Graphics graph, int bank, float offsetY) {
        if (bank < 0 || bank >= 2) {
            return;
        }
        float baseY = 192.0f + (GameView.getScreenHeight() - 480) / 2.0f;
        for (int slot = 0; slot < 5; ++slot) {
            // Slots sit 64 pixels apart from the given offset, e.g. slot 3 is at offsetY + 192.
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
                // The active tile sprite is turned off while the shared particle emitters update
                // and is turned back on afterwards. Both steps use the same null check, so the
                // sprite is never re-activated without first being deactivated.
                CharacterModel character = Game.getActiveTiles();
                if (character != null) {
                    ((Sprite) ResourceLoader.resolve(character.sprite.spriteId)).deactivate();
                }
                Game.particleEmitters[0].update();
                Game.particleEmitters[0].release();
                for (int j = 0; j < Game.particleCounts[1]; ++j) {
                    Game.particleGroups[1][j].update();
                    Game.particleGroups[1][j].release();
                }
                if (character != null) {
                    ((Sprite) ResourceLoader.resolve(character.sprite.spriteId)).activate();
                }
            }
        }
    }

    /**
     * Splits a packed 0xRRGGBB value into three channels and also clears the depth buffer. A null
     * renderer is ignored.
     */
    private static void applyClearColor(Renderer engine, int color) {
        if (engine != null) {
            float r = toUnitColor(color >> 16 & 255);
            float g = toUnitColor(color >> 8 & 255);
            float b = toUnitColor(color >> 0 & 255);
            engine.clearColor(r, g, b);
            engine.clearDepth();
        }
    }

    private static void setSpriteSet(Graphics graph) {
        if (graph != null) {
            int screenWidth = GameView.getScreenWidth();
            int screenHeight = GameView.getScreenHeight();
            graph.startFade(screenWidth, screenHeight);
            MatrixStack matrix = new MatrixStack();
            matrix.reset();
            float rotation = -180.0f;
            // The sprite set is mirrored by a 180 degree rotation about Y before it is assigned.
            matrix.rotateY(rotation);
            graph.setSpriteSet(matrix);
            graph.setOrigin(screenWidth, screenHeight);
        }
    }

    private void drawCharacterSelect(Graphics graph, int centerX, int centerY, int currentSlot) {
        int[] titleSize = new int[] {468, 48};
        // 234 is half the 468-pixel title width, which centres the title bar horizontally.
        int[] titlePos = new int[] {centerX - 234, centerY - 240};
        int[] boxSize2 = new int[] {472, 402};
        int[] boxPos4 = new int[] {centerX - boxSize2[0] / 2, titlePos[1] + titleSize[1]};
        int[] listSize = new int[] {464, 170};
        int[] arrayPos6 = new int[] {boxPos4[0] + 4, boxPos4[1] + 224 + 4};
        int[] arrowPos7 = new int[] {boxPos4[0] + 24, boxPos4[0] + 408, boxPos4[1] - 22};
        UiParts.drawBackground(graph, GameView.getScreenWidth(), GameView.getScreenHeight());
        UiParts.drawTitleBar(graph, titlePos[0], titlePos[1], titleSize[0], "キャラクター選択");
        UiParts.fillPanel(graph, boxPos4[0] + 2, boxPos4[1] + 2, boxSize2[0] - 4, boxSize2[1] - 4, UiParts.panelColor);
        UiParts.fillGradientPanel(graph, arrayPos6[0] + 2, arrayPos6[1], listSize[0], listSize[1], UiParts.panelColor, UiParts.gradientTop, UiParts.gradientBottom, 56, 0);
        UiParts.drawFrame(graph, boxPos4[0], boxPos4[1], boxSize2[0], boxSize2[1], 1);
        int[] cardPos = new int[] {boxPos4[0] + 20, boxPos4[0] + 172, boxPos4[0] + 320, boxPos4[1] + 18};
        // three cards: the previous, the current and the next slot
        for (int i = 0; i < 3; i++) {
            // Adding 5 before the modulo keeps the index non-negative, so current slot 0 shows
            // slots 4, 0, 1 and slot 4 shows 3, 4, 0.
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
            if (enabled == 1) {
                graph.setColorRgb(221, 248, 255);
                graph.drawRect(x, y, cardSize[0], cardSize[1]);
                graph.setColorRgb(89, 106, 169);
                graph.drawRectOutline(x, y, cardSize[0], cardSize[1]);
            } else {
                graph.setColorRgb(161, 162, 161);
                graph.drawRect(x, y, cardSize[0], cardSize[1]);
                graph.setColorRgb(51, 51, 51);
                graph.drawRectOutline(x, y, cardSize[0], cardSize[1]);
            }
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
                // cachedImages holds five entries, one per slot; the check keeps the lookup inside
                // that array.
                if (slot >= 0 && slot < cachedImages.length) {
                    drawScaledTexture(graph, iconX, iconY, cachedImages[slot], 2.0f);
                }
            }
            // Card text: an enabled empty slot offers to create a character; a disabled slot with
            // negative days offers to add a slot; any other disabled slot is marked expired, with
            // a no-data note if it is empty.
            if (enabled == 1) {
                if (hasData == 0) {
                    graph.setColorRgb(255, 255, 255);
                    graph.drawTextStyled("ｷｬﾗｸﾀｰ", x + cardSize[0] / 2, y + 80, 2, 3, Graphics.argb(0, 51, 153));
                    graph.drawTextStyled("作成", x + cardSize[0] / 2, y + 110, 2, 3, Graphics.argb(0, 51, 153));
                }
            } else if (days < 0) {
                graph.setColorRgb(255, 255, 255);
                graph.drawTextStyled("ｷｬﾗｸﾀｰ", x + cardSize[0] / 2, y + 64, 2, 3, Graphics.argb(0, 0, 0));
                graph.drawTextStyled("ｽﾛｯﾄの", x + cardSize[0] / 2, y + 94, 2, 3, Graphics.argb(0, 0, 0));
                graph.drawTextStyled("追加", x + cardSize[0] / 2, y + 124, 2, 3, Graphics.argb(0, 0, 0));
            } else {
                graph.setColorRgb(255, 255, 255);
                graph.drawTextStyled("期限切れ", x + cardSize[0] / 2, y + 10, 2, 3, Graphics.argb(0, 0, 0));
                if (hasData == 0) {
                    graph.setColorRgb(255, 255, 255);
                    graph.drawTextStyled("ｷｬﾗｸﾀｰ", x + cardSize[0] / 2, y + 80, 2, 3, Graphics.argb(0, 0, 0));
                    graph.drawTextStyled("ﾃﾞｰﾀなし", x + cardSize[0] / 2, y + 110, 2, 3, Graphics.argb(0, 0, 0));
                }
            }
            graph.setFontSize(2);
            graph.setColorRgb(255, 255, 255);
            graph.drawTextStyled(Integer.toString(slot + 1), cardPos[i] + 128, cardPos[3] + 158, 4, 4, Graphics.argb(0, 51, 153));
            graph.setFontSize(0);
            graph.setColorRgb(255, 255, 255);
            graph.drawTextStyled("Character", cardPos[i] + 52, cardPos[3] + 180, 2, 3, Graphics.argb(0, 51, 153));
        }
        String[] labels = new String[] {"名前", "レベル", "職業", "ワールド", "期限"};
        int[][] cells = new int[][] {{16, 238}, {296, 238}, {16, 296}, {16, 350}, {296, 296}};
        int[][] sizes = new int[][] {{102, 38}, {102, 38}, {102, 38}, {122, 38}, {102, 38}};
        for (int i = 0; i < 5; i++) {
            graph.setColorRgb(152, 196, 236);
            graph.drawRect(boxPos4[0] + cells[i][0], boxPos4[1] + cells[i][1], sizes[i][0], sizes[i][1]);
            graph.setColorRgb(255, 255, 255);
            int cellX = boxPos4[0] + cells[i][0];
            graph.drawTextStyled(labels[i], sizes[i][0] / 2 + cellX, boxPos4[1] + cells[i][1] + 6, 2, 4, Graphics.argb(0, 51, 153));
        }
        int[][] valuePos = new int[][] {{122, 244}, {432, 244}, {122, 300}, {192, 354}, {432, 300}};
        String[] values = new String[] {"no data", "---", "no data", "no data", "---"};
        int[] aligns = new int[] {1, 2, 1, 2, 2};
        int[] colors = new int[] {Graphics.argb(255, 255, 255), Graphics.argb(255, 255, 255),
                Graphics.argb(255, 255, 255), Graphics.argb(255, 255, 255), Graphics.argb(255, 255, 255)};
        // Without a ready character, the placeholder texts "no data" and "---" remain.
        if (Game.slotReady[currentSlot] > 0) {
            values[0] = Game.slotNames[currentSlot];
            values[1] = Integer.toString(Game.slotLevels[currentSlot]);
            values[2] = Entity.formatValue(Game.slotWeights[currentSlot]);
            values[3] = Game.getSlotInfo(currentSlot);
        }
        // Remaining days are shown only when slotEnabled is at most 1 and days are non-negative;
        // zero days is drawn in red.
        if (Game.slotEnabled[currentSlot] <= 1) {
            int days = Game.slotDays[currentSlot];
            if (days >= 0) {
                values[4] = Integer.toString(Game.slotDays[currentSlot]) + "日";
                if (days <= 0) {
                    colors[4] = Graphics.argb(255, 0, 0);
                }
            }
        }
        for (int i = 0; i < 5; i++) {
            graph.setColor(colors[i]);
            graph.drawTextStyled(values[i], valuePos[i][0] + boxPos4[0], valuePos[i][1] + boxPos4[1], aligns[i], 4, Graphics.argb(0, 0, 0));
        }
        if (Game.showProgress && Game.slotReady[currentSlot] > 0) {
            int[] gaugeSize = new int[] {200, 20};
            // The gauge has five fill widths, 20% apart: 40, 80, 120, 160 and 200 pixels.
            int[] gaugeWidths = new int[] {gaugeSize[0] * 20 / 100, gaugeSize[0] * 40 / 100, gaugeSize[0] * 60 / 100, gaugeSize[0] * 80 / 100, gaugeSize[0]};
            graph.setColorRgb(103, 103, 103);
            graph.drawRectOutline(boxPos4[0] + 248, boxPos4[1] + 356, gaugeSize[0], gaugeSize[1]);
            graph.setColorRgb(51, 51, 51);
            graph.drawRect(boxPos4[0] + 248 + 2, boxPos4[1] + 356 + 2, gaugeSize[0] - 4, gaugeSize[1] - 4);
            int charIndex = Game.slotCharIndex[currentSlot];
            // Every 20 max levels advance one gauge step, e.g. 65 gives step 3. The result is then
            // held to 0-4 so that gaugeWidths and levelThresholds are never indexed out of range.
            int level = Game.slotMaxLevels[charIndex] / 20;
            // clamp to the last gauge step
            if (level < 0) {
                level = 0;
            } else if (4 < level) {
                level = 4;
            }
            int width2 = gaugeWidths[level];
            Bounds bounds = Game.sprites[0].lookupBounds(9000, Game.levelThresholds[level]);
            graph.drawImageRegion((BitmapImage) ResourceLoader.resolve(Game.sprites[0].spriteId), boxPos4[0] + 248 + 4, boxPos4[1] + 356 + 4, width2, bounds.height,
                    bounds.left, bounds.top, bounds.width, bounds.height);
        }
        // scrollPos persists between draws so that the arrow animation continues from frame to
        // frame.
        scrollPos = UiParts.nextFrame(scrollPos, 8);
        UiParts.drawArrows(graph, arrowPos7[0], arrowPos7[1], arrowPos7[2], scrollPos);
    }
}
