package app.roms.battle;

/** One entry of the player's skill list as Skills.getEntry hands it out. */
public final class ShortcutEntry {
    /**
     * Fixed at construction, so an entry never changes its skill.
     */
    private final int skillId;

    public ShortcutEntry(int skillId) {
        this.skillId = skillId;
    }

    public int getSkillId() {
        return this.skillId;
    }
}
