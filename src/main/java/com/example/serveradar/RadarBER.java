/*
 * Client renderer for one block of a gw × gh radar screen. Each block asks ClientRadar for the
 * shared map texture, sized 64 pixels per block, and draws only its own slice. The slice is a
 * single full-bright quad just in front of the block's facing side. The grid position gx, gy
 * selects the slice, and the outer edges of the grid are trimmed to leave a frame.
 */
package com.example.serveradar;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;

/** Рендер одного блока экрана радара: его часть текстуры карты на сетке gw × gh. */
public class RadarBER implements BlockEntityRenderer<RadarBlockEntity> {

    private static final int PX = 64;

    public RadarBER(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void render(RadarBlockEntity be, float pt, PoseStack ps, MultiBufferSource buf, int light, int overlay) {
        BlockState st = be.getBlockState();
        // Checked before reading FACING, since only a RadarBlock state is known to carry that
        // property.
        if (!(st.getBlock() instanceof RadarBlock)) return; // блок уже не радар — не рисуем
        Direction f = st.getValue(RadarBlock.FACING);
        Direction right = f.getCounterClockWise();
        int gw = be.gw, gh = be.gh;
        int pxW = gw * PX, pxH = gh * PX; // 64 px текстуры на блок
        ResourceLocation tex = ClientRadar.texture(be.key(), pxW, pxH, be.radius());

        // UV-подрез: на внешних краях сетки отступ 1/16 блока под рамку
        float m = 1f / 16f;
        // Outer edges are trimmed by 1/16 of a block in both texture and geometry, so the image
        // keeps its scale. For gw = 3 and gx = 0, u0 = (1/16)/3 ≈ 0.021 and u1 = 1/3.
        float l = be.gx == 0 ? m : 0f, r = be.gx == gw - 1 ? m : 0f;
        float b = be.gy == 0 ? m : 0f, t = be.gy == gh - 1 ? m : 0f;
        float uw = 1f / gw, vh = 1f / gh;
        // V is flipped because gy counts up from the bottom row while v grows downward. With gh =
        // 2, gy = 0 maps to v 0.5 through 1 - 1/32.
        float u0 = be.gx * uw + l * uw, u1 = (be.gx + 1) * uw - r * uw,
              v1 = (gh - be.gy) * vh - b * vh, v0 = (gh - 1 - be.gy) * vh + t * vh;

        // квад чуть вынесен за лицевую грань блока (0.502) — без z-fight
        float nx = f.getStepX(), nz = f.getStepZ(), rx = right.getStepX(), rz = right.getStepZ();
        // The quad centre sits 0.502 blocks out from the block centre along the facing. The
        // counter-clockwise direction gives its horizontal width axis.
        float cx = 0.5f + nx * 0.502f, cz = 0.5f + nz * 0.502f;
        float xl = -0.5f + l, xr = 0.5f - r, yb = -0.5f + b, yt = 0.5f - t;

        VertexConsumer vc = buf.getBuffer(RenderType.entityCutoutNoCull(tex));
        Matrix4f mat = ps.last().pose();
        // Packed full-bright light, so the screen ignores world lighting.
        int lt = LightTexture.FULL_BRIGHT;
        // Corners go top-left, bottom-left, bottom-right, top-right as seen by a viewer facing the
        // screen.
        v(vc, ps, mat, cx + rx * xl, 0.5f + yt, cz + rz * xl, u0, v0, lt, nx, nz);
        v(vc, ps, mat, cx + rx * xl, 0.5f + yb, cz + rz * xl, u0, v1, lt, nx, nz);
        v(vc, ps, mat, cx + rx * xr, 0.5f + yb, cz + rz * xr, u1, v1, lt, nx, nz);
        v(vc, ps, mat, cx + rx * xr, 0.5f + yt, cz + rz * xr, u1, v0, lt, nx, nz);
    }

    private static void v(VertexConsumer vc, PoseStack ps, Matrix4f mat,
                          float x, float y, float z, float u, float v, int light, float nx, float nz) {
        vc.addVertex(mat, x, y, z).setColor(255, 255, 255, 255).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(ps.last(), nx, 0, nz);
    }

    /**
     * The screen is not drawn from more than 64 blocks away.
     */
    @Override public int getViewDistance() { return 64; }
    @Override public boolean shouldRenderOffScreen(RadarBlockEntity be) { return false; }
}
