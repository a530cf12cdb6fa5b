/* Stand-in for Minecraft 1.21.1's PoseStack (stubs/): a real stack of pose/normal matrices (joml). */
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.addLast(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void pushPose() {
        stack.addLast(last().copy());
    }

    public void popPose() {
        // Refuses to pop the base pose with an IllegalStateException, where the real method just
        // removes the deque's last entry.
        if (stack.size() <= 1) throw new IllegalStateException("PoseStack underflow");
        stack.removeLast();
    }

    public Pose last() {
        return stack.getLast();
    }

    public boolean clear() {
        return stack.size() == 1;
    }

    public void setIdentity() {
        Pose p = last();
        p.pose.identity();
        p.normal.identity();
    }

    public void translate(double x, double y, double z) {
        translate((float) x, (float) y, (float) z);
    }

    public void translate(float x, float y, float z) {
        last().pose.translate(x, y, z);
    }

    public void scale(float x, float y, float z) {
        Pose p = last();
        p.pose.scale(x, y, z);
        if (x == y && y == z) {
            if (x < 0) p.normal.scale(-1f);
            return;
        }
        float ix = 1f / x, iy = 1f / y, iz = 1f / z;
        float k = (float) Math.cbrt(ix * iy * iz);
        p.normal.scale(k * ix, k * iy, k * iz);
    }

    public void mulPose(Quaternionf q) {
        Pose p = last();
        p.pose.rotate(q);
        p.normal.rotate(q);
    }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() {
            return pose;
        }

        public Matrix3f normal() {
            return normal;
        }

        public Pose copy() {
            return new Pose(new Matrix4f(pose), new Matrix3f(normal));
        }

        public Vector3f transformNormal(float x, float y, float z, Vector3f out) {
            return normal.transform(x, y, z, out).normalize();
        }
    }
}
