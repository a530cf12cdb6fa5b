/*
 * Fixed-wing aircraft: besides the aircraft flight it can do a 20-tick barrel roll and light an
 * afterburner that adds thrust for 3 s (cooldown 10 s), both asked for by the pilot.
 */
package com.example.serveflight.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

public class AirplaneEntity extends AircraftEntity {
    private int rollTicks;
    private int rollDirection;
    private float rollAngle;
    private int afterburnerTicks;
    private int afterburnerCooldown;

    public AirplaneEntity(EntityType<? extends AircraftEntity> type, Level level) {
        super(type, level, true);
    }

    /** direction -1 rolls left, +1 right; only in the air and not while rolling. */
    public void startBarrelRoll(int direction) {
        if (rollTicks > 0 || onGround()) return;
        rollTicks = 20;
        rollDirection = direction < 0 ? -1 : 1;
        rollAngle = getRoll();
    }

    public void requestAfterburner(ServerPlayer player) {
        if (afterburnerCooldown > 0 || getEnginePower() < 0.5f) {
            player.displayClientMessage(Component.literal("Форсаж недоступен"), true);
            return;
        }
        afterburnerTicks = 60;
        afterburnerCooldown = 200;
        player.displayClientMessage(Component.literal("Форсаж"), true);
    }

    @Override
    protected void updateController() {
        super.updateController();
        if (rollTicks > 0) {
            rollTicks--;
            rollAngle += rollDirection * 18f;
            setZRot(rollAngle);
        }
        if (afterburnerCooldown > 0) afterburnerCooldown--;
        if (afterburnerTicks > 0) {
            afterburnerTicks--;
            Vector3f dir = getForwardDirection();
            setDeltaMovement(getDeltaMovement().add(dir.x * 0.03, dir.y * 0.03, dir.z * 0.03));
        }
    }
}
