/* Stand-in for Minecraft 1.21.1's ItemRenderer (stubs/): item drawing; a custom renderer from the item's client
   extensions is still called, everything else is dropped. */
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

public class ItemRenderer {
    public void renderStatic(ItemStack stack, ItemDisplayContext ctx, int light, int overlay, PoseStack ps,
            MultiBufferSource buffers, Level level, int seed) {
        renderStatic(null, stack, ctx, false, ps, buffers, level, light, overlay, seed);
    }

    /**
     * Only items whose client extensions give a custom renderer reach any drawing here, with no
     * model transforms first; vanilla draws the baked model for all others.
     */
    public void renderStatic(LivingEntity entity, ItemStack stack, ItemDisplayContext ctx, boolean leftHand,
            PoseStack ps, MultiBufferSource buffers, Level level, int light, int overlay, int seed) {
        if (stack.isEmpty()) return;
        BlockEntityWithoutLevelRenderer custom = IClientItemExtensions.of(stack).getCustomRenderer();
        if (custom != null) {
            ps.pushPose();
            custom.renderByItem(stack, ctx, ps, buffers, light, overlay);
            ps.popPose();
        }
    }

    /**
     * Empty here; vanilla emits the model's quads.
     */
    public void renderModelLists(BakedModel model, ItemStack stack, int light, int overlay, PoseStack ps,
            VertexConsumer vc) {}
}
