/*
 * Client renderer that draws a SupplyHeli from its craft's mesh. It lowers the model so ymin sits
 * at the entity origin and turns it to the interpolated yaw. It then draws each named group,
 * spinning groups with a nonzero rate about their pivot by the interpolated rotor angle. Crafts
 * without a mesh draw nothing. The nested Client class registers the renderer on the mod bus when
 * the entity type exists.
 */
package com.example.serveair;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Рендер вертолёта снабжения: группы из crafts.json рисуются мешем,
 * вращающиеся группы крутятся вокруг своих pivot'ов.
 */
public class SupplyHeliRenderer extends EntityRenderer<SupplyHeli> {
    public SupplyHeliRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        shadowRadius = 0;
    }

    @Override
    public void render(SupplyHeli e, float yaw, float pt, PoseStack m,
                       MultiBufferSource buf, int light) {
        Spec.Craft c;
        // craft() can throw if Spec failed to load; the frame is then skipped instead of crashing
        // the client.
        try {
            c = e.craft();
        } catch (Throwable r) {
            return;
        }
        if (c == null || c.mesh() == null) {
            return;
        }
        float k = c.scale();
        // The same pixels-to-blocks factor as Craft.blocks.
        double ik = k / 16.0;
        float spin = Mth.lerp(pt, e.rotO, e.rot);
        Mesh mesh = Mesh.get(c.mesh());
        m.pushPose();
        // With ymin -2 and scale 1, the model is raised by 0.125 blocks.
        m.translate(0, -(c.ymin() * k) / 16.0, 0); // низ модели на уровень земли
        // The -90 offset undoes the one added in SupplyHeli.lookAt.
        m.mulPose(Axis.YP.rotationDegrees(-90 - Mth.rotLerp(pt, e.yRotO, e.getYRot())));
        for (Map.Entry<String, Spec.Group> g : c.groups().entrySet()) {
            Spec.Group gr = g.getValue();
            m.pushPose();
            // вращающаяся группа крутится вокруг своего pivot
            if (gr.rate() != 0) {
                float[] p = gr.pivot();
                m.translate(p[0] * ik, p[1] * ik, p[2] * ik);
                m.mulPose(("z".equals(gr.axis())
                    ? Axis.ZP : Axis.YP).rotationDegrees(spin * gr.rate() * gr.dir()));
                m.translate(-p[0] * ik, -p[1] * ik, -p[2] * ik);
            }
            mesh.draw(g.getKey(), m, buf, light, (float) ik, 0, 0, 0, 0);
            m.popPose();
        }
        m.popPose();
        // Called after the final popPose so the base renderer sees the entity's untransformed
        // pose.
        super.render(e, yaw, pt, m, buf, light);
    }

    @Override
    public ResourceLocation getTextureLocation(SupplyHeli e) {
        return InventoryMenu.BLOCK_ATLAS;
    }

    @EventBusSubscriber(modid = "serveair", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Client {
        private Client() {
        }

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
            // Matches the null check in SupplyHeli.dispatch: without a registered type, nothing is
            // spawned or rendered.
            if (SupplyReg.HELI != null) {
                e.registerEntityRenderer(SupplyReg.HELI, SupplyHeliRenderer::new);
            }
        }
    }
}
