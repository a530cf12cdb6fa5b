/*
 * Keeps five non-radio gear slots per player in a server-side cache, backed by a list tag in the
 * player's persistent data; the radio slot is only a flag held by RadioSlot. Network handlers
 * (click, quick, openPack) and GearItem change slots through set, which saves the list and calls
 * push. push snapshots every slot, records a hash, applies a movement-speed penalty and syncs the
 * player and everyone tracking them. A tick handler re-pushes every five ticks when the snapshot
 * hash differs, and login, respawn and dimension change clear the hash to force that. On death the
 * gear becomes drops or goes into a grave block, and Clone copies or clears the saved tag for the
 * new player entity.
 */
package com.example.servearmor.gear;

import com.example.serveadmin.AdminSettings;
import com.example.serveadmin.AntiCheat;
import com.example.servearmor.CarrierItem;
import com.example.servearmor.PlateItem;
import com.example.servearmor.Plates;
import com.example.servearmor.Reg;
import com.example.serveradio.RadioReg;
import com.example.serveradio.RadioSlot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Хранение экипировки в persistentData игрока (рация – отдельно, в RadioSlot).
 * Дроп при смерти, перенос при клоне, сохранение при записи игрока и выходе.
 */
@EventBusSubscriber(modid = "servearmor")
public final class Gear {

    private Gear() {}

    /**
     * Persistent-data key under which the list tag of saved stacks is stored.
     */
    private static final String KEY = "servearmor_gear";
    /**
     * One array entry per GearSlot except RADIO, indexed by ordinal, so the five other slots must
     * have ordinals 0 to 4.
     */
    private static final int N = 5;
    /**
     * Live slot arrays, loaded lazily by arr and dropped on logout; set writes into them in place.
     */
    private static final Map<UUID, ItemStack[]> CACHE = new ConcurrentHashMap<>();
    /**
     * Hash of the last pushed snapshot; a missing entry makes the next checked tick push again.
     */
    private static final Map<UUID, Integer> HASH = new ConcurrentHashMap<>();
    /**
     * Time in milliseconds of the last accepted click or quick move, shared by both handlers.
     */
    private static final Map<UUID, Long> LAST = new ConcurrentHashMap<>();
    /**
     * Fixed id of the speed modifier, so each applyWeight call replaces it instead of stacking
     * another.
     */
    private static final ResourceLocation MV =
            ResourceLocation.fromNamespaceAndPath("servearmor", "gear_weight");

    // ---- доступ ----
    public static ItemStack get(Player p, GearSlot slot) {
        // Clients read the synced view by entity id, because CACHE only exists on the server.
        if (p.level().isClientSide) return GearView.get(p.getId(), slot);
        if (!(p instanceof ServerPlayer sp)) return ItemStack.EMPTY;
        // The radio has no stored stack: a filled flag becomes a fresh default radio item, so no
        // components are kept.
        if (slot == GearSlot.RADIO)
            return RadioSlot.filled(sp) ? new ItemStack(RadioReg.RADIO.get()) : ItemStack.EMPTY;
        // May load the array from persistent data on first access.
        return arr(sp)[slot.ordinal()];
    }

    /** Поставить предмет в слот (null/пусто очищает, неподходящий предмет игнорируется). Сохраняет и рассылает. */
    public static void set(ServerPlayer sp, GearSlot slot, ItemStack st) {
        // Null is treated as empty, so it clears the slot.
        if (st == null) st = ItemStack.EMPTY;
        // A rejected item returns before any save or push, so nothing changes and nothing is sent.
        if (!st.isEmpty() && !accepts(slot, st)) return;
        if (slot == GearSlot.RADIO) {
            RadioSlot.setFilled(sp, !st.isEmpty());
        } else {
            // The old stack is overwritten and not returned, so callers copy it beforehand.
            arr(sp)[slot.ordinal()] = st;
            save(sp);
        }
        // push also runs for the radio, so weight and sync update even though save is skipped
        // there.
        push(sp);
    }

