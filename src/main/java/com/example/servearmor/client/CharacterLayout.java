/*
 * Maps vanilla inventory menu slot numbers and the six gear slots to fixed pixel positions on a
 * 404x196 character screen. slot() returns null for any index outside 0–45, which callers use to
 * skip that slot, while gear() throws instead.
 */
package com.example.servearmor.client;

/**
 * Координаты всех кастомных слотов экрана персонажа относительно левого верхнего угла экрана.
 */
public final class CharacterLayout {
	private CharacterLayout() {}

	public static final int WIDTH = 404;
	public static final int HEIGHT = 196;

	public static final int MENU_ORIGIN_X = 0;
	public static final int MENU_ORIGIN_Y = 0;

	/**
	 * Top-left of the 9x3 main inventory grid, at 222 by 62; the hotbar row sits 58 pixels below
	 * it.
	 */
	public static final int INV_X = 9 + 213;
	public static final int INV_Y = 8 + 54;

	public static int[] slot(int menuSlot) {
		if (menuSlot == 0) return new int[] { 8 + 288, 8 + 19 };
		// Crafting slots 1–4 form a 2x2 grid: slot 3 gives position 2, so x = 240 and y = 36.
		if (menuSlot >= 1 && menuSlot <= 4) {
			int position = menuSlot - 1;
			return new int[] { 8 + 232 + (position % 2) * 18, 8 + 10 + (position / 2) * 18 };
		}
		if (menuSlot >= 5 && menuSlot <= 8) return new int[] { 8 + 2, 8 + 10 + (menuSlot - 5) * 18 };
		// Main inventory slots 9–35 run nine per row: slot 20 is offset 11, column 2 and row 1,
		// which gives 258 by 80.
		if (menuSlot >= 9 && menuSlot <= 35) {
			return new int[] { INV_X + (menuSlot - 9) % 9 * 18, INV_Y + (menuSlot - 9) / 9 * 18 };
		}
		if (menuSlot >= 36 && menuSlot <= 44) return new int[] { INV_X + (menuSlot - 36) * 18, INV_Y + 58 };
		if (menuSlot == 45) return new int[] { 8 + 2, 8 + 88 };
		return null;
	}

	public static int[] gear(int ordinal) {
		// Two columns of three 18-pixel cells, at x 126 and 148; ordinals outside 0–5 are
		// rejected.
		return switch (ordinal) {
			case 0 -> new int[] { 8 + 118, 8 + 10 };
			case 1 -> new int[] { 8 + 118, 8 + 28 };
			case 2 -> new int[] { 8 + 118, 8 + 46 };
			case 3 -> new int[] { 8 + 140, 8 + 46 };
			case 4 -> new int[] { 8 + 140, 8 + 10 };
			case 5 -> new int[] { 8 + 140, 8 + 28 };
			default -> throw new IllegalArgumentException("gear slot");
		};
	}
}
