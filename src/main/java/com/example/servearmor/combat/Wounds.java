/*
 * Keeps each player's wound state as one compound in the player's persistent data and turns it
 * into gameplay effects. Firearm hits and other trauma go through apply, which rolls fracture,
 * bleeding, pain or a short concussion and stores flags, tick deadlines and a zone bitmask. Every
 * state change writes the compound back and then calls refresh, which rebuilds attribute modifiers
 * and the forced pose from the stored values before sync sends the state and treatment cooldowns
 * to that player's client. Tunable chances and timings are read through Ballistics with fallbacks,
 * and registerAdmin registers matching admin toggles.
 */
package com.example.servearmor.combat;

import com.example.serveadmin.AdminSettings;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/**
 * Раны игрока: кровотечения, перелом ноги, боль, контузия и состояние «лежит».
 * Состояние — в persistentData игрока; синхронизация — {@link WoundNet}.
 */
public final class Wounds {

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private Wounds() {}

    /**
     * Name of the compound inside persistent data; clear removes it, which wipes every wound field
     * at once.
     */
    static final String KEY = "tn_wounds";

    /**
     * Modifier ids let mod find and replace exactly one effect. Effects on the same attribute
     * stack multiplicatively, e.g. fracture (×0.45) plus lying (×0.15) gives ×0.0675 movement
     * speed.
     */
    static final ResourceLocation M_FRACTURE_SPEED = ResourceLocation.fromNamespaceAndPath("servearmor", "fracture_speed");
    static final ResourceLocation M_FRACTURE_JUMP = ResourceLocation.fromNamespaceAndPath("servearmor", "fracture_jump");
    /** Замедление лежащего до скорости ползания. */
    static final ResourceLocation M_DOWN_SPEED = ResourceLocation.fromNamespaceAndPath("servearmor", "down_speed");
    static final ResourceLocation M_DOWN_JUMP = ResourceLocation.fromNamespaceAndPath("servearmor", "down_jump");
    static final ResourceLocation M_PAIN = ResourceLocation.fromNamespaceAndPath("servearmor", "wound_pain");
    static final ResourceLocation M_CONCUSSION = ResourceLocation.fromNamespaceAndPath("servearmor", "wound_concussion");

    /**
     * Master switch; when it reads false, apply and trauma do nothing.
     */
    static boolean on() { return Ballistics.flag("wound.enabled", true); }

    /** Раны/«лежит» — только в бою между игроками. */
    public static boolean pvpOnly() { return Ballistics.flag("wound.pvpOnly", true); }
    /** Урон нанесён игроком. */
    public static boolean byPlayer(DamageSource s) { return MedicineDamage.author(s) != null; }

    /**
     * Reads the wound.downed toggle, defaulting to enabled.
     */
    static boolean downedOn() { return Ballistics.flag("wound.downed", true); }

    // ────────────────────────── регистрация тумблеров ────────────────────────────

