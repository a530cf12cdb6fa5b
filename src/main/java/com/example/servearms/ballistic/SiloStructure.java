/*
 * Builds, checks, toggles and removes the silo shell as whole transactions. space validates a
 * site. assemble snapshots and writes every shell part, restoring the snapshots in reverse if any
 * write fails. intact verifies a built structure, powered and lid read redstone and switch the
 * open state, and dismantle removes the parts that point to a given core. A static changing flag
 * marks an active assemble or dismantle: both refuse to start while it is set, and
 * SiloPartBlock.onRemove reads it so that removals inside a transaction are not reported as
 * damage.
 */
package com.example.servearms.ballistic;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;

/** Monta, altera e desmonta a silhueta em transações conhecidas. */
public final class SiloStructure {
    private static boolean changing;

    public static boolean changing() { return changing; }

    static BlockPos at(BlockPos core, SiloLayout.Cell cell) {
        // Depth runs downward, so cell depth 3 lies three blocks below the core.
        return core.offset(cell.x(), -cell.depth(), cell.z());
    }

    public static boolean space(ServerLevel level, BlockPos core, ServerPlayer player,
            boolean requireLauncher) {
        // This overload checks item use against the main-hand stack.
        return space(level, core, player, requireLauncher, player.getMainHandItem());
    }

