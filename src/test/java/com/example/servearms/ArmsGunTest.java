/*
 * Exercises servearms weapons through the shared Host as a player would. Tests give the player a
 * roster gun with hold, press bound keys or send Net packets from the client, tick the server,
 * then read back the GunData component, inventory counts and chat messages. fresh, run before each
 * test, puts the player alive, unmounted, not sneaking and empty-handed on a plank floor at (X, Y,
 * Z). reset clears shooting state, wounds, health, inventory and that floor. The bench and client
 * tests reuse fresh, hold and said. Because all tests share one host, tests that change blocks,
 * config or sneaking restore them in finally.
 */
package com.example.servearms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.example.ConfigFile;
import com.example.Scene;
import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import standin.Host;

/** Shooting jobs of servearms through the host: fire, aim, reload, mode, bipod, RPG, refit, resets. */
class ArmsGunTest {
    /**
     * X is a block centre well away from the origin, where reset parks the player.
     */
    static final double X = 20000.5, Y = 64, Z = 0.5;
    /**
     * This is the block that floor(X, Y, Z) sets, so reset can remove it.
     */
    static final BlockPos FLOOR = BlockPos.containing(X, Y - 1, Z);

    @BeforeAll
    static void boot() {
        Host.boot();
    }

    @BeforeEach
    void place() {
        fresh(X, Y, Z);
    }

    /** A live, unmounted player with empty hands at the given spot, no screen open (other tests share the host). */
    /** The player alive and empty-handed at (x, y, z), on a plank floor set there with /setblock. */
    static void fresh(double x, double y, double z) {
        // The floor is set before the move so the player lands on a block.
        floor(x, y, z);
        if (!Host.player().isAlive()) Host.respawn();
        // Read after the respawn check so p refers to the current player.
        ServerPlayer p = Host.player();
        p.stopRiding();
        // Riding and sneaking are cleared on both the server and the client player, since keys act
        // through the client.
        Host.localPlayer().stopRiding();
        p.setHealth(p.getMaxHealth());
        p.getInventory().clearContent();
        p.getInventory().selected = 0;
        p.moveTo(x, y, z, 0f, 0f);
        p.setShiftKeyDown(false);
        Host.localPlayer().setShiftKeyDown(false);
        // said matches any message since the last clear, so clearing here limits it to this test.
        p.messages.clear();
        Minecraft.getInstance().setScreen(null);
    }

    static void floor(double x, double y, double z) {
        Scene.set(BlockPos.containing(x, y - 1, z), "oak_planks");
    }

    @AfterEach
    void reset() {
        Shooting.resetState(Host.player());
        com.example.servearmor.combat.Wounds.clear(Host.player()); // the rocket's blast may leave the player bleeding
        Host.player().setHealth(Host.player().getMaxHealth());
        Host.player().getInventory().clearContent();
        // Only the floor at FLOOR is removed; floors that fresh sets elsewhere stay.
        Host.player().serverLevel().setBlock(FLOOR, Blocks.AIR.defaultBlockState(), 3);
        Host.player().moveTo(0.5, 64, 0.5, 0f, 0f);
    }

    /** A roster gun with the given rounds, held in the main hand; waits out the draw. */
    static ItemStack hold(String id, int ammo) {
        ItemStack st = new ItemStack(Reg.GUNS.get(id).get());
        // Starts from GunData.EMPTY, so the gun has no parts and zero shots.
        st.set(Reg.GUN.get(), GunData.EMPTY.withAmmo(ammo));
        Host.player().setItemInHand(InteractionHand.MAIN_HAND, st);
        Host.tick(30);
        return st;
    }

    static GunData held() {
        // Reads the current main-hand stack on each call, so server-side updates to the gun show
        // up.
        return GunItem.data(Host.player().getMainHandItem());
    }

