/*
 * Draws an aircraft entity on the client in one of three ways: through NightRender, through a
 * shared mesh split into named groups, or through per-part baked item models. All three use one
 * pose frame built from interpolated yaw, pitch and bank. render first lets NightRender draw.
 * Otherwise it raises the light for the engine, works out the angles and, for the local player
 * riding in first person, a camera position in model units that both the mesh and the item-model
 * paths use to leave out geometry around the viewer. Both paths then draw cruise missiles on
 * pylons, pop the frame and call the base renderer.
 */
package com.example.serveair;

import com.example.servecruise.client.CruiseRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.dralevio.tnnet.client.side.TnClientVehicles;

import java.util.Map;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class AircraftRenderer extends EntityRenderer<AircraftEntity> {
    public AircraftRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 1.5F;
    }

    /**
     * With night rendering on, visibility needs both the entity's own distance check and a frustum
     * test against NightRender.bounds; otherwise the base renderer's culling applies unchanged.
     */
    @Override
    public boolean shouldRender(AircraftEntity e, Frustum f, double cx, double cy, double cz) {
        // Night rendering culls against its own bounds
        return e.night.enabled() ? e.shouldRender(cx, cy, cz) && f.isVisible(NightRender.bounds(e))
                : super.shouldRender(e, f, cx, cy, cz);
    }

    /**
     * Maps a part model name to a standalone model in the serveair namespace with an item/ prefix,
     * so "wing" becomes serveair:item/wing.
     */
    static ModelResourceLocation loc(String path) {
        return ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("serveair", "item/" + path));
    }

    @Override
    public void render(AircraftEntity e, float yaw, float partial, PoseStack pose, MultiBufferSource buf, int light) {
        // Night rendering takes over entirely when it draws
        if (NightRender.draw(e, partial, pose, buf, light)) return;
        // Engine glow: raise block light only while alive with the throttle up
        if (e.throttle() > 0.05f && e.hp() > 0f) {
            // Example: throttle 0.5 gives torch 9, so block light 4 rises to 9 while block light
            // 12 stays 12; the sky component passes through untouched.
            int blk = LightTexture.block(light), sky = LightTexture.sky(light);
            float torch = 6.0f + 6.0f * e.throttle(); // 6 at low throttle → 12 at full
            light = LightTexture.pack(Math.min(15, Math.max(blk, Math.round(torch))), sky);
        }
        Spec.Craft c = e.craft();
        // S is the craft scale; S/16 below converts model units to blocks, so S=16 makes one model
        // unit one block.
        final float S = c.scale();
        final float yRot = Mth.rotLerp(partial, e.yRotO, e.getYRot());
        final float pitch = Mth.lerp(partial, e.xRotO, e.getXRot());
        float bank = Mth.lerp(partial, e.rollO, e.rollV);
        // A finite visual roll from the vehicle client overrides the lerped bank
        float wb = TnClientVehicles.visualRoll(e);
        // A NaN or infinite visualRoll means no override, and the interpolated bank is kept.
        if (Float.isFinite(wb)) bank = wb;
        final float rotP = Mth.lerp(partial, e.rotO, e.rot);
        // Own player in first person: the camera position is brought into the craft's
        // model space so cockpit geometry around it can be hidden
        Minecraft mc = Minecraft.getInstance();
        // True only when the local player rides this exact entity in first person; anyone watching
        // another aircraft still sees the full model.
        boolean firstPerson = mc.options.getCameraType() == CameraType.FIRST_PERSON
                && mc.player != null && mc.player.getVehicle() == e;
        Vec3 ownCam = null;
        if (firstPerson) {
            // The entity position is interpolated with the same partial tick as the draw, so d
            // matches the rendered frame rather than the last tick.
            Vec3 d = mc.gameRenderer.getMainCamera().getPosition()
                    .subtract(new Vec3(
                            Mth.lerp(partial, e.xo, e.getX()),
                            Mth.lerp(partial, e.yo, e.getY()),
                            Mth.lerp(partial, e.zo, e.getZ())));
            // camera offset shifted to the mesh frame, un-rotated by the cabin
            // rotation and scaled to model units
            Vector3f cl = new Vector3f((float) d.x,
                    (float) (d.y + c.ymin() * S / 16.0), (float) d.z);
            // Adding ymin*S/16 to y undoes the downward translate applied to the pose below. The
            // conjugate of cabinRot reverses the cabin rotation, and 16/S turns blocks into model
            // units: with S=2, a 0.5 block offset becomes 4 units.
            e.cabinRot(partial).conjugate().transform(cl);
            cl.mul(16f / S);
            ownCam = new Vec3(cl.x, cl.y, cl.z);
        }
        pose.pushPose();
        // The origin moves down before any rotation, so every rotation below turns about this
        // shifted point.
        pose.translate(0, -c.ymin() * S / 16.0, 0);
        // Yaw comes first, then pitch about Z and bank about X, each turning within the frame left
        // by the previous one.
        pose.mulPose(Axis.YP.rotationDegrees(-90 - yRot));
        pose.mulPose(Axis.ZP.rotationDegrees(-pitch));
        pose.mulPose(Axis.XP.rotationDegrees(bank));

        if (c.mesh() != null) {
            // One draw per group; animated groups rotate about their pivot
            Mesh m = Mesh.get(c.mesh());
            double ms = S / 16.0;
            for (Map.Entry<String, Spec.Group> g : c.groups().entrySet()) {
                if (firstPerson && "glass".equals(g.getKey())) continue; // no glass in first person
                // Each group draws under its own push and pop, so one group's pivot rotation never
                // carries into the next.
                pose.pushPose();
                Spec.Group gr = g.getValue();
                // Animated groups spin about their pivot: translate to it, rotate, translate back.
                // The angle is rotP*rate*dir, so rotP 10, rate 3 and dir -1 give -30 degrees. Any
                // axis value other than "z" rotates about Y.
                if (gr.rate() != 0) {
                    float[] pv = gr.pivot();
                    pose.translate(pv[0] * ms, pv[1] * ms, pv[2] * ms);
                    pose.mulPose(("z".equals(gr.axis()) ? Axis.ZP : Axis.YP)
                            .rotationDegrees(rotP * gr.rate() * gr.dir()));
                    pose.translate(-pv[0] * ms, -pv[1] * ms, -pv[2] * ms);
                }
                // Fixed groups other than cabin and glass get the camera position in first person
                boolean nearCam = firstPerson && gr.rate() == 0 && ownCam != null
                        && !"cabin".equals(g.getKey()) && !"glass".equals(g.getKey());
                m.draw(g.getKey(), pose, buf, light, (float) ms,
                        nearCam ? (float) ownCam.x : 0, nearCam ? (float) ownCam.y : 0, nearCam ? (float) ownCam.z : 0, nearCam ? 30 : 0,
                        nearCam ? 1f : Mesh.lod(e));
                pose.popPose();
            }
            // Cockpit panels in first person
            if (firstPerson) PanelGfx.draw(e, c, pose, buf, (float) ms);
            // Missiles are drawn in the craft pose, outside every group's animation.
            cruiseOnPylons(e, c, pose, buf, light);
            pose.popPose();
            // super.render runs after the pop, so it gets the unrotated stack; the return skips
            // the item-model path.
            super.render(e, yaw, partial, pose, buf, light);
            return;
        }

        // Item-model parts drawn from the block atlas
        VertexConsumer vc = buf.getBuffer(Sheets.cutoutBlockSheet());
        ItemRenderer ir = mc.getItemRenderer();
        // The empty stack only fills the renderModelLists argument; all parts share the cutout
        // block buffer, matching getTextureLocation.
        ItemStack stack = ItemStack.EMPTY;
        for (Spec.Part p : c.parts()) {
            Spec.Group g = c.groups().get(p.group());
            float[] off = p.off();

            // Skip fixed parts within 13 model units of the camera: the cockpit being sat in
            if (firstPerson && g.rate() == 0 && ownCam != null
                    && Math.abs(ownCam.x - off[0]) < 13
                    && Math.abs(ownCam.y - off[1]) < 13
                    && Math.abs(ownCam.z - off[2]) < 13) continue;

            BakedModel mdl = mc.getModelManager().getModel(loc(p.model()));

            pose.pushPose();
            double ps = S / 16.0;
            // Animated parts turn about the pivot with no translate back, so off is applied after
            // the rotation and measured from the pivot; fixed parts take off from the frame
            // origin.
            if (g.rate() != 0) {
                float[] pv = g.pivot();
                pose.translate(pv[0] * ps, pv[1] * ps, pv[2] * ps);
                float animDeg = rotP * g.rate() * g.dir();
                pose.mulPose(("z".equals(g.axis()) ? Axis.ZP : Axis.YP).rotationDegrees(animDeg));
            }
            pose.translate(off[0] * ps, off[1] * ps, off[2] * ps);
            // Scaling by S after the offset makes the model's unit cube S blocks wide, and the
            // -0.5 shift centres that cube on the offset point.
            pose.scale(S, S, S);
            pose.translate(-0.5, -0.5, -0.5);
            ir.renderModelLists(mdl, stack, light, OverlayTexture.NO_OVERLAY, pose, vc);
            pose.popPose();
        }
        cruiseOnPylons(e, c, pose, buf, light);
        pose.popPose();
        super.render(e, yaw, partial, pose, buf, light);
    }

    /** Draws a cruise missile on the pylon of each cruise-capable station, in station
     *  order, up to the craft's cruise count. */
    private static void cruiseOnPylons(AircraftEntity e, Spec.Craft c, PoseStack pose,
                                       MultiBufferSource buf, int light) {
        int loaded = e.cruise();
        var pylons = c.pylons();
        // A count of zero or less, or an empty pylon list, draws nothing; the empty check also
        // keeps floorMod below from taking a zero divisor.
        if (loaded <= 0 || pylons.isEmpty()) return;
        double ms = c.scale() / 16.0;
        int n = 0;
        // Stations are walked in order, and only those with positive cruise capability take a
        // missile: with a count of 2 and stations [gun, cruise, cruise, cruise], the second and
        // third get one.
        for (var st : c.stations()) {
            if (n >= loaded) break;
            if (st.capOf("cruise") <= 0) continue;
            // floorMod wraps any pylon index into range: with 4 pylons, index 5 uses pylon 1 and
            // -1 uses pylon 3.
            float[] off = pylons.get(Math.floorMod(st.pylon(), pylons.size()));
            pose.pushPose();
            // Pylon offsets are model units scaled into blocks by ms, while the fixed -0.22 is
            // already in blocks.
            pose.translate(off[0] * ms, off[1] * ms - 0.22, off[2] * ms);
            pose.mulPose(Axis.YP.rotationDegrees(90));
            CruiseRenderer.drawMissile(pose, buf, 1, light, 0.26f);
            pose.popPose();
            n++;
        }
    }

    @Override
    public ResourceLocation getTextureLocation(AircraftEntity entity) {
        // Block atlas, the same one the cutout block sheet for the part models draws from.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
