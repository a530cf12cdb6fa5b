package com.example.servearms.safety;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.example.Scene;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import standin.Host;

/** The window after leaving a vehicle high in the air. */
class DismountSafetyTest {
    @BeforeAll
    static void boot() {
        Host.boot();
    }

    @Test
    void sneakingOutHighGivesSlowFallingAndALandingUnhurtThenFallsHurtAgain() {
        ServerPlayer p = Host.player();
        Entity craft = null;
        BlockPos ground = new BlockPos(30700, 63, 40);
        try {
            p.setGameMode(false, false);
            p.setHealth(p.getMaxHealth());
            p.invulnerableTime = 0;
            // PROJ-10: out of an aircraft high in the air, the way a player leaves it: the sneak key
            craft = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("serveair:aircraft")).create(p.level());
            craft.moveTo(30700.5, 200, 40.5, 0f, 0f);
            p.level().addFreshEntity(craft);
            p.moveTo(30700.5, 200, 43.5, 180f, 0f);
            Host.interact(craft, InteractionHand.MAIN_HAND); // the door opens
            Host.interact(craft, InteractionHand.MAIN_HAND); // and the player boards
            assertSame(craft, p.getVehicle());
            Host.sneak();
            assertFalse(p.isPassenger());
            for (int dx = -2; dx <= 2; dx++)
                for (int dz = -2; dz <= 2; dz++) Scene.set(BlockPos.containing(p.getX() + dx, 63, p.getZ() + dz), "stone");
            Host.tick(1);
            assertNotNull(p.getEffect(MobEffects.SLOW_FALLING), "the drop is higher than airborneMinHeight");

            // the slow fall down to the ground, unhurt
            for (int i = 0; i < 600 && !p.onGround(); i++) Host.tick(1);
            assertTrue(p.onGround(), "landed at y " + p.getY());
            assertEquals(64.0, p.getY(), 1e-6);
            assertEquals(p.getMaxHealth(), p.getHealth());

            // five ticks on the ground close the window and take its slow falling away
            Host.tick(6);
            assertNull(p.getEffect(MobEffects.SLOW_FALLING));
            // without the window a fall of 10 blocks hurts on landing: 10 - 3 = 7
            Host.command("/tp ~ 74 ~");
            Host.tick(30);
            assertEquals(64.0, p.getY(), 1e-6);
            assertEquals(p.getMaxHealth() - 7, p.getHealth(), 1e-6);
        } finally {
            if (craft != null) craft.discard();
            for (int dx = -4; dx <= 4; dx++)
                for (int dz = -4; dz <= 4; dz++) p.serverLevel().removeBlock(ground.offset(dx, 0, dz), false);
            p.setHealth(p.getMaxHealth());
            p.moveTo(0.5, 64, 0.5, 0f, 0f);
        }
    }
}
