/*
 * Decides what a radar sees in one scan and how each sighting is labelled. scan gathers candidates
 * with trackable in a box around the radar. It then applies shell visibility, friend or foe
 * classification, illumination marking, stealth-scaled range, optional line of sight from the
 * raised antenna point, and chaff. The result is a list of relative contacts plus the hostile air
 * targets and shells. Three per-entity persistent data values drive the behaviour: tn_stealth
 * scales range, tn_chaff holds a tick until which the target is jammed, and tn_rlock and tn_illum
 * hold the ticks of recent radar locks and illumination.
 */
package com.example.serveradar;

import com.example.serveadmin.AdminSettings;
import com.example.servearms.MissileEntity;
import com.example.servearms.ballistic.BallisticMissileEntity;
import com.example.servearms.proj.PhysProjectile;
import com.example.servearty.ArtyShellEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Логика сканирования РЛС без зависимости от BlockEntity.
 *
 * Рельеф закрывает обзор. Радиолокационная скрытность цели хранится в NBT сущности (tn_stealth).
 */
public final class RadarScan {
    private RadarScan() {}

    /** Что наблюдает РЛС: неживые воздушные цели (RadarApi.isAir), ракеты и,
     * при включённом C-RAM, артиллерийские снаряды. Сущности в транспорте не отслеживаются. */
    public static boolean trackable(Entity e) {
        // Dead, spectating and riding entities are rejected before any type check.
        if (!e.isAlive() || e.isSpectator() || e.getVehicle() != null) return false;
        // Радар видит воздушные цели, ракеты и снаряды, но не живых существ.
        if (e instanceof LivingEntity) return false;
        // Shells count as trackable only while C-RAM is enabled. shellVisible then also needs the
        // radar's country to qualify.
        return RadarApi.isAir(e) || isMissile(e)
                || (e instanceof ArtyShellEntity && cramOn());
    }

    /** Ракета: обычная или баллистическая. */
    static boolean isMissile(Entity e) {
        return e instanceof MissileEntity
                || e instanceof BallisticMissileEntity;
    }

    public static double maxRange() {
        return RadarConfig.aaRange();
    }

    /** Включён ли C-RAM: снаряды становятся целями РЛС (cram.enabled). */
    public static boolean cramOn() {
        // Defaults to on when the setting is absent.
        return AdminSettings.flag("cram.enabled", true);
    }

    /**
     * Снаряд виден этой РЛС? Только для стран usa/eu или при cram.ruSees,
     * только летящий со скоростью не меньше 1 и выше 15 блоков над рельефом.
     */
    static boolean shellVisible(ServerLevel l, Entity e, String sc) {
        if (!(e instanceof ArtyShellEntity) || !cramOn()) return false;
        // Stations of the usa or eu countries always qualify. Any other country, including null,
        // qualifies only when cram.ruSees is set, which defaults to off.
        boolean cramC = "usa".equals(sc) || "eu".equals(sc)
                || AdminSettings.flag("cram.ruSees", false);
        if (!cramC) return false;
        if (e.getDeltaMovement().length() < 1.0) return false; // медленный снаряд не виден
        int ground = l.getHeight(Heightmap.Types.MOTION_BLOCKING,
                (int) Math.floor(e.getX()), (int) Math.floor(e.getZ()));
        // Height is measured against the motion-blocking heightmap under the shell's column. With
        // ground at 84, a shell at y 100 is 16 above and visible, while one at y 99 is exactly 15
        // and hidden.
        return e.getY() - ground > 15; // не ниже 15 блоков над рельефом
    }

