/*
 * Server-side first aid: it handles UI actions to treat another player, inject yourself with
 * adrenaline while downed, drag a downed player, call allies for help or surrender. handle()
 * checks the gate and dispatches the action; start() and selfAdrenaline() record a Job keyed by
 * the acting player's UUID. tick() runs once per player each tick: it aborts or completes that
 * job, moves any dragged patient and periodically syncs state to clients. The four concurrent maps
 * are the only shared state. The damage, knockdown and logout hooks (onDamage, onDown, forget)
 * clear entries so that no stale job, drag or help timestamp outlives its cause.
 */
package com.example.servearmor.combat;

import com.example.servearms.Countries;
import com.example.servearms.ServerActionGate;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Серверная сторона первой помощи: лечение игроков (своё / союзника) и эвакуация раненых.
 *
 * <p>Помощь прерывается уроном, движением медика или потерей дистанции; предмет расходуется
 * только по завершении. Состояние игроков рассылается пакетом {@link WoundNet.MedState}.
 */
public final class MedAssist {
    /**
     * Holds only static state and helpers, so it is never instantiated.
     */
    private MedAssist() {}

    /** Состояние игрока для синхронизации. */
    public static final int ST_NONE = 0, ST_SELF = 1, ST_HELP = 2, ST_PATIENT = 3, ST_DOWN = 4, ST_DRAG = 5, ST_DRAGGED = 6;

    /** Действие над пациентом/собой. */
    public static final int A_AUTO = 1;       // автоподбор предмета
    /**
     * Tourniquet and splint force that item kind in choose(); A_AUTO picks the item from the
     * patient's condition instead.
     */
    public static final int A_TOURNIQUET = 2; // жгут
    public static final int A_SPLINT = 3;     // шина
    public static final int A_DRAG = 4;       // эвакуация раненого
    /**
     * Handled with an empty reason, so stop() resets the progress bar but shows no action-bar
     * text.
     */
    public static final int A_STOP = 5;       // отменить действие
    /** Вне действия над пациентом. */
    public static final int A_HELP = 10;      // «на помощь» — сигнал союзникам
    public static final int A_SURRENDER = 11; // сдаться/добить
    public static final int A_SELF_ADREN = 12;// самоукол адреналина из положения
    public static final int A_SELF_STOP = 13; // отмена самоукола

    /**
     * Fixed id of the movement-speed modifier. Because speed() removes it by this id before adding
     * it again, repeated drags replace the slowdown rather than stacking it.
     */
    private static final ResourceLocation M_DRAG =
            ResourceLocation.fromNamespaceAndPath("servearmor", "drag_speed");

    /** Активная помощь: медик → пациент (или себе), стартовый тик, расчётный ETA, позиция начала. */
    private record Job(ServerPlayer patient, MedSupply.Loc loc, long began, int duration, Vec3 origin, boolean self) {}

    /**
     * At most one active treatment per acting player. For a self-injection the Job's patient is
     * that same player and self is true.
     */
    private static final Map<UUID, Job> JOBS = new ConcurrentHashMap<>();
    /**
     * Medic to dragged patient. toggleDrag refuses a patient already present as a value, so each
     * patient has at most one dragger.
     */
    private static final Map<UUID, ServerPlayer> DRAG = new ConcurrentHashMap<>();   // медик → эвакуируемый
    /**
     * Holds wall-clock milliseconds, not game ticks, so the help cooldown counts real time
     * whatever the tick rate.
     */
    private static final Map<UUID, Long> HELP_AT = new ConcurrentHashMap<>();        // раненый → время сигнала помощи
    /**
     * Последнее отправленное состояние ({@link #syncState}): id сущности → упакованное
     * {@code (состояние<<8 | вид+1)}. Пока оно не меняется, пакет повторяется лишь раз в 100 тиков.
     */
    private static final Map<Integer, Long> SENT = new ConcurrentHashMap<>();

    // ======================================================================= входящие действия

