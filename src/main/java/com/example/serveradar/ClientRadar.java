/*
 * Client-side cache of radar contacts, keyed by a long station key, plus one DynamicTexture per
 * screen key that RadarImage redraws from that cache. put fills DATA from Net.Contacts packets.
 * Screens call texture each frame, which creates or recreates the texture on a size change,
 * redraws it at most every 80 ms and returns its ResourceLocation. cleanup drops textures unused
 * for 8 s and data older than 60 s, and clearAll drops everything. The remaining static methods
 * route server messages to screens.
 */
package com.example.serveradar;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

/** Клиентские данные радаров + лениво-пересоздаваемые текстуры для отрисовки на мониторе. */
public final class ClientRadar {
    private ClientRadar() {}

    /**
     * timeMs is the system time when the packet arrived. It decides both freshness (4 s) and
     * eviction (60 s).
     */
    public static final class Data {
        final float radius;
        final List<Contact> list;
        final long timeMs;
        Data(float radius, List<Contact> list, long timeMs) { this.radius = radius; this.list = list; this.timeMs = timeMs; }
    }

    /**
     * lastDraw throttles redraws and lastUse decides eviction. Both are system milliseconds.
     */
    private static final class Tex {
        DynamicTexture tex;
        ResourceLocation loc;
        int w, h;
        float unit = 1f;   // масштаб отрисовки
        long lastDraw, lastUse;
    }

    private static final Map<Long, Data> DATA = new HashMap<>();
    private static final Map<Long, Tex> TEX = new HashMap<>();
    /**
     * Each new texture gets the next number, so a recreated texture never reuses the path of a
     * released one.
     */
    private static int seq;
    /** Назначенная цель; передаётся в отрисовку радара. */
    public static long designated = Long.MIN_VALUE;

    static void put(Net.Contacts msg) {
        DATA.put(msg.key(), new Data(msg.radius(), msg.list(), System.currentTimeMillis()));
    }

    /** Цели всех известных радаров: {x, z, класс (0/1/2), устарело (0/1)}. */
    public static java.util.List<double[]> mapContacts() {
        java.util.List<double[]> out = new java.util.ArrayList<>();
        long now = System.currentTimeMillis();
        for (java.util.Map.Entry<Long, Data> e : DATA.entrySet()) {
            // The map key is a packed BlockPos and contact dx/dz are offsets from it. Example: key
            // (100, 64, -50) with dx 12 and dz -3 gives (112, -53).
            BlockPos origin = BlockPos.of(e.getKey());
            boolean stale = now - e.getValue().timeMs > 4000;
            for (Contact c : e.getValue().list)
                out.add(new double[]{origin.getX() + c.dx(), origin.getZ() + c.dz(),
                        c.cls() == 1 ? 1 : (c.cls() == 2 ? 2 : 0), stale ? 1 : 0});
            // The cap is checked only after a station's whole list is added, so the result can
            // exceed 600 by up to one station's contacts.
            if (out.size() > 600) break;
        }
        return out;
    }

    public static Data data(long key) { return DATA.get(key); }

    public static float radiusOf(long key) { Data d = DATA.get(key); return d == null ? 0 : d.radius; }

    public static java.util.List<Contact> contacts(long key) {
        Data d = DATA.get(key);
        // An unknown key gives an empty immutable list rather than null.
        return d == null ? java.util.List.of() : d.list;
    }

    public static boolean live(long key) {
        Data d = DATA.get(key);
        return d != null && System.currentTimeMillis() - d.timeMs < 4000;
    }

    /** Лениво (пере)создаёт текстуру под экран и обновляет пиксели из данных станции. */
    public static ResourceLocation texture(long key, int w, int h, float fallbackRadius) {
        return texture(key, key, w, h, fallbackRadius);
    }

    /** dataKey — чьи контакты рисуем; key — где кэшировать текстуру. */
    public static ResourceLocation texture(long key, long dataKey, int w, int h, float fallbackRadius) {
        return texture(key, dataKey, w, h, fallbackRadius, 1f);
    }

