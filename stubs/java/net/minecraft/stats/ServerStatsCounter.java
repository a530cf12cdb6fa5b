/* Stand-in for Minecraft 1.21.1's ServerStatsCounter (stubs/): a server player's statistics, kept in memory only. */
package net.minecraft.stats;

public class ServerStatsCounter extends StatsCounter {
}