    public static boolean accepts(GearSlot slot, ItemStack st) {
        // Empty or null is never accepted, so this cannot be used to test whether a slot may be
        // cleared.
        if (st == null || st.isEmpty()) return false;
        return switch (slot) {
            case VEST -> st.getItem() instanceof CarrierItem;
            case RADIO -> st.is(RadioReg.RADIO.get());
            // Other slots need a GearItem whose own slot field matches, e.g. a BELT item is
            // refused for RIG.
            default -> st.getItem() instanceof GearItem gi && gi.slot == slot;
        };
    }

    public static String label(GearSlot s) {
        // Switch over the enum has no default, so a new GearSlot constant will not compile until
        // it has a label.
        return switch (s) {
            case VEST -> "Бронежилет";
            case RADIO -> "Рация";
            case RIG -> "Разгрузка";
            case BELT -> "Ремень";
            case BACKPACK -> "Рюкзак";
            case FACE -> "Лицо";
        };
    }

    // ---- сетевые вызовы ----

    /** Клик по слоту экипировки: ПКМ – вставить/вынуть пластину жилета, ЛКМ – обмен с курсором. Со стороны сервера. */
    static void click(ServerPlayer sp, int ord, boolean rightClick) {
        GearSlot[] vals = GearSlot.values();
        // An ordinal from the packet outside the enum range is ignored.
        if (ord < 0 || ord >= vals.length) return;
        long now = System.currentTimeMillis();
        Long lastAt = LAST.get(sp.getUUID());
        // Requests within 150 ms of the last accepted one are dropped: last at 1000 and now 1120
        // is refused, now 1150 passes.
        if (lastAt != null && now - lastAt < 150) return; // антиспам кликов
        // The timestamp is stored before the AntiCheat gate, so even a gated-out request restarts
        // the window.
        LAST.put(sp.getUUID(), now);
        if (!AntiCheat.gate(sp, "gear", 2)) return;
        GearSlot slot = vals[ord];
        AbstractContainerMenu menu = sp.containerMenu;
        ItemStack cursor = menu.getCarried();
        // This is the live array stack (or a new radio), which is why it is copied before reaching
        // the cursor.
        ItemStack worn = get(sp, slot);
        if (rightClick) {
            // ПКМ: пластина на курсоре ↔ пластина в жилете
            if (slot != GearSlot.VEST || worn.isEmpty() || !(worn.getItem() instanceof CarrierItem)) return;
            // Edits go to a copy so the change reaches the slot through set, which saves and
            // pushes.
            ItemStack c = worn.copy();
            // Inserting takes one plate from the cursor and carries its damage value into the
            // vest.
            if (cursor.getItem() instanceof PlateItem plate && !Plates.has(c)) {
                Plates.set(c, plate.level, cursor.getDamageValue());
                cursor.shrink(1);
            } else if (cursor.isEmpty() && Plates.has(c)) {
                int lv = Plates.level(c);
                ItemStack plate = new ItemStack(lv >= 4 ? Reg.PLATE_IV.get()
                        : lv == 3 ? Reg.PLATE_III.get() : Reg.PLATE_II.get());
                // Damage is capped at one below Plates.maxDur(lv): with a maximum of 200 and
                // stored damage 250 the plate gets 199.
                plate.setDamageValue(Math.min(Plates.maxDur(lv) - 1, Plates.damage(c)));
                Plates.clear(c);
                menu.setCarried(plate);
            } else return;
            set(sp, slot, c);
            // Resends the whole menu so the client's cursor matches the server.
            menu.sendAllDataToRemote();
            return;
        }
        // ЛКМ: курсор ↔ слот экипировки
        if (cursor.isEmpty()) {
            if (worn.isEmpty()) return;
            // The cursor receives a copy before set replaces the array entry with empty.
            menu.setCarried(worn.copy());
            set(sp, slot, ItemStack.EMPTY);
        } else {
            // Only a single item can be swapped in; a stack of two is refused rather than split.
            if (cursor.getCount() != 1 || !accepts(slot, cursor)) return;
            ItemStack old = worn.copy();
            set(sp, slot, cursor.copy());
            // The previous item, possibly empty, goes to the cursor after the new one is in place.
            menu.setCarried(old);
        }
        menu.sendAllDataToRemote();
    }

