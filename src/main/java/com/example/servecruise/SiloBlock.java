/*
 * Defines a quarter-height silo block whose placement is limited per owner key on the server.
 * getStateForPlacement refuses a placement up front, then setPlacedBy checks the limit again,
 * records the site in SiloData and sets the block entity's owner. Both methods first drop records
 * whose silo is gone, using stillStands. Breaking the block removes its SiloData record and drops
 * any loaded missile, while ticking and right-click are handed to SiloBE on the server only.
 */
package com.example.servecruise;

import com.example.servearms.Countries;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class SiloBlock extends Block implements EntityBlock {

    public SiloBlock(BlockBehaviour.Properties p) {
        super(p);
    }

    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 4, 16);

    @Override
    protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
        return SHAPE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SiloBE(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker is returned on the client or for other block entity types, so the lambda's
        // ServerLevel cast always holds.
        if (level.isClientSide || type != CruiseReg.SILO_BE.get()) return null;
        BlockEntityTicker<SiloBE> t = (lvl, pos, st, be) -> be.tick((ServerLevel) lvl);
        // The double cast is needed because T can't be shown to be SiloBE; the type check above
        // ensures that it is.
        return (BlockEntityTicker<T>) (BlockEntityTicker<?>) t;
    }

    /**
     * Returns the value from Countries.of, except that "*" gets the player's UUID appended, so
     * each such player gets a quota of their own.
     */
    static String key(ServerPlayer sp) {
        String c = Countries.of(sp);
        return c.equals("*") ? "*" + sp.getUUID() : c;
    }

    /**
     * Returns true when the dimension can't be resolved or the chunk isn't loaded, so a site that
     * can't be checked keeps taking a slot; only a loaded position without a silo block counts as
     * gone.
     */
    private static boolean stillStands(ServerLevel sl, SiloData.Site s) {
        ServerLevel lv = sl.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(s.dim())));
        if (lv == null || !lv.hasChunkAt(s.pos())) return true;
        return lv.getBlockState(s.pos()).getBlock() instanceof SiloBlock;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext c) {
        // Without a server level and a server player, the default state is returned and the limit
        // is left to setPlacedBy.
        if (c.getLevel() instanceof ServerLevel sl && c.getPlayer() instanceof ServerPlayer sp) {
            String key = key(sp);
            if (key.isEmpty()) {
                sp.displayClientMessage(Component.literal("Шахту может поставить только игрок со страной."), true);
                return null;
            }
            List<SiloData.Site> l = SiloData.get(sl.getServer()).list(key);
            // Prunes the live list from SiloData.list, so gone sites leave the stored record and
            // not just this count. For example, with maxSilos 3 and three standing sites, a fourth
            // placement is refused.
            l.removeIf(s -> !stillStands(sl, s));
            if (l.size() >= CruiseConfig.maxSilos()) {
                sp.displayClientMessage(Component.literal("Лимит шахт вашей страны: " + CruiseConfig.maxSilos() + "."), true);
                return null;
            }
            BlockPos up = c.getClickedPos().above();
            if (!sl.getBlockState(up).canBeReplaced() && !sl.getBlockState(up).isAir()) {
                sp.displayClientMessage(Component.literal("Над шахтой должно быть свободно (люк)."), true);
                return null;
            }
        }
        return defaultBlockState();
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        if (level instanceof ServerLevel sl && placer instanceof ServerPlayer sp) {
            String key = key(sp);
            SiloData d = SiloData.get(sl.getServer());
            List<SiloData.Site> l = d.list(key);
            // The silo at pos now stands, so its own record is never pruned here.
            l.removeIf(s -> !stillStands(sl, s) && !s.pos().equals(pos));
            // A position that is already recorded isn't new. Only a new position over the limit is
            // undone, by removing the block and dropping one silo item back.
            if (l.stream().noneMatch(s -> s.pos().equals(pos)) && l.size() >= CruiseConfig.maxSilos()) {
                sl.removeBlock(pos, false);
                Block.popResource(sl, pos, new ItemStack(CruiseReg.SILO_ITEM.get()));
                return;
            }
            d.put(key, sl.dimension().location().toString(), pos);
            if (level.getBlockEntity(pos) instanceof SiloBE be) be.setOwnerFrom(sp);
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Skipped when only the state changes and the block stays, so records survive state
        // updates.
        if (!level.isClientSide && !state.is(newState.getBlock()) && level instanceof ServerLevel sl) {
            SiloData.get(sl.getServer()).removeAt(pos);
            // A negative tier means no missile is loaded; otherwise that tier's missile item
            // drops. The tier is read before super.onRemove, while the block entity still exists.
            if (level.getBlockEntity(pos) instanceof SiloBE be && be.tier() >= 0) {
                Block.popResource(level, pos, new ItemStack(CruiseReg.MISSILE_ITEMS.get(be.tier()).get()));
            }
        }
        super.onRemove(state, level, pos, newState, moved);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (player.getMainHandItem().getItem() instanceof SiloKeyItem) return InteractionResult.PASS;
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp && level.getBlockEntity(pos) instanceof SiloBE be) be.openFor(sp);
        return InteractionResult.CONSUME;
    }
}
