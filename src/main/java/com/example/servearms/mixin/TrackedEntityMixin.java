/*
 * Replaces the server's per-viewer tracking decision for entities FarView.tracked() accepts, using
 * a flat horizontal distance against FarView.blocks(). Membership of the viewer's connection in
 * seenBy drives pairing. A viewer is paired only when its connection is newly added and unpaired
 * only when it is actually removed, so pair and unpair messages never repeat.
 */
package com.example.servearms.mixin;

import com.example.servearms.FarView;

import java.util.Set;

import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While an entity is marked for far-vision, use a horizontal tracking radius
 * of {@link FarView#blocks()} for each viewer, pairing and unpairing the
 * entity as the viewer crosses it. Other entities keep vanilla behaviour.
 */
@Mixin(targets = "net.minecraft.server.level.ChunkMap$TrackedEntity")
public abstract class TrackedEntityMixin {

    @Shadow @Final Entity entity;
    @Shadow @Final ServerEntity serverEntity;
    @Shadow @Final Set<ServerPlayerConnection> seenBy;

    @Inject(method = "updatePlayer", at = @At("HEAD"), cancellable = true)
    private void servemil$farUpdate(ServerPlayer player, CallbackInfo ci) {
        if (!FarView.tracked(this.entity))
            return; // ordinary entity → vanilla handles it
        int blocks = FarView.blocks();
        // These early returns do not cancel, so vanilla updatePlayer still runs for this viewer.
        if (blocks <= 0 || player == this.entity)
            return; // disabled, or the viewer is the entity itself
        Vec3 d = player.position().subtract(this.entity.position());
        double range = blocks;
        // Height is ignored: squared x/z distance is compared with range squared. Example: blocks
        // 100 admits a viewer 60 east and 80 south (3600 + 6400 = 10000) at any y. The viewer must
        // also pass broadcastToPlayer and be in the same level.
        boolean canSee = d.x * d.x + d.z * d.z <= range * range
                && this.entity.broadcastToPlayer(player)
                && player.level() == this.entity.level();
        if (canSee) {
            if (this.seenBy.add(player.connection))
                this.serverEntity.addPairing(player);
        } else {
            if (this.seenBy.remove(player.connection))
                this.serverEntity.removePairing(player);
        }
        // Cancelling happens only on this far-vision path, so vanilla range checks cannot undo the
        // pairing decided above.
        ci.cancel(); // skip the vanilla updatePlayer
    }
}
