/*
 * Vehicle models made of named parts, each a list of boxes in blocks around the entity origin,
 * read from assets/<namespace>/models/entity/<path>.json:
 *   {"texture": "ns:textures/entity/x.png", "parts": [{"name": "body", "boxes": [[x0,y0,z0,x1,y1,z1]]}]}
 * Models are loaded once per id; a missing file gives an empty model. draw adds a part's box
 * faces to an entity buffer with one colour; RenderConsumer lets a renderer draw a part itself.
 */
package com.example.serveflight.client.render.entity.renderer.utils;

import com.example.serveflight.Main;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Models are read once from the classpath and then served from a static cache.
 */
public final class ModelPartRenderer {
    private ModelPartRenderer() {}

    /**
     * E is the entity type; a consumer gets the same pose, buffers and light that the plain draw
     * would have used.
     */
    @FunctionalInterface
    public interface RenderConsumer<E> {
        void render(Part part, E entity, PoseStack pose, MultiBufferSource buffers, int light, float tickDelta);
    }

    /**
     * Each box holds six floats, the min corner then the max corner: x0, y0, z0, x1, y1, z1.
     */
    public record Part(String name, List<float[]> boxes) {
    }

    public record Model(ResourceLocation texture, List<Part> parts) {
    }

    /**
     * A plain HashMap with no clearing: every id is read once, and a missing or broken model stays
     * cached as it was first read.
     */
    private static final Map<ResourceLocation, Model> MODELS = new HashMap<>();

    public static Model load(ResourceLocation id) {
        // computeIfAbsent calls read only for an id not yet in the cache, so repeated render calls
        // cost a map lookup.
        return MODELS.computeIfAbsent(id, ModelPartRenderer::read);
    }

    private static Model read(ResourceLocation id) {
        // For serveflight:airship the path is /assets/serveflight/models/entity/airship.json; the
        // leading slash makes getResourceAsStream resolve from the classpath root.
        String path = "/assets/" + id.getNamespace() + "/models/entity/" + id.getPath() + ".json";
        List<Part> parts = new ArrayList<>();
        // The texture defaults to serveflight:textures/entity/airship.png for that id, unless the
        // JSON has a "texture" key.
        ResourceLocation texture = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "textures/entity/" + id.getPath() + ".png");
        try (InputStream in = ModelPartRenderer.class.getResourceAsStream(path)) {
            // With no resource the model has no parts, so render draws nothing for it.
            if (in == null) {
                Main.LOGGER.warn("Нет модели {} ({})", id, path);
                return new Model(texture, parts);
            }
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            if (json.has("texture")) texture = ResourceLocation.parse(json.get("texture").getAsString());
            // A missing "parts" array gives null here and throws inside the loop; the catch below
            // then keeps whatever parts were parsed before the failure.
            for (JsonElement p : json.getAsJsonArray("parts")) {
                JsonObject part = p.getAsJsonObject();
                List<float[]> boxes = new ArrayList<>();
                for (JsonElement b : part.getAsJsonArray("boxes")) {
                    JsonArray a = b.getAsJsonArray();
                    float[] box = new float[6];
                    // A box array with fewer than six numbers throws and ends parsing, while
                    // entries past the sixth are ignored.
                    for (int i = 0; i < 6; i++) box[i] = a.get(i).getAsFloat();
                    boxes.add(box);
                }
                parts.add(new Part(part.get("name").getAsString(), boxes));
            }
        } catch (Exception e) {
            // Any parse error is logged and not rethrown, so the model returns with the texture
            // and the parts read so far.
            Main.LOGGER.warn("Модель {} не прочитана: {}", id, e.toString());
        }
        return new Model(texture, parts);
    }

    /** Six faces per box, UV 0..1 per face, in the given ARGB colour. */
    public static void draw(Part part, ResourceLocation texture, int color, PoseStack pose, MultiBufferSource buffers, int light) {
        // The no-cull render type draws both sides of each face, so the winding order of the
        // corners does not hide faces.
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(texture));
        // The pose is taken once, so the caller's rotations apply to every box of the part.
        PoseStack.Pose last = pose.last();
        for (float[] b : part.boxes()) {
            float x0 = b[0], y0 = b[1], z0 = b[2], x1 = b[3], y1 = b[4], z1 = b[5];
            // The faces come in order bottom (-Y), top (+Y), north (-Z), south (+Z), west (-X) and
            // east (+X); for the box [0,0,0,1,2,1] the bottom corners are (0,0,0), (1,0,0),
            // (1,0,1) and (0,0,1).
            face(vc, last, color, light, 0, -1, 0, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1);
            face(vc, last, color, light, 0, 1, 0, x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0);
            face(vc, last, color, light, 0, 0, -1, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0);
            face(vc, last, color, light, 0, 0, 1, x1, y0, z1, x1, y1, z1, x0, y1, z1, x0, y0, z1);
            face(vc, last, color, light, -1, 0, 0, x0, y0, z1, x0, y1, z1, x0, y1, z0, x0, y0, z0);
            face(vc, last, color, light, 1, 0, 0, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1);
        }
    }

    private static void face(VertexConsumer vc, PoseStack.Pose last, int color, int light, float nx, float ny, float nz,
                             float... corners) {
        Matrix4f pm = last.pose();
        // The normal goes through the pose's normal matrix so that lighting follows the rotated
        // hull; positions use the full pose matrix below.
        Vector3f n = last.normal().transform(nx, ny, nz, new Vector3f());
        // Each face stretches the whole texture over itself: the first corner gets UV (0,1), the
        // second (0,0), the third (1,0) and the fourth (1,1).
        float[][] uv = {{0, 1}, {0, 0}, {1, 0}, {1, 1}};
        for (int i = 0; i < 4; i++) {
            Vector3f p = pm.transformPosition(corners[i * 3], corners[i * 3 + 1], corners[i * 3 + 2], new Vector3f());
            // corners holds four xyz triples read in order, and each vertex takes the one ARGB
            // colour for the whole part.
            vc.addVertex(p.x, p.y, p.z, color, uv[i][0], uv[i][1], OverlayTexture.NO_OVERLAY, light, n.x, n.y, n.z);
        }
    }
}