    public static void registerAdmin() {
        // Defaults here match the fallbacks passed to Ballistics.ovr and flag in this class, e.g.
        // downSecs 60 and crawlSpeed 0.15. Any Throwable thrown during registration is swallowed.
        try {
            AdminSettings.register("wound.enabled", "Ранения", "Ранения от пробития брони включены", 0, 1, 1, AdminSettings.Kind.BOOL, () -> 1.0);
            AdminSettings.register("wound.fracture", "Ранения", "Перелом ноги от пробития", 0, 1, 1, AdminSettings.Kind.BOOL, () -> 1.0);
            AdminSettings.register("wound.bleed", "Ранения", "Кровотечение от пробития", 0, 1, 1, AdminSettings.Kind.BOOL, () -> 1.0);
            AdminSettings.register("wound.downed", "Ранения", "Падение при смертельной ране (можно поднять)", 0, 1, 1, AdminSettings.Kind.BOOL, () -> 1.0);
            // Stored in seconds; goDown multiplies by 20 to get a tick deadline.
            AdminSettings.register("wound.downSecs", "Ранения", "Сколько секунд лежит до смерти", 10, 300, 5, AdminSettings.Kind.INT, () -> 60.0);
            AdminSettings.register("wound.fractureChance", "Ранения", "Шанс перелома при пробитии ноги", 0, 1.0, 0.05, AdminSettings.Kind.DOUBLE, () -> 0.6);
            AdminSettings.register("wound.bleedChance", "Ранения", "Шанс кровотечения при пробитии", 0, 1.0, 0.05, AdminSettings.Kind.DOUBLE, () -> 0.6);
            AdminSettings.register("wound.heavyChance", "Ранения", "Доля тяжёлых кровотечений среди кровотечений", 0, 1.0, 0.05, AdminSettings.Kind.DOUBLE, () -> 0.3);
            AdminSettings.register("wound.unarmoredChance", "Ранения", "Пулевое попадание без брони: шанс ранения (0 — выключено; старое значение сохраняется)", 0, 1.0, 0.05, AdminSettings.Kind.DOUBLE, () -> 0.35);
            AdminSettings.register("wound.bleedDamage", "Ранения", "Урон кровотечения за 2 с (лёгкое; тяжёлое — вдвое)", 0.1, 4.0, 0.1, AdminSettings.Kind.DOUBLE, () -> 0.5);
            AdminSettings.register("med.useScale", "Медицина", "Множитель времени применения медикаментов", 0.2, 3.0, 0.1, AdminSettings.Kind.DOUBLE, () -> 1.0);
            AdminSettings.register("med.range", "Медицина", "Дальность помощи товарищу, блоки", 1, 5, 0.25, AdminSettings.Kind.DOUBLE, () -> 3.0);
            AdminSettings.register("med.moveTolerance", "Медицина", "Допустимое смещение от начала лечения, блоки", 0.1, 2.0, 0.05, AdminSettings.Kind.DOUBLE, () -> 0.35);
            AdminSettings.register("med.cooldownSecs", "Медицина", "Пауза между успешными применениями, секунды", 0, 30, 1, AdminSettings.Kind.INT, () -> 1.0);
            AdminSettings.register("med.stimCooldownSecs", "Медицина", "Восстановление цели после адреналина, секунды", 10, 600, 5, AdminSettings.Kind.INT, () -> 60.0);
            AdminSettings.register("med.cancelOnDamage", "Медицина", "Внешний урон прерывает лечение (кровотечение не прерывает)", 0, 1, 1, AdminSettings.Kind.BOOL, () -> 1.0);
            AdminSettings.register("wound.explosionTrauma", "Ранения", "Взрывы могут вызывать ранения", 0, 1, 1, AdminSettings.Kind.BOOL, () -> 1.0);
            AdminSettings.register("wound.pvpOnly", "Ранения", "Раны и «лежит» только в бою с игроками (мобы и падения — обычный урон)", 0, 1, 1, AdminSettings.Kind.BOOL, () -> 1.0);
            // The upper bound 0.5 matches the clamp applied in refresh.
            AdminSettings.register("wound.crawlSpeed", "Ранения", "Скорость ползания раненого (доля обычной)", 0, 0.5, 0.02, AdminSettings.Kind.DOUBLE, () -> 0.15);
            AdminSettings.register("wound.downPistol", "Ранения", "Раненый может стрелять из пистолета", 0, 1, 1, AdminSettings.Kind.BOOL, () -> 1.0);
            AdminSettings.register("wound.helpCooldown", "Ранения", "Пауза между вызовами «Помогите!», секунды", 3, 120, 1, AdminSettings.Kind.INT, () -> 15.0);
            AdminSettings.register("wound.helpRadius", "Ранения", "Радиус вызова помощи без страны, блоки", 16, 1000, 8, AdminSettings.Kind.INT, () -> 160.0);
            AdminSettings.register("med.bagSpeed", "Медицина", "Сумка медика: множитель времени лечения", 0.2, 1.0, 0.05, AdminSettings.Kind.DOUBLE, () -> 0.7);
            AdminSettings.register("med.selfAdrenSecs", "Медицина", "Самоукол адреналина лёжа, секунды", 2, 30, 1, AdminSettings.Kind.INT, () -> 8.0);
            AdminSettings.register("med.dragSpeed", "Медицина", "Скорость того, кто тащит раненого (доля обычной)", 0.1, 1, 0.05, AdminSettings.Kind.DOUBLE, () -> 0.45);
            AdminSettings.register("med.dragReleaseOnDamage", "Медицина", "Урон по тащащему отпускает раненого", 0, 1, 1, AdminSettings.Kind.BOOL, () -> 1.0);
            AdminSettings.register("med.dragMaxDist", "Медицина", "Раненый отпускается, если отстал дальше, блоки", 2, 12, 0.5, AdminSettings.Kind.DOUBLE, () -> 5.0);
            AdminSettings.register("nvg.enabled", "Медицина", "Ночное видение (НВ-очки) работает", 0, 1, 1, AdminSettings.Kind.BOOL, () -> 1.0);
        } catch (Throwable ignored) {}
    }

