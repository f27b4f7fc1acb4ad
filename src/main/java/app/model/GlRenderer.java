/*
 * Drives the fixed-function OpenGL ES 1.x pipeline through one shared instance: ensureInstance
 * creates it, initialize binds a BufferFactory and a Painter to it, and release frees them again.
 * The public setters update GL state and keep copies of the projection and view matrices in
 * Matrix4 fields, so vertices can also be transformed on the CPU. drawPrimitive and drawModel fill
 * the shared modelMatrices table and upload or skin vertices. They bracket each draw with
 * enableBlending/disableBlending and with bindMaterial/unbindMaterial, in pairs. setBlendOperator
 * must be called before any draw, because both material methods throw when it is null.
 */
package app.model;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * GlRenderer は Painter（glResources）を内包し、drawModel などの描画メソッドを提供する。
 */
public final class GlRenderer {
	/**
	 * The single instance. ensureInstance creates it under the class lock, and getInstance reads
	 * it without locking, so getInstance returns null until ensureInstance has run.
	 */
	private static GlRenderer instance;

	/**
	 * The slots array takes its length from slotCount once, at construction, so changing slotCount
	 * later does not resize it.
	 */
	private int slotCount = 8;
	private Texture slots[] = new Texture[slotCount];
	/**
	 * Null until initialize and again after release. Every drawing method calls ogl.getGl(), so
	 * all of them need initialize to have run first.
	 */
	private BufferFactory ogl = null;
	/**
	 * Built from ogl in initialize. It is non-null only between initialize and release.
	 */
	private Painter glResources = null;

	// 行列・ビューポート等は GlRenderer 自身が持つ
	private float[][] modelMatrices = new float[256][16]; // ← すべてのfloat[]を16要素にnewしておく
	/**
	 * CPU copy of the projection last set by setOrtho or setPerspective. Those methods also load a
	 * projection into GL themselves.
	 */
	private Matrix4 projectionMatrix = new Matrix4();
	/**
	 * Set by setViewMatrix. Every draw premultiplies it into the model matrices, so a change only
	 * affects later draws.
	 */
	private Matrix4 viewMatrix = new Matrix4();
	/**
	 * drawModel takes this from its matrix argument, and drawPrimitive resets it to identity.
	 */
	private Matrix4 modelMatrix = new Matrix4();
	/**
	 * The viewport fields are stored with GL's bottom-left origin, after setViewport flips y.
	 */
	private int viewportX = 0;
	private int viewportY = 0;
	private int viewportW = 0;
	private int viewportH = 0;

	// 作業用バッファ
	private Matrix4 tempModelView = new Matrix4();
	/**
	 * Shared scratch objects, reused by every draw to avoid allocation, so two draws must never
	 * run interleaved.
	 */
	private Matrix4 tempMatrix4 = new Matrix4();
	private Vector3 tempVector3 = new Vector3();
	private float[] tempColors = new float[4];

	private TexState[] texStatePool = new TexState[1];

	// BlendOperatorなど内部状態
	private BlendOperator blendOperator;
	/**
	 * Holds the value that blendOperator.apply returns in bindMaterial, and unbindMaterial passes
	 * it back to apply. Each bind must therefore be followed by its unbind before the next bind.
	 */
	private int texture;

	/**
	 * There is no GL context yet, so only the CPU-side matrices and viewport are reset, with zero
	 * viewport size until setViewport.
	 */
	private GlRenderer() {
		// 射影・ビュー・モデル行列を単位行列で初期化
		this.projectionMatrix.setIdentity();
		this.viewMatrix.setIdentity();
		this.modelMatrix.setIdentity();
		this.viewportX = 0;
		this.viewportY = 0;
		this.viewportW = 0;
		this.viewportH = 0;
	}

	/** シングルトンを確実に生成する */
	public static synchronized boolean ensureInstance() {
		// Returns true only for the call that actually constructed the instance; later calls
		// return false.
		boolean created = false;
		if (instance == null) {
			instance = new GlRenderer();
			created = true;
		}
		return created;
	}

	/** 必須： ensureInstance() 後に必ず呼ぶ */
	public static GlRenderer getInstance() {
		// return null if not initialized
		return instance;
	}

	/**  必須：1度だけの初期化 */
	public final boolean initialize(GL10 gl, int width, int height) {
		// A second initialize throws. release nulls both fields, so initialize may run again after
		// release.
		if (this.ogl != null) {
			throw new IllegalStateException("already initialized!!");
		}
		if (this.glResources != null) {
			throw new IllegalStateException("already initialized!!");
		}
		// BufferFactory 初期化
		this.ogl = BufferFactory.create(gl, width, height);
		// Painter を BufferFactory と紐づける
		this.glResources = Painter.of(this.ogl);
		// Always true; any failure surfaces as an exception instead.
		return true;
	}

	/** 必須：終了時の解放 */
	public final void release() {
		// Calling release before initialize, or calling it twice, throws.
		if (this.ogl == null) {
			throw new IllegalStateException("already disposed!!");
		}
		if (this.glResources == null) {
			throw new IllegalStateException("already disposed!!");
		}
		// リソースも解放
		if (this.glResources != null) {
			// The Painter is reset before the BufferFactory it was built on is released, the
			// reverse of creation order.
			this.glResources.reset();
			this.glResources = null;
		}
		if (this.ogl != null) {
			this.ogl.release();
			this.ogl = null;
		}
	}

	/** BufferFactory を外から触りたいときのため */
	public final BufferFactory getContext() {
		return this.ogl;
	}

