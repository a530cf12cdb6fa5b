/* Stand-in for NeoForge 21.1's VanillaGuiLayers (stubs/): the ids of the vanilla HUD layers, in drawing order. */
package net.neoforged.neoforge.client.gui;

import java.util.List;
import net.minecraft.resources.ResourceLocation;

/**
 * Holds only eight layer ids, where NeoForge's class declares many more vanilla HUD layers.
 */
public final class VanillaGuiLayers {
    public static final ResourceLocation CROSSHAIR = ResourceLocation.withDefaultNamespace("crosshair");
    public static final ResourceLocation HOTBAR = ResourceLocation.withDefaultNamespace("hotbar");
    public static final ResourceLocation PLAYER_HEALTH = ResourceLocation.withDefaultNamespace("player_health");
    public static final ResourceLocation ARMOR_LEVEL = ResourceLocation.withDefaultNamespace("armor_level");
    public static final ResourceLocation FOOD_LEVEL = ResourceLocation.withDefaultNamespace("food_level");
    public static final ResourceLocation AIR_LEVEL = ResourceLocation.withDefaultNamespace("air_level");
    public static final ResourceLocation EXPERIENCE_BAR = ResourceLocation.withDefaultNamespace("experience_bar");
    public static final ResourceLocation SELECTED_ITEM_NAME = ResourceLocation.withDefaultNamespace("selected_item_name");

    /** The vanilla layers in the order they are drawn. */
    public static final List<ResourceLocation> ORDER = List.of(CROSSHAIR, HOTBAR, PLAYER_HEALTH, ARMOR_LEVEL,
            FOOD_LEVEL, AIR_LEVEL, EXPERIENCE_BAR, SELECTED_ITEM_NAME);

    private VanillaGuiLayers() {}
}
