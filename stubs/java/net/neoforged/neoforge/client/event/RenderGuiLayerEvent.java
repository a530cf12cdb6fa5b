/* Stand-in for NeoForge 21.1's RenderGuiLayerEvent (stubs/): posted around each HUD layer; cancelling Pre skips it. */
package net.neoforged.neoforge.client.event;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class RenderGuiLayerEvent extends Event {
    /**
     * Only the name has a getter in this stub; NeoForge also offers getGuiGraphics, getPartialTick
     * and getLayer.
     */
    private final GuiGraphics guiGraphics;
    private final DeltaTracker partialTick;
    private final ResourceLocation name;
    private final LayeredDraw.Layer layer;

    protected RenderGuiLayerEvent(GuiGraphics g, DeltaTracker dt, ResourceLocation name, LayeredDraw.Layer layer) {
        this.guiGraphics = g;
        this.partialTick = dt;
        this.name = name;
        this.layer = layer;
    }

    public ResourceLocation getName() {
        return name;
    }

    public static class Pre extends RenderGuiLayerEvent implements ICancellableEvent {
        public Pre(GuiGraphics g, DeltaTracker dt, ResourceLocation name, LayeredDraw.Layer layer) {
            super(g, dt, name, layer);
        }
    }

    public static class Post extends RenderGuiLayerEvent {
        public Post(GuiGraphics g, DeltaTracker dt, ResourceLocation name, LayeredDraw.Layer layer) {
            super(g, dt, name, layer);
        }
    }
}
