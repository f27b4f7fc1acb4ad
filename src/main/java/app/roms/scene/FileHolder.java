/*
 * Package-private mutable holder for one File, which Storage fills with the external storage
 * directory.
 */
package app.roms.scene;

import java.io.File;

final class FileHolder
{
    File file;

    FileHolder()
    {
        super();
    }
}
