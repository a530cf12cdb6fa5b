/*
 * Client-side bridge between the equipment screen and the gear and radio systems. It reads what is
 * worn, decides which slot an item would go to and sends click packets to the server. It also
 * supplies per-slot labels, hints and 8x8 icons. The radio slot is handled apart from the others
 * throughout, since its state comes from RadioClient.slotFilled rather than from Gear.
 */
package com.example.servearmor.client;

import com.example.servearmor.PlateItem;
import com.example.servearmor.Plates;
import com.example.servearmor.gear.Gear;
import com.example.servearmor.gear.GearNet;
import com.example.servearmor.gear.GearSlot;
import com.example.serveradio.RadioReg;
import com.example.serveradio.RadioSlot;
import com.example.serveradio.client.RadioClient;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/** Маленький клиентский адаптер для общей модели снаряги и рации. */
final class EquipGear {
	/**
	 * Cached enum values; quickTarget iterates them in declaration order.
	 */
	static final GearSlot[] SLOTS = GearSlot.values();
	/**
	 * Created lazily once and then returned for every filled radio lookup, so all callers share
	 * the same instance.
	 */
	private static ItemStack radioStack;
	private EquipGear() {}

	/** Рацию показываем как клиентскую копию предмета, если её слот занят. */
	static ItemStack get(Player player, GearSlot slot) {
		if (slot == GearSlot.RADIO) {
			if (!RadioClient.slotFilled) return ItemStack.EMPTY;
			if (radioStack == null) radioStack = new ItemStack(RadioReg.RADIO.get());
			return radioStack;
		}
		// A null from Gear.get becomes EMPTY, so callers never see null.
		ItemStack stack = Gear.get(player, slot);
		return stack == null ? ItemStack.EMPTY : stack;
	}

	static boolean accepts(GearSlot slot, ItemStack stack) {
		// The radio slot accepts only an empty stack, which allows clearing it, or the radio item.
		return slot == GearSlot.RADIO
			? stack.isEmpty() || stack.getItem() == RadioReg.RADIO.get()
			: Gear.accepts(slot, stack);
	}

	static String label(GearSlot slot) {
		Object label = Gear.label(slot);
		// Labels that are not a Component fall back to String.valueOf, which yields "null" for a
		// null label.
		return label instanceof Component component ? component.getString() : String.valueOf(label);
	}

	static void click(GearSlot slot) { click(slot, false); }
	static void click(GearSlot slot, boolean shift) {
		// Shift-clicking the radio slot sends nothing; every other slot sends its ordinal and the
		// shift flag.
		if (slot == GearSlot.RADIO) {
			if (!shift) PacketDistributor.sendToServer(new RadioSlot.SlotClick());
		} else PacketDistributor.sendToServer(new GearNet.GearClick(slot.ordinal(), shift));
	}

	/** Куда отправить вещь по Shift+ПКМ; -1 означает, что авто-размещения нет. */
	static int quickTarget(Player player, ItemStack stack) {
		if (stack.isEmpty()) return -1;
		// Plates never reach the general search: they target the vest only when a vest is worn and
		// holds no plate yet.
		if (stack.getItem() instanceof PlateItem) {
			ItemStack vest = get(player, GearSlot.VEST);
			return !vest.isEmpty() && !Plates.has(vest) ? GearSlot.VEST.ordinal() : -1;
		}
		// The first matching slot in declaration order wins. Apart from the radio, occupancy is
		// not checked here; only Gear.accepts decides.
		for (GearSlot slot : SLOTS) {
			if (slot == GearSlot.RADIO
				? stack.getItem() == RadioReg.RADIO.get() && get(player, slot).isEmpty()
				: Gear.accepts(slot, stack)) return slot.ordinal();
		}
		return -1;
	}

	static void quick(int menuSlot, int gearSlot) {
		// The gear slot is forwarded unchanged together with the menu slot.
		PacketDistributor.sendToServer(new GearNet.GearQuick(menuSlot, gearSlot));
	}

	static void openPack() { PacketDistributor.sendToServer(new GearNet.OpenPack()); }
	static String glyph(GearSlot slot) {
		return switch (slot) {
			case VEST -> "Ж";
			case RIG -> "Р";
			case BELT -> "Рм";
			case BACKPACK -> "Рк";
			case FACE -> "Л";
			case RADIO -> "R";
		};
	}

