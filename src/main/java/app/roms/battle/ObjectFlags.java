/*
 * Plain holder of four boolean flags and two integer ordering values.
 */
package app.roms.battle;

public final class ObjectFlags {
    public boolean solid;
    public boolean locked;
    public boolean active;
    public boolean hidden;
    public int priority;
    public int zOrder;
}
