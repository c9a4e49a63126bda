/*
 * Tests adding a device end to end. The path goes from the device list to the id page to the Wi-Fi
 * page, where the network name is filled from the connection and the password visibility toggles.
 * Configuring there ends on the device list, with the purifier now owned by the test user. Other
 * cases cover an empty id, a wrong Wi-Fi password, a screen paused right after configuring, and an
 * id that is already owned or refused.
 */
package com.pelvolix.airguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class DeviceAddActivityTest extends AirGuardTestBase {

	/** From the device list through the id page to the Wi-Fi page, as a user goes. */
	private DeviceAddWifiInfoActivity wifiPageFor(String deviceId) throws Exception {
		DeviceManageActivity manage = Robolectric.buildActivity(DeviceManageActivity.class).setup()
				.get();
		// Going through the list's add view checks that the list starts the id page.
		click(manage, R.id.tv_device_add);
		DeviceAddActivity add = next(manage, DeviceAddActivity.class);
		((EditText) add.findViewById(R.id.et_device_id)).setText(deviceId);
		click(add, R.id.btn_start_operation);
		return next(add, DeviceAddWifiInfoActivity.class);
	}

	private static void configure(DeviceAddWifiInfoActivity wifi, String password) {
		((EditText) wifi.findViewById(R.id.et_wifi_pwd)).setText(password);
		click(wifi, R.id.btn_start_operation);
	}

	@Test
	public void addConfiguresTheWifiAndAddsTheDevice() throws Exception {
		loggedIn();
		DeviceAddWifiInfoActivity wifi = wifiPageFor("AG0002");
		EditText ssid = wifi.findViewById(R.id.et_wifi_name);
		assertEquals("HomeWifi", ssid.getText().toString());
		EditText pwd = wifi.findViewById(R.id.et_wifi_pwd);
		// The show-password view switches the field to plain text, and the checkbox switches it
		// back to password text.
		click(wifi, R.id.tv_show_pwd);
		assertEquals(InputType.TYPE_CLASS_TEXT, pwd.getInputType());
		click(wifi, R.id.btn_device_checkbox);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
				pwd.getInputType());

		// WIFI_PASSWORD matches the StandInServer's, so configuration and the add both succeed.
		configure(wifi, WIFI_PASSWORD);
		next(wifi, DeviceManageActivity.class);
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		// The add request changed the purifier's owner on the StandInServer, not just the screens.
		assertEquals("alice_01", standIn.purifiers.get("AG0002").owner);
	}

	@Test
	public void emptyIdSaysSo() {
		DeviceAddActivity add = Robolectric.buildActivity(DeviceAddActivity.class).setup().get();
		click(add, R.id.btn_start_operation);
		assertEquals("设备ID不能为空", ShadowToast.getTextOfLatestToast());
		// After the empty-id toast the id page stays open.
		assertFalse(add.isFinishing());
	}

	@Test
	public void wrongWifiPasswordTimesOut() throws Exception {
		loggedIn();
		DeviceAddWifiInfoActivity wifi = wifiPageFor("AG0002");
		configure(wifi, "not-the-password");
		// waitFor is needed because this toast comes only once the app gives up on the device.
		waitFor(() -> "密码错误或连接超时，请重新设置,".equals(ShadowToast.getTextOfLatestToast()));
		// A failed configuration leaves the purifier with no owner.
		assertNull(standIn.purifiers.get("AG0002").owner);
	}

	@Test
	public void configuredWhileThePageIsPausedTheAddSaysItFailed() throws Exception {
		loggedIn();
		// Built straight from the "device_id" extra, skipping the list and the id page.
		Intent intent = new Intent().putExtra("device_id", "AG0002");
		ActivityController<DeviceAddWifiInfoActivity> screen = Robolectric
				.buildActivity(DeviceAddWifiInfoActivity.class, intent).setup();
		configure(screen.get(), WIFI_PASSWORD);
		// Paused right after the click. The expected result is a return to the id page with the
		// add-failure toast.
		screen.pause();
		Intent back = started(screen.get());
		assertEquals(DeviceAddActivity.class.getName(), back.getComponent().getClassName());
		assertEquals("添加失败，请重新配置添加", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void alreadyAddedAndRefusedSaySo() throws Exception {
		// AG0001 is already owned by the test user, so adding it again shows the already-added
		// toast and returns to the list.
		loggedIn("AG0001");
		DeviceAddWifiInfoActivity wifi = wifiPageFor("AG0001");
		configure(wifi, WIFI_PASSWORD);
		next(wifi, DeviceManageActivity.class);
		assertEquals("该设备已被添加", ShadowToast.getTextOfLatestToast());

		// The StandInServer refuses AG9999, which leads back to the id page with the add-failure
		// toast.
		wifi = wifiPageFor("AG9999");
		configure(wifi, WIFI_PASSWORD);
		Intent back = started(wifi);
		assertEquals(DeviceAddActivity.class.getName(), back.getComponent().getClassName());
		assertEquals("添加失败，请重新配置添加", ShadowToast.getTextOfLatestToast());
	}
}
