/* Stand-in for Minecraft 1.21.1's ItemInHandRenderer (stubs/): first-person item drawing (dropped). */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemInHandRenderer {
    private final Minecraft minecraft;
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final ItemRenderer itemRenderer;

    public ItemInHandRenderer(Minecraft minecraft, EntityRenderDispatcher dispatcher, ItemRenderer itemRenderer) {
        this.minecraft = minecraft;
        this.entityRenderDispatcher = dispatcher;
        this.itemRenderer = itemRenderer;
    }

    public void renderItem(LivingEntity entity, ItemStack stack, ItemDisplayContext ctx, boolean leftHand, PoseStack ps,
            MultiBufferSource buffers, int light) {
        // Empty stacks are not skipped and the seed omits the display context's ordinal, unlike
        // Minecraft.
        itemRenderer.renderStatic(entity, stack, ctx, leftHand, ps, buffers, entity.level(), light,
                net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, entity.getId());
    }
}
