/*
 * Hooks two TaCZ gun events once init is called. onHurt turns a server-side gun hit on a player
 * into a Ballistics result, scales the hit's base damage by it, and passes the result to
 * MedicineDamage.prepare under both gun damage sources so the wound code can find it later.
 * onShoot cancels shots from downed players unless pistol fire is allowed and the gun is a pistol.
 * It also cancels every shot while the shooter is dragging someone.
 */
package com.example.servearmor.combat;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.event.common.EntityHurtByGunEvent;
import com.tacz.guns.api.event.common.GunDamageSourcePart;
import com.tacz.guns.api.event.common.GunShootEvent;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.entity.EntityKineticBullet;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;

/** RU: TaCZ hooks: ballistic hit resolution and shot blocking. */
public final class TaczBallistics {
    private TaczBallistics() { }

    public static void init() {
        // Each call adds the listeners again, so init must run only once.
        NeoForge.EVENT_BUS.addListener(TaczBallistics::onHurt);
        NeoForge.EVENT_BUS.addListener(TaczBallistics::onShoot);
    }

    /** RU: Resolves the hit zone and armour for a gun hit on a player, scales
     *  the base damage and records the result for the wound system. */
    static void onHurt(EntityHurtByGunEvent.Pre pre) {
        if (pre.getLogicalSide().isClient() || pre.isCanceled()) return;
        if (!(pre.getHurtEntity() instanceof ServerPlayer player)) return;
        if (!Ballistics.on()) return;
        // Any failure lets the hit go ahead, but steps that have already run, such as the base
        // amount change, stay in effect.
        try {
            // Bullets that are not kinetic fall back to profileOf(null).
            EntityKineticBullet bullet = pre.getBullet() instanceof EntityKineticBullet typedBullet ? typedBullet : null;
            var profile = Ballistics.profileOf(bullet == null ? null : bullet.getAmmoId());
            var zone = Ballistics.zoneOf(player, pre.getBullet().getY(), pre.isHeadShot(), player.getRandom());
            // The headshot multiplier, floored at 1, only affects the damage passed to resolve;
            // the event's base amount is scaled by dmgMul alone. Example: base 10 with a
            // multiplier of 2 means resolve sees 20, while a dmgMul of 0.5 sets the event's base
            // to 5.
            float base = pre.getBaseAmount() * (pre.isHeadShot() ? Math.max(1f, pre.getHeadshotMultiplier()) : 1f);
            var result = Ballistics.resolve(player, zone, profile, base, player.getRandom());
            pre.setBaseAmount((float) (pre.getBaseAmount() * result.dmgMul()));
            MedicineDamage.prepare(player, pre.getBullet(), pre.getAttacker(), result,
                    pre.getDamageSource(GunDamageSourcePart.ARMOR_PIERCING),
                    pre.getDamageSource(GunDamageSourcePart.NON_ARMOR_PIERCING));
            Ballistics.mark(player);
        } catch (Throwable ignored) {
            // RU: Ballistics errors never block the hit.
        }
    }

    static boolean isGun(ItemStack stack) { return IGun.getIGunOrNull(stack) != null; }

    /** RU: A gun is a pistol when its TaCZ gun index type is "pistol",
     *  compared case-insensitively. */
    static boolean isPistol(ItemStack stack) {
        // A gun with no TaCZ common index entry counts as not a pistol.
        IGun gun = IGun.getIGunOrNull(stack);
        if (gun == null) return false;
        ResourceLocation gunId = gun.getGunId(stack);
        return gunId != null && TimelessAPI.getCommonGunIndex(gunId)
                .map(ix -> "pistol".equalsIgnoreCase(ix.getType())).orElse(false);
    }

    static void onShoot(GunShootEvent event) {
        if (event.getLogicalSide().isClient()) return;
        if (!(event.getShooter() instanceof Player player)) return;
        // RU: Downed players may only fire pistols, and only if allowed.
        if (Wounds.downed(player)) {
            // The wound.downPistol flag defaults to true, so the pistol exemption is on unless it
            // is turned off.
            boolean pistolExempt = Ballistics.flag("wound.downPistol", true) && isPistol(event.getGunItemStack());
            if (!pistolExempt) { event.setCanceled(true); return; }
        }
        // RU: No shooting while dragging someone.
        if (MedAssist.dragging(player)) { event.setCanceled(true); return; }
    }
}
