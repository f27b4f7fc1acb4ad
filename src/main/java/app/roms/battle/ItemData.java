package app.roms.battle;

/** One monster template record of the map's unit list: identity, class, stats and drop table. */
public class ItemData {
    public int id;
    public int code;
    public int type;
    public int category;
    public int classId;
    public int weaponType;
    public int level;
    public int flags;
    public int baseLimit;
    public String name;
    public int attack;
    /**
     * attack and attack2 bound a monster's attack roll; attack2 is the upper value.
     */
    public int attack2;
    public int defense;
    public int defenseRate;
    public int accuracy;
    public int magicDefense;
    public int agility;
    public int evasion;
    public int vitality;
    public int intelligence;
    public int dexterity;
    public int luck;
    public int element;
    /**
     * Both drop arrays hold nine entries.
     */
    public short[] dropItemIds = new short[9];
    public int[] dropRates = new int[9];
}
