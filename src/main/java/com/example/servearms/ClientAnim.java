/*
 * Holds the first-person gun viewmodel state as static fields shared between the per-tick update
 * and the per-frame render. Server commands and shot events set counters and flags (reload,
 * inspect, bipod, kick, fire mode). tick() copies each eased value into its Prev twin before
 * advancing it. apply() interpolates each pair by the partial tick, sums hip pose, aim, bob, sway,
 * sprint, draw, recoil, reload, wall and inspect offsets into one translation and three rotations,
 * and applies them to the pose stack. Reload and inspect use keyframed clips when the gun's class
 * has one and fall back to procedural envelopes otherwise.
 */
package com.example.servearms;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;

/** Client-side gun animation state: recoil kick, sway, walk bob, sprint, draw, reload and
 *  inspect poses, per-gun fire mode and wall-lower. tick() advances the state; apply()
 *  transforms the held gun. */
final class ClientAnim {
    private ClientAnim() {}

    // lock-on and reload phase, set by server animation commands
    static int lockState = 0, lockTarget = -1;
    static int reloadPhase = 0;

    // reload: reloadTick counts up from 0 to reloadTotal; -1 = idle
    static float kick, kickPrev;          // 0..1.6, decays
    /**
     * reloadTotal is never below 8 ticks, so reloadProgress never divides by zero while a reload
     * runs.
     */
    static int reloadTick = -1, reloadTotal;
    static Clips.Clip reloadClip;         // active clip for the current reload (see startReload)
    static Clips.Clip inspectClip;        // inspect clip for the gun's class, fetched when an inspect starts

    static float sprint, sprintPrev;      // 0..1
    static float aim, aimPrev;            // mirrors ClientSetup.aimProgress
    static float swayX, swayY, swayXPrev, swayYPrev; // mouse-lag lerp
    static float walk, walkPrev, walkAmp, walkAmpPrev;
    /**
     * Starts at 1, meaning fully drawn. Any change of held gun in tick() sets it to 0 to replay
     * the draw-in.
     */
    static float drawT = 1f, drawPrev = 1f;
    /**
     * Last tick's view angles; tick() takes the difference from them to drive sway.
     */
    static float lastYaw, lastPitch;
    static String lastGun = "";
    static int shotSeed;
    static long clock;                    // for idle loop

    /**
     * Fire mode per gun id, filled by setMode. It is only read for guns whose archetype is auto.
     */
    static final Map<String, Integer> modes = new HashMap<>();
    /**
     * hitTicks counts down by one each tick. hitKind keeps the last kind value.
     */
    static int hitTicks, hitKind;

    // wall-lower and inspect state
    static int inspectTick = -1;
    static float wall, wallPrev;
    /**
     * Inspect length in ticks, 3.5 seconds at 20 ticks per second.
     */
    static final int INSPECT_LEN = 70;

    // bipod: deployed flag and its eased blend
    static boolean bipod;
    static float bipodT, bipodTPrev;

    /**
     * Non-auto guns always report mode 2 whatever setMode stored. Auto guns report 0 until a mode
     * is set.
     */
    static int mode(Roster.Gun g) { return g.arch().auto() ? modes.getOrDefault(g.id(), 0) : 2; }
    static void setMode(Roster.Gun g, int m) { modes.put(g.id(), m); }

    /**
     * kind 2 (kill) holds the marker for 14 ticks; any other kind holds it for 8.
     */
    static void hit(int kind) { hitTicks = kind == 2 ? 14 : 8; hitKind = kind; }
    static void inspect() {
        // An inspect cannot start during a reload, and cannot restart while one is already
        // running.
        if (reloadTick < 0 && inspectTick < 0) {
            inspectTick = 0;
            var gi = ClientSetup.heldGun(Minecraft.getInstance());
            // The class clip is looked up once, when the inspect starts. It is null with no held
            // gun or no matching clip, which makes apply use the procedural wobble.
            inspectClip = gi == null ? null : Clips.get(gi.gun.arch().cls(), "inspect");
        }
    }

    /**
     * Clip time for the reload: -1 when no clip was found or no reload is running, otherwise the
     * same 0..1 progress.
     */
    static float clipT(float pt) {
        return reloadClip == null ? -1 : reloadProgress(pt);
    }

