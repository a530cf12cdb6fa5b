package com.example.servearmor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.example.serveadmin.AdminSettings;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.network.PacketDistributor;
import standin.Host;

/** Set armor, the armor bench, plates and carriers, shelter blocks, bench recipes and vehicle multipliers. */
class ArmorTest {
    static final int X = A.X;
    static final BlockPos BENCH = new BlockPos(X + 2, 64, 2);
    static final net.minecraft.world.item.Item LEATHER = A.item("minecraft:leather");

    @BeforeAll
    static void boot() {
        Host.boot();
    }

    @AfterEach
    void reset() {
        for (String k : new String[] {"armor.totalCap", "armor.enabled", "ballistics.enabled"}) AdminSettings.reset(k);
        A.air(BENCH);
        Minecraft.getInstance().setScreen(null);
        A.fresh(0.5, 0.5);
    }

    static void wear(ServerPlayer p, String country, int tier) {
        p.setItemSlot(EquipmentSlot.HEAD, A.stack(country + "_t" + tier + "_helmet"));
        p.setItemSlot(EquipmentSlot.CHEST, A.stack(country + "_t" + tier + "_chestplate"));
        p.setItemSlot(EquipmentSlot.LEGS, A.stack(country + "_t" + tier + "_leggings"));
        p.setItemSlot(EquipmentSlot.FEET, A.stack(country + "_t" + tier + "_boots"));
    }

    /** ARMOR-1: set pieces cut explosion, fall and (without ballistics) projectile damage by slot, tier and country, on
     *  top of the game's own armour step, trimmed so that both together stay within the total cap. */
    @Test
    void setArmorReducesDamage() {
        ServerPlayer p = A.fresh(X + 0.5, 0.5);
        var ds = p.damageSources();
        assertEquals(10f, A.hit(p, ds.explosion(null, null), 10f), 1e-3);
        // tier 3 (14 armour points, toughness 6): ru adds 0.30 × 0.6 × 1.10, then the game's armour step
        wear(p, "ru", 3);
        assertEquals(A.afterArmour(10f * (1 - 0.30f * 0.6f * 1.10f), 14, 6f), A.hit(p, ds.explosion(null, null), 10f), 1e-3);
        assertEquals(14, p.getArmorValue());
        p.setHealth(20f);
        wear(p, "usa", 3);
        assertEquals(A.afterArmour(10f * (1 - 0.30f * 0.6f * 0.95f), 14, 6f), A.hit(p, ds.explosion(null, null), 10f), 1e-3);
        // usa bonus against projectiles, when ballistics does not resolve the hit
        AdminSettings.set("ballistics.enabled", 0);
        p.setHealth(20f);
        assertEquals(A.afterArmour(10f * (1 - 0.25f * 0.6f * 1.10f), 14, 6f), A.hit(p, ds.mobProjectile(null, null), 10f), 1e-3);
        // the total cap trims the added share: the game's armour already takes more than 0.2, so none is added
        AdminSettings.set("armor.totalCap", 0.2);
        p.setHealth(20f);
        assertEquals(A.afterArmour(10f, 14, 6f), A.hit(p, ds.explosion(null, null), 10f), 1e-3);
        // a full tier-5 set (22 points, toughness 20) leaves a fifth in the game's step, past the default cap of 0.75
        AdminSettings.reset("armor.totalCap");
        wear(p, "ru", 5);
        p.setHealth(20f);
        assertEquals(2f, A.hit(p, ds.explosion(null, null), 10f), 1e-3);
        // fall: boots carry half, eu +15 %
        p.getInventory().armor.clear();
        p.setItemSlot(EquipmentSlot.FEET, A.stack("eu_t5_boots"));
        p.setHealth(20f);
        assertEquals(10f * (1 - 0.30f * 0.5f * 1.15f), A.fall(p, 13), 1e-3); // lands from 13 blocks: 10 damage
        // other damage is not touched
        p.setHealth(20f);
        assertEquals(10f, A.hit(p, ds.generic(), 10f), 1e-3);
    }

