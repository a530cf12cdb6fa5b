/* Stand-in for Minecraft 1.21.1's Gui (stubs/): the HUD: title texts with their times, and the ordered GUI layers
   (vanilla ones draw nothing) run each frame with their NeoForge events. */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

public class Gui {
    private final Minecraft minecraft;
    private final List<Map.Entry<ResourceLocation, LayeredDraw.Layer>> layers = new ArrayList<>();
    private Component title;
    private Component subtitle;
    private int titleFadeInTime;
    private int titleStayTime;
    private int titleFadeOutTime;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        // The vanilla layers get empty bodies, so they draw nothing, unlike the game's HUD.
        for (ResourceLocation id : VanillaGuiLayers.ORDER) layers.add(Map.entry(id, (g, dt) -> {}));
    }

    /** Host side: the ordered layers, which RegisterGuiLayersEvent edits. */
    public List<Map.Entry<ResourceLocation, LayeredDraw.Layer>> layers() {
        return layers;
    }

    public void render(GuiGraphics g, DeltaTracker dt) {
        Minecraft.post(new RenderGuiEvent.Pre(g, dt));
        for (var entry : new ArrayList<>(layers)) {
            if (Minecraft.post(new RenderGuiLayerEvent.Pre(g, dt, entry.getKey(), entry.getValue())).isCanceled()) continue;
            entry.getValue().render(g, dt);
            Minecraft.post(new RenderGuiLayerEvent.Post(g, dt, entry.getKey(), entry.getValue()));
        }
        Minecraft.post(new RenderGuiEvent.Post(g, dt));
    }

    public void setTimes(int fadeIn, int stay, int fadeOut) {
        this.titleFadeInTime = fadeIn;
        this.titleStayTime = stay;
        this.titleFadeOutTime = fadeOut;
    }

    /**
     * Unlike the game, which also starts the title's display timer here, this stub only stores the
     * title and prints it to standard output.
     */
    public void setTitle(Component title) {
        this.title = title;
        System.out.println("[title] " + title.getString());
    }

    public void setSubtitle(Component subtitle) {
        this.subtitle = subtitle;
        System.out.println("[subtitle] " + subtitle.getString());
    }
}
