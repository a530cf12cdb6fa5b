/* Stand-in for Minecraft 1.21.1's ServerChunkCache (stubs/): keeps the region tickets asked for (chunks are
   always present, so tickets change nothing). */
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;

public class ServerChunkCache extends ChunkSource {
    public final ChunkMap chunkMap = new ChunkMap();
    private final List<Ticket> tickets = new ArrayList<>();

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.add(new Ticket(type, pos.toLong(), distance, value));
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.remove(new Ticket(type, pos.toLong(), distance, value));
    }

    /** Chunks follow no one here (all are present). */
    public void move(ServerPlayer player) {}

    private record Ticket(TicketType<?> type, long pos, int distance, Object value) {
        @Override public boolean equals(Object o) {
            return o instanceof Ticket t && t.type == type && t.pos == pos && t.distance == distance && Objects.equals(t.value, value);
        }

        @Override public int hashCode() { return Objects.hash(type, pos, distance, value); }
    }
}
