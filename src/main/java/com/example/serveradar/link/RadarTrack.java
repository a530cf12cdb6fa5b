/*
 * Each update() call moves a RadarTrack by whether its target was seen on that tick. Sightings
 * count hits toward confirmation, and unseen ticks are measured against lastSeen to decide when
 * the track is lost. expired() tells the owner when a lost track may be removed.
 */
package com.example.serveradar.link;

/**
 * Жизненный цикл трека одной цели радара, без Minecraft-типов.
 *
 * <ul>
 *   <li>{@link Phase#DETECTED} — цель замечена, ещё не подтверждена.</li>
 *   <li>{@link Phase#TRACKING} — набрано {@code confirmHits} обнаружений.</li>
 *   <li>{@link Phase#LOST} — цель не видна дольше допустимого окна.</li>
 * </ul>
 */
public final class RadarTrack {

	public enum Phase {DETECTED, TRACKING, LOST}

	private Phase phase = Phase.DETECTED;
	private int hits;
	private long firstSeen;
	private long lastSeen;

	public RadarTrack(long tick) {
		this.firstSeen = tick;
		this.lastSeen = tick;
		this.hits = 0;
	}

	public Phase phase() {
		return phase;
	}

	public int hits() {
		return hits;
	}

	public long lastSeen() {
		return lastSeen;
	}

	public boolean tracking() {
		return phase == Phase.TRACKING;
	}

	/**
	 * Один тик обновления по видимости цели; при {@code seen=false} проверяет таймауты.
	 */
	public void update(boolean seen, long tick, int confirmHits, int coastTicks, int holdTicks) {
		// Hits are not reset between sightings unless the track was lost, so a contact seen three
		// times, with short gaps, reaches TRACKING when confirmHits is 3.
		if (seen) {
			if (phase == Phase.LOST) {
				// Contact returned after a drop: a fresh confirmation cycle.
				phase = Phase.DETECTED;
				hits = 0;
				firstSeen = tick;
			}
			hits++;
			lastSeen = tick;
			// confirmHits is raised to at least 1, so a single sighting confirms when it is 0 or
			// negative.
			if (phase == Phase.DETECTED && hits >= Math.max(1, confirmHits)) {
				phase = Phase.TRACKING;
			}
			return;
		}
		long gap = tick - lastSeen;
		// Example: lastSeen=100 and coastTicks=20 give LOST at tick 121. A track that is already
		// LOST is not changed by unseen ticks.
		if (phase == Phase.TRACKING && gap > Math.max(0, coastTicks)) {
			// Confirmed track unseen longer than the coast window.
			phase = Phase.LOST;
		} else if (phase == Phase.DETECTED && gap > Math.max(0, holdTicks)) {
			// Unconfirmed contact faded before confirmation.
			phase = Phase.LOST;
			hits = 0;
		}
	}

	/**
	 * Потерянный трек, не виденный дольше {@code purgeTicks}, можно удалить.
	 */
	public boolean expired(long tick, int purgeTicks) {
		// purgeTicks is not clamped, and the gap is measured from the last sighting rather than
		// from the moment the track was lost.
		return phase == Phase.LOST && (tick - lastSeen) > purgeTicks;
	}
}
