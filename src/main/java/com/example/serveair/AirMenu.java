/*
 * Container menu for an aircraft, made of a 16-slot arms container, a 27-slot hold and the player
 * inventory. The server builds it from the aircraft's containers. The client builds it from an
 * entity id and craft index read from the buffer, with blank containers that slot sync fills. Slot
 * positions and screen height come from the spec's station count, flare slots and gun capacity.
 * Weapon slots refuse changes unless the aircraft is parked.
 */
package com.example.serveair;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Меню борта: слоты вооружения (станции, ловушки, пушка), трюм и инвентарь игрока.
 * Вместимость слотов вооружения задаёт Loadout.cap.
 */
public class AirMenu extends AbstractContainerMenu {
    /**
     * Hold size, also enforced on the hold container by checkContainerSize.
     */
    static final int HOLD = 27;
    static final int PER_ROW = 9;
    /** Кнопка «упаковать борт». */
    static final int BTN_PACK = 0;

    final Container hold;        // трюм, 27 слотов
    final Container arms;        // станции, ловушки (12–14), пушка (15)
    final AircraftEntity craft;  // борт; null, если не найден
    final Spec.Craft spec;

    /**
     * Menu slot ranges: [0, armsEnd) is weapons, [armsEnd, holdEnd) is hold, and [holdEnd, end) is
     * the main inventory then the hotbar. quickMoveStack routes items by these ranges.
     */
    final int armsEnd;   // конец слотов подвесок в menu
    final int holdEnd;   // конец трюма
    /**
     * Vertical pixel offsets computed in the constructor; height is the total screen height for
     * this layout.
     */
    final int stRows, yStations, yLower, yHold, yInv, height;

