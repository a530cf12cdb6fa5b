/*
 * Draws the player's inventory workspace: crafting and inventory slots, a rotatable character
 * model, equipment slots around it, status lines for health, plates and medicine, and a gear
 * comparison line. It also routes mouse input to the passport button, the model rotation, the
 * equipment slots or the parent screen. initCanvas fixes the canvas origin and installs the custom
 * slot layout, and removed or a render failure puts the slots back. Each frame, renderCanvas
 * clears bgDone so the panels are drawn exactly once, whether the parent triggers the background
 * or not.
 */
package com.example.servearmor.client;

import com.example.servearmor.Plates;
import com.example.servearmor.combat.WoundNet;
import com.example.servearmor.gear.Gear;
import com.example.servearmor.gear.GearItem;
import com.example.servearmor.gear.GearSlot;
import com.example.servearms.UiStyle;
import com.example.servearms.client.workspace.WorkspaceContainerScreen;
import com.example.servearms.client.workspace.WorkspaceGraphics;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

import org.slf4j.LoggerFactory;

/**
 * The inventory screen: vanilla crafting slots plus the character paper
 * doll. When rendering fails, it restores vanilla slot coordinates and
 * returns the player to InventoryScreen.
 */
public class EquipScreen extends WorkspaceContainerScreen<InventoryMenu> {
    /**
     * Moves the menu's slots into this layout; it is installed in initCanvas and restored in
     * removed and after a render failure, so vanilla screens see the usual coordinates.
     */
    private final CharacterSlots positioned = new CharacterSlots();
    /**
     * Top-left corner of the 404x196 canvas; every hit test and drawing offset is relative to it.
     */
    private int x0, y0;
    /**
     * Per-frame guard, cleared at the start of renderCanvas and set by renderBg, so the panels
     * never draw twice in one frame.
     */
    private boolean bgDone;
    /**
     * True from a left press on the model until the next mouse release; while set, drags turn the
     * model instead of reaching the parent.
     */
    private boolean rotating;
    /**
     * Model rotation in degrees passed to CharacterModel.draw; kept between -360 and 360 by the %
     * in the drag and scroll handlers.
     */
    private float modelYaw;
    private String[] prof; // country, role — read reflectively from serveconomyvisual
    /**
     * Time in milliseconds of the last reflective read; starting at 0 makes the first profile()
     * call always read.
     */
    private long profAt;

    public EquipScreen(Player player) {
        // Pass the player's own menu + inventory so slots are live.
        super(player.inventoryMenu, player.getInventory(),
                Component.literal("Персонаж и инвентарь"));
    }

    @Override protected int minimumWidth() { return 412; }
    @Override protected int minimumHeight() { return 204; }
    @Override protected int workspaceCategory() { return 1; }

    // The character+create+inventory workspace is a fixed 404x196 canvas
    // centred on the screen.
    @Override
    protected void initCanvas() {
        super.initCanvas();
        // Defensive re-home: undo any earlier slot layout before applying this one.
        restoreSlots();
        // Centres the canvas; for example a width of 500 gives x0 = (500 - 404) / 2 = 48.
        x0 = (width - CharacterLayout.WIDTH) / 2;
        y0 = (height - CharacterLayout.HEIGHT) / 2;
        imageWidth = CharacterLayout.WIDTH;
        imageHeight = CharacterLayout.HEIGHT;
        // Slot coordinates are added to leftPos/topPos when drawn, so these must match x0/y0 for
        // the slot frames to line up with the panels.
        leftPos = x0; topPos = y0;
        positioned.install(menu);
    }

    private void restoreSlots() {
        positioned.restore(menu);
    }

    @Override
    public void removed() {
        // The finally block restores the slots and stops rotation even if the parent's removed
        // throws.
        try {
            super.removed();
        } finally {
            // Always put the slots back to their vanilla coordinates.
            restoreSlots();
            rotating = false;
        }
    }

    /**
     * Half-open rectangle test: with rx = 10 and rw = 18, x = 10 is inside and x = 28 is not.
     */
    private static boolean inside(double mx, double my, int rx, int ry, int rw, int rh) {
        return mx >= rx && my >= ry && mx < rx + rw && my < ry + rh;
    }

