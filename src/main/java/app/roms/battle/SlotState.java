package app.roms.battle;

public final class SlotState {
    public int primary;
    public int secondary;
    public int count;
    public int depth;

    /** Sets primary and secondary to {@code -2} and clears count and depth. */
    public final void reset() {
        // -2 marks both fields as unset.
        primary = -2;
        secondary = -2;
        count = 0;
        depth = 0;
    }
}
