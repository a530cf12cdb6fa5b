package com.example.servearms.safety;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;
import standin.Host;

/** The window after leaving a vehicle high in the air. */
class DismountSafetyTest {
    @BeforeAll
    static void boot() {
        Host.boot();
    }

    @Test
    void fallDamageIsCancelledAndSlowFallingGivenUntilLanded() {
        ServerPlayer p = Host.player();
        Entity craft = null;
        try {
            p.setHealth(p.getMaxHealth());
            p.invulnerableTime = 0;
            // PROJ-10: a real dismount, out of an aircraft high in the air
            craft = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("serveair:aircraft")).create(p.level());
            craft.moveTo(30700.5, 200, 40.5, 0f, 0f);
            p.level().addFreshEntity(craft);
            p.moveTo(30700.5, 200, 40.5, 0f, 0f);
            assertTrue(p.startRiding(craft, true));
            p.setDeltaMovement(new Vec3(3, -2, 0));
            p.setOnGround(false);
            p.stopRiding();
            assertEquals(Vec3.ZERO, p.getDeltaMovement());
            Host.tick(1);
            assertNotNull(p.getEffect(MobEffects.SLOW_FALLING), "the drop is higher than airborneMinHeight");
            float h = p.getHealth();
            assertFalse(p.hurt(p.damageSources().fall(), 6f));
            assertEquals(h, p.getHealth());

            // five ticks on the ground close the window and take its slow falling away
            p.setOnGround(true);
            for (int i = 0; i < 6; i++) {
                p.setOnGround(true);
                Host.tick(1);
            }
            assertNull(p.getEffect(MobEffects.SLOW_FALLING));
            assertTrue(p.hurt(p.damageSources().fall(), 1f));
        } finally {
            if (craft != null) craft.discard();
            p.setHealth(p.getMaxHealth());
            p.moveTo(0.5, 64, 0.5, 0f, 0f);
        }
    }
}
