/* Stand-in for Minecraft 1.21.1's Minecraft (stubs/): the single-player client: player, level, options, font,
   window, screen, camera, queued tasks, and a tick and a frame the host can run. */
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.util.ArrayDeque;
import java.util.Queue;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    private static Minecraft instance;

    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer(this);
    public final Gui gui = new Gui(this);
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public Screen screen;
    public HitResult hitResult;
    private Entity cameraEntity;
    private final Window window = new Window(854, 480, 2.0);
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final ModelManager modelManager = new ModelManager();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher(this);
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private ClientPacketListener connection;
    private net.minecraft.server.packs.resources.ResourceManager resourceManager;
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private float partialTick;

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        if (instance == null) new Minecraft();
        return instance;
    }

    /** Posts a client-side event on NeoForge's game bus. */
    public static <E extends Event> E post(E event) {
        return NeoForge.EVENT_BUS.post(event);
    }

    // ---- host side: log in, tick, frame ----

    /** Host side: the local player joins with this level; a packet listener and game mode come with it. */
    public void joinWorld(LocalPlayer player, ClientLevel level) {
        this.player = player;
        this.level = level;
        this.cameraEntity = player;
        this.connection = player.connection;
        this.gameMode = new MultiPlayerGameMode(this);
    }

    /** Host side: the player leaves; the screen is closed. */
    public void clearLevel() {
        setScreen(null);
        this.player = null;
        this.level = null;
        this.cameraEntity = null;
        this.gameMode = null;
        this.connection = null;
    }

    public void setResourceManager(net.minecraft.server.packs.resources.ResourceManager rm) {
        this.resourceManager = rm;
    }

    /** Host side: one client tick: queued tasks, tick events, the screen's tick, the game mode's tick, the vanilla
        keys and the sounds. As in the game, the game mode sends a changed hotbar choice before the keys are read. */
    public void tick() {
        post(new ClientTickEvent.Pre());
        runAllTasks();
        if (screen != null) screen.tick();
        if (player != null && level != null) pick();
        if (gameMode != null && player != null) gameMode.tick();
        if (screen == null && player != null) handleKeybinds();
        soundManager.tick();
        post(new ClientTickEvent.Post());
    }

    /** What the player looks at within reach: the nearest block or entity hit, else a miss at the reach end. */
    private void pick() {
        double reach = 4.5;
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(reach));
        HitResult best = level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        double bestD = best.getType() == HitResult.Type.MISS ? reach : best.getLocation().distanceTo(eye);
        for (Entity e : level.getEntities(player, new AABB(eye, end).inflate(1.0))) {
            if (e.isSpectator() || !e.isPickable()) continue;
            var hit = e.getBoundingBox().inflate(e.getPickRadius()).clip(eye, end);
            if (hit.isPresent() && hit.get().distanceTo(eye) < bestD) {
                bestD = hit.get().distanceTo(eye);
                best = new EntityHitResult(e, hit.get());
            }
        }
        hitResult = best;
    }

    /** The vanilla keys: perspective, hotbar, inventory, and attack/use/pick (posted as interaction triggers). */
    private void handleKeybinds() {
        while (options.keyTogglePerspective.consumeClick())
            options.setCameraType(options.getCameraType().cycle());
        for (int i = 0; i < 9; i++)
            while (options.keyHotbarSlots[i].consumeClick()) player.getInventory().selected = i;
        while (options.keyInventory.consumeClick()) {
            setScreen(player.isCreative() ? new net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen(player)
                    : new net.minecraft.client.gui.screens.inventory.InventoryScreen(player));
            if (screen != null) return;
        }
        while (options.keyAttack.consumeClick()) interact(0, options.keyAttack);
        while (options.keyUse.consumeClick()) interact(1, options.keyUse);
        while (options.keyPickItem.consumeClick()) interact(2, options.keyPickItem);
    }

    /** Posts the trigger (the vanilla attack/use that would follow is not rebuilt here). */
    private void interact(int button, KeyMapping key) {
        post(new InputEvent.InteractionKeyMappingTriggered(button, key, net.minecraft.world.InteractionHand.MAIN_HAND));
    }

    /** Host side: draws one frame against the dropped drawing: camera and FOV events, the level stages, the GUI
        layers, then the screen; returns the graphics it drew with. */
    public GuiGraphics renderFrame(float partialTick) {
        this.partialTick = partialTick;
        runAllTasks();
        DeltaTracker dt = DeltaTracker.of(partialTick);
        post(new RenderFrameEvent.Pre(dt));
        if (cameraEntity != null && level != null) gameRenderer.renderLevel(dt);
        GuiGraphics g = new GuiGraphics(this);
        if (level != null && !options.hideGui) gui.render(g, dt);
        if (screen != null)
            screen.renderWithTooltip(g, (int) mouseHandler.xpos(), (int) mouseHandler.ypos(), partialTick);
        g.flush();
        post(new RenderFrameEvent.Post(dt));
        return g;
    }

    public void runAllTasks() {
        Runnable r;
        while (true) {
            synchronized (tasks) {
                r = tasks.poll();
            }
            if (r == null) break;
            r.run();
        }
    }

    public float getPartialTick() {
        return partialTick;
    }

    // ---- used by the mods ----

    public void execute(Runnable task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    public void setScreen(Screen next) {
        ScreenEvent.Opening opening = null;
        if (next != null) {
            opening = post(new ScreenEvent.Opening(screen, next));
            if (opening.isCanceled()) return;
            next = opening.getNewScreen();
        }
        Screen old = this.screen;
        if (old != null && next != old) {
            old.removed();
            post(new ScreenEvent.Closing(old));
        }
        this.screen = next;
        if (next != null) {
            KeyMapping.releaseAll();
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public Window getWindow() {
        return window;
    }

    /** The stand-in window always has focus. */
    public boolean isWindowActive() {
        return true;
    }

    /** Single player pauses while a pausing screen is open. */
    public boolean isPaused() {
        return screen != null && screen.isPauseScreen();
    }

    public void pauseGame(boolean pauseOnly) {
        if (screen == null) setScreen(new net.minecraft.client.gui.screens.PauseScreen(!pauseOnly));
    }

    public Entity getCameraEntity() {
        return cameraEntity;
    }

    public void setCameraEntity(Entity entity) {
        this.cameraEntity = entity;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public net.minecraft.server.packs.resources.ResourceManager getResourceManager() {
        return resourceManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }
}
