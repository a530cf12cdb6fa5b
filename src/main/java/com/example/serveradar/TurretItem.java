/*
 * Item for one turret model that places a TurretEntity against the clicked block face and carries
 * over saved state from the stack's custom data. The durability bar appears only when that data
 * holds hp, and it is scaled against the Kind's maximum hp. The tooltip lists kind, country,
 * range, hp and missiles.
 */
package com.example.serveradar;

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

/** Предмет турели конкретной модели. В custom_data хранится состояние
 *  (например, hp), которое при постановке переходит в сущность. */
public class TurretItem extends Item {
    final TSpec.Unit unit;

    public TurretItem(TSpec.Unit unit, Properties p) {
        super(p);
        this.unit = unit;
    }

    /**
     * Returns a copy, so editing the tag never changes the stack. A stack without custom data
     * gives an empty tag.
     */
    static CompoundTag data(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level = ctx.getLevel();
        // Placement happens only on the server; the client just reports success.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        Player pl = ctx.getPlayer();
        // The turret goes into the block next to the clicked face and is centred horizontally.
        BlockPos pos = ctx.getClickedPos().relative(ctx.getClickedFace());
        TurretEntity e = new TurretEntity(Reg.TURRET.get(), level);
        e.init(unit.index(), pl instanceof ServerPlayer sp ? sp : null);
        float yaw = pl != null ? Mth.wrapDegrees(pl.getYRot() + 180f) : 0f; // лицом к игроку
        e.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yaw, 0);
        // Dimensions are refreshed after init and moveTo so the collision check below uses this
        // unit's box at the new position.
        e.refreshDimensions();
        e.getEntityData().set(TurretEntity.TYAW, yaw); // башня сразу смотрит туда же
        // When space is blocked, nothing is restored, spawned or consumed.
        if (!level.noCollision(e, e.getBoundingBox())) {
            if (pl instanceof ServerPlayer sp)
                sp.displayClientMessage(Component.literal("§cНедостаточно места."), true);
            return InteractionResult.FAIL;
        }
        e.restore(data(ctx.getItemInHand()));
        level.addFreshEntity(e);
        // One item is used up when there is no player or the player lacks instabuild.
        if (pl == null || !pl.getAbilities().instabuild) ctx.getItemInHand().shrink(1);
        return InteractionResult.CONSUME;
    }

    @Override
    public boolean isBarVisible(ItemStack stack) {
        return data(stack).contains("hp");
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        // Example: a GUN stack with hp 45 gives 45/90 = 0.5, so the bar is round(6.5) = 7 of 13
        // wide.
        float f = Mth.clamp(data(stack).getFloat("hp") / unit.kind().hp, 0f, 1f);
        return Math.round(13 * f);
    }

    @Override
    public int getBarColor(ItemStack stack) {
        float f = Mth.clamp(data(stack).getFloat("hp") / unit.kind().hp, 0f, 1f);
        // The hue runs from 0, which is red, at zero hp to one third, which is green, at full hp.
        return Mth.hsvToRgb(f / 3f, 1f, 1f); // от красного к зелёному по прочности
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> out, TooltipFlag flag) {
        var k = unit.kind();
        out.add(Component.literal("§7" + k.ru + " · " + Countries.name(unit.country())));
        out.add(Component.literal("§7Дальность " + k.range + " м · прочность " + (int) k.hp));
        if (k.missiles > 0)
            out.add(Component.literal("§7Ракеты: " + k.missiles
                    + (k == TSpec.Kind.LONG ? " (нужен радар сети)" : "")));
        out.add(Component.literal("§8Стреляет по чужой воздушной технике. Shift+ПКМ владельцем — убрать."));
    }
}
