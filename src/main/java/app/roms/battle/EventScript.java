/*
 * Pairs a static table of script command keywords with a per-instance line number, an offset and
 * an argument array that has room for 24 strings.
 */
package app.roms.battle;

public final class EventScript {
    public static final String[] commandNames = {
            "evstart", "evend", "mes", "next", "close", "name", "selmes", "selitm",
            "selnext", "goto", "wait", "dispwin", "if", "fade", "emote", "effect",
            "begin_quest", "func", "ld", "boot", "imeon", "bgm", "se",
            "drmmes", "drmnext", "dispdrm", "disptagecur", "vi", "sc"
    };
    public int lineNumber;
    public int offset;
    public String[] args = new String[24];
}
