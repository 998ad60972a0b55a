/*
 * Drives the sleep timer in the popup player. A timer of 1 hour 30 minutes is set with the number
 * pickers and started, and its display is seen to count down. A live stream is then played twice:
 * it is stopped once by firing the scheduled alarm by hand, and once by moving the stored due time
 * to now so the countdown reaches zero.
 */
package com.pelrivo.android.saw.library.sleeptimer.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.pelrivo.android.saw.AppRule;
import com.pelrivo.android.saw.R;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.TabScreens;
import com.pelrivo.android.saw.library.activity.MainActivity;
import com.pelrivo.android.saw.library.mediaplayer.Player;
import com.pelrivo.android.saw.library.podcast.ZPreferences;
import com.pelrivo.android.saw.library.sleeptimer.util.SleepTimerManager;
import com.pelrivo.android.saw.library.sleeptimer.util.SleepTimerState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PopupTimerTest {
	@Rule
	public AppRule appRule = new AppRule();

	// A timer set in the popup player counts down, and when its alarm fires or it reaches zero the
	// player stops.
	@Test
	public void timerCountsDownAndItsAlarmOrZeroStopsThePlayer() throws Exception {
		MainActivity activity = TabScreens.start();
		AppRule.await("the current stream", () -> Player.getInstance().dataObject() != null);
		PopupTimer timer = activity.getPopupPlayer().findViewById(R.id.popup_player_sleep_timer);
		// The hour and minute values set next, 1 and 30, give the 01:30:00 expected once the timer
		// runs.
		activity.getPopupPlayer().findViewById(R.id.popup_player_sleep_timer_toggle).performClick();
		((NumberPicker) timer.findViewById(R.id.sleep_timer_hour)).setValue(1);
		((NumberPicker) timer.findViewById(R.id.sleep_timer_minutes)).setValue(30);
		timer.findViewById(R.id.sleep_timer_start_button).performClick();
		// Runs the posted work so the state and the running display are updated before they are
		// read.
		ShadowLooper.idleMainLooper();
		assertEquals(SleepTimerState.RUNNING, SleepTimerManager.getInstance().getState());
		TextView running = timer.findViewById(R.id.sleep_timer_running_time);
		assertEquals("01:30:00", running.getText().toString());
		assertEquals(activity.getString(R.string.sleep_timer_pause_button), ((TextView) timer.findViewById(R.id.sleep_timer_start_button)).getText().toString());
		// Moves the main looper on one second per step, with a short real sleep, until the display
		// leaves 01:30:00 or 5 s of wall time pass. After that it must read 01:29 and some
		// seconds.
		for (long end = System.currentTimeMillis() + 5000; "01:30:00".equals(running.getText().toString()) && System.currentTimeMillis() < end; ) {
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			Thread.sleep(50);
		}
		assertTrue(running.getText().toString().startsWith("01:29:"));

		List<String> events = TabScreens.recordPlayerEvents();
		assertTrue(Application.getInstance().getStreamDataObjectBasedOnKey("live").play(activity));
		TabScreens.awaitRunning("the stream started", () -> events.contains("start 1"));
		// The scheduled alarm must be RTC_WAKEUP and due in about 90 minutes: 1 h 30 min is
		// 5,400,000 ms, and the 20,000 ms margin covers the time spent counting down and starting
		// the stream.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		long due = alarm.getTriggerAtMs() - System.currentTimeMillis();
		assertTrue(due > 5_380_000 && due <= 5_400_000);
		// the events are counted from each step on: the player tells each READY of the live stream as a start, a re-buffering gives more
		int alarmed = events.size();
		// Fires the alarm's pending intent by hand, and idling the looper runs its handling. A
		// stop must then appear in the events after this point, the timer must be back to UNSET,
		// and the button must no longer show the pause text.
		alarm.operation.send();
		ShadowLooper.idleMainLooper();
		assertTrue(events.toString(), events.lastIndexOf("stop 1 false") >= alarmed);
		assertFalse(Player.getInstance().isServicePlaying());
		assertEquals(SleepTimerState.UNSET, SleepTimerManager.getInstance().getState());
		assertNotEquals(activity.getString(R.string.sleep_timer_pause_button), ((TextView) timer.findViewById(R.id.sleep_timer_start_button)).getText().toString());

		// The countdown reaching zero before the (inexact) alarm comes stops the player too.
		int replayed = events.size();
		assertTrue(Application.getInstance().getStreamDataObjectBasedOnKey("live").play(activity));
		TabScreens.awaitRunning("the stream started again", () -> events.lastIndexOf("start 1") >= replayed);
		// With the timer UNSET, this click starts a new one. Its stored due time is then set to
		// now, so the one-second step below finds no time left and stops the player without any
		// alarm.
		timer.findViewById(R.id.sleep_timer_start_button).performClick();
		ZPreferences.with(activity).putLong(SleepTimerManager.SLEEP_TIMER_DUE_TIME, System.currentTimeMillis());
		int zeroed = events.size();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(events.toString(), events.lastIndexOf("stop 1 false") >= zeroed);
		assertFalse(Player.getInstance().isServicePlaying());
		assertEquals(SleepTimerState.UNSET, SleepTimerManager.getInstance().getState());
	}
}
