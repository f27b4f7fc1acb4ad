/*
 * Interprets an event script one action per step: dialogue and question text, choice menus, text
 * input, timed waits, screen fades, scrolling captions, two portrait slots, sounds, status changes
 * and script functions that send requests to the server. The host calls update once a frame with
 * the touch state, and draw to paint; update returns 1 when there is no script, the script ends or
 * an action cannot run, and 0 otherwise. The state field decides what update waits for: in state 0
 * actions run back to back until one must wait, and each waiting state returns to 0 and advances
 * pc once its condition is met. Server requests hold state 8 until setFuncResult reports, and
 * system scenes such as the shop run as a nested GameScene in state 9, with menu labels and
 * message lines saved beforehand and restored after. reset puts back what the event's opening
 * action saved and frees loaded portrait images.
 */
package app.roms.battle;

import app.roms.trade.ItemReceiveScene;
import app.roms.engine.event.trade.JobChangeScene;
import app.roms.trade.TradeScreen;
import app.roms.engine.event.trade.QuestScene;
import app.roms.trade.ShopScene;
import app.roms.trade.Dialog;
import app.roms.trade.StorageScene;
import app.roms.resource.ResourceLoader;
import app.roms.game.Game;
import app.roms.game.GameScene;
import app.roms.game.GameState;
import app.roms.game.MenuButtons;
import app.roms.game.MessageBox;
import app.roms.render.BitmapImage;
import app.roms.render.Graphics;
import app.roms.view.GameView;
import app.config.Utils;

public final class ScriptRunner {
    /**
     * The five script variables var_a through var_e; a suffix's index here is its index into
     * varValues, so var_c reads and writes varValues[2].
     */
    private static final String[] varSuffixes;
    private static final String[] nameToken;
    /**
     * Static, so shared by every runner and every drawColoredText call: true while a ^r, ^g or ^b
     * run is open. It is not reset when a call starts, so a run left open at the end of one string
     * colors the start of the next.
     */
    private static boolean colorSwitch;
    /**
     * Parallel to colorValues: the markup letter at index k selects the color at index k.
     */
    private static final char[] colorChars;
    private static final int[] colorValues;
    /**
     * Color of the open markup run; drawTextSegment uses it only while colorSwitch is true.
     */
    private static int currentColor;
    private EventScript2 script;
    /**
     * Index of the next action in script.actions; jumps set it to a label offset, and every other
     * action advances it by one.
     */
    private int pc;
    /**
     * Request code reported with a server result through setFuncResult; state 8 compares it with
     * 100 and 102, the codes Warp and WarpToLastAreaMovePoint send, and with 11, the code
     * QuestFinalize sends.
     */
    private int funcResult;
    /**
     * Non-zero value returned by the open system scene's update; it ends state 9, and scripts read
     * it through system_ret.
     */
    private int systemResult;
    /**
     * While set, update returns 0 without touching fades, timers or the program counter, and draw
     * paints nothing.
     */
    private boolean paused;
    private GameView controller;
    /**
     * What update waits for: 0 runs actions; 1, 3 and 11 mark text, question or caption lines
     * being gathered; 2 waits for a tap; 4 runs the choice menu; 5 text input; 7 a timed wait; 8 a
     * server result; 9 a system scene; 10 shows the warp failure panel; 12 scrolls captions; 13
     * runs a portrait effect.
     */
    private int state = 0;
    /**
     * Must be 0 for a click to leave state 10; entering state 10 sets it to 0.
     */
    private int waitFlag;
    /**
     * Turned on and off by action 25; while on, draw paints the caption lines and the scroll
     * overlay.
     */
    private boolean linesVisible;
    /**
     * True only in a frame where a held touch is over a choice; drawChoiceMenu gets it to show the
     * pressed look.
     */
    private boolean selected;
    /**
     * Index passed to GameScene.findEntity for the PARTNER target of effect actions; -1 until
     * setPartnerIndex is called.
     */
    private int partnerIndex = -1;
    private int selectedIndex;
    /**
     * Up to three dialogue lines with %name and %s1 to %s3 already replaced; textCount says how
     * many are filled.
     */
    private String[] textLines = new String[3];
    private int textCount;
    /**
     * Speaker line from action 5, drawn in the title bar above the text box while not null.
     */
    private String pendingText;
    /**
     * Question lines shown above the choice menu.
     */
    private String[] messageLines = new String[3];
    private int messageCount;
    /**
     * choiceLabels[i] is shown as the i-th choice, and choiceTargets[i] is the label jumped to
     * when it is confirmed.
     */
    private String[] choiceLabels = new String[6];
    private String[] choiceTargets = new String[6];
    private int choiceCount;
    /**
     * Zero-based slot for the text being entered; the script gives it one-based.
     */
    private int inputSlot;
    /**
     * Text the player entered for slots 1 to 3; it replaces %s1 to %s3 in later lines and is read
     * by input_1 to input_3.
     */
    private String[] inputValues = new String[3];
    private String[] promptLines = new String[3];
    private int promptCount;
    /**
     * Up to ten caption lines from action 23, drawn while linesVisible is set.
     */
    private String[] captionLines = new String[10];
    private int lineCount;
    /**
     * Values of var_a to var_e in varSuffixes order; they start at 0 and last for the runner's
     * lifetime, since reset does not clear them.
     */
    private int[] varValues = new int[5];
    /**
     * Chooses the blinking wait indicator: 0 for action 3 and 1 for action 4, which use different
     * sheet cells and vertical offsets.
     */
    private int mode;
    /**
     * Set by action 26 and reported by isSkipping; reset turns it off.
     */
    private boolean skipEnabled;
    private long waitStart;
    private int waitDuration;
    /**
     * Menu labels saved by action 0 and put back by reset; savedTextA holds the message box lines
     * saved with them.
     */
    private String savedStateA;
    private String savedStateB;
    private String[] savedTextA = new String[10];
    /**
     * Message box lines saved while a system scene runs and restored when it ends, kept apart from
     * savedTextA so a scene inside an event does not overwrite the event's own copy.
     */
    private String[] savedTextB = new String[10];
    /**
     * Menu labels saved by openSystemScene; each is restored and cleared when the scene finishes.
     */
    private String savedMenuA;
    private String savedMenuB;
    /**
     * Fade in progress: fadeLevel is the cover amount from 0 to 1, fadeDirection 0 lowers it and 1
     * raises it over fadeDuration ms from fadeStart, and fadeMode 0 paints the cover beneath the
     * dialogue layer while 1 paints it over the dialogue, message box and menu buttons.
     */
    private boolean fadeActive;
    private float fadeLevel;
    private int fadeColor;
    private long fadeStart;
    private int fadeDuration;
    private int fadeDirection;
    private int fadeMode;
    /**
     * Per display slot: which image is shown, flag bits (1 shown, 2 mirrored) and screen position.
     */
    private int[] visImageIds = new int[2];
    private int[] visFlags = new int[2];
    private byte[] visPositions = new byte[2];
    /**
     * Per display slot fade effect: type 0 for none or 1 for fade, duration in ms, direction (1
     * reverses the alpha ramp) and frames elapsed.
     */
    private byte[] effectTypes = new byte[2];
    private int[] effectDurations = new int[2];
    private int[] effectDirections = new int[2];
    private int[] effectFrames = new int[2];
    /**
     * Loaded image cache with two entries, separate from the display slots: imageIds[i] is the
     * image in entry i (0 when free) and imageHandles[i] its ResourceLoader handle. Two display
     * slots showing the same image share one entry.
     */
    private int[] imageHandles = new int[2];
    private int[] imageIds = new int[2];
    /**
     * Navigation markers queued by stackQuestNaviMarkReq, at most twelve, each a string array
     * whose length is kept in markerLengths; setQuestNaviMarker sends and clears them.
     */
    private int markerCount;
    private int[] markerLengths = new int[12];
    private String[][] markers = new String[12][];
    /**
     * System scene run by state 9; handlerType records which kind (1 to 7), or 0 when none.
     */
    private GameScene handler = null;
    private int handlerType;
    private boolean handlerPending;
    /**
     * Whether the dialogue layer (portraits, text box, prompts) is drawn; action 11 toggles it,
     * and the smith scene hides it while open.
     */
    private boolean visible;
    /**
     * Cleared when a request goes out; setFuncResult sets it along with funcResult and
     * funcResultCode, and state 8 waits for it.
     */
    private boolean funcDone;
    /**
     * Result code scripts read as func_ret: either the server's code or the value a local command
     * computed.
     */
    private int funcResultCode;
    /**
     * Quest id from the last QuestFinalize, used to remove its book and map effects when the
     * server confirms.
     */
    private int questId;
    private int scrollStep;
    /**
     * Caption scroll settings from action 24: scrollMode 0 auto, 1 semiauto, 2 manual;
     * scrollLength is the reveal time in ms; scrollSpeed is extra ms added before an automatic
     * end; scrollFrame counts update frames since the start.
     */
    private int scrollMode;
    private int scrollSpeed;
    private int scrollFrame;
    /**
     * Caption color built from the script's hex value with 0xFF appended as the low byte.
     */
    private int textColor;
    private int scrollLength;
    private int scrollDirection;
    private int lineAlignMode;
    /**
     * Caption alignment: 0 centered, 1 left, 2 right.
     */
    private int textAlign;
    
    /**
     * Linear search of the script's label table by exact name; returns the action index or -1,
     * which every caller treats as fatal and ends the script with 1.
     */
    private int findLabel(final String label) {
        final EventScript2 script = this.script;
        for (int i = 0; i < script.labelCount; ++i) {
            if (script.labelNames[i].compareTo(label) == 0) {
                return script.labelOffsets[i];
            }
        }
        return -1;
    }
    
    /**
     * A null or empty replacement deletes every occurrence, and a null target returns the text
     * unchanged. Each search continues after the last replacement, so a replacement that holds
     * the target is kept as it is.
     */
    public static String replaceAll(final String text, final String target, final String replacement) {
        if (text == null) {
            return null;
        }
        if (target == null) {
            return text;
        }
        final int targetLength = target.length();
        int replacementLength = 0;
        if (replacement != null) {
            replacementLength = replacement.length();
        }
        final StringBuffer sb = new StringBuffer(text);
        int from = 0;
        while (true) {
            // Example: replacing "ab" with "abab" in "xab" finds index 1, yields "xabab" and
            // resumes searching at 5, so the loop ends instead of growing the text forever.
            final int index = sb.toString().indexOf(target, from);
            if (index == -1) {
                break;
            }
            sb.delete(index, index + targetLength);
            if (replacement != null && replacementLength > 0) {
                sb.insert(index, replacement);
            }
            from = index + replacementLength;
        }
        return sb.toString();
    }
    
    // Width of the text without its ^r/^g/^b color markup.
    private static int textWidth(final Graphics graphics, final String text) {
        if (graphics == null || text == null) {
            return 0;
        }
        final StringBuffer sb = new StringBuffer(text);
        final int markLength = "^".length();
        for (int i = 0; i < 3; ++i) {
            final String code = "^" + String.valueOf(colorChars[i]);
            final int codeLength = code.length();
            while (true) {
                final int index = sb.toString().indexOf(code);
                if (index == -1) {
                    break;
                }
                sb.delete(index, index + codeLength);
                // After a color code is removed, the first remaining '^' anywhere in the buffer is
                // taken as its closing mark and removed too, so "^rHi^ there" is measured as "Hi
                // there".
                final int end = sb.toString().indexOf("^");
                if (end == -1) {
                    break;
                }
                sb.delete(end, end + markLength);
            }
        }
        return graphics.measureText(sb.toString());
    }
    
    /**
     * Draws with black as the color outside markup runs.
     */
    public static void drawText(final Graphics graphics, final String text, final int x, final int y, final int anchor) {
        drawColoredText(graphics, text, x, y, anchor, Graphics.rgb(0, 0, 0));
    }
    