	/**
	 * Пиксельные иконки 8x8 для слотов снаряжения.
	 */
	static String[] icon(GearSlot slot) {
		return switch (slot) {
			case VEST -> new String[]{
				"##....##",
				"########",
				".######.",
				".#....#.",
				".#....#.",
				".######.",
				".######.",
				"........"
			};
			case RIG -> new String[]{
				"#......#",
				"########",
				"#.##.#.#",
				"#.##.#.#",
				"########",
				"#......#",
				"#......#",
				"........"
			};
			case BELT -> new String[]{
				"........",
				"........",
				"########",
				"#..##..#",
				"########",
				"........",
				"........",
				"........"
			};
			case BACKPACK -> new String[]{
				"..####..",
				".#....#.",
				"########",
				"#......#",
				"#.####.#",
				"#.#..#.#",
				"########",
				"........"
			};
			case FACE -> new String[]{
				".######.",
				"#......#",
				"#.##.##.",
				"#......#",
				"#..##..#",
				".#....#.",
				"..####..",
				"........"
			};
			case RADIO -> new String[]{ // рация: антенна, корпус и дисплей
				"......#.",
				"......#.",
				".######.",
				".#....#.",
				".#.##.#.",
				".#....#.",
				".######.",
				"........"
			};
		};
	}

	/**
	 * Рисует иконку слота: каждая «#» — квадрат 2x2 пикселя заданного цвета.
	 */
	static void drawIcon(GuiGraphics g, GearSlot slot, int x, int y, int active) {
		// Each '#' becomes a 2x2 square, so an 8x8 pattern covers 16x16 pixels. For example, a '#'
		// at row 1, column 3 fills x+6..x+8 and y+2..y+4. Other characters stay unpainted, and
		// active is the fill colour.
		String[] icon = icon(slot);
		for (int row = 0; row < icon.length; row++) {
			for (int col = 0; col < icon[row].length(); col++) {
				if (icon[row].charAt(col) == '#') {
					g.fill(x + col * 2, y + row * 2, x + col * 2 + 2, y + row * 2 + 2, active);
				}
			}
		}
	}

	/** Короткое объяснение, которое показывается при наведении на слот. */
	static String hint(GearSlot slot) {
		return switch (slot) {
			case VEST -> "Плитоносец: плита с курсора + ПКМ по слоту — вставить, пустой курсор + ПКМ — достать. Плита гасит урон и изнашивается.";
			case RIG -> "Разгрузка: подсумки на модели игрока; на ней же носится рация. Даёт малый штраф скорости.";
			case BELT -> "Ремень: тактический пояс на модели. Штраф скорости минимальный.";
			case BACKPACK -> "Рюкзак: свои слоты хранения, как у шалкера. ПКМ по слоту — открыть. Вещи в нём выпадают при смерти вместе с рюкзаком.";
			case FACE -> "Лицо: балаклава, очки, противогаз — визуально и с небольшим весом.";
			case RADIO -> "Рация носится на жилете/разгрузке и работает без хотбара: включение и каналы — в окне рации.";
		};
	}

	/** Клавиши рации для подсказки под радио-слотом (ключи перенастраиваются, берём перевод). */
	static String radioKeys() {
		// Key names are read at call time, so rebinds show up. Any failure, including an unset
		// mapping, falls back to fixed text.
		try {
			return "PTT " + RadioClient.PTT.getTranslatedKeyMessage().getString()
				+ " · круг " + RadioClient.WHEEL.getTranslatedKeyMessage().getString();
		} catch (Throwable t) {
			return "PTT / круг — в настройках управления";
		}
	}

	/** Надета ли разгрузка или плитоносец. */
	static boolean onRig(Player player) {
		if (player == null) return false;
		ItemStack rig = Gear.get(player, GearSlot.RIG);
		ItemStack vest = Gear.get(player, GearSlot.VEST);
		// Both lookups are null-checked because Gear.get may return null, which get() above also
		// allows for.
		return (rig != null && !rig.isEmpty()) || (vest != null && !vest.isEmpty());
	}
}
