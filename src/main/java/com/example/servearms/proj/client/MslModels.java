/*
 * Draws four missile models on the client as stacks of truncated cones and boxes in the current
 * pose, along +Z with the nose forward. Each model builds a Prims.Ctx from the pose stack's top
 * entry and the palette texture, then places body, nose, colour bands, tail sections and fins.
 * Every model starts the rearmost cone at its TAIL_* value and ends the nose tip at the same
 * absolute z, so the ATGM spans -0.97 to 0.95 and the ARM spans -1.27 to 1.27.
 */
package com.example.servearms.proj.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/**
 * Геометрия ракет. Ось ракеты +Z — нос; TAIL_* — z-координата хвостового
 * среза соответствующей модели.
 */
public final class MslModels {

  private MslModels() {}

  /**
   * These match the z0 of each model's last black tail cone exactly, so callers can attach effects
   * at the rear face; change them together with the geometry.
   */
  public static final float TAIL_ATGM = -0.97f;
  public static final float TAIL_ARM = -1.27f;
  public static final float TAIL_SAM_SHORT = -0.74f;
  public static final float TAIL_SAM_LONG = -1.07f;

  /**
   * Ctx keeps the Pose that was current when it was made, so a new Ctx is needed after any change
   * to the pose stack.
   */
  private static Prims.Ctx ctx(PoseStack ps, MultiBufferSource buf, int light) {
    return new Prims.Ctx(buf.getBuffer(RenderType.entityCutoutNoCull(ProjRenderer.PALETTE)),
        ps.last(), light);
  }

  /**
   * Body radius r is 0.08; the nose tapers through 0.062 and 0.052 to a point at 0.95, and the
   * tail narrows to 0.046 at -0.97.
   */
  public static void atgm(PoseStack ps, MultiBufferSource buf, int light) {
    Prims.Ctx c = ctx(ps, buf, light);
    final float r = 0.08f;
    Prims.cone(c, 0, 0, -0.55f, 0.35f, r, r, 10, Prims.OLIVE);
    Prims.cone(c, 0, 0, 0.35f, 0.62f, r, 0.062f, 10, Prims.OLIVE);
    Prims.cone(c, 0, 0, 0.62f, 0.76f, 0.062f, 0.052f, 10, Prims.STEEL_L);
    Prims.cone(c, 0, 0, 0.76f, 0.95f, 0.052f, 0, 10, Prims.BLUE_G);
    // The bands use r + 0.004, so they sit just outside the body surface instead of sharing it.
    Prims.cone(c, 0, 0, -0.22f, -0.13f, r + 0.004f, r + 0.004f, 10, Prims.YELLOW); // обжим
    Prims.cone(c, 0, 0, -0.06f, 0f, r + 0.004f, r + 0.004f, 10, Prims.BLACK); // обжим
    Prims.cone(c, 0, 0, -0.88f, -0.55f, 0.066f, r, 10, Prims.GREY);
    Prims.cone(c, 0, 0, -0.97f, -0.88f, 0.046f, 0.066f, 10, Prims.BLACK);
    // Forward fins start at the body radius and reach 0.08 + 0.16 = 0.24, with a root chord from
    // -0.02 to 0.30.
    Prims.sweptFins(c, 0.080f, 0.160f, -0.020f, 0.300f, 0.008f, Prims.STEEL_D);
    Prims.fins(c, 0.066f, 0.12f, -0.84f, -0.64f, 0.008f, Prims.STEEL_D);
  }

