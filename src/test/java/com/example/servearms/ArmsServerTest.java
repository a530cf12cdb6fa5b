/*
 * Checks the servearms features end to end against a booted Host world. Each test drives commands,
 * packets, key presses or ticks through Host, then checks registries, chat messages, open screens,
 * entity state or config effects. All tests share the one Host player, with its inventory, screen
 * and position. place() moves that player to a fresh spot at X before each test, and reset()
 * clears it afterwards. Tests that change config files, admin settings, login profiles or spawned
 * entities undo those changes in finally blocks, so a failed assertion doesn't leak into later
 * tests. Time advances by Host.tick in server ticks, except for the intro dwell, which needs real
 * wall-clock sleeps.
 */
package com.example.servearms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.example.ConfigFile;
import com.example.Scene;
import com.example.servearms.lock.LockFsm;
import com.example.servedrone.DroneEntity;
import com.example.servedrone.DroneReg;
import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import standin.Host;

/** Commands, intro, guide, action gate, payloads, registration, MANPADS and missiles of servearms. */
class ArmsServerTest {
    /**
     * Test site coordinates, far from the origin where reset() parks the player and apart from the
     * x 35000 and 37000 sites of the ballistic tests, so entities spawned here stay clear of both.
     */
    static final double X = 20020.5, Y = 64, Z = 0.5;

    @BeforeAll
    static void boot() {
        // Host must be booted before any other Host call; @BeforeAll does it once for the class.
        Host.boot();
    }

    @BeforeEach
    void place() {
        // Puts the player at the test site in a fresh state, so each test starts from the same
        // position and inventory.
        ArmsGunTest.fresh(X, Y, Z);
    }

    @AfterEach
    void reset() {
        // Clears per-player shooting state first, so cooldowns or lock state from one test don't
        // carry into the next; the inventory is then emptied and the screen closed, because
        // several tests assert which screen is open.
        Shooting.resetState(Host.player());
        Host.player().getInventory().clearContent();
        Minecraft.getInstance().setScreen(null);
        Host.player().moveTo(0.5, 64, 0.5, 0f, 0f);
    }

