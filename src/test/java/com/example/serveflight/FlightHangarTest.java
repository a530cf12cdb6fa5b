/*
 * Drives the /hangar chat commands end to end on a booted host server, acting as the host's
 * player. Each test issues commands and checks three things: the command's return value (1 on
 * success, 0 on refusal, the record count for info), the chat text gathered by said, and the
 * player's HangarData records. Every test works on one shared world area around x 10000. For that
 * reason place resets the player and lays a plank floor, and clean discards each live vehicle,
 * empties records, bases and trust, and removes the floor. Tests that change config, permission,
 * tags or held items put them back in finally blocks, so later tests start from the defaults.
 */
package com.example.serveflight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.example.serveflight.entity.BiplaneEntity;
import com.example.serveflight.entity.VehicleEntity;
import com.example.serveflight.hangar.Hangar;
import com.example.serveflight.hangar.HangarConfig;
import com.example.serveflight.hangar.HangarData;
import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import standin.Host;

/** The /hangar commands (FLIGHT-1..9) and the hangar's world gate (FLIGHT-10). */
class FlightHangarTest {
    /**
     * The .5 offsets centre the player on block (10000, 0), and Y 64 stands on the floor laid at y
     * 63. A base set here is reported as "10000 64 0".
     */
    static final double X = 10000.5, Y = 64, Z = 0.5;

    @BeforeAll
    static void boot() {
        Host.boot();
    }

    static ServerLevel level() {
        return Host.server().overworld();
    }

    static HangarData data() {
        return HangarData.get(Host.server());
    }

    /**
     * Tests clear this list and set states on its entries directly, and clean finds the vehicles
     * to discard through it, so it is used as the stored record list for the host player.
     */
    static List<HangarData.Plane> planes() {
        return data().of(Host.player().getUUID());
    }

    /**
     * Every message received since the last clear is joined with newlines, so a contains check
     * matches text from any command run earlier in the same test.
     */
    static String said(Player p) {
        return p.messages.stream().map(m -> m.text().getString()).collect(Collectors.joining("\n"));
    }

    /**
     * Covers a 7×7 square at y 63 centred on (10000, 0). Passing true lays oak planks and false
     * lays air, and flag 3 updates both neighbours and clients.
     */
    static void floor(boolean set) {
        for (int dx = -3; dx <= 3; dx++)
            for (int dz = -3; dz <= 3; dz++)
                level().setBlock(new BlockPos(10000 + dx, 63, dz), (set ? Blocks.OAK_PLANKS : Blocks.AIR).defaultBlockState(), 3);
    }

    /**
     * Looks up the record's entity UUID on the server. The result is null when no loaded entity
     * has that UUID, which is why clean checks for null.
     */
    static Entity live(HangarData.Plane pl) {
        return Hangar.findEntity(Host.server(), pl.entity);
    }

    @BeforeEach
    void place() {
        // Dismounting first makes moveTo move the player itself and not the ridden vehicle.
        Host.player().stopRiding();
        Host.player().moveTo(X, Y, Z, 0f, 0f);
        Host.player().messages.clear();
        floor(true);
    }

    @AfterEach
    void clean() {
        // Vehicles are discarded before their records are cleared; otherwise entities spawned by
        // one test would stay loaded at the spawn point for the next test.
        for (HangarData.Plane pl : planes()) {
            Entity e = live(pl);
            if (e != null) e.discard();
        }
        planes().clear();
        data().bases.clear();
        data().trust.clear();
        // The spawn test writes this country key onto the player.
        Host.player().getPersistentData().remove("tn_country");
        floor(false);
    }

