/*
 * Block for a radar station that faces its placer, owns a RadarStationBE and sends player
 * interaction to it. Placement by a server player makes that player the owner. Using ammo items
 * loads the station's stock, sneaking with an empty hand toggles it on or off, and a plain
 * empty-hand use goes to RadarOps.bindAndOpen. Client-side calls only return success; all changes
 * happen on the server.
 */
package com.example.serveradar;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/** Блок наземной радар-станции. Захват владельца — при установке; ПКМ — операторы/терминал. */
public class RadarStationBlock extends Block implements EntityBlock {

    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public RadarStationBlock(BlockBehaviour.Properties props) {
        super(props);
        // Faces north by default; getStateForPlacement replaces this with the placer's horizontal
        // direction.
        registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rot) {
        return state.setValue(FACING, rot.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is expressed as the rotation the mirror applies to the current facing.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RadarStationBE(pos, state);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        // Only a ServerPlayer placer sets an owner. A station placed any other way keeps a null
        // owner, and then anyone can toggle it in useWithoutItem.
        if (level.getBlockEntity(pos) instanceof RadarStationBE be && placer instanceof ServerPlayer sp) be.setOwner(sp);
    }

    /**
     * Загрузка склада станции: ракета ПВО → +1 ракета, порох → +100 патронов; с приседанием —
     * вся стопка, расход из руки. Чужую станцию не грузит.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Linker items skip the block's default use, so the item's own use handles the click.
        if (stack.getItem() instanceof LinkerItem) return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        if (!(level.getBlockEntity(pos) instanceof RadarStationBE be)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        boolean missile = stack.is(RadarFactory.itemOf("ammo_aa_missile"));
        boolean ammo = stack.is(Items.GUNPOWDER);
        if (!missile && !ammo) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // The client reports success without touching the stock; the server does the loading.
        if (level.isClientSide) return ItemInteractionResult.SUCCESS;
        // Reached only on the server, where the player is cast to ServerPlayer to look up its
        // country.
        if (!be.friendlyTo(player.getUUID(), Countries.of((ServerPlayer) player))) {
            player.displayClientMessage(Component.literal("§cЧужая станция."), true);
            return ItemInteractionResult.CONSUME;
        }
        // Sneaking tries the whole stack; otherwise only one item.
        int want = player.isSecondaryUseActive() ? stack.getCount() : 1;
        int done = 0;
        for (int i = 0; i < want; i++) {
            // Each item adds one missile or 100 rounds, and a partial add still counts as a whole
            // item. Example: sneaking with 16 gunpowder at 3950 rounds adds 50 for the first item,
            // the second returns 0 and stops the loop, so one gunpowder is used.
            int d = missile ? be.addMissiles(1) : be.addAmmo(100);
            if (d == 0) break;
            done++;
        }
        // Creative players keep their items, and nothing is taken when the store was already full.
        if (done > 0 && !player.getAbilities().instabuild) stack.shrink(done);
        // The stock is always shown, with a full-store note when nothing was added.
        player.displayClientMessage(Component.literal(
                "§aСклад станции: ракет " + be.missiles() + "/" + RadarStationBE.MAX_MISSILES
                        + ", патронов " + be.ammo() + "/" + RadarStationBE.MAX_AMMO
                        + (done == 0 ? " §c(склад полон)" : "")), true);
        return ItemInteractionResult.CONSUME;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (level.getBlockEntity(pos) instanceof RadarStationBE be) {
            // Sneak+ПКМ — включить/выключить (владелец, любой при отсутствии владельца, или оператор сервера).
            if (player.isShiftKeyDown()) {
                // The toggle is allowed for an ownerless station, for its owner, or for a player
                // with permission level 2 or higher. Membership in the station's operator set is
                // not checked here.
                boolean own = be.owner() == null || be.owner().equals(player.getUUID())
                        || player.hasPermissions(2);
                if (!own) {
                    player.displayClientMessage(Component.literal(
                            "§cЭто чужая станция."), true);
                    return InteractionResult.CONSUME;
                }
                be.setOnline(!be.online());
                player.displayClientMessage(Component.literal(be.online()
                        ? "§aРадар-станция включена."
                        : "§eРадар-станция выключена: цели не выдаются, связь с комплексами потеряна."), true);
                return InteractionResult.CONSUME;
            }
            // A plain use by a server player goes to RadarOps.bindAndOpen; the result is CONSUME
            // either way.
            if (player instanceof ServerPlayer sp) RadarOps.bindAndOpen(sp, be);
        }
        return InteractionResult.CONSUME;
    }
}
