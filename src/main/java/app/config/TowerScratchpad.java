/*
 * Keeps a cache of byte pages inside a fixed-size region of one body file, reached through
 * GameView and described by a config table. load reads the table and resets the body file when the
 * header file's stored version is older than the configured one. It then prepares the shared slot
 * arrays, and it must succeed before pages are stored or read. storePages appends records and page
 * bytes, evicting the oldest records by store time and compacting when space or record slots run
 * short; invalidatePages disables records by id and version; openPage and closePage hand out one
 * page at a time as a stream. Every write reads the whole file, patches a byte range and saves it
 * back, and only the first tower region is ever used.
 */
package app.config;

import app.roms.view.GameView;
import app.roms.io.BinaryBuffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The region starts with an 8-byte header (record count, then bytes used in the data area), then
 * room for the configured number of 22-byte records, then the data area. In a record, the Options
 * fields offset, length, limit, capacity and index hold the page id, store time, version, data
 * offset and data length.
 */
public final class TowerScratchpad {
   private static final TowerScratchpad instance = new TowerScratchpad();
   /**
    * Shared by all calls; compact fills it with the record position each live record came from.
    */
   private static int[] slotSourceIndex = new int[128];
   /**
    * Copies of the live records used by compact; load fills all 128 entries with Options objects.
    */
   private static Options[] towerSlots = new Options[128];
   /**
    * Record copies read by storePages, sized for 128 records.
    */
   private static Options[] scratchSlots = new Options[128];
   /**
    * Record positions ordered by store time during eviction in storePages.
    */
   private static int[] sortOrder = new int[128];
   /**
    * Configured version; checkVersion compares the header file's first int against it.
    */
   private int assignVersion;
   private int towerCount;
   /**
    * File id and size of the header file that holds the stored version.
    */
   private int headerFileId;
   private int headerSize;
   /**
    * File id of the body file holding every tower region, and the byte count that checkVersion
    * zeroes and compact snapshots.
    */
   private int bodyFileId;
   private int bodySize;
   /**
    * The single page stream handed out by openPage; streamOpen blocks a second openPage until
    * closePage is called with this stream.
    */
   private DataInputStream currentStream;
   private boolean streamOpen;
   /**
    * Start offset of each tower in the body file, computed by load as the running sum of tower
    * sizes.
    */
   private int[] towerOffsets = new int[10];
   /**
    * First column of each TOWER row; for tower 0 it is used as the number of 22-byte record slots.
    */
   private int[] towerIds = new int[10];
   /**
    * Second column of each TOWER row: the region size in bytes.
    */
   private int[] towerSizes = new int[10];
   /**
    * Receives the record found by openPage; reused across calls.
    */
   private Options lookupSlot = new Options();

   private TowerScratchpad() {
   }

   public static TowerScratchpad getInstance() {
      return instance;
   }

   // Writes one 22-byte slot record.
   private static void writeSlot(DataOutputStream out, Options s) throws IOException {
      // Field order must match every reader here: flag, five ints, then one byte, giving 1 + 20 +
      // 1 = 22 bytes.
      out.writeBoolean(s.enabled);
      out.writeInt(s.offset);
      out.writeInt(s.length);
      out.writeInt(s.limit);
      out.writeInt(s.capacity);
      out.writeInt(s.index);
      out.writeByte(s.kind);
   }

