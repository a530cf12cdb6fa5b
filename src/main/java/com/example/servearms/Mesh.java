/*
 * Loads meshes of named parts from a mod's JSON resource, caches them per mod id and directory,
 * and draws one part at a time through the current pose. Loading reorders each part's triangles
 * largest first, so the LOD limit, which draws only a prefix of the index array, drops the
 * smallest ones. Every draw copies the pose into static scalars before emitting triangles. All
 * instances share those scalars and scratch buffers, so two draws must not run at the same time. A
 * client resource reload empties the cache and runs the registered hooks, and meshes load again on
 * the next get.
 */
package com.example.servearms;

import com.example.servearms.seat.SeatConfig;
import com.example.servearms.seat.SeatMath;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Рантайм сетки: грузит {@code .tnm.json} один раз, отдаёт части по именам
 * и рисует их с текущей позой.
 */
public final class Mesh {
    public static final int WHITE = -1;

    /**
     * The texture is textures/mesh/<dir>.png and the geometry is mesh/<dir>.tnm.json in the same
     * namespace; only the serveair namespace gets a separate translucent type, and elsewhere
     * translucent is just cutout.
     */
    private Mesh(String modid, String dir) throws Exception {
        var rl = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(modid,
                "textures/mesh/" + dir + ".png");
        cutout = RenderType.entityCutoutNoCull(tex = rl);
        glassGroup = "serveair".equals(modid);
        translucent = glassGroup ? RenderType.entityTranslucent(rl) : cutout;
        // Каждая часть — массив вершин "v" и индексов треугольников "i".
        var rid = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(modid, "mesh/" + dir + ".tnm.json");
        // A missing resource, bad JSON or a missing parts, v or i key throws, and get wraps the
        // exception; the stream is closed in every case.
        try (var in = net.minecraft.client.Minecraft.getInstance().getResourceManager()
                .getResourceOrThrow(rid).open()) {
            var obj = com.google.gson.JsonParser.parseReader(new java.io.InputStreamReader(in,
                    java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
            for (var part : obj.getAsJsonObject("parts").entrySet()) {
                var o = part.getValue().getAsJsonObject();
                var verts = o.getAsJsonArray("v");
                var idx = o.getAsJsonArray("i");
                var v = new float[verts.size()];
                for (int j = 0; j < v.length; j++) v[j] = verts.get(j).getAsFloat();
                var i = new int[idx.size()];
                for (int j = 0; j < i.length; j++) i[j] = idx.get(j).getAsInt();
                // An index whose vertex lies past the end of v throws inside sortByArea, so bad
                // indices fail at load rather than mid-frame.
                groups.put(part.getKey(), new Group(v, sortByArea(v, i)));
            }
        }
    }

    /** Массив треугольников — самый крупный вперёд: с урезанным LOD мелочь уходит первой. */
    private static int[] sortByArea(float[] v, int[] i) {
        // The key is the squared length of the cross product, four times the squared area:
        // (0,0,0), (2,0,0), (0,1,0) gives (0,0,2), key 4, area 1, so no square root is needed to
        // order them.
        int tris = i.length / 3;
        var order = new Integer[tris];
        var area = new float[tris];
        for (int t = 0; t < tris; t++) {
            order[t] = t;
            int a = i[t * 3] * 8, b = i[t * 3 + 1] * 8, c = i[t * 3 + 2] * 8;
            float ux = v[b] - v[a], uy = v[b + 1] - v[a + 1], uz = v[b + 2] - v[a + 2];
            float vx = v[c] - v[a], vy = v[c + 1] - v[a + 1], vz = v[c + 2] - v[a + 2];
            float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
            area[t] = nx * nx + ny * ny + nz * nz;
        }
        // The sort is descending, and Arrays.sort on objects is stable, so equal keys keep file
        // order; indices past the last whole triple stay zero in out.
        Arrays.sort(order, (x, y) -> Float.compare(area[y], area[x]));
        int[] out = new int[i.length];
        for (int t = 0; t < tris; t++)
            System.arraycopy(i, order[t] * 3, out, t * 3, 3);
        return out;
    }

    /** Общее правило LOD-сетки — по дистанции камеры до сущности. */
    public static float lod(net.minecraft.world.entity.Entity e) {
        // Thresholds are squared distances in blocks: at 100 blocks d is 10000, past 48² = 2304
        // but under 110² = 12100, giving 0.5.
        double d = net.minecraft.client.Minecraft.getInstance().gameRenderer.getMainCamera()
                .getPosition().distanceToSqr(e.position());
        return d < 48 * 48 ? 1F : d < 110 * 110 ? .5F : d < 200 * 200 ? .25F : .12F;
    }

    /** Сетка из ресурсов servearms. */
    static Mesh get(String dir) {
        return get("servearms", dir);
    }

    /** Сетка из ресурсов мода {@code modid}; загружается один раз и кэшируется. */
    public static Mesh get(String modid, String dir) {
        // A failed load throws before put, so nothing is cached and the next call retries; the
        // maps have no locking.
        var ns = CACHE.computeIfAbsent(modid, k -> new HashMap<>());
        var m = ns.get(dir);
        if (m == null) {
            try {
                m = new Mesh(modid, dir);
            } catch (Exception e) {
                throw new IllegalStateException("Не удалось загрузить сетку " + dir + ": " + e, e);
            }
            ns.put(dir, m);
        }
        return m;
    }

    /** Хук, вызываемый после сброса кэша при перезагрузке ресурсов. */
    public static void onReload(Runnable r) {
        // Duplicates are found with equals, and hooks run in registration order.
        if (!RELOAD_HOOKS.contains(r)) RELOAD_HOOKS.add(r);
    }

    public static void clear() {
        // The cache is empty before any hook runs, so a hook calling get loads fresh meshes; an
        // Error from a hook is not caught and stops the loop.
        CACHE.clear();
        for (var r : RELOAD_HOOKS)
            try { r.run(); } catch (RuntimeException ig) { /* сбой хука не должен ронять перезагрузку */ }
    }

    public boolean has(String part) {
        return groups.containsKey(part);
    }

    /** Рисует часть целиком, белым цветом. */
    void draw(String part, PoseStack pose, MultiBufferSource buf, int light, float scale, float ox, float oy,
            float oz, float minSq) {
        draw(part, pose, buf, light, scale, ox, oy, oz, minSq, 1f, WHITE);
    }

    /** Как {@link #draw(String, PoseStack, MultiBufferSource, int, float, float, float, float, float)}, но с LOD. */
    void draw(String part, PoseStack pose, MultiBufferSource buf, int light, float scale, float ox, float oy,
            float oz, float minSq, float lod) {
        draw(part, pose, buf, light, scale, ox, oy, oz, minSq, lod, WHITE);
    }

    /**
     * Рисует часть. При {@code minSq} > 0 пропускает треугольники, первая
     * вершина которых ближе к ({@code ox}, {@code oy}, {@code oz}), чем
     * корень из {@code minSq}.
     * {@code lod} >= 1 — полная сетка, меньше — первые {@code lod×tris}
     * самых крупных треугольников (см. {@link #sortByArea}).
     */
    public void draw(String part, PoseStack pose, MultiBufferSource buf, int light, float scale, float ox, float oy,
            float oz, float minSq, float lod, int tint) {
        Group g = groups.get(part);
        if (g == null) return;
        // Glass handling needs a serveair mesh and a part named exactly glass.
        boolean glass = glassGroup && "glass".equals(part);
        var vc = buf.getBuffer(glass ? translucent : cutout);
        var last = pose.last();
        // This must run before tri in each draw, since the scalars are shared by all meshes and
        // hold the last pose loaded.
        loadPose(last);
        float[] v = g.v;
        int[] idx = g.idx;
        var lim = limit(idx, lod);
        // Keeps the RGB and sets alpha to 0x46, which is 70 of 255, so 0xFFFFFFFF becomes
        // 0x46FFFFFF.
        var t = glass ? (tint & 0xFFFFFF) | 0x46000000 : tint; // стекло полупрозрачное
        float cx = 0, cy = 0, cz = 0;
        boolean cull = false;
        // Стекло: грани, повёрнутые от камеры, отбрасываются.
        if (glass && SeatConfig.enabled()) {
            // Copied at once because camLocal returns a shared array that the next call
            // overwrites.
            float[] cam = camLocal(last, scale);
            cx = cam[0]; cy = cam[1]; cz = cam[2];
            cull = true;
        }
        for (int t0 = 0; t0 + 2 < lim; t0 += 3) {
            int o0 = idx[t0] * 8, o1 = idx[t0 + 1] * 8, o2 = idx[t0 + 2] * 8;
            if (cull) {
                float ax = v[o1] - v[o0], ay = v[o1 + 1] - v[o0 + 1], az = v[o1 + 2] - v[o0 + 2];
                float bx = v[o2] - v[o0], by = v[o2 + 1] - v[o0 + 1], bz = v[o2 + 2] - v[o0 + 2];
                float nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
                // A triangle is skipped when the vector from its first vertex to the camera points
                // against the cross-product normal, so winding order decides which side is the
                // front.
                if (nx * (cx - v[o0]) + ny * (cy - v[o0 + 1]) + nz * (cz - v[o0 + 2]) < 0) continue;
            }
            if (minSq > 0) {
                // Only the first vertex is tested, in raw model units before scale, so ox, oy, oz
                // and minSq are in those units too.
                float dx = v[o0] - ox, dy = v[o0 + 1] - oy, dz = v[o0 + 2] - oz;
                if (dx * dx + dy * dy + dz * dz < minSq) continue;
            }
            tri(vc, last, v, o0, o1, o2, scale, light, t);
        }
    }

    /**
     * Рисует часть без треугольников, попадающих в шар радиуса
     * {@code radius} вокруг {@code center} (в координатах модели).
     */
    public void drawCut(String part, PoseStack pose, MultiBufferSource buf, int light, float scale, float lod,
            float[] center, float radius, int tint) {
        Group g = groups.get(part);
        if (g == null) return;
        // Always cutout, with the tint as given, even for a glass part, and without camera
        // culling.
        var vc = buf.getBuffer(cutout);
        var last = pose.last();
        loadPose(last);
        float[] v = g.v;
        int[] idx = g.idx;
        var lim = limit(idx, lod);
        float radiusSq = radius * radius;
        float cx = center[0], cy = center[1], cz = center[2];
        // Unlike the minSq test in draw, this looks at the whole triangle and not just its first
        // vertex; the && chain calls triDistSq only when all six box checks pass.
        for (int t = 0; t + 2 < lim; t += 3) {
            int o0 = idx[t] * 8, o1 = idx[t + 1] * 8, o2 = idx[t + 2] * 8;
            // Быстрая проверка по габаритам, затем точное расстояние до треугольника.
            boolean inSphere = cx + radius > Math.min(v[o0], Math.min(v[o1], v[o2]))
                    && cx - radius < Math.max(v[o0], Math.max(v[o1], v[o2]))
                    && cy + radius > Math.min(v[o0 + 1], Math.min(v[o1 + 1], v[o2 + 1]))
                    && cy - radius < Math.max(v[o0 + 1], Math.max(v[o1 + 1], v[o2 + 1]))
                    && cz + radius > Math.min(v[o0 + 2], Math.min(v[o1 + 2], v[o2 + 2]))
                    && cz - radius < Math.max(v[o0 + 2], Math.max(v[o1 + 2], v[o2 + 2]))
                    && SeatMath.triDistSq(v, o0, o1, o2, cx, cy, cz) < radiusSq;
            if (inSphere) continue;
            tri(vc, last, v, o0, o1, o2, scale, light, tint);
        }
    }

    /** Положение камеры в координатах модели (с учётом масштаба); возвращает общий буфер. */
    public static float[] camLocal(PoseStack.Pose last, float scale) {
        // The inverse's translation column is where the pose's output origin lands in model space;
        // dividing by scale undoes the per-vertex scale so the result compares with raw vertex
        // positions.
        INV.set(last.pose()).invert();
        CAM[0] = INV.m30() / scale;
        CAM[1] = INV.m31() / scale;
        CAM[2] = INV.m32() / scale;
        return CAM;
    }


    /**
     * The outer key is the mod id and the inner key is the directory; get fills the cache and only
     * clear empties it.
     */
    private static final Map<String, Map<String, Mesh>> CACHE = new HashMap<>();
    private static final java.util.List<Runnable> RELOAD_HOOKS = new java.util.ArrayList<>();

    /** {@code v} — по 8 float на вершину: позиция, UV, нормаль; {@code idx} — тройки индексов. */
    record Group(float[] v, int[] idx) {}

    final Map<String, Group> groups = new HashMap<>();
    final net.minecraft.resources.ResourceLocation tex;
    private final RenderType cutout;
    private final RenderType translucent;
    /** Часть glass рисуется полупрозрачной. */
    private final boolean glassGroup;

    /** Переиспользуемые буферы рисовальщика — без GC-трафика в кадре. */
    private static final Matrix4f INV = new Matrix4f();
    private static final Vector3f NRM = new Vector3f();
    private static final float[] CAM = new float[3];
    /** Матрица текущей позы — скалярами. */
    private static float m00, m01, m02, m10, m11, m12, m20, m21, m22, m30, m31, m32;

    /** Число индексов, рисуемых при данном LOD. */
    private static int limit(int[] idx, float lod) {
        // idx.length / 3 counts whole triangles: 300 indices at LOD 0.25 gives 25 triangles, or 75
        // indices, and at least one triangle is always kept.
        return lod >= 1 ? idx.length : Math.max(3, (int) (idx.length / 3 * lod) * 3);
    }

    private static void loadPose(PoseStack.Pose last) {
        var m = last.pose();
        m00 = m.m00(); m01 = m.m01(); m02 = m.m02();
        m10 = m.m10(); m11 = m.m11(); m12 = m.m12();
        m20 = m.m20(); m21 = m.m21(); m22 = m.m22();
        m30 = m.m30(); m31 = m.m31(); m32 = m.m32();
    }

    private static void tri(com.mojang.blaze3d.vertex.VertexConsumer vc, PoseStack.Pose last, float[] v,
            int o0, int o1, int o2, float scale, int light, int tint) {
        // Each triangle gets four vertices because the entity render types take quads.
        vertex(vc, last, v, o0, scale, light, tint);
        vertex(vc, last, v, o1, scale, light, tint);
        vertex(vc, last, v, o2, scale, light, tint);
        vertex(vc, last, v, o2, scale, light, tint); // четвёртый = третий: треугольник как вырожденный четырёхугольник
    }

    private static void vertex(com.mojang.blaze3d.vertex.VertexConsumer vc, PoseStack.Pose last, float[] v,
            int off, float scale, int light, int tint) {
        // Position is scaled before the pose, which matches the division in camLocal; the normal
        // skips the scale and goes through the pose's normal transform into the shared NRM.
        float x = v[off] * scale, y = v[off + 1] * scale, z = v[off + 2] * scale;
        last.transformNormal(v[off + 5], v[off + 6], v[off + 7], NRM);
        // With w = 1, the result is the pose's three columns weighted by x, y and z, plus the
        // translation m30 to m32.
        vc.addVertex(m00 * x + m10 * y + m20 * z + m30,
                m01 * x + m11 * y + m21 * z + m31,
                m02 * x + m12 * y + m22 * z + m32,
                tint, v[off + 3], v[off + 4], OverlayTexture.NO_OVERLAY, light, NRM.x, NRM.y, NRM.z);
    }

    @EventBusSubscriber(modid = "servearms", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Reload {
        private Reload() {}

        /**
         * Runs once on the client mod bus, and the listener it adds fires on every later reload.
         */
        @SubscribeEvent
        public static void register(RegisterClientReloadListenersEvent e) {
            // При перезагрузке ресурсов кэш сеток сбрасывается.
            e.registerReloadListener((net.minecraft.server.packs.resources.ResourceManagerReloadListener) rm -> Mesh.clear());
        }
    }
}
