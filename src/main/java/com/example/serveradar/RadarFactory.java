/*
 * Holds the static catalog of air-defence entries for the outfitting bench tab, plus a block that
 * only points players to that bench. The static block fills ENTRIES once, at class load. It adds
 * four fixed entries with hand-written costs, then one entry per unit in TSpec.LIST, described by
 * its kind, range and missile count. itemOf, count and take let other code resolve a material id,
 * then check or deduct that material from a player's main inventory. Both craft and a right click
 * on the block only send the same notice.
 */
package com.example.serveradar;

import com.example.servearms.Mat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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

/**
 * Блок-фабрика техники ПВО: сама сборка идёт на верстаке снаряжения (вкладка «ПВО»),
 * здесь — список записей этой вкладки с описанием и стоимостью.
 */
public class RadarFactory extends Block {
    /**
     * Entries stay in insertion order: the four fixed ones first, then the TSpec units in LIST
     * order. An empty country marks an entry that is not tied to a country.
     */
    static final List<Entry> ENTRIES = new ArrayList<>();
    static {
        // LinkedHashMap: порядок материалов в стоимости сохраняется
        Map<String, Integer> screen = new LinkedHashMap<>();
        screen.put("iron_ingot", 6); screen.put("glass", 4); screen.put("redstone", 6); screen.put("copper_ingot", 4);
        ENTRIES.add(new Entry("radar_screen", "",
                "Экран радара: соседние на одной стене сливаются, +50 м радиуса за блок", screen));
        Map<String, Integer> station = new LinkedHashMap<>();
        station.put("iron_ingot", 40); station.put("aluminum_ingot", 12); station.put("copper_ingot", 20);
        station.put("redstone", 30); station.put("glass", 8); station.put("diamond", 2);
        ENTRIES.add(new Entry("radar_station", "",
                "Радар-станция (модель по вашей стране): радиус 220–260 м, даёт дальность экранам в 40 м и целям ПВО", station));
        Map<String, Integer> console = new LinkedHashMap<>();
        console.put("iron_ingot", 8); console.put("glass", 2); console.put("redstone", 10); console.put("copper_ingot", 4);
        ENTRIES.add(new Entry("aa_console", "",
                "Пульт оператора ПВО: назначает цели установкам (огонь автоматический)", console));
        Map<String, Integer> post = new LinkedHashMap<>();
        post.put("iron_ingot", 24); post.put("aluminum_ingot", 6); post.put("copper_ingot", 12);
        post.put("redstone", 24); post.put("glass", 4); post.put("diamond", 1);
        ENTRIES.add(new Entry("aa_post", "",
                "Пункт ПВО страны: привязывается к вашей стране, прикрывает зону 250 м, раздаёт цели установкам и поднимает тревогу всей стране", post));
        // The missile count is appended only when positive, so a kind with range 300 and 0
        // missiles reads as its name followed by " · дальность 300 м".
        for (TSpec.Unit u : TSpec.LIST)
            ENTRIES.add(new Entry(u.id(), u.country(),
                    u.kind().ru + " · дальность " + u.kind().range + " м"
                            + (u.kind().missiles > 0 ? " · ракет " + u.kind().missiles : ""),
                    u.cost()));
    }

    /** Запись вкладки: id предмета, страна (пусто — не привязана к стране) и описание. */
    public record Entry(String id, String country, String info, Map<String, Integer> cost) {
        /**
         * Always resolves under the serveradar namespace, unlike itemOf, which is used for
         * materials.
         */
        public Item item() { return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("serveradar", id)); }
    }

    public RadarFactory(BlockBehaviour.Properties p) { super(p); }

    @Override protected InteractionResult useWithoutItem(BlockState s, Level lvl, BlockPos pos,
                                                         Player player, BlockHitResult hit) {
        // On the client this returns SUCCESS without a message. On the server the notice goes to
        // the action bar (the true flag) and the result is CONSUME.
        if (lvl.isClientSide) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp)
            sp.displayClientMessage(Component.literal(MOVED), true);
        return InteractionResult.CONSUME;
    }

    private static final String MOVED =
            "§eТехника ПВО собирается на верстаке снаряжения, вкладка «ПВО».";

    static Item itemOf(String id) {
        // The default namespace is tried first, and servearms is used only when that key is
        // absent, so a vanilla id wins over a servearms item with the same path.
        var rl = net.minecraft.resources.ResourceLocation.withDefaultNamespace(id);
        if (!BuiltInRegistries.ITEM.containsKey(rl))
            rl = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("servearms", id);
        return BuiltInRegistries.ITEM.get(rl);
    }

    /** Сколько предметов этого типа (по Mat.is) у игрока. */
    static int count(net.minecraft.world.entity.player.Player p, Item it) {
        // An AIR lookup short-circuits to zero before any slot is scanned.
        if (it == Items.AIR) return 0;
        int n = 0;
        for (ItemStack s : p.getInventory().items) if (Mat.is(s, it)) n += s.getCount();
        return n;
    }

    /** Списывает до qty предметов этого типа из инвентаря. */
    static void take(net.minecraft.world.entity.player.Player p, Item it, int qty) {
        // Walks the slots in order and shrinks each matching stack by as much as is still needed.
        // For example, qty 10 over stacks of 6 and 8 empties the first and leaves 4 in the second.
        // If the player holds fewer, every matching item is removed and the remaining qty is
        // dropped without notice, so callers should check count first.
        for (ItemStack s : p.getInventory().items) {
            if (qty <= 0) return;
            if (Mat.is(s, it)) { int d = Math.min(qty, s.getCount()); s.shrink(d); qty -= d; }
        }
    }

    /** Сборка перенесена на верстак снаряжения: игрок получает только подсказку. */
    static void craft(ServerPlayer sp, String typeId) {
        // typeId is not used; the call only repeats the block's notice.
        sp.displayClientMessage(Component.literal(MOVED), true);
    }
}
