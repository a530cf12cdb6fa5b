/*
 * Exercises the cruise silo console through its screen at one fixed spot. It checks that route
 * rows are set in order, can be re-set and cleared, and fall back to typed entry when no map is
 * available, and that admin overrides for cooldown, missile speed and drone battery take effect.
 * Tests open the console with placeAndOpen, act through row and labelled buttons, then read both
 * the silo block entity and the open screen's fields. The after-each reset restores the three
 * settings and removes the silo, missiles, drones, items and blocks, so each test starts from the
 * same ground.
 */
package com.example.servecruise;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.example.serveadmin.AdminSettings;
import com.example.servearty.Acdu;
import com.example.servedrone.DroneEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import standin.Host;

/** Silo route rows, reset and the map fallback; cruise and drone admin overrides. */
class CruiseRulesTest {
    static final int X = 76000, Z = 600;
    static final BlockPos S = new BlockPos(X, 64, Z);

    @BeforeAll
    static void boot() {
        Host.boot();
    }

    @AfterEach
    void reset() {
        Minecraft.getInstance().setScreen(null);
        Host.player().getInventory().clearContent();
        Host.player().messages.clear();
        for (String k : new String[] {"cruise.cooldown", "cruise.speed", "drone.battery"}) AdminSettings.reset(k);
        // A test may or may not leave a silo standing, so it is broken only when present; breaking
        // can drop items, which the ItemEntity sweep below removes, so this step comes first.
        if (Acdu.level().getBlockEntity(S) instanceof SiloBE) Host.breakBlock(S, Direction.UP);
        // Missiles are searched within 600 blocks because a launched or spawned missile may
        // already be far along a route reaching X+400.
        for (Entity e : Acdu.near(CruiseMissileEntity.class, S, 600)) e.discard();
        for (Entity e : Acdu.near(DroneEntity.class, S, 60)) e.discard();
        for (Entity e : Acdu.near(ItemEntity.class, S, 60)) e.discard();
        Acdu.clear(new BlockPos(X - 4, 63, Z - 4), new BlockPos(X + 4, 66, Z + 4));
        Host.player().moveTo(0.5, 64, 0.5, 0f, 0f);
    }

    static SiloBE silo() {
        return (SiloBE) Acdu.level().getBlockEntity(S);
    }

    /**
     * Both readers pull a field by name from whatever screen is open, so they only work while the
     * silo console is showing.
     */
    static CruiseNet.SState shownState() {
        return (CruiseNet.SState) Acdu.field(Minecraft.getInstance().screen, "st");
    }

    static String shown() {
        return (String) Acdu.field(Minecraft.getInstance().screen, "shown");
    }

    /** Types X/Z into route row i and presses that row's button ("◎" or "✓"). */
    static void row(int i, String button, int x, int z) {
        // Text boxes are indexed two per row, X at 2i and Z at 2i+1.
        Acdu.box(i * 2).setValue(Integer.toString(x));
        Acdu.box(i * 2 + 1).setValue(Integer.toString(z));
        // k counts only buttons that already match the label, because && short-circuits before
        // k++; the (i+1)-th match is taken as row i's button, which relies on the screen adding
        // row buttons in row order.
        int k = 0;
        for (Renderable r : Minecraft.getInstance().screen.renderables)
            if (r instanceof AbstractButton b && b.getMessage().getString().equals(button) && k++ == i) {
                assertTrue(b.active && b.visible);
                b.onPress();
                // Pumping after the press lets the resulting exchange be handled before the caller
                // reads silo or screen state.
                Host.pump();
                return;
            }
        // Reached when fewer than i+1 buttons carry the label, for example a row the screen does
        // not show.
        throw new IllegalStateException("no " + button + " in row " + i);
    }

    /** Also lets the console's packet budget (10 a second, servearms:silo_act) refill. */
    static void placeAndOpen(ItemStack... items) {
        Host.tick(20);
        Acdu.floor(X, Z, 3);
        Acdu.place(S, "cruise_silo");
        // Emptying the hand makes the use open the console rather than act with a held item, as a
        // held silo key links instead.
        Host.player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Items go into the inventory, not the hand; loading takes missiles from there.
        for (ItemStack st : items) Host.player().getInventory().add(st);
        Host.useItemOn(S, Direction.UP, InteractionHand.MAIN_HAND);
    }

