/*
 * Replaces the survival inventory with EquipScreen when it opens, and adds an entry button to the
 * creative inventory. The preference for the old inventory is kept under the key oldinv in a
 * properties file in the config directory and re-read on every check. Shift inverts that choice
 * for one opening. While the failed flag is set, the vanilla inventory opens instead.
 */
package com.example.servearmor.client;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * Перехват открытия инвентаря. Настройка «старый интерфейс» хранится отдельным properties-файлом
 * рядом с конфигами.
 */
@EventBusSubscriber(modid = "servearmor", value = Dist.CLIENT)
public final class EquipHooks {
	private EquipHooks() {}
	/** Если выставлен, вместо экрана экипировки открывается ванильный инвентарь. */
	public static volatile boolean failed = false;

	private static Path file() { return FMLPaths.CONFIGDIR.get().resolve("dralevio_ui.properties"); }
	/**
	 * A missing or unreadable file yields an empty Properties, so isOld then reports false.
	 */
	private static Properties load() {
		Properties p = new Properties();
		try (Reader r = Files.newBufferedReader(file())) { p.load(r); }
		catch (Exception ignored) { /* файла ещё нет или он повреждён — берём дефолты */ }
		return p;
	}
	/** Включён ли старый инвентарь. */
	public static boolean isOld() { return Boolean.parseBoolean(load().getProperty("oldinv", "false")); }
	public static void setOld(boolean on) {
		try {
			// Existing content is loaded first so that other keys survive the rewrite; write
			// errors are swallowed.
			Properties p = load();
			p.setProperty("oldinv", Boolean.toString(on));
			try (Writer w = Files.newBufferedWriter(file())) { p.store(w, "Tri-Nation UI"); }
		} catch (Exception ignored) { /* не прошло — галочка просто не сохранится, не краш */ }
	}

	/** Кнопка входа в экран экипировки из креативного инвентаря. */
	@SubscribeEvent
	public static void creativeButton(ScreenEvent.Init.Post e) {
		if (!(e.getScreen() instanceof CreativeModeInventoryScreen cs)) return;
		// The button has fixed bounds at the screen's top-left corner and does nothing while there
		// is no player.
		e.addListener(Button.builder(
			Component.literal("Экипировка"), b -> {
				Minecraft mc = Minecraft.getInstance();
				if (mc.player != null) mc.setScreen(new EquipScreen(mc.player));
			}).bounds(6, 6, 80, 20).build());
	}

	/**
	 * Lowest priority makes this handler run after the others, so its substitution is decided
	 * last.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void open(ScreenEvent.Opening e) {
		if (!(e.getNewScreen() instanceof InventoryScreen)) return;
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null || mc.player.isCreative() || mc.player.isSpectator()) return; //креатив — как раньше
		if (failed) return; // фолбэк на ванильный инвентарь ещё в силе
		// «галочка» в настройках выключает экран; Shift всегда переворачивает выбор на один раз
		if (isOld() ^ Screen.hasShiftDown()) return;
		e.setNewScreen(new EquipScreen(mc.player));
	}

}