    /** ARMOR-2: the bench screen crafts the selected piece, charging the Sets.cost materials, within 8 blocks only. */
    @Test
    void benchCraftsPiece() {
        ServerPlayer p = A.fresh(X + 2.5, 0.5);
        PacketDistributor.sendToServer(new Net.Craft("ru_t1_helmet"));
        Host.tick(1);
        assertTrue(A.said(p, "Подойдите к столу бронника."));

        A.level().setBlock(BENCH, Reg.BENCH.get().defaultBlockState(), 3);
        Host.useItemOn(BENCH, Direction.UP, InteractionHand.MAIN_HAND);
        assertTrue(Minecraft.getInstance().screen instanceof ArmorScreen);

        PacketDistributor.sendToServer(new Net.Craft("ru_t1_helmet"));
        Host.tick(1);
        assertTrue(A.said(p, "Не хватает материалов."));

        p.getInventory().add(new ItemStack(LEATHER, 7));
        assertTrue(Host.clickButton("Создать"));
        Host.tick(1);
        assertTrue(A.said(p, "Создано: " + A.stack("ru_t1_helmet").getHoverName().getString()), "the message names the piece");
        assertEquals(2, ArmorBench.count(p, LEATHER));
        assertEquals(1, ArmorBench.count(p, A.item("ru_t1_helmet")));

        // the bench counts only within 8 blocks: at 7 the materials are checked, at 9 the bench is out of reach
        p.moveTo(BENCH.getX() + 0.5, 64, BENCH.getZ() + 7.5, 0f, 0f);
        p.messages.clear();
        PacketDistributor.sendToServer(new Net.Craft("ru_t1_helmet"));
        Host.tick(1);
        assertTrue(A.said(p, "Не хватает материалов."));
        p.moveTo(BENCH.getX() + 0.5, 64, BENCH.getZ() + 9.5, 0f, 0f);
        PacketDistributor.sendToServer(new Net.Craft("ru_t1_helmet"));
        Host.tick(1);
        assertTrue(A.said(p, "Подойдите к столу бронника."));
        p.moveTo(BENCH.getX() + 0.5, 64, BENCH.getZ() + 0.5, 0f, 0f);

        // a bench broken after opening refuses the craft
        A.air(BENCH);
        p.messages.clear();
        PacketDistributor.sendToServer(new Net.Craft("ru_t1_helmet"));
        Host.tick(1);
        assertTrue(A.said(p, "Подойдите к столу бронника."));
    }

    static Slot invSlot(ServerPlayer p, int index) {
        for (Slot s : p.inventoryMenu.slots) if (s.container == p.getInventory() && s.getContainerSlot() == index) return s;
        throw new AssertionError("no slot " + index);
    }

    /** ARMOR-3: right-clicking a carrier with a plate inserts it; with an empty cursor takes it out with its wear. */
    @Test
    void plateInsertAndRemove() {
        ServerPlayer p = A.fresh(X + 0.5, 4.5);
        ItemStack carrier = A.stack("carrier_medium");
        p.getInventory().setItem(9, carrier);
        ItemStack plate = A.stack("plate_iii");
        plate.setDamageValue(7);
        p.inventoryMenu.setCarried(plate);
        Slot s = invSlot(p, 9);
        p.inventoryMenu.clicked(s.index, 1, ClickType.PICKUP, p);
        assertTrue(p.inventoryMenu.getCarried().isEmpty());
        assertEquals(3, Plates.level(p.getInventory().getItem(9)));
        assertEquals(7, Plates.damage(p.getInventory().getItem(9)));

        p.inventoryMenu.clicked(s.index, 1, ClickType.PICKUP, p);
        ItemStack back = p.inventoryMenu.getCarried();
        assertEquals(A.item("plate_iii"), back.getItem());
        assertEquals(7, back.getDamageValue());
        assertFalse(Plates.has(p.getInventory().getItem(9)));
        p.inventoryMenu.setCarried(ItemStack.EMPTY);

        PlateItem iii = (PlateItem) A.item("plate_iii"), iv = (PlateItem) A.item("plate_iv");
        assertTrue(iii.isValidRepairItem(back, new ItemStack(Items.IRON_INGOT)));
        assertFalse(iv.isValidRepairItem(A.stack("plate_iv"), new ItemStack(Items.IRON_INGOT)));
        assertTrue(iv.isValidRepairItem(A.stack("plate_iv"), A.stack("servearms:alloy_ingot")));
    }