    /** CRUISE-4: rows are set in order (a later row first is refused), up to four, a row can be re-set; ◎ without
     *  the map falls back to typed entry; "Сброс маршрута" clears the route. */
    @Test
    void routeRows() {
        placeAndOpen();
        // Row 1 before row 0 is refused, and the silo keeps an empty waypoint array.
        row(1, "✓", X + 100, Z);
        assertEquals("Нет точки T1: задавайте маршрут по порядку.", shown());
        assertEquals(0, silo().wps.length);

        // Four X,Z pairs flattened the way the silo stores wps, so the arrays compare whole.
        int[] pts = {X + 100, Z, X + 100, Z + 100, X + 200, Z + 100, X + 200, Z + 200};
        for (int i = 0; i < 4; i++) {
            row(i, "✓", pts[i * 2], pts[i * 2 + 1]);
            assertEquals("Точка T" + (i + 1) + " задана.", shown());
        }
        assertArrayEquals(pts, silo().wps);
        assertEquals(4, shownState().n());
        // The expected length starts at the silo block's centre (X+0.5, Z+0.5), so the first leg
        // is hypot(99.5, 0.5) ≈ 99.50; the three 100-block legs make 399.50, truncated to 399.
        assertEquals((int) (Math.hypot(99.5, 0.5) + 100 + 100 + 100), shownState().route());
        // Re-setting the last row replaces its pair in place: wps[6] is row 3's X, and the length
        // stays 4 × 2 = 8.
        row(3, "✓", X + 250, Z + 200);
        assertEquals(X + 250, silo().wps[6]);
        assertEquals(8, silo().wps.length);

        // Without a map, ◎ only shows the fallback message, and row 0 keeps X+100.
        row(0, "◎", X + 300, Z);
        assertEquals("Карта недоступна: введите координаты вручную.", shown());
        assertEquals(X + 100, silo().wps[0]);

        assertTrue(Host.clickButton("Сброс маршрута"));
        assertEquals("Маршрут сброшен.", shown());
        assertEquals(0, silo().wps.length);
        assertEquals(0, shownState().n());
        // With nothing left to clear, the reset button is disabled.
        assertFalse(Acdu.active("Сброс маршрута"));
    }

    /** CRUISE-11: cruise.cooldown sets the silo's reload after a launch, cruise.speed caps the missile's speed,
     *  drone.battery is a deployed drone's full charge. */
    @Test
    void adminOverrides() {
        placeAndOpen(new ItemStack(Acdu.item("cruise_missile_light"), 1));
        assertTrue(Host.clickButton("Заряд."));
        row(0, "✓", X + 300, Z);
        assertTrue(Host.clickButton("Люк"));
        AdminSettings.set("cruise.cooldown", 200);
        // Two presses make the launch confirmation; the missile leaves LAUNCH_DELAY ticks later.
        Host.clickButton("ПУСК");
        Host.clickButton("ПУСК");
        Host.tick(SiloBE.LAUNCH_DELAY);
        assertEquals(-1, silo().tier(), shown());
        // Exactly 200 after LAUNCH_DELAY ticks, so the reload starts at the override with no tick
        // taken off yet.
        assertEquals(200, silo().cooldown);

        AdminSettings.set("cruise.speed", 0.5);
        // Spawned directly with tier index 0 and a single waypoint 400 blocks east, far enough
        // that 60 ticks cannot finish the route.
        CruiseMissileEntity m = new CruiseMissileEntity(CruiseReg.MISSILE.get(), Acdu.level());
        m.setPos(X + 0.5, 65, Z + 0.5);
        m.setup(0, Host.player().getUUID(), "", List.of(new int[] {X + 400, Z}));
        Acdu.level().addFreshEntity(m);
        Host.tick(60);
        double moved = m.position().distanceTo(new Vec3(X + 0.5, 65, Z + 0.5));
        // At a capped 0.5 blocks a tick, 60 ticks allow at most 30 blocks, plus 1 for slack; more
        // than 10 shows it did fly.
        assertTrue(moved > 10 && moved <= 0.5 * 60 + 1, "moved " + moved); // the default 1.6 goes over 45

        AdminSettings.set("drone.battery", 7200);
        Minecraft.getInstance().setScreen(null);
        Acdu.hold("recon_drone", 1);
        // Using the top face of the floor block two east of the silo deploys the drone beside it.
        Host.useItemOn(S.offset(2, -1, 0), Direction.UP, InteractionHand.MAIN_HAND);
        List<DroneEntity> d = Acdu.near(DroneEntity.class, S, 10);
        assertEquals(1, d.size());
        assertEquals(7200, d.get(0).battery());
    }
}
