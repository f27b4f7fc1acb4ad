package app.roms.battle;

/** A movement trail left behind a unit. */
public final class Trail {
}
