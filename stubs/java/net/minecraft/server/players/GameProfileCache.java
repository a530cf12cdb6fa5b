/* Stand-in for Minecraft 1.21.1's GameProfileCache (stubs/): profiles of the players seen by this server. */
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public class GameProfileCache {
    private final Map<UUID, GameProfile> byId = new HashMap<>();

    public void add(GameProfile profile) { byId.put(profile.getId(), profile); }

    public Optional<GameProfile> get(UUID id) { return Optional.ofNullable(byId.get(id)); }

    public Optional<GameProfile> get(String name) {
        for (GameProfile p : byId.values()) if (p.getName().equalsIgnoreCase(name)) return Optional.of(p);
        return Optional.empty();
    }
}
