/*
 * Server-side handlers that carry a player hit through three damage stages: at incoming damage a
 * projectile hit is scaled by the struck body zone and a result is staged on the damage container,
 * before health drops the medicine model reads that container, and after damage wounds are
 * applied, treatment is interrupted and a lethal combat hit downs the player instead of killing. A
 * per-tick handler advances the medicine, treatment and assist timelines, holds downed players at
 * 1 HP until their deadline, deals bleed damage and refreshes pain, sync and night vision once a
 * second. Input handlers block actions for downed or dragging players, and life-transition
 * handlers drop per-player state on death, respawn and logout.
 */
package com.example.servearmor.combat;

import com.example.servearmor.ArmorEvents;
import com.example.servearmor.ArmorMath;
import com.example.servearmor.gear.Gear;
import com.example.servearmor.gear.GearSlot;
import com.example.servearms.ArmsMod;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Wound lifecycle plumbing: turns projectile hits into wounds, advances wound
 * timelines, collapses players to the downed state, and clears everything on
 * life transitions.
 */
@EventBusSubscriber(modid = "servearmor")
public final class WoundEvents {

    private WoundEvents() {}

    // ----- converting the hit -----------------------------------------------------------

    /** Scales projectile damage by the struck body zone and stages the result for the
     *  medicine model. Wounds themselves are applied in {@link #applied}. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void incoming(LivingIncomingDamageEvent e) {
        // Only server players are handled, and a hit that a higher-priority listener already
        // cancelled is left alone; HIGH priority makes this run before default-priority listeners
        // change the amount.
        if (!(e.getEntity() instanceof ServerPlayer victim) || e.isCanceled()) return;
        DamageSource source = e.getSource();
        MedicineDamage.Precision medicine = MedicineDamage.precision(victim, source);
        // A non-null precision result is staged unchanged and the amount is not rescaled here, so
        // zone scaling is never applied on top of it.
        if (medicine != null) {
            // A precise hit already carries its own result.
            MedicineDamage.stage(e.getContainer(), medicine.result, medicine);
            return;
        }
        if (MedicineDamage.kind(source) == MedicineSource.Kind.EXPLOSION
                || !Ballistics.on() || Ballistics.handled(victim)) return;
        if (ArmorEvents.category(source) != ArmorMath.Cat.PROJECTILE) return;
        float amount = e.getAmount();
        // NaN, infinite, zero or negative amounts are left as they are, so the multiplier below
        // only ever works on a real positive hit.
        if (!Float.isFinite(amount) || amount <= 0f) return;

        // Chooses the generic profile passed to resolve: true only when the attacker is a living
        // entity holding a gun in its main hand.
        boolean gunSource = source.getEntity() instanceof LivingEntity shooter
                && ArmsMod.isGun(shooter.getMainHandItem());
        double hitY;
        // Hit height comes from the projectile when the direct entity differs from the attacker,
        // from the attacker's aim otherwise, and from 60% of the victim's height when there is no
        // attacker.
        if (source.getDirectEntity() != null && source.getDirectEntity() != source.getEntity()) {
            hitY = source.getDirectEntity().getY();           // projectile entity at the impact point
        } else if (source.getEntity() != null) {              // no projectile: follow the shooter's aim
            LivingEntity shooter = source.getEntity() instanceof LivingEntity l ? l : null;
            // Range is floored at 0.5 blocks; the aim point is the eye height moved along the look
            // vector's Y over that range, e.g. eye Y 65.6 with look Y −0.2 at 10 blocks gives 65.6
            // − 2.0 = 63.6.
            double range = Math.max(0.5, source.getEntity().distanceTo(victim));
            double y = shooter == null
                    ? victim.getY() + victim.getBbHeight() * 0.60 // no aim data: torso height
                    : shooter.getEyeY() + shooter.getLookAngle().y * range;
            // Clamps into the victim's box with a 0.05 margin so any aim still maps to a zone; for
            // a victim at Y 64 with height 1.8, anything outside 64.05..65.75 is pulled to the
            // nearer end.
            hitY = Math.max(victim.getY() + 0.05, Math.min(victim.getY() + victim.getBbHeight() - 0.05, y));
        } else {
            hitY = victim.getY() + victim.getBbHeight() * 0.60;
        }
        Ballistics.Zone zone = Ballistics.zoneOf(victim, hitY, false, victim.getRandom());
        Ballistics.Result r = Ballistics.resolve(victim, zone, Ballistics.genericProfile(gunSource),
                amount, victim.getRandom());
        // Damage is multiplied by the zone result, e.g. 6 damage with dmgMul 1.5 becomes 9; the
        // result is then staged with no precision and the victim is marked.
        e.setAmount((float) (amount * r.dmgMul()));
        MedicineDamage.stage(e.getContainer(), r, null);
        Ballistics.mark(victim);
    }

    /** Not subscribed; wounds are applied in {@link #applied}. */
    public static void lethal(LivingIncomingDamageEvent e) {}

