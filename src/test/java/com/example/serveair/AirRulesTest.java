/*
 * Tests the craft's gameplay rules in a running game host: barrel roll, the helicopter's gun
 * sector, lock line of sight, the service pad, explosion damage and crash, packing from the hold
 * screen, closing rider menus, renderers, cockpit cards and the HUD panel key. Crafts are driven
 * through AirTest helpers such as ready, board and hold. Client input goes through Host: pressKey,
 * clickAt, clickButton and sneak. Results are read from synced entity data and from chat lines
 * checked by AirTest.said. Clicks on scaled screens are converted from canvas coordinates the same
 * way the workspace viewport scales them.
 */
package com.example.serveair;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.lwjgl.glfw.GLFW;

import com.example.servearmor.ArmorConfig;
import com.example.servearms.client.workspace.WorkspaceViewport;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import standin.Host;

/** Rules the jobs rest on: roll, gun sector, lock, packing, service pad, damage, menus, cockpit and renderers
 *  (AIR-6..8, 10, 15, 17, 18, 20..22, 25). */
class AirRulesTest {
    /**
     * The same X as AirHooksTest, so both classes work at one spot.
     */
    static final int X = 40800, Y = 64, Z = 0;

    @RegisterExtension
    static final AirTest.Spot SPOT = new AirTest.Spot(X);