    /**
     * Returns the index into EquipGear.SLOTS of the 18x18 box under the mouse, using
     * CharacterLayout offsets from the canvas origin, or -1 when none is hit.
     */
    private int gearAt(double mx, double my) {
        for (int i = 0; i < EquipGear.SLOTS.length; i++) {
            int[] p = CharacterLayout.gear(i);
            if (inside(mx, my, x0 + p[0], y0 + p[1], 18, 18)) return i;
        }
        return -1;
    }

    /**
     * Same 88x100 area that renderBg fills dark behind the model.
     */
    private boolean modelAt(double mx, double my) {
        return inside(mx, my, x0 + 32, y0 + 16, 88, 100);
    }

    // Replaces the vanilla background; the panels are drawn at most once per frame.
    @Override
    public void renderBackground(GuiGraphics gg, int mx, int my, float pt) {
        // renderBg sets bgDone itself, so a call here after the fallback draw in renderCanvas is
        // skipped.
        if (!bgDone) {
            bgDone = true;
            renderBg(gg, pt, mx, my);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics gg, int mx, int my) {
        // Text is drawn once, with absolute coordinates, in renderBg.
    }

    @Override
    protected void renderBg(GuiGraphics gg, float pt, int mouseX, int mouseY) {
        bgDone = true;
        Player pl = minecraft.player;
        int x0 = this.x0, y0 = this.y0, x1 = x0 + 222;
        // Left panel is 212 wide and the right one starts at +214 with width 190, covering exactly
        // the 404-wide canvas.
        UiStyle.panel(gg, x0, y0, 212, CharacterLayout.HEIGHT);
        UiStyle.panel(gg, x0 + 214, y0, 190, CharacterLayout.HEIGHT);
        if (pl != null) {
            UiStyle.ds(gg, font, UiStyle.clip(font, pl.getName().getString(), 190), x0 + 8, y0 + 5, UiStyle.ACCENT, false);
            UiStyle.ds(gg, font, "Создание", x1 + 44, y0 + 5, UiStyle.DIM, false);
            UiStyle.ds(gg, font, "Инвентарь", x1, y0 + 52, UiStyle.DIM, false);
            for (Slot s : menu.slots) {
                // Draws a border and a dark square under every menu slot before the items are
                // rendered over them.
                int sx = leftPos + s.x, sy = topPos + s.y;
                gg.fill(sx - 1, sy - 1, sx + 17, sy + 17, UiStyle.BORDER);
                gg.fill(sx, sy, sx + 16, sy + 16, 0xFF0B1017);
            }
            gg.fill(x1 + 58, y0 + 31, x1 + 70, y0 + 33, UiStyle.DIM); gg.fill(x1 + 66, y0 + 29, x1 + 68, y0 + 35, UiStyle.DIM);
            gg.fill(x0 + 32, y0 + 16, x0 + 120, y0 + 116, 0xFF0B1017);
            CharacterModel.draw(gg, x0 + 32, y0 + 18, 88, 96, modelYaw, pl);
            for (int i = 0; i < EquipGear.SLOTS.length; i++) {
                GearSlot gs = EquipGear.SLOTS[i]; int[] p = CharacterLayout.gear(i); int cx = x0 + p[0], cy = y0 + p[1];
                // legal is true only when the cursor holds a stack that this gear slot accepts; it
                // is passed to card to mark valid drop targets.
                ItemStack st = EquipGear.get(pl, gs); boolean legal = !menu.getCarried().isEmpty() && EquipGear.accepts(gs, menu.getCarried());
                UiStyle.card(gg, cx - 1, cy - 1, 18, 18, gearAt(mouseX, mouseY) == i, legal);
                // Empty slots show their icon in a translucent colour instead of an item.
                if (!st.isEmpty()) gg.renderItem(st, cx, cy); else EquipGear.drawIcon(gg, gs, cx, cy, 0x80B8C4D0);
            }
            // Health fraction; the divisor is at least 1 so a zero max health cannot divide by
            // zero. For example 8/20 = 0.4, which is not above 0.4, so the bar uses BAD.
            float hp = pl.getHealth() / Math.max(1f, pl.getMaxHealth());
            UiStyle.ds(gg, font, "Здоровье " + (int) Math.ceil(pl.getHealth()) + "/" + (int) pl.getMaxHealth()
                    + " · Броня " + pl.getArmorValue(), x0 + 8, y0 + 122, UiStyle.TEXT, false);
            UiStyle.progress(gg, x0 + 8, y0 + 133, 196, 3, hp, hp > 0.4f ? UiStyle.OK : UiStyle.BAD);
            // The plate line reports the level and condition of whichever stack carrier() picks.
            ItemStack carrier = carrier(pl);
            UiStyle.ds(gg, font, carrier.isEmpty() ? "Плита не установлена"
                    : "Плита " + Plates.roman(Plates.level(carrier)) + " · " + Math.round(Plates.condition(carrier) * 100) + "%",
                    x0 + 8, y0 + 140, UiStyle.DIM, false);
            List<String> med = WoundNet.statusLines();
            // Shows only the first status line without its "Медицина: " prefix, or a placeholder
            // when the list is empty.
            String medText = med.isEmpty() ? "нет данных сервера"
                    : med.get(0).replace("Медицина: ", "");
            UiStyle.ds(gg, font, UiStyle.clip(font, "Состояние: " + medText, 196), x0 + 8, y0 + 152,
                    WoundNet.flags == 0 && WoundNet.pain == 0 ? UiStyle.OK : UiStyle.ACCENT, false);
            int ticks = WoundNet.remaining();
            int total = WoundNet.totalTicks();
            if (ticks > 0 && total > 0) {
                // Fills by elapsed share, clamped to 0..1; with 50 of 200 ticks remaining the bar
                // is 1 - 0.25 = 0.75 full.
                UiStyle.progress(gg, x0 + 8, y0 + 163, 196, 3,
                        Math.max(0f, Math.min(1f, 1f - ticks / (float) total)), UiStyle.ACCENT);
            }
            // Passport button.
            UiStyle.card(gg, x0 + 8, y0 + 172, 196, 16, inside(mouseX, mouseY, x0 + 8, y0 + 172, 196, 16), false);
            UiStyle.ds(gg, font, "Паспорт и разрешения  ›", x0 + 14, y0 + 176, UiStyle.ACCENT, false);
            // Mentions the backpack only when the equipped item is a GearItem with a positive slot
            // count.
            String pack = EquipGear.get(pl, GearSlot.BACKPACK).getItem() instanceof GearItem pin && pin.slots > 0
                    ? "Рюкзак: " + pin.slots + " мест · ПКМ по слоту — открыть"
                    : "Рюкзак не надет";
            UiStyle.ds(gg, font, UiStyle.clip(font, pack, 176), x1, y0 + 142, UiStyle.DIM, false);
            comparison(gg, pl);
        }
    }

    private ItemStack carrier(Player player) {
        // Plates in the VEST gear slot take precedence; otherwise the vanilla chest item is used,
        // and an empty stack means no plates are worn.
        ItemStack body = Gear.get(player, GearSlot.VEST);
        if (body != null && Plates.has(body)) return body;
        ItemStack vanilla = player.getItemBySlot(EquipmentSlot.CHEST);
        return Plates.has(vanilla) ? vanilla : ItemStack.EMPTY;
    }

    private void comparison(GuiGraphics gg, Player pl) {
        // A stack held on the cursor wins over the hovered slot, so the comparison follows the
        // item being moved.
        ItemStack hovered = !menu.getCarried().isEmpty() ? menu.getCarried()
                : hoveredSlot != null ? hoveredSlot.getItem() : ItemStack.EMPTY;
        String text = "Наведи на снаряжение для сравнения";
        if (hovered.getItem() instanceof GearItem gear) {
            ItemStack worn = EquipGear.get(pl, gear.slot);
            double oldWeight = worn.getItem() instanceof GearItem oldGear ? oldGear.weight : 0;
            // Speed change is the old weight minus the new weight, times 100; replacing 0.1 with
            // 0.25 prints "-15.0". A slot with no GearItem counts as weight 0.
            text = "Вес: " + signed((oldWeight - gear.weight) * 100) + "% скорости";
            int oldSlots = worn.getItem() instanceof GearItem oldGear ? oldGear.slots : 0;
            if (gear.slots > 0 || oldSlots > 0) text += " · места " + signed(gear.slots - oldSlots);
        } else if (hovered.getItem() instanceof ArmorItem armor) {
            ItemStack worn = pl.getItemBySlot(armor.getEquipmentSlot());
            int old = worn.getItem() instanceof ArmorItem wornArmor
                    ? wornArmor.getDefense() : 0;
            text = "Броня: " + signed(armor.getDefense() - old);
        }
        // Lines go 10 pixels apart from y0+156 and stop past y0+184, so at most three lines (156,
        // 166, 176) fit.
        int y = y0 + 156;
        for (FormattedCharSequence line
                : font.split(Component.literal(text), 176)) {
            if (y > y0 + CharacterLayout.HEIGHT - 12) break;
            UiStyle.ds(gg, font, line, x0 + 222, y, UiStyle.TEXT, false);
            y += 10;
        }
    }

    private static String signed(double value) {
        // Locale.ROOT keeps a dot as decimal separator, and %+ always prints a sign, for example 3
        // becomes "+3.0".
        return String.format(Locale.ROOT, "%+.1f", value);
    }

    private String[] profile() {
        long t = System.currentTimeMillis();
        // Reflection runs at most once per second; within that time the cached array, possibly
        // null, is returned.
        if (t - profAt < 1000L) return prof;
        profAt = t;
        try {
            Field f = Class.forName("com.example.serveconomyvisual.ClientData")
                    .getDeclaredField("profile");
            f.setAccessible(true);
            Object r = f.get(null);
            // A null profile is cached as null too, so the next second skips the reflection.
            if (r == null) {
                prof = null;
                return prof;
            }
            prof = new String[]{
                    String.valueOf(r.getClass().getMethod("country").invoke(r)),
                    String.valueOf(r.getClass().getMethod("role").invoke(r))
            };
        } catch (LinkageError | ReflectiveOperationException ignored) {
            // A missing class, field or accessor in the other mod yields null instead of an error.
            prof = null;
        }
        return prof;
    }

    @Override
    public void renderCanvas(GuiGraphics gg, int mouseX, int mouseY, float pt) {
        UiStyle.backdrop(gg, width, height);
        try {
            // Cleared before the parent renders so the check below can tell whether
            // renderBackground already drew the panels.
            bgDone = false;
            super.renderCanvas(gg, mouseX, mouseY, pt);
            // Draw the panels if the parent did not trigger the background.
            if (!bgDone) renderBg(gg, pt, mouseX, mouseY);
        } catch (LinkageError | RuntimeException e) {
            // On any failure the slots go back to vanilla positions, EquipHooks.failed is set, and
            // the vanilla InventoryScreen replaces this one; returning skips the tooltips.
            restoreSlots();
            EquipHooks.failed = true;
            LoggerFactory.getLogger("servearmor").error(
                    "Character screen failed; restoring vanilla slots", e);
            minecraft.setScreen(new InventoryScreen(minecraft.player));
            return;
        }
        // Tooltips are drawn after the canvas so they sit on top of the panels.
        this.renderTooltip(gg, mouseX, mouseY);
        // The medical tooltip area covers the status line at y0+152 and lists every status line,
        // not only the first one shown.
        if (inside(mouseX, mouseY, x0 + 8, y0 + 150, 196, 12)) {
            List<Component> tip = new ArrayList<>();
            tip.add(Component.literal("МЕДИЦИНА"));
            for (String status : WoundNet.statusLines()) tip.add(Component.literal(status));
            tip.add(Component.literal("ПКМ с медпредметом — лечить себя; ПКМ по игроку — помочь ему."));
            WorkspaceGraphics.components(gg, font, tip, mouseX, mouseY);
        }
        int g = gearAt(mouseX, mouseY);
        if (g >= 0 && minecraft.player != null) {
            GearSlot gs = EquipGear.SLOTS[g];
            ItemStack st = EquipGear.get(minecraft.player, gs);
            List<Component> tip = new ArrayList<>();
            tip.add(Component.literal(EquipGear.label(gs)));
            if (!st.isEmpty()) tip.add(st.getHoverName());
            tip.add(Component.literal(EquipGear.hint(gs)));
            if (gs == GearSlot.RADIO) {
                tip.add(Component.literal(EquipGear.radioKeys()));
            }
            WorkspaceGraphics.components(gg, font, tip, mouseX, mouseY);
        }
    }

    @Override
    public boolean clickCanvas(double mx, double my, int button) {
        // The passport button closes the container before sending the command, so the inventory
        // does not stay open behind its result.
        if (button == 0 && inside(mx, my, x0 + 8, y0 + 172, 196, 16)
                && minecraft.player != null) {
            minecraft.player.closeContainer();
            minecraft.player.connection.sendCommand("passport");
            return true;
        }
        // Rotation starts only with an empty cursor, so a click on the model while holding an item
        // goes on to the gear slot check.
        if (button == 0 && modelAt(mx, my) && menu.getCarried().isEmpty()) {
            rotating = true;
            return true;
        }
        int g = gearAt(mx, my);
        if (g < 0) return super.clickCanvas(mx, my, button);
        GearSlot gs = EquipGear.SLOTS[g];
        ItemStack carried = menu.getCarried();
        // Shift-left with an empty cursor passes -1 and the slot's ordinal to EquipGear.quick, and
        // only when something is equipped there.
        if (button == 0 && hasShiftDown() && carried.isEmpty()) {
            if (!EquipGear.get(minecraft.player, gs).isEmpty()) EquipGear.quick(-1, gs.ordinal());
        } else if (button == 0 && (carried.isEmpty() || EquipGear.accepts(gs, carried))) {
            EquipGear.click(gs);
        }
        else if (button == 1 && gs == GearSlot.BACKPACK
                && !EquipGear.get(minecraft.player, gs).isEmpty()) {
            // Open the equipped backpack.
            EquipGear.openPack();
        } else if (button == 1 && gs == GearSlot.VEST) {
            // Right-clicking the vest calls the two-argument click with true.
            EquipGear.click(gs, true);
        }
        // Every click on a gear slot is consumed, even one that matched no branch, so the parent
        // never receives it.
        return true;
    }

    @Override
    public boolean releaseCanvas(double mx, double my, int button) {
        // Ending rotation consumes the release so the parent does not treat it as a slot click.
        if (rotating) {
            rotating = false;
            return true;
        }
        return super.releaseCanvas(mx, my, button);
    }

    @Override
    public boolean dragCanvas(double mx, double my, int button, double dx, double dy) {
        if (rotating) {
            // Each pixel of horizontal drag turns 1.5 degrees; from 350, a 10-pixel drag gives 365
            // % 360 = 5.
            modelYaw = (modelYaw + (float) dx * 1.5f) % 360.0F;
            return true;
        }
        return super.dragCanvas(mx, my, button, dx, dy);
    }

    @Override
    public boolean scrollCanvas(double mx, double my, double dx, double dy) {
        if (modelAt(mx, my)) {
            // Each scroll step turns the model 15 degrees in the scroll direction.
            modelYaw = (modelYaw + (float) dy * 15.0F) % 360.0F;
            return true;
        }
        return super.scrollCanvas(mx, my, dx, dy);
    }

    @Override
    protected void slotClicked(Slot slot, int slotId, int mouseButton, ClickType type) {
        // Shift-click on the player's own inventory slots first tries to equip the item; a
        // negative quickTarget falls back to vanilla quick-move.
        if (type == ClickType.QUICK_MOVE && slot != null && slot.hasItem()
                && minecraft.player != null
                && slot.container == minecraft.player.getInventory()) {
            int target = EquipGear.quickTarget(minecraft.player, slot.getItem());
            if (target >= 0) {
                EquipGear.quick(slot.index, target);
                return;
            }
        }
        super.slotClicked(slot, slotId, mouseButton, type);
    }

    @Override
    protected boolean hasClickedOutside(double mx, double my, int l, int t, int b) {
        // No click counts as outside the screen, so nothing is dropped.
        return false;
    }
}
