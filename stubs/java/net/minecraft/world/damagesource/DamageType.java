/* Stand-in for Minecraft 1.21.1's DamageType (stubs/): a damage kind by its message id. */
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {
    public DamageType(String msgId) { this(msgId, 0.1f); }
}
