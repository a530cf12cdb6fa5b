/*
 * Runs the server side of the radio. It keeps per-player settings by UUID and validates settings
 * and phrases arriving from RadioNet. Phrases go out as RFeed packets to allies in range, to the
 * whole country on channel 12, or garbled to nearby enemies. For voice, PTT holds the pressed
 * talkers, and a tick handler rebuilds each talker's listener map that voiceCache exposes.
 */
package com.example.serveradio;

import com.example.serveadmin.AntiCheat;
import com.example.servearms.Countries;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Логика раций. Настройки: канал 1-12 (12 = командный, доступен только
 * командиру), громкость, отделение. На своём канале связь идёт внутри
 * страны в пределах дальности (канал 11 — только своё отделение); в
 * командном канале слышит вся страна без ограничения дальности. Враг на
 * том же канале вблизи слышит перехват искажённо. Без рации при себе
 * связи нет.
 */
@EventBusSubscriber(modid = "servearms", bus = EventBusSubscriber.Bus.GAME)
public final class RadioServer {
    private RadioServer() {}

    /** Быстрые реплики; id = индекс. */
    public static final String[] PHRASES = {
            "Вижу противника",
            "Нужна артиллерия",
            "Цель уничтожена",
            "Отступаем",
            "Принял",
            "Нужен ремонт / боезапас",
            "Дрон над целью",
            "Квадрат под огнём"
    };

    private static final Random RND = new Random();
    private static final char[] NOISE = {'#', '%', '*', '?', '&', '@'};

    /** Состояние рации игрока. */
    static final class St {
        /**
         * A never-configured player gets these defaults: on, channel 1, volume 70, squad 1.
         * Because last is 0, their first phrase is never held back by the cooldown.
         */
        boolean on = true; int ch = 1; int vol = 70; int squad = 1; long last = 0;
    }
    private static final Map<UUID, St> ST = new ConcurrentHashMap<>();

    private static St st(ServerPlayer p) {
        // This creates default state on first lookup, so every player checked as a listener gets
        // an entry even if they never sent RSet.
        return ST.computeIfAbsent(p.getUUID(), k -> new St());
    }

    @SubscribeEvent
    public static void out(PlayerEvent.PlayerLoggedOutEvent e) {
        // Removing both entries means a rejoining player starts from default settings with no held
        // talk key.
        ST.remove(e.getEntity().getUUID());
        PTT.remove(e.getEntity().getUUID());
    }

    /** PTT: кто сейчас зажал кнопку передачи. */
    private static final Set<UUID> PTT = ConcurrentHashMap.newKeySet();
    /** Кэш голосовых слушателей: говорящий -> (UUID -> искажён?). */
    private static final Map<UUID, Map<UUID, Boolean>> VCACHE = new ConcurrentHashMap<>();

    /** Слушатели голосовой передачи говорящего (UUID -> искажён?), или null. */
    public static Map<UUID, Boolean> voiceCache(UUID sender) {
        return VCACHE.get(sender);
    }

    /** Голос по рации: пересчёт слушателей раз в 5 тиков для говорящих. */
    @SubscribeEvent
    public static void vtick(ServerTickEvent.Post e) {
        // The handler runs only on every fifth server tick, and between runs voiceCache returns
        // the previous result.
        if (e.getServer().getTickCount() % 5 != 0) return;
        if (PTT.isEmpty()) { if (!VCACHE.isEmpty()) VCACHE.clear(); return; }
        VCACHE.keySet().removeIf(u -> !PTT.contains(u));
        for (UUID u : PTT) {
            ServerPlayer sp = e.getServer().getPlayerList().getPlayer(u);
            // A talker who is offline or can no longer transmit loses their cache entry. They stay
            // in PTT until they release the key or log out.
            if (sp == null || !transmitting(sp)) { VCACHE.remove(u); continue; }
            Map<UUID, Boolean> m = new HashMap<>();
            for (Map.Entry<ServerPlayer, Boolean> en : voiceListeners(sp).entrySet()) {
                m.put(en.getKey().getUUID(), en.getValue());
            }
            VCACHE.put(u, m);
        }
    }

    static void setPtt(ServerPlayer sp, boolean down) {
        if (down) PTT.add(sp.getUUID()); else PTT.remove(sp.getUUID());
    }

