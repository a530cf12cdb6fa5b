/*
 * Decides, in a fixed order, why a battery has no usable link to its assigned radar. Callers pass
 * plain facts (assigned, exists, online, distance, range, permission) and get back the first
 * failing Reason, or NONE.
 */
package com.example.serveradar.link;

/**
 * Общая проверка связи батареи с назначенным радаром.
 */
public final class LinkCheck {
	private LinkCheck() {
	}

	public enum Reason {
		NONE,
		/**
		 * радар не назначен
		 */
		NO_RADAR,
		/**
		 * назначен, но радар не существует
		 */
		RADAR_DESTROYED,
		/**
		 * радар выключен
		 */
		RADAR_OFFLINE,
		/**
		 * расстояние больше дальности связи
		 */
		OUT_OF_RANGE,
		/**
		 * нет прав на радар
		 */
		NO_PERMISSION,
		/**
		 * цель потеряна
		 */
		TARGET_LOST;

		/**
		 * Out-of-range ordinals give NONE, matching the 4-bit field ChainView decodes.
		 */
		public static Reason of(int ordinal) {
			Reason[] v = values();
			return ordinal >= 0 && ordinal < v.length ? v[ordinal] : NONE;
		}
	}

	/**
	 * Возвращает первую причину отсутствия связи или {@link Reason#NONE}.
	 */
	public static Reason evaluate(boolean assigned, boolean exists, boolean online, double dist, double linkRange,
								  boolean permitted) {
		if (!assigned) {
			return Reason.NO_RADAR;
		}
		if (!exists) {
			return Reason.RADAR_DESTROYED;
		}
		if (!online) {
			return Reason.RADAR_OFFLINE;
		}
		// Permission is checked before distance, so a radar that is both forbidden and out of
		// range reports NO_PERMISSION.
		if (!permitted) {
			return Reason.NO_PERMISSION;
		}
		// The comparison is strict, so dist equal to linkRange still counts as in range.
		if (dist > linkRange) {
			return Reason.OUT_OF_RANGE;
		}
		return Reason.NONE;
	}
}
