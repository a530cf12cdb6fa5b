/*
 * Joins MedPose to the humanoid model: head() before setupAnim (the crouch flag it reads) and
 * tail() after it (arm rotations of the treatment pose), so other players see the pose carried by
 * med_state.
 */
package com.example.servearmor.mixin.client;

import com.example.servearmor.combat.MedPose;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(HumanoidModel.class)
public abstract class HumanoidModelMixin {
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("HEAD"))
    private void servearmor$medPoseHead(LivingEntity e, float limbAngle, float limbDistance, float ageInTicks,
            float headYaw, float headPitch, CallbackInfo ci) {
        MedPose.head((HumanoidModel<?>) (Object) this, e);
    }

    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void servearmor$medPoseTail(LivingEntity e, float limbAngle, float limbDistance, float ageInTicks,
            float headYaw, float headPitch, CallbackInfo ci) {
        MedPose.tail((HumanoidModel<?>) (Object) this, e, ageInTicks);
    }
}
