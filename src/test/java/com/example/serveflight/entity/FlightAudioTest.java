package com.example.serveflight.entity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.example.serveflight.Entities;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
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
        ClientLevel cl = (ClientLevel) Host.localPlayer().level();
        BiplaneEntity sv = Entities.BIPLANE.get().create(Host.server().overworld());
        sv.moveTo(X, Y, Z, 0f, 0f);
        sv.setNoGravity(true);
        Host.server().overworld().addFreshEntity(sv);
        BiplaneEntity cv = Entities.BIPLANE.get().create(cl);
        var apc = Entities.APC.get().create(cl);
        try {
            Host.player().moveTo(X, Y, Z, 0f, 0f);
            Host.interact(sv, InteractionHand.MAIN_HAND);
            // The client's own copy joins the client level; the local player rides it.
            cv.setId(sv.getId());
            cv.moveTo(X, Y, Z, 0f, 0f);
            cl.addFreshEntity(cv);
            Host.localPlayer().startRiding(cv, true);
            apc.moveTo(X + 4, Y, Z, 0f, 0f);
            cl.addFreshEntity(apc);
            assertNotNull(slot(cv));
            assertNull(slot(apc));
            // The engine target the server set, as synced to the client.
            cv.setEngineTarget(sv.getEngineTarget());
            Host.tick(1);
            cv.setEngineTarget(sv.getEngineTarget());
            Host.frame();
            Host.tick(3);
            AviationAudio.Loop loop = slot(cv).loop;
            assertNotNull(loop);
            assertTrue(Minecraft.getInstance().getSoundManager().isActive(loop));
            assertEquals(SoundEvents.MINECART_RIDING.getLocation(), loop.getLocation());
            cv.setEngineTarget(0f);
            Host.tick(13);
            assertFalse(Minecraft.getInstance().getSoundManager().isActive(loop));
            assertNull(slot(cv).loop);
        } finally {
            Host.player().stopRiding();
            Host.localPlayer().stopRiding();
            cv.discard();
            apc.discard();
            sv.discard();
            Host.tick(1);
        }
    }
}
