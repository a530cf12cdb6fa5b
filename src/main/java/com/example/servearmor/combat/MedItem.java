/*
 * MedItem is one medical item class with seven kinds; each kind differs in its use time, its stack
 * limit and the effect it gives. Holding right-click on the item starts a treatment on yourself,
 * and right-clicking another player starts one on that player. All of this runs through
 * TreatmentSessions: it starts the session, reports use duration, finishes and cancels. MedItem
 * only sends the item callbacks there. When a session completes, it relies on applicable() to
 * decide whether a kind is useful and on apply() to change the patient's state.
 */
package com.example.servearmor.combat;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

/**
 * Медицина: бинт, жгут, шина, малая/большая аптечка, обезбол, адреналин.
 * Зажатый ПКМ применяет на себя, ПКМ по союзнику — на него (через TreatmentSessions).
 */
public class MedItem extends Item {

    /**
     * Each constant carries a display name, a base use time in ticks (20 per second, so BANDAGE's
     * 60 is 3 s) and tooltip text.
     */
    public enum Kind {
        BANDAGE("Бинт",       60,  "Останавливает лёгкое кровотечение"),
        TOURNIQUET("Жгут",    80,  "Останавливает сильное и лёгкое кровотечение"),
        SPLINT("Шина",        120, "Фиксирует перелом ноги"),
        MEDKIT_S("Малая аптечка", 100, "Лечит 4 ХП (2 ♥), лёгкое кровотечение и боль; поднимает раненого"),
        MEDKIT_L("Большая аптечка", 160, "Лечит 10 ХП (5 ♥), любое кровотечение и боль; поднимает раненого"),
        PAINKILLER("Обезбол", 40,  "Снимает боль и контузию"),
        ADRENALINE("Шприц-адреналин", 40, "Лечит 4 ХП (2 ♥), ускорение на 20 с; поднимает раненого; отдельное восстановление");

        public final String ru;
        public final int ticks;
        public final String info;
        Kind(String r, int t, String i) { ru = r; ticks = t; info = i; }
    }

    public final Kind kind;

    public MedItem(Kind kind, Properties p) {
        // большая аптечка — по одной, остальное стакается до 4
        super(p.stacksTo(kind == Kind.MEDKIT_L ? 1 : 4));
        this.kind = kind;
    }

