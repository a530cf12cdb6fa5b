/*
 * Loads a rig JSON and a mesh JSON from the serveair client resources and draws the mesh on the
 * CPU through the vanilla entity buffers. get builds one adapter per allowed key and caches it
 * until meshes reload. transforms walks the nodes parent-first to combine each node's local
 * transform with its parent's. draw and localBounds both start from that map. draw writes opaque
 * triangles at once and collects glass triangles, which it sorts far to near and emits afterwards
 * to the translucent buffer.
 */
package com.example.serveair;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.dralevio.aircraft.staged.AirframeMechanics;
import com.dralevio.aircraft.staged.RigMath;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

/** Client-only CPU adapter for serveair v4 rigs and their indexed meshes. */
public final class V4MeshAdapter
{
    /**
     * Holds per-node angles by node name, and any node missing from either map is posed at zero.
     * Map.copyOf copies both maps and rejects null keys or values.
     */
    public record Pose(Map<String, Double> nodeDegrees, Map<String, WheelPose> wheels)
    {
        public Pose { nodeDegrees = Map.copyOf(nodeDegrees); wheels = Map.copyOf(wheels); }

        public static Pose bind() { return new Pose(Map.of(), Map.of()); }
    }

    /** Steering and roll angles for wheel nodes. */
    public record WheelPose(double steerDegrees, double rollDegrees) {}

    /**
     * v packs eight floats per vertex: position xyz, texture uv, then normal xyz. indices holds
     * three vertex numbers per triangle.
     */
    private record Geometry(float[] v, int[] indices, boolean glass) {}

    private record Node(String name, String parent, AirframeMechanics.Vec pivot, AirframeMechanics.Vec axis,
            List<String> groups, boolean wheel) {}

    private final List<Node> nodes;
    private final Map<String, Geometry> groups;
    private final ResourceLocation texture;
    private final RenderType opaque, transparent;

    /**
     * Holds adapters by key. get fills it lazily and the reload hook empties it, so the next get
     * reads both resources again.
     */
    private static final Map<String, V4MeshAdapter> CACHE = new HashMap<>();
    static
    {
        // Drop cached adapters when meshes are reloaded.
        com.example.servearms.Mesh.onReload(CACHE::clear);
    }

    /**
     * Only the four listed keys are accepted, and any other string throws before a resource is
     * read.
     */
    public static V4MeshAdapter get(String key)
    {
        if (!key.matches("night_v4_(su57|f35|rafale|harrier)")) throw new IllegalArgumentException("not a v4 mesh");
        return CACHE.computeIfAbsent(key, V4MeshAdapter::new);
    }