    /** Может ли игрок вещать: рации включены, PTT зажат, рация при себе и включена. */
    static boolean transmitting(ServerPlayer sp) {
        if (!RadioConfig.enabled() || !PTT.contains(sp.getUUID())) return false;
        St s = ST.get(sp.getUUID());
        // The fallback st() call creates default state, so an unconfigured player transmits on
        // channel 1.
        if (s == null) s = st(sp);
        if (!s.on || !hasRadio(sp)) return false;
        return s.ch != 12 || commander(sp); // комканал — только командиру
    }

    /** Кто слышит голос по рации: (слушатель -> искажён ли). Гроза и дождь
     *  сокращают дальность; комканал слышат все в стране без дальности. */
    static Map<ServerPlayer, Boolean> voiceListeners(ServerPlayer sp) {
        Map<ServerPlayer, Boolean> res = new LinkedHashMap<>();
        St me = st(sp);
        String myC = Countries.of(sp);
        double range = RadioConfig.range();
        // Thunder is checked before rain, so only the storm multiplier applies during a
        // thunderstorm. A range of 1500 becomes 750 there, not 600.
        if (sp.level().isThundering()) range *= RadioConfig.STORM;
        else if (sp.level().isRaining()) range *= RadioConfig.RAIN;
        double icept = RadioConfig.intercept();
        for (ServerPlayer o : sp.server.getPlayerList().getPlayers()) {
            if (o == sp) continue;
            St os = st(o);
            if (!os.on || !hasRadio(o)) continue;
            boolean same = Countries.of(o).equals(myC);
            // On channel 12, every same-country player with an active radio hears clearly,
            // whatever their own channel, level or distance.
            if (me.ch == 12) { if (same) res.put(o, false); continue; }
            if (os.ch != me.ch || o.level() != sp.level()) continue; // разные миры — глухо
            double d = o.distanceTo(sp);
            // Allies hear within the weather-adjusted range, but on channel 11 their squad must
            // also match. Enemies hear garbled within the intercept distance, which weather does
            // not shorten.
            if (same) { if (d <= range && !(me.ch == 11 && os.squad != me.squad)) res.put(o, false); }
            else if (d <= icept) res.put(o, true);
        }
        return res;
    }

    /** Рация в хотбаре, во второй руке или в слоте рации. */
    static boolean hasRadio(ServerPlayer p) {
        Inventory inv = p.getInventory();
        // Indices 0 to 8 of the main inventory list are the hotbar.
        for (int i = 0; i < 9; i++) {
            if (inv.items.get(i).is(RadioReg.RADIO.get())) return true;
        }
        for (ItemStack s : inv.offhand) {
            if (s.is(RadioReg.RADIO.get())) return true;
        }
        return RadioSlot.filled(p);
    }

    /** Командир: op (уровень 2) или правитель страны. */
    static boolean commander(ServerPlayer p) {
        if (p.createCommandSourceStack().hasPermission(2)) return true;
        try {
            // The ruler check is looked up by reflection on every call. If the class or method is
            // missing, or the call throws or returns null, the player is not a commander.
            Method m = Class.forName("com.example.serveconomy.Countries")
                    .getDeclaredMethod("isRuler", UUID.class);
            m.setAccessible(true);
            return (Boolean) m.invoke(null, p.getUUID());
        } catch (Throwable t) {
            return false;
        }
    }

    static void set(ServerPlayer sp, RadioNet.RSet p) {
        if (!AntiCheat.gate(sp, "radio", 0)) return;
        St s = st(sp);
        s.on = p.on();
        // Out-of-range values are clamped, not rejected: vol 150 becomes 100, squad 0 becomes 1,
        // and channel 15 becomes 12.
        s.vol = Math.max(0, Math.min(100, p.vol()));
        s.squad = Math.max(1, Math.min(9, p.squad()));
        int ch = Math.max(1, Math.min(12, p.ch()));
        // A non-commander asking for channel 12 is moved to channel 1. They also get a system feed
        // (kind 3) at their new volume.
        if (ch == 12 && !commander(sp)) {
            ch = 1; // не пускаем на командный канал — откат
            PacketDistributor.sendToPlayer(sp, new RadioNet.RFeed("Рация",
                    "Командный канал недоступен", "", 3, s.vol), new CustomPacketPayload[0]);
        }
        s.ch = ch;
    }

