/*
 * Draws and drives the aircraft menu screen on top of AirMenu's layout. The menu supplies the
 * craft, its Spec.Craft, the panel height and the y offset of every section, and this screen draws
 * headings, the health bar, the ammo readout and framed cells at those offsets. The first
 * menu.armsEnd slots are weapon slots; they get a tinted frame, a short tag while empty and their
 * own tooltips. A pack button sends menu button 0 to the server and is re-enabled or disabled
 * every tick.
 */
package com.example.serveair;

import com.example.servearms.client.workspace.WorkspaceContainerScreen;
import com.example.servearms.client.workspace.WorkspaceGraphics;
import com.example.serveradar.UiStyle;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Экран техники: шапка аппарата, точки подвески, кассеты, трюм и инвентарь. */
public class AirScreen extends WorkspaceContainerScreen<AirMenu> {
    public AirScreen(AirMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth = 176;
        this.imageHeight = menu.height;          // высота задаётся компоновкой меню
        // Both vanilla labels are moved far below the panel because renderBg draws its own title
        // and section headings.
        this.inventoryLabelY = 1000;
        this.titleLabelY = 1000;
    }

    private Button pack;

    /** Фон рисуется в renderBg. */
    @Override
    public void renderBackground(GuiGraphics gg, int mouseX, int mouseY, float partialTick) { }

    @Override
    protected void initCanvas() {
        super.initCanvas();
        net.minecraft.network.chat.Component pt = net.minecraft.network.chat.Component.translatable("serveair.gui.pack");
        // The button is as wide as its text plus 10 px, but never wider than 64. With a 40 px
        // label it is 50 px wide, so its left edge sits at leftPos+118 and its right edge is 8 px
        // inside the panel.
        int bw = Math.min(64, font.width(pt) + 10);
        // Кнопка сворачивания — справа над заголовком трюма
        pack = addRenderableWidget(Button.builder(pt,
                b -> { if (minecraft != null && minecraft.gameMode != null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, AirMenu.BTN_PACK); })
                .bounds(leftPos + imageWidth - 8 - bw, topPos + menu.yHold - 13, bw, 11)
                .tooltip(Tooltip.create(Component.translatable("serveair.gui.pack_tip"))).build());
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // This is checked again on every tick, so the button turns active or inactive as soon as
        // the craft lands, takes off, or gains or loses passengers. A null craft keeps it
        // disabled.
        AircraftEntity craft = menu.craft;
        // Свернуть можно только стоящий аппарат без пассажиров
        if (pack != null) pack.active = craft != null && craft.parked() && craft.getPassengers().isEmpty();
    }

