/*
 * Tests the screen of a switched-off purifier. It shows the air index reported by a purifier on
 * the local network, or by the server when the local broadcast port stays silent, and it tracks
 * the source in isServer and port. Its open button switches the purifier on and starts
 * DeviceOpenedActivity. Other cases cover leaving the screen before the local probe answers, and
 * an index that is not a number.
 */
package com.pelvolix.airguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.pelvolix.airguard.constants.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


public class DeviceClosedActivityTest extends AirGuardTestBase {

	private static ActivityController<DeviceClosedActivity> closedWithAirIndex(String deviceId)
			throws Exception {
		Intent intent = new Intent().putExtra("device_id", deviceId);
		ActivityController<DeviceClosedActivity> screen = Robolectric
				.buildActivity(DeviceClosedActivity.class, intent).setup();
		// "35" is the index the StandInServer reports for AG0002 in these tests. Waiting for it
		// shows that a poll has come back.
		waitFor(() -> screen.get().tv_kqzs.getText().toString().equals("35"));
		return screen;
	}

	@Test
	public void localPurifierShowsItsAirIndexAndOpens() throws Exception {
		loggedIn("AG0002");
		DeviceClosedActivity closed = closedWithAirIndex("AG0002").get();
		// false means the answer came from the local network, not the server.
		assertFalse(closed.isServer);
		closed.btn_device_open.performClick();
		Intent opened = started(closed);
		assertEquals(DeviceOpenedActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("AG0002", opened.getStringExtra("device_id"));
		assertEquals("开启成功", ShadowToast.getTextOfLatestToast());
		// Opening set the purifier's 'H' state on the StandInServer to "1".
		assertEquals("1", standIn.purifiers.get("AG0002").state.get('H'));
	}

	@Test
	public void withNoPurifierOnTheLocalNetworkTheServerAnswers() throws Exception {
		loggedIn("AG0002");
		// Nothing answers on this port, so the local probe gets no reply and the screen turns to
		// the server.
		Constants.BROADCAST_PORT = silentPort("127.0.0.255");
		ActivityController<DeviceClosedActivity> screen = closedWithAirIndex("AG0002");
		DeviceClosedActivity closed = screen.get();
		assertTrue(closed.isServer);
		// In server mode, the port field holds the server's port.
		assertEquals(Constants.SERVER_PORT, closed.port);

		screen.pause().resume();
		// The resume's probe asks the local network again; its silence, however late, means the
		// server again (the poll may hold the shared socket for its 3 s receive first).
		waitFor(() -> !closed.isServer);
		waitFor(() -> closed.isServer);
	}

	/** Away from the purifier's network, the screen is left before the probe gets its answer. */
	@Test
	public void leftBeforeTheProbeAnswersItPollsOnceBack() throws Exception {
		loggedIn("AG0002");
		Constants.BROADCAST_PORT = silentPort("127.0.0.255");
		Intent intent = new Intent().putExtra("device_id", "AG0002");
		ActivityController<DeviceClosedActivity> screen = Robolectric
				.buildActivity(DeviceClosedActivity.class, intent).setup().pause();
		pause(2000);
		// The real broadcast port is restored before resume, so the resumed screen can reach the
		// purifier and show 35.
		Constants.BROADCAST_PORT = standIn.broadcastPort();
		DeviceClosedActivity closed = screen.resume().get();
		waitFor(() -> closed.tv_kqzs.getText().toString().equals("35"));
	}

	@Test
	public void anAirIndexThatIsNoNumberKeepsTheShownOne() throws Exception {
		loggedIn("AG0002");
		// A non-numeric 'F' value. After 2 s the view still shows its initial "--".
		standIn.purifiers.get("AG0002").state.put('F', "n/a");
		Intent intent = new Intent().putExtra("device_id", "AG0002");
		DeviceClosedActivity closed = Robolectric.buildActivity(DeviceClosedActivity.class, intent)
				.setup().get();
		pause(2000);
		assertEquals("--", closed.tv_kqzs.getText().toString());
	}
}