    /** Точка входа для действий из UI. */
    public static void handle(ServerPlayer player, int action, int patientId) {
        // The gate runs before any branch, so a refused player can trigger nothing, not even a
        // cancel.
        if (!ServerActionGate.allowed(player)) return;
        switch (action) {
            case A_TOURNIQUET, A_SPLINT -> {
                ServerPlayer patient = target(player, patientId);
                if (patient != null) start(player, patient, action);
            }
            case A_AUTO -> {
                ServerPlayer patient = target(player, patientId);
                if (patient != null) start(player, patient, A_AUTO);
            }
            // target() may return null here. toggleDrag still releases an existing drag, because
            // it checks DRAG before it looks at the patient.
            case A_DRAG -> toggleDrag(player, target(player, patientId));
            case A_STOP -> stop(player, "");
            case A_HELP -> callHelp(player);
            case A_SURRENDER -> surrender(player);
            case A_SELF_ADREN -> selfAdrenaline(player);
            case A_SELF_STOP -> stop(player, "Самоукол отменён");
            default -> {}
        }
    }

    /** Цель действия должна быть игроком в мире, живым и не медиком самим собой. */
    private static ServerPlayer target(ServerPlayer medic, int entityId) {
        // Returns null for an unknown id, a non-player entity, the medic himself or a dead player.
        // Treating oneself is therefore only possible through selfAdrenaline.
        return medic.level().getEntity(entityId) instanceof ServerPlayer p && p != medic && p.isAlive() ? p : null;
    }

    /**
     * An empty message prints nothing, which lets callers end an action silently by passing "".
     * The true flag sends the text to the action bar rather than to chat.
     */
    private static void say(ServerPlayer to, String message) {
        if (!message.isEmpty()) to.displayClientMessage(Component.literal(message), true);
    }

    // ===================================================================================== помощь

    private static MedSupply.Loc choose(ServerPlayer medic, ServerPlayer patient, int action) {
        // Explicit actions ignore the patient's condition; start() checks afterwards whether the
        // chosen kind applies at all.
        if (action == A_TOURNIQUET) return MedSupply.best(medic, MedItem.Kind.TOURNIQUET);
        if (action == A_SPLINT) return MedSupply.best(medic, MedItem.Kind.SPLINT);
        // Авто — сначала самое опасное. Адреналин — только если у пациента прошёл кулдаун стимулятора.
        if (Wounds.downed(patient))
            return TreatmentSessions.stimulantReady(patient)
                    ? MedSupply.best(medic, MedItem.Kind.MEDKIT_L, MedItem.Kind.MEDKIT_S, MedItem.Kind.ADRENALINE)
                    : MedSupply.best(medic, MedItem.Kind.MEDKIT_L, MedItem.Kind.MEDKIT_S);
        // Conditions are tested from most to least urgent and only the first match chooses the
        // kinds. A patient who is both bleeding lightly and has a fracture is offered the bleeding
        // kinds first; the splint comes on a later action.
        if (Wounds.bleedHeavy(patient)) return MedSupply.best(medic, MedItem.Kind.TOURNIQUET, MedItem.Kind.MEDKIT_L);
        if (Wounds.bleedLight(patient)) return MedSupply.best(medic, MedItem.Kind.BANDAGE, MedItem.Kind.TOURNIQUET, MedItem.Kind.MEDKIT_S, MedItem.Kind.MEDKIT_L);
        if (Wounds.fracture(patient))   return MedSupply.best(medic, MedItem.Kind.SPLINT);
        if (patient.getHealth() < patient.getMaxHealth()) return MedSupply.best(medic, MedItem.Kind.MEDKIT_S, MedItem.Kind.MEDKIT_L);
        // Боль или сотрясение — обезболивающее или малая аптечка.
        if (Wounds.painUntil(patient) > patient.level().getGameTime() || Wounds.concussionUntil(patient) > patient.level().getGameTime())
            return MedSupply.best(medic, MedItem.Kind.PAINKILLER, MedItem.Kind.MEDKIT_S);
        // Null means no item is needed or none is held. start() then explains why through
        // missing().
        return null;
    }

