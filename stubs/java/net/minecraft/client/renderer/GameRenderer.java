/* Stand-in for Minecraft 1.21.1's GameRenderer (stubs/): the main camera and one level pass per frame: camera setup,
   the FOV and camera-angle events, the level stage events, and each block entity with a registered renderer within
   that renderer's view distance rendered at its place (its drawing dropped). */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final LevelRenderer levelRenderer = new LevelRenderer();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    public void renderLevel(DeltaTracker dt) {
        float pt = dt.getGameTimeDeltaPartialTick(true);
        var type = minecraft.options.getCameraType();
        mainCamera.setup(minecraft.level, minecraft.getCameraEntity(), !type.isFirstPerson(), type.isMirrored(), pt);
        float modifier = 1.0F;
        if (minecraft.player != null)
            modifier = Minecraft.post(new ComputeFovModifierEvent(minecraft.player, modifier)).getNewFovModifier();
        Minecraft.post(new ViewportEvent.ComputeFov(mainCamera, pt, minecraft.options.fov().get() * modifier));
        var angles = Minecraft.post(new ViewportEvent.ComputeCameraAngles(mainCamera, pt, mainCamera.getYRot(),
                mainCamera.getXRot(), 0f));
        mainCamera.setAnglesInternal(angles.getYaw(), angles.getPitch());
        PoseStack ps = new PoseStack();
        Frustum frustum = new Frustum();
        // Every stage is posted back to back with nothing drawn between, unlike Minecraft, which
        // posts each one where it draws that stage.
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values())
            Minecraft.post(new RenderLevelStageEvent(stage, levelRenderer, ps, dt, mainCamera, frustum));
        var cam = mainCamera.getPosition();
        for (var be : minecraft.level.blockEntityList()) {
            var r = minecraft.getBlockEntityRenderDispatcher().getRenderer(be);
            var at = be.getBlockPos();
            if (r == null || net.minecraft.world.phys.Vec3.atCenterOf(at).distanceTo(cam) > r.getViewDistance()) continue;
            ps.pushPose();
            ps.translate(at.getX() - cam.x, at.getY() - cam.y, at.getZ() - cam.z);
            // Light is fixed at full bright here; Minecraft uses the light at the block entity.
            r.render(be, pt, ps, minecraft.renderBuffers().bufferSource(), 0xF000F0,
                    net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
            ps.popPose();
        }
    }
}
