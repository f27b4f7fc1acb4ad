package app.roms.game;

import app.roms.AppRoot;
import app.roms.battle.FrameSet2;
import app.roms.battle.Item;
import app.roms.battle.ObjectFlags;
import app.roms.battle.ServerClient;
import app.roms.battle.SkillTable;
import app.roms.battle.SyncWorker;
import app.roms.battle.UiUtil;
import app.roms.render.BitmapImage;
import app.roms.render.Graphics;
import app.roms.view.GameView;

public final class CharacterCreateScreen extends FadeScreen {

    private static BitmapImage dialogB;
    private static BitmapImage dialogC;
    private static BitmapImage backgroundImage;

    private static int phase = 0;

    // encoded request paths, appended to the server base url
    private static final byte[] VERSION_PATH = {};
    private static final byte[] CHARACTER_LIST_PATH = {};
    private static final byte[] DELETE_PATH = {};
    private static final byte[] CREATE_PATH = {};
    private static final byte[] BALANCE_PATH = {};
    private static final byte[] PURCHASE_PATH = {};
    private static final byte[] SPARE_PATH = {};
    private static final byte[] KEY_EXCHANGE_PATH = {};

    private int state;
    private int nextState;
    private boolean stateChanged;
    private boolean justEntered;
    private int idleCount;
    private int stateFrames;
    private int delayResult;
    private boolean delayReady;
    private int netState;
    private boolean actionChanged;
    private boolean confirmChanged;
    private int createResult;
    private boolean genderChanged;
    private boolean hairChanged;
    private boolean worldChanged;
    private boolean createConfirmChanged;
    private boolean choiceChanged;
    private boolean quitChanged;
    private boolean memberChanged;
    private boolean creatingNew;
    private boolean listRequested;
    private boolean errorChanged;
    private int deleteResult;
    private int entryState;
    private String entryNameA;
    private String entryNameB;
    private int memberPage;
    private boolean deletePending;
    private boolean createPending;
    private boolean connectErrorChanged;
    private int purchaseStep;
    private int ownedSP;
    private int balanceResult;
    private int purchaseResult;
    private int purchaseSelected;
    private boolean purchaseChanged;
    private int shortageChoice;
    private boolean shortageChanged;
    private boolean exitChanged;
    private boolean loadErrorChanged;
    private long lastRetryTime;
    private SyncWorker cardInfo;

    // assigned once at construction
    private final int layoutWidth;
    private final int layoutHeight;
    private final int titleWidth;
    private final int titleHeight;
    private final int panelWidth;
    private final int panelHeight;
    private final int slotWidth;
    private final int slotHeight;
    private final int slotSpacing;
    private final int buttonWidth;
    private final int buttonHeight;
    private final int listWidth;
    private final int listHeight;
    private final int listRows;
    private final int marginX;
    private final int marginY;
    private final int headerHeight;
    private final int footerHeight;
    private final int labelOffset;

    private int playCharacter;
    private int selectedSlot;
    private int choiceIndex;
    private int memberChoice;
    private boolean noticeDismissed;
    private int menuIndex;
    private int lastMenuIndex;
    private boolean menuInitialized;
    private int characterIndex;
    private int actionIndex;
    private int confirmIndex;
    private int selectStep;
    private int genderIndex;
    private int hairIndex;
    private int worldIndex;
    private int worldScroll;
    private int createConfirmIndex;
    private int createStage;
    private int genderValue;
    private int hairValue;
    private int worldId;
    private String characterName;
    private int animFrame;

