/*
 * An item that places a scout drone of its variant on the face of the clicked block and copies
 * saved health and charge onto it. A drone picked up with Shift+use stores hp and batt in the
 * stack's custom data, which drives the durability bar and the tooltip's charge. Placement fails
 * without using the item if the drone's box would collide with blocks.
 */
package com.example.serveair;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/** Предмет-дрон разведки. variant 0 — квадрокоптер, иначе — самолётный дрон. ПКМ по земле ставит его. */
public class ScoutItem extends Item {
    final int variant;

    public ScoutItem(int variant, Properties p) {
        super(p);
        this.variant = variant;
    }

    /**
     * Returns a copy of the stack's custom data, or an empty tag when the stack has none, so reads
     * fall back to 0 and edits never reach the stack.
     */
    static CompoundTag data(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level = ctx.getLevel();
        if (level.isClientSide) return InteractionResult.SUCCESS;
        Player pl = ctx.getPlayer();
        // The drone goes into the block next to the clicked face, centred on it, facing the
        // player's yaw.
        BlockPos pos = ctx.getClickedPos().relative(ctx.getClickedFace());
        ScoutEntity e = new ScoutEntity(Reg.SCOUT_ENTITY.get(), level);
        e.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, pl != null ? pl.getYRot() : 0f, 0f);
        // The variant fills the charge first, and restore() then overwrites it with any saved
        // charge. Set before the check, so a plane is tested against its own larger box.
        e.setVariant(variant);
        if (!level.noCollision(e, e.getBoundingBox())) {
            if (pl instanceof ServerPlayer sp) sp.displayClientMessage(Component.literal("§cНедостаточно места."), true);
            return InteractionResult.FAIL;
        }
        if (pl != null) e.setOwner(pl);
        e.restore(data(ctx.getItemInHand()));
        level.addFreshEntity(e);
        // Creative players keep the item; any other placement uses one from the stack.
        if (pl == null || !pl.getAbilities().instabuild) ctx.getItemInHand().shrink(1);
        return InteractionResult.CONSUME;
    }

    @Override
    public boolean isBarVisible(ItemStack stack) {
        // Only stacks saved from a placed drone carry "hp", so new drones show no bar.
        return data(stack).contains("hp");
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        float hp = data(stack).getFloat("hp");
        // Width runs 0..13 in proportion to health: 7 of 14 gives 6.5, rounded to 7.
        return Math.round(13f * Mth.clamp(hp / ScoutEntity.MAX_HP, 0f, 1f));
    }

    @Override
    public int getBarColor(ItemStack stack) {
        float r = Mth.clamp(data(stack).getFloat("hp") / ScoutEntity.MAX_HP, 0f, 1f);
        // The hue runs from red at no health to green (one third of the wheel) at full health.
        return Mth.hsvToRgb(r / 3f, 1f, 1f);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        tip.add(Component.literal(variant == 0 ? "§7Разведка без вооружения · квадрокоптер: камера, ночное видение, тепловизор" : "§7Разведка без вооружения · самолётный дрон: камера, ночное видение, тепловизор"));
        // Charge is shown in seconds at 20 ticks each: a new plane shows 14400 / 20 = 720 s.
        tip.add(Component.literal("§7Заряд: " + (data(stack).contains("batt") ? data(stack).getInt("batt") : ScoutEntity.maxBatt(variant)) / 20 + " с · дальность связи не ограничена"));
        if (variant > 0) tip.add(Component.literal("§7Не умеет висеть: W/S — тяга, мышь — курс и тангаж"));
        tip.add(Component.literal("§8ПКМ по земле — поставить, ПКМ по дрону — взять управление, Shift+ПКМ — убрать"));
    }
}