   /**
    * Appends position records after the first bodyPos records and their page bytes after the first
    * dataOffset data bytes, then updates the header. Returns false when the records would exceed
    * the slot count, the bytes exceed the free data area, or any file step throws. cache[i] must
    * hold at least slots[i].index bytes.
    */
   private boolean writeSlots(int position, Options[] slots, byte[][] cache, int bodyPos, int dataOffset) {
      if (this.towerCount <= 0) {
         return false;
      } else {
         int towerStart = this.towerOffsets[0];
         int towerMaxSize = this.towerSizes[0];
         int towerSystemMax = this.towerIds[0];
         // bodyPos + position is the record count after the append.
         if (towerSystemMax < bodyPos + position) {
            return false;
         } else {
            // Example: 10 slots give a 228-byte header and record area; with a 1000-byte region
            // and 300 bytes used, 472 bytes are free.
            int freeBytes = towerMaxSize - (towerSystemMax * 22 + 8 + dataOffset);
            int needBytes = 0;

            for (int i = 0; i < position; i++) {
               needBytes += slots[i].index;
            }

            if (freeBytes < needBytes) {
               return false;
            }

            int valOffset = dataOffset;

            try {
               int fileId = this.bodyFileId;
               // The data area begins after the 8-byte header and all record slots, so new bytes
               // go at the area start plus the bytes already used.
               int startPos = towerSystemMax * 22 + 8 + towerStart + dataOffset;
               ByteArrayOutputStream dataBaos = new ByteArrayOutputStream(freeBytes);
               DataOutputStream dataOut = new DataOutputStream(dataBaos);

               for (int i = 0; i < position; i++) {
                  dataOut.write(cache[i], 0, slots[i].index);
                  // capacity becomes the page's offset within the data area; with dataOffset 300
                  // and sizes 40 and 60, the offsets are 300 and 340 and valOffset ends at 400.
                  slots[i].capacity = valOffset;
                  valOffset += slots[i].index;
               }

               dataOut.close();
               byte[] filePayload = GameView.readFile("scratchpad/" + fileId, false);
               BinaryBuffer binBuf = BinaryBuffer.wrapBytes(filePayload, filePayload.length);
               binBuf.skip(startPos);
               binBuf.writeBytes(dataBaos.toByteArray(), dataBaos.size());
               GameView.saveFile("scratchpad/" + fileId, binBuf.getData(), false);
               binBuf.clear();
            } catch (Exception e) {
               return false;
            }

            try {
               int fileId = this.bodyFileId;
               // Record bodyPos sits 8 + bodyPos * 22 bytes into the region.
               int startPos = towerStart + 8 + bodyPos * 22;
               ByteArrayOutputStream dataBaos = new ByteArrayOutputStream(position * 22);
               DataOutputStream dataOut = new DataOutputStream(dataBaos);

               for (int i = 0; i < position; i++) {
                  writeSlot(dataOut, slots[i]);
               }

               dataOut.close();
               byte[] filePayload = GameView.readFile("scratchpad/" + fileId, false);
               BinaryBuffer binBuf = BinaryBuffer.wrapBytes(filePayload, filePayload.length);
               binBuf.skip(startPos);
               binBuf.writeBytes(dataBaos.toByteArray(), dataBaos.size());
               GameView.saveFile("scratchpad/" + fileId, binBuf.getData(), false);
               binBuf.clear();
               fileId = this.bodyFileId;
               ByteArrayOutputStream dataBaos2 = new ByteArrayOutputStream(8);
               DataOutputStream dataOut2 = new DataOutputStream(dataBaos2);
               // The header is written last, so the new count and used size are saved only after
               // the data and records were saved.
               dataOut2.writeInt(bodyPos + position);
               dataOut2.writeInt(valOffset);
               dataOut2.close();
               byte[] filePayload2 = GameView.readFile("scratchpad/" + fileId, false);
               BinaryBuffer binBuf2 = BinaryBuffer.wrapBytes(filePayload2, filePayload2.length);
               binBuf2.skip(towerStart);
               binBuf2.writeBytes(dataBaos2.toByteArray(), dataBaos2.size());
               GameView.saveFile("scratchpad/" + fileId, binBuf2.getData(), false);
               binBuf2.clear();
               return true;
            } catch (Exception e) {
               return false;
            }
         }
      }
   }

