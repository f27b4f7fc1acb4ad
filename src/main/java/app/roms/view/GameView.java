/*
 * Runs an Android game's frame loop from static and per-instance state: onTouchEvent, setKeyDown
 * and clearKeyDown set held and latched bits, and updateFrame turns them once per frame into
 * pressed, repeat and released masks that the query methods read. The first updateFrame after
 * onSurfaceChanged builds the render target, GL renderer and game resources, then enters a first
 * scene. Later frames switch scenes when the active FadeScreen asks. prepareSnapshot updates the
 * scene and may capture the GL frame, which draw then saves as JPEG. Static helpers store files
 * under the app data directory with a cipher and a byte scramble, and convert Shift_JIS text.
 */
package app.roms.view;

import app.model.Animator;
import app.model.BufferFactory;
import app.model.GlBlender;
import app.model.GlRenderer;
import app.model.MeshBuffers;
import app.model.ModelLoader;
import app.model.Painter;
import app.model.ShapeRenderer;
import app.model.EffectRenderer;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.EditText;

import app.roms.AppRoot;
import app.roms.game.CharacterCreateScreen;
import app.roms.game.DebugMenuScene;
import app.roms.game.FadeScreen;
import app.roms.game.Game;
import app.roms.game.GameScene;
import app.roms.game.ResultScene;
import app.roms.battle.SyncWorker;
import app.roms.render.BitmapImage;
import app.roms.render.Graphics;
import app.roms.resource.ResourceLoader;
import app.roms.scene.Config;
import app.roms.scene.MathUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.microedition.khronos.opengles.GL10;

public final class GameView
{
    /**
     * heldKeys as it stood at the previous updateFrame; the XOR against it finds bits that went
     * down since then.
     */
    private static int previousKeys;
    /**
     * Key bits down right now: set by setKeyDown and touch button zones, cleared by clearKeyDown,
     * touch button zones and setPendingText.
     */
    private static int heldKeys;
    /**
     * Bits newly down this frame plus any latched ones, recomputed by updateFrame.
     */
    private static int pressedKeys;
    /**
     * Bits set on key down and kept until the next updateFrame clears them, so a press released
     * between two frames still shows as pressed once. Letter keys that only touch heldKeys never
     * latch.
     */
    private static int latchedKeys;
    private static int lastKeyCode;
    /**
     * Bits to act on this frame: keys that changed or have been held long enough, plus
     * pressedKeys.
     */
    private static int repeatKeys;
    /**
     * Touch counterpart of previousKeys, with one bit per pointer id: bit 0 for id 0, bit 1 for id
     * 1.
     */
    private static int previousTouches;
    /**
     * Pointer bits currently down, kept up to date by onTouchEvent.
     */
    private static int heldTouches;
    private static int pressedTouches;
    /**
     * Pointer bits set on touch down and cleared each updateFrame, so a tap shorter than a frame
     * still registers.
     */
    private static int latchedTouches;
    private static int repeatTouches;
    /**
     * Pointers that were down last frame and are up now, computed in updateFrame.
     */
    private static int releasedTouches;
    public static byte[][] sharedBuffers;
    /**
     * Frame captured by prepareSnapshot and handed to draw, which saves and recycles it.
     */
    private static Bitmap snapshot;
    /**
     * Set by markSnapshotPending. It stays set until draw consumes the capture or prepareSnapshot
     * fails to make one.
     */
    private static boolean snapshotPending;
    /**
     * Set when a capture or its JPEG save fails; resetSnapshotFailed or a later successful save
     * clears it.
     */
    private static boolean snapshotFailed;
    /**
     * Set after a successful JPEG save and stays set until clearSnapshotSaved.
     */
    private static boolean snapshotSaved;
    /**
     * Key bytes for createDesCipher, used by encryptBlock and decryptData; set with setCipherKey.
     */
    private static byte[] cipherKey;
    /**
     * Key bytes for createDesKey in encryptData and decryptBlock; set with setDesKey.
     */
    private static byte[] desKey;
    /**
     * Filled by generateRsaKeys and null until then. rsaDecrypt uses the private half and
     * getPublicKeyBytes exports the public half.
     */
    private static PrivateKey privateKey;
    private static PublicKey publicKey;
    /**
     * Text waiting to be read: set by setPendingText mode 0, cleared by mode 1, filtered and
     * rewritten by fitTextToWidth.
     */
    private static String pendingText;
    private static ShapeRenderer shapeRenderer;
    private static EffectRenderer effectRenderer;
    private static GlBlender glHelper;
    public static String packageName;
    /**
     * Set by the constructor. The static methods use it for resources, system services and views,
     * so a GameView must be built before they run.
     */
    public static Activity activity;
    public static ModelLoader spriteRenderer;
    public static Animator gridRenderer;
    static int screenWidth;
    static int screenHeight;
    private static int frameStateA;
    private static int frameStateB;
    private static boolean ready;
    /**
     * Spin flag shared by acquireLock and releaseLock.
     */
    private static boolean lockHeld;
    /**
     * Counts updateFrame calls.
     */
    private static int frameCounter;
    /**
     * Screen-sized bitmap rebuilt each time the engine starts; getGraphics draws into it.
     */
    private static BitmapImage renderTarget = null;
    private static Graphics background = null;
    public static MeshBuffers activeMesh = null;
    public static Canvas drawCanvas = null;
    /**
     * GL renderer singleton wired up on engine start, then released and nulled when the surface
     * changes.
     */
    private static GlRenderer scene = null;
    public static int targetFps = 12;
    /**
     * Integer division gives 83 ms. The value is computed once at class load, so a later change to
     * targetFps does not update it.
     */
    public static int frameDelayMs = 1000 / targetFps;
    /**
     * Frames counted since fpsTimer. updateFrame copies the count to framesPerSecond once at least
     * 1000 ms have passed, then restarts counting.
     */
    private static int frameCount = 0;
    private static int framesPerSecond = 0;
    private static long fpsTimer = System.currentTimeMillis();
    /**
     * Duration of the last updateFrame in ms.
     */
    private static long updateTime = 0L;
    private static long elapsedTime = 0L;
    private static int[][] emptyTable = { };
    /**
     * Latest position per pointer id, indexed [id][0 for x, 1 for y]. It is kept after release and
     * then holds the lift point.
     */
    private static int[][] touchPos;
    /**
     * Where each pointer last went down.
     */
    private static int[][] touchDownPos;
    /**
     * Where each pointer last lifted.
     */
    private static int[][] touchUpPos;
    /**
     * Slot of the newest sample in each pointer's ring.
     */
    private static int[] sampleIndex;
    /**
     * Ring of the last 10 positions per pointer, indexed [id][slot][x or y]; -1 marks a slot not
     * filled since the last touch down.
     */
    private static int[][][] touchSamples;
    /**
     * Event time of each pointer's latest down, never cleared on release; 0 means never pressed.
     * findTouchIndex uses the largest time to pick the newest pointer.
     */
    private static final long[] touchDownTimes;
    /**
     * Swipe result from the last lift, holding one of the bits 1, 2, 4 and 8, or 0.
     */
    private static int swipeDirections;
    /**
     * Start point of the last swipe, or -1 when there is none.
     */
    private static int[] swipeStart;
    /**
     * Set by a lift so that the next updateFrame keeps the swipe result for one frame instead of
     * clearing it.
     */
    private static boolean swipeUpdated;
    /**
     * Path length in pixels of the last stroke, recorded even below the swipe threshold.
     */
    private static int swipeLength;
    /**
     * 0 when idle, 1 after startLoading, 2 when setPendingText supplies text; fitTextToWidth and
     * setPendingText mode 1 reset it to 0.
     */
    private static int pendingState;
    /**
     * False until the first changeScene; until then onTouchEvent skips the button zones.
     */
    private static boolean initialized;
    /**
     * Pad rectangle as {left, top, right, bottom}, with right and bottom exclusive in
     * findTouchIndex; the initial values fit an 800x480 screen.
     */
    private static int[] padArea;
    /**
     * Shift_JIS bytes that decodeString turns into the algorithm name used by every symmetric
     * cipher and key factory here.
     */
    private static final byte[] cipherAlgorithm;
    /**
     * Shift_JIS bytes decoded into the algorithm name for the RSA key pair and cipher.
     */
    private static final byte[] rsaAlgorithm;
    public static final byte[] marker;
    /**
     * Timestamps of the current updateFrame; frameDuration and elapsedTime are each an end time
     * minus frameStart.
     */
    private long frameStart;
    private long frameEnd;
    private long frameDuration;
    private boolean scenePending;
    /**
     * Created by showTextInput, together with cancelButton and textInput.
     */
    Button okButton;
    Button cancelButton;
    EditText textInput;
    private String platform;
    /**
     * Id of the active scene; updateFrame compares it with fadeScreen.nextScene to detect a
     * switch.
     */
    private int currentSceneId;
    /**
     * Active scene; changeScene releases the old one before making the next.
     */
    private FadeScreen fadeScreen;
    private String[] inputBuffer;
    private boolean resumed;
    /**
     * False until the first updateFrame on a surface builds the engine. onSurfaceChanged resets it
     * when a renderer existed, so the next frame builds again.
     */
    private boolean engineStarted;
    /**
     * Frames in a row with unchanged held keys, stopping at 4; updateFrame uses it for key repeat.
     */
    private int stateA;
    /**
     * Touch counterpart of stateA, counting frames with unchanged held pointers.
     */
    private int stateB;
    Handler handler;
    /**
     * Shared by the OK and cancel buttons that showTextInput creates.
     */
    ButtonClickListener clickListener;
    /**
     * Surface from onSurfaceChanged, handed to the GL renderer on engine start; null after
     * onSurfaceLost.
     */
    private GL10 gl;
    public boolean firstFrame;
    private boolean flagE;
    /**
     * Set true whenever a scene starts or prepareSnapshot updates the scene.
     */
    public boolean needsRedraw;
    private boolean flagF;
    /**
     * Each entry is {x, y, width, height}, matched by index with buttonMasks. onTouchEvent sets or
     * clears that mask when a plain down or up lands inside, edges included.
     */
    public static final int[][] buttonZones;
    public static final int[] buttonMasks;
    public static final String[] keyNames;
    public static boolean inputLocked;
    