    // '^' followed by r, g or b starts a colored run; the next '^' ends it.
    public static void drawColoredText(final Graphics graphics, final String text, int x, final int y, final int anchor, final int color) {
        if (text == null) {
            return;
        }
        graphics.setFontSize(0);
        final int length = text.length();
        StringBuffer segment = new StringBuffer(length);
        // Anchor bit 2 centers and bit 4 right-aligns the whole string about x, using textWidth so
        // the markup characters take no room.
        if ((anchor & 2) > 0) {
            x -= textWidth(graphics, text) / 2;
        }
        else if ((anchor & 4) > 0) {
            x -= textWidth(graphics, text);
        }
        for (int i = 0; i < length; ++i) {
            final char c = text.charAt(i);
            // Each '^' flushes the text gathered so far at x in the color in effect and moves x
            // past it, then toggles the run: inside a run the mark closes it, otherwise the next
            // character picks r, g or b. Example: "A^gB^C" draws A in the given color, B in green
            // and C in the given color again.
            if (c == '^') {
                final String part = segment.toString();
                drawTextSegment(graphics, part, x, y, color);
                x += textWidth(graphics, part);
                segment = new StringBuffer(length - i);
                if (colorSwitch) {
                    colorSwitch = false;
                }
                else {
                    colorSwitch = true;
                    if (++i < length) {
                        final char code = text.charAt(i);
                        int k;
                        for (k = 0; k < 3; ++k) {
                            if (code == colorChars[k]) {
                                currentColor = colorValues[k];
                                break;
                            }
                        }
                        // An unknown letter after '^' leaves no run open and is consumed, so "^xY"
                        // draws only Y.
                        if (k == 3) {
                            colorSwitch = false;
                        }
                    }
                }
            }
            else {
                segment.append(c);
            }
        }
        final String part = segment.toString();
        drawTextSegment(graphics, part, x, y, color);
        textWidth(graphics, part);
    }
    
    /**
     * Every segment is drawn with anchor 1, since drawColoredText has already shifted x for
     * centered or right anchors.
     */
    private static void drawTextSegment(final Graphics graphics, final String text, final int x, final int y, final int color) {
        if (text != null) {
            if (colorSwitch) {
                graphics.setColor(currentColor);
            }
            else {
                graphics.setColor(color);
            }
            graphics.drawTextAligned(text, x, y, 1);
        }
    }
    
    /**
     * Draws a 240-pixel bar from cellAt(9000, n) for n 173, 174 and 175 at alpha 178: the left cap
     * at x, cell 174 stretched to 226 pixels from x+7, and the right cap from x+233, so the caps
     * are expected to be 7 pixels wide. Alpha goes back to 255 so later draws of the same sheet
     * image are opaque.
     */
    public static void drawTitleBar(final Graphics graphics, final int x, final int y) {
        final FrameSet2 sheet = Game.frameSets[Game.sheetIndex];
        final BitmapImage image = (BitmapImage)ResourceLoader.get(sheet.handle);
        image.setAlpha(178);
        final Bounds left = sheet.cellAt(9000, 173);
        graphics.drawImageClip(image, x, y, left.srcX, left.srcY, left.width, left.height);
        final Bounds middle = sheet.cellAt(9000, 174);
        graphics.drawImageRegion(image, x + 7, y, 226, middle.height, middle.srcX, middle.srcY, middle.width, middle.height);
        final Bounds right = sheet.cellAt(9000, 175);
        graphics.drawImageClip(image, x + 240 - 7, y, right.srcX, right.srcY, right.width, right.height);
        image.setAlpha(255);
    }
    
    /**
     * Sends request 1 with the quest number, the flag number and "true" or "false" as text.
     */
    public static void sendQuestFlag(final int questNo, final int flagNo, final boolean on) {
        GameScene.game.send(1, 3, new String[] { Integer.toString(questNo), Integer.toString(flagNo), "" + on });
    }
    
    /**
     * Permanent flags go out as request 50 and temporary ones as request 52, each with the flag
     * number and "true" or "false".
     */
    private static void sendPermFlag(final int flagNo, final boolean on) {
        GameScene.game.send(50, 2, new String[] { Integer.toString(flagNo), "" + on });
    }
    
    private static void sendTempFlag(final int flagNo, final boolean on) {
        GameScene.game.send(52, 2, new String[] { Integer.toString(flagNo), "" + on });
    }
    
    /**
     * Opens the system scene named by array[0], passing array[1] arguments taken from array[2]
     * onward; args stays null when that count is 0. Returns false for fewer than two entries or an
     * unknown type, so the action loop moves straight on; otherwise it saves and blanks the menu
     * labels and message box and enters state 9, which update ends once the scene's update returns
     * non-zero.
     */
    private boolean openSystemScene(final int count, final String[] array) {
        if (count < 2) {
            return false;
        }
        final String type = array[0];
        final int argCount = Integer.parseInt(array[1]);
        String[] args = null;
        if (argCount > 0) {
            args = new String[argCount];
            for (int i = 0; i < argCount; ++i) {
                args[i] = array[i + 2];
            }
        }
        if (type.compareTo("quest") == 0) {
            this.handler = new QuestScene(args);
            this.handlerType = 1;
            this.systemResult = 0;
        }
        else if (type.compareTo("shop") == 0) {
            this.handler = new ShopScene(args);
            this.handlerType = 2;
            this.systemResult = 0;
        }
        else if (type.compareTo("storage") == 0) {
            this.handler = new StorageScene(argCount, args);
            this.handlerType = 3;
            this.systemResult = 0;
        }
        else if (type.compareTo("jobchange") == 0) {
            this.handler = new JobChangeScene(args);
            this.handlerType = 4;
            this.systemResult = 0;
        }
        else if (type.compareTo("gimlet") == 0) {
            this.handler = new ItemReceiveScene(args);
            this.handlerType = 5;
            this.systemResult = 0;
        }
        else if (type.compareTo("smith") == 0) {
            this.handler = new Dialog(argCount, args);
            this.handlerType = 6;
            this.systemResult = 0;
            // Hides the dialogue layer behind the smith scene; state 9 turns it back on when this
            // scene finishes.
            this.visible = false;
        }
        else {
            if (type.compareTo("market") != 0) {
                return false;
            }
            this.handler = new TradeScreen(args);
            this.handlerType = 7;
            this.systemResult = 0;
            ((TradeScreen)this.handler).setTextInput(this.controller);
        }
        // Saved into savedMenuA, savedMenuB and savedTextB rather than the fields action 0 uses,
        // so the event's own saved copy survives the scene.
        this.savedMenuA = MenuButtons.getLabel(0);
        this.savedMenuB = MenuButtons.getLabel(1);
        MenuButtons.setLabels("", "");
        final String[] lines = MessageBox.getLines();
        for (int i = 0; i < 10; ++i) {
            this.savedTextB[i] = lines[i];
        }
        MessageBox.clear();
        this.handlerPending = false;
        this.state = 9;
        return true;
    }
    
