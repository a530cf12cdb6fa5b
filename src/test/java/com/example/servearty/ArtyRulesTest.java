/*
 * Checks the howitzer's rules: unloading, the spotter mark and its refusals, what each shell kind
 * does on impact, and the admin settings that scale the gun. boot registers a Blast listener that
 * appends every blast set off by an ArtyShellEntity near this site to HEARD. The tests then count
 * and inspect explosions in the order they happened. Helpers lay redstone pads and planks, logging
 * their bounds in PADS, and add a second player as a target. fly spawns shells the way the gun
 * does and ticks until they end. reset undoes every admin setting touched here, removes the target
 * player and clears the pads, HEARD and the gun area.
 */
package com.example.servearty;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.example.Scene;
import com.example.serveadmin.AdminSettings;
import com.example.servearms.proj.Blast;
import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import standin.Host;

/** Howitzer rules: unloading, the spotter mark from the screen and its refusals, shell kinds, admin tuning. */
class ArtyRulesTest {
    /**
     * This site is 1000 blocks east of ArtyAmmoRadarTest's. The gun area, the pads and all shell
     * targets lie within a few hundred blocks of X.
     */
    static final int X = 76000, Z = 200;
    static final BlockPos G = new BlockPos(X, 64, Z);
    /** Blasts set off by shells in this area: {radius, damage, x, y, z}. */
    static final List<double[]> HEARD = new ArrayList<>();
    /**
     * Each entry is a pair of corners for Acdu.clear. pad stores its top corner raised by 3, and
     * stand stores a single plank as both corners.
     */
    static final List<BlockPos[]> PADS = new ArrayList<>();
    /**
     * At most one extra player exists at a time, and reset removes it from the player list and
     * discards it.
     */
    static ServerPlayer target;

    @BeforeAll
    static void boot() {
        Host.boot();
        Blast.listen((lv, at, r, dmg, src) -> {
            // Only shell blasts within 2500 blocks of X on the x axis are kept. The stored array
            // is radius, damage, then the blast position.
            if (src instanceof ArtyShellEntity && Math.abs(at.x - X) < 2500) HEARD.add(new double[] {r, dmg, at.x, at.y, at.z});
        });
    }

    @AfterEach
    void reset() {
        Minecraft.getInstance().setScreen(null);
        Host.player().getInventory().clearContent();
        Host.player().messages.clear();
        // Every admin key that a test here changes is reset, so a failed assert cannot leave a
        // scaled gun for the next test.
        for (String k : new String[] {"arty.reloadMul", "arty.rangeMul", "arty.dmgMul", "arty.maxShells", "arty.spread"})
            AdminSettings.reset(k);
        // The gun is broken before dropped items are swept, so its own drop is swept too.
        if (Acdu.level().getBlockEntity(G) instanceof ArtyBE) Host.breakBlock(G, Direction.UP);
        for (ItemEntity e : Acdu.near(ItemEntity.class, G, 40)) e.discard();
        for (ArtyShellEntity e : Acdu.near(ArtyShellEntity.class, G, 2500)) e.discard();
        if (target != null) {
            Host.server().getPlayerList().remove(target);
            target.discard();
            target = null;
        }
        Acdu.clear(new BlockPos(X - 6, 63, Z - 6), new BlockPos(X + 6, 66, Z + 6));
        // This clears every pad and plank laid in the test, then empties the list so the next test
        // starts with none.
        for (BlockPos[] p : PADS) Acdu.clear(p[0], p[1]);
        PADS.clear();
        HEARD.clear();
        Host.player().moveTo(0.5, 64, 0.5, 0f, 0f);
    }

    static ArtyBE gun() {
        return (ArtyBE) Acdu.level().getBlockEntity(G);
    }

