/*
 * Holds a static table of item records indexed by item id, filled by loadItems from a decrypted
 * archive entry. Static lookups map ids to record fields, flag tests and derived values. Every
 * lookup goes through getRecord, which returns null for ids outside 1..32766 or never loaded; each
 * accessor then returns its own fallback of -1, 0, false or null. An Item instance is a separate
 * per-copy value: an id plus attack, defense, quality, grade, rank, state, count and four boost
 * pairs. Its name and tier queries call back into the static table.
 */
package app.roms.battle;

import app.config.TowerScratchpad;
import app.roms.game.Game;
import app.roms.io.BinaryBuffer;
import app.roms.scene.JarArchive;
import app.roms.view.GameView;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class Item
{
    /**
     * Indexed directly by item id; getRecord reads only indexes 1..32766, so slot 0 is never
     * returned even if loadItems fills it.
     */
    private static RecordTable[] items = new RecordTable[32767];
    /**
     * Indexed by the record subtype (getSubtype) when labelling grade-1 items; entry 0 is empty,
     * so subtype 0 yields an empty label rather than null.
     */
    private static String[] typeNames = new String[] {
    	"",
    	"短剣", "片手剣", "両手剣", "片手槍", "両手槍", "片手斧", "両手斧",
    	"鈍器", "片手杖", "両手杖", "弓", "カタール", "本", "矢", "爪", "楽器", "鞭"
    };
    
    /**
     * Row 0 is the per-level multiplier for getScaledStat; rows 1 and 2 are the multiplier and
     * level threshold for rollDamage. Each row has one column per mask value 1..4.
     */
    public static final byte[][] statTable = {{2,3,5,7},{3,5,8,14},{7,6,5,4}};
    
    /**
     * Price, weight and level read the record's itemTotal, itemCost and itemGroup fields; unknown
     * ids give -1.
     */
    public static int getPrice(int itemId)
    {
        RecordTable record = getRecord(itemId);
        return record == null ? -1 : record.itemTotal;
    }
    
    public static int getWeight(int itemId)
    {
        RecordTable record = getRecord(itemId);
        return record == null ? -1 : record.itemCost;
    }
    
    public static int getLevel(int itemId)
    {
        RecordTable record = getRecord(itemId);
        return record == null ? -1 : record.itemGroup;
    }
    
    /**
     * Unlike most lookups, this falls back to 0, not -1, for unknown ids.
     */
    public static int getWeaponType(int itemId)
    {
        RecordTable record = getRecord(itemId);
        return record == null ? 0 : record.mapHeight;
    }
    
    public static boolean isRangedWeapon(int itemId)
    {
        RecordTable record = getRecord(itemId);
        return record == null ? false : isRangedWeaponItem(record);
    }
    
    /**
     * Shares the grade-1 and itemWeight bit-8 test with isRangedWeaponItem but requires bit 16
     * clear, so no item is both ranged and throwing.
     */
    public static boolean isThrowingWeapon(int itemId)
    {
        RecordTable record = getRecord(itemId);
        return record == null ? false : 
        	record.itemGrade == 1 && (record.itemWeight & 8) > 0 && (record.itemWeight & 16) == 0;
    }
    
    public static boolean isSpecialConsumable(int itemId)
    {
        RecordTable record = getRecord(itemId);
        return record == null ? false : isSpecialConsumableItem(record);
    }
    
    /**
     * Grade 1 stacks only when its subtype is 14, grade 2 never stacks, grade 3 stacks when
     * findType15Value() is zero or below, and any other grade stacks. For example, a grade-0 item
     * is stackable.
     */
    public static boolean isStackable(int itemId)
    {
        RecordTable record = getRecord(itemId);
        return record == null ? false : 
        	record.itemGrade == 1 ? record.itemSpeed == 14 : 
        	record.itemGrade == 2 ? false : 
        	record.itemGrade != 3 ? true : record.findType15Value() <= 0;
    }
    
    /**
     * Attack, defense and magic read mapDepth, groupCount and itemCount respectively, with -1 for
     * unknown ids.
     */
    public static int getAttack(int itemId)
    {
        RecordTable record = getRecord(itemId);
        return record == null ? -1 : record.mapDepth;
    }
    
    public static int getDefense(int itemId)
    {
        RecordTable record = getRecord(itemId);
        return record == null ? -1 : record.groupCount;
    }
    
    public static int getMagic(int itemId)
    {
        RecordTable record = getRecord(itemId);
        return record == null ? -1 : record.itemCount;
    }
    
    /**
     * Hard-coded id table, independent of loaded records; for example ids 138, 140 and 143 all
     * give 8, and any unlisted id gives 0.
     */
    public static int getEquipSlot(int itemId)
    {
        return itemId == 50 || itemId == 51 || itemId == 286 ? 1 :
        	   itemId == 116 ? 2 :
        	   itemId == 244 ? 3 :
        	   itemId == 235 ? 4 :
        	   itemId == 233 || itemId == 236 ? 5 :
        	   itemId == 53 ? 6 :
        	   itemId == 127 ? 7 :
        	   itemId == 138 || itemId == 140 || itemId == 143 ? 8 :
        	   itemId == 287 ? 9 :
        	   itemId == 292 ? 10 : 0;
    }
    
    /**
     * Starts from records[0] and replaces it with the first entry whose type is 14. When none
     * matches, records[0] is returned, which is null if loadItems read a count of zero or less for
     * it.
     */
    public static int[] getVisualFrames(int itemId)
    {
    	RecordTable r = getRecord(itemId);
    	byte count = r.recordCount;
    	int[] result = r.records[0];
    	
    	for (int i = 0; i < count; i++)
    		if (r.recordTypes[i] == 14)
    		{
    			result = r.records[i];
    			break;
    		}
    	
    	return result;
    }
    
    /**
     * Returns -1 for unknown ids, and 0 for non-grade-1 items, a mask outside 1..4 or a level
     * outside 0..10. Otherwise it returns level times the row-0 multiplier; for example, mask 2 at
     * level 5 gives 5 * 3 = 15.
     */
    public static int getScaledStat(int itemId, int level)
    {
        int result = -1;
        RecordTable record = getRecord(itemId);
        
        if (record == null)
            result = -1;
        else
        {
            result = 0;

            if (record.itemGrade == 1)
            {
            	byte mask = record.itemMask;
            	
            	if (mask > 0 && 4 >= mask && level >= 0 && 10 >= level)
                    result = level * statTable[0][mask - 1];
            }
        }

        return result;
    }
    
    /**
     * When checkFlags is false and the item is grade 1 or 2, returns a fixed text instead of the
     * decoded itemNames bytes. Otherwise returns null if the record or its itemNames is missing.
     */
    public static String getName(int itemId, boolean checkFlags)
    {
        String result = null;
        
        if (!checkFlags && isEquipment(itemId))
            result = "未鑑定のアイテム。|[拡大鏡]を使って鑑定することが出来る。";
        else
        {
            RecordTable record = getRecord(itemId);
            result = record == null ? null : record.itemNames == null ? null :
            	     GameView.decodeSjis(record.itemNames);
        }

        return result;
    }
    
    /**
     * Starts from the decoded tileData bytes. For non-stacking equipment, checkFlags true appends
     * +quality when quality is positive, so quality 3 adds +3. checkFlags false replaces the name
     * with a category label, or with null when none applies.
     */
    public static String getDisplayName(int itemId, boolean checkFlags, int quality)
    {
        String displayName = null;
        RecordTable record = getRecord(itemId);
        
        if (record == null)
            displayName = null;
        else
        {
            displayName = GameView.decodeSjis(record.tileData);
            
            // Masking only applies to equipment that does not stack; everything else keeps its
            // decoded name regardless of checkFlags.
            if (isEquipment(itemId) && !isStackable(itemId))
                if (checkFlags)
                {
                    if (quality > 0)
                    	displayName = displayName + "+" + Integer.toString(quality);
                }
                else
                {
                    displayName = null;

                    if (isEquipment(itemId))
                    {
                        // Grade 1 is labelled by subtype through typeNames; grade 2 by the first
                        // matching bit of the flags field.
                        int catNum = getCategory(itemId);

                        if (catNum == 1)
                        {
                            int typeNum = getSubtype(itemId);

                            if (0 <= typeNum && typeNames.length > typeNum)
                                displayName = typeNames[typeNum];
                        }
                        else
                        {
                            int flags = getFlags(itemId);

                            if (!(flags < -1))
                            {
                                // Bits are tested in a fixed order and the first set one wins:
                                // flags 17 has bits 1 and 16 set and gets the bit-1 label. 768
                                // matches either bit 256 or bit 512.
                                if ((flags & 1) > 0)
                                    displayName = "兜";
                                else if ((flags & 16) > 0)
                                    displayName = "盾";
                                else if ((flags & 32) > 0)
                                    displayName = "肩にかけるもの";
                                else if ((flags & 64) > 0)
                                    displayName = "鎧";
                                else if ((flags & 128) > 0)
                                    displayName = "靴";
                                else if ((flags & 768) > 0)
                                    displayName = "装飾品";
                            }
                        }
                    }
                }
        }

        return displayName;
    }
    
    /**
     * Only this method stores records, so every lookup returns its fallback until it has run. Any
     * exception stops loading silently, keeping the records already stored.
     */
    public static void loadItems()
    {
		try
		{
			TowerScratchpad data = TowerScratchpad.getInstance();
			DataInputStream is = data.openPage(508756);

			if (is != null)
			{
				// Allocates the size reported by available() and fills it with a single read
				// before decryption.
				byte[] tbuff = new byte[is.available()];
				is.read(tbuff);
				
				byte[] buff = GameView.decryptData(tbuff);
				
				BinaryBuffer buffer = BinaryBuffer.wrapBytes(buff, buff.length);
				JarArchive arc = JarArchive.parse(buffer);
				buffer.clear();
				data.closePage(is);
				
				BinaryBuffer buffer2 = arc.findEntry("ItemDB.bin");
				ByteArrayInputStream arrayis = new ByteArrayInputStream(buffer2.getData());
				DataInputStream data2 = new DataInputStream(arrayis);
				buffer2.clear(); arc.close();
			
	            // header: magic number followed by format version 6
	            int magic = data2.readInt();
	            int version = data2.readInt();
	            
	            // A wrong header returns before any record is stored.
	            if (magic != 1230259533 || version != 6)
	            	return;
	            
	            int itemCount = data2.readInt();
	            int itemId;
	            
	            for (int i = 0; i < itemCount; ++i)
	            {
	                // Each record starts with its id, which is copied into mapWidth; a later
	                // record with the same id replaces the earlier one in the table.
	                itemId = data2.readShort();
	                RecordTable record = items[itemId] = new RecordTable();
	                record.mapWidth = (short) itemId;
	                // Length-prefixed byte fields: a count of zero or less leaves the array null.
	                int byteCount = (int) data2.readShort();
	                
	                if (byteCount > 0)
	                {
	                    record.tileData = new byte[byteCount];
	                    data2.read(record.tileData, 0, byteCount);
	                }
	                
	                // Fixed-width fields follow in file order; the getters expose them under other
	                // names, e.g. itemWeight through getFlags and itemSpeed through getSubtype.
	                record.itemGrade = data2.readByte();
	                record.mapHeight = data2.readShort();
	                record.mapDepth = data2.readInt();
	                record.groupCount = data2.readInt();
	                record.itemCount = data2.readInt();
	                record.itemFlags = data2.readByte();
	                record.itemKind = data2.readShort();
	                record.itemLevel = data2.readByte();
	                record.itemValue = data2.readShort();
	                record.itemTier = data2.readByte();
	                record.itemSlot = data2.readByte();
	                record.itemRank = data2.readByte();
	                record.itemGroup = data2.readByte();
	                record.itemCost = data2.readInt();
	                record.itemWeight = data2.readShort();
	                record.itemMask = data2.readByte();
	                record.itemSpeed = data2.readByte();
	                record.itemRange = data2.readByte();
	                record.itemPower = data2.readByte();
	                record.itemTotal = data2.readInt();
	                byteCount = (int) data2.readShort();
	                
	                if (byteCount > 0)
	                {
	                    record.itemNames = new byte[byteCount];
	                    data2.read(record.itemNames, 0, byteCount);
	                }
	                
	                // Sub-records are stored as parallel arrays read in three passes: all types,
	                // then all int counts, then the int lists. An entry whose count is zero or
	                // less keeps a null list.
	                record.recordCount = data2.readByte();
	                
	                if (record.recordCount > 0)
	                {
	                    record.recordTypes = new short[record.recordCount];
	                    
	                    for (int j = 0; j < record.recordCount; ++j)
	                    	record.recordTypes[j] = data2.readShort();
	                    
	                    record.recordKinds = new byte[record.recordCount];

	                    for (int j = 0; j < record.recordCount; ++j)
	                    	record.recordKinds[j] = data2.readByte();
	                    
	                    record.records = new int[record.recordCount][];

	                    for (int j = 0; j < record.recordCount; ++j)
	                    {
	                        int intCount = record.recordKinds[j];
	                        
	                        if (intCount > 0)
	                        {
	                            record.records[j] = new int[intCount];
	
	                            for (int k = 0; k < intCount; ++k)
	                            	record.records[j][k] = data2.readInt();
	                        }
	                    }
	                }
	            }
	            
	            data2.close();
	            arrayis.close();
			}
		}
		catch (Exception e) {}
    }
    
    /**
     * Valid ids are 1..32766, which fits the 32767-slot table with id 0 excluded.
     */
    public static boolean isInvalidId(int itemId)
    {
        return itemId <= 0 || 32767 <= itemId;
    }
    
    /**
     * Grade 1 with both bits 8 and 16 of itemWeight set: itemWeight 24 qualifies, 8 alone does
     * not.
     */
    public static boolean isRangedWeaponItem(RecordTable record)
    {
        return (record.itemGrade == 1) && (record.itemWeight & 8) > 0 && (record.itemWeight & 16) > 0;
    }
    
    /**
     * For grade-1 items with mask 1..4 and level 0..10, the base is (level - row-2 threshold) *
     * row-1 multiplier, clamped at 0; a positive base gives a uniform roll in 1..base. Example:
     * mask 3, level 10 gives (10 - 5) * 8 = 40, roll 1..40. Mask 1 at level 5 gives 5 - 7 < 0, so
     * 0.
     */
    public static int rollDamage(int itemId, int level)
    {
    	int result = -1;
        RecordTable record = getRecord(itemId);
        
        if (record == null)
            result = -1;
        else
        {
            result = 0;

            if (record.itemGrade == 1)
            {
            	byte mask = record.itemMask;
            	
            	if (mask > 0 && 4 >= mask && level >= 0 && 10 >= level)
                {
                    byte div = statTable[1][mask - 1];
                    int stat = statTable[2][mask - 1];
                    int calc = level - stat;
                    result = calc < 0 ? 0 : calc * div;

                    if (result <= 0)
                        result = 0;
                    else
                        result = Game.random.nextInt(result) + 1;
                }
            }
        }

        return result;
    }
    
    public static RecordTable getRecord(int itemId)
    {
        return isInvalidId(itemId) ? null : items[itemId];
    }
    
    /**
     * Grade 2 with both bits 256 and 512 of itemWeight set.
     */
    public static boolean isSpecialConsumableItem(RecordTable record)
    {
        return (record.itemGrade == 2) && (record.itemWeight & 256) > 0 && (record.itemWeight & 512) > 0;
    }
    
    /**
     * Scans every id below 32767 through getCategory; passing -1 always counts 0, because unknown
     * ids are skipped rather than matched.
     */
    public static int countItems(int category)
    {
        int count = 0;

        for (int itemId = 0; itemId < 32767; ++itemId)
        {
            int itemCategory = getCategory(itemId);
            if (itemCategory == -1 || itemCategory != category)
                continue;
            ++count;
        }

        return count;
    }
    
    public static int getCategory(int itemId)
    {
        RecordTable record = getRecord(itemId);
        return record == null ? -1 : record.itemGrade;
    }
    
    /**
     * Grades 1 and 2 count as equipment; unknown ids (category -1) do not.
     */
    public static boolean isEquipment(int itemId)
    {
        int category = getCategory(itemId);
        return category < 0 ? false : category == 1 || category == 2;
    }
    
    public static int getIconIndex(int itemId)
    {
        RecordTable record = getRecord(itemId);
        return record == null ? -1 : record.itemKind;
    }
    
    public static int getSpriteIndex(int itemId)
    {
        RecordTable record = getRecord(itemId);
        return record == null ? -1 : record.itemValue;
    }
    
    public static int getModelSlot(int itemId)
    {
        RecordTable record = getRecord(itemId);
        return record == null ? -1 : record.itemTier;
    }
    
    public static int getAttributeValue(int itemId)
    {
        RecordTable record = getRecord(itemId);
        return record == null ? -1 : record.sumType10Values(11);
    }
    
    public static int getTier(int itemId)
    {
        RecordTable record = getRecord(itemId);
        return record == null ? -1 : record.itemLevel;
    }
    
    /**
     * This and the following flag tests each read one bit of itemFlags (1, 2, 4, 8, 16, 32, 64,
     * 128) and return false for unknown ids.
     */
    public static boolean isDroppable(int itemId)
    {
        RecordTable record = getRecord(itemId);
        return record == null ? false : (record.itemFlags & 2) > 0;
    }
    
    public static boolean isUnique(int itemId)
    {
        RecordTable record = getRecord(itemId);
        return record == null ? false : (record.itemFlags & 4) > 0;
    }
    
    public static boolean isQuestItem(int itemId)
    {
        RecordTable record = getRecord(itemId);
        return record == null ? false : (record.itemFlags & 1) > 0;
    }
    
    public static boolean isSellable(int itemId)
    {
        RecordTable record = getRecord(itemId);
        return record == null ? false : (record.itemFlags & 8) > 0;
    }
    
    public static boolean isBound(int itemId)
    {
        RecordTable record = getRecord(itemId);
        return record == null ? false : (record.itemFlags & 16) > 0;
    }
    
    public static boolean isHidden(int itemId)
    {
        RecordTable record = getRecord(itemId);
        return record == null ? false : (record.itemFlags & 32) > 0;
    }
    
    public static boolean isNoStore(int itemId)
    {
        RecordTable record = getRecord(itemId);
        return record == null ? false : (record.itemFlags & 64) > 0;
    }
    
    public static boolean isLocked(int itemId)
    {
        RecordTable record = getRecord(itemId);
        return record == null ? false : (record.itemFlags & 128) > 0;
    }
    
    /**
     * Passes checkFlags true with quality 0, so equipment keeps its decoded tileData name with no
     * suffix.
     */
    public static String getDescription(int itemId)
    {
        return getDisplayName(itemId, true, 0);
    }
    
    /**
     * Passes checkFlags true, so the itemNames text is returned even for equipment.
     */
    public static String getFullName(int itemId)
    {
        return getName(itemId, true);
    }
    
    public static int getMaxStack(int itemId)
    {
        RecordTable record = getRecord(itemId);
        return record == null ? -1 : record.itemRank;
    }
    
    /**
     * Same label selection as the masked branch of getDisplayName, but applied to all equipment
     * regardless of stacking, with different labels for bits 32 and 768. Non-equipment gives null.
     */
    public static String getCategoryLabel(int itemId)
    {
        String result = null;
        int catNum = getCategory(itemId);

        if (!isEquipment(itemId))
            return null;
        else if (catNum == 1)
        {
            int typeNum = getSubtype(itemId);
            return typeNum < 0 || typeNames.length <= typeNum ? null : typeNames[typeNum];
        }
        else
        {
            int flags = getFlags(itemId);
            if (flags < -1)
                result = null;
            else
            {
                result = null;
                if ((flags & 1) > 0)
                    result = "兜";
                else if ((flags & 16) > 0)
                    result = "盾";
                else if ((flags & 32) > 0)
                    result = "肩";
                else if ((flags & 64) > 0)
                    result = "鎧";
                else if ((flags & 128) > 0)
                    result = "靴";
                else if ((flags & 768) > 0)
                    result = "ｱｸｾｻﾘ";
            }

        }

        return result;
    }
    
    public static int getFlags(int itemId)
    {
        RecordTable record = getRecord(itemId);
        return record == null ? -1 : record.itemWeight;
    }
    
    /**
     * Only grade-1 items report itemMask; all others and unknown ids give 0.
     */
    public static int getRange(int itemId)
    {
        if (getCategory(itemId) != 1)
            return 0;

        RecordTable record = getRecord(itemId);
        return record == null ? 0 : record.itemMask;
    }
    
    public static int getSubtype(int itemId)
    {
        RecordTable record = getRecord(itemId);
        return record == null ? -1 : record.itemSpeed;
    }
    
    public static int getSortKey(int itemId)
    {
        // Category first, then subtype, then id; unknown ids sort last.
        RecordTable record = getRecord(itemId);
        // Grade goes in the top byte, subtype in bits 16..23 and the id below; ids never exceed
        // 32766, so they fit in the low 16 bits. Example: grade 1, subtype 3, id 100 gives
        // 16777216 + 196608 + 100 = 16973924.
        return record == null ? Integer.MAX_VALUE : (record.itemGrade << 24) | ((record.itemSpeed & 0xFF) << 16) | itemId;
    }
    
    /**
     * Grade 0 only; unknown ids have category -1 and so are not consumable.
     */
    public static boolean isConsumable(int itemId)
    {
        return getCategory(itemId) == 0;
    }
    
    public static int getSlotType(int itemId)
    {
        RecordTable record = getRecord(itemId);
        return record == null ? -1 : record.itemRange;
    }
    
    /**
     * Per-copy state, independent of the shared record table. The int setters narrow values to
     * short or byte, so setQuality(300) stores 44.
     */
    private int itemId;
    private short attack;
    private short defense;
    private byte equipped;
    private byte quality;
    private byte grade;
    private byte rank;
    private byte state;
    private short count;
    /**
     * Four parallel boost slots: boosts holds an id and boostValues its value at the same index.
     */
    private short[] boosts = new short[4];
    private short[] boostValues = new short[4];

    public final void setItemId(int id)
    {
        itemId = id;
    }
    
    public final void setAttack(int value)
    {
        attack = (short)value;
    }
    
    public final void setDefense(int value)
    {
        defense = (short)value;
    }
    
    public final void setEquipped(int value)
    {
        equipped = (byte)value;
    }
    
    public final void setQuality(int value)
    {
        quality = (byte)value;
    }
    
    public final void setGrade(int value)
    {
        grade = (byte)value;
    }
    
    public final void setRank(int value)
    {
        rank = (byte)value;
    }
    
    public final void setState(int value)
    {
        state = (byte)value;
    }
    
    /**
     * ORs bits into state; bit 1 is read by isBroken and bit 2 by hasStateBitTwo.
     */
    public final void addState(int value)
    {
        state = (byte)(state | value);
    }
    
    /**
     * No range check: indexes outside 0..3 throw, unlike getBoostOrZero.
     */
    public final short getBoost(int index)
    {
        return boosts[index];
    }
    
    public final short getBoostValue(int index)
    {
        return boostValues[index];
    }
    
    public final void setCount(int value)
    {
        count = (short)value;
    }
    
    public final int getBoostOrZero(int index)
    {
        return index < 0 || 4 <= index ? 0 : boosts[index];
    }
    
    /**
     * Also unchecked; both arrays are written at the same index, so each pair stays aligned.
     */
    public final void setBoost(int index, int id, int value)
    {
        boosts[index] = (short)id;
        boostValues[index] = (short)value;
    }
    
    /**
     * Copies array contents element by element, so the two items keep separate boost arrays.
     */
    public final void copyFrom(Item other)
    {
        itemId = other.itemId;
        attack = other.attack;
        defense = other.defense;
        equipped = other.equipped;
        quality = other.quality;
        grade = other.grade;
        rank = other.rank;
        state = other.state;

        for (int i = 0; i < 4; ++i)
        {
            boosts[i] = other.boosts[i];
            boostValues[i] = other.boostValues[i];
        }

        count = other.count;
    }
    
    /**
     * Zeroes every field, including the boost slots; itemId 0 is outside the valid range, so
     * lookups on a reset item return their fallbacks.
     */
    public final void reset()
    {
        itemId = 0;
        attack = 0;
        defense = 0;
        equipped = 0;
        quality = 0;
        grade = 0;
        rank = 0;
        state = 0;

        for (int i = 0; i < 4; ++i)
            boosts[i] = 0;

        for (int i = 0; i < 4; ++i)
            boostValues[i] = 0;

        count = 0;
    }
    
    public final int getItemId()
    {
        return itemId;
    }
    
    public final short getAttackValue()
    {
        return attack;
    }
    
    public final short getDefenseValue()
    {
        return defense;
    }
    
    public final boolean canUse()
    {
        // Items with a nonzero equipped value are always usable; otherwise it is usable unless it
        // is equipment that does not stack.
        return equipped == 0 ? !isEquipment(itemId) || isStackable(itemId) : true;
    }
    
    /**
     * canUse selects the naming rule: a usable item passes checkFlags true and gets its +quality
     * suffix, while unusable equipment gets a category label.
     */
    public final String getDisplayNameInstance()
    {
        return getDisplayName(itemId, canUse(), quality);
    }
    
    /**
     * Same rule through getName: unusable equipment gets the fixed text instead of itemNames.
     */
    public final String getNameWithoutFlags()
    {
        return getName(itemId, canUse());
    }
    
    public final byte getQuality()
    {
        return quality;
    }
    
    public final byte getGrade()
    {
        return grade;
    }
    
    public final byte getRank()
    {
        return rank;
    }
    
    public final boolean isBroken()
    {
        return (state & 1) > 0;
    }
    
    public final boolean hasStateBitTwo()
    {
        return (state & 2) > 0;
    }
    
    public final short getCount()
    {
        return count;
    }
    
    /**
     * Reads the table's value (record mapDepth), not this copy's attack field, which getAttackStat
     * returns.
     */
    public final int getPower()
    {
        return getAttack(itemId);
    }
    
    public final int getAttackStat()
    {
        return attack;
    }
    
    /**
     * A positive per-copy rank overrides the record's itemLevel, so rank 4 over level 2 gives 4.
     * An unknown id gives 0 even when rank is set.
     */
    public final int getTierValue()
    {
        RecordTable record = getRecord(itemId);
        byte val = record == null ? 0 : record.itemLevel;

        if (record != null && rank > 0)
            val = rank;

        return val;
    }
}