	/** Painter を取得 */
	public final Painter getGlResources() {
		return this.glResources;
	}

	// ----------------------------
	// ここから先は描画メソッド
	// ----------------------------

	public final void setAlphaThreshold(float a) {
		// With GL_GREATER, only fragments whose alpha is above a pass. Alpha testing is switched
		// on only during draws, by enableBlending.
		GL10 gl = this.ogl.getGl();
		if (gl == null) {
			throw new IllegalStateException("ogl=null");
		}
		gl.glAlphaFunc(GL10.GL_GREATER, a);
	}

	/**
	 * Sets a box centred on the origin, w wide and h high, with near 1 and far 1000, in both GL
	 * and projectionMatrix.
	 */
	public final void setOrtho(float w, float h) {
		GL10 gl = this.ogl.getGl();
		if (gl == null) {
			throw new IllegalStateException();
		}
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glOrthof(-w / 2f, w / 2f, -h / 2f, h / 2f, 1f, 1000f);

		float viewLeft = -w / 2f;
		float viewRight = w / 2f;
		float viewBottom = -h / 2f;
		float viewTop = h / 2f;
		float viewNear = 1f;
		float viewFar = 1000f;

		// Example for w=800, h=480: values[0]=2/800=0.0025 and values[5]=2/480≈0.00417. values[12]
		// and values[13] are 0 because the box is symmetric. values[10]=-2/999 and
		// values[14]=-1001/999≈-1.002.
		this.projectionMatrix.values[0] = 2 / (viewRight - viewLeft);
		this.projectionMatrix.values[4] = 0;
		this.projectionMatrix.values[8] = 0;
		this.projectionMatrix.values[12] = -(viewRight + viewLeft) / (viewRight - viewLeft);
		this.projectionMatrix.values[1] = 0;
		this.projectionMatrix.values[5] = 2 / (viewTop - viewBottom);
		this.projectionMatrix.values[9] = 0;
		this.projectionMatrix.values[13] = -(viewTop + viewBottom) / (viewTop - viewBottom);
		this.projectionMatrix.values[2] = 0;
		this.projectionMatrix.values[6] = 0;
		this.projectionMatrix.values[10] = -2 / (viewFar - viewNear);
		this.projectionMatrix.values[14] = -(viewFar + viewNear) / (viewFar - viewNear);
		this.projectionMatrix.values[3] = 0;
		this.projectionMatrix.values[7] = 0;
		this.projectionMatrix.values[11] = 0;
		this.projectionMatrix.values[15] = 1;
	}

	public final void clearColor(float red, float green, float blue) {
		GL10 gl = this.ogl.getGl();
		if (gl == null) {
			throw new IllegalStateException();
		}
		gl.glClearColor(red, green, blue, 1f);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
	}

	public final void setPerspective(float nearPlane, float farPlane, float fov, float aspect) {
		GL10 gl = this.ogl.getGl();
		if (gl == null) {
			throw new IllegalStateException();
		}
		// near must be positive and fov must lie strictly between 0 and 180 degrees, because
		// tan(fov/2) diverges at 180.
		if (nearPlane <= 0) {
			throw new IllegalArgumentException("near=" + nearPlane);
		}
		if (fov <= 0) throw new IllegalArgumentException("angle=" + fov);
		if (fov >= 180f) {
			throw new IllegalArgumentException("angle=" + fov);
		}
		// fov は度数で渡される
		float fh = (float) Math.tan(Math.toRadians(fov / 2f)) * nearPlane * 2f;
		float fw = fh * aspect;

		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glFrustumf(-fw / 2f, fw / 2f, -fh / 2f, fh / 2f, nearPlane, farPlane);

		float viewLeft = -fw / 2f;
		float viewRight = fw / 2f;
		float viewBottom = -fh / 2f;
		float viewTop = fh / 2f;

		// With those bounds values[0]=2/1.732≈1.155 and values[5]≈1.732. Entries 8 and 9 are 0
		// because the frustum is symmetric. With far=100, values[10]=-101/99≈-1.020 and
		// values[14]=-200/99≈-2.020.
		this.projectionMatrix.values[0] = 2 / (viewRight - viewLeft);
		this.projectionMatrix.values[4] = 0;
		this.projectionMatrix.values[8] = -(viewRight + viewLeft) / (viewRight - viewLeft);
		this.projectionMatrix.values[12] = 0;
		this.projectionMatrix.values[1] = 0;
		this.projectionMatrix.values[5] = 2 / (viewTop - viewBottom);
		this.projectionMatrix.values[9] = -(viewTop + viewBottom) / (viewTop - viewBottom);
		this.projectionMatrix.values[13] = 0;
		this.projectionMatrix.values[2] = 0;
		this.projectionMatrix.values[6] = 0;
		this.projectionMatrix.values[10] = -(farPlane + nearPlane) / (farPlane - nearPlane);
		this.projectionMatrix.values[14] = -2 * (farPlane * nearPlane) / (farPlane - nearPlane);
		this.projectionMatrix.values[3] = 0;
		this.projectionMatrix.values[7] = 0;
		this.projectionMatrix.values[11] = -0;
		this.projectionMatrix.values[15] = 1;
	}

	public final void setViewport(int x, int y, int w, int h) {
		GL10 gl = this.ogl.getGl();
		if (gl == null) {
			throw new IllegalStateException();
		}
		// y counts from the top of the surface, but GL counts from the bottom. Example: surface
		// height 480, y=0, h=100 gives GL y=380.
		gl.glViewport(x, this.ogl.getHeight() - (y + h), w, h);

		this.viewportX = x;
		this.viewportY = this.ogl.getHeight() - (y + h);
		this.viewportW = w;
		this.viewportH = h;
	}

