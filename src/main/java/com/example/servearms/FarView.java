/*
 * Extends how far vehicles and FarTracked entities stay visible on the client. The range comes
 * from a server-synced admin value when one is present; otherwise it comes from the local toggle
 * and the admin setting, cached for a second. On every client tick the range is pushed into the
 * ServeFlight config, and FarTracked entities in chunks the client lacks are ticked by hand. After
 * the normal entity pass, tracked entities whose section was not compiled are drawn directly. A
 * range of 0 turns off both handlers.
 */
package com.example.servearms;

import com.example.serveadmin.AdminSettings;
import com.example.serveflight.config.Config;
import com.example.serveflight.entity.VehicleEntity;
import com.example.serveradar.SettingsSync;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Дальняя видимость техники и ракет: клиент тикает FarTracked-сущности вне
 * загруженных чанков и дорисовывает отслеживаемые сущности, чью секцию не
 * отрисовал обычный рендер. Дальность задаётся админ-настройкой render.far.
 */
public final class FarView {
    private FarView() {}

    static final ModConfigSpec.BooleanValue ENABLED;
    static final ModConfigSpec.IntValue BLOCKS;
    static final ModConfigSpec SPEC;
    static {
        // KEY and DEF are compile-time constants, so they are inlined and usable here even though
        // they are declared below this static block.
        AdminSettings.register(FarView.KEY, "Прочее",
            "Дальность видимости техники, ПВО, авиации и ракет, блоков",
            128, 1024, 16, AdminSettings.Kind.INT,
            () -> (double) FarView.DEF);
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        ENABLED = b.comment("Показывать технику и ракеты на большой дистанции независимо от view-distance (только сущности, не рельеф)")
            .define("farViewEnabled", true);
        BLOCKS = b.comment("Не используется с 2.8.2: дальность задаётся в админ-меню (render.far, по умолчанию 500). Чтобы сущности двигались далеко, simulation-distance сервера тоже должен быть не меньше.")
            .defineInRange("farViewBlocks", 256, 64, 1024);
        SPEC = b.build();
    }

    /** Ключ админ-настройки дальности видимости. */
    public static final String KEY = "render.far";
    public static final int DEF = 500;

    /** 0 — дальняя видимость выключена; иначе дальность в блоках. */
    public static int blocks() {
        boolean on;
        try { on = ENABLED.get(); }
        catch (IllegalStateException e) { on = true; } // конфиг ещё не загружен — по умолчанию включено
        return on ? far() : 0;
    }

    /** Значение админ-настройки кэшируется на секунду; не меньше 64. */
    private static volatile int cached = DEF;
    /**
     * Long.MIN_VALUE marks "never read". The explicit check in far() is needed because now -
     * Long.MIN_VALUE overflows and can come out negative.
     */
    private static volatile long cachedAt = Long.MIN_VALUE;

    public static int far() {
        long now = System.nanoTime();
        if (now - cachedAt > 1_000_000_000L || cachedAt == Long.MIN_VALUE) {
            // An admin value below 64, such as 32, is raised to 64.
            cached = Math.max(64, AdminSettings.ovrI(KEY, DEF));
            cachedAt = now;
        }
        return cached;
    }

    /** Сущности, которые дорисовываются на дальней дистанции. */
    public static boolean tracked(Entity e) {
        return e instanceof FarTracked || e instanceof VehicleEntity;
    }

    /** Дальность, присланная сервером через SettingsSync; если её нет — локальное значение. */
    public static int clientBlocks() {
        return SettingsSync.hasClient(KEY)
            ? (int) SettingsSync.client(KEY, DEF) : blocks();
    }

    public static double renderSqr() {
        // The floor keeps the radius at 160 even when far view is off: clientBlocks() of 0 gives
        // 25600, and 500 gives 250000.
        double d = Math.max(clientBlocks(), 160); // не меньше 160 блоков
        return d * d;
    }

    @EventBusSubscriber(value = Dist.CLIENT, modid = "servearms")
    public static final class Client {
        @SubscribeEvent
        public static void tick(ClientTickEvent.Post event) {
            var mc = Minecraft.getInstance();
            var world = mc.level;
            // Nothing runs without a level, while the game is paused or when the range is 0, so
            // far entities stay frozen during a pause.
            if (world == null || mc.isPaused() || clientBlocks() == 0) return;
            vehicleRenderDistance();
            // FarTracked вне загруженных чанков клиент тикает сам
            for (var e : world.entitiesForRendering()) {
                // Chunk coordinates are block coordinates shifted right by 4. Only entities riding
                // nothing and standing in a chunk the client lacks are ticked here; entities in
                // loaded chunks are left to the normal tick.
                if (e instanceof FarTracked && !e.isPassenger()
                        && !world.getChunkSource().hasChunk(e.getBlockX() >> 4, e.getBlockZ() >> 4)) {
                    world.tickNonPassenger(e);
                }
            }
        }

        @SubscribeEvent
        public static void renderFar(RenderLevelStageEvent event) {
            // Only the AFTER_ENTITIES stage is handled, after the normal entity pass.
            if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
            var mc = Minecraft.getInstance();
            var world = mc.level;
            if (world == null || clientBlocks() == 0) return;
            var lr = event.getLevelRenderer();
            Vec3 cam = event.getCamera().getPosition();
            float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
            var dispatcher = mc.getEntityRenderDispatcher();
            var buffers = mc.renderBuffers().bufferSource();
            var pose = event.getPoseStack();
            boolean drawn = false;
            for (var e : world.entitiesForRendering()) {
                if (!tracked(e) || e.isPassenger()) continue;
                BlockPos bp = e.blockPosition();
                // Entities above or below the build height are skipped before the section lookup.
                if (world.isOutsideBuildHeight(bp.getY())) continue;
                if (lr.isSectionCompiled(bp)) continue; // секция скомпилирована — сущность рисует обычный рендер
                // Entities outside the camera frustum, or rejected by their renderer, are not
                // drawn.
                if (!dispatcher.shouldRender(e, event.getFrustum(), cam.x, cam.y, cam.z)) continue;
                drawn = true;
                // The position is interpolated between the previous and current tick by the
                // partial tick and made camera-relative. For example, xOld 100, x 104, pt 0.25 and
                // cam.x 90 give 11.
                double x = Mth.lerp(pt, e.xOld, e.getX()) - cam.x;
                double y = Mth.lerp(pt, e.yOld, e.getY()) - cam.y;
                double z = Mth.lerp(pt, e.zOld, e.getZ()) - cam.z;
                int light = world.hasChunkAt(bp)
                    ? dispatcher.getPackedLightCoords(e, pt)
                    : LightTexture.pack(0, 15); // чанка нет → полная яркость, не чёрная модель
                // Yaw is interpolated the same way, so rotation stays smooth between ticks.
                dispatcher.render(e, x, y, z, Mth.lerp(pt, e.yRotO, e.getYRot()), pt, pose, buffers, light);
            }
            if (drawn) buffers.endBatch(); // батч всех рендереров выводится разом
        }

        /** Поднимает дальность отрисовки в конфиге ServeFlight до клиентской дальности. */
        private static void vehicleRenderDistance() {
            try {
                var config = Config.getInstance();
                float want = clientBlocks();
                // The value is only ever raised, so a larger ServeFlight render distance set
                // elsewhere is kept.
                if (config != null && config.renderDistance < want)
                    config.renderDistance = want;
            } catch (RuntimeException | LinkageError ignored) { /* ServeFlight отсутствует или несовместим */ }
        }
    }
}
