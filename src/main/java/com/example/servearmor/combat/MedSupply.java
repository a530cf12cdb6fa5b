/*
 * MedSupply finds, counts and removes med items across three sources: the main inventory, the
 * offhand and a med bag worn in the backpack gear slot. A Loc returned by find() or best() records
 * where one item was seen. still() rechecks that spot before consume() removes one unit, because
 * the player may have moved the item in between. The bag's contents live in the backpack stack's
 * container component, so they are read into a fixed 54-slot list and written back after a change.
 * The TACZ helpers at the end return false whenever that mod is absent or its call fails.
 */
package com.example.servearmor.combat;

import com.example.servearmor.gear.Gear;
import com.example.servearmor.gear.GearSlot;
import com.example.servearmor.gear.MedBagItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.neoforged.fml.ModList;

/**
 * Источники медицины игрока: инвентарь, левая рука и «Медсумка» в слоте рюкзака.
 * Поиск идёт сначала по инвентарю и левой руке, потом по сумке; в креативе не расходуется.
 */
public final class MedSupply {
    private MedSupply() {}

    /** Локация препарата: слот инвентаря игрока (≥0, SLOT_OFFHAND = оффхенд) либо слот в сумке. */
    public record Loc(MedItem.Kind kind, int slot, int bag) {}

    /** Надета ли «Медсумка» в слот рюкзака. */
    public static boolean hasBag(Player p) {
        return Gear
                .get(p, GearSlot.BACKPACK)
                .getItem() instanceof MedBagItem;
    }

    /** Множитель скорости при надетой медсумке, в пределах 0.2–1.0. */
    public static double speedMul(Player p) {
        if (!hasBag(p)) return 1.0;
        // The bag speed factor comes from the med.bagSpeed key with 0.7 as the fallback, and it is
        // clamped, so 1.5 becomes 1.0 and 0.1 becomes 0.2.
        double v = Ballistics.ovr("med.bagSpeed", 0.7);
        return Math.max(0.2, Math.min(1.0, v));
    }

    /** Содержимое рюкзака как 54 слота. */
    private static List<ItemStack> bagItems(
            Player p) {
        ItemStack gs = Gear
                .get(p, GearSlot.BACKPACK);
        // An empty backpack slot gives an empty list, so bag lookups find nothing and bag indexes
        // fail the range check in still().
        if (gs.isEmpty() || !(gs.getItem() instanceof MedBagItem)) return List.of();
        ItemContainerContents c =
                gs.getOrDefault(DataComponents.CONTAINER,
                        ItemContainerContents.EMPTY);
        NonNullList<ItemStack> all =
                NonNullList.withSize(54, ItemStack.EMPTY);
        // Unfilled slots stay ItemStack.EMPTY, so the list is always 54 long when a med bag
        // is present.
        c.copyInto(all);
        return all;
    }

    /** Сколько препаратов этого типа: инвентарь, левая рука и сумка. */
    public static int count(Player p,
                            MedItem.Kind kind) {
        int n = 0;
        // The main inventory list does not include the offhand, which is added separately below,
        // so no stack is counted twice.
        for (ItemStack s : p.getInventory().items)
            if (s.getItem() instanceof MedItem m && m.kind == kind)
                n += s.getCount();
        ItemStack off = p.getOffhandItem();
        if (off.getItem() instanceof MedItem m && m.kind == kind)
            n += off.getCount();
        // The bag is counted through bagItems, which yields nothing unless the backpack item is a MedBagItem.
        for (ItemStack s : bagItems(p))
            if (s.getItem() instanceof MedItem m && m.kind == kind)
                n += s.getCount();
        return n;
    }