    public static boolean space(ServerLevel level, BlockPos core, ServerPlayer player,
            boolean requireLauncher, ItemStack used) {
        // The shaft must fit in one chunk and above the minimum build height, with headroom above
        // the core below the maximum.
        if (!SiloLayout.singleChunk(core.getX(), core.getZ())
                || core.getY() - SiloLayout.DEPTH < level.getMinBuildHeight()
                || core.getY() + 16 >= level.getMaxBuildHeight()) return false;

        // Os quatro blocos logo fora da tampa precisam ter colisão.
        for (SiloLayout.Cell cutter : new SiloLayout.Cell[] {
                new SiloLayout.Cell(3, 0, 0), new SiloLayout.Cell(-3, 0, 0),
                new SiloLayout.Cell(0, 0, 3), new SiloLayout.Cell(0, 0, -3)}) {
            // Each cell three blocks out along an axis, at lid level, must be loaded and have a
            // collision shape.
            BlockPos p = at(core, cutter);
            if (!level.hasChunkAt(p) || level.getBlockState(p).getCollisionShape(level, p).isEmpty())
                return false;
        }
        for (SiloLayout.Cell cell : SiloLayout.VOLUME) {
            BlockPos p = at(core, cell);
            if (!level.hasChunkAt(p) || !level.getWorldBorder().isWithinBounds(p)
                    || !level.mayInteract(player, p)
                    || !player.mayUseItemAt(p, Direction.UP, used)) return false;
            // The centre cell one below the core passes the emptiness test when it has no block
            // entity, whatever block it is.
            boolean emptyLauncher = cell.depth() == 1 && cell.x() == 0 && cell.z() == 0
                    && !level.getBlockState(p).hasBlockEntity();
            // With requireLauncher set, the core cell is accepted even when occupied; every other
            // cell must be air, and no cell may hold fluid.
            if (!((requireLauncher && cell.core()) || emptyLauncher
                    || (level.getBlockState(p).isAir() && level.getFluidState(p).isEmpty())))
                return false;
            if (!level.getFluidState(p).isEmpty()) return false;
        }
        // The 5x5x3 space directly above the core must be loaded and free of both collision and
        // fluid.
        for (int y = 1; y <= 3; y++) for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
            BlockPos p = core.offset(x, y, z);
            if (!level.hasChunkAt(p) || !level.getBlockState(p).getCollisionShape(level, p).isEmpty()
                    || !level.getFluidState(p).isEmpty()) return false;
        }
        return true;
    }

    public static boolean assemble(ServerLevel level, BlockPos core, ServerPlayer player) {
        return assemble(level, core, player, player.getMainHandItem());
    }

    public static boolean assemble(ServerLevel level, BlockPos core, ServerPlayer player,
            ItemStack used) {
        // Refuses to start while another transaction runs, and rechecks the site with the core
        // allowed to be occupied.
        if (changing || !space(level, core, player, true, used)) return false;
        List<BlockSnapshot> shell = new ArrayList<>();
        boolean complete = false;
        changing = true;
        try {
            for (SiloLayout.Cell cell : SiloLayout.SHELL) {
                if (cell.core()) continue;
                BlockPos p = at(core, cell);
                // The snapshot is taken before the write, so a restore puts back the original
                // block.
                shell.add(BlockSnapshot.create(level.dimension(), level, p));
                BlockState state = BalReg.SILO_PART.get().defaultBlockState()
                        .setValue(SiloPartBlock.X, cell.x() + SiloLayout.RADIUS)
                        .setValue(SiloPartBlock.D, cell.depth())
                        .setValue(SiloPartBlock.Z, cell.z() + SiloLayout.RADIUS);
                if (!level.isUnobstructed(state, p, CollisionContext.empty())) {
                    return false;
                }
                // UPDATE_CLIENTS sends the change to clients. A place event canceled through
                // EventHooks.onBlockPlace aborts the whole build.
                if (!level.setBlock(p, state, Block.UPDATE_CLIENTS) || EventHooks.onBlockPlace(player, shell.get(shell.size() - 1), Direction.UP)) {
                    return false;
                }
            }
            // The support block that space lets stand under the core lies inside the shaft, so
            // it is cleared with the build and restored on a rollback.
            BlockPos under = core.below();
            shell.add(BlockSnapshot.create(level.dimension(), level, under));
            if (!level.getBlockState(under).isAir() && !level.removeBlock(under, false)) return false;
            complete = true;
            return true;
        } finally {
            // Restores in reverse order, including when an exception is thrown, and then clears
            // the flag.
            if (!complete) for (int i = shell.size() - 1; i >= 0; i--) shell.get(i).restore(Block.UPDATE_CLIENTS);
            changing = false;
        }
    }

    /**
     * Confirma cada célula sem carregar chunks: exige BE no núcleo, cada parte da
     * casca apontando para esse núcleo e o interior vazio, sem fluidos.
     */
    public static boolean intact(ServerLevel level, BlockPos core) {
        // hasChunkAt guards every read, so an unloaded cell counts as not intact instead of
        // loading its chunk.
        if (!SiloLayout.singleChunk(core.getX(), core.getZ()) || !level.hasChunkAt(core)
                || !(level.getBlockEntity(core) instanceof LauncherBE)) return false;
        for (SiloLayout.Cell cell : SiloLayout.VOLUME) {
            BlockPos p = at(core, cell);
            if (!level.hasChunkAt(p)) return false;
            BlockState state = level.getBlockState(p);
            if (cell.core()) continue;
            // Shell cells need a part that points to this core; interior cells, including the one
            // below the core, need air without fluid.
            if (cell.shell()) {
                if (!(state.getBlock() instanceof SiloPartBlock)
                        || !SiloPartBlock.core(p, state).equals(core)) return false;
            } else if (!state.isAir() || !level.getFluidState(p).isEmpty()) return false;
        }
        return true;
    }

    public static boolean powered(ServerLevel level, BlockPos core) {
        // A signal at the core or at any of the 16 rim cells powers the silo.
        if (level.hasNeighborSignal(core)) return true;
        for (SiloLayout.Cell cell : SiloLayout.RIM) {
            if (level.hasNeighborSignal(at(core, cell))) return true;
        }
        return false;
    }

    public static void lid(ServerLevel level, BlockPos core, boolean open) {
        BlockState state = level.getBlockState(core);
        // Writes only when the value differs, so no needless block updates are sent.
        if (state.getBlock() instanceof LauncherBlock && state.getValue(LauncherBlock.OPEN) != open) {
            level.setBlock(core, state.setValue(LauncherBlock.OPEN, open), Block.UPDATE_ALL);
        }
        for (SiloLayout.Cell cell : SiloLayout.LIDS) {
            if (cell.core()) continue;
            BlockPos p = at(core, cell);
            if (!level.hasChunkAt(p)) continue;
            BlockState part = level.getBlockState(p);
            // Only lid parts whose stored offset leads back to this core are toggled; unloaded
            // cells are skipped.
            if (part.getBlock() instanceof SiloPartBlock && SiloPartBlock.core(p, part).equals(core)
                    && part.getValue(SiloPartBlock.OPEN) != open) {
                level.setBlock(p, part.setValue(SiloPartBlock.OPEN, open), Block.UPDATE_ALL);
            }
        }
    }

    public static void dismantle(ServerLevel level, BlockPos core, boolean dropBlock) {
        // Does nothing while another transaction runs, so a rollback during assemble relies on its
        // snapshots instead.
        if (changing || !level.hasChunkAt(core)) return;
        changing = true;
        try {
            for (SiloLayout.Cell cell : SiloLayout.SHELL) {
                if (cell.core()) continue;
                BlockPos p = at(core, cell);
                if (!level.hasChunkAt(p)) continue;
                BlockState state = level.getBlockState(p);
                // Only parts belonging to this core are removed, so the parts of a neighbouring
                // silo are left in place.
                if (state.getBlock() instanceof SiloPartBlock && SiloPartBlock.core(p, state).equals(core)) {
                    level.removeBlock(p, false);
                }
            }
            // With dropBlock set the launcher is destroyed with drops; without it the core block
            // stays.
            if (dropBlock && level.getBlockState(core).getBlock() instanceof LauncherBlock) level.destroyBlock(core, true);
        } finally {
            changing = false;
        }
    }

    private SiloStructure() { }
}