    /** ARMOR-4: a plate absorbs by level, carrier class and damage kind (an explosion stays one when its author holds a
     *  gun), wears down and breaks; armor.enabled=0 turns it off. */
    @Test
    void plateAbsorbsAndWears() {
        ServerPlayer p = A.fresh(X + 0.5, 6.5);
        var ds = p.damageSources();
        ItemStack carrier = A.stack("carrier_heavy");
        Plates.set(carrier, 3, 0);
        p.setItemSlot(EquipmentSlot.CHEST, carrier);
        // the heavy carrier is a chestplate of 5 points and toughness 2 in the game's armour step after the plate
        assertEquals(A.afterArmour(10f * (1 - 0.55f * 0.5f), 5, 2f), A.hit(p, ds.explosion(null, null), 10f), 1e-3);
        assertEquals(5, Plates.damage(carrier)); // ceil(2.75 * 1.5)
        p.setHealth(20f);
        assertEquals(A.afterArmour(10f * (1 - 0.55f * 0.15f), 5, 2f), A.hit(p, ds.playerAttack(p), 10f), 1e-3);
        assertEquals(7, Plates.damage(carrier));
        p.setHealth(20f);
        assertEquals(10f, A.hit(p, ds.fall(), 10f), 1e-3); // other categories untouched
        // an explosion whose author holds a servearms gun (the shooter's own RPG blast) stays an explosion: x0.5
        p.setItemInHand(InteractionHand.MAIN_HAND, A.stack("servearms:ru_rpg7"));
        assertTrue(com.example.servearms.ArmsMod.isGun(p.getMainHandItem()));
        p.setHealth(20f);
        assertEquals(A.afterArmour(10f * (1 - 0.55f * 0.5f), 5, 2f), A.hit(p, ds.explosion(p, p), 10f), 1e-3);
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        com.example.servearmor.combat.Wounds.clear(p);

        // a plated carrier in the VEST gear slot counts when the chest one is empty
        ItemStack vest = A.stack("carrier_light");
        Plates.set(vest, 2, 0);
        ItemStack emptyCarrier = A.stack("carrier_heavy");
        p.setItemSlot(EquipmentSlot.CHEST, emptyCarrier);
        com.example.servearmor.gear.Gear.set(p, com.example.servearmor.gear.GearSlot.VEST, vest);
        p.setHealth(20f);
        assertEquals(A.afterArmour(10f * (1 - 0.35f * 0.8f * 0.5f), 5, 2f), A.hit(p, ds.explosion(null, null), 10f), 1e-3);
        com.example.servearmor.gear.Gear.set(p, com.example.servearmor.gear.GearSlot.VEST, ItemStack.EMPTY);

        p.setItemSlot(EquipmentSlot.CHEST, carrier);
        Plates.set(carrier, 3, 318);
        p.setHealth(20f);
        A.hit(p, ds.explosion(null, null), 10f);
        assertFalse(Plates.has(carrier));
        assertTrue(A.said(p, "Плита разрушена"));

        Plates.set(carrier, 3, 0);
        AdminSettings.set("armor.enabled", 0);
        p.setHealth(20f);
        assertEquals(A.afterArmour(10f, 5, 2f), A.hit(p, ds.explosion(null, null), 10f), 1e-3);
        assertEquals(0, Plates.damage(carrier));
    }

    /** ARMOR-5: the HUD shows the worn plate's level and condition. */
    @Test
    void plateHud() {
        ItemStack carrier = A.stack("carrier_medium");
        Plates.set(carrier, 3, 80);
        Host.player().setItemSlot(EquipmentSlot.CHEST, carrier);
        try {
            assertTrue(A.shown("III"));
            assertTrue(A.shown("75%"));
            Plates.clear(carrier);
            assertFalse(A.shown("75%"));
        } finally {
            Host.player().setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        }
    }

