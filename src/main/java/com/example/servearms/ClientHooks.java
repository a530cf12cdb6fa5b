/*
 * Receives server-driven client events: opening the bench screen, numbered animation commands
 * forwarded into ClientAnim's shared state, and shot events. A shot kicks the viewmodel, may spawn
 * a casing particle, and queues a Kick built from the held gun's recoil profile. applyRecoil steps
 * every queued kick once per call, treating each step as 0.05 s of curve time, and adds the result
 * to the player's pitch and yaw until the curves end.
 */
package com.example.servearms;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/** Client entry points for the packets: bench screen, synced animation commands,
 *  recoil and casings. Recoil kicks are queued and applyRecoil adds them onto the
 *  player's pitch and yaw over the length of the recoil curves. */
final class ClientHooks {
    private ClientHooks() {}

    private static final class Kick {
        /**
         * area and dur come from the pitch curve so each step's contribution can be normalised.
         * age counts applyRecoil steps.
         */
        final float pitch, yaw, area, dur, yawDur; final float[][] curve; int age;
        Kick(float pitch, float yaw, Profile.Recoil r) {
            this.pitch = pitch; this.yaw = yaw;
            this.curve = r.pitch(); area = Profile.area(r.pitch());
            // yawDur has a 0.1 s floor so the yaw ramp never divides by zero.
            dur = Profile.duration(r.pitch()); yawDur = Math.max(0.1f, Profile.duration(r.yaw()));
        }
    }
    private static final List<Kick> KICKS = new ArrayList<>();

    static void openBench(String country, List<String> used) {
        Minecraft.getInstance().setScreen(new BenchScreen(country, used));
    }

    /** synced animation commands from the server. */
    static void anim(int kind, int arg) {
        // Unknown kinds are ignored.
        switch (kind) {
            case 0 -> ClientAnim.startReload(arg);
            // Stopping a reload also clears reloadPhase.
            case 1 -> { ClientAnim.stopReload(); ClientAnim.reloadPhase = 0; }
            case 2 -> { var gi = ClientSetup.heldGun(Minecraft.getInstance());
                // The mode is stored under the gun held at this moment; with nothing held, the
                // command is dropped.
                if (gi != null) ClientAnim.setMode(gi.gun, arg); }
            case 3 -> ClientAnim.hit(arg);
            case 4 -> ClientAnim.bipod = arg == 1;
            case 5 -> ClientAnim.lockState = arg;
            case 6 -> ClientAnim.lockTarget = arg;
            case 7 -> ClientAnim.reloadPhase = arg;
        }
    }

    /** A synced shot: kick the viewmodel, eject a casing if enabled, and queue the
     *  camera recoil for the held gun. */
    static void recoil(float pitchDeg, float yawDeg) {
        ClientAnim.shot();
        if (ArmsClientConfig.casings()) ejectCasing();
        var gi = ClientSetup.heldGun(Minecraft.getInstance());
        // No camera kick is queued without a held gun, though the viewmodel kick above still
        // applies.
        if (gi != null) KICKS.add(new Kick(pitchDeg, yawDeg, Profile.of(gi.gun).recoil()));
    }

    /** dependency-free casing: one gold nugget particle out of the right-hand
     *  ejection port. The port sits slightly below and forward of the eye line and the
     *  casing flies to the right with a small upward push. First person only. */
    static void ejectCasing() {
        var mc = Minecraft.getInstance();
        LocalPlayer p = mc.player; var gi = ClientSetup.heldGun(mc);
        if (p == null || gi == null || mc.level == null) return;
        // Launchers and archetypes whose id contains magnum eject nothing.
        if (gi.gun.arch().cls().launcher() || gi.gun.arch().id().contains("magnum")) return;
        if (!mc.options.getCameraType().isFirstPerson()) return;
        Vec3 look = p.getLookAngle();
        // The cross product of look and world up points to the player's right.
        Vec3 right = look.cross(new Vec3(0, 1, 0)).normalize();
        Vec3 pos = p.getEyePosition().add(look.scale(0.55)).add(right.scale(0.22)).add(0, -0.2, 0);
        RandomSource rnd = mc.level.random;
        // Casing speed is 0.10 to 0.16 to the right, 0.07 to 0.11 upward, and 0.02 back against
        // the look direction.
        Vec3 vel = right.scale(0.10 + rnd.nextDouble() * 0.06)
                .add(0, 0.07 + rnd.nextDouble() * 0.04, 0)
                .subtract(look.scale(0.02));
        mc.level.addParticle(new ItemParticleOption(
                ParticleTypes.ITEM,
                new ItemStack(Items.GOLD_NUGGET)),
                pos.x, pos.y, pos.z, vel.x, vel.y, vel.z);
    }

    /** adds the queued recoil kicks onto the player's pitch and yaw, dropping
     *  kicks whose curves have finished. */
    static void applyRecoil() {
        LocalPlayer p = Minecraft.getInstance().player;
        // Queued kicks are discarded when there is no player, so they do not replay later.
        if (p == null) { KICKS.clear(); return; }
        float dp = 0, dy = 0;
        Iterator<Kick> it = KICKS.iterator();
        while (it.hasNext()) {
            var k = it.next();
            // Sample time in seconds at the midpoint of this step, at 20 steps per second.
            float t = (k.age + 0.5f) / 20f;
            // A kick stays queued until 0.05 s past its longer curve, then is removed without
            // contributing.
            if (t > Math.max(k.dur, k.yawDur) + 0.05f) { it.remove(); continue; }
            k.age++;
            // Each step adds pitch × curve(t) × 0.05 / area, a midpoint sum over 0.05 s slices, so
            // the total over the curve comes to about pitch degrees.
            if (t <= k.dur) dp += k.pitch * Profile.sampleCurve(k.curve, t)[0] / k.area * 0.05f;
            // The yaw ramp falls linearly from 1 to 0 over yawDur, and its integral is yawDur / 2.
            // Example: yawDur 0.2 samples 0.875, 0.625, 0.375 and 0.125, each times 0.05 / 0.1,
            // summing to exactly yaw.
            if (t <= k.yawDur) dy += k.yaw * (1f - t / k.yawDur) / (k.yawDur * 0.5f) * 0.05f;
        }
        if (dp == 0 && dy == 0) return;
        // Pitch is subtracted so a positive kick raises the view, then clamped to the vertical
        // range.
        p.setXRot(Mth.clamp(p.getXRot() - dp, -90f, 90f)); // ascending curve climbs
        p.setYRot(p.getYRot() + dy);
    }
}