    /** Сохранить и разослать текущее состояние экипировки. */
    public static void touch(ServerPlayer sp) {
        // save writes only an array that is already loaded; push also reapplies the weight
        // modifier.
        save(sp);
        push(sp);
    }

    /** Открыть меню надетого рюкзака. */
    static void openPack(ServerPlayer sp) {
        // Dead players and gated requests cannot open the pack.
        if (!AntiCheat.gate(sp, "gear", 2) || !sp.isAlive()) return;
        ItemStack pack = get(sp, GearSlot.BACKPACK);
        // Only a worn GearItem with a positive slot count opens a menu; anything else is ignored
        // silently.
        if (!(pack.getItem() instanceof GearItem gi) || gi.slots <= 0) return;
        // The menu receives the worn stack itself, not a copy, together with its capacity.
        sp.openMenu(new SimpleMenuProvider((id, inv, pl) -> new PackMenu(id, inv, sp, pack, gi.slots),
                Component.literal("\u200bpack\u200b").append(pack.getHoverName())));
    }

    /** Быстрый перенос: slotId < 0 – снять в инвентарь, иначе надеть предмет из слота инвентаря (пластину – в жилет). */
    static void quick(ServerPlayer sp, int slotId, int ord) {
        GearSlot[] vals = GearSlot.values();
        if (ord < 0 || ord >= vals.length || !sp.isAlive()) return;
        long now = System.currentTimeMillis();
        Long lastAt = LAST.get(sp.getUUID());
        // Same 150 ms throttle as click and the same LAST entry, so a click and a quick move
        // throttle each other.
        if (lastAt != null && now - lastAt < 150) return;
        LAST.put(sp.getUUID(), now);
        if (!AntiCheat.gate(sp, "gear", 2)) return;
        GearSlot slot = vals[ord];
        AbstractContainerMenu menu = sp.containerMenu;
        if (slotId < 0) { // снять → в инвентарь
            ItemStack worn = get(sp, slot);
            if (worn.isEmpty()) return;
            // For the radio a fresh radio item is handed out, since no stack is stored.
            ItemStack give = slot == GearSlot.RADIO ? new ItemStack(RadioReg.RADIO.get()) : worn.copy();
            // If the inventory refuses the item or leaves a remainder, the slot keeps its item and
            // nothing is cleared.
            if (!sp.getInventory().add(give) || !give.isEmpty()) return; // инвентарь переполнен – не теряем
            set(sp, slot, ItemStack.EMPTY);
            menu.sendAllDataToRemote();
            return;
        }
        // The slot index from the packet is bounds-checked against the open menu.
        if (slotId >= menu.slots.size()) return;
        Slot src = menu.slots.get(slotId);
        // The source must belong to the player's own inventory and hold an item.
        if (src.container != sp.getInventory() || !src.hasItem()) return; // только из инвентаря игрока
        ItemStack st = src.getItem();
        if (slot == GearSlot.VEST && st.getItem() instanceof PlateItem plate) {
            ItemStack vest = get(sp, slot);
            // A plate goes in only when a carrier is worn and it has no plate yet.
            if (vest.isEmpty() || !(vest.getItem() instanceof CarrierItem) || Plates.has(vest)) return;
            ItemStack c = vest.copy();
            Plates.set(c, plate.level, st.getDamageValue());
            // Shrinks the inventory stack directly; setChanged below marks the slot.
            st.shrink(1);
            set(sp, slot, c);
        } else if (slot == GearSlot.RADIO) {
            // Refused when a radio is already fitted, so a second radio is not consumed.
            if (!accepts(slot, st) || filledRadio(sp)) return;
            st.shrink(1);
            set(sp, slot, new ItemStack(RadioReg.RADIO.get()));
        } else {
            // Only single items swap; the previously worn item goes back into the source slot in
            // exchange.
            if (!accepts(slot, st) || st.getCount() != 1) return;
            ItemStack old = get(sp, slot).copy();
            set(sp, slot, st.copy());
            src.set(old);
        }
        // Marks the source slot changed for all three branches before the menu resync.
        src.setChanged();
        menu.sendAllDataToRemote();
    }

