/*
 * Runs at most one treatment session per acting player, from the start of item use through
 * per-tick checks to completion. begin validates and stores a session, tick revalidates it and
 * cancels on any failure, and finish validates twice, the second time while locked on the target,
 * before it consumes the item, records cooldowns and applies the effect. damage and unavailable
 * cancel every session in which a player is actor or target. Cooldowns are stored in persistent
 * data as the absolute game time at which use becomes ready.
 */
package com.example.servearmor.combat;

import com.example.servearms.ServerActionGate;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Active item-use treatment sessions. Each tick the held stack is revalidated and any
 * movement, distance, line-of-sight, item, or downed-state problem cancels the operation.
 * A cooldown is consumed only after final validation at completion.
 */
public final class TreatmentSessions {

    /**
     * Keyed by the actor's UUID, so a new put for the same actor replaces any older session.
     */
    private static final ConcurrentHashMap<UUID, Session> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Holds the UUID of the actor whose bleeding callback is running on this thread, and is empty
     * otherwise.
     */
    private static final ThreadLocal<UUID> BLEEDING = new ThreadLocal<>();
    /**
     * These keys store a game time, not a remaining count; a missing key reads as 0 and so counts
     * as ready.
     */
    private static final String COOLDOWN = "tn_med_cooldown";
    private static final String STIM = "tn_med_stim";

    private TreatmentSessions() {
    }

    /** Base duration of the kind, scaled by the configured use scale. */
    public static int duration(MedItem.Kind kind) {
        // Example: a kind with 40 ticks at scale 0.2 gives 8, which the floor raises to 10.
        return Math.max(10, (int) Math.round(kind.ticks * Ballistics.ovr("med.useScale", 1.0)));
    }

    /** Duration for the actual user, including their speed multiplier. */
    public static int duration(MedItem.Kind kind, Player user) {
        // The speed multiplier scales the already floored base, and the floor of 10 ticks is
        // applied again.
        return Math.max(10, (int) Math.round(duration(kind) * MedSupply.speedMul(user)));
    }

    public static MedItem.Kind activeKind(UUID actor) {
        Session session = ACTIVE.get(actor);
        return session == null ? null : session.kind();
    }

    public static UUID activeTarget(UUID actor) {
        Session session = ACTIVE.get(actor);
        return session == null ? null : session.target();
    }

    public static boolean stimulantReady(Player patient) {
        return patient.getPersistentData().getLong(STIM) <= patient.level().getGameTime();
    }

    public static int cooldown(Player target, boolean stimulant) {
        long ready = target.getPersistentData().getLong(stimulant ? STIM : COOLDOWN);
        // Remaining ticks, clamped to 0 through 72000; ready at 1100 with game time 1000 gives
        // 100.
        return (int) Math.max(0, Math.min(72_000, ready - target.level().getGameTime()));
    }

    /**
     * The actor's general cooldown always applies; the target's stimulant cooldown applies only to
     * ADRENALINE.
     */
    static boolean ready(Player actor, Player target, MedItem.Kind kind) {
        if (actor.getPersistentData().getLong(COOLDOWN) > actor.level().getGameTime()) return false;
        return kind != MedItem.Kind.ADRENALINE || stimulantReady(target);
    }

    private static ServerPlayer target(ServerPlayer actor, Session session) {
        // A removed patient yields null, which validate turns into DEAD.
        return session.patient().isRemoved() ? null : session.patient();
    }

    private static TreatmentRules.Reason validate(ServerPlayer actor, ServerPlayer target,
                                                 Session session, boolean finished) {
        ItemStack current = actor.getItemInHand(session.hand());
        // The stack must be the same instance still in the session's hand, of the session's kind,
        // with components equal to the copy taken at begin, so a swapped or altered stack fails.
        boolean held = current == session.held() && !session.held().isEmpty()
                && session.held().getItem() instanceof MedItem item
                && item.kind == session.kind()
                && ItemStack.isSameItemSameComponents(session.held(), session.fingerprint());
        double range = Ballistics.ovr("med.range", 3.0);
        double maxMove = Ballistics.ovr("med.moveTolerance", 0.35);
        // A null target counts as not on the same level, so its distance becomes infinite and
        // gives DISTANCE.
        boolean sameLevel = target != null && target.level() == actor.level();
        boolean authorized = ServerActionGate.allowed(actor)
                && target != null && ServerActionGate.allowed(target);
        return TreatmentRules.validate(new TreatmentRules.Context(
                authorized,
                actor.isAlive() && !actor.isSpectator(),
                target != null && target.isAlive() && !target.isSpectator(),
                Wounds.downed(actor), held, sameLevel,
                sameLevel && (actor == target || actor.hasLineOfSight(target)),
                target != null && MedItem.applicable(session.kind(), target),
                target != null && ready(actor, target, session.kind()),
                actor.level().getGameTime() - session.began(), session.duration(),
                sameLevel ? actor.distanceToSqr(target) : Double.POSITIVE_INFINITY,
                range * range, actor.position().distanceToSqr(session.origin()),
                maxMove * maxMove), finished);
    }

