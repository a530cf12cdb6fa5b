/*
 * Draws an aircraft through its night profile's mesh and computes the world box used to cull it.
 * pose gathers joint angles and per-wheel steer and spin from the entity's interpolated night
 * state. rotation builds the body orientation from yaw, pitch and roll. draw applies that rotation
 * around a base lifted by the craft's ymin, moves the camera into the mesh's frame, and hands
 * everything to the mesh adapter. bounds rotates the mesh's posed local box into world space.
 */
package com.example.serveair;

import com.mojang.blaze3d.vertex.PoseStack;
import com.dralevio.aircraft.staged.AirframeMechanics;
import com.dralevio.aircraft.staged.RigMath;
import com.dralevio.tnnet.client.side.TnClientVehicles;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class NightRender {
  private NightRender() {}

  private static V4MeshAdapter.Pose pose(AircraftEntity entity, float partialTick) {
    var profile = entity.night.profile();
    var controls = entity.night.visualControls(partialTick);
    var wheels = new LinkedHashMap<String, V4MeshAdapter.WheelPose>();
    for (var wheel : profile.wheels()) {
      // Only steer-capable wheels turn, and only while the NIGHT_WEIGHT flag is set, by 15 times
      // the yaw control.
      var steer = wheel.steer() && entity.getEntityData().get(AircraftEntity.NIGHT_WEIGHT) ? controls.yaw() * 15. : 0.;
      var spin = RigMath.wheelPhase(0, entity.night.visualDistance(partialTick), wheel.radius(), true);
      wheels.put(wheel.node(), new V4MeshAdapter.WheelPose(steer, spin));
    }
    return new V4MeshAdapter.Pose(profile.angles(controls, entity.night.extension(partialTick)), wheels);
  }

  private static float roll(AircraftEntity entity, float partialTick) {
    // The client's visual roll wins whenever it is finite; otherwise roll is interpolated between
    // the previous and current tick values.
    var fallback = Mth.lerp(partialTick, entity.rollO, entity.rollV);
    var client = TnClientVehicles.visualRoll(entity);
    return Float.isFinite(client) ? client : fallback;
  }

  private static Quaternionf rotation(AircraftEntity entity, float partialTick) {
    // Yaw uses rotLerp so it interpolates across the ±180 wrap. Because each call post-multiplies,
    // vectors are rolled first, then pitched, then yawed with the -90 offset.
    return new Quaternionf()
      .rotationY((float) Math.toRadians(-90 - Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot())))
      .rotateZ((float) Math.toRadians(-Mth.lerp(partialTick, entity.xRotO, entity.getXRot())))
      .rotateX((float) Math.toRadians(roll(entity, partialTick)));
  }

  public static boolean draw(
    AircraftEntity entity,
    float partialTick,
    PoseStack pose,
    MultiBufferSource buffers,
    int light
  ) {
    // Returning false lets the caller render the aircraft another way when night mode is off.
    if (!entity.night.enabled()) return false;
    var craft = entity.craft();
    // Mesh units are sixteenths of the craft scale; a scale of 16 gives one block per mesh unit.
    var scale = craft.scale() / 16f;
    var origin = new Vec3(
      Mth.lerp(partialTick, entity.xo, entity.getX()),
      Mth.lerp(partialTick, entity.yo, entity.getY()) - craft.ymin() * scale,
      Mth.lerp(partialTick, entity.zo, entity.getZ())
    );
    // Camera position expressed in the mesh's local, unscaled frame.
    var cameraDelta = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition().subtract(origin);
    var camera = new Vector3f((float) cameraDelta.x, (float) cameraDelta.y, (float) cameraDelta.z);
    var body = rotation(entity, partialTick);
    // The conjugate undoes the body rotation, and dividing by scale afterwards puts the camera in
    // unscaled mesh units. Both steps must follow the subtraction.
    new Quaternionf(body).conjugate().transform(camera);
    camera.mul(1 / scale);
    pose.pushPose();
    // Must use the same -ymin * scale lift as origin, or the camera vector would not match where
    // the mesh is drawn.
    pose.translate(0, -craft.ymin() * scale, 0);
    pose.mulPose(body);
    V4MeshAdapter.get(craft.mesh()).draw(
      pose, buffers, light, scale,
      new AirframeMechanics.Vec(camera.x, camera.y, camera.z),
      pose(entity, partialTick)
    );
    pose.popPose();
    return true;
  }

  public static AABB bounds(AircraftEntity entity) {
    var craft = entity.craft();
    var scale = craft.scale() / 16f;
    // Uses partialTick 1, so the box reflects the current tick's pose and rotation rather than an
    // interpolated frame.
    var local = V4MeshAdapter.get(craft.mesh()).localBounds(pose(entity, 1));
    var rotation = rotation(entity, 1);
    var minimum = new Vec3(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
    var maximum = new Vec3(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
    // Rotate all eight corners of the local box and take their world-space extent.
    for (var corner = 0; corner < 8; corner++) {
      var point = new Vector3f(
        (float) ((corner & 1) == 0 ? local.minX : local.maxX) * scale,
        (float) ((corner & 2) == 0 ? local.minY : local.maxY) * scale,
        (float) ((corner & 4) == 0 ? local.minZ : local.maxZ) * scale
      );
      rotation.transform(point);
      var world = new Vec3(
        entity.getX() + point.x,
        entity.getY() - craft.ymin() * scale + point.y,
        entity.getZ() + point.z
      );
      minimum = new Vec3(Math.min(minimum.x, world.x), Math.min(minimum.y, world.y), Math.min(minimum.z, world.z));
      maximum = new Vec3(Math.max(maximum.x, world.x), Math.max(maximum.y, world.y), Math.max(maximum.z, world.z));
    }
    // The padding grows with speed: a delta movement of length .3 inflates every side by .8.
    return new AABB(minimum, maximum).inflate(.5 + entity.getDeltaMovement().length());
  }
}
