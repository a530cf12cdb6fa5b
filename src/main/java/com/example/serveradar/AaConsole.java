/*
 * A horizontal-facing block that links a player to a nearby radar and lets them pick a target for
 * nearby turrets. A right-click on the server searches the radar masters for the closest friendly
 * one within 60 blocks and sends the client a Net.OpenConsole with the console position and the
 * radar key. The client's later Net.Designate goes through designate. That method checks a
 * per-player cooldown, the distance to the console, that the block is still a console and that the
 * target is airborne. It then hands the target to friendly TurretEntity instances within 80
 * blocks, using the same ownership rule as friendlyTo.
 */
package com.example.serveradar;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Пульт ПВО: открывает консоль ближайшего своего радара и назначает цели своим установкам.
 */
public class AaConsole extends Block {

    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public AaConsole(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Facing is the opposite of the player's horizontal look direction, so the front of the
        // block faces the player who placed it.
        return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    /** Станция своя, если совпадает владелец или страна (страна "*" не считается). */
    static boolean friendlyTo(ServerPlayer player, RadarBlockEntity rbe) {
        // A UUID owner match counts whatever the country. An empty country or "*" never matches,
        // so two players whose country is "*" are friendly only through ownership.
        String pc = Countries.of(player);
        return player.getUUID().equals(rbe.owner())
                || (!pc.isEmpty() && !pc.equals("*") && pc.equals(rbe.ownerCountry()));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // On the client this only reports success. The search and the packet happen on the server.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp && level instanceof ServerLevel server) {
            // ищем ближайший свой радар в пределах 60 блоков
            Vec3 cp = Vec3.atCenterOf(pos);
            RadarBlockEntity rbe = null;
            // Squared distances are compared throughout, so the 60-block limit is tested as 3600.
            double best = Double.MAX_VALUE;
            for (RadarBlockEntity cand : RadarBlockEntity.masters(server)) {
                double d = cand.geoCenter().distanceToSqr(cp);
                // Example: friendly candidates at squared distances 2500 and 900 leave the one at
                // 900, and a candidate at 4000 is rejected as beyond 60 blocks.
                if (d < 60.0 * 60.0 && d < best && friendlyTo(sp, cand)) {
                    best = d;
                    rbe = cand;
                }
            }
            if (rbe == null) {
                player.displayClientMessage(Component.literal("§cРядом (60 м) нет вашего радара. Поставьте экран радара и включите его (подойдите ближе)."), true);
                return InteractionResult.CONSUME;
            }
            PacketDistributor.sendToPlayer(sp,
                    new Net.OpenConsole(pos, rbe.key()));
            return InteractionResult.CONSUME;
        }
        return InteractionResult.CONSUME;
    }

    // ---- назначение цели с пульта ----
    private static final Map<UUID, Long> LAST = new ConcurrentHashMap<>();
    /**
     * This is measured in game ticks, not milliseconds.
     */
    private static final long DESIGNATE_CD = 10;   // ~0.5 сек

    /** Сервер: назначить цель своим установкам вокруг пульта. */
    static void designate(ServerPlayer player, Net.Designate msg) {
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();
        Long last = LAST.get(player.getUUID());
        // A request within 10 ticks of the last one is ignored. The now >= last clause lets a
        // request through if game time went backwards (last 500, now 100), so the cooldown cannot
        // lock a player out.
        if (last != null && now - last < DESIGNATE_CD && now >= last) return;
        // The timestamp is stored before the remaining checks, so a request rejected below still
        // restarts the cooldown.
        LAST.put(player.getUUID(), now);
        // пульт должен быть рядом (не дальше 10 блоков)
        if (player.distanceToSqr(Vec3.atCenterOf(msg.console())) > 10 * 10) return;
        // This covers a console broken or replaced since its screen was opened.
        if (!(level.getBlockState(msg.console()).getBlock() instanceof AaConsole)) return;
        Entity ent = level.getEntity(msg.target());
        if (ent == null || !RadarApi.isAir(ent)) {
            player.displayClientMessage(Component.literal("§cЦель потеряна."), true);
            return;
        }
        // свои установки в радиусе 80 блоков от пульта
        String pc = Countries.of(player);
        double SCAN = 80.0;
        // The console block is inflated by 80 in every direction, so the search area is a cube and
        // its corners reach past 80 blocks.
        java.util.List<TurretEntity> assigned = level.getEntitiesOfClass(TurretEntity.class,
                new net.minecraft.world.phys.AABB(msg.console()).inflate(SCAN),
                t -> player.getUUID().equals(t.owner)
                        || (!pc.isEmpty() && !pc.equals("*") && pc.equals(t.ownerCountry)));
        // ближайшие к цели — приоритет
        assigned.sort(java.util.Comparator.comparingDouble(t -> t.distanceToSqr(ent)));
        int n = 0;
        for (TurretEntity t : assigned) {
            // n counts only the turrets whose designate returned true. A zero selects the warning
            // message.
            if (t.designate(ent)) n++;
        }
        player.displayClientMessage(Component.literal(
                n == 0 ? "§eЦель назначена, но ни одна установка не может по ней работать (дальность/ракеты)." :
                        "§aЦель назначена, установки работают автоматически. Установок: " + n), true);
    }
}
