/*
 * Item that, when used on the server, casts a ray up to 500 blocks along the player's look and
 * passes the hit point to ArtyDesignate to pick a howitzer. It then shows the string returned by
 * that howitzer's markFromSpotter on the player's action bar. Each failure shows its own message
 * and returns fail without a cooldown. Only a successful mark starts the 20-tick cooldown.
 */
package com.example.servearty;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Artillery spotter binoculars: mark the block you look at (up to 500 blocks away)
 *  as a target for the nearest howitzer of your country. */
public class ArtyBinoculars extends Item {

    /**
     * Binoculars never stack beyond one per slot.
     */
    public ArtyBinoculars() { super(new Properties().stacksTo(1)); }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        // The client only reports a sided success; the ray cast and marking run on the server
        // alone.
        if (level.isClientSide || !(player instanceof ServerPlayer sp)) {
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
        }

        Vec3 eye = sp.getEyePosition();
        Vec3 end = eye.add(sp.getLookAngle().scale(500));

        // Only block collision shapes stop the ray and fluids are ignored, so the ray passes
        // through water to the ground beneath.
        BlockHitResult hit = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, sp));

        if (hit.getType() != HitResult.Type.BLOCK) {
            sp.displayClientMessage(Component.literal("Цель не найдена (до 500 м)."), true);
            return InteractionResultHolder.fail(stack);
        }

        // Checked before nearest so the player gets a distinct message for having no howitzer at
        // all.
        if (!ArtyDesignate.hasAny(sp)) {
            sp.displayClientMessage(Component.literal("У вашей страны нет гаубицы."), true);
            return InteractionResultHolder.fail(stack);
        }

        Vec3 loc = hit.getLocation();
        ArtyBE arty = ArtyDesignate.nearest(sp, loc.x, loc.z);

        if (arty == null) {
            sp.displayClientMessage(Component.literal("Гаубица недоступна."), true);
            return InteractionResultHolder.fail(stack);
        }

        sp.displayClientMessage(Component.literal(arty.markFromSpotter(loc.x, loc.y, loc.z)), true);
        // One second at 20 ticks per second, applied only after a mark goes through.
        sp.getCooldowns().addCooldown(this, 20);
        return InteractionResultHolder.success(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        // A single gray tooltip line telling the player that right-click marks a target for their
        // country's howitzer.
        tooltip.add(Component.literal("ПКМ — отметить цель для гаубицы вашей страны").withStyle(ChatFormatting.GRAY));
    }
}
