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

import com.example.serveflight.Entities;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import standin.Host;

/** FLIGHT-18: the engine loop of a client-side EngineVehicle starts while its engine runs and fades out when it stops. */
class FlightAudioTest {
    static final double X = 10200.5, Y = 90, Z = 0.5;

    @BeforeAll
    static void boot() {
        Host.boot();
    }

    @SuppressWarnings("unchecked")
    static AviationAudio.Slot slot(Entity e) throws ReflectiveOperationException {
        Field f = AviationAudio.class.getDeclaredField("TRACKS");
        f.setAccessible(true);
        return ((Map<Entity, AviationAudio.Slot>) f.get(null)).get(e);
    }

    @Test
    void engineLoop() throws Exception {
        ServerLevel level = Host.server().overworld();
        BiplaneEntity sv = Entities.BIPLANE.get().create(level);
        sv.moveTo(X, Y, Z, 0f, 0f);
        sv.setNoGravity(true);
        level.addFreshEntity(sv);
        var apc = Entities.APC.get().create(level);
        apc.moveTo(X + 4, Y, Z, 0f, 0f);
        level.addFreshEntity(apc);
        try {
            Host.player().moveTo(X, Y, Z, 0f, 0f);
            Host.interact(sv, InteractionHand.MAIN_HAND);
            // The client's own copy, as the host's client level keeps it.
            Entity cv = Minecraft.getInstance().level.getEntity(sv.getId());
            assertNotSame(sv, cv);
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
            Host.player().stopRiding();
            Host.tick(13);
            assertFalse(Minecraft.getInstance().getSoundManager().isActive(loop));
            assertNull(slot(cv).loop);
        } finally {
            Host.player().stopRiding();
            apc.discard();
            sv.discard();
            Host.tick(1);
        }
    }
}
