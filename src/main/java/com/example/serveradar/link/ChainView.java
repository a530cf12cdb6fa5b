/*
 * Packs a battery's link status into one int and turns that int back into checklist rows for the
 * battery panel. The layout is bit 0 for dependent, bits 1–3 for the Track, bits 4–6 for the
 * BatteryCue phase and bits 7–10 for the LinkCheck reason. Every decoder maps unknown values to
 * NONE, so a corrupt or zero word gives an empty checklist and no exception. rows() reads the
 * fields back and gives each row a level. In this code, 0 is idle, 1 is good, 2 is pending and 3
 * is a fault.
 */
package com.example.serveradar.link;

/**
 * Упаковка состояния связи батареи с радаром в одно int-слово и его
 * проекция в четыре строки чеклиста для панели батареи.
 */
public final class ChainView {
	private ChainView() {
	}

	public enum Track {
		NONE,
		DETECTED,
		TRACKED,
		LOST;

		/**
		 * Values outside the enum decode to NONE.
		 */
		static Track of(int i) {
			Track[] v = values();
			return i >= 0 && i < v.length ? v[i] : NONE;
		}

		/**
		 * A null phase means the battery has no track, and it maps to NONE.
		 */
		public static Track from(RadarTrack.Phase p) {
			if (p == null) {
				return NONE;
			}
			return switch (p) {
				case DETECTED -> DETECTED;
				case TRACKING -> TRACKED;
				case LOST -> LOST;
			};
		}
	}

	public record Row(String label, String value, int level) {
	}

	/** Упаковывает флаг зависимости, фазу трека, фазу передачи и причину
	 *   в одно слово: бит 0, биты 1-3, 4-6 и 7-10. */
	public static int pack(boolean dependent, Track track, BatteryCue.Phase cue, LinkCheck.Reason reason) {
		// Example: dependent, TRACKED (2), GUIDING (3), NONE (0) gives 1 | 4 | 48 | 0 = 53. The
		// masks keep each ordinal inside its field, so the 3-bit and 4-bit fields hold up to 8 and
		// 16 values.
		return (dependent ? 1 : 0)
				| ((track.ordinal() & 0x7) << 1)
				| ((cue.ordinal() & 0x7) << 4)
				| ((reason.ordinal() & 0xF) << 7);
	}

	public static boolean dependent(int bits) {
		return (bits & 1) != 0;
	}

	public static Track track(int bits) {
		return Track.of((bits >> 1) & 0x7);
	}

	public static BatteryCue.Phase cue(int bits) {
		return BatteryCue.Phase.of((bits >> 4) & 0x7);
	}

	public static LinkCheck.Reason reason(int bits) {
		return LinkCheck.Reason.of((bits >> 7) & 0xF);
	}

	/** Человекочитаемая причина отсутствия связи. */
	public static String reasonRu(LinkCheck.Reason r) {
		return switch (r) {
			case NO_RADAR -> "радар не назначен";
			case RADAR_DESTROYED -> "радар уничтожен";
			case RADAR_OFFLINE -> "радар выключен";
			case OUT_OF_RANGE -> "вне дальности связи";
			case NO_PERMISSION -> "нет прав на радар";
			case TARGET_LOST -> "цель потеряна";
			case NONE -> "";
		};
	}

	/** Для зависимой батареи — четыре строки (канал, цель, передача, комплекс);
	 *   для автономной — одна строка. */
	public static Row[] rows(int bits) {
		// An autonomous battery needs no radar, so the other fields are ignored.
		if (!dependent(bits)) {
			return new Row[] {
					new Row("Цепочка", "радар не требуется (автономна)", 0),
			};
		}
		LinkCheck.Reason rs = reason(bits);
		BatteryCue.Phase cp = cue(bits);
		Track tr = track(bits);

		// TARGET_LOST is a target problem rather than a channel problem, so the channel is still
		// reported as up.
		Row channel = (rs == LinkCheck.Reason.NONE || rs == LinkCheck.Reason.TARGET_LOST)
				? new Row("Канал радара", "связь есть", 1)
				: new Row("Канал радара", "нет связи: " + reasonRu(rs), 3);

		Row radar = switch (tr) {
			case NONE -> new Row("Цель на радаре", "нет", 0);
			case DETECTED -> new Row("Цель на радаре", "DETECTED — обнаружена, не подтверждена", 2);
			case TRACKED -> new Row("Цель на радаре", "TRACKED — сопровождается", 1);
			case LOST -> new Row("Цель на радаре", "LOST — потеряна", 3);
		};

		Row transfer = switch (cp) {
			case TRANSFER -> new Row("Передача данных", "TRANSFER — радар передаёт цель", 2);
			case RECEIVED, GUIDING -> new Row("Передача данных", "TRANSFERRED — данные получены", 1);
			case LOST -> new Row("Передача данных", "LOST — прервана", 3);
			default -> new Row("Передача данных", "—", 0);
		};

		Row battery = switch (cp) {
			case TRANSFER -> new Row("Комплекс", "ожидает данные", 2);
			case RECEIVED -> new Row("Комплекс", "RECEIVED — цель принята", 1);
			case GUIDING -> new Row("Комплекс", "GUIDING — наведение", 1);
			case LOST -> new Row("Комплекс", "LOST — "
					+ (reasonRu(rs).isEmpty() ? "цель потеряна" : reasonRu(rs)), 3);
			// With no transfer, a non-NONE reason means the link itself failed.
			case NONE -> (rs == LinkCheck.Reason.NONE)
					? new Row("Комплекс", "ожидание цели", 0)
					: new Row("Комплекс", "канала нет", 3);
		};
		return new Row[] {channel, radar, transfer, battery};
	}
}
