/*
 * Item that places a vehicle: used on a block it builds the vehicle with its constructor, puts it
 * on the clicked point facing the player's way (dyed items pass their colour on), and uses up the
 * item. Placement follows the hangar's rule for who may place vehicles from items.
 */
package com.example.serveflight.item;

import com.example.serveflight.entity.DyeableVehicleEntity;
import com.example.serveflight.entity.VehicleEntity;
import com.example.serveflight.hangar.Hangar;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class VehicleItem extends Item {
    public interface VehicleConstructor {
        VehicleEntity create(Level level);
    }

    private final VehicleConstructor constructor;

    public VehicleItem(Item.Properties settings, VehicleConstructor constructor) {
        super(settings);
        this.constructor = constructor;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        if (player != null && !Hangar.mayPlaceItem(player)) {
            if (!level.isClientSide) {
                player.displayClientMessage(Component.literal("§cСтавить технику из предмета могут только операторы"), true);
            }
            return InteractionResult.FAIL;
        }
        if (level.isClientSide) return InteractionResult.SUCCESS;
        ItemStack stack = context.getItemInHand();
        VehicleEntity vehicle = constructor.create(level);
        Vec3 at = context.getClickLocation();
        vehicle.moveTo(at.x, at.y, at.z, player == null ? 0f : player.getYRot(), 0f);
        if (vehicle instanceof DyeableVehicleEntity dyeable) {
            dyeable.setDyeColor(DyedItemColor.getOrDefault(stack, -1));
        }
        if (!level.noCollision(vehicle, vehicle.getBoundingBox())) {
            if (player != null) player.displayClientMessage(Component.literal("§cЗдесь не хватает места"), true);
            return InteractionResult.FAIL;
        }
        level.addFreshEntity(vehicle);
        if (player == null || !player.getAbilities().instabuild) stack.shrink(1);
        return InteractionResult.CONSUME;
    }
}
