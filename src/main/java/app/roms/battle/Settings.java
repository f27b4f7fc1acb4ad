package app.roms.battle;

/** User and world settings, one int value per setting key. */
public final class Settings {
    private static Settings instance;
    /**
     * Keys run from 0 to 31, and every value starts at 0.
     */
    private final int[] values = new int[32];

    private Settings() {
    }

    public static Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
        }
        return instance;
    }

    /** An unknown key reads as 0. */
    public final int getValue(int key) {
        if (key < 0 || key >= values.length) {
            return 0;
        }
        return values[key];
    }
}