    /**
     * Runs a named script function. Returns true only when a request went out and the runner must
     * wait in state 8 for setFuncResult, which then fills funcResultCode. Returns false for an
     * unknown or malformed call or when nothing waits, and in that case stores the local result in
     * funcResultCode for func_ret. Each command reads its own fixed number of arguments from
     * array.
     */
    private boolean runCommand(final String name, final int argCount, final String[] array) {
        if (name == null) {
            return false;
        }
        final int length = name.length();
        // Names must be 1 to 32 characters, and when arguments are given their count must equal
        // the array length; any mismatch returns false and the action is skipped.
        if (length <= 0 || 32 < length) {
            return false;
        }
        if (argCount > 0) {
            if (array == null) {
                return false;
            }
            if (argCount != array.length) {
                return false;
            }
        }
        // Commands that ignore send's return value force send to true, so the runner still waits
        // for their result.
        boolean send;
        int resultCode;
        if (name.compareTo("QuestFlagOn") == 0) {
            sendQuestFlag(Integer.parseInt(array[0]), Integer.parseInt(array[1]), true);
            send = true;
            resultCode = 0;
        }
        else if (name.compareTo("QuestFlagOff") == 0) {
            sendQuestFlag(Integer.parseInt(array[0]), Integer.parseInt(array[1]), false);
            send = true;
            resultCode = 0;
        }
        else if (name.compareTo("QuestFinalize") == 0) {
            final int questId = Integer.parseInt(array[0]);
            final String[] request = { Integer.toString(questId) };
            this.questId = questId;
            // The quest id is remembered so state 8 can remove its book when the result for
            // request 11 comes back with code 1; if the send fails the runner does not wait.
            send = GameScene.game.send(11, 1, request);
            resultCode = 0;
        }
        else if (name.compareTo("addQuestKillCounter") == 0) {
            final int first = Integer.parseInt(array[0]);
            final int second = Integer.parseInt(array[1]);
            GameScene.game.send(21, 2, new String[] { Integer.toString(first), Integer.toString(second) });
            send = true;
            resultCode = 0;
        }
        else if (name.compareTo("addQuestPickCounter") == 0) {
            final int first = Integer.parseInt(array[0]);
            final int second = Integer.parseInt(array[1]);
            GameScene.game.send(22, 2, new String[] { Integer.toString(first), Integer.toString(second) });
            send = true;
            resultCode = 0;
        }
        else if (name.compareTo("stackQuestNaviMarkReq") == 0) {
            // Builds a marker of first, second, third, value count and values. With a fourth
            // argument "npc" one value follows; with "cell" three follow; otherwise three zero
            // values are stored. Example: 5,1,2,npc,42 gives {"5","1","2","1","42"}, length 5. A
            // thirteenth marker is dropped. Nothing is sent and func_ret becomes 1.
            int valueCount = 3;
            final int[] values = new int[3];
            final int first = Integer.parseInt(array[0]);
            final int second = Integer.parseInt(array[1]);
            final int third = Integer.parseInt(array[2]);
            if (4 <= argCount) {
                final String targetType = array[3];
                if (targetType.equalsIgnoreCase("npc")) {
                    valueCount = 1;
                    values[0] = Integer.parseInt(array[4]);
                }
                else if (targetType.equalsIgnoreCase("cell")) {
                    valueCount = 3;
                    values[0] = Integer.parseInt(array[4]);
                    values[1] = Integer.parseInt(array[5]);
                    values[2] = Integer.parseInt(array[6]);
                }
            }
            if (12 > this.markerCount) {
                final int markerLength = valueCount + 4;
                final String[] marker = new String[markerLength];
                marker[0] = Integer.toString(first);
                marker[1] = Integer.toString(second);
                marker[2] = Integer.toString(third);
                marker[3] = Integer.toString(valueCount);
                for (int i = 0; i < valueCount; ++i) {
                    marker[i + 4] = Integer.toString(values[i]);
                }
                this.markerLengths[this.markerCount] = markerLength;
                this.markers[this.markerCount] = marker;
                ++this.markerCount;
            }
            send = false;
            resultCode = 1;
        }
        else if (name.compareTo("setQuestNaviMarker") == 0) {
            // Sends every queued marker as request 23: the count first, then each marker's strings
            // in order. Example: two markers of lengths 5 and 7 make a request of 1+5+7 = 13
            // strings beginning with "2". The queue is emptied only when the send succeeds, so
            // after a failure it is kept and a later call sends it again along with markers added
            // meanwhile.
            final int markerCount = this.markerCount;
            final int[] markerLengths = this.markerLengths;
            final String[][] markers = this.markers;
            if (markerCount <= 0) {
                send = false;
            }
            else {
                int total = 1;
                for (int i = 0; i < markerCount; ++i) {
                    total += markerLengths[i];
                }
                final String[] request = new String[total];
                int position = 1;
                request[0] = Integer.toString(markerCount);
                for (int i = 0; i < markerCount; ++i) {
                    final int markerLength = markerLengths[i];
                    for (int k = 0; k < markerLength; ++k) {
                        request[position] = markers[i][k];
                        ++position;
                    }
                }
                send = GameScene.game.send(23, total, request);
            }
            if (send) {
                for (int i = 0; i < this.markerCount; ++i) {
                    this.markerLengths[i] = 0;
                    this.markers[i] = null;
                }
                this.markerCount = 0;
            }
            resultCode = 0;
        }
        else if (name.compareTo("PermFlagOn") == 0) {
            // Each argument is one flag sent as its own request; the runner then waits once, and
            // only the first result reported counts.
            for (int i = 0; i < argCount; ++i) {
                sendPermFlag(Integer.parseInt(array[i]), true);
            }
            send = true;
            resultCode = 0;
        }
        else if (name.compareTo("PermFlagOff") == 0) {
            for (int i = 0; i < argCount; ++i) {
                sendPermFlag(Integer.parseInt(array[i]), false);
            }
            send = true;
            resultCode = 0;
        }
        else if (name.compareTo("TempFlagOn") == 0) {
            for (int i = 0; i < argCount; ++i) {
                sendTempFlag(Integer.parseInt(array[i]), true);
            }
            send = true;
            resultCode = 0;
        }
        else if (name.compareTo("TempFlagOff") == 0) {
            for (int i = 0; i < argCount; ++i) {
                sendTempFlag(Integer.parseInt(array[i]), false);
            }
            send = true;
            resultCode = 0;
        }
        else if (name.compareTo("Warp") == 0) {
            final int mapId = Integer.parseInt(array[0]);
            final int cellX = Integer.parseInt(array[1]);
            final int cellY = Integer.parseInt(array[2]);
            // Another map: the map entry is registered through GameScene.game.setRequest using
            // SyncWorker's URL and entry data for the current world setting, the destination is
            // recorded on GameScene, and request 100 is sent and awaited; a failed result for 100
            // leads to state 10. Same map: the player is moved locally to the cell, facing 0 with
            // its action cancelled, and nothing is sent.
            if (GameScene.map.mapId != mapId) {
                final String[] request = { Integer.toString(mapId), Integer.toString(cellX), Integer.toString(cellY) };
                final int setting = Settings.getInstance().getValue(Game.worldSetting);
                final String mapFile = SyncWorker.buildEntryUrl(setting, mapId);
                final int[] mapInfo = SyncWorker.findEntry(setting, mapId);
                GameScene.game.setRequest(mapFile, mapInfo[2], GameScene.game.serverVersion, mapId);
                GameScene.pendingMapId = mapId;
                GameScene.pendingMapX = cellX;
                GameScene.pendingMapY = cellY;
                GameScene.pendingFacing = -1;
                GameScene.pendingRequest = 100;
                send = GameScene.game.send(100, 3, request);
                GameScene.mapChangeRequested = true;
            }
            else {
                final Unit2 player = SyncWorker.currentSlotRecord();
                if (player == null) {
                    send = false;
                }
                else {
                    player.setCell(cellX, cellY);
                    player.setTargetTile(cellX, cellY);
                    player.setFacing(0);
                    player.cancelAction();
                    player.updateTransform();
                    send = false;
                }
            }
            resultCode = 0;
        }
        else if (name.compareTo("WarpToLastAreaMovePoint") == 0) {
            // Same preparation as a cross-map Warp, but to the last area move point kept in
            // Game.state.stats and with request 102, which carries no arguments; it does not
            // compare with the current map.
            final int mapId = Game.state.stats.lastMapId;
            final short cellX = Game.state.stats.lastX;
            final short cellY = Game.state.stats.lastY;
            final int setting = Settings.getInstance().getValue(Game.worldSetting);
            final String mapFile = SyncWorker.buildEntryUrl(setting, mapId);
            final int[] mapInfo = SyncWorker.findEntry(setting, mapId);
            GameScene.game.setRequest(mapFile, mapInfo[2], GameScene.game.serverVersion, mapId);
            GameScene.pendingMapId = mapId;
            GameScene.pendingMapX = cellX;
            GameScene.pendingMapY = cellY;
            GameScene.pendingFacing = -1;
            GameScene.pendingRequest = 102;
            send = GameScene.game.send(102, 0, (String[])null);
            GameScene.mapChangeRequested = true;
            resultCode = 0;
        }
        else if (name.compareTo("addBaseExp") == 0) {
            GameScene.game.send(200, 1, new String[] { Integer.toString(Integer.parseInt(array[0])) });
            send = true;
            resultCode = 0;
        }
        else if (name.compareTo("addJobExp") == 0) {
            GameScene.game.send(201, 1, new String[] { Integer.toString(Integer.parseInt(array[0])) });
            send = true;
            resultCode = 0;
        }
        else if (name.compareTo("addZeny") == 0) {
            GameScene.game.send(202, 1, new String[] { Integer.toString(Integer.parseInt(array[0])) });
            send = true;
            resultCode = 0;
        }
        else if (name.compareTo("addItem") == 0) {
            // Arguments are item id and amount pairs, and an odd last argument is ignored. Each
            // pair is its own request, and send keeps only the last pair's outcome, so whether the
            // runner waits depends on the final send.
            final int pairCount = argCount / 2;
            send = false;
            for (int i = 0; i < pairCount; ++i) {
                final int itemId = Integer.parseInt(array[i * 2]);
                final int amount = Integer.parseInt(array[i * 2 + 1]);
                send = GameScene.game.send(203, 2, new String[] { Integer.toString(itemId), Integer.toString(amount) });
            }
            resultCode = 0;
        }
        else if (name.compareTo("delItem") == 0) {
            // Same pairing and last-outcome rule as addItem, with one request 204 per pair.
            final int pairCount = argCount / 2;
            send = false;
            for (int i = 0; i < pairCount; ++i) {
                send = sendDeleteItem(Integer.parseInt(array[i * 2]), Integer.parseInt(array[i * 2 + 1]));
            }
            resultCode = 0;
        }
        else if (name.compareTo("delItemFromType") == 0) {
            // Looks through the 100 inventory slots for the first item whose category equals the
            // argument, where 6 matches any category, and deletes that whole stack; at most one
            // stack is removed per call.
            send = false;
            for (int slot = 0; slot < 100; ++slot) {
                final Item item = Game.state.getItem(slot);
                if (item.getItemId() != 0) {
                    final int itemId = item.getItemId();
                    final int category = Item.getCategory(itemId);
                    final int count = item.getCount();
                    if (category == Integer.parseInt(array[0]) || Integer.parseInt(array[0]) == 6) {
                        send = sendDeleteItem(itemId, count);
                        break;
                    }
                }
            }
            resultCode = 0;
        }
        else if (name.compareTo("addSkillMastery") == 0) {
            final int skillId = Integer.parseInt(array[0]);
            final int amount = Integer.parseInt(array[1]);
            send = GameScene.game.send(205, 2, new String[] { Integer.toString(skillId), Integer.toString(amount) });
            resultCode = 0;
        }
        else if (name.compareTo("setSavePoint") == 0) {
            final int mapId = Integer.parseInt(array[0]);
            final int cellX = Integer.parseInt(array[1]);
            final int cellY = Integer.parseInt(array[2]);
            GameScene.game.send(208, 3, new String[] { Integer.toString(mapId), Integer.toString(cellX), Integer.toString(cellY) });
            send = true;
            resultCode = 0;
        }
        else if (name.compareTo("setAssistant") == 0) {
            GameScene.game.send(209, 0, (String[])null);
            send = true;
            resultCode = 0;
        }
        else if (name.compareTo("delAssistant") == 0) {
            GameScene.game.send(210, 0, (String[])null);
            send = true;
            resultCode = 0;
        }
        else if (name.compareTo("getQuestInfo") == 0) {
            GameScene.game.send(20, 1, new String[] { Integer.toString(Integer.parseInt(array[0])) });
            send = true;
            resultCode = 0;
        }
        else if (name.compareTo("HealPer") == 0) {
            // Percentages are clamped to 0..100 and turned into points of the maximum, capped so
            // the value does not pass the maximum. Example: max HP 500, HP 450 and 20 percent give
            // 100, capped to 50, so HP becomes 500. Only positive gains are applied and shown;
            // nothing is sent and func_ret is 1.
            int hpPercent = Integer.parseInt(array[0]);
            int energyPercent = Integer.parseInt(array[1]);
            final Unit2 player = SyncWorker.currentSlotRecord();
            if (player != null) {
                if (hpPercent < 0) {
                    hpPercent = 0;
                }
                if (100 < hpPercent) {
                    hpPercent = 100;
                }
                if (energyPercent < 0) {
                    energyPercent = 0;
                }
                if (100 < energyPercent) {
                    energyPercent = 100;
                }
                final int maxHp = player.getMaxHp();
                final int maxEnergy = player.getMaxEnergy();
                final int health = player.getHealth();
                final int energy = player.getEnergy();
                int hpGain = hpPercent * maxHp / 100;
                if (maxHp < health + hpGain) {
                    hpGain = maxHp - health;
                }
                int energyGain = energyPercent * maxEnergy / 100;
                if (maxEnergy < energy + energyGain) {
                    energyGain = maxEnergy - energy;
                }
                if (hpGain > 0) {
                    player.setHealth(health + hpGain);
                    GameScene.current.showRecovery(9, hpGain);
                }
                if (energyGain > 0) {
                    player.setEnergy(energy + energyGain);
                    GameScene.current.showRecovery(11, energyGain);
                }
            }
            send = false;
            resultCode = 1;
        }
        else if (name.compareTo("HealBadStatus") == 0) {
            // For each listed status the player has, queues an action with that id and zero level
            // and time, the same call action 28 makes for "end". Nothing is sent and func_ret is
            // 1.
            final Unit2 player = SyncWorker.currentSlotRecord();
            if (player != null) {
                if (player.hasEffectFlag(1)) {
                    player.queueAction(1, 0, 0);
                }
                if (player.hasEffectFlag(2)) {
                    player.queueAction(2, 0, 0);
                }
                if (player.hasEffectFlag(22)) {
                    player.queueAction(22, 0, 0);
                }
                if (player.hasEffectFlag(3)) {
                    player.queueAction(3, 0, 0);
                }
                if (player.hasEffectFlag(5)) {
                    player.queueAction(5, 0, 0);
                }
                if (player.hasEffectFlag(7)) {
                    player.queueAction(7, 0, 0);
                }
                if (player.hasEffectFlag(8)) {
                    player.queueAction(8, 0, 0);
                }
                if (player.hasEffectFlag(24)) {
                    player.queueAction(24, 0, 0);
                }
                if (player.hasEffectFlag(51)) {
                    player.queueAction(51, 0, 0);
                }
                if (player.hasEffectFlag(106)) {
                    player.queueAction(106, 0, 0);
                }
                if (player.hasEffectFlag(132)) {
                    player.queueAction(132, 0, 0);
                }
            }
            send = false;
            resultCode = 1;
        }
        else if (name.compareTo("reqDayQuestFinish") == 0) {
            GameScene.game.send(30, 0, (String[])null);
            send = true;
            resultCode = 0;
        }
        else if (name.compareTo("reqDayQuestMonthlyPrize") == 0) {
            GameScene.game.send(31, 0, (String[])null);
            send = true;
            resultCode = 0;
        }
        else if (name.compareTo("equipItem") == 0) {
            // Pairs again, where each pair's second value is the item id looked up. The item's
            // slot starts its default event, equipment is reapplied and request 211 sent; unlike
            // addItem, the runner waits if any pair's send succeeded.
            final int pairCount = argCount / 2;
            send = false;
            for (int i = 0; i < pairCount; ++i) {
                Integer.parseInt(array[i * 2]);
                final int itemId = Integer.parseInt(array[i * 2 + 1]);
                boolean sent;
                if (GameState.findItemSlot(itemId) == -1) {
                    sent = false;
                }
                else {
                    final int slot = GameState.findItemSlot(itemId);
                    Game.state.startDefaultEvent(slot);
                    SyncWorker.currentSlotRecord().applyEquipment(false);
                    sent = GameScene.game.send(211, 0, (String[])null);
                }
                if (sent) {
                    send = true;
                }
            }
            resultCode = 0;
        }
        else if (name.compareTo("checkAddItem") == 0) {
            // Checks without sending whether the id and amount pairs fit; func_ret is 1 if so and
            // 0 if not. Category 5 items count against storage and all others against inventory,
            // each limited to 100 slots. The labeled block lets each failing test leave with
            // canAdd false.
            final int pairCount = argCount / 2;
            final int[] itemIds = new int[pairCount];
            final int[] amounts = new int[pairCount];
            for (int i = 0; i < pairCount; ++i) {
                itemIds[i] = Integer.parseInt(array[i * 2]);
                amounts[i] = Integer.parseInt(array[i * 2 + 1]);
            }
            final Unit2 player = SyncWorker.currentSlotRecord();
            boolean canAdd;
            check: {
                if (player == null) {
                    canAdd = false;
                }
                else {
                    int normalCount = 0;
                    int specialCount = 0;
                    for (int i = 0; i < pairCount; ++i) {
                        if (Item.getCategory(itemIds[i]) == 5) {
                            ++specialCount;
                        }
                        else {
                            ++normalCount;
                        }
                    }
                    // The weight of every pair, category 5 included, is summed and must not push
                    // the player past maximum weight. Non-stackable items must come one at a time
                    // and take a slot each; stackable amounts must be 0..999, keep the held total
                    // at most 999, and take a new slot only when none are held. Example: 99 slots
                    // used plus one non-stackable and one unheld stackable item makes 101, so the
                    // answer is 0.
                    if (normalCount > 0) {
                        int totalWeight = 0;
                        for (int i = 0; i < pairCount; ++i) {
                            final int weight = Item.getWeight(itemIds[i]) * amounts[i];
                            if (weight > 0) {
                                totalWeight += weight;
                            }
                        }
                        if (player.getMaxWeight() < player.getWeight() + totalWeight) {
                            canAdd = false;
                            break check;
                        }
                        int newSlots = 0;
                        for (int i = 0; i < pairCount; ++i) {
                            final int itemId = itemIds[i];
                            final int amount = amounts[i];
                            if (Item.isInvalidId(itemId)) {
                                canAdd = false;
                                break check;
                            }
                            if (Item.getCategory(itemIds[i]) != 5) {
                                if (!Item.isStackable(itemId)) {
                                    if (amount != 1) {
                                        canAdd = false;
                                        break check;
                                    }
                                    ++newSlots;
                                }
                                else {
                                    if (amount < 0 || 999 < amount) {
                                        canAdd = false;
                                        break check;
                                    }
                                    final int held = GameState.countItems(itemId);
                                    if (held <= 0) {
                                        ++newSlots;
                                    }
                                    if (999 < held + amount) {
                                        canAdd = false;
                                        break check;
                                    }
                                }
                            }
                        }
                        if (100 < Game.state.countInventory() + newSlots) {
                            canAdd = false;
                            break check;
                        }
                    }
                    if (specialCount > 0) {
                        int newSlots = 0;
                        for (int i = 0; i < pairCount; ++i) {
                            final int itemId = itemIds[i];
                            final int amount = amounts[i];
                            if (Item.isInvalidId(itemId)) {
                                canAdd = false;
                                break check;
                            }
                            if (Item.getCategory(itemIds[i]) == 5) {
                                if (!Item.isStackable(itemId)) {
                                    if (amount != 1) {
                                        canAdd = false;
                                        break check;
                                    }
                                    ++newSlots;
                                }
                                else {
                                    if (amount < 0 || 999 < amount) {
                                        canAdd = false;
                                        break check;
                                    }
                                    final int held = GameState.countItems(itemId);
                                    if (held <= 0) {
                                        ++newSlots;
                                    }
                                    if (999 < held + amount) {
                                        canAdd = false;
                                        break check;
                                    }
                                }
                            }
                        }
                        canAdd = !(100 < Game.state.countStorage() + newSlots);
                    }
                    else {
                        // Reached when no category 5 items are asked for, after the inventory
                        // checks pass or when there are no pairs at all, and reports that the
                        // items fit.
                        canAdd = true;
                    }
                }
            }
            resultCode = canAdd ? 1 : 0;
            send = false;
        }
        else if (name.compareTo("reqWoeReward") == 0) {
            GameScene.game.send(300, 1, new String[] { Integer.toString(Integer.parseInt(array[0])) });
            send = true;
            resultCode = 0;
        }
        else if (name.compareTo("changeHair") == 0) {
            // Each argument is resolved in place as a var_, param_, integer or rand_ operand by
            // its classifyOperand type, and other text is left alone. Only the first resolved
            // value is sent, as request 212. The array is the one update built for this call, so
            // the script's own arguments stay as written.
            for (int i = 0; i < argCount; ++i) {
                final int operandType = classifyOperand(array[i]);
                if (operandType == 10) {
                    array[i] = Integer.toString(readTempVar(array[i]));
                }
                else if (operandType == 11) {
                    array[i] = Integer.toString(readPlayerValue(array[i]));
                }
                else if (operandType == 12) {
                    array[i] = Integer.toString(Integer.parseInt(array[i]));
                }
                else if (operandType == 13) {
                    array[i] = Integer.toString(randomValue(array[i]));
                }
            }
            send = GameScene.game.send(212, 1, new String[] { Integer.toString(Integer.parseInt(array[0])) });
            resultCode = 0;
        }
        else if (name.compareTo("getCharaMakeDate") == 0) {
            // The character's creation date value becomes func_ret; nothing is sent.
            resultCode = Game.state.stats.createDate;
            send = false;
        }
        else if (name.compareTo("getParmanentFlag") == 0) {
            GameScene.game.send(51, 1, new String[] { Integer.toString(Integer.parseInt(array[0])) });
            send = true;
            resultCode = 0;
        }
        else {
            // Any other name returns false, so the script skips the action.
            if (name.compareTo("chargeSpSiteJump") != 0) {
                return false;
            }
            // Sets GameScene.siteJumpPending and returns 1 in func_ret without waiting.
            GameScene.siteJumpPending = true;
            resultCode = 1;
            send = false;
        }
        // A sent request ends the current pass of the action loop: funcDone is cleared so the next
        // setFuncResult is accepted, and state 8 holds the runner until then.
        if (send) {
            this.funcDone = false;
            this.funcResultCode = 0;
            this.state = 8;
            return true;
        }
        this.funcResultCode = resultCode;
        return false;
    }
    