    /** FLIGHT-1: list (stored, out, wreck), shop and bases; with no base set the spawn base is listed. */
    @Test
    void overview() {
        // With an empty hangar the header shows 0 of the limit of 2.
        Host.command("/hangar");
        assertTrue(said(Host.player()).contains("Ангар: 0/2 §7(индекс цен 1.00)"), said(Host.player()));
        Host.command("/hangar shop");
        assertTrue(said(Host.player()).contains("biplane §7— бесплатно, страховка 100.00"));
        Host.command("/hangar bases");
        assertTrue(said(Host.player()).contains("§espawn §7— minecraft:overworld"));
        Host.command("/hangar buy biplane");
        Host.command("/hangar setbase north 32 ru");
        Host.player().messages.clear();
        Host.command("/hangar list");
        Host.command("/hangar bases");
        String s = said(Host.player());
        assertTrue(s.contains("1. §abiplane §7— в ангаре"), s);
        assertTrue(s.contains("north §7— minecraft:overworld 10000 64 0, радиус 32, страна ru"), s);
        assertFalse(s.contains("spawn"));
        // An OUT record shows its last position and health, or that it is not loaded; a WRECK its insurance.
        Host.command("/hangar buy biplane");
        // Index 2 is the second biplane, so only that record becomes OUT with a live entity.
        Host.command("/hangar spawn 2");
        ((VehicleEntity) live(planes().get(1))).setHealth(0.734f);
        // This marks the first record WRECK directly, without any entity, to check how a wreck is
        // listed.
        planes().get(0).state = HangarData.State.WRECK;
        Host.player().messages.clear();
        Host.command("/hangar list");
        s = said(Host.player());
        assertTrue(s.contains("1. §cbiplane §7— уничтожен, страховка 100.00"), s);
        assertTrue(s.contains("2. §ebiplane §7— в воздухе (10000 64 0) §7, прочность 73%"), s);
        // An UNLOADED_TO_CHUNK removal acts like a chunk unload: the record stays OUT with its
        // last position, but its entity cannot be found.
        live(planes().get(1)).remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        Host.command("/hangar list");
        assertTrue(said(Host.player()).contains("2. §ebiplane §7— в воздухе (10000 64 0) §7, не найден в загруженных чанках"));
    }

    /** FLIGHT-2: a price key is bought as a STORED record; short names, limit, unpriced types, payment. */
    @Test
    void buy() {
        // The short name biplane resolves to the serveflight:biplane price key.
        assertEquals(1, Host.command("/hangar buy biplane"));
        assertTrue(said(Host.player()).contains("Куплено"));
        assertEquals(1, planes().size());
        assertEquals("serveflight:biplane", planes().get(0).type);
        assertEquals(HangarData.State.STORED, planes().get(0).state);
        assertNotNull(planes().get(0).data);
        // A land vehicle has no price, so it cannot be bought.
        assertEquals(0, Host.command("/hangar buy apc"));
        assertTrue(said(Host.player()).contains("Этот тип нельзя купить: serveflight:apc"));
        // A quoted full id buys an airship as the second record, which reaches the limit of 2, so
        // the next biplane is refused.
        Host.command("/hangar buy \"serveflight:airship\"");
        assertEquals(0, Host.command("/hangar buy biplane"));
        assertTrue(said(Host.player()).contains("Лимит самолётов: 2"));
        assertEquals(2, planes().size());
        // Without an economy a paying player cannot buy unless freeWithoutEconomy; the free tag waives it.
        planes().clear();
        HangarConfig cfg = HangarConfig.get();
        // operatorsPay makes the operator player pay. With freeWithoutEconomy off and no economy
        // present, the purchase is refused with a price of 400.00.
        cfg.operatorsPay = true;
        cfg.freeWithoutEconomy = false;
        try {
            assertEquals(0, Host.command("/hangar buy biplane"));
            assertTrue(said(Host.player()).contains("Недостаточно средств: нужно 400.00"));
            // The sf_hangar_free tag waives payment, so the same buy then succeeds.
            Host.player().getTags().add("sf_hangar_free");
            assertEquals(1, Host.command("/hangar buy biplane"));
        } finally {
            // The tag and config fields are restored even on failure, because later tests rely on
            // free purchases.
            Host.player().getTags().remove("sf_hangar_free");
            cfg.operatorsPay = false;
            cfg.freeWithoutEconomy = true;
        }
    }

