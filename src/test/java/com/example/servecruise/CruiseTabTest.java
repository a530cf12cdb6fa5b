/*
 * Opens the creative inventory as a creative-mode player and checks that the cruise tab lists its
 * items in one exact order, ending with the radio item from RadioReg.
 */
package com.example.servecruise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.example.servearty.Acdu;
import com.example.serveradio.RadioReg;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import standin.Host;

/** The cruise creative tab as the creative inventory builds it. */
class CruiseTabTest {
    @BeforeAll
    static void boot() {
        Host.boot();
    }

    @AfterEach
    void reset() {
        Minecraft.getInstance().setScreen(null);
        // Returns the local player to non-creative mode, undoing the switch the test makes.
        Host.localPlayer().setGameMode(false, false);
    }

    /** CRUISE-10, DRONE-7: the creative inventory lists silo, key, three missiles, the drone items and the radio. */
    @Test
    void creativeTab() {
        Host.localPlayer().setGameMode(true, false);
        // The key press must yield the creative screen before the tab's display items are read
        // below.
        Host.pressKey("key.inventory");
        assertInstanceOf(CreativeModeInventoryScreen.class, Minecraft.getInstance().screen);
        List<Item> shown = CruiseReg.TAB.get().getDisplayItems().stream().map(ItemStack::getItem).toList();
        // List equality checks order as well as contents, so reordering the tab's entries fails
        // this test.
        assertEquals(List.of(Acdu.item("cruise_silo"), Acdu.item("silo_key"), Acdu.item("cruise_missile_light"),
                Acdu.item("cruise_missile_medium"), Acdu.item("cruise_missile_heavy"), Acdu.item("recon_drone"),
                Acdu.item("drone_controller"), Acdu.item("drone_battery"), Acdu.item("drone_charger"),
                RadioReg.RADIO.get()), shown);
    }
}
