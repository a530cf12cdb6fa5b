/* Stand-in for Minecraft 1.21.1's MultiBufferSource (stubs/): hands out vertex consumers that drop the vertices. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    class BufferSource implements MultiBufferSource {
        private int batches;

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return VertexConsumer.NONE;
        }

        public void endBatch() {
            batches++;
        }

        public void endBatch(RenderType type) {
            batches++;
        }
    }
}
