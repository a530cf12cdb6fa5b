/* Stand-in for Minecraft 1.21.1's ModelManager (stubs/): the models registered as additional, one plain model each;
   unknown ids give the missing model. */
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ModelManager {
    private final Set<ModelResourceLocation> additional = new LinkedHashSet<>();
    private final Map<ModelResourceLocation, BakedModel> baked = new HashMap<>();
    private final BakedModel missing = new Named(null);

    /** Host side: the set ModelEvent.RegisterAdditional fills. */
    public Set<ModelResourceLocation> additional() {
        return additional;
    }

    public BakedModel getModel(ModelResourceLocation id) {
        if (!additional.contains(id)) return missing;
        return baked.computeIfAbsent(id, Named::new);
    }

    record Named(ModelResourceLocation id) implements BakedModel {}
}
