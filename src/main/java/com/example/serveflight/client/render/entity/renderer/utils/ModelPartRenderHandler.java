/*
 * Named-part callbacks of one vehicle renderer: a model part whose name has a consumer here is
 * drawn by that consumer instead of the plain box drawing.
 */
package com.example.serveflight.client.render.entity.renderer.utils;

import java.util.HashMap;
import java.util.Map;

public class ModelPartRenderHandler<T> {
    private final Map<String, ModelPartRenderer.RenderConsumer<? super T>> consumers = new HashMap<>();

    public ModelPartRenderHandler<T> add(String partName, ModelPartRenderer.RenderConsumer<? super T> consumer) {
        consumers.put(partName, consumer);
        return this;
    }

    public ModelPartRenderer.RenderConsumer<? super T> get(String partName) {
        return consumers.get(partName);
    }
}
