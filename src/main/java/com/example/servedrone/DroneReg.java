/*
 * Registers the drone entity type, the drone, controller, battery and charger items, and the
 * charger block under the "servearms" namespace through deferred registers. It also lists the
 * items for a creative tab. register must be given the event bus so the holders get filled. Calls
 * to get() on the holders are valid only after registration, which fillTab and the charger item's
 * lazy supplier respect.
 */
package com.example.servedrone;

import com.example.serveuav.UavConfig;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Регистрация дрона, пульта, батареи и зарядника. */
public final class DroneReg {
  private DroneReg() {}

  public static final DeferredRegister<EntityType<?>> ENTITIES =
      DeferredRegister.create(Registries.ENTITY_TYPE, "servearms");
  public static final DeferredRegister<Block> BLOCKS =
      DeferredRegister.create(Registries.BLOCK, "servearms");
  public static final DeferredRegister<Item> ITEMS =
      DeferredRegister.create(Registries.ITEM, "servearms");

  /**
   * The hitbox is 0.6 wide and 0.25 tall, with the eye 0.1 above the base. Clients track the drone
   * within 32 chunks. updateInterval(1) sends position updates every tick.
   */
  public static final DeferredHolder<EntityType<?>, EntityType<DroneEntity>> DRONE =
      ENTITIES.register("recon_drone", () -> EntityType.Builder
          .<DroneEntity>of(DroneEntity::new, MobCategory.MISC)
          .sized(0.6f, 0.25f).eyeHeight(0.1f)
          .clientTrackingRange(32).updateInterval(1)
          .build("recon_drone"));

  /**
   * Uses the same "recon_drone" path as the entity type, which is fine because the item and
   * entity-type registries are separate.
   */
  public static final DeferredHolder<Item, DroneItem> DRONE_ITEM =
      ITEMS.register("recon_drone", DroneItem::new);
  public static final DeferredHolder<Item, DroneControllerItem> CONTROLLER =
      ITEMS.register("drone_controller", DroneControllerItem::new);
  /**
   * The battery is a plain item that stacks to 8; it has no behaviour of its own here.
   */
  public static final DeferredHolder<Item, Item> BATTERY =
      ITEMS.register("drone_battery", () -> new Item(new Item.Properties()
          .stacksTo(8).rarity(Rarity.UNCOMMON)));

  /**
   * Hardness 3 and blast resistance 6; the block drops only when broken with the correct tool.
   */
  public static final DeferredHolder<Block, ChargerBlock> CHARGER =
      BLOCKS.register("drone_charger", () -> new ChargerBlock(BlockBehaviour.Properties.of()
          .strength(3f, 6f).sound(SoundType.METAL).requiresCorrectToolForDrops()));
  /**
   * CHARGER.get() is called inside the supplier, so it runs only at item registration, after
   * blocks are registered.
   */
  public static final DeferredHolder<Item, BlockItem> CHARGER_ITEM =
      ITEMS.register("drone_charger",
          () -> new BlockItem(CHARGER.get(), new Item.Properties()));

  /** Предметы дрона во вкладку творческого режима. */
  public static void fillTab(CreativeModeTab.Output out) {
    // Items appear in the tab in the order they are accepted.
    out.accept(DRONE_ITEM.get());
    out.accept(CONTROLLER.get());
    out.accept(BATTERY.get());
    out.accept(CHARGER_ITEM.get());
  }

  public static void register(IEventBus bus) {
    // Each deferred register does nothing until it is attached to the bus.
    ENTITIES.register(bus);
    BLOCKS.register(bus);
    ITEMS.register(bus);
    UavConfig.init(); // настройки БПЛА в AdminSettings
  }
}
