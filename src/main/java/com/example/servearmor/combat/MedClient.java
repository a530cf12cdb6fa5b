/*
 * Runs the client side of a medical system: it reads keys each tick, sends numbered
 * WoundNet.MedAct commands to the server, and tracks a held use-key action on a nearby player.
 * Per-entity state codes, flag bits and the countdown of the running action all come from WoundNet
 * and are re-read every tick rather than cached. The use key is intercepted to open
 * MedWheelScreen, or to suppress normal item use on a downed target. Short hints are capped per
 * key by counters kept in a config properties file. During the player's own action the
 * first-person hand is replaced by an animated item.
 */
package com.example.servearmor.combat;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "servearmor", value = Dist.CLIENT)
public final class MedClient {
    private MedClient() {}

    /**
     * Entity id of the player a hold action was started on; 0 means none is being tracked.
     */
    private static int holdTarget;
    /**
     * Previous-tick states of keys 1 and 2, so each sends only on the press edge.
     */
    private static boolean prevKey1, prevKey2;
    /**
     * xSince is the millisecond time X was first seen held, or 0 when released; xSent keeps
     * A_SURRENDER from repeating during one hold.
     */
    private static long xSince; private static boolean xSent;
    /**
     * WoundNet.flags as of the last hints() call, used to detect bits that have just turned on.
     */
    private static int prevFlags;
    /**
     * Ids already hinted about as down; an id is removed once that player is no longer down, so a
     * later fall hints again.
     */
    private static final Set<Integer> SEEN_DOWN = new HashSet<>();
    private static String hint = ""; private static long hintUntil;
    /**
     * Hint counters, loaded lazily and null until the first show().
     */
    private static Properties hints;

    /**
     * Leaves prevKey1, prevKey2, hintUntil and the loaded counters untouched.
     */
    static void reset() { holdTarget = 0; prevFlags = 0; xSince = 0; xSent = false; SEEN_DOWN.clear(); hint = ""; }

    private static void send(int cmd, int target) { PacketDistributor.sendToServer(new WoundNet.MedAct(cmd, target)); }

    /**
     * A crosshair hit on a live player wins if within 3.5 blocks (12.25 squared), and a farther
     * hit returns null without the fallback. Otherwise it picks the nearest player within 3 blocks
     * whose direction lies within about 21.6 degrees of the look vector (cosine above 0.93).
     */
    static Player aimed(Minecraft mc) {
        if (mc.hitResult instanceof EntityHitResult ehr && ehr.getEntity() instanceof Player p
                && p != mc.player && p.isAlive()) return mc.player.distanceToSqr(p) <= 3.5 * 3.5 ? p : null;
        if (mc.player == null) return null;
        Player best = null; double bd = 9.0;
        for (Player p : mc.level.players()) {
            // Only states ST_DOWN and above qualify, except ST_DRAG.
            if (p == mc.player || WoundNet.stateOf(p.getId()) < MedAssist.ST_DOWN || WoundNet.stateOf(p.getId()) == MedAssist.ST_DRAG) continue;
            double d = p.distanceToSqr(mc.player);
            var look = mc.player.getLookAngle();
            var to = p.position().add(0, 0.3, 0).subtract(mc.player.getEyePosition());
            // bd shrinks with each match, so every later candidate must be closer.
            if (d < bd && to.normalize().dot(look) > 0.93) { bd = d; best = p; }
        }
        return best;
    }
    static boolean dragging(Minecraft mc) { return mc.player != null && WoundNet.stateOf(mc.player.getId()) == MedAssist.ST_DRAG; }
    private static boolean down(int s) { return s == MedAssist.ST_DOWN || s == MedAssist.ST_DRAGGED; }

    /**
     * Fraction of the 1500 ms hold reached, e.g. 750 ms gives 0.5; it grows past 1 and is 0 when X
     * is up.
     */
    static float surrenderProgress() { return xSince == 0 ? 0 : (System.currentTimeMillis() - xSince) / 1500f; }

    /**
     * Acts only on the use-item key with no screen open and flag bit 8 clear. Shift opens the
     * wheel with the target id (0 if none), whether it is down, and whether dragging. Without
     * shift, use on a downed target is cancelled without a swing, so tick() handles the hold
     * instead.
     */
    @SubscribeEvent public static void interact(InputEvent.InteractionKeyMappingTriggered e) {
        Minecraft mc = Minecraft.getInstance();
        if (!e.isUseItem() || mc.player == null || mc.screen != null) return;
        if ((WoundNet.flags & 8) != 0) return;
        Player t = aimed(mc);
        if (mc.player.isShiftKeyDown() && (t != null || dragging(mc))) {
            e.setCanceled(true); e.setSwingHand(false);
            mc.setScreen(new MedWheelScreen(t == null ? 0 : t.getId(), t != null && down(WoundNet.stateOf(t.getId())), dragging(mc)));
        } else if (t != null && down(WoundNet.stateOf(t.getId()))) {
            e.setCanceled(true); e.setSwingHand(false);
        }
    }