	public final void setBlendOperator(BlendOperator bo) {
		// Must be set before any draw; bindMaterial and unbindMaterial throw IllegalStateException
		// while it is null.
		this.blendOperator = bo;
	}

	// ----------------------------
	// 以下は描画ロジック全般 (drawModel, bindMaterial など)
	// ----------------------------

	public final void drawPrimitive(MeshBuffers primitive) {
		// Draws a MeshBuffers through blend setup, CPU upload, material bind, glDrawElements and
		// unbind. Only storage mode 0 uploads vertices and issues draw calls here.
		if (primitive == null) {
			throw new NullPointerException("primitive=null");
		}
		GL10 gl = this.ogl.getGl();
		if (gl == null) {
			throw new IllegalStateException();
		}
		int drawCount = primitive.getDrawCount();
		int type = primitive.getType();
		// Nothing is drawn when there are no items. A material with blendEnabled false is skipped
		// as well, while a null material draws with bindMaterial's default state.
		if (drawCount <= 0) {
			return;
		}
		Material material = primitive.getBindings();
		if (material != null && (!material.blendEnabled)) {
			return;
		}
		// Blending is enabled before any upload, and disableBlending at the end undoes it.
		this.enableBlending();

		gl = this.ogl.getGl();
		if (gl == null) {
			throw new IllegalStateException();
		}

		// Slot 0 becomes view × identity, which uploadPrimitive later applies to positions on the
		// CPU.
		this.modelMatrix.setIdentity();
		this.tempModelView.setIdentity();
		this.tempModelView.multiply(this.viewMatrix);
		this.tempModelView.multiply(this.modelMatrix);
		System.arraycopy(this.tempModelView.values, 0, this.modelMatrices[0], 0, 16);

		// For a nonzero storage mode with type 0, slots 0 to 3 receive the view matrix combined
		// with a corner offset. Example: scale 2 gives size 1, and corners (-1,1), (1,1), (1,-1),
		// (-1,-1) in that order, which overwrites slot 0.
		if (primitive.getStorageMode() != 0
				&& primitive.getType() == 0) {
			// Billboard
			float size = primitive.getScale() / 2f;
			this.tempMatrix4.setIdentity();
			this.tempMatrix4.translate(-size, size, 0f);
			this.tempMatrix4.multiply(this.tempModelView);
			System.arraycopy(this.tempMatrix4.values, 0, this.modelMatrices[0], 0, 16);

			this.tempMatrix4.setIdentity();
			this.tempMatrix4.translate(size, size, 0f);
			this.tempMatrix4.multiply(this.tempModelView);
			System.arraycopy(this.tempMatrix4.values, 0, this.modelMatrices[1], 0, 16);

			this.tempMatrix4.setIdentity();
			this.tempMatrix4.translate(size, -size, 0f);
			this.tempMatrix4.multiply(this.tempModelView);
			System.arraycopy(this.tempMatrix4.values, 0, this.modelMatrices[2], 0, 16);

			this.tempMatrix4.setIdentity();
			this.tempMatrix4.translate(-size, -size, 0f);
			this.tempMatrix4.multiply(this.tempModelView);
			System.arraycopy(this.tempMatrix4.values, 0, this.modelMatrices[3], 0, 16);
		}

		// Vertices in mode 0 are already transformed on the CPU, so GL's modelview must be
		// identity to avoid applying the view twice.
		if (primitive.getStorageMode() == 0) {
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
		}

		// 頂点・法線・色バッファをアップロード
		this.uploadPrimitive(primitive);

		// マテリアルをバインド
		this.bindMaterial(material, primitive.getStorageMode());

		// 描画
		if (primitive.getStorageMode() == 0) {
			// Types 0 and 3 take 6 indices per item (two triangles), type 1 takes 2 (one line) and
			// type 2 takes 3 (one triangle). Example: 10 items of type 0 give 60 indices. Any
			// other type leaves the count at 0 and draws nothing.
			int indicesCount = 0;
			if (type == 0) {
				indicesCount = drawCount * 3 * 2;
			} else if (type == 1) {
				indicesCount = drawCount * 2;
			} else if (type == 2) {
				indicesCount = drawCount * 3;
			} else if (type == 3) {
				indicesCount = drawCount * 3 * 2;
			}
			ShortBuffer buf = primitive.getIndexBuffer();
			if (type == 0) {
				buf.position(0);
				gl.glDrawElements(GL10.GL_TRIANGLES, indicesCount, GL10.GL_UNSIGNED_SHORT, buf);
			} else if (type == 1) {
				// The line width comes from getLevel and is put back to 1 after the draw, so later
				// lines are unaffected.
				gl.glLineWidth(primitive.getLevel());
				buf.position(0);
				gl.glDrawElements(GL10.GL_LINES, indicesCount, GL10.GL_UNSIGNED_SHORT, buf);
				gl.glLineWidth(1f);
			} else if (type == 2) {
				buf.position(0);
				gl.glDrawElements(GL10.GL_TRIANGLES, indicesCount, GL10.GL_UNSIGNED_SHORT, buf);
			} else if (type == 3) {
				buf.position(0);
				gl.glDrawElements(GL10.GL_TRIANGLES, indicesCount, GL10.GL_UNSIGNED_SHORT, buf);
			}
		}

		// The material is unbound first, then the vertex and colour arrays are disabled.
		this.unbindMaterial(material);

		gl = this.ogl.getGl();
		if (gl == null) {
			throw new IllegalStateException();
		}
		// The arrays are disabled only for modes 0 and 2; other modes leave client state as it
		// was.
		if (primitive.getStorageMode() == 0) {
			gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		} else if (primitive.getStorageMode() == 2) {
			gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		}
		this.disableBlending();
	}