    // ────────────────────────── состояние ────────────────────────────────────────

    private static CompoundTag tag(Player player) {
        // When the key is absent, vanilla returns a fresh empty compound that is not attached to
        // the player. Getters therefore read false or 0, and every writer must call put
        // afterwards.
        return player.getPersistentData().getCompound(KEY);
    }

    private static void put(Player player, CompoundTag tag) {
        // Replaces the whole stored compound with the edited one.
        player.getPersistentData().put(KEY, tag);
    }

    /**
     * Short keys: bl light bleed, bh heavy bleed, fr fracture, dn downed; du, pn and cn hold
     * game-time tick deadlines; zm is the zone bitmask.
     */
    public static boolean bleedLight(Player player) { return tag(player).getBoolean("bl"); }
    public static boolean bleedHeavy(Player player) { return tag(player).getBoolean("bh"); }
    public static boolean fracture(Player player) { return tag(player).getBoolean("fr"); }
    public static boolean downed(Player player) { return tag(player).getBoolean("dn"); }
    public static long downUntil(Player player) { return tag(player).getLong("du"); }
    public static long painUntil(Player player) { return tag(player).getLong("pn"); }
    public static long concussionUntil(Player player) { return tag(player).getLong("cn"); }
    /**
     * Bitwise OR of Ballistics.Zone.bit() for each zone that produced a fracture or bleed.
     */
    public static int zones(Player player) { return tag(player).getInt("zm"); }

    /**
     * Timers count only while their deadline is still in the future, so expired values left in the
     * tag read as no wound.
     */
    public static boolean any(Player player) {
        CompoundTag t = tag(player);
        return t.getBoolean("bl") || t.getBoolean("bh") || t.getBoolean("fr") || t.getBoolean("dn")
                || t.getLong("pn") > player.level().getGameTime()
                || t.getLong("cn") > player.level().getGameTime();
    }

    // ────────────────────────── нанесение ранений ────────────────────────────────

    static void set(Player player, String field, boolean value) {
        // Writes one boolean without calling refresh, so callers must refresh or sync for
        // modifiers and the client to follow.
        CompoundTag t = tag(player);
        t.putBoolean(field, value);
        put(player, t);
    }

    /** Ранение от огнестрела. */
    public static void apply(ServerPlayer player, Ballistics.Result r, RandomSource rng) {
        // Defaults the source kind to FIREARM.
        apply(player, r, rng, MedicineSource.Kind.FIREARM);
    }

