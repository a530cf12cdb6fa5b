/*
 * Checks that client-side copies of aircraft get engine loop sounds, read from AviationAudio's
 * private TRACKS map by reflection. Each test spawns entities on the server level and moves the
 * host player, whose position sets the camera. It then runs ticks with a frame in between so the
 * client copies exist and the audio code can act. Finally it checks each loop's presence, whether
 * the sound manager plays it, and its sound, volume and pitch. The finally blocks discard the
 * entities and tick once so later tests start without them.
 */
package com.example.serveflight.entity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.example.serveair.SupplyHeli;
import com.example.serveflight.Entities;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import standin.Host;

/** FLIGHT-18: engine loops of client-side EngineVehicles, scout drones and the supply helicopter. */
class FlightAudioTest {
    /**
     * Spawn spot for the first test; the second test uses x 10400.5 instead, and both keep y 90
     * and z 0.5.
     */
    static final double X = 10200.5, Y = 90, Z = 0.5;

    @BeforeAll
    static void boot() {
        // Boots the host once for the class, since both tests need its server level, player and
        // client level.
        Host.boot();
    }

    /**
     * The cast is unchecked because reflection returns the field as Object; Map.get yields null
     * for an entity that has no slot.
     */
    @SuppressWarnings("unchecked")
    static AviationAudio.Slot slot(Entity e) throws ReflectiveOperationException {
        Field f = AviationAudio.class.getDeclaredField("TRACKS");
        f.setAccessible(true);
        return ((Map<Entity, AviationAudio.Slot>) f.get(null)).get(e);
    }

    /** FLIGHT-18: the engine loop of a client-side EngineVehicle starts while its engine runs and fades out when it stops. */
    @Test
    void engineLoop() throws Exception {
        ServerLevel level = Host.server().overworld();
        BiplaneEntity sv = Entities.BIPLANE.get().create(level);
        sv.moveTo(X, Y, Z, 0f, 0f);
        // Without gravity the biplane stays at Y through the ticks below.
        sv.setNoGravity(true);
        level.addFreshEntity(sv);
        // The APC is a vehicle that must get no slot, as the null check on its client copy shows.
        var apc = Entities.APC.get().create(level);
        apc.moveTo(X + 4, Y, Z, 0f, 0f);
        level.addFreshEntity(apc);
        try {
            Host.player().moveTo(X, Y, Z, 0f, 0f);
            // This seats the player as pilot; the later sneak and the stopRiding in finally undo
            // it.
            Host.interact(sv, InteractionHand.MAIN_HAND);
            // The client's own copy, as the host's client level keeps it.
            Entity cv = Minecraft.getInstance().level.getEntity(sv.getId());
            assertNotSame(sv, cv);
            // The slot already exists before any frame has run, while the loop inside it is only
            // checked after the frame.
            assertNotNull(slot(cv));
            assertNull(slot(Minecraft.getInstance().level.getEntity(apc.getId())));
            Host.tick(1);
            Host.frame();
            Host.tick(3);
            AviationAudio.Loop loop = slot(cv).loop;
            assertNotNull(loop);
            assertTrue(Minecraft.getInstance().getSoundManager().isActive(loop));
            assertEquals(SoundEvents.MINECART_RIDING.getLocation(), loop.getLocation());
            // The pilot leaves: the engine stops.
            Host.sneak();
            // Twelve ticks give the fade-out time to finish, after which the sound manager no
            // longer plays the loop and the slot drops it.
            Host.tick(12);
            assertFalse(Minecraft.getInstance().getSoundManager().isActive(loop));
            assertNull(slot(cv).loop);
        } finally {
            Host.player().stopRiding();
            apc.discard();
            sv.discard();
            // One tick lets the discards reach the client before the next test.
            Host.tick(1);
        }
    }

    /** FLIGHT-18: a live scout drone within 16 blocks of the camera and a supply helicopter within 96 get their loops
     *  (serveair:heli_loop, 0.55 at pitch 1.8; the minecart hum, 6 at pitch 0.5); a scout 20 blocks off gets none, and
     *  the helicopter's loop stops once the camera is beyond 112. */
    @Test
    void scoutAndHeliLoops() throws Exception {
        ServerLevel level = Host.server().overworld();
        double x = 10400.5;
        EntityType<?> scout = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.fromNamespaceAndPath("serveair", "scout"));
        // With the camera at x, near is 5 blocks off, inside 16, and far is 20 blocks off, outside
        // it.
        Entity near = scout.create(level), far = scout.create(level);
        near.moveTo(x + 5, Y, Z, 0f, 0f);
        far.moveTo(x + 20, Y, Z, 0f, 0f);
        level.addFreshEntity(near);
        level.addFreshEntity(far);
        SupplyHeli.dispatch(level, new Vec3(x + 100, 64, Z), 100000, "ru");
        // The box around the dispatch point, grown by 200, finds the helicopter wherever it
        // appeared nearby.
        SupplyHeli heli = level.getEntitiesOfClass(SupplyHeli.class, new AABB(x + 100, 64, Z, x + 100, 64, Z).inflate(200)).get(0);
        try {
            Host.player().moveTo(x, Y, Z, 0f, 0f);
            Host.tick(1);
            Host.frame();
            Host.tick(2);
            AviationAudio.Loop loop = slot(Minecraft.getInstance().level.getEntity(near.getId())).loop;
            assertNotNull(loop);
            assertEquals(ResourceLocation.fromNamespaceAndPath("serveair", "heli_loop"), loop.getLocation());
            assertEquals(0.55f, loop.getVolume(), 1e-5);
            assertEquals(1.8f, loop.getPitch(), 1e-5);
            // The far scout still has a slot, only without a loop; a missing slot would throw here
            // instead.
            assertNull(slot(Minecraft.getInstance().level.getEntity(far.getId())).loop);
            Entity ch = Minecraft.getInstance().level.getEntity(heli.getId());
            // The camera sits 60 blocks straight below the helicopter, inside the 96-block range.
            Host.player().moveTo(heli.getX(), heli.getY() - 60, heli.getZ(), 0f, 0f);
            Host.tick(1);
            Host.frame();
            Host.tick(2);
            loop = slot(ch).loop;
            assertNotNull(loop);
            assertTrue(Minecraft.getInstance().getSoundManager().isActive(loop));
            assertEquals(SoundEvents.MINECART_RIDING.getLocation(), loop.getLocation());
            assertEquals(6f, loop.getVolume(), 1e-5);
            assertEquals(0.5f, loop.getPitch(), 1e-5);
            // Now the camera is sqrt(110² + 60²) ≈ 125.3 blocks from the helicopter, beyond 112,
            // so its loop must stop.
            Host.player().moveTo(heli.getX() + 110, heli.getY() - 60, heli.getZ(), 0f, 0f);
            Host.tick(1);
            Host.frame();
            Host.tick(1);
            assertNull(slot(ch).loop);
            assertFalse(Minecraft.getInstance().getSoundManager().isActive(loop));
        } finally {
            near.discard();
            far.discard();
            heli.discard();
            Host.player().moveTo(x, 64, Z, 0f, 0f);
            Host.tick(1);
        }
    }
}
