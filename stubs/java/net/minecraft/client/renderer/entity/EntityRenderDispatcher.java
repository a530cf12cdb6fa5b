/* Stand-in for Minecraft 1.21.1's EntityRenderDispatcher (stubs/): the registered renderer providers, the renderers
   made from them (player renderers per skin model), and rendering that goes through them (nothing is drawn). */
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

public class EntityRenderDispatcher {
    private final Minecraft minecraft;
    private final Map<EntityType<?>, EntityRendererProvider<?>> providers = new HashMap<>();
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final Map<PlayerSkin.Model, EntityRenderer<? extends Player>> playerRenderers = new LinkedHashMap<>();
    private final ItemInHandRenderer itemInHandRenderer;

    public EntityRenderDispatcher(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.itemInHandRenderer = new ItemInHandRenderer(minecraft, this, minecraft.getItemRenderer());
    }

    /** Host side: the map RegisterRenderers fills. */
    public Map<EntityType<?>, EntityRendererProvider<?>> providers() {
        return providers;
    }

    /** Host side: the player renderers by skin model, for AddLayers. */
    public Map<PlayerSkin.Model, EntityRenderer<? extends Player>> playerRenderers() {
        return playerRenderers;
    }

    /** Host side: makes every registered renderer and the two player renderers. */
    public void createRenderers() {
        EntityRendererProvider.Context ctx = new EntityRendererProvider.Context(this, minecraft.getItemRenderer(),
                itemInHandRenderer, minecraft.getModelManager(), minecraft.getEntityModels(), minecraft.font);
        renderers.clear();
        providers.forEach((type, p) -> renderers.put(type, p.create(ctx)));
        playerRenderers.clear();
        playerRenderers.put(PlayerSkin.Model.WIDE, new PlayerRenderer(ctx, false));
        playerRenderers.put(PlayerSkin.Model.SLIM, new PlayerRenderer(ctx, true));
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        if (entity instanceof AbstractClientPlayer p) {
            EntityRenderer<? extends Player> r = playerRenderers.get(p.getSkin().model());
            return (EntityRenderer<? super T>) (r != null ? r : playerRenderers.get(PlayerSkin.Model.WIDE));
        }
        return (EntityRenderer<? super T>) renderers.get(entity.getType());
    }

    public ItemInHandRenderer getItemInHandRenderer() {
        return itemInHandRenderer;
    }

    public <E extends Entity> boolean shouldRender(E entity, Frustum frustum, double camX, double camY, double camZ) {
        EntityRenderer<? super E> r = getRenderer(entity);
        return r != null && r.shouldRender(entity, frustum, camX, camY, camZ);
    }

    public <E extends Entity> int getPackedLightCoords(E entity, float partialTick) {
        // Always full brightness here, whatever the entity and its position; vanilla computes the
        // packed value from the block and sky light at the entity.
        return LightTexture.FULL_BRIGHT;
    }

    /**
     * Only the translate and the entity renderer's own render run here; vanilla also applies the
     * render offset and draws the shadow, fire and debug hitbox.
     */
    public <E extends Entity> void render(E entity, double x, double y, double z, float yaw, float partialTick,
            PoseStack poseStack, MultiBufferSource buffers, int light) {
        EntityRenderer<? super E> r = getRenderer(entity);
        if (r == null) return;
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        r.render(entity, yaw, partialTick, poseStack, buffers, light);
        poseStack.popPose();
    }
}
