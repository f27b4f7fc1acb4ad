/*
 * Batches outgoing game messages and sends them to a server over HTTP from a background thread.
 * Producer threads call the many send and record methods; each serializes its arguments big-endian
 * with DataOutputStream and queues the bytes with addBlock, or updates a keyed record with
 * recordEntry, into whichever of two buffers is being filled. Once a second, run calls syncAll.
 * That drains counters held by other game classes into more blocks, swaps the two buffers, and has
 * flushRequests or flushPing pack the filled buffer with header entries through CacheWriter. It
 * then encrypts and uploads the result with retries, and pushes the parsed reply entries into a
 * 128-slot ring that callers read through currentRecord, advanceQueue and queueSize. Static
 * helpers build server URLs from an encoded host table, load a five-column map table from a CSV
 * inside an archive, and download a multi-page block set with receiveBlocks.
 */
package app.roms.battle;

import app.roms.io.BinaryBuffer;
import app.roms.io.HttpUploader;
import app.roms.scene.JarArchive;
import app.roms.view.GameView;
import app.roms.game.Game;
import app.roms.game.GameScene;
import app.roms.game.GameState;
import app.roms.game.Ui;
import app.config.TowerScratchpad;
import app.config.Utils;
import app.cache.format.CacheEntry;
import app.cache.format.CacheFile;
import app.cache.format.CacheParser;
import app.cache.format.CacheWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SyncWorker implements Runnable {
    public static final byte[] downloaderTag = new byte[]{'d', 'o', 'w', 'n', 'l', 'o', 'a', 'd', 'e', 'r'};

    /**
     * Carries every upload. sendString replaces its URL for later uploads, and a ping upload swaps
     * in requestString for one call and then restores the previous URL.
     */
    public HttpUploader httpClient;
    public Ui ui;

    /**
     * Two 20480-byte payload buffers. The one at nextIndex receives new blocks while the one at
     * currentIndex is being sent; syncAll swaps their roles.
     */
    private byte[][] dataBuffers;
    /**
     * For each buffer, the start offset of each queued block inside dataBuffers. It runs parallel
     * to blockIds and blockLengths, with at most 128 entries per buffer.
     */
    private int[][] blockOffsets;

    /**
     * Encoded host strings indexed by Game.getServerIndex() and turned into text with
     * GameView.decodeString. The seven rows give valid server indexes 0 to 6.
     */
    private static final byte[][] hostNames = new byte[][]{
        {104, 116, 116, 112, 58, 47, 47, 97, 110, 100, 114, 111, 105, 100, 46, 103, 97, 109, 101, 46, 101, 120, 97, 109, 112, 108, 101},
        {104, 116, 116, 112, 58, 47, 47, 111, 110, 108, 105, 110, 101, 46, 115, 116, 117, 100, 105, 111, 46, 101, 120, 97, 109, 112, 108, 101},
        {104, 116, 116, 112, 58, 47, 47, 103, 97, 109, 101, 46, 115, 116, 117, 100, 105, 111, 46, 101, 120, 97, 109, 112, 108, 101},
        {104, 116, 116, 112, 58, 47, 47, 116, 101, 115, 116, 49, 46, 103, 97, 109, 101, 46, 115, 116, 117, 100, 105, 111, 46, 101, 120, 97, 109, 112, 108, 101},
        {104, 116, 116, 112, 58, 47, 47, 116, 101, 115, 116, 50, 46, 103, 97, 109, 101, 46, 115, 116, 117, 100, 105, 111, 46, 101, 120, 97, 109, 112, 108, 101},
        {104, 116, 116, 112, 58, 47, 47, 97, 116, 101, 115, 116, 49, 46, 97, 110, 100, 114, 111, 105, 100, 46, 103, 97, 109, 101, 46, 101, 120, 97, 109, 112, 108, 101},
        {104, 116, 116, 112, 58, 47, 47, 98, 116, 101, 115, 116, 49, 46, 97, 110, 100, 114, 111, 105, 100, 46, 103, 97, 109, 101, 46, 101, 120, 97, 109, 112, 108, 101}};
    /**
     * Decoded and placed between the host and a server number when a numbered server path is
     * built.
     */
    private static final byte[] paramSuffix = new byte[]{47, 45, 103};
    /**
     * Decoded and appended after the host, or after the server number, in buildUrl and
     * buildEntryUrl.
     */
    private static final byte[] binPath = new byte[]{47, 99, 103, 105, 45, 98, 105, 110, 47};
    /**
     * Name that buildEntryUrl appends when column 3 of the map entry is 0.
     */
    private static byte[] mapNameA = new byte[]{'s', 'v', 'r', '_', 'r', 'o', '_', '_', 'm', 'a', 'p'};
    /**
     * Name that buildEntryUrl appends when column 3 of the map entry is 1.
     */
    private static byte[] mapNameB = new byte[]{'s', 'v', 'r', '_', 'r', 'o', '_', '_', 'm', 'a', 'p', '_', 'p', 'r', 'i', 'v', 'a', 't', 'e'};
    /**
     * Filled by loadMapTable with one group of five-int rows. findEntry matches column 0;
     * buildEntryUrl reads column 1 as the server number and column 3 as the name type;
     * flushRequests passes column 2 to CacheWriter.start.
     */
    private static int[][][] mapTable;
    private static byte[] initTag = new byte[]{'i', 'n', 'i', 't'};

    /**
     * Passed with length 0 by the methods whose block carries only its id. addBlock copies nothing
     * from it but still records a zero-length block.
     */
    private static byte[] emptyPayload = new byte[1];
    /**
     * Index of the buffer being sent. Both indexes start at 0, so the first swap makes
     * currentIndex 0 and nextIndex 1, and after that the two alternate.
     */
    private int currentIndex;
    /**
     * Index of the buffer that addBlock, recordEntry and markSlotDone write into.
     */
    private int nextIndex;
    /**
     * Bytes used so far in the filling buffer. A single counter covers both buffers, and the swap
     * sets it back to 0 when a new buffer starts filling.
     */
    private int bufferUsed;
    /**
     * Set after a successful reply while requested is true. run then waits until clearDirty resets
     * it before starting the next requested sync.
     */
    private boolean dirty;
    /**
     * Keeps run looping; clearRunning ends the loop after the current sleep.
     */
    private boolean running;
    private int[][] blockIds;
    private int[][] blockLengths;
    /**
     * Number of blocks queued in each buffer. A nonzero count in the filling buffer is what
     * triggers a sync when requested is false.
     */
    private int[] blockCounts;
    /**
     * Records held per buffer, at most 100. They are kept apart from blocks and are sent by
     * flushRequests only when slotId is not -1.
     */
    private int[] recordCounts;
    /**
     * Record key: recordEntry matches a pair of recordIds and recordValuesA, and updates the other
     * columns in place.
     */
    private int[][] recordIds;
    private int[][] recordValuesA;
    private int[][] recordValuesB;
    private int[][] recordValuesC;
    private boolean[][] recordFlags;
    private int[][] recordBytes;
    /**
     * Set by markSlotDone on the filling buffer. It adds an empty 209427 entry to that buffer's
     * request and is cleared once the send succeeds.
     */
    private boolean[] resetFlags;
    /**
     * Spin-lock flag around the block and record tables. acquireLock sets it, and every holder
     * clears it by assigning false directly.
     */
    private boolean locked;
    /**
     * While true, run syncs every cycle even with no queued blocks and steps stage forward. A
     * successful reply then sets dirty.
     */
    private boolean requested;
    /**
     * Packed request built by flushRequests or flushPing. syncAll encrypts it, and each retry
     * rebuilds it first.
     */
    private byte[] pendingBytes;
    /**
     * Passed as the row argument of findEntry in flushRequests; set by setCount and read by
     * getCountValue.
     */
    private int count = 0;
    /**
     * Passed as the id argument of findEntry in flushRequests and written as the fourth int of a
     * ping. Set by setOption and returned by getCount.
     */
    private int option = 0;
    private int pendingCount = 0;
    public int itemBuffTick = 0;
    /**
     * When -1, flushRequests writes no header entries or records, only blocks. It is also the
     * first int of a ping.
     */
    private int slotId;
    private int pageId;
    private int revision;
    private int requestFlags;
    /**
     * Written as the single byte of entry 208897. syncAll sets it to true before each retry and
     * clears it at every buffer swap.
     */
    private boolean sessionFlag;
    /**
     * URL used in place of the client's own URL for ping uploads only.
     */
    private String requestString;
    /**
     * Ping state machine that run drives. setRequest sets it to 1; a requested cycle at stage 1
     * does a normal sync and moves to 2; at stage 2 it sends a ping and moves to 3; at 3 and
     * above, requested cycles send normal syncs.
     */
    private int stage;
    /**
     * run skips syncing for as long as this is true.
     */
    private boolean suspended;
    /**
     * Ring queue of reply entries: head is the next entry to read, tail the next slot to write,
     * count the entries held, with capacity 128.
     */
    private int ringHead;
    private int ringTail;
    private int ringCount;
    private byte[] responseBytes;
    private boolean writeLocked;
    /**
     * Set when six upload attempts have failed; read through isAborted.
     */
    private boolean aborted;
    /**
     * Incremented at every buffer swap and sent as entry 208896; clearSlots resets it to 0.
     */
    private int syncCounter;
    private int sequence;
    private CacheEntry[] queue;
    private int[] queueLengths;
    private long lastSent;
    private long startTime;
    /**
     * Maps sendChat's codeIndex 0 to 3 onto the byte values 1 to 4; any other index throws inside
     * sendChat's try, so the message is not sent.
     */
    private final int[] codeTable;
    public static boolean connected;
    /**
     * syncAll spins until another part of the program sets this to true, then resets it to false.
     * Each upload therefore needs a fresh signal.
     */
    public static boolean responseReady;
    public int serverVersion;
    public int slotIndex;
    public int writeSlot;
    public int readSlot;
    /**
     * True while syncAll is uploading and retrying; cleared on success and on every exit path.
     */
    public static boolean sending;
    /**
     * Written as a short in header entry 209173, so only its low 16 bits travel; -1 goes out as
     * 0xFFFF. currentSlotRecord also uses it as the entity id.
     */
    public static int clientId = -1;

    /**
     * Allocates two of every per-buffer table, so index 0 and index 1 are the only valid buffer
     * indexes. When Game.forceGc is set, the constructor asks for garbage collection before and
     * after creating the HTTP client and the Ui, which receives this worker.
     */
    public SyncWorker() {
        blockIds = new int[2][128];
        blockOffsets = new int[2][128];
        this.dataBuffers = new byte[2][20480];
        blockLengths = new int[2][128];
        blockCounts = new int[2];
        recordCounts = new int[2];
        recordIds = new int[2][100];
        recordValuesA = new int[2][100];
        recordValuesB = new int[2][100];
        recordValuesC = new int[2][100];
        recordFlags = new boolean[2][100];
        recordBytes = new int[2][100];
        resetFlags = new boolean[2];
        requested = false;
        syncCounter = 0;
        queue = new CacheEntry[128];
        queueLengths = new int[128];
        lastSent = 0;
        codeTable = new int[]{1, 2, 3, 4};
        if (Game.forceGc) {
            System.gc();
        }
        httpClient = new HttpUploader();
        if (Game.forceGc) {
            System.gc();
        }
        ui = new Ui(this);
        if (Game.forceGc) {
            System.gc();
        }
    }

    // Clears the record table of the buffer that is being sent
    private void resetSlot() {
        // recordFlags is not cleared here; recordEntry overwrites it whenever a slot is reused, so
        // resetting the count is what empties the table.
        for (int i = 0; i < 100; ++i) {
            this.recordIds[this.currentIndex][i] = 0;
            this.recordValuesA[this.currentIndex][i] = 0;
            this.recordValuesB[this.currentIndex][i] = 0;
            this.recordValuesC[this.currentIndex][i] = 0;
            this.recordBytes[this.currentIndex][i] = 0;
        }
        this.recordCounts[this.currentIndex] = 0;
    }

    /**
     * Spins with Thread.yield until locked is false and then claims it. Because the method is
     * synchronized, only one thread spins at a time; release is a plain assignment of false by the
     * holder.
     */
    private synchronized void acquireLock() {
        while (this.locked) {
            Thread.yield();
        }
        this.locked = true;
    }

    /**
     * Packs the buffer at currentIndex into one request. It starts CacheWriter with slotId and
     * column 2 of the map entry chosen by count and option, adds the header and record entries
     * when slotId is not -1, and then copies every queued block out as its own entry. The result
     * is left in pendingBytes.
     */
    private void flushRequests() {
        final int[] entry = findEntry(this.count, this.option);
        // If the map table is not loaded or has no row matching option, the second argument is 0.
        CacheWriter.start(this.slotId, entry == null ? 0 : entry[2]);
        if (this.slotId != -1) {
            final ByteArrayOutputStream idStream = new ByteArrayOutputStream(6);
            final DataOutputStream idOut = new DataOutputStream(idStream);
            try {
                // Entry 209173 is 6 bytes: a short clientId followed by an int serverVersion.
                idOut.writeShort(SyncWorker.clientId);
                idOut.writeInt(this.serverVersion);
            } catch (Exception ex) { }
            byte[] array = idStream.toByteArray();
            CacheWriter.addEntry(209173, array, array.length);
            final ByteArrayOutputStream counterStream = new ByteArrayOutputStream(4);
            final DataOutputStream counterOut = new DataOutputStream(counterStream);
            try {
                counterOut.writeInt(this.syncCounter);
            } catch (Exception ex) { }
            array = counterStream.toByteArray();
            CacheWriter.addEntry(208896, array, array.length);
            final ByteArrayOutputStream flagStream = new ByteArrayOutputStream(1);
            final DataOutputStream flagOut = new DataOutputStream(flagStream);
            try {
                flagOut.writeByte(sessionFlag?1:0);
            } catch (Exception ex) { }
            array = flagStream.toByteArray();
            CacheWriter.addEntry(208897, array, array.length);
            // Each record becomes a 12-byte 209408 entry: an int id, three shorts, a boolean and a
            // byte. A value outside the short range keeps only its low 16 bits.
            for (int i = 0; i < this.recordCounts[this.currentIndex]; ++i) {
                final ByteArrayOutputStream recordStream = new ByteArrayOutputStream(12);
                final DataOutputStream recordOut = new DataOutputStream(recordStream);
                try {
                    recordOut.writeInt(this.recordIds[this.currentIndex][i]);
                    recordOut.writeShort(this.recordValuesA[this.currentIndex][i]);
                    recordOut.writeShort(this.recordValuesB[this.currentIndex][i]);
                    recordOut.writeShort(this.recordValuesC[this.currentIndex][i]);
                    recordOut.writeBoolean(this.recordFlags[this.currentIndex][i]);
                    recordOut.writeByte(this.recordBytes[this.currentIndex][i]);
                } catch (Exception ex) { }
                array = recordStream.toByteArray();
                CacheWriter.addEntry(209408, array, array.length);
            }
            // The flag adds an entry with no payload, so only its id is sent.
            if (this.resetFlags[this.currentIndex]) {
                CacheWriter.addEntry(209427, emptyPayload, 0);
            }
        }
        // Each block is copied into an array of exactly its length. Blocks stay in queue order
        // because addBlock assigns offsets in increasing order.
        for (int i = 0; i < this.blockCounts[this.currentIndex]; ++i) {
            byte[] block = new byte[this.blockLengths[this.currentIndex][i]];
            System.arraycopy(this.dataBuffers[this.currentIndex], this.blockOffsets[this.currentIndex][i], block, 0, this.blockLengths[this.currentIndex][i]);
            CacheWriter.addEntry(this.blockIds[this.currentIndex][i], block, this.blockLengths[this.currentIndex][i]);
        }
        this.pendingBytes = CacheWriter.finish();
    }

    /**
     * Builds a ping request: CacheWriter starts with slot -1 and pageId, and one 16-byte 221201
     * entry holds slotId, revision, requestFlags and option as four ints. No queued blocks or
     * records are included.
     */
    private void flushPing() {
        CacheWriter.start(-1, this.pageId);
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(16);
        final DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeInt(this.slotId);
            dos.writeInt(this.revision);
            dos.writeInt(this.requestFlags);
            dos.writeInt(this.option);
        } catch (Exception ex) { }
        byte[] array = baos.toByteArray();
        CacheWriter.addEntry(221201, array, array.length);
        this.pendingBytes = CacheWriter.finish();
    }

    // Requests numbered pages until the total size announced by the first page has arrived
    public static int receiveBlocks(final HttpUploader httpUploader, final int slotId, final byte[][][] result) {
        // Each page request is the page number, a comma and slotId, converted to Shift-JIS and
        // encrypted. For example, page 2 with slotId 7 sends the text "2,7".
        final String suffix = "," + slotId;
        int page = 0;
        int retries = 0;
        ByteArrayOutputStream byteOutputStream = null;
        int blockCount = 0;
        int received = 0;
        int totalSize = 0;
        while (true) {
            final byte[] request = GameView.encryptData(GameView.toSjisBytes(page + suffix));
            if (request == null) {
                return -1;
            }
            final int upload = httpUploader.upload(request, request.length);
            // A failed upload repeats the same page. The retry counter covers the whole download
            // rather than each page, so the sixth failure anywhere returns -1.
            if (upload == -1) {
                ++retries;
                if (5 < retries) {
                    return -1;
                }
                continue;
            }
            else if (upload > 0) {
                final byte[] responseBuffer = httpUploader.getResponseBuffer();
                final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(responseBuffer, 0, upload));
                int offset;
                // Only the first page starts with an 8-byte header: a total size and a block
                // count. Later pages are body bytes only.
                if (page == 0) {
                    try {
                        totalSize = dataInputStream.readInt();
                        blockCount = dataInputStream.readInt();
                        if (totalSize < 0 || blockCount < 0) {
                            return -1;
                        }
                        // The initial capacity only sizes the stream at first; it grows as later
                        // pages are written.
                        byteOutputStream = new ByteArrayOutputStream(Math.min(totalSize, upload));
                        offset = 8;
                    }
                    catch (IOException ex) {
                        return -1;
                    }
                }
                else {
                    offset = 0;
                }
                byteOutputStream.write(responseBuffer, offset, upload - offset);
                // received counts every reply byte, including the 8-byte header, so totalSize
                // covers the header too. With totalSize 1000, a 600-byte page 0 asks for page 1,
                // and a 400-byte page 1 brings received to 1000 and ends the loop.
                received += upload;
                if (totalSize > received) {
                    ++page;
                    continue;
                }
            }
            // The body holds blockCount entries, each an int length followed by that many bytes.
            final byte[] byteArray = byteOutputStream.toByteArray();
            final DataInputStream blockStream = new DataInputStream(new ByteArrayInputStream(byteArray, 0, byteArray.length));
            try {
                // Every block needs at least its 4-byte length, so a count above a quarter of the
                // body size cannot fit. It is rejected before the array is allocated.
                if (blockCount > byteArray.length / 4) {
                    return -1;
                }
                final byte[][] blocks = new byte[blockCount][];
                for (int i = 0; i < blockCount; ++i) {
                    final int length = blockStream.readInt();
                    // A negative length, or one longer than the remaining bytes, fails the whole
                    // download.
                    if (length < 0 || length > blockStream.available()) {
                        return -1;
                    }
                    blocks[i] = new byte[length];
                    blockStream.read(blocks[i], 0, length);
                }
                // The blocks are returned through result[0], and the count as the return value.
                // Every failure path returns -1 and leaves result untouched.
                result[0] = blocks;
                return blockCount;
            }
            catch (IOException ex) {}
            break;
        }
        return -1;
    }
    
    /**
     * Builds the base CGI URL for the current server index. With Game.useGroupPath it inserts
     * paramSuffix and the fixed number 2 between the host and binPath; otherwise it joins the host
     * and binPath directly.
     */
    public static String buildUrl() {
        final int serverIndex = Game.getServerIndex();
        final String decodeString = GameView.decodeString(hostNames[serverIndex]);
        if (Game.useGroupPath) {
            return decodeString + GameView.decodeString(paramSuffix) + Integer.toString(2) + GameView.decodeString(binPath);
        }
        return decodeString + GameView.decodeString(binPath);
    }

    /**
     * Linear search of one row group for the first row whose column 0 equals id. It returns the
     * shared row array itself, or null when the table is not loaded or nothing matches. The loader
     * creates a single group, so 0 is the only row that can be used.
     */
    public static int[] findEntry(final int row, final int id) {
        if (mapTable != null) {
            final int[][] array = mapTable[row];
            for (int i = 0; i < array.length; ++i) {
                if (array[i][0] == id) {
                    return array[i];
                }
            }
        }
        return null;
    }

    /**
     * Builds a per-entry CGI URL from the host for the current server, paramSuffix, column 1 of
     * the matching map row as the server number, binPath, the name chosen by column 3 and ".cgi".
     * It returns null when findEntry finds nothing.
     */
    public static String buildEntryUrl(final int row, final int id) {
        final int[] entry = findEntry(row, id);
        if (entry == null) {
            return null;
        }
        final int type = entry[3];
        String str = null;
        if (type == 0) {
            str = GameView.decodeString(mapNameA);
        }
        else if (type == 1) {
            str = GameView.decodeString(mapNameB);
        }
        final int serverNumber = entry[1];
        final int serverIndex = Game.getServerIndex();
        return GameView.decodeString(hostNames[serverIndex]) + GameView.decodeString(paramSuffix) + Integer.toString(serverNumber) + GameView.decodeString(binPath) + str + ".cgi";
    }

    /**
     * Looks up the entity of kind 1 whose id is clientId and casts it to Unit2.
     */
    public static Unit2 currentSlotRecord() {
        return (Unit2)GameScene.findEntity(1, SyncWorker.clientId);
    }

    /**
     * Runs one sync cycle. A normal cycle first drains counters held by other game classes into
     * blocks, then swaps buffers so those blocks go out in this request. A ping skips both steps.
     * Either way it builds the payload, waits for responseReady, and uploads with retries. On
     * success it queues the reply entries, clears the sent buffer on normal cycles and refreshes
     * the Ui under the write lock.
     */
    private void syncAll(final boolean ping) {
        if (!ping) {
            // For each of the 200 ids it reads and clears damage, then heal, each under its own
            // lock, so an increment cannot land between the read and the clear. Only ids with a
            // positive value produce a 12-byte 221189 block of id, damage and heal.
            for (int i = 0; i < 200; ++i) {
                GameScene.lockDamage(i);
                final int damage = GameScene.getDamage(i);
                GameScene.clearDamage(i);
                GameScene.unlockDamage(i);
                GameScene.lockHeal(i);
                final int heal = GameScene.getHeal(i);
                GameScene.clearHeal(i);
                GameScene.unlockHeal(i);
                if (damage > 0 || heal > 0) {
                    try {
                        final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(12);
                        final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
                        dataOutputStream.writeInt(i);
                        dataOutputStream.writeInt(damage);
                        dataOutputStream.writeInt(heal);
                        final byte[] byteArray = byteOutputStream.toByteArray();
                        this.addBlock(221189, byteArray, byteArray.length);
                    }
                    catch (Exception ex) { }
                }
            }

            // The money total is read and reset under busy lock D and sent only when positive, as
            // the pair (15, total) through sendIntPairG.
            Game.state.acquireBusyD();
            final int totalMoney = Game.state.getTotalMoney();
            Game.state.resetMoney();
            Game.state.releaseBusyD();
            if (totalMoney > 0) {
                this.sendIntPairG(15, totalMoney);
            }

            // Every pending Unit entry becomes a 20-byte 221192 block through sendFiveInts. The
            // count is then reset inside the same lock, so no entry is lost or sent twice.
            Unit.acquire();
            for (int count = Unit.getEntryCount(), j = 0; j < count; ++j) {
                this.sendFiveInts(Unit.getEntryField1(j), Unit.getEntryField2(j), Unit.getEntryField3(j), Unit.getEntryField4(j), Unit.getEntryField5(j));
            }
            Unit.resetEntryCount();
            Unit.release();

            // All 60 slots are scanned under the slot lock. Codes of 128 or more produce no block,
            // yet freeSlots still releases them. Each 7-byte 221194 block is the code as an int
            // plus x, y and target as single bytes, so only their low 8 bits are kept.
            AreaSpell.acquireSlotLock();
            for (int k = 0; k < 60; ++k) {
                if (AreaSpell.isSlotInUse(k)) {
                    final short slotCode = AreaSpell.getSlotCode(k);
                    if (slotCode < 128) {
                        final short slotX = AreaSpell.getSlotX(k);
                        final short slotY = AreaSpell.getSlotY(k);
                        final short slotTarget = AreaSpell.getSlotTarget(k);
                        try {
                            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(7);
                            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
                            dataOutputStream.writeInt(slotCode);
                            dataOutputStream.writeByte(slotX);
                            dataOutputStream.writeByte(slotY);
                            dataOutputStream.writeByte(slotTarget);
                            final byte[] byteArray = byteOutputStream.toByteArray();
                            this.addBlock(221194, byteArray, byteArray.length);
                        }
                        catch (Exception ex) { }
                    }
                }
            }
            AreaSpell.freeSlots();
            AreaSpell.releaseSlotLock();

            AreaSpell.acquireAltSlotLock();
            // Each in-use slot among the 20 alternate slots becomes a 12-byte 221205 block of
            // three ints.
            for (int l = 0; l < 20; ++l) {
                if (AreaSpell.isAltSlotInUse(l)) {
                    final int altSlotA = AreaSpell.getAltSlotA(l);
                    final int altSlotB = AreaSpell.getAltSlotB(l);
                    final int altSlotC = AreaSpell.getAltSlotC(l);
                    try {
                        final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(12);
                        final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
                        dataOutputStream.writeInt(altSlotA);
                        dataOutputStream.writeInt(altSlotB);
                        dataOutputStream.writeInt(altSlotC);
                        final byte[] byteArray = byteOutputStream.toByteArray();
                        this.addBlock(221205, byteArray, byteArray.length);
                    }
                    catch (Exception ex) { }
                }
            }
            AreaSpell.releaseAltSlotLock();
            AreaSpell.freeAltSlots();

            final GameState game = Game.state;
            game.acquireBusyE();
            boolean notifyAlarm = false;
            // Turns each logged event into a block by type. Types 1 and 2 send two shorts as
            // 209430 and 209431, type 3 goes through sendShortPair, type 4 sends three shorts as
            // 209440 and type 5 one short as 209443. Other types are skipped. The log is then
            // emptied under busy lock E.
            for (int m = 0; m < game.eventCount; ++m) {
                final int type = game.logTypes[m];
                if (type == 1) {
                    final int first = game.logA[m];
                    final int second = game.logB[m];
                    try {
                        final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(4);
                        final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
                        dataOutputStream.writeShort(first);
                        dataOutputStream.writeShort(second);
                        final byte[] byteArray = byteOutputStream.toByteArray();
                        this.addBlock(209430, byteArray, byteArray.length);
                    }
                    catch (Exception ex) { }
                }
                else if (type == 2) {
                    final int first = game.logA[m];
                    final int second = game.logB[m];
                    try {
                        final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(4);
                        final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
                        dataOutputStream.writeShort(first);
                        dataOutputStream.writeShort(second);
                        final byte[] byteArray = byteOutputStream.toByteArray();
                        this.addBlock(209431, byteArray, byteArray.length);
                    }
                    catch (Exception ex) { }
                    // Any type-2 event sets the alarm tick to 2 once, after the loop.
                    notifyAlarm = true;
                }
                else if (type == 3) {
                    this.sendShortPair(game.logA[m], game.logC[m]);
                }
                else if (type == 4) {
                    final int first = game.logA[m];
                    final int second = game.logD[m];
                    final int third = game.logE[m];
                    try {
                        final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(6);
                        final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
                        dataOutputStream.writeShort(first);
                        dataOutputStream.writeShort(second);
                        dataOutputStream.writeShort(third);
                        final byte[] byteArray = byteOutputStream.toByteArray();
                        this.addBlock(209440, byteArray, byteArray.length);
                    }
                    catch (Exception ex) { }
                }
                else if (type == 5) {
                    final int first = game.logA[m];
                    try {
                        final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(2);
                        final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
                        dataOutputStream.writeShort(first);
                        final byte[] byteArray = byteOutputStream.toByteArray();
                        this.addBlock(209443, byteArray, byteArray.length);
                    }
                    catch (Exception ex) { }
                }
            }
            if (notifyAlarm) {
                Game.state.setAlarmTick(2);
            }
            game.eventCount = 0;
            game.releaseBusyE();
            // The bonus block is 21 bytes: five ints and one boolean. It is sent once, and then
            // overlayShown is cleared.
            game.acquireLock();
            if (game.overlayShown) {
                final int bonusTotal = game.overlayX;
                final int bonusMax = game.overlayY;
                final int bonusLevel = game.overlayWidth;
                final int bonusSlot = game.overlayHeight;
                final int bonusKind = game.overlayTime;
                final boolean isShown = game.overlayDone;
                try {
                    final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(21);
                    final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
                    dataOutputStream.writeInt(bonusTotal);
                    dataOutputStream.writeInt(bonusMax);
                    dataOutputStream.writeInt(bonusLevel);
                    dataOutputStream.writeInt(bonusSlot);
                    dataOutputStream.writeInt(bonusKind);
                    dataOutputStream.writeBoolean(isShown);
                    final byte[] byteArray = byteOutputStream.toByteArray();
                    this.addBlock(221203, byteArray, byteArray.length);
                }
                catch (Exception ex) { }
                game.overlayShown = false;
            }
            game.releaseLock();
            // The swap waits for the block lock so that no addBlock or recordEntry is
            // half-written. If nextIndex is 1, the buffer just filled (1) becomes currentIndex and
            // filling restarts in buffer 0 at offset 0. startTime marks the swap for getStartTime.
            acquireLock();
            // Swap buffers: the filled one is sent, the other one collects new blocks
            this.currentIndex = this.nextIndex;
            ++this.nextIndex;
            if (2 <= this.nextIndex) {
                this.nextIndex = 0;
            }
            this.bufferUsed = 0;
            this.locked = false;
            this.startTime = System.currentTimeMillis();
            ++this.syncCounter;
            this.sessionFlag = false;
        }
        if (ping) {
            this.flushPing();
        }
        else {
            this.flushRequests();
        }
        // Each upload consumes one responseReady signal; the flag is reset before sending so the
        // next cycle waits for a new one.
        while (!responseReady) {
            Thread.yield();
        }
        responseReady = false;
        SyncWorker.sending = true;
        // Up to six uploads are made. After the sixth failure attempt reaches 6, so aborted is set
        // and sync stops. A failure status of 4 ends the loop at once and stops sync without
        // setting aborted.
        for (int attempt = 0; attempt <= 5;) {
            this.httpClient.reset();
            final String url = this.httpClient.getUrl();
            // A ping goes to requestString; the client's previous URL is restored right after the
            // upload.
            if (ping) {
                this.httpClient.setUrl(this.requestString);
            }
            final byte[] encryptData = GameView.encryptData(this.pendingBytes);
            // If encryption yields nothing, sending stops and GameScene.syncStopped is set without
            // any retry.
            if (encryptData == null) {
                SyncWorker.sending = false;
                GameScene.syncStopped = true;
                return;
            }
            final int responseLength = this.httpClient.upload(encryptData, encryptData.length);
            if (ping) {
                this.httpClient.setUrl(url);
            }
            // A success with an empty reply still clears the sent buffer and refreshes the Ui.
            if (!this.httpClient.hasFailed()) {
                SyncWorker.sending = false;
                this.responseBytes = this.httpClient.getResponseBuffer();
                if (responseLength > 0) {
                    final byte[] decryptBlock = GameView.decryptBlock(this.responseBytes, responseLength);
                    final CacheFile parse = CacheParser.parse(decryptBlock, decryptBlock.length);
                    if (parse == null) {
                        return;
                    }
                    // Reply entries are appended at the ring tail, which wraps at 128. Once the
                    // ring holds 128 entries, further entries from this reply are dropped.
                    for (int i = 0; i < parse.entryCount; ++i) {
                        final CacheEntry cacheEntry = parse.entries[i];
                        if (128 > this.ringCount) {
                            this.queue[this.ringTail] = cacheEntry;
                            ++this.ringCount;
                            ++this.ringTail;
                            if (128 <= this.ringTail) {
                                this.ringTail = 0;
                            }
                        }
                    }
                }
                // Only a normal cycle empties the sent buffer, clearing its blocks, records and
                // reset flag, so that it can be filled again after the next swap.
                if (!ping) {
                    this.blockCounts[this.currentIndex] = 0;
                    this.resetSlot();
                    this.resetFlags[this.currentIndex] = false;
                }
                // The Ui refresh runs under the write lock, which is then released by assignment.
                this.acquireWriteLock();
                this.ui.refresh();
                this.writeLocked = false;
                // While requested is true, dirty makes run wait for clearDirty before the next
                // sync.
                if (this.requested) {
                    this.dirty = true;
                }
                return;
            }
            final int status = this.httpClient.getStatus();
            ++attempt;
            if (status == 4) {
                break;
            }
            if (5 < attempt) {
                this.aborted = true;
                SyncWorker.sending = false;
                GameScene.syncStopped = true;
                return;
            }
            // Before each retry the payload is rebuilt with sessionFlag set, so the 208897 entry
            // carries 1. The retry then waits one frame delay.
            this.sessionFlag = true;
            if (ping) {
                this.flushPing();
            }
            else {
                this.flushRequests();
            }
            try {
                Thread.sleep(GameView.getFrameDelayMs());
            }
            catch (Exception ex) { }
        }
        // Reached only through the status-4 break.
        SyncWorker.sending = false;
        GameScene.syncStopped = true;
    }
    
    /**
     * Returns the row group directly; loadMapTable must have succeeded first.
     */
    public static int[][] mapRow(final int row) {
        return mapTable[row];
    }

    /**
     * Reads page 508760 from the scratchpad, decrypts it, opens it as an archive and parses one
     * CSV entry into mapTable in two passes. The first pass validates the file and counts data
     * rows; the second fills the rows. It returns false on any missing piece, rule break or
     * exception.
     */
    public static boolean loadMapTable() {
        final TowerScratchpad instance = TowerScratchpad.getInstance();
        final DataInputStream inputStream = instance.openPage(508760);
        if (inputStream == null) {
            return false;
        }
        // mapTable is replaced with a fresh one-group array before any parsing happens.
        SyncWorker.mapTable = new int[1][][];
        try {
            final byte[] data = new byte[inputStream.available()];
            inputStream.read(data);
            final byte[] decryptData = GameView.decryptData(data);
            final BinaryBuffer wrapBytes = BinaryBuffer.wrapBytes(decryptData, decryptData.length);
            final JarArchive parse = JarArchive.parse(wrapBytes);
            wrapBytes.clear();
            instance.closePage(inputStream);
            // Only group 0 is read; the group number is also part of the entry name searched for
            // in the archive.
            for (int i = 0; i <= 0; ++i) {
                final BinaryBuffer entry = parse.findEntry(GameView.decodeString(new byte[]{'s', 'v', 'r', '_', 'm', 'a', 'p', '_', 'w'}) + Integer.toString(i) + GameView.decodeString(new byte[]{'.', 'c', 's', 'v'}));
                if (entry == null) {
                    return false;
                }
                final int size = entry.getSize();
                final byte[] textBytes = new byte[size];
                entry.readBytes(textBytes, size);
                final String decodeSjis = GameView.decodeSjis(textBytes);
                entry.clear();
                final String[] lines = new String[500];
                final int lineCount = Utils.splitLines(decodeSjis, 500, lines);
                int versionSeen = 0;
                boolean envMatched = false;
                int rowCount = 0;
                for (int j = 0; j < lineCount; ++j) {
                    // Blank lines and lines beginning with // are skipped in both passes.
                    if (lines[j] != null && lines[j].length() > 0 && lines[j].indexOf("//") != 0) {
                        final String[] columns = new String[5];
                        final int columnCount = Utils.splitOn(lines[j], 5, columns, ',');
                        if (columns[0] != null && columns[0].length() > 0) {
                            // A VERSION line must carry 2, or the whole load fails.
                            if (columns[0].compareTo("VERSION") == 0) {
                                if (Integer.parseInt(columns[1]) != 2) {
                                    return false;
                                }
                                versionSeen = 1;
                            }
                            else if (columns[0].compareTo("ENV") == 0) {
                                // An ENV line sets the match only when its value equals the
                                // decoded environment name for the current server index.
                                // Non-matching ENV lines are ignored.
                                if (columns[1].compareTo(GameView.decodeString(Game.envNames[Game.getServerIndex()])) == 0) {
                                    envMatched = true;
                                }
                            }
                            else {
                                // A data row is rejected unless both a VERSION line and a matching
                                // ENV line came before it. For example, VERSION,2 then a matching
                                // ENV line then 1,2,3,4,5 loads one row, while putting the data
                                // line first fails the load.
                                if (versionSeen == 0) {
                                    return false;
                                }
                                if (!envMatched) {
                                    return false;
                                }
                                // Data lines with fewer than five columns are silently skipped, so
                                // the count matches the rows that the second pass fills.
                                if (columnCount >= 5) {
                                    ++rowCount;
                                }
                            }
                        }
                    }
                }
                // A file with no usable data rows fails the load.
                if (rowCount <= 0) {
                    return false;
                }
                SyncWorker.mapTable[i] = new int[rowCount][5];
                int row = 0;
                for (int k = 0; k < lineCount; ++k) {
                    if (lines[k] != null && lines[k].length() > 0 && lines[k].indexOf("//") != 0) {
                        final String[] columns = new String[5];
                        final int columnCount = Utils.splitOn(lines[k], 5, columns, ',');
                        // The second pass applies the same filters as the first, so row never
                        // exceeds rowCount. A column that is not an integer throws, and the catch
                        // returns false.
                        if (columns[0] != null && columns[0].length() > 0 && columns[0].compareTo("VERSION") != 0 && columns[0].compareTo("ENV") != 0) {
                            if (columnCount >= 5) {
                                SyncWorker.mapTable[i][row][0] = Integer.parseInt(columns[0]);
                                SyncWorker.mapTable[i][row][1] = Integer.parseInt(columns[1]);
                                SyncWorker.mapTable[i][row][2] = Integer.parseInt(columns[2]);
                                SyncWorker.mapTable[i][row][3] = Integer.parseInt(columns[3]);
                                SyncWorker.mapTable[i][row][4] = Integer.parseInt(columns[4]);
                                ++row;
                            }
                        }
                    }
                }
            }
            // On success the archive is closed; the scratchpad page was already closed right after
            // it was read.
            parse.close();
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Queues a 221712 block with no payload.
     */
    public final void sendFlagA() {
        try {
            this.addBlock(221712, emptyPayload, 0);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues a 4-byte 211282 block holding value.
     */
    public final void requestCancel(final int value) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(4);
            new DataOutputStream(byteOutputStream).writeInt(value);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(211282, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues a 221220 block with no payload.
     */
    public final void sendCommandA() {
        try {
            this.addBlock(221220, emptyPayload, 0);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues a one-byte 221702 block that keeps only the low 8 bits of value.
     */
    public final void sendValueB(final int value) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            new DataOutputStream(byteOutputStream).writeByte(value);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(221702, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues a 221444 block with no payload.
     */
    public final void sendCommandB() {
        try {
            this.addBlock(221444, emptyPayload, 0);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues a 4-byte 221705 block holding value.
     */
    public final void sendCounter(final int value) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            new DataOutputStream(byteOutputStream).writeInt(value);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(221705, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues a 221698 block with no payload.
     */
    public final void sendResultAck() {
        this.addBlock(221698, emptyPayload, 0);
    }

    /**
     * Queues a 4-byte 221707 block holding value.
     */
    public final void sendCounterB(final int value) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            new DataOutputStream(byteOutputStream).writeInt(value);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(221707, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues a 209925 block with no payload.
     */
    public final void requestSync() {
        this.addBlock(209925, emptyPayload, 0);
    }

    /**
     * Queues a 4-byte 221709 block holding value.
     */
    public final void sendCost(final int value) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(4);
            new DataOutputStream(byteOutputStream).writeInt(value);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(221709, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues a 209929 block with no payload.
     */
    public final void flushQueue() {
        this.addBlock(209929, emptyPayload, 0);
    }

    /**
     * Queues a 4-byte 221710 block holding value.
     */
    public final void addZeny(final int value) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(4);
            new DataOutputStream(byteOutputStream).writeInt(value);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(221710, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues a 210003 block with no payload.
     */
    public final void sendFlagG() {
        this.addBlock(210003, emptyPayload, 0);
    }

    /**
     * Queues a 210768 block with no payload.
     */
    public final void sendFlagH() {
        try {
            this.addBlock(210768, emptyPayload, 0);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues two payload-free blocks, 209698 and then 209701. Both land in the same buffer unless
     * that buffer is full.
     */
    public final void startStorageSync() {
        try {
            this.addBlock(209698, emptyPayload, 0);
            this.addBlock(209701, emptyPayload, 0);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues a 209702 block with no payload.
     */
    public final void startBoxSync() {
        this.addBlock(209702, emptyPayload, 0);
    }

    /**
     * Queues a 210032 block with no payload.
     */
    public final void addItemBatch() {
        this.addBlock(210032, emptyPayload, 0);
    }

    /**
     * Queues a 210048 block: one length byte taken from the character count of Game.userName,
     * followed by the name's bytes in the platform's default encoding.
     */
    public final void requestSendableItems() {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeByte(Game.userName.length());
            dataOutputStream.write(Game.userName.getBytes());
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(210048, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Sets the slot written at the start of each request; -1 drops the header and record entries
     * from normal requests.
     */
    public final void setSlotId(final int slotId) {
        this.slotId = slotId;
    }

    /**
     * Queues a 12-byte 209441 block: two shorts, then the int third and a constant int 0.
     */
    public final void sendItemUse(final int first, final int second, final int third) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(8);
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeShort(first);
            dataOutputStream.writeShort(second);
            dataOutputStream.writeInt(third);
            dataOutputStream.writeInt(0);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(209441, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues an 11-byte 209426 block: an int, a short, an int and one byte holding the low 8 bits
     * of fourth.
     */
    public final void sendSkillNotice(final int first, final int second, final int third, final int fourth) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(11);
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeInt(first);
            dataOutputStream.writeShort(second);
            dataOutputStream.writeInt(third);
            dataOutputStream.writeByte((byte)fourth);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(209426, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues a 20-byte 221192 block of five ints. syncAll also uses this to drain Unit entries.
     */
    public final void sendFiveInts(final int first, final int second, final int third, final int fourth, final int fifth) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(20);
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeInt(first);
            dataOutputStream.writeInt(second);
            dataOutputStream.writeInt(third);
            dataOutputStream.writeInt(fourth);
            dataOutputStream.writeInt(fifth);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(221192, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues a 24-byte 211287 block of six ints.
     */
    public final void requestHistory(final int first, final int second, final int third, final int fourth, final int fifth, final int sixth) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeInt(first);
            dataOutputStream.writeInt(second);
            dataOutputStream.writeInt(third);
            dataOutputStream.writeInt(fourth);
            dataOutputStream.writeInt(fifth);
            dataOutputStream.writeInt(sixth);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(211287, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues a 14-byte 221187 block of seven shorts, each keeping the low 16 bits of its argument.
     */
    public final void sendSevenShorts(final int first, final int second, final int third, final int fourth, final int fifth, final int sixth, final int seventh) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(14);
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeShort(first);
            dataOutputStream.writeShort(second);
            dataOutputStream.writeShort(third);
            dataOutputStream.writeShort(fourth);
            dataOutputStream.writeShort(fifth);
            dataOutputStream.writeShort(sixth);
            dataOutputStream.writeShort(seventh);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(221187, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues a 25-byte 221200 block: int, int, short, int, short, short, byte, short, short,
     * short, in parameter order.
     */
    public final void recordAction(final int first, final int second, final int third, final int fourth, final int fifth, final int sixth, final int seventh, final int eighth, final int ninth, final int tenth) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(25);
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeInt(first);
            dataOutputStream.writeInt(second);
            dataOutputStream.writeShort((short)third);
            dataOutputStream.writeInt(fourth);
            dataOutputStream.writeShort((short)fifth);
            dataOutputStream.writeShort((short)sixth);
            dataOutputStream.writeByte((byte)seventh);
            dataOutputStream.writeShort((short)eighth);
            dataOutputStream.writeShort((short)ninth);
            dataOutputStream.writeShort((short)tenth);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(221200, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues a 34-byte 221186 block: int, int, short, int, short, byte, three shorts, boolean,
     * byte, int, int, boolean, in parameter order.
     */
    public final void recordHit(final int first, final int second, final int third, final int fourth, final int fifth, final int sixth, final int seventh, final int eighth, final int ninth, final boolean flag, final int tenth, final int eleventh, final int twelfth, final boolean otherFlag) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(39);
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeInt(first);
            dataOutputStream.writeInt(second);
            dataOutputStream.writeShort((short)third);
            dataOutputStream.writeInt(fourth);
            dataOutputStream.writeShort((short)fifth);
            dataOutputStream.writeByte((byte)sixth);
            dataOutputStream.writeShort((short)seventh);
            dataOutputStream.writeShort((short)eighth);
            dataOutputStream.writeShort((short)ninth);
            dataOutputStream.writeBoolean(flag);
            dataOutputStream.writeByte((byte)tenth);
            dataOutputStream.writeInt(eleventh);
            dataOutputStream.writeInt(twelfth);
            dataOutputStream.writeBoolean(otherFlag);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(221186, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues a 74-byte 221193 block: 25 bytes of mixed fields followed by 49 bytes of grid in row
     * order. grid must be at least 7 by 7, or the method throws and nothing is queued.
     */
    public final void recordArea(final int first, final int second, final int third, final int fourth, final int fifth, final int sixth, final int seventh, final int eighth, final int ninth, final byte[][] grid) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(72);
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeInt(first);
            dataOutputStream.writeByte(second);
            dataOutputStream.writeShort(third);
            dataOutputStream.writeShort(fourth);
            dataOutputStream.writeInt(fifth);
            dataOutputStream.writeShort(sixth);
            dataOutputStream.writeShort(seventh);
            dataOutputStream.writeInt(eighth);
            dataOutputStream.writeInt(ninth);
            for (int i = 0; i < 7; ++i) {
                for (int j = 0; j < 7; ++j) {
                    dataOutputStream.writeByte(grid[i][j]);
                }
            }
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(221193, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues a 210067 block: int, int, short, int, a short count, then count pairs of int
     * values[i] and short otherValues[i]. Both arrays must hold at least count entries.
     */
    public final void sendSlotEnchant(final int first, final int second, final int third, final int fourth, final int count, final int[] values, final int[] otherValues) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeInt(first);
            dataOutputStream.writeInt(second);
            dataOutputStream.writeShort(third);
            dataOutputStream.writeInt(fourth);
            dataOutputStream.writeShort(count);
            for (int i = 0; i < count; ++i) {
                dataOutputStream.writeInt(values[i]);
                dataOutputStream.writeShort(otherValues[i]);
            }
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(210067, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Inserts or updates a keyed record in the filling buffer under the block lock. A record with
     * the same id and valueA has its other columns overwritten; otherwise a new record is appended
     * while fewer than 100 are held. A new key arriving when the table is full is dropped.
     */
    public final void recordEntry(final int id, final int valueA, final int valueB, final int valueC, final boolean flag, final int byteValue) {
        this.acquireLock();
        boolean found = false;
        for (int i = 0; i < this.recordCounts[this.nextIndex]; ++i) {
            if (this.recordIds[this.nextIndex][i] == id && this.recordValuesA[this.nextIndex][i] == valueA) {
                this.recordValuesB[this.nextIndex][i] = valueB;
                this.recordValuesC[this.nextIndex][i] = valueC;
                this.recordFlags[this.nextIndex][i] = flag;
                this.recordBytes[this.nextIndex][i] = byteValue;
                found = true;
                break;
            }
        }
        if (100 > this.recordCounts[this.nextIndex]) {
            if (!found) {
                final int index = this.recordCounts[this.nextIndex];
                this.recordIds[this.nextIndex][index] = id;
                this.recordValuesA[this.nextIndex][index] = valueA;
                this.recordValuesB[this.nextIndex][index] = valueB;
                this.recordValuesC[this.nextIndex][index] = valueC;
                this.recordFlags[this.nextIndex][index] = flag;
                this.recordBytes[this.nextIndex][index] = byteValue;
                final int[] counts = this.recordCounts;
                final int nextIndex = this.nextIndex;
                ++counts[nextIndex];
            }
        }
        this.locked = false;
    }

    /**
     * Queues a 13-byte 221701 block. The order on the wire is third, first, second, then the flag
     * as a byte, so the parameter order is not the wire order.
     */
    public final void sendConfirm(final int first, final int second, final int third, final boolean flag) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(13);
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeInt(third);
            dataOutputStream.writeInt(first);
            dataOutputStream.writeInt(second);
            dataOutputStream.writeByte(flag ? 1 : 0);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(221701, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues a 211285 block: byte first, int second, the item's id, attack short, usable byte,
     * quality, grade and rank bytes, four boost shorts, then int third, short fourth, short fifth
     * and a one-byte-length Shift-JIS text. item and text must not be null, or nothing is queued.
     */
    public final void requestEntry(final int first, final int second, final Item item, final int third, final int fourth, final int fifth, final String text) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeByte(first);
            dataOutputStream.writeInt(second);
            dataOutputStream.writeInt(item.getItemId());
            dataOutputStream.writeShort(item.getAttackValue());
            dataOutputStream.writeByte(item.canUse() ? 1 : 0);
            dataOutputStream.writeByte(item.getQuality());
            dataOutputStream.writeByte(item.getGrade());
            dataOutputStream.writeByte(item.getRank());
            for (int i = 0; i < 4; ++i) {
                dataOutputStream.writeShort(item.getBoost(i));
            }
            dataOutputStream.writeInt(third);
            dataOutputStream.writeShort(fourth);
            dataOutputStream.writeShort(fifth);
            dataOutputStream.writeByte(GameView.toSjisBytes(text).length);
            dataOutputStream.write(GameView.toSjisBytes(text));
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(211285, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues a 768 block: the code byte for codeIndex, int value, then a one-byte length and the
     * Shift-JIS text.
     */
    public final void sendChat(final int codeIndex, final int value, final String text) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeByte(this.codeTable[codeIndex]);
            dataOutputStream.writeInt(value);
            dataOutputStream.writeByte(GameView.toSjisBytes(text).length);
            dataOutputStream.write(GameView.toSjisBytes(text));
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(768, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues a 17-byte 211200 block: first, second, a constant int 1, a constant byte 1, and
     * values[0]. The loop runs once, so only the first element of values is sent.
     */
    public final void sendCommand(final int first, final int second, final int[] values) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(36);
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeInt(first);
            dataOutputStream.writeInt(second);
            dataOutputStream.writeInt(1);
            dataOutputStream.writeByte(1);
            for (int i = 0; i <= 0; ++i) {
                dataOutputStream.writeInt(values[0]);
            }
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(211200, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues a 210689 block: a zero byte, int value, three one-byte-length Shift-JIS strings, a
     * two-byte-length text, and the low byte of trailer. A null texts array or a null element is
     * sent as length 0; a non-null texts array must hold at least three entries.
     */
    public final void sendStringsRecord(final int trailer, final int value, final String[] texts, final String text) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(512);
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeByte(0);
            dataOutputStream.writeInt(value);
            for (int i = 0; i < 3; ++i) {
                byte[] bytes = null;
                int length = 0;
                if (texts != null && texts[i] != null) {
                    bytes = GameView.toSjisBytes(texts[i]);
                    length = bytes.length;
                }
                dataOutputStream.writeByte(length);
                if (length > 0) {
                    dataOutputStream.write(bytes);
                }
            }
            byte[] textBytes = null;
            int textLength = 0;
            if (text != null) {
                textBytes = GameView.toSjisBytes(text);
                textLength = textBytes.length;
            }
            dataOutputStream.writeShort(textLength);
            if (textLength > 0) {
                dataOutputStream.write(textBytes);
            }
            dataOutputStream.writeByte((byte)trailer);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(210689, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues a 210438 block: int value, then a one-byte length and the Shift-JIS text. The text is
     * converted twice, once for the length and once for the bytes.
     */
    public final void sendTextRecord(final int value, final String text) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeInt(value);
            dataOutputStream.writeByte(GameView.toSjisBytes(text).length);
            dataOutputStream.write(GameView.toSjisBytes(text));
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(210438, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues a 5-byte 221442 block: an int and the flag as a byte.
     */
    public final void sendFlagRecord(final int value, final boolean flag) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(5);
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeInt(value);
            dataOutputStream.writeByte(flag ? 1 : 0);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(221442, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues a 9-byte 221700 block: int first, the flag as a byte, and int second.
     */
    public final void sendRequest(final int first, final boolean flag, final int second) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(5);
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeInt(first);
            dataOutputStream.writeByte(flag ? 1 : 0);
            dataOutputStream.writeInt(second);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(221700, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues a 3-byte 211284 block: the low byte of value and the two flags as bytes.
     */
    public final void requestList(final int value, final boolean flag, final boolean otherFlag) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(6);
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeByte(value);
            dataOutputStream.writeByte(flag ? 1 : 0);
            dataOutputStream.writeByte(otherFlag ? 1 : 0);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(211284, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    // Queues a block into the buffer being filled; blocks that do not fit are dropped
    public final void addBlock(final int blockId, final byte[] data, final int length) {
        // With sync disabled the call does nothing, so the data is neither queued nor kept.
        if (Game.isSyncEnabled()) {
            this.acquireLock();
            // A block is dropped when the filling buffer already holds 128 blocks or lacks the
            // room. For example, with bufferUsed at 20470, a 12-byte block needs more than the 10
            // bytes left and is discarded. The lock is released on every path.
            if (128 <= this.blockCounts[this.nextIndex]) {
                this.locked = false;
            }
            else if (20480 - this.bufferUsed < length) {
                this.locked = false;
            }
            else {
                final int index = this.blockCounts[this.nextIndex];
                this.blockIds[this.nextIndex][index] = blockId;
                // The block's bytes are copied into the shared buffer at the running offset; data
                // must hold at least length bytes.
                this.blockOffsets[this.nextIndex][index] = this.bufferUsed;
                System.arraycopy(data, 0, this.dataBuffers[this.nextIndex], this.bufferUsed, length);
                this.bufferUsed += length;
                this.blockLengths[this.nextIndex][index] = length;
                final int[] blockCounts = this.blockCounts;
                final int nextIndex = this.nextIndex;
                ++blockCounts[nextIndex];
                this.locked = false;
            }
        }
    }

    /**
     * Queues a 209442 block of exactly 4*count+12 bytes: a short count, count pairs of shorts, a
     * constant int 2, a constant short 1, then one pair from thirdValues[0] and fourthValues[0].
     * With count 3 that is 24 bytes.
     */
    public final void sendRewards(final int count, final int[] firstValues, final int[] secondValues, final int[] thirdValues, final int[] fourthValues) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(count * 4 + 2 + 4 + 6);
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeShort(count);
            for (int i = 0; i < count; ++i) {
                dataOutputStream.writeShort(firstValues[i]);
                dataOutputStream.writeShort(secondValues[i]);
            }
            dataOutputStream.writeInt(2);
            dataOutputStream.writeShort(1);
            for (int j = 0; j <= 0; ++j) {
                dataOutputStream.writeShort(thirdValues[j]);
                dataOutputStream.writeShort(fourthValues[j]);
            }
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(209442, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * A count of zero or less queues nothing. Otherwise it queues a 210033 block of 4+2*count
     * bytes: an int count and count shorts.
     */
    public final void sendItems(final int count, final short[] values) {
        if (count > 0) {
            try {
                final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(count * 2 + 4);
                final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
                dataOutputStream.writeInt(count);
                for (int i = 0; i < count; ++i) {
                    dataOutputStream.writeShort(values[i]);
                }
                final byte[] byteArray = byteOutputStream.toByteArray();
                this.addBlock(210033, byteArray, byteArray.length);
            }
            catch (Exception ex) { }
        }
    }

    /**
     * Queues a 210065 block: the item id as an int, rank and grade bytes, a count byte, count
     * pairs of int and short, then the low byte of last.
     */
    public final void sendProduce(final Item item, final int count, final int[] values, final int[] otherValues, final int last) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(128);
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeInt(item.getItemId());
            dataOutputStream.writeByte(item.getRank());
            dataOutputStream.writeByte(item.getGrade());
            dataOutputStream.writeByte(count);
            for (int i = 0; i < count; ++i) {
                dataOutputStream.writeInt(values[i]);
                dataOutputStream.writeShort(otherValues[i]);
            }
            dataOutputStream.writeByte(last);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(210065, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Changes the URL that the HTTP client uses for every later normal upload.
     */
    public final void sendString(final String url) {
        this.httpClient.setUrl(url);
    }

    /**
     * Stores the fields for the next ping and sets stage to 1. With requested true, run then sends
     * one normal sync, then the ping, then returns to normal syncs.
     */
    public final void setRequest(final String requestString, final int pageId, final int revision, final int requestFlags) {
        this.pageId = pageId;
        this.requestString = requestString;
        this.revision = revision;
        this.requestFlags = requestFlags;
        this.stage = 1;
    }

    /**
     * Queues a 4-byte 221711 block of two shorts.
     */
    public final void sendSkillPoint(final short first, final short second) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(4);
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeShort(first);
            dataOutputStream.writeShort(second);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(221711, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues a 28-byte 221708 block: a short followed by six shorts, twice. Each array must hold
     * at least six entries.
     */
    public final void sendStatsUpdate(final short first, final short[] firstValues, final short second, final short[] secondValues) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(28);
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeShort(first);
            for (int i = 0; i < 6; ++i) {
                dataOutputStream.writeShort(firstValues[i]);
            }
            dataOutputStream.writeShort(second);
            for (int j = 0; j < 6; ++j) {
                dataOutputStream.writeShort(secondValues[j]);
            }
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(221708, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Turns the every-cycle sync and the ping sequence on or off; the flag is read again after the
     * wait on dirty.
     */
    public final void setRequested(final boolean requested) {
        this.requested = requested;
    }

    /**
     * Returns false without queuing when count is positive and names is null or its length
     * differs. Otherwise it queues a 209924 block of an int id, a count byte and one-byte-length
     * Shift-JIS names, and returns true even if serialization throws or addBlock drops the block.
     */
    public final boolean send(final int id, final int count, final String[] names) {
        if (count > 0) {
            if (names == null) {
                return false;
            }
            if (count != names.length) {
                return false;
            }
        }
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeInt(id);
            dataOutputStream.writeByte(count);
            for (int i = 0; i < count; ++i) {
                final byte[] sjisBytes = GameView.toSjisBytes(names[i]);
                dataOutputStream.writeByte(sjisBytes.length);
                dataOutputStream.write(sjisBytes);
            }
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(209924, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
        return true;
    }

    public final int getSlotId() {
        return this.slotId;
    }

    /** Numbers the reports that need a reply matched to them; the first is 1. */
    public final int nextSequence() {
        return ++this.sequence;
    }

    /**
     * Returns the last number that nextSequence handed out, or 0 before the first call.
     */
    public final int getSequence() {
        return this.sequence;
    }

    public final void setOption(final int option) {
        this.option = option;
    }

    /**
     * Queues a 3-byte 221216 block of three low bytes.
     */
    public final void sendSkill762(final int first, final int second, final int third) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(3);
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeByte(first);
            dataOutputStream.writeByte(second);
            dataOutputStream.writeByte(third);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(221216, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues a 13-byte 221195 block: three ints and one byte.
     */
    public final void sendEffect(final int first, final int second, final int third, final int fourth) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(13);
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeInt(first);
            dataOutputStream.writeInt(second);
            dataOutputStream.writeInt(third);
            dataOutputStream.writeByte(fourth);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(221195, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues an 11-byte 221706 block: an int, three shorts and a byte.
     */
    public final void recordMove(final int first, final int second, final int third, final int fourth, final int fifth) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeInt(first);
            dataOutputStream.writeShort((short)second);
            dataOutputStream.writeShort((short)third);
            dataOutputStream.writeShort((short)fourth);
            dataOutputStream.writeByte((byte)fifth);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(221706, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues a 13-byte 210064 block: short, int, short, short, then three bytes.
     */
    public final void sendEnchant(final int first, final int second, final int third, final int fourth, final int fifth, final int sixth, final int seventh) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(13);
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeShort(first);
            dataOutputStream.writeInt(second);
            dataOutputStream.writeShort(third);
            dataOutputStream.writeShort(fourth);
            dataOutputStream.writeByte(fifth);
            dataOutputStream.writeByte(sixth);
            dataOutputStream.writeByte(seventh);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(210064, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues a 210518 block: an int, then a one-byte length and the Shift-JIS text.
     */
    public final void sendTextWithId(final int value, final String text) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeInt(value);
            dataOutputStream.writeByte(GameView.toSjisBytes(text).length);
            dataOutputStream.write(GameView.toSjisBytes(text));
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(210518, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues a 7-byte 211280 block: int first, the flag byte, a zero byte and the low byte of
     * second.
     */
    public final void requestTrades(final int first, final boolean flag, final int second) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(12);
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeInt(first);
            dataOutputStream.writeByte(flag ? 1 : 0);
            dataOutputStream.writeByte(0);
            dataOutputStream.writeByte(second);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(211280, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues a 210068 block: the item id, a count byte, count pairs of int and short, then the low
     * byte of last. Unlike sendProduce, it carries no rank or grade.
     */
    public final void sendCraft(final Item item, final int count, final int[] values, final int[] otherValues, final int last) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(128);
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeInt(item.getItemId());
            dataOutputStream.writeByte(count);
            for (int i = 0; i < count; ++i) {
                dataOutputStream.writeInt(values[i]);
                dataOutputStream.writeShort(otherValues[i]);
            }
            dataOutputStream.writeByte(last);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(210068, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues a 210433 block made of a one-byte length and the Shift-JIS text.
     */
    public final void sendTextPlain(final String text) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeByte(GameView.toSjisBytes(text).length);
            dataOutputStream.write(GameView.toSjisBytes(text));
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(210433, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues a one-byte 210520 block holding 1 or 0.
     */
    public final void sendBoolFlag(final boolean flag) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(1);
            new DataOutputStream(byteOutputStream).writeByte(flag ? 1 : 0);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(210520, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Sets the row that flushRequests uses when looking up its map entry.
     */
    public final void setCount(final int count) {
        this.count = count;
    }

    /**
     * Queues an 8-byte 209232 block of two ints.
     */
    public final void sendPairB(final int first, final int second) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(8);
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeInt(first);
            dataOutputStream.writeInt(second);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(209232, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues a 3-byte 221217 block of three low bytes.
     */
    public final void sendSkill766(final int first, final int second, final int third) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(3);
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeByte(first);
            dataOutputStream.writeByte(second);
            dataOutputStream.writeByte(third);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(221217, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues a 13-byte 221204 block: three ints and one byte.
     */
    public final void sendRecovery(final int first, final int second, final int third, final int fourth) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(13);
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeInt(first);
            dataOutputStream.writeInt(second);
            dataOutputStream.writeInt(third);
            dataOutputStream.writeByte(fourth);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(221204, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues a 210437 block made of a one-byte length and the Shift-JIS text.
     */
    public final void sendTextC(final String text) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeByte(GameView.toSjisBytes(text).length);
            dataOutputStream.write(GameView.toSjisBytes(text));
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(210437, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues a one-byte 221202 block holding the boolean.
     */
    public final void sendBoolC(final boolean flag) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(1);
            new DataOutputStream(byteOutputStream).writeBoolean(flag);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(221202, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Returns the value stored by setOption; the value stored by setCount is read through
     * getCountValue.
     */
    public final int getCount() {
        return this.option;
    }

    /**
     * Queues a 4-byte 209432 block of two shorts. syncAll uses it for type-3 log events.
     */
    public final void sendShortPair(final int first, final int second) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(4);
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeShort(first);
            dataOutputStream.writeShort(second);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(209432, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues an 8-byte 221697 block: two shorts and an int.
     */
    public final void sendTradeOffer(final int first, final int second, final int third) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(8);
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeShort(first);
            dataOutputStream.writeShort(second);
            dataOutputStream.writeInt(third);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(221697, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues a 16-byte 210001 block of four ints.
     */
    public final void requestBuy(final int first, final int second, final int third, final int fourth) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(16);
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeInt(first);
            dataOutputStream.writeInt(second);
            dataOutputStream.writeInt(third);
            dataOutputStream.writeInt(fourth);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(210001, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues a 210513 block made of a one-byte length and the Shift-JIS text.
     */
    public final void sendTextD(final String text) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeByte(GameView.toSjisBytes(text).length);
            dataOutputStream.write(GameView.toSjisBytes(text));
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(210513, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Returns the value stored by setCount.
     */
    public final int getCountValue() {
        return this.count;
    }

    /**
     * Queues a 4-byte 210435 block: a constant short 1 followed by value as a short.
     */
    public final void sendShortValue(final int value) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(4);
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeShort(1);
            dataOutputStream.writeShort(value);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(210435, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues an 8-byte 210440 block of two ints.
     */
    public final void sendIntPair(final int first, final int second) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeInt(first);
            dataOutputStream.writeInt(second);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(210440, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues a 12-byte 210002 block of three ints.
     */
    public final void requestSell(final int first, final int second, final int third) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(12);
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeInt(first);
            dataOutputStream.writeInt(second);
            dataOutputStream.writeInt(third);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(210002, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues a 210517 block made of a one-byte length and the Shift-JIS text.
     */
    public final void sendTextE(final String text) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeByte(GameView.toSjisBytes(text).length);
            dataOutputStream.write(GameView.toSjisBytes(text));
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(210517, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues a 4-byte 210436 block holding value.
     */
    public final void sendIntF(final int value) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(4);
            new DataOutputStream(byteOutputStream).writeInt(value);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(210436, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues a 5-byte 221185 block: the low byte of first and an int.
     */
    public final void sendByteInt(final int first, final int second) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(5);
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeByte((byte)first);
            dataOutputStream.writeInt(second);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(221185, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Time in milliseconds of the last buffer swap, or 0 before the first one.
     */
    public final long getStartTime() {
        return this.startTime;
    }

    /**
     * Queues a 4-byte 210439 block and then clears the player's sendPending flag. The flag is
     * cleared even if addBlock dropped the block.
     */
    public final void sendIntG(final int value) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(4);
            new DataOutputStream(byteOutputStream).writeInt(value);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(210439, byteArray, byteArray.length);
            GameScene.player.sendPending = false;
        }
        catch (Exception ex) { }
    }

    /**
     * Queues an 8-byte 221188 block of two ints. syncAll sends the money total through it.
     */
    public final void sendIntPairG(final int first, final int second) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(8);
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeInt(first);
            dataOutputStream.writeInt(second);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(221188, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Drops the queued blocks in both buffers and resets the sync counter, under the block lock.
     * Records, reset flags and bufferUsed are left as they are.
     */
    public final void clearSlots() {
        this.acquireLock();
        for (int i = 0; i < 2; ++i) {
            this.blockCounts[i] = 0;
        }
        this.syncCounter = 0;
        this.locked = false;
    }

    /**
     * Queues a 4-byte 210515 block: a constant short 1 followed by value as a short.
     */
    public final void sendShortValueH(final int value) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(4);
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeShort(1);
            dataOutputStream.writeShort(value);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(210515, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues an 8-byte 221190 block of two ints.
     */
    public final void setUnitFlag(final int first, final int second) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(8);
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeInt(first);
            dataOutputStream.writeInt(second);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(221190, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Marks the buffer now filling, so its next request carries the 209427 entry; it does not take
     * the block lock.
     */
    public final void markSlotDone() {
        this.resetFlags[this.nextIndex] = true;
    }

    /**
     * Queues a 4-byte 210516 block holding value.
     */
    public final void sendIntI(final int value) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(4);
            new DataOutputStream(byteOutputStream).writeInt(value);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(210516, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues an 8-byte 221191 block of two ints.
     */
    public final void clearUnit(final int first, final int second) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(8);
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeInt(first);
            dataOutputStream.writeInt(second);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(221191, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues a 4-byte 210519 block and then clears the player's answerPending flag, even if the
     * block was dropped.
     */
    public final void sendIntJ(final int value) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(4);
            new DataOutputStream(byteOutputStream).writeInt(value);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(210519, byteArray, byteArray.length);
            GameScene.player.answerPending = false;
        }
        catch (Exception ex) { }
    }

    /**
     * Queues an 8-byte 221196 block of two ints.
     */
    public final void sendHeal(final int first, final int second) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(8);
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeInt(first);
            dataOutputStream.writeInt(second);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(221196, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    public final boolean isAborted() {
        return this.aborted;
    }

    /**
     * run checks the flag once per cycle, so the thread ends after the cycle in progress.
     */
    public final void clearRunning() {
        this.running = false;
    }

    /**
     * Queues a 4-byte 221206 block holding value.
     */
    public final void selectUnit(final int value) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(4);
            new DataOutputStream(byteOutputStream).writeInt(value);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(221206, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues an 8-byte 221218 block of two ints.
     */
    public final void reportHpLoss(final int first, final int second) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(8);
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeInt(first);
            dataOutputStream.writeInt(second);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(221218, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Lets run start its next requested sync once a successful reply has set dirty.
     */
    public final void clearDirty() {
        this.dirty = false;
    }

    /**
     * Queues a 4-byte 221207 block holding value.
     */
    public final void deselectUnit(final int value) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(4);
            new DataOutputStream(byteOutputStream).writeInt(value);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(221207, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues an 8-byte 221699 block of two ints.
     */
    public final void sendSelectItem(final int first, final int second) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(8);
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeInt(first);
            dataOutputStream.writeInt(second);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(221699, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Spin lock shared with syncAll's Ui refresh. The holder releases it with releaseWriteLock or
     * by clearing writeLocked directly.
     */
    public final synchronized void acquireWriteLock() {
        while (this.writeLocked) {
            Thread.yield();
        }
        this.writeLocked = true;
    }

    /**
     * Queues an 8-byte 221209 block: value followed by a constant int 0.
     */
    public final void setAlarmTick(final int value) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(8);
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeInt(value);
            dataOutputStream.writeInt(0);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(221209, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues an 8-byte 209699 block of two ints.
     */
    public final void sendDeposit(final int first, final int second) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(8);
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeInt(first);
            dataOutputStream.writeInt(second);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(209699, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    public final void releaseWriteLock() {
        this.writeLocked = false;
    }

    /**
     * Queues a 4-byte 221441 block holding value.
     */
    public final void sendCancel(final int value) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(4);
            new DataOutputStream(byteOutputStream).writeInt(value);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(221441, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues an 8-byte 209700 block of two ints.
     */
    public final void sendWithdraw(final int first, final int second) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(8);
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeInt(first);
            dataOutputStream.writeInt(second);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(209700, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Empties the reply ring and resets its indexes, dropping any entries not yet read. It takes
     * no lock, although syncAll writes the same fields.
     */
    public final void clearVisible() {
        for (int i = 0; i < 128; ++i) {
            this.queue[i] = null;
            this.queueLengths[i] = 0;
        }
        this.ringHead = 0;
        this.ringTail = 0;
        this.ringCount = 0;
    }

    /**
     * Queues a 4-byte 221443 block holding value.
     */
    public final void sendLinkTarget(final int value) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(4);
            new DataOutputStream(byteOutputStream).writeInt(value);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(221443, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues an 8-byte 209703 block of two ints.
     */
    public final void sendStore(final int first, final int second) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(8);
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeInt(first);
            dataOutputStream.writeInt(second);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(209703, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Returns the oldest unread reply entry without removing it, or null when the ring is empty.
     * advanceQueue moves past it.
     */
    public final CacheEntry currentRecord() {
        if (this.ringCount <= 0) {
            return null;
        }
        return this.queue[this.ringHead];
    }

    /**
     * Queues an 8-byte 209704 block of two ints.
     */
    public final void sendMove(final int first, final int second) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(8);
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeInt(first);
            dataOutputStream.writeInt(second);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(209704, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues a 4-byte 209921 block: a constant short 16 followed by value as a short. It returns
     * false only if serialization throws, so a block dropped by addBlock still returns true.
     */
    public final boolean trySendShorts(final int value) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(4);
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeShort(16);
            dataOutputStream.writeShort(value);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(209921, byteArray, byteArray.length);
        }
        catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * Drops the head entry, wrapping at 128; an empty ring is left unchanged.
     */
    public final void advanceQueue() {
        if (this.ringCount > 0) {
            --this.ringCount;
            ++this.ringHead;
            if (128 <= this.ringHead) {
                this.ringHead = 0;
            }
        }
    }

    /**
     * Queues a 4-byte 209923 block holding value.
     */
    public final void sendIntQ(final int value) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(4);
            new DataOutputStream(byteOutputStream).writeInt(value);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(209923, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues an 8-byte 209706 block of two ints.
     */
    public final void sendIntPairQ(final int first, final int second) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(8);
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeInt(first);
            dataOutputStream.writeInt(second);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(209706, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Number of reply entries not yet read, from 0 to 128.
     */
    public final int queueSize() {
        return this.ringCount;
    }

    /**
     * Queues a 4-byte 209927 block holding value.
     */
    public final void sendIntR(final int value) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(4);
            new DataOutputStream(byteOutputStream).writeInt(value);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(209927, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues an 8-byte 209744 block of two ints.
     */
    public final void sendSkillRequest(final int first, final int second) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(8);
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeInt(first);
            dataOutputStream.writeInt(second);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(209744, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }
    
    /**
     * Worker loop that starts a cycle at most once every 1000 ms: a cycle that took 300 ms sleeps
     * 700. With requested true it waits for dirty to clear, checks requested again, and syncs as a
     * ping when stage is 2, advancing stage from 1 to 2 or from 2 to 3. Otherwise it syncs only
     * when the filling buffer has blocks; records alone do not trigger a send. Any exception
     * prints its stack trace and ends the thread.
     */
    @Override
    public final void run() {
        try {
            this.running = true;
            while (this.running) {
                final long currentTimeMillis = System.currentTimeMillis();
                if (!this.suspended) {
                    if (this.requested) {
                        while (this.dirty) {
                            Thread.yield();
                        }
                        if (this.requested) {
                            this.syncAll(this.stage == 2);
                            if (this.stage == 1) {
                                this.stage = 2;
                            }
                            else if (this.stage == 2) {
                                this.stage = 3;
                            }
                        }
                    }
                    else if (this.blockCounts[this.nextIndex] > 0) {
                        this.syncAll(false);
                    }
                }
                final long elapsed = System.currentTimeMillis() - currentTimeMillis;
                if (elapsed < 1000L) {
                    Thread.sleep(1000L - elapsed);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Queues a 209200 block with no payload.
     */
    public final void sendReset() {
        this.addBlock(209200, emptyPayload, 0);
    }

    /**
     * Queues a 4-byte 209926 block holding value.
     */
    public final void sendIntS(final int value) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(4);
            new DataOutputStream(byteOutputStream).writeInt(value);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(209926, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues an 8-byte 211281 block of two ints.
     */
    public final void requestPurchase(final int first, final int second) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(8);
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeInt(first);
            dataOutputStream.writeInt(second);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(211281, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues a 209216 block with no payload.
     */
    public final void sendStart() {
        this.addBlock(209216, emptyPayload, 0);
    }

    /**
     * Queues a 4-byte 210000 block holding value.
     */
    public final void requestShopList(final int value) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(4);
            new DataOutputStream(byteOutputStream).writeInt(value);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(210000, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues an 8-byte 221704 block of two ints.
     */
    public final void notifyChange(final int first, final int second) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeInt(first);
            dataOutputStream.writeInt(second);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(221704, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues a 210434 block with no payload.
     */
    public final void sendStop() {
        try {
            this.addBlock(210434, emptyPayload, 0);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues a 4-byte 210688 block holding value.
     */
    public final void sendIntU(final int value) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(4);
            new DataOutputStream(byteOutputStream).writeInt(value);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(210688, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues a 210514 block with no payload.
     */
    public final void sendPause() {
        try {
            this.addBlock(210514, emptyPayload, 0);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues a 4-byte 210769 block holding value.
     */
    public final void sendIntV(final int value) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(4);
            new DataOutputStream(byteOutputStream).writeInt(value);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(210769, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues a 4-byte 221197 block that always holds the constant 1234.
     */
    public final void sendResume() {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(4);
            new DataOutputStream(byteOutputStream).writeInt(1234);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(221197, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues a 4-byte 210770 block holding value.
     */
    public final void sendIntW(final int value) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(4);
            new DataOutputStream(byteOutputStream).writeInt(value);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(210770, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues a 221198 block with no payload.
     */
    public final void sendSave() {
        this.addBlock(221198, emptyPayload, 0);
    }

    /**
     * Queues a one-byte 209712 block holding the low 8 bits of value.
     */
    public final void sendByteX(final int value) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(1);
            new DataOutputStream(byteOutputStream).writeByte(value);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(209712, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues a 221199 block with no payload.
     */
    public final void sendLoad() {
        this.addBlock(221199, emptyPayload, 0);
    }

    /**
     * Queues a 210049 block: int value, one length byte from the character count of Game.userName,
     * then the name's bytes in the platform's default encoding.
     */
    public final void sendItem(final int value) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
            dataOutputStream.writeInt(value);
            dataOutputStream.writeByte(Game.userName.length());
            dataOutputStream.write(Game.userName.getBytes());
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(210049, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

    /**
     * Queues a 221208 block with no payload.
     */
    public final void sendClose() {
        this.addBlock(221208, emptyPayload, 0);
    }

    /**
     * Queues a 4-byte 211286 block holding value; the stream's capacity of 8 does not change the
     * length.
     */
    public final void requestReceive(final int value) {
        try {
            final ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(8);
            new DataOutputStream(byteOutputStream).writeInt(value);
            final byte[] byteArray = byteOutputStream.toByteArray();
            this.addBlock(211286, byteArray, byteArray.length);
        }
        catch (Exception ex) { }
    }

}
