/*
 * A popup that slides in from the bottom with hour and minute pickers and drives
 * SleepTimerManager. The start button cycles by state: UNSET starts the timer, RUNNING pauses it
 * and PAUSED resumes it. The cancel button stops a timer, or hides the popup when none is set.
 * Every redraw goes through updateViewHandler, which reads the manager state and preferences, and
 * the manager's listener callbacks post to the same handler. init registers the listener during
 * construction, and setPopupTimerButtonListener must be called before hide or a completion, since
 * both call popupTimerButton.updateState.
 */
package com.pelrivo.android.saw.library.sleeptimer.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.percentlayout.widget.PercentRelativeLayout;

import org.joda.time.Duration;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.ResourceIds;
import com.pelrivo.android.saw.library.mediaplayer.Player;
import com.pelrivo.android.saw.library.podcast.ZPreferences;
import com.pelrivo.android.saw.library.sleeptimer.util.SleepTimerManager;
import com.pelrivo.android.saw.library.sleeptimer.util.SleepTimerState;
import com.pelrivo.android.saw.library.util.TrackingHelper;

public class PopupTimer extends PercentRelativeLayout {

	private static final String TAG = PopupTimer.class.getSimpleName();

	RelativeLayout mainBox;
	private NumberPicker hourPicker;
	private NumberPicker minutePicker;
	private PopupTimerButtonListener popupTimerButton;
	/**
	 * Prints hours, minutes and seconds as two digits each, zeros included: 3,725,000 ms prints as
	 * 01:02:05.
	 */
	private static PeriodFormatter formatter = new PeriodFormatterBuilder().printZeroAlways().minimumPrintedDigits(2).appendHours().appendSeparator(":").printZeroAlways().minimumPrintedDigits(2).appendMinutes().appendSeparator(":").printZeroAlways().minimumPrintedDigits(2).appendSeconds().toFormatter();

	SleepTimerManager.SleepTimerListener listener = new SleepTimerManager.SleepTimerListener() {
		@Override
		public void updateUI() {
			// Manager ticks redraw through the handler, so all view changes share one path.
			updateViewHandler.sendEmptyMessage(1);
		}

		@Override
		public void onComplete() {
			// On completion playback stops and the outside button refreshes its state.
			Player.getInstance().stop();
			popupTimerButton.updateState();
		}
	};

	public PopupTimer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PopupTimer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public interface PopupTimerButtonListener {
		void updateState();
	}

	public void hide() {
		Animation animation = AnimationUtils.loadAnimation(getContext(), ResourceIds.anim.slide_out_bottom);
		mainBox.startAnimation(animation);
		// The box goes GONE at once while its slide-out plays. At the end of the animation the
		// translation is reset and the whole popup is hidden.
		mainBox.setVisibility(GONE);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mainBox.setTranslationY(0);
				setVisibility(GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		popupTimerButton.updateState();
	}

	void init() {
		inflate(getContext(), ResourceIds.layout.popup_timer, this);

		mainBox = (RelativeLayout) findViewById(ResourceIds.id.sleep_timer_box);
		hourPicker = (NumberPicker) findViewById(ResourceIds.id.sleep_timer_hour);
		minutePicker = (NumberPicker) findViewById(ResourceIds.id.sleep_timer_minutes);
		// The pickers therefore cover 0–23 hours and 0–59 minutes.
		hourPicker.setMaxValue(23);
		minutePicker.setMaxValue(59);

		// Tapping the area around the box hides the popup.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});

		// Setting even a null click listener makes the box clickable, so taps inside it are
		// consumed and do not reach the outer hide listener.
		mainBox.setOnClickListener(null);

		findViewById(ResourceIds.id.sleep_timer_cancel_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (SleepTimerManager.getInstance().getState() == SleepTimerState.UNSET) {
					hide();
				} else {
					SleepTimerManager.getInstance().stopSleepTimer(false);
					updateViewHandler.sendEmptyMessage(1);
				}
			}
		});

