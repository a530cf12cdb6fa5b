/*
 * Draws a flying projectile. render picks a Model through the function given at construction. It
 * then builds a pose that lifts the model to mid-hitbox height and turns it by yaw and pitch, or
 * by the velocity direction when both rotations are exactly zero. draw renders the body, either
 * here through nar and bomb or through MslModels, and passes the tail position and plume size to
 * plume, which adds the pulsing exhaust only while the motor runs. Every part uses the one PALETTE
 * texture, which getTextureLocation also reports.
 */
package com.example.servearms.proj.client;

import com.example.servearms.proj.PhysProjectile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.function.Function;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Рендер летящего снаряда: модель из примитивов с общей палитрой и пульсирующим факелом двигателя.
 *
 * Если у entity нулевые углы поворота, модель ориентируется по вектору текущей скорости.
 */
public class ProjRenderer<T extends Entity> extends EntityRenderer<T> {

    /** Какую модель рисовать для данной entity (см. {@link #of}). */
    public enum Model { NAR, BOMB, ATGM, ARM, SAM_SHORT, SAM_LONG }

    /**
     * The single texture bound for every body, for the plume and for getTextureLocation, so all
     * parts go through the same entityCutoutNoCull render type.
     */
    public static final ResourceLocation PALETTE =
            ResourceLocation.fromNamespaceAndPath("servearms", "textures/entity/proj_palette.png");

    /**
     * Applied once per render call, so the model can change from frame to frame with the entity's
     * state; the fixed-model factory's function ignores the entity.
     */
    private final Function<T, Model> pick;

    public ProjRenderer(EntityRendererProvider.Context ctx, Function<T, Model> pick) {
        super(ctx);
        this.pick = pick;
    }

    /** Фабрика с фиксированной моделью. */
    public static <T extends Entity> EntityRendererProvider<T> of(Model model) {
        // The lambda captures model, so every renderer from this provider draws that one model
        // whatever the entity's state.
        return ctx -> new ProjRenderer<>(ctx, e -> model);
    }

    /** Выбор модели по состоянию entity. */
    public static <T extends Entity> EntityRendererProvider<T> of(Function<T, Model> pick) {
        return ctx -> new ProjRenderer<>(ctx, pick);
    }

    @Override
    public void render(T ent, float yaw, float pt, PoseStack pose, MultiBufferSource buf,
                       int light) {
        Model model = pick.apply(ent);
        // Yaw and pitch are interpolated between the previous and current tick by the partial tick
        // pt; rotLerp takes the short way across the 180/-180 seam, while pitch uses plain lerp.
        float yr = Mth.rotLerp(pt, ent.yRotO, ent.getYRot());
        float pr = Mth.lerp(pt, ent.xRotO, ent.getXRot());
        // При нулевых углах и ненулевой скорости ориентируем модель по вектору скорости.
        Vec3 v = ent.getDeltaMovement();
        // The test uses the current rotations, not the interpolated ones, and needs squared speed
        // above 1e-6, so a resting projectile keeps its zero angles instead of getting an
        // undefined direction.
        if (ent.getXRot() == 0.0f && ent.getYRot() == 0.0f && v.lengthSqr() > 1.0e-6) {
            // atan2(-x, z) times degrees per radian gives yaw: v = (0, 0, 1) gives 0 and v = (1,
            // 0, 0) gives -90.
            yr = (float) (Math.atan2(-v.x, v.z) * 57.29578);
            // Pitch is the arcsine of the normalized vertical component; clamping to [-1, 1] stops
            // rounding in normalize from producing NaN. Straight up gives 90.
            pr = (float) (Math.asin(Math.max(-1, Math.min(1, v.normalize().y))) * 57.29578);
        }
        // Без работающего двигателя факел не рисуем.
        boolean lit = !(ent instanceof PhysProjectile p) || p.motorOn();

        pose.pushPose();
        // Модель рисуется от середины хитбокса по высоте.
        pose.translate(0.0, ent.getBbHeight() / 2.0, 0.0);
        // Yaw is applied before pitch, so the pitch tilts the nose inside the already turned
        // frame.
        pose.mulPose(Axis.YP.rotationDegrees(-yr));
        pose.mulPose(Axis.XP.rotationDegrees(-pr));
        // The spin comes last, so it turns about the model's own long axis; at 31 degrees per tick
        // one turn takes about 11.6 ticks.
        if (model == Model.NAR) {
            // НАР вращается вокруг продольной оси.
            pose.mulPose(Axis.ZP.rotationDegrees((ent.tickCount + pt) * 31.0f));
        }
        // Ticks plus partial tick make the plume pulse smoothly between game ticks.
        draw(model, pose, buf, light, lit, ent.tickCount + pt);
        // popPose restores the stack before super.render, so the vanilla extras such as the name
        // tag are drawn in the unrotated frame.
        pose.popPose();
        super.render(ent, yaw, pt, pose, buf, light);
    }

