/* Stand-in for NeoForge 21.1's RegisterKeyMappingsEvent (stubs/): mods register their key mappings. A mapping already
   answers key presses from the moment it is made (KeyMapping.all()); registering only lists it for the options. */
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private static final List<KeyMapping> REGISTERED = new ArrayList<>();

    public void register(KeyMapping key) {
        if (!REGISTERED.contains(key)) REGISTERED.add(key);
    }
}
