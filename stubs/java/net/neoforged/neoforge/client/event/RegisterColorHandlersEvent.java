/* Stand-in for NeoForge 21.1's RegisterColorHandlersEvent (stubs/): item tint providers, kept per item. */
package net.neoforged.neoforge.client.event;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.color.item.ItemColor;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class RegisterColorHandlersEvent extends Event implements IModBusEvent {
    public static class Item extends RegisterColorHandlersEvent {
        /**
         * Colours stay in this unread map, whereas NeoForge hands them to the game's ItemColors.
         */
        private static final Map<net.minecraft.world.item.Item, ItemColor> COLORS = new HashMap<>();

        public void register(ItemColor color, ItemLike... items) {
            for (ItemLike i : items) COLORS.put(i.asItem(), color);
        }
    }
}