    /**
     * Compares two operands with an operator; the left operand's kind decides how. Boolean and
     * numeric comparisons need both sides of the same kind and otherwise give false. Booleans
     * support == and !=, numbers all six operators, and text == and != by exact string order. An
     * unknown operator or kind gives false. Example: var_a >= 10 with var_a holding 12 is true.
     */
    private boolean evaluateCondition(final String left, final String operator, final String right) {
        final int leftType = classifyOperand(left);
        final int rightType = classifyOperand(right);
        final int leftKind = variableKind(left);
        final int rightKind = variableKind(right);
        boolean result = false;
        if (leftKind == 0) {
            if (leftKind != rightKind) {
                return false;
            }
            boolean leftValue;
            if (leftType == 0) {
                leftValue = parseBoolean(left);
            }
            else {
                // A flag_N operand counts as true whatever N is; parseFlagNumber only checks that
                // N is a number.
                leftValue = parseFlagNumber(left);
            }
            boolean rightValue;
            if (rightType == 0) {
                rightValue = parseBoolean(right);
            }
            else {
                rightValue = parseFlagNumber(right);
            }
            if (operator.compareTo("==") == 0) {
                if (leftValue == rightValue) {
                    result = true;
                }
            }
            else if (operator.compareTo("!=") == 0) {
                if (leftValue != rightValue) {
                    result = true;
                }
            }
            else {
                result = false;
            }
        }
        else if (leftKind == 10) {
            if (leftKind != rightKind) {
                return false;
            }
            int leftValue = 0;
            if (leftType == 10) {
                leftValue = readTempVar(left);
            }
            else if (leftType == 11) {
                leftValue = readPlayerValue(left);
            }
            else if (leftType == 12) {
                leftValue = Integer.parseInt(left);
            }
            else if (leftType == 13) {
                leftValue = randomValue(left);
            }
            int rightValue = 0;
            if (rightType == 10) {
                rightValue = readTempVar(right);
            }
            else if (rightType == 11) {
                rightValue = readPlayerValue(right);
            }
            else if (rightType == 12) {
                rightValue = Integer.parseInt(right);
            }
            else if (rightType == 13) {
                rightValue = randomValue(right);
            }
            if (operator.compareTo("==") == 0) {
                if (leftValue == rightValue) {
                    result = true;
                }
            }
            else if (operator.compareTo("!=") == 0) {
                if (leftValue != rightValue) {
                    result = true;
                }
            }
            else if (operator.compareTo("<") == 0) {
                if (leftValue < rightValue) {
                    result = true;
                }
            }
            else if (operator.compareTo(">") == 0) {
                if (leftValue > rightValue) {
                    result = true;
                }
            }
            else if (operator.compareTo("<=") == 0) {
                if (leftValue <= rightValue) {
                    result = true;
                }
            }
            else if (operator.compareTo(">=") == 0) {
                if (leftValue >= rightValue) {
                    result = true;
                }
            }
            else {
                result = false;
            }
        }
        else if (leftKind == 20) {
            // A text left side is the entered text for input_N or the literal itself; the right
            // side of any kind is turned into text, a flag_ operand into "true". Example: input_1
            // == abc holds when slot 1 contains exactly abc, and an empty slot compares as "".
            String leftText = null;
            if (leftType == 20) {
                leftText = readInputValue(left);
            }
            else if (leftType == 21) {
                leftText = left;
            }
            String rightText = null;
            if (rightType == 0) {
                rightText = right;
            }
            else if (rightType == 1) {
                parseFlagNumber(right);
                rightText = "true";
            }
            else if (rightType == 10) {
                rightText = Integer.toString(readTempVar(right));
            }
            else if (rightType == 11) {
                rightText = Integer.toString(readPlayerValue(right));
            }
            else if (rightType == 12) {
                rightText = Integer.toString(Integer.parseInt(right));
            }
            else if (rightType == 13) {
                rightText = Integer.toString(randomValue(right));
            }
            else if (rightType == 20) {
                rightText = readInputValue(right);
            }
            else if (rightType == 21) {
                rightText = right;
            }
            if (operator.compareTo("==") == 0) {
                if (leftText.compareTo(rightText) == 0) {
                    result = true;
                }
            }
            else if (operator.compareTo("!=") == 0) {
                if (leftText.compareTo(rightText) != 0) {
                    result = true;
                }
            }
            else {
                result = false;
            }
        }
        else {
            result = false;
        }
        return result;
    }
    
    /**
     * Only the exact string "true" is true; "TRUE" and "false" are false.
     */
    private static boolean parseBoolean(final String text) {
        return text.compareTo("true") == 0;
    }
    
    /**
     * Parses the number after flag_ and yields true; a non-numeric suffix throws
     * NumberFormatException, which nothing here catches.
     */
    private static boolean parseFlagNumber(final String text) {
        Integer.parseInt(text.substring("flag_".length(), text.length()));
        return true;
    }
    
    // 0: boolean operand, 10: numeric operand, 20: text operand.
    private static int variableKind(final String text) {
        final int operandType = classifyOperand(text);
        if (operandType >= 0 && operandType < 10) {
            return 0;
        }
        if (10 <= operandType && operandType < 20) {
            return 10;
        }
        if (20 <= operandType && operandType < 30) {
            return 20;
        }
        return -1;
    }
    
    /**
     * Operand types: 0 true or false, 1 flag_, 10 var_, 11 param_, 12 integer literal, 13 rand_,
     * 20 input_, 21 any other text. Prefixes must start the string and are tested before the
     * number parse, so var_1 is a variable and -5 is a number.
     */
    private static int classifyOperand(final String text) {
        int operandType;
        if (text.compareTo("true") == 0) {
            operandType = 0;
        }
        else if (text.compareTo("false") == 0) {
            operandType = 0;
        }
        else if (text.indexOf("flag_") == 0) {
            operandType = 1;
        }
        else if (text.indexOf("param_") == 0) {
            operandType = 11;
        }
        else if (text.indexOf("var_") == 0) {
            operandType = 10;
        }
        else if (text.indexOf("input_") == 0) {
            operandType = 20;
        }
        else if (text.indexOf("rand_") == 0) {
            operandType = 13;
        }
        else {
            operandType = 21;
            try {
                Integer.parseInt(text);
                return 12;
            }
            catch (NumberFormatException ex) {}
            catch (Exception ex) {}
        }
        return operandType;
    }
    
    /**
     * Reads a player value named after param_, and an unknown name gives 0. SkillLv, HaveItemAmt
     * and HaveInveCnt carry a number after one separator character, so param_SkillLv_28 asks for
     * skill 28 and param_HaveItemAmt_501 counts item 501.
     */
    private static int readPlayerValue(final String text) {
        final String key = text.substring("param_".length(), text.length());
        if (!(key != null && key.length() > 0)) {
            return 0;
        }
        final Unit2 player = SyncWorker.currentSlotRecord();
        int value = 0;
        if (key.compareTo("JobId") == 0) {
            value = player.getKind();
        }
        else if (key.compareTo("JobLv") == 0) {
            value = player.getJobLevel();
        }
        else if (key.compareTo("JobExp") == 0) {
            value = player.jobExp;
        }
        else if (key.compareTo("BaseLv") == 0) {
            value = player.getLevel();
        }
        else if (key.compareTo("BaseExp") == 0) {
            value = player.baseExp;
        }
        else if (key.compareTo("Zeny") == 0) {
            value = Game.state.stats.zeny;
        }
        else if (key.compareTo("Weight") == 0) {
            value = player.getWeight();
        }
        else if (key.compareTo("WeightPer") == 0) {
            value = player.getWeightPercent();
        }
        else if (key.compareTo("Sex") == 0) {
            value = player.getSex();
        }
        else if (key.compareTo("PartyId") == 0) {
            value = player.partyId;
        }
        else if (key.compareTo("GuildId") == 0) {
            value = player.guildId;
        }
        else if (key.compareTo("Assistant") == 0) {
            value = (player.hasAssistant() ? 1 : 0);
        }
        else if (key.indexOf("SkillLv") == 0) {
            value = player.getUpgradeLevel(Integer.parseInt(key.substring(8, key.length())));
        }
        else if (key.indexOf("HaveItemAmt") == 0) {
            value = GameState.countItems(Integer.parseInt(key.substring(12, key.length())));
        }
        else if (key.compareTo("Hair") == 0) {
            value = player.getSpriteVariant();
        }
        else if (key.indexOf("HaveInveCnt") == 0) {
            final int itemType = Integer.parseInt(key.substring(12, key.length()));
            value = Game.state.countItemsOfType(itemType);
        }
        return value;
    }
    
    /**
     * Unknown suffixes read as 0.
     */
    private int readTempVar(final String text) {
        final String suffix = text.substring("var_".length(), text.length());
        for (int i = 0; i < 5; ++i) {
            if (suffix.compareTo(ScriptRunner.varSuffixes[i]) == 0) {
                return this.varValues[i];
            }
        }
        return 0;
    }
    