    /** unit — масштаб отрисовки; при его смене текстура перерисовывается сразу. */
    public static ResourceLocation texture(long key, long dataKey, int w, int h, float fallbackRadius, float unit) {
        Minecraft mc = Minecraft.getInstance();
        long now = System.currentTimeMillis();
        Tex ent = TEX.get(key);
        // A texture is built when none is cached or the requested size changed. The old one is
        // released first so its GPU texture is freed.
        if (ent == null || ent.w != w || ent.h != h) {
            if (ent != null) release(ent);
            ent = new Tex();
            ent.w = w; ent.h = h;
            ent.tex = new DynamicTexture(new NativeImage(NativeImage.Format.RGBA, w, h, false));
            ent.loc = ResourceLocation.fromNamespaceAndPath("serveradar", "dyn/radar_" + (seq++));
            mc.getTextureManager().register(ent.loc, ent.tex);
            TEX.put(key, ent);
        }
        ent.lastUse = now;
        // смена масштаба — перерисовать сразу; иначе не чаще раза в 80 мс
        if (Math.abs(ent.unit - unit) > 1e-3f) { ent.unit = unit; ent.lastDraw = 0; }
        // Example: after a draw at 1000 ms, a call at 1050 reuses the image and a call at 1080
        // redraws.
        if (now - ent.lastDraw >= 80) {
            ent.lastDraw = now;
            Data d = DATA.get(dataKey);
            // When no data is cached under dataKey, d is null and fallbackRadius sets the scale.
            RadarImage.draw(ent.tex.getPixels(), w, h, d, now, d != null ? d.radius : fallbackRadius, designated, ent.unit);
            ent.tex.upload();
        }
        return ent.loc;
    }

    private static void release(Tex t) {
        Minecraft.getInstance().getTextureManager().release(t.loc);
    }

    /** Освобождает давно не используемые текстуры (8 с) и устаревшие данные (60 с). */
    static void cleanup() {
        long now = System.currentTimeMillis();
        var it = TEX.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            // Every texture call refreshes lastUse, so only textures no screen has asked for in 8
            // s are dropped.
            if (now - e.getValue().lastUse > 8_000) {
                release(e.getValue());
                it.remove();
            }
        }
        DATA.values().removeIf(d -> now - d.timeMs > 60_000);
    }

    /** Освобождает все текстуры и данные. */
    static void clearAll() {
        for (Tex t : TEX.values()) release(t);
        TEX.clear();
        DATA.clear();
    }

    static void onOpState(Net.OpState st) {
        Minecraft mc = Minecraft.getInstance();
        // An open operator screen receives every state, including error statuses. Otherwise status
        // 0 opens a new screen and other statuses show only a message.
        if (mc.screen instanceof OperatorScreen os) {
            os.update(st);
        } else if (st.status() == 0) {
            mc.setScreen(new OperatorScreen(st));
        } else if (mc.player != null) {
            // Status 1 means the player is not bound to a station. Any other non-zero status means
            // access was lost.
            Component msg = st.status() == 1
                    ? Component.literal("§eВы не привязаны ни к одной РЛС: ПКМ пустой рукой по станции.")
                    : Component.literal("§cДоступ к РЛС потерян.");
            mc.player.displayClientMessage(msg, true);
        }
    }

    /** Запрос экрана оператора у сервера. */
    public static void requestOperator() {
        PacketDistributor.sendToServer(new Net.OpAct(0, 0));
    }

    static void openConsole(Net.OpenConsole msg) {
        Minecraft.getInstance().setScreen(new ConsoleScreen(msg.console(), msg.radarKey()));
    }

    static void openTurret(Net.OpenTurret msg) {
        Minecraft.getInstance().setScreen(new TurretScreen(msg));
    }

    static void openFactory(String country) {
        Minecraft.getInstance().setScreen(new FactoryScreen(country));
    }
}
