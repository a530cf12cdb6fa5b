/*
 * Sets a humanoid model's riding and crouching flags from the passenger seat of a VehicleEntity
 * before each animation setup. It remembers in a field whether a seat crouch was in force, so the
 * flag can be reset once after dismount.
 */
package com.example.serveflight.mixin.client;

import com.example.serveflight.entity.PassengerPosture;
import com.example.serveflight.entity.VehicleEntity;
import com.example.serveflight.entity.misc.PassengerPositionDescriptor;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(HumanoidModel.class)
public abstract class HumanoidModelMixin {
    @Unique
    private boolean immersiveAircraft$passengerCrouching;

    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("HEAD"))
    private void setPassengerPosture(LivingEntity livingEntity, float limbAngle, float limbDistance, float animationProgress, float headYaw, float headPitch, CallbackInfo ci) {
        var model = (HumanoidModel<?>) (Object) this;
        // Only the direct vehicle counts, and a missing seat descriptor falls back to SEATED.
        if (livingEntity.getVehicle() instanceof VehicleEntity vehicle) {
            PassengerPositionDescriptor position = vehicle.getPassengerPosition(livingEntity);
            var posture = position == null ? PassengerPosture.SEATED : position.posture();

            // Riding and crouching pose follow the posture of the passenger's seat.
            model.riding = posture == PassengerPosture.SEATED;
            model.crouching = posture == PassengerPosture.CROUCHING;
        } else if (this.immersiveAircraft$passengerCrouching) {
            // Clear the seat's crouching pose once the entity has left the vehicle.
            model.crouching = livingEntity.isCrouching();
        }

        // Recorded after the pose is set and true only while in a VehicleEntity and crouching.
        // Leaving the vehicle therefore runs the reset branch on one frame, then this flag becomes
        // false and the branch stays off.
        this.immersiveAircraft$passengerCrouching = livingEntity.getVehicle() instanceof VehicleEntity && model.crouching;
    }
}
