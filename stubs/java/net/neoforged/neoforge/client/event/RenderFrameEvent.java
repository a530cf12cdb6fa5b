/* Stand-in for NeoForge 21.1's RenderFrameEvent (stubs/): posted before and after each frame. */
package net.neoforged.neoforge.client.event;

import net.minecraft.client.DeltaTracker;
import net.neoforged.bus.api.Event;

public abstract class RenderFrameEvent extends Event {
    private final DeltaTracker partialTick;

    protected RenderFrameEvent(DeltaTracker partialTick) {
        this.partialTick = partialTick;
    }

    public DeltaTracker getPartialTick() {
        return partialTick;
    }

    public static class Pre extends RenderFrameEvent {
        public Pre(DeltaTracker dt) {
            super(dt);
        }
    }

    public static class Post extends RenderFrameEvent {
        public Post(DeltaTracker dt) {
            super(dt);
        }
    }
}
