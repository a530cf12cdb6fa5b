/*
 * Reduces incoming damage for players wearing SetArmor pieces, on top of what vanilla armor
 * removes. category maps the damage source to one of three categories or to null. damage then
 * gathers tier and country for each armor slot and scales the category's configured base by
 * ArmorMath.score. It trims the result with ArmorMath.capExtra against the vanilla share and the
 * total cap, then rewrites the event amount.
 */
package com.example.servearmor;

import com.example.servearmor.combat.Ballistics;
import com.example.servearms.ArmsMod;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/** Добавочное снижение урона комплектами SetArmor — ПОВЕРХ ванильной редукции.
 *  Формула и пороги — в чистом {@link ArmorMath}; здесь только снятие контекста с Minecraft.
 *  Итоговая добавка ограничена потолком суммарной редукции. */
@EventBusSubscriber(modid = "servearmor")
public final class ArmorEvents {
    private ArmorEvents() {}

    private static final EquipmentSlot[] SLOTS = {
        EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    /**
     * The tags are checked in a fixed order, so a source tagged both as explosion and as
     * projectile counts as an explosion. Any source not covered here yields null, and that damage
     * gets no added reduction.
     */
    public static ArmorMath.Cat category(DamageSource src) {
        if (src.is(DamageTypeTags.IS_EXPLOSION)) return ArmorMath.Cat.EXPLOSION;
        if (src.is(DamageTypeTags.IS_FALL)) return ArmorMath.Cat.FALL;
        if (src.is(DamageTypeTags.IS_PROJECTILE)) return ArmorMath.Cat.PROJECTILE;
        // атака игрока с мод-оружием в руке без projectile source — считаем пулей
        if (src.is(DamageTypes.PLAYER_ATTACK) && !src.is(DamageTypeTags.BYPASSES_ARMOR)
                && src.getEntity() instanceof LivingEntity a
                && ArmsMod.isGun(a.getMainHandItem())) return ArmorMath.Cat.PROJECTILE;
        return null;
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void damage(LivingIncomingDamageEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        var cat = category(e.getSource());
        if (cat == null) return;
        // пулю, уже обработанную баллистикой, не трогаем
        if (cat == ArmorMath.Cat.PROJECTILE && Ballistics.handled(p)) return;
        // Slots without SetArmor keep tier 0 and a null country, and score skips them.
        int[] tiers = new int[4];
        String[] countries = new String[4];
        boolean any = false;
        for (int i = 0; i < 4; i++) {
            var st = p.getItemBySlot(SLOTS[i]);
            if (st.getItem() instanceof SetArmor a) {
                tiers[i] = a.tier;
                countries[i] = a.country;
                any = true;
            }
        }
        if (!any) return;
        // No default branch is needed, because cat is non-null here and Cat has exactly these
        // three values.
        double base = switch (cat) {
            case EXPLOSION -> ArmorConfig.explosion();
            case PROJECTILE -> ArmorConfig.projectile();
            case FALL -> ArmorConfig.fall();
        };
        double extra = base * ArmorMath.score(tiers, countries, cat);
        float amt = e.getAmount();
        if (extra <= 0 || amt <= 0) return;
        // урон в обход брони ванилла не снижает (доля 1.0), иначе — по формуле ванили
        double vanilla = e.getSource().is(DamageTypeTags.BYPASSES_ARMOR) ? 1.0 :
            ArmorMath.vanillaRatio(amt, p.getArmorValue(), p.getAttributeValue(Attributes.ARMOR_TOUGHNESS));
        // Example: a full tier-5 set with base 0.30 gives score 1.0 and extra 0.30. If vanilla
        // leaves 0.6 of 10 damage, the cap allows up to about 0.58, so extra stays 0.30 and the
        // amount becomes 7.0.
        extra = ArmorMath.capExtra(extra, vanilla, ArmorConfig.totalCap());
        if (extra > 0) e.setAmount((float) (amt * (1 - extra)));
    }
}
