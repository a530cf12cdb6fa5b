/* Stand-in for NeoForge 21.1's RegisterGuiLayersEvent (stubs/): mods insert HUD layers into the Gui's ordered list. */
package net.neoforged.neoforge.client.event;

import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    private final List<Map.Entry<ResourceLocation, LayeredDraw.Layer>> layers;

    public RegisterGuiLayersEvent(List<Map.Entry<ResourceLocation, LayeredDraw.Layer>> layers) {
        this.layers = layers;
    }

    private int indexOf(ResourceLocation id) {
        for (int i = 0; i < layers.size(); i++)
            if (layers.get(i).getKey().equals(id)) return i;
        throw new IllegalArgumentException("Attempted to order against an unregistered layer " + id);
    }

    private void check(ResourceLocation id) {
        for (var e : layers)
            if (e.getKey().equals(id)) throw new IllegalArgumentException("Layer already registered: " + id);
    }

    public void registerAbove(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        check(id);
        layers.add(indexOf(other) + 1, Map.entry(id, layer));
    }

    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) {
        check(id);
        layers.add(Map.entry(id, layer));
    }
}
