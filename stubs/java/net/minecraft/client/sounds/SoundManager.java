/* Stand-in for Minecraft 1.21.1's SoundManager (stubs/): the set of playing sounds; tickable ones are ticked each client
   tick and leave when stopped, one-shots leave after a tick. No audio is made. */
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

public class SoundManager {
    private final Set<SoundInstance> playing = new LinkedHashSet<>();
    private final List<SoundInstance> history = new ArrayList<>();

    public void play(SoundInstance sound) {
        if (!sound.canPlaySound()) return;
        if (sound.getVolume() <= 0f && !sound.canStartSilent()) return;
        playing.add(sound);
        history.add(sound);
    }

    /** Every sound played so far, oldest first (for runs and tests to read). */
    public List<SoundInstance> history() {
        return history;
    }

    public void stop(SoundInstance sound) {
        playing.remove(sound);
    }

    public void stop() {
        playing.clear();
    }

    public boolean isActive(SoundInstance sound) {
        return playing.contains(sound);
    }

    /** Run by Minecraft.tick. */
    public void tick() {
        for (SoundInstance s : new ArrayList<>(playing)) {
            if (s instanceof TickableSoundInstance t) {
                t.tick();
                if (t.isStopped()) playing.remove(s);
            } else if (!s.isLooping()) {
                playing.remove(s);
            }
        }
    }
}
