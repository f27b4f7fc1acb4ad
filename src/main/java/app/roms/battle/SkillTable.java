/*
 * Holds static skill data parsed from two encrypted archive pages: loadSkills fills the skill
 * slots and the id-to-slot index, and loadLevels builds the levelValues/levelTable pairs. The
 * per-skill getters go through getSkill and clamp or reject the level argument. They return -1 or
 * 0 when the id, skill or level is unusable, so loadSkills must run before any lookup can succeed.
 * Separate grid helpers turn two coordinate pairs into a range class or a facing index through the
 * shared distanceTable.
 */
package app.roms.battle;

import app.config.TowerScratchpad;
import app.config.Utils;
import app.roms.io.BinaryBuffer;
import app.roms.scene.JarArchive;
import app.roms.view.GameView;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class SkillTable {

    public static int skillCount;
    public static short[] levelValues;
    /**
     * One entry per data row of the levels file, each an array of {key, value} pairs with both
     * halves positive.
     */
    public static short[][][] levelTable;
    /**
     * Slots are filled in file order; loadedCount of them are valid.
     */
    private static SkillData[] skills = new SkillData[1000];
    // maps a skill id to its slot in skills, -1 when not loaded
    private static int[] skillIndex = new int[5000];
    private static int loadedCount = 0;
    public static final int[] hitBase = {130,160,190,220,250,280,310,340,370,400};
    public static final int[] damageBase = {150,200,250,300,350,400,450,500,550,600};
    public static final int[] xpOffsets = {-7,-9,-11,-13,-15,-17,-19,-21,-23,-24};
    public static final int[] speedOffsets = {-9,-13,-17,-21,-25};
    public static final int[] critRates = {7,9,11,13,15,17,19,21,23,24};
    public static final int[] hitCounts = {2,3,4,4,4};
    public static final int[] staminaCosts = {5,10,14,18,21,24,26,28,29,30};
    /**
     * Indexed [dy][dx] by absolute tile differences 0..9; 0 means out of reach, otherwise a class
     * 1..3 that getRangeFactor returns directly and getFacing maps to a direction.
     */
    private static final byte[][] distanceTable = {
            {1,3,3,3,3,3,3,3,3,3,3},
            {1,2,2,2,3,3,3,3,3,3,3},
            {1,2,2,2,2,2,2,3,3,3,3},
            {1,1,2,2,2,2,2,2,2,2,0},
            {1,1,2,2,2,2,2,2,2,2,0},
            {1,1,2,2,2,2,2,2,2,0,0},
            {1,1,1,2,2,2,2,2,2,0,0},
            {1,1,1,2,2,2,2,2,2,0,0},
            {1,1,1,2,2,2,2,2,0,0,0},
            {1,1,1,1,2,0,0,0,0,0,0},
            {1,1,1,0,0,0,0,0,0,0,0}
    };

    /**
     * Unlike the other level getters, a level above levelCount yields 0 instead of clamping: with
     * levelCount 5, level 7 returns 0 while getCastTime would read slot 4.
     */
    public static int getLevelValue(int skillId, int level) {
        short value;
        if (skillId <= 0 || 5000 <= skillId) {
            return -1;
        }
        SkillData skill = getSkill(skillId);
        if (skill == null) {
            value = -1;
        } else if (level <= 0 || 99 < level) {
            value = -1;
        } else {
            if (skill.levelCount < level) {
                value = 0;
            } else {
                value = skill.levelValues[level - 1];
            }
        }
        return (int) value;
    }

    /**
     * For example, (0,0) to (3,1) reads distanceTable[1][3] = 2; any axis difference above 9
     * returns 0, so column 10 is never read here.
     */
    public static int getRangeFactor(int x1, int y1, int x2, int y2) {
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        if (9 >= dx && 9 >= dy) {
            return distanceTable[dy][dx];
        }
        return 0;
    }

    /**
     * Returns null for ids outside 0..4999 and for ids marked -1 in skillIndex.
     */
    public static SkillData getSkill(int skillId) {
        if (skillId < 0 || 5000 <= skillId) {
            return null;
        }
        int index = skillIndex[skillId];
        if (index < 0) {
            return null;
        }
        return skills[index];
    }

    /**
     * Reads page 508759, decrypts it, opens it as an archive and decodes making_arrow.csv with the
     * platform default charset; at most 500 lines are considered. Any exception leaves the result
     * false.
     */
    public static boolean loadLevels() {
        boolean z = false;
        TowerScratchpad tower = TowerScratchpad.getInstance();
        DataInputStream stream = tower.openPage(508759);
        if (stream == null) {
            z = false;
        } else {
            try {
                byte[] archiveData = new byte[stream.available()];
                stream.read(archiveData);
                byte[] decoded = GameView.decryptData(archiveData);
                BinaryBuffer buffer = BinaryBuffer.wrapBytes(decoded, decoded.length);
                JarArchive archive = JarArchive.parse(buffer);
                buffer.clear();
                tower.closePage(stream);

                BinaryBuffer entry = archive.findEntry("making_arrow.csv");
                ByteArrayInputStream entryStream = new ByteArrayInputStream(entry.getData());
                entry.clear();
                archive.close();

                byte[] textData = new byte[entryStream.available()];
                entryStream.read(textData, 0, textData.length);
                String text = new String(textData);
                entryStream.close();
                entryStream.close();

                // Blank lines and lines starting with // are skipped in both passes below.
                String[] lines = new String[500];
                int count = Utils.splitLines(text, lines.length, lines);

                int count2 = 0;
                boolean hasVersion = false;
                // The first pass only validates and counts, and it touches no static state: the
                // VERSION row must say 1 and must come before any data row, and each data row
                // needs a positive first field.
                for (int i = 0; i < count; i++) {
                    if (lines[i] != null && lines[i].length() > 0 && lines[i].indexOf("//") != 0) {
                        String[] fields = new String[11];
                        Utils.splitOn(lines[i], fields.length, fields, ',');
                        if (fields[0] != null && fields[0].length() > 0) {
                            if (fields[0].compareTo("VERSION") == 0) {
                                if (Integer.parseInt(fields[1]) != 1) {
                                    return false;
                                }
                                hasVersion = true;
                            } else if (!hasVersion) {
                                return false;
                            } else if (Short.parseShort(fields[0]) <= 0) {
                                return false;
                            } else {
                                count2++;
                            }
                        }
                    }
                }

                // skillCount is published before the second pass, so a false return from that pass
                // leaves it and the new arrays partly filled.
                skillCount = count2;
                if (count2 <= 0) {
                    z = true;
                } else {
                    levelValues = new short[skillCount];
                    levelTable = new short[skillCount][][];

                    count2 = 0;
                    for (int i = 0; i < count; i++) {
                        if (lines[i] != null && lines[i].length() > 0 && lines[i].indexOf("//") != 0) {
                            String[] fields = new String[11];
                            int fieldCount = Utils.splitOn(lines[i], fields.length, fields, ',');
                            if (fields[0] != null && fields[0].length() > 0 && fields[0].compareTo("VERSION") != 0) {
                                short skillLevel = Short.parseShort(fields[0]);
                                if (skillLevel <= 0) {
                                    return false;
                                }
                                levelValues[count2] = skillLevel;

                                // Counts pairs from field 1 onward: an empty or non-positive key
                                // ends the row, while a key with no following value, or a
                                // non-positive value, fails the whole load.
                                int pairCount = 0;
                                int fi = 1;
                                while (fi < fieldCount) {
                                    if (fields[fi].length() <= 0) break;
                                    int skillId = fi + 1;
                                    if (Short.parseShort(fields[fi]) <= 0) break;
                                    if (fieldCount <= skillId) {
                                        return false;
                                    }
                                    fi = skillId + 1;
                                    if (Short.parseShort(fields[skillId]) <= 0) {
                                        return false;
                                    }
                                    pairCount++;
                                }

                                // For example, the row 12,3,4,7,2 stores levelValues 12 and the
                                // pairs {3,4},{7,2}; eleven fields allow at most five pairs.
                                levelTable[count2] = new short[pairCount][2];

                                int fi2 = 1;
                                int pairIdx = 0;
                                while (fi2 < fieldCount) {
                                    if (fields[fi2].length() <= 0) break;
                                    int skillId2 = fi2 + 1;
                                    short key = Short.parseShort(fields[fi2]);
                                    if (key <= 0) break;
                                    if (fieldCount <= skillId2) {
                                        return false;
                                    }
                                    fi2 = skillId2 + 1;
                                    short val = Short.parseShort(fields[skillId2]);
                                    if (val <= 0) {
                                        return false;
                                    }
                                    levelTable[count2][pairIdx][0] = key;
                                    levelTable[count2][pairIdx][1] = val;
                                    pairIdx++;
                                }

                                count2++;
                            }
                        }
                    }
                    z = true;
                }
            } catch (Exception e) {
            }
        }
        return z;
    }

    /**
     * Returns the nibble packed from column 7 of the skill row; flags 0x0321 give 3.
     */
    public static int getSkillType(int skillId) {
        SkillData skill = getSkill(skillId);
        if (skill == null) {
            return -1;
        }
        return (skill.flags >> 8) & 0xF;
    }

    /**
     * Returns levelRequirements, with the level clamped to levelCount: levelCount 5 and level 8
     * read slot 4.
     */
    public static int getCastTime(int skillId, int level) {
        int result;
        if (skillId <= 0 || 5000 <= skillId) {
            return -1;
        }
        SkillData skill = getSkill(skillId);
        if (skill == null) {
            result = -1;
        } else if (level <= 0 || 99 < level) {
            result = -1;
        } else {
            int idx = skill.levelCount < level ? skill.levelCount : level;
            result = skill.levelRequirements[idx - 1];
        }
        return result;
    }

    /**
     * Same clamping as getCastTime, applied to levelRanges.
     */
    public static int getLevelRange(int skillId, int level) {
        int result;
        if (skillId <= 0 || 5000 <= skillId) {
            return -1;
        }
        SkillData skill = getSkill(skillId);
        if (skill == null) {
            result = -1;
        } else if (level <= 0 || 99 < level) {
            result = -1;
        } else {
            int idx = skill.levelCount < level ? skill.levelCount : level;
            result = skill.levelRanges[idx - 1];
        }
        return result;
    }

    /**
     * The +1 shift turns a neighbour offset of -1..1 into a 0..2 index; for example, a target one
     * right and one up gives dx 2, dy 0 and index 5. The same cell gives 2, and anything farther
     * than one step gives 0.
     */
    public static int getDirectionIndex(int x1, int y1, int x2, int y2) {
        int[][] directionTable = {
                {3, 4, 5},
                {2, 2, 6},
                {1, 0, 7}
        };
        int dx = x2 - x1 + 1;
        int dy = y2 - y1 + 1;

        if (dx < 0 || 2 < dx || dy < 0 || 2 < dy) {
            return 0;
        }
        return directionTable[dy][dx];
    }

    /**
     * The index is reset to -1 and the count to 0 before reading, so a reload replaces earlier
     * data; rows are decoded from skill_db.csv through decodeSjis.
     */
    public static boolean loadSkills() {
        for (int i = 0; i < 5000; i++) {
            skillIndex[i] = -1;
        }
        loadedCount = 0;

        boolean z = false;
        try {
            TowerScratchpad tower = TowerScratchpad.getInstance();
            DataInputStream stream = tower.openPage(508757);
            if (stream == null) {
                z = false;
            } else {
                byte[] archiveData = new byte[stream.available()];
                stream.read(archiveData);
                byte[] decoded = GameView.decryptData(archiveData);
                BinaryBuffer buffer = BinaryBuffer.wrapBytes(decoded, decoded.length);
                JarArchive archive = JarArchive.parse(buffer);
                buffer.clear();
                tower.closePage(stream);

                BinaryBuffer entry = archive.findEntry("skill_db.csv");
                ByteArrayInputStream entryStream = new ByteArrayInputStream(entry.getData());
                entry.clear();
                archive.close();

                byte[] textData = new byte[entryStream.available()];
                entryStream.read(textData, 0, textData.length);
                String text = GameView.decodeSjis(textData);
                entryStream.close();
                entryStream.close();

                String[] lines = new String[500];
                int count = Utils.splitLines(text, lines.length, lines);

                for (int i = 0; i < count; i++) {
                    if (lines[i] != null && lines[i].length() > 0 && lines[i].indexOf("//") != 0) {
                        String[] fields = new String[129];
                        int fieldCount = Utils.splitOn(lines[i], fields.length, fields, ',');
                        // Rows with fewer than 129 fields are skipped silently rather than failing
                        // the load.
                        if (fieldCount >= 129 && fields[0] != null && fields[0].length() > 0 && fields[0].indexOf("//") != 0) {
                            int skillId = Integer.parseInt(fields[0]);
                            skills[loadedCount] = new SkillData();
                            skills[loadedCount].id = skillId;

                            skills[loadedCount].nameBytes = fields[1].getBytes();
                            skills[loadedCount].descBytes = fields[2].getBytes();
                            skills[loadedCount].cost = (short) Integer.parseInt(fields[3]);
                            skills[loadedCount].power = Integer.parseInt(fields[4]);
                            // Columns 5..8 are each cut to four bits and packed as nibbles, so
                            // 1,2,3,0 give 0x0321.
                            skills[loadedCount].flags = (Integer.parseInt(fields[5]) & 0xF) |
                                                        ((Integer.parseInt(fields[6]) << 4) & 0xF0) |
                                                        ((Integer.parseInt(fields[7]) << 8) & 0xF00) |
                                                        ((Integer.parseInt(fields[8]) << 12) & 0xF000);

                            // Fixed column layout: 9-18 values, 19-28 types, 29 enabled, 30
                            // category, 31-40 groups, 41-50 requirements, 51-60 ranges, 61-70
                            // powers, 71-80 effects, 81-87 scalar fields, 88-107 effect pairs,
                            // 108-127 learn flags, 128 icon.
                            int fi = 9;
                            for (int lvl = 0; lvl < 10; lvl++) {
                                skills[loadedCount].levelValues[lvl] = Short.parseShort(fields[fi]);
                                fi++;
                            }
                            for (int lvl = 0; lvl < 10; lvl++) {
                                skills[loadedCount].levelTypes[lvl] = Byte.parseByte(fields[fi]);
                                fi++;
                            }
                            // Each variable here holds the next column index while the current one
                            // is read, so each assignment reads the column before the variable it
                            // sits next to.
                            int enabled = fi + 1;
                            skills[loadedCount].enabled = Byte.parseByte(fields[fi]) > 0;
                            int category = enabled + 1;
                            skills[loadedCount].category = Byte.parseByte(fields[enabled]);
                            int groupIdx = category;
                            for (int lvl = 0; lvl < 10; lvl++) {
                                skills[loadedCount].levelGroups[lvl] = Byte.parseByte(fields[groupIdx]);
                                groupIdx++;
                            }
                            int reqIdx = groupIdx;
                            for (int lvl = 0; lvl < 10; lvl++) {
                                skills[loadedCount].levelRequirements[lvl] = Integer.parseInt(fields[reqIdx]);
                                reqIdx++;
                            }
                            int rangeIdx = reqIdx;
                            for (int lvl = 0; lvl < 10; lvl++) {
                                skills[loadedCount].levelRanges[lvl] = Integer.parseInt(fields[rangeIdx]);
                                rangeIdx++;
                            }
                            int powerIdx = rangeIdx;
                            for (int lvl = 0; lvl < 10; lvl++) {
                                skills[loadedCount].levelPowers[lvl] = Integer.parseInt(fields[powerIdx]);
                                powerIdx++;
                            }
                            int effectIdx = powerIdx;
                            for (int lvl = 0; lvl < 10; lvl++) {
                                skills[loadedCount].levelEffects[lvl] = Integer.parseInt(fields[effectIdx]);
                                effectIdx++;
                            }
                            int rep = effectIdx + 1;
                            skills[loadedCount].repeatable = Integer.parseInt(fields[effectIdx]) != 0;
                            int rmin = rep + 1;
                            skills[loadedCount].rangeMin = Integer.parseInt(fields[rep]);
                            int rmax = rmin + 1;
                            skills[loadedCount].rangeMax = Integer.parseInt(fields[rmin]);
                            int cast = rmax + 1;
                            skills[loadedCount].castTime = Integer.parseInt(fields[rmax]);
                            int schoolIdx = cast + 1;
                            skills[loadedCount].school = Byte.parseByte(fields[cast]);
                            int lvCount = schoolIdx + 1;
                            skills[loadedCount].levelCount = Integer.parseInt(fields[schoolIdx]);
                            int usableIdx = lvCount + 1;
                            skills[loadedCount].usable = Integer.parseInt(fields[lvCount]) != 0;

                            // Keeps only pairs with a positive id and packs them to the front:
                            // (5,1),(0,0),(9,2) give effectIds {5,9} and effectCount 2.
                            skills[loadedCount].effectCount = 0;
                            int cur = usableIdx;
                            for (int i2 = 0; i2 < 10; i2++) {
                                int effectIdx2 = cur + 1;
                                short eid = Short.parseShort(fields[cur]);
                                int paramIdx = effectIdx2 + 1;
                                byte eparam = Byte.parseByte(fields[effectIdx2]);
                                if (eid > 0) {
                                    skills[loadedCount].effectIds[skills[loadedCount].effectCount] = eid;
                                    skills[loadedCount].effectParams[skills[loadedCount].effectCount] = eparam;
                                    skills[loadedCount].effectCount++;
                                }
                                cur = paramIdx;
                            }

                            skills[loadedCount].learnMask = 0;
                            int mi = cur;
                            // Column 108+i sets bit i of learnMask when nonzero, giving twenty
                            // bits 0..19.
                            for (int i3 = 0; i3 < 20; i3++) {
                                int maskVal = Integer.parseInt(fields[mi]);
                                mi++;
                                if (maskVal != 0) {
                                    skills[loadedCount].learnMask |= 1 << i3;
                                }
                            }

                            skills[loadedCount].iconBytes = fields[mi].getBytes();

                            // A repeated id points the index at the newest slot; the older slot
                            // stays reachable only through getSkillById.
                            skillIndex[skillId] = loadedCount;
                            loadedCount++;
                        }
                    }
                }
                // An exception partway through returns false but keeps the rows already loaded.
                z = true;
            }
        } catch (Exception e) {
        }
        return z;
    }

    public static int getLoadedCount() {
        return loadedCount;
    }

    /**
     * Same clamping as getCastTime, applied to levelEffects.
     */
    public static int getLevelEffect(int skillId, int level) {
        int result;
        if (skillId <= 0 || 5000 <= skillId) {
            return -1;
        }
        SkillData skill = getSkill(skillId);
        if (skill == null) {
            result = -1;
        } else if (level <= 0 || 99 < level) {
            result = -1;
        } else {
            int idx = skill.levelCount < level ? skill.levelCount : level;
            result = skill.levelEffects[idx - 1];
        }
        return result;
    }

    /**
     * Picks one of four quadrants, where a zero difference counts as non-negative, and maps the
     * distance class to 0..7. For example, dx -2 and dy -1 read class 2 and return 3; class 0, or
     * any axis difference beyond 9, gives -1.
     */
    public static int getFacing(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        if (9 >= absX && 9 >= absY) {
            byte level = distanceTable[absY][absX];
            if (dx < 0 && dy < 0) {
                if (level == 0) return -1;
                if (level == 1) return 4;
                if (level == 2) return 3;
                if (level == 3) return 2;
            } else if (dx < 0 && dy >= 0) {
                if (level == 0) return -1;
                if (level == 1) return 0;
                if (level == 2) return 1;
                if (level == 3) return 2;
            } else if (dx >= 0 && dy < 0) {
                if (level == 0) return -1;
                if (level == 1) return 4;
                if (level == 2) return 5;
                if (level == 3) return 6;
            } else if (dx >= 0 && dy >= 0) {
                if (level == 0) return -1;
                if (level == 1) return 0;
                if (level == 2) return 7;
                if (level == 3) return 6;
            }
            return -1;
        }
        return -1;
    }

    /**
     * Rebuilds the string from bytes taken with the platform default charset when the skill was
     * loaded.
     */
    public static String getSkillName(int skillId) {
        SkillData skill = getSkill(skillId);
        if (skill == null) {
            return null;
        }
        return new String(skill.nameBytes);
    }

    /**
     * Returns levelTypes with clamped levels, and 0 rather than -1 for any rejected input.
     */
    public static int getSkillEffectAt(int skillId, int level) {
        byte result;
        if (skillId <= 0 || 5000 <= skillId) {
            return 0;
        }
        SkillData skill = getSkill(skillId);
        if (skill == null) {
            result = 0;
        } else if (level <= 0 || 99 < level) {
            result = 0;
        } else {
            int idx = skill.levelCount < level ? skill.levelCount : level;
            result = skill.levelTypes[idx - 1];
        }
        return result;
    }

    public static int getAdjustedDistance(int x1, int y1, int x2, int y2) {
        // Only a result of 8 from Entity.getDirection is changed, to 2; every other value passes
        // through.
        int dist = Entity.getDirection(x1, y1, x2, y2);
        if (dist == 8) {
            dist = 2;
        }
        return dist;
    }

    /**
     * Looks up by load slot, not by skill id.
     */
    public static SkillData getSkillById(int idx) {
        if (idx < 0 || loadedCount <= idx) {
            return null;
        }
        return skills[idx];
    }

    /**
     * Mask 127 covers learn bits 0-6 and 1048448 covers bits 7-19; a skill with bits in both
     * ranges reports 1.
     */
    public static int getSkillCategory(int skillId) {
        SkillData skill = getSkill(skillId);
        if (skill == null) {
            return 0;
        } else if ((skill.learnMask & 127) > 0) {
            return 1;
        } else if ((skill.learnMask & 1048448) > 0) {
            return 2;
        } else {
            return 0;
        }
    }

    /**
     * These group tests compare against fixed id lists and do not depend on loaded data; an id
     * such as 330 is in several groups.
     */
    public static boolean isGroupA(int skillId) {
        return skillId == 330 || skillId == 431 || skillId == 430 || skillId == 433 || skillId == 435 || skillId == 436 || skillId == 437 || skillId == 432 || skillId == 434 || skillId == 438;
    }

    public static boolean isGroupB(int skillId) {
        return skillId == 304 || skillId == 330 || skillId == 431 || skillId == 437 || skillId == 438;
    }

    public static boolean isGroupC(int skillId) {
        return skillId == 404 || skillId == 235 || skillId == 709 || skillId == 447 || skillId == 635 || skillId == 204 || skillId == 233 || skillId == 408 || skillId == 236 || skillId == 234 || skillId == 608 || skillId == 407;
    }

    public static boolean isGroupD(int skillId) {
        return skillId == 465 || skillId == 466 || skillId == 469 || skillId == 472 || skillId == 475;
    }

    public static boolean isGroupE(int skillId) {
        return skillId == 485 || skillId == 486 || skillId == 489 || skillId == 492 || skillId == 495;
    }

    public static boolean isGroupF(int skillId) {
        return (skillId == 467 || skillId == 468 || skillId == 470 || skillId == 471 || skillId == 473 || skillId == 474 || skillId == 476 || skillId == 477 || skillId == 487 || skillId == 488 || skillId == 490 || skillId == 491 || skillId == 493 || skillId == 494 || skillId == 496 || skillId == 497) ? true : false;
    }

    public static boolean isGroupG(int skillId) {
        if (skillId == 204 || skillId == 239 || skillId == 269 || skillId == 270 || skillId == 266 || skillId == 267 || skillId == 406 || skillId == 403 || skillId == 676 || skillId == 404 || skillId == 436 || skillId == 431 || skillId == 437 || skillId == 438 || skillId == 447 || skillId == 310 || skillId == 311 || skillId == 302 || skillId == 303 || skillId == 304 || skillId == 305 || skillId == 307 || skillId == 308 || skillId == 309 || skillId == 337 || skillId == 338 || skillId == 330 || skillId == 331 || skillId == 335 || skillId == 341 || skillId == 333 || skillId == 342 || skillId == 334 || skillId == 332 || skillId == 343 || skillId == 337 || skillId == 338 || skillId == 706 || skillId == 764 || skillId == 765 || skillId == 604 || skillId == 608 || skillId == 606 || skillId == 505 || skillId == 264 || skillId == 514 || skillId == 510 || skillId == 575 || skillId == 533 || skillId == 538 || skillId == 543 || skillId == 545) {
            return true;
        }
        return false;
    }
}
