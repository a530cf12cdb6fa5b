package com.example.servearmor;

import java.util.UUID;

import com.example.Scene;
import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import standin.Host;

/** Shared steps of the servearmor tests: the part's area starts at x = 50000. */
final class A {
    static final int X = 50000;

    private A() {
    }

    static ServerLevel level() {
        return Host.server().overworld();
    }

    static Item item(String id) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.parse(id.contains(":") ? id : "servearmor:" + id));
    }

    static ItemStack stack(String id) {
        return new ItemStack(item(id));
    }

    /** The local player back in survival at full health at (x, 64, z), no messages, empty inventory. */
    static ServerPlayer fresh(double x, double z) {
        if (died(Host.player())) Host.respawn(); // a player another test let die stays dead until respawned
        ServerPlayer p = Host.player();
        p.getInventory().clearContent();
        p.setGameMode(false, false);
        p.setHealth(p.getMaxHealth());
        p.invulnerableTime = 0;
        p.moveTo(x, 64, z, 0f, 0f);
        if (x >= X) {
            // standing on a floor for a few ticks closes a dismount shield left by other parts' vehicle tests
            floor(x, z, "oak_planks");
            Host.tick(6);
        }
        p.messages.clear();
        return p;
    }

    static boolean died(Player p) {
        try {
            var f = net.minecraft.world.entity.LivingEntity.class.getDeclaredField("dead");
            f.setAccessible(true);
            return f.getBoolean(p);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Damage as the host deals it, two ticks after the last one (ballistics marks a hit for its tick) and with
     *  the hurt cooldown cleared; returns the health lost. */
    static float hit(Player p, DamageSource src, float amount) {
        Host.tick(2);
        p.invulnerableTime = 0;
        float before = p.getHealth();
        p.hurt(src, amount);
        p.invulnerableTime = 0;
        return before - p.getHealth();
    }

    /** The local player dropped the given height onto the floor below it (teleported up, then falling until it
     *  lands); returns the health lost. */
    static float fall(Player p, int blocks) {
        Host.tick(2);
        p.invulnerableTime = 0;
        float before = p.getHealth();
        Host.command("/tp ~ " + (64 + blocks) + " ~");
        Host.tick(10 + 2 * blocks);
        return before - p.getHealth();
    }

    /** What the game's armour step leaves of the damage: effective armour (a fifth of the points at least, 20 at most)
     *  takes 4 % a point. */
    static float afterArmour(float damage, int points, float toughness) {
        return damage * (1 - Math.clamp(points - damage / (2 + toughness / 4), points * 0.2f, 20f) / 25);
    }

    static ServerPlayer other(String name, double x, double z) {
        ServerPlayer o = new ServerPlayer(Host.server(), level(), new GameProfile(UUID.randomUUID(), name));
        o.connection = new ServerGamePacketListenerImpl(Host.server(), o);
        floor(x, z, "stone");
        o.moveTo(x, 64, z, 0f, 0f);
        Host.server().getPlayerList().placeNewPlayer(o);
        return o;
    }

    static void gone(ServerPlayer o) {
        Host.server().getPlayerList().remove(o);
        o.discard();
        floor(o.getX(), o.getZ(), "air");
    }

    /** The block at y 63 under (x, z). */
    static void floor(double x, double z, String block) {
        Scene.set(BlockPos.containing(x, 63, z), block);
    }

    static boolean said(Player p, String text) {
        for (Player.Message m : p.messages) if (m.text().getString().contains(text)) return true;
        return false;
    }

    static void air(BlockPos pos) {
        level().setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** Whether one frame draws a text containing s. */
    static boolean shown(String s) {
        return Host.frame().stream().anyMatch(t -> t.contains(s));
    }

    /** A GUI canvas that counts the fills drawn on it (the host's drops them). */
    static final class Canvas extends GuiGraphics {
        int fills;

        Canvas() {
            super(Minecraft.getInstance());
        }

        @Override public void fill(int x1, int y1, int x2, int y2, int color) { fills++; }
    }
}
