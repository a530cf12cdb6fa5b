/*
 * Runs a remote-control session for one drone. On init it moves the client camera into the drone
 * entity. Each tick it reads held keys straight from GLFW, adds any mouse-drag rotation gathered
 * since the last tick, and sends one control packet. Every fifth tick it also asks for status; the
 * reply arrives through update and is drawn by render as a HUD. Closing sends an exit action and
 * gives the camera back to the player; removed also restores the camera when the screen is
 * replaced some other way.
 */
package com.example.servedrone.client;

import com.example.servearms.UiStyle;
import com.example.servedrone.DroneEntity;
import com.example.servedrone.DroneNet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

/**
 * Пультовое управление дроном. Клиентская камера находится В дроне (вход в режим
 * переключает камеру; фон экрана не рисуется). Управление:
 * WASD/пробел/shift — движение; стрелки или ЛКМ-перетаскивание — разворот камеры.
 * F: отметка цели, G: наведение артиллерии, L: посадка. HUD: заряд, высота, дистанция.
 */
public class DroneScreen extends Screen {
    private final int id;
    /**
     * Shown until the first status reply arrives.
     */
    private DroneNet.DStat st = new DroneNet.DStat(0, 1, 0, 0, 0, 600, 0, "");
    /**
     * Last non-empty status message; render shows it for 5 seconds after shownAt.
     */
    private String shown = "";
    private long shownAt;
    private int ticks;

    private Entity prevCam;
    // накопленный поворот камеры от перетаскивания мышью
    private float pendYaw, pendPitch;

    public DroneScreen(int id, Entity ignored) {
        super(Component.literal("Дрон"));
        this.id = id;
    }

    @Override
    protected void init() {
        Minecraft mc = Minecraft.getInstance();
        if (prevCam == null) prevCam = mc.getCameraEntity();
        var d = mc.level == null ? null : mc.level.getEntity(id);
        // If the drone is not yet known on the client, the camera is left alone and the first tick
        // closes the screen.
        if (d instanceof DroneEntity) mc.setCameraEntity(d);

        // The buttons stack in a column 96 px from the right edge, 20 px apart, starting at y 40.
        int bx = width - 96, by = 40;
        addRenderableWidget(UiStyle.btn(Component.literal("Отметка [F]"), b -> act(DroneNet.MARK))
            .bounds(bx, by, 90, 16).build());
        addRenderableWidget(UiStyle.btn(Component.literal("Артиллерия [G]"), b -> act(DroneNet.ARTY))
            .bounds(bx, by + 20, 90, 16).build());
        addRenderableWidget(UiStyle.btn(Component.literal("Посадка [L]"), b -> act(DroneNet.LAND))
            .bounds(bx, by + 40, 90, 16).build());
        addRenderableWidget(UiStyle.btn(Component.literal("Выход [Esc]"), b -> onClose())
            .bounds(bx, by + 60, 90, 16).build());
    }

    // 0 выход, 1 посадка, 2 отметка, 3 артиллерия, 4 запрос состояния
    private void act(int op) {
        PacketDistributor.sendToServer(new DroneNet.DAct(op));
    }

    public void update(DroneNet.DStat st) {
        this.st = st;
        // Replies with an empty message keep the previous text, so status polls every 5 ticks
        // don't wipe it.
        if (!st.msg().isEmpty()) { shown = st.msg(); shownAt = UiStyle.now(); }
    }

    /**
     * Reads the physical key state instead of key events, so a held key produces input on every
     * tick.
     */
    private boolean key(int glfw) {
        return GLFW.glfwGetKey(Minecraft.getInstance().getWindow().getWindow(), glfw) == GLFW.GLFW_PRESS;
    }