    private static boolean filledRadio(ServerPlayer sp) {
        return RadioSlot.filled(sp);
    }

    // ---- NBT ----
    private static ItemStack[] arr(ServerPlayer sp) {
        // First access per UUID loads from persistent data; later calls return the same array
        // until logout removes it.
        return CACHE.computeIfAbsent(sp.getUUID(), u -> load(sp));
    }

    private static ItemStack[] load(ServerPlayer sp) {
        ItemStack[] out = new ItemStack[N];
        // getList yields an empty list when the key is missing or holds another type, so a new
        // player starts with all slots empty.
        ListTag tag = sp.getPersistentData().getList(KEY, Tag.TAG_COMPOUND);
        for (int i = 0; i < N; i++) {
            ItemStack st = ItemStack.EMPTY;
            // A shorter list leaves the remaining slots empty, e.g. three entries fill slots 0 to
            // 2 only.
            if (i < tag.size()) {
                CompoundTag c = tag.getCompound(i);
                // An empty compound means an empty slot, which is what saveOptional writes for an
                // empty stack.
                if (!c.isEmpty()) st = ItemStack.parseOptional(sp.registryAccess(), c);
            }
            out[i] = st;
        }
        return out;
    }

    private static void save(ServerPlayer sp) {
        // Nothing is written if the array was never loaded, so the stored tag stays as it is.
        ItemStack[] a = CACHE.get(sp.getUUID());
        if (a == null) return;
        ListTag tag = new ListTag();
        // All five entries are written, empties included, keeping list positions aligned with
        // ordinals.
        for (ItemStack st : a) tag.add(st.saveOptional(sp.registryAccess()));
        sp.getPersistentData().put(KEY, tag);
    }

    // ---- рассылка ----
    private static List<ItemStack> snapshot(ServerPlayer sp) {
        // Copies detach the packet and the hash input from the live stacks.
        List<ItemStack> l = new ArrayList<>();
        // Includes RADIO, so the list has one entry per GearSlot in ordinal order.
        for (GearSlot s : GearSlot.values()) l.add(get(sp, s).copy());
        return l;
    }

    private static int hash(List<ItemStack> l) {
        int h = 1;
        for (ItemStack st : l)
            h = 31 * h + (st.isEmpty() ? 0 : Objects.hash(st.getItem(), st.getComponents()));
        return h;
    }

    private static void push(ServerPlayer sp) {
        List<ItemStack> l = snapshot(sp);
        // The hash is stored before sending, so the next tick sees no change unless the gear moves
        // again.
        HASH.put(sp.getUUID(), hash(l));
        applyWeight(sp, l);
        // Keyed by the entity id that GearView.get is queried with on the client.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(sp, new GearNet.GearSync(sp.getId(), l));
    }

    private static boolean weightOn() {
        // Any failure while reading the setting counts as enabled.
        try { return AdminSettings.flag("gear.weight", true); } catch (Throwable ignore) { return true; }
    }

