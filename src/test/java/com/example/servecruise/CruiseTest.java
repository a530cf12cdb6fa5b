/*
 * Walks a cruise silo through its life at the shared X: placement with its SiloData record,
 * loading and unloading, a typed route, the hatch and the two-press launch, the cooldown, and
 * breaking with drops. Further tests cover refusals at placement and launch, linking silos to a
 * key and opening them from afar, a spawned missile's flight and damage, and missile hover text.
 * Each test uses its own Z row (0, 10, 20, 30) on floor laid by Acdu.floor. The after-each reset
 * clears that whole strip, its entities and the changed settings.
 */
package com.example.servecruise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.example.serveadmin.AdminSettings;
import com.example.servearty.Acdu;
import com.example.servecruise.client.SiloScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import standin.Host;

/** Silo placement, its console (load, route, hatch, launch, key links) and the cruise missile's flight. */
class CruiseTest {
    static final int X = Acdu.X;

    @BeforeAll
    static void boot() {
        Host.boot();
    }

    @AfterEach
    void reset() {
        Minecraft.getInstance().setScreen(null);
        Host.player().getInventory().clearContent();
        Host.player().messages.clear();
        // Tests drop the player to level 0 to check rights, so full permission is restored here.
        Host.player().setPermissionLevel(4);
        AdminSettings.reset("cruise.enabled");
        AdminSettings.reset("cruise.maxSilos");
        // The 600-block radius covers missiles that flew routes of 160 to 300 blocks.
        for (Entity e : Acdu.near(CruiseMissileEntity.class, new BlockPos(X, 64, 0), 600)) e.discard();
        for (Entity e : Acdu.near(ItemEntity.class, new BlockPos(X, 64, 0), 60)) e.discard();
        // The box spans X−4..X+12 and Z −4..40, covering every silo row, including the second silo
        // at X+6.
        Acdu.clear(new BlockPos(X - 4, 63, -4), new BlockPos(X + 12, 66, 40));
        Host.player().moveTo(0.5, 64, 0.5, 0f, 0f);
    }

    static SiloBE silo(BlockPos p) {
        return (SiloBE) Acdu.level().getBlockEntity(p);
    }

    /** CRUISE-1..6: place, open, load, route, hatch, launch; then the cooldown. */
    @Test
    void placeLoadRouteLaunch() {
        BlockPos s = new BlockPos(X, 64, 0);
        Acdu.floor(X, 0, 3);
        Acdu.place(s, "cruise_silo");
        assertInstanceOf(SiloBlock.class, Acdu.level().getBlockState(s).getBlock());
        // Placing adds one record under the player's key; breaking later removes it.
        assertEquals(1, SiloData.get(Host.server()).list(SiloBlock.key(Host.player())).size());

        Host.player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        Host.player().getInventory().add(new ItemStack(Acdu.item("cruise_missile_light"), 2));
        // With an empty hand, using the silo opens the console.
        Host.useItemOn(s, Direction.UP, InteractionHand.MAIN_HAND);
        assertInstanceOf(SiloScreen.class, Minecraft.getInstance().screen);
        // Launch stays disabled until a missile is loaded and a route is set.
        assertFalse(Acdu.active("ПУСК"));

        assertTrue(Host.clickButton("Заряд."));
        assertEquals(0, silo(s).tier());
        // Loading takes one of the two missiles from the inventory; unloading returns it, and tier
        // -1 marks an empty silo.
        assertEquals(1, Acdu.count("cruise_missile_light"));
        assertTrue(Host.clickButton("Выгрузить"));
        assertEquals(-1, silo(s).tier());
        assertEquals(2, Acdu.count("cruise_missile_light"));
        assertTrue(Host.clickButton("Заряд."));

        Acdu.box(0).setValue(Integer.toString(X + 300));
        Acdu.box(1).setValue("0");
        assertTrue(Host.clickButton("✓"));
        // A loaded missile and one waypoint enable the launch button; the hatch is not checked
        // until launch.
        assertTrue(Acdu.active("ПУСК"));

        // closed hatch refuses, open hatch launches after the two-press confirmation
        Host.clickButton("ПУСК");
        Host.clickButton("ПУСК");
        // 25 ticks pass without a launch: the tier still shows the loaded missile.
        Host.tick(25);
        assertEquals(0, silo(s).tier());
        assertTrue(Host.clickButton("Люк"));
        assertTrue(silo(s).hatchOpen());
        Host.clickButton("ПУСК");
        Host.clickButton("ПУСК");
        // pending counts down the launch delay after the second press.
        assertTrue(silo(s).pending > 0);
        Host.tick(25);
        List<CruiseMissileEntity> m = Acdu.near(CruiseMissileEntity.class, s, 40);
        assertEquals(1, m.size());
        assertEquals(0, m.get(0).tierIdx());
        assertEquals(-1, silo(s).tier());
        // The cooldown starts at CruiseConfig.cooldown() when the missile leaves, LAUNCH_DELAY
        // ticks into the 25, then loses the remaining 25 − LAUNCH_DELAY ticks.
        assertEquals(CruiseConfig.cooldown() - 25 + SiloBE.LAUNCH_DELAY, silo(s).cooldown);
        assertTrue(Host.clickButton("Заряд."));
        Host.clickButton("ПУСК");
        Host.clickButton("ПУСК");
        // During the cooldown the two presses start no countdown, even with a missile loaded
        // again.
        assertEquals(0, silo(s).pending);

        // CRUISE-1 break: the silo and its loaded missile drop, the record goes
        Host.player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Breaking with an empty hand drops the silo item and the loaded missile nearby.
        Host.breakBlock(s, Direction.UP);
        List<String> drops = new ArrayList<>();
        for (ItemEntity e : Acdu.near(ItemEntity.class, s, 3)) drops.add(e.getItem().getItem().toString());
        assertTrue(drops.contains("servearms:cruise_silo"), drops.toString());
        assertTrue(drops.contains("servearms:cruise_missile_light"), drops.toString());
        assertEquals(0, SiloData.get(Host.server()).list(SiloBlock.key(Host.player())).size());
    }