    /** Обычный урон и жёсткое падение ран не наносят. Без брони ранение случается
     *  с шансом wound.unarmoredChance; непробитая броня даёт только контузию. */
    public static void apply(ServerPlayer player, Ballistics.Result r, RandomSource rng, MedicineSource.Kind kind) {
        if (!on()) return;
        if (kind == MedicineSource.Kind.ORDINARY || kind == MedicineSource.Kind.HARD_FALL) return;
        // Armored: the hit counts only when penetrated. Unarmored: a roll decides, e.g. a roll of
        // 0.5 against the 0.35 default misses.
        boolean hit = r.armored() ? r.penetrated() : rng.nextDouble() < Ballistics.ovr("wound.unarmoredChance", 0.35);
        // An unarmored miss leaves no trace, not even a concussion.
        if (!r.armored() && !hit) return;
        if (!hit) {
            // Броня не пробита: контузия на 2.5 с.
            CompoundTag t0 = tag(player);
            // 50 ticks is 2.5 s at 20 ticks per second. The deadline is overwritten, not extended.
            t0.putLong("cn", player.level().getGameTime() + 50);
            put(player, t0);
            refresh(player);
            return;
        }
        // Read again after the concussion branch, so this path starts from current stored state.
        CompoundTag t = tag(player);
        int mask = t.getInt("zm");
        long now = player.level().getGameTime();
        boolean gotFracture = false, gotBleed = false;

        // Fracture needs a leg hit, a kind that MedicineSource allows to fracture, the toggle, and
        // a successful roll. The chat message appears only on the first fracture.
        if (r.zone() == Ballistics.Zone.LEGS && MedicineSource.fracture(kind) && Ballistics.flag("wound.fracture", true)
                && rng.nextDouble() < Ballistics.ovr("wound.fractureChance", 0.6)) {
            if (!t.getBoolean("fr")) player.displayClientMessage(
                    net.minecraft.network.chat.Component.literal("§cПерелом ноги! Нужна шина."), false);
            t.putBoolean("fr", true);
            mask |= r.zone().bit();
            gotFracture = true;
        }
        // Bleeding rolls independently of fracture. With defaults, and when heavyBleed allows it,
        // heavy is 0.6×0.3=0.18 and light is 0.42 per hit.
        if (kind != MedicineSource.Kind.HARD_FALL && Ballistics.flag("wound.bleed", true)
                && rng.nextDouble() < Ballistics.ovr("wound.bleedChance", 0.6)) {
            boolean heavy = MedicineSource.heavyBleed(kind) && rng.nextDouble() < Ballistics.ovr("wound.heavyChance", 0.3);
            if (heavy) {
                if (!t.getBoolean("bh")) player.displayClientMessage(
                        net.minecraft.network.chat.Component.literal("§cСильное кровотечение! Нужен жгут."), false);
                t.putBoolean("bh", true);
            } else {
                // No light-bleed message if any bleed already exists. Both bl and bh can be true
                // together.
                if (!t.getBoolean("bl") && !t.getBoolean("bh")) player.displayClientMessage(
                        net.minecraft.network.chat.Component.literal("§cКровотечение. Нужен бинт."), false);
                t.putBoolean("bl", true);
            }
            mask |= r.zone().bit();
            gotBleed = true;
        }
        // Pain is set on every penetration, even when neither roll succeeded, and each hit resets
        // it to 60 s from now.
        t.putLong("pn", now + 1200);   // 60 с боли после любого пробития
        t.putInt("zm", mask);
        put(player, t);
        // Passing null as the player sends the sound to every nearby listener, including the
        // victim, at a lowered pitch.
        player.level().playSound(null, player.blockPosition(), net.minecraft.sounds.SoundEvents.PLAYER_HURT,
                net.minecraft.sounds.SoundSource.PLAYERS, 1f, 0.7f);
        refresh(player);
    }

    /** Травма не от пуль (например, взрыв): бронированное пробитие условным профилем. */
    public static void trauma(ServerPlayer player, MedicineSource.Kind kind, RandomSource rng) {
        // Ordinary damage and hard falls return here before any roll.
        if (!on() || kind == MedicineSource.Kind.ORDINARY || kind == MedicineSource.Kind.HARD_FALL) return;
        if (kind == MedicineSource.Kind.EXPLOSION && !Ballistics.flag("wound.explosionTrauma", true)) return;
        if (kind == MedicineSource.Kind.HARD_FALL && !Ballistics.flag("wound.fallTrauma", true)) return;
        // Synthetic profile, so apply can run its normal penetration path without a real
        // cartridge.
        Ballistics.Profile none = new Ballistics.Profile(Ballistics.AmmoType.FMJ, 1, 1.0, 1.0, "травма");
        // Падение бьёт по ногам, остальное — по груди.
        Ballistics.Zone zone = kind == MedicineSource.Kind.HARD_FALL
                ? Ballistics.Zone.LEGS : Ballistics.Zone.CHEST;
        // Both flags in the Result are true, so apply treats this as a penetrating hit and goes
        // straight to the fracture and bleed rolls.
        apply(player, new Ballistics.Result(zone, true, true, 1.0, 0, none), rng, kind);
    }

