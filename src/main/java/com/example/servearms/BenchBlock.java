/*
 * Runs the server-side crafting bench. Using the block records, per player, which bench was
 * opened, then sends that player's client the packed catalog lines. Later craft requests look the
 * bench up from that map and recheck access, distance and block type. They then resolve the recipe
 * on the server from its kind and id and charge its cost all-or-nothing before handing out the
 * result. Cost keys are item ids or "#"-prefixed item tags, counted and consumed through the
 * shared matches helper, and repair uses the same check-then-take order. An entry must be set by
 * useWithoutItem or open before craft will do anything, and forget removes it.
 */
package com.example.servearms;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * A crafting bench. Using it opens the bench screen for that player and sends the TaCZ catalog;
 * craft requests for the bench are handled by {@code craft}.
 */
public class BenchBlock extends Block {

    /** Server side: which bench block each open menu belongs to. */
    private static final Map<UUID, BlockPos> OPEN = new HashMap<>();

    public BenchBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client returns SUCCESS at once; all real work happens in the server call.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer sp)) return InteractionResult.CONSUME;
        // When access is refused no entry is recorded, so a later craft request finds only
        // whatever entry was stored before, if any.
        if (!WorkstationBridge.allow(sp, pos)) return InteractionResult.CONSUME;
        // Stores an immutable position so the entry stays fixed even if the caller passed a
        // mutable position it reuses.
        OPEN.put(sp.getUUID(), pos.immutable());
        java.util.List<String> taczLines = new java.util.ArrayList<>();
        // Each catalog entry becomes one line via pack(), kept in catalog order.
        for (Taz.Entry e : Taz.catalog()) taczLines.add(e.pack());
        PacketDistributor.sendToPlayer(sp, new Net.OpenBench("*", taczLines));
        return InteractionResult.CONSUME;
    }

    /** Resolves a vanilla item or a tag reference (e.g. "#c:stones") to a stack-able item. */
    static Item itemOf(String id) {
        // A tag reference resolves to the first item in the tag, or AIR if the tag is missing or
        // empty; callers treat AIR as not found.
        if (id.startsWith("#")) {
            TagKey<Item> key = TagKey.create(Registries.ITEM, ResourceLocation.parse(id.substring(1)));
            net.minecraft.core.HolderSet<Item> holders = BuiltInRegistries.ITEM.getTag(key).orElse(null);
            return (holders != null && holders.size() > 0) ? holders.get(0).value() : Items.AIR;
        }
        // A bare id first gets the default namespace; if no item exists there, the path is retried
        // under "servearms", so an unprefixed id can name one of this mod's items.
        ResourceLocation loc = id.contains(":") ? ResourceLocation.parse(id)
                : ResourceLocation.withDefaultNamespace(id);
        if (!id.contains(":") && !BuiltInRegistries.ITEM.containsKey(loc)) {
            loc = ResourceLocation.fromNamespaceAndPath("servearms", loc.getPath());
        }
        // An unknown id yields the item registry's default, AIR, which craft checks for.
        return BuiltInRegistries.ITEM.get(loc);
    }

    /**
     * Repairs the gun in the main hand, charging the wear-based material cost from the inventory.
     * All-or-nothing — nothing is spent if something is short.
     */
    static void repair(ServerPlayer sp) {
        ItemStack stack = sp.getMainHandItem();
        // Only GunItem stacks can be repaired; anything else is reported and nothing changes.
        if (!(stack.getItem() instanceof GunItem)) {
            sp.displayClientMessage(Component.literal("§cВозьмите оружие в руку."), true);
            return;
        }
        GunItem item = (GunItem) stack.getItem();
        GunData d = GunItem.data(stack);
        // An empty cost means there is no wear to repair.
        Map<String, Integer> cost = Wear.repairCost(item.gun, d);
        if (cost.isEmpty()) {
            sp.displayClientMessage(Component.literal("§7Оружие в идеальном состоянии."), true);
            return;
        }
        // Every key is checked before anything is taken, so a shortage of any one material leaves
        // the inventory untouched.
        for (var e : cost.entrySet()) {
            if (countKey(sp, e.getKey()) < e.getValue()) {
                sp.displayClientMessage(Component.literal("§cНе хватает материалов для ремонта."), true);
                return;
            }
        }
        for (var e : cost.entrySet()) takeKey(sp, e.getKey(), e.getValue());
        // Resetting the shot count to zero is what clears the wear; the gun data component is
        // replaced with the updated copy.
        stack.set(Reg.GUN.get(), d.withShots(0));
        sp.level().playSound(null, sp.getX(), sp.getY(), sp.getZ(), SoundEvents.ANVIL_USE, SoundSource.PLAYERS, 0.5f, 1.4f);
        sp.displayClientMessage(Component.literal("§aОружие отремонтировано."), true);
        // Pushes the changed inventory slots to the client.
        sp.containerMenu.broadcastChanges();
    }

    /** Counts stacks of an item in the player's main inventory. */
    static int count(Player p, Item item) {
        // AIR is what itemOf returns for unresolved ids, so it counts as zero.
        if (item == Items.AIR) return 0;
        int n = 0;
        for (ItemStack s : p.getInventory().items)
            if (Mat.is(s, item)) n += s.getCount();
        return n;
    }

    /**
     * Removes up to amount matching items from main inventory slots in order. If fewer are present
     * it takes all it finds without reporting the shortfall, so callers check count first. Unlike
     * takeKey, it gives back no crafting remainders.
     */
    static void take(Player p, Item item, int amount) {
        for (ItemStack s : p.getInventory().items) {
            if (amount <= 0) break;
            if (Mat.is(s, item)) {
                // Example: taking 10 from stacks of 6 and 64 empties the first, takes 4 from the
                // second, then stops.
                int t = Math.min(amount, s.getCount());
                s.shrink(t);
                amount -= t;
            }
        }
    }

    /** Matches a cost key against a stack: vanilla id, or a "#namespace:tag" item tag. */
    private static boolean matches(ItemStack s, String key) {
        // Empty slots never match, so an AIR key from itemOf cannot count empty slots.
        if (s.isEmpty()) return false;
        // A tag key is tested directly against the stack's tags, so any item in the tag matches,
        // not only the first one itemOf would pick.
        if (key.startsWith("#")) {
            return s.is(TagKey.create(Registries.ITEM,
                    ResourceLocation.parse(key.substring(1))));
        }
        return Mat.is(s, itemOf(key));
    }

    /** Counts items matching a cost key (item id or tag) across the inventory. */
    static int countKey(Player p, String key) {
        // Scans only the main inventory list; armor and offhand slots are not counted.
        int n = 0;
        for (ItemStack s : p.getInventory().items)
            if (matches(s, key)) n += s.getCount();
        return n;
    }

    /**
     * Consumes items matching a cost key. Each consumed item's crafting remainder is given back,
     * or dropped if the inventory is full.
     */
    private static void takeKey(Player p, String key, int amount) {
        for (ItemStack s : p.getInventory().items) {
            if (amount <= 0) break;
            if (!matches(s, key)) continue;
            int t = Math.min(amount, s.getCount());
            // remainder from ONE item (stacks are homogeneous), times what we consume from it
            net.minecraft.world.item.ItemStack rem = s.getCraftingRemainingItem();
            s.shrink(t);
            amount -= t;
            if (!rem.isEmpty()) {
                // Example: consuming 3 honey bottles from one stack gives back 3 glass bottles.
                rem.setCount(rem.getCount() * t);
                // If the remainder cannot be added, it is dropped at the player instead of being
                // lost.
                if (!p.getInventory().add(rem)) {
                    p.drop(rem, false);
                }
            }
        }
    }

    /**
     * Crafts one recipe of the given kind. The recipe is resolved server-side by id; the client
     * can only choose WHICH known recipe to make.
     */
    static void craft(ServerPlayer sp, int kind, String id) {
        // A missing entry means no bench was recorded for this player, which fails the check
        // below.
        BlockPos bench = OPEN.get(sp.getUUID());
        // Access is checked again on every request, not only when the bench was opened.
        if (bench != null && !WorkstationBridge.allow(sp, bench)) return;
        // 64 is a squared distance, so the player must be within 8 blocks of the bench centre. The
        // block must also still be a BenchBlock, so a removed bench stops crafting.
        if (bench == null || sp.distanceToSqr(bench.getX() + 0.5, bench.getY() + 0.5, bench.getZ() + 0.5) > 64
                || !(sp.level().getBlockState(bench).getBlock() instanceof BenchBlock)) {
            sp.displayClientMessage(Component.literal("§cПодойдите к верстаку."), true);
            return;
        }
        // Kind 2 is repair; it ignores id, works on the held gun and skips the factory restriction
        // below.
        if (kind == 2) { repair(sp); return; }
        // At a factory bench only kind 7 continues; every other kind returns without a message.
        if (sp.level().getBlockState(bench).getBlock() instanceof FactoryBenchBlock
                && kind != 7) {
            return; // the factory bench only takes bench recipes
        }
        java.util.Map<String, Integer> cost;
        ItemStack result;
        // Taz.GUN to Taz.ATT resolve through Taz; a null from find ends the request silently.
        if (kind == Taz.GUN || kind == Taz.AMMO || kind == Taz.ATT) {
            Taz.Entry te = Taz.find(kind, id);
            if (te == null) return;
            cost = te.cost();
            result = Taz.make(te, sp.level().registryAccess());
            if (result.isEmpty()) {
                sp.displayClientMessage(Component.literal("§cTaCZ не знает такой предмет: " + id), true);
                return;
            }
        } else if (kind == 7) {
            BenchRecipes.Recipe fr = BenchRecipes.BY_ID.get(id);
            if (fr == null) return;
            boolean atFactory = sp.level().getBlockState(bench).getBlock()
                    instanceof FactoryBenchBlock;
            // The factory bench makes only tabs 20-24; other benches refuse tabs 20-22.
            if (atFactory ? fr.tab() < 20 || fr.tab() > 24 : fr.tab() >= 20 && fr.tab() <= 22) {
                sp.displayClientMessage(Component.literal(
                        atFactory ? "§cЭто делают на верстаке снаряжения."
                                  : "§cРакеты, НАР, бомбы и модули делают на Заводе."), true);
                return;
            }
            // Country-locked recipes are only for that country; "*" may make everything.
            String myC = Countries.of(sp);
            // An empty country means unrestricted. A locked recipe is refused to players of other
            // countries but allowed for a player whose country is "*".
            if (!fr.country().isEmpty() && !myC.equals("*") && !myC.equals(fr.country())) {
                sp.displayClientMessage(Component.literal(
                        "§cНедоступно для вашей страны."), true);
                return;
            }
            net.minecraft.world.item.Item fi = itemOf(id);
            if (fi == Items.AIR) {
                sp.displayClientMessage(Component.literal("§cПредмет не найден: " + id), true);
                return;
            }
            cost = fr.cost();
            // The recipe's yield becomes the stack size of the result.
            result = new ItemStack(fi, fr.yield());
        } else if (kind == 6) {
            // Linear search over the ammo list; the first entry with this id wins.
            Roster.Ammo am = Roster.AMMO.stream().filter(a -> a.id().equals(id)).findFirst().orElse(null);
            if (am == null) return;
            cost = am.cost();
            result = new ItemStack(Reg.ammoItem(am.id()), am.yield());
        } else if (kind == 0) {
            Roster.Gun g = Roster.GUN_BY_ID.get(id);
            if (g == null) return;
            cost = g.cost();
            result = new ItemStack(Reg.GUNS.get(id).get());
        } else if (kind == 1) {
            Roster.Att a = Roster.ATT_BY_ID.get(id);
            if (a == null) return;
            cost = a.cost();
            result = new ItemStack(Reg.PARTS.get(id).get());
        } else return;

        // Same all-or-nothing check as repair: nothing is consumed unless every key is fully
        // covered.
        for (var e : cost.entrySet()) {
            if (countKey(sp, e.getKey()) < e.getValue()) {
                sp.displayClientMessage(Component.literal("§cНе хватает материалов."), true); return;
            }
        }
        for (var e : cost.entrySet()) takeKey(sp, e.getKey(), e.getValue());
        // The copy is taken before add, because add moves items out of result and leaves it shrunk
        // or empty; the copy keeps the name for the message.
        ItemStack shown = result.copy();
        sp.getInventory().add(result);
        // whatever did not fit into the inventory is dropped
        if (!result.isEmpty()) {
            sp.drop(result, false);
        }
        sp.displayClientMessage(Component.literal("§aСоздано: ").append(shown.getHoverName()), true);
        sp.containerMenu.broadcastChanges();
    }

    /**
     * Records a bench position for the player without the access check or catalog packet of
     * useWithoutItem. Later craft calls still verify distance and block type at that position.
     */
    static void open(ServerPlayer sp, BlockPos worker) {
        OPEN.put(sp.getUUID(), worker.immutable());
    }

    /**
     * After removal, craft requests from this player fail until a bench position is recorded
     * again.
     */
    static void forget(UUID uuid) {
        OPEN.remove(uuid);
    }
}
