/*
 * Groups up to maxInfluences bone ids with a triangle vertex index array. The index array starts
 * with room for 16 triangles, and both counters start at zero.
 */
package app.model;

final class Cluster {

	/**
	 * 	コンストラクタ
	 */
	Cluster(int maxInfluences) {
		super();
		this.maxInfluences = maxInfluences;
		this.boneIds = new byte[this.maxInfluences];
		this.boneCount = 0;
		this.capacity = 16;
		// Three shorts per triangle, so 16 triangles give 48 entries.
		this.triangleVertices = new short[this.capacity * 3];
		this.triangleTotal = 0;
	}

	int maxInfluences;

	byte[] boneIds;

	int boneCount;

	int capacity;

	short[] triangleVertices;
	
	int triangleTotal;
}
