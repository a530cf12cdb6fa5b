/* Stand-in for Minecraft 1.21.1's SyncedDataHolder (stubs/): the owner told when a synched value changes (Entity). */
package net.minecraft.network.syncher;

public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> accessor);
}
