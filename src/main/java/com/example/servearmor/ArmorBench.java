/*
 * Server-side armor bench: using the block records which bench the player opened and sends that
 * player the open packet, and craft later re-checks that record before charging materials. OPEN is
 * the state shared by the two steps; useWithoutItem writes the player's bench position and craft
 * reads it. A craft resolves the piece from Reg.PIECES, checks the country, prices the piece with
 * Sets.cost, verifies every material with count before any take, and then hands over the item.
 */
package com.example.servearmor;

import com.example.servearms.Mat;
import com.example.servearms.WorkstationBridge;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.network.PacketDistributor;

/** Стол бронника: ПКМ открывает меню крафта брони. */
public class ArmorBench extends Block {
    /** Открытые столы по игроку (серверная проверка дистанции и блока при крафте). */
    private static final Map<UUID, BlockPos> OPEN = new HashMap<>();

    public ArmorBench(BlockBehaviour.Properties props) {
        super(props);
    }

    /**
     * Runs on both sides. The client only reports success. The server checks station access,
     * stores an immutable copy of pos under the player's UUID, and sends the packet carrying the
     * player's country. A later open replaces the earlier entry.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp) {
            // проверка доступа к станции
            if (!WorkstationBridge.allow(sp, pos)) return InteractionResult.CONSUME;
            OPEN.put(sp.getUUID(), pos.immutable());
            PacketDistributor.sendToPlayer(sp, new Net.OpenBench(Countries.of(sp)));
        }
        return InteractionResult.CONSUME;
    }

    /** Item по id: сначала пространство minecraft, иначе — servearms. */
    static Item itemOf(String id) {
        // The default namespace is tried first, so an id registered in both namespaces resolves to
        // the vanilla item. Otherwise the servearms namespace is used, even if the id is
        // unregistered there as well.
        ResourceLocation rl = ResourceLocation.withDefaultNamespace(id);
        if (!BuiltInRegistries.ITEM.containsKey(rl)) rl = ResourceLocation.fromNamespaceAndPath("servearms", id);
        return BuiltInRegistries.ITEM.get(rl);
    }

    static int count(Player p, Item item) {
        // An id that resolves to air always counts as 0, so it can never satisfy a positive cost.
        if (item == Items.AIR) return 0; // пустой предмет не считаем
        int n = 0;
        for (ItemStack s : p.getInventory().items) if (Mat.is(s, item)) n += s.getCount();
        return n;
    }

    /**
     * Shrinks matching stacks in inventory order until n is used up. It reports no shortfall, so
     * callers must confirm the amount with count first, as craft does.
     */
    static void take(Player p, Item item, int n) {
        for (ItemStack s : p.getInventory().items) {
            if (n <= 0) return; // уже взяли всё
            if (Mat.is(s, item)) {
                int take = Math.min(n, s.getCount());
                s.shrink(take);
                n -= take;
            }
        }
    }

    /** Скрафтить предмет брони; стоимость — Sets.cost по ступени и типу. */
    static void craft(ServerPlayer p, String key) {
        // игрок должен стоять у открытого им стола
        BlockPos o = OPEN.get(p.getUUID());
        if (o != null && !WorkstationBridge.allow(p, o)) return;
        // A squared distance of 64 means the player must be within 8 blocks of the bench's centre.
        // The block there must still be an ArmorBench, which rejects a bench broken after it was
        // opened.
        if (o == null || p.distanceToSqr(o.getX() + .5, o.getY() + .5, o.getZ() + .5) > 64
                || !(p.level().getBlockState(o).getBlock() instanceof ArmorBench)) {
            p.displayClientMessage(Component.literal("§cПодойдите к столу бронника."), true);
            return;
        }
        var def = Reg.PIECES.get(key);
        if (def == null) return;
        SetArmor piece = (SetArmor) def.get();
        String c = Countries.of(p);
        // A country of "*" may craft any piece; any other country may craft only pieces whose
        // country equals it.
        if (!c.equals("*") && !c.equals(piece.country)) {
            p.displayClientMessage(Component.literal("§cЭта броня доступна только гражданам: " + Sets.CNAME.get(piece.country)), true);
            return;
        }
        // индекс типа в Sets.TYPES; не найден — -1 (кроме типа с порядковым номером 0)
        int t = piece.getType().ordinal() == 0 ? 0 : -1;
        for (int i = 0; i < 4; i++)
            if (Sets.TYPES[i] == piece.getType()) t = i;
        Map<String,Integer> cost = Sets.cost(piece.tier, t);
        // проверка: хватает ли материалов
        for (var e : cost.entrySet())
            if (count(p, itemOf(e.getKey())) < e.getValue()) { p.displayClientMessage(Component.literal("§cНе хватает материалов."), true); return; }
        // Charging starts only after every material passed the check above, so a refused craft
        // removes nothing.
        for (var e : cost.entrySet()) take(p, itemOf(e.getKey()), e.getValue());
        ItemStack out = new ItemStack(piece);
        Component name = out.getHoverName(); // taken before add, which may leave out empty
        if (!p.getInventory().add(out)) p.drop(out, false);
        p.displayClientMessage(Component.literal("§aСоздано: ").append(name), true);
        p.containerMenu.broadcastChanges(); // сразу синхронизировать инвентарь с клиентом
    }
}
