/*
 * Bundles one boolean, one byte and five int settings, with no methods.
 */
package app.config;

public final class Options
{
    public boolean enabled;
    public byte kind;
    public int limit;
    public int capacity;
    public int index;
    public int offset;
    public int length;
}
