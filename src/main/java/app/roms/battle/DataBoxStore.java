/*
 * Keeps an index of frame sets in "scratchpad/1" and stores or loads the frames themselves, as
 * files under "databox/" in mode 0 or through Storage in mode 1. The index is an 8-byte header
 * (magic int, version 1) and then 250 fixed 72-byte records of id, value, count and 15 slot ints,
 * where id 0 marks an empty record. storeFrames saves the frames and then writes one record per id
 * through saveRecord. isStale and loadFrameData first call loadRecord, which fills the instance
 * fields they read.
 */
package app.roms.battle;

import app.image.GifDecoder;
import app.roms.game.Game;
import app.roms.io.BinaryBuffer;
import app.roms.scene.Storage;
import app.roms.view.GameView;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class DataBoxStore {
	/**
	 * Filled by loadRecord with the matched record's count, value and slot numbers, with -1 in
	 * unused slots.
	 */
	private int recordCount;
	private int recordValue;
	private int[] slots = new int[15];
	/**
	 * Mode 0 uses databox files and mode 1 uses Storage; with any other value storeFrames writes
	 * records but no frames.
	 */
	private int mode = 0;
	public DataBoxStore() {
		mode = 0;
	}
	/**
	 * Builds a blank index of 8 + 250 * 72 = 18008 bytes, with every record's id, value and count
	 * set to 0 and every slot set to -1, and saves it through the buffer wrapping the current file
	 * bytes; true only when saveFile reports 1.
	 */
	private static boolean initStore() {
		boolean success = false;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(Game.scratchpadSizes[1]);
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(1312969305);  // header magic
			dos.writeInt(1);
			for (int i = 0; i < 250; i++) {
				dos.writeInt(0);
				dos.writeInt(0);
				dos.writeInt(0);
				for (int j = 0; j < 15; j++) dos.writeInt(-1);
			}
			dos.close();
			byte[] data = GameView.readFile("scratchpad/1");
			var o = BinaryBuffer.wrapBytes(data, data.length);
			o.writeBytes(baos.toByteArray(), baos.size());
			int result = GameView.saveFile("scratchpad/1", o.getData());
			o.clear();
			success = result == 1;
		} catch (Exception e) {}
		return success;
	}
	/**
	 * Works in three passes: check the header and rebuild the index if it is wrong, find the
	 * record holding this id or the first empty one, then save the new 72 bytes at that offset;
	 * slots from count onward are written as -1.
	 */
	private static boolean saveRecord(int id, int value, int count, int[] slotList) {
		boolean success = false;
		int offset = 0;
		boolean headerValid = false;
		try {
			byte[] data = GameView.readFile("scratchpad/1");
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			if (dis.readInt() == 1312969305 && dis.readInt() == 1) headerValid = true;
			dis.close();
			bais.close();
			if (!headerValid) { if (!initStore()) return false; }
		} catch (Exception e) { return false; }
		try {
			byte[] data = GameView.readFile("scratchpad/1");
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			if (dis.readInt() != 1312969305) { dis.close(); bais.close(); return false; }
			if (dis.readInt() != 1) { dis.close(); bais.close(); return false; }
			// Each record is the 4-byte id plus 68 more bytes, so a hit in the third record leaves
			// offset at 8 + 2 * 72 = 152.
			offset = 8;
			for (int i = 0; i < 250; i++) {
				int storedId = dis.readInt();
				if (storedId == id || storedId == 0) break;
				dis.skipBytes(68);
				offset += 72;
			}
			dis.close();
			bais.close();
		} catch (Exception e) { return false; }
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(72);
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(id);
			dos.writeInt(value);
			dos.writeInt(count);
			for (int j = 0; j < 15; j++) {
				if (j < count) dos.writeInt(slotList[j]);
				else dos.writeInt(-1);
			}
			dos.close();
			byte[] data = GameView.readFile("scratchpad/1");
			var o = BinaryBuffer.wrapBytes(data, data.length);
			o.skip(offset);
			o.writeBytes(baos.toByteArray(), baos.size());
			int result = GameView.saveFile("scratchpad/1", o.getData());
			o.clear();
			success = result == 1;
		} catch (Exception e) {}
		return success;
	}
	/**
	 * Returns true even when the id is absent, leaving value 0, count 0 and every slot -1; returns
	 * false only for an unreadable file or a bad header.
	 */
	private boolean loadRecord(int id) {
		recordValue = 0;
		recordCount = 0;
		for (int j = 0; j < 15; j++) slots[j] = -1;
		DataInputStream dis = null;
		ByteArrayInputStream bais = null;
		try {
			byte[] data = GameView.readFile("scratchpad/1");
			bais = new ByteArrayInputStream(data);
		} catch (Exception e) { return false; }
		try {
			dis = new DataInputStream(bais);
			if (dis.readInt() != 1312969305) { dis.close(); return false; }
			if (dis.readInt() != 1) { dis.close(); return false; }
			for (int i = 0; i < 250; i++) {
				int storedId = dis.readInt();
				if (storedId == id) {
					recordValue = dis.readInt();
					recordCount = dis.readInt();
					for (int j = 0; j < recordCount; j++) slots[j] = dis.readInt();
				} else if (storedId == 0) break;
				else dis.skipBytes(68);
				// The scan stops once a match has filled slot 0, so a match with count 0 keeps
				// scanning.
				if (slots[0] != -1) break;
			}
			dis.close();
			bais.close();
			return true;
		} catch (Exception e) {}
		try {
			if (dis != null) dis.close();
			if (bais != null) bais.close();
		} catch (Exception e) {}
		return false;
	}
	public final void setMode(int m) {
		mode = m;
	}
	/**
	 * Stale means no readable index, no record (value 0) or a stored value older than timestamp;
	 * in mode 1 any record with at least one slot also counts as stale.
	 */
	public final boolean isStale(int id, int timestamp) {
		if (!loadRecord(id)) return true;
		if (recordValue == 0 || recordValue < timestamp) return true;
		try {
			for (int i = 0; i < recordCount; i++) {
				if (mode == 1) {
					String key = Integer.toString(id) + Integer.toString(slots[i]) + ".gif";
					Storage.prepare();
					return true;
				}
			}
		} catch (Exception e) { return true; }
		return false;
	}
	/**
	 * Fails before any write when the counts sum to more than 100, and part-way when a count
	 * exceeds 15 or a frame fails to save; records saved earlier stay saved. File names join id
	 * and index directly, so id 12 frame 3 gives databox/123.gif.
	 */
	public final boolean storeFrames(int[] ids, int[] values, int[] counts, int recordCount, byte[][][] frames) {
		int totalFrames = 0;
		for (int i = 0; i < recordCount; i++)
			for (int j = 0; j < counts[i]; j++) totalFrames++;
		if (100 < totalFrames) return false;
		int[] slots = new int[100];
		for (int i = 0; i < 100; i++) slots[i] = -2;

		for (int i = 0; i < recordCount; i++) {
			if (counts[i] > 15) return false;
			for (int j = 0; j < counts[i]; j++) {
				if (mode == 0) {
					String path = "databox/" + Integer.toString(ids[i]) + Integer.toString(j) + ".gif";
					int result = GameView.saveFile(path, frames[i][j], false);
					if (result == 1) slots[j] = j; else slots[j] = -1;
					if (slots[j] == -1) return false;
				} else if (mode == 1) {
					String key = Integer.toString(ids[i]) + Integer.toString(j) + ".gif";
					if (Storage.initialize()) slots[j] = j; else slots[j] = -1;
					if (slots[j] == -1) return false;
				}
			}
			saveRecord(ids[i], values[i], counts[i], slots);
			// Each count is at most totalFrames, so clearing the first totalFrames entries resets
			// the slots the last id used.
			for (int j = 0; j < totalFrames; j++) slots[j] = -2;
		}
		return true;
	}
	/**
	 * Reads each slot's GIF, takes its comment bytes and joins them in slot order; returns null
	 * when the record is missing or empty or any read or parse throws.
	 */
	public final byte[] loadFrameData(int id, boolean flag) {
		byte[][] raw = new byte[15][];
		byte[][] decoded = new byte[15][];
		byte[] combined;
		if (!loadRecord(id)) return null;
		if (recordCount <= 0) return null;
		try {
			if (mode == 0)
				for (int i = 0; i < recordCount; i++)
					raw[i] = GameView.readFile("databox/" + Integer.toString(id) + Integer.toString(slots[i]) + ".gif", flag);
			else if (mode == 1)
				for (int i = 0; i < recordCount; i++) {
					String key = Integer.toString(id) + Integer.toString(slots[i]) + ".gif";
					raw[i] = Storage.loadBytes();
				}
			for (int i = 0; i < recordCount; i++)
				decoded[i] = GifDecoder.parse(raw[i]).getComment();
		} catch (Exception e) { return null; }
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < recordCount; i++)
			out.write(decoded[i], 0, decoded[i].length);
		combined = out.toByteArray();
		return combined;
	}
}
