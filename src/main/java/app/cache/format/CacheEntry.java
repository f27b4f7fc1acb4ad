/*
 * Holds one cache record: its id, its payload byte count and the payload.
 */
package app.cache.format;

public final class CacheEntry
{
    public int id;
    public int length;
    public byte[] data;
}
