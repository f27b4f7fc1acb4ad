/*
 * Shares one step counter between update, which advances it through eight positions, and draw,
 * which paints the square at that position white and the other seven grey. Both methods lock the
 * class, so a draw reads a whole step value. padLeft stands apart.
 */
package app.roms.battle;

import app.roms.render.Graphics;

/** Update and draw pass that RenderLoop runs in the background: a busy mark that steps once per pass. */
public final class Scheduler {
    private static final int MARK_COUNT = 8;
    private static final int MARK_SIZE = 6;
    private static int step = 0;

    private Scheduler() {
    }

    public static synchronized void update() {
        step = (step + 1) % MARK_COUNT;
    }

    public static synchronized void draw(Graphics g, int x, int y) {
        for (int i = 0; i < MARK_COUNT; i++) {
            if (i == step) {
                g.setColorRgb(255, 255, 255);
            } else {
                g.setColorRgb(96, 96, 96);
            }
            // Mark i starts 12 * i px from x: a 6 px square and then a 6 px gap.
            g.fillRect(x + i * MARK_SIZE * 2, y, MARK_SIZE, MARK_SIZE);
        }
    }

    public static String padLeft(int value, int width, char pad) {
        StringBuilder text = new StringBuilder(Integer.toString(value));
        while (text.length() < width) {
            text.insert(0, pad);
        }
        return text.toString();
    }
}