    static boolean said(Player p, String text) {
        // Matches a substring of any message, not only the last one.
        for (Player.Message m : p.messages) if (m.text().getString().contains(text)) return true;
        return false;
    }

    /**
     * Presses attack on the client and ticks once so the server handles the shot.
     */
    static void fire() {
        Host.pressKey("key.attack");
        Host.tick(1);
    }

    @Test
    void fireTakesRoundAndEmptyGunRefuses() {
        hold("ru_ak74", 30);
        fire();
        assertEquals(29, held().ammo());
        // One press takes one round and counts one shot.
        assertEquals(1, held().shots());

        hold("ru_ak74", 0);
        fire();
        // An empty gun does not count a shot.
        assertEquals(0, held().shots());
        assertTrue(said(Host.player(), "Пусто. R — перезарядка"));

        hold("ru_ak74", 30);
        // At 3000 shots the gun refuses to fire and keeps all 30 rounds.
        Host.player().getMainHandItem().set(Reg.GUN.get(), held().withShots(3000));
        fire();
        assertEquals(30, held().ammo());
        assertTrue(said(Host.player(), "Оружие изношено."));
    }

    /** ARMS-1: a round hits and hurts a player in the line of fire; a gun in hand does no melee hit. */
    @Test
    void bulletHurtsTargetAndGunCancelsMelee() {
        // The target needs its own connection before placeNewPlayer adds it to the server.
        ServerPlayer t = new ServerPlayer(Host.server(), Host.player().serverLevel(), new GameProfile(UUID.randomUUID(), "Target"));
        t.connection = new ServerGamePacketListenerImpl(Host.server(), t);
        floor(X, Y, Z + 3);
        // Three blocks along +Z, the way the shooter faces at yaw 0, and turned back toward it.
        t.moveTo(X, Y, Z + 3, 180f, 0f);
        Host.server().getPlayerList().placeNewPlayer(t);
        try {
            hold("ru_ak74", 30);
            fire();
            assertTrue(t.getHealth() < t.getMaxHealth(), "target health " + t.getHealth());
            t.setHealth(t.getMaxHealth());
            // After taking damage a player ignores hits while invulnerableTime runs, so it is
            // zeroed to make the melee check meaningful.
            t.invulnerableTime = 0;
            // attack returns false and health stays full: the gun cancels the melee hit.
            assertFalse(Host.attack(t));
            assertEquals(t.getMaxHealth(), t.getHealth());
        } finally {
            Host.server().getPlayerList().remove(t);
            t.discard();
            Host.player().serverLevel().setBlock(FLOOR.offset(0, 0, 3), Blocks.AIR.defaultBlockState(), 3);
        }
    }

    @Test
    void burstModeFiresThreeFromOnePress() {
        hold("usa_m4", 30);
        Host.pressKey("key.servearms.mode");
        Host.tick(1);
        assertTrue(said(Host.player(), "Режим огня: очередь по 3"));
        fire();
        Host.tick(10);
        // The 10 extra ticks let the burst finish: 30 − 3 = 27 from one press.
        assertEquals(27, held().ammo());
        Host.pressKey("key.servearms.mode");
        // Two more presses from burst reach automatic.
        Host.pressKey("key.servearms.mode");
        Host.tick(1);
        assertTrue(said(Host.player(), "Режим огня: автоматический"));

        hold("ru_svd", 10);
        Host.pressKey("key.servearms.mode");
        Host.tick(1);
        // The SVD refuses any mode change.
        assertTrue(said(Host.player(), "только одиночный огонь"));
    }

