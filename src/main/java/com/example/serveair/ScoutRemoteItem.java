/*
 * Remote item that binds the using player to one of their own scout drones or unbinds them. On the
 * server, a use first looks up the player's UUID in ScoutEntity.CONTROL and releases that drone.
 * Otherwise it picks the nearest owned, uncontrolled drone in range and calls startControl on it.
 */
package com.example.serveair;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** Пульт дрона-разведчика. ПКМ — подключиться к своему ближайшему свободному дрону в радиусе 48 м;
 *  если управление уже идёт — отключиться. */
public class ScoutRemoteItem extends Item {
    public ScoutRemoteItem(Properties p) { super(p); }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player pl, InteractionHand hand) {
        ItemStack st = pl.getItemInHand(hand);
        // The client only answers success so the hand swings; all lookup and control changes
        // happen on the server.
        if (level.isClientSide || !(pl instanceof ServerPlayer sp)) return InteractionResultHolder.success(st);
        ScoutEntity cur = ScoutEntity.CONTROL.get(sp.getUUID());
        // A second use while controlling always disconnects, wherever the controlled drone is.
        if (cur != null) { cur.release(); return InteractionResultHolder.consume(st); }
        // inflate(48) makes a box, not a sphere, so a drone near a corner can be up to about 83
        // blocks away; drones with no owner are skipped.
        List<ScoutEntity> list = level.getEntitiesOfClass(ScoutEntity.class, pl.getBoundingBox().inflate(48),
                d -> d.owner() != null && d.owner().equals(sp.getUUID()) && !d.controlled());
        Optional<ScoutEntity> near = list.stream().min(Comparator.comparingDouble(d -> d.distanceToSqr(pl)));
        if (near.isEmpty()) {
            sp.displayClientMessage(Component.literal("§cВ радиусе 48 м нет вашего свободного дрона."), true);
            return InteractionResultHolder.fail(st);
        }
        near.get().startControl(sp);
        return InteractionResultHolder.consume(st);
    }

    @Override
    public void appendHoverText(ItemStack s, TooltipContext ctx, List<Component> out, TooltipFlag flag) {
        out.add(Component.literal("§7ПКМ — подключиться к ближайшему своему дрону (до 48 м)"));
        out.add(Component.literal("§7В полёте: WASD, Пробел/Ctrl — высота, мышь — обзор, Shift — выход"));
        out.add(Component.literal("§7N — ночное видение, B — тепловизор"));
    }
}
