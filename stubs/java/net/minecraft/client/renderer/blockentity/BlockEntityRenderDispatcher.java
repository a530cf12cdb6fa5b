/* Stand-in for Minecraft 1.21.1's BlockEntityRenderDispatcher (stubs/): registered providers and the renderers made
   from them, found by the block entity's type. */
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockEntityRenderDispatcher {
    private final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> providers = new HashMap<>();
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new HashMap<>();

    /** Host side: the map RegisterRenderers fills. */
    public Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> providers() {
        return providers;
    }

    /** Host side: makes every registered renderer. */
    public void createRenderers(Minecraft mc) {
        BlockEntityRendererProvider.Context ctx = new BlockEntityRendererProvider.Context(this,
                mc.getEntityRenderDispatcher(), mc.getItemRenderer(), mc.getEntityModels(), mc.font);
        renderers.clear();
        providers.forEach((type, p) -> renderers.put(type, p.create(ctx)));
    }

    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E blockEntity) {
        return (BlockEntityRenderer<E>) renderers.get(blockEntity.getType());
    }
}
