/* Stand-in for Minecraft 1.21.1's MinecraftServer (stubs/): the integrated server with one or more levels,
   its player list, commands, tick count and a task queue. tick() posts ServerTickEvent.Pre/Post around
   running queued tasks and ticking each level. */
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final Scoreboard scoreboard = new Scoreboard();
    private final GameProfileCache profileCache = new GameProfileCache();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread serverThread;
    private GameProfile singleplayerProfile;
    private int tickCount;
    private boolean runningTask;

    /** An integrated server with an overworld, run on the constructing thread; world files go under worldDir. */
    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        // The world folder exists, as for a real save: the code writes its own files there.
        worldDir.toFile().mkdirs();
        this.serverThread = Thread.currentThread();
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
    }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    public PlayerList getPlayerList() { return playerList; }

    public Commands getCommands() { return commands; }

    public Scoreboard getScoreboard() { return scoreboard; }

    public GameProfileCache getProfileCache() { return profileCache; }

    public int getTickCount() { return tickCount; }

    public Path getWorldPath(LevelResource resource) { return worldDir.resolve(resource.getId()).normalize(); }

    public void setSingleplayerProfile(GameProfile profile) { this.singleplayerProfile = profile; }

    public boolean isSingleplayerOwner(GameProfile profile) {
        return singleplayerProfile != null && singleplayerProfile.getId().equals(profile.getId());
    }

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    /** Runs now when called on the server thread outside a queued task, otherwise queues it for the next tick. */
    public void execute(Runnable task) {
        if (isSameThread() && !runningTask) task.run();
        else tasks.add(task);
    }

    public CompletableFuture<Void> submit(Runnable task) {
        CompletableFuture<Void> f = new CompletableFuture<>();
        execute(() -> {
            try {
                task.run();
                f.complete(null);
            } catch (RuntimeException e) {
                f.completeExceptionally(e);
            }
        });
        return f;
    }

    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        CompletableFuture<V> f = new CompletableFuture<>();
        execute(() -> {
            try {
                f.complete(task.get());
            } catch (RuntimeException e) {
                f.completeExceptionally(e);
            }
        });
        return f;
    }

    /** Queues the task for the next tick. */
    public void tell(Runnable task) { tasks.add(task); }

    /** Runs the queued tasks (those queued meanwhile wait for the next call). */
    public void runAllTasks() {
        int n = tasks.size();
        for (int i = 0; i < n; i++) {
            Runnable r = tasks.poll();
            if (r == null) break;
            runningTask = true;
            try {
                r.run();
            } finally {
                runningTask = false;
            }
        }
    }

    /** One server tick. */
    public void tick() {
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(() -> true, this));
        runAllTasks();
        for (ServerLevel level : levels.values()) level.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(() -> true, this));
    }
}
