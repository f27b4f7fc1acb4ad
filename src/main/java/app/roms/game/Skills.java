package app.roms.game;

import app.roms.battle.ShortcutEntry;
import app.roms.battle.SkillData;
import app.roms.battle.SkillTable;

/** The player's learned skill list with its levels and spirit charges, and the skill groups casts treat apart. */
public class Skills {

    /** Per-level power of skill 203, filled from its skill data by load(). */
    public static int[] primaryPowers = new int[10];
    /** Per-level power of skill 706, filled from its skill data by load(). */
    public static int[] secondaryPowers = new int[10];

    public int skillCount;
    public int[] skillIds = new int[100];
    public int[] skillLevels = new int[100];
    /** Spirit charges held, at most maxCharges. */
    private int charges;
    private int maxCharges = 5;

    /** Copies the per-level powers of skills 203 and 706 out of the loaded skill table. */
    public static void load() {
        SkillData primary = SkillTable.getSkill(203);
        if (primary != null) {
            // Copies 10 entries, so levelPowers needs at least that many. An unknown skill leaves
            // the array as it was.
            System.arraycopy(primary.levelPowers, 0, primaryPowers, 0, primaryPowers.length);
        }
        SkillData secondary = SkillTable.getSkill(706);
        if (secondary != null) {
            System.arraycopy(secondary.levelPowers, 0, secondaryPowers, 0, secondaryPowers.length);
        }
    }

    /** Position of the skill in the player's learned list, or -1 when it is not learned. */
    public static int indexOf(int skillId) {
        // Reads the list in Game.player; with none, every skill counts as unlearned.
        Skills list = Game.player;
        if (list == null) {
            return -1;
        }
        for (int i = 0; i < list.skillCount; i++) {
            if (list.skillIds[i] == skillId) {
                return i;
            }
        }
        return -1;
    }

    /** Duet skills, cast together with a partner. */
    public static boolean isLinkSkill(int skillId) {
        return SkillTable.isGroupF(skillId);
    }

    /** Solo songs and dances, which last while they are played. */
    public static boolean isSustained(int skillId) {
        return SkillTable.isGroupD(skillId) || SkillTable.isGroupE(skillId);
    }

    /** Skills cast again to switch them off. */
    public static boolean isToggle(int skillId) {
        SkillData skill = SkillTable.getSkill(skillId);
        return skill != null && skill.repeatable;
    }

    /** The entry of row index, or null past the learned skills. */
    public final ShortcutEntry getEntry(int index) {
        if (index < 0 || skillCount <= index) {
            return null;
        }
        // A new entry object on every call.
        return new ShortcutEntry(skillIds[index]);
    }

    public final void setLevel(int index, int level) {
        if (index >= 0 && index < skillCount) {
            skillLevels[index] = level;
        }
    }

    /** The learned level of the skill, capped at maxLevel; 0 when it is not learned. */
    public final int lookupValue(int skillId, int maxLevel) {
        for (int i = 0; i < skillCount; i++) {
            if (skillIds[i] == skillId) {
                // Level 7 with maxLevel 5 gives 5.
                return skillLevels[i] < maxLevel ? skillLevels[i] : maxLevel;
            }
        }
        return 0;
    }

    /** Adds spirit charges up to the cap, which is the learned level of skill 565 when higher. */
    public final void add(int count) {
        // The cap is the larger of maxCharges and the learned level of skill 565, which is itself
        // at most 10. Level 8 gives a cap of 8; level 3, or no level, gives 5.
        int cap = lookupValue(565, 10);
        if (cap < maxCharges) {
            cap = maxCharges;
        }
        charges += count;
        if (cap < charges) {
            charges = cap;
        }
    }

    public final void remove(int count) {
        charges -= count;
        // Floored at 0, so removing more than is held empties the charges.
        if (charges < 0) {
            charges = 0;
        }
    }

    public final int getEffectiveLevel() {
        // The number of charges held.
        return charges;
    }
}