    @Override
    public void tick() {
        Minecraft mc = Minecraft.getInstance();
        var d = mc.level == null ? null : mc.level.getEntity(id);
        // A missing or dead drone ends the session through onClose, which also sends the exit
        // action.
        if (!(d instanceof DroneEntity) || !d.isAlive()) { onClose(); return; }
        // Puts the camera back on the drone every tick if anything else has moved it.
        if (mc.getCameraEntity() != d) mc.setCameraEntity(d);

        // Each axis is -1, 0 or 1; holding both opposing keys cancels to 0.
        float fwd = (key(GLFW.GLFW_KEY_W) ? 1 : 0) - (key(GLFW.GLFW_KEY_S) ? 1 : 0);
        float strafe = (key(GLFW.GLFW_KEY_D) ? 1 : 0) - (key(GLFW.GLFW_KEY_A) ? 1 : 0);
        float up  = (key(GLFW.GLFW_KEY_SPACE) ? 1 : 0) - (key(GLFW.GLFW_KEY_LEFT_SHIFT) ? 1 : 0);
        // Arrows add 4 yaw and 3 pitch per tick on top of the drag; right arrow plus a 10 px drag
        // gives 4 + 5 = 9.
        float yaw = pendYaw + ((key(GLFW.GLFW_KEY_RIGHT) ? 4 : 0) - (key(GLFW.GLFW_KEY_LEFT) ? 4 : 0));
        float pit = pendPitch + ((key(GLFW.GLFW_KEY_DOWN) ? 3 : 0) - (key(GLFW.GLFW_KEY_UP) ? 3 : 0));
        // Cleared after reading so each drag is sent exactly once.
        pendYaw = pendPitch = 0;
        PacketDistributor.sendToServer(new DroneNet.DCtl(fwd, strafe, up, yaw, pit));

        // Sends the status request on ticks 5, 10, 15 and so on.
        if (++ticks % 5 == 0) act(DroneNet.POLL);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // Half a unit per pixel dragged, with any mouse button.
        pendYaw += (float) dx * 0.5F;
        pendPitch += (float) dy * 0.5F;
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (key == GLFW.GLFW_KEY_F) { act(DroneNet.MARK); return true; }
        if (key == GLFW.GLFW_KEY_G) { act(DroneNet.ARTY); return true; }
        if (key == GLFW.GLFW_KEY_L) { act(DroneNet.LAND); return true; }
        // Other keys, Escape included, go to Screen, which closes through onClose.
        return super.keyPressed(key, scan, mods);
    }

    /**
     * Not pausing, so the game keeps ticking while the drone is flown.
     */
    @Override public boolean isPauseScreen() { return false; }
    /**
     * Left empty so the view from the drone stays visible behind the HUD.
     */
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}

    @Override
    public void onClose() {
        Minecraft mc = Minecraft.getInstance();
        // Exit is sent before the screen is cleared; setScreen(null) then calls removed, which
        // finds the camera already on the player.
        act(DroneNet.CLOSE);
        if (mc.player != null) mc.setCameraEntity(mc.player);
        mc.setScreen(null);
    }

    @Override
    public void removed() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && mc.getCameraEntity() != mc.player)
            mc.setCameraEntity(mc.player);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        int cx = width / 2, cy = height / 2;
        // крестик прицела
        g.fill(cx - 10, cy, cx - 3, cy + 1, 0xCCFFFFFF);
        g.fill(cx + 3, cy, cx + 10, cy + 1, 0xCCFFFFFF);
        g.fill(cx, cy - 10, cx + 1, cy - 3, 0xCCFFFFFF);
        g.fill(cx, cy + 3, cx + 1, cy + 10, 0xCCFFFFFF);

        // HUD
        int x = 6, y = 6, w = 150;
        g.fill(x, y, x + w, y + 80, 0xB0101820);
        // A max battery of zero or less gives an empty bar instead of a division.
        float frac = st.maxBatt() <= 0 ? 0F : (float) st.batt() / st.maxBatt();
        // Above 0.3 is OK, above 0.12 is WARN, otherwise BAD; for example, 0.2 gives WARN.
        int charge = frac > 0.3F ? UiStyle.OK : frac > 0.12F ? UiStyle.WARN : UiStyle.BAD;
        String state = switch (st.state()) {
            case DroneEntity.LANDED -> "НА ЗЕМЛЕ";
            case DroneEntity.LINK_LOST -> "СВЯЗЬ ПОТЕРЯНА";
            case DroneEntity.CRASH -> "ПАДЕНИЕ";
            default -> "ПОЛЁТ";
        };
        g.drawString(font, "ДРОН-РАЗВЕДЧИК · " + state, x + 4, y + 4, UiStyle.TEXT, false);
        // Battery is divided by 20 before formatting, so 1200 becomes 60.
        g.drawString(font, "Заряд " + UiStyle.hms(st.batt() / 20), x + 4, y + 18, UiStyle.DIM, false);
        UiStyle.progress(g, x + 4, y + 29, w - 8, 5, frac, charge);
        g.drawString(font, "Высота " + st.alt() + " · до оператора " + st.dist() + "/" + st.range(),
            x + 4, y + 40, UiStyle.DIM, false);
        // The fill is capped at 1 and the range is floored at 1; with range 600, a distance of 520
        // is past 510 and turns the bar BAD.
        UiStyle.progress(g, x + 4, y + 51, w - 8, 4,
            Math.min(1F, (float) st.dist() / Math.max(1, st.range())),
            st.dist() > st.range() * 0.85F ? UiStyle.BAD : UiStyle.ACCENT);
        g.drawString(font, "Отметок страны на карте: " + st.marks(), x + 4, y + 62, UiStyle.DIM, false);

        if (!shown.isEmpty() && UiStyle.now() - shownAt < 5000)
            g.drawCenteredString(font, shown, cx, height - 40, UiStyle.TEXT);

        g.drawCenteredString(font, "WASD · Пробел/Shift высота · стрелки или ЛКМ-перетаскивание — камера",
            cx, height - 14, UiStyle.DIM);
        // Called last so the buttons are drawn over the HUD.
        super.render(g, mx, my, pt);
    }
}
