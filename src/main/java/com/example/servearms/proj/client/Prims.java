/*
 * Provides low-level mesh helpers that write coloured, lit quads straight into a VertexConsumer
 * for projectile models. A palette index picks a cell of a 16-unit texture, so colour comes from
 * UVs while the vertex colour stays white. quad() writes four vertices with one shared normal.
 * box, cone, cap, fins and sweptFins all build on quad().
 */
package com.example.servearms.proj.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;

/** Примитивы моделей снарядов: призмы, усечённые конусы и оперение. */
public final class Prims {

  private Prims() {}

  /**
   * Bundles the target buffer, the pose captured when the Ctx is made and the packed light.
   */
  public record Ctx(VertexConsumer vc, PoseStack.Pose pose, int light) {}

  /**
   * Palette indices 0–15; v() lays them out on an 8-column grid, so index 11 is column 3, row 1.
   */
  public static final int STEEL_D = 0, OLIVE = 1, GREY = 2, WHITE = 3, RED = 4, YELLOW = 5;
  public static final int BLACK = 6, BLUE = 7, SAND = 8, BRASS = 9, ORANGE = 10;
  public static final int STEEL_L = 11, GREEN_D = 12, BLUE_G = 13, RUST = 14, FLAME = 15;

  private static void v(Ctx c, float x, float y, float z, int col,
      float nx, float ny, float nz) {
    // Samples the centre of a 2/16-wide cell: col 11 gives u = 7/16 and v = 3/16, so a valid index
    // has to stay within 0–15.
    float u = (col % 8 * 2 + 1) / 16f, vv = (col / 8 * 2 + 1) / 16f;
    c.vc.addVertex(c.pose, x, y, z).setColor(255, 255, 255, 255).setUv(u, vv)
        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(c.light).setNormal(c.pose, nx, ny, nz);
  }

  /**
   * Vertices must be given in winding order around the face, since all four share the one normal
   * passed in.
   */
  private static void quad(Ctx c, int col, float nx, float ny, float nz,
      float x1, float y1, float z1, float x2, float y2, float z2,
      float x3, float y3, float z3, float x4, float y4, float z4) {
    v(c, x1, y1, z1, col, nx, ny, nz);
    v(c, x2, y2, z2, col, nx, ny, nz);
    v(c, x3, y3, z3, col, nx, ny, nz);
    v(c, x4, y4, z4, col, nx, ny, nz);
  }

  // ---- прямоугольная призма (6 граней) ----
  public static void box(Ctx c, float x0, float y0, float z0, float x1, float y1, float z1, int col) {
    quad(c, col, 0, 0, 1, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1); // +z
    quad(c, col, 0, 0, -1, x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0); // -z
    quad(c, col, 1, 0, 0, x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1); // +x
    quad(c, col, -1, 0, 0, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0); // -x
    quad(c, col, 0, 1, 0, x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0); // +y
    quad(c, col, 0, -1, 0, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1); // -y
  }

  // ---- усечённый конус вдоль +Z, центр в (cx, cy). seg — число граней. ----
  public static void cone(Ctx c, float cx, float cy, float z0, float z1, float r0, float r1,
      int seg, int col) {
    // The radius drop per unit z tilts the side normals along Z; for r0 0.08, r1 0.062 and dz
    // 0.27, slope is about 0.067, and the 1e-4 floor keeps a zero-length cone from dividing by
    // zero.
    float dz = z1 - z0, slope = (r0 - r1) / Math.max(1e-4f, dz);
    for (int i = 0; i < seg; i++) {
      double a0 = i * 2 * Math.PI / seg, a1 = (i + 1) * 2 * Math.PI / seg, am = (a0 + a1) / 2;
      float ca0 = (float) Math.cos(a0), sa0 = (float) Math.sin(a0);
      float ca1 = (float) Math.cos(a1), sa1 = (float) Math.sin(a1);
      // Each facet is lit with the normal at its mid-angle, so the shading is flat per facet.
      float nx = (float) Math.cos(am), ny = (float) Math.sin(am), nz = slope;
      float nl = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
      nx /= nl; ny /= nl; nz /= nl;
      quad(c, col, nx, ny, nz,
          cx + ca0 * r0, cy + sa0 * r0, z0, cx + ca1 * r0, cy + sa1 * r0, z0,
          cx + ca1 * r1, cy + sa1 * r1, z1, cx + ca0 * r1, cy + sa0 * r1, z1);
    }
    // Pointed ends with a radius of 0 or below 1e-4 get no cap, because that cap would have zero
    // area.
    if (r0 > 1e-4f) cap(c, cx, cy, z0, r0, seg, col, -1);
    if (r1 > 1e-4f) cap(c, cx, cy, z1, r1, seg, col, 1);
  }

  /**
   * Builds each wedge as a quad whose fourth vertex repeats the centre, so it is really a
   * triangle; the vertex order is reversed for the rear cap to match its -Z normal.
   */
  private static void cap(Ctx c, float cx, float cy, float z, float r, int seg, int col, int side) {
    for (int i = 0; i < seg; i++) {
      double a0 = i * 2 * Math.PI / seg, a1 = (i + 1) * 2 * Math.PI / seg;
      float x0 = cx + (float) Math.cos(a0) * r, y0 = cy + (float) Math.sin(a0) * r;
      float x1 = cx + (float) Math.cos(a1) * r, y1 = cy + (float) Math.sin(a1) * r;
      if (side > 0) quad(c, col, 0, 0, 1, cx, cy, z, x0, y0, z, x1, y1, z, cx, cy, z);
      else quad(c, col, 0, 0, -1, cx, cy, z, x1, y1, z, x0, y0, z, cx, cy, z);
    }
  }

  // ---- крестообразное оперение: 4 полки по осям ±X и ±Y ----
  public static void fins(Ctx c, float r, float span, float z0, float z1, float t, int col) {
    // Each fin is a slab 2t thick that starts at radius r and extends span outward, so it meets
    // the body surface.
    box(c, -t, r, z0, t, r + span, z1, col);
    box(c, -t, -r - span, z0, t, -r, z1, col);
    box(c, r, -t, z0, r + span, t, z1, col);
    box(c, -r - span, -t, z0, -r, t, z1, col);
  }

  // ---- скошенное оперение: на каждой из осей ±X, ±Y корневая часть во всю
  // хорду и внешняя часть, укороченная до 45% хорды ----
  public static void sweptFins(Ctx c, float r, float span, float zRootBack, float zRootFront,
      float t, int col) {
    // The inner 55% of the span keeps the full chord, and the outer part keeps the first 45% of
    // the chord from zRootBack: with r 0.08, span 0.16 and chord -0.02…0.30, mid is 0.168 and the
    // outer panel ends at 0.124.
    float mid = r + span * 0.55f;
    box(c, -t, r, zRootBack, t, mid, zRootFront, col);
    box(c, -t, mid, zRootBack, t, r + span, zRootBack + (zRootFront - zRootBack) * 0.45f, col);
    box(c, -t, -mid, zRootBack, t, -r, zRootFront, col);
    box(c, -t, -r - span, zRootBack, t, -mid, zRootBack + (zRootFront - zRootBack) * 0.45f, col);
    box(c, r, -t, zRootBack, mid, t, zRootFront, col);
    box(c, mid, -t, zRootBack, r + span, t, zRootBack + (zRootFront - zRootBack) * 0.45f, col);
    box(c, -mid, -t, zRootBack, -r, t, zRootFront, col);
    box(c, -r - span, -t, zRootBack, -mid, t, zRootBack + (zRootFront - zRootBack) * 0.45f, col);
  }

}
