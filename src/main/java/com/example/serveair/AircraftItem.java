/*
 * Stands for one Spec.Craft as an inventory item. Right-clicking a block spawns an AircraftEntity
 * of that craft beside the clicked face, restores the state stored in the stack's custom data, and
 * then consumes the stack. The durability bar and the tooltip read the same custom-data tag, so a
 * packed craft shows its saved health and loadout.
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/** Аппарат в виде предмета: ПКМ по земле ставит машину. */
public class AircraftItem extends Item {
    final Spec.Craft craft;

    public AircraftItem(Spec.Craft craft, Properties props) {
        super(props);
        this.craft = craft;
    }

    /**
     * copyTag returns a copy, so reading never modifies the stack. A stack with no custom data
     * yields an empty tag, whose getFloat and getInt give 0.
     */
    static CompoundTag data(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level = ctx.getLevel();
        // On the client the use is reported as successful without spawning anything. The server
        // alone creates the entity.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        Player player = ctx.getPlayer();
        // The craft goes into the block next to the clicked face, centred horizontally on it and
        // standing at its floor.
        BlockPos at = ctx.getClickedPos().relative(ctx.getClickedFace());
        AircraftEntity entity = new AircraftEntity(Reg.AIRCRAFT.get(), level);
        entity.setCraft(this.craft.index());
        entity.night.bindOwner(player);
        // The craft faces away from the player. A player yaw of 170 becomes 350, which wraps to
        // −10. Without a player it faces yaw 0.
        float yaw = player != null ? Mth.wrapDegrees(player.getYRot() + 180) : 0f;
        entity.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, yaw, 0);
        // setCraft can change the craft's size, so the dimensions are refreshed before the
        // bounding box is tested for collisions.
        entity.refreshDimensions();
        // If the box overlaps blocks or entities, placement fails and the stack is left untouched.
        // Only a server player gets the action-bar message.
        if (!level.noCollision(entity, entity.getBoundingBox())) {
            if (player instanceof ServerPlayer sp)
                sp.displayClientMessage(Component.literal("§cНедостаточно места: нужна свободная площадка."), true);
            return InteractionResult.FAIL;
        }
        // The saved state is applied only after the space check passes and before the entity joins
        // the level.
        entity.restore(data(ctx.getItemInHand()));
        level.addFreshEntity(entity);
        // Creative players keep the item. A use with no player behind it still consumes one.
        if (player == null || !player.getAbilities().instabuild) ctx.getItemInHand().shrink(1);
        return InteractionResult.CONSUME;
    }

    /**
     * The bar appears only once the stack carries an "hp" value, which makes a freshly crafted
     * item show no bar.
     */
    @Override
    public boolean isBarVisible(ItemStack stack) { return stack.has(DataComponents.CUSTOM_DATA) && data(stack).contains("hp"); }

    @Override
    public int getBarWidth(ItemStack stack) {
        // Vanilla bars are 13 px wide, and the ratio is taken against the maximum hp and
        // clamped to 0..1. For example, hp 60 of 120 gives 6.5 px, which rounds to 7.
        return Math.round(13f * Mth.clamp(data(stack).getFloat("hp") / (float) (craft.kind().hp * AirConfig.hp()), 0f, 1f));
    }

    @Override
    public int getBarColor(ItemStack stack) {
        float hp = Mth.clamp(data(stack).getFloat("hp") / (float) (craft.kind().hp * AirConfig.hp()), 0f, 1f);
        // Dividing by 3 maps the health ratio onto hue 0..1/3, so the bar shifts from red at 0
        // through yellow at one half to green at full health.
        return Mth.hsvToRgb(hp / 3f, 1f, 1f);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        Spec.Kind kind = craft.kind();
        tip.add(Component.literal("§7" + kind.ru() + " · " + Countries.name(craft.country())));
        // Without a stored "hp", the craft is shown at full health.
        int max = (int) (kind.hp * AirConfig.hp());
        tip.add(Component.literal("§7Прочность: " + (int) (isBarVisible(stack) ? data(stack).getFloat("hp") : max) + "/" + max));
        // vmax is scaled by 20, the game's ticks per second, to give the blocks-per-second figure.
        tip.add(Component.literal("§7Места: " + craft.seats().size() + " · скорость до " + Math.round(kind.vmax * 20.0) + " бл/с"));
        if (kind.cannon > 0) tip.add(Component.literal("§7Пушка · точек подвески " + craft.stations().size() + " · кассет ЛТЦ " + craft.flareSlots()));
        else tip.add(Component.literal("§7Грузовой отсек · кассет ЛТЦ " + craft.flareSlots()));
        CompoundTag loaded = data(stack);
        // The loadout line appears only when the saved data has a "Loadout" key. Each ammo count
        // is listed only if it is positive, while flares are always listed, even at 0.
        if (loaded.contains("Loadout")) {
            StringBuilder out = new StringBuilder("§7Подвеска:");
            if (loaded.getInt("rockets") > 0) out.append(" НАР ").append(loaded.getInt("rockets"));
            if (loaded.getInt("missiles") > 0) out.append(" В-В ").append(loaded.getInt("missiles"));
            if (loaded.getInt("atgm") > 0) out.append(" ПТУР ").append(loaded.getInt("atgm"));
            if (loaded.getInt("arm") > 0) out.append(" ПРР ").append(loaded.getInt("arm"));
            if (loaded.getInt("bombs") > 0) out.append(" бомбы ").append(loaded.getInt("bombs"));
            out.append(" ЛТЦ ").append(loaded.getInt("flares"));
            tip.add(Component.literal(out.toString()));
        }
        tip.add(Component.literal("§8ПКМ по земле — поставить; Shift+ПКМ по машине — инвентарь (там же «Свернуть»)"));
    }
}
