package com.example.servearmor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.example.serveadmin.AdminSettings;
import com.example.servearmor.combat.Wounds;
import com.example.servearmor.gear.Gear;
import com.example.servearmor.gear.GearSlot;
import com.tacz.guns.api.event.common.EntityHurtByGunEvent;
import com.tacz.guns.api.event.common.GunShootEvent;
import com.tacz.guns.api.item.builder.GunItemBuilder;
import com.tacz.guns.entity.EntityKineticBullet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.LogicalSide;
import net.neoforged.neoforge.common.NeoForge;
import standin.Host;

/** Ballistics (generic and tacz), wounds from hits, wound timers and the downed state. */
class WoundTest {
    static final String[] KEYS = {"wound.unarmoredChance", "wound.fractureChance", "wound.bleedChance",
            "wound.heavyChance", "wound.enabled", "wound.pvpOnly", "ballistics.enabled", "wound.downPistol",
            "ballistics.defaultPen"};
    ServerPlayer victim, shooter;

    @BeforeAll
    static void boot() {
        Host.boot();
    }

    @BeforeEach
    void setUp() {
        victim = A.fresh(A.X + 0.5, 20.5);
        shooter = A.other("Gunner", A.X + 4.5, 20.5);
        AdminSettings.set("wound.unarmoredChance", 1);
        AdminSettings.set("wound.fractureChance", 1);
        AdminSettings.set("wound.bleedChance", 1);
        AdminSettings.set("wound.heavyChance", 0);
    }

    @AfterEach
    void tearDown() {
        A.gone(shooter);
        for (String k : KEYS) AdminSettings.reset(k);
        Wounds.clear(Host.player());
        A.fresh(0.5, 0.5);
        Host.tick(1);
    }

    /** A thrown thing (not a tacz bullet) at the given height above the victim's feet. */
    ItemEntity arrowAt(double dy) {
        return new ItemEntity(A.level(), victim.getX(), victim.getY() + dy, victim.getZ(), new ItemStack(Items.IRON_INGOT));
    }

    static final ResourceLocation FRACTURE_SPEED = ResourceLocation.fromNamespaceAndPath("servearmor", "fracture_speed");
    static final ResourceLocation PAIN = ResourceLocation.fromNamespaceAndPath("servearmor", "wound_pain");
    static final ResourceLocation CONCUSSION = ResourceLocation.fromNamespaceAndPath("servearmor", "wound_concussion");

    /** ARMOR-6 + ARMOR-8: a projectile from a player hits the zone by height, scales by armor and wounds (pain -20 %
     *  attack, concussion -15 % speed); a player's explosion causes trauma. */
    @Test
    void projectileHitWounds() {
        var ds = victim.damageSources();
        assertEquals(8f, A.hit(victim, ds.mobProjectile(arrowAt(0.2), shooter), 10f), 1e-3); // legs, limb x0.8
        assertTrue(Wounds.fracture(victim));
        assertTrue(Wounds.bleedLight(victim));
        assertTrue(Wounds.painUntil(victim) > victim.level().getGameTime());
        assertTrue(A.said(victim, "Перелом ноги"));
        assertNotNull(victim.getAttribute(Attributes.MOVEMENT_SPEED).getModifier(FRACTURE_SPEED));
        assertEquals(-0.2, victim.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(PAIN).amount(), 1e-9);

        // armored legs, arrow class 1 against class 5: not penetrated, blunt x0.18, concussion only; then the game's
        // armour step for the leggings (6 points, toughness 5)
        Wounds.clear(victim);
        victim.setHealth(20f);
        ItemStack legs = A.stack("ru_t5_leggings");
        victim.setItemSlot(EquipmentSlot.LEGS, legs);
        assertEquals(A.afterArmour(10f * 0.18f * 0.8f, 6, 5f), A.hit(victim, ds.mobProjectile(arrowAt(0.2), shooter), 10f), 1e-3);
        assertTrue(legs.getDamageValue() > 0);
        assertFalse(Wounds.fracture(victim));
        assertTrue(Wounds.concussionUntil(victim) > victim.level().getGameTime());
        assertEquals(-0.15, victim.getAttribute(Attributes.MOVEMENT_SPEED).getModifier(CONCUSSION).amount(), 1e-9);

        // an explosion set off by a player: trauma on the chest (bleeding, no fracture)
        Wounds.clear(victim);
        victim.getInventory().armor.clear();
        victim.setHealth(20f);
        A.hit(victim, ds.explosion(null, shooter), 4f);
        assertTrue(Wounds.bleedLight(victim));
        assertFalse(Wounds.fracture(victim));

        // no author: pvpOnly keeps it an ordinary hit
        Wounds.clear(victim);
        victim.getInventory().armor.clear();
        victim.setHealth(20f);
        A.hit(victim, ds.mobProjectile(arrowAt(0.2), null), 10f);
        assertFalse(Wounds.any(victim));
        // fall damage never wounds
        A.hit(victim, ds.fall(), 2f);
        assertFalse(Wounds.any(victim));
    }

