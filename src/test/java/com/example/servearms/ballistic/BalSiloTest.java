/*
 * Drives a ballistic-missile silo end to end on a booted test host. Each test builds the site
 * block by block and places the launcher. It then sends panel actions as network packets and
 * advances server ticks, checking the launch state machine, loading, warheads, flight, blast
 * damage, repair and dismantling. All tests share one player, one level and the static HEARD list.
 * The cleanup after each test cancels flights, clears the build box, inventory, chat, screen and
 * view maps, and moves the player back to the origin. The helpers fix the order the code needs:
 * build first, stand within reach before each action, then tick through each timed step.
 */
package com.example.servearms.ballistic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.example.Scene;
import com.example.servearms.ballistic.client.LauncherScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import standin.Host;

/** Silo build, panel, target, load, warheads, launch sequence, flight, salvo, damage, repair, break. */
class BalSiloTest {
    /**
     * The site sits far out on X. The box cleared after each test spans X-4 to X+68, well apart
     * from the sites test, whose box starts at X+204.
     */
    static final int X = 30008, Y = 80, Z = 8;

    /** Damaging blasts heard within 80 blocks of the launch test's target. */
    static final java.util.List<Vec3> HEARD = new java.util.concurrent.CopyOnWriteArrayList<>();

    @BeforeAll
    static void boot() {
        Host.boot();
        // Registered once for the whole class and kept for all tests. The launch test clears the
        // list just before its flight lands.
        com.example.servearms.proj.Blast.listen((lv, at, r, dmg, src) -> {
            // Keeps a blast only if its horizontal distance to (X+400, Z) is under 80. For
            // example, a blast at X+450, Z+30 gives hypot(50, 30) ≈ 58.3 and is kept.
            if (Math.hypot(at.x - (X + 400), at.z - Z) < 80) HEARD.add(at);
        });
    }