    static void startReload(int totalTicks) {
        // The clip is cleared first, so a reload started with no held gun or no player runs
        // procedurally. The 8-tick floor keeps progress finite.
        reloadTick = 0; reloadTotal = Math.max(8, totalTicks); reloadClip = null;
        var mc = Minecraft.getInstance();
        var gi = ClientSetup.heldGun(mc);
        if (gi != null && mc.player != null) {
            // The empty variant is chosen from the ammo count at the moment the reload starts.
            boolean empty = GunItem.data(mc.player.getMainHandItem()).ammo() <= 0;
            reloadClip = Clips.get(gi.gun.arch().cls(),
                    empty ? "reload_empty" : "reload");
        }
    }
    static void stopReload() { reloadTick = -1; }
    static void shot() { kick = Math.min(1.6f, kick + 1f); shotSeed = (int)(System.nanoTime() & 0xffff); }

    /** reload progress 0..1 driven by reloadTick (-1 = idle). */
    static float reloadProgress(float pt) {
        if (reloadTick < 0) return -1f;
        // Example: reloadTotal 40, reloadTick 10, pt 0.5 gives 10.5 / 40 = 0.2625.
        return Mth.clamp((reloadTick + pt) / reloadTotal, 0f, 1f);
    }
    static boolean magOut() {                         // true while the mag is out of the gun
        if (reloadClip != null) {                     // clip authors it: out while magvis < 0.5
            // magvis defaults to 1 when the clip lacks that channel, so the mag then counts as in.
            float t = reloadProgress(0); return t >= 0 && reloadClip.scalar("magvis", t, 1f) < 0.5f;
        }
        // Without a clip, the mag counts as out from 20% to 62% of progress, read at the start of
        // the tick.
        float p = reloadProgress(0); return p > 0.2f && p < 0.62f;
    }
    /** magazine offset from the reload clip; null when idle or without a clip. */
    static float[] magOffset(float pt) {
        // reloadClip is non-null whenever t is non-negative, because clipT returns -1 otherwise.
        float t = clipT(pt); return t < 0 ? null : reloadClip.pos("mag", t);
    }
    /** bolt offset in gun-local coords; live recoil rides the -X axis so it slides with the gun. */
    static float[] boltOffset(float pt, float recoilSlide) {
        float t = clipT(pt);
        // The clone keeps the recoil subtraction below from writing into the array that pos
        // returned.
        float[] o = t < 0 ? new float[]{0f,0f,0f} : reloadClip.pos("bolt", t).clone();
        float k = Mth.lerp(pt, kickPrev, kick);                       // fires on live recoil, mid-reload too
        // Kick is capped at 1 here, so the bolt slides back at most recoilSlide. Below 0.05 the
        // bolt stays put.
        if (k > 0.05f) o[0] -= Math.min(1f, k) * recoilSlide;
        return o;
    }