    /**
     * Follows the same order of conditions as choose(), so the message names the branch that found
     * no item.
     */
    private static String missing(ServerPlayer patient, int action) {
        if (action == A_TOURNIQUET) return "Нет жгута";
        if (action == A_SPLINT) return "Нет шины";
        if (Wounds.downed(patient)) return "Нужна аптечка или адреналин";
        if (Wounds.bleedHeavy(patient) || Wounds.bleedLight(patient)) return "Нужен бинт, жгут или аптечка";
        if (Wounds.fracture(patient)) return "Нужна шина";
        return patient.getHealth() < patient.getMaxHealth() ? "Нужна аптечка" : "Помощь не нужна";
    }

    /** Запустить лечение: общее условие готовности, выбор предмета, запись {@link Job}. */
    private static void start(ServerPlayer medic, ServerPlayer patient, int action) {
        // The medic's own state is checked before distance, so a downed or dragging medic hears
        // that reason first.
        if (Wounds.downed(medic)) { say(medic, "Вы ранены и не можете лечить"); return; }
        if (DRAG.containsKey(medic.getUUID())) { say(medic, "Сначала отпустите раненого"); return; }
        if (!patient.isAlive()
                || patient.level() != medic.level()
                || medic.distanceToSqr(patient) > sq(Ballistics.ovr("med.range", 3.0))
                || !medic.hasLineOfSight(patient)) {
            say(medic, "Подойдите ближе");
            return;
        }

        MedSupply.Loc loc = choose(medic, patient, action);
        if (loc == null) { say(medic, "§c" + missing(patient, action)); return; }
        // Covers explicit actions that have nothing to treat, such as a splint on a patient
        // without a fracture.
        if (!MedItem.applicable(loc.kind(), patient)) { say(medic, "Помощь не нужна"); return; }

        if (!TreatmentSessions.ready(medic, patient, loc.kind())) {
            say(medic, "Медикамент ещё не готов");
            return;
        }

        // Any TreatmentSessions session of this medic is cancelled before the Job is written, so
        // the two mechanisms never run for one medic at the same time.
        TreatmentSessions.cancel(medic, "", true);
        int duration = TreatmentSessions.duration(loc.kind(), medic);
        // began is game time and origin is the medic's position; tick() measures elapsed time and
        // movement against them.
        JOBS.put(medic.getUUID(), new Job(patient, loc, medic.level().getGameTime(), duration, medic.position(), false));
        patient.displayClientMessage(Component.literal(medic.getName().getString()
                + " помогает: " + loc.kind().ru), true);
        // The first progress packet has remaining equal to full, so the bar starts empty.
        progress(medic, loc.kind(), patient, duration, duration, "");
        sound(medic, loc.kind(), true);
    }

    /** Самоукол из положения: адреналин себе, гейт по своему кулдауну. */
    private static void selfAdrenaline(ServerPlayer patient) {
        Job own = JOBS.get(patient.getUUID());
        if (own != null && own.self()) { stop(patient, "Самоукол отменён"); return; }
        if (!Wounds.downed(patient)) { say(patient, "Самоукол — только когда вы лежите"); return; }
        if (!TreatmentSessions.stimulantReady(patient)) {
            say(patient, "Адреналин ещё не восстановился");
            return;
        }
        // Looks up one specific kind through find(), unlike start(), which goes through choose()
        // and best().
        MedSupply.Loc loc = MedSupply.find(patient, MedItem.Kind.ADRENALINE);
        if (loc == null) { say(patient, "§cНет адреналина"); return; }
        // Duration is in ticks, 20 per second, with a floor of 40. The default of 8 s gives 160
        // ticks; a setting of 1 s would give 20 and is raised to 40.
        int duration = (int) Math.max(40, 20.0 * Ballistics.ovr("med.selfAdrenSecs", 8.0));
        JOBS.put(patient.getUUID(), new Job(patient, loc, patient.level().getGameTime(), duration, patient.position(), true));
        progress(patient, MedItem.Kind.ADRENALINE, patient, duration, duration, "");
        sound(patient, MedItem.Kind.ADRENALINE, true);
    }

    /**
     * Acts only when a Job existed, so repeated or needless calls send no packet or message. It
     * does not touch DRAG.
     */
    private static void stop(ServerPlayer medic, String reason) {
        if (JOBS.remove(medic.getUUID()) != null) {
            progress(medic, null, medic, 0, 0, reason);
            say(medic, reason);
        }
    }