    static {
        // Two pointers are tracked, ids 0 and 1, and each sample ring holds 10 entries.
        touchPos = (int[][])Array.newInstance(Integer.TYPE, 2, 2);
        touchDownPos = (int[][])Array.newInstance(Integer.TYPE, 2, 2);
        touchUpPos = (int[][])Array.newInstance(Integer.TYPE, 2, 2);
        sampleIndex = new int[2];
        touchSamples = (int[][][])Array.newInstance(Integer.TYPE, 2, 10, 2);
        touchDownTimes = new long[2];
        swipeDirections = 0;
        swipeStart = new int[2];
        swipeUpdated = false;
        swipeLength = 0;
        pendingState = 0;
        buttonZones = new int[][] { };
        buttonMasks = new int[] { };
        keyNames = new String[] { "", "DOWN", "LEFT", "RIGHT", "SOFT1", "SOFT2", "SELECT" };
        GameView.inputLocked = false;
        initialized = false;
        // Same {left, top, right, bottom} layout that updateTouchZones recomputes for the real
        // screen size.
        padArea = new int[] { 0, 140, 300, 440 };
        cipherAlgorithm = new byte[] { };
        rsaAlgorithm = new byte[] { };
        marker = new byte[] { 38 };
    }
    
    public GameView(final Activity activity) {
        this.platform = System.getProperty("microedition.platform");
        this.currentSceneId = 0;
        this.fadeScreen = null;
        this.inputBuffer = new String[2];
        this.resumed = false;
        this.engineStarted = false;
        this.stateA = 0;
        this.stateB = 0;
        this.handler = new Handler();
        this.clickListener = new ButtonClickListener(this);
        this.gl = null;
        this.firstFrame = true;
        this.flagE = false;
        this.needsRedraw = true;
        this.flagF = true;
        // Static state used by the file, resource and telephony helpers; a second GameView
        // overwrites it.
        GameView.packageName = activity.getPackageName();
        GameView.activity = activity;
    }
    
    public static void resetSnapshotFailed() {
        GameView.snapshotFailed = false;
    }
    
    public static boolean isSnapshotSaved() {
        return GameView.snapshotSaved;
    }
    
    public static void clearSnapshotSaved() {
        GameView.snapshotSaved = false;
    }
    
    /**
     * Returns a decoded prefix plus the subscriber id when isTargetOperator holds, otherwise the
     * SIM serial number. It returns null when the phone service is missing or, on the operator
     * path, when no subscriber id is available.
     */
    public static String getSubscriberKey() {
        final TelephonyManager telephonyManager = (TelephonyManager)GameView.activity.getSystemService("phone");
        if (telephonyManager == null) {
            return null;
        }
        if (isTargetOperator()) {
            final String subscriberId = telephonyManager.getSubscriberId();
            if (subscriberId == null) {
                return null;
            }
            return decodeString(new byte[] { }) + subscriberId;
        }
        else {
            return telephonyManager.getSimSerialNumber();
        }
    }
    
    /**
     * True only when the network operator name contains the decoded marker string and the SIM
     * serial is missing or shorter than 19 characters. Every other case gives false, including a
     * missing phone service or operator name.
     */
    public static boolean isTargetOperator() {
        final TelephonyManager telephonyManager = (TelephonyManager)GameView.activity.getSystemService("phone");
        if (telephonyManager == null) {
            return false;
        }
        final String networkOperatorName = telephonyManager.getNetworkOperatorName();
        if (networkOperatorName == null) {
            return false;
        }
        if (networkOperatorName.indexOf(decodeString(new byte[] { })) >= 0) {
            final String simSerialNumber = telephonyManager.getSimSerialNumber();
            if (simSerialNumber == null) {
                return true;
            }
            if (simSerialNumber.length() < 19) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Makes a fresh pair on each call, replacing both keys.
     */
    public static void generateRsaKeys() {
        final KeyPair rsaKeyPair = createRsaKeyPair();
        GameView.privateKey = rsaKeyPair.getPrivate();
        GameView.publicKey = rsaKeyPair.getPublic();
    }
    
    /**
     * Null until generateRsaKeys has run; otherwise the key's standard encoded bytes.
     */
    public static byte[] getPublicKeyBytes() {
        if (GameView.publicKey == null) {
            return null;
        }
        return GameView.publicKey.getEncoded();
    }
    
    /**
     * Scales an 800x480 reference layout. On 1280x720 the pad gets left 0, top 720*140/480 = 210,
     * right 1280*300/800 = 480 and bottom 680. Without a surface all four edges are 0, so no point
     * falls inside.
     */
    private static void updateTouchZones() {
        final int screenWidth = GameView.screenWidth;
        final int screenHeight = GameView.screenHeight;
        if (screenWidth > 0 && screenHeight > 0) {
            GameView.padArea[0] = 0;
            GameView.padArea[2] = screenWidth * 300 / 800;
            GameView.padArea[1] = screenHeight * 140 / 480;
            GameView.padArea[3] = screenHeight - 40;
        }
        else {
            GameView.padArea[0] = 0;
            GameView.padArea[2] = 0;
            GameView.padArea[1] = 0;
            GameView.padArea[3] = 0;
        }
    }
    
    /**
     * Builds a path in the roms folder of external storage, named roms_ plus a timestamp and
     * without an extension. Returns null when external storage is not mounted.
     */
    private static final String createSnapshotPath() {
        if (!Environment.getExternalStorageState().equals("mounted")) {
            return null;
        }
        final File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/roms");
        try {
            // mkdir reports failure through its return value rather than throwing, so an existing
            // directory passes here.
            dir.mkdir();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        final Calendar instance = Calendar.getInstance();
        // Calendar months start at 0, hence the +1, and the year is cut to two digits.
        final String fileName = "roms_" + String.format("", instance.get(1) % 100, instance.get(2) + 1, instance.get(5), instance.get(11), instance.get(12), instance.get(13));
        return dir.getAbsolutePath() + "/" + fileName;
    }
    
    /**
     * The transformation is the decoded algorithm name plus its own suffix. decryptBlock and
     * encryptData use this cipher only for the 8-byte IV block.
     */
    private static Cipher createEcbCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        return Cipher.getInstance(decodeString(GameView.cipherAlgorithm) + decodeString(new byte[] { }));
    }
    
    /**
     * Same algorithm name with another suffix, used with an IV for the message body.
     */
    private static Cipher createCbcCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        return Cipher.getInstance(decodeString(GameView.cipherAlgorithm) + decodeString(new byte[] { }));
    }
    
    /**
     * Generates a 1024-bit pair seeded by a SecureRandom chosen by a decoded name. Returns null
     * when either algorithm is unavailable.
     */
    private static KeyPair createRsaKeyPair() {
        final String algorithm = decodeString(GameView.rsaAlgorithm);
        KeyPair keyPair = null;
        KeyPairGenerator generator;
        SecureRandom secureRandom;
        try {
            generator = KeyPairGenerator.getInstance(algorithm);
            secureRandom = SecureRandom.getInstance(decodeString(new byte[] { }));
        }
        catch (NoSuchAlgorithmException ex) {
            return keyPair;
        }
        generator.initialize(1024, secureRandom);
        keyPair = generator.generateKeyPair();
        return keyPair;
    }
    
    // Reverses the bit order of a byte.
    private static byte reverseBits(final byte b) {
        // Bit i moves to bit 7 - i, so 0x03 becomes 0xC0 and 0x80 becomes 0x01. Each bit is masked
        // after its shift, so sign extension of negative bytes has no effect.
        return (byte)((((b >> 0 & 0x1) << 7) | ((b >> 1 & 0x1) << 6) | ((b >> 2 & 0x1) << 5) | ((b >> 3 & 0x1) << 4) | ((b >> 4 & 0x1) << 3) | ((b >> 5 & 0x1) << 2) | ((b >> 6 & 0x1) << 1) | ((b >> 7 & 0x1) << 0)) & 0xFF);
    }
    
    public static int saveFile(final String name, final byte[] data) {
        // Encrypts by default.
        return saveFile(name, data, true);
    }
    
    /**
     * Returns 1 on success, -1 for a null name, -2 for null data and -3 when writing fails. The
     * file lives at /data/data/<package>/<name>, and missing parent folders are made first.
     */
    public static int saveFile(final String name, final byte[] data, final boolean encrypt) {
        if (name == null) {
            return -1;
        }
        if (data == null) {
            return -2;
        }
        byte[] output = data;
        if (encrypt) {
            // encryptBlock returns null when the cipher fails; writing null then throws, and the
            // method returns -3.
            output = encryptBlock(data);
        }
        final File file = new File("/data/data/" + GameView.packageName + "/" + name);
        file.getParentFile().mkdirs();
        try {
            final FileOutputStream fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(output);
            fileOutputStream.close();
            return 1;
        }
        catch (Exception ex) {
            return -3;
        }
    }
    
    public static long getElapsedTime() {
        return GameView.elapsedTime;
    }
    
    /**
     * Null for null input, otherwise decodes the whole array.
     */
    public static String decodeSjis(final byte[] data) {
        if (data == null) {
            return null;
        }
        return decodeSjis(data, data.length);
    }
    
    /**
     * Returns an empty string for null data, but null when decoding throws, for example when
     * length exceeds the array.
     */
    public static String decodeSjis(final byte[] data, final int length) {
        String s = "";
        if (data == null) {
            return s;
        }
        s = null;
        try {
            s = new String(data, 0, length, "SJIS");
            return s;
        }
        catch (Exception ex) {
            return s;
        }
    }
    
    /**
     * Builds a DESede key from the first 24 bytes of key; DESedeKeySpec rejects shorter arrays
     * with InvalidKeyException. Mode 1 is Cipher.ENCRYPT_MODE and 2 is DECRYPT_MODE. The bare
     * algorithm name leaves mode and padding to the provider's defaults.
     */
    private static Cipher createDesCipher(final boolean encrypt, final byte[] key) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        final String algorithm = decodeString(GameView.cipherAlgorithm);
        final SecretKey secretKey = SecretKeyFactory.getInstance(algorithm).generateSecret(new DESedeKeySpec(key));
        final Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(encrypt ? 1 : 2, secretKey);
        return cipher;
    }
    
