/*
 * Holds one parsed skill row. The ten-slot arrays hold per-level data indexed level-1, and
 * effectIds/effectParams are packed so that only the first effectCount entries count.
 */
package app.roms.battle;

public final class SkillData {
    public boolean usable;

    public int id;
    public byte[] nameBytes;
    public byte[] descBytes;
    public short cost;
    public int power;
    public int flags;
    public short[] levelValues;
    public byte[] levelTypes;
    public boolean enabled;
    public byte category;
    public byte[] levelGroups;
    public int[] levelRequirements;
    public int[] levelRanges;
    public int[] levelPowers;
    public int[] levelEffects;
    public boolean repeatable;
    public int rangeMin;
    public int rangeMax;
    public int castTime;
    public byte school;
    public int levelCount;
    public short[] effectIds;
    public byte[] effectParams;
    public int effectCount;
    public int learnMask;
    public byte[] iconBytes;

    /**
     * Each per-level array is sized for ten levels because the loader fills exactly ten slots per
     * column group.
     */
    public SkillData() {
        this.levelValues = new short[10];
        this.levelTypes = new byte[10];
        this.levelGroups = new byte[10];
        this.levelRequirements = new int[10];
        this.levelRanges = new int[10];
        this.levelPowers = new int[10];
        this.levelEffects = new int[10];
        this.effectIds = new short[10];
        this.effectParams = new byte[10];
    }

    /**
     * Returns true only when bit 0 of the argument is set; it reads no skill state.
     */
    public static boolean hasFlag(int flag) {
        if ((flag & 1) > 0) {
            return true;
        }
        return false;
    }
}
