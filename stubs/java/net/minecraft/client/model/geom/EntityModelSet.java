/* Stand-in for Minecraft 1.21.1's EntityModelSet (stubs/): the registered layer definitions, baked on request. */
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.client.model.geom.builders.LayerDefinition;

public class EntityModelSet {
    private final Map<ModelLayerLocation, Supplier<LayerDefinition>> definitions = new HashMap<>();

    /** Host side: the map RegisterLayerDefinitions fills. */
    public Map<ModelLayerLocation, Supplier<LayerDefinition>> definitions() {
        return definitions;
    }

    public ModelPart bakeLayer(ModelLayerLocation location) {
        Supplier<LayerDefinition> def = definitions.get(location);
        if (def == null) throw new IllegalArgumentException("No model for layer " + location);
        return def.get().bakeRoot();
    }
}
