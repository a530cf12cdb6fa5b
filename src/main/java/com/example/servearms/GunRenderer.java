/*
 * Draws a gun item from its shape, saved attachment data and client animation state. Each call
 * first builds a list of JSON part names from the item's attachments. It then draws the body in
 * one of three ways: procedurally for MANPADS, from a mesh with body, mag and bolt groups, or as a
 * JSON body model. After that it draws the listed parts and, in first person, the player's arms.
 * Static fields such as PREVIEW, PT and the failed-mesh set are shared by every call.
 */
package com.example.servearms;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Рендер оружия: корпус из сетки body/mag/bolt (или JSON-модели body/nm без сетки),
 *  обвесы - JSON-модели частей, руки - по настройке клиента. */
final class GunRenderer extends BlockEntityWithoutLevelRenderer {
    static GunRenderer INSTANCE;

    /**
     * Created on first use from the running client's block entity dispatcher and entity model set,
     * then reused for every later call.
     */
    static GunRenderer get() {
        if (INSTANCE == null) { Minecraft mc = Minecraft.getInstance(); INSTANCE = new GunRenderer(mc.getBlockEntityRenderDispatcher(), mc.getEntityModels()); }
        return INSTANCE;
    }

    private GunRenderer(BlockEntityRenderDispatcher bedr, EntityModelSet models) {
        super(bedr, models);
    }

    /**
     * Ids whose mesh load threw; the check before meshOf keeps a broken mesh from being retried
     * and warned about on every frame.
     */
    private static final Set<String> BAD = new HashSet<>();

    /**
     * Returns null instead of propagating the exception, so the caller falls back to drawing the
     * JSON body model.
     */
    private static Mesh meshOf(String id) {
        try {
            return Mesh.get(id);
        } catch (RuntimeException e) {
            BAD.add(id);
            ArmsMod.LOGGER.warn("Сетка ствола {} не загружена, рисуем кубоиды: {}", id, e.toString());
            return null;
        }
    }

    /** Предпросмотр: без подгонки масштаба в ГУИ и с полной детализацией сетки. */
    static boolean PREVIEW;
    /**
     * Time argument passed to the ClientAnim offset queries for the magazine, bolt and hands.
     */
    static float PT;

