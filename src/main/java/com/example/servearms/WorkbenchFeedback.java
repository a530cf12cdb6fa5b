/*
 * Client-side chat listener for the workbench screen: while a BenchScreen is open, chat messages
 * with no bound chat type whose plain text starts with one of the workbench result prefixes are
 * handed to the screen. When the screen's workbenchStatus returns true, the chat message is
 * cancelled so it does not also show in chat.
 */
package com.example.servearms;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;

@EventBusSubscriber(modid = "servearms", value = Dist.CLIENT)
public final class WorkbenchFeedback {
    private WorkbenchFeedback() {
    }

    @SubscribeEvent
    public static void result(net.neoforged.neoforge.client.event.ClientChatReceivedEvent event) {
        // Messages with a bound chat type are ignored, as is everything received while no
        // BenchScreen is open.
        if (event.getBoundChatType() != null
                || !(Minecraft.getInstance().screen instanceof BenchScreen bench)) return;
        // Removes § plus the following character so color and format codes do not break the prefix
        // checks.
        String text = event.getMessage().getString().replaceAll("§.", "");
        boolean known = text.startsWith("Создано:")
                || text.startsWith("Не хватает материалов")
                || text.startsWith("Подойдите к верстаку")
                || text.startsWith("Недоступно для вашей страны")
                || text.startsWith("TaCZ не знает")
                || text.startsWith("Предмет не найден")
                || text.startsWith("Оружие уже")
                || text.startsWith("Оружие отремонтировано")
                || text.startsWith("Оружие в идеальном")
                || text.startsWith("Возьмите оружие в руку");
        // Cancelled only if the prefix matched and the screen accepted it; the screen gets the
        // original formatted message, not the stripped text.
        if (known && bench.workbenchStatus(event.getMessage())) event.setCanceled(true);
    }
}
