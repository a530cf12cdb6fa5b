/*
 * Handles a player's radio supply request. It checks the global switch, the kit index and radio
 * possession, picks a drop point at the player or at the block they look at, and places the order
 * through serveconomy, reached by reflection. Only an "OK" reply counts as success. After that, if
 * heli is on, a supply helicopter is sent through serveair to the ground surface of the drop
 * column after a configured delay. Both reflected methods are cached in static fields after the
 * first successful lookup.
 */
package com.example.serveradio;

import com.example.serveair.SupplyHeli;
import com.example.servearms.Countries;

import java.lang.reflect.Method;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Заказ снабжения по рации. Сервер сам проверяет наличие рации; заказ оформляет serveconomy
 *  (через рефлексию), а вертолёт со снабжением вызывается через serveair. */
public final class RadioSupply {
    private RadioSupply() {}

    /**
     * KITS and KIT_RU are parallel arrays: the kit index picks both the id sent to serveconomy and
     * the name shown to the player.
     */
    public static final String[] KITS  = {"ammo", "medical", "armor"};
    public static final String[] KIT_RU = {"Боеприпасы", "Медицина", "Броня и плиты"};

    public static boolean enabled = true;
    /** Слать ли вертолёт со снабжением после успешного заказа. */
    public static boolean heli = true;
    /** Дальность луча при наведении сброса. */
    public static int lookRange = 160;

    /** serveconomy Supply.apiOrder(player, kitId, x, z) через рефлексию, с кэшем. */
    private static Method order;
    /** serveconomy WarCfg.i(key) через рефлексию, с кэшем. */
    private static Method cfgInt;

    static void request(ServerPlayer sp, int kit, int mode) {
        if (!enabled) { say(sp, "Снабжение по рации отключено администратором.", false); return; }
        if (kit < 0 || kit >= KITS.length) { say(sp, "Неизвестный набор.", false); return; }
        if (!RadioServer.hasRadio(sp)) { say(sp, "Нужна рация в слоте рации.", false); return; }
        Vec3 dest = sp.position();
        // Mode 1 targets the block the player looks at; any other mode keeps the player's own
        // position. The ray is at least 16 blocks long even when lookRange is set lower.
        if (mode == 1) {
            Vec3 eye = sp.getEyePosition();
            Vec3 end = eye.add(sp.getLookAngle().scale(Math.max(16, lookRange)));
            BlockHitResult hit = sp.level().clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.ANY, sp));
            if (hit.getType() != HitResult.Type.BLOCK) { say(sp, "Наведитесь на землю не дальше " + lookRange + " блоков.", false); return; }
            dest = hit.getLocation();
        }
        // Any reply other than "OK" is shown to the player as the refusal text. A null reply means
        // the order call could not be made at all.
        String r = callOrder(sp, KITS[kit], dest.x, dest.z);
        if (!"OK".equals(r)) { say(sp, r == null ? "Снабжение недоступно на этом сервере." : r, false); return; }
        say(sp, "Снабжение «" + KIT_RU[kit] + "» заказано. Ждите вертолёт, ящик будет дымить.", true);
        if (heli && sp.level() instanceof ServerLevel sl) {
            // The delay is given in seconds with a floor of 5 and is converted to ticks at 20 per
            // second, so the default of 45 becomes 900 ticks.
            int delay = Math.max(5, cfg("eco.war.supplyDelaySec", 45));
            int groundY = sl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    (int) Math.floor(dest.x), (int) Math.floor(dest.z));
            // Centres the drop on its block column. Example: x = -3.2 floors to -4, which gives
            // -3.5.
            Vec3 drop = new Vec3(Math.floor(dest.x) + 0.5, groundY, Math.floor(dest.z) + 0.5);
            SupplyHeli.dispatch(sl, drop, delay * 20, Countries.of(sp));
        }
    }

    private static String callOrder(ServerPlayer sp, String kit, double x, double z) {
        try {
            // A failed lookup leaves order null, so the lookup is retried on every call until it
            // succeeds.
            if (order == null) {
                Class<?> c = Class.forName("com.example.serveconomy.Supply");
                order = c.getMethod("apiOrder", ServerPlayer.class, String.class, double.class, double.class);
            }
            Object r = order.invoke(null, sp, kit, x, z);
            return r == null ? null : r.toString();
        } catch (Throwable ex) { return null; /* serveconomy недоступен */ }
    }

    /** Значение WarCfg.i; если serveconomy недоступен — дефолт, запрос не ломается. */
    private static int cfg(String key, int dflt) {
        try {
            if (cfgInt == null) {
                // getDeclaredMethod together with setAccessible reaches i even when i is not
                // public.
                cfgInt = Class.forName("com.example.serveconomy.WarCfg").getDeclaredMethod("i", String.class);
                cfgInt.setAccessible(true);
            }
            return ((Number) cfgInt.invoke(null, key)).intValue();
        } catch (Throwable ex) { return dflt; }
    }

    private static void say(ServerPlayer sp, String s, boolean ok) {
        sp.displayClientMessage(Component.literal(s).withStyle(ok ? ChatFormatting.GREEN : ChatFormatting.RED), false);
    }
}