    /** Урон прерывает помощь: свою, чужую над этим игроком и эвакуацию. */
    public static void onDamage(ServerPlayer patient) {
        // Ends the damaged player's own job, including a self-injection.
        stop(patient, "Помощь прервана: вы получили урон");

        // Те, кто лечил этого игрока, тоже прерываются.
        JOBS.forEach((medicId, job) -> {
            // Self jobs are skipped because the damaged player's own job was already removed on
            // the line above. ConcurrentHashMap lets stop() remove entries during this forEach.
            if (job.patient() != patient || job.self()) return;
            // A medic who is no longer online is skipped and his entry is left in place.
            ServerPlayer medic = patient.server.getPlayerList().getPlayer(medicId);
            if (medic != null) stop(medic, "Помощь прервана: раненый получил урон");
        });

        // Медик, тащащий раненого, отпускает его при уроне (если включено).
        if (DRAG.containsKey(patient.getUUID()) && Ballistics.flag("med.dragReleaseOnDamage", true))
            release(patient, "Вы отпустили раненого: получен урон");
    }

    /** Нокдаун: прервать свою помощь, эвакуацию и сбросить зов о помощи. */
    public static void onDown(ServerPlayer patient) {
        // Both calls use an empty reason, so a player going down sees no abort text; the help
        // cooldown is reset as well.
        stop(patient, "");
        release(patient, "");
        HELP_AT.remove(patient.getUUID());
    }

    /** Выход с сервера: освободить оба конца тяги. */
    public static void forget(Player player) {
        // Jobs in which this player is only the patient stay until their medic's tick() sees the
        // patient removed and aborts them.
        JOBS.remove(player.getUUID());
        if (player instanceof ServerPlayer sp) release(sp, "");
        // Releases every medic who drags this player, removing the medic's slowdown.
        for (Map.Entry<UUID, ServerPlayer> e : DRAG.entrySet()) {
            if (e.getValue() != player) continue;
            ServerPlayer medic = player.getServer().getPlayerList().getPlayer(e.getKey());
            if (medic != null) release(medic, ""); else DRAG.remove(e.getKey());
        }
        HELP_AT.remove(player.getUUID());
    }

    /** Тащит ли игрок раненого. */
    public static boolean dragging(Player player) { return DRAG.containsKey(player.getUUID()); }

    /** Тащит ли кто-то этого игрока. */
    private static boolean draggedBySomeone(ServerPlayer patient) { return DRAG.containsValue(patient); }

    // ======================================================================================= тик

