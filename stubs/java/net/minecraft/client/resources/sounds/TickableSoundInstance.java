/* Stand-in for Minecraft 1.21.1's TickableSoundInstance (stubs/): a sound updated every client tick until stopped. */
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();

    void tick();
}
