/*
 * Holds a cache image's header values and its array of records.
 */
package app.cache.format;

public final class CacheFile
{
    public int version;
    public int flags;
    public int totalSize;
    public int entryCount;
    public CacheEntry[] entries;
}
