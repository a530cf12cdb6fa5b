/*
 * Wires the mod's client side into NeoForge. On the mod bus it registers once, at load time, the
 * block-entity and entity renderers, a HUD layer drawn above everything else, three key mappings
 * and the extra models of every turret part. On the game bus it runs the per-tick upkeep and hot
 * keys, adds a button to the pause screen and clears radar state on logout. The tick handler also
 * hooks once, by reflection, into two public lists of another mod, so that mod stays optional. A
 * tick counter and a one-shot flag in GameBus are the only state kept between events.
 */
package com.example.serveradar;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

public final class ClientSetup {

    /**
     * Holds only the nested subscriber classes, so it is never instantiated.
     */
    private ClientSetup() {}


    @EventBusSubscriber(modid = "serveradar", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class ModBus {

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
            e.registerBlockEntityRenderer(Reg.RADAR_BE.get(), RadarBER::new);
            e.registerBlockEntityRenderer(Reg.STATION_BE.get(), RadarStationBER::new);
            e.registerEntityRenderer(Reg.TURRET.get(), TurretRenderer::new);
        }

        @SubscribeEvent
        public static void layers(RegisterGuiLayersEvent e) {
            // The layer goes above all vanilla layers so ClientTurret.hud paints over them; hud
            // itself returns at once unless the player rides a turret.
            e.registerAboveAll(ResourceLocation.fromNamespaceAndPath("serveradar", "turret_hud"),
                    ClientTurret::hud);
        }

        @SubscribeEvent
        public static void keys(RegisterKeyMappingsEvent e) {
            // These are the same static instances that the tick handlers drain with consumeClick.
            e.register(ClientTurret.SIGHT);
            e.register(UiSettingsScreen.KEY);
            e.register(OperatorScreen.KEY);
        }

        /** Регистрируем модели всех частей всех установок. */
        @SubscribeEvent
        public static void models(ModelEvent.RegisterAdditional e) {
            // Every part of every unit in TSpec.LIST is registered as an additional model, so part
            // models that no block state refers to are still loaded.
            for (TSpec.Unit u : TSpec.LIST)
                for (TSpec.Part p : u.parts()) e.register(TurretRenderer.loc(p.model()));
        }
    }


    @EventBusSubscriber(modid = "serveradar", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
    public static final class GameBus {

        /**
         * Counts client ticks and is never reset, not even on logout, so the one-shot hooks below
         * stay done for the whole session.
         */
        private static int ticks;
        private static boolean mapHooked;

        /**
         * Добавляем в палитру serveconomyvisual кнопку операторского экрана РЛС
         * через рефлексию по её публичному {@code Palette.EXTRA}; если мода нет —
         * тихо пропускаем.
         */
        private static void hookPalette() {
            // Any reflective failure or RuntimeException, such as a missing class or field or a
            // list that rejects add, is swallowed, so the button is simply absent.
            try {
                Class<?> palette = Class.forName("com.example.serveconomyvisual.Palette");
                @SuppressWarnings("unchecked")
                List<Object[]> extra =
                        (List<Object[]>) palette.getField("EXTRA").get(null);
                // Positional entry of id, title, subtitle and a Runnable action.
                extra.add(new Object[]{"radar_op",
                        "Операторский экран РЛС",
                        "Радар · нужна привязка к станции",
                        (Runnable) ClientRadar::requestOperator});
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // serveconomyvisual не установлен — кнопки просто не будет.
            }
        }

        /**
         * Добавляем цели РЛС на карту serveconomyvisual через публичный
         * {@code TMapScreen.EXTRA} — список поставщиков контактов.
         */
        private static void hookMap() {
            try {
                Class<?> map = Class.forName("com.example.serveconomyvisual.TMapScreen");
                @SuppressWarnings("unchecked")
                List<Supplier<List<?>>> extra =
                        (List<Supplier<List<?>>>) map.getField("EXTRA").get(null);
                // Adds a method reference rather than a snapshot, so each call of the supplier
                // yields the current ClientRadar.mapContacts result.
                extra.add(ClientRadar::mapContacts);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // serveconomyvisual не установлен — цели просто не появятся на карте.
            }
        }

        @SubscribeEvent
        public static void tick(ClientTickEvent.Post e) {
            // Раз в 5 с чистим устаревшее состояние РЛС.
            if (++ticks % 100 == 0) ClientRadar.cleanup();
            // Подключаемся к карте и палитре один раз, спустя 40 тиков клиента.
            if (!mapHooked && ticks > 40) {
                // The flag is set before hooking and never cleared, so the hooks run exactly once,
                // even when they silently fail.
                mapHooked = true;
                hookMap();
                hookPalette();
            }

            // Горячие клавиши: операторский экран и экран настроек UI —
            // только в мире и когда никакой экран не открыт.
            Minecraft mc = Minecraft.getInstance();
            // The while loop drains every queued press, including presses ignored because a screen
            // is open, so they don't fire later once the screen closes.
            while (OperatorScreen.KEY.consumeClick()) {
                if (mc.screen == null && mc.player != null) ClientRadar.requestOperator();
            }
            while (UiSettingsScreen.KEY.consumeClick()) {
                if (mc.screen == null && mc.player != null)
                    mc.setScreen(new UiSettingsScreen(null));
            }
        }

        /** Кнопка настроек UI в левом верхнем углу экрана паузы. */
        @SubscribeEvent
        public static void pauseButton(ScreenEvent.Init.Post e) {
            // Skips non-pause screens and pause screens that show no menu.
            if (!(e.getScreen() instanceof PauseScreen ps) || !ps.showsPauseMenu()) return;
            // ps is captured by the button lambda and handed to the settings screen as
            // its parent.
            // Ширина от 60 до 150 px, но не шире экрана с отступами.
            int bw = Math.max(60, Math.min(150, ps.width - 12));
            e.addListener(Button.builder(Component.translatable("serveradar.ui.pause_button"),
                    b -> Minecraft.getInstance().setScreen(new UiSettingsScreen(ps)))
                    .bounds(6, 6, bw, 20).build());
        }

        /** Выход из мира/отключение от сервера — не тащим состояние РЛС в новый. */
        @SubscribeEvent
        public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
            // Radar state from one server or world is dropped here, but ticks and mapHooked are
            // kept.
            ClientRadar.clearAll();
        }

    }
}
