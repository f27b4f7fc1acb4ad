/*
 * Holds typed records: record i has a type in recordTypes, a kind in recordKinds and its values in
 * records[i], and only the first recordCount are used. Each query scans in order, pairs a type
 * with one kind, and returns the first match, a sum or maximum of a column, or a count of matches
 * copied into the shared scratch buffer. In every pairing the kind is one more than the highest
 * column that the methods read for that type. The caller must fill these arrays before querying.
 */
package app.roms.battle;

import java.lang.reflect.Array;

public final class RecordTable{
    public byte itemGroup, itemSlot, itemTier, itemLevel, itemRank, itemMask, itemSpeed, itemRange, itemPower;
    public short mapWidth, mapHeight, itemKind, itemValue, itemWeight;
    public int mapDepth, groupCount, itemCount, itemCost, itemTotal;
    public int[][] records;
    public byte itemFlags, itemGrade, recordCount;
    public short[] recordTypes;
    public byte[] recordKinds, tileData, itemNames;
    /**
     * Static, so it is shared by every instance and overwritten by each collect call. It has 20
     * rows of 5 columns, so results must be read before the next collect call.
     */
    public static int[][] scratch = (int[][]) Array.newInstance(int.class, new int[] {20, 5});
    
    public RecordTable(){}

    /**
     * Returns column 0 of the first type-15, kind-1 record, or 0 when there is none, which looks
     * the same as a stored 0.
     */
    public final int findType15Value(){
    	int rval = 0;
        for(int i = 0; i < recordCount; i++){
            if(recordTypes[i] == 15 && recordKinds[i] == 1){
                rval = records[i][0];
                break;
            }
        }
        return rval;
    }

    /**
     * Adds column 1 of each type-10 record whose column 0 equals target; records (5,3) and (5,4)
     * give 7 for target 5. The int sum wraps around on overflow.
     */
    public final int sumType10Values(int target){
        int sum = 0;
        for(int i = 0; i < recordCount; i++){
            if(recordTypes[i] == 10 && recordKinds[i] == 2 && records[i][0] == target){
                sum += records[i][1];
            }
        }
        return sum;
    }

    /**
     * Column 0 must equal key1 and column 1 must equal key2, and column 2 is summed; the result is
     * 0 when nothing matches.
     */
    public final int sumType11Values(int key1, int key2){
        int sum = 0;
        for(int j = 0; j < recordCount; j++){
            if(recordTypes[j] == 11 && recordKinds[j] == 3 && records[j][0] == key1 && 
            		records[j][1] == key2){
                sum += records[j][2];
            }
        }
        return sum;
    }

    public final int findType1Value(){
    	int rval = 0;
        for(int i = 0; i < recordCount; i++){
            if(recordTypes[i] == 1 && recordKinds[i] == 2){
                rval = records[i][0];
                break;
            }
        }
        return rval;
    }

    /**
     * Starts from Integer.MIN_VALUE and returns that value when nothing matches; hasType10Record
     * tells that case apart from a stored minimum.
     */
    public final int maxType10Value(int key){
        int max = 0x80000000;
        for(int i = 0; i < recordCount; i++){
            if(recordTypes[i] == 10 && recordKinds[i] == 2 && 
            		records[i][0] == key && max < records[i][1]){
                max = records[i][1];
            }
        }
        return max;
    }

    /**
     * Reads the same record as findType1Value but returns column 1.
     */
    public final int findType1Second(){
    	int rval = 0;
        for(int i = 0; i < recordCount; i++){
            if(recordTypes[i] == 1 && recordKinds[i] == 2){
                rval = records[i][1];
                break;
            }
        }
        return rval;
    }

    public final boolean hasType10Record(int key){
    	boolean match = false;
        for(int i = 0; i < recordCount; i++){
            if(recordTypes[i] == 10 && recordKinds[i] == 2 && records[i][0] == key){
            	match = true;
            	break;
            }
        }
        return match;
    }

    public final int findType2Value(){
    	int rval = 0;
        for(int i = 0; i < recordCount; i++){
            if(recordTypes[i] == 2 && recordKinds[i] == 2){
                rval = records[i][0];
                break;
            }
        }
        return rval;
    }

    /**
     * Column 0 is fixed at 63, so this is the largest column 2 among type-11 records keyed (63,
     * key), or Integer.MIN_VALUE when there are none.
     */
    public final int maxType11ValueForId63(int key){
        int max = 0x80000000;
        for(int i = 0; i < recordCount; i++){
            if(recordTypes[i] == 11 && recordKinds[i] == 3 && records[i][0] == 63 && 
            		records[i][1] == key && max < records[i][2]){
                max = records[i][2];
            }
        }
        return max;
    }

    public final int findType2Second(){
    	int rval = 0;
        for(int i = 0; i < recordCount; i++){
            if(recordTypes[i] == 2 && recordKinds[i] == 2){
                rval = records[i][1];
                break;
            }
        }
        return rval;
    }

    /**
     * Copies columns 1 and 2 of matching records into scratch rows 0..k-1 and returns k, stopping
     * at 20 matches. The other columns of those rows keep values left over from earlier calls.
     */
    public final int collectType11(int key){
        int k = 0;
        for(int i = 0; i < recordCount; i++){
            if(recordTypes[i] != 11 || recordKinds[i] != 3 || records[i][0] != key){
                continue;
            }
            if(20 <= k){
                break;
            }
            scratch[k][0] = records[i][1];
            scratch[k][1] = records[i][2];
            k++;
        }
        return k;
    }

    /**
     * Works the same way for type 12 with kind 4, copying three columns for each match.
     */
    public final int collectType12(int key){
        int i = 0;
        for(int j = 0; j < recordCount; j++){
            if(recordTypes[j] != 12 || recordKinds[j] != 4 || records[j][0] != key){
                continue;
            }
            if(20 <= i){
                break;
            }
            scratch[i][0] = records[j][1];
            scratch[i][1] = records[j][2];
            scratch[i][2] = records[j][3];
            i++;
        }
        return i;
    }

    /**
     * Works the same way for type 13 with kind 5, copying four columns.
     */
    public final int collectType13(int key){
        int i = 0;
        for(int j = 0; j < recordCount; j++){
            if(recordTypes[j] != 13 || recordKinds[j] != 5 || records[j][0] != key){
                continue;
            }
            if(20 <= i){
                break;
            }
            scratch[i][0] = records[j][1];
            scratch[i][1] = records[j][2];
            scratch[i][2] = records[j][3];
            scratch[i][3] = records[j][4];
            i++;
        }
        return i;
    }

    /**
     * Works the same way for type 20 with kind 6, filling all five scratch columns.
     */
    public final int collectType20(int key){
        int i = 0;
        for(int j = 0; j < recordCount; j++){
            if(recordTypes[j] != 20 || recordKinds[j] != 6 || records[j][0] != key){
                continue;
            }
            if(20 <= i){
                break;
            }
            scratch[i][0] = records[j][1];
            scratch[i][1] = records[j][2];
            scratch[i][2] = records[j][3];
            scratch[i][3] = records[j][4];
            scratch[i][4] = records[j][5];
            i++;
        }
        return i;
    }
}