    /** Тушка носом в +Z, хвостом в -Z; {@code zTail} — за каким концом корпуса бьётся сопло. */
    private static void draw(Model model, PoseStack pose, MultiBufferSource buf, int light,
                             boolean lit, float time) {
        // zTail is where the plume starts behind each body and plume is its size; every branch
        // must set both, because plume() is called after the switch.
        float zTail;
        float plume;
        switch (model) {
            case BOMB -> {
                bomb(new Prims.Ctx(buf.getBuffer(RenderType.entityCutoutNoCull(PALETTE)), pose.last(), light));
                zTail = -0.70f;
                plume = 0.05f;
                lit = false; // у бомбы свободного падения сопла нет
            }
            case ATGM -> { MslModels.atgm(pose, buf, light); zTail = MslModels.TAIL_ATGM; plume = 0.05f; }
            case ARM -> { MslModels.arm(pose, buf, light); zTail = MslModels.TAIL_ARM; plume = 0.07f; }
            case SAM_SHORT -> { MslModels.samShort(pose, buf, light); zTail = MslModels.TAIL_SAM_SHORT; plume = 0.05f; }
            case SAM_LONG -> { MslModels.samLong(pose, buf, light); zTail = MslModels.TAIL_SAM_LONG; plume = 0.07f; }
            // NAR is the only value not listed above, so it ends up here.
            default -> {
                nar(new Prims.Ctx(buf.getBuffer(RenderType.entityCutoutNoCull(PALETTE)), pose.last(), light));
                zTail = -0.55f;
                plume = 0.05f;
            }
        }
        // For BOMB, lit was forced false above, so this call draws nothing.
        plume(pose, buf, lit, zTail, plume, time);
    }

    /** НАР: остроносый стабилизированный прут. */
    private static void nar(Prims.Ctx c) {
        // Built nose toward +Z, as draw expects; the tail shroud ends at -0.52, just ahead of the
        // -0.55 zTail that draw gives NAR.
        Prims.cone(c, 0, 0, -0.45f, 0.18f, 0.055f, 0.055f, 8, Prims.OLIVE);   // прут
        Prims.cone(c, 0, 0,  0.18f, 0.40f, 0.055f, 0.012f, 8, Prims.STEEL_D);   // БЧ
        Prims.cone(c, 0, 0,  0.13f, 0.18f, 0.058f, 0.058f, 8, Prims.YELLOW);   // поясок
        Prims.cone(c, 0, 0, -0.52f, -0.45f, 0.035f, 0.055f, 8, Prims.STEEL_L); // хвостовая обечайка
        Prims.fins(c, 0.050f, 0.075f, -0.50f, -0.32f, 0.006f, Prims.STEEL_D);   // стабилизаторы
    }

    /** БОМБА: округлый корпус с широкими стабилизаторами. */
    private static void bomb(Prims.Ctx c) {
        Prims.cone(c, 0, 0, -0.45f, 0.35f, 0.16f, 0.16f, 10, Prims.OLIVE);    // цилиндр корпуса
        Prims.cone(c, 0, 0,  0.35f, 0.62f, 0.16f, 0.04f, 10, Prims.OLIVE);    // носовой конус
        Prims.cone(c, 0, 0,  0.62f, 0.68f, 0.04f, 0.0f, 10, Prims.STEEL_D);     // головка
        Prims.cone(c, 0, 0,  0.05f, 0.12f, 0.165f, 0.165f, 10, Prims.YELLOW);  // поясок
        Prims.cone(c, 0, 0, -0.62f, -0.45f, 0.10f, 0.16f, 10, Prims.GREEN_D);  // обтекатель хвоста
        Prims.fins(c, 0.080f, 0.150f, -0.70f, -0.48f, 0.010f, Prims.STEEL_D);   // стабилизаторы
        Prims.cone(c, 0, 0, -0.74f, -0.70f, 0.14f, 0.14f, 10, Prims.STEEL_D);   // кольцо на хвосте
    }

    /** Пульсирующий факел двигателя, рисуется с полной яркостью. */
    private static void plume(PoseStack pose, MultiBufferSource buf, boolean lit, float zTail,
                              float wMax, float time) {
        // Returning early means no buffer is requested when the motor is off.
        if (!lit) return;
        VertexConsumer vc = buf.getBuffer(RenderType.entityCutoutNoCull(PALETTE));
        // Packed light 0xF000F0 replaces the entity's light value, keeping the flame at full
        // brightness in the dark.
        Prims.Ctx c = new Prims.Ctx(vc, pose.last(), 0xF000F0);
        // w swings between 0.37 and 0.73; with time * 1.7 one pulse lasts about 3.7 ticks.
        float w = 0.55f + 0.18f * Mth.sin(time * 1.7f);
        // Both cones share the zTail end; the second is 55% as long and as wide as the first and
        // sits inside it.
        Prims.cone(c, 0, 0, zTail - w, zTail, 0.0f, wMax, 6, Prims.FLAME);
        Prims.cone(c, 0, 0, zTail - w * 0.55f, zTail, 0.0f, wMax * 0.55f, 6, Prims.ORANGE);
    }

    @Override
    public ResourceLocation getTextureLocation(T ent) {
        return PALETTE;
    }
}
