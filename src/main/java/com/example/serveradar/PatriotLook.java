/*
 * Draws flag markings onto a Patriot model. applies picks which units get them, tint gives a
 * colour per country, and marks emits boxes through Prims into the PALETTE texture buffer. marks
 * expects the caller's pose to be placed at the model already, and it pushes and pops its own pose
 * so the scale k stays local.
 */
package com.example.serveradar;

import com.example.servearms.proj.client.Prims;
import com.example.servearms.proj.client.ProjRenderer;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/** Флаг + маркировка расчёта для Patriot (US/EU). */
final class PatriotLook {

    private PatriotLook() {}

    /**
     * True only for mesh "patriot" with country "usa" or "eu"; because the literal is on the left
     * of each equals call, a null mesh or country just yields false.
     */
    static boolean applies(TSpec.Unit u) {
        return "patriot".equals(u.mesh())
                && ("usa".equals(u.country()) || "eu".equals(u.country()));
    }

    static int tint(String country) {
        // Every country other than "eu", including null, gets the second colour.
        return "eu".equals(country) ? 0xAFCFFF : 0xFFEFB8;   // 0xRRGGBB
    }

    static void marks(PoseStack ps, MultiBufferSource buf, int light, float k, String country) {
        ps.pushPose();
        ps.scale(k, k, k);   // масштаб модели
        Prims.Ctx c = new Prims.Ctx(
                buf.getBuffer(RenderType.entityCutoutNoCull(ProjRenderer.PALETTE)), ps.last(), light);
        // The coordinates below are model units before scaling by k; the pole axis sits at x =
        // -33.5 and starts at y = 14.
        float baseY = 14f;   // низ флагштока
        float x0 = -33.5f;    // ось флагштока
        // Every country except "eu" takes the US branch.
        if ("eu".equals(country)) {  // флаг ЕС: полотнище и круг из 12 звёзд
            Prims.box(c, x0 - 0.9f, baseY, -0.9f, x0 + 0.9f, baseY + 27f, 0.9f, 0);       // флагшток
            // навершие флагштока
            Prims.box(c, x0 - 2.6f, baseY + 24f, -2.2f, x0 + 2.6f, baseY + 28f, 2.2f, 2);
            Prims.box(c, x0 - 2.7f, baseY + 25.2f, -2.3f, x0 + 2.7f, baseY + 25.8f, 2.3f, 6);
            Prims.box(c, x0 + 0.9f, baseY + 19f, -0.25f, x0 + 12.5f, baseY + 26f, 0.25f, 7);
            // 12 звёзд по кругу на полотнище
            float scx = x0 + 6.7f, scy = baseY + 22.5f;
            for (int i = 0; i < 12; i++) {
                // Steps of PI / 6 put the 12 stars 30 degrees apart on a 2.5-unit radius, and
                // their depth of ±0.32 exceeds the cloth's ±0.25, so they show on both faces.
                double ang = i * Math.PI / 6.0;
                float rx = scx + (float)Math.cos(ang) * 2.5f;
                float ry = scy + (float)Math.sin(ang) * 2.5f;
                Prims.box(c, rx - 0.4f, ry - 0.4f, -0.32f, rx + 0.4f, ry + 0.4f, 0.32f, 5);
            }
        } else {                     // флаг США: флагшток, 7 полос и крыж со звёздами
            Prims.box(c, x0 - 0.35f, baseY, -0.35f, x0 + 0.35f, baseY + 22f, 0.35f, 11);
            Prims.box(c, x0 - 0.9f, baseY, -0.9f, x0 + 0.9f, baseY + 1.6f, 0.9f, 6);
            float hy = baseY + 22f;     // верх полотнища, y=36
            for (int i = 0; i < 7; i++) {
                // Stripes stack downward 1.2 units each, so the seven span y 36 to 27.6; even
                // indices, the top one included, share one palette value.
                float y1 = hy - i * 1.2f;
                Prims.box(c, x0 + 0.35f, y1 - 1.2f, -0.22f, x0 + 11.5f, y1, 0.22f, i % 2 == 0 ? 4 : 3);
            }
            // The canton covers the top four stripes (4 × 1.2 = 4.8). Its depth exceeds the
            // stripes' and the stars' depth exceeds the canton's, so each layer stands out from
            // the one behind it.
            Prims.box(c, x0 + 0.35f, hy - 4.8f, -0.3f, x0 + 5.5f, hy, 0.3f, 7);
            for (int i = 0; i < 3; i++) for (int j = 0; j < 2; j++)
                Prims.box(c, x0 + 1.0f + i * 1.5f, hy - 1.6f - j * 1.9f, -0.34f,
                        x0 + 1.6f + i * 1.5f, hy - 1.0f - j * 1.9f, 0.34f, 3);
        }
        ps.popPose();
    }
}