    /** Точка антенны — выше рельефа, иначе собственная гора закрывает обзор радара. */
    public static Vec3 antenna(ServerLevel l, Vec3 pos) {
        int top = l.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(pos.x), (int) Math.floor(pos.z));
        // The point is the higher of one block above the station and six above the terrain top,
        // ignoring leaves: pos.y 64 with top 70 gives 76.
        return new Vec3(pos.x, Math.max(pos.y + 1, top + 6), pos.z);
    }

    /** Нет ли блоков между антенной и центром цели. */
    public static boolean losClear(ServerLevel l, Vec3 origin, Entity e) {
        Vec3 to = e.getBoundingBox().getCenter();
        // Only block collision shapes stop the ray; fluids are ignored. The target is passed as
        // the context entity, and a MISS means nothing lies in between.
        return l.clip(new ClipContext(origin, to,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, e)).getType()
                == HitResult.Type.MISS;
    }

    /** Множитель дальности обнаружения цели; значение ≤ 0 или отсутствие метки дают 1. */
    public static float stealthOf(Entity e) {
        float s = e.getPersistentData().getFloat("tn_stealth");
        // A missing tag reads as 0, so untagged entities keep full range. A value of 0.5 halves
        // the detection distance.
        return s <= 0 ? 1f : s;
    }

    /**
     * Свой ли это: сам игрок РЛС, его пассажир, его снаряд PhysProjectile (по UUID),
     * либо объект той же страны, что и РЛС.
     */
    public static boolean isFriend(Entity e, UUID radarPlayer, String radarCountry) {
        // 1) свои — по UUID (ты сам, твой пассажир, твой снаряд)
        if (radarPlayer != null) {
            if (e.getUUID().equals(radarPlayer)) return true;
            // Only direct passengers are checked, not passengers of passengers.
            for (Entity p : e.getPassengers()) if (p.getUUID().equals(radarPlayer)) return true;
            // Without a radar player, none of the UUID checks run and only the country rule can
            // make a target friendly.
            if (e instanceof PhysProjectile pp
                    && radarPlayer.equals(pp.ownerId())) return true;
        }
        // 2) союзники — по общей стране; пустая страна или "*" союзников не даёт
        return radarCountry != null && !radarCountry.isEmpty() && !radarCountry.equals("*")
                && radarCountry.equals(RadarApi.countryOf(e));
    }

    /** Класс цели: 0 = враждебная, 1 = своя, 2 = нейтральная.
     * Монстры враждебны; игрок без страны нейтрален, со страной — враждебен;
     * прочие воздушные цели враждебны, остальное нейтрально. */
    static byte classify(Entity e, UUID radarPlayer, String radarCountry) {
        // The friend check comes first, so a monster or player of the radar's country is classed
        // as friendly.
        if (isFriend(e, radarPlayer, radarCountry)) return 1;          // своя
        if (e instanceof Enemy) return 0;
        if (e instanceof ServerPlayer sp)
            return (byte) (Countries.of(sp).isEmpty() ? 2 : 0);          // без страны — нейтрал
        return (byte) (RadarApi.isAir(e) ? 0 : 2);
    }

    /** Обнаружима ли цель: в пределах дальности с учётом скрытности; под чаффом —
     * только с вероятностью 1/2. */
    public static boolean detectable(Vec3 antenna, Entity e, double range, long tick,
                                     RandomSource rng) {
        // Вне дальности с учётом скрытности
        if (antenna.distanceTo(e.getBoundingBox().getCenter()) > range * stealthOf(e)) return false;
        // Под чаффом цель видна с вероятностью 1/2
        return e.getPersistentData().getLong("tn_chaff") <= tick
                || !(rng.nextFloat() < 0.5f);
    }

    /** Итог одного такта сканирования: видимые отметки и враждебные воздушные цели и снаряды. */
    public record Result(List<Contact> contacts, List<Entity> hostileAir) {}

    /**
     * Один такт сканирования. own и его пассажиры исключаются; lockOn — обзор с антенны
     * с проверкой прямой видимости; illuminate — подсветка чужих воздушных целей;
     * max — предел числа отметок.
     */
    public static Result scan(ServerLevel l, Vec3 pos, double baseRange, UUID radarPlayer, String radarCountry,
                              boolean lockOn, boolean illuminate, Entity own, int max) {
        long tick = l.getGameTime();
        // Without lockOn the raw position is used and line of sight is not checked at all.
        Vec3 ant = lockOn ? antenna(l, pos) : pos;
        // The requested range times the admin multiplier is capped by maxRange: 500 with
        // multiplier 1.0 and a cap of 300 gives 300.
        double range = Math.min(baseRange * AdminSettings.ovr("radar.rangeMul", 1.0), maxRange());
        // The vertical half-height of the search box is capped at 400 blocks, while the horizontal
        // extent follows the full range.
        List<Entity> ents = l.getEntities(own, new AABB(pos, pos).inflate(range, Math.min(range, 400), range), RadarScan::trackable);
        // Entries are processed in the order RadarMath.sort gives relative to pos, so the max
        // limit keeps the ones that come first.
        RadarMath.sort(ents, pos);
        List<Contact> out = new ArrayList<>();
        List<Entity> hostiles = new ArrayList<>();
        RandomSource rnd = l.random; // для чаффа и ложных отметок
        for (Entity e : ents) {
            if (e == own || (own != null && e.getVehicle() == own)) continue; 
            Vec3 c = e.getBoundingBox().getCenter();
            double dist = c.distanceTo(pos);
            boolean arty = e instanceof ArtyShellEntity;
            // Снаряд, не видимый этой РЛС, пропускаем
            if (arty && !shellVisible(l, e, radarCountry)) continue;
            // Снаряд свой, если его стрелок — игрок РЛС; иначе враждебный.
            byte cls = arty
                    ? ((radarPlayer != null && radarPlayer.equals(((ArtyShellEntity) e).ownerUuid())) ? (byte) 1 : (byte) 0)
                    : classify(e, radarPlayer, radarCountry);
            boolean air = RadarApi.isAir(e);
            // Подсветка чужих воздушных целей в пределах 1.3 дальности
            if (illuminate && air && cls != 1 && dist <= range * 1.3)
                e.getPersistentData().putLong("tn_illum", tick);
            // The per-target cutoff: with range 300, a target with stealth 0.5 must be within 150.
            if (dist > range * stealthOf(e)) continue;      
            if (lockOn && !losClear(l, ant, e)) continue; 
            // Под чаффом настоящая отметка видна с вероятностью 1/2
            boolean chaff = e.getPersistentData().getLong("tn_chaff") > tick;
            byte flags = (byte) ((air ? 1 : 0) | (arty ? 0x10 : 0)
                    | (e.getPersistentData().getLong("tn_rlock")
                        >= tick - 5 ? 2 : 0)); // радарный захват за последние 5 тиков
            if (!chaff || rnd.nextFloat() < 0.5f) {
                out.add(new Contact(e.getId(), (float) (c.x - pos.x), (float) (c.y - pos.y),
                        (float) (c.z - pos.z), (float) (e.getX() - e.xo), (float) (e.getZ() - e.zo),
                        cls, flags));
                // Hostiles are collected only when the real contact was actually added, so a
                // jammed target that lost its roll is missing from both lists.
                if ((air || arty) && cls == 0) hostiles.add(e);
            }
            if (chaff) {
                // Четыре ложные отметки в случайных смещениях вокруг истинного положения.
                for (int d = 0; d < 4; d++) {
                    // Decoy ids are negative, from -1 down to -1048576. Decoys sit within ±25
                    // blocks horizontally and ±5 vertically of the true position, with random
                    // velocity. They keep the target's class but carry only the air flag.
                    out.add(new Contact(-1 - rnd.nextInt(1 << 20),
                            (float) (c.x - pos.x + (rnd.nextDouble() - 0.5) * 50),
                            (float) (c.y - pos.y + (rnd.nextDouble() - 0.5) * 10),
                            (float) (c.z - pos.z + (rnd.nextDouble() - 0.5) * 50),
                            (float) (rnd.nextGaussian() * 0.3), (float) (rnd.nextGaussian() * 0.3), cls, (byte) 1));
                }
            }
            // The limit is checked once per entity, so a jammed target can push the list past max
            // by up to 5 entries: with max 10 and 9 contacts already, one chaffed target brings it
            // to 14.
            if (out.size() >= max) break;                   
        }
        return new Result(out, hostiles);
    }
}