    /**
     * Resolves path under the serveair namespace. A missing resource or a read failure becomes an
     * IllegalStateException that names the id.
     */
    private static JsonObject read(String path)
    {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("serveair", path);
        try (InputStream in = Minecraft.getInstance().getResourceManager().getResourceOrThrow(id).open();
             var r = new InputStreamReader(in, StandardCharsets.UTF_8))
        {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
        catch (IOException e) { throw new IllegalStateException("v4 resource " + id, e); }
    }

    private static AirframeMechanics.Vec vec(JsonArray a)
    {
        if (a.size() != 3) throw new IllegalArgumentException("vector size");
        return new AirframeMechanics.Vec(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble());
    }

    private V4MeshAdapter(String key)
    {
        JsonObject rig = read("rig/" + key + ".json");
        // Only rig schema 1 is accepted, and any other value aborts construction.
        if (rig.get("schema").getAsInt() != 1) throw new IllegalArgumentException("v4 rig schema");

        JsonObject mesh = read("mesh/" + key + ".tnm.json");
        groups = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : mesh.getAsJsonObject("parts").entrySet())
        {
            JsonObject part = e.getValue().getAsJsonObject();
            JsonArray jv = part.getAsJsonArray("v"), ji = part.getAsJsonArray("i");
            // For example, 24 floats and 6 indices pass as three vertices and two triangles, while
            // 25 floats would fail.
            if (jv.size() % 8 != 0 || ji.size() % 3 != 0) throw new IllegalArgumentException("mesh shape");
            float[] v = new float[jv.size()]; int[] i = new int[ji.size()];
            for (int k = 0; k < v.length; k++) { v[k] = jv.get(k).getAsFloat(); if (!Float.isFinite(v[k])) throw new IllegalArgumentException("mesh finite"); }
            // Indices count vertices, not float offsets, so with 24 floats only 0, 1 and 2 are
            // valid.
            for (int k = 0; k < i.length; k++) { i[k] = ji.get(k).getAsInt(); if (i[k] < 0 || i[k] >= v.length / 8) throw new IllegalArgumentException("mesh index"); }
            // Parts whose name ends in __glass go to the translucent pass and are depth-sorted by
            // draw.
            groups.put(e.getKey(), new Geometry(v, i, e.getKey().endsWith("__glass")));
        }

        nodes = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Map.Entry<String, JsonElement> e : rig.getAsJsonObject("nodes").entrySet())
        {
            JsonObject n = e.getValue().getAsJsonObject();
            String parent = n.get("parent").isJsonNull() ? null : n.get("parent").getAsString();
            // A parent must appear earlier in the nodes object, so transforms always finds an
            // already-combined parent transform.
            if (parent != null && !seen.contains(parent)) throw new IllegalArgumentException("parent must precede child");
            List<String> gr = new ArrayList<>();
            for (var g : n.getAsJsonArray("mesh_groups"))
            {
                String gn = g.getAsString();
                if (!groups.containsKey(gn)) throw new IllegalArgumentException("missing group");
                gr.add(gn);
            }
            nodes.add(new Node(e.getKey(), parent, vec(n.getAsJsonArray("pivot_mesh_units")),
                    vec(n.getAsJsonArray("axis_unit")).unit(), gr, n.has("wheel_spin_axis_unit")));
            seen.add(e.getKey());
        }
        texture = ResourceLocation.parse(rig.get("texture").getAsString());
        opaque = RenderType.entityCutoutNoCull(texture);
        transparent = RenderType.entityTranslucent(texture);
    }

    /**
     * Builds one transform per node in rig order. Wheel nodes take steer and roll from
     * pose.wheels, and other nodes turn by their angle about their axis, both given the node
     * pivot. A child's local transform is then applied inside its parent's through thenLocal.
     */
    private Map<String, RigMath.Transform> transforms(Pose pose)
    {
        Map<String, RigMath.Transform> out = new LinkedHashMap<>();
        for (Node n : nodes)
        {
            double degrees = pose.nodeDegrees.getOrDefault(n.name, 0.0);
            RigMath.Transform local = n.wheel
                ? RigMath.wheel(n.pivot, pose.wheels.getOrDefault(n.name, new WheelPose(0, 0)).steerDegrees,
                        pose.wheels.getOrDefault(n.name, new WheelPose(0, 0)).rollDegrees)
                : RigMath.node(n.pivot, n.axis, degrees);
            if (n.parent != null) local = out.get(n.parent).thenLocal(local);
            out.put(n.name, local);
        }
        return out;
    }

    /**
     * scale multiplies positions only after rigging. cameraLocal must be in the same unscaled rig
     * space, since both the depth sort and the facing test compare it with transformed vertices.
     */
    public void draw(PoseStack pose, MultiBufferSource buffers, int light, float scale, AirframeMechanics.Vec cameraLocal, Pose cpuPose)
    {
        Map<String, RigMath.Transform> tf = transforms(cpuPose);
        List<Triangle> glass = new ArrayList<>();
        int stride = 8;
        float[] world = new float[24]; // three transformed vertices at a time
        Vector3f p = new Vector3f(), n = new Vector3f();
        VertexConsumer vc = buffers.getBuffer(opaque);
        for (Node node : nodes) for (String groupName : node.groups)
        {
            Geometry g = groups.get(groupName);
            for (int t = 0; t < g.indices.length; t += 3)
            {
                // tri is the one shared scratch array. Opaque triangles are emitted before it is
                // overwritten, and glass triangles must be cloned before they are stored.
                float[] tri = world;
                RigMath.Transform tr = tf.get(node.name);
                double[] m = tr.rotation();
                AirframeMechanics.Vec translation = tr.translation();
                for (int c = 0; c < 3; c++)
                {
                    int src = g.indices[t + c] * stride, dst = c * stride;
                    double x = g.v[src], y = g.v[src + 1], z = g.v[src + 2];
                    // The position gets rotation plus translation and the uv is copied. The normal
                    // at offsets 5 to 7 is only rotated, because translation must not move a
                    // direction.
                    tri[dst] = (float)(m[0] * x + m[1] * y + m[2] * z + translation.x());
                    tri[dst + 1] = (float)(m[3] * x + m[4] * y + m[5] * z + translation.y());
                    tri[dst + 2] = (float)(m[6] * x + m[7] * y + m[8] * z + translation.z());
                    tri[dst + 3] = g.v[src + 3]; tri[dst + 4] = g.v[src + 4];
                    x = g.v[src + 5]; y = g.v[src + 6]; z = g.v[src + 7];
                    tri[dst + 5] = (float)(m[0] * x + m[1] * y + m[2] * z);
                    tri[dst + 6] = (float)(m[3] * x + m[4] * y + m[5] * z);
                    tri[dst + 7] = (float)(m[6] * x + m[7] * y + m[8] * z);
                }
                if (g.glass)
                {
                    // Depth is the squared distance from the centroid to cameraLocal, which is
                    // enough for ordering. For example, a centroid at (3,4,0) with the camera at
                    // the origin gives 25.
                    var center = new AirframeMechanics.Vec((tri[0] + tri[8] + tri[16]) / 3.0, (tri[1] + tri[9] + tri[17]) / 3.0, (tri[2] + tri[10] + tri[18]) / 3.0);
                    var delta = center.sub(cameraLocal);
                    glass.add(new Triangle(tri.clone(), delta.dot(delta)));
                }
                else emit(vc, pose.last(), tri, false, scale, light, p, n);
            }
        }
        // Glass is drawn back to front after all opaque geometry.
        glass.sort(Comparator.comparingDouble(Triangle::depth).reversed());
        VertexConsumer gvc = buffers.getBuffer(transparent);
        for (Triangle t : glass)
        {
            float[] v = t.v;
            var origin = new AirframeMechanics.Vec(v[0], v[1], v[2]);
            var front = new AirframeMechanics.Vec(v[8] - v[0], v[9] - v[1], v[10] - v[2])
                    .cross(new AirframeMechanics.Vec(v[16] - v[0], v[17] - v[1], v[18] - v[2]));
            // The cross product of the two edges gives the face normal for the stored winding. A
            // negative dot with the vector towards the camera means the camera sees the back, so
            // emit flips the winding and the normal.
            emit(gvc, pose.last(), v, front.dot(cameraLocal.sub(origin)) < 0, scale, light, p, n);
        }
    }

    private static void emit(VertexConsumer vc, PoseStack.Pose pose, float[] v, boolean backface,
            float scale, int light, Vector3f p, Vector3f nn)
    {
        // A triangle is emitted as a quad with the first vertex repeated; backfaces reverse the winding.
        for (int corner = 0; corner < 4; corner++)
        {
            // Corners read offsets 0, 8, 16, 16 for a front face and 0, 16, 8, 8 for a backface,
            // so one vertex is sent twice to fill the quad.
            int o = corner == 0 ? 0 : (backface ? (corner == 1 ? 16 : 8) : (corner == 1 ? 8 : 16));
            pose.pose().transformPosition(v[o] * scale, v[o + 1] * scale, v[o + 2] * scale, p);
            float sign = backface ? -1 : 1;
            pose.transformNormal(v[o + 5] * sign, v[o + 6] * sign, v[o + 7] * sign, nn);
            // Colour -1 is opaque white in packed ARGB. Positions are scaled before the pose
            // matrix, while normals go only through the pose normal matrix.
            vc.addVertex(p.x, p.y, p.z, -1, v[o + 3], v[o + 4], OverlayTexture.NO_OVERLAY, light, nn.x, nn.y, nn.z);
        }
    }

    private record Triangle(float[] v, double depth) {}

    /**
     * Returns a box in draw's unscaled rig space that covers every vertex of every group attached
     * to a node after posing. No scale is applied.
     */
    public AABB localBounds(Pose pose)
    {
        Map<String, RigMath.Transform> tf = transforms(pose);
        double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX,
               maxX = -minX, maxY = -minX, maxZ = -minX;
        for (Node node : nodes) for (String groupName : node.groups)
        {
            float[] v = groups.get(groupName).v;
            RigMath.Transform tr = tf.get(node.name);
            for (int i = 0; i < v.length; i += 8)
            {
                AirframeMechanics.Vec out = tr.point(new AirframeMechanics.Vec(v[i], v[i + 1], v[i + 2]));
                minX = Math.min(minX, out.x()); minY = Math.min(minY, out.y()); minZ = Math.min(minZ, out.z());
                maxX = Math.max(maxX, out.x()); maxY = Math.max(maxY, out.y()); maxZ = Math.max(maxZ, out.z());
            }
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }
}
