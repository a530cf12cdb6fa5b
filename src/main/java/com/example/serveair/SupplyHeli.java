/*
 * Spawns a helicopter entity that flies a single supply drop and then removes itself. dispatch
 * places it on a random bearing around the target, ALT blocks up. tick runs three phases tracked
 * by phase and life: a smoothstep approach, a hover while a barrel display block under a wool
 * canopy sinks, and an accelerating climb-out. The crate and canopy are separate display entities
 * owned through fields and removed by cleanup. Only the server moves things; the client just
 * advances the rotor angle that the renderer interpolates.
 */
package com.example.serveair;

import com.example.servearms.FarTracked;
import com.example.servearms.FarView;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Снабжение из воздуха: вертолёт дугой заходит, роняет ящик на парашюте у цели, улетает. */
public class SupplyHeli extends Entity implements FarTracked {
    /**
     * Synced so the client renderer can pick the same craft by index.
     */
    static final EntityDataAccessor<Integer> CRAFT = SynchedEntityData.defineId(SupplyHeli.class, EntityDataSerializers.INT);
    static final EntityDataAccessor<Float> ROT = SynchedEntityData.defineId(SupplyHeli.class, EntityDataSerializers.FLOAT);
    public static int ALT = 40;   // высота сброса над целью
    public static int FROM = 150; // старт дуги от цели, обрезается до дистанции прорисовки

    private Vec3 target = Vec3.ZERO, start = Vec3.ZERO;
    /**
     * life goes negative when dispatch delays the approach; phase and life are reset together at
     * each phase change.
     */
    private int flyTicks = 200, life, phase; // 0 подлёт · 1 ящик падает · 2 улёт
    private Display.BlockDisplay crate, chute;
    public float rot, rotO;

    public SupplyHeli(EntityType<?> type, Level level) {
        super(type, level);
        noPhysics = true;
        setNoGravity(true);
    }

    /** totalTicks — общее время до сброса; делится на ожидание, подлёт и ~100 тиков на сброс. */
    public static void dispatch(ServerLevel sl, Vec3 target, int totalTicks, String craftName) {
        EntityType<?> t = SupplyReg.HELI;
        if (t == null) return;
        SupplyHeli h = new SupplyHeli(t, sl);
        double ang = sl.random.nextDouble() * Math.PI * 2;
        h.target = target.add(0, ALT, 0);
        // старт в пределах дистанции прорисовки сервера
        double from = Math.min(FROM, Math.max(32, (sl.getServer().getPlayerList().getViewDistance() - 1) * 16.0));
        // The start point is 6 blocks higher than the drop point.
        h.start = h.target.add(Math.cos(ang) * from, 6, Math.sin(ang) * from);
        h.flyTicks = Mth.clamp(totalTicks - 100, 60, 600); // дуга 60..600, ящик ~100
        h.life = -Math.max(0, totalTicks - 100 - h.flyTicks);  // отложенный подлёт
        h.entityData.set(CRAFT, craftFor(craftName));
        h.setPos(h.start);
        h.lookAt(h.target);
        sl.addFreshEntity(h);
    }

    /** Грузовой борт выбранной стороны; если его нет — любой грузовой. */
    static int craftFor(String country) {
        // "US" becomes "us_cargo", and null or empty becomes "ru_cargo". Because Spec.of clamps,
        // indices past the list return craft 0 again, which changes no result.
        String want = (country != null && !country.isEmpty() ? country.toLowerCase() : "ru") + "_cargo";
        for (int i = 0; i < 12; i++) {
            // If Spec failed to initialize, the first scan stops and the second returns 0.
            try { if (Spec.of(i).id().equals(want)) return i; } catch (Throwable ignored) { break; }
        }
        for (int i = 0; i < 12; i++) {
            try { if (Spec.of(i).id().endsWith("_cargo")) return i; } catch (Throwable ignored) { return 0; }
        }
        return 0;
    }

    Spec.Craft craft() {
        // An out-of-range synced index falls back to the first craft through Spec.of.
        return Spec.of(entityData.get(CRAFT));
    }

    private void lookAt(Vec3 to) {
        Vec3 d = to.subtract(position());
        // atan2(dz, dx) in degrees minus 90 converts to entity yaw. It is skipped within 0.1 block
        // horizontally, where the direction is undefined.
        if (d.horizontalDistanceSqr() > 1e-2) setYRot((float)(Mth.atan2(d.z, d.x) * 180 / Mth.PI) - 90);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(CRAFT, 0);
        b.define(ROT, 0f);
    }

