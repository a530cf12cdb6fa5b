/*
 * Shared helpers for tests that work near x = 70000 in the server's overworld. They cover lookups
 * in the servearms item registry, floors of blocks, placing and clearing blocks, chat and entity
 * checks, the inventory count of an item, and reads from the open client screen's widgets and
 * private fields. Every method acts on the single player and the level that Host provides.
 */
package com.example.servearty;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import standin.Host;

/** Shared steps of the artillery, cruise, drone and UAV tests: the part's area starts at x = 70000. */
public final class Acdu {
    public static final int X = 70000;

    private Acdu() {
    }

    /**
     * Always the overworld, whatever level the player is in.
     */
    public static ServerLevel level() {
        return Host.server().overworld();
    }

    /**
     * Looks the path up under the servearms namespace only.
     */
    public static Item item(String path) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("servearms", path));
    }

    /**
     * Replaces whatever is in the main hand with a new stack of n and returns that stack.
     */
    public static ItemStack hold(String path, int n) {
        ItemStack st = new ItemStack(item(path), n);
        Host.player().setItemInHand(InteractionHand.MAIN_HAND, st);
        return st;
    }

    /** A plank floor at y = 63 around (x, z) and the player standing next to the spot. */
    public static void floor(int x, int z, int r) {
        // A square of side 2r + 1 centred on (x, z). The player ends up 2 blocks east of the
        // centre, standing on it at y = 64.
        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(x - r, 63, z - r), new BlockPos(x + r, 63, z + r)))
            level().setBlock(p, Blocks.OAK_PLANKS.defaultBlockState(), 3);
        Host.player().moveTo(x + 2.5, 64, z + 0.5, 0f, 0f);
    }

    /** Places the named block item on the floor at pos (y = 64) as the player does. */
    public static void place(BlockPos pos, String id) {
        // Uses the block below pos, on its top face, so the placed block lands at pos itself.
        hold(id, 1);
        Host.useItemOn(pos.below(), Direction.UP, InteractionHand.MAIN_HAND);
    }

    public static void clear(BlockPos from, BlockPos to) {
        // Sets every block in the box to air, including ones already empty. Flag 3 sends the
        // change to clients and updates neighbours.
        for (BlockPos p : BlockPos.betweenClosed(from, to)) level().setBlock(p, Blocks.AIR.defaultBlockState(), 3);
    }

    public static boolean said(Player p, String text) {
        for (Player.Message m : p.messages) if (m.text().getString().contains(text)) return true;
        return false;
    }

    public static <T extends Entity> List<T> near(Class<T> c, BlockPos pos, double r) {
        // The box is the block at pos grown by r on every side, so r = 0 still covers that one
        // block.
        return level().getEntitiesOfClass(c, new AABB(pos).inflate(r));
    }

    public static boolean active(String text) {
        // Searches the open screen, so a screen must be showing. A matching button counts only if
        // it is both visible and active.
        for (Renderable r : Minecraft.getInstance().screen.renderables)
            if (r instanceof AbstractButton b && b.visible && b.active && b.getMessage().getString().contains(text)) return true;
        return false;
    }

    /** The open screen's i-th edit box. */
    public static EditBox box(int i) {
        // k counts only edit boxes, so i is zero-based among them: box(0) is the first edit box in
        // renderables order.
        int k = 0;
        for (Renderable r : Minecraft.getInstance().screen.renderables)
            if (r instanceof EditBox e && k++ == i) return e;
        throw new IllegalStateException("no edit box " + i);
    }

    /** A private field of a screen: the text or state the screen shows. */
    public static Object field(Object o, String name) {
        try {
            // getDeclaredField on the object's runtime class does not find fields declared in a
            // superclass.
            var f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int count(String path) {
        return count(item(path));
    }

    public static int count(Item it) {
        int n = 0;
        // Adds up the counts of matching stacks in the inventory's items list only, so armour and
        // off-hand slots are not counted.
        for (ItemStack s : Host.player().getInventory().items) if (s.is(it)) n += s.getCount();
        return n;
    }
}