		findViewById(ResourceIds.id.sleep_timer_start_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (SleepTimerManager.getInstance().getState() == SleepTimerState.UNSET) {
					// The chosen values become the defaults that the pickers show next time the
					// timer is UNSET.
					ZPreferences.with(Application.getInstance().getApplicationContext()).putInt(SleepTimerManager.DEFAULT_SLEEP_HOURS, hourPicker.getValue());
					ZPreferences.with(Application.getInstance().getApplicationContext()).putInt(SleepTimerManager.DEFAULT_SLEEP_MINUTES, minutePicker.getValue());
					// Example: 1 h 30 min gives 3,600,000 + 1,800,000 = 5,400,000 ms. The largest
					// value, 23 h 59 min, is 86,340,000 and still fits in an int.
					long milliseconds = hourPicker.getValue() * 3600000 + minutePicker.getValue() * 60000;
					SleepTimerManager.getInstance().setSleepTimer(milliseconds);
				} else if (SleepTimerManager.getInstance().getState() == SleepTimerState.RUNNING) {
					SleepTimerManager.getInstance().stopSleepTimer(true);
				} else {
					// PAUSED resumes from the saved remaining time, or 0 if none is stored.
					SleepTimerManager.getInstance().setSleepTimer(ZPreferences.with(Application.getInstance().getApplicationContext()).getLong(SleepTimerManager.SLEEP_TIMER_REMAINING_TIME, 0));
				}
				updateViewHandler.sendEmptyMessage(1);
			}
		});

		// The manager holds one listener, so this replaces any earlier popup's listener.
		SleepTimerManager.getInstance().setSleepTimerListener(listener);
	}

	public void setPopupTimerButtonListener(PopupTimerButtonListener listener) {
		this.popupTimerButton = listener;
		// The button is updated at once to match the current timer state.
		listener.updateState();
	}

	public void show() {
		this.setVisibility(VISIBLE);
		Animation animation = AnimationUtils.loadAnimation(getContext(), ResourceIds.anim.slide_in_bottom);
		mainBox.startAnimation(animation);
		mainBox.setVisibility(VISIBLE);
		TrackingHelper.getInstance(getContext()).trackScreen(getContext(), "player", "");
		TrackingHelper.getInstance(getContext()).trackPageLoad1PlusX(getContext(), "app-content", "player-timer");
	}

	Handler updateViewHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// UNSET shows the pickers reset to the saved defaults (0 h 10 min when none are
			// saved). Other states show the remaining time and label the button pause or resume.
			if (SleepTimerManager.getInstance().getState() == SleepTimerState.UNSET) {
				findViewById(ResourceIds.id.sleep_timer_running_time_box).setVisibility(GONE);
				findViewById(ResourceIds.id.sleep_timer_time_box).setVisibility(VISIBLE);
				((TextView) findViewById(ResourceIds.id.sleep_timer_start_button)).setText(getContext().getString(ResourceIds.string.sleep_timer_start_button));

				hourPicker.setValue(ZPreferences.with(Application.getInstance().getApplicationContext()).getInt(SleepTimerManager.DEFAULT_SLEEP_HOURS, 0));
				minutePicker.setValue(ZPreferences.with(Application.getInstance().getApplicationContext()).getInt(SleepTimerManager.DEFAULT_SLEEP_MINUTES, 10));
			} else {
				findViewById(ResourceIds.id.sleep_timer_time_box).setVisibility(GONE);
				findViewById(ResourceIds.id.sleep_timer_running_time_box).setVisibility(VISIBLE);

				((TextView) findViewById(ResourceIds.id.sleep_timer_running_time)).setText(
						formatter.print(new Duration(ZPreferences.with(Application.getInstance().getApplicationContext()).getLong(SleepTimerManager.SLEEP_TIMER_REMAINING_TIME, 0)).toPeriod().normalizedStandard()));

				if (SleepTimerManager.getInstance().getState() == SleepTimerState.RUNNING) {
					((TextView) findViewById(ResourceIds.id.sleep_timer_start_button)).setText(getContext().getString(ResourceIds.string.sleep_timer_pause_button));
				} else {
					((TextView) findViewById(ResourceIds.id.sleep_timer_start_button)).setText(getContext().getString(ResourceIds.string.sleep_timer_resume_button));
				}
			}
			return false;
		}
	});
}