    @Test
    void reloadFeedsFromInventoryAndCancelsOnSwap() {
        hold("ru_ak74", 0);
        Host.pressKey("key.servearms.reload");
        Host.tick(1);
        assertTrue(said(Host.player(), "Нет патронов"));

        Host.player().getInventory().add(new ItemStack(Reg.ammoItem("545"), 40));
        Host.pressKey("key.servearms.reload");
        Host.tick(200);
        assertEquals(30, held().ammo());
        // 40 rounds in the inventory fill a 30-round magazine and leave 10.
        assertEquals(10, BenchBlock.count(Host.player(), Reg.ammoItem("545")));

        // A tactical reload of a chambered rifle tops up to magazine + 1.
        Host.player().getInventory().add(new ItemStack(Reg.ammoItem("545"), 26));
        Host.player().getMainHandItem().set(Reg.GUN.get(), held().withAmmo(5));
        Host.pressKey("key.servearms.reload");
        Host.tick(200);
        // 26 + 10 = 36 in the inventory; topping 5 up to 31 takes 26 and again leaves 10.
        assertEquals(31, held().ammo());
        assertEquals(10, BenchBlock.count(Host.player(), Reg.ammoItem("545")));

        // A tactical reload that is interrupted by a slot change takes nothing.
        Host.player().getMainHandItem().set(Reg.GUN.get(), held().withAmmo(5));
        Host.pressKey("key.servearms.reload");
        Host.tick(2);
        // Switches to hotbar slot 2 two ticks into the reload, long before it would finish.
        Host.pressKey("key.hotbar.2");
        Host.tick(200);
        assertTrue(said(Host.player(), "Перезарядка прервана."));
        // Back to slot 1 so held reads the gun again: still 5 rounds, inventory still 10.
        Host.pressKey("key.hotbar.1");
        Host.tick(1);
        assertEquals(5, held().ammo());
        assertEquals(10, BenchBlock.count(Host.player(), Reg.ammoItem("545")));
    }