    /** A blast-proof redstone pad at y = 63 around (x, z). */
    static void pad(int x, int z, int r) {
        // A radius r gives a square of 2r + 1 blocks a side, for example 5×5 for r = 2, all at y
        // 63.
        BlockPos a = new BlockPos(x - r, 63, z - r), b = new BlockPos(x + r, 63, z + r);
        for (BlockPos p : BlockPos.betweenClosed(a, b)) Acdu.level().setBlock(p, Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        // The stored top corner is raised by 3, so the clear also sweeps y 64 to 66 above the pad.
        PADS.add(new BlockPos[] {a, b.above(3)});
    }

    static void placeGun() {
        Acdu.floor(X, Z, 6);
        Acdu.place(G, "artillery_howitzer");
        Host.player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    /** A second online player with 1000 health standing at (x, z). */
    static ServerPlayer target(double x, double z) {
        // A random UUID keeps each target distinct. The connection is set before placeNewPlayer so
        // the player joins the list as if it were online.
        target = new ServerPlayer(Host.server(), Acdu.level(), new GameProfile(UUID.randomUUID(), "Target"));
        target.connection = new ServerGamePacketListenerImpl(Host.server(), target);
        Host.server().getPlayerList().placeNewPlayer(target);
        // The default maximum health of 20 plus 980 gives 1000. The modifier has to come first
        // because setHealth clamps to the maximum.
        target.getAttribute(Attributes.MAX_HEALTH).addTransientModifier(new AttributeModifier(
                ResourceLocation.fromNamespaceAndPath("servearms", "test_hp"), 980, AttributeModifier.Operation.ADD_VALUE));
        target.setHealth(1000f);
        stand(x, z);
        return target;
    }

    /** The target moved to (x, z), on a plank set there. */
    static void stand(double x, double z) {
        // The plank goes at y 63 under the target's column and is logged in PADS. moveTo to y 64
        // then stands the target on it.
        BlockPos floor = BlockPos.containing(x, 63, z);
        Scene.set(floor, "oak_planks");
        PADS.add(new BlockPos[] {floor, floor});
        target.moveTo(x, 64, z, 0f, 0f);
    }

    /** Spawns a shell as the gun does (owner: the player) and ticks until every shell has ended. */
    static void fly(ShellType t, double x, double y, double z, double vy) {
        // The velocity is vertical only, so the shell drops straight onto the column it starts
        // above.
        assertTrue(ArtyShellEntity.spawn(Acdu.level(), gun(), -1, t, 2, new Vec3(x, y, z), new Vec3(0, vy, 0),
                Host.player().getUUID(), 1f, 1f));
        // Ticks for at most 120 ticks. The assert after the loop fails with the shell kind's id if
        // a shell is still alive.
        for (int i = 0; i < 120 && !Acdu.near(ArtyShellEntity.class, G, 500).isEmpty(); i++) Host.tick(1);
        assertTrue(Acdu.near(ArtyShellEntity.class, G, 500).isEmpty(), t.id);
    }

    /** ARTY-4, ARTY-8 (a, b): unload gives back shell and powder; tab 1 marks the box point, too far is refused;
     *  binoculars aimed at the sky find no target. */
    @Test
    void unloadAndMark() {
        placeGun();
        Host.player().getInventory().add(new ItemStack(Acdu.item("artillery_shell_ap"), 1));
        Host.player().getInventory().add(new ItemStack(Items.GUNPOWDER, 10));
        Host.useItemOn(G, Direction.UP, InteractionHand.MAIN_HAND);
        // The shell button cycles the selected kind. One click goes from HE to AP, so the load
        // below takes AP, which shows as pendShell 1.
        assertTrue(Host.clickButton("Фугасно"));     // shell button: HE -> AP
        assertTrue(ArtyTest.press("Выгрузить"));
        assertEquals("Нечего выгружать.", ArtyTest.shown());
        assertTrue(ArtyTest.press("Загрузить"));
        assertEquals(1, gun().pendShell);
        Host.tick(gun().reloadLeft + 1);
        assertEquals(1, gun().loadedShell);
        assertEquals(0, Acdu.count("artillery_shell_ap"));
        assertEquals(10 - ArtyConfig.POWDER[0], Acdu.count(Items.GUNPOWDER));
        // Unloading a loaded gun hands back both the AP shell and all POWDER[0] powder, so the
        // counts return to 1 and 10.
        assertTrue(ArtyTest.press("Выгрузить"));
        assertEquals("Снаряд и порох выгружены.", ArtyTest.shown());
        assertEquals(-1, gun().loadedShell);
        assertEquals(1, Acdu.count("artillery_shell_ap"));
        assertEquals(10, Acdu.count(Items.GUNPOWDER));

        ArtyTest.tab(1);
        // On tab 1, boxes 0, 1 and 2 take x, y and z.
        Acdu.box(0).setValue(Integer.toString(X + 300));
        Acdu.box(1).setValue("64");
        Acdu.box(2).setValue(Integer.toString(Z + 40));
        assertTrue(ArtyTest.press("Отметить цель наведения"));
        assertTrue(ArtyTest.shown().startsWith("Цель корректировщика отмечена"), ArtyTest.shown());
        assertTrue(gun().obs);
        assertEquals(X + 300, gun().ox);
        assertEquals(Z + 40, gun().oz);
        // The mark about 302 blocks away (√(300² + 40²)) was accepted, but this one 2200 east is
        // refused, and the stored mark stays at X + 300.
        Acdu.box(0).setValue(Integer.toString(X + 2200));
        assertTrue(ArtyTest.press("Отметить цель наведения"));
        assertEquals("Слишком далеко для корректировки.", ArtyTest.shown());
        assertEquals(X + 300, gun().ox);

        Minecraft.getInstance().setScreen(null);
        Host.tick(21); // earlier marks leave the binoculars cooling down
        Acdu.hold("artillery_binoculars", 1);
        // Pitch -90 looks straight up, so no block lies within the binoculars' reach.
        Host.player().moveTo(X + 2.5, 64, Z + 0.5, 0f, -90f);
        Host.player().messages.clear();
        Host.useItem(InteractionHand.MAIN_HAND);
        assertTrue(Acdu.said(Host.player(), "Цель не найдена (до 500 м)."), () -> Host.player().messages.toString());
    }

    /** ARTY-6: AP hits a player directly (60) or bores into the block, a cluster splits into six bomblets,
     *  incendiary sets a fire zone, smoke clears glowing and illumination gives it (neither explodes), and a
     *  shell falling below the floor fizzles with a notice to its owner. */
    @Test
    void shellKinds() {
        placeGun();
        Host.player().messages.clear();
        ServerPlayer t = target(X + 40.5, Z + 0.5);
        pad(X + 40, Z, 2);
        // The AP shell drops at -2 per tick from y 75 onto the target's column. The first blast,
        // with radius 3 and damage 14, is its direct hit.
        fly(ShellType.AP, X + 40.5, 75, Z + 0.5, -2);
        // With 1000 health, losing the 60-point direct hit leaves at most 940.
        assertTrue(t.getHealth() <= 1000 - 60, "health " + t.getHealth());
        assertArrayEquals(new double[] {3, 14}, Arrays.copyOf(HEARD.get(0), 2), 1e-4);

        pad(X + 60, Z, 1);
        fly(ShellType.AP, X + 60.5, 75, Z + 0.5, -2);
        assertEquals(2, HEARD.size());
        // With no player in the way, the AP shell goes off below y 63.6, inside the pad whose top
        // face is at 64.
        assertTrue(HEARD.get(1)[3] < 63.6, "AP core at y " + HEARD.get(1)[3]); // bored below the pad's top (64)

        // A 29×29 pad, r = 14, is wide enough to catch the bomblets as they spread.
        pad(X + 100, Z, 14);
        assertTrue(ArtyShellEntity.spawn(Acdu.level(), gun(), -1, ShellType.CLUSTER, 2, new Vec3(X + 100.5, 100, Z + 0.5),
                new Vec3(0, -3, 0), Host.player().getUUID(), 1f, 1f));
        Host.tick(1);
        List<ArtyShellEntity> bombs = Acdu.near(ArtyShellEntity.class, G, 500);
        // One tick after spawning, the cluster is gone, and exactly six BOMBLET shells remain.
        assertEquals(6, bombs.size());
        assertTrue(bombs.stream().allMatch(b -> b.shellType() == ShellType.BOMBLET));
        for (int i = 0; i < 80 && !Acdu.near(ArtyShellEntity.class, G, 500).isEmpty(); i++) Host.tick(1);
        Host.tick(5);
        // Eight blasts: the two AP impacts and one of radius 3.2 for each of the six bomblets.
        assertEquals(8, HEARD.size());
        for (double[] h : HEARD.subList(2, 8)) assertEquals(3.2, h[0], 1e-4);

        pad(X + 140, Z, 2);
        stand(X + 143.5, Z + 0.5);
        assertEquals(0, t.getRemainingFireTicks());
        // The incendiary blast is the ninth entry, index 8, with radius 5. Its fire zone reaches
        // the target standing 3 blocks away within 11 ticks.
        fly(ShellType.INCENDIARY, X + 140.5, 75, Z + 0.5, -2);
        assertEquals(5.0, HEARD.get(8)[0], 1e-4);
        Host.tick(11);
        assertTrue(t.getRemainingFireTicks() > 80, "fire " + t.getRemainingFireTicks());

        pad(X + 200, Z, 2);
        stand(X + 203.5, Z + 0.5);
        // A 2000-tick glowing effect would outlast the test, so its removal can only come from the
        // smoke.
        t.addEffect(new MobEffectInstance(MobEffects.GLOWING, 2000, 0, false, false));
        fly(ShellType.SMOKE, X + 200.5, 75, Z + 0.5, -2);
        Host.tick(21);
        assertFalse(t.hasEffect(MobEffects.GLOWING));

        pad(X + 260, Z, 2);
        // The target stands 15 blocks from the flare and still gets glowing.
        stand(X + 275.5, Z + 0.5);
        fly(ShellType.ILLUM, X + 260.5, 75, Z + 0.5, -2);
        Host.tick(21);
        assertTrue(t.hasEffect(MobEffects.GLOWING));
        assertEquals(9, HEARD.size()); // smoke and flare set off no blast
        // The flare leaves the pad block under its impact column as it was.
        assertEquals(Blocks.REDSTONE_BLOCK, Acdu.level().getBlockState(new BlockPos(X + 260, 63, Z)).getBlock());

        assertFalse(Acdu.said(Host.player(), "Снаряд упал"));
        // X + 320 has no pad or floor. The HE shell falls past y 63 and fizzles with a notice to
        // its owner, and HEARD stays at 9.
        fly(ShellType.HE, X + 320.5, 70, Z + 0.5, -3); // nothing below this column
        assertTrue(Acdu.said(Host.player(), "Снаряд упал вне загруженной области"));
        assertEquals(9, HEARD.size());
    }

    static void act(int op, int a, int b, double x, double y, double z) {
        ArtyTest.sleep();
        PacketDistributor.sendToServer(new ArtyNet.AAct(G, op, a, b, x, y, z));
        Host.pump();
    }

    /** ARTY-13: arty.reloadMul scales the reload, arty.rangeMul refuses a manual shot beyond it, arty.maxShells
     *  caps shells in flight, arty.dmgMul scales the shell's blast damage. */
    @Test
    void adminTuning() {
        placeGun();
        Host.player().getInventory().add(new ItemStack(Acdu.item("artillery_shell_he"), 1));
        Host.player().getInventory().add(new ItemStack(Items.GUNPOWDER, 10));
        Host.useItemOn(G, Direction.UP, InteractionHand.MAIN_HAND);
        // The multiplier is set before loading, so the reload starts already scaled. For example,
        // RELOAD[0] / 4 uses integer division.
        AdminSettings.set("arty.reloadMul", 0.25);
        assertTrue(ArtyTest.press("Загрузить"));
        assertEquals(ArtyConfig.RELOAD[0] / 4, gun().reloadLeft);
        Host.tick(gun().reloadLeft + 1);
        assertEquals(0, gun().loadedShell);

        act(4, 0, 0, 0, 0, 0); // manual aim at the current angles (yaw 0 = +Z, elevation 20°)
        // The manual shot, op 3, is refused by the range limit, and rangeMul is reset before the
        // next check.
        AdminSettings.set("arty.rangeMul", 0.01);
        act(3, 0, 0, 0, 0, 0);
        assertEquals("Дальность ограничена администратором.", ArtyTest.shown());
        AdminSettings.reset("arty.rangeMul");

        AdminSettings.set("arty.maxShells", 1);
        // A motionless shell 300 blocks up already fills the single slot allowed by maxShells 1,
        // so the next shot is refused and the gun stays loaded.
        assertTrue(ArtyShellEntity.spawn(Acdu.level(), gun(), -1, ShellType.HE, 2, new Vec3(X + 0.5, 300, Z + 900.5),
                Vec3.ZERO, Host.player().getUUID(), 1f, 1f));
        act(3, 0, 0, 0, 0, 0);
        assertEquals("Слишком много снарядов в воздухе.", ArtyTest.shown());
        assertEquals(0, gun().loadedShell);
        for (ArtyShellEntity e : Acdu.near(ArtyShellEntity.class, G, 1000)) e.discard();

        // With yaw 0 firing along +Z, the pad is centred at the flat range for the gun's
        // elevation. The int cast truncates it, and radius 25 gives a 51×51 target.
        double gr = ArtyBallistics.flatRangeFor(0, gun().el);
        pad(X, Z + (int) gr, 25);
        AdminSettings.set("arty.spread", 0);
        AdminSettings.set("arty.dmgMul", 2);
        act(3, 0, 0, 0, 0, 0);
        assertTrue(ArtyTest.shown().startsWith("Выстрел!"), ArtyTest.shown());
        for (int i = 0; i < 600 && !Acdu.near(ArtyShellEntity.class, G, 2000).isEmpty(); i++) Host.tick(1);
        assertEquals(1, HEARD.size());
        // The one blast has twice HE's base blastDamage, from dmgMul 2.
        assertEquals(ShellType.HE.blastDamage * 2, HEARD.get(0)[1], 1e-3);
    }
}
