/*
 * Cuts incoming damage to a player who wears a plate carrier holding a plate, and wears down that
 * plate. The damage handler looks for the carrier in the chest slot and then in the vest gear
 * slot. It picks a multiplier from the damage category, scales the plate's base protection by the
 * carrier class and an admin setting, and lowers the event amount. It then adds wear to the
 * carrier's stored plate data and removes the plate once wear reaches the plate's maximum
 * durability.
 */
package com.example.servearmor;

import com.example.serveadmin.AdminSettings;
import com.example.servearmor.combat.Ballistics;
import com.example.servearmor.gear.Gear;
import com.example.servearmor.gear.GearSlot;
import com.example.servearms.ArmsMod;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/** Плита в плитоносце поглощает часть входящего урона. */
@EventBusSubscriber(modid = "servearmor")
public final class PlateEvents {

    /** Настройки брони/плит в AdminSettings (по умолчанию множители = 1). */
    static void registerAdmin() {
        // Any Throwable is swallowed, including a missing AdminSettings class, so registration
        // failure leaves the handler on its fallbacks.
        try {
            AdminSettings.register("armor.enabled", "Броня",
                    "Бронеплиты и плитоносцы включены", 0.0, 1.0, 1.0, AdminSettings.Kind.BOOL, () -> 1.0);
            AdminSettings.register("armor.plateScale", "Броня", "Множитель защиты плит",
                    0.2, 1.5, 0.1, AdminSettings.Kind.DOUBLE, () -> 1.0);
            AdminSettings.register("armor.plateWear", "Броня", "Множитель износа плит",
                    0.2, 4.0, 0.1, AdminSettings.Kind.DOUBLE, () -> 1.0);
        } catch (Throwable ignored) {}
    }

    private PlateEvents() {}

    /**
     * If the settings lookup throws, plates stay active.
     */
    private static boolean enabled() {
        try { return AdminSettings.flag("armor.enabled", true); } catch (Throwable t) { return true; }
    }

    /**
     * On any failure the given default is used, so the scale and wear factors stay at 1.0.
     */
    private static double ovr(String id, double def) {
        try { return AdminSettings.ovr(id, def); } catch (Throwable t) { return def; }
    }

    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void damage(LivingIncomingDamageEvent e) {
        // Only players are handled, and only on the server, where the carrier data is changed.
        if (!(e.getEntity() instanceof Player p) || p.level().isClientSide) return;
        // урон уже обработан Ballistics — не поглощаем дважды (кроме взрывов)
        if (Ballistics.handled(p)
                && ArmorEvents.category(e.getSource()) != ArmorMath.Cat.EXPLOSION) return;

        // тюнинг: хозяйство выключено — не трогаем плиты вовсе
        if (!enabled()) return;

        ItemStack carrier = p.getItemBySlot(EquipmentSlot.CHEST);
        // The chest slot wins when it holds a carrier with a plate; otherwise the vest gear slot
        // is tried, and the second check binds the carrier item for its class.
        if (!(carrier.getItem() instanceof CarrierItem) || !Plates.has(carrier)) carrier = Gear.get(p, GearSlot.VEST);
        if (!(carrier.getItem() instanceof CarrierItem ci) || !Plates.has(carrier)) return;
        float amt = e.getAmount();
        if (amt <= 0) return;

        DamageSource src = e.getSource();
        ArmorMath.Cat cat = ArmorEvents.category(src);
        boolean bullet = cat == ArmorMath.Cat.PROJECTILE
                || (src.getEntity() instanceof LivingEntity sh && ArmsMod.isGun(sh.getMainHandItem()));

        double mul;
        // Explosions are tested first; any other hit from a living source holding a gun counts as
        // a bullet.
        if (cat == ArmorMath.Cat.EXPLOSION) mul = 0.5;
        else if (bullet) mul = 1.0;                     // пуля — плита полностью
        else if (cat != null || src.is(DamageTypeTags.BYPASSES_ARMOR)) return; // прочие категории и урон сквозь броню — не трогаем
        else mul = 0.15;                                // прочее — краем плиты

        int lv = Plates.level(carrier);
        // Example: a level 3 plate in a class 2 carrier hit by a bullet gives 0.55 × 0.90 × 1.0 ×
        // 1.0 = 0.495. The 0.85 cap only binds at high scale, such as level 4 in class 3 at scale
        // 1.5, which gives 1.08 and is capped to 0.85.
        double red = Math.min(0.85, Plates.base(lv) * Plates.carrierMul(ci.cls) * mul * ovr("armor.plateScale", 1.0));
        double absorbed = amt * red;
        if (absorbed <= 0) return;

        e.setAmount((float) (amt - absorbed));
        // Wear is 1.5 points per absorbed damage, rounded up. Absorbing 4.95 gives ceil(7.425) =
        // 8. Every absorbing hit adds at least 1 point.
        int wear = (int) Math.ceil(absorbed * 1.5 * ovr("armor.plateWear", 1.0));
        int dmg = Plates.damage(carrier) + Math.max(1, wear);
        // The threshold is the durability of the plate's current level, such as 320 for level 3.
        if (dmg >= Plates.maxDur(lv)) {
            Plates.clear(carrier);                      // разрушена — пустой плитоносец
            p.level().playSound(null, p.blockPosition(), SoundEvents.SHIELD_BREAK,
                    SoundSource.PLAYERS, 0.8f, 1.3f);
            p.displayClientMessage(Component.literal("§cПлита разрушена"), true);
        } else {
            Plates.set(carrier, lv, dmg);
            p.level().playSound(null, p.blockPosition(), SoundEvents.ANVIL_LAND,
                    SoundSource.PLAYERS, 0.35f, 1.8f);
        }
    }
}