    /** Lets the medicine model see the damage container before health is reduced. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void beforeDamage(LivingDamageEvent.Pre e) {
        // LOWEST priority lets every other Pre listener settle the amount before
        // MedicineDamage.before reads the container.
        if (e.getEntity() instanceof ServerPlayer victim)
            MedicineDamage.before(victim, e.getContainer());
    }

    /** Applies wounds, interrupts treatment and downs the player once damage has been dealt. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void applied(LivingDamageEvent.Post e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        DamageSource source = e.getSource();
        // MedicineDamage.after runs before the damage and state checks below, so it is called for
        // every player damage event; a null result ends the handler.
        MedicineDamage.Applied applied = MedicineDamage.after(p, source);
        if (applied == null) return;
        MedicineDamage.Hit medicine = applied.hit();
        // Non-finite or non-positive final damage, a removed player or one already in the death
        // animation get no wounds, no interruption and no downing.
        if (!Float.isFinite(e.getNewDamage()) || e.getNewDamage() <= 0f || p.isRemoved() || p.deathTime > 0) return;
        if (MedicineDamage.forbidden(p, source)) return;

        // Damage cancels the running treatment and assist unless TreatmentSessions.passiveBleed
        // holds for the player or med.cancelOnDamage (default true) is off.
        if (!TreatmentSessions.passiveBleed(p) && Ballistics.flag("med.cancelOnDamage", true)) {
            TreatmentSessions.damage(p);
            MedAssist.onDamage(p);
        }
        // Fall damage never wounds.
        if (!source.is(DamageTypeTags.IS_FALL) && !p.isCreative() && !p.isSpectator()
                && (!Wounds.pvpOnly() || Wounds.byPlayer(source))) {
            MedicineSource.Kind kind = MedicineDamage.kind(source);
            // Explosions always go to trauma, whatever result was staged.
            if (kind == MedicineSource.Kind.EXPLOSION) {
                Wounds.trauma(p, kind, p.getRandom());
            } else if (medicine != null && (kind != MedicineSource.Kind.ORDINARY || medicine.precision() == null)) {
                MedicineDamage.Precision exact = medicine.precision();
                // The committed latch means a precision hit applies its wounds once even if the
                // same Precision object comes through again; a result staged by incoming() counts
                // as a firearm hit; other ORDINARY kinds and hits without a staged result add no wounds.
                if (exact == null || !exact.committed) {
                    if (exact != null) exact.committed = true;
                    Wounds.apply(p, medicine.result(), p.getRandom(),
                            kind == MedicineSource.Kind.ORDINARY ? MedicineSource.Kind.FIREARM : kind);
                }
            }
            // Only combat damage may down the player; other lethal damage kills outright.
            boolean combatant = source.getEntity() instanceof LivingEntity
                    || MedicineDamage.author(source) != null
                    || source.is(DamageTypeTags.IS_EXPLOSION)
                    || source.is(DamageTypeTags.IS_PROJECTILE)
                    || source.typeHolder().is(DamageTypes.MAGIC);
            // Downing needs health at or below 0, wounds and downing enabled, the player not
            // already down, a combat source and no invulnerability bypass; magic counts as combat,
            // so the magic bleed damage from tick can down a player, while genericKill bypasses
            // invulnerability and kills outright.
            boolean lethal = p.getHealth() <= 0f;
            if (lethal && Wounds.on() && Wounds.downedOn() && !Wounds.downed(p) && combatant
                    && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY))
                Wounds.goDown(p);
        }
    }

    // ----- timelines ---------------------------------------------------------------------

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post e) {
        // Medicine, treatment and assist timers advance every tick and night vision is updated once
        // a second, even with wounds disabled; with wounds off, leftover tn_wounds data is cleared
        // and nothing else runs.
        if (!(e.getEntity() instanceof ServerPlayer p) || p.level().isClientSide) return;
        MedicineDamage.tick(p);
        TreatmentSessions.tick(p);
        MedAssist.tick(p);
        if (p.tickCount % 20 == 0) nvg(p);
        if (!Wounds.on()) {
            if (p.getPersistentData().contains("tn_wounds")) Wounds.clear(p);
            return;
        }
        long gt = p.level().getGameTime();

        // Downed players are kept at 1 HP until their timer runs out, then killed.
        boolean down = Wounds.downed(p);

        // Downed or fractured players can't sprint.
        if ((down || Wounds.fracture(p)) && p.isSprinting()) p.setSprinting(false);
        if (down) {
            // Every 10 ticks (twice a second) health is raised back to at least 1, so damage taken
            // while down cannot finish the player before the timer.
            if (p.tickCount % 10 == 0) p.setHealth(Math.max(1f, p.getHealth()));
            // At the game-time deadline dn is cleared and the state refreshed before the
            // Float.MAX_VALUE genericKill hit, and the handler returns so no bleed, pain or sync
            // work runs for the dying player.
            if (gt >= Wounds.downUntil(p)) {
                Wounds.set(p, "dn", false);
                Wounds.refresh(p);
                p.hurt(p.damageSources().genericKill(), Float.MAX_VALUE); // executed
                return;
            }
            // Downed players can only keep using medical items.
            if (p.isUsingItem() && !(p.getUseItem().getItem() instanceof MedItem)) p.stopUsingItem();
        }

        // Bleeding hurts every 2 seconds, heavy bleeding twice as much; paused while downed.
        if (p.tickCount % 40 == 0) {
            // Every 40 ticks bleeding deals wound.bleedDamage (default 0.5), doubled when heavy:
            // 1.0 per 2 s heavy, 0.5 mild; the hurt call is handed to TreatmentSessions.bleeding
            // as a callback.
            boolean heavy = Wounds.bleedHeavy(p), mild = Wounds.bleedLight(p);
            if ((heavy || mild) && !down && !p.isCreative() && !p.isSpectator()) {
                float bleedDamage = (float)Ballistics.ovr("wound.bleedDamage", 0.5) * (heavy ? 2f : 1f);
                TreatmentSessions.bleeding(p, () -> p.hurt(p.damageSources().magic(), bleedDamage));
            }
        }

        // Once a second: refresh pain, sync wound state.
        if (p.tickCount % 20 == 0) { Wounds.refreshPain(p); Wounds.sync(p); }
    }

    // ----- night vision ------------------------------------------------------------------

    /** Grants night vision while an NVG item is worn in the face slot. */
    private static void nvg(ServerPlayer p) {
        // The effect is re-added every 20 ticks with a 260-tick duration, so it does not lapse
        // while the item stays worn; it is ambient, with no particles and no icon.
        MobEffectInstance nv = p.getEffect(MobEffects.NIGHT_VISION);
        // Amplifier 7 marks our effect; never remove anyone else's.
        boolean should = Ballistics.flag("nvg.enabled", true)
                && Gear.get(p, GearSlot.FACE).getItem() instanceof NvgItem;
        if (should) {
            p.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 260, 7, true, false, false));
        } else if (nv != null && nv.getAmplifier() == 7) {
            p.removeEffect(MobEffects.NIGHT_VISION);
        }
    }

    // ----- downed: locked input ----------------------------------------------------------

    /** Downed players can't use items, interact with blocks or attack; a player who is
     *  dragging someone can only use medical items and can't attack. */
    @SubscribeEvent
    public static void rc(PlayerInteractEvent.RightClickItem e) {
        // Downed players may still fire a pistol if allowed.
        if (Wounds.downed(e.getEntity())
                && (!Ballistics.flag("wound.downPistol", true)
                    || !MedSupply.isPistol(e.getItemStack()))) {
            e.setCanceled(true);
        } else if (MedAssist.dragging(e.getEntity()) && !(e.getItemStack().getItem() instanceof MedItem)) {
            // Checked only when the player is not downed, since the downed branch comes first.
            e.setCanceled(true);
        }
    }
    @SubscribeEvent public static void rcb(PlayerInteractEvent.RightClickBlock e) {
        // Block use, block hitting and attacks have no pistol exception while downed.
        if (Wounds.downed(e.getEntity())) e.setCanceled(true);
    }
    @SubscribeEvent public static void lcb(PlayerInteractEvent.LeftClickBlock e) {
        if (Wounds.downed(e.getEntity())) e.setCanceled(true);
    }
    @SubscribeEvent public static void atk(AttackEntityEvent e) {
        if (Wounds.downed(e.getEntity()) || MedAssist.dragging(e.getEntity())) e.setCanceled(true);
    }

    // ----- lifecycle: wounds live exactly as long as you live ---------------------------

    @SubscribeEvent public static void death(LivingDeathEvent e) {
        // Death drops medicine, treatment, assist, wound and ballistics state; ballistics state is
        // keyed by UUID.
        if (e.getEntity() instanceof ServerPlayer p) {
            MedicineDamage.forget(p);
            TreatmentSessions.unavailable(p);
            MedAssist.forget(p);
            Wounds.clear(p);
            Ballistics.forget(p.getUUID());
        }
    }
    /**
     * Only death clones lose tn_wounds, so a clone that is not from a death keeps it.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone e) {
        // Wounds don't survive death.
        if (e.isWasDeath()) e.getEntity().getPersistentData().remove("tn_wounds");
    }
    @SubscribeEvent public static void respawn(PlayerEvent.PlayerRespawnEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) Wounds.clear(p);
    }
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        // Login calls Wounds.refresh so the joining player's wound state is rebuilt.
        if (e.getEntity() instanceof ServerPlayer p) Wounds.refresh(p);
    }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Medicine state is forgotten only for server players, while treatment, assist and
        // ballistics state are dropped for any player entity.
        if (e.getEntity() instanceof ServerPlayer p) MedicineDamage.forget(p);
        TreatmentSessions.unavailable(e.getEntity());
        MedAssist.forget(e.getEntity());
        Ballistics.forget(e.getEntity().getUUID());
    }
}