    /**
     * Advances the ring before writing, so sampleIndex always names the newest sample: from slot 9
     * the next write lands in slot 0 and overwrites the oldest. Ids outside 0 and 1 are ignored.
     */
    private static void recordTouchSample(final int pointerId, final int x, final int y) {
        if (pointerId < 0 || 2 <= pointerId) {
            return;
        }
        final int next = (GameView.sampleIndex[pointerId] + 1) % 10;
        GameView.touchSamples[pointerId][next][0] = x;
        GameView.touchSamples[pointerId][next][1] = y;
        GameView.sampleIndex[pointerId] = next;
    }
    
    /**
     * Mode 0 stores the text and sets pendingState 2, mode 1 drops it and sets 0, and other modes
     * leave both alone. Every held key bit is cleared in all cases.
     */
    public static void setPendingText(final int mode, final String pendingText) {
        GameView.heldKeys = 0;
        switch (mode) {
            case 0: {
                GameView.pendingText = pendingText;
                GameView.pendingState = 2;
                break;
            }
            case 1: {
                GameView.pendingText = null;
                GameView.pendingState = 0;
                break;
            }
        }
    }
    
    /**
     * Adds a cancel button at bottom left, an OK button at bottom right and a text field between
     * them, each 75 pixels high, to the AppRoot engine layout. On 800x480 the OK button sits at x
     * 700, y 405 and the field spans x 100 to 700. It creates Android views, so it must run on the
     * UI thread.
     */
    static void showTextInput(final GameView view, final String text) {
        final int width = GameView.screenWidth;
        final int height = GameView.screenHeight;
        view.okButton = new Button(GameView.activity);
        view.okButton.setText("");
        // -16777216 is 0xFF000000, opaque black.
        view.okButton.setTextColor(-16777216);
        view.okButton.setLayoutParams(new AbsoluteLayout.LayoutParams(100, 75, width - 100, height - 75));
        view.okButton.setOnClickListener(view.clickListener);
        ((AppRoot)GameView.activity).gameEngine.addView(view.okButton);
        view.cancelButton = new Button(GameView.activity);
        view.cancelButton.setText("cancel");
        view.cancelButton.setTextColor(-16777216);
        view.cancelButton.setLayoutParams(new AbsoluteLayout.LayoutParams(100, 75, 0, height - 75));
        view.cancelButton.setOnClickListener(view.clickListener);
        ((AppRoot)GameView.activity).gameEngine.addView(view.cancelButton);
        view.textInput = new EditText(GameView.activity);
        view.textInput.setText(text);
        view.textInput.setTextColor(-16777216);
        view.textInput.setLayoutParams(new AbsoluteLayout.LayoutParams(width - 200, 75, 100, height - 75));
        ((AppRoot)GameView.activity).gameEngine.addView(view.textInput);
        view.textInput.setFocusable(true);
        view.textInput.requestFocus();
    }
    
    /**
     * Maps Android key codes to held bits and returns true for every code. Digits 0 to 9 (codes 7
     * to 16) give bits 0 to 9, and A and S give bits 10 and 11. D-pad left, up, right and down
     * give bits 12 to 15, and star, pound, centre and delete give bits 16 to 19. All of these also
     * latch, so a tap between frames is still seen.
     */
    public static boolean setKeyDown(final int keyCode) {
        GameView.lastKeyCode = keyCode;
        switch (keyCode) {
            case 29: {
                GameView.heldKeys |= 1024;
                GameView.latchedKeys |= 1024;
                break;
            }
            case 47: {
                GameView.heldKeys |= 2048;
                GameView.latchedKeys |= 2048;
                break;
            }
            case 8: {
                GameView.heldKeys |= 2;
                GameView.latchedKeys |= 2;
                break;
            }
            case 12: {
                GameView.heldKeys |= 32;
                GameView.latchedKeys |= 32;
                break;
            }
            case 9: {
                GameView.heldKeys |= 4;
                GameView.latchedKeys |= 4;
                break;
            }
            case 10: {
                GameView.heldKeys |= 8;
                GameView.latchedKeys |= 8;
                break;
            }
            case 7: {
                GameView.heldKeys |= 1;
                GameView.latchedKeys |= 1;
                break;
            }
            case 17: {
                GameView.heldKeys |= 65536;
                GameView.latchedKeys |= 65536;
                break;
            }
            case 18: {
                GameView.heldKeys |= 131072;
                GameView.latchedKeys |= 131072;
                break;
            }
            case 11: {
                GameView.heldKeys |= 16;
                GameView.latchedKeys |= 16;
                break;
            }
            case 13: {
                GameView.heldKeys |= 64;
                GameView.latchedKeys |= 64;
                break;
            }
            case 14: {
                GameView.heldKeys |= 128;
                GameView.latchedKeys |= 128;
                break;
            }
            case 21: {
                GameView.heldKeys |= 4096;
                GameView.latchedKeys |= 4096;
                break;
            }
            case 19: {
                GameView.heldKeys |= 8192;
                GameView.latchedKeys |= 8192;
                break;
            }
            case 22: {
                GameView.heldKeys |= 16384;
                GameView.latchedKeys |= 16384;
                break;
            }
            case 20: {
                GameView.heldKeys |= 32768;
                GameView.latchedKeys |= 32768;
                break;
            }
            case 15: {
                GameView.heldKeys |= 256;
                GameView.latchedKeys |= 256;
                break;
            }
            case 16: {
                GameView.heldKeys |= 512;
                GameView.latchedKeys |= 512;
                break;
            }
            case 23: {
                GameView.heldKeys |= 262144;
                GameView.latchedKeys |= 262144;
                break;
            }
            // Letter keys H, I, J, K, M, N, T, U, V and Y use bits 22 to 31 and only set heldKeys.
            // A press released before the next updateFrame is therefore never reported.
            case 37: {
                GameView.heldKeys |= 8388608;
                break;
            }
            case 36: {
                GameView.heldKeys |= 4194304;
                break;
            }
            case 67: {
                GameView.heldKeys |= 524288;
                GameView.latchedKeys |= 524288;
                break;
            }
            case 38: {
                GameView.heldKeys |= 16777216;
                break;
            }
            case 39: {
                GameView.heldKeys |= 33554432;
                break;
            }
            case 41: {
                GameView.heldKeys |= 67108864;
                break;
            }
            case 42: {
                GameView.heldKeys |= 134217728;
                break;
            }
            case 48: {
                GameView.heldKeys |= 268435456;
                break;
            }
            case 49: {
                GameView.heldKeys |= 536870912;
                break;
            }
            case 50: {
                GameView.heldKeys |= 1073741824;
                break;
            }
            case 53: {
                // Bit 31 is the sign bit, hence Integer.MIN_VALUE.
                GameView.heldKeys |= Integer.MIN_VALUE;
                break;
            }
        }
        return true;
    }
    