    /** Раз в тик, для медика с активной помощью/самоуколом и/или результатом эвакуации. */
    public static void tick(ServerPlayer medic) {
        // Game time, the same clock as Job.began, so elapsed ticks are a plain subtraction.
        long now = medic.level().getGameTime();

        Job job = JOBS.get(medic.getUUID());
        if (job != null) {
            ServerPlayer patient = job.patient();
            String abort = null;
            // The first failing check sets the reason, so this order decides which message the
            // medic sees.
            if (!patient.isAlive() || patient.isRemoved() || patient.level() != medic.level()) {
                abort = "Раненый недоступен";
            } else if (!MedSupply.still(medic, job.loc())) {
                abort = "Медикамент пропал из инвентаря";
            } else if (job.self()) {
                // A self-injection ends silently once the player is no longer downed; the empty
                // reason only resets the bar.
                if (!Wounds.downed(medic)) abort = ""; // уже поднялся — самоукол не нужен
            } else if (Wounds.downed(medic)) {
                abort = "Вы ранены";
            } else if (medic.distanceToSqr(patient) > sq(Ballistics.ovr("med.range", 3.0) + 0.5) || !medic.hasLineOfSight(patient)) {
                abort = "Раненый слишком далеко";
            } else if (medic.position().distanceToSqr(job.origin())
                    > sq(Ballistics.ovr("med.moveTolerance", 0.35) + 0.4)) {
                abort = "Стойте на месте во время помощи";
            } else if (!MedItem.applicable(job.loc().kind(), patient)) {
                abort = "Помощь больше не нужна";
            }

            if (abort != null) {
                stop(medic, abort);
            } else if (now - job.began() >= job.duration()) {
                // The job is removed before the item is consumed and applied, so a later tick
                // cannot complete it a second time.
                JOBS.remove(medic.getUUID());
                MedSupply.consume(medic, job.loc());
                // Кулдаун медика после применения.
                medic.getPersistentData().putLong("tn_med_cooldown",
                        now + Math.max(0, (long) (20.0 * Ballistics.ovr("med.cooldownSecs", 1.0))));
                // Кулдаун стимулятора у пациента.
                if (job.loc().kind() == MedItem.Kind.ADRENALINE) {
                    // Stimulant cooldown, with a floor of 20 ticks. The default of 60 s gives now
                    // + 1200.
                    patient.getPersistentData().putLong("tn_med_stim", now
                            + Math.max(20, (long) (20.0 * Ballistics.ovr("med.stimCooldownSecs", 60.0))));
                }
                MedItem.apply(job.loc().kind(), patient);
                // Only in treatment of another player: drag entries are removed for a patient whom
                // the applied item got back up.
                if (patient != medic) {
                    // пациент поднялся — снять его с эвакуации
                    for (Map.Entry<UUID, ServerPlayer> e : DRAG.entrySet()) {
                        if (e.getValue() != patient || Wounds.downed(patient)) continue;
                        ServerPlayer dragger = medic.server.getPlayerList().getPlayer(e.getKey());
                        if (dragger != null) release(dragger, "Раненый больше не лежит"); else DRAG.remove(e.getKey());
                    }
                }
                sound(medic, job.loc().kind(), false);
                // kind is null, so the bar resets and msg carries the result line.
                progress(medic, null, patient, 0, 0,
                        job.loc().kind().ru + (patient == medic ? " — вы поднялись" : " — " + patient.getName().getString()));
            } else {
                // Прогресс UI — дробно, не каждый тик (это сеть).
                if (medic.tickCount % 5 == 0)
                    progress(medic, job.loc().kind(), patient, (int) (job.duration() - (now - job.began())), job.duration(), "");
                // Called every tick; treatSound decides for itself on which ticks a sound plays.
                treatSound(medic, job.loc().kind(), now - job.began(), job.duration());
            }
        }

        // Runs whether or not a job exists, because dragging and treating are separate states.
        tickDrag(medic);

        // Синхронизация состояния раз в 4 тика.
        if (medic.tickCount % 4 == 0) syncState(medic);
    }

    // ========================================================================= эвакуация раненого

    /** Взять лежащего раненого на эвакуацию или отпустить. */
    private static void toggleDrag(ServerPlayer medic, ServerPlayer patient) {
        // A second drag action always releases, whatever the target was.
        if (DRAG.containsKey(medic.getUUID())) { release(medic, "Вы отпустили раненого"); return; }
        if (patient == null || !Wounds.downed(patient)) { say(medic, "Тащить можно только лежащего раненого"); return; }
        if (Wounds.downed(medic)) { say(medic, "Вы ранены"); return; }
        if (draggedBySomeone(patient)) { say(medic, "Его уже тащат"); return; }
        // Uses the start range plus 0.5, with no line-of-sight check, unlike start().
        if (medic.distanceToSqr(patient) > sq(Ballistics.ovr("med.range", 3.0) + 0.5)) { say(medic, "Подойдите ближе"); return; }

        // Grabbing a body cancels the medic's own treatment, because start() refuses to treat
        // while dragging.
        stop(medic, ""); // взялись за тело — своя помощь отменяется
        DRAG.put(medic.getUUID(), patient);
        // dragSpeed is clamped to 0.1–1.0 and turned into a negative total multiplier. The default
        // 0.45 gives -0.55, so speed becomes 0.45 of normal; a value of 0 is raised to 0.1, giving
        // -0.9.
        speed(medic, -(1.0 - Math.max(0.1, Math.min(1.0, Ballistics.ovr("med.dragSpeed", 0.45)))));
        say(medic, "Вы тащите " + patient.getName().getString() + ". Shift+ПКМ → «Отпустить»");
        patient.displayClientMessage(Component.literal(
                medic.getName().getString() + " тащит вас в укрытие"), true);
    }

