/*
 * Client screen that offers four actions for one target entity id, arranged in a cross around the
 * screen centre: slot 0 at the top, 1 on the right, 2 at the bottom and 3 on the left. Each frame,
 * render works out the hovered slot from the mouse and reads item counts from the local player's
 * inventory through MedSupply. mouseClicked uses the same pick and enabled checks, then sends a
 * WoundNet.MedAct with an action code and the target, and closes the screen.
 */
package com.example.servearmor.combat;

import com.example.servearmor.combat.MedItem.Kind;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * RU: Radial medical menu: treat/revive, tourniquet, splint and drag.
 */
public final class MedWheelScreen extends Screen {
    /**
     * Entity id of the patient; 0 counts as no target and disables slots 0 to 2.
     */
    private final int target;
    private int hover = -1;
    /**
     * Both flags are fixed when the screen opens and are not refreshed while it stays open.
     */
    private final boolean targetDown, dragging;

    public MedWheelScreen(int target, boolean targetDown, boolean dragging) {
        super(Component.literal("Помощь"));
        this.target = target;
        this.targetDown = targetDown;
        this.dragging = dragging;
    }

    /**
     * Sums the MedSupply counts over all the given kinds, and returns 0 when there is no local
     * player.
     */
    private int count(Kind... kinds) {
        LocalPlayer player = Minecraft.getInstance().player;
        int total = 0;
        if (player != null) for (Kind kind : kinds) total += MedSupply.count(player, kind);
        return total;
    }

    private String label(int slot) {
        return switch (slot) {
            case 0 -> targetDown ? "Поднять" : "Лечить";
            case 1 -> "Жгут";
            case 2 -> "Шина";
            default -> dragging ? "Отпустить" : "Тащить";
        };
    }

    /**
     * Slot 0 counts different kinds depending on whether the target is downed. The value -1 marks
     * the drag slot as needing no item, and render uses it to choose that slot's note.
     */
    private int amount(int slot) {
        return switch (slot) {
            case 0 -> targetDown
                    ? count(Kind.MEDKIT_L, Kind.MEDKIT_S, Kind.ADRENALINE)
                    : count(Kind.BANDAGE, Kind.TOURNIQUET, Kind.SPLINT, Kind.MEDKIT_S,
                    Kind.MEDKIT_L, Kind.PAINKILLER);
            case 1 -> count(Kind.TOURNIQUET);
            case 2 -> count(Kind.SPLINT);
            default -> -1; // RU: Dragging needs no item.
        };
    }

    /**
     * Drag is available either to release a drag in progress or to start one on a downed target.
     * The item slots need a target, no drag in progress and at least one matching item.
     */
    private boolean enabled(int slot) {
        if (slot == 3) return dragging || targetDown;
        return target != 0 && !dragging && amount(slot) > 0;
    }

    /**
     * Returns the centre of the slot's box: 52 px above or below the screen centre, or 78 px to
     * the right or left.
     */
    private int[] pos(int slot) {
        int cx = width / 2, cy = height / 2;
        return switch (slot) {
            case 0 -> new int[]{cx, cy - 52};
            case 1 -> new int[]{cx + 78, cy};
            case 2 -> new int[]{cx, cy + 52};
            default -> new int[]{cx - 78, cy};
        };
    }

    /**
     * Example: a cursor 30 px right of centre and 10 px up gives 30*30 + 10*10 = 1000, which is at
     * least 400, and |dx| > |dy|, so the result is slot 1. Anything within a 20 px radius returns
     * -1, and ties where |dx| == |dy| go to the vertical slots.
     */
    private int pick(double x, double y) {
        double dx = x - width / 2, dy = y - height / 2;
        if (dx * dx + dy * dy < 400.0) return -1;
        if (Math.abs(dx) > Math.abs(dy)) return dx > 0 ? 1 : 3;
        return dy < 0 ? 0 : 2;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0x70000000);
        // Hover is recomputed every frame from the current mouse position, and the highlight only
        // applies to enabled slots.
        hover = pick(mouseX, mouseY);
        int cx = width / 2, cy = height / 2;
        graphics.drawCenteredString(font, "Помощь", cx, cy - 4, 0xFFFFFFFF);
        for (int slot = 0; slot < 4; slot++) {
            int[] p = pos(slot);
            boolean ok = enabled(slot), hot = hover == slot && ok;
            int w = 92;
            int h = 34;
            int x = p[0] - w / 2;
            int y = p[1] - h / 2;
            // Each box is 92 by 34 px, centred on pos, with a 2 px top strip that is green when
            // hovered, grey when enabled and dark when disabled.
            graphics.fill(x, y, x + w, y + h, hot ? 0xE0202A30 : 0xD0101418);
            graphics.fill(x, y, x + w, y + 2, ok ? (hot ? 0xFF4CD754 : 0xFF404040) : 0xFF222222);
            graphics.drawCenteredString(font, label(slot), p[0], y + 8,
                    ok ? 0xFFFFFFFF : 0xFF666666);
            int amount = amount(slot);
            // The drag slot shows no note when it is enabled and a hint when it is not. The other
            // slots show the item count, or a note that there are no items.
            String note = amount < 0 ? (ok ? "" : "только лежащего")
                    : amount > 0 ? "есть: " + amount : "нет предметов";
            graphics.drawCenteredString(font, note, p[0], y + 21,
                    ok ? 0xFFAAAAAA : 0xFF666666);
        }
        graphics.drawCenteredString(font, "Кликни по пункту · Esc — закрыть",
                cx, cy + 84, 0xFF888888);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int slot = pick(mouseX, mouseY);
        // The action code is the slot index plus one.
        if (slot >= 0 && enabled(slot)) {
            int action = switch (slot) {
                case 0 -> MedAssist.A_AUTO;
                case 1 -> MedAssist.A_TOURNIQUET;
                case 2 -> MedAssist.A_SPLINT;
                default -> MedAssist.A_DRAG;
            };
            PacketDistributor.sendToServer(new WoundNet.MedAct(action, target));
            onClose();
            return true;
        }
        // A click in the central dead zone closes the screen. A click on a disabled slot keeps the
        // screen open but still consumes the click.
        if (slot < 0) {
            onClose();
            return true;
        }
        return true;
    }

    /**
     * The world keeps running while the menu is open.
     */
    @Override public boolean isPauseScreen() { return false; }
}
