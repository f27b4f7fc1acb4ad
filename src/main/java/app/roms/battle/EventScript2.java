/*
 * Parses a tab-separated event script into an EventScript2 that holds one event id, a list of
 * command actions and named labels pointing at action indices. ScriptTokenizer turns the buffer
 * into token arrays, one per line. parseScript then walks those lines: it applies optional size
 * settings, opens the script at evstart, records labels, and matches every other line against
 * EventScript.commandNames. Only one script per input is accepted, so the count is 1 on success
 * and 0 on any rejection or exception.
 */
package app.roms.battle;

import app.roms.io.BinaryBuffer;

public final class EventScript2 {
    public int eventId;
    public EventScript[] actions;
    public int actionCount;
    public String[] labelNames;
    public int[] labelOffsets;
    public int labelCount;
    /**
     * Capacity of actions; parseScript overwrites it with the step limit in force at evstart, so
     * the overflow check matches the array length.
     */
    private int maxActions = 320;
    private int maxLabels = 32;

    public static int parseScript(BinaryBuffer buffer, EventScript2[] scripts) {
        int count;
        try {
            // One-element holder: tokenize stores the token table in lines[0] and returns the
            // number of lines.
            String[][][] lines = new String[1][][];
            int lineCount = ScriptTokenizer.tokenize(buffer, lines);
            String[][] tokens = lines[0];
            EventScript2 current = null;
            // size settings are only honoured before the first label or action
            boolean settingsAllowed = true;
            // Defaults used when no SET_STEP_MAX_NUM or SET_LABEL_MAX_NUM line comes before the
            // first evstart, label or action.
            int stepMax = 320;
            int labelMax = 32;
            int scriptCount = 0;
            for (int line = 0; line < lineCount; line++) {
                // Null rows, empty first tokens and lines whose first token contains // are
                // skipped; otherwise the first token is a setting keyword, evstart, a label or a
                // command name.
                if (tokens[line] != null && tokens[line][0] != null && tokens[line][0].length() > 0 && tokens[line][0].indexOf("//") < 0) {
                    if (tokens[line][0].compareTo("SET_STEP_MAX_NUM") == 0) {
                        if (settingsAllowed) {
                            stepMax = parseStepArg(tokens[line]);
                        }
                    } else if (tokens[line][0].compareTo("SET_LABEL_MAX_NUM") == 0) {
                        if (settingsAllowed) {
                            labelMax = parseStepArg(tokens[line]);
                        }
                    } else {
                        if (tokens[line][0].compareTo("evstart") == 0) {
                            if (current != null) {
                                scripts[scriptCount++] = current;
                            }
                            // a second script in the same file is rejected
                            if (scriptCount > 0) {
                                return 0;
                            }
                            current = new EventScript2();
                            // Arrays are sized from the limits read so far, so a preceding line
                            // SET_STEP_MAX_NUM, 1, 400 gives room for 400 actions.
                            current.actions = new EventScript[stepMax];
                            current.maxActions = stepMax;
                            current.labelNames = new String[labelMax];
                            current.labelOffsets = new int[labelMax];
                            current.maxLabels = labelMax;
                            if (tokens[line][1] == null) {
                                return 0;
                            }
                            // A non-numeric id throws NumberFormatException, which the catch below
                            // turns into a count of 0.
                            current.eventId = Integer.parseInt(tokens[line][1]);
                            current.actionCount = 0;
                            current.labelCount = 0;
                        }
                        // A first token whose last character is code 58 declares a label; before
                        // any evstart, current is null and the resulting exception also yields 0.
                        if (tokens[line][0].indexOf(58, tokens[line][0].length() - 1) >= 0) {
                            if (current.maxLabels <= current.labelCount) {
                                return 0;
                            }
                            String label = tokens[line][0].substring(0, tokens[line][0].length() - 1);
                            for (int i = 0; i < current.labelCount; i++) {
                                if (current.labelNames[i].compareTo(label) == 0) {
                                    return 0;
                                }
                            }
                            current.labelNames[current.labelCount] = label;
                            // The label stores the index the next action will take, so a label
                            // written after three actions stores 3.
                            current.labelOffsets[current.labelCount] = current.actionCount;
                            current.labelCount++;
                        } else {
                            if (current.maxActions <= current.actionCount) {
                                return 0;
                            }
                            EventScript[] eventScriptArr = current.actions;
                            int slot = current.actionCount++;
                            EventScript eventScript = new EventScript();
                            eventScriptArr[slot] = eventScript;
                            // lineNumber doubles as the command index: it stays -1 until the name
                            // matches one of the first 29 entries of EventScript.commandNames.
                            eventScript.lineNumber = -1;
                            boolean found = false;
                            for (int i = 0; i < 29; i++) {
                                if (tokens[line][0].compareTo(EventScript.commandNames[i]) == 0) {
                                    eventScript.lineNumber = i;
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                return 0;
                            }
                            // offset holds the argument count, the tokens after the command name;
                            // tokenizer rows have at most 24 fields, so at most 23 arguments
                            // arrive here.
                            eventScript.offset = tokens[line].length - 1;
                            if (eventScript.offset < 0 || 24 < eventScript.offset) {
                                return 0;
                            }
                            for (int i = 0; i < eventScript.offset; i++) {
                                eventScript.args[i] = tokens[line][i + 1];
                            }
                        }
                        // Any evstart, label or action line closes the window for size settings.
                        settingsAllowed = false;
                    }
                }
            }
            // A second evstart returns early, so scriptCount is 0 here and a parsed script lands
            // in scripts[0].
            if (current != null) {
                count = scriptCount + 1;
                scripts[scriptCount] = current;
            } else {
                count = scriptCount;
            }
        } catch (Exception e) {
            count = 0;
        }
        return count;
    }

    /**
     * Reads a setting laid out as keyword, count, value: the count in field 1 must not exceed the
     * number of fields after it, and field 2 is returned. For example [SET_LABEL_MAX_NUM, 1, 64]
     * gives 64, while [.., 3, 64] gives 0 because 3 > 1; too few fields or an unparsable value
     * also give 0.
     */
    private static int parseStepArg(String[] strings) {
        int value;
        if (strings.length < 2) {
            return 0;
        }
        int count = 0;
        try {
            count = Integer.parseInt(strings[1]);
        } catch (NumberFormatException e) {
        }
        if (count > strings.length - 2) {
            return 0;
        }
        if (strings.length < 3) {
            return 0;
        }
        try {
            value = Integer.parseInt(strings[2]);
        } catch (NumberFormatException e2) {
            value = 0;
        }
        return value;
    }
}