    // runs one step of the screen's state machine and returns the wait before the next step
    @Override
    public final int nextScene() {
        this.input.locked = GameView.isPrimaryTouchDown();
        this.input.hidden = GameView.isPrimaryTouchHeld();
        this.input.solid = GameView.isPrimaryFlag();
        this.input.active = GameView.isFirstKeyReleased();
        this.input.priority = GameView.getPrimaryTouchX();
        this.input.zOrder = GameView.getPrimaryTouchY();
        if (cardInfo != null) {
            cardInfo.acquireWriteLock();
            if (cardInfo.sessionTimer.syncPending) {
                int code = cardInfo.sessionTimer.syncCode;
                int value = cardInfo.sessionTimer.syncValue;
                SyncWorker.connected = cardInfo.sessionTimer.syncClientId;
                if (code == 0) {
                    SyncWorker.clientId = value;
                    netState = 1;
                } else {
                    netState = 2;
                }
                cardInfo.sessionTimer.syncPending = false;
            }
            cardInfo.releaseWriteLock();
        }
        switch (state) {
            case 0: {
                GameContext.resetSession();
                if (phase == 0) {
                    GameContext.clearSaveState();
                }
                GameContext.refreshInventory();
                if (phase == 0) {
                    changeState(1);
                } else if (phase == 1) {
                    memberPage = 2;
                    changeState(29);
                } else if (phase == 2) {
                    AppRoot.openUrl(GameView.decodeString(GameContext.urlIndex));
                    AppRoot.finishApp();
                }
                break;
            }
            case 1: {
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
                if (decided) {
                    if (memberChoice == 0) {
                        AppRoot.openUrl(GameView.decodeString(GameContext.confirmMessage));
                        AppRoot.finishApp();
                    } else if (memberChoice == 1) {
                        changeState(27);
                    } else if (memberChoice == 2) {
                        entryState = 0;
                        entryNameA = null;
                        entryNameB = null;
                        changeState(28);
                    }
                }
                break;
            }
            case 6:
                downloadData();
                break;
            case 7: {
                if (GameContext.dataReady) {
                    changeState(8);
                    break;
                }
                System.gc();
                if (GameContext.checkStorageA() != 0) {
                    changeState(23);
                    break;
                }
                System.gc();
                if (GameContext.checkStorageB() != 0) {
                    changeState(23);
                    break;
                }
                System.gc();
                GameContext.loadSpriteSet(GameContext.sheetIds[1], 40, GameContext.sheetX[1], GameContext.sheetY[1], GameContext.sheetZ[1]);
                GameContext.loadSpriteSet(GameContext.frameIds, 20, GameContext.frameXs, GameContext.frameYs, GameContext.frameSizes);
                FrameSet2[] frames = new FrameSet2[GameContext.groupCount];
                frames[0] = GameContext.frameSets[0];
                frames[1] = GameContext.frameSets[0];
                GameContext.loadSpriteSet(GameContext.groupIds, 80, GameContext.groupCount, frames, null);
                System.gc();
                if (GameContext.checkLoadErrors() != 0) {
                    changeState(23);
                    break;
                }
                System.gc();
                System.gc();
                SyncWorker.loadMapTable();
                if (GameContext.lowMemory) {
                    System.gc();
                }
                Item.loadItems();
                System.gc();
                SkillTable.loadSkills();
                System.gc();
                SkillTable.loadLevels();
                System.gc();
                GameContext.dataReady = true;
                changeState(8);
                break;
            }
            case 8: {
                ObjectFlags input = this.input;
                boolean pressed = input.solid;
                boolean released = input.active;
                int touchX = input.priority;
                int touchY = input.zOrder;
                int screenWidth = GameView.getScreenWidth();
                int screenHeight = GameView.getScreenHeight();
                if (justEntered) {
                    GameContext.playBgm(1);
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
                    if (!noticeDismissed) {
                        if (UiUtil.isClickedRect(released, touchX, touchY, 0, 0, screenWidth, screenHeight)) {
                            noticeDismissed = true;
                        }
                        break;
                    }
                    int width = GameView.getScreenWidth();
                    int height = GameView.getScreenHeight();
                    float scaleX = width / 800.0F;
                    float scaleY = (height - 0) / 480.0F;
                    int scaledHeight = (int) ((scaleX < scaleY ? scaleX : scaleY) * 480.0F);
                    int centerX = width / 2;
                    int labelY = (height - 0) / 2 + 0 - scaledHeight / 2 + scaledHeight * 300 / 480 + 3;
                    int labelWidth = Graphics.measureWithFont(3, menuLabels[menuIndex]);
                    int labelHeight = Graphics.getFontHeight(3);
                    if (UiUtil.isClickedRect(released, touchX, touchY, centerX - labelWidth / 2, labelY, labelWidth / 2 + centerX, labelY + labelHeight)
                            && !GameView.hasSwipeDirection(3)) {
                        menuInitialized = true;
                        GameContext.playSe(1);
                        if (menuIndex == 0) {
                            creatingNew = true;
                            changeState(9);
                        } else if (menuIndex == 1) {
                            changeState(15);
                        } else if (menuIndex == 2) {
                            changeState(16);
                        } else if (menuIndex == 3) {
                            AppRoot.openUrl(GameView.decodeString(GameContext.messageIndex));
                            AppRoot.finishApp();
                        } else if (menuIndex == 4) {
                            memberPage = 0;
                            changeState(29);
                        } else if (menuIndex == 5) {
                            memberPage = 1;
                            changeState(29);
                        } else if (menuIndex == 6) {
                            memberPage = 2;
                            changeState(29);
                        } else if (menuIndex == 7) {
                            AppRoot.openUrl(GameView.decodeString(GameContext.urlIndex));
                            AppRoot.finishApp();
                        }
                        break;
                    }
                    if (hitTestButton(pressed, touchX, touchY, true)) {
                        menuIndex--;
                        if (menuIndex < 0) {
                            menuIndex = 7;
                        }
                        GameContext.playSe(4);
                    } else if (hitTestButton(pressed, touchX, touchY, false)) {
                        menuIndex++;
                        if (8 <= menuIndex) {
                            menuIndex = 0;
                        }
                        GameContext.playSe(4);
                    }
                    lastMenuIndex = UiUtil.stepIndex(menuIndex, lastMenuIndex, 8, 1);
                }
                break;
            }
            case 9: {
                MenuButtons.setLabels(UiUtil.emptyText, UiUtil.emptyText);
                MessageBox.clear();
                if (stateFrames <= 0) {
                    if (creatingNew) {
                        GameContext.clearSaveState();
                    }
                    break;
                }
                ServerClient client = ServerClient.getInstance();
                client.setVersionUrl(SyncWorker.buildUrl() + GameView.decodeString(CHARACTER_LIST_PATH));
                if (client.loadInventory(GameView.decodeString(new byte[] {}) + GameContext.playerId) != 0) {
                    listRequested = true;
                    changeState(10);
                    break;
                }
                listRequested = true;
                if (client.getItemTotal() == -2) {
                    changeState(19);
                } else if (!loadSlots(client)) {
                    changeState(10);
                } else if (!loadCharacterStats(client)) {
                    changeState(10);
                } else {
                    changeState(11);
                    initSlots();
                }
                break;
            }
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
                    GameContext.playBgm(9);
                }
                if (stateFrames > 0) {
                    if (deletePending) {
                        deletePending = false;
                        ServerClient client = ServerClient.getInstance();
                        client.setNoticeUrl(SyncWorker.buildUrl() + GameView.decodeString(DELETE_PATH));
                        GameContext.setCharacterSlot(characterIndex);
                        GameContext.prepareDownload();
                        if (client.deleteCharacter(GameContext.playerId, characterIndex) == 0) {
                            if (client.getDeleteStatus() == 1) {
                                if (client.loadInventory(GameView.decodeString(new byte[] {}) + GameContext.playerId) == 0) {
                                    if (loadSlots(client)) {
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
                            characterIndex = Ui.instance.selectSlot(pressed, touchX, touchY, characterIndex, 5, listBounds);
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
                                int[] slotPos = {panelPos[0] + 20, panelPos[0] + 172, panelPos[0] + 320, panelPos[1] + 18};
                                int[] slotSize = {130, 194};
                                int slotX = slotPos[1];
                                int slotY = slotPos[3];
                                slotTapped = UiUtil.isClickedRect(released, touchX, touchY, slotX, slotY, slotX + slotSize[0], slotY + slotSize[1]);
                            }
                            if (slotTapped) {
                                if (!GameContext.inGame && !GameContext.tutorialDone || characterIndex == 0) {
                                    GameContext.playSe(1);
                                    GameContext.selectedChar = characterIndex;
                                    if (isSlotUnavailable(characterIndex)) {
                                        selectStep = 5;
                                    } else if (GameContext.charLevels[characterIndex] > 0) {
                                        selectStep = 1;
                                        actionIndex = 0;
                                    } else {
                                        purchaseStep = 0;
                                        changeState(17);
                                    }
                                } else {
                                    GameContext.playSe(3);
                                }
                            } else if (MenuButtons.hitTestButton(released, touchX, touchY, 0, GameContext.getTouchId())) {
                                changeState(8);
                                GameContext.playSe(2);
                            }
                            break;
                        }
                        case 1: {
                            if (GameContext.charCounts[characterIndex] > 0) {
                                String[] actions = {"このキャラクターでゲーム開始", "このキャラクターを削除する", ""};
                                actionChanged = false;
                                boolean decided;
                                if (released) {
                                    int hit = UiUtil.selectList(released, touchX, touchY, actions.length, actions, screenWidth / 2, screenHeight / 2);
                                    if (hit >= 0) {
                                        decided = hit == actionIndex;
                                    } else {
                                        decided = false;
                                    }
                                } else {
                                    if (held) {
                                        int hit = UiUtil.selectList(held, touchX, touchY, actions.length, actions, screenWidth / 2, screenHeight / 2);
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
                                    if (!GameContext.inGame && !GameContext.tutorialDone || actionIndex != 1) {
                                        confirmIndex = 1;
                                        if (actionIndex == 0) {
                                            selectStep = 2;
                                            confirmIndex = 0;
                                        } else if (actionIndex == 1) {
                                            selectStep = 2;
                                        } else if (actionIndex == 2) {
                                            selectStep = 0;
                                        }
                                        GameContext.playSe(1);
                                    } else {
                                        GameContext.playSe(3);
                                    }
                                } else if (MenuButtons.hitTestButton(released, touchX, touchY, 0, GameContext.getTouchId())) {
                                    selectStep = 0;
                                    GameContext.playSe(2);
                                }
                            } else {
                                actionChanged = false;
                                boolean decided;
                                if (released) {
                                    int hit = createSlotIndex(released, touchX, touchY);
                                    if (hit >= 0) {
                                        decided = hit == actionIndex;
                                    } else {
                                        decided = false;
                                    }
                                } else {
                                    if (held) {
                                        int hit = createSlotIndex(held, touchX, touchY);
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
                                        if (GameContext.inGame || GameContext.tutorialDone) {
                                            GameContext.playSe(3);
                                            break;
                                        }
                                        createStage = 0;
                                        genderIndex = 0;
                                        Graphics graphics = this.graphics;
                                        loadCharacterTextures();
                                        dialogB = renderCharacterModel(graphics, 1, 0, 0, 0, 0);
                                        dialogC = renderCharacterModel(graphics, 1, 1, 0, 0, 0);
                                        loadTextureAtlas(this.graphics);
                                        changeState(12);
                                    } else {
                                        selectStep = 0;
                                    }
                                    GameContext.playSe(1);
                                } else if (MenuButtons.hitTestButton(released, touchX, touchY, 0, GameContext.getTouchId())) {
                                    selectStep = 0;
                                    GameContext.playSe(2);
                                }
                            }
                            break;
                        }
                        case 2: {
                            if (actionIndex == 0) {
                                confirmChanged = false;
                                boolean decided;
                                if (released) {
                                    int hit = UiUtil.selectOption(released, touchX, touchY, 2, UiUtil.dialogTheme, screenWidth / 2, screenHeight / 2);
                                    if (hit >= 0) {
                                        decided = hit == confirmIndex;
                                    } else {
                                        decided = false;
                                    }
                                } else {
                                    if (held) {
                                        int hit = UiUtil.selectOption(held, touchX, touchY, 2, UiUtil.dialogTheme, screenWidth / 2, screenHeight / 2);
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
                                        playCharacter = characterIndex;
                                        changeState(13);
                                    } else {
                                        selectStep = 1;
                                    }
                                    GameContext.playSe(1);
                                } else if (MenuButtons.hitTestButton(released, touchX, touchY, 0, GameContext.getTouchId())) {
                                    selectStep = 1;
                                    GameContext.playSe(2);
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
                                        deletePending = true;
                                        deleteResult = 0;
                                        selectStep = 4;
                                    } else {
                                        selectStep = 1;
                                    }
                                    GameContext.playSe(1);
                                } else if (MenuButtons.hitTestButton(released, touchX, touchY, 0, GameContext.getTouchId())) {
                                    selectStep = 1;
                                    GameContext.playSe(2);
                                }
                            }
                            break;
                        }
                        case 3: {
                            MessageBox.clear();
                            if (UiUtil.isButtonPressed(released, touchX, touchY, 3)) {
                                selectStep = 0;
                                GameContext.playSe(1);
                            } else if (MenuButtons.hitTestButton(released, touchX, touchY, 0, GameContext.getTouchId())) {
                                selectStep = 0;
                                GameContext.playSe(2);
                            }
                            break;
                        }
                        case 4: {
                            MessageBox.clear();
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
                                GameContext.playSe(1);
                            } else if (MenuButtons.hitTestButton(released, touchX, touchY, 0, GameContext.getTouchId())) {
                                selectStep = 0;
                                GameContext.playSe(2);
                            }
                            break;
                        }
                        case 6: {
                            if (UiUtil.isButtonPressed(released, touchX, touchY, 3)) {
                                changeState(8);
                                GameContext.playSe(1);
                            } else if (MenuButtons.hitTestButton(released, touchX, touchY, 0, GameContext.getTouchId())) {
                                changeState(8);
                                GameContext.playSe(2);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            }
            case 12: {
                ObjectFlags input = this.input;
                boolean held = input.hidden;
                boolean released = input.active;
                int touchX = input.priority;
                int touchY = input.zOrder;
                if (createPending) {
                    createPending = false;
                    ServerClient client = ServerClient.getInstance();
                    client.setCreateUrl(SyncWorker.buildUrl() + GameView.decodeString(CREATE_PATH));
                    if (client.createCharacter(GameContext.playerId, characterIndex, worldId, characterName, this.genderValue, this.hairValue) == 0) {
                        int status = client.getCreateStatus();
                        int error = client.getCreateError();
                        if (status == 1) {
                            if (client.loadInventory(GameView.decodeString(new byte[] {}) + GameContext.playerId) == 0) {
                                if (loadSlots(client)) {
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
                            GameContext.playSe(1);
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
                            Ui.instance.selectedName = null;
                            GameContext.playSe(1);
                            Graphics graphics = this.graphics;
                            int gender = this.genderValue;
                            int hair = this.hairValue;
                            unloadCharacterTextures();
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
                            fieldTapped = UiUtil.isClickedRect(released, touchX, touchY, fieldPos[0], fieldPos[1], fieldPos[0] + fieldSize[0], fieldPos[1] + fieldSize[1]);
                        }
                        if (fieldTapped) {
                            NameEntry.show(characterName);
                            createStage = 3;
                            GameContext.playSe(1);
                        }
                        break;
                    }
                    case 3: {
                        if (GameContext.checkKeyFlag(13) == 1) {
                            int pending = GameView.getPendingState();
                            if (pending == 2) {
                                characterName = GameView.fitTextToWidth(14);
                                createStage = 2;
                                GameContext.playSe(1);
                            } else if (pending == 0) {
                                createStage = 2;
                                GameContext.playSe(1);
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
                            int mode = GameContext.getSelectedMode();
                            int hit = selectWorld(released, touchX, touchY, scroll, mode);
                            if (hit >= 0) {
                                decided = hit == worldIndex;
                            }
                        } else if (held) {
                            int scroll = this.worldScroll;
                            int mode = GameContext.getSelectedMode();
                            int hit = selectWorld(held, touchX, touchY, scroll, mode);
                            if (hit >= 0) {
                                worldIndex = hit;
                                worldChanged = true;
                            }
                        }
                        if (decided) {
                            worldId = GameContext.worldIds[worldIndex];
                            createStage = 5;
                            createConfirmIndex = 1;
                            GameContext.playSe(1);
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
                            GameContext.playSe(1);
                            if (createConfirmIndex == 0) {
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
                            initSlots();
                            GameContext.playSe(1);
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
                            Ui.instance.selectedName = null;
                            GameContext.playSe(1);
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
                if (MenuButtons.hitTestButton(released, touchX, touchY, 0, GameContext.getTouchId())) {
                    if (createStage == 0) {
                        changeState(11);
                        createStage = 0;
                        GameContext.playSe(2);
                    } else if (createStage == 3) {
                        createStage = 2;
                    } else if (createStage == 4) {
                        createStage = 2;
                        GameContext.playSe(2);
                    } else if (createStage == 1 || createStage == 2 || createStage == 5 || createStage == 7) {
                        createStage--;
                        GameContext.playSe(2);
                    }
                } else if (MenuButtons.hitTestButton(released, touchX, touchY, 1, GameContext.getTouchId())
                        && createStage == 2 && characterName != null && characterName.length() > 0) {
                    createStage = 4;
                    worldIndex = 0;
                    GameContext.playSe(1);
                }
                break;
            }
            case 13:
                initCharacterList();
                break;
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
                if (Ui.instance.isConfirmTapped(input)) {
                    changeState(8);
                }
                break;
            }
            case 16: {
                ObjectFlags input = this.input;
                if (Ui.instance.isBackTapped(input)) {
                    changeState(8);
                }
                break;
            }
            case 17: {
                ObjectFlags input = this.input;
                boolean held = input.hidden;
                boolean released = input.active;
                int touchX = input.priority;
                int touchY = input.zOrder;
                if (purchaseStep == 0) {
                    MenuButtons.setLabels(UiUtil.emptyText, UiUtil.emptyText);
                    if (UiUtil.isButtonPressed(released, touchX, touchY, 3)) {
                        GameContext.playSe(1);
                        purchaseStep = 1;
                    }
                } else if (purchaseStep == 1) {
                    MenuButtons.setLabels(UiUtil.emptyText, UiUtil.emptyText);
                    ServerClient client = ServerClient.getInstance();
                    client.setBalanceUrl(SyncWorker.buildUrl() + GameView.decodeString(BALANCE_PATH));
                    balanceResult = client.queryBalance(GameView.decodeString(new byte[] {}) + GameContext.playerId);
                    purchaseStep = 2;
                } else if (purchaseStep == 2) {
                    MenuButtons.setLabels(UiUtil.emptyText, UiUtil.emptyText);
                    ServerClient client = ServerClient.getInstance();
                    if (balanceResult != 0) {
                        changeState(11);
                    } else if (client.getBalanceStatus() != 0) {
                        changeState(11);
                    } else {
                        ownedSP = client.getBalance();
                        purchaseSelected = 0;
                        purchaseStep = 3;
                    }
                } else if (purchaseStep == 3) {
                    MenuButtons.setLabels("", UiUtil.emptyText);
                    purchaseChanged = false;
                    boolean decided;
                    if (released) {
                        int hit = hitTestPurchaseMenu(released, touchX, touchY);
                        if (hit >= 0) {
                            decided = hit == purchaseSelected;
                        } else {
                            decided = false;
                        }
                    } else {
                        if (held) {
                            int hit = hitTestPurchaseMenu(held, touchX, touchY);
                            if (hit >= 0) {
                                purchaseSelected = hit;
                                purchaseChanged = true;
                            }
                        }
                        decided = false;
                    }
                    if (decided) {
                        GameContext.playSe(1);
                        if (purchaseSelected == 0) {
                            if (250 <= ownedSP) {
                                purchaseStep = 5;
                            } else {
                                purchaseStep = 11;
                            }
                        } else if (purchaseSelected == 1) {
                            shortageChoice = 1;
                            purchaseStep = 4;
                        } else if (purchaseSelected == 2) {
                            changeState(11);
                        }
                    } else if (MenuButtons.hitTestButton(released, touchX, touchY, 0, GameContext.getTouchId())) {
                        GameContext.playSe(3);
                        changeState(11);
                    }
                } else if (purchaseStep == 4) {
                    MenuButtons.setLabels(UiUtil.emptyText, UiUtil.emptyText);
                    shortageChanged = false;
                    boolean decided;
                    if (released) {
                        int hit = hitTestShortageDialog(released, touchX, touchY);
                        if (hit >= 0) {
                            decided = hit == shortageChoice;
                        } else {
                            decided = false;
                        }
                    } else {
                        if (held) {
                            int hit = hitTestShortageDialog(held, touchX, touchY);
                            if (hit >= 0) {
                                shortageChoice = hit;
                                shortageChanged = true;
                            }
                        }
                        decided = false;
                    }
                    if (decided) {
                        GameContext.playSe(1);
                        if (shortageChoice == 0) {
                            memberPage = 2;
                            changeState(29);
                        } else if (shortageChoice == 1) {
                            purchaseStep = 3;
                        }
                    }
                } else if (purchaseStep == 5) {
                    MenuButtons.setLabels(UiUtil.emptyText, UiUtil.emptyText);
                    ServerClient client = ServerClient.getInstance();
                    client.setPurchaseUrl(SyncWorker.buildUrl() + GameView.decodeString(PURCHASE_PATH));
                    String separator = GameView.decodeString(GameView.SEPARATOR);
                    purchaseResult = client.purchase(GameView.decodeString(new byte[] {}) + GameContext.playerId + separator
                            + GameView.decodeString(new byte[] {}) + GameContext.selectedChar + separator
                            + GameView.decodeString(new byte[] {}) + "250" + separator
                            + GameView.decodeString(new byte[] {}) + "30" + separator
                            + GameView.decodeString(new byte[] {}) + Integer.toString(GameContext.playerId + 30));
                    purchaseStep = 6;
                } else if (purchaseStep == 6) {
                    MenuButtons.setLabels(UiUtil.emptyText, UiUtil.emptyText);
                    ServerClient client = ServerClient.getInstance();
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
                        GameContext.playSe(1);
                        creatingNew = false;
                        changeState(9);
                    }
                } else if (purchaseStep == 9) {
                    MenuButtons.setLabels(UiUtil.emptyText, UiUtil.emptyText);
                    if (UiUtil.isButtonPressed(released, touchX, touchY, 3)) {
                        GameContext.playSe(1);
                        changeState(8);
                    }
                } else if (purchaseStep == 10) {
                    MenuButtons.setLabels(UiUtil.emptyText, UiUtil.emptyText);
                    if (UiUtil.isButtonPressed(released, touchX, touchY, 2)) {
                        GameContext.playSe(1);
                        changeState(11);
                    }
                } else if (purchaseStep == 11) {
                    MenuButtons.setLabels(UiUtil.emptyText, UiUtil.emptyText);
                    if (UiUtil.isButtonPressed(released, touchX, touchY, 2)) {
                        GameContext.playSe(1);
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
                    GameContext.playSe(1);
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
                if (stateFrames > 0 && UiUtil.isButtonPressed(released, touchX, touchY, 3)) {
                    GameContext.playSe(1);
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
                    int hit = drawDialog(released, touchX, touchY);
                    if (hit >= 0) {
                        decided = hit == 0;
                    } else {
                        decided = false;
                    }
                } else {
                    if (held && drawDialog(held, touchX, touchY) >= 0) {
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
                    int hit = showLoadFailure(released, touchX, touchY);
                    if (hit >= 0) {
                        decided = hit == 0;
                    } else {
                        decided = false;
                    }
                } else {
                    if (held && showLoadFailure(held, touchX, touchY) >= 0) {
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
                int elapsed = (int) (System.currentTimeMillis() - lastRetryTime);
                if (UiUtil.isTapped(released, touchX, touchY) || 10000 < elapsed) {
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
                if (UiUtil.isTapped(released, touchX, touchY) || 10000 < elapsed) {
                    AppRoot.finishApp();
                }
                break;
            }
            case 27:
                runLoginStep();
                break;
            case 28:
                runEntryStep();
                break;
            case 29:
                runCodeStep();
                break;
            case 30: {
                // key exchange: the server returns the session key encrypted with our public key
                GameView.generateRsaKeys();
                ServerClient client = ServerClient.getInstance();
                client.setKeyExchangeUrl(SyncWorker.buildUrl() + GameView.decodeString(KEY_EXCHANGE_PATH));
                client.clearPayload();
                if (client.fetchPayload(1, GameView.getPublicKeyBytes()) != 0) {
                    changeState(14);
                    break;
                }
                if (client.getPayloadType() == 1) {
                    GameView.setDesKey(GameView.rsaDecrypt(client.getPayload()));
                    changeState(3);
                } else {
                    changeState(14);
                }
                client.clearPayload();
                break;
            }
            case 31: {
                GameView.generateRsaKeys();
                ServerClient client = ServerClient.getInstance();
                client.setKeyExchangeUrl(SyncWorker.buildUrl() + GameView.decodeString(KEY_EXCHANGE_PATH));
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
        if (stateChanged) {
            state = nextState;
            stateChanged = false;
            justEntered = true;
            stateFrames = 0;
        } else {
            justEntered = false;
            stateFrames++;
        }
        if (delayReady) {
            phase = 0;
            return delayResult;
        } else {
            idleCount++;
            return 20000;
        }
    }
}