    /**
     * Builds a standalone model location under servearms:item/, for example gunId "x" and part
     * "body" give servearms:item/x_body.
     */
    static ModelResourceLocation loc(String gunId, String part) {
        return ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("servearms", "item/" + gunId + "_" + part));
    }

    private static BakedModel model(String gunId, String part) {
        return Minecraft.getInstance().getModelManager().getModel(loc(gunId, part));
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext ctx, PoseStack ps, MultiBufferSource buf, int light, int overlay) {
        // Does nothing for stacks that are not GunItem or whose gun id has no registered shape.
        if (!(stack.getItem() instanceof GunItem gi)) return;
        Shapes.Shape sh = Shapes.of(gi.gun.id());
        if (sh == null) return;
        GunData gd = GunItem.data(stack);
        String id = gi.gun.id();
        boolean fp = ctx.firstPerson();
        // выстрел в первом лице: ствол рисуется с полной яркостью
        if (fp && ClientAnim.kick > 0.35f) light = 0xF000F0;
        // ADS and magazine-out states are only looked at in first person, so other views always
        // show optics and the magazine.
        // при прицеливании оптика не рисуется
        boolean ads = fp && ClientSetup.aimProgress > 0.55f;
        boolean magOut = fp && ClientAnim.magOut();

        // ГУИ: вписываем габарит формы в клетку с сохранением пропорций и центрируем по форме.
        if (ctx == ItemDisplayContext.GUI) {
            // Example: a shape 20 wide and 8 tall gives max(20, 13.6, 6) = 20, so scale = 14.7 /
            // 20 = 0.735; the floor of 6 caps how much tiny shapes are enlarged.
            float bw = sh.x1() - sh.x0(), bh = sh.y1() - sh.y0();
            float scale = PREVIEW ? 1f : 14.7f / Math.max(Math.max(bw, bh * 1.7f), 6f);
            if (!PREVIEW) {
                ps.translate(0.5f, 0.5f, 0.5f); ps.scale(scale, scale, scale);
                // Moves the shape's centre, converted from pixels to blocks, onto the cell centre;
                // the -0.5 on z undoes the earlier +0.5 shift.
                ps.translate(-(sh.x0() + sh.x1()) / 2f / 16f, -(sh.y0() + sh.y1()) / 2f / 16f, -0.5f);
            }
        }

        // Сетка - только если форма её объявляет и загрузка не падала; ПЗРК рисуются процедурно.
        Roster.Gun rg = Roster.GUN_BY_ID.get(id);
        // A MANPADS gun takes the procedural path only when ManpadsModels has a model for its
        // country; otherwise it is treated like any other gun.
        boolean manpads = rg != null && rg.arch().cls() == Roster.Cls.MANPADS && ManpadsModels.has(rg.country());
        Mesh mesh = (manpads || !sh.mesh() || BAD.contains(id)) ? null : meshOf(id);
        // без сетки корпус рисуется JSON-моделью; обвесы - всегда JSON-моделями.
        List<String> parts = new ArrayList<>();
        // The nm model stands in for body while the magazine is out; neither is added when a mesh
        // or the MANPADS path already draws the body.
        if (mesh == null && !manpads) parts.add(magOut ? "nm" : "body");
        if (!gd.optic().isEmpty() && !ads) {
            Roster.Att oa = Roster.ATT_BY_ID.get(gd.optic());
            if (oa != null) {
                // Priority: night vision, then thermal, then a tiered optic with the tier clamped
                // to 1..3 (tier 5 gives optic3, tier 0 gives optic1); an unknown optic id adds
                // nothing.
                if (oa.mods().containsKey("nv")) parts.add("opticnv");
                else if (oa.mods().containsKey("thermal")) parts.add("opticth");
                else parts.add("optic" + Math.max(1, Math.min(3, oa.tier())));
            }
        }
        // Unrecognised muzzle, grip and stock ids fall through to default and add no part.
        switch (gd.muzzle()) { case "muzzle_brake" -> parts.add("mz_brake"); case "muzzle_comp" -> parts.add("mz_comp"); case "muzzle_suppressor" -> parts.add("mz_sup"); default -> {} }
        if (!magOut) {
            // Enlarged magazines are listed only while the magazine is in; in that case the mesh
            // mag group is skipped further down.
            if (gd.mag().equals("mag_extended")) parts.add("magx");
            else if (gd.mag().equals("mag_quick")) parts.add("magq");
        }
        switch (gd.grip()) { case "grip_angled" -> parts.add("grip_a"); case "grip_vertical" -> parts.add("grip_v"); default -> {} }
        switch (gd.stock()) { case "stock_tactical" -> parts.add("stock_t"); case "stock_heavy" -> parts.add("stock_h"); default -> {} }
        if (!gd.laser().isEmpty()) parts.add("laser");
        // Руки в первом лице: BLOCKS - блочные модели, ARMS - скин игрока (ниже).
        ArmsClientConfig.HandStyle style = ArmsClientConfig.hands();
        // With a grip fitted, the two-handed hand model is used only if the shape declares
        // hands_g.
        if (fp && style == ArmsClientConfig.HandStyle.BLOCKS)
            parts.add(!gd.grip().isEmpty() && sh.models().contains("hands_g") ? "hands_g" : "hands");

        // One cutout buffer is fetched here, and every JSON part in the list is drawn into it.
        VertexConsumer cut = buf.getBuffer(Sheets.cutoutBlockSheet());
        ItemRenderer ir = Minecraft.getInstance().getItemRenderer();
        if (manpads) ManpadsModels.draw(ps, buf, light, rg.country(), !magOut);
        if (mesh != null) {
            // детализация сетки по контексту отображения
            float lod = PREVIEW ? 1f : ctx == ItemDisplayContext.GUI ? 0.3f
                : (ctx == ItemDisplayContext.GROUND || ctx == ItemDisplayContext.FIXED) ? 0.6f : 1f;
            // The 0.0625 scale converts the mesh's pixel units to blocks, matching the /16 used
            // for the animation offsets.
            mesh.draw("body", ps, buf, light, 0.0625f, 0, 0, 0, 0, lod);
            boolean big = gd.mag().equals("mag_extended") || gd.mag().equals("mag_quick"); // такие магазины рисуются JSON-моделью
            // штатный магазин из сетки; в первом лице - со смещением анимации перезарядки
            if (!big && (!magOut || fp && ClientAnim.magOffset(0) != null)) {
                // When the animation gives no offset, the mag group is drawn at rest as long as
                // the magazine is in.
                float[] mo = fp ? ClientAnim.magOffset(PT) : null;
                if (mo != null && !magOut) {
                    ps.pushPose(); ps.translate(mo[0] / 16f, mo[1] / 16f, mo[2] / 16f);
                    mesh.draw("mag", ps, buf, light, 0.0625f, 0, 0, 0, 0, lod); ps.popPose();
                } else if (!magOut) mesh.draw("mag", ps, buf, light, 0.0625f, 0, 0, 0, 0, lod);
            }
            if (fp && mesh.has("bolt")) {
                // The bolt offset is applied only in first person; in other views the bolt is
                // drawn at rest.
                float[] bo = ClientAnim.boltOffset(PT, 4);
                ps.pushPose(); ps.translate(bo[0] / 16f, bo[1] / 16f, bo[2] / 16f);
                mesh.draw("bolt", ps, buf, light, 0.0625f, 0, 0, 0, 0, lod); ps.popPose();
            } else if (mesh.has("bolt")) mesh.draw("bolt", ps, buf, light, 0.0625f, 0, 0, 0, 0, lod);
        }
        for (String p : parts) {
            // Parts the shape does not declare are skipped, but body and nm are always drawn,
            // since the shape's model list is not checked for them.
            if (!sh.models().contains(p) && !p.equals("body") && !p.equals("nm")) continue;
            ir.renderModelLists(model(id, p), stack, light, overlay, ps, cut);
        }
        // руки со скином игрока в первом лице
        if (fp && style == ArmsClientConfig.HandStyle.ARMS) renderArms(ps, buf, light, overlay, sh, !gd.grip().isEmpty());
    }

    /** Рисует одну руку скина игрока (рука и рукав) в позе хвата: p* - точка в пикселях модели,
     *  d* - направление руки, roll - поворот вокруг неё. Состояние частей модели восстанавливается. */
    private static void drawArm(PoseStack ps, MultiBufferSource buf, int light, int uv,
                                 ModelPart arm, ModelPart sleeve, ResourceLocation tex, boolean slim,
                                 boolean positive, float s, float px, float py, float pz,
                                 float dx, float dy, float dz, float roll) {
        // The arm and sleeve come from the shared player model, so their pose is saved here and
        // written back at the end; otherwise the zeroed pose would remain for normal player
        // rendering.
        float ax = arm.x, ay = arm.y, az = arm.z, arx = arm.xRot, ary = arm.yRot, arz = arm.zRot;
        float sx = sleeve.x, sy = sleeve.y, sz = sleeve.z, srx = sleeve.xRot, sry = sleeve.yRot, srz = sleeve.zRot;
        ps.pushPose();
        ps.translate(px / 16f, py / 16f, pz / 16f);
        ps.scale(s, s, s);
        // нулевое направление заменяется направлением по умолчанию
        Vector3f hg = new Vector3f(dx, dy, dz);
        // A near-zero direction cannot be normalised, so it is replaced with a fixed down-and-back
        // direction first.
        if (hg.lengthSquared() < 1e-6f) hg.set(-0.8f, -0.5f, 0f);
        hg.normalize();
        // Turns the arm's local -Y axis onto the requested direction; roll then spins it around
        // that axis.
        ps.mulPose(new Quaternionf().rotationTo(new Vector3f(0f, -1f, 0f), hg));
        ps.mulPose(Axis.YP.rotationDegrees(roll));
        // сдвиг к оси руки (у slim рука уже)
        float cx = positive ? (slim ? -0.5f : -1f) : (slim ? 0.5f : 1f);
        // Offsets by half the arm width (1 pixel, or 0.5 for slim), mirrored between the two arms,
        // so the arm's axis passes through the grip point.
        ps.translate(-cx / 16f, -0.625f, 0f);
        // Clears the part's own position and rotation so that only this pose stack places it.
        arm.setPos(0f, 0f, 0f); arm.xRot = 0f; arm.yRot = 0f; arm.zRot = 0f;
        sleeve.setPos(0f, 0f, 0f); sleeve.xRot = 0f; sleeve.yRot = 0f; sleeve.zRot = 0f;
        // рука - непрозрачным слоем, рукав - полупрозрачным
        arm.render(ps, buf.getBuffer(RenderType.entitySolid(tex)), light, uv);
        sleeve.render(ps, buf.getBuffer(RenderType.entityTranslucent(tex)), light, uv);
        ps.popPose();
        arm.x = ax; arm.y = ay; arm.z = az; arm.xRot = arx; arm.yRot = ary; arm.zRot = arz;
        sleeve.x = sx; sleeve.y = sy; sleeve.z = sz; sleeve.xRot = srx; sleeve.yRot = sry; sleeve.zRot = srz;
    }

    /** Руки игрока в первом лице: позы хвата из формы плюс поправки из настроек клиента. */
    private void renderArms(PoseStack ps, MultiBufferSource buf, int light, int uv, Shapes.Shape sh, boolean twoHand) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer lp = mc.player;
        if (lp == null) return;
        // Returns without drawing arms when there is no local player or its renderer is not a
        // PlayerRenderer.
        if (!(mc.getEntityRenderDispatcher().getRenderer(lp) instanceof PlayerRenderer pr)) return;
        PlayerModel<AbstractClientPlayer> model = (PlayerModel<AbstractClientPlayer>) pr.getModel();
        PlayerSkin sk = lp.getSkin();
        boolean slim = sk.model() == PlayerSkin.Model.SLIM;
        ResourceLocation tex = sk.texture();
        // масштаб рук: обратный масштаб формы, умноженный на настройку
        float inv = 1f / Math.max(0.1f, sh.fps()) * (float)ArmsClientConfig.d(ArmsClientConfig.ARM_SCALE, 0.6);
        // Arm scale example: shape fps 2 and ARM_SCALE 0.6 give 0.5 × 0.6 = 0.3; fps is clamped to
        // at least 0.1 to avoid dividing by zero.
        float[] hr = sh.handR(), hl = twoHand ? sh.handLg() : sh.handL();
        float magHand = ClientAnim.magHand(PT);
        float[] mo0 = ClientAnim.magOffset(PT);
        // A missing magazine offset counts as zero, so the hand tracks the magazine's rest
        // position.
        if (mo0 == null) mo0 = new float[]{0, 0, 0};
        // левая рука при перезарядке сдвигается от хвата к магазину
        float lpx = hl[0] + (sh.mag()[0] + mo0[0] - hl[0]) * magHand;
        float lpy = hl[1] + (sh.mag()[1] + 2f + mo0[1] - hl[1]) * magHand;
        float lpz = hl[2] + (8f + mo0[2] - hl[2]) * magHand;
        // The right arm always holds the handR grip point; the client config adds position offsets
        // and supplies direction and roll, with defaults used when a key is unset.
        drawArm(ps, buf, light, uv, model.rightArm, model.rightSleeve, tex, slim, true, inv,
                hr[0] + (float)ArmsClientConfig.d(ArmsClientConfig.RX, 0),
                hr[1] + (float)ArmsClientConfig.d(ArmsClientConfig.RY, 0),
                hr[2] + (float)ArmsClientConfig.d(ArmsClientConfig.RZ, 0),
                (float)ArmsClientConfig.d(ArmsClientConfig.RDX, -0.8),
                (float)ArmsClientConfig.d(ArmsClientConfig.RDY, -0.5),
                (float)ArmsClientConfig.d(ArmsClientConfig.RDZ, 0.35),
                (float)ArmsClientConfig.d(ArmsClientConfig.ROLL_R, 0));
        // The left arm starts from the blended reload position, and the client's left-hand
        // settings are added on top.
        drawArm(ps, buf, light, uv, model.leftArm, model.leftSleeve, tex, slim, false, inv,
                lpx + (float)ArmsClientConfig.d(ArmsClientConfig.LX, 0),
                lpy + (float)ArmsClientConfig.d(ArmsClientConfig.LY, 0),
                lpz + (float)ArmsClientConfig.d(ArmsClientConfig.LZ, 0),
                (float)ArmsClientConfig.d(ArmsClientConfig.LDX, -0.8),
                (float)ArmsClientConfig.d(ArmsClientConfig.LDY, -0.5),
                (float)ArmsClientConfig.d(ArmsClientConfig.LDZ, -0.4),
                (float)ArmsClientConfig.d(ArmsClientConfig.ROLL_L, 0));
    }
}
