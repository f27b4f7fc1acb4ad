package app.model;

final class Cluster {

	/**
	 * 	コンストラクタ
	 */
	Cluster(int capacity) {
		super();
		this.capacity = capacity;
		this.bytes = new byte[this.capacity];
		this.byteCount = 0;
		this.groupSize = 16;
		// Three shorts per group, so 16 groups give 48 entries.
		this.shortBuffer = new short[this.groupSize * 3];
		this.groupCount = 0;
	}

	int capacity;

	byte[] bytes;

	int byteCount;

	int groupSize;

	short[] shortBuffer;
	
	int groupCount;
}