    @Override
    protected void renderBg(GuiGraphics g, float pt, int mx, int my) {
        UiStyle.backdrop(g, width, height);
        int x = leftPos, y = topPos;
        UiStyle.panel(g, x, y, imageWidth, imageHeight);
        AircraftEntity craft = menu.craft;
        Spec.Craft spec = menu.spec;
        // Шапка: имя + прочность
        UiStyle.textFit(g, font, title.getString(), x + 8, y + 6, 100, UiStyle.ACCENT, false);
        if (craft != null) {
            Spec.Kind kind = spec.kind();
            // The maximum health is the kind's base hp scaled by the config multiplier. The
            // numbers are truncated to ints for the text, while the bar below uses the float
            // ratio.
            float hp = craft.hp(), max = (float) (kind.hp * AirConfig.hp());
            String hs = (int) hp + "/" + (int) max;
            g.drawString(font, hs, x + imageWidth - 8 - font.width(hs), y + 6,
                    hp < max * 0.3f ? UiStyle.BAD : UiStyle.TEXT, false);
            // The bar spans the panel width minus 8 px margins, which is 160 px. With hp 45 and
            // max 150 the fill is 160·0.3 = 48 px. Because 45 is not below 45, it still uses the
            // accent colour. The ratio is capped at 1, so overhealed craft don't overflow the
            // track.
            int bw = imageWidth - 16;
            g.fill(x + 8, y + 16, x + 8 + bw, y + 19, 0xFF0B1016);
            g.fill(x + 8, y + 16, x + 8 + (int) (bw * Math.min(1f, hp / max)), y + 19,
                    hp < max * 0.3f ? UiStyle.BAD : UiStyle.ACCENT);
            // Only ammo types that this spec can carry get a counter, in a fixed order. The cannon
            // counter depends on kind.cannon rather than on Loadout.
            StringBuilder hud = new StringBuilder();
            if (kind.cannon > 0) hud.append("ПУШ ").append(craft.cannon()).append("  ");
            if (Loadout.supports(spec, Loadout.Ammo.NAR)) hud.append("НАР ").append(craft.rockets()).append("  ");
            if (Loadout.supports(spec, Loadout.Ammo.AAM)) hud.append("В-В ").append(craft.missiles()).append("  ");
            if (Loadout.supports(spec, Loadout.Ammo.ATGM)) hud.append("ПТУР ").append(craft.atgm()).append("  ");
            if (Loadout.supports(spec, Loadout.Ammo.ARM)) hud.append("ПРР ").append(craft.arm()).append("  ");
            if (Loadout.supports(spec, Loadout.Ammo.CRUISE)) hud.append("КР ").append(craft.cruise()).append("  ");
            if (Loadout.supports(spec, Loadout.Ammo.BOMB)) hud.append("БОМБ ").append(craft.bombs()).append("  ");
            // Flares and chaff are always shown, last, without a trailing gap. textFit keeps the
            // whole line within the 160 px inner width.
            hud.append("ЛТЦ ").append(craft.flares()).append("  ОТР ").append(craft.chaff());
            UiStyle.textFit(g, font, hud.toString(), x + 8, y + 22, imageWidth - 16, UiStyle.DIM, false);
        }

        // When the weapons are locked, arm frames turn dark red and a notice is drawn to the right
        // of the flare cassettes. With 2 cassettes and a gun, it starts at x+48 and is 160−36−26 =
        // 98 px wide, so it stops short of the gun cell.
        boolean locked = menu.armsLocked();
        int ns = spec.stations().size();
        g.drawString(font, net.minecraft.network.chat.Component.translatable("serveair.gui.stations"), x + 8, y + menu.yStations - 10, UiStyle.WARN, false);
        if (ns == 0) g.drawString(font, net.minecraft.network.chat.Component.translatable("serveair.gui.no_stations"), x + 8, y + menu.yStations + 5, UiStyle.DIM, false);
        if (spec.flareSlots() > 0)
            g.drawString(font, net.minecraft.network.chat.Component.translatable("serveair.gui.flares"), x + 8, y + menu.yLower - 10, UiStyle.WARN, false);
        if (spec.gunCap() > 0) {        // заголовок пушки — над её клеткой, справа
            net.minecraft.network.chat.Component gl = net.minecraft.network.chat.Component.translatable("serveair.gui.gun");
            // The gun heading is right-aligned to x+169, which keeps it over the gun cell at the
            // right of the lower row.
            g.drawString(font, gl, x + 169 - font.width(gl), y + menu.yLower - 10, UiStyle.WARN, false);
        }
        // Пометка после кассет — не поверх пушечного слота
        if (locked) UiStyle.textFit(g, font, net.minecraft.network.chat.Component.translatable("serveair.gui.locked").getString(),
                x + 8 + spec.flareSlots() * 18 + 4, y + menu.yLower + 5,
                imageWidth - 16 - spec.flareSlots() * 18 - (spec.gunCap() > 0 ? 26 : 4), UiStyle.BAD, false);
        g.drawString(font, net.minecraft.network.chat.Component.translatable("serveair.gui.hold"), x + 8, y + menu.yHold - 10, UiStyle.WARN, false);
        g.drawString(font, net.minecraft.network.chat.Component.translatable("serveair.gui.inventory"), x + 8, y + menu.yInv - 10, UiStyle.WARN, false);

        // Ячейки-рамки поверх ванильных слотов + короткая подпись точки подвески в пустой ячейке
        for (int i = 0; i < menu.slots.size(); i++) {
            Slot s = menu.slots.get(i);
            // The frame starts one pixel up and left of the slot so that an 18 px square surrounds
            // the 16 px item area. The inner fill then leaves a 1 px border.
            int sx = x + s.x - 1, sy = y + s.y - 1;
            // Slot order from the menu puts all weapon slots first. Every index below armsEnd is
            // treated as a weapon slot, and every index above it as hold or player inventory.
            boolean arm = i < menu.armsEnd;
            g.fill(sx, sy, sx + 18, sy + 18, arm ? (locked ? 0xFF5A2A2A : (UiStyle.ACCENT & 0x80FFFFFF)) : UiStyle.BORDER);
            g.fill(sx + 1, sy + 1, sx + 17, sy + 17, UiStyle.PANEL_HOV);
            if (arm && !s.hasItem()) {
                String tag = shortTag(spec, s.getContainerSlot());
                // The tag is drawn at half scale, centred at (sx+9, sy+7). Push and pop keep the
                // translate and scale from affecting anything drawn afterwards.
                g.pose().pushPose();
                g.pose().translate(sx + 9, sy + 7, 0);
                g.pose().scale(0.5f, 0.5f, 1f);
                g.drawCenteredString(font, tag, 0, 0, UiStyle.DIM);
                g.pose().popPose();
            }
        }
    }