    @AfterEach
    void clean() {
        // Flights are cancelled first, so no missile from this test can land during the next one.
        Host.command("/ballistic cancel");
        ServerLevel l = level();
        // Sweeps from 12 below to 1 above the core, 4 blocks around it and 64 further east. Flag 3
        // both updates neighbours and sends the change to clients.
        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(X - 4, Y - 12, Z - 4), new BlockPos(X + 4 + 64, Y + 1, Z + 5))) {
            if (!l.getBlockState(p).isAir()) l.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
        }
        Host.player().getInventory().clearContent();
        Host.player().messages.clear();
        Host.player().setHealth(Host.player().getMaxHealth());
        // Closing the screen and clearing both view maps stops a panel left open in one test from
        // carrying its view into the next.
        Minecraft.getInstance().setScreen(null);
        BNet.VIEW.clear();
        BNet.VIEW_DIM.clear();
        Host.player().moveTo(0.5, 64, 0.5, 0f, 0f);
    }

    static ServerLevel level() {
        return Host.player().serverLevel();
    }

    /** Site set up with /setblock: its support, the four solid blocks beside the lid, a redstone block at the rim and
     *  the operator's floor; then the launcher item is placed. */
    static BlockPos build(int dx) {
        // Each part is set directly: a support plank under the core, a plank three blocks out on
        // each side, and a redstone block at (3, 0, 1), which the refusal test later removes to
        // cut power.
        BlockPos core = new BlockPos(X + dx, Y, Z);
        Scene.set(core.below(), "oak_planks");
        for (Direction d : new Direction[] {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST}) Scene.set(core.relative(d, 3), "oak_planks");
        Scene.set(core.offset(3, 0, 1), "redstone_block");
        // The stone five blocks south is the floor that stand puts the player on.
        Scene.set(core.offset(0, 0, 5), "stone");
        // The player must be beside the site before the launcher item is used on the support
        // block.
        stand(core);
        Host.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BalReg.LAUNCHER_ITEM.get()));
        Host.useItemOn(core.below(), Direction.UP, InteractionHand.MAIN_HAND);
        return core;
    }

    static void stand(BlockPos core) {
        // Puts the player's feet one block above core level, on the centre of that stone floor.
        Host.player().moveTo(core.getX() + 0.5, core.getY() + 1, core.getZ() + 5.5, 0f, 0f);
    }

    static LauncherBE be(BlockPos core) {
        return (LauncherBE) level().getBlockEntity(core);
    }

    /** A panel action, at a player's pace (the anti-cheat bucket refills 5 actions a second of wall time). */
    static void act(BlockPos core, int kind, int x, int z) {
        try {
            // 200 ms is one refill at five actions a second, so back-to-back acts are not dropped.
            Thread.sleep(200);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        // Standing again keeps the player within reach even after a test has moved them away.
        stand(core);
        // kind picks the panel action. In these tests x and z matter only for kind 0, the target.
        PacketDistributor.sendToServer(new BNet.LAct(core, kind, x, z));
        // Six ticks let the server handle the packet and send any reply.
        Host.tick(6);
    }

    static boolean said(String text) {
        // Matches a substring of any message so far. Earlier messages in the same test therefore
        // still count until the cleanup clears the list.
        for (Player.Message m : Host.player().messages) if (m.text().getString().contains(text)) return true;
        return false;
    }

    /** Runs a step and waits for its timed state to end. */
    static void step(BlockPos core, int kind, int ticks) {
        // act already waits 6 ticks, so a step waits ticks + 6 in all, a margin past the step's
        // timer.
        act(core, kind, 0, 0);
        stand(core);
        Host.tick(ticks);
    }

    @Test
    void buildOpenTargetLoadAndLaunch() {
        BlockPos core = build(0);
        LauncherBE be = be(core);
        assertTrue(be.structured());
        assertTrue(SiloStructure.intact(level(), core), "the clicked support block is cleared with the build");
        // A shell part five blocks below, two blocks out, shows the build filled in the
        // underground silo.
        assertTrue(level().getBlockState(core.offset(2, -5, 0)).getBlock() instanceof SiloPartBlock);
        assertEquals(Host.player().getUUID(), be.owner);

        // the panel opens from any shell part
        Host.useItemOn(core.offset(2, 0, 0), Direction.UP, InteractionHand.MAIN_HAND);
        assertInstanceOf(LauncherScreen.class, Minecraft.getInstance().screen);
        Host.tick(2);
        assertEquals(LaunchFsm.State.IDLE, be.fsm.state());

        // A target 400 blocks east is accepted, while 50 is refused in the next test.
        act(core, 0, core.getX() + 400, core.getZ());
        assertEquals(LaunchFsm.State.TARGETED, be.fsm.state());
        assertEquals(core.getX() + 400, be.tx);

        Host.player().getInventory().add(new ItemStack(BalReg.MISSILE_ITEM.get()));
        // Kind 9 loads the missile from the inventory, leaving slot 0 empty.
        act(core, 9, 0, 0);
        assertTrue(be.hasMissile);
        assertTrue(Host.player().getInventory().getItem(0).isEmpty());
        // Two netherite ingots and eight ender pearls pay for one press of kind 10, which moves
        // the warhead from HE to MIRV.
        give("minecraft:netherite_ingot", 2);
        give("minecraft:ender_pearl", 8);
        act(core, 10, 0, 0);
        assertEquals(Warhead.MIRV, be.warhead);

        // Each step is waited out for its own configured duration. Guidance and the final check
        // run as one step.
        LaunchFsm.Timing t = BalConfig.timing();
        step(core, 2, t.hatch());
        assertEquals(LaunchFsm.State.HATCH_OPEN, be.fsm.state());
        assertTrue(level().getBlockState(core).getValue(LauncherBlock.OPEN));
        step(core, 3, t.erect());
        step(core, 4, t.fuel());
        step(core, 5, t.guidance() + t.finalCheck());
        assertEquals(LaunchFsm.State.READY, be.fsm.state());
        assertTrue(said("Ракета готова: подтвердите пуск"));
        step(core, 6, t.countdown());
        assertTrue(said("Пуск!"), "launched");
        // BAL-9: the countdown announces each of its seconds, the first one included
        assertEquals((t.countdown() + 19) / 20, Host.player().messages.stream().filter(m -> m.text() instanceof
                net.minecraft.network.chat.MutableComponent c && "servearms.bal.countdown".equals(c.getKey())).count());
        assertFalse(be.hasMissile);
        // A launch leaves the pad cooling down.
        assertTrue(be.cooldown > 0);
        BalData data = BalData.get(Host.server());
        assertEquals(1, data.flights.size());
        BalData.Fl f = data.active().get(0);
        // BAL-9: the launch spends the target and the warhead, which the flight carries
        assertEquals("MIRV", f.warhead);
        assertEquals(Warhead.HE, be.warhead);
        assertFalse(be.hasTarget);

        stand(core);
        // Cleared just before the flight ends, so only blasts from this impact are counted.
        HEARD.clear();
        // The ten extra ticks are a margin past the flight's total length.
        Host.tick(f.total + 10);
        assertEquals(0, data.flights.size());
        assertTrue(said("Ваша ракета достигла цели"));
        // BAL-11: the separated MIRV strikes with each of its heads around the target
        assertEquals(BalConfig.mirvWarheads(), HEARD.stream().distinct().count(), HEARD.toString());
    }

    /** Opens the panel, lets the pad come online and sets a valid target 400 blocks east. */
    static BlockPos targeted(int dx) {
        BlockPos core = build(dx);
        // Opens the panel by using the core itself, then waits two ticks for the pad to come
        // online.
        Host.useItemOn(core, Direction.UP, InteractionHand.MAIN_HAND);
        Host.tick(2);
        act(core, 0, core.getX() + 400, core.getZ());
        return core;
    }

    static void give(String id, int n) {
        Host.player().getInventory().add(new ItemStack(net.minecraft.core.registries.BuiltInRegistries.ITEM
                .get(net.minecraft.resources.ResourceLocation.parse(id)), n));
    }

    /**
     * Sums only the main inventory list, across all its stacks, so armour and off-hand slots are
     * not counted.
     */
    static int count(net.minecraft.world.item.Item item) {
        int n = 0;
        for (ItemStack st : Host.player().getInventory().items) if (st.is(item)) n += st.getCount();
        return n;
    }

    @Test
    void panelRefusalsWarheadsNukeGrantUnloadAndAbort() {
        BlockPos core = build(0);
        LauncherBE be = be(core);
        Host.useItemOn(core, Direction.UP, InteractionHand.MAIN_HAND);
        Host.tick(2);
        // Fifty blocks is too close: the target is refused and the state stays IDLE.
        act(core, 0, core.getX() + 50, core.getZ());
        assertTrue(said("Недопустимая цель"));
        assertEquals(LaunchFsm.State.IDLE, be.fsm.state());
        act(core, 0, core.getX() + 400, core.getZ());
        assertEquals(LaunchFsm.State.TARGETED, be.fsm.state());
        // Starting the hatch (kind 2) without a missile is refused.
        act(core, 2, 0, 0);
        assertTrue(said("Нет ракеты"));
        act(core, 8, 0, 0);
        assertTrue(said("Установка занята"));
        // an action from farther than 12 blocks is ignored
        Host.player().moveTo(core.getX() + 15.5, core.getY() + 1, core.getZ() + 0.5, 0f, 0f);
        PacketDistributor.sendToServer(new BNet.LAct(core, 1, 0, 0));
        Host.tick(6);
        assertEquals(LaunchFsm.State.TARGETED, be.fsm.state());

        // warheads: materials, payment, nuke vote, grant for "*", refund
        act(core, 10, 0, 0);
        assertTrue(said("Нечем оплатить БЧ"));
        assertEquals(Warhead.HE, be.warhead);
        give("minecraft:netherite_ingot", 2);
        give("minecraft:ender_pearl", 8);
        act(core, 10, 0, 0);
        assertEquals(Warhead.MIRV, be.warhead);
        // Paying took every item given.
        assertTrue(Host.player().getInventory().items.stream().allMatch(ItemStack::isEmpty));
        // The next press would be NUKE, which is not permitted, so the warhead falls back to HE
        // and the MIRV payment is refunded: 2 + 8 = 10 items.
        act(core, 10, 0, 0);
        assertTrue(said("Ядерная БЧ не разрешена"));
        assertEquals(Warhead.HE, be.warhead);
        assertEquals(10, Host.player().getInventory().items.stream().mapToInt(ItemStack::getCount).sum());
        // Grants nuclear warheads to country "*". The command returns 1 on success.
        assertEquals(1, Host.command("/ballistic nuke \"*\" 1"));
        assertTrue(BalNuke.permitted(Host.server(), "*"));
        give("minecraft:nether_star", 2);
        give("minecraft:netherite_block", 2);
        give("minecraft:tnt", 64);
        // Two presses go HE to MIRV, then MIRV to NUKE. The items given cover both costs.
        act(core, 10, 0, 0);
        act(core, 10, 0, 0);
        assertEquals(Warhead.NUKE, be.warhead);
        assertEquals(1, Host.command("/ballistic nuke \"*\" 0"));
        assertFalse(BalNuke.permitted(Host.server(), "*"));
        // Once the grant is revoked, the next press returns to HE.
        act(core, 10, 0, 0);
        assertEquals(Warhead.HE, be.warhead);

        // load, unload, load again, open the hatch, abort
        Host.player().getInventory().clearContent();
        Host.player().getInventory().add(new ItemStack(BalReg.MISSILE_ITEM.get()));
        act(core, 9, 0, 0);
        assertTrue(be.hasMissile);
        act(core, 9, 0, 0);
        assertTrue(said("Нечего зарядить"));
        act(core, 8, 0, 0);
        assertFalse(be.hasMissile);
        assertEquals(1, count(BalReg.MISSILE_ITEM.get()));
        act(core, 9, 0, 0);
        // While the hatch timer runs, state is HATCH. Other steps (kind 3) are refused as busy,
        // and kind 7 aborts back to TARGETED, recording ABORTED.
        act(core, 2, 0, 0);
        assertEquals(LaunchFsm.State.HATCH, be.fsm.state());
        act(core, 3, 0, 0);
        assertTrue(said("Установка занята"));
        act(core, 7, 0, 0);
        assertEquals(LaunchFsm.State.TARGETED, be.fsm.state());
        assertEquals(LaunchFsm.Reason.ABORTED, be.fsm.lastFault());

        // the hardware is re-checked every tick of a step: losing the redstone resets the sequence
        act(core, 2, 0, 0);
        // Removing the redstone block at the rim mid-step cuts the power the sequence checks.
        Scene.set(core.offset(3, 0, 1), "air");
        Host.tick(2);
        assertEquals(LaunchFsm.State.OFFLINE, be.fsm.state());
        assertEquals(LaunchFsm.Reason.NO_POWER, be.fsm.lastFault());
        assertTrue(said("Подготовка сброшена"));
    }

    @Test
    void salvoBlastDamageRepairAndDismantle() {
        BlockPos core = targeted(0);
        LauncherBE be = be(core);
        // The salvo command returns the number of launchers it started: 0 here, since none is
        // READY yet.
        assertEquals(0, Host.command("/bal salvo"));
        assertTrue(said("Нет готовых пусковых"));
        Host.player().getInventory().add(new ItemStack(BalReg.MISSILE_ITEM.get()));
        act(core, 9, 0, 0);
        LaunchFsm.Timing t = BalConfig.timing();
        step(core, 2, t.hatch());
        step(core, 3, t.erect());
        step(core, 4, t.fuel());
        step(core, 5, t.guidance() + t.finalCheck());
        // With one READY launcher, salvo starts its countdown. Kind 7 then aborts it back to
        // TARGETED.
        assertEquals(1, Host.command("/bal salvo"));
        assertEquals(LaunchFsm.State.COUNTDOWN, be.fsm.state());
        act(core, 7, 0, 0);
        assertEquals(LaunchFsm.State.TARGETED, be.fsm.state());

        // a blast 6 blocks away hurts the launcher; an iron ingot repairs 20
        com.example.servearms.proj.Blast.detonate(level(), net.minecraft.world.phys.Vec3.atCenterOf(core).add(6, 2, 0),
                new com.example.servearms.proj.ProjProps(false, 0, 1, false, 10f, 100f, 0f, 1f, null, 1f),
                null, null, new Object(), null);
        float hurt = be.hp;
        // Damaged but not destroyed: hp must lie strictly between 0 and 100.
        assertTrue(hurt < 100 && hurt > 0, "hp " + hurt);
        Host.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(net.minecraft.world.item.Items.IRON_INGOT, 2));
        Host.useItemOn(core, Direction.UP, InteractionHand.MAIN_HAND);
        // One of the two ingots is used, and hp is capped at 100. For example, 90 becomes min(100,
        // 110) = 100.
        assertEquals(Math.min(100, hurt + 20), be.hp, 0.001);
        assertEquals(1, Host.player().getMainHandItem().getCount());

        // breaking one shell part takes the whole silo down and drops the launcher and its missile
        Host.player().getInventory().clearContent();
        // The part broken is three blocks below the core.
        Host.breakBlock(core.offset(2, -3, 0), Direction.EAST);
        assertTrue(level().getBlockState(core).isAir());
        // A part on the far side and lower down is gone too, so the whole structure came down.
        assertTrue(level().getBlockState(core.offset(-2, -6, 1)).isAir());
        java.util.List<net.minecraft.world.entity.item.ItemEntity> drops = level().getEntitiesOfClass(
                net.minecraft.world.entity.item.ItemEntity.class, new net.minecraft.world.phys.AABB(core).inflate(4));
        assertTrue(drops.stream().anyMatch(e -> e.getItem().is(BalReg.LAUNCHER_ITEM.get())), "launcher dropped");
        assertTrue(drops.stream().anyMatch(e -> e.getItem().is(BalReg.MISSILE_ITEM.get())), "missile dropped");
        // Cleanup only clears blocks, so the dropped items are removed here.
        drops.forEach(e -> e.discard());
    }

    @Test
    void adminTestLaunchMapWatchStatusAlertAndCancel() {
        BlockPos core = build(0);
        double tz = -29.5; // the centre of block -30
        java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
        java.io.PrintStream err = System.err;
        // Standard error is captured to read the launch log line and restored in finally, even if
        // start throws.
        System.setErr(new java.io.PrintStream(log, true, java.nio.charset.StandardCharsets.UTF_8));
        BalFlights.Launched r;
        try {
            // An admin-style start: owner is the player, name "Dev", country "*", target 300.5
            // blocks east at z -29.5.
            r = BalFlights.start(level(), core, Host.player().getUUID(), "Dev", "*", core.getX() + 300.5, tz);
        } finally {
            System.setErr(err);
        }
        assertEquals(null, r.error(), "the admin panel's test launch starts a flight");
        // the launch log line and the status name the target block, -30 and not -29
        String logged = log.toString(java.nio.charset.StandardCharsets.UTF_8);
        // Flooring -29.5 gives -30. Truncating toward zero would give -29, so this checks the
        // target block is floored.
        assertTrue(logged.contains("-> (" + (core.getX() + 300) + ", -30)"), logged);
        assertEquals(1, Host.command("/ballistic status"));
        assertTrue(said("цель=(" + (core.getX() + 300) + ", -30)"));
        Host.command("/bal map");
        assertInstanceOf(com.example.servearms.ballistic.client.FlightsScreen.class, Minecraft.getInstance().screen);
        Minecraft.getInstance().setScreen(null);
        // an alert reaches a player near the impact point
        Host.player().moveTo(core.getX() + 300.5, 70, tz, 0f, 0f);
        Host.tick(6);
        assertTrue(said("ПРО наготове: "));
        Vec3 stood = Host.player().position();
        Host.command("/bal watch");
        Host.tick(2);
        assertTrue(said("Камера следит за ракетой"));
        // Watching makes the player invulnerable and moves their body along with the missile, more
        // than 50 blocks away.
        assertTrue(Host.player().isInvulnerable());
        assertTrue(Host.player().position().distanceTo(stood) > 50, "the body follows the missile");
        // Manual intercept is refused with a message telling the player to occupy an air-defence
        // installation.
        Host.command("/bal intercept");
        assertTrue(said("Займите установку ПВО"));
        assertEquals(1, Host.command("/ballistic cancel"));
        assertEquals(0, BalData.get(Host.server()).flights.size());
        // Two ticks after the cancel, the player is back within a block of where watching began
        // and is vulnerable again.
        Host.tick(2);
        assertTrue(Host.player().position().distanceTo(stood) < 1, "back where the camera started");
        assertFalse(Host.player().isInvulnerable());
        Host.command("/bal watch");
        assertTrue(said("Нет ракет в полёте"));
    }

    @Test
    void panelFrameMapPickerAndModelsDraw() {
        BlockPos core = targeted(0);
        Minecraft mc = Minecraft.getInstance();
        assertInstanceOf(LauncherScreen.class, mc.screen);
        // without the map companion the picker leaves the X/Z boxes as they are
        assertTrue(Host.clickButton("На карте…"));
        assertInstanceOf(LauncherScreen.class, mc.screen);

        // A fresh pose stack and buffer source are used for drawing. 0xF000F0 is the packed
        // full-bright light value.
        com.mojang.blaze3d.vertex.PoseStack ps = new com.mojang.blaze3d.vertex.PoseStack();
        var buf = new net.minecraft.client.renderer.MultiBufferSource.BufferSource();
        LauncherBE be = be(core);
        mc.getBlockEntityRenderDispatcher().getRenderer(be).render(be, 0.5f, ps, buf, 0xF000F0, 0);
        BallisticMissileEntity missile = BalReg.MISSILE.get().create(level());
        var rocket = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                .get(net.minecraft.resources.ResourceLocation.parse("serveair:rocket")).create(level());
        // Both the missile entity and the other mod's "serveair:rocket" entity must have a
        // renderer and draw without error.
        for (net.minecraft.world.entity.Entity e : new net.minecraft.world.entity.Entity[] {missile, rocket}) {
            assertTrue(mc.getEntityRenderDispatcher().getRenderer(e) != null);
            mc.getEntityRenderDispatcher().render(e, 0, 0, 0, 0f, 0.5f, ps, buf, 0xF000F0);
        }
        // clear() is true only once the stack is back to its single base pose, so any renderer
        // that left a push unpopped fails here.
        assertTrue(ps.clear(), "every pushed pose is popped");

        // closing the panel ends the player's view of this launcher
        assertEquals(core, BNet.VIEW.get(Host.player().getUUID()));
        mc.setScreen(null);
        // One tick after closing, the server drops the entry.
        Host.tick(1);
        assertFalse(BNet.VIEW.containsKey(Host.player().getUUID()));
    }
}