    private static void release(ServerPlayer medic, String reason) {
        // Only a medic who was actually dragging gets the speed modifier removed and the message.
        if (DRAG.remove(medic.getUUID()) != null) {
            speed(medic, 0);
            say(medic, reason);
        }
    }

    /** Тяга медик↔раненый: телепорт на точку за спиной медика, не длиннее поводка. */
    private static void tickDrag(ServerPlayer medic) {
        ServerPlayer patient = DRAG.get(medic.getUUID());
        if (patient == null) return;
        if (!patient.isAlive() || patient.isRemoved() || patient.level() != medic.level()
                || !Wounds.downed(patient) || Wounds.downed(medic)) {
            // The reason is empty while the patient still counts as downed, which means the medic
            // went down or the patient left; otherwise it reports that the patient got up.
            release(medic, Wounds.downed(patient) ? "" : "Раненый больше не лежит");
            return;
        }
        // Leash check. The default of 5 blocks is compared as 25 squared before any movement is
        // applied.
        if (medic.distanceToSqr(patient) > sq(Ballistics.ovr("med.dragMaxDist", 5.0))) {
            release(medic, "Раненый отстал");
            return;
        }
        // Repositioning happens only on even ticks, which halves the teleport packets.
        if (medic.tickCount % 2 != 0) return;

        // Flattens the look direction. When the medic looks almost straight up or down its
        // horizontal length is near zero, the offset becomes zero and the target point is the
        // medic's own position.
        Vec3 look = medic.getLookAngle().multiply(1, 0, 1);
        // Places the patient 1.1 blocks behind the medic, opposite his horizontal gaze.
        Vec3 behind = (look.lengthSqr() < 1.0E-4 ? Vec3.ZERO : look.normalize().scale(-1.1));
        Vec3 point = medic.position().add(behind);

        // 0.09 is 0.3 squared, so no teleport is sent while the patient is within 0.3 blocks of
        // the point.
        if (patient.position().distanceToSqr(point) > 0.09) {
            // Uses the medic's Y, so the patient follows the medic's height, and keeps the
            // patient's own rotation.
            patient.connection.teleport(point.x, medic.getY(), point.z, patient.getYRot(), patient.getXRot());
        }
    }

