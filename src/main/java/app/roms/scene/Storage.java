/*
 * Reports whether external storage is mounted, using Environment, and keeps the external storage
 * directory in the FileHolder of a static StorageHolder. Each directory lookup goes through
 * getHolder, which refreshes that directory.
 */
package app.roms.scene;

import android.os.Environment;

import java.io.File;

public final class Storage
{
    private static StorageHolder holder = new StorageHolder();

    /**
     * True only when the external storage state equals MEDIA_MOUNTED; the call also refreshes the
     * stored directory through getHolder.
     */
    public static boolean isAvailable()
    {
        boolean ret = false;
        StorageHolder s = getHolder();
        if (s != null)
        {
            ret = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        }
        return ret;
    }

    public static boolean prepare()
    {
        resolveDir();
        return false;
    }

    /**
     * Returns the mount check; only when storage is mounted does it look up the directory, and an
     * exception from resolveDir is caught so the result still reflects the mount state.
     */
    public static boolean initialize()
    {
        boolean ret = isAvailable();
        if (ret)
        {
            try {
                resolveDir();
            } catch (Exception ex)
            {
            }
            getDir();
        }
        return ret;
    }

    public static byte[] loadBytes()
    {
        byte[] ret = null;
        if (isAvailable())
        {
            resolveDir();
        }
        return ret;
    }

    /**
     * When holder is non-null, each call replaces it with a new StorageHolder before storing
     * Environment.getExternalStorageDirectory in its FileHolder.
     */
    private static StorageHolder getHolder()
    {
        if (holder != null)
        {
            holder = new StorageHolder();
        }
        holder.dir.file = Environment.getExternalStorageDirectory();
        return holder;
    }

    private static FileHolder getDir()
    {
        StorageHolder s = getHolder();
        return s == null ? null : s.dir;
    }

    private static File resolveDir()
    {
        FileHolder d = getDir();
        if (d == null)
        {
        }
        return null;
    }
}
