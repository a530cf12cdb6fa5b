/*
 * Stores a per-player radio slot as one boolean in the player's persistent data and mirrors it to
 * that player's client with SlotState packets. click swaps a radio between the menu cursor and the
 * slot after a 150 ms per-player debounce. setFilled writes the flag directly. The login, respawn
 * and dimension-change handlers resend the state so the client view follows the server. Clone
 * carries the flag onto the new player entity unless a death with gear loss wipes it, and logout
 * drops the debounce entry.
 */
package com.example.serveradio;

import com.example.serveadmin.AdminSettings;
import com.example.serveadmin.AntiCheat;
import com.dralevio.tnnet.codec.TnCodec;
import com.dralevio.tnnet.codec.TnCodecs;

import io.netty.buffer.ByteBuf;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Отдельный слот рации у игрока. Хранится флагом servearms_radio_slot в persistent data игрока,
 *  состояние рассылается клиенту пакетом SlotState. */
@EventBusSubscriber(modid = "servearms", bus = EventBusSubscriber.Bus.GAME)
public final class RadioSlot {
    /**
     * An absent key reads as false, so a player who never used the slot counts as empty.
     */
    static final String KEY = "servearms_radio_slot";

    /** Защита от двойного клика: не чаще раза в 150 мс с игрока. */
    private static final Map<UUID, Long> LAST = new ConcurrentHashMap<>();

    private RadioSlot() {}

    public static boolean filled(ServerPlayer sp) { return sp.getPersistentData().getBoolean(KEY); }

    /**
     * Writes the flag and pushes it to the client at once; code that changes the flag elsewhere,
     * as clone does, relies on a later sync.
     */
    public static void setFilled(ServerPlayer sp, boolean v) {
        sp.getPersistentData().putBoolean(KEY, v);
        sync(sp);
    }

    static void sync(ServerPlayer sp) {
        PacketDistributor.sendToPlayer(sp, new SlotState(filled(sp)));
    }

    /** Обмен курсор ↔ слот: пустой курсор при заполненном слоте забирает рацию, рация на курсоре
     *  при пустом слоте кладётся в слот. Любое другое состояние ничего не меняет. */
    static void click(ServerPlayer sp) {
        long now = System.currentTimeMillis();
        Long prev = LAST.get(sp.getUUID());
        // Example: clicks at 1000 ms and 1100 ms are 100 ms apart, so the second returns; a click
        // at 1200 ms passes. The timestamp is stored before the enabled and gate checks, so
        // rejected clicks still restart the window.
        if (prev != null && now - prev < 150) return;
        LAST.put(sp.getUUID(), now);
        if (!RadioConfig.enabled() || !AntiCheat.gate(sp, "radio", 2)) return;
        var menu = sp.containerMenu;
        ItemStack carried = menu.getCarried();
        boolean has = filled(sp);
        // Only two cases act: an empty slot with a radio on the cursor, or a filled slot with an
        // empty cursor. Anything else returns without sending packets.
        if (!has || !carried.isEmpty()) {
            if (!has && carried.is(RadioReg.RADIO.get())) {
                menu.setCarried(ItemStack.EMPTY);
                sp.getPersistentData().putBoolean(KEY, true);
            } else return;
        } else {
            // Taking the radio back creates a fresh single radio stack, because only a boolean is
            // stored for the slot.
            menu.setCarried(new ItemStack(RadioReg.RADIO.get()));
            sp.getPersistentData().putBoolean(KEY, false);
        }
        menu.sendAllDataToRemote();
        sync(sp);
    }

    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) sync(sp);
    }

    @SubscribeEvent public static void respawn(PlayerEvent.PlayerRespawnEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) sync(sp);
    }

    @SubscribeEvent public static void dim(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) sync(sp);
    }

    @SubscribeEvent public static void out(PlayerEvent.PlayerLoggedOutEvent e) { LAST.remove(e.getEntity().getUUID()); }

    /** При смерти без keepInventory и с включённым gear.drop флаг стирается; иначе он переносится
     *  со старого игрока на нового. */
    @SubscribeEvent public static void clone(PlayerEvent.Clone e) {
        // Non-death clones, and an original that is not a ServerPlayer, copy the flag only when it
        // is true; a false flag leaves the new player's data untouched.
        if (!e.isWasDeath() || !(e.getOriginal() instanceof ServerPlayer old)) {
            if (e.getOriginal().getPersistentData().getBoolean(KEY))
                e.getEntity().getPersistentData().putBoolean(KEY, true);
            return;
        }
        // Gear counts as lost only when keepInventory is off and the admin flag gear.drop, which
        // defaults to true, is on. Example: keepInventory off with no gear.drop setting removes
        // the key.
        boolean coreTakesGear = !old.serverLevel().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)
                && AdminSettings.flag("gear.drop", true);
        if (coreTakesGear) e.getEntity().getPersistentData().remove(KEY);
        else if (e.getOriginal().getPersistentData().getBoolean(KEY))
            e.getEntity().getPersistentData().putBoolean(KEY, true);
    }

    /** Клиент → сервер: клик по слоту рации. */
    public record SlotClick() implements CustomPacketPayload {
        public static final Type<SlotClick> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("servearms", "radio_slot_click"));
        /**
         * The click carries no data: the writer writes nothing and the reader always builds a new
         * SlotClick.
         */
        public static final StreamCodec<ByteBuf, SlotClick> CODEC =
                TnCodecs.channel(
                        TYPE.id().toString(), 1 << 20,
                        TnCodec.of((w, m) -> {}, r -> new SlotClick()),
                        new SlotClick()).stream();
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Сервер → клиент: заполнен ли слот рации. */
    public record SlotState(boolean filled) implements CustomPacketPayload {
        public static final Type<SlotState> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("servearms", "radio_slot_state"));
        /**
         * Writes and reads only the filled boolean, in the same order on both sides.
         */
        public static final StreamCodec<ByteBuf, SlotState> CODEC =
                TnCodecs.channel(
                        TYPE.id().toString(), 1 << 20,
                        TnCodec.of((w, m) -> w.bool(m.filled()), r -> new SlotState(r.bool())),
                        new SlotState(false)).stream();
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
