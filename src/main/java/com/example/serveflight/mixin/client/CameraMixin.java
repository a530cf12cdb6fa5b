/*
 * Adjusts the client camera for vehicle riders through two hooks on Camera.setup. The first runs
 * just before vanilla's third-person pull-back, so a mouse-flight rotation decides the direction
 * the camera backs away in. The second runs at the end: third-person riders get extra zoom
 * distance, and first-person riders have the camera turned and moved with the vehicle. Both hooks
 * share ia$mouseView.
 */
package com.example.serveflight.mixin.client;

import com.example.serveair.AircraftEntity;
import com.example.serveair.CameraZoom;
import com.example.serveflight.client.CameraDistance;
import com.example.serveflight.client.CameraFollow;
import com.example.serveflight.client.MouseFlight;
import com.example.serveflight.entity.VehicleEntity;
import com.example.serveflight.entity.misc.PassengerPositionDescriptor;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
public abstract class CameraMixin {
    @Shadow protected abstract void setRotation(float yaw, float pitch);

    @Shadow protected abstract void setPosition(Vec3 pos);

    @Shadow protected abstract void move(float distanceOffset, float verticalOffset, float horizontalOffset);

    @Shadow protected abstract float getMaxZoom(float startingDistance);

    /**
     * Mouse flight view in third person: just before the camera is pulled back from the
     * player, override the rotation with the mouse-flight view.
     */
    @Inject(method = "setup", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Camera;getMaxZoom(F)F"))
    private void immersiveAircraft$mouseFlightView(BlockGetter level, Entity entity, boolean thirdPerson, boolean inverseView, float tickDelta, CallbackInfo ci) {
        // Applies only to the local player in third person with mouse flight on its root vehicle;
        // first person is handled in ia$setup.
        if (thirdPerson && entity instanceof Player player && player.isLocalPlayer()
            && entity.getRootVehicle() instanceof VehicleEntity vehicle && MouseFlight.isEnabled(vehicle)) {
            Camera self = (Camera) (Object) this;
            ia$mouseView(self, vehicle, tickDelta);
        }
    }

    /**
     * A NaN pitch from MouseFlight means there is no target, so the current pitch just gets the
     * offset and no roll is added; otherwise CameraFollow sets the pitch and a roll follows.
     */
    private void ia$mouseView(Camera self, VehicleEntity vehicle, float tickDelta) {
        float cameraPitch = MouseFlight.cameraPitch(vehicle);
        float pitchOffset = MouseFlight.getCameraPitchOffset(self, tickDelta);

        if (Float.isNaN(cameraPitch)) {
            this.setRotation(self.getYRot(), self.getXRot() + pitchOffset);
        } else {
            this.setRotation(self.getYRot(), CameraFollow.withOffset(cameraPitch, pitchOffset));

            float cameraRoll = CameraFollow.cameraRoll(cameraPitch, vehicle.getRoll(tickDelta));
            // Rolls of 0.01 degrees or less keep the unrolled vectors that setRotation produced.
            if (Math.abs(cameraRoll) > 0.01F) {
                // Roll the camera around the look direction set above
                var q = self.rotation().mul(Axis.ZP.rotationDegrees(-cameraRoll));
                // JOML mul changes the quaternion from rotation() in place; each axis starts from
                // its base direction, so the three vectors match that rolled quaternion.
                self.getLookVector().set(0, 0, -1).rotate(q);
                self.getUpVector().set(0, 1, 0).rotate(q);
                self.getLeftVector().set(-1, 0, 0).rotate(q);
            }
        }
    }

    @Inject(method = "setup", at = @At("TAIL"), cancellable = false)
    public void ia$setup(BlockGetter level, Entity entity, boolean thirdPerson, boolean inverseView, float tickDelta, CallbackInfo ci) {
        // Uses the direct vehicle, unlike the first-person branch, which uses the root vehicle.
        // This distance adds to vanilla's pull-back and is shortened by getMaxZoom when blocks are
        // in the way; zoom 4 with scale 1.5 asks for 6 more blocks.
        if (thirdPerson && entity.getVehicle() instanceof VehicleEntity vehicle) {
            // Zoom: the vehicle's base distance, scaled by the camera distance setting.
            move(-getMaxZoom((float) (vehicle.getZoom() * CameraDistance.scale())), 0, 0);
        } else if (thirdPerson && entity.getVehicle() instanceof AircraftEntity) {
            // Extra pull-back (or push-in) from the aircraft camera zoom.
            float extra = CameraZoom.extra();
            // Reached only when the direct vehicle is not a VehicleEntity. Values within 0.01 of
            // zero move nothing; extra 2 pulls back up to 2 blocks, and extra -1 moves 1 block
            // forward.
            if (extra > 0.01F) {
                move(-getMaxZoom(extra), 0, 0);
            } else if (extra < -0.01F) {
                // Negative values move the camera forward, without collision checks.
                move(-extra, 0, 0);
            }
        } else if (!thirdPerson && entity.getRootVehicle() instanceof VehicleEntity vehicle) {
            Camera self = (Camera) (Object) this;

            // Mouse flight wins over adaptPlayerRotation; with neither, vanilla rotation stays,
            // but the position below is still adjusted.
            if (entity instanceof Player player && player.isLocalPlayer() && MouseFlight.isEnabled(vehicle)) {
                ia$mouseView(self, vehicle, tickDelta);
            } else if (vehicle.adaptPlayerRotation) {
                // Set camera orientation in aircraft
                this.setRotation(self.getYRot(), self.getXRot() + vehicle.getViewXRot(tickDelta));

                Quaternionf rotationQuaternion = self.rotation().mul(Axis.ZP.rotationDegrees(-vehicle.getRoll(tickDelta)));
                self.getLookVector().set(0, 0, -1).rotate(rotationQuaternion);
                self.getUpVector().set(0, 1, 0).rotate(rotationQuaternion);
                self.getLeftVector().set(-1, 0, 0).rotate(rotationQuaternion);
            }

            float eyeHeight = entity.getEyeHeight();

            var vehicleRotation = new Quaternionf().rotationYXZ(
                    -vehicle.getViewYRot(tickDelta) * Mth.DEG_TO_RAD,
                    vehicle.getViewXRot(tickDelta) * Mth.DEG_TO_RAD,
                    vehicle.getRoll(tickDelta) * Mth.DEG_TO_RAD
            );

            // Starting at eye height lets the eye point swing with the vehicle's pitch and roll;
            // the seat offset applies only to players with a seat descriptor.
            var translation = new Vector3f(0, eyeHeight, 0);
            var passengerPosition = vehicle.getPassengerPosition(entity);
            if (entity instanceof Player && passengerPosition != null) {
                // Seat orientation, with the yaw negated
                var local = new Quaternionf().rotationYXZ(-passengerPosition.yaw(), passengerPosition.pitch(), passengerPosition.roll());
                // Additional offset
                translation.add(new Vector3f(
                    passengerPosition.cameraOffsetX(),
                    passengerPosition.cameraOffsetY(),
                    passengerPosition.cameraOffsetZ()
                ).rotate(local));
            }
            // Rotate into the vehicle's frame after adding the seat offset
            translation.rotate(vehicleRotation);

            // Set camera position in aircraft and also revert some vanilla behaviour
            var referencePos = self.getPosition();
            // referencePos is already at eye height, so eyeHeight comes back off y. A level
            // vehicle with no offset leaves the camera in place; pitched 90 degrees, the eye
            // vector lies flat, which lowers the camera by eyeHeight and shifts it horizontally by
            // as much.
            this.setPosition(referencePos.add(translation.x(), (translation.y() - eyeHeight), translation.z()));
        }
    }
}