    /**
     * The bound after rand_ is taken as an absolute value before drawing from Game.random, so
     * rand_6 and rand_-6 behave alike; an unparsable bound leaves it 0.
     */
    private static int randomValue(final String text) {
        final int index = text.indexOf("rand_");
        if (index == -1) {
            return 0;
        }
        final String bound = text.substring(index + "rand_".length(), text.length());
        int limit = 0;
        try {
            limit = Math.abs(Integer.parseInt(bound));
        }
        catch (Exception ex) {}
        return Game.random.nextInt(limit);
    }
    
    /**
     * Only the single digit after input_ is read and counted from 1, so input_2 reads index 1 and
     * input_12 reads index 0; digit 0 or a digit above 3 falls outside the three slots and throws
     * ArrayIndexOutOfBoundsException. An empty slot reads as "".
     */
    private String readInputValue(final String text) {
        final int slot = Integer.parseInt(text.substring("input_".length(), "input_".length() + 1)) - 1;
        final String value = this.inputValues[slot];
        if (value == null) {
            return "";
        }
        return value;
    }
    
    /**
     * The first four characters are skipped and the rest matched against varSuffixes; a name of
     * four characters or fewer, or an unknown suffix, changes nothing.
     */
    private void setVariable(final String name, final int value) {
        if (name == null || name.length() <= "var_".length()) {
            return;
        }
        final String suffix = name.substring("var_".length());
        for (int i = 0; i < 5; ++i) {
            if (suffix.compareTo(ScriptRunner.varSuffixes[i]) == 0) {
                this.varValues[i] = value;
                return;
            }
        }
    }
    
    /**
     * Stores a question line after filling in placeholders: %name becomes the player's name when
     * there is a player, then %s1 to %s3 become the entered texts, and an empty slot deletes its
     * placeholder. Because %name goes first, typed text containing %name stays literal. Example:
     * "Hi %name, %s1?" with name Hero and slot 1 "yes" becomes "Hi Hero, yes?".
     */
    private void setMessageLine(final int index, String text) {
        if (0 <= index && 3 > index) {
            final Unit2 player = SyncWorker.currentSlotRecord();
            for (int i = 0; i < 3; ++i) {
                if (player != null) {
                    text = replaceAll(text, "%name", player.name);
                }
            }
            for (int j = 0; j < 3; ++j) {
                text = replaceAll(text, "%s" + (j + 1), this.inputValues[j]);
            }
            this.messageLines[index] = text;
        }
    }
    
    /**
     * Same substitution as setMessageLine, for the text input prompt lines.
     */
    private void setOverlayLine(final int index, String text) {
        if (0 <= index && 3 > index) {
            final Unit2 player = SyncWorker.currentSlotRecord();
            for (int i = 0; i < 3; ++i) {
                if (player != null) {
                    text = replaceAll(text, "%name", player.name);
                }
            }
            for (int j = 0; j < 3; ++j) {
                text = replaceAll(text, "%s" + (j + 1), this.inputValues[j]);
            }
            this.promptLines[index] = text;
        }
    }
    
    /**
     * Same substitution as setMessageLine, for caption lines, which allow ten indices.
     */
    private void setInputLine(final int index, String text) {
        if (0 <= index && 10 > index) {
            final Unit2 player = SyncWorker.currentSlotRecord();
            for (int i = 0; i < 3; ++i) {
                if (player != null) {
                    text = replaceAll(text, "%name", player.name);
                }
            }
            for (int j = 0; j < 3; ++j) {
                text = replaceAll(text, "%s" + (j + 1), this.inputValues[j]);
            }
            this.captionLines[index] = text;
        }
    }
    
    /**
     * Also drops the speaker line, so a new text block has no title bar until action 5 sets one.
     */
    private void clearTexts() {
        for (int i = 0; i < 3; ++i) {
            this.textLines[i] = null;
        }
        this.textCount = 0;
        this.pendingText = null;
    }
    
    /**
     * Choice targets are left in place; choiceCount limits which are read, and new choices
     * overwrite them.
     */
    private void clearMessages() {
        for (int i = 0; i < 3; ++i) {
            this.messageLines[i] = null;
        }
        this.messageCount = 0;
        for (int j = 0; j < 6; ++j) {
            this.choiceLabels[j] = null;
        }
        this.choiceCount = 0;
    }
    
    private void clearOverlay() {
        for (int i = 0; i < 3; ++i) {
            this.promptLines[i] = null;
        }
        this.promptCount = 0;
    }
    
    private void clearLines() {
        for (int i = 0; i < 10; ++i) {
            this.captionLines[i] = null;
        }
        this.lineCount = 0;
    }
    
    private static boolean sendDeleteItem(final int itemId, final int amount) {
        return GameScene.game.send(204, 2, new String[] { Integer.toString(itemId), Integer.toString(amount) });
    }
    
