/*
 * Implements the Works block: a server-side use records which Works the player is viewing
 * (position and dimension in BNet's static maps) and sends a state packet. produce later forges a
 * missile or launcher only when the request matches that recorded view, resolving the whole
 * configured cost list, checking every total, then taking items and handing over the product. Both
 * paths paint the screen with the same state builder. The view maps are cleared per player on
 * logout and entirely on server stop.
 */
package com.example.servearms.ballistic;

import com.example.serveadmin.AntiCheat;
import com.example.servearms.ArmsMod;
import com.example.servearms.Countries;
import com.example.servearms.Snd;
import com.example.servearms.WorkstationBridge;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Works block: right-click opens the Works screen, and the screen's
 * production buttons forge a missile or a launcher on demand from the
 * configured cost list. Nothing happens by itself.
 */
@EventBusSubscriber(modid = "servearms")
public class WorksBlock extends Block {

    /**
     * Product labels used only in the production log line.
     */
    public static final String K_MISSILE   = "missile";
    public static final String K_LAUNCHER  = "launcher";

    public WorksBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    /** Use: permission via the workstation bridge, then remember the viewed
     *  Works and send its state to the player. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The client returns SUCCESS without doing anything; all real work happens on the server.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp) {
            // A denied player gets CONSUME and no view is recorded, so a later produce for this
            // pos fails its view check.
            if (!WorkstationBridge.allow(sp, pos)) return InteractionResult.CONSUME;
            // immutable() keeps the stored key from changing if pos is a mutable BlockPos, since
            // produce compares against it with equals.
            BNet.VIEW.put(sp.getUUID(), pos.immutable());
            BNet.VIEW_DIM.put(sp.getUUID(), level.dimension());
            PacketDistributor.sendToPlayer(sp, state(sp, pos));
        }
        return InteractionResult.CONSUME;
    }

    /** The item whose registry id is `id`, or empty if it is absent. */
    private static Optional<Item> item(String id) {
        // tryParse gives null for a malformed id, which becomes an empty result rather than an
        // exception.
        var loc = ResourceLocation.tryParse(id);
        if (loc == null) return Optional.empty();
        return BuiltInRegistries.ITEM.getOptional(loc);
    }

    private static int have(ServerPlayer sp, Item item) {
        int n = 0;
        // Only the main inventory list is scanned, so armor and offhand stacks neither count nor
        // get taken.
        for (ItemStack s : sp.getInventory().items) {
            if (!s.isEmpty() && s.is(item)) n += s.getCount();
        }
        return n;
    }

    private static void take(ServerPlayer sp, Item item, int count) {
        for (ItemStack s : sp.getInventory().items) {
            // Stops once the requested count is met; with too few items it takes what it finds,
            // which is why produce checks have() first.
            if (count <= 0) return;
            if (!s.isEmpty() && s.is(item)) {
                int t = Math.min(count, s.getCount());
                s.shrink(t);
                count -= t;
            }
        }
    }

    /** 0 = allowed, 3 = deep-no (the whole mod is switched off — nowhere
     *  to forge anything). */
    static int gate(ServerPlayer sp, BalData bd, String vector) {
        if (!BalConfig.enabled()) return 3;
        return 0;
    }

    /** Per-item rows of a cost list: "item:needed:have" (have is -1 when
     *  the item is unknown in this environment). */
    private static List<String> costRows(ServerPlayer sp, boolean missile) {
        List<String> out = new ArrayList<>();
        for (String[] row : BalConfig.cost(missile)) {
            int need = Integer.parseInt(row[1]);
            // -1 lets the screen tell an item missing from the registry apart from one the player
            // simply has none of.
            int have = item(row[0]).map(i -> have(sp, i)).orElse(-1);
            out.add(row[0] + ":" + need + ":" + have);
        }
        return out;
    }

    /** The Works-screen state (shared by open-time and post-produce
     *  paints). 3 = deep-no: the whole mod is switched off, there is
     *  nowhere to forge anything. */
    static BNet.WState state(ServerPlayer sp, BlockPos pos) {
        // Gate code is 0 when the mod is enabled and 3 otherwise, matching gate(); missile cost
        // rows come before launcher rows.
        return new BNet.WState(pos, Countries.of(sp), BalConfig.enabled() ? 0 : 3,
            0, 0, 0, 0, 0, 0,
            costRows(sp, true), costRows(sp, false));
    }

