/*
 * Drives DeviceOpenedActivity, the screen of a purifier that is switched on, against the purifier
 * records held in standIn. Each test logs in an owner and builds the screen with a "device_id"
 * extra. It then waits for the first status reply to be shown, clicks controls, and checks both
 * what the screen draws and the letter values the server stored from the commands. Replies arrive
 * on other threads, so the tests poll with waitFor and space clicks with pause instead of
 * asserting right after a click.
 */
package com.pelvolix.airguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Gallery;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import com.pelvolix.airguard.constants.Constants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInServer.Purifier;

public class DeviceOpenedActivityTest extends AirGuardTestBase {

	/** The opened screen of a device, once its status has arrived. */
	static DeviceOpenedActivity opened(String deviceId, String quality) throws Exception {
		Intent intent = new Intent().putExtra("device_id", deviceId);
		DeviceOpenedActivity opened = Robolectric.buildActivity(DeviceOpenedActivity.class, intent)
				.setup().get();
		// setup() returns before the status reply is applied, so the helper waits for the
		// air-quality text to equal the expected word. With the server's initial D=45 and E=2,
		// that word is "一般".
		waitFor(() -> opened.tv_kongqizhiliang.getText().toString().equals(quality));
		return opened;
	}

	@Test
	public void statusAppliedTogglesFollowRepliesAndPowerOffCloses() throws Exception {
		loggedIn("AG0001");
		DeviceOpenedActivity opened = opened("AG0001", "一般");
		// The initial P=2 shows as "2", and F="035" shows as "35", so the screen drops the leading
		// zero.
		assertEquals("2", opened.tv_wind_speed_1.getText().toString());
		assertEquals("35", opened.tv_shiwaikongqizhiliang.getText().toString());
		assertEquals(R.drawable.bg_normal, background(opened.opend_bg));
		// This is the server's live record, so reading its state sees a command as soon as the
		// server has stored it.
		Purifier purifier = standIn.purifiers.get("AG0001");
		Object[][] toggles = { { opened.btn_auto, R.drawable.auto_s, 'K', "0" },
				{ opened.btn_kill, R.drawable.kill_s, 'N', "1" },
				{ opened.btn_sleep, R.drawable.silence_s, 'J', "1" },
				{ opened.btn_lock, R.drawable.lock_s, 'I', "1" },
				{ opened.btn_auto, R.drawable.auto_n, 'K', "1" } };
		for (Object[] toggle : toggles) {
			pause(600);
			View button = (View) toggle[0];
			button.performClick();
			// The background changes only once the reply is in, and the server stores the value
			// before replying, so after this wait the next assert sees the stored value.
			waitFor(() -> background(button) == (int) toggle[1]);
			assertEquals(toggle[3], purifier.state.get((char) toggle[2]));
		}

		// Here the power button switches the purifier off: the server must then hold H=0, and the
		// screen must start DeviceClosedActivity.
		opened.imgbtn_open.performClick();
		assertEquals(DeviceClosedActivity.class.getName(),
				started(opened).getComponent().getClassName());
		assertEquals("0", purifier.state.get('H'));
	}

	@Test
	public void anEmptyAirIndexLeavesTheRestOfTheStatus() throws Exception {
		loggedIn("AG0001");
		// status() writes an empty value as "&F=&", and the other fields, here P=2, must still be
		// applied.
		standIn.purifiers.get("AG0001").state.put('F', "");
		DeviceOpenedActivity opened = opened("AG0001", "一般");
		assertEquals("2", opened.tv_wind_speed_1.getText().toString());
	}

	/** Away from the purifier's network, the screen is left before the probe gets its answer. */
	@Test
	public void leftBeforeTheProbeAnswersItPollsOnlyOnceBack() throws Exception {
		loggedIn("AG0001");
		Constants.BROADCAST_PORT = silentPort("127.0.0.255");
		Intent intent = new Intent().putExtra("device_id", "AG0001");
		ActivityController<DeviceOpenedActivity> screen = Robolectric
				.buildActivity(DeviceOpenedActivity.class, intent).setup().pause();
		// While the screen stays paused for 2.5 s, no poll may start, so no loading dialog may
		// exist.
		pause(2500);
		DeviceOpenedActivity opened = screen.get();
		assertNull("a poll's loading dialog", opened.dialog);
		// Once resumed, the poll starts: its dialog appears and isServer is seen false, then true
		// again after the probe goes unanswered.
		screen.resume();
		waitFor(() -> opened.dialog != null);
		waitFor(() -> !opened.isServer);
		waitFor(() -> opened.isServer);
	}

