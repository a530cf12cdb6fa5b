/*
 * Lets a player place a recon drone by right-clicking a block, and carries the charge stored on
 * the item over to the spawned entity. battery() reads that charge for both the spawn and the
 * tooltip. Spawning happens only on the server, after the admin flag check. The item is used up
 * once the entity has been added to the world.
 */
package com.example.servedrone;

import com.example.serveadmin.AdminSettings;
import com.example.servecruise.CruiseConfig;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;

/**
 * Разведдрон. ПКМ по блоку — выставить дрон в этой точке.
 */
public class DroneItem extends Item {
  public DroneItem() {
    // Each stack holds one item, so a stack carries exactly one stored charge.
    super(new Properties().stacksTo(1).rarity(Rarity.RARE));
  }

  /** Заряд дрона из data-компонента (дефолт из конфига). */
  public static int battery(ItemStack s) {
    // If the stack has no custom data, or no "Batt" key in it, the configured full charge is
    // returned, so a fresh item counts as fully charged.
    CustomData cd = s.get(DataComponents.CUSTOM_DATA);
    return cd != null && cd.copyTag().contains("Batt")
        ? cd.copyTag().getInt("Batt") : CruiseConfig.droneBattery();
  }

  @Override
  public InteractionResult useOn(UseOnContext ctx) {
    // The client reports success without spawning anything, and the entity is created only in the
    // server branch.
    if (ctx.getLevel().isClientSide) return InteractionResult.SUCCESS;
    if (!(ctx.getLevel() instanceof ServerLevel level)) return InteractionResult.PASS;
    if (!(ctx.getPlayer() instanceof ServerPlayer player)) return InteractionResult.PASS;
    // The flag defaults to true, so drones stay enabled until an administrator sets it otherwise.
    if (!AdminSettings.flag("drone.enabled", true)) {
      player.displayClientMessage(Component.literal(
          "Дроны отключены администратором."), true);
      return InteractionResult.FAIL;
    }
    // The drone spawns in the block next to the clicked face; clicking the top face of a block at
    // y=64 gives y=65.
    BlockPos spawn = ctx.getClickedPos().relative(ctx.getClickedFace());
    DroneEntity drone = new DroneEntity(DroneReg.DRONE.get(), level);
    // Centres the drone in the block and lifts it 0.05 above the block floor.
    drone.setPos(spawn.getX() + 0.5, spawn.getY() + 0.05, spawn.getZ() + 0.5);
    drone.setYRot(player.getYRot());
    drone.setOwner(player);
    drone.setBattery(battery(ctx.getItemInHand()));
    level.addFreshEntity(drone);
    ctx.getItemInHand().shrink(1);
    player.displayClientMessage(Component.literal(
        "Дрон выставлен. Привяжите пульт: ПКМ пультом по дрону."), true);
    return InteractionResult.CONSUME;
  }

  @Override
  public void appendHoverText(ItemStack s, TooltipContext ctx, List<Component> out, TooltipFlag flag) {
    int batt = battery(s);
    // Charge as a whole percentage of the configured full charge, truncated; for example 6000 of
    // 12000 gives 50. Math.max keeps a zero config from dividing by zero.
    int pct = batt * 100 / Math.max(1, CruiseConfig.droneBattery());
    out.add(Component.literal("Заряд: " + pct + "%").withStyle(ChatFormatting.GRAY));
    // Treats the charge as ticks, at 1200 ticks per minute; 12000 shows as 10 minutes and 13000
    // also as 10, because integer division truncates.
    out.add(Component.literal("Полёт до " + (CruiseConfig.droneBattery() / 1200)
        + " мин, дальность " + CruiseConfig.droneRange() + " блоков")
        .withStyle(ChatFormatting.DARK_GRAY));
  }
}