  /**
   * It has the largest radius, 0.105, and twelve sides; a second set of fins is drawn in a pose
   * rotated about Z.
   */
  public static void arm(PoseStack ps, MultiBufferSource buf, int light) {
    final float r = 0.105f;
    Prims.Ctx c = ctx(ps, buf, light);
    Prims.cone(c, 0, 0, -0.95f, 0.50f, r, r, 12, Prims.GREY);
    Prims.cone(c, 0, 0, 0.50f, 0.95f, r, 0.078f, 12, Prims.WHITE);
    Prims.cone(c, 0, 0, 0.95f, 1.27f, 0.078f, 0, 12, Prims.WHITE);
    Prims.cone(c, 0, 0, -0.34f, -0.22f, r + 0.004f, r + 0.004f, 12, Prims.RED); // обжим
    Prims.cone(c, 0, 0, -0.18f, -0.14f, r + 0.004f, r + 0.004f, 12, Prims.YELLOW); // обжим
    Prims.cone(c, 0, 0, -1.10f, -0.95f, 0.088f, r, 12, Prims.STEEL_L);
    Prims.cone(c, 0, 0, -1.27f, -1.10f, 0.068f, 0.088f, 12, Prims.BLACK);
    // Small canards near the nose sit on the 0.078 radius of the ogive section, not on the full
    // body radius.
    Prims.fins(c, 0.078f, 0.035f, 0.62f, 0.92f, 0.013f, Prims.BLACK);
    ps.pushPose();
    ps.mulPose(Axis.ZP.rotationDegrees(45f)); // оперение, повёрнутое на 45°
    // It is made after mulPose, so only the fins drawn through c2 get the 45° rotation, and
    // popPose restores the pose for later drawing.
    Prims.Ctx c2 = ctx(ps, buf, light);
    Prims.sweptFins(c2, r, 0.300f, -0.38f, 0.26f, 0.010f, Prims.STEEL_D);
    Prims.fins(c2, r, 0.24f, -1.18f, -0.92f, 0.010f, Prims.STEEL_D);
    ps.popPose();
  }

  /**
   * The slimmest model has r 0.07; its tail steps down to 0.055, then 0.04, and the rear fins are
   * set on the reduced 0.055 radius.
   */
  public static void samShort(PoseStack ps, MultiBufferSource buf, int light) {
    final float r = 0.070f;
    Prims.Ctx c = ctx(ps, buf, light);
    Prims.cone(c, 0, 0, -0.50f, 0.30f, r, r, 10, Prims.WHITE);
    Prims.cone(c, 0, 0, 0.30f, 0.55f, r, 0.046f, 10, Prims.STEEL_L);
    Prims.cone(c, 0, 0, 0.55f, 0.74f, 0.046f, 0, 10, Prims.STEEL_D);
    Prims.cone(c, 0, 0, 0.26f, 0.32f, r + 0.004f, r + 0.004f, 10, Prims.ORANGE); // обруч
    Prims.cone(c, 0, 0, -0.62f, -0.50f, r - 0.015f, r, 10, Prims.GREY);
    Prims.cone(c, 0, 0, -0.74f, -0.62f, r - 0.03f, r - 0.015f, 10, Prims.BLACK);
    Prims.fins(c, r, 0.07f, 0.34f, 0.44f, 0.006f, Prims.STEEL_D);
    Prims.fins(c, r - 0.015f, 0.14f, -0.74f, -0.46f, 0.007f, Prims.STEEL_D);
  }

  /**
   * The long-range model has r 0.115; its tail radii are 0.09 and 0.075, and the rear fins span
   * 0.26 from the 0.09 radius.
   */
  public static void samLong(PoseStack ps, MultiBufferSource buf, int light) {
    final float r = 0.115f;
    Prims.Ctx c = ctx(ps, buf, light);
    Prims.cone(c, 0, 0, -0.75f, 0.35f, r, r, 12, Prims.WHITE);
    Prims.cone(c, 0, 0, 0.35f, 0.80f, r, 0.06f, 12, Prims.WHITE);
    Prims.cone(c, 0, 0, 0.80f, 1.07f, 0.06f, 0, 12, Prims.STEEL_D);
    Prims.cone(c, 0, 0, -0.12f, -0.02f, r + 0.004f, r + 0.004f, 12, Prims.RED); // обжим
    Prims.cone(c, 0, 0, 0.20f, 0.26f, r + 0.004f, r + 0.004f, 12, Prims.BLACK);
    Prims.cone(c, 0, 0, -0.97f, -0.75f, r - 0.025f, r, 12, Prims.GREY);
    Prims.cone(c, 0, 0, -1.07f, -0.97f, r - 0.04f, r - 0.025f, 12, Prims.BLACK);
    Prims.fins(c, r, 0.10f, 0.28f, 0.46f, 0.008f, Prims.STEEL_D);
    Prims.fins(c, r - 0.025f, 0.26f, -1.02f, -0.66f, 0.011f, Prims.STEEL_D);
  }
}