   /**
    * Reads key rows from the table; rows with other keys or a null first cell are ignored, and a
    * repeated key overwrites the earlier value. A TOWER row beyond the tenth makes it return
    * false, and a non-numeric cell throws NumberFormatException to the caller. Returns true only
    * when all three cache keys and at least one TOWER row were seen.
    */
   private boolean parseConfig(InputStream in) throws IOException {
      String[][][] out = new String[1][][];
      int n = Utils.readTable(in, out);
      String[][] data = out[0];
      // Reset so a repeated load counts towers afresh.
      this.towerCount = 0;
      boolean bFoundAssignVer = false;
      boolean bFoundCacheVer = false;
      boolean bFoundCacheBody = false;

      for (int i = 0; i < n; i++) {
         if (data[i] != null && data[i][0] != null) {
            if (data[i][0].compareTo("TOWER_ASSIGN_VER") == 0) {
               this.assignVersion = Integer.parseInt(data[i][1]);
               bFoundAssignVer = true;
            } else if (data[i][0].compareTo("SP_CACHE_VER") == 0) {
               this.headerFileId = Integer.parseInt(data[i][1]);
               this.headerSize = Integer.parseInt(data[i][2]);
               bFoundCacheVer = true;
            } else if (data[i][0].compareTo("SP_CACHE_BODY") == 0) {
               this.bodyFileId = Integer.parseInt(data[i][1]);
               this.bodySize = Integer.parseInt(data[i][2]);
               bFoundCacheBody = true;
            } else if (data[i][0].compareTo("TOWER") == 0) {
               if (10 <= this.towerCount) {
                  return false;
               }

               this.towerIds[this.towerCount] = Integer.parseInt(data[i][1]);
               this.towerSizes[this.towerCount] = Integer.parseInt(data[i][2]);
               this.towerCount++;
            }
         }
      }

      return bFoundAssignVer && bFoundCacheVer && bFoundCacheBody && this.towerCount > 0;
   }

   /**
    * Clears only the enabled flag, the first byte of record idx; the count, used bytes and page
    * data stay, so the space is reclaimed only when compact runs.
    */
   private boolean invalidateSlot(int idx) {
      if (this.towerCount <= 0) {
         return false;
      } else {
         int towerStart = this.towerOffsets[0];

         try {
            int fileId = this.bodyFileId;
            ByteArrayOutputStream dataBaos = new ByteArrayOutputStream(1);
            DataOutputStream dataOut = new DataOutputStream(dataBaos);
            dataOut.writeBoolean(false);
            dataOut.close();
            byte[] filePayload = GameView.readFile("scratchpad/" + fileId, false);
            BinaryBuffer binBuf = BinaryBuffer.wrapBytes(filePayload, filePayload.length);
            binBuf.skip(towerStart + 8 + idx * 22);
            binBuf.writeBytes(dataBaos.toByteArray(), dataBaos.size());
            GameView.saveFile("scratchpad/" + fileId, binBuf.getData(), false);
            binBuf.clear();
            return true;
         } catch (Exception e) {
            return false;
         }
      }
   }