    private static void applyWeight(ServerPlayer sp, List<ItemStack> l) {
        AttributeInstance a = sp.getAttribute(Attributes.MOVEMENT_SPEED);
        if (a == null) return;
        double w = 0;
        for (ItemStack st : l) {
            // A GearItem adds its own weight; a carrier adds by class: 3 or more gives 0.035, 2
            // gives 0.02, anything else 0.01.
            if (st.getItem() instanceof GearItem gi) w += gi.weight;
            else if (st.getItem() instanceof CarrierItem gi)
                w += gi.cls() >= 3 ? 0.035 : gi.cls() == 2 ? 0.02 : 0.01; // вес жилета по классу
        }
        // With no weight or the setting off, the modifier is removed instead of being set to zero.
        if (w <= 0 || !weightOn()) {
            a.removeModifier(MV);
            return;
        }
        // Capped at 0.3 and applied as a multiplied total: a class-3 carrier plus a 0.1 backpack
        // gives −0.135, so speed is multiplied by 0.865.
        a.addOrUpdateTransientModifier(new AttributeModifier(MV, -Math.min(0.3, w),
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post e) {
        // Checks only on the server and only every fifth tick.
        if (!(e.getEntity() instanceof ServerPlayer sp) || sp.tickCount % 5 != 0) return;
        Integer h = HASH.get(sp.getUUID());
        // Pushes when no hash is recorded or the snapshot changed, which catches changes made
        // without set, such as the radio flag changing elsewhere.
        if (h == null || h != hash(snapshot(sp))) push(sp);
    }

    @SubscribeEvent
    public static void track(PlayerEvent.StartTracking e) {
        // When w starts tracking sp, only w receives sp's current gear and HASH is left as is.
        if (e.getTarget() instanceof ServerPlayer sp && e.getEntity() instanceof ServerPlayer w)
            PacketDistributor.sendToPlayer(w, new GearNet.GearSync(sp.getId(), snapshot(sp)));
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        // Clearing the hash makes the next checked tick push, restoring the client view and the
        // speed modifier.
        if (e.getEntity() instanceof ServerPlayer sp) HASH.remove(sp.getUUID());
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent e) {
        // Same forced resync after respawn.
        if (e.getEntity() instanceof ServerPlayer sp) HASH.remove(sp.getUUID());
    }

    @SubscribeEvent
    public static void dim(PlayerEvent.PlayerChangedDimensionEvent e) {
        // Same forced resync after a dimension change.
        if (e.getEntity() instanceof ServerPlayer sp) HASH.remove(sp.getUUID());
    }

    @SubscribeEvent
    public static void saveFile(PlayerEvent.SaveToFile e) {
        // Copies the cached array into persistent data before the player file is written.
        if (e.getEntity() instanceof ServerPlayer sp) save(sp);
    }

    @SubscribeEvent
    public static void out(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) {
            // Saves before dropping the cache so edits are not lost; all three per-UUID maps are
            // cleared.
            save(sp);
            CACHE.remove(sp.getUUID());
            HASH.remove(sp.getUUID());
            LAST.remove(sp.getUUID());
        }
    }

    // ---- дроп при смерти ----
    private static boolean keepInv(ServerPlayer sp) {
        return sp.serverLevel().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY);
    }

