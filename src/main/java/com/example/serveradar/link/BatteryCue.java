/*
 * Tracks, one tick at a time, what the battery panel should show about a target handed from a
 * radar to a battery. Each update() call takes the link fault from LinkCheck, the assigned target
 * and that target's RadarTrack phase, then moves through NONE, TRANSFER, RECEIVED, GUIDING or
 * LOST. since records the tick of the last change of phase or reason, and the display timeouts are
 * measured from it. ChainView packs the resulting phase into a status word.
 */
package com.example.serveradar.link;

/**
 * Отображаемое состояние передачи цели от радара к батарее, без
 * Minecraft-типов. Класс только показывает состояние и ничего не решает.
 */
public final class BatteryCue {

	public enum Phase {
		/**
		 * нет активного назначения
		 */
		NONE,
		/**
		 * цель на канале, данные в пути
		 */
		TRANSFER,
		/**
		 * данные цели получены, наведения нет
		 */
		RECEIVED,
		/**
		 * батарея ведёт наведение
		 */
		GUIDING,
		/**
		 * канал или цель потеряны
		 */
		LOST;

		/**
		 * Out-of-range ordinals fall back to NONE, which lets ChainView.cue decode any 3-bit
		 * value.
		 */
		public static Phase of(int ordinal) {
			Phase[] v = values();
			return ordinal >= 0 && ordinal < v.length ? v[ordinal] : NONE;
		}
	}

	private Phase phase = Phase.NONE;
	private LinkCheck.Reason reason = LinkCheck.Reason.NONE;
	private int targetId = -1;
	private long transferStart;
	private long since;

	public Phase phase() {
		return phase;
	}

	public LinkCheck.Reason reason() {
		return reason;
	}

	public int targetId() {
		return targetId;
	}

	/** Тик, на котором сменились фаза или причина. */
	public long since() {
		return since;
	}

	/** Данные цели получены (RECEIVED или GUIDING). */
	public boolean dataReady() {
		return phase == Phase.RECEIVED || phase == Phase.GUIDING;
	}

	/**
	 * since moves only on a real change, so repeating the same state every tick keeps the timer
	 * running.
	 */
	private void set(Phase p, LinkCheck.Reason r, long tick) {
		if (p != phase || r != reason) {
			since = tick;
		}
		phase = p;
		reason = r;
	}

	/** Продвигает состояние на один тик по результату {@link LinkCheck}, цели,
	 *   фазе её {@link RadarTrack} и флагу {@code engaging}. */
	public void update(long tick, LinkCheck.Reason link, int targetId, RadarTrack.Phase track, boolean engaging,
					   int transferTicks) {
		// Checks run in priority order: a link fault first, then a missing target, then a target
		// not yet in TRACKING, then the transfer steps.
		boolean wasActive = phase == Phase.TRANSFER || phase == Phase.RECEIVED || phase == Phase.GUIDING;

		if (link != LinkCheck.Reason.NONE) {
			if (wasActive) {
				set(Phase.LOST, link, tick);
			} else if (phase == Phase.LOST && reason != LinkCheck.Reason.NONE) {
				// already lost: refresh the reason without restarting the timer
				reason = link;
			} else {
				set(Phase.NONE, link, tick);
			}
			// Clearing the id means that, once the link returns, the same target counts as new and
			// the transfer starts again.
			this.targetId = -1;
			return;
		}

		// A negative id means no target is assigned.
		if (targetId < 0) {
			this.targetId = -1;
			// LOST is cleared to NONE only when tick - since exceeds 60, so with since=100 the
			// panel returns to NONE at tick 161.
			if (wasActive) {
				set(Phase.LOST, LinkCheck.Reason.TARGET_LOST, tick);
			} else if (phase == Phase.LOST && (tick - since) > 60) {
				// "lost" is shown for 60 ticks, then cleared
				set(Phase.NONE, LinkCheck.Reason.NONE, tick);
			} else if (phase == Phase.NONE) {
				// Drops any link reason left over from a fault while the phase is already NONE.
				reason = LinkCheck.Reason.NONE;
			}
			return;
		}

		// Канал жив, цель назначена.
		if (track != RadarTrack.Phase.TRACKING) {
			// Цель есть, но не в TRACKING: активная передача прерывается.
			if (wasActive) {
				set(Phase.LOST, LinkCheck.Reason.TARGET_LOST, tick);
			}
			// The target is remembered even while it is unconfirmed. When it reaches TRACKING from
			// NONE or LOST, the phase check still restarts the transfer.
			this.targetId = targetId;
			return;
		}

		// Цель только что стала TRACKING (либо новая цель) — начать передачу.
		if (targetId != this.targetId || phase == Phase.NONE || phase == Phase.LOST) {
			// A different target, or a return from NONE or LOST, restarts the transfer clock at
			// this tick.
			this.targetId = targetId;
			transferStart = tick;
			set(Phase.TRANSFER, LinkCheck.Reason.NONE, tick);
		}

		// TRANSFER -> RECEIVED после transferTicks; RECEIVED -> GUIDING при
		// наведении и обратно GUIDING -> RECEIVED, когда наведения нет.
		if (phase == Phase.TRANSFER && (tick - transferStart) >= Math.max(0, transferTicks)) {
			set(Phase.RECEIVED, LinkCheck.Reason.NONE, tick);
		}
		// Several steps can happen on one tick. With transferTicks of 0 or less, TRANSFER becomes
		// RECEIVED at once, and then GUIDING if engaging is true.
		if (phase == Phase.RECEIVED && engaging) {
			set(Phase.GUIDING, LinkCheck.Reason.NONE, tick);
		} else if (phase == Phase.GUIDING && !engaging) {
			set(Phase.RECEIVED, LinkCheck.Reason.NONE, tick);
		}
	}

	public void reset(long tick) {
		this.targetId = -1;
		set(Phase.NONE, LinkCheck.Reason.NONE, tick);
	}
}