    static void tick() {
        var mc = Minecraft.getInstance();
        var p = mc.player;
        clock++;
        // Each eased value is copied to its Prev twin before it is updated, so apply can
        // interpolate from last tick to this tick. Updating first would make that interpolation
        // span zero.
        kickPrev = kick; sprintPrev = sprint; aimPrev = aim; swayXPrev = swayX; swayYPrev = swayY; walkPrev = walk; walkAmpPrev = walkAmp; drawPrev = drawT;
        wallPrev = wall;
        bipodTPrev = bipodT;
        // The bipod blend moves 30% of the way toward its target each tick, and keeps moving even
        // with no player.
        bipodT = Mth.lerp(0.3f, bipodT, bipod ? 1f : 0f);
        if (hitTicks > 0) hitTicks--;
        if (p == null) return;
        var gi = ClientSetup.heldGun(mc);
        // gun switch -> re-equip, clear equipment state
        String id = gi == null ? "" : gi.gun.id();
        // Any change of held gun id, including to or from holding no gun, resets draw, reload,
        // kick, lock-on, bipod and inspect. Without this, state would carry over to the next
        // weapon.
        if (!id.equals(lastGun)) {
            lastGun = id; inspectTick = -1;
            bipod = false;
            drawT = 0f; drawPrev = 0f;
            reloadTick = -1; reloadPhase = 0; kick = 0f;
            lockState = 0; lockTarget = -1;
        }
        kick *= 0.62f;
        if (kick < 0.01f) kick = 0f;
        // A reload ends by itself once the counter reaches reloadTotal, without waiting for a stop
        // command.
        if (reloadTick >= 0 && ++reloadTick >= reloadTotal) reloadTick = -1;
        // inspect: ends on any interrupt (reload, recoil, aim, finish)
        if (inspectTick >= 0) {
            inspectTick++;
            // This check runs after the kick decay and the reload step. A shot (kick 1 decays to
            // 0.62, above 0.3) or a newly started reload therefore cancels the inspect on the next
            // tick.
            if (inspectTick >= INSPECT_LEN || reloadTick >= 0 || kick > 0.3f || ClientSetup.aimProgress > 0.2f) inspectTick = -1;
        }
        // wall closeness: ray from the eye along the look vector against colliders
        float wt = 0f;
        if (gi != null && mc.level != null) {
            var eye = p.getEyePosition();
            var look = p.getLookAngle();
            // Ray length in blocks. A wall 0.27 away gives wt = 1 - 0.27 / 1.35 = 0.8; no hit
            // within reach gives 0.
            double len = 1.35;
            var hit = mc.level.clip(new ClipContext(eye, eye.add(look.scale(len)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
            if (hit.getType() != HitResult.Type.MISS)
                wt = (float) Mth.clamp(1.0 - hit.getLocation().distanceTo(eye) / len, 0, 1);
        }
        // wall eases 35% per tick toward wt, so it keeps fading after the gun is put away or while
        // the level is missing.
        wall = Mth.lerp(0.35f, wall, wt);
        // equip draw-in: progress over the draw time
        drawT = Math.min(1f, drawT + (gi == null ? 0.09f
                : 1f / Math.max(3f, Profile.of(gi.gun).draw() * 20f)));
        // The sprint pose applies only when grounded, not crouching, barely aiming and not
        // reloading.
        boolean spr = p.isSprinting() && !p.isCrouching() && p.onGround() && ClientSetup.aimProgress < 0.1f && reloadTick < 0;
        sprint = Mth.lerp(0.25f, sprint, spr ? 1f : 0f);
        aim = ClientSetup.aimProgress;
        // sway: lerp toward clamped mouse delta
        float dYaw = Mth.wrapDegrees(p.getYRot() - lastYaw);
        float dPitch = p.getXRot() - lastPitch;
        lastYaw = p.getYRot(); lastPitch = p.getXRot();
        // Turning 10 degrees in one tick targets -0.035. The clamps cap the target at about 17
        // degrees of yaw (0.06) or 14 degrees of pitch (0.05).
        swayX = Mth.lerp(0.35f, swayX, Mth.clamp(-dYaw * 0.0035f, -0.06f, 0.06f));
        swayY = Mth.lerp(0.35f, swayY, Mth.clamp(dPitch * 0.0035f, -0.05f, 0.05f));
        // walk bob
        double spd = Math.sqrt(p.getDeltaMovement().x * p.getDeltaMovement().x + p.getDeltaMovement().z * p.getDeltaMovement().z);
        // Bob amplitude reaches 1 at a horizontal speed of about 0.18 blocks per tick, and eases
        // toward 0.2 while airborne.
        walkAmp = Mth.lerp(0.3f, walkAmp, p.onGround() ? (float)Math.min(1.0, spd * 5.5) : 0.2f);
        // The phase advances with speed, by a smaller factor while sprinting. It is never reset or
        // wrapped.
        walk += (float)(spd * (p.isSprinting() ? 7.0 : 8.5));
    }

    /**
     * Smoothstep 3x² - 2x³ applied after clamping; for example, 0.25 maps to 0.15625.
     */
    static float smooth(float x) { x = Mth.clamp(x, 0f, 1f); return x * x * (3f - 2f * x); }

    /** smoothstep rise over [a,b] fading out over [c,d] -> a 0..1 bump. */
    static float env(float p, float a, float b, float c, float d) {
        // Example env(0.92, 0, 0.18, 0.84, 1): the rise is saturated at 1 and the fall is
        // smooth(0.5) = 0.5, so the bump reads 0.5. The bounds must satisfy b > a and d > c.
        return smooth((p - a) / (b - a)) * (1f - smooth((p - c) / (d - c)));
    }

    /** Applies the pose. Returns true if handled (a gun). */
    static boolean apply(PoseStack pose, LocalPlayer p, HumanoidArm side, ItemStack stack, float pt, float equipProgress, float swing) {
        // Non-gun stacks return false so the caller renders them normally.
        if (!(stack.getItem() instanceof GunItem gi)) return false;
        GunRenderer.PT = pt; // renderer reads the partial tick
        var shape = Shapes.of(gi.gun.id());
        // s mirrors X offsets and Y/Z rotations for a left-hand gun.
        float s = side == HumanoidArm.RIGHT ? 1f : -1f;
        // first-person scale of the shape; 0.6 when the gun has no shape
        float gs = shape == null ? 0.6f : shape.fps();
        // Each eased value is interpolated between the previous and current tick by pt, then
        // smoothed where smooth is applied.
        float aim = smooth(Mth.lerp(pt, aimPrev, ClientAnim.aim));
        float spr = smooth(Mth.lerp(pt, sprintPrev, sprint));
        float kickNow = Mth.lerp(pt, kickPrev, kick);
        float draw = smooth(Mth.lerp(pt, drawPrev, drawT));
        float rp = reloadProgress(pt);              // -1 when idle
        // Idle time advances 0.05 per tick, which is one unit per second.
        float t = (clock + pt) * 0.05f;
        float bobT = Mth.lerp(pt, walkPrev, walk), wa = Mth.lerp(pt, walkAmpPrev, walkAmp);
        float swx = Mth.lerp(pt, swayXPrev, swayX), swy = Mth.lerp(pt, swayYPrev, swayY);

        // Hip-fire default pose; aiming lerps from here to the sight picture.
        float x = 0.21f * s, y = -0.19f, z = -0.60f;
        float rx = 0f, ry = 4f * s, rz = 0f;

        // ADS: bring the optic's sight line (rail height plus optic height) to the camera.
        if (shape != null && aim > 0) {
            var att = Roster.ATT_BY_ID.get(GunItem.data(stack).optic());
            // Sight height above the rail is set by the optic tier, and is 0.7 when no attachment
            // matches the stored optic.
            float sightAbove = att == null ? 0.7f : (att.tier()>=3?2.1f: att.tier()==2?1.8f:1.6f);
            float camY = shape.rail()[1] + sightAbove;
            // Example: rail y 2, a tier-2 optic at 1.8, hold y 1 and gs 0.6 give yAds = -(3.8 - 1)
            // × 0.6 / 16 = -0.105. zAds is built the same way from the rail and hold x values.
            float yAds = -(camY - shape.hold()[1]) * gs / 16f;
            float zAds = -0.30f + (shape.rail()[0] - shape.hold()[0]) * gs / 16f;
            x = Mth.lerp(aim, x, 0f); y = Mth.lerp(aim, y, yAds); z = Mth.lerp(aim, z, zAds);
        }
        // bipod: lower the near-hip pose slightly for a planted rifle silhouette.
        float bp = smooth(Mth.lerp(pt, bipodTPrev, bipodT));
        // hip scales the cosmetic motions below. Full aim leaves 8% of them, a full bipod blend
        // leaves 25%, and the two factors multiply.
        float hip = (1f - aim * 0.92f) * (1f - 0.75f * bp);
        if (bp > 0f) { y += -0.025f * bp; z += 0.02f * bp; rx += 1.5f * bp; }
        float notAim = 1f - aim;                  // config offsets only apply at the hip
        x += (float)ArmsClientConfig.d(ArmsClientConfig.GUN_X, 0) * notAim * s;
        y += (float)ArmsClientConfig.d(ArmsClientConfig.GUN_Y, 0) * notAim;
        z += (float)ArmsClientConfig.d(ArmsClientConfig.GUN_Z, 0) * notAim;
        // idle breathe
        y += Mth.sin(t * 1.6f) * 0.004f * hip;
        x += Mth.cos(t * 0.9f) * 0.003f * hip;
        // walk bob
        x += Mth.cos(bobT * 0.6f) * 0.012f * wa * hip;
        y += -Math.abs(Mth.sin(bobT * 0.6f)) * 0.018f * wa * hip;
        rz += Mth.cos(bobT * 0.6f) * 1.2f * wa * hip;
        // mouse-lag sway (damped by aim)
        x += swx * hip; y += swy * hip; ry += swx * 40f * hip; rx += swy * 35f * hip;
        // sprint rest pose
        if (spr > 0) {
            x += -0.06f * s * spr; y += -0.14f * spr; z += 0.04f * spr;
            ry += 38f * s * spr; rx += -28f * spr; rz += -14f * s * spr;
            y += Mth.sin(bobT * 0.9f) * 0.02f * spr; rx += Mth.sin(bobT * 0.9f) * 2.5f * spr;
        }
        // draw-in: start low + tilted, interp to hold
        { float d = 1f - draw; y += -0.45f * d; rx += -55f * d; rz += 18f * s * d; x += 0.05f * s * d; }
        // equip (holster swap)
        // equipProgress from the caller lowers and tips the gun on top of the draw-in.
        y += -0.35f * equipProgress; rx += -35f * equipProgress;
        // recoil kick back toward the shooter, reduced while aiming
        if (kickNow > 0) { float kk = Math.min(1.3f, kickNow); z += 0.032f * kk * (1f - aim * 0.5f); y += 0.004f * kk; rx += 2f * kk * (1f - aim * 0.55f); }
        // reload channel — clip-authored when available, procedural fallback below
        if (rp >= 0 && reloadClip != null) {
            // Clip channels are added on top of all earlier offsets and mirrored by s like the hip
            // pose.
            float[] g = reloadClip.pos("gun", rp), gr = reloadClip.rot("gun", rp);
            x += g[0] * s; y += g[1]; z += g[2];
            rx += gr[0]; ry += gr[1] * s; rz += gr[2] * s;
        } else if (rp >= 0) {
            // The procedural reload sums four overlapping envelopes over rp. For example, at rp
            // 0.55 cup is 1 and insert is 0.5.
            float cup = env(rp, 0f, 0.18f, 0.84f, 1.0f);          // lower and tilt the gun
            float rock = env(rp, 0.14f, 0.28f, 0.34f, 0.46f);     // mag comes out
            float insert = env(rp, 0.52f, 0.58f, 0.60f, 0.70f);   // slam into the well
            float charge = env(rp, 0.84f, 0.90f, 0.91f, 0.99f);   // bolt back / rack

            x += -0.06f * s * cup;                    // pull the gun toward the body
            y += -0.10f * cup;
            z += 0.05f * cup;
            rz += 28f * s * cup;                      // tilt shows the mag well
            rx += -16f * cup;
            ry += 20f * s * cup;

            y += -0.035f * rock;                      // drop mag at the current gun position
            rx += -6f * rock;

            y += 0.040f * insert;                     // insert mag + subtle "click"
            rx += 7f * insert;
            z += 0.02f * insert;

            z += 0.04f * charge;                      // rack bolt cycle
            rz += -5f * s * charge;
            x += 0.01f * charge;
            x += Mth.sin(rp * 90f) * 0.004f * insert;
        }
        // wall-lower: pull the gun in and tilt it up, eased
        float wz = ArmsClientConfig.wallLower() ? smooth(Mth.lerp(pt, wallPrev, wall)) : 0f;
        if (wz > 0) {
            z += 0.16f * wz; y += -0.05f * wz;
            rx += 32f * wz; ry += 8f * s * wz; x += 0.03f * s * wz;
        }
        // inspect: turn and tilt the gun, then return
        if (inspectTick >= 0) {
            // Example: inspectTick 35 with pt 0 gives progress 0.5.
            float ip = Mth.clamp((inspectTick + pt) / INSPECT_LEN, 0f, 1f);
            if (inspectClip != null) {                // per-class clip
                float[] g = inspectClip.pos("gun", ip), gr = inspectClip.rot("gun", ip);
                x += g[0] * s; y += g[1]; z += g[2];
                rx += gr[0]; ry += gr[1] * s; rz += gr[2] * s;
            } else {
                float wobble = env(ip, 0f, 0.20f, 0.82f, 1.0f);
                x += -0.12f * s * wobble; y += 0.06f * wobble; z += 0.06f * wobble;
                // The turn holds around -55 degrees while a full-cycle sine swings ±22 degrees on
                // top of it.
                ry += -55f * s * wobble + Mth.sin(ip * (float)Math.PI * 2f) * 22f * wobble * s;
                rz += 18f * s * wobble + Mth.sin(ip * (float)Math.PI * 4f) * 10f * wobble;
                rx += -12f * wobble;
            }
        }
        // apply: T then R-y then R-x then R-z
        pose.translate(x, y, z);
        pose.mulPose(Axis.YP.rotationDegrees(ry));
        pose.mulPose(Axis.XP.rotationDegrees(rx));
        pose.mulPose(Axis.ZP.rotationDegrees(rz));
        // The config scale fades to 1 as aim rises. Scale 1.2 at aim 0.5 gives 1.1, and a full
        // sight picture is never scaled.
        float gs2 = 1f + ((float)ArmsClientConfig.d(ArmsClientConfig.GUN_SCALE, 1.0) - 1f) * (1f - aim);
        if (gs2 != 1f) pose.scale(gs2, gs2, gs2);
        return true;
    }

    /** mag hand blend during a reload, 0..1; from the clip's "handmag" channel,
     *  procedural fallback without a clip. */
    static float magHand(float pt) {
        float rp = reloadProgress(pt);
        if (rp < 0) return 0f;
        // The default of 0 keeps the hand off the mag when the clip has no handmag channel.
        if (reloadClip != null) return reloadClip.scalar("handmag", rp, 0f);
        // The fallback blend rises between 4% and 18% of the reload and falls between 66% and 84%.
        return env(rp, 0.04f, 0.18f, 0.66f, 0.84f);
    }
}