    /** Локация одного препарата данного типа — сначала инвентарь и левая рука, потом сумка. */
    public static Loc find(Player p,
                           MedItem.Kind kind) {
        var inv = p.getInventory();
        for (int i = 0; i < inv.items.size(); i++) {
            var s = inv.items.get(i);
            if (s.getItem() instanceof MedItem m && m.kind == kind)
                return new Loc(kind, i, -1);
        }
        var off = p.getOffhandItem();
        if (off.getItem() instanceof MedItem m && m.kind == kind)
            return new Loc(kind, Inventory.SLOT_OFFHAND, -1);
        List<ItemStack> bag = bagItems(p);
        for (int i = 0; i < bag.size(); i++) {
            var s = bag.get(i);
            if (s.getItem() instanceof MedItem m && m.kind == kind)
                return new Loc(kind, -1, i);
        }
        return null;
    }

    /** Первая найденная локация по порядку переданных видов. */
    public static Loc best(Player p,
                           MedItem.Kind... priority) {
        // Kinds are tried in argument order. A later kind is returned only when no stack of any
        // earlier kind exists in any source.
        for (var kind : priority) {
            Loc l = find(p, kind);
            if (l != null) return l;
        }
        return null;
    }

    /** Всё ещё там? (бросили/съели вручную). */
    public static boolean still(Player p, Loc l) {
        // Only the item kind is checked at the slot, not the count, so a swapped stack of the same
        // kind still passes.
        if (l == null) return false;
        if (l.slot() >= 0) {
            ItemStack s = l.slot() == Inventory.SLOT_OFFHAND
                    ? p.getOffhandItem() : p.getInventory().getItem(l.slot());
            return s.getItem() instanceof MedItem m && m.kind == l.kind();
        }
        List<ItemStack> bag = bagItems(p);
        // The range check keeps a stale bag index from going out of bounds when the bag was
        // removed or replaced.
        return l.bag() < bag.size() && bag.get(l.bag()).getItem()
                instanceof MedItem m && m.kind == l.kind();
    }

    /** Списать один препарат из того слота/слота сумки, что использован (в креативе — нет). */
    public static void consume(ServerPlayer p, Loc l) {
        // Creative players lose nothing, and a location that no longer holds the kind is skipped
        // quietly instead of shrinking some other item.
        if (p.getAbilities().instabuild || !still(p, l)) return;
        if (l.slot() >= 0) {
            ItemStack s = l.slot() == Inventory.SLOT_OFFHAND
                    ? p.getOffhandItem() : p.getInventory().getItem(l.slot());
            // Inventory and offhand stacks are shrunk in place.
            s.shrink(1);
            return;
        }
        // сумка: снять с копии контейнера и записать обратно без хвостовых пустых слотов
        ItemStack gs = Gear
                .get(p, GearSlot.BACKPACK);
        ItemContainerContents c =
                gs.getOrDefault(DataComponents.CONTAINER,
                        ItemContainerContents.EMPTY);
        NonNullList<ItemStack> all =
                NonNullList.withSize(54, ItemStack.EMPTY);
        c.copyInto(all);
        all.get(l.bag()).shrink(1);
        List<ItemStack> list = new ArrayList<>();
        for (ItemStack s : all) list.add(s.copy());
        while (!list.isEmpty() && list.get(list.size() - 1).isEmpty()) list.remove(list.size() - 1);
        gs.set(DataComponents.CONTAINER,
                ItemContainerContents.fromItems(list));
        // Gear.touch is called only after a bag write, never after an inventory or offhand change.
        Gear.touch(p);
    }

    // ---- TACZ (классы TACZ трогаются только при загруженном моде) ----

    /** Пистолет ли это из TACZ. */
    public static boolean isPistol(ItemStack s) {
        if (s.isEmpty() || !ModList.get().isLoaded("tacz")) return false;
        // Catching Throwable also covers class loading errors from the integration, and any
        // failure counts as not a pistol.
        try { return TaczBallistics.isPistol(s); }
        catch (Throwable t) { return false; }
    }

    /** Оружие ли это из TACZ. */
    public static boolean isGun(ItemStack s) {
        if (s.isEmpty() || !ModList.get().isLoaded("tacz")) return false;
        try { return TaczBallistics.isGun(s); }
        catch (Throwable t) { return false; }
    }
}
