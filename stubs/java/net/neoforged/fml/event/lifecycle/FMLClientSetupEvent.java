/* Stand-in for FML's FMLClientSetupEvent (stubs/): client setup, posted on each mod bus after common setup. */
package net.neoforged.fml.event.lifecycle;

import net.neoforged.fml.ModContainer;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
    public FMLClientSetupEvent(ModContainer container) {
        super(container);
    }
}