    // ────────────────────────── эффекты/состояние ───────────────────────────────

    /** Пересчитать модификаторы.
     *   • перелом: −55% скорости, без прыжка.
     *   • лежит: скорость ползания, без прыжка, поза {@link Pose#SWIMMING}.
     *   • боль и контузия — см. {@link #refreshPain}.
     *  Затем состояние отправляется игроку. */
    public static void refresh(ServerPlayer player) {
        boolean fracture = fracture(player), lying = downed(player);
        // ADD_MULTIPLIED_TOTAL multiplies by 1+amount: −0.55 leaves 45% speed, and −1.0 jump
        // leaves zero.
        mod(player, Attributes.MOVEMENT_SPEED, M_FRACTURE_SPEED, fracture ? -0.55 : 0);
        mod(player, Attributes.JUMP_STRENGTH, M_FRACTURE_JUMP, fracture ? -1.0 : 0);
        // crawlSpeed is clamped to [0, 0.5] and turned into −(1−c). The default 0.15 gives −0.85,
        // leaving 15% speed; 0 stops movement entirely.
        mod(player, Attributes.MOVEMENT_SPEED, M_DOWN_SPEED,
                lying ? -(1.0 - Math.max(0, Math.min(0.5, Ballistics.ovr("wound.crawlSpeed", 0.15)))) : 0);
        mod(player, Attributes.JUMP_STRENGTH, M_DOWN_JUMP, lying ? -1.0 : 0);
        // Pain and concussion are recomputed here too, so one refresh reflects every stored timer.
        refreshPain(player);
        // Лежащий — в позе плавания; null возвращает выбор позы движку.
        player.setForcedPose(lying ? net.minecraft.world.entity.Pose.SWIMMING : null);
        // Sync runs last so the client receives the state after modifiers and pose are updated.
        sync(player);
    }

    /** Боль (−20% атаки) и контузия (−15% скорости) по своим таймерам. */
    static void refreshPain(ServerPlayer player) {
        long now = player.level().getGameTime();
        // −0.2 multiplies attack damage by 0.8. A modifier stays in place after its deadline
        // passes until this method runs again.
        mod(player, Attributes.ATTACK_DAMAGE, M_PAIN, painUntil(player) > now ? -0.2 : 0);
        // Concussion multiplies with fracture and crawl slowdowns, e.g. ×0.85 on top of ×0.45.
        mod(player, Attributes.MOVEMENT_SPEED, M_CONCUSSION, concussionUntil(player) > now ? -0.15 : 0);
    }