    /**
     * Lowest priority so other listeners run first; canceled events and keepInventory leave the
     * gear untouched.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void drops(LivingDropsEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer sp) || e.isCanceled() || keepInv(sp)) return;
        List<ItemStack> loot = new ArrayList<>();
        // A failure reading the setting means gear is dropped.
        boolean drop; try { drop = AdminSettings.flag("gear.drop", true); } catch (Throwable ig) { drop = true; }
        if (drop) {
            // Every entry is set to empty in place, so the cache and the saved tag both match the
            // dead player.
            ItemStack[] a = arr(sp);
            for (int i = 0; i < N; i++) {
                if (!a[i].isEmpty()) loot.add(a[i]);
                a[i] = ItemStack.EMPTY;
            }
            if (RadioSlot.filled(sp)) {
                loot.add(new ItemStack(RadioReg.RADIO.get()));
                // The radio flag is cleared and replaced by a radio item in the loot.
                RadioSlot.setFilled(sp, false);
            }
            save(sp);
            // Clearing the hash forces a resync of the now empty gear.
            HASH.remove(sp.getUUID());
        }
        // Могила: вещи складываются в блок, не влезшее падает на землю.
        boolean grave; try { grave = AdminSettings.flag("grave.on", false); } catch (Throwable ig) { grave = false; }
        ServerLevel lvl = sp.serverLevel();
        if (grave) {
            // When no spot is found, everything falls through to plain drops.
            BlockPos pos = graveSpot(lvl, sp.blockPosition());
            if (pos != null) {
                // Flag 3 notifies neighbours and sends the change to clients.
                lvl.setBlock(pos, GearReg.GRAVE.get().defaultBlockState(), 3);
                if (lvl.getBlockEntity(pos) instanceof GraveBE gbe) {
                    // The defaults stay if reading the overrides throws; both are passed with the
                    // current game time to init.
                    int unlock = 120, expire = 1800;
                    try { unlock = AdminSettings.ovrI("grave.unlock", 120);
                          expire = AdminSettings.ovrI("grave.expire", 1800); } catch (Throwable ig) {}
                    gbe.init(sp, lvl.getGameTime(), unlock, expire);
                    // Existing drop entities go in first as copies; an entity is removed from the
                    // drop list when its copy fits completely, else it keeps only the remainder.
                    var it = e.getDrops().iterator();
                    while (it.hasNext()) {
                        ItemEntity ie = it.next();
                        ItemStack rest = gbe.add(ie.getItem().copy());
                        if (rest.isEmpty()) it.remove(); // влезло → с земли убираем
                        else ie.setItem(rest);
                    }
                    List<ItemStack> rest2 = new ArrayList<>();
                    // Gear loot is added after the other drops; whatever does not fit stays as
                    // loot.
                    for (ItemStack st : loot) { ItemStack r = gbe.add(st); if (!r.isEmpty()) rest2.add(r); }
                    loot = rest2; // не влезло – на землю как обычно
                    gbe.setChanged();
                    sp.displayClientMessage(Component.literal("§eВаши вещи в могиле: "
                            + pos.getX() + " " + pos.getY() + " " + pos.getZ()), false);
                }
            }
        }
        for (ItemStack st : loot) {
            // Spawned half a block above the player with the default pickup delay and added to the
            // event's drop list.
            ItemEntity ent = new ItemEntity(lvl, sp.getX(), sp.getY() + 0.5, sp.getZ(), st);
            ent.setDefaultPickUpDelay();
            e.getDrops().add(ent);
        }
    }

    /** Свободная клетка с твёрдым полом в радиусе 1 от точки смерти; null – если такой нет. */
    private static BlockPos graveSpot(ServerLevel lvl, BlockPos c) {
        // Death points too close to the bottom or top build limit get no grave.
        if (c.getY() < lvl.getMinBuildHeight() + 1 || c.getY() > lvl.getMaxBuildHeight() - 2) return null;
        // Searches the same level, then one up, one down, two up; within each, dx and dz run from
        // −1 to 1 and the first match wins.
        for (int dy : new int[] {0, 1, -1, 2})
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++) {
                    BlockPos p = c.offset(dx, dy, dz);
                    // Skips unloaded cells and the lowest build layer, since the floor below must
                    // also lie in the world.
                    if (!lvl.isLoaded(p) || p.getY() <= lvl.getMinBuildHeight()) continue;
                    BlockState st = lvl.getBlockState(p);
                    // The cell must be air or replaceable, hold no fluid, and stand on a face that
                    // is sturdy upward.
                    if ((st.isAir() || st.canBeReplaced()) && st.getFluidState().isEmpty()
                            && lvl.getBlockState(p.below()).isFaceSturdy(lvl, p.below(), Direction.UP))
                        return p;
                }
        return null;
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone e) {
        // The original's cache is written into its data before that data is read below.
        if (e.getOriginal() instanceof ServerPlayer os) save(os);
        // After a death without keepInventory and with dropping enabled, the gear has already been
        // dropped, so the new entity starts without the key.
        boolean death = e.isWasDeath()
                && e.getOriginal() instanceof ServerPlayer os
                && !keepInv(os) && AdminSettings.flag("gear.drop", true);
        if (death) {
            e.getEntity().getPersistentData().remove(KEY);
            return;
        }
        // Otherwise the tag is copied so the two entities do not share one tag object.
        Tag t = e.getOriginal().getPersistentData().get(KEY);
        if (t != null) e.getEntity().getPersistentData().put(KEY, t.copy());
    }
}
