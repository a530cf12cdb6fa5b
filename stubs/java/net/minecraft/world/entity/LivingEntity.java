/* Stand-in for Minecraft 1.21.1's LivingEntity (stubs/): health through attributes, effects, hands and equipment
   (worn armour adds its defence and toughness), hurt() running NeoForge's damage sequence (incoming, the armour
   step, pre, post, death, drops), and fall damage on landing. */
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes = new AttributeMap();
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    /** What each slot held at the last equipment check. */
    private final Map<EquipmentSlot, ItemStack> worn = new EnumMap<>(EquipmentSlot.class);
    private float health;
    protected boolean dead;
    protected boolean jumping;
    public int hurtTime;
    public int deathTime;
    public int invulnerableTime;
    public boolean hurtMarked;
    protected float lastHurt;
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;
    private Pose forcedPose;
    private ItemStack useItem = ItemStack.EMPTY;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private int useItemRemaining;
    private LivingEntity lastHurtByMob;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = getMaxHealth();
    }

    /**
     * Defines nothing here, because health is a plain field in this stub; the game keeps health in
     * synched entity data so that clients see it.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    // --- attributes and health -----------------------------------------------------------------
    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }
    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }
    public int getArmorValue() { return (int) Math.floor(getAttributeValue(Attributes.ARMOR)); }

    public float getHealth() { return health; }
    public void setHealth(float h) { this.health = Math.max(0f, Math.min(h, getMaxHealth())); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public void heal(float amount) { if (getHealth() > 0) setHealth(getHealth() + amount); }
    public boolean isDeadOrDying() { return getHealth() <= 0f; }
    @Override public boolean isAlive() { return !isRemoved() && getHealth() > 0f; }

    // --- effects -----------------------------------------------------------------------------
    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }
    public java.util.Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect); }
    /** Adds the effect, or replaces a weaker one (lower amplifier, or same amplifier and shorter). */
    public boolean addEffect(MobEffectInstance e) {
        // There is no applicability check and no effect event here, and a stronger effect simply
        // replaces the old instance; the game merges the new instance into the current one and can
        // keep the weaker one hidden underneath.
        MobEffectInstance cur = activeEffects.get(e.getEffect());
        if (cur != null) {
            boolean stronger = e.getAmplifier() > cur.getAmplifier();
            boolean longer = e.getAmplifier() == cur.getAmplifier()
                    && (e.isInfiniteDuration() ? !cur.isInfiniteDuration() : !cur.isInfiniteDuration() && e.getDuration() > cur.getDuration());
            if (!stronger && !longer) return false;
        }
        activeEffects.put(e.getEffect(), e);
        return true;
    }
    public boolean removeEffect(Holder<MobEffect> effect) { return activeEffects.remove(effect) != null; }

    protected void tickEffects() {
        Iterator<MobEffectInstance> it = activeEffects.values().iterator();
        while (it.hasNext()) {
            MobEffectInstance e = it.next();
            MobEffect kind = e.getEffect().value();
            boolean keep = !kind.shouldApplyEffectTickThisTick(e.getDuration(), e.getAmplifier())
                    || kind.applyEffectTick(this, e.getAmplifier());
            if (!keep || !e.tick()) it.remove();
        }
    }

    // --- hands and equipment -----------------------------------------------------------------
    /** Host side: a client copy also takes its twin's health, head and body turn and the items it shows. */
    @Override
    public void copyFrom(Entity from) {
        super.copyFrom(from);
        if (!(from instanceof LivingEntity l)) return;
        health = l.health;
        yHeadRot = l.yHeadRot;
        yBodyRot = l.yBodyRot;
        for (EquipmentSlot s : EquipmentSlot.values()) {
            if (!ItemStack.matches(getItemBySlot(s), l.getItemBySlot(s))) setItemSlot(s, l.getItemBySlot(s).copy());
        }
    }

    /** As the game's equipment check each tick: a changed slot takes the old item's attribute modifiers off and puts
     *  the new one's on; an armour piece worn in its own slot gives armour and toughness. */
    private void detectEquipmentUpdates() {
        // Only an armour item's defence and toughness are applied here; the game applies every
        // attribute modifier an item carries, and NeoForge posts an equipment change event.
        for (EquipmentSlot s : EquipmentSlot.values()) {
            ItemStack now = getItemBySlot(s);
            if (ItemStack.matches(worn.getOrDefault(s, ItemStack.EMPTY), now)) continue;
            worn.put(s, now.copy());
            net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.withDefaultNamespace(
                    "armor." + s.name().toLowerCase(java.util.Locale.ROOT));
            getAttribute(Attributes.ARMOR).removeModifier(id);
            getAttribute(Attributes.ARMOR_TOUGHNESS).removeModifier(id);
            if (now.getItem() instanceof net.minecraft.world.item.ArmorItem a && a.getEquipmentSlot() == s) {
                getAttribute(Attributes.ARMOR).addTransientModifier(new AttributeModifier(id, a.getDefense(), AttributeModifier.Operation.ADD_VALUE));
                getAttribute(Attributes.ARMOR_TOUGHNESS).addTransientModifier(
                        new AttributeModifier(id, a.getToughness(), AttributeModifier.Operation.ADD_VALUE));
            }
        }
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem();
    }
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public void startUsingItem(InteractionHand hand) {
        ItemStack s = getItemInHand(hand);
        if (s.isEmpty() || isUsingItem()) return;
        int duration = s.getItem().getUseDuration(s, this);
        // A duration changed by a listener is ignored here, because the stub keeps its own value;
        // NeoForge uses the duration the Start event ends with.
        var start = new net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Start(this, s, duration);
        if (NeoForge.EVENT_BUS.post(start).isCanceled()) return;
        useItem = s;
        usedHand = hand;
        useItemRemaining = duration;
    }

    /** The use ran its full duration: the item finishes and its result goes back to the hand. */
    protected void completeUsingItem() {
        if (!isUsingItem()) return;
        // No Finish event is posted here, unlike NeoForge, which lets listeners replace the result
        // stack.
        ItemStack result = useItem.getItem().finishUsingItem(useItem, level(), this);
        InteractionHand hand = usedHand;
        stopUsingItem();
        if (result != getItemInHand(hand)) setItemInHand(hand, result);
    }
    public boolean isUsingItem() { return !useItem.isEmpty(); }
    public ItemStack getUseItem() { return useItem; }
    public InteractionHand getUsedItemHand() { return usedHand; }
    public int getUseItemRemainingTicks() { return useItemRemaining; }
    public void stopUsingItem() { useItem = ItemStack.EMPTY; useItemRemaining = 0; }

    /** Leaving a vehicle puts the rider where the vehicle says (getDismountLocationForPassenger). */
    @Override
    public void stopRiding() {
        Entity v = getVehicle();
        super.stopRiding();
        if (v != null && v != getVehicle()) {
            Vec3 at = v.getDismountLocationForPassenger(this);
            if (at != null) moveTo(at.x, at.y, at.z, getYRot(), getXRot());
        }
    }

    public void setJumping(boolean v) { jumping = v; }
    public void setForcedPose(Pose pose) { forcedPose = pose; updatePose(); }

    /** The forced pose when set, crouching while sneaking, else standing (dying once dead). */
    protected void updatePose() {
        Pose want = isDeadOrDying() ? Pose.DYING : forcedPose != null ? forcedPose : isShiftKeyDown() && !isPassenger() ? Pose.CROUCHING : Pose.STANDING;
        if (getPose() != want) setPose(want);
    }
    public net.minecraft.world.phys.AABB getLocalBoundsForPose(Pose pose) { return getDimensions(pose).makeBoundingBox(0, 0, 0); }

    /** A ray from eye to eye that no set block stops. */
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        Vec3 from = new Vec3(getX(), getEyeY(), getZ());
        Vec3 to = new Vec3(other.getX(), other.getEyeY(), other.getZ());
        if (to.distanceTo(from) > 128) return false;
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    // --- damage ------------------------------------------------------------------------------
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level().isClientSide || isDeadOrDying()) return false;
        DamageContainer container = new DamageContainer(source, amount);
        if (NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, container)).isCanceled()) return false;
        float dmg = container.getNewDamage();
        if (dmg <= 0f) return false;
        // There is no BYPASSES_COOLDOWN exemption here; the game lets damage with that tag skip
        // the invulnerability window.
        if (invulnerableTime > 10) {
            if (dmg <= lastHurt) return false;
            float extra = dmg - lastHurt;
            lastHurt = dmg;
            container.setNewDamage(extra);
        } else {
            lastHurt = dmg;
            invulnerableTime = 20;
            hurtTime = 10;
        }
        if (source.getEntity() instanceof LivingEntity le) lastHurtByMob = le;
        actuallyHurt(source, container);
        if (isDeadOrDying()) die(source);
        return true;
    }

    protected void actuallyHurt(DamageSource source, DamageContainer container) {
        // Only armour reduces damage in this stub; the game also applies the Resistance effect,
        // protection enchantments and absorption hearts.
        if (!source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_ARMOR)) {
            // the game's armour step: effective armour (a fifth of it at least, 20 at most) takes 4 % a point
            float dmg = container.getNewDamage(), armor = getArmorValue();
            float toughness = (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS);
            float effective = Math.clamp(armor - dmg / (2.0f + toughness / 4.0f), armor * 0.2f, 20.0f);
            container.setNewDamage(dmg * (1.0f - effective / 25.0f));
        }
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, container));
        float dmg = container.getNewDamage();
        if (dmg > 0f) setHealth(getHealth() - dmg);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, container));
    }

    /** Landing: the fall beyond 3 blocks, times the multiplier, hurts as fall damage (rounded up). */
    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        // This stub uses a fixed 3-block allowance, with no fall attributes and no fall event; the
        // game reads the safe fall distance and fall damage multiplier attributes, and NeoForge
        // posts a fall event first.
        int dmg = (int) Math.ceil((distance - 3.0f) * multiplier);
        return dmg > 0 && hurt(source, dmg);
    }

    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        dead = true;
        setPose(Pose.DYING);
        List<ItemEntity> drops = new ArrayList<>();
        collectDrops(source, drops);
        // Here recentlyHit is true after a hit from any living attacker, whereas NeoForge passes
        // whether a player hit the entity recently.
        if (!NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, lastHurtByMob != null)).isCanceled())
            for (ItemEntity e : drops) level().addFreshEntity(e);
    }

    /** Gathers what this death drops as item entities (equipment here; the player adds its inventory). */
    protected void collectDrops(DamageSource source, List<ItemEntity> drops) {
        // In this stub every living entity drops all of its equipment, with no loot table or
        // experience; the base living entity in the game drops no equipment.
        for (EquipmentSlot s : EquipmentSlot.values()) {
            ItemStack st = getItemBySlot(s);
            if (st.isEmpty()) continue;
            setItemSlot(s, ItemStack.EMPTY);
            drops.add(new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), st));
        }
    }

    // --- ticking -----------------------------------------------------------------------------
    @Override
    public void baseTick() {
        super.baseTick();
        yBodyRotO = yBodyRot; yHeadRotO = yHeadRot;
        if (hurtTime > 0) hurtTime--;
        if (invulnerableTime > 0) invulnerableTime--;
        if (isDeadOrDying() && ++deathTime >= 20 && !isRemoved() && !(this instanceof net.minecraft.world.entity.player.Player))
            remove(RemovalReason.KILLED);
        detectEquipmentUpdates();
        tickEffects();
        updatePose();
        if (isUsingItem() && useItemRemaining > 0 && --useItemRemaining == 0) completeUsingItem();
    }

    // --- save and load -----------------------------------------------------------------------
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Effects, attributes and absorption are not saved here, unlike the game.
        tag.putFloat("Health", health);
        tag.putShort("HurtTime", (short) hurtTime);
        tag.putShort("DeathTime", (short) deathTime);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // The value goes straight into the field without clamping, whereas the game loads it
        // through setHealth.
        if (tag.contains("Health")) health = tag.getFloat("Health");
        hurtTime = tag.getShort("HurtTime");
        deathTime = tag.getShort("DeathTime");
    }
}
