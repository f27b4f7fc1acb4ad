/*
 * Entity subtype with no fields of its own that reports itself as neither alive nor visible.
 */
package app.roms.battle;

public final class Ghost extends Entity {
    @Override
    public final void update(int delta, int entityIndex) {
        if (!isActive() || sprite != null) {
        }
    }

    @Override
    public final boolean isAlive() {
        return false;
    }

    @Override
    protected final boolean isVisible() {
        return false;
    }

}