    /**
     * The forge itself: pay the chosen product's cost list and deliver the
     * product to the inventory. Product 0 is a missile, 1 a launcher.
     */
    static void produce(ServerPlayer sp, BlockPos pos, int product) {
        // Nothing happens unless the player is in a server level.
        if (!(sp.level() instanceof ServerLevel lvl)) return;
        // The request must match the Works recorded at open time in the same dimension, come from
        // within 10 blocks of the block centre (100 is the squared distance), target a loaded
        // chunk that still holds a WorksBlock, and name product 0 or 1.
        if (sp.isSpectator() || !lvl.hasChunkAt(pos)
            || !pos.equals(BNet.VIEW.get(sp.getUUID()))
            || !lvl.dimension().equals(BNet.VIEW_DIM.get(sp.getUUID()))
            || sp.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 100.0
            || !(lvl.getBlockState(pos).getBlock() instanceof WorksBlock)
            || !(product == 0 || product == 1)) return;
        if (!WorkstationBridge.allow(sp, pos)) return;
        // AntiCheat is consulted only after the local checks; a false answer drops the request
        // with no message.
        if (!AntiCheat.gate(sp, "ballistic", product, pos.getX(), pos.getY(), pos.getZ())) return;

        // Even with the screen already open, a disabled mod stops production here with the gate3
        // message.
        if (!BalConfig.enabled()) {
            sp.displayClientMessage(Component.translatable("servearms.bal.works.gate3"), true);
            return;
        }
        boolean missile = product == 0;

        // ===== resolve the cost list BEFORE anything is spent ==========
        // An unknown item rejects the whole production before taking
        // anything; counts of the same item are summed.
        Map<Item, Integer> costs = new LinkedHashMap<>();
        // The LinkedHashMap keeps config order; rows iron:3 and iron:2 merge into iron → 5, and
        // addExact throws on int overflow.
        for (String[] row : BalConfig.cost(missile)) {
            var costItem = item(row[0]);
            if (costItem.isEmpty()) {
                ArmsMod.LOGGER.warn("[ballistic] unknown production item: {}", row[0]);
                sp.displayClientMessage(Component.translatable("servearms.bal.works.badcost", row[0]), true);
                return;
            }
            try {
                costs.merge(costItem.get(),
                        Integer.parseInt(row[1]), Math::addExact);
            } catch (RuntimeException badNum) {
                return; // malformed or overflowing count: refuse silently
            }
        }

        // ===== pay =====================================================
        // Check every row first, so nothing is taken on a shortfall.
        for (Map.Entry<Item, Integer> e : costs.entrySet()) {
            // Checking the summed total matters: with iron:3 and iron:2 the player needs 5 iron,
            // not 3.
            if (have(sp, e.getKey()) < e.getValue()) {
                sp.displayClientMessage(Component.translatable("servearms.bal.works.materials"), true);
                return;
            }
        }
        // Each take removes from stacks in inventory order until that item's total is met.
        costs.forEach((costItem, n) -> take(sp, costItem, n));

        // ===== forge the chosen product into the player's inventory ====
        ItemStack item = new ItemStack(missile ? BalReg.MISSILE_ITEM.get() : BalReg.LAUNCHER_ITEM.get());
        // A full inventory drops the product at the player's position instead of losing it.
        if (!sp.getInventory().add(item)) {
            sp.drop(item, false);
        }
        ArmsMod.LOGGER.info("[ballistic] works {} player={} country={} produced={}",
            pos, sp.getUUID(), Countries.of(sp), missile ? K_MISSILE : K_LAUNCHER);
        sp.displayClientMessage(Component.translatable(missile
            ? "servearms.bal.works.done_missile" : "servearms.bal.works.done_launcher"), true);
        // Pitch 1.0 for a missile and lower for a launcher gives each product its own sound.
        Snd.at(lvl, pos, "works_run", SoundSource.BLOCKS, 2.5F, missile ? 1.0F : 0.85F);
        Snd.to(sp, "works_done", SoundSource.BLOCKS, 0.8F, missile ? 1.0F : 0.8F);

        // Inventory moved outside the menu — sync it explicitly.
        sp.containerMenu.broadcastChanges();
        // Repainting rebuilds the cost rows, so the have counts reflect what was just taken.
        PacketDistributor.sendToPlayer(sp, state(sp, pos));
    }

    @SubscribeEvent
    public static void leave(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removing both entries on logout means a rejoining player must open the Works again
        // before producing.
        BNet.VIEW.remove(event.getEntity().getUUID());
        BNet.VIEW_DIM.remove(event.getEntity().getUUID());
    }

    /** The views are static host-side memory — never carry them into the
     *  next server run. */
    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        BNet.VIEW.clear();
        BNet.VIEW_DIM.clear();
    }
}
