/*
 * Positions a camera on a sphere around an optional target entity. The setters clamp distance and
 * pitch and normalize angles. They mirror pitch into rotation.x and yaw into rotation.y, then call
 * updatePosition to recompute position as an offset; adjustPitch and adjustYaw go through the same
 * setters. createViewMatrix combines rotation with that offset, shifted by the target's position
 * when a target is set. getOffsetX and getOffsetY return the same shifted x and z, and setYaw also
 * refreshes tileIndex through Entity.angleToDirection.
 */
package app.roms.battle;

import android.util.FloatMath;
import app.roms.scene.Camera;
import app.roms.scene.MathUtils;
import app.roms.scene.MatrixStack;

public final class OrbitCamera extends Camera
{
	private Entity target;
	/**
	 * Distance is clamped to 10..9000 and pitch to 1..89 degrees. Field initializers do not call
	 * updatePosition, so position matches the defaults only after a setter runs.
	 */
	private float minDistance = 10.0F;
    private float maxDistance = 9000.0F;
    private float defaultDistance = 67.5F;
    private float minPitch = 1.0F;
    private float maxPitch = 89.0F;
    private float defaultPitch = 40.0F;
    private int tileIndex = 0;
    private MatrixStack viewMatrix = new MatrixStack();
    private float distance = defaultDistance;
    private float pitch = defaultPitch;
    private float yaw = 0.0F;
    
    /**
     * Converts spherical coordinates in degrees to Cartesian: with distance 67.5 and pitch 40, y ≈
     * 43.4 and the horizontal radius ≈ 51.7, which yaw 0 places entirely on x.
     */
    private void updatePosition()
    {
    	position.y = distance * FloatMath.sin(pitch * 3.1415927F / 180.0F);
        float horizontal = distance * FloatMath.cos(pitch * 3.1415927F / 180.0F);
        position.x = FloatMath.cos(yaw * 3.1415927F / 180.0F) * horizontal;
        position.z = horizontal * FloatMath.sin(yaw * 3.1415927F / 180.0F);
    }
    
    public final void setTarget(Entity target)
    {
        this.target = target;
    }
	
	@Override
	public final MatrixStack createViewMatrix()
    {
        viewMatrix.reset();
        viewMatrix.rotateY(-180);
        viewMatrix.rotateX(-rotation.x);
        viewMatrix.rotateY(-rotation.y);
        // With or without a target, the eye point is raised by 5 on y before being negated into
        // the translation.
        if (target != null)
            viewMatrix.translate(-(position.x + target.position.x),
                                    -(position.y + target.position.y + 5),
                                    -(position.z + target.position.z));
        else
            viewMatrix.translate(-position.x, -(position.y + 5), -position.z);
        return viewMatrix;
    }
	
	public final void setDistance(float value)
    {
        if (value < minDistance)
            distance = minDistance;
        else if (maxDistance < value)
            distance = maxDistance;
        else
            distance = value;
        updatePosition();
    }
	
	public final void setPitch(float value)
    {
        float num = MathUtils.normalizeAngle(value);
        if (num < minPitch)
            pitch = minPitch;
        else if (maxPitch < num)
            pitch = maxPitch;
        else
            pitch = num;
        rotation.x = pitch;
        updatePosition();
    }
    
    public final void setYaw(float value)
    {
        yaw = MathUtils.normalizeAngle(value);
        // rotation.y is derived from the negated yaw less 90 degrees, and tileIndex is recomputed
        // from yaw on every change.
        rotation.y = MathUtils.normalizeAngle(-yaw - 90);
        updatePosition();
        tileIndex = Entity.angleToDirection(yaw);
    }
	
	public final void adjustPitch(float delta)
    {
        setPitch(pitch + delta);
    }
	
	public final void adjustYaw(float delta)
    {
        setYaw(yaw + delta);
    }
	
	public final float getPitch()
    {
        return pitch;
    }
    
    public final float getYaw()
    {
        return yaw;
    }
    
    public final int getTileIndex()
    {
        return tileIndex;
    }
    
    public final float getOffsetX()
    {
        return target != null ? position.x + target.position.x : position.x;
    }
    
    public final float getOffsetY()
    {
        // Returns z, the second ground-plane axis, shifted by the target like getOffsetX.
        return target != null ? position.z + target.position.z : position.z;
    }
}
