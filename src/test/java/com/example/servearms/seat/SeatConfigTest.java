/*
 * Checks the seat table: the shipped defaults and the template files written into the config
 * directory, then SeatTable.parse merging an override layer onto a base layer. The override test
 * shows out-of-range values coming back limited, a seats array replacing the whole list while
 * missing fields fall back to the earlier layer, and any bad override being rejected as a whole
 * with its error kept.
 */
package com.example.servearms.seat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import net.neoforged.fml.loading.FMLPaths;

/** The shipped seat table with its config-dir overrides. */
class SeatConfigTest {
    @Test
    void shippedDefaultsLoadAndWriteTheTemplateFiles() {
        assertTrue(SeatConfig.enabled());
        SeatTable.Air fighter = SeatConfig.air("usa_fighter");
        assertEquals(1.0f, fighter.eye());
        assertEquals("pilot", fighter.roleOf(0));
        assertEquals("passenger", fighter.roleOf(1));
        assertArrayEquals(new float[] {0, 0, 0}, fighter.dOf(0));
        // An unknown aircraft gets the shared AIR_DEFAULT instance, compared by identity, while an
        // unknown turret gets null.
        assertTrue(SeatConfig.air("no_such_craft") == SeatTable.AIR_DEFAULT);
        assertNull(SeatConfig.turret("no_such_unit"));
        assertTrue(Files.exists(FMLPaths.CONFIGDIR.get().resolve("servemil-seats.defaults.json")));
        assertTrue(Files.exists(FMLPaths.CONFIGDIR.get().resolve("servemil-seats.json")));
    }

    @Test
    void overridesMergeFieldByFieldAndBadOnesAreReported() {
        // The first string is the base layer and the second the override. Each holds air entries
        // with eye and seats, and turret entries with frame, eye and cut.
        SeatTable t = SeatTable.parse(
                "{\"air\":{\"a\":{\"eye\":1.2,\"seats\":[{\"d\":[1,2,3],\"role\":\"pilot\"},{\"role\":\"gunner\"}]}},"
                        + "\"turret\":{\"t\":{\"frame\":\"turret\",\"eye\":[1,2,3],\"cut\":9},\"noeye\":{\"d\":[1,1,1]}}}",
                "{\"air\":{\"a\":{\"eye\":9,\"seats\":[{\"d\":[500,0,0]}]}},\"turret\":{\"t\":{\"role\":\"gunner\"}}}");
        assertNull(t.error);
        SeatTable.Air a = t.air("a");
        // The override's eye of 9 comes out as 2.5, and a seat offset of 500 comes out as 200.
        assertEquals(2.5f, a.eye());
        assertEquals(1, a.d().length, "a seats array replaces the list");
        assertArrayEquals(new float[] {200, 0, 0}, a.dOf(0));
        assertEquals("pilot", a.roleOf(0), "the role is inherited from the earlier layer");
        SeatTable.Turret tt = t.turret("t");
        // A frame of "turret" means not a hull. The cut of 9 comes out as 4, and role comes from
        // the override.
        assertFalse(tt.hull());
        assertEquals(4f, tt.cut());
        assertEquals("gunner", tt.role());
        // A turret that only the override introduces, and that has no eye, is left out.
        assertNull(t.turret("noeye"), "a new turret needs an eye");
        assertNotNull(SeatTable.parse("{}", "{broken").error);
        // Here b's eye is a string and is rejected. As a result, a's valid override of eye 2 is
        // not applied either.
        SeatTable bad = SeatTable.parse("{\"air\":{\"a\":{\"eye\":1.2}}}",
                "{\"air\":{\"a\":{\"eye\":2},\"b\":{\"eye\":\"high\"}}}");
        assertNotNull(bad.error);
        assertEquals(1.2f, bad.air("a").eye(), "a rejected override applies none of its entries");
    }
}
