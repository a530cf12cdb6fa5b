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

    /** Состояние позы лечения этой сущности; 0 — обычная поза. */
    private static int state(LivingEntity e) {
        // Entities that are not players always get state 0, so their model stays untouched.
        return e instanceof Player ? WoundNet.stateOf(e.getId()) : 0;
    }

    /** До базового setupAnim: в состоянии 2 модель приседает. */
    public static void head(HumanoidModel<?> model, LivingEntity e) {
        if (state(e) == 2) model.crouching = true;
    }

    /** После setupAnim: переопределить руки под позу лечения. */
    public static void tail(HumanoidModel<?> model, LivingEntity e, float t) {
        int s = state(e);
        // w swings within ±0.09 rad at the given time value, for example 0 when t is 0. It is
        // added to one arm and subtracted from the other, so the two arms sway in opposite
        // directions.
        float w = (float) Math.sin(t * 0.55) * 0.09F; // лёгкое покачивание рук
        switch (s) {
            case 1 -> { // руки вытянуты вперёд, стоя
                model.rightArm.xRot = -1.05F + w; model.rightArm.yRot = -0.45F; model.rightArm.zRot = 0;
                model.leftArm.xRot  = -0.95F - w; model.leftArm.yRot  = 0.55F;  model.leftArm.zRot  = 0;
            }
            case 2 -> { // руки перед собой, в приседе
                model.rightArm.xRot = -0.75F + w; model.rightArm.yRot = -0.2F; model.rightArm.zRot = 0;
                model.leftArm.xRot  = -0.7F - w;  model.leftArm.yRot  = 0.25F; model.leftArm.zRot  = 0;
            }
            // This state has no sway and leaves zRot as setupAnim set it.
            case 5 -> { // руки отведены назад
                model.rightArm.xRot = 0.55F; model.rightArm.yRot = 0F;
                model.leftArm.xRot  = 0.5F;  model.leftArm.yRot  = 0F;
            }
            default -> { /* стандартная поза */ }
        }
    }
}
