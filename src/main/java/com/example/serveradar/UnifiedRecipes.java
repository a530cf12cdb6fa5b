/*
 * Registers one BenchRecipes entry per RadarFactory entry, keyed by "serveradar:" plus the entry
 * id.
 */
package com.example.serveradar;

import com.example.servearms.BenchRecipes;

/**
 * Регистрация рецептов радаров через API ядра BenchRecipes.
 */
public final class UnifiedRecipes {
	public static void register() {
		for (RadarFactory.Entry e : RadarFactory.ENTRIES) {
			BenchRecipes.register(31, "serveradar:" + e.id(), 1, e.info(), e.country(), e.cost());
		}
	}
}
