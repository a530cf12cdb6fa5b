/*
 * Block for every non-core cell of the silo shell. Each part carries its offset from the core in
 * its state, so the core can be found from any part without a block entity. Shapes give lid cells
 * a closable slab, rim cells a thinner slab and deeper cells a full cube. Breaking is gated twice:
 * playerWillDestroy dismantles the whole silo when allowed, and protectBreak cancels breaks the
 * player may not perform on the full shell. Both go through mayDismantle, which probes every owned
 * shell block, and a static checkingBreak flag keeps those probes from re-entering the check.
 */
package com.example.servearms.ballistic;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Casca do silo: sem BlockEntity; cada parte guarda em estado a posição
 * relativa ao núcleo.
 */
@EventBusSubscriber(modid = "servearms")
public class SiloPartBlock extends Block {
    /**
     * Offsets are stored shifted by RADIUS, so x from -2 to 2 becomes 0 to 4; depth is stored as
     * is, from 0 to 11.
     */
    public static final IntegerProperty X  = IntegerProperty.create("sx", 0, SiloLayout.RADIUS * 2);
    public static final IntegerProperty D  = IntegerProperty.create("sd", 0, SiloLayout.DEPTH);
    public static final IntegerProperty Z  = IntegerProperty.create("sz", 0, SiloLayout.RADIUS * 2);
    public static final BooleanProperty OPEN = BooleanProperty.create("open");
    private static boolean checkingBreak;

    public SiloPartBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any().setValue(X, SiloLayout.RADIUS)
                .setValue(D, 0).setValue(Z, SiloLayout.RADIUS).setValue(OPEN, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(X, D, Z, OPEN);
    }

    /**
     * Reverses the stored offset. A part at cell (-2, 3, 1) holds sx 0, sd 3 and sz 3, so the core
     * is at part + (2, 3, -1), because depth runs downward.
     */
    public static BlockPos core(BlockPos part, BlockState state) {
        return part.offset(SiloLayout.RADIUS - state.getValue(X), state.getValue(D),
                SiloLayout.RADIUS - state.getValue(Z));
    }

    private static boolean lid(BlockState state) {
        // True for the inner 3x3 at depth 0, where stored x and z are within one of the centre
        // value 2.
        return state.getValue(D) == 0
                && Math.abs(state.getValue(X) - SiloLayout.RADIUS) <= 1
                && Math.abs(state.getValue(Z) - SiloLayout.RADIUS) <= 1;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        if (state.getValue(D) != 0) {
            return Shapes.block();
        }
        if (lid(state)) {
            // An open lid part has no shape, so the shaft is clear; a closed one is a 7-pixel
            // slab.
            return state.getValue(OPEN) ? Shapes.empty() : Block.box(0, 0, 0, 16, 7, 16);
        }
        return Block.box(0, 0, 0, 16, 4, 16);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Lid parts render nothing themselves, while rim and deeper parts use the block model.
        return lid(state) ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moving) {
        // The launcher is notified only of a real removal on the server. A change to another state
        // of this same block, such as toggling OPEN, is ignored, and so is any removal made inside
        // a SiloStructure transaction.
        if (level instanceof ServerLevel serverLevel && !state.is(replacement.getBlock()) && !SiloStructure.changing()
                && serverLevel.getBlockEntity(core(pos, state)) instanceof LauncherBE launcher) {
            launcher.structureDamaged();
        }
        super.onRemove(state, level, pos, replacement, moving);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (level instanceof ServerLevel serverLevel && player instanceof ServerPlayer sp
                && serverLevel.getBlockEntity(core(pos, state)) instanceof LauncherBE
                && mayDismantle(sp, serverLevel, core(pos, state), pos)) {
            // Dismantling drops the launcher through destroyBlock. When mayDismantle refuses,
            // nothing beyond the normal break happens here.
            SiloStructure.dismantle(serverLevel, core(pos, state), true);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        if (level instanceof ServerLevel serverLevel && player instanceof ServerPlayer sp
                && serverLevel.getBlockEntity(core(pos, state)) instanceof LauncherBE be) {
            be.openFor(sp);
        }
        // Clicking any part opens the core launcher's interface for the player; both sides report
        // success.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    static boolean mayDismantle(ServerPlayer player, ServerLevel level, BlockPos core, BlockPos authorizedBreak) {
        // With no launcher at the core there is nothing to protect, so breaking is allowed.
        if (!(level.getBlockEntity(core) instanceof LauncherBE be)) {
            return true;
        }
        if (!be.rights(player) || player.isSpectator()) {
            return false;
        }
        // An unstructured launcher skips the shell probe.
        if (!be.structured()) {
            return true;
        }
        // A nested call, triggered while a probe event is being posted, returns true so the outer
        // check decides.
        if (checkingBreak) {
            return true;
        }
        checkingBreak = true;
        try {
            // Simula a quebra de cada bloco da casca para respeitar proteções de outros mods.
            for (SiloLayout.Cell cell : SiloLayout.VOLUME) {
                if (!cell.shell()) {
                    continue;
                }
                BlockPos pos = SiloStructure.at(core, cell);
                // The block whose real break is already being judged is skipped, so the same break
                // is not probed twice.
                if (pos.equals(authorizedBreak)) {
                    continue;
                }
                // An unloaded shell cell refuses the break rather than loading its chunk.
                if (!level.hasChunkAt(pos)) {
                    return false;
                }
                BlockState state = level.getBlockState(pos);
                // Cells that now hold foreign blocks or parts of another silo are skipped. The
                // core cell is always probed, since it holds the launcher.
                if (!cell.core() && (!(state.getBlock() instanceof SiloPartBlock) || !core(pos, state).equals(core))) {
                    continue;
                }
                if (!level.mayInteract(player, pos)) {
                    return false;
                }
                // The synthetic event goes through the full bus, including protectBreak, which
                // returns at once while checkingBreak is set.
                BlockEvent.BreakEvent probe = new BlockEvent.BreakEvent(level, pos, state, player);
                NeoForge.EVENT_BUS.post(probe);
                if (probe.isCanceled()) {
                    return false;
                }
            }
            return true;
        } finally {
            checkingBreak = false;
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void protectBreak(BlockEvent.BreakEvent event) {
        // Runs at LOWEST priority, after other handlers, and ignores events that are already
        // canceled or were posted as probes.
        if (checkingBreak || event.isCanceled()) {
            return;
        }
        if (!(event.getPlayer() instanceof ServerPlayer sp) || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        BlockState state = event.getState();
        BlockPos core = event.getPos();
        // A part break finds its core from its state, and a launcher break uses its own position;
        // any other block is ignored.
        if (state.getBlock() instanceof SiloPartBlock) {
            core = core(core, state);
        } else if (!(state.getBlock() instanceof LauncherBlock)) {
            return;
        }
        if (level.hasChunkAt(core) && level.getBlockEntity(core) instanceof LauncherBE
                && !mayDismantle(sp, level, core, event.getPos())) {
            event.setCanceled(true);
        }
    }
}
