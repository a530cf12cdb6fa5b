/*
 * Pairs a turret with a radar station in two clicks, in either order. The pending half is kept in
 * the stack's custom-data tag: "Station" holds a packed block position and "Turret" holds the
 * turret's UUID. `useOn` handles clicks on a station block and `onTurret` handles clicks on a
 * turret; whichever runs second calls `bind`, which checks that the station is friendly and asks
 * the turret to link. The tooltip reads the same tag to show which half is pending.
 */
package com.example.serveradar;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;

/** Binds an anti-air turret to a radar station: right-click one, then the
    other; the bound turret takes targets and missiles from the station.
    Sneak-right-clicking a turret unbinds it. */
public class LinkerItem extends Item {
    public LinkerItem(Properties p) { super(p); }

    /**
     * Returns a copy of the stored tag, so edits to it take effect only after `save` writes them
     * back.
     */
    private static net.minecraft.nbt.CompoundTag tag(ItemStack st) {
        return st.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA,
                net.minecraft.world.item.component.CustomData.EMPTY).copyTag();
    }
    private static void save(ItemStack st, net.minecraft.nbt.CompoundTag t) {
        st.set(net.minecraft.core.component.DataComponents.CUSTOM_DATA,
                net.minecraft.world.item.component.CustomData.of(t));
    }

    @Override
    public void appendHoverText(ItemStack st, TooltipContext c,
                                java.util.List<net.minecraft.network.chat.Component> out,
                                net.minecraft.world.item.TooltipFlag f) {
        out.add(net.minecraft.network.chat.Component.literal(
                "§7ПКМ по установке ПВО и по радар-станции — привязать."));
        out.add(net.minecraft.network.chat.Component.literal(
                "§7Привязанная установка берёт цели и ракеты у станции."));
        var t = tag(st);
        if (t.contains("Turret"))
            out.add(net.minecraft.network.chat.Component.literal(
                    "§eВыбрана установка — теперь кликните по станции."));
        if (t.contains("Station"))
            out.add(net.minecraft.network.chat.Component.literal(
                    "§eВыбрана станция — теперь кликните по установке."));
    }

    public InteractionResult useOn(UseOnContext c) {
        // The client reports success without touching the stack; all tag changes and messages
        // happen on the server.
        if (c.getLevel().isClientSide) return InteractionResult.SUCCESS;
        if (!(c.getPlayer() instanceof net.minecraft.server.level.ServerPlayer sp))
            return InteractionResult.PASS;
        var be = c.getLevel().getBlockEntity(c.getClickedPos());
        if (!(be instanceof RadarStationBE station))
            return InteractionResult.PASS;
        ItemStack st = c.getItemInHand();
        var t = tag(st);
        // A pending turret takes priority, and the station is then not recorded. The "Turret" key
        // is cleared only when the turret is found, so a missed lookup can be retried.
        if (t.hasUUID("Turret")) {
            java.util.UUID id = t.getUUID("Turret");
            // The UUID lookup only finds the turret in the level that holds the clicked station.
            if (c.getLevel() instanceof net.minecraft.server.level.ServerLevel sl
                    && sl.getEntity(id) instanceof TurretEntity turret) {
                bind(sp, turret, station);
                t.remove("Turret");
            } else {
                sp.displayClientMessage(Component.literal(
                        "§cУстановка не найдена рядом."), true);
            }
        } else {
            // Recording a station overwrites any earlier pending station.
            t.putLong("Station", c.getClickedPos().asLong());
            sp.displayClientMessage(Component.literal(
                    "§aСтанция выбрана. Теперь ПКМ по установке ПВО."), true);
        }
        // Written back on every server path that reaches a station, including failed lookups.
        save(st, t);
        return InteractionResult.CONSUME;
    }

    /** Called when a turret is right-clicked with this item. Sneaking
     *  unbinds the turret; otherwise the turret is bound to a station
     *  recorded earlier, or recorded itself for a later station click. */
    InteractionResult onTurret(net.minecraft.server.level.ServerPlayer sp,
                               ItemStack st, TurretEntity turret) {
        // Sneaking unbinds without reading or changing the stack's pending tag.
        if (sp.isSecondaryUseActive()) {
            turret.unlink();
            sp.displayClientMessage(Component.literal("§eУстановка отвязана от станции."), true);
            return InteractionResult.CONSUME;
        }
        var t = tag(st);
        if (t.contains("Station")) {
            BlockPos p = BlockPos.of(t.getLong("Station"));
            if (turret.level().getBlockEntity(p) instanceof RadarStationBE station) {
                bind(sp, turret, station);
            } else {
                sp.displayClientMessage(Component.literal(
                        "§cСтанция не найдена."), true);
            }
            // The pending station is dropped even when it was not found or the bind was refused,
            // so the next turret click starts over.
            t.remove("Station");
        } else {
            // Recording this turret replaces any earlier pending turret UUID.
            t.putUUID("Turret", turret.getUUID());
            sp.displayClientMessage(Component.literal(
                    "§aУстановка выбрана. Теперь ПКМ по радар-станции."), true);
        }
        save(st, t);
        return InteractionResult.CONSUME;
    }

    private static void bind(net.minecraft.server.level.ServerPlayer sp,
                             TurretEntity turret, RadarStationBE station) {
        // Only a friendly station can be bound.
        if (!station.friendlyTo(sp.getUUID(), Countries.of(sp))) {
            sp.displayClientMessage(Component.literal(
                    "§cЭто чужая станция."), true);
            return;
        }
        // A false result from `link` is reported to the player as the station being out of range.
        if (turret.link(station.getBlockPos()))
            sp.displayClientMessage(Component.literal(
                    "§aПривязано: установка получает цели и ракеты от станции (склад: ракет "
                            + station.missiles() + ", патронов " + station.ammo() + ")."), true);
        else
            sp.displayClientMessage(Component.literal(
                    "§cСтанция слишком далеко (макс. 200 м)."), true);
    }
}
