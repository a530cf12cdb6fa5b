/*
 * Runs the client side of the drone: opens the remote-control screen for an entity id, passes
 * status packets to that screen while it is open, and stores the latest map marks. Marks arrive as
 * a flat int array and are turned into points only when asked for. A one-time tick hook uses
 * reflection to add that conversion to a list of extra point suppliers on another screen class, if
 * that class exists. Marks are cleared on logout.
 */
package com.example.servedrone.client;

import com.example.servedrone.DroneNet;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

public final class DroneClient {
    private DroneClient() {}

    /**
     * Does nothing without a loaded level; the looked-up entity may be null, and the screen is
     * opened with the id either way.
     */
    public static void open(int id) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Entity target = mc.level.getEntity(id);
        mc.setScreen(new DroneScreen(id, target));
    }

    /**
     * Status is dropped unless a drone screen is current, so packets arriving after it closes have
     * no effect.
     */
    public static void stat(DroneNet.DStat st) {
        if (Minecraft.getInstance().screen instanceof DroneScreen sc) sc.update(st);
    }

    /**
     * Flat triples of x, y and colour code; only ever replaced as a whole array, never edited in
     * place.
     */
    private static volatile int[] spots = new int[0];
    /**
     * Time of the last update, used to flag marks as stale.
     */
    private static long spotsAt;

    public static void spots(int[] data) { spots = data; spotsAt = System.currentTimeMillis(); }

    /** Отметки на полковой карте: [x, y, цвет (0 или 2), устарело]. */
    public static List<double[]> mapSpots() {
        List<double[]> out = new ArrayList<>();
        int[] d = spots;
        // Marks older than 15 seconds are still returned, with 1 in the fourth slot.
        boolean stale = System.currentTimeMillis() - spotsAt > 15_000;
        // A trailing incomplete triple is ignored; for example, length 7 yields two marks and
        // drops the last int.
        for (int i = 0; i + 2 < d.length; i += 3)
            out.add(new double[]{d[i], d[i+1], d[i+2] == 0 ? 0 : 2, stale ? 1 : 0});
        return out;
    }

    @EventBusSubscriber(modid = "servearms", value = Dist.CLIENT)
    public static final class Events {
        private Events() {}
        private static boolean hooked;
        private static int t;

        @SubscribeEvent
        public static void tick(ClientTickEvent.Post event) {
            // один раз, через 60 тиков после старта — и если полковая карта есть
            if (!hooked && ++t >= 60) {
                hooked = true;
                try {
                    // A missing class or field, a non-list value or a list that refuses additions
                    // all end in the catch below.
                    Class<?>  sc    = Class.forName("com.example.serveconomyvisual.TMapScreen");
                    Object    extra = sc.getField("EXTRA").get(null);
                    @SuppressWarnings("unchecked")
                    List<Supplier<List<double[]>>> list =
                        (List<Supplier<List<double[]>>>) extra;
                    list.add(DroneClient::mapSpots);
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // карты нет — пропускаем
                }
            }
        }

        @SubscribeEvent
        public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
            // Only the marks are reset; the timestamp stays until the next update.
            spots = new int[0];
        }
    }
}