    @Override
    public void tick() {
        super.tick();
        // rotO is saved before rot advances so the renderer can interpolate; this runs on both
        // sides.
        rotO = rot;
        rot += 38f; // визуал винта
        if (level().isClientSide) return;
        ServerLevel sl = (ServerLevel) level();
        life++;
        if (phase == 0) { // подлёт: плавная дуга, нос на цель
            // Negative life is held at 0, so a delayed heli sits at start. With flyTicks 300, life
            // 75 gives f 0.25 and progress 0.15625, while life 150 gives exactly halfway.
            float f = Mth.clamp((float) Math.max(0, life) / flyTicks, 0, 1);
            Vec3 p = start.lerp(target, f * f * (3 - 2 * f)); // smoothstep
            lookAt(target);
            setPos(p);
            if (f >= 1) {
                phase = 1;
                life = 0;
                dropCrate(sl);
            }
        } else if (phase == 1) { // ящик падает под парашютом, вертолёт висит над точкой
            tickCrate(sl);
            // The heli hovers 41 ticks after the drop; the crate keeps falling through phase 2.
            if (life > 40) {
                phase = 2;
                life = 0;
                // The departure is measured from where the hover ended.
                start = position();
            }
        } else {
            tickCrate(sl);
            // улёт по курсу подлёта с набором высоты
            Vec3 exit = start.add(getLookAngle().multiply(1, 0, 1).normalize().scale(200)).add(0, 20, 0);
            float f = Mth.clamp((float) life / 200, 0, 1);
            setPos(start.lerp(exit, f * f));
            if (f >= 1) {
                cleanup();
                discard();
            }
        }
        // Ends the run regardless of phase once the entity has lived 6000 ticks.
        if (tickCount > 6000) {
            cleanup();
            discard();
        } // страховка от зависания
    }

    private void dropCrate(ServerLevel sl) {
        // ящик = display-блок, опускаемый вниз
        crate = new Display.BlockDisplay(EntityType.BLOCK_DISPLAY, sl);
        block(crate, "minecraft:barrel");
        // The half-block offsets centre the display, whose block is drawn from its corner; the
        // crate starts 2 below the heli.
        crate.setPos(target.x - 0.5, target.y - 2, target.z - 0.5);
        sl.addFreshEntity(crate);
        // купол парашюта — белая шерсть над ящиком, едет вместе с ним
        chute = new Display.BlockDisplay(EntityType.BLOCK_DISPLAY, sl);
        block(chute, "minecraft:white_wool");
        chute.setPos(target.x - 0.5, target.y + 0.2, target.z - 0.5);
        sl.addFreshEntity(chute);
        sl.playSound(null, blockPosition(), SoundEvents.WOOL_PLACE, SoundSource.NEUTRAL, 4f, 0.6f);
    }

    /**
     * Round-trips through NBT: it saves the display's current data, overwrites the block state
     * name and a 2-tick teleport interpolation, then loads it back.
     */
    private static void block(Display.BlockDisplay d, String id) {
        CompoundTag t = new CompoundTag();
        d.saveWithoutId(t);
        CompoundTag bs = new CompoundTag();
        bs.putString("Name", id);
        t.put("block_state", bs);
        t.putInt("teleport_duration", 2);
        d.load(t);
    }

    private void tickCrate(ServerLevel sl) {
        if (crate == null || !crate.isAlive()) return;
        // floor is the original target height, since dispatch added ALT.
        double floor = target.y - ALT + 0.0; // прицельно под целью
        // 0.42 per tick is about 8.4 blocks per second. From 38 blocks up it lands in about 91
        // ticks, well inside the 241 ticks of phases 1 and 2. A crate still falling at discard is
        // removed by cleanup.
        double y = crate.getY() - 0.42;       // медленная посадка ~8 блоков/с
        if (y <= floor) {
            sl.sendParticles(ParticleTypes.CAMPFIRE_SIGNAL_SMOKE,
                    crate.getX() + 0.5, floor + 1, crate.getZ() + 0.5, 6, 0.3, 0.2, 0.3, 0.01);
            // On landing, both the crate and the canopy are removed after the smoke signal, so
            // nothing persists at the target.
            cleanup();
        } else {
            crate.setPos(crate.getX(), y, crate.getZ());
            if (chute != null) chute.setPos(chute.getX(), y + 2.2, chute.getZ());
            // Emits a trail puff every third tick.
            if (life % 3 == 0)
                sl.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                        crate.getX() + 0.5, y, crate.getZ() + 0.5, 1, 0.1, 0, 0.1, 0);
        }
    }

    /**
     * References are nulled so repeated calls and later tickCrate calls do nothing.
     */
    private void cleanup() {
        if (crate != null) {
            crate.discard();
            crate = null;
        }
        if (chute != null) {
            chute.discard();
            chute = null;
        }
    }

    @Override
    public boolean shouldBeSaved() {
        // Never written to disk, so an unloaded run simply disappears.
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double d) {
        return d < FarView.renderSqr();
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
