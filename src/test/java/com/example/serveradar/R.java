package com.example.serveradar;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import standin.Host;

/** Shared steps of the serveradar tests: the part's area starts at x = 60000. */
final class R {
    static final int X = 60000;

    private R() {
    }

    static ServerLevel level() {
        return Host.server().overworld();
    }

    static Item item(String id) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
    }

    static void hold(String id, int n) {
        Host.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item(id), n));
    }

    /** Places the block item held in the main hand on top of planks at pos.below(), as the player does. */
    static void place(BlockPos pos, String id) {
        level().setBlock(pos.below(), Blocks.OAK_PLANKS.defaultBlockState(), 3);
        hold(id, 1);
        Host.useItemOn(pos.below(), Direction.UP, InteractionHand.MAIN_HAND);
    }

    static Entity spawn(String type, double x, double y, double z) {
        EntityType<?> t = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(type));
        Entity e = t.create(level());
        e.moveTo(x, y, z, 0f, 0f);
        e.setNoGravity(true);
        level().addFreshEntity(e);
        return e;
    }

    static boolean said(Player p, String text) {
        for (Player.Message m : p.messages) if (m.text().getString().contains(text)) return true;
        return false;
    }

    static List<String> lines(Player p) {
        List<String> out = new ArrayList<>();
        for (Player.Message m : p.messages) out.add(m.text().getString());
        return out;
    }

    /** A plank floor at y = 63 of radius r around (x, z). */
    static void floor(int x, int z, int r) {
        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(x - r, 63, z - r), new BlockPos(x + r, 63, z + r)))
            level().setBlock(p, Blocks.OAK_PLANKS.defaultBlockState(), 3);
    }

    static void clear(BlockPos from, BlockPos to) {
        for (BlockPos p : BlockPos.betweenClosed(from, to)) level().setBlock(p, Blocks.AIR.defaultBlockState(), 3);
    }
}
