/* Stand-in for FML's FMLCommonSetupEvent (stubs/): common setup; enqueued work runs once every mod bus has seen the event. */
package net.neoforged.fml.event.lifecycle;

import net.neoforged.fml.ModContainer;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
    public FMLCommonSetupEvent(ModContainer container) {
        super(container);
    }
}