    public static boolean begin(ServerPlayer actor, ServerPlayer target, InteractionHand hand,
                                ItemStack held, MedItem.Kind kind) {
        // Any earlier session is dropped silently and without stopping item use, so the new one
        // replaces it.
        cancel(actor, "", false);
        Session session = new Session(target.getUUID(), actor, target, hand, held, held.copy(),
                kind, actor.level().getGameTime(), duration(kind, actor), actor.position());
        // finished is false, so EARLY cannot occur at start.
        TreatmentRules.Reason reason = validate(actor, target, session, false);
        if (reason != TreatmentRules.Reason.OK) {
            // The wait shown is the larger of the two cooldowns, rounded up to seconds: 25 ticks
            // gives 2 s.
            String text = reason == TreatmentRules.Reason.COOLDOWN
                    ? "Повторное применение через " + (int) Math.ceil(
                    Math.max(cooldown(actor, false),
                            kind == MedItem.Kind.ADRENALINE ? cooldown(target, true) : 0) / 20.0)
                    + " с" : reason.text;
            message(actor, text);
            return false;
        }
        // The session is stored only after it passes validation, so a refused start leaves no
        // state behind.
        ACTIVE.put(actor.getUUID(), session);
        actor.startUsingItem(hand);
        send(actor, session, target, "");
        if (actor != target) {
            target.displayClientMessage(Component.literal(actor.getName().getString()
                    + " оказывает помощь: " + kind.ru), true);
        }
        return true;
    }

    public static boolean finish(ServerPlayer actor, ItemStack stack) {
        Session session = ACTIVE.get(actor.getUUID());
        // Only the exact stack that started the session can finish it.
        if (session == null || session.held() != stack) return false;
        ServerPlayer target = target(actor, session);
        TreatmentRules.Reason reason = validate(actor, target, session, true);
        if (reason != TreatmentRules.Reason.OK) {
            // EARLY keeps the session so a later call can still finish it; other failures end it
            // but leave item use running.
            if (reason != TreatmentRules.Reason.EARLY) {
                cancel(actor, reason.text, false);
            }
            return false;
        }
        // Vanilla item use must have completed on the same stack and hand; otherwise the call
        // returns false and the session stays.
        if (!actor.isUsingItem() || actor.getUseItem() != stack
                || actor.getUsedItemHand() != session.hand()
                || actor.getUseItemRemainingTicks() > 0) return false;
        // The conditional remove lets only one caller take this session, so a concurrent cancel or
        // a second finish cannot apply it twice.
        if (!ACTIVE.remove(actor.getUUID(), session)) return false;
        // Locking on the target makes finishes by different actors on the same patient run one at
        // a time; revalidating inside catches a need or cooldown that another finish has just used
        // up. The session is already removed, so a failure here only reports it.
        synchronized (target) {
            reason = validate(actor, target, session, true);
            if (reason != TreatmentRules.Reason.OK) {
                message(actor, reason.text);
                return false;
            }
            // Players with instabuild keep the item.
            if (!actor.getAbilities().instabuild) stack.shrink(1);
            // The default of 1.0 second gives 20 ticks; a negative setting clamps to 0.
            actor.getPersistentData().putLong(COOLDOWN, actor.level().getGameTime()
                    + Math.max(0, (long) (20.0 * Ballistics.ovr("med.cooldownSecs", 1.0))));
            if (session.kind() == MedItem.Kind.ADRENALINE) {
                // The stimulant cooldown is never shorter than 20 ticks.
                target.getPersistentData().putLong(STIM, target.level().getGameTime()
                        + Math.max(20, (long) (20.0
                        * Ballistics.ovr("med.stimCooldownSecs", 60.0))));
            }
            MedItem.apply(session.kind(), target);
        }
        message(actor, session.kind().ru + (target == actor ? " применён"
                : " — " + target.getName().getString()));
        return true;
    }

