/*
 * Draws the launcher block entity from a view of its launch state machine, which is a server
 * snapshot. It extrapolates the step progress locally from the game time since the last sync and
 * derives the hatch, erection and animation values from it. It then rotates the scene to the
 * block's facing. If the structure is complete it draws the full launcher model; otherwise it
 * draws a plinth. A widened render box and a longer view distance keep the tall moving parts
 * visible.
 */
package com.example.servearms.ballistic.client;

import com.example.servearms.ballistic.LaunchFsm;
import com.example.servearms.ballistic.LauncherBE;
import com.example.servearms.ballistic.LauncherBlock;
import com.example.servearms.proj.client.Prims;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Renders the launcher ensemble in-world. Without a structure it gives a debug plinth. */
public class LauncherBER implements BlockEntityRenderer<LauncherBE> {

    public LauncherBER(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void render(LauncherBE be, float pt, PoseStack pose, MultiBufferSource buf, int light, int overlay) {
        // Also skips when the block is no longer a LauncherBlock, since reading FACING from
        // another block's state would fail.
        if (be.getLevel() == null || !(be.getBlockState().getBlock() instanceof LauncherBlock)) return;
        LaunchFsm fsm = be.fsmView();
        LaunchFsm.State st = fsm.state();
        // Progress is stored as a server snapshot, so smoothly advance it locally only between updates.
        float raw = fsm.progress() + (be.getLevel().getGameTime() - be.syncGame()) + pt;
        // Divides by the synced step length, at least 1, and clamps to [0, 1]. With progress 40, 5
        // ticks since the sync, pt 0.5 and a total of 100, this gives 0.455.
        float p = (float) Mth.clamp((double) raw / Math.max(1, be.syncTotal()), 0.0, 1.0);
        float hatch = be.hatchFraction(pt);
        // Erection animates only during ERECT. In every other state it snaps to 1 or 0 from the
        // erected flag.
        float erect = st == LaunchFsm.State.ERECT ? smooth(p) : (fsm.erected() ? 1f : 0f);
        // The animation code is chosen by priority: countdown 3, then any busy state 2, then READY
        // 1, otherwise 0.
        int anim = st == LaunchFsm.State.COUNTDOWN ? 3 : fsm.busy() ? 2 : st == LaunchFsm.State.READY ? 1 : 0;
        float time = be.getLevel().getGameTime() + pt;

        pose.pushPose();
        // Moves to the block's horizontal centre so the facing rotation turns the model about the
        // middle of the block.
        pose.translate(0.5, 0, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(-be.getBlockState().getValue(LauncherBlock.FACING).toYRot()));
        if (be.structured()) {
            BalModels.launcher(pose, buf, light, be.countryId(), hatch, erect, be.hasMissile(), anim, time);
        } else {
            // placeholder plinth
            VertexConsumer vc = buf.getBuffer(RenderType.entityCutoutNoCull(BalModels.PALETTE));
            Prims.Ctx c = new Prims.Ctx(vc, pose.last(), light);
            Prims.box(c, -0.45f, 0, -0.45f, 0.45f, 0.25f, 0.45f, 0);
            Prims.box(c, -0.3f, 0.25f, -0.3f, 0.3f, 0.3f, 0.3f, 5);
        }
        pose.popPose();
    }

    /**
     * Smoothstep 3t² − 2t³, which maps 0 to 0, 0.5 to 0.5 and 1 to 1 with zero slope at both ends,
     * so erection eases in and out.
     */
    private static float smooth(float t) { return t * t * (3 - 2 * t); }

    /**
     * The box runs from 3 blocks out and 12 down to the far corner of the block 4 out and 4 up, a
     * 7 by 16 by 7 region around the launcher.
     */
    @Override public AABB getRenderBoundingBox(LauncherBE be) {
        // enlarged so the moving parts of the ensemble are not culled
        return new AABB(
            Vec3.atLowerCornerOf(be.getBlockPos().offset(-3, -12, -3)),
            Vec3.atLowerCornerOf(be.getBlockPos().offset( 4,   4,  4))
        );
    }
    /**
     * Distance in blocks within which this renderer is drawn.
     */
    public int getViewDistance() { return 192; }
}
