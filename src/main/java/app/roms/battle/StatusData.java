package app.roms.battle;

/** The status record a unit carries. */
public final class StatusData {
}
