/*
 * Stores a counted array of BoneTrack entries together with a float offset, and finds entries by
 * name.
 */
package app.model;

public final class NamedTable
{
    int size = 0;
    BoneTrack[] entries = null;
    float offset = 0.0F;
    
    private NamedTable()
    {
        
    }
    
    public static NamedTable create()
    {
        return new NamedTable();
    }
    
    /**
     * Scans only the first size entries and returns the index of the first exact name match, or -1
     * if none matches; a null name throws.
     */
    final int indexOf(String name)
    {
        if (name == null){
            throw new NullPointerException( "name=null" );
        }
        for (int i=0; i<size; i++)
        {
            if (entries[i].name.equals( name ) )
            {
                return i;
            }
        }
        return -1;
    }
}