   /**
    * Reads the first int of the header file. When it is below assignVersion, overwrites the first
    * bodySize bytes of the body file with zeros, so zeroed headers read as no records and no bytes
    * used, then stores assignVersion. An equal or higher stored version leaves both files alone.
    */
   private boolean checkVersion() {
      try {
         byte[] payload = GameView.readFile("scratchpad/" + this.headerFileId, false);
         ByteArrayInputStream bais = new ByteArrayInputStream(payload);
         DataInputStream dis = new DataInputStream(bais);
         dis.skipBytes(0);
         int version = dis.readInt();
         dis.close();
         if (version < this.assignVersion) {
            int fileId = this.bodyFileId;
            int filesize = this.bodySize;
            ByteArrayOutputStream dataBaos = new ByteArrayOutputStream(filesize);
            DataOutputStream dataOut = new DataOutputStream(dataBaos);

            for (int i = 0; i < this.bodySize; i++) {
               dataOut.writeByte((byte)0);
            }

            dataOut.close();
            byte[] filePayload = GameView.readFile("scratchpad/" + fileId, false);
            BinaryBuffer binBuf = BinaryBuffer.wrapBytes(filePayload, filePayload.length);
            binBuf.skip(0);
            binBuf.writeBytes(dataBaos.toByteArray(), dataBaos.size());
            GameView.saveFile("scratchpad/" + fileId, binBuf.getData(), false);
            binBuf.clear();

            try {
               fileId = this.headerFileId;
               int filesize2 = this.headerSize;
               ByteArrayOutputStream dataBaos2 = new ByteArrayOutputStream(filesize2);
               DataOutputStream dataOut2 = new DataOutputStream(dataBaos2);
               // Written after the body reset, so if the reset throws, the old version stays and
               // the reset is tried again on the next load.
               dataOut2.writeInt(this.assignVersion);
               dataOut2.close();
               byte[] filePayload2 = GameView.readFile("scratchpad/" + fileId, false);
               BinaryBuffer binBuf2 = BinaryBuffer.wrapBytes(filePayload2, filePayload2.length);
               binBuf2.skip(0);
               binBuf2.writeBytes(dataBaos2.toByteArray(), dataBaos2.size());
               GameView.saveFile("scratchpad/" + fileId, binBuf2.getData(), false);
               binBuf2.clear();
            } catch (Exception e) {
               return false;
            }
         }

         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Rewrites the region so live records are numbered from 0 and their page bytes are packed from
    * the start of the data area, dropping disabled records and their bytes. It works from a
    * snapshot taken before any write, because the moves would otherwise overwrite bytes not yet
    * copied.
    */
   private boolean compact() {
      if (this.towerCount <= 0) {
         return false;
      } else {
         int towerBase = this.towerOffsets[0];
         int maxTowerSize = this.towerSizes[0];
         int slotCount = this.towerIds[0];
         byte[] towerSnapshot = new byte[this.bodySize];

         try {
            byte[] fullTower = GameView.readFile("scratchpad/" + this.bodyFileId, false);
            ByteArrayInputStream tbais = new ByteArrayInputStream(fullTower);
            DataInputStream tdis = new DataInputStream(tbais);
            tdis.skipBytes(towerBase);
            // Only maxTowerSize bytes of the snapshot are filled; offsets below are relative to
            // the region start.
            tdis.read(towerSnapshot, 0, maxTowerSize);
            tdis.close();
         } catch (Exception e) {
            return false;
         }

         int srcCount;

         try {
            // The stream is bounded to the header and record area, so reading records cannot run
            // into page data.
            ByteArrayInputStream tbais = new ByteArrayInputStream(towerSnapshot, 0, slotCount * 22 + 8);
            DataInputStream tdis = new DataInputStream(tbais);
            int slotCapacity = tdis.readInt();
            tdis.skipBytes(4);
            srcCount = 0;

            for (int i = 0; i < slotCapacity; i++) {
               if (tdis.readBoolean()) {
                  towerSlots[srcCount].enabled = true;
                  towerSlots[srcCount].offset = tdis.readInt();
                  towerSlots[srcCount].length = tdis.readInt();
                  towerSlots[srcCount].limit = tdis.readInt();
                  towerSlots[srcCount].capacity = tdis.readInt();
                  towerSlots[srcCount].index = tdis.readInt();
                  towerSlots[srcCount].kind = (byte)tdis.readByte();
                  slotSourceIndex[srcCount] = i;
                  ++srcCount;
               } else {
                  // 21 bytes: the five ints and the kind byte after the flag.
                  tdis.skipBytes(21);
               }
            }

            tdis.close();
            tbais.close();
         } catch (Exception e) {
            return false;
         }

         try {
            int fileId = this.bodyFileId;
            ByteArrayOutputStream dataBaos = new ByteArrayOutputStream(8);
            DataOutputStream dataOut = new DataOutputStream(dataBaos);
            // The header is zeroed first; if a later step throws, the region reads as holding no
            // records.
            dataOut.writeInt(0);
            dataOut.writeInt(0);
            dataOut.close();
            byte[] filePayload = GameView.readFile("scratchpad/" + fileId, false);
            BinaryBuffer binBuf = BinaryBuffer.wrapBytes(filePayload, filePayload.length);
            binBuf.skip(towerBase);
            binBuf.writeBytes(dataBaos.toByteArray(), dataBaos.size());
            GameView.saveFile("scratchpad/" + fileId, binBuf.getData(), false);
            binBuf.clear();
         } catch (Exception e) {
            return false;
         }

         int currentPos;
         try {
            int fileId = this.bodyFileId;
            int startPos = towerBase + 8 + slotCount * 22;
            ByteArrayOutputStream dataBaos = new ByteArrayOutputStream(maxTowerSize - (slotCount * 22 + 8));
            DataOutputStream dataOut = new DataOutputStream(dataBaos);
            currentPos = 0;

            for (int ix = 0; ix < srcCount; ix++) {
               // Old position is the header and records plus the stored data offset; with 10
               // slots, a record at data offset 340 is read from snapshot byte 568.
               int srcPos = slotCount * 22 + 8 + towerSlots[ix].capacity;
               int dataLength = towerSlots[ix].index;
               dataOut.write(towerSnapshot, srcPos, dataLength);
               // New offsets are consecutive: pages of 40 and 60 bytes get 0 and 40, and
               // currentPos ends at 100.
               towerSlots[ix].capacity = currentPos;
               currentPos += dataLength;
            }

            dataOut.close();
            byte[] filePayload = GameView.readFile("scratchpad/" + fileId, false);
            BinaryBuffer binBuf = BinaryBuffer.wrapBytes(filePayload, filePayload.length);
            binBuf.skip(startPos);
            binBuf.writeBytes(dataBaos.toByteArray(), dataBaos.size());
            GameView.saveFile("scratchpad/" + fileId, binBuf.getData(), false);
            binBuf.clear();
         } catch (Exception e) {
            return false;
         }

         try {
            int fileId = this.bodyFileId;
            ByteArrayOutputStream dataBaos = new ByteArrayOutputStream(slotCount * 22 + 8);
            DataOutputStream dataOut = new DataOutputStream(dataBaos);
            // Records are written from position 0 in their old order; slots past srcCount keep
            // their old bytes but lie beyond the count.
            dataOut.writeInt(srcCount);
            dataOut.writeInt(currentPos);

            for (int ix = 0; ix < srcCount; ix++) {
               writeSlot(dataOut, towerSlots[ix]);
            }

            dataOut.close();
            byte[] filePayload = GameView.readFile("scratchpad/" + fileId, false);
            BinaryBuffer binBuf = BinaryBuffer.wrapBytes(filePayload, filePayload.length);
            binBuf.skip(towerBase);
            binBuf.writeBytes(dataBaos.toByteArray(), dataBaos.size());
            GameView.saveFile("scratchpad/" + fileId, binBuf.getData(), false);
            binBuf.clear();
            return true;
         } catch (Exception e) {
            return false;
         }
      }
   }

   /**
    * Stores n pages as new records with ids from newIdList, versions from pageLimit, sizes from
    * pageSize and bytes from pageData, all stamped with the current time. Returns 0 on success, 5
    * with no tower, 6 for a negative id, 7 for a negative size or a read error, 2 when the pages
    * cannot fit, 4 when an eviction write fails and 3 when compaction fails.
    */
   public final int storePages(int n, int[] newIdList, byte[][] pageData, int[] pageSize, int[] pageLimit) {
      if (this.towerCount <= 0) {
         return 5;
      } else {
         int towerStart = this.towerOffsets[0];
         int towerMaxSize = this.towerSizes[0];
         int towerSlotCap = this.towerIds[0];
         // Seconds since the epoch, truncated to int; eviction compares these as store times.
         int baseTime = (int)(System.currentTimeMillis() / 1000L);
         Options[] neededSlots = new Options[n];

         for (int i = 0; i < n; i++) {
            neededSlots[i] = new Options();
            neededSlots[i].enabled = true;
            if (newIdList[i] < 0) {
               return 6;
            }

            neededSlots[i].offset = newIdList[i];
            neededSlots[i].limit = pageLimit[i];
            neededSlots[i].length = baseTime;
            if (pageSize[i] < 0) {
               return 7;
            }

            neededSlots[i].index = pageSize[i];
         }

         int curCount2;
         int dataSize;
         try {
            byte[] towerData = GameView.readFile("scratchpad/" + this.bodyFileId, false);
            ByteArrayInputStream bais = new ByteArrayInputStream(towerData);
            DataInputStream dis = new DataInputStream(bais);
            dis.skipBytes(towerStart);
            curCount2 = dis.readInt();
            dataSize = dis.readInt();

            for (int i = 0; i < curCount2; i++) {
               scratchSlots[i].enabled = dis.readBoolean();
               scratchSlots[i].offset = dis.readInt();
               scratchSlots[i].length = dis.readInt();
               scratchSlots[i].limit = dis.readInt();
               scratchSlots[i].capacity = dis.readInt();
               scratchSlots[i].index = dis.readInt();
               scratchSlots[i].kind = (byte)dis.readByte();
            }

            dis.close();
         } catch (Exception e) {
            return 7;
         }

         int needBytes = 0;

         for (int i = 0; i < n; i++) {
            needBytes += neededSlots[i].index;
         }

         // Requests larger than an empty region are refused before anything is evicted.
         if (towerSlotCap < n) {
            return 2;
         } else if (towerMaxSize - (towerSlotCap * 22 + 8) < needBytes) {
            return 2;
         } else {
            int removeCount = 0;
            int freeBytes = 0;

            for (int ix = 0; ix < curCount2; ix++) {
               if (!scratchSlots[ix].enabled) {
                  removeCount++;
                  freeBytes += scratchSlots[ix].index;
               }
            }

            // Records still live after dropping disabled ones, plus the new pages; 8 records with
            // 2 disabled and n = 3 gives 9.
            int usedSlots = curCount2 - removeCount + n;
            // Free data bytes once disabled records' bytes are reclaimed; with a 772-byte data
            // area and 500 bytes used, 100 of them disabled, freeSpace is 372.
            int freeSpace = towerMaxSize - (dataSize - freeBytes + (towerSlotCap * 22 + 8));
            if (towerSlotCap < usedSlots || freeSpace < needBytes) {
               for (int ix = 0; ix < curCount2; ix++) {
                  sortOrder[ix] = ix;
               }

               // Order slot indices by ascending timestamp, oldest first.
               for (int minVal = 0; minVal < curCount2 - 1; minVal++) {
                  int srcIdx = sortOrder[minVal];
                  int minLen = scratchSlots[srcIdx].length;
                  int minIdx = minVal;

                  for (int jx = minVal + 1; jx < curCount2; jx++) {
                     srcIdx = sortOrder[jx];
                     int curLen = scratchSlots[srcIdx].length;
                     if (curLen < minLen) {
                        minIdx = jx;
                        minLen = curLen;
                     }
                  }

                  if (minVal < minIdx) {
                     int tmp = sortOrder[minVal];
                     sortOrder[minVal] = sortOrder[minIdx];
                     sortOrder[minIdx] = tmp;
                  }
               }

               // Evict the oldest slots until the new pages fit.
               for (int ix = 0; ix < curCount2; ix++) {
                  int srcIdx = sortOrder[ix];
                  // Disabled records were already counted in usedSlots and freeSpace above, so
                  // they are skipped here.
                  if (!scratchSlots[srcIdx].enabled) {
                     continue;
                  }

                  if (!this.invalidateSlot(srcIdx)) {
                     return 4;
                  }

                  usedSlots--;
                  freeSpace += scratchSlots[srcIdx].index;
                  removeCount++;
                  // Stops as soon as both counts fit; with slot count 10, usedSlots 11 and enough
                  // bytes, one eviction of the oldest live record suffices.
                  if (usedSlots <= towerSlotCap && needBytes <= freeSpace) {
                     break;
                  }
               }
            }

            // Compaction runs whenever any record is disabled, whether before this call or by
            // eviction, so writeSlots appends after a packed region.
            if (removeCount > 0 && !this.compact()) {
               return 3;
            } else {
               int limit;
               int index;
               try {
                  // Header and records are read again because compaction renumbers records and
                  // moves data offsets.
                  byte[] towerData2 = GameView.readFile("scratchpad/" + this.bodyFileId, false);
                  ByteArrayInputStream bais2 = new ByteArrayInputStream(towerData2);
                  DataInputStream dis2 = new DataInputStream(bais2);
                  dis2.skipBytes(towerStart);
                  limit = dis2.readInt();
                  index = dis2.readInt();

                  for (int ix = 0; ix < limit; ix++) {
                     scratchSlots[ix].enabled = dis2.readBoolean();
                     scratchSlots[ix].offset = dis2.readInt();
                     scratchSlots[ix].length = dis2.readInt();
                     scratchSlots[ix].limit = dis2.readInt();
                     scratchSlots[ix].capacity = dis2.readInt();
                     scratchSlots[ix].index = dis2.readInt();
                     scratchSlots[ix].kind = (byte)dis2.readByte();
                  }

                  dis2.close();
               } catch (Exception e) {
                  return 7;
               }

               // limit and index here are the current record count and bytes used, so the new
               // records and bytes go after them.
               return !this.writeSlots(n, neededSlots, pageData, limit, index) ? 2 : 0;
            }
         }
      }
   }

   /**
    * Disables every enabled record whose id equals filter[k] and whose stored version (the limit
    * that storePages was given) is below versions[k]. The two arrays are parallel and must have
    * the same length. Returns 0, 4 on a write failure, 5 if there is no tower, or 7 on bad input or
    * a read error.
    */
   public final int invalidatePages(int[] filter, int[] versions) {
      if (this.towerCount <= 0) {
         return 5;
      } else if (filter == null) {
         return 7;
      } else if (versions == null) {
         return 7;
      } else if (filter.length != versions.length) {
         return 7;
      } else {
         // Every record is checked against every filter entry, so a record matching two entries is
         // listed twice; disabling it again writes the same flag.
         int matchCount = versions.length;
         int towerStart = this.towerOffsets[0];
         int[] matchSlotList = new int[128];

         int matchUsed;
         try {
            byte[] towerData = GameView.readFile("scratchpad/" + this.bodyFileId, false);
            ByteArrayInputStream bais = new ByteArrayInputStream(towerData);
            DataInputStream dis = new DataInputStream(bais);
            dis.skipBytes(towerStart);
            int totalCap = dis.readInt();
            dis.skipBytes(4);
            matchUsed = 0;

            // The scan runs over the header's record count, not the slot count.
            for (int j = 0; j < totalCap; j++) {
               boolean enabled = dis.readBoolean();
               if (!enabled) {
                  dis.skipBytes(21);
               } else {
                  int slotId = dis.readInt();
                  // This skips the length field (the store time) between id and version; the 9
                  // bytes after the version cover two ints and the kind byte.
                  dis.skipBytes(4);
                  int slotVersion = dis.readInt();
                  dis.skipBytes(9);

                  for (int k = 0; k < matchCount; k++) {
                     if (slotId == filter[k] && slotVersion < versions[k]) {
                        matchSlotList[matchUsed] = j;
                        matchUsed++;
                     }
                  }
               }
            }

            dis.close();
         } catch (Exception e) {
            return 7;
         }

         // Records are disabled only after the scan completes; their bytes remain until a later
         // compact, which storePages runs when it sees disabled records.
         for (int j = 0; j < matchUsed; j++) {
            if (!this.invalidateSlot(matchSlotList[j])) {
               return 4;
            }
         }

         return 0;
      }
   }

   /**
    * Returns a stream over a copy of the first enabled record's bytes whose id equals slotId, or
    * null when there is no tower, another page is still open, no record matches or a read throws.
    * The caller must pass the stream back to closePage before opening another page.
    */
   public final DataInputStream openPage(int slotId) {
      if (this.towerCount <= 0) {
         return null;
      } else if (this.streamOpen) {
         return null;
      } else {
         int towerStart = this.towerOffsets[0];
         int slotCount = this.towerIds[0];

         try {
            int targetIdx = -1;
            byte[] towerData = GameView.readFile("scratchpad/" + this.bodyFileId, false);
            ByteArrayInputStream bais = new ByteArrayInputStream(towerData);
            DataInputStream dis = new DataInputStream(bais);
            dis.skipBytes(towerStart);
            int totalCap = dis.readInt();
            dis.skipBytes(4);

            for (int i = 0; i < totalCap; i++) {
               boolean enabled = dis.readBoolean();
               if (!enabled) {
                  dis.skipBytes(21);
               } else {
                  int isNum = dis.readInt();
                  if (isNum == slotId) {
                     this.lookupSlot.enabled = true;
                     this.lookupSlot.offset = isNum;
                     this.lookupSlot.length = dis.readInt();
                     this.lookupSlot.limit = dis.readInt();
                     this.lookupSlot.capacity = dis.readInt();
                     this.lookupSlot.index = dis.readInt();
                     this.lookupSlot.kind = (byte)dis.readByte();
                     targetIdx = i;
                     break;
                  }

                  // 17 bytes: the four ints and the kind byte left after the id.
                  dis.skipBytes(17);
               }
            }

            dis.close();
            if (targetIdx < 0) {
               return null;
            } else {
               int slotOffset = this.lookupSlot.capacity;
               int slotLength = this.lookupSlot.index;
               int fileId = this.bodyFileId;
               // Data offsets are relative to the start of the data area, after the header and all
               // record slots.
               int startPos = towerStart + 8 + slotCount * 22;
               byte[] filePayload = GameView.readFile("scratchpad/" + fileId, false);
               byte[] outBuf = new byte[slotLength];
               // With 10 slots, region start 0 and data offset 340, the page is copied from byte
               // 568.
               System.arraycopy(filePayload, startPos + slotOffset, outBuf, 0, slotLength);
               ByteArrayInputStream bmiss = new ByteArrayInputStream(outBuf);
               this.currentStream = new DataInputStream(bmiss);
               this.streamOpen = true;
               return this.currentStream;
            }
         } catch (Exception e) {
            return null;
         }
      }
   }

   /**
    * Acts only when s is the stream openPage last returned; any other stream is ignored and
    * openPage stays blocked. The open flag is cleared even if close throws.
    */
   public final void closePage(DataInputStream s) {
      if (this.currentStream == s) {
         try {
            if (this.currentStream != null) {
               this.currentStream.close();
               this.currentStream = null;
            }
         } catch (Exception e) {
         }

         this.streamOpen = false;
      }
   }

   /**
    * Reads scm.txt, parses it, reconciles the stored version, then computes tower offsets and
    * allocates the slot objects; it returns false as soon as a step fails or throws, skipping the
    * later steps.
    */
   public final boolean load() {
      try {
         byte[] scmRaw = GameView.loadRawResource("scm.txt", true);
         if (scmRaw == null) {
            return false;
         } else {
            InputStream fs = new ByteArrayInputStream(scmRaw);
            if (!this.parseConfig(fs)) {
               fs.close();
               return false;
            } else {
               fs.close();
               if (!this.checkVersion()) {
                  return false;
               } else {
                  int towerPos = 0;

                  for (int i = 0; i < this.towerCount; i++) {
                     // Towers sit back to back: sizes 1000 and 500 give offsets 0 and 1000.
                     this.towerOffsets[i] = towerPos;
                     towerPos += this.towerSizes[i];
                  }

                  // Fresh objects on each load; the page methods write into these entries without
                  // allocating.
                  for (int i = 0; i < 128; i++) {
                     towerSlots[i] = new Options();
                  }

                  for (int i = 0; i < 128; i++) {
                     scratchSlots[i] = new Options();
                  }

                  return true;
               }
            }
         }
      } catch (Exception e) {
         return false;
      }
   }
}
