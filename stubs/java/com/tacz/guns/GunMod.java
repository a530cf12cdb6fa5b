/* Stand-in for TaCZ's mod class (stubs/): registers the gun, ammo and attachment items and the bullet entity
   type under the tacz namespace; the launcher loads it as a companion mod. */
package com.tacz.guns;

import com.tacz.guns.entity.EntityKineticBullet;
import com.tacz.guns.item.AmmoItem;
import com.tacz.guns.item.AttachmentItem;
import com.tacz.guns.item.ModernKineticGunItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class GunMod {
    public static final String MOD_ID = "tacz";

    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, MOD_ID);
    private static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, MOD_ID);

    public static final DeferredHolder<Item, ModernKineticGunItem> GUN =
            ITEMS.register("modern_kinetic_gun", () -> new ModernKineticGunItem(new Item.Properties().stacksTo(1)));
    public static final DeferredHolder<Item, AmmoItem> AMMO =
            ITEMS.register("ammo", () -> new AmmoItem(new Item.Properties()));
    public static final DeferredHolder<Item, AttachmentItem> ATTACHMENT =
            ITEMS.register("attachment", () -> new AttachmentItem(new Item.Properties().stacksTo(1)));
    public static final DeferredHolder<EntityType<?>, EntityType<EntityKineticBullet>> BULLET =
            ENTITIES.register("bullet", () -> EntityType.Builder.<EntityKineticBullet>of(EntityKineticBullet::new,
                    MobCategory.MISC).sized(0.125F, 0.125F).noSave().build("tacz:bullet"));

    public GunMod(IEventBus modBus, ModContainer container) {
        ITEMS.register(modBus);
        ENTITIES.register(modBus);
    }
}