    /** ARMOR-6: a hit from a servearms gun holder rolls ballistics.defaultPen, any other projectile ballistics.arrowPen. */
    @Test
    void gunAndArrowPenetration() {
        AdminSettings.set("ballistics.defaultPen", 6); // class 6 against class 4 legs: 85 %; arrows (class 1): never
        victim.setItemSlot(EquipmentSlot.LEGS, A.stack("ru_t4_leggings"));
        int[] pens = new int[2];
        for (int gun = 0; gun < 2; gun++) {
            shooter.setItemInHand(InteractionHand.MAIN_HAND, gun == 1 ? A.stack("servearms:ru_rpg7") : ItemStack.EMPTY);
            for (int i = 0; i < 8; i++) {
                victim.setHealth(20f);
                // penetrated: 5 x 0.57 x 0.8 = 2.28; stopped: blunt 5 x 0.18 x 0.8 = 0.72
                if (A.hit(victim, victim.damageSources().mobProjectile(arrowAt(0.2), shooter), 5f) > 1.5f) pens[gun]++;
            }
        }
        assertEquals(0, pens[0]);
        assertTrue(pens[1] > 0);
    }

    /** ARMOR-6: a plated carrier in the VEST slot takes the chest hit although an empty carrier is worn. */
    @Test
    void vestPlateStopsBullets() {
        victim.setItemSlot(EquipmentSlot.CHEST, A.stack("carrier_heavy"));
        ItemStack vest = A.stack("carrier_light");
        Plates.set(vest, 4, 0);
        Gear.set(victim, GearSlot.VEST, vest);
        try {
            for (int i = 0; i < 30 && Plates.damage(Gear.get(victim, GearSlot.VEST)) == 0; i++) {
                victim.setHealth(20f);
                Wounds.clear(victim);
                A.hit(victim, victim.damageSources().mobProjectile(arrowAt(1.15), shooter), 4f);
            }
            assertTrue(Plates.damage(Gear.get(victim, GearSlot.VEST)) > 0);
        } finally {
            Gear.set(victim, GearSlot.VEST, ItemStack.EMPTY);
        }
    }

    DamageSource taczSource(EntityKineticBullet b) {
        return victim.damageSources().source(ResourceKey.create(Registries.DAMAGE_TYPE,
                ResourceLocation.parse("tacz:bullet")), b, shooter);
    }

    /** Posts the gun mod's hit event for a head shot, then deals the event's base amount as the gun mod does. */
    float taczHit(String ammo, float base) {
        Host.tick(2);
        EntityKineticBullet b = new EntityKineticBullet(A.level(), shooter, ResourceLocation.parse(ammo));
        b.setPos(victim.getX(), victim.getY() + 1.7, victim.getZ());
        DamageSource src = taczSource(b);
        var pre = new EntityHurtByGunEvent.Pre(b, victim, shooter, base, true, 2f, src, src, LogicalSide.SERVER);
        NeoForge.EVENT_BUS.post(pre);
        victim.invulnerableTime = 0;
        victim.hurt(src, pre.getBaseAmount());
        return pre.getBaseAmount();
    }

    /** ARMOR-7: a tacz bullet's profile comes from the ammo table, then a caliber guess, then a default; the result wounds. */
    @Test
    void taczBallistics() {
        assertEquals(11f, taczHit("tacz:45acp", 10f), 1e-4);          // table FMJ:2:1.1, bare head
        assertTrue(Wounds.bleedLight(victim));                          // the kept result wounds
        victim.setHealth(20f);
        assertEquals(12f, taczHit("tacz:my_hollow_point", 10f), 1e-4); // guess: HP x1.2
        victim.setHealth(20f);
        assertEquals(10f, taczHit("tacz:mystery", 10f), 1e-4);         // default FMJ x1.0
        victim.setHealth(20f);
        // a class 5 helmet stops a 9 mm (class 2): blunt x0.18
        victim.setItemSlot(EquipmentSlot.HEAD, A.stack("usa_t5_helmet"));
        assertEquals(1.8f, taczHit("tacz:9mm", 10f), 1e-4);
        victim.setHealth(20f);
        AdminSettings.set("ballistics.enabled", 0);
        assertEquals(10f, taczHit("tacz:9mm", 10f), 1e-4);
    }