    private static void mod(ServerPlayer player, net.minecraft.core.Holder<Attribute> attr,
                            ResourceLocation id, double amount) {
        // Players without the attribute are skipped.
        AttributeInstance inst = player.getAttribute(attr);
        if (inst == null) return;
        AttributeModifier cur = inst.getModifier(id);
        // Zero means remove, so callers can pass the target value every time and the call stays
        // idempotent.
        if (amount == 0) {
            if (cur != null) inst.removeModifier(id);
            return;
        }
        // Only a changed amount is replaced. Transient modifiers are not saved with the attribute,
        // so persistent state is restored through refresh.
        if (cur == null || cur.amount() != amount) {
            inst.removeModifier(id);
            inst.addTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    /** Отправить игроку состояние ран и кулдауны лечения. */
    public static void sync(ServerPlayer player) {
        long now = player.level().getGameTime();
        // Integer division floors, e.g. 1199 remaining ticks show as 59 s. Past deadlines clamp to
        // 0, and non-downed players always get 0.
        int secs = downed(player) ? (int) Math.max(0, (downUntil(player) - now) / 20) : 0;
        int painSecs = (int) Math.max(0, (painUntil(player) - now) / 20);
        // Bit layout for the client: 1 light bleed, 2 heavy bleed, 4 fracture, 8 downed, 16 active
        // concussion.
        int flags = (bleedLight(player) ? 1 : 0) | (bleedHeavy(player) ? 2 : 0)
                | (fracture(player) ? 4 : 0) | (downed(player) ? 8 : 0)
                | (concussionUntil(player) > now ? 16 : 0);
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                new WoundNet.Sync(zones(player), flags, secs, painSecs));
        // Кулдауны лечения.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                new WoundNet.Cooldowns(TreatmentSessions.cooldown(player, false),
                        TreatmentSessions.cooldown(player, true)));
    }

    /** Полная очистка ран. */
    public static void clear(ServerPlayer player) {
        // Removing the key makes every getter read defaults, so the refresh that follows drops all
        // modifiers and the forced pose.
        player.getPersistentData().remove(KEY);
        refresh(player);
    }

    // ────────────────────────── падение → исцеление ──────────────────────────────

    /** Уложить игрока на wound.downSecs секунд; кровотечения снимаются. */
    public static void goDown(ServerPlayer player) {
        CompoundTag t = tag(player);
        t.putBoolean("dn", true);
        // The double setting is truncated to whole seconds, then converted to ticks, e.g. 60 gives
        // a deadline 1200 ticks away.
        t.putLong("du", player.level().getGameTime() + 20L * (long) Ballistics.ovr("wound.downSecs", 60));
        // Bleeds are cleared while fracture, zones and timers remain.
        t.putBoolean("bl", false);
        t.putBoolean("bh", false);
        put(player, t);
        // Health is pinned at 1 and any item use is interrupted before effects are rebuilt;
        // MedAssist is notified only after refresh.
        player.setHealth(1.0f);
        player.stopUsingItem();
        refresh(player);
        MedAssist.onDown(player);
    }

    /** Поднять лежащего: встаёт с 30% здоровья (не меньше 1). */
    public static void revive(ServerPlayer player) {
        CompoundTag t = tag(player);
        // Only dn is cleared. The stale du value is ignored because sync reports zero seconds when
        // not downed.
        t.putBoolean("dn", false);
        put(player, t);
        // E.g. max health 20 gives 6; max health 2 gives 0.6, raised to 1.
        player.setHealth(Math.max(1.0f, player.getMaxHealth() * 0.3f));
        player.displayClientMessage(net.minecraft.network.chat.Component.literal("§aВас подняли."), true);
        refresh(player);
    }

    /** Остановить тяжёлое и/или лёгкое кровотечение. */
    public static void stopBleed(ServerPlayer player, boolean heavy, boolean light) {
        CompoundTag t = tag(player);
        if (heavy) t.putBoolean("bh", false);
        if (light) t.putBoolean("bl", false);
        // The zone mask is not tracked per wound, so it stays whole until no bleed or fracture
        // remains.
        if (!t.getBoolean("bh") && !t.getBoolean("bl") && !t.getBoolean("fr")) t.putInt("zm", 0);
        put(player, t);
        refresh(player);
    }

    /** Снять перелом. */
    public static void fixFracture(ServerPlayer player) {
        CompoundTag t = tag(player);
        t.putBoolean("fr", false);
        // Same rule as stopBleed: zones are kept while any bleed is still active.
        if (!t.getBoolean("bh") && !t.getBoolean("bl")) t.putInt("zm", 0);
        put(player, t);
        refresh(player);
    }

    /** Обезболить (боль и контузия). */
    public static void clearPain(ServerPlayer player) {
        CompoundTag t = tag(player);
        // Zero deadlines are always in the past, so both timers read as expired.
        t.putLong("pn", 0);
        t.putLong("cn", 0);
        put(player, t);
        // Full refresh is skipped because fracture and downed modifiers are unaffected; sync still
        // pushes the new pain time.
        refreshPain(player);   // таймеры только что обнулены — модификаторы снимаются сразу
        sync(player);
    }
}