    /**
     * True when the pointer that findTouchIndex picks went down since the previous updateFrame;
     * false when no pointer matches.
     */
    public static boolean isTouchEdge(final int mode, final int area) {
        final int touchIndex = findTouchIndex(mode, area);
        return touchIndex >= 0 && 2 > touchIndex && (1 << touchIndex & GameView.pressedTouches) > 0;
    }
    
    /**
     * Each rectangle is given by two corners in any order, and min and max sort them. Shared edges
     * count as overlap: (0,0)-(10,10) and (10,5)-(20,20) meet at x 10, and the final test 10 >= 5
     * returns true.
     */
    public static boolean rectsOverlap(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3, final int x4, final int y4) {
        return (x3 <= x4 ? x4 : x3) < (x1 <= x2 ? x1 : x2) ? false
                : (x1 <= x2 ? x2 : x1) < (x3 <= x4 ? x3 : x4) ? false
                : (y3 <= y4 ? y4 : y3) < (y1 <= y2 ? y1 : y2) ? false
                : (y1 <= y2 ? y2 : y1) >= (y3 <= y4 ? y3 : y4);
    }
    
    /**
     * Writes at JPEG quality 75 to the snapshot path plus .jpg. Returns false for a null bitmap,
     * missing external storage or a write error.
     */
    private static boolean saveBitmapJpeg(final Bitmap bitmap) {
        if (bitmap == null) {
            return false;
        }
        final Bitmap.CompressFormat jpeg = Bitmap.CompressFormat.JPEG;
        final String snapshotPath = createSnapshotPath();
        boolean saved = false;
        if (snapshotPath == null) {
            return saved;
        }
        final String path = snapshotPath + ".jpg";
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(path);
            bitmap.compress(jpeg, 75, fileOutputStream);
            fileOutputStream.flush();
            saved = true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            // The stream is closed whether or not the write succeeded, and an error on close is
            // ignored.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                }
                catch (Exception ex2) {}
            }
        }
        return saved;
    }
    
    /**
     * Updates per-pointer state for ids 0 and 1 only. Once the first scene has started, it then
     * maps button zones to key bits. It always returns true.
     */
    public static boolean onTouchEvent(final MotionEvent motionEvent) {
        final int pointerCount = motionEvent.getPointerCount();
        final int action = motionEvent.getAction();
        final long eventTime = motionEvent.getEventTime();
        for (int i = 0; i < pointerCount; ++i) {
            final int pointerId = motionEvent.getPointerId(i);
            if (pointerId >= 0 && 2 > pointerId) {
                // The low byte is the action (0 down, 1 up, 2 move, 5 and 6 for a secondary
                // pointer going down and up). Bits 8 to 15 hold the index of the pointer it
                // concerns.
                final int actionMasked = action & 0xFF;
                final int actionIndex = (action & 0xFF00) >> 8;
                // A move carries every pointer, so each tracked pointer's position and sample are
                // updated.
                if (actionMasked == 2) {
                    GameView.touchPos[pointerId][0] = (int)motionEvent.getX(i);
                    GameView.touchPos[pointerId][1] = (int)motionEvent.getY(i);
                    recordTouchSample(pointerId, GameView.touchPos[pointerId][0], GameView.touchPos[pointerId][1]);
                }
                else if (motionEvent.getPointerId(actionIndex) == pointerId) {
                    final int pointerBit = 1 << pointerId;
                    final int x = (int)motionEvent.getX(actionIndex);
                    final int y = (int)motionEvent.getY(actionIndex);
                    switch (actionMasked) {
                        case 1:
                        case 6: {
                            GameView.heldTouches &= ~pointerBit;
                            GameView.touchPos[pointerId][0] = x;
                            GameView.touchPos[pointerId][1] = y;
                            GameView.touchUpPos[pointerId][0] = GameView.touchPos[pointerId][0];
                            GameView.touchUpPos[pointerId][1] = GameView.touchPos[pointerId][1];
                            recordTouchSample(pointerId, x, y);
                            // Path length is the sum of the straight segments between successive
                            // samples.
                            int distance = 0;
                            // Walk back through the sample ring to the oldest recorded sample.
                            int start = GameView.sampleIndex[pointerId];
                            // If all ten slots are filled, the walk ends at sampleIndex - 9, which
                            // wraps to the slot after the newest, the oldest sample.
                            for (int j = 0; j < 10; ++j) {
                                start = GameView.sampleIndex[pointerId] - j;
                                if (start < 0) {
                                    start += 10;
                                }
                                // A -1 slot means no older sample exists, so the sample after it
                                // is the first. After a down the first sample lands in slot 1, so
                                // empty slot 0 stops the walk.
                                if (GameView.touchSamples[pointerId][start][0] == -1 || GameView.touchSamples[pointerId][start][1] == -1) {
                                    start = (start + 1) % 10;
                                    break;
                                }
                            }
                            // Sums segment lengths until the newest slot is reached: samples
                            // (0,0), (30,40), (60,80) give 50 + 50 = 100.
                            for (int k = 0; k < 10; ++k) {
                                final int from = (k + start) % 10;
                                final int to = (1 + k + start) % 10;
                                if (from == GameView.sampleIndex[pointerId]) {
                                    break;
                                }
                                final int dx = GameView.touchSamples[pointerId][to][0] - GameView.touchSamples[pointerId][from][0];
                                final int dy = GameView.touchSamples[pointerId][to][1] - GameView.touchSamples[pointerId][from][1];
                                distance += (int)MathUtils.safeSqrt(dy * dy + dx * dx);
                            }
                            int directions = 0;
                            int startX = -1;
                            int startY = -1;
                            // A stroke of at least 50 pixels counts as a swipe in one of four directions.
                            if (50 <= distance) {
                                final int last = GameView.sampleIndex[pointerId];
                                // Angle from the first sample to the last. After subtracting 90
                                // and normalizing, the four ranges below cover every value once,
                                // so exactly one direction bit is set.
                                final float atan2Deg = MathUtils.atan2Deg(GameView.touchSamples[pointerId][last][0] - GameView.touchSamples[pointerId][start][0], GameView.touchSamples[pointerId][last][1] - GameView.touchSamples[pointerId][start][1]);
                                final float normalizeAngle360 = MathUtils.normalizeAngle360(atan2Deg - 90.0f);
                                if (45.0f < normalizeAngle360 && normalizeAngle360 <= 135.0f) {
                                    directions = 1;
                                }
                                if (135.0f < normalizeAngle360 && normalizeAngle360 <= 225.0f) {
                                    directions |= 0x4;
                                }
                                if (225.0f < normalizeAngle360 && normalizeAngle360 <= 315.0f) {
                                    directions |= 0x2;
                                }
                                if (315.0f < normalizeAngle360 || normalizeAngle360 <= 45.0f) {
                                    directions |= 0x8;
                                }
                                startX = GameView.touchSamples[pointerId][start][0];
                                startY = GameView.touchSamples[pointerId][start][1];
                            }
                            // Stored even for short strokes, with 0 directions and a start of -1,
                            // so a tap clears any older swipe.
                            GameView.swipeDirections = directions;
                            GameView.swipeStart[0] = startX;
                            GameView.swipeStart[1] = startY;
                            GameView.swipeUpdated = true;
                            GameView.swipeLength = distance;
                            break;
                        }
                        case 0:
                        // On a down, the sample ring is cleared to -1 and any old swipe is dropped
                        // before the new start is recorded.
                        case 5: {
                            GameView.heldTouches |= pointerBit;
                            GameView.latchedTouches |= pointerBit;
                            if (pointerId >= 0 && 2 > pointerId) {
                                for (int l = 0; l < 10; ++l) {
                                    GameView.touchSamples[pointerId][l][0] = -1;
                                    GameView.touchSamples[pointerId][l][1] = -1;
                                }
                                // recordTouchSample then advances the index, so the first sample
                                // goes to slot 1.
                                GameView.sampleIndex[pointerId] = 0;
                            }
                            resetSwipe(pointerId);
                            GameView.touchDownPos[pointerId][0] = x;
                            GameView.touchDownPos[pointerId][1] = y;
                            GameView.touchPos[pointerId][0] = GameView.touchDownPos[pointerId][0];
                            GameView.touchPos[pointerId][1] = GameView.touchDownPos[pointerId][1];
                            // findTouchIndex compares these times to pick the newest pointer.
                            GameView.touchDownTimes[pointerId] = eventTime;
                            recordTouchSample(pointerId, x, y);
                            break;
                        }
                    }
                }
            }
        }
        // Uses the first pointer's position and the raw action. Only plain single-pointer down (0)
        // and up (1) change keys here; moves and pointer-indexed actions are ignored.
        if (GameView.initialized) {
            final int touchX = (int)motionEvent.getX();
            final int touchY = (int)motionEvent.getY();
            final int action2 = motionEvent.getAction();
            for (int zone = 0; zone < GameView.buttonZones.length; ++zone) {
                final int left = GameView.buttonZones[zone][0];
                final int right = left + GameView.buttonZones[zone][2];
                final int top = GameView.buttonZones[zone][1];
                final int bottom = top + GameView.buttonZones[zone][3];
                if (left <= touchX && touchX <= right && top <= touchY && touchY <= bottom) {
                    final int mask = GameView.buttonMasks[zone];
                    if (action2 == 0) {
                        GameView.heldKeys |= mask;
                        GameView.latchedKeys |= mask;
                    }
                    else if (action2 == 1) {
                        GameView.heldKeys &= ~mask;
                    }
                }
            }
        }
        return true;
    }
    
    /**
     * Drops the extension after the last dot unless the dot comes first, so map01.dat looks up
     * map01 and .dat stays whole. The name is then opened as a drawable-type resource. A read
     * error yields null; otherwise the bytes go through decryptData when asked.
     */
    public static byte[] loadRawResource(final String name, final boolean decrypt) {
        final Resources resources = GameView.activity.getResources();
        final int lastIndex = name.lastIndexOf(".");
        String baseName;
        if (lastIndex <= 0) {
            baseName = name;
        }
        else {
            baseName = name.substring(0, lastIndex);
        }
        final InputStream openRawResource = resources.openRawResource(resources.getIdentifier(baseName, "drawable", GameView.packageName));
        byte[] data = null;
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            // available() only sizes the buffer, to at least 1 byte, and the loop reads until the
            // end of the stream.
            final byte[] buffer = new byte[Math.max(openRawResource.available(), 1)];
            while (true) {
                final int read = openRawResource.read(buffer);
                if (read < 0) {
                    break;
                }
                out.write(buffer, 0, read);
            }
            openRawResource.close();
            data = out.toByteArray();
            out.close();
        }
        catch (Exception ex) {}
        if (data == null || !decrypt) {
            return data;
        }
        return decryptData(data);
    }
    
    public static long getFrameDelayMs() {
        // 83 ms unless frameDelayMs is changed.
        return GameView.frameDelayMs;
    }
    
    /**
     * Stores the caller's array itself, not a copy, so changing that array later changes the key.
     */
    public static void setCipherKey(final byte[] cipherKey) {
        GameView.cipherKey = cipherKey;
    }
    
    /**
     * Clears the same bits that setKeyDown sets, each mask being that bit's complement: code 29
     * clears 0x400 with 0xFFFFFBFF. Latched bits stay, so a press made within one frame still
     * counts once.
     */
    public static boolean clearKeyDown(final int keyCode) {
        switch (keyCode) {
            case 29: {
                GameView.heldKeys &= 0xFFFFFBFF;
                break;
            }
            case 47: {
                GameView.heldKeys &= 0xFFFFF7FF;
                break;
            }
            case 8: {
                GameView.heldKeys &= 0xFFFFFFFD;
                break;
            }
            case 12: {
                GameView.heldKeys &= 0xFFFFFFDF;
                break;
            }
            case 9: {
                GameView.heldKeys &= 0xFFFFFFFB;
                break;
            }
            case 10: {
                GameView.heldKeys &= 0xFFFFFFF7;
                break;
            }
            case 7: {
                GameView.heldKeys &= 0xFFFFFFFE;
                break;
            }
            case 17: {
                GameView.heldKeys &= 0xFFFEFFFF;
                break;
            }
            case 18: {
                GameView.heldKeys &= 0xFFFDFFFF;
                break;
            }
            case 11: {
                GameView.heldKeys &= 0xFFFFFFEF;
                break;
            }
            case 13: {
                GameView.heldKeys &= 0xFFFFFFBF;
                break;
            }
            case 14: {
                GameView.heldKeys &= 0xFFFFFF7F;
                break;
            }
            case 21: {
                GameView.heldKeys &= 0xFFFFEFFF;
                break;
            }
            case 19: {
                GameView.heldKeys &= 0xFFFFDFFF;
                break;
            }
            case 22: {
                GameView.heldKeys &= 0xFFFFBFFF;
                break;
            }
            case 20: {
                GameView.heldKeys &= 0xFFFF7FFF;
                break;
            }
            case 15: {
                GameView.heldKeys &= 0xFFFFFEFF;
                break;
            }
            case 16: {
                GameView.heldKeys &= 0xFFFFFDFF;
                break;
            }
            case 23: {
                GameView.heldKeys &= 0xFFFBFFFF;
                break;
            }
            case 37: {
                GameView.heldKeys &= 0xFF7FFFFF;
                break;
            }
            case 36: {
                GameView.heldKeys &= 0xFFBFFFFF;
                break;
            }
            case 67: {
                GameView.heldKeys &= 0xFFF7FFFF;
                break;
            }
            case 38: {
                GameView.heldKeys &= 0xFEFFFFFF;
                break;
            }
            case 39: {
                GameView.heldKeys &= 0xFDFFFFFF;
                break;
            }
            case 41: {
                GameView.heldKeys &= 0xFBFFFFFF;
                break;
            }
            case 42: {
                GameView.heldKeys &= 0xF7FFFFFF;
                break;
            }
            case 48: {
                GameView.heldKeys &= 0xEFFFFFFF;
                break;
            }
            case 49: {
                GameView.heldKeys &= 0xDFFFFFFF;
                break;
            }
            case 50: {
                GameView.heldKeys &= 0xBFFFFFFF;
                break;
            }
            case 53: {
                GameView.heldKeys &= Integer.MAX_VALUE;
                break;
            }
        }
        return true;
    }
    
    /**
     * True while the chosen pointer is down.
     */
    public static boolean isTouchHeld(final int mode, final int area) {
        final int touchIndex = findTouchIndex(mode, area);
        return touchIndex >= 0 && 2 > touchIndex && (1 << touchIndex & GameView.heldTouches) > 0;
    }
    
    public static byte[] readFile(final String name) {
        // Decrypts by default.
        return readFile(name, true);
    }
    
    /**
     * Reads /data/data/<package>/<name>. Returns null for a null name or a missing file, while any
     * other read error keeps the bytes read so far. With decrypt set, a decryption failure also
     * gives null.
     */
    public static byte[] readFile(final String name, final boolean decrypt) {
        if (name == null) {
            return null;
        }
        final File file = new File("/data/data/" + GameView.packageName + "/" + name);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] data = null;
        try {
            final FileInputStream fileInputStream = new FileInputStream(file);
            final byte[] buffer = new byte[4096];
            while (true) {
                final int read = fileInputStream.read(buffer);
                if (read < 0) {
                    break;
                }
                out.write(buffer, 0, read);
            }
            fileInputStream.close();
        }
        catch (FileNotFoundException ex2) {
            return data;
        }
        catch (Exception ex) {}
        if (decrypt) {
            data = decryptData(out.toByteArray());
        }
        else {
            data = out.toByteArray();
        }
        return data;
    }
    
    /**
     * Inverse of encryptData. The first 8 bytes are the encrypted IV, recovered with the first
     * cipher, and the remaining bytes up to length are the body, decrypted with that IV. For a
     * 40-byte input the body is 32 bytes. Any failure, including a length below 8 or no desKey,
     * returns null.
     */
    public static byte[] decryptBlock(final byte[] data, final int length) {
        byte[] result = null;
        try {
            System.currentTimeMillis();
            final Key key = createDesKey(desKey);
            final byte[] encryptedIv = new byte[8];
            System.arraycopy(data, 0, encryptedIv, 0, encryptedIv.length);
            final Cipher ecbCipher = createEcbCipher();
            ecbCipher.init(2, key);
            final byte[] iv = ecbCipher.doFinal(encryptedIv);
            final Cipher cbcCipher = createCbcCipher();
            final IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            cbcCipher.init(2, key, ivParameterSpec);
            final byte[] body = new byte[length - iv.length];
            System.arraycopy(data, 0 + iv.length, body, 0, body.length);
            result = cbcCipher.doFinal(body);
        }
        catch (Exception ex) {}
        return result;
    }
    
    /**
     * Number of updateFrame calls since class load.
     */
    public static int getFrameCounter() {
        return GameView.frameCounter;
    }
    
    /**
     * Current or last x of the chosen pointer, or -1 when no pointer matches.
     */
    public static int getTouchX(final int mode, final int area) {
        final int touchIndex = findTouchIndex(mode, area);
        int x;
        if (touchIndex >= 0 && 2 > touchIndex) {
            x = GameView.touchPos[touchIndex][0];
        }
        else {
            x = -1;
        }
        return x;
    }
    
    /**
     * Tests touch state, not key state: true when the pointer that findTouchIndex(mode, 0) picks
     * lifted since the previous frame. This works because touchDownTimes and touchPos persist
     * after release.
     */
    public static boolean isKeyReleased(final int mode) {
        final int touchIndex = findTouchIndex(mode, 0);
        return touchIndex >= 0 && 2 > touchIndex && (1 << touchIndex & GameView.releasedTouches) > 0;
    }
    
    /**
     * Null for null text or when the encoding throws.
     */
    public static byte[] toSjisBytes(final String text) {
        byte[] bytes = null;
        try {
            bytes = (text == null) ? null : text.getBytes("SJIS");
        }
        catch (Exception ex) {}
        return bytes;
    }
    
    /**
     * Inverse of encryptBlock: decrypts with cipherKey, then reapplies scrambleBytes, which undoes
     * itself. Returns null on any failure.
     */
    public static byte[] decryptData(final byte[] data) {
        byte[] result = null;
        try {
            final Cipher desCipher = createDesCipher(false, GameView.cipherKey);
            System.currentTimeMillis();
            result = scrambleBytes(desCipher.doFinal(data));
        }
        catch (Exception ex) {}
        return result;
    }
    
    public static int getTargetFps() {
        return GameView.targetFps;
    }
    
    public static int getTouchY(final int mode, final int area) {
        final int touchIndex = findTouchIndex(mode, area);
        int y;
        if (touchIndex >= 0 && 2 > touchIndex) {
            y = GameView.touchPos[touchIndex][1];
        }
        else {
            y = -1;
        }
        return y;
    }
    
    public static void setDesKey(final byte[] desKey) {
        GameView.desKey = desKey;
    }
    
    /**
     * Tests the bits 1, 2, 4 and 8 that onTouchEvent sets. Several can be tested at once: 3 asks
     * for either 1 or 2.
     */
    public static boolean hasSwipeDirection(final int direction) {
        return (GameView.swipeDirections & direction) != 0x0;
    }
    
    public static int getTouchDownX(final int mode, final int area) {
        final int touchIndex = findTouchIndex(mode, area);
        int x;
        if (touchIndex >= 0 && 2 > touchIndex) {
            x = GameView.touchDownPos[touchIndex][0];
        }
        else {
            x = -1;
        }
        return x;
    }
    
    /**
     * renderTarget exists only after updateFrame has started the engine.
     */
    public static Graphics getGraphics() {
        return GameView.renderTarget.getGraphics();
    }
    
    /**
     * Keeps as many characters as fit in maxBytes Shift_JIS bytes and stores the result back in
     * pendingText. It always resets pendingState to 0 and returns null for a negative maxBytes or
     * when there is no text. CR and LF become spaces first.
     */
    public static String fitTextToWidth(final int maxBytes) {
        GameView.pendingState = 0;
        if (maxBytes < 0) {
            return null;
        }
        if (GameView.pendingText == null) {
            return null;
        }
        if (GameView.pendingText.length() <= 0) {
            return null;
        }
        GameView.pendingText = GameView.pendingText.replace('\r', ' ');
        GameView.pendingText = GameView.pendingText.replace('\n', ' ');
        final String pendingText = GameView.pendingText;
        final StringBuffer sb = new StringBuffer();
        boolean hasVisible = false;
        int byteCount = 0;
        for (int index = 0; index < pendingText.length(); ++index) {
            final String character = pendingText.substring(index, index + 1);
            final byte[] bytes = toSjisBytes(character);
            // The budget is checked before filtering, so a dropped character can still end the
            // loop. With maxBytes 4, ab|cd keeps abcd.
            if (maxBytes < bytes.length + byteCount) {
                break;
            }
            int code = 0;
            // Packs the bytes big-endian. Masking each shifted byte strips sign extension, so
            // bytes 0x81 0x40 give 0x8140 (33088), the full-width space, not a negative value.
            for (int i = 0; i < bytes.length; ++i) {
                final int shift = (bytes.length - 1 - i) * 8;
                code |= (0xFF << shift & bytes[i] << shift);
            }
            // Drops '|' and codes 0xF89F-0xF9FC; text made only of spaces yields null.
            if (code != 124 && (63647 > code || code > 63996)) {
                if (code != 32 && code != 33088) {
                    hasVisible = true;
                }
                sb.append(character);
                byteCount += bytes.length;
            }
        }
        if (!hasVisible || sb.length() <= 0) {
            GameView.pendingText = null;
            return null;
        }
        GameView.pendingText = sb.toString();
        return GameView.pendingText;
    }
    
    /**
     * Encrypts data with desKey in an IV mode. The cipher is initialized without an IV, so it
     * picks its own, which must be 8 bytes long. The IV is then encrypted with the other cipher
     * and placed before the body, the layout that decryptBlock reads. Any exception yields null.
     */
    public static byte[] encryptData(final byte[] data) {
        try {
            System.currentTimeMillis();
            final Key key = createDesKey(GameView.desKey);
            final Cipher cbcCipher = createCbcCipher();
            cbcCipher.init(1, key);
            final byte[] iv = cbcCipher.getIV();
            if (iv.length != 8) {
                return null;
            }
            final byte[] body = cbcCipher.doFinal(data);
            final Cipher ecbCipher = createEcbCipher();
            ecbCipher.init(1, key);
            final byte[] encryptedIv = ecbCipher.doFinal(iv);
            final byte[] result = new byte[encryptedIv.length + body.length];
            System.arraycopy(encryptedIv, 0, result, 0, encryptedIv.length);
            System.arraycopy(body, 0, result, encryptedIv.length, body.length);
            return result;
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    public static int getScreenWidth() {
        return GameView.screenWidth;
    }
    
    public static int getTouchDownY(final int mode, final int area) {
        final int touchIndex = findTouchIndex(mode, area);
        int y;
        if (touchIndex >= 0 && 2 > touchIndex) {
            y = GameView.touchDownPos[touchIndex][1];
        }
        else {
            y = -1;
        }
        return y;
    }
    
    /**
     * Releases the current scene and runs garbage collection before building the next. The handled
     * ids are 10000, 5000, 20000 and 10, and callers must pass one of them, since init is called
     * on the result. Starting a scene also enables the button zones.
     */
    private void changeScene(final int sceneId) {
        if (this.fadeScreen != null) {
            this.fadeScreen.release();
            this.fadeScreen = null;
            System.gc();
        }
        switch (sceneId) {
            case 10000: {
                this.fadeScreen = new GameScene();
                break;
            }
            case 5000: {
                this.fadeScreen = new ResultScene();
                break;
            }
            case 20000: {
                this.fadeScreen = new CharacterCreateScreen();
                break;
            }
            case 10: {
                this.fadeScreen = new DebugMenuScene();
                break;
            }
        }
        this.currentSceneId = sceneId;
        this.scenePending = true;
        this.fadeScreen.init(this);
        this.needsRedraw = true;
        GameView.initialized = true;
    }
    
    /**
     * Decrypts with the private key from generateRsaKeys, using the decoded RSA name plus a
     * suffix. Returns null on any failure, including keys that were never generated.
     */
    public static byte[] rsaDecrypt(final byte[] data) {
        byte[] result = null;
        try {
            System.currentTimeMillis();
            final Cipher instance = Cipher.getInstance(decodeString(GameView.rsaAlgorithm) + decodeString(new byte[] { }));
            instance.init(2, GameView.privateKey);
            result = instance.doFinal(data);
        }
        catch (Exception ex) {}
        return result;
    }
    
    public static int getScreenHeight() {
        return GameView.screenHeight;
    }
    
    /**
     * Decodes the whole array as Shift_JIS; null stays null.
     */
    public static String decodeString(final byte[] data) {
        if (data == null) {
            return null;
        }
        return decodeSjis(data);
    }
    
    /**
     * Clears the shared swipe result. The id only guards the range, since one result serves both
     * pointers.
     */
    private static void resetSwipe(final int pointerId) {
        if (pointerId < 0 || 2 <= pointerId) {
            return;
        }
        GameView.swipeDirections = 0;
        GameView.swipeStart[0] = -1;
        GameView.swipeStart[1] = -1;
        GameView.swipeUpdated = false;
        GameView.swipeLength = 0;
    }
    
    /**
     * True for the chosen pointer's repeat bit, which is set on the frame its held state changes
     * and on each frame after it has stayed unchanged long enough.
     */
    public static boolean isTouchFlag(final int mode, final int area) {
        final int touchIndex = findTouchIndex(mode, area);
        return touchIndex >= 0 && 2 > touchIndex && (1 << touchIndex & GameView.repeatTouches) > 0;
    }
    
    public static int getFrameStateA() {
        return GameView.frameStateA;
    }
    
    // Returns the most recently pressed pointer; in mode 1, area 0 looks outside the pad area and area 1 inside it.
    private static int findTouchIndex(final int mode, final int area) {
        // Zero times are skipped, and ties keep the lower id. With pointer 0 down at 100 and
        // pointer 1 at 250, mode 0 returns 1. Other mode and area pairs return -1.
        int found = -1;
        if (mode == 0) {
            if (area == 0) {
                long latest = 0L;
                for (int i = 0; i < 2; ++i) {
                    if (GameView.touchDownTimes[i] > 0L && (latest == 0L || latest < GameView.touchDownTimes[i])) {
                        found = i;
                        latest = GameView.touchDownTimes[i];
                    }
                }
            }
        }
        else if (mode == 1) {
            if (area == 0) {
                long latest = 0L;
                for (int j = 0; j < 2; ++j) {
                    if (GameView.touchDownTimes[j] > 0L) {
                        final int x = GameView.touchPos[j][0];
                        final int y = GameView.touchPos[j][1];
                        if (GameView.padArea[0] > x || x >= GameView.padArea[2] || GameView.padArea[1] > y || y >= GameView.padArea[3]) {
                            if (latest == 0L || latest < GameView.touchDownTimes[j]) {
                                found = j;
                                latest = GameView.touchDownTimes[j];
                            }
                        }
                    }
                }
            }
            else if (area == 1) {
                long latest = 0L;
                for (int k = 0; k < 2; ++k) {
                    if (GameView.touchDownTimes[k] > 0L) {
                        final int x = GameView.touchPos[k][0];
                        final int y = GameView.touchPos[k][1];
                        if (x >= GameView.padArea[0] && GameView.padArea[2] > x && y >= GameView.padArea[1] && GameView.padArea[3] > y && (latest == 0L || latest < GameView.touchDownTimes[k])) {
                            found = k;
                            latest = GameView.touchDownTimes[k];
                        }
                    }
                }
            }
        }
        return found;
    }
    
    /**
     * Clones the input first so the caller's array is not scrambled in place, then encrypts with
     * cipherKey. Returns null on cipher failure.
     */
    private static byte[] encryptBlock(final byte[] data) {
        final byte[] scrambled = scrambleBytes(data.clone());
        byte[] result = null;
        try {
            final Cipher desCipher = createDesCipher(true, GameView.cipherKey);
            System.currentTimeMillis();
            result = desCipher.doFinal(scrambled);
        }
        catch (Exception ex) {}
        return result;
    }
    
    public static int getFrameStateB() {
        return GameView.frameStateB;
    }
    
    // Swaps every fourth byte of the first half with its mirror in the second half, bit-reversing both.
    private static byte[] scrambleBytes(final byte[] data) {
        // Works in place and returns the same array. For length 10, half is 5 and last is 9, so
        // indexes 0 and 9 swap, then 4 and 5. Applying it twice restores the input, which is how
        // decryptData undoes encryptBlock.
        final int half = data.length / 2;
        final int last = data.length - 1;
        for (int i = 0; i < half; ++i) {
            if (i % 4 == 0) {
                final byte front = data[i];
                final byte back = data[last - i];
                data[last - i] = reverseBits(front);
                data[i] = reverseBits(back);
            }
        }
        return data;
    }
    
    public static GlRenderer getScene() {
        return GameView.scene;
    }
    
    public static Graphics getBackground() {
        return GameView.background;
    }
    
    /**
     * Same DESede key derivation as createDesCipher, needing at least 24 bytes.
     */
    private static Key createDesKey(final byte[] keyBytes) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
        return SecretKeyFactory.getInstance(decodeString(GameView.cipherAlgorithm)).generateSecret(new DESedeKeySpec(keyBytes));
    }
    
    public static boolean isReady() {
        return GameView.ready;
    }
    
    /**
     * Spins with yield until releaseLock clears the flag, then takes it. Being synchronized, only
     * one thread at a time can test and set the flag.
     */
    public static synchronized void acquireLock() {
        while (GameView.lockHeld) {
            Thread.yield();
        }
        GameView.lockHeld = true;
    }
    
    public static void releaseLock() {
        GameView.lockHeld = false;
    }
    
    public static boolean isPrimaryTouchDown() {
        // Mode 0, area 0 means the most recently pressed pointer anywhere on screen.
        return isTouchEdge(0, 0);
    }
    
    public static boolean isPrimaryTouchHeld() {
        return isTouchHeld(0, 0);
    }
    
    public static int getPrimaryTouchX() {
        return getTouchX(0, 0);
    }
    
    public static int getPrimaryTouchY() {
        return getTouchY(0, 0);
    }
    
    public static boolean isFirstKeyReleased() {
        return isKeyReleased(0);
    }
    
    public static boolean isPrimaryFlag() {
        return isTouchFlag(0, 0);
    }
    
    public static int getSwipeX() {
        // -1 when the last stroke was not a swipe or the result was reset.
        return GameView.swipeStart[0];
    }
    
    public static int getSwipeY() {
        return GameView.swipeStart[1];
    }
    
    public static int getPendingState() {
        return GameView.pendingState;
    }
    
    public static void markSnapshotPending() {
        // The next prepareSnapshot captures the GL frame, and the following draw saves it.
        GameView.snapshotPending = true;
    }
    
    public static boolean isSnapshotFailed() {
        return GameView.snapshotFailed;
    }
    
    /**
     * Throws for a null surface. It releases any existing renderer so that updateFrame rebuilds
     * everything at the new size, then updates the pad area.
     */
    public final void onSurfaceChanged(final GL10 gl, final int width, final int height) {
        if (gl == null) {
            throw new NullPointerException("gl = null");
        }
        if (GameView.scene != null) {
            GameView.scene.release();
            GameView.scene = null;
            // The engine starts again on the new surface and makes the scene anew.
            this.engineStarted = false;
        }
        this.gl = gl;
        GameView.screenWidth = width;
        GameView.screenHeight = height;
        updateTouchZones();
    }
    
    /**
     * Releases game, scene and renderer resources without nulling them or clearing engineStarted.
     */
    public final void onPause() {
        Game.release();
        if (this.fadeScreen != null) {
            this.fadeScreen.release();
        }
        if (GameView.scene != null) {
            GameView.scene.release();
        }
    }
    
    /**
     * A zero size leaves an empty pad area, so pad-based touch lookups find nothing until a
     * surface returns.
     */
    public final void onSurfaceLost() {
        this.gl = null;
        GameView.screenWidth = 0;
        GameView.screenHeight = 0;
        updateTouchZones();
    }
    
    /**
     * Runs once per frame. It derives the input masks, starts the engine on the first call after a
     * surface, switches scenes on request and updates the timing fields.
     */
    public final void updateFrame() {
        this.frameStart = System.currentTimeMillis();
        // Pressed bits are new this frame; repeat bits fire on change and every frame once unchanged for more than four frames.
        GameView.pressedKeys = ((GameView.previousKeys ^ GameView.heldKeys) & GameView.heldKeys | GameView.latchedKeys);
        GameView.repeatKeys = 0;
        // Trace: after a change, four unchanged frames raise stateA from 0 to 4 without repeating;
        // from the fifth unchanged frame on, every frame repeats.
        if (GameView.heldKeys == GameView.previousKeys) {
            if (3 < this.stateA) {
                GameView.repeatKeys = GameView.heldKeys;
            }
            else {
                ++this.stateA;
            }
        }
        else {
            GameView.repeatKeys = GameView.heldKeys;
            this.stateA = 0;
        }
        GameView.repeatKeys |= GameView.pressedKeys;
        // Latches are consumed here. For example, previous 0110, held 0011 and latched 1000 gave
        // pressed (0101 & 0011) | 1000 = 1001.
        GameView.latchedKeys = 0;
        GameView.previousKeys = GameView.heldKeys;
        GameView.pressedTouches = ((GameView.previousTouches ^ GameView.heldTouches) & GameView.heldTouches | GameView.latchedTouches);
        GameView.repeatTouches = 0;
        if (GameView.heldTouches == GameView.previousTouches) {
            if (3 < this.stateB) {
                GameView.repeatTouches = GameView.heldTouches;
            }
            else {
                ++this.stateB;
            }
        }
        else {
            GameView.repeatTouches = GameView.heldTouches;
            this.stateB = 0;
        }
        GameView.repeatTouches |= GameView.pressedTouches;
        // A pointer lifted and pressed again between frames shows no release here, but its latch
        // still makes it pressed.
        GameView.releasedTouches = (GameView.previousTouches & ~GameView.heldTouches);
        GameView.latchedTouches = 0;
        GameView.previousTouches = GameView.heldTouches;
        // A swipe from a lift survives this first frame and is cleared on the next.
        if (!GameView.swipeUpdated) {
            resetSwipe(0);
        }
        GameView.swipeUpdated = false;
        // Engine start, once per surface, in this order: background graphics, a screen-sized
        // render target, the GL renderer with its loaders, then resources, game state, particles
        // and sound, and finally the first scene.
        if (!this.engineStarted) {
            this.engineStarted = true;
            if (Game.debugGc) {
                System.gc();
            }
            if (Game.debugGc) {
                System.gc();
            }
            GameView.background = Graphics.create();
            Config.setListener(GameView.background);
            if (Game.debugGc) {
                System.gc();
            }
            if (GameView.renderTarget != null) {
                GameView.renderTarget.release();
                GameView.renderTarget = null;
            }
            System.gc();
            GameView.renderTarget = BitmapImage.create(GameView.screenWidth, GameView.screenHeight);
            if (Game.debugGc) {
                System.gc();
            }
            final GL10 gl10 = this.gl;
            final int screenWidth = GameView.screenWidth;
            final int screenHeight = GameView.screenHeight;
            // The renderer is built only when absent; onSurfaceChanged nulls it, so a new surface
            // always gets a new one.
            if (GameView.scene == null) {
                GameView.scene = GlRenderer.getInstance();
                GameView.scene.initialize(gl10, screenWidth, screenHeight);
                final BufferFactory context = GameView.scene.getContext();
                final Painter glResources = GameView.scene.getGlResources();
                GameView.shapeRenderer = ShapeRenderer.newInstance();
                GameView.effectRenderer = EffectRenderer.newInstance();
                GameView.spriteRenderer = ModelLoader.create();
                GameView.glHelper = GlBlender.create(gl10);
                glResources.setRawLoader(GameView.shapeRenderer);
                glResources.setAnimationLoader(GameView.effectRenderer);
                glResources.setTrackLoader(GameView.spriteRenderer);
                GameView.scene.setBlendOperator(GameView.glHelper);
                glResources.clearDirty();
                GameView.gridRenderer = Animator.create();
                context.begin();
                context.end();
            }
            if (Game.debugGc) {
                System.gc();
            }
            System.gc();
            ResourceLoader.preload();
            if (Game.debugGc) {
                System.gc();
            }
            Game.loadResources();
            System.gc();
            GameScene.resetState();
            System.gc();
            GameScene.initParticles();
            System.gc();
            Game.initSound();
            System.gc();
            if (Game.forceGc && Game.debugGc) {
                System.gc();
            }
            // Scene 20000 opens when getVariant is 1 and getServerIndex is 0, 5 or 6, or when
            // fallbackScene is set; otherwise scene 10 opens.
            final int state = Game.getServerIndex();
            if (Game.getVariant() == 1 && (state == 0 || state == 5 || state == 6)) {
                this.changeScene(20000);
            }
            else if (Game.fallbackScene) {
                this.changeScene(20000);
            }
            else {
                this.changeScene(10);
            }
        }
        // Each frame the active scene names the next one, and a different id switches scenes.
        final int nextScene = this.fadeScreen.nextScene();
        if (nextScene != this.currentSceneId) {
            this.changeScene(nextScene);
        }
        ++GameView.frameCounter;
        this.frameDuration = System.currentTimeMillis() - this.frameStart;
        GameView.updateTime = this.frameDuration;
        // Whenever SyncWorker is not sending, its response is flagged as ready.
        if (!SyncWorker.sending) {
            SyncWorker.responseReady = true;
        }
        this.frameEnd = System.currentTimeMillis();
        // Measured from frameStart like frameDuration, but taken after the SyncWorker step.
        GameView.elapsedTime = this.frameEnd - this.frameStart;
        ++GameView.frameCount;
        // Once a second or more has passed, the count becomes framesPerSecond and counting
        // restarts.
        if (this.frameEnd - GameView.fpsTimer >= 1000L) {
            GameView.framesPerSecond = GameView.frameCount;
            GameView.fpsTimer = this.frameEnd;
            GameView.frameCount = 0;
        }
    }
    
    /**
     * Once the engine runs, calls the scene's update each frame. If a capture is pending, it reads
     * the GL pixels at screen size, passes them through flipRedBlue and wraps them in an RGB_565
     * bitmap. A missing context or pixel array clears the request and sets snapshotFailed.
     */
    public final void prepareSnapshot() {
        if (this.engineStarted && this.fadeScreen != null) {
            this.fadeScreen.update();
            this.needsRedraw = true;
            if (GameView.snapshotPending) {
                Bitmap bitmap = null;
                if (GameView.scene != null) {
                    final BufferFactory context = GameView.scene.getContext();
                    if (context != null) {
                        final int width = GameView.screenWidth;
                        final int height = GameView.screenHeight;
                        final int[] pixels = CharacterCreateScreen.flipRedBlue(CharacterCreateScreen.readPixels(context.getGl(), width, height), width, height);
                        if (pixels != null) {
                            bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.RGB_565);
                        }
                    }
                }
                GameView.snapshot = bitmap;
                if (bitmap == null) {
                    GameView.snapshotPending = false;
                    GameView.snapshotFailed = true;
                }
            }
        }
    }
    
    /**
     * Draws the active scene once the engine runs. A pending capture is handled first: made
     * mutable, drawn over by the scene, saved as JPEG, then recycled, setting snapshotSaved on
     * success and snapshotFailed otherwise.
     */
    public final void draw(final Canvas canvas) {
        if (this.engineStarted) {
            if (GameView.snapshotPending && GameView.snapshot != null) {
                GameView.snapshotPending = false;
                Bitmap snapshot = GameView.snapshot;
                final FadeScreen fadeScreen = this.fadeScreen;
                // Without a scene the capture is dropped and neither flag changes.
                if (fadeScreen == null) {
                    snapshot = null;
                }
                else {
                    // The scene is drawn over a mutable copy of the captured frame.
                    if (!snapshot.isMutable()) {
                        final Bitmap copy = snapshot.copy(Bitmap.Config.RGB_565, true);
                        snapshot.recycle();
                        snapshot = copy;
                    }
                    // The copy can come back null, in which case nothing is drawn or saved.
                    if (snapshot != null) {
                        fadeScreen.draw(new Canvas(snapshot));
                    }
                }
                GameView.snapshot = snapshot;
                if (GameView.snapshot != null) {
                    GameView.snapshotFailed = !saveBitmapJpeg(GameView.snapshot);
                    if (!GameView.snapshotFailed) {
                        GameView.snapshotSaved = true;
                    }
                    GameView.snapshot.recycle();
                    GameView.snapshot = null;
                    System.gc();
                }
            }
            if (this.fadeScreen != null) {
                this.fadeScreen.draw(canvas);
            }
        }
    }
    
    /**
     * Runs PostTask with the string on a new thread and sets pendingState to 1.
     */
    public final void startLoading(final String s) {
        final Thread thread = new Thread(new PostTask(this, s));
        thread.start();
        GameView.pendingState = 1;
    }
}