    /** ARMS-2: aiming with a night optic gives Night Vision and slows movement, both only while aiming. */
    @Test
    void aimWithNightOpticGivesNightVision() {
        hold("ru_svd", 10);
        Host.player().getMainHandItem().set(Reg.GUN.get(), held().with("optic", "optic_nv"));
        // Speed measured before aiming, to compare while aiming and after release.
        double hip = Host.player().getAttributeValue(Attributes.MOVEMENT_SPEED);
        // keyUse stays down across the ticks until it is released below, unlike a single pressKey.
        Minecraft.getInstance().options.keyUse.press();
        Host.tick(3);
        assertTrue(Host.player().hasEffect(net.minecraft.world.effect.MobEffects.NIGHT_VISION));
        // ARMS-2: aiming slows the player down; letting go restores the hip speed.
        assertTrue(Host.player().getAttributeValue(Attributes.MOVEMENT_SPEED) < hip - 1e-6);
        Minecraft.getInstance().options.keyUse.release();
        Host.tick(3);
        assertFalse(Host.player().hasEffect(net.minecraft.world.effect.MobEffects.NIGHT_VISION));
        assertEquals(hip, Host.player().getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
    }

    /** ARMS-6: the bipod needs a block ahead of a crouched, still LMG gunner. */
    @Test
    void bipodDeploysWhenCrouchedStillAgainstBlock() {
        // The block just ahead of the player's feet along +Z, the facing direction.
        BlockPos ahead = BlockPos.containing(X, Y, Z + 1);
        try {
            hold("ru_pkm", 100);
            Host.player().setShiftKeyDown(true);
            Host.tick(3);
            // ARMS-6: crouched and still, but nothing ahead to rest on: no bipod.
            assertFalse(said(Host.player(), "Сошки установлены"));
            // With the block in place, the same crouched, still pose deploys within three ticks.
            Host.player().serverLevel().setBlock(ahead, Blocks.OAK_PLANKS.defaultBlockState(), 3);
            Host.tick(3);
            assertTrue(said(Host.player(), "Сошки установлены"));
        } finally {
            Host.player().setShiftKeyDown(false);
            Host.player().serverLevel().setBlock(ahead, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    /** ARMS-10: the RPG launches a rocket that explodes on the first block it hits. */
    @Test
    void rpgLaunchesRocketThatExplodes() {
        hold("ru_rpg7", 1);
        fire();
        // The box runs 80 blocks along +Z, the direction of fire.
        AABB box = new AABB(X - 8, Y - 8, Z - 8, X + 8, Y + 8, Z + 80);
        List<RocketEntity> rockets = Host.player().serverLevel().getEntitiesOfClass(RocketEntity.class, box);
        assertEquals(1, rockets.size());
        assertEquals(0, held().ammo());
        // The wall block spans z 6 to 7 at head height, one block up.
        BlockPos wall = BlockPos.containing(X, Y + 1.5, Z + 6);
        Host.player().serverLevel().setBlock(wall, Blocks.OAK_PLANKS.defaultBlockState(), 3);
        // Block damage is turned on for this test only and turned off again in finally.
        ConfigFile.set("servearms-common.toml", "rocketBlockDamage", "true");
        try {
            Host.tick(20);
            assertFalse(rockets.get(0).isAlive());
            // The rocket stopped short of z 7.5, half a block beyond the wall.
            assertTrue(rockets.get(0).getZ() < Z + 7);
            // ARMS-10: it explodes on impact; with rocketBlockDamage on the blast takes the wall.
            assertTrue(Host.player().serverLevel().getBlockState(wall).isAir());
        } finally {
            ConfigFile.set("servearms-common.toml", "rocketBlockDamage", "false");
            Host.player().serverLevel().setBlock(wall, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    @Test
    void refitInstallsPartFromInventoryAndReturnsOld() {
        hold("ru_ak74", 30);
        Host.player().getInventory().add(new ItemStack(Reg.PARTS.get("muzzle_brake").get()));
        PacketDistributor.sendToServer(new Net.Attach(1, "muzzle_brake"));
        Host.tick(1);
        // Slot 1 takes the muzzle part, and the part leaves the inventory.
        assertEquals("muzzle_brake", held().muzzle());
        assertEquals(0, BenchBlock.count(Host.player(), Reg.PARTS.get("muzzle_brake").get()));

        // An empty id takes the part off and returns it to the inventory.
        PacketDistributor.sendToServer(new Net.Attach(1, ""));
        Host.tick(1);
        assertEquals("", held().muzzle());
        assertEquals(1, BenchBlock.count(Host.player(), Reg.PARTS.get("muzzle_brake").get()));

        // Taking off an extended magazine (x1.5) hands back the rounds above the normal 30.
        Host.player().getInventory().add(new ItemStack(Reg.PARTS.get("mag_extended").get()));
        PacketDistributor.sendToServer(new Net.Attach(2, "mag_extended"));
        Host.tick(1);
        Host.player().getMainHandItem().set(Reg.GUN.get(), held().withAmmo(45));
        PacketDistributor.sendToServer(new Net.Attach(2, ""));
        Host.tick(1);
        // 45 is 30 × 1.5; taking the magazine off keeps 30 and returns the 15 extra rounds as 545
        // ammo.
        assertEquals(30, held().ammo());
        assertEquals(15, BenchBlock.count(Host.player(), Reg.ammoItem("545")));

        // An optic above the gun's tier is refused; the sniper scope (tier 3) does not fit a pistol.

        hold("ru_pm", 15);
        Host.player().getInventory().add(new ItemStack(Reg.PARTS.get("optic_sniper").get()));
        PacketDistributor.sendToServer(new Net.Attach(0, "optic_sniper"));
        Host.tick(1);
        // Slot 0 is the optic; the scope is refused and the slot stays empty.
        assertEquals("", held().optic());
    }

    @Test
    void refitScreenOnShiftUseAndAttachMenuOnG() {
        hold("ru_ak74", 30);
        Host.localPlayer().setShiftKeyDown(true);
        // Sneaking is set on the client player because the use key is handled there; the screen
        // opens without a tick.
        Host.pressKey("key.use");
        Host.localPlayer().setShiftKeyDown(false);
        assertTrue(Minecraft.getInstance().screen instanceof RefitScreen);
        Minecraft.getInstance().setScreen(null);
        Host.pressKey("key.servearms.attach");
        Host.tick(1);
        // The G key opens AttachMenu on the server player.
        AttachMenu menu = assertInstanceOf(AttachMenu.class, Host.player().containerMenu);
        // a number-key swap aimed at the gun's locked hotbar slot moves nothing
        Host.player().getInventory().setItem(9, new ItemStack(Reg.GUNS.get("ru_pm").get()));
        menu.clicked(6, menu.sel, ClickType.SWAP, Host.player());
        assertTrue(Host.player().getMainHandItem().is(Reg.GUNS.get("ru_ak74").get()));
        // Both the held rifle and the pistol in slot 9 stayed put.
        assertTrue(Host.player().getInventory().getItem(9).is(Reg.GUNS.get("ru_pm").get()));
        // Closing the menu returns the player to inventoryMenu for later tests.
        Host.player().closeContainer();
    }

    /** ARMS-3, ARMS-28: respawn, logout and death each drop a running reload without feeding it. */
    @Test
    void respawnCancelsReload() {
        // ev 0 posts a respawn, 1 a logout, 2 a death; the events are posted directly on the bus.
        for (int ev = 0; ev < 3; ev++) {
            hold("ru_ak74", 0);
            Host.player().getInventory().add(new ItemStack(Reg.ammoItem("545"), 30));
            Host.pressKey("key.servearms.reload");
            // Two ticks start the reload without letting it finish.
            Host.tick(2);
            ServerPlayer p = Host.player();
            NeoForge.EVENT_BUS.post(ev == 0 ? new PlayerEvent.PlayerRespawnEvent(p, false)
                    : ev == 1 ? new PlayerEvent.PlayerLoggedOutEvent(p)
                    : new LivingDeathEvent(p, p.damageSources().genericKill()));
            Host.tick(200);
            assertEquals(0, held().ammo(), "event " + ev);
            // After 200 ticks no round was fed and all 30 remain.
            assertEquals(30, BenchBlock.count(p, Reg.ammoItem("545")));
            p.getInventory().clearContent();
        }
    }

    @Test
    void inspectKeyStartsInspectPose() {
        hold("ru_ak74", 30);
        // -1 marks no inspect; the key press sets it on the client without a tick.
        ClientAnim.inspectTick = -1;
        Host.pressKey("key.servearms.inspect");
        assertTrue(ClientAnim.inspectTick >= 0);
        Host.tick(80);
        // After 80 ticks the pose has ended and the marker is back at -1.
        assertEquals(-1, ClientAnim.inspectTick);
    }

    @Test
    void emptyManpadsReloadsItselfFromInventory() {
        hold("ru_manpads", 0);
        fire();
        // An empty MANPADS with no missiles in the inventory only reports that.
        assertTrue(said(Host.player(), "Нет ракет для ПЗРК в инвентаре."));
        Host.player().getInventory().add(new ItemStack(Reg.ammoItem("aa_missile"), 2));
        Host.tick(200);
        assertEquals(1, held().ammo());
        // Once missiles arrive it reloads by itself, one of the 2, with no key press.
        assertEquals(1, BenchBlock.count(Host.player(), Reg.ammoItem("aa_missile")));
        // Without a lock the missile still leaves, unguided.
        fire();
        assertEquals(0, held().ammo());
        AABB box = new AABB(X - 8, Y - 8, Z - 8, X + 8, Y + 8, Z + 40);
        List<MissileEntity> ms = Host.player().serverLevel().getEntitiesOfClass(MissileEntity.class, box);
        assertEquals(1, ms.size());
        // With no lock the missile has no target.
        assertTrue(ms.get(0).target() == null);
        // Discarded so the missile does not outlive the test.
        ms.get(0).discard();
    }
}
