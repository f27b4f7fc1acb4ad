/*
 * Indexes a binary resource blob. load checks a magic int and a version of 1 or 2, then reads an
 * entry count followed by each entry's id, its name (version 2 only), and its offset and length,
 * and keeps the input bytes as the blob. getById and getByName scan the entries in order and wrap
 * the matching byte range in a new buffer.
 */
package app.roms.battle;

import app.roms.io.BinaryBuffer;

public final class DataTable {
   private byte[] data;
   private int count;
   private int[] ids;
   private String[] names;
   private int[] offsets;
   private int[] lengths;

   /**
    * Returns the first entry with that id; it returns null when none matches or when nothing is
    * loaded (count 0).
    */
   public final BinaryBuffer getById(int id) {
      for (int i = 0; i < this.count; i++) {
         if (this.ids[i] == id) {
            return BinaryBuffer.wrapRange(this.data, this.offsets[i], this.lengths[i]);
         }
      }

      return null;
   }

   /**
    * Matches names exactly through compareTo; names are filled in only for version-2 tables.
    */
   public final BinaryBuffer getByName(String name) {
      for (int i = 0; i < this.count; i++) {
         if (this.names[i].compareTo(name) == 0) {
            return BinaryBuffer.wrapRange(this.data, this.offsets[i], this.lengths[i]);
         }
      }

      return null;
   }

   /**
    * After this, lookups find no entries because count is 0.
    */
   public final void clear() {
      this.data = null;
      this.count = 0;
      this.ids = null;
      this.offsets = null;
      this.lengths = null;
   }

   public final boolean load(byte[] bytes) {
      boolean result;
      if (bytes == null) {
         result = false;
      } else {
         BinaryBuffer buffer = BinaryBuffer.wrapBytes(bytes, bytes.length);
         if (buffer.readInt() != 1112362819) {
            buffer.clear();
            result = false;
         } else {
            int version = buffer.readInt();
            if (version != 2 && version != 1) {
               buffer.clear();
               result = false;
            } else {
               this.count = buffer.readInt();
               // A table with zero or a negative number of entries counts as a failed load.
               if (this.count <= 0) {
                  buffer.clear();
                  result = false;
               } else {
                  this.ids = new int[this.count];
                  this.names = new String[this.count];
                  this.offsets = new int[this.count];
                  this.lengths = new int[this.count];

                  for (int i = 0; i < this.count; i++) {
                     this.ids[i] = buffer.readInt();
                     // entry names are only stored from version 2 on
                     if (1 < version) {
                        short nameLength = buffer.readShort();
                        byte[] nameBytes = new byte[nameLength];

                        for (int j = 0; j < nameLength; j++) {
                           nameBytes[j] = buffer.readByte();
                        }

                        // new String(bytes) decodes with the platform's default charset.
                        this.names[i] = new String(nameBytes);
                     }

                     this.offsets[i] = buffer.readInt();
                     this.lengths[i] = buffer.readInt();
                  }

                  // Offsets refer to positions in the whole input array, so that array itself is
                  // kept and later changes to it show through lookups.
                  this.data = bytes;
                  buffer.clear();
                  result = true;
               }
            }
         }
      }

      return result;
   }
}