    /**
     * Builds servearms-namespace ids, used for registry lookups, network channel checks and HUD
     * layer keys.
     */
    static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("servearms", path);
    }

    @Test
    void armsListAndGive() {
        // Host.command returns the command's result: 1 when it succeeds, and 0 for an unknown gun
        // id, as the last check shows.
        assertEquals(1, Host.command("/arms list"));
        assertTrue(ArmsGunTest.said(Host.player(), "ru_manpads"));
        assertEquals(1, Host.command("/arms give ru_ak74"));
        assertTrue(ArmsGunTest.said(Host.player(), "Выдано: АК-74М"));
        // A plain give loads a full magazine (30 for ru_ak74) into slot 0; the trailing false on
        // the next give puts an empty ru_svd into slot 1.
        assertEquals(30, GunItem.data(Host.player().getInventory().getItem(0)).ammo());
        assertEquals(1, Host.command("/arms give ru_svd false"));
        assertEquals(0, GunItem.data(Host.player().getInventory().getItem(1)).ammo());
        assertEquals(0, Host.command("/arms give nope"));
    }

    @Test
    void contentIsRegistered() {
        // The second assertTrue argument names the failing id, so a missing registration shows
        // which one it is.
        for (String b : new String[] {"aluminum_ore", "deepslate_aluminum_ore", "country_terminal", "city_terminal",
                "gunsmith_bench", "gear_bench", "factory_bench"})
            assertTrue(BuiltInRegistries.BLOCK.containsKey(id(b)), b);
        for (String i : new String[] {"raw_aluminum", "aluminum_ingot", "alloy_ingot", "ru_manpads", "muzzle_brake",
                "ammo_rocket", "ammo_aa_missile", "gear_bench"})
            assertTrue(BuiltInRegistries.ITEM.containsKey(id(i)), i);
        for (String e : new String[] {"rocket", "missile", "flare"})
            assertTrue(BuiltInRegistries.ENTITY_TYPE.containsKey(id(e)), e);
        assertTrue(Reg.FLARE.get().is(MissileEntity.FLARES));
        // Aircraft types from the other mods must carry the AIR tag that missiles use to pick
        // targets.
        for (String t : new String[] {"serveair:aircraft", "serveair:scout", "servearms:recon_drone", "serveflight:biplane",
                "serveflight:gyrodyne", "serveflight:quadrocopter", "serveflight:airship", "serveflight:cargo_airship",
                "serveflight:warship", "serveflight:bamboo_hopper"})
            assertTrue(BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(t)).is(MissileEntity.AIR), t);
        // Rocket ammo stacks to 8, while ordinary rounds such as 9mm keep the usual 64.
        assertEquals(8, new ItemStack(Reg.ammoItem("rocket")).getMaxStackSize());
        assertEquals(64, new ItemStack(Reg.ammoItem("9mm")).getMaxStackSize());
        // mined ore gives raw aluminium, as its loot table says
        BlockPos ore = BlockPos.containing(X + 2, Y, Z);
        // The ore is placed two blocks from the player so the break is in reach; exactly one drop
        // must appear within one block of it.
        Scene.set(ore, "servearms:aluminum_ore");
        assertTrue(Host.breakBlock(ore, Direction.UP));
        List<ItemEntity> drops = Host.player().serverLevel().getEntitiesOfClass(ItemEntity.class, new AABB(ore).inflate(1));
        assertEquals(1, drops.size());
        assertSame(Reg.RAW_ALU.get(), drops.get(0).getItem().getItem());
        // Removes the drop so it can't be counted by later tests that scan for item entities.
        drops.get(0).discard();
    }

    @Test
    void introResetHoldsAndSkipReleases() {
        // Restarts the course for the player named Dev, who is the Host player. Two ticks let the
        // server apply the hold (invisibility) and the client open IntroScreen.
        assertEquals(1, Host.command("/intro reset Dev"));
        Host.tick(2);
        assertTrue(Host.player().isInvisible());
        assertTrue(Minecraft.getInstance().screen instanceof IntroScreen);
        Host.command("/intro status Dev");
        assertTrue(ArmsGunTest.said(Host.player(), "проходит курс: этап 1 из 3"));
        // Skip releases the hold at once, with no ticks needed, so invisibility is gone straight
        // away.
        assertEquals(1, Host.command("/intro skip Dev"));
        assertFalse(Host.player().isInvisible());
        Host.command("/intro status Dev");
        assertTrue(ArmsGunTest.said(Host.player(), "курс пройден"));
    }

    @Test
    void newPlayerIsHeldOnLoginUntilSkipped() {
        ServerPlayer p = Host.player();
        // Removing the servemil_intro flag from the persisted compound makes the player look as if
        // they had never finished the course.
        p.getPersistentData().getCompound("PlayerPersisted").remove("servemil_intro");
        Host.server().setSingleplayerProfile(new GameProfile(UUID.randomUUID(), "Owner"));
        // Long test runs give the player over a minute of play time, which would count as a veteran.
        ConfigFile.set("servearms-common.toml", "introSkipVeterans", "false");
        try {
            // Posts the login event by hand, the way the real login hook would fire it.
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
            Host.tick(2);
            assertEquals(1, Intro.heldCount());
            assertTrue(p.isInvisible());
            assertTrue(Minecraft.getInstance().screen instanceof IntroScreen);
            // While held, the player takes no damage: health is the same after 5 points of generic
            // damage.
            float hp = p.getHealth();
            p.hurt(p.damageSources().generic(), 5f);
            assertEquals(hp, p.getHealth());
            Host.command("/intro skip Dev");
            assertEquals(0, Intro.heldCount());
            // A completed player is not held again on the next login.
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
            assertEquals(0, Intro.heldCount());
        } finally {
            ConfigFile.set("servearms-common.toml", "introSkipVeterans", "true");
            Host.server().setSingleplayerProfile(p.getGameProfile());
        }
    }

    @Test
    void introStagesNeedDwellThenConfirmReleases() throws Exception {
        Host.command("/intro reset Dev");
        Host.tick(2);
        try {
            // Acknowledges stage 0 before its dwell time has passed, so the course stays at stage
            // 1 of 3.
            PacketDistributor.sendToServer(new Net.IntroAck(0));
            Host.tick(1);
            assertTrue(Intro.status(Host.player()).contains("этап 1 из 3"));
            // The dwell is set in seconds of real time, so it is set to 0 and Thread.sleep, not
            // Host.tick, moves past it before each packet.
            ConfigFile.set("servearms-common.toml", "introStageSeconds", "0");
            Thread.sleep(110);
            // A confirm sent before all three stages are acknowledged doesn't release the player:
            // one player is still held.
            PacketDistributor.sendToServer(new Net.IntroConfirm());
            Host.tick(1);
            assertEquals(1, Intro.heldCount());
            // Acknowledges stages 0, 1 and 2 in order, one packet per tick, so the final confirm
            // can release the player.
            for (int st = 0; st < 3; st++) {
                Thread.sleep(110);
                PacketDistributor.sendToServer(new Net.IntroAck(st));
                Host.tick(1);
            }
            Thread.sleep(110);
            PacketDistributor.sendToServer(new Net.IntroConfirm());
            Host.tick(1);
            assertEquals(0, Intro.heldCount());
            assertTrue(Intro.completed(Host.player()));
        } finally {
            // Puts the dwell back to 10 seconds and skips the course, so the player ends the test
            // unheld even if an assertion failed.
            ConfigFile.set("servearms-common.toml", "introStageSeconds", "10");
            Host.command("/intro skip Dev");
        }
    }

    @Test
    void rosterScalesByCountry() {
        // eu multiplies magazines of 8 or more by 1.1; a 6-round revolver stays 6.
        assertEquals(33, Roster.GUN_BY_ID.get("eu_mp5k").mag());
        assertEquals(6, Roster.GUN_BY_ID.get("eu_mr73").mag());
        // usa costs x1.2, rounded, never below 1: 4 iron -> 5, 1 aluminium -> 1.
        assertEquals(5, Roster.GUN_BY_ID.get("usa_m17").cost().get("minecraft:iron_ingot"));
        assertEquals(1, Roster.GUN_BY_ID.get("usa_m17").cost().get("servearms:aluminum_ingot"));
    }

    /** ARMS-24: the far-view range raises the vehicle render distance; farViewEnabled off syncs range 0, which stops it. */
    @Test
    void farViewRaisesVehicleRenderDistance() {
        // Sets the serveflight render distance low, then one tick lets FarView raise it to the
        // synced far-view range.
        var cfg = com.example.serveflight.config.Config.getInstance();
        cfg.renderDistance = 10f;
        Host.tick(1);
        assertEquals(FarView.clientBlocks(), cfg.renderDistance, 0.01);
        // With far view disabled, 21 ticks give the server time to sync a range of 0 to the
        // client; after that a value of 10 set by hand stays 10.
        FarView.ENABLED.set(false);
        try {
            Host.tick(21);
            assertEquals(0, FarView.clientBlocks());
            cfg.renderDistance = 10f;
            Host.tick(1);
            assertEquals(10f, cfg.renderDistance, 0.01);
        } finally {
            // Re-enables far view and waits for the sync again, so the range is back to
            // FarView.DEF for later tests.
            FarView.ENABLED.set(true);
            Host.tick(21);
        }
        assertEquals(FarView.DEF, FarView.clientBlocks());
    }

    @Test
    void guideOpensFromCommandAndBook() {
        // Both command names need one tick before the client opens GuideScreen. Using the book
        // item opens it with no tick at all.
        Host.command("/guide");
        Host.tick(1);
        assertTrue(Minecraft.getInstance().screen instanceof GuideScreen);
        Minecraft.getInstance().setScreen(null);
        Host.command("/справочник");
        Host.tick(1);
        assertTrue(Minecraft.getInstance().screen instanceof GuideScreen);
        Minecraft.getInstance().setScreen(null);
        Host.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Reg.GUIDE.get()));
        Host.useItem(InteractionHand.MAIN_HAND);
        assertTrue(Minecraft.getInstance().screen instanceof GuideScreen);
    }

    @Test
    void actionGateRefusesWhileAuthPending() {
        ArmsGunTest.hold("ru_ak74", 30);
        // While the serveauth_pending flag is set, the gun must not fire: after two attempts 5
        // ticks apart the magazine still holds 30.
        Host.player().getPersistentData().putBoolean("serveauth_pending", true);
        try {
            ArmsGunTest.fire();
            Host.tick(5);
            ArmsGunTest.fire();
            assertEquals(30, ArmsGunTest.held().ammo());
            // Both refused shots produce only one login prompt, so the prompt is not repeated
            // within those 5 ticks.
            long n = Host.player().messages.stream()
                    .filter(m -> m.text().getString().equals("Сначала войдите в аккаунт.")).count();
            assertEquals(1, n);
        } finally {
            Host.player().getPersistentData().remove("serveauth_pending");
        }
        // After the flag is removed, 5 more ticks pass before the shot, which then spends exactly
        // one round (30 to 29).
        Host.tick(5);
        ArmsGunTest.fire();
        assertEquals(29, ArmsGunTest.held().ammo());
    }

    @Test
    void payloadsOfAllPartsAreRegistered() {
        // Every payload id of the mod must have a network channel registered.
        for (String p : new String[] {"fire", "reload", "aim", "mode", "open_attach", "attach", "open_bench", "craft",
                "open_guide", "intro_ack", "intro_confirm", "recoil", "anim"})
            assertTrue(NetworkRegistry.hasChannel(id(p)), p);
        // servearms:mode is limited to 5 a second: of 7 presses in one tick only 5 get through.
        ArmsGunTest.hold("eu_p90", 40);
        Host.player().messages.clear();
        // Seven fire-mode packets are sent within one tick; only 5 fire-mode messages may come
        // back.
        for (int i = 0; i < 7; i++) PacketDistributor.sendToServer(new Net.Mode());
        Host.tick(1);
        assertEquals(5, Host.player().messages.stream().filter(m -> m.text().getString().contains("Режим огня")).count());
    }

    /** ARMS-7, ARMS-8: the MANPADS locks only a target near its axis; the missile hunts, fuzes on it and destroys it. */
    @Test
    void manpadsLocksAirTargetAndMissileHunts() {
        ServerLevel level = Host.player().serverLevel();
        // The drone stands about 60 blocks in front of the player at the test site, a little above
        // eye height.
        DroneEntity drone = new DroneEntity(DroneReg.DRONE.get(), level);
        // ARMS-7: 10 blocks aside at 60 (about 9.5°) is outside the 4.5° cone: no lock.
        drone.setPos(X + 10, Y + 1.6, Z + 60);
        level.addFreshEntity(drone);
        try {
            ArmsGunTest.hold("usa_manpads", 1);
            // The use key is held down for the whole lock attempt; it is released after the shot
            // and again in finally.
            Minecraft.getInstance().options.keyUse.press();
            Host.tick(60);
            // Sixty ticks off-axis leave the seeker in SEARCH. Once the drone is moved straight
            // ahead, another 60 ticks reach READY.
            assertEquals(LockFsm.State.SEARCH, Seeker.stateOf(Host.player().getUUID()));
            drone.setPos(X, Y + 1.6, Z + 60);
            Host.tick(60);
            assertEquals(LockFsm.State.READY, Seeker.stateOf(Host.player().getUUID()));
            ArmsGunTest.fire();
            Minecraft.getInstance().options.keyUse.release();
            // The box runs from 10 blocks behind the launch spot to Z+80, past the drone at Z+60,
            // so the new missile is found.
            AABB box = new AABB(X - 10, Y - 10, Z - 10, X + 10, Y + 10, Z + 80);
            List<MissileEntity> ms = level.getEntitiesOfClass(MissileEntity.class, box);
            assertEquals(1, ms.size());
            assertSame(drone, ms.get(0).target());
            // The launch uses the only loaded missile, so the remaining-missiles message reports
            // 0.
            assertTrue(ArmsGunTest.said(Host.player(), "Ракет в запасе: 0"));
            MissileEntity m = ms.get(0);
            // Ticks up to 80 times but stops as soon as the missile dies, so the distance check
            // below measures where it fuzed.
            for (int i = 0; i < 80 && m.isAlive(); i++) Host.tick(1);
            assertFalse(m.isAlive());
            assertTrue(m.distanceTo(drone) < 8, "fuzed " + m.distanceTo(drone) + " from the target");
            assertTrue(drone.isRemoved(), "the blast destroys the drone");
        } finally {
            Minecraft.getInstance().options.keyUse.release();
            drone.discard();
        }
    }

    @Test
    void missileLaunchForOtherParts() {
        ServerLevel level = Host.player().serverLevel();
        // MissileLaunch is the entry point other mods use: no shooter, no item, a country string
        // and a source constant.
        assertTrue(MissileLaunch.available());
        MissileEntity m = MissileLaunch.launch(level, null, null, "usa", MissileLaunch.SRC_TURRET,
                new Vec3(X, Y + 100, Z), new Vec3(0, 1, 0), null, 10f);
        assertNotNull(m);
        Host.tick(1);
        // The launch country is written to the missile's persistent data as tn_country, which is
        // readable after one tick.
        assertEquals("usa", m.getPersistentData().getString("tn_country"));
        m.discard();
        // A null level makes launch return null instead of a missile.
        assertNull(MissileLaunch.launch(null, null, null, "usa", "manpad", Vec3.ZERO, Vec3.ZERO, null, 1f));
    }

    /** ARMS-8: the proximity fuze never fires on a target of the missile's own country; it does on another's. */
    @Test
    void fuzeSparesFriendlyTarget() {
        ServerLevel level = Host.player().serverLevel();
        DroneEntity drone = new DroneEntity(DroneReg.DRONE.get(), level);
        drone.setPos(X + 40, Y + 120, Z + 40);
        // Round-trips the drone through its own save data, so only the Country field changes
        // before the drone is added.
        net.minecraft.nbt.CompoundTag tag = drone.saveWithoutId(new net.minecraft.nbt.CompoundTag());
        tag.putString("Country", "usa"); // a drone of the usa, as loaded from its save
        drone.load(tag);
        level.addFreshEntity(drone);
        try {
            // Both missiles start 40 blocks from the drone on a line toward it. After 25 ticks the
            // usa missile must still be alive, having spared its own country's drone, while the ru
            // missile must have fuzed and died.
            for (String country : new String[] {"usa", "ru"}) {
                MissileEntity m = MissileLaunch.launch(level, null, null, country, MissileLaunch.SRC_TURRET,
                        new Vec3(X + 40, Y + 120, Z), new Vec3(0, 0, 0.8), drone, 10f);
                Host.tick(25);
                assertEquals(country.equals("usa"), m.isAlive(), country);
                m.discard();
            }
        } finally {
            drone.discard();
        }
    }

    @Test
    void flareInTheConeDivertsByTheSourceChance() {
        ServerLevel level = Host.player().serverLevel();
        DroneEntity drone = new DroneEntity(DroneReg.DRONE.get(), level);
        drone.setPos(X, Y + 120, Z + 80);
        level.addFreshEntity(drone);
        try {
            // Chance 0 leaves the missile on the drone; chance 1 makes it switch to the flare. The
            // flare is 30 blocks ahead on the line to the drone, 80 blocks out, so it is inside
            // the seeker cone.
            for (double chance : new double[] {0.0, 1.0}) {
                com.example.serveadmin.AdminSettings.set("msl.flare.sam", chance);
                MissileEntity m = MissileLaunch.launch(level, null, null, "usa", MissileLaunch.SRC_TURRET,
                        new Vec3(X, Y + 120, Z), new Vec3(0, 0, 0.5), drone, 10f);
                FlareEntity flare = new FlareEntity(Reg.FLARE.get(), level);
                flare.setPos(X, Y + 120, Z + 30);
                level.addFreshEntity(flare);
                // Six ticks are enough for the seeker to evaluate the flare before the target is
                // checked.
                Host.tick(6);
                assertSame(chance > 0 ? flare : drone, m.target());
                m.discard();
                flare.discard();
            }
        } finally {
            // Resets the admin flare chance so later missile tests use the default.
            com.example.serveadmin.AdminSettings.reset("msl.flare.sam");
            drone.discard();
        }
    }

    @Test
    void sharedServicesWithoutCompanions() {
        // Without the companion mods, the shared services fall back to defaults: the country is
        // the wildcard "*" and workstations allow use.
        assertEquals("*", Countries.of(Host.player()));
        assertTrue(WorkstationBridge.allow(Host.player(), Host.player().blockPosition()));
        assertTrue(Mat.is(new ItemStack(Reg.ALU_INGOT.get()), Reg.ALU_INGOT.get()));
        // An empty stack never matches a material.
        assertFalse(Mat.is(ItemStack.EMPTY, Reg.ALU_INGOT.get()));
        assertTrue(ArmsMod.isManpads(new ItemStack(Reg.GUNS.get("eu_manpads").get())));
        // The rpg7 counts as a gun but not as a MANPADS, so the two checks are kept apart.
        assertFalse(ArmsMod.isManpads(new ItemStack(Reg.GUNS.get("ru_rpg7").get())));
        assertTrue(ArmsMod.isGun(new ItemStack(Reg.GUNS.get("ru_rpg7").get())));
    }

    @Test
    void adminTuningKeysRegistered() {
        // Each admin tuning key must have a registered default value.
        for (String k : new String[] {"msl.pn.n", "msl.flare.manpad", "msl.flare.sam", "msl.flare.aam", "tech.speed",
                "tech.damage", "supply.radio", "supply.heli", "render.far"})
            assertNotNull(com.example.serveadmin.AdminSettings.def(k), k);
        // TechConfig copies tech.speed into the land vehicles every 100 server ticks.
        com.example.serveadmin.AdminSettings.set("tech.speed", 1.5);
        try {
            // 101 ticks are enough to cover one 100-tick copy period, whatever tick the counter
            // starts on.
            Host.tick(101);
            assertEquals(1.5f, com.example.serveflight.entity.land.LandVehicleEntity.SPEED_MULT, 1e-6);
        } finally {
            // Resets the setting and waits another period, so land vehicles are back at a speed
            // multiplier of 1.0.
            com.example.serveadmin.AdminSettings.reset("tech.speed");
            Host.tick(101);
        }
        assertEquals(1.0f, com.example.serveflight.entity.land.LandVehicleEntity.SPEED_MULT, 1e-6);
    }

    /** ARMS-25: the gate's budget and dedup, and Snd.at passing every positional sound through the shared gate. */
    @Test
    void soundGateBudgetAndDedup() throws Exception {
        SndPolicy.Gate g = new SndPolicy.Gate();
        // Gate with a per-tick budget of 2 in tick 1: the shot at 0 passes; 0.1 is refused as a
        // duplicate of the same spot; 5 passes as the second sound; 9 is over budget. The last
        // argument true lets 12 through anyway. Tick 2 starts a new budget, so 9 passes there.
        assertTrue(g.allow("shot", 0, 0, 0, 1, 2, false));
        assertFalse(g.allow("shot", 0.1, 0, 0, 1, 2, false));
        assertTrue(g.allow("shot", 5, 0, 0, 1, 2, false));
        assertFalse(g.allow("shot", 9, 0, 0, 1, 2, false));
        assertTrue(g.allow("shot", 12, 0, 0, 1, 2, true));
        assertTrue(g.allow("shot", 9, 0, 0, 2, 2, false));

        // The host drops server sounds, so the shared gate is probed: after Snd.at it refuses the same spot this tick.
        ServerLevel sl = Host.player().serverLevel();
        Snd.at(sl, X, Y, Z, "mode_switch", net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 1f);
        // GATE is a private static field, so it is read by reflection to check the state that
        // Snd.at left in it.
        var f = Snd.class.getDeclaredField("GATE");
        f.setAccessible(true);
        SndPolicy.Gate gate = (SndPolicy.Gate) f.get(null);
        // The gate key is the sound name joined to the dimension id with a bar. The same spot in
        // the same game tick is now refused, even with a budget of 12.
        assertFalse(gate.allow("mode_switch|" + sl.dimension().location(), X, Y, Z, sl.getGameTime(), 12, false));
    }

    /** ARMS-25: the client copy of a missile in range plays the motor loop, which stops when the missile is gone. */
    @Test
    void missileFlightLoopOnClientCopy() {
        var sounds = Minecraft.getInstance().getSoundManager();
        // Only sounds played after this point are searched, so earlier tests' sounds in the
        // history can't match.
        int before = sounds.history().size();
        MissileEntity m = MissileLaunch.launch(Host.player().serverLevel(), null, null, "usa", MissileLaunch.SRC_TURRET,
                new Vec3(X + 10, Y + 2, Z - 40), new Vec3(0, 0, 1), null, 0f);
        try {
            Host.tick(1); // the client's player reaches its twin's spot before a frame puts the camera there
            // A rendered frame is needed for the client to start the looping sound before the
            // ticks run on.
            Host.frame();
            Host.tick(5);
            var loop = sounds.history().subList(before, sounds.history().size()).stream()
                    .filter(x -> x.getLocation().toString().equals("servearms:msl_loop_motor")).findFirst();
            assertTrue(loop.isPresent());
            assertTrue(sounds.isActive(loop.get()));
            // After the missile is discarded, two ticks let the client entity go away and the loop
            // stop.
            m.discard();
            Host.tick(2);
            assertFalse(sounds.isActive(loop.get()));
        } finally {
            // Discarding again in finally covers the case where an assertion failed before the
            // first discard.
            m.discard();
        }
    }

    @Test
    void gunHudLayersAndFrame() {
        // The GUI layer list must contain the ammo, crosshair and hitmarker layers.
        List<ResourceLocation> ids = Minecraft.getInstance().gui.layers().stream().map(e -> e.getKey()).toList();
        assertTrue(ids.contains(id("ammo")) && ids.contains(id("cross")) && ids.contains(id("hitmarker")), ids.toString());
        ItemStack gun = ArmsGunTest.hold("ru_ak74", 30);
        // Forty 5.45 rounds carried in the inventory should appear as the carried count on the
        // ammo panel.
        Host.player().getInventory().add(new ItemStack(Reg.ammoItem("545"), 40));
        // the ammo panel shows the held gun's rounds and the rounds the player carries
        List<String> hud = Host.frame();
        assertTrue(hud.contains("30 / 30") && hud.contains("в сумке: 40"), hud.toString());
        // The item extension registered for every gun draws it through GunRenderer and poses the arm.
        var ext = net.neoforged.neoforge.client.extensions.common.IClientItemExtensions.of(gun);
        assertSame(GunRenderer.get(), ext.getCustomRenderer());
        // Drives the custom renderer once in the first-person right-hand context; the test passes
        // as long as the call doesn't throw.
        ext.getCustomRenderer().renderByItem(gun, net.minecraft.world.item.ItemDisplayContext.FIRST_PERSON_RIGHT_HAND,
                new com.mojang.blaze3d.vertex.PoseStack(), Minecraft.getInstance().renderBuffers().bufferSource(), 0xF000F0, 0);
        assertNotNull(Shapes.of("ru_ak74"));
    }
}
