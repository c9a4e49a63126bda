/*
 * Drives TimerActivity and WindSpeedActivity by synthetic drags on their WheelView, then checks
 * the result code and extra each returns on confirm or cancel. How far a drag turns the wheel
 * rests on the helper's assumption of five visible items.
 */
package com.pelvolix.airguard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.pelvolix.airguard.wheelview.WheelView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WheelActivitiesTest extends AirGuardTestBase {

	/** Drags a finger over the wheel by the given number of items: up is positive. */
	private static void drag(WheelView wheel, int items) {
		// A fifth of the wheel's height is taken as one item, which assumes five visible rows.
		float step = wheel.getHeight() / 5f;
		long t = SystemClock.uptimeMillis();
		// The drag starts at the centre, and y falls for a positive count, so positive means
		// upward.
		float y = wheel.getHeight() / 2f;
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
		for (int i = 1; i <= Math.abs(items); i++) {
			y -= Math.signum(items) * step;
			wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, y, 0));
	}

	@Test
	public void timerPickReturnsTheTimeAndCancelReturns36() {
		TimerActivity timer = Robolectric.buildActivity(TimerActivity.class).setup().get();
		// Two items up must return "4小时" with result code 35. Cancelling returns 36.
		drag(timer.timer, 2);
		click(timer, R.id.btn_time_ok);
		assertEquals(35, shadowOf(timer).getResultCode());
		assertEquals("4小时", shadowOf(timer).getResultIntent().getStringExtra("time"));

		Activity cancelled = Robolectric.buildActivity(TimerActivity.class).setup().get();
		click(cancelled, R.id.btn_time_cancel);
		assertEquals(36, shadowOf(cancelled).getResultCode());
	}

	@Test
	public void windPickWrapsAroundAndCancelReturns34() {
		WindSpeedActivity wind = Robolectric.buildActivity(WindSpeedActivity.class).setup().get();
		// Two items down must end at item 5, reported as "3 档" with result code 33. Reaching item
		// 5 by a downward drag shows the wheel wraps round. Cancelling returns 34.
		drag(wind.wind_speed, -2);
		click(wind, R.id.btn_wind_ok);
		assertEquals(33, shadowOf(wind).getResultCode());
		assertEquals("3 档", shadowOf(wind).getResultIntent().getStringExtra("wind"));
		assertEquals(5, wind.wind_speed.getCurrentItem());

		Activity cancelled = Robolectric.buildActivity(WindSpeedActivity.class).setup().get();
		click(cancelled, R.id.btn_wind_cancel);
		assertEquals(34, shadowOf(cancelled).getResultCode());
	}
}
