package app.roms.battle;

/** The set of statuses a unit carries. */
public final class StatusSet {
}