    @SubscribeEvent public static void tick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null) return;
        // While bit 8 is set, keys 1, 2 and X are live, aiming is disabled and interact() does
        // nothing.
        boolean s = (WoundNet.flags & 8) != 0;
        long w = mc.getWindow().getWindow();
        boolean free = mc.screen == null;
        // GLFW keys 1, 2 and X
        boolean key1 = free && s && InputConstants.isKeyDown(w, 49);
        boolean key2 = free && s && InputConstants.isKeyDown(w, 50);
        boolean x = free && s && InputConstants.isKeyDown(w, InputConstants.KEY_X);
        if (key1 && !prevKey1) send(MedAssist.A_HELP, 0);
        // Sends A_SELF_STOP while the player's own action is running, otherwise A_SELF_ADREN.
        if (key2 && !prevKey2) send(WoundNet.remaining() > 0 ? MedAssist.A_SELF_STOP : MedAssist.A_SELF_ADREN, 0);
        prevKey1 = key1; prevKey2 = key2;
        // The first held tick records the start time, and A_SURRENDER goes out once progress
        // reaches 1. Releasing X zeroes xSince, so a new hold can send again.
        if (x) { if (xSince == 0) { xSince = System.currentTimeMillis(); xSent = false; } else if (!xSent && surrenderProgress() >= 1f) { xSent = true; send(MedAssist.A_SURRENDER, 0); } }
        else xSince = 0;
        // Each tick nudges yaw by up to about 0.8 degrees and pitch by up to about 0.575, mixing a
        // tick-based sine or cosine with random jitter.
        if (s && MedSupply.isGun(p.getMainHandItem())) {
            double t2 = p.tickCount;
            p.setYRot(p.getYRot() + (float)(Math.sin(t2 * 0.21) * 0.55 + (p.getRandom().nextDouble() - .5) * 0.5));
            p.setXRot(p.getXRot() + (float)(Math.cos(t2 * 0.17) * 0.4 + (p.getRandom().nextDouble() - .5) * 0.35));
        }
        Player t = free && !s ? aimed(mc) : null;
        boolean hold = mc.options.keyUse.isDown() && !p.isShiftKeyDown();
        // A hold starts only when nothing is tracked and WoundNet.remaining() is not positive,
        // with use held without shift on a downed aimed player.
        if (hold && t != null && down(WoundNet.stateOf(t.getId())) && holdTarget == 0 && WoundNet.remaining() <= 0) {
            holdTarget = t.getId();
            send(MedAssist.A_AUTO, holdTarget);
        } else if (holdTarget != 0 && (!hold || t == null || t.getId() != holdTarget)) {
            if (WoundNet.remaining() > 0) send(MedAssist.A_STOP, 0);
            holdTarget = 0;
        }

        hints(mc, p);
    }

    private static Path file() { return FMLPaths.CONFIGDIR.get().resolve("servemil-med-hints.properties"); }
    /**
     * A missing or unreadable file leaves an empty Properties, so every counter starts at 0.
     */
    private static void loadHints() {
        if (hints != null) return; hints = new Properties();
        try (var r = Files.newBufferedReader(file())) { hints.load(r); } catch (Exception ignored) {}
    }
    /**
     * Each key shows at most three times across sessions: counters 0, 1 and 2 display and
     * increment, and 3 returns. A non-numeric counter counts as 0. A shown hint replaces any
     * current one for 6000 ms. The whole file is rewritten each time, and a failed write keeps the
     * count only in memory.
     */
    private static void show(String key, String text) {
        loadHints(); int n; try { n = Integer.parseInt(hints.getProperty(key, "0")); } catch (NumberFormatException ignored) { n = 0; }
        if (n >= 3) return;
        hints.setProperty(key, Integer.toString(n + 1));
        hint = text; hintUntil = System.currentTimeMillis() + 6000;
        try (var w = Files.newBufferedWriter(file())) { hints.store(w, "Tri-Nation: счётчик подсказок медицины"); } catch (Exception ignored) {}
    }

    private static void hints(Minecraft mc, LocalPlayer p) {
        int f = WoundNet.flags;
        // Mask 3 fires when either of the two low bits newly turns on.
        if ((f & 3) != 0 && (prevFlags & 3) == 0)
            show("bleed", "Идёт кровь — возьми бинт и зажми ПКМ");
        if ((f & 4) != 0 && (prevFlags & 4) == 0)
            show("fracture", "Сломана нога — возьми шину и зажми ПКМ");
        if ((f & 8) != 0 && (prevFlags & 8) == 0) {}
        prevFlags = f;
        // Every 10 ticks, players within 16 blocks (256 squared) hint once per fall, because add()
        // returns false for ids already seen. Downed players farther away are not recorded, so
        // they can still trigger on approach.
        if (p.tickCount % 10 == 0) for (Player o : mc.level.players()) {
            if (o == p) continue;
            boolean dn = down(WoundNet.stateOf(o.getId()));
            if (dn && o.distanceToSqr(p) < 256 && SEEN_DOWN.add(o.getId())) show("ally", "Союзник ранен — подойди и зажми ПКМ на нём");
            else if (!dn) SEEN_DOWN.remove(o.getId());
        }
    }
    /**
     * The panel is 16 px wider than the text, centred 70 px above mid-screen, with a 2 px strip on
     * its left edge.
     */
    static void renderHint(Minecraft mc, GuiGraphics g, int w, int h) {
        if (hint.isEmpty() || System.currentTimeMillis() >= hintUntil) return;
        int pw = mc.font.width(hint) + 16, y = h / 2 - 70;
        g.fill(w / 2 - pw / 2, y - 5, w / 2 + pw / 2, y + 13, 0xB0101418);
        g.fill(w / 2 - pw / 2, y - 5, w / 2 - pw / 2 + 2, y + 13, 0xFF4CD754);
        g.drawCenteredString(mc.font, hint, w / 2, y, 0xFFFFFFFF);
    }

    /**
     * Maps a kind ordinal to its registered item; out-of-range values give EMPTY.
     */
    private static ItemStack stackOf(int kind) {
        if (kind < 0 || kind >= MedItem.Kind.values().length) return ItemStack.EMPTY;
        return switch (MedItem.Kind.values()[kind]) {
            case BANDAGE -> new ItemStack(MedReg.BANDAGE.get());
            case TOURNIQUET -> new ItemStack(MedReg.TOURNIQUET.get());
            case SPLINT -> new ItemStack(MedReg.SPLINT.get());
            case MEDKIT_S -> new ItemStack(MedReg.MEDKIT_SMALL.get());
            case MEDKIT_L -> new ItemStack(MedReg.MEDKIT_LARGE.get());
            case PAINKILLER -> new ItemStack(MedReg.PAINKILLER.get());
            case ADRENALINE -> new ItemStack(MedReg.ADRENALINE.get());
        };
    }

    @SubscribeEvent public static void hand(RenderHandEvent e) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        int st = WoundNet.stateOf(mc.player.getId());
        // Only during the player's own action (ST_SELF/ST_HELP, or a self-injection while downed in ST_DOWN/ST_DRAGGED);
        // both hands' normal rendering is cancelled, but only the main hand draws.
        if ((st != MedAssist.ST_SELF && st != MedAssist.ST_HELP && st != MedAssist.ST_DOWN && st != MedAssist.ST_DRAGGED) || WoundNet.remaining() <= 0) return;
        e.setCanceled(true);
        if (e.getHand() != InteractionHand.MAIN_HAND) return;
        ItemStack stack = stackOf(WoundNet.kindOf(mc.player.getId()));
        if (stack.isEmpty()) return;
        // prog runs from 0 to 1 over the action, and max(1, …) guards a zero total. ease is a
        // quadratic ease-out over the first 20%: prog 0.1 gives 1-0.5² = 0.75, and 0.2 gives 1.
        float prog = 1f - WoundNet.remaining() / (float) Math.max(1, WoundNet.totalTicks());
        float ease = 1f - (1f - Math.min(1f, prog * 5f)) * (1f - Math.min(1f, prog * 5f));
        double t = System.currentTimeMillis();
        boolean needle = stack.getItem() instanceof MedItem it
                && (it.kind == MedItem.Kind.ADRENALINE || it.kind == MedItem.Kind.PAINKILLER);
        PoseStack pose = e.getPoseStack();
        pose.pushPose();
        // rest low + offscreen-right, the action brings it bottom-centre
        pose.translate(0.34f, -0.95f + 0.48f * ease + (st == MedAssist.ST_HELP ? -0.18f : 0f), -0.72f);
        pose.translate((float) (Math.sin(t * 0.012) * 0.012), (float) (Math.cos(t * 0.017) * 0.010), 0);
        pose.mulPose(Axis.YP.rotationDegrees(-18));
        pose.mulPose(Axis.ZP.rotationDegrees((float) (Math.sin(t * 0.006) * 4)));
        // needle jab at the end of the action
        if (needle && prog > 0.8f) pose.mulPose(Axis.XP.rotationDegrees(-55 * Math.min(1f, (prog - 0.8f) * 6f)));
        // Renders the action's stack, not whatever the player is actually holding.
        mc.getEntityRenderDispatcher().getItemInHandRenderer().renderItem(mc.player, stack,
                ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, false,
                pose, e.getMultiBufferSource(), e.getPackedLight());
        pose.popPose();
    }
}
