/* Stand-in for Minecraft 1.21.1's Camera (stubs/): follows the camera entity's eye position and rotation. */
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0, 0, -1);
    private final Vector3f up = new Vector3f(0, 1, 0);
    private final Vector3f left = new Vector3f(-1, 0, 0);
    private Entity entity;
    private boolean detached;
    private boolean initialized;

    public void setup(BlockGetter level, Entity entity, boolean detached, boolean mirrored, float partialTick) {
        this.initialized = true;
        this.entity = entity;
        this.detached = detached;
        float yRot = entity.getViewYRot(partialTick);
        float xRot = entity.getViewXRot(partialTick);
        setRotation(yRot + (mirrored ? 180f : 0f), mirrored ? -xRot : xRot);
        setPosition(entity.getEyePosition(partialTick));
        if (detached) move(-getMaxZoom(4f), 0f, 0f);
    }

    /** How far the camera may back away (blocks in the way are not looked for here). */
    protected float getMaxZoom(float distance) {
        // Returns the distance as given, while the game's Camera shortens it to the nearest block
        // hit by rays from the eye, so here a detached camera always sits the full distance back.
        return distance;
    }

    protected void setRotation(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180f), -xRot * ((float) Math.PI / 180f), 0f);
        forwards.set(0f, 0f, -1f).rotate(rotation);
        up.set(0f, 1f, 0f).rotate(rotation);
        left.set(-1f, 0f, 0f).rotate(rotation);
    }

    /** Sets the angles handlers chose in ViewportEvent.ComputeCameraAngles (roll is not kept). */
    public void setAnglesInternal(float yRot, float xRot) {
        setRotation(yRot, xRot);
    }

    protected void setPosition(Vec3 pos) {
        this.position = pos;
    }

    protected void move(float zoom, float dy, float dx) {
        Vector3f v = new Vector3f(dx, dy, -zoom).rotate(rotation);
        setPosition(new Vec3(position.x + v.x, position.y + v.y, position.z + v.z));
    }

    public Vec3 getPosition() {
        return position;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public Vector3f getLookVector() {
        return forwards;
    }

    public Vector3f getUpVector() {
        return up;
    }

    public Vector3f getLeftVector() {
        return left;
    }
}
