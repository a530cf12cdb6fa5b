/*
 * Static drawing helpers shared by the mod's screens, plus mutable copies of the palette colours
 * from Theme. The copies are set once when the class loads and change only when sync() runs, so
 * sync() must follow any palette change for screens to see it. The fitting helpers first ask
 * UiScale.textScale how far a string must shrink to fit its width, then cut the rest with
 * ellipsize and draw it scaled on the GuiGraphics pose stack. Each push is matched by a pop, so
 * the caller's transform comes back unchanged.
 */
package com.example.serveradar;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Тонкая надстройка над {@link Theme}: пересылает токены палитры и даёт хелперы
 * «фон-панель-рамка-умное сжатие текста».
 */
public final class UiStyle {
	private UiStyle() {}

	// Копии токенов палитры Theme; обновляются через sync().
	public static int BG = Theme.BG;
	/**
	 * Screens read these fields, so a Theme change shows up only after sync() copies it here.
	 */
	public static int PANEL = Theme.PANEL;
	public static int PANEL_HOV = Theme.PANEL_HOV;
	public static int BORDER = Theme.BORDER;
	public static int ACCENT = Theme.ACCENT;
	public static int WARN = Theme.WARN;
	public static int BAD = Theme.BAD;
	public static int TEXT = Theme.TEXT;
	public static int DIM = Theme.DIM;

	/** Копирует текущие токены {@link Theme} сюда, чтобы экраны по-прежнему читали
	 *   {@code UiStyle.BG}. */
	static void sync() {
		BG = Theme.BG;
		PANEL = Theme.PANEL;
		PANEL_HOV = Theme.PANEL_HOV;
		BORDER = Theme.BORDER;
		ACCENT = Theme.ACCENT;
		WARN = Theme.WARN;
		BAD = Theme.BAD;
		TEXT = Theme.TEXT;
		DIM = Theme.DIM;
	}

	/** Подложка во весь экран + тонкая кромка акцентного цвета сверху. */
	public static void backdrop(GuiGraphics g, int w, int h) {
		g.fill(0, 0, w, h, Theme.fade(BG));
		// Drawn after the backdrop so the accent strip lies on top of it.
		g.fill(0, 0, w, 2, ACCENT);
	}

	/** Тёмная панель с 1px рамкой. */
	public static void panel(GuiGraphics g, int x, int y, int w, int h) {
		// The border rectangle is one pixel larger on every side, and the inner fill covers all of
		// it except that 1px rim. Swapping the two fills would hide the panel behind the border
		// colour.
		g.fill(x - 1, y - 1, x + w + 1, y + h + 1, BORDER);
		g.fill(x, y, x + w, y + h, Theme.fade(PANEL));
	}

	/** {@code s}, обрезанный по ширине в пикселях с многоточием. Обрезка по
	 *   ширине (а не по числу символов) держит текст в границах панели. */
	public static String ellipsize(Font f, String s, int maxW) {
		if (f.width(s) <= maxW) {
			return s;
		}
		// When even the ellipsis does not fit, an empty string is returned rather than text wider
		// than maxW.
		int ew = f.width("…");
		return maxW <= ew ? "" : f.plainSubstrByWidth(s, maxW - ew) + "…";
	}

	/** Одна строка, которая вписывается по ширине: сжимается не сильнее чем до
	 *   {@code 0.6x}, остаток обрезается с многоточием. */
	public static void textFit(GuiGraphics g, Font f, String s, int x, int y, int maxW, int color, boolean shadow) {
		if (maxW <= 0) {
			return;
		}
		// 0.6 is passed as the lowest scale; a result of 1 or more means the string fits unscaled.
		float sc = UiScale.textScale(f.width(s), maxW, 0.6f);
		if (sc >= 1f) {
			g.drawString(f, s, x, y, color, shadow);
			return;
		}
		// The text is drawn scaled by sc, so it may be maxW/sc unscaled pixels wide. For example,
		// maxW=60 and sc=0.75 allow 80 pixels before the ellipsis.
		String t = ellipsize(f, s, (int) (maxW / sc));
		g.pose().pushPose();
		// Shifts the shrunk glyphs down by (1-sc)*4 so they sit near the middle of a full-size
		// row; at sc=0.6 that is 1.6px.
		g.pose().translate(x, y + (1f - sc) * 4f, 0f);
		g.pose().scale(sc, sc, 1f);
		g.drawString(f, t, 0, 0, color, shadow);
		g.pose().popPose();
	}

	/** {@link #textFit}, но центрированная на {@code cx} и всегда с тенью. */
	public static void centeredFit(GuiGraphics g, Font f, String s, int cx, int y, int maxW, int color) {
		if (maxW <= 0) {
			return;
		}
		float sc = UiScale.textScale(f.width(s), maxW, 0.6f);
		// The text is cut only when scaling applies, because the centring below needs the width of
		// the string actually drawn.
		String t = sc >= 1f ? s : ellipsize(f, s, (int) (maxW / sc));
		int tw = f.width(t);
		if (sc >= 1f) {
			g.drawString(f, t, cx - tw / 2, y, color, true);
			return;
		}
		g.pose().pushPose();
		// tw is an unscaled width, so multiplying it by sc gives the on-screen width used to
		// centre the text on cx.
		g.pose().translate(cx - tw * sc / 2f, y + (1f - sc) * 4f, 0f);
		g.pose().scale(sc, sc, 1f);
		g.drawString(f, t, 0, 0, color, true);
		g.pose().popPose();
	}

	/** Подсказка, центрированная на {@code cx}. Если текст на {@code 0.75x}
	 *   влезает в одну строку, рисуется через {@link #centeredFit}; иначе
	 *   переносится по ширине и рисуется на {@code 0.75x}, не больше двух строк. */
	public static void hint(GuiGraphics g, Font f, String s, int cx, int y, int maxW, int color) {
		if (maxW <= 0) {
			return;
		}
		// At 0.75 scale a string up to maxW/0.75 wide still fits one line, so it goes to the
		// single-line path.
		if (f.width(s) * 0.75f <= maxW) {
			centeredFit(g, f, s, cx, y, maxW, color);
			return;
		}
		float sc = 0.75f;
		// Wraps at the unscaled width that becomes maxW after the 0.75 scale.
		List<FormattedCharSequence> lines = f.split(Component.literal(s), (int) (maxW / sc));
		g.pose().pushPose();
		g.pose().translate(cx, y, 0f);
		g.pose().scale(sc, sc, 1f);
		// Any lines past the second are dropped. A 10-unit step in scaled space puts 7.5 screen
		// pixels between the lines.
		for (int i = 0; i < lines.size() && i < 2; i++) {
			FormattedCharSequence l = lines.get(i);
			g.drawString(f, l, -f.width(l) / 2, i * 10, color, true);
		}
		g.pose().popPose();
	}

	/**
	 * Смещение выезда снизу для переходов: 10px в момент {@code t0}, с
	 * кубическим замедлением до 0 за 180ms.
	 */
	public static float slideY(long t0) {
		// Elapsed time is clamped to 0..1 over 180ms. At 90ms, t=0.5 and u=0.5, so the offset is
		// 0.125*10 = 1.25px; from 180ms on it is 0.
		float t = Math.min(1f, Math.max(0f, (Util.getMillis() - t0) / 180f));
		float u = 1f - t;
		return u * u * u * 10f;
	}
}
