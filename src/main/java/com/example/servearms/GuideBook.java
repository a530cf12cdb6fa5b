/*
 * An item whose use opens the guide screen on the client and whose tooltip shows a translated
 * hint.
 */
package com.example.servearms;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Справочник: ПКМ открывает GuideScreen. Экран открывается через Opener
 * только на клиентской стороне.
 */
public class GuideBook extends Item {

    public GuideBook(Item.Properties props) {
        super(props);
    }

    /** Открывает экран справочника. */
    static final class Opener {
        /**
         * Minecraft and GuideScreen are referenced only inside this class, which use() reaches
         * only on the client side.
         */
        static void open() {
            Minecraft.getInstance().setScreen(new GuideScreen());
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> use(
            Level level, Player player,
            InteractionHand hand) {
        if (level.isClientSide) Opener.open(); // экран только на клиенте
        // sidedSuccess reports SUCCESS on the client, which swings the arm, and CONSUME on the
        // server. The held stack is returned unchanged.
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }

    @Override
    public void appendHoverText(ItemStack stack,
                                Item.TooltipContext ctx,
                                List<Component> tip,
                                TooltipFlag flag) {
        // The tooltip text comes from the language key servearms.intro.book_tip, not from this
        // code.
        tip.add(Component.translatable("servearms.intro.book_tip"));
    }
}