	// --------------------------
	// アニメーション含むモデル描画 (drawModel)
	// --------------------------

	public final void drawModel(Model model, float[] matrix) {
		// Draws a Model by filling one matrix per bone and then following one of two paths. Mode 0
		// skins the vertices on the CPU into one buffer and draws each group's first unit. Mode 2
		// draws each batch with its own matrix loaded into GL_MODELVIEW.
		if (model == null) {
			throw new NullPointerException("model=null");
		}
		GL10 gl = this.ogl.getGl();
		if (gl == null) {
			throw new IllegalStateException();
		}

		// One material and one index group per group index; the loops below run this many times.
		int indexBuffCount = model.getGroupCount();
		this.enableBlending();

		// 行列を計算して modelMatrices に格納
		this.applyModelMatrices(model, matrix);

		gl = ogl.getGl();
		if (gl == null) {
			throw new IllegalStateException();
		}

		int vertexTotalCount = model.getVertexCount();
		int jointsPerVertex = model.getWeightsPerVertex();

		// 頂点データアップロード (static/pbo)
		if (model.getMode() == 0) {
			// BufferFactory のバッファにスキニング結果をアップロード
			float[] position = model.getPositions();
			FloatBuffer weightBuffer = model.getWeightBuffer();
			byte[] blend = model.getBoneIndices();
			float[] weights = model.getBoneWeights();
			// Buffer slot 0 receives the skinned positions, 3 floats per vertex, while skinned is
			// the float array they are computed in.
			FloatBuffer fb = this.ogl.getFloatBuffer(vertexTotalCount * 3, 0);
			this.ogl.getFloatBuffer(vertexTotalCount * 3, 1);
			float[] skinned = this.ogl.getFloats(vertexTotalCount * 3);

			// Each vertex becomes the weighted sum of its bones' modelMatrices transforms.
			// applyModelMatrices has just filled those matrices.
			skinVertices(gl, fb, skinned, position, modelMatrices, vertexTotalCount, blend, weights, jointsPerVertex);

			weightBuffer.position(0);
			// The colour pointer is set here, but bindMaterial enables the colour array only when
			// bit 4 of precision is set.
			gl.glColorPointer(4, GL10.GL_FLOAT, 0, weightBuffer);

		} else if (model.getMode() == 2) {
			// In mode 2 the stored vertices go to GL untransformed; drawMeshParts supplies each
			// batch's matrix through GL_MODELVIEW.
			FloatBuffer fb = model.getVertexBuffer();
			FloatBuffer weightBuffer = model.getWeightBuffer();

			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			fb.position(0);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, fb);

			weightBuffer.position(0);
			gl.glColorPointer(4, GL10.GL_FLOAT, 0, weightBuffer);
		}

