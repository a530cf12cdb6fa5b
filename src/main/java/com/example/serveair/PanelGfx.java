/*
 * Draws the aircraft's cockpit display in software and shows it on a screen quad inside the
 * cockpit. Every second client tick, while the player rides an AircraftEntity, paint() fills the
 * shared ARGB array buf: an attitude ball, a shrunken radar image, flight values, warning lamps,
 * stores and damage. tick() then copies buf into one lazily created DynamicTexture and uploads it.
 * draw() renders that texture, and it draws nothing until the first tick has registered it. All
 * state is static, so every aircraft shares one panel image.
 */
package com.example.serveair;

import com.example.serveradar.ClientRadar;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.InputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Цифровой бортовой экран: пилотажный прибор (крен+тангаж, линия
 * горизонта из реального угла) и системная панель — двигатель,
 * РЛС, СПО, боезапас, повреждения.
 */
@EventBusSubscriber(modid = "serveair", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class PanelGfx {
    /**
     * Panel size in pixels, which is both the buf layout (row-major, index y * W + x) and the
     * texture size.
     */
    static final int W = 256, H = 128;
    private static DynamicTexture tex;
    private static ResourceLocation loc;

    private PanelGfx() {}

    /**
     * Off-screen frame in ARGB, overwritten in full on every paint.
     */
    private static final int[] buf = new int[W * H];
    /**
     * Glyph atlas of 32 columns by 3 rows of 6x11 cells, one alpha value per pixel, loaded on
     * first use.
     */
    private static int[] font;
    private static final String CHARS =
            " 0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZАБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ%/.:-+()[]*";
    private static final int CW = 6, CH = 11, COLS = 32;

    static final int BG = 0xFF0C1215, EDGE = 0xFF2C3A42, GREEN = 0xFF7CFFB0,
            AMBER = 0xFFFFC857, RED = 0xFFFF5A5A, DIM = 0xFF3F7A5B,
            SKY = 0xFF2B6CA3, GROUND = 0xFF6B4A2B, WHITE = 0xFFE8E8E8, OFF = 0xFF1F3326;

    /**
     * Fills the half-open box [x0,x1) x [y0,y1), clipped to the panel, so off-panel or empty boxes
     * draw nothing.
     */
    private static void fill(int x0, int y0, int x1, int y1, int c) {
        for (int y = Math.max(0, y0); y < Math.min(H, y1); y++)
            for (int x = Math.max(0, x0); x < Math.min(W, x1); x++) buf[y * W + x] = c;
    }

    private static void px(int x, int y, int c) {
        if (x >= 0 && y >= 0 && x < W && y < H) buf[y * W + x] = c;
    }

    /**
     * One-pixel outline drawn inside the same half-open box that fill() uses.
     */
    private static void rect(int x0, int y0, int x1, int y1, int c) {
        fill(x0, y0, x1, y0 + 1, c); fill(x0, y1 - 1, x1, y1, c);
        fill(x0, y0, x0 + 1, y1, c); fill(x1 - 1, y0, x1, y1, c);
    }

    private static void loadFont() {
        // If loading fails, the catch leaves an all-zero atlas, so text draws nothing and the font
        // is never retried.
        if (font != null) return;
        font = new int[(CW * COLS) * (CH * 3)];
        try (InputStream in = Minecraft.getInstance().getResourceManager()
                .getResourceOrThrow(ResourceLocation.fromNamespaceAndPath("serveair",
                        "textures/gui/panel_font.png")).open();
             NativeImage im = NativeImage.read(in)) {
            for (int y = 0; y < im.getHeight(); y++)
                for (int x = 0; x < im.getWidth(); x++)
                    font[y * (CW * COLS) + x] = (im.getPixelRGBA(x, y) >>> 24) & 0xFF;
        } catch (Exception ex) {
            font = new int[(CW * COLS) * (CH * 3)];
        }
    }

    private static int text(String s, int x, int y, int c) {
        loadFont();
        for (int i = 0; i < s.length(); i++) {
            // Lookup is upper-cased, so lower-case Latin and Cyrillic letters share their
            // capitals' glyphs.
            int idx = CHARS.indexOf(Character.toUpperCase(s.charAt(i)));
            // Any character not in CHARS falls back to cell 0, the blank space, so it still
            // advances one cell.
            if (idx < 0) idx = 0;
            int ox = (idx % COLS) * CW, oy = (idx / COLS) * CH;
            for (int yy = 0; yy < CH; yy++)
                for (int xx = 0; xx < CW; xx++)
                    if (font[(oy + yy) * (CW * COLS) + ox + xx] > 0) px(x + i * CW + xx, y + yy, c);
        }
        // Returns the x just past the string, every glyph being CW wide.
        return x + s.length() * CW;
    }

    private static void bar(int x, int y, int w, float f, int c) {
        fill(x, y, x + w, y + 5, 0xFF081014);
        // Fill inside a 1-pixel margin; f is clamped to 0..1, so w=100 and f=0.5 give
        // (int)(98*0.5) = 49 lit pixels.
        fill(x + 1, y + 1, x + 1 + (int) ((w - 2) * Mth.clamp(f, 0, 1)), y + 4, c);
    }

    private static void lamp(int x, int y, String t, boolean on, boolean blink, int col) {
        int c = on ? (blink ? col : (col & 0x00FFFFFF) | 0xFF000000) : OFF;
        // A steady lit lamp uses the halved colour, while a blinking one uses the full colour.
        if (on && !blink) c = dark(col);
        fill(x, y + 1, x + 7, y + 8, c);
        text(t, x + 9, y - 1, on ? col : DIM);
    }

    /**
     * Halves each colour channel, e.g. RED 0xFFFF5A5A becomes 0xFF7F2D2D.
     */
    private static int dark(int c) {
        return 0xFF000000 | (((c >> 16) & 0xFF) / 2 << 16) | (((c >> 8) & 0xFF) / 2 << 8)
                | ((c & 0xFF) / 2);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (!(mc.level != null && mc.player != null
                && mc.player.getVehicle() instanceof AircraftEntity a)) return;
        // Repaints and uploads on even game ticks only, halving the per-pixel copy work.
        if (mc.level.getGameTime() % 2 != 0) return;
        // Created once and registered under a fixed name, and loc stays null until this runs.
        if (tex == null) {
            tex = new DynamicTexture(new NativeImage(NativeImage.Format.RGBA, W, H, false));
            loc = mc.getTextureManager().register("serveair_panel", tex);
        }
        paint(mc, a);
        NativeImage img = tex.getPixels();
        if (img == null) return;
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++) {
                int c = buf[y * W + x];
                // Swaps the red and blue bytes of each ARGB pixel into the channel order that
                // NativeImage's setPixelRGBA uses.
                img.setPixelRGBA(x, y, (c & 0xFF00FF00) | ((c >> 16) & 0xFF)
                        | (((c & 0xFF)) << 16));
            }
        tex.upload();
    }

    private static void paint(Minecraft mc, AircraftEntity a) {
        Spec.Kind k = a.craft().kind();
        long gt = mc.level.getGameTime();
        fill(0, 0, W, H, BG);
        rect(0, 0, W, H, EDGE);

        // ── АГИ: реальные крен и тангаж
        float pt = 1.0f;
        // Centre and radius of the attitude ball.
        int cx = 35, cy = 35, r = 30;
        // With pt at 1 the lerp returns the current angle, not a blend with the previous tick.
        float pitch = Mth.lerp(pt, a.xRotO, a.getXRot());
        float roll = -Mth.lerp(pt, a.rollO, a.rollV); // экран компенсирует крен
        double cr = Math.cos(Math.toRadians(roll)), sr = Math.sin(Math.toRadians(roll));
        // A full radius of shift stands for 40 degrees of pitch, e.g. pitch 20 moves the horizon
        // 15 pixels.
        float off = pitch * r / 40f;
        for (int y = -r; y <= r; y++)
            for (int x = -r; x <= r; x++) {
                if (x * x + y * y > r * r) continue;
                // ry is the pixel's height across the rotated horizon, and pixels above the
                // shifted line are sky.
                double ry = -x * sr + y * cr;
                int c = ry < off ? SKY : GROUND;
                if (Math.abs(ry - off) < 1.0) c = WHITE;
                else for (int d = -30; d <= 30; d += 10)
                    if (d != 0 && Math.abs(x * cr + y * sr) < r / 5.0
                            && Math.abs(ry - off - d * r / 40.0) < 0.6) c = 0xFFCCCCCC;
                px(cx + x, cy + y, c);
            }
        // Dotted bezel one pixel outside the ball, one dot every 4 degrees.
        for (int ang = 0; ang < 360; ang += 4)
            px(cx + (int) Math.round(Math.cos(Math.toRadians(ang)) * (r + 1)),
                    cy + (int) Math.round(Math.sin(Math.toRadians(ang)) * (r + 1)), EDGE);
        // неподвижный самолётик
        fill(cx - 12, cy, cx - 4, cy + 2, AMBER); fill(cx + 4, cy, cx + 12, cy + 2, AMBER);
        fill(cx - 1, cy - 1, cx + 2, cy + 2, AMBER);

        // ── РЛС: уменьшенная копия текстуры радара
        long rk = AircraftEntity.radarKey(a.getId());
        ResourceLocation rl = ClientRadar.texture(rk ^ 0x1000000000000000L, rk, 112, 112,
                (float) AircraftEntity.radarRange(k));
        AbstractTexture rt = mc.getTextureManager().getTexture(rl);
        int rx0 = 72, ry0 = 5, rs = 62;
        rect(rx0 - 1, ry0 - 1, rx0 + rs + 1, ry0 + rs + 1, EDGE);
        if (rt instanceof DynamicTexture dt && dt.getPixels() != null) {
            NativeImage ri = dt.getPixels();
            for (int y = 0; y < rs; y++)
                for (int x = 0; x < rs; x++) {
                    // Nearest-neighbour scaling of the radar image to 62x62, and the channel swap
                    // below turns it back into buf's ARGB.
                    int c = ri.getPixelRGBA(x * ri.getWidth() / rs, y * ri.getHeight() / rs);
                    px(rx0 + x, ry0 + y, 0xFF000000 | ((c & 0xFF) << 16) | (c & 0xFF00)
                            | ((c >> 16) & 0xFF));
                }
        } else fill(rx0, ry0, rx0 + rs, ry0 + rs, 0xFF081410);
        // The range label is amber when ClientRadar.live reports false for this key.
        text("РЛС " + (int) AircraftEntity.radarRange(k), rx0, ry0 + rs + 2,
                ClientRadar.live(rk) ? DIM : AMBER);

        // ── курс / скорость / высота / тяга
        float hdg = Mth.wrapDegrees(Mth.lerp(pt, a.yRotO, a.getYRot()) + 180f);
        // wrapDegrees gives -180..180, and this shifts it to 0..360; the % 360 in the label turns
        // a rounded 360 back into 0.
        if (hdg < 0) hdg += 360;
        text("КУРС " + Math.round(hdg) % 360, 4, 70, GREEN);
        double kmh = a.speedBps() * 3.6;
        // The stall warning needs an airborne fixed-wing craft below 12.4 speed units; speedBps *
        // 3.6 is the km/h readout.
        boolean stall = a.speedBps() < 12.4 && !k.heli() && !a.onGround();
        text("СКОР " + (int) kmh, 142, 4, stall ? RED : GREEN);
        text("КМ/Ч", 196, 4, DIM);
        text("ВЫС  " + (int) a.getY(), 142, 16, GREEN);
        text("М", 196, 16, DIM);
        // для вертолёта показываются обороты ротора
        float thr = k.heli() ? Mth.clamp(a.spool, 0, 1) : a.throttle();
        text((k.heli() ? "РОТОР " : "ТЯГА ") + Math.round(thr * 100) + "%", 142, 28,
                (k.heli() && a.spool < 0.85f) ? AMBER : GREEN);
        bar(142, 41, 100, thr, (k.heli() && a.spool < 0.85f) ? AMBER : GREEN);
        // gt/4 % 2 flips every 4 ticks, so with repaints every 2 ticks each blink phase lasts two
        // frames.
        if (stall && gt / 4 % 2 == 0) text("СВАЛИВАНИЕ", 142, 49, RED);
        else if (k.heli() && a.spool < 0.85f) text("РАСКРУТКА", 142, 49, AMBER);

        // ── СПО: облучение РЛС / ПВО
        boolean blinkOn = gt / 4 % 2 == 0;
        fill(141, 62, 247, 63, EDGE);
        text("СПО", 142, 66, DIM);
        // spo() value 1 lights the left box and value 2 the right one, each alternating between
        // bright and dim with blinkOn.
        int c1 = a.spo() == AircraftEntity.RWR_SCAN ? (blinkOn ? AMBER : 0xFF6B5420) : OFF; // РЛС
        int c2 = a.spo() == AircraftEntity.RWR_LOCK ? (blinkOn ? RED : 0xFF7A2020) : OFF;   // ПВО
        fill(172, 65, 205, 79, c1);
        text("РЛС", 175, 66, a.spo() == AircraftEntity.RWR_SCAN ? 0xFF000000 : DIM);
        fill(209, 65, 247, 79, c2);
        text("ПВО", 215, 66, a.spo() == AircraftEntity.RWR_LOCK ? 0xFF000000 : DIM);

        // ── боезапас / расходники
        fill(1, 82, W - 1, 83, EDGE);
        int ix = 4, iy = 86, n = 0;
        // Eight slots is exactly the most the rules below can add: cannon and rockets together,
        // four optional weapons, flares and chaff.
        String[][] items = new String[8][];
        if (k.cannon > 0) { items[n++] = new String[]{"ПУШ", a.cannon() + ""}; items[n++] = new String[]{"НАР", a.rockets() + ""}; }
        if (k.missiles > 0) items[n++] = new String[]{"В-В", a.missiles() + ""};
        if (k.atgmMax() > 0) items[n++] = new String[]{"ПТУР", a.atgm() + ""};
        if (k.bombMax() > 0) items[n++] = new String[]{"БОМБ", a.bombs() + ""};
        if (k.armMax() > 0) items[n++] = new String[]{"ПРР", a.arm() + ""};
        items[n++] = new String[]{"ЛОВ", a.flares() + ""};
        items[n++] = new String[]{"ОТР", a.chaff() + ""};
        for (int i = 0; i < n; i++) {
            // Entries fill columns of four rows, 62 pixels apart, and each value is right-aligned
            // to end 8 pixels before the next column.
            int x = 4 + (i / 4) * 62, y = iy + (i % 4) * 11;
            // An empty store is detected by its text being exactly "0", and both label and value
            // then turn red.
            boolean has = !items[i][1].equals("0");
            text(items[i][0], x, y, has ? GREEN : RED);
            String v = items[i][1];
            text(v, x + 62 - 8 - v.length() * CW, y, has ? WHITE : RED);
        }

        // ── повреждения / статус
        fill(128, 83, 129, H - 1, EDGE);
        // Colour thresholds: under 0.3 is red, under 0.6 amber, else green.
        float frac = (float) (a.hp() / (k.hp * AirConfig.hp()));
        text("ПРОЧН", 134, 85, frac < 0.3f ? RED : GREEN);
        bar(170, 88, 80, frac, frac < 0.3f ? RED : frac < 0.6f ? AMBER : GREEN);
        // биты повреждений: 1 двигатель, 2 управление, 4 авионика, 8 вооружение
        lamp(134, 99, "ДВГ", a.broken(AircraftEntity.D_ENGINE), blinkOn, RED);
        lamp(194, 99, "УПР", a.broken(AircraftEntity.D_CONTROL), blinkOn, RED);
        lamp(134, 109, "АВН", a.broken(AircraftEntity.D_AVIONICS), blinkOn, RED);
        lamp(194, 109, "ОРЖ", a.broken(AircraftEntity.D_WEAPONS), blinkOn, RED);
        // The fire lamp also lights below a quarter of full strength, not only while crashing.
        lamp(134, 118, "ПОЖ", a.crashing() || frac < 0.25f, blinkOn, RED);
        if (a.stealth()) text("СТЕЛС", 194, 117, GREEN);
        else if (a.stab()) text("СТАБ", 194, 117, GREEN);
    }

    /**
     * Квад экрана в кокпите перед первым сиденьем с собственной текстурой
     * панели, на полной яркости, лицевой стороной к -X.
     */
    static void draw(AircraftEntity a, Spec.Craft c, PoseStack ps,
            MultiBufferSource bufferSource, float f) {
        // Draws nothing before tick() has registered the texture, or for a craft with no seats.
        if (loc == null || c.seats().isEmpty()) return;
        float[] s = c.seats().get(0);
        // B converts the seat offsets of this craft into the posed model space by dividing 16 by
        // the craft's scale, and f scales the final vertex positions.
        float B = 16f / c.scale();
        float x = s[0] + 0.95f * B - 0.034f * B;
        // The quad spans from just below to 0.30B above the first seat and 0.35B either side of it
        // in z.
        float y0 = s[1] - 0.05f * B, y1 = s[1] + 0.30f * B;
        float z0 = s[2] - 0.35f * B, z1 = s[2] + 0.35f * B;
        // The no-cull render type keeps the quad visible from both sides.
        VertexConsumer vc = bufferSource.getBuffer(RenderType.entityCutoutNoCull(loc));
        PoseStack.Pose pose = ps.last();
        int light = 0xF000F0;
        // v is 1 at the lower edge and 0 at the upper one, so image row 0 appears at the top of
        // the screen, and u runs from z0 to z1.
        quadV(vc, pose, x * f, y0 * f, z0 * f, 0, 1, light);
        quadV(vc, pose, x * f, y0 * f, z1 * f, 1, 1, light);
        quadV(vc, pose, x * f, y1 * f, z1 * f, 1, 0, light);
        quadV(vc, pose, x * f, y1 * f, z0 * f, 0, 0, light);
    }

    private static void quadV(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float z,
            float u, float v, int light) {
        // Every vertex carries white colour, no overlay, the given packed light and a normal
        // facing -X.
        vc.addVertex(pose, x, y, z).setColor(255, 255, 255, 255).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(pose, -1f, 0f, 0f);
    }
}