    /**
     * array[0] is the display slot (0 or 1) and array[1] the sub-command. Returns true only when a
     * fade effect starts, which makes the action loop stop in state 13.
     */
    private boolean runVisualCommand(final int count, final String[] array) {
        if (count <= 0) {
            return false;
        }
        final int slot = Integer.parseInt(array[0]);
        int index = 2;
        final String type = array[1];
        if (type.compareTo("visual") == 0) {
            final int imageId = Integer.parseInt(array[2]);
            if (slot >= 0 && 2 > slot) {
                // The old image's cache entry is released only when no other display slot still
                // shows it. Example: both slots show image 7 and slot 0 switches, so two users are
                // counted and 7 stays loaded.
                final int oldId = this.visImageIds[slot];
                if (oldId > 0) {
                    int users = 0;
                    for (int i = 0; i < 2; ++i) {
                        if (this.visImageIds[i] == oldId) {
                            ++users;
                        }
                    }
                    if (users <= 1) {
                        int loadedSlot = -1;
                        for (int i = 0; i < 2; ++i) {
                            if (this.imageIds[i] == oldId) {
                                loadedSlot = i;
                                break;
                            }
                        }
                        this.releaseImageSlot(loadedSlot);
                    }
                }
                this.visImageIds[slot] = imageId;
                // The new image, ci_<id>.png, is loaded into a free cache entry only if no entry
                // holds it; with both entries taken nothing is loaded, and draw skips the slot
                // when the loader gives no image.
                if (imageId > 0 && this.findImageSlot(imageId) == ResourceLoader.NONE) {
                    int freeSlot = -1;
                    for (int i = 0; i < 2; ++i) {
                        if (this.imageIds[i] == 0) {
                            freeSlot = i;
                            break;
                        }
                    }
                    if (freeSlot != -1) {
                        final int handle = ResourceLoader.register(4, BitmapImage.fromBytes(GameView.loadRawResource("ci_" + imageId + ".png", false)), 0);
                        this.imageHandles[freeSlot] = handle;
                        this.imageIds[freeSlot] = imageId;
                    }
                }
            }
        }
        else if (type.compareTo("param") == 0) {
            // Key and value pairs follow the slot and type: disp and flip set or clear flag bits 1
            // and 2, and pos stores the position byte. An unknown key consumes no value, so the
            // next entry is read as a key.
            while (index < count) {
                final String key = array[index++];
                if (key.compareTo("disp") == 0) {
                    this.setVisibleFlag(slot, 1, Integer.parseInt(array[index++]) != 0);
                }
                else if (key.compareTo("flip") == 0) {
                    this.setVisibleFlag(slot, 2, Integer.parseInt(array[index++]) != 0);
                }
                else if (key.compareTo("pos") == 0) {
                    final int position = Integer.parseInt(array[index++]);
                    this.visPositions[slot] = (byte)position;
                }
            }
        }
        else if (type.compareTo("effect") == 0) {
            // Only effect type 1 starts anything; its duration in ms and direction follow, and
            // state 13 then counts frames until the duration passes.
            final int effectType = Integer.parseInt(array[2]);
            if (effectType == 1) {
                final int duration = Integer.parseInt(array[3]);
                final int direction = Integer.parseInt(array[4]);
                boolean started;
                if (slot >= 0 && 2 > slot) {
                    this.effectTypes[slot] = (byte)effectType;
                    this.effectDurations[slot] = duration;
                    this.effectDirections[slot] = direction;
                    this.effectFrames[slot] = 0;
                    started = true;
                }
                else {
                    started = false;
                }
                if (started) {
                    this.state = 13;
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Sets or clears the given flag bit for a display slot; other slot numbers are ignored.
     */
    private void setVisibleFlag(final int slot, final int flag, final boolean on) {
        if (slot >= 0 && 2 > slot) {
            final int flags = this.visFlags[slot];
            this.visFlags[slot] = (on ? (flags | flag) : (flags & ~flag));
        }
    }
    
    /**
     * A slot of -1, as passed when no cache entry held the image, is ignored. The handle is
     * released only when an image id is recorded; either way the entry ends up free.
     */
    private void releaseImageSlot(final int slot) {
        if (slot >= 0 && 2 > slot) {
            if (this.imageHandles[slot] != ResourceLoader.NONE) {
                if (this.imageIds[slot] == 0) {
                    this.imageHandles[slot] = ResourceLoader.NONE;
                }
                else {
                    ResourceLoader.release(this.imageHandles[slot]);
                    this.imageHandles[slot] = ResourceLoader.NONE;
                }
            }
            this.imageIds[slot] = 0;
        }
    }
    
    /**
     * Returns the ResourceLoader handle of the cache entry holding imageId, not its index, or
     * ResourceLoader.NONE when it is not loaded or the id is not positive.
     */
    private int findImageSlot(final int imageId) {
        if (imageId > 0) {
            for (int i = 0; i < 2; ++i) {
                if (this.imageIds[i] == imageId) {
                    return this.imageHandles[i];
                }
            }
            return ResourceLoader.NONE;
        }
        return ResourceLoader.NONE;
    }
    
    public final void setPartnerIndex(final int partnerIndex) {
        this.partnerIndex = partnerIndex;
    }
    
    /**
     * Only the first report after a request counts; later calls are ignored until runCommand
     * clears funcDone for the next request.
     */
    public final void setFuncResult(final int funcResult, final int funcResultCode) {
        if (this.funcDone) {
            return;
        }
        this.funcResult = funcResult;
        this.funcResultCode = funcResultCode;
        this.funcDone = true;
    }
    
    /**
     * pc and state are not touched here; reset is what clears them when an event ends.
     */
    public final void setScript(final EventScript2 script) {
        this.script = script;
    }
    
    public final void setController(final GameView controller) {
        this.controller = controller;
    }
    
    /**
     * Advances the script by one frame and returns 1 when it has no script, ends, or reaches an
     * action it cannot run, otherwise 0. ObjectFlags supplies the input: locked is a tap, active a
     * release, hidden a held touch, priority and zOrder the touch position. A waiting state checks
     * its condition first; if that returns the runner to state 0, the following actions run in the
     * same call.
     */
    public final int update(final ObjectFlags inputState) {
        boolean tapped = false;
        boolean held;
        boolean released;
        int touchX;
        int touchY;
        if (inputState != null) {
            tapped = inputState.locked;
            released = inputState.active;
            held = inputState.hidden;
            touchX = inputState.priority;
            touchY = inputState.zOrder;
        }
        else {
            held = false;
            released = false;
            touchY = 0;
            touchX = 0;
        }
        final int screenWidth = GameView.getScreenWidth();
        final int screenHeight = GameView.getScreenHeight();
        if (!this.isRunning()) {
            return 1;
        }
        if (this.paused) {
            return 0;
        }
        // Fade progress is elapsed over duration, clamped to 0..1; direction 0 lowers fadeLevel
        // from 1 to 0 and direction 1 raises it. Example: 100 ms into a 500 ms fade in gives 0.8.
        // A zero duration jumps straight to the end level.
        if (this.fadeActive) {
            final int elapsed = (int)(System.currentTimeMillis() - this.fadeStart);
            float progress = 1.0f;
            if (this.fadeDuration > 0) {
                progress = (float)elapsed / this.fadeDuration;
            }
            if (progress < 0.0f) {
                progress = 0.0f;
            }
            else if (1.0f < progress) {
                progress = 1.0f;
            }
            if (this.fadeDirection == 0) {
                this.fadeLevel = 1.0f - progress;
            }
            else if (this.fadeDirection == 1) {
                this.fadeLevel = progress;
            }
            // The fade stops only after elapsed passes the duration, so the last frame lands
            // exactly on 0 or 1; the level then stays, and a fade out keeps covering the screen
            // until a fade in.
            if (this.fadeDuration < elapsed) {
                this.fadeActive = false;
            }
        }
        // A tap anywhere on screen ends the wait from action 3 or 4.
        if (this.state == 2) {
            if (UiUtil.isTouchInRect(tapped, touchX, touchY, 0, 0, screenWidth, screenHeight)) {
                this.state = 0;
                ++this.pc;
            }
        }
        else if (this.state == 4) {
            // Same layout draw uses: the question panel at half the height minus 164, and the
            // choices 120 below its top.
            final int top = screenHeight / 2 - 164;
            final int centerX = screenWidth / 2;
            final int choiceY = top + 120;
            this.selected = false;
            boolean confirmed;
            // Holding over a choice highlights it; a release confirms only when it lands on the
            // choice last highlighted, and a release off the list confirms nothing. selectedIndex
            // starts at 0, so a release on the first choice confirms it even without a hold.
            if (released) {
                final int picked = UiUtil.hitChoiceList(released, touchX, touchY, this.choiceLabels, centerX, choiceY);
                if (picked >= 0) {
                    confirmed = (picked == this.selectedIndex);
                }
                else {
                    confirmed = false;
                }
            }
            else {
                if (held) {
                    final int picked = UiUtil.hitChoiceList(held, touchX, touchY, this.choiceLabels, centerX, choiceY);
                    if (picked >= 0) {
                        this.selectedIndex = picked;
                        this.selected = true;
                    }
                }
                confirmed = false;
            }
            if (confirmed) {
                Game.playSound(1);
                this.state = 0;
                // A missing target label ends the script with 1.
                final int label = this.findLabel(this.choiceTargets[this.selectedIndex]);
                if (label < 0) {
                    return 1;
                }
                this.pc = label;
            }
        }
        else if (this.state == 5) {
            // With option 13 set to 1, the view's pending state decides: 2 stores the text from
            // fitTextToWidth and 0 stores null, both moving past the input action, while any other
            // value keeps waiting. Otherwise UiUtil.updateTextInput runs each frame.
            if (Game.option(13) == 1) {
                final int pendingState = GameView.getPendingState();
                if (pendingState == 2) {
                    this.inputValues[this.inputSlot] = GameView.fitTextToWidth(36);
                    this.state = 0;
                    ++this.pc;
                }
                else if (pendingState == 0) {
                    this.inputValues[this.inputSlot] = null;
                    this.state = 0;
                    ++this.pc;
                }
            }
            else {
                UiUtil.updateTextInput();
            }
        }
        else if (this.state == 12) {
            // Elapsed time is frames times frame delay. Auto ends after scrollLength plus
            // scrollSpeed ms; semiauto too, but a click mid-scroll jumps to the end of the scroll
            // and a later click ends it; manual ends only by a click once the scroll is done, an
            // earlier click jumping to its end. Example: 33 ms frames, length 990 and speed 2000
            // end auto mode at frame 91, since 91 times 33 is 3003 > 2990; a click at frame 10
            // jumps to frame 30.
            ++this.scrollFrame;
            final int elapsed = this.scrollFrame * (int)GameView.getFrameDelayMs();
            boolean finished = false;
            if (this.scrollMode == 0) {
                if (this.scrollLength + this.scrollSpeed < elapsed) {
                    finished = true;
                }
            }
            else if (this.scrollMode == 1) {
                if (this.scrollLength + this.scrollSpeed < elapsed) {
                    finished = true;
                }
                if (UiUtil.isClicked(tapped, touchX, touchY)) {
                    if (elapsed < this.scrollLength) {
                        this.scrollFrame = this.scrollLength / (int)GameView.getFrameDelayMs();
                    }
                    else {
                        finished = true;
                    }
                }
            }
            else if (this.scrollMode == 2 && UiUtil.isClicked(tapped, touchX, touchY)) {
                if (elapsed < this.scrollLength) {
                    this.scrollFrame = this.scrollLength / (int)GameView.getFrameDelayMs();
                    finished = false;
                }
                else {
                    finished = true;
                }
            }
            if (finished) {
                this.state = 0;
                ++this.pc;
            }
        }
        else if (this.state == 13) {
            // Only the first slot with an effect is stepped; when its duration passes, that slot's
            // effect is cleared and the runner returns to state 0 and moves on.
            for (int i = 0; i < 2; ++i) {
                if (this.effectTypes[i] != 0) {
                    ++this.effectFrames[i];
                    final int elapsed = this.effectFrames[i] * (int)GameView.getFrameDelayMs();
                    if (this.effectDurations[i] < elapsed) {
                        if (i >= 0 && 2 > i) {
                            this.effectTypes[i] = 0;
                            this.effectDurations[i] = 0;
                            this.effectDirections[i] = 0;
                            this.effectFrames[i] = 0;
                        }
                        this.state = 0;
                        ++this.pc;
                    }
                    break;
                }
            }
        }
        else if (this.state == 7) {
            // Wall-clock wait, unlike the frame-counted scroll and effect timers.
            final int elapsed = (int)(System.currentTimeMillis() - this.waitStart);
            if (this.waitDuration <= elapsed) {
                this.state = 0;
                ++this.pc;
            }
        }
        else if (this.state == 8) {
            // Warp requests 100 and 102 need result code 1 or 2; anything else clears the pending
            // map change and shows the failure panel in state 10 instead of advancing. A confirmed
            // QuestFinalize removes the quest's book and its map effects.
            if (this.funcDone) {
                boolean advance = true;
                if ((this.funcResult == 100 || this.funcResult == 102) && this.funcResultCode != 1 && this.funcResultCode != 2) {
                    GameScene.mapChangeRequested = false;
                    this.waitFlag = 0;
                    this.state = 10;
                    advance = false;
                }
                if (this.funcResult == 11 && this.funcResultCode == 1) {
                    final int questId = this.questId;
                    Game.state.removeBook(questId);
                    GameMap.removeEffectsByKind(questId);
                }
                if (advance) {
                    this.state = 0;
                    ++this.pc;
                }
            }
        }
        else if (this.state == 9) {
            // The scene runs until its update returns non-zero. Then a shop's result is passed to
            // the current GameScene, the dialogue hidden for a smith scene comes back, the scene
            // gets onExit, and the saved menu labels and message lines are restored before moving
            // past the action.
            this.systemResult = this.handler.update(inputState);
            if (this.systemResult != 0) {
                if (this.handlerType == 2) {
                    GameScene.current.shopResult = this.systemResult;
                }
                else if (this.handlerType == 6) {
                    this.visible = true;
                }
                this.handlerPending = false;
                this.handler.onExit();
                this.handler = null;
                this.handlerType = 0;
                if (this.savedMenuA != null) {
                    MenuButtons.setLabel(0, this.savedMenuA);
                    this.savedMenuA = null;
                }
                if (this.savedMenuB != null) {
                    MenuButtons.setLabel(1, this.savedMenuB);
                    this.savedMenuB = null;
                }
                MessageBox.setLines(this.savedTextB);
                this.state = 0;
                ++this.pc;
            }
        }
        else if (this.state == 10 && UiUtil.isClicked(tapped, touchX, touchY) && this.waitFlag == 0) {
            GameScene.reloadRequested = true;
            return 1;
        }
        // Runs actions in order until one must wait (it sets a state and breaks), the script ends,
        // or an error returns 1. Jumps continue past the increment at the bottom; all other
        // actions fall through to it. States 1, 3 and 11 only mark that lines are being gathered,
        // so the loop keeps running while they are set.
        if (this.state == 0) {
            while (true) {
                if (this.script.actionCount <= this.pc) {
                    return 1;
                }
                final EventScript line = this.script.actions[this.pc];
                // lineNumber holds the action type. Type 0 saves the menu labels and message box
                // lines into savedStateA, savedStateB and savedTextA and clears both; reset puts
                // them back.
                if (line.lineNumber == 0) {
                    this.savedStateA = MenuButtons.getLabel(0);
                    this.savedStateB = MenuButtons.getLabel(1);
                    MenuButtons.setLabels("", "");
                    final String[] lines = MessageBox.getLines();
                    for (int j = 0; j < 10; ++j) {
                        this.savedTextA[j] = lines[j];
                    }
                    MessageBox.clear();
                }
                else if (line.lineNumber == 1) {
                    // Action 1 ends the event: the scene closes it, the runner resets, the
                    // player's action is cancelled and the current scene's mode is set to 3.
                    GameScene.current.closeEvent();
                    this.reset();
                    SyncWorker.currentSlotRecord().cancelAction();
                    GameScene.current.mode = 3;
                    return 1;
                }
                else if (line.lineNumber == 2) {
                    // Action 2 adds a text line. It runs only while idle or gathering text;
                    // starting from idle clears the previous block, a fourth line stops the
                    // script, and placeholders are replaced as in setMessageLine.
                    if (this.state != 0 && this.state != 1) {
                        return 1;
                    }
                    if (this.state == 0) {
                        this.clearTexts();
                        this.state = 1;
                    }
                    if (3 <= this.textCount) {
                        return 1;
                    }
                    final int index = this.textCount++;
                    String text = line.args[0];
                    if (index >= 0 && 3 > index) {
                        final Unit2 player = SyncWorker.currentSlotRecord();
                        for (int i = 0; i < 3; ++i) {
                            if (player != null) {
                                text = replaceAll(text, "%name", player.name);
                            }
                        }
                        for (int i = 0; i < 3; ++i) {
                            text = replaceAll(text, "%s" + (i + 1), this.inputValues[i]);
                        }
                        this.textLines[index] = text;
                    }
                }
                else if (line.lineNumber == 3) {
                    // Actions 3 and 4 show the gathered text and wait for a tap, differing only in
                    // the indicator icon.
                    if (this.state != 0 && this.state != 1) {
                        return 1;
                    }
                    this.mode = 0;
                    this.state = 2;
                    break;
                }
                else if (line.lineNumber == 4) {
                    if (this.state != 0 && this.state != 1) {
                        return 1;
                    }
                    this.mode = 1;
                    this.state = 2;
                    break;
                }
                else if (line.lineNumber == 5) {
                    // Action 5 sets the speaker line, starting a new text block when idle.
                    if (this.state != 0 && this.state != 1) {
                        return 1;
                    }
                    if (this.state == 0) {
                        this.clearTexts();
                        this.state = 1;
                    }
                    this.pendingText = line.args[0];
                }
                else if (line.lineNumber == 6) {
                    // Action 6 adds a question line, up to three, and action 7 a choice with its
                    // target label, up to six; both start a fresh menu when idle, and an overflow
                    // stops the script.
                    if (this.state != 0 && this.state != 3) {
                        return 1;
                    }
                    if (this.state == 0) {
                        this.clearMessages();
                        this.state = 3;
                    }
                    if (3 <= this.messageCount) {
                        return 1;
                    }
                    this.setMessageLine(this.messageCount++, line.args[0]);
                }
                else if (line.lineNumber == 7) {
                    if (this.state != 0 && this.state != 3) {
                        return 1;
                    }
                    if (this.state == 0) {
                        this.clearMessages();
                        this.state = 3;
                    }
                    if (6 <= this.choiceCount) {
                        return 1;
                    }
                    this.choiceLabels[this.choiceCount] = line.args[0];
                    this.choiceTargets[this.choiceCount] = line.args[1];
                    ++this.choiceCount;
                }
                else if (line.lineNumber == 8) {
                    // Action 8 shows the menu with the first choice highlighted.
                    if (this.state != 0 && this.state != 3) {
                        return 1;
                    }
                    this.selectedIndex = 0;
                    this.state = 4;
                    break;
                }
                else if (line.lineNumber == 9) {
                    final int label = this.findLabel(line.args[0]);
                    if (label < 0) {
                        return 1;
                    }
                    this.pc = label;
                    continue;
                }
                else if (line.lineNumber == 10) {
                    // Action 10 waits the given number of ms.
                    this.waitDuration = Integer.parseInt(line.args[0]);
                    this.waitStart = System.currentTimeMillis();
                    this.state = 7;
                    break;
                }
                else if (line.lineNumber == 11) {
                    // Action 11 shows or hides the dialogue layer; other values change nothing.
                    if (line.args[0].compareTo("on") == 0) {
                        this.visible = true;
                    }
                    else if (line.args[0].compareTo("off") == 0) {
                        this.visible = false;
                    }
                }
                else if (line.lineNumber == 12) {
                    // Action 12 jumps to the label in args[0] when args[1], args[2] and args[3]
                    // hold as left operand, operator and right operand.
                    if (this.evaluateCondition(line.args[1], line.args[2], line.args[3])) {
                        final int label = this.findLabel(line.args[0]);
                        if (label < 0) {
                            return 1;
                        }
                        this.pc = label;
                        continue;
                    }
                }
                else if (line.lineNumber == 13) {
                    // Action 13 starts a fade: args are in or out, A or B for fadeMode 0 or 1, the
                    // color in hex and the duration in ms. Any other direction or mode word stops
                    // the script. The fade runs alongside the script, which goes on at once.
                    boolean started = false;
                    int direction;
                    if (line.args[0].compareTo("in") == 0) {
                        direction = 0;
                    }
                    else {
                        if (line.args[0].compareTo("out") != 0) {
                            return 1;
                        }
                        direction = 1;
                    }
                    int fadeMode;
                    if (line.args[1].compareTo("A") == 0) {
                        fadeMode = 0;
                    }
                    else {
                        if (line.args[1].compareTo("B") != 0) {
                            return 1;
                        }
                        fadeMode = 1;
                    }
                    final int color = Integer.parseInt(line.args[2], 16);
                    final int duration = Integer.parseInt(line.args[3]);
                    if (direction == 0 || direction == 1) {
                        this.fadeDirection = direction;
                        if (fadeMode == 0 || fadeMode == 1) {
                            this.fadeMode = fadeMode;
                            this.fadeColor = color;
                            this.fadeDuration = duration;
                            this.fadeActive = true;
                            this.fadeStart = System.currentTimeMillis();
                            started = true;
                        }
                    }
                    if (!started) {
                        return 1;
                    }
                }
                else if (line.lineNumber == 14) {
                    // Actions 14 and 15 call map.spawnEffect with 1 and an id at the position of
                    // the PLAYER, the PARTNER, or an NPC given by a non-zero id in args[2]. Type
                    // 14 passes the id plus 5099, so 3 becomes 5102; type 15 passes it unchanged.
                    // With no unit or no sprite nothing happens.
                    final String[] args = line.args;
                    final String target = args[0];
                    int objectId = Integer.parseInt(args[1]);
                    Entity unit = null;
                    if (target.compareTo("PLAYER") == 0) {
                        unit = SyncWorker.currentSlotRecord();
                    }
                    else if (target.compareTo("PARTNER") == 0) {
                        unit = GameScene.findEntity(16, this.partnerIndex);
                    }
                    else if (target.compareTo("NPC") == 0) {
                        final int npcId = Integer.parseInt(args[2]);
                        if (npcId != 0) {
                            unit = GameScene.getNpc(npcId);
                        }
                    }
                    if (unit != null) {
                        final GameMap map = GameScene.map;
                        objectId += 5100;
                        final Walker sprite = map.spawnEffect(1, objectId - 1);
                        if (sprite != null) {
                            sprite.setPosition(unit.position);
                        }
                    }
                }
                else if (line.lineNumber == 15) {
                    final String[] args = line.args;
                    final String target = args[0];
                    final int objectId = Integer.parseInt(args[1]);
                    Entity unit = null;
                    if (target.compareTo("PLAYER") == 0) {
                        unit = SyncWorker.currentSlotRecord();
                    }
                    else if (target.compareTo("PARTNER") == 0) {
                        unit = GameScene.findEntity(16, this.partnerIndex);
                    }
                    else if (target.compareTo("NPC") == 0) {
                        final int npcId = Integer.parseInt(args[2]);
                        if (npcId != 0) {
                            unit = GameScene.getNpc(npcId);
                        }
                    }
                    if (unit != null) {
                        final Walker sprite = GameScene.map.spawnEffect(1, objectId);
                        if (sprite != null) {
                            sprite.setPosition(unit.position);
                        }
                    }
                }
                else if (line.lineNumber == 16) {
                    // Action 16 plays a scene effect by id.
                    GameScene.current.playEffect(Integer.parseInt(line.args[0]));
                }
                else if (line.lineNumber == 17) {
                    // Action 17 calls runCommand with the name in args[0], the count in args[1]
                    // and the arguments after them. line.offset counts the line's args here, so a
                    // count above offset minus 2, or a null argument, stops the script. The loop
                    // waits only when runCommand returned true.
                    final String commandName = line.args[0];
                    final int argCount = Integer.parseInt(line.args[1]);
                    if (line.offset - 2 < argCount) {
                        return 1;
                    }
                    String[] commandArgs = null;
                    if (argCount > 0) {
                        commandArgs = new String[argCount];
                        for (int k = 0; k < argCount; ++k) {
                            commandArgs[k] = line.args[k + 2];
                            if (commandArgs[k] == null) {
                                return 1;
                            }
                        }
                    }
                    if (this.runCommand(commandName, argCount, commandArgs)) {
                        break;
                    }
                }
                else if (line.lineNumber == 18) {
                    // Action 18 assigns to the variable in args[0] from args[1]. An integer
                    // literal is taken first; then a source equal to FALSE or TRUE, or containing
                    // param_, func_ret, system_ret, rand_ or input_, overrides it in that order,
                    // and anything else gives -1. Example: func_ret right after checkAddItem
                    // stores 1 or 0; entered text that is not a number leaves -1.
                    String[] values = null;
                    final int valueCount = line.offset - 1;
                    if (line.offset - 1 > 0) {
                        values = new String[valueCount];
                        for (int k = 0; k < valueCount; ++k) {
                            values[k] = line.args[k + 1];
                            if (values[k] == null) {
                                return 1;
                            }
                        }
                    }
                    final String variableName = line.args[0];
                    if (line.offset - 1 > 0) {
                        final String source = values[0];
                        int value = -1;
                        try {
                            value = Integer.parseInt(source);
                        }
                        catch (Exception ex) {}
                        if (source.compareTo("FALSE") == 0) {
                            value = 0;
                        }
                        else if (source.compareTo("TRUE") == 0) {
                            value = 1;
                        }
                        else if (source.indexOf("param_") != -1) {
                            value = readPlayerValue(source);
                        }
                        else if (source.indexOf("func_ret") != -1) {
                            value = this.funcResultCode;
                        }
                        else if (source.indexOf("system_ret") != -1) {
                            value = this.systemResult;
                        }
                        else if (source.indexOf("rand_") != -1) {
                            value = randomValue(source);
                        }
                        else if (source.indexOf("input_") != -1) {
                            try {
                                value = Integer.parseInt(this.readInputValue(source));
                            }
                            catch (Exception ex) {}
                        }
                        this.setVariable(variableName, value);
                    }
                }
                else if (line.lineNumber == 19) {
                    // Action 19 opens a system scene and waits on it; an unknown type is skipped.
                    if (this.openSystemScene(line.offset, line.args)) {
                        break;
                    }
                }
                else if (line.lineNumber == 20) {
                    // Action 20 asks for text: only from idle, it wraps args[0] into up to three
                    // prompt lines, takes the one-based slot from args[1], empties that slot and
                    // waits in state 5; with option 13 set to 1 the controller's startLoading is
                    // called first.
                    if (this.state != 0) {
                        return 1;
                    }
                    this.clearOverlay();
                    final String prompt = line.args[0];
                    final String[] wrapped = new String[3];
                    this.promptCount = Utils.splitWrappedFull(prompt, 3, wrapped, true, 220, true);
                    for (int k = 0; k < 3; ++k) {
                        this.setOverlayLine(k, wrapped[k]);
                    }
                    this.inputSlot = Integer.parseInt(line.args[1]) - 1;
                    final int slot = this.inputSlot;
                    if (slot >= 0 && 3 > slot) {
                        this.inputValues[slot] = null;
                    }
                    if (Game.option(13) == 1) {
                        this.controller.startLoading((String)null);
                    }
                    this.state = 5;
                    break;
                }
                else if (line.lineNumber == 21) {
                    // Action 21 replays the map's BGM for id 0, plays another id only when it is
                    // ready, or stops the BGM.
                    final String[] args = line.args;
                    final String action = args[0];
                    if (action != null) {
                        if (action.equalsIgnoreCase("play")) {
                            final int bgmId = Integer.parseInt(args[1]);
                            if (bgmId == 0) {
                                Game.playBgm(GameScene.map.bgmId);
                            }
                            else if (Game.isBgmReady(bgmId)) {
                                Game.playBgm(bgmId);
                            }
                        }
                        else if (action.equalsIgnoreCase("stop")) {
                            Game.stopBgm();
                        }
                    }
                }
                else if (line.lineNumber == 22) {
                    // Action 22 plays a sound effect when it is ready; stop does nothing here.
                    final String[] args = line.args;
                    final String action = args[0];
                    if (action != null) {
                        final int seId = Integer.parseInt(args[1]);
                        if (action.equalsIgnoreCase("play")) {
                            if (Game.isSeReady(seId)) {
                                Game.playSound(seId);
                            }
                        }
                        else if (action.equalsIgnoreCase("stop")) {}
                    }
                }
                else if (line.lineNumber == 23) {
                    // Action 23 adds a caption line, up to ten, clearing old captions when idle.
                    if (this.state != 0 && this.state != 11) {
                        return 1;
                    }
                    if (this.state == 0) {
                        this.clearLines();
                        this.state = 11;
                    }
                    if (10 <= this.lineCount) {
                        return 1;
                    }
                    this.setInputLine(this.lineCount++, line.args[0]);
                }
                else if (line.lineNumber == 24) {
                    // Action 24 starts the caption scroll from seven args: mode, extra time, all
                    // or line, scroll length, in or out, hex color and alignment. An unknown word
                    // stops the script.
                    if (this.state != 0 && this.state != 11) {
                        return 1;
                    }
                    this.scrollStep = 0;
                    final String modeName = line.args[0];
                    if (modeName.equalsIgnoreCase("auto")) {
                        this.scrollMode = 0;
                    }
                    else if (modeName.equalsIgnoreCase("semiauto")) {
                        this.scrollMode = 1;
                    }
                    else {
                        if (!modeName.equalsIgnoreCase("manual")) {
                            return 1;
                        }
                        this.scrollMode = 2;
                    }
                    this.scrollSpeed = Integer.parseInt(line.args[1]);
                    this.scrollFrame = 0;
                    final String alignName = line.args[2];
                    if (alignName.equalsIgnoreCase("all")) {
                        this.lineAlignMode = 0;
                    }
                    else {
                        if (!alignName.equalsIgnoreCase("line")) {
                            return 1;
                        }
                        this.lineAlignMode = 1;
                    }
                    this.scrollLength = Integer.parseInt(line.args[3]);
                    final String directionName = line.args[4];
                    if (directionName.equalsIgnoreCase("in")) {
                        this.scrollDirection = 0;
                    }
                    else {
                        if (!directionName.equalsIgnoreCase("out")) {
                            return 1;
                        }
                        this.scrollDirection = 1;
                    }
                    // The hex RGB is shifted up a byte and 0xFF put in the low byte, so "FF8000"
                    // becomes 0xFF8000FF.
                    this.textColor = ((Integer.parseInt(line.args[5], 16) << 8 & 0xFFFFFF00) | 0xFF);
                    final String textAlignName = line.args[6];
                    if (textAlignName.equalsIgnoreCase("center")) {
                        this.textAlign = 0;
                    }
                    else if (textAlignName.equalsIgnoreCase("left")) {
                        this.textAlign = 1;
                    }
                    else {
                        if (!textAlignName.equalsIgnoreCase("right")) {
                            return 1;
                        }
                        this.textAlign = 2;
                    }
                    this.state = 12;
                    break;
                }
                else if (line.lineNumber == 25) {
                    // Action 25 shows or hides the captions, and action 26 sets the skip flag.
                    final String value = line.args[0];
                    if (value.equalsIgnoreCase("on")) {
                        this.linesVisible = true;
                    }
                    else if (value.equalsIgnoreCase("off")) {
                        this.linesVisible = false;
                    }
                }
                else if (line.lineNumber == 26) {
                    final String value = line.args[0];
                    if (value.equalsIgnoreCase("on")) {
                        this.skipEnabled = true;
                    }
                    else if (value.equalsIgnoreCase("off")) {
                        this.skipEnabled = false;
                    }
                }
                else if (line.lineNumber == 27) {
                    // Action 27 runs a portrait command and waits only when a fade effect started.
                    if (this.runVisualCommand(line.offset, line.args)) {
                        break;
                    }
                }
                else if (line.lineNumber == 28) {
                    // Action 28 starts or ends a status on the player for ids 0..134: start needs
                    // time and level args that are not negative, and end queues the id with zero
                    // level and time.
                    final int argCount = line.offset;
                    final String[] args = line.args;
                    final Unit2 player = SyncWorker.currentSlotRecord();
                    if (argCount >= 2) {
                        final String action = args[0];
                        final int statusId = Integer.parseInt(args[1]);
                        if (statusId >= 0 && 135 > statusId && action.compareTo("start") == 0 && argCount >= 4) {
                            final int time = Integer.parseInt(args[2]);
                            if (time >= 0) {
                                final int level = Integer.parseInt(args[3]);
                                if (level >= 0) {
                                    player.queueAction(statusId, level, time);
                                }
                            }
                        }
                        else if (statusId >= 0 && 135 > statusId && action.compareTo("end") == 0) {
                            player.queueAction(statusId, 0, 0);
                        }
                    }
                }
                // Every action that neither jumps nor waits advances here.
                ++this.pc;
            }
        }
        return 0;
    }
    
    /**
     * Paints the runner's layers in order: a mode 0 fade, the dialogue layer when visible
     * (portraits, text box, indicator, title bar, question or input panel), a mode 1 fade over the
     * message box and menu buttons, captions with their scroll overlay, then the waiting message,
     * system scene or warp failure panel by state.
     */
    public final void draw(final Graphics graphics, final int width, final int height) {
        if (!this.isRunning() || this.paused) {
            return;
        }
        if (0.0f < this.fadeLevel && this.fadeMode == 0) {
            final int alpha = (int)(this.fadeLevel * 255.0f);
            graphics.setColor(Graphics.argb(this.fadeColor >> 16 & 0xFF, this.fadeColor >> 8 & 0xFF, this.fadeColor >> 0 & 0xFF, alpha));
            graphics.fillRect(0, 0, width, height);
        }
        if (this.visible) {
            final int viewOffset = Game.getViewOffset();
            final FrameSet2 sheet = Game.frameSets[0];
            final BitmapImage sheetImage = (BitmapImage)ResourceLoader.get(sheet.handle);
            for (int i = 0; i < 2; ++i) {
                final int screenWidth = GameView.getScreenWidth();
                final int screenHeight = GameView.getScreenHeight();
                final int imageId = this.visImageIds[i];
                final boolean shown = (this.visFlags[i] & 0x1) > 0;
                final byte effect = this.effectTypes[i];
                // A slot is drawn when shown or while it has an effect. A fade effect's alpha is
                // elapsed over duration scaled to 255 and reversed for direction 1. Example: 500
                // ms into 1000 ms gives 127, or 128 reversed.
                if (shown || effect != 0) {
                    int alpha = 255;
                    if (effect == 1) {
                        final int elapsed = this.effectFrames[i] * (int)GameView.getFrameDelayMs();
                        alpha = (this.effectDurations[i] < elapsed ? 100 : elapsed * 100 / this.effectDurations[i]) * 255 / 100;
                        if (255 < alpha) {
                            alpha = 255;
                        }
                        if (this.effectDirections[i] == 1) {
                            alpha = 255 - alpha;
                        }
                    }
                    final BitmapImage image = (BitmapImage)ResourceLoader.get(this.findImageSlot(imageId));
                    if (image != null) {
                        // Images sit on the bottom edge; position 0 is flush right, 1 centered,
                        // anything else flush left, and flag bit 2 mirrors them.
                        final int top = screenHeight - image.getHeight();
                        final int left = this.visPositions[i] == 0 ? screenWidth - image.getWidth()
                                : this.visPositions[i] == 1 ? screenWidth / 2 - image.getWidth() / 2
                                : this.visPositions[i] == 2 ? 0 : 0;
                        int flipMode = 0;
                        if ((this.visFlags[i] & 0x2) > 0) {
                            flipMode = 1;
                        }
                        if (alpha != 255) {
                            image.setAlpha(alpha);
                        }
                        graphics.setFlipMode(flipMode);
                        graphics.drawImage(image, left, top);
                        graphics.setFlipMode(0);
                        if (alpha != 255) {
                            image.setAlpha(255);
                        }
                    }
                }
            }
            final int boxX = width / 2 - 240;
            int boxY = height - (viewOffset + 120);
            UiUtil.drawCaption(graphics, boxX, boxY);
            graphics.setColor(-1);
            for (int j = 0; j < this.textCount; ++j) {
                if (this.textLines[j] != null) {
                    drawText(graphics, this.textLines[j], boxX + 16, boxY + 16 + j * 32, 1);
                }
            }
            // The indicator shows for 700 ms of every second, since the time in tenths of a second
            // modulo 10 must be below 7.
            if (this.state == 2 && System.currentTimeMillis() / 100L % 10L < 7L) {
                if (this.mode == 0) {
                    final Bounds frame = sheet.cellAt(9000, 9);
                    boxY += 16;
                    graphics.drawImageClip(sheetImage, boxX + 480 - 30 - 22, boxY + 64 - 8, frame.srcX, frame.srcY, frame.width, frame.height);
                }
                else {
                    final Bounds frame = sheet.cellAt(9000, 95);
                    boxY += 16;
                    graphics.drawImageClip(sheetImage, boxX + 480 - 30 - 22, boxY + 64 + 2, frame.srcX, frame.srcY, frame.width, frame.height);
                }
            }
            if (this.pendingText != null) {
                final int titleY = height - (viewOffset + 164);
                drawTitleBar(graphics, boxX, titleY);
                graphics.setColor(UiUtil.textColor);
                graphics.drawTextStyled(this.pendingText, boxX + 120, titleY + 8, 2, 3, UiUtil.textOutlineColor);
            }
            if (this.state == 4) {
                final int panelX = width / 2 - 220;
                int panelY = height / 2 - 164;
                UiUtil.fillPanel(graphics, panelX, panelY, 440, 120, UiUtil.panelColor, 4);
                graphics.setColorRgb(255, 255, 255);
                for (int k = 0; k < this.messageCount; ++k) {
                    if (this.messageLines[k] != null) {
                        graphics.drawTextAligned(this.messageLines[k], panelX + 16, panelY + 16 + k * 32, 1);
                    }
                }
                final int centerX = width / 2;
                panelY += 120;
                UiUtil.drawChoiceMenu(graphics, centerX, panelY, this.selectedIndex, this.choiceLabels, this.selected);
            }
            if (this.state == 5) {
                final int panelX = width / 2 - 220;
                final int panelY = height / 2 - 60;
                // Centers the prompt lines vertically in the panel; three lines give a shift of
                // 32, putting them 28, 60 and 92 below the panel top.
                final int shift = this.promptCount > 0 ? (this.promptCount - 1) * 32 / 2 : 0;
                UiUtil.fillPanel(graphics, panelX, panelY, 440, 120, UiUtil.panelColor, 4);
                graphics.setColorRgb(255, 255, 255);
                for (int l = 0; l < this.promptCount; ++l) {
                    if (this.promptLines[l] != null) {
                        graphics.drawTextAligned(this.promptLines[l], panelX + 220, panelY + 60 - shift + l * 32, 18);
                    }
                }
            }
        }
        // A mode 1 fade repaints the message box (when option 5 is on) and the menu buttons first,
        // so the cover lies over them as well.
        if (this.isFading()) {
            if (Game.option(5) > 0) {
                MessageBox.draw(graphics);
            }
            MenuButtons.drawButtons(graphics, Game.getViewOffset());
            final int alpha = (int)(this.fadeLevel * 255.0f);
            graphics.setColorArgb(this.fadeColor >> 16 & 0xFF, this.fadeColor >> 8 & 0xFF, this.fadeColor >> 0 & 0xFF, alpha);
            graphics.fillRect(0, 0, width, height);
        }
        if (this.linesVisible) {
            // Left and right alignment use anchors 1 and 4 at 108 pixels left or 216 pixels right
            // of center, and centered lines use anchor 2. Lines are 30 pixels apart, with the
            // block centered on the screen height.
            final int anchor = this.textAlign == 1 ? 1 : this.textAlign == 2 ? 4 : 2;
            for (int i = 0; i < this.lineCount; ++i) {
                if (this.captionLines[i] != null) {
                    int x = width / 2;
                    final int y = height / 2 - this.lineCount * 30 / 2 + i * 30;
                    if (this.textAlign == 1) {
                        x = x - 120 + 12;
                    }
                    else if (this.textAlign == 2) {
                        x += 240;
                        x -= 24;
                    }
                    drawColoredText(graphics, this.captionLines[i], x, y, anchor, this.textColor);
                }
            }
            final int red = this.fadeColor >> 16 & 0xFF;
            final int green = this.fadeColor >> 8 & 0xFF;
            final int blue = this.fadeColor >> 0 & 0xFF;
            // The overlay takes fadeColor with alpha from scroll progress: for in it runs from 255
            // down to 0, for out from 0 up to 255. Example: 250 ms of a 1000 ms scroll gives level
            // 63, alpha 192 for in.
            final int elapsed = this.scrollFrame * (int)GameView.getFrameDelayMs();
            final int level = (this.scrollLength < elapsed ? 100 : elapsed * 100 / this.scrollLength) * 255 / 100;
            graphics.setColorArgb(red, green, blue, (this.scrollDirection == 0) ? (255 - level) : level);
            graphics.fillRect(0, 0, width, height);
        }
        // State 8 shows a fixed two-line message while waiting for the server, state 9 lets the
        // scene draw itself, and state 10 shows a fixed four-line message in red.
        if (this.state == 8) {
            final int screenWidth = GameView.getScreenWidth();
            final int screenHeight = GameView.getScreenHeight();
            final String[] message = { "\u901a\u4fe1\u4e2d\u3067\u3059", "\u3057\u3070\u3089\u304f\u304a\u5f85\u3061\u304f\u3060\u3055\u3044" };
            GameScene.player.drawMessage(graphics, screenWidth / 2, screenHeight / 2, message, false, 0, false, 0);
        }
        else if (this.state == 9) {
            this.handler.draw(graphics);
        }
        else if (this.state == 10) {
            final int panelX = width / 2 - 220;
            final int panelY = height / 2 - 184;
            UiUtil.fillPanel(graphics, panelX, panelY, 440, 160, UiUtil.warnColor, 1);
            graphics.setColorRgb(255, 0, 0);
            final String[] message = { "\u30ef\u30fc\u30d7\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002", "\u5b9a\u54e1\uff75\uff70\uff8a\uff9e\uff70\u3057\u3066\u3044\u308b\u53ef\u80fd\u6027\u304c\u3042\u308a\u307e\u3059\u3002", "\u3057\u3070\u3089\u304f\u7d4c\u3063\u3066\u304b\u3089\uff8c\uff9f\uff9a\uff72\u3057\u3066\u304f\u3060\u3055\u3044\u3002", "\u76f4\u524d\u306e\u72b6\u614b\u3092\u4fdd\u5b58\u3057\u3001\uff9b\uff78\uff9e\uff71\uff73\uff84\u3057\u307e\u3059\u3002" };
            for (int i = 0; i < message.length; ++i) {
                graphics.drawTextAligned(message[i], panelX + 220, panelY + 16 + i * 30, 2);
            }
        }
    }
    
    public final boolean isSkipping() {
        return this.skipEnabled;
    }
    
    /**
     * True while a mode 1 fade leaves any cover; the level persists after the fade ends.
     */
    public final boolean isFading() {
        return 0.0f < this.fadeLevel && this.fadeMode == 1;
    }
    
    /**
     * Stops the runner, since a null script makes isRunning false, and restores what action 0
     * saved. Fades, captions, skip and portrait slots are cleared and both image cache entries
     * released, but variables, entered texts and queued markers stay.
     */
    public final void reset() {
        this.pc = 0;
        this.script = null;
        this.state = 0;
        this.clearTexts();
        this.visible = true;
        this.fadeActive = false;
        this.fadeLevel = 0.0f;
        this.linesVisible = false;
        this.skipEnabled = false;
        if (this.savedStateA != null) {
            MenuButtons.setLabel(0, this.savedStateA);
            this.savedStateA = null;
        }
        if (this.savedStateB != null) {
            MenuButtons.setLabel(1, this.savedStateB);
            this.savedStateB = null;
        }
        MessageBox.setLines(this.savedTextA);
        for (int i = 0; i < 2; ++i) {
            this.visImageIds[i] = 0;
            this.visFlags[i] = 0;
            this.visPositions[i] = 0;
            this.effectTypes[i] = 0;
            this.effectDurations[i] = 0;
            this.effectDirections[i] = 0;
            this.effectFrames[i] = 0;
        }
        for (int j = 0; j < 2; ++j) {
            this.releaseImageSlot(1 - j);
        }
    }
    
    public final boolean isRunning() {
        return this.script != null;
    }
    
    public final void pause() {
        this.paused = true;
    }
    
    public final void resume() {
        this.paused = false;
    }
    
    /**
     * Returns the system scene type, 1 to 7 as set by openSystemScene or 0 when none, not the
     * runner state.
     */
    public final int getState() {
        return this.handlerType;
    }
    
    public final GameScene getHandler() {
        return this.handler;
    }
    
    public final boolean isShop() {
        return this.handlerType == 2;
    }
    
    /**
     * Types 2 and 3 are the shop and storage scenes opened by openSystemScene.
     */
    public final boolean isShopOrStorage() {
        final int handlerType = this.handlerType;
        return handlerType == 2 || handlerType == 3;
    }
    
    static {
        varSuffixes = new String[] { "a", "b", "c", "d", "e" };
        nameToken = new String[] { "%name" };
        colorChars = new char[] { 'r', 'g', 'b' };
        // Red, dark green and blue, in the r, g, b order of colorChars.
        colorValues = new int[] { Graphics.rgb(255, 0, 0), Graphics.rgb(0, 128, 0), Graphics.rgb(0, 0, 255) };
    }
}
