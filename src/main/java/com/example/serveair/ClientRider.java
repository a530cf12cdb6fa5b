/*
 * Pairs two sets of handlers. framePre and framePost bracket each frame: the first saves the local
 * player's relative angles and writes absolute ones, and the second folds that frame's mouse
 * change back into the relative angles. pre and post bracket each rider's render and share current
 * and saved, so post restores exactly what pre changed. framePre also restores a rider left
 * altered when post never came. The absolute flag is copied to AircraftEntity.lookAbsolute so code
 * there can tell which form the look is in.
 */
package com.example.serveair;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

import org.joml.Quaternionf;

/** Riding pose and third-person look for aircraft passengers.
 *
 *  Riders are rendered in the aircraft's frame: body and head rotations are made
 *  relative to the vehicle and the pose is rotated by the cabin rotation, then
 *  everything is restored after rendering.
 *
 *  In third person the local player's look is turned into an absolute look (player
 *  rotation plus aircraft rotation) for the frame and converted back afterwards,
 *  keeping the mouse movement of that frame. */
@EventBusSubscriber(modid = "serveair",
        bus = EventBusSubscriber.Bus.GAME,
        value = Dist.CLIENT)
public final class ClientRider {
    private ClientRider() {}

    static boolean absolute;                 // true while the player's look is absolute this frame
    /**
     * Saved so framePost can rebuild the relative look and pre can give the local player's model
     * its relative pitch.
     */
    private static float pRot, pRotO, pXRot, pXRotO; // player fields at frame top
    private static float absYaw, absPitch;   // absolute look set at frame top

    @SubscribeEvent
    public static void framePre(RenderFrameEvent.Pre e) {
        absolute = false;
        AircraftEntity.lookAbsolute = false;
        if (current != null) {               // restore a rider whose post event never came
            current.yBodyRot = saved[0];
            current.yBodyRotO = saved[1];
            current.yHeadRot = saved[2];
            current.yHeadRotO = saved[3];
            current.setXRot(saved[4]);
            current.xRotO = saved[5];
            current = null;
        }
        Minecraft mc = Minecraft.getInstance();
        // In first person, or when not riding an aircraft, the look stays relative, absolute stays
        // false and framePost does nothing.
        if (mc.player == null || mc.options.getCameraType().isFirstPerson()) return;
        if (!(mc.player.getVehicle() instanceof AircraftEntity ac)) return;
        Player p = mc.player;
        pRot = p.getYRot();
        pRotO = p.yRotO;
        pXRot = p.getXRot();
        pXRotO = p.xRotO;
        // Example: relative yaw 30 on an aircraft at yaw 90 gives 120. Pitch is clamped, so 60
        // plus 50 gives 90, not 110.
        absYaw = pRot + ac.getYRot();
        absPitch = Mth.clamp(pXRot + ac.getXRot(), -90f, 90f);
        p.setYRot(absYaw);
        // Previous-frame values are shifted by the aircraft's previous rotations, so interpolation
        // between the two stays consistent.
        p.yRotO = pRotO + ac.yRotO;
        p.setXRot(absPitch);
        p.xRotO = Mth.clamp(pXRotO + ac.xRotO, -90f, 90f);
        absolute = true;
        AircraftEntity.lookAbsolute = true;
    }

    @SubscribeEvent
    public static void framePost(RenderFrameEvent.Post e) {
        if (!absolute) return;
        absolute = false;
        AircraftEntity.lookAbsolute = false;
        Player p = Minecraft.getInstance().player;
        if (p == null) return;
        // Carry this frame's mouse movement back to the relative look
        float dy = p.getYRot() - absYaw, dx = p.getXRot() - absPitch;
        p.setYRot(pRot + dy);
        p.yRotO = pRotO + dy;
        p.setXRot(pXRot + dx);
        p.xRotO = pXRotO + dx;
    }

    private static LivingEntity current;
    private static final float[] saved = new float[6];

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void pre(RenderLivingEvent.Pre<?, ?> e) {
        LivingEntity riderLe = e.getEntity();
        // Only one rider is changed at a time; a second rider rendered inside the first one's
        // render is left unchanged.
        if (current != null) return; // no nesting
        if (!(riderLe.getVehicle() instanceof AircraftEntity ac)) return;
        float pt = e.getPartialTick();
        current = riderLe;
        saved[0] = riderLe.yBodyRot;
        saved[1] = riderLe.yBodyRotO;
        saved[2] = riderLe.yHeadRot;
        saved[3] = riderLe.yHeadRotO;
        saved[4] = riderLe.getXRot();
        saved[5] = riderLe.xRotO;
        // Body and head relative to the vehicle; for players the vehicle yaw is taken
        // as 0, the head turn is clamped to ±80° from the body
        boolean player = riderLe instanceof Player;
        // Players keep body yaw 0, and their head turn is their stored yaw clamped to ±80. Example
        // for others: aircraft yaw 90, body 100 gives body 10; head 190 gives wrap(190-90-10)=90,
        // clamped to 80, so the head is at 90.
        float vR = player ? 0f : ac.getYRot(), vRO = player ? 0f : ac.yRotO;
        float body = player ? 0f : Mth.wrapDegrees(saved[0] - vR);
        float bodyO = player ? 0f : Mth.wrapDegrees(saved[1] - vRO);
        riderLe.yBodyRot = body;
        riderLe.yBodyRotO = bodyO;
        riderLe.yHeadRot = body + Mth.clamp(Mth.wrapDegrees(saved[2] - vR - body), -80f, 80f);
        riderLe.yHeadRotO = bodyO + Mth.clamp(Mth.wrapDegrees(saved[3] - vRO - bodyO), -80f, 80f);
        // The local player's model uses the relative pitch while the look is absolute
        if (absolute && riderLe == Minecraft.getInstance().player) {
            riderLe.setXRot(pXRot);
            riderLe.xRotO = pXRotO;
        }
        PoseStack pose = e.getPoseStack();
        float h = riderLe.getEyeHeight();
        pose.pushPose();
        // Rotating between two eye-height translates turns the body about the eyes; the rotation
        // is a copy of cabinRot followed by a quarter turn about Y.
        pose.translate(0, h, 0);
        pose.mulPose(new Quaternionf(ac.cabinRot(pt)).rotateY(Mth.HALF_PI));
        pose.translate(0, -h, 0);
    }

    // HIGHEST so the pose pushed in pre is popped before other handlers run
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void post(RenderLivingEvent.Post<?, ?> e) {
        // Post events for any entity other than the one captured in pre are ignored.
        if (current == null || e.getEntity() != current) return;
        LivingEntity riderLe = current;
        current = null;
        // Matches the push in pre and runs before the fields are restored, leaving the stack as it
        // was before pre.
        e.getPoseStack().popPose();
        riderLe.yBodyRot = saved[0];
        riderLe.yBodyRotO = saved[1];
        riderLe.yHeadRot = saved[2];
        riderLe.yHeadRotO = saved[3];
        riderLe.setXRot(saved[4]);
        riderLe.xRotO = saved[5];
    }
}
