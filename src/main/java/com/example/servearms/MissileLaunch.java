/*
 * Spawns a missile entity on the server and fills in its owner and country before it enters the
 * world. The owner is the one passed in; if none is passed, it is the shooter when the shooter is
 * a player, or else the first player riding the shooter. The country is the one passed in; if that
 * is null or empty, it comes from the online owner, or else from the radar lookup on the shooter.
 * The entity is then placed, aimed along its launch velocity and added to the level.
 * MslTune.flareChance compares the SRC_ constants with the source passed in.
 */
package com.example.servearms;

import com.example.serveradar.RadarApi;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class MissileLaunch {

    public static final String SRC_MANPAD = "manpad";
    public static final String SRC_TURRET = "turret_missile";
    public static final String SRC_AIRCRAFT = "aircraft_rocket";

    private MissileLaunch() {}

    /**
     * True only when the entity registry holds servearms:missile.
     */
    public static boolean available() {
        return BuiltInRegistries.ENTITY_TYPE.containsKey(
                ResourceLocation.fromNamespaceAndPath("servearms", "missile"));
    }

    /** Запустить ракету. velocity — вектор вылета (нулевой ⇒ нос вверх).
     *  Вернёт null при невалидных аргументах или неудачном спавне. */
    public static MissileEntity launch(ServerLevel level, Entity shooter, UUID owner, String countryCode,
            String source, Vec3 pos, Vec3 velocity, Entity target, float damage) {
        // A null level or position gives null. A null velocity is treated as zero.
        if (level == null || pos == null) return null;
        Vec3 vel = velocity == null ? Vec3.ZERO : velocity;
        // For a vehicle shooter, the first ServerPlayer among its passengers becomes the owner,
        // and other passengers are skipped.
        if (owner == null && shooter != null) {
            if (shooter instanceof ServerPlayer sp) owner = sp.getUUID();
            else for (Entity p : shooter.getPassengers())
                if (p instanceof ServerPlayer sp2) { owner = sp2.getUUID(); break; }
        }
        String country = countryCode;
        if (country == null || country.isEmpty()) {
            // If the owner is offline and there is no shooter, the country stays null or empty.
            ServerPlayer player = owner == null ? null : level.getServer().getPlayerList().getPlayer(owner);
            if (player != null) country = Countries.of(player);
            else if (shooter != null) country = RadarApi.countryOf(shooter);
        }

        MissileEntity m;
        // A RuntimeException while building the entity is logged and turned into a null result
        // instead of being thrown on.
        try { m = new MissileEntity(Reg.MISSILE.get(), level); }
        catch (RuntimeException e) {
            ArmsMod.LOGGER.warn("[missile] пуск не удался: {}", e.toString());
            return null;
        }
        m.init(shooter, owner, country, source);
        // A squared speed below 1e-6 counts as zero and gives a straight-up direction. Only the
        // orientation uses dir; the entity's motion keeps vel.
        Vec3 dir = vel.lengthSqr() < 1.0e-6 ? new Vec3(0, 1, 0) : vel.normalize();
        m.setPos(pos.x, pos.y, pos.z);
        m.setDeltaMovement(vel);
        // Yaw comes from atan2(-x, z) and pitch from -asin(y), both converted from radians to
        // degrees. For example, dir (1,0,0) gives yaw -90 and dir (0,1,0) gives pitch -90. The y
        // value is clamped so asin stays defined.
        m.setYRot((float) (Math.atan2(-dir.x, dir.z) * 57.29578));
        m.setXRot((float) (-Math.asin(Math.max(-1, Math.min(1, dir.y))) * 57.29578));
        // The previous-tick rotations are made equal to the current ones so the first frame does
        // not interpolate from zero.
        m.yRotO = m.getYRot(); m.xRotO = m.getXRot();
        m.setDamage(damage);
        m.setTarget(target);
        // Null if the level refuses the entity.
        return level.addFreshEntity(m) ? m : null;
    }
}
