package com.example;

import net.minecraft.core.BlockPos;
import standin.Host;

/** Blocks set the way a player sets a scene: the /setblock command. */
public final class Scene {
    private Scene() {
    }

    /** /setblock at the position; a block id without a namespace is a vanilla one. */
    public static void set(BlockPos p, String block) {
        Host.command("/setblock " + p.getX() + " " + p.getY() + " " + p.getZ() + " " + block);
    }
}
