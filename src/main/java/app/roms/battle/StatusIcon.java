package app.roms.battle;

/** A status icon queued for display over a unit. */
public final class StatusIcon {
}
