/*
 * Holds a camera position and rotation plus a zoom angle clamped to [2.1, 90], derives frustum
 * angles from the zoom and the screen size, and builds a view matrix. setZoom clamps the value,
 * recomputes the frustum, then turns the forward vector (0, 0, -1) about the y axis by plus and
 * minus half of frustumHeight to get viewUp and viewDown. The rotation uses a static MatrixStack
 * that every Camera shares.
 */
package app.roms.scene;

import app.roms.view.GameView;

public class Camera
{
    /**
     * Scratch matrix shared by every Camera; setZoom resets it before each use, so nothing carries
     * over between calls.
     */
    private static MatrixStack matrixStack = new MatrixStack();

    // Frustum
    private float frustumWidth;
    private float frustumHeight;

    private float minPitch = 2.1f;
    private float maxPitch = 90.0f;
    private float initialFov = 50.0f;
    private float initialFarPlane = 2000.0f;

    /**
     * Left at zero by the constructor and set only by setZoom.
     */
    public Vector3 viewUp = new Vector3();
    public Vector3 viewDown = new Vector3();

    public Vector3 position = new Vector3();
    public Vector3 rotation = new Vector3();

    // Unused
    private Vector3 forwardAxis = new Vector3();
    private Vector3 strafeAxis = new Vector3();
    private Vector3 upAxis = new Vector3();

    // Parameters
    private float zoom;
    private float fov;
    private float farPlane;

    public Camera()
    {
        position.set(0f, 0f, 0f);
        rotation.set(0f, 0f, 0f);

        forwardAxis.set(0f, 0f, 1f);
        strafeAxis.set(0f, 0f, 1f);
        upAxis.set(0f, 1f, 0f);

        zoom = 11.0f;
        fov = 50.0f;
        farPlane = 2000.0f;

        updateFrustum();
    }

    /**
     * Example: zoom 11 gives tan(5.5°) ≈ 0.0963, and a 320 pixel high screen leaves v unchanged,
     * so frustumWidth is 11. On a 480 by 320 screen frustumHeight uses v × 1.5 ≈ 0.1444, giving
     * about 16.4. A height of 0 gives 0 instead of dividing by zero.
     */
    private void updateFrustum()
    {
        int width = GameView.getScreenWidth();
        int height = GameView.getScreenHeight();

        float halfZoom = zoom / 2.0f;
        float v = MathUtils.tanDeg(halfZoom) * height / 320.0f;

        frustumWidth = MathUtils.atan2Deg(v, 1f) * 2f;
        frustumHeight = MathUtils.atan2Deg(height > 0 ? v * width / height : 0f, 1f) * 2f;
    }

    public final void resetPosition()
    {
        position.set(300f, 800f, 300f);
    }

    public final void zoomBy(float delta)
    {
        setZoom(zoom + delta);
    }

    public final void tiltTopDown()
    {
        rotation.set(89.0f, 0.0f, 0.0f);
    }

    public final void setZoom(float newZoom)
    {
        // Example: 1.0 becomes 2.1, while 90 and 120 both become 90.
        if (newZoom < 2.1f)
        {
            zoom = 2.1f;
        }
        else if (90.0f <= newZoom)
        {
            zoom = 90.0f;
        }
        else
        {
            zoom = newZoom;
        }

        // The frustum has to be current first, because both vectors are rotated by frustumHeight.
        updateFrustum();

        // Compute the view direction vectors at the frustum edges
        // Initial direction (forward)
        viewUp.set(0f, 0f, -1f);
        matrixStack.reset();
        matrixStack.rotateAxis(0f, 1f, frustumHeight / 2f);
        matrixStack.rotateVector(viewUp);

        viewDown.set(0f, 0f, -1f);
        matrixStack.reset();
        matrixStack.rotateAxis(0f, 1f, -frustumHeight / 2f);
        matrixStack.rotateVector(viewDown);
    }

    /**
     * Returns a new matrix on each call. It applies a fixed 180° turn about y, then the negated z,
     * x and y rotations, then the negated position, so the world moves opposite to the camera.
     */
    public MatrixStack createViewMatrix()
    {
        MatrixStack view = new MatrixStack();
        view.reset();

        // Apply rotations
        view.rotateY(-180.0f);
        view.rotateZ(-rotation.z);
        view.rotateX(-rotation.x);
        view.rotateY(-rotation.y);

        // Apply translation
        view.translate(-position.x, -position.y, -position.z);

        return view;
    }

    public final float getZoom()
    {
        return zoom;
    }

    public final float getFov()
    {
        return fov;
    }

    public final float getFarPlane()
    {
        return farPlane;
    }

    public final float getFrustumWidth()
    {
        return frustumWidth;
    }
}