    @Override public int getUseDuration(ItemStack stack, LivingEntity en) {
        // For a player, the duration comes from the overload that also takes that player. Any
        // other entity gets the duration that depends only on the kind.
        return en instanceof Player p ? TreatmentSessions.duration(kind, p)
                : TreatmentSessions.duration(kind);
    }
    @Override public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.NONE; }

    @Override public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client does nothing here, and the server alone decides whether a session starts.
        if (level.isClientSide) return InteractionResultHolder.pass(stack);
        if (!(player instanceof ServerPlayer self))
            return InteractionResultHolder.fail(stack);
        // The same player is passed as both healer and patient. The item is reported as consumed
        // only when TreatmentSessions accepted the session.
        return TreatmentSessions.begin(self, self, hand, stack, kind)
                ? InteractionResultHolder.consume(stack)
                : InteractionResultHolder.fail(stack);
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player,
                                                  LivingEntity target, InteractionHand hand) {
        // Only players other than the user are treated; every other entity returns PASS, which
        // leaves the interaction to other handling.
        if (!(target instanceof Player patient) || patient == player) return InteractionResult.PASS;
        // The client reports SUCCESS before the server answers, so the interaction counts as
        // handled on its side.
        if (player.level().isClientSide) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer self)
                || !(patient instanceof ServerPlayer sp)) return InteractionResult.FAIL;
        return TreatmentSessions.begin(self, sp, hand, stack, kind)
                ? InteractionResult.CONSUME : InteractionResult.FAIL;
    }

    /** Нужен ли именно этот препарат сейчас — по видимым состояниям раненого. */
    static boolean applicable(Kind kind, Player p) {
        // A downed patient is checked first, so only the kinds that revive are accepted, even when
        // another condition also fits.
        if (Wounds.downed(p)) {
            // лежащему раненому годится только то, что поднимает
            return kind == Kind.MEDKIT_S || kind == Kind.MEDKIT_L || kind == Kind.ADRENALINE;
        }
        return switch (kind) {
            case BANDAGE     -> Wounds.bleedLight(p);
            case TOURNIQUET  -> Wounds.bleedHeavy(p) || Wounds.bleedLight(p);
            case SPLINT      -> Wounds.fracture(p);
            // The pain and concussion values are the game ticks when those states end. The state
            // is still active while that tick is later than now, for example painUntil 1200
            // against game time 1100.
            case MEDKIT_S    -> p.getHealth() < p.getMaxHealth() || Wounds.bleedLight(p)
                                || Wounds.painUntil(p) > p.level().getGameTime()
                                || Wounds.concussionUntil(p) > p.level().getGameTime();
            case MEDKIT_L    -> p.getHealth() < p.getMaxHealth() || Wounds.bleedLight(p)
                                || Wounds.bleedHeavy(p)
                                || Wounds.painUntil(p) > p.level().getGameTime()
                                || Wounds.concussionUntil(p) > p.level().getGameTime();
            case PAINKILLER  -> Wounds.painUntil(p) > p.level().getGameTime()
                                || Wounds.concussionUntil(p) > p.level().getGameTime();
            // Adrenaline is accepted even for a patient at full health with no wounds.
            case ADRENALINE  -> true; // применим всегда
        };
    }

    @Override public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // The stack is always returned unchanged, because this method never shrinks it itself.
        if (level.isClientSide || !(entity instanceof ServerPlayer p)) return stack;
        // завершение лечения — через TreatmentSessions
        TreatmentSessions.finish(p, stack);
        return stack;
    }

    /** Применить эффект препарата к цели. */
    static void apply(Kind kind, ServerPlayer p) {
        // The downed state is read once, before any effect, so the rest of the switch reflects the
        // state at the moment of application.
        boolean wasDown = Wounds.downed(p);
        switch (kind) {
            case BANDAGE    -> Wounds.stopBleed(p, false, true);
            case TOURNIQUET -> Wounds.stopBleed(p, true, true);
            case SPLINT     -> Wounds.fixFracture(p);
            case PAINKILLER -> Wounds.clearPain(p);
            case MEDKIT_S -> {
                // Revive runs before the bleeding stops and before the heal, so those steps act on
                // a patient who is no longer downed.
                if (wasDown) Wounds.revive(p);
                Wounds.stopBleed(p, false, true);
                Wounds.clearPain(p);
                p.heal(4.0F); // 2 сердца
            }
            case MEDKIT_L -> {
                if (wasDown) Wounds.revive(p);
                Wounds.stopBleed(p, true, true);
                Wounds.clearPain(p);
                p.heal(10.0F); // 5 сердец
            }
            case ADRENALINE -> {
                if (wasDown) Wounds.revive(p);
                p.heal(4.0F); // 2 сердца
                // 400 ticks is 20 s, and amplifier 1 is the second level of Speed.
                p.addEffect(new MobEffectInstance(
                        MobEffects.MOVEMENT_SPEED, 400, 1)); // ускорение 20 с
            }
        }
        // Passing null as the player plays the sound to everyone nearby, the treated player
        // included, whatever kind was applied.
        p.level().playSound(null, p.blockPosition(),
                SoundEvents.ARMOR_EQUIP_LEATHER.value(),
                SoundSource.PLAYERS, 0.9F, 1.4F);
    }

    @Override public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int left) {
        // отпустил ПКМ раньше времени — лечение прерывается
        if (entity instanceof Player p) {
            // Releasing before the use time runs out cancels the session with this message. A
            // completed use goes through finishUsingItem instead.
            TreatmentSessions.cancel(p, "Применение отменено", false);
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        tip.add(Component.literal("§7" + kind.info));
        // The shown time is the player-independent duration rounded up to whole seconds, for
        // example 50 ticks gives ceil(2.5) = 3 s, so it can differ from a specific player's real
        // use time.
        tip.add(Component.literal("§eЗажми ПКМ — на себя (" + String.format(Locale.ROOT, "%.0f", Math.ceil(TreatmentSessions.duration(kind) / 20.0)) + " с). Зажми ПКМ на союзнике — на него."));
        super.appendHoverText(stack, ctx, tip, flag);
    }
}
