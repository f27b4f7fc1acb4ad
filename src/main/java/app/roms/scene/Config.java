/*
 * Process-wide settings kept as mutable static flags, plus a Graphics listener stored through
 * setListener.
 */
package app.roms.scene;

import app.roms.render.Graphics;

public final class Config
{
    public static boolean verbose;
    public static boolean enabled = true;
    public static boolean paused = false;
    public static boolean smoothing = true;
    private static Graphics listener = null;

    public static void setListener(Graphics listener)
    {
        Config.listener = listener;
    }
}
