package com.pelrivo.android.saw.library.sleeptimer.util;

/**
 * Sleep timer states, stored by ordinal in ZPreferences: keep the order.
 */
public enum SleepTimerState {
	UNSET,
	RUNNING,
	PAUSED;

	public static SleepTimerState fromInt(int ordinal) {
		// Any stored value outside 0..2 reads as UNSET.
		return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : UNSET;
	}
}
