/*
 * Client renderer that draws a radar station from named mesh groups: a fixed "base" and an
 * "antenna" turned about a vertical line through a pivot read from a JSON resource. The station's
 * model picks the mesh, the block's FACING orients it, and the detail level drops with camera
 * distance. The angle comes from game time plus partial tick, so every client shows the same
 * phase; it is zero while the station is off.
 */
package com.example.serveradar;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Рендер радар-станции по её мешу: корпус (base) неподвижен, антенна (antenna) вращается
 * вокруг своей оси, пока станция включена. Фаза вращения берётся от игрового времени.
 */
public class RadarStationBER implements BlockEntityRenderer<RadarStationBE> {

    /**
     * Scale factor passed to every draw and applied to pivot offsets; 0.0625 is one sixteenth of a
     * block.
     */
    private static final float K = 0.0625f;
    /** 360°/80 тиков (≈1 об/4 с). */
    private static final float DEG_PER_TICK = 4.5f;

    public RadarStationBER(BlockEntityRendererProvider.Context ctx) {
    }

    /**
     * Pivot cache keyed by mesh name. A failed load is cached as zeros too, so the file is not
     * read again until clearPivots.
     */
    private static final Map<String, float[]> PIVOT = new HashMap<>();

    /** Сброс кеша осей антенн. */
    static void clearPivots() {
        PIVOT.clear();
    }

    /** Ось вращения антенны (x, y, z) из mesh/<меш>_groups.json; при ошибке — (0, 0, 0). */
    private static float[] pivot(String mesh) {
        return PIVOT.computeIfAbsent(mesh, m -> {
            try {
                var rl = ResourceLocation.fromNamespaceAndPath(
                        "serveradar", "mesh/" + m + "_groups.json");
                try (InputStream s = Minecraft.getInstance().getResourceManager()
                        .getResourceOrThrow(rl).open()) {
                    JsonArray p = JsonParser
                            .parseReader(new InputStreamReader(s, StandardCharsets.UTF_8))
                            .getAsJsonObject().getAsJsonObject("antenna").getAsJsonArray("pivot");
                    // Only the first three numbers of antenna.pivot are used. A missing group, a
                    // short array or an unreadable resource falls into the catch and yields the
                    // origin.
                    return new float[]{p.get(0).getAsFloat(), p.get(1).getAsFloat(), p.get(2).getAsFloat()};
                }
            } catch (Exception e) {
                return new float[]{0f, 0f, 0f};
            }
        });
    }

    @Override
    public void render(RadarStationBE be, float partialTick, PoseStack pose, MultiBufferSource buffers,
                       int light, int overlay) {
        if (be.getLevel() == null) return;
        BlockState state = be.getBlockState();
        if (!(state.getBlock() instanceof RadarStationBlock)) return;

        // Model values above the last index fall back to the last mesh.
        String mesh = RadarStationBE.MESH[Math.min(be.model, RadarStationBE.MESH.length - 1)];
        Mesh m = Mesh.get(mesh);
        Direction facing = state.getValue(RadarStationBlock.FACING);
        float lod = 1f;
        double dist2 = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition()
                .distanceToSqr(be.getBlockPos().getX() + 0.5, be.getBlockPos().getY() + 0.5, be.getBlockPos().getZ() + 0.5);
        // Detail steps down by camera distance: full up to 48 blocks, half up to 110, a quarter up
        // to 200, and 0.12 beyond. Example: at 100 blocks dist2 is 10000, which is under 12100, so
        // lod is 0.5.
        if (dist2 > 48 * 48) lod = dist2 < 110 * 110 ? 0.5f : dist2 < 200 * 200 ? 0.25f : 0.12f;

        pose.pushPose();
        // Centring on X and Z makes the facing rotation turn the mesh about the block's vertical
        // centre line.
        pose.translate(0.5, 0, 0.5);
        // Поворот меша по направлению блока.
        pose.mulPose(Axis.YP.rotationDegrees(-90f - facing.toYRot()));

        // Корпус — без вращения.
        m.draw("base", pose, buffers, light,
                K, 0, 0, 0, 0, lod);

        // Антенна вращается вокруг своей оси, пока станция включена.
        float deg = be.online() ? (float) (((be.getLevel().getGameTime() + (double) partialTick) * DEG_PER_TICK) % 360.0) : 0f;
        float[] c = pivot(mesh);
        // Translate to the pivot, rotate, then translate back, so the antenna turns about a
        // vertical line through pivot X and Z. Pivot Y is not used.
        pose.translate(c[0] * K, 0, c[2] * K);
        pose.mulPose(Axis.YP.rotationDegrees(-deg));
        pose.translate(-c[0] * K, 0, -c[2] * K);
        m.draw("antenna", pose, buffers, light,
                K, 0, 0, 0, 0, lod);

        pose.popPose();
    }

    @Override
    public AABB getRenderBoundingBox(RadarStationBE be) {
        // Grown by 3 blocks sideways and 2.5 vertically so the larger mesh is still considered for
        // drawing when only part of it is in view.
        return new AABB(be.getBlockPos()).inflate(3, 2.5, 3);
    }

    @Override
    public boolean shouldRenderOffScreen(RadarStationBE be) {
        return false;
    }

    @Override
    public int getViewDistance() {
        // Camera distance limit read by the default shouldRender check.
        return 128;
    }
}