    public static void tick(ServerPlayer actor) {
        Session session = ACTIVE.get(actor.getUUID());
        if (session == null) return;
        ServerPlayer target = target(actor, session);
        TreatmentRules.Reason reason = validate(actor, target, session, false);
        // A use that stopped or moved to another hand or stack overrides any other reason with
        // ITEM.
        if (!actor.isUsingItem() || actor.getUsedItemHand() != session.hand()
                || actor.getUseItem() != session.held()) {
            reason = TreatmentRules.Reason.ITEM;
        }
        if (reason != TreatmentRules.Reason.OK) {
            // Stopping the use here keeps the client animation in step with the cancelled session.
            cancel(actor, reason.text, true);
            return;
        }
        // Progress is pushed to the actor every fifth tick of the actor's tick counter.
        if ((actor.tickCount % 5) == 0) send(actor, session, target, "");
        MedAssist.treatSound(actor, session.kind(), actor.level().getGameTime() - session.began(),
                session.duration());
    }

    public static void cancel(Player actor, String reason, boolean stop) {
        // Removing the session first makes repeated cancels do nothing and stops the message from
        // being sent twice.
        Session session = ACTIVE.remove(actor.getUUID());
        if (session == null) return;
        if (stop && actor.isUsingItem()) actor.stopUsingItem();
        if (actor instanceof ServerPlayer player) message(player, reason);
    }

    /**
     * Cancels the player's own session and every session that targets them.
     */
    public static void unavailable(Player target) {
        cancel(target, "Лечение отменено", true);
        for (Map.Entry<UUID, Session> entry : ACTIVE.entrySet()) {
            if (entry.getValue().target().equals(target.getUUID())) {
                cancel(entry.getValue().actor(), "Цель недоступна", true);
            }
        }
    }

    public static void damage(Player target) {
        cancel(target, "Лечение прервано: получен урон", true);
        for (Map.Entry<UUID, Session> entry : ACTIVE.entrySet()) {
            if (entry.getValue().target().equals(target.getUUID())) {
                cancel(entry.getValue().actor(),
                        "Лечение прервано: цель получила урон", true);
            }
        }
    }

    /**
     * True only while bleeding is running for this actor on the current thread.
     */
    static boolean passiveBleed(Player actor) {
        return actor.getUUID().equals(BLEEDING.get());
    }

    /**
     * The finally block clears the marker even if the action throws, so it cannot leak into later
     * calls.
     */
    static void bleeding(Player actor, Runnable action) {
        BLEEDING.set(actor.getUUID());
        try {
            action.run();
        } finally {
            BLEEDING.remove();
        }
    }

    private static void message(ServerPlayer player, String text) {
        // The packet always goes out with empty kind and target and zero times, which clears
        // progress on the client; the action bar shows only text that is not empty.
        PacketDistributor.sendToPlayer(player,
                new WoundNet.Treatment("", "", 0, 0, text));
        if (!text.isEmpty()) player.displayClientMessage(Component.literal(text), true);
    }

    private static void send(ServerPlayer actor, Session session, ServerPlayer target,
                             String message) {
        // Remaining ticks are clamped at 0 once elapsed time passes the duration.
        int remaining = (int) Math.max(0, session.duration()
                - (actor.level().getGameTime() - session.began()));
        PacketDistributor.sendToPlayer(actor,
                new WoundNet.Treatment(session.kind().ru, target == actor ? "Себе"
                        : target.getName().getString(), remaining, session.duration(), message));
    }

    /**
     * target duplicates the patient's UUID for lookups in the map; fingerprint is the copy that
     * held is compared against.
     */
    private record Session(UUID target, ServerPlayer actor, ServerPlayer patient,
                           InteractionHand hand, ItemStack held, ItemStack fingerprint,
                           MedItem.Kind kind,
                           long began, int duration, Vec3 origin) {
    }
}
