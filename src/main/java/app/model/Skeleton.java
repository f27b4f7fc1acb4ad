/*
 * Copies a joint array and builds the hierarchy from each joint's parentIndex: parent references,
 * child counts and child index lists. It then builds each joint's local matrix from its
 * translation and rotation, composing it with the parent's matrix when the joint is linked. The
 * inverse of that matrix goes into worldMatrix, and bindMatrix is the local matrix multiplied by
 * that inverse. After clear, getBone throws, because the array is null.
 */
package app.model;

/**
 * ボーンの集合と親子関係、ボーン行列を保持するクラス
 *
 */
public final class Skeleton {

	/**
	 * skeletonを生成し、ParentIndex, ChildCount, BoneMatrixHierarchyの設定をして返す
	 *
	 * @param bones
	 *            bone
	 * @return skel skeleton
	 */
	public static Skeleton build(Joint[] bones) {
		Skeleton skel = new Skeleton();
		skel.count = bones.length;
		skel.bones = new Joint[skel.count];
		for (int i = 0; i < skel.count; i++) {
			skel.bones[i] = new Joint(bones[i]);
		}

		for (int i = 0; i < skel.count; i++) {
			// A negative parentIndex marks a root. Any other value must be a valid index into
			// bones, or the build throws.
			final int parentIndex = skel.bones[i].parentIndex;
			if (parentIndex >= 0) {
				skel.bones[i].parent = skel.bones[parentIndex];
			} else {
				skel.bones[i].parent = null;
			}
		}

		// The child lists are filled in two passes. The first counts children to size each
		// childIndices array. The counts are then reset and reused as write cursors, so children
		// end up in ascending index order. For example, parents [-1, 0, 0] give bone 0 the list
		// {1, 2} with childCount 2.
		for (int i = 0; i < skel.count; i++) {
			skel.bones[i].childCount = 0;
		}
		for (int i = 0; i < skel.count; i++) {
			final int parentIndex = skel.bones[i].parentIndex;
			if (parentIndex >= 0) {
				skel.bones[parentIndex].childCount++;
			}
		}

		for (int i = 0; i < skel.count; i++) {
			final int childCount = skel.bones[i].childCount;
			skel.bones[i].childIndices = new int[childCount];
		}

		for (int i = 0; i < skel.count; i++) {
			skel.bones[i].childCount = 0;
		}
		for (int i = 0; i < skel.count; i++) {
			final int parentIndex = skel.bones[i].parentIndex;
			if (parentIndex >= 0) {
				final int oldChildCount = skel.bones[parentIndex].childCount;
				skel.bones[parentIndex].childIndices[oldChildCount] = i;
				skel.bones[parentIndex].childCount++;
			}
		}

		/** ボーン行列の設定 */
		for (int i = 0; i < skel.count; i++) {
			final Joint bone = skel.bones[i];
			final float[] t = bone.translation;
			final float[] r = bone.rotation;
			bone.localMatrix.setIdentity();
			bone.localMatrix.translate(t[0], t[1], t[2]);
			// Rotations are in turns, scaled by 2π, so r[1] = 0.25 is 90 degrees about Y. They are
			// applied after the translation in the order Y, X, Z.
			bone.localMatrix.rotate(2.0f * (float) Math.PI * r[1], 0f, 1f, 0f);
			bone.localMatrix.rotate(2.0f * (float) Math.PI * r[0], 1f, 0f, 0f);
			bone.localMatrix.rotate(2.0f * (float) Math.PI * r[2], 0f, 0f, 1f);

			/** 自身が連鎖したものである場合 */
			if (bone.isLinked()) {
				bone.localMatrix.setProduct(bone.parent.localMatrix,
						bone.localMatrix);
			}
			System.arraycopy(bone.localMatrix.values, 0,
					bone.worldMatrix.values, 0, 4 * 4);
			// worldMatrix starts as a copy of the final localMatrix and is inverted in place.
			bone.worldMatrix.invert(); // 逆行列
		}

		for (int i = 0; i < skel.count; i++) {
			final Joint bone = skel.bones[i];
			System.arraycopy(bone.localMatrix.values, 0,
					bone.bindMatrix.values, 0, 4 * 4);
			// bindMatrix starts as a copy of localMatrix and is multiplied by worldMatrix, which
			// holds the inverse from the previous loop.
			bone.bindMatrix.multiply(bone.worldMatrix);
		}

		return skel;
	}

	/**
	 * コンストラクタ
	 *
	 */
	private Skeleton() {
		this.count = 0;
		this.bones = null;
	}

	/**
	 * boneのgetter
	 *
	 * @param index
	 *            番号
	 * @return bone ボーン
	 */
	public final Joint getBone(int index) {
		return this.bones[index];
	}

	/**
	 * ボーンを破棄する。
	 */
	public final void clear() {
		this.count = 0;
		this.bones = null;
	}

	/**
	 * 骨構造のサイズを取得する
	 *
	 * @return count
	 */
	public final int getBoneCount() {
		return this.count;
	}

	/** bonesの個数 */
	private int count;
	/** bones */
	private Joint[] bones;
}
