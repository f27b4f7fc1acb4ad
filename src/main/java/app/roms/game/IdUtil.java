package app.roms.game;

/** Character id helpers: a character id is the account id with the slot number in its top bits. */
public final class IdUtil {

    private IdUtil() {
    }

    /** The account part of a character id, shared by every character slot of one account. */
    public static int getGroup(int characterId) {
        // Clears the top four bits: 0x30000012 gives 0x00000012.
        return characterId & ~(15 << 28);
    }
}