    /** Launch conditions and refusals: disabled, short route, covered sky, no rights; placement refusals. */
    @Test
    void refusals() {
        BlockPos s = new BlockPos(X, 64, 10);
        Acdu.floor(X, 10, 3);
        // A block directly above the spot refuses placement and leaves the spot as air.
        Acdu.level().setBlock(s.above(), Blocks.OAK_PLANKS.defaultBlockState(), 3);
        Acdu.place(s, "cruise_silo");
        assertTrue(Acdu.said(Host.player(), "Над шахтой должно быть свободно"));
        assertTrue(Acdu.level().getBlockState(s).isAir());
        Acdu.level().setBlock(s.above(), Blocks.AIR.defaultBlockState(), 3);
        Acdu.place(s, "cruise_silo");
        SiloBE be = silo(s);
        // With a limit of 1 and one silo already standing, the second is refused; the limit is
        // reset right after, so later steps are unaffected.
        AdminSettings.set("cruise.maxSilos", 1);
        Acdu.place(s.offset(3, 0, 0), "cruise_silo");
        AdminSettings.reset("cruise.maxSilos");
        assertTrue(Acdu.said(Host.player(), "Лимит шахт вашей страны: 1."));
        assertTrue(Acdu.level().getBlockState(s.offset(3, 0, 0)).isAir());
        // Fields are written directly to skip the console: tier 1 loaded, hatch open, and one
        // waypoint about 50 blocks east, which the next check expects to be shorter than minRoute.
        be.tier = 1;
        be.hatch = true;
        be.wps = new int[] {X + 50, 10};
        Host.player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Opens the console so launchMsg can read its shown field.
        Host.useItemOn(s, Direction.UP, InteractionHand.MAIN_HAND);
        assertEquals("Пуск невозможен: маршрут короче " + CruiseConfig.minRoute() + " блоков.", launchMsg(s));
        // About 300 blocks clears the minimum, so each following check fails only on its own
        // cause.
        be.wps = new int[] {X + 300, 10};
        AdminSettings.set("cruise.enabled", 0);
        assertTrue(launchMsg(s).contains("отключены"));
        AdminSettings.reset("cruise.enabled");
        // A block three above the silo, not directly on it, is enough for the sky refusal.
        Acdu.level().setBlock(s.above(3), Blocks.OAK_PLANKS.defaultBlockState(), 3);
        assertTrue(launchMsg(s).contains("небо"));
        Acdu.level().setBlock(s.above(3), Blocks.AIR.defaultBlockState(), 3);
        // a route longer than cruise.maxRange is refused at launch
        AdminSettings.set("cruise.maxRange", 250);
        // The roughly 300-block route exceeds the 250 override.
        assertEquals("Пуск невозможен: маршрут длиннее 250 блоков.", launchMsg(s));
        AdminSettings.reset("cruise.maxRange");
        // without rights: view only, ops refused
        be.owner = java.util.UUID.randomUUID();
        Host.player().setPermissionLevel(0);
        Host.useItemOn(s, Direction.UP, InteractionHand.MAIN_HAND);
        assertFalse(Acdu.active("Люк"));
        // Sending the packet directly skips the inactive button; the hatch stays open as set
        // above, so the server did not apply it.
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(new CruiseNet.SAct(s, 3, 0, 0, 0));
        Host.pump();
        assertTrue(be.hatchOpen());
    }

