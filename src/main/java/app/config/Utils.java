/*
 * Static helpers for splitting text, wrapping it to a pixel width, working with angles in degrees
 * and transforming 2D points. readTable chains the splitters: it reads a whole stream, breaks it
 * into lines with splitLines, then breaks each non-empty line on tabs into one row of the caller's
 * table. The splitters fill an array the caller supplies and return how many slots they used,
 * never going past maxSize.
 */
package app.config;

import app.roms.render.Graphics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Utils {
	private static float[] matrix = new float[16];
	
	
    
    /**
     * Breaks only on "\n" or "\r\n", never on '|' and never by width; for example "a\r\nb" fills
     * "a" and "b" and returns 2.
     */
    public static int splitLines( String text, int maxSize, String[] result){
    	return splitWrappedFull( text, maxSize, result, false, 0, false );
    }
    
    /**
     * Shifts by whole turns into [-180, 180): 190 becomes -170, -180 stays as it is, and 180
     * becomes -180.
     */
    public static float normalizeAngle( float angle){
    	while (angle < -180){
    		angle += 360;
    	}
    	while (180 <= angle){
    		angle -= 360;
    	}
    	return angle;
    }

	/**
	 * Returns 0 when both inputs are zero; otherwise it converts the StrictMath.atan2 radians to
	 * degrees, so (y=1, x=1) gives 45 and (y=1, x=-1) gives 135.
	 */
	public static float atan2Degrees( float y, float x)
	{
	    if( !( x == 0.0f && y == 0.0f)){
	    	float radians= (float) StrictMath.atan2(y, x);
	    	return radians * 180.0f / (float) Math.PI;
	    }
	    else{
	    	return 0.0f;
	    }
	}
	
    /**
     * Fills table[0] with one row per line of the stream, each row holding that line's
     * tab-separated fields, and returns the line count. At most 500 lines and 20 fields per line
     * are kept, and an empty line leaves its row null.
     */
    public static int readTable(InputStream stream, String[][][] table)
        throws IOException
    {
    	// available() may report fewer bytes than the stream holds, so reading continues until
    	// the end of the stream.
    	int available = stream.available();
    	ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.max(available, 16));
    	byte chunk[] = new byte [4096];
    	int numBytes;
    	while ((numBytes = stream.read(chunk)) != -1) {
    		buffer.write(chunk, 0, numBytes);
    	}
    	byte tmp[] = buffer.toByteArray();
    	String text = new String();
    	
    	// Decodes the bytes with the platform default charset.
    	text = new String(tmp);
    	
    	String grouped[] = new String[500];
    	int maxSize = 500;
    	
    	numBytes = splitLines(text, maxSize, grouped);


        table[0] = new String[numBytes][];
        
        
        for(int i=0;i < numBytes;i++)
        {
            if(grouped[i].length()>0)
            {
            	String id[] = new String[20];
            	maxSize = 20;
            	int idlen = splitOn(grouped[i], maxSize, id, '\t');
            	
                table[0][i] = new String[idlen];
                
                for(int j=0;j < idlen;j++){
                	table[0][i][j] = id[j];
                }
                
            }
        }

        return numBytes;
    }
    
    
	/**
	 * Returns the number of pieces separated by end, writing at most maxSize of them. A trailing
	 * delimiter adds no empty piece: "a\tb\t" gives 2, while "a\t\tb" gives 3 with an empty middle
	 * field; empty text gives 0.
	 */
	public static int splitOn( String text, int maxSize, String[] result, char end)
	{
		int index = 0;
		String remaining= new String( text );
		int tci;
		
		while( 0 < remaining.length() && maxSize > index ){
			if( result[ index ] == null ){
				result[ index ] = new String();
			}
			tci= remaining.indexOf(end);
			if( tci < 0 ){
				result[ index ] = remaining;
				index++;
				break;
			}
			result[ index ] = remaining.substring(0, tci);
			index++;
			remaining = remaining.substring(tci+1, remaining.length() );
		}

		return index;
	}
	
    
	public static int splitTabs( String text, int maxSize, String[] result){
		return splitOn( text, maxSize, result, '\t' );
	}	
    
    
	public static int splitWrapped(String text, int maxSize, String[] result, boolean withLength, int swidth)
	{
		return splitWrappedFull(text,maxSize,result, withLength, swidth, true );
	}
    
	/**
	 * Moves text one character at a time into result[index]. "\r\n" and '\n' start a new entry,
	 * '|' does so only when isSlash is set, and with withLength a character that would make the
	 * entry wider than swidth starts the next entry. If a break would need slot maxSize, it
	 * returns maxSize at once and the rest of the text is dropped.
	 */
	public static int splitWrappedFull(String text, int maxSize, String[] result, boolean withLength, int swidth, boolean isSlash)
	{
		int index = 0;
		String remain=new String(text);
		result[index]= new String();
		char ch= 0;
		
		while( remain.length() > 0){
			if( result[index] == null){
				result[index]= new String();
			}
			
			ch= remain.charAt( 0 );
			remain= remain.substring(1, remain.length() );
			
			// A lone '\r' that is not followed by '\n' falls through and is kept as ordinary text.
			if( ch == '\r' && remain.length() > 0 && remain.charAt( 0 ) == '\n' )
			{
				remain= remain.substring(1, remain.length() );
				if( maxSize > (index+=1) )
				{
					result[index]= new String();
					continue;
				}
				return index;
			}
			
			// && binds tighter than ||, so '\n' breaks whether or not isSlash is set.
			if( ch == '\n' || ch == '|' && isSlash )
			{
				if( maxSize > (index+=1) )
				{
					result[index]= new String();
					continue;
				}
				return index;
			}
			
			if( !withLength ){
				result[index]+=ch;
				continue;
			}
			
			// A character that alone is wider than swidth still opens a fresh entry, where it is
			// appended without a width check.
			if( swidth >= Graphics.measureWithFont( 0, result[ index ] + ch )){
				result[index]+=ch;
				continue;
			}
			if( maxSize > (index+=1) )
			{
				result[ index ] = new String();
				result[ index ] += ch;
				continue;
			}
			return index;
		}
		if( result[ index ] == null ){
			result[ index ]= new String();
		}
		
		// Counts the last entry even when it is empty, so empty text returns 1 and "a\n" returns
		// 2.
		return (index+=1);
	}
    
	/**
	 * Applies a row-major 2x3 affine matrix to point[0..1] in place and sets point[2] to 1, so
	 * point needs three elements; with {2,0,1, 0,2,1}, the point (3,4) becomes (7,9).
	 */
	public static void transformPoint(float[] point, float[] matrix){
		
		float tx= matrix[0] * point[0] + matrix[1] * point[1] + matrix[2];
		float ty= matrix[3] * point[0] + matrix[4] * point[1] + matrix[5];
		
		point[0]= tx;
		point[1]= ty;
		point[2]= 1.0f;	
	}
	
	private static int xorX= 123456789;
	private static int xorY= 362436069;
	private static int xorZ= 521288629;
	private static int xorW= 88675123;
	
}