    public AirMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        // Reads the entity id first and the craft index second; whatever writes the buffer must
        // use the same order.
        this(id, inv, buf.readVarInt(), buf.readVarInt());
    }

    private AirMenu(int id, Inventory inv, int ent, int craftIndex) {
        // The client uses blank containers of the server's sizes. craft is null if the entity is
        // not found in the client level.
        this(id, inv, new SimpleContainer(HOLD), new SimpleContainer(Loadout.SIZE),
                inv.player.level().getEntity(ent) instanceof AircraftEntity a ? a : null, Spec.of(craftIndex));
    }

    /** Серверное меню для заданного борта. */
    public AirMenu(int id, Inventory inv, Container hold, Container arms, AircraftEntity craft) {
        // craft must be non-null here, because its spec is read from it.
        this(id, inv, hold, arms, craft, craft.craft());
    }

    private AirMenu(int id, Inventory inv, Container hold, Container arms,
                    AircraftEntity craft, Spec.Craft spec) {
        super(Reg.AIR_MENU.get(), id);
        this.hold = hold;
        this.arms = arms;
        this.craft = craft;
        this.spec = spec;
        // A hold under 27 slots or an arms container under 16 throws here, before any slot is
        // added.
        checkContainerSize(hold, HOLD);
        checkContainerSize(arms, Loadout.SIZE);
        hold.startOpen(inv.player);
        arms.startOpen(inv.player);
        int ns = spec.stations().size();
        // Rows are ceil(ns / 9), with at least one. For 10 stations, (10 + 8) / 9 = 2, which gives
        // yLower 36 + 36 + 13 = 85, yHold 116, yInv 183 and height 266.
        stRows = Math.max(1, (ns + PER_ROW - 1) / PER_ROW);
        int x = 8, off = 13;
        yStations = 36;
        yLower = yStations + stRows * 18 + off;     // ряд ловушек и пушки
        yHold = yLower + 18 + off;                  // 3 ряда трюма
        yInv = yHold + 3 * 18 + off;                // 3 ряда инвентаря
        height = yInv + 3 * 18 + 4 + 18 + 7;

        // Station slots use arms indices from 0, so they stay clear of the flare slots at 12 only
        // with at most 12 stations.
        for (int i = 0; i < ns; i++)                // ряды станций по 9
            addSlot(new ArmSlot(arms, i, x + (i % PER_ROW) * 18, yStations + (i / PER_ROW) * 18));
        // Flare slots start at arms index 12, and the gun uses index 15 at x + 144, which is the
        // ninth column.
        for (int i = 0; i < spec.flareSlots(); i++)
            addSlot(new ArmSlot(arms, Loadout.FL_BASE + i, x + i * 18, yLower));
        if (spec.gunCap() > 0) addSlot(new ArmSlot(arms, Loadout.GUN, x + 144, yLower));
        armsEnd = slots.size();

        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                addSlot(new Slot(hold, c + r * 9, x + c * 18, yHold + r * 18));
        holdEnd = slots.size();

        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                addSlot(new Slot(inv, c + r * 9 + 9, x + c * 18, yInv + r * 18));
        for (int c = 0; c < 9; c++)
            addSlot(new Slot(inv, c, x + c * 18, yInv + 3 * 18 + 4));
    }

    /** Слоты вооружения заблокированы, пока борт не стоит на стоянке. */
    boolean armsLocked() {
        // A null craft never locks, so a client menu without its entity leaves the weapon slots
        // open locally.
        return craft != null && !craft.parked();
    }

    final class ArmSlot extends Slot {
        ArmSlot(Container c, int idx, int x, int y) {
            super(c, idx, x, y);
        }

        int index() {
            return getContainerSlot();
        }

        @Override
        public boolean mayPlace(ItemStack s) {
            return !armsLocked() && Loadout.cap(spec, getContainerSlot(), s) > 0;
        }

        @Override
        public boolean mayPickup(Player p) {
            return !armsLocked();
        }

        /** Вместимость слота по Loadout.cap, не меньше 1. */
        @Override
        public int getMaxStackSize(ItemStack s) {
            // At least 1 is reported even when cap is 0 or less, so the limit is never zero;
            // mayPlace still refuses such items.
            return Math.max(1, Loadout.cap(spec, getContainerSlot(), s));
        }

        @Override
        public int getMaxStackSize() {
            // The item-free overload returns 64; the item-aware overload above sets the real
            // limit.
            return 64;
        }
    }

    /** Шифт: из вооружения и трюма → в инвентарь; из инвентаря → в вооружение, остаток в трюм. */
    @Override
    public ItemStack quickMoveStack(Player p, int index) {
        Slot s = index >= 0 && index < slots.size() ? slots.get(index) : null;
        // The mayPickup check keeps locked weapon slots from being shift-clicked out.
        if (s == null || !s.hasItem() || !s.mayPickup(p)) return ItemStack.EMPTY;
        ItemStack st = s.getItem();
        ItemStack out = st.copy();
        int end = slots.size();
        // The reverse fill starts from the last slot, so items go to the hotbar before the main
        // rows.
        if (index < holdEnd) {
            // Из вооружения и трюма — в инвентарь игрока.
            if (!moveItemStackTo(st, holdEnd, end, true)) return ItemStack.EMPTY;
        } else {
            // Из инвентаря: сначала в слоты вооружения (если не заблокированы), остаток — в трюм.
            boolean moved = false;
            // Weapon slots come first through moveToArms, which respects cap, and anything left
            // goes to the hold. moved records whether either step took something.
            if (!armsLocked() && armsEnd > 0) moved = moveToArms(st);
            if (!st.isEmpty() && moveItemStackTo(st, armsEnd, holdEnd, false)) moved = true;
            if (!moved) return ItemStack.EMPTY;
        }
        if (st.isEmpty()) s.setByPlayer(ItemStack.EMPTY); else s.setChanged();
        // An unchanged count returns EMPTY to signal that nothing moved. Otherwise out, the stack
        // as it was before the move, is returned.
        if (st.getCount() == out.getCount()) return ItemStack.EMPTY;
        s.onTake(p, st);
        return out;
    }

    /** Раскладка в слоты вооружения: сначала докладываем в такие же стеки до {@code cap}
     *  слота, затем в пустые слоты. {@code moveItemStackTo} вместимость слота не учитывает. */
    private boolean moveToArms(ItemStack st) {
        // Pass 0 tops up matching stacks to cap, and pass 1 fills empty slots that accept the
        // item. Example with cap 4, one slot holding 3 and st of 6: pass 0 adds 1 (st 5), and pass
        // 1 puts 4 in the next empty slot and the last 1 in another.
        boolean any = false;
        for (int pass = 0; pass < 2 && !st.isEmpty(); pass++) {
            for (int i = 0; i < armsEnd && !st.isEmpty(); i++) {
                Slot sl = slots.get(i);
                ItemStack cur = sl.getItem();
                int cap = Loadout.cap(spec, sl.getContainerSlot(), st);
                // A slot with no capacity for this item is skipped in both passes.
                if (cap <= 0) continue;
                if (pass == 0 && !cur.isEmpty() && ItemStack.isSameItemSameComponents(cur, st)
                        && cur.getCount() < cap) {
                    int n = Math.min(st.getCount(), cap - cur.getCount());
                    cur.grow(n);
                    st.shrink(n);
                    sl.setChanged();
                    any = true;
                } else if (pass == 1 && cur.isEmpty() && sl.mayPlace(st)) {
                    // split removes the moved amount from st, so the loop conditions see only what
                    // is left.
                    sl.setByPlayer(st.split(Math.min(st.getCount(), cap)));
                    sl.setChanged();
                    any = true;
                }
            }
        }
        return any;
    }

    @Override
    public boolean clickMenuButton(Player p, int id) {
        // Acts only on the server and only with a known aircraft; returning true marks the click
        // as handled.
        if (id == BTN_PACK && p instanceof ServerPlayer sp && craft != null) {
            craft.pack(sp);
            return true;
        }
        return false;
    }

    @Override
    public boolean stillValid(Player p) {
        if (craft == null) return hold.stillValid(p); // без борта — по контейнеру трюма
        // Stays valid while the aircraft exists and the player either rides it or is within 10
        // blocks (100 is 10 squared).
        return craft.isAlive() && !craft.isRemoved()
                && (p.getVehicle() == craft || p.distanceToSqr(craft) < 100);
    }

    @Override
    public void removed(Player p) {
        // Closes both containers, pairing the startOpen calls made in the constructor.
        super.removed(p);
        hold.stopOpen(p);
        arms.stopOpen(p);
    }
}
