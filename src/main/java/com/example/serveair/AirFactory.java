/*
 * On the server, using this block first passes a workstation permission check. It then records the
 * block position per player in OPEN and sends that player a packet with their country to open the
 * build window. craft takes a recipe id and re-checks permission, distance and block type against
 * the recorded position. It then checks the country and every material cost, and only after that
 * removes materials and gives the item. itemOf, count and take resolve cost ids and count or
 * remove items in the main inventory.
 */
package com.example.serveair;

import com.example.servearms.Mat;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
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
 * Авиазавод: ПКМ открывает окно сборки техники; собрать её могут
 * только граждане страны-производителя.
 */
public class AirFactory extends Block {
    /** Последний открытый игроком авиазавод — для проверки расстояния при сборке. */
    private static final java.util.Map<java.util.UUID, BlockPos> OPEN = new java.util.HashMap<>();

    public AirFactory(Properties props) {
        super(props);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                                Player player, BlockHitResult hit) {
        // On the client the method returns SUCCESS and leaves every check to the server.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp) {
            // A refused player gets CONSUME without the window, and no position is recorded for
            // them.
            if (!com.example.servearms.WorkstationBridge.allow(sp, pos)) return InteractionResult.CONSUME;
            // immutable() stores a position that the caller's object cannot change later. Each
            // open replaces the player's previous entry.
            OPEN.put(sp.getUUID(), pos.immutable());
            PacketDistributor.sendToPlayer(sp, new Net.OpenFactory(Countries.of(sp)));
        }
        return InteractionResult.CONSUME;
    }

    /**
     * A bare id such as "iron_ingot" resolves to minecraft:iron_ingot if that exists, else to
     * servearms:<id>. An id in neither namespace resolves to the registry default, air, which
     * count treats as none available.
     */
    static Item itemOf(String id) {
        // сначала minecraft:*, иначе — наш неймспейс (servearms:*).
        net.minecraft.resources.ResourceLocation rl = net.minecraft.resources.ResourceLocation.withDefaultNamespace(id);
        if (!net.minecraft.core.registries.BuiltInRegistries.ITEM.containsKey(rl))
            rl = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("servearms", id);
        return net.minecraft.core.registries.BuiltInRegistries.ITEM.get(rl);
    }

    /** Считает предмет в основном инвентаре и хотбаре игрока. */
    static int count(Player p, Item item) {
        // Air is never counted, so a cost that resolved to air can never be met.
        if (item == Items.AIR) return 0;
        int n = 0;
        // Only the inventory items list is scanned, so armour and offhand slots are ignored.
        for (ItemStack s : p.getInventory().items) if (Mat.is(s, item)) n += s.getCount();
        return n;
    }

    /** Забирает {@code amt} штук предмета из основного инвентаря и хотбара. */
    static void take(Player p, Item item, int amt) {
        // Takes from stacks in inventory order until amt is met. If fewer exist, it removes what
        // it finds without error, so callers must check count first.
        for (ItemStack s : p.getInventory().items) {
            if (amt <= 0) return;
            if (!Mat.is(s, item)) continue;
            int d = Math.min(amt, s.getCount());
            s.shrink(d);
            amt -= d;
        }
    }

    /** Крафт по id рецепта (кнопка в GUI). Проверка доступа страны + материалов + блока рядом. */
    static void craft(ServerPlayer p, String recipeId) {
        // The position comes from the player's last use of a factory. A player who never opened
        // one gets the move-closer message.
        BlockPos at = OPEN.get(p.getUUID());
        if (at != null && !com.example.servearms.WorkstationBridge.allow(p, at)) return;
        // 64 is 8 squared. Measured from the block centre, 8 blocks passes (64 is not > 64) and 9
        // blocks fails (81). The block must still be an AirFactory, so a broken or replaced
        // factory stops crafting.
        if (at == null || p.distanceToSqr(at.getX() + .5, at.getY() + .5, at.getZ() + .5) > 64
                || !(p.level().getBlockState(at).getBlock() instanceof AirFactory)) {
            p.displayClientMessage(net.minecraft.network.chat.Component.literal("\u00a7c\u041f\u043e\u0434\u043e\u0439\u0434\u0438\u0442\u0435 \u043a \u0430\u0432\u0438\u0430\u0437\u0430\u0432\u043e\u0434\u0443."), true);
            return;
        }
        // Unknown recipe ids are ignored without a message.
        Spec.Craft r = Spec.BY_ID.get(recipeId);
        if (r == null) return;
        String country = Countries.of(p);
        // A country of "*" passes for any recipe; any other value must equal the recipe's country.
        if (!country.equals("*") && !country.equals(r.country())) {
            p.displayClientMessage(net.minecraft.network.chat.Component.literal(
                    "\u00a7c\u042d\u0442\u0430 \u0442\u0435\u0445\u043d\u0438\u043a\u0430 \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430 \u0442\u043e\u043b\u044c\u043a\u043e \u0433\u0440\u0430\u0436\u0434\u0430\u043d\u0430\u043c: " + Countries.name(r.country())), true);
            return;
        }
        // Проверка ВСЕХ материалов и только потом списание — иначе частичный крафт.
        for (java.util.Map.Entry<String, Integer> c : r.cost().entrySet()) {
            if (count(p, itemOf(c.getKey())) < c.getValue()) {
                p.displayClientMessage(net.minecraft.network.chat.Component.literal("\u00a7c\u041d\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442 \u043c\u0430\u0442\u0435\u0440\u0438\u0430\u043b\u043e\u0432."), true);
                return;
            }
        }
        // Runs only after every cost passed the count check above, so each take is covered by an
        // amount just counted.
        for (java.util.Map.Entry<String, Integer> c : r.cost().entrySet())
            take(p, itemOf(c.getKey()), c.getValue());
        net.minecraft.world.item.ItemStack out = new net.minecraft.world.item.ItemStack(
                Reg.CRAFT_ITEMS.get(recipeId).get());
        net.minecraft.network.chat.Component name = out.getHoverName(); // taken before add, which may leave out empty
        // The inventory may take only part of the stack; whatever it cannot place is dropped at
        // the player.
        if (!p.getInventory().add(out)) p.drop(out, false);
        p.displayClientMessage(net.minecraft.network.chat.Component.literal("\u00a7a\u0421\u043e\u0431\u0440\u0430\u043d\u043e: ")
                .append(name), true);
        // Sends the changed inventory slots to the client at once.
        p.containerMenu.broadcastChanges();
    }
}
