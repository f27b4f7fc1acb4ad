/*
 * Keeps a pool of 256 SlotState entries chained from head through each entry's primary index, with
 * -2 ending the chain, plus up to 20 cursors that walk that chain. allocate claims a cursor set to
 * head, findEntry moves it forward and returns matching entities one at a time, and release frees
 * the cursor. clear resets every entry and empties the chain.
 */
package app.roms.battle;

import app.roms.game.GameScene;

public final class HashIndex{

    public SlotState[] entries;
    public int head;
    private boolean[] inUse;
    private int[] chains;

    public HashIndex(){
        entries = new SlotState[256];
        inUse = new boolean[20];
        chains = new int[20];
        for(int i = 0; i < 256; i++){
            entries[i] = new SlotState();
        }
        clear();
    }

    /**
     * Returns the index of the first chained slot whose count and depth equal the key's kind and
     * id, or -2 when the key is null or no slot matches.
     */
    public final int indexOf(Entity key){
    	int rval = -2;
        if(key != null){
        	int it = head;
            while(it != -2){
            	SlotState slot = entries[it];
                if(slot.count == key.kind && slot.depth == key.id){
                	rval = it;
                    break;
                }
                it = slot.primary;
            }
        }
        return rval;
    }

    /**
     * Moves cursor bucket past slots whose count & mask is not positive or whose entity lookup
     * gives null. It stops just after the first entity found, so the next call picks up from
     * there, and it returns null when the chain ends.
     */
    public final Entity findEntry(int bucket, int mask){
    	Entity entity = null;
        while(chains[bucket] != -2){
        	SlotState slot = entries[chains[bucket]];
            if(slot == null){
            	break;
            }
            if((slot.count & mask) <= 0){
                chains[bucket] = slot.primary;
            }else{
                entity = GameScene.findEntity(slot.count, slot.depth);
                if(entity != null){
                    chains[bucket] = slot.primary;
                    break;
                }
                chains[bucket] = slot.primary;
            }
        }
        return entity;
    }

    public final void clear(){
        for(int i = 0; i < 256; i++){
            entries[i].reset();
        }
        head = -2;
    }

    public final void release(int index){
        inUse[index] = false;
    }

    /**
     * Returns -1 when all 20 cursors are already taken.
     */
    public final int allocate(){
    	int rval = -1;
        for(int i = 0; i < 20; i++){
            if(!inUse[i]){
                inUse[i] = true;
                chains[i] = head;
                rval = i;
                break;
            }
        }
        return rval;
    }
}
