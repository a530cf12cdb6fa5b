/* Stand-in for NeoForge 21.1's IClientItemExtensions (stubs/): an item's first-person hand transform and custom renderer. */
package net.neoforged.neoforge.client.extensions.common;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.IdentityHashMap;
import java.util.Map;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public interface IClientItemExtensions {
    IClientItemExtensions DEFAULT = new IClientItemExtensions() {};

    static IClientItemExtensions of(Item item) {
        synchronized (Holder.BY_ITEM) {
            return Holder.BY_ITEM.getOrDefault(item, DEFAULT);
        }
    }

    static IClientItemExtensions of(ItemStack stack) {
        return of(stack.getItem());
    }

    static void register(Item item, IClientItemExtensions ext) {
        synchronized (Holder.BY_ITEM) {
            if (Holder.BY_ITEM.putIfAbsent(item, ext) != null)
                throw new IllegalStateException("Duplicate client item extensions for " + item);
        }
    }

    default boolean applyForgeHandTransform(PoseStack poseStack, LocalPlayer player, HumanoidArm arm, ItemStack itemInHand,
            float partialTick, float equipProcess, float swingProcess) {
        return false;
    }

    /**
     * The default gives null in this stub, unlike NeoForge, whose default returns the item
     * renderer's shared BlockEntityWithoutLevelRenderer.
     */
    default BlockEntityWithoutLevelRenderer getCustomRenderer() {
        return null;
    }

    final class Holder {
        static final Map<Item, IClientItemExtensions> BY_ITEM = new IdentityHashMap<>();

        private Holder() {}
    }
}
