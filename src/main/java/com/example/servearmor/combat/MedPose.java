/*
 * MedPose changes a client-side humanoid model into a treatment pose, using a per-entity state
 * read from WoundNet by entity id. head() must run before the model's setupAnim, because setupAnim
 * reads the crouch flag it sets. tail() must run after setupAnim, so its arm rotations overwrite
 * the ones setupAnim computed.
 */
package com.example.servearmor.combat;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Поза лечения у модели игрока: head — до setupAnim (присед),
 * tail — после setupAnim (руки). Только для клиента (HumanoidModel).
 */
public final class MedPose {
    private MedPose() {}

    /** Состояние позы лечения этой сущности; ST_NONE — обычная поза. */
    private static int state(LivingEntity e) {
        // Entities that are not players always get ST_NONE, so their model stays untouched.
        return e instanceof Player ? WoundNet.stateOf(e.getId()) : MedAssist.ST_NONE;
    }

    /** До базового setupAnim: в состоянии ST_HELP модель приседает. */
    public static void head(HumanoidModel<?> model, LivingEntity e) {
        if (state(e) == MedAssist.ST_HELP) model.crouching = true;
    }

    /** После setupAnim: переопределить руки под позу лечения. */
    public static void tail(HumanoidModel<?> model, LivingEntity e, float t) {
        int s = state(e);
        // w swings within ±0.09 rad at the given time value, for example 0 when t is 0. It is
        // added to one arm and subtracted from the other, so the two arms sway in opposite
        // directions.
        float w = (float) Math.sin(t * 0.55) * 0.09F; // лёгкое покачивание рук
        switch (s) {
            case MedAssist.ST_SELF -> { // руки вытянуты вперёд, стоя
                model.rightArm.xRot = -1.05F + w; model.rightArm.yRot = -0.45F; model.rightArm.zRot = 0;
                model.leftArm.xRot  = -0.95F - w; model.leftArm.yRot  = 0.55F;  model.leftArm.zRot  = 0;
            }
            case MedAssist.ST_HELP -> { // руки перед собой, в приседе
                model.rightArm.xRot = -0.75F + w; model.rightArm.yRot = -0.2F; model.rightArm.zRot = 0;
                model.leftArm.xRot  = -0.7F - w;  model.leftArm.yRot  = 0.25F; model.leftArm.zRot  = 0;
            }
            // This state has no sway and leaves zRot as setupAnim set it.
            case MedAssist.ST_DRAG -> { // руки отведены назад
                model.rightArm.xRot = 0.55F; model.rightArm.yRot = 0F;
                model.leftArm.xRot  = 0.5F;  model.leftArm.yRot  = 0F;
            }
            default -> { /* стандартная поза */ }
        }
    }
}