    /** FLIGHT-3: spawn only at a base; the vehicle is rebuilt, tagged and skinned; OUT is moved back; WRECK refused. */
    @Test
    void spawn() {
        Host.command("/hangar buy biplane");
        // No base exists yet, so spawning is refused.
        assertEquals(0, Host.command("/hangar spawn"));
        assertTrue(said(Host.player()).contains("Вы не на базе"));
        // The base home has radius 16 and country eu, while the player's country is set to ru.
        Host.command("/hangar setbase home 16 eu");
        Host.player().getPersistentData().putString("tn_country", "ru");
        // A non-operator may use only shared bases and those of their country.
        int perm = Host.player().getPermissionLevel();
        // At permission level 0 the eu base does not match the player's ru country, so the player
        // counts as not on a base.
        Host.player().setPermissionLevel(0);
        try {
            assertEquals(0, Host.command("/hangar spawn 1"));
        } finally {
            Host.player().setPermissionLevel(perm);
        }
        assertTrue(said(Host.player()).contains("Вы не на базе"));
        // At the operator level the same base is accepted.
        assertEquals(1, Host.command("/hangar spawn 1"));
        HangarData.Plane pl = planes().get(0);
        assertEquals(HangarData.State.OUT, pl.state);
        BiplaneEntity e = assertInstanceOf(BiplaneEntity.class, live(pl));
        assertEquals(Host.player().getUUID(), Hangar.ownerOf(e));
        // The K_SID tag ties the entity to its record's sid. This is the same tag that worldGate
        // uses to refuse copies.
        assertEquals(pl.sid, e.getPersistentData().getUUID(Hangar.K_SID));
        assertEquals("ru", e.getPersistentData().getString(Hangar.K_COUNTRY));
        // Skin 3 is the index that the renderers test draws with the ru insignia.
        assertEquals(3, e.getSkin());
        assertEquals(X, e.getX(), 1e-6);
        // An OUT vehicle that flew off is brought back to the base.
        e.moveTo(X + 20, Y, Z + 20, 0f, 0f);
        assertEquals(1, Host.command("/hangar spawn"));
        assertEquals(X, e.getX(), 1e-6);
        pl.state = HangarData.State.WRECK;
        // A WRECK record is refused; restore has to come first.
        assertEquals(0, Host.command("/hangar spawn"));
        assertTrue(said(Host.player()).contains("Самолёт уничтожен"));
    }

    /** FLIGHT-4: store saves the vehicle into the record and removes it; only near and at a base. */
    @Test
    void store() {
        Host.command("/hangar setbase home");
        Host.command("/hangar buy biplane");
        Host.command("/hangar spawn");
        HangarData.Plane pl = planes().get(0);
        VehicleEntity e = (VehicleEntity) live(pl);
        e.setHealth(0.7f);
        // At 70 blocks from the player the vehicle is too far to store.
        e.moveTo(X + 70, Y, Z, 0f, 0f);
        assertEquals(0, Host.command("/hangar store"));
        assertTrue(said(Host.player()).contains("Самолёт слишком далеко от вас"));
        e.moveTo(X + 2, Y, Z, 0f, 0f);
        // The vehicle is close again, but without a base the store is refused.
        Host.command("/hangar delbase home");
        assertEquals(0, Host.command("/hangar store"));
        assertTrue(said(Host.player()).contains("Сдать самолёт можно только на базе"));
        Host.command("/hangar setbase home");
        assertEquals(1, Host.command("/hangar store"));
        assertTrue(e.isRemoved());
        assertEquals(HangarData.State.STORED, pl.state);
        // The stored snapshot keeps health under the Health key, so the next spawn comes back at
        // 0.7.
        assertEquals(0.7f, pl.data.getFloat("Health"), 1e-6);
        Host.command("/hangar spawn");
        assertEquals(0.7f, ((VehicleEntity) live(pl)).getHealth(), 1e-6);
    }

    /** FLIGHT-5: a destroyed vehicle becomes a wreck and its owner is told; restore; lost only when not loaded. */
    @Test
    void insuranceAndLoss() {
        Host.command("/hangar setbase home");
        Host.command("/hangar buy biplane");
        Host.command("/hangar spawn");
        HangarData.Plane pl = planes().get(0);
        Entity e = live(pl);
        // lost is refused while the entity is still loaded.
        assertEquals(0, Host.command("/hangar lost"));
        assertTrue(said(Host.player()).contains("Самолёт найден"));
        e.remove(Entity.RemovalReason.KILLED);
        // One tick is enough for the hangar to see the KILLED removal, mark the record WRECK and
        // message the owner.
        Host.tick(1);
        assertEquals(HangarData.State.WRECK, pl.state);
        assertTrue(said(Host.player()).contains("Ваш самолёт уничтожен. Вернуть в ангар за страховку: §f/hangar restore §7(100.00)"));
        assertEquals(1, Host.command("/hangar restore"));
        assertEquals(HangarData.State.STORED, pl.state);
        assertNotNull(pl.data);
        // A second restore is refused because the record is already STORED.
        assertEquals(0, Host.command("/hangar restore"));
        // Unloaded (not destroyed): still OUT, then declared lost.
        Host.command("/hangar spawn");
        // An unload is not a destruction, so the record stays OUT until lost declares it a wreck.
        live(pl).remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        Host.tick(1);
        assertEquals(HangarData.State.OUT, pl.state);
        assertEquals(1, Host.command("/hangar lost"));
        assertEquals(HangarData.State.WRECK, pl.state);
    }

