/*
 * Manages a plane's headlights and pilot night vision on the server side. Only the controlling
 * passenger can flip the two toggles. tick, called once per game tick, turns them into world
 * changes: every 4 ticks it places or moves light blocks ahead of the plane, and every 20 ticks it
 * refreshes or removes night vision. The lit map records every light block this class placed, so
 * cleanup only touches those blocks. shutdown removes all placed blocks and the effect.
 */
package com.example.serveflight.entity;

import com.example.serveflight.config.Config;
import com.example.serveflight.item.upgrade.VehicleStat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class NightFlight {
    // Distances ahead of the plane where headlight blocks go, with the light level for each.
    private static final double[] DIST = {5.0D, 10.0D, 16.0D, 24.0D};
    /**
     * Matched by index to DIST: 15 at 5 blocks ahead, fading to 9 at 24.
     */
    private static final int[] LEVEL = {15, 13, 11, 9};

    private final InventoryVehicleEntity plane;
    private boolean lights;
    private boolean nvg;
    /**
     * Player who was last given night vision, so the effect can be removed by UUID even after that
     * player leaves the seat.
     */
    private UUID nvgApplied;
    // Light blocks placed by this plane, mapped to their light level.
    private final Map<BlockPos, Integer> lit = new HashMap<>();

    public NightFlight(final InventoryVehicleEntity plane) {
        this.plane = plane;
    }

    public boolean lightsOn() {
        return lights;
    }

    public boolean nvgOn() {
        return nvg;
    }

    public void toggleLights(final ServerPlayer p) {
        // Anyone other than the pilot is ignored without a message.
        if (plane.getControllingPassenger() != p) {
            return;
        }
        if (!Config.getInstance().enableHeadlights) {
            p.displayClientMessage(Component.translatable("serveflight.night.disabled"), true);
            return;
        }
        lights = !lights;
        p.displayClientMessage(Component.translatable(lights ? "serveflight.night.lights_on" : "serveflight.night.lights_off"), true);
        // Turning lights off removes the placed blocks at once rather than on the next update
        // pass.
        if (!lights && plane.level() instanceof ServerLevel sl) {
            clearLights(sl);
        }
    }

    public void toggleNvg(final ServerPlayer p) {
        if (plane.getControllingPassenger() != p) {
            p.displayClientMessage(Component.translatable("serveflight.night.nvg_pilot"), true);
            return;
        }
        if (!plane.hasModule(VehicleStat.MOD_NVG)) {
            p.displayClientMessage(Component.translatable("serveflight.night.nvg_none"), true);
            return;
        }
        nvg = !nvg;
        p.displayClientMessage(Component.translatable(nvg ? "serveflight.night.nvg_on" : "serveflight.night.nvg_off"), true);
        if (!nvg) {
            removeNvg();
        }
    }

    public void tick() {
        if (!(plane.level() instanceof ServerLevel sl)) return;
        Entity pilot = plane.getControllingPassenger();
        ServerPlayer sp = pilot instanceof ServerPlayer s ? s : null;
        // Without a player pilot, or with a destroyed plane, blocks and effect are cleared but the
        // toggles are kept while anyone is still aboard.
        if (sp == null || plane.getHealth() <= 0.0F) {
            if (!lit.isEmpty()) {
                clearLights(sl);
            }
            if (nvgApplied != null) {
                removeNvg();
            }
            if (plane.getPassengers().isEmpty()) {
                lights = false;
                nvg = false;
            }
            return;
        }
        boolean dark = isDark(sl);
        // Lights are refreshed every 4 ticks; if they are off or it is not dark, placed blocks are
        // removed.
        if (plane.tickCount % 4 == 0) {
            if (lights && dark) {
                updateLights(sl);
            } else if (!lit.isEmpty()) {
                clearLights(sl);
            }
        }
        if (plane.tickCount % 20 == 0) {
            // The module can be taken out in flight, so it is rechecked once a second.
            if (nvg && !plane.hasModule(VehicleStat.MOD_NVG)) {
                nvg = false;
                sp.displayClientMessage(Component.translatable("serveflight.night.nvg_off"), true);
            }
            if (nvg && dark) {
                // 260 ticks outlasts the 20-tick refresh interval, so the effect never lapses
                // between refreshes; it is ambient with no particles and no icon.
                sp.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 260, 0, true, false, false));
                nvgApplied = sp.getUUID();
            } else if (nvgApplied != null) {
                removeNvg();
            }
        }
    }

    private boolean isDark(final ServerLevel sl) {
        BlockPos pos = plane.blockPosition();
        // Dark at night, or by day when sky light at the plane is below 8, for example under
        // cover.
        return !sl.isDay() || sl.getBrightness(LightLayer.SKY, pos) < 8;
    }

    private void updateLights(final ServerLevel sl) {
        Vector3f forward = plane.getForwardDirection();
        // Rays start at mid-height of the plane's bounding box.
        Vec3 origin = plane.position().add(0.0D, plane.getBbHeight() * 0.5D, 0.0D);
        Map<BlockPos, Integer> want = new HashMap<>();
        for (int i = 0; i < DIST.length; i++) {
            // Example: facing (1,0,0) from x=100.5 gives blocks at x 105, 110, 116 and 124.
            BlockPos bp = BlockPos.containing(
                    origin.x + forward.x() * DIST[i],
                    origin.y + forward.y() * DIST[i],
                    origin.z + forward.z() * DIST[i]);
            // Unloaded chunks and out-of-world positions are skipped, so the headlights never
            // force a chunk load.
            if (!sl.isInWorldBounds(bp) || !sl.hasChunkAt(bp)) continue;
            BlockState st = sl.getBlockState(bp);
            // Only air or a light block this plane placed itself may be used.
            boolean ours = lit.containsKey(bp) && st.is(Blocks.LIGHT);
            if (st.isAir() || ours) {
                // If two distances land in the same block, the brighter level wins.
                want.put(bp, Math.max(want.getOrDefault(bp, 0), LEVEL[i]));
            }
        }
        // Positions the plane no longer points at are turned back into air.
        for (BlockPos old : lit.keySet().toArray(new BlockPos[0])) {
            if (!want.containsKey(old)) {
                removeLight(sl, old);
            }
        }
        for (Map.Entry<BlockPos, Integer> e : want.entrySet()) {
            Integer cur = lit.get(e.getKey());
            // A block is only rewritten when its level changes; flag 2 sends the change to
            // clients.
            if (cur == null || !cur.equals(e.getValue())) {
                sl.setBlock(e.getKey(), Blocks.LIGHT.defaultBlockState()
                        .setValue(LightBlock.LEVEL, e.getValue()), 2);
                lit.put(e.getKey(), e.getValue());
            }
        }
        // Drops stale entries, including ones whose block could not be removed.
        lit.keySet().retainAll(want.keySet());
    }

    private static void removeLight(final ServerLevel sl, final BlockPos bp) {
        // A position that no longer holds a light block, or whose chunk is unloaded, is left as it
        // is.
        if (sl.hasChunkAt(bp) && sl.getBlockState(bp).is(Blocks.LIGHT)) {
            sl.setBlock(bp, Blocks.AIR.defaultBlockState(), 2);
        }
    }

    private void clearLights(final ServerLevel sl) {
        for (BlockPos bp : lit.keySet()) {
            removeLight(sl, bp);
        }
        lit.clear();
    }

    private void removeNvg() {
        UUID id = nvgApplied;
        // Cleared before the lookup, so a second call does nothing.
        nvgApplied = null;
        if (id == null || plane.level().getServer() == null) return;
        ServerPlayer p = plane.level().getServer().getPlayerList().getPlayer(id);
        if (p != null) {
            p.removeEffect(MobEffects.NIGHT_VISION);
        }
    }

    /**
     * Called when the plane goes away; without it, placed light blocks stay in the world.
     */
    public void shutdown() {
        if (plane.level() instanceof ServerLevel sl) {
            clearLights(sl);
        }
        if (nvgApplied != null) {
            removeNvg();
        }
    }
}
