/*
 * Connects another mod's "serveflight" entities to the radar through two server-side event
 * handlers. Newly spawned air entities from that namespace get the nearest player's country
 * written into their persistent data under "tn_country". Impacts of that namespace's projectiles
 * on entities friendly to the projectile's owner are cancelled.
 */
package com.example.serveradar;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Glue between serveflight entities and the radar.
 *
 * 1. Tag newly spawned serveflight air entities with the country of the
 *    nearest player, so radar views can tell whose they are.
 *
 * 2. Friendly fire: a serveflight projectile hit on an entity friendly to
 *    the projectile's owner is canceled.
 */
@EventBusSubscriber(modid = "serveradar")
public final class FlightBridge {
    private FlightBridge() {}

    /**
     * An entity counts as flight only if its type's registry namespace is exactly "serveflight".
     */
    public static boolean isFlight(net.minecraft.world.entity.Entity e) {
        return net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                .getKey(e.getType()).getNamespace().equals("serveflight");
    }

    @SubscribeEvent
    public static void onJoin(net.neoforged.neoforge.event.entity.EntityJoinLevelEvent ev) {
        net.minecraft.world.entity.Entity e = ev.getEntity();
        // Entities reloaded from disk are skipped, so only fresh spawns are tagged and an existing
        // tag is never overwritten on chunk load.
        if (ev.getLevel().isClientSide() || ev.loadedFromDisk()) return;
        if (!isFlight(e) || !e.getType().is(RadarApi.AIR)) return;
        // Country tag: the nearest player within 8 blocks is taken as the launcher.
        var thrower = ev.getLevel().getNearestPlayer(e, 8.0);
        if (thrower instanceof net.minecraft.server.level.ServerPlayer sp) {
            String c = Countries.of(sp);
            // Empty and "*" countries are not stored, which leaves such entities untagged.
            if (!c.isEmpty() && !c.equals("*"))
                e.getPersistentData().putString("tn_country", c);
        }
    }

    @SubscribeEvent
    public static void onImpact(net.neoforged.neoforge.event.entity.ProjectileImpactEvent ev) {
        if (!(ev.getRayTraceResult() instanceof net.minecraft.world.phys.EntityHitResult hit)) return;
        var pr = ev.getProjectile();
        if (!isFlight(pr)) return;
        var owner = pr.getOwner();
        if (owner == null) return;
        // Friendliness is judged against the owner's UUID and country, not the projectile's;
        // ownerless projectiles are never cancelled.
        if (RadarScan.isFriend(hit.getEntity(), owner.getUUID(), RadarApi.countryOf(owner)))
            ev.setCanceled(true);
    }
}
