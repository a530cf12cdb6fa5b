/* Stand-in for Minecraft 1.21.1's ClientboundBlockEntityDataPacket (stubs/): a block entity's update tag. */
package net.minecraft.network.protocol.game;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ClientboundBlockEntityDataPacket implements Packet<ClientGamePacketListener> {
    private final CompoundTag tag;

    private ClientboundBlockEntityDataPacket(CompoundTag tag) { this.tag = tag; }

    public static ClientboundBlockEntityDataPacket create(BlockEntity be) {
        // Passes empty registries, unlike Minecraft, which uses the registries of the block
        // entity's level.
        return new ClientboundBlockEntityDataPacket(be.getUpdateTag(RegistryAccess.EMPTY));
    }

    public CompoundTag getTag() { return tag; }
}
