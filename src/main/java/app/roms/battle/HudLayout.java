/*
 * Static integer layout values, some derived from a width of 282, plus an instance value read
 * through getValue and a public slot field.
 */
package app.roms.battle;

import lib.base.core.config.ConfigBase;

public final class HudLayout extends ConfigBase {
    private static int panelLeft = 0;
    private static int screenWidth = 282;
    private static int panelTop = 0;
    /**
     * Derived from screenWidth: rightX is 250 and leftX is 214; likewise iconX is 150 and
     * iconRight is 154.
     */
    private static int rightX = screenWidth - 32;
    private static int topY = 0;
    private static int leftX = screenWidth - 32 - 36;
    private static int barTop = 0;
    private static int barWidth = 196;
    private static int barLeft = 0;
    private static int panelWidth = 196;
    private static int panelY = 0;
    private static int iconY = 146;
    private static int iconWidth = 144;
    private static int iconX = iconY + 4;
    private static int iconRight = iconY + 8;
    private int value;
    public int slot;

    public final int getValue() {
        return this.value;
    }
}
