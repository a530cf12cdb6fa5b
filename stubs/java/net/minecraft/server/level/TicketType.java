/* Stand-in for Minecraft 1.21.1's TicketType (stubs/): a kind of chunk-loading ticket (chunks always load here). */
package net.minecraft.server.level;

import java.util.Comparator;

public class TicketType<T> {
    private final String name;
    private final Comparator<? super T> comparator;
    /**
     * Unread here; in Minecraft a nonzero timeout expires tickets after that many ticks.
     */
    private final long timeout;

    protected TicketType(String name, Comparator<? super T> comparator, long timeout) {
        this.name = name;
        this.comparator = comparator;
        this.timeout = timeout;
    }

    public static <T> TicketType<T> create(String name, Comparator<? super T> comparator) { return new TicketType<>(name, comparator, 0L); }

    public static <T> TicketType<T> create(String name, Comparator<? super T> comparator, int lifespan) {
        return new TicketType<>(name, comparator, lifespan);
    }

    @Override public String toString() { return name; }
}
