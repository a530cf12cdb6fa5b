/*
 * Defines the fixed 16-slot layout of an aircraft's weapons container and every rule about which
 * item may go where: slots 0–11 are pylons, 12–14 flare slots and 15 the gun's powder slot. A
 * given craft activates only as many of these as its Spec.Craft declares. Ammo maps catalogue ids
 * to items, and cap() is the single capacity rule shared by Box placement checks, insert and load.
 * The remaining helpers fill the box from defaults or requested counts, count and locate
 * ammunition and flares, and save and load the slots, sending anything that no longer fits to an
 * overflow list.
 */
package com.example.serveair;

import com.example.servecruise.CruiseMissileItem;
import com.example.servecruise.CruiseReg;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Боекомплект летательного аппарата в {@link SimpleContainer}: по ячейке на каждый пилон
 * (станцию), затем ячейки тепловых ловушек и ячейка пороха для пушки.
 */
final class Loadout {

    private Loadout() {}

    /**
     * The id strings are the same keys passed to a station's capOf and compared with its load().
     */
    enum Ammo {
        NAR("nar"), AAM("aam"), ATGM("atgm"), ARM("arm"), BOMB("bomb"), CRUISE("cruise");

        final String id;

        Ammo(String id) {
            this.id = id;
        }

        Item item() {
            return switch (this) {
                case NAR -> Reg.NAR_ITEM.get();
                // Resolved by name through AirFactory; callers treat Items.AIR as "no item", so
                // of() and fillDefault skip such entries.
                case AAM -> AirFactory.itemOf("ammo_aa_missile");
                case ATGM -> Reg.ATGM_ITEM.get();
                case ARM -> Reg.ARM_ITEM.get();
                case BOMB -> Reg.BOMB_ITEM.get();
                // первый тип крылатых ракет из каталога
                case CRUISE -> CruiseReg.MISSILE_ITEMS.get(0).get();
            };
        }

        String key() {
            return "serveair.ammo." + id;
        }

        static Ammo byId(String id) {
            for (var a : values())
                if (a.id.equals(id)) return a;
            // Unknown ids give null, which fillDefault treats as an empty pylon.
            return null;
        }

        /** Тип снаряда в стеке; {@code null} − это не боезапас. */
        static Ammo of(ItemStack s) {
            if (s.isEmpty()) return null;
            // Any cruise missile item counts as CRUISE, not only the first catalogue type that
            // item() returns, so this check comes before the loop.
            if (s.getItem() instanceof CruiseMissileItem) return CRUISE;
            for (var a : values()) {
                var it = a.item();
                // The AIR guard keeps an unresolved ammo item from matching anything.
                if (it != Items.AIR && s.is(it)) return a;
            }
            return null;
        }
    }

    static boolean isFlare(ItemStack s) {
        return !s.isEmpty() && s.is(Reg.FLARE_ITEM.get());
    }

    /** Порох для пушечной ячейки. */
    static boolean isPowder(ItemStack s) {
        return !s.isEmpty() && s.is(Items.GUNPOWDER);
    }

    /** Граница пилонов, начало и число ячеек ловушек, ячейка пушки и размер отсека. */
    static final int ST_MAX = 12, FL_BASE = 12, FL_MAX = 3, GUN = 15, SIZE = 16;

    /** Патронов на единицу пороха. */
    static final int ROUNDS_PER_POWDER = 100;

    static boolean isStation(Spec.Craft c, int slot) {
        // Only the first stations().size() pylon slots are active: four stations use slots 0..3
        // and leave 4..11 idle.
        return slot >= 0 && slot < c.stations().size();
    }

    static boolean isFlareSlot(Spec.Craft c, int slot) {
        // With flareSlots() of 2, only slots 12 and 13 accept flares.
        return slot >= FL_BASE && slot < FL_BASE + c.flareSlots();
    }

    static boolean isGunSlot(Spec.Craft c, int slot) {
        // The gun slot is active only for craft with a positive gun capacity.
        return slot == GUN && c.gunCap() > 0;
    }

    /** Слот используется этим аппаратом. */
    static boolean active(Spec.Craft c, int slot) {
        return isStation(c, slot) || isFlareSlot(c, slot) || isGunSlot(c, slot);
    }

    /** Вместимость слота под данный ТИП предмета (0 − предмет сюда не пускают). */
    static int cap(Spec.Craft c, int slot, ItemStack s) {
        // The capacity depends only on the slot and the item type, never on what the slot
        // currently holds.
        if (s.isEmpty()) return 0;
        int max = 0;
        if (isStation(c, slot)) {
            Ammo a = Ammo.of(s);
            // A pylon takes only recognised ammo, up to that station's own capacity for the ammo
            // id; unknown items get 0.
            max = a == null ? 0 : c.stations().get(slot).capOf(a.id);
        } else if (isFlareSlot(c, slot)) {
            max = isFlare(s) ? c.flareCap() : 0;
        } else if (isGunSlot(c, slot)) {
            max = isPowder(s) ? c.gunCap() : 0;
        }
        // Clipped to the stack limit: a station capacity of 100 for NAR with a 64-item stack gives
        // 64.
        return Math.min(max, s.getMaxStackSize());
    }

