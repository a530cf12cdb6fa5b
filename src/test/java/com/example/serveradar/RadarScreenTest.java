package com.example.serveradar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import standin.Host;

/** RADAR-1: radar screen walls, grouping, owner and contacts to the client. */
class RadarScreenTest {
    static final BlockPos A = new BlockPos(R.X, 64, 0);

    @BeforeAll
    static void boot() {
        Host.boot();
    }

    @AfterEach
    void reset() {
        R.clear(A.offset(-3, -1, -3), A.offset(3, 3, 3));
        for (Entity e : R.level().getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                new net.minecraft.world.phys.AABB(A).inflate(6))) e.discard(); // broken screens' drops
        Host.player().moveTo(0.5, 64, 0.5, 0f, 0f);
    }

    @Test
    void contactsReachTheClientFromARadar() {
        Host.player().moveTo(R.X + 0.5, 64, 6.5, 180f, 0f);
        R.place(A, "serveradar:radar_screen");
        RadarBlockEntity be = (RadarBlockEntity) R.level().getBlockEntity(A);
        assertNotNull(be);
        assertEquals(Host.player().getUUID(), be.owner);
        Entity drone = R.spawn("servearms:recon_drone", R.X + 10.5, 72, 10.5);
        try {
            Host.tick(12);
            assertTrue(ClientRadar.live(be.key()));
            boolean seen = false;
            for (Contact c : ClientRadar.contacts(be.key())) seen |= c.id() == drone.getId() && c.cls() == 0;
            assertTrue(seen, "drone on the client's radar");
            assertEquals(RadarConfig.perBlock(), ClientRadar.radiusOf(be.key()), 0.01);
            // Later frames are deltas against what the client holds: a gone target leaves the client's list.
            drone.discard();
            Host.tick(20);
            assertTrue(ClientRadar.contacts(be.key()).isEmpty());
        } finally {
            drone.discard();
        }
    }

    @Test
    void wallsMergeIntoRectanglesAndStationsAddRange() {
        Host.player().moveTo(R.X + 1.5, 64, 6.5, 180f, 0f);
        BlockPos b = A.offset(1, 0, 0), c = A.offset(2, 0, 0);
        R.place(A, "serveradar:radar_screen");
        R.place(b, "serveradar:radar_screen");
        R.place(c, "serveradar:radar_screen");
        assertEquals(net.minecraft.core.Direction.SOUTH, R.level().getBlockState(A).getValue(RadarBlock.FACING));
        Host.tick(1);
        RadarBlockEntity ea = be(A), eb = be(b), ec = be(c);
        assertEquals(3, ea.groupSize());
        assertEquals(ea.key(), ec.key());
        assertEquals(1, RadarBlockEntity.masters(R.level()).stream().filter(m -> m.key() == ea.key()).count());
        assertEquals(Math.min(3 * RadarConfig.perBlock(), RadarConfig.aaRange()), ea.radius(), 0.01);
        // Removing the middle block splits the wall at once.
        Host.breakBlock(b, net.minecraft.core.Direction.UP);
        Host.tick(1);
        assertEquals(1, ea.groupSize());
        assertEquals(1, ec.groupSize());
        assertTrue(ea.isMaster() && ec.isMaster());
        // Back to a row of three, then one block on top: an L is no rectangle, so every block stands alone.
        R.place(b, "serveradar:radar_screen");
        stack(A);
        Host.tick(1);
        assertEquals(1, ea.groupSize());
        assertTrue(ec.isMaster());
        // Filled up to 3 x 2: one screen of six (blocks not next to a change catch up on the periodic regroup).
        stack(b);
        stack(c);
        Host.tick(200);
        assertEquals(6, ea.groupSize());
        assertEquals(ea.key(), be(c.above()).key());
        // A friendly station closer than 40 blocks adds its radius.
        BlockPos st = A.offset(0, 0, 20);
        R.place(st, "serveradar:radar_station");
        Host.tick(41);
        RadarStationBE s = (RadarStationBE) R.level().getBlockEntity(st);
        assertEquals((int) s.radius(), ea.bonus);
        assertEquals(Math.min(6 * RadarConfig.perBlock() + ea.bonus, RadarConfig.aaRange()), ea.radius(), 0.01);
        R.clear(st.below(), st);
    }

    /** RADAR-1: up to 25 blocks make one screen, its radius stops at aa.range; contacts go only to players within 80 blocks. */
    @Test
    void groupLimitRangeCapAndNearbyPlayers() {
        BlockPos w = new BlockPos(R.X + 6000, 64, 0);
        Host.player().moveTo(w.getX() + 12.5, 64, 85.5, 180f, 0f);
        try {
            for (int i = 0; i < 25; i++) R.place(w.offset(i, 0, 0), "serveradar:radar_screen");
            Host.tick(1);
            RadarBlockEntity m = be(w);
            assertEquals(25, m.groupSize());
            assertTrue(25 * RadarConfig.perBlock() > RadarConfig.aaRange());
            assertEquals(RadarConfig.aaRange(), m.radius(), 0.01);
            // The wall's centre is 85 blocks from the player: nothing is sent; at 75 it is.
            Host.tick(12);
            assertFalse(ClientRadar.live(m.key()));
            Host.player().moveTo(w.getX() + 12.5, 64, 75.5, 180f, 0f);
            Host.tick(12);
            assertTrue(ClientRadar.live(m.key()));
            // A 26th block: over the limit, every block stands alone.
            R.place(w.offset(25, 0, 0), "serveradar:radar_screen");
            Host.tick(200);
            assertEquals(1, m.groupSize());
            assertEquals(1, be(w.offset(12, 0, 0)).groupSize());
        } finally {
            R.clear(w.below(), w.offset(25, 0, 0));
        }
    }

    /** Places a screen on top of the screen at p, clicking its top face. */
    static void stack(BlockPos p) {
        R.hold("serveradar:radar_screen", 1);
        Host.useItemOn(p, net.minecraft.core.Direction.UP, net.minecraft.world.InteractionHand.MAIN_HAND);
    }

    static RadarBlockEntity be(BlockPos p) {
        return (RadarBlockEntity) R.level().getBlockEntity(p);
    }

    @Test
    void radarImageDrawsContactsByClass() {
        long key = 77L;
        ClientRadar.put(new Net.Contacts(key, 50f, java.util.List.of(
                new Contact(1, 25f, 0f, 0f, 0f, 0f, (byte) 0, (byte) 0),
                new Contact(2, -25f, 0f, 0f, 0f, 0f, (byte) 1, (byte) 0))));
        net.minecraft.resources.ResourceLocation loc = ClientRadar.texture(key, 128, 128, 50f);
        var tex = (net.minecraft.client.renderer.texture.DynamicTexture)
                net.minecraft.client.Minecraft.getInstance().getTextureManager().getTexture(loc);
        float px = 25f * RadarImage.radiusTex(128, 128, 1f) / 50f;
        int foe = tex.getPixels().getPixelRGBA(Math.round(64 + px), 64), own = tex.getPixels().getPixelRGBA(Math.round(64 - px), 64);
        // ABGR: red in the low byte. Foes red, own green.
        assertTrue((foe & 0xFF) > ((foe >> 8) & 0xFF), Integer.toHexString(foe));
        assertTrue(((own >> 8) & 0xFF) > (own & 0xFF), Integer.toHexString(own));
    }
}