    /** Квадрат + номер 1-9 части в нём. */
    public static String label(double x, double z) {
        // The world is split into 500-block squares. For x=1200, z=-100, cx=2 gives column C, and
        // cz=-1 wraps to 999. Inside the square lx=200 and lz=400, so kx=1, kz=2 and the part is
        // 2*3+1+1=8, giving C999-8.
        int q = 500;
        int cx = Math.floorDiv((int) Math.floor(x), q);
        int cz = Math.floorDiv((int) Math.floor(z), q);
        // 702 equals the 26 one-letter names plus the 676 two-letter names, so n=30 gives AE and
        // n=701 gives ZZ.
        int n = Math.floorMod(cx, 702);
        String col = n < 26 ? String.valueOf((char) ('A' + n))
                : "" + (char) ('A' + n / 26 - 1) + (char) ('A' + n % 26);
        int lx = Math.floorMod((int) Math.floor(x), q);
        int lz = Math.floorMod((int) Math.floor(z), q);
        // Parts form a 3x3 grid numbered row by row along z, from 1 to 9.
        int kx = Math.min(2, lx * 3 / q);
        int kz = Math.min(2, lz * 3 / q);
        return col + Math.floorMod(cz, 1000) + "-" + (kz * 3 + kx + 1);
    }

    private static String garble(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            // Spaces always survive. Every other character becomes a random NOISE symbol with
            // probability GARBLE, roughly 40% of them.
            b.append(c != ' ' && RND.nextDouble() < RadioConfig.GARBLE
                    ? NOISE[RND.nextInt(NOISE.length)] : c);
        }
        return b.toString();
    }

    /** Отправка быстрой реплики в свой канал. */
    static void cmd(ServerPlayer sp, int phrase) {
        if (!AntiCheat.gate(sp, "radio", 1, phrase)) return;
        if (!RadioConfig.enabled() || phrase < 0 || phrase >= PHRASES.length) return;
        St me = st(sp);
        if (!me.on || !hasRadio(sp)) return;

        long now = System.currentTimeMillis();
        // For example, with last at 10000 ms a phrase at 11000 ms is dropped, because only 1000 of
        // the 1500 ms have passed.
        if (now - me.last < RadioConfig.COOLDOWN_MS) return;
        if (me.ch == 12 && !commander(sp)) return; // в командный может только командир
        // last changes only after every check passes, so a refused channel-12 attempt does not
        // start the cooldown.
        me.last = now;

        String text = PHRASES[phrase];
        String sq = label(sp.getX(), sp.getZ());
        String name = sp.getGameProfile().getName();
        String myC = Countries.of(sp);
        double range = RadioConfig.range();
        if (sp.level().isThundering()) range *= RadioConfig.STORM;
        else if (sp.level().isRaining()) range *= RadioConfig.RAIN;
        double icept = RadioConfig.intercept();

        for (ServerPlayer o : sp.server.getPlayerList().getPlayers()) {
            St os = st(o);
            if (!os.on || !hasRadio(o)) continue; // без рации не услышать
            boolean same = (o == sp) || Countries.of(o).equals(myC);

            // The sender and every country member with an active radio get a kind 2 feed, whatever
            // channel each of them is on.
            if (me.ch == 12) { // командный канал — страна слышит без дальности
                if (same) PacketDistributor.sendToPlayer(o,
                        new RadioNet.RFeed(name, text, sq, 2, os.vol), new CustomPacketPayload[0]);
                continue;
            }
            if (os.ch != me.ch && o != sp) continue;
            if (o.level() != sp.level()) { // другой мир — не слышно; себе — эхо
                if (o == sp) PacketDistributor.sendToPlayer(o,
                        new RadioNet.RFeed(name, text, sq, 0, os.vol), new CustomPacketPayload[0]);
                continue;
            }
            double d = o.distanceTo(sp);
            // Unlike voiceListeners, the sender gets an echo of their own phrase with no range or
            // squad check.
            if (same) {
                // своя страна слышит в пределах дальности
                boolean ok = (o == sp) || (d <= range
                        && !(me.ch == 11 && os.squad != me.squad)); // канал 11: только своё отделение
                if (ok) PacketDistributor.sendToPlayer(o,
                        new RadioNet.RFeed(name, text, sq, 0, os.vol), new CustomPacketPayload[0]);
            } else if (d <= icept) {
                // Enemies in intercept range get a kind 1 feed with the name and square masked and
                // the text garbled.
                PacketDistributor.sendToPlayer(o,
                        new RadioNet.RFeed("???", garble(text), "??", 1, os.vol), new CustomPacketPayload[0]);
            }
        }
    }
}