	@Test
	public void anUnresolvableServerEndsNeitherThePollNorACommand() throws Exception {
		loggedIn("AG0001");
		Constants.BROADCAST_PORT = silentPort("127.0.0.255");
		// The opening bracket leaves a host that cannot be resolved, so every send to the server
		// fails inside the activity's background work.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("server", "[no-such-host").commit();
		// On a phone, an exception that a thread leaves uncaught ends the app.
		List<Throwable> uncaught = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// By default an uncaught exception on another thread only prints its trace, which would
		// let this test pass. Collecting the exceptions turns them into something to assert on.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
		try {
			Intent intent = new Intent().putExtra("device_id", "AG0001");
			DeviceOpenedActivity opened = Robolectric
					.buildActivity(DeviceOpenedActivity.class, intent).setup().get();
			// Once isServer is true, polling uses the unresolvable server, and the 1.5 s pause
			// leaves time for such polls to fail.
			waitFor(() -> opened.isServer);
			pause(1500);
			opened.btn_lock.performClick();
			pause(500);
			assertEquals(List.of(), uncaught);
			assertFalse(opened.isOperation);
		} finally {
			// Restoring the handler in finally keeps a failed assert from leaving the collecting
			// handler in place for later tests.
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
	}

	@Test
	public void themesFollowTheAirQuality() throws Exception {
		loggedIn("AG0001", "AG0002");
		Purifier best = standIn.purifiers.get("AG0001");
		// E=1 and D=19 must give "优", bg_best and the btn_opened_press_lvse power button.
		best.state.put('E', "1");
		best.state.put('D', "19");
		DeviceOpenedActivity opened = opened("AG0001", "优");
		assertEquals(R.drawable.bg_best, background(opened.opend_bg));
		assertEquals(R.drawable.btn_opened_press_lvse, background(opened.imgbtn_open));

		Purifier bad = standIn.purifiers.get("AG0002");
		// AG0002 starts with H=0, so it is switched on first. With D=50 and E left at 2 it must
		// show "较差", where D=45 showed "一般".
		bad.state.put('H', "1");
		bad.state.put('D', "50");
		opened = opened("AG0002", "较差");
		assertEquals(R.drawable.bg_bad, background(opened.opend_bg));
		assertEquals(R.drawable.btn_opened_press_hongse, background(opened.imgbtn_open));
	}

	@Test
	public void refusedToggleAndRefusedPowerOffKeepTheState() throws Exception {
		loggedIn("AG0001");
		DeviceOpenedActivity opened = opened("AG0001", "一般");
		// With online false, the server's purifier() returns null, so commands get no reply at all
		// rather than FAIL.
		standIn.purifiers.get("AG0001").online = false;
		opened.btn_kill.performClick();
		// After 5 s with no reply, the toggle keeps kill_n and isKillPressed stays false.
		pause(5000);
		assertEquals(R.drawable.kill_n, background(opened.btn_kill));
		assertFalse(opened.isKillPressed);

		// A power-off with no reply must show "关闭失败" and start no other screen.
		opened.imgbtn_open.performClick();
		waitFor(() -> "关闭失败".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(opened).getNextStartedActivity());
	}

	@Test
	public void windPopupSetsTheSpeedAndIsBlockedInAuto() throws Exception {
		loggedIn("AG0001");
		DeviceOpenedActivity opened = opened("AG0001", "一般");
		opened.tv_wind_speed.performClick();
		View popup = opened.popupWindowSpeed.getContentView();
		((SeekBar) popup.findViewById(R.id.seekbar)).setProgress(100);
		popup.findViewById(R.id.speed_set).performClick();
		waitFor(() -> opened.tv_wind_speed_1.getText().toString().equals("3"));
		assertEquals("3", standIn.purifiers.get("AG0001").state.get('P'));
		// At speed 3 the fan image spins with a 1000 ms animation.
		assertEquals(1000, opened.img_wind_speed.getAnimation().getDuration());

		pause(600);
		opened.btn_auto.performClick();
		waitFor(() -> opened.isAutoPressed);
		// With auto on, the wind image must open no popup, so popupWindowSpeed stays null, meaning
		// it was cleared after the earlier speed_set. A hint dialog shows instead.
		opened.img_wind_speed.performClick();
		assertNull(opened.popupWindowSpeed);
		Dialog hint = ShadowDialog.getLatestDialog();
		assertEquals("请关闭自动模式再调节风速!",
				((TextView) hint.findViewById(R.id.tv_xieyi)).getText().toString());
		// Its own timer would dismiss it from another thread 5 s later, in a later test.
		hint.dismiss();
	}

	/** On a wide screen the gallery shows all six entries at once. */
	@Config(qualifiers = "w1280dp-h800dp")
	@Test
	public void timerPopupSendsTheHoursAndItsPlusStopsAtTheLastEntry() throws Exception {
		loggedIn("AG0001");
		DeviceOpenedActivity opened = opened("AG0001", "一般");
		opened.tv_timer.performClick();
		View popup = opened.popupWindowTime.getContentView();
		Gallery gallery = popup.findViewById(R.id.gallery);
		// Seven clicks, one more than the entries, show that the plus stops at position 5. Two
		// minus clicks then reach position 3, which timer_set shows and sends as Q=4.
		for (int i = 0; i < 7; i++) {
			popup.findViewById(R.id.btn_time_jia).performClick();
			pause(50);
		}
		assertEquals(5, gallery.getSelectedItemPosition());
		popup.findViewById(R.id.btn_time_jian).performClick();
		pause(50);
		popup.findViewById(R.id.btn_time_jian).performClick();
		pause(50);
		popup.findViewById(R.id.timer_set).performClick();
		waitFor(() -> opened.tv_timer_1.getText().toString().equals("4"));
		assertEquals("4", standIn.purifiers.get("AG0001").state.get('Q'));
	}
}