		if (model.getMode() == 0) {
			for (int ii = 0; ii < indexBuffCount; ++ii) {
				Material material = model.getMaterial(ii);
				// A group is drawn when its material is null or blending is enabled on it, the
				// same filter drawPrimitive uses.
				if (material == null || material.blendEnabled) {
					this.bindMaterial(material, model.getMode());

					// 頂点ドロー
					IndexHolder bb = model.getUnit(ii, 0);
					if (this.ogl.getGl() == null) {
						throw new IllegalStateException();
					}
					// The count is in triangles, so it is multiplied by 3 to get indices. Only
					// unit 0 of each group is drawn.
					int cnt0 = bb.count * 3;
					ShortBuffer sb = bb.buffer;
					sb.position(0);
					if (cnt0 > 0) {
						gl.glDrawElements(GL10.GL_TRIANGLES, cnt0, GL10.GL_UNSIGNED_SHORT, sb);
					}
					this.unbindMaterial(material);
				}
			}

		} else if (model.getMode() == 2) {
			BufferFactory.allocFloatBuffer(16);
			for (int ii = 0; ii < indexBuffCount; ++ii) {
				Material material = model.getMaterial(ii);
				if (material == null || material.blendEnabled) {
					this.bindMaterial(material, model.getMode());
					// The batches of group ii are collected, and each batch's firstVertex selects
					// the entry of modelMatrices used to draw it.
					int nBatch = model.getGroupBoneCount(ii);
					SkinBatch[] bbb = new SkinBatch[nBatch];
					for (int jj = 0; jj < nBatch; ++jj) {
						bbb[jj] = model.getGroup(ii, jj);
					}
					int[] vvv = new int[nBatch];
					for (int jj = 0; jj < nBatch; ++jj) {
						vvv[jj] = bbb[jj].firstVertex;
					}
					drawMeshParts(gl, bbb, nBatch, modelMatrices, vvv);
					this.unbindMaterial(material);
				}
			}
		}
		this.disableBlending();
	}

	/**
	 * A null argument resets the view to identity; otherwise the first 16 floats are copied in. GL
	 * is not touched, but the method still needs initialize.
	 */
	public final void setViewMatrix(float[] matView) {
		GL10 gl = this.ogl.getGl();
		if (gl == null) {
			throw new IllegalStateException();
		}
		if (matView == null) {
			this.viewMatrix.setIdentity();
		} else {
			System.arraycopy(matView, 0, this.viewMatrix.values, 0, 16);
		}
	}

	/**
	 * Does work only for storage mode 0. It transforms positions by slot 0 on the CPU, expands
	 * type 0 points into quads, and points GL at the vertex, normal and colour arrays.
	 */
	private void uploadPrimitive(MeshBuffers primitive) {
		int vertexCount = primitive.getVertexCount();
		int t = primitive.getType();
		GL10 gl = ogl.getGl();
		if (gl == null) {
			throw new IllegalStateException();
		}

		if (primitive.getStorageMode() == 0) {
			// static
			int uu = (t == 0 ? vertexCount * 4 : vertexCount);
			// 位置(頂点)
			float[] position = primitive.getPositions();
			float[] z = ogl.getFloats(uu * 3);
			FloatBuffer fb = ogl.getFloatBuffer(uu * 3, 0);

			float scale = primitive.getScale();
			float ff = scale / 2.0f;
			System.arraycopy(modelMatrices[0], 0, this.tempModelView.values, 0, 16);

			for (int ii = 0; ii < vertexCount; ++ii) {
				this.tempVector3.x = position[ii * 3 + 0];
				this.tempVector3.y = position[ii * 3 + 1];
				this.tempVector3.z = position[ii * 3 + 2];
				this.tempModelView.transformVector(this.tempVector3);
				z[ii * 3 + 0] = this.tempVector3.x;
				z[ii * 3 + 1] = this.tempVector3.y;
				z[ii * 3 + 2] = this.tempVector3.z;
			}
			if (t == 0) {
				// The loop runs backwards because corners are written into the same array they are
				// read from. Vertex ii reads floats ii*3..ii*3+2 and writes ii*12..ii*12+11, which
				// lie above every source that is still unread. Example: vertex 1 moves from floats
				// 3..5 to 12..23.
				for (int ii = vertexCount - 1; ii >= 0; --ii) {
					float x = z[ii * 3 + 0];
					float y = z[ii * 3 + 1];
					float zz = z[ii * 3 + 2];
					// The offsets are applied after the view transform, so each quad lies in a
					// plane facing the camera. Example: scale 4 gives ff=2, and point (10,5)
					// yields corners (8,7), (12,7), (12,3), (8,3) at the same z.
					z[(ii * 4 + 0) * 3 + 0] = x - ff;
					z[(ii * 4 + 0) * 3 + 1] = y + ff;
					z[(ii * 4 + 0) * 3 + 2] = zz;

					z[(ii * 4 + 1) * 3 + 0] = x + ff;
					z[(ii * 4 + 1) * 3 + 1] = y + ff;
					z[(ii * 4 + 1) * 3 + 2] = zz;

					z[(ii * 4 + 2) * 3 + 0] = x + ff;
					z[(ii * 4 + 2) * 3 + 1] = y - ff;
					z[(ii * 4 + 2) * 3 + 2] = zz;

					z[(ii * 4 + 3) * 3 + 0] = x - ff;
					z[(ii * 4 + 3) * 3 + 1] = y - ff;
					z[(ii * 4 + 3) * 3 + 2] = zz;
				}
			}
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			// clear resets the position before the put, and position(0) makes GL read from the
			// first float.
			fb.clear();
			fb.put(z, 0, uu * 3);
			fb.position(0);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, fb);

			// --------------------------------------
			// 法線ベクトル (NormalBuffer) → MODE_STATIC の場合は頂点×行列で変換
			float[] normal = primitive.getPositions(); // 法線にも positions を使う
			float[] z4 = ogl.getFloats(uu * 3);
			FloatBuffer fb2 = ogl.getFloatBuffer(uu * 3, 1);

			// Translation is zeroed so that these direction vectors are only rotated and scaled,
			// not moved.
			System.arraycopy(modelMatrices[0], 0, this.tempModelView.values, 0, 16);
			this.tempModelView.values[12] = 0f;
			this.tempModelView.values[13] = 0f;
			this.tempModelView.values[14] = 0f;
			this.tempModelView.values[15] = 1f;
			for (int ii = 0; ii < vertexCount; ++ii) {
				this.tempVector3.x = normal[ii * 3 + 0];
				this.tempVector3.y = normal[ii * 3 + 1];
				this.tempVector3.z = normal[ii * 3 + 2];
				this.tempModelView.transformVector(this.tempVector3);
				z4[ii * 3 + 0] = this.tempVector3.x;
				z4[ii * 3 + 1] = this.tempVector3.y;
				z4[ii * 3 + 2] = this.tempVector3.z;
			}
			if (t == 0) {
				// Each point's vector is copied unchanged to all four of its corners.
				for (int ii = vertexCount - 1; ii >= 0; --ii) {
					float x = z4[ii * 3 + 0];
					float y = z4[ii * 3 + 1];
					float zz = z4[ii * 3 + 2];
					z4[(ii * 4 + 0) * 3 + 0] = x;
					z4[(ii * 4 + 0) * 3 + 1] = y;
					z4[(ii * 4 + 0) * 3 + 2] = zz;

					z4[(ii * 4 + 1) * 3 + 0] = x;
					z4[(ii * 4 + 1) * 3 + 1] = y;
					z4[(ii * 4 + 1) * 3 + 2] = zz;

					z4[(ii * 4 + 2) * 3 + 0] = x;
					z4[(ii * 4 + 2) * 3 + 1] = y;
					z4[(ii * 4 + 2) * 3 + 2] = zz;

					z4[(ii * 4 + 3) * 3 + 0] = x;
					z4[(ii * 4 + 3) * 3 + 1] = y;
					z4[(ii * 4 + 3) * 3 + 2] = zz;
				}
			}
			fb2.clear();
			fb2.put(z4, 0, uu * 3);
			fb2.position(0);
			gl.glNormalPointer(GL10.GL_FLOAT, 0, fb2);

			// --------------------------------------
			// 色 (ColorBuffer)
			FloatBuffer ff3 = primitive.getColorBuffer();
			// The colour array enabled here is disabled again by drawPrimitive after the draw.
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
			ff3.position(0);
			gl.glColorPointer(4, GL10.GL_FLOAT, 0, ff3);
		}
	}

	private static void skinVertices(
			GL10 gl,
			FloatBuffer fb,
			float[] skinned,
			float[] position, // 元の頂点座標
			float[][] mats,
			int vertexTotalCount,
			byte[] blend,
			float[] weights,
			int jointsPerVertex) {

		// The method is static, so it allocates its own scratch objects instead of using the
		// instance ones.
		Matrix4 matForSkin = new Matrix4();
		Vector3 inVertex = new Vector3();

		// CPUスキニング:
		// 各頂点ごとに、jointsPerVertex本のボーン行列でスキニングし、skinnedに結果を格納
		for (int i = 0; i < vertexTotalCount; i++) {
			// 出力ベクトルを一旦0初期化
			skinned[i * 3 + 0] = 0f;
			skinned[i * 3 + 1] = 0f;
			skinned[i * 3 + 2] = 0f;

			// 各ジョイントの影響を足し合わせる
			for (int j = 0; j < jointsPerVertex; j++) {
				// The mask reads the byte as unsigned, so the byte -1 selects matrix 255.
				int bIndex = blend[i * jointsPerVertex + j] & 0xFF;
				float wt = weights[i * jointsPerVertex + j];
				// Influences with weight 0 or less are skipped. A vertex with no positive weight
				// ends at the origin. Example: weights 0.25 and 0.75 on transformed points (4,0,0)
				// and (0,4,0) give (1,3,0).
				if (wt > 0) {
					System.arraycopy(mats[bIndex], 0, matForSkin.values, 0, 16);

					inVertex.x = position[i * 3 + 0];
					inVertex.y = position[i * 3 + 1];
					inVertex.z = position[i * 3 + 2];
					matForSkin.transformVector(inVertex);

					skinned[i * 3 + 0] += inVertex.x * wt;
					skinned[i * 3 + 1] += inVertex.y * wt;
					skinned[i * 3 + 2] += inVertex.z * wt;
				}
			}
		}
		// スキニング結果を FloatBuffer に詰め直す
		fb.put(skinned, 0, vertexTotalCount * 3);

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		fb.position(0);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, fb);
	}

	/**
	 * バッチ単位でメッシュを描画する。
	 */
	private static void drawMeshParts(
			GL10 gl,
			SkinBatch[] batches,
			int batchCount,
			float[][] mats,
			int[] v) {

		// One 16-float buffer is reused to pass each batch's matrix.
		FloatBuffer buff = BufferFactory.allocFloatBuffer(16);

		for (int ii = 0; ii < batchCount; ii++) {
			SkinBatch bat = batches[ii];
			// バッチごとの行列を ModelView に設定
			float[] matool = mats[v[ii]];
			buff.clear();
			buff.put(matool);
			buff.position(0);

			// Identity followed by glMultMatrixf simply loads the matrix. The view is already
			// folded into it, so it replaces GL's modelview completely.
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
			gl.glMultMatrixf(buff);

			// A batch draws vertexTotal×3 indices. A batch with count 0 is skipped after its
			// matrix has already been loaded.
			int ccount = bat.vertexTotal * 3;
			ShortBuffer sb = bat.indexBuffer;
			if (ccount <= 0) {
				continue;
			}
			sb.position(0);
			gl.glDrawElements(GL10.GL_TRIANGLES, ccount, GL10.GL_UNSIGNED_SHORT, sb);
		}
	}

	/**
	 * Sets GL state for one material. A null material gets standard alpha blending and depth
	 * testing with writes. For a non-null material, bit 1 of precision enables normals, bit 2
	 * texture coordinates and bit 4 colours. lighting turns on face culling, shadeMode 0 selects
	 * flat and 1 smooth shading, and dithering switches depth testing on.
	 */
	private void bindMaterial(Material p, int storageMode) {
		GL10 gl = this.ogl.getGl();
		if (gl == null) {
			throw new IllegalStateException();
		}
		if (this.blendOperator == null) {
			throw new IllegalStateException("blend_operator=null");
		}
		if (p != null) {
			int n = p.precision;
			if (p.lighting) {
				gl.glEnable(GL10.GL_CULL_FACE);
			}
			int sh = p.shadeMode;
			if (sh == 0) {
				gl.glShadeModel(GL10.GL_FLAT);
			} else if (sh == 1) {
				gl.glShadeModel(GL10.GL_SMOOTH);
			}
			if (p.dithering) {
				gl.glEnable(GL10.GL_DEPTH_TEST);
				gl.glDepthFunc(GL10.GL_LESS);
				gl.glDepthMask(true);
			} else {
				gl.glDisable(GL10.GL_DEPTH_TEST);
				gl.glDepthMask(false);
			}
			// The indices of the non-null textures are packed into ww, so the present textures use
			// consecutive units. Example: textures 1 and 3 go to TEXTURE0 and TEXTURE1.
			int sz3 = 0;
			int[] ww = new int[4];
			if (p.textures[0] != null) {
				ww[sz3] = 0;
				sz3++;
			}
			if (p.textures[1] != null) {
				ww[sz3] = 1;
				sz3++;
			}
			if (p.textures[2] != null) {
				ww[sz3] = 2;
				sz3++;
			}
			if (p.textures[3] != null) {
				ww[sz3] = 3;
				sz3++;
			}
			for (int ii = 0; ii < sz3; ++ii) {
				if (ii == 0) {
					gl.glActiveTexture(GL10.GL_TEXTURE0);
					gl.glClientActiveTexture(GL10.GL_TEXTURE0);
					if ((n & 2) != 0) {
						gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
					}
				} else if (ii == 1) {
					gl.glActiveTexture(GL10.GL_TEXTURE1);
					gl.glClientActiveTexture(GL10.GL_TEXTURE1);
					if ((n & 2) != 0) {
						gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
					}
				} else if (ii == 2) {
					gl.glActiveTexture(GL10.GL_TEXTURE2);
					gl.glClientActiveTexture(GL10.GL_TEXTURE2);
					if ((n & 2) != 0) {
						gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
					}
				} else if (ii == 3) {
					gl.glActiveTexture(GL10.GL_TEXTURE3);
					gl.glClientActiveTexture(GL10.GL_TEXTURE3);
					if ((n & 2) != 0) {
						gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
					}
				} else {
					break;
				}
				int tt = ww[ii];

				Texture tex = p.textures[tt];

				gl = this.ogl.getGl();
				if (gl == null) {
					throw new IllegalStateException();
				}
				if (tex != null) {
					gl.glBindTexture(GL10.GL_TEXTURE_2D, tex.getTextureId());
					gl.glEnable(GL10.GL_TEXTURE_2D);
					// Filter 0 is nearest, 1 is linear (nearest-mipmap when mipmaps exist) and 2
					// is trilinear. Wrap 0 clamps and 1 repeats; any other value leaves the
					// texture's current parameters.
					if (tex.getFilter() == 0) {
						// nearest
						if (tex.hasMipmaps()) {
							gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
									GL10.GL_NEAREST_MIPMAP_NEAREST);
						} else {
							gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
						}
						gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
					} else if (1 == tex.getFilter()) {
						// linear
						if (tex.hasMipmaps()) {
							gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
									GL10.GL_LINEAR_MIPMAP_NEAREST);
						} else {
							gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
						}
						gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
					} else if (2 == tex.getFilter()) {
						gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
								GL10.GL_LINEAR_MIPMAP_LINEAR);
						gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
					}
					if (tex.getWrap() == 0) {
						gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
						gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
					} else if (1 == tex.getWrap()) {
						gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
						gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
					}
				} else {
					gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
					gl.glDisable(GL10.GL_TEXTURE_2D);
				}
				// The texture matrix scales coordinates from 0..1 down to the used part of a
				// padded texture. Example: a 100×60 image in a 128×64 texture gives kx=0.78125 and
				// ky=0.9375. The material's own matrix for that texture index is then multiplied
				// on.
				gl.glMatrixMode(GL10.GL_TEXTURE);
				gl.glLoadIdentity();
				if (tex != null) {
					float kx = ((float) tex.getWidth() / tex.getPaddedWidth());
					float ky = ((float) tex.getHeight() / tex.getPaddedHeight());
					gl.glScalef(kx, ky, 1.0f);
				}
				tt = ww[ii];
				gl.glMultMatrixf(BufferFactory.wrapFloats(p.matrices[tt]));

				// Texture coordinates come from p.buffers at the texture's original index, not at
				// its unit number.
				if (storageMode == 0) {
					tt = ww[ii];
					FloatBuffer fb = p.buffers[tt];
					fb.position(0);
					gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, fb);
				} else if (storageMode == 2) {
					tt = ww[ii];
					FloatBuffer fb = p.buffers[tt];
					fb.position(0);
					gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, fb);
				}
			}
			// Unit 0 is made active again before the blend operator and the colour are applied.
			gl.glActiveTexture(GL10.GL_TEXTURE0);
			gl.glClientActiveTexture(GL10.GL_TEXTURE0);
			this.texture = this.blendOperator.apply(p.stages[0]);
			float[] a = p.ambient;
			// ambient becomes the constant vertex colour whenever the colour array is not enabled.
			gl.glColor4f(a[0], a[1], a[2], a[3]);
			if ((n & 1) != 0) {
				gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
			}
			if ((n & 4) != 0) {
				gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
			}
		} else {
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			gl.glEnable(GL10.GL_DEPTH_TEST);
			gl.glDepthFunc(GL10.GL_LESS);
			gl.glDepthMask(true);
		}
	}

	/**
	 * Returns GL to a fixed baseline after bindMaterial. The per-unit texture parameters below are
	 * written to the texture still bound on that unit before it is unbound, and bindMaterial sets
	 * them again on each bind. A null material gets replace blending (ONE, ZERO) with depth
	 * testing off.
	 */
	private void unbindMaterial(Material p) {
		GL10 gl = this.ogl.getGl();
		if (gl == null) {
			throw new IllegalStateException();
		}
		if (this.blendOperator == null) {
			throw new IllegalStateException("blend_operator=null");
		}
		if (p != null) {
			int n = p.precision;
			if (p.lighting) {
				gl.glDisable(GL10.GL_CULL_FACE);
			}
			gl.glShadeModel(GL10.GL_SMOOTH);
			gl.glEnable(GL10.GL_DEPTH_TEST);
			gl.glDepthFunc(GL10.GL_LESS);
			gl.glDepthMask(true);
			int sz3 = 0;
			int[] ww = new int[4];
			if (p.textures[0] != null) {
				ww[sz3] = 0;
				sz3++;
			}
			if (p.textures[1] != null) {
				ww[sz3] = 1;
				sz3++;
			}
			if (p.textures[2] != null) {
				ww[sz3] = 2;
				sz3++;
			}
			if (p.textures[3] != null) {
				ww[sz3] = 3;
				sz3++;
			}
			for (int ii = 0; ii < sz3; ++ii) {
				if (ii == 0) {
					gl.glActiveTexture(GL10.GL_TEXTURE0);
					gl.glClientActiveTexture(GL10.GL_TEXTURE0);
					if ((n & 2) != 0) {
						gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
					}
				} else if (ii == 1) {
					gl.glActiveTexture(GL10.GL_TEXTURE1);
					gl.glClientActiveTexture(GL10.GL_TEXTURE1);
					if ((n & 2) != 0) {
						gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
					}
				} else if (ii == 2) {
					gl.glActiveTexture(GL10.GL_TEXTURE2);
					gl.glClientActiveTexture(GL10.GL_TEXTURE2);
					if ((n & 2) != 0) {
						gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
					}
				} else if (ii == 3) {
					gl.glActiveTexture(GL10.GL_TEXTURE3);
					gl.glClientActiveTexture(GL10.GL_TEXTURE3);
					if ((n & 2) != 0) {
						gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
					}
				} else {
					break;
				}
				gl.glMatrixMode(GL10.GL_TEXTURE);
				gl.glLoadIdentity();
				gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);

				// The texture coordinate array is disabled regardless of precision bit 2.
				gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

				gl = this.ogl.getGl();
				if (gl == null) {
					throw new IllegalStateException();
				}

				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
				gl.glDisable(GL10.GL_TEXTURE_2D);
			}
			gl.glActiveTexture(GL10.GL_TEXTURE0);
			gl.glClientActiveTexture(GL10.GL_TEXTURE0);

			// This passes back the value that bindMaterial obtained from apply.
			this.blendOperator.apply(this.texture);
			gl.glColor4f(1f, 1f, 1f, 1f);
			if ((n & 1) != 0) {
				gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
			}
			if ((n & 4) != 0) {
				gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
			}
		} else {
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ZERO);
			gl.glDisable(GL10.GL_DEPTH_TEST);
			gl.glDepthFunc(GL10.GL_LESS);
			gl.glDepthMask(true);
		}
	}

	/**
	 * Paired with disableBlending, which inverts each of these four switches exactly; every draw
	 * method calls both.
	 */
	private void enableBlending() {
		GL10 gl = this.ogl.getGl();
		if (gl == null) {
			throw new IllegalStateException();
		}
		gl.glEnable(GL10.GL_ALPHA_TEST);
		gl.glEnable(GL10.GL_BLEND);
		gl.glDisable(GL10.GL_DITHER);
		gl.glDisable(GL10.GL_MULTISAMPLE);
	}

	private void disableBlending() {
		GL10 gl = this.ogl.getGl();
		if (gl == null) {
			throw new IllegalStateException();
		}
		gl.glDisable(GL10.GL_ALPHA_TEST);
		gl.glDisable(GL10.GL_BLEND);
		gl.glEnable(GL10.GL_DITHER);
		gl.glEnable(GL10.GL_MULTISAMPLE);
	}

	/**
	 * Sets the model matrix from the argument, or identity when it is null. Each bone's slot i
	 * becomes view × model × its bind matrix. Mode 0 then loads an identity modelview, because
	 * skinVertices applies these matrices on the CPU.
	 */
	private void applyModelMatrices(Model model, float[] matrix) {
		GL10 gl = this.ogl.getGl();
		if (gl == null) {
			throw new IllegalStateException();
		}
		if (matrix != null) {
			System.arraycopy(matrix, 0, this.modelMatrix.values, 0, 16);
		} else {
			this.modelMatrix.setIdentity();
		}

		Skeleton skelton = model.getSkeleton();
		int bcount = skelton.getBoneCount(); // ボーン数

		this.tempModelView.setIdentity();
		this.tempModelView.multiply(this.viewMatrix);
		this.tempModelView.multiply(this.modelMatrix);

		for (int ii = 0; ii < bcount; ++ii) {
			Matrix4 m0 = skelton.getBone(ii).bindMatrix; // bind-pose matrix
			this.tempMatrix4.setIdentity();
			this.tempMatrix4.multiply(this.tempModelView);
			this.tempMatrix4.multiply(m0);
			System.arraycopy(this.tempMatrix4.values, 0, this.modelMatrices[ii], 0, 16);
		}
		if (model.getMode() == 0) {
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
		}
	}

	/**
	 * The depth mask is enabled before the clear because glClear respects the depth write mask;
	 * depth is cleared to 1.0, the far value.
	 */
	public final void clearDepth() {
		GL10 gl = this.ogl.getGl();
		if (gl == null) {
			throw new IllegalStateException();
		}
		gl.glDepthMask(true);
		gl.glClearDepthf(1.0f);
		gl.glClear(GL10.GL_DEPTH_BUFFER_BIT);
		gl.glDepthMask(true);
	}

}