    /**
     * Always removes the old modifier first. A delta of 0 leaves the player with no drag modifier
     * at all.
     */
    private static void speed(ServerPlayer medic, double delta) {
        AttributeInstance attr = medic.getAttribute(Attributes.MOVEMENT_SPEED);
        if (attr == null) return;
        attr.removeModifier(M_DRAG);
        // Transient, so the slowdown is not saved with the player.
        if (delta != 0) attr.addTransientModifier(new AttributeModifier(M_DRAG, delta, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    // ============================================================================== «на помощь»

    /** Зов лежащего: пинг союзникам своей страны, а без страны — всем в радиусе {@code wound.helpRadius}. */
    private static void callHelp(ServerPlayer patient) {
        if (!Wounds.downed(patient)) { say(patient, "Звать на помощь можно, когда вы лежите"); return; }
        long nowMs = System.currentTimeMillis();
        // The cooldown setting is in seconds; the default of 15 gives 15000 ms.
        long cd = (long) (1000.0 * Ballistics.ovr("wound.helpCooldown", 15.0));
        Long last = HELP_AT.get(patient.getUUID());
        if (last != null && nowMs - last < cd) {
            // Rounds the time left up to whole seconds: 3200 ms left gives (3200 + 999) / 1000 =
            // 4.
            say(patient, "Подождите " + (cd - (nowMs - last) + 999) / 1000 + " с");
            return;
        }
        // The timestamp is stored before any ally is found, so a call that reaches nobody still
        // starts the cooldown.
        HELP_AT.put(patient.getUUID(), nowMs);

        String country = Countries.of(patient);
        // A null, empty or "*" country switches to radius mode.
        boolean byCountry = country != null && !country.isEmpty() && !country.equals("*");
        double radius = Ballistics.ovr("wound.helpRadius", 160.0);
        // Ticks left in the downed state divided by 20, with at least 10 seconds shown.
        int secs = (int) Math.max(10, (Wounds.downUntil(patient) - patient.level().getGameTime()) / 20);
        int sent = 0;
        for (ServerPlayer ally : patient.server.getPlayerList().getPlayers()) {
            if (ally == patient || ally.level() != patient.level()) continue;
            // Country mode ignores distance, but both modes require the same level.
            boolean ok = byCountry ? country.equals(Countries.of(ally))
                    : ally.distanceToSqr(patient) <= radius * radius;
            if (!ok) continue;
            PacketDistributor.sendToPlayer(ally, new WoundNet.HelpPing(
                    patient.getName().getString(), patient.getX(), patient.getY(), patient.getZ(), secs));
            ally.displayClientMessage(Component.literal("§c✚ " + patient.getName().getString()
                    + " ранен и зовёт на помощь (" + (int) Math.sqrt(ally.distanceToSqr(patient)) + " м)"), false);
            sent++;
        }
        patient.level().playSound(null, patient.blockPosition(), SoundEvents.PLAYER_HURT,
                SoundSource.PLAYERS, 1.2F, 0.6F);
        say(patient, sent > 0 ? "§aСоюзники получили ваш вызов (" + sent + ")" : "§eРядом нет союзников");
    }

    // ==================================================================================== сдача

    /** «Сдаться»: лежащий игрок сразу погибает. */
    private static void surrender(ServerPlayer patient) {
        // Ignored unless the player is downed.
        if (!Wounds.downed(patient)) return;
        stop(patient, "");
        // The downed flag is cleared and refreshed before the lethal generic-kill damage of
        // Float.MAX_VALUE is applied.
        Wounds.set(patient, "dn", false); // снять флаг нокдауна
        Wounds.refresh(patient);
        patient.hurt(patient.damageSources().genericKill(), Float.MAX_VALUE);
    }

    // ======================================================================= синхр состояния

    /** Состояние игрока, видимое миру, читается как из JOBS, так и сессии. */
    static int stateOf(ServerPlayer player) {
        // Checked in priority order: lying down, dragging, own job, TreatmentSessions session,
        // then being someone's patient.
        if (Wounds.downed(player)) return draggedBySomeone(player) ? ST_DRAGGED : ST_DOWN;
        if (DRAG.containsKey(player.getUUID())) return ST_DRAG;
        Job job = JOBS.get(player.getUUID());
        // A self job, or a job whose patient is the player himself, counts as ST_SELF.
        if (job != null) return !job.self() && job.patient() != player ? ST_HELP : ST_SELF;
        UUID sessionTarget = TreatmentSessions.activeTarget(player.getUUID());
        if (sessionTarget != null) return sessionTarget.equals(player.getUUID()) ? ST_SELF : ST_HELP;
        // A linear scan of every job; it finds players who are treated but are not treating
        // anyone.
        for (Job other : JOBS.values())
            if (other.patient() == player && !other.self()) return ST_PATIENT;
        return ST_NONE;
    }

    /**
     * Предмет, которым игрок сейчас что-то лечит, — ordinal {@link MedItem.Kind} либо -1.
     * Уходит вместе с состоянием в MedState.
     */
    private static int kindOf(ServerPlayer player) {
        Job job = JOBS.get(player.getUUID());
        // The kind from JOBS wins over a session kind when both exist.
        if (job != null) return job.loc().kind().ordinal();
        // Иначе — предмет активной сессии TreatmentSessions.
        var sessionKind = TreatmentSessions.activeKind(player.getUUID());
        return sessionKind == null ? -1 : sessionKind.ordinal();
    }

    /** Рассылает MedState игроку и следящим за ним, если состояние изменилось или раз в 100 тиков. */
    private static void syncState(ServerPlayer medic) {
        int state = stateOf(medic);
        int kind = kindOf(medic);
        // Packs state and kind+1 into one value; kind -1 becomes 0. For example, state 2 with
        // ordinal 3 gives (2<<8)|4 = 516. This holds only while kind+1 is below 256.
        long sig = ((long) state << 8) | (kind + 1);
        Long prev = SENT.get(medic.getId());
        // An unchanged value is skipped, except on every 100th tick, which resends it.
        if (prev != null && prev == sig && medic.tickCount % 100 != 0) return;
        SENT.put(medic.getId(), sig);
        // The first ST_NONE is recorded but not sent, so idle players cause no traffic.
        if (state == ST_NONE && prev == null) return; // нулевое состояние впервые — слать нечего
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(medic,
                new WoundNet.MedState(medic.getId(), state, kind));
        // After sending ST_NONE the entry is dropped, so exactly one NONE packet follows each
        // return to idle and the map does not keep idle players.
        if (state == ST_NONE) SENT.remove(medic.getId());
    }

    /**
     * Прогресс-пакет медику: остаток и полное время. При {@code kind == null} шкала сбрасывается,
     * {@code msg} — итог или причина прерывания.
     */
    private static void progress(ServerPlayer medic, MedItem.Kind kind, ServerPlayer patient,
                                 int remaining, int full, String msg) {
        // remaining is clamped to 0..full and full is capped at 1200 ticks. For example, a
        // remaining of -3 is sent as 0.
        PacketDistributor.sendToPlayer(medic, new WoundNet.Treatment(
                kind == null ? "" : kind.ru,
                kind == null ? "" : (patient == medic ? "Себе" : patient.getName().getString()),
                Math.max(0, Math.min(remaining, full)), Math.min(1200, full), msg));
    }

    // =================================================================================== звуки

    private static boolean syringe(MedItem.Kind kind) {
        // Kinds that are neither syringe nor cloth, the medkits among them, use the bundle sounds.
        return kind == MedItem.Kind.ADRENALINE || kind == MedItem.Kind.PAINKILLER;
    }

    private static boolean cloth(MedItem.Kind kind) {
        return kind == MedItem.Kind.BANDAGE || kind == MedItem.Kind.TOURNIQUET || kind == MedItem.Kind.SPLINT;
    }

    private static void play(ServerPlayer player, Holder<SoundEvent> sound, float vol, float pitch) {
        // A null player argument makes the sound play for everyone in range, including this
        // player.
        player.level().playSound(null, player.blockPosition(), sound.value(), SoundSource.PLAYERS, vol, pitch);
    }

    private static void play(ServerPlayer player, SoundEvent sound, float vol, float pitch) {
        player.level().playSound(null, player.blockPosition(), sound, SoundSource.PLAYERS, vol, pitch);
    }

    /**
     * begin selects the start sound; false selects the completion sound.
     */
    static void sound(ServerPlayer player, MedItem.Kind kind, boolean begin) {
        if (begin) {
            if (syringe(kind)) play(player, SoundEvents.BOTTLE_FILL, 0.6F, 1.6F);
            else play(player, SoundEvents.BUNDLE_INSERT, 0.8F, 1.0F);
        } else {
            if (syringe(kind)) play(player, SoundEvents.BEE_STING, 0.7F, 1.3F);
            else play(player, SoundEvents.ARMOR_EQUIP_LEATHER, 0.9F, 1.4F);
        }
    }

    public static void treatSound(ServerPlayer player, MedItem.Kind kind, long elapsed, int full) {
        // Plays every 16 ticks after the start and stops 4 ticks before the end. With a duration
        // of 160 that gives ticks 16, 32, … 144. Syringe kinds play nothing in between.
        if (elapsed <= 0 || elapsed % 16 != 0 || elapsed >= full - 4) return;
        if (cloth(kind)) play(player, SoundEvents.WOOL_PLACE, 0.5F, 1.2F + player.getRandom().nextFloat() * 0.3F);
        else if (!syringe(kind)) play(player, SoundEvents.BUNDLE_REMOVE_ONE, 0.5F, 1.1F);
    }

    /**
     * Distances are compared squared, which avoids square roots in the range checks.
     */
    private static double sq(double v) {
        return v * v;
    }
}