    /** ARMOR-26: placed sandbags are 10-px solid slabs, camo nets 1 px without collision. */
    @Test
    void shelterBlocks() {
        A.fresh(X + 0.5, 8.5);
        BlockPos floor = new BlockPos(X, 63, 10);
        try {
            A.level().setBlock(floor, Blocks.OAK_PLANKS.defaultBlockState(), 3);
            A.level().setBlock(floor.offset(1, 0, 0), Blocks.OAK_PLANKS.defaultBlockState(), 3);
            Host.player().setItemInHand(InteractionHand.MAIN_HAND, A.stack("sandbag"));
            Host.useItemOn(floor, Direction.UP, InteractionHand.MAIN_HAND);
            Host.player().setItemInHand(InteractionHand.MAIN_HAND, A.stack("camo_net"));
            Host.useItemOn(floor.offset(1, 0, 0), Direction.UP, InteractionHand.MAIN_HAND);
            BlockState bag = A.level().getBlockState(floor.above()), net = A.level().getBlockState(floor.offset(1, 0, 0).above());
            assertEquals(A.item("sandbag"), bag.getBlock().asItem());
            VoxelShape bs = bag.getCollisionShape(A.level(), floor.above());
            assertEquals(10 / 16.0, bs.max(Direction.Axis.Y), 1e-6);
            assertTrue(net.getCollisionShape(A.level(), floor.offset(1, 0, 0).above()).isEmpty());
            assertEquals(1 / 16.0, net.getShape(A.level(), floor.offset(1, 0, 0).above()).max(Direction.Axis.Y), 1e-6);
        } finally {
            for (BlockPos b : new BlockPos[] {floor, floor.offset(1, 0, 0), floor.above(), floor.offset(1, 0, 0).above()}) A.air(b);
        }
    }

    /** ARMOR-27: the servearms bench makes set pieces from the 60 registered recipes, at Sets.cost. */
    @Test
    void piecesOnArmsBench() {
        ServerPlayer p = A.fresh(X + 2.5, 0.5);
        A.level().setBlock(BENCH, BuiltInRegistries.BLOCK.get(ResourceLocation.parse("servearms:gunsmith_bench")).defaultBlockState(), 3);
        Host.useItemOn(BENCH, Direction.UP, InteractionHand.MAIN_HAND);
        Minecraft.getInstance().setScreen(null);
        p.getInventory().add(new ItemStack(LEATHER, 8));
        p.getInventory().add(new ItemStack(Items.IRON_INGOT, 5));
        PacketDistributor.sendToServer(new com.example.servearms.Net.Craft(7, "servearmor:eu_t2_chestplate"));
        Host.tick(1);
        assertEquals(1, ArmorBench.count(p, A.item("eu_t2_chestplate")));
        assertEquals(4, ArmorBench.count(p, LEATHER));
        assertEquals(0, ArmorBench.count(p, Items.IRON_INGOT));
    }

    /** ARMOR-28: serveradar turrets take blasts and bullets scaled by the [vehicles] multipliers. */
    @Test
    void vehicleMultipliers() {
        ServerPlayer p = A.fresh(X + 0.5, 12.5);
        BlockPos pos = new BlockPos(X + 3, 64, 14);
        A.level().setBlock(pos.below(), Blocks.OAK_PLANKS.defaultBlockState(), 3);
        p.setItemInHand(InteractionHand.MAIN_HAND, A.stack("serveradar:aa_gun"));
        Host.useItemOn(pos.below(), Direction.UP, InteractionHand.MAIN_HAND);
        var found = A.level().getEntitiesOfClass(com.example.serveradar.TurretEntity.class, new net.minecraft.world.phys.AABB(pos).inflate(2));
        try {
            assertEquals(1, found.size());
            var t = found.get(0);
            float hp = t.hp();
            t.hurt(p.damageSources().explosion(null, null), 10f);
            assertEquals(hp - 10f * ArmorConfig.turretBlast(), t.hp(), 1e-3);
            t.hurt(p.damageSources().generic(), 10f);
            assertEquals(hp - 10f * (0.85f + 0.40f), t.hp(), 1e-3);
        } finally {
            found.forEach(e -> e.discard());
            A.air(pos.below());
        }
    }
}
