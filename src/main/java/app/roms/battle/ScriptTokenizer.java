/*
 * Splits a text buffer into lines, and each line into tab-separated fields, for the event script
 * parser. tokenize decodes the bytes with GameView.decodeSjis, cuts the text at CRLF or LF into at
 * most 2048 lines, and stores one field array per line in out[0]. Empty lines keep a null entry.
 */
package app.roms.battle;

import app.roms.io.BinaryBuffer;
import app.roms.view.GameView;

public final class ScriptTokenizer {
    public static int tokenize(BinaryBuffer buffer, String[][][] out) {
        int lineCount = 0;
        String text = GameView.decodeSjis(buffer.getData());
        String[] lines = new String[2048];
        String rest = new String(text);
        // lines end at CRLF or LF; a lone CR stays part of the line
        while (true) {
            if (rest.length() <= 0) {
                if (lines[lineCount] == null) {
                    lines[lineCount] = new String();
                }
                // Text left after the last line break still counts as a line, so text ending in LF
                // yields one extra empty line.
                lineCount++;
                break;
            }
            if (lines[lineCount] == null) {
                lines[lineCount] = new String();
            }
            char charAt = rest.charAt(0);
            rest = rest.substring(1, rest.length());
            if (charAt == '\r' && rest.length() > 0 && rest.charAt(0) == '\n') {
                rest = rest.substring(1, rest.length());
                // Stops at 2048 lines, and any text after that is dropped.
                if (2048 > ++lineCount) {
                    continue;
                }
            } else {
                if (charAt != '\n') {
                    lines[lineCount] = lines[lineCount] + charAt;
                    continue;
                }
                if (2048 > ++lineCount) {
                    continue;
                }
            }
            break;
        }
        out[0] = new String[lineCount][];
        for (int line = 0; line < lineCount; line++) {
            if (lines[line].length() > 0) {
                String[] fields = new String[24];
                int fieldCount = splitTabs(lines[line], fields);
                out[0][line] = new String[fieldCount];
                for (int i = 0; i < fieldCount; i++) {
                    out[0][line][i] = fields[i];
                }
            }
        }
        return lineCount;
    }

    /**
     * Splits at each tab (code 9), up to 24 fields. For example, a, tab, tab, b gives a, empty, b,
     * while a trailing tab adds no empty field because the loop ends when nothing is left.
     */
    private static int splitTabs(String str, String[] fields) {
        int length;
        String rest = new String(str);
        int count = 0;
        while (rest.length() > 0 && 24 > count) {
            if (fields[count] == null) {
                fields[count] = new String();
            }
            int indexOf = rest.indexOf(9);
            if (indexOf < 0) {
                fields[count] = rest;
                count++;
                break;
            }
            fields[count] = rest.substring(0, indexOf);
            count++;
            length = rest.length();
            rest = rest.substring(indexOf + 1, length);
        }
        return count;
    }
}