    /** ARMOR-9: bleeding hurts every 40 ticks, state syncs to the client; wound.enabled=0 clears it; respawn clears it;
     *  a death clone drops it; login rebuilds the modifiers. */
    @Test
    void woundTimersAndLifecycle() {
        A.hit(victim, victim.damageSources().mobProjectile(arrowAt(1.7), shooter), 2f); // head: bleed, no fracture
        assertTrue(Wounds.bleedLight(victim));
        victim.setHealth(20f);
        Host.tick(40); // one bleed tick: it comes when the player's tick count is a multiple of 40
        assertEquals(19.5f, victim.getHealth(), 1e-3);
        assertEquals(1, com.example.servearmor.combat.WoundNet.flags & 1);

        AdminSettings.set("wound.enabled", 0);
        Host.tick(1);
        assertFalse(Wounds.any(victim));
        AdminSettings.reset("wound.enabled");

        A.hit(victim, victim.damageSources().mobProjectile(arrowAt(1.7), shooter), 2f);
        assertTrue(Wounds.any(victim));
        Host.respawn();
        assertFalse(Wounds.any(Host.player()));
        victim = Host.player();

        // a death clone drops the carried wounds; a login rebuilds the modifiers from the stored ones
        net.minecraft.nbt.CompoundTag stored = new net.minecraft.nbt.CompoundTag();
        stored.putBoolean("fr", true);
        ServerPlayer clone = new ServerPlayer(Host.server(), A.level(),
                new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "Clone"));
        clone.getPersistentData().put("tn_wounds", stored.copy());
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.Clone(clone, shooter, true));
        assertFalse(clone.getPersistentData().contains("tn_wounds"));
        shooter.getPersistentData().put("tn_wounds", stored);
        assertNull(shooter.getAttribute(Attributes.MOVEMENT_SPEED).getModifier(FRACTURE_SPEED));
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent(shooter));
        assertNotNull(shooter.getAttribute(Attributes.MOVEMENT_SPEED).getModifier(FRACTURE_SPEED));
    }

    /** ARMOR-10: a lethal combat hit downs the player; downed players cannot act, are held at 1 HP and die at expiry. */
    @Test
    void downedInsteadOfDead() {
        victim.setHealth(3f);
        A.hit(victim, victim.damageSources().mobProjectile(arrowAt(1.2), shooter), 10f);
        assertTrue(Wounds.downed(victim));
        assertEquals(1f, victim.getHealth(), 1e-3);
        assertEquals(Pose.SWIMMING, victim.getPose());
        assertFalse(Wounds.bleedLight(victim) || Wounds.bleedHeavy(victim));

        assertFalse(Host.attack(shooter));
        BlockPos floor = new BlockPos(A.X + 2, 63, 20);
        A.level().setBlock(floor, net.minecraft.world.level.block.Blocks.OAK_PLANKS.defaultBlockState(), 3);
        // no block use (the sandbag is not placed), no item use (the rig is not worn), non-med use stopped, no jump
        victim.setItemInHand(InteractionHand.MAIN_HAND, A.stack("sandbag"));
        Host.useItemOn(floor, Direction.UP, InteractionHand.MAIN_HAND);
        assertTrue(A.level().getBlockState(floor.above()).isAir());
        victim.setItemInHand(InteractionHand.MAIN_HAND, A.stack("rig_light"));
        Host.useItem(InteractionHand.MAIN_HAND);
        assertTrue(Gear.get(victim, GearSlot.RIG).isEmpty());
        victim.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_INGOT));
        victim.startUsingItem(InteractionHand.MAIN_HAND);
        assertTrue(victim.isUsingItem());
        Host.tick(1);
        assertFalse(victim.isUsingItem());
        assertEquals(0.0, victim.getAttributeValue(Attributes.JUMP_STRENGTH), 1e-9);

        ItemStack rifle = GunItemBuilder.create().setId(ResourceLocation.parse("tacz:ak47")).build(A.level().registryAccess());
        ItemStack pistol = GunItemBuilder.create().setId(ResourceLocation.parse("tacz:glock_17")).build(A.level().registryAccess());
        assertTrue(NeoForge.EVENT_BUS.post(new GunShootEvent(victim, rifle, LogicalSide.SERVER)).isCanceled());
        assertFalse(NeoForge.EVENT_BUS.post(new GunShootEvent(victim, pistol, LogicalSide.SERVER)).isCanceled());
        AdminSettings.set("wound.downPistol", 0);
        assertTrue(NeoForge.EVENT_BUS.post(new GunShootEvent(victim, pistol, LogicalSide.SERVER)).isCanceled());

        victim.setHealth(0.5f);
        Host.tick(10);
        assertTrue(victim.getHealth() >= 1f);

        var tag = victim.getPersistentData().getCompound("tn_wounds");
        tag.putLong("du", victim.level().getGameTime());
        victim.getPersistentData().put("tn_wounds", tag);
        Host.tick(1);
        assertTrue(victim.isDeadOrDying());
        assertFalse(Wounds.downed(victim));
        Host.respawn();
        victim = Host.player();
        for (BlockPos b : BlockPos.betweenClosed(new BlockPos(A.X - 2, 62, 18), new BlockPos(A.X + 2, 66, 22))) A.air(b);
    }
}
