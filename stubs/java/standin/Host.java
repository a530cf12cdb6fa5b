/* Stand-in host (stubs/): plays the game's part for the mods in one process: loads the mods that
   META-INF/neoforge.mods.toml lists, posts the start-up events, runs an integrated server with one level and
   one local operator (spawned on a block of stone), and offers the calls a player makes (commands, ticks, using
   items, interacting, keys, sneaking, screen buttons and mouse clicks where they are drawn, typing) and what the
   player sees on screen. Config files changed on disk are read again before each command and run of ticks. The
   launcher and the tests both drive the game through these calls. */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.mojang.authlib.GameProfile;

import de.maxhenkel.voicechat.VoicechatHost;
import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.ParallelDispatchEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class Host {
    private static final Logger LOG = LoggerFactory.getLogger("host");

    /** Companion mods the code checks for, loaded next to the listed ones: id -> entry class (or none). */
    private static final String[][] COMPANIONS = {
        { "tacz", "com.tacz.guns.GunMod" },
        { "voicechat", null },
    };

    /** The order registries get their RegisterEvent: what later entries' suppliers read comes first. */
    private static final List<ResourceKey<? extends Registry<?>>> REGISTRY_ORDER = List.of(
            Registries.DATA_COMPONENT_TYPE, Registries.SOUND_EVENT, Registries.MOB_EFFECT, Registries.ARMOR_MATERIAL,
            Registries.BLOCK, Registries.ENTITY_TYPE, Registries.BLOCK_ENTITY_TYPE, Registries.ITEM, Registries.MENU,
            Registries.CREATIVE_MODE_TAB);

    private record ModEntry(String id, String version, String entryClass) {
    }

    private static final Map<String, ModContainer> MODS = new LinkedHashMap<>();
    private static MinecraftServer server;
    private static ServerPlayer player;
    private static LocalPlayer local;
    private static boolean loaded;
    private static int subscribers;

    private Host() {
    }

    public static MinecraftServer server() {
        return server;
    }

    public static ServerPlayer player() {
        return player;
    }

    public static LocalPlayer localPlayer() {
        return local;
    }

    // ------------------------------------------------------------------ start

    /** Loads the mods and posts the start-up events (once per JVM), then starts the server and logs the local
     *  player in (again after a stop). */
    public static synchronized void boot() {
        if (!loaded) {
            loaded = true;
            loadMods();
        }
        if (server == null) {
            startServer();
            login();
            LOG.info("Ready: {} mods, player {} in {}", MODS.size(), player.getGameProfile().getName(),
                    player.level().dimension().location());
        }
    }

    private static void loadMods() {
        List<ModEntry> entries = new ArrayList<>(readModsToml());
        for (String[] c : COMPANIONS) {
            entries.add(new ModEntry(c[0], "1.0.0", c[1]));
        }
        for (ModEntry e : entries) {
            ModContainer container = new ModContainer(e.id(), e.version(), BusBuilder.builder().build());
            MODS.put(e.id(), container);
            ModList.get().add(container);
        }
        List<Class<?>> classes = scanClasses();
        for (ModEntry e : entries) {
            construct(e, MODS.get(e.id()));
            registerSubscribers(e.id(), entries, classes);
        }
        loadVoicePlugins(classes);
        LOG.info("Registered {} event subscriber classes out of {} project classes", subscribers, classes.size());

        for (ResourceKey<? extends Registry<?>> key : registryOrder()) {
            postModBus(() -> new RegisterEvent(key));
        }
        postModBus(RegisterPayloadHandlersEvent::new);
        NetworkRegistry.setup();
        for (ModContainer c : MODS.values()) {
            c.getEventBus().post(new FMLCommonSetupEvent(c));
        }
        ParallelDispatchEvent.runEnqueuedWork();
        clientSetup();
    }

    /** The [[mods]] tables of META-INF/neoforge.mods.toml: modId, version and entryClass. */
    private static List<ModEntry> readModsToml() {
        List<ModEntry> out = new ArrayList<>();
        String text;
        try (InputStream in = Host.class.getResourceAsStream("/META-INF/neoforge.mods.toml")) {
            if (in == null) {
                throw new IllegalStateException("META-INF/neoforge.mods.toml is not on the classpath");
            }
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read neoforge.mods.toml", e);
        }
        Map<String, String> table = null;
        for (String raw : (text + "\n[[end]]").split("\n")) {
            String line = raw.trim();
            if (line.startsWith("[")) {
                if (table != null) {
                    out.add(new ModEntry(table.get("modId"), table.getOrDefault("version", "1.0.0"),
                            table.get("entryClass")));
                }
                table = line.equals("[[mods]]") ? new LinkedHashMap<>() : null;
            } else if (table != null && line.contains("=") && !line.startsWith("#")) {
                int eq = line.indexOf('=');
                String value = line.substring(eq + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                table.put(line.substring(0, eq).trim(), value);
            }
        }
        return out;
    }

    /** The project's classes (com/example, com/dralevio) found through the class loader (directories and jars),
     *  loaded without initialising. */
    private static List<Class<?>> scanClasses() {
        ClassLoader loader = Host.class.getClassLoader();
        Set<String> names = new TreeSet<>();
        for (String root : new String[] { "com/example", "com/dralevio" }) {
            try {
                Enumeration<URL> urls = loader.getResources(root);
                while (urls.hasMoreElements()) {
                    URL url = urls.nextElement();
                    if (url.getProtocol().equals("file")) {
                        Path dir = Paths.get(url.toURI());
                        Path base = dir;
                        for (int i = 0; i < root.split("/").length; i++) {
                            base = base.getParent();
                        }
                        Path top = base;
                        try (Stream<Path> files = Files.walk(dir)) {
                            files.filter(f -> f.toString().endsWith(".class"))
                                    .forEach(f -> names.add(className(top.relativize(f).toString())));
                        }
                    } else if (url.getProtocol().equals("jar")) {
                        String file = url.getPath().substring(0, url.getPath().indexOf("!/"));
                        try (JarFile jar = new JarFile(Paths.get(new URL(file).toURI()).toFile())) {
                            Enumeration<JarEntry> en = jar.entries();
                            while (en.hasMoreElements()) {
                                String n = en.nextElement().getName();
                                if (n.startsWith(root + "/") && n.endsWith(".class")) {
                                    names.add(className(n));
                                }
                            }
                        }
                    }
                }
            } catch (IOException | URISyntaxException e) {
                throw new IllegalStateException("Cannot scan the classpath under " + root, e);
            }
        }
        List<Class<?>> out = new ArrayList<>();
        for (String n : names) {
            try {
                out.add(Class.forName(n, false, loader));
            } catch (ClassNotFoundException | LinkageError e) {
                LOG.debug("Skipping class {}: {}", n, e.toString());
            }
        }
        return out;
    }

    private static String className(String path) {
        return path.replace('\\', '/').replace('/', '.').substring(0, path.length() - ".class".length());
    }

    /** Builds the mod's entry class with what its constructor asks for (its mod bus, container, side). */
    private static void construct(ModEntry e, ModContainer container) {
        if (e.entryClass() == null) {
            return;
        }
        try {
            Class<?> cls = Class.forName(e.entryClass());
            Constructor<?> ctor = null;
            for (Constructor<?> c : cls.getConstructors()) {
                if (Arrays.stream(c.getParameterTypes()).allMatch(
                        t -> t == IEventBus.class || t == ModContainer.class || t == Dist.class)) {
                    ctor = c;
                }
            }
            if (ctor == null) {
                throw new IllegalStateException("No constructor of " + cls + " takes (IEventBus, ModContainer, Dist)");
            }
            Class<?>[] types = ctor.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                args[i] = types[i] == IEventBus.class ? container.getEventBus()
                        : types[i] == ModContainer.class ? container : Dist.CLIENT;
            }
            ctor.newInstance(args);
            LOG.info("Constructed mod {} ({})", e.id(), e.entryClass());
        } catch (InvocationTargetException ex) {
            throw new IllegalStateException("Mod " + e.id() + " failed to construct", ex.getCause());
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Mod " + e.id() + " failed to load: " + ex, ex);
        }
    }

    /** Registers the @EventBusSubscriber classes of one mod (modid, or by package when it names none). */
    private static void registerSubscribers(String modId, List<ModEntry> entries, List<Class<?>> classes) {
        for (Class<?> cls : classes) {
            EventBusSubscriber sub = cls.getAnnotation(EventBusSubscriber.class);
            if (sub == null || !Arrays.asList(sub.value()).contains(Dist.CLIENT)) {
                continue;
            }
            String owner = sub.modid().isEmpty() ? ownerByPackage(cls, entries) : sub.modid();
            if (!modId.equals(owner)) {
                continue;
            }
            ModContainer c = MODS.get(modId);
            IEventBus bus = sub.bus() == EventBusSubscriber.Bus.MOD ? c.getEventBus() : NeoForge.EVENT_BUS;
            try {
                bus.register(cls);
                subscribers++;
            } catch (RuntimeException ex) {
                LOG.error("Cannot register event subscriber {}: {}", cls.getName(), ex.getMessage());
            }
        }
    }

    /** The mod whose entry class shares the longest package prefix with the class; the first mod otherwise. */
    private static String ownerByPackage(Class<?> cls, List<ModEntry> entries) {
        String best = entries.get(0).id();
        int bestLen = -1;
        for (ModEntry e : entries) {
            if (e.entryClass() == null) {
                continue;
            }
            String pkg = e.entryClass().substring(0, e.entryClass().lastIndexOf('.') + 1);
            if (cls.getName().startsWith(pkg) && pkg.length() > bestLen) {
                best = e.id();
                bestLen = pkg.length();
            }
        }
        return best;
    }

    private static void loadVoicePlugins(List<Class<?>> classes) {
        for (Class<?> cls : classes) {
            if (cls.isAnnotationPresent(ForgeVoicechatPlugin.class) && VoicechatPlugin.class.isAssignableFrom(cls)) {
                try {
                    VoicechatHost.load((VoicechatPlugin) cls.getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException ex) {
                    LOG.error("Cannot load voice chat plugin {}", cls.getName(), ex);
                }
            }
        }
    }

    private static List<ResourceKey<? extends Registry<?>>> registryOrder() {
        List<ResourceKey<? extends Registry<?>>> order = new ArrayList<>(REGISTRY_ORDER);
        for (ResourceKey<? extends Registry<?>> k : DeferredRegister.knownRegistries()) {
            if (!order.contains(k)) {
                order.add(k);
            }
        }
        return order;
    }

    /** Posts a fresh event of the kind on every mod bus, in load order. */
    private static void postModBus(java.util.function.Supplier<? extends Event> event) {
        for (ModContainer c : MODS.values()) {
            c.getEventBus().post(event.get());
        }
    }

    private static void clientSetup() {
        Minecraft mc = Minecraft.getInstance();
        mc.setResourceManager(new ClasspathResourceManager("assets"));
        for (ModContainer c : MODS.values()) {
            c.getEventBus().post(new FMLClientSetupEvent(c));
        }
        postModBus(RegisterKeyMappingsEvent::new);
        postModBus(RegisterColorHandlersEvent.Item::new);
        postModBus(() -> new EntityRenderersEvent.RegisterLayerDefinitions(mc.getEntityModels().definitions()));
        postModBus(() -> new EntityRenderersEvent.RegisterRenderers(mc.getEntityRenderDispatcher().providers(),
                mc.getBlockEntityRenderDispatcher().providers()));
        mc.getEntityRenderDispatcher().createRenderers();
        mc.getBlockEntityRenderDispatcher().createRenderers(mc);
        postModBus(() -> new EntityRenderersEvent.AddLayers(mc.getEntityRenderDispatcher().playerRenderers(),
                mc.getEntityModels()));
        postModBus(() -> new ModelEvent.RegisterAdditional(mc.getModelManager().additional()));
        postModBus(RegisterMenuScreensEvent::new);
        postModBus(() -> new RegisterGuiLayersEvent(mc.gui.layers()));
        postModBus(RegisterClientExtensionsEvent::new);
        List<PreparableReloadListener> reload = new ArrayList<>();
        postModBus(() -> new RegisterClientReloadListenersEvent(reload));
        for (PreparableReloadListener l : reload) {
            if (l instanceof ResourceManagerReloadListener r) {
                r.onResourceManagerReload(mc.getResourceManager());
            }
        }
        ParallelDispatchEvent.runEnqueuedWork();
    }

    private static void startServer() {
        server = new MinecraftServer(FMLPaths.GAMEDIR.get().resolve("saves").resolve("world"));
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        for (ServerLevel level : server.getAllLevels()) {
            NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
        }
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        VoicechatHost.serverStarted();
    }

    private static void login() {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8)),
                "Dev");
        server.setSingleplayerProfile(profile);
        ServerLevel level = server.overworld();
        level.setBlock(new BlockPos(0, 63, 0), Blocks.STONE.defaultBlockState(), 3); // the ground the player spawns on
        player = new ServerPlayer(server, level, profile);
        player.connection = new ServerGamePacketListenerImpl(server, player);
        player.setPermissionLevel(4);
        player.moveTo(0.5, 64.0, 0.5, 0.0F, 0.0F);

        Minecraft mc = Minecraft.getInstance();
        ClientLevel clientLevel = new ClientLevel(level);
        local = new LocalPlayer(clientLevel, profile, new ClientPacketListener(mc));
        local.setPermissionLevel(4);
        local.moveTo(0.5, 64.0, 0.5, 0.0F, 0.0F);
        local.setId(player.getId()); // as in single player, the client's player has its server twin's entity id
        NetworkRegistry.connect(() -> player, () -> local, level::registryAccess);
        ClientPacketListener.commandSink = c -> command("/" + c);

        server.getPlayerList().placeNewPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        mc.joinWorld(local, clientLevel);
        NeoForge.EVENT_BUS.post(new LevelEvent.Load(clientLevel));
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(mc.gameMode, local));
        VoicechatHost.connect(player.getUUID());
        pump();
    }

    // ------------------------------------------------------------------ what a player does

    /** Runs a chat command ("/..." or without the slash) as the player; returns the command's result. */
    public static int command(String line) {
        ModConfig.reloadChanged();
        NetworkRegistry.flushToServer();
        int r = server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
        pump();
        return r;
    }

    /** Says a chat line: ServerChatEvent, then the line goes to everyone unless a handler cancelled it. */
    public static void chat(String text) {
        if (!NeoForge.EVENT_BUS.post(new ServerChatEvent(player, text)).isCanceled()) {
            server.getPlayerList().broadcastSystemMessage(
                    Component.literal("<" + player.getGameProfile().getName() + "> " + text), false);
        }
        pump();
    }

    /** Types the text into the open screen, a character at a time (into its focused widget). */
    public static void type(String text) {
        Minecraft mc = Minecraft.getInstance();
        for (char c : text.toCharArray()) mc.keyboardHandler.charTyped(mc.getWindow().getWindow(), c, 0);
        pump();
    }

    /** n game ticks: delivered payloads, the server tick (levels, entities), then the client tick (each client-side
     *  entity that rides nothing, with its riders). */
    public static void tick(int n) {
        Minecraft mc = Minecraft.getInstance();
        ModConfig.reloadChanged();
        for (int i = 0; i < n; i++) {
            NetworkRegistry.flushToServer();
            server.tick();
            ((ClientLevel) local.level()).sync();
            NetworkRegistry.flushToClient();
            local.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
            mc.tick();
            ClientLevel cl = (ClientLevel) local.level();
            for (Entity e : cl.entityList()) {
                if (e.level() == cl && !e.isRemoved() && !e.isPassenger()) cl.tickNonPassenger(e);
            }
        }
        pump();
    }

    /** Holds the sneak key for two ticks: the client's tick sees key.sneak pressed, then the server player, told by
     *  the shift-key packet, sneaks through its tick (a rider leaves its vehicle); then both let go. */
    public static void sneak() {
        KeyMapping key = Minecraft.getInstance().options.keyShift;
        key.press();
        tick(1);
        player.setShiftKeyDown(true);
        tick(1);
        key.release();
        player.setShiftKeyDown(false);
        pump();
    }

    /** Respawns the player as a new entity: PlayerEvent.Clone (old to new), then PlayerRespawnEvent. */
    public static void respawn() {
        ServerPlayer old = player;
        boolean death = old.isDeadOrDying();
        server.getPlayerList().remove(old);
        ServerPlayer fresh = new ServerPlayer(server, server.overworld(), old.getGameProfile());
        fresh.connection = new ServerGamePacketListenerImpl(server, fresh);
        fresh.setPermissionLevel(old.getPermissionLevel());
        fresh.moveTo(0.5, 64.0, 0.5, 0.0F, 0.0F);
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, old, death));
        player = fresh;
        local.setId(fresh.getId());
        server.getPlayerList().placeNewPlayer(fresh);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh, false));
        pump();
    }

    /** Right-click with the hand's item on a block face, as the client and then the server run it:
     *  RightClickBlock, the block's use, then the item's. Returns the server's result. */
    public static InteractionResult useItemOn(BlockPos pos, Direction face, InteractionHand hand) {
        settle();
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).add(face.getStepX() * 0.5,
                face.getStepY() * 0.5, face.getStepZ() * 0.5), face, pos, false);
        useItemOnAs(local, hand, hit);
        pump();
        InteractionResult result = useItemOnAs(player, hand, hit);
        pump();
        return result;
    }

    private static InteractionResult useItemOnAs(Player p, InteractionHand hand, BlockHitResult hit) {
        PlayerInteractEvent.RightClickBlock ev = NeoForge.EVENT_BUS.post(
                new PlayerInteractEvent.RightClickBlock(p, hand, hit.getBlockPos(), hit));
        if (ev.isCanceled()) {
            return ev.getCancellationResult();
        }
        Level level = p.level();
        ItemStack stack = p.getItemInHand(hand);
        BlockState state = level.getBlockState(hit.getBlockPos());
        ItemInteractionResult r = state.useItemOn(stack, level, p, hand, hit);
        if (r.consumesAction()) {
            return r.result();
        }
        InteractionResult result = InteractionResult.PASS;
        if (r == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
            result = state.useWithoutItem(level, p, hit);
        }
        if (!result.consumesAction() && !stack.isEmpty()) {
            result = stack.getItem().useOn(new UseOnContext(p, hand, hit));
        }
        return result;
    }

    /** Right-click with the hand's item in the air, as the client (when its hand holds something) and then
     *  the server run it: PASS while the item is on cooldown, else RightClickItem, then the item's use. Returns
     *  the server's result. */
    public static InteractionResult useItem(InteractionHand hand) {
        settle();
        if (!local.getItemInHand(hand).isEmpty()) {
            useItemAs(local, hand);
            pump();
        }
        InteractionResult result = useItemAs(player, hand);
        pump();
        return result;
    }

    private static InteractionResult useItemAs(Player p, InteractionHand hand) {
        if (p.getCooldowns().isOnCooldown(p.getItemInHand(hand).getItem())) {
            return InteractionResult.PASS;
        }
        PlayerInteractEvent.RightClickItem ev = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(p, hand));
        if (ev.isCanceled()) {
            return ev.getCancellationResult();
        }
        ItemStack stack = p.getItemInHand(hand);
        InteractionResultHolder<ItemStack> r = stack.getItem().use(p.level(), p, hand);
        if (r.getObject() != stack) {
            p.setItemInHand(hand, r.getObject());
        }
        return r.getResult();
    }

    /** Right-click on an entity, server side only (the client shares the server's entity objects here):
     *  EntityInteractSpecific, EntityInteract, the entity's interact, then the item's. */
    public static InteractionResult interact(Entity target, InteractionHand hand) {
        settle();
        InteractionResult result;
        PlayerInteractEvent.EntityInteractSpecific specific = NeoForge.EVENT_BUS.post(
                new PlayerInteractEvent.EntityInteractSpecific(player, hand, target, Vec3.ZERO));
        if (specific.isCanceled()) {
            result = specific.getCancellationResult();
        } else {
            PlayerInteractEvent.EntityInteract ev = NeoForge.EVENT_BUS.post(
                    new PlayerInteractEvent.EntityInteract(player, hand, target));
            if (ev.isCanceled()) {
                result = ev.getCancellationResult();
            } else {
                result = target.interact(player, hand);
                ItemStack stack = player.getItemInHand(hand);
                if (!result.consumesAction() && target instanceof LivingEntity living && !stack.isEmpty()) {
                    result = stack.getItem().interactLivingEntity(stack, player, living, hand);
                }
            }
        }
        pump();
        return result;
    }

    /** Left-click on an entity: AttackEntityEvent, then a hit for the player's attack damage. */
    public static boolean attack(Entity target) {
        settle();
        boolean hit = false;
        if (!NeoForge.EVENT_BUS.post(new AttackEntityEvent(player, target)).isCanceled()) {
            hit = target.hurt(player.damageSources().playerAttack(player),
                    (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE));
        }
        pump();
        return hit;
    }

    /** Left-click breaking a block: LeftClickBlock (client, then server), BreakEvent, then the block is destroyed (dropping it
     *  unless the player is in creative). */
    public static boolean breakBlock(BlockPos pos, Direction face) {
        settle();
        ServerLevel level = player.serverLevel();
        boolean broken = false;
        if (!NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(local, pos, face)).isCanceled()
                && !NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, face)).isCanceled()) {
            BlockState state = level.getBlockState(pos);
            if (!NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) {
                state.getBlock().playerWillDestroy(level, pos, state, player);
                broken = level.destroyBlock(pos, !player.isCreative(), player);
            }
        }
        pump();
        return broken;
    }

    /** The drop key: one item (or the whole stack) of the selected slot becomes an item entity; ItemTossEvent
     *  may cancel it before it enters the level. */
    public static ItemEntity toss(boolean wholeStack) {
        settle();
        ItemStack selected = player.getInventory().getSelected();
        ItemEntity thrown = null;
        if (!selected.isEmpty()) {
            ItemStack stack = player.getInventory().removeItem(player.getInventory().selected,
                    wholeStack ? selected.getCount() : 1);
            ItemEntity e = new ItemEntity(player.level(), player.getX(), player.getEyeY() - 0.3, player.getZ(), stack);
            e.setDefaultPickUpDelay();
            if (!NeoForge.EVENT_BUS.post(new ItemTossEvent(e, player)).isCanceled()) {
                player.level().addFreshEntity(e);
                thrown = e;
            }
        }
        pump();
        return thrown;
    }

    /** Presses and releases a key mapping (by its name, e.g. key.inventory) across one client tick. */
    public static void pressKey(String name) {
        KeyMapping key = null;
        for (KeyMapping k : KeyMapping.all()) {
            if (k.getName().equals(name)) {
                key = k;
            }
        }
        if (key == null) {
            throw new IllegalArgumentException("No key mapping named " + name);
        }
        settle();
        key.press();
        Minecraft.getInstance().tick();
        key.release();
        pump();
    }

    /** Clicks the first visible, active widget of the open screen whose text contains the given text where frames
     *  draw it once the screen stands still, as a person clicks after an opening animation: its layout centre
     *  through the pose it is drawn with. True when the widget took the press. */
    public static boolean clickButton(String text) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen == null) {
            return false;
        }
        settle();
        AbstractWidget w = null;
        Matrix4f seen = null;
        for (int i = 0; i < 50; i++) {
            w = drawnWidget(text);
            if (w == null || w.drawnPose == null || w.drawnPose.equals(seen)) {
                break;
            }
            seen = w.drawnPose;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (w == null) {
            return false;
        }
        Vector3f at = new Vector3f(w.getX() + w.getWidth() / 2f, w.getY() + w.getHeight() / 2f, 0f);
        if (w.drawnPose != null) w.drawnPose.transformPosition(at);
        int presses = w.presses;
        mc.mouseHandler.moveTo(at.x, at.y);
        mc.mouseHandler.onPress(0, true);
        mc.mouseHandler.onPress(0, false);
        pump();
        return w.presses > presses;
    }

    /** Moves the pointer to a point of the window (GUI-scaled coordinates), draws a frame (what the player sees
     *  there) and, with a button (0 left, 1 right), presses and releases it there. */
    public static void clickAt(double x, double y, int button) {
        settle();
        Minecraft mc = Minecraft.getInstance();
        mc.mouseHandler.moveTo(x, y);
        frame();
        if (button >= 0) {
            mc.mouseHandler.onPress(button, true);
            mc.mouseHandler.onPress(button, false);
        }
        pump();
    }

    /** After one frame, the open screen's first visible, active widget with that text (null when none). */
    private static AbstractWidget drawnWidget(String text) {
        Screen screen = Minecraft.getInstance().screen;
        for (Renderable l : screen == null ? List.<Renderable>of() : screen.renderables) {
            if (l instanceof AbstractWidget w) w.drawnPose = null;
        }
        frame();
        screen = Minecraft.getInstance().screen;
        for (Renderable l : screen == null ? List.<Renderable>of() : screen.renderables) {
            if (l instanceof AbstractWidget w && w.visible && w.active && w.getMessage().getString().contains(text)) {
                return w;
            }
        }
        return null;
    }

    /** Draws one frame (against the dropped drawing) once what arrived is handled, as the game's frame runs its queued
     *  packets first; returns the texts it drew. */
    public static List<String> frame() {
        pump();
        return Minecraft.getInstance().renderFrame(0.0F).drawn;
    }

    /** What the player sees: the open screen's class (or none), its widgets' texts, the filled slots of its menu, and
     *  the texts one frame draws. */
    public static List<String> describeScreen() {
        List<String> drawn = frame();
        Screen screen = Minecraft.getInstance().screen;
        List<String> out = new ArrayList<>();
        out.add("screen " + (screen == null ? "none" : screen.getClass().getName()));
        for (Renderable l : screen == null ? List.<Renderable>of() : screen.renderables) {
            if (l instanceof AbstractWidget w && w.visible) {
                out.add("widget \"" + w.getMessage().getString() + "\"" + (w.active ? "" : " (inactive)"));
            }
        }
        if (screen instanceof AbstractContainerScreen<?> cs) {
            for (Slot slot : cs.getMenu().slots) {
                if (slot.hasItem()) {
                    out.add("slot " + slot.index + ": " + slot.getItem().getCount() + " "
                            + BuiltInRegistries.ITEM.getKey(slot.getItem().getItem()));
                }
            }
        }
        for (String t : drawn) {
            out.add("text \"" + t + "\"");
        }
        return out;
    }

    /** Delivers queued payloads both ways until none are left (bounded). */
    public static void pump() {
        if (local != null && local.level() instanceof ClientLevel cl) cl.sync();
        for (int i = 0; i < 64; i++) {
            if (NetworkRegistry.flushToServer() + NetworkRegistry.flushToClient() == 0) {
                return;
            }
        }
    }

    /** Before the player acts, as at a person's pace: the client has what the server sent, and the server has the
     *  client's hotbar choice (the game mode sends it before each action and each client tick). */
    private static void settle() {
        if (local == null || !(local.level() instanceof ClientLevel cl)) return;
        cl.sync();
        Minecraft.getInstance().gameMode.ensureHasSentCarriedItem();
    }

    /** Shuts down: stopping event, the player logs out, the levels unload, stopped event. */
    public static synchronized void stop() {
        if (server == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        NeoForge.EVENT_BUS.post(new PlayerEvent.SaveToFile(player,
                server.getWorldPath(new LevelResource("playerdata")).toFile(), player.getStringUUID()));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(mc.gameMode, local));
        server.getPlayerList().remove(player);
        VoicechatHost.disconnect(player.getUUID());
        NetworkRegistry.disconnect("Server closed");
        if (mc.level != null) {
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(mc.level));
        }
        mc.clearLevel();
        for (ServerLevel level : server.getAllLevels()) {
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        }
        VoicechatHost.serverStopped();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        server = null;
        LOG.info("Stopped");
    }
}
