/*
 * Plays client-side looping engine sounds for supported vehicles. Join events add a Slot for each
 * supported entity. Each client tick, Slots whose entity is no longer valid are dropped.
 * Otherwise, while the game is not paused, Slot.update starts or stops a Loop by distance, running
 * state and a retry delay. Each Loop then follows its entity every tick, easing its volume and
 * pitch and fading out when the entity stops. Unloading a client level kills the slots belonging
 * to it.
 */
package com.example.serveflight.entity;

import com.example.serveair.ScoutEntity;
import com.example.serveair.SupplyHeli;
import com.example.servedrone.DroneEntity;
import com.example.serveflight.entity.land.LandVehicleEntity;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * Client-side engine loops for scout planes, drones, the supply helicopter and
 * engine-driven vehicles other than land vehicles. Each tracked entity gets a
 * slot that starts a looping sound when it runs within range and stops it again
 * when it leaves range, stops running or is gone.
 */
@EventBusSubscriber(modid = "serveflight", value = Dist.CLIENT)
public final class AviationAudio {
    private AviationAudio() {
    }

    /**
     * Keys are compared by identity, not equals. An entry holds its entity until tick or unload
     * removes it.
     */
    private static final Map<Entity, Slot> TRACKS = new IdentityHashMap<>();

    static boolean supported(Entity entity) {
        return entity instanceof ScoutEntity || entity instanceof SupplyHeli || entity instanceof DroneEntity
                || entity instanceof EngineVehicle && !(entity instanceof LandVehicleEntity);
    }

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        Entity entity = event.getEntity();
        if (event.getLevel().isClientSide() && supported(entity)) {
            // computeIfAbsent keeps a single slot if the same entity joins again.
            TRACKS.computeIfAbsent(entity, Slot::new);
        }
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (!event.getLevel().isClientSide()) {
            return;
        }
        Iterator<Map.Entry<Entity, Slot>> entries = TRACKS.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<Entity, Slot> entry = entries.next();
            // Only entries from the level being unloaded are removed; those in other levels stay.
            if (entry.getKey().level() == event.getLevel()) {
                entry.getValue().kill();
                entries.remove();
            }
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        Iterator<Slot> entries = TRACKS.values().iterator();
        while (entries.hasNext()) {
            Slot slot = entries.next();
            // Invalid slots are removed even while the game is paused. Only updates wait for
            // unpause.
            if (!valid(slot.entity, minecraft)) {
                slot.kill();
                entries.remove();
                continue;
            }

            if (!minecraft.isPaused()) {
                slot.update(minecraft);
            }
        }
    }

    static boolean valid(Entity entity, Minecraft minecraft) {
        return minecraft.level != null && entity.level() == minecraft.level && !entity.isRemoved()
                && entity.isAlive()
                && (!(entity instanceof EngineVehicle engine) || engine.getHealth() > 0f);
    }

    static boolean running(Entity entity) {
        // A SupplyHeli always counts as running. Drones count only in state 1 or 2 with battery
        // left.
        return entity instanceof ScoutEntity scout ? scout.live() && scout.hp() > 0 && scout.batt() > 0
                : entity instanceof DroneEntity drone
                ? (drone.state() == 1 || drone.state() == 2) && drone.battery() > 0
                : entity instanceof EngineVehicle engine ? engine.getEngineTarget() > 0f && engine.getEnginePower() > 0.001f
                : entity instanceof SupplyHeli;
    }

    static float volume(Entity entity) {
        // For an engine, the volume plus spin-up strength is capped at 1, then scaled by power
        // clamped to 0..1. For example, 0.7 + 0.5 is capped to 1, and at power 0.5 the result is
        // 0.5.
        return entity instanceof EngineVehicle engine
                ? Math.min(1f, engine.getEngineVolume() + engine.engineSpinUpStrength) * Mth.clamp(engine.getEnginePower(), 0f, 1f)
                : entity instanceof SupplyHeli ? 6f : entity instanceof DroneEntity ? 0.6f : 0.55f;
    }

    static float pitch(Entity entity) {
        return entity instanceof EngineVehicle engine ? engine.getEnginePitch()
                : entity instanceof SupplyHeli ? 0.5f : entity instanceof DroneEntity ? 1.6f : 1.8f;
    }

    static SoundEvent sound(Entity entity) {
        if (entity instanceof EngineVehicle engine) {
            return engine.getEngineSound();
        }

        if (entity instanceof SupplyHeli) {
            return SoundEvents.MINECART_RIDING;
        }

        return entity instanceof DroneEntity ? SoundEvents.BEE_LOOP_AGGRESSIVE
                : BuiltInRegistries.SOUND_EVENT
                        .get(ResourceLocation.fromNamespaceAndPath("serveair", "heli_loop"));
    }

    static double start(Entity entity) {
        // A loop starts below this distance and is stopped beyond it plus 16 for a SupplyHeli or
        // plus 8 for others. That gives 96/112, 24/32 and 16/24.
        return entity instanceof SupplyHeli ? 96D : entity instanceof EngineVehicle ? 24D : 16D;
    }

    static final class Slot {
        final Entity entity;
        Loop loop;
        int retry;

        Slot(Entity entity) {
            this.entity = entity;
        }

        void kill() {
            if (loop != null) {
                loop.kill();
            }

            loop = null;
        }

        void update(Minecraft minecraft) {
            // retry counts down once per unpaused update from the 20 set when a loop starts.
            if (retry > 0) {
                retry--;
            }

            double distance = minecraft.gameRenderer.getMainCamera().getPosition().distanceTo(entity.position());
            // A loop the Loop itself killed is cleared here. The check on whether the sound
            // manager still has it active waits until retry reaches 0, so a new loop gets 20
            // updates before it can be dropped.
            if (loop != null && (loop.isStopped()
                    || !minecraft.getSoundManager().isActive(loop) && retry == 0)) {
                kill();
            }
            // stop a little beyond the start range so the loop does not flicker at the edge
            if (loop != null
                    && distance > start(entity) + (entity instanceof SupplyHeli ? 16 : 8)) {
                kill();
            }

            // retry == 0 also stops a loop from being restarted within 20 updates of the last
            // start.
            if (loop == null && running(entity) && distance < start(entity) && retry == 0) {
                loop = new Loop(entity);
                minecraft.getSoundManager().play(loop);
                retry = 20;
            }
        }
    }

    static final class Loop extends AbstractTickableSoundInstance {
        final Entity entity;
        int offTicks;

        Loop(Entity entity) {
            // Volume and pitch are set right away so the first frames use the target values and
            // not the defaults.
            super(AviationAudio.sound(entity), SoundSource.NEUTRAL, entity.level().random);
            this.entity = entity;
            // Position is in world space with linear falloff, and place() keeps it on the entity
            // each tick.
            this.relative = false;
            this.attenuation = SoundInstance.Attenuation.LINEAR;
            this.looping = true;
            this.delay = 0;
            this.volume = AviationAudio.volume(entity);
            this.pitch = AviationAudio.pitch(entity);
            place();
        }

        void place() {
            x = entity.getX();
            // The sound comes from half the bounding-box height, not the entity's feet.
            y = entity.getY() + entity.getBbHeight() * 0.5D;
            z = entity.getZ();
        }

        void kill() {
            // Marking the instance stopped lets Slot.update see isStopped() and clear its
            // reference.
            stop();
            Minecraft.getInstance().getSoundManager().stop(this);
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }

        @Override
        public void tick() {
            if (!AviationAudio.valid(entity, Minecraft.getInstance())) {
                kill();
                return;
            }

            place();
            if (!AviationAudio.running(entity)) {
                // Volume is multiplied by 0.75 each tick. After the 12 ticks allowed, it is about
                // 0.03 of where the fade began, and the loop is then killed.
                volume *= 0.75F;
                if (++offTicks >= 12) {
                    kill();
                }

                return;
            }

            // Resetting the counter means a pause in running shorter than 12 ticks only dips the
            // volume.
            offTicks = 0;
            // Each tick closes 35% of the gap to the target. For example, volume 0.2 aiming at 1.0
            // becomes 0.48. Pitch closes 30% of its gap in the same way.
            volume += (AviationAudio.volume(entity) - volume) * 0.35F;
            pitch += (AviationAudio.pitch(entity) - pitch) * 0.30F;
        }
    }
}