    @AfterEach
    void after() {
        // Releases left and shift after every test, in case a test fails between press and release
        // and the held key leaks into the next test.
        Minecraft.getInstance().options.keyLeft.setDown(false);
        InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, false);
    }

    static float roll(AircraftEntity a) {
        // Synced roll angle. The test reads values below -45 as a left roll and above 45 as a
        // right roll.
        return a.getEntityData().get(AircraftEntity.ROLL);
    }

    /** AIR-6: KP_SUBTRACT with only A held rolls left (1), else right (2); no new roll within 78 ticks. */
    @Test
    void barrelRollKeyDirectionAndCooldown() {
        AircraftEntity a = AirTest.ready(X, Y, Z, "usa_fighter");
        // Runs 75 ticks with a fixed input set, moves the craft 250 blocks up, then runs 110 more
        // so it is flying when the key is pressed.
        AirTest.hold(75, 0, 0, 1, 0, 0);
        a.setPos(X + 0.5, Y + 250, Z);
        AirTest.hold(110, 0, 0, 1, 0, 0);
        // Left is held only around the key press, which picks a left roll. It is released before
        // the roll plays out.
        Minecraft.getInstance().options.keyLeft.setDown(true);
        Host.pressKey("key.serveair.barrel");
        Minecraft.getInstance().options.keyLeft.setDown(false);
        AirTest.hold(7, 0, 0, 1, 0, 0);
        assertTrue(roll(a) < -45, "A held: rolls left: " + roll(a));
        AirTest.hold(33, 0, 0, 1, 0, 0); // 40 ticks on: the roll is over, the cooldown is not
        Host.pressKey("key.serveair.barrel");
        float max = 0;
        // A second press inside the cooldown. The roll angle, sampled over ten ticks, must stay
        // under 30 degrees.
        for (int i = 0; i < 10; i++) {
            AirTest.hold(1, 0, 0, 1, 0, 0);
            max = Math.max(max, Math.abs(roll(a)));
        }
        assertTrue(max < 30, "no second roll inside 78 ticks: " + max);
        // Time since the first press becomes 7+33+10+30 = 80 ticks, past the 78-tick cooldown.
        AirTest.hold(30, 0, 0, 1, 0, 0);
        Host.pressKey("key.serveair.barrel");
        AirTest.hold(7, 0, 0, 1, 0, 0);
        assertTrue(roll(a) > 45, "after the cooldown the plain key rolls right: " + roll(a));
    }

    /** AIR-8: a helicopter's cannon and rockets fire only at aim points in the forward sector. */
    @Test
    void helicopterGunsOnlyInForwardSector() {
        ServerPlayer p = Host.player();
        AircraftEntity a = AirTest.ready(X, Y, Z, "ru_attack");
        AirTest.hold(30, 0, 0, 0, 0, 0);
        // Ammo counts before firing. Unchanged counts later mean no shot was fired.
        int rounds = a.cannon(), nar = a.rockets();
        // Turns the player's yaw to 150 with the same six-tick input as the forward case, so only
        // the aim direction differs between the two checks.
        p.setYRot(150f);
        AirTest.hold(6, 0, 0, 0, 3, 0);
        assertEquals(rounds, a.cannon(), "looking back: no cannon");
        assertEquals(nar, a.rockets(), "looking back: no rockets");
        p.setYRot(0f);
        AirTest.hold(6, 0, 0, 0, 3, 0);
        assertTrue(a.cannon() < rounds && a.rockets() < nar, "looking ahead: both fire");
    }

    /** AIR-10: a new target behind a wall is not acquired; once in sight it is. */
    @Test
    void lockNeedsLineOfSightForANewTarget() {
        AircraftEntity a = AirTest.ready(X, Y, Z, "ru_attack");
        // The target is a usa_cargo placed 60 blocks ahead along the attacker's nose, standing on
        // its own floor.
        AircraftEntity t = new AircraftEntity(Reg.AIRCRAFT.get(), AirTest.level());
        t.setCraft(Spec.BY_ID.get("usa_cargo").index());
        Vec3 nose = Vec3.directionFromRotation(0, a.getYRot());
        t.moveTo(a.getX() + nose.x * 60, Y, a.getZ() + nose.z * 60, 0, 0);
        AirTest.floor((int) Math.floor(t.getX()), Y - 1, (int) Math.floor(t.getZ()), 3);
        AirTest.level().addFreshEntity(t);
        List<BlockPos> wall = new ArrayList<>();
        // A 9-wide, 9-high iron ore wall 30 blocks ahead. Side offsets step along (-nose.z,
        // nose.x), which is perpendicular to the nose, so the wall crosses the line to the target.
        for (int side = -4; side <= 4; side++)
            for (int up = 0; up <= 8; up++)
                wall.add(BlockPos.containing(a.getX() + nose.x * 30 - nose.z * side, Y + up, a.getZ() + nose.z * 30 + nose.x * side));
        wall.forEach(b -> AirTest.level().setBlock(b, Blocks.IRON_ORE.defaultBlockState(), 3));
        try {
            AirTest.hold(40, 0, 0, 0, 0, 0);
            // -1 means no locked target after 40 ticks.
            assertEquals(-1, a.lockTarget(), "hidden behind the wall");
        } finally {
            // Clears the wall in finally so the blocks do not stay in the shared level.
            wall.forEach(b -> AirTest.level().setBlock(b, Blocks.AIR.defaultBlockState(), 3));
        }
        AirTest.hold(20, 0, 0, 0, 0, 0);
        // With the wall gone, 20 ticks are enough, and lockTarget returns the target's entity id.
        assertEquals(t.getId(), a.lockTarget());
    }

    /** AIR-17: the pad skips a craft spooled above 0.3 and uses one container slot per craft per pass. */
    @Test
    void servicePadWaitsForSpoolDownAndUsesOneSlot() {
        // The pad is 4 blocks along z. The container block entity sits directly under it.
        BlockPos pad = new BlockPos(X, Y, Z + 4), below = pad.below();
        AirTest.level().setBlock(below, Blocks.IRON_ORE.defaultBlockState(), 3);
        // The container holds 5 iron ingots in slot 0 and 3 gunpowder in slot 1.
        AirServiceTest.Box box = new AirServiceTest.Box(below, AirTest.level().getBlockState(below));
        box.items.setItem(0, new ItemStack(Items.IRON_INGOT, 5));
        box.items.setItem(1, new ItemStack(Items.GUNPOWDER, 3));
        AirTest.level().setBlockEntity(box);
        try {
            AircraftEntity a = AirTest.ready(X, Y, Z, "ru_attack");
            AirTest.hold(30, 0, 0, 0, 0, 0);
            // The pad goes down only after 30 ticks of engine run, so the first pass sees spool
            // above 0.3.
            AirTest.level().setBlock(pad, Reg.PAD.get().defaultBlockState(), 3);
            // HP 100 and 10 cannon rounds leave room for both repair and reload.
            a.getEntityData().set(AircraftEntity.HP, 100f);
            a.getEntityData().set(AircraftEntity.CANNON, 10);
            AirTest.hold(21, 0, 0, 0, 0, 0); // one pass with the engine running
            // Getting out lets the spool fall. The loop waits until it is 0.3 or below.
            Host.sneak();
            while (a.spool > 0.3f) Host.tick(1);
            assertEquals(100f, a.hp(), "not serviced while spool > 0.3");
            Host.tick(20);
            // The next pass repairs 20 HP using one ingot, 5 to 4. The gunpowder stays at 3
            // because only one slot is used per pass.
            assertEquals(120f, a.hp());
            assertEquals(4, box.items.getItem(0).getCount());
            assertEquals(3, box.items.getItem(1).getCount(), "one slot per pass");
        } finally {
            // Removes the pad, then the block entity, then puts planks where the container block
            // was.
            AirTest.level().setBlock(pad, Blocks.AIR.defaultBlockState(), 3);
            AirTest.level().removeBlockEntity(below);
            AirTest.level().setBlock(below, Blocks.OAK_PLANKS.defaultBlockState(), 3);
        }
    }

    /** AIR-18: explosions weigh ×2.4 from a servearms entity and ×1.2 otherwise; hits fail modules; a crash
     *  that touches nothing ends after 200 ticks. */
    @Test
    void explosionWeightingFailuresAndCrashTimeout() {
        ServerPlayer p = Host.player();
        ServerLevel sl = p.serverLevel();
        AircraftEntity a = AirTest.board("usa_fighter", X, Y, Z);
        // A servearms flare as the explosion's direct source gives the 2.4 weight.
        var flare = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.fromNamespaceAndPath("servearms", "flare")).create(sl);
        a.hurt(sl.damageSources().explosion(flare, null), 5);
        // From 200 HP a 5-point blast costs 5 × 2.4 × aircraftBlast. The sourceless blast below
        // costs 5 × 1.2 × aircraftBlast.
        assertEquals(200f - 5 * 2.4f * ArmorConfig.aircraftBlast(), a.hp(), 0.01);
        a.getEntityData().set(AircraftEntity.HP, 200f);
        a.hurt(sl.damageSources().explosion(null, null), 5);
        assertEquals(200f - 5 * 1.2f * ArmorConfig.aircraftBlast(), a.hp(), 0.01);
        // A hit does not always fail a module, so up to 60 hits are tried. HP is reset to 200 each
        // time until DMG becomes non-zero.
        for (int i = 0; i < 60 && a.getEntityData().get(AircraftEntity.DMG) == 0; i++) {
            a.getEntityData().set(AircraftEntity.HP, 200f);
            a.hurt(sl.damageSources().explosion(null, null), 5);
        }
        assertNotEquals(0, (int) a.getEntityData().get(AircraftEntity.DMG));
        assertTrue(AirTest.said(p, "Повреждено: "));
        Host.sneak();
        // After dismounting, the craft is moved 200 up and 60 blocks aside so its fall touches
        // nothing. At 1 HP the next hit starts the crash.
        a.setPos(X + 60.5, Y + 200, Z + 60.5);
        a.getEntityData().set(AircraftEntity.HP, 1f);
        a.hurt(sl.damageSources().explosion(null, null), 5);
        assertTrue(a.crashing());
        // At 195 ticks the craft still exists. By 205 the 200-tick timeout has removed it, and
        // items lie within 20 blocks of its last position.
        Host.tick(195);
        assertFalse(a.isRemoved(), "still falling at " + a.getY());
        Vec3 at = a.position();
        Host.tick(10);
        assertTrue(a.isRemoved());
        assertFalse(sl.getEntitiesOfClass(ItemEntity.class, new AABB(at, at).inflate(20)).isEmpty(), "exploded, ingots dropped");
    }

    /** Clicks the hold screen at a canvas point (the workspace scales its canvas into the window). */
    static void clickCanvas(AirScreen s, double cx, double cy) {
        Minecraft mc = Minecraft.getInstance();
        int pw = mc.getWindow().getGuiScaledWidth(), ph = mc.getWindow().getGuiScaledHeight();
        // Minimum canvas height: the menu height plus 24, but at least 340.
        int minH = Math.max(((AirMenu) Host.player().containerMenu).height + 24, 340);
        WorkspaceViewport v = new WorkspaceViewport(pw, ph, 560, minH, false);
        // If the first viewport's size differs from the screen's, the variant with the last
        // argument true is used instead.
        if (v.width != s.width || v.height != s.height) v = new WorkspaceViewport(pw, ph, 560, minH, true);
        // Canvas to window: add the viewport origin, multiply by the scale, then add the offset.
        Host.clickAt((cx + v.x) * v.scale + v.offsetX, (cy + v.y) * v.scale + v.offsetY, 0);
    }

    static void shiftClickSlot(AirScreen s, int index) {
        Slot slot = Host.player().containerMenu.slots.get(index); // the client menu has the same layout
        // Shift is set through InputConstants so the screen treats the click as a shift-click. It
        // is released straight after.
        InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, true);
        // The +8 aims at the centre of the 16-pixel slot.
        clickCanvas(s, s.getGuiLeft() + slot.x + 8, s.getGuiTop() + slot.y + 8);
        InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, false);
    }

    /** Clicks «Свернуть»; false if it is disabled. */
    static boolean clickPack() {
        Host.tick(1); // the screen's tick enables or disables the button
        return Host.clickButton("Упаковать");
    }

    /** AIR-15: packing through the screen: refused with crew aboard and with a loaded hold; shift-clicks move items. */
    @Test
    void packThroughTheScreen() {
        ServerPlayer p = Host.player();
        Minecraft mc = Minecraft.getInstance();
        AircraftEntity a = AirTest.board("usa_cargo", X, Y, Z);
        Host.pressKey("key.serveair.hold");
        AirScreen s = assertInstanceOf(AirScreen.class, mc.screen);
        assertFalse(clickPack(), "the button is off with crew aboard");
        // The button is disabled with crew aboard, so the button id is sent straight to the menu
        // to check the server refuses too.
        mc.gameMode.handleInventoryButtonClick(p.containerMenu.containerId, AirMenu.BTN_PACK);
        assertTrue(AirTest.said(p, "Сначала высадите экипаж"));
        assertFalse(a.isRemoved());
        Host.sneak();
        Host.tick(2);
        p.setShiftKeyDown(true);
        // After getting out, a shift-interact opens the hold from outside.
        Host.interact(a, InteractionHand.MAIN_HAND);
        p.setShiftKeyDown(false);
        s = assertInstanceOf(AirScreen.class, mc.screen);
        AirMenu menu = (AirMenu) p.containerMenu;
        p.getInventory().setItem(9, new ItemStack(Items.IRON_INGOT));
        // Player inventory slot 9 sits at menu index size-36, taking the last 36 menu slots as the
        // player inventory.
        shiftClickSlot(s, menu.slots.size() - 36); // inventory slot 9
        assertFalse(menu.hold.isEmpty(), "shift-click put the ingot into the hold");
        assertTrue(clickPack());
        assertTrue(AirTest.said(p, "Сначала освободите трюм"));
        // Copies the slot list before looping, then shift-clicks every filled hold slot back to
        // the player.
        for (Slot sl : List.copyOf(menu.slots)) if (sl.container == menu.hold && sl.hasItem()) shiftClickSlot(s, sl.index);
        assertTrue(menu.hold.isEmpty());
        assertTrue(clickPack());
        assertTrue(a.isRemoved());
        // Packing removes the craft and puts its craft item in the player's inventory.
        assertFalse(AirTest.find(p, Reg.CRAFT_ITEMS.get("usa_cargo").get()).isEmpty());
    }

    /** AIR-22: every 5 ticks the server closes a rider's foreign menu but keeps chests and the own hold. */
    @Test
    void riderMenusClosedExceptChestAndOwnHold() {
        ServerPlayer p = Host.player();
        AircraftEntity a = AirTest.board("ru_attack", X, Y, Z);
        p.openMenu(new SimpleMenuProvider((id, inv, pl) -> ChestMenu.threeRows(id, inv, new SimpleContainer(27)), Component.literal("c")));
        // Six ticks cover at least one 5-tick check, and the chest menu survives it.
        Host.tick(6);
        assertInstanceOf(ChestMenu.class, p.containerMenu);
        // Action 5 opens this craft's own hold, which also survives the check.
        a.action(p, 5);
        Host.tick(6);
        assertInstanceOf(AirMenu.class, p.containerMenu);
        AircraftEntity other = new AircraftEntity(Reg.AIRCRAFT.get(), AirTest.level());
        other.setCraft(Spec.BY_ID.get("ru_cargo").index());
        other.moveTo(X + 6.5, Y, Z + 0.5, 0, 0);
        AirTest.level().addFreshEntity(other);
        // A second craft 6 blocks away opens its hold for the rider. The next check closes it and
        // leaves the player inventory menu.
        other.openHold(p);
        assertSame(other, ((AirMenu) p.containerMenu).craft);
        Host.tick(6);
        assertSame(p.inventoryMenu, p.containerMenu, "another craft's hold is closed");
    }

    /** The render types the entity renderer asks for when drawing the client copy of a craft. */
    static List<String> draw(AircraftEntity a) {
        List<String> types = new ArrayList<>();
        // Records each render type's string and returns a consumer that draws nothing.
        MultiBufferSource buf = t -> {
            types.add(t.toString());
            return VertexConsumer.NONE;
        };
        // Renders the client-side entity with the same id, at the origin, with full light
        // 0xF000F0.
        Minecraft.getInstance().getEntityRenderDispatcher().render(Minecraft.getInstance().level.getEntity(a.getId()),
                0, 0, 0, a.getYRot(), 0f, new PoseStack(), buf, 0xF000F0);
        return types;
    }

    /** AIR-21, AIR-25: item-model parts come from the block atlas; a mesh craft uses its mesh texture, with the glass
     *  and without it (plus the cockpit display) for its pilot in first person; NightRender draws a night craft,
     *  opaque parts first, then glass. */
    @Test
    void renderersDrawEveryCraftKind() {
        AircraftEntity a = AirTest.place("ru_attack", X, Y, Z);
        Host.tick(1);
        // An item-model craft asks for exactly one render type, on the block atlas.
        assertEquals(List.of("entity_cutout_no_cull[minecraft:textures/atlas/blocks.png]"), draw(a));
        a.discard();
        a = AirTest.board("usa_cargo", X, Y, Z);
        Host.sneak();
        List<String> outside = draw(a);
        // From outside, every render type uses the craft's mesh texture, and at least one is
        // translucent glass.
        assertTrue(outside.stream().allMatch(t -> t.contains("serveair:textures/mesh/usa_cargo.png")), outside.toString());
        assertTrue(outside.stream().anyMatch(t -> t.startsWith("entity_translucent")), "glass from outside");
        // Interacting boards the craft. In first person the glass is gone and a panel render type
        // is added.
        Host.interact(a, InteractionHand.MAIN_HAND);
        Host.tick(1);
        List<String> inside = draw(a);
        assertTrue(inside.stream().noneMatch(t -> t.startsWith("entity_translucent")), "no glass in first person: " + inside);
        assertTrue(inside.stream().anyMatch(t -> t.contains("serveair_panel")), "cockpit display in first person");
        Host.sneak();
        a.discard();
        a = AirTest.place("night_f35", X, Y, Z);
        Host.tick(1);
        // A night craft draws the cutout pass first, then the translucent pass, both with its own
        // texture.
        assertEquals(List.of("entity_cutout_no_cull[serveair:textures/mesh/night_v4_f35.png]",
                "entity_translucent[serveair:textures/mesh/night_v4_f35.png]"), draw(a));
    }

    /** AIR-7: the СТАБ card toggles the stabiliser only with spool >= 0.3; ДВЕРЬ is refused while the engine runs. */
    @Test
    void stabiliserAndDoorCards() {
        ServerPlayer p = Host.player();
        AircraftEntity a = AirTest.ready(X, Y, Z, "ru_attack");
        Host.pressKey("key.serveair.panel");
        CockpitPanel panel = assertInstanceOf(CockpitPanel.class, Minecraft.getInstance().screen);
        // Right after ready the spool is still below 0.3, so the stabiliser card does nothing and
        // the door card is refused while the engine runs.
        AirClientTest.clickCard(panel, 3, 5, false); // СТАБ
        Host.tick(1);
        assertFalse(a.stab(), "no stabiliser below spool 0.3");
        AirClientTest.clickCard(panel, 0, 5, false); // ДВЕРЬ
        Host.tick(1);
        assertTrue(AirTest.said(p, "Сначала заглушите двигатель."));
        assertFalse(a.door());
        // 30 ticks bring the spool to 0.3 or more, and the same card now turns the stabiliser on.
        AirTest.hold(30, 0, 0, 0, 0, 0);
        AirClientTest.clickCard(panel, 3, 5, false);
        Host.tick(1);
        assertTrue(a.stab());
        assertTrue(AirTest.said(p, "Стабилизация: курс и положение удерживаются"));
    }

    /** AIR-20: in first person the HUD layer draws the 2D cockpit panel (its radar caption); H hides it. */
    @Test
    void hKeyTogglesTheCockpitPanel() {
        AirTest.ready(X, Y, Z, "ru_attack");
        // hud2d is static client state, so it is saved here and restored in finally.
        boolean was = ClientAir.hud2d;
        try {
            ClientAir.hud2d = true;
            // Host.frame renders one frame and returns the texts drawn. The radar caption marks
            // the 2D panel.
            List<String> texts = Host.frame();
            assertTrue(texts.contains("РЛС 300 м"), texts.toString());
            // The hud2d key flips the flag, so the next frame has no caption.
            Host.pressKey("key.serveair.hud2d");
            texts = Host.frame();
            assertFalse(texts.contains("РЛС 300 м"), texts.toString());
        } finally {
            ClientAir.hud2d = was;
        }
    }
}