    static boolean supports(Spec.Craft c, Ammo a) {
        for (var s : c.stations()) if (s.capOf(a.id) > 0) return true;
        return false;
    }

    static int maxOf(Spec.Craft c, Ammo a) {
        int n = 0;
        // Sums the raw station capacities without cap()'s stack-size clipping, so the result can
        // exceed what the slots actually hold.
        for (var s : c.stations()) n += s.capOf(a.id);
        return n;
    }

    /**
     * Отсек боекомплекта: пилоны, ячейки ловушек и ячейка пушки.
     * Изменения передаются владельцу через {@code AircraftEntity.loadoutChanged}.
     */
    static final class Box extends SimpleContainer {
        private final AircraftEntity owner;

        Box(AircraftEntity owner) {
            super(SIZE);
            this.owner = owner;
        }

        @Override
        public boolean canPlaceItem(int i, ItemStack s) {
            // With no owner any item is accepted; otherwise only the item type is checked here,
            // not the amount.
            return owner == null || cap(owner.craft(), i, s) > 0;
        }

        @Override
        public boolean stillValid(Player p) {
            // A squared distance under 100 means the player is within 10 blocks.
            return owner == null || owner.isAlive() && p.distanceToSqr(owner) < 100;
        }

        @Override
        public void setChanged() {
            super.setChanged();
            // Every change reaches the owner after the base container's own bookkeeping.
            if (owner != null) owner.loadoutChanged();
        }
    }

    static int count(SimpleContainer box, Spec.Craft c, Ammo a) {
        int n = 0;
        for (int i = 0; i < c.stations().size(); i++)
            if (Ammo.of(box.getItem(i)) == a) n += box.getItem(i).getCount();
        return n;
    }

    static int flares(SimpleContainer box, Spec.Craft c) {
        int n = 0;
        for (int i = FL_BASE; i < FL_BASE + c.flareSlots(); i++)
            if (isFlare(box.getItem(i))) n += box.getItem(i).getCount();
        return n;
    }

    /** Следующий слот с указанным типом, считая от {@code after}, по кругу. */
    static int next(SimpleContainer box, Spec.Craft c, Ammo a, int after) {
        int n = c.stations().size();
        for (int k = 1; k <= n; k++) {
            // Round-robin from the slot after `after`: with four stations and after = 2 it checks
            // 3, 0, 1, 2; after = −1 starts at 0. With no stations the loop never runs, so
            // floorMod is never taken by zero.
            int i = Math.floorMod(after + k, n);
            if (Ammo.of(box.getItem(i)) == a) return i;
        }
        return -1;
    }

    static int nextFlare(SimpleContainer box, Spec.Craft c) {
        // Unlike next(), this always returns the lowest non-empty flare slot.
        for (int i = FL_BASE; i < FL_BASE + c.flareSlots(); i++)
            if (isFlare(box.getItem(i))) return i;
        return -1;
    }

    /**
     * Раскладывает {@code n} предметов прототипа в три прохода: сначала доливает совпадающие
     * стеки, затем пустые пилоны, назначенные под этот тип, затем любые пустые подходящие
     * ячейки. Возвращает число размещённых единиц.
     */
    static int insert(SimpleContainer box, Spec.Craft c, ItemStack proto, int n) {
        if (n <= 0 || proto.isEmpty()) return 0;
        Ammo a = Ammo.of(proto);
        int done = 0;
        // Example: stations 0 (load "nar", NAR cap 32) and 1 (load "aam", NAR cap 16), inserting
        // 40 NAR into an empty box. Pass 0 finds no stacks to top up, pass 1 puts 32 into slot 0,
        // and pass 2 puts 8 into slot 1, returning 40.
        for (int pass = 0; pass < 3 && done < n; pass++) {
            for (int i = 0; i < SIZE && done < n; i++) {
                int cap = cap(c, i, proto);
                if (cap <= 0) continue;
                ItemStack cur = box.getItem(i);
                // Pass 0 only tops up existing stacks of the same item with identical components.
                if (pass == 0 && (cur.isEmpty() || !ItemStack.isSameItemSameComponents(cur, proto)))
                    continue;
                if (pass > 0 && !cur.isEmpty()) continue;
                // Pass 1 reserves empty pylons for their default load type; flare and gun slots
                // are not stations and pass through.
                if (pass == 1 && isStation(c, i)
                        && (a == null || !a.id.equals(c.stations().get(i).load())))
                    continue;
                // If a slot already holds more than cap, room is negative, put is non-positive and
                // the slot is skipped.
                int room = cap - cur.getCount();
                int put = Math.min(n - done, room);
                if (put > 0) {
                    // The new stack copies the prototype's components; in pass 0 these already
                    // equal the existing stack's.
                    box.setItem(i, proto.copyWithCount(cur.getCount() + put));
                    done += put;
                }
            }
        }
        return done;
    }