    /**
     * Sends an SAct with code 6 for s, handles the exchange with Host.pump, and returns the open
     * screen's shown text, so the console for s must be open.
     */
    private static String launchMsg(BlockPos s) {
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(new CruiseNet.SAct(s, 6, 0, 0, 0));
        Host.pump();
        return (String) Acdu.field(Minecraft.getInstance().screen, "shown");
    }

    /** CRUISE-8 and CRUISE-7, CRUISE-2 by key: link two silos, open remotely, switch with ◀/▶. */
    @Test
    void keyLinks() {
        // Two silos 6 blocks apart stand on one floor of radius 5 centred between them at X+3.
        BlockPos a = new BlockPos(X, 64, 20), b = new BlockPos(X + 6, 64, 20);
        Acdu.floor(X + 3, 20, 5);
        Acdu.place(a, "cruise_silo");
        Acdu.place(b, "cruise_silo");
        ItemStack key = Acdu.hold("silo_key", 1);
        // With the key held, using a silo links it and reports the count out of 4 instead of
        // opening the console.
        Host.useItemOn(a, Direction.UP, InteractionHand.MAIN_HAND);
        assertTrue(Acdu.said(Host.player(), "Шахта привязана к ключу (1/4)."));
        assertNull(Minecraft.getInstance().screen);
        Host.useItemOn(b, Direction.UP, InteractionHand.MAIN_HAND);
        assertEquals(2, SiloKeyItem.links(Host.player().getMainHandItem()).size());
        List<Component> tip = new ArrayList<>();
        // The tooltip is built from the held stack, which carries the two links.
        key.getItem().appendHoverText(Host.player().getMainHandItem(), null, tip, null);
        assertTrue(tip.get(0).getString().contains("Привязано шахт: 2/4"));

        // From 300 blocks away, using the key opens the first linked silo's console.
        Host.player().moveTo(X + 300.5, 64, 20.5, 0f, 0f);
        Host.useItem(InteractionHand.MAIN_HAND);
        SiloScreen sc = assertInstanceOf(SiloScreen.class, Minecraft.getInstance().screen);
        assertEquals(a, sc.pos());
        // ▶ moves the console to the next linked silo.
        assertTrue(Host.clickButton("▶"));
        assertEquals(b, ((SiloScreen) Minecraft.getInstance().screen).pos());

        // foreign silo: no link
        silo(a).owner = java.util.UUID.randomUUID();
        Host.player().setPermissionLevel(0);
        Host.player().moveTo(X + 2.5, 64, 20.5, 0f, 0f);
        Host.useItemOn(a, Direction.UP, InteractionHand.MAIN_HAND);
        assertTrue(Acdu.said(Host.player(), "Это не шахта вашей страны."));
        assertEquals(2, SiloKeyItem.links(Host.player().getMainHandItem()).size());
    }

    /** CRUISE-9: a missile flies its route and detonates at the target. */
    @Test
    void missileFlies() {
        Acdu.floor(X, 30, 2);
        CruiseMissileEntity m = new CruiseMissileEntity(CruiseReg.MISSILE.get(), Acdu.level());
        m.setPos(X + 0.5, 65, 30.5);
        List<int[]> route = new ArrayList<>();
        route.add(new int[] {X + 160, 30});
        // Tier index 2 with one waypoint 160 blocks east.
        m.setup(2, Host.player().getUUID(), "", route);
        Acdu.level().addFreshEntity(m);
        double x0 = m.getX();
        Host.tick(40);
        assertTrue(m.getX() > x0 + 10, "moved to " + m.getX());
        // The next 400 ticks are expected to carry it to the target, where detonation removes it.
        Host.tick(400);
        assertTrue(m.isRemoved());
        // shot down: a light missile (12 hp) survives 11, not 12 more
        CruiseMissileEntity l = new CruiseMissileEntity(CruiseReg.MISSILE.get(), Acdu.level());
        l.setPos(X + 0.5, 90, 30.5);
        l.setup(0, Host.player().getUUID(), "", route);
        Acdu.level().addFreshEntity(l);
        // hurt returns true for 11 damage while the missile stays alive with 1 hp left.
        assertTrue(l.hurt(Host.player().damageSources().generic(), 11));
        assertTrue(!l.isRemoved());
        // The last point of damage brings it to zero and removes it.
        l.hurt(Host.player().damageSources().generic(), 1);
        assertTrue(l.isRemoved());
    }

    /** CRUISE-10: hover text of a missile. */
    @Test
    void hoverText() {
        List<Component> tip = new ArrayList<>();
        Acdu.item("cruise_missile_heavy").appendHoverText(new ItemStack(Acdu.item("cruise_missile_heavy")), null, tip, null);
        String all = tip.toString();
        // The range line uses CruiseConfig.maxRange(), and the whole tooltip is printed if the
        // check fails.
        assertTrue(tip.stream().anyMatch(c -> c.getString().contains("Дальность до " + CruiseConfig.maxRange())), all);
        assertNotEquals(0, tip.size());
    }
}
