/* Stand-in for Minecraft 1.21.1's LivingEntityRenderer (stubs/): poses the model and runs its layers; draws nothing. */
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    protected M model;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    /** Red tint while hurt or dying, white flash value from the caller. */
    public static int getOverlayCoords(LivingEntity entity, float whiteOverlay) {
        int u = (int) (whiteOverlay * 15f);
        boolean red = entity.hurtTime > 0 || entity.deathTime > 0;
        return net.minecraft.client.renderer.texture.OverlayTexture.pack(u, red ? 3 : 10);
    }

    public final boolean addLayer(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M getModel() {
        return model;
    }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers,
            int packedLight) {
        if (Minecraft.post(new RenderLivingEvent.Pre<T, M>(entity, this, partialTick, poseStack, buffers, packedLight)).isCanceled())
            return;
        poseStack.pushPose();
        float age = entity.tickCount + partialTick;
        float headYaw = entity.getYHeadRot() - entity.getYRot();
        // Limb swing and its amount are always zero, and no body rotation, scaling or model draw
        // happens, unlike vanilla; only setupAnim and the layers run.
        model.setupAnim(entity, 0f, 0f, age, headYaw, entity.getXRot());
        for (RenderLayer<T, M> layer : layers)
            layer.render(poseStack, buffers, packedLight, entity, 0f, 0f, partialTick, age, headYaw, entity.getXRot());
        poseStack.popPose();
        Minecraft.post(new RenderLivingEvent.Post<T, M>(entity, this, partialTick, poseStack, buffers, packedLight));
    }
}
