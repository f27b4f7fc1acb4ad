/*
 * Package-private wrapper whose constructor gives it a fresh, empty FileHolder for Storage to
 * fill.
 */
package app.roms.scene;

final class StorageHolder
{
    FileHolder dir;

    public StorageHolder()
    {
        super();
        this.dir = null;
        this.dir = new FileHolder();
    }
}
