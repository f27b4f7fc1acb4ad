package app.roms.game;

import app.roms.AppRoot;
import app.roms.battle.ObjectFlags;
import app.roms.battle.ServerClient;
import app.roms.battle.SyncWorker;
import app.roms.battle.UiUtil;
import app.roms.scene.Config;
import app.roms.render.BitmapImage;
import app.roms.render.Graphics;
import app.roms.view.GameView;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public final class CharacterCreateScreen extends FadeScreen {
    private static BitmapImage bannerImage;
    private static BitmapImage frameImage;
    private static BitmapImage frameShadowImage;
    private static BitmapImage backgroundImage;
    private static final byte[] noticePath = {};
    private static final byte[] accountChangePath = {};
    private static final byte[] memberPagePath = {};
    private static final BitmapImage[] slotImages = new BitmapImage[5];
    private static BitmapImage[] iconImages = new BitmapImage[5];
    private static BitmapImage[] iconMaskImages = new BitmapImage[5];
    private int returnState;
    private int pendingState;
    private boolean cancelRequested;
    private boolean firstFrame;
    private int frameCount;
    private int waitTimer;
    private boolean sessionStarted;
    private int syncResult;
    private String noticeBody;
    private int inputStep;
    private String firstInput;
    private String secondInput;
    private int changeResult;
    private int memberSiteType;
    private boolean hasNotice;
    private String noticeTitle;
    private SyncWorker worker;
    private final int layoutLeft;
    private final int layoutTop;
    private final int layoutWidth;
    private final int layoutHeight;
    private final int buttonLeft;
    private final int buttonTop;
    private final int buttonWidth;
    private final int buttonHeight;
    private final int listLeft;
    private final int listTop;
    private final int listWidth;
    private final int listHeight;
    private final int rowHeight;
    private int selectedSlot;
    private int imageLoadStep;

    private static int handleMenuButtons(boolean active, int priority, int zOrder) {
        int width = GameView.getScreenWidth();
        int height = GameView.getScreenHeight();
        int[] center = {width / 2, height / 2};
        int buttonY = center[1] - 170 + 74 + 52 + 52 + 74;
        String[] labels = {"", "",
                ""};
        return UiUtil.handleButtons(active, priority, zOrder, labels.length, labels, center[0], buttonY);
    }

    private void loadSlotImages() {
        imageLoadStep = 0;
        Graphics graphics = this.graphics;
        releaseImages(slotImages);
        for (int i = 0; i < 5; i++) {
            // a negative id marks an empty slot
            if (Game.slotIds[i] >= 0) {
                int srcX = Game.slotSrcX[i];
                int srcY = Game.slotSrcY[i];
                int width = Game.slotWidth[i];
                int height = Game.slotHeight[i];
                slotImages[i] = loadSlotImage(graphics, 0, srcX, srcY, width, height);
            }
        }
        System.gc();
    }

    private static int handleMemberPageConfirm(boolean active, int priority, int zOrder) {
        int width = GameView.getScreenWidth();
        int height = GameView.getScreenHeight();
        int[] center = {width / 2, height / 2};
        return UiUtil.handleConfirmButtons(active, priority, zOrder,
                new String[]{"\u30a2\u30d7\u30ea\u3092\u7d42\u4e86\u3057", "",
                "\u4f1a\u54e1\u30da\u30fc\u30b8\u3078\u884c\u304d\u307e\u3059\u304b\uff1f"}.length, UiUtil.confirmLabels, center[0], center[1]);
    }

    private void updateSync() {
        MenuButtons.setLabels(UiUtil.noLabel, UiUtil.noLabel);
        MessageBox.hideAll();
        if (firstFrame) {
            SyncWorker.USER_ID = -1;
            if (!Game.isConnected()) {
                Game.connect();
            }
            if (!Game.hasWorker()) {
                Game.createWorker();
            }
            worker = Game.getWorker();
            ServerClient server = ServerClient.getInstance();
            int count = server.getEntryCount(selectedSlot);
            int option = server.getEntryOption(selectedSlot);
            String url = SyncWorker.buildEntryUrl(count, option);
            // the slot number goes into the top bits of the id
            int userId = Game.baseId | selectedSlot << 28;
            worker.slotIndex = (int) (System.currentTimeMillis() & ~0L);
            int timestamp = worker.slotIndex;
            syncResult = 0;
            worker.setSlotId(-1);
            worker.setCount(count);
            worker.setOption(option);
            worker.sendString(url);
            ByteArrayOutputStream stream = new ByteArrayOutputStream(16);
            try {
                DataOutputStream out = new DataOutputStream(stream);
                out.writeInt(userId);
                out.writeInt(timestamp);
                out.writeInt(option);
                out.writeInt(0);
            } catch (Exception ignored) {}
            byte[] data = stream.toByteArray();
            worker.send(221201, data, data.length);
            stream.reset();
        }
        if (syncResult == 1) {
            worker.serverVersion = worker.slotIndex;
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
            sessionStarted = true;
            waitTimer = 10000;
        } else if (syncResult == 2) {
            changeState(18);
        } else if (worker.cancelState.isSet()) {
            worker.cancelState.clear();
            cancelRequested = true;
            pendingState = returnState;
        } else if (worker.isAborted()) {
            Game.disconnect();
            changeState(14);
        }
    }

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
            Ui.instance.drawMessage(graphics, messagePos[0], messagePos[1], msgLines, false, 0, false, 0);
            UiUtil.drawButtons(graphics, buttonPos[0], buttonPos[1], 0, lines, 0);
            result = UiUtil.handleButtons(active, priority, zOrder, lines.length, lines, buttonPos[0], buttonPos[1]);
        }
        return result;
    }

    private static void releaseBannerImage() {
        if (bannerImage != null) {
            bannerImage.release();
            bannerImage = null;
        }
    }

    private static int handleGifLoadError(boolean active, int priority, int zOrder) {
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
            result = UiUtil.handleButtons(active, priority, zOrder, lines.length, lines, buttonPos[0], buttonPos[1]);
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
        releaseImages(iconImages);
        releaseImages(iconMaskImages);
    }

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

    private void updateNotice() {
        if (frameCount == 0) {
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
                if (UiUtil.isTouchedIn(active, priority, zOrder, 0, 0, w, h)) {
                    changeState(0);
                }
            } else if (UiUtil.isTouchedIn(active, priority, zOrder, 0, 0, w, h)) {
                AppRoot.finishApp();
            }
        }
    }

    private void updateAccountChange() {
        ObjectFlags input = this.input;
        boolean active = input.active;
        int priority = input.priority;
        int zOrder = input.zOrder;
        int w = GameView.getScreenWidth();
        int h = GameView.getScreenHeight();
        if (inputStep == 0) {
            if (isInputFieldTapped(active, priority, zOrder, w / 2, h / 2, true, false)) {
                Game.playSound(1);
                textEditor.open(firstInput);
                inputStep = 1;
            } else if (isInputFieldTapped(active, priority, zOrder, w / 2, h / 2, false, true)) {
                Game.playSound(1);
                textEditor.open(secondInput);
                inputStep = 2;
            } else if (MenuButtons.isPressed(active, priority, zOrder, 0, 0)) {
                changeState(5);
            } else if (MenuButtons.isPressed(active, priority, zOrder, 1, 0) && firstInput != null && secondInput != null) {
                inputStep = 3;
            }
        } else if (inputStep == 1) {
            int result = GameView.getInputResult();
            if (result == 2) {
                Game.playSound(1);
                firstInput = GameView.getInputText(32);
                inputStep = 0;
            } else if (result == 0) {
                Game.playSound(3);
                inputStep = 0;
            }
        } else if (inputStep == 2) {
            int result = GameView.getInputResult();
            if (result == 2) {
                Game.playSound(1);
                secondInput = GameView.getInputText(32);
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
                if (server.getCreditAmount() == 1) {
                    changeResult = 1;
                } else {
                    changeResult = 0;
                }
                inputStep = 4;
            }
        } else if (inputStep == 4) {
            if (changeResult == 1) {
                if (UiUtil.isTouchedIn(active, priority, zOrder, 0, 0, w, h)) {
                    changeState(0);
                }
            } else if (UiUtil.isTouchedIn(active, priority, zOrder, 0, 0, w, h)) {
                AppRoot.finishApp();
            }
        }
    }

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
            Ui.instance.drawStyledMessage(graphics, centerX, centerY, waitMsg, 3, false, 0, false, 0);
        } else if (inputStep == 4) {
            MenuButtons.setLabels(UiUtil.noLabel, UiUtil.noLabel);
            if (changeResult == 1) {
                String[] msgLines = {"\u5909\u66f4\u304c\u5b8c\u4e86\u3057\u307e\u3057\u305f\u3002"};
                Ui.instance.drawStyledMessage(graphics, centerX, centerY, msgLines, 3, false, 0, false, 0);
            } else {
                String[] msgLines = {"\u5909\u66f4\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002",
                        "\u7aef\u672b\u306e\u901a\u4fe1\u72b6\u614b\u3084\u3001\u5165\u529b\u60c5\u5831\u3092",
                        "\u518d\u5ea6\u3054\u78ba\u8a8d\u304f\u3060\u3055\u3044\u3002",
                        "\u30a2\u30d7\u30ea\u3092\u7d42\u4e86\u3057\u307e\u3059\u3002"};
                Ui.instance.drawMessage(graphics, centerX, centerY, msgLines, false, 0, false, 0);
            }
        }
        MenuButtons.drawButtons(graphics, 0);
    }

    private void updateMemberPage() {
        if (frameCount == 0) {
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
            if (UiUtil.isTouchedIn(input.active, input.priority, input.zOrder, 0, 0, GameView.getScreenWidth(), GameView.getScreenHeight())) {
                AppRoot.finishApp();
            }
        }
    }
}
