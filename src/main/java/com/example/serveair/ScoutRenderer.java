/*
 * Draws a scout drone from a named mesh chosen by its variant, tilting the whole model and then
 * spinning each rotor group about its own pivot. Rotor groups come from a per-mesh JSON file, read
 * once through the client resource manager and cached in a static map until clear() empties it.
 * Each frame interpolates yaw, tilt and spin with the partial tick and pushes one pose for the
 * body plus a nested pose per group.
 */
package com.example.serveair;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class ScoutRenderer extends EntityRenderer<ScoutEntity> {

    /**
     * Indexed by the clamped variant; SCALE uses the same index, so the two arrays must stay the
     * same length.
     */
    static final String[] MESH = {"scout_quad", "scout_orlan", "scout_raven"};
    // масштаб для каждого варианта
    static final float[] SCALE = {1.1f, 1.0f, 1.0f};

    /**
     * One rotating group: its mesh group name, a pivot in mesh units, an axis letter, a direction
     * sign and a speed factor, all applied to the spin angle.
     */
    private record Rot(String name, float[] pivot, char axis, int dir, float rate) {}
    private static final java.util.Map<String, java.util.List<Rot>> GROUPS = new java.util.HashMap<>();

    private static java.util.List<Rot> groups(String mesh) {
        // A load that throws leaves no map entry, so the file is read again on the next render;
        // every key in the JSON becomes one group.
        return GROUPS.computeIfAbsent(mesh, m -> {
            java.util.List<Rot> out = new java.util.ArrayList<>();
            try (var in = Minecraft.getInstance().getResourceManager()
                    .getResourceOrThrow(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("serveair", "mesh/" + m + "_groups.json"))
                    .open()) {
                var root = com.google.gson.JsonParser.parseReader(
                        new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
                for (var e : root.entrySet()) {
                    var o = e.getValue().getAsJsonObject();
                    var pv = o.getAsJsonArray("pivot");
                    out.add(new Rot(e.getKey(),
                            new float[]{pv.get(0).getAsFloat(), pv.get(1).getAsFloat(), pv.get(2).getAsFloat()},
                            o.get("axis").getAsString().charAt(0), o.get("dir").getAsInt(), o.get("rate").getAsFloat()));
                }
                return out;
            } catch (Exception ex) {
                throw new IllegalStateException("Не удалось загрузить группы " + m + ": " + ex, ex);
            }
        });
    }
    static void clear() { GROUPS.clear(); }

    public ScoutRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0.4f;
    }

    @Override
    public void render(ScoutEntity e, float yaw, float pt, PoseStack ps, MultiBufferSource buf, int light) {
        // An out-of-range variant is clamped, e.g. 5 draws scout_raven and -1 draws scout_quad.
        int variant = net.minecraft.util.Mth.clamp(e.variant(), 0, MESH.length - 1);
        float K = SCALE[variant] / 16f;                  // масштаб варианта
        float yawL = Mth.rotLerp(pt, e.yRotO, e.getYRot());
        float pitch, roll;
        if (e.plane()) {
            pitch = net.minecraft.util.Mth.lerp(pt, e.xRotO, e.getXRot());
            // Roll follows the yaw change over the last tick: a 3° turn gives 18°, and a 10° turn
            // is capped at 35°.
            roll  = Mth.clamp(Mth.wrapDegrees(e.getYRot() - e.yRotO) * 6f, -35f, 35f); // крен на разворот
        } else {
            // наклон по смещению за тик: вперёд — тангаж, вбок — крен
            Vec3 v = new Vec3(e.getX() - e.xo, e.getY() - e.yo, e.getZ() - e.zo);
            double th = Math.toRadians(yawL);
            // fwd and side project the tick's horizontal displacement onto the yaw direction and
            // its perpendicular; 0.3 blocks forward in one tick gives a 12° pitch, while 0.6 is
            // capped at 22°.
            double fwd  = v.x * -Math.sin(th) + v.z *  Math.cos(th);
            double side = v.x * -Math.cos(th) + v.z * -Math.sin(th);
            pitch = (float) Mth.clamp(fwd * 40.0, -22.0, 22.0);
            roll  = (float) Mth.clamp(side * 40.0, -22.0, 22.0);
        }
        float spin = Mth.lerp(pt, e.rotO, e.rot);              // пропеллеры/роторы
        Mesh m = Mesh.get(MESH[variant]);
        float lod = Mesh.lod(e);
        ps.pushPose();
        ps.mulPose(Axis.YP.rotationDegrees(-90f - yawL));
        ps.mulPose(Axis.ZP.rotationDegrees(-pitch));           // тангаж
        ps.mulPose(Axis.XP.rotationDegrees(roll));             // крен
        m.draw("body", ps, buf, light, K, 0, 0, 0, 0, lod);            // корпус
        for (Rot r : groups(MESH[variant])) {                        // вращающиеся группы вокруг своих осей
            ps.pushPose();
            float[] p = r.pivot();
            // Shifting to the pivot, rotating and shifting back makes the group turn about its
            // pivot instead of the model origin; pivots are in mesh units, so they take the same K
            // as the drawing.
            ps.translate(p[0] * K, p[1] * K, p[2] * K);
            // Any axis letter other than x or z spins about Y.
            Axis ax = (r.axis() == 'x') ? Axis.XP : (r.axis() == 'z') ? Axis.ZP : Axis.YP;
            ps.mulPose(ax.rotationDegrees(spin * r.rate() * r.dir()));
            ps.translate(-p[0] * K, -p[1] * K, -p[2] * K);
            m.draw(r.name(), ps, buf, light, K, 0, 0, 0, 0, 1f);   // без LOD
            ps.popPose();
        }
        ps.popPose();
        super.render(e, yaw, pt, ps, buf, light);
    }

    @Override
    public ResourceLocation getTextureLocation(ScoutEntity e) {
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
