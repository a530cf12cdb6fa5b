/*
 * Protects players for a while after they leave a vehicle. onDismount is called from elsewhere: it
 * zeroes the player's velocity and fall distance and opens an entry in the shared DismountWindow.
 * On the first tick out of the vehicle, the player tick handler sizes the window by the drop below
 * and may grant slow falling. On every tick it keeps fall distance at zero and advances the
 * window. The damage handler maps each source to a Kind and cancels it while that kind is
 * shielded, and the logout, death and stop handlers drop stale entries.
 */
package com.example.servearms.safety;

import com.example.serveair.AircraftEntity;
import com.example.serveflight.entity.VehicleEntity;
import com.example.serveradar.TurretEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Безопасность выхода из техники: после выхода игрока открывается страховое окно, в котором
 * отменяются урон от падения, удар о стену, удушье в блоке, сдавливание и урон от самой техники.
 * Если под игроком много воздуха, ему даётся «Медленное падение» на время окна; эффект снимается,
 * как только окно закрылось.
 */
@EventBusSubscriber(modid = "servearms")
public final class DismountSafety {
    private DismountSafety() {}

    /**
     * One map for all players, keyed by UUID; DismountWindow is not synchronized, so it must only
     * be used from the server thread, as these handlers are.
     */
    private static final DismountWindow WINDOW = new DismountWindow();

    /** Игрок только что покинул транспорт. */
    public static void onDismount(Entity passenger) {
        // Only server players get a window; other entities passed in are ignored.
        if (!(passenger instanceof ServerPlayer player)) return;
        // Окно открываем только на сервере.
        if (player.level().isClientSide) return;
        // A grace of zero or less turns the feature off, and then neither velocity nor fall
        // distance is touched.
        int grace = SafetyConfig.graceTicks();
        if (grace <= 0) return;
        // Сбрасываем набранную высоту падения и скорость, унаследованную от техники.
        player.resetFallDistance();
        player.setDeltaMovement(Vec3.ZERO);
        player.hurtMarked = true; // без флага клиент не получит новую скорость
        // Opening replaces any existing entry, so leaving a second vehicle restarts both clocks
        // and the first-tick sizing.
        WINDOW.open(player.getUUID(), grace);
    }

    /**
     * Высота свободного падения игрока, блоков: сколько блоков без коллизии и жидкости под ногами
     * (не больше 256).
     */
    static int airHeight(ServerPlayer player) {
        // Walks down from the block under the feet. It stops at the first block with a collision
        // shape or any fluid, at the minimum build height, or after 256 counted blocks. Standing
        // on a solid block gives 0, and four air blocks above stone give 4. Blocks with no
        // collision shape, such as tall grass, count as air.
        Level level = player.level();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(
                player.getBlockX(), player.getBlockY() - 1, player.getBlockZ());
        int floor = level.getMinBuildHeight();
        int air = 0;
        while (cursor.getY() >= floor && air < 256) {
            BlockState state = level.getBlockState(cursor);
            if (!state.getCollisionShape(level, cursor).isEmpty()
                    || !state.getFluidState().isEmpty()) break;
            air++;
            cursor.move(0, -1, 0);
        }
        return air;
    }

    /**
     * Ведение открытого окна каждый тик. Пока игрок снова сидит в транспорте, окно не тикает.
     */
    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID id = player.getUUID();
        // Players without an entry cost one map lookup and nothing more.
        if (WINDOW.state(id) == null) return;
        // Returning before takeFresh keeps the fresh flag set while riding, so the sizing happens
        // on the first tick actually spent out of a vehicle.
        if (player.isPassenger()) return;

        // Первый тик после выхода: продлеваем окно по высоте над землёй и при необходимости даём слоу-фолл.
        if (WINDOW.takeFresh(id)) {
            // With grace 100 and airborneMinHeight 3: on the ground the window stays 100, and 20
            // blocks of air give ceil(20 / 0.4) + 60 = 110. The 256-block cap in airHeight gives
            // at most 700, under the 1200 limit.
            int window = DismountWindow.windowFor(
                    SafetyConfig.graceTicks(), airHeight(player), SafetyConfig.airMinHeight());
            WINDOW.extendTo(id, window);
            // Слоу — только когда высота больше airMinHeight.
            if (airHeight(player) > SafetyConfig.airMinHeight()) {
                MobEffectInstance current = player.getEffect(MobEffects.SLOW_FALLING);
                // An existing slow falling that already lasts at least the window is left in
                // place, and slowApplied stays false, so the cleanup below will not remove an
                // effect the window did not grant.
                if (current == null || current.getDuration() < window) {
                    // ambient=false, showParticles=false — без частиц.
                    player.addEffect(new MobEffectInstance(
                            MobEffects.SLOW_FALLING, window, 0, false, false));
                    WINDOW.state(id).markSlowApplied();
                }
            }
        }

        // Пока окно открыто, высота падения не копится.
        if (WINDOW.isOpen(id)) {
            // Resetting on every open tick leaves no fall distance to turn into damage at landing,
            // independent of the damage cancel.
            player.resetFallDistance();
        }

        // Standing on ground or in water counts toward the GROUND_CLOSE streak. The returned state
        // is used even when tick has just removed it from the map, which lets the cleanup below
        // still read slowApplied.
        DismountWindow.State state = WINDOW.tick(id, player.onGround() || player.isInWater());
        // Окно закрылось — снимаем свой слоу-фолл и набранную за него высоту падения.
        if (state != null && !WINDOW.isOpen(id) && state.slowApplied()) {
            player.removeEffect(MobEffects.SLOW_FALLING);
            state.markSlowRemoved();
            player.resetFallDistance();
        }
    }

    /**
     * Checks run in order, so a fall caused by a vehicle counts as FALL; a source that matches
     * nothing returns null and is never cancelled.
     */
    static DismountWindow.Kind classify(DamageSource source) {
        if (source.is(DamageTypeTags.IS_FALL)) return DismountWindow.Kind.FALL;
        // Flying into a wall and suffocating in a block both map to WALL and share the main
        // window.
        if (source.is(DamageTypes.FLY_INTO_WALL) || source.is(DamageTypes.IN_WALL)) return DismountWindow.Kind.WALL;
        if (source.is(DamageTypes.CRAMMING)) return DismountWindow.Kind.CRAMMING;
        // Урон, нанесённый самой техникой напрямую или как источником.
        if (isVehicle(source.getDirectEntity()) || isVehicle(source.getEntity())) return DismountWindow.Kind.VEHICLE;
        return null;
    }

    /**
     * A null entity fails every instanceof and gives false, so sources without an entity are
     * handled.
     */
    static boolean isVehicle(Entity entity) {
        return entity instanceof AircraftEntity
                || entity instanceof VehicleEntity
                || entity instanceof TurretEntity;
    }

    // HIGHEST — отменяем урон раньше остальных обработчиков.
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void damage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        DismountWindow.Kind kind = classify(event.getSource());
        // A VEHICLE kind can be cancelled after the main window has closed, for as long as the
        // vehicle shield lasts.
        if (kind != null && WINDOW.shields(player.getUUID(), kind)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void out(PlayerEvent.PlayerLoggedOutEvent event) {
        // A player who rejoins keeps no protection from an earlier dismount.
        WINDOW.clear(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void died(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // A respawned player does not carry the old window over.
            WINDOW.clear(player.getUUID());
        }
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        // WINDOW is static and lives as long as the class, so without this its entries would
        // remain for the next server started in the same process.
        WINDOW.clearAll();
    }
}
