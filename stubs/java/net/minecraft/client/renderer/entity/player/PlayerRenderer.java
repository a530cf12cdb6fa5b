/* Stand-in for Minecraft 1.21.1's PlayerRenderer (stubs/): the player model (wide or slim) with its layers. */
package net.minecraft.client.renderer.entity.player;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;

public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    private static final String[] PARTS = {"head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg",
        "left_sleeve", "right_sleeve", "left_pants", "right_pants", "jacket"};

    /**
     * Vanilla adds armor, held-item, cape and other layers here; this stub adds none and builds
     * the model from empty parts.
     */
    public PlayerRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context, new PlayerModel<>(playerRoot(), slim), 0.5F);
    }

    private static ModelPart playerRoot() {
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        for (String name : PARTS) parts.put(name, new ModelPart(1, new LinkedHashMap<>()));
        return new ModelPart(0, parts);
    }

    @Override
    public ResourceLocation getTextureLocation(AbstractClientPlayer player) {
        return player.getSkin().texture();
    }
}
