/*
 * Tests the detail screen. Reached from the opened screen of AG0001, it shows readings and filter
 * lives as text, and its shop and phone views start ACTION_VIEW and ACTION_DIAL intents. Built
 * straight from a Device bean with only hepa set to a non-number, it shows each filter's full
 * limit.
 */
package com.pelvolix.airguard;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.pelvolix.airguard.bean.Device;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DeviceInfoActivityTest extends AirGuardTestBase {

	@Test
	public void infoShowsReadingsFiltersLeftAndItsLinks() throws Exception {
		loggedIn("AG0001");
		DeviceOpenedActivity opened = DeviceOpenedActivityTest.opened("AG0001", "一般");
		// Reached through the opened screen's info layout, as a user would, so the Device passed
		// along is checked too.
		opened.layout_device_info.performClick();
		DeviceInfoActivity info = next(opened, DeviceInfoActivity.class);
		// The expected texts are the StandInServer's readings for AG0001 as the screen formats
		// them. For example, the index reads "035" and the temperature "25°C".
		assertEquals("035", info.tv_fenchengwuranzhishu.getText().toString());
		assertEquals("45", info.tv_yiweiwuranzhishu.getText().toString());
		assertEquals("25°C", info.tv_shineiwendu.getText().toString());
		assertEquals("60%", info.tv_shineishidu.getText().toString());
		assertEquals("2100", info.tv_hepa.getText().toString());
		assertEquals("1800", info.tv_hxt.getText().toString());
		assertEquals("1500", info.tv_clw.getText().toString());

		info.tv_goumaiwangzhan.performClick();
		Intent shop = started(info);
		// Each click starts its own intent; started() takes them one at a time in order.
		assertEquals(Intent.ACTION_VIEW, shop.getAction());
		assertEquals("http://shop.example.com", shop.getDataString());
		info.tv_fuwudianhua_text.performClick();
		Intent phone = started(info);
		assertEquals(Intent.ACTION_DIAL, phone.getAction());
		assertEquals("tel:400-000-0000", phone.getDataString());
	}

	@Test
	public void unreportedFiltersShowTheirFullLimit() {
		Device device = new Device();
		device.setHepa("x");
		// Only hepa is set, and to a value that is no number. The other filter fields are left
		// unset.
		Intent intent = new Intent().putExtra("device", device);
		DeviceInfoActivity info = Robolectric.buildActivity(DeviceInfoActivity.class, intent)
				.setup().get();
		// With no usable reading, each filter shows its full limit: 2200, 2000 and 1800. Compare
		// 2100, 1800 and 1500 for AG0001 above.
		assertEquals("2200", info.tv_hepa.getText().toString());
		assertEquals("2000", info.tv_hxt.getText().toString());
		assertEquals("1800", info.tv_clw.getText().toString());
	}
}