    /**
     * Заряжает отсек по умолчанию из каталога: пилоны своим типом до капа, ячейки ловушек
     * полностью. Старое содержимое очищается.
     */
    static void fillDefault(SimpleContainer box, Spec.Craft c) {
        // Clearing first ensures slots without a default load end up empty.
        box.clearContent();
        for (int i = 0; i < c.stations().size(); i++) {
            var st = c.stations().get(i);
            Ammo a = st.load() == null ? null : Ammo.byId(st.load());
            if (a == null || a.item() == Items.AIR) continue;
            box.setItem(i, new ItemStack(a.item(),
                    Math.min(st.capOf(a.id), a.item().getDefaultMaxStackSize())));
        }
        for (int i = 0; i < c.flareSlots(); i++)
            box.setItem(FL_BASE + i, new ItemStack(Reg.FLARE_ITEM.get(), c.flareCap()));
    }

    /**
     * Очищает отсек и раскладывает заданные количества снарядов (НАР, В-В, ПТУР, бомбы,
     * противорадиолокационные) и ловушек. Всё, что не поместилось, уходит в {@code overflow}.
     */
    static void fromCounts(
            SimpleContainer box,
            Spec.Craft c,
            int nar,
            int aam,
            int atgm,
            int bomb,
            int arm,
            int flares,
            List<ItemStack> overflow) {
        box.clearContent();

        int[] want = {nar, aam, atgm, bomb, arm};
        // NAR is placed first and so gets first pick of shared pylons; later types may then
        // overflow. Cruise missiles are never placed by this method.
        Ammo[] order = {Ammo.NAR, Ammo.AAM, Ammo.ATGM, Ammo.BOMB, Ammo.ARM};
        for (int k = 0; k < order.length; k++)
            put(box, c, new ItemStack(order[k].item()), want[k], overflow);
        // Flares go last and can only land in flare slots, since cap() gives them 0 everywhere
        // else.
        put(box, c, new ItemStack(Reg.FLARE_ITEM.get()), flares, overflow);
    }

    private static void put(
            SimpleContainer box,
            Spec.Craft c,
            ItemStack proto,
            int n,
            List<ItemStack> overflow) {
        if (n <= 0 || proto.isEmpty()) return;
        // left is the number of units insert could not place.
        int left = n - insert(box, c, proto, n);
        // не поместившееся отдаётся стеками в overflow
        while (left > 0 && overflow != null) {
            // The remainder is split into full stacks: 150 left with a 64-item stack gives 64, 64
            // and 22. With a null overflow list the remainder is dropped.
            int m = Math.min(left, proto.getMaxStackSize());
            overflow.add(proto.copyWithCount(m));
            left -= m;
        }
    }

    /** Сохраняет все слоты отсека. */
    static CompoundTag save(SimpleContainer box, HolderLookup.Provider reg) {
        // All 16 slots are written, whether or not this craft uses them.
        var items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
        for (int i = 0; i < SIZE; i++) items.set(i, box.getItem(i));
        return ContainerHelper.saveAllItems(new CompoundTag(), items, reg);
    }

    /**
     * Загружает слоты отсека; то, что сверх вместимости слота для этого аппарата,
     * уходит в {@code overflow}.
     */
    static void load(
            SimpleContainer box,
            Spec.Craft c,
            CompoundTag t,
            HolderLookup.Provider reg,
            List<ItemStack> overflow) {
        var items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
        // Read into a scratch list first, so the box can be cleared and refilled under this
        // craft's capacities.
        ContainerHelper.loadAllItems(t, items, reg);
        box.clearContent();
        for (int i = 0; i < SIZE; i++) {
            ItemStack s = items.get(i);
            if (s.isEmpty()) continue;
            // Example: 20 saved flares with flareCap 10 keep 10 and send 10 to overflow; items in
            // slots this craft does not use get cap 0 and go entirely to overflow.
            int keep = Math.min(cap(c, i, s), s.getCount());
            if (keep > 0) box.setItem(i, s.copyWithCount(keep));
            if (s.getCount() > keep && overflow != null)
                overflow.add(s.copyWithCount(s.getCount() - keep));
        }
    }
}
