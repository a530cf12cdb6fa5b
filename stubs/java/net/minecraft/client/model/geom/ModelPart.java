/* Stand-in for Minecraft 1.21.1's ModelPart (stubs/): a named tree of posed parts; render only applies the pose. */
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * A tree of posed parts, where x, y and z are divided by 16 when applied and rotation and scale
 * are applied only when they differ from zero and one.
 */
public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1f;
    public float yScale = 1f;
    public float zScale = 1f;
    public boolean visible = true;
    public boolean skipDraw;
    private final int cubeCount;
    private final Map<String, ModelPart> children;

    public ModelPart(int cubeCount, Map<String, ModelPart> children) {
        this.cubeCount = cubeCount;
        this.children = children;
    }

    public ModelPart getChild(String name) {
        ModelPart p = children.get(name);
        if (p == null) throw new NoSuchElementException("Can't find part " + name);
        return p;
    }

    public void setPos(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void loadPose(PartPose pose) {
        x = pose.x;
        y = pose.y;
        z = pose.z;
        xRot = pose.xRot;
        yRot = pose.yRot;
        zRot = pose.zRot;
        xScale = yScale = zScale = 1f;
    }

    public void copyFrom(ModelPart other) {
        xScale = other.xScale;
        yScale = other.yScale;
        zScale = other.zScale;
        xRot = other.xRot;
        yRot = other.yRot;
        zRot = other.zRot;
        x = other.x;
        y = other.y;
        z = other.z;
    }

    public void translateAndRotate(PoseStack ps) {
        ps.translate(x / 16f, y / 16f, z / 16f);
        if (xRot != 0f || yRot != 0f || zRot != 0f)
            ps.mulPose(new org.joml.Quaternionf().rotationZYX(zRot, yRot, xRot));
        if (xScale != 1f || yScale != 1f || zScale != 1f) ps.scale(xScale, yScale, zScale);
    }

    public void render(PoseStack ps, VertexConsumer vc, int light, int overlay) {
        render(ps, vc, light, overlay, -1);
    }

    /**
     * Only applies each pose while walking the children, so no cube vertices reach the consumer,
     * and color and skipDraw change nothing, unlike Minecraft.
     */
    public void render(PoseStack ps, VertexConsumer vc, int light, int overlay, int color) {
        if (!visible || (cubeCount == 0 && children.isEmpty())) return;
        ps.pushPose();
        translateAndRotate(ps);
        for (ModelPart child : children.values()) child.render(ps, vc, light, overlay, color);
        ps.popPose();
    }
}
