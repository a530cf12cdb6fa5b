/*
 * Tests the country AA post block and the /pvo listing, through chat lines and the post's block
 * entity. The first test covers the placement notice for a player without a country, the status
 * shown on use, the capital set by shift-use that only a creative-build player may perform, the
 * capital's larger radius, and the post count returned by /pvo. The second places a gun turret
 * near the post and keeps a drone moving in its zone. It checks threat and cover counts, turret
 * assignment, a MANPADS hint, one alert per cooldown, and the alert text without coordinates under
 * reduced debug info. stand() positions the player before each test; reset() undoes sneaking,
 * creative building, the inventory and both posts.
 */
package com.example.serveradar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.example.ConfigFile;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.Vec3;
import standin.Host;

/** RADAR-10: the country AA post and /pvo. */
class PostTest {
    static final BlockPos P = new BlockPos(R.X + 300, 64, 0);

    @BeforeAll
    static void boot() {
        Host.boot();
    }

    @BeforeEach
    void stand() {
        // Stands the player 4 blocks south of the post, facing it.
        Host.player().moveTo(P.getX() + 0.5, 64, 4.5, 180f, 0f);
        Host.player().messages.clear();
    }

    @AfterEach
    void reset() {
        // Undoes the sneaking and creative-build flags the capital step sets, so later tests do
        // not inherit them.
        Host.player().setShiftKeyDown(false);
        Host.player().getAbilities().instabuild = false;
        Host.player().getInventory().clearContent();
        // The box runs from under P down to z = -30, so it covers the second post and its plank as
        // well.
        R.clear(P.offset(0, -1, -30), P);
        Host.player().moveTo(0.5, 64, 0.5, 0f, 0f);
    }

    @Test
    void postPlacedStatusCapitalAndList() {
        R.place(P, "serveradar:aa_post");
        CommandPostBE be = (CommandPostBE) R.level().getBlockEntity(P);
        assertTrue(R.said(Host.player(), "Пункт ПВО поставлен, но у вас нет страны"));
        Host.useItemOn(P, Direction.UP, InteractionHand.MAIN_HAND);
        assertTrue(R.said(Host.player(), "Пункт ПВО (без страны): радиус "));
        // The radius before the post becomes a capital.
        int r = be.radius();
        // Capital: game-masters only.
        Host.player().setShiftKeyDown(true);
        Host.useItemOn(P, Direction.UP, InteractionHand.MAIN_HAND);
        assertTrue(R.said(Host.player(), "Столицу назначает только администратор"));
        Host.player().getAbilities().instabuild = true;
        Host.useItemOn(P, Direction.UP, InteractionHand.MAIN_HAND);
        assertTrue(be.isCapital());
        // The capital radius is min(⌊r × 1.6⌋, aaRange), with a tolerance of 1; a radius of 100
        // would become 160 unless aaRange is smaller.
        assertEquals(Math.min((int) (r * 1.6), (int) RadarConfig.aaRange()), be.radius(), 1);
        Host.player().messages.clear();
        // The command's result is the number of posts listed: 1 here and 2 after the second post.
        assertEquals(1, Host.command("/pvo"));
        assertTrue(R.said(Host.player(), "без страны, столица: " + P.getX() + " "), String.join("\n", R.lines(Host.player())));
        // a post on block z = -30 is listed at -30, not -29
        R.place(P.offset(0, 0, -30), "serveradar:aa_post");
        Host.player().messages.clear();
        assertEquals(2, Host.command("/pvo"));
        assertTrue(R.said(Host.player(), "-30"), String.join("\n", R.lines(Host.player())));
    }

    /** RADAR-10: threats get turrets, a MANPADS hint and one country alert per cooldown, without coordinates where hidden. */
    @Test
    void threatGetsTurretsAndCountryAlert() {
        R.place(P, "serveradar:aa_post");
        CommandPostBE be = (CommandPostBE) R.level().getBlockEntity(P);
        // The turret floor is centred 10 blocks east of the post.
        R.floor(P.getX() + 10, 0, 3);
        R.hold("serveradar:aa_gun", 1);
        Host.useItemOn(new BlockPos(P.getX() + 10, 63, 0), Direction.UP, InteractionHand.MAIN_HAND);
        TurretEntity t = R.level().getEntitiesOfClass(TurretEntity.class, new net.minecraft.world.phys.AABB(P).inflate(20)).get(0);
        t.getEntityData().set(TurretEntity.AMMO, 0); // holds fire, so the target stays up
        // The drone is 20 blocks east, 10 south and 80 high, inside the post's zone.
        Entity d = R.spawn("servearms:recon_drone", P.getX() + 20.5, 80, 10.5);
        // Holds whatever ConfigFile.set returns, which the finally block writes back. "30" is
        // written back if the test fails before the change.
        String cooldown = "30";
        try {
            // A player holding MANPADS in the post's zone gets a hint on the nearest target.
            R.hold("servearms:ru_manpads", 1);
            Host.player().messages.clear();
            // The velocity is set every tick so that the drone counts as a moving target.
            for (int i = 0; i < 25; i++) {
                d.setDeltaMovement(new Vec3(0.3, 0, 0));
                Host.tick(1);
            }
            // One threat in the zone, covered by the one turret, which is assigned to it.
            assertEquals(1, be.threats);
            assertEquals(1, be.covered);
            assertEquals(d.getId(), t.assignedId());
            assertTrue(R.said(Host.player(), "Цель: Дрон-разведчик, "), String.join("\n", R.lines(Host.player())));
            assertTrue(R.said(Host.player(), "Тревога! база у " + P.getX()));
            // One alert per side per cooldown.
            Host.player().messages.clear();
            for (int i = 0; i < 25; i++) {
                d.setDeltaMovement(new Vec3(0.3, 0, 0));
                Host.tick(1);
            }
            assertFalse(R.said(Host.player(), "Тревога!"));
            // Where coordinates are hidden the chat line leaves them out.
            R.level().getGameRules().getRule(GameRules.RULE_REDUCEDDEBUGINFO).set(true, Host.server());
            cooldown = ConfigFile.set("serveradar-common.toml", "alert.alertCooldownSeconds", "3");
            for (int i = 0; i < 60 && !R.said(Host.player(), "Тревога!"); i++) {
                d.setDeltaMovement(new Vec3(0.3, 0, 0));
                Host.tick(1);
            }
            assertTrue(R.said(Host.player(), "Тревога! база: Дрон-разведчик"), String.join("\n", R.lines(Host.player())));
        } finally {
            // Restores the game rule and the cooldown, then removes the drone, the turret and its
            // radius-3 floor around P.x + 10.
            R.level().getGameRules().getRule(GameRules.RULE_REDUCEDDEBUGINFO).set(false, Host.server());
            ConfigFile.set("serveradar-common.toml", "alert.alertCooldownSeconds", cooldown);
            d.discard();
            t.discard();
            R.clear(new BlockPos(P.getX() + 7, 63, -3), new BlockPos(P.getX() + 13, 63, 3));
        }
    }
}