    /** Короткая подпись пустой ячейки: «1 НАР», «ЛТЦ», «ПОРОХ». */
    private static String shortTag(Spec.Craft spec, int slot) {
        // Stations come first in the weapon slot indices, so the slot index is used directly as
        // the station index. The label is 1-based: slot 0 loaded with "nar" reads "1 НАР".
        if (Loadout.isStation(spec, slot)) {
            Spec.Station st = spec.stations().get(slot);
            // An explicit load wins. Otherwise the first id returned by the cap map's iterator
            // names the station.
            String t = st.load() != null ? st.load() : st.cap().keySet().iterator().next();
            // Any id not listed in the switch, including an unknown one, is labelled as bombs.
            return (slot + 1) + " " + switch (t) {
                case "nar" -> "НАР"; case "aam" -> "В-В"; case "atgm" -> "ПТУР";
                case "arm" -> "ПРР"; case "cruise" -> "КР"; default -> "БОМБ"; };
        }
        // A non-station weapon slot is either a flare cassette or, failing that, the gun's powder
        // slot.
        return Loadout.isFlareSlot(spec, slot) ? "ЛТЦ" : "ПОРОХ";
    }

    /** Подсказки к слотам вооружения: подходит ли груз на точку и что принимает пустая точка. */
    @Override
    protected void renderTooltip(GuiGraphics g, int mx, int my) {
        // С предметом на курсоре над слотом вооружения — подходит ли он на эту точку.
        Slot s = hoveredSlot;
        // There are two custom cases: an item held over any weapon slot, or an empty cursor over
        // an empty weapon slot. Everything else falls through to the vanilla slot tooltip.
        ItemStack carried = menu.getCarried();
        if (s instanceof AirMenu.ArmSlot as && !carried.isEmpty()) {
            Spec.Craft spec = menu.spec;
            int idx = as.index();
            java.util.List<net.minecraft.network.chat.Component> lines = new java.util.ArrayList<>();
            lines.add(carried.getHoverName());
            Loadout.Ammo am = Loadout.Ammo.of(carried);
            // The verdicts are tried in order and only the first match is shown. Locked comes
            // first, then a positive capacity, then "not a munition" (neither an ammo type, a
            // flare nor powder), then cruise missiles on an unsupported craft, then any
            // unsupported type, and finally a generic rejection of this point.
            int cap = Loadout.cap(spec, idx, carried);
            // Короткие причины в одну строку.
            if (menu.armsLocked()) lines.add(net.minecraft.network.chat.Component.translatable("serveair.gui.locked").withStyle(net.minecraft.ChatFormatting.RED));
            else if (cap > 0) lines.add(net.minecraft.network.chat.Component.literal("§a✔ Подходит: до " + cap + " шт. на этой точке"));
            else if (am == null && !Loadout.isFlare(carried) && !Loadout.isPowder(carried))
                lines.add(net.minecraft.network.chat.Component.literal("§c✖ Это не боеприпас подвески"));
            else if (am == Loadout.Ammo.CRUISE && !Loadout.supports(spec, am))   // КР только на ударных
                lines.add(net.minecraft.network.chat.Component.literal("§c✖ Только ударные вертолёты"));
            else if (am != null && !Loadout.supports(spec, am))
                lines.add(net.minecraft.network.chat.Component.literal("§c✖ Эта техника не несёт этот тип вооружения"));
            else lines.add(net.minecraft.network.chat.Component.literal("§c✖ Эта точка не принимает данный тип"));
            // Куда этот груз встаёт вообще и сколько его несёт борт.
            if (am != null && Loadout.supports(spec, am)) {
                // This collects the 1-based numbers of every station with a positive capacity for
                // the held stack, for example "1 3", and adds the craft-wide maximum from
                // Loadout.maxOf. The line is skipped when no station accepts the stack.
                StringBuilder ok = new StringBuilder();
                for (int p = 0; p < spec.stations().size(); p++)
                    if (Loadout.cap(spec, p, carried) > 0) ok.append(p + 1).append(' ');
                if (ok.length() > 0) lines.add(net.minecraft.network.chat.Component.literal(
                        "§7Подходящие точки: " + ok.toString().trim() + " · всего на борту до " + Loadout.maxOf(spec, am)));
            }
            // Returning here keeps the vanilla tooltip from drawing over the custom one.
            WorkspaceGraphics.components(g, font, lines, mx, my);
            return;
        }
        // Пустой слот при пустом курсоре — что принимает точка
        if (s instanceof AirMenu.ArmSlot as && (!s.hasItem() && menu.getCarried().isEmpty())) {
            Spec.Craft spec = menu.spec;
            int idx = as.index();
            java.util.List<net.minecraft.network.chat.Component> lines = new java.util.ArrayList<>();
            // For a station, each cap entry becomes a line with its translated ammo name and
            // count. Ids that Ammo.byId does not resolve are silently skipped.
            if (Loadout.isStation(spec, idx)) {
                lines.add(net.minecraft.network.chat.Component.translatable("serveair.gui.station_n", idx + 1));
                for (var e : spec.stations().get(idx).cap().entrySet()) {
                    Loadout.Ammo am = Loadout.Ammo.byId(e.getKey());
                    if (am != null) lines.add(net.minecraft.network.chat.Component.literal("§7• ")
                            .append(net.minecraft.network.chat.Component.translatable(am.key()))
                            .append(" §8×" + e.getValue()));
                }
            } else if (Loadout.isFlareSlot(spec, idx)) {
                lines.add(net.minecraft.network.chat.Component.translatable("serveair.gui.flares"));
                lines.add(net.minecraft.network.chat.Component.literal("§7• ").append(net.minecraft.network.chat.Component.translatable("item.serveair.flare_cartridge"))
                        .append(" §8×" + spec.flareCap()));
            } else {
                // Any weapon slot that is neither a station nor a flare cassette is described as
                // the gun, with spec.gunCap() as its capacity.
                lines.add(net.minecraft.network.chat.Component.translatable("serveair.gui.gun"));
                lines.add(net.minecraft.network.chat.Component.translatable("serveair.gui.gun_tip", spec.gunCap()));
            }
            if (menu.armsLocked()) lines.add(net.minecraft.network.chat.Component.translatable("serveair.gui.locked").withStyle(net.minecraft.ChatFormatting.RED));
            WorkspaceGraphics.components(g, font, lines, mx, my);
            return;
        }
        // This is reached for non-weapon slots, for a filled weapon slot with an empty cursor, or
        // when nothing is hovered.
        super.renderTooltip(g, mx, my);
    }

    @Override public void renderCanvas(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Tooltips are drawn after the canvas so that they sit on top of the slots and widgets.
        super.renderCanvas(g, mouseX, mouseY, partialTick);
        // Подсказки поверх холста
        renderTooltip(g, mouseX, mouseY);
    }
}
