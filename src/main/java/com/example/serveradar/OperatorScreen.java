/*
 * Draws the client-side operator panel for a radar station from the latest Net.OpState snapshot,
 * and sends Net.OpAct requests that carry the station index and an action code. tick() polls with
 * action 0 every tenth tick, and update() swaps in each new snapshot. renderCanvas() then
 * dispatches on the current tab to the overview, scope, table, links or settings view. The scope's
 * centre and radius are stored in fields during rendering and reused by clickCanvas() to hit-test
 * blips. A row click in the table sets the shared selection id and switches to the scope tab.
 */
package com.example.serveradar;

import com.example.servearms.client.workspace.WorkspaceScreen;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Экран оператора РЛС. Раскладка (масштабируется под размер экрана):
 * шапка со сведениями о станции + вкладки.
 *  • Обзор — сводные поля (состояние, радиус, контакты, сопровождение, склад, привязки).
 *  • Экран — круг: разметка дистанции и сторон света + отметки целей
 *    (цвет по классу и фазе; кольцо — в сопровождении; серая — потеряна).
 *  • Контакты — таблица (#, класс, дистанция, азимут, высота, скорость, фаза).
 *  • Связи ПВО — привязанные установки и склад.
 *  • Настройки — управление: включить/выключить станцию, следующая станция,
 *    отвязаться.
 */
public class OperatorScreen extends WorkspaceScreen{
	@Override protected int minimumWidth() { return 560; }
	@Override protected int minimumHeight() { return 340; }

	/** Настраиваемая клавиша «Оператор РЛС» (по умолчанию F8). */
	static final KeyMapping KEY = new KeyMapping("key.serveradar.operator",
			InputConstants.Type.KEYSYM, 297, "key.categories.dralevio");

	private static final String[] TABS = { "Обзор", "Экран", "Контакты", "Связи ПВО", "Настройки" };
	private static final String[] MODEL = { "РУ", "США", "ЕС" };

	/**
	 * Current snapshot; every view reads it directly, and update() rebuilds the settings buttons,
	 * whose labels and active flags are fixed when they are built.
	 */
	private Net.OpState st;
	/**
	 * Time of the last snapshot with status 0; renderCanvas uses it to show how old the data is.
	 */
	private long at = System.currentTimeMillis();
	/**
	 * Starts on the scope tab (index 1 of TABS).
	 */
	private int tab = 1;
	/**
	 * Id of the selected contact, shared by the scope card, the table highlight and click
	 * handling; a blip is highlighted only when its id equals this value.
	 */
	private int sel = Integer.MIN_VALUE;
	/**
	 * First visible table row; it may leave its range after scrolling and is clamped in table().
	 */
	private int scroll;
	private int ticks;

	// геометрия (пересчитывается под размер экрана)
	private int x0, y0, w, h;

	OperatorScreen(Net.OpState st) { super(Component.literal("Оператор РЛС")); this.st = st; }

	/**
	 * Replaces the snapshot and rebuilds in both branches, but an error status leaves `at`
	 * unchanged, so the age in the header keeps counting from the last good data.
	 */
	void update(Net.OpState st) {
		// при сбое время свежести данных не обновляется
		if (st.status() != 0) { this.st = st; rebuild(); return; }
		this.st = st; at = System.currentTimeMillis(); rebuild();
	}

	@Override
	protected void initCanvas() {
		// The panel is capped at 520×300 and keeps a 6 px margin on smaller screens; tab buttons
		// sit at an 84 px pitch, so five tabs end at x0+6+4·84+82 = 424.
		w = Math.min(width - 12, 520); h = Math.min(height - 12, 300);
		x0 = (width - w) / 2; y0 = (height - h) / 2;
		// ti copies the loop index so each lambda captures its own tab number rather than the
		// changing i.
		for (int i = 0; i < TABS.length; i++) {
			int ti = i;
			addRenderableWidget(Button.builder(Component.literal(TABS[i]),
				b -> { tab = ti; scroll = 0; rebuild(); })
				.bounds(x0 + 6 + i * 84, y0 + 20, 82, 16).build());
		}
		rebuild();
	}

	private final java.util.List<net.minecraft.client.gui.components.AbstractWidget> tabWidgets
			= new java.util.ArrayList<>();
	/**
	 * Removes the widgets of the previous tab before adding new ones; only tab 4 creates widgets,
	 * and their labels and active flags come from the snapshot at the moment of the rebuild.
	 */
	private void rebuild() {
		// смена вкладки не должна копить дубли кнопок: сносим widgets прошлой вкладки
		for (var wdg : tabWidgets) removeWidget(wdg);
		tabWidgets.clear();
		if (tab == 4) { // Настройки: действия над станцией
			int bx = x0 + 10, by = y0 + 60;
			tabWidgets.add(addRenderableWidget(Button.builder(
				Component.literal(st.online() ? "Выключить станцию" : "Включить станцию"),
				b -> send(2)).bounds(bx, by, 200, 18).build()));
			// Index 0 is always the toggle button, since the list was cleared just above.
			tabWidgets.get(0).active = st.canToggle();
			tabWidgets.add(addRenderableWidget(Button.builder(
				Component.literal("Следующая станция (" + (st.index() + 1) + "/"
					+ st.total() + ")"),
				b -> send(3)).bounds(bx, by + 24, 200, 18).build()));
			// Cycling is disabled when the player has access to only one station.
			tabWidgets.get(1).active = st.total() > 1;
			tabWidgets.add(addRenderableWidget(Button.builder(
				Component.literal("Отвязаться от этой РЛС"), b -> send(1))
				.bounds(bx, by + 48, 200, 18).build()));
		}
	}

	/**
	 * Action codes used here: 0 is the periodic poll, 1 unbinds, 2 toggles the station, 3 moves to
	 * the next station; all target st.index().
	 */
	private void send(int act) {
		PacketDistributor.sendToServer(new Net.OpAct(st.index(), act));
	}

	/**
	 * At the usual 20 client ticks per second this polls about twice a second.
	 */
	@Override
	public void tick() { if (++ticks % 10 == 0) send(0); } // лёгкое живое обновление

	// ---- данные цели ----
	private double dist(Net.OpRow c) { return Math.sqrt(c.dx() * c.dx() + c.dz() * c.dz()); }
	/**
	 * Bearing with north as -z and clockwise positive: dx=0, dz=-10 gives atan2(0,10)=0°; dx=10,
	 * dz=0 gives 90°; dx=-10 gives -90, and +360 then %360 turns that into 270.
	 */
	private int az(Net.OpRow c) {
		return (int) ((Math.toDegrees(Math.atan2(c.dx(), -c.dz())) + 360) % 360);
	}
	/**
	 * Horizontal speed only: velocity per tick times 20 gives units per second; vx=0.5, vz=0 gives
	 * 10.
	 */
	private int spd(Net.OpRow c) { return (int) (Math.sqrt(c.vx() * c.vx() + c.vz() * c.vz()) * 20); }
	private static String phase(int p) { return p == 1 ? "СОПРОВОЖДЕНИЕ" : p == 0 ? "ОБНАРУЖЕНА"
		: p == 2 ? "ПОТЕРЯНА" : "ЗАСЕЧЕНА"; }
	private static int phaseColor(int p) { return p == 1 ? 0xFFFF5A5A : p == 2 ? 0xFF8A94A2
		: p == 0 ? 0xFFFFC857 : 0xFFB0C4B8; }
	/**
	 * Flag bit 0x10 overrides the class field, so a shell is never shown as friend, neutral or
	 * foe.
	 */
	private static String cls(Net.OpRow c) { return (c.flags() & 0x10) != 0 ? "снаряд"
		: c.cls() == 1 ? "свой" : c.cls() == 2 ? "нейтр." : "чужой"; }

	/**
	 * Sorts a copy by horizontal distance, nearest first, so the snapshot's own order is
	 * untouched; the table and its click handler both call this and therefore agree on row order.
	 */
	private java.util.List<Net.OpRow> sorted() {
		java.util.List<Net.OpRow> l = new java.util.ArrayList<>(st.rows());
		l.sort(java.util.Comparator.comparingDouble(this::dist));
		return l;
	}

	/**
	 * Left empty because renderCanvas draws its own backdrop.
	 */
	@Override
	public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}

	@Override
	public void renderCanvas(GuiGraphics g, int mx, int my, float pt) {
		UiStyle.backdrop(g, width, height);
		UiStyle.panel(g, x0, y0, w, h);
		// Status 1 means no binding and any other nonzero value means lost access; the super call
		// still draws the tab buttons.
		if (st.status() != 0) {
			g.drawCenteredString(font, st.status() == 1
				? "Вы не привязаны ни к одной РЛС: ПКМ пустой рукой по станции."
				: "Доступ к РЛС потерян.", width / 2, y0 + h / 2, UiStyle.BAD);
			super.renderCanvas(g, mx, my, pt);
			return;
		}
		// Example: age 2400 ms prints "2 seconds ago" in the dim colour; from 3000 ms the text
		// turns to the bad colour, and below 1500 ms the "fresh" text is shown.
		long age = System.currentTimeMillis() - at;
		// шапка: модель, координаты, статус + свежесть данных
		String head = "РЛС «" + MODEL[Math.max(0, Math.min(2, st.model()))] + "» "
			+ (st.index() + 1) + "/" + st.total() + " · "
			+ (com.example.servearms.CoordsHide.hidden()
				? com.example.servearms.CoordsHide.rel(st.pos().getX() + 0.5, st.pos().getZ() + 0.5)
				: st.pos().getX() + ", " + st.pos().getY() + ", " + st.pos().getZ())
			+ " · " + (st.online() ? "ВКЛ" : "ВЫКЛ")
			+ (st.country().isEmpty() || st.country().equals("*") ? "" : " · " + st.country().toUpperCase(Locale.ROOT));
		// The model index is clamped to 0..2 above; a country of "*" or an empty string is left
		// out of the header.
		com.example.servearms.UiStyle.ds(g, font, UiStyle.ellipsize(font, head, w - 90), x0 + 8, y0 + 7,
			st.online() ? UiStyle.ACCENT : UiStyle.WARN, false);
		String agos = age < 1500 ? "данные свежие" : "данные " + (age / 1000) + " с назад";
		com.example.servearms.UiStyle.ds(g, font, agos, x0 + w - 8 - font.width(agos), y0 + 7,
			age < 3000 ? UiStyle.DIM : UiStyle.BAD, false);

		// вкладки
		for (int i = 0; i < TABS.length; i++)
			if (i == tab) g.fill(x0 + 6 + i * 84, y0 + 37, x0 + 88 + i * 84, y0 + 39, UiStyle.ACCENT);

		// Tab 4 and any unexpected index fall through to the settings hint; the settings buttons
		// themselves come from rebuild().
		switch (tab) {
			case 0 -> overview(g);
			case 1 -> screen(g, mx, my);
			case 2 -> table(g, mx, my);
			case 3 -> links(g);
			default -> com.example.servearms.UiStyle.ds(g, font,
				"Управление станцией. Отвязка снимает ваш доступ к экрану.",
				x0 + 10, y0 + 44, UiStyle.DIM, false);
		}
		super.renderCanvas(g, mx, my, pt);
	}

	/**
	 * Fixed 13 px line pitch starting at y0+46, with labels at x0+10 and values at x0+150.
	 */
	private void row(GuiGraphics g, int i, String k, String v, int col) {
		com.example.servearms.UiStyle.ds(g, font, k, x0 + 10, y0 + 46 + i * 13, UiStyle.DIM, false);
		com.example.servearms.UiStyle.ds(g, font, v, x0 + 150, y0 + 46 + i * 13, col, false);
	}

	/**
	 * Counts airborne contacts (flag bit 1), foes (class 0) and tracked contacts (phase 1) in a
	 * single pass.
	 */
	private void overview(GuiGraphics g) {
		int air = 0, foe = 0, trk = 0;
		for (Net.OpRow c : st.rows()) {
			if ((c.flags() & 1) != 0) air++;
			if (c.cls() == 0) foe++;
			if (c.phase() == 1) trk++;
		}
		row(g, 0, "Состояние", st.online() ? "включена" : "выключена (цели не видны)",
			st.online() ? Theme.OK : UiStyle.WARN);
		row(g, 1, "Радиус обзора", st.radius() + " м", UiStyle.TEXT);
		row(g, 2, "Контактов", st.rows().size() + " (воздушных " + air + ", чужих " + foe + ")", UiStyle.TEXT);
		row(g, 3, "В сопровождении", "" + trk, trk > 0 ? UiStyle.BAD : UiStyle.TEXT);
		row(g, 4, "Склад ПВО", "ракет " + st.missiles() + ", патронов " + st.ammo(), UiStyle.TEXT);
		row(g, 5, "Привязано установок ПВО",
			"" + st.links().stream().filter(l -> !l.startsWith("!") && !l.startsWith("§6")).count(), UiStyle.TEXT);
		row(g, 6, "Операторов станции", "" + st.operators(), UiStyle.TEXT);
		row(g, 7, "Страна станции", st.country().isEmpty() ? "не назначена" : st.country(), UiStyle.TEXT);
		// сбойные привязки (с префиксом «!») — строками после сводки, не больше четырёх
		int ay = 8;
		for (String l : st.links()) if (l.startsWith("!") && ay < 12) {
			com.example.servearms.UiStyle.ds(g, font, UiStyle.ellipsize(font, "⚠ " + l.substring(1), w - 20),
				x0 + 10, y0 + 46 + ay * 13, UiStyle.BAD, false);
			ay++;
		}
	}

	/**
	 * Written by screen() and read by clickCanvas(), so hit-testing uses the geometry of the last
	 * frame drawn on the scope tab.
	 */
	private int cx, cy, rad;
	private void screen(GuiGraphics g, int mx, int my) {
		// круг масштабируется под вкладку: диаметр по высоте контента и ширине минус
		// панель сводки справа (чтобы не наезжал)
		int S = Math.min(h - 54, w - 190);
		cx = x0 + 10 + S / 2; cy = y0 + 44 + S / 2; rad = S / 2 - 2;
		g.fill(cx - rad - 2, cy - rad - 2, cx + rad + 3, cy + rad + 3, 0xFF050A0D);
		// круговые кольца дальности
		for (int i = 1; i <= 4; i++) circle(g, rad * i / 4, i == 4 ? 0xAA26C6DA : 0x4426C6DA);
		g.fill(cx - rad, cy, cx + rad + 1, cy + 1, 0x3326C6DA);
		g.fill(cx, cy - rad, cx + 1, cy + rad + 1, 0x3326C6DA); // С — вверх
		// подписи сторон света и масштаб
		String[] d = { "С", "В", "Ю", "З" };
		com.example.servearms.UiStyle.ds(g, font, d[0], cx - 3, cy - rad - 10, UiStyle.TEXT, false);
		com.example.servearms.UiStyle.ds(g, font, d[2], cx - 3, cy + rad + 2, UiStyle.TEXT, false);
		com.example.servearms.UiStyle.ds(g, font, d[1], cx + rad + 4, cy - 4, UiStyle.TEXT, false);
		com.example.servearms.UiStyle.ds(g, font, d[3], cx - rad - 9, cy - 4, UiStyle.TEXT, false);
		// Ring labels use integer division: radius 150 gives 37, 75, 112 and 150.
		if (st.radius() > 0)
			for (int i = 1; i <= 4; i++)
				com.example.servearms.UiStyle.ds(g, font, "" + (st.radius() * i / 4),
					cx + 2, cy - rad * i / 4 + 1, 0x8826C6DA, false);
		g.fill(cx - 1, cy - 1, cx + 2, cy + 2, 0xFFFFFFFF);
		// Pixels per world unit; a zero radius gives k = 0, which puts every blip at the centre.
		// Example: radius 200 and rad 121 place dx=100 about 60 px right of centre.
		double k = st.radius() > 0 ? (double) rad / st.radius() : 0;
		for (Net.OpRow c : st.rows()) {
			// +z maps to screen-down, which matches north-up on the scope.
			int px = (int) (cx + c.dx() * k), py = (int) (cy + c.dz() * k);
			// Friends and neutrals get fixed colours, and other classes are coloured by phase; the
			// line below makes a lost contact grey whatever its class.
			int col = c.cls() == 1 ? 0xFF4FC3F7 : c.cls() == 2 ? 0xFFB0BEC5 : phaseColor(c.phase());
			if (c.phase() == 2) col = 0xFF8A94A2;
			g.fill(px - 2, py - 2, px + 3, py + 3, col);
			if (c.id() == sel) g.renderOutline(px - 4, py - 4, 9, 9, 0xFFFFFFFF);
			if (c.phase() == 1) g.renderOutline(px - 3, py - 3, 7, 7, 0xFFFF5A5A);
		}
		// карточка выбранной цели — справа от круга (не над ним)
		Net.OpRow cur = null;
		// If ids repeat, the last matching row fills the card.
		for (Net.OpRow c : st.rows()) if (c.id() == sel) cur = c;
		// The card starts 10 px to the right of the scope's square, so its position follows S.
		int px = x0 + 20 + S, py = y0 + 46;
		com.example.servearms.UiStyle.ds(g, font, "Выбранная цель", px, py, UiStyle.ACCENT, false);
		if (cur == null) {
			com.example.servearms.UiStyle.ds(g, font, "Кликните отметку", px, py + 14, UiStyle.DIM, false);
		} else {
			com.example.servearms.UiStyle.ds(g, font, "#" + cur.id() + " · " + cls(cur), px, py + 14, UiStyle.TEXT, false);
			com.example.servearms.UiStyle.ds(g, font, phase(cur.phase()), px, py + 26, phaseColor(cur.phase()), false);
			com.example.servearms.UiStyle.ds(g, font, "Дист " + (int) dist(cur) + " м", px, py + 40, UiStyle.TEXT, false);
			com.example.servearms.UiStyle.ds(g, font, "Азимут " + az(cur) + "°", px, py + 52, UiStyle.TEXT, false);
			com.example.servearms.UiStyle.ds(g, font, "Высота " + (int) cur.dy() + " (отн.)", px, py + 64, UiStyle.TEXT, false);
			com.example.servearms.UiStyle.ds(g, font, "Скорость " + spd(cur) + " м/с", px, py + 76, UiStyle.TEXT, false);
			com.example.servearms.UiStyle.ds(g, font, (cur.flags() & 0x10) != 0
				? "артснаряд (траектория — вкладка «Связи ПВО»)"
				: (cur.flags() & 1) != 0 ? "воздушная" : "наземная/прочая",
				px, py + 88, UiStyle.DIM, false);
		}
		// постоянная легенда
		com.example.servearms.UiStyle.ds(g, font, "Легенда:", px, py + 112, UiStyle.DIM, false);
		com.example.servearms.UiStyle.ds(g, font, "■ обнаружена", px, py + 124, 0xFFFFC857, false);
		com.example.servearms.UiStyle.ds(g, font, "■ сопровождение", px, py + 136, 0xFFFF5A5A, false);
		com.example.servearms.UiStyle.ds(g, font, "■ потеряна", px, py + 148, 0xFF8A94A2, false);
		com.example.servearms.UiStyle.ds(g, font, "■ свой / ■ нейтр.", px, py + 160, 0xFF4FC3F7, false);
	}

	/**
	 * Plots n single pixels around the stored centre; n = max(48, 4r) keeps large rings unbroken,
	 * so r=121 gives 484 points. Radii below 2 are skipped.
	 */
	private void circle(GuiGraphics g, int r, int col) {
		if (r < 2) return;
		int n = Math.max(48, r * 4);
		for (int i = 0; i < n; i++) {
			double t = i * 2 * Math.PI / n;
			int px = (int) (cx + Math.cos(t) * r), py = (int) (cy + Math.sin(t) * r);
			g.fill(px, py, px + 1, py + 1, col);
		}
	}

	private void table(GuiGraphics g, int mx, int my) {
		int y = y0 + 44;
		com.example.servearms.UiStyle.ds(g, font, "#     класс   дист   азим   выс   м/с   состояние",
			x0 + 10, y, UiStyle.DIM, false);
		java.util.List<Net.OpRow> l = sorted();
		// Visible rows at a 12 px pitch: h=300 gives 19.
		int rows = (h - 64) / 12;
		// Clamps scroll to 0..size-rows, which also undoes any overshoot left by scrollCanvas.
		scroll = Math.max(0, Math.min(scroll, Math.max(0, l.size() - rows)));
		for (int i = 0; i < rows && i + scroll < l.size(); i++) {
			Net.OpRow c = l.get(i + scroll);
			int ry = y + 12 + i * 12;
			// Row tops start at y0+56, the same origin clickCanvas uses to turn a click into a row
			// index.
			boolean me = c.id() == sel, hov = mx >= x0 + 8 && mx <= x0 + w - 8 && my >= ry && my < ry + 12;
			if (me) g.fill(x0 + 8, ry, x0 + w - 8, ry + 12, 0x55FF5A5A);
			else if (hov) g.fill(x0 + 8, ry, x0 + w - 8, ry + 12, 0x33FFFFFF);
			com.example.servearms.UiStyle.ds(g, font, "" + c.id(), x0 + 10, ry + 2, UiStyle.TEXT, false);
			com.example.servearms.UiStyle.ds(g, font, cls(c), x0 + 50, ry + 2, UiStyle.TEXT, false);
			com.example.servearms.UiStyle.ds(g, font, "" + (int) dist(c), x0 + 100, ry + 2, UiStyle.TEXT, false);
			com.example.servearms.UiStyle.ds(g, font, az(c) + "°", x0 + 142, ry + 2, UiStyle.TEXT, false);
			com.example.servearms.UiStyle.ds(g, font, "" + (int) c.dy(), x0 + 184, ry + 2, UiStyle.TEXT, false);
			com.example.servearms.UiStyle.ds(g, font, "" + spd(c), x0 + 222, ry + 2, UiStyle.TEXT, false);
			com.example.servearms.UiStyle.ds(g, font, phase(c.phase()), x0 + 258, ry + 2, phaseColor(c.phase()), false);
		}
		if (l.isEmpty()) com.example.servearms.UiStyle.ds(g, font,
			st.online() ? "Контактов нет" : "Станция выключена", x0 + 10, y + 14, UiStyle.DIM, false);
		else if (l.size() > rows) com.example.servearms.UiStyle.ds(g, font,
			"колесо мыши: ещё " + (l.size() - rows - scroll), x0 + 10, y0 + h - 12, UiStyle.DIM, false);
	}

	/**
	 * Faulty "!" links are skipped here; they appear only on the overview.
	 */
	private void links(GuiGraphics g) {
		com.example.servearms.UiStyle.ds(g, font, "Установки ПВО, привязанные к этой станции (Привязчик ПВО):",
			x0 + 10, y0 + 44, UiStyle.DIM, false);
		int y = y0 + 60; boolean any = false;
		for (String l : st.links()) {
			if (l.startsWith("!")) continue;
			if (!l.startsWith("§6")) any = true;
			com.example.servearms.UiStyle.ds(g, font, UiStyle.ellipsize(font, "• " + l, w - 20), x0 + 10, y, UiStyle.TEXT, false);
			y += 12;
		}
		if (!any) com.example.servearms.UiStyle.ds(g, font,
			"Нет привязанных установок. Привязка: «Привязчик ПВО» — установка, затем станция.",
			x0 + 10, y, UiStyle.WARN, false);
		com.example.servearms.UiStyle.ds(g, font,
			"Склад: ракет " + st.missiles() + ", патронов " + st.ammo()
				+ " — привязанные установки берут боезапас здесь.",
			x0 + 10, y0 + h - 14, UiStyle.DIM, false);
	}

	@Override
	public boolean clickCanvas(double mx, double my, int button) {
		// Widgets get the click first, so the tab and settings buttons take priority over blip and
		// row picks.
		if (super.clickCanvas(mx, my, button)) return true;
		if (st.status() != 0) return false;
		if (tab == 1) { // выбор отметки
			double k = st.radius() > 0 ? (double) rad / st.radius() : 0;
			// best is a squared distance, so only blips within 10 px can be picked; a click with
			// none in range sets sel back to Integer.MIN_VALUE and clears the selection.
			double best = 100; int id = Integer.MIN_VALUE;
			for (Net.OpRow c : st.rows()) {
				double d = Math.pow(cx + c.dx() * k - mx, 2) + Math.pow(cy + c.dz() * k - my, 2);
				if (d < best) { best = d; id = c.id(); }
			}
			sel = id; return true;
		}
		if (tab == 2) { // клик по строке = выбрать и перейти на экран
			// Example: a click at y0+80 gives (80-56)/12 = 2, which is the third visible row,
			// offset by scroll.
			int i = ((int) my - (y0 + 56)) / 12;
			java.util.List<Net.OpRow> l = sorted();
			if (mx >= x0 + 8 && mx <= x0 + w - 8 && my >= y0 + 56 && i >= 0 && i < (h - 64) / 12
					&& i + scroll < l.size()) {
				// rebuild() runs here because the tab changes without a button press.
				sel = l.get(i + scroll).id(); tab = 1; rebuild(); return true;
			}
		}
		return false;
	}

	@Override
	public boolean scrollCanvas(double mx, double my, double scrollX, double scrollY) {
		// Each wheel notch moves two rows, and scrolling up lowers the offset; bounds are enforced
		// later in table().
		scroll -= (int) Math.signum(scrollY) * 2; return true;
	}

	@Override
	public boolean isPauseScreen() { return false; } // телефон НЕ ставит игру на паузу
}
