/*
 * Links a single-stack item to one drone by storing that drone's UUID under "Drone" in the stack's
 * custom data. DroneEntity.interact calls bind when a player with rights clicks the drone with
 * this item. On use, the server resolves the UUID in the player's current level and runs a fixed
 * chain of refusals, each with an action-bar message, before handing off to DroneNet.openView. The
 * tooltip only reports whether a binding exists.
 */
package com.example.servedrone;

import com.example.serveadmin.AdminSettings;
import com.example.servecruise.CruiseConfig;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

/**
 * Пульт управления дроном. Привязывается ПКМ по нужному дрону (запоминает его UUID),
 * дальше ПКМ в воздух открывает управление привязанным дроном.
 * Проверяет: включены ли дроны, свой/своя сторона, дальность связи, занятость оператором, заряд.
 */
public class DroneControllerItem extends Item {

    public DroneControllerItem() {
        super(new Properties().stacksTo(1).rarity(Rarity.RARE));
    }

    /**
     * Reads a copy of the custom data, so the stack is left unchanged. Returns null when no
     * "Drone" UUID is stored, which use and the tooltip treat as unbound.
     */
    static UUID bound(ItemStack st) {
        CompoundTag t = st.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return t.hasUUID("Drone") ? t.getUUID("Drone") : null;
    }

    /**
     * Overwrites any earlier binding, so a controller points at the last drone clicked. The caller
     * has already checked rights.
     */
    static void bind(ServerPlayer sp, ItemStack st, DroneEntity d) {
        UUID id = d.getUUID();
        CustomData.update(DataComponents.CUSTOM_DATA, st, t -> t.putUUID("Drone", id));
        sp.displayClientMessage(Component.literal("Пульт привязан к дрону. ПКМ в воздух — взлёт и камера."), true);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player p, InteractionHand hand) {
        ItemStack st = p.getItemInHand(hand);
        if (level.isClientSide) return InteractionResultHolder.success(st);
        if (!(p instanceof ServerPlayer sp) || !(level instanceof ServerLevel sl)) return InteractionResultHolder.pass(st);

        if (!AdminSettings.flag("drone.enabled", true)) {
            sp.displayClientMessage(Component.literal("Дроны отключены администратором."), true);
            return InteractionResultHolder.fail(st);
        }
        UUID id = bound(st);
        if (id == null) {
            sp.displayClientMessage(Component.literal("Пульт не привязан: ПКМ по дрону."), true);
            return InteractionResultHolder.fail(st);
        }
        // getEntity searches only the player's current server level, so a drone in another
        // dimension or an unloaded area resolves to null.
        Entity e = sl.getEntity(id);
        if (!(e instanceof DroneEntity d) || !d.isAlive()) {
            sp.displayClientMessage(Component.literal("Дрон не найден (другое измерение, не загружен или уничтожен)."), true);
            return InteractionResultHolder.fail(st);
        }
        if (!d.rights(sp)) {
            sp.displayClientMessage(Component.literal("Это дрон другой страны."), true);
            return InteractionResultHolder.fail(st);
        }
        // Straight-line distance in blocks. DroneEntity.tick uses the same limit to enter
        // LINK_LOST, so a drone out of range cannot be reopened until it is back within it.
        if (d.position().distanceTo(sp.position()) > CruiseConfig.droneRange()) {
            sp.displayClientMessage(Component.literal("Дрон вне зоны связи (" + CruiseConfig.droneRange() + " блоков)."), true);
            return InteractionResultHolder.fail(st);
        }
        // Another operator blocks use only while that player is present in this level. A stale
        // operator UUID is ignored, and the same player may reopen their own session.
        if (d.operator() != null && !d.operator().equals(sp.getUUID()) && sl.getPlayerByUUID(d.operator()) != null) {
            sp.displayClientMessage(Component.literal("Дроном уже управляет другой оператор."), true);
            return InteractionResultHolder.fail(st);
        }
        if (d.battery() <= 0) {
            sp.displayClientMessage(Component.literal("Батарея разряжена: замените её (ПКМ батареей по дрону)."), true);
            return InteractionResultHolder.fail(st);
        }
        DroneNet.openView(sp, d);
        return InteractionResultHolder.consume(st);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void appendHoverText(ItemStack st, TooltipContext ctx, List<Component> out, TooltipFlag flag) {
        out.add(Component.literal(bound(st) == null ? "Не привязан" : "Привязан к дрону").withStyle(ChatFormatting.GRAY));
    }
}