    /** FLIGHT-6: release deletes STORED and WRECK records, refuses OUT. */
    @Test
    void release() {
        Host.command("/hangar setbase home");
        Host.command("/hangar buy biplane");
        Host.command("/hangar buy gyrodyne");
        // Without an index there is no way to tell which record to delete.
        assertEquals(0, Host.command("/hangar release"));
        assertTrue(said(Host.player()).contains("Укажите номер"));
        // The biplane becomes OUT, so record 1 cannot be released, while record 2 (the STORED
        // gyrodyne) can.
        Host.command("/hangar spawn 1");
        assertEquals(0, Host.command("/hangar release 1"));
        assertTrue(said(Host.player()).contains("Сначала сдайте самолёт"));
        assertEquals(1, Host.command("/hangar release 2"));
        assertEquals(1, planes().size());
        assertEquals("serveflight:biplane", planes().get(0).type);
    }

    /** FLIGHT-7: paid repair at a base; the iron-ingot repair is capped away from a base. */
    @Test
    void repair() {
        Host.command("/hangar setbase home");
        Host.command("/hangar buy biplane");
        Host.command("/hangar spawn");
        VehicleEntity v = (VehicleEntity) live(planes().get(0));
        // At full health the paid repair is refused.
        assertEquals(0, Host.command("/hangar repair"));
        assertTrue(said(Host.player()).contains("Самолёт цел"));
        v.setHealth(0.4f);
        // At the base the repair takes health from 0.4 to 1.0 and reports a price of 12.00.
        assertEquals(1, Host.command("/hangar repair"));
        assertEquals(1f, v.getHealth());
        assertTrue(said(Host.player()).contains("Самолёт отремонтирован за 12.00"));
        // Field repair: one ingot per 0.1, not above fieldRepairMaxHealth (0.6).
        Host.command("/hangar delbase home");
        v.setHealth(0.45f);
        Host.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_INGOT, 5));
        try {
            Host.interact(v, InteractionHand.MAIN_HAND);
            // Each ingot adds 0.1, so 0.45 becomes 0.55. The next ingot adds only 0.05 up to the
            // 0.6 cap, and a third changes nothing.
            assertEquals(0.55f, v.getHealth(), 1e-5);
            Host.interact(v, InteractionHand.MAIN_HAND);
            assertEquals(0.6f, v.getHealth(), 1e-5);
            Host.interact(v, InteractionHand.MAIN_HAND);
            assertEquals(0.6f, v.getHealth(), 1e-5);
            // eight 2-point hits leave 0.6 less a float rounding step: at the cap, no ingot is taken
            v.setHealth(1f);
            // Eight 2-point hits bring health from 1.0 to just under 0.6. Of the 5 ingots, one
            // went to 0.55 and one went to 0.6; neither the call at the cap nor this one takes
            // any, which leaves 3.
            for (int i = 0; i < 8; i++) v.hurt(level().damageSources().generic(), 2f);
            Host.interact(v, InteractionHand.MAIN_HAND);
            assertEquals(3, Host.player().getMainHandItem().getCount());
            // Away from a base the cap is fieldRepairMaxHealth, 0.6.
            assertEquals(0.6f, Hangar.repairCap(v), 1e-6);
            assertEquals(0, Host.command("/hangar repair"));
            assertTrue(said(Host.player()).contains("Платный ремонт доступен только на базе"));
            // hit to 50 % and mended with one ingot: the list shows the percent the repair message shows
            v.setHealth(1f);
            // Ten hits give about 0.5, and one ingot raises it to about 0.6. The list must show
            // 60% and not 59%, even though float steps can leave the value a little below 0.6.
            for (int i = 0; i < 10; i++) v.hurt(level().damageSources().generic(), 2f);
            Host.interact(v, InteractionHand.MAIN_HAND);
            Host.player().messages.clear();
            Host.command("/hangar list");
            assertTrue(said(Host.player()).contains("прочность 60%"), "" + v.getHealth());
        } finally {
            Host.player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
    }

    /** FLIGHT-8: trust lets another player board; strangers may not board or hit the vehicle by hand. */
    @Test
    void trustAndProtection() {
        // A second server player is placed in the player list so that /hangar trust can find it by
        // name.
        ServerPlayer other = new ServerPlayer(Host.server(), level(), new GameProfile(UUID.randomUUID(), "Wingman"));
        other.connection = new ServerGamePacketListenerImpl(Host.server(), other);
        Host.server().getPlayerList().placeNewPlayer(other);
        try {
            other.moveTo(X + 2, Y, Z, 0f, 0f);
            Host.command("/hangar setbase home");
            Host.command("/hangar buy biplane");
            Host.command("/hangar spawn");
            VehicleEntity v = (VehicleEntity) live(planes().get(0));
            // The stranger's boarding attempt fails and a message is sent to that player.
            assertEquals(net.minecraft.world.InteractionResult.FAIL, v.interact(other, InteractionHand.MAIN_HAND));
            assertTrue(said(other).contains("Это чужая техника"));
            // A hand attack by the stranger is refused and leaves health at 1.0.
            assertFalse(v.hurt(other.damageSources().playerAttack(other), 10f));
            assertEquals(1f, v.getHealth());
            Host.command("/hangar trust Wingman");
            assertTrue(said(Host.player()).contains("Доверено: Wingman"));
            assertTrue(Hangar.mayUse(v, other));
            v.interact(other, InteractionHand.MAIN_HAND);
            assertTrue(v.hasPassenger(other));
            other.stopRiding();
            Host.command("/hangar untrust Wingman");
            assertTrue(said(Host.player()).contains("Доверие снято: Wingman"));
            assertFalse(Hangar.mayUse(v, other));
            // Dev is the name the admin test uses for the host player's own hangar, and trusting
            // that name is refused.
            assertEquals(0, Host.command("/hangar trust Dev"));
        } finally {
            Host.server().getPlayerList().remove(other);
            other.discard();
        }
    }

    /** FLIGHT-9: give (force skips the limit), setbase replaces by name, delbase, info. */
    @Test
    void admin() {
        Host.command("/hangar buy biplane");
        Host.command("/hangar buy biplane");
        // The player already has 2 records, so a normal give stops at the limit.
        assertEquals(0, Host.command("/hangar give Dev truck"));
        assertTrue(said(Host.player()).contains("У игрока достигнут лимит самолётов"));
        assertEquals(1, Host.command("/hangar give Dev truck force"));
        assertTrue(said(Host.player()).contains("Вам выдан самолёт"));
        assertEquals("serveflight:truck", planes().get(2).type);
        // An unknown type is refused even with force.
        assertEquals(0, Host.command("/hangar give Dev nothing force"));
        // info returns the number of records, here 3.
        assertEquals(3, Host.command("/hangar info Dev"));
        assertTrue(said(Host.player()).contains("Ангар игрока Dev: 3"));
        Host.command("/hangar setbase North 100 usa");
        // Base names match without regard to case, so north replaces North. It keeps one base,
        // with the radius of 64 that a setbase without arguments gives.
        Host.command("/hangar setbase north");
        assertEquals(1, data().bases.size());
        assertEquals(64, data().bases.get(0).radius);
        assertEquals(0, Host.command("/hangar setbase x 10 de"));
        // delbase also ignores case; the second call finds nothing to delete.
        assertEquals(1, Host.command("/hangar delbase NORTH"));
        assertEquals(0, Host.command("/hangar delbase north"));
        assertTrue(data().bases.isEmpty());
    }

    /** FLIGHT-10: a copy of a hangar vehicle cannot join; positions of OUT vehicles refresh every 100 ticks. */
    @Test
    void worldGate() {
        Host.command("/hangar setbase home");
        Host.command("/hangar buy biplane");
        HangarData.Plane pl = planes().get(0);
        // A vehicle built from a STORED record's snapshot is not the record's entity.
        Entity copy = net.minecraft.world.entity.EntityType.create(pl.data.copy(), level()).orElseThrow();
        copy.getPersistentData().putUUID(Hangar.K_SID, pl.sid);
        copy.moveTo(X, Y, Z + 8, 0f, 0f);
        assertFalse(level().addFreshEntity(copy));
        assertNull(level().getEntity(copy.getUUID()));
        Host.command("/hangar spawn");
        Entity e = live(pl);
        e.moveTo(X + 10, Y, Z, 0f, 0f);
        // Without gravity the vehicle stays at X + 10, so the refreshed record position can be
        // compared exactly.
        e.setNoGravity(true);
        // 101 ticks cover one full 100-tick refresh period of OUT positions.
        Host.tick(101);
        assertEquals(X + 10, pl.x, 0.5);
    }
}
