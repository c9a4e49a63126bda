package com.pelvolix.airguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.pelvolix.airguard.constants.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public class DeviceClosedActivityTest extends AirGuardTestBase {

	private static DeviceClosedActivity closedWithAirIndex(String deviceId) throws Exception {
		Intent intent = new Intent().putExtra("device_id", deviceId);
		DeviceClosedActivity closed = Robolectric.buildActivity(DeviceClosedActivity.class, intent)
				.setup().get();
		waitFor(() -> closed.tv_kqzs.getText().toString().equals("35"));
		return closed;
	}

	@Test
	public void localPurifierShowsItsAirIndexAndOpens() throws Exception {
		loggedIn("AG0002");
		DeviceClosedActivity closed = closedWithAirIndex("AG0002");
		assertFalse(closed.isServer);
		closed.btn_device_open.performClick();
		Intent opened = started(closed);
		assertEquals(DeviceOpenedActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("AG0002", opened.getStringExtra("device_id"));
		assertEquals("开启成功", ShadowToast.getTextOfLatestToast());
		assertEquals("1", standIn.purifiers.get("AG0002").state.get('H'));
	}

	@Test
	public void withNoPurifierOnTheLocalNetworkTheServerAnswers() throws Exception {
		loggedIn("AG0002");
		try (DatagramSocket nobody = new DatagramSocket(new InetSocketAddress("127.0.0.255", 0))) {
			Constants.BROADCAST_PORT = nobody.getLocalPort();
		}
		DeviceClosedActivity closed = closedWithAirIndex("AG0002");
		assertTrue(closed.isServer);
		assertEquals(Constants.SERVER_PORT, closed.port);
	}
}
